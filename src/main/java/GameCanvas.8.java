/*
 * Runs a small MIDP canvas game whose whole state lives in static fields, so every helper reads
 * and writes one shared `graphics` context and one set of game variables. It draws result,
 * statistics and scrolling player-slot screens, and runs a three-mode state machine (`setMode2`
 * enters a mode, `updateMode` advances it, `drawOverlay` paints it) keyed on `labelH`. Track data
 * comes from "/8.pak": `loadTrackTables` must fill `saveTiles` before `selectTrack` sets
 * `currentTrack`, which `buildTrackPoints` and `drawTrack` then read. `drawTrack` and `drawPoints`
 * project points into `cursorX2`/`cursorY`, draw bars and sprites, and test the ball against each
 * bar. `startSlide`/`updateSlide`/`endSlide` shake the screen by translating the shared Graphics.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * All members are static, so helpers share one game state without needing an instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int currentScreen = 0;
    /**
     * Zero marks the first frame after entering mode 0, when `drawOverlay` calls `enableOverlay`.
     */
    public static int frameCount;
    public static Graphics graphics;
    /**
     * Drives the blinking of hint texts through `frameCounter % 8`.
     */
    public static int frameCounter;
    public static int phase;
    public static boolean initialized;
    public static Sprite font;
    /**
     * Fourteen sprite slots; the code here uses slot 0 for scroll arrows, 1 for the ball and 3 for
     * the other units.
     */
    public static Sprite[] sprites = new Sprite[14];
    public static boolean firstRun = true;
    public static int loadStep;
    public static int speedLevel = 1;
    public static boolean fullRedraw;
    public static int stage = 1;
    public static int menuIndex;
    public static byte[][] mapData;
    /**
     * Seven entries, which matches the seven courses per stage implied by the row index `(stage -
     * 1) * 7 + course`.
     */
    public static byte[] courseResults = new byte[7];
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int tick;
    public static int cursorRow;
    public static int cursorColumn;
    public static int targetX;
    public static int targetY;
    public static int viewX;
    public static int viewY;
    public static int pendingScreen = -1;
    public static boolean dirty;
    public static byte[] courseUnlocks = new byte[7];
    public static int course;
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = false;
    public static short[] highScores = new short[10];
    public static int timer = 0;
    public static int counter = 0;
    public static byte[] resourceData;
    public static boolean loaded;
    public static byte[] objectives = new byte[3];
    public static int objectiveCount;
    public static short[] matchScores = new short[2];
    public static int gameMode;
    public static int playerCount;
    /**
     * One avatar id per player slot, passed to `drawSlot`.
     */
    public static byte[] avatarIds = new byte[4];
    public static boolean objectivesEnabled;
    public static boolean resultShown;
    public static int dirtyHeightVal;
    public static int currentRound;
    public static int dirtyHeightY;
    public static int dirtyHeight;
    public static int dirtyX;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static int camX;
    public static int camY;
    public static int clipBottom;
    public static int aimAngle;
    public static int aimWidth = 0;
    public static int clipTop;
    public static int clipWidth;
    /**
     * Becomes `angles[0]` in `buildTrackPoints`, and is restored from `defaultAngle` when mode 0
     * starts without `canFire`.
     */
    public static int baseAngle = 1023;
    public static int power;
    public static int[] positions;
    public static int[] velocities;
    public static int[] animIndices;
    public static int halfDice;
    public static int spin;
    public static int[] angles = new int[4];
    public static byte[][] playerRecords = new byte[4][28];
    public static short[] npcHp = new short[4];
    public static int beat;
    public static boolean replaying = false;
    public static int drift;
    public static int offsetX;
    public static int offsetY;
    public static int columnIndex;
    public static int spriteRow;
    public static GameApp app;
    public static int bossHealth;
    public static int windX;
    public static int bossTimer;
    public static int windY = 0;
    public static boolean canDouble = false;
    /**
     * Twelve ints hold x, y, z for up to four track points, copied when `canDouble` is set so that
     * `drawTrack` reads them instead of the live unit positions.
     */
    public static int[] savedCoords;
    public static int lives = 3;
    public static int attempts = 2;
    public static int attemptIndex = 0;
    public static boolean editing = false;
    public static int messageTimer;
    public static int messageIndex;
    public static int actionType = 0;
    public static int markerX;
    public static int markerY;
    public static int baseLineY;
    public static boolean needRedraw = false;
    /**
     * One row per player: column 0 is the total and columns 1 to 4 are the stat rows, with column
     * 4 shown as a percentage.
     */
    public static short[][] levelFlags;
    public static int activePlayer;
    /**
     * Index of the first of the three visible list items; scrolling clamps it between 0 and
     * `bossTimer - 2`.
     */
    public static int cardHeight;
    public static int defaultAngle;
    public static int startX;
    public static int startY;
    public static int startVelX;
    public static int startVelY;
    public static int startBeat;
    public static int startOffsetX;
    public static int startOffsetY;
    public static int lastKey;
    /**
     * Current mode of the `setMode2`/`updateMode`/`drawOverlay` machine, one of 0, 1 or 2.
     */
    public static int labelH;
    /**
     * True while a screen shake is running.
     */
    public static boolean isServer = false;
    /**
     * Whether the shake moves horizontally; `isReady` does the same for vertical movement.
     */
    public static boolean finished;
    public static boolean isReady;
    /**
     * Shake frame counter: 0 at start, counts up to 6, and -1 when idle.
     */
    public static int lastSelectedFrame = -1;
    /**
     * Starting shake amplitude in pixels, reduced by one every three frames.
     */
    public static int aimX = 0;
    /**
     * Every short from chunk 0 of "/8.pak", read through the `readPak*` helpers.
     */
    public static short[] ghostTable;
    /**
     * Five track records for the loaded group, each laid out as [count, x1, y1, ..., xN, yN, endX,
     * endY].
     */
    public static short[][] saveTiles;
    public static short[] currentTrack = null;
    public static boolean canFire;
    public static boolean bonusBarDone;
    /**
     * After hits in course 3, `autoPlay` removes the first two bars and `bonusFlag2` the next two;
     * `autoPlayFlag` counts how far that removal has gone.
     */
    public static boolean autoPlay = false;
    public static boolean bonusFlag2 = false;
    public static int autoPlayFlag = 0;
    /**
     * Combo counter; `bossBarZ` remembers the bar that last raised it so the same bar is not
     * counted twice.
     */
    public static short comboCount3 = 0;
    public static int bossBarZ = 0;
    public static boolean leftFlag = false;
    public static boolean rightFlag = false;
    /**
     * Screen position of the ball whose drawing is deferred to `drawTrack`; -20 means no ball is
     * pending.
     */
    public static int ballY;
    public static int ballX;
    public static int fovOffset;
    public static int fovFar;
    public static int depthMin;
    public static int dashTimer;
    public static int distNear;
    public static int distFar;
    /**
     * Screen position written by `projectPoint` and read right after each call.
     */
    public static int cursorX2;
    public static int cursorY;
    public static Random random;
    public static String[] texts;
    public static String[] labels;

    /**
     * Draws a 128-pixel-wide band whose 9-pixel white body ends just above row d, with two light
     * lines inside it and 2-pixel bars above and below. For example, d = 20 gives white rows 11 to
     * 19, lines at rows 12 and 18, and bars on rows 9 to 10 and 20 to 21.
     */
    private static void drawTitleBar(int d) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, d - 9, 128, 9);
        graphics.setColor(0x60BED9);
        graphics.drawLine(0, d - 9 + 1, 128, d - 9 + 1);
        graphics.drawLine(0, d - 9 + 7, 128, d - 9 + 7);
        graphics.fillRect(0, d - 9 - 2, 128, 2);
        graphics.fillRect(0, d, 128, 2);
    }

    private static void drawResultPanel() {
        drawLabelBox(texts[65], 3, 0x80, 0xFFFFFF, 0x080878);
        drawFramedBox(0x080878, 0, 30, 128, 96);

        // `frameCounter % 8 > 2` shows the hint on 5 of every 8 frames.
        if (((frameCounter % 8) > 2) && !GameApp.hideHints) {
            font.drawString(graphics, texts[52], 64, 118, 3);
        }
        drawStatsPanel(15);

        // With several players the pass or fail label follows `needRedraw`, and the objective
        // check below is skipped.
        if (playerCount > 1) {
            font.drawString(graphics, needRedraw ? labels[55] : labels[56], 64, 107, 3);
            return;
        }
        if (objectivesEnabled) {
            boolean passed = false;
            // The level passes if any objective whose type (low seven bits) is 1 has `npcHp[0]` at
            // or above its required value. That value sits in level row `(stage - 1) * 7 + course`
            // at column `5 + idx * 3`; for example, stage 2, course 3, second objective reads row
            // 10, column 8.
            for (int idx = 0; idx < objectiveCount; ++idx) {
                int type = objectives[idx] & 0x7F;
                int required = getLevelValue2((stage - 1) * 7 + course, 5 + (idx * 3));
                if (type == 1 && npcHp[0] >= required) {
                    passed = true;
                }
            }
            font.drawString(graphics, passed ? labels[55] : labels[56], 64, 107, 3);
        }
    }

    /**
     * y2 offsets only the avatars and names; the stat labels always start at y 58 and step by 9,
     * which lines them up with the rows drawn by `drawStatRow`.
     */
    private static void drawStatsPanel(int y2) {
        String scoreText;
        int xPosition;
        int nameY = 58;
        int item_y = y2 + 30;
        int img_y = y2 + 5;
        int bcx_y = y2 + 3;
        int bcx_x = 10;
        int bcx_x2 = 90;
        font.setStyle(1);
        scoreText = getEntryName(0).trim();
        // A single player gets one avatar, with labels at x 50 and values at x 92. Two players get
        // avatars at x 10 and 90, value columns at x 24 and 104, and labels centred at x 64
        // between them.
        if (playerCount == 1) {
            xPosition = 50;
            drawSlot(0, avatarIds[activePlayer], 14, img_y);
            font.drawString(graphics, scoreText, 64, item_y, 17);
            drawStatRow(activePlayer, 92, 58);
        } else {
            xPosition = 64;
            drawSlot(1, avatarIds[0], bcx_x, bcx_y);
            font.drawString(graphics, scoreText, bcx_x2 - 66, (item_y + 2), 17);
            drawSlot(0, avatarIds[1], bcx_x2, bcx_y - 1);
            scoreText = getEntryName(1).trim();
            font.drawString(graphics, scoreText, bcx_x2 + 14, (item_y + 2), 17);
            drawStatRow(0, bcx_x2 - 66, 58);
            drawStatRow(1, bcx_x2 + 14, 58);
        }

        // Labels 48 to 51 name stat rows 1 to 4, at y 58, 67, 76 and 85.
        for (int i = 1; i < 5; i++) {
            font.drawString(graphics, labels[i + 47], xPosition, nameY, 17);
            nameY += 9;
        }
        // Label 47 names the total row at y 94, drawn in style 1 to match the bold total value.
        font.setStyle(1);
        font.drawString(graphics, labels[47], xPosition, nameY, 17);
        font.setStyle(0);
    }

    /**
     * Draws columns 1 to 4 of a player's row top to bottom, then the column 0 total in style 1,
     * leaving style 0 set afterwards. With startY 58 the rows land at 58, 67, 76, 85 and the total
     * at 94.
     */
    private static void drawStatRow(int levelIndex, int x, int startY) {
        int currentY = startY;
        font.setStyle(0);
        // 绘制关卡数据的第1-4列
        for (int column = 1; column < 5; column++) {
            String value = "" + levelFlags[levelIndex][column];
            // Only the fourth stat is shown with a percent sign.
            if (column == 4) {
                value += "%";
            }
            font.drawString(graphics, value, x, currentY, 17);
            currentY += 9;
        }
        // 绘制总分
        String totalScore = "" + levelFlags[levelIndex][0];
        font.setStyle(1);
        font.drawString(graphics, totalScore, x, currentY, 17);
        font.setStyle(0);
    }

    /**
     * Treats `halfDice` as the last item index and scrolls so the final three items are visible.
     * For example, `halfDice` 5 gives `cardHeight` 3, which shows items 3, 4 and 5; anything under
     * 3 starts at 0.
     */
    private static void resetScrollBounds() {
        // 重置滚动边界，一屏显示 3 项
        if (halfDice < 3) {
            cardHeight = 0;
        } else {
            cardHeight = halfDice - 3 + 1;
        }
    }

    /**
     * Each scroll clears `editing`, which makes `drawListScreen` repaint on the next frame. Up,
     * down and confirm are exclusive through else-if, while the first check only forces a repaint.
     */
    private static void handleMenuKeys() {
        if (isPressed(0x40200)) {
            editing = false;
        }
        // 向上滚动
        if (isPressed(0x104)) {
            cardHeight--;
            if (cardHeight < 0) {
                cardHeight = 0;
            }
            editing = false;
        }
        // 向下滚动
        else if (isPressed(0x408)) {
            cardHeight++;
            // The lower clamp keeps three items on screen, so the largest start index is
            // `bossTimer - 2`.
            if (cardHeight > bossTimer + 1 - 3) {
                cardHeight = bossTimer + 1 - 3;
            }
            editing = false;
        }
        // 确认跳转
        else if (isPressed(0x20000)) {
            setMode(2);
        }
    }

    /**
     * Paints only while `editing` is false and sets it true afterwards, so the list is drawn once
     * and stays until a key clears the flag.
     */
    private static void drawListScreen() {
        int itemHeight;
        if (!editing) {
            int endIndex;
            if (bossHealth == 20) {
                renderAim();
            } else {
                setCameraPreset(0);
                aimWidth = 0;
                clipTop = 22;

                // Flips and halves the camera offset, so a `camX` of 6 becomes -3.
                camX = -camX / 2;
                camY = 0;
                clipWidth = 128;
                graphics.setClip(0, 0, 128, 128);
                redrawBoard(2);
            }
            // Exactly three slots are drawn, from `cardHeight` through `cardHeight + 2`.
            endIndex = cardHeight + 3;
            drawLabelBox(texts[65], 3, 0x80, 0xFFFFFF, 0x080878);
            drawFramedBox(0x080878, 0, 20, 128, 95);

            // Player rows are 43 pixels apart, with avatars at y 30 and 73. Player 0 uses slot
            // style 1 and the other players style 0.
            for (int k = 0; k < playerCount; k++) {
                // 绘制玩家头像和名字
                itemHeight = 40;
                if (k == 0) {
                    drawSlot(1, avatarIds[k], 5, 30 + k * 43);
                } else {
                    drawSlot(0, avatarIds[k], 5, 30 + k * 43);
                }
                font.drawString(graphics, getEntryName(k), 5, 60 + k * 43, 20);
                for (int index = cardHeight; index < endIndex; ++index) {
                    int width = drawDominoSlot(k, index, itemHeight, 35 + k * 43);
                    // Each slot starts 2 pixels before the previous one ends, so neighbouring
                    // slots overlap by 2 pixels.
                    itemHeight += width - 2;
                }
                // Scroll arrows appear only on the `bossHealth` 20 screen, and each one only when
                // more items exist on that side.
                if (bossHealth == 20) {
                    // 左右滚动箭头
                    if (cardHeight > 0) {
                        sprites[0].draw(graphics, 0, 0, 37, 46 + k * 43, 0, 0, 0);
                    }
                    if (cardHeight < bossTimer + 1 - 3) {
                        sprites[0].draw(graphics, 1, 0, 118, 46 + k * 43, 0, 0, 0);
                    }
                }
            }
            editing = true;
        }
    }

    /**
     * Stores the new mode, then runs its one-time entry work. This must happen before `updateMode`
     * or `drawOverlay` see the mode.
     */
    private static void setMode2(int newScreen) {
        labelH = newScreen;
        switch (labelH) {
            case 0:
                playSound(5);

                resetView();
                // Track points are rebuilt only when `canFire` is set; otherwise the aim angle
                // goes back to `defaultAngle`.
                if (canFire) {
                    buildTrackPoints();
                } else {
                    baseAngle = defaultAngle;
                }
                initTrack();

                // Unit 0 is reset from the saved start state, so every attempt begins from the
                // same position, velocity, beat and offsets.
                positions[0] = startX;
                positions[1] = startY;
                velocities[0] = startVelX;
                velocities[1] = startVelY;
                beat = startBeat;
                offsetX = startOffsetX;
                offsetY = startOffsetY;
                camX = randomInRange(-4, 4);
                camY = 0;
                resetMatch();
                // Resetting `frameCount` makes `drawOverlay` call `enableOverlay` on the first
                // frame of this mode.
                frameCount = 0;
                break;
            case 1:
                startRound();
                break;
            case 2:
                // `phase` counts frames for the delay in mode 2.
                phase = 0;
                break;
        }
    }

    private static void updateMode() {
        switch (labelH) {
            case 0:
                // 镜头横向偏移逐渐回中
                if (camX < -1) {
                    camX += 2;
                } else if (camX > 1) {
                    camX -= 2;
                } else {
                    camX = 0;
                }
                updateWheel(2);
                break;

            case 1:
                checkTimeout(2);
                break;

            case 2:
                // The post-increment compares the old value, so 21 calls pass and the switch
                // happens on the 22nd call. Mode 0 is entered for its reset and mode 1 right
                // after, leaving `labelH` at 1.
                if (phase++ > 20) {
                    setMode2(0);
                    setMode2(1);
                    // Returning here skips the confirm-key check on the frame of the switch.
                    return;
                }
                break;
        }
        // In any mode, the confirm key calls `chooseAction`.
        if (isPressed(0x20000)) {
            chooseAction();
        }
    }

    private static void drawOverlay() {
        switch (labelH) {
            case 0:
                if (frameCount == 0) {
                    enableOverlay();
                }
                renderMain(2);
                break;

            case 1:
            case 2:
                updateView();
                break;
        }
        if (currentScreen == 7) {
            // `frameCounter % 8 > 1` shows this text on 6 of every 8 frames.
            if ((frameCounter % 8) > 1) {
                font.drawString(graphics, texts[48], 7, 7, 20);
            }
            drawLabels(texts[4], texts[47]);
        }
    }

    /**
     * c enables horizontal shake, e vertical shake, and f sets the starting amplitude. Setting the
     * counter to 0 and the active flag arms `updateSlide`.
     */
    private static void startSlide(boolean c, boolean e, int f) {
        finished = c;
        isReady = e;
        aimX = f;
        lastSelectedFrame = 0;
        isServer = true;
    }

    private static void endSlide() {
        // `Graphics.translate` adds to the current origin, so translating by the negated current
        // translation puts the origin back at 0,0 and undoes everything the shake added.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        lastSelectedFrame = -1;
        isServer = false;
    }

    /**
     * Each active call adds one more translation on top of the previous ones. The shake runs 6
     * frames, with counter values 1 to 6, and the call after that (or any call while idle) resets
     * the origin through `endSlide`.
     */
    private static void updateSlide() {
        int x;
        int y;
        if (isServer && lastSelectedFrame <= 5) {
            ++lastSelectedFrame;
            x = 0;
            y = 0;
            if (finished) {
                // The offset shrinks as `aimX - frame / 3`. With `aimX` 4, frames 1 and 2 use 4,
                // frames 3 to 5 use 3, and frame 6 uses 2.
                x = aimX - (lastSelectedFrame / 3);
            }
            if (isReady) {
                y = aimX - (lastSelectedFrame / 3);
            }
            // Odd frames negate the horizontal offset, so the sideways movement alternates
            // direction.
            if (lastSelectedFrame % 2 == 1) {
                x *= -1;
            } else {
                y *= 1;
            }
            graphics.translate(x, y);
        } else {
            endSlide();
        }
    }

    /**
     * Each `readPak` helper reads `ghostTable` at the given index plus a fixed offset (0, 1, 2, 3
     * or 5), so one base index reaches nearby entries. An index past the end throws
     * `ArrayIndexOutOfBoundsException`.
     */
    private static int readPak0(int i) {
        return ghostTable[i];
    }

    private static int readPak1(int j) {
        return ghostTable[j + 1];
    }

    private static int readPak2(int m) {
        return ghostTable[m + 2];
    }

    private static int readPak3(int index) {
        return ghostTable[index + 3];
    }

    private static int readPak5(int index) {
        return ghostTable[5 + index];
    }

    private static void loadPakTable() {
        try {
            openResource("/8.pak");
            readChunkTable();
            seekChunk(0);
            // The chunk size is in bytes, so halving it gives the number of shorts; a 40-byte
            // chunk yields 20 entries.
            int k = chunkSize(0) >> 1;
            ghostTable = new short[k];
            for (int i = 0; i < k; i += 1) {
                ghostTable[i] = readShort();
            }
            closeStream();
        } catch (Exception e) {}
    }

    /**
     * Chunk 1 holds groups of five track records, and dy selects the group. The loop stops only on
     * `m == dy`, so dy must be zero or positive.
     */
    private static void loadTrackTables(int dy) {
        try {
            openResource("/8.pak");
            readChunkTable();
            seekChunk(1);
            saveTiles = new short[5][];
            short p;
            // 跳过前面各组的数据
            for (int m = 0; m != dy; m += 1) {
                for (int i = 0; i < 5; i += 1) {
                    p = readShort();
                    // After reading the count, a record still holds `p * 2 + 2` shorts: p point
                    // pairs plus the end point. With p = 3 that is 8 shorts, or 16 bytes to skip.
                    skipBytes((long) ((p * 2 + 2) * 2));
                }
            }
            for (int k = 0; k < 5; k += 1) {
                p = readShort();
                // The stored array keeps the count too, so p = 3 gives 9 entries: [3, x1, y1, x2,
                // y2, x3, y3, endX, endY].
                int nSize = 1 + p * 2 + 2;
                saveTiles[k] = new short[nSize];
                saveTiles[k][0] = p;
                for (int n = 1; n < nSize; n += 1) {
                    saveTiles[k][n] = readShort();
                }
            }
            closeStream();
        } catch (Exception e) {}
    }

    /**
     * pV must be 0 to 4, the five tracks of the loaded group.
     */
    private static void selectTrack(int pV) {
        currentTrack = saveTiles[pV];
        currentRound = -1;
    }

    /**
     * Places units 1 through count on the current track's points and unit 10 on its end point. The
     * depth of each point comes from its y coordinate. With `canDouble` set, the coordinates are
     * also copied to `savedCoords`, which holds only four points, so the count must then be at
     * most 4.
     */
    private static void buildTrackPoints() {
        short rightCount;
        short leftX;
        short leftY;
        if (canDouble) {
            savedCoords = new int[12];
        } else {
            clearFlags();
            setFlag(9);
            angles[0] = baseAngle;
        }
        rightCount = currentTrack[0];
        for (int k = 0; k < rightCount; k += 1) {
            int index = k + 1;
            animIndices[index] = index;
            resetUnit(index);
            leftX = currentTrack[1 + k * 2];
            leftY = currentTrack[1 + k * 2 + 1];
            setMapX(index, toFixed(leftX));
            setMapY(index, toFixed(leftY));

            // 根据 Y 坐标插值出深度
            int tb = ((toFixed(leftY - fovOffset) / (fovFar - fovOffset)) * (distFar - distNear));
            int fixedRound = fixedRound(tb);
            setMapZ(index, 5 * (depthMin + ((dashTimer - depthMin) * fixedRound) / (distFar - distNear)));

            if (canDouble) {
                // Positions are stored three ints per unit (x, y, z), so unit `index` starts at
                // `index * 3`.
                savedCoords[k * 3] = positions[index * 3];
                savedCoords[k * 3 + 1] = positions[index * 3 + 1];
                savedCoords[k * 3 + 2] = positions[index * 3 + 2];
            }
        }
        // Units not used by this track keep their own slot in the draw order.
        for (int f = rightCount; f < 10; f += 1) {
            animIndices[f] = f;
        }
        leftX = currentTrack[rightCount * 2 + 1];
        leftY = currentTrack[rightCount * 2 + 2];
        animIndices[10] = 10;
        resetUnit(10);
        setMapX(10, toFixed(leftX));
        setMapY(10, toFixed(leftY));
        // The end point always sits at depth 0.
        setMapZ(10, 0);
    }

    /**
     * Walks the bars from the last one down to the first. Each even bar records its x in `tailX`,
     * and the odd bar after it draws the crossbar back to that x. Bar width, height and grey level
     * grow with depth; depth 20 gives width 2, shade 188, height 30, band 7 and band offset 21.
     * Bars are also tested for a hit by the ball, and course 3 removes bars after hits.
     */
    private static void drawTrack() {
        int tailX = 0;
        int prevY = 0;
        bonusBarDone = false;
        // 球是否已经画过
        int ballDrawn = 0;
        leftFlag = false;
        rightFlag = false;

        short rightCount = currentTrack[0];
        int sumX = 0;
        int sumY = 0;
        int sumZ = 0;

        for (int k = rightCount; k > 0; --k) {
            int hit = 0;
            int odd = (k & 1) == 1 ? 1 : 0;
            int x01;
            int y01;
            int z012;
            if (canDouble) {
                x01 = savedCoords[(k - 1) * 3];
                y01 = savedCoords[(k - 1) * 3 + 1];
                z012 = savedCoords[(k - 1) * 3 + 2];
            } else {
                x01 = getMapX(k);
                y01 = getMapY(k);
                z012 = getMapZ(k);
            }
            projectPoint(fixedRound(x01), fixedRound(y01), 0);

            int depth = z012;
            int barWidth = 1 + depth / 15;
            int shade = 128 + depth * 3;
            int barH = depth * 3 >> 1;
            int barW = barH / 4;
            int barDark = barW * 3;
            short barYArea = rightCount;

            int preMesureY2 = getTargetY(0) * 2;

            // 碰撞判定
            if (k != 0 && Math.abs(y01 - getMapY(0)) < preMesureY2) {
                int j = getMapX(0) - getTargetX(0);
                int preMesureY = getMapY(0) - getTargetY(0);
                // The first sample is the ball's position minus its last step. Later samples are
                // the current position, then half a step back, then a third. A step of 12 gives
                // offsets -12, 0, -6 and -8.
                for (int kA = 0; !bonusBarDone && kA < barYArea; kA++) {
                    if (Math.abs(y01 - preMesureY) < preMesureY2 / barYArea) {
                        if (odd != 0) {
                            // Odd bars catch the ball in the window from `x01 - 14` (exclusive) to
                            // `x01 + 13`. Being at or past the right edge sets `leftFlag`.
                            if (j >= x01 + toFixed(13)) {
                                leftFlag = true;
                            } else {
                                leftFlag = false;
                            }
                            if (j <= x01 + toFixed(13) && j > x01 - toFixed(14)) {
                                // Bars already removed in course 3 are skipped so the ball passes
                                // through: the first two when `autoPlay` is set, the next two when
                                // `bonusFlag2` is set.
                                if (autoPlay && bonusFlag2
                                        || rightCount - k < 2 && autoPlay
                                        || rightCount - k >= 2 && rightCount - k <= 3 && bonusFlag2) {
                                    break;
                                }
                                hit = 1;
                                bonusBarDone = true;
                                if (course == 3) {
                                    drift -= 0;
                                } else {
                                    drift -= 0;
                                }
                                // 击中为左
                                actionType = 1;
                                break;
                            }
                        } else {
                            // Even bars mirror the odd case: the window runs from `x01 - 13` to
                            // `x01 + 14` (exclusive), and being at or left of the left edge sets
                            // `rightFlag`.
                            if (j <= x01 - toFixed(13)) {
                                rightFlag = true;
                            } else {
                                rightFlag = false;
                            }
                            if (j >= x01 - toFixed(13) && j < x01 + toFixed(14)) {
                                if (autoPlay && bonusFlag2
                                        || rightCount - k < 2 && autoPlay
                                        || rightCount - k >= 2 && rightCount - k <= 3 && bonusFlag2) {
                                    break;
                                }
                                hit = 1;
                                bonusBarDone = true;
                                if (course == 3) {
                                    drift += 0;
                                } else {
                                    drift += 0;
                                }
                                // 击中为右
                                actionType = 2;
                                break;
                            }
                        }
                    }
                    // 沿球的轨迹逐段逼近检测点
                    j = getMapX(0) - getTargetX(0) + getTargetX(0) / (kA + 1);
                    preMesureY = getMapY(0) - getTargetY(0) + getTargetY(0) / (kA + 1);
                }
            }

            graphics.setColor(shade << 16 | shade << 8 | shade);
            // 球在此段之前时先画球
            if (ballDrawn == 0 && k % 2 == 0 && cursorY > ballY && spriteRow >= 0) {
                ballDrawn = 1;
                if (ballX > 0) {
                    sprites[1].draw(graphics, columnIndex, spriteRow, ballX, ballY, 0, 0, 0);
                }
            }
            if (course == 3) {
                if (hit != 0) {
                    font.drawString(graphics, "-2", 64, 113, 17);
                    // Only the first hit at or beyond the current removal point counts.
                    // `autoPlayFlag` 2 removes the first pair of bars and 4 removes the next pair.
                    if (rightCount - k >= autoPlayFlag) {
                        autoPlayFlag += 2;
                        if (autoPlayFlag > 0 && autoPlayFlag < 3) {
                            autoPlay = true;
                        } else if (autoPlayFlag > 2) {
                            bonusFlag2 = true;
                        }
                    }
                } else if ((!autoPlay || rightCount - k >= 2) && (!bonusFlag2 || rightCount - k < 2)) {
                    if (odd != 0) {
                        graphics.fillRect(cursorX2 - barWidth, cursorY - barH / 4, barWidth, barH / 4);
                        graphics.setColor(0xFF);
                        graphics.setColor(0xD90FFC);
                        graphics.fillRect(cursorX2, cursorY - barW, tailX - cursorX2, barW);
                    } else {
                        graphics.fillRect(cursorX2, cursorY - barH / 4, barWidth, barH / 4);
                        graphics.setColor(0xFF00);
                        tailX = cursorX2;
                    }
                }
            } else {
                if (odd != 0) {
                    graphics.fillRect(cursorX2 - barWidth, cursorY - barH, barWidth, barH);
                    graphics.setColor(0xFF);
                    graphics.fillRect(cursorX2 - barWidth, cursorY - barDark, barWidth, barW);
                    graphics.setColor(0xD90FFC);
                    graphics.fillRect(cursorX2, cursorY - barH, tailX - cursorX2, barW);
                } else {
                    graphics.fillRect(cursorX2, cursorY - barH, barWidth, barH);
                    graphics.setColor(0xFF00);
                    graphics.fillRect(cursorX2, cursorY - barDark, barWidth, barW);
                    tailX = cursorX2;
                }
                // Both flags set in the same pass means the ball went between a pair of bars.
                if (leftFlag && rightFlag) {
                    // 检测连击
                    if ((rightCount - k) % 2 == 1 && comboCount3 * 2 < k && k != bossBarZ) {
                        comboCount3++;
                        bossBarZ = k;
                    }
                    leftFlag = false;
                    rightFlag = false;
                    font.drawString(graphics, "+1", 64, 113, 17);
                }
            }
        }
        // If no bar was lower than the ball, the ball is drawn last, on top of every bar.
        if (ballDrawn == 0 && spriteRow >= 0 && ballX > 0) {
            sprites[1].draw(graphics, columnIndex, spriteRow, ballX, ballY, 0, 0, 0);
        }
    }

    private static void resetTrackHeights() {
        dirtyHeightVal = 25;
        dirtyHeightY = 0;
        dirtyHeight = 5;
        dirtyX = 2;
    }

    /**
     * Draws units 0 to 10 in the order given by `animIndices`, read from slot 10 down to 0, and
     * skips units whose `getState2` is 8. With c true, every unit is drawn as a sprite. With c
     * false, the ball and markers are drawn, and `drawTrack` runs at most once, guarded by
     * `trackInner`.
     */
    private static void drawPoints(boolean c) {
        int trackInner = 0;
        int y = 0;
        if (c) {
            ballY = -20;
            ballX = -20;
            for (int n = 10; n >= 0; n -= 1) {
                if (getState2(animIndices[n]) != 8) {
                    int i = animIndices[n];
                    if (animIndices[n] == 0) {
                        if (getMapZ(0) != 0) {
                            // While the ball's z is non-zero, it is clipped to rows 31 through
                            // `clipBottom`; the full 128 by 128 clip is restored right after.
                            graphics.setClip(0, 31, 128, clipBottom - 31);
                        }
                        projectPoint(fixedRound(getMapX(0)), fixedRound(getMapY(0)), getMapZ(0));
                        sprites[1].draw(graphics, columnIndex, spriteRow, cursorX2, cursorY, 0, 0, 0);
                        markerY = cursorY;
                        graphics.setClip(0, 0, 128, 128);
                    } else {
                        projectPoint(fixedRound(getMapX(i)), fixedRound(getMapY(i)), getMapZ(i));
                        int tailIndex = getCount(i);
                        int state = getDepth(i);
                        // The sprite frame comes from `getCount`, clamped per state: state 0
                        // always uses 0, and a count of 15 becomes 0. State 1 scales by 256/475
                        // (count 10 gives 5) with a cap of 7. States 2, 3, 4 and 5 are capped at
                        // 13, 7, 2 and 5.
                        if (state == 0) {
                            tailIndex = 0;
                        }
                        if (state == 5 && tailIndex > 5) {
                            tailIndex = 5;
                        }
                        if (tailIndex == 15) {
                            tailIndex = 0;
                        }
                        if (state == 1 && (tailIndex = (tailIndex << 8) / 475) > 7) {
                            tailIndex = 7;
                        }
                        if (state == 2 && tailIndex > 13) {
                            tailIndex = 13;
                        }
                        if (state == 3 && tailIndex > 7) {
                            tailIndex = 7;
                        }
                        if (state == 4 && tailIndex > 2) {
                            tailIndex = 2;
                        }
                        sprites[3].draw(graphics, state, tailIndex, cursorX2, cursorY, 0, 0, 0);
                    }
                }
            }
        } else {
            bonusBarDone = false;
            for (int n2 = 10; n2 >= 0; n2 -= 1) {
                int i2 = animIndices[n2];
                if (getState2(i2) == 8) {
                    // With `canDouble`, a skipped unit in slot 1 is still visited so that
                    // `drawTrack` runs; y = 1 keeps its cursor from being drawn.
                    if (!canDouble || n2 != 1) {
                        continue;
                    }
                    y = 1;
                }
                if (i2 == 0) {
                    projectPoint(fixedRound(getMapX(i2)), fixedRound(getMapY(i2)), getMapZ(i2));
                }

                if (i2 == 0) {
                    // `&&` binds tighter than `||`, so the `frameCount` test applies only to
                    // `bossHealth` 6. The early return also skips every unit later in the draw
                    // order.
                    if (bossHealth == 4 || bossHealth == 3 || bossHealth == 2 || bossHealth == 6 && frameCount == 0) {
                        return;
                    }
                    // With `canFire` or `canDouble`, the ball is not drawn here. Its screen
                    // position is stored so that `drawTrack` can place it between the bars.
                    if (canFire) {
                        if (spriteRow >= 0) {
                            ballY = cursorY;
                            ballX = cursorX2;
                        }
                    } else if (spriteRow >= 0) {
                        if (canDouble) {
                            ballY = cursorY;
                            ballX = cursorX2;
                        } else {
                            markerX = cursorX2;
                            // The marker sits 19 pixels above the ball's projected point.
                            markerY = cursorY - 19;
                            sprites[1].draw(graphics, columnIndex, spriteRow, cursorX2, cursorY, 0, 0, 0);
                        }
                    }
                } else {
                    if (canFire || i2 == 1 && !canFire || gameMode == 2 || gameMode == 3) {
                        // In `gameMode` 2 without `canFire`, the baseline comes from the projected
                        // end point (unit 10); in other modes it comes from the unit itself.
                        if (gameMode == 2) {
                            projectPoint(fixedRound(getMapX(10)), fixedRound(getMapY(10)), getMapZ(10));
                            if (!canFire) {
                                baseLineY = cursorY + 2;
                            }
                        }
                        projectPoint(fixedRound(getMapX(i2)), fixedRound(getMapY(i2)), getMapZ(i2));
                        if (gameMode != 2) {
                            baseLineY = cursorY + 2;
                        }
                    }
                    if (canFire) {
                        // With `canFire`, only unit 10 gets a cursor, and the track is drawn once,
                        // at the first non-ball unit reached.
                        if (i2 == 10) {
                            drawCursor(n2, i2);
                        }
                        if (trackInner == 0) {
                            drawTrack();
                        }
                        trackInner = 1;
                    } else {
                        if (y == 0) {
                            drawCursor(n2, i2);
                        }
                        if (canDouble && n2 == 1 && trackInner == 0) {
                            drawTrack();
                            trackInner = 1;
                        }
                    }
                }
            }
        }
    }
}
