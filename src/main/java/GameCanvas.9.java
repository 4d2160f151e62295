/*
 * Scores rolls for up to four players, tracks pins as ten-bit masks, projects lane coordinates to
 * a 128-pixel-wide screen and draws the lane, with an optional off-screen cache of the lane. All
 * state is static and shared. registerRoll stores knocked-pin counts in rolls, moves each player's
 * roll index and standing pins forward, and queues messages and a reaction; loadPlayerTurn reads
 * those values back for the next turn. setViewPreset must run before projecting, and
 * drawLaneSurface sets laneCenterX, laneTopY, laneSlope, laneRows and laneHeight, which project
 * reads when drawModels places each model. Per-object physics lives in flat arrays with three ints
 * per object for position, velocity and rotation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int appState;
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public static Sprite[] sprites = new Sprite[14];
	public static Image[] images;
	public static int menuIndex;
	public static int menuSize;
	public static int menuTop = 0;
	public static int menuScroll = 0;
	public static int menuRows = 2;
	public static int frameTick;
	public static int volumeLevel = 1;
	public static boolean soundOn;
	public static int levelIndex = 1;
	public static int keyCode;
	public static int keyRepeat;
	public static byte[] nameBuffer = new byte[7];
	public static byte[] optionValues = new byte[6];
	public static int textScroll = 0;
	public static int textX;
	public static int textY;
	public static int[] fadeColors = { 16053492, 15527148, 14935011, 14737632, 12632256, 11579568, 10526880, 11579568,
			12632256, 14737632, 14935011, 15527148, 16053492, 15987699, 15921906, 15790320 };
	public static int pendingState = -1;
	public static int previousState = -1;
	public static boolean vibrateOn;
	public static byte[] recordBuffer = new byte[7];
	public static int nameLength = 7;
	public static int gameMode;
	public static boolean paused = false;
	public static boolean dialogShown = false;
	public static boolean loading = false;
	public static int loadStep = 0;
	public static int splitCount;
	public static int strikeCount;
	public static int turkeyCount;
	public static byte[] recordData;
	public static boolean gameOver;
	public static boolean showResult;
	public static boolean newRecord;
	public static short[] bestScores = new short[2];
	public static boolean demoMode;
	public static int scoringMode;
	public static int playerCount;
	public static boolean countStats;
	public static boolean aimReady;
	public static boolean ballRolling;
	public static boolean laneHidden;
	public static Model[] models;
	public static int[] markerX;
	public static int[] markerY;
	public static int cameraX;
	public static int cameraY;
	public static int laneSlope;
	public static int laneCenterX;
	public static int laneTopY;
	public static int laneWidth;
	public static int laneRows;
	public static int laneHeight;
	public static int laneRowOffset;
	public static int cameraOriginX = 0;
	public static int cameraShift;
	public static int laneBottomY;
	public static int gutterColor = 5060020;
	// one bit per pin, set while the pin is standing
	public static int standingPins = 1023;
	// x and depth of the ten pins
	public static int[] pinLayout = { 0, 1680, -18, 1720, 18, 1720, -36, 1760, 0, 1760, 36, 1760, -54, 1800, -18, 1800,
			18, 1800, 54, 1800 };
	public static int[] objectPos;
	public static int[] objectVel;
	public static int[] objectFlags;
	public static int[] objectRot;
	public static int[] objectIds;
	public static boolean[] objectActive;
	public static int[] objectTimers;
	public static int currentPlayer;
	public static int currentFrame;
	public static byte currentRoll;
	public static short[] playerExtras = new short[4];
	public static byte[] playerRollIndex = new byte[4];
	public static int[] playerPins = new int[4];
	public static int[] strikeStreak = new int[4];
	/**
	 * Knocked-pin counts per player by roll slot: frame f uses slots 2f and 2f+1, and the last
	 * frame's extra balls go to the first slots of frames 10 and 11 (20 and 22); a roll index of
	 * 24 means the game is over for that player.
	 */
	public static byte[][] rolls = new byte[4][28];
	public static short[] scores = new short[4];
	public static byte[][] framePoints = new byte[2][10];
	public static boolean trickShot = false;
	public static int firstHit;
	public static int secondHit;
	public static Model backdrop;
	public static boolean ballInGutter;
	public static boolean ballStopped;
	public static int laneType;
	public static int frameLimit;
	public static boolean noBonus = false;
	public static int ballShadowY;
	public static int highlightColor = 6340313;
	public static int aimX;
	public static int aimSpeed;
	public static int aimDir;
	public static int powerValue;
	public static int powerDir;
	public static int spinValue;
	public static int spinDir;
	public static int throwTimer;
	public static int rollTimer;
	public static int ballX;
	public static int ballY;
	public static int ballSpeed;
	public static int ballSpin;
	public static short[] messageRules;
	public static boolean ballOnly;
	public static boolean aimLocked = false;
	public static boolean powerLocked = false;
	public static int pinPenalty = 0;
	public static int lastPinsDown;
	public static int reaction;
	public static int reactionAnim;
	/**
	 * registerRoll never appends a fifth entry, because every append is guarded by messageCount <
	 * 4.
	 */
	public static int[] messageQueue;
	public static int messageCount;
	public static int[] splitPatterns;
	public static int viewDistance;
	public static int zNear;
	public static int zFar;
	public static int focal;
	public static int minScale;
	public static int maxScale;
	public static int heightFar;
	public static int heightNear;
	public static int viewTilt;
	public static int depthStart;
	public static int depthEnd;
	public static int laneOffset;
	public static int projX;
	public static int projY;
	public static Image cacheImage;
	public static Graphics cacheGraphics;
	public static boolean cacheWrite;
	public static boolean cacheRead;
	public static boolean overviewMode;

	/**
	 * The lift depends on mode: 1 gives +1, 2 and 3 give 0, anything else gives -1. Modes 4 to 6
	 * also shift projX by 5 - mode, so 4 moves it right by one, 5 leaves it and 6 moves it left by
	 * one. While ballOnly is set, the shadow row is stored as projY + lift + 1.
	 */
	private static void drawMarker(int index, int mode) {
		int lift;
		if (mode == 1) {
			lift = 1;
			if (ballOnly)
				ballShadowY = projY + 1 + 1;
		} else if (mode != 2 && mode != 3) {
			if (mode >= 4 && mode <= 6) {
				projX += 5 - mode;
				lift = -1;
				if (ballOnly)
					ballShadowY = projY - 1 + 1;
			} else {
				lift = -1;
				if (ballOnly)
					ballShadowY = projY - 1 + 1;
			}
		} else {
			lift = 0;
			if (ballOnly)
				ballShadowY = projY + 0 + 1;
		}
		// Only mode 1 or ballOnly draws at projX/projY, so project must have run just before.
		// Other modes use the stored marker offset from the lane origin.
		if (mode != 1 && !ballOnly) {
			sprites[3].drawFrame(graphics, 6, 0, markerX[index] + laneCenterX, markerY[index] + lift + laneTopY, 0,
					0, 0);
			return;
		}
		sprites[3].drawFrame(graphics, 6, 0, projX, projY + lift, 0, 0, 0);
	}

	/**
	 * The value 1023 has all ten pin bits set, so every player starts with a full rack.
	 */
	private static void resetScores() {
		for (int i = 0; i < playerCount; i++) {
			playerRollIndex[i] = 0;
			playerPins[i] = 1023;
			scores[i] = 0;
			for (int k = 0; k < 28; k++)
				rolls[i][k] = 0;

			strikeStreak[i] = 0;
			for (int l = 0; l < 10; l++)
				framePoints[i][l] = 0;

		}

		currentPlayer = 0;
		currentRoll = 0;
		currentFrame = 0;
		trickShot = false;
		messageCount = 0;
		reaction = -1;
		for (int j = 0; j < 4; j++)
			playerExtras[j] = 0;

	}

	/**
	 * The frame is the roll slot halved and clamped to frameLimit, so a finished player at slot 24
	 * maps to frame 12 and is then clamped.
	 */
	private static void loadPlayerTurn() {
		currentRoll = playerRollIndex[currentPlayer];
		currentFrame = currentRoll / 2;
		if (currentFrame > frameLimit)
			currentFrame = frameLimit;
		standingPins = playerPins[currentPlayer];
	}

	private static int getFirstRoll(int player, int frame) {
		return rolls[player][frame * 2];
	}

	private static int getSecondRoll(int player, int frame) {
		return rolls[player][frame * 2 + 1];
	}

	/**
	 * Returns the running total through the given frame by recursing down to frame 0, so the call
	 * depth is at most ten. Frames past 9 return the frame 9 total. Frame 9 adds the first slots
	 * of frames 9, 10 and 11, which hold its up to three balls. A strike adds the next first ball,
	 * plus either the next second ball or, when that next ball is also a strike or lands in frame
	 * 9, the first ball two frames on. For example, strike, strike, then 7 gives frame 0 a score
	 * of 10+10+7 = 27. Setting noBonus turns off both bonuses.
	 */
	private static int computeScore(int player, int frame) {

		int sum = 0;
		if (frame > 9)
			return computeScore(player, frame - 1);
		if (frame > 0)
			sum += computeScore(player, frame - 1);
		if (frame == 9) {
			sum += getFirstRoll(player, 9);
			sum += getFirstRoll(player, 10);
			sum += getFirstRoll(player, 11);
			return sum;
		}
		sum += getFirstRoll(player, frame);
		sum += getSecondRoll(player, frame);
		if (getFirstRoll(player, frame) == 10 && noBonus == false) {
			sum += getFirstRoll(player, frame + 1);
			if (getFirstRoll(player, frame + 1) != 10 && frame + 1 < 9) {
				sum += getSecondRoll(player, frame + 1);
			} else {
				sum += getFirstRoll(player, frame + 2);
			}
		} else if (getFirstRoll(player, frame) + getSecondRoll(player, frame) == 10 && noBonus == false) {
			sum += getFirstRoll(player, frame + 1);
		}
		return sum;
	}

	/**
	 * Counts knocked pins as the bits that differ between the before and after masks, and standing
	 * pins as the set bits in pinsBefore. It then stores the count, rescores the player, picks the
	 * next roll slot and rack, and chooses messages and a reaction.
	 */
	private static void registerRoll(int player, int rollIndex, int pinsBefore, int pinsAfter) {
		int knocked = 0;
		int standing = 0;
		for (int bit = 0; bit < 10; bit++) {
			int before = pinsBefore >> bit & 1;
			int after = pinsAfter >> bit & 1;
			if (before != 0)
				standing++;
			if (before != after)
				knocked++;
		}

		lastPinsDown = knocked;
		int frame = rollIndex / 2;
		int secondBall = rollIndex & 1;
		// extra balls after the last frame count as second balls unless they follow a strike
		if (frame == 10)
			if (rolls[player][18] != 10 && noBonus == false)
				secondBall = 1;
		// The third extra ball counts as a second ball unless the last frame's first two balls
		// were a spare or the second one was a strike.
		if (frame == 11)
			if (rolls[player][18] + rolls[player][20] != 10
					&& rolls[player][20] != 10 && noBonus == false)
				secondBall = 1;
		// In game mode 3 a pending penalty is taken off this roll once, with a floor at zero: 7
		// knocked with a penalty of 3 records 4, and a penalty of 9 records 0.
		if (pinPenalty != 0 && gameMode == 3) {
			if (pinPenalty > knocked) {
				knocked = 0;
			} else {
				knocked -= pinPenalty;
			}
			lastPinsDown = knocked;
			pinPenalty = 0;
		}
		rolls[player][rollIndex] = (byte) knocked;
		scores[player] = (short) computeScore(player, frame);
		// Scoring mode 4 adds the per-frame points on top of the pin score.
		if (scoringMode == 4) {
			for (int i = 0; i < 10; i++)
				scores[player] += framePoints[player][i];

		}
		int nextPins;
		// The shared standingPins is tested here, not pinsAfter. A first ball that clears the rack
		// skips the second slot (slot 4 goes to 6), gives a fresh rack and unlocks aim and power.
		if ((rollIndex & 1) == 0 && standingPins == 0 && frame < 12) {
			rollIndex += 2;
			nextPins = 1023;
			aimLocked = false;
			powerLocked = false;
		} else if (frame == 9 && noBonus == false) {
			rollIndex += 2;
			if (getFirstRoll(player, 9) == 10) {
				nextPins = 1023;
				aimLocked = false;
				powerLocked = false;
			} else {
				nextPins = pinsAfter;
			}
		} else if (frame == 10 && noBonus == false) {
			rollIndex += 2;
			if (pinsAfter == 0) {
				nextPins = 1023;
				aimLocked = false;
				powerLocked = false;
			} else {
				nextPins = pinsAfter;
			}
			// Without a strike or a spare in the last frame, the third ball is skipped by jumping
			// straight to the end slot 24.
			if (getFirstRoll(player, 9) != 10 && getFirstRoll(player, 9) + getFirstRoll(player, 10) != 10
					&& noBonus == false) {
				rollIndex = 24;
			}
		} else if (frame == 11 && noBonus == false) {
			rollIndex = 24;
			if (pinsAfter == 0) {
				nextPins = 1023;
				aimLocked = false;
				powerLocked = false;
			} else {
				nextPins = pinsAfter;
			}
		} else {
			// In an ordinary frame the slot advances by one. Landing on an even slot means the
			// frame is over, so the rack is refilled.
			rollIndex++;
			if ((rollIndex & 1) == 0) {
				nextPins = 1023;
				aimLocked = false;
				powerLocked = false;
			} else {
				nextPins = pinsAfter;
			}
		}
		playerRollIndex[player] = (byte) rollIndex;
		playerPins[player] = nextPins;
		// A roll that knocks nothing ends the streak and returns early, so no rule, split or
		// strike message is queued for it.
		if (knocked == 0) {
			reactionAnim = 40;
			reaction = 0;
			if (strikeStreak[player] >= 3)
				if (messageCount < 4)
					messageQueue[messageCount++] = 31;
			strikeStreak[player] = 0;
			return;
		}
		// Every standing pin but one fell.
		if (knocked == standing - 1) {
			if (messageCount < 4)
				messageQueue[messageCount++] = 29;
			if ((rollIndex & 1) == 0)
				reaction = 1;
			else
				reaction = 3;
		}
		// rules of six values each: ball, pins before, pins after, message, reaction
		for (int i = 0; i < messageRules.length; i += 6) {
			// A value of -1 in the ball or pins-before field matches anything, while pins-after
			// must match exactly. A later matching rule overrides the reaction of an earlier one.
			if ((ruleBall(i) == -1 || secondBall == ruleBall(i))
					&& (rulePinsBefore(i) == -1 || rulePinsBefore(i) == pinsBefore)
					&& pinsAfter == rulePinsAfter(i)) {
				if (messageCount < 4)
					messageQueue[messageCount++] = ruleMessage(i);
				reaction = ruleReaction(i);
			}
		}

		if (trickShot == true)
			if (messageCount < 4)
				messageQueue[messageCount++] = 38;
		// First-ball logic: a non-strike breaks the strike streak, and a strike extends it.
		if (secondBall == 0)
			if (knocked != 10) {
				if (strikeStreak[player] >= 3) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 31;
					reaction = 1;
				}
				strikeStreak[player] = 0;
				// Nine on the first ball right after a spare in the previous frame.
				if (knocked == 9 && frame > 0
						&& getFirstRoll(player, frame - 1) + getSecondRoll(player, frame - 1) == 10) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 32;
					reaction = 1;
				}
				// splits: first mask knocked down, the other two still standing
				for (int i = 0; i < splitPatterns.length / 3; i++) {
					// Only the first matching pattern is reported.
					if ((pinsAfter & splitPatterns[i * 3]) == 0
							&& (pinsAfter & splitPatterns[i * 3 + 1]) != 0
							&& (pinsAfter & splitPatterns[i * 3 + 2]) != 0) {
						if (messageCount < 4)
							messageQueue[messageCount++] = 39;
						reaction = 0;
						break;
					}
				}

			} else {
				strikeStreak[player]++;
				// Strikes in frames 7 and 8, and streaks of exactly 3, 6 and 8, each queue their
				// own message, so one roll can add several.
				if (frame == 7) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 33;
					reaction = 2;
				}
				if (frame == 8) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 34;
					reaction = 2;
				}
				if (strikeStreak[player] == 3) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 35;
					reaction = 2;
				}
				if (strikeStreak[player] == 6) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 36;
					reaction = 2;
				}
				if (strikeStreak[player] == 8) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 37;
					reaction = 2;
				}
			}
		// Turns the reaction code into an animation and updates statistics. Codes 0, 1 and 3 clear
		// reaction to -1, and case 1 keeps an animation value of 40 that is already set.
		switch (reaction) {
		case 0:
			reaction = -1;
			reactionAnim = 43;
			if (countStats == true)
				splitCount++;
			break;

		case 1:
			reaction = -1;
			if (reactionAnim == 40)
				break;
			reactionAnim = -1;
			break;

		case 2:
			// The streak is read for currentPlayer, not player. A third straight strike plays
			// animation 45 and counts a turkey, while any other strike plays 41.
			if (strikeStreak[currentPlayer] == 3) {
				reactionAnim = 45;
				reaction = 2;
				if (countStats == true) {
					turkeyCount++;
					strikeCount++;
				}
			} else {
				reaction = 1;
				reactionAnim = 41;
				if (countStats == true)
					strikeCount++;
			}
			break;

		case 3:
			reaction = -1;
			reactionAnim = -1;
			break;

		case 4:
			reaction = 1;
			reactionAnim = 42;
			break;

		default:
			reaction = -1;
			break;
		}
	}

	/**
	 * The order matters: the surface sets the lane geometry that drawPinDeck and drawModels then
	 * read.
	 */
	private static void drawLane(int step) {
		if (laneHidden)
			return;
		drawLaneSurface(cameraX, cameraY, step);
		drawPinDeck();
		drawModels();
	}

	/**
	 * Clears the top 128 by 70 pixels to black, then draws the backdrop centered at x 64 on the
	 * current lane top.
	 */
	private static void drawBackdrop() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 70);
		if (levelIndex % 2 == 0) {
			backdrop.drawAt(graphics, 0, 64, laneTopY);
			return;
		}
		backdrop.drawAt(graphics, 0, 64, laneTopY);
	}

	/**
	 * Overview mode makes the lane surface span 67 - laneOffset rows and keeps it out of the
	 * cache. The flag is reset right after drawing.
	 */
	private static void drawOverview() {
		overviewMode = true;
		drawLaneSurface(0, cameraY, 1);
		drawBackdrop();
		overviewMode = false;
	}

	// fixed point with 6 fraction bits
	private static int toFixed(int i) {
		return i << 6;
	}

	private static int fromFixed(int i) {
		// Rounds to the nearest integer by adding half of 64 first: 96 becomes (96+32)>>6 = 2, and
		// 95 becomes 1.
		return i + 32 >> 6;
	}

	private static int fixedQuarter(int i) {
		// This equals i >> 2 as long as the left shift does not overflow.
		return i << 6 >> 8;
	}

	/**
	 * Preset 0 covers depths 0 to 1820, the whole lane. Preset 1 covers 1650 to 1955, which
	 * contains all the pin depths (1680 to 1800) in pinLayout.
	 */
	private static void setViewPreset(int preset) {
		if (preset == 0) {
			viewDistance = 60;
			zNear = 0;
			zFar = 1820;
			focal = 1820;
			minScale = 10;
			maxScale = 55;
			heightFar = 8;
			heightNear = 1;
			viewTilt = 15;
			depthStart = 280;
			depthEnd = 1540;
			laneOffset = -22;
			return;
		}
		viewDistance = 65;
		zNear = 1650;
		zFar = 1955;
		focal = 305;
		minScale = 47;
		maxScale = 77;
		heightFar = 6;
		heightNear = 1;
		viewTilt = 2;
		depthStart = 108;
		depthEnd = 189;
		laneOffset = 32;
	}

	// projects a lane point to screen coordinates in projX, projY
	private static void project(int x, int y, int z) {
		// Worked example for preset 0. At y=0, depth is 0, distance is 280 and scale =
		// 10*55*1820/(65*280) = 55, which is maxScale, so dy = laneHeight (the bottom row). At
		// y=1820, depth is 64, distance = 280 + fromFixed(64*1260) = 1540 and scale = 10, which is
		// minScale, so dy = 0 (laneTopY).
		int depth = toFixed(y - zNear) / (zFar - zNear);
		int distance;
		int scale;
		if ((distance = depthStart + fromFixed(depth * (depthEnd - depthStart))) == 0) {
			scale = maxScale;
		} else {
			scale = minScale * maxScale * focal / ((minScale + maxScale) * distance);
		}
		int dy = laneHeight * (scale - minScale) / (maxScale - minScale);
		projY = laneTopY + dy;
		int dx = laneRows * (scale - minScale) / (maxScale - minScale);
		int offset = toFixed(x * scale) / viewDistance;
		projX = laneCenterX + fromFixed(dx * laneSlope + offset);
		int range = distance - depthStart;
		// Height raises the point on screen: at range 0 each unit of z lifts it by heightFar
		// pixels, blending linearly to heightNear at depthEnd.
		projY -= z * (heightFar + (heightNear - heightFar) * range / (depthEnd - depthStart));
	}

	/**
	 * When the cache is being read, this only copies the stored image and leaves the lane geometry
	 * fields as they were.
	 */
	private static void drawLaneSurface(int x, int y, int step) {
		if (cacheRead) {
			drawLaneCache();
			return;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		laneWidth = 189;
		laneRowOffset = laneOffset;
		// Preset 0 gives 44 - (-22) = 66 rows, and preset 1 gives 12. With y = 0 and laneBottomY =
		// 128, the lane spans rows 62 to 127 on screen.
		laneRows = 44 - laneRowOffset;
		if (overviewMode)
			laneRows = 67 - laneRowOffset;
		laneHeight = laneRows - y;
		if (laneHeight <= 0)
			laneHeight = 1;
		laneCenterX = 64;
		laneTopY = laneBottomY - laneHeight;
		// The horizontal drift per source row is a 6-bit fixed-point value, so the lane is sheared
		// sideways by the camera x offset.
		laneSlope = toFixed(x - cameraOriginX) / laneRows;
		laneCenterX -= fromFixed(cameraShift * laneSlope);
		int start = 0;
		if (laneBottomY < laneHeight)
			start = laneHeight - laneBottomY;
		int rowStep;
		// A larger step draws coarser bands, at least one pixel tall. For example, step 1 over 66
		// visible rows gives 66/46 = 1.
		if ((rowStep = step * (laneHeight - start) / 46) <= 0)
			rowStep = 1;
		int end = laneHeight;
		// Limits the rows to the clip rectangle, then aligns the first row down to a multiple of
		// rowStep so that the bands stay in the same place.
		if (laneHeight >= clipY + clipHeight - laneTopY)
			end = clipY + clipHeight - laneTopY;
		if (start <= clipY - laneTopY)
			start = clipY - laneTopY - 1;
		int first = rowStep * (start / rowStep);
		graphics.setColor(gutterColor);
		for (int row = first; row < end; row += rowStep) {
			int rowHeight = rowStep;
			// Each screen row samples a lane image row in proportion, starting 22 rows past the
			// offset. Anchor 17 is HCENTER|TOP, so the strip is centered on the drifted center.
			int srcRow = row * laneRows / laneHeight;
			int centerX = laneCenterX + fromFixed(srcRow * laneSlope);
			if (srcRow + rowHeight > laneRows)
				rowHeight = laneRows - srcRow;
			if (laneType != 7)
				drawLaneRegion(images[0], 0, laneRowOffset + srcRow + 22, laneWidth, rowHeight, centerX,
						laneTopY + row, 17);
			// Gutter color fills the screen outside the 189-pixel lane strip on each side.
			if (centerX - laneWidth / 2 > 0)
				graphics.fillRect(0, laneTopY + row, centerX - laneWidth / 2, rowHeight);
			if (centerX + laneWidth / 2 < 128)
				graphics.fillRect(centerX + laneWidth / 2, laneTopY + row, 128 - centerX + laneWidth / 2,
						rowHeight);
		}
		// Restores the clip rectangle saved on entry.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawPinDeck() {
		int skyHeight;
		// Fills the sky color above row laneTopY - 71 when there is room. Anchor 33 is
		// HCENTER|BOTTOM, so the deck image sits on top of the lane.
		if ((skyHeight = laneTopY - 71) > 0) {
			graphics.setColor(levelIndex % 2 == 0 ? 2804475 : 1);
			graphics.fillRect(0, 0, 128, skyHeight);
		}
		graphics.drawImage(images[1], laneCenterX, laneTopY, 33);
	}

	/**
	 * Needs drawLaneSurface or the preset to have set the lane geometry first, because project
	 * reads it.
	 */
	private static void drawModels() {
		int length = models.length;
		for (int i = 0; i < length; i++) {
			project(models[i].position[0], models[i].position[1], models[i].position[2]);
			models[i].draw(graphics, projX, projY);
		}
	}

	private static void drawLaneRegion(Image image, int srcX, int srcY, int width, int height, int x, int y,
			int anchor) {
		// While the cache is being written, each strip is also drawn into the cache 50 rows
		// higher. drawLaneCache then copies 128 by 78 pixels back at y 50, so the cache covers
		// screen rows 50 to 127.
		if (!cacheRead)
			Sprite.drawRegion(graphics, image, srcX, srcY, width, height, x, y, anchor, true);
		if (cacheWrite && !overviewMode)
			Sprite.drawRegion(cacheGraphics, image, srcX, srcY, width, height, x, y - 50, anchor, true);
	}

	private static void enableLaneCache() {
		// Reading stays off, so the next surface draw renders normally and records itself.
		cacheWrite = true;
		cacheRead = false;
	}

	private static void disableLaneCache() {
		cacheWrite = false;
		cacheRead = false;
	}

	private static void drawLaneCache() {
		if (laneHidden)
			return;
		if (overviewMode)
			return;
		Sprite.drawRegion(graphics, cacheImage, 0, 0, 128, 78, 0, 50, 20, false);
	}

	// index 0 is the ball, 1 to 10 the pins
	private static void allocateObjects() {
		// Eleven objects: position, velocity and rotation hold three ints each (11*3 = 33).
		objectPos = new int[33];
		objectVel = new int[33];
		objectFlags = new int[11];
		objectRot = new int[33];
		objectIds = new int[11];
		objectActive = new boolean[11];
		objectTimers = new int[11];
	}

	/**
	 * The ball is always set up. Pins go to their pinLayout spots in fixed point, and a pin whose
	 * bit is clear is put in state 8 straight away.
	 */
	private static void setupObjects() {
		firstHit = -1;
		secondHit = -1;
		objectIds[0] = 0;
		initObject(0);
		if (ballOnly)
			return;
		for (int i = 1; i < 11; i++) {
			objectIds[i] = i;
			initObject(i);
			setPosX(i, toFixed(pinLayout[(i - 1) * 2]));
			setPosY(i, toFixed(pinLayout[(i - 1) * 2 + 1]));
			if (!isPinStanding(i - 1))
				setObjectState(i, 8);
		}
	}

	private static void setBowlerView() {
		setViewPreset(0);
		cameraX = 0;
		cameraY = 0;
		cameraOriginX = 0;
		cameraShift = -5;
		laneBottomY = 128;
	}

	private static void setPinView() {
		setViewPreset(1);
		cameraOriginX = 0;
		cameraShift = 22;
		// Halves and negates the bowler-view x offset.
		cameraX = -cameraX / 2;
		cameraY = -36;
		laneBottomY = 128;
	}

	private static boolean isPinStanding(int pin) {
		if ((standingPins >> pin & 1) != 0)
			return true;
		return false;
	}

	private static void setPinStanding(int pin) {
		standingPins |= 1 << pin;
	}

	private static void clearPinStanding(int pin) {
		standingPins &= ~(1 << pin);
	}

	private static void clearAllPins() {
		standingPins = 0;
	}

	private static void resetObjectFlags(int index) {
		objectFlags[index] = 0;
	}

	// flags: bits 8-15 state, bits 4-7 phase, bits 0-3 frame
	private static void setObjectState(int index, int state) {
		// Leaving state 1 or 2 forces phase 2 before the new state is written, and the low byte
		// (phase and frame) is kept. For example, 0x0134 set to state 5 becomes 0x0124 and then
		// 0x0524.
		int old;
		if ((old = (objectFlags[index] & 0xff00) >> 8) == 1 || old == 2)
			setObjectPhase(index, 2);
		objectFlags[index] = objectFlags[index] & 0xff | (state & 0xff) << 8;
	}

	private static int getObjectState(int index) {
		return objectFlags[index] >> 8 & 0xff;
	}

	private static void setObjectPhase(int index, int phase) {
		// The mask also clears any bits above 15.
		objectFlags[index] = objectFlags[index] & 0xff0f | (phase & 0xf) << 4;
	}

	private static int getObjectPhase(int index) {
		return objectFlags[index] >> 4 & 0xf;
	}

	private static void setObjectFrame(int index, int frame) {
		objectFlags[index] = objectFlags[index] & 0xfff0 | frame & 0xf;
	}

	private static int getObjectFrame(int index) {
		return objectFlags[index] & 0xf;
	}

	private static int getVelX(int index) {
		// Velocity, position and rotation use stride 3: x at index*3, y at +1 and z at +2.
		return objectVel[index * 3];
	}

	private static int getVelY(int index) {
		return objectVel[index * 3 + 1];
	}

	private static int getVelZ(int index) {
		return objectVel[index * 3 + 2];
	}

	private static void setVelX(int index, int value) {
		objectVel[index * 3] = value;
	}

	private static void setVelY(int index, int value) {
		objectVel[index * 3 + 1] = value;
	}

	private static void setVelZ(int index, int value) {
		objectVel[index * 3 + 2] = value;
	}

	private static int getPosX(int index) {
		return objectPos[index * 3];
	}

	private static int getPosY(int index) {
		return objectPos[index * 3 + 1];
	}

	private static int getPosZ(int index) {
		return objectPos[index * 3 + 2];
	}

	private static int getRotX(int index) {
		return objectRot[index * 3];
	}

	private static int getRotY(int index) {
		return objectRot[index * 3 + 1];
	}

	private static int getRotZ(int index) {
		return objectRot[index * 3 + 2];
	}

	private static void setPosX(int index, int value) {
		objectPos[index * 3] = value;
	}

	private static void setPosY(int index, int value) {
		objectPos[index * 3 + 1] = value;
	}

	private static void setPosZ(int index, int value) {
		objectPos[index * 3 + 2] = value;
	}

	private static void setRotX(int index, int value) {
		objectRot[index * 3] = value;
	}

	private static void setRotY(int index, int value) {
		objectRot[index * 3 + 1] = value;
	}

	private static void setRotZ(int index, int value) {
		objectRot[index * 3 + 2] = value;
	}

	private static int sign(int value) {
		// Zero counts as positive.
		if (value >= 0)
			return 1;
		return -1;
	}

	// 360 degrees map to 256 angle steps
	private static int degreesToAngle(int degrees) {
		// For example, 90 degrees gives 64 and 180 gives 128. Integer division truncates, so 1
		// degree gives 0.
		return degrees * 256 / 360;
	}
}
