/*
 * Runs every screen of the game as static per-frame routines that draw through the shared Graphics
 * g, read input with isPressed masks and move between screens with changeState. The dirty and
 * screenDrawn flags decide how much of a screen is repainted on a frame. Input changes a value,
 * clears one of these flags, and the next frame redraws. Level, character and pattern tables are
 * filled from a resource stream through chunkSize and readByte. Scores and unlock flags are packed
 * into caller-supplied byte arrays at an offset, and each reader mirrors its writer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /**
     * Starts at -1. It is compared with ids 16, 20, 107, 2, 10 and 8, and it is passed back to
     * changeState so that a screen can return to where it came from.
     */
    public static int currentSubScreen = -1;
    public static int frameCounter;
    public static Graphics g;
    public static int lastKey;
    public static int heldKeys;
    public static boolean initialized;
    public static Image splashImage;
    public static SpriteSheet font;
    public static SpriteSheet[] sprites = new SpriteSheet[14];
    public static Image[] images;
    public static int loadCounter;
    public static long frameStartTime = 0L;
    public static long currentTime = 0L;
    public static int frameTimeMs;
    /**
     * While true, the next frame repaints the whole screen. Input handlers set it and the drawing
     * code clears it.
     */
    public static boolean dirty = true;
    /**
     * Once swapNameToEntity sets it, it stays set, and showResultScreen then leaves to state 8
     * instead of 4.
     */
    public static boolean stripMarker = false;
    /**
     * Shown page minus one. It wraps over 0..1 on the help screen and 0..11 on the tips screen,
     * and is reset to 0 when either screen is left.
     */
    public static int pageIndex = 0;
    /**
     * Seven score slots. writeScores stores each name in 6 bytes, so the whole table takes 7*6 +
     * 7*2 = 56 bytes.
     */
    public static String[] scoreNames = new String[7];
    public static short[] scoreValues = new short[7];
    /**
     * Together with columnEnd, forms the half-open column window [columnStart, columnEnd) inside
     * which drawPlayerMarkers draws.
     */
    public static int columnStart = 0;
    public static int columnEnd = 2;
    /**
     * Row 0..2 of the selection menu. In settingsMode the vertical keys cycle only between rows 1
     * and 2.
     */
    public static int menuRow;
    public static int levelMax = 1;
    public static boolean settingsMode;
    /**
     * Holds the opponent choice 1..levelMax in updateMenu2 and the option 0..5 in updateOptions.
     */
    public static int levelIndex = 1;
    public static int levelCandidate;
    /**
     * Holds 10-byte records, one per level, read through getLevelValue and setLevelValue.
     */
    public static byte[] levelTable;
    /**
     * Holds four signed bytes per character, read through getTile.
     */
    public static byte[] characterTable;
    public static int characterCount;
    public static byte[][] patternTable;
    /**
     * Holds one bitmask per level. Bits 0..4 are set by unlockUpTo and tested by checkChoice.
     */
    public static byte[] levelFlags = new byte[7];
    public static byte[] extraFlags = new byte[6];
    /**
     * Cell 0..39 of a 10-column by 4-row character grid. Row is keyCursor / 10 and column is
     * keyCursor % 10.
     */
    public static int keyCursor = 0;
    public static int prevKeyCursor = 0;
    public static int saveCounter;
    public static int loadState1;
    public static int loadState2;
    public static int loadState3;
    public static int loadState4;
    public static int loadState5;
    public static int loadState6;
    public static boolean resetSelection = false;
    public static int playMode;
    public static boolean tutorialMode = false;
    public static boolean keepTutorial = false;
    public static int defaultPortrait = 0;
    public static String playerName = "";
    /**
     * initBoard writes this into short field 3 of level record 0.
     */
    public static int defaultRecord = 74;
    public static int unlockTotal;
    public static int unlockPosition;
    public static boolean matchStarted;
    public static int matchType;
    public static int playerCount;
    public static byte[] playerCharacters = new byte[4];
    public static String[] playerNames = new String[4];
    public static boolean roundActive;
    public static boolean selectionConfirmed;
    /**
     * Text id 23..27, wrapping at both ends. handleSelect maps it to a match type.
     */
    public static int modeTextIndex;
    public static int[] scoreTable;
    public static int selectedTarget;
    public static byte lastByte;
    public static short[] playerScores = new short[4];
    public static long matchDelay;
    public static Engine engine;
    public static boolean challengeMode = false;
    public static boolean screenDrawn = false;
    public static int bonusValue;
    public static short[][] pathTable;
    public static boolean dataLoaded;
    public static boolean practiceMode;
    public static boolean challengeWon = false;
    public static boolean challengeLost = false;
    public static int challengeStage = 0;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int opponentLevel;
    public static final int[][] layoutTable;
    public static final byte[] defaultScript;
    public static final byte[] endingScript;
    /**
     * While null, loadLevel and showStartScreen fall back to defaultScript.
     */
    public static byte[] activeScript;
    /**
     * Indexes the current script byte on the text screens and the chosen character in the
     * selection menu.
     */
    public static int cursorIndex;
    public static int helpPage;
    public static int textFilterMode;
    public static int textMode;
    public static String[] texts;
    public static String[] menuTexts;

    /**
     * Frees sprite slots 12 and 13 and drops the menu texts and the offscreen buffer. The null
     * checks let this run again after the slots are already empty.
     */
    private static void freeGameResources() {
        for (int i = 0; i < 2; i++) {
            if (sprites[12 + i] != null) {
                sprites[12 + i].release();
                sprites[12 + i] = null;
            }
        }
        menuTexts = null;
        offscreenImage = null;
        offscreenGraphics = null;
    }

    /**
     * Clears every mode flag, then sizes the text view to the script that will be shown.
     */
    private static void loadLevel() {
        settingsMode = false;
        roundActive = false;
        practiceMode = false;
        challengeMode = false;

        byte[] src = activeScript == null ? defaultScript : activeScript;

        // Only the built-in defaultScript is filtered. src becomes the array that stripByte
        // returns, so the length passed below is that array's length.
        if (activeScript == null && !Dialogs.isReady()) {
            src = stripByte(src, 13);
        }

        initTextView(src.length, 3, 0);

        // On these sub-screens the running match is kept. Every other sub-screen resets it.
        if (currentSubScreen != 16 && currentSubScreen != 20 && currentSubScreen != 107 && currentSubScreen != 2 && currentSubScreen != 10) {
            resetMatch();
        }
    }

    private static void showStartScreen() {
        // With textMode 0 and dialogs ready, the screen is forced to repaint fully on every frame.
        if (textMode == 0 && Dialogs.isReady()) {
            dirty = true;
        }

        cls();

        byte[] src = activeScript == null ? defaultScript : activeScript;
        // Draws the script text on every frame, not only when dirty.
        drawTextLines(src, 65);
        dirty = false;

        // A true result from drawTextWindow asks for another full redraw, which dirty carries to
        // the next frame.
        if (drawTextWindow(src.length, 3)) {
            dirty = true;
        }

        drawHelp(texts[41], texts[18]);
        // Passes the script byte under the cursor to handleCommand, so bytes in a script can act
        // as commands while the text is shown.
        handleCommand(src[cursorIndex]);

        // Mask 131072 leaves through menu action 50 into state 10.
        if (isPressed(131072)) {
            setMenuAction(50);
            changeState(10);
        }
    }

    private static void showMessageScreen() {
        cls();

        int id = -1;
        // 38 is the character code of '&'. The box appears only on sub-screen 16 when the ending
        // script has that marker under the cursor.
        if (currentSubScreen == 16 && endingScript[cursorIndex] == 38) {
            id = 40;
        }

        if (id >= 0) {
            drawFramedBox(0x080878, 0, 52, 128, 24);
            // In MIDP Graphics the anchor 1|16 is HCENTER|TOP, so the text is centred on x = 64.
            font.drawText(g, texts[id], 64, 60, 1 | 16);
        }

        drawHelp(null, texts[42]);
        if (isPressed(131072)) {
            // Returns to the sub-screen that was active before.
            changeState(currentSubScreen);
        }
    }

    private static void swapNameToEntity() {
        if (activeScript == null) {
            // Once the marker path has been taken it is always taken, because stripMarker stays
            // set.
            if (currentSubScreen == 8 || stripMarker) {
                stripMarker = true;
                stripByte(endingScript, 17);
                // copy the script without its '&' marker bytes
                byte[] src = new byte[activeScript.length - 1];
                // Each '&' moves i one byte further, so the byte after it is copied into the slot
                // instead. For example, "A&B" copies 'A' to slot 0, then skips '&' and copies 'B'
                // to slot 1, giving "AB".
                int i = 0, j = 0;
                while (i < activeScript.length) {
                    if (activeScript[i] == '&') i++;
                    if (i < activeScript.length) {
                        src[j] = activeScript[i];
                    }
                    i++; j++;
                }
                activeScript = null;
                activeScript = src;
            } else {
                if (textFilterMode == 0) {
                    stripByte(endingScript, 38);
                } else {
                    activeScript = endingScript;
                }
            }
        }

        // activeScript must be non-null here, because its length sizes the text view.
        initTextView(activeScript.length, 3, 0);
    }

    /**
     * Shows the ending script under a panel. The panel is drawn only when dirty, while the text
     * and its window are drawn on every frame.
     */
    private static void showResultScreen() {
        if (activeScript == null) {
            activeScript = endingScript;
        }

        if (dirty) {
            cls();
            drawPanel(texts[15], 3, 128, 0xFFFFFF, 0x080878);
            dirty = false;
        }

        drawTextLines(activeScript, 42);
        if (drawTextWindow(activeScript.length, 3)) {
            dirty = true;
        }
        handleCommand(activeScript[cursorIndex]);

        drawHelp(texts[41], texts[42]);
        // Leaves to state 8 after the marker path was taken, otherwise to state 4.
        if (isPressed(131072)) {
            if (stripMarker) {
                changeState(8);
            } else {
                changeState(4);
            }
        }
    }

    /**
     * Shows two pages of help text scrolled inside a fixed clip. The whole screen is repainted on
     * every frame because dirty is forced on.
     */
    private static void showHelpScreen() {
        dirty = true;
        g.setClip(0, 0, 128, 128);
        cls();
        drawPanel(texts[17], 3, 128, 0xFFFFFF, 0x080878);
        if (tutorialMode) {
            drawHelp(null, texts[47]);
        } else {
            drawHelp(null, texts[42]);
        }
        int shift = 0;
        // In tutorial mode the arrows and page counter move 35 pixels left. For example, the
        // counter centre goes from 64 to 29.
        if (tutorialMode) {
            shift = 35;
        }
        drawUpDown(123, 47 - shift, 80 - shift, false);
        font.drawText(g, "" + (pageIndex + 1) + "/" + 2, 64 - shift, 119, 1 | 16);
        g.setClip(0, 18, 128, 98);
        g.setClip(0, 17, 128, 100);
        cls();
        drawFramedBox(0x080878, 0, 17, 128, 99);
        g.setClip(0, 18, 128, 98);
        // Moves the text up by 98 pixels per page. Page 0 starts at y = 19 and page 1 at y = -79,
        // so the clip (0,18,128,98) shows the second 98-pixel slice.
        font.drawTextBox(g, menuTexts[5], 64, 18 - pageIndex * 98 + 1, 124, 1 | 16);
        font.setStyle(0);
        if (isPressed(1032)) {
            // Wraps the page forward: 0 becomes 1 and 1 becomes 0. The press at 253 wraps the page
            // backward the same way.
            pageIndex = pageIndex >= 1 ? 0 : pageIndex + 1;
            return;
        }
        if (isPressed(260)) {
            pageIndex = pageIndex <= 0 ? 1 : pageIndex - 1;
            return;
        }
        if (isPressed(131072)) {
            pageIndex = 0;
            // A tutorial exit goes to 105 with frameCounter 20 when dialogs are ready, otherwise
            // to 4. keepTutorial keeps tutorial mode on for later.
            if (tutorialMode) {
                if (!keepTutorial) {
                    tutorialMode = false;
                }
                if (Dialogs.isReady()) {
                    frameCounter = 20;
                    changeState(105);
                    return;
                }
                changeState(4);
                return;
            }
            changeState(16);
        }
    }

    /**
     * Shows twelve tip pages. The panel is drawn when dirty, and the body is drawn once until a
     * page change clears screenDrawn.
     */
    private static void showTipsScreen() {
        if (dirty) {
            cls();
            drawPanel(texts[16], 1, 128, 0xFFFFFF, 0x080878);
            drawHelp(null, texts[42]);
            drawUpDown(123, 47, 80, false);
        }
        if (!screenDrawn) {
            drawFramedBox(0x080878, 0, 16, 128, 100);
            // Tip text ids run from 53 to 64, one for each helpPage value 0..11.
            font.drawTextBox(g, texts[53 + helpPage], 64, 64, 124, 3);
            g.setColor(2615);
            // Blanks the counter area before writing the new number, because the panel is not
            // repainted on a page change.
            g.fillRect(48, 119, 32, 9);
            font.drawText(g, "" + (pageIndex + 1) + "/" + 12, 64, 119, 1 | 16);
            dirty = false;
            screenDrawn = true;
        }
        if (isPressed(1032)) {
            // helpPage and pageIndex step together and both wrap 11 to 0 and 0 to 11. Only
            // pageIndex is reset on exit.
            helpPage = helpPage > 10 ? 0 : helpPage + 1;
            pageIndex = pageIndex > 10 ? 0 : pageIndex + 1;
            screenDrawn = false;
            return;
        }
        if (isPressed(260)) {
            helpPage = helpPage < 1 ? 11 : helpPage - 1;
            pageIndex = pageIndex < 1 ? 11 : pageIndex - 1;
            screenDrawn = false;
            return;
        }
        if (isPressed(131072)) {
            pageIndex = 0;
            changeState(currentSubScreen);
        }
    }

    /**
     * Puts a six-dash name and the value -1 in every one of the seven slots.
     */
    private static void resetScores() {
        char[] dashes = new char[6];
        for (int i = 0; i < 6; i++) {
            dashes[i] = '-';
        }
        String empty = new String(dashes);
        for (int i = 0; i < 7; i++) {
            scoreNames[i] = empty;
        }
        for (int i = 0; i < 7; i++) {
            scoreValues[i] = -1;
        }
    }

    /**
     * Writes seven 6-byte names followed by seven 2-byte values, 56 bytes from offs. readScores
     * must be given the same offset to read them back.
     */
    private static void writeScores(byte[] out, int offs) {
        for (int i = 0; i < 7; i++) {
            writeString(out, offs, scoreNames[i], 6);
            offs += 6;
        }
        for (int i = 0; i < 7; i++) {
            writeShort(out, offs, scoreValues[i]);
            offs += 2;
        }
    }

    private static void readScores(byte[] in, int offs) {
        for (int i = 0; i < 7; i++) {
            scoreNames[i] = readString(in, offs, 6);
            offs += 6;
        }
        for (int i = 0; i < 7; i++) {
            scoreValues[i] = readShort(in, offs);
            offs += 2;
        }
    }

	/**
	 * Draws a 28x28 framed tile with the sprite in sheet 7 + el0 at (x, y). With cd 1, a 30x30
	 * border one pixel outside is added and the frame colour changes. el0 must keep 7 + el0 below
	 * the 14 sprite slots.
	 */
	private static void drawTileBlock(int cd, int el0, int x, int y)
	{
		if (cd == 1)
		{
        	g.setColor(0x5F006B);
        	g.fillRect((x-1), (y-1), 30, 30);
            g.setColor(0xEDAB31);
        } else  g.setColor(0x98C0D0);
        g.fillRect((x), (y), 28, 28);
        g.setColor(0x080878);
        g.fillRect((x+1), (y+1), 26, 26);
        sprites[7 + el0].paint(g, 0, 0, x, y, 0, 0, 0);
	}

    /**
     * Draws the player numbers in a 2x2 grid inside each 28-pixel column. For example, player 3 (i
     * = 2) in column 1 with columnStart 0 is drawn at x = 24 + 0 + 28 = 52 and y = 20 + 17 = 37.
     * Entries of -1 and columns outside the window are skipped.
     */
    private static void drawPlayerMarkers(byte[] columns, int count) {
        if (columns != null) {
            for (int i = 0; i < playerCount; i++) {
                if (columns[i] != -1 && columns[i] >= columnStart && columns[i] < columnEnd) {
                    font.setStyle(1);
                    font.drawText(g, "" + (i + 1),
                            24 + i % 2 * 17 + (columns[i] - columnStart) * 28, 20 + i / 2 * 17, 0);
                    font.setStyle(0);
                }
            }
        }
    }

    /**
     * Handles input for the character, mode and opponent rows, then repaints when dirty. Each
     * row's value wraps at both ends.
     */
    private static void updateMenu2() {
        if (isPressed(65) && settingsMode) {
            menuRow--;
            menuRow = menuRow < 1 ? 2 : menuRow;
            dirty = true;
        } else if (isPressed(4098) && settingsMode) {
            menuRow++;
            menuRow = menuRow > 2 ? 1 : menuRow;
            dirty = true;
        } else if (isPressed(260)) {
            switch (menuRow) {
            // Row 0 wraps the character over 0..characterCount-1, row 1 wraps the mode over
            // 23..27, and row 2 wraps the opponent over 1..levelMax.
            case 0: cursorIndex--; cursorIndex = cursorIndex < 0 ? characterCount - 1 : cursorIndex; break;
            case 1: modeTextIndex--; if (modeTextIndex < 23) modeTextIndex = 27; break;
            case 2: levelIndex--; levelIndex = levelIndex < 1 ? levelMax : levelIndex; break;
            default: break;
            }
            dirty = true;
        } else if (isPressed(1032)) {
            switch (menuRow) {
            case 0:
                if (playerCount > 1) drawPlayerMarkers(playerCharacters, playerCount);
                cursorIndex++;
                cursorIndex = cursorIndex > characterCount - 1 ? 0 : cursorIndex;
                break;
            case 1: modeTextIndex++; if (modeTextIndex > 27) modeTextIndex = 23; break;
            case 2: levelIndex++; levelIndex = levelIndex > levelMax ? 1 : levelIndex; break;
            default: break;
            }
            dirty = true;
        }

        // Column 0 of a character record is the text id of the character's name.
        int tileHeight = getTile(cursorIndex, 0);
        int yoff = 2;
        // Outside settings the portrait and stats sit 13 pixels lower (yoff 15 instead of 2),
        // leaving room for the name button.
        if (!settingsMode) { yoff = 15; }

        if (dirty) {
            cls();
            drawPanel(texts[9], 3, 128, 0xFFFFFF, 0x080878);
            // The arrow is hidden on row 2 when only one level exists. It sits at x = 83 for row
            // 0, 73 for row 1 and 106 for row 2.
            if (menuRow != 2 || levelMax != 1) {
                drawUpDown(83 + (menuRow == 1 ? -10 : (menuRow == 2 ? 23 : 0)), 6, 122, false);
            }
            if (!settingsMode) {
                drawButton(texts[tileHeight], 64, 83, 100, (menuRow != 0));
            }
            drawTileBlock(1, cursorIndex, 15, 18 + yoff);
            if (settingsMode) {
                font.setStyle(1);
                font.drawText(g, texts[92], 64, 56, 1 | 16);
                font.drawText(g, texts[93], 64, 88, 1 | 16);
                font.setStyle(0);
                drawButton(texts[modeTextIndex], 64, 74, 100, (menuRow != 1));
                font.setStyle(0);
                // Level names use even text ids: level 1 gives 68 and level 3 gives 72.
                drawButton(texts[68 + ((levelIndex - 1) << 1)], 64, 106, 100, (menuRow != 2));
            }
            font.setStyle(1);
            // Three stat rows, 11 pixels apart, show the labels menuTexts[1..3] at x = 48 and
            // columns 1..3 of the character record at x = 113. 16|4 is TOP|LEFT.
            font.drawText(g, menuTexts[1], 48, 22+yoff-5, 16 | 4);
            font.setStyle(0);

            int xt = getTile(cursorIndex, 1);
            font.drawText(g, ""+xt, 113, 22+yoff-5, 16 | 4);

            font.setStyle(1);
            font.drawText(g, menuTexts[2], 48, 33+yoff-5, 16 | 4);
            font.setStyle(0);

            int zt = getTile(cursorIndex, 2);
            font.drawText(g, ""+zt, 113, 33+yoff-5, 16 | 4);

            font.setStyle(1);
            font.drawText(g, menuTexts[3], 48, 44+yoff-5, 16 | 4);
            font.setStyle(0);

            int wt = getTile(cursorIndex, 3);
            font.drawText(g, ""+wt, 113, 44+yoff-5, 16 | 4);

            dirty = false;
            if (settingsMode) {
                drawHelp(texts[6], texts[42]);
                return;
            }
            drawHelp(texts[41], texts[42]);
        }
    }

    // pads or cuts the name to exactly six characters
    private static String charIndexToCap(String str0)
    {
        // For example, "AB" becomes "AB" plus four spaces, and "ABCDEFGH" becomes "ABCDEF".
        char[] oldchars = str0.toCharArray();
        int oldarraysize = oldchars.length;
         char[] chars = new char[6];
        for(int i = 0;i < 6;i++)
        {
            if(i < oldarraysize)
                chars[i] = oldchars[i];
            else
                chars[i] = ' ';
        }
        return new String(chars);
    }

    /**
     * The first confirm press only switches to settings at row 1. A second press fixes the choice
     * and starts the chosen match type.
     */
    private static void handleSelect() {
        updateMenu2();

        if (isPressed(328192)) {
            if (!settingsMode) {
                playMode = 0;
                settingsMode = true;
                menuRow = 1;
                dirty = true;
                return;
            }
            settingsMode = false;
            selectionConfirmed = true;
            prepareMatch(5);
            matchDelay = 5L;
            // The player always takes slot 0, with the chosen character and its padded name.
            playerCharacters[0] = (byte) cursorIndex;
            int pt = getTile(cursorIndex, 0);
            playerNames[0] = charIndexToCap(texts[pt]);

            // Mode 23 gives type 0, 24 gives type 1 and 26 gives type 3. Mode 27 gives a type 0
            // challenge reset to stage 0, and any other mode (25) gives a type 2 practice match
            // that loads a snapshot first.
            switch (modeTextIndex) {
                case 23:
                    matchType = 0;
                    changeState(6);
                    screenDrawn = false;
                    dirty = true;
                    matchStarted = false;
                    break;
                case 24:
                    matchType = 1;
                    break;
                case 26:
                    matchType = 3;
                    break;
                case 27:
                    matchType = 0;
                    challengeMode = true;
                    challengeStage = 0;
                    challengeWon = false;
                    challengeLost = false;
                    playMode = 3;
                    matchStarted = false;
                    changeState(6);
                    break;
                default:
                    matchType = 2;
                    practiceMode = true;
                    loadSnapshot();
                    matchStarted = false;
                    changeState(6);
                    break;
            }

            // For types 1 and 3, slot 1 gets the opponent character levelIndex - 1. opponentLevel
            // is field 8 of that level divided by 10, so a stored 45 gives 4.
            if (matchType == 1 || matchType == 4 || matchType == 3) {
                selectedTarget = -1;
                playerCount = 2;
                matchStarted = false;
                int levelValue = getLevelValue(levelIndex, 8);
                playerCharacters[1] = (byte) (levelIndex - 1);
                pt = getTile(levelIndex - 1, 0);
                playerNames[1] = charIndexToCap(texts[pt]);
                opponentLevel = levelValue / 10;
                changeState(6);
                dirty = true;
                return;
            }
        } else if (isPressed(131072)) {
            screenDrawn = false;
            dirty = true;
            selectionConfirmed = false;
            changeState(4);
        }
    }

    /**
     * Lets the player step through options 0..5 and start the chosen one. A locked option cannot
     * be confirmed.
     */
    private static void updateOptions()
    {
        if(resetSelection)
        {
            // Used once so that the screen opens on option 0.
            resetSelection = false;
            levelIndex = 0;
        }
        drawOptions(levelIndex);
        dirty = false;
        screenDrawn = true;
        if(isPressed(260) && levelIndex != 0)
        {
            screenDrawn = false;
            dirty = true;
            levelCandidate = changeOption(1);
            levelIndex = levelCandidate;
        }
        else
        if(isPressed(1032) && levelIndex != 5)
        {
            screenDrawn = false;
            dirty = true;
            levelCandidate = changeOption(2);
            levelIndex = levelCandidate;
        }
        else
        if(isPressed(328192) && !checkHints(levelIndex))
        {
            // Option 0 leads to state 108. Every other option leads to 105 with frameCounter and
            // playMode cleared.
            saveCounter = 0;
            if(levelIndex > 0)
            {
                changeState(105);
                frameCounter = 0;
                playMode = 0;
            } else {
                changeState(108);
            }
            dirty = true;
        }
        else
        if(isPressed(131072))
        {
            screenDrawn = false;
            changeState(4);
        }
        // A locked option shows only one help label, matching the disabled confirm.
        if(checkHints(levelIndex))
        {
            drawHelp(null, texts[42]);
            return;
        }
        drawHelp(texts[41], texts[42]);
    }

    /**
     * Draws a red pointer, a 6x7 block with a three-step triangle and white marks. With d true it
     * sits at lx + 9 and points left. Otherwise it sits at lx - 8 and points right, so it always
     * points toward lx.
     */
    private static void drawSwordmanPt(boolean d, int lx, int ly)
    {
        g.setColor(0xff0000);
        if(d)
        {
            int px = lx + 9;
			g.fillRect((px), (ly), (6), (7));
			g.fillRect((px - 1), (ly + 1), (1), (1));
			g.fillRect((px - 2), (ly + 2), (2), (1));
			g.fillRect((px - 3), (ly + 3), (3), (1));
			g.fillRect((px - 2), (ly + 4), (2), (1));
			g.fillRect((px - 1), (ly + 5), (1), (1));
			g.setColor(0xffffff);
			g.fillRect((px + 2), (ly + 1), (2), (3));
			g.fillRect((px + 2), (ly + 5), (2), (1));
            return;
        }
        int px = lx - 8;
		g.fillRect((px - 6), (ly), (6), (7));
		g.fillRect((px), (ly + 1), (1), (1));
		g.fillRect((px), (ly + 2), (2), (1));
		g.fillRect((px), (ly + 3), (3), (1));
		g.fillRect((px), (ly + 4), (2), (1));
		g.fillRect((px), (ly + 5), (1), (1));
		g.setColor(0xffffff);
		g.fillRect((px - 4), (ly + 1), (2), (3));
		g.fillRect((px - 4), (ly + 5), (2), (1));
    }

    private static void drawOptions(int bpa)
    {
        // Draws once per change, because updateOptions sets screenDrawn after each call.
        if(screenDrawn)
            return;
        cls();
        drawPanel(menuTexts[6], 3, 128, 0xffffff, 0x080878);
        drawButton(texts[getLevelValue(bpa, 0)], 64, 30, 120, false);
        drawUpDown(30, 14, 114, false);
        // Option 0 shows defaultPortrait. Option n shows the portrait of character n - 1.
        if(levelIndex == 0)
            drawTileBlock(1, defaultPortrait, 50, 45);
        else
            drawTileBlock(1, levelIndex - 1, 50, 45);
        drawRect(0, 80, 128, 32, 0x080878, 0x179EE9);
        font.setStyle(1);
        font.setStyle(0);

       // A locked option shows sprite 12 and the generic texts[2] instead of the option's own
       // description, which is text id field 0 + 1.
       if (checkHints(levelIndex))
        {
            sprites[12].paint(g, 16, 0, 103, 25, 0, 0, 0);
			font.drawTextBox(g, texts[2], 64, 94, 126, 3);
           	return;
        }
        font.drawTextBox(g, texts[getLevelValue(bpa, 0) + 1], 64, 94, 126, 3);
    }
    
    /**
     * dir 0 keeps the value, dir 1 steps down and clamps at 0, and any other value steps up and
     * clamps at 5. For example, 5 with dir 2 stays 5.
     */
    private static int changeOption(int dir)
    {
        if(dir == 0)
            return levelIndex;
        int x = levelIndex;
        if(dir == 1)
        {
            x--;
            if(x < 0)
                x = 0;
        } else
        if(++x > 5)
            x = 5;
        return x;
    }
    
    private static void initBoard() throws Exception
	{
		// Reads chunk 3 byte by byte, then writes defaultRecord over short field 3 of record 0.
		int sz = chunkSize(3);
		levelTable = (new byte[sz]);
		for (int i = 0; i < sz; i++)
			levelTable[i] = readByte();
		setLevelValue(0, (3), (defaultRecord));
	}
	
	// entries 3 and 5 of a level record are stored as shorts
	private static int getLevelValue(int ppt, int ct)
	{
		// 0x28 sets bits 3 and 5, so fields 3 and 5 are read as shorts and all other fields as
		// single signed bytes. For example, ppt 2 with ct 5 reads the short at offset 25.
		if ((1 << ct & 0x28) == 0)
			return levelTable[ppt * 10 + ct];
		else
			return readShort(levelTable, ppt * 10 + ct);
	}

	private static void setLevelValue(int ppt, int ct, int val)
	{
		// Byte fields keep only the low 8 bits of val, and short fields are written at the same
		// offsets getLevelValue reads.
		if ((1 << ct & 0x28) == 0)
			levelTable[ppt * 10 + ct] = (byte) val;
		else
			writeShort(levelTable, ppt * 10 + ct, val);
	}
	
	private static void initTable() throws Exception
	{
		int sz = chunkSize(2);
		// characterCount ends as 5 whatever the chunk size is, and it bounds the selection cursor.
		characterCount = sz / 4;
		characterCount = 5;
		characterTable = (new byte[sz]);
		for (int i = 0; i < sz; i++)
			characterTable[i] = readByte();
	}
	
	private static int getTile(int ppt, int ct)
	{
		// Returns a signed byte, so stored values above 127 come back negative.
		return characterTable[ppt * 4 + ct];
	}

	private static void initChunks() throws Exception
	{
		// The counts are signed bytes, so each must lie in 0..127 for the array sizes to be valid.
		// Each chunk holds chunkLen pairs stored flat as 2 * chunkLen bytes.
		byte sz = readByte();
		patternTable = new byte[sz][];
		for (int i = 0; i < sz; i++)
		{
			byte chunkLen = readByte();
			patternTable[i] = new byte[chunkLen * 2];
			for (int j = 0; j < chunkLen; j++)
			{
				patternTable[i][j * 2 + 0] = readByte();
				patternTable[i][j * 2 + 1] = readByte();
			}
		}
	}

	private static void writeTables(byte[] out, int offs)
	{
		// Writes 13 bytes: the 7 level masks followed by the 6 extra masks. readTables reads them
		// back in the same order.
		for (int i = 0; i < 7; i++)
			out[offs++] = levelFlags[i];
		for (int i = 0; i < 6; i++)
			out[offs++] = extraFlags[i];
	}

	private static void readTables(byte[] in, int offs)
	{
		for (int i = 0; i < 7; i++)
			levelFlags[i] = in[offs++];
		for (int i = 0; i < 6; i++)
			extraFlags[i] = in[offs++];
	}
	
	private static boolean checkN(int ppt, int ct)
	{
		// True only when bit ct of extraFlags[ppt] is set.
		if ((extraFlags[ppt] & 1 << ct) == (1 << ct))
			return true;
		return false;
	}

	private static void initTable2()
	{
		// Level 0 gets every bit set (-1), the other levels start cleared, and level 1 is then
		// unlocked.
		levelFlags[0] = -1;
		for (int i = 1; i < 7; i++)
			levelFlags[i] = 0;
		for (int i = 0; i < 6; i++)
			extraFlags[i] = 0;
		unlockUpTo(1);
	}

	private static void unlockUpTo(int phasePt)
	{
		// Sets bits 0..4, which ORs 0x1F into the level's mask.
		for (int ct = 0; ct < 5; ct++)
            levelFlags[phasePt] |= 1 << ct;
        // At the last position the counter steps by one, otherwise by seven. For example, with
        // unlockTotal 10, position 9 becomes 10 and position 2 becomes 9.
        if(unlockPosition == unlockTotal-1)
        {
            unlockPosition++;
            return;
        }
        unlockPosition += 7;
	}
	
	private static void setBit(int ppt, int ct)
	{
		levelFlags[ppt] |= 1 << ct;
	}
	
	private static boolean checkChoice(int ppt, int ct)
	{
		// True when the bit is clear.
		if ((levelFlags[ppt] & 1 << ct) == 0)
	    	return true;
    	return false;
	}
	
	private static boolean checkHints(int ppt)
	{
		// Levels 0 and 1 are never locked. A higher level is locked only while all five bits are
		// clear, so a mask of 0x04 leaves it open.
		if (ppt < 2)
			return false;
		if (checkChoice(ppt, 0) && checkChoice(ppt, 1) && checkChoice(ppt, 4) && checkChoice(ppt, 3) && checkChoice(ppt, 2))
			return (true);
		return (false);
	}

	private static void showTemporaryMessage(String tmc, int x, int y)
	{
        drawButton(tmc, x, y, 70, true);
	}

	// moves the cursor over the 10x4 character grid and edits the entered name
	private static void handleTextInput2()
    {   
        char[] temp;
        // Right moves within the row, so 9 wraps to 0 and 19 wraps to 10.
        if(isPressed(1032))
        {
            prevKeyCursor = keyCursor;
            keyCursor++;
            if(keyCursor % 10 == 0)
                keyCursor -= 10;
            screenDrawn = false;
            return;
        }
        if(isPressed(260))
        {
            prevKeyCursor = keyCursor;
            if(keyCursor % 10 == 0)
                keyCursor += 9;
            else
                keyCursor--;
            screenDrawn = false;
            return;
        }
        if(isPressed(65))
        {
            prevKeyCursor = keyCursor;
            if(keyCursor < 10)
                keyCursor += 30;
            else
                keyCursor -= 10;
            screenDrawn = false;
            return;
        }
        if(isPressed(4098))
        {
            prevKeyCursor = keyCursor;
            if(keyCursor > 29)
                keyCursor -= 30;
            else
                keyCursor += 10;
            screenDrawn = false;
            return;
        }
        if(isPressed(262656))
        {
            screenDrawn = false;
            prevKeyCursor = keyCursor;
            temp = playerName.toCharArray();
            int len = playerName.length();
            // Cell 39 deletes the last character. On an empty name nothing changes and screenDrawn
            // stays true, so no redraw happens.
            if(keyCursor == 39)
            {
                if(len > 0)
                {
                    playerName = playerName.substring(0, len - 1);
                    return;
                }
                screenDrawn = true;
                return;
            }
            // Appends the character under the cursor only while the name is shorter than 5, so
            // names never exceed five characters.
            if(len < 5)
            {
                char[] newname = new char[len + 1];
                for(int i = 0; i < len; i++)
                    newname[i] = temp[i];

                newname[len] = charSet[keyCursor];
                playerName = new String(newname);
            }
        }
    }
}
