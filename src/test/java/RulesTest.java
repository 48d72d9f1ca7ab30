/*
 * Tests, without starting the MIDlet, the linked lists that NodeList nodes form and the
 * fixed-point math of MathUtil, in which 1024 stands for one. It also checks that lang.dat loads
 * completely and agrees with the texts the screens compare against. Each test builds its own
 * objects, and only the last one reads a resource file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The rules the menus and the game rest on: NodeList's links, MathUtil, Strings.load. */
public class RulesTest {

    /**
     * Walks from head along next, joining the values, then appends size, so a, b and c in order
     * give "abc3"; the size shows whether a move or a removal kept the count right.
     */
    static String order(NodeList list) {
        String s = "";
        for (NodeList n = list.head; n != null; n = n.next) {
            s += n.value;
        }
        return s + list.size;
    }

    @Test
    public void nodeListKeepsItsLinks() {
        NodeList list = new NodeList();
        NodeList a = new NodeList(), b = new NodeList(), c = new NodeList();
        NodeList.append(list, a, "a");
        NodeList.append(list, c, "c");
        // b goes in front of c, giving a, b, c.
        NodeList.insertBefore(list, c, b, "b");
        assertEquals("abc3", order(list));
        // Inserting a node that is already in the list unlinks it first: a moves behind c and the
        // size stays 3.
        NodeList.insertAfter(list, c, a, "a");
        assertEquals("a moves, it is not linked twice", "bca3", order(list));
        assertSame(a, list.tail);
        // pop takes the head and clears that node's list field.
        assertSame(b, NodeList.pop(list));
        assertNull(b.list);
        // removeNode finds a node by its value and returns it, or null when none matches.
        assertSame(c, NodeList.removeNode(list, null, null, "c"));
        assertNull(NodeList.removeNode(list, null, null, "x"));
        assertEquals("a1", order(list));
        // Detaching the last node leaves head and tail null, and pop on the empty list gives null.
        NodeList.detach(a);
        assertNull(list.head);
        assertNull(list.tail);
        assertNull(NodeList.pop(list));
    }

    @Test
    public void clearEmptiesAListAndUnlinksItsNodes() {
        NodeList outer = new NodeList(), list = new NodeList(), a = new NodeList();
        // A NodeList can itself be a node: here list sits inside outer.
        NodeList.append(outer, list, "list");
        NodeList.append(list, a, "a");
        // clear empties list, unlinks each of its nodes so a.list is null, and also takes list out
        // of outer.
        NodeList.clear(list);
        assertEquals("0", order(list));
        assertEquals("0", order(outer));
        assertNull(a.list);
        NodeList other = new NodeList();
        // A node freed by clear can join another list.
        NodeList.append(other, a, "a");
        assertEquals("a1", order(other));
    }

    @Test
    public void chainTakesNewBallsAtItsBack() {
        NodeList chain = new NodeList();
        Actor front = new Actor(), back = new Actor();
        // linkTo puts each actor at the head, so back, linked second, comes first, and getNext
        // with false gives front, the next in order.
        Actor.linkTo(front, chain);
        Actor.linkTo(back, chain);
        assertSame(back, chain.head.value);
        assertSame(front, Actor.getNext(back, false));
        Actor.appendTo(front, chain);
        assertSame("appendTo puts the actor in at the far end", front, chain.tail.value);
    }

    @Test
    public void mathUtilFixedPoint() {
        // sqrt is an integer root (800 squared is 640000) and gives 0 for negative input.
        assertEquals(800, MathUtil.sqrt(640000));
        assertEquals(0, MathUtil.sqrt(-4));
        // sin and cos take whole degrees and return fixed point: 1024 is one and 512 one half.
        assertEquals(1024, MathUtil.sin(90));
        assertEquals(-1024, MathUtil.cos(180));
        assertEquals(512, MathUtil.sin(30));
        assertEquals(0, MathUtil.cos(-90));
        // -2176 is -2.125 radians; its cosine, about -0.527, times 1024 is -539.
        assertEquals("cosine takes radians: the docking spacing starts near -540", -539, MathUtil.cosine(-2176));
        assertEquals(1024, MathUtil.cosine(0));
        // Angles in fixed-point degrees wrap into 0 to 360: 370 becomes 10 and -10 becomes 350.
        assertEquals(10 << 10, MathUtil.normalizeAngle(370 << 10));
        assertEquals(350 << 10, MathUtil.normalizeAngle(-10 << 10));
        // floor drops the fraction: 3 plus 1023/1024 becomes 3.
        assertEquals(3 << 10, MathUtil.floor((3 << 10) + 1023));
        int[] v = {300 << 10, 400 << 10, 0};
        // 300 << 10 squared is past the int range, so length must avoid squaring the raw values;
        // the 3-4-5 triangle gives 500.
        assertEquals("no overflow for screen-sized vectors", 500 << 10, MathUtil.length(v));
        MathUtil.normalize(v, v);
        // 300/500 is 0.6 and 400/500 is 0.8; times 1024 these are 614.4 and 819.2, kept as 614 and
        // 819.
        assertArrayEquals(new int[] {614, 819, 0}, v);
        int[] out = new int[3];
        // x cross y is z; swapping the operands flips the sign.
        MathUtil.cross(out, new int[] {1024, 0, 0}, new int[] {0, 1024, 0});
        assertArrayEquals(new int[] {0, 0, 1024}, out);
        MathUtil.cross(out, new int[] {0, 1024, 0}, new int[] {1024, 0, 0});
        assertEquals(-1024, out[2]);
        MathUtil.subtract(out, new int[] {5, 7, 9}, new int[] {1, 2, 3});
        assertArrayEquals(new int[] {4, 5, 6}, out);
    }

    @Test
    public void stringsLoadHoldsEveryTextTheScreensCompare() throws Exception {
        DataInputStream in = new DataInputStream(GameMidlet.class.getResourceAsStream("/lang.dat"));
        Strings.load(in);
        // After load the stream must be at its end, so the reader takes exactly the fields
        // MakeResources writes, no more and no fewer.
        assertEquals("nothing is left over", -1, in.read());
        assertArrayEquals(new String[] {Strings.playText, Strings.infoText, Strings.highScoresText, Strings.helpText,
            Strings.optionsText, Strings.exitText}, Strings.mainMenuItems);
        assertArrayEquals(new String[] {Strings.pauseResumeItem, Strings.optionsText, Strings.howToPlayText,
            Strings.pauseQuitItem}, Strings.pauseItems);
        assertEquals(Strings.helpTopics.length, Strings.helpBodies.length);
        assertEquals(12, Strings.levelDescriptions.length);
        // The twelve levels split evenly over the group names.
        assertEquals(0, 12 % Strings.levelGroupNames.length);
        assertEquals(13, Strings.levelNames.length);
        assertEquals(5, Strings.stageNames.length);
        assertEquals(5, Strings.stageTips.length);
        assertEquals(5, Strings.advancedStageTips.length);
        assertEquals(3, Strings.stageEndTexts.length);
        assertEquals(8, Strings.summaryComments.length);
        assertEquals(Strings.soundFiles.length, Strings.soundTypes.length);
        for (int id = 0; id < Strings.soundFiles.length; id++) {
            // A sound whose file number is above 0 needs the matching .wav on the class path; 0
            // means no file.
            assertTrue(Strings.soundFiles[id] <= 0 || GameMidlet.class.getResource("/" + Strings.soundFiles[id] + ".wav") != null);
        }
    }
}
