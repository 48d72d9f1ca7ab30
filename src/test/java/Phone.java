/*
 * Starts the game MIDlet in MicroEmulator's headless mode and drives it as a player would. Each
 * key press and release, and any other job, is queued onto the display's event thread, and the
 * caller waits for it to finish. waitFor polls the state that the game changes on its own threads.
 * A start must come first, since the other helpers use the static GameMidlet.display and handler
 * it sets up.
 */
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Runs the real GameMidlet on MicroEmulator's headless device and presses its keys as a player does.
 */
public class Phone {

    /**
     * Key codes as handed to the canvases' keyPressed; the directions, fire and the soft keys are
     * all negative.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    // Starts the MIDlet (extra: MicroEmulator options before the class name) and waits for its first screen
    public static GameMidlet start(String... extra) throws Exception {
        // Room for the leading option, the extra options and the MIDlet class name at the end.
        String[] args = new String[extra.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(extra, 0, args, 1, extra.length);
        args[args.length - 1] = "GameMidlet";
        // Clearing handler lets the wait below tell the new MIDlet apart from one left by an
        // earlier start.
        GameMidlet.handler = null;
        org.microemu.app.Headless.main(args);
        // Ready once the canvas exists and either the splash (mode 1) is up or screenId has moved
        // off -4.
        waitFor(() -> GameMidlet.handler != null && GameMidlet.handler.midlet.canvas != null
                && (GameMidlet.handler.midlet.canvas.mode == 1 || GameMidlet.handler.midlet.screenId != -4), 10000);
        return GameMidlet.handler.midlet;
    }

    public static GameMidlet startToMenu(String... extra) throws Exception {
        GameMidlet midlet = start(extra);
        waitFor(() -> midlet.screenId == 1, 8000);
        return midlet;
    }

    public static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked first, so one that already holds returns at once; otherwise
        // polling runs every 5 ms and fails with an AssertionError once ms have passed.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    // Runs on the phone's event thread, as its key events do, and waits until done
    public static void onPhone(final Runnable job) throws Exception {
        // The latch is counted down in finally, so a job that throws still releases the caller,
        // while its exception stays on the event thread; the wait lasts at most 5 s.
        final CountDownLatch done = new CountDownLatch(1);
        GameMidlet.display.callSerially(() -> {
            try {
                job.run();
            } finally {
                done.countDown();
            }
        });
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    public static void press(final int keyCode) throws Exception {
        // Only the game canvas (CanvasSize) and the text screens (MessageCanvas) take keys here,
        // so another screen, such as the name Form, needs enterName instead.
        waitFor(() -> GameMidlet.display.getCurrent() != null, 2000);
        onPhone(() -> {
            Displayable current = GameMidlet.display.getCurrent();
            if (current instanceof CanvasSize) {
                ((CanvasSize) current).keyPressed(keyCode);
            } else {
                ((MessageCanvas) current).keyPressed(keyCode);
            }
        });
    }

    public static void release(final int keyCode) throws Exception {
        // A press such as Exit's Yes can end the MIDlet and null the display, so nothing is
        // released then; the check is repeated on the event thread.
        if (GameMidlet.display == null) {
            return;
        }
        onPhone(() -> {
            Displayable current = GameMidlet.display == null ? null : GameMidlet.display.getCurrent();
            // Only the game canvas is told about releases.
            if (current instanceof CanvasSize) {
                ((CanvasSize) current).keyReleased(keyCode);
            }
        });
    }

    public static void key(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
            release(keyCode);
        }
    }

    // The lines the text screen shows
    public static String shown(GameMidlet midlet) throws Exception {
        // lines is private in MessageCanvas, so it is read by reflection and joined with line
        // breaks, the form the tests search with contains.
        java.lang.reflect.Field lines = MessageCanvas.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join("\n", (String[]) lines.get(midlet.textScreen));
    }

    // Types a name into the high-score Form and confirms it
    public static void enterName(final GameMidlet midlet, final String name) throws Exception {
        waitFor(() -> GameMidlet.display.getCurrent() instanceof Form, 5000);
        final Form form = (Form) GameMidlet.display.getCurrent();
        onPhone(() -> {
            ((TextField) form.get(0)).setString(name);
            midlet.commandAction(midlet.okCommand, form);
        });
    }

    // Chooses the main menu item with this label
    public static void choose(GameMidlet midlet, String label) throws Exception {
        // Starts from the current selection and moves down, failing with the screen id after eight
        // presses without the label; it works on any text menu, the pause menu included.
        for (int i = 0; !midlet.textScreen.getSelectedText().equals(label); i++) {
            if (i == 8) {
                throw new AssertionError("no " + label + " on screen " + midlet.screenId);
            }
            key(DOWN);
        }
        key(FIRE);
    }
}
