import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames grouped into animations, loaded from one .pak chunk; also the game's font.
 * The art is not shipped, so each frame is a plain rectangle of one colour, and text is drawn
 * with the MIDP system font in the colour of the selected palette.
 *
 * Chunk format: u8 palette count, then r, g, b per palette; u8 animation count, then per
 * animation u8 frame count and per frame u8 width, u8 height, s8 x offset, s8 y offset,
 * u8 duration in ticks, r, g, b.
 */
public final class Sprite
{
   static byte[] sharedBuffer;
   static Image frameImage;

   int spaceWidth;
   int charSpacing;

   private int[] paletteColors;
   private int palette;
   private int[] animStart;
   private int[] animFrames;
   private int[] frameW;
   private int[] frameH;
   private int[] frameX;
   private int[] frameY;
   private int[] frameTicks;
   private int[] frameColor;

   private static final Font FONT = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );


   final void load( byte[] data, int offset, int paletteRow, int paletteOffset )
   {
      int p = offset;
      int count = (p < data.length) ? (data[p++] & 0xff) : 0;
      paletteColors = new int[count];
      for (int i = 0; i < count; i++) {
         paletteColors[i] = ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff);
         p += 3;
      }

      int anims = (p < data.length) ? (data[p++] & 0xff) : 0;
      animStart = new int[anims];
      animFrames = new int[anims];
      int total = 0;
      int q = p;
      for (int a = 0; a < anims; a++) {
         int n = data[q] & 0xff;
         animStart[a] = total;
         animFrames[a] = n;
         total += n;
         q += 1 + n * 8;
      }

      frameW = new int[total];
      frameH = new int[total];
      frameX = new int[total];
      frameY = new int[total];
      frameTicks = new int[total];
      frameColor = new int[total];
      int f = 0;
      for (int a = 0; a < anims; a++) {
         p++;
         for (int i = 0; i < animFrames[a]; i++, f++, p += 8) {
            frameW[f] = data[p] & 0xff;
            frameH[f] = data[p + 1] & 0xff;
            frameX[f] = data[p + 2];
            frameY[f] = data[p + 3];
            frameTicks[f] = data[p + 4] & 0xff;
            frameColor[f] = ((data[p + 5] & 0xff) << 16) | ((data[p + 6] & 0xff) << 8) | (data[p + 7] & 0xff);
         }
      }
      palette = 0;
   }


   /**
    * Frames are plain rectangles, so there is nothing to pre-render for a palette row.
    */
   final void buildPaletteCache( int row )
   {
   }


   final void release()
   {
      animStart = null;
      animFrames = null;
      frameW = null;
      frameH = null;
      frameX = null;
      frameY = null;
      frameTicks = null;
      frameColor = null;
   }


   /**
    * The left edge of a box w wide placed at x by a MIDP anchor.
    */
   private static int left( int x, int w, int anchor )
   {
      if ((anchor & Graphics.HCENTER) != 0) {
         return x - w / 2;
      }
      return ((anchor & Graphics.RIGHT) != 0) ? x - w : x;
   }


   /**
    * The top edge of a box h high placed at y by a MIDP anchor; VCENTER, which MIDP refuses for
    * text, centres it, and BASELINE counts as BOTTOM.
    */
   private static int top( int y, int h, int anchor )
   {
      if ((anchor & Graphics.VCENTER) != 0) {
         return y - h / 2;
      }
      return ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) ? y - h : y;
   }


   /**
    * Copies a region of an image placed by a MIDP anchor, clipped to the image's bounds.
    */
   static void drawRegion( Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int anchor, boolean flag )
   {
      x = left( x, w, anchor );
      y = top( y, h, anchor );
      if (srcX < 0) {
         x -= srcX;
         w += srcX;
         srcX = 0;
      }
      if (srcY < 0) {
         y -= srcY;
         h += srcY;
         srcY = 0;
      }
      w = Math.min( w, img.getWidth() - srcX );
      h = Math.min( h, img.getHeight() - srcY );
      if (w <= 0 || h <= 0) {
         return;
      }
      g.drawRegion( img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT );
   }


   final void paintFrame( Graphics g, int anim, int frame, int x, int y, int flags, int a, int b )
   {
      if (animStart == null || anim < 0 || anim >= animStart.length || frame < 0 || frame >= animFrames[anim]) {
         return;
      }
      int f = animStart[anim] + frame;
      if (frameW[f] == 0 || frameH[f] == 0) {
         return;
      }
      // flags bit 0 mirrors the frame around x
      int left = ((flags & 1) != 0) ? x - frameX[f] - frameW[f] : x + frameX[f];
      g.setColor( frameColor[f] );
      g.fillRect( left, y + frameY[f], frameW[f], frameH[f] );
   }


   final int frameCount( int anim )
   {
      if (animFrames == null || anim < 0 || anim >= animFrames.length || animFrames[anim] == 0) {
         return 1;
      }
      return animFrames[anim];
   }


   final int frameDuration( int anim, int frame )
   {
      if (animFrames == null || anim < 0 || anim >= animFrames.length || frame < 0 || frame >= animFrames[anim]) {
         return 1;
      }
      return frameTicks[animStart[anim] + frame];
   }


   final int frameIndexOf( int anim, int frame )
   {
      if (animStart == null || anim < 0 || anim >= animStart.length) {
         return -1;
      }
      return animStart[anim] + frame;
   }


   final int widthOf( int frameIndex, int which )
   {
      if (frameW == null || frameIndex < 0 || frameIndex >= frameW.length) {
         return 0;
      }
      return frameW[frameIndex];
   }


   final void setPalette( int n )
   {
      palette = n;
   }


   /**
    * Text is drawn whole each time, so there is nothing to keep.
    */
   final void setText( String s )
   {
   }


   private int textColor()
   {
      if (paletteColors == null || palette < 0 || palette >= paletteColors.length) {
         return 0xFFFFFF;
      }
      return paletteColors[palette];
   }


   /**
    * Draws one line placed by the anchor.
    */
   final void drawString( Graphics g, String s, int x, int y, int anchor )
   {
      if (s == null) {
         return;
      }
      int w = FONT.stringWidth( s );
      int h = FONT.getHeight();
      x = left( x, w, anchor );
      y = top( y, h, anchor );
      g.setFont( FONT );
      g.setColor( textColor() );
      g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
   }


   private static String[] wrap( String s, int width )
   {
      Vector lines = new Vector();
      int len = s.length();
      int start = 0;
      while (start < len) {
         int end = start;
         int cut = -1;
         while (end < len && s.charAt( end ) != '\n') {
            if (s.charAt( end ) == ' ') {
               cut = end;
            }
            if (end > start && FONT.substringWidth( s, start, end + 1 - start ) > width) {
               break;
            }
            end++;
         }
         // a line too wide breaks at its last space, or mid-word when it has none
         if (end < len && s.charAt( end ) != '\n' && cut > start) {
            end = cut;
         }
         lines.addElement( s.substring( start, end ).trim() );
         start = (end < len && (s.charAt( end ) == ' ' || s.charAt( end ) == '\n')) ? end + 1 : end;
      }
      String[] out = new String[Math.max( 1, lines.size() )];
      out[0] = "";
      lines.copyInto( out );
      return out;
   }


   final int getTextHeight( String s, int width )
   {
      if (s == null) {
         return 0;
      }
      return wrap( s, width ).length * FONT.getHeight();
   }


   /**
    * Word-wraps the text to the width and places the block by the anchor; each line is aligned
    * by the anchor's horizontal bits.
    */
   final void drawText( Graphics g, String s, int x, int y, int width, int anchor )
   {
      if (s == null) {
         return;
      }
      String[] lines = wrap( s, width );
      int h = FONT.getHeight();
      y = top( y, lines.length * h, anchor );
      int lineAnchor = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
      for (int i = 0; i < lines.length; i++) {
         drawString( g, lines[i], x, y + i * h, lineAnchor );
      }
   }
}
