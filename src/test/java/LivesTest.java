/*
 * Plays level 1 through the running MIDlet with no key pressed during play, so the chain reaches
 * the hole. It then checks the lost life, the score rule for extra lives, the end of the game and
 * the high-score table. The tests run in name order and share midlet and engine, which a_ sets. b_
 * builds its own RaceLevel on the same progress, c_ plays on from the sector a_ restarted, and d_
 * relies on the table c_ left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Lives, the end of the game and the high-score table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest {

    static GameMidlet midlet;
    static RaceLevel engine;

    /**
     * Waits for play to run (phase 1) and then for phase 2, which follows once the untouched chain
     * rolls into the hole; the long bound leaves room for level 1's slow chain.
     */
    static void loseALife() throws Exception {
        Phone.waitFor(() -> engine.phase == 1, 15000);
        Phone.waitFor(() -> engine.phase == 2, 150000);
    }

    @Test
    public void a_theChainInTheHoleCostsALifeAndTheSectorStartsAgain() throws Exception {
        midlet = Phone.startToMenu();
        engine = midlet.progress.engine;
        Phone.choose(midlet, Strings.playText);
        // Two FIREs lead from the screen after Play into the game.
        Phone.key(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> engine.phase == 1, 15000);
        long rolling = System.currentTimeMillis();
        loseALife();
        assertTrue("level 1's chain rolls slowly", System.currentTimeMillis() - rolling > 75000);
        assertEquals(6, engine.controls.state);
        Phone.waitFor(() -> engine.phase == 4, 15000);
        // After one lost life two remain and the sector stays 0, so the same sector starts again.
        assertEquals(2, engine.lives);
        assertEquals(0, engine.sector);
    }

    @Test
    public void b_everyFiftyThousandPointsGiveALife() {
        // A separate RaceLevel, so the running game's lives and score stay untouched.
        RaceLevel rules = new RaceLevel(midlet.progress);
        rules.lives = 2;
        rules.addScore(49999, false);
        assertEquals(2, rules.lives);
        // Trace: 49999 plus 100001 brings the score to 150000 and the lives go from 2 to 5; the
        // true flag keeps these points out of displayedScore, which still shows the first 49999.
        rules.addScore(100001, true);
        assertEquals("two milestones at once", 5, rules.lives);
        assertEquals("silent points count up later", 49999, rules.displayedScore);
        rules.practice = true;
        // With practice set, passing 200000 adds no life.
        rules.addScore(50000, false);
        assertEquals(5, rules.lives);
    }

    @Test
    public void c_noLivesLeftEndsTheGameWithTheSummaryAndTheTable() throws Exception {
        Phone.waitFor(() -> engine.phase == 1, 15000);
        // The lives and score change under progress.lock, since the running game may read them at
        // the same time.
        synchronized (midlet.progress.lock) {
            engine.lives = 1;
            // A score above zero lets the end of the game reach the name entry.
            engine.addScore(100, false);
        }
        loseALife();
        Phone.waitFor(() -> midlet.screenId == 44, 20000);
        assertEquals(Strings.summaryTitle, midlet.detail);
        assertTrue(midlet.message.contains(Strings.totalTimeLabel));
        // The left soft key leaves the summary for screen 29, where the name is asked for.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> midlet.screenId == 29, 5000);
        Phone.enterName(midlet, "ABC");
        assertEquals(30, midlet.screenId);
        assertTrue(Phone.shown(midlet).contains("1. ABC\n" + engine.score));
    }

    // Ends a game with this score as the summary does, and enters the name if the score makes the table
    static void endWith(final int score, final String name) throws Exception {
        // On the phone's event thread, sets the final score and calls handleOptionToggle(0), which
        // leads to screen 29 when the score makes the table and otherwise straight to screen 30.
        Phone.onPhone(() -> {
            midlet.progress.score = score;
            midlet.progress.handleOptionToggle(0);
        });
        if (name != null) {
            assertEquals(29, midlet.screenId);
            Phone.enterName(midlet, name);
        }
        assertEquals(30, midlet.screenId);
    }

    @Test
    public void d_theTableKeepsItsOrder() throws Exception {
        String top = "1. ABC\n" + engine.score;
        // Trace: 0 beats no XXX row and goes straight to the table; each 1 does beat one; the
        // second 1 lands below the first, so an equal score never passes an older one; score + 1
        // takes first place and pushes ABC to second.
        endWith(0, null);
        endWith(1, "ONE");
        endWith(1, "TIE");
        endWith(engine.score + 1, "TOP");
        String shown = Phone.shown(midlet);
        assertTrue(shown, shown.contains("1. TOP") && shown.contains(top.replace("1.", "2."))
                && shown.contains("3. ONE\n1") && shown.contains("4. TIE\n1") && shown.contains("5. XXX"));
    }
}
