/*
 * Runs the game's application lifecycle and its menu flow. The first startApp loads properties,
 * language strings, commands, the canvas and Handler and the save data; later calls either restart
 * the canvas or jump to the pause menu, and pauseApp clears held keys and stops music. Screens are
 * numbered: showScreen turns a number into a list, a text page, a name form or the game canvas,
 * and commandAction maps each command on the current screen to the next number before calling
 * showScreen again. High scores, options and saved progress are separate records of one record
 * store, rebuilt with defaults when its marker record is absent. initOrError either finishes setup
 * or shows a fatal error screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main midlet — manages screens, commands, save/load, and canvas lifecycle.
 */
public class GameMidlet extends MIDlet implements CommandListener {

    /**
     * Shared with other classes; null until the first startApp and cleared again by
     * releaseResources, which makes the next startApp run full setup.
     */
    public static Display display;
    public static Handler handler;
    public static SoundPlayer sound;
    public MessageCanvas textScreen;
    public int retryCount = 0;
    /**
     * When set, the next pauseApp clears it and leaves music playing instead of stopping it.
     */
    public boolean skipResume = false;
    public GameView progress;
    /**
     * Number of the screen last shown. It starts at -4, and commandAction ignores commands while
     * it is -4 or -3 (the wait screen).
     */
    public int screenId = -4;
    /**
     * Target of the back command. showScreen records the old screenId here on a change, and many
     * cases then override it with a fixed parent screen.
     */
    public int previousScreenId;
    private TextField nameField;
    private static GameMidlet instance;
    public CanvasSize canvas;
    public static boolean musicPlaying = false;
    public static boolean warned = false;

    // Commands
    public Command exitCommand;
    public Command pauseCommand;
    public Command okCommand;
    public Command backCommand;
    public Command endGameCommand;
    /**
     * Empty-labelled commands that commandAction treats as up and down steps on the options and
     * level-select screens; they are matched only by identity.
     */
    public Command upCommand;
    public Command downCommand;

    /**
     * Set by pauseApp and cleared by startApp; initOrError polls it before starting the canvas.
     */
    public boolean paused = false;
    /**
     * Result of the last loadProgress(false) from the main-menu play entry; decides whether
     * starting anew first shows the overwrite warning (screen 12).
     */
    private boolean canContinue = false;
    /**
     * True when the player chose to continue saved progress; resetGame then reloads progress and
     * spends a try instead of starting at the chosen level.
     */
    public boolean resumeMode;

    /**
     * Body text, and with detail the heading, handed to message screens 34, 35, 44 and 67 through
     * showMessage and showDetailedMessage.
     */
    public String message;
    public String detail;

    // Options: [Sound]
    public boolean[] options = {true};
    /**
     * Copy of options taken on entering the options screen from the main or pause menu; the back
     * command restores it, so backing out undoes every toggle.
     */
    public boolean[] optionsBackup = new boolean[options.length];

    private String playerName;
    /**
     * Five-entry table kept in descending score order by insertHighScore; playerName is the last
     * entered name and prefills the name form.
     */
    private String[] highScoreNames;
    private int[] highScoreValues;

    public static String version;
    public static int blockSize;
    public static boolean cheatsEnabled = false;
    /**
     * Read from the JAD_SK_PLACEMENT property; 0 versus any other value swaps the priorities
     * createCommands gives each command.
     */
    public static int placement = 0;

    /**
     * Builds the shared commands: with placement 0, exit, back and end game get priority 2 and
     * pause and OK get 1, otherwise the reverse; up and down are fixed at 1 and 2. startApp calls
     * it after Strings.load, so the labels are already filled.
     */
    public final void createCommands() {
        if (placement == 0) {
            exitCommand = new Command(Strings.exitText, Command.EXIT, 2);
        } else {
            exitCommand = new Command(Strings.exitText, Command.EXIT, 1);
        }
        if (placement == 0) {
            pauseCommand = new Command(Strings.pauseText, Command.STOP, 1);
        } else {
            pauseCommand = new Command(Strings.pauseText, Command.STOP, 2);
        }
        if (placement == 0) {
            okCommand = new Command(Strings.okText, Command.OK, 1);
        } else {
            okCommand = new Command(Strings.okText, Command.OK, 2);
        }
        if (placement == 0) {
            backCommand = new Command(Strings.backText, Command.BACK, 2);
        } else {
            backCommand = new Command(Strings.backText, Command.BACK, 1);
        }
        if (placement == 0) {
            endGameCommand = new Command(Strings.endGameText, Command.BACK, 2);
        } else {
            endGameCommand = new Command(Strings.endGameText, Command.BACK, 1);
        }
        upCommand = new Command("", Command.SCREEN, 1);
        downCommand = new Command("", Command.SCREEN, 2);
    }

    /**
     * Stores the single instance that destroyApp uses to notify the platform.
     */
    public GameMidlet() {
        instance = this;
        musicPlaying = false;
    }

    /**
     * The first call, while display is still null, does all setup in order: properties, language
     * strings, commands, canvas and Handler, empty five-slot score tables, save data and scores,
     * then starts the Handler. A failed read of lang.dat is ignored.
     */
    public final void startApp() {
        paused = false;
        if (display == null) {
            display = Display.getDisplay(this);
            readAppProperties();
            try {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lang.dat"));
                Strings.load(stream);
                stream.close();
            } catch (Exception ex) {}
            createCommands();
            canvas = new CanvasSize(this);
            handler = new Handler(this, canvas);
            highScoreNames = new String[5];
            highScoreValues = new int[5];
            loadSaveData();
            loadHighScores();
            handler.start();
            return;
        }
        // Later calls: a canvas in mode 1 is restarted; otherwise an active game not already on
        // the options, in-game message or how-to-play screen is sent to the pause menu (25).
        if (canvas != null && canvas.mode == 1) {
            canvas.restart();
            return;
        }
        if (canvas != null && canvas.isGameActive() && screenId != 44 && screenId != 4 && screenId != 22) {
            showScreen(25);
        }
    }

    /**
     * Clears all key state first, so no key stays held across the interruption.
     */
    public final void pauseApp() {
        paused = true;
        if (progress != null) {
            progress.keysPressed = 0;
            progress.keysHeld = 0;
            progress.keysRepeated = 0;
        }
        // Nothing more is done while the canvas is absent or CanvasSize.busy is set.
        if (canvas == null || CanvasSize.busy) {
            return;
        }
        if (sound != null) {
            // skipResume lets exactly one pause pass without stopping music.
            if (skipResume) {
                skipResume = false;
            } else if (musicPlaying) {
                sound.stop();
            }
        }
        // Modes 1 and 2 both pause the canvas; other modes are left alone.
        if (canvas.mode == 1) {
            canvas.pause();
        } else if (canvas.mode == 2) {
            canvas.pause();
        }
    }

    /**
     * Stops and drops the canvas and display before notifying the platform through the stored
     * instance, which is then cleared.
     */
    public final void destroyApp(boolean unconditional) {
        releaseResources();
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Clearing display makes a later startApp redo the full setup.
     */
    public final void releaseResources() {
        if (canvas != null) {
            canvas.stop();
            canvas = null;
        }
        display = null;
    }

    /**
     * Maps the selected main-menu text to the next screen by comparing it with the localized
     * labels, so the item order in Strings does not matter; unknown text gives -1. Play clears the
     * score and tries to load saved progress: a save leads to the continue menu (11), none to
     * level select (14) with hintIndex at completedLevels capped at 11, e.g. 15 completed levels
     * give 11. Exit leads to the quit confirmation (0).
     */
    private final int screenForLabel(String label) {
        int result = -1;
        if (label.equals(Strings.playText)) {
            resumeMode = false;
            progress.score = 0;
            canContinue = loadProgress(false);
            if (canContinue) {
                result = 11;
            } else {
                progress.hintIndex = Math.min(progress.completedLevels, 11);
                result = 14;
            }
        } else if (label.equals(Strings.infoText)) {
            result = 9;
        } else if (label.equals(Strings.highScoresText)) {
            progress.selectedIndex = 0;
            result = 30;
        } else if (label.equals(Strings.helpText)) {
            result = 66;
        } else if (label.equals(Strings.optionsText)) {
            result = 4;
        } else if (label.equals(Strings.exitText)) {
            result = 0;
        }
        return result;
    }

    /**
     * Stores the text in message before showScreen, whose case reads it as the body.
     */
    public final void showMessage(int screen, String message) {
        this.message = message;
        showScreen(screen);
    }

    /**
     * Sets both body and heading before showScreen; screens 44 and 67 use detail as their heading.
     */
    public final void showDetailedMessage(int screen, String message, boolean unused, String detail) {
        this.message = message;
        this.detail = detail;
        showScreen(screen);
    }

    /**
     * Switches to the given screen number. Each case only sets locals: items for a selectable
     * list, title for body text and label for the heading, custom for the game canvas, and flags
     * choosing which commands appear. Shared code after the switch then fills the MessageCanvas or
     * updates the canvas commands. Cases that manage the display themselves set handled. Requires
     * textScreen, created in initOrError, so no screen can be shown before that.
     */
    public final void showScreen(int screen) {
        Displayable current = null;
        Displayable custom = null;
        String[] items = null;
        String title = null;
        String label = null;
        int handled = 0;
        // Defaults: full-screen layout, display switched, back shown and every other command
        // hidden; cases override what they need.
        boolean fullScreen = true;
        int notifyDisplay = 1;
        boolean leftAlignedFlag = true;
        int exitFlag = 0;
        int pauseFlag = 0;
        int endGameFlag = 0;
        int backFlag = 1;
        int okFlag = 0;

        // Only a real change records the old screen, so redisplaying the same screen keeps its
        // back target.
        if (screen != screenId) {
            previousScreenId = screenId;
        }
        textScreen.dismiss();

        switch (screen) {
        default:
            break;
        case 9:
            title = Strings.infoBody;
            label = Strings.infoText;
            previousScreenId = 1;
            okFlag = 1;
            backFlag = 0;
            break;
        case 0:
            items = Strings.confirmItems;
            label = Strings.confirmQuitTitle;
            okFlag = 1;
            // The quit confirmation is laid out full screen unless opened from the pause menu
            // (25).
            fullScreen = screenId != 25;
            break;
        case 1:
            label = Strings.mainMenuTitle;
            items = Strings.mainMenuItems;
            exitFlag = 1;
            okFlag = 1;
            backFlag = 0;
            break;
        case 4:
            label = Strings.optionsText;
            // Backup is taken only when entering from the main or pause menu, so the options
            // screen keeps its first backup while it is redisplayed after toggles.
            if (screenId == 1 || screenId == 25) {
                for (int k = 0; k < options.length; k++) {
                    optionsBackup[k] = options[k];
                }
            }
            // With notifyDisplay 0 the list is rebuilt but setCurrent is skipped, so the
            // Displayable already shown stays current.
            if (canvas.isGameActive()) {
                fullScreen = false;
            }
            notifyDisplay = 0;
            items = new String[1];
            // Each entry wraps the on or off label for the option's current value in "< " and "
            // >".
            for (int k = 0; k < options.length; k++) {
                items[k] = "< " + (options[k] ? Strings.optionOnLabels[k] : Strings.optionOffLabels[k]) + " >";
            }
            okFlag = 1;
            backFlag = 1;
            break;
        case 11:
            items = Strings.continueItems;
            label = Strings.playText;
            previousScreenId = 1;
            okFlag = 1;
            pauseFlag = 0;
            break;
        case 12:
            title = Strings.overwriteWarning;
            label = Strings.noticeTitle;
            // The overwrite warning and the last-try notice both back out to the continue menu
            // (11).
            previousScreenId = 11;
            okFlag = 1;
            pauseFlag = 0;
            break;
        case 13:
            title = Strings.lastTryNotice;
            label = Strings.noticeTitle;
            previousScreenId = 11;
            okFlag = 1;
            pauseFlag = 0;
            break;
        case 14:
            // The level-select heading appears only once more than one level is completed;
            // buildLevelText supplies the body, which is not left aligned.
            if (progress.completedLevels > 1) {
                label = Strings.levelSelectTitle;
            } else {
                label = Strings.playText;
            }
            title = progress.buildLevelText();
            leftAlignedFlag = false;
            previousScreenId = 1;
            okFlag = 1;
            break;
        case 22:
            label = Strings.howToPlayText;
            title = Strings.howToPlayBody;
            // From the pause menu how-to-play has OK but no back, and OK returns to the pause
            // menu; reached from the start flow it has both, and OK starts the game.
            if (previousScreenId == 25) {
                fullScreen = false;
                notifyDisplay = 0;
                okFlag = 1;
                backFlag = 0;
            } else {
                okFlag = 1;
                backFlag = 1;
            }
            break;
        case -3:
            title = Strings.waitText;
            break;
        case 24:
            // First entry to the game screen sets state 12, shows the canvas, sets mode 2 and
            // starts the game; setCurrent runs here, so the shared tail must not switch again.
            // Otherwise the game is resumed with firstFrame set, and pause is offered only in
            // state 2 without a pending exit.
            if (!canvas.isGameActive()) {
                progress.setState(12);
                setCurrent(canvas, screen);
                notifyDisplay = 0;
                canvas.mode = 2;
                pauseFlag = 1;
                canvas.startGame();
            } else {
                if (progress.state == 2 && !progress.exitPending) {
                    pauseFlag = 1;
                }
                GameView.firstFrame = true;
                canvas.resume();
            }
            custom = canvas;
            // Sets every bit of dirtyFlags, as the pause and reset paths also do.
            progress.engine.dirtyFlags = 255;
            backFlag = 0;
            break;
        case 25:
            items = Strings.pauseItems;
            label = Strings.pauseTitle;
            previousScreenId = 24;
            okFlag = 1;
            // The pause menu calls setCurrent only when coming straight from the game screen (24).
            if (screenId != 24) {
                notifyDisplay = 0;
            }
            fullScreen = false;
            break;
        case 29:
            // Name entry uses a Form with a TextField of at most three characters, prefilled with
            // the last name; OK is its only command and leads to commandAction case 29.
            Form form = new Form(Strings.nameEntryTitle);
            nameField = new TextField("", playerName, 3, 0);
            form.append(nameField);
            form.append(Strings.nameEntryHint);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            handled = 1;
            break;
        case 30:
            textScreen.leftAligned = false;
            showHighScores(true);
            handled = 1;
            break;
        case 34:
            label = Strings.messageTitle;
            previousScreenId = 1;
            title = message;
            break;
        case 35:
            title = message;
            label = Strings.messageTitle;
            backFlag = 0;
            exitFlag = 1;
            break;
        case 44:
            title = message;
            label = detail;
            okFlag = 1;
            backFlag = 0;
            // End game is offered only while the game view is in state 11.
            if (progress.state == 11) {
                endGameFlag = 1;
            }
            fullScreen = false;
            break;
        case 46:
            items = Strings.confirmItems;
            label = Strings.confirmQuitTitle;
            okFlag = 1;
            fullScreen = screenId != 44;
            // The in-game quit confirmation puts the game view in state 11 and fixes its back
            // target to screen 44.
            progress.setState(11);
            previousScreenId = 44;
            break;
        case 66:
            label = Strings.helpText;
            items = Strings.helpTopics;
            previousScreenId = 1;
            okFlag = 1;
            backFlag = 1;
            break;
        case 67:
            label = detail;
            title = message;
            previousScreenId = 66;
            okFlag = 0;
            backFlag = 1;
            break;
        }

        // A case with neither list items nor body text only adjusts commands on its custom
        // Displayable, the game canvas; otherwise the MessageCanvas is filled.
        if (handled == 0) {
            if (items == null && title == null) {
                if (custom != null) {
                    current = custom;
                    // Each command is added or removed explicitly because the one canvas object
                    // carries its commands from screen to screen.
                    if (okFlag != 0) {
                        current.addCommand(okCommand);
                    } else {
                        current.removeCommand(okCommand);
                    }
                    if (backFlag != 0) {
                        current.addCommand(backCommand);
                    } else {
                        current.removeCommand(backCommand);
                    }
                    if (endGameFlag != 0) {
                        current.addCommand(endGameCommand);
                    } else {
                        current.removeCommand(endGameCommand);
                    }
                    if (pauseFlag != 0) {
                        current.addCommand(pauseCommand);
                    } else {
                        current.removeCommand(pauseCommand);
                    }
                    if (exitFlag != 0) {
                        current.addCommand(exitCommand);
                    } else {
                        current.removeCommand(exitCommand);
                    }
                }
            } else {
                textScreen.leftAligned = leftAlignedFlag;
                if (items != null) {
                    textScreen.showOptions(label, items, false);
                } else {
                    textScreen.showMessage(label, title);
                }
                // Layout is recomputed only on a screen change or in state 11, so redisplaying the
                // same list after a toggle skips it.
                if (screen != screenId || progress.state == 11) {
                    textScreen.layout(fullScreen);
                }
                // The MessageCanvas takes one non-OK command, chosen by priority back, end game,
                // pause, exit, plus OK when set; the main menu has back 0 and exit 1, so it gets
                // exit and OK.
                Command command = backFlag != 0 ? backCommand : (endGameFlag != 0 ? endGameCommand : (pauseFlag != 0 ? pauseCommand : (exitFlag != 0 ? exitCommand : null)));
                textScreen.addCommands(command, okFlag != 0 ? okCommand : null);
                current = textScreen;
            }
            // setCurrent also records screenId and sets repaintPending.
            if (notifyDisplay != 0) {
                setCurrent(current, screen);
            }
            current.setCommandListener(this);
        }
        // Recorded for every screen, including handled ones and those not switched to.
        screenId = screen;
    }

    /**
     * serviceRepaints makes the message canvas paint at once; repaintPending is set on progress
     * once it exists.
     */
    private final void setCurrent(Displayable displayable, int screen) {
        screenId = screen;
        display.setCurrent(displayable);
        if (displayable == textScreen) {
            textScreen.serviceRepaints();
        }
        if (progress != null) {
            progress.repaintPending = true;
        }
    }

    /**
     * Central dispatcher. It reads the selected index and text from a List or MessageCanvas (-1
     * and null otherwise), lets OK, SELECT, up and down pick a target per screen, then handles
     * back, pause, end game and exit, and shows target unless skipShow is set. Several OK branches
     * rewrite command to backCommand so the back handling later in the same call runs. Any
     * exception is swallowed.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Input is ignored while the wait screen or the initial -4 state is showing.
        if (screenId == -3 || screenId == -4) {
            return;
        }
        try {
            int skipShow = 0;
            // target defaults to the current screen, so branches that only change state, such as
            // an option toggle or a level step, redisplay it.
            int target = screenId;
            int selectedIndex = (displayable instanceof List) ? ((List) displayable).getSelectedIndex()
                    : ((displayable instanceof MessageCanvas) ? ((MessageCanvas) displayable).getSelectedIndex() : -1);
            String text = (displayable instanceof List) ? ((List) displayable).getString(selectedIndex)
                    : ((displayable instanceof MessageCanvas) ? ((MessageCanvas) displayable).getSelectedText() : null);

            if (command == okCommand || command == List.SELECT_COMMAND) {
                switch (screenId) {
                case 0:
                    // The first confirmation item acts as back. Otherwise quitting from the main
                    // menu destroys the app, and quitting from a game stops the canvas and returns
                    // to the main menu.
                    if (selectedIndex == 0) {
                        command = backCommand;
                    } else if (previousScreenId == 1) {
                        destroyApp(true);
                        skipShow = 1;
                    } else {
                        canvas.stop();
                        target = 1;
                    }
                    break;
                case 1:
                    target = screenForLabel(text);
                    break;
                case 4:
                    // SELECT toggles the chosen option; OK leaves to the pause or main menu and
                    // keeps the changes, since only back restores the backup.
                    if (command == List.SELECT_COMMAND) {
                        handleOptionToggle(selectedIndex);
                    } else if (previousScreenId == 25) {
                        target = previousScreenId;
                    } else {
                        target = 1;
                    }
                    break;
                case 9:
                    target = 1;
                    break;
                case 11:
                    // The first item continues: it loads progress with player setup, then shows
                    // the last-try notice when one try or fewer remain, else how-to-play. The
                    // other item starts anew, warning first when a save exists.
                    if (selectedIndex == 0) {
                        resumeMode = true;
                        this.loadProgress(true);
                        if (progress.triesLeft <= 1) {
                            target = 13;
                        } else {
                            target = 22;
                        }
                    } else {
                        resumeMode = false;
                        if (canContinue) {
                            target = 12;
                        } else {
                            progress.hintIndex = Math.min(progress.completedLevels, 11);
                            target = 14;
                        }
                    }
                    break;
                case 12:
                    // Confirming the overwrite resets tries to 3 and saves progress before level
                    // select.
                    progress.triesLeft = 3;
                    this.saveProgress(false);
                    progress.saveGame();
                    progress.hintIndex = Math.min(progress.completedLevels, 11);
                    target = 14;
                    break;
                case 13:
                case 14:
                    target = 22;
                    break;
                case 22:
                    if (previousScreenId == 25) {
                        target = previousScreenId;
                    } else {
                        // Leaving how-to-play for the game stops the current sound first.
                        sound.stop();
                        target = 24;
                    }
                    break;
                case 25:
                    // Pause-menu items are matched by their text, not their index.
                    if (text.equals(Strings.pauseResumeItem)) {
                        command = backCommand;
                    } else if (text.equals(Strings.optionsText)) {
                        target = 4;
                    } else if (text.equals(Strings.pauseQuitItem)) {
                        target = 0;
                    } else if (text.equals(Strings.howToPlayText)) {
                        target = 22;
                    }
                    break;
                case 29:
                    // Stores the entered name and score; when saving fails, a message is shown
                    // that backs out to the main menu.
                    if (insertHighScore(nameField.getString(), progress.score, progress.selectedIndex)) {
                        target = 30;
                    } else {
                        showMessage(34, Strings.saveFailedText);
                        skipShow = 1;
                    }
                    break;
                case 30:
                    target = 1;
                    break;
                case 44:
                    // The game view picks the next screen; only 24 and 25 are shown from here,
                    // other results are not.
                    if ((target = progress.handleInput(-1)) != 24 && target != 25) {
                        skipShow = 1;
                    }
                    break;
                case 46:
                    if (selectedIndex == 0) {
                        command = backCommand;
                    } else {
                        // Confirmed quit from screen 46 resets engine subsystems and frozen ticks
                        // before stopping the canvas and showing the main menu.
                        progress.engine.initSubsystems();
                        progress.engine.resetFrozenTicks();
                        canvas.stop();
                        target = 1;
                    }
                    break;
                case 66:
                    // Opens the topic's text with the topic as heading and returns at once,
                    // because showDetailedMessage has already shown it and showScreen(target) must
                    // not run.
                    showDetailedMessage(67, Strings.helpBodies[selectedIndex], true, Strings.helpTopics[selectedIndex]);
                    return;
                default:
                    skipShow = 1;
                    break;
                }
            } else if (command == upCommand) {
                switch (screenId) {
                case 4:
                    handleOptionToggle(selectedIndex);
                    break;
                case 14:
                    // Up and down keep hintIndex within 0 to min(completedLevels, 11); with 3
                    // completed levels it ranges 0 to 3.
                    if (progress.hintIndex > 0) {
                        progress.hintIndex--;
                    }
                    break;
                default:
                    skipShow = 1;
                    break;
                }
            } else if (command == downCommand) {
                switch (screenId) {
                case 4:
                    handleOptionToggle(selectedIndex);
                    break;
                case 14:
                    if (progress.hintIndex < Math.min(progress.completedLevels, 11)) {
                        progress.hintIndex++;
                    }
                    break;
                default:
                    skipShow = 1;
                    break;
                }
            }

            // Back goes to the recorded parent; leaving the options screen this way restores the
            // backup, reapplies the sound flag and saves, undoing the toggles.
            if (command == backCommand) {
                target = previousScreenId;
                switch (screenId) {
                case 4:
                    for (int k = 0; k < options.length; k++) {
                        options[k] = optionsBackup[k];
                    }
                    sound.enabled = options[0];
                    saveOptions();
                    break;
                default:
                    break;
                }
            } else if (command == pauseCommand) {
                // Pause is refused in state 12, during a pending exit or while frozenTicks is
                // nonzero; warned is set instead and no screen is shown.
                if (progress.state != 12 && !progress.exitPending && progress.engine.frozenTicks == 0) {
                    sound.stop();
                    canvas.pause();
                    progress.engine.dirtyFlags = 255;
                    target = 25;
                } else {
                    warned = true;
                    skipShow = 1;
                }
            } else if (command == endGameCommand) {
                // End game from screen 44 in state 11 opens the quit confirmation (46); otherwise
                // it behaves like back.
                target = previousScreenId;
                switch (screenId) {
                case 44:
                    if (progress.state == 11) {
                        target = 46;
                    }
                    break;
                default:
                    break;
                }
            } else if (command == exitCommand) {
                // Exit on the fatal message screen (35) destroys the app; anywhere else it opens
                // the quit confirmation.
                if (screenId == 35) {
                    skipShow = 1;
                    destroyApp(true);
                } else {
                    target = 0;
                }
            }

            if (skipShow == 0) {
                showScreen(target);
            }
        } catch (Exception ex) {}
    }

    /**
     * Prepares a round. A new game starts at the level picked in level select and sector 0, and
     * saves three tries. A resumed game first starts a round, then reloads saved progress and
     * starts again, passing true unless the saved sector was cleared; it spends one try and saves,
     * e.g. 2 tries become 1, and calls saveGame once none remain. Errors are swallowed.
     */
    public final void resetGame() {
        try {
            progress.engine.flushEvents();
            progress.engine.board.releaseAll();
            if (!resumeMode) {
                progress.engine.startLevel = progress.hintIndex;
                progress.engine.startSector = 0;
            }
            progress.engine.startRound(true, false);
            if (resumeMode) {
                this.loadProgress(true);
                progress.engine.startRound(false, !progress.sectorCleared);
                progress.triesLeft--;
                this.saveProgress(false);
                if (progress.triesLeft <= 0) {
                    progress.saveGame();
                }
            } else {
                progress.triesLeft = 3;
                this.saveProgress(false);
                progress.saveGame();
            }
            progress.engine.dirtyFlags = 255;
            canvas.reset();
            // The pause command is added after canvas.reset, so it is present for the new round.
            canvas.addCommand(pauseCommand);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds one text block of five numbered entries, each name then its score and a dashed rule,
     * e.g. "1. " and the name, the score, then the rule. From the main menu the message canvas is
     * already current, since the menu is drawn on it; only arrivals from the game or the name form
     * call setCurrent here.
     */
    private final void showHighScores(boolean isNewEntry) {
        String title = null;
        String[] names = null;
        int[] values = null;

        if (isNewEntry) {
            title = Strings.highScoresText;
            names = highScoreNames;
            values = highScoreValues;
        }

        String text = "\n";
        for (int i = 0; i < 5; i++) {
            String line = text + (i + 1) + ". " + names[i] + "\n";
            text = line + values[i] + "\n----------\n";
        }

        textScreen.showMessage(title, text);
        textScreen.layout(true);
        textScreen.addCommands(null, okCommand);
        if (previousScreenId == 24 || previousScreenId == 29) {
            display.setCurrent(textScreen);
        }
    }

    /**
     * Flips the sound option only when asked, and in every case applies options[0] to the sound
     * player.
     */
    public final void toggleOption(boolean toggle) {
        if (toggle) {
            options[0] = !options[0];
        }
        sound.enabled = options[0];
    }

    /**
     * Checks the store's first record for a four-byte marker of 1s. When it is missing or
     * different, the store is deleted and rebuilt with default scores "XXX" and 0, an empty name,
     * the options, and an 80-byte zeroed progress record, writing the marker only after the others
     * succeed, so a failed rebuild is retried on the next start. Returns false also when the store
     * reports fewer than 5120 bytes.
     */
    private final boolean loadSaveData() {
        boolean success = false;
        byte[] data;
        if ((data = GameView.readRecord("s.dat", 1)) != null && data.length == 4 && data[0] == 1 && data[1] == 1 && data[2] == 1 && data[3] == 1) {
            success = true;
        } else {
            GameView.deleteStore("s.dat");
            for (int i = 0; i < 5; i++) {
                highScoreNames[i] = "XXX";
                highScoreValues[i] = 0;
            }
            playerName = "";
            if (saveHighScores() && saveOptions() && GameView.writeRecord("s.dat", 4, new byte[80])) {
                if (GameView.writeRecord("s.dat", 1, new byte[]{1, 1, 1, 1})) {
                    success = true;
                }
            }
        }
        if (success && GameView.getStoreSize("s.dat") < 5120) {
            success = false;
        }
        return success;
    }

    /**
     * Reads record 2 in the order saveHighScores writes it: five UTF name and int score pairs,
     * then the player name. A read failure is swallowed, keeping whatever was read before it.
     */
    private final void loadHighScores() {
        try {
            DataInputStream in = GameView.openInputStream("s.dat", 2);
            for (int i = 0; i < 5; i++) {
                highScoreNames[i] = in.readUTF();
                highScoreValues[i] = in.readInt();
            }
            playerName = in.readUTF();
            in.close();
        } catch (Exception ex) {
        }
    }

    /**
     * A score qualifies only if it beats the fifth entry strictly; a tie with the lowest score
     * does not.
     */
    public final boolean isHighScore(int value, int unused) {
        if (value > highScoreValues[4]) {
            return true;
        }
        return false;
    }

    /**
     * Finds the first slot whose score is below value, so equal scores go after existing ones,
     * shifts the lower entries down one, dropping the fifth, and stores the entry. Example: scores
     * 900, 700, 500, 300, 100 and value 500 give pos 3 and the table 900, 700, 500, 500, 300.
     */
    private final boolean insertHighScore(String name, int value, int unused) {
        int pos = 0;
        String[] highScoreNames = this.highScoreNames;
        int[] highScoreValues = this.highScoreValues;
        while (pos < 5 && value <= highScoreValues[pos]) {
            pos++;
        }
        for (int j = 4; j > pos; j--) {
            highScoreNames[j] = highScoreNames[j - 1];
            highScoreValues[j] = highScoreValues[j - 1];
        }
        playerName = name;
        highScoreNames[pos] = name;
        highScoreValues[pos] = value;
        return saveHighScores();
    }

    /**
     * Serializes the table to bytes and writes them as record 2; returns false on any exception or
     * failed write.
     */
    private final boolean saveHighScores() {
        boolean success = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            for (int i = 0; i < 5; i++) {
                out.writeUTF(highScoreNames[i]);
                out.writeInt(highScoreValues[i]);
            }
            out.writeUTF(playerName);
            byte[] bytes = buffer.toByteArray();
            out.close();
            success = GameView.writeRecord("s.dat", 2, bytes);
        } catch (Exception ex) {
        }
        return success;
    }

    /**
     * Writes one boolean per option as record 3; returns false on any exception or failed write.
     */
    public final boolean saveOptions() {
        boolean success = false;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for (int i = 0; i < options.length; i++) {
                out.writeBoolean(options[i]);
            }
            byte[] bytes = buffer.toByteArray();
            out.close();
            success = GameView.writeRecord("s.dat", 3, bytes);
        } catch (Exception ex) {
        }
        return success;
    }

    /**
     * A missing record leaves the defaults; a short record keeps the defaults for the entries it
     * lacks.
     */
    private final void loadOptions() {
        try {
            DataInputStream in;
            if ((in = GameView.openInputStream("s.dat", 3)) != null) {
                for (int i = 0; i < options.length; i++) {
                    options[i] = in.readBoolean();
                }
                in.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Record 4 holds the progress parsed by GameView.deserialize, which also supplies the result.
     */
    private final boolean loadProgress(boolean setupPlayer) {
        return progress.deserialize(GameView.openInputStream("s.dat", 4), setupPlayer);
    }

    public final boolean saveProgress(boolean cleared) {
        return GameView.writeRecord("s.dat", 4, progress.serialize(false, cleared));
    }

    /**
     * Flips the option at index when it is in range. For sound (index 0) it then applies the flag,
     * playing sound 32 when turned on or stopping playback when off. Every call saves the options.
     */
    private final void handleOptionToggle(int index) {
        if (index < options.length) {
            options[index] = !options[index];
        }
        if (index == 0) {
            toggleOption(false);
            if (options[0]) {
                playSound(32);
            } else {
                sound.stop();
            }
        }
        saveOptions();
    }

    /**
     * Code 0 finishes setup: it frees Handler resource (1, 1), creates the GameView and
     * MessageCanvas and links them to the canvas, and loads options before creating the sound
     * player so its enabled flag matches. It then polls every 50 ms until the app is no longer
     * paused, loads image 3 into the canvas and calls canvas.start(1, 3000). Any other code builds
     * only the message canvas and shows fatal screen 35, whose exit destroys the app.
     */
    public final void initOrError(int screen, String text) {
        if (screen == 0) {
            handler.freeResource(1, 1);
            progress = new GameView(this);
            textScreen = new MessageCanvas(this);
            canvas.init(progress, this, textScreen);
            progress.setCanvas(canvas);
            loadOptions();
            sound = new SoundPlayer(this, handler);
            sound.setSounds(Strings.soundFiles, Strings.soundTypes);
            sound.enabled = options[0];
            while (paused) {
                System.out.println("Dummy");
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
            }
            canvas.resource = handler.loadImage(3);
            canvas.start(1, 3000);
            return;
        }
        String msg;
        // Codes 3 and 4 share the resource error text, 1 gets the setup error, all others the
        // general one.
        switch (screen) {
        case 1:
            msg = Strings.setupErrorText;
            break;
        case 3:
            msg = Strings.resourceErrorText;
            break;
        case 4:
            msg = Strings.resourceErrorText;
            break;
        default:
            msg = Strings.generalErrorText;
            break;
        }
        textScreen = new MessageCanvas(this);
        canvas.init(progress, this, textScreen);
        showMessage(35, msg);
    }

    /**
     * Negative ids, and calls made before the sound player exists, are ignored.
     */
    public static final void playSound(int soundId) {
        if (soundId >= 0 && sound != null) {
            sound.play(soundId, 0);
        }
    }

    /**
     * Reads JAD attributes: the version, trimmed, or a fallback string; cheats only when
     * ENABLE-CHEATS is exactly "true"; and placement parsed as an integer. blockSize is always 96.
     */
    public final void readAppProperties() {
        blockSize = 96;
        String appProperty;
        if ((appProperty = getAppProperty("MIDlet-Version")) != null) {
            appProperty = appProperty.trim();
        }
        if (appProperty != null) {
            version = appProperty;
        } else {
            version = "1.0.1";
        }
        cheatsEnabled = false;
        String cheatsValue;
        if ((cheatsValue = getAppProperty("ENABLE-CHEATS")) != null && cheatsValue.equals("true")) {
            cheatsEnabled = true;
        }
        String placementValue;
        if ((placementValue = getAppProperty("JAD_SK_PLACEMENT")) != null) {
            placement = Integer.parseInt(placementValue);
        }
    }

    /**
     * Frees Handler resources (1, 3) and (1, 2) and drops the canvas resource, then sets canvas
     * mode 0 so pauseApp no longer pauses the canvas and startApp no longer restarts it, before
     * showing the main menu.
     */
    public final void returnToMenu() {
        handler.freeResource(1, 3);
        canvas.resource = null;
        handler.freeResource(1, 2);
        canvas.mode = 0;
        showScreen(1);
    }
}
