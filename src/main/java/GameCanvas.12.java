/*
 * Loads integer lookup tables from a packed resource and uses them for fixed-point angle,
 * square-root and random helpers. It also packs a 141-byte state record into the record store,
 * turns key events into per-frame bitmasks, and plays MIDI tracks through MMAPI players. All state
 * is static and shared, so resource reads need openResource, then readChunkTable, before any chunk
 * access. keyPressed and keyReleased only change keyState. updateKeys must run once per frame, and
 * clearReleased after it, to turn keyState into held and newly pressed bits. lastCommand records
 * the one track currently playing, or -1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

   public static int        pointsC;
   public static GameCanvas instance;
   public static int        comboCount;
   public static long       idleStartTime = -1L;
   public static int        chainCount;
   public static int        menuIndex = 0;
   public static int        menuIndex2 = 0;
   public static int        difficulty2 = 2;
   public static int        cursorPos2 = 0;
   public static int        animationStep;
   public static boolean    confirmMode = false;
   public static int        backupM = 0;
   public static int        baseX;
   public static int        phase;
   public static int        cameraX;
   public static int        cameraY;
   public static boolean    hasNext;
   public static byte[]     saveData = new byte[4];
   public static Sprite2[]  sprites;
   public static int[] keyOffsets = {
         0, 1680, -18, 1720, 18, 1720, -36, 1760, 0, 1760, 36, 1760, -54, 1800, -18, 1800, 18,
         1800, 54, 1800
   };
   public static int[]      positions;
   public static int[]      edgeCoords;
   public static boolean[]  flags;
   public static byte       lastByte;
   public static Sprite2    bgLayer;
   public static Sprite2    activeSprite;
   public static Sprite2    actionButtons;
   public static Sprite2    currentKeys;
   public static boolean    isConnected;
   public static boolean    canUnlock = false;
   public static short[][]  levelData;
   public static boolean    finished;
   public static boolean    isServer = false;
   public static boolean    isNotificationShown;
   public static short      comboCount3 = 0;
   public static int        cellX;
   public static int        cellY;
   public static int        cellCount;
   public static int        bonusTimer;
   public static int        fovOffset;
   public static int        fovFar;
   public static int        columnCount;
   public static int        comboCount4;
   public static int        comboTimer2;
   public static final int[][] borderColors;
   public static boolean    dirty;
   public static int[]      scoreTable;
   public static int[]      tableB;
   public static int[]      rankTable2;
   public static int[]      bonusTable;
   public static Random     m_random;
   public static int        helpState;
   public static int        choiceCount;
   public static int        savedMusic;
   public static int        prevKeys;
   public static int        newKeys;
   public static int        coinTotal;
   public static int        keyCount;
   public static int        keyState;
   public static int        releasedKeys;
   /**
    * The single shared resource stream. openResource closes any earlier stream first, so only one
    * resource can be read at a time.
    */
   public static DataInputStream is;
   public static int        loopi;
   public static int        loadCount;
   /**
    * Chunk end offsets with a leading 0. Entry loadCount is the total data length. closeStream
    * nulls it, so it is only valid while the stream is open.
    */
   public static int[]      chunkOffsets;
   public static final String[] resourcePaths;
   public static String[]   hintText;
   public static boolean    isInfoVisible;
   public static boolean    highSoundsReady;
   /**
    * Slots 0 to 3 hold fixed tracks that stay realized. Slot 4 is rebuilt for whichever track at
    * index 4 or above is playing.
    */
   public static Player[]   players;
   public static int        lastCommand;
   /**
    * Raw MIDI bytes for tracks from index 4 on, stored at index minus 4.
    */
   public static byte[][]   musicData;

   // Reads the lookup tables (little-endian ints) from a resource file.
   private static boolean loadMathTables(String fileName) {
      // The stream is not moved with seekChunk, so the four tables are read from the start of the
      // chunk data. Each value is built little-endian from four bytes, unlike the big-endian chunk
      // table. Any exception returns false and may leave tables partly filled.
      try {
         openResource(fileName);
         readChunkTable();
         scoreTable = new int[256];
         for (int i = 0; i < 256; i++) {
            scoreTable[i] = convertTableValue(readByte() & 0xff | (readByte() & 0xff) << 8
                  | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
         }
         tableB = new int[256];
         for (int i = 0; i < 256; i++) {
            tableB[i] = convertTableValue(readByte() & 0xff | (readByte() & 0xff) << 8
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
         bonusTable = new int[256];
         for (int i = 0; i < 256; i++) {
            // Unlike the other three tables, bonusTable values are stored as read.
            bonusTable[i] = readByte() & 0xff | (readByte() & 0xff) << 8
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

   /**
    * Returns the squared distance, with no root taken. The sum overflows int once it passes
    * 2^31-1, e.g. for (40000, 40000).
    */
   private static int getDistance(int x0, int y0) {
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
   private static int getExp(int amount)
   {
      return tableB[amount & 0xff];
   }

   private static int getLogResult (int i)
   {
      return scoreTable[i & 0xff];
   }

   // Approximates the arc for a ratio scaled by 256, mapped into [base, top].
   private static int getAsin(int base, int top, int ratio)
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
            atn = getAsin(0, 64, b * 256 / a);
         else if(b == 0)
            atn = 0;
         else
            atn = 256 - getAsin(0, 64, -(b * 256) / a);
      } else if(a == 0){
         if(b > 0)
            atn = 64;
         else if(b == 0)
            atn = 0;
         else
            atn = 192;
      } else {
         if(b > 0)
            atn = 128 - getAsin(0, 64, -(b * 256) / a);
         else if(b == 0)
            atn = 128;
         else
            atn = getAsin(128, 192, b * 256 / a);
      }
      return atn;
   }

   // Integer square root using a lookup table.
   private static int random3(int i) {

      if (i >= 65536) {

         if (i >= 16777216) {

            if (i >= 268435456) {

               if (i >= 1073741824) {
                  return (bonusTable[i >> 24] << 8);
               }
               return (bonusTable[i >> 22] << 7);
            }

            if (i >= 67108864) {
               return (bonusTable[i >> 20] << 6);
            }
            return (bonusTable[i >> 18] << 5);
         }

         if (i >= 1048576) {

            if (i >= 4194304) {
               return (bonusTable[i >> 16] << 4);
            }
            return (bonusTable[i >> 14] << 3);
         }

         if (i >= 262144) {
            return (bonusTable[i >> 12] << 2);
         }
         return (bonusTable[i >> 10] << 1);

      } else {

         if (i >= 256) {

            if (i >= 4096) {

               if (i >= 16384) {
                  return (bonusTable[i >> 8]);
               }
               return (bonusTable[i >> 6] >> 1);
            }

            if (i >= 1024) {
               return (bonusTable[i >> 4] >> 2);
            }
            return (bonusTable[i >> 2] >> 3);
         }

         if (i >= 0) {
            return (bonusTable[i] >> 4);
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

               resetState2();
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

   private static final void resetState2() {

      helpState = 0;
      choiceCount = 0;
      dirty = false;
      baseX = 0;
      drawCursorAnimation();
      resetDialogState();
      resetSlots2();
      setSlots2();
      hasNext = false;
   }

   /**
    * Offsets must match unpackState exactly. The byte casts keep only the low 8 bits, so a value
    * of 200 comes back as -56. Byte 140 is not written here.
    */
   private static final void packState(byte buffer[]) {
      buffer[0] = (byte) helpState;
      buffer[1] = (byte) choiceCount;
      saveProgress(buffer, 2);
      saveOptions(buffer, 64);
      saveRecords(buffer, 69);
      saveStats(buffer, 125);
      buffer[138] = (byte) (hasNext ? 1 : 0);
      buffer[139] = (byte) savedMusic;
   }

   private static final void unpackState(byte buffer[]) {
      helpState = buffer[0];
      choiceCount = buffer[1];
      loadProgress(buffer, 2);
      loadOptions(buffer, 64);
      loadRecords(buffer, 69);
      loadStats(buffer, 125);
      hasNext = buffer[138] == 1;
      savedMusic = buffer[139];
   }

   // A second press of the same key within 4 frames is not reported as new.
   private static void updateKeys() {
      // newKeys keeps only bits that are down now but were not down at the previous call.
      newKeys = ~prevKeys & keyState;
      prevKeys = keyState;
      keyCount++;
      // coinTotal holds the last recorded press, and keyCount counts calls since then. For
      // example, press A at call 0 is recorded. If A is pressed again at call 2, keyCount is 2
      // with the same bits, so coinTotal is cleared and the next press of A is recorded again.
      if (newKeys != 0
            && (coinTotal == 0 || (keyCount >= 4 || coinTotal != newKeys))) {
         keyCount = 0;
         coinTotal = newKeys;
      } else if (newKeys != 0
            && (keyCount < 4 && coinTotal == newKeys)) {
         coinTotal = 0;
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
      is = new DataInputStream("".getClass().getResourceAsStream(fileName));
      try {
         readByte(); // skip the leading byte
      } catch (Exception e) {
      }
   }

   private static void closeStream() {
      if (is != null) {
         chunkOffsets = null;
         try {
            is.close();
         } catch (Exception e) {
         }
         is = null;
      }
   }

   private static void readChunkTable() throws Exception {
      loopi = 0;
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
         is.readByte();
      }
   }

   /**
    * The skip is relative to the current position, so it is correct only right after
    * readChunkTable.
    */
   private static void seekChunk(int index) throws Exception {
      skipBytes(chunkOffsets[index]);
      loopi = index;
   }

   /**
    * chunkIndex must be below loadCount, or the read passes the table's end.
    */
   private static int chunkSize(int chunkIndex) {
      return chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex];
   }

   private static byte readByte() throws Exception {
      return is.readByte();
   }

   private static void readFully(byte[] dst) throws Exception {
      is.read(dst);
   }

   private static short readShort() throws Exception {
      return is.readShort();
   }

   private static int readInt() throws Exception {
      return is.readInt();
   }

   private static String[] f_readUTF(int num)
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
            TextArray[i] = is.readUTF();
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
         if((s = ((MIDlet)GloftMBO3.midlet).getAppProperty("MIDlet-Version")) == null)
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
         players[4] = Manager.createPlayer(bais, "audio/midi");
         players[4].addPlayerListener(instance);
         players[4].realize();
         bais.close();
      } catch (Exception e) {
      }
   }

   private static void loadMusic() {
      try {
         openResource("/9.pak");
         readChunkTable();

         players = new Player[5];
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
                  players[i] = Manager.createPlayer(is, "audio/midi");
                  players[i].addPlayerListener(instance);
                  players[i].realize();
                  is.close();
               }
            }
         }
         lastCommand = -1;
      } catch (Exception e) {
      }
   }

   private static boolean playSound(int i) {
      int i1 = i;
      // Tracks 0 to 2 need isInfoVisible, tracks 3 and up need highSoundsReady, and negative
      // indices are refused.
      if ((!isInfoVisible) && i1 < 3)
      {
         return false;
      }
      if(!highSoundsReady && i1 > 2)
         return false;
      if(i1 < 0)
         return false;
      // Unless idleStartTime is -2, a playing track 0 blocks every other request until it ends.
      if(idleStartTime != -2L) {
         if(lastCommand == 0 && i1 != 0)
            return false;
      }
      if(i1 == 0 || i1 == 1)
         stopSound(lastCommand);
      // Slot 4 is closed through stopSound before being rebuilt for the new track.
      if(i1 >= 4) {
         if(lastCommand >= 0)
            stopSound(lastCommand);
         createMusicPlayer(i1);
         try {
            Thread.sleep(50L);
            players[4].start();
            lastCommand = i1;
         } catch(Exception e) {
            return false;
         }
      } else {
         if(players[i1] == null)
            return false;
         if(lastCommand >= 0)
            stopSound(lastCommand);
         try {
            // Track 0 restarts from the beginning and stamps idleStartTime with the start time.
            if (i1 == 0){
               idleStartTime = System.currentTimeMillis();
               players[i1].setMediaTime(0L);
            }
            players[i1].start();
            lastCommand = i1;
         } catch(Exception e){
            return false;
         }
      }
      if(lastCommand == 5)
         idleStartTime = 0L;
      return true;
   }

   /**
    * Maps tracks 4 and up to slot 4. A stopped player is PREFETCHED, so after stop it is also
    * deallocated. Only slot 4 is closed and nulled. The fixed slots stay realized for reuse. An
    * empty slot returns early and leaves lastCommand unchanged.
    */
   private static void stopSound(int i) {
      if(i < 0)
         return;

      try {
         int i1 = i >= 4 ? 4 : i;
         if(players[i1] == null) {
            return;
         }
         // 400 = STARTED
         if(players[i1].getState() == 400)
            try {
               players[i1].stop();
            } catch(Exception e) {
            }
         // 300 = PREFETCHED
         if (players[i1].getState() == 300)
            try {
               players[i1].deallocate();
            } catch (Exception e) {
            }
         if (i >= 4) {
            try {
               players[i1].close();
            } catch (Exception e) {
            }
            players[i1] = null;
         }
      } catch (Exception e) {
      }

      lastCommand = -1;
   }

   /**
    * Leaves players null, so loadMusic must run again before any playback.
    */
   private static void releaseAllPlayers() {

      for (int i = 0; i < players.length; i++) {
         if (players[i] != null) {
            try {
               players[i].close();
            } catch (Exception e) {
            }
            players[i] = null;
         }
      }

      players = null;
   }


   /**
    * Called by the media system. When any player ends or stops, lastCommand is cleared, so the
    * next playSound stops nothing.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      try {

         if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)
            {
            lastCommand = -1;
            }
      } catch (Exception e) {
      }
   }
}
