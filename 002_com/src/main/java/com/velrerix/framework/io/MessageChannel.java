/*
 * Runs a message link over one stream connection with two threads: a reader that decodes incoming
 * messages with ValueCodec and passes each non-heartbeat message to the ServiceCallback, and an
 * inner Writer that drains a shared outgoing queue and writes a heartbeat when idle. The calls go
 * in this order: open (streams and listener), then handshake if used, then start (threads), then
 * send. close stops both threads. Errors on either thread reach the listener as onError(-4) for
 * I/O failures and onError(-3) for anything else. The paused flag and the heartbeat settings are
 * static, so they act on every channel at once.
 */
package com.velrerix.framework.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public class MessageChannel implements Runnable
{
  private StreamConnection connection;
  private DataInputStream input;
  private DataOutputStream output;
  private boolean listening;
  private boolean threadActive;
  private Thread readThread = null;
  private Writer writer;
  private ServiceCallback listener;
  /**
   * Queue shared between send() and the Writer thread. The Writer writes element 0 and removes it
   * only after the write, so a message whose write fails stays queued.
   */
  Vector outgoing = new Vector();
  /**
   * Static, so pausing stops writing on every channel, heartbeats included, while messages keep
   * queuing.
   */
  private static boolean paused = false;
  private static boolean heartbeatEnabled = true;
  /**
   * Milliseconds of write silence before the Writer sends a heartbeat.
   */
  private static long heartbeatInterval = 30000L;

  public MessageChannel(StreamConnection paramStreamConnection)
  {
    connection = paramStreamConnection;
  }

  public static void setPaused(boolean paramBoolean)
  {
    paused = paramBoolean;
  }

  /**
   * Returns 0 on success, -3 for a null callback and -4 if a stream cannot be opened. The listener
   * is stored before the streams open, so it stays set even when -4 is returned.
   */
  public int open(ServiceCallback paramServiceCallback)
  {
    try
    {
      if (paramServiceCallback == null) {
        throw new Exception("MessageListener is null");
      }
      listener = paramServiceCallback;
      
      input = connection.openDataInputStream();
      output = connection.openDataOutputStream();
    }
    catch (IOException localIOException)
    {
      return -4;
    }
    catch (Exception localException)
    {
      return -3;
    }
    
    return 0;
  }

  /**
   * Starts the Writer thread, whose constructor marks threadActive, and the reader thread that
   * runs run(). Must follow open() and, when used, handshake(), because from here on the reader
   * consumes the input stream.
   */
  public int start(ServiceCallback paramServiceCallback)
  {
    try
    {
    	listening = true;
      writer = new Writer();
      readThread = new Thread(this);
      readThread.start();
    }
    catch (Exception localException)
    {
      return -3;
    }
    return 0;
  }

  public synchronized void close()
  {
    try
    {
    	// Clearing the listener first keeps both threads from reporting the errors that the
    	// closing streams provoke.
    	listener = null; 
    	listening = false;
        if (input != null) {
          input.close();
          input = null;
        }
      // With threadActive false, the Writer leaves its loop once the queue is empty. awaitStop
      // joins it before output is closed, so those last writes are not cut off.
      this.threadActive = false;
        if (writer != null) {
          writer.awaitStop();
          output.close();
          output = null;
        }
        if (connection != null)
        {
          connection.close();
	      connection = null;
        }
      // joined once the connection is closed: a read that closing the input leaves blocked
      // (BlueCove's emulator) ends only then
      if (readThread != null) {
    	  readThread.join();
    	  readThread = null;
      } 
    }
    catch (Exception localException)
    {
    }
    finally
    {
	      // Closes any stream or connection still set, which only happens when the steps above
	      // stopped with an exception.
	      try {
	        if (input != null){
	          input.close();
	        }
	        input = null;
	      } catch (Exception e) {
	      }
		      
  	   	      try {
  	        if (output != null) {
  	          output.close();
  	        }
  	        output = null;
  	      }
  	      catch (Exception e1){
  	      }
	      try {
	        if (connection != null) {
	          connection.close();
	        }
	        connection = null;
	      }
	      catch (Exception e2) {
	      }
	      System.gc();
    }
    
  }

  /**
   * Reader loop: decode blocks until a whole message has arrived, and the loop ends as soon as
   * listening is cleared or the listener is removed. A failure stops the loop and is reported
   * once, unless close() has already removed the listener.
   */
  public void run()
  {
    while ((this.listening) && (listener != null))
    {
    	
      try
      {
    	  Message localObject = ValueCodec.decode(input);
        // type 0 is the heartbeat and is not dispatched
        if (localObject.getType() != 0) {
          // Checked again because close() can clear the listener while decode was blocked.
          if (listener == null)
          {
          	listening = false;
          	return;         
          }
          	
          listener.onMessage(localObject);
        }
        Thread.sleep(50L);
      }
      catch (IOException localIOException)
      {
    	listening = false;
        if (listener != null){
        	listener.onError(-4);
        }
      }
      catch (Exception localException)
      {
        listening = false;
        if (listener != null)
          listener.onError(-3);
         }
    }
  }

  /**
   * Only queues the message; the Writer thread does the write. start() must have run first, since
   * writer is created there.
   */
  public void send(Message paramMessage)
  {
    	  writer.enqueue(paramMessage);
  }

  // Exchanges protocol versions; a peer answering "1", or one that closes or fails first, is rejected.
  public boolean handshake()
  {
    try
    {
      String str1 = "2.0.0";
      // Reads input directly, so it has to run before start() creates the reader thread on the
      // same stream.
      output.writeUTF(str1);
      output.flush();

      String str2 = input.readUTF();
      if (str2.equals("2.0.0"))
        return true;
      if (str2.equals("1"))
      {
        return false;
      }
    }
    catch (Exception localException){
    	return false;
    }
    return true;
  }

  /**
   * Static accessors that let the inner Writer read and set the channel's state. The setter
   * returns the value it was given.
   */
  static boolean setThreadActive(MessageChannel paramMessageChannel, boolean paramBoolean)
  {
    paramMessageChannel.threadActive = paramBoolean;
    return paramBoolean;
  }

  static boolean isThreadActive(MessageChannel paramMessageChannel)
  {
    return paramMessageChannel.threadActive;
  }

  static boolean isPaused()
  {
    return paused;
  }

  static DataOutputStream getOutput(MessageChannel paramMessageChannel)
  {
    return paramMessageChannel.output;
  }

  static boolean isHeartbeatEnabled()
  {
    return heartbeatEnabled;
  }

  static long getHeartbeatInterval()
  {
    return heartbeatInterval;
  }

  static ServiceCallback getListener(MessageChannel paramMessageChannel)
  {
    return paramMessageChannel.listener;
  }

  // Sends queued messages and writes a heartbeat after a period without traffic.
  private class Writer
    implements Runnable
  {
    Thread thread = null;
    /**
     * Zero until the first write, so the first idle pass sends a heartbeat at once when a listener
     * is set, because currentTimeMillis minus 0 exceeds 30000.
     */
    long lastSent;
    
    private final MessageChannel owner;
    
    Writer()
    {
    	owner = MessageChannel.this;
    	
      thread = null;
      // Marks the channel active before the thread starts, so the first check in the run loop
      // passes.
      MessageChannel.setThreadActive(owner, true);
      thread = new Thread(this);
      thread.start();
    }

    public void enqueue(Message paramMessage)
    {
      	owner.outgoing.addElement(paramMessage);
    }

    public void run()
    {
      Object localObject = null;
      try
      {
        // what is queued is still written after close stops the writer (the quit message 2)
        while (MessageChannel.isThreadActive(owner) || owner.outgoing.size() > 0)
        {
          if (!MessageChannel.isPaused())
          {
            if (owner.outgoing.size() > 0)
            {
            	// Drains the whole queue in one pass, flushing after each message.
            	synchronized (this) {                	
                    do {
                      localObject = owner.outgoing.elementAt(0);
                        MessageChannel.getOutput(owner).write(((Message)localObject).toBytes());
                        MessageChannel.getOutput(owner).flush();
                        lastSent = System.currentTimeMillis();
                      owner.outgoing.removeElementAt(0);
                    } while (owner.outgoing.size() > 0);
 
                  }
            }else {
              Thread.sleep(50L);
              // Sleeps 50 ms per idle pass. A heartbeat goes out only when heartbeats are enabled,
              // a listener is set and more than heartbeatInterval ms have passed since the last
              // write, e.g. lastSent 100000 and now 130001.
              if ((!MessageChannel.isHeartbeatEnabled()) || (System.currentTimeMillis() - lastSent <= MessageChannel.getHeartbeatInterval()) || (MessageChannel.getListener(owner) == null)) continue;
	              MessageChannel.getOutput(owner).write(Message.heartbeat);   
	              MessageChannel.getOutput(owner).flush();
	              lastSent = System.currentTimeMillis();
            }
          }
        }
      }
      catch (IOException localIOException2)
      {
        if (MessageChannel.getListener(owner) != null) {
          MessageChannel.getListener(owner).onError(-4);
        }
        // The thread ends here either way; threadActive is cleared so the channel state matches.
        MessageChannel.setThreadActive(owner, false);
      }
      catch (Exception localException2)
      {
        if (MessageChannel.getListener(owner) != null)
          MessageChannel.getListener(owner).onError(-3);
        MessageChannel.setThreadActive(owner, false);
      }
    }

    /**
     * Blocks until the Writer thread ends, which needs either threadActive false with an empty
     * queue, or an error.
     */
    public void awaitStop()
    {
      try
      {
	thread.join();
      }
      catch (Exception localException)
      {
      }
    }
  }
}
