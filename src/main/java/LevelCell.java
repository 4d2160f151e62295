/**
 * Type 7 goal cell, at level 2 by default, which Board.activateType7 completes at that level or
 * higher; its label comes from text 272.
 */
final class LevelCell extends Cell
{
   public int level = 2;


   public LevelCell()
   {
      super( 7, 2 );
   }


   public final String label()
   {
      String msg = new String( GameCanvas.texts[272] );
      String lev = new StringBuffer().append( "" ).append( level ).toString();

      if( msg.indexOf( "XXXX" ) >= 0 )
         msg = GameCanvas.replace( msg, "XXXX", lev );

      return msg;
   }

}
