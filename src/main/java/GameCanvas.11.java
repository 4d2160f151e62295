/*
 * Drives a 128 by 128 MIDP canvas through global static state: a numbered screen in currentScreen
 * and currentSubScreen, shared sprites, a text renderer, and a labels table indexed by numeric
 * ids. Menu screens run through handleTextInput, which draws rows from activeData or blinkTable
 * with drawTextLines, moves the cursor with moveSelection and hands the chosen id to
 * handleCommand, which changes state, toggles options, saves or plays sounds. prepareMessage
 * builds activeData and sets the visible row count and cursor, so it runs before such a menu is
 * shown. hideNotify and showNotify stop and resume sound around pauses, and updateLayout derives a
 * randomized offset pair from bonusValue, colorMask, lastByte and totals. Every drawing helper
 * writes through the static graphics field, so that field must be set before any of them runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Read by several draw paths: screen 4 uses tighter menu row spacing, 107 limits the side
     * arrows, and 7 drives the soft labels in handleMenuKeys2.
     */
    public static int currentScreen = 0;
    public static int currentSubScreen = -1;
    public static int frameCount;
    public static Graphics graphics;
    public static GameCanvas instance;
    public static int frameCounter;
    public static boolean clipped;
    public static boolean paused;
    public static Image backgroundImage;
    public static Sprite textRenderer;
    public static Sprite sprites[] = new Sprite[14];
    public static int loadStep;
    /**
     * Starts at -1; showNotify and the id 29 toggle set it to 0, and turning id 30 on sets it to
     * -2.
     */
    public static long idleStartTime = -1L;
    public static int menuIndex;
    /**
     * When true, handleTextInput repaints the splash background once and then clears it;
     * setScrollRange sets it again so each new list gets a fresh background.
     */
    public static boolean needRedraw = true;
    public static boolean alternateMode = false;
    public static int menuIndex2 = 0;
    public static String menuLabels[] = new String[7];
    public static int cursorPos = 0;
    public static int levelIndex;
    public static int columnCount2 = 1, currentLevel2 = 1, colIndex = 0;
    public static int extraCounter;
    public static int anchor;
    public static boolean alertShown = false;
    /**
     * drawProgress uses the first eight entries, one per pixel row of the progress bar.
     */
    public static int gradientColors[] = {
        16053492, 15527148, 14935011, 14737632, 12632256, 11579568, 10526880, 11579568,
        12632256, 14737632, 14935011, 15527148, 16053492, 15987699, 15921906, 15790320
    };
    public static int comboCount2 = 0;
    public static String playerName = "";
    public static int maxChars = 74;
    public static int animationStep;
    public static boolean isDealing;
    public static byte nameBuffer[] = new byte[3];
    public static boolean gameStarted;
    public static int gameMode;
    /**
     * handleCommand stores comboCount2 in slot 0 and the zero-based level in slot 1 when a quick
     * game starts.
     */
    public static byte saveData[] = new byte[4];
    /**
     * Slot 0 holds the player's display name and slot 1 the opponent's padded label when a quick
     * game starts.
     */
    public static String entryLabels[] = new String[4];
    public static boolean bonusEnabled;
    public static boolean boardReady;
    public static int scores[];
    public static int clipWidth;
    /**
     * updateLayout tests two bit groups, 0x324 and 0xca, to decide which sides the random bias may
     * fall on.
     */
    public static int colorMask = 1023;
    /**
     * Read in pairs; updateLayout takes the even entry at index slot * 2, for the slot from
     * findActiveSlot, as the base of offsetX.
     */
    public static int CELL_SPANS[] = {0, 1680, -18, 1720, 18, 1720, -36, 1760, 0, 1760, 36, 1760, -54, 1800, -18, 1800, 18, 1800, 54, 1800};
    public static int positions[];
    public static int animIndices[];
    public static int activePlayer;
    public static byte lastByte;
    public static short cardCounts[] = new short[4];
    /**
     * updateLayout compares slot 0 with slot 1 plus 15 to soften its jitter when slot 0 leads.
     */
    public static short totals[] = new short[4];
    public static int offsetX, offsetY;
    public static long deadline;
    public static Sprite2 currentKeys;
    public static int bossHealth;
    /**
     * While true, drawTextLines draws nothing; movement, confirm and returnToMenu clear it.
     */
    public static boolean dirty2 = false;
    public static int boxW, boxH;
    public static int lastSelectedFrame = -1;
    public static int aimX = 0, aimY = 0, aimZ = 0;
    public static int dropY, bannerY, changedBits,
            bonusTimer, bonusValue, dialogIndex, dialogTimer, dialogCount;
    public static String linkUrl;
    /**
     * Two rows chosen by the flag of drawBoxCorners, each holding the colour of the outer edge
     * line and of the line one pixel inside it.
     */
    public static final int BORDER_COLORS[][];
    /**
     * Base list of menu ids; prepareMessage copies it into activeData, dropping ids by mode.
     */
    public static final byte blinkTable[];
    /**
     * Id list of the current menu; a non-null value is kept by prepareMessage, and handleTextInput
     * falls back to blinkTable while it is null.
     */
    public static byte activeData[];
    public static int cursorIndex;
    /**
     * Number of menu rows drawn at once, set by setScrollRange as the smaller of the list length
     * and the row limit.
     */
    public static int sliderValue;
    public static int firstVisibleLine;
    /**
     * Marquee offset for drawScrollingText; isSoundReady holds its direction, true while it counts
     * down.
     */
    public static int pageIndex;
    public static boolean isSoundReady;
    public static int labelX;
    public static int labelY;
    public static boolean dirty;
    public static int tipIndex;
    public static int choiceCount;
    public static int savedMusic;
    public static int loadPercent;
    public static String labels[];
    public static boolean isInfoVisible;
    public static boolean highSoundsReady;
    /**
     * Sound id handed to stopSound; negative values mean there is nothing to stop, as the checks
     * in hideNotify and handleTextInput show.
     */
    public static int lastCommand;
    /**
     * Sound id that showNotify resumes, or -1 for none.
     */
    public static int lastPlayedLevel;

    // Quicksort of animIndices by map Y
    private static void sortRange(int low, int high)
    {
        int i = low;
        int j = high;
        int m = animIndices[low];
        int n = getMapY(m);

        while(i < j)
        {
            while(getMapY(animIndices[j]) >= n && i < j)
                j--;

            if(i != j)
            {
                animIndices[i] = animIndices[j];
                i++;
            }
            while(getMapY(animIndices[i]) <= n && i < j)
                i++;

            if(i != j)
            {
                animIndices[j] = animIndices[i];
                j--;
            }
        }

        // Here i equals j; every slot left of it has Y at most the pivot's and every slot right of
        // it at least, so the pivot is in its final place.
        animIndices[i] = m;
        int i1 = i;
        int l1 = low;
        int j1 = high;
        if(l1 < i1)
            sortRange(l1, i1 - 1);
        if(j1 > i1)
            sortRange(i1 + 1, j1);
    }

    private static int min(int i, int j)
    {
        return i >= j ? j : i;
    }

    /**
     * Picks a random value between 39 + 4i and an upper bound of 100 - i, or 99 once i exceeds 7,
     * then clips anything above 100. Example: i = 5 gives the range 59 to 95.
     */
    private static int computeHealth(int i)
    {
        int j = (40 + i * 4) - 1;
        int k = 0;
        if(i > 7)
            k = 99;
        else
            k = 100 - i;
        j = randomInRange(j, k);
        if(j > 100)
            j = 100;
        return j;
    }

    private static void updateLayout()
    {
        // Starts from computeHealth of bonusValue; the adjustments below raise or lower it, and
        // the cap of 80 is applied last.
        dialogTimer = computeHealth(bonusValue);
        
        // With no bit of 0x324 set the bias is only zero or negative; with no bit of 0xca set it
        // is only zero or positive; otherwise both. Its spread is 60 / (bonusValue / 4 + 1) in
        // integer steps: 60 for bonusValue 0 to 3, 30 for 4 to 7, 20 for 8 to 11.
        if((colorMask & 0x324) == 0)
            dialogIndex = randomInRange(-60 / (bonusValue / 4 + 1), 0);
        else if((colorMask & 0xca) == 0)
            dialogIndex = randomInRange(0, 60 / (bonusValue / 4 + 1));
        else
            dialogIndex = randomInRange(-60 / (bonusValue / 4 + 1), 60 / (bonusValue / 4 + 1));
        int offset = findActiveSlot();
        
        // Jitter spans plus or minus 60 - 6 * bonusValue and is halved when lastByte is odd;
        // bonusValue 5 gives plus or minus 30, or 15 with odd lastByte.
        int k = randomInRange(-(60 - bonusValue * 6), 60 - bonusValue * 6) / ((lastByte & 1) + 1);
        
        // When slot 0 leads by 15 or more, jitter is halved and dialogTimer is pulled toward 90 to
        // 99: 100 or more loses 5, below 90 gains 10.
        if(totals[0] >= totals[1] + 15)
        {
            k /= 2;
            if(dialogTimer >= 100)
                dialogTimer -= 5;
            else if(dialogTimer < 90)
                dialogTimer += 10;
        }
        
        if((lastByte & 1) == 1)
            dialogTimer = min(99, dialogTimer);
        // Applied after the other changes, so dialogTimer leaves this method at 80 or less.
        if(dialogTimer > 80)
            dialogTimer = 80;
        
        // Example: slot 1 reads CELL_SPANS[2] = -18; with dialogIndex 10 and k 4, offsetX is -24.
        offsetX = CELL_SPANS[offset * 2] - dialogIndex + k;
        offsetY = 1700;
        
        // For bonusValue above 5 and even lastByte, offsetX is pushed up to 4 further from zero:
        // offsetX -24 with a draw of 3 gives dialogCount 3 and offsetX -27, while a positive
        // offsetX gets dialogCount negative and grows.
        if(dialogTimer <= 100 && bonusValue > 5 && (lastByte & 1) == 0)
        {
            dialogCount = randomInRange(0, 4) * (offsetX <= 0 ? 1 : -1);
            offsetX += dialogCount * -1;
        } else
        {
            dialogCount = 0;
        }
        normalizeVector();
        
        // Copies the pair as it stands after normalizeVector runs.
        boxW = offsetX;
        boxH = offsetY;
    }

    /**
     * Searches flags 0 to 9 by priority: any of 0 to 2 first, then slot 5 if 8, 9 and 5 are all
     * set, slot 3 if 6, 7 and 3 are, any of 3 to 5, then 7 for the pair 6 and 7, 8 for the pair 8
     * and 9, then any of 6 to 9, else -1. Example: with only 6 and 7 set it returns 7, not the 6
     * the last loop would find.
     */
    private static int findActiveSlot()
    {
        for(int i = 0; i < 3; i++)
            if(isFlagSet(i))
                return i;

        boolean flag = isFlagSet(8) && isFlagSet(9) && isFlagSet(5);
        if(flag)
            return 5;
        boolean flag1 = isFlagSet(6) && isFlagSet(7) && isFlagSet(3);
        if(flag1)
            return 3;

        for(int j = 3; j < 6; j++)
            if(isFlagSet(j))
                return j;

        flag = isFlagSet(6) && isFlagSet(7);
        if(flag)
            return 7;
        flag = isFlagSet(8) && isFlagSet(9);
        if(flag)
            return 8;

        for(int k = 6; k < 10; k++)
            if(isFlagSet(k))
                return k;

        return -1;
    }

    private static boolean isActionPressed()
    {
        return isPressed(262656);
    }

    private static void prepareMessage()
    {
        // A non-null activeData is kept unchanged, so the list is only rebuilt after it has been
        // cleared.
        if(activeData == null)
        {
            // Copies blinkTable whole and sets entry 3 to 37; with no link, the list is then
            // rebuilt from blinkTable without id 32, replacing the edited copy.
            if(boardReady)
            {
                stripByte(blinkTable, -1);
                activeData[3] = 37;
                // A link counts as absent when null, "0" or " 0"; the same test decides every
                // branch here and the cursor start below.
                if(linkUrl == null || linkUrl.equals("0") || linkUrl.equals(" 0"))
                    stripByte(blinkTable, 32);
            } else
            if(bonusEnabled && gameStarted)
            {
                if(linkUrl == null || linkUrl.equals("0") || linkUrl.equals(" 0"))
                    stripByte(blinkTable, 32);
                else
                    stripByte(blinkTable, -1);
            } else
            if(linkUrl == null || linkUrl.equals("0") || linkUrl.equals(" 0"))
            {
                // Removes id 32, then id 36 from that result, since stripByte reads the array
                // passed in before it assigns a new activeData.
                stripByte(blinkTable, 32);
                stripByte(activeData, 36);
            } else
            {
                // With a link, only id 36 goes, so the row for id 32 stays.
                stripByte(blinkTable, 36);
            }
        }
        cursorIndex = 0;
        dirty2 = false;
        // Shows at most three rows; the cursor starts on row 0 without a link and on row 1 with
        // one.
        if(linkUrl == null || linkUrl.equals("0") || linkUrl.equals(" 0"))
            setScrollRange(activeData.length, 3, 0);
        else
            setScrollRange(activeData.length, 3, 1);
    }

    private static void showSplash()
    {
        // Batch mode is on only while the game view redraws, and that redraw happens only once a
        // game has started and needRedraw is set.
        Sprite2.batchMode = true;
        if(gameStarted && needRedraw)
            drawCurrentMode();
        Sprite2.batchMode = false;
        drawBackground();
        drawLabelBox(labels[91], 3, 128, 16777215, 526456);
    }

    /**
     * platformRequest asks the device to handle linkUrl; any exception it throws is swallowed, and
     * clipped is set either way.
     */
    private static void openPlatformUrl()
    {
        try
        {
            ((MIDlet) GloftMBO3.midlet).platformRequest(linkUrl);
        }
        catch(Exception exception)
        {}
        clipped = true;
    }

    /**
     * Goes to state 7 if a game has started, else 105, then clears key state and re-enables list
     * drawing.
     */
    private static void returnToMenu()
    {
        if(gameStarted)
            setState(7);
        else
            setState(105);
        clearKeys();
        dirty2 = false;
    }

    private static void handleTextInput()
    {
        byte tmp[];
        // Stops the current sound on every call while lastCommand is non-negative.
        if(lastCommand > -1)
            stopSound(lastCommand);
        if(needRedraw)
        {
            showSplash();
            dirty2 = false;
            needRedraw = false;
        }
        // Prefers the list built by prepareMessage and falls back to the raw blinkTable when none
        // exists.
        tmp = activeData != null ? activeData : blinkTable;
        drawTextLines(tmp, 35);
        drawLabels(labels[41], null);
        // A cursor move clears dirty2, so the rows are drawn again.
        if(moveSelection(tmp.length, 3))
            dirty2 = false;
        // Passes the id under the cursor, so confirm acts on whichever row is highlighted.
        handleCommand(tmp[cursorIndex]);
    }

    /**
     * Only sound ids 4 and up are remembered for showNotify to resume; lower ones are stopped and
     * forgotten.
     */
    public final void hideNotify()
    {
        if(lastCommand >= 0)
        {
            if(lastCommand >= 4)
                lastPlayedLevel = lastCommand;
            else
                lastPlayedLevel = -1;
            stopSound(lastCommand);
        }
        paused = true;
        clearKeys();
    }

    /**
     * On screen 7, unless bossHealth is 9, it switches to state 8 instead of resuming sound;
     * otherwise the remembered sound restarts except on screen 17 sub 8 or screen 50 sub 10.
     */
    public final void showNotify()
    {
        dirty2 = false;
        idleStartTime = 0L;
        needRedraw = true;
        if(currentScreen == 7 && bossHealth != 9)
            setState(8);
        else if(lastPlayedLevel >= 0 && (currentScreen != 17 || currentSubScreen != 8) && (currentScreen != 50 || currentSubScreen != 10))
        {
            playSound(lastPlayedLevel);
            lastPlayedLevel = -1;
        }
        paused = false;
    }

    private static void clearScreen(int i)
    {
        // Resets the clip first, so a clip left by an earlier draw cannot limit the fill.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(i);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Fills the inside in two tones, q over the top half and q - 1001 over the rest, then adds the
     * border; height is raised to at least 12. Example h = 20: 17 rows fill y + 2 to y + 18, 8 in
     * q and 9 in the second tone, just inside the border lines at y + 19 and y + 20.
     */
    private static void drawFramedBox(int q, int x, int y, int w, int h)
    {
        if(h < 12)
            h = 12;

        int flag = h - 4 + 1;
        fillColorRect(x + 2, y + 2, w - 4, flag >> 1, q);
        fillColorRect(x + 2, y + 2 + (flag >> 1), w - 4, (flag >> 1) + 1, q - 1001);
        drawBoxCorners(x, y, w, h, false);
    }

    /**
     * Draws a two-line border per side, inset 6 pixels from each corner, colour chosen by ring
     * from BORDER_COLORS, then stamps corner frames 2 to 5 or 9 to 12 of sprites[0]. The bottom
     * line sits at y + h, so the box spans h + 1 rows, while the right line sits at x + w - 1.
     */
    private static void drawBoxCorners(int x, int y, int w, int h, boolean flag)
    {
        int flag1;
        if(flag)
            flag1 = 1;
        else
            flag1 = 0;

        for(int k = 0; k < 2; k++)
        {
            graphics.setColor(BORDER_COLORS[flag1][k]);
            graphics.drawLine(x + 6, y + k, (x + w) - 6, y + k);
            graphics.drawLine(x + 6, (y + h) - k, (x + w) - 6, (y + h) - k);
            graphics.drawLine(x + k, y + 6, x + k, (y + h) - 6);
            graphics.drawLine((x + w) - k - 1, y + 6, (x + w) - k - 1, (y + h) - 6);
        }

        if(flag)
        {
            sprites[0].drawFrame(graphics, 2, 0, x, y, 0, 0, 0);
            sprites[0].drawFrame(graphics, 3, 0, (x + w) - 1, y, 0, 0, 0);
            sprites[0].drawFrame(graphics, 4, 0, x, y + h, 0, 0, 0);
            sprites[0].drawFrame(graphics, 5, 0, (x + w) - 1, y + h, 0, 0, 0);
        } else
        {
            sprites[0].drawFrame(graphics, 9, 0, x, y, 0, 0, 0);
            sprites[0].drawFrame(graphics, 10, 0, (x + w) - 1, y, 0, 0, 0);
            sprites[0].drawFrame(graphics, 11, 0, x, y + h, 0, 0, 0);
            sprites[0].drawFrame(graphics, 12, 0, (x + w) - 1, y + h, 0, 0, 0);
        }
    }

    /**
     * Each later fill is a narrower band centred on y + 19, from 34 rows down to 2, giving a
     * vertical gradient over a 37 pixel bar that drawBoxCorners then frames.
     */
    private static void drawHeaderBar(int x, int y, int w)
    {
        graphics.setColor(16777215);
        graphics.drawLine(x, y + 1, x + w, y + 1);
        graphics.setColor(10053103);
        graphics.fillRect(x, y + 2, w, 34);
        graphics.setColor(9328365);
        graphics.fillRect(x, y + 5, w, 28);
        graphics.setColor(8734444);
        graphics.fillRect(x, y + 7, w, 24);
        graphics.setColor(8009706);
        graphics.fillRect(x, y + 9, w, 20);
        graphics.setColor(7350249);
        graphics.fillRect(x, y + 12, w, 14);
        graphics.setColor(6691047);
        graphics.fillRect(x, y + 15, w, 8);
        graphics.setColor(6231768);
        graphics.fillRect(x, y + 18, w, 2);
        drawBoxCorners(x, y, w, 37, false);
    }

    /**
     * Fills h - 1 rows with q, draws colour r on rows y and y + h, and a fixed light line just
     * outside at y - 1 and y + h + 1, covering h + 3 rows in all.
     */
    private static void drawBorderedRect(int x, int y, int w, int h, int q, int r)
    {
        graphics.setColor(15790320);
        graphics.fillRect(x, y - 1, w, 1);
        graphics.fillRect(x, y + h + 1, w, 1);
        graphics.setColor(r);
        graphics.fillRect(x, y, w, 1);
        graphics.fillRect(x, y + h, w, 1);
        graphics.setColor(q);
        graphics.fillRect(x, y + 1, w, h - 1);
    }

    private static void fillColorRect(int x, int y, int w, int h, int q)
    {
        graphics.setColor(q);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Left text goes at x 2 and right text at x 126, both at y 123; a null skips that side.
     */
    private static void drawLabels(String s, String s1)
    {
        if(s != null)
            textRenderer.drawString(graphics, s, 2, 123, 36);
        if(s1 != null)
            textRenderer.drawString(graphics, s1, 126, 123, 40);
    }

    /**
     * Only acts on screen 7; bossHealth 9 draws nothing and ignores keys, the listed cases show
     * only the left label, and the rest also show a right label unless bossHealth is 3.
     */
    private static void handleMenuKeys2()
    {
        if(currentScreen == 7)
            switch(bossHealth)
            {
                default:
                    drawLabels(labels[4], "");
                    if(bossHealth != 3)
                        if(bossHealth == 4)
                            drawLabels("", labels[65]);
                        else if(bossHealth == 20)
                            drawLabels("", labels[6]);
                        else
                        if(!hasActiveSelection())
                            drawLabels("", labels[65]);
                    if(isPressed(65536))
                        setState(8);
                    break;

                case 0:
                case 1:
                case 6:
                case 7:
                case 8:
                case 30:
                    drawLabels(labels[4], "");
                    if(isPressed(65536))
                        setState(8);
                    break;

                case 9:
                    break;
            }
    }

    /**
     * Copies abyte0 into a new activeData and returns it; i = -1 copies everything, otherwise the
     * result is one shorter and skips an entry equal to i. Example: [9, 32, 15] with 32 gives [9,
     * 15]. Unless i is -1 the source must contain i, or the last copy runs past the shorter array.
     */
    private static byte[] stripByte(byte[] abyte0, int i)
    {
        int j = abyte0.length;
        if(i == -1)
            activeData = new byte[j];
        else
            activeData = new byte[j - 1];
        int k = 0;
        int l = 0;
        while(l < j) 
        {
            if(abyte0[l] == i)
                l++;
            if(l < j)
                activeData[k] = abyte0[l];
            l++;
            k++;
        }
        return activeData;
    }

    /**
     * Example: 5 entries and a limit of 3 show 3 rows; 2 entries show 2.
     */
    private static void setScrollRange(int i, int j, int k)
    {
        sliderValue = i < j ? i : j;
        cursorIndex = k;
        firstVisibleLine = 0;
        needRedraw = true;
    }

    /**
     * In vertical mode x is the column and y, z are the rows of frames 6 and 7; otherwise x is the
     * row and y, z the columns of frames 0 and 1, and screen 107 hides the left arrow at
     * currentLevel2 0 and the right at 5.
     */
    private static void drawArrows(int x, int y, int z, boolean flag)
    {
        if(flag)
        {
            sprites[0].drawFrame(graphics, 6, 0, x, y, 0, 0, 0);
            sprites[0].drawFrame(graphics, 7, 0, x, z, 0, 0, 0);
        } else
        {
            if(currentScreen == 107)
            {
                if(currentLevel2 != 0)
                    sprites[0].drawFrame(graphics, 0, 0, y, x, 0, 0, 0);
                if(currentLevel2 != 5)
                    sprites[0].drawFrame(graphics, 1, 0, z, x, 0, 0, 0);
                return;
            }
            sprites[0].drawFrame(graphics, 0, 0, y, x, 0, 0, 0);
            sprites[0].drawFrame(graphics, 1, 0, z, x, 0, 0, 0);
        }
    }

    /**
     * Moves the text one pixel per call and reverses once pageIndex passes l or drops below 0, so
     * it swings back and forth inside a window 2k wide and 16 high centred on x.
     */
    private static void drawScrollingText(String s, int x, int y, int k, int l)
    {
        if(pageIndex > l)
            isSoundReady = true;

        if(pageIndex < 0)
            isSoundReady = false;

        if(!isSoundReady)
            pageIndex++;
        else
            pageIndex--;

        graphics.setClip(x - k, y - 8, k << 1, 16);
        textRenderer.drawString(graphics, s, (x + 5) - pageIndex, y - 1, 6);
        graphics.setClip(0, 0, 128, 128);
    }

    private static void drawTextLines(byte abyte0[], int i)
    {
        if(dirty2)
            return;

        // Example at i = 35 with three rows on a screen other than 4: rows start at 35, 61 and 87,
        // and the arrows go at y 21 and 102.
        int j = i;
        for(int k = firstVisibleLine; k < firstVisibleLine + sliderValue; k++)
        {
            // Masks the byte so ids stored as negative bytes index 128 to 255; rows from
            // firstVisibleLine to firstVisibleLine + sliderValue - 1 must exist.
            String s = labels[abyte0[k] & 0xff];
            s = appendStatusSuffix(abyte0[k], s);
            boolean selected = false;
            // The flag given to drawMenuItem is false only for the row under the cursor.
            if(cursorIndex == k)
                selected = false;
            else
                selected = true;
            if(abyte0[k] == 13)
            {
                textRenderer.setPalette(2);
                if(savedMusic != 0 || !Dialogs.isReady())
                    drawMenuItem(s, 64, j, 120, selected);
                else
                    drawMenuItem(s, 64, j, 120, selected);
            } else
            if(abyte0[k] == 32)
            {
                // Id 32 gets an empty item box with its text scrolled inside it instead.
                drawMenuItem("", 64, j, 120, selected);
                drawScrollingText(s, 64, j, 55, 120);
            } else
            {
                drawMenuItem(s, 64, j, 120, selected);
            }
            // Resets the palette after every row, so the palette chosen for id 13 affects only
            // that row.
            textRenderer.setPalette(0);
            if(currentScreen == 4)
                j += 20;
            else
                j += 26;
        }
        // Arrows appear only when the list is longer than the visible rows: one 14 pixels above
        // the first row, one 15 pixels below the top of the last.
        if(abyte0.length > sliderValue)
        {
            labelX = i - 14;
            if(currentScreen == 4)
                labelY = (j - 20 + 14) + 1;
            else
                labelY = (j - 26 + 14) + 1;
            drawArrows(64, labelX, labelY, true);
        }
    }

    private static boolean moveSelection(int i, int j)
    {
        if(isPressed(65))
        {
            cursorIndex--;
            if(cursorIndex < 0)
            {
                cursorIndex = i - 1;
                firstVisibleLine = cursorIndex - j + 1;
            } else
            {
                firstVisibleLine = cursorIndex - j / 2;
            }
            if(firstVisibleLine < 0 || j >= i)
                firstVisibleLine = 0;

            return true;
        }
        
        if(isPressed(4098))
        {
            cursorIndex++;
            if(cursorIndex > i - 1)
            {
                cursorIndex = 0;
                firstVisibleLine = 0;
            } else
            {
                firstVisibleLine = cursorIndex - j / 2;
            }
            if(firstVisibleLine > i - j)
                firstVisibleLine = i - j;
            if(j >= i)
                firstVisibleLine = 0;
            return true;
        }

        return false;
    }

    // Appends the on/off state text to the option toggles
    private static String appendStatusSuffix(int id, String s)
    {
        // Runs on every draw, so the suffix always reflects the current flags; other ids are
        // returned unchanged.
        if(id == 29)
            s = new StringBuffer().append(s).append(labels[isInfoVisible ? 95 : 96]).toString();
        else if(id == 30)
            s = new StringBuffer().append(s).append(labels[highSoundsReady ? 95 : 96]).toString();
        else if(id == 31)
            s = new StringBuffer().append(s).append(labels[dirty ? 43 : 45]).toString();
        return s;
    }

    /**
     * Acts only on a confirm press and returns true when the id was handled; unknown ids return
     * false without the click sound, though dirty2 has already been cleared.
     */
    private static boolean handleCommand(int i)
    {
        if(isPressed(328192))
        {
            dirty2 = false;
            
            switch(i)
            {
                case 32:
                    openPlatformUrl();
                    break;

                case 5:
                    frameCount = 5;
                    break;

                // Opens a message dialog in state 15; the first time, savedMusic is set to 1 and
                // stored.
                case 13:
                    stopSound(lastCommand);
                    setState(15);
                    Dialogs.init(GloftMBO3.midlet, instance, 128, 128, null);
                    Dialogs.setMessage(labels[49], 0);
                    if(savedMusic == 0)
                    {
                        savedMusic = 1;
                        accessSaveStore(true);
                    }
                    break;

                case 31:
                    dirty = !dirty;
                    accessSaveStore(true);
                    break;

                // Turning it on plays sound 5; turning it off stops lastCommand only when it is 3,
                // 4 or 5.
                case 30:
                    highSoundsReady = !highSoundsReady;
                    if(highSoundsReady)
                    {
                        idleStartTime = -2L;
                        playSound(5);
                    } else if(!highSoundsReady && lastCommand > 2 && lastCommand < 6)
                        stopSound(lastCommand);
                    break;
                
                // Turning it on plays sound 0 on screen 16 outside alternateMode, else 1; turning
                // it off stops lastCommand only when it is 0, 1 or 2.
                case 29:
                    idleStartTime = 0L;
                    isInfoVisible = !isInfoVisible;
                    if(isInfoVisible)
                    {
                        if(currentScreen == 16 && !alternateMode)
                            playSound(0);
                        else
                            playSound(1);
                    } else if(!isInfoVisible && lastCommand < 3 && lastCommand >= 0)
                        stopSound(lastCommand);
                    break;

                case 97:
                    frameCount = 97;
                    break;

                case 94:
                    frameCount = 94;
                    break;

                case 9:
                    setState(20);
                    break;

                case 15:
                    setState(16);
                    break;

                case 16:
                    setState(17);
                    tipIndex = 0;
                    menuIndex2 = 0;
                    break;

                case 17:
                    setState(18);
                    break;

                // With choices available, currentLevel2 becomes the last id from 2 to 5 that is
                // not complete, or stays 1 when all are; with 2 and 3 complete it ends at 5.
                case 11:
                    bonusEnabled = true;
                    if(choiceCount == 0)
                    {
                        resetSelection();
                        setState(106);
                    } else
                    {
                        currentLevel2 = 1;
                                                
                        for(int l = 2; l < 6; l++)
                            if(!isComplete(l))
                                currentLevel2 = l;

                        setState(107);
                    }
                    break;

                case 10:
                {
                    stopSound(lastCommand);
                    // columnCount2 ends one below the first complete slot, or 5 if none is
                    // complete: with slot 4 the first complete it is 3, with slot 2 it is 1.
                    for(int slot = 2; slot < 6; slot++)
                    {
                        if(isComplete(slot))
                        {
                            columnCount2 = slot - 1;
                            break;
                        }
                        columnCount2 = slot;
                    }
                    
                    currentLevel2 = randomInRange(1, columnCount2);
                    
                    levelIndex = 0;
                    activePlayer = -1;
                    gameMode = 1;
                    setPlayerCount(2);
                    // A blank player name falls back to a padded label for tile 0 and resets
                    // comboCount2 to 0.
                    if(playerName.trim().length() == 0)
                    {
                        comboCount2 = 0;
                        entryLabels[0] = padName(labels[getTile(comboCount2, 0)]);
                    } else
                    {
                        entryLabels[0] = playerName;
                    }
                    saveData[0] = (byte)comboCount2;
                    isDealing = false;
                    int levelValue = getLevelValue(currentLevel2, 8);
                    saveData[1] = (byte)(currentLevel2 - 1);
                    int j = getTile(currentLevel2 - 1, 0);
                    entryLabels[1] = padName(labels[j]);
                    // bonusValue is a tenth of the level value; updateLayout scales its spreads by
                    // it.
                    bonusValue = levelValue / 10;
                    
                    setState(6);
                    needRedraw = true;
                    break;
                }

                // Each of these opens state 10 with a menu action; 18 maps to 50 and 38 to 39, the
                // rest keep their own id.
                case 18:
                    setMenuAction(50);
                    setState(10);
                    break;

                case 35:
                    setMenuAction(35);
                    setState(10);
                    break;

                case 36:
                    setMenuAction(36);
                    setState(10);
                    break;

                case 37:
                    setMenuAction(37);
                    setState(10);
                    break;

                case 38:
                    setMenuAction(39);
                    setState(10);
                    break;

                case 8:
                    setMenuAction(8);
                    setState(10);
                    break;

                case 33:
                    returnToMenu();
                    break;

                default:
                    return false;
            }
            // The toggles, the dialog and the quick game handle sound themselves, so only other
            // commands get the click.
            if(i != 29 && i != 13 && i != 30 && i != 10)
                playSound(5);
            
            return true;
        }
        return false;
    }

    private static void drawProgress(int percent,int j)
    {
        
        int[] colors = {2818133, 2755180, 2758279, 2041247, 2174387, 2307272, 2174387, 2041247, 1057670, 662121, 332110, 2615};
        
        // Bands are 21 rows tall but start every 10 or 11 rows (0, 10, 21, 31 and so on), so each
        // overlaps the next; the last starts at 115 and is cut off by the screen edge.
        for(int i = 0; i < 12; i++) {
            graphics.setColor(colors[i]);
            graphics.fillRect(0, ((i * 21) / 2), 128, 21);
        }
        
        if(tipIndex > -1) {
            // Wraps the tip so only labels 53 to 56 are ever shown.
            tipIndex = tipIndex % 4;
            textRenderer.drawWrappedString(graphics, labels[53 + tipIndex], 64, 5, 124, 17);
            graphics.setClip(0, 0, 128, 128);
        }
        
        if(percent < 100) {
            // A stored 99 is bumped to 100 and the frame draws one percent more than passed in.
            if(loadPercent == 99) {
                loadPercent++;
                percent++;
            }

            for(int k = 0; k < 8; k++) {
                graphics.setColor(gradientColors[k]);
                // Bar width is percent * 128 / 100, so 50 percent draws 64 pixels on each of the
                // eight rows from y 108.
                graphics.drawLine(0, 108+k, ((percent * 128) / 100), 108+k);
            }
            
            textRenderer.drawString(graphics, labels[49], 0x40, 0x54, 0x11);
            textRenderer.drawString(graphics, new StringBuffer().append(percent).append("%").toString(), 0x40, 0x5e, 0x11);
        } else {
            // Once loading is done and j is 0, the label shows while frameCounter % 8 is 3 to 7,
            // five of every eight frames, so it blinks.
            if(j == 0 && frameCounter % 8 > 2)
                textRenderer.drawString(graphics, labels[51], 0x40, 0x62, 0x11);
        }
    }
}
