/*
 * Checks how the game stops and goes on: the phone pausing and resuming the splash and the play,
 * the pause menu with its options and help, quitting, and the continue offer with its limited
 * tries. The tests run in name order on one MIDlet that a_ starts. b_ leaves a game running that
 * c_ pauses, and d_ uses up the tries b_ left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause, resume, quit, the continue offer, and the phone pausing the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    static GameMidlet midlet;
    static RaceLevel engine;

    @Test
    public void a_thePhonePausingTheSplashStartsItAgain() throws Exception {
        midlet = Phone.start();
        engine = midlet.progress.engine;
        // Half a second in, the splash is still showing when the phone pauses the MIDlet.
        Thread.sleep(500);
        Phone.onPhone(() -> midlet.pauseApp());
        Thread.sleep(3500);
        assertEquals("the splash waits", 1, midlet.canvas.mode);
        long resumed = System.currentTimeMillis();
        Phone.onPhone(() -> midlet.startApp());
        Phone.waitFor(() -> midlet.screenId == 1, 8000);
        // More than 2.5 s pass between the resume and the menu, so the splash is shown again from
        // its start instead of finishing its remaining time.
        assertTrue("the splash shows again in full", System.currentTimeMillis() - resumed > 2500);
    }

    @Test
    public void b_pauseResumeQuitThenPlayOffersContinue() throws Exception {
        Phone.choose(midlet, Strings.playText);
        Phone.key(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> engine.phase == 1, 15000);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(25, midlet.screenId);
        // The tick count must stay put while the pause menu is up.
        int ticks = engine.ticks;
        Thread.sleep(300);
        assertEquals("the game waits", ticks, engine.ticks);
        Phone.choose(midlet, Strings.optionsText);
        // LEFT turns sound off and SOFT_LEFT keeps it; options opened from a pause lead back to
        // screen 25, not to the main menu.
        Phone.key(Phone.LEFT, Phone.SOFT_LEFT);
        assertEquals("options come back to the pause menu", 25, midlet.screenId);
        assertFalse(GameMidlet.sound.enabled);
        Phone.choose(midlet, Strings.howToPlayText);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(25, midlet.screenId);
        // FIRE on the pause menu resumes, back on the game screen 24.
        Phone.key(Phone.FIRE);
        assertEquals(24, midlet.screenId);
        Phone.waitFor(() -> engine.ticks > ticks, 2000);
        synchronized (midlet.progress.lock) {
            // Raised under progress.lock to exactly goalScore, which fills the bar for this
            // sector.
            engine.addScore(engine.goalScore - engine.score, false);
        }
        Phone.waitFor(() -> midlet.screenId == 44, 20000);
        // The left soft key leaves screen 44 and moves on to sector 1.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> engine.sector == 1 && engine.phase == 1, 20000);
        int score = engine.score;
        Phone.key(Phone.SOFT_LEFT);
        // Quitting asks first (screen 0); DOWN and FIRE answer Yes.
        Phone.choose(midlet, Strings.pauseQuitItem);
        assertEquals(0, midlet.screenId);
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(1, midlet.screenId);
        assertFalse(midlet.canvas.isGameActive());
        Phone.choose(midlet, Strings.playText);
        // A saved game makes Play offer Continue on screen 11.
        assertEquals(11, midlet.screenId);
        assertTrue(Phone.shown(midlet).contains(Strings.continueItems[0]));
        Phone.key(Phone.FIRE);
        // The number of screens between Continue and play is not fixed, so FIRE is pressed until
        // the game screen shows.
        while (midlet.screenId != 24) {
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor(() -> midlet.progress.triesLeft == 2, 15000); // a continue costs a try
        // The continue starts at sector 1, the one after the cleared sector, with the score held
        // at its start.
        assertEquals("the sector after the last one cleared", 1, engine.sector);
        assertEquals(score, engine.score);
    }

    @Test
    public void c_thePhonePausingThePlayBringsUpThePauseMenu() throws Exception {
        // FIRE and the wait for phase 1 get play running before the phone pauses it.
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> engine.phase == 1, 15000);
        Phone.onPhone(() -> midlet.pauseApp());
        int ticks = engine.ticks;
        Thread.sleep(300);
        assertEquals("the game waits", ticks, engine.ticks);
        Phone.onPhone(() -> midlet.startApp());
        // On the phone's resume the pause menu shows instead of the game, which goes on only after
        // FIRE.
        assertEquals(25, midlet.screenId);
        Phone.key(Phone.FIRE);
        assertEquals(24, midlet.screenId);
        Phone.waitFor(() -> engine.ticks > ticks, 2000);
    }

    // Quits the game from the pause menu, then chooses Play
    static void quitAndPlay() throws Exception {
        Phone.waitFor(() -> engine.phase == 1, 15000);
        // Pause is pressed again every 300 ms, at most 50 times (about 15 s), until screen 25
        // shows.
        for (int i = 0; midlet.screenId != 25; i++) { // a key before the game canvas holds Pause is lost
            assertTrue("no pause menu", i < 50);
            Phone.key(Phone.SOFT_LEFT);
            Thread.sleep(300);
        }
        Phone.choose(midlet, Strings.pauseQuitItem);
        // DOWN and FIRE answer Yes to the quit question; Play then leads to the continue offer
        // while a save is kept.
        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.choose(midlet, Strings.playText);
    }

    @Test
    public void d_theLastTryIsNoticedThenTheSaveIsGone() throws Exception {
        quitAndPlay();
        // With two tries left, Continue passes through screen 22 and costs one try.
        Phone.key(Phone.FIRE);
        assertEquals(22, midlet.screenId);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> midlet.progress.triesLeft == 1, 5000);
        quitAndPlay();
        Phone.key(Phone.FIRE);
        // With one try left, Continue shows screen 13 first and needs two more FIREs to reach the
        // game; the tries then fall to 0.
        assertEquals(13, midlet.screenId);
        Phone.key(Phone.FIRE, Phone.FIRE);
        assertEquals(24, midlet.screenId);
        Phone.waitFor(() -> midlet.progress.triesLeft == 0, 5000);
        quitAndPlay();
        // With no tries left, Play goes to screen 14 instead of offering Continue.
        assertEquals("no continue is left", 14, midlet.screenId);
    }
}
