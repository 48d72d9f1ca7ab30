/*
 * Keeps one media Player per sound slot, loaded from a resource named by the slot's sound id, and
 * plays slots with priority-based interruption. setSounds stores ids and priorities and runs
 * preload, which shares one Player among slots with equal ids. play may stop the current sound for
 * a higher-priority one. playerUpdate, added as listener to the Players created here, deallocates
 * a Player when it stops or ends and clears currentIndex and playing when that Player is the
 * current one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    private int[] soundIds;
    private int[] priorities;
    private Player[] players;
    private boolean playing = false;
    public boolean enabled = true;
    private int currentIndex;
    /**
     * Content types in the same order as the file extensions tried by createPlayer.
     */
    public final String[] mimeTypes = new String[]{
        "audio/x-wav", // WAV
        "audio/midi", // MIDI
        "audio/mpeg"
    };

    /**
     * Both arguments are ignored.
     */
    public SoundPlayer(GameMidlet game, Handler handler) {
    }

    public final void setSounds(int[] soundIds, int[] priorities) {
        this.soundIds = soundIds;
        this.priorities = priorities;
        preload();
    }

    public final void preload() {
        int count = soundIds.length;
        players = new Player[count];
        // Walking from the last slot down lets an earlier slot reuse the Player of a later slot
        // with the same id; e.g. ids 5, 7, 5 create a Player at slot 2 that slot 0 shares, so its
        // listener is added once.
        for (int i = count - 1; i >= 0; i--) {
            for (int j = i + 1; j < count; j++) {
                if (soundIds[j] == soundIds[i]) {
                    players[i] = players[j];
                }
            }
            if (players[i] == null) {
                players[i] = createPlayer(i);
                if (players[i] != null) {
                    try {
                        players[i].addPlayerListener(this);
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("SoundMgr.reset(): Exception in creating clip ").append(i).toString());
                        System.out.println(ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
        }
        currentIndex = -1;
    }

    private final Player createPlayer(int index) {
        int[] formats = new int[]{10, 2, 9};
        String[] extensions = new String[]{".wav", ".mid", ".mp3"};
        int soundId = soundIds[index];
        // Ids of zero or below mean the slot has no sound.
        if (soundId <= 0) {
            return null;
        }
        Player player = null;
        // Tries the extensions from last to first, so for id 12 "/12.mp3" comes before "/12.mid"
        // and "/12.wav"; the first Player created is returned, and a failure falls through to the
        // next format.
        for (int i = formats.length - 1; i >= 0; i--) {
            if (player == null) {
                String path = new StringBuffer().append("/").append(soundId).append(extensions[i]).toString();
                InputStream is = null;
                try {
                    is = getClass().getResourceAsStream(path);
                    if ((player = Manager.createPlayer(is, mimeTypes[i])) != null) {
                        return player;
                    }
                } catch (Exception ignored) {
                    try {
                        is.close();
                    } catch (Exception closeFailed) {
                    }
                }
            }
        }
        return player;
    }

    public final void play(int index, int ignored) {
        if (players[index] == null) {
            return;
        }
        if (enabled) {
            // 正在播放时，只有优先级更高的声音才能打断
            if (currentIndex >= 0 && playing) {
                if (priorities[index] <= priorities[currentIndex]) {
                    return;
                }
                try {
                    players[currentIndex].stop();
                } catch (Exception ex) {
                    System.out.println("PLAYMIDI: Exception in stopping sound");
                }
            }
            try {
                // currentIndex is set before starting so the listener can match this Player when
                // it stops.
                currentIndex = index;
                players[index].prefetch();
                playing = true;
                players[index].start();
            } catch (Exception ex) {
                // A failed start replaces the slot's Player with a fresh one for the next call,
                // and this sound is not marked as playing.
                try {
                    players[index].close();
                    players[index] = null;
                    players[index] = createPlayer(index);
                    players[index].addPlayerListener(this);
                } catch (Exception ex2) {
                    players[index] = null;
                    players[index] = createPlayer(index);
                    if (players[index] != null) {
                        players[index].addPlayerListener(this);
                    }
                }
                playing = false;
            }
        }
    }

    public final void stop() {
        try {
            if (currentIndex != -1) {
                players[currentIndex].stop();
                // playing is cleared only when stop succeeds; currentIndex is left for
                // playerUpdate to clear.
                playing = false;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event != STOPPED && event != "stoppedAtTime" && event != END_OF_MEDIA) {
            if (event == ERROR) {
                System.out.println("Error in player update");
            }
        } else {
            try {
                // 停止的播放器留在数组里，下次还要播放
                player.deallocate();
                // 被打断的声音事件晚到时，不清除新声音的状态
                if (currentIndex >= 0 && players[currentIndex] == player) {
                    currentIndex = -1;
                    playing = false;
                }
            } catch (Exception ex) {
                System.out.println("Exception in player update");
                System.out.println(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public final void release(int typeId) {
        // Indices past the end and empty slots are ignored.
        if (typeId < players.length && players[typeId] != null) {
            players[typeId].close();
            players[typeId] = null;
        }
    }
}
