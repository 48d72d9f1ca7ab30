/*
 * Drives the race flow as a state machine keyed by state. Each update adds speed to elapsed, moves
 * the camera along a queue of timed path segments in entries, and ages the per-character text rows
 * in list. It then runs the tick method for the current state, which plays sounds, schedules text
 * or switches to another state. The start methods set state, reset elapsed and usually queue
 * segments or text, and drawByState picks the matching draw method. Positions are fixed point with
 * 1024 units per pixel, and level must be set before any start, tick or draw call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 赛道流程面板：关卡流程状态机、播报文字与标题动画。
 */
public final class ControlPanel {
	private static final int MAX_ENTRIES = 20;
	public GameView view;
	public static Font font;
	public RaceLevel level;
	/**
	 * A segment's counter starts at minus its delay, so it waits until that many speed units have
	 * been added; advanceCursor interpolates once the counter reaches zero.
	 */
	public int[][] entries = new int[MAX_ENTRIES][6]; // [delayCounter, duration, startX, startY, endX, endY]
	public int count;
	public NodeList list = new NodeList(); // 文字节点链表，data = int[] 行
	public int index;
	/**
	 * Base camera angle saved by startSpin; drawState6 adds elapsed squared to it.
	 */
	public int angle;
	public int endTime;
	public int elapsed;
	/**
	 * Tick at which the prompt sweep begins in the level title: the total time of the character
	 * segments plus 20.
	 */
	public int textStart;
	/**
	 * Deadline of the current state in ticks; in state 6, zero means the trail phase has not
	 * finished yet.
	 */
	public int goal;
	public boolean finalSector;
	public boolean bonus;
	public int state;
	public int threshold1;      // 时间提示阈值1
	public int threshold2;      // 时间提示阈值2
	public int[][] savedBounds = new int[2][2]; // clipRect 的临时副本

	public ControlPanel(GameView view) {
		this.view = view;
		reset();
	}

	public final void reset() {
		endTime = 0;
		state = 0;
		clearNodes();
		level = null;
	}

	public final void clearNodes() {
		// Reads next before releasing each row so that the release cannot break the walk; the list
		// itself is emptied afterwards.
		for (NodeList n = list.head; n != null;) {
			int[] e = (int[]) n.value;
			n = n.next;
			view.releaseRow(e);
		}
		NodeList.clear(list);
	}

	public final void restart() {
		count = 0;
		clearNodes();
		goal = 0;
		elapsed = 0;
		angle = 0;
		state = 0;
	}

	/**
	 * Appends at slot count, so a delay of 30 means the segment starts after 30 ticks at speed 1.
	 */
	public final void addEntry(int sx, int sy, int ex, int ey, int duration, int delay) {
		int[] entry = entries[count];
		entry[0] = (-delay); // 负数 = 延迟计数
		entry[2] = sx;
		entry[3] = sy;
		entry[4] = ex;
		entry[5] = ey;
		entry[1] = duration;
		count++;
	}

	public final void addText(String text, int x, int y, int color, int delay, int offset, int slot) {
		int left = 0;
		// Moves x left by half the string width so the text is centred on x. Each character is
		// then passed by its centre, which addChar turns back into a left edge. For example, a
		// 40-pixel string moves x by 20480 units.
		x -= font.stringWidth(text) << 9;
		int len = text.length();
		for (int j = 0; j < len; j++) {
			char ch = text.charAt(j);
			int chW = font.charWidth(ch);
			left = x + (chW << 9);
			addChar(ch, left, y, color, delay, offset, slot);
			x += (chW << 10);
		}
	}

	public final void addChar(char charCode, int x, int y, int color, int delay, int mode, int slot) {
		// Row layout: [0] left x, [1] top y, [2] counter starting at minus delay, [3] colour, [4]
		// lifetime (0 keeps the row until cleared), [5] index into view.keys and view.bucketsB.
		// Nothing is added when obtainRow returns null.
		int[] v = view.obtainRow();
		if (v == null) {
			return;
		}
		NodeList.append(list, view.bucketsB[v[5]], v);
		int h = font.getHeight();
		int cw = font.charWidth(charCode);
		v[2] = (-delay);
		view.keys[v[5]] = charCode;
		v[0] = (x - (cw << 9));
		v[1] = (y - (h << 9));
		v[3] = color;
		v[4] = slot;
	}

	public final void startSpin() {
		restart();
		goal = 0;
		elapsed = 0;
		state = 6;
		// Keeps the current camera angle as the base that the spin drawing adds to.
		angle = level.camera.angle;
		level.frozenTicks = 5;
	}

	public final void startCountdown() {
		restart();
		endTime = 20;
		threshold1 = endTime;
		// threshold1 keeps 20 and threshold2 takes the scrollView result; the countdown ends 125
		// ticks after that.
		endTime = level.board.scrollView(endTime);
		threshold2 = endTime;
		endTime += 125;
		state = 2;
		elapsed = 0;
		finalSector = level.isFinalSector();
		// bonus holds only in a final sector whose one-based level number is a multiple of 3 or at
		// least 13; for example, levelIndex 2 gives 3 and qualifies.
		bonus = finalSector && ((level.levelIndex + 1) % 3 == 0 || level.levelIndex + 1 >= 13);
	}

	public final void startFade() {
		state = 5;
		elapsed = 0;
	}

	public final void showResults(boolean countdownDone) {
		clearNodes();
		goal = 50;
		if (level.itemStats[28] == 0) {
			threshold1 = 50;
			threshold2 = 50;
			goal += 100;
		} else {
			goal = 100;
		}
		if (countdownDone) {
			GameMidlet.playSound(21);
		}
		// Both branches leave goal at 150 or 100, so this floor makes it 300. The title text then
		// lives until 260 and the message until 210.
		if (goal < 300) {
			goal = 300;
		}
		state = 1;
		elapsed = 0;
		int textStart2 = goal - 40;
		int fH = font.getHeight();
		// Together with addText's half-width shift, this puts the right end of the text 1.5 pixels
		// in from fixedWidth.
		int startX = level.fixedWidth - ((font.stringWidth(view.message) + 3) << 9);
		int startY = level.fixedHeight - (fH << 9);
		int slot = textStart2 - 50;
		addText(view.message, startX, startY, 0xFFFFFF, 60, 0, slot);
		startX = level.fixedWidth - ((font.stringWidth(level.title) + 3) << 9);
		// fH << 10 is one line height, so the title sits one line above the message.
		addText(level.title, startX, startY - (fH << 10), 0xFFFFFF, 20, 0, textStart2);
	}

	public final void startNextStage() {
		elapsed = 0;
		state = 7;
		if (level.lives > 0) {
			level.frozenTicks = 1;
		} else {
			level.frozenTicks = 4;
		}
	}

	public final void startLevelTitle() {
		level.overlay.reset();
		GameMidlet.playSound(25);
		elapsed = 0;
		state = 3;
		count = 0;
		index = 0;
		// Spells the level label one character at a time. For each non-space character, the camera
		// flies to the midpoint between its last stop and a point one line below the character,
		// then onto the character. The character appears in yellow as the camera arrives.
		String title = Strings.levelPrefix + (level.levelIndex + 1);
		int fH = font.getHeight();
		int fW = font.stringWidth(title);
		int pen = (level.fixedWidth >> 1) - (fW << 9);
		int midY = (fH << 10) + level.camera.sizeH;
		int topY = (level.fixedHeight >> 2) + midY;
		int prevX = level.camera.centerX;
		int prevY = level.camera.centerY;
		int delay = 20;
		int total = 0;
		for (int k = 0, length = title.length(); k < length; k++) {
			char ch = title.charAt(k);
			int charW = font.charWidth(ch);
			if (ch == ' ') {
				pen += (charW << 10);
				continue;
			}
			// 先移动到中点，再移动到字符位置
			int mergedA = prevX + pen >> 1;
			int mergedB = prevY + topY + (fH << 10) >> 1;
			// Only the first segment carries the 20-tick delay, so the first character appears at
			// 20 + 40 + 30 = 90.
			addEntry(prevX, prevY, mergedA, mergedB, 40, delay);
			total += delay + 40;
			delay = 0;
			addEntry(mergedA, mergedB, pen, topY, 30, 0);
			total += 30;
			addChar(ch, pen + ((charW >> 1) << 10), topY + ((fH >> 1) << 10) - midY, 0xFFFF00, total, 0, 0);
			prevX = pen;
			prevY = topY;
			pen += (charW << 10);
		}
		// Three segments follow for the prompt: to its left end in 20 ticks, across it in 100
		// while drawTitleText reveals it, then down one more line in 30.
		title = Strings.continuePrompt;
		int mergedA = prevX;
		int mergedB = prevY;
		int targetA = (level.fixedWidth >> 1) - ((font.stringWidth(title) >> 1) << 10);
		int targetB = prevY + (fH << 10);
		addEntry(mergedA, mergedB, targetA, targetB, 20, 0);
		textStart = total + 20;
		mergedA = (level.fixedWidth >> 1) - ((font.stringWidth(title) >> 1) << 10);
		mergedB = prevY + (fH << 10);
		int targetA2 = (level.fixedWidth >> 1) + ((font.stringWidth(title) >> 1) << 10);
		int targetB2 = prevY + (fH << 10);
		addEntry(mergedA, mergedB, targetA2, targetB2, 100, 0);
		mergedA = (level.fixedWidth >> 1) + ((font.stringWidth(title) >> 1) << 10);
		mergedB = prevY + (fH << 10);
		targetA = level.fixedWidth >> 1;
		targetB = prevY + (fH << 1 << 10);
		addEntry(mergedA, mergedB, targetA, targetB, 30, 0);
	}

	public final void startGameOver() {
		restart();
		GameMidlet.playSound(26);
		elapsed = 0;
		state = 4;
		count = 0;
		index = 0;
		level.frozenTicks = 2;
	}

	public final void advanceCursor(int speed) {
		// Does nothing when no segments are queued or all have finished.
		if (count == 0 || index >= count) {
			return;
		}
		int[] entry = entries[index];
		entry[0] += speed;
		if (entry[0] < 0) {
			return;
		}
		// ratio is progress out of 1024: counter 20 on a 40-tick segment gives 512, the midpoint,
		// and 1024 or more snaps to the end point.
		int ratio = (entry[0] << 10) / entry[1];
		int x, y;
		if (ratio < 1024) {
			x = ((1024 - ratio) * entry[2] >> 10) + (ratio * entry[4] >> 10);
			y = ((1024 - ratio) * entry[3] >> 10) + (ratio * entry[5] >> 10);
		} else {
			x = entry[4];
			y = entry[5];
		}
		level.camera.setCenter(x, y);
		if (entry[0] >= entry[1]) {
			// Leftover ticks carry into the next segment: counter 45 on a 40-tick segment moves
			// the next one on by 5, which can shorten its delay.
			int excess = entry[0] - entry[1];
			index++;
			if (index < count) {
				int[] next = entries[index];
				next[0] += excess;
			}
		}
		level.dirtyFlags = 0xFF;
	}

	/**
	 * 推进文字计时，到期的文字释放
	 */
	public final void shiftEntries(int speed) {
		for (NodeList n = list.head; n != null;) {
			int[] e = (int[]) n.value;
			n = n.next;
			e[2] += speed;
			// Rows with lifetime 0 stay until clearNodes; the others are released once their
			// counter reaches the lifetime.
			if (e[4] > 0 && e[2] >= e[4]) {
				view.releaseRow(e);
			}
		}
	}

	/**
	 * 结果显示状态逻辑
	 */
	public final void tickState1(int speed) {
		// Retries once elapsed passes goal; onKey jumps here by setting elapsed to goal + 1.
		if (elapsed > goal) {
			level.resetForRetry();
			return;
		}
		if (level.itemStats[28] == 0) {
			// update has already added speed to elapsed, so this test is true only on the tick
			// that crosses threshold1. When both thresholds are equal, only sound 4 plays.
			if (elapsed - speed < threshold1 && elapsed >= threshold1) {
				GameMidlet.playSound(4);
				return;
			}
			if (elapsed - speed < threshold2 && elapsed >= threshold2) {
				GameMidlet.playSound(20);
			}
		}
	}

	public final void tickState6(int speed) {
		if (goal != 0) {
			// Second phase, with goal set: a sound plays 200 ticks before goal, and at goal the
			// round restarts or the next stage begins, depending on lives.
			if (elapsed - speed < goal - 200 && elapsed >= goal - 200) {
				if (level.lives > 0) {
					GameMidlet.playSound(23);
				} else {
					GameMidlet.playSound(24);
				}
			} else if (elapsed - speed < goal && elapsed >= goal) {
				if (level.lives > 0) {
					level.startRound(false, true);
					// -102400 is -100 pixels; the camera then flies from there to the level start
					// point over 100 ticks.
					level.camera.setCenter(-102400, -102400);
					count = 0;
					index = 0;
					addEntry(-102400, -102400,
							level.levelData[2] << 10,
							level.levelData[3] << 10,
							100, 0);
				} else {
					startNextStage();
				}
			}
		} else {
			// First phase: the board trail advances until it is empty and more than 150 ticks have
			// passed. Then goal is set 300 ticks ahead and the lives text is shown for 160 ticks
			// after a 110-tick delay.
			level.board.advanceTail(speed);
			boolean trailDone = level.board.isTrailEmpty();
			String text = null;
			if (trailDone && elapsed > 150) {
				goal = elapsed + 300;
				if (level.lives <= 0) {
					text = Strings.noLivesText;
				} else if (level.lives == 1) {
					text = Strings.oneLifeText;
				} else {
					text = level.lives + Strings.livesSuffix;
				}
				addText(text, level.fixedWidth >> 1, level.fixedHeight >> 1, 0xFFFFFF, 110, 0, 160);
				level.camera.setCenter(-102400, -102400);
				GameMidlet.playSound(7);
			}
		}
	}

	public final void tickState2(int speed) {
		if (elapsed > endTime) {
			GameMidlet.playSound(22);
			level.displayedScore = level.score;
			startNextStage();
		}
	}

	public final void tickState5(int speed) {
		// At tick 100 the text is cleared and, unless bonus is set, the round restarts. The camera
		// centre is saved and restored around startRound so that it does not jump.
		if (elapsed - speed < 100 && elapsed >= 100) {
			clearNodes();
			int x = level.camera.centerX;
			int y = level.camera.centerY;
			if (!bonus) {
				level.startRound(false, false);
			}
			level.camera.setCenter(x, y);
			count = 0;
			index = 0;
		}
		if (bonus && elapsed - speed < 300 && elapsed >= 300) {
			startGameOver();
		}
	}

	public final void tickState3(int speed) {
		// Ends 425 ticks after the prompt sweep starts, 25 ticks before drawTitleText would stop
		// drawing the prompt.
		int threshold = textStart + 125 + 300;
		if (elapsed > threshold) {
			view.exitPending = true;
			startFade();
		}
	}

	public final void tickState4(int speed) {
		// Runs on every tick spent in state 4.
		if (level.levelIndex + 1 >= 13) {
			level.frozenTicks = 3;
		} else {
			level.startRound(false, false);
			level.camera.setCenter(level.levelData[2] << 10,
					level.levelData[3] << 10);
		}
	}

	public final void tickState7(int speed) {
		if (level.isFinalSector()) {
			view.exitPending = false;
			startLevelTitle();
		} else {
			startFade();
		}
	}

	public final void update(int speed) {
		// elapsed must grow before the tick methods run, because their crossing tests compare it
		// with elapsed - speed. The camera state is reset before advanceCursor positions the
		// camera.
		elapsed += speed;
		level.camera.resetState();
		advanceCursor(speed);
		shiftEntries(speed);
		switch (state) {
		case 1:
			tickState1(speed);
			break;
		case 6:
			tickState6(speed);
			break;
		case 2:
			tickState2(speed);
			break;
		case 5:
			tickState5(speed);
			break;
		case 3:
			tickState3(speed);
			break;
		case 4:
			tickState4(speed);
			break;
		case 7:
			tickState7(speed);
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制文字列表
	 */
	public final void drawTexts(Graphics g) {
		for (NodeList n = list.head; n != null;) {
			int[] slot = (int[]) n.value;
			n = n.next;
			// Rows still in their delay have a negative counter and are skipped.
			if (slot[2] < 0) {
				continue;
			}
			int left = (slot[0] >> 10) + level.clipRect[0][0];
			int top = (slot[1] >> 10) + level.clipRect[0][1];
			g.setColor(slot[3]);
			g.drawString(String.valueOf(view.keys[slot[5]]), left, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawCamera(Graphics g) {
		level.camera.render(g, level.clipRect, false);
	}

	public final void drawState5(Graphics g) {
		// With bonus set and a level number below 13, the map is hidden from tick 100 on.
		if (!bonus || level.levelIndex + 1 >= 13 || elapsed < 100) {
			level.drawMap(g);
			level.drawGoal(g);
		}
		if (finalSector && elapsed < 100) {
			drawTitleText(g);
		}
		drawTexts(g);
		drawCamera(g);
	}

	/**
	 * 绘制换道标题文字
	 */
	public final void drawTitleText(Graphics g) {
		// Works on a copy so that narrowing the width for the reveal leaves the level's clipRect
		// untouched.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				savedBounds[i][j] = level.clipRect[i][j];
			}
		}
		if (state == 3) {
			if (elapsed < textStart || elapsed > textStart + 150 + 300) {
				return;
			}
			if (elapsed - textStart < 100) {
				// During the first 100 ticks of the sweep, the clip width follows the camera's x
				// in pixels, so the prompt is uncovered as the camera passes over it.
				savedBounds[1][0] = level.camera.centerX >> 10;
			}
		}
		String label = Strings.continuePrompt;
		int len = label.length();
		int fH = font.getHeight();
		int fW = font.stringWidth(label);
		// fixedWidth >> 11 is half the width in pixels.
		int pen = (level.fixedWidth >> 11) - (fW >> 1);
		int midY = level.fixedHeight >> 12; // 定点高度转像素后的四分之一
		pen += level.clipRect[0][0];
		midY += fH;
		midY += level.clipRect[0][1];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(savedBounds[0][0], savedBounds[0][1], savedBounds[1][0], savedBounds[1][1]);
		g.setColor(0xFFFF00);
		g.drawString(label, pen, midY, Graphics.TOP | Graphics.LEFT);
		// Restores the caller's clip so that later drawing is not cut to the reveal area.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void drawState3(Graphics g) {
		level.drawMap(g);
		level.drawGoal(g);
		drawTitleText(g);
		drawTexts(g);
		drawCamera(g);
	}

	/**
	 * 绘制旋转场景
	 */
	public final void drawState6(Graphics g) {
		level.drawMap(g);
		level.drawGoal(g);
		if (!CanvasSize.lowDetail) {
			level.board.render(g);
		}
		level.drawEntities(g);
		if (goal == 0 || goal - elapsed > 200) {
			// The spin speeds up over time: elapsed 10 adds 100 degrees and elapsed 20 adds 400,
			// taken mod 360. It stops 200 ticks before goal.
			level.camera.setAngle((angle + (elapsed * elapsed)) % 360);
			level.camera.render(g, level.clipRect, false);
		}
		drawTexts(g);
	}

	public final void drawState1(Graphics g) {
		level.drawMap(g);
		level.drawGoal(g);
		level.camera.render(g, level.clipRect, false);
		drawTexts(g);
	}

	public final void drawDefault(Graphics g) {
		level.drawMap(g);
		level.drawGoal(g);
		drawTexts(g);
		drawCamera(g);
	}

	/**
	 * 按状态分派绘制
	 */
	public final void drawByState(Graphics g) {
		switch (state) {
		default:
			drawDefault(g);
			break;
		case 1:
			drawState1(g);
			break;
		case 6:
			drawState6(g);
			break;
		case 5:
			drawState5(g);
			break;
		case 3:
			drawState3(g);
			break;
		case 4:
			g.setColor(0x000000);
			g.fillRect(0, 0, CanvasSize.screenWidth, CanvasSize.screenHeight);
			break;
		}
	}

	/**
	 * 跳过按键处理
	 */
	public final void onKey(int pressed, int held, int repeated, int dt) {
		// In state 1 the results end on the next tick. In state 6, once goal is set and lives
		// remain, the next tick crosses goal and restarts the round.
		if ((0x210 & pressed) != 0) {
			if (state == 1) {
				elapsed = goal + 1;
			} else if (state == 6 && goal > 0 && level.lives > 0) {
				elapsed = goal - 1;
			}
		}
	}
}
