/*
 * Runs one level of the game: it loads level data from resource stream 5, manages the round
 * lifecycle (start, win, lose, retry), advances the simulation in 10 ms steps and draws the HUD
 * and playfield. initLevel must run first because it builds the camera, board, overlay and control
 * panel that every later method calls into, and startRound then loads a stage through setupStage.
 * tick turns elapsed milliseconds into steps, updates the camera and overlay, runs the update for
 * the current phase, then the autopilot probes and the HUD bars, while render draws the HUD and
 * then the playfield or the control panel, depending on phase. Phase 1 is live play; loseRound
 * sets 2, winRound sets 3, startRound sets 4 and resetForRetry sets 1. Entities in flight live in
 * eventQueue, per-color piece counts in colorCounts, and dirtyFlags tells drawHud which HUD parts
 * changed.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceLevel {
      // Core references
      public GameView canvas;
      /**
       * Row 0 is the HUD origin and row 1 its width and height; resetState makes it span the
       * screen width, with the height of image 0.
       */
      public int[][] hudRect = new int[2][2];
      /**
       * Playfield rectangle in the same origin/size layout, placed directly under the HUD.
       */
      public int[][] clipRect = new int[2][2];
      /**
       * Playfield width in 10-bit fixed point (pixels << 10); onEntityTouched tests entity bounds
       * against it.
       */
      public int fixedWidth;
      public int fixedHeight;
      /**
       * Playfield zoom factor in 10-bit fixed point, set by resetState; computeScales,
       * setAutoPilot and rotationScale divide by it.
       */
      public int scale;
      public GameBoard board;
      public FloatingLabels overlay;
      public ControlPanel controls;
      /**
       * Index 1 holds the sector count, and indices 2..17 hold eight int pairs, one per sector;
       * pair 0 of the current sector picks the sector's data stream and level name.
       */
      public int[] levelHeader = new int[19];
      /**
       * Index 0 is the map index, 2 and 3 the camera center in pixels, 4 the number of bonus
       * target slots, then four 5-int slots from index 5 (x, y, progress threshold, one more
       * value), followed by map data at 25..33 (28 and 29 hold the goal position).
       */
      public int[] levelData = new int[35];
      /**
       * Item parameters read by loadLevel and converted in place by computeScales, so most entries
       * are in fixed point once loading ends.
       */
      public int[] itemStats = new int[29];
      public int[] cellIndex = new int[1];

      // Bonus target state
      public int currentTarget;
      public int pickedIndex;
      public int animFrame;
      public int animTimer;
      /**
       * While a target is shown, the tick when it expires; otherwise the tick from which the next
       * spawn delay counts.
       */
      public int nextSpawnTime;

      // Tick / timing
      public int score;
      public int displayedScore;
      public int lives;
      /**
       * Count of 10 ms steps since the phase began; getScaledTicks converts it to milliseconds.
       */
      public int ticks;
      /**
       * Number of steps taken by the current tick call, 1 to 6.
       */
      public int tickDelta;
      /**
       * Milliseconds spent in phase 1; round stats store it divided by 1000.
       */
      public int stageTime;
      public int phase;
      /**
       * Tick when the score passed the goal with two colors left; 0 means not yet recorded.
       */
      public int bonusStart;
      /**
       * Millisecond stamp of the last throttled sound, used by playThrottledSound.
       */
      public int lastHudTick;
      public int lastHintTick;

      // Auto-pilot / path probe state
      public int[] sectorPos = new int[2];
      public int[] centerPos = new int[3];
      public int[] leftProbe = new int[3];
      public int[] rightProbe = new int[3];
      public int[] probeDir = new int[3];
      public int[] forwardPos = new int[3];
      public int[] probeRange = new int[1];
      public int tickAccumulator = 0;
      public int[][] scratchRect = new int[2][2];
      /**
       * Four pixel points of the autopilot probe outline, drawn by drawRace as a closed
       * quadrilateral.
       */
      public int[][] corners = new int[4][2];
      public int[] startPose = new int[3];
      /**
       * updateProbes runs only while both this and autoPilot are true, and drawRace draws the
       * outline while this is true.
       */
      public boolean steering;
      public boolean autoPilot;

      // Round / game flags
      public int goalScore;
      public int startScore;
      public int startSector;
      public int startLevel;
      /**
       * HUD progress bar in percent (0..100), moved one unit per step toward barTarget by
       * updateHudBars.
       */
      public int barValue;
      public int barTarget;
      /**
       * Timers counted down in 10 ms steps by updateHudBars; flashTimer and blinkTimer make HUD
       * parts flash, and penaltyTimer ends the autopilot when it reaches zero.
       */
      public int flashTimer;
      public int blinkTimer;
      public int penaltyTimer;
      public boolean hasBonus;
      public boolean finished;
      public boolean introPending;
      public boolean suspended;
      public boolean practice;
      public int roundScore;
      public int roundCombo;
      /**
       * Per-round counters: index 0 holds seconds, 2 holds bonus target hits, 5 starts at -1 and
       * pairs with 6, and 7 holds the best round score with its combo in 8.
       */
      public int[] roundStats = new int[9];
      public int[] savedStats = new int[9];
      public String title;

      public int coinCount;
      public int hitCount;
      public int missCount;
      public int comboCount;
      public int maxCombo;

      // Sprite pool & spawning
      public Actor[] sprites = new Actor[100];
      public int spawnCounter;
      /**
       * Pieces on the board per color index 0..5; activeColors counts how many of these entries
       * are nonzero.
       */
      public int[] colorCounts = new int[6];
      public int activeColors;
      /**
       * Entities launched and still moving; updateEntities steps them, and flushEvents releases
       * them all.
       */
      public NodeList eventQueue = new NodeList();
      public OrbitRenderer camera;
      public int levelIndex;
      public int sector;
      /**
       * View heading in degrees scaled by 1024, kept in [0, 368640), where 368640 is 360 << 10.
       */
      public int heading;
      public int frozenTicks;
      /**
       * HUD redraw bits: 1 is the progress bar, 2 the lives digit and 4 the score, while 255
       * forces a full redraw.
       */
      public int dirtyFlags;
      public int rotationScale;

      public RaceLevel(GameView view) {
            canvas = view;
      }

      public final int getScaledTicks() {
            // One step equals 10 ms, so 37 ticks give 370 ms.
            return ticks * 10;
      }

      // Resets per-round stats block (8 counters + sentinel at index 5)
      public final void resetStats(int[] stats) {
            // Clears all nine counters, then sets index 5 to -1 so that any round value of zero or
            // more beats it in accumulateStats.
            for (int i = 0; i < 9; i++) {
                  stats[i] = 0;
            }
            stats[5] = -1;
      }

      // Merges a round's stats into the session total, keeping best-of markers
      public final void accumulateStats(int[] total, int[] round) {
            // Indices 0..4 are plain totals.
            total[0] += round[0];
            total[1] += round[1];
            total[2] += round[2];
            total[4] += round[4];
            total[3] += round[3];
            // Pair 5/6 is kept as a whole: the higher value at 5 wins, and a tie is settled by the
            // higher value at 6; for example, total (2,300) is replaced by round (2,450) but not
            // by (1,900).
            if (round[5] > total[5] || round[5] == total[5] && round[6] > total[6]) {
                  total[5] = round[5];
                  total[6] = round[6];
            }
            // Index 7 holds the best value, and 8 is carried along from the same round.
            if (round[7] > total[7]) {
                  total[7] = round[7];
                  total[8] = round[8];
            }
      }

      // Creates the subsystems and resets the level state
      public final void initLevel() {
            // The subsystems must exist before resetState, which resets each of them;
            // GameBoard.initScales runs last so that it sees the scale just computed.
            camera = new OrbitRenderer(canvas);
            board = new GameBoard(canvas);
            // Shared fonts are set before the control panel and overlay are constructed.
            ControlPanel.font = MessageCanvas.font;
            FloatingLabels.font = MessageCanvas.font;
            overlay = new FloatingLabels(canvas);
            controls = new ControlPanel(canvas);
            initSubsystems();
            resetState();
            GameBoard.initScales(this);
      }

      // Compute screen layout (HUD rect, playfield rect, zoom scale) and reset state.
      public final void resetState() {
            hudRect[0][0] = 0;
            hudRect[0][1] = 0;
            hudRect[1][0] = canvas.cursorPos[1][0];
            hudRect[1][1] = canvas.imageHeights[0];
            clipRect[0][0] = 0;
            clipRect[1][0] = canvas.cursorPos[1][0];
            // Playfield starts where the HUD ends and takes the remaining screen height.
            clipRect[0][1] = hudRect[1][1];
            clipRect[1][1] = canvas.cursorPos[1][1] - hudRect[1][1];
            fixedWidth = clipRect[1][0] << 10;
            fixedHeight = clipRect[1][1] << 10;
            // Ratio of an 800-pixel reference diagonal (root of 640000) to the playfield diagonal,
            // scaled by 1024; a playfield with a 400-pixel diagonal gives 2048.
            scale = (MathUtil.sqrt(640000) << 10) / MathUtil.sqrt(clipRect[1][0] * clipRect[1][0]
                        + clipRect[1][1] * clipRect[1][1]) * 100 / 100;
            score = 0;
            displayedScore = 0;
            levelIndex = 0;
            sector = 0;
            lastHudTick = 0;
            lastHintTick = 0;
            startSector = 0;
            startLevel = 0;
            startScore = 0;
            lives = 3;
            phase = 0;
            autoPilot = false;
            steering = false;
            MathUtil.zero(startPose);
            flushEvents();
            board.init();
            overlay.reset();
            controls.reset();
            camera.reset();
            practice = false;
            spawnCounter = 0;
            clearColors();
            heading = 0;
            frozenTicks = 0;
            // All bits set, so the next drawHud repaints the whole HUD.
            dirtyFlags = 255;
            // 314572800 is 300 << 20, so at scale 1024 this gives 307200, which is 300 in 10-bit
            // fixed point.
            rotationScale = 314572800 / scale;
      }

      public final void initSubsystems() {
            camera.reset();
            board.init();
            controls.reset();
            overlay.reset();
      }

      // Reads the level header, sector data and item stats from resource 5,
      // then converts the item stats to the current scale.
      public final void loadLevel() {
            // Three streams are read in order: the level header, the sector data and the item
            // stats. Any exception is swallowed, leaving the arrays partly filled, and
            // computeScales still runs afterwards.
            try {
                  DataInputStream level = GameMidlet.handler.openStream(5,
                              GameView.columnOffset(this.levelIndex + 1));
                  this.levelHeader[0] = level.readInt();
                  this.levelHeader[1] = level.readInt();
                  for (int loop = 0; loop < 8; ++loop) {
                        this.levelHeader[2 + loop * 2] = level.readInt();
                        this.levelHeader[3 + loop * 2] = level.readInt();
                  }
                  // Clamps the sector to the last valid index, so a saved sector past the end of a
                  // shorter level falls back to the final sector.
                  this.sector = Math.min(this.levelHeader[1] - 1, this.sector);
                  this.sectorPos[0] = this.levelHeader[2 + this.sector * 2 + 0];
                  this.sectorPos[1] = this.levelHeader[2 + this.sector * 2 + 1];
                  level.close();
                  level = GameMidlet.handler.openStream(5,
                              GameView.rowOffset(this.sectorPos[0]));
                  this.levelData[0] = level.readInt();
                  // The stored name is read only to move past it; the shown name comes from
                  // Strings.levelNames, indexed by the 1-based pair value.
                  level.readUTF();
                  this.canvas.message = Strings.levelNames[this.sectorPos[0] - 1];
                  this.levelData[2] = level.readInt();
                  this.levelData[3] = level.readInt();
                  this.levelData[4] = level.readInt();
                  // Four target slots of five ints each: x, y and two more; updateSpawns treats
                  // the first extra value as a minimum board progress percent.
                  for (int loop = 0; loop < 4; ++loop) {
                        this.levelData[5 + loop * 5] = level.readInt();
                        this.levelData[6 + loop * 5] = level.readInt();
                        for (int i = 0; i < 2; ++i) {
                              this.levelData[7 + loop * 5 + i] = level.readInt();
                        }
                  }
                  this.levelData[25] = level.readInt();
                  for (int loop = 0; loop < 2; ++loop) {
                        this.levelData[26 + loop] = level.readInt();
                  }
                  for (int loop = 0; loop < 2; ++loop) {
                        this.levelData[28 + loop * 3] = level.readInt();
                        this.levelData[29 + loop * 3] = level.readInt();
                        this.levelData[30 + loop * 3] = level.readInt();
                  }
                  level.close();
                  // Loads the map content named by levelData[26] before the item stream is opened.
                  this.canvas.loadLevelData(this.levelData[26], 0);
                  level = GameMidlet.handler
                              .openStream(5, GameView.getLevelIndex(this.levelIndex + 1, this.sector + 1));
                  this.itemStats[0] = level.readInt();
                  this.itemStats[1] = level.readInt();
                  this.itemStats[2] = level.readInt();
                  this.itemStats[3] = level.readInt();
                  this.itemStats[4] = level.readInt();
                  this.itemStats[5] = level.readInt();
                  this.itemStats[6] = level.readInt();
                  this.itemStats[7] = level.readInt();
                  this.itemStats[8] = level.readInt();
                  this.itemStats[9] = level.readInt();
                  this.itemStats[10] = level.readInt();
                  this.itemStats[11] = level.readInt();
                  this.itemStats[12] = level.readInt();
                  this.itemStats[13] = level.readInt();
                  // Stored value is halved on load, so 300 becomes 150.
                  this.itemStats[14] = level.readInt() / 2;
                  this.itemStats[15] = level.readInt();
                  this.itemStats[16] = level.readInt();
                  this.itemStats[17] = level.readInt();
                  this.itemStats[18] = level.readInt();
                  this.itemStats[19] = level.readInt();
                  this.itemStats[20] = level.readInt();
                  this.itemStats[21] = level.readInt();
                  for (int loop = 0; loop < 4; ++loop) {
                        // Scaled to two thirds with integer math, so 300 becomes 200 and 100
                        // becomes 66.
                        this.itemStats[22 + loop] = level.readInt() * 2 / 3;
                  }
                  // Index 27 equal to 1 gives the stage a bonus (hasBonus in startRound).
                  this.itemStats[27] = level.readByte();
                  this.itemStats[28] = level.readByte();
                  level.close();
            } catch (Exception exception) {
                  // ignore
            }
            // Converts the freshly read raw values in place; setTrack then receives the converted
            // array.
            computeScales(this.itemStats, this.levelData, this.scale);
            this.board.setTrack(this.cellIndex[0], this.itemStats, 0);
      }

      public final int getSectorScore() {
            // Points earned since the current round started.
            return score - startScore;
      }

      public final void copyStats(int[] round) {
            for (int i = 0; i < 9; i++) {
                  savedStats[i] = round[i];
            }
      }

      public final void resetFrozenTicks() {
            frozenTicks = 0;
      }

      public final boolean isFinalSector() {
            boolean last = false;
            // levelHeader[1] is the sector count, so the final sector is index count - 1.
            if (sector >= levelHeader[1] - 1) {
                  last = true;
            }
            return last;
      }

      // Every 50000 points grants an extra life unless in practice or suspended
      public final void addScore(int amount, boolean silent) {
            // Zero and negative amounts are ignored, so the score never decreases here.
            if (amount <= 0) {
                  return;
            }
            int milestone = score;
            score += amount;
            int step;
            int newStep;
            // Each 50000-point boundary crossed adds one life: 49000 + 2000 crosses one boundary
            // and grants 1, while 40000 + 80000 reaches 120000 and grants 2.
            if ((newStep = score / 50000) > (step = milestone / 50000)
                        && !practice && !suspended) {
                  lives += newStep - step;
                  // Makes the lives digit blink in drawHud for 150 steps.
                  blinkTimer = 150;
            }
            // When silent, displayedScore stays behind and updateHudBars rolls it up toward the
            // score.
            if (!silent) {
                  displayedScore = score;
            }
      }

      public final void commitRoundStats() {
            // Keeps the best round score seen so far, together with its combo.
            if (roundScore > roundStats[7]) {
                  roundStats[7] = roundScore;
                  roundStats[8] = roundCombo;
            }
            roundScore = 0;
            roundCombo = 0;
      }

      public final void flushEvents() {
            for (NodeList node = eventQueue.head; node != null;) {
                  Entity shot = (Entity) node.value;
                  // Takes the next link before releasing the current entity, so the walk does not
                  // depend on the released node.
                  node = node.next;
                  canvas.releaseEntity(shot);
            }
            NodeList.clear(eventQueue);
      }

      public final void setupStage() {
            loadLevel();
            int icons;
            // Icon count grows by one every three levels from 4, capped at 6: levels 0..2 get 4
            // and level 6 or above gets 6.
            if ((icons = 4 + levelIndex / 3) > 6) {
                  icons = 6;
            }
            // Overrides the loaded value after loadLevel, which includes the scale conversion.
            itemStats[7] = icons;
      }

      public final void setAutoPilot(boolean enabled) {
            steering = enabled;
            autoPilot = enabled;
            if (enabled) {
                  // 10485760 is 10 << 20, so at scale 1024 the kick is 10240; turning the mode off
                  // restores the stage's kick from itemStats[17].
                  camera.kick = 10485760 / scale;
                  return;
            }
            penaltyTimer = 0;
            camera.kick = itemStats[17];
      }

      /**
       * restart begins a new game at startLevel/startSector with fresh lives and stats; retry
       * reloads the same sector; otherwise the game advances to the next sector, or to sector 0 of
       * the next level after the final sector.
       */
      public final void startRound(boolean restart, boolean retry) {
            // Sets exitPending and forces a repaint to complete before the slow stage loading
            // starts, then clears it at the end.
            canvas.exitPending = true;
            canvas.canvas.repaint();
            canvas.canvas.serviceRepaints();
            GameView.firstFrame = true;
            ticks = 0;
            tickDelta = 0;
            stageTime = 0;
            overlay.dispose();
            flushEvents();
            if (restart) {
                  resetStats(savedStats);
                  this.score = 0;
                  displayedScore = score;
                  barValue = 0;
                  levelIndex = startLevel;
                  sector = startSector;
                  // Practice games get a single life.
                  lives = practice ? 1 : 3;
                  camera.resetState();
            }
            resetStats(roundStats);
            autoPilot = false;
            steering = false;
            MathUtil.zero(startPose);
            if (retry) {
                  setupStage();
            } else {
                  if (!restart) {
                        if (isFinalSector()) {
                              levelIndex++;
                              sector = 0;
                        } else {
                              sector++;
                        }
                  }
                  setupStage();
            }
            setAutoPilot(false);
            // Syncs the fixed-point heading to the camera so that key turning continues from the
            // camera's angle.
            heading = camera.angle << 10;
            // Camera center comes from the sector's pixel coordinates, converted to fixed point.
            camera.setCenter(levelData[2] << 10, levelData[3] << 10);
            camera.resetState();
            clearColors();
            overlay.map = this;
            board.restart();
            int limit = itemStats[13];
            hasBonus = itemStats[27] == 1;
            // With a stage limit of 1500 and a current score of 20000, goalScore is 21500; a limit
            // of 0 or less leaves no goal.
            if (limit > 0) {
                  goalScore = score + limit;
            } else {
                  goalScore = 0;
            }
            // Practice always sets a goal 1000 points ahead, overriding the stage limit.
            if (practice) {
                  goalScore = score + 1000;
            }
            title = Strings.lvlWord + " " + (levelIndex + 1) + " - "
                        + Strings.sectorWord
                        + (sector + 1);
            finished = false;
            startScore = score;
            barTarget = 0;
            currentTarget = -1;
            animFrame = 0;
            flashTimer = 0;
            animTimer = 0;
            nextSpawnTime = 0;
            penaltyTimer = 0;
            blinkTimer = 0;
            roundScore = 0;
            roundCombo = 0;
            bonusStart = 0;
            suspended = false;
            // Phase 4 hands control to the control panel until play begins; resetForRetry later
            // switches to phase 1.
            phase = 4;
            dirtyFlags = 255;
            spawnCounter = 0;
            controls.level = this;
            // Points the control panel at this level before it shows results.
            controls.showResults(restart);
            canvas.exitPending = false;
            canvas.canvas.addCommand(canvas.midlet.pauseCommand);
      }

      public final void resetForRetry() {
            // Enters live play; introPending stays set until updatePhase1 sees the board slow down
            // or 500 ticks pass.
            phase = 1;
            ticks = 0;
            tickDelta = 0;
            overlay.dispose();
            controls.clearNodes();
            camera.kick = itemStats[17];
            camera.setCenter(levelData[2] << 10, levelData[3] << 10);
            GameMidlet.playSound(3);
            introPending = true;
      }

      public final void playThrottledSound(int soundId) {
            int ms;
            // At most one sound per 250 ms: calls at 1000 ms and 1200 ms play once, and the next
            // call can play from 1251 ms.
            if ((ms = getScaledTicks()) - lastHudTick > 250) {
                  lastHudTick = ms;
                  GameMidlet.playSound(soundId);
            }
      }

      public final void handleCollision(Actor entity) {
            int state;
            // State 0 plays a throttled sound, states 1 and 3 play their own sounds, and state 2
            // also starts the penalty autopilot; in every case the board is told of the hit.
            if ((state = Actor.currentState(entity)) == 0) {
                  int ms;
                  if ((ms = getScaledTicks()) - lastHintTick > 250) {
                        lastHintTick = ms;
                        GameMidlet.playSound(12);
                  }
            } else if (state == 3) {
                  GameMidlet.playSound(18);
            } else if (state == 1) {
                  GameMidlet.playSound(17);
            } else if (state == 2) {
                  GameMidlet.playSound(19);
                  // 2000 steps of 10 ms is 20 seconds; updateHudBars turns the autopilot off when
                  // the timer runs out.
                  penaltyTimer = 2000;
                  setAutoPilot(true);
            }
            board.onHit(entity);
      }

      public final int getStatLimit() {
            return itemStats[19];
      }

      public final int scoreForSpeed(int phase, int limit) {
            if (phase > limit) {
                  return 0;
            }
            // Faster means more points: phase 0 gives 25100, phase 500 of 1000 gives 100 + 500 *
            // 25000 / 1000 = 12600, phase equal to the limit gives 100 and anything above it gives
            // 0.
            return 100 + (1000 - 1000 * phase / limit) * 25000 / 1000;
      }

      public final void loseRound() {
            // Stats are committed and merged before being cleared, so the lost round still counts
            // toward the totals.
            commitRoundStats();
            roundStats[0] = stageTime / 1000;
            accumulateStats(savedStats, roundStats);
            resetStats(roundStats);
            flushEvents();
            // When the camera cannot launch its active piece, its state is reset.
            if (!camera.launchActive(false)) {
                  camera.resetState();
            }
            board.updateTargets();
            phase = 2;
            ticks = 0;
            tickDelta = 0;
            // Lives are decremented here, which is why drawHud adds one back while phase is 2.
            lives--;
            controls.startSpin();
      }

      public final void winRound(boolean forceStageMinus, boolean isBonus) {
            // Winning fills the progress bar at once instead of letting it animate.
            barTarget = 100;
            barValue = 100;
            commitRoundStats();
            roundStats[0] = stageTime / 1000;
            accumulateStats(savedStats, roundStats);
            setAutoPilot(false);
            board.releaseAll();
            flushEvents();
            if (!camera.launchActive(false)) {
                  camera.resetState();
            }
            // Phase 3 hands drawing and updates to the control panel's countdown, with step
            // counters restarted.
            phase = 3;
            controls.startCountdown();
            ticks = 0;
            tickDelta = 0;
      }

      public final void updateTargets() {
            // Returns at once when no colors remain on the board, since pickColorInPlay would then
            // only return 0.
            if (activeColors == 0) {
                  return;
            }
            Entity active;
            // Replaces an active or pending piece whose color has left the board with a color that
            // is still in play.
            if ((active = camera.active) != null && !isColorInPlay(active)) {
                  camera.setActiveColor(pickColorInPlay());
            }
            Entity pending;
            if ((pending = camera.pending) != null && !isColorInPlay(pending)) {
                  camera.setPendingColor(pickColorInPlay());
            }
            // Fills every free launch slot with a random color in play.
            while (camera.isSlotFree()) {
                  camera.launchPiece(pickColorInPlay(), true, (byte) 4);
            }
      }

      public final void onEntityTouched(Entity entity) {
            if (entity == null) {
                  return;
            }
            Entity.step(entity);
            if (currentTarget >= 0) {
                  // Offset to the target center in fixed point; 14592 is 14.25 pixels << 10, so
                  // this is a square prefilter.
                  int dx = entity.worldX - (levelData[5 + currentTarget * 5] << 10);
                  int dy = entity.worldY - (levelData[6 + currentTarget * 5] << 10);
                  if (Math.abs(dx) < 14592 && Math.abs(dy) < 14592) {
                        int px = dx >> 5;
                        int py = dy >> 5;
                        // Shifting by 5 gives units of 1/32 pixel, and 207936 is 456 squared,
                        // which is 14.25 pixels, so this is a circle with the same radius as the
                        // prefilter.
                        if (px * px + py * py < 207936) {
                              roundStats[2]++;
                              // One hundred points per 600 points of round goal span, with a floor
                              // of 500 (200 in practice); a span of 60000 gives 10000.
                              int award = (goalScore - startScore) / 600 * 100;
                              if (practice) {
                                    if (award < 200) {
                                          award = 200;
                                    }
                              } else if (award < 500) {
                                    award = 500;
                              }
                              overlay.addText(Strings.bonusPrefix + award);
                              overlay.showLabels(levelData[5 + currentTarget * 5] << 10,
                                          levelData[6 + currentTarget * 5] << 10, 16776960, 0, 0, 40);
                              // Silent, so the HUD score rolls up to the new value.
                              addScore(award, true);
                              GameMidlet.playSound(15);
                              currentTarget = -1;
                              canvas.releaseEntity(entity);
                              return;
                        }
                  }
            }
            // A docked entity is consumed by the board, and nothing else is checked.
            if (board.tryDock(entity)) {
                  return;
            }
            board.steerAround(entity);
            // The entity stays alive while inside the playfield, with a 4352 (4.25-pixel) margin
            // only on the right and bottom; once outside, the round stats are committed and the
            // entity is released.
            if (entity.worldX >= 0 && entity.worldY >= 0
                        && entity.worldX - 4352 <= fixedWidth && entity.worldY - 4352 <= fixedHeight) {
                  return;
            }
            commitRoundStats();
            canvas.releaseEntity(entity);
      }

      public final void updateEntities() {
            for (NodeList node = eventQueue.head; node != null;) {
                  Entity shot = (Entity) node.value;
                  // The next link is taken first because onEntityTouched may release the current
                  // entity.
                  node = node.next;
                  onEntityTouched(shot);
            }
      }

      public final void checkRoundEnd() {
            // The round can end only with no entities in flight and the camera not in phase 1; an
            // idle board wins, and a board that can advance loses.
            if (eventQueue.size <= 0 && camera.phase != 1) {
                  if (board.isIdle()) {
                        winRound(true, false);
                        return;
                  }
                  if (board.canAdvance()) {
                        loseRound();
                  }
                  return;
            }
      }

      public final void updateProbes() {
            if (autoPilot && steering) {
                  Actor hit = null;
                  // Probes are cast perpendicular to the camera angle (angle minus 90 degrees).
                  int angle = camera.angle - 90;
                  int cos = camera.cachedTrig(true, angle);
                  int sin = camera.cachedTrig(false, angle);
                  // The left and right probe origins sit eight times the trig vector to either
                  // side of the center point.
                  int spanX = cos << 3;
                  int spanY = sin << 3;
                  // Half the width of image 1 in fixed point; the center point is pushed forward
                  // by it along the probe direction.
                  int halfW = canvas.imageWidths[1] >> 1 << 10;
                  MathUtil.setVec(centerPos, camera.centerX + (halfW * sin >> 10),
                              camera.centerY - (halfW * cos >> 10), 0);
                  MathUtil.setVec(leftProbe, centerPos[0] - spanX, centerPos[1] - spanY, 0);
                  MathUtil.setVec(rightProbe, centerPos[0] + spanX, centerPos[1] + spanY, 0);
                  MathUtil.setVec(probeDir, sin, -cos, 0);
                  // Starting search range of 1000 << 10; findNearest receives it in a one-element
                  // array.
                  probeRange[0] = 1024000;
                  Actor hitLeft;
                  if ((hitLeft = board.findNearest(leftProbe, probeDir, probeRange)) != null) {
                        hit = hitLeft;
                  }
                  Actor hitRight;
                  // A hit from the right probe takes priority over one from the left.
                  if ((hitRight = board.findNearest(rightProbe, probeDir, probeRange)) != null) {
                        hit = hitRight;
                  }
                  if (hit == null) {
                        // With no hit, the range is set so that the forward point lies 100 << 20
                        // divided by the direction length along the probe direction.
                        probeRange[0] = 104857600 / MathUtil.length(probeDir);
                  }
                  forwardPos[0] = centerPos[0] + (probeDir[0] * probeRange[0] >> 10);
                  forwardPos[1] = centerPos[1] + (probeDir[1] * probeRange[0] >> 10);
                  forwardPos[2] = 0;
                  steering = true;
                  int halfSpanX = spanX >> 1;
                  int halfSpanY = spanY >> 1;
                  // Addition binds tighter than the shift, so each corner is computed in fixed
                  // point and then converted to pixels.
                  corners[0][0] = leftProbe[0] + halfSpanX >> 10;
                  corners[0][1] = leftProbe[1] + halfSpanY >> 10;
                  corners[1][0] = rightProbe[0] - halfSpanX >> 10;
                  corners[1][1] = rightProbe[1] - halfSpanY >> 10;
                  corners[2][0] = forwardPos[0] + cos >> 10;
                  corners[2][1] = forwardPos[1] + sin >> 10;
                  corners[3][0] = forwardPos[0] - cos >> 10;
                  corners[3][1] = forwardPos[1] - sin >> 10;
                  return;
            }
      }

      // Animates the current bonus target, or randomly picks a new one
      public final void updateSpawns() {
            if (currentTarget >= 0) {
                  animTimer += tickDelta;
                  // Advances the target animation every 50 steps (500 ms), cycling frames 0, 1 and
                  // 2.
                  if (animTimer >= 50) {
                        animTimer -= 50;
                        animFrame++;
                        if (animFrame >= 3) {
                              animFrame = 0;
                        }
                  }
                  // A shown target expires 1000 steps (10 s) after it spawned.
                  if (ticks > nextSpawnTime) {
                        GameMidlet.playSound(14);
                        currentTarget = -1;
                        return;
                  }
            } else if (score < goalScore
                        && levelData[4] > 0
                        && ticks - nextSpawnTime > itemStats[20]
                        && GameView.randomInt(itemStats[20]) == 0) {
                  // Up to twice the slot count in random tries; a slot whose progress threshold is
                  // above the board's progress percent is skipped.
                  int loopCount = levelData[4] << 1;
                  for (int tries = 0; tries < loopCount; tries++) {
                        pickedIndex = GameView.randomInt(levelData[4]);
                        currentTarget = pickedIndex;
                        int progress;
                        if (levelData[7 + currentTarget * 5 + 0] != 0
                                    && (progress = board.getProgressPercent()) < levelData[7
                                                + currentTarget * 5 + 0]) {
                              currentTarget = -1;
                              continue;
                        }
                        if (currentTarget >= 0) {
                              GameMidlet.playSound(13);
                              nextSpawnTime = ticks + 1000;
                              animFrame = 0;
                              animTimer = 0;
                              return;
                        }
                  }
            }
      }

      public final void updatePhase1() {
            Entity launched;
            // A piece the camera has just launched joins the flight queue, and the free slots are
            // refilled.
            if ((launched = camera.takeActive()) != null) {
                  Actor.appendTo(launched, eventQueue);
                  updateTargets();
            }
            // Movement and board interaction run once per 10 ms step, so a call with 3 steps
            // processes three times.
            for (int i = 0; i < tickDelta; i++) {
                  updateEntities();
                  board.feedChain();
                  board.releaseMovers();
                  board.updateTrail();
                  board.pushBack();
            }
            board.tick(tickDelta);
            updateSpawns();
            if (introPending) {
                  // The intro lasts until the board reports slowing, or 500 steps at most.
                  if (board.isSlowed() || ticks > 500) {
                        introPending = false;
                  }
            }
            // Fires once per round, when the bar has finished filling and the score has reached
            // the goal; practice wins at once, while other rounds pause the board and end through
            // checkRoundEnd.
            if (!finished && barValue == 100 && score >= goalScore) {
                  flashTimer = 224;
                  GameMidlet.playSound(39);
                  if (practice) {
                        winRound(true, false);
                  } else {
                        finished = true;
                        board.setPaused(true);
                        if (!hasBonus) {
                              board.activateAll();
                        }
                  }
                  if (!hasBonus) {
                        GameMidlet.playSound(12);
                  }
            }
            int span;
            // Bar target is the percent of the goal span earned: span 10000 with 2500 left gives
            // 75.
            if ((span = goalScore - startScore) > 0) {
                  int left;
                  if ((left = goalScore - score) < 0) {
                        left = 0;
                        // Once the score passes the goal with exactly two colors left, the tick is
                        // recorded, and 3000 steps (30 s) later several item stats are
                        // overwritten.
                        if (bonusStart == 0) {
                              if (activeColors == 2) {
                                    bonusStart = ticks;
                              }
                        } else if (ticks - bonusStart >= 3000) {
                              itemStats[22] = 500;
                              itemStats[23] = 0;
                              itemStats[24] = 0;
                              itemStats[25] = 0;
                              itemStats[11] = 1;
                        }
                  }
                  barTarget = 100 - 100 * left / span;
            }
            checkRoundEnd();
            // Launch slots are refilled only after the first 50 steps of the phase.
            if (ticks > 50) {
                  updateTargets();
            }
      }

      // Delegates to ControlPanel
      public final void updatePhase2() {
            controls.update(tickDelta);
      }

      public final void updatePhase3() {
            controls.update(tickDelta);
      }

      public final void updatePhase4() {
            controls.update(tickDelta);
      }

      public final void updateHudBars() {
            if (displayedScore != score) {
                  dirtyFlags |= 4;
                  if (displayedScore < score) {
                        // The displayed score rolls up faster for larger gaps: a gap of 1000 over
                        // one step adds 2 + 20 = 22, and overshoot is clamped back to the score.
                        displayedScore += tickDelta * (2 + (score - displayedScore) / 50);
                  }
                  if (displayedScore > score) {
                        displayedScore = score;
                  }
            }
            if (barValue != barTarget) {
                  dirtyFlags |= 1;
                  if (barValue > barTarget) {
                        // The bar moves one percent per step toward its target, never past it.
                        barValue = Math.max(barValue - tickDelta, barTarget);
                  } else {
                        barValue = Math.min(barValue + tickDelta, barTarget);
                  }
            }
            if (flashTimer > 0) {
                  dirtyFlags |= 1;
                  flashTimer -= tickDelta;
                  if (flashTimer <= 0) {
                        flashTimer = 0;
                  }
            }
            if (blinkTimer > 0) {
                  dirtyFlags |= 2;
                  blinkTimer -= tickDelta;
                  if (blinkTimer <= 0) {
                        blinkTimer = 0;
                  }
            }
            if (penaltyTimer > 0) {
                  penaltyTimer -= tickDelta;
                  // When the penalty runs out, the autopilot is switched off.
                  if (penaltyTimer <= 0) {
                        penaltyTimer = 0;
                        setAutoPilot(false);
                  }
            }
      }

      // Advances the game in steps of 10 ms, at most 6 steps per call
      public final void tick(int delta) {
            // While frozenTicks is nonzero, time does not advance and the delta is discarded.
            if (frozenTicks != 0) {
                  return;
            }
            tickAccumulator += delta;
            // Below 10 ms, time is only accumulated, but phase 1 still adds the delta to stageTime
            // so that each millisecond is counted once.
            if (tickAccumulator < 10) {
                  if (phase == 1) {
                        stageTime += delta;
                  }
                  return;
            }
            // Whole 10 ms steps, capped at 6: a delta of 25 gives 2 steps, and 120 gives 6; the
            // remainder is discarded when the accumulator is reset.
            tickDelta = Math.min(tickAccumulator / 10, 6);
            tickAccumulator = 0;
            ticks += tickDelta;
            camera.update(tickDelta);
            overlay.scrollBy(tickDelta);
            switch (phase) {
                  case 1:
                        stageTime += delta;
                        updatePhase1();
                        break;
                  case 2:
                        updatePhase2();
                        break;
                  case 3:
                        updatePhase3();
                        break;
                  case 4:
                        updatePhase4();
                        break;
                  default:
                        break;
            }
            if (autoPilot) {
                  updateProbes();
            }
            updateHudBars();
      }

      public final void drawNumber(Graphics g, int value, int[][] clip, int x, int y, boolean rightAlign) {
            // Counts decimal digits, so 0..9 gives 1 and 1234 gives 4.
            int digits = 1;
            for (int rest = value; rest > 9; rest /= 10) {
                  digits++;
            }
            if (rightAlign) {
                  // Each glyph takes the digit width plus 1 pixel, so right alignment moves x left
                  // by the width of the whole number.
                  x -= (canvas.imageWidths[7] + 1) * digits;
            }
            int drawY = y;
            for (int pos = digits - 1; pos >= 0; --pos) {
                  int place = 1;
                  for (int p = 0; p < pos; ++p) {
                        place *= 10;
                  }
                  int digit = value / place;
                  value %= place;
                  int dx = x + (canvas.imageWidths[7] + 1) * (digits - pos - 1);
                  // Each digit is drawn from the font strip at column digit times the glyph width.
                  GameView.drawClipped(g, canvas.fontImage, clip, dx, drawY,
                              canvas.imageWidths[7], canvas.imageHeights[7], digit * canvas.imageWidths[7],
                              0, 0);
            }
      }

      public final void drawHud(Graphics g) {
            Image background = canvas.backgroundImage;
            // Any flag in the low eight bits draws the full HUD background, and every section
            // below then redraws.
            if ((dirtyFlags & 255) != 0) {
                  g.drawImage(background, hudRect[0][0], hudRect[0][1], Graphics.TOP | Graphics.LEFT);
            }
            if ((dirtyFlags & 255) != 0 || (dirtyFlags & 2) != 0) {
                  if ((dirtyFlags & 255) == 0) {
                        GameView.drawClipped(g, background, hudRect, 33, 7, 20, 6, 33, 7, 0);
                  }
                  // Shows reserve lives (one fewer than lives); loseRound has already decremented
                  // during phase 2, so one is added back.
                  int value = lives - 1;
                  if (phase == 2) {
                        value++;
                  }
                  // While blinking, the digit is hidden whenever bit 4 of the timer is set, so it
                  // toggles every 16 steps.
                  if ((blinkTimer >> 4 & 1) == 0) {
                        scratchRect[0][0] = hudRect[0][0] + 33;
                        scratchRect[0][1] = hudRect[0][1] + 7;
                        scratchRect[1][0] = 20;
                        scratchRect[1][1] = 6;
                        drawNumber(g, value, scratchRect, 0, 0, false);
                  }
            }
            if ((dirtyFlags & 255) != 0 || (dirtyFlags & 4) != 0) {
                  if ((dirtyFlags & 255) == 0) {
                        GameView.drawClipped(g, background, hudRect, 75, 7, 46, 6, 75, 7, 0);
                  }
                  scratchRect[0][0] = hudRect[0][0] + 75;
                  scratchRect[0][1] = hudRect[0][1] + 7;
                  scratchRect[1][0] = 46;
                  scratchRect[1][1] = 6;
                  // Right-aligned against the right edge of the 46-pixel score box.
                  drawNumber(g, displayedScore, scratchRect, scratchRect[1][0], 0, true);
            }
            if ((dirtyFlags & 255) != 0 || (dirtyFlags & 1) != 0) {
                  if ((dirtyFlags & 255) == 0) {
                        GameView.drawClipped(g, background, hudRect, 47, 7, 23, 6, 47, 7, 0);
                  }
                  int width = barValue;
                  // While flashing, the bar is drawn empty on alternate 32-step intervals.
                  if ((flashTimer >> 5 & 1) != 0) {
                        width = 0;
                  }
                  // A black box covers the unfilled part, growing left from x offset 70: a bar at
                  // 60 hides 23 * 40 / 100 = 9 pixels.
                  scratchRect[1][0] = 23 * (100 - width) / 100;
                  scratchRect[1][1] = 6;
                  scratchRect[0][0] = hudRect[0][0] + 70 - scratchRect[1][0];
                  scratchRect[0][1] = hudRect[0][1] + 7;
                  if (scratchRect[1][0] > 0) {
                        g.setClip(scratchRect[0][0], scratchRect[0][1], scratchRect[1][0],
                                    scratchRect[1][1]);
                        g.setColor(0);
                        g.fillRect(scratchRect[0][0], scratchRect[0][1], scratchRect[1][0],
                                    scratchRect[1][1]);
                  }
            }
            // All flags are cleared once the HUD is drawn.
            dirtyFlags = 0;
      }

      public final void drawEntities(Graphics g) {
            for (NodeList node = eventQueue.head; node != null;) {
                  Entity shot = (Entity) node.value;
                  node = node.next;
                  Entity.drawQueued(g, shot, clipRect);
            }
      }

      public final void drawTarget(Graphics g) {
            if (currentTarget >= 0) {
                  int imgW = canvas.imageWidths[3];
                  int imgH = canvas.imageHeights[3];
                  // Target coordinates are playfield pixels, offset by the clip origin and
                  // centered on the arrow image for the current frame.
                  g.drawImage(canvas.arrowImages[animFrame],
                              levelData[5 + currentTarget * 5] - (imgW >> 1) + clipRect[0][0],
                              levelData[6 + currentTarget * 5] - (imgH >> 1) + clipRect[0][1], Graphics.TOP | Graphics.LEFT);
            }
      }

      public final void drawGoal(Graphics g) {
            int imgW = canvas.imageWidths[2];
            int imgH = canvas.imageHeights[2];
            // The goal icon, chosen by board.level, is centered on levelData[28] and [29].
            g.drawImage(canvas.iconImages[board.level],
                        levelData[28] - (imgW >> 1) + clipRect[0][0],
                        levelData[29] - (imgH >> 1) + clipRect[0][1], Graphics.TOP | Graphics.LEFT);
      }

      // Draws the play field during phase 1
      public final void drawRace(Graphics g) {
            drawMap(g);
            drawGoal(g);
            if (steering) {
                  // Corner points are playfield pixels, so the HUD height is added to place them
                  // on screen; 65280 is pure green.
                  int lineOffset = canvas.imageHeights[0];
                  g.setColor(65280);
                  int idx;
                  for (idx = 0; idx < 3; ++idx) {
                        g.drawLine(corners[idx][0], corners[idx][1] + lineOffset,
                                    corners[idx + 1][0], corners[idx + 1][1] + lineOffset);
                  }
                  // After the loop idx is 3, so this last line closes the outline from corner 0 to
                  // corner 3.
                  g.drawLine(corners[0][0], corners[0][1] + lineOffset,
                              corners[idx][0], corners[idx][1] + lineOffset);
            }
            if (!CanvasSize.lowDetail) {
                  board.render(g);
            }
            drawTarget(g);
            camera.render(g, clipRect, !autoPilot);
            drawEntities(g);
      }

      // Draws the HUD and the current phase
      public final void render(Graphics g) {
            drawHud(g);
            // Everything after the HUD is clipped to the playfield.
            g.setClip(clipRect[0][0], clipRect[0][1], clipRect[1][0], clipRect[1][1]);
            switch (phase) {
                  case 1:
                        drawRace(g);
                        break;
                  case 2:
                  case 3:
                  case 4:
                        controls.drawByState(g);
                        break;
                  default:
                        break;
            }
            overlay.render(g);
      }

      public final void drawMap(Graphics g) {
            int mapIndex = this.levelData[0];
            canvas.paintBuffer(g, mapIndex, clipRect[0][0], clipRect[0][1]);
      }

      public final void onKeyInput(int pressed, int held, int repeated, int dt) {
            // With cheats on, bit 65536 wins the current sector and bit 32768 jumps to the final
            // sector before winning.
            if (GameMidlet.cheatsEnabled && (phase == 4 || phase == 1)) {
                  if ((pressed & 65536) != 0) {
                        if (phase == 4) {
                              overlay.dispose();
                        }
                        controls.onKey(16, 0, 0, 0);
                        winRound(true, false);
                        return;
                  }
                  if ((pressed & 32768) != 0) {
                        if (phase == 4) {
                              overlay.dispose();
                        }
                        sector = levelHeader[1] - 1;
                        controls.onKey(16, 0, 0, 0);
                        winRound(true, false);
                        return;
                  }
            }
            if (phase == 1) {
                  // In live play, bits 65 swap the pending piece, and bits 528 launch the active
                  // one only when board.isBehind allows; both return before any heading change.
                  if ((pressed & 65) != 0) {
                        camera.swapPending(true);
                        return;
                  }
                  if ((pressed & 528) != 0) {
                        if (!board.isBehind()) {
                              return;
                        }
                        if (camera.launchActive(true)) {
                              GameMidlet.playSound(10);
                        }
                        return;
                  }
            } else {
                  controls.onKey(pressed, held, repeated, dt);
            }
            if ((pressed & 260) != 0 || (held & 260) != 0) {
                  // Turns at 92160 (90 << 10) per second of held input: a 50 ms frame adds 4608,
                  // which is 4.5 degrees.
                  heading += dt * 92160 / 1000;
            }
            if ((pressed & 1032) != 0 || (held & 1032) != 0) {
                  heading -= dt * 92160 / 1000;
            }
            if ((pressed & 4098) != 0) {
                  // 184320 is 180 << 10, so this flips the view around.
                  heading += 184320;
            }
            // Wraps the heading into [0, 368640); the camera is updated only when the whole-degree
            // angle changes.
            while (heading < 0) {
                  heading += 368640;
            }
            while (heading >= 368640) {
                  heading -= 368640;
            }
            if (heading >> 10 != camera.angle) {
                  camera.setAngle(heading >> 10);
            }
      }

      public final void countColor(Actor e, boolean add) {
            int color = e.colorIndex;
            if (add) {
                  // The first piece of a color puts it in play, and removing its last piece takes
                  // it out.
                  if (colorCounts[color] == 0) {
                        activeColors++;
                  }
                  colorCounts[color]++;
                  return;
            }
            colorCounts[color]--;
            if (colorCounts[color] == 0) {
                  activeColors--;
            }
      }

      public final void clearColors() {
            for (int i = 0; i < 6; i++) {
                  colorCounts[i] = 0;
            }
            activeColors = 0;
      }

      public final boolean isColorInPlay(Actor e) {
            int color = e.colorIndex;
            if (colorCounts[color] != 0) {
                  return true;
            }
            return false;
      }

      // Picks a random color among those that are in use
      public final int pickColorInPlay() {
            int color = 0;
            if (activeColors > 0) {
                  int pick = GameView.randomInt(activeColors);
                  // Walks to the pick-th color with a nonzero count: with counts at indices 1 and
                  // 3 and pick 1, index 1 uses up the pick and the loop stops at 3. The result is
                  // 0 when no color is in play and never above 5.
                  for (; color < 5 && (colorCounts[color] == 0 || pick > 0); color++) {
                        if (colorCounts[color] > 0) {
                              pick--;
                        }
                  }
            }
            return color;
      }

      // Converts raw item stats to fixed-point values for the given scale
      public final void computeScales(int[] params, int[] path, int rate) {
            if (params[19] == 0) {
                  // When unset, index 19 is derived from index 13 and path[25], rounded to a
                  // multiple of 5: 13 = 1000 and path[25] = 2 give (70 + 4) / 5 * 5 = 70.
                  params[19] = (35 * params[13] / 1000 * path[25] + 4) / 5 * 5;
            }
            if (params[9] != 0) {
                  // Index 8 is derived from the raw index 1, so it must come before index 1 is
                  // converted.
                  params[8] = (params[1] << 10) / params[9];
            }
            params[0] = (params[0] << 10) / (rate * 100 / 100);
            params[2] = (params[2] << 10) / (rate * 100 / 100);
            params[10] = (params[10] << 10) / (rate * 100 / 100);
            params[1] = (params[1] << 10) / rate;
            params[11] = (params[11] << 10) / rate;
            params[12] = (params[12] << 10) / rate;
            params[16] = (params[16] << 10) / rate;
            params[17] = (params[17] << 10) / rate;
            // Halved, with a floor of 1024 (1.0 in fixed point).
            params[8] = Math.max(1024, params[8] >> 1);
            // Speed-like values are scaled by 870/1024 (about 0.85) when path[25] exceeds 1, and
            // by 819/1024 (about 0.8) otherwise.
            int ratio = path[25] > 1 ? 870 : 819;
            params[1] = params[1] * ratio >> 10;
            params[16] = params[16] * ratio >> 10;
            params[11] = params[11] * ratio >> 10;
            params[12] = params[12] * ratio >> 10;
            // Raised by a quarter and then by 1.8: 70 becomes 87 and then 156.
            params[19] += params[19] >> 2;
            params[19] = params[19] * 180 / 100;
      }
}
