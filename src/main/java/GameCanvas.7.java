/*
 * Runs the rolling, pin-impact, scoring and results phases of a bowling game, keeping all game
 * state in static fields that the update and draw routines share. Each phase has an update routine
 * that reads input and changes state, and a draw routine that renders it, with subState and
 * stepTimer sequencing steps inside a phase. A roll flows from ball movement (live, or replayed
 * from spinRecord) to the pin simulation, then to scoring and the result messages, and then
 * advanceTurn picks the next play state. When the game ends, computeFinalResults fills per-player
 * tables that the result screen shows, and leaveResultScreen frees them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so each phase routine reads and writes the same global game state;
 * nothing here is tied to one instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int screenState = 0;
    public static int subState;
    public static Graphics graphics;
    public static int frameCounter;
    public static int stepTimer;
    public static int nextState;
    public static boolean loaded;
    public static BitmapFont font;
    public static BitmapFont[] fonts = new BitmapFont[14];
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static int coins;
    public static boolean redrawAll = true;
    public static int laneCount;
    public static int difficulty = 1;
    public static boolean soundOn;
    public static int stage = 1;
    /**
     * Indexed by ballWeight; curve drift scales by 15 minus the entry, so index 5 (15) never
     * drifts and index 0 (7) drifts by 8/10 of the curve.
     */
    public static final byte[] BALL_WEIGHTS = {7, 8, 9, 10, 11, 15};
    public static int points;
    /**
     * One bitmask per stage; bit level is set when that level is cleared.
     */
    public static byte[] clearedLevels = new byte[6];
    public static int menuIndex = 0;
    public static int menuScroll = 0;
    public static int selectedBall;
    public static int volume;
    public static int menuItem;
    public static final int[] PRIZES = {2, 50, 100, 200, 400};
    public static boolean vibrationOn = false;
    public static boolean musicOn = false;
    public static int selectedOption = -1;
    public static boolean showReward;
    public static int level;
    public static boolean demoMode = false;
    public static int bestScore;
    public static int gamesPlayed;
    public static int experience;
    public static int perfectGames;
    public static byte[] saveData;
    public static int unlockedLevels;
    public static int currentLevelIndex;
    public static boolean levelPassed;
    public static int rewardPages;
    public static byte[] unlockFlags = new byte[3];
    public static int gameMode;
    public static int playerCount;
    public static byte[] optionFlags = new byte[4];
    public static boolean storyMode;
    public static boolean arcadeMode;
    public static int rewardId;
    public static int challengeRound;
    public static int challengeRounds;
    public static int triesLeft;
    public static boolean lastRollStrike;
    public static boolean skipResults;
    public static Actor[] pins;
    public static int[] pinData;
    /**
     * One bit per pin; 1023 means all ten standing and 0 means every pin is down.
     */
    public static int pinMask = 1023;
    /**
     * Copied from pinMask before the pins move, so scoring can compare the rack before and after a
     * roll.
     */
    public static int previousPinMask;
    public static int[] ballPos;
    public static int[] ballVel;
    public static int[] pinTimers;
    public static int currentPlayer;
    public static int viewDepth;
    public static byte rollIndex;
    public static int ballWeight;
    public static short[] bonusCounts = new short[4];
    public static byte[] rollCounts = new byte[4];
    public static int[] tenthFrameMasks = new int[4];
    /**
     * Per player, pins per roll: frame f uses slots 2f and 2f+1, and the tenth frame's balls use
     * 18, 20 and 22; challenge and strike modes store points or 1 here instead.
     */
    public static byte[][] rollPins = new byte[4][28];
    public static short[] scores = new short[4];
    public static byte[][] frameFlags = new byte[2][10];
    public static int cameraX;
    public static int cameraY;
    public static int ballSpeed;
    public static int cameraZ;
    public static int viewWidth;
    public static int viewHeight;
    public static int laneLength;
    public static int ballState;
    public static int spin;
    public static int throwPower;
    public static int throwAngle;
    public static int ballAnimId;
    public static int ballFrame;
    public static int pinTick;
    public static int bowlerOffset = 0;
    public static int rollDistance = 0;
    /**
     * Wall-clock limit for the pin simulation, set 3500 ms after it starts.
     */
    public static long pinDeadline;
    public static Actor ballSprite;
    public static Actor shadowSprite;
    public static Actor bowlerSprite;
    public static Actor cursorSprite;
    public static int playState;
    public static int resultScroll;
    public static int frameTotal;
    public static boolean noBonusRolls = false;
    public static boolean backgroundReady = false;
    public static int pinHits;
    public static int steerDirection = 0;
    public static int markerDrawX;
    public static int markerDrawY;
    public static int markerMinY;
    public static int panelColor = 6340313;
    public static boolean resultPending;
    public static boolean playerWon = false;
    /**
     * Rows per player; columns follow the layout given above computePlayerScore. pointTable holds
     * the same columns multiplied by their point weights.
     */
    public static short[][] statTable;
    public static short[][] pointTable;
    public static int[] totalScores;
    /**
     * Number of players with a strictly higher score; 0 is best, and ties share a rank.
     */
    public static byte[] ranks;
    public static int resultTimer;
    public static int pinRow;
    public static int savedPosX;
    public static int savedPosY;
    public static int savedVelX;
    public static int savedVelY;
    public static int savedSpeed;
    public static int savedThrowPower;
    public static int savedThrowAngle;
    public static int savedPinShift;
    /**
     * One spin byte per rolling tick, written during a live roll and read back at the same
     * replayIndex during a replay.
     */
    public static byte[] spinRecord = new byte[80];
    public static int replayIndex;
    public static boolean skipRequested;
    public static boolean markerVisible;
    public static short bonusPoints = 0;
    public static int bonusCombo = 0;
    public static int markerY;
    public static int markerX;
    public static int pinsKnocked;
    public static int rollResult;
    public static int messageId;
    public static int[] extraMessages;
    public static int messageCount;
    public static int laneHalfWidth;
    public static int screenX;
    public static int screenY;
    public static boolean redrawLane;
    public static boolean redrawHud;
    public static int pinSoundState;
    public static int tiltValue;
    /**
     * scoreRoll saves records only while this is 0.
     */
    public static int recordsSaved;
    public static String[] menuTexts;
    public static String[] gameTexts;
    public static int currentSfx;

    // mode 0 = live roll (spin is recorded), mode 2 = replay (spin is read back)
    private static void updateBallRolling(int mode) {
        // Cleared every tick, so the bowler pose only shows steering on ticks where a steer key
        // was handled.
        steerDirection = 0;
        // subState 0 waits for the ball sprite's animation 2 to finish before the ball is
        // launched.
        if (subState == 0) {
            if (ballSprite.isFinished(2)) {
                startRoll();
                subState = 1;
            }
            return;
        }
        if (spin != 0) {
            // Speed is floored at 16 so the division stays small. Example: speed 32, spin 4, curve
            // = (20 + 32*20/64) * 4 / 32 = 30*4/32 = 3; with weight 7, drift = 8*3/10 = 2, so x
            // velocity grows by 8.
            int speed = ballSpeed < 16 ? 16 : ballSpeed;
            int curve = (20 + speed * (speed * 40 / 64) / 64) * spin / speed;
            int drift = (15 - BALL_WEIGHTS[ballWeight]) * curve / 10;
            ballVel[0] += 4 * drift;
        }
        // Positions and velocities are fixed-point values (see toFixed/fromFixed), and the
        // velocity is added once per tick.
        ballPos[0] += ballVel[0];
        ballPos[1] += ballVel[1];
        // ballState 0 means the ball is on the lane; 1 means it has entered the gutter below.
        if (ballState == 0) {
            if (spin == 0) {
                rollDistance++;
            } else {
                rollDistance += 2;
            }
            if (mode == 0) {
                // With tilt control, spin is set directly from the tilt rather than built up step
                // by step. Example: speed 16, tilt 2 gives (20 + 10) * 2 / 16 = 3.
                if (hasTiltControl()) {
                    if (tiltValue != 0) {
                        int speed = ballSpeed < 16 ? 16 : ballSpeed;
                        spin = (20 + speed * 40 / 64) * tiltValue / speed;
                    }
                } else {
                    // Subtracting speedLoss always leaves ballSpeed at 4, so any steer tick drops
                    // the ball to that speed.
                    int speedLoss = ballSpeed - 4;
                    // Fresh presses are checked before held keys, and the spin sign tests only
                    // allow spin to grow from zero or in its current direction, never reverse it.
                    if (ballState != 1 && isKeyPressed(260) && spin <= 0) {
                        spin -= 4;
                        ballSpeed -= speedLoss;
                        steerDirection = 1;
                    } else if (ballState != 1 && isKeyPressed(1032) && spin >= 0) {
                        spin += 4;
                        ballSpeed -= speedLoss;
                        steerDirection = 2;
                    } else if (ballState != 1 && isKeyDown(260) && spin <= 0) {
                        spin -= 4;
                        ballSpeed -= speedLoss;
                        steerDirection = 1;
                    } else if (ballState != 1 && isKeyDown(1032) && spin >= 0) {
                        spin += 4;
                        ballSpeed -= speedLoss;
                        steerDirection = 2;
                    }
                }
                // The value is recorded before clamping. Replay clamps the same value the same
                // way, so a recorded 24 becomes 20 in both runs.
                spinRecord[replayIndex] = (byte) spin;
            } else if (mode == 2) {
                spin = spinRecord[replayIndex];
            }
            replayIndex++;
            if (spin > 20) {
                spin = 20;
            }
            if (spin < -20) {
                spin = -20;
            }
            // ball left the lane: gutter
            if (Math.abs(ballPos[0]) > toFixed(laneHalfWidth + 30)) {
                ballState = 1;
                ballVel[0] = 0;
                ballVel[2] = 5;
                startEffect(true, true, 3);
                playSfx(-1);
            }
        } else {
            // In the gutter, spin decays by 1 per tick toward plus or minus 1, and the ball eases
            // a third of the way toward the gutter centre each tick. Example: x 30, target 60
            // gives (60 + 60) / 3 = 40.
            bowlerOffset += 3;
            if (spin > 1) {
                spin--;
            } else if (spin < -1) {
                spin++;
            }
            if (ballPos[0] < 0) {
                ballPos[0] = (2 * ballPos[0] + toFixed(-laneHalfWidth - 13 - 10)) / 3;
            } else {
                ballPos[0] = (2 * ballPos[0] + toFixed(laneHalfWidth + 13 + 10)) / 3;
            }
            ballVel[0] = 0;
            // This key ends a gutter roll early: ballPos[1] is moved to 1650, past the 1522 check
            // below, so the pins phase starts on this same tick.
            if (isKeyPressed(262656)) {
                setPlayState(7);
                ballPos[1] = toFixed(1650);
            }
        }
        // ball has reached the pins
        if (fromFixed(ballPos[1]) > 1522) {
            // A live roll stores a snapshot of the ball at the pins; a replay advances its own
            // sequence instead.
            if (mode == 0) {
                setPlayState(7);
                savedPosX = ballPos[0];
                savedPosY = ballPos[1];
                savedSpeed = ballSpeed;
                savedThrowPower = throwPower;
                savedThrowAngle = throwAngle;
                savedVelX = ballVel[0];
                savedVelY = ballVel[1];
            } else if (mode == 2) {
                advanceReplay(1);
            }
            onBallAtPins();
        }
    }

    private static void drawBallRolling(int mode) {
        // Set on every call, so the full background, lane and HUD redraw branches always run here.
        redrawAll = true;
        if (redrawLane || redrawHud || redrawAll) {
            drawBackground(2);
        }
        if (!backgroundReady) {
            graphics.setClip(0, 100, 128, 28);
        }
        // Partial redraw: the 34x47 box around the bowler is repainted, and the pins are redrawn
        // at the points projectPoint writes into screenX and screenY.
        if (!redrawLane && !redrawHud) {
            graphics.setClip(64 + bowlerOffset - 17 + 1, 56, 34, 47);
            drawBackground(2);
            int length = pins.length;
            for (int i = 0; i < length; i++) {
                projectPoint(pins[i].position[0], pins[i].position[1], pins[i].position[2]);
                pins[i].draw(graphics, screenX, screenY);
            }
            // Keeps the marker's top edge at or below markerMinY, repainting that strip.
            if (markerDrawY - 19 < markerMinY) {
                markerDrawY = markerMinY + 19;
                graphics.setClip(0, markerMinY - 10, 128, 13);
                drawBackground(2);
            }
            if (markerDrawX != 0) {
                graphics.setClip(markerDrawX - 19, markerDrawY - 19, 38, 40);
            }
            // Remembers where the marker is now so the next frame knows which area to repaint.
            if (markerVisible) {
                markerDrawX = markerX;
                markerDrawY = markerY - 19;
            }
        }
        graphics.setClip(0, 0, 128, 128);
        // During release, the ball and shadow are drawn at the projected ball position.
        // backgroundReady follows whether the release animation has finished, which limits the
        // clip at the top of the next call.
        if (subState == 0) {
            drawPlayfield(false);
            projectPoint(ballPos[0], ballPos[1], 0);
            ballSprite.draw(graphics, screenX, screenY);
            shadowSprite.draw(graphics, screenX, screenY);
            if (ballSprite.isFinished(2)) {
                backgroundReady = true;
            } else {
                backgroundReady = false;
            }
        }
        if (redrawLane || redrawHud || redrawAll) {
            drawLane();
            refreshHud();
            redrawAll = false;
        }
        if (subState == 0) {
            return;
        }
        // pick the ball frame by how far down the lane it is
        int lastFrame = ballSprite.animation.getFrameCount(0) - 1;
        // Example: 9 frames gives lastFrame 8; at y 825 the frame is 8*825/1650 = 4. At 1650 it
        // would be 8, so it is clamped to 7 and the last frame is never used while rolling.
        int frame = lastFrame * fromFixed(ballPos[1]) / 1650;
        if (frame >= lastFrame) {
            frame = lastFrame - 1;
        }
        ballAnimId = 0;
        ballFrame = frame;
        drawPlayfield(false);
        // Pose 0 appears only during a live, on-lane roll with key steering; otherwise pose 1.
        // Steering overrides both with pose 2 or 3.
        int pose = mode != 2 && ballState != 1 && !hasTiltControl() ? 0 : 1;
        bowlerSprite.draw(graphics, steerDirection == 1 ? 2 : steerDirection == 0 ? pose : 3, 64 + bowlerOffset, 69);
    }

    /**
     * Prepares the pin simulation: actors and pins reset, the rack before impact is saved, and the
     * ball's velocity is scaled down for the collision.
     */
    private static void initPinAction() {
        pinTick = 0;
        Actor.resetAll();
        resetPins();
        previousPinMask = pinMask;
        resetPinPhysics();
        pinSoundState = 0;
        // With integer division at each step, x ends at about 3/8 and y at 1/4 of the incoming
        // velocity. Example: x 100 goes 200, 50, 150, 75, 37; y 100 goes 25, 50, 25.
        ballVel[0] *= 2;
        ballVel[0] /= 4;
        ballVel[1] /= 4;
        ballVel[0] *= 3;
        ballVel[0] /= 2;
        ballVel[1] *= 2;
        ballVel[0] /= 2;
        ballVel[1] /= 2;
        // a full rack gets a random sideways shift; the replay reuses the live one
        if ((pinMask & 0x3ff) == 1023) {
            // The shift is applied to pin 0's x only.
            int shift = toFixed(randomRange(-3, 4));
            if (playState == 7) {
                savedPinShift = shift;
            } else if (playState == 30) {
                shift = savedPinShift;
            }
            setPinX(0, getPinX(0) + shift);
        }
        for (int i = 0; i < 10; i++) {
            pinTimers[i] = 0;
        }
        // The simulation may end early when the pins settle, but it never waits past 3.5 seconds
        // once pin 0 reaches state 8.
        pinDeadline = System.currentTimeMillis() + 3500L;
        startPinAnimation(0, 0);
    }

    private static void updatePinAction(int mode) {
        // pinTick alternates 0, 1, 0, 1 and is passed to stepPins on every update.
        pinTick++;
        if (pinTick > 1) {
            pinTick = 0;
        }
        boolean settled = stepPins(pinTick, false);
        // The impact sound plays on each update while the state is 1; drawPinAction moves it to 2
        // after the first drawn frame.
        if (pinSoundState == 1) {
            playSfx(4);
        }
        if (getPinState(0) == 8 && (System.currentTimeMillis() > pinDeadline || settled)) {
            if (mode == 0) {
                setPlayState(8);
            } else if (mode == 2) {
                advanceReplay(2);
            }
            // Pin states 1 to 10 correspond to removePin indexes 0 to 9; any pin whose state is
            // not 0 is removed from the rack.
            for (int pin = 10; pin > 0; pin--) {
                if (getPinState(pin) != 0) {
                    removePin(pin - 1);
                }
            }
        }
    }

    private static void drawPinAction() {
        int lastFrame = ballSprite.animation.getFrameCount(1) - 1;
        if (!skipResults) {
            drawPinDeck();
        }
        if (pinSoundState == 1) {
            pinSoundState = 2;
        }
        drawPinRange(0, 10);
        // The ball animation steps two frames per draw and wraps to 0, except while screenState is
        // 8.
        if (screenState != 8) {
            ballFrame += 2;
            if (ballFrame >= lastFrame) {
                ballFrame = 0;
            }
        }
        // On switching from the rolling animation, the frame restarts at 0 so the rolling frame
        // index does not carry over.
        if (ballAnimId != 1) {
            ballFrame = 0;
        }
        ballAnimId = 1;
        drawPlayfield(true);
        Actor.updateAll();
    }

    private static void scoreRoll() {
        // Records are saved once per roll sequence: in challenge mode, when all pins fall, or on
        // an odd roll index (a second ball). recordsSaved blocks any repeat.
        if (recordsSaved == 0 && (gameMode == 2 || pinMask == 0 || (rollIndex & 1) != 0)) {
            recordsSaved = 1;
            saveRecords(true);
        }
        skipRequested = false;
        // Message state is cleared so nothing from the previous roll is shown.
        messageCount = 0;
        rollResult = -1;
        messageId = -1;
        if (gameMode == 2) {
            judgeChallengeRoll();
        } else if (gameMode == 3) {
            judgeStrikeRoll();
        } else {
            scoreFrame(currentPlayer, rollIndex, previousPinMask, pinMask);
        }
        // Accumulated per player; computePlayerScore subtracts strikes and spares from this to get
        // the other bonuses column.
        bonusCounts[currentPlayer] += messageCount;
        // When results are skipped, the next turn starts at once without showing messages.
        if (skipResults) {
            advanceTurn();
        }
    }

    private static void updateRollResult() {
        // Skipping is not offered in challenge mode or when messageId is 40.
        if (!skipRequested && messageId != 40 && gameMode != 2 && isKeyPressed(131072)) {
            skipRequested = true;
        }
        if (gameMode == 2) {
            updateChallengeResult();
            return;
        }
        // subState 0 runs once: it resets the timer and plays the success sound for rollResult 1
        // to 3 or for 6 to 9 pins down.
        if (subState == 0) {
            stepTimer = 0;
            subState++;
            if (rollResult == 1 || rollResult == 2 || rollResult == 3) {
                playSfx(3);
                return;
            }
            if (pinsKnocked >= 6 && pinsKnocked <= 9) {
                playSfx(3);
                return;
            }
        } else if (subState == 1) {
            // stepTimer is capped at 13. Starting from 0, the step ends on the 13th call (when the
            // increment reaches 13) or earlier on confirm.
            if (stepTimer++ > 12) {
                stepTimer = 13;
            }
            if (stepTimer > 12 || isConfirmPressed()) {
                if (storyMode && currentSfx != 3) {
                    playSfx(5);
                }
                stepTimer = 0;
                subState++;
                return;
            }
        } else if (subState >= 2 && subState < 2 + messageCount) {
            if (stepTimer++ > 12 || isConfirmPressed()) {
                if (storyMode && subState < 1 + messageCount) {
                    playSfx(5);
                }
                stepTimer = 0;
                subState++;
                return;
            }
        } else {
            // After the messages, a skip request or message 41 or 45 leads to play state 30;
            // otherwise the turn advances.
            if (skipRequested || messageId == 41 || messageId == 45) {
                setPlayState(30);
                refreshHud();
                return;
            }
            advanceTurn();
        }
    }

    /**
     * Chooses the next play state from the roll count of the current player, which normally rises
     * by 1 per ball, with frames using two slots each.
     */
    private static void advanceTurn() {
        if (gameMode == 2) {
            advanceChallenge();
            return;
        }
        if (gameMode == 3) {
            if (playerCount != 2) {
                advanceStrikeMode();
                return;
            }
            // There is no return here, so the frame logic below still runs and calls setPlayState
            // again.
            if (isSecondPlayerTurn()) {
                setPlayState(10);
            }
        }
        byte rolls = rollCounts[currentPlayer];
        // Shorter games end once the count passes 2*frameTotal+1. Example: frameTotal 5 ends at 12
        // rolls. The last player goes to state 9, anyone else to state 1.
        if (frameTotal < 9 && rolls > 2 * frameTotal + 1) {
            if (currentPlayer == playerCount - 1) {
                setPlayState(9);
                return;
            }
            setPlayState(1);
            return;
        }
        // More than 22 means the tenth frame's slots 18, 20 and 22 are used up. Mode 4 checks
        // frameFlags instead of whether this is the last player.
        if (rolls > 22) {
            if (gameMode == 4 && frameFlags[currentPlayer][8] == 0 || gameMode != 4 && currentPlayer == playerCount - 1) {
                setPlayState(9);
                return;
            }
            setPlayState(1);
            return;
        }
        // In frames 1 to 9 an even count means the frame is done, and an odd count means a second
        // ball. Example: 7 rolls gives 7/2 = 3 < 9 and odd, so state 2.
        if (rolls / 2 < 9) {
            if ((rolls & 1) == 0) {
                if (isSecondPlayerTurn()) {
                    setPlayState(10);
                    return;
                }
                setPlayState(1);
                return;
            }
            setPlayState(2);
            return;
        }
        // 18 means nine frames are done and the tenth has not started.
        if (rolls == 18) {
            if (isSecondPlayerTurn()) {
                setPlayState(10);
                return;
            }
            setPlayState(1);
            return;
        }
        // At 20 the tenth frame's first two balls are done; without bonus rolls the game ends.
        if (rolls == 20 && noBonusRolls) {
            setPlayState(9);
            return;
        }
        // Another tenth-frame ball follows; an empty tenth-frame rack is refilled to all ten pins.
        if (tenthFrameMasks[currentPlayer] == 0) {
            tenthFrameMasks[currentPlayer] = 1023;
        }
        setPlayState(2);
    }

    private static boolean isSecondPlayerTurn() {
        if (playerCount == 2 && currentPlayer == 1) {
            return true;
        }
        return false;
    }

    private static void drawRollResult() {
        // Nothing is drawn while results are skipped; resultPending records that a result is still
        // owed.
        if (skipResults) {
            resultPending = true;
            return;
        }
        drawPinRange(0, 10);
        drawPinDeck();
        drawPlayfield(true);
        // The soft keys are shown only in the cases where updateRollResult still accepts a skip,
        // and not on screen states 8 and 10.
        if (!skipRequested && messageId != 40 && messageId != 41 && gameMode != 2 && screenState != 10 && screenState != 8) {
            drawSoftKeys(menuTexts[4], menuTexts[48]);
        }
        if (gameMode == 2) {
            drawChallengeResult();
            return;
        }
        if (subState == 1) {
            if (messageId >= 0 && messageId != 43) {
                fillPanel(panelColor, 21, 70, 86, 20);
                font.drawString(graphics, gameTexts[messageId], 64, 78, 3);
            }
            if (pinsKnocked > 0) {
                fillPanel(panelColor, 31, 93, 66, 16);
                font.drawString(graphics, new StringBuffer().append("").append(pinsKnocked).toString(), 64, 99, 3);
            }
        } else if (subState >= 2 && subState < 2 + messageCount) {
            // Outside story mode, messages 26, 17 and 35 are passed over by advancing subState
            // from here. Messages 17 and 26 are never drawn as text.
            if (!storyMode && (extraMessages[subState - 2] == 26 || extraMessages[subState - 2] == 17 || extraMessages[subState - 2] == 35)) {
                subState++;
                return;
            }
            if (extraMessages[subState - 2] != 17 && extraMessages[subState - 2] != 26) {
                fillPanel(6231768, 0, 93, 128, 16);
                font.drawString(graphics, gameTexts[extraMessages[subState - 2]], 64, 99, 3);
            }
        }
        resultPending = false;
    }

    /**
     * Any standing pin is a miss and costs a try; clearing the rack is a hit. Each roll adds 1 to
     * the roll count.
     */
    private static void judgeChallengeRoll() {
        if (pinMask != 0) {
            messageId = 40;
            lastRollStrike = false;
            triesLeft--;
        } else {
            messageId = 44;
            lastRollStrike = true;
            playSfx(3);
        }
        rollCounts[currentPlayer]++;
    }

    /**
     * Each roll counts as a whole frame (2 slots). A strike adds 1 to the score and stores 1 in
     * rollPins.
     */
    private static void judgeStrikeRoll() {
        if (pinMask != 0) {
            messageId = 40;
            lastRollStrike = false;
        } else {
            messageId = 44;
            lastRollStrike = true;
            rollPins[currentPlayer][rollIndex] = 1;
            scores[currentPlayer]++;
            playSfx(3);
        }
        rollCounts[currentPlayer] += 2;
    }

    /**
     * Same step timing as updateRollResult but with two fixed panels, each lasting up to 14 calls
     * or until confirm. A hit or a skip then leads to state 30.
     */
    private static void updateChallengeResult() {
        if (subState == 0) {
            stepTimer = 0;
            subState++;
            return;
        }
        if (subState == 1) {
            if (stepTimer++ > 12 || isConfirmPressed()) {
                stepTimer = 0;
                subState++;
                return;
            }
        } else if (subState == 2) {
            if (stepTimer++ > 12 || isConfirmPressed()) {
                stepTimer = 0;
                subState++;
                return;
            }
        } else {
            if (skipRequested || pinMask == 0) {
                setPlayState(30);
                return;
            }
            advanceTurn();
        }
    }

    private static void drawChallengeResult() {
        if (subState == 1) {
            fillPanel(6340313, 21, 70, 86, 20);
            font.drawString(graphics, gameTexts[messageId], 64, 78, 3);
            return;
        }
        // The second panel is shown only after a hit; it puts the reward's text into gameTexts[1]
        // in place of XXXX, or uses gameTexts[2] when rewardId is negative.
        if (subState == 2 && lastRollStrike) {
            String text;
            if (rewardId >= 0) {
                text = replaceText(gameTexts[1], "XXXX", gameTexts[getTextIndex(rewardId * 6)]);
            } else {
                text = gameTexts[2];
            }
            fillPanel(6340313, 21, 70, 86, 20);
            font.drawString(graphics, text, 64, 78, 3);
        }
    }

    private static void advanceChallenge() {
        markerX = -20;
        markerY = -20;
        // A hit scores 5 plus bonusPoints and ends the round. A miss with no tries left ends the
        // round with no points. Otherwise the same round is retried. Play ends after
        // challengeRounds rounds.
        if (lastRollStrike) {
            scores[currentPlayer] += (short) (5 + bonusPoints);
            rollPins[currentPlayer][rollIndex] = (byte) (5 + bonusPoints);
            triesLeft = 2;
            challengeRound++;
            if (challengeRound > challengeRounds - 1) {
                setPlayState(9);
            } else {
                setPlayState(1);
            }
        } else if (triesLeft == 0) {
            triesLeft = 2;
            challengeRound++;
            if (challengeRound > challengeRounds - 1) {
                setPlayState(9);
            } else {
                setPlayState(1);
            }
        } else {
            setPlayState(1);
        }
        // Rounds that end on an odd count are rounded up, so each new round starts on an even
        // slot. Example: a first-try hit leaves 1, which becomes 2.
        if (rollCounts[currentPlayer] % 2 == 1 && triesLeft == 2) {
            rollCounts[currentPlayer]++;
        }
        bonusPoints = 0;
        bonusCombo = 0;
    }

    private static void advanceStrikeMode() {
        // judgeStrikeRoll adds 2 per roll, so with frameTotal 10 play ends once the count passes
        // 21.
        if (rollCounts[playerCount - 1] > 2 * frameTotal + 1) {
            setPlayState(9);
            return;
        }
        setPlayState(1);
    }

    private static void computeFinalResults() {
        finishGame();
        allocateResultTables();
        for (int player = 0; player < playerCount; player++) {
            computePlayerScore(player);
        }
        if (gameMode == 2) {
            // Challenge mode replaces the accuracy column with the score scaled by 100/38.
            // Example: 19 gives 50.
            statTable[0][4] = (short) (scores[0] * 100 / 38);
        }
        computeRanks();
        // Compares player 0's score points with player 1's, so a tie is not a win; with one
        // player, playerWon keeps its previous value.
        if (playerCount > 1) {
            if (pointTable[0][0] > pointTable[1][0]) {
                playerWon = true;
            } else {
                playerWon = false;
            }
        }
        if (storyMode) {
            // Winning a two-player boss match on level 6 always clears the level, records it and
            // unlocks the next stage.
            if (isBossMatch() && playerWon && playerCount == 2 && level == 6) {
                if (!isLevelCleared(stage, level)) {
                    clearedLevels[stage] |= 1 << level;
                    showReward = true;
                }
                recordLevelClear(currentLevelIndex);
                unlockStage(stage + 1);
                levelPassed = true;
            } else {
                if (currentLevelIndex < unlockedLevels) {
                    // The goal index counts 7 levels per stage. Example: stage 2, level 3 gives
                    // 10.
                    levelPassed = checkLevelGoal((stage - 1) * 7 + level);
                } else {
                    levelPassed = false;
                }
                // Challenge games do not count toward games played, experience, perfect games or
                // the high score.
                if (gameMode != 2) {
                    gamesPlayed++;
                    experience += 11;
                    if (scores[0] >= 300) {
                        perfectGames++;
                    }
                    recordHighScore(scores[0]);
                }
                rewardPages = 0;
                if (levelPassed) {
                    if (!isLevelCleared(stage, level)) {
                        clearedLevels[stage] |= 1 << level;
                    }
                    recordLevelClear(currentLevelIndex);
                }
            }
        }
        saveRecords(true);
        subState = 0;
        resetTimers();
        resultTimer = 0;
        if ((gameMode != 1 && gameMode != 4 && gameMode != 3 || ranks[0] == 0) && (gameMode != 2 || triesLeft > 0)) {
            playSfx(-1);
            return;
        }
        playSfx(-1);
    }

    private static void updateResultScreen() {
        if (subState == 0) {
            if (isKeyPressed(262656)) {
                // The reward pages are offered only once, because showReward is cleared here.
                if (storyMode && rewardPages > 0 && showReward) {
                    showReward = false;
                    subState = 2;
                    stepTimer = 0;
                    playSfx(-1);
                    return;
                }
                leaveResultScreen();
                return;
            }
        } else if (subState == 2 && isKeyPressed(262656)) {
            // stepTimer is used as the page index; confirming on the last page leaves the screen.
            if (stepTimer < rewardPages - 1) {
                stepTimer++;
                return;
            }
            leaveResultScreen();
        }
    }

    private static void leaveResultScreen() {
        // The result tables are dropped, so computeFinalResults must allocate them again before
        // the next result screen.
        pointTable = null;
        statTable = null;
        totalScores = null;
        ranks = null;
        setScreenState(50);
        nextState = storyMode ? 105 : arcadeMode ? 20 : 4;
    }

    private static void drawResultScreen() {
        if (subState == 0) {
            if (!backgroundReady) {
                drawBackground(2);
            }
            drawResultBackground();
            backgroundReady = true;
            return;
        }
        if (subState == 2) {
            drawBackground(2);
            fillPanel(526456, 0, 40, 128, 55);
            String text = new StringBuffer().append(menuTexts[0]).append(menuTexts[getStageValue(stage, 0) + 2]).toString();
            font.drawWrapped(graphics, text, 64, 64, 118, 3);
            fillPanel(6340313, -64, 102, 256, 12);
            // blinking prompt
            if (frameCounter % 8 > 2 && !Actor.busy) {
                font.drawString(graphics, menuTexts[52], 64, 106, 3);
            }
        }
    }

    private static void allocateResultTables() {
        pointTable = new short[playerCount][5];
        statTable = new short[playerCount][5];
        totalScores = new int[playerCount];
        ranks = new byte[playerCount];
    }

    // statTable columns: 0 score, 1 spares, 2 strikes, 3 other bonuses, 4 accuracy
    private static void computePlayerScore(int player) {
        int firstRollPins = 0;
        int secondRollPins = 0;
        statTable[player][0] = scores[player];
        statTable[player][2] = 0;
        statTable[player][1] = 0;
        // In strike mode every point is a strike. Accuracy is 10% per strike solo, or 20% with two
        // players, capped at 100. Example: 7 strikes gives 70 solo and 100 in a two-player game.
        if (gameMode == 3) {
            statTable[player][2] = scores[player];
            int accuracy;
            if (playerCount == 1) {
                accuracy = scores[player] * 100 / 10;
            } else {
                accuracy = scores[player] * 100 / 5;
            }
            int cappedAccuracy = minOf(100, accuracy);
            statTable[player][4] = (short) cappedAccuracy;
            // Point weights: score x10, spares x100, strikes x250, other bonuses x50, accuracy
            // x10.
            pointTable[player][0] = (short) (statTable[player][0] * 10);
            pointTable[player][1] = 0;
            pointTable[player][2] = (short) (statTable[player][2] * 250);
            statTable[player][3] = 0;
            pointTable[player][4] = (short) (statTable[player][4] * 10);
            totalScores[player] = 0;
            for (int column = 0; column < 5; column++) {
                totalScores[player] += pointTable[player][column];
            }
            return;
        }
        // A first ball of 10 counts as a strike; otherwise the two balls summing to 10 count as a
        // spare.
        for (int frame = 0; frame < frameTotal; frame++) {
            if (rollPins[player][frame * 2] == 10) {
                statTable[player][2]++;
            } else if (rollPins[player][frame * 2] + rollPins[player][frame * 2 + 1] == 10) {
                statTable[player][1]++;
            }
            firstRollPins += rollPins[player][frame * 2];
            secondRollPins += rollPins[player][frame * 2 + 1];
        }
        // tenth frame with its bonus rolls
        if (frameTotal > 4) {
            // The tenth frame reads slots 18, 20 and 22. Example: 10, 10, 10 adds three strikes;
            // 7, 3, 10 adds a spare and a strike.
            firstRollPins += rollPins[player][18];
            if (rollPins[player][18] == 10) {
                statTable[player][2]++;
                firstRollPins += rollPins[player][20];
                if (rollPins[player][20] == 10) {
                    firstRollPins += rollPins[player][22];
                    statTable[player][2]++;
                    if (rollPins[player][22] == 10) {
                        statTable[player][2]++;
                    }
                } else {
                    secondRollPins += rollPins[player][22];
                    if (rollPins[player][20] + rollPins[player][22] == 10) {
                        statTable[player][1]++;
                    }
                }
            } else {
                secondRollPins += rollPins[player][20];
                if (rollPins[player][18] + rollPins[player][20] == 10) {
                    statTable[player][1]++;
                    if (rollPins[player][22] == 10) {
                        statTable[player][2]++;
                    }
                }
            }
        }
        // First-ball pins count 10/12 and second-ball pins 5/12. Example: first 90, second 30
        // gives 75 + 12 = 87.
        int cappedAccuracy = minOf(100, secondRollPins * 5 / 12 + firstRollPins * 10 / 12);
        statTable[player][4] = (short) cappedAccuracy;
        pointTable[player][0] = (short) (statTable[player][0] * 10);
        pointTable[player][1] = (short) (statTable[player][1] * 100);
        pointTable[player][2] = (short) (statTable[player][2] * 250);
        // Other bonuses are the counted messages that were not strikes or spares.
        statTable[player][3] = (short) (bonusCounts[player] - statTable[player][2] - statTable[player][1]);
        pointTable[player][3] = (short) (statTable[player][3] * 50);
        pointTable[player][4] = (short) (statTable[player][4] * 10);
        totalScores[player] = 0;
        for (int column = 0; column < 5; column++) {
            totalScores[player] += pointTable[player][column];
        }
        if (storyMode && player == 0 && bestScore < totalScores[0]) {
            bestScore = totalScores[0];
        }
    }

    /**
     * Example: scores 150, 180, 150 give ranks 1, 0, 1.
     */
    private static void computeRanks() {
        for (int player = 0; player < playerCount; player++) {
            ranks[player] = 0;
            short score = scores[player];
            for (int other = 0; other < playerCount; other++) {
                if (other != player && score < scores[other]) {
                    ranks[player]++;
                }
            }
        }
    }

    private static void resetTimers() {
        stepTimer = 0;
        pinDeadline = 0L;
        nextState = 0;
    }
}
