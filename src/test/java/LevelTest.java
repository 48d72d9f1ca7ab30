/*
 * Plays through whole levels and stages using the '#' and '*' keys, which need the ENABLE-CHEATS
 * property from a temporary .jad file. One midlet is shared by the tests, which run in name order:
 * a to c clear sector 1, then levels 1 to 3, reaching the stage end and the main menu, so d can
 * expect level 4 to be open. Test e saves progress, clears the last two levels, enters a name in
 * the score table, then starts a second midlet with file storage and checks that the table was
 * kept. Changing the level or stage count, or the screen ids, changes what each later test
 * expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels, stages and the end of the game, with ENABLE-CHEATS: true in the .jad ('#' clears the sector, '*' the level). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    static GameMidlet midlet;
    static RaceLevel engine;

    @BeforeClass
    public static void startWithCheats() throws Exception {
        File jad = File.createTempFile("cheats", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("ENABLE-CHEATS: true\n");
        }
        // user.home is pointed at a fresh temporary directory before the midlet starts, so every
        // run begins from a new home directory.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        midlet = Phone.startToMenu("--propertiesjad", jad.getPath(), "--rms", "file");
        engine = midlet.progress.engine;
    }

    // Play, New game, the warning that the saved game will be lost, then the level screen
    static void newGame() throws Exception {
        Phone.choose(midlet, Strings.playText);
        // With a saved game, Play first shows screen 11; DOWN then FIRE picks its second entry.
        assertEquals(11, midlet.screenId);
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(12, midlet.screenId);
        assertEquals(Strings.overwriteWarning, Phone.shown(midlet).trim().replace('\n', ' '));
        Phone.key(Phone.FIRE);
        assertEquals(14, midlet.screenId);
    }

    // Waits for the results of a cleared sector and closes them
    static void results() throws Exception {
        // Waits up to 20 s, since clearing runs through animations before the results.
        Phone.waitFor(() -> midlet.screenId == 44, 20000);
        assertEquals(Strings.resultTitle, midlet.detail);
        Phone.key(Phone.SOFT_LEFT);
    }

    // Clears the level with '*', then waits for its title sequence
    static void clearLevel() throws Exception {
        Phone.waitFor(() -> engine.phase == 1, 15000);
        // The index is recorded before '*' to check that it has not yet moved once controls.state
        // reaches 3.
        int lap = engine.levelIndex;
        Phone.key('*');
        results();
        Phone.waitFor(() -> engine.controls.state == 3, 10000);
        // The level index is still the cleared level's while its title sequence runs.
        assertEquals(lap, engine.levelIndex);
    }

    @Test
    public void a_hashClearsTheSector() throws Exception {
        Phone.choose(midlet, Strings.playText);
        // FIRE twice passes the level screen and the one after it.
        Phone.key(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> engine.phase == 1, 15000);
        Phone.key('#');
        results();
        // '#' moves to sector 1 of the same level, so levelIndex stays 0.
        Phone.waitFor(() -> engine.sector == 1 && engine.phase == 4, 10000);
        assertEquals(0, engine.levelIndex);
    }

    @Test
    public void b_starClearsTheLevelThenItsTitleAndTheNextLevel() throws Exception {
        clearLevel();
        Phone.waitFor(() -> engine.levelIndex == 1 && engine.phase == 4, 20000);
        assertEquals(0, engine.sector);
    }

    @Test
    public void c_afterTheThirdLevelTheStageInfoThenItsEndOffersEndGame() throws Exception {
        clearLevel();
        Phone.waitFor(() -> engine.levelIndex == 2, 20000);
        clearLevel();
        // After the third level cleared, the information screen for stage 0 appears instead of the
        // next level.
        Phone.waitFor(() -> midlet.screenId == 44 && midlet.detail == Strings.infoTitle, 20000);
        assertTrue(midlet.message.contains(Strings.stageNames[0]));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(Strings.stageEndTexts[0], midlet.message);
        // The right soft key leads to screen 46; DOWN and FIRE there return to screen 1.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(46, midlet.screenId);
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(1, midlet.screenId);
    }

    @Test
    public void d_theLevelScreenChoosesEachLevelReached() throws Exception {
        newGame();
        // Three levels are cleared, so level 4 is offered first.
        assertTrue(Phone.shown(midlet).contains(Strings.levelLabel + " 4"));
        Phone.key(Phone.LEFT);
        assertTrue(Phone.shown(midlet).contains(Strings.levelLabel + " 3"));
        Phone.key(Phone.RIGHT, Phone.RIGHT);
        // RIGHT twice from level 3 stops at level 4, the furthest reached.
        assertTrue("no further than the levels reached", Phone.shown(midlet).contains(Strings.levelLabel + " 4"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, midlet.screenId);
    }

    @Test
    public void e_levelThirteenEndsTheGameWithTheWonSummaryAndTheTable() throws Exception {
        // Sets 11 completed levels and saves them before Play is chosen.
        midlet.progress.completedLevels = 11;
        midlet.progress.saveGame();
        Phone.choose(midlet, Strings.playText);
        assertEquals("the saved game was given up", 14, midlet.screenId);
        // Level 12 is shown, one past the 11 completed.
        assertTrue(Phone.shown(midlet).contains(Strings.levelLabel + " 12"));
        Phone.key(Phone.FIRE, Phone.FIRE);
        clearLevel();
        Phone.waitFor(() -> midlet.screenId == 44 && midlet.detail == Strings.infoTitle, 20000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> engine.levelIndex == 12, 20000);
        clearLevel();
        Phone.waitFor(() -> midlet.screenId == 44 && midlet.detail == Strings.infoTitle, 20000);
        Phone.key(Phone.SOFT_LEFT);
        // After the final level's information screen, the summary appears instead of another
        // level.
        Phone.waitFor(() -> midlet.screenId == 44 && midlet.detail == Strings.summaryTitle, 20000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.enterName(midlet, "WON");
        assertEquals(30, midlet.screenId);
        // The table entry is expected as rank, name, a line break, then the final score.
        String table = "1. WON\n" + engine.score;
        assertTrue(Phone.shown(midlet).contains(table));
        Phone.key(Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);

        // A second midlet with file storage but without the .jad must still show the same table.
        midlet = Phone.startToMenu("--rms", "file");
        Phone.choose(midlet, Strings.highScoresText);
        assertTrue("the table is kept", Phone.shown(midlet).contains(table));
    }
}
