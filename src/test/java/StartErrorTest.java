/*
 * Starts with the resource pack 5.dat renamed away, then checks for error screen 35 with its
 * message and that the right soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

/** A resource that can't be read at start shows the error screen with Exit. */
public class StartErrorTest {

    @Test
    public void missingPackShowsErrorWithExit() throws Exception {
        File pack = new File(GameMidlet.class.getResource("/5.dat").toURI());
        File hidden = new File(pack.getPath() + ".hidden");
        // The finally puts the file back even when the wait fails, so later tests still find it.
        pack.renameTo(hidden);
        GameMidlet midlet;
        try {
            midlet = Phone.start();
            Phone.waitFor(() -> GameMidlet.handler.midlet.screenId == 35, 5000);
        } finally {
            hidden.renameTo(pack);
        }
        assertEquals(Strings.resourceErrorText, midlet.message);
        Phone.key(Phone.SOFT_RIGHT);
        assertNull(GameMidlet.display);
    }
}
