/*
 * Drives each menu of one started MIDlet with key presses and checks which screen and selection
 * result. The tests run in name order. Each one ends back on the main menu, screen 1, so the next
 * begins there, and zExitAsksNoReturnsYesEnds comes last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, each through the keys on the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameMidlet midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        midlet = Phone.start();
        // Canvas mode 1 is the splash, already showing when start returns.
        assertEquals("the splash shows first", 1, midlet.canvas.mode);
        Phone.waitFor(() -> GameMidlet.display.getCurrent() instanceof CanvasSize, 2000);
        // The splash gives way to the main menu, screen 1, within 8 s.
        Phone.waitFor(() -> midlet.screenId == 1, 8000);
    }

    @Test
    public void mainMenuMovesWithUpAndDown() throws Exception {
        assertEquals(Strings.playText, midlet.textScreen.getSelectedText());
        Phone.key(Phone.DOWN);
        assertEquals(Strings.infoText, midlet.textScreen.getSelectedText());
        Phone.key(Phone.UP);
        assertEquals(Strings.playText, midlet.textScreen.getSelectedText());
    }

    @Test
    public void infoShowsItsTextAndReturns() throws Exception {
        Phone.choose(midlet, Strings.infoText);
        assertEquals(9, midlet.screenId);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, midlet.screenId);
    }

    @Test
    public void helpTopicsOpenAndGoBack() throws Exception {
        Phone.choose(midlet, Strings.helpText);
        assertEquals(66, midlet.screenId);
        // DOWN moves to the second topic, so screen 67 shows helpBodies[1].
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(67, midlet.screenId);
        assertEquals(Strings.helpBodies[1], midlet.message);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(66, midlet.screenId);
        // The right soft key goes back one level each time: from the topic to the list, then from
        // the list to the main menu.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, midlet.screenId);
    }

    @Test
    public void highScoresShowTheTableOfFive() throws Exception {
        Phone.choose(midlet, Strings.highScoresText);
        assertEquals(30, midlet.screenId);
        String shown = Phone.shown(midlet);
        // No name has been entered in this run, so the first and fifth rows still hold XXX.
        assertTrue(shown.contains("1. XXX") && shown.contains("5. XXX"));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, midlet.screenId);
    }

    @Test
    public void soundOptionTurnsOffAndBackCancels() throws Exception {
        Phone.choose(midlet, Strings.optionsText);
        assertEquals(4, midlet.screenId);
        // On the options screen LEFT sets the sound choice, options[0], to off.
        Phone.key(Phone.LEFT);
        assertFalse(midlet.options[0]);
        Phone.key(Phone.FIRE);
        assertTrue("fire turns it too", midlet.options[0]);
        assertEquals("and the screen stays", 4, midlet.screenId);
        Phone.key(Phone.FIRE);
        // The second FIRE turns it off again, and sound.enabled follows at once, before the screen
        // is left.
        assertFalse(GameMidlet.sound.enabled);
        // Back drops what changed on this screen and restores options[0] to its value on entry.
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("back restores the choice made before", midlet.options[0]);
        assertEquals(1, midlet.screenId);
    }

    @Test
    public void zExitAsksNoReturnsYesEnds() throws Exception {
        // The right soft key on the main menu opens the question, screen 0, with No selected
        // first, so FIRE returns to the menu.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, midlet.screenId);
        Phone.key(Phone.FIRE);
        assertEquals(1, midlet.screenId);
        // DOWN selects Yes; after FIRE the MIDlet ends and GameMidlet.display is null.
        Phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertNull("the MIDlet ended", GameMidlet.display);
    }
}
