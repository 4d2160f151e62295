/*
 * Runs the whole game as a single full-screen MIDP canvas driven by a screen-state machine. run()
 * paces frames to about 62 ms, requests a repaint and re-queues itself with callSerially, so it
 * keeps the loop going. paint() polls keys, dispatches on currentScreen to that screen's update
 * and draw routine, and then clears the released-key state. setState() switches screens and runs
 * each screen's entry actions. Loading is spread across frames: updateIntro, updateLoading and
 * loadMenuStep each do one step per call and keep their position in loadStep or progressStep. While
 * a .pak stream is open, its chunks must be read or skipped strictly in table order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
  /**
   * Screen id that paint() dispatches on; change it only through setState so the entry actions
   * run.
   */
  public static int currentScreen = 0;
  /**
   * Holds the screen that was active before the last setState call.
   */
  public static int previousScreen = -1;
  public static int subScreen;
  public static Graphics graphics;
  public static GameCanvas instance;
  /**
   * Counts run() iterations, one per frame, and drives blinking and the banner index.
   */
  public static int frameCounter;
  /**
   * Per-screen frame counter; setState resets it to 0, except when the move is into or out of
   * screen 8.
   */
  public static int phase;
  public static int screenTimer;
  /**
   * Once set, the next run() call shuts the application down instead of scheduling another frame.
   */
  public static boolean quitRequested;
  /**
   * While set, paint() draws nothing and only re-queues run().
   */
  public static boolean paused;
  public static Image logoImage;
  public static Sprite textRenderer;
  /**
   * Sprite slots filled by chunk position: 2.pak fills from slot 0, 4.pak from slot 7 and 5.pak
   * from slot 12, and drawBackground paints slot 13. A pak with more chunks than its remaining
   * slots overflows the array.
   */
  public static Sprite[] spriteSheets = new Sprite[14];
  public static Image[] images;
  /**
   * Step index shared by updateIntro and updateLoading; entering screens 3, 6 or 50 resets it to
   * 0.
   */
  public static int loadStep;
  /**
   * Start time of the current frame, used by run() to work out how long to sleep.
   */
  public static long frameStartTime = 0L;
  public static long frameEndTime = 0L;
  public static long sleepTime = 0L;
  /**
   * Time of the last painted frame; a gap of more than 4 s between paints triggers the hide/show
   * notification replay in paint().
   */
  public static long lastPaintTime = 0L;
  /**
   * Stays -1 until playMenuMusic manages to start sound 0.
   */
  public static long musicStartTime = -1L;
  public static boolean needRedraw = true;
  public static boolean optionsFromPause = false;
  public static int helpPage = 0;
  public static String[] menuLabels = new String[7];
  public static short[] labelOffsets = new short[7];
  public static int cursorPos = 0;
  public static int difficulty2 = 2;
  public static int levelIndex;
  public static int unlockedTournaments = 1;
  public static boolean editing;
  public static int currentTournament = 1;
  public static int bestTime;
  public static byte[] archiveBytes;
  public static final byte[] keyCodes = new byte[]{7, 8, 9, 10, 11, 15};
  public static byte[] dataBuffer;
  public static int characterCount;
  public static byte[][] chunkTable;
  public static byte[] saveBuffer = new byte[7];
  public static byte[] clearedLevels = new byte[6];
  public static final char[] charSet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '!', '?', '_'};
  public static int charCursor = 0;
  public static int prevCharCursor = 0;
  public static int statRow;
  public static int pendingSkillPoints;
  public static int pendingStrengthPoints;
  public static int pendingControlPoints;
  public static int pendingSparePoints;
  public static int pendingStrengthTier;
  public static int pendingControlTier;
  public static final int[] statTierSizes = new int[]
  {
      2, 50, 100, 200, 400
  };
  public static int[] pressedButtonShades = new int[]
  {
      14196194, 11083715, 10819264, 10620350, 7929994, 6815863, 6226027, 6815863, 7929994, 10620350, 10819264, 11083715, 14196194
  };
  public static int[] colorRampB = new int[]
  {
      15845863, 15645664, 15445466, 15245267, 14979790, 14779592, 14579393, 14379195, 14113717, 13848238, 13648041, 13447843, 12529560, 11611276, 10758274, 9905271
  };
  public static int[] gradientColors = new int[]
  {
      16053492, 15527148, 14935011, 14737632, 12632256, 11579568, 10526880, 11579568, 12632256, 14737632, 14935011, 15527148, 16053492, 15987699, 15921906, 15790320
  };
  public static boolean hasPrevious = false;
  public static int previousCharacter = -1;
  public static int savedPaletteIndex = -1;
  public static boolean finished2;
  public static byte[] rowGameModes = new byte[7];
  public static int rowsPerTournament = 7;
  public static int levelRow;
  public static boolean careerEnding = false;
  public static boolean isPaused = false;
  public static boolean statsEditable = false;
  public static short[] recentScores = new short[10];
  public static int playerCharacter = 0;
  public static String playerName = "";
  public static int maxChars = 74;
  public static int savedAutoAdvance = 0;
  public static int careerCoins;
  public static int skillPoints;
  public static int strengthPoints;
  public static int controlPoints;
  public static int sparePoints;
  public static int skillTier;
  public static int strengthTier;
  public static int controlTier;
  public static int bestScore;
  public static int highScore;
  public static int rank;
  public static int gemCount;
  public static int chainCount;
  public static int friction;
  public static int pointsC;
  public static int bigWins;
  public static byte[] careerLevelTable;
  public static int levelCount;
  public static int currentLevel;
  public static boolean isGameLost;
  public static boolean inPreview;
  public static boolean scrollReversed;
  public static int bonusCounter;
  public static byte[] levelConditions = new byte[3];
  public static int conditionCount;
  public static int flashTimer = 0;
  public static int endIndex;
  public static short[] levelOffsets = new short[2];
  public static String[] debugLabels;
  public static int popupMessageId = -1;
  public static int popupHintId = -1;
  public static int[] levelOrder;
  public static int loadDivisor;
  public static int gameMode;
  public static int playerCount;
  public static byte[] playerCharacters = new byte[4];
  public static String[] entryLabels = new String[4];
  public static boolean careerMode;
  public static boolean fromMatchSetup;
  public static int matchTypeLabel;
  public static int currentRound;
  public static int challengeRound;
  public static int barWidth;
  public static int barGap;
  public static boolean isBonus;
  public static boolean inSubLoop;
  public static AnimatedSprite[] sprites;
  public static int[] pinSpotScreenX;
  public static int[] pinSpotScreenY;
  public static int camX;
  public static int camY;
  public static int cursorPosition;
  public static int cursorStep;
  public static int laneFarY;
  public static int barWidth2;
  public static int ballState;
  public static int heightRange;
  public static int chargeLevel;
  public static int aimWidth = 0;
  public static int shearPivotRow;
  public static int laneNearY;
  public static int backgroundColor = 5060020;
  public static int standingPinMask = 1023;
  public static int bestScore2;
  /**
   * Pairs of values; updateLoading reads the even entries as the first projection coordinate for
   * points 1 to 10.
   */
  public static int[] pinSpots = new int[]
  {
      0, 1680, -18, 1720, 18, 1720, -36, 1760, 0, 1760, 36, 1760, -54, 1800, -18, 1800, 18, 1800, 54, 1800
  };
  public static int[] positions;
  public static int[] edgeCoords;
  public static int[] animFrames;
  public static int[] velocities;
  public static int[] drawOrder;
  public static boolean[] collidedThisTick;
  public static int[] settleTicks;
  public static int scrollLimit;
  public static byte currentRollSlot;
  public static int paletteIndex;
  public static short[] messageTotals = new short[4];
  public static byte[] playerRollSlots = new byte[4];
  public static int[] playerPinMasks = new int[4];
  public static int[] strikeStreaks = new int[4];
  public static byte[][] rollScores = new byte[4][28];
  public static short[] totals = new short[4];
  public static byte[][] bonusCounts = new byte[2][10];
  public static int frameScore;
  public static int ballIndex;
  public static int pinsDown;
  public static int pinsStanding;
  public static int strikeCount;
  public static int spareCount;
  public static int splitCount;
  public static boolean hasSpecial = false;
  public static int throwPower;
  public static int throwSpin;
  public static int throwAngle;
  public static int laneOffset;
  public static int ballX;
  public static int ballY;
  public static int ballZ;
  public static short barPairsPassed = 0;
  public static int streakCount = 0;
  public static long deadline;
  public static AnimatedSprite hudSprite;
  public static AnimatedSprite laneBackdrop;
  public static AnimatedSprite steeringSprite;
  public static AnimatedSprite activeSprite;
  public static AnimatedSprite bowlerOverlay;
  public static boolean isFlashing;
  public static AnimatedSprite powerMeterSprite;
  public static AnimatedSprite actionButtons;
  public static AnimatedSprite hitEffect;
  public static int replayIndex;
  public static int replayLength;
  public static int replayTimer;
  public static int replayFrame = 0;
  public static boolean waitingInput = false;
  public static int[] savedCoords;
  public static int livesLeft = 3;
  public static int turnsLeft = 2;
  public static int turnIndex = 0;
  /**
   * When false, drawSplash repaints the whole splash on its next call; setState clears it on every
   * screen change.
   */
  public static boolean screenPainted = false;
  public static int gridW;
  public static int bannerTimer;
  public static int actionType = 0;
  public static int dirtyX;
  public static int dirtyY;
  public static int dirtyHeight;
  public static int backgroundColor2 = 6340313;
  public static boolean isNotificationShown;
  public static boolean zoomEnabled = false;
  public static short[][] levelData;
  public static short[][] bestRecords2;
  public static int[] rankTable;
  public static byte[] mapData;
  public static int blinkTimer;
  public static int firstVisibleFrame;
  public static int defaultCount;
  public static int defaultPoint0;
  public static int defaultPoint1;
  public static int defaultScore0;
  public static int boxX;
  public static int boxY;
  public static int boxW;
  public static int boxH;
  public static int cachedSeed;
  public static byte[] packetBuffer = new byte[80];
  public static boolean isConnected;
  public static boolean shakeActive = false;
  public static boolean shakeVertical;
  public static int lastFrame = -1;
  public static int messageCursor = 0;
  public static short[] messageRules;
  public static short[][] loadedTracks;
  public static short[] currentTrack = null;
  public static boolean challengeMode;
  public static boolean hitOnce;
  public static boolean firstBarPairRemoved = false;
  public static boolean secondBarPairRemoved = false;
  public static int barPenalty = 0;
  public static short comboCount4 = 0;
  public static int pauseCursor = 0;
  public static boolean leftFlag = false;
  public static boolean rightFlag = false;
  public static short[][] itemLayers = new short[][]
  {
      {10, 36}, {7, 200, 800}, {516, 17, 66}, {138, 292}, {784, 208, 274, 148}
  };
  public static int dropY = 0;
  public static int bannerY = 0;
  public static int bannerX;
  public static int bannerSpeed;
  public static int bannerWidth;
  public static int[] cardTypes = new int[4];
  public static int cardSelection;
  public static int[] splitPatterns = new int[]
  {
      8, 64, 951, 130, 72, 821, 17, 202, 804, 260, 219, 544, 32, 479, 512
  };
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static int textHeight;
  public static int lineCount;
  public static int lineHeight;
  public static int scrollMax;
  public static int pageCount;
  public static int pageLines;
  public static int viewWidth;
  public static int viewHeight;
  public static int projX;
  public static int projY;
  public static Image offscreenImage;
  public static Graphics offscreenGraphics;
  public static boolean inOverlay = false;
  public static boolean isGameLost2 = false;
  public static boolean inPreview2 = false;
  public static int contactFlag = 0;
  public static int cpuSkill = 1;
  public static int softKeyLeft;
  public static int softKeyRight;
  public static int softKeyState;
  /**
   * Filled from the URL-SUPPORT application property when the intro finishes.
   */
  public static String linkUrl;
  public static final int[][] buttonColors = new int[][]
  {
      {14225404, 7021788}, {254969, 7021788}
  };
  public static final byte[] pauseMenuItems = new byte[]
  {
      32, 33, 35, 36, 15, 8, 18
  };
  public static final byte[] mainMenuItems = new byte[]
  {
      10, 11, 13, 9, 15
  };
  public static final byte[] optionsMenuItems = new byte[]
  {
      29, 30, 31, 16, 17, 38
  };
  public static final byte[] profileMenuItems = new byte[]
  {
      97, 94, 5
  };
  public static byte[] activeData;
  public static int cursorIndex;
  public static int visibleRowCount;
  public static int firstVisibleLine;
  public static int scrollTextOffset = 0;
  public static boolean listWrap = false;
  public static int listTop;
  public static int listBottom;
  public static boolean listScrolling = false;
  public static int bannerIndex;
  public static int[] tableA;
  public static int[] sinTable;
  public static int[] lookupRows;
  public static int[] lookupCols;
  public static Random random = null;
  public static int soundVolume;
  public static int musicIndex;
  public static int soundIndex;
  public static int vibrationTime;
  public static int keyRepeat;
  public static int keyHoldTime;
  public static int lastKey;
  public static int keyFlags;
  public static int keyHeld;
  /**
   * The single shared resource stream. openResource closes any earlier stream first, so only one
   * resource can be read at a time.
   */
  public static DataInputStream resourceStream;
  /**
   * Progress value shown by drawProgress during loading, running from 0 to 99.
   */
  public static int loadPercent;
  /**
   * Index of the next chunk to read from the open pak stream; the chunk loops here advance it.
   */
  public static int chunkIndex;
  public static int loadCount;
  public static int[] chunkOffsets;
  public static final String[] resourcePaths = new String[]
  {
      "/EN.pak"
  };
  public static String[] labels;
  public static String[] hintText;
  public static String[] gameTexts;
  public static boolean musicEnabled;
  public static boolean sfxEnabled;
  public static Player[] soundPlayers;
  /**
   * Index of the sound last started, or -1; setState and the idle timeout stop it.
   */
  public static int currentSound = -1;
  public static int soundToResume = -1;
  public static byte[][] soundData;
    public static int heldKeys;
    public static boolean initialized;
    public static Image splashImage;
    public static int loadCounter;
    public static long currentTime = 0L;
    public static int frameTimeMs;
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
    public static boolean settingsMode;
    public static int levelCandidate;
    /**
     * Holds 10-byte records, one per tournament (record 0 is the profile), read through
     * getTournamentField and setTournamentField.
     */
    public static byte[] tournamentTable;
    /**
     * Holds four signed bytes per character, read through getCharacterField.
     */
    public static byte[] characterTable;
    public static byte[][] patternTable;
    /**
     * Holds one bitmask per tournament. Bits 0..4 are set by unlockTournament and tested by
     * isGameTypeLocked.
     */
    public static byte[] levelFlags = new byte[7];
    public static int saveCounter;
    public static int loadState1;
    public static int loadState2;
    public static int loadState3;
    public static int loadState4;
    public static int loadState5;
    public static int loadState6;
    public static boolean resetSelection = false;
    public static boolean keepTutorial = false;
    /**
     * readTournamentTable writes this into short field 3 of record 0.
     */
    public static int defaultRecord = 74;
    public static int unlockTotal;
    public static int unlockPosition;
    public static boolean roundActive;
    public static int[] cosTable;
    public static short[] playerScores = new short[4];
    public static short[][] pathTable;
    public static boolean dataLoaded;
	public static int frameCount2;
	public static boolean levelCleared;
	public static boolean isLocked;
	public static boolean isCurrentLevel;
	public static int profileCreated;
    public static int currentMode;
    public static int pendingMode;
    public static boolean finished = false;
    public static boolean playerWon = false;
    public static short[][] statTable;
    public static short[][] pointTable;
    public static int[] totalScores;
    public static byte[] ranks;
    public static int lastGateBar = 0;
    public static int changedBits;
    public static boolean autoAdvance;
    public static int moreGamesVisited;
    public static long lastTime = -1L;
    public static boolean active = false;
    public static int lives = 2;
    public static int lastScore;
    public static byte[] buffer;
    public static int percent;
    public static byte[][] chunkData;
    public static byte[] keyStates = new byte[6];
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean isLaunched = false;
    public static int selection = 0;
    public static int aiLevel;
    public static boolean gameStarted;
    public static int roundCounter;
    public static int aimDelay;
    public static int animFrame;
    public static int slideDirection;
    public static int ballSpin = 0;
    public static int ballSpeed;
    public static int laneColor = 5060020;
    public static int activePlayer;
    public static int turnCount;
    public static int resultIndex;
    public static int messageIndex;
    public static int messageTimer;
    public static int introStep;
    public static int progressStep = 0;
    public static boolean practiceMode = false;
    public static int visibleRows = 3;
    public static int columnCount = 2;
    public static int scrollOffset = 0;
    public static int slideOffset;
    public static int slideStep = 0;
    public static int highlightColor = 6340313;
    public static int overlayX;
    public static int overlayY;
    public static int viewOffset;
    public static short[] entryNames;
    public static int chunkOffset;
    public static int chunkCount;
    public static Image bufferImage;
    public static int screen;
    public static boolean roundStart = true;
    public static int soundMode = 1;
    public static int vibraMode = 1;
    public static int cursorX;
    /**
     * Sixteen colours, one per nested band of the versus banner in `drawTurnIntro`, from the outer
     * band inward.
     */
    public static int[] bannerColors = {15845863, 15645664, 15445466, 15245267, 14979790, 14779592, 14579393, 14379195, 14113717,
            13848238, 13648041, 13447843, 12529560, 11611276, 10758274, 9905271};
    public static boolean paintPending;
    public static int turnTimer;
    public static short[] highScores = new short[10];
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
    public static int shotCount;
    public static int laneLength;
    public static int spinX;
    public static int spinY;
    public static int spinSpeed;
    public static int ballHeight;
    public static int targetX;
    public static int targetY;
    public static int menuSelection;
    // x and distance of each of the ten pins
    public static int[] pinLayout = {0, 1680, -18, 1720, 18, 1720, -36, 1760, 0, 1760, 36, 1760, -54, 1800, -18, 1800, 18,
            1800, 54, 1800};
    public static int playerStrength;
    public static int playerControl;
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
    public static boolean movingLeft;
    public static boolean movingRight;
    public static AnimatedSprite pinSprite;
    public static AnimatedSprite laneSprite;
    public static int throwCount = 0;
    public static int moveSpeed = 3;
    public static int viewMode = 2;
    public static int idleTicks = 0;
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
    public static boolean soundPlaying;
    public static int selectedItem = -1;
    public static int cpuTargetX;
    public static int cpuPower;
    /**
     * Zero until the key hints have been shown once; while zero, hint digits and hint sprites are
     * drawn.
     */
    public static int hintsShown;
    public static boolean loaded;
    public static long startTime = 0L;
    public static int coins;
    public static boolean redrawAll = true;
    public static int laneCount;
    public static boolean soundOn;
    /**
     * Indexed by ballWeight; curve drift scales by 15 minus the entry, so index 5 (15) never
     * drifts and index 0 (7) drifts by 8/10 of the curve.
     */
    public static final byte[] BALL_WEIGHTS = {7, 8, 9, 10, 11, 15};
    public static int points;
    public static int menuScroll = 0;
    public static int selectedBall;
    public static int volume;
    public static int menuItem;
    public static final int[] PRIZES = {2, 50, 100, 200, 400};
    public static boolean vibrationOn = false;
    public static boolean musicOn = false;
    public static int selectedOption = -1;
    public static boolean showReward;
    public static boolean demoMode = false;
    public static int gamesPlayed;
    public static int perfectGames;
    public static byte[] unlockFlags = new byte[3];
    public static byte[] optionFlags = new byte[4];
    public static int rewardId;
    public static int challengeRounds;
    public static boolean lastRollStrike;
    public static int[] pinData;
    public static int viewDepth;
    public static int ballWeight;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int spin;
    public static int ballAnimId;
    public static int pinTick;
    public static int bowlerOffset = 0;
    public static int rollDistance = 0;
    /**
     * Wall-clock limit for the pin simulation, set 3500 ms after it starts.
     */
    public static long pinDeadline;
    public static AnimatedSprite cursorSprite;
    public static int resultScroll;
    public static boolean backgroundReady = false;
    public static int pinHits;
    public static int steerDirection = 0;
    public static int markerDrawX;
    public static int markerDrawY;
    public static int markerMinY;
    public static int panelColor = 6340313;
    public static boolean resultPending;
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
    public static boolean skipRequested;
    public static boolean markerVisible;
    public static int[] messageQueue = new int[4];
    public static int messageCount;
    public static int laneHalfWidth;
    public static boolean redrawLane;
    public static boolean redrawHud;
    public static int tiltValue;
    /**
     * scoreRoll saves records only while this is 0.
     */
    public static int recordsSaved;
    public static boolean firstRun = true;
    public static int speedLevel = 1;
    public static boolean fullRedraw;
    /**
     * Seven entries, which matches the seven levels per tournament implied by the row index
     * `(currentTournament - 1) * 7 + levelRow`.
     */
    public static byte[] courseResults = new byte[7];
    public static int tick;
    public static int cursorRow;
    public static int cursorColumn;
    public static int viewX;
    public static int viewY;
    public static int pendingScreen = -1;
    public static byte[] courseUnlocks = new byte[7];
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = false;
    public static int timer = 0;
    public static int counter = 0;
    public static byte[] resourceData;
    public static short[] matchScores = new short[2];
    public static boolean resultShown;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static int aimAngle;
    public static int power;
    public static byte[][] playerRecords = new byte[4][28];
    public static boolean replaying = false;
    public static int windX;
    public static int windY = 0;
    public static int attempts = 2;
    public static int attemptIndex = 0;
    public static int baseLineY;
    /**
     * Current mode of the `setReplayStep`/`updateReplay`/`drawReplay` machine, one of 0, 1 or 2.
     */
    public static int replayStep;
    /**
     * Shake frame counter: 0 at start, counts up to 6, and -1 when idle.
     */
    public static int shakeFrame = -1;
    /**
     * Starting shake amplitude in pixels, reduced by one every three frames.
     */
    public static int shakeAmplitude = 0;
    public static boolean barHit;
	public static int turkeyCount;
	public static int laneSlope;
	public static int laneCenterX;
	public static int laneWidth;
	public static int laneRows;
	public static int laneScreenHeight;
	public static int laneRowOffset;
	public static int gutterColor = 5060020;
	public static int currentFrame;
	public static int firstHit;
	public static int secondHit;
	public static int laneType;
	public static int frameLimit;
	public static boolean noBonus = false;
	public static int ballShadowY;
	public static int lastPinsDown;
	public static int reaction;
	public static int reactionAnim;
	public static int fovOffset;
	public static int fovFar;
	public static int focal;
	public static int minScale;
	public static int maxScale;
	public static int heightScaleNear;
	public static int heightScaleFar;
	public static int directionScale;
	public static int distNear;
	public static int distFar;
	public static boolean cacheWrite;
	public static boolean cacheRead;
	public static boolean overviewMode;
    public static int bonusTimer, dialogCount;
    public static int topArrowY;
    public static int bottomArrowY;
    public static int tipIndex;
   public static int        pendingSkillTier = 0;
   public static boolean    canUnlock = false;
   public static int        cellX;
   public static int        cellY;
   public static int        cellCount;
   public static int        comboTimer2;
   public static int[]      rankTable2;
   public static int[]      sqrtTable;
   public static Random     m_random;
   public static int        helpState;
   public static int        prevKeys;
   public static int        newKeys;
   public static int        lastPressedKeys;
   public static int        framesSincePress;
   public static int        keyState;
   public static int        releasedKeys;
   /**
    * Raw MIDI bytes for tracks from index 4 on, stored at index minus 4.
    */
   public static byte[][]   musicData;

  /**
   * Returns null rather than throwing when the image cannot be created, for whatever reason.
   */
  private static Image loadImage(String imageName)
  {
    try
    {
      return Image.createImage(imageName);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Performs one loading step per call and returns true only once every step is done. A step that
   * has to repeat decrements loadStep so that the shared increment at the end leaves it unchanged.
   * If a step throws, the increment is skipped and the same step runs again on the next call.
   */
  private static boolean updateLoading()
  {
    boolean loadingFinished = false;

    try
    {
      switch (loadStep)
      {
        case 0:
          // Steps 1 to 8 read a single 8.pak stream in sequence: open it, seek to chunk 2, read
          // several blocks, then close it. Reordering these steps would misalign the reads.
          loadMathTables("/0.pak");
          loadPercent = 1;
          break;
        case 1:
          openResource("/8.pak");
          readChunkTable();
          loadPercent = 2;
          break;
        case 2:
          seekChunk(2);
          readCharacterTable();
          loadPercent = 5;
          break;
        case 3:
          readTournamentTable();
          loadPercent = 10;
          break;
        case 4:
          readPinRacks();
          loadPercent = 15;
          break;
        case 5:
          loadLevelTable();
          loadPercent = 20;
          break;
        case 6:
          loadLevelOrder();
          loadPercent = 30;
          break;
        case 7:
          loadPercent = 45;
          break;
        case 8:
          closeStream();
          loadPercent = 50;
          break;
        case 9:
          openResource("/2.pak");
          readChunkTable();
          loadPercent = 65;
          break;
        case 10:

          if (chunkIndex < loadCount)
          {
            // Loads one 2.pak chunk per frame. With loadCount 4, the percentage goes 70, 75, 80,
            // 85; after the last chunk the else branch closes the stream.
            int chunkSize = chunkSize(chunkIndex);
            loadResource(0 + chunkIndex, chunkSize);
            chunkIndex++;
            loadPercent = 65 + (20 * chunkIndex) / loadCount;
            loadStep--;
          }
          else
          {
            closeStream();
            loadPercent = 85;
          }

          // Reset on every pass, so loadMenuStep starts at its first step when step 11 begins.
          progressStep = 0;
          break;
        case 11:
          int pakProgress;
          // Repeats until loadMenuStep reports 100. A result of 33 maps to 85 + 462/100 = 89,
          // and a result of 100 maps to 99.
          if ((pakProgress = loadMenuStep()) < 100)
            loadStep--;

          loadPercent = 85 + (14 * pakProgress) / 100;
          break;
        case 12:
          setViewPreset(0);

          if (pinSpotScreenX != null)
            pinSpotScreenX = null;

          // Ten projected points fill indices 1 to 10; index 0 is never written here.
          pinSpotScreenX = new int[11];

          if (pinSpotScreenY != null)
            pinSpotScreenY = null;

          pinSpotScreenY = new int[11];

          for (int i = 1; i < 11; i++)
          {
            // project leaves its result in projX and projY, which are copied out
            // straight after each call.
            project(pinSpots[(i - 1) * 2], pinSpots[(i - 1) * 2 + 1], 0);
            pinSpotScreenX[i] = projX;
            pinSpotScreenY[i] = projY;
          }

          // Holds the bar at 99 while the last step runs, since step 11 can end at 99 at most.
          if (loadPercent < 100)
            loadPercent = 99;

          break;
        case 13:
          loadingFinished = true;
          break;
      }

      loadStep++;
    }
    catch (Exception e)
    {}

    return loadingFinished;
  }

  /**
   * Runs the intro loading one step per call; each case advances loadStep itself, and the method
   * returns true only when it reaches step 9. An exception leaves loadStep where it is, so that
   * step is retried on the next frame.
   */
  private static boolean updateIntro()
  {
    try
    {
      switch (loadStep)
      {
        case 0:
          labels = loadTextChunk(0);
          loadStep++;
          break;
        case 1:
          hintText = loadTextChunk(1);
          loadStep++;
          break;
        case 2:
          openResource("/1.pak");
          readChunkTable();
          loadStep++;
          break;
        case 3:

          // Chunk 0 of 1.pak is read only when no text renderer exists yet, and the stream opened
          // in step 2 is closed in step 5 either way.
          if (textRenderer == null)
          {
            int chunkSize = chunkSize(0);
            textRenderer = loadSprite(chunkSize, -1, 0);
            textRenderer.spaceWidth = 7;
            textRenderer.charSpacing = 0;
          }

          loadStep++;
          break;
        case 4:
          loadStep++;
          break;
        case 5:
          closeStream();
          loadStep++;
          break;
        case 6:
          accessSaveStore(false);
          loadStep++;
          break;
        case 7:
          loadStep++;
          break;
        case 8:
          // The 128 by 128 arguments match the canvas size used by the drawing code throughout
          // this class.
          PromoMenu.init(GloftMBO3.instance, instance, 128, 128, null);
          loadStep++;
          break;
        case 9:
          return true;
      }
    }
    catch (Exception e)
    {}

    return false;
  }

  /**
   * Reads exactly l bytes from the open stream, so the stream advances by one full chunk, and
   * builds a standalone sprite from them.
   */
  private static Sprite loadSprite(int l, int paletteRow, int paletteOffset) throws Exception
  {
    Sprite sprite = new Sprite();
    byte[] buffer = new byte[l];
    readFully(buffer);
    sprite.load(buffer, 0, paletteRow, paletteOffset);
    return sprite;
  }

  /**
   * Uses palette row -1 and offset 0; in slot 1 or 3, loadResourceInto overrides the row anyway.
   */
  private static boolean loadResource(int index, int l) throws Exception
  {
    return loadResourceInto(index, l, -1, 0);
  }

  /**
   * Replaces whatever sprite is in the slot. It always returns true, so any failure reaches the
   * caller as an exception.
   */
  private static boolean loadResourceInto(int index, int l, int paletteRow, int paletteOffset) throws Exception
  {
    spriteSheets[index] = null;
    spriteSheets[index] = new Sprite();
    int i = 0;

    // sprites 1 and 3 use fixed palettes
    if (index == 1)
    {
      // Slot 1 takes its palette row from paletteIndex and slot 3 always uses row 0, whatever
      // paletteRow the caller passed.
      i = paletteIndex;
    }
    else if (index == 3)
    {
      i = 0;
    }
    else
    {
      i = paletteRow;
    }

    byte[] buffer = new byte[l];
    readFully(buffer);
    spriteSheets[index].load(buffer, 0, i, paletteOffset);

    if (index == 1 || index == 3)
    {
      // Only the two fixed-palette slots build a cache, for the same row they were loaded with.
      spriteSheets[index].buildPaletteCache(i);
    }

    return true;
  }

  /**
   * Reads 4.pak in one call and loads only the slots from 7 up that are still empty.
   */
  private static void loadPortraits() throws Exception
  {
    openResource("/4.pak");
    readChunkTable();

    while (chunkIndex < loadCount)
    {
      int l = chunkSize(chunkIndex);

      if (spriteSheets[7 + chunkIndex] == null)
      {
        loadResource(7 + chunkIndex, l);
      }
      else
      {
        // Already-loaded chunks are skipped rather than read, so the stream stays aligned with the
        // chunk table.
        skipBytes(l);
      }

      chunkIndex++;
    }

    closeStream();
  }

  /**
   * Each call sleeps out the rest of a 62 ms frame, repaints and re-queues itself through
   * callSerially; that re-queueing is what keeps the frame loop running after startGame's thread
   * makes the first call.
   */
  public final void run()
  {
    frameEndTime = System.currentTimeMillis();

    if (!quitRequested)
    {
      // If the clock went backwards it sleeps 10 ms. Otherwise a frame started at 1000 and checked
      // at 1030 sleeps 32 ms, while one checked at 1080 gives -18, which is clamped to 10.
      sleepTime = frameEndTime < frameStartTime ? 10L : 62L - (frameEndTime - frameStartTime);
      sleepTime = sleepTime < 10L ? 10L : sleepTime;

      try
      {
        Thread.sleep(sleepTime);
      }
      catch (Exception e) {}

      frameStartTime = System.currentTimeMillis();
      repaint();
      GloftMBO3.display.callSerially(this);
      frameCounter++;

      // The next run() is already queued at this point, so setting quitRequested makes that call shut
      // the application down after the URL request.
      if (PromoMenu.pendingUrl != null)
      {
        try
        {
          GloftMBO3.instance.platformRequest(PromoMenu.pendingUrl);
        }
        catch (Exception e) {}

        PromoMenu.pendingUrl = null;
        quitRequested = true;
        return;
      }
    }
    else
    {
      shutdown();
    }
  }

  /**
   * Releases the media players before telling the MIDlet framework that the application is done.
   */
  private static void shutdown()
  {
    releaseAllPlayers();
    GloftMBO3.instance.notifyDestroyed();
  }

  /**
   * Polls keys before the per-screen code runs and clears released keys afterwards, so each key
   * edge is seen by exactly one frame. An unknown screen id throws, and the exception is printed
   * without stopping the loop.
   */
  public final void paint(Graphics g)
  {
    if (paused)
    {
      GloftMBO3.display.callSerially(this);
    }
    else
    {
      // Replays the hide and show notifications after a long gap between paints, except on the
      // loading screens 6 and 50.
      if (!isNotificationShown && System.currentTimeMillis() - lastPaintTime > 4000L && currentScreen != 6 && currentScreen != 50)
      {
        hideNotify();
        showNotify();
      }

      lastPaintTime = System.currentTimeMillis();
      graphics = g;
      updateKeys();

      try
      {
        switch (currentScreen)
        {
          case 0:
            loadMusic();
            logoImage = loadImage("/logo.png");

            setState(1);
            break;
          case 1:
            phase++;

            if (updateIntro() && phase >= 1)
            {
              logoImage = null;
              linkUrl = GloftMBO3.instance.getAppProperty("URL-SUPPORT");
              loadStep = 0;
              setState(3);
              bannerIndex = -1;
              break;
            }

            clearScreen(1022705);
            // Anchor 3 combines HCENTER and VCENTER, so the logo is centred on the 128 by 128
            // screen.
            graphics.drawImage(logoImage, 64, 64, 3);
            break;
          case 2:
            drawSplash();
            break;
          case 3:

            if (updateLoading())
            {
              setPopup(7);
              musicEnabled = false;
              setState(12);
            }
            else
            {
              drawProgress(loadPercent, 1);
            }

            break;
          case 4:
            showMainMenu();
            break;
          case 6:
            drawProgress(loadPercent, 0);

            // Once advanceLoader returns true, the screen waits for a key from that mask before
            // moving on to screen 7.
            if (advanceLoader())
            {
              if (isPressed(262656))
              {
                setState(7);
              }
            }

            break;
          case 7:
            updateGame();
            break;
          case 8:
            updatePauseMenu();
            break;
          case 10:
            updatePopup();
            break;
          case 12:
            drawBackground();

            if (updateConfirmPopup())
            {
              musicEnabled = true;
              sfxEnabled = true;
              playMenuMusic();
            }

            // Falls through to the splash screen whenever no level index has been chosen.
            if (popupMessageId == -1)
            {
              setState(2);
            }

            break;
          case 15:
            updatePromoMenu();
            PromoMenu.paint(g);
            break;
          case 16:
            showOptionsScreen();
            break;
          case 17:
            showTipsScreen();
            break;
          case 18:
            loopMenuMusic();
            showHelpScreen();
            break;
          case 20:
            handleSelect();
            break;
          case 25:
            showMessageScreen();
            break;
          case 50:
            updateMenuLoading();
            break;
          case 101:
            drawTextEntry();
            break;
          case 105:
            updateCareerScreen();
            break;
          case 106:
            updateBowlerSelect();
            break;
          case 107:
            updateCareerMap();
            break;
          case 108:
            updateProfileMenu();
            break;
          default:
            throw new Exception("Illegal Game State: " + currentScreen);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      clearReleased();

      try
      {
        Thread.sleep(20L);
      }
      catch (InterruptedException e2)
      {
        e2.printStackTrace();
      }
    }
  }

  /**
   * Maps the first matching key mask to an action code for PromoMenu. The checks run in order, so
   * when several keys are held the earlier mask wins, and no match sends 0.
   */
  private static void updatePromoMenu()
  {
    int result = 0;

    if (isPressed(65))
      result = 21;
    else if (isPressed(260))
      result = 23;
    else if (isPressed(328192))
      result = 25;
    else if (isPressed(1032))
      result = 24;
    else if (isPressed(4098))
      result = 32;
    else if (isPressed(131072))
      result = 26;

    if (PromoMenu.handleAction(result))
    {
      needRedraw = true;
      screenPainted = false;
      setState(4);
    }

    PromoMenu.paint(graphics);
  }

  /**
   * The idle timer restarts only when sound 0 actually starts playing.
   */
  private static void playMenuMusic()
  {
    if (playSound(0))
      musicStartTime = System.currentTimeMillis();
  }

  /**
   * Besides real time, the start mark moves 1 ms per call. After 500 frames the sound therefore
   * restarts about 31.5 s after it began, not 31 s.
   */
  private static void loopMenuMusic()
  {
    if (musicEnabled)
    {
      musicStartTime += 1L;

      if (System.currentTimeMillis() - musicStartTime > 31000L)
      {
        stopSound(currentSound);
        playMenuMusic();
      }
    }
  }

  /**
   * The previous screen is recorded before the switch, and each target screen then gets its own
   * entry actions.
   */
  private static void setState(int screenId)
  {
    previousScreen = currentScreen;
    currentScreen = screenId;
    activeData = null;
    needRedraw = true;
    screenPainted = false;

    if (currentScreen != 8 && previousScreen != 8)
    {
      phase = 0;
    }

    if (currentScreen == 4)
    {
      optionsFromPause = false;
      enterMainMenu();
    }
    else if (currentScreen == 16)
    {
      buildOptionsList();
    }
    else if (currentScreen == 8)
    {
      preparePauseMenu();
    }
    else if (currentScreen == 105)
    {
      enterCareerScreen();

      if (careerEnding)
      {
        subScreen = 20;
      }

      careerEnding = false;
    }
    else if (currentScreen == 107)
    {
      subScreen = 66;
    }
    else if (currentScreen == 108)
    {
      activeData = profileMenuItems;
      setScrollRange(activeData.length, 3, 0);
      resetProfileEdits();
      subScreen = 66;
    }
    else if (currentScreen == 20)
    {
      gameMode = 0;
      setPlayerCount(1);
      cursorPos = 0;
      difficulty2 = 3;
      cursorIndex = 0;
      levelIndex = 0;
      // The opponent row starts on level 1: the career map may have left currentTournament at 0
      // (the profile), which has no opponent character.
      currentTournament = 1;
      matchTypeLabel = 23;
      firstVisibleLine = 0;
      deadline = 0L;
      subScreen = 0;

      // Finds the first i from 2 to 5 for which isTournamentLocked(i) holds and stores i - 1. If only
      // isTournamentLocked(3) is true among 2 and 3, the result is 2. If none of them holds, the result is
      // 5.
      for (int i = 2; i < 6; i++)
      {
        if (isTournamentLocked(i))
        {
          unlockedTournaments = i - 1;
          break;
        }

        unlockedTournaments = i;
      }
    }
    else if (currentScreen == 6)
    {
      loadPercent = 0;
      freeMenuResources();
      loadStep = 0;
      stopSound(currentSound);
      // Saves the frame count at the moment the loader is entered.
      bannerIndex = frameCounter;
    }
    else if (currentScreen == 50 || currentScreen == 3)
    {
      loadPercent = 0;
      bannerY = -20;
      bannerY = -20;
      loadStep = 0;
      stopSound(currentSound);
    }

    if (currentScreen == 8 && currentSound >= 0)
    {
      // Only command indices of 4 and above are remembered in soundToResume before the sound
      // stops.
      if (currentSound >= 4)
        soundToResume = currentSound;

      stopSound(currentSound);
    }
  }

  /**
   * Clears both halt flags before the thread starts, because run() checks quitRequested first.
   */
  public final void startGame()
  {
    ((Canvas)this).setFullScreenMode(true);
    loadPercent = 0;
    paused = false;
    quitRequested = false;
    new Thread(this).start();
  }

  private static void drawBackground()
  {
    int[] bandColors = new int[]
    {
      2818133, 2755180, 2758279, 2041247, 2174387, 2307272, 2174387, 2041247, 1057670, 662121, 332110, 2615
    };

    for (int i = 0; i < 12; i++)
    {
      graphics.setColor(bandColors[i]);
      // Each band is 21 px tall but starts at i * 21 / 2 with integer division (0, 10, 21, 31 and
      // so on). Each band therefore covers the lower half of the one before it, and the last band,
      // starting at 115, runs past the bottom edge.
      graphics.fillRect(0, i * 21 / 2, 128, 21);
    }

    if (currentScreen == 2 || currentScreen == 4)
    {
      spriteSheets[13].paintFrame(graphics, 0, 0, 64, 64, 0, 0, 0);
    }
  }

  private static void drawSplash()
  {
    // The first frame draws everything, including the bottom line at y 118. Later frames redraw
    // only the strip from y 88 to 115, under a clip, so the blinking prompt can be erased.
    if (!screenPainted)
    {
      drawBackground();
      textRenderer.drawString(graphics, "© 2012 ACME STUDIO", 64, 118, 17);
      screenPainted = true;
    }
    else
    {
      graphics.setClip(0, 88, 128, 27);
      drawBackground();
      // Restores the full-screen clip so that the rest of the frame draws normally.
      graphics.setClip(0, 0, 128, 128);
    }

    // Shows the prompt in 5 of every 8 frames, when the remainder is 3 to 7.
    if (frameCounter % 8 > 2)
    {
      textRenderer.drawString(graphics, labels[51], 64, 100, 17);
    }

    if (isPressed(262656))
    {
      setState(4);
    }
  }

  /**
   * Performs one step of the late loading per call, using progressStep, and returns a progress value.
   * With two 5.pak chunks, successive calls return 5, 10, 15, 20, 21, 22, 23, 33 and then 100.
   * Calls made after step 6 return 0. If a step throws, progressStep is not advanced and the value
   * returned is whatever progress held before the throw.
   */
  private static int loadMenuStep()
  {
    int progress = 0;

    try
    {
      switch (progressStep)
      {
        case 0:

          if (hintText == null)
          {
            hintText = loadTextChunk(1);
          }

          progress = 5;
          break;
        case 1:
          progress = 10;
          break;
        case 2:
          loadPortraits();
          progress = 15;
          break;
        case 3:
          openResource("/5.pak");
          readChunkTable();
          progress = 20;
          break;
        case 4:

          if (chunkIndex < loadCount)
          {
            int l = chunkSize(chunkIndex);
            // 5.pak fills slots from 12 up, so with 14 slots it can hold at most two chunks.
            loadResource(12 + chunkIndex, l);
            chunkIndex++;
            progressStep--;
            progress = 20 + chunkIndex;
          }
          else
          {
            progress = 21 + loadCount;
            break;
          }

          break;
        case 5:
          closeStream();
          progress = 21 + chunkIndex + 10;
          break;
        case 6:
          progress = 100;
      }

      progressStep++;
    }
    catch (Exception e) {}

    return progress;
  }

/*
 * Runs every screen of the game as static per-frame routines that draw through the shared Graphics
 * g, read input with isPressed masks and move between screens with changeState. The dirty and
 * screenDrawn flags decide how much of a screen is repainted on a frame. Input changes a value,
 * clears one of these flags, and the next frame redraws. Level, character and pattern tables are
 * filled from a resource stream through chunkSize and readByte. Scores and unlock flags are packed
 * into caller-supplied byte arrays at an offset, and each reader mirrors its writer.
 */
    /**
     * Frees sprite slots 12 and 13 and drops the hint texts and the offscreen buffer. The null
     * checks let this run again after the slots are already empty.
     */
    private static void freeMenuResources() {
        for (int i = 0; i < 2; i++) {
            if (spriteSheets[12 + i] != null) {
                spriteSheets[12 + i].release();
                spriteSheets[12 + i] = null;
            }
        }
        hintText = null;
        offscreenImage = null;
        offscreenGraphics = null;
    }

    /**
     * Clears every mode flag, then sizes the text view to the script that will be shown.
     */
    private static void enterMainMenu() {
        settingsMode = false;
        roundActive = false;
        challengeMode = false;
        practiceMode = false;

        byte[] src = activeData == null ? mainMenuItems : activeData;

        // Only the built-in mainMenuItems is filtered. src becomes the array that stripByte
        // returns, so the length passed below is that array's length.
        if (activeData == null && !PromoMenu.isReady()) {
            src = stripByte(src, 13);
        }

        setScrollRange(src.length, 3, 0);

        // On these sub-screens the running match is kept. Every other sub-screen resets it.
        if (previousScreen != 16 && previousScreen != 20 && previousScreen != 107 && previousScreen != 2 && previousScreen != 10) {
            resetMatch();
        }
    }

    /**
     * Clears the match and session state that a game leaves behind, before the main menu is
     * shown: not a career run, not a versus-setup run, no level link, one player, and the play
     * state that a popup confirm also clears. Sprites are not touched, since the menus run
     * without them.
     */
    private static void resetMatch() {
        careerMode = false;
        fromMatchSetup = false;
        isCurrentLevel = false;
        gameMode = 0;
        setPlayerCount(1);
        levelRow = 0;
        changedBits = 0;
        barPairsPassed = 0;
        lastGateBar = 0;
        barPenalty = 0;
        firstBarPairRemoved = false;
        secondBarPairRemoved = false;
    }

    private static void showMainMenu() {
        // With moreGamesVisited 0 and dialogs ready, the screen is forced to repaint fully on every
        // frame.
        if (moreGamesVisited == 0 && PromoMenu.isReady()) {
            needRedraw = true;
        }

        drawBackground();

        byte[] src = activeData == null ? mainMenuItems : activeData;
        // Draws the script text on every frame, not only when needRedraw.
        drawTextLines(src, 65);
        needRedraw = false;

        // A true result from moveSelection asks for another full redraw, which needRedraw carries
        // to the next frame.
        if (moveSelection(src.length, 3)) {
            needRedraw = true;
        }

        drawLabels(labels[41], labels[18]);
        // Passes the script byte under the cursor to handleCommand, so bytes in a script can act
        // as commands while the text is shown.
        handleCommand(src[cursorIndex]);

        // Mask 131072 leaves through menu action 50 into state 10.
        if (isPressed(131072)) {
            setPopup(50);
            setState(10);
        }
    }

    private static void showMessageScreen() {
        drawBackground();

        int id = -1;
        // 38 is the character code of '&'. The box appears only on sub-screen 16 when the ending
        // script has that marker under the cursor.
        if (previousScreen == 16 && optionsMenuItems[cursorIndex] == 38) {
            id = 40;
        }

        if (id >= 0) {
            drawFramedBox(0x080878, 0, 52, 128, 24);
            // In MIDP Graphics the anchor 1|16 is HCENTER|TOP, so the text is centred on x = 64.
            textRenderer.drawString(graphics, labels[id], 64, 60, 1 | 16);
        }

        drawLabels(null, labels[42]);
        if (isPressed(131072)) {
            // Returns to the sub-screen that was active before.
            setState(previousScreen);
        }
    }

    private static void buildOptionsList() {
        if (activeData == null) {
            // Once the marker path has been taken it is always taken, because optionsFromPause stays
            // set.
            if (previousScreen == 8 || optionsFromPause) {
                optionsFromPause = true;
                stripByte(optionsMenuItems, 17);
                // copy the script without its '&' marker bytes
                byte[] src = new byte[activeData.length - 1];
                // Each '&' moves i one byte further, so the byte after it is copied into the slot
                // instead. For example, "A&B" copies 'A' to slot 0, then skips '&' and copies 'B'
                // to slot 1, giving "AB".
                int i = 0, j = 0;
                while (i < activeData.length) {
                    if (activeData[i] == '&') i++;
                    if (i < activeData.length) {
                        src[j] = activeData[i];
                    }
                    i++; j++;
                }
                activeData = null;
                activeData = src;
            } else {
                if (profileCreated == 0) {
                    stripByte(optionsMenuItems, 38);
                } else {
                    activeData = optionsMenuItems;
                }
            }
        }

        // activeData must be non-null here, because its length sizes the text view.
        setScrollRange(activeData.length, 3, 0);
    }

    /**
     * Shows the options list under a panel. The panel is drawn only when needRedraw, while the
     * text and its window are drawn on every frame.
     */
    private static void showOptionsScreen() {
        if (activeData == null) {
            activeData = optionsMenuItems;
        }

        if (needRedraw) {
            drawBackground();
            drawLabelBox(labels[15], 3, 128, 0xFFFFFF, 0x080878);
            needRedraw = false;
        }

        drawTextLines(activeData, 42);
        if (moveSelection(activeData.length, 3)) {
            needRedraw = true;
        }
        handleCommand(activeData[cursorIndex]);

        drawLabels(labels[41], labels[42]);
        // Leaves to state 8 after the marker path was taken, otherwise to state 4.
        if (isPressed(131072)) {
            if (optionsFromPause) {
                setState(8);
            } else {
                setState(4);
            }
        }
    }

    /**
     * Shows two pages of help text scrolled inside a fixed clip. The whole screen is repainted on
     * every frame because needRedraw is forced on.
     */
    private static void showHelpScreen() {
        needRedraw = true;
        graphics.setClip(0, 0, 128, 128);
        drawBackground();
        drawLabelBox(labels[17], 3, 128, 0xFFFFFF, 0x080878);
        if (careerEnding) {
            drawLabels(null, labels[47]);
        } else {
            drawLabels(null, labels[42]);
        }
        int shift = 0;
        // In tutorial mode the arrows and page counter move 35 pixels left. For example, the
        // counter centre goes from 64 to 29.
        if (careerEnding) {
            shift = 35;
        }
        drawArrows(123, 47 - shift, 80 - shift, false);
        textRenderer.drawString(graphics, "" + (helpPage + 1) + "/" + 2, 64 - shift, 119, 1 | 16);
        graphics.setClip(0, 18, 128, 98);
        graphics.setClip(0, 17, 128, 100);
        drawBackground();
        drawFramedBox(0x080878, 0, 17, 128, 99);
        graphics.setClip(0, 18, 128, 98);
        // Moves the text up by 98 pixels per page. Page 0 starts at y = 19 and page 1 at y = -79,
        // so the clip (0,18,128,98) shows the second 98-pixel slice.
        textRenderer.drawText(graphics, hintText[5], 64, 18 - helpPage * 98 + 1, 124, 1 | 16);
        textRenderer.setPalette(0);
        if (isPressed(1032)) {
            // Wraps the page forward: 0 becomes 1 and 1 becomes 0. The press at 253 wraps the page
            // backward the same way.
            helpPage = helpPage >= 1 ? 0 : helpPage + 1;
            return;
        }
        if (isPressed(260)) {
            helpPage = helpPage <= 0 ? 1 : helpPage - 1;
            return;
        }
        if (isPressed(131072)) {
            helpPage = 0;
            // A tutorial exit goes to 105 with subScreen 20 when dialogs are ready, otherwise
            // to 4. keepTutorial keeps tutorial mode on for later.
            if (careerEnding) {
                if (!keepTutorial) {
                    careerEnding = false;
                }
                if (PromoMenu.isReady()) {
                    // After setState, whose enterCareerScreen resets subScreen.
                    setState(105);
                    subScreen = 20;
                    return;
                }
                setState(4);
                return;
            }
            setState(16);
        }
    }

    /**
     * Shows twelve tip pages. The panel is drawn when needRedraw, and the body is drawn once until
     * a page change clears screenPainted.
     */
    private static void showTipsScreen() {
        if (needRedraw) {
            drawBackground();
            drawLabelBox(labels[16], 1, 128, 0xFFFFFF, 0x080878);
            drawLabels(null, labels[42]);
            drawArrows(123, 47, 80, false);
        }
        if (!screenPainted) {
            drawFramedBox(0x080878, 0, 16, 128, 100);
            // Tip text ids run from 53 to 64, one for each tipIndex value 0..11.
            textRenderer.drawText(graphics, labels[53 + tipIndex], 64, 64, 124, 3);
            graphics.setColor(2615);
            // Blanks the counter area before writing the new number, because the panel is not
            // repainted on a page change.
            graphics.fillRect(48, 119, 32, 9);
            textRenderer.drawString(graphics, "" + (helpPage + 1) + "/" + 12, 64, 119, 1 | 16);
            needRedraw = false;
            screenPainted = true;
        }
        if (isPressed(1032)) {
            // tipIndex and helpPage step together and both wrap 11 to 0 and 0 to 11. Only
            // helpPage is reset on exit.
            tipIndex = tipIndex > 10 ? 0 : tipIndex + 1;
            helpPage = helpPage > 10 ? 0 : helpPage + 1;
            screenPainted = false;
            return;
        }
        if (isPressed(260)) {
            tipIndex = tipIndex < 1 ? 11 : tipIndex - 1;
            helpPage = helpPage < 1 ? 11 : helpPage - 1;
            screenPainted = false;
            return;
        }
        if (isPressed(131072)) {
            helpPage = 0;
            setState(previousScreen);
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
            putText(out, offs, scoreNames[i], 6);
            offs += 6;
        }
        for (int i = 0; i < 7; i++) {
            putShort(out, offs, scoreValues[i]);
            offs += 2;
        }
    }

    private static void readScores(byte[] in, int offs) {
        for (int i = 0; i < 7; i++) {
            scoreNames[i] = text(in, offs, 6);
            offs += 6;
        }
        for (int i = 0; i < 7; i++) {
            scoreValues[i] = getShort(in, offs);
            offs += 2;
        }
    }

	/**
	 * Draws a 28x28 framed tile with the sprite in sheet 7 + el0 at (x, y). With cd 1, a 30x30
	 * border one pixel outside is added and the frame colour changes. el0 must keep 7 + el0 below
	 * the 14 sprite slots.
	 */
	private static void drawPortrait(int highlightMode, int characterIndex, int x, int y)
	{
		if (highlightMode == 1)
		{
        	graphics.setColor(0x5F006B);
        	graphics.fillRect((x-1), (y-1), 30, 30);
            graphics.setColor(0xEDAB31);
        } else  graphics.setColor(0x98C0D0);
        graphics.fillRect((x), (y), 28, 28);
        graphics.setColor(0x080878);
        graphics.fillRect((x+1), (y+1), 26, 26);
        spriteSheets[7 + characterIndex].paintFrame(graphics, 0, 0, x, y, 0, 0, 0);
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
                    textRenderer.setPalette(1);
                    textRenderer.drawString(graphics, "" + (i + 1),
                            24 + i % 2 * 17 + (columns[i] - columnStart) * 28, 20 + i / 2 * 17, 0);
                    textRenderer.setPalette(0);
                }
            }
        }
    }

    /**
     * Handles input for the character, mode and opponent rows, then repaints when needRedraw.
     * Each row's value wraps at both ends.
     */
    private static void updateVersusSetup() {
        if (isPressed(65) && settingsMode) {
            cursorPos--;
            cursorPos = cursorPos < 1 ? 2 : cursorPos;
            needRedraw = true;
        } else if (isPressed(4098) && settingsMode) {
            cursorPos++;
            cursorPos = cursorPos > 2 ? 1 : cursorPos;
            needRedraw = true;
        } else if (isPressed(260)) {
            switch (cursorPos) {
            // Row 0 wraps the character over 0..characterCount-1, row 1 wraps the mode over
            // 23..27, and row 2 wraps the opponent over 1..unlockedTournaments.
            case 0: cursorIndex--; cursorIndex = cursorIndex < 0 ? characterCount - 1 : cursorIndex; break;
            case 1: matchTypeLabel--; if (matchTypeLabel < 23) matchTypeLabel = 27; break;
            case 2: currentTournament--; currentTournament = currentTournament < 1 ? unlockedTournaments : currentTournament; break;
            default: break;
            }
            needRedraw = true;
        } else if (isPressed(1032)) {
            switch (cursorPos) {
            case 0:
                if (playerCount > 1) drawPlayerMarkers(playerCharacters, playerCount);
                cursorIndex++;
                cursorIndex = cursorIndex > characterCount - 1 ? 0 : cursorIndex;
                break;
            case 1: matchTypeLabel++; if (matchTypeLabel > 27) matchTypeLabel = 23; break;
            case 2: currentTournament++; currentTournament = currentTournament > unlockedTournaments ? 1 : currentTournament; break;
            default: break;
            }
            needRedraw = true;
        }

        // Column 0 of a character record is the text id of the character's name.
        int nameTextId = getCharacterField(cursorIndex, 0);
        int yoff = 2;
        // Outside settings the portrait and stats sit 13 pixels lower (yoff 15 instead of 2),
        // leaving room for the name button.
        if (!settingsMode) { yoff = 15; }

        if (needRedraw) {
            drawBackground();
            drawLabelBox(labels[9], 3, 128, 0xFFFFFF, 0x080878);
            // The arrow is hidden on row 2 when only one level exists. It sits at x = 83 for row
            // 0, 73 for row 1 and 106 for row 2.
            if (cursorPos != 2 || unlockedTournaments != 1) {
                drawArrows(83 + (cursorPos == 1 ? -10 : (cursorPos == 2 ? 23 : 0)), 6, 122, false);
            }
            if (!settingsMode) {
                drawButton(labels[nameTextId], 64, 83, 100, (cursorPos != 0));
            }
            drawPortrait(1, cursorIndex, 15, 18 + yoff);
            if (settingsMode) {
                textRenderer.setPalette(1);
                textRenderer.drawString(graphics, labels[92], 64, 56, 1 | 16);
                textRenderer.drawString(graphics, labels[93], 64, 88, 1 | 16);
                textRenderer.setPalette(0);
                drawButton(labels[matchTypeLabel], 64, 74, 100, (cursorPos != 1));
                textRenderer.setPalette(0);
                // Level names use even text ids: level 1 gives 68 and level 3 gives 72.
                drawButton(labels[68 + ((currentTournament - 1) << 1)], 64, 106, 100, (cursorPos != 2));
            }
            textRenderer.setPalette(1);
            // Three stat rows, 11 pixels apart, show the labels hintText[1..3] at x = 48 and
            // columns 1..3 of the character record at x = 113. 16|4 is TOP|LEFT.
            textRenderer.drawString(graphics, hintText[1], 48, 22+yoff-5, 16 | 4);
            textRenderer.setPalette(0);

            int skillValue = getCharacterField(cursorIndex, 1);
            textRenderer.drawString(graphics, ""+skillValue, 113, 22+yoff-5, 16 | 4);

            textRenderer.setPalette(1);
            textRenderer.drawString(graphics, hintText[2], 48, 33+yoff-5, 16 | 4);
            textRenderer.setPalette(0);

            int strengthValue = getCharacterField(cursorIndex, 2);
            textRenderer.drawString(graphics, ""+strengthValue, 113, 33+yoff-5, 16 | 4);

            textRenderer.setPalette(1);
            textRenderer.drawString(graphics, hintText[3], 48, 44+yoff-5, 16 | 4);
            textRenderer.setPalette(0);

            int controlValue = getCharacterField(cursorIndex, 3);
            textRenderer.drawString(graphics, ""+controlValue, 113, 44+yoff-5, 16 | 4);

            needRedraw = false;
            if (settingsMode) {
                drawLabels(labels[6], labels[42]);
                return;
            }
            drawLabels(labels[41], labels[42]);
        }
    }

    // pads or cuts the name to exactly six characters
    private static String padName(String str0)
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
        updateVersusSetup();

        if (isPressed(328192)) {
            if (!settingsMode) {
                levelRow = 0;
                settingsMode = true;
                cursorPos = 1;
                needRedraw = true;
                return;
            }
            settingsMode = false;
            fromMatchSetup = true;
            prepareMatch(5);
            deadline = 5L;
            // The player always takes slot 0, with the chosen character and its padded name.
            playerCharacters[0] = (byte) cursorIndex;
            int pt = getCharacterField(cursorIndex, 0);
            entryLabels[0] = padName(labels[pt]);

            // Mode 23 gives type 0, 24 gives type 1 and 26 gives type 3. Mode 27 gives a type 0
            // practice game with a track per frame, and any other mode (25) gives a type 2
            // challenge that resets its tracks first.
            switch (matchTypeLabel) {
                case 23:
                    gameMode = 0;
                    setState(6);
                    screenPainted = false;
                    needRedraw = true;
                    isCurrentLevel = false;
                    break;
                case 24:
                    gameMode = 1;
                    break;
                case 26:
                    gameMode = 3;
                    break;
                case 27:
                    gameMode = 0;
                    practiceMode = true;
                    barPenalty = 0;
                    firstBarPairRemoved = false;
                    secondBarPairRemoved = false;
                    levelRow = 3;
                    isCurrentLevel = false;
                    setState(6);
                    break;
                default:
                    gameMode = 2;
                    challengeMode = true;
                    resetChallengeState();
                    isCurrentLevel = false;
                    setState(6);
                    break;
            }

            // For types 1 and 3, slot 1 gets the opponent character currentTournament - 1. cpuSkill
            // is field 8 of that level divided by 10, so a stored 45 gives 4.
            if (gameMode == 1 || gameMode == 4 || gameMode == 3) {
                activePlayer = -1;
                playerCount = 2;
                isCurrentLevel = false;
                int levelValue = getTournamentField(currentTournament, 8);
                playerCharacters[1] = (byte) (currentTournament - 1);
                pt = getCharacterField(currentTournament - 1, 0);
                entryLabels[1] = padName(labels[pt]);
                cpuSkill = levelValue / 10;
                setState(6);
                needRedraw = true;
                return;
            }
        } else if (isPressed(131072)) {
            screenPainted = false;
            needRedraw = true;
            fromMatchSetup = false;
            setState(4);
        }
    }

    /**
     * Clears the setup an earlier match left behind, before handleSelect fills slots 0 and 1: not
     * a career run, no level link, no track mode, one player. n (5 at the only caller) is not
     * needed for this.
     */
    private static void prepareMatch(int n) {
        careerMode = false;
        isCurrentLevel = false;
        challengeMode = false;
        practiceMode = false;
        setPlayerCount(1);
    }

    /**
     * Sets up the type 2 match as the career does for mode 2: the round and try counters go back
     * to their start values.
     */
    private static void resetChallengeState() {
        resetChallenge();
    }

    /**
     * Lets the player step through options 0..5 and start the chosen one. A locked option cannot
     * be confirmed.
     */
    private static void updateCareerMap()
    {
        if(resetSelection)
        {
            // Set when a bowler is chosen in the carousel, so the map then opens once on option
            // 0 (the profile).
            resetSelection = false;
            currentTournament = 0;
        }
        drawCareerMap(currentTournament);
        needRedraw = false;
        screenPainted = true;
        if(isPressed(260) && currentTournament != 0)
        {
            screenPainted = false;
            needRedraw = true;
            levelCandidate = changeOption(1);
            currentTournament = levelCandidate;
        }
        else
        if(isPressed(1032) && currentTournament != 5)
        {
            screenPainted = false;
            needRedraw = true;
            levelCandidate = changeOption(2);
            currentTournament = levelCandidate;
        }
        else
        if(isPressed(328192) && !isTournamentLocked(currentTournament))
        {
            // Option 0 leads to state 108. Every other option leads to 105 with subScreen and
            // levelRow cleared.
            saveCounter = 0;
            if(currentTournament > 0)
            {
                setState(105);
                subScreen = 0;
                levelRow = 0;
            } else {
                setState(108);
            }
            needRedraw = true;
        }
        else
        if(isPressed(131072))
        {
            screenPainted = false;
            setState(4);
        }
        // A locked option shows only one help label, matching the disabled confirm.
        if(isTournamentLocked(currentTournament))
        {
            drawLabels(null, labels[42]);
            return;
        }
        drawLabels(labels[41], labels[42]);
    }

    /**
     * Draws a red pointer, a 6x7 block with a three-step triangle and white marks. With d true it
     * sits at lx + 9 and points left. Otherwise it sits at lx - 8 and points right, so it always
     * points toward lx.
     */
    private static void drawPointer(boolean d, int lx, int ly)
    {
        graphics.setColor(0xff0000);
        if(d)
        {
            int px = lx + 9;
			graphics.fillRect((px), (ly), (6), (7));
			graphics.fillRect((px - 1), (ly + 1), (1), (1));
			graphics.fillRect((px - 2), (ly + 2), (2), (1));
			graphics.fillRect((px - 3), (ly + 3), (3), (1));
			graphics.fillRect((px - 2), (ly + 4), (2), (1));
			graphics.fillRect((px - 1), (ly + 5), (1), (1));
			graphics.setColor(0xffffff);
			graphics.fillRect((px + 2), (ly + 1), (2), (3));
			graphics.fillRect((px + 2), (ly + 5), (2), (1));
            return;
        }
        int px = lx - 8;
		graphics.fillRect((px - 6), (ly), (6), (7));
		graphics.fillRect((px), (ly + 1), (1), (1));
		graphics.fillRect((px), (ly + 2), (2), (1));
		graphics.fillRect((px), (ly + 3), (3), (1));
		graphics.fillRect((px), (ly + 4), (2), (1));
		graphics.fillRect((px), (ly + 5), (1), (1));
		graphics.setColor(0xffffff);
		graphics.fillRect((px - 4), (ly + 1), (2), (3));
		graphics.fillRect((px - 4), (ly + 5), (2), (1));
    }

    private static void drawCareerMap(int bpa)
    {
        // Draws once per change, because updateCareerMap sets screenPainted after each call.
        if(screenPainted)
            return;
        drawBackground();
        drawLabelBox(hintText[6], 3, 128, 0xffffff, 0x080878);
        drawButton(labels[getTournamentField(bpa, 0)], 64, 30, 120, false);
        drawArrows(30, 14, 114, false);
        // Option 0 shows the player's character playerCharacter. Option n shows the portrait of
        // character n - 1.
        if(currentTournament == 0)
            drawPortrait(1, playerCharacter, 50, 45);
        else
            drawPortrait(1, currentTournament - 1, 50, 45);
        drawBorderedRect(0, 80, 128, 32, 0x080878, 0x179EE9);
        textRenderer.setPalette(1);
        textRenderer.setPalette(0);

       // A locked option shows sprite 12 and the generic labels[2] instead of the option's own
       // description, which is text id field 0 + 1.
       if (isTournamentLocked(currentTournament))
        {
            spriteSheets[12].paintFrame(graphics, 16, 0, 103, 25, 0, 0, 0);
			textRenderer.drawText(graphics, labels[2], 64, 94, 126, 3);
           	return;
        }
        textRenderer.drawText(graphics, labels[getTournamentField(bpa, 0) + 1], 64, 94, 126, 3);
    }
    
    /**
     * dir 0 keeps the value, dir 1 steps down and clamps at 0, and any other value steps up and
     * clamps at 5. For example, 5 with dir 2 stays 5.
     */
    private static int changeOption(int dir)
    {
        if(dir == 0)
            return currentTournament;
        int x = currentTournament;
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
    
    private static void readTournamentTable() throws Exception
	{
		// Reads chunk 3 byte by byte, then writes defaultRecord over short field 3 of record 0.
		int sz = chunkSize(3);
		tournamentTable = (new byte[sz]);
		for (int i = 0; i < sz; i++)
			tournamentTable[i] = readByte();
		setTournamentField(0, (3), (defaultRecord));
	}
	
	// entries 3 and 5 of a level record are stored as shorts
	private static int getTournamentField(int ppt, int ct)
	{
		// 0x28 sets bits 3 and 5, so fields 3 and 5 are read as shorts and all other fields as
		// single signed bytes. For example, ppt 2 with ct 5 reads the short at offset 25.
		if ((1 << ct & 0x28) == 0)
			return tournamentTable[ppt * 10 + ct];
		else
			return getShort(tournamentTable, ppt * 10 + ct);
	}

	private static void setTournamentField(int ppt, int ct, int val)
	{
		// Byte fields keep only the low 8 bits of val, and short fields are written at the same
		// offsets getTournamentField reads.
		if ((1 << ct & 0x28) == 0)
			tournamentTable[ppt * 10 + ct] = (byte) val;
		else
			putShort(tournamentTable, ppt * 10 + ct, val);
	}
	
	private static void readCharacterTable() throws Exception
	{
		int sz = chunkSize(2);
		// characterCount ends as 5 whatever the chunk size is, and it bounds the selection cursor.
		characterCount = sz / 4;
		characterCount = 5;
		characterTable = (new byte[sz]);
		for (int i = 0; i < sz; i++)
			characterTable[i] = readByte();
	}
	
	private static int getCharacterField(int ppt, int ct)
	{
		// Returns a signed byte, so stored values above 127 come back negative.
		return characterTable[ppt * 4 + ct];
	}

	private static void readPinRacks() throws Exception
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

	private static void writeCareerFlags(byte[] out, int offs)
	{
		// Writes 13 bytes: the 7 level masks followed by the 6 extra masks. readCareerFlags reads them
		// back in the same order.
		for (int i = 0; i < 7; i++)
			out[offs++] = levelFlags[i];
		for (int i = 0; i < 6; i++)
			out[offs++] = clearedLevels[i];
	}

	private static void readCareerFlags(byte[] in, int offs)
	{
		for (int i = 0; i < 7; i++)
			levelFlags[i] = in[offs++];
		for (int i = 0; i < 6; i++)
			clearedLevels[i] = in[offs++];
	}
	
	private static boolean isLevelCleared(int ppt, int ct)
	{
		// True only when bit ct of clearedLevels[ppt] is set.
		if ((clearedLevels[ppt] & 1 << ct) == (1 << ct))
			return true;
		return false;
	}

	private static void resetCareerFlags()
	{
		// Level 0 gets every bit set (-1), the other levels start cleared, and level 1 is then
		// unlocked.
		levelFlags[0] = -1;
		for (int i = 1; i < 7; i++)
			levelFlags[i] = 0;
		for (int i = 0; i < 6; i++)
			clearedLevels[i] = 0;
		unlockTournament(1);
	}

	private static void unlockTournament(int tournamentIndex)
	{
		// Sets bits 0..4, which ORs 0x1F into the level's mask.
		for (int ct = 0; ct < 5; ct++)
            levelFlags[tournamentIndex] |= 1 << ct;
        // At the last position the counter steps by one, otherwise by seven. For example, with
        // unlockTotal 10, position 9 becomes 10 and position 2 becomes 9.
        if(unlockPosition == unlockTotal-1)
        {
            unlockPosition++;
            return;
        }
        unlockPosition += 7;
	}
	
	private static void unlockGameType(int ppt, int ct)
	{
		levelFlags[ppt] |= 1 << ct;
	}
	
	private static boolean isGameTypeLocked(int ppt, int ct)
	{
		// True when the bit is clear.
		if ((levelFlags[ppt] & 1 << ct) == 0)
	    	return true;
    	return false;
	}
	
	private static boolean isTournamentLocked(int ppt)
	{
		// Levels 0 and 1 are never locked. A higher level is locked only while all five bits are
		// clear, so a mask of 0x04 leaves it open.
		if (ppt < 2)
			return false;
		if (isGameTypeLocked(ppt, 0) && isGameTypeLocked(ppt, 1) && isGameTypeLocked(ppt, 4) && isGameTypeLocked(ppt, 3) && isGameTypeLocked(ppt, 2))
			return (true);
		return (false);
	}

	private static void drawNameBox(String tmc, int x, int y)
	{
        drawButton(tmc, x, y, 70, true);
	}

	// moves the cursor over the 10x4 character grid and edits the entered name
	private static void handleNameEntryInput()
    {   
        char[] temp;
        // Right moves within the row, so 9 wraps to 0 and 19 wraps to 10.
        if(isPressed(1032))
        {
            prevCharCursor = charCursor;
            charCursor++;
            if(charCursor % 10 == 0)
                charCursor -= 10;
            screenPainted = false;
            return;
        }
        if(isPressed(260))
        {
            prevCharCursor = charCursor;
            if(charCursor % 10 == 0)
                charCursor += 9;
            else
                charCursor--;
            screenPainted = false;
            return;
        }
        if(isPressed(65))
        {
            prevCharCursor = charCursor;
            if(charCursor < 10)
                charCursor += 30;
            else
                charCursor -= 10;
            screenPainted = false;
            return;
        }
        if(isPressed(4098))
        {
            prevCharCursor = charCursor;
            if(charCursor > 29)
                charCursor -= 30;
            else
                charCursor += 10;
            screenPainted = false;
            return;
        }
        if(isPressed(262656))
        {
            screenPainted = false;
            prevCharCursor = charCursor;
            temp = playerName.toCharArray();
            int len = playerName.length();
            // Cell 39 deletes the last character. On an empty name nothing changes and screenPainted
            // stays true, so no redraw happens.
            if(charCursor == 39)
            {
                if(len > 0)
                {
                    playerName = playerName.substring(0, len - 1);
                    return;
                }
                screenPainted = true;
                return;
            }
            // Appends the character under the cursor only while the name is shorter than 5, so
            // names never exceed five characters.
            if(len < 5)
            {
                char[] newname = new char[len + 1];
                for(int i = 0; i < len; i++)
                    newname[i] = temp[i];

                newname[len] = charSet[charCursor];
                playerName = new String(newname);
            }
        }
    }

/*
 * Drives a set of 128-pixel-square menu screens from shared static state: a seven-row level grid,
 * a three-slot carousel picker, a 4×10 character grid for name entry, and a point-allocation
 * panel. subScreen acts as the screen id: updateCareerScreen and updateProfileMenu dispatch on it,
 * and it also indexes the header label. needRedraw asks for a full repaint, and screenPainted marks an
 * incremental repaint as done. resetProfileEdits copies seven live counters into backup fields that
 * updateStatsPanel edits, and applyProfileEdits writes them back to commit the edits. Navigation always
 * goes through setState with a numeric target.
 */
	/**
	 * paintFrame takes (anim, frame, x, y), so the arguments are frame, x and y; drawLevelGrid below
	 * uses the same order.
	 */
	private static void drawCoinIcon(final int frame, final int x, final int y) 
	{
		GameCanvas.spriteSheets[0].paintFrame(GameCanvas.graphics, 8, frame, x, y, 0, 0, 0);
	}
	
	/**
	 * Skipped entirely for a negative group or when not on screen 0. A completed group also skips
	 * painting but still sets screenPainted, so the caller sees the frame as handled either way.
	 */
	private static void drawLevelGrid(final int index) {
		if (index < 0 || GameCanvas.subScreen != 0) {
			GameCanvas.screenPainted = true;
			return;
		}
		final boolean complete = isTournamentLocked(index);
		// labelIndex is looked up before the branch, so field 0 of the group entry picks the
		// header text.
		final int labelIndex = getTournamentField(index, 0);
		if (!complete) {
			drawBackground();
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
					if (GameCanvas.levelRow == row) {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 8, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 3, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				if (row == 1) {
					if (GameCanvas.levelRow == row) {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 9, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 4, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				// Rows 2 and 5 share the same frame pair. Every row draws its selected frame when
				// levelRow equals the row, and its plain frame otherwise.
				if (row == 2 || row == 5) {
					if (GameCanvas.levelRow == row) {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 10, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 5, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				if (row == 3) {
					if (GameCanvas.levelRow == row) {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 12, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 7, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				if (row == 4) {
					if (GameCanvas.levelRow == row) {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 11, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
					else {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 6, 0, rowY, 20 + rowOffset, 0, 0, 0);
					}
				}
				if (row == 6) {
					if (GameCanvas.levelRow == row) {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 15, 0, rowY, 20, 0, 0, 0);
					}
					else if (isFinalUnlocked() && !isLevelCleared(GameCanvas.currentTournament, row)) {
						if (GameCanvas.frameCounter % 4 > 1) {
							GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 14, 0, rowY, 20, 0, 0, 0);
						}
						else {
							GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 15, 0, rowY, 20, 0, 0, 0);
						}
					}
					else {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 14, 0, rowY, 20, 0, 0, 0);
					}
					// An overlay drawn 14 pixels right of row 6, at y 48, for as long as the group
					// is unsolved.
					if (!isFinalUnlocked()) {
						GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 16, 0, rowY + 14, 48, 0, 0, 0);
					}
				}
				// Rows whose bit is set get marker frame 13. On row 6 the marker is shifted 9
				// right and 8 up to fit that item.
				if (isLevelCleared(GameCanvas.currentTournament, row) && row != 6) {
					GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 13, 0, rowY, 20 + rowOffset, 0, 0, 0);
				}
				else if (isLevelCleared(GameCanvas.currentTournament, row) && row == 6) {
					GameCanvas.spriteSheets[12].paintFrame(GameCanvas.graphics, 13, 0, rowY + 9, 20 + rowOffset - 8, 0, 0, 0);
				}
				rowY += 24;
			}
			drawArrows(40, 4, 122, false);
			drawBorderedRect(0, 67, 128, 48, 526456, 1548009);
			drawLabelBox(GameCanvas.labels[labelIndex], 4, 128, 16777215, 526456);
		}
		GameCanvas.screenPainted = true;
	}
	
	/**
	 * Commits nothing: it deselects the panel line, refreshes the backups from the live values,
	 * and clears screenPainted so the panel repaints on its next frame.
	 */
	private static void resetSelection() {
		GameCanvas.statRow = 0;
		resetProfileEdits();
		GameCanvas.screenPainted = false;
	}
	
	/**
	 * Overwriting the backups with the live values throws away any edits made in updateStatsPanel.
	 * It is called on the paths that cancel.
	 */
	private static void resetProfileEdits() {
		GameCanvas.pendingSkillPoints = GameCanvas.skillPoints;
		GameCanvas.pendingStrengthPoints = GameCanvas.strengthPoints;
		GameCanvas.pendingControlPoints = GameCanvas.controlPoints;
		GameCanvas.pendingSparePoints = GameCanvas.sparePoints;
		GameCanvas.pendingSkillTier = GameCanvas.skillTier;
		GameCanvas.pendingStrengthTier = GameCanvas.strengthTier;
		GameCanvas.pendingControlTier = GameCanvas.controlTier;
	}
	
	/**
	 * Writes the edited backups back into the live counters. It runs on the name-entry confirm
	 * before loadLevel(0) and accessSaveStore(true).
	 */
	private static void applyProfileEdits() {
		GameCanvas.skillPoints = GameCanvas.pendingSkillPoints;
		GameCanvas.strengthPoints = GameCanvas.pendingStrengthPoints;
		GameCanvas.controlPoints = GameCanvas.pendingControlPoints;
		GameCanvas.sparePoints = GameCanvas.pendingSparePoints;
		GameCanvas.skillTier = GameCanvas.pendingSkillTier;
		GameCanvas.strengthTier = GameCanvas.pendingStrengthTier;
		GameCanvas.controlTier = GameCanvas.pendingControlTier;
	}
	
	/**
	 * A carousel showing the previous, current and next slots at x 15, 50 and 85, with
	 * wrap-around. With characterCount 3 and playerCharacter 0, the loop draws slot 0 at 50 and slot 1 at
	 * 85, and the check below adds slot 2 at 15.
	 */
	private static void updateBowlerSelect() {
		drawBackground();
		drawFramedBox(526456, 2, 55, 124, 60);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, GameCanvas.hintText[7], 64, 2, 17);
		// Labels come in pairs per slot, so slot n's name sits at 78 + 2n. The same index becomes
		// playerName when a slot is confirmed.
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, GameCanvas.labels[78 + GameCanvas.playerCharacter * 2], 64, 60, 17);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, GameCanvas.hintText[21], 10, 74, 20);
		final int skillValue = getCharacterField(GameCanvas.playerCharacter, 1);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, new StringBuffer().append("").append(skillValue).toString(), 118, 74, 17);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, GameCanvas.hintText[22], 10, 88, 20);
		final int strengthValue = getCharacterField(GameCanvas.playerCharacter, 2);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, new StringBuffer().append("").append(strengthValue).toString(), 118, 88, 17);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, GameCanvas.hintText[23], 10, 102, 20);
		final int controlValue = getCharacterField(GameCanvas.playerCharacter, 3);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, new StringBuffer().append("").append(controlValue).toString(), 118, 102, 17);
		for (int i = 0; i < GameCanvas.characterCount; ++i) {
			if (i == GameCanvas.playerCharacter - 1 && GameCanvas.playerCharacter > 0) {
				drawPortrait(0, i, 15, 20);
			}
			else if (i == GameCanvas.playerCharacter) {
				drawPortrait(1, i, 50, 20);
			}
			else if (i == GameCanvas.playerCharacter + 1 && GameCanvas.playerCharacter < GameCanvas.characterCount - 1) {
				drawPortrait(0, i, 85, 20);
			}
		}
		if (GameCanvas.playerCharacter == 0) {
			drawPortrait(0, GameCanvas.characterCount - 1, 15, 20);
		}
		if (GameCanvas.playerCharacter == GameCanvas.characterCount - 1) {
			drawPortrait(0, 0, 85, 20);
		}
		drawArrows(35, 10, 118, false);
		// Cleared before input handling, so only a cursor move requests the next full repaint.
		GameCanvas.needRedraw = false;
		drawLabels(GameCanvas.labels[41], GameCanvas.labels[42]);
		// Both cursor keys wrap: stepping below 0 goes to characterCount - 1, and stepping past the
		// end goes back to 0.
		if (isPressed(260)) {
			if (--GameCanvas.playerCharacter < 0) {
				GameCanvas.playerCharacter = GameCanvas.characterCount - 1;
			}
			GameCanvas.needRedraw = true;
		}
		else if (isPressed(1032)) {
			if (++GameCanvas.playerCharacter > GameCanvas.characterCount - 1) {
				GameCanvas.playerCharacter = 0;
			}
			GameCanvas.needRedraw = true;
		}
		else if (isPressed(328192)) {
			GameCanvas.resetSelection = true;
			GameCanvas.playerName = GameCanvas.labels[78 + GameCanvas.playerCharacter * 2];
			// The bowler's name is the default, which name entry (101) edits; its confirm makes the
			// profile.
			setState(101);
		}
		else if (isPressed(131072)) {
			if (GameCanvas.hasPrevious) {
				GameCanvas.playerCharacter = GameCanvas.previousCharacter;
				GameCanvas.hasPrevious = false;
				setState(108);
			}
			else if (GameCanvas.statRow == 1) {
				GameCanvas.statRow = 0;
			}
			else {
				resetProfileEdits();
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
			GameCanvas.textRenderer.drawString(GameCanvas.graphics, GameCanvas.hintText[10], 47, 1, 17);
			drawPortrait(1, GameCanvas.playerCharacter, 94, 10);
			drawFramedBox(526456, 0, 44, 128, 69);
			// Cell (row, col) is drawn at x 10 + col * 12, y 52 + row * 15. For example, cell 23
			// is drawn at x 46, y 82.
			for (int row = 0; row < 4; ++row) {
				for (int col = 0; col < 10; ++col) {
					if (row * 10 + col == GameCanvas.charCursor) {
						GameCanvas.textRenderer.setPalette(1);
					}
					GameCanvas.textRenderer.drawString(GameCanvas.graphics, String.valueOf(charSet[row * 10 + col]), 10 + col * 12, 52 + row * 15, 17);
					GameCanvas.textRenderer.setPalette(0);
				}
			}
			GameCanvas.needRedraw = false;
		}
		// Incremental repaint, done once per change: redraw the name, highlight the cursor cell,
		// and unhighlight the previous cell prevCharCursor. Cell 39 is erased with its own background
		// box at x 113, y 96 instead of just being redrawn.
		if (!GameCanvas.screenPainted) {
			GameCanvas.textRenderer.setPalette(1);
			drawNameBox(GameCanvas.playerName, 47, 24);
			GameCanvas.textRenderer.setPalette(0);
			if (GameCanvas.charCursor != GameCanvas.prevCharCursor) {
				GameCanvas.textRenderer.setPalette(1);
				GameCanvas.textRenderer.drawString(GameCanvas.graphics, String.valueOf(charSet[GameCanvas.charCursor]), 10 + GameCanvas.charCursor % 10 * 12, 52 + GameCanvas.charCursor / 10 * 15, 17);
				GameCanvas.textRenderer.setPalette(0);
				if (GameCanvas.prevCharCursor != 39) {
					GameCanvas.textRenderer.drawString(GameCanvas.graphics, String.valueOf(charSet[GameCanvas.prevCharCursor]), 10 + GameCanvas.prevCharCursor % 10 * 12, 52 + GameCanvas.prevCharCursor / 10 * 15, 17);
				}
				else {
					GameCanvas.graphics.setColor(994419);
					GameCanvas.graphics.fillRect(113, 96, 10, 10);
					GameCanvas.textRenderer.drawString(GameCanvas.graphics, String.valueOf(charSet[39]), 118, 97, 17);
				}
			}
			GameCanvas.graphics.setColor(3324776);
			GameCanvas.graphics.fillRect(0, 116, 54, 12);
			GameCanvas.screenPainted = true;
		}
		// Cell 39 is repainted with its highlight box on every frame the cursor is on it,
		// independently of screenPainted.
		if (GameCanvas.charCursor == 39) {
			GameCanvas.graphics.setColor(15575857);
			GameCanvas.graphics.fillRect(113, 96, 10, 10);
			GameCanvas.textRenderer.drawString(GameCanvas.graphics, String.valueOf(charSet[39]), 118, 97, 17);
		}
		GameCanvas.spriteSheets[0].paintFrame(GameCanvas.graphics, 0, 0, 117, 100, 0, 0, 0);
		drawLabels(hasText ? GameCanvas.labels[41] : null, GameCanvas.labels[42]);
		// Input is handled after drawing, so cursor changes show up on the next frame.
		handleNameEntryInput();
		if (hasText && isPressed(65536)) {
			GameCanvas.statRow = 0;
			applyProfileEdits();
			GameCanvas.profileCreated = 1;
			loadLevel(0);
			accessSaveStore(true);
			setState(107);
		}
		else if (isPressed(131072)) {
			resetProfileEdits();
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
				GameCanvas.graphics.setColor(GameCanvas.pressedButtonShades[row]);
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
		drawBoxCorners(left - 2, top - 2, width, 16, pressed);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, text, centerX, y - 3, 17);
	}
	
	private static void drawLabelBox(final String text, final int y, final int boxWidth, final int borderColor, final int fillColor) {
		GameCanvas.graphics.setColor(borderColor);
		GameCanvas.graphics.drawLine(128 - boxWidth, y, 128, y);
		GameCanvas.graphics.drawLine(128 - boxWidth, y + 12, 128, y + 12);
		GameCanvas.graphics.setColor(fillColor);
		GameCanvas.graphics.fillRect(128 - boxWidth, y + 1, boxWidth, 11);
		GameCanvas.textRenderer.setPalette(1);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, text, 128 - (boxWidth >> 1), y + 5, 3);
		GameCanvas.textRenderer.setPalette(0);
	}
	
	/**
	 * Screen 94 records paletteIndex into savedPaletteIndex only the first time, because -1 means unset.
	 * Screen 97 is a one-frame hop that remembers playerCharacter and opens the carousel in return
	 * mode.
	 */
	private static void updateProfileMenu() {
		drawBackground();
		if (GameCanvas.subScreen == 5) {
			updateStatsPanel();
		}
		else if (GameCanvas.subScreen == 94) {
			if (GameCanvas.savedPaletteIndex == -1) {
				GameCanvas.savedPaletteIndex = GameCanvas.paletteIndex;
			}
			updateColorMenu();
		}
		else if (GameCanvas.subScreen == 97) {
			GameCanvas.hasPrevious = true;
			GameCanvas.previousCharacter = GameCanvas.playerCharacter;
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
			if (isPressed(131072) && GameCanvas.subScreen != 94) {
				setState(107);
			}
		}
		// subScreen doubles as the label index, so every screen id routed here needs a matching
		// labels entry.
		drawLabelBox(GameCanvas.labels[GameCanvas.subScreen], 3, 128, 16777215, 526456);
	}
	
	/**
	 * Without levelCleared it lands on screen 0 with the cursor on row 0; with levelCleared openLevelCleared opens
	 * sub-screen 4. The levelRow reset comes after loadRow, so it overrides any row that loadRow
	 * picked.
	 */
	private static void enterCareerScreen() {
		GameCanvas.phase = -1;
		if (GameCanvas.levelCleared) {
			GameCanvas.subScreen = 0;
			openLevelCleared();
			GameCanvas.levelRow = 0;
		}
		else {
			GameCanvas.subScreen = 0;
			loadRow();
			GameCanvas.levelRow = 0;
		}
	}
	
	/**
	 * Entry of sub-screen 4 (level-cleared info) while a passed level waits for advanceLevel;
	 * clearing finished makes drawLevelInfo paint the whole screen.
	 */
	private static void openLevelCleared() {
		GameCanvas.subScreen = 4;
		GameCanvas.finished = false;
	}
	
	/**
	 * Screen ids not listed here do nothing on this path.
	 */
	private static void updateCareerScreen() {
		switch (GameCanvas.subScreen) {
			case 0:
				updateLevelMenu();
				break;
			case 4:
				updateLevelInfo();
				break;
			case 5:
				updateChampionScreen();
				break;
			case 12:
				updateRewardScreen();
				break;
			case 20:
				updateInfoScreen();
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
			GameCanvas.subScreen = 0;
			return;
		}
		// Counts the set bits among the low rowsPerTournament bits of the group byte. Exactly four marks
		// the group solved; for example 0x0F gives 4.
		for (int bit = 0, value; bit < GameCanvas.rowsPerTournament; ++bit) {
			if (((value = GameCanvas.clearedLevels[GameCanvas.currentTournament]) & 1 << bit) == 1 << bit) {
				++count;
			}
		}
		if (count == 4) {
			unlockFinal();
		}
		drawLevelGrid(GameCanvas.currentTournament);
		drawRowHeader();
		if (isPressed(260)) {
			--GameCanvas.levelRow;
			if (GameCanvas.levelRow < 0) {
				GameCanvas.levelRow = GameCanvas.rowsPerTournament - 1;
			}
		}
		else if (isPressed(1032)) {
			++GameCanvas.levelRow;
			if (GameCanvas.levelRow > GameCanvas.rowsPerTournament - 1) {
				GameCanvas.levelRow = 0;
			}
		}
		else if (isPressed(65) || isPressed(4098)) {
			if (GameCanvas.levelRow < GameCanvas.rowsPerTournament - 1) {
				GameCanvas.levelRow = ((GameCanvas.levelRow < 3) ? (GameCanvas.levelRow + 3) : (GameCanvas.levelRow % 3));
			}
		}
		else if (isPressed(328192)) {
			if (isLevelCleared(5, 6)) {
				GameCanvas.isPaused = false;
			}
			else {
				GameCanvas.isPaused = true;
			}
			// Level index is group * 7 + row, with the group counted from 0. For example,
			// currentTournament 2 and row 3 give 10. The same formula is used in drawRowHeader.
			loadLevel((GameCanvas.currentTournament - 1) * 7 + GameCanvas.levelRow);
			// Row 6 only starts once the group is solved, and always uses rowGameModes[1]. Other
			// rows start only when isRowLocked returns false.
			if (GameCanvas.levelRow == 6) {
				if (isFinalUnlocked()) {
					startCareerMatch(GameCanvas.rowGameModes[1]);
				}
			}
			else if (!isRowLocked(GameCanvas.currentTournament, GameCanvas.levelRow)) {
				startCareerMatch(GameCanvas.rowGameModes[GameCanvas.levelRow]);
			}
		}
		else if (isPressed(131072)) {
			GameCanvas.subScreen = 66;
			setState(107);
		}
		// The left soft label is hidden exactly when the highlighted row 6 cannot be started.
		if (!isFinalUnlocked() && GameCanvas.levelRow == 6) {
			drawLabels(null, GameCanvas.labels[42]);
		}
		else {
			drawLabels(GameCanvas.labels[41], GameCanvas.labels[42]);
		}
	}
	
	/**
	 * Sets bit 7 only if it is not already set. The OR makes repeated calls harmless.
	 */
	private static void unlockFinal() {
		if ((GameCanvas.clearedLevels[GameCanvas.currentTournament] & 0x80) != 128) {
			GameCanvas.clearedLevels[GameCanvas.currentTournament] |= (byte)128;
		}
	}
	
	private static boolean isFinalUnlocked() {
		if ((GameCanvas.clearedLevels[GameCanvas.currentTournament] & 0x80) == 128) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sets up a run for the chosen mode. Modes outside 0-4 only store gameMode.
	 */
	private static void setupCareerMatch(final int mode, final boolean flag) {
		GameCanvas.gameMode = mode;
		if (GameCanvas.gameMode == 0) {
			if (GameCanvas.levelRow == 3) {
				GameCanvas.practiceMode = true;
				GameCanvas.barPenalty = 0;
				GameCanvas.firstBarPairRemoved = false;
				GameCanvas.secondBarPairRemoved = false;
			}
			setPlayerCount(1);
			GameCanvas.playerCharacters[0] = (byte)GameCanvas.playerCharacter;
			int lastDigit;
			// playerCharacters[1] is the last decimal digit of field 8, except that a digit of 1 becomes 1
			// only for slot 0 and 0 otherwise. For example, field value 41 with playerCharacter 2
			// stores 0.
			if ((lastDigit = getTournamentField(GameCanvas.currentTournament, 8) % 10) == 1) {
				lastDigit = ((GameCanvas.playerCharacter == 0) ? 1 : 0);
			}
			GameCanvas.playerCharacters[1] = (byte)lastDigit;
		}
		else if (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 4 || GameCanvas.gameMode == 3) {
			// Modes 1, 3 and 4 use two players, except mode 3 on row 2, which falls back to one.
			setPlayerCount(2);
			if (GameCanvas.gameMode == 3 && GameCanvas.levelRow == 2) {
				setPlayerCount(1);
			}
			GameCanvas.playerCharacters[0] = (byte)GameCanvas.playerCharacter;
			int target;
			// The alternative field 3 of the currentLevel record is used only when flashTimer is
			// below the group and the caller passed flag.
			if (GameCanvas.flashTimer < GameCanvas.currentTournament) {
				if (flag) {
					target = getLevelField(GameCanvas.currentLevel, 3);
				}
				else {
					target = getTournamentField(GameCanvas.currentTournament, 8);
				}
			}
			else {
				target = getTournamentField(GameCanvas.currentTournament, 8);
			}
			GameCanvas.playerCharacters[1] = (byte)(GameCanvas.currentTournament - 1);
			// Integer division keeps the tens and above, so 57 gives 5.
			GameCanvas.cpuSkill = target / 10;
		}
		else if (GameCanvas.gameMode == 2) {
			setPlayerCount(1);
			GameCanvas.playerCharacters[0] = (byte)GameCanvas.playerCharacter;
			GameCanvas.challengeMode = true;
			resetChallenge();
		}
	}
	
	/**
	 * isCurrentLevel holds only when field 1 of the currentLevel record names this group and field 2
	 * equals the chosen value. It becomes the flag for setupCareerMatch.
	 */
	private static void startCareerMatch(final int choice) {
		final int firstValue = getLevelField(GameCanvas.currentLevel, 1);
		final int secondValue = getLevelField(GameCanvas.currentLevel, 2);
		GameCanvas.isCurrentLevel = (GameCanvas.currentTournament == firstValue && choice == secondValue);
		setupCareerMatch(choice, GameCanvas.isCurrentLevel);
		setState(6);
	}
	
	/**
	 * Fills the seven row values from field 2 of the group's level entries. For currentTournament 2
	 * these are entries 7..13.
	 */
	private static void loadRow() {
		GameCanvas.frameCount2 = 0;
		GameCanvas.phase = 0;
		for (int i = 0; i < 7; ++i) {
			GameCanvas.rowGameModes[i] = (byte)getLevelField((GameCanvas.currentTournament - 1) * 7 + i, 2);
		}
		GameCanvas.rowsPerTournament = 7;
		final int firstValue = getLevelField(GameCanvas.currentLevel, 1);
		final int secondValue = getLevelField(GameCanvas.currentLevel, 2);
		// When the currentLevel record points at this group, the cursor moves to the row whose
		// value matches field 2. If several rows match, the last one wins.
		if (GameCanvas.currentTournament == firstValue) {
			for (int i = 0; i < 7; ++i) {
				if (GameCanvas.rowGameModes[i] == secondValue) {
					GameCanvas.levelRow = i;
				}
			}
		}
		else {
			GameCanvas.levelRow = 0;
		}
	}
	
	/**
	 * Group 0 is never locked.
	 */
	private static boolean isRowLocked(final int index, final int slot) {
		if (index == 0) {
			return false;
		}
		return isGameTypeLocked(index, GameCanvas.rowGameModes[slot]);
	}
	
	/**
	 * Row 6 has a fixed label. A value of 0 on row 3 shares the label of value 4, and values
	 * outside 0..4 return null.
	 */
	private static String getRowLabel(final int index) {
		if (index == 6) {
			return GameCanvas.labels[28];
		}
		switch (GameCanvas.rowGameModes[index]) {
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
		if (GameCanvas.subScreen == 0 && !GameCanvas.isLocked && GameCanvas.currentLevel < GameCanvas.levelCount && GameCanvas.levelRow == 6) {
			GameCanvas.textRenderer.setPalette(2);
			drawPointer(true, 98, 72);
		}
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, getRowLabel(GameCanvas.levelRow), 64, 73, 3);
		GameCanvas.textRenderer.setPalette(0);
		// Resets the clip to the full 128×128 screen before drawing the level goal, so clipping
		// set by earlier drawing does not cut it off.
		GameCanvas.graphics.setClip(0, 0, 128, 128);
		drawLevelGoal(GameCanvas.levelRow + (GameCanvas.currentTournament - 1) * 7, 82);
	}
	
	private static void updateStatsPanel() {
		// Back is checked before drawing, so leaving skips this frame's paint.
		if (isPressed(131072)) {
			setState(108);
			return;
		}
		drawPortrait(1, GameCanvas.playerCharacter, 7, 22);
		drawNameBox(GameCanvas.playerName, 83, 32);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, GameCanvas.hintText[21], 11, 55, 20);
		final int skillValue = getCharacterField(GameCanvas.playerCharacter, 1);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, new StringBuffer().append("").append(skillValue).toString(), 99, 55, 17);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, GameCanvas.hintText[22], 11, 75, 20);
		final int strengthValue = getCharacterField(GameCanvas.playerCharacter, 2);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, new StringBuffer().append("").append(strengthValue).toString(), 99, 75, 17);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, GameCanvas.hintText[23], 11, 95, 20);
		final int controlValue = getCharacterField(GameCanvas.playerCharacter, 3);
		GameCanvas.textRenderer.drawString(GameCanvas.graphics, new StringBuffer().append("").append(controlValue).toString(), 99, 95, 17);
		drawLabels(null, GameCanvas.labels[42]);
		// Without statsEditable the panel is display-only: no marker is drawn and no editing
		// happens.
		if (!GameCanvas.statsEditable) {
			return;
		}
		final int rowY = 25 + (GameCanvas.statRow * 2 + 1) * 10 + 4;
		GameCanvas.spriteSheets[0].paintFrame(GameCanvas.graphics, 1, 0, 5, rowY, 0, 0, 0);
		switch (GameCanvas.statRow) {
			case 1: {
				if (isPressed(260) || isHeld(260)) {
					// A decrease stops once both the value and the tier are back at the committed
					// live values, so edits cannot go below what applyProfileEdits would commit. Each
					// step returns one point to pendingSparePoints.
					if (GameCanvas.pendingSkillPoints <= GameCanvas.skillPoints && GameCanvas.pendingSkillTier <= GameCanvas.skillTier) {
						break;
					}
					// At value 0 it borrows from the tier below: the tier drops and the value
					// becomes that tier's capacity minus 1. For example, tier 1 and value 0 become
					// tier 0 and value 1.
					if (GameCanvas.pendingSkillPoints == 0) {
						GameCanvas.pendingSkillPoints = GameCanvas.statTierSizes[GameCanvas.pendingSkillTier - 1] - 1;
						--GameCanvas.pendingSkillTier;
					}
					else {
						--GameCanvas.pendingSkillPoints;
					}
					++GameCanvas.pendingSparePoints;
					break;
				}
				else if (isPressed(1032) || isHeld(1032)) {
					// An increase needs a spare point in pendingSparePoints. At capacity - 1 the value rolls
					// over to 0 and the tier rises; for example, tier 0 and value 1 become tier 1
					// and value 0.
					if (GameCanvas.pendingSkillPoints < GameCanvas.statTierSizes[GameCanvas.pendingSkillTier] && GameCanvas.pendingSparePoints > 0) {
						if (GameCanvas.pendingSkillPoints == GameCanvas.statTierSizes[GameCanvas.pendingSkillTier] - 1) {
							GameCanvas.pendingSkillPoints = 0;
							++GameCanvas.pendingSkillTier;
						}
						else {
							++GameCanvas.pendingSkillPoints;
						}
						--GameCanvas.pendingSparePoints;
					}
					// The tier is capped at 4, with the value pinned to statTierSizes[4], which is
					// 400.
					if (GameCanvas.pendingSkillTier > 4) {
						GameCanvas.pendingSkillTier = 4;
						GameCanvas.pendingSkillPoints = GameCanvas.statTierSizes[GameCanvas.pendingSkillTier];
						break;
					}
					break;
				}
				break;
			}
			case 2: {
				if (isPressed(260) || isHeld(260)) {
					if (GameCanvas.pendingStrengthPoints <= GameCanvas.strengthPoints && GameCanvas.pendingStrengthTier <= GameCanvas.strengthTier) {
						break;
					}
					if (GameCanvas.pendingStrengthPoints == 0) {
						GameCanvas.pendingStrengthPoints = GameCanvas.statTierSizes[GameCanvas.pendingStrengthTier - 1] - 1;
						--GameCanvas.pendingStrengthTier;
					}
					else {
						--GameCanvas.pendingStrengthPoints;
					}
					++GameCanvas.pendingSparePoints;
					break;
				}
				else if (isPressed(1032) || isHeld(1032)) {
					if (GameCanvas.pendingStrengthPoints < GameCanvas.statTierSizes[GameCanvas.pendingStrengthTier] && GameCanvas.pendingSparePoints > 0) {
						if (GameCanvas.pendingStrengthPoints == GameCanvas.statTierSizes[GameCanvas.pendingStrengthTier] - 1) {
							GameCanvas.pendingStrengthPoints = 0;
							++GameCanvas.pendingStrengthTier;
						}
						else {
							++GameCanvas.pendingStrengthPoints;
						}
						--GameCanvas.pendingSparePoints;
					}
					if (GameCanvas.pendingStrengthTier > 4) {
						GameCanvas.pendingStrengthTier = 4;
						GameCanvas.pendingStrengthPoints = GameCanvas.statTierSizes[GameCanvas.pendingStrengthTier];
						break;
					}
					break;
				}
				break;
			}
			case 3: {
				if (isPressed(260) || isHeld(260)) {
					if (GameCanvas.pendingControlPoints <= GameCanvas.controlPoints && GameCanvas.pendingControlTier <= GameCanvas.controlTier) {
						break;
					}
					if (GameCanvas.pendingControlPoints == 0) {
						GameCanvas.pendingControlPoints = GameCanvas.statTierSizes[GameCanvas.pendingControlTier - 1] - 1;
						--GameCanvas.pendingControlTier;
					}
					else {
						--GameCanvas.pendingControlPoints;
					}
					++GameCanvas.pendingSparePoints;
					break;
				}
				else if (isPressed(1032) || isHeld(1032)) {
					if (GameCanvas.pendingControlPoints < GameCanvas.statTierSizes[pendingControlTier] && GameCanvas.pendingSparePoints > 0) {
						if (GameCanvas.pendingControlPoints == statTierSizes[pendingControlTier] - 1) {
							GameCanvas.pendingControlPoints = 0;
							++GameCanvas.pendingControlTier;
						}
						else {
							++GameCanvas.pendingControlPoints;
						}
						--GameCanvas.pendingSparePoints;
					}
					if (GameCanvas.pendingControlTier > 4) {
						pendingControlTier = 4;
						GameCanvas.pendingControlPoints = statTierSizes[pendingControlTier];
						break;
					}
					break;
				}
				break;
			}
		}
		if (isPressed(65)) {
			--GameCanvas.statRow;
			if (GameCanvas.statRow < 1) {
				GameCanvas.statRow = 3;
			}
		}
		else if (isPressed(4098)) {
			++GameCanvas.statRow;
			if (GameCanvas.statRow >= 4) {
				GameCanvas.statRow = 1;
			}
		}
	}
	
	static {
		GameCanvas.spriteSheets = new Sprite[14];
		GameCanvas.frameEndTime = 0L;
		GameCanvas.sleepTime = 0L;
		GameCanvas.needRedraw = true;
		GameCanvas.menuLabels = new String[7];
		GameCanvas.labelOffsets = new short[7];
		GameCanvas.cursorPos = 0;
		// The group starts at 1, and previousCharacter and savedPaletteIndex start at -1 to mean unset.
		// rowGameModes's 7 slots match rowsPerTournament.
		GameCanvas.currentTournament = 1;
		GameCanvas.clearedLevels = new byte[6];
		GameCanvas.charCursor = 0;
		GameCanvas.prevCharCursor = 0;
		GameCanvas.resetSelection = false;
		GameCanvas.pressedButtonShades = new int[] { 14196194, 11083715, 10819264, 10620350, 7929994, 6815863, 6226027, 6815863, 7929994, 10620350, 10819264, 11083715, 14196194 };
		GameCanvas.gradientColors = new int[] { 16053492, 15527148, 14935011, 14737632, 12632256, 11579568, 10526880, 11579568, 12632256, 14737632, 14935011, 15527148, 16053492, 15987699, 15921906, 15790320 };
		GameCanvas.hasPrevious = false;
		GameCanvas.previousCharacter = -1;
		GameCanvas.savedPaletteIndex = -1;
		GameCanvas.rowGameModes = new byte[7];
		GameCanvas.rowsPerTournament = 7;
		GameCanvas.isPaused = false;
		GameCanvas.statsEditable = false;
		GameCanvas.playerCharacter = 0;
		GameCanvas.playerName = "";
		GameCanvas.maxChars = 74;
		GameCanvas.savedAutoAdvance = 0;
		GameCanvas.flashTimer = 0;
		GameCanvas.playerCharacters = new byte[4];
		GameCanvas.totals = new short[4];
		GameCanvas.practiceMode = false;
		GameCanvas.screenPainted = false;
		GameCanvas.firstBarPairRemoved = false;
		GameCanvas.secondBarPairRemoved = false;
		GameCanvas.barPenalty = 0;
	}

/*
 * Drives a set of menu, info, popup and loading screens through static state. Each update method
 * draws its screen into the shared graphics, reads keys through isPressed, and moves on by setting
 * phase or calling setState. The player profile and the level progress are packed into byte
 * buffers field by field at fixed widths, so each write method and its read method must keep the
 * same order. Level data is one flat table of 22-byte entries: loadLevel, checkLevelComplete and
 * applyLevelRewards read it through getLevelField to set up, check and pay out a level's win
 * conditions. A popup keeps its message id in popupMessageId; drawPopup draws it, and
 * updatePopup or updateConfirmPopup acts on the key pressed.
 */
    /**
     * Handles the colour selection screen.
     */
    private static void updateColorMenu() {
        // Leaves for state 108 with paletteIndex as it stands, clearing savedPaletteIndex.
        if (isPressed(328192)) {
            savedPaletteIndex = -1;
            setState(108);
            return;
        }
        // Puts paletteIndex back to savedPaletteIndex before leaving, so the choice made on this screen is
        // dropped.
        if (isPressed(131072)) {
            paletteIndex = savedPaletteIndex;
            savedPaletteIndex = -1;
            setState(108);
            return;
        }
        // The cursor walks a 2x2 grid, cells 0 and 1 on the top row and 2 and 3 below; these keys
        // step through 0..3 and wrap, so 3 goes to 0 and 0 goes to 3.
        if (isPressed(1032)) {
            ++paletteIndex;
            if (paletteIndex > 3) paletteIndex = 0;
        } else if (isPressed(260)) {
            --paletteIndex;
            if (paletteIndex < 0) paletteIndex = 3;
        } else if (isPressed(65) || isPressed(4098)) {
            // Swaps rows but keeps the column: 0 and 2 trade places, as do 1 and 3.
            paletteIndex = paletteIndex == 0 ? 2 : paletteIndex == 2 ? 0 : paletteIndex == 1 ? 3 : 1;
        }
        // One button colour per grid cell, in cell order.
        int[] buttonColors = new int[] {0xE326B1, 0xCC2D34, 0x398766, 0x2D5CCC};
        for (int i = 0; i < 4; ++i) {
            // The selected cell gets a dark frame and then a white one, each made of two crossed
            // rectangles to round the corners, and the button is painted on top. The column x is
            // 25 + 50 * (i % 2), so 25 or 75; the top row starts near y 31 and the bottom row near
            // y 71.
            if (paletteIndex == i) {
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
            recentScores[k] = recentScores[k - 1];
        }
        recentScores[0] = (short) value;
    }

    /**
     * Handles the level info screen.
     */
    private static void updateLevelInfo() {
        // drawLevelInfo paints the full screen only while finished is false; later frames only
        // redraw the blinking prompt.
        drawLevelInfo(currentLevel, true);
        if (isPressed(328192)) {
            // With careerMode the reward screen (subScreen 12) comes first, and clearing
            // finished makes it paint in full; otherwise the game moves straight to the next level.
            if (careerMode) {
                finished = false;
                subScreen = 12;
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
        // loadRow; past the end, subScreen 5 is set and finished cleared so the next screen
        // repaints.
        levelCleared = false;
        subScreen = 0;
        if (currentLevel < levelCount) {
            loadLevel(currentLevel);
            loadRow();
        } else {
            subScreen = 5;
            finished = false;
        }
        // The save store is written in both branches.
        accessSaveStore(true);
    }

    /**
     * Handles the reward screen.
     * subScreen = 12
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
        if (frameCounter % 8 > 2 && !AnimatedSprite.paused) {
            textRenderer.drawString(graphics, labels[52], 64, 106, 3);
        }
        // The reward is added before advanceLevel, which writes the save store, so the new total
        // is saved.
        if (isPressed(328192)) {
            sparePoints += best;
            subScreen = 0;
            advanceLevel();
        }
    }

    /**
     * Handles the ranking screen.
     */
    private static void updateChampionScreen() {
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
            drawPortrait(1, playerCharacter, 50, 28);
            textRenderer.drawText(graphics, levelText, 64, 84, 126, 3);
            drawLabels(labels[44], null);
        }
        if (isPressed(328192)) {
            careerEnding = true;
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
            subScreen = 0;
            stopSound(currentSound);
            setState(15);
            PromoMenu.init(GloftMBO3.instance, instance, 128, 128, null);
            PromoMenu.setMessage(labels[49], 0);
            // The store is written only the first time, when moreGamesVisited goes from 0 to 1.
            if (moreGamesVisited == 0) {
                moreGamesVisited = 1;
                accessSaveStore(true);
            }
        }
    }

    /**
     * Resets chosen slots.
     */
    private static void clearRecords() {
        for (int i = 0; i < 10; ++i) {
            recentScores[i] = -1;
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
            putShort(pointer, start, recentScores[i]);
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
            recentScores[i] = getShort(pointer, start);
            start += 2;
        }
    }

    /**
     * Resets profile data.
     */
    private static void resetProfile() {
        // skillTier, strengthTier and controlTier start at 1 and maxChars at 74; the other counters start at
        // 0. careerCoins and autoAdvance are left as they are.
        playerCharacter = 0;
        playerName = "";
        maxChars = 74;
        savedAutoAdvance = 0;
        skillPoints = 0;
        strengthPoints = 0;
        controlPoints = 0;
        sparePoints = 0;
        skillTier = 1;
        strengthTier = 1;
        controlTier = 1;
        bestScore = 0;
        highScore = 0;
        rank = 0;
        gemCount = 0;
        chainCount = 0;
        friction = 0;
        pointsC = 0;
        bigWins = 0;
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
        pointer[start++] = (byte) playerCharacter;
        putText(pointer, start, playerName, 6);
        start += 6;
        putShort(pointer, start, maxChars);
        start += 2;
        // savedAutoAdvance is refreshed from autoAdvance right before it is stored, so the saved flag
        // follows the current setting.
        savedAutoAdvance = autoAdvance ? 1 : 0;
        putShort(pointer, start, savedAutoAdvance);
        start += 2;
        putInt(pointer, start, careerCoins);
        start += 4;
        putShort(pointer, start, skillPoints);
        start += 2;
        putShort(pointer, start, strengthPoints);
        start += 2;
        putShort(pointer, start, controlPoints);
        start += 2;
        putShort(pointer, start, sparePoints);
        start += 2;
        pointer[start++] = (byte) skillTier;
        pointer[start++] = (byte) strengthTier;
        pointer[start++] = (byte) controlTier;
        putInt(pointer, start, bestScore);
        start += 4;
        putShort(pointer, start, highScore);
        start += 2;
        putShort(pointer, start, rank);
        start += 2;
        putShort(pointer, start, gemCount);
        start += 2;
        putShort(pointer, start, chainCount);
        start += 2;
        putShort(pointer, start, friction);
        start += 2;
        pointer[start++] = (byte) pointsC;
        pointer[start++] = (byte) bigWins;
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
        playerCharacter = pointer[start++];
        playerName = text(pointer, start, 6);
        start += 6;
        maxChars = getShort(pointer, start);
        start += 2;
        savedAutoAdvance = getShort(pointer, start);
        autoAdvance = savedAutoAdvance != 0;
        start += 2;
        careerCoins = getInt(pointer, start);
        start += 4;
        skillPoints = getShort(pointer, start);
        start += 2;
        // Each value is also copied to its backup field, so the values as loaded stay at hand
        // after the live ones change.
        pendingSkillPoints = skillPoints;
        strengthPoints = getShort(pointer, start);
        start += 2;
        pendingStrengthPoints = strengthPoints;
        controlPoints = getShort(pointer, start);
        start += 2;
        pendingControlPoints = controlPoints;
        sparePoints = getShort(pointer, start);
        start += 2;
        pendingSparePoints = sparePoints;
        skillTier = pointer[start++];
        pendingSkillTier = skillTier;
        strengthTier = pointer[start++];
        pendingStrengthTier = strengthTier;
        controlTier = pointer[start++];
        pendingControlTier = controlTier;
        bestScore = getInt(pointer, start);
        start += 4;
        highScore = getShort(pointer, start);
        start += 2;
        rank = getShort(pointer, start);
        start += 2;
        gemCount = getShort(pointer, start);
        start += 2;
        chainCount = getShort(pointer, start);
        start += 2;
        friction = getShort(pointer, start);
        start += 2;
        pointsC = pointer[start++];
        bigWins = pointer[start++];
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
        careerLevelTable = new byte[length];
        levelCount = length / 22;
        // Reads one byte at a time from the open stream, so it must run at the point where the
        // level table comes in that stream.
        for (int i = 0; i < length; ++i) {
            careerLevelTable[i] = readByte();
        }
    }

    /**
     * Reads value from level buffer.
     * @param levelNum level number
     * @param level offset of the value within the level entry
     * @return the value, or -1 if there is no such level
     */
    private static int getLevelField(int levelNum, int fieldOffset) {
        if (levelNum >= levelCount) return -1;
        // An entry starts at 22 * levelNum; level 2 at offset 5 is index 49. Offsets 4, 7 and 10
        // hold condition ids, 5, 8 and 11 their values, and 13 to 18 three pairs of reward type
        // and id.
        final int index = 22 * levelNum + fieldOffset;
        // values at offsets 5, 8 and 11 are two bytes wide
        if ((1 << fieldOffset & 0x920) == 0) {
            // Every other offset returns one signed byte.
            return careerLevelTable[index];
        }
        return getShort(careerLevelTable, index);
    }

    /**
     * Clears the level progress.
     */
    private static void resetLevelProgress() {
        // Back to level 0 with all three condition slots unused.
        currentLevel = 0;
        for (int i = 0; i < 3; ++i) {
            levelConditions[i] = -1;
        }
        conditionCount = 0;
    }

    /**
     * Saves the level progress to the buffer.
     */
    private static void writeLevelProgress(byte[] pointer, int start) {
        // Writes 5 bytes: the level, the three condition bytes and their count.
        pointer[start++] = (byte) currentLevel;
        pointer[start++] = levelConditions[0];
        pointer[start++] = levelConditions[1];
        pointer[start++] = levelConditions[2];
        pointer[start] = (byte) conditionCount;
    }

    /**
     * Reads the level progress from the buffer.
     */
    private static void readLevelProgress(byte[] pointer, int start) {
        // Bytes come back signed, so a condition byte with 0x80 set reads negative; the masks in
        // checkLevelComplete still find the bit and the id.
        currentLevel = pointer[start++];
        levelConditions[0] = pointer[start++];
        levelConditions[1] = pointer[start++];
        levelConditions[2] = pointer[start++];
        conditionCount = pointer[start];
    }

    private static void startLevel6() {
        loadLevel(6);
    }

    /**
     * Selects a level and collects its win conditions.
     * @param recordpack level number
     */
    private static void loadLevel(int levelId) {
        // Slots are cleared first, so no condition of the previous level is carried over.
        currentLevel = levelId;
        for (int i = 0; i < 3; ++i) {
            levelConditions[i] = -1;
        }
        conditionCount = 0;
        int item;
        // Conditions present at offsets 4, 7 and 10 are appended in that order, so slot i matches
        // offset 4 + 3i, which is where checkLevelComplete looks for the value at 5 + 3i.
        if ((item = getLevelField(levelId, 4)) != -1) {
            // The mask clears 0x80 so every condition starts unmet: a stored 0x81 reads as -127,
            // and masking gives the byte 1.
            levelConditions[conditionCount++] = (byte) (item & 0xFFFFFF7F);
        }
        if ((item = getLevelField(levelId, 7)) != -1) {
            levelConditions[conditionCount++] = (byte) (item & 0xFFFFFF7F);
        }
        if ((item = getLevelField(levelId, 10)) != -1) {
            levelConditions[conditionCount++] = (byte) (item & 0xFFFFFF7F);
        }
        int nextLevelId;
        // Offset 1 gives the id for currentTournament; a negative result, including a level past
        // levelCount, keeps the current currentTournament.
        if ((nextLevelId = getLevelField(currentLevel, 1)) < 0) {
            nextLevelId = currentTournament;
        }
        // On screen 107 currentTournament is kept and bestTime copied from it; otherwise both take the
        // new id.
        if (previousScreen == 107) bestTime = currentTournament;
        else currentTournament = bestTime = nextLevelId;
        isLocked = true;
        levelCleared = false;
    }

    /**
     * Checks the achievement of all conditions of the current level.
     * @param levelNum level number
     * @return true if {@code levelNum} is completed
     */
    private static boolean checkLevelComplete(int levelNum) {
        // First pass marks newly met conditions; slots already marked are skipped.
        for (int i = 0; i < conditionCount; ++i) {
            // bit 0x80 marks a condition as met
            if ((levelConditions[i] & 0x80) == 0) {
                int condId = levelConditions[i] & 0x7F;
                int condVal = getLevelField(levelNum, 5 + 3 * i);
                // Conditions count only when careerMode is set and bit levelRow of
                // currentTournament is not set, and either one player is playing or two are and
                // playerWon is set.
                if (careerMode && !isLevelCleared(currentTournament, levelRow) && playerCount == 1 ||
                    careerMode && !isLevelCleared(currentTournament, levelRow) && playerCount == 2 && playerWon) {
                    // Condition 1 needs totals[0] to reach the value, condition 2 needs careerCoins to
                    // reach it, and condition 0 needs totals[0] above totals[1]. Conditions 1 and
                    // 0 add 2 to careerCoins, so a condition 2 in a later slot can be met in the same
                    // call.
                    if (condId == 1) {
                        if (totals[0] >= condVal) {
                            levelConditions[i] |= 0x80;
                            careerCoins += 2;
                        }
                    } else if (condId == 2) {
                        if (careerCoins >= condVal) levelConditions[i] |= 0x80;
                    } else if (condId == 0) {
                        if (totals[0] > totals[1]) {
                            levelConditions[i] |= 0x80;
                            careerCoins += 2;
                        }
                    }
                }
            }
        }
        // Second pass: the level is complete only when every slot in use is marked, so with
        // conditionCount 0 it is always complete.
        for (int k = 0; k < conditionCount; ++k) {
            if ((levelConditions[k] & 0x80) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the rewards listed for the level.
     * @param recordpack level number
     */
    private static void applyLevelRewards(int levelId) {
        for (int i = 0; i < 3; ++i) {
            // Each reward pair is a type at offset 13 + 2i and an id right after it; a missing
            // type skips the pair.
            int itemType = getLevelField(levelId, 13 + 2 * i);
            int itemId = getLevelField(levelId, 14 + 2 * i);
            if (itemType == -1) continue;
            if (itemType == 1) {
                // The id splits into tens and units: 23 calls unlockGameType(2, 3).
                unlockGameType(itemId / 10, itemId % 10);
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
        int conditionTypeId = getLevelField(levelNum, itemTypeIdx) & 0x7F;
        int conditionValue = getLevelField(levelNum, 5);
        String str = hintText[18] + ":" + formatLevelLabel(conditionTypeId, conditionValue);
        // With levelRow 6 and the level not yet solved, labels[3] replaces the goal text.
        if (!isFinalUnlocked() && levelRow == 6) str = labels[3];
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
            textRenderer.drawString(graphics, careerCoins + "", 59, 88, 3);
            drawCoinIcon(1, 70, 90);
            drawLabels(labels[44], null);
            finished = true;
        }
        drawFramedBox(0x60BED9, -64, 102, 256, 12);
        if (frameCounter % 8 > 2 && !AnimatedSprite.paused) {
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
        popupMessageId = actionId;
        // Messages 7, 34, 39 and 50 show no hint; every other one shows hint 57 under it.
        switch (actionId) {
        case 7:
        case 34:
        case 39:
        case 50:
            popupHintId = -1;
            break;
        default:
            popupHintId = 57;
            break;
        }
    }

    /**
     * Draws the popup message and, if set, its hint.
     */
    private static void drawPopup() {
        String msg = labels[popupMessageId];
        // Messages 8, 35, 36 and 37 get a question mark.
        switch (popupMessageId) {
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
        if (popupHintId == -1) {
            boxHeight = msgHeight;
            textY = 39;
        } else {
            boxHeight = msgHeight + textRenderer.getTextHeight(gameTexts[popupHintId], 118);
            textY = 22;
        }
        // The box starts at y 17 and is 46 pixels taller than its content.
        drawBorderedRect(0, 17, 128, boxHeight + 44 + 2, 0x080878, 0x179EE9);
        textRenderer.setPalette(0);
        textRenderer.drawText(graphics, msg, 64, textY, 118, 17);
        textRenderer.setPalette(0);
        if (popupHintId != -1) {
            // The hint goes at textY + 12 + (boxHeight + msgHeight) / 2: with a message 20 high
            // and a hint 10 high, boxHeight is 30 and the hint lands at y 59.
            textRenderer.drawText(graphics, gameTexts[popupHintId], 64, textY + 12 + (boxHeight + msgHeight >> 1), 118, 3);
        }
        drawLabels(labels[43], labels[45]);
    }

    /**
     * Handles a yes/no popup.
     * @return true if the popup was confirmed
     */
    private static boolean updateConfirmPopup() {
        // AnimatedSprite.paused hides the blinking prompts of the other screens while the popup
        // is open.
        AnimatedSprite.paused = true;
        drawPopup();
        // Confirm closes the popup, plays sound 5 and returns true; cancel closes it too and
        // forces a full repaint. With no key the popup stays and false is returned.
        if (isPressed(65536)) {
            AnimatedSprite.paused = false;
            popupMessageId = -1;
            playSound(5);
            return true;
        }
        if (isPressed(131072)) {
            AnimatedSprite.paused = false;
            popupMessageId = -1;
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
            if (previousScreen == 8) {
                drawPauseBackground();
            } else {
                drawBackground();
            }
            needRedraw = false;
        }
        drawPopup();
        // Cancel goes back to previousScreen; message 34 also sets subScreen 5.
        if (isPressed(131072)) {
            setState(previousScreen);
            if (popupMessageId == 34) subScreen = 5;
            popupMessageId = -1;
            return;
        }
        if (isPressed(65536)) {
            // Every confirm first clears this shared play state; fromMatchSetup is kept only for
            // message 35.
            changedBits = 0;
            barPairsPassed = 0;
            lastGateBar = 0;
            barPenalty = 0;
            firstBarPairRemoved = false;
            secondBarPairRemoved = false;
            if (popupMessageId != 35) fromMatchSetup = false;
            // Message 50 sets quitRequested. Message 8 goes to state 50 with frameCount2 4 while a game is
            // loaded (gameStarted), otherwise straight to state 4.
            if (popupMessageId == 50) {
                quitRequested = true;
            } else if (popupMessageId == 8) {
                changedBits = 0;
                if (gameStarted) {
                    setState(50);
                    frameCount2 = 4;
                } else {
                    setState(4);
                }
            } else if (popupMessageId == 34) {
                changedBits = 0;
                // Message 34 restores the saved state, writes the store and goes to state 108.
                applyProfileEdits();
                accessSaveStore(true);
                setState(108);
            } else if (popupMessageId == 36) {
                changedBits = 0;
                // Messages 36 and 37 drop the result tables and go to state 50, with frameCount2
                // 105 or 20.
                pointTable = null;
                statTable = null;
                totalScores = null;
                ranks = null;
                setState(50);
                frameCount2 = 105;
            } else if (popupMessageId == 37) {
                changedBits = 0;
                pointTable = null;
                statTable = null;
                totalScores = null;
                ranks = null;
                setState(50);
                frameCount2 = 20;
            } else if (popupMessageId == 35) {
                changedBits = 0;
                // Message 35 clears more aim and banner values on levelRow 3, then zeroes every
                // player's cards, frame index, total and bonus counts.
                if (levelRow == 3) {
                    dropY = 0;
                    bannerY = 0;
                    barPenalty = 0;
                    firstBarPairRemoved = false;
                    secondBarPairRemoved = false;
                }
                setMode(0);
                leavePauseMenu();
                for (int i = 0; i < playerCount; ++i) {
                    for (int j = 0; j < rollScores[i].length; ++j) {
                        rollScores[i][j] = 0;
                    }
                    playerRollSlots[i] = 0;
                    totals[i] = 0;
                    for (int k = 0; k < 10; ++k) {
                        bonusCounts[i][k] = 0;
                    }
                }
                challengeRound = 0;
            } else if (popupMessageId == 39) {
                // Message 39 resets state, writes the store and goes to state 25 with
                // previousScreen 16.
                resetSaveData();
                accessSaveStore(true);
                setState(25);
                previousScreen = 16;
            }
            // Cleared for every confirm, so the popup closes; a message with no branch above does
            // nothing else.
            popupMessageId = -1;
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
        // With currentMode 2 or 6 and a selection active, cancel or autoAdvance runs the mode step
        // again and again in one frame until pendingMode reaches 10, 1 or 9. inSubLoop is set for
        // the whole loop.
        if ((currentMode == 2 || currentMode == 6) && isCpuTurn()) {
            if (isPressed(131072) || autoAdvance) {
                inSubLoop = true;
                do {
                    updateCurrentMode();
                    // The last sound is stopped after each step, so the steps run in one frame
                    // leave no sound playing.
                    stopSound(currentSound);
                } while (pendingMode != 10 && pendingMode != 1 && pendingMode != 9);
                inSubLoop = false;
            } else {
                updateCurrentMode();
                // Otherwise one step runs and the key labels are drawn, except when phase is 0 and
                // currentMode is 6.
                if (phase != 0 || currentMode == 2) {
                    drawLabels(labels[4], labels[47]);
                }
            }
        } else {
            updateCurrentMode();
        }
        // Menu keys are handled every frame, after the mode update.
        handleGameSoftKeys();
    }

    /**
     * Sets the count of players and clears their slots.
     * @param val count of players
     */
    private static void setPlayerCount(int val) {
        playerCount = val;
        // Only the first val slots are cleared; playerCharacters holds 4.
        for (int i = 0; i < playerCount; ++i) {
            playerCharacters[i] = -1;
        }
    }

    /**
     * Loads resources step by step during the loading screen.<br/>
     * Leaves it for the next state once loading is finished and a key is pressed.
     */
    private static void updateMenuLoading() {
        // One step per frame: 30, 60 and 90 percent, then 90 to 99 while loadMenuStep runs, then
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
            progressStep = 0;
            loadPercent = 90;
            break;
        case 3:
            int newPercent = loadMenuStep();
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
                    playMenuMusic();
                }
            }
        }
    }

/*
 * Runs a step-by-step resource loader, a mode state machine and the drawing helpers for a score
 * header and per-round score boxes, with nearly all state kept in public static fields that these
 * methods share. advanceLoader is called over and over and does one step per call;
 * releaseResources clears what it built. A mode change is queued with setMode, which stores the
 * mode in pendingMode. On its next call, updateCurrentMode applies the queued mode through
 * enterPendingMode, which moves it into currentMode. Both updating and drawing then dispatch on
 * currentMode.
 */
    /**
     * Does one loading step per call and returns true only at step 14, which lowers and then
     * raises loadStep so it stays at 14 on later calls. If a step throws, the exception is
     * swallowed and loadStep is not raised, so the same step runs again on the next call. Step 6
     * has no case: it only advances loadStep and leaves loadPercent unchanged.
     */
    private static boolean advanceLoader() {
        boolean allLoaded = false;
        try {
            switch (loadStep) {
                case 0:
                    loadPercent = 0;
                    break;
                case 1:
                    GameCanvas.loadLaneImages(currentTournament);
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
                        if (currentTournament % 2 == 1 && chunkIndex == loadCount - 1) {
                            ++chunkIndex;
                            break;
                        }
                        // On even levels, once the final chunk has been read, slot 5 is cleared.
                        // initGameObjects uses spriteSheets[6] on even levels and spriteSheets[5] on odd
                        // ones.
                        if (currentTournament % 2 == 0 && chunkIndex == loadCount) {
                            spriteSheets[5] = null;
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
                    GameCanvas.loadObjectSet(currentTournament - 1);
                    loadPercent = 80;
                    break;
                case 8:
                    AnimatedSprite.initPool();
                    GameCanvas.initGameObjects();
                    loadPercent = 85;
                    break;
                case 9:
                    Sprite.frameImage = null;
                    gameTexts = GameCanvas.loadTextChunk(2);
                    loadPercent = 90;
                    break;
                case 10:
                    GameCanvas.loadPakTable();
                    loadPercent = 97;
                    break;
                case 11:
                    if (levelRow == 3) {
                        GameCanvas.loadTrackTables(0);
                    }
                    if (challengeMode) {
                        GameCanvas.loadTrackTables(1);
                    }
                    loadPercent = 99;
                    break;
                case 12:
                    // Creates a 128x78 off-screen image with its own Graphics, stored in
                    // offscreenImage and offscreenGraphics.
                    offscreenImage = Image.createImage(128, 78);
                    offscreenGraphics = offscreenImage.getGraphics();
                    loadPercent = 100;
                    break;
                case 13:
                    gameStarted = true;
                    break;
                case 14:
                    // Together with the increment below, this keeps loadStep at 14, so every later
                    // call returns true.
                    loadStep--;
                    allLoaded = true;
            }
            loadStep++;
        } catch (Exception e) {
        }
        return allLoaded;
    }

    /**
     * Uses currentTournament rather than the level argument to pick which run of chunks to decode into
     * images.
     */
    private static void loadLaneImages(int level) {
        try {
            // Even levels read the second run of chunks and odd levels read the first.
            int subIdx = currentTournament % 2 == 0 ? 1 : 0;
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
            sprites = new AnimatedSprite[cnt];
            for (int i = 0; i < cnt; ++i) {
                sprites[i] = new AnimatedSprite(3);
                sprites[i].coords[0] = GameCanvas.readShort();
                sprites[i].coords[1] = GameCanvas.readShort();
                sprites[i].coords[2] = GameCanvas.readShort();
                byte spriteIdx = GameCanvas.readByte();
                byte frameIdx = GameCanvas.readByte();
                // The stored sprite index selects an entry of spriteSheets, so it must be 0 to 13 and
                // that slot must already be loaded.
                sprites[i].init(spriteSheets[spriteIdx], frameIdx, 0);
            }
            GameCanvas.closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Clears everything the loader and initGameObjects created, so the next load starts fresh.
     */
    private static void releaseResources() {
        // Only slots 1 to 6 of spriteSheets are released; slot 0 and slots 7 to 13 keep their
        // contents.
        for (int i = 0; i < 6; ++i) {
            int idx = 1 + i;
            if (spriteSheets[idx] != null) {
                spriteSheets[idx].release();
                spriteSheets[idx] = null;
            }
        }
        images = null;
        sprites = null;
        hudSprite = null;
        hitEffect = null;
        laneBackdrop = null;
        steeringSprite = null;
        activeSprite = null;
        bowlerOverlay = null;
        powerMeterSprite = null;
        actionButtons = null;
        AnimatedSprite.release();
        gameTexts = null;
        entryNames = null;
        loadedTracks = null;
        gameStarted = false;
        // Setting -1 makes the mode switches in updateCurrentMode and drawCurrentMode match
        // nothing until a new mode is queued and applied.
        currentMode = -1;
        challengeMode = false;
        practiceMode = false;
        offscreenImage = null;
        offscreenGraphics = null;
        positions = null;
        edgeCoords = null;
        animFrames = null;
        velocities = null;
        drawOrder = null;
        collidedThisTick = null;
        settleTicks = null;
        if (debugLabels != null) {
            debugLabels = null;
        }
    }

    /**
     * Creates the layer objects from loaded sprite slots 1, 2 and 4, plus slot 5 or 6 depending on
     * level parity, so those slots must be filled first.
     */
    private static void initGameObjects() {
        hudSprite = new AnimatedSprite(spriteSheets[4]);
        hitEffect = new AnimatedSprite(2);
        hitEffect.init(spriteSheets[4], 9, 0);
        laneBackdrop = currentTournament % 2 == 0 ? new AnimatedSprite(spriteSheets[6]) : new AnimatedSprite(spriteSheets[5]);
        steeringSprite = new AnimatedSprite();
        steeringSprite.init(spriteSheets[1], 3, 0);
        activeSprite = new AnimatedSprite();
        activeSprite.init(spriteSheets[2], 1, 0);
        bowlerOverlay = new AnimatedSprite();
        bowlerOverlay.init(spriteSheets[2], 1, 0);
        actionButtons = new AnimatedSprite();
        actionButtons.init(spriteSheets[4], 0, 0);
        powerMeterSprite = new AnimatedSprite(spriteSheets[4]);
        resetPlayers();
        screenPainted = false;
        // Only queues mode 0. initRound runs on the next updateCurrentMode, not here.
        GameCanvas.setMode(0);
    }

    /**
     * Records the requested mode without running it; it takes effect on the next updateCurrentMode
     * call.
     */
    private static void setMode(int mode) {
        // Modes 1, 2 and 9 start with screenPainted cleared.
        if (mode == 9 || mode == 2 || mode == 1) {
            screenPainted = false;
        }
        // Every mode except 4 and 6 turns the lane cache off.
        if (!(mode == 4 || mode == 6)) {
            disableLaneCache();
        }
        pendingMode = mode;
    }

    /**
     * Moves the queued mode into currentMode and runs that mode's setup once. The mode being left
     * is kept in a local so mode 2 can pass it to enterPositioning.
     */
    private static void enterPendingMode() {
        int mode = currentMode;
        currentMode = pendingMode;
        pendingMode = -1;
        // Each new mode starts with phase 0.
        phase = 0;
        switch (currentMode) {
            case 0: {
                initRound();
                break;
            }
            case 1: {
                beginTurn();
                break;
            }
            case 2: {
                GameCanvas.enterPositioning(mode);
                break;
            }
            case 3: {
                resetPowerMeter();
                break;
            }
            case 4: {
                // The full redraws of mode 4 record the lane, which its partial redraws copy back.
                enableLaneCache();
                GameCanvas.initAiming();
                break;
            }
            case 6: {
                GameCanvas.resetRoll();
                break;
            }
            case 7: {
                initPinAction();
                break;
            }
            case 8: {
                scoreRoll();
                break;
            }
            case 9: {
                computeFinalResults();
                break;
            }
            case 10: {
                // Starts the mode-10 countdown handled in updateCurrentMode.
                frameCount2 = 25;
                screenPainted = false;
                resetScrollBounds();
                break;
            }
            case 20: {
                GameCanvas.resetScrollBounds();
                break;
            }
            case 30: {
                setReplayStep(0);
                setReplayStep(1);
            }
        }
    }

    private static void updateCurrentMode() {
        // The queued mode is applied before the switch below, so the new mode's update runs in the
        // same call.
        if (pendingMode >= 0) {
            GameCanvas.enterPendingMode();
        }
        if (shakeActive) {
            GameCanvas.updateShake();
        }
        // Drawing happens before the update for this call and is clipped to 128x128.
        if (currentScreen == 7) {
            GameCanvas.graphics.setClip(0, 0, 128, 128);
            GameCanvas.drawCurrentMode();
        }
        switch (currentMode) {
            case 0: {
                GameCanvas.updateTurnIntro();
                break;
            }
            case 1: {
                GameCanvas.updateTurnBanner();
                break;
            }
            case 2: {
                updatePositioning();
                break;
            }
            case 3: {
                GameCanvas.updatePowerMeter();
                break;
            }
            case 4: {
                GameCanvas.updateAiming();
                break;
            }
            case 6: {
                updateBallRolling(0);
                break;
            }
            case 7: {
                GameCanvas.updatePinAction(0);
                break;
            }
            case 8: {
                GameCanvas.updateRollResult();
                break;
            }
            case 9: {
                updateResultScreen();
                break;
            }
            case 10: {
                // The check reads the value before decrementing, so starting from 25 the
                // transition fires on the 26th call and frameCount2 ends at -1.
                if (frameCount2-- == 0) {
                    if (gameMode == 3) {
                        GameCanvas.advanceStrikeMode();
                        break;
                    }
                    GameCanvas.setMode(1);
                }
                break;
            }
            case 20: {
                handleScorecardKeys();
                break;
            }
            case 30: {
                GameCanvas.updateReplay();
            }
        }
    }

    /**
     * Returns true only when gameMode is 1, 3 or 4 and activePlayer is not 0.
     */
    private static boolean isCpuTurn() {
        if (gameMode == 1 || gameMode == 4 || gameMode == 3) {
            if (activePlayer != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws whatever currentMode selects; mode 5 and any mode without a case draw nothing.
     */
    private static void drawCurrentMode() {
        switch (currentMode) {
            case 0: {
                GameCanvas.drawTurnIntro();
                break;
            }
            case 1: {
                GameCanvas.drawTurnBanner();
                break;
            }
            case 2: {
                GameCanvas.drawPositioning();
                break;
            }
            case 3: {
                GameCanvas.drawPowerMeter();
                break;
            }
            case 4: {
                GameCanvas.drawAiming();
                break;
            }
            case 6: {
                drawBallRolling(0);
                break;
            }
            case 7: {
                drawPinAction();
                break;
            }
            case 8: {
                GameCanvas.drawRollResult();
                break;
            }
            case 9: {
                GameCanvas.drawResultScreen();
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
                GameCanvas.drawReplay();
            }
        }
    }

    /**
     * Draws 10 markers in a triangle: row i has i+1 markers, and rows rise by tileH from bottomY.
     * colX centres each row on startX. With startX 64 and tileW 3, row 1 sits at 61 and 67, and
     * row 3 at 55, 61, 67 and 73.
     */
    private static void drawPinTriangle(boolean layout, int startX, int bottomY, int tileH, int tileW) {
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
                    GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 8, 1, colX, rowY, 0);
                }
            }
        } else {
            k = 0;
            target = 0;
            // Picks the single marker index shown with frame 0. Markers are numbered row by row,
            // so row 0 is 0, row 1 is 1 and 2, and row 3 is 6 to 9. Patterns outside 0 to 4 leave
            // marker 0 highlighted.
            switch (challengeRound) {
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
            // index for which isPinStanding returns true.
            if (gameMode == 2) {
                for (i = 0; i < 4; ++i) {
                    for (j = 0; j <= i; ++j) {
                        colX = startX + (2 * j - i) * tileW;
                        rowY = bottomY - i * tileH;
                        if (k == target) {
                            GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 8, 0, colX, rowY, 0);
                        } else {
                            GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 8, 1, colX, rowY, 0);
                        }
                        ++k;
                    }
                }
            } else {
                for (i = 0; i < 4; ++i) {
                    for (j = 0; j <= i; ++j) {
                        colX = startX + (2 * j - i) * tileW;
                        rowY = bottomY - i * tileH;
                        if (GameCanvas.isPinStanding(k)) {
                            GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 8, 0, colX, rowY, 0);
                        } else {
                            GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 8, 1, colX, rowY, 0);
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
            GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, type, next, x, y, 0);
            int si = hudSprite.frameSet.frameIndexOf(7, next);
            // The step to the next digit is always measured on group 7 frames, whatever type is
            // drawn, plus one pixel of spacing.
            x += 1 + hudSprite.frameSet.widthOf(si, 0);
            remainder -= next * divisor;
        } while ((divisor /= 10) >= 1);
    }

    /**
     * Fills stacked colour bands from y+1 to y+24. The third argument sets the width of every
     * band. The bands are symmetric about the 5-pixel band at y+12.
     */
    private static void drawScoreBoxBackground(int x, int y, int bandWidth) {
        GameCanvas.graphics.setColor(12482737);
        GameCanvas.graphics.fillRect(x, y + 1, bandWidth, 3);
        GameCanvas.graphics.setColor(12218797);
        GameCanvas.graphics.fillRect(x, y + 4, bandWidth, 2);
        GameCanvas.graphics.setColor(10828177);
        GameCanvas.graphics.fillRect(x, y + 6, bandWidth, 3);
        GameCanvas.graphics.fillRect(x, y + 20, bandWidth, 2);
        GameCanvas.graphics.setColor(10100611);
        GameCanvas.graphics.fillRect(x, y + 9, bandWidth, 3);
        GameCanvas.graphics.fillRect(x, y + 17, bandWidth, 3);
        GameCanvas.graphics.setColor(9571449);
        GameCanvas.graphics.fillRect(x, y + 12, bandWidth, 5);
        GameCanvas.graphics.setColor(12482737);
        GameCanvas.graphics.fillRect(x, y + 22, bandWidth, 3);
    }

    /**
     * Fills an 11x12 shape in white: rows narrow from the full width down to one pixel at y+5,
     * widen again, and the last two rows are full width.
     */
    private static void drawStrikeMark(int x, int y) {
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
    private static void drawSpareMark(int x, int y) {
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
    private static int drawScoreBox(int playerIdx, int roundIdx, int baseX, int baseY) {
        int third;
        int first;
        int second;
        // From round 9 on, and only while practiceMode is false, the box is 36 wide with two small
        // cells. Values 10 and 11 appear only after playerRollSlots passes 20 and 22; until then they
        // stay -1 and are not drawn.
        if (roundIdx >= 9 && !practiceMode) {
            first = GameCanvas.getFirstRoll(playerIdx, 9);
            second = playerRollSlots[playerIdx] > 20 ? GameCanvas.getFirstRoll(playerIdx, 10) : -1;
            third = playerRollSlots[playerIdx] > 22 ? GameCanvas.getFirstRoll(playerIdx, 11) : -1;
            GameCanvas.drawScoreBoxBackground(baseX, baseY, 36);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawRect(baseX, baseY, 36, 24);
            GameCanvas.graphics.drawRect(baseX + 12, baseY, 12, 12);
            GameCanvas.graphics.drawRect(baseX + 24, baseY, 12, 12);
        } else {
            first = GameCanvas.getFirstRoll(playerIdx, roundIdx);
            // A first value of 10 leaves no second value in the two-cell box.
            second = first == 10 ? -1 : GameCanvas.getSecondRoll(playerIdx, roundIdx);
            third = -1;
            GameCanvas.drawScoreBoxBackground(baseX, baseY, 24);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawRect(baseX, baseY, 24, 24);
            GameCanvas.graphics.drawRect(baseX + 12, baseY, 12, 12);
        }
        GameCanvas.textRenderer.drawString(GameCanvas.graphics, "" + (roundIdx + 1), baseX + 12 - 2, baseY - 10, 20);
        // Counts rounds with at least one entry; playerRollSlots 5 gives 3, so rounds 0 to 2 get
        // marks and a score.
        int n = (playerRollSlots[playerIdx] + 1) / 2;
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
                GameCanvas.drawStrikeMark(baseX + 1, baseY + 1);
            } else if (first == 0) {
                GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 7, 10, baseX + 1 + 2, baseY + 3, 0);
            } else if (gameMode == 3) {
                GameCanvas.drawStrikeMark(baseX + 1, baseY + 1);
            } else {
                GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 7, first, baseX + 1 + 2, baseY + 3, 0);
            }
            // A second value that brings the first up to exactly 10 is drawn as the triangle, for
            // example 6 then 4.
            if (first != 10 && first + second == 10) {
                GameCanvas.drawSpareMark(baseX + 1 + 12, baseY + 1);
            } else if (roundIdx == 9 && second == 10) {
                GameCanvas.drawStrikeMark(baseX + 1 + 12, baseY + 1);
            } else if (second == 0) {
                // A zero second value is hidden for the round in progress while playerRollSlots is
                // odd. For example, playerRollSlots 7 hides it in round 3.
                if (roundIdx != playerRollSlots[playerIdx] / 2 || (playerRollSlots[playerIdx] & 1) != 1) {
                    GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 7, 10, baseX + 1 + 12 + 2, baseY + 3, 0);
                }
            } else if (second > 0) {
                GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 7, second, baseX + 1 + 12 + 2, baseY + 3, 0);
            }
            if (roundIdx == 9) {
                if (third == 10) {
                    if (first + second != 10 && second != 10) {
                        GameCanvas.drawSpareMark(baseX + 1 + 24, baseY + 1);
                    } else {
                        GameCanvas.drawStrikeMark(baseX + 1 + 24, baseY + 1);
                    }
                } else if (third == 0) {
                    GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 7, 10, baseX + 1 + 24 + 2, baseY + 3, 0);
                } else if (third > 0) {
                    if (first == 10 && second + third == 10) {
                        GameCanvas.drawSpareMark(baseX + 1 + 24, baseY + 1);
                    } else {
                        GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 7, third, baseX + 1 + 24 + 2, baseY + 3, 0);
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
     * Returns the label for entry idx, where idx is 0 to 3 because playerCharacters and entryLabels have
     * four slots.
     */
    private static String getEntryName(int idx) {
        // When playerCharacter is 4, label index 78 + 4*2 = 86 replaces playerName.
        if (playerCharacter == 4) {
            playerName = labels[78 + playerCharacter * 2];
        }
        String name = null;
        // With careerMode, entry 0 uses playerName and the others look up a label via tile 0 of
        // their playerCharacters byte; otherwise the fixed entryLabels are used.
        if (careerMode) {
            if (idx == 0) {
                name = playerName;
            } else {
                int tile = getCharacterField(playerCharacters[idx], 0);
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
        if (currentMode == 20) {
            return;
        }
        if (inSubLoop) {
            return;
        }
        GameCanvas.graphics.setColor(4457636);
        GameCanvas.graphics.fillRect(0, 0, 128, 22);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.fillRect(0, 22, 128, 1);
        GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 14, 0, 64, 0, 0);
        // Mode 1 shows the plain all-frame-1 triangle unless gameMode is 2.
        if (currentMode == 1 && gameMode != 2) {
            GameCanvas.drawPinTriangle(true, 64, 21, 6, 3);
        } else {
            GameCanvas.drawPinTriangle(false, 64, 21, 6, 3);
        }
        GameCanvas.textRenderer.drawString(GameCanvas.graphics, gameTexts[0], 22, 2, 17);
        // Left-to-right concatenation adds the numbers first, so currentFrame 2 with frameLimit 9
        // reads "3/10", and challengeRound 0 reads "1/5".
        GameCanvas.textRenderer.drawString(GameCanvas.graphics, gameMode == 2 ? challengeRound + 1 + "/5" : currentFrame + 1 + "/" + (frameLimit + 1), 22, 12, 17);
        // Mode 30 leaves out the right-hand label and the active player's total.
        if (currentMode != 30) {
            GameCanvas.textRenderer.setPalette(0);
            GameCanvas.textRenderer.drawString(GameCanvas.graphics, labels[65], 106, 2, 17);
            GameCanvas.textRenderer.drawString(GameCanvas.graphics, "" + totals[activePlayer], 106, 12, 17);
            GameCanvas.textRenderer.setText("" + totals[activePlayer]);
        }
    }

    /**
     * Sets up a new round when mode 0 is applied. frameLimit is 9 by default and 4 for gameMode 2,
     * and with several players also for gameMode 3.
     */
    private static void initRound() {
        GameCanvas.allocateObjects();
        frameLimit = 9;
        // With several players no player is active yet (-1); a single player is player 0, whose
        // playerStrength and playerControl come from tiles 2 and 3 of playerCharacters[0].
        if (playerCount > 1) {
            progressStep = 0;
            activePlayer = -1;
            if (gameMode == 3 || gameMode == 2) {
                frameLimit = 4;
            }
        } else {
            if (gameMode == 2) {
                frameLimit = 4;
            }
            activePlayer = 0;
            playerStrength = GameCanvas.getCharacterField(playerCharacters[activePlayer], 2);
            playerControl = GameCanvas.getCharacterField(playerCharacters[activePlayer], 3);
            // Integer division means controlPoints 100 adds 3, and anything below 34 adds nothing.
            if (careerMode && activePlayer == 0) {
                playerControl += controlPoints * 6 / 200;
            }
        }
        GameCanvas.setBowlerView();
        // Halving truncates toward zero, so 45 becomes 22 and -45 becomes -22.
        camX = GameCanvas.getPseudoRandom(-60, 61);
        camX /= 2;
        camY = -14;
        // An even draw plays sound 2 and an odd draw plays sound 1.
        int rand = GameCanvas.getPseudoRandom(1, 11);
        if (rand % 2 == 0) {
            GameCanvas.playSound(2);
        } else {
            GameCanvas.playSound(1);
        }
        phase = 0;
    }

/*
 * Runs a ten-pin bowling game on a 128×128 canvas, keeping all game state in static fields that
 * every update and draw method shares. Each screen is a pair of methods: an update that advances
 * `phase`, `timer` and positions, and a draw that paints the result. `setMode` moves play between
 * screens. A turn runs from the intro slide and the turn banner (set up by `beginTurn`), through
 * sideways positioning, the power meter or the swinging aim line, to `launchBall`, which turns the
 * chosen power and direction into a velocity. `screenDrawn` tells draw methods whether the whole
 * scene must be repainted or only the parts that changed.
 */
    /**
     * Advances the round intro. Phase 0 eases the camera toward zero: a coordinate steps by 2
     * until it is within 2, then by 1, so camY = -5 goes -3, -1, 0. A skip key press cuts this
     * short. Two-player games then slide the portraits in; others start the round at once. Phase 2
     * holds until `timer` passes 15, then starts the round, or goes to phase 3 when `findOpponent`
     * returns -1. Phase 3 slides the portraits out and returns to the menu.
     */
    private static void updateTurnIntro() {
        if (phase == 0) {
            screenPainted = false;
            if (camY < 0) {
                camY += camY + 2 > 0 ? 1 : 2;
            } else {
                camY = 0;
            }
            if (camX < 0) {
                camX += camX + 2 > 0 ? 1 : 2;
            } else if (camX > 0) {
                camX--;
            }
            if (camX == 0 && camY == 0 || isActionPressed()) {
                if (playerCount == 2) {
                    startSlideIn();
                    return;
                }
                startRound();
                return;
            }
        } else if (phase == 1) {
            screenPainted = false;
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
            screenPainted = false;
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
                enterTurnBanner();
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
        int next;
        if (tournamentMode) {
            next = findNextOpponent(opponentIndex, 20);
        } else {
            next = -1;
        }
        return next;
    }

    /**
     * Returns the opponent slot after `from`, or -1 once all `count` slots have been used.
     */
    private static int findNextOpponent(int from, int count) {
        if (from + 1 < count) {
            return from + 1;
        }
        return -1;
    }

    /**
     * Ends in the menu when no opponent remains; otherwise clears round flags and rewinds phase
     * and timers for a new intro.
     */
    private static void startRound() {
        opponent = findOpponent();
        if (opponent == -1) {
            enterTurnBanner();
            return;
        }
        opponentIndex = opponent;
        roundOver = false;
        roundStart = true;
        timer = -1;
        phase = 0;
        turnTimer = 0;
    }

    private static void enterTurnBanner() {
        setMode(1);
    }

    /**
     * Bands of height 32 - 2i start at row 44 + i, so each sits inside the previous one, all
     * centred on row 60 and narrowing to 2 rows at i = 15.
     */
    private static void drawTurnIntro() {
        if (!screenPainted) {
            drawLane(2);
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
            textRenderer.setPalette(1);
            textRenderer.drawString(graphics, gameTexts[54], 64, 57, 3);
            textRenderer.setPalette(0);
        }
        screenPainted = true;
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
            if (gameMode != 4) {
                activePlayer++;
                activePlayer %= playerCount;
            } else {
                throwCount++;
                if (activePlayer != -1 && throwCount % 2 == 1) {
                    // Reads slots `roll` and `roll - 1`, so at least two rolls must already be
                    // recorded for this player.
                    int roll = playerRollSlots[activePlayer] - 1;
                    int firstSum = rollScores[0][roll] + rollScores[0][roll - 1];
                    int secondSum = rollScores[1][roll] + rollScores[1][roll - 1];
                    if (firstSum == secondSum) {
                        if (rollScores[0][roll - 1] != rollScores[1][roll - 1]) {
                            activePlayer = rollScores[0][roll - 1] < rollScores[1][roll - 1] ? 1 : 0;
                        } else {
                            activePlayer++;
                            activePlayer %= playerCount;
                        }
                    } else {
                        activePlayer = firstSum < secondSum ? 1 : 0;
                    }
                    bonusCounts[activePlayer][roll >> 1] += 10;
                    totals[activePlayer] += 10;
                } else {
                    activePlayer++;
                    activePlayer %= playerCount;
                }
            }
            playerColor = activePlayer == 0 ? 6340313 : 6231768;
            playerStrength = getCharacterField(playerCharacters[activePlayer], 2);
            playerControl = getCharacterField(playerCharacters[activePlayer], 3);
            if (careerMode && activePlayer == 0) {
                // Integer division: controlPoints 100 adds 600 / 200 = 3 control, and controlPoints 33
                // adds 0.
                playerControl += controlPoints * 6 / 200;
            }
        }
        loadPlayerTurn();
        if (gameMode == 2) {
            if (challengeMode) {
                selectTrack(challengeRound);
                buildTrackPoints();
            }
        } else {
            if (gameMode == 3) {
                if (activePlayer == 0) {
                    int setup;
                    // Two roll slots per frame pick the setup row; frames past 4 wrap, so
                    // playerRollSlots 14 gives 7 and then row 2.
                    if ((setup = playerRollSlots[activePlayer] >> 1) > 4) {
                        setup -= 5;
                    }
                    // A setup row holds its racks as byte pairs, high byte first.
                    int pick = getPseudoRandom(0, patternTable[setup].length / 2);
                    // Set only on player 0's turn and copied to both masks, so player 1 faces the
                    // same pins.
                    standingPinMask = (patternTable[setup][pick * 2] & 0xff) << 8 | patternTable[setup][pick * 2 + 1] & 0xff;
                    playerPinMasks[0] = standingPinMask;
                    playerPinMasks[1] = standingPinMask;
                }
            } else {
                playerPinMasks[activePlayer] = 1023;
            }
            if (practiceMode) {
                selectTrack(currentFrame % 5);
                buildTrackPoints();
            }
            setupObjects();
        }
        resetBall();
        timer = 0;
        screenPainted = false;
    }

    /**
     * Puts the ball (object 0) back at the middle of the foul line, at rest, and clears what the
     * last roll left behind: gutter state and offset, spin and the spin record index.
     */
    private static void resetBall() {
        for (int i = 0; i < 3; i++) {
            positions[i] = 0;
            velocities[i] = 0;
        }
        moveSpeed = 3;
        idleTicks = 0;
        ballState = 0;
        bowlerOffset = 0;
        spin = 0;
        replayIndex = 0;
    }

    private static void updateTurnBanner() {
        // The banner stays for a fixed number of ticks; with `autoAdvance` set, the computer's
        // turn skips straight to positioning.
        if (timer++ > 15 || autoAdvance && activePlayer == 1) {
            setMode(2);
        }
    }

    private static void drawTurnBanner() {
        drawLane(2);
        drawLaneObjects(false);
        drawHeaderBar(0, 59, 128);
        if (activePlayer == 0) {
            drawPortrait(1, playerCharacters[activePlayer], 6, 64);
        } else {
            drawPortrait(0, playerCharacters[activePlayer], 6, 64);
        }
        textRenderer.drawString(graphics, getEntryName(activePlayer).trim(), 80, 66, 17);
        // Challenge games number by round, others by frame; both are stored from 0 and shown from
        // 1.
        int frame = gameMode == 2 ? challengeRound + 1 : currentFrame + 1;
        textRenderer.drawString(graphics, new StringBuffer().append(gameTexts[0]).append(" ").append(frame).toString(), 80, 83, 17);
        drawHeader();
    }

    /**
     * Modes 3 and 4 only switch the bowler and arm to their standing animations. Mode 20 leaves
     * everything alone. Every other mode fully prepares a throw: rack, ball, walk-in animation 4,
     * and a snapshot of the standing pins in `pinsBefore`. On the computer's turn it also computes
     * a target and power.
     */
    private static void enterPositioning(int previousMode) {
        if (previousMode == 20) {
            return;
        }
        if (previousMode == 3) {
            activeSprite.setSequence(3);
            bowlerOverlay.setSequence(1);
            return;
        }
        if (previousMode == 4) {
            activeSprite.setSequence(3);
            bowlerOverlay.setSequence(1);
            return;
        }
        prepareThrow();
        loadPlayerTurn();
        setupObjects();
        resetBall();
        activeSprite.setSequence(4);
        bowlerOverlay.setSequence(2);
        pinsBefore = standingPinMask;
        if (isCpuTurn()) {
            planCpuThrow();
        }
    }

    /**
     * Starts a fresh throw: the camera goes back to the bowler view (the last roll ended on the pin
     * view), and `scoreRoll` may save the records again.
     */
    private static void prepareThrow() {
        setBowlerView();
        recordsSaved = 0;
    }

    /**
     * Moves the bowler sideways before the throw, doing nothing until the walk-in animation has
     * looped twice. The computer steps toward `cpuTargetX` and counts as arrived once within one
     * step. The player uses the left and right keys. Speed starts at 3 and grows by 2 per held
     * tick up to 10, so holding left from 0 gives -3, -8, -15, -24, -34, and so on. Three idle
     * ticks in a row switch to mode 4.
     */
    private static void updatePositioning() {
        if (activeSprite.sequence == 4 && activeSprite.hasFlag(AnimatedSprite.FLAG_ENDED)) {
            activeSprite.setSequence(3);
            bowlerOverlay.setSequence(1);
        }
        if (activeSprite.sequence == 4) {
            return;
        }
        viewMode = 2;
        movingLeft = false;
        movingRight = false;
        int arrived = 0;
        if (isCpuTurn()) {
            if (Math.abs(positions[0] - cpuTargetX) <= Math.abs(moveSpeed)) {
                arrived = 1;
            } else if (positions[0] > cpuTargetX) {
                movingLeft = true;
            } else if (positions[0] < cpuTargetX) {
                movingRight = true;
            }
        } else if (isHeld(260)) {
            movingLeft = true;
        } else if (isHeld(1032)) {
            movingRight = true;
        }
        if (movingLeft) {
            idleTicks = 0;
            viewMode = 2;
            positions[0] -= moveSpeed;
            moveSpeed += 2;
            if (moveSpeed > 10) {
                moveSpeed = 10;
            }
        } else if (movingRight) {
            idleTicks = 0;
            viewMode = 2;
            positions[0] += moveSpeed;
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
        if (positions[0] > 60) {
            positions[0] = 60;
            viewMode = 2;
        } else if (positions[0] < -60) {
            positions[0] = -60;
            viewMode = 2;
        }
        if (isCpuTurn()) {
            // On arrival the computer snaps exactly to its target and uses `cpuPower` directly,
            // skipping the meter and aim screens.
            if (arrived != 0) {
                positions[0] = cpuTargetX;
                positions[1] = 0;
                powerMeter = cpuPower;
                computePower(powerMeter);
                checkOverpower(powerMeter);
                prepareRelease();
                pollInput();
                setMode(6);
            }
        } else if (isPressed(131072)) {
            setMode(20);
            screenPainted = false;
        }
        // The camera pans against the ball: x = 60 gives -180 / 7, which truncates to -25.
        camX = -positions[0] * 3 / 7;
    }

    /**
     * The computer's release: as on the player's path after the meter, the aim becomes the throw
     * direction.
     */
    private static void prepareRelease() {
        throwDirX = aimDirX;
        throwDirY = aimDirY;
    }

    /**
     * Frame 12 is the left arrow and 13 the right; row 1 is the pressed look.
     */
    private static void drawArrow(int left, int pressed, int x, int y) {
        spriteSheets[4].paintFrame(graphics, left == 1 ? 12 : 13, pressed == 1 ? 1 : 0, x, y, 0, 0, 0);
    }

    private static void drawPositioning() {
        if (!screenPainted) {
            graphics.setClip(0, 0, 128, 128);
        }
        drawLane(viewMode);
        drawLaneObjects(false);
        if (!isCpuTurn()) {
            drawLaneGuide();
        }
        // Projects the ball onto the screen; the bowler, the arrows and the hint digits are all
        // placed from the resulting `projX`/`projY`.
        project(positions[0], positions[1], 0);
        activeSprite.render(graphics, projX, projY);
        bowlerOverlay.render(graphics, projX, projY);
        if (!isCpuTurn() && activeSprite.sequence != 4) {
            if (positions[0] > -60) {
                drawArrow(1, movingLeft ? 1 : 0, projX, projY - 15);
            }
            if (positions[0] < 60) {
                drawArrow(0, movingRight ? 1 : 0, projX, projY - 15);
            }
            if (hintsShown == 0) {
                if (positions[0] > -60) {
                    textRenderer.drawString(graphics, "4", projX - 36, projY - 15 - 14, 33);
                }
                if (positions[0] < 60) {
                    textRenderer.drawString(graphics, "6", projX + 36, projY - 15 - 14, 33);
                }
            }
        }
        drawHeader();
        screenPainted = true;
    }

    // Dashed guide line straight down the lane from the ball
    private static void drawLaneGuide() {
        // Projects points at 140, 210, 315, 472, 708, 1062 and 1593 units ahead, each 1.5 times
        // the last; only the farthest row and its x bound the guide. The span from the near row to
        // that far row is cut into tenths. Every other tenth is filled, giving five dashes that
        // taper from 6 px wide toward a point.
        graphics.setColor(255);
        int distance = 140;
        project(positions[0], positions[1] + 140, 0);
        int left = projX - 3;
        int right = projX + 3;
        int startY = projY;
        int[] rows = new int[7];
        int endX = 0;
        for (int i = 0; i < 7; i++) {
            project(positions[0], positions[1] + distance, 0);
            rows[i] = projY;
            endX = projX;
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
        activeSprite.setSequence(5);
        bowlerOverlay.setSequence(3);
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
            if (positions[0] >= 0) {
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
        screenPainted = false;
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
            if (isPressed(262656)) {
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
                saveStore(true);
                // Repaints the small lane area under the hint graphic to erase it once hints have
                // been shown.
                graphics.setClip(63, 76, 21, 15);
                drawLane(2);
                graphics.setClip(0, 0, 128, 128);
            }
            screenPainted = false;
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

    /**
     * Reads the tilt input into `tiltValue` before a throw. This host has no tilt sensor, so the
     * reading stays at rest and the keys steer (see `hasTiltControl`).
     */
    private static void pollInput() {
        tiltValue = 0;
    }

    /**
     * Called once, at the first power lock, after `hintsShown` is set: with `save` the record store
     * is written, so the key hints stay off from then on.
     */
    private static void saveStore(boolean save) {
        if (save) {
            accessSaveStore(true);
        }
    }

    private static void drawPowerMeter() {
        if (!screenPainted) {
            drawLane(2);
            drawLaneObjects(false);
            drawHeader();
        }
        if (phase == 0) {
            drawPowerBar(false);
        } else {
            drawPowerBar(false);
        }
        if (!screenPainted) {
            project(positions[0], positions[1], 0);
            activeSprite.render(graphics, projX, projY);
            bowlerOverlay.render(graphics, projX, projY);
        }
        // Keeps repainting the full scene every tick until the windup animation has looped twice.
        if (activeSprite.hasFlag(AnimatedSprite.FLAG_ENDED)) {
            screenPainted = true;
            return;
        }
        screenPainted = false;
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
        if (hintsShown == 0 && currentMode == 3) {
            graphics.setClip(69, 76, 21, 15);
            drawLane(2);
            graphics.setClip(0, 0, 128, 128);
            hudSprite.drawFrame(graphics, 11, 64, 76);
        }
        powerMeterSprite.drawFrame(graphics, 4, 112, 24);
        if (blink && (frameCounter & 1) == 1) {
            return;
        }
        int height;
        int lower = (height = 52 * powerMeter / 101) > 50 ? 50 : height;
        int overflow = height - lower;
        int overflowTop = 74 - overflow;
        graphics.setClip(112, 76 - height, 20, height);
        powerMeterSprite.drawFrame(graphics, 5, 112, 24);
        graphics.setClip(0, 0, 128, 128);
        graphics.setClip(112, overflowTop, 128, overflow);
        powerMeterSprite.drawFrame(graphics, 5, 112, 24);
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
        aimDirX = fromFixed(-160 * aimPosition + (64 - aimPosition) * 160) - positions[0];
        aimDirY = 1700 - positions[1];
        normalizeDirection();
    }

    /**
     * Turns the aim vector into a fixed-point unit direction. x is multiplied by `directionScale`
     * before dividing by the length, so x keeps that extra factor.
     */
    private static void normalizeDirection() {
        int length = squareRoot(squaredLength(aimDirX, aimDirY));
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
        screenPainted = false;
        pollInput();
        if (phase == 0) {
            if (isPressed(262656)) {
                setMode(3);
                return;
            }
            if (!isPressed(260) && !isPressed(1032)) {
                if (isPressed(131072)) {
                    setMode(20);
                    screenPainted = false;
                }
            } else {
                setMode(2);
                idleTicks = 0;
            }
            aimPosition += aimStep;
            if (aimPosition > 64) {
                aimStep *= -1;
            } else if (aimPosition <= 0) {
                aimStep *= -1;
            }
            aimDirX = fromFixed(-160 * aimPosition + (64 - aimPosition) * 160) - positions[0];
            aimDirY = 1700 - positions[1];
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
        if (!screenPainted) {
            drawLane(2);
            drawLaneObjects(false);
        } else {
            // On partial redraws only the lane band from row 64 to row 112 is repainted, plus
            // challenge info when relevant.
            graphics.setClip(0, 64, 128, 48);
            drawLaneCache();
            if (challengeMode || practiceMode) {
                drawTrack();
            }
        }
        // After the aim is confirmed the line is drawn only on odd ticks, so it flashes.
        if (phase == 0 || (timer & 1) == 1) {
            project(positions[0], positions[1], 0);
            int startX = projX;
            int startY = projY;
            // Projects a point 1820 units along the aim, dividing x by `directionScale` to undo
            // the factor from `normalizeDirection`. The screen offset to it becomes fixed-point
            // per-step increments scaled by `laneScreenHeight`.
            project(positions[0] + fromFixed(1820 * aimDirX / directionScale), positions[1] + fromFixed(1820 * aimDirY), 0);
            int stepX = toFixed(projX - startX) * 2 / laneScreenHeight / 3;
            int stepY = toFixed(projY - startY) / laneScreenHeight + 0;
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
        if (!screenPainted) {
            project(positions[0], positions[1], 0);
            activeSprite.render(graphics, projX, projY);
            bowlerOverlay.render(graphics, projX, projY);
            // Remembers where the bowler was drawn so the hint overlay can be erased and redrawn
            // there on later partial frames.
            markerX = projX - 9;
            markerY = projY - 12;
        }
        if (hintsShown == 0) {
            graphics.setClip(markerX, markerY, 18, 12);
            drawLaneCache();
            graphics.setClip(0, 0, 128, 128);
            project(positions[0], positions[1], 0);
            activeSprite.render(graphics, projX, projY);
            bowlerOverlay.render(graphics, projX, projY);
            hudSprite.drawFrame(graphics, 10, markerX, markerY - 10);
        }
        if (!screenPainted) {
            drawHeader();
            screenPainted = true;
        }
        if (!isCpuTurn() && activeSprite.sequence != 4) {
            if (positions[0] > -60) {
                drawArrow(1, movingLeft ? 1 : 0, projX, projY - 15);
            }
            if (positions[0] < 60) {
                drawArrow(0, movingRight ? 1 : 0, projX, projY - 15);
            }
            if (hintsShown == 0) {
                if (positions[0] > -60) {
                    textRenderer.drawString(graphics, "4", projX - 36, projY - 15 - 14, 33);
                }
                if (positions[0] < 60) {
                    textRenderer.drawString(graphics, "6", projX + 36, projY - 15 - 14, 33);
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
        activeSprite.setSequence(2);
        bowlerOverlay.setSequence(0);
    }

    /**
     * Runs the position through `toFixed` and starts at height 0. Power is scaled by strength out
     * of 5: strength 5 leaves it unchanged and 3 gives 60%. Speed is 500 plus
     * `fromFixed(1500·power)`, multiplied by each direction component (x divided by
     * `directionScale`), then by 4.
     */
    private static void launchBall() {
        positions[0] = toFixed(positions[0]);
        positions[1] = toFixed(positions[1]);
        positions[2] = 0;
        curveY = 0;
        curveX = 0;
        throwPower = throwPower * playerStrength / 5;
        velocities[0] = 4 * fromFixed((500 + fromFixed(1500 * throwPower)) * aimDirX / directionScale);
        velocities[1] = 4 * fromFixed((500 + fromFixed(1500 * throwPower)) * aimDirY);
        velocities[2] = 0;
    }

    /**
     * True when spin comes from a tilt sensor instead of the keys. This host has none, so the keys
     * always steer.
     */
    private static boolean hasTiltControl() {
        return false;
    }

/*
 * Runs the rolling, pin-impact, scoring and results phases of a bowling game, keeping all game
 * state in static fields that the update and draw routines share. Each phase has an update routine
 * that reads input and changes state, and a draw routine that renders it, with subState and
 * stepTimer sequencing steps inside a phase. A roll flows from ball movement (live, or replayed
 * from spinRecord) to the pin simulation, then to scoring and the result messages, and then
 * advanceTurn picks the next play state. When the game ends, computeFinalResults fills per-player
 * tables that the result screen shows, and leaveResultScreen frees them.
 */
    // mode 0 = live roll (spin is recorded), mode 2 = replay (spin is read back)
    private static void updateBallRolling(int mode) {
        // Cleared every tick, so the bowler pose only shows steering on ticks where a steer key
        // was handled.
        steerDirection = 0;
        // phase 0 waits for the ball sprite's animation 2 to finish before the ball is
        // launched.
        if (phase == 0) {
            if (activeSprite.hasFlag(AnimatedSprite.FLAG_ENDED)) {
                launchBall();
                phase = 1;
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
            velocities[0] += 4 * drift;
        }
        // Positions and velocities are fixed-point values (see toFixed/fromFixed), and the
        // velocity is added once per tick.
        positions[0] += velocities[0];
        positions[1] += velocities[1];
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
                    if (ballState != 1 && isPressed(260) && spin <= 0) {
                        spin -= 4;
                        ballSpeed -= speedLoss;
                        steerDirection = 1;
                    } else if (ballState != 1 && isPressed(1032) && spin >= 0) {
                        spin += 4;
                        ballSpeed -= speedLoss;
                        steerDirection = 2;
                    } else if (ballState != 1 && isHeld(260) && spin <= 0) {
                        spin -= 4;
                        ballSpeed -= speedLoss;
                        steerDirection = 1;
                    } else if (ballState != 1 && isHeld(1032) && spin >= 0) {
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
            if (Math.abs(positions[0]) > toFixed(laneHalfWidth + 30)) {
                ballState = 1;
                velocities[0] = 0;
                velocities[2] = 5;
                startShake(true, true, 3);
                playSound(-1);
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
            if (positions[0] < 0) {
                positions[0] = (2 * positions[0] + toFixed(-laneHalfWidth - 13 - 10)) / 3;
            } else {
                positions[0] = (2 * positions[0] + toFixed(laneHalfWidth + 13 + 10)) / 3;
            }
            velocities[0] = 0;
            // This key ends a gutter roll early: positions[1] is moved to 1650, past the 1522 check
            // below, so the pins phase starts on this same tick.
            if (isPressed(262656)) {
                setMode(7);
                positions[1] = toFixed(1650);
            }
        }
        // ball has reached the pins
        if (fromFixed(positions[1]) > 1522) {
            // A live roll stores a snapshot of the ball at the pins; a replay advances its own
            // sequence instead.
            if (mode == 0) {
                setMode(7);
                savedPosX = positions[0];
                savedPosY = positions[1];
                savedSpeed = ballSpeed;
                savedThrowPower = throwPower;
                savedThrowAngle = throwAngle;
                savedVelX = velocities[0];
                savedVelY = velocities[1];
            } else if (mode == 2) {
                setReplayStep(1);
            }
            setPinView();
        }
    }

    private static void drawBallRolling(int mode) {
        // Set on every call, so the full background, lane and HUD redraw branches always run here.
        redrawAll = true;
        if (redrawLane || redrawHud || redrawAll) {
            drawLane(2);
        }
        if (!backgroundReady) {
            graphics.setClip(0, 100, 128, 28);
        }
        // Partial redraw: the 34x47 box around the bowler is repainted, and the lane objects are
        // redrawn at the points project writes into projX and projY.
        if (!redrawLane && !redrawHud) {
            graphics.setClip(64 + bowlerOffset - 17 + 1, 56, 34, 47);
            drawLane(2);
            int length = sprites.length;
            for (int i = 0; i < length; i++) {
                project(sprites[i].coords[0], sprites[i].coords[1], sprites[i].coords[2]);
                sprites[i].render(graphics, projX, projY);
            }
            // Keeps the marker's top edge at or below markerMinY, repainting that strip.
            if (markerDrawY - 19 < markerMinY) {
                markerDrawY = markerMinY + 19;
                graphics.setClip(0, markerMinY - 10, 128, 13);
                drawLane(2);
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
        if (phase == 0) {
            drawLaneObjects(false);
            project(positions[0], positions[1], 0);
            activeSprite.render(graphics, projX, projY);
            bowlerOverlay.render(graphics, projX, projY);
            if (activeSprite.hasFlag(AnimatedSprite.FLAG_ENDED)) {
                backgroundReady = true;
            } else {
                backgroundReady = false;
            }
        }
        if (redrawLane || redrawHud || redrawAll) {
            drawHeader();
            refreshHud();
            redrawAll = false;
        }
        if (phase == 0) {
            return;
        }
        // pick the ball frame by how far down the lane it is
        int lastFrame = activeSprite.frameSet.frameCount(0) - 1;
        // Example: 9 frames gives lastFrame 8; at y 825 the frame is 8*825/1650 = 4. At 1650 it
        // would be 8, so it is clamped to 7 and the last frame is never used while rolling.
        int frame = lastFrame * fromFixed(positions[1]) / 1650;
        if (frame >= lastFrame) {
            frame = lastFrame - 1;
        }
        ballAnimId = 0;
        ballFrame = frame;
        drawLaneObjects(false);
        // Pose 0 appears only during a live, on-lane roll with key steering; otherwise pose 1.
        // Steering overrides both with pose 2 or 3.
        int pose = mode != 2 && ballState != 1 && !hasTiltControl() ? 0 : 1;
        steeringSprite.renderAt(graphics, steerDirection == 1 ? 2 : steerDirection == 0 ? pose : 3, 64 + bowlerOffset, 69);
    }

    /**
     * Draws the in-game soft key label again after a full repaint, as handleGameSoftKeys shows it in
     * modes 6, 7, 8 and 30.
     */
    private static void refreshHud() {
        drawLabels(labels[4], null);
    }

    /**
     * Prepares the pin simulation: actors and pins reset, the rack before impact is saved, and the
     * ball's velocity is scaled down for the collision.
     */
    private static void initPinAction() {
        pinTick = 0;
        AnimatedSprite.resetAll();
        pinsBefore = standingPinMask;
        resetPinPhysics();
        contactFlag = 0;
        // With integer division at each step, x ends at about 3/8 and y at 1/4 of the incoming
        // velocity. Example: x 100 goes 200, 50, 150, 75, 37; y 100 goes 25, 50, 25.
        velocities[0] *= 2;
        velocities[0] /= 4;
        velocities[1] /= 4;
        velocities[0] *= 3;
        velocities[0] /= 2;
        velocities[1] *= 2;
        velocities[0] /= 2;
        velocities[1] /= 2;
        // a full rack gets a random sideways shift; the replay reuses the live one
        if ((standingPinMask & 0x3ff) == 1023) {
            // The shift is applied to pin 0's x only.
            int shift = toFixed(getPseudoRandom(-3, 4));
            if (currentMode == 7) {
                savedPinShift = shift;
            } else if (currentMode == 30) {
                shift = savedPinShift;
            }
            setPosX(0, getPosX(0) + shift);
        }
        for (int i = 0; i < 10; i++) {
            settleTicks[i] = 0;
        }
        // The simulation may end early when the pins settle, but it never waits past 3.5 seconds
        // once pin 0 reaches state 8.
        pinDeadline = System.currentTimeMillis() + 3500L;
        restartObject(0, 0);
    }

    /**
     * Stops pins 1 to 10 where they stand: velocities and fall timers go to 0. Their places and
     * states stay as setupObjects or buildTrackPoints left them, and object 0, the ball, keeps its
     * live or replayed position and velocity.
     */
    private static void resetPinPhysics() {
        for (int i = 1; i < 11; i++) {
            setVelX(i, 0);
            setVelY(i, 0);
            setVelZ(i, 0);
            settleTicks[i] = 0;
        }
    }

    /**
     * Restarts object index in the given state with phase and frame 0, so the ball runs through
     * the pin simulation again until updateUnits puts it in state 8.
     */
    private static void restartObject(int index, int state) {
        resetObjectState(index);
        setObjectState(index, state);
    }

    private static void updatePinAction(int mode) {
        // pinTick alternates 0, 1, 0, 1 and is passed to updateUnits on every update.
        pinTick++;
        if (pinTick > 1) {
            pinTick = 0;
        }
        boolean settled = updateUnits(pinTick, false);
        // The impact sound plays on each update while the state is 1; drawPinAction moves it to 2
        // after the first drawn frame.
        if (contactFlag == 1) {
            playSound(4);
        }
        if (getObjectState(0) == 8 && (System.currentTimeMillis() > pinDeadline || settled)) {
            if (mode == 0) {
                setMode(8);
            } else if (mode == 2) {
                setReplayStep(2);
            }
            // Pin states 1 to 10 correspond to clearPinStanding indexes 0 to 9; any pin whose state is
            // not 0 is removed from the rack.
            for (int pin = 10; pin > 0; pin--) {
                if (getObjectState(pin) != 0) {
                    clearPinStanding(pin - 1);
                }
            }
        }
    }

    private static void drawPinAction() {
        int lastFrame = activeSprite.frameSet.frameCount(1) - 1;
        if (!inSubLoop) {
            drawOverview();
        }
        if (contactFlag == 1) {
            contactFlag = 2;
        }
        sortRange(0, 10);
        // The ball animation steps two frames per draw and wraps to 0, except while currentScreen is
        // 8.
        if (currentScreen != 8) {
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
        drawLaneObjects(true);
        AnimatedSprite.updateAll();
    }

    private static void scoreRoll() {
        // Records are saved once per roll sequence: in challenge mode, when all pins fall, or on
        // an odd roll index (a second ball). recordsSaved blocks any repeat.
        if (recordsSaved == 0 && (gameMode == 2 || standingPinMask == 0 || (currentRollSlot & 1) != 0)) {
            recordsSaved = 1;
            accessSaveStore(true);
        }
        skipRequested = false;
        // Message state is cleared so nothing from the previous roll is shown.
        messageCount = 0;
        reaction = -1;
        reactionAnim = -1;
        if (gameMode == 2) {
            judgeChallengeRoll();
        } else if (gameMode == 3) {
            judgeStrikeRoll();
        } else {
            registerRoll(activePlayer, currentRollSlot, pinsBefore, standingPinMask);
        }
        // Accumulated per player; computePlayerScore subtracts strikes and spares from this to get
        // the other bonuses column.
        messageTotals[activePlayer] += messageCount;
        // When results are skipped, the next turn starts at once without showing messages.
        if (inSubLoop) {
            advanceTurn();
        }
    }

    private static void updateRollResult() {
        // Skipping is not offered in challenge mode or when reactionAnim is 40.
        if (!skipRequested && reactionAnim != 40 && gameMode != 2 && isPressed(131072)) {
            skipRequested = true;
        }
        if (gameMode == 2) {
            updateChallengeResult();
            return;
        }
        // phase 0 runs once: it resets the timer and plays the success sound for reaction 1
        // to 3 or for 6 to 9 pins down.
        if (phase == 0) {
            timer = 0;
            phase++;
            if (reaction == 1 || reaction == 2 || reaction == 3) {
                playSound(3);
                return;
            }
            if (lastPinsDown >= 6 && lastPinsDown <= 9) {
                playSound(3);
                return;
            }
        } else if (phase == 1) {
            // timer is capped at 13. Starting from 0, the step ends on the 13th call (when the
            // increment reaches 13) or earlier on confirm.
            if (timer++ > 12) {
                timer = 13;
            }
            if (timer > 12 || isActionPressed()) {
                if (careerMode && currentSound != 3) {
                    playSound(5);
                }
                timer = 0;
                phase++;
                return;
            }
        } else if (phase >= 2 && phase < 2 + messageCount) {
            if (timer++ > 12 || isActionPressed()) {
                if (careerMode && phase < 1 + messageCount) {
                    playSound(5);
                }
                timer = 0;
                phase++;
                return;
            }
        } else {
            // After the messages, a skip request or message 41 or 45 leads to play state 30;
            // otherwise the turn advances.
            if (skipRequested || reactionAnim == 41 || reactionAnim == 45) {
                setMode(30);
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
            // There is no return here, so the frame logic below still runs and calls setMode
            // again.
            if (isSecondPlayerTurn()) {
                setMode(10);
            }
        }
        byte rolls = playerRollSlots[activePlayer];
        // Shorter games end once the count passes 2*frameLimit+1. Example: frameLimit 5 ends at 12
        // rolls. The last player goes to state 9, anyone else to state 1.
        if (frameLimit < 9 && rolls > 2 * frameLimit + 1) {
            if (activePlayer == playerCount - 1) {
                setMode(9);
                return;
            }
            setMode(1);
            return;
        }
        // More than 22 means the tenth frame's slots 18, 20 and 22 are used up. Mode 4 checks
        // bonusCounts instead of whether this is the last player.
        if (rolls > 22) {
            if (gameMode == 4 && bonusCounts[activePlayer][8] == 0 || gameMode != 4 && activePlayer == playerCount - 1) {
                setMode(9);
                return;
            }
            setMode(1);
            return;
        }
        // In frames 1 to 9 an even count means the frame is done, and an odd count means a second
        // ball. Example: 7 rolls gives 7/2 = 3 < 9 and odd, so state 2.
        if (rolls / 2 < 9) {
            if ((rolls & 1) == 0) {
                if (isSecondPlayerTurn()) {
                    setMode(10);
                    return;
                }
                setMode(1);
                return;
            }
            setMode(2);
            return;
        }
        // 18 means nine frames are done and the tenth has not started.
        if (rolls == 18) {
            if (isSecondPlayerTurn()) {
                setMode(10);
                return;
            }
            setMode(1);
            return;
        }
        // At 20 the tenth frame's first two balls are done; without bonus rolls the game ends.
        if (rolls == 20 && noBonus) {
            setMode(9);
            return;
        }
        // Another tenth-frame ball follows; an empty tenth-frame rack is refilled to all ten pins.
        if (playerPinMasks[activePlayer] == 0) {
            playerPinMasks[activePlayer] = 1023;
        }
        setMode(2);
    }

    private static boolean isSecondPlayerTurn() {
        if (playerCount == 2 && activePlayer == 1) {
            return true;
        }
        return false;
    }

    private static void drawRollResult() {
        // Nothing is drawn while results are skipped; resultPending records that a result is still
        // owed.
        if (inSubLoop) {
            resultPending = true;
            return;
        }
        sortRange(0, 10);
        drawOverview();
        drawLaneObjects(true);
        // The soft keys are shown only in the cases where updateRollResult still accepts a skip,
        // and not on screen states 8 and 10.
        if (!skipRequested && reactionAnim != 40 && reactionAnim != 41 && gameMode != 2 && currentScreen != 10 && currentScreen != 8) {
            drawLabels(labels[4], labels[48]);
        }
        if (gameMode == 2) {
            drawChallengeResult();
            return;
        }
        if (phase == 1) {
            if (reactionAnim >= 0 && reactionAnim != 43) {
                drawFramedBox(panelColor, 21, 70, 86, 20);
                textRenderer.drawString(graphics, gameTexts[reactionAnim], 64, 78, 3);
            }
            if (lastPinsDown > 0) {
                drawFramedBox(panelColor, 31, 93, 66, 16);
                textRenderer.drawString(graphics, new StringBuffer().append("").append(lastPinsDown).toString(), 64, 99, 3);
            }
        } else if (phase >= 2 && phase < 2 + messageCount) {
            // Outside story mode, messages 26, 17 and 35 are passed over by advancing phase
            // from here. Messages 17 and 26 are never drawn as text.
            if (!careerMode && (messageQueue[phase - 2] == 26 || messageQueue[phase - 2] == 17 || messageQueue[phase - 2] == 35)) {
                phase++;
                return;
            }
            if (messageQueue[phase - 2] != 17 && messageQueue[phase - 2] != 26) {
                drawFramedBox(6231768, 0, 93, 128, 16);
                textRenderer.drawString(graphics, gameTexts[messageQueue[phase - 2]], 64, 99, 3);
            }
        }
        resultPending = false;
    }

    /**
     * Any standing pin is a miss and costs a try; clearing the rack is a hit. Each roll adds 1 to
     * the roll count.
     */
    private static void judgeChallengeRoll() {
        if (standingPinMask != 0) {
            reactionAnim = 40;
            lastRollStrike = false;
            turnsLeft--;
        } else {
            reactionAnim = 44;
            lastRollStrike = true;
            playSound(3);
        }
        playerRollSlots[activePlayer]++;
    }

    /**
     * Each roll counts as a whole frame (2 slots). A strike adds 1 to the score and stores 1 in
     * rollScores.
     */
    private static void judgeStrikeRoll() {
        if (standingPinMask != 0) {
            reactionAnim = 40;
            lastRollStrike = false;
        } else {
            reactionAnim = 44;
            lastRollStrike = true;
            rollScores[activePlayer][currentRollSlot] = 1;
            totals[activePlayer]++;
            playSound(3);
        }
        playerRollSlots[activePlayer] += 2;
    }

    /**
     * Same step timing as updateRollResult but with two fixed panels, each lasting up to 14 calls
     * or until confirm. A hit or a skip then leads to state 30.
     */
    private static void updateChallengeResult() {
        if (phase == 0) {
            timer = 0;
            phase++;
            return;
        }
        if (phase == 1) {
            if (timer++ > 12 || isActionPressed()) {
                timer = 0;
                phase++;
                return;
            }
        } else if (phase == 2) {
            if (timer++ > 12 || isActionPressed()) {
                timer = 0;
                phase++;
                return;
            }
        } else {
            if (skipRequested || standingPinMask == 0) {
                setMode(30);
                return;
            }
            advanceTurn();
        }
    }

    private static void drawChallengeResult() {
        if (phase == 1) {
            drawFramedBox(6340313, 21, 70, 86, 20);
            textRenderer.drawString(graphics, gameTexts[reactionAnim], 64, 78, 3);
            return;
        }
        // The second panel is shown only after a hit; it puts the reward's text into gameTexts[1]
        // in place of XXXX, or uses gameTexts[2] when rewardId is negative.
        if (phase == 2 && lastRollStrike) {
            String text;
            if (rewardId >= 0) {
                text = replace(gameTexts[1], "XXXX", gameTexts[getTextIndex(rewardId * 6)]);
            } else {
                text = gameTexts[2];
            }
            drawFramedBox(6340313, 21, 70, 86, 20);
            textRenderer.drawString(graphics, text, 64, 78, 3);
        }
    }

    /**
     * Text index of a reward: the message field (offset 3) of the six-short record at offset in
     * messageRules, an index into gameTexts.
     */
    private static int getTextIndex(int offset) {
        return ruleMessage(offset);
    }

    private static void advanceChallenge() {
        markerX = -20;
        markerY = -20;
        // A hit scores 5 plus barPairsPassed and ends the round. A miss with no tries left ends the
        // round with no points. Otherwise the same round is retried. Play ends after
        // challengeRounds rounds.
        if (lastRollStrike) {
            totals[activePlayer] += (short) (5 + barPairsPassed);
            rollScores[activePlayer][currentRollSlot] = (byte) (5 + barPairsPassed);
            turnsLeft = 2;
            challengeRound++;
            if (challengeRound > challengeRounds - 1) {
                setMode(9);
            } else {
                setMode(1);
            }
        } else if (turnsLeft == 0) {
            turnsLeft = 2;
            challengeRound++;
            if (challengeRound > challengeRounds - 1) {
                setMode(9);
            } else {
                setMode(1);
            }
        } else {
            setMode(1);
        }
        // Rounds that end on an odd count are rounded up, so each new round starts on an even
        // slot. Example: a first-try hit leaves 1, which becomes 2.
        if (playerRollSlots[activePlayer] % 2 == 1 && turnsLeft == 2) {
            playerRollSlots[activePlayer]++;
        }
        barPairsPassed = 0;
        lastGateBar = 0;
    }

    private static void advanceStrikeMode() {
        // judgeStrikeRoll adds 2 per roll, so with frameLimit 10 play ends once the count passes
        // 21.
        if (playerRollSlots[playerCount - 1] > 2 * frameLimit + 1) {
            setMode(9);
            return;
        }
        setMode(1);
    }

    private static void computeFinalResults() {
        stopCurrentSound();
        allocateResultTables();
        for (int player = 0; player < playerCount; player++) {
            computePlayerScore(player);
        }
        if (gameMode == 2) {
            // Challenge mode replaces the accuracy column with the score scaled by 100/38.
            // Example: 19 gives 50.
            statTable[0][4] = (short) (totals[0] * 100 / 38);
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
        if (careerMode) {
            // Winning a two-player boss match on level 6 always clears the level, records it and
            // unlocks the next stage.
            if (isBossMatch() && playerWon && playerCount == 2 && levelRow == 6) {
                if (!isLevelCleared(currentTournament, levelRow)) {
                    clearedLevels[currentTournament] |= 1 << levelRow;
                    showReward = true;
                }
                applyLevelRewards(currentLevel);
                unlockTournament(currentTournament + 1);
                levelCleared = true;
            } else {
                if (currentLevel < levelCount) {
                    // The goal index counts 7 levels per tournament. Example: tournament 2, level 3 gives
                    // 10.
                    levelCleared = checkLevelComplete((currentTournament - 1) * 7 + levelRow);
                } else {
                    levelCleared = false;
                }
                // Challenge games do not count toward games played, experience, perfect games or
                // the high score.
                if (gameMode != 2) {
                    gamesPlayed++;
                    controlPoints += 11;
                    if (totals[0] >= 300) {
                        perfectGames++;
                    }
                    pushRecord(totals[0]);
                }
                bonusCounter = 0;
                if (levelCleared) {
                    if (!isLevelCleared(currentTournament, levelRow)) {
                        clearedLevels[currentTournament] |= 1 << levelRow;
                    }
                    applyLevelRewards(currentLevel);
                }
            }
        }
        accessSaveStore(true);
        phase = 0;
        resetTimers();
        resultTimer = 0;
        if ((gameMode != 1 && gameMode != 4 && gameMode != 3 || ranks[0] == 0) && (gameMode != 2 || turnsLeft > 0)) {
            playSound(-1);
            return;
        }
        playSound(-1);
    }

    /**
     * Stops the sound still playing from the last roll before the result screen.
     */
    private static void stopCurrentSound() {
        stopSound(currentSound);
    }

    /**
     * Row 6 of a career group is the boss match, played against the computer (game modes 1, 3
     * and 4, as in isCpuTurn).
     */
    private static boolean isBossMatch() {
        if (levelRow == 6 && (gameMode == 1 || gameMode == 4 || gameMode == 3)) {
            return true;
        }
        return false;
    }

    private static void updateResultScreen() {
        if (phase == 0) {
            if (isPressed(262656)) {
                // The reward pages are offered only once, because showReward is cleared here.
                if (careerMode && bonusCounter > 0 && showReward) {
                    showReward = false;
                    phase = 2;
                    timer = 0;
                    playSound(-1);
                    return;
                }
                leaveResultScreen();
                return;
            }
        } else if (phase == 2 && isPressed(262656)) {
            // timer is used as the page index; confirming on the last page leaves the screen.
            if (timer < bonusCounter - 1) {
                timer++;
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
        setState(50);
        frameCount2 = careerMode ? 105 : fromMatchSetup ? 20 : 4;
    }

    private static void drawResultScreen() {
        if (phase == 0) {
            if (!backgroundReady) {
                drawLane(2);
            }
            drawResultPanel();
            backgroundReady = true;
            return;
        }
        if (phase == 2) {
            drawLane(2);
            drawFramedBox(526456, 0, 40, 128, 55);
            String text = new StringBuffer().append(labels[0]).append(labels[getTournamentField(currentTournament, 0) + 2]).toString();
            textRenderer.drawText(graphics, text, 64, 64, 118, 3);
            drawFramedBox(6340313, -64, 102, 256, 12);
            // blinking prompt
            if (frameCounter % 8 > 2 && !AnimatedSprite.paused) {
                textRenderer.drawString(graphics, labels[52], 64, 106, 3);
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
        statTable[player][0] = totals[player];
        statTable[player][2] = 0;
        statTable[player][1] = 0;
        // In strike mode every point is a strike. Accuracy is 10% per strike solo, or 20% with two
        // players, capped at 100. Example: 7 strikes gives 70 solo and 100 in a two-player game.
        if (gameMode == 3) {
            statTable[player][2] = totals[player];
            int accuracy;
            if (playerCount == 1) {
                accuracy = totals[player] * 100 / 10;
            } else {
                accuracy = totals[player] * 100 / 5;
            }
            int cappedAccuracy = min(100, accuracy);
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
        for (int frame = 0; frame < frameLimit; frame++) {
            if (rollScores[player][frame * 2] == 10) {
                statTable[player][2]++;
            } else if (rollScores[player][frame * 2] + rollScores[player][frame * 2 + 1] == 10) {
                statTable[player][1]++;
            }
            firstRollPins += rollScores[player][frame * 2];
            secondRollPins += rollScores[player][frame * 2 + 1];
        }
        // tenth frame with its bonus rolls
        if (frameLimit > 4) {
            // The tenth frame reads slots 18, 20 and 22. Example: 10, 10, 10 adds three strikes;
            // 7, 3, 10 adds a spare and a strike.
            firstRollPins += rollScores[player][18];
            if (rollScores[player][18] == 10) {
                statTable[player][2]++;
                firstRollPins += rollScores[player][20];
                if (rollScores[player][20] == 10) {
                    firstRollPins += rollScores[player][22];
                    statTable[player][2]++;
                    if (rollScores[player][22] == 10) {
                        statTable[player][2]++;
                    }
                } else {
                    secondRollPins += rollScores[player][22];
                    if (rollScores[player][20] + rollScores[player][22] == 10) {
                        statTable[player][1]++;
                    }
                }
            } else {
                secondRollPins += rollScores[player][20];
                if (rollScores[player][18] + rollScores[player][20] == 10) {
                    statTable[player][1]++;
                    if (rollScores[player][22] == 10) {
                        statTable[player][2]++;
                    }
                }
            }
        }
        // First-ball pins count 10/12 and second-ball pins 5/12. Example: first 90, second 30
        // gives 75 + 12 = 87.
        int cappedAccuracy = min(100, secondRollPins * 5 / 12 + firstRollPins * 10 / 12);
        statTable[player][4] = (short) cappedAccuracy;
        pointTable[player][0] = (short) (statTable[player][0] * 10);
        pointTable[player][1] = (short) (statTable[player][1] * 100);
        pointTable[player][2] = (short) (statTable[player][2] * 250);
        // Other bonuses are the counted messages that were not strikes or spares.
        statTable[player][3] = (short) (messageTotals[player] - statTable[player][2] - statTable[player][1]);
        pointTable[player][3] = (short) (statTable[player][3] * 50);
        pointTable[player][4] = (short) (statTable[player][4] * 10);
        totalScores[player] = 0;
        for (int column = 0; column < 5; column++) {
            totalScores[player] += pointTable[player][column];
        }
        if (careerMode && player == 0 && bestScore < totalScores[0]) {
            bestScore = totalScores[0];
        }
    }

    /**
     * Example: scores 150, 180, 150 give ranks 1, 0, 1.
     */
    private static void computeRanks() {
        for (int player = 0; player < playerCount; player++) {
            ranks[player] = 0;
            short score = totals[player];
            for (int other = 0; other < playerCount; other++) {
                if (other != player && score < totals[other]) {
                    ranks[player]++;
                }
            }
        }
    }

    private static void resetTimers() {
        timer = 0;
        pinDeadline = 0L;
        frameCount2 = 0;
    }

/*
 * Runs a small MIDP canvas game whose whole state lives in static fields, so every helper reads
 * and writes one shared `graphics` context and one set of game variables. It draws result,
 * statistics and scrolling player-slot screens, and runs a three-mode state machine (`setReplayStep`
 * enters a mode, `updateReplay` advances it, `drawReplay` paints it) keyed on `replayStep`. Track data
 * comes from "/8.pak": `loadTrackTables` must fill `loadedTracks` before `selectTrack` sets
 * `currentTrack`, which `buildTrackPoints` and `drawTrack` then read. `drawTrack` and `drawLaneObjects`
 * project points into `projX`/`projY`, draw bars and sprites, and test the ball against each
 * bar. `startShake`/`updateShake`/`endShake` shake the screen by translating the shared Graphics.
 */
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
        drawLabelBox(labels[65], 3, 0x80, 0xFFFFFF, 0x080878);
        drawFramedBox(0x080878, 0, 30, 128, 96);

        // `frameCounter % 8 > 2` shows the hint on 5 of every 8 frames.
        if (((frameCounter % 8) > 2) && !AnimatedSprite.paused) {
            textRenderer.drawString(graphics, labels[52], 64, 118, 3);
        }
        drawStatsPanel(15);

        // With several players the pass or fail label follows `playerWon`, and the objective
        // check below is skipped.
        if (playerCount > 1) {
            textRenderer.drawString(graphics, playerWon ? gameTexts[55] : gameTexts[56], 64, 107, 3);
            return;
        }
        if (careerMode) {
            boolean passed = false;
            // The level passes if any objective whose type (low seven bits) is 1 has `totals[0]` at
            // or above its required value. That value sits in level row
            // `(currentTournament - 1) * 7 + levelRow`
            // at column `5 + idx * 3`; for example, tournament 2, level 3, second objective reads row
            // 10, column 8.
            for (int idx = 0; idx < conditionCount; ++idx) {
                int type = levelConditions[idx] & 0x7F;
                int required = getLevelField((currentTournament - 1) * 7 + levelRow, 5 + (idx * 3));
                if (type == 1 && totals[0] >= required) {
                    passed = true;
                }
            }
            textRenderer.drawString(graphics, passed ? gameTexts[55] : gameTexts[56], 64, 107, 3);
        }
    }

    /**
     * y2 offsets only the avatars and names; the stat labels always start at y 58 and step by 9,
     * which lines them up with the rows drawn by `drawStatRow`.
     */
    private static void drawStatsPanel(int y2) {
        String nameText;
        int xPosition;
        int nameY = 58;
        int item_y = y2 + 30;
        int img_y = y2 + 5;
        int bcx_y = y2 + 3;
        int bcx_x = 10;
        int bcx_x2 = 90;
        textRenderer.setPalette(1);
        nameText = getEntryName(0).trim();
        // A single player gets one avatar, with labels at x 50 and values at x 92. Two players get
        // avatars at x 10 and 90, value columns at x 24 and 104, and labels centred at x 64
        // between them.
        if (playerCount == 1) {
            xPosition = 50;
            drawPortrait(0, playerCharacters[activePlayer], 14, img_y);
            textRenderer.drawString(graphics, nameText, 64, item_y, 17);
            drawStatRow(activePlayer, 92, 58);
        } else {
            xPosition = 64;
            drawPortrait(1, playerCharacters[0], bcx_x, bcx_y);
            textRenderer.drawString(graphics, nameText, bcx_x2 - 66, (item_y + 2), 17);
            drawPortrait(0, playerCharacters[1], bcx_x2, bcx_y - 1);
            nameText = getEntryName(1).trim();
            textRenderer.drawString(graphics, nameText, bcx_x2 + 14, (item_y + 2), 17);
            drawStatRow(0, bcx_x2 - 66, 58);
            drawStatRow(1, bcx_x2 + 14, 58);
        }

        // Labels 48 to 51 name stat rows 1 to 4, at y 58, 67, 76 and 85.
        for (int i = 1; i < 5; i++) {
            textRenderer.drawString(graphics, gameTexts[i + 47], xPosition, nameY, 17);
            nameY += 9;
        }
        // Label 47 names the total row at y 94, drawn in style 1 to match the bold total value.
        textRenderer.setPalette(1);
        textRenderer.drawString(graphics, gameTexts[47], xPosition, nameY, 17);
        textRenderer.setPalette(0);
    }

    /**
     * Draws columns 1 to 4 of a player's row top to bottom, then the column 0 total in style 1,
     * leaving style 0 set afterwards. With startY 58 the rows land at 58, 67, 76, 85 and the total
     * at 94.
     */
    private static void drawStatRow(int playerIndex, int x, int startY) {
        int currentY = startY;
        textRenderer.setPalette(0);
        // 绘制关卡数据的第1-4列
        for (int column = 1; column < 5; column++) {
            String value = "" + statTable[playerIndex][column];
            // Only the fourth stat is shown with a percent sign.
            if (column == 4) {
                value += "%";
            }
            textRenderer.drawString(graphics, value, x, currentY, 17);
            currentY += 9;
        }
        // 绘制总分
        String totalScore = "" + statTable[playerIndex][0];
        textRenderer.setPalette(1);
        textRenderer.drawString(graphics, totalScore, x, currentY, 17);
        textRenderer.setPalette(0);
    }

    /**
     * Treats `currentFrame` as the last item index and scrolls so the final three items are
     * visible. For example, `currentFrame` 5 gives `firstVisibleFrame` 3, which shows items 3, 4 and 5;
     * anything under 3 starts at 0.
     */
    private static void resetScrollBounds() {
        // 重置滚动边界，一屏显示 3 项
        if (currentFrame < 3) {
            firstVisibleFrame = 0;
        } else {
            firstVisibleFrame = currentFrame - 3 + 1;
        }
    }

    /**
     * Each scroll clears `screenPainted`, which makes `drawListScreen` repaint on the next frame. Up,
     * down and confirm are exclusive through else-if, while the first check only forces a repaint.
     */
    private static void handleScorecardKeys() {
        if (isPressed(0x40200)) {
            screenPainted = false;
        }
        // 向上滚动
        if (isPressed(0x104)) {
            firstVisibleFrame--;
            if (firstVisibleFrame < 0) {
                firstVisibleFrame = 0;
            }
            screenPainted = false;
        }
        // 向下滚动
        else if (isPressed(0x408)) {
            firstVisibleFrame++;
            // The lower clamp keeps three items on screen, so the largest start index is
            // `frameLimit - 2`.
            if (firstVisibleFrame > frameLimit + 1 - 3) {
                firstVisibleFrame = frameLimit + 1 - 3;
            }
            screenPainted = false;
        }
        // 确认跳转
        else if (isPressed(0x20000)) {
            setMode(2);
        }
    }

    /**
     * Paints only while `screenPainted` is false and sets it true afterwards, so the list is drawn once
     * and stays until a key clears the flag.
     */
    private static void drawListScreen() {
        int itemHeight;
        if (!screenPainted) {
            int endIndex;
            if (currentMode == 20) {
                drawTurnBanner();
            } else {
                setViewPreset(0);
                aimWidth = 0;
                shearPivotRow = 22;

                // Flips and halves the camera offset, so a `camX` of 6 becomes -3.
                camX = -camX / 2;
                camY = 0;
                laneNearY = 128;
                graphics.setClip(0, 0, 128, 128);
                drawLane(2);
            }
            // Exactly three slots are drawn, from `firstVisibleFrame` through `firstVisibleFrame + 2`.
            endIndex = firstVisibleFrame + 3;
            drawLabelBox(labels[65], 3, 0x80, 0xFFFFFF, 0x080878);
            drawFramedBox(0x080878, 0, 20, 128, 95);

            // Player rows are 43 pixels apart, with avatars at y 30 and 73. Player 0 uses slot
            // style 1 and the other players style 0.
            for (int k = 0; k < playerCount; k++) {
                // 绘制玩家头像和名字
                itemHeight = 40;
                if (k == 0) {
                    drawPortrait(1, playerCharacters[k], 5, 30 + k * 43);
                } else {
                    drawPortrait(0, playerCharacters[k], 5, 30 + k * 43);
                }
                textRenderer.drawString(graphics, getEntryName(k), 5, 60 + k * 43, 20);
                for (int index = firstVisibleFrame; index < endIndex; ++index) {
                    int width = drawScoreBox(k, index, itemHeight, 35 + k * 43);
                    // Each slot starts 2 pixels before the previous one ends, so neighbouring
                    // slots overlap by 2 pixels.
                    itemHeight += width - 2;
                }
                // Scroll arrows appear only on the `currentMode` 20 screen, and each one only when
                // more items exist on that side.
                if (currentMode == 20) {
                    // 左右滚动箭头
                    if (firstVisibleFrame > 0) {
                        spriteSheets[0].paintFrame(graphics, 0, 0, 37, 46 + k * 43, 0, 0, 0);
                    }
                    if (firstVisibleFrame < frameLimit + 1 - 3) {
                        spriteSheets[0].paintFrame(graphics, 1, 0, 118, 46 + k * 43, 0, 0, 0);
                    }
                }
            }
            screenPainted = true;
        }
    }

    /**
     * Stores the new mode, then runs its one-time entry work. This must happen before `updateReplay`
     * or `drawReplay` see the mode.
     */
    private static void setReplayStep(int step) {
        replayStep = step;
        switch (replayStep) {
            case 0:
                playSound(5);

                // The replay goes straight on to the pins (mode 1 follows at once), so it films
                // them with the pin camera, lowered to camY 0 below.
                setPinView();
                // Track points are rebuilt only when `challengeMode` is set; otherwise the standing
                // pins go back to the rack before the roll, `pinsBefore`.
                if (challengeMode) {
                    buildTrackPoints();
                } else {
                    standingPinMask = pinsBefore;
                }
                setupObjects();

                // Unit 0 is reset from the snapshot taken when the ball reached the pins, so
                // every replay begins from the same position, velocity, speed, power and angle.
                positions[0] = savedPosX;
                positions[1] = savedPosY;
                velocities[0] = savedVelX;
                velocities[1] = savedVelY;
                ballSpeed = savedSpeed;
                throwPower = savedThrowPower;
                throwAngle = savedThrowAngle;
                camX = getPseudoRandom(-4, 4 + 1);
                camY = 0;
                resetRoll();
                // Resetting `phase` restarts the throw: `updateBallRolling` waits for the throw
                // animation, and `drawReplay` calls `enableLaneCache` until it ends.
                phase = 0;
                break;
            case 1:
                initPinAction();
                break;
            case 2:
                // `timer` counts frames for the delay in mode 2.
                timer = 0;
                break;
        }
    }

    private static void updateReplay() {
        switch (replayStep) {
            case 0:
                // 镜头横向偏移逐渐回中
                if (camX < -1) {
                    camX += 2;
                } else if (camX > 1) {
                    camX -= 2;
                } else {
                    camX = 0;
                }
                updateBallRolling(2);
                break;

            case 1:
                updatePinAction(2);
                break;

            case 2:
                // The post-increment compares the old value, so 21 calls pass and the switch
                // happens on the 22nd call. Mode 0 is entered for its reset and mode 1 right
                // after, leaving `replayStep` at 1.
                if (timer++ > 20) {
                    setReplayStep(0);
                    setReplayStep(1);
                    // Returning here skips the right-soft-key check on the frame of the switch.
                    return;
                }
                break;
        }
        // In any mode, the right soft key calls `endReplay`.
        if (isPressed(0x20000)) {
            endReplay();
        }
    }

    /**
     * Ends the replay on the right soft key and goes on with the turn the roll led to, which
     * `advanceTurn` picks.
     */
    private static void endReplay() {
        advanceTurn();
    }

    private static void drawReplay() {
        switch (replayStep) {
            case 0:
                if (phase == 0) {
                    enableLaneCache();
                }
                drawBallRolling(2);
                break;

            case 1:
            case 2:
                drawPinAction();
                break;
        }
        if (currentScreen == 7) {
            // `frameCounter % 8 > 1` shows this text on 6 of every 8 frames.
            if ((frameCounter % 8) > 1) {
                textRenderer.drawString(graphics, labels[48], 7, 7, 20);
            }
            drawLabels(labels[4], labels[47]);
        }
    }

    /**
     * c enables horizontal shake, e vertical shake, and f sets the starting amplitude. Setting the
     * counter to 0 and the active flag arms `updateShake`.
     */
    private static void startShake(boolean horizontal, boolean vertical, int amplitude) {
        finished = horizontal;
        shakeVertical = vertical;
        shakeAmplitude = amplitude;
        shakeFrame = 0;
        shakeActive = true;
    }

    private static void endShake() {
        // `Graphics.translate` adds to the current origin, so translating by the negated current
        // translation puts the origin back at 0,0 and undoes everything the shake added.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        shakeFrame = -1;
        shakeActive = false;
    }

    /**
     * Each active call adds one more translation on top of the previous ones. The shake runs 6
     * frames, with counter values 1 to 6, and the call after that (or any call while idle) resets
     * the origin through `endShake`.
     */
    private static void updateShake() {
        int x;
        int y;
        if (shakeActive && shakeFrame <= 5) {
            ++shakeFrame;
            x = 0;
            y = 0;
            if (finished) {
                // The offset shrinks as `shakeAmplitude - frame / 3`. With `shakeAmplitude` 4, frames 1 and 2 use 4,
                // frames 3 to 5 use 3, and frame 6 uses 2.
                x = shakeAmplitude - (shakeFrame / 3);
            }
            if (shakeVertical) {
                y = shakeAmplitude - (shakeFrame / 3);
            }
            // Odd frames negate the horizontal offset, so the sideways movement alternates
            // direction.
            if (shakeFrame % 2 == 1) {
                x *= -1;
            } else {
                y *= 1;
            }
            graphics.translate(x, y);
        } else {
            endShake();
        }
    }

    /**
     * Each `rule...` helper reads `messageRules` at the given index plus a fixed offset (0, 1, 2, 3
     * or 5), so one base index reaches nearby entries. An index past the end throws
     * `ArrayIndexOutOfBoundsException`.
     */
    private static int ruleBall(int i) {
        return messageRules[i];
    }

    private static int rulePinsBefore(int j) {
        return messageRules[j + 1];
    }

    private static int rulePinsAfter(int m) {
        return messageRules[m + 2];
    }

    private static int ruleMessage(int index) {
        return messageRules[index + 3];
    }

    private static int ruleReaction(int index) {
        return messageRules[5 + index];
    }

    private static void loadPakTable() {
        try {
            openResource("/8.pak");
            readChunkTable();
            seekChunk(0);
            // The chunk size is in bytes, so halving it gives the number of shorts; a 40-byte
            // chunk yields 20 entries.
            int k = chunkSize(0) >> 1;
            messageRules = new short[k];
            for (int i = 0; i < k; i += 1) {
                messageRules[i] = readShort();
            }
            closeStream();
        } catch (Exception e) {}
    }

    /**
     * Chunk 1 holds groups of five track records, and dy selects the group. The loop stops only on
     * `m == dy`, so dy must be zero or positive.
     */
    private static void loadTrackTables(int trackGroup) {
        try {
            openResource("/8.pak");
            readChunkTable();
            seekChunk(1);
            loadedTracks = new short[5][];
            short p;
            // 跳过前面各组的数据
            for (int m = 0; m != trackGroup; m += 1) {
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
                loadedTracks[k] = new short[nSize];
                loadedTracks[k][0] = p;
                for (int n = 1; n < nSize; n += 1) {
                    loadedTracks[k][n] = readShort();
                }
            }
            closeStream();
        } catch (Exception e) {}
    }

    /**
     * trackIndex must be 0 to 4, the five tracks of the loaded group.
     */
    private static void selectTrack(int trackIndex) {
        currentTrack = loadedTracks[trackIndex];
        rewardId = -1;
    }

    /**
     * Places units 1 through count on the current track's points and unit 10 on its end point. The
     * depth of each point comes from its y coordinate. With `practiceMode` set, the coordinates are
     * also copied to `savedCoords`, which holds only four points, so the count must then be at
     * most 4.
     */
    private static void buildTrackPoints() {
        short pointCount;
        short pointX;
        short pointY;
        if (practiceMode) {
            savedCoords = new int[12];
        } else {
            clearAllPins();
            setPinStanding(9);
            playerPinMasks[0] = standingPinMask;
        }
        pointCount = currentTrack[0];
        for (int k = 0; k < pointCount; k += 1) {
            int index = k + 1;
            drawOrder[index] = index;
            resetUnit(index);
            pointX = currentTrack[1 + k * 2];
            pointY = currentTrack[1 + k * 2 + 1];
            setPosX(index, toFixed(pointX));
            setPosY(index, toFixed(pointY));

            // 根据 Y 坐标插值出深度
            int tb = ((toFixed(pointY - fovOffset) / (fovFar - fovOffset)) * (distFar - distNear));
            int fixedRound = fromFixed(tb);
            setPosZ(index, 5 * (heightScaleNear + ((heightScaleFar - heightScaleNear) * fixedRound) / (distFar - distNear)));

            if (practiceMode) {
                // Positions are stored three ints per unit (x, y, z), so unit `index` starts at
                // `index * 3`.
                savedCoords[k * 3] = positions[index * 3];
                savedCoords[k * 3 + 1] = positions[index * 3 + 1];
                savedCoords[k * 3 + 2] = positions[index * 3 + 2];
            }
        }
        // Units not used by this track keep their own slot in the draw order.
        for (int f = pointCount; f < 10; f += 1) {
            drawOrder[f] = f;
        }
        pointX = currentTrack[pointCount * 2 + 1];
        pointY = currentTrack[pointCount * 2 + 2];
        drawOrder[10] = 10;
        resetUnit(10);
        setPosX(10, toFixed(pointX));
        setPosY(10, toFixed(pointY));
        // The end point always sits at depth 0.
        setPosZ(10, 0);
    }

    /**
     * Walks the bars from the last one down to the first. Each even bar records its x in `tailX`,
     * and the odd bar after it draws the crossbar back to that x. Bar width, height and grey level
     * grow with depth; depth 20 gives width 2, shade 188, height 30, band 7 and band offset 21.
     * Bars are also tested for a hit by the ball, and course 3 removes bars after hits.
     */
    private static void drawTrack() {
        int tailX = 0;
        barHit = false;
        // 球是否已经画过
        int ballDrawn = 0;
        leftFlag = false;
        rightFlag = false;

        short barCount = currentTrack[0];

        for (int k = barCount; k > 0; --k) {
            int hit = 0;
            int odd = (k & 1) == 1 ? 1 : 0;
            int x01;
            int y01;
            int z012;
            if (practiceMode) {
                x01 = savedCoords[(k - 1) * 3];
                y01 = savedCoords[(k - 1) * 3 + 1];
                z012 = savedCoords[(k - 1) * 3 + 2];
            } else {
                x01 = getPosX(k);
                y01 = getPosY(k);
                z012 = getPosZ(k);
            }
            project(fromFixed(x01), fromFixed(y01), 0);

            int depth = z012;
            int barWidth = 1 + depth / 15;
            int shade = 128 + depth * 3;
            int barH = depth * 3 >> 1;
            int barW = barH / 4;
            int barDark = barW * 3;
            short barYArea = barCount;

            int preMesureY2 = getVelY(0) * 2;

            // 碰撞判定
            if (k != 0 && Math.abs(y01 - getPosY(0)) < preMesureY2) {
                int j = getPosX(0) - getVelX(0);
                int preMesureY = getPosY(0) - getVelY(0);
                // The first sample is the ball's position minus its last step. Later samples are
                // the current position, then half a step back, then a third. A step of 12 gives
                // offsets -12, 0, -6 and -8.
                for (int kA = 0; !barHit && kA < barYArea; kA++) {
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
                                // through: the first two when `firstBarPairRemoved` is set, the next two when
                                // `secondBarPairRemoved` is set.
                                if (firstBarPairRemoved && secondBarPairRemoved
                                        || barCount - k < 2 && firstBarPairRemoved
                                        || barCount - k >= 2 && barCount - k <= 3 && secondBarPairRemoved) {
                                    break;
                                }
                                hit = 1;
                                barHit = true;
                                if (levelRow == 3) {
                                    spin -= 0;
                                } else {
                                    spin -= 0;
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
                                if (firstBarPairRemoved && secondBarPairRemoved
                                        || barCount - k < 2 && firstBarPairRemoved
                                        || barCount - k >= 2 && barCount - k <= 3 && secondBarPairRemoved) {
                                    break;
                                }
                                hit = 1;
                                barHit = true;
                                if (levelRow == 3) {
                                    spin += 0;
                                } else {
                                    spin += 0;
                                }
                                // 击中为右
                                actionType = 2;
                                break;
                            }
                        }
                    }
                    // 沿球的轨迹逐段逼近检测点
                    j = getPosX(0) - getVelX(0) + getVelX(0) / (kA + 1);
                    preMesureY = getPosY(0) - getVelY(0) + getVelY(0) / (kA + 1);
                }
            }

            graphics.setColor(shade << 16 | shade << 8 | shade);
            // 球在此段之前时先画球
            if (ballDrawn == 0 && k % 2 == 0 && projY > ballY && ballFrame >= 0) {
                ballDrawn = 1;
                if (ballX > 0) {
                    spriteSheets[1].paintFrame(graphics, ballAnimId, ballFrame, ballX, ballY, 0, 0, 0);
                }
            }
            if (levelRow == 3) {
                if (hit != 0) {
                    textRenderer.drawString(graphics, "-2", 64, 113, 17);
                    // Only the first hit at or beyond the current removal point counts.
                    // `barPenalty` 2 removes the first pair of bars and 4 removes the next pair.
                    if (barCount - k >= barPenalty) {
                        barPenalty += 2;
                        if (barPenalty > 0 && barPenalty < 3) {
                            firstBarPairRemoved = true;
                        } else if (barPenalty > 2) {
                            secondBarPairRemoved = true;
                        }
                    }
                } else if ((!firstBarPairRemoved || barCount - k >= 2) && (!secondBarPairRemoved || barCount - k < 2)) {
                    if (odd != 0) {
                        graphics.fillRect(projX - barWidth, projY - barH / 4, barWidth, barH / 4);
                        graphics.setColor(0xFF);
                        graphics.setColor(0xD90FFC);
                        graphics.fillRect(projX, projY - barW, tailX - projX, barW);
                    } else {
                        graphics.fillRect(projX, projY - barH / 4, barWidth, barH / 4);
                        graphics.setColor(0xFF00);
                        tailX = projX;
                    }
                }
            } else {
                if (odd != 0) {
                    graphics.fillRect(projX - barWidth, projY - barH, barWidth, barH);
                    graphics.setColor(0xFF);
                    graphics.fillRect(projX - barWidth, projY - barDark, barWidth, barW);
                    graphics.setColor(0xD90FFC);
                    graphics.fillRect(projX, projY - barH, tailX - projX, barW);
                } else {
                    graphics.fillRect(projX, projY - barH, barWidth, barH);
                    graphics.setColor(0xFF00);
                    graphics.fillRect(projX, projY - barDark, barWidth, barW);
                    tailX = projX;
                }
                // Both flags set in the same pass means the ball went between a pair of bars.
                if (leftFlag && rightFlag) {
                    // 检测连击
                    if ((barCount - k) % 2 == 1 && barPairsPassed * 2 < k && k != lastGateBar) {
                        barPairsPassed++;
                        lastGateBar = k;
                    }
                    leftFlag = false;
                    rightFlag = false;
                    textRenderer.drawString(graphics, "+1", 64, 113, 17);
                }
            }
        }
        // If no bar was lower than the ball, the ball is drawn last, on top of every bar.
        if (ballDrawn == 0 && ballFrame >= 0 && ballX > 0) {
            spriteSheets[1].paintFrame(graphics, ballAnimId, ballFrame, ballX, ballY, 0, 0, 0);
        }
    }

    private static void resetChallenge() {
        matchTypeLabel = 25;
        challengeRound = 0;
        challengeRounds = 5;
        turnsLeft = 2;
    }

    /**
     * Draws units 0 to 10 in the order given by `drawOrder`, read from slot 10 down to 0, and
     * skips units whose `getObjectState` is 8. With c true, every unit is drawn as a sprite. With c
     * false, the ball and markers are drawn, and `drawTrack` runs at most once, guarded by
     * `trackInner`.
     */
    private static void drawLaneObjects(boolean asSprites) {
        int trackInner = 0;
        int y = 0;
        if (asSprites) {
            ballY = -20;
            ballX = -20;
            for (int n = 10; n >= 0; n -= 1) {
                if (getObjectState(drawOrder[n]) != 8) {
                    int i = drawOrder[n];
                    if (drawOrder[n] == 0) {
                        if (getPosZ(0) != 0) {
                            // While the ball's z is non-zero, it is clipped to rows 31 through
                            // `laneFarY`; the full 128 by 128 clip is restored right after.
                            graphics.setClip(0, 31, 128, laneFarY - 31);
                        }
                        project(fromFixed(getPosX(0)), fromFixed(getPosY(0)), getPosZ(0));
                        spriteSheets[1].paintFrame(graphics, ballAnimId, ballFrame, projX, projY, 0, 0, 0);
                        markerY = projY;
                        graphics.setClip(0, 0, 128, 128);
                    } else {
                        project(fromFixed(getPosX(i)), fromFixed(getPosY(i)), getPosZ(i));
                        int tailIndex = getObjectFrame(i);
                        int state = getObjectPhase(i);
                        // The sprite frame comes from `getObjectFrame`, clamped per state: state 0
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
                        spriteSheets[3].paintFrame(graphics, state, tailIndex, projX, projY, 0, 0, 0);
                    }
                }
            }
        } else {
            barHit = false;
            for (int n2 = 10; n2 >= 0; n2 -= 1) {
                int i2 = drawOrder[n2];
                if (getObjectState(i2) == 8) {
                    // With `practiceMode`, a skipped unit in slot 1 is still visited so that
                    // `drawTrack` runs; y = 1 keeps its cursor from being drawn.
                    if (!practiceMode || n2 != 1) {
                        continue;
                    }
                    y = 1;
                }
                if (i2 == 0) {
                    project(fromFixed(getPosX(i2)), fromFixed(getPosY(i2)), getPosZ(i2));
                }

                if (i2 == 0) {
                    // `&&` binds tighter than `||`, so the `phase` test applies only to
                    // `currentMode` 6. The early return also skips every unit later in the draw
                    // order.
                    if (currentMode == 4 || currentMode == 3 || currentMode == 2 || currentMode == 6 && phase == 0) {
                        return;
                    }
                    // With `challengeMode` or `practiceMode`, the ball is not drawn here. Its screen
                    // position is stored so that `drawTrack` can place it between the bars.
                    if (challengeMode) {
                        if (ballFrame >= 0) {
                            ballY = projY;
                            ballX = projX;
                        }
                    } else if (ballFrame >= 0) {
                        if (practiceMode) {
                            ballY = projY;
                            ballX = projX;
                        } else {
                            markerX = projX;
                            // The marker sits 19 pixels above the ball's projected point.
                            markerY = projY - 19;
                            spriteSheets[1].paintFrame(graphics, ballAnimId, ballFrame, projX, projY, 0, 0, 0);
                        }
                    }
                } else {
                    if (challengeMode || i2 == 1 && !challengeMode || gameMode == 2 || gameMode == 3) {
                        // In `gameMode` 2 without `challengeMode`, the baseline comes from the projected
                        // end point (unit 10); in other modes it comes from the unit itself.
                        if (gameMode == 2) {
                            project(fromFixed(getPosX(10)), fromFixed(getPosY(10)), getPosZ(10));
                            if (!challengeMode) {
                                baseLineY = projY + 2;
                            }
                        }
                        project(fromFixed(getPosX(i2)), fromFixed(getPosY(i2)), getPosZ(i2));
                        if (gameMode != 2) {
                            baseLineY = projY + 2;
                        }
                    }
                    if (challengeMode) {
                        // With `challengeMode`, only unit 10 gets a cursor, and the track is drawn once,
                        // at the first non-ball unit reached.
                        if (i2 == 10) {
                            drawMarker(n2, i2);
                        }
                        if (trackInner == 0) {
                            drawTrack();
                        }
                        trackInner = 1;
                    } else {
                        if (y == 0) {
                            drawMarker(n2, i2);
                        }
                        if (practiceMode && n2 == 1 && trackInner == 0) {
                            drawTrack();
                            trackInner = 1;
                        }
                    }
                }
            }
        }
    }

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
	/**
	 * The lift depends on mode: 1 gives +1, 2 and 3 give 0, anything else gives -1. Modes 4 to 6
	 * also shift projX by 5 - mode, so 4 moves it right by one, 5 leaves it and 6 moves it left
	 * by one. While challengeMode is set, the shadow row is stored as projY + lift + 1.
	 */
	private static void drawMarker(int index, int unitIndex) {
		int lift;
		if (unitIndex == 1) {
			lift = 1;
			if (challengeMode)
				ballShadowY = projY + 1 + 1;
		} else if (unitIndex != 2 && unitIndex != 3) {
			if (unitIndex >= 4 && unitIndex <= 6) {
				projX += 5 - unitIndex;
				lift = -1;
				if (challengeMode)
					ballShadowY = projY - 1 + 1;
			} else {
				lift = -1;
				if (challengeMode)
					ballShadowY = projY - 1 + 1;
			}
		} else {
			lift = 0;
			if (challengeMode)
				ballShadowY = projY + 0 + 1;
		}
		// Only mode 1 or challengeMode draws at projX/projY, so project must have run just before.
		// Other modes use the stored marker offset from the lane origin.
		if (unitIndex != 1 && !challengeMode) {
			spriteSheets[3].paintFrame(graphics, 6, 0, pinSpotScreenX[index] + laneCenterX, pinSpotScreenY[index] + lift + laneFarY,
					0, 0, 0);
			return;
		}
		spriteSheets[3].paintFrame(graphics, 6, 0, projX, projY + lift, 0, 0, 0);
	}

	/**
	 * The value 1023 has all ten pin bits set, so every player starts with a full rack.
	 */
	private static void resetPlayers() {
		for (int i = 0; i < playerCount; i++) {
			playerRollSlots[i] = 0;
			playerPinMasks[i] = 1023;
			totals[i] = 0;
			for (int k = 0; k < 28; k++)
				rollScores[i][k] = 0;

			strikeStreaks[i] = 0;
			for (int l = 0; l < 10; l++)
				bonusCounts[i][l] = 0;

		}

		activePlayer = 0;
		currentRollSlot = 0;
		currentFrame = 0;
		powerCapped = false;
		messageCount = 0;
		reaction = -1;
		for (int j = 0; j < 4; j++)
			messageTotals[j] = 0;

	}

	/**
	 * The frame is the roll slot halved and clamped to frameLimit, so a finished player at slot 24
	 * maps to frame 12 and is then clamped.
	 */
	private static void loadPlayerTurn() {
		currentRollSlot = playerRollSlots[activePlayer];
		currentFrame = currentRollSlot / 2;
		if (currentFrame > frameLimit)
			currentFrame = frameLimit;
		standingPinMask = playerPinMasks[activePlayer];
	}

	private static int getFirstRoll(int player, int frame) {
		return rollScores[player][frame * 2];
	}

	private static int getSecondRoll(int player, int frame) {
		return rollScores[player][frame * 2 + 1];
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
			if (rollScores[player][18] != 10 && noBonus == false)
				secondBall = 1;
		// The third extra ball counts as a second ball unless the last frame's first two balls
		// were a spare or the second one was a strike.
		if (frame == 11)
			if (rollScores[player][18] + rollScores[player][20] != 10
					&& rollScores[player][20] != 10 && noBonus == false)
				secondBall = 1;
		// In game mode 3 a pending penalty is taken off this roll once, with a floor at zero: 7
		// knocked with a penalty of 3 records 4, and a penalty of 9 records 0.
		if (barPenalty != 0 && levelRow == 3) {
			if (barPenalty > knocked) {
				knocked = 0;
			} else {
				knocked -= barPenalty;
			}
			lastPinsDown = knocked;
			barPenalty = 0;
		}
		rollScores[player][rollIndex] = (byte) knocked;
		totals[player] = (short) computeScore(player, frame);
		// Scoring mode 4 adds the per-frame points on top of the pin score.
		if (gameMode == 4) {
			for (int i = 0; i < 10; i++)
				totals[player] += bonusCounts[player][i];

		}
		int nextPins;
		// The shared standingPinMask is tested here, not pinsAfter. A first ball that clears the rack
		// skips the second slot (slot 4 goes to 6), gives a fresh rack and unlocks aim and power.
		if ((rollIndex & 1) == 0 && standingPinMask == 0 && frame < 12) {
			rollIndex += 2;
			nextPins = 1023;
			firstBarPairRemoved = false;
			secondBarPairRemoved = false;
		} else if (frame == 9 && noBonus == false) {
			rollIndex += 2;
			if (getFirstRoll(player, 9) == 10) {
				nextPins = 1023;
				firstBarPairRemoved = false;
				secondBarPairRemoved = false;
			} else {
				nextPins = pinsAfter;
			}
		} else if (frame == 10 && noBonus == false) {
			rollIndex += 2;
			if (pinsAfter == 0) {
				nextPins = 1023;
				firstBarPairRemoved = false;
				secondBarPairRemoved = false;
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
				firstBarPairRemoved = false;
				secondBarPairRemoved = false;
			} else {
				nextPins = pinsAfter;
			}
		} else {
			// In an ordinary frame the slot advances by one. Landing on an even slot means the
			// frame is over, so the rack is refilled.
			rollIndex++;
			if ((rollIndex & 1) == 0) {
				nextPins = 1023;
				firstBarPairRemoved = false;
				secondBarPairRemoved = false;
			} else {
				nextPins = pinsAfter;
			}
		}
		playerRollSlots[player] = (byte) rollIndex;
		playerPinMasks[player] = nextPins;
		// A roll that knocks nothing ends the streak and returns early, so no rule, split or
		// strike message is queued for it.
		if (knocked == 0) {
			reactionAnim = 40;
			reaction = 0;
			if (strikeStreaks[player] >= 3)
				if (messageCount < 4)
					messageQueue[messageCount++] = 31;
			strikeStreaks[player] = 0;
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

		if (powerCapped == true)
			if (messageCount < 4)
				messageQueue[messageCount++] = 38;
		// First-ball logic: a non-strike breaks the strike streak, and a strike extends it.
		if (secondBall == 0)
			if (knocked != 10) {
				if (strikeStreaks[player] >= 3) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 31;
					reaction = 1;
				}
				strikeStreaks[player] = 0;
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
				strikeStreaks[player]++;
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
				if (strikeStreaks[player] == 3) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 35;
					reaction = 2;
				}
				if (strikeStreaks[player] == 6) {
					if (messageCount < 4)
						messageQueue[messageCount++] = 36;
					reaction = 2;
				}
				if (strikeStreaks[player] == 8) {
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
			if (careerMode == true)
				splitCount++;
			break;

		case 1:
			reaction = -1;
			if (reactionAnim == 40)
				break;
			reactionAnim = -1;
			break;

		case 2:
			// The streak is read for activePlayer, not player. A third straight strike plays
			// animation 45 and counts a turkey, while any other strike plays 41.
			if (strikeStreaks[activePlayer] == 3) {
				reactionAnim = 45;
				reaction = 2;
				if (careerMode == true) {
					turkeyCount++;
					strikeCount++;
				}
			} else {
				reaction = 1;
				reactionAnim = 41;
				if (careerMode == true)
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
		if (inSubLoop)
			return;
		drawLaneSurface(camX, camY, step);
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
		if (currentTournament % 2 == 0) {
			laneBackdrop.renderAt(graphics, 0, 64, laneFarY);
			return;
		}
		laneBackdrop.renderAt(graphics, 0, 64, laneFarY);
	}

	/**
	 * The pin scene (modes 7 and 8 and the replay): the lane and the wall behind the pins.
	 * Overview mode makes the lane surface span 67 - laneOffset rows and keeps it out of the
	 * cache. The flag is reset right after drawing.
	 */
	private static void drawOverview() {
		overviewMode = true;
		drawLaneSurface(0, camY, 1);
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
	 * contains all the pin depths (1680 to 1800) in pinSpots.
	 */
	private static void setViewPreset(int preset) {
		if (preset == 0) {
			laneHalfWidth = 60;
			fovOffset = 0;
			fovFar = 1820;
			focal = 1820;
			minScale = 10;
			maxScale = 55;
			heightScaleNear = 8;
			heightScaleFar = 1;
			directionScale = 15;
			distNear = 280;
			distFar = 1540;
			laneOffset = -22;
			return;
		}
		laneHalfWidth = 65;
		fovOffset = 1650;
		fovFar = 1955;
		focal = 305;
		minScale = 47;
		maxScale = 77;
		heightScaleNear = 6;
		heightScaleFar = 1;
		directionScale = 2;
		distNear = 108;
		distFar = 189;
		laneOffset = 32;
	}

	// projects a lane point to screen coordinates in projX, projY
	private static void project(int x, int y, int z) {
		// Worked example for preset 0. At y=0, depth is 0, distance is 280 and scale =
		// 10*55*1820/(65*280) = 55, which is maxScale, so dy = laneScreenHeight (the bottom row). At
		// y=1820, depth is 64, distance = 280 + fromFixed(64*1260) = 1540 and scale = 10, which is
		// minScale, so dy = 0 (laneFarY).
		int depth = toFixed(y - fovOffset) / (fovFar - fovOffset);
		int distance;
		int scale;
		if ((distance = distNear + fromFixed(depth * (distFar - distNear))) == 0) {
			scale = maxScale;
		} else {
			scale = minScale * maxScale * focal / ((minScale + maxScale) * distance);
		}
		int dy = laneScreenHeight * (scale - minScale) / (maxScale - minScale);
		projY = laneFarY + dy;
		int dx = laneRows * (scale - minScale) / (maxScale - minScale);
		int offset = toFixed(x * scale) / laneHalfWidth;
		projX = laneCenterX + fromFixed(dx * laneSlope + offset);
		int range = distance - distNear;
		// Height raises the point on screen: at range 0 each unit of z lifts it by heightScaleNear
		// pixels, blending linearly to heightScaleFar at distFar.
		projY -= z * (heightScaleNear + (heightScaleFar - heightScaleNear) * range / (distFar - distNear));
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
		int clipW = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		laneWidth = 189;
		laneRowOffset = laneOffset;
		// Preset 0 gives 44 - (-22) = 66 rows, and preset 1 gives 12. With y = 0 and laneNearY =
		// 128, the lane spans rows 62 to 127 on screen.
		laneRows = 44 - laneRowOffset;
		if (overviewMode)
			laneRows = 67 - laneRowOffset;
		laneScreenHeight = laneRows - y;
		if (laneScreenHeight <= 0)
			laneScreenHeight = 1;
		laneCenterX = 64;
		laneFarY = laneNearY - laneScreenHeight;
		// The horizontal drift per source row is a 6-bit fixed-point value, so the lane is sheared
		// sideways by the camera x offset.
		laneSlope = toFixed(x - aimWidth) / laneRows;
		laneCenterX -= fromFixed(shearPivotRow * laneSlope);
		int start = 0;
		if (laneNearY < laneScreenHeight)
			start = laneScreenHeight - laneNearY;
		int rowStep;
		// A larger step draws coarser bands, at least one pixel tall. For example, step 1 over 66
		// visible rows gives 66/46 = 1.
		if ((rowStep = step * (laneScreenHeight - start) / 46) <= 0)
			rowStep = 1;
		int end = laneScreenHeight;
		// Limits the rows to the clip rectangle, then aligns the first row down to a multiple of
		// rowStep so that the bands stay in the same place.
		if (laneScreenHeight >= clipY + clipHeight - laneFarY)
			end = clipY + clipHeight - laneFarY;
		if (start <= clipY - laneFarY)
			start = clipY - laneFarY - 1;
		int first = rowStep * (start / rowStep);
		graphics.setColor(gutterColor);
		for (int row = first; row < end; row += rowStep) {
			int rowHeight = rowStep;
			// Each screen row samples a lane image row in proportion, starting 22 rows past the
			// offset. Anchor 17 is HCENTER|TOP, so the strip is centered on the drifted center.
			int srcRow = row * laneRows / laneScreenHeight;
			int centerX = laneCenterX + fromFixed(srcRow * laneSlope);
			if (srcRow + rowHeight > laneRows)
				rowHeight = laneRows - srcRow;
			if (laneType != 7)
				drawLaneRegion(images[0], 0, laneRowOffset + srcRow + 22, laneWidth, rowHeight, centerX,
						laneFarY + row, 17);
			// Gutter color fills the screen outside the 189-pixel lane strip on each side.
			if (centerX - laneWidth / 2 > 0)
				graphics.fillRect(0, laneFarY + row, centerX - laneWidth / 2, rowHeight);
			if (centerX + laneWidth / 2 < 128)
				graphics.fillRect(centerX + laneWidth / 2, laneFarY + row, 128 - centerX + laneWidth / 2,
						rowHeight);
		}
		// Restores the clip rectangle saved on entry.
		graphics.setClip(clipX, clipY, clipW, clipHeight);
	}

	private static void drawPinDeck() {
		int skyHeight;
		// Fills the sky color above row laneFarY - 71 when there is room. Anchor 33 is
		// HCENTER|BOTTOM, so the deck image sits on top of the lane.
		if ((skyHeight = laneFarY - 71) > 0) {
			graphics.setColor(currentTournament % 2 == 0 ? 2804475 : 1);
			graphics.fillRect(0, 0, 128, skyHeight);
		}
		graphics.drawImage(images[1], laneCenterX, laneFarY, 33);
	}

	/**
	 * Needs drawLaneSurface or the preset to have set the lane geometry first, because project
	 * reads it.
	 */
	private static void drawModels() {
		int length = sprites.length;
		for (int i = 0; i < length; i++) {
			project(sprites[i].coords[0], sprites[i].coords[1], sprites[i].coords[2]);
			sprites[i].render(graphics, projX, projY);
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
			Sprite.drawRegion(offscreenGraphics, image, srcX, srcY, width, height, x, y - 50, anchor, true);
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
		if (inSubLoop)
			return;
		if (overviewMode)
			return;
		Sprite.drawRegion(graphics, offscreenImage, 0, 0, 128, 78, 0, 50, 20, false);
	}

	// index 0 is the ball, 1 to 10 the pins
	private static void allocateObjects() {
		// Eleven objects: position, velocity and rotation hold three ints each (11*3 = 33).
		positions = new int[33];
		velocities = new int[33];
		animFrames = new int[11];
		edgeCoords = new int[33];
		drawOrder = new int[11];
		collidedThisTick = new boolean[11];
		settleTicks = new int[11];
	}

	/**
	 * The ball is always set up. Pins go to their pinSpots spots in fixed point, and a pin whose
	 * bit is clear is put in state 8 straight away.
	 */
	private static void setupObjects() {
		firstHit = -1;
		secondHit = -1;
		drawOrder[0] = 0;
		resetUnit(0);
		if (challengeMode)
			return;
		for (int i = 1; i < 11; i++) {
			drawOrder[i] = i;
			resetUnit(i);
			setPosX(i, toFixed(pinSpots[(i - 1) * 2]));
			setPosY(i, toFixed(pinSpots[(i - 1) * 2 + 1]));
			if (!isPinStanding(i - 1))
				setObjectState(i, 8);
		}
	}

	private static void setBowlerView() {
		setViewPreset(0);
		camX = 0;
		camY = 0;
		aimWidth = 0;
		shearPivotRow = -5;
		laneNearY = 128;
	}

	private static void setPinView() {
		setViewPreset(1);
		aimWidth = 0;
		shearPivotRow = 22;
		// Halves and negates the bowler-view x offset.
		camX = -camX / 2;
		camY = -36;
		laneNearY = 128;
	}

	private static boolean isPinStanding(int pin) {
		if ((standingPinMask >> pin & 1) != 0)
			return true;
		return false;
	}

	private static void setPinStanding(int pin) {
		standingPinMask |= 1 << pin;
	}

	private static void clearPinStanding(int pin) {
		standingPinMask &= ~(1 << pin);
	}

	private static void clearAllPins() {
		standingPinMask = 0;
	}

	private static void resetObjectState(int index) {
		animFrames[index] = 0;
	}

	// flags: bits 8-15 state, bits 4-7 phase, bits 0-3 frame
	private static void setObjectState(int index, int state) {
		// Leaving state 1 or 2 forces phase 2 before the new state is written, and the low byte
		// (phase and frame) is kept. For example, 0x0134 set to state 5 becomes 0x0124 and then
		// 0x0524.
		int old;
		if ((old = (animFrames[index] & 0xff00) >> 8) == 1 || old == 2)
			setObjectPhase(index, 2);
		animFrames[index] = animFrames[index] & 0xff | (state & 0xff) << 8;
	}

	private static int getObjectState(int index) {
		return animFrames[index] >> 8 & 0xff;
	}

	private static void setObjectPhase(int index, int phase) {
		// The mask also clears any bits above 15.
		animFrames[index] = animFrames[index] & 0xff0f | (phase & 0xf) << 4;
	}

	private static int getObjectPhase(int index) {
		return animFrames[index] >> 4 & 0xf;
	}

	private static void setObjectFrame(int index, int frame) {
		animFrames[index] = animFrames[index] & 0xfff0 | frame & 0xf;
	}

	private static int getObjectFrame(int index) {
		return animFrames[index] & 0xf;
	}

	private static int getVelX(int index) {
		// Velocity, position and rotation use stride 3: x at index*3, y at +1 and z at +2.
		return velocities[index * 3];
	}

	private static int getVelY(int index) {
		return velocities[index * 3 + 1];
	}

	private static int getVelZ(int index) {
		return velocities[index * 3 + 2];
	}

	private static void setVelX(int index, int value) {
		velocities[index * 3] = value;
	}

	private static void setVelY(int index, int value) {
		velocities[index * 3 + 1] = value;
	}

	private static void setVelZ(int index, int value) {
		velocities[index * 3 + 2] = value;
	}

	private static int getPosX(int index) {
		return positions[index * 3];
	}

	private static int getPosY(int index) {
		return positions[index * 3 + 1];
	}

	private static int getPosZ(int index) {
		return positions[index * 3 + 2];
	}

	private static int getTopX(int index) {
		return edgeCoords[index * 3];
	}

	private static int getTopY(int index) {
		return edgeCoords[index * 3 + 1];
	}

	private static int getTopZ(int index) {
		return edgeCoords[index * 3 + 2];
	}

	private static void setPosX(int index, int value) {
		positions[index * 3] = value;
	}

	private static void setPosY(int index, int value) {
		positions[index * 3 + 1] = value;
	}

	private static void setPosZ(int index, int value) {
		positions[index * 3 + 2] = value;
	}

	private static void setTopX(int index, int value) {
		edgeCoords[index * 3] = value;
	}

	private static void setTopY(int index, int value) {
		edgeCoords[index * 3 + 1] = value;
	}

	private static void setTopZ(int index, int value) {
		edgeCoords[index * 3 + 2] = value;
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

/*
 * Runs one tick of a physics step for object 0 and the ten units held in slots 1 to 10.
 * updateUnits clears the per-tick flags and walks the slots from 10 down to 1. For each unit that
 * is not removed, it calls resolveCollisions, moves the unit by its velocity and advances its
 * state machine. After the loop it moves object 0 and settles that object's state.
 * resolveCollisions uses updatePinTop to place each body's far end and areNear to test the two
 * segments, then trades velocity along the contact direction. The shared arrays flags and
 * settleTicks are indexed 0 to 10, so they need at least 11 entries.
 */
	/**
	 * Places the far end of a unit from its pose and current frame.
	 */
	private static void updatePinTop(int deckIndex) {
		// Slot 0 never gets a far end here, so object 0 keeps whatever target values it already
		// has.
		if (deckIndex == 0) {
			return;
		}
		// Both values are indices into lookupCos and lookupSin. When getObjectPhase returns
		// anything outside 0 to 5, both stay 0.
		int elevation = 0;
		int heading = 0;
		switch (getObjectPhase(deckIndex)) {
			case 0:
			case 4:
			case 5:
				elevation = 64;
				break;
			case 1:
				if (getObjectFrame(deckIndex) >= 3 && getObjectFrame(deckIndex) <= 5) {
					elevation = 96;
				} else {
					elevation = 32;
				}
				// Depth 1 gives eight even steps: heading is getObjectFrame times 32, so count
				// 5 gives 160.
				switch (getObjectFrame(deckIndex)) {
					case 0:
						heading = 0;
						break;
					case 1:
						heading = 32;
						break;
					case 2:
						heading = 64;
						break;
					case 3:
						heading = 96;
						break;
					case 4:
						heading = 128;
						break;
					case 5:
						heading = 160;
						break;
					case 6:
						heading = 192;
						break;
					case 7:
						heading = 224;
						break;
					default:
						break;
				}
				break;
			case 2:
				if (getObjectFrame(deckIndex) >= 4 && getObjectFrame(deckIndex) <= 11) {
					elevation = 128;
				} else {
					elevation = 0;
				}
				// Depth 2 steps by 16 but skips 64, so count 3 gives 48 and count 4 gives 80. The
				// last two counts, 12 and 13, use 213 and 234.
				switch (getObjectFrame(deckIndex)) {
					case 0:
						heading = 0;
						break;
					case 1:
						heading = 16;
						break;
					case 2:
						heading = 32;
						break;
					case 3:
						heading = 48;
						break;
					case 4:
						heading = 80;
						break;
					case 5:
						heading = 96;
						break;
					case 6:
						heading = 112;
						break;
					case 7:
						heading = 128;
						break;
					case 8:
						heading = 144;
						break;
					case 9:
						heading = 160;
						break;
					case 10:
						heading = 176;
						break;
					case 11:
						heading = 192;
						break;
					case 12:
						heading = 213;
						break;
					case 13:
						heading = 234;
						break;
					default:
						break;
				}
				break;
			case 3:
				switch (getObjectFrame(deckIndex)) {
					case 0:
						elevation = 107;
						heading = 128;
						break;
					case 1:
						heading = 128;
						elevation = 85;
						break;
					case 2:
						heading = 0;
						elevation = 43;
						break;
					case 3:
						heading = 0;
						elevation = 21;
						break;
					default:
						elevation = 64;
						break;
				}
				break;
			default:
				break;
		}
		// Multiplication binds tighter than the shift, so this is (toFixed(30) *
		// lookupSin(elevation)) >> 6. The two lines below take two table factors and
		// therefore shift by 12.
		setTopZ(deckIndex, getPosZ(deckIndex) + (toFixed(30) * lookupSin(elevation) >> 6));
		setTopY(deckIndex, getPosY(deckIndex) + (toFixed(30) * Math.abs(lookupCos(elevation)) * lookupSin(heading) >> 12));
		setTopX(deckIndex, getPosX(deckIndex) + (toFixed(30) * Math.abs(lookupCos(elevation)) * lookupCos(heading) >> 12));
		// The far end's Z is held at 0 or above, which keeps the sampled points in areNear from
		// going below zero.
		if (getTopZ(deckIndex) < 0) {
			setTopZ(deckIndex, 0);
		}
	}

	/**
	 * Checks whether two units come within the threshold, sampling three points
	 * between each unit's position and its far end (one point for object 0).
	 */
	private static boolean areNear(int deckIndex1, int deckIndex2, int threshold) {
		// Each step is a third of the segment, and i and j only reach 2. The points sampled are
		// the start, one third and two thirds along; the far end itself is never tested. Integer
		// division truncates, so for a span of 10 the step is 3.
		final int dX = (getTopX(deckIndex1) - getPosX(deckIndex1)) / 3;
		final int dY = (getTopY(deckIndex1) - getPosY(deckIndex1)) / 3;
		final int dZ = (getTopZ(deckIndex1) - getPosZ(deckIndex1)) / 3;
		final int dXX = (getTopX(deckIndex2) - getPosX(deckIndex2)) / 3;
		final int dYY = (getTopY(deckIndex2) - getPosY(deckIndex2)) / 3;
		final int dZZ = (getTopZ(deckIndex2) - getPosZ(deckIndex2)) / 3;
		for (int i = 0; i < (deckIndex1 == 0 ? 1 : 3); i++) {
			for (int j = 0; j < (deckIndex2 == 0 ? 1 : 3); j++) {
				// All three axes must each be within threshold, so this is a box test, not a
				// distance test.
				if (Math.abs(getPosX(deckIndex1) + i * dX - getPosX(deckIndex2) - j * dXX) <= threshold
						&& Math.abs(getPosY(deckIndex1) + i * dY - getPosY(deckIndex2) - j * dYY) <= threshold
						&& Math.abs(getPosZ(deckIndex1) + i * dZ - getPosZ(deckIndex2) - j * dZZ) <= threshold) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests one unit against every other slot, moves velocity between each touching pair and
	 * assigns new states. It returns true if any contact happened this call.
	 */
	private static boolean resolveCollisions(int deckIndex) {
		boolean collision = false;
		// radius2 and mass1 only change when i reaches 0. Because the loop counts down, slot 0
		// comes last, so those larger values never carry over to another pair.
		int radius1 = toFixed(8);
		int radius2 = toFixed(8);
		int mass1 = 3;
		if (getObjectState(deckIndex) == 7) {
			return false;
		}
		for (int i = 10; i >= 0; i--) {
			if (collidedThisTick[i] || getObjectState(i) == 8 || getObjectState(i) == 7 || i == deckIndex) {
				continue;
			}
			if (i == 0) {
				// the unit has to stand still while object 0 is moving
				if (getVelX(deckIndex) != 0 || getVelY(deckIndex) != 0 || getVelX(i) == 0 && getVelY(i) == 0
						|| getObjectState(0) == 3 || getObjectState(0) == 4) {
					continue;
				}
				radius2 = toFixed(13);
				mass1 = 15;
				updatePinTop(deckIndex);
				updatePinTop(i);
				// Object 0 is also ignored once its Y is past toFixed(1981).
				if (!areNear(deckIndex, i, radius1 + radius2) || getPosY(i) > toFixed(1981)) {
					continue;
				}
				// Stores the projected screen point of the unit's next position in the sprite's
				// coords.
				final AnimatedSprite sprite2 = AnimatedSprite.acquire(hitEffect, true);
				project(fromFixed(getPosX(deckIndex) + getVelX(deckIndex)), fromFixed(getPosY(deckIndex) + getVelY(deckIndex)), getPosZ(deckIndex) + getVelZ(deckIndex));
				sprite2.coords[0] = (short) projX;
				sprite2.coords[1] = (short) projY;
			} else {
				// a moving unit can only hit a resting one
				if (getVelX(deckIndex) == 0 && getVelY(deckIndex) == 0 || getPosY(i) > toFixed(1971) || getVelX(i) != 0
						|| getVelY(i) != 0 || getVelZ(i) != 0) {
					continue;
				}
				updatePinTop(deckIndex);
				updatePinTop(i);
				if (!areNear(deckIndex, i, radius1 + radius2)) {
					continue;
				}
			}
			// Both sides are flagged so neither collides again this tick. Slot 0 is never flagged,
			// so object 0 can be struck by several units in one tick.
			collision = true;
			if (i != 0) {
				collidedThisTick[i] = true;
			}
			collidedThisTick[deckIndex] = true;
			// getAtan gives the direction from this unit to the other, and the two tables split
			// it into X and Y factors.
			final int direction = getAtan(getPosX(i) - getPosX(deckIndex), getPosY(i) - getPosY(deckIndex));
			final int directionX = lookupCos(direction);
			final int directionY = lookupSin(direction);
			// The difference of the two velocities projected on that direction is doubled and
			// divided by 3 + mass1. That divisor is 6 against a unit and 18 against object 0.
			final int spin = 2 * (directionX * getVelX(deckIndex) + directionY * getVelY(deckIndex)
					- (directionX * getVelX(i) + directionY * getVelY(i))) / (3 + mass1);
			// Raises VelY by a quarter before the impulse, with truncation: 10 becomes 50, then
			// 12.
			setVelY(deckIndex, getVelY(deckIndex) * 5);
			setVelY(deckIndex, getVelY(deckIndex) / 4);
			setVelX(deckIndex, getVelX(deckIndex) - fromFixed(fromFixed(spin * mass1 * directionX)));
			setVelY(deckIndex, getVelY(deckIndex) - fromFixed(fromFixed(spin * mass1 * directionY)));
			// After the impulse, X keeps three quarters and Y keeps seven eighths. For example,
			// VelX 100 becomes 75.
			setVelX(deckIndex, getVelX(deckIndex) * 3);
			setVelX(deckIndex, getVelX(deckIndex) / 4);
			setVelY(deckIndex, getVelY(deckIndex) * 7);
			setVelY(deckIndex, getVelY(deckIndex) / 8);
			if (getVelY(deckIndex) < 0) {
				setVelY(deckIndex, 0);
			}
			if (i == 0) {
				// Object 0's Y speed picks the result. Above 3350 the unit goes to state 1 with
				// VelZ 4 and a doubled VelY; otherwise it goes to state 2 with VelZ 2. The frame
				// count is 2 or 3 for positive VelX and 0 or 1 otherwise.
				if (getVelY(0) > 3350) {
					setObjectState(deckIndex, 1);
					setObjectPhase(deckIndex, 3);
					if (getVelX(deckIndex) > 0) {
						setObjectFrame(deckIndex, getPseudoRandom(2, 3 + 1));
					} else {
						setObjectFrame(deckIndex, getPseudoRandom(0, 1 + 1));
					}
					setVelZ(deckIndex, 4);
					if (Math.abs(getPosX(0)) < 768) {
						setVelY(deckIndex, getVelY(deckIndex) * 2);
					} else {
						setVelY(deckIndex, getVelY(deckIndex) * 2);
					}
				} else {
					setObjectState(deckIndex, 2);
					setVelZ(deckIndex, 2);
					setObjectPhase(deckIndex, 3);
					if (getVelX(deckIndex) > 0) {
						setObjectFrame(deckIndex, getPseudoRandom(2, 3 + 1));
					} else {
						setObjectFrame(deckIndex, getPseudoRandom(0, 1 + 1));
					}
				}
				// Object 0 gets only a quarter of the impulse, because of the >> 2.
				setVelX(i, getVelX(i) + (fromFixed(fromFixed(spin * 3 * directionX)) >> 2));
				setVelY(i, getVelY(i) + (fromFixed(fromFixed(spin * 3 * directionY)) >> 2));
			} else {
				setVelX(i, getVelX(i) + fromFixed(fromFixed(spin * 3 * directionX)));
				setVelY(i, getVelY(i) + fromFixed(fromFixed(spin * 3 * directionY)));
				// Both units' Y speeds are multiplied by 3 and then divided by 2, so 40 becomes
				// 60.
				setVelY(deckIndex, getVelY(deckIndex) * 3);
				setVelY(deckIndex, getVelY(deckIndex) / 2);
				setVelY(i, getVelY(i) * 3);
				setVelY(i, getVelY(i) / 2);
				// The struck unit's counter restarts so its deceleration starts small.
				settleTicks[i] = 0;
				// The hitter's state before impact decides both new states. In state 2, if object
				// 0's VelY is under 1060, the pair is sent to states 5 and 6 and the speed test
				// below is skipped.
				switch (getObjectState(deckIndex)) {
					case 1:
						if (getVelZ(deckIndex) < 0) {
							setObjectState(deckIndex, 3);
							setObjectPhase(deckIndex, 2);
						}
						setObjectState(i, 2);
						setVelZ(i, 2);
						break;
					case 2:
						if (getVelY(0) < 1060) {
							setObjectState(deckIndex, 5);
							setObjectState(i, 6);
							break;
						}
						if (getVelY(deckIndex) > 100) {
							setObjectState(deckIndex, 2);
						} else {
							setObjectState(deckIndex, 3);
						}
						setObjectState(i, 3);
						break;
					case 3:
					case 9:
						setObjectState(i, 5);
						setObjectState(deckIndex, 5);
						break;
					case 5:
						setObjectState(deckIndex, 7);
						setObjectState(i, 6);
						setVelX(i, 0);
						setVelY(i, 0);
						break;
					case 6:
					case 7:
						setObjectState(i, 6);
						break;
					default:
						break;
				}
				// A struck unit left in state 0 never drifts sideways.
				if (getObjectState(i) == 0 && getVelX(i) != 0) {
					setVelX(i, 0);
				}
			}
			// Y speeds never end a contact negative.
			if (getVelY(deckIndex) < 0) {
				setVelY(deckIndex, 0);
			}
			if (getVelY(i) < 0) {
				setVelY(i, 0);
			}
		}
		return collision;
	}

	/**
	 * Zeroes a slot's position and velocity on all three axes and then passes the slot to
	 * resetEntityState.
	 */
	private static void resetUnit(int deckIndex) {
		setPosX(deckIndex, 0);
		setPosY(deckIndex, 0);
		setPosZ(deckIndex, 0);
		setVelX(deckIndex, 0);
		setVelY(deckIndex, 0);
		setVelZ(deckIndex, 0);
		resetObjectState(deckIndex);
	}

	/**
	 * Moves all units and object 0 and updates their states.
	 *
	 * @param tickParity when 0, the unit states are advanced as well
	 * @param muteContact when true, a contact is not flagged
	 * @return whether every unit has come to rest
	 */
	private static boolean updateUnits(int tickParity, boolean muteContact) {
		// Starts true and is cleared by any unit still in a state other than 0, 7 or 8.
		boolean allAtRest = true;
		for (int i = 0; i <= 10; i++) {
			collidedThisTick[i] = false;
		}
		// Slot 0 is left out here; it moves after the loop. It is only ever a collision target in
		// resolveCollisions.
		for (int i = 10; i > 0; i--) {

			//skip removed units
			if (getObjectState(i) == 8) {
				continue;
			}
			// Collisions are resolved before the move, so an impulse changes the position in this
			// same tick.
			final boolean collided = resolveCollisions(i);

			//update position on the map
			setPosX(i, getPosX(i) + getVelX(i) / 1);
			setPosY(i, getPosY(i) + getVelY(i) / 1);

			if (!muteContact && contactFlag == 0 && collided) {
				contactFlag = 1;
			}

			// The state machine runs only when tickParity is 0. Units in state 0 are moved but
			// never advanced here.
			if (tickParity == 0 && getObjectState(i) != 8 && getObjectState(i) != 0) {
				if (getPosY(i) > toFixed(1971)) {

					//unit is out
					setVelX(i, 0);
					setVelY(i, 0);
					setObjectPhase(i, 2);
					setObjectState(i, 8);
				} else if (getVelX(i) == 0 && getVelY(i) == 0 && getObjectState(i) != 6) {

					//unit has stopped
					setObjectState(i, 7);
					// Depth 3 drops to 2 first. The switch then steps depth 0 to 1 and 1 to 2, so
					// depth reaches 2 within two ticks.
					if (getObjectPhase(i) == 3) {
						setObjectPhase(i, 2);
					}
					switch (getObjectPhase(i)) {
						case 0:
							setObjectPhase(i, 1);
							break;
						case 1:
							setObjectPhase(i, 2);
							break;
						default:
							break;
					}
					// Every vertical update uses the same rule: add VelZ to Z, take 2 from VelZ,
					// and clamp at the ground. VelZ 4 lifts Z by 4 and then by 2, and the unit
					// comes back down after that.
					setPosZ(i, getPosZ(i) + getVelZ(i));
					setVelZ(i, getVelZ(i) - 2);
					if (getPosZ(i) < 0) {
						setVelZ(i, 0);
						setPosZ(i, 0);
					}
				} else if (Math.abs(getPosX(i)) < toFixed(90) && getObjectState(i) != 9) {
					switch (getObjectState(i)) {
						case 1:
							switch (getObjectPhase(i)) {
								case 0:
									{
										// frame from the direction of motion
										int cX = (getAtan(getVelX(i), getVelY(i)) + degreesToAngle(13)) / degreesToAngle(26) & 0xff;
										if (cX > 13) {
											cX = 13;
										}
										setObjectFrame(i, cX);
										setObjectPhase(i, 1);
										break;
									}
								case 1:
									{
										setObjectPhase(i, 2);
										int cX = getObjectFrame(i);
										// Steps one frame in the sign of VelX and wraps, so 13
										// goes to 0 and -1 goes to 13.
										if (getVelX(i) < 0) {
											cX--;
										} else {
											cX++;
										}
										if (cX > 13) {
											cX = 0;
										}
										if (cX < 0) {
											cX = 13;
										}
										setObjectFrame(i, cX);
										break;
									}
								case 2:
									{
										int cX = getObjectFrame(i);
										if (getVelX(i) < 0) {
											cX--;
										} else {
											cX++;
										}
										if (cX > 13) {
											cX = 0;
										}
										if (cX < 0) {
											cX = 13;
										}
										setObjectFrame(i, cX);
										break;
									}
								case 3:
									if (getVelX(i) > 0) {
										setObjectFrame(i, getPseudoRandom(2, 3 + 1));
										break;
									}
									setObjectFrame(i, getPseudoRandom(0, 1 + 1));
									break;
								default:
									break;
							}
							setPosZ(i, getPosZ(i) + getVelZ(i));
							setVelZ(i, getVelZ(i) - 2);
							// On landing, the unit leaves a marker at its next position, enters
							// state 3 with its counter reset, and goes to depth 2.
							if (getPosZ(i) <= 0) {
								setPosZ(i, 0);
								setVelZ(i, 0);
								final AnimatedSprite sprite2 = AnimatedSprite.acquire(hitEffect, true);
								project(fromFixed(getPosX(i) + getVelX(i)), fromFixed(getPosY(i) + getVelY(i)), 0);
								sprite2.coords[0] = (short) projX;
								sprite2.coords[1] = (short) projY;
								setObjectState(i, 3);
								settleTicks[i] = 0;
								setObjectPhase(i, 2);
							}
							break;
						case 2:
							// The counter grows by one each tick and is taken off VelY, so after
							// four ticks VelY has lost 1 + 2 + 3 + 4 = 10.
							settleTicks[i]++;
							setVelX(i, getVelX(i) - sign(getVelX(i)) * settleTicks[i]);
							setVelY(i, getVelY(i) - settleTicks[i]);
							switch (getObjectPhase(i)) {
								case 0:
									// When the count is 15, the frame is re-aimed with
									// degreesToAngle(180) added to the motion angle, and the depth
									// is left unchanged.
									if (getObjectFrame(i) == 15) {
										int cX = (getAtan(getVelX(i), getVelY(i)) + degreesToAngle(180) + degreesToAngle(13)) / degreesToAngle(26) & 0xff;
										if (cX > 13) {
											cX = 13;
										}
										setObjectFrame(i, cX);
										break;
									}
									setObjectPhase(i, 1);
									break;
								case 1:
									setObjectPhase(i, 2);
									break;
								case 3:
									if (getVelX(i) > 0) {
										setObjectFrame(i, getPseudoRandom(2, 3 + 1));
										break;
									}
									setObjectFrame(i, getPseudoRandom(0, 1 + 1));
									break;
								default:
									break;
							}
							// Once |VelX| + VelY falls under 100, the unit goes to the settling
							// state 5.
							if (Math.abs(getVelX(i)) + getVelY(i) < 100) {
								setObjectState(i, 5);
							}
							setPosZ(i, getPosZ(i) + getVelZ(i));
							setVelZ(i, getVelZ(i) - 2);
							if (getPosZ(i) < 0) {
								setVelZ(i, 0);
								setPosZ(i, 0);
							}
							break;
						case 3:
							{
								switch (getObjectPhase(i)) {
									case 0:
										setObjectPhase(i, 1);
										break;
									case 1:
										setObjectPhase(i, 2);
										break;
									case 2:
										settleTicks[i]++;
										// The two factors together keep about 24% of VelX: 200
										// becomes 54 and then 48.
										setVelX(i, 27 * getVelX(i) / 100);
										setVelX(i, getVelX(i) * 90 / 100);
										setVelY(i, getVelY(i) - settleTicks[i]);
										break;
									case 4:
										setVelX(i, 0);
										setVelY(i, 0);
										break;
									default:
										break;
								}
								int cX = getObjectFrame(i);
								if (getVelX(i) < 0) {
									cX--;
								} else if (getVelX(i) > 0) {
									cX++;
								}
								if (cX > 13) {
									cX = 0;
								}
								if (cX < 0) {
									cX = 13;
								}
								setObjectFrame(i, cX);
								// The vertical update only runs once VelY is under 100 and the
								// unit moves to state 5.
								if (getVelY(i) < 100) {
									setObjectState(i, 5);
									settleTicks[i] = 0;
									setPosZ(i, getPosZ(i) + getVelZ(i));
									setVelZ(i, getVelZ(i) - 2);
									if (getPosZ(i) < 0) {
										setVelZ(i, 0);
										setPosZ(i, 0);
									}
								}
								break;
							}
						case 5:
							{
								switch (getObjectPhase(i)) {
									case 0:
										setObjectPhase(i, 1);
										break;
									case 1:
									case 5:
										setObjectPhase(i, 2);
										break;
									case 2:
										settleTicks[i]++;
										break;
									default:
										break;
								}
								// Each tick keeps 27% of VelX and 20% of VelY. A VelY of 300 goes
								// to 60, then 12, then 2, then 0.
								setVelX(i, 27 * getVelX(i) / 100);
								setVelY(i, 20 * getVelY(i) / 100);
								// faster units turn through more frames
								int cX = getObjectFrame(i);
								// The frame step grows from 1 to 3 with speed, using thresholds at
								// 15 and 50.
								if (getVelX(i) < -50) {
									cX -= 3;
								} else if (getVelX(i) < -15) {
									cX -= 2;
								} else if (getVelX(i) < 0) {
									cX--;
								} else if (getVelX(i) > 50) {
									cX += 3;
								} else if (getVelX(i) > 15) {
									cX += 2;
								} else if (getVelX(i) > 0) {
									cX++;
								}
								// Loops are used instead of a single wrap because a step of 3 can
								// overshoot. For example, 12 + 3 = 15 wraps to 1.
								while (cX > 13) {
									cX -= 14;
								}
								while (cX < 0) {
									cX += 14;
								}
								setObjectFrame(i, cX);
								// The counter only grows at depth 2, so a unit stops after six
								// ticks there.
								if (settleTicks[i] > 5) {
									setObjectState(i, 7);
									setVelX(i, 0);
									setVelY(i, 0);
								}
								setPosZ(i, getPosZ(i) + getVelZ(i));
								setVelZ(i, getVelZ(i) - 2);
								if (getPosZ(i) < 0) {
									setVelZ(i, 0);
									setPosZ(i, 0);
								}
								break;
							}
						case 6:
							setVelX(i, 20 * getVelX(i) / 100);
							setVelY(i, 20 * getVelY(i) / 100);
							switch (getObjectPhase(i)) {
								case 0:
								case 5:
									setObjectPhase(i, 1);
									break;
								case 1:
									setObjectPhase(i, 2);
									break;
								case 2:
									settleTicks[i]++;
									// A unit in state 6 stops once its VelY falls under 20 while
									// at depth 2.
									if (getVelY(i) < 20) {
										setObjectState(i, 7);
									}
									break;
								default:
									break;
							}
							setPosZ(i, getPosZ(i) + getVelZ(i));
							setVelZ(i, getVelZ(i) - 2);
							if (getPosZ(i) < 0) {
								setVelZ(i, 0);
								setPosZ(i, 0);
							}
							break;
						case 7:
							switch (getObjectPhase(i)) {
								case 0:
									setObjectPhase(i, 1);
									break;
								case 1:
									setObjectPhase(i, 2);
									break;
								default:
									break;
							}
							setVelX(i, 20 * getVelX(i) / 100);
							setVelY(i, 20 * getVelY(i) / 100);
							setPosZ(i, getPosZ(i) + getVelZ(i));
							setVelZ(i, getVelZ(i) - 2);
							if (getPosZ(i) < 0) {
								setVelZ(i, 0);
								setPosZ(i, 0);
							}
							break;
						default:
							break;
					}
				} else {

					//unit reached the side: hold it at the edge
					setPosZ(i, getPosZ(i) + getVelZ(i));
					setVelZ(i, getVelZ(i) - 2);
					if (getPosZ(i) < 0) {
						setVelZ(i, 0);
						setPosZ(i, 0);
					}
					// Puts the unit at toFixed(85) times sign(X), which is inside the
					// toFixed(90) bound. X motion is cut, and Y keeps 27%.
					setPosX(i, toFixed(85) * sign(getPosX(i)));
					setVelX(i, 0);
					setVelY(i, 27 * getVelY(i) / 100);
					int cX = getObjectFrame(i);
					// Frames 4 and 11 are left unchanged. The listed frames are shifted by
					// sign(X) in opposite directions, and the shift is not wrapped.
					switch (cX) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 7:
						case 8:
						case 9:
						case 10:
							cX += sign(getPosX(i));
							break;
						case 5:
						case 6:
						case 12:
						case 13:
							cX -= sign(getPosX(i));
							break;
						default:
							break;
					}
					setObjectFrame(i, cX);
					setObjectState(i, 9);
					switch (getObjectPhase(i)) {
						case 0:
							setObjectPhase(i, 1);
							break;
						case 1:
							setObjectPhase(i, 2);
							break;
						default:
							break;
					}
				}
			}
			if (allAtRest && getObjectState(i) != 8 && getObjectState(i) != 7 && getObjectState(i) != 0) {
				allAtRest = false;
			}
		}
		// The old position is kept so a stop can be placed along the path of this tick's move.
		final int oldX0 = getPosX(0);
		final int oldY0 = getPosY(0);

		//update position of object 0
		setPosX(0, getPosX(0) + getVelX(0) / 1);
		setPosY(0, getPosY(0) + getVelY(0) / 1);

		//object 0 is stopped in front of a unit in state 0
		for (int i = 1; i <= 10; i++) {
			if (getObjectState(i) == 0) {
				final int range = toFixed(21);
				final boolean inRange = Math.abs(getPosY(i) - getPosY(0)) <= range && Math.abs(getPosX(i) - getPosX(0)) <= range;
				if (inRange) {
					final int stopY = getPosY(i) - toFixed(21);
					if (stopY - oldY0 > 0) {
						// X is placed along the move to match. With old (0, 0), new (50, 100) and
						// stopY 40, X becomes 40 × 50 / 100 = 20.
						setPosX(0, oldX0 + (stopY - oldY0) * (getPosX(0) - oldX0) / (getPosY(0) - oldY0));
						setPosY(0, stopY);
						break;
					}
				}
			}
		}

		if (getPosY(0) >= toFixed(1981)) {
			// The side is drawn from [0, 1), so it is always 0: while positions[0] is still inside
			// toFixed(laneHalfWidth + 13), object 0 enters state 4 and is sent sideways at
			// toFixed(16). Otherwise it sinks 4 per tick in state 3, and once Z falls to -19 or
			// below it enters state 8.
			final int chance = getPseudoRandom(0, 1);
			if (chance == 0 && positions[0] < toFixed(laneHalfWidth + 13)
					|| chance == 1 && positions[0] > toFixed(-laneHalfWidth - 13)) {
				setPosZ(0, -10);
				setPosY(0, toFixed(1981));
				setVelX(0, chance == 0 ? toFixed(16) : toFixed(-16));
				setVelY(0, 0);
				setObjectState(0, 4);
			} else if (getPosZ(0) > -19) {
				setPosZ(0, getPosZ(0) - 4);
				setObjectState(0, 3);
				setVelX(0, 0);
				setVelY(0, 0);
			} else {
				setObjectState(0, 8);
			}
		} else if (Math.abs(positions[0]) > toFixed(laneHalfWidth + 10)) {

			//pull the position back towards the limit
			if (positions[0] > 0) {
				// Closes a fifth of the gap to toFixed(laneHalfWidth + 29) on its side each tick,
				// and the velocity is cleared.
				positions[0] += (toFixed(laneHalfWidth + 10 + 19) - positions[0]) / 5;
			} else {
				positions[0] += (toFixed(-laneHalfWidth - 10 - 19) - positions[0]) / 5;
			}
			velocities[0] = 0;
			// The state check runs before state 3 is set, so startShake and playSound fire only on
			// the first tick, and only when ballState is 0.
			if (getObjectState(0) != 3 && ballState == 0) {
				startShake(true, true, 3);
				playSound(-1);
			}
			setObjectState(0, 3);
		}
		// While object 0 is in state 3, this key test ends it with state 8 and reports rest at
		// once.
		if (getObjectState(0) == 3 && isPressed(328192)) {
			setObjectState(0, 8);
			allAtRest = true;
		}
		return allAtRest;
	}

/*
 * Drives a 128 by 128 MIDP canvas through global static state: a numbered screen in currentScreen
 * and previousScreen, shared sprites, a text renderer, and a labels table indexed by numeric
 * ids. Menu screens run through updatePauseMenu, which draws rows from activeData or blinkTable
 * with drawTextLines, moves the cursor with moveSelection and hands the chosen id to
 * handleCommand, which changes state, toggles options, saves or plays sounds. preparePauseMenu
 * builds activeData and sets the visible row count and cursor, so it runs before such a menu is
 * shown. hideNotify and showNotify stop and resume sound around pauses, and planCpuThrow derives a
 * randomized offset pair from cpuSkill, standingPinMask, currentRollSlot and totals. Every drawing helper
 * writes through the static graphics field, so that field must be set before any of them runs.
 */
    // Quicksort of drawOrder by map Y
    private static void sortRange(int low, int high)
    {
        int i = low;
        int j = high;
        int m = drawOrder[low];
        int n = getPosY(m);

        while(i < j)
        {
            while(getPosY(drawOrder[j]) >= n && i < j)
                j--;

            if(i != j)
            {
                drawOrder[i] = drawOrder[j];
                i++;
            }
            while(getPosY(drawOrder[i]) <= n && i < j)
                i++;

            if(i != j)
            {
                drawOrder[j] = drawOrder[i];
                j--;
            }
        }

        // Here i equals j; every slot left of it has Y at most the pivot's and every slot right of
        // it at least, so the pivot is in its final place.
        drawOrder[i] = m;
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
    private static int randomCpuPower(int skill)
    {
        int j = (40 + skill * 4) - 1;
        int k = 0;
        if(skill > 7)
            k = 99;
        else
            k = 100 - skill;
        j = getPseudoRandom(j, k + 1);
        if(j > 100)
            j = 100;
        return j;
    }

    private static void planCpuThrow()
    {
        // Starts from randomCpuPower of cpuSkill; the adjustments below raise or lower it, and
        // the cap of 80 is applied last.
        cpuPower = randomCpuPower(cpuSkill);
        
        // With no bit of 0x324 set the bias is only zero or negative; with no bit of 0xca set it
        // is only zero or positive; otherwise both. Its spread is 60 / (cpuSkill / 4 + 1) in
        // integer steps: 60 for cpuSkill 0 to 3, 30 for 4 to 7, 20 for 8 to 11.
        if((standingPinMask & 0x324) == 0)
            cpuTargetX = getPseudoRandom(-60 / (cpuSkill / 4 + 1), 1);
        else if((standingPinMask & 0xca) == 0)
            cpuTargetX = getPseudoRandom(0, 60 / (cpuSkill / 4 + 1) + 1);
        else
            cpuTargetX = getPseudoRandom(-60 / (cpuSkill / 4 + 1), 60 / (cpuSkill / 4 + 1) + 1);
        int offset = findTargetPin();
        
        // Jitter spans plus or minus 60 - 6 * cpuSkill and is halved when currentRollSlot is odd;
        // cpuSkill 5 gives plus or minus 30, or 15 with odd currentRollSlot.
        int k = getPseudoRandom(-(60 - cpuSkill * 6), 60 - cpuSkill * 6 + 1) / ((currentRollSlot & 1) + 1);
        
        // When slot 0 leads by 15 or more, jitter is halved and cpuPower is pulled toward 90 to
        // 99: 100 or more loses 5, below 90 gains 10.
        if(totals[0] >= totals[1] + 15)
        {
            k /= 2;
            if(cpuPower >= 100)
                cpuPower -= 5;
            else if(cpuPower < 90)
                cpuPower += 10;
        }
        
        if((currentRollSlot & 1) == 1)
            cpuPower = min(99, cpuPower);
        // Applied after the other changes, so cpuPower leaves this method at 80 or less.
        if(cpuPower > 80)
            cpuPower = 80;
        
        // Example: slot 1 reads pinSpots[2] = -18; with cpuTargetX 10 and k 4, aimDirX is -24.
        aimDirX = pinSpots[offset * 2] - cpuTargetX + k;
        aimDirY = 1700;
        
        // For cpuSkill above 5 and even currentRollSlot, aimDirX is pushed up to 4 further from zero:
        // aimDirX -24 with a draw of 3 gives dialogCount 3 and aimDirX -27, while a positive
        // aimDirX gets dialogCount negative and grows.
        if(cpuPower <= 100 && cpuSkill > 5 && (currentRollSlot & 1) == 0)
        {
            dialogCount = getPseudoRandom(0, 5) * (aimDirX <= 0 ? 1 : -1);
            aimDirX += dialogCount * -1;
        } else
        {
            dialogCount = 0;
        }
        normalizeDirection();
        
        // Copies the pair as it stands after normalizeDirection runs.
        throwDirX = aimDirX;
        throwDirY = aimDirY;
    }

    /**
     * Searches flags 0 to 9 by priority: any of 0 to 2 first, then slot 5 if 8, 9 and 5 are all
     * set, slot 3 if 6, 7 and 3 are, any of 3 to 5, then 7 for the pair 6 and 7, 8 for the pair 8
     * and 9, then any of 6 to 9, else -1. Example: with only 6 and 7 set it returns 7, not the 6
     * the last loop would find.
     */
    private static int findTargetPin()
    {
        for(int i = 0; i < 3; i++)
            if(isPinStanding(i))
                return i;

        boolean flag = isPinStanding(8) && isPinStanding(9) && isPinStanding(5);
        if(flag)
            return 5;
        boolean flag1 = isPinStanding(6) && isPinStanding(7) && isPinStanding(3);
        if(flag1)
            return 3;

        for(int j = 3; j < 6; j++)
            if(isPinStanding(j))
                return j;

        flag = isPinStanding(6) && isPinStanding(7);
        if(flag)
            return 7;
        flag = isPinStanding(8) && isPinStanding(9);
        if(flag)
            return 8;

        for(int k = 6; k < 10; k++)
            if(isPinStanding(k))
                return k;

        return -1;
    }

    private static boolean isActionPressed()
    {
        return isPressed(262656);
    }

    private static void preparePauseMenu()
    {
        // A non-null activeData is kept unchanged, so the list is only rebuilt after it has been
        // cleared.
        if(activeData == null)
        {
            // Copies pauseMenuItems whole and sets entry 3 to 37; with no link, id 32 is then
            // dropped from the edited copy.
            if(fromMatchSetup)
            {
                stripByte(pauseMenuItems, -1);
                activeData[3] = 37;
                // A link counts as absent when null, "0" or " 0"; the same test decides every
                // branch here and the cursor start below.
                if(linkUrl == null || linkUrl.equals("0") || linkUrl.equals(" 0"))
                    stripByte(activeData, 32);
            } else
            if(careerMode && gameStarted)
            {
                if(linkUrl == null || linkUrl.equals("0") || linkUrl.equals(" 0"))
                    stripByte(pauseMenuItems, 32);
                else
                    stripByte(pauseMenuItems, -1);
            } else
            if(linkUrl == null || linkUrl.equals("0") || linkUrl.equals(" 0"))
            {
                // Removes id 32, then id 36 from that result, since stripByte reads the array
                // passed in before it assigns a new activeData.
                stripByte(pauseMenuItems, 32);
                stripByte(activeData, 36);
            } else
            {
                // With a link, only id 36 goes, so the row for id 32 stays.
                stripByte(pauseMenuItems, 36);
            }
        }
        cursorIndex = 0;
        screenPainted = false;
        // Shows at most three rows; the cursor starts on row 0 without a link and on row 1 with
        // one.
        if(linkUrl == null || linkUrl.equals("0") || linkUrl.equals(" 0"))
            setScrollRange(activeData.length, 3, 0);
        else
            setScrollRange(activeData.length, 3, 1);
    }

    private static void drawPauseBackground()
    {
        // redrawOnly is set only while the game view redraws, and that redraw happens only once a
        // game has started and needRedraw is set.
        AnimatedSprite.redrawOnly = true;
        if(gameStarted && needRedraw)
            drawCurrentMode();
        AnimatedSprite.redrawOnly = false;
        drawBackground();
        drawLabelBox(labels[91], 3, 128, 16777215, 526456);
    }

    /**
     * platformRequest asks the device to handle linkUrl; any exception it throws is swallowed, and
     * quitRequested is set either way.
     */
    private static void openPlatformUrl()
    {
        try
        {
            GloftMBO3.instance.platformRequest(linkUrl);
        }
        catch(Exception exception)
        {}
        quitRequested = true;
    }

    /**
     * Goes to state 7 if a game has started, else 105, then clears key state and re-enables list
     * drawing.
     */
    private static void leavePauseMenu()
    {
        if(gameStarted)
            setState(7);
        else
            setState(105);
        clearKeys();
        screenPainted = false;
    }

    private static void updatePauseMenu()
    {
        byte tmp[];
        // Stops the current sound on every call while currentSound is non-negative.
        if(currentSound > -1)
            stopSound(currentSound);
        if(needRedraw)
        {
            drawPauseBackground();
            screenPainted = false;
            needRedraw = false;
        }
        // Prefers the list built by preparePauseMenu and falls back to the raw pauseMenuItems when
        // none exists.
        tmp = activeData != null ? activeData : pauseMenuItems;
        drawTextLines(tmp, 35);
        drawLabels(labels[41], null);
        // A cursor move clears screenPainted, so the rows are drawn again.
        if(moveSelection(tmp.length, 3))
            screenPainted = false;
        // Passes the id under the cursor, so confirm acts on whichever row is highlighted.
        handleCommand(tmp[cursorIndex]);
    }

    /**
     * Only sound ids 4 and up are remembered for showNotify to resume; lower ones are stopped and
     * forgotten.
     */
    public final void hideNotify()
    {
        if(currentSound >= 0)
        {
            if(currentSound >= 4)
                soundToResume = currentSound;
            else
                soundToResume = -1;
            stopSound(currentSound);
        }
        paused = true;
        clearKeys();
    }

    /**
     * On screen 7, unless currentMode is 9, it switches to state 8 instead of resuming sound;
     * otherwise the remembered sound restarts except on screen 17 sub 8 or screen 50 sub 10.
     */
    public final void showNotify()
    {
        screenPainted = false;
        musicStartTime = 0L;
        needRedraw = true;
        if(currentScreen == 7 && currentMode != 9)
            setState(8);
        else if(soundToResume >= 0 && (currentScreen != 17 || previousScreen != 8) && (currentScreen != 50 || previousScreen != 10))
        {
            playSound(soundToResume);
            soundToResume = -1;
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
     * from buttonColors, then stamps corner frames 2 to 5 or 9 to 12 of spriteSheets[0]. The bottom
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
            graphics.setColor(buttonColors[flag1][k]);
            graphics.drawLine(x + 6, y + k, (x + w) - 6, y + k);
            graphics.drawLine(x + 6, (y + h) - k, (x + w) - 6, (y + h) - k);
            graphics.drawLine(x + k, y + 6, x + k, (y + h) - 6);
            graphics.drawLine((x + w) - k - 1, y + 6, (x + w) - k - 1, (y + h) - 6);
        }

        if(flag)
        {
            spriteSheets[0].paintFrame(graphics, 2, 0, x, y, 0, 0, 0);
            spriteSheets[0].paintFrame(graphics, 3, 0, (x + w) - 1, y, 0, 0, 0);
            spriteSheets[0].paintFrame(graphics, 4, 0, x, y + h, 0, 0, 0);
            spriteSheets[0].paintFrame(graphics, 5, 0, (x + w) - 1, y + h, 0, 0, 0);
        } else
        {
            spriteSheets[0].paintFrame(graphics, 9, 0, x, y, 0, 0, 0);
            spriteSheets[0].paintFrame(graphics, 10, 0, (x + w) - 1, y, 0, 0, 0);
            spriteSheets[0].paintFrame(graphics, 11, 0, x, y + h, 0, 0, 0);
            spriteSheets[0].paintFrame(graphics, 12, 0, (x + w) - 1, y + h, 0, 0, 0);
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
     * Only acts on screen 7; currentMode 9 draws nothing and ignores keys, the listed cases show
     * only the left label, and the rest also show a right label unless currentMode is 3.
     */
    private static void handleGameSoftKeys()
    {
        if(currentScreen == 7)
            switch(currentMode)
            {
                default:
                    drawLabels(labels[4], "");
                    if(currentMode != 3)
                        if(currentMode == 4)
                            drawLabels("", labels[65]);
                        else if(currentMode == 20)
                            drawLabels("", labels[6]);
                        else
                        if(!isCpuTurn())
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
        visibleRowCount = i < j ? i : j;
        cursorIndex = k;
        firstVisibleLine = 0;
        needRedraw = true;
    }

    /**
     * In vertical mode x is the column and y, z are the rows of frames 6 and 7; otherwise x is the
     * row and y, z the columns of frames 0 and 1, and screen 107 hides the left arrow at
     * currentTournament 0 and the right at 5.
     */
    private static void drawArrows(int x, int y, int z, boolean flag)
    {
        if(flag)
        {
            spriteSheets[0].paintFrame(graphics, 6, 0, x, y, 0, 0, 0);
            spriteSheets[0].paintFrame(graphics, 7, 0, x, z, 0, 0, 0);
        } else
        {
            if(currentScreen == 107)
            {
                if(currentTournament != 0)
                    spriteSheets[0].paintFrame(graphics, 0, 0, y, x, 0, 0, 0);
                if(currentTournament != 5)
                    spriteSheets[0].paintFrame(graphics, 1, 0, z, x, 0, 0, 0);
                return;
            }
            spriteSheets[0].paintFrame(graphics, 0, 0, y, x, 0, 0, 0);
            spriteSheets[0].paintFrame(graphics, 1, 0, z, x, 0, 0, 0);
        }
    }

    /**
     * Moves the text one pixel per call and reverses once scrollTextOffset passes l or drops below 0, so
     * it swings back and forth inside a window 2k wide and 16 high centred on x.
     */
    private static void drawScrollingText(String s, int x, int y, int k, int l)
    {
        if(scrollTextOffset > l)
            scrollReversed = true;

        if(scrollTextOffset < 0)
            scrollReversed = false;

        if(!scrollReversed)
            scrollTextOffset++;
        else
            scrollTextOffset--;

        graphics.setClip(x - k, y - 8, k << 1, 16);
        textRenderer.drawString(graphics, s, (x + 5) - scrollTextOffset, y - 1, 6);
        graphics.setClip(0, 0, 128, 128);
    }

    private static void drawTextLines(byte abyte0[], int i)
    {
        if(screenPainted)
            return;

        // Example at i = 35 with three rows on a screen other than 4: rows start at 35, 61 and 87,
        // and the arrows go at y 21 and 102.
        int j = i;
        for(int k = firstVisibleLine; k < firstVisibleLine + visibleRowCount; k++)
        {
            // Masks the byte so ids stored as negative bytes index 128 to 255; rows from
            // firstVisibleLine to firstVisibleLine + visibleRowCount - 1 must exist.
            String s = labels[abyte0[k] & 0xff];
            s = appendStatusSuffix(abyte0[k], s);
            boolean selected = false;
            // The flag given to drawButton is false only for the row under the cursor.
            if(cursorIndex == k)
                selected = false;
            else
                selected = true;
            if(abyte0[k] == 13)
            {
                textRenderer.setPalette(2);
                if(moreGamesVisited != 0 || !PromoMenu.isReady())
                    drawButton(s, 64, j, 120, selected);
                else
                    drawButton(s, 64, j, 120, selected);
            } else
            if(abyte0[k] == 32)
            {
                // Id 32 gets an empty item box with its text scrolled inside it instead.
                drawButton("", 64, j, 120, selected);
                drawScrollingText(s, 64, j, 55, 120);
            } else
            {
                drawButton(s, 64, j, 120, selected);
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
        if(abyte0.length > visibleRowCount)
        {
            topArrowY = i - 14;
            if(currentScreen == 4)
                bottomArrowY = (j - 20 + 14) + 1;
            else
                bottomArrowY = (j - 26 + 14) + 1;
            drawArrows(64, topArrowY, bottomArrowY, true);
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
            s = new StringBuffer().append(s).append(labels[musicEnabled ? 95 : 96]).toString();
        else if(id == 30)
            s = new StringBuffer().append(s).append(labels[sfxEnabled ? 95 : 96]).toString();
        else if(id == 31)
            s = new StringBuffer().append(s).append(labels[autoAdvance ? 43 : 45]).toString();
        return s;
    }

    /**
     * Acts only on a confirm press and returns true when the id was handled; unknown ids return
     * false without the click sound, though screenPainted has already been cleared.
     */
    private static boolean handleCommand(int i)
    {
        if(isPressed(328192))
        {
            screenPainted = false;
            
            switch(i)
            {
                case 32:
                    openPlatformUrl();
                    break;

                case 5:
                    subScreen = 5;
                    break;

                // Opens a message dialog in state 15; the first time, moreGamesVisited is set to 1 and
                // stored.
                case 13:
                    stopSound(currentSound);
                    setState(15);
                    PromoMenu.init(GloftMBO3.instance, instance, 128, 128, null);
                    PromoMenu.setMessage(labels[49], 0);
                    if(moreGamesVisited == 0)
                    {
                        moreGamesVisited = 1;
                        accessSaveStore(true);
                    }
                    break;

                case 31:
                    autoAdvance = !autoAdvance;
                    accessSaveStore(true);
                    break;

                // Turning it on plays sound 5; turning it off stops currentSound only when it is 3,
                // 4 or 5.
                case 30:
                    sfxEnabled = !sfxEnabled;
                    if(sfxEnabled)
                    {
                        musicStartTime = -2L;
                        playSound(5);
                    } else if(!sfxEnabled && currentSound > 2 && currentSound < 6)
                        stopSound(currentSound);
                    break;
                
                // Turning it on plays sound 0 on screen 16 outside optionsFromPause, else 1; turning
                // it off stops currentSound only when it is 0, 1 or 2.
                case 29:
                    musicStartTime = 0L;
                    musicEnabled = !musicEnabled;
                    if(musicEnabled)
                    {
                        if(currentScreen == 16 && !optionsFromPause)
                            playSound(0);
                        else
                            playSound(1);
                    } else if(!musicEnabled && currentSound < 3 && currentSound >= 0)
                        stopSound(currentSound);
                    break;

                case 97:
                    subScreen = 97;
                    break;

                case 94:
                    subScreen = 94;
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
                    helpPage = 0;
                    break;

                case 17:
                    setState(18);
                    break;

                // With choices available, currentTournament becomes the last id from 2 to 5 that is
                // not complete, or stays 1 when all are; with 2 and 3 complete it ends at 5.
                case 11:
                    careerMode = true;
                    if(profileCreated == 0)
                    {
                        resetSelection();
                        setState(106);
                    } else
                    {
                        currentTournament = 1;
                                                
                        for(int l = 2; l < 6; l++)
                            if(!isTournamentLocked(l))
                                currentTournament = l;

                        setState(107);
                    }
                    break;

                case 10:
                {
                    stopSound(currentSound);
                    // unlockedTournaments ends one below the first complete slot, or 5 if none is
                    // complete: with slot 4 the first complete it is 3, with slot 2 it is 1.
                    for(int slot = 2; slot < 6; slot++)
                    {
                        if(isTournamentLocked(slot))
                        {
                            unlockedTournaments = slot - 1;
                            break;
                        }
                        unlockedTournaments = slot;
                    }
                    
                    currentTournament = getPseudoRandom(1, unlockedTournaments + 1);
                    
                    levelIndex = 0;
                    activePlayer = -1;
                    gameMode = 1;
                    setPlayerCount(2);
                    // A blank player name falls back to a padded label for tile 0 and resets
                    // playerCharacter to 0.
                    if(playerName.trim().length() == 0)
                    {
                        playerCharacter = 0;
                        entryLabels[0] = padName(labels[getCharacterField(playerCharacter, 0)]);
                    } else
                    {
                        entryLabels[0] = playerName;
                    }
                    playerCharacters[0] = (byte)playerCharacter;
                    isCurrentLevel = false;
                    // Career (11) sets it on the way into the career map, whose back key keeps it.
                    careerMode = false;
                    int levelValue = getTournamentField(currentTournament, 8);
                    playerCharacters[1] = (byte)(currentTournament - 1);
                    int j = getCharacterField(currentTournament - 1, 0);
                    entryLabels[1] = padName(labels[j]);
                    // cpuSkill is a tenth of the level value; planCpuThrow scales its spreads by
                    // it.
                    cpuSkill = levelValue / 10;
                    
                    setState(6);
                    needRedraw = true;
                    break;
                }

                // Each of these opens state 10 with a menu action; 18 maps to 50 and 38 to 39, the
                // rest keep their own id.
                case 18:
                    setPopup(50);
                    setState(10);
                    break;

                case 35:
                    setPopup(35);
                    setState(10);
                    break;

                case 36:
                    setPopup(36);
                    setState(10);
                    break;

                case 37:
                    setPopup(37);
                    setState(10);
                    break;

                case 38:
                    setPopup(39);
                    setState(10);
                    break;

                case 8:
                    setPopup(8);
                    setState(10);
                    break;

                case 33:
                    leavePauseMenu();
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
            textRenderer.drawText(graphics, labels[53 + tipIndex], 64, 5, 124, 17);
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

/*
 * Loads integer lookup tables from a packed resource and uses them for fixed-point angle,
 * square-root and random helpers. It also packs a 141-byte state record into the record store,
 * turns key events into per-frame bitmasks, and plays MIDI tracks through MMAPI players. All state
 * is static and shared, so resource reads need openResource, then readChunkTable, before any chunk
 * access. keyPressed and keyReleased only change keyState. updateKeys must run once per frame, and
 * clearReleased after it, to turn keyState into held and newly pressed bits. currentSound records
 * the one track currently playing, or -1.
 */
   // Reads the lookup tables (little-endian ints) from a resource file.
   private static boolean loadMathTables(String fileName) {
      // The stream is not moved with seekChunk, so the four tables are read from the start of the
      // chunk data. Each value is built little-endian from four bytes, unlike the big-endian chunk
      // table. Any exception returns false and may leave tables partly filled.
      try {
         openResource(fileName);
         readChunkTable();
         cosTable = new int[256];
         for (int i = 0; i < 256; i++) {
            cosTable[i] = convertTableValue(readByte() & 0xff | (readByte() & 0xff) << 8
                  | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
         }
         sinTable = new int[256];
         for (int i = 0; i < 256; i++) {
            sinTable[i] = convertTableValue(readByte() & 0xff | (readByte() & 0xff) << 8
                  | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
         }
         if (rankTable2 != null) {
            rankTable2 = null;
         }
         rankTable2 = new int[258];
         for (int i = 0; i < 258; i++) {
            rankTable2[i] = convertTableValue(readByte() & 0xff | (readByte() & 0xff) << 8
                  | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
         }
         sqrtTable = new int[256];
         for (int i = 0; i < 256; i++) {
            // Unlike the other three tables, sqrtTable values are stored as read.
            sqrtTable[i] = readByte() & 0xff | (readByte() & 0xff) << 8
                  | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24;
         }
         // Seeded from the clock, so each run gives a different sequence.
         m_random = new Random(System.currentTimeMillis());
         closeStream();
      } catch (Exception e) {
         return false;
      }
      System.gc();
      return true;
   }

   // 0.pak stores 16.16 fixed point (65536 = 1.0); the tables use 1.0 = 64, rounded.
   private static int convertTableValue(int raw) {
      return (raw + 512) >> 10;
   }

   /**
    * Returns the squared distance, with no root taken. The sum overflows int once it passes
    * 2^31-1, e.g. for (40000, 40000).
    */
   private static int squaredLength(int x0, int y0) {
         return (x0 * x0 + y0 * y0);
   }

   /**
    * When max is greater than min the result lies in [min, max), e.g. min 3 and max 7 give 3 plus
    * rand % 4, so 3 to 6. Equal bounds return max.
    */
   private static int getPseudoRandom(int min, int max) {

      if (max != min) {
         int rand;

         if ((rand = m_random.nextInt()) < 0) {
            rand *= -1;
         }

         return min + rand % (max - min);

      } else
         return max;
   }

   /**
    * The index is masked to its low 8 bits, so any int wraps into 0..255, e.g. 257 reads entry 1.
    */
   private static int lookupSin(int amount)
   {
      return sinTable[amount & 0xff];
   }

   private static int lookupCos (int i)
   {
      return cosTable[i & 0xff];
   }

   // Approximates the arc for a ratio scaled by 256, mapped into [base, top].
   private static int approxAtan(int base, int top, int ratio)
   {
      if (ratio <= 256)
         return base + 256 * ratio / (1536 + 432 * ratio * ratio / 65536);

      return top - ratio * 256 / (432 + ratio * ratio * 6 / 256);
   }

   // Angle of the vector (a, b), 256 units per full turn.
   private static int getAtan(int a, int b)
   {
      int atn;

      if(a > 0){
         if(b > 0)
            atn = approxAtan(0, 64, b * 256 / a);
         else if(b == 0)
            atn = 0;
         else
            atn = 256 - approxAtan(0, 64, -(b * 256) / a);
      } else if(a == 0){
         if(b > 0)
            atn = 64;
         else if(b == 0)
            atn = 0;
         else
            atn = 192;
      } else {
         if(b > 0)
            atn = 128 - approxAtan(0, 64, -(b * 256) / a);
         else if(b == 0)
            atn = 128;
         else
            atn = approxAtan(128, 192, b * 256 / a);
      }
      return atn;
   }

   // Integer square root using a lookup table.
   private static int squareRoot(int i) {

      if (i >= 65536) {

         if (i >= 16777216) {

            if (i >= 268435456) {

               if (i >= 1073741824) {
                  return (sqrtTable[i >> 24] << 8);
               }
               return (sqrtTable[i >> 22] << 7);
            }

            if (i >= 67108864) {
               return (sqrtTable[i >> 20] << 6);
            }
            return (sqrtTable[i >> 18] << 5);
         }

         if (i >= 1048576) {

            if (i >= 4194304) {
               return (sqrtTable[i >> 16] << 4);
            }
            return (sqrtTable[i >> 14] << 3);
         }

         if (i >= 262144) {
            return (sqrtTable[i >> 12] << 2);
         }
         return (sqrtTable[i >> 10] << 1);

      } else {

         if (i >= 256) {

            if (i >= 4096) {

               if (i >= 16384) {
                  return (sqrtTable[i >> 8]);
               }
               return (sqrtTable[i >> 6] >> 1);
            }

            if (i >= 1024) {
               return (sqrtTable[i >> 4] >> 2);
            }
            return (sqrtTable[i >> 2] >> 3);
         }

         if (i >= 0) {
            return (sqrtTable[i] >> 4);
         }
      }
      return 0;
   }

   static private void putByte(byte buffer[], int n, byte b) {
      buffer[n] = (byte) (b & 0xff);
   }

   // Reads a big-endian short.
   static private short getShort(byte buffer[], int n) {
      // Masking each byte stops sign extension, e.g. bytes 0x01, 0xFF give 511. The short cast
      // makes values above 32767 come back negative.
      return (short) ((buffer[n] & 0xff) << 8 | buffer[n + 1] & 0xff);
   }

   // Writes a big-endian short.
   static private void putShort(byte buffer[], int n, int s) {
      buffer[n + 1] = (byte) (s & 0xff);
      buffer[n] = (byte) (s >> 8 & 0xff);
   }

   // Reads a big-endian int.
   static private int getInt(byte buffer[], int n) {
      return buffer[n + 3] & 0xff | (buffer[n + 2] & 0xff) << 8 | (buffer[n + 1] & 0xff) << 16
            | (buffer[n] & 0xff) << 24;

   }

   // Writes a big-endian int.
   static private void putInt(byte buffer[], int n, int s) {
      buffer[n + 3] = (byte) (s & 0xff);
      buffer[n + 2] = (byte) (s >> 8 & 0xff);
      buffer[n + 1] = (byte) (s >> 16 & 0xff);
      buffer[n] = (byte) (s >> 24 & 0xff);

   }

   // Characters are stored shifted down by 32.
   static private String text(byte buffer[], int n, int n2) {
      String result = "";
      for (int i = 0; i < n2; ++i) {
         result = String.valueOf((new StringBuffer(String.valueOf(result))).append(
               (char) (buffer[n++] + 32)));
      }

      return result.trim();
   }

   // Writes text shifted down by 32, padded with zeros to n2 bytes.
   static private void putText(byte buffer[], int n, String str, int n2) {
      // Strings longer than n2 are cut off. Shorter ones are filled with zero bytes.
      for (int i = 0; i < n2; ++i, ++n) {
         if (i >= str.length()) {
            putByte(buffer, n, (byte) 0);
         } else {
            putByte(buffer, n, (byte) (str.charAt(i) - 32));
         }
      }

   }

   /**
    * Saves the state to the record store, or loads it from there.
    *
    * @param write - if is true then save data else read
    */
   private static void accessSaveStore(boolean write) {
      // Record 1 is taken as the only record. Any exception is ignored, which leaves the in-memory
      // state as it was.
      RecordStore rs = null;
      byte buffer[] = new byte[141];

      try {
         rs = RecordStore.openRecordStore("bo_save", true);
         // On first run a read resets state before the first record is written. unpackState then
         // reloads the packed bytes, so memory matches what was stored.
         if (rs.getNumRecords() <= 0) {
            if (!write) {

               resetSaveData();
            }
            packState(buffer);
            rs.addRecord(buffer, 0, buffer.length);
            unpackState(buffer);
         } else if (write) {
            packState(buffer);
            rs.setRecord(1, buffer, 0, buffer.length);
         } else {
            rs.getRecord(1, buffer, 0);
            unpackState(buffer);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }

   }

   private static final void resetSaveData() {

      helpState = 0;
      profileCreated = 0;
      autoAdvance = false;
      careerCoins = 0;
      resetProfile();
      resetLevelProgress();
      resetScores();
      resetCareerFlags();
      levelCleared = false;
   }

   /**
    * Offsets must match unpackState exactly. The byte casts keep only the low 8 bits, so a value
    * of 200 comes back as -56. Byte 140 is not written here.
    */
   private static final void packState(byte buffer[]) {
      buffer[0] = (byte) helpState;
      buffer[1] = (byte) profileCreated;
      writeProfile(buffer, 2);
      writeLevelProgress(buffer, 64);
      writeScores(buffer, 69);
      writeCareerFlags(buffer, 125);
      buffer[138] = (byte) (levelCleared ? 1 : 0);
      buffer[139] = (byte) moreGamesVisited;
   }

   private static final void unpackState(byte buffer[]) {
      helpState = buffer[0];
      profileCreated = buffer[1];
      readProfile(buffer, 2);
      readLevelProgress(buffer, 64);
      readScores(buffer, 69);
      readCareerFlags(buffer, 125);
      levelCleared = buffer[138] == 1;
      moreGamesVisited = buffer[139];
   }

   // A second press of the same key within 4 frames is not reported as new.
   private static void updateKeys() {
      // newKeys keeps only bits that are down now but were not down at the previous call.
      newKeys = ~prevKeys & keyState;
      prevKeys = keyState;
      framesSincePress++;
      // lastPressedKeys holds the last recorded press, and framesSincePress counts calls since then. For
      // example, press A at call 0 is recorded. If A is pressed again at call 2, framesSincePress is 2
      // with the same bits, so lastPressedKeys is cleared and the next press of A is recorded again.
      if (newKeys != 0
            && (lastPressedKeys == 0 || (framesSincePress >= 4 || lastPressedKeys != newKeys))) {
         framesSincePress = 0;
         lastPressedKeys = newKeys;
      } else if (newKeys != 0
            && (framesSincePress < 4 && lastPressedKeys == newKeys)) {
         lastPressedKeys = 0;
      }
   }

   /**
    * Applies releases that keyReleased held back. This lets a tap shorter than one frame still
    * show up in one updateKeys call.
    */
   private static void clearReleased() {
      if (releasedKeys != 0) {
         keyState &= ~releasedKeys;
      }
      releasedKeys = 0x0;
   }


   private static void clearKeys() {
      prevKeys = keyState = 0x0;
   }

   /**
    * After updateKeys, prevKeys equals the keyState sampled for this frame.
    */
   private static boolean isHeld(int i) {

      if ((prevKeys & i) != 0) {
         return true;
      }
      return false;
   }


   private static boolean isPressed(int i) {

      if ((newKeys & i) != 0) {
         return true;
      }
      return false;
   }



   /**
    * Runs on the platform event thread and only sets bits. Unmapped keys give 0 and change
    * nothing.
    */
   public final void keyPressed(int keyCode) {
      int keyMask = 0;
      keyMask = keyToMask(keyCode);
      keyState |= keyMask;
   }

   public final void keyReleased(int keyCode) {
      int keyMask = 0;
      keyMask = keyToMask(keyCode);

      // When the press has not been sampled yet, the release waits in releasedKeys so the press is
      // not lost.
      if ((prevKeys & keyMask) != 0) {
         keyState &= ~keyMask;
      } else {
         releasedKeys |= keyMask;
      }
   }

   /**
    * Bits 0 to 3 are directions, 4 to 13 are digits 0 to 9, 14 and 15 are star and pound, and 16
    * to 18 are the soft keys and fire. Any other code gives 0.
    */
   private static int keyToMask(int keyCode) {
      int keyMask = 0;

      switch (keyCode) {

      case -7: // right soft key
         keyMask = 0x20000;
         break;

      case -6: // left soft key
         keyMask = 0x10000;
         break;

      case -5: // fire
         keyMask = 0x40000;
         break;

      case -4: // right
         keyMask = 8;
         break;

      case -3: // left
         keyMask = 4;
         break;

      case -2: // down
         keyMask = 2;
         break;

      case -1: // up
         keyMask = 1;
         break;

      case KEY_POUND:
         keyMask = 0x1 << 15;
         break;

      case KEY_STAR:
         keyMask = 0x1 << 14;
         break;

      case KEY_NUM0:
         keyMask = 0x1 << 4;
         break;

      case KEY_NUM1:
         keyMask = 0x1 << 5;
         break;

      case KEY_NUM2:
         keyMask = 0x1 << 6;
         break;

      case KEY_NUM3:
         keyMask = 0x1 << 7;
         break;

      case KEY_NUM4:
         keyMask = 0x1 << 8;
         break;

      case KEY_NUM5:
         keyMask = 0x1 << 9;
         break;

      case KEY_NUM6:
         keyMask = 0x1 << 10;
         break;

      case KEY_NUM7:
         keyMask = 0x1 << 11;
         break;

      case KEY_NUM8:
         keyMask = 0x1 << 12;
         break;

      case KEY_NUM9:
         keyMask = 0x1 << 13;
         break;

      }
      return keyMask;
   }

   private static void openResource(String fileName) {
      closeStream();
      resourceStream = new DataInputStream("".getClass().getResourceAsStream(fileName));
      try {
         readByte(); // skip the leading byte
      } catch (Exception e) {
      }
   }

   private static void closeStream() {
      if (resourceStream != null) {
         chunkOffsets = null;
         try {
            resourceStream.close();
         } catch (Exception e) {
         }
         resourceStream = null;
      }
   }

   private static void readChunkTable() throws Exception {
      chunkIndex = 0;
      loadCount = readShort();
      // Each stored int is the end of a chunk. Counts 2 with values 10 and 30 give {0, 10, 30}, so
      // chunk 0 is 10 bytes and chunk 1 is 20.
      chunkOffsets = new int[loadCount + 1];
      chunkOffsets[0] = 0;
      for (int i = 1; i < loadCount + 1; i++) {
         chunkOffsets[i] = readInt();
      }
   }

   private static void skipBytes(long count) throws Exception {
      while (count-- > 0) {
         resourceStream.readByte();
      }
   }

   /**
    * The skip is relative to the current position, so it is correct only right after
    * readChunkTable.
    */
   private static void seekChunk(int index) throws Exception {
      skipBytes(chunkOffsets[index]);
      chunkIndex = index;
   }

   /**
    * chunkIndex must be below loadCount, or the read passes the table's end.
    */
   private static int chunkSize(int chunkIndex) {
      return chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex];
   }

   private static byte readByte() throws Exception {
      return resourceStream.readByte();
   }

   private static void readFully(byte[] dst) throws Exception {
      resourceStream.readFully(dst);
   }

   private static short readShort() throws Exception {
      return resourceStream.readShort();
   }

   private static int readInt() throws Exception {
      return resourceStream.readInt();
   }

   private static String[] loadTextChunk(int num)
   {
      String[] TextArray = null;
      try {
         openResource(resourcePaths[0]);
         readChunkTable();
         // Chunk num holds a big-endian count followed by that many modified UTF-8 strings. On
         // failure the result may be null or partly filled.
         skipBytes(chunkOffsets[num]);

         TextArray = new String[readShort()];

         for(int i = 0; i < TextArray.length; i++)
         {
            TextArray[i] = resourceStream.readUTF();
         }
         closeStream();
      } catch (Exception e) {
      }

      if( num == 1 ) {
         hintText = TextArray;
         applyVersion();
      }

      return TextArray;
   }

   /**
    * Replaces only the first occurrence. A missing pattern, or an exception such as a null source,
    * returns source unchanged. For example, "v XXXX" with "XXXX" replaced by "1.2" becomes "v
    * 1.2".
    */
   private static String replace(String source, String pattern, String replacement)
   {
      try
      {
         int index = source.indexOf(pattern);
         if(index >= 0)
            source = source.substring(0, index) + replacement + source.substring(index + pattern.length());
      }
      catch(Exception e) { }
      return source;
   }

   private static void applyVersion()
   {
      String s;
      try
      {
         // Uses "1.0.0" when the MIDlet-Version property is absent or the lookup throws.
         if((s = GloftMBO3.instance.getAppProperty("MIDlet-Version")) == null)
            s = "1.0.0";
      }
      catch(Exception e)
      {
         s = "1.0.0";
      }
      hintText[5] = replace(hintText[5], "XXXX", s);
      hintText[5] = replace(hintText[5], "|AAAA", "");
   }

   // Tracks from index 4 on share the last player slot.
   private static void createMusicPlayer(int i) {
      // Indices below 4 belong to the fixed slots and are ignored here.
      if(i < 4) return;
      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(musicData[i - 4]);
         soundPlayers[4] = Manager.createPlayer(bais, "audio/midi");
         soundPlayers[4].addPlayerListener(instance);
         soundPlayers[4].realize();
         bais.close();
      } catch (Exception e) {
      }
   }

   private static void loadMusic() {
      try {
         openResource("/9.pak");
         readChunkTable();

         soundPlayers = new Player[5];
         // Fewer than four chunks make this size negative. The exception is caught, and no track
         // loads.
         musicData = new byte[loadCount - 4][];
         byte buf[] = new byte[chunkOffsets[loadCount]];
         // Kept in a local because closeStream on the next lines nulls chunkOffsets.
         final int[] off = chunkOffsets;
         readFully(buf);
         closeStream();
         for (int i = 0; i < loadCount; i++) {
            int size = off[i + 1] - off[i];
            // An empty chunk leaves its slot null, which playSound checks before starting.
            if (size > 0) {
               // Only the fixed tracks get players now. Later tracks stay as bytes, so at most one
               // extra player exists at a time.
               if(i >= 4)
               {
                  musicData[i - 4] = new byte[size];
                  System.arraycopy(buf, off[i], musicData[i - 4], 0, size);
               }
               else
               {
                  byte buf2[] = new byte[size];
                  System.arraycopy(buf, off[i], buf2, 0, size);
                  InputStream is = new ByteArrayInputStream(buf2);
                  soundPlayers[i] = Manager.createPlayer(is, "audio/midi");
                  soundPlayers[i].addPlayerListener(instance);
                  soundPlayers[i].realize();
                  is.close();
               }
            }
         }
         currentSound = -1;
      } catch (Exception e) {
      }
   }

   private static boolean playSound(int i) {
      int i1 = i;
      // Tracks 0 to 2 need musicEnabled, tracks 3 and up need sfxEnabled, and negative
      // indices are refused.
      if ((!musicEnabled) && i1 < 3)
      {
         return false;
      }
      if(!sfxEnabled && i1 > 2)
         return false;
      if(i1 < 0)
         return false;
      // Unless musicStartTime is -2, a playing track 0 blocks every other request until it ends.
      if(musicStartTime != -2L) {
         if(currentSound == 0 && i1 != 0)
            return false;
      }
      if(i1 == 0 || i1 == 1)
         stopSound(currentSound);
      // Slot 4 is closed through stopSound before being rebuilt for the new track.
      if(i1 >= 4) {
         if(currentSound >= 0)
            stopSound(currentSound);
         // A track that ended by itself cleared currentSound but left slot 4 open.
         stopSound(4);
         createMusicPlayer(i1);
         try {
            Thread.sleep(50L);
            soundPlayers[4].start();
            currentSound = i1;
         } catch(Exception e) {
            return false;
         }
      } else {
         if(soundPlayers[i1] == null)
            return false;
         if(currentSound >= 0)
            stopSound(currentSound);
         try {
            // Track 0 restarts from the beginning and stamps musicStartTime with the start time.
            if (i1 == 0){
               musicStartTime = System.currentTimeMillis();
               soundPlayers[i1].setMediaTime(0L);
            }
            soundPlayers[i1].start();
            currentSound = i1;
         } catch(Exception e){
            return false;
         }
      }
      if(currentSound == 5)
         musicStartTime = 0L;
      return true;
   }

   /**
    * Maps tracks 4 and up to slot 4. A stopped player is PREFETCHED, so after stop it is also
    * deallocated. Only slot 4 is closed and nulled. The fixed slots stay realized for reuse. An
    * empty slot returns early and leaves currentSound unchanged.
    */
   private static void stopSound(int i) {
      if(i < 0)
         return;

      try {
         int i1 = i >= 4 ? 4 : i;
         if(soundPlayers[i1] == null) {
            return;
         }
         // 400 = STARTED
         if(soundPlayers[i1].getState() == Player.STARTED)
            try {
               soundPlayers[i1].stop();
            } catch(Exception e) {
            }
         // 300 = PREFETCHED
         if (soundPlayers[i1].getState() == Player.PREFETCHED)
            try {
               soundPlayers[i1].deallocate();
            } catch (Exception e) {
            }
         if (i >= 4) {
            try {
               soundPlayers[i1].close();
            } catch (Exception e) {
            }
            soundPlayers[i1] = null;
         }
      } catch (Exception e) {
      }

      currentSound = -1;
   }

   /**
    * Leaves soundPlayers null, so loadMusic must run again before any playback.
    */
   private static void releaseAllPlayers() {

      for (int i = 0; i < soundPlayers.length; i++) {
         if (soundPlayers[i] != null) {
            try {
               soundPlayers[i].close();
            } catch (Exception e) {
            }
            soundPlayers[i] = null;
         }
      }

      soundPlayers = null;
   }


   /**
    * Called by the media system. When the current track's player ends or stops, currentSound is
    * cleared, so the next playSound stops nothing. A late event from a player that was stopped
    * for another track, or restarted since, is ignored.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      try {

         if ((event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) && currentSound >= 0
               && player == soundPlayers[currentSound >= 4 ? 4 : currentSound] && player.getState() != Player.STARTED)
            {
            currentSound = -1;
            }
      } catch (Exception e) {
      }
   }
}
