/*
 * Runs a step-by-step resource loader, a mode state machine and the drawing helpers for a score
 * header and per-round score boxes, with nearly all state kept in public static fields that these
 * methods share. advanceLoader is called over and over and does one step per call;
 * releaseResources clears what it built. A mode change is queued with setMode, which stores the
 * mode in bossPhase. On its next call, updateCurrentMode applies the queued mode through
 * enterPendingMode, which moves it into bossHealth. Both updating and drawing then dispatch on
 * bossHealth.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Compared with 7 in updateCurrentMode; only that screen value draws the current mode there.
     */
    public static int currentScreen = 0;
    public static int phase;
    public static Graphics graphics;
    public static int frameCount2;
    public static int frameCount;
    public static Sprite textRenderer;
    public static Sprite[] sprites2 = new Sprite[14];
    public static Image[] images;
    /**
     * Selects the case advanceLoader runs next. It goes up by one per successful call and stays
     * put while step 3 still has chunks to read or once step 14 is reached.
     */
    public static int loadStep;
    public static long lastTime = -1L;
    public static boolean active = false;
    public static int lives = 2;
    public static int lastScore;
    public static int columnCount2 = 1;
    public static int currentLevel2 = 1;
    public static byte[] buffer;
    public static int percent;
    public static byte[][] chunkData;
    public static byte[] keyStates = new byte[6];
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean isLaunched = false;
    public static int[] gradientColors = {16053492, 15527148, 14935011, 14737632, 12632256, 11579568, 10526880, 11579568, 12632256,
            14737632, 14935011, 15527148, 16053492, 15987699, 15921906, 15790320};
    public static int difficulty;
    public static short[] cardCounts = new short[10];
    public static int comboCount = 0;
    public static String playerName = "";
    public static int selection = 0;
    public static int bonusPoints;
    public static int aiLevel;
    public static String[] scores;
    public static int pendingLevelIndex = -1;
    public static int currentLevelIndex = -1;
    public static int loadDivisor;
    public static boolean gameStarted;
    public static int gameMode;
    public static int playerCount;
    public static byte[] saveData = new byte[4];
    public static String[] entryLabels = new String[4];
    public static boolean bonusEnabled;
    public static int roundCounter;
    public static int cursorPosition;
    public static int highlightPattern;
    public static boolean inSubLoop;
    public static Sprite2[] sprites;
    public static int offsetX;
    public static int offsetY;
    public static int aimDelay;
    public static int animFrame;
    public static int bestScore2;
    public static int slideDirection;
    public static int ballX;
    public static int ballY;
    public static int ballSpin = 0;
    public static int ballSpeed;
    public static int laneColor = 5060020;
    public static int pinMask = 1023;
    public static int pinsDown;
    public static int[] positions;
    public static int[] edgeCoords;
    public static int[] animFrames;
    public static int[] velocities;
    public static int[] animIndices;
    public static boolean[] flags;
    public static int[] bonusValues2;
    public static int activePlayer;
    public static int halfDice;
    public static int turnCount;
    public static short[] playerScores = new short[4];
    public static byte[] frameIndexes = new byte[4];
    public static short[] totals = new short[4];
    public static byte[][] bonusCounts = new byte[2][10];
    public static int cursorX;
    public static int aimWidth;
    public static int throwCount;
    public static int resultIndex;
    public static int messageIndex;
    public static int messageTimer;
    public static int introStep;
    public static Sprite2 bgLayer;
    public static Sprite2 boardLeft;
    public static Sprite2 boardCenter;
    public static Sprite2 activeSprite;
    public static Sprite2 dealerHand;
    public static Sprite2 cursorLayer;
    public static Sprite2 actionButtons;
    public static Sprite2 currentKeys;
    /**
     * Mode currently running. updateCurrentMode and drawCurrentMode switch on it, and
     * releaseResources sets it to -1 so that neither switch matches.
     */
    public static int bossHealth;
    /**
     * Queued mode written by setMode; -1 means no change is waiting.
     */
    public static int bossPhase;
    public static int bossTimer;
    public static int menuIndex = 0;
    public static boolean canDouble = false;
    public static int visibleRows = 3;
    public static int columnCount = 2;
    public static int scrollOffset = 0;
    public static boolean dirty2 = false;
    public static int slideOffset;
    public static int slideStep = 0;
    public static int highlightColor = 6340313;
    public static int overlayX;
    public static int overlayY;
    public static int viewOffset;
    public static boolean isServer = false;
    public static boolean paused;
    public static short[] entryNames;
    public static short[][] saveTiles;
    public static boolean canFire;
    public static short status = 0;
    public static int chunkOffset;
    public static int chunkCount;
    public static Image image2;
    public static Graphics g2;
    public static final int[][] borderColors;
    public static Random random;
    public static DataInputStream dataStream;
    /**
     * Progress from 0 to 100 that advanceLoader sets as its steps complete.
     */
    public static int loadPercent;
    public static int chunkIndex;
    public static int loadCount;
    public static String[] labels;
    public static String[] iconStrings;

    /**
     * Does one loading step per call and returns true only at step 14, which lowers and then
     * raises loadStep so it stays at 14 on later calls. If a step throws, the exception is
     * swallowed and loadStep is not raised, so the same step runs again on the next call. Step 6
     * has no case: it only advances loadStep and leaves loadPercent unchanged.
     */
    private static boolean advanceLoader() {
        boolean sound = false;
        try {
            switch (loadStep) {
                case 0:
                    loadPercent = 0;
                    break;
                case 1:
                    GameCanvas.loadSpriteImages(currentLevel2);
                    loadPercent = 20;
                    break;
                case 2:
                    GameCanvas.openResource("/3.pak");
                    GameCanvas.readChunkTable();
                    loadPercent = 50;
                    break;
                case 3:
                    // Reads one chunk per call, starting from whatever chunkIndex already holds,
                    // since it is not reset here.
                    if (chunkIndex < loadCount) {
                        int size = GameCanvas.chunkSize(chunkIndex);
                        GameCanvas.loadResource(1 + chunkIndex, size);
                        ++chunkIndex;
                        // chunkIndex is already raised at this point, so with loadCount 4 and two
                        // chunks read the bar shows 50 + 24*2/4 = 62.
                        loadPercent = 50 + 24 * chunkIndex / loadCount;
                        // Cancels the increment at the end of the switch, so step 3 repeats until
                        // every chunk has been handled.
                        --loadStep;
                        // On odd levels the final chunk is skipped. For example, with loadCount 6,
                        // reading chunk 4 brings chunkIndex to 5, which is then pushed to 6, so
                        // chunk 5 is never read.
                        if (currentLevel2 % 2 == 1 && chunkIndex == loadCount - 1) {
                            ++chunkIndex;
                            break;
                        }
                        // On even levels, once the final chunk has been read, slot 5 is cleared.
                        // initGameObjects uses sprites2[6] on even levels and sprites2[5] on odd
                        // ones.
                        if (currentLevel2 % 2 == 0 && chunkIndex == loadCount) {
                            sprites2[5] = null;
                            break;
                        }
                        break;
                    }
                    // Reached only when the chunk loop has finished; the stream opened in step 2
                    // stays open until this point.
                    GameCanvas.closeStream();
                    loadPercent = 74;
                    break;
                case 4:
                    loadPercent = 76;
                    break;
                case 5:
                    loadPercent = 78;
                    break;
                case 7:
                    GameCanvas.loadObjectSet(currentLevel2 - 1);
                    loadPercent = 80;
                    break;
                case 8:
                    Sprite2.init();
                    GameCanvas.initGameObjects();
                    loadPercent = 85;
                    break;
                case 9:
                    Sprite.frameImage = null;
                    iconStrings = GameCanvas.loadStrings(2);
                    loadPercent = 90;
                    break;
                case 10:
                    GameCanvas.loadPakTable();
                    loadPercent = 97;
                    break;
                case 11:
                    if (difficulty == 3) {
                        GameCanvas.loadTrackTables(0);
                    }
                    if (canFire) {
                        GameCanvas.loadTrackTables(1);
                    }
                    loadPercent = 99;
                    break;
                case 12:
                    // Creates a 128x78 off-screen image with its own Graphics, stored in image2
                    // and g2.
                    image2 = Image.createImage(128, 78);
                    g2 = image2.getGraphics();
                    loadPercent = 100;
                    break;
                case 13:
                    gameStarted = true;
                    break;
                case 14:
                    // Together with the increment below, this keeps loadStep at 14, so every later
                    // call returns true.
                    loadStep--;
                    sound = true;
            }
            loadStep++;
        } catch (Exception e) {
        }
        return sound;
    }

    /**
     * Uses currentLevel2 rather than the level argument to pick which run of chunks to decode into
     * images.
     */
    private static void loadSpriteImages(int level) {
        try {
            // Even levels read the second run of chunks and odd levels read the first.
            int subIdx = currentLevel2 % 2 == 0 ? 1 : 0;
            GameCanvas.openResource("/6.pak");
            GameCanvas.readChunkTable();
            // loadDivisor 1 gives 4 images and 2 gives 2. If loadDivisor is 0 the division throws,
            // the exception is caught, and images keeps its previous value.
            int imgCnt = 4 / loadDivisor;
            images = new Image[imgCnt];
            // Runs are imgCnt chunks long, so with loadDivisor 2 an even level reads chunks 2 and
            // 3.
            int startChunk = subIdx * imgCnt;
            GameCanvas.seekChunk(startChunk);
            for (int i = 0; i < imgCnt; ++i) {
                int size = GameCanvas.chunkSize(startChunk + i);
                byte[] data = new byte[size];
                // Chunks are read one after another from the seek point, so the chunks of a run
                // must sit next to each other in the pack.
                GameCanvas.readFully(data);
                images[i] = Image.createImage(data, 0, data.length);
            }
            // If an image fails to decode, this close is skipped and the images array stays partly
            // filled.
            GameCanvas.closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the sprites array from fixed 8-byte records stored in one chunk of /7.pak.
     */
    private static void loadObjectSet(int level) {
        try {
            // Levels 0 and 1 use chunk 0; level 2 and above use chunk 1.
            int imgIdx = level >= 2 ? 1 : 0;
            GameCanvas.openResource("/7.pak");
            GameCanvas.readChunkTable();
            int chunk = imgIdx;
            GameCanvas.seekChunk(imgIdx);
            int sz = GameCanvas.chunkSize(chunk);
            // Each record holds three shorts (6 bytes) plus two bytes, so a 40-byte chunk gives 5
            // objects, and any trailing partial record is ignored.
            int cnt = sz / 8;
            sprites = new Sprite2[cnt];
            for (int i = 0; i < cnt; ++i) {
                sprites[i] = new Sprite2(3);
                sprites[i].coords[0] = GameCanvas.readShort();
                sprites[i].coords[1] = GameCanvas.readShort();
                sprites[i].coords[2] = GameCanvas.readShort();
                byte spriteIdx = GameCanvas.readByte();
                byte frameIdx = GameCanvas.readByte();
                // The stored sprite index selects an entry of sprites2, so it must be 0 to 13 and
                // that slot must already be loaded.
                sprites[i].attach(sprites2[spriteIdx], frameIdx, 0);
            }
            GameCanvas.closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Clears everything the loader and initGameObjects created, so the next load starts fresh.
     */
    private static void releaseResources() {
        // Only slots 1 to 6 of sprites2 are released; slot 0 and slots 7 to 13 keep their
        // contents.
        for (int i = 0; i < 6; ++i) {
            int idx = 1 + i;
            if (sprites2[idx] != null) {
                sprites2[idx].release();
                sprites2[idx] = null;
            }
        }
        images = null;
        sprites = null;
        bgLayer = null;
        currentKeys = null;
        boardLeft = null;
        boardCenter = null;
        activeSprite = null;
        dealerHand = null;
        cursorLayer = null;
        actionButtons = null;
        Sprite2.release();
        iconStrings = null;
        entryNames = null;
        saveTiles = null;
        gameStarted = false;
        // Setting -1 makes the mode switches in updateCurrentMode and drawCurrentMode match
        // nothing until a new mode is queued and applied.
        bossHealth = -1;
        canFire = false;
        canDouble = false;
        image2 = null;
        g2 = null;
        positions = null;
        edgeCoords = null;
        animFrames = null;
        velocities = null;
        animIndices = null;
        flags = null;
        bonusValues2 = null;
        if (scores != null) {
            scores = null;
        }
    }

    /**
     * Creates the layer objects from loaded sprite slots 1, 2 and 4, plus slot 5 or 6 depending on
     * level parity, so those slots must be filled first.
     */
    private static void initGameObjects() {
        bgLayer = new Sprite2(sprites2[4]);
        currentKeys = new Sprite2(2);
        currentKeys.attach(sprites2[4], 9, 0);
        boardLeft = currentLevel2 % 2 == 0 ? new Sprite2(sprites2[6]) : new Sprite2(sprites2[5]);
        boardCenter = new Sprite2();
        boardCenter.attach(sprites2[1], 3, 0);
        activeSprite = new Sprite2();
        activeSprite.attach(sprites2[2], 1, 0);
        dealerHand = new Sprite2();
        dealerHand.attach(sprites2[2], 1, 0);
        actionButtons = new Sprite2();
        actionButtons.attach(sprites2[4], 0, 0);
        cursorLayer = new Sprite2(sprites2[4]);
        resetPlayers();
        dirty2 = false;
        // Only queues mode 0. initRound runs on the next updateCurrentMode, not here.
        GameCanvas.setMode(0);
    }

    /**
     * Records the requested mode without running it; it takes effect on the next updateCurrentMode
     * call.
     */
    private static void setMode(int mode) {
        // Modes 1, 2 and 9 start with dirty2 cleared.
        if (mode == 9 || mode == 2 || mode == 1) {
            dirty2 = false;
        }
        // Every mode except 4 and 6 turns the overlay off.
        if (!(mode == 4 || mode == 6)) {
            disableOverlay();
        }
        bossPhase = mode;
    }

    /**
     * Moves the queued mode into bossHealth and runs that mode's setup once. The mode being left
     * is kept in a local so mode 2 can pass it to handleKey.
     */
    private static void enterPendingMode() {
        int mode = bossHealth;
        bossHealth = bossPhase;
        bossPhase = -1;
        // Each new mode starts with phase 0.
        phase = 0;
        switch (bossHealth) {
            case 0: {
                initRound();
                break;
            }
            case 1: {
                updateTitle();
                break;
            }
            case 2: {
                GameCanvas.handleKey(mode);
                break;
            }
            case 3: {
                resetScores();
                break;
            }
            case 4: {
                GameCanvas.setupShot();
                break;
            }
            case 6: {
                GameCanvas.resetMatch();
                break;
            }
            case 7: {
                startRound();
                break;
            }
            case 8: {
                playTurn();
                break;
            }
            case 9: {
                settleRound();
                break;
            }
            case 10: {
                // Starts the mode-10 countdown handled in updateCurrentMode.
                frameCount2 = 25;
                dirty2 = false;
                resetScrollBounds();
                break;
            }
            case 20: {
                GameCanvas.resetScrollBounds();
                break;
            }
            case 30: {
                setMode2(0);
                setMode2(1);
            }
        }
    }

    private static void updateCurrentMode() {
        // The queued mode is applied before the switch below, so the new mode's update runs in the
        // same call.
        if (bossPhase >= 0) {
            GameCanvas.enterPendingMode();
        }
        if (isServer) {
            GameCanvas.updateSlide();
        }
        // Drawing happens before the update for this call and is clipped to 128x128.
        if (currentScreen == 7) {
            GameCanvas.graphics.setClip(0, 0, 128, 128);
            GameCanvas.drawCurrentMode();
        }
        switch (bossHealth) {
            case 0: {
                GameCanvas.updateView();
                break;
            }
            case 1: {
                GameCanvas.updateAim();
                break;
            }
            case 2: {
                tickWait();
                break;
            }
            case 3: {
                GameCanvas.updateCharge();
                break;
            }
            case 4: {
                GameCanvas.updateFly();
                break;
            }
            case 6: {
                renderMain(0);
                break;
            }
            case 7: {
                GameCanvas.checkTimeout(0);
                break;
            }
            case 8: {
                GameCanvas.updatePhase();
                break;
            }
            case 9: {
                handleMenuKeys();
                break;
            }
            case 10: {
                // The check reads the value before decrementing, so starting from 25 the
                // transition fires on the 26th call and frameCount2 ends at -1.
                if (frameCount2-- == 0) {
                    if (gameMode == 3) {
                        GameCanvas.endSequence();
                        break;
                    }
                    GameCanvas.setMode(1);
                }
                break;
            }
            case 20: {
                handleInput();
                break;
            }
            case 30: {
                GameCanvas.updateMode();
            }
        }
    }

    /**
     * Returns true only when gameMode is 1, 3 or 4 and activePlayer is not 0.
     */
    private static boolean hasActiveSelection() {
        if (gameMode == 1 || gameMode == 4 || gameMode == 3) {
            if (activePlayer != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws whatever bossHealth selects; mode 5 and any mode without a case draw nothing.
     */
    private static void drawCurrentMode() {
        switch (bossHealth) {
            case 0: {
                GameCanvas.render();
                break;
            }
            case 1: {
                GameCanvas.renderAim();
                break;
            }
            case 2: {
                GameCanvas.renderMessages();
                break;
            }
            case 3: {
                GameCanvas.renderCharge();
                break;
            }
            case 4: {
                GameCanvas.renderTrajectory();
                break;
            }
            case 6: {
                drawOverlay(0);
                break;
            }
            case 7: {
                drawRound();
                break;
            }
            case 8: {
                GameCanvas.renderTurn();
                break;
            }
            case 9: {
                GameCanvas.renderIntro();
                break;
            }
            case 10: {
                if (!inSubLoop) {
                    GameCanvas.drawListScreen();
                }
                break;
            }
            case 20: {
                GameCanvas.drawListScreen();
                break;
            }
            case 30: {
                GameCanvas.drawMode();
            }
        }
    }

    /**
     * Draws 10 markers in a triangle: row i has i+1 markers, and rows rise by tileH from bottomY.
     * colX centres each row on startX. With startX 64 and tileW 3, row 1 sits at 61 and 67, and
     * row 3 at 55, 61, 67 and 73.
     */
    private static void drawPipRow(boolean layout, int startX, int bottomY, int tileH, int tileW) {
        int i;
        int j;
        int k;
        int target;
        int rowY;
        int colX;
        // In layout mode every marker uses frame 1.
        if (layout) {
            for (i = 0; i < 4; ++i) {
                for (j = 0; j <= i; ++j) {
                    colX = startX + (2 * j - i) * tileW;
                    rowY = bottomY - i * tileH;
                    GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 8, 1, colX, rowY, 0);
                }
            }
        } else {
            k = 0;
            target = 0;
            // Picks the single marker index shown with frame 0. Markers are numbered row by row,
            // so row 0 is 0, row 1 is 1 and 2, and row 3 is 6 to 9. Patterns outside 0 to 4 leave
            // marker 0 highlighted.
            switch (highlightPattern) {
                case 0: {
                    target = 9;
                    break;
                }
                case 1: {
                    target = 8;
                    break;
                }
                case 2: {
                    target = 2;
                    break;
                }
                case 3: {
                    target = 1;
                    break;
                }
                case 4: {
                    target = 9;
                }
            }
            // In gameMode 2 only the chosen marker is highlighted; other modes highlight every
            // index for which isFlagSet returns true.
            if (gameMode == 2) {
                for (i = 0; i < 4; ++i) {
                    for (j = 0; j <= i; ++j) {
                        colX = startX + (2 * j - i) * tileW;
                        rowY = bottomY - i * tileH;
                        if (k == target) {
                            GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 8, 0, colX, rowY, 0);
                        } else {
                            GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 8, 1, colX, rowY, 0);
                        }
                        ++k;
                    }
                }
            } else {
                for (i = 0; i < 4; ++i) {
                    for (j = 0; j <= i; ++j) {
                        colX = startX + (2 * j - i) * tileW;
                        rowY = bottomY - i * tileH;
                        if (GameCanvas.isFlagSet(k)) {
                            GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 8, 0, colX, rowY, 0);
                        } else {
                            GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 8, 1, colX, rowY, 0);
                        }
                        ++k;
                    }
                }
            }
        }
    }

    /**
     * Draws n as up to three digits of frame group type and drops leading zeros. For 7, the
     * hundreds and tens places are skipped and only 7 is drawn; for 105 the digits 1, 0 and 5 are
     * drawn; for 0 the ones place still draws 0.
     */
    private static void drawNumber(int n, int x, int y, int type) {
        int divisor = 100;
        int remainder = n;
        int next;
        do {
            // In a do-while, continue jumps to the loop condition, so divisor still shrinks by 10
            // for a skipped place.
            if ((next = remainder / divisor) == 0 && n < divisor && divisor != 1) continue;
            GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, type, next, x, y, 0);
            int si = bgLayer.frames.frameIndexOf(7, next);
            // The step to the next digit is always measured on group 7 frames, whatever type is
            // drawn, plus one pixel of spacing.
            x += 1 + bgLayer.frames.widthOf(si, 0);
            remainder -= next * divisor;
        } while ((divisor /= 10) >= 1);
    }

    /**
     * Fills stacked colour bands from y+1 to y+24. The third argument sets the width of every
     * band. The bands are symmetric about the 5-pixel band at y+12.
     */
    private static void drawTileBackground(int x, int y, int height) {
        GameCanvas.graphics.setColor(12482737);
        GameCanvas.graphics.fillRect(x, y + 1, height, 3);
        GameCanvas.graphics.setColor(12218797);
        GameCanvas.graphics.fillRect(x, y + 4, height, 2);
        GameCanvas.graphics.setColor(10828177);
        GameCanvas.graphics.fillRect(x, y + 6, height, 3);
        GameCanvas.graphics.fillRect(x, y + 20, height, 2);
        GameCanvas.graphics.setColor(10100611);
        GameCanvas.graphics.fillRect(x, y + 9, height, 3);
        GameCanvas.graphics.fillRect(x, y + 17, height, 3);
        GameCanvas.graphics.setColor(9571449);
        GameCanvas.graphics.fillRect(x, y + 12, height, 5);
        GameCanvas.graphics.setColor(12482737);
        GameCanvas.graphics.fillRect(x, y + 22, height, 3);
    }

    /**
     * Fills an 11x12 shape in white: rows narrow from the full width down to one pixel at y+5,
     * widen again, and the last two rows are full width.
     */
    private static void drawDiagonalUp(int x, int y) {
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawLine(x, y, x + 10, y);
        GameCanvas.graphics.drawLine(x + 1, y + 1, x + 10 - 1, y + 1);
        GameCanvas.graphics.drawLine(x + 2, y + 2, x + 10 - 2, y + 2);
        GameCanvas.graphics.drawLine(x + 3, y + 3, x + 10 - 3, y + 3);
        GameCanvas.graphics.drawLine(x + 4, y + 4, x + 10 - 4, y + 4);
        GameCanvas.graphics.drawLine(x + 5, y + 5, x + 10 - 5, y + 5);
        GameCanvas.graphics.drawLine(x + 4, y + 6, x + 10 - 4, y + 6);
        GameCanvas.graphics.drawLine(x + 3, y + 7, x + 10 - 3, y + 7);
        GameCanvas.graphics.drawLine(x + 2, y + 8, x + 10 - 2, y + 8);
        GameCanvas.graphics.drawLine(x + 1, y + 9, x + 10 - 1, y + 9);
        GameCanvas.graphics.drawLine(x, y + 10, x + 10, y + 10);
        GameCanvas.graphics.drawLine(x, y + 11, x + 10, y + 11);
    }

    /**
     * Fills a right triangle in white over 11 rows from the original y. Each row starts at x, and
     * its right end moves in by one pixel per row, from x+10 to x.
     */
    private static void drawDiagonalDown(int x, int y) {
        // Shifted by 3 so the offsets below, which start at -3, begin at the caller's y.
        y += 3;
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawLine(x, y - 3, x + 10, y - 3);
        GameCanvas.graphics.drawLine(x, y - 2, x + 10 - 1, y - 2);
        GameCanvas.graphics.drawLine(x, y - 1, x + 10 - 2, y - 1);
        GameCanvas.graphics.drawLine(x, y, x + 10 - 3, y);
        GameCanvas.graphics.drawLine(x, y + 1, x + 10 - 4, y + 1);
        GameCanvas.graphics.drawLine(x, y + 2, x + 10 - 5, y + 2);
        GameCanvas.graphics.drawLine(x, y + 3, x + 10 - 6, y + 3);
        GameCanvas.graphics.drawLine(x, y + 4, x + 10 - 7, y + 4);
        GameCanvas.graphics.drawLine(x, y + 5, x + 10 - 8, y + 5);
        GameCanvas.graphics.drawLine(x, y + 6, x + 10 - 9, y + 6);
        GameCanvas.graphics.drawLine(x, y + 7, x + 10 - 10, y + 7);
    }

    /**
     * Draws one round's score box for one player and returns the horizontal advance to the next
     * box. That is 26 normally and 37 for a filled round 9 drawn with the three-value box.
     */
    private static int drawDominoSlot(int playerIdx, int roundIdx, int baseX, int baseY) {
        int third;
        int first;
        int second;
        // From round 9 on, and only while canDouble is false, the box is 36 wide with two small
        // cells. Values 10 and 11 appear only after frameIndexes passes 20 and 22; until then they
        // stay -1 and are not drawn.
        if (roundIdx >= 9 && !canDouble) {
            first = GameCanvas.getFirstValue(playerIdx, 9);
            second = frameIndexes[playerIdx] > 20 ? GameCanvas.getFirstValue(playerIdx, 10) : -1;
            third = frameIndexes[playerIdx] > 22 ? GameCanvas.getFirstValue(playerIdx, 11) : -1;
            GameCanvas.drawTileBackground(baseX, baseY, 36);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawRect(baseX, baseY, 36, 24);
            GameCanvas.graphics.drawRect(baseX + 12, baseY, 12, 12);
            GameCanvas.graphics.drawRect(baseX + 24, baseY, 12, 12);
        } else {
            first = GameCanvas.getFirstValue(playerIdx, roundIdx);
            // A first value of 10 leaves no second value in the two-cell box.
            second = first == 10 ? -1 : GameCanvas.getSecondValue(playerIdx, roundIdx);
            third = -1;
            GameCanvas.drawTileBackground(baseX, baseY, 24);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawRect(baseX, baseY, 24, 24);
            GameCanvas.graphics.drawRect(baseX + 12, baseY, 12, 12);
        }
        GameCanvas.textRenderer.drawText(GameCanvas.graphics, "" + (roundIdx + 1), baseX + 12 - 2, baseY - 10, 20);
        // Counts rounds with at least one entry; frameIndexes 5 gives 3, so rounds 0 to 2 get
        // marks and a score.
        int n = (frameIndexes[playerIdx] + 1) / 2;
        if (roundIdx < n) {
            int score = GameCanvas.computeScore(playerIdx, roundIdx);
            // In gameMode 4 the bonus counts for rounds 0 through roundIdx are added, so each box
            // shows the running total including bonuses.
            if (gameMode == 4) {
                for (int i = 0; i <= roundIdx; ++i) {
                    score += bonusCounts[playerIdx][i];
                }
            }
            if (first == 10) {
                GameCanvas.drawDiagonalUp(baseX + 1, baseY + 1);
            } else if (first == 0) {
                GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 7, 10, baseX + 1 + 2, baseY + 3, 0);
            } else if (gameMode == 3) {
                GameCanvas.drawDiagonalUp(baseX + 1, baseY + 1);
            } else {
                GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 7, first, baseX + 1 + 2, baseY + 3, 0);
            }
            // A second value that brings the first up to exactly 10 is drawn as the triangle, for
            // example 6 then 4.
            if (first != 10 && first + second == 10) {
                GameCanvas.drawDiagonalDown(baseX + 1 + 12, baseY + 1);
            } else if (roundIdx == 9 && second == 10) {
                GameCanvas.drawDiagonalUp(baseX + 1 + 12, baseY + 1);
            } else if (second == 0) {
                // A zero second value is hidden for the round in progress while frameIndexes is
                // odd. For example, frameIndexes 7 hides it in round 3.
                if (roundIdx != frameIndexes[playerIdx] / 2 || (frameIndexes[playerIdx] & 1) != 1) {
                    GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 7, 10, baseX + 1 + 12 + 2, baseY + 3, 0);
                }
            } else if (second > 0) {
                GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 7, second, baseX + 1 + 12 + 2, baseY + 3, 0);
            }
            if (roundIdx == 9) {
                if (third == 10) {
                    if (first + second != 10 && second != 10) {
                        GameCanvas.drawDiagonalDown(baseX + 1 + 24, baseY + 1);
                    } else {
                        GameCanvas.drawDiagonalUp(baseX + 1 + 24, baseY + 1);
                    }
                } else if (third == 0) {
                    GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 7, 10, baseX + 1 + 24 + 2, baseY + 3, 0);
                } else if (third > 0) {
                    if (first == 10 && second + third == 10) {
                        GameCanvas.drawDiagonalDown(baseX + 1 + 24, baseY + 1);
                    } else {
                        GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 7, third, baseX + 1 + 24 + 2, baseY + 3, 0);
                    }
                }
            }
            // A negative score from computeScore is not drawn.
            if (score >= 0) {
                GameCanvas.drawNumber(score, baseX + 1 + 2, baseY + 12 + 3, 7);
            }
            if (roundIdx < 9) {
                return 26;
            }
            return 37;
        }
        int score = 0;
        return 26;
    }

    /**
     * Returns the label for entry idx, where idx is 0 to 3 because saveData and entryLabels have
     * four slots.
     */
    private static String getEntryName(int idx) {
        // When comboCount is 4, label index 78 + 4*2 = 86 replaces playerName.
        if (comboCount == 4) {
            playerName = labels[78 + comboCount * 2];
        }
        String name = null;
        // With bonusEnabled, entry 0 uses playerName and the others look up a label via tile 0 of
        // their saveData byte; otherwise the fixed entryLabels are used.
        if (bonusEnabled) {
            if (idx == 0) {
                name = playerName;
            } else {
                int tile = getTile(saveData[idx], 0);
                name = labels[tile];
            }
        } else {
            name = entryLabels[idx];
        }
        return name;
    }

    /**
     * Draws the 22-pixel top bar: a fill, a white line at y 22, the marker triangle centred at x
     * 64, and text at the left and right.
     */
    private static void drawHeader() {
        // Mode 20 and the sub-loop draw without this header.
        if (bossHealth == 20) {
            return;
        }
        if (inSubLoop) {
            return;
        }
        GameCanvas.graphics.setColor(4457636);
        GameCanvas.graphics.fillRect(0, 0, 128, 22);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.fillRect(0, 22, 128, 1);
        GameCanvas.bgLayer.drawFrame(GameCanvas.graphics, 14, 0, 64, 0, 0);
        // Mode 1 shows the plain all-frame-1 triangle unless gameMode is 2.
        if (bossHealth == 1 && gameMode != 2) {
            GameCanvas.drawPipRow(true, 64, 21, 6, 3);
        } else {
            GameCanvas.drawPipRow(false, 64, 21, 6, 3);
        }
        GameCanvas.textRenderer.drawText(GameCanvas.graphics, iconStrings[0], 22, 2, 17);
        // Left-to-right concatenation adds the numbers first, so halfDice 2 with bossTimer 9 reads
        // "3/10", and highlightPattern 0 reads "1/5".
        GameCanvas.textRenderer.drawText(GameCanvas.graphics, gameMode == 2 ? highlightPattern + 1 + "/5" : halfDice + 1 + "/" + (bossTimer + 1), 22, 12, 17);
        // Mode 30 leaves out the right-hand label and the active player's total.
        if (bossHealth != 30) {
            GameCanvas.textRenderer.setFont(0);
            GameCanvas.textRenderer.drawText(GameCanvas.graphics, labels[65], 106, 2, 17);
            GameCanvas.textRenderer.drawText(GameCanvas.graphics, "" + totals[activePlayer], 106, 12, 17);
            GameCanvas.textRenderer.setText("" + totals[activePlayer]);
        }
    }

    /**
     * Sets up a new round when mode 0 is applied. bossTimer is 9 by default and 4 for gameMode 2,
     * and with several players also for gameMode 3.
     */
    private static void initRound() {
        GameCanvas.allocateArrays();
        bossTimer = 9;
        // With several players no player is active yet (-1); a single player is player 0, whose
        // cursorX and aimWidth come from tiles 2 and 3 of saveData[0].
        if (playerCount > 1) {
            menuIndex = 0;
            activePlayer = -1;
            if (gameMode == 3 || gameMode == 2) {
                bossTimer = 4;
            }
        } else {
            if (gameMode == 2) {
                bossTimer = 4;
            }
            activePlayer = 0;
            cursorX = GameCanvas.getTile(saveData[activePlayer], 2);
            aimWidth = GameCanvas.getTile(saveData[activePlayer], 3);
            // Integer division means bonusPoints 100 adds 3, and anything below 34 adds nothing.
            if (bonusEnabled && activePlayer == 0) {
                aimWidth += bonusPoints * 6 / 200;
            }
        }
        GameCanvas.resetView();
        // Halving truncates toward zero, so 45 becomes 22 and -45 becomes -22.
        offsetX = GameCanvas.randomInRange(-60, 60);
        offsetX /= 2;
        offsetY = -14;
        // An even draw plays sound 2 and an odd draw plays sound 1.
        int rand = GameCanvas.randomInRange(1, 10);
        if (rand % 2 == 0) {
            GameCanvas.playSound(2);
        } else {
            GameCanvas.playSound(1);
        }
        phase = 0;
    }
}
