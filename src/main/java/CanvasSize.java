/*
 * Runs the game's screen and its single background loop: every 20 ms the thread either ends the
 * splash (mode 1) once splashEnd has passed, or, in mode 2 while running, measures the frame time,
 * calls view.update() and repaints. Key events in mode 2 go first to the soft-key commands and
 * otherwise become bits ORed into the view's key masks under view.lock, where the loop thread can
 * read them. Commands live in this class's own Vector, drawn by draw as corner labels and fired
 * through midlet.commandAction. init must set view before startGame, resume, reset or any mode-2
 * key event, since those use it without a null check.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.Canvas;

/**
 * The game's full-screen canvas: the splash, the game loop, the key bits and the soft keys.
 */
public final class CanvasSize extends Canvas implements Runnable {

    /**
     * Static and set once in the constructor, after full-screen mode is switched on; nothing in
     * this class updates them later.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static boolean busy;
    public static boolean lowDetail;
    /**
     * Key codes that handleKey compares against for the left and right soft keys.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    // 0 none, 1 splash, 2 game
    public int mode;
    /**
     * Drawn centred on black during the splash; while null the splash is plain black.
     */
    public Image resource;
    public GameView view;
    public GameMidlet midlet;
    /**
     * Holds the commands in place of the platform's list; the order matters, because softCommand
     * scans from the end, so the most recently added command for a key wins.
     */
    public Vector commands = new Vector();
    public boolean running;
    public boolean paused;
    /**
     * Time of the previous update; reset() refreshes it so a pause or the start is not counted as
     * one huge frame.
     */
    public long lastFrame;
    public long splashEnd;
    /**
     * Kept so restart() can work out a new deadline from the current time.
     */
    public int splashLength;
    /**
     * The loop runs only while this field holds the loop's own thread; stop() clears it to end the
     * loop.
     */
    public Thread thread;

    public CanvasSize(GameMidlet midlet) {
        // Full-screen mode comes first so the width and height read below are those of the
        // full-screen canvas.
        setFullScreenMode(true);
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void init(GameView view, GameMidlet midlet, MessageCanvas textScreen) {
        this.view = view;
        // The text screen is given a reference back to this canvas through its menu field.
        textScreen.menu = this;
    }

    // Shows the splash for ms, then the main menu
    public final void start(int mode, int ms) {
        this.mode = mode;
        splashLength = ms;
        // This canvas is made current before restart() so the first repaint goes to the shown
        // screen.
        GameMidlet.display.setCurrent(this);
        restart();
    }

    // Starts the splash again
    public final void restart() {
        // The deadline counts from now, so calling restart again gives the splash its full length
        // once more.
        splashEnd = System.currentTimeMillis() + splashLength;
        paused = false;
        // startThread creates a thread only when none exists, so repeated start or restart calls
        // never run two loops.
        startThread();
        repaint();
    }

    // Runs the game loop
    public final void startGame() {
        // running is set before the thread starts so its first pass already updates in mode 2.
        running = true;
        paused = false;
        // Without reset(), lastFrame could still be 0 and the first frameTime would be the whole
        // current time in milliseconds instead of about 20.
        reset();
        startThread();
    }

    private final void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void run() {
        // After stop() sets thread to null, this check ends the loop after its current sleep; a
        // later startThread makes a fresh thread, and the old one exits on its next check.
        while (thread == Thread.currentThread()) {
            if (!paused && mode == 1 && System.currentTimeMillis() >= splashEnd) {
                midlet.returnToMenu();
            } else if (!paused && mode == 2 && running) {
                long now = System.currentTimeMillis();
                // Milliseconds since the previous update: the 20 ms sleep plus the time the last
                // pass took, e.g. 20 + 6 gives 26.
                view.frameTime = now - lastFrame;
                lastFrame = now;
                view.update();
                repaint();
            }
            try {
                // Caps the loop at about 50 passes a second; paused passes just sleep.
                Thread.sleep(20);
            } catch (InterruptedException ex) {
            }
        }
    }

    public final void pause() {
        // Only sets the flag; the thread keeps spinning and simply skips the update and splash
        // branches.
        paused = true;
    }

    public final void resume() {
        paused = false;
        // Resets the frame clock so the time spent paused is not handed to the view as one frame.
        reset();
    }

    public final void stop() {
        // Clearing thread ends run(); mode drops to 0 only from the game, so key events are then
        // ignored, while a splash keeps mode 1.
        running = false;
        thread = null;
        if (mode == 2) {
            mode = 0;
        }
    }

    public final boolean isGameActive() {
        return running;
    }

    public final void reset() {
        // Calls view.reset(true), then restarts the frame clock.
        view.reset(true);
        lastFrame = System.currentTimeMillis();
    }

    // A message goes over the game: the game waits under it
    public final void prepareMessage() {
        pause();
    }

    // The game ends for the score screens
    public final void prepareScreenChange() {
        stop();
    }

    public final void closeDialog() {
        // Removes every command, so both soft-key labels vanish and handleKey returns false for
        // both soft keys.
        commands.removeAllElements();
    }

    public final void addCommand(Command command) {
        // A command already in the vector is not added a second time.
        if (!commands.contains(command)) {
            commands.addElement(command);
        }
    }

    public final void removeCommand(Command command) {
        commands.removeElement(command);
    }

    /**
     * Left empty, so no listener is ever stored; commands reach the midlet only through handleKey.
     */
    public final void setCommandListener(javax.microedition.lcdui.CommandListener listener) {
    }

    // The command on the left (priority 1) or right (priority 2) soft key
    private final Command softCommand(int priority) {
        // Scans from the newest entry: after adding Back and then Exit, both with priority 2, the
        // right key shows and fires Exit.
        for (int i = commands.size() - 1; i >= 0; i--) {
            Command command = (Command) commands.elementAt(i);
            if (command.getPriority() == priority) {
                return command;
            }
        }
        return null;
    }

    public final void draw(Graphics g, boolean fullScreen) {
        // Full screen puts labels 2 px from the sides with the text bottom 1 px above the screen
        // bottom; otherwise 5 px and 4 px.
        int inset = fullScreen ? 2 : 5;
        int y = screenHeight - (fullScreen ? 1 : 4);
        // The clip is reset to the whole screen so the labels draw even if earlier painting
        // narrowed it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(MessageCanvas.font);
        g.setColor(0xe8e800);
        Command left = softCommand(1);
        Command right = softCommand(2);
        if (left != null) {
            g.drawString(left.getLabel(), inset, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right.getLabel(), screenWidth - inset, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // Turns a soft key into the midlet's command; says whether it did
    public final boolean handleKey(int keyCode, Displayable displayable) {
        Command command = null;
        if (keyCode == SOFT_LEFT) {
            command = softCommand(1);
        } else if (keyCode == SOFT_RIGHT) {
            command = softCommand(2);
        }
        if (command == null) {
            // Any other key, or a soft key with no command, returns false so keyPressed treats it
            // as a game key.
            return false;
        }
        midlet.commandAction(command, displayable);
        return true;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (mode == 1) {
            // The splash branch returns before draw, so no soft-key labels appear over it.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (resource != null) {
                g.drawImage(resource, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        if (view != null) {
            view.paintScreen(g);
        }
        // Drawn after the view so the labels sit on top of the game picture.
        draw(g, true);
    }

    // UP, DOWN, LEFT, RIGHT, FIRE as bits 0..4; keys '1'..'9', '0', '*', '#' as bits 5..16
    private final int keyBits(int keyCode) {
        int bits = 0;
        switch (getGameAction(keyCode)) {
        case UP:
            bits = 1;
            break;
        case DOWN:
            bits = 2;
            break;
        case LEFT:
            bits = 4;
            break;
        case RIGHT:
            bits = 8;
            break;
        case FIRE:
            bits = 16;
            break;
        default:
            break;
        }
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // With the standard code 49 for '1', '5' (53) gives 53 - 49 + 5 = 9, so bit 9 (value
            // 512); a digit the device also maps to a game action sets both bits.
            bits |= 1 << (keyCode - KEY_NUM1 + 5);
        } else if (keyCode == KEY_NUM0) {
            // '0' takes bit 14, right after '9' at bit 13.
            bits |= 1 << 14;
        } else if (keyCode == KEY_STAR) {
            bits |= 1 << 15;
        } else if (keyCode == KEY_POUND) {
            bits |= 1 << 16;
        }
        return bits;
    }

    public final void keyPressed(int keyCode) {
        // Outside the game, or when a soft key fired a command, the key never reaches the view.
        if (mode != 2 || handleKey(keyCode, this)) {
            return;
        }
        int bits = keyBits(keyCode);
        // Both masks change inside one lock so the loop thread never sees one set without the
        // other.
        synchronized (view.lock) {
            view.keysPressed |= bits;
            view.keysHeld |= bits;
        }
    }

    public final void keyReleased(int keyCode) {
        if (mode != 2) {
            return;
        }
        int bits = keyBits(keyCode);
        synchronized (view.lock) {
            // Only the held bits are cleared; keysPressed is left set, so a press and release
            // within one frame still shows as pressed.
            view.keysHeld &= ~bits;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (mode != 2) {
            return;
        }
        int bits = keyBits(keyCode);
        synchronized (view.lock) {
            // Repeats are recorded in their own mask, apart from pressed and held.
            view.keysRepeated |= bits;
        }
    }
}
