/*
 * Checks that the sound choice survives closing and restarting with file record stores. It also
 * checks that SoundPlayer keeps out lower-priority sounds while one plays, stops that sound for a
 * higher one, and drops a player that fails to prefetch. The second test swaps SoundPlayer's
 * players for recording proxies, so no real audio plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The sound option holds after the program is closed and started again (file record stores); the sounds play by priority. */
public class OptionsTest {

    @Test
    public void soundChoiceHoldsAfterRestart() throws Exception {
        // A fresh temporary user.home, so the file record stores start empty instead of carrying
        // over from earlier runs.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        GameMidlet midlet = Phone.startToMenu("--rms", "file");
        Phone.choose(midlet, Strings.optionsText);
        // RIGHT turns sound off and SOFT_LEFT keeps the choice, returning to the main menu.
        Phone.key(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(1, midlet.screenId);
        Phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertNull(GameMidlet.display);

        // The second start reads the saved choice back from the same directory.
        midlet = Phone.startToMenu("--rms", "file");
        assertFalse(midlet.options[0]);
        assertFalse(GameMidlet.sound.enabled);
    }

    // A phone's player: it reports "started" as it starts; a broken one can't be prefetched
    static Player player(SoundPlayer sound, List<String> calls, String name, boolean broken) {
        // Each call is logged as name.method and returns null; start reports STARTED to the
        // SoundPlayer at once, as a real player's listener would hear it.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
            calls.add(name + "." + method.getName());
            if (broken && method.getName().equals("prefetch")) {
                throw new MediaException("broken");
            }
            if (method.getName().equals("start")) {
                sound.playerUpdate((Player) proxy, PlayerListener.STARTED, null);
            }
            return null;
        });
    }

    @Test
    public void aPlayingSoundKeepsOutLowerOnesAndABrokenOneIsDropped() throws Exception {
        SoundPlayer sound = new SoundPlayer(null, null);
        // Three sounds with file 0 and priorities 1, 2 and 3 by index.
        sound.setSounds(new int[] {0, 0, 0}, new int[] {1, 2, 3});
        // players is private, so reflection puts the proxies into its slots.
        Field field = SoundPlayer.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(sound);
        List<String> calls = new ArrayList<>();
        players[0] = player(sound, calls, "low", false);
        players[1] = player(sound, calls, "high", false);
        players[2] = player(sound, calls, "broken", true);
        sound.play(1, 0);
        // Sound 0 has priority 1, below the playing sound 1, so it is not even prefetched.
        sound.play(0, 0);
        assertEquals("the lower sound waits", Arrays.asList("high.prefetch", "high.start"), calls);
        // Sound 2 (priority 3) stops sound 1; its prefetch throws, so the player is closed and its
        // slot cleared.
        sound.play(2, 0);
        assertEquals("the higher one stops it; the broken one is closed", Arrays.asList("high.prefetch", "high.start",
            "high.stop", "broken.prefetch", "broken.close"), calls);
        assertNull("no file to make it again", players[2]);
    }
}
