import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resource loader: images /id.png, kept until freed, and resource pack 5 (/5.dat:
 * int entry count, count + 1 int offsets, then the entries).
 */
public final class Handler implements Runnable {

    public GameMidlet midlet;
    /**
     * There are 64 slots, so image ids run from 0 to 63.
     */
    public Image[] images = new Image[64];
    public byte[] pack;
    public int[] packOffsets;

    public Handler(GameMidlet midlet, CanvasSize canvas) {
        this.midlet = midlet;
    }

    // Loads on its own thread, then starts the game or shows the error
    public final void start() {
        new Thread(this).start();
    }

    public final void run() {
        int error = 0;
        // Image 3 is loaded before the pack. The error is 3 or 4 for the step that failed, and 0
        // when both load.
        if (loadImage(3) == null) {
            error = 3;
        } else if (!loadPack()) {
            error = 4;
        }
        midlet.initOrError(error, null);
    }

    private final boolean loadPack() {
        try {
            InputStream stream = getClass().getResourceAsStream("/5.dat");
            DataInputStream in = new DataInputStream(stream);
            int count = in.readInt();
            // There are count + 1 offsets: entry i spans offsets i to i + 1, and the last offset
            // is the data size. Offsets 0, 10, 25 give entry 1 as bytes 10..24 and a 25 byte pack.
            packOffsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                packOffsets[i] = in.readInt();
            }
            pack = new byte[packOffsets[count]];
            in.readFully(pack);
            in.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // Reads /id.png and keeps it; null when it can't be read
    public final Image loadImage(int id) {
        // A failed load leaves the slot null, so the next call tries the file again.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (Exception ex) {
            }
        }
        return images[id];
    }

    // Cell n of image id: square cells side by side
    public final Image loadFrame(int id, int n) {
        Image image = loadImage(id);
        // The cell side is the image height, and n counts from 0.
        int size = image.getHeight();
        return Image.createImage(image, n * size, 0, size, size, Sprite.TRANS_NONE);
    }

    public final void freeResource(int kind, int id) {
        if (kind == 1) {
            images[id] = null;
        }
    }

    // A stream over entry id of resource pack 5
    public final DataInputStream openStream(int kind, int id) {
        return new DataInputStream(new ByteArrayInputStream(pack, packOffsets[id], packOffsets[id + 1] - packOffsets[id]));
    }
}
