import javax.microedition.lcdui.Graphics;

/**
 * The GameBoard class manages the tile chain gameplay.
 * Handles tile spawning, collision detection, and chain management.
 */
public final class GameBoard {

    // Reference to parent view
    public static GameView canvas;
    
    // Reference to current game for score/combo tracking
    public static RaceLevel game;

    // Level configuration parameters
    public int[] levelParams = new int[29];

    // Vector scratch arrays
    public int[] vecA;
    public int[] vecB;
    public int[] vecC;
    public int[] distOut;

    // Node lists for entities
    public NodeList movers;      // Projectiles in flight
    public NodeList tiles;       // Tiles on the path
    public NodeList reserve;     // Reserve tiles waiting to be added

    // Scaling factors (calculated from level)
    public static int bumpSize;
    public static int dragScale;
    public static int decelRate;
    public static int minPush;
    public static int accelRate;
    public static int maxSpan;
    public static int lowThreshold;

    // Path points arrays
    public int[] pathPoints;
    public int pointCount;
    public int endPos;
    public int trackLength;

    // Cooldown timers for special spawns
    public int[] cooldowns;

    // Active timers
    public int delayTimer;    // Holds the lead tile in place
    public int lockTimer;     // Slows the chain
    public int bonusTimer;    // Pushes the chain back

    // Chain state
    public int moveCount;     // Total moves made
    public int accel;         // Current acceleration
    public int speed;         // Current chain speed
    public int leadPos;       // Position of lead tile (in world position << 10)
    public int threshold;     // Gameplay threshold position
    public int trackIndex;

    // Danger level (0-4 based on distance to end)
    public int level;

    // Sound state
    public int nextEvent;
    public int lastHint;

    // Game state flags
    public boolean busy;      // Tiles are popping
    public boolean ready;     // Chain is being pushed back
    public boolean paused;    // Game paused
    public boolean stuck;     // A special tile fired during the current pop

    // Alert flags for score popup
    public boolean[] alerts;

    // Progress tracking
    public int progress;      // Position of the last tile
    public int lastPos;       // Position of the last popped tile

    /**
     * Constructor - initializes the game board
     */
    public GameBoard(GameView canvas) {
        cooldowns = new int[4];
        alerts = new boolean[4];

        vecA = new int[3];
        vecB = new int[3];
        vecC = new int[3];
        distOut = new int[1];

        pathPoints = null;
        pointCount = 0;
        endPos = 0;
        trackLength = 0;
        movers = new NodeList();
        tiles = new NodeList();
        reserve = new NodeList();

        GameBoard.canvas = canvas;
        init();
    }

    /**
     * Initialize game state
     */
    public final void init() {
        releaseAll();
    }

    /**
     * Initialize scale values based on level geometry
     */
    public static final void initScales(RaceLevel game) {
        GameBoard.game = game;

        // Get scale from game
        int scale = game.scale;

        // Calculate geometry factor based on path type
        int geometryFactor;
        if ( game.levelData[25] > 1) {
            geometryFactor = 870; // ~0.85
        } else {
            geometryFactor = 819; // ~0.8
        }

        // Initialize scaling factors
        bumpSize = Math.max(1, ((geometryFactor * 1024) / 1024 << 10) / scale);
        dragScale = Math.max(1, ((geometryFactor * 1536) / 1024 << 10) / scale);
        decelRate = Math.max(1, ((geometryFactor * 102) / 1024 << 10) / scale);
        minPush = Math.max(1, ((geometryFactor * 512) / 1024 << 10) / scale);
        accelRate = Math.max(1, ((geometryFactor * 5) / 1024 << 10) / scale);
        // With scale 1024, maxSpan is 65536 and lowThreshold is 51200, which is 50 path points.
        maxSpan = (1 << 26) / scale;
        lowThreshold = (50 << 20) / scale;
    }

    /**
     * Release all entities
     */
    public final void releaseAll() {
        // Release all tiles
        NodeList node = tiles.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;
            removeTile(tile);
        }

        // Release all reserve tiles
        node = reserve.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;
            removeTile(tile);
        }

        // Release all projectiles
        node = movers.head;
        while (node != null) {
            Entity proj = (Entity) node.value;
            node = node.next;
            releaseMover(proj);
        }

        // Clear the lists
        NodeList.clear(movers);
        NodeList.clear(tiles);
        NodeList.clear(reserve);
    }

    /**
     * Set the current path
     */
    public final void setTrack(int id, int[] levelData, int trackIndex) {
        // The path goes first because threshold is derived from trackLength. id is passed as the
        // point count.
        setPathPoints(canvas.getPathPoints(trackIndex), id);
        this.levelParams = levelData;
        this.trackIndex = trackIndex;
        this.threshold = trackLength - this.levelParams[0];

        // A levelParams[0] of zero or less would put threshold at or past trackLength. It is
        // clamped to one point before the end, which keeps the divisors in updateTrail and
        // setProgress above zero.
        if (this.threshold >= trackLength) {
            this.threshold = trackLength - 1024;
        }
    }

    /**
     * Restart the level with fresh state
     */
    public final void restart() {
        nextEvent = 0;
        // Moving lastHint a million scaled ticks back lets the first end-of-track warning play at
        // once.
        lastHint = game.getScaledTicks() - 1000000;
        lastPos = 0;

        // Initialize special tile cooldown timestamps
        for (int id = 0; id < 4; id++) {
            // Setting the cooldowns 1000 ticks back lets any special with a chance under 1000
            // appear right away.
            cooldowns[id] = game.ticks - 1000;
        }

        level = 0;
        releaseAll();

        // Spawn initial tiles
        int init = levelParams[4];
        // An initial count of 0 spawns 10 tiles, but moveCount still starts from levelParams[4].
        if (init == 0) {
            init = 10;
        }
        for (int id = 0; id < init; id++) {
            spawnChip();
        }

        delayTimer = 0;
        lockTimer = 0;
        bonusTimer = 0;
        moveCount = levelParams[4];
        paused = false;
        leadPos = 0;
        ready = false;
        accel = levelParams[12];
        speed = 0;
        progress = 0;

        // Calculate initial speed
        updateSpeed();
    }

    /**
     * Calculate current chain speed
     */
    public final void updateSpeed() {
        int lookahead = levelParams[2];
        int c = trackLength;

        // Calculate speed based on position
        int k = (c >> 5) * (lookahead >> 5) / 100;
        // Once leadPos is above 0, k is reduced by the lead's share of the track in 1/1024 units.
        // When that uses k up, speed falls back to the base speed.
        if (leadPos > 0 && (k -= (leadPos << 10) / c) <= 0) {
            // Use base speed if beyond lookahead
            speed = levelParams[1];
            return;
        }

        // Calculate speed using curve
        int m = 20480 + levelParams[1];
        // This is the root of a quadratic in k. m is shifted by 5 before squaring to stay within
        // int, and the root is shifted back by 5.
        int disc = MathUtil.sqrt(((m >> 5) * m >> 5) - (-20 * k << 2));
        int result1 = -m + (disc << 5) >> 1;

        // Scale speed
        int scale;
        if (game.levelData[25] > 1) {
            scale = 870; // ~0.85
        } else {
            scale = 819; // ~0.8
        }

        result1 += (18 << 20) / game.scale;
        // The gain is scaled by 102/1024 and the geometry factor, then added to the base speed.
        speed = levelParams[1] + (result1 * 102 >> 10) * scale / 1024;
    }

    /**
     * Update all projectile targets when speed changes
     */
    public final void updateTargets() {
        NodeList node = movers.head;
        while (node != null) {
            Entity proj = (Entity) node.value;
            node = node.next;
            releaseMover(proj);
        }

        // Update pull strength for tiles
        node = tiles.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;
            // anchorX becomes speed / 256, so a speed of 1024 gives 4.
            tile.anchorX = speed << 2 >> 10;
        }
    }

    /**
     * Release a projectile
     */
    public final void releaseMover(Entity proj) {
        if (proj == null) {
            return;
        }
        canvas.releaseState(proj);
    }

    /**
     * Remove a tile and release its resources
     */
    public final void removeTile(Actor tile) {
        if (tile == null) {
            return;
        }
        // Release resources
        Entity attachState = tile.carried;
        // A carried projectile that is still in movers is run once more through launchMover before
        // it is released.
        if (attachState != null) {
            // Eject from host
            Entity.reset(attachState);
            Object node = NodeList.removeNode(movers, null, null, attachState);
            if (node != null) {
                launchMover(attachState);
            }
        }

        releaseMover(attachState);
        Actor.setNeighborFlag(tile, false);
        canvas.releaseEntity(tile);
    }

    /**
     * Count consecutive tiles of same type starting from base
     */
    public final int findRun(Actor base, int type, Actor[] output) {
        // Check base tile type
        if (base.colorIndex != type) {
            return 0;
        }

        // The count includes base. output is written only when base matches, so callers must check
        // for 0 first.
        int count = 1;
        Actor left = base;
        Actor tile;

        // Count leftward
        while ((tile = Actor.getPrev(left, true)) != null && tile.colorIndex == type) {
            left = tile;
            count++;
        }

        // Count rightward
        Actor right = base;
        while ((tile = Actor.getNext(right, true)) != null && tile.colorIndex == type) {
            right = tile;
            count++;
        }

        output[0] = left;
        output[1] = right;
        return count;
    }

    /**
     * Pop idle tiles near the given tile.
     */
    public final void collectMatches(Actor base) {
        NodeList node = tiles.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;
            // Only idle tiles within 51 << 8 (13056) of base pop. They are recorded in
            // game.sprites so tryClearRun can copy the final combo offset to them.
            if (tile.mode == 0 && Actor.isNear(tile, base, 51 << 8)) {
                Actor.setOffset(tile, game.comboCount, game.maxCombo);
                game.sprites[game.spawnCounter++] = tile;
                awardChip(tile);
            }
        }
    }

    /**
     * Handle collision event based on TileTag
     */
    public final void onHit(Actor tile) {
        int tag = Actor.currentState(tile);
        // alerts has four entries, so tag must be 0 to 3.
        alerts[tag] = true;

        if (tag == 0) {
            // Type 0: pop nearby tiles
            collectMatches(tile);
        } else if (tag == 3) {
            // Type 3: push the chain back
            if (tiles.size > 0) {
                bonusTimer = 150;
            }
        } else if (tag == 1) {
            // Type 1: slow the chain
            if (lockTimer < 1000) {
                // Only a lock below 1000 is refreshed, so a longer lock set by setPaused is not
                // shortened.
                lockTimer = 800;
            }
        }
    }

    /**
     * Start popping every idle tile
     */
    public final void activateAll() {
        NodeList node = tiles.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;
            if (tile.mode == 0) {
                tile.mode = 1;
                game.countColor(tile, false);
            }
        }
    }

    /**
     * Get current progress percentage
     */
    public final int getProgressPercent() {
        int pct;
        // Example: progress 102400 of 204800 gives 50.
        return pct = progress * 100 / trackLength;
    }

    /**
     * Award score for popping a tile
     */
    public final void awardChip(Actor tile) {
        // Tiles already popping are skipped, so a tile reached both by the run and by a nearby pop
        // scores only once.
        if (tile.mode > 0) {
            return;
        }

        game.countColor(tile, false);
        game.roundStats[1]++;
        game.coinCount++;
        // World coordinates are summed so showScore can place its label at the average position.
        game.hitCount += tile.worldX;
        game.missCount += tile.worldY;
        lastPos = tile.heading;
        Actor.markMoving(tile);

        // Any state other than 4 triggers the game's collision handling, and stuck then keeps
        // showScore silent.
        int host = Actor.currentState(tile);
        if (host != 4) {
            game.handleCollision(tile);
            stuck = true;
        }
    }

    /**
     * Show score popup and update statistics
     */
    public final void showScore(Actor tile, int count, int chain, int x, byte roll) {
        if (count == 0) {
            return;
        }

        // Calculate base score
        int points = count * 10 + x + chain * 100;

        // Calculate bonus for round score
        boolean tile3 = false;
        // From a round score of 5 on, a clear with no chain gains 100 plus 10 per extra step, so a
        // round score of 7 adds 120.
        if (game.roundScore > 4 && chain == 0) {
            tile3 = true;
            int orbs = (game.roundScore - 5) * 10 + 100;
            points += orbs;
            game.roundCombo += orbs;
        }

        game.maxCombo += points;
        game.addScore(points, true);

        // Update statistics
        if (chain > 0) {
            game.roundStats[4]++;
        }
        if (x > 0) {
            game.roundStats[3]++;
        }

        // Build score popup
        String t = "+" + points;
        game.overlay.addText(t);

        if (chain > 0) {
            String info = Strings.comboLabel + (chain + 1);
            game.overlay.addText(info);
        }

        if (x > 0) {
            // A roll above 2 picks the large label, exactly 2 the medium one, and anything lower
            // the small one.
            if (roll > 1) {
                if (roll > 2) {
                    String gap = Strings.coinLarge;
                    game.overlay.addText(gap);
                } else {
                    String gap = Strings.coinMedium;
                    game.overlay.addText(gap);
                }
            } else {
                String gap = Strings.coinSmall;
                game.overlay.addText(gap);
            }
        }

        if (tile3) {
            String chainStr = Strings.bonusLabel + game.roundScore;
            game.overlay.addText(chainStr);
        }

        // Add alert messages
        if (alerts[1]) {
            String alert = Strings.alertOne;
            game.overlay.addText(alert);
        }
        if (alerts[3]) {
            String back = Strings.alertThree;
            game.overlay.addText(back);
        }
        if (alerts[2]) {
            String label = Strings.alertTwo;
            game.overlay.addText(label);
        }

        // Show labels at the average position of the popped tiles
        int color = GameView.markerColors[tile.colorIndex];
        // count is not zero here, so the average cannot divide by zero.
        int avgX = game.hitCount / count;
        int avgY = game.missCount / count;
        game.overlay.showLabels(avgX, avgY, color, 0, 0, 40);

        // Play appropriate sound
        if (!stuck) {
            if (x > 0) {
                GameMidlet.playSound(37);
            } else if (tile3 && game.roundScore >= 5) {
                GameMidlet.playSound(27);
            } else {
                GameMidlet.playSound(32);
            }
        }
    }

    /**
     * Try to clear a run of matching tiles
     */
    public final boolean tryClearRun(Actor projectile) {
        Actor[] tileData = new Actor[2];

        stuck = false;

        int type = projectile.offsetX;
        int count = findRun(projectile, projectile.colorIndex, tileData);
        Actor start = tileData[0];
        Actor end = tileData[1];

        if (count >= 3) {
            // Valid run - pop all tiles
            game.coinCount = 0;
            game.hitCount = 0;
            game.missCount = 0;
            game.comboCount = type;
            game.maxCombo = projectile.offsetY;
            game.spawnCounter = 0;
            for (int i = 0; i < 4; i++) {
                alerts[i] = false;
            }

            int z = 0;
            byte eff = 0;
            Actor ghost;
            Actor tile;

            // First pass: collect stats and pop tiles
            ghost = Actor.getPrev(start, false);
            Actor zoom = end;
            while (zoom != ghost) {
                if (zoom.flags[1]) {
                    zoom.flags[1] = false;
                    game.roundScore++;
                }
                awardChip(zoom);
                z += zoom.gapBonus;
                if (zoom.states[3] > eff) {
                    eff = zoom.states[3];
                }
                Actor.setGapBonus(zoom, 0, (byte) 0);
                zoom = Actor.getPrev(zoom, false);
            }
            showScore(projectile, game.coinCount, type, z, eff);

            // Update max chain stats
            if (game.comboCount > game.roundStats[5] || (game.comboCount == game.roundStats[5] && game.maxCombo >= game.roundStats[6])) {
                game.roundStats[5] = game.comboCount;
                game.roundStats[6] = game.maxCombo;
            }

            // Second pass: copy offset to popped tiles
            tile = end;
            while (tile != ghost) {
                Actor.setOffset(tile, type, game.maxCombo);
                tile = Actor.getPrev(tile, false);
            }
            // Copy offset to linked tiles
            for (int i = 0; i < game.spawnCounter; i++) {
                Actor.setOffset(game.sprites[i], type, game.maxCombo);
            }
            game.spawnCounter = 0;

            game.comboCount = 0;
            game.maxCombo = 0;
            return true;
        }
        return false;
    }

    /**
     * Set pause state
     */
    public final void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }

        // Beyond half the track, both timers are reloaded from the level on every change of pause
        // state.
        if (getProgressPercent() > 50) {
            bonusTimer = levelParams[14];
            lockTimer = levelParams[15];
        }

        this.paused = paused;
        if (paused) {
            // Release the reserve tiles when pausing
            NodeList node = reserve.head;
            while (node != null) {
                Actor tile = (Actor) node.value;
                node = node.next;
                canvas.releaseEntity(tile);
            }
        }
    }

    /**
     * Count single-tile runs among the first groups of reserve and chain
     */
    public final int countColors(int sw) {
        int distinct = 0;
        int kind = -1;
        int runPos = 0;
        int count = 0;
        NodeList node = reserve.tail;
        // Walks from the newest reserve tile towards the reserve head, then on into the chain from
        // its head, stopping once more than sw colour groups are seen. A single-tile group counts
        // only when a different colour follows it. Example: A, B, B, C with sw 10 gives 1, and a
        // lone A followed by B with sw 1 gives 1.
        while (node != null && distinct <= sw) {
            Actor tile = (Actor) node.value;
            node = node.prev;
            int bottom;
            if ((bottom = tile.colorIndex) != kind) {
                if (runPos == 1) {
                    count++;
                }
                runPos = 1;
                distinct++;
                kind = bottom;
            } else {
                runPos++;
            }
        }
        node = tiles.head;
        while (node != null && distinct <= sw) {
            Actor tile = (Actor) node.value;
            node = node.next;
            int bottom;
            if ((bottom = tile.colorIndex) != kind) {
                if (runPos == 1) {
                    count++;
                }
                runPos = 1;
                distinct++;
                kind = bottom;
            } else {
                runPos++;
            }
        }
        return count;
    }

    /**
     * Spawn a new random tile
     */
    public final void spawnChip() {
        Actor obj;
        if ((obj = canvas.obtainEntity()) != null) {
            int mt = levelParams[7];
            int lt;
            // lt is the colour beside where the new tile joins: the newest reserve tile, or else
            // the chain's head. A value of mt or more is replaced by a random colour.
            if (reserve.size > 0) {
                lt = ((Actor) reserve.tail.value).colorIndex;
            } else if (tiles.size > 0) {
                lt = ((Actor) tiles.head.value).colorIndex;
            } else {
                lt = mt;
            }
            if (lt >= mt) {
                lt = GameView.randomInt(mt);
            }
            int sw = levelParams[6];
            int rt = GameView.randomInt(100);
            // A roll up to levelParams[5] repeats lt. lt is also repeated when sw < 10, the newest
            // tile stands alone, and either sw is 0 or more than sw single tiles lie among the
            // first groups. Otherwise a different colour is drawn.
            if (rt <= levelParams[5]) {
                rt = lt;
            } else if (sw < 10 && countColors(1) == 1 && (sw == 0 || countColors(10) > sw)) {
                rt = lt;
            } else {
                do {
                    rt = GameView.randomInt(mt);
                } while (rt == lt);
            }
            obj.colorIndex = rt;
            Actor.appendTo(obj, reserve);
        }
    }

    /**
     * Move the front reserve tile onto the start of the path
     */
    public final void feedChain() {
        if (reserve.size == 0) {
            // The reserve is refilled here only in levels whose initial count is 0, and not while
            // paused.
            if (levelParams[4] != 0 || paused) {
                return;
            }
            spawnChip();
        }
        NodeList node;
        if ((node = reserve.head) == null) {
            return;
        }
        Actor tile = (Actor) node.value;
        // The tile is shown at point 1 while it waits. It joins the chain only once the head has
        // moved past it and the two no longer touch.
        placeTile(tile, 1024);
        if (tiles.size > 0) {
            Actor lead = (Actor) tiles.head.value;
            // Wait until the chain has made room
            if (tile.heading > lead.heading || Actor.isNear(tile, lead, 0)) {
                return;
            }
        }
        game.countColor(tile, true);
        Actor.unlink(tile);
        Actor.linkTo(tile, tiles);
        Actor.updateNeighbors(tile, 1450 + speed);
        tile.anchorY = 0;
        tile.anchorX = 0;
        Actor.setGapBonus(tile, 0, (byte) 0);
        Actor.setOffset(tile, 0, 0);
    }

    /**
     * Update all tiles and projectiles
     */
    public final void advanceAll(int dt) {
        // Update tiles
        NodeList node = tiles.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;
            Actor.tick(tile, dt);
        }

        // Update projectiles
        node = movers.head;
        while (node != null) {
            Entity proj = (Entity) node.value;
            node = node.next;
            Actor.tick(proj, dt);
        }
    }

    /**
     * Award distance points for the track behind the last popped tile
     */
    public final int scrollView(int delta) {
        int pos = lastPos;
        int c = trackLength;
        int distance = delta;
        int count = c / 40;
        int inc;
        // pos is rounded up to the next of 40 steps measured back from the end, and each step left
        // pays 100. Example: trackLength 204800 gives a step of 5120, pos 100000 moves to 102400,
        // and the award is 2000.
        if ((inc = (c - pos) % count) != 0) {
            pos += inc;
        }
        int newScore = 100 * (c - pos + 1) / count;
        game.addScore(newScore, false);
        // The distance is returned unchanged.
        return distance;
    }

    /**
     * Update tile movement along path
     */
    public final void updateTrail() {
        // Don't move if empty
        if (tiles.size == 0) {
            return;
        }

        int thr = threshold;
        int c = levelParams[1];

        // Apply acceleration
        if (levelParams[11] != 0) {
            // accel keeps growing on every call, even after the target has been capped at
            // levelParams[16].
            accel += levelParams[11];
            if ((c += accel) > levelParams[16]) {
                c = levelParams[16];
            }
        }

        // Reduce speed with lock
        if (lockTimer != 0) {
            // A running lock quarters the target, so 400 becomes 100.
            c >>= 2;
        }

        // Slow down near end
        if (leadPos >= threshold - levelParams[10]) {
            if (leadPos < threshold) {
                // Blend near threshold
                int k = (leadPos - (threshold - levelParams[10]) << 10) / levelParams[10];
                // Blends linearly over the last levelParams[10] before the threshold, with k
                // running from 0 to 1024. levelParams[8] is a divisor in 1/1024 units, so 2048
                // halves the speed at and past the threshold.
                c = ((1024 - k) * c >> 10) + k * c / levelParams[8];
            } else {
                c = (c << 10) / levelParams[8];
            }
        }

        // Adjust speed towards target
        if (speed > c) {
            speed -= decelRate;
        }
        if (speed < c) {
            speed += accelRate;
            if (speed > c) {
                speed = c;
            }
        }

        // Move lead tile
        int diff = speed;
        Actor lead;
        int leadNext;
        leadNext = (lead = (Actor) tiles.head.value).heading;

        // The head tile is driven only while no push-back is marked (ready) and no delay holds it.
        if (!ready && delayTimer == 0) {
            // Apply movement to first tile
            int target = leadNext + diff;
            placeTile(lead, target);
        }

        // Find leading edge position
        Actor leading = null;
        Actor current;
        Actor poss;
        NodeList node = tiles.head;
        while (node != null) {
            current = (Actor) node.value;
            if ((node = node.next) == null) {
                break;
            }
            poss = (Actor) node.value;
            int pos;
            leadNext = poss.heading;

            pos = current.heading;

            // Apply chain block spacing
            if (pos > leadNext - 8704) {
                placeTile(poss, pos + 8704);
                if (!current.flags[0]) {
                    current.flags[0] = true;
                    game.playThrottledSound(8);
                }
            }

            // Find leading edge tile
            if (leading == null) {
                if (!current.flags[0]) {
                    leading = current;
                    continue;
                }

                if (Actor.getPrev(poss, false) == null) {
                    leading = poss;
                }
            }
        }

        // If no first tile found, use the last one
        if (leading == null) {
            leading = (Actor) tiles.tail.value;
        }

        // Update position
        leadPos = leading.heading;

        // Check for low threshold
        if (leadPos >= thr) {
            // Warn faster the closer the chain is to the end
            int lastHint = game.getScaledTicks();
            // The interval between warnings shrinks from 4100 at the threshold to 100 at the track
            // end, and is 2100 halfway between. setTrack keeps threshold below trackLength, so the
            // divisor is never zero.
            int stored = 4000 * (trackLength - leadPos) / (trackLength - threshold);
            int stored2 = 100 + stored;

            // The local lastHint shadows the field. The field changes only when the sound plays.
            if (game.ticks >= nextEvent && lastHint - this.lastHint >= stored2) {
                GameMidlet.playSound(11);
                this.lastHint = lastHint;
            }
        }
    }

    /**
     * Push tiles back from the end of the chain
     */
    public final void pushBack() {
        // ready is set again only if some tile moved during this call.
        ready = false;

        NodeList node = tiles.tail;
        if (node == null) {
            return;
        }

        Actor tail = (Actor) node.value;
        if (bonusTimer != 0) {
            // While the bonus timer runs, push the last tile back
            tail.flagR = bumpSize;
            tail.anchorY = 1;
        }

        boolean flag = false;
        int distance = 0;
        Actor tile, next;
        int pos;
        // Walks from the tail towards the head. distance carries how far the tile just handled
        // moved.
        do {
            tile = (Actor) node.value;
            node = node.prev;

            if ((pos = tile.anchorY) > 0) {
                distance = tile.flagR;

                placeTile(tile, tile.heading - distance);
                tile.anchorY = pos - 1;
                flag = true;
            }

            if (node == null) {
                // If the walk reaches the head after a move, the chain is marked as pushed and the
                // head is held for at least 20 ticks.
                if (flag) {
                    ready = true;
                    if (delayTimer < 20) {
                        delayTimer = 20;
                    }
                }
                return;
            }

            if (!flag) {
                continue;
            }

            next = (Actor) node.value;

            // A tile in contact moves back by the same distance as its neighbour.
            if (next.flags[0]) {
                placeTile(next, next.heading - distance);
                continue;
            }

            // Enforce spacing
            int threshold = tile.heading - 8704;
            if (next.heading > threshold) {
                flag = true;

                if (!next.flags[0]) {
                    next.flags[0] = true;
                    game.playThrottledSound(8);
                }
                distance = next.heading - threshold;

                next.heading = threshold;
                continue;
            }
            // A gap stops the push from spreading further.
            flag = false;
        } while (true);
    }

    /**
     * Commit pending round stats along the chain ahead of a tile
     */
    public final void relinkFrom(Actor tile) {
        // Walks forward committing pending round stats. After the first tile that is not in
        // contact, it stops at a tile whose anchorX is not zero.
        int b = 1;
        while (tile != null) {
            if (tile.flags[1]) {
                tile.flags[1] = false;
                game.commitRoundStats();
                Actor.setGapBonus(tile, 0, (byte) 0);
            }

            if ((tile = Actor.getNext(tile, false)) == null) {
                return;
            }

            if (!tile.flags[0]) {
                b = 0;
            }

            if (b == 0 && tile.anchorX != 0) {
                break;
            }
        }
    }

    /**
     * Update all tiles and projectiles
     */
    public final void tick(int dt) {
        // Timers end at once while the chain's tail is near the start
        boolean close = progress < lowThreshold;

        // Update delay timer
        if (delayTimer > 0) {
            // Timers count down by dt and end at once while progress is below lowThreshold. The
            // end of a delay also stops the chain.
            delayTimer -= dt;
            if ((close || delayTimer < 0)) {
                delayTimer = 0;
            }

            if (delayTimer <= 0) {
                speed = 0;
            }
        }

        // Update lock timer
        if (lockTimer > 0) {
            lockTimer -= dt;
            if ((close || lockTimer < 0)) {
                lockTimer = 0;
            }
        }

        // Update bonus timer
        if (bonusTimer > 0) {
            bonusTimer -= dt;
            if ((close || bonusTimer < 0)) {
                bonusTimer = 0;
            }
        }

        // Return tiles near the track start to the reserve
        cullOffscreen();

        // Update all actors
        advanceAll(dt);

        // Update pulse animations
        updatePulses(dt);

        // Update tile states
        updateStates(dt);

        // Handle special tiles
        tickSpawns(dt);

        // Update danger level based on last tile position
        NodeList node = tiles.tail;
        if (node != null) {
            setProgress(((Actor) node.value).heading);
            return;
        }

        setProgress(0);
    }

    /**
     * Advance all tiles toward track end
     */
    public final void advanceTail(int delta) {
        int newTile = endPos;

        // Advance each tile toward endpoint
        Actor tile;
        NodeList node = tiles.head;
        while (node != null) {
            tile = (Actor) node.value;
            node = node.next;

            if (tile.heading >= newTile) {
                // Past the end
                int anchor;
                // Tiles at the end wait while anchorX is negative, counting it up by delta, and
                // are then released.
                if ((anchor = tile.anchorX) < 0) {
                    tile.anchorX = anchor + delta;
                } else {
                    canvas.releaseEntity(tile);
                }
            } else {
                // Advance along path
                placeTile(tile, tile.heading + ((tile.anchorX >> 2) << 10));

                // Each call moves a tile anchorX / 4 path points, so an anchorX of 8 moves it
                // 2048. Adding delta speeds it up. Reaching the end sets anchorX to 0, so the next
                // call releases the tile.
                tile.anchorX += delta;
                if (tile.heading >= newTile) {
                    tile.anchorX = 0;
                }
            }
        }

        // Update danger level
        if ((node = tiles.tail) != null) {
            setProgress(((Actor) node.value).heading);
        }
    }

    /**
     * Set progress and danger level
     */
    public final void setProgress(int curTile) {
        this.progress = curTile;

        // Calculate danger level from position
        int curTileNorm = threshold;
        if (curTileNorm < 0) {
            curTileNorm = 0;
        }

        // Example: threshold 184320, trackLength 204800 and curTile 194560 give q = 512 and level
        // 2. The track end gives 5, which is clamped to 4. Below the threshold the level is 0.
        int q = curTile >= curTileNorm ? (((curTile - curTileNorm) << 10) / (trackLength - curTileNorm)) : 0;
        level = 5 * q >> 10;
        level = Math.min(level, 4);
    }

    /**
     * Find nearest intersecting tile for firing
     */
    public final Actor findNearest(int[] origin, int[] dir, int[] bestDist) {
        Actor nearest = null;
        NodeList node = tiles.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;

            // bestDist is both the range limit on entry and the result. Only positive distances
            // count.
            if (Actor.intersectRay(tile, origin, dir, distOut) && distOut[0] < bestDist[0] && distOut[0] > 0) {
                nearest = tile;
                bestDist[0] = distOut[0];
            }
        }
        return nearest;
    }

    /**
     * Render the game board
     */
    public final void render(Graphics g) {
        // Render tiles
        NodeList node = tiles.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;
            Actor.drawAny(g, tile, game.clipRect);
        }

        // Render projectiles
        node = movers.head;
        while (node != null) {
            Entity proj = (Entity) node.value;
            node = node.next;
            Entity.drawQueued(g, proj, game.clipRect);
        }
    }

    /**
     * Set the track path points
     */
    public final void setPathPoints(int[] points, int count) {
        pathPoints = points;
        pointCount = count;
        // Example: 200 points give trackLength 204800 and endPos 203776, the heading of the last
        // point.
        trackLength = pointCount << 10;
        endPos = (pointCount - 1) << 10;
    }

    /**
     * Place a tile at a given heading
     */
    public final void placeTile(Actor tile, int heading) {
        if (pointCount == 0) {
            return;
        }

        // heading is stored unclamped. Only the world position is clamped to the path.
        tile.heading = heading;

        // Clamp to the path
        int point = heading >> 10;
        if (point < 0) {
            point = 0;
        } else if (point >= pointCount) {
            point = pointCount - 1;
        }
        
        tile.worldX = pathPoints[point << 1];
        tile.worldY = pathPoints[(point << 1) + 1];
    }

    /**
     * Place a tile at a specific path point index
     */
    public final void placeTileAt(Actor tile, int point) {
        if (pointCount == 0) {
            return;
        }

        // Clamp to the path
        int point2 = point;
        if (point < 0) {
            point2 = 0;
        } else if (point2 >= pointCount) {
            point2 = pointCount - 1;
        }
        
        tile.worldX = pathPoints[point2 << 1];
        tile.worldY = pathPoints[(point2 << 1) + 1];
        // heading comes from the unclamped index, so a point off the path keeps an out-of-range
        // heading.
        tile.heading = point << 10;
    }

    /**
     * Slide tileB along the path until it no longer touches tileA
     */
    public final void slideTile(Actor tileA, Actor tileB, boolean inverted, int radius) {
        // When inverted is set the slide goes forward, otherwise backward. It starts from
        // whichever tile is further that way and steps one point at a time until the tiles no
        // longer touch or the path ends.
        int direction = (inverted ? 1 : -1);

        // Start from the further of the two positions
        int outer = tileA.heading >> 10;
        if (inverted && tileB.heading > (outer << 10)) {
            outer = tileB.heading >> 10;
        } else if (!inverted && tileB.heading < (outer << 10)) {
            outer = tileB.heading >> 10;
        }

        int point = outer;

        do {
            if (point < 0 || point >= pointCount) {
                break;
            }

            tileB.worldX = pathPoints[point << 1];
            tileB.worldY = pathPoints[(point << 1) + 1];

            if (!Actor.isNear(tileA, tileB, radius)) {
                break;
            }

            point += direction;
        } while (true);

        placeTileAt(tileB, point);
    }

    /**
     * Calculate direction vector at a position along path
     */
    public final void computeDirection(int[] out, int heading) {
        int curTile = heading >> 10;
        int nextTile = curTile + 1;

        // At the last point the previous point is used, which reverses the normal there.
        if (nextTile >= pointCount) {
            nextTile = curTile - 1;
        }

        // Calculate perpendicular direction
        out[0] = pathPoints[(nextTile << 1) + 1] - pathPoints[(curTile << 1) + 1];
        // (dy, -dx) is normal to the path segment, and normalize turns it into a unit vector.
        out[1] = pathPoints[curTile << 1] - pathPoints[nextTile << 1];
        out[2] = 0;

        MathUtil.normalize(out, out);
    }

    /**
     * Advance a docking projectile and insert it into the chain once docked
     */
    public final void launchMover(Entity proj) {
        if (proj == null) {
            return;
        }

        // Prepare projectile
        Entity.updateLink(proj);

        Actor tile = (Actor) proj.target;

        // Place projectile at its host tile
        placeTile(proj, tile.heading);

        // Slide projectile off the host tile
        slideTile(tile, proj, proj.followTarget, 0);

        Entity.setTarget(proj, proj.worldX, proj.worldY);
        Entity.step(proj);

        Actor previous;
        if ((previous = Entity.resolveTarget(proj)) != null) {
            // Spacing shrinks as the projectile docks
            int g = MathUtil.cosine(-(4352 * (1024 - proj.progress) >> 10) >> 1);
            int previous2 = previous.heading;
            // delta grows with the square of progress. A progress of 512 gives 256 * 8704 >> 10 =
            // 2176, and full progress gives the normal spacing of 8704.
            int delta = (proj.progress * proj.progress >> 10) * 8704 >> 10;
            slideTile(proj, previous, true, g);

            // Limit how far the neighbour is pushed
            if (previous.heading - proj.heading > delta) {
                int _delta;
                if ((_delta = proj.heading + delta) > previous2) {
                    placeTile(previous, _delta);
                } else {
                    placeTile(previous, previous2);
                }
            }
        }

        // Check if fully docked
        if (proj.progress >= 1024) {
            boolean inverted = proj.followTarget;
            Actor insert;

            if ((insert = canvas.obtainEntity()) != null) {

                // Apply values
                insert.colorIndex = proj.colorIndex;

                Actor.setState(insert, proj.states[0], false);
                placeTile(insert, proj.heading);

                // Add to tiles
                Actor.linkBetween(insert, tiles, tile, inverted);

                game.countColor(insert, true);

                int level = Entity.minSlotValue(proj);
                byte mult = (byte) proj.slotCount;

                // Increment move count
                moveCount++;
                Actor disp = Actor.getNext(insert, false);
                Actor slide = Actor.getPrev(insert, false);

                Actor.updateNeighbors(insert, 1450);

                if (level > 0) {
                    int c2;
                    if ((c2 = level - maxSpan) < 0) {
                        c2 = 0;
                    }
                    // Example: rotationScale 1000 and c2 250 give 500 * 750 / 1000 = 375, rounded
                    // down to 370. The bonus never falls below 10 and is multiplied by the slot
                    // count when that is above 1.
                    int d = 500 * (game.rotationScale - c2) / game.rotationScale / 10 * 10;
                    if (d < 10) {
                        d = 10;
                    }
                    if (d > 0) {
                        if (mult > 1) {
                            d *= mult;
                        }
                        Actor.setGapBonus(insert, d, mult);
                    }
                }
                // roundScore is raised before the clear attempt so the score sees this insertion,
                // and lowered again when nothing cleared.
                game.roundScore++;
                if (!tryClearRun(insert)) {
                    // Stop combo when chain stops
                    game.roundScore--;
                    // With no run, a matching idle neighbour that carries no projectile keeps the
                    // combo pending (flags[1]) and starts a pulse to close the gap. Otherwise the
                    // round stats are committed at once.
                    if ((disp != null) && (!disp.flags[0] && disp.colorIndex == insert.colorIndex) && (disp.carried == null) && disp.mode == 0) {
                        insert.flags[1] = true;
                        insert.anchorX = 1;
                    } else if ((slide != null) && (!insert.flags[0] && slide.colorIndex == insert.colorIndex) && (slide.carried == null) && slide.mode == 0) {
                        insert.flags[1] = true;
                        if ((slide.anchorX <= 0)) {
                            slide.anchorX = 1;
                        }
                    } else {
                        game.commitRoundStats();
                        Actor.setGapBonus(insert, 0, (byte) 0);
                    }
                }
            }
            // Release projectile
            releaseMover(proj);
        }
    }

    /**
     * Try to dock a projectile with the chain
     */
    public final boolean tryDock(Entity proj) {
        Actor host = null;
        boolean inverted = false;

        // A projectile hitting a docking one finishes that one
        NodeList node = movers.head;
        while (node != null) {
            Entity otherProj = (Entity) node.value;
            node = node.next;

            // Only the first overlapping docking projectile is finished.
            if (Actor.isNear(proj, otherProj, 0)) {
                Entity.finish(otherProj);
                launchMover(otherProj);
                break;
            }
        }

        // Check for tile hit
        node = tiles.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;

            // Only idle tiles without a carried projectile can host a dock, and the first one that
            // qualifies wins.
            if (!Actor.isNear(tile, proj, 0) || tile.carried != null || tile.mode != 0) {
                continue;
            }

            // Determine which side of the tile was hit
            MathUtil.setVec(vecA, proj.worldX - tile.worldX, proj.worldY - tile.worldY, 0);
            computeDirection(vecB, tile.heading);
            MathUtil.cross(vecC, vecA, vecB);

            Actor neighbor;
            // The sign of the cross product's z tells which side of the path was struck. If the
            // neighbour on that side already carries a projectile, docking on that side is
            // refused.
            if (inverted = (vecC[2] < 0)) {
                // Hit left side - check for blocking tile
                if ((neighbor = Actor.getPrev(tile, true)) != null && neighbor.carried != null) {
                    continue;
                }
            } else {
                // Hit right side - check for blocking tile
                if ((neighbor = Actor.getNext(tile, true)) != null && neighbor.carried != null) {
                    continue;
                }
            }
            host = tile;
            break;
        }

        if (host == null) {
            return false;
        }

        // Dock the projectile
        Actor adjacent = Actor.getPrev(host, false);

        Entity.attachTo(proj, host, inverted);
        proj.speed = levelParams[3];

        if (!inverted) {
            Entity.clearSlot(proj, host.pathIndex);
        } else if (adjacent != null) {
            Entity.clearSlot(proj, adjacent.pathIndex);
        }

        GameMidlet.playSound(9);

        // Move projectile to the mover list
        Actor.unlink(proj);
        Actor.appendTo(proj, movers);
        return true;
    }

    /**
     * Steer a projectile towards the path near the chain
     */
    public final boolean steerAround(Entity mover) {
        int mx = mover.worldX;
        int my = mover.worldY;
        int[] points = pathPoints;
        int count = pointCount;
        int tp;
        // If the cached path point is still close, this returns false without scanning again. If
        // it is not, the cache is cleared.
        if ((tp = Entity.getSpare(mover, trackIndex)) > 0 && tp < count) {
            // Check if current path point is still close
            int dx = points[tp << 1] - mx;
            int dy = points[(tp << 1) + 1] - my;

            // The box test skips the multiply for far points. After >> 5, 4352 becomes 136, and
            // 136 * 136 = 18496, so both tests together mean a distance under 4352. Shifting
            // before squaring keeps the sum within int.
            if (Math.abs(dx) < 4352 && Math.abs(dy) < 4352) {
                int a = dx >> 5;
                int b = dy >> 5;

                if (a * a + b * b < 18496) {
                    return false;
                }
            }

            Entity.setSpare(mover, trackIndex, 0);
        }

        // Scan the path for a nearby point
        for (int n = 1; n < count; n += 8) {
            int dx = points[n << 1] - mx;
            int dy = points[(n << 1) + 1] - my;

            if (!(Math.abs(dx) < 4352 && Math.abs(dy) < 4352)) {
                continue;
            }

            int a = dx >> 5;
            int b = dy >> 5;

            if (a * a + b * b < 18496) {
                int heading = 0;
                int pathPoint = 0;
                Entity.setSpare(mover, trackIndex, n);

                // Find the gap and path index of the first tile past this point
                NodeList node = tiles.head;
                while (node != null) {
                    Actor tile = (Actor) node.value;
                    node = node.next;
                    if (tile.heading <= (n << 10)) {
                        continue;
                    }

                    Actor next;
                    if ((next = Actor.getNext(tile, false)) != null) {
                        heading = tile.heading - next.heading;
                        pathPoint = tile.pathIndex;
                    }
                    break;
                }

                // Only a positive gap between the first tile past the point and its next tile adds
                // a slot.
                if (heading > 0) {
                    return Entity.addSlot(mover, trackIndex, heading, pathPoint);
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Check if the chain has come to rest at the track end
     */
    public final boolean canAdvance() {
        if (busy) {
            return false;
        }

        if (tiles.size == 0) {
            return false;
        }

        if (movers.size > 0) {
            return false;
        }

        if (bonusTimer > 0) {
            return false;
        }

        Actor tail = (Actor) tiles.tail.value;
        if (tail.heading < endPos) {
            return false;
        }

        // No tile may still be moving
        while (tail != null) {
            // Walking on from the tail, any tile with a positive anchorX is still moving.
            if (tail.anchorX > 0) {
                return false;
            }
            tail = Actor.getNext(tail, true);
        }

        return true;
    }

    /**
     * Check if idle (no active tiles)
     */
    public final boolean isIdle() {
        return tiles.size == 0 && reserve.size == 0;
    }

    /**
     * Check if chain is empty
     */
    public final boolean isTrailEmpty() {
        return tiles.size == 0;
    }

    /**
     * Check if chain is slowed by hazards
     */
    public final boolean isSlowed() {
        // True when speed is less than decelRate above the base speed.
        return speed - levelParams[1] < decelRate;
    }

    /**
     * Check if tiles are behind track end
     */
    public final boolean isBehind() {
        return progress < endPos;
    }

    /**
     * Update all docking projectiles
     */
    public final void releaseMovers() {
        NodeList node = movers.head;
        while (node != null) {
            Entity mover = (Entity) node.value;
            node = node.next;
            launchMover(mover);
        }
    }

    /**
     * Randomly turn tiles into special ones
     */
    public final void tickSpawns(int dt) {
        // Skip if no tiles
        if (tiles.size == 0) {
            return;
        }

        int time = game.ticks;
        for (int id = 0; id < 4; id++) {
            int chance;
            if ((chance = levelParams[22 + id]) > 0) {
                // Each special id fires with odds of about dt / chance per tick, then waits more
                // than chance ticks before it can fire again.
                if (GameView.randomInt(chance) < dt) {
                    // Respect the cooldown
                    if (time - cooldowns[id] > chance) {
                        flagChip((byte) id);
                        cooldowns[id] = time;
                    }
                }
            }
        }
    }

    /**
     * Apply special tile to random tile
     */
    public final void flagChip(byte index) {
        int swp;

        // Find the tile
        swp = GameView.randomInt(tiles.size);
        NodeList node = tiles.head;
        while (swp > 0) {
            swp--;
            node = node.next;
        }

        Actor tile = ((Actor) node.value);

        // Only mark if not already marked
        if (tile.states[0] != 4 || tile.states[1] != 4) {
            return;
        }
        Actor.setState(tile, index, true);
    }

    /**
     * Update tile states and handle state transitions
     */
    public final void updateStates(int dt) {
        Actor tile, zilch = null;
        busy = false;
        NodeList node = tiles.head;
        while (node != null) {
            tile = ((Actor) node.value);
            node = node.next;

            if (zilch == null) {
                zilch = tile;
            }

            // Track busy state
            int tick;
            if ((tick = tile.mode) > 0) {
                busy = true;
            }

            // A mode of 15 or more ends the pop and removes the tile.
            if (tick >= 15) {
                // Matching neighbours: start a pulse to close the gap
                Actor previous = Actor.getPrev(tile, false);
                Actor later = Actor.getNext(tile, false);
                // If the tiles on both sides share a colour, the earlier one starts a pulse one
                // combo level deeper to close the gap.
                if (previous != null && previous.mode == 0 && later != null && previous.colorIndex == later.colorIndex) {
                    previous.anchorX = 10;
                    Actor.setOffset(previous, tile.offsetX + 1, tile.offsetY);
                }

                // Popping the front tile halts the chain briefly
                if (tile == zilch) {
                    speed = 0;
                    if (delayTimer < 40) {
                        delayTimer = 40;
                    }
                }
                removeTile(tile);
            } else if (tick > 0) {
                // Popping tiles advance their mode by dt.
                Actor.setMode(tile, tick + dt);
            }
        }
    }

    /**
     * Return tiles still near the track start to the reserve
     */
    public final void cullOffscreen() {
        NodeList node = tiles.head;
        while (node != null) {
            Actor tile = (Actor) node.value;
            node = node.next;

            // The first tile at or past point 1 ends the scan. feedChain places tiles at exactly
            // 1024, so a tile that has just joined is kept.
            if (tile.heading >= 1024) {
                break;
            }

            releaseMover(tile.carried);
            Actor.unlink(tile);

            // Idle tiles leave the colour count and return to the reserve unless paused. Popping
            // tiles are released.
            if (tile.mode == 0) {
                game.countColor(tile, false);
            }

            // Store in reserve for spawn
            if (tile.mode != 0 || paused) {
                canvas.releaseEntity(tile);
            } else {
                Actor.linkTo(tile, reserve);
            }
        }
    }

    /**
     * Update pulse animations pulling tiles back to close gaps
     */
    public final void updatePulses(int dt) {
        int tick;
        Actor first = null;

        Actor chain, last, stall;
        NodeList node = tiles.head;
        while (node != null) {
            chain = (Actor) node.value;
            if ((tick = chain.anchorX) > 0) {
                // Pull the pulsing tile and the tiles linked behind it back
                while (node != null) {
                    first = (Actor) node.value;
                    node = node.next;
                    first.anchorX = 0;

                    // Each pass pulls the pulsing tile and every connected tile after it back by
                    // tick << 7. An anchorX of 10 moves them 1280, a little over one path point. A
                    // carried projectile is slid again so it stays beside its owner.
                    placeTile(first, first.heading - (tick << 7));

                    // Keep the carried projectile in step
                    Entity attachState;
                    if ((attachState = first.carried) != null) {
                        Actor owner;
                        if ((owner = Entity.resolveTarget(attachState)) != null) {
                            slideTile(owner, attachState, false, 0);
                        }
                        Entity.snapStart(attachState);
                    }

                    if (!first.flags[0]) {
                        break;
                    }
                }

                stall = first;
                // Storing tick + dt makes the pull grow on every tick until contact.
                chain.anchorX = tick + dt;

                if ((last = Actor.getNext(chain, false)) != null) {
                    boolean touched = false;
                    // The neighbour returned by getNext may sit no further than 8704 (8.5 path
                    // points) from the pulsing tile. Reaching that limit counts as contact.
                    int limit = chain.heading - 8704;
                    if (last.heading > limit) {
                        placeTile(last, limit);
                        touched = true;
                    }

                    if (touched) {
                        game.playThrottledSound(8);
                        last.flags[0] = true;
                        chain.anchorX = 0;

                        // On contact the pulsing tile may complete a run, which continues the
                        // combo held in its offset. If it does not, its offset is cleared.
                        if (!tryClearRun(chain)) {
                            Actor.setOffset(chain, 0, 0);
                        }

                        // A stall tile that is not already being pushed gets 30 push-back steps in
                        // pushBack, each at least minPush.
                        if (stall.anchorY <= 0) {
                            stall.anchorY = 30;
                            stall.flagR = Math.max(minPush, chain.offsetX * dragScale);
                        }

                        relinkFrom(stall);
                    }
                    // The inner loop has already moved node past the pulled tiles, so the scan
                    // resumes there.
                    continue;
                }
                chain.anchorX = 0;
                continue;
            }
            node = node.next;
        }
    }
}
