/**
 * Type 4 goal cell completed by Board.activateType4 once the reported value reaches timer. Its
 * label puts timer into the XXXX placeholder of text 267.
 */
final class TimerCell extends Cell
{
   public int timer;


   public TimerCell()
   {
      super();
   }


   public TimerCell( int time )
   {
      super( 4, 1 );
      timer = time;
   }


   public final String label()
   {
      String msg = new String( GameCanvas.texts[267] );
      String tim = new StringBuffer().append( "" ).append( timer ).toString();

      if( msg.indexOf( "XXXX" ) >= 0 )
         msg = GameCanvas.replace( msg, "XXXX", tim );

      return msg;
   }


}
