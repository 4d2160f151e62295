import javax.microedition.lcdui.Graphics;

/**
 * Lightweight animated sprite backed by a shared Sprite definition.
 */
public final class AnimatedSprite
{
   /**
    * Copies of this sprite come from a fixed pool of POOL_SIZE instances that is shared by all
    * sprites.
    */
   Sprite frameSet;
   int sequence;
   private int frameIndex;
   private int frameTicks;
   private int flags;
   short[] coords;

   private static final int FLAG_HFLIP = 0x0001;
   static final int FLAG_ENDED = 0x0002;
   private static final int FLAG_LOOPING = 0x0004;
   private static final int FLAG_HIDDEN = 0x0008;
   private static final int FLAG_AVAILABLE = 0x8000;

   private static final int POOL_SIZE = 10;
   static AnimatedSprite[] pool;
   static int poolIndex;
   static boolean paused = false;
   // set while the scene is redrawn behind the pause menu: draw without advancing
   static boolean redrawOnly = false;

   final void setFlags( int f )
   {
      flags |= f;
   }


   final void clearFlags( int f )
   {
      flags &= ~f;
   }


   final boolean hasFlag( int f )
   {
      return (flags & f) != 0;
   }


   public AnimatedSprite( Sprite sheet )
   {
      frameSet = sheet;
      setSequence( 0 );
   }


   public AnimatedSprite()
   {
      // default constructor used for pooled instances
   }


   public AnimatedSprite( int coordCount )
   {
      coords = new short[coordCount];
   }


   final void init( Sprite sheet, int seq, int baseFlags )
   {
      frameSet = sheet;
      flags = baseFlags;
      setSequence( seq );
   }


   /**
    * Pre-allocates a pool of sprites.
    */
   public static void initPool()
   {
      poolIndex = -1;
      pool = new AnimatedSprite[POOL_SIZE];
      for (int i = 0; i < POOL_SIZE; i++) {
         pool[i] = new AnimatedSprite();
         pool[i].setFlags( FLAG_AVAILABLE );
      }
   }


   /**
    * Acquires a sprite from the pool seeded with the same frames/sequence as the source.
    */
   public static AnimatedSprite acquire(
      AnimatedSprite source,
      boolean trackIndex
   )
   {
      AnimatedSprite s;
      if (pool != null) {
         int tries = 0;
         // Scans the ring from the slot after the last one handed out. If no slot has
         // FLAG_AVAILABLE, the scan stops after eleven steps and reinitialises that slot anyway.
         do {
            poolIndex++;
            poolIndex %= POOL_SIZE;
            s = pool[poolIndex];
         } while( (++tries <= POOL_SIZE) && (s.flags & FLAG_AVAILABLE) == 0 );
      }
      else {
         s = new AnimatedSprite();
      }

      // init replaces all flags, so the slot keeps FLAG_AVAILABLE only if the source had it.
      s.init( source.frameSet, source.sequence, source.flags );

      if (source.coords != null) {
         int len = source.coords.length;
         // The buffer only grows. A longer existing buffer keeps its old entries past len.
         if ((s.coords == null) || (s.coords.length < len)) {
            s.coords = new short[len];
         }
         System.arraycopy( source.coords, 0, s.coords, 0, len );
      }
      return (s);
   }


   final void setSequence( int seq )
   {
      clearFlags( FLAG_ENDED );

      sequence = seq;
      frameIndex = 0;
      // frameSet must already be set, so pooled sprites need init before any other use.
      frameTicks = frameSet.frameDuration( sequence, frameIndex );
      setFlags( FLAG_LOOPING );
   }


   final void update()
   {
      if (paused) {
         return;
      }

      // FLAG_ENDED is cleared on every unpaused update, so it stays set for only one update
      // after a sequence runs past its last frame.
      if (hasFlag( (FLAG_ENDED | FLAG_LOOPING) )) {
         clearFlags( FLAG_ENDED );
      }

      if (--frameTicks > 0) {
         return;
      }

      ++frameIndex;
      int seqCount = frameSet.frameCount( sequence );
      if (frameIndex >= seqCount) {
         setFlags( FLAG_ENDED );
         if (hasFlag( FLAG_LOOPING )) {
            frameIndex = 0;
         }
         else {
            --frameIndex;
         }
      }
      frameTicks = frameSet.frameDuration( sequence, frameIndex );

      // A zero-duration frame turns looping off, so the sequence then holds on its last frame.
      if (frameTicks == 0) {
         clearFlags( (FLAG_LOOPING) );
      }
   }


   final void render( Graphics g, int x, int y )
   {
      if (hasFlag( FLAG_HIDDEN )) {
         return;
      }

      int horizontal = hasFlag( FLAG_HFLIP ) ? 1 : 0;
      frameSet.paintFrame( g, sequence, frameIndex, x, y, horizontal, 0, 0 );
      // Animation advances once per render, after drawing, so its speed follows the draw rate.
      if (!redrawOnly) {
         update();
      }
   }


   /**
    * Renders using a specific sequence, swapping sequences when the request differs.
    */
   final void renderAt( Graphics g, int seq, int x, int y )
   {
      // Only a different sequence resets; requesting the current one keeps its progress.
      if (sequence != seq) {
         setSequence( seq );
      }

      render( g, x, y );
   }


   /**
    * Draws a specific frame from the underlying sprite sheet without altering animation state.
    */
   final void drawFrame(
      Graphics g,
      int seq,
      int frame,
      int x,
      int y
   )
   {
      frameSet.paintFrame( g, seq, frame, x, y, 0, 0, 0 );
   }


   final void drawFrame( Graphics g, int seq, int frame, int x, int y, int flags )
   {
      frameSet.paintFrame( g, seq, frame, x, y, flags, 0, 0 );
   }


   /**
    * Draws the first frame of sequence n without altering animation state.
    */
   final void drawFrame( Graphics g, int n, int x, int y )
   {
      frameSet.paintFrame( g, n, 0, x, y, 0, 0, 0 );
   }


   /**
    * Drops the pool.
    */
   public static void release()
   {
      pool = null;
      poolIndex = -1;
   }


   /**
    * Frees every pool entry.
    */
   public static void resetAll()
   {
      if (pool == null) {
         return;
      }
      for (int i = 0; i < POOL_SIZE; i++) {
         pool[i].setFlags( FLAG_AVAILABLE );
      }
   }


   /**
    * Renders each pool entry in use at its coords position and frees those that ran past
    * their last frame.
    */
   public static void updateAll()
   {
      if (pool == null) {
         return;
      }
      for (int i = 0; i < POOL_SIZE; i++) {
         AnimatedSprite s = pool[i];
         if (s.hasFlag( FLAG_AVAILABLE ) || s.frameSet == null) {
            continue;
         }
         s.render( GameCanvas.graphics, s.coords[0], s.coords[1] );
         if (s.hasFlag( FLAG_ENDED )) {
            s.setFlags( FLAG_AVAILABLE );
         }
      }
   }
}
