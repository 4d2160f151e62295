/*
 * Drives a set of 128-pixel-square menu screens from shared static state: a seven-row level grid,
 * a three-slot carousel picker, a 4×10 character grid for name entry, and a point-allocation
 * panel. frameCount acts as the screen id: updateCurrentScreen and updateScreen dispatch on it,
 * and it also indexes the header label. needRedraw asks for a full repaint, and dirty2 marks an
 * incremental repaint as done. saveState copies seven live counters into backup fields that
 * updateSubPanel edits, and restoreState writes them back to commit the edits. Navigation always
 * goes through setState with a numeric target.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	/**
	 * Screen id read by the dispatchers. drawMenu only paints while it is 0, and updateScreen uses
	 * it as an index into labels for the header box.
	 */
	public static int frameCount;
	public static Graphics graphics;
	public static int frameCounter;
	public static int phase;
	public static int frameCount2;
	public static boolean clipped;
	public static Image backgroundImage;
	/**
	 * Draws strings at an anchor, with a highlight level (0, 1 or 2). Callers set the highlight
	 * just before drawing and reset it to 0 afterwards, because the setting persists across draws.
	 */
	public static Sprite textRenderer;
	public static Sprite[] sprites2;
	public static int loadStep;
	public static long elapsedTime;
	public static long elapsedTime2;
	public static boolean needRedraw = true;
	public static String[] menuLabels;
	public static short[] labelOffsets;
	public static int cursorPos;
	public static int levelIndex;
	/**
	 * One-based group index. It starts at 1, so (currentLevel2 - 1) * 7 addresses the first
	 * group's seven level entries from 0. It also indexes codeBytes.
	 */
	public static int currentLevel2;
	public static int levelTotal;
	/**
	 * One flag byte per group. The low bits are counted per row in updateLevelMenu, and bit 7
	 * (0x80) is the solved flag managed by markSolved and isLevelSolved.
	 */
	public static byte[] codeBytes;
	/**
	 * Cursor cell 0..39 in the 4×10 charSet grid, laid out as row * 10 + col. colIndex holds the
	 * cell to repaint without highlight when the cursor moves.
	 */
	public static int cursorPos2;
	public static int colIndex;
	/**
	 * Selected line in the allocation panel, 1..3. A value of 0 means no line is selected.
	 */
	public static int extraCounter;
	/**
	 * The backups form three (value, tier) pairs: backupI/backupM, backupJ/backupN and
	 * backupK/anchor. backupL is the pool of unspent points that those pairs draw from.
	 */
	public static int backupI;
	public static int backupJ;
	public static int backupK;
	public static int backupL;
	public static int backupM;
	public static int backupN;
	public static int anchor;
	/**
	 * Capacity of each tier 0..4. A value in tier t rolls over to the next tier at bonusValues[t].
	 */
	public static final int[] bonusValues;
	public static boolean alertShown;
	/**
	 * Line colours for the 13 fill rows of a pressed button. gradientColors supplies the unpressed
	 * rows, and only its first 13 of 16 entries are read.
	 */
	public static int[] borderColors2;
	public static int[] gradientColors;
	/**
	 * Set together with selectedIndex when the carousel is opened from screen 97. The carousel's
	 * back key then restores comboCount and goes to state 108.
	 */
	public static boolean hasPrevious;
	public static int selectedIndex;
	public static int heldKey;
	/**
	 * One value per grid row, filled by loadRow. getRowLabel maps these values to labels, and
	 * confirmChoice receives them as the mode.
	 */
	public static byte[] ammoBuffer;
	public static int cardCount;
	/**
	 * Highlighted grid row in the level menu, 0..cardCount-1. Rows 0-2 form the top line, rows 3-5
	 * the line below it, and row 6 is a separate item.
	 */
	public static int difficulty;
	public static boolean isPaused;
	public static boolean hasBonusRound;
	public static int comboCount;
	public static String playerName;
	public static int maxChars;
	public static int dataCursor;
	public static int baseX;
	public static int animationStep;
	public static int coinCount;
	public static int bonusPoints;
	public static int level;
	public static int limitM;
	public static int bonus;
	public static int combo;
	public static int bestScore;
	public static int highScore;
	public static int maxRows;
	public static int bigWins;
	public static int levelCount;
	public static int currentLevel;
	public static boolean levelsLoaded;
	public static boolean isLocked;
	public static boolean isDealing;
	public static int flashTimer;
	public static int gameMode;
	/**
	 * Setup bytes written by selectOption: [0] is always comboCount, and [1] depends on the mode.
	 */
	public static byte[] saveData;
	public static int menuCursor;
	public static short[] totals;
	public static long deadline;
	public static Sprite2 actionButtons;
	public static Sprite2 currentKeys;
	public static boolean canDouble;
	public static boolean dirty2;
	public static int dirtyHeight;
	public static boolean canFire;
	public static boolean bonusFlag;
	public static boolean autoPlay;
	public static int aimY;
	public static int bonusValue;
	public static byte[] activeData;
	public static int cursorIndex;
	public static int choiceCount;
	public static String[] labels;
	public static String[] hintText;

	/**
	 * Following this call's names, the fourth and fifth arguments of draw are x and y; the same
	 * order is assumed in drawMenu below.
	 */
	private static void drawSpriteFrame(final int x, final int y, final int frame) 
	{
		GameCanvas.sprites2[0].draw(GameCanvas.graphics, 8, x, y, frame, 0, 0, 0);
	}
	
	/**
	 * Skipped entirely for a negative group or when not on screen 0. A completed group also skips
	 * painting but still sets dirty2, so the caller sees the frame as handled either way.
	 */
	private static void drawMenu(final int index) {
		if (index < 0 || GameCanvas.frameCount != 0) {
			GameCanvas.dirty2 = true;
			return;
		}
		final boolean complete = isComplete(index);
		// labelIndex is looked up before the branch, so field 0 of the group entry picks the
		// header text.
		final int labelIndex = getLevelValue(index, 0);
		if (!complete) {
			drawBackground();
			int slot = 0;
			int rowY = 10;
			// Lays out a 3+3+1 grid: rows 0-2 at x 10, 34 and 58 with y 20; rows 3-5 reuse those x
			// values with y 42 (rowY reset plus a 22 offset); row 6 lands at x 82, y 20.
			for (int row = 0, rowOffset; row < 7; ++row) {
				rowOffset = 0;
				if (row == 3) {
					rowY = 10;
				}
				if (row > 2) {
					rowOffset = 22;
				}
				if (row == 0) {
					if (GameCanvas.difficulty == row) {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 8, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 3, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				if (row == 1) {
					if (GameCanvas.difficulty == row) {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 9, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 4, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				// Rows 2 and 5 share the same frame pair. Every row draws its selected frame when
				// difficulty equals the row, and its plain frame otherwise.
				if (row == 2 || row == 5) {
					if (GameCanvas.difficulty == row) {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 10, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 5, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				if (row == 3) {
					if (GameCanvas.difficulty == row) {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 12, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 7, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				if (row == 4) {
					if (GameCanvas.difficulty == row) {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 11, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 6, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				if (row == 6) {
					if (GameCanvas.difficulty == row) {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 15, 0, rowY, 20, 0, 0, 0);
					}
					else if (isLevelSolved() && !isBitSet(GameCanvas.currentLevel2, row)) {
						if (GameCanvas.frameCounter % 4 > 1) {
							GameCanvas.sprites2[12].draw(GameCanvas.graphics, 14, 0, rowY, 20, 0, 0, 0);
						}
						else {
							GameCanvas.sprites2[12].draw(GameCanvas.graphics, 15, 0, rowY, 20, 0, 0, 0);
						}
					}
					else {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 14, 0, rowY, 20, 0, 0, 0);
					}
					// An overlay drawn 14 pixels right of row 6, at y 48, for as long as the group
					// is unsolved.
					if (!isLevelSolved()) {
						GameCanvas.sprites2[12].draw(GameCanvas.graphics, 16, 0, rowY + 14, 48, 0, 0, 0);
					}
				}
				// Rows whose bit is set get marker frame 13. On row 6 the marker is shifted 9
				// right and 8 up to fit that item.
				if (isBitSet(GameCanvas.currentLevel2, row) && row != 6) {
					GameCanvas.sprites2[12].draw(GameCanvas.graphics, 13, 0, rowY, 20 + rowOffset, 0, 0, 0);
				}
				else if (isBitSet(GameCanvas.currentLevel2, row) && row == 6) {
					GameCanvas.sprites2[12].draw(GameCanvas.graphics, 13, 0, rowY + 9, 20 + rowOffset - 8, 0, 0, 0);
				}
				rowY += 24;
			}
			drawArrows(40, 4, 122, false);
			drawBorderedRect(0, 67, 128, 48, 526456, 1548009);
			drawLabelBox(GameCanvas.labels[labelIndex], 4, 128, 16777215, 526456);
		}
		GameCanvas.dirty2 = true;
	}
	
	/**
	 * Commits nothing: it deselects the panel line, refreshes the backups from the live values,
	 * and clears dirty2 so the panel repaints on its next frame.
	 */
	private static void resetSelection() {
		GameCanvas.extraCounter = 0;
		saveState();
		GameCanvas.dirty2 = false;
	}
	
	/**
	 * Overwriting the backups with the live values throws away any edits made in updateSubPanel.
	 * It is called on the paths that cancel.
	 */
	private static void saveState() {
		GameCanvas.backupI = GameCanvas.animationStep;
		GameCanvas.backupJ = GameCanvas.coinCount;
		GameCanvas.backupK = GameCanvas.bonusPoints;
		GameCanvas.backupL = GameCanvas.level;
		GameCanvas.backupM = GameCanvas.limitM;
		GameCanvas.backupN = GameCanvas.bonus;
		GameCanvas.anchor = GameCanvas.combo;
	}
	
	/**
	 * Writes the edited backups back into the live counters. It runs on both confirm paths before
	 * loadDefaultLevel and accessSaveStore(true).
	 */
	private static void restoreState() {
		GameCanvas.animationStep = GameCanvas.backupI;
		GameCanvas.coinCount = GameCanvas.backupJ;
		GameCanvas.bonusPoints = GameCanvas.backupK;
		GameCanvas.level = GameCanvas.backupL;
		GameCanvas.limitM = GameCanvas.backupM;
		GameCanvas.bonus = GameCanvas.backupN;
		GameCanvas.combo = GameCanvas.anchor;
	}
	
	/**
	 * A carousel showing the previous, current and next slots at x 15, 50 and 85, with
	 * wrap-around. With levelTotal 3 and comboCount 0, the loop draws slot 0 at 50 and slot 1 at
	 * 85, and the check below adds slot 2 at 15.
	 */
	private static void drawLevelSelect() {
		drawBackground();
		drawFramedBox(526456, 2, 55, 124, 60);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, GameCanvas.hintText[7], 64, 2, 17);
		// Labels come in pairs per slot, so slot n's name sits at 78 + 2n. The same index becomes
		// playerName when a slot is confirmed.
		GameCanvas.textRenderer.draw(GameCanvas.graphics, GameCanvas.labels[78 + GameCanvas.comboCount * 2], 64, 60, 17);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, GameCanvas.hintText[21], 10, 74, 20);
		final int count1 = getTile(GameCanvas.comboCount, 1);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, new StringBuffer().append("").append(count1).toString(), 118, 74, 17);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, GameCanvas.hintText[22], 10, 88, 20);
		final int count2 = getTile(GameCanvas.comboCount, 2);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, new StringBuffer().append("").append(count2).toString(), 118, 88, 17);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, GameCanvas.hintText[23], 10, 102, 20);
		final int count3 = getTile(GameCanvas.comboCount, 3);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, new StringBuffer().append("").append(count3).toString(), 118, 102, 17);
		for (int i = 0; i < GameCanvas.levelTotal; ++i) {
			if (i == GameCanvas.comboCount - 1 && GameCanvas.comboCount > 0) {
				drawSlot(0, i, 15, 20);
			}
			else if (i == GameCanvas.comboCount) {
				drawSlot(1, i, 50, 20);
			}
			else if (i == GameCanvas.comboCount + 1 && GameCanvas.comboCount < GameCanvas.levelTotal - 1) {
				drawSlot(0, i, 85, 20);
			}
		}
		if (GameCanvas.comboCount == 0) {
			drawSlot(0, GameCanvas.levelTotal - 1, 15, 20);
		}
		if (GameCanvas.comboCount == GameCanvas.levelTotal - 1) {
			drawSlot(0, 0, 85, 20);
		}
		drawArrows(35, 10, 118, false);
		// Cleared before input handling, so only a cursor move requests the next full repaint.
		GameCanvas.needRedraw = false;
		drawLabels(GameCanvas.labels[41], GameCanvas.labels[42]);
		// Both cursor keys wrap: stepping below 0 goes to levelTotal - 1, and stepping past the
		// end goes back to 0.
		if (isPressed(260)) {
			if (--GameCanvas.comboCount < 0) {
				GameCanvas.comboCount = GameCanvas.levelTotal - 1;
			}
			GameCanvas.needRedraw = true;
		}
		else if (isPressed(1032)) {
			if (++GameCanvas.comboCount > GameCanvas.levelTotal - 1) {
				GameCanvas.comboCount = 0;
			}
			GameCanvas.needRedraw = true;
		}
		else if (isPressed(328192)) {
			GameCanvas.alertShown = true;
			GameCanvas.playerName = GameCanvas.labels[78 + GameCanvas.comboCount * 2];
			GameCanvas.extraCounter = 0;
			restoreState();
			GameCanvas.choiceCount = 1;
			loadDefaultLevel();
			accessSaveStore(true);
			setState(107);
		}
		else if (isPressed(131072)) {
			if (GameCanvas.hasPrevious) {
				GameCanvas.comboCount = GameCanvas.selectedIndex;
				GameCanvas.hasPrevious = false;
				setState(108);
			}
			else if (GameCanvas.extraCounter == 1) {
				GameCanvas.extraCounter = 0;
			}
			else {
				saveState();
				GameCanvas.playerName = "";
				setState(4);
			}
		}
	}
	
	/**
	 * hasText is computed before input is handled, so the confirm key acts on the name as it stood
	 * at the start of the frame, and the left soft label is hidden while the name is blank.
	 */
	private static void drawTextEntry() {
		final boolean hasText = GameCanvas.playerName.trim().length() != 0;
		if (GameCanvas.needRedraw) {
			drawBackground();
			GameCanvas.hintText[10].length();
			GameCanvas.textRenderer.draw(GameCanvas.graphics, GameCanvas.hintText[10], 47, 1, 17);
			drawSlot(1, GameCanvas.comboCount, 94, 10);
			drawFramedBox(526456, 0, 44, 128, 69);
			// Cell (row, col) is drawn at x 10 + col * 12, y 52 + row * 15. For example, cell 23
			// is drawn at x 46, y 82.
			for (int row = 0; row < 4; ++row) {
				for (int col = 0; col < 10; ++col) {
					if (row * 10 + col == GameCanvas.cursorPos2) {
						GameCanvas.textRenderer.setHighlight(1);
					}
					GameCanvas.textRenderer.draw(GameCanvas.graphics, String.valueOf(charSet[row * 10 + col]), 10 + col * 12, 52 + row * 15, 17);
					GameCanvas.textRenderer.setHighlight(0);
				}
			}
			GameCanvas.needRedraw = false;
		}
		// Incremental repaint, done once per change: redraw the name, highlight the cursor cell,
		// and unhighlight the previous cell colIndex. Cell 39 is erased with its own background
		// box at x 113, y 96 instead of just being redrawn.
		if (!GameCanvas.dirty2) {
			GameCanvas.textRenderer.setHighlight(1);
			drawMessage(GameCanvas.playerName, 47, 24);
			GameCanvas.textRenderer.setHighlight(0);
			if (GameCanvas.cursorPos2 != GameCanvas.colIndex) {
				GameCanvas.textRenderer.setHighlight(1);
				GameCanvas.textRenderer.draw(GameCanvas.graphics, String.valueOf(charSet[GameCanvas.cursorPos2]), 10 + GameCanvas.cursorPos2 % 10 * 12, 52 + GameCanvas.cursorPos2 / 10 * 15, 17);
				GameCanvas.textRenderer.setHighlight(0);
				if (GameCanvas.colIndex != 39) {
					GameCanvas.textRenderer.draw(GameCanvas.graphics, String.valueOf(charSet[GameCanvas.colIndex]), 10 + GameCanvas.colIndex % 10 * 12, 52 + GameCanvas.colIndex / 10 * 15, 17);
				}
				else {
					GameCanvas.graphics.setColor(994419);
					GameCanvas.graphics.fillRect(113, 96, 10, 10);
					GameCanvas.textRenderer.draw(GameCanvas.graphics, String.valueOf(charSet[39]), 118, 97, 17);
				}
			}
			GameCanvas.graphics.setColor(3324776);
			GameCanvas.graphics.fillRect(0, 116, 54, 12);
			GameCanvas.dirty2 = true;
		}
		// Cell 39 is repainted with its highlight box on every frame the cursor is on it,
		// independently of dirty2.
		if (GameCanvas.cursorPos2 == 39) {
			GameCanvas.graphics.setColor(15575857);
			GameCanvas.graphics.fillRect(113, 96, 10, 10);
			GameCanvas.textRenderer.draw(GameCanvas.graphics, String.valueOf(charSet[39]), 118, 97, 17);
		}
		GameCanvas.sprites2[0].draw(GameCanvas.graphics, 0, 0, 117, 100, 0, 0, 0);
		drawLabels(hasText ? GameCanvas.labels[41] : null, GameCanvas.labels[42]);
		// Input is handled after drawing, so cursor changes show up on the next frame.
		handleTextInput2();
		if (hasText && isPressed(65536)) {
			GameCanvas.extraCounter = 0;
			restoreState();
			GameCanvas.choiceCount = 1;
			loadDefaultLevel();
			accessSaveStore(true);
			setState(107);
		}
		else if (isPressed(131072)) {
			saveState();
			GameCanvas.playerName = "";
			setState(4);
		}
	}
	
	/**
	 * The face starts 2 pixels inside the frame: left = centerX - width/2 + 2 and top = y - 6, and
	 * it is filled line by line with 13 per-row colours. For centerX 64, y 100 and width 60: face
	 * at (36, 94) 56 wide, frame at (34, 92) 60×16.
	 */
	private static void drawButton(final String text, final int centerX, final int y, final int width, final boolean pressed) {
		final int left = centerX - (width >> 1) + 2;
		final int top = y - 8 + 2;
		final int innerWidth = width - 4;
		if (pressed) {
			GameCanvas.graphics.setColor(3319771);
			GameCanvas.graphics.fillRect(left, top, innerWidth, 13);
			for (int row = 0; row < 13; ++row) {
				GameCanvas.graphics.setColor(GameCanvas.borderColors2[row]);
				GameCanvas.graphics.drawLine(left, top + row, left + innerWidth, top + row);
			}
		}
		else {
			GameCanvas.graphics.setColor(15840831);
			GameCanvas.graphics.fillRect(left, top, innerWidth, 13);
			for (int row = 0; row < 13; ++row) {
				GameCanvas.graphics.setColor(GameCanvas.gradientColors[row]);
				GameCanvas.graphics.drawLine(left, top + row, left + innerWidth, top + row);
			}
		}
		drawButtonFrame(left - 2, top - 2, width, 16, pressed);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, text, centerX, y - 3, 17);
	}
	
	private static void drawLabelBox(final String text, final int y, final int boxWidth, final int borderColor, final int fillColor) {
		GameCanvas.graphics.setColor(borderColor);
		GameCanvas.graphics.drawLine(128 - boxWidth, y, 128, y);
		GameCanvas.graphics.drawLine(128 - boxWidth, y + 12, 128, y + 12);
		GameCanvas.graphics.setColor(fillColor);
		GameCanvas.graphics.fillRect(128 - boxWidth, y + 1, boxWidth, 11);
		GameCanvas.textRenderer.setHighlight(1);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, text, 128 - (boxWidth >> 1), y + 5, 3);
		GameCanvas.textRenderer.setHighlight(0);
	}
	
	/**
	 * Screen 94 records menuCursor into heldKey only the first time, because -1 means unset.
	 * Screen 97 is a one-frame hop that remembers comboCount and opens the carousel in return
	 * mode.
	 */
	private static void updateScreen() {
		drawBackground();
		if (GameCanvas.frameCount == 5) {
			updateSubPanel();
		}
		else if (GameCanvas.frameCount == 94) {
			if (GameCanvas.heldKey == -1) {
				GameCanvas.heldKey = GameCanvas.menuCursor;
			}
			drawMainMenu();
		}
		else if (GameCanvas.frameCount == 97) {
			GameCanvas.hasPrevious = true;
			GameCanvas.selectedIndex = GameCanvas.comboCount;
			resetSelection();
			setState(106);
		}
		else {
			// Default screen: a list driven by activeData. moveSelection reports a cursor change,
			// and the entry under cursorIndex is passed to handleCommand on every frame.
			drawTextLines(GameCanvas.activeData, 42);
			drawLabels(GameCanvas.labels[41], GameCanvas.labels[42]);
			if (moveSelection(GameCanvas.activeData.length, 3)) {
				GameCanvas.needRedraw = true;
			}
			handleCommand(GameCanvas.activeData[GameCanvas.cursorIndex]);
			if (isPressed(131072) && GameCanvas.frameCount != 94) {
				setState(107);
			}
		}
		// frameCount doubles as the label index, so every screen id routed here needs a matching
		// labels entry.
		drawLabelBox(GameCanvas.labels[GameCanvas.frameCount], 3, 128, 16777215, 526456);
	}
	
	/**
	 * Both branches land on screen 0 with the cursor on row 0. The difficulty reset comes after
	 * loadRow, so it overrides any row that loadRow picked.
	 */
	private static void enterScreen() {
		GameCanvas.phase = -1;
		if (GameCanvas.levelsLoaded) {
			GameCanvas.frameCount = 0;
			selectSlot();
			GameCanvas.difficulty = 0;
		}
		else {
			GameCanvas.frameCount = 0;
			loadRow();
			GameCanvas.difficulty = 0;
		}
	}
	
	/**
	 * Screen ids not listed here do nothing on this path.
	 */
	private static void updateCurrentScreen() {
		switch (GameCanvas.frameCount) {
			case 0:
				updateLevelMenu();
				break;
			case 4:
				updateSlotSelect();
				break;
			case 5:
				drawHelpScreen();
				break;
			case 12:
				drawScoreSummary();
				break;
			case 20:
				updateSummary();
				break;
		}
	}
	
	private static void updateLevelMenu() 
	{
		int count = 0;
		// isLocked is consumed in one frame: it forces a full redraw and skips drawing and input
		// until the next call.
		if (GameCanvas.isLocked) {
			GameCanvas.isLocked = false;
			GameCanvas.needRedraw = true;
			GameCanvas.phase = -1;
			GameCanvas.frameCount = 0;
			return;
		}
		// Counts the set bits among the low cardCount bits of the group byte. Exactly four marks
		// the group solved; for example 0x0F gives 4.
		for (int bit = 0, value; bit < GameCanvas.cardCount; ++bit) {
			if (((value = GameCanvas.codeBytes[GameCanvas.currentLevel2]) & 1 << bit) == 1 << bit) {
				++count;
			}
		}
		if (count == 4) {
			markSolved();
		}
		drawMenu(GameCanvas.currentLevel2);
		drawRowHeader();
		if (isPressed(260)) {
			--GameCanvas.difficulty;
			if (GameCanvas.difficulty < 0) {
				GameCanvas.difficulty = GameCanvas.cardCount - 1;
			}
		}
		else if (isPressed(1032)) {
			++GameCanvas.difficulty;
			if (GameCanvas.difficulty > GameCanvas.cardCount - 1) {
				GameCanvas.difficulty = 0;
			}
		}
		else if (isPressed(65) || isPressed(4098)) {
			if (GameCanvas.difficulty < GameCanvas.cardCount - 1) {
				GameCanvas.difficulty = ((GameCanvas.difficulty < 3) ? (GameCanvas.difficulty + 3) : (GameCanvas.difficulty % 3));
			}
		}
		else if (isPressed(328192)) {
			if (isBitSet(5, 6)) {
				GameCanvas.isPaused = false;
			}
			else {
				GameCanvas.isPaused = true;
			}
			// Level index is group * 7 + row, with the group counted from 0. For example,
			// currentLevel2 2 and row 3 give 10. The same formula is used in drawRowHeader.
			loadLevel((GameCanvas.currentLevel2 - 1) * 7 + GameCanvas.difficulty);
			// Row 6 only starts once the group is solved, and always uses ammoBuffer[1]. Other
			// rows start only when isRowEnabled returns false.
			if (GameCanvas.difficulty == 6) {
				if (isLevelSolved()) {
					confirmChoice(GameCanvas.ammoBuffer[1]);
				}
			}
			else if (!isRowEnabled(GameCanvas.currentLevel2, GameCanvas.difficulty)) {
				confirmChoice(GameCanvas.ammoBuffer[GameCanvas.difficulty]);
			}
		}
		else if (isPressed(131072)) {
			GameCanvas.frameCount = 66;
			setState(107);
		}
		// The left soft label is hidden exactly when the highlighted row 6 cannot be started.
		if (!isLevelSolved() && GameCanvas.difficulty == 6) {
			drawLabels(null, GameCanvas.labels[42]);
		}
		else {
			drawLabels(GameCanvas.labels[41], GameCanvas.labels[42]);
		}
	}
	
	/**
	 * Sets bit 7 only if it is not already set. The OR makes repeated calls harmless.
	 */
	private static void markSolved() {
		byte value;
		if (((value = GameCanvas.codeBytes[GameCanvas.currentLevel2]) & 0x80) != 128) {
			final byte[] codeBytes = GameCanvas.codeBytes;
			final int currentLevel2 = GameCanvas.currentLevel2;
			codeBytes[currentLevel2] |= (byte)128;
		}
	}
	
	private static boolean isLevelSolved() {
		byte value;
		if (((value = GameCanvas.codeBytes[GameCanvas.currentLevel2]) & 0x80) == 128) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sets up a run for the chosen mode. Modes outside 0-4 only store gameMode.
	 */
	private static void selectOption(final int mode, final boolean flag) {
		GameCanvas.gameMode = mode;
		if (GameCanvas.gameMode == 0) {
			if (GameCanvas.difficulty == 3) {
				GameCanvas.canDouble = true;
				GameCanvas.aimY = 0;
				GameCanvas.bonusFlag = false;
				GameCanvas.autoPlay = false;
			}
			setPlayerCount(1);
			GameCanvas.saveData[0] = (byte)GameCanvas.comboCount;
			int levelValue;
			int lastDigit;
			// saveData[1] is the last decimal digit of field 8, except that a digit of 1 becomes 1
			// only for slot 0 and 0 otherwise. For example, field value 41 with comboCount 2
			// stores 0.
			if ((lastDigit = (levelValue = getLevelValue(GameCanvas.currentLevel2, 8)) % 10) == 1) {
				lastDigit = ((GameCanvas.comboCount == 0) ? 1 : 0);
			}
			GameCanvas.saveData[1] = (byte)lastDigit;
		}
		else if (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 4 || GameCanvas.gameMode == 3) {
			// Modes 1, 3 and 4 use two players, except mode 3 on row 2, which falls back to one.
			setPlayerCount(2);
			if (GameCanvas.gameMode == 3 && GameCanvas.difficulty == 2) {
				setPlayerCount(1);
			}
			GameCanvas.saveData[0] = (byte)GameCanvas.comboCount;
			int target;
			// The alternative field 3 of the currentLevel record is used only when flashTimer is
			// below the group and the caller passed flag.
			if (GameCanvas.flashTimer < GameCanvas.currentLevel2) {
				if (flag) {
					target = getLevelValue2(GameCanvas.currentLevel, 3);
				}
				else {
					target = getLevelValue(GameCanvas.currentLevel2, 8);
				}
			}
			else {
				target = getLevelValue(GameCanvas.currentLevel2, 8);
			}
			GameCanvas.saveData[1] = (byte)(GameCanvas.currentLevel2 - 1);
			// Integer division keeps the tens and above, so 57 gives 5.
			GameCanvas.bonusValue = target / 10;
		}
		else if (GameCanvas.gameMode == 2) {
			setPlayerCount(1);
			GameCanvas.saveData[0] = (byte)GameCanvas.comboCount;
			int count = 0;
			GameCanvas.canFire = true;
			resetTrackHeights();
		}
	}
	
	/**
	 * isDealing holds only when field 1 of the currentLevel record names this group and field 2
	 * equals the chosen value. It becomes the flag for selectOption.
	 */
	private static void confirmChoice(final int choice) {
		final int firstValue = getLevelValue2(GameCanvas.currentLevel, 1);
		final int secondValue = getLevelValue2(GameCanvas.currentLevel, 2);
		GameCanvas.isDealing = (GameCanvas.currentLevel2 == firstValue && choice == secondValue);
		selectOption(choice, GameCanvas.isDealing);
		setState(6);
	}
	
	/**
	 * Fills the seven row values from field 2 of the group's level entries. For currentLevel2 2
	 * these are entries 7..13.
	 */
	private static void loadRow() {
		GameCanvas.frameCount2 = 0;
		GameCanvas.phase = 0;
		for (int i = 0; i < 7; ++i) {
			GameCanvas.ammoBuffer[i] = (byte)getLevelValue2((GameCanvas.currentLevel2 - 1) * 7 + i, 2);
		}
		GameCanvas.cardCount = 7;
		final int firstValue = getLevelValue2(GameCanvas.currentLevel, 1);
		final int secondValue = getLevelValue2(GameCanvas.currentLevel, 2);
		// When the currentLevel record points at this group, the cursor moves to the row whose
		// value matches field 2. If several rows match, the last one wins.
		if (GameCanvas.currentLevel2 == firstValue) {
			for (int i = 0; i < 7; ++i) {
				if (GameCanvas.ammoBuffer[i] == secondValue) {
					GameCanvas.difficulty = i;
				}
			}
		}
		else {
			GameCanvas.difficulty = 0;
		}
	}
	
	/**
	 * Group 0 never counts as enabled.
	 */
	private static boolean isRowEnabled(final int index, final int slot) {
		if (index == 0) {
			return false;
		}
		return isBitClear(index, GameCanvas.ammoBuffer[slot]);
	}
	
	/**
	 * Row 6 has a fixed label. A value of 0 on row 3 shares the label of value 4, and values
	 * outside 0..4 return null.
	 */
	private static String getRowLabel(final int index) {
		if (index == 6) {
			return GameCanvas.labels[28];
		}
		switch (GameCanvas.ammoBuffer[index]) {
			case 0: {
				if (index == 3) {
					return GameCanvas.labels[27];
				}
				return GameCanvas.labels[12];
			}
			case 1: {
				return GameCanvas.labels[24];
			}
			case 2: {
				return GameCanvas.labels[25];
			}
			case 3: {
				return GameCanvas.labels[26];
			}
			case 4: {
				return GameCanvas.labels[27];
			}
			default: {
				return null;
			}
		}
	}
	
	private static void drawRowHeader() {
		// The row-6 icon and highlight level 2 appear only on screen 0, when not locked, with
		// currentLevel below levelCount, and with row 6 highlighted.
		if (GameCanvas.frameCount == 0 && !GameCanvas.isLocked && GameCanvas.currentLevel < GameCanvas.levelCount && GameCanvas.difficulty == 6) {
			GameCanvas.textRenderer.setHighlight(2);
			drawIcon(true, 98, 72);
		}
		GameCanvas.textRenderer.draw(GameCanvas.graphics, getRowLabel(GameCanvas.difficulty), 64, 73, 3);
		GameCanvas.textRenderer.setHighlight(0);
		// Resets the clip to the full 128×128 screen before drawing the time record, so clipping
		// set by earlier drawing does not cut it off.
		GameCanvas.graphics.setClip(0, 0, 128, 128);
		drawTimeRecord(GameCanvas.difficulty + (GameCanvas.currentLevel2 - 1) * 7, 82);
	}
	
	private static void updateSubPanel() {
		// Back is checked before drawing, so leaving skips this frame's paint.
		if (isPressed(131072)) {
			setState(108);
			return;
		}
		drawSlot(1, GameCanvas.comboCount, 7, 22);
		drawMessage(GameCanvas.playerName, 83, 32);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, GameCanvas.hintText[21], 11, 55, 20);
		final int count1 = getTile(GameCanvas.comboCount, 1);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, new StringBuffer().append("").append(count1).toString(), 99, 55, 17);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, GameCanvas.hintText[22], 11, 75, 20);
		final int count2 = getTile(GameCanvas.comboCount, 2);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, new StringBuffer().append("").append(count2).toString(), 99, 75, 17);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, GameCanvas.hintText[23], 11, 95, 20);
		final int count3 = getTile(GameCanvas.comboCount, 3);
		GameCanvas.textRenderer.draw(GameCanvas.graphics, new StringBuffer().append("").append(count3).toString(), 99, 95, 17);
		drawLabels(null, GameCanvas.labels[42]);
		// Without hasBonusRound the panel is display-only: no marker is drawn and no editing
		// happens.
		if (!GameCanvas.hasBonusRound) {
			return;
		}
		final int rowY = 25 + (GameCanvas.extraCounter * 2 + 1) * 10 + 4;
		GameCanvas.sprites2[0].draw(GameCanvas.graphics, 1, 0, 5, rowY, 0, 0, 0);
		switch (GameCanvas.extraCounter) {
			case 1: {
				if (isPressed(260) || isHeld(260)) {
					// A decrease stops once both the value and the tier are back at the committed
					// live values, so edits cannot go below what restoreState would commit. Each
					// step returns one point to backupL.
					if (GameCanvas.backupI <= GameCanvas.animationStep && GameCanvas.backupM <= GameCanvas.limitM) {
						break;
					}
					// At value 0 it borrows from the tier below: the tier drops and the value
					// becomes that tier's capacity minus 1. For example, tier 1 and value 0 become
					// tier 0 and value 1.
					if (GameCanvas.backupI == 0) {
						GameCanvas.backupI = GameCanvas.bonusValues[GameCanvas.backupM - 1] - 1;
						--GameCanvas.backupM;
					}
					else {
						--GameCanvas.backupI;
					}
					++GameCanvas.backupL;
					break;
				}
				else if (isPressed(1032) || isHeld(1032)) {
					// An increase needs a spare point in backupL. At capacity - 1 the value rolls
					// over to 0 and the tier rises; for example, tier 0 and value 1 become tier 1
					// and value 0.
					if (GameCanvas.backupI < GameCanvas.bonusValues[GameCanvas.backupM] && GameCanvas.backupL > 0) {
						if (GameCanvas.backupI == GameCanvas.bonusValues[GameCanvas.backupM] - 1) {
							GameCanvas.backupI = 0;
							++GameCanvas.backupM;
						}
						else {
							++GameCanvas.backupI;
						}
						--GameCanvas.backupL;
					}
					// The tier is capped at 4, with the value pinned to bonusValues[4], which is
					// 400.
					if (GameCanvas.backupM > 4) {
						GameCanvas.backupM = 4;
						GameCanvas.backupI = GameCanvas.bonusValues[GameCanvas.backupM];
						break;
					}
					break;
				}
				break;
			}
			case 2: {
				if (isPressed(260) || isHeld(260)) {
					if (GameCanvas.backupJ <= GameCanvas.coinCount && GameCanvas.backupN <= GameCanvas.bonus) {
						break;
					}
					if (GameCanvas.backupJ == 0) {
						GameCanvas.backupJ = GameCanvas.bonusValues[GameCanvas.backupN - 1] - 1;
						--GameCanvas.backupN;
					}
					else {
						--GameCanvas.backupJ;
					}
					++GameCanvas.backupL;
					break;
				}
				else if (isPressed(1032) || isHeld(1032)) {
					if (GameCanvas.backupJ < GameCanvas.bonusValues[GameCanvas.backupN] && GameCanvas.backupL > 0) {
						if (GameCanvas.backupJ == GameCanvas.bonusValues[GameCanvas.backupN] - 1) {
							GameCanvas.backupJ = 0;
							++GameCanvas.backupN;
						}
						else {
							++GameCanvas.backupJ;
						}
						--GameCanvas.backupL;
					}
					if (GameCanvas.backupN > 4) {
						GameCanvas.backupN = 4;
						GameCanvas.backupJ = GameCanvas.bonusValues[GameCanvas.backupN];
						break;
					}
					break;
				}
				break;
			}
			case 3: {
				if (isPressed(260) || isHeld(260)) {
					if (GameCanvas.backupK <= GameCanvas.bonusPoints && GameCanvas.anchor <= GameCanvas.combo) {
						break;
					}
					if (GameCanvas.backupK == 0) {
						GameCanvas.backupK = GameCanvas.bonusValues[GameCanvas.anchor - 1] - 1;
						--GameCanvas.anchor;
					}
					else {
						--GameCanvas.backupK;
					}
					++GameCanvas.backupL;
					break;
				}
				else if (isPressed(1032) || isHeld(1032)) {
					if (GameCanvas.backupK < GameCanvas.bonusValues[anchor] && GameCanvas.backupL > 0) {
						if (GameCanvas.backupK == bonusValues[anchor] - 1) {
							GameCanvas.backupK = 0;
							++GameCanvas.anchor;
						}
						else {
							++GameCanvas.backupK;
						}
						--GameCanvas.backupL;
					}
					if (GameCanvas.anchor > 4) {
						anchor = 4;
						GameCanvas.backupK = bonusValues[anchor];
						break;
					}
					break;
				}
				break;
			}
		}
		if (isPressed(65)) {
			--GameCanvas.extraCounter;
			if (GameCanvas.extraCounter < 1) {
				GameCanvas.extraCounter = 3;
			}
		}
		else if (isPressed(4098)) {
			++GameCanvas.extraCounter;
			if (GameCanvas.extraCounter >= 4) {
				GameCanvas.extraCounter = 1;
			}
		}
	}
	
	static {
		GameCanvas.sprites2 = new Sprite[14];
		GameCanvas.elapsedTime = 0L;
		GameCanvas.elapsedTime2 = 0L;
		GameCanvas.needRedraw = true;
		GameCanvas.menuLabels = new String[7];
		GameCanvas.labelOffsets = new short[7];
		GameCanvas.cursorPos = 0;
		// The group starts at 1, and selectedIndex and heldKey start at -1 to mean unset.
		// ammoBuffer's 7 slots match cardCount.
		GameCanvas.currentLevel2 = 1;
		GameCanvas.codeBytes = new byte[6];
		GameCanvas.cursorPos2 = 0;
		GameCanvas.colIndex = 0;
		bonusValues = new int[] { 2, 50, 100, 200, 400 };
		GameCanvas.alertShown = false;
		GameCanvas.borderColors2 = new int[] { 14196194, 11083715, 10819264, 10620350, 7929994, 6815863, 6226027, 6815863, 7929994, 10620350, 10819264, 11083715, 14196194 };
		GameCanvas.gradientColors = new int[] { 16053492, 15527148, 14935011, 14737632, 12632256, 11579568, 10526880, 11579568, 12632256, 14737632, 14935011, 15527148, 16053492, 15987699, 15921906, 15790320 };
		GameCanvas.hasPrevious = false;
		GameCanvas.selectedIndex = -1;
		GameCanvas.heldKey = -1;
		GameCanvas.ammoBuffer = new byte[7];
		GameCanvas.cardCount = 7;
		GameCanvas.isPaused = false;
		GameCanvas.hasBonusRound = false;
		GameCanvas.comboCount = 0;
		GameCanvas.playerName = "";
		GameCanvas.maxChars = 74;
		GameCanvas.dataCursor = 0;
		GameCanvas.flashTimer = 0;
		GameCanvas.saveData = new byte[4];
		GameCanvas.totals = new short[4];
		GameCanvas.canDouble = false;
		GameCanvas.dirty2 = false;
		GameCanvas.bonusFlag = false;
		GameCanvas.autoPlay = false;
		GameCanvas.aimY = 0;
	}
}
