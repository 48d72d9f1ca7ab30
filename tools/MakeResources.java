// Writes the game's data and its placeholder art and sound into src/main/resources:
// lang.dat (Strings.load), 5.dat (resource pack 5, Handler.openStream), /id.png, /id.wav.
// Run after a build: java -cp target/classes:<microemulator jar> tools/MakeResources.java src/main/resources
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MakeResources {

    /**
     * Output directory taken from the first argument, used by write and png.
     */
    static File dir;
    /**
     * Play field size in pixels; the spiral centres on it, and the HUD strip image is FIELD_W wide
     * and HUD_H high.
     */
    static final int FIELD_W = 176;
    static final int FIELD_H = 200;
    static final int HUD_H = 20;
    /**
     * Side in pixels of each square ball cell in the ball images.
     */
    static final int BALL = 9;
    // The sound indices that GameMidlet.playSound is called with
    static final int[] USED_SOUNDS = {3, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 32, 37, 38, 39};

    /**
     * The writers are independent of each other; only dir must be set first, and mkdirs creates it
     * when it is missing.
     */
    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        writeStrings();
        writePack();
        writeImages();
        writeSounds();
    }

    /**
     * Creates or overwrites the file in dir with exactly these bytes.
     */
    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    // ---- lang.dat: the order of Strings.load ----
    static DataOutputStream out;

    /**
     * writeUTF gives each text a two-byte length followed by modified UTF-8, the form readUTF
     * reads back.
     */
    static void s(String... texts) throws IOException {
        for (String t : texts) {
            out.writeUTF(t);
        }
    }

    /**
     * An array is a short count followed by its texts, so a("x") and s("x") differ by that count.
     */
    static void a(String... items) throws IOException {
        out.writeShort(items.length);
        s(items);
    }

    /**
     * Every s and a call below must match Strings.load in order and kind; RulesTest fails when a
     * field is added or dropped, since the stream must end exactly there.
     */
    static void writeStrings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // The menus reuse these variables, so their items equal the single texts, which RulesTest
        // checks.
        String play = "Play", info = "Info", scores = "High scores", help = "Help", options = "Options", exit = "Exit";
        String howTo = "How to play", resume = "Resume", quit = "Quit";
        s("OK", "Back", exit, "Pause", "End game", play, info, scores, help, options, howTo, "Main menu");
        a(play, info, scores, help, options, exit);
        s("Paused", resume, quit);
        a(resume, options, howTo, quit);
        s("Are you sure?");
        a("No", "Yes");
        a("Continue", "New game");
        // The two sound labels are written as one-item arrays, not as single texts.
        a("Sound: on");
        a("Sound: off");
        s(options, "Choose level", "Level");
        // Four group names for twelve level descriptions, so three levels to a group.
        a("The Shallows", "The Caverns", "The Ruins", "The Temple");
        a("The chain rolls slowly. Take your time.",
          "A longer track and a little more speed.",
          "Mind the bonus targets.",
          "Five colours now. Plan your shots.",
          "The chain grows faster.",
          "Tight turns near the hole.",
          "The chain keeps accelerating.",
          "Fewer matching neighbours.",
          "Six colours. Every shot counts.",
          "A fast chain from the start.",
          "Long chains, little room.",
          "The last trial before the end.");
        a("The goal", "Shooting", "Special balls", "Scoring", "Keys");
        a("Pop every ball of the chain before it rolls into the hole. Fill the bar with points: then no more balls come, and the sector is won when the chain is gone.",
          "Left and right (4, 6) turn the shooter, down (8) turns it half round. Up (2) swaps the ball to shoot with the next one. Fire (5) shoots.",
          "A blinking ball does something when it pops: a bomb pops the balls around it, a slow ball slows the chain, a back ball pushes it back, an aim ball shows where you aim.",
          "Three or more of one colour pop. Pops that close a gap and make the ends meet are combos. Shots through a gap, hits on the bonus target and a quick clear score more. Every 50000 points gives a life.",
          "Left soft key: pause. In the menus, up and down move, fire or the left soft key chooses, the right soft key goes back.");
        s("Ball Shooter " + "\nA chain of coloured balls rolls toward a hole. Shoot, match three, and clear the chain.\n\nMade with MicroEmulator.");
        s("Turn the shooter with left and right, fire with 5. Match three or more of one colour to pop them. Fill the bar and clear the chain to win the sector. Up swaps balls, down turns half round.");
        s("Notice", "Your progress could not be saved.", "Starting a new game will lose the saved one. Go on?",
          "This is your last try to continue this game.", "Please wait...", "Loading...", "Message", "The high score could not be saved.",
          "The game could not be set up.", "A resource of the game could not be read.", "Something went wrong.",
          "New high score", "Enter your initials.");
        s("Sector cleared", "Game summary", "Score: ", "Bonus targets: ", "Gap shots: ", "Combos: ", "Longest combo: ", "Best chain: ", "Time: ", "Par: ",
          "Total time: ", "Clear bonus: ", "No clear bonus.");
        a("Well played!", "Nice shooting.", "Keep it up.");
        a("Better luck next time.", "A fine effort.", "The chain was faster today.", "Good shooting!",
          "Try again!", "Practice makes perfect.", "So close!", "Great game!");
        s("Stage complete", "Stage", "Tip");
        a("The Shallows", "The Caverns", "The Ruins", "The Temple", "The End");
        a("Aim for gaps: a ball that fills one scores more.",
          "Swap balls with up when the colour doesn't fit.",
          "Special balls help most near the hole.",
          "The chain is fastest at the start of a sector.",
          "Clear the last sector quickly for a big bonus.");
        a("Combos add up: keep the ends meeting.",
          "Shoot over the chain's gaps to reach the far side.",
          "Let the slow ball buy you time.",
          "Watch the hole's colour: red means danger.",
          "One last push.");
        s("Only one sector stands between you and the end.", "Stage cleared");
        a("The Shallows lie behind you. Deeper waters wait.",
          "The Caverns are cleared. The Ruins rise ahead.",
          "The Ruins fall silent. The Temple waits.");
        // Thirteen level names: levels 1 to 12 and level 13, which has its own map.
        a("Sandbar", "Reef", "Lagoon", "Grotto", "Crystal Hall", "Underpass", "Old Gate", "Broken Wall",
          "Courtyard", "Altar", "Inner Sanctum", "High Spire", "The Hole");
        s("Level", "Sector ", "Level ", "Press fire", "No lives left", "One life left", " lives left",
          "Bonus +", "Combo x", "Chain bonus ", "Gap shot", "Double gap", "Triple gap",
          "Slow down", "Aim", "Push back");
        // Forty slots indexed by sound id; ids missing from USED_SOUNDS keep file 0 and priority
        // 0, so they have no file to load.
        int[] files = new int[40];
        int[] priorities = new int[40];
        for (int id : USED_SOUNDS) {
            files[id] = id;
            // Ids 3, 20 to 26 and 39 get priority 2, the other used ids priority 1: id 3 stores
            // file 3 with priority 2, id 4 stores file 4 with priority 1.
            priorities[id] = (id >= 20 && id <= 26) || id == 3 || id == 39 ? 2 : 1;
        }
        // Each table is a short count followed by one int per slot, files before priorities.
        out.writeShort(files.length);
        for (int f : files) {
            out.writeInt(f);
        }
        out.writeShort(priorities.length);
        for (int p : priorities) {
            out.writeInt(p);
        }
        write("lang.dat", bytes.toByteArray());
    }

    // ---- 5.dat: int count, count + 1 offsets, entries ----
    static byte[][] entries = new byte[130][];

    /**
     * For each level, an entry at columnOffset holds the level, its sector count and eight map
     * slots (a map number and 0 each), followed by one stage entry per sector. The maps and paths
     * come next, and at the end every buffer is packed into a single file.
     */
    static void writePack() throws IOException {
        for (int level = 1; level <= 13; level++) {
            // levelSizes must not exceed 8, the number of map slots.
            int sectors = GameView.levelSizes[level - 1];
            DataOutputStream e = entry(GameView.columnOffset(level));
            e.writeInt(level);
            e.writeInt(sectors);
            int[] maps = new int[8];
            for (int s = 0; s < 8; s++) {
                // Level 13 uses map 13 in every slot, while the others step through maps 1 to 12:
                // level 2, slot 0 gives 1 + 5 % 12 = 6, and slot 3 gives 9.
                maps[s] = level == 13 ? 13 : 1 + ((level - 1) * 5 + s) % 12;
                e.writeInt(maps[s]);
                e.writeInt(0);
            }
            for (int s = 1; s <= sectors; s++) {
                // Maps above 6 make the stage path kind 2, the same rule writeMap stores with the
                // map.
                writeStage(entry(GameView.getLevelIndex(level, s)), level, s, maps[s - 1] > 6 ? 2 : 1);
            }
        }
        for (int map = 1; map <= 13; map++) {
            writeMap(map);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(bytes);
        pack.writeInt(entries.length);
        int offset = 0;
        // Offsets start at 0 and add each entry's length, the last being the total: a 10-byte
        // entry followed by an empty one gives 0, 10, 10.
        for (int i = 0; i <= entries.length; i++) {
            pack.writeInt(offset);
            if (i < entries.length) {
                offset += entryBytes(i).length;
            }
        }
        for (int i = 0; i < entries.length; i++) {
            pack.write(entryBytes(i));
        }
        write("5.dat", bytes.toByteArray());
    }

    /**
     * One buffer per pack index; slots never written stay null and go out as empty entries.
     */
    static ByteArrayOutputStream[] buffers = new ByteArrayOutputStream[130];

    /**
     * A new buffer replaces any earlier one with the same id, so only the last write to an id is
     * kept.
     */
    static DataOutputStream entry(int id) {
        buffers[id] = new ByteArrayOutputStream();
        return new DataOutputStream(buffers[id]);
    }

    static byte[] entryBytes(int id) {
        return buffers[id] == null ? new byte[0] : buffers[id].toByteArray();
    }

    // A spiral from the rim toward the shooter in the middle
    static void writeMap(int map) throws IOException {
        // Paths cycle from 1 to 9: maps 10 to 13 use paths 1 to 4 and rewrite those path entries
        // with the same points.
        int pathId = (map - 1) % 9 + 1;
        int cx = FIELD_W / 2, cy = FIELD_H / 2;
        // Start angle in degrees; even paths step +30 degrees per point and odd ones -30.
        int start = pathId * 40, turn = pathId % 2 == 0 ? 1 : -1;
        // Path 1 has 18 steps and so 19 points; path 9 has 27 points, 54 ints, within the 160-int
        // buffer.
        int steps = 17 + pathId;
        int[] points = new int[2 * (steps + 1)];
        for (int i = 0; i <= steps; i++) {
            // The radius falls from 82 to 32 pixels over the steps, y is stretched by 1.1, and
            // points are stored with 1024 per pixel.
            double r = 82 - 50.0 * i / steps;
            double angle = Math.toRadians(start + turn * 30 * i);
            points[2 * i] = (int) ((cx + r * Math.cos(angle)) * 1024);
            points[2 * i + 1] = (int) ((cy + r * 1.1 * Math.sin(angle)) * 1024);
        }
        int[] buffer = new int[160];
        System.arraycopy(points, 0, buffer, 0, points.length);
        int[] spline = new int[2000];
        GameView.computeSpline(spline, buffer, points.length);
        int count = 0;
        // The spline array starts zeroed, so its used length is counted up to the first (0, 0)
        // pair or 1000 points.
        while (count < 1000 && (spline[2 * count] != 0 || spline[2 * count + 1] != 0)) {
            count++;
        }
        DataOutputStream p = entry(GameView.computeRowIndex(pathId));
        // The path entry holds the spline point count as a short, followed by the control points
        // rather than the spline itself.
        p.writeShort(count);
        for (int v : points) {
            p.writeInt(v);
        }
        DataOutputStream m = entry(GameView.rowOffset(map));
        // The map entry: number, name, the field centre in pixels, then the fields below in this
        // order.
        m.writeInt(map);
        m.writeUTF("Map " + map);
        m.writeInt(cx);
        m.writeInt(cy);
        m.writeInt(2);
        int[][] spots = {{14, 14, 0}, {FIELD_W - 14, FIELD_H - 14, 30}, {0, 0, 0}, {0, 0, 0}};
        for (int[] spot : spots) {
            m.writeInt(spot[0]);
            m.writeInt(spot[1]);
            m.writeInt(spot[2]);
            m.writeInt(0);
        }
        // The path kind, by the same rule writePack applies to the stages.
        m.writeInt(map > 6 ? 2 : 1);
        m.writeInt(pathId);
        m.writeInt(0);
        // The spline's last point, shifted back to whole pixels; count must be at least 1.
        m.writeInt(spline[2 * count - 2] >> 10);
        m.writeInt(spline[2 * count - 1] >> 10);
        m.writeInt(0);
        m.writeInt(0);
        m.writeInt(0);
        m.writeInt(0);
    }

    // RaceLevel.itemStats 0..25, then the bytes 27 and 28
    static void writeStage(DataOutputStream e, int level, int sector, int pathKind) throws IOException {
        // Difficulty rises by one per sector and by 7 per level: level 1 sector 1 is 1, level 2
        // sector 1 is 8.
        int hard = (level - 1) * 7 + sector;
        int[] v = new int[26];
        v[0] = 300 << 10;                // danger zone before the end
        // For hard 1 this is 426 * 9 / 25 = 153 in integer division, so the top speed v[16] is
        // 306.
        v[1] = (420 + 6 * hard) * 9 / 25; // chain speed: level 1 rolls to the hole in about 90 s
        v[2] = 40000;                 // roll-in
        v[3] = 110;                   // docking step
        v[4] = 0;                     // balls: until the bar fills
        v[5] = 35;                    // percent same colour
        v[6] = 2;                     // single-ball runs
        v[7] = 4;                     // colours
        v[9] = 200;                   // end slow-down divisor
        v[10] = 180 << 10;                // slow-down zone
        v[11] = level > 6 ? 1 : 0;    // acceleration
        v[12] = 0;                    // starting acceleration
        v[13] = 500 + 40 * hard;      // points that fill the bar
        v[14] = 200;                  // push-back time
        v[15] = 600;                  // slow time
        v[16] = 2 * v[1];             // top speed
        v[17] = 12000;                // shot speed
        // Worked for hard 1 on path kind 1: v[13] is 540, 35 * 540 / 1000 = 18, * 25 / 9 = 50, and
        // (50 + 4) / 5 * 5 = 50; the last step rounds up to a multiple of 5.
        v[19] = (35 * v[13] / 1000 * pathKind * 25 / 9 + 4) / 5 * 5; // par seconds: as worked out, slowed with the chain
        v[20] = 1500;                 // bonus interval
        v[22] = 4500;                 // special ball odds
        v[23] = 4500;
        v[24] = 6000;
        v[25] = 4500;
        // Entries 8, 18 and 21 are never set and go out as 0.
        for (int x : v) {
            e.writeInt(x);
        }
        e.writeByte(0);
        e.writeByte(0);
    }

    // ---- placeholder art: flat fills ----
    static void png(int id, BufferedImage image) throws IOException {
        // Saved in dir under the /id.png name.
        ImageIO.write(image, "png", new File(dir, id + ".png"));
    }

    /**
     * A solid-colour image of the given size, filled pixel by pixel.
     */
    static BufferedImage fill(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    /**
     * Each string holds 15 flags for one glyph, read row by row, three pixels wide and five tall.
     */
    static final String[] DIGITS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    static void writeImages() throws IOException {
        png(3, fill(120, 60, 0x20408a));
        png(6, fill(FIELD_W, HUD_H, 0x505050));
        // A 40 by 6 strip in which each of the ten glyphs gets a 4-pixel column, leaving one blank
        // column beside it and a blank bottom row.
        BufferedImage digits = fill(40, 6, 0x505050);
        for (int d = 0; d < 10; d++) {
            for (int i = 0; i < 15; i++) {
                if (DIGITS[d].charAt(i) == '1') {
                    // Flag i goes to x = d * 4 + i % 3 and y = i / 3, so flag 4 of glyph 2 lands
                    // at (9, 1).
                    digits.setRGB(d * 4 + i % 3, i / 3, 0xffffff);
                }
            }
        }
        png(63, digits);
        // Images 47 to 62: sixteen grey squares of 12 pixels.
        for (int i = 0; i < 16; i++) {
            png(47 + i, fill(12, 12, 0x808080));
        }
        // Images 32 to 36 run from green to red.
        int[] danger = {0x00a000, 0x80c000, 0xe0e000, 0xe08000, 0xe00000};
        for (int i = 0; i < 5; i++) {
            png(32 + i, fill(14, 14, danger[i]));
        }
        for (int i = 0; i < 4; i++) {
            // Images 37 to 40 alternate yellow and amber.
            png(37 + i, fill(12, 12, i % 2 == 0 ? 0xffff00 : 0xffc000));
        }
        // Images 26 to 31 are six frames, each a row of six BALL-sized cells coloured from
        // GameView.markerColors.
        for (int f = 0; f < 6; f++) {
            BufferedImage balls = new BufferedImage(6 * BALL, BALL, BufferedImage.TYPE_INT_RGB);
            for (int c = 0; c < 6; c++) {
                int rgb = GameView.markerColors[c];
                if (f == 1) {
                    // Halves each channel, and the mask clears the bit shifted down from the
                    // channel above: 0x01ff00 becomes 0x00ff80, then 0x007f00.
                    rgb = (rgb >> 1) & 0x7f7f7f;
                } else if (f > 1) {
                    // Frames 2 to 5 are all white.
                    rgb = 0xffffff;
                }
                for (int y = 0; y < BALL; y++) {
                    for (int x = 0; x < BALL; x++) {
                        balls.setRGB(c * BALL + x, y, rgb);
                    }
                }
            }
            png(26 + f, balls);
        }
    }

    // ---- silent placeholder sounds: 8-bit mono PCM ----
    static void writeSounds() throws IOException {
        // Each file is a 44-byte WAV header plus 80 unsigned samples at 8000 Hz, 10 ms of sound;
        // WAV is little-endian while DataOutputStream is big-endian, so every number is
        // byte-reversed.
        int samples = 80;
        for (int id = 1; id < 40; id++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(bytes);
            w.writeBytes("RIFF");
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus 80
            // samples, 116.
            w.writeInt(Integer.reverseBytes(36 + samples));
            w.writeBytes("WAVEfmt ");
            // A 16-byte fmt chunk: format 1 (PCM), one channel, 8000 samples and 8000 bytes a
            // second, one byte per frame, 8 bits.
            w.writeInt(Integer.reverseBytes(16));
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeInt(Integer.reverseBytes(8000));
            w.writeInt(Integer.reverseBytes(8000));
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeShort(Short.reverseBytes((short) 8));
            w.writeBytes("data");
            w.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) {
                // 0x80 is the midpoint of unsigned 8-bit PCM, so the file is silent.
                w.writeByte(0x80);
            }
            // Every id from 1 to 39 is built, but only the ids in USED_SOUNDS are written.
            if (usedSound(id)) {
                write(id + ".wav", bytes.toByteArray());
            }
        }
    }

    /**
     * A linear search of USED_SOUNDS.
     */
    static boolean usedSound(int id) {
        for (int u : USED_SOUNDS) {
            if (u == id) {
                return true;
            }
        }
        return false;
    }
}
