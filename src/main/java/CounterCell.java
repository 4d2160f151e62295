/**
 * Type 5 goal cell read by Board.activateType5, which completes it when its count is at most the
 * reported value. Its label fills text 271 with count for XXXX and limit for YYYY.
 */
final class CounterCell extends Cell
{
   public int count;
   private int limit;


   public CounterCell()
   {
      super();
   }


   public CounterCell( int cnt, int lim )
   {
      super( 5, 2 );
      count = cnt;
      limit = lim;
   }


   public final String label()
   {
      String msg = new String( GameCanvas.texts[271] );

      String cnt = new StringBuffer().append( "" ).append( count ).toString();
      if( msg.indexOf( "XXXX" ) >= 0 )
         msg = GameCanvas.replace( msg, "XXXX", cnt );

      String lim = new StringBuffer().append( "" ).append( limit ).toString();
      if( msg.indexOf( "YYYY" ) >= 0 )
         msg = GameCanvas.replace( msg, "YYYY", lim );

      return msg;
   }

}
