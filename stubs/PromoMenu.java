import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's "more games" promotion service, which is not rebuilt. It shows a plain
 * screen with the message it was given and closes on select or back; it never asks the MIDlet to
 * open a link, so pendingUrl stays null.
 */
public final class PromoMenu
{
   public static String pendingUrl = null;

   private static boolean ready = false;
   private static String message = "";
   private static int width;
   private static int height;


   public static void init( MIDlet midlet, Canvas canvas, int w, int h, Object extra )
   {
      width = w;
      height = h;
      ready = true;
   }


   public static void setMessage( String text, int flags )
   {
      message = text;
   }


   public static boolean isReady()
   {
      return ready;
   }


   public static void paint( Graphics g )
   {
      g.setClip( 0, 0, width, height );
      g.setColor( 0x000000 );
      g.fillRect( 0, 0, width, height );
      g.setColor( 0xFFFFFF );
      g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
      if (message != null) {
         g.drawString( message, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE );
      }
   }


   /**
    * Actions: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back, 0 none. Returns true when
    * the screen closes.
    */
   public static boolean handleAction( int action )
   {
      return action == 25 || action == 26;
   }
}
