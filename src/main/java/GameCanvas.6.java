/*
 * Runs a ten-pin bowling game on a 128×128 canvas, keeping all game state in static fields that
 * every update and draw method shares. Each screen is a pair of methods: an update that advances
 * `phase`, `timer` and positions, and a draw that paints the result. `setMode` moves play between
 * screens. A turn runs from the intro slide and the turn banner (set up by `beginTurn`), through
 * sideways positioning, the power meter or the swinging aim line, to `launchBall`, which turns the
 * chosen power and direction into a velocity. `screenDrawn` tells draw methods whether the whole
 * scene must be repainted or only the parts that changed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Sub-step within the current screen; `updateTurnIntro` treats values 0 to 3 as camera pan,
     * slide-in, hold and slide-out.
     */
    public static int phase;
    /**
     * Drawing target used by every draw method; the clip is changed and set back to the full
     * 128×128 screen around partial redraws.
     */
    public static Graphics graphics;
    public static int tickCount;
    /**
     * Tick counter for the current phase; `startRound` sets it to -1 so the first post-increment
     * reads -1.
     */
    public static int timer;
    public static boolean initialized;
    public static Image bufferImage;
    public static SpriteSheet font;
    public static SpriteSheet[] sheets = new SpriteSheet[14];
    public static int screen;
    public static boolean roundStart = true;
    public static int soundMode = 1;
    public static int vibraMode = 1;
    public static int menuIndex;
    public static int cursorX;
    public static int cursorY;
    public static boolean autoPlay = false;
    /**
     * Sixteen colours, one per nested band of the versus banner in `drawTurnIntro`, from the outer
     * band inward.
     */
    public static int[] bannerColors = {15845863, 15645664, 15445466, 15245267, 14979790, 14779592, 14579393, 14379195, 14113717,
            13848238, 13648041, 13447843, 12529560, 11611276, 10758274, 9905271};
    public static boolean paintPending;
    public static int turnTimer;
    public static short[] highScores = new short[10];
    public static int experience;
    public static byte[] saveData;
    public static int opponentIndex;
    public static boolean roundOver;
    public static boolean tournamentMode;
    public static byte[] settings = new byte[3];
    public static int opponent;
    /**
     * Current x of the two portraits in the two-player versus banner.
     */
    public static short[] slideX = new short[2];
    public static String[] playerNames;
    public static int gameType;
    public static int playerCount;
    public static byte[] playerCharacters = new byte[4];
    public static boolean bonusActive;
    public static int shotCount;
    public static int roundNumber;
    public static int lastScore;
    public static int bestScore;
    public static int cameraX;
    public static int cameraY;
    public static int laneOffset;
    public static int laneLength;
    public static int spinX;
    public static int spinY;
    public static int spinSpeed;
    public static int perspective;
    public static int ballHeight;
    public static int scrollOffset = 0;
    public static int targetX;
    public static int targetY;
    public static int laneColor = 5060020;
    /**
     * Ten-bit mask of standing pins; 1023 has all ten bits set, a full rack.
     */
    public static int pinsStanding = 1023;
    public static int menuSelection;
    // x and distance of each of the ten pins
    public static int[] pinLayout = {0, 1680, -18, 1720, 18, 1720, -36, 1760, 0, 1760, 36, 1760, -54, 1800, -18, 1800, 18,
            1800, 54, 1800};
    /**
     * Ball position as x, distance down the lane and height; `launchBall` runs x and distance
     * through `toFixed`.
     */
    public static int[] ballPos;
    public static int[] ballVelocity;
    public static int currentPlayer;
    public static int frameNumber;
    /**
     * Per player, the next free slot in that player's row of `rollScores`.
     */
    public static byte[] rollIndex = new byte[4];
    public static int[] pinMasks = new int[4];
    /**
     * Up to 28 roll results per player for up to four players.
     */
    public static byte[][] rollScores = new byte[4][28];
    public static short[] totalScores = new short[4];
    /**
     * Per-frame totals for the first two players, indexed by roll slot shifted right by one.
     */
    public static byte[][] frameScores = new byte[2][10];
    public static int playerStrength;
    public static int playerControl;
    public static int throwPower;
    /**
     * Power meter value; in player control it swings by `powerStep` between 0 and 105.
     */
    public static int powerMeter;
    public static int powerStep;
    public static int aimStep;
    public static int aimPosition;
    public static boolean powerCapped = false;
    public static int rollTicks;
    public static int hitCount;
    /**
     * Aim direction from `normalizeDirection`; x also carries a factor of `directionScale`, which
     * readers divide back out.
     */
    public static int aimDirX;
    public static int aimDirY;
    public static int curveX = 0;
    public static int curveY = 0;
    public static AnimatedSprite hintSprite;
    public static AnimatedSprite bowlerSprite;
    public static AnimatedSprite armSprite;
    public static boolean movingLeft;
    public static boolean movingRight;
    public static AnimatedSprite meterSprite;
    public static AnimatedSprite pinSprite;
    public static AnimatedSprite laneSprite;
    public static int hintStage;
    public static int throwCount = 0;
    public static boolean practiceMode = false;
    public static int moveSpeed = 3;
    public static int viewMode = 2;
    public static int idleTicks = 0;
    /**
     * False forces the next draw call to repaint background, lane and scoreboard instead of only
     * the changing parts.
     */
    public static boolean screenDrawn = false;
    public static int markerX;
    public static int markerY;
    public static int laneLeft;
    public static int laneRight;
    public static int playerColor = 6340313;
    public static int laneTop;
    public static int pinsBefore;
    public static int laneBottom;
    public static int ballFrame;
    public static int lastPower;
    public static int throwDirX;
    public static int throwDirY;
    public static int spinAmount;
    public static int rollDistance;
    public static boolean soundPlaying;
    public static int selectedItem = -1;
    public static boolean challengeMode;
    public static short[][] pinSetups;
    public static int directionScale;
    /**
     * Output of `project`: callers read these right after each projection, so a second projection
     * overwrites the first.
     */
    public static int screenX;
    public static int screenY;
    public static int cpuTargetX;
    public static int cpuPower;
    public static boolean fastComputer;
    /**
     * Zero until the key hints have been shown once; while zero, hint digits and hint sprites are
     * drawn.
     */
    public static int hintsShown;
    public static String[] texts;

    /**
     * Advances the round intro. Phase 0 eases the camera toward zero: a coordinate steps by 2
     * until it is within 2, then by 1, so cameraY = -5 goes -3, -1, 0. A skip key press cuts this
     * short. Two-player games then slide the portraits in; others start the round at once. Phase 2
     * holds until `timer` passes 15, then starts the round, or goes to phase 3 when `findOpponent`
     * returns -1. Phase 3 slides the portraits out and returns to the menu.
     */
    private static void updateTurnIntro() {
        if (phase == 0) {
            screenDrawn = false;
            if (cameraY < 0) {
                cameraY += cameraY + 2 > 0 ? 1 : 2;
            } else {
                cameraY = 0;
            }
            if (cameraX < 0) {
                cameraX += cameraX + 2 > 0 ? 1 : 2;
            } else if (cameraX > 0) {
                cameraX--;
            }
            if (cameraX == 0 && cameraY == 0 || skipPressed()) {
                if (playerCount == 2) {
                    startSlideIn();
                    return;
                }
                startRound();
                return;
            }
        } else if (phase == 1) {
            screenDrawn = false;
            int done = 0;
            // Portrait 1 starts at 0 and moves 15 per tick, so it passes 98 after 7 ticks (105);
            // portrait 0 ends at 128 - 105 = 23.
            if (playerCount == 2) {
                slideX[0] -= 15;
                slideX[1] += 15;
                if (slideX[1] >= 98) {
                    done = 1;
                }
            }
            if (done != 0) {
                phase = 2;
                return;
            }
        } else if (phase == 2) {
            if (timer++ > 15) {
                timer = 0;
                if (findOpponent() == -1) {
                    phase = 3;
                    return;
                }
                startRound();
                return;
            }
        } else if (phase == 3) {
            screenDrawn = false;
            int done = 0;
            if (playerCount == 2) {
                slideX[0] -= 15;
                slideX[1] += 15;
                // From 23 the left portrait reaches 8, -7, -22, -37, -52, so the slide-out takes 5
                // ticks.
                if (slideX[0] < -50) {
                    done = 1;
                }
            }
            if (done != 0) {
                leaveToMenu();
            }
        }
    }

    /**
     * Puts the portraits at opposite edges, so they cross toward each other in phase 1.
     */
    private static void startSlideIn() {
        phase = 1;
        if (playerCount == 2) {
            slideX[0] = 128;
            slideX[1] = 0;
        }
    }

    /**
     * Returns -1 outside tournament mode; otherwise asks `findNextOpponent` with the current
     * `opponentIndex` and 20.
     */
    private static int findOpponent() {
        int index = 0;
        int next;
        if (tournamentMode) {
            next = findNextOpponent(opponentIndex, 20);
        } else {
            next = -1;
        }
        return next;
    }

    /**
     * Ends in the menu when no opponent remains; otherwise clears round flags and rewinds phase
     * and timers for a new intro.
     */
    private static void startRound() {
        opponent = findOpponent();
        if (opponent == -1) {
            leaveToMenu();
            return;
        }
        roundOver = false;
        roundStart = true;
        timer = -1;
        phase = 0;
        turnTimer = 0;
    }

    private static void leaveToMenu() {
        setMode(1);
    }

    /**
     * Bands of height 32 - 2i start at row 44 + i, so each sits inside the previous one, all
     * centred on row 60 and narrowing to 2 rows at i = 15.
     */
    private static void drawTurnIntro() {
        if (!screenDrawn) {
            drawBackground(2);
        }
        if (phase >= 1 && phase <= 3 && playerCount > 1) {
            for (int i = 0; i < 16; i++) {
                graphics.setColor(bannerColors[i]);
                graphics.fillRect(0, 44 + i, 128, 32 - i * 2);
            }
            // Player 0 is drawn with portrait variant 1 and player 1 with variant 0, the same
            // mapping `drawTurnBanner` uses.
            drawPortrait(1, playerCharacters[0], slideX[0] - 13, 46);
            drawPortrait(0, playerCharacters[1], slideX[1] - 13, 46);
        }
        if (phase == 2) {
            // Palette 1 is for the banner text only and is set back to 0 so later font drawing is
            // unaffected.
            font.setPalette(1);
            font.drawString(graphics, texts[54], 64, 57, 3);
            font.setPalette(0);
        }
        screenDrawn = true;
    }

    /**
     * Chooses who throws next and rebuilds the pin rack. With several players the turn normally
     * rotates. Game type 4 instead decides each odd throw count from the last two rolls of players
     * 0 and 1. The higher pair sum wins; on equal sums the higher earlier roll wins, and a full
     * tie just rotates. The chosen player then takes the turn and gets 10 added to that frame and
     * to the total. Example: 7+2 against 8+1 ties at 9, and 7 < 8 makes player 1 the winner. The
     * player's strength and control come from character stats 2 and 3.
     */
    private static void beginTurn() {
        playerColor = 6340313;
        if (playerCount > 1) {
            if (gameType != 4) {
                currentPlayer++;
                currentPlayer %= playerCount;
            } else {
                throwCount++;
                if (currentPlayer != -1 && throwCount % 2 == 1) {
                    // Reads slots `roll` and `roll - 1`, so at least two rolls must already be
                    // recorded for this player.
                    int roll = rollIndex[currentPlayer] - 1;
                    int firstSum = rollScores[0][roll] + rollScores[0][roll - 1];
                    int secondSum = rollScores[1][roll] + rollScores[1][roll - 1];
                    if (firstSum == secondSum) {
                        if (rollScores[0][roll - 1] != rollScores[1][roll - 1]) {
                            currentPlayer = rollScores[0][roll - 1] < rollScores[1][roll - 1] ? 1 : 0;
                        } else {
                            currentPlayer++;
                            currentPlayer %= playerCount;
                        }
                    } else {
                        currentPlayer = firstSum < secondSum ? 1 : 0;
                    }
                    frameScores[currentPlayer][roll >> 1] += 10;
                    totalScores[currentPlayer] += 10;
                } else {
                    currentPlayer++;
                    currentPlayer %= playerCount;
                }
            }
            playerColor = currentPlayer == 0 ? 6340313 : 6231768;
            playerStrength = characterStat(playerCharacters[currentPlayer], 2);
            playerControl = characterStat(playerCharacters[currentPlayer], 3);
            if (bonusActive && currentPlayer == 0) {
                // Integer division: experience 100 adds 600 / 200 = 3 control, and experience 33
                // adds 0.
                playerControl += experience * 6 / 200;
            }
        }
        resetPins();
        if (gameType == 2) {
            if (challengeMode) {
                loadChallenge(roundNumber);
                applyChallenge();
            }
        } else {
            if (gameType == 3) {
                if (currentPlayer == 0) {
                    int setup;
                    // Two roll slots per frame pick the setup row; frames past 4 wrap, so
                    // rollIndex 14 gives 7 and then row 2.
                    if ((setup = rollIndex[currentPlayer] >> 1) > 4) {
                        setup -= 5;
                    }
                    int pick = randomRange(0, pinSetups[setup].length);
                    // Set only on player 0's turn and copied to both masks, so player 1 faces the
                    // same pins.
                    pinsStanding = pinSetups[setup][pick];
                    pinMasks[0] = pinsStanding;
                    pinMasks[1] = pinsStanding;
                }
            } else {
                pinMasks[currentPlayer] = 1023;
            }
            if (practiceMode) {
                loadChallenge(frameNumber % 5);
                applyChallenge();
            }
            setupPins();
        }
        resetBall();
        timer = 0;
        screenDrawn = false;
    }

    private static void updateTurnBanner() {
        // The banner stays for a fixed number of ticks; with `fastComputer` set, the computer's
        // turn skips straight to positioning.
        if (timer++ > 15 || fastComputer && currentPlayer == 1) {
            setMode(2);
        }
    }

    private static void drawTurnBanner() {
        drawBackground(2);
        drawLane(false);
        drawPanel(0, 59, 128);
        if (currentPlayer == 0) {
            drawPortrait(1, playerCharacters[currentPlayer], 6, 64);
        } else {
            drawPortrait(0, playerCharacters[currentPlayer], 6, 64);
        }
        font.drawString(graphics, playerName(currentPlayer).trim(), 80, 66, 17);
        // Challenge games number by round, others by frame; both are stored from 0 and shown from
        // 1.
        int frame = gameType == 2 ? roundNumber + 1 : frameNumber + 1;
        font.drawString(graphics, new StringBuffer().append(texts[0]).append(" ").append(frame).toString(), 80, 83, 17);
        drawScoreboard();
    }

    /**
     * Modes 3 and 4 only switch the bowler and arm to their standing animations. Mode 20 leaves
     * everything alone. Every other mode fully prepares a throw: rack, ball, walk-in animation 4,
     * and a snapshot of the standing pins in `pinsBefore`. On the computer's turn it also computes
     * a target and power.
     */
    private static void onModeChange(int mode) {
        if (mode == 20) {
            return;
        }
        if (mode == 3) {
            bowlerSprite.setAnimation(3);
            armSprite.setAnimation(1);
            return;
        }
        if (mode == 4) {
            bowlerSprite.setAnimation(3);
            armSprite.setAnimation(1);
            return;
        }
        prepareThrow();
        resetPins();
        setupPins();
        resetBall();
        bowlerSprite.setAnimation(4);
        armSprite.setAnimation(2);
        pinsBefore = pinsStanding;
        if (isComputerTurn()) {
            computeCpuThrow();
        }
    }

    /**
     * Moves the bowler sideways before the throw, doing nothing until the walk-in animation has
     * looped twice. The computer steps toward `cpuTargetX` and counts as arrived once within one
     * step. The player uses the left and right keys. Speed starts at 3 and grows by 2 per held
     * tick up to 10, so holding left from 0 gives -3, -8, -15, -24, -34, and so on. Three idle
     * ticks in a row switch to mode 4.
     */
    private static void updatePositioning() {
        if (bowlerSprite.animation == 4 && bowlerSprite.hasLooped(2)) {
            bowlerSprite.setAnimation(3);
            armSprite.setAnimation(1);
        }
        if (bowlerSprite.animation == 4) {
            return;
        }
        viewMode = 2;
        movingLeft = false;
        movingRight = false;
        int arrived = 0;
        if (isComputerTurn()) {
            if (Math.abs(ballPos[0] - cpuTargetX) <= Math.abs(moveSpeed)) {
                arrived = 1;
            } else if (ballPos[0] > cpuTargetX) {
                movingLeft = true;
            } else if (ballPos[0] < cpuTargetX) {
                movingRight = true;
            }
        } else if (isKeyDown(260)) {
            movingLeft = true;
        } else if (isKeyDown(1032)) {
            movingRight = true;
        }
        if (movingLeft) {
            idleTicks = 0;
            viewMode = 2;
            ballPos[0] -= moveSpeed;
            moveSpeed += 2;
            if (moveSpeed > 10) {
                moveSpeed = 10;
            }
        } else if (movingRight) {
            idleTicks = 0;
            viewMode = 2;
            ballPos[0] += moveSpeed;
            moveSpeed += 2;
            if (moveSpeed > 10) {
                moveSpeed = 10;
            }
        } else {
            moveSpeed = 3;
            idleTicks++;
            if (idleTicks > 2) {
                setMode(4);
                idleTicks = 0;
            }
        }
        // The bowler is kept within ±60 lane units; the arrow for a side is hidden when that limit
        // is reached.
        if (ballPos[0] > 60) {
            ballPos[0] = 60;
            viewMode = 2;
        } else if (ballPos[0] < -60) {
            ballPos[0] = -60;
            viewMode = 2;
        }
        if (isComputerTurn()) {
            // On arrival the computer snaps exactly to its target and uses `cpuPower` directly,
            // skipping the meter and aim screens.
            if (arrived != 0) {
                ballPos[0] = cpuTargetX;
                ballPos[1] = 0;
                powerMeter = cpuPower;
                computePower(powerMeter);
                checkOverpower(powerMeter);
                prepareRelease();
                pollInput();
                setMode(6);
            }
        } else if (isKeyPressed(131072)) {
            setMode(20);
            screenDrawn = false;
        }
        // The camera pans against the ball: x = 60 gives -180 / 7, which truncates to -25.
        cameraX = -ballPos[0] * 3 / 7;
    }

    /**
     * Frame 12 is the left arrow and 13 the right; row 1 is the pressed look.
     */
    private static void drawArrow(int left, int pressed, int x, int y) {
        sheets[4].drawFrame(graphics, left == 1 ? 12 : 13, pressed == 1 ? 1 : 0, x, y, 0, 0, 0);
    }

    private static void drawPositioning() {
        if (!screenDrawn) {
            graphics.setClip(0, 0, 128, 128);
        }
        drawBackground(viewMode);
        drawLane(false);
        if (!isComputerTurn()) {
            drawLaneGuide();
        }
        // Projects the ball onto the screen; the bowler, the arrows and the hint digits are all
        // placed from the resulting `screenX`/`screenY`.
        project(ballPos[0], ballPos[1], 0);
        bowlerSprite.draw(graphics, screenX, screenY);
        armSprite.draw(graphics, screenX, screenY);
        if (!isComputerTurn() && bowlerSprite.animation != 4) {
            if (ballPos[0] > -60) {
                drawArrow(1, movingLeft ? 1 : 0, screenX, screenY - 15);
            }
            if (ballPos[0] < 60) {
                drawArrow(0, movingRight ? 1 : 0, screenX, screenY - 15);
            }
            if (hintsShown == 0) {
                if (ballPos[0] > -60) {
                    font.drawString(graphics, "4", screenX - 36, screenY - 15 - 14, 33);
                }
                if (ballPos[0] < 60) {
                    font.drawString(graphics, "6", screenX + 36, screenY - 15 - 14, 33);
                }
            }
        }
        drawScoreboard();
        screenDrawn = true;
    }

    // Dashed guide line straight down the lane from the ball
    private static void drawLaneGuide() {
        // Projects points at 140, 210, 315, 472, 708, 1062 and 1593 units ahead, each 1.5 times
        // the last; only the farthest row and its x bound the guide. The span from the near row to
        // that far row is cut into tenths. Every other tenth is filled, giving five dashes that
        // taper from 6 px wide toward a point.
        graphics.setColor(255);
        int distance = 140;
        project(ballPos[0], ballPos[1] + 140, 0);
        int left = screenX - 3;
        int right = screenX + 3;
        int startY = screenY;
        int[] rows = new int[7];
        int endX = 0;
        for (int i = 0; i < 7; i++) {
            project(ballPos[0], ballPos[1] + distance, 0);
            rows[i] = screenY;
            endX = screenX;
            distance += distance >> 1;
        }
        int step = (startY - rows[6]) / 10;
        for (int i = 0; i < 10; i += 2) {
            for (int y = startY - i * step; y > startY - (i + 1) * step; y--) {
                drawSpanLine(y, left, startY, right, endX, rows[6]);
            }
        }
    }

    /**
     * The meter restarts at empty and rising by 7, with the windup animations.
     */
    private static void resetPowerMeter() {
        throwPower = 0;
        powerMeter = 0;
        powerStep = 7;
        powerCapped = false;
        bowlerSprite.setAnimation(5);
        armSprite.setAnimation(3);
    }

    /**
     * Meters above 69 are capped. A capped value below 83 is treated as 69, while 83 and above
     * pass through. The result is `toFixed` of the value divided by 101, then doubled, and is also
     * kept in `lastPower`.
     */
    private static void computePower(int value) {
        if (powerMeter > 69) {
            powerCapped = true;
        } else {
            powerCapped = false;
        }
        if (powerCapped && value < 83) {
            throwPower = toFixed(69) / 101 * 2;
        } else {
            throwPower = toFixed(value) / 101 * 2;
        }
        lastPower = throwPower;
    }

    /**
     * Above 100 the throw direction is forced sideways, toward the side of the lane the ball is
     * on.
     */
    private static boolean checkOverpower(int value) {
        if (value > 100) {
            if (ballPos[0] >= 0) {
                aimDirX = 128;
            } else {
                aimDirX = -128;
            }
            aimDirY = 64;
            return true;
        }
        return false;
    }

    /**
     * In phase 0 the meter climbs 0, 7, …, 98, 105, reverses once it reaches 101, and falls back
     * to 0. The throw key locks it, capped at 85, and moves to phase 1. Phase 1 shows the key
     * hints the first time, then launches on its second tick.
     */
    private static void updatePowerMeter() {
        screenDrawn = false;
        pollInput();
        if (phase == 0) {
            powerMeter += powerStep;
            if (powerStep > 0) {
                if (powerMeter >= 101) {
                    powerStep = -7;
                }
            } else if (powerMeter <= 0) {
                powerStep = 7;
            }
            if (isKeyPressed(262656)) {
                if (powerMeter > 85) {
                    powerMeter = 85;
                }
                computePower(powerMeter);
                playSound(5);
                phase++;
                timer = 0;
                return;
            }
        } else {
            if (hintsShown == 0) {
                hintsShown = 1;
                showKeyHints(true);
                // Repaints the small lane area under the hint graphic to erase it once hints have
                // been shown.
                graphics.setClip(63, 76, 21, 15);
                redrawLane();
                graphics.setClip(0, 0, 128, 128);
            }
            screenDrawn = false;
            if (timer++ > 0) {
                if (checkOverpower(powerMeter)) {
                    // A meter over 100 doubles the power on top of the forced sideways direction.
                    computePower(powerMeter * 2);
                }
                // The aim vector is copied into the throw direction only after the mode switch.
                setMode(6);
                throwDirX = aimDirX;
                throwDirY = aimDirY;
            }
        }
    }

    private static void drawPowerMeter() {
        if (!screenDrawn) {
            drawBackground(2);
            drawLane(false);
            drawScoreboard();
        }
        if (phase == 0) {
            drawPowerBar(false);
        } else {
            drawPowerBar(false);
        }
        if (!screenDrawn) {
            project(ballPos[0], ballPos[1], 0);
            bowlerSprite.draw(graphics, screenX, screenY);
            armSprite.draw(graphics, screenX, screenY);
        }
        // Keeps repainting the full scene every tick until the windup animation has looped twice.
        if (bowlerSprite.hasLooped(2)) {
            screenDrawn = true;
            return;
        }
        screenDrawn = false;
    }

    /**
     * Draws the meter frame, then the fill clipped to the bar height 52·meter/101, growing upward
     * from row 76. Meter 50 gives height 25 and no overflow. Meter 105 gives height 54, so the 4
     * rows above 50 are drawn again from row 70 to 74. Nothing is drawn while `powerCapped` is
     * set. With `blink` true, the fill is skipped on odd ticks.
     */
    private static void drawPowerBar(boolean blink) {
        if (powerCapped) {
            return;
        }
        if (hintsShown == 0 && hintStage == 3) {
            graphics.setClip(69, 76, 21, 15);
            redrawLane();
            graphics.setClip(0, 0, 128, 128);
            hintSprite.drawFrame(graphics, 11, 64, 76);
        }
        meterSprite.drawFrame(graphics, 4, 112, 24);
        if (blink && (tickCount & 1) == 1) {
            return;
        }
        int height;
        int lower = (height = 52 * powerMeter / 101) > 50 ? 50 : height;
        int overflow = height - lower;
        int overflowTop = 74 - overflow;
        graphics.setClip(112, 76 - height, 20, height);
        meterSprite.drawFrame(graphics, 5, 112, 24);
        graphics.setClip(0, 0, 128, 128);
        graphics.setClip(112, overflowTop, 128, overflow);
        meterSprite.drawFrame(graphics, 5, 112, 24);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * The swing step is 7 - (2·control - 2), held to at least 7, so control 0 gives 9 and any
     * higher control gives 7. The aim point moves linearly across the lane as `aimPosition` goes
     * from 0 to 64. It is centred at 32 and aimed at distance 1700, just past the head pin at
     * 1680.
     */
    private static void initAiming() {
        aimStep = 7;
        aimStep -= playerControl * 2 - 2;
        if (aimStep < 7) {
            aimStep = 7;
        }
        aimPosition = 64 - aimStep;
        aimDirX = fromFixed(-160 * aimPosition + (64 - aimPosition) * 160) - ballPos[0];
        aimDirY = 1700 - ballPos[1];
        normalizeDirection();
    }

    /**
     * Turns the aim vector into a fixed-point unit direction. x is multiplied by `directionScale`
     * before dividing by the length, so x keeps that extra factor.
     */
    private static void normalizeDirection() {
        int lengthSquared;
        int length = sqrt(lengthSquared = squaredLength(aimDirX, aimDirY));
        aimDirX *= directionScale;
        aimDirX = toFixed(aimDirX) / length;
        aimDirY = toFixed(aimDirY) / length;
    }

    // Horizontal line at row y between two edges converging from (x1|x2, y1) towards (endX, endY)
    private static void drawSpanLine(int y, int x1, int y1, int x2, int endX, int endY) {
        // Linear interpolation: at y1 the line spans x1 to x2, and at endY both ends meet at endX.
        // For example x1 = 10, x2 = 16, y1 = 100, endX = 40, endY = 40 gives 25 to 28 at y = 70.
        int left = (x1 * (endY - y1) + (endX - x1) * (y - y1)) / (endY - y1);
        int right = (x2 * (endY - y1) + (endX - x2) * (y - y1)) / (endY - y1);
        graphics.drawLine(left, y, right, y);
    }

    /**
     * Phase 0 swings the aim point back and forth each tick. The throw key moves to mode 3; left
     * or right returns to positioning. The step reverses once the position passes 64 or reaches 0,
     * so from 57 with step 7 it goes 64, 71, then back to 64. In the later phase the throw
     * launches after 5 more ticks, copying the aim into the throw direction.
     */
    private static void updateAiming() {
        screenDrawn = false;
        pollInput();
        if (phase == 0) {
            if (isKeyPressed(262656)) {
                setMode(3);
                return;
            }
            if (!isKeyPressed(260) && !isKeyPressed(1032)) {
                if (isKeyPressed(131072)) {
                    setMode(20);
                    screenDrawn = false;
                }
            } else {
                setMode(2);
                idleTicks = ballPos[0];
            }
            aimPosition += aimStep;
            if (aimPosition > 64) {
                aimStep *= -1;
            } else if (aimPosition <= 0) {
                aimStep *= -1;
            }
            aimDirX = fromFixed(-160 * aimPosition + (64 - aimPosition) * 160) - ballPos[0];
            aimDirY = 1700 - ballPos[1];
            normalizeDirection();
            return;
        }
        if (timer++ > 5) {
            setMode(6);
            throwDirX = aimDirX;
            throwDirY = aimDirY;
        }
    }

    private static void drawAiming() {
        if (!screenDrawn) {
            drawBackground(2);
            drawLane(false);
        } else {
            // On partial redraws only the lane band from row 64 to row 112 is repainted, plus
            // challenge info when relevant.
            graphics.setClip(0, 64, 128, 48);
            redrawLaneFar();
            if (challengeMode || practiceMode) {
                drawChallengeInfo();
            }
        }
        // After the aim is confirmed the line is drawn only on odd ticks, so it flashes.
        if (phase == 0 || (timer & 1) == 1) {
            project(ballPos[0], ballPos[1], 0);
            int startX = screenX;
            int startY = screenY;
            // Projects a point 1820 units along the aim, dividing x by `directionScale` to undo
            // the factor from `normalizeDirection`. The screen offset to it becomes fixed-point
            // per-step increments scaled by `perspective`.
            project(ballPos[0] + fromFixed(1820 * aimDirX / directionScale), ballPos[1] + fromFixed(1820 * aimDirY), 0);
            int stepX = toFixed(screenX - startX) * 2 / perspective / 3;
            int stepY = toFixed(screenY - startY) / perspective + 0;
            int baseX = toFixed(startX) + 40 * stepX;
            int baseY = toFixed(startY) + 40 * stepY + toFixed(22);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(255);
            int offset = 0;
            int centerX;
            int left = (centerX = fromFixed(baseX + 0 * stepX)) - 1;
            int right = centerX + 1;
            int top = fromFixed(baseY + 0 * stepY);
            int[] rows = new int[9];
            int endX = 0;
            // Samples nine rows, 6 steps apart, starting 40 steps out. The last row's x is where
            // the dashed line tapers to, pushed 4 px right or 3 px left.
            for (int i = 0; i < 9; i++) {
                rows[i] = fromFixed(baseY + offset * stepY);
                endX = fromFixed(baseX + offset * stepX);
                offset += 6;
            }
            if (endX > startX) {
                endX += 4;
            } else if (endX < startX) {
                endX -= 3;
            }
            // Fills the gaps between rows 0–1, 2–3, 4–5 and 6–7, giving four dashes that narrow
            // from 2 px wide at the top.
            for (int i = 0; i < 8; i += 2) {
                for (int y = rows[i]; y > rows[i + 1]; y--) {
                    drawSpanLine(y, left, top, right, endX, rows[8]);
                }
            }
        }
        if (!screenDrawn) {
            project(ballPos[0], ballPos[1], 0);
            bowlerSprite.draw(graphics, screenX, screenY);
            armSprite.draw(graphics, screenX, screenY);
            // Remembers where the bowler was drawn so the hint overlay can be erased and redrawn
            // there on later partial frames.
            markerX = screenX - 9;
            markerY = screenY - 12;
        }
        if (hintsShown == 0) {
            graphics.setClip(markerX, markerY, 18, 12);
            redrawLaneFar();
            graphics.setClip(0, 0, 128, 128);
            project(ballPos[0], ballPos[1], 0);
            bowlerSprite.draw(graphics, screenX, screenY);
            armSprite.draw(graphics, screenX, screenY);
            hintSprite.drawFrame(graphics, 10, markerX, markerY - 10);
        }
        if (!screenDrawn) {
            drawScoreboard();
            screenDrawn = true;
        }
        if (!isComputerTurn() && bowlerSprite.animation != 4) {
            if (ballPos[0] > -60) {
                drawArrow(1, movingLeft ? 1 : 0, screenX, screenY - 15);
            }
            if (ballPos[0] < 60) {
                drawArrow(0, movingRight ? 1 : 0, screenX, screenY - 15);
            }
            if (hintsShown == 0) {
                if (ballPos[0] > -60) {
                    font.drawString(graphics, "4", screenX - 36, screenY - 15 - 14, 33);
                }
                if (ballPos[0] < 60) {
                    font.drawString(graphics, "6", screenX + 36, screenY - 15 - 14, 33);
                }
            }
        }
    }

    /**
     * Clears the per-roll distance, curve and hit counters and starts the throw animations.
     */
    private static void resetRoll() {
        rollTicks = 0;
        rollDistance = 0;
        curveY = 0;
        curveX = 0;
        hitCount = 0;
        bowlerSprite.setAnimation(2);
        armSprite.setAnimation(0);
    }

    /**
     * Runs the position through `toFixed` and starts at height 0. Power is scaled by strength out
     * of 5: strength 5 leaves it unchanged and 3 gives 60%. Speed is 500 plus
     * `fromFixed(1500·power)`, multiplied by each direction component (x divided by
     * `directionScale`), then by 4.
     */
    private static void launchBall() {
        ballPos[0] = toFixed(ballPos[0]);
        ballPos[1] = toFixed(ballPos[1]);
        ballPos[2] = 0;
        curveY = 0;
        curveX = 0;
        throwPower = throwPower * playerStrength / 5;
        ballVelocity[0] = 4 * fromFixed((500 + fromFixed(1500 * throwPower)) * aimDirX / directionScale);
        ballVelocity[1] = 4 * fromFixed((500 + fromFixed(1500 * throwPower)) * aimDirY);
        ballVelocity[2] = 0;
    }
}
