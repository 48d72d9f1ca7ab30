import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import org.junit.Test;

/** The sound option holds after the program is closed and started again (file record stores). */
public class OptionsTest {

    @Test
    public void soundChoiceHoldsAfterRestart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        GameMidlet midlet = Phone.startToMenu("--rms", "file");
        Phone.choose(midlet, Strings.optionsText);
        Phone.key(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(1, midlet.screenId);
        Phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertNull(GameMidlet.display);

        midlet = Phone.startToMenu("--rms", "file");
        assertFalse(midlet.options[0]);
        assertFalse(GameMidlet.sound.enabled);
    }
}
