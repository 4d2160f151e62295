/*
 * Sends one text message on a background thread and records the outcome in SmsGame's settings. The
 * destination is the custom number when one is set, otherwise column 11 of the selected row of
 * numberTable; with neither, it stores "0" under the first setting key, reports -1 and returns. A
 * successful send stores "1" plus the code, value and text under keys 1, 2 and 5. A
 * SecurityException reports -9 and any other failure -1, each storing "0".
 */
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends java.lang.Thread {
   public final void run()
   {
      try
      {
         String tel;

         if( !SmsGame.customNumber().equals( "" ) )
            tel = new StringBuffer().append( "sms://" ).append( SmsGame.customNumber() ).toString();
         else if( SmsGame.selectedRow() != -1 )
            tel = new StringBuffer().append( "sms://" ).append( SmsGame.numberTable()[SmsGame.selectedRow()][11] ).toString();
         else
         {
            // This early return skips the closing block, so onSendFinished is called here, before
            // the -1 result is set.
            SmsGame.setSent( false );
            SmsGame.saveSetting( SmsGame.settingKeys[0], "0" );
            SmsGame.settingsChanged = true;
            SmsGame.onSendFinished();
            SmsGame.setResult( (-1) );
            return;
         }

         SmsGame.connection = (MessageConnection)Connector.open( tel );

         TextMessage txtMessage;
         txtMessage = (TextMessage)SmsGame.connection.newMessage( MessageConnection.TEXT_MESSAGE );
         txtMessage.setPayloadText( SmsGame.messageText() );

         // An interruption of this pause is ignored and the send goes ahead.
         try
         {
            Thread.sleep( 200 );
         }
         catch( Exception ex )
         {

         }

         SmsGame.connection.send( txtMessage );

         SmsGame.setSent( true );
         SmsGame.saveSetting( SmsGame.settingKeys[0], "1" );
         SmsGame.settingsChanged = true;



         SmsGame.saveSetting( SmsGame.settingKeys[1], SmsGame.lastCode() );
         SmsGame.saveSetting( SmsGame.settingKeys[2], String.valueOf( SmsGame.lastValue ) );
         SmsGame.saveSetting( SmsGame.settingKeys[5], SmsGame.lastText );

         try
         {
            Thread.sleep( 100 );
         }
         catch( Exception ex )
         {

         }



      }
      catch( SecurityException e )
      {
         SmsGame.setSent( false );
         SmsGame.saveSetting( SmsGame.settingKeys[0], "0" );
         SmsGame.settingsChanged = true;
         SmsGame.setResult( (-9) );

      }
      catch( Throwable e )
      {
         SmsGame.setSent( false );
         SmsGame.saveSetting( SmsGame.settingKeys[0], "0" );
         SmsGame.settingsChanged = true;
         SmsGame.setResult( (-1) );

      }

      try
      {
         // Runs after both success and failure; errors while closing are ignored.
         if( SmsGame.connection != null )
            ((Connection)SmsGame.connection).close();
      }
      catch( Exception ex1 )
      {
      }


      SmsGame.onSendFinished();
   }

}
