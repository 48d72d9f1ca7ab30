/*
 * Plays the first sector through the running midlet, steering it with Phone key presses and waits
 * and checking the engine's and board's fields. The test methods run in name order and share
 * static state, so each starts where the one before left off: a starts the game and is the one
 * that stores board, which every later test reads. Some tests press keys until a state is reached,
 * while others set engine fields or build a shot directly while holding midlet.progress.lock. The
 * waits give each step a time limit, so a game change that slows a step can fail a test that
 * otherwise passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a sector: the level screen, the chain, aiming, firing, popping and clearing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static GameMidlet midlet;
    /**
     * Read once after the midlet starts; the same engine object is then reused for the whole
     * class.
     */
    static RaceLevel engine;
    /**
     * Null until test a reaches play; later tests assume a ran first.
     */
    static GameBoard board;

    @BeforeClass
    public static void newGame() throws Exception {
        midlet = Phone.startToMenu();
        engine = midlet.progress.engine;
    }

    // Turns the shooter with the keys until it points at (x, y) in the play field
    static void aimAt(int x, int y) throws Exception {
        OrbitRenderer shooter = engine.camera;
        // Screen y grows downwards, hence centerY - y; a target straight above the centre gives
        // atan2(positive, 0) = 90 degrees, plus 90, so a target angle of 180.
        int target = (int) Math.round(90 + Math.toDegrees(Math.atan2(shooter.centerY - y, x - shooter.centerX)));
        // The double modulo keeps the turn in 0..359 even when the difference is negative, e.g.
        // -30 becomes 330.
        int turn = ((target - shooter.angle) % 360 + 360) % 360;
        // More than half a turn away: '8', which test b shows turns the shooter by 180 degrees,
        // gets there faster.
        if (turn > 180) {
            Phone.key('8');
            turn = ((target - shooter.angle) % 360 + 360) % 360;
        }
        // Holding LEFT raises the angle, as test b asserts.
        Phone.press(Phone.LEFT);
        // Maps the difference into -180..179, e.g. -3 gives 537 % 360 = 177, minus 180 = -3, and
        // stops within 2 degrees of the target.
        Phone.waitFor(() -> Math.abs(((target - engine.camera.angle) % 360 + 540) % 360 - 180) <= 2, 5000);
        Phone.release(Phone.LEFT);
    }

    // The first ball of the chain whose colour is the shooter's and whose neighbour, touching it, matches it too
    static Actor pairFor(int color) {
        // Stops at the second-last node so n.next always has a value to compare.
        for (NodeList n = board.tiles.head; n != null && n.next != null; n = n.next) {
            Actor a = (Actor) n.value, b = (Actor) n.next.value;
            // Both balls must be in mode 0 and at most 8704 apart in heading.
            if (a.colorIndex == color && b.colorIndex == color && a.mode == 0 && b.mode == 0 && b.heading - a.heading <= 8704) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void a_newGameShowsLevelOneThenRollsTheChainIn() throws Exception {
        Phone.choose(midlet, Strings.playText);
        // Play then FIRE twice steps through screens 14, 22 and 24 before the engine starts.
        assertEquals(14, midlet.screenId);
        String shown = Phone.shown(midlet);
        assertTrue(shown.contains(Strings.levelLabel + " 1") && shown.contains(Strings.levelGroupNames[0])
            && shown.contains(Strings.levelDescriptions[0].substring(0, 10)));
        Phone.key(Phone.FIRE);
        assertEquals(22, midlet.screenId);
        Phone.key(Phone.FIRE);
        assertEquals(24, midlet.screenId);
        Phone.waitFor(() -> engine.phase == 4, 5000);
        board = engine.board;
        assertEquals(Strings.lvlWord + " 1 - " + Strings.sectorWord + "1", engine.title);
        Phone.waitFor(() -> engine.phase == 1 && board.tiles.size > 5, 8000);
        // Waits for the chain's lead to pass 40 << 10, that is 40960.
        Phone.waitFor(() -> board.leadPos > 40 << 10, 3000);
        // farY starts at 200 * 128 = 25600 below centerY.
        assertEquals("the aim mark starts below the shooter", engine.camera.centerY + 200 * 128, engine.camera.farY);
    }

    @Test
    public void b_keysTurnSwapAndFire() throws Exception {
        // In this class no ENABLE-CHEATS property is set, so '#' and '*' must change neither the
        // phase nor the sector.
        Phone.key('#', '*');
        Thread.sleep(200);
        assertTrue("without ENABLE-CHEATS the cheat keys do nothing", engine.phase == 1 && engine.sector == 0);
        int angle = engine.camera.angle;
        Phone.press(Phone.LEFT);
        Thread.sleep(300);
        Phone.release(Phone.LEFT);
        Thread.sleep(100);
        assertTrue(engine.camera.angle > angle);
        final int turned = engine.camera.angle;
        Phone.key('8');
        Phone.waitFor(() -> engine.camera.angle == (turned + 180) % 360, 1000);
        Phone.waitFor(() -> engine.camera.pending != null && engine.camera.phase == 0, 2000);
        // Presses '5' until the two balls differ in colour, so the swap below can be seen.
        while (engine.camera.active.colorIndex == engine.camera.pending.colorIndex) {
            Phone.key('5');
            Phone.waitFor(() -> engine.camera.pending != null && engine.camera.phase == 0, 2000);
        }
        final int pending = engine.camera.pending.colorIndex;
        // '2' swaps, so the active ball takes the pending colour.
        Phone.key('2');
        Phone.waitFor(() -> engine.camera.active.colorIndex == pending, 1000);
        Phone.key('5');
        // The shot fired by '5' queues one event; the next wait lets it finish and the movers
        // empty.
        Phone.waitFor(() -> engine.eventQueue.size == 1, 1000);
        Phone.waitFor(() -> engine.eventQueue.size == 0 && board.movers.size == 0, 3000);
    }

    @Test
    public void c_aBallThatReachesTheChainDocksIntoIt() throws Exception {
        int docked = board.moveCount;
        // Aims at the tail ball, which sits at the end of the chain, so a straight shot reaches
        // it.
        Actor tile = (Actor) board.tiles.tail.value;
        Phone.waitFor(() -> engine.camera.phase == 0, 2000);
        aimAt(tile.worldX, tile.worldY);
        Phone.key(Phone.FIRE);
        // A docked ball raises moveCount by exactly one.
        Phone.waitFor(() -> board.moveCount == docked + 1, 3000);
    }

    @Test
    public void d_threeOfOneColourPopAndScore() throws Exception {
        int score = engine.score;
        // Up to 20 shots, stopping as soon as the score moves.
        for (int shot = 0; shot < 20 && engine.score == score; shot++) {
            Phone.waitFor(() -> engine.camera.phase == 0 && engine.camera.pending != null && board.movers.size == 0, 3000);
            Actor pair = pairFor(engine.camera.active.colorIndex);
            // When only the pending colour has a matching pair, '2' swaps and the loop tries again
            // without shooting.
            if (pair == null && pairFor(engine.camera.pending.colorIndex) != null) {
                Phone.key('2');
                Thread.sleep(100);
                continue;
            }
            int balls = board.tiles.size;
            // With no pair for either colour, a shot at the tail changes the colours for the next
            // try.
            Actor target = pair != null ? pair : (Actor) board.tiles.tail.value;
            aimAt(target.worldX, target.worldY);
            Phone.key(Phone.FIRE);
            Phone.waitFor(() -> board.tiles.size != balls, 3000);
            Thread.sleep(300);
        }
        assertTrue("a pop scores", engine.score > score);
        assertTrue("the points float up", engine.overlay.list.size > 0 || engine.displayedScore > score);
        // roundStats[1] must have reached at least 3 after the pop.
        assertTrue(engine.roundStats[1] >= 3);
    }

    // No shot in flight, and nothing in the chain pops, rolls back or closes a gap
    static boolean chainIsStill() {
        // Also requires every ball in the chain to be in mode 0 with both anchors at 0.
        boolean still = board.movers.size == 0 && engine.eventQueue.size == 0 && board.bonusTimer == 0;
        for (NodeList n = board.tiles.head; still && n != null; n = n.next) {
            Actor a = (Actor) n.value;
            still = a.mode == 0 && a.anchorX == 0 && a.anchorY == 0;
        }
        return still;
    }

    @Test
    public void da_aShotThroughNarrowGapsEarnsTheGapBonus() throws Exception {
        final int[] score = new int[1];
        Phone.waitFor(() -> {
            // The pair is chosen and the shot docked while holding midlet.progress.lock, so the
            // chain read here is the one tryDock sees.
            synchronized (midlet.progress.lock) {
                Actor pair = null;
                for (int color = 0; pair == null && color < GameView.markerColors.length; color++) {
                    pair = pairFor(color);
                }
                if (pair == null || !chainIsStill()) {
                    return false;
                }
                Actor next = Actor.getNext(pair, false);
                Entity shot = engine.canvas.obtainState();
                shot.colorIndex = pair.colorIndex;
                // The shot is placed halfway between the pair and the ball after it.
                shot.worldX = (pair.worldX + next.worldX) / 2;
                shot.worldY = (pair.worldY + next.worldY) / 2;
                // it flew through five gaps, each wider than a ball by half the bonus range; a shot keeps four
                for (int gap = 2; gap <= 6; gap++) {
                    // Each slot records a gap of maxSpan plus half of rotationScale, numbered 2 to
                    // 6.
                    Entity.addSlot(shot, 0, GameBoard.maxSpan + engine.rotationScale / 2, -gap);
                }
                score[0] = engine.score;
                // tryDock must accept the shot, or the test fails here instead of timing out.
                assertTrue(board.tryDock(shot));
                return true;
            }
        }, 10000);
        Phone.waitFor(() -> engine.score != score[0], 3000);
        assertTrue("four gaps at 250 each", engine.score - score[0] >= 4 * 250);
    }

    @Test
    public void db_twoColoursLeftLongAfterTheBarIsFullBringSpecialBalls() throws Exception {
        synchronized (midlet.progress.lock) {
            // The score is made one more than the goal, so the goal counts as passed.
            engine.goalScore = engine.score - 1;
            // the 30 s went by between two steps of the clock
            engine.bonusStart = engine.ticks - 3001;
        }
        // Waits for itemStats[22] to be 500 and itemStats[11] to be 1.
        Phone.waitFor(() -> engine.itemStats[22] == 500 && engine.itemStats[11] == 1, 2000);
    }

    @Test
    public void e_pointsFillTheBarAndTheSectorIsCleared() throws Exception {
        synchronized (midlet.progress.lock) {
            // Adds exactly the shortfall, so the score lands on goalScore.
            engine.addScore(engine.goalScore - engine.score, false);
        }
        Phone.waitFor(() -> engine.finished && board.reserve.size == 0, 3000);
        Phone.waitFor(() -> engine.phase == 3, 10000);
        // The score is taken once phase 3 is reached, so the clear bonus added afterwards shows as
        // a rise.
        int beforeBonus = engine.score;
        Phone.waitFor(() -> midlet.screenId == 44, 10000);
        assertTrue("the clear bonus", engine.score > beforeBonus);
        assertEquals(Strings.resultTitle, midlet.detail);
        assertTrue(midlet.message.contains(Strings.timeLabel) && midlet.message.contains(Strings.parLabel));
        assertTrue(midlet.message.contains(Strings.clearBonusLabel) || midlet.message.contains(Strings.noClearBonusText));
        // The left soft key closes the results and returns to screen 24 for the next sector.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(24, midlet.screenId);
        Phone.waitFor(() -> engine.sector == 1 && engine.phase == 4, 10000);
    }
}
