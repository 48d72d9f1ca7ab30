/*
 * Shows a titled dialog of either wrapped message text or a selectable option list, with a scroll
 * bar and a menu bar drawn by the CanvasSize in menu. showMessage wraps one message into display
 * rows and showOptions takes option strings. layout sizes the content area and splits options
 * containing a newline into two rows, recording offsets in lineStarts. Keys go first to
 * app.canvas.handleKey, then to game-action handling that moves selected and scrollOffset or sends
 * a command to app.commandAction, and paint redraws from that state. Commands themselves are added
 * to app.canvas rather than to this canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class MessageCanvas extends Canvas {
    private GameMidlet app;
    private String title;
    public int width;
    public int height;
    // 每行高度
    private int lineHeight;
    // 对齐方式：true 左右全屏，false 支持内缩
    public boolean fullScreen = true;
    // 纯消息模式下文本是否居左显示
    public boolean leftAligned = true;
    // 边距
    private int margin;
    public CanvasSize menu;
    // 行偏移表，用于选项序号与显示行之间的换算
    private int[] lineStarts = new int[15];
    // 含换行符而被拆分的条目数
    private int splitCount;
    // 字体
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // 消息字符串数组
    private String[] lines;
    // 是否显示；是否为纯消息（不可选择）
    public boolean active;
    public boolean messageOnly;
    // 滚动索引偏移
    private int scrollOffset;
    // 选中消息条目
    private int selected;
    // 显示内容宽度和高度
    private int contentWidth;
    private int contentHeight;
    // 屏幕可显示消息条数
    private int visibleLines;

    public MessageCanvas(GameMidlet app) {
        setFullScreenMode(true);
        this.app = app;
        // 选中第一行
        selected = 0;
        lineHeight = font.getHeight();
        height = getHeight() + 20;
        width = getWidth();
        margin = 3;
        // 初始化布局
        this.layout(true);
    }

    /**
     * The listener is ignored: commands are added to app.canvas, and handleKey delivers them
     * straight to app.commandAction.
     */
    public final void setCommandListener(CommandListener commandListener) {
    }

    public final void addCommand(Command command) {
        app.canvas.addCommand(command);
    }

    public final void removeCommand(Command command) {
        app.canvas.removeCommand(command);
    }

    public final void addCommands(Command command, Command command2) {
        if (command != null) {
            addCommand(command);
        }
        if (command2 != null) {
            addCommand(command2);
        }
        repaint();
    }

    public final void dismiss() {
        app.canvas.closeDialog();
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        // 清屏，重画
        graphics.fillRect(0, 0, width, height);
        // 画消息
        if (active) {
            drawList(graphics);
        }
        graphics.setClip(0, 0, width, height);
        // 画菜单栏
        menu.draw(graphics, fullScreen);
    }

    public final void hideNotify() {
        if (GameMidlet.sound != null && GameMidlet.musicPlaying) {
            GameMidlet.sound.stop();
        }
    }

    public final void keyPressed(int keyCode) {
        // The game canvas gets the key first; if it consumes the key, local navigation is skipped.
        if (app.canvas.handleKey(keyCode, this)) {
            repaint();
            return;
        }
        boolean handled;
        // Only handled keys repaint, and FIRE returns false, so an OK command does not repaint
        // here.
        if (handleKey(getGameAction(keyCode))) {
            repaint();
        }
    }

    public final boolean isSelectable() {
        return active && !messageOnly;
    }

    public final void showMessage(String title, String message) {
        this.title = title;
        // Usable width is the screen minus both margins, a 3-px inset on each side and 10 px more;
        // with width 176 and margin 3 that is 154 px. Because messageOnly is set, layout will not
        // split these rows again.
        lines = wrapText(message, width - 2 * (margin + 3) - 10, font);
        active = true;
        messageOnly = true;
    }

    /**
     * Options are stored as given; lineStarts reflects newline splits only after layout runs
     * wrapLines on them.
     */
    public final void showOptions(String title, String[] options, boolean messageOnly) {
        this.title = title;
        this.lines = options;
        active = true;
        this.messageOnly = messageOnly;
    }

    /**
     * Resets selection and scrolling, so calling it after showOptions also restarts at the first
     * option.
     */
    public final void layout(boolean fullScreen) {
        this.fullScreen = fullScreen;
        // 选中第一行
        selected = 0;
        // 0：未滚动 | 页面滚动活动时，滚动到下一行偏移 + 1
        scrollOffset = 0;
        // 0: 消息无换行 | > 0: 消息换行总数
        splitCount = 0;
        if (fullScreen) {
            contentHeight = height;
            contentWidth = width;
            margin = 0;
        } else {
            contentHeight = height - 6;
            contentWidth = width - 6;
            margin = 3;
        }
        // 除去一行菜单栏
        contentHeight -= 14;
        // 选项列表需要按换行符拆分
        if (lines != null && !messageOnly) {
            wrapLines(lines);
        }
        // 每页最多显示多少条消息
        visibleLines = (contentHeight - 6) / lineHeight;
    }

    /**
     * Splits each option at its first newline only, so any later newline stays in the second row.
     * lineStarts gets one entry per row: the number of splits before that row's option, plus one
     * on a split option's second row. With options A, "B\nC", D the rows are A, B, C, D and
     * lineStarts starts 0, 0, 1, 1; sizing it at twice the option count covers every option being
     * split.
     */
    public final void wrapLines(String[] lines) {
        Vector vector = new Vector();
        int i = 0;
        int i2 = 0;
        splitCount = 0;
        lineStarts = new int[lines.length * 2];
        for (int i3 = 0; i3 < lines.length; i3++) {
            if (lines[i3].indexOf("\n") != -1) {
                vector.addElement(lines[i3].substring(0, lines[i3].indexOf("\n")));
                lineStarts[i++] = i2++;
                vector.addElement(lines[i3].substring(lines[i3].indexOf("\n") + 1, lines[i3].length()));
                lineStarts[i++] = i2;
                splitCount++;
            } else {
                lineStarts[i++] = i2;
                vector.addElement(lines[i3]);
            }
        }
        this.lines = new String[vector.size()];
        for (int i4 = 0; i4 < vector.size(); i4++) {
            this.lines[i4] = (String) vector.elementAt(i4);
        }
    }

    /**
     * Adds the lineStarts entry at the option position to the option number; in the A, "B\nC", D
     * example, selecting D (2) yields 2 + 1 = 3, its row. A selection beyond lineStarts gives 0.
     */
    public final int getSelectedIndex() {
        if (selected < lineStarts.length) {
            return selected + lineStarts[selected];
        }
        return 0;
    }

    public final String getSelectedText() {
        // Returns an empty string when nothing is loaded or the selection lies beyond lineStarts.
        return (lines != null && selected < lineStarts.length) ? lines[selected + lineStarts[selected]] : "";
    }

    private final boolean handleKey(int keyCode) {
        Command cmd = null;
        // Rows available for entries: one fewer when a title row is shown.
        int lines = visibleLines;
        boolean isHandled = true;
        if (title != null) {
            --lines;
        }
        // 游戏动作：上、左、右、下、确定
        switch(keyCode) {
            case UP: {
                if (selected > 0) {
                    --selected;
                    // 可滚动，并且已经滚动
                    if (!messageOnly && scrollOffset > 0) {
                        --scrollOffset;
                    }
                }
                break;
            }
            // RIGHT sends the app's downCommand and LEFT its upCommand; the command runs after the
            // switch.
            case RIGHT: {
                cmd = app.downCommand;
                break;
            }
            case LEFT: {
                cmd = app.upCommand;
                break;
            }
            case FIRE: {
                // A dialog titled Strings.selectTitle answers FIRE with the list SELECT_COMMAND
                // and counts the key as handled.
                if (title != null && title.equals(Strings.selectTitle)) {
                    cmd = List.SELECT_COMMAND;
                    break;
                }
                cmd = app.okCommand;
                isHandled = false;
                break;
            }
            case DOWN: {
                // The highest option number is the row count minus the extra rows from splits. For
                // plain messages the last page must stay full: 20 rows with 9 usable give a limit
                // of 19 - 8 = 11, showing rows 11 to 19.
                int newSelected = (this.lines.length - 1 - splitCount);
                if (messageOnly) {
                    newSelected -= (lines - 1);
                }
                if (selected < newSelected) {
                    ++selected;
                    // 可滚动，并且还没滚动到底部
                    if (!messageOnly && scrollOffset < (lines - 1 - splitCount)) {
                        ++scrollOffset;
                    }
                }
                break;
            }
            default: {
                isHandled = false;
                break;
            }
        }
        if (cmd != null) {
            app.commandAction(cmd, this);
        }
        return isHandled;
    }

    private final void drawList(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, width, height);
        if (!fullScreen) {
            g.setColor(0);
            g.fillRect(margin - 1, margin - 1, contentWidth + 1, contentHeight + 1 + 14);
            // 画框子
            g.setColor(0xe8e800);
            g.drawRect(margin - 1, margin - 1, contentWidth + 1, contentHeight + 1 + 14);
        }
        // Top visible row; for messages scrollOffset stays 0, so selected itself is the first row
        // shown.
        int start = selected - scrollOffset;
        // 预留一行给标题
        int renderLineCount = title != null ? visibleLines - 1 : visibleLines;
        int end = Math.min(selected - scrollOffset + renderLineCount, lines.length);
        int x = margin;
        int y = margin;
        int titleStep = lineHeight - 1;
        if (title != null) {
            g.setColor(20640);
            g.fillRect(x, y, contentWidth, lineHeight);
            g.setColor(0xe8e800);
            g.drawString(title, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += titleStep;
        }
        y += 3;
        int anchor;
        for (int i = start; i < end; i++) {
            // 如果可选择，并且当前显示行为选中行
            if (isSelectable() && i - lineStarts[i] == selected) {
                // 画选中行背景色
                g.setColor(0x3b6b00);
                g.fillRect(x, y, contentWidth, lineHeight);
            }
            // 纯消息且 leftAligned 时居左显示，否则居中
            anchor = messageOnly && leftAligned ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER;
            int anchorX = anchor == (Graphics.TOP | Graphics.LEFT) ? x : width >> 1;
            // 画文字阴影
            g.setColor(0);
            g.drawString(lines[i], anchorX + 1, y, anchor);
            g.drawString(lines[i], anchorX + 1, y + 1, anchor);
            g.drawString(lines[i], anchorX, y + 1, anchor);
            // 画消息体
            g.setColor(0xe8e800);
            g.drawString(lines[i], anchorX, y, anchor);
            y += lineHeight;
        }
        // The scroll bar appears only when rows exceed the page, with thumb position and size in
        // proportion; e.g. 20 rows, 9 shown, top row 11 and a 100-px track give a 45-px thumb at
        // offset 55.
        if (lines.length > renderLineCount) {
            int scrollX = margin + contentWidth - 4;
            int scrollY = margin + lineHeight;
            int scrollWidth = 4;
            int scrollHeight = contentHeight - lineHeight;
            int thumbY = start * scrollHeight / lines.length;
            int thumbHeight = renderLineCount * scrollHeight / lines.length;
            g.setColor(20640);
            g.fillRect(scrollX, scrollY, scrollWidth, scrollHeight);
            g.setColor(0xffffff);
            g.fillRect(scrollX, scrollY + thumbY, scrollWidth, thumbHeight + 1);
        }
    }

    /**
     * Greedily fills each row until the next character would exceed width, then breaks at the last
     * space seen in that row (a space at text index 0 is not used). A word with no earlier space
     * is cut mid-word, and the cut character starts the next row. Breaking spaces and newlines are
     * consumed, consecutive newlines yield empty rows, and a trailing newline adds none.
     */
    public static final String[] wrapText(String text, int width, Font font) {
        int spaceIndex = 0;
        // 当前行宽度
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int searchStart = 0;
        int length = text.length();
        Vector lines = new Vector((font.stringWidth(text) / width), 4);
        while (pos < length) {
            int spacePos = -1;
            char currentChar;
            // 循环选择点，检查下一个字符是否能加到当前行字符串后，如果不能，选中为断开标签，并抽出前一个 space 以在 space 处断开
            for (; pos < length && (currentChar = text.charAt(pos)) != '\n'; pos++) {
                int charWidth = font.charWidth(currentChar);
                if (lineWidth + charWidth > width) {
                    break;
                }
                lineWidth += charWidth;
                if (currentChar == ' ') {
                    spacePos = pos;
                }
            }
            boolean shouldBreak = false;
            if (pos < length) {
                switch(text.charAt(pos)) {
                    case ' ':
                    case '\n': {
                        break;
                    }
                    default: {
                        if (spacePos > 0) {
                            pos = spacePos;
                            break;
                        }
                        shouldBreak = true;
                        break;
                    }
                }
            }
            lines.addElement(pos > lineStart ? text.substring(lineStart, pos) : "");
            lineStart = ++pos;
            if (shouldBreak) {
                lineStart = --pos;
            }
            lineWidth = 0;
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }
}
