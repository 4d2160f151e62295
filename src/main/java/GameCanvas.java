/*
 * Runs the whole game as a single full-screen MIDP canvas driven by a screen-state machine. run()
 * paces frames to about 62 ms, requests a repaint and re-queues itself with callSerially, so it
 * keeps the loop going. paint() polls keys, dispatches on currentScreen to that screen's update
 * and draw routine, and then clears the released-key state. setState() switches screens and runs
 * each screen's entry actions. Loading is spread across frames: updateIntro, updateLoading and
 * updateProgress each do one step per call and keep their position in loadStep or menuIndex. While
 * a .pak stream is open, its chunks must be read or skipped strictly in table order.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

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
  public static int currentSubScreen = -1;
  public static int frameCount;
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
  public static boolean clipped;
  /**
   * While set, paint() draws nothing and only re-queues run().
   */
  public static boolean paused;
  public static Image backgroundImage;
  public static Sprite textRenderer;
  /**
   * Sprite slots filled by chunk position: 2.pak fills from slot 0, 4.pak from slot 7 and 5.pak
   * from slot 12, and drawBackground paints slot 13. A pak with more chunks than its remaining
   * slots overflows the array.
   */
  public static Sprite[] sprites2 = new Sprite[14];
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
  public static long elapsedTime = 0L;
  public static long elapsedTime2 = 0L;
  /**
   * Time of the last painted frame; a gap of more than 4 s between paints triggers the hide/show
   * notification replay in paint().
   */
  public static long lastPaintTime = 0L;
  /**
   * Stays -1 until resetIdleTimer manages to start sound 0.
   */
  public static long idleStartTime = -1L;
  /**
   * Step counter for updateProgress; case 10 of updateLoading resets it to 0 before updateProgress
   * is first called.
   */
  public static int menuIndex;
  public static boolean needRedraw = true;
  public static boolean alternateMode = false;
  public static int menuIndex2 = 0;
  public static String[] menuLabels = new String[7];
  public static short[] labelOffsets = new short[7];
  public static int cursorPos = 0;
  public static int difficulty2 = 2;
  public static int levelIndex;
  public static int columnCount2 = 1;
  public static boolean editing;
  public static int currentLevel2 = 1;
  public static int bestTime;
  public static byte[] archiveBytes;
  public static final byte[] keyCodes = new byte[]{7, 8, 9, 10, 11, 15};
  public static byte[] dataBuffer;
  public static int levelTotal;
  public static byte[][] chunkTable;
  public static byte[] saveBuffer = new byte[7];
  public static byte[] codeBytes = new byte[6];
  public static final char[] charSet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '!', '?', '_'};
  public static int cursorPos2 = 0;
  public static int colIndex = 0;
  public static int extraCounter;
  public static int backupI;
  public static int backupJ;
  public static int backupK;
  public static int backupL;
  public static int backupM;
  public static int backupN;
  public static int anchor;
  public static final int[] bonusValues = new int[]
  {
      2, 50, 100, 200, 400
  };
  public static boolean alertShown = false;
  public static int[] borderColors2 = new int[]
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
  public static int selectedIndex = -1;
  public static int heldKey = -1;
  public static boolean finished2;
  public static byte[] ammoBuffer = new byte[7];
  public static int cardCount = 7;
  public static int difficulty;
  public static boolean confirmMode = false;
  public static boolean isPaused = false;
  public static boolean hasBonusRound = false;
  public static short[] chosenSlots = new short[10];
  public static int comboCount = 0;
  public static String playerName = "";
  public static int maxChars = 74;
  public static int dataCursor = 0;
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
  public static int rank;
  public static int gemCount;
  public static int chainCount;
  public static int friction;
  public static int pointsC;
  public static int bigWins;
  public static byte[] bitmapBuffer;
  public static int levelCount;
  public static int currentLevel;
  public static boolean isGameLost;
  public static boolean inPreview;
  public static boolean isSoundReady;
  public static int bonusCounter;
  public static byte[] nameBuffer = new byte[3];
  public static int entryCount;
  public static int flashTimer = 0;
  public static int endIndex;
  public static short[] levelOffsets = new short[2];
  public static String[] debugLabels;
  public static int currentLevelIndex = -1;
  public static int pendingLevelIndex = -1;
  public static int[] levelOrder;
  public static int loadDivisor;
  public static boolean dirty;
  public static int gameMode;
  public static int playerCount;
  public static byte[] saveData = new byte[4];
  public static String[] entryLabels = new String[4];
  public static boolean bonusEnabled;
  public static boolean boardReady;
  public static int frameIndex;
  public static int currentRound;
  public static int highlightPattern;
  public static int barWidth;
  public static int barGap;
  public static boolean isBonus;
  public static boolean inSubLoop;
  public static Sprite2[] sprites;
  public static int[] unitStates;
  public static int[] scores;
  public static int camX;
  public static int camY;
  public static int cursorPosition;
  public static int cursorStep;
  public static int clipBottom;
  public static int barWidth2;
  public static int ballState;
  public static int heightRange;
  public static int chargeLevel;
  public static int aimWidth = 0;
  public static int clipTop;
  public static int clipWidth;
  public static int backgroundColor = 5060020;
  public static int colorMask = 1023;
  public static int bestScore2;
  /**
   * Pairs of values; updateLoading reads the even entries as the first projection coordinate for
   * points 1 to 10.
   */
  public static int[] keyOffsets = new int[]
  {
      0, 1680, -18, 1720, 18, 1720, -36, 1760, 0, 1760, 36, 1760, -54, 1800, -18, 1800, 18, 1800, 54, 1800
  };
  public static int[] positions;
  public static int[] edgeCoords;
  public static int[] animFrames;
  public static int[] velocities;
  public static int[] animIndices;
  public static boolean[] flags;
  public static int[] bonusValues2;
  public static int scrollOffset;
  public static int scrollLimit;
  public static byte lastByte;
  public static int paletteIndex;
  public static short[] cardCounts = new short[4];
  public static byte[] frameIndexes = new byte[4];
  public static int[] angles = new int[4];
  public static int[] sfxPriorities = new int[4];
  public static byte[][] cardValues = new byte[4][28];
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
  public static int comboCount3 = 0;
  public static int streakCount = 0;
  public static long deadline;
  public static Sprite2 bgLayer;
  public static Sprite2 bestRecords;
  public static Sprite2 boardCenter;
  public static Sprite2 activeSprite;
  public static Sprite2 dealerHand;
  public static boolean canDouble;
  public static boolean isFlashing;
  public static Sprite2 cursorLayer;
  public static Sprite2 actionButtons;
  public static Sprite2 currentKeys;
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
  public static boolean dirty2 = false;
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
  public static int cardHeight;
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
  public static int lastSelectedFrame;
  public static int aimX;
  public static boolean isConnected;
  public static boolean isServer = false;
  public static boolean finished;
  public static boolean isReady;
  public static int lastFrame = -1;
  public static int messageCursor = 0;
  public static short[] ghostTable;
  public static short[][] saveTiles;
  public static short[] currentTrack = null;
  public static boolean canFire;
  public static boolean hitOnce;
  public static boolean bonusFlag = false;
  public static boolean autoPlay = false;
  public static int pauseTimer = 0;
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
  public static int[] levelThresholds = new int[]
  {
      8, 64, 951, 130, 72, 821, 17, 202, 804, 260, 219, 544, 32, 479, 512
  };
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static int textHeight;
  public static int lineCount;
  public static int lineHeight;
  public static int scrollY;
  public static int scrollMax;
  public static int pageCount;
  public static int pageLines;
  public static int viewWidth;
  public static int viewHeight;
  public static int cursorX2;
  public static int cursorY;
  public static Image offscreenImage;
  public static Graphics offscreenGraphics;
  public static boolean inOverlay = false;
  public static boolean isGameLost2 = false;
  public static boolean inPreview2 = false;
  public static int contactFlag = 0;
  public static int bonusValue = 1;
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
  public static final byte[] menuItemsMain = new byte[]
  {
      32, 33, 35, 36, 15, 8, 18
  };
  public static final byte[] menuItemsOptions = new byte[]
  {
      10, 11, 13, 9, 15
  };
  public static final byte[] menuItemsPause = new byte[]
  {
      29, 30, 31, 16, 17, 38
  };
  public static final byte[] tableWords = new byte[]
  {
      97, 94, 5
  };
  public static byte[] activeData;
  public static int cursorIndex;
  public static int cursorLimit;
  public static int firstVisibleLine;
  public static int pageIndex = 0;
  public static boolean listWrap = false;
  public static int listTop;
  public static int listBottom;
  public static boolean listScrolling = false;
  public static int bannerIndex;
  public static int[] tableA;
  public static int[] tableB;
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
  public static String[] iconStrings;
  public static boolean isInfoVisible;
  public static boolean highSoundsReady;
  public static Player[] players;
  /**
   * Index of the sound last started, or -1; setState and the idle timeout stop it.
   */
  public static int lastCommand = -1;
  public static int lastPlayedLevel = -1;
  public static byte[][] soundData;

  static
  {
    byte[][] rowsA = {{46, 42, 43}, {39, 40, 41}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}};
    byte[][] rowsB = {{2, 3}, {25, 26}, {37, 38}, {4, 5}, {17, 18}};
    short[] shorts = {46, 260, 164, 258, 13};
    (new byte[1])[0] = 2;
  }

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
          loadData("/0.pak");
          loadPercent = 1;
          break;
        case 1:
          openResource("/8.pak");
          readChunkTable();
          loadPercent = 2;
          break;
        case 2:
          seekChunk(2);
          readTileData();
          loadPercent = 5;
          break;
        case 3:
          readLevelData();
          loadPercent = 10;
          break;
        case 4:
          readChunks();
          loadPercent = 15;
          break;
        case 5:
          loadLevelData();
          loadPercent = 20;
          break;
        case 6:
          readLevelTable();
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

          // Reset on every pass, so updateProgress starts at its first step when step 11 begins.
          menuIndex = 0;
          break;
        case 11:
          int pakProgress;
          // Repeats until updateProgress reports 100. A result of 33 maps to 85 + 462/100 = 89,
          // and a result of 100 maps to 99.
          if ((pakProgress = updateProgress()) < 100)
            loadStep--;

          loadPercent = 85 + (14 * pakProgress) / 100;
          break;
        case 12:
          setCameraPreset(0);

          if (unitStates != null)
            unitStates = null;

          // Ten projected points fill indices 1 to 10; index 0 is never written here. The second
          // coordinate passed is always keyOffsets[1].
          unitStates = new int[11];

          if (scores != null)
            scores = null;

          scores = new int[11];

          for (int i = 1; i < 11; i++)
          {
            // projectPoint leaves its result in cursorX2 and cursorY, which are copied out
            // straight after each call.
            projectPoint(keyOffsets[(i - 1) * 2], keyOffsets[1], 0);
            unitStates[i] = cursorX2;
            scores[i] = cursorY;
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
          labels = loadStrings(0);
          loadStep++;
          break;
        case 1:
          hintText = loadStrings(1);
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
    sprites2[index] = null;
    sprites2[index] = new Sprite();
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
    sprites2[index].load(buffer, 0, i, paletteOffset);

    if (index == 1 || index == 3)
    {
      // Only the two fixed-palette slots build a cache, for the same row they were loaded with.
      sprites2[index].buildPaletteCache(i);
    }

    return true;
  }

  /**
   * Reads 4.pak in one call and loads only the slots from 7 up that are still empty.
   */
  private static void loadPaks() throws Exception
  {
    openResource("/4.pak");
    readChunkTable();

    while (chunkIndex < loadCount)
    {
      int l = chunkSize(chunkIndex);

      if (sprites2[7 + chunkIndex] == null)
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
    elapsedTime = System.currentTimeMillis();

    if (!clipped)
    {
      // If the clock went backwards it sleeps 10 ms. Otherwise a frame started at 1000 and checked
      // at 1030 sleeps 32 ms, while one checked at 1080 gives -18, which is clamped to 10.
      elapsedTime2 = elapsedTime < frameStartTime ? 10L : 62L - (elapsedTime - frameStartTime);
      elapsedTime2 = elapsedTime2 < 10L ? 10L : elapsedTime2;

      try
      {
        Thread.sleep(elapsedTime2);
      }
      catch (Exception e) {}

      frameStartTime = System.currentTimeMillis();
      repaint();
      GloftMBO3.display.callSerially(this);
      frameCounter++;

      // The next run() is already queued at this point, so setting clipped makes that call shut
      // the application down after the URL request.
      if (PromoMenu.pendingUrl != null)
      {
        try
        {
          ((MIDlet)GloftMBO3.instance).platformRequest(PromoMenu.pendingUrl);
        }
        catch (Exception e) {}

        PromoMenu.pendingUrl = null;
        clipped = true;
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
    ((MIDlet)GloftMBO3.instance).notifyDestroyed();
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
            backgroundImage = loadImage("/logo.png");

            setState(1);
            break;
          case 1:
            phase++;

            if (updateIntro() && phase >= 1)
            {
              backgroundImage = null;
              linkUrl = ((MIDlet)GloftMBO3.instance).getAppProperty("URL-SUPPORT");
              loadStep = 0;
              setState(3);
              bannerIndex = -1;
              break;
            }

            clearScreen(1022705);
            // Anchor 3 combines HCENTER and VCENTER, so the logo is centred on the 128 by 128
            // screen.
            graphics.drawImage(backgroundImage, 64, 64, 3);
            break;
          case 2:
            drawSplash();
            break;
          case 3:

            if (updateLoading())
            {
              setMenuAction(7);
              isInfoVisible = false;
              setState(12);
            }
            else
            {
              drawProgress(loadPercent, 1);
            }

            break;
          case 4:
            showStartScreen();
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
            updateChoice();
            break;
          case 8:
            handleTextInput();
            break;
          case 10:
            updateMenu();
            break;
          case 12:
            drawBackground();

            if (updateConfirmDialog())
            {
              isInfoVisible = true;
              highSoundsReady = true;
              resetIdleTimer();
            }

            // Falls through to the splash screen whenever no level index has been chosen.
            if (currentLevelIndex == -1)
            {
              setState(2);
            }

            break;
          case 15:
            handleInput2();
            PromoMenu.paint(g);
            break;
          case 16:
            showResultScreen();
            break;
          case 17:
            showPageScreen();
            break;
          case 18:
            checkIdleTimeout();
            showChapterMenu();
            break;
          case 20:
            handleSelect();
            break;
          case 25:
            showMessageScreen();
            break;
          case 50:
            updateLoading2();
            break;
          case 101:
            drawTextEntry();
            break;
          case 105:
            updateCurrentScreen();
            break;
          case 106:
            drawLevelSelect();
            break;
          case 107:
            updateOptions();
            break;
          case 108:
            updateScreen();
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
  private static void handleInput2()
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
      dirty2 = false;
      setState(4);
    }

    PromoMenu.paint(graphics);
  }

  /**
   * The idle timer restarts only when sound 0 actually starts playing.
   */
  private static void resetIdleTimer()
  {
    if (playSound(0))
      idleStartTime = System.currentTimeMillis();
  }

  /**
   * Besides real time, the start mark moves 1 ms per call. After 500 frames the sound therefore
   * restarts about 31.5 s after it began, not 31 s.
   */
  private static void checkIdleTimeout()
  {
    if (isInfoVisible)
    {
      idleStartTime += 1L;

      if (System.currentTimeMillis() - idleStartTime > 31000L)
      {
        stopSound(lastCommand);
        resetIdleTimer();
      }
    }
  }

  /**
   * The previous screen is recorded before the switch, and each target screen then gets its own
   * entry actions.
   */
  private static void setState(int screenId)
  {
    currentSubScreen = currentScreen;
    currentScreen = screenId;
    activeData = null;
    needRedraw = true;
    dirty2 = false;

    if (currentScreen != 8 && currentSubScreen != 8)
    {
      phase = 0;
    }

    if (currentScreen == 4)
    {
      alternateMode = false;
      loadLevel();
    }
    else if (currentScreen == 16)
    {
      decodeLevelData();
    }
    else if (currentScreen == 8)
    {
      prepareMessage();
    }
    else if (currentScreen == 105)
    {
      enterScreen();

      if (confirmMode)
      {
        frameCount = 20;
      }

      confirmMode = false;
    }
    else if (currentScreen == 107)
    {
      frameCount = 66;
    }
    else if (currentScreen == 108)
    {
      activeData = tableWords;
      setScrollRange(activeData.length, 3, 0);
      saveState();
      frameCount = 66;
    }
    else if (currentScreen == 20)
    {
      gameMode = 0;
      setPlayerCount(1);
      cursorPos = 0;
      difficulty2 = 3;
      cursorIndex = 0;
      levelIndex = 0;
      frameIndex = 23;
      firstVisibleLine = 0;
      deadline = 0L;
      frameCount = 0;

      // Finds the first i from 2 to 5 for which isComplete(i) holds and stores i - 1. If only
      // isComplete(3) is true among 2 and 3, the result is 2. If none of them holds, the result is
      // 5.
      for (int i = 2; i < 6; i++)
      {
        if (isComplete(i))
        {
          columnCount2 = i - 1;
          break;
        }

        columnCount2 = i;
      }
    }
    else if (currentScreen == 6)
    {
      loadPercent = 0;
      releaseSprites();
      loadStep = 0;
      stopSound(lastCommand);
      // Saves the frame count at the moment the loader is entered.
      bannerIndex = frameCounter;
    }
    else if (currentScreen == 50 || currentScreen == 3)
    {
      loadPercent = 0;
      bannerY = -20;
      bannerY = -20;
      loadStep = 0;
      stopSound(lastCommand);
    }

    if (currentScreen == 8 && lastCommand >= 0)
    {
      // Only command indices of 4 and above are remembered in lastPlayedLevel before the sound
      // stops.
      if (lastCommand >= 4)
        lastPlayedLevel = lastCommand;

      stopSound(lastCommand);
    }
  }

  /**
   * Clears both halt flags before the thread starts, because run() checks clipped first.
   */
  public final void startGame()
  {
    ((Canvas)this).setFullScreenMode(true);
    loadPercent = 0;
    paused = false;
    clipped = false;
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
      sprites2[13].paintFrame(graphics, 0, 0, 64, 64, 0, 0, 0);
    }
  }

  private static void drawSplash()
  {
    // The first frame draws everything, including the bottom line at y 118. Later frames redraw
    // only the strip from y 88 to 115, under a clip, so the blinking prompt can be erased.
    if (!dirty2)
    {
      drawBackground();
      textRenderer.drawString(graphics, "© 2012 ACME STUDIO", 64, 118, 17);
      dirty2 = true;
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
   * Performs one step of the late loading per call, using menuIndex, and returns a progress value.
   * With two 5.pak chunks, successive calls return 5, 10, 15, 20, 21, 22, 23, 33 and then 100.
   * Calls made after step 6 return 0. If a step throws, menuIndex is not advanced and the value
   * returned is whatever progress held before the throw.
   */
  private static int updateProgress()
  {
    int progress = 0;

    try
    {
      switch (menuIndex)
      {
        case 0:

          if (hintText == null)
          {
            hintText = loadStrings(1);
          }

          progress = 5;
          break;
        case 1:
          progress = 10;
          break;
        case 2:
          loadPaks();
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
            menuIndex--;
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

      menuIndex++;
    }
    catch (Exception e) {}

    return progress;
  }
}
