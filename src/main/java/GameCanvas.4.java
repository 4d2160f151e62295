/*
 * Drives a set of menu, info, popup and loading screens through static state. Each update method
 * draws its screen into the shared graphics, reads keys through isPressed, and moves on by setting
 * phase or calling setState. The player profile and the level progress are packed into byte
 * buffers field by field at fixed widths, so each write method and its read method must keep the
 * same order. Level data is one flat table of 22-byte entries: loadLevel, checkLevelComplete and
 * applyLevelRewards read it through getLevelValue2 to set up, check and pay out a level's win
 * conditions. A popup keeps its message id in currentLevelIndex; drawPopup draws it, and
 * updatePopup or updateConfirmPopup acts on the key pressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Screen that updatePopup returns to on cancel; loadLevel keeps currentLevel2 unchanged while
     * it is 107.
     */
    public static int currentSubScreen = -1;
    public static int phase;               // game state
    /**
     * Every draw call in these methods goes through this shared Graphics, so it must be set before
     * any update method runs.
     */
    public static Graphics graphics;
    public static GameCanvas instance;
    public static int frameCounter;
    public static int subState;
    public static int frameCount2;         // state entered once loading is finished
    public static boolean clipped;
    public static Sprite textRenderer;
    public static Sprite[] sprites2 = new Sprite[14];
    public static int loadStep;            // current step of the loading screen
    public static long frameStartTime = 0L;
    public static long elapsedTime = 0L;
    public static long elapsedTime2 = 0L;
    public static long lastPaintTime = 0L;
    public static int menuIndex;
    /**
     * updatePopup repaints the background only while this is true and then clears it; cancelling a
     * confirm popup sets it again.
     */
    public static boolean needRedraw = true;
    public static int menuIndex2 = 0;
    public static int cursorPos = 0;
    public static int difficulty2 = 2;
    public static int columnCount2 = 1;
    public static int currentLevel2 = 1;
    public static int bestTime;
    public static byte[] currentIVector;
    public static final byte[] keyCodes = {7, 8, 9, 10, 11, 15};
    public static int anchor;
    // copies of the profile values taken when the profile is read
    public static int savedAnimationStep;
    public static int savedBonusPoints;
    public static int savedLevel;
    public static int savedTotalReward;
    public static int savedBonus;
    public static int savedCombo;
    public static int savedMultiplier;
    public static boolean altMode = false;
    public static int[] borderColors2 = {14196194, 11083715, 10819264, 10620350, 7929994, 6815863, 6226027, 6815863, 7929994,
            10620350, 10819264, 11083715, 14196194};
    public static int[] gradientColors = {16053492, 15527148, 14935011, 14737632, 12632256, 11579568, 10526880, 11579568, 12632256,
            14737632, 14935011, 15527148, 16053492, 15987699, 15921906, 15790320};
    public static int heldKey = -1;
    public static int difficulty;
    public static boolean confirmMode = false;
    /**
     * The ten most recent records, newest at index 0, with -1 marking an empty slot; they are
     * stored as ten shorts, 20 bytes in all.
     */
    public static short[] chosenSlots = new short[10];
    public static int comboCount = 0;
    public static String playerName = "";
    public static int maxChars = 74;
    /**
     * Mirrors autoAdvance in the profile: writeProfile stores 1 or 0, and readProfile turns any
     * nonzero value back into true.
     */
    public static int dataCursor = 0;
    /**
     * Raised by 2 when condition 0 or 1 of a level is met, compared against the value of condition
     * 2, shown on the level info screen and saved as 4 bytes.
     */
    public static int baseX;
    public static int animationStep;
    public static int bonusPoints;
    public static int level;
    public static int totalReward;
    public static int bonus;
    public static int combo;
    public static int multiplier;
    public static int bestScore;
    public static int highScore;
    public static int maxCombo;
    public static int gemCount;
    public static int gemTotal;
    public static int bigWins;
    public static int roundWins;
    public static int matchWins;
    /**
     * Raw level table, 22 bytes per level, filled by loadLevelTable and read only through
     * getLevelValue2.
     */
    public static byte[] bitmapBuffer;
    public static int levelCount;
    public static int currentLevel;
    public static boolean hasNext;
    public static boolean isLocked;
    public static int bonusCounter;
    /**
     * Each byte keeps the condition id in its low 7 bits and sets 0x80 once the condition is met;
     * -1 marks an unused slot.
     */
    public static byte[] saveData = new byte[3];     // win conditions of the current level
    public static int entryCount;                    // number of win conditions in use
    public static int flashTimer = 0;
    public static int endIndex;
    public static int currentLevelIndex = -1;        // message id of the open popup
    public static int pendingLevelIndex = -1;        // hint id shown under the popup message
    public static int[] levelOrder;
    public static int loadDivisor;
    public static boolean dirty;
    public static int playerCount;
    public static byte[] playerSlots = new byte[4];
    public static boolean bonusEnabled;
    public static boolean boardReady;
    public static int highlightPattern;
    public static boolean inSubLoop;
    public static int[] auxTable;
    public static byte lastByte;
    public static int menuCursor;
    public static byte[] frameIndexes = new byte[4];
    public static byte[][] cardValues = new byte[4][28];
    /**
     * totals[0] is checked against the goal of condition 1 and against totals[1] for condition 0.
     */
    public static short[] totals = new short[4];
    public static byte[][] bonusCounts = new byte[2][10];
    public static Sprite2 activeSprite;
    public static Sprite2 currentKeys;
    public static Sprite2 overlaySprite;
    public static int bossHealth;
    public static int bossPhase;
    public static boolean finished = false;
    public static boolean canUnlock = false;
    public static short[][] levelData;
    public static short[][] bestRecords;
    public static int[] rankTable;
    public static byte[] mapData;
    public static boolean resourcesReady;
    public static boolean bonusFlag = false;
    public static boolean autoPlay = false;
    public static int aimY = 0;
    public static short comboCount3 = 0;
    public static int aimZ = 0;
    public static int bannerY;
    public static int dropY;
    public static int changedBits;
    public static int cellX;
    public static final int[][] borderColors;
    public static boolean autoAdvance;
    public static int savedMusic;
    public static int loadPercent;       // progress of the loading bar
    public static String[] labels;
    public static String[] hintText;
    public static String[] iconStrings;
    public static int lastCommand;

    /**
     * Handles the colour selection screen.
     */
    private static void updateColorMenu() {
        // Leaves for state 108 with menuCursor as it stands, clearing heldKey.
        if (isPressed(328192)) {
            heldKey = -1;
            setState(108);
            return;
        }
        // Puts menuCursor back to heldKey before leaving, so the choice made on this screen is
        // dropped.
        if (isPressed(131072)) {
            menuCursor = heldKey;
            heldKey = -1;
            setState(108);
            return;
        }
        // The cursor walks a 2x2 grid, cells 0 and 1 on the top row and 2 and 3 below; these keys
        // step through 0..3 and wrap, so 3 goes to 0 and 0 goes to 3.
        if (isPressed(1032)) {
            ++menuCursor;
            if (menuCursor > 3) menuCursor = 0;
        } else if (isPressed(260)) {
            --menuCursor;
            if (menuCursor < 0) menuCursor = 3;
        } else if (isPressed(65) || isPressed(4098)) {
            // Swaps rows but keeps the column: 0 and 2 trade places, as do 1 and 3.
            menuCursor = menuCursor == 0 ? 2 : menuCursor == 2 ? 0 : menuCursor == 1 ? 3 : 1;
        }
        // One button colour per grid cell, in cell order.
        int[] buttonColors = new int[] {0xE326B1, 0xCC2D34, 0x398766, 0x2D5CCC};
        for (int i = 0; i < 4; ++i) {
            // The selected cell gets a dark frame and then a white one, each made of two crossed
            // rectangles to round the corners, and the button is painted on top. The column x is
            // 25 + 50 * (i % 2), so 25 or 75; the top row starts near y 31 and the bottom row near
            // y 71.
            if (menuCursor == i) {
                if (i < 2) {
                    graphics.setColor(0x580060);
                    graphics.fillRect(25 + 50 * (i % 2) + 2, 29, 26, 32);
                    graphics.fillRect(25 + 50 * (i % 2) - 1, 32, 32, 26);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(25 + 50 * (i % 2) + 1, 30, 28, 30);
                    graphics.fillRect(25 + 50 * (i % 2), 31, 30, 28);
                } else {
                    graphics.setColor(0x580060);
                    graphics.fillRect(25 + 50 * (i % 2) + 2, 69, 26, 32);
                    graphics.fillRect(25 + 50 * (i % 2) - 1, 72, 32, 26);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(25 + 50 * (i % 2) + 1, 70, 28, 30);
                    graphics.fillRect(25 + 50 * (i % 2), 71, 30, 28);
                }
            }
            graphics.setColor(buttonColors[i]);
            if (i < 2) {
                graphics.fillRect(25 + 1 + 50 * (i % 2), 31, 26, 28);
                graphics.fillRect(26 + 50 * (i % 2), 32, 28, 26);
            } else {
                graphics.fillRect(25 + 1 + 50 * (i % 2), 71, 26, 28);
                graphics.fillRect(26 + 50 * (i % 2), 72, 28, 26);
            }
        }
        drawArrows(64, 10, 118, false);
        drawLabels(labels[41], labels[42]);
    }

    /**
     * Adds a new record to the array of chosen slots.<br/>
     * Shifts the old values one place back.
     * @param value new value of record (negative values are ignored)
     */
    private static void pushRecord(int value) {
        // Negative values are dropped, so the -1 empty marker is never pushed as a record.
        if (value < 0) return;
        // Shifts from the end so each entry is copied before it is overwritten; the value at index
        // 9 falls off.
        for (int k = 9; k > 0; k--) {
            chosenSlots[k] = chosenSlots[k - 1];
        }
        chosenSlots[0] = (short) value;
    }

    /**
     * Handles the level info screen.
     */
    private static void updateLevelInfo() {
        // drawLevelInfo paints the full screen only while finished is false; later frames only
        // redraw the blinking prompt.
        drawLevelInfo(currentLevel, true);
        if (isPressed(328192)) {
            // With bonusEnabled the reward screen (phase 12) comes first, and clearing finished
            // makes it paint in full; otherwise the game moves straight to the next level.
            if (bonusEnabled) {
                finished = false;
                phase = 12;
                return;
            }
            advanceLevel();
        }
    }

    /**
     * Moves on to the next level, or back to the menu after the last one.
     */
    private static void advanceLevel() {
        // While currentLevel is below levelCount, that level is set up through loadLevel and
        // loadRow; past the end, phase 5 is set and finished cleared so the next screen repaints.
        hasNext = false;
        phase = 0;
        if (currentLevel < levelCount) {
            loadLevel(currentLevel);
            loadRow();
        } else {
            phase = 5;
            finished = false;
        }
        // The save store is written in both branches.
        accessSaveStore(true);
    }

    /**
     * Handles the reward screen.
     * phase = 12
     */
    private static void updateRewardScreen() {
        // The reward grows by 15 per level: level 0 gives 50 and level 4 gives 110. It replaces
        // "XXXX" in the hint text.
        int best = 50 + currentLevel * 15;
        String bestStr = replace(hintText[12], "XXXX", "" + best);
        // The box is as tall as the wrapped text plus 40 pixels, and half that height is taken off
        // y 55 to centre it there.
        int boxH = textRenderer.getTextHeight(bestStr, 128) + 40;
        // The box is painted once, and finished is set so later frames only redraw the bar and the
        // blinking prompt.
        if (!finished) {
            drawBackground();
            drawFramedBox(0x080878, 0, 55 - boxH / 2, 128, boxH);
            textRenderer.drawText(graphics, bestStr, 64, 55, 120, 3);
            finished = true;
        }
        drawLabels(labels[44], null);
        drawFramedBox(0x60BED9, -64, 102, 256, 12);
        // The prompt shows when frameCounter % 8 is 3 to 7, so it is visible 5 frames out of 8,
        // and stays hidden while a popup is open.
        if (frameCounter % 8 > 2 && !Sprite2.popupShown) {
            textRenderer.drawString(graphics, labels[52], 64, 106, 3);
        }
        // The reward is added before advanceLevel, which writes the save store, so the new total
        // is saved.
        if (isPressed(328192)) {
            totalReward += best;
            phase = 0;
            advanceLevel();
        }
    }

    /**
     * Handles the ranking screen.
     */
    private static void updateRankScreen() {
        // The whole screen is painted once per finished flag; after that only the confirm key is
        // checked.
        if (!finished) {
            drawBackground();
            drawFramedBox(0xEDAB31, 0, 2, 128, 20);
            // gradient lines at the top
            for (int i = 0; i < 8; ++i) {
                graphics.setColor(gradientColors[i + 8]);
                graphics.drawLine(2, 5 + 2 * i, 128 - 3, 5 + 2 * i);
            }
            String levelText = hintText[13];
            textRenderer.drawString(graphics, labels[22], 64, 10, 3);
            drawSlot(1, comboCount, 50, 28);
            textRenderer.drawText(graphics, levelText, 64, 84, 126, 3);
            drawLabels(labels[44], null);
        }
        if (isPressed(328192)) {
            confirmMode = true;
            setState(18);
        }
    }

    /**
     * Shows a message box and opens the dialog once it is confirmed.
     */
    private static void updateInfoScreen() {
        // Repainted every frame, because no finished flag guards it.
        drawBackground();
        drawFramedBox(0x080878, 0, 16, 128, 96);
        textRenderer.drawText(graphics, hintText[0], 64, 64, 118, 3);
        drawLabels(labels[44], null);
        // On confirm the last sound stops, state 15 is set and a dialog opens with one item.
        if (isPressed(328192)) {
            phase = 0;
            stopSound(lastCommand);
            setState(15);
            Dialogs.show(GloftMBO3.instance, instance, 128, 128, null);
            Dialogs.addItem(labels[49], 0);
            // The store is written only the first time, when savedMusic goes from 0 to 1.
            if (savedMusic == 0) {
                savedMusic = 1;
                accessSaveStore(true);
            }
        }
    }

    /**
     * Resets chosen slots.
     */
    private static void clearRecords() {
        for (int i = 0; i < 10; ++i) {
            chosenSlots[i] = -1;
        }
    }

    /**
     * Saves chosen slot values to the buffer.
     * @param pointer array pointer
     * @param start position
     */
    private static void writeRecords(byte[] pointer, int start) {
        // Writes 20 bytes from start, two for each record, so the buffer must have room for them.
        for (int i = 0; i < 10; ++i) {
            putShort(pointer, start, chosenSlots[i]);
            start += 2;
        }
    }

    /**
     * Reads the slot values from the buffer.
     * @param pointer array pointer
     * @param start position
     */
    private static void readRecords(byte[] pointer, int start) {
        // Must read in the same order and at the same widths as writeRecords.
        for (int i = 0; i < 10; ++i) {
            chosenSlots[i] = getShort(pointer, start);
            start += 2;
        }
    }

    /**
     * Resets profile data.
     */
    private static void resetProfile() {
        // bonus, combo and multiplier start at 1 and maxChars at 74; the other counters start at
        // 0. baseX and autoAdvance are left as they are.
        comboCount = 0;
        playerName = "";
        maxChars = 74;
        dataCursor = 0;
        animationStep = 0;
        bonusPoints = 0;
        level = 0;
        totalReward = 0;
        bonus = 1;
        combo = 1;
        multiplier = 1;
        bestScore = 0;
        highScore = 0;
        maxCombo = 0;
        gemCount = 0;
        gemTotal = 0;
        bigWins = 0;
        roundWins = 0;
        matchWins = 0;
        clearRecords();
    }

    /**
     * Saves profile data to the buffer.
     * @param pointer array pointer
     * @param start position
     */
    private static void writeProfile(byte[] pointer, int start) {
        // Writes 42 bytes of fields and then 20 bytes of records, 62 bytes in all. The byte-wide
        // fields keep only their low 8 bits.
        pointer[start++] = (byte) comboCount;
        putString(pointer, start, playerName, 6);
        start += 6;
        putShort(pointer, start, maxChars);
        start += 2;
        // dataCursor is refreshed from autoAdvance right before it is stored, so the saved flag
        // follows the current setting.
        dataCursor = autoAdvance ? 1 : 0;
        putShort(pointer, start, dataCursor);
        start += 2;
        putInt(pointer, start, baseX);
        start += 4;
        putShort(pointer, start, animationStep);
        start += 2;
        putShort(pointer, start, bonusPoints);
        start += 2;
        putShort(pointer, start, level);
        start += 2;
        putShort(pointer, start, totalReward);
        start += 2;
        pointer[start++] = (byte) bonus;
        pointer[start++] = (byte) combo;
        pointer[start++] = (byte) multiplier;
        putInt(pointer, start, bestScore);
        start += 4;
        putShort(pointer, start, highScore);
        start += 2;
        putShort(pointer, start, maxCombo);
        start += 2;
        putShort(pointer, start, gemCount);
        start += 2;
        putShort(pointer, start, gemTotal);
        start += 2;
        putShort(pointer, start, bigWins);
        start += 2;
        pointer[start++] = (byte) roundWins;
        pointer[start++] = (byte) matchWins;
        writeRecords(pointer, start);
    }

    /**
     * Reads profile data from the buffer.
     * @param pointer array pointer
     * @param start position
     */
    private static void readProfile(byte[] pointer, int start) {
        // Must match the order and widths of writeProfile. Single bytes are read back signed, so a
        // stored value from 128 to 255 comes back negative.
        comboCount = pointer[start++];
        playerName = getString(pointer, start, 6);
        start += 6;
        maxChars = getShort(pointer, start);
        start += 2;
        dataCursor = getShort(pointer, start);
        autoAdvance = dataCursor != 0;
        start += 2;
        baseX = getInt(pointer, start);
        start += 4;
        animationStep = getShort(pointer, start);
        start += 2;
        // Each value is also copied to its saved* field, so the values as loaded stay at hand
        // after the live ones change.
        savedAnimationStep = animationStep;
        bonusPoints = getShort(pointer, start);
        start += 2;
        savedBonusPoints = bonusPoints;
        level = getShort(pointer, start);
        start += 2;
        savedLevel = level;
        totalReward = getShort(pointer, start);
        start += 2;
        savedTotalReward = totalReward;
        bonus = pointer[start++];
        savedBonus = bonus;
        combo = pointer[start++];
        savedCombo = combo;
        multiplier = pointer[start++];
        savedMultiplier = multiplier;
        bestScore = getInt(pointer, start);
        start += 4;
        highScore = getShort(pointer, start);
        start += 2;
        maxCombo = getShort(pointer, start);
        start += 2;
        gemCount = getShort(pointer, start);
        start += 2;
        gemTotal = getShort(pointer, start);
        start += 2;
        bigWins = getShort(pointer, start);
        start += 2;
        roundWins = pointer[start++];
        matchWins = pointer[start++];
        readRecords(pointer, start);
    }

    /**
     * Loads the level table; each level takes 22 bytes.<br/>
     * Sets {@code levelCount} to the number of levels read.
     * @throws Exception if read error
     */
    private static void loadLevelTable() throws Exception {
        // levelCount rounds down: 220 bytes give 10 levels, and any leftover bytes are read but
        // belong to no level.
        int length = chunkSize(5);
        bitmapBuffer = new byte[length];
        levelCount = length / 22;
        // Reads one byte at a time from the open stream, so it must run at the point where the
        // level table comes in that stream.
        for (int i = 0; i < length; ++i) {
            bitmapBuffer[i] = readByte();
        }
    }

    /**
     * Reads value from level buffer.
     * @param levelNum level number
     * @param level offset of the value within the level entry
     * @return the value, or -1 if there is no such level
     */
    private static int getLevelValue2(int levelNum, int level) {
        if (levelNum >= levelCount) return -1;
        // An entry starts at 22 * levelNum; level 2 at offset 5 is index 49. Offsets 4, 7 and 10
        // hold condition ids, 5, 8 and 11 their values, and 13 to 18 three pairs of reward type
        // and id.
        final int index = 22 * levelNum + level;
        // values at offsets 5, 8 and 11 are two bytes wide
        if ((1 << level & 0x920) == 0) {
            // Every other offset returns one signed byte.
            return bitmapBuffer[index];
        }
        return getShort(bitmapBuffer, index);
    }

    /**
     * Clears the level progress.
     */
    private static void resetLevelProgress() {
        // Back to level 0 with all three condition slots unused.
        currentLevel = 0;
        for (int i = 0; i < 3; ++i) {
            saveData[i] = -1;
        }
        entryCount = 0;
    }

    /**
     * Saves the level progress to the buffer.
     */
    private static void writeLevelProgress(byte[] pointer, int start) {
        // Writes 5 bytes: the level, the three condition bytes and their count.
        pointer[start++] = (byte) currentLevel;
        pointer[start++] = saveData[0];
        pointer[start++] = saveData[1];
        pointer[start++] = saveData[2];
        pointer[start] = (byte) entryCount;
    }

    /**
     * Reads the level progress from the buffer.
     */
    private static void readLevelProgress(byte[] pointer, int start) {
        // Bytes come back signed, so a condition byte with 0x80 set reads negative; the masks in
        // checkLevelComplete still find the bit and the id.
        currentLevel = pointer[start++];
        saveData[0] = pointer[start++];
        saveData[1] = pointer[start++];
        saveData[2] = pointer[start++];
        entryCount = pointer[start];
    }

    private static void startLevel6() {
        loadLevel(6);
    }

    /**
     * Selects a level and collects its win conditions.
     * @param recordpack level number
     */
    private static void loadLevel(int recordpack) {
        // Slots are cleared first, so no condition of the previous level is carried over.
        currentLevel = recordpack;
        for (int i = 0; i < 3; ++i) {
            saveData[i] = -1;
        }
        entryCount = 0;
        int item;
        // Conditions present at offsets 4, 7 and 10 are appended in that order, so slot i matches
        // offset 4 + 3i, which is where checkLevelComplete looks for the value at 5 + 3i.
        if ((item = getLevelValue2(recordpack, 4)) != -1) {
            // The mask clears 0x80 so every condition starts unmet: a stored 0x81 reads as -127,
            // and masking gives the byte 1.
            saveData[entryCount++] = (byte) (item & 0xFFFFFF7F);
        }
        if ((item = getLevelValue2(recordpack, 7)) != -1) {
            saveData[entryCount++] = (byte) (item & 0xFFFFFF7F);
        }
        if ((item = getLevelValue2(recordpack, 10)) != -1) {
            saveData[entryCount++] = (byte) (item & 0xFFFFFF7F);
        }
        int nextLevelId;
        // Offset 1 gives the id for currentLevel2; a negative result, including a level past
        // levelCount, keeps the current currentLevel2.
        if ((nextLevelId = getLevelValue2(currentLevel, 1)) < 0) {
            nextLevelId = currentLevel2;
        }
        // On screen 107 currentLevel2 is kept and bestTime copied from it; otherwise both take the
        // new id.
        if (currentSubScreen == 107) bestTime = currentLevel2;
        else currentLevel2 = bestTime = nextLevelId;
        isLocked = true;
        hasNext = false;
    }

    /**
     * Checks the achievement of all conditions of the current level.
     * @param levelNum level number
     * @return true if {@code levelNum} is completed
     */
    private static boolean checkLevelComplete(int levelNum) {
        // First pass marks newly met conditions; slots already marked are skipped.
        for (int i = 0; i < entryCount; ++i) {
            // bit 0x80 marks a condition as met
            if ((saveData[i] & 0x80) == 0) {
                int condId = saveData[i] & 0x7F;
                int condVal = getLevelValue2(levelNum, 5 + 3 * i);
                // Conditions count only when bonusEnabled is set and bit difficulty of
                // currentLevel2 is not set, and either one player is playing or two are and
                // canUnlock is set.
                if (bonusEnabled && !isBitSet(currentLevel2, difficulty) && playerCount == 1 ||
                    bonusEnabled && !isBitSet(currentLevel2, difficulty) && playerCount == 2 && canUnlock) {
                    // Condition 1 needs totals[0] to reach the value, condition 2 needs baseX to
                    // reach it, and condition 0 needs totals[0] above totals[1]. Conditions 1 and
                    // 0 add 2 to baseX, so a condition 2 in a later slot can be met in the same
                    // call.
                    if (condId == 1) {
                        if (totals[0] >= condVal) {
                            saveData[i] |= 0x80;
                            baseX += 2;
                        }
                    } else if (condId == 2) {
                        if (baseX >= condVal) saveData[i] |= 0x80;
                    } else if (condId == 0) {
                        if (totals[0] > totals[1]) {
                            saveData[i] |= 0x80;
                            baseX += 2;
                        }
                    }
                }
            }
        }
        // Second pass: the level is complete only when every slot in use is marked, so with
        // entryCount 0 it is always complete.
        for (int k = 0; k < entryCount; ++k) {
            if ((saveData[k] & 0x80) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the rewards listed for the level.
     * @param recordpack level number
     */
    private static void applyLevelRewards(int recordpack) {
        for (int i = 0; i < 3; ++i) {
            // Each reward pair is a type at offset 13 + 2i and an id right after it; a missing
            // type skips the pair.
            int itemType = getLevelValue2(recordpack, 13 + 2 * i);
            int itemId = getLevelValue2(recordpack, 14 + 2 * i);
            if (itemType == -1) continue;
            if (itemType == 1) {
                // The id splits into tens and units: 23 calls setBit(2, 3).
                setBit(itemId / 10, itemId % 10);
            }
            // bonusCounter counts every reward present, whatever its type.
            ++bonusCounter;
        }
    }

    /**
     * Draws the goal text of a level.
     * @param levelNum level number
     * @param y position y
     */
    private static void drawLevelGoal(int levelNum, int y) {
        // Only the first condition, from offsets 4 and 5, is shown.
        int itemTypeIdx = 4;
        int conditionTypeId = getLevelValue2(levelNum, itemTypeIdx) & 0x7F;
        int conditionValue = getLevelValue2(levelNum, 5);
        String str = hintText[18] + ":" + formatLevelLabel(conditionTypeId, conditionValue);
        // With difficulty 6 and the level not yet solved, labels[3] replaces the goal text.
        if (!isLevelSolved() && difficulty == 6) str = labels[3];
        textRenderer.drawText(graphics, str, 64, y + 3, 123, 17);
    }

    /**
     * Draws the current coins value and the level's goal.
     * @param levelNum level number
     * @param flag not used
     */
    private static void drawLevelInfo(int levelNum, boolean flag) {
        // The static part is painted once per finished flag; the prompt bar below is redrawn every
        // frame so it can blink, shown 5 frames out of 8.
        if (!finished) {
            drawBackground();
            drawFramedBox(0x60BED9, 16, 3, 96, 28);
            textRenderer.drawText(graphics, hintText[16], 64, 15, 94, 3);
            drawLevelGoal(levelNum, 36);
            drawTitleBar(95);
            textRenderer.drawString(graphics, baseX + "", 59, 88, 3);
            drawSpriteFrame(1, 70, 90);
            drawLabels(labels[44], null);
            finished = true;
        }
        drawFramedBox(0x60BED9, -64, 102, 256, 12);
        if (frameCounter % 8 > 2 && !Sprite2.popupShown) {
            textRenderer.drawString(graphics, labels[52], 64, 106, 3);
        }
    }

    /**
     * Returns the text of a level condition.
     * @param conditionId condition number
     * @param conditionValue value of condition
     * @return formatted text, or null for other conditions
     */
    private static String formatLevelLabel(int conditionId, int conditionValue) {
        String str = null;
        // Condition 1 puts its value into the template: 300 replaces "XXXX" with "300". Condition
        // 2 gives null.
        if (conditionId == 1) {
            String num = "" + conditionValue;
            String template = hintText[15];
            template = replace(template, "XXXX", num);
            str = template;
        } else if (conditionId == 0) {
            str = hintText[14];
        }
        return str;
    }

    /**
     * Opens a popup with the given message.
     * @param actionId message number
     */
    private static void setPopup(int actionId) {
        currentLevelIndex = actionId;
        // Messages 7, 34, 39 and 50 show no hint; every other one shows hint 57 under it.
        switch (actionId) {
        case 7:
        case 34:
        case 39:
        case 50:
            pendingLevelIndex = -1;
            break;
        default:
            pendingLevelIndex = 57;
            break;
        }
    }

    /**
     * Draws the popup message and, if set, its hint.
     */
    private static void drawPopup() {
        String msg = labels[currentLevelIndex];
        // Messages 8, 35, 36 and 37 get a question mark.
        switch (currentLevelIndex) {
        case 8:
        case 35:
        case 36:
        case 37:
            msg += "?";
            break;
        default:
            break;
        }

        int msgHeight = textRenderer.getTextHeight(msg, 118);
        int boxHeight;
        int textY;
        // Without a hint the text sits at y 39; with one it moves up to y 22 and the box height
        // adds the hint's wrapped height.
        if (pendingLevelIndex == -1) {
            boxHeight = msgHeight;
            textY = 39;
        } else {
            boxHeight = msgHeight + textRenderer.getTextHeight(iconStrings[pendingLevelIndex], 118);
            textY = 22;
        }
        // The box starts at y 17 and is 46 pixels taller than its content.
        drawBorderedRect(0, 17, 128, boxHeight + 44 + 2, 0x080878, 0x179EE9);
        textRenderer.setPalette(0);
        textRenderer.drawText(graphics, msg, 64, textY, 118, 17);
        textRenderer.setPalette(0);
        if (pendingLevelIndex != -1) {
            // The hint goes at textY + 12 + (boxHeight + msgHeight) / 2: with a message 20 high
            // and a hint 10 high, boxHeight is 30 and the hint lands at y 59.
            textRenderer.drawText(graphics, iconStrings[pendingLevelIndex], 64, textY + 12 + (boxHeight + msgHeight >> 1), 118, 3);
        }
        drawLabels(labels[43], labels[45]);
    }

    /**
     * Handles a yes/no popup.
     * @return true if the popup was confirmed
     */
    private static boolean updateConfirmPopup() {
        // popupShown hides the blinking prompts of the other screens while the popup is open.
        Sprite2.popupShown = true;
        drawPopup();
        // Confirm closes the popup, plays sound 5 and returns true; cancel closes it too and
        // forces a full repaint. With no key the popup stays and false is returned.
        if (isPressed(65536)) {
            Sprite2.popupShown = false;
            currentLevelIndex = -1;
            playSound(5);
            return true;
        }
        if (isPressed(131072)) {
            Sprite2.popupShown = false;
            currentLevelIndex = -1;
            needRedraw = true;
            finished = false;
            return false;
        }
        return false;
    }

    /**
     * Handles the popup and runs the chosen action.
     */
    private static void updatePopup() {
        // The background is painted once, and the splash is used when the screen behind is 8.
        if (needRedraw) {
            if (currentSubScreen == 8) {
                showSplash();
            } else {
                drawBackground();
            }
            needRedraw = false;
        }
        drawPopup();
        // Cancel goes back to currentSubScreen; message 34 also sets phase 5.
        if (isPressed(131072)) {
            setState(currentSubScreen);
            if (currentLevelIndex == 34) phase = 5;
            currentLevelIndex = -1;
            return;
        }
        if (isPressed(65536)) {
            // Every confirm first clears this shared play state; boardReady is kept only for
            // message 35.
            changedBits = 0;
            comboCount3 = 0;
            aimZ = 0;
            aimY = 0;
            bonusFlag = false;
            autoPlay = false;
            if (currentLevelIndex != 35) boardReady = false;
            // Message 50 sets clipped. Message 8 goes to state 50 with frameCount2 4 when dirty is
            // set, otherwise straight to state 4.
            if (currentLevelIndex == 50) {
                clipped = true;
            } else if (currentLevelIndex == 8) {
                changedBits = 0;
                if (dirty) {
                    setState(50);
                    frameCount2 = 4;
                } else {
                    setState(4);
                }
            } else if (currentLevelIndex == 34) {
                changedBits = 0;
                // Message 34 restores the saved state, writes the store and goes to state 108.
                restoreState();
                accessSaveStore(true);
                setState(108);
            } else if (currentLevelIndex == 36) {
                changedBits = 0;
                // Messages 36 and 37 drop the level tables and go to state 50, with frameCount2
                // 105 or 20.
                bestRecords = null;
                levelData = null;
                rankTable = null;
                mapData = null;
                setState(50);
                frameCount2 = 105;
            } else if (currentLevelIndex == 37) {
                changedBits = 0;
                bestRecords = null;
                levelData = null;
                rankTable = null;
                mapData = null;
                setState(50);
                frameCount2 = 20;
            } else if (currentLevelIndex == 35) {
                changedBits = 0;
                // Message 35 clears more aim and banner values on difficulty 3, then zeroes every
                // player's cards, frame index, total and bonus counts.
                if (difficulty == 3) {
                    dropY = 0;
                    bannerY = 0;
                    aimY = 0;
                    bonusFlag = false;
                    autoPlay = false;
                }
                setMode(0);
                returnToMenu();
                for (int i = 0; i < playerCount; ++i) {
                    for (int j = 0; j < cardValues[i].length; ++j) {
                        cardValues[i][j] = 0;
                    }
                    frameIndexes[i] = 0;
                    totals[i] = 0;
                    for (int k = 0; k < 10; ++k) {
                        bonusCounts[i][k] = 0;
                    }
                }
                highlightPattern = 0;
            } else if (currentLevelIndex == 39) {
                // Message 39 resets state, writes the store and goes to state 25 with
                // currentSubScreen 16.
                resetState2();
                accessSaveStore(true);
                setState(25);
                currentSubScreen = 16;
            }
            // Cleared for every confirm, so the popup closes; a message with no branch above does
            // nothing else.
            currentLevelIndex = -1;
        }
    }

    /**
     * Reads the level order.
     * @throws Exception if read error
     */
    private static void loadLevelOrder() throws Exception {
        // One count byte, then that many ints; loadDivisor keeps the count.
        int count = readByte();
        loadDivisor = count;
        levelOrder = new int[count];
        for (int i = 0; i < count; ++i) {
            levelOrder[i] = readInt();
        }
    }

    /**
     * Updates the current state each game cycle.
     */
    private static void updateGame() {
        // With bossHealth 2 or 6 and a selection active, cancel or autoAdvance runs the mode step
        // again and again in one frame until bossPhase reaches 10, 1 or 9. inSubLoop is set for
        // the whole loop.
        if ((bossHealth == 2 || bossHealth == 6) && hasActiveSelection()) {
            if (isPressed(131072) || autoAdvance) {
                inSubLoop = true;
                do {
                    updateCurrentMode();
                    // The last sound is stopped after each step, so the steps run in one frame
                    // leave no sound playing.
                    stopSound(lastCommand);
                } while (bossPhase != 10 && bossPhase != 1 && bossPhase != 9);
                inSubLoop = false;
            } else {
                updateCurrentMode();
                // Otherwise one step runs and the key labels are drawn, except when phase is 0 and
                // bossHealth is 6.
                if (phase != 0 || bossHealth == 2) {
                    drawLabels(labels[4], labels[47]);
                }
            }
        } else {
            updateCurrentMode();
        }
        // Menu keys are handled every frame, after the mode update.
        handleMenuKeys2();
    }

    /**
     * Sets the count of players and clears their slots.
     * @param val count of players
     */
    private static void setPlayerCount(int val) {
        playerCount = val;
        // Only the first val slots are cleared; playerSlots holds 4.
        for (int i = 0; i < playerCount; ++i) {
            playerSlots[i] = -1;
        }
    }

    /**
     * Loads resources step by step during the loading screen.<br/>
     * Leaves it for the next state once loading is finished and a key is pressed.
     */
    private static void updateLoading() {
        // One step per frame: 30, 60 and 90 percent, then 90 to 99 while updateProgress runs, then
        // 100.
        switch (loadStep) {
        case 0:
            loadPercent = 30;
            break;
        case 1:
            releaseResources();
            loadPercent = 60;
            break;
        case 2:
            // The shared sprite buffer of 10240 bytes is made once and kept for reuse.
            if (Sprite.sharedBuffer == null) Sprite.sharedBuffer = new byte[10240];
            menuIndex = 0;
            loadPercent = 90;
            break;
        case 3:
            int newPercent = updateProgress();
            // repeat this step until it reports 100%
            if (newPercent < 100) --loadStep;
            // Maps 0..100 onto 90..99: 50 gives 94 and 100 gives 99, so the bar reaches 100 only
            // in step 4.
            loadPercent = 90 + (newPercent * 9) / 100;
            break;
        case 4:
            loadPercent = 100;
            break;
        default:
            break;
        }
        // loadStep keeps growing past 4; later frames fall to default and loadPercent stays at
        // 100.
        ++loadStep;
        drawProgress(loadPercent, 0);
        // Keys are read only at 100 percent; finished is cleared every frame so the next screen
        // paints in full.
        if (loadPercent > 99) {
            finished = false;
            if (isPressed(262656)) {
                setState(frameCount2);
                // Entering state 4 also resets the idle timer.
                if (frameCount2 == 4) {
                    resetIdleTimer();
                }
            }
        }
    }
}
