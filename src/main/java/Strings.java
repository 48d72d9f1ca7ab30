/*
 * Holds every text the screens show plus two int tables as static fields, all null until load()
 * runs. load reads them from one DataInputStream in a fixed sequence with no tags or names, so the
 * order of its statements is the file format itself. A single String is one readUTF; a String
 * array is a readShort count followed by that many readUTF items; an int array is a readShort
 * count followed by that many readInt values. Adding, removing or reordering a field without
 * changing the data file the same way shifts every later read and fills the fields with the wrong
 * texts, or fails with an exception.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Every text the screens show, and the sound table; filled from /lang.dat by load().
 */
public final class Strings {

    // Menus and commands
    public static String okText;
    public static String backText;
    public static String exitText;
    public static String pauseText;
    public static String endGameText;
    /**
     * The test classes pick the menu entry carrying this text to start a game.
     */
    public static String playText;
    public static String infoText;
    public static String highScoresText;
    public static String helpText;
    public static String optionsText;
    public static String howToPlayText;
    public static String mainMenuTitle;
    public static String[] mainMenuItems;
    public static String pauseTitle;
    public static String pauseResumeItem;
    public static String pauseQuitItem;
    public static String[] pauseItems;
    public static String confirmQuitTitle;
    public static String[] confirmItems;
    public static String[] continueItems;
    public static String[] optionOnLabels;
    public static String[] optionOffLabels;
    public static String selectTitle;
    public static String levelSelectTitle;
    /**
     * The level screen shows it followed by the level number, as in "Level 4", which the tests
     * search for.
     */
    public static String levelLabel;
    /**
     * The level screen shows entry 0 for level 1, together with entry 0 of levelDescriptions.
     */
    public static String[] levelGroupNames;
    public static String[] levelDescriptions;
    public static String[] helpTopics;
    public static String[] helpBodies;
    public static String infoBody;
    public static String howToPlayBody;

    // Messages
    public static String noticeTitle;
    public static String noticeText;
    /**
     * Shown when starting a new game would replace a saved one; the tests compare it with the
     * whole shown text, so it must fit on that screen as one line once line breaks become spaces.
     */
    public static String overwriteWarning;
    public static String lastTryNotice;
    public static String waitText;
    public static String loadingText;
    public static String messageTitle;
    public static String saveFailedText;
    public static String setupErrorText;
    public static String resourceErrorText;
    public static String generalErrorText;
    public static String nameEntryTitle;
    public static String nameEntryHint;

    // Results and summaries
    public static String resultTitle;
    public static String summaryTitle;
    public static String scoreLabel;
    public static String bonusTargetsLabel;
    public static String gapShotsLabel;
    public static String combosLabel;
    public static String longestComboLabel;
    public static String bestChainLabel;
    public static String timeLabel;
    public static String parLabel;
    public static String totalTimeLabel;
    public static String clearBonusLabel;
    public static String noClearBonusText;
    public static String[] resultComments;
    public static String[] summaryComments;
    public static String infoTitle;
    public static String infoHeading;
    public static String infoSubheading;
    /**
     * Entry 0 appears on the information screen shown after the third level, at the end of the
     * first stage.
     */
    public static String[] stageNames;
    public static String[] stageTips;
    public static String[] advancedStageTips;
    public static String finalStageNote;
    public static String stageEndTitle;
    /**
     * The tests expect entry 0 to be the whole message shown after the first stage's information
     * screen.
     */
    public static String[] stageEndTexts;

    // In the game
    public static String[] levelNames;
    /**
     * The game title is built from this and sectorWord, as "lvlWord 1 - sectorWord1" for the first
     * sector.
     */
    public static String lvlWord;
    public static String sectorWord;
    public static String levelPrefix;
    public static String continuePrompt;
    public static String noLivesText;
    public static String oneLifeText;
    public static String livesSuffix;
    public static String bonusPrefix;
    public static String comboLabel;
    public static String bonusLabel;
    public static String coinSmall;
    public static String coinMedium;
    public static String coinLarge;
    public static String alertOne;
    public static String alertTwo;
    public static String alertThree;

    // Sound file ids and priorities, by sound index
    public static int[] soundFiles;
    /**
     * Read with its own count, so nothing in load checks that it matches soundFiles in length.
     */
    public static int[] soundTypes;

    // Reads the texts in the order above: a String is a UTF, an array a short count then its items
    public static final void load(DataInputStream in) throws IOException {
        // Each readUTF takes a two-byte length and then modified UTF-8 bytes, so one text can hold
        // at most 65535 bytes.
        okText = in.readUTF();
        backText = in.readUTF();
        exitText = in.readUTF();
        pauseText = in.readUTF();
        endGameText = in.readUTF();
        playText = in.readUTF();
        infoText = in.readUTF();
        highScoresText = in.readUTF();
        helpText = in.readUTF();
        optionsText = in.readUTF();
        howToPlayText = in.readUTF();
        mainMenuTitle = in.readUTF();
        // The first array: a count read as a short, then that many texts.
        mainMenuItems = readArray(in);
        pauseTitle = in.readUTF();
        pauseResumeItem = in.readUTF();
        pauseQuitItem = in.readUTF();
        // pauseItems is read after pauseResumeItem and pauseQuitItem and stored apart from them;
        // nothing here ties its items to those two fields.
        pauseItems = readArray(in);
        confirmQuitTitle = in.readUTF();
        confirmItems = readArray(in);
        continueItems = readArray(in);
        optionOnLabels = readArray(in);
        optionOffLabels = readArray(in);
        selectTitle = in.readUTF();
        levelSelectTitle = in.readUTF();
        levelLabel = in.readUTF();
        levelGroupNames = readArray(in);
        levelDescriptions = readArray(in);
        helpTopics = readArray(in);
        helpBodies = readArray(in);
        infoBody = in.readUTF();
        howToPlayBody = in.readUTF();
        noticeTitle = in.readUTF();
        noticeText = in.readUTF();
        overwriteWarning = in.readUTF();
        lastTryNotice = in.readUTF();
        waitText = in.readUTF();
        loadingText = in.readUTF();
        messageTitle = in.readUTF();
        saveFailedText = in.readUTF();
        setupErrorText = in.readUTF();
        resourceErrorText = in.readUTF();
        generalErrorText = in.readUTF();
        nameEntryTitle = in.readUTF();
        nameEntryHint = in.readUTF();
        resultTitle = in.readUTF();
        summaryTitle = in.readUTF();
        scoreLabel = in.readUTF();
        bonusTargetsLabel = in.readUTF();
        gapShotsLabel = in.readUTF();
        combosLabel = in.readUTF();
        longestComboLabel = in.readUTF();
        bestChainLabel = in.readUTF();
        timeLabel = in.readUTF();
        parLabel = in.readUTF();
        totalTimeLabel = in.readUTF();
        clearBonusLabel = in.readUTF();
        noClearBonusText = in.readUTF();
        // An array may hold any count, including zero; nothing here checks how many comments the
        // results screens need.
        resultComments = readArray(in);
        summaryComments = readArray(in);
        infoTitle = in.readUTF();
        infoHeading = in.readUTF();
        infoSubheading = in.readUTF();
        stageNames = readArray(in);
        stageTips = readArray(in);
        advancedStageTips = readArray(in);
        finalStageNote = in.readUTF();
        stageEndTitle = in.readUTF();
        stageEndTexts = readArray(in);
        levelNames = readArray(in);
        lvlWord = in.readUTF();
        sectorWord = in.readUTF();
        levelPrefix = in.readUTF();
        continuePrompt = in.readUTF();
        noLivesText = in.readUTF();
        oneLifeText = in.readUTF();
        livesSuffix = in.readUTF();
        bonusPrefix = in.readUTF();
        comboLabel = in.readUTF();
        bonusLabel = in.readUTF();
        coinSmall = in.readUTF();
        coinMedium = in.readUTF();
        coinLarge = in.readUTF();
        alertOne = in.readUTF();
        alertTwo = in.readUTF();
        alertThree = in.readUTF();
        // The two sound tables are the only ints in the stream and come last, after every text.
        soundFiles = readInts(in);
        soundTypes = readInts(in);
    }

    private static final String[] readArray(DataInputStream in) throws IOException {
        // readShort is signed, so a count can be at most 32767; a negative count throws
        // NegativeArraySizeException and zero gives an empty array.
        String[] items = new String[in.readShort()];
        for (int i = 0; i < items.length; i++) {
            items[i] = in.readUTF();
        }
        return items;
    }

    private static final int[] readInts(DataInputStream in) throws IOException {
        int[] items = new int[in.readShort()];
        for (int i = 0; i < items.length; i++) {
            // Each value is four big-endian bytes, as readInt reads them.
            items[i] = in.readInt();
        }
        return items;
    }
}
