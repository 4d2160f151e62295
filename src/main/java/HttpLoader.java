/*
 * Downloads one HTTP resource at a time on a worker thread and leaves the outcome in the public
 * fields. A call to start waits until busy is clear, drops the old result through reset and then
 * launches run on a new thread. run opens the connection, may write a form body, requires HTTP 200
 * and reads the body in 16-byte chunks into text and data. stop is the shared teardown: it marks
 * the request cancelled, closes the streams and the connection, and clears busy, and run's read
 * loop checks that flag to quit early. Callers poll busy and then failed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpLoader implements Runnable
{
  public HttpLoader()
  {
    thread = null;
    connection  = null;
    inputStream = null;
    outputStream = null;
    post = false;
    busy = false;
    cancelled =  false;
    failed = false;
  }

  /**
   * The cancelled flag makes repeat calls no-ops until start clears it, and synchronized keeps
   * calls from the caller and the worker apart. Each close has its own try, so a null or already
   * closed stream throws, is swallowed, and the later closes still run.
   */
  public final synchronized void stop()
  {
      if(!cancelled)
      {
        cancelled = true;

        if(connection != null)
        {
          try
          {
            synchronized(connection)
            {
              inputStream.close();
            }
          } catch(Exception e) { }

          try
          {
            synchronized(connection)
            {
              connection.close();
            }
          } catch(Exception e) { }

          try
          {
            synchronized(outputStream)
            {
              outputStream.close();
            }
          } catch(Exception e) { }

          outputStream = null;
        }

        inputStream = null;
        connection = null;
        busy = false;
        thread = null;

        System.gc();
      }
  }

  /**
   * stop does not touch text or data, so these two lines are what discard the previous result.
   */
  private void reset()
  {
    stop();
    text = null;
    data = null;
  }

  public final void start(String prefix, String suffix)
  {
    post = false;

    System.gc();

    // Polls every 50 ms until the earlier request's stop clears busy at the end of its teardown.
    while (busy)
    {
      try
      {
        synchronized(this)
        {
          wait(50L);
        }
      }
      catch(Exception e)
      {
      }
    }

    reset();
    busy = true;
    cancelled = false;
    url = prefix + suffix;

    // Waits for any earlier worker thread to end before a new one is created.
    if(thread != null)
    {
      try
      {
        thread.join();
      }
      catch(Exception e)
      {
      }
    }

    failed = false;

    thread= new Thread(this);
    thread.start();
  }

  public final void run()
  {
    // A missing url, or a POST with no body, fails at once without opening a connection.
    if(url == null)
    {
      stop();
      failed = true;
      busy = false;
    }
    else if( post && postBody == null )
    {
      stop();
      failed = true;
      busy = false;
    }
    else
    {
      // Bytes read per call; the zeroing and trimming below depend on this size.
      byte chunkSize = 16;

      try
      {
        failed = false;

        if(cancelled)
        {
          busy = false;
        }
        else
        {
          // A POST body needs READ_WRITE.
          HttpConnection opened = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
          connection = opened;

          // A stop that ran while the connection was being opened had nothing to close.
          if(cancelled)
          {
            opened.close();
            return;
          }

          if(post)
          {
            connection.setRequestMethod(HttpConnection.POST);
          }
          else
          {
            connection.setRequestMethod(HttpConnection.GET);
          }

          connection.setRequestProperty("Connection", "close");

          if(userAgent != null)
          {
            connection.setRequestProperty("User-Agent", userAgent);
          }

          if(post)
          {
              connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              String s = "b=" + postBody;
              connection.setRequestProperty("Content-Length", String.valueOf(s.length()));
              outputStream = connection.openOutputStream();
              outputStream.write(s.getBytes(), 0, s.length());
              outputStream.flush();
          }

          int responseCode = connection.getResponseCode();

          if(responseCode != HttpConnection.HTTP_OK)
          {
              stop();
              failed = true;
              busy = false;
          }
          else
          {
            if(cancelled)
            {
              busy = false;
            }
            else
            {
              // Locks the same connection object that stop locks around its closes, so opening the
              // input stream and closing it can't overlap.
              synchronized(connection)
              {
                inputStream = connection.openInputStream();
              }

              Thread.yield();

              ByteArrayOutputStream buffer = new ByteArrayOutputStream();

              byte chunk[] = new byte[chunkSize];

              int offset = 0;

              int count;

              int expected = 0;

              // Take the expected size of the result from the reported content length
              if(Settings.fixedLengthDownload)
              {
                count = (int)connection.getLength();

                if(count > 0)
                {
                  expected = count;
                }
              }

              int last = 0;

              count = 0;

              while(count != -1)
              {
                if(cancelled)
                {
                  busy = false;
                  return;
                }

                // Zeroing the chunk before each read lets the trim below treat bytes that weren't
                // filled as padding.
                for(last = 0; last < chunkSize; last++)
                {
                   chunk[last] = 0;
                }

                count = inputStream.read(chunk, 0, chunkSize);

                if(count == -1)
                {
                  break;
                }

                // Trailing zero bytes of each chunk are dropped
                if( !Settings.fixedLengthDownload )
                {
                  // In this mode count is ignored and length runs up to the last non-zero byte.
                  // For example, 16 bytes ending in three zeros give last 12 and length 13, and an
                  // all-zero chunk gives length 0.
                  for (last = chunkSize - 1; (last >= 0 && chunk[last] == 0); last--);
                }

                  int length = count;

                if( !Settings.fixedLengthDownload )
                {
                  length = last + 1;
                }

                if( !Settings.fixedLengthDownload )
                {
                  buffer.write(chunk, 0, length);
                }
                else
                {
                  // A chunk is kept only if it fits within expected. With expected 40 and offset
                  // 32, a 16-byte chunk is dropped. With no reported length, expected stays 0,
                  // nothing is kept and data stays null.
                  if(length > 0)
                  {
                    if(offset + length <= expected)
                    {
                      buffer.write(chunk, 0, length);
                      offset += length;
                    }
                  }
                }
              }

              // Only this mode fills text; the fixed-length mode sets only data.
              if( !Settings.fixedLengthDownload )
              {
                text = buffer.toString();
                data = buffer.toByteArray();
              }
              else if(expected > 0)
              {
                data = buffer.toByteArray();
              }
            }
          }
        }
      }

      catch(Exception e)
      {
          // busy is left to the stop below, which clears it after the clean-up, so a new start
          // can't begin before this worker is done.
          failed = true;
      }

      finally
      {
          // Runs after success as well, which is what clears busy; the result fields survive
          // because stop leaves them alone.
          stop();
      }
    }
  }

  private Thread thread;
  private String url;
  private String postBody;
  private HttpConnection connection;
  private InputStream inputStream;
  private OutputStream outputStream;

  public String text;
  public byte data[];

  private boolean post;
  /**
   * Set by start and cleared by stop; callers poll it to see when a request has ended.
   */
  public boolean busy;
  private boolean cancelled;
  public boolean failed;

  /**
   * Shared by every loader; while it is null no User-Agent header is sent.
   */
  public static String userAgent = null;
}
