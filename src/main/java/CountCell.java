/**
 * Goal cell built with type code 0. Its label is text 266, with the XXXX placeholder replaced by
 * the stored amount when that placeholder is present.
 */
final class CountCell extends Cell
{
   private int amount;


   public CountCell()
   {
      super();
   }


   public CountCell( int initialAmount )
   {
      super( 0, 2 );
      amount = initialAmount;
   }


   public final String label()
   {
      String msg = new String( GameCanvas.texts[266] );
      String cnt = new StringBuffer().append( "" ).append( amount ).toString();

      if( msg.indexOf( "XXXX" ) >= 0 )
         msg = GameCanvas.replace( msg, "XXXX", cnt );

      return msg;

   }

}
