/*
 * Turns queued text lines into pooled int-array labels that rise while a scroll distance
 * accumulates, then are released, and draws them inside the level's clip area. addText queues up
 * to ten strings. showLabels lays them out as a centered block and creates one label per line.
 * scroll moves labels up and retires them, and drawLabels paints those whose delay has passed.
 * Slot 7 of each array indexes the GameView's bucket nodes and label texts, and map and the static
 * font must be set before these calls.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FloatingLabels {
    public static Font font;
    public GameView canvas;
    public RaceLevel map;
    // 当前显示中的浮动文字链表
    public NodeList list = new NodeList();
    public String[] texts = new String[10];
    public int count;
    public int[] widths = new int[10];

    public FloatingLabels(GameView canvas_) {
        this.canvas = canvas_;
        reset();
    }

    public final void reset() {
        clearAll();
        count = 0;
        map = null;
    }

    public final void clearAll() {
        NodeList item = list.head;
        while (item != null) {
            int[] data = (int[]) item.value;
            item = item.next;
            canvas.releaseArray(data);
        }
        NodeList.clear(list);
    }

    public final void dispose() {
        clearAll();
    }

    /**
     * Once ten lines are queued, further text is dropped until showLabels empties the queue.
     */
    public final void addText(String text) {
        if (count < 10) {
            texts[count] = text;
            this.count++;
        }
    }

    public final void showLabels(int x, int y, int color, int dx, int yAdjust, int baseDist) {
        if (count == 0) {
            return;
        }
        int maxWidth = 0;
        int totalHeight = 0;
        // 当前字体的默认高度（像素）。
        int fontHeight = font.getHeight();
        for (int i = 0; i < count; i++) {
            // 当前字体中字符串的宽度（以像素为单位）。
            widths[i] = font.stringWidth(texts[i]);
            if (widths[i] > maxWidth) {
                maxWidth = widths[i];
            }
            totalHeight += fontHeight;
        }
        // 坐标使用 10 位定点数，保证文字不超出裁剪区域
        if (x - (maxWidth >> 1 << 10) < 0) {
            x = maxWidth >> 1 << 10;
        } else if (x + (maxWidth >> 1 << 10) > map.clipRect[1][0] << 10) {
            x = (map.clipRect[1][0] << 10) - (maxWidth >> 1 << 10);
        }
        // Total upward travel in fixed point: scroll lifts a label by (distance<<20)/scale per
        // call until baseDist is reached, so the top clamp adds this rise.
        int rise = baseDist * (1048576 / map.scale);
        if (y - (totalHeight >> 1 << 10) - rise < 0) {
            y = (totalHeight >> 1 << 10) + rise;
        } else if (y + (totalHeight >> 1 << 10) > map.clipRect[1][1] << 10) {
            y = (map.clipRect[1][1] << 10) - (totalHeight >> 1 << 10);
        }
        int startX = x - (maxWidth >> 1 << 10);
        int startY = y - (totalHeight >> 1 << 10);
        for (int i = 0; i < count; i++) {
            int[] label;
            // When the pool has no free array this line is skipped, and the next line takes its
            // vertical place.
            if ((label = canvas.obtainArray()) != null) {
                // 将数组添加到标签链表中
                NodeList.append(list, canvas.bucketsA[label[7]], label);
                label[0] = startX + (maxWidth - widths[i] >> 1 << 10);
                label[1] = startY;
                // A negative start value delays the label: scroll adds distance, and the label
                // stays hidden and still until the value reaches zero.
                label[2] = -dx;
                label[3] = color;
                canvas.labels[label[7]] = texts[i];
                label[5] = yAdjust;
                label[6] = baseDist;
                startY += fontHeight << 10;
            }
        }
        count = 0;
    }

    public final void scroll(int distance) {
        NodeList runner = list.head;
        while (runner != null) {
            int[] arr = (int[]) runner.value;
            runner = runner.next;
            arr[2] += distance;
            // The score held in slot 5 is awarded once, when the delay first passes zero, and is
            // then cleared.
            if (arr[2] > 0 && arr[5] > 0) {
                map.addScore(arr[5], true);
                arr[5] = 0;
            }
            if (arr[2] < 0) {
                continue;
            }
            // Slot 6 holds baseDist, so a label is released once its accumulated distance exceeds
            // it.
            if (arr[2] > arr[6]) {
                canvas.releaseArray(arr);
                continue;
            }
            arr[1] -= (1024 * distance << 10) / map.scale;
        }
    }

    public final void scrollBy(int distance) {
        scroll(distance);
    }

    public final void drawLabels(Graphics g) {
        NodeList runner = list.head;
        while (runner != null) {
            int[] arr = (int[]) runner.value;
            runner = runner.next;
            if (arr[2] < 0) {
                continue;
            }
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();
            // Draws in the level's clip (row 0 is the origin, row 1 the size), then restores the
            // caller's clip for each label.
            g.setClip(map.clipRect[0][0], map.clipRect[0][1], map.clipRect[1][0], map.clipRect[1][1]);
            g.setFont(FloatingLabels.font);
            g.setColor(arr[3]);
            g.drawString(canvas.labels[arr[7]], (arr[0]) >> 10, (arr[1]) >> 10, Graphics.TOP | Graphics.LEFT);
            g.setClip(oldX, oldY, oldWidth, oldHeight);
        }
    }

    public final void render(Graphics g) {
        drawLabels(g);
    }
}
