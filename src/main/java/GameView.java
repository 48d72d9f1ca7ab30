/*
 * Runs a small screen state machine for a J2ME game and links the per-frame engine step to its
 * result screens, saved progress and image loading. setState only records a requested state;
 * update or handleInput later calls applyStateChange, which shows the matching message or loads
 * resources. In state 2, update steps the RaceLevel under a lock and repaints. The codes the
 * engine leaves in frozenTicks pick the next result or message state. The class also keeps
 * preallocated pools of actors, entities and int rows in free lists, resamples track control
 * points into evenly spaced points, and reads and writes save data in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameView
{

    public int previousState;
    public int state;
    /**
     * Set by setState and cleared by update once applyStateChange has run, so a requested state
     * takes effect at the start of the next update.
     */
    public boolean stateChanged;
    public int keysPressed;
    public int keysHeld;
    public int keysRepeated;
    public int menuChoice;
    /**
     * Static scratch pairs that computeSegment rewrites on every call; their contents hold only
     * until the next call.
     */
    public static int segmentStart[] = new int[2];
    public static int segmentStartPoint[] = new int[2];
    public static int segmentMidA[] = new int[2];
    public static int segmentMidB[] = new int[2];
    public static int segmentMidPoint[] = new int[2];
    public static int segmentEnd[] = new int[2];
    public static int leftHalf[] = new int[2];
    public static int midpoint[] = new int[2];
    public static int rightHalf[] = new int[2];
    public static int leftMix[] = new int[2];
    public static int rightMix[] = new int[2];
    public static int leftCurve[] = new int[2];
    public static int rightCurve[] = new int[2];
    public static final int markerColors[] = {
        0xff0000, 0xf9ee00, 0x00f900, 0x0000ff, 0xd200e9, 0xdbdbdb
    };
    public String message = null;
    /**
     * One list node per cellData row; slot 7 of each row holds the index of its node here.
     */
    public NodeList bucketsA[] = new NodeList[50];
    public String labels[] = new String[50];
    /**
     * One list node per rowData row; slot 5 of each row holds the index of its node here.
     */
    public NodeList bucketsB[] = new NodeList[50];
    public char keys[] = new char[50];
    /**
     * Slots filled by loadImages: 0 background, 1 sprite, 2 icon, 3 arrow, 6 tile, 7 one font
     * glyph.
     */
    public int imageWidths[] = new int[8];
    public int imageHeights[] = new int[8];
    public Image spriteImages[] = new Image[16];
    public Image iconImages[] = new Image[5];
    public Image arrowImages[] = new Image[4];
    public Image backgroundImage;
    public Image fontImage;
    /**
     * Indexed [frame][sheet]; sheet v comes from resource 26 + v.
     */
    public Image tileImages[][] = new Image[6][6];
    public CanvasSize canvas;
    public RaceLevel engine;
    public Actor entityPool[];
    public Entity statePool[];
    public int cellData[][];
    public int rowData[][];
    public NodeList freeEntities;
    public NodeList freeStates;
    public NodeList freeIntsA;
    public NodeList freeIntsB;
    public int nextId;
    /**
     * update holds this while it steps the engine and clears the one-shot key fields.
     */
    public Object lock;
    /**
     * Row 0 is the drawing origin and row 1 the width and height, the same layout drawClipped
     * expects for its bounds argument.
     */
    public int cursorPos[][];
    public GameMidlet midlet;
    public boolean firstRun;
    public int completedLevels;
    public int levelIndex;
    public int stageIndex;
    public int triesLeft;
    public int score;
    public int lives;
    public boolean sectorCleared;
    public int hintIndex;
    public int selectedIndex;
    public boolean exitPending;
    public boolean needsClear;
    public boolean repaintPending;
    /**
     * Sizes of the level groups; getLevelIndex adds up the groups before the requested one.
     */
    public static final int levelSizes[] = {
        5, 5, 5, 6, 6, 6, 7, 7, 7, 7,
        7, 7, 1
    };
    /**
     * Resource offset of the last point set that loadLevelData read; -1 means none has been read
     * yet.
     */
    public int lastTile;
    public static Image buffer;
    public static Graphics bufferGraphics;
    /**
     * One row of 2000 ints, room for 1000 x,y points written by computeSpline.
     */
    public int trails[][] = new int[1][2000];
    /**
     * Holds up to 80 raw control-point pairs that loadLevelData reads.
     */
    public int pointBuffer[] = new int[160];
    public int pointCount;
    /**
     * While true, paintBuffer redraws the background into the shared buffer once and then clears
     * the flag.
     */
    public static boolean firstFrame = true;
    /**
     * Indexed by a level-header value minus one.
     */
    public static final int tileColors[] = {
        0x663300, 0x330066, 0x663300, 0x003333, 0x003333, 0x003333, 0x330066, 0x663300, 0x330066, 0x330066,
        0x003333, 0x663300, 0
    };
    public long elapsedTicks;
    public long frameTime;
    public int stepCount;

    /**
     * Images and pools are not created here; loadImages does that later, when state 12 is first
     * applied.
     */
    public GameView(GameMidlet gamemidlet)
    {
        firstRun = true;
        hintIndex = 0;
        selectedIndex = 0;
        exitPending = false;
        needsClear = false;
        repaintPending = false;
        lastTile = -1;
        pointCount = 0;
        lock = new Object();
        freeEntities = new NodeList();
        freeStates = new NodeList();
        freeIntsA = new NodeList();
        freeIntsB = new NodeList();
        midlet = gamemidlet;
        cursorPos = new int[2][2];
        engine = new RaceLevel(this);
    }

    /**
     * Loads every image and frees each source sheet once its frames are extracted, then records
     * sizes. The pools are built before engine.initLevel runs, and the tile size then sets the
     * Actor base and half-tile view offsets; a 16-pixel tile gives viewX 8.
     */
    public final void loadImages()
    {
        Handler settings = GameMidlet.handler;
        GameMidlet.sound.release(1);
        backgroundImage = settings.loadImage(6);
        fontImage = settings.loadImage(63);
        
        for(int i = 0; i < 16; i++)
            spriteImages[i] = settings.loadImage(47 + i);

        for(int  i = 0; i < 5; i++)
            iconImages[i] = settings.loadImage(32 + i);

        for(int i = 0; i < 4; i++)
            arrowImages[i] = settings.loadImage(37 + i);

        for (int v=0; v<6; v++)
        {
            for (int u=0; u<6; u++)
            {
                tileImages[u][v] = settings.loadFrame(26+v, u);
            }
            settings.freeResource(1, (26+v));
        }

        for (int u=0; u<6; u++)
        {
            settings.freeResource(6, u);
        }

        imageWidths[0] = backgroundImage.getWidth();
        imageHeights[0] = backgroundImage.getHeight();
        // The font image is split into ten equal-width cells, so one glyph is a tenth of the
        // strip.
        imageWidths[7] = fontImage.getWidth()/10;
        imageHeights[7] = fontImage.getHeight();
        imageWidths[1] = spriteImages[0].getWidth();
        imageHeights[1] = spriteImages[0].getHeight();
        imageWidths[2] = iconImages[0].getWidth();
        imageHeights[2] = iconImages[0].getHeight();
        imageWidths[3] = arrowImages[0].getWidth();
        imageHeights[3] = arrowImages[0].getHeight();
        imageWidths[6] = tileImages[0][0].getWidth();
        imageHeights[6] = tileImages[0][0].getHeight();
        initObjects();
        engine.initLevel();
        Actor.baseX = imageWidths[6];
        Actor.baseY = imageHeights[6];
        Actor.viewX = Actor.baseX >> 1;
        Actor.viewY = Actor.baseY >> 1;
        Actor.bindWorld(this);
    }

    /**
     * Makes the cursor bounds cover the whole screen from the top-left corner.
     */
    public final void setCanvas(CanvasSize canvas)
    {
        this.canvas = canvas;
        cursorPos[0][0] = 0;
        cursorPos[0][1] = 0;
        cursorPos[1][0] = CanvasSize.screenWidth;
        cursorPos[1][1] = CanvasSize.screenHeight;
    }

    /**
     * Clears the frame counters and all key state before play resumes.
     */
    public final void reset(boolean flag)
    {
        stepCount = 0;
        frameTime = 0L;
        keysPressed = 0;
        keysHeld = 0;
        keysRepeated = 0;
    }

    /**
     * Advances the engine one tick with the current key state, then reacts to the code left in
     * frozenTicks: 1 adds the speed bonus, saves progress and shows the result (7 if the save
     * fails, 8 otherwise); 2 shows stage info; 3 and 4 save the game and show the summary, and
     * only 3 counts a completed level; 5 saves and clears the code without changing state. Any
     * exception during the step is swallowed.
     */
    public final void stepEngine()
    {
        int i = (int)frameTime;
        try
        {
            engine.tick(i);
            engine.onKeyInput(keysPressed, keysHeld, keysRepeated, (int)frameTime);
            int j;
            switch (j=engine.frozenTicks)
            {
                case 1:
                    int stat[] = engine.roundStats;
                    int k = engine.getStatLimit();
                    int l = engine.scoreForSpeed(stat[0], k);
                    engine.addScore(l, false);
                    if(!midlet.saveProgress(true))
                        setState(7);
                    else
                        setState(8);
                    break;

                case 2:
                    setState(10);
                    break;

                case 3:
                case 4:
                    score = engine.score;
                    if (j == 3)
                    {
                        completedLevels++;
                        midlet.saveProgress(false);
                    }
                    saveGame();
                    setState(9);
                    break;

                case 5:
                    midlet.saveProgress(false);
                    engine.resetFrozenTicks();
                    break;
            }
        }
        catch (Exception exception)
        {

        }
    }

    public final void showMessage(String s, boolean flag, String s1)
    {
        canvas.prepareMessage();
        midlet.showDetailedMessage(44, s, flag, s1);
    }

    /**
     * Applies a pending state first. In state 2, only the pressed and repeated key fields are
     * cleared after the step, so held keys carry into the next frame. serviceRepaints makes the
     * frame draw before update returns. State 12 has already loaded images in applyStateChange by
     * this point, so it moves straight on to play.
     */
    public final void update()
    {
        if(stateChanged)
        {
            applyStateChange();
            stateChanged = false;
        }
        switch(state)
        {
        case 2:
            synchronized(lock)
            {
                stepEngine();
                keysPressed = 0;
                keysRepeated = 0;
            }
            canvas.repaint();
            canvas.serviceRepaints();
            return;

        case 12:
            setState(2);
            return;

        default:
            return;
        }
    }

    /**
     * Choice 1 opens screen 1; any other choice resets the selection and opens screen 29 for a
     * high score or 30 otherwise.
     */
    public final void handleOptionToggle(int choice)
    {
        menuChoice = choice;
        canvas.prepareScreenChange();
        switch(menuChoice)
        {
        case 1:
            midlet.showScreen(1);
            return;

        default:
            selectedIndex = 0;
            if(midlet.isHighScore(score, selectedIndex))
                midlet.showScreen(29);
            else
                midlet.showScreen(30);
            return;
        }
    }

    /**
     * Moves past the message states when a key arrives. It returns 24 when play resumes and -1
     * otherwise; only in the -1 case is the new state applied at once. In state 10 the stage is
     * levelIndex / 3, so levelIndex 7 gives stage 2 and the stage-end text (state 11), while stage
     * 3 or higher goes straight back to play.
     */
    public final int handleInput(int key)
    {
        int ret = -1;
        switch(state)
        {
        case 7:
            setState(8);
            break;

        // Marks the exit and stops sound, then shares state 11's path back to play.
        case 8:
            exitPending = true;
            GameMidlet.sound.stop();
            // fall through
        case 11:
            engine.resetFrozenTicks();
            setState(2);
            ret = 24;
            break;

        case 9:
            engine.resetFrozenTicks();
            setState(5);
            break;

        case 10:
            int stage = engine.levelIndex / 3;
            if(stage < 3)
            {
                setState(11);
            }
            else
            {
                engine.resetFrozenTicks();
                setState(2);
                ret = 24;
            }
            break;
        }

        if (ret == -1)
            applyStateChange();

        return ret;
    }

    /**
     * While a change is still pending, a repeat request for the same state is ignored, which keeps
     * previousState intact. From state 2, two calls to setState(8) leave previousState at 2, so
     * applyStateChange still sees a change and shows the result once.
     */
    public final void setState(int status)
    {
        if(!stateChanged || status!=state)
        {
            previousState = state;
            state = status;
            stateChanged = true;
        }
    }

    /**
     * flag is true only when the state differs from the previous one, so each message appears once
     * per entry into its state.
     */
    public final void applyStateChange()
    {
        boolean flag = false;
        if(state != previousState)
            flag = true;
        switch(state)
        {
        // All key state is cleared when play starts or resumes; a pending GameMidlet warning is
        // turned into a pause command.
        case 2:
            keysPressed = 0;
            keysHeld = 0;
            keysRepeated = 0;
            if(GameMidlet.warned)
            {
                GameMidlet.warned = false;
                midlet.commandAction(midlet.pauseCommand,canvas);
            }
            break;

        case 7:
            if(flag)
                showMessage(Strings.noticeText, false, Strings.noticeTitle);
            break;

        case 8:
            if(flag)
                showMessage(buildTimeText(), false, Strings.resultTitle);
            break;

        // Passing 0 takes the high-score branch of handleOptionToggle.
        case 5:
             handleOptionToggle(0);
            break;

        case 9:
            if(flag)
                showMessage(buildCountText(), false, Strings.summaryTitle);
            break;

        case 10:
            if(flag)
            {
                showMessage(buildInfoText(), false, Strings.infoTitle);
            }
            break;

        case 11:
            if(flag)
                showMessage(Strings.stageEndTexts[engine.levelIndex / 3], false, Strings.stageEndTitle);
            break;

        // Images are loaded only on the first entry; every entry resets the game.
        case 12:
            if(firstRun)
            {
                loadImages();
                firstRun = false;
            }
            midlet.resetGame();
            break;
        }
    }

    /**
     * Arrows show only when a neighbour exists: left when hintIndex > 0, right while hintIndex is
     * below min(completedLevels, 11). The group index divides by 12 / group count; with four
     * groups, hintIndex 7 gives 7 / 3 = group 2.
     */
    public final String buildLevelText()
    {
        String str = "";
        str += (hintIndex > 0 ? "<<" : "     ");
        str += Strings.levelLabel + " " + (hintIndex + 1);
        str += (hintIndex < Math.min(completedLevels, 11) ? ">>" : "     ");
        str += "\n\n" + Strings.levelGroupNames[hintIndex / (12 / Strings.levelGroupNames.length)];
        str += "\n\n" + Strings.levelDescriptions[hintIndex];
        return str;
    }

    /**
     * Returns the live trail array, not a copy.
     */
    public final int[] getPathPoints(int i)
    {
        return trails[i];
    }
    /**
     * Skips the read when the resource offset matches the last one read. Otherwise it reads a
     * point count, then int pairs until the stream throws. A null stream also throws here, which
     * leaves l at 0, and computeSpline then writes nothing. A pair whose second int fails is not
     * counted.
     */
    public final void loadLevelData(int i, int stp)
    {
        int j = computeRowIndex(i);
        if(lastTile == j - 14)
            return;
        lastTile = j - 14;
        DataInputStream in = GameMidlet.handler.openStream(5,j);
        int l = 0;
        try
        {
            pointCount = in.readUnsignedShort();

            // reads point pairs until the stream runs out
            do
            {
                pointBuffer[l]= in.readInt();
                pointBuffer[l+1] = in.readInt();
                l+=2;
            }while(true);
        }
        catch(Exception _ex) { }
        try
        {
            if(in!=null)
                in.close();
        }
        catch(Exception _ex1) { }
        computeSpline(trails[stp], pointBuffer, l);
        // Stores the count from the stream header, not the number of resampled points.
        engine.cellIndex[stp] = pointCount;
    }

    /**
     * State 12 draws only the loading text. With exitPending set, the engine is rendered but then
     * covered by a black fill, so only the loading text shows.
     */
    public final void paintScreen(Graphics graphics)
    {
        if(state == 12)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, CanvasSize.screenWidth, CanvasSize.screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString(Strings.loadingText, CanvasSize.screenWidth >> 1, CanvasSize.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if(exitPending)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, CanvasSize.screenWidth, CanvasSize.screenHeight);
            graphics.fillRect(0, 0, CanvasSize.screenWidth, CanvasSize.screenHeight);
            if(previousState == 11 || previousState == 10 || needsClear)
            {
                graphics.fillRect(0, 0, CanvasSize.screenWidth, CanvasSize.screenHeight);
                needsClear = false;
            }
            engine.render(graphics);
            int h = MessageCanvas.font.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, CanvasSize.screenWidth, CanvasSize.screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString(Strings.loadingText, CanvasSize.screenWidth >> 1, (CanvasSize.screenHeight >> 1) - h / 2, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            if(state == 2 || state == 9 || state == 8)
            {
                engine.render(graphics);
                // Sets every bit of engine.dirtyFlags after this render.
                if(repaintPending)
                {
                    engine.dirtyFlags = 255;
                    repaintPending = false;
                }
            }
            else
            if(state == 10 || state == 11)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, CanvasSize.screenWidth, CanvasSize.screenHeight);
            }
        }
    }

    /**
     * The buffer is created once and is shorter than the screen by the background image height.
     * Its tile colour comes from the level header at 2 + sector * 2 minus one, so a header value
     * of 1 picks tileColors[0]. Sector 13 gets no point markers. Later calls only draw the stored
     * buffer.
     */
    public final void paintBuffer(Graphics g, int sector, int x, int y)
    {
        if(firstFrame)
        {
            firstFrame = false;
            if(buffer == null)
            {
                buffer = Image.createImage(CanvasSize.screenWidth, CanvasSize.screenHeight - imageHeights[0]);
                bufferGraphics = buffer.getGraphics();
            }
            int t = engine.levelHeader[2 + engine.sector * 2 + 0] - 1;
            bufferGraphics.setColor(tileColors[t]);
            bufferGraphics.fillRect(0, 0, CanvasSize.screenWidth, CanvasSize.screenHeight);
            if(sector != 13)
                drawPoints(trails[0], bufferGraphics, 0);
        }
        g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Points are fixed-point with ten fraction bits, so >> 10 gives pixels, and each marker is a
     * 4-pixel circle centred on its point. Only the first pointCount points are drawn.
     */
    public final void drawPoints(int pts[], Graphics g, int offset)
    {
        g.setColor(0x636f78);
        int l = pointCount * 2;
        for(int i = 0; i < l; i += 2)
            g.drawArc((pts[i] >> 10) - 2, (pts[i + 1] >> 10) - 2, 4, 4, 0, 360);
    }

    /**
     * Writes to record 4 of store s.dat.
     */
    public final void saveGame()
    {
        writeRecord("s.dat", 4, serialize(true, false));
    }

    /**
     * Layout: completedLevels, triesLeft, then marker 41 with nothing after it, or marker 42
     * followed by score, nine stats, levelIndex, stageIndex, lives and the cleared flag. The call
     * also copies those engine values into this object's fields. An IOException is swallowed and
     * whatever was written is returned.
     */
    public final byte[] serialize(boolean endGame, boolean cleared)
    {
        ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(byteoutputstream);
        try
        {
            levelIndex = engine.levelIndex;
            // Counts a level only when its final sector is cleared and it has not been counted
            // yet: levelIndex 4 with completedLevels 4 gives 5 > 4, so the count becomes 5.
            if(cleared)
                if(engine.isFinalSector() && levelIndex + 1 > completedLevels)
                    completedLevels++;
            dataoutputstream.writeInt(completedLevels);
            if(cleared)
                triesLeft = 3;
            dataoutputstream.writeInt(triesLeft);
            // Without a clear, running out of tries or lives writes the end marker instead of a
            // resumable state.
            if(!cleared && (triesLeft <= 0 || engine.lives <= 0))
                endGame = true;
            if(endGame)
                dataoutputstream.writeInt(41);
            else
            {
                dataoutputstream.writeInt(42);
                stageIndex = engine.sector;
                score = engine.score;
                lives = engine.lives;
                sectorCleared = cleared;
                dataoutputstream.writeInt(score);
                int ai[] = engine.savedStats;
                for(int i = 0; i < 9; i++)
                    dataoutputstream.writeInt(ai[i]);
                dataoutputstream.writeInt(levelIndex);
                dataoutputstream.writeInt(stageIndex);
                dataoutputstream.writeInt(lives);
                dataoutputstream.writeBoolean(sectorCleared);
            }
        }
        catch(IOException _ex) { }
        finally
        {
            closeQuietly(dataoutputstream);
        }
        return byteoutputstream.toByteArray();
    }

    private final void closeQuietly(OutputStream outputstream)
    {
        try
        {
            outputstream.close();
        }
        catch(Exception _ex) { }
    }

    private  final void closeQuietly(InputStream inputstream)
    {
        try
        {
            inputstream.close();
        }
        catch(Exception _ex) { }
    }

    /**
     * Reads the layout serialize writes and returns true only for marker 42. Fields are restored
     * into the engine only when loadGame is set. The stream is closed on every path, and a read
     * error returns false unless the marker was already accepted.
     */
    public  final boolean deserialize(DataInputStream datainputstream, boolean loadGame)
    {
        boolean saved = false;
        try
        {
            completedLevels = datainputstream.readInt();
            triesLeft = datainputstream.readInt();
            int i;
            if((i = datainputstream.readInt()) == 42)
            {
                if(loadGame)
                {
                    score = datainputstream.readInt();
                    int ai[] = engine.savedStats;
                    for(int j = 0; j < 9; j++)
                        ai[j] = datainputstream.readInt();

                    levelIndex = datainputstream.readInt();
                    stageIndex = datainputstream.readInt();
                    lives = datainputstream.readInt();
                    sectorCleared = datainputstream.readBoolean();
                    engine.levelIndex = levelIndex;
                    engine.sector = stageIndex;
                    engine.addScore(score, false);
                    engine.lives = lives;
                    engine.copyStats(ai);
                }
                saved = true;
            }
        }
        catch(IOException ioexception)
        {
            return saved;
        }
        finally
        {
            closeQuietly(datainputstream);
        }
        return saved;
    }

    /**
     * Resamples control points into points about 1024 units apart, one pixel after >> 10. The
     * parameter t has ten fraction bits and starts at 3, because computeSegment reads the three
     * points before its index, so at least four points are required. It steps t by whole units
     * until the distance from the last output point reaches 1024, then binary-searches back inside
     * that step. Curve left over at the end that is shorter than one unit gives no point.
     */
    public static final void computeSpline(int[] result, int[] buffer, int count)
    {
        int segStart[] = new int[2]; 
        int segCur[] = new int[2]; 
        int segAcc[] = new int[2];
        int numPoints = count / 2;
        int spareRow = 0;
        int outIdx = 0;

        if(buffer==null || numPoints < 4)
            return;

        int tStartSample = 3 << 10;
        computeSegment(segStart, count, buffer, tStartSample >> 10, tStartSample - MathUtil.floor(tStartSample));
        int tCur;
        for(int t = 3 << 10; t < numPoints << 10; t = tCur)
        {
            int spareCol = 0;
            tCur = t;
            // advance until the next sample lies at least one unit away
            for(; spareCol < 1024 && tCur < numPoints << 10; spareCol = MathUtil.length(segAcc))
            {
                if((tCur += 1024) > numPoints << 10)
                    tCur = numPoints << 10;
                computeSegment(segCur, count, buffer, tCur >> 10, tCur - MathUtil.floor(tCur));
                MathUtil.subtract(segAcc, segCur, segStart);
            }

            if(spareCol >= 1024)
            {
                // binary search for the parameter at about one unit distance
                int step = (tCur - t) >> 1;
                int tMid = t + step;
                while(step > 0)
                {
                    step >>= 1;
                    computeSegment(segCur, count, buffer, tMid >> 10, tMid - MathUtil.floor(tMid));
                    MathUtil.subtract(segAcc, segCur, segStart);
                    int dist;
                    // Accepts any distance from 769 to 1279, within 256 of the target.
                    if(((dist = MathUtil.length(segAcc)) > 1024 && dist - 1024 < 256) || (dist <= 1024 && 1024 - dist < 256))
                        break;
                    if(dist > 1024)
                        tMid -= step;
                    else
                        tMid += step;
                }

                computeSegment(segCur, count, buffer, tMid >> 10, tMid - MathUtil.floor(tMid));
                result[outIdx << 1] = segCur[0];
                result[(outIdx << 1) + 1] = segCur[1];
                outIdx++;
                segStart[0] = segCur[0];
                segStart[1] = segCur[1];
                tCur = tMid;
            }
        }

    }

    /**
     * Doubles the point index into an array index and reads the four points at index - 3 to index;
     * an index whose doubled value reaches count + 2 returns without writing out. It first places
     * fixed points at about one and two thirds (341 and 682 of 1024) and at halves (512) between
     * neighbours, then blends them with t-weighted steps, so t is expected in 0 to 1024.
     */
    public static final void computeSegment(int out[], int count, int data[], int i, int t)
    {
        if((i *= 2) >= count + 2)
            return;
        interpolate(segmentStart, data[i - 6], data[i - 5], data[i - 4], data[i - 3], 682);
        segmentStartPoint[0] = data[i - 4];
        segmentStartPoint[1] = data[i - 3];
        interpolate(segmentMidA, data[i - 4], data[i - 3], data[i - 2], data[i - 1], 341);
        interpolate(segmentMidB, data[i - 4], data[i - 3], data[i - 2], data[i - 1], 682);
        segmentMidPoint[0] = data[i - 2];
        segmentMidPoint[1] = data[i - 1];
        interpolate(segmentEnd, data[i - 2], data[i - 1], data[i], data[i + 1], 341);
        interpolate(leftHalf, segmentStart[0], segmentStart[1], segmentStartPoint[0], segmentStartPoint[1], t);
        interpolate(midpoint, segmentMidA[0], segmentMidA[1], segmentMidB[0], segmentMidB[1], t);
        interpolate(rightHalf, segmentMidPoint[0], segmentMidPoint[1], segmentEnd[0], segmentEnd[1], t);
        interpolate(leftCurve, leftHalf[0], leftHalf[1], midpoint[0], midpoint[1], 512);
        interpolate(rightCurve, midpoint[0], midpoint[1], rightHalf[0], rightHalf[1], 512);
        interpolate(leftMix, leftCurve[0], leftCurve[1], midpoint[0], midpoint[1], t);
        interpolate(rightMix, midpoint[0], midpoint[1], rightCurve[0], rightCurve[1], t);
        interpolate(out, leftMix[0], leftMix[1], rightMix[0], rightMix[1], t);
    }

    /**
     * Moves k/1024 of the way from (low, g) to (high, i): low 0, high 3072, k 341 gives 341 * 3072
     * >> 10 = 1023. k times the difference must fit in an int, so with k up to 1024 the difference
     * must stay below about 2^21.
     */
    public  static final void interpolate(int out[], int low, int g, int high,
            int i, int k)
    {
        out[0] = low + ((k * (high - low)) >> 10);
        out[1] = g + ((k * (i - g)) >> 10);
    }

    /**
     * Draws the w by h region at (u, v) of the image at (x, y) relative to bounds[0]. The region
     * is trimmed to bounds[1] and to the image edges, then drawn by clipping to it and drawing the
     * whole image offset. x -5 with w 20 and u 0 becomes x 0, w 15, u 5. The caller's clip is
     * restored every time, and an empty region draws nothing.
     */
    public static final void drawClipped(Graphics graphics, Image image, int bounds[][], int x, int y, int w, int
            h, int u, int v, int anch)
    {

        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();

        if(image != null)
        {
            if(x < 0)
            {
                w += x;
                u -= x;
                x = 0;
            }
            if(y < 0)
            {
                h += y;
                v -= y;
                y = 0;
            }
            if(x + w > bounds[1][0])
            {
                w = bounds[1][0] - x;
            }
            if(y + h > bounds[1][1])
            {
                h = bounds[1][1] - y;
            }
            int img_w = image.getWidth();
            int img_h = image.getHeight();
            if(u + w > img_w)
                w = img_w - u;
            if(v + h > img_h)
                h = img_h - v;
            if(w > 0 && h > 0)
            {
                graphics.setClip(bounds[0][0] + x, bounds[0][1] + y, w, h);
                graphics.drawImage(image, (bounds[0][0] + x) - u, (bounds[0][1] + y) - v, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * The last digit plus 13 plus the tens, with one more added above 5 tens and another above 9;
     * 23 gives 16 + 2 = 18, and 65 gives 18 + 6 + 1 = 25.
     */
    public static final int computeRowIndex(int i)
    {
        int v = 13 + i%10;
        int v2 = i/10;
        i = v + v2;
        if(v2>5)
            i++;
        if(v2>9)
            i++;
        return i;
    }

    public static final int rowOffset(int i)
    {
        return 27 + i;
    }

    public static final int columnOffset(int i)
    {
        return 40 + i;
    }

    /**
     * i and j are one-based: i 3, j 2 gives 54 + 5 + 5 + 2 - 1 = 65. i may reach 14 before the
     * sizes array runs out.
     */
    public static final int getLevelIndex(int i, int j)
    {
        int k = 54;
        for(int l = 0; l < i - 1; l++)
            k += levelSizes[l];

        k += j;
        k--;
        return k;
    }

    /**
     * Stage is levelIndex / 3; tips switch to the advanced set once more than 13 levels are
     * complete, and stage 3 adds an extra note.
     */
    public final String buildInfoText()
    {

        String s = "";
        int i = engine.levelIndex / 3;
        s += Strings.infoHeading + "\n";
        s += Strings.stageNames[i] + "\n\n";
        s += Strings.infoSubheading + "\n";
        if(completedLevels > 13)
            s += Strings.advancedStageTips[i];
        else
            s += Strings.stageTips[i];
        switch(i)
        {
            case 3:
                s += "\n\n" + Strings.infoHeading + "\n" + Strings.finalStageNote;
            break;
        }
        return s;
    }

    /**
     * Shows the sector score minus the speed bonus, which gets its own line. Times are minutes and
     * zero-padded seconds, so 125 becomes 2:05. The longest combo is shown one higher than its
     * stored value.
     */
    public final String buildTimeText()
    {
        String s = "";
        int stats[] = engine.roundStats;
        int seconds = stats[0];
        int par = engine.getStatLimit();
        int clearBonus = engine.scoreForSpeed(seconds, par);
        s += Strings.scoreLabel + (engine.getSectorScore() - clearBonus) + "\n";
        s += Strings.combosLabel + stats[4] + "\n";
        s += Strings.bonusTargetsLabel + stats[2] + "\n";
        s += Strings.gapShotsLabel + stats[3] + "\n";
        s += Strings.bestChainLabel + stats[7] + "\n";
        s += Strings.longestComboLabel + (stats[5]+1) + "\n\n";
        s += Strings.timeLabel + (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60 + "\n";
        s += Strings.parLabel + (par / 60) + ":" + (par % 60 < 10 ? "0" : "") + par % 60 + "\n";
        if(clearBonus > 0)
            s += Strings.clearBonusLabel + clearBonus + "\n\n";
        else
            s += Strings.noClearBonusText + "\n\n";
        int j = randomInt(Strings.resultComments.length);
        s += Strings.resultComments[j];
        return s;
    }

    /**
     * Uses the saved totals and the running engine score; summaryComments must hold at least eight
     * entries.
     */
    public final String buildCountText()
    {
        String s = "";
        int stats[] = engine.savedStats;
        int i = stats[0];
        s += Strings.scoreLabel + engine.score + "\n";
        s += Strings.combosLabel + stats[4] + "\n";
        s += Strings.bonusTargetsLabel + stats[2] + "\n";
        s += Strings.gapShotsLabel + stats[3] + "\n";
        s += Strings.bestChainLabel + stats[7] + "\n";
        s += Strings.longestComboLabel + (stats[5]+1) + "\n\n";
        s += Strings.totalTimeLabel + (i / 60) + ":" + (i % 60 < 10 ? "0" : "") + i % 60 + "\n\n";
        i = randomInt(8);
        s += Strings.summaryComments[i];
        return s;
    }

    /**
     * Allocates 100 actors, 10 entities, 50 rows of 8 ints and 50 rows of 6, each row with a list
     * node. resetPools then puts all of them into the free lists, and ids restart from zero.
     */
    public final void initObjects()
    {
        entityPool = new Actor[100];
        statePool = new Entity[10];
        cellData = new int[50][8];
        rowData = new int[50][6];
        for(int i = 0; i < 100; i++)
            entityPool[i] = new Actor();

        for(int j = 0; j < 10; j++)
            statePool[j] = new Entity();

        for(int k = 0; k < 50; k++)
            bucketsA[k] = new NodeList();

        for(int l = 0; l < 50; l++)
            bucketsB[l] = new NodeList();

        resetPools();
        nextId = 0;
    }

    /**
     * Each call takes the next id, even when the free list is empty and no actor is returned.
     */
    public  final Actor obtainEntity()
    {
        Actor entity = null;
        NodeList bucket;
        if((bucket = NodeList.pop(freeEntities)) != null)
            entity = (Actor)bucket.value;
        Actor.setPathIndex(entity, ++nextId);
        return entity;
    }

    public  final void releaseEntity(Actor entity)
    {
        if(entity != null)
        {
            Actor.unlink(entity);
            Actor.reset(entity);
            Actor.linkTo(entity, freeEntities);
        }
    }

    public  final Entity obtainState()
    {
        Entity state = null;
        NodeList bucket;
        if((bucket = NodeList.pop(freeStates)) != null)
            state = (Entity)bucket.value;
        return state;
    }

    public  final void releaseState(Entity state)
    {
        if(state != null)
        {
            Actor.unlink(state);
            Entity.reset(state);
            Actor.linkTo(state, freeStates);
        }
    }

    public  final int[] obtainArray()
    {
        int arr[] = null;
        NodeList bucket;
        if((bucket = NodeList.pop(freeIntsA)) != null)
            arr = (int[])bucket.value;
        return arr;
    }

    /**
     * Slot 7 names the row's own list node and is left untouched while the other slots are zeroed,
     * so users of a row must not overwrite slot 7.
     */
    public  final void releaseArray(int arr[])
    {
        if(arr != null)
        {
            NodeList.detach(bucketsA[arr[7]]);
            for(int i = 0; i < 8; i++)
            {
                if(i != 7)
                    arr[i] = 0;
            }
            NodeList.append(freeIntsA, bucketsA[arr[7]], arr);
        }
    }

    public  final int[] obtainRow()
    {
        int row[] = null;
        NodeList bucket;
        if((bucket = NodeList.pop(freeIntsB)) != null)
            row = (int[])bucket.value;
        return row;
    }

    /**
     * Same scheme as releaseArray, with slot 5 naming the node.
     */
    public  final void releaseRow(int row[])
    {
        if(row != null)
        {
            NodeList.detach(bucketsB[row[5]]);
            for(int i = 0; i < 6; i++)
            {
                if(i != 5)
                    row[i] = 0;
            }
            NodeList.append(freeIntsB, bucketsB[row[5]], row);
        }
    }

    /**
     * Clears every pooled object, stamps each row's own index into its last slot, and relinks
     * everything into the free lists, so any object obtained earlier is back in a pool after this
     * call.
     */
    public  final void resetPools()
    {
        for(int i = 0; i < 100; i++)
            Actor.reset(entityPool[i]);

        for(int j = 0; j < 10; j++)
            Entity.reset(statePool[j]);

        for(int k = 0; k < 50; k++)
        {
            for(int i1 = 0; i1 < 8; i1++)
                if(i1 != 7)
                    cellData[k][i1] = 0;
                else
                    cellData[k][i1] = k;

        }

        for(int l = 0; l < 50; l++)
        {
            for(int j1 = 0; j1 < 6; j1++)
                if(j1 != 5)
                    rowData[l][j1] = 0;
                else
                    rowData[l][j1] = l;

        }

        NodeList.clear(freeEntities);
        NodeList.clear(freeStates);
        NodeList.clear(freeIntsA);
        NodeList.clear(freeIntsB);
        for(int i2 = 0; i2 < 100; i2++)
            Actor.linkTo(entityPool[i2], freeEntities);

        for(int j2 = 0; j2 < 10; j2++)
            Actor.linkTo(statePool[j2], freeStates);

        for(int k2 = 0; k2 < 50; k2++)
            NodeList.append(freeIntsA, bucketsA[k2], cellData[k2]);

        for(int l2 = 0; l2 < 50; l2++)
            NodeList.append(freeIntsB, bucketsB[l2], rowData[l2]);

    }

    private static Random random = null;
    /**
     * The generator is seeded from the clock on first use; max must be above zero.
     */
    public static final int randomInt(int max)
    {
        if(random == null)
            random = new Random(System.currentTimeMillis());
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Record ids start at 1, so the store is padded with one-byte records until recordId exists;
     * writing id 4 to an empty store adds four records and then overwrites the fourth. Returns
     * false if any step throws, after trying to close the store.
     */
    public static final boolean writeRecord(String s, int recordId, byte[] data)
    {
        boolean flag = true;
        RecordStore record = null;
        try
        {
            record = RecordStore.openRecordStore(s, true);
            byte[] bytes = new byte[] { 
            (byte)0
            };
            while(record.getNumRecords() < recordId)
                record.addRecord(bytes, 0, bytes.length);

            record.setRecord(recordId, data, 0, data.length);
            record.closeRecordStore();
        }
        catch(Exception e)
        {
            flag = false;
            try
            {
                if(record != null)
                    record.closeRecordStore();
            }
            catch(Exception _ex) { }
        }
        return flag;
    }

    /**
     * Returns null when the record does not exist or reading fails; the store is closed on every
     * path.
     */
    public static final byte[] readRecord(String s, int recordId)
    {
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(s, true);
            data = new byte[rs.getRecordSize(recordId)];
            byte adata[] = rs.getRecord(recordId);
            System.arraycopy(adata, 0, data, 0, data.length);
        }
        catch(InvalidRecordIDException invalidrecordidexception) { }
        catch(Exception e)
        {
            return data;
        }
        finally
        {
            try
            {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(Exception _ex) { }
        }
        return data;
    }

    /**
     * Failures, such as a store that does not exist, are ignored.
     */
    public static final void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception _ex) { }
    }

    public static final DataInputStream openInputStream(String name, int recordId)
    {
        DataInputStream stream = null;
        byte data[];
        if((data = readRecord(name, recordId)) != null)
            stream = new DataInputStream(new ByteArrayInputStream(data));
        return stream;
    }

    /**
     * Opens without creating, so a missing store gives -1; otherwise returns the space the store
     * reports as available.
     */
    public final static int getStoreSize(String s)
    {
        int i = -1;
        try
        {
            RecordStore record;
            i = (record = RecordStore.openRecordStore(s, false)).getSizeAvailable();
            record.closeRecordStore();
        }
        catch(Exception _ex) { }
        return i;
    }

}
