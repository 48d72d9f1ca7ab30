import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause, resume, quit and the continue offer. */
public class PauseTest {

    @Test
    public void pauseResumeQuitThenPlayOffersContinue() throws Exception {
        GameMidlet midlet = Phone.startToMenu();
        RaceLevel engine = midlet.progress.engine;
        Phone.choose(midlet, Strings.playText);
        Phone.key(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> engine.phase == 1, 15000);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(25, midlet.screenId);
        int ticks = engine.ticks;
        Thread.sleep(300);
        assertEquals("the game waits", ticks, engine.ticks);
        Phone.key(Phone.FIRE);
        assertEquals(24, midlet.screenId);
        Phone.waitFor(() -> engine.ticks > ticks, 2000);
        synchronized (midlet.progress.lock) {
            engine.addDistance(engine.deadline - engine.elapsed, false);
        }
        Phone.waitFor(() -> midlet.screenId == 44, 20000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> engine.sector == 1 && engine.phase == 1, 20000);
        int score = engine.elapsed;
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose(midlet, Strings.pauseQuitItem);
        assertEquals(0, midlet.screenId);
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(1, midlet.screenId);
        assertFalse(midlet.canvas.isGameActive());
        Phone.choose(midlet, Strings.playText);
        assertEquals(11, midlet.screenId);
        assertTrue(Phone.shown(midlet).contains(Strings.continueItems[0]));
        Phone.key(Phone.FIRE);
        while (midlet.screenId != 24) {
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor(() -> engine.phase == 4, 15000);
        assertEquals("the sector after the last one cleared", 1, engine.sector);
        assertEquals(score, engine.elapsed);
        assertEquals("a continue costs a try", 2, midlet.progress.difficulty);
    }
}
