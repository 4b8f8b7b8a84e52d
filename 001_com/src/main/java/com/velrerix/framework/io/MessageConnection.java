/*
 * Runs a message link over a stream connection with two threads. The receive thread (this object's
 * run) polls the input and hands decoded messages to a GameState listener. The inner Sender drains
 * a shared queue to the output and writes keep-alive bytes when idle. Callers open the streams,
 * may exchange the handshake string, then start the threads; send needs the Sender that start
 * creates. Some message types, sent or received, end the session through the writer flag, the
 * static closed flag and GameLoop.linkClosed.
 */
package com.velrerix.framework.io;

import com.velrerix.seabattle.GameLoop;
import com.velrerix.seabattle.GameState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public final class MessageConnection implements Runnable
{

	private StreamConnection connection;
	
	/**
	 * Volatile because close3 and the receive thread clear it while the Sender thread loops on it.
	 */
	private volatile boolean writerActive;

	private DataInputStream input;
	private DataOutputStream output;
	
	private boolean running;
	
	private Thread receiveThread = null;
	
	private Sender sender;
	private GameState listener;

	/**
	 * The Sender removes the front message only after writing it, so a message whose write throws
	 * stays queued.
	 */
	Vector outQueue = new Vector();

	private class Sender implements Runnable
	{

		Thread thread = null;
		
		long lastWrite;
		
		Sender() 
		{
			setWriterActive( true );
			thread = new Thread( this );
			thread.start();
		}
		
		public final void enqueue( Message message )
		{
			outQueue.addElement( message );
		}
		
		public final void run()
		{
			Message message = null;
			
			try 
			{
				// What is queued is still written after the writer stops, such as the message 4
				// sent just before close3.
				while( isWriterActive() || outQueue.size() > 0 )
				{
					// while the flag is set, the queue is held back
					if( areWritesHeld() )
						continue;

					if( outQueue.size() > 0 )
					{
						synchronized( this )
						{
							do
							{
								message = ( Message )outQueue.elementAt( 0 );

								getOutput().write(message.toBytes());
								getOutput().flush();

								lastWrite = System.currentTimeMillis();

								outQueue.removeElementAt(0);
								
								// some outgoing messages end the session
								if( message.type == 6 && ( ( Byte )message.body ).byteValue() != 1 )
								{
									setWriterActive( false );
									
									closed = true;
								}
								else if( message.type == 2 )
								{
									// A type-2 body is an Object[] whose second element is a Byte;
									// -1 there ends the session.
									byte v_byte = ( ( Byte )( ( Object[] )message.body )[1] ).byteValue();
									if( v_byte == -1 )
									{
										setWriterActive( false );
										closed = true;
									}
								}
								else if( message.type == 12 )
								{
										setWriterActive( false );
										closed = true;
								}
								else if( message.type == 10 && !( ( Boolean )message.body ).booleanValue() )
								{
									setWriterActive( false );
									closed = true;
								}

							} while( outQueue.size() > 0 );
							// A session ended by this side counts as a closed link for the states
							// that wait on it (389, 391); no read here reports the peer's close.
							if( closed )
								GameLoop.linkClosed = true;
						}
					}
					else
					{
						// Example: with keep-alive enabled and the 20000 ms interval, an idle link
						// gets a keep-alive once more than 20 s pass since lastWrite, checked
						// every 50 ms while a listener is set.
						Thread.sleep( 50 );
						// keep-alive after a period without writes
						if( isKeepAliveEnabled() && ( System.currentTimeMillis() - lastWrite > getKeepAliveInterval() && getListener() != null ) )
						{
							getOutput().write( Message.keepAliveBytes );
							getOutput().flush();
							lastWrite = System.currentTimeMillis();
						}
					}
				}
			}
			catch( IOException e )
			{
				// IO failures report -4 and other failures report -3, the same codes open returns.
				if( getListener() != null )
					getListener().onConnectionError( -4 );
				
				setWriterActive( false );
			}
			catch( Exception e )
			{
				if( getListener() != null )
					getListener().onConnectionError( -3 );
			
				setWriterActive( false );
			}
		}
	
		public final void join()
		{
			try
			{
				thread.join();
			}
			catch( Exception e )
			{
			}
		}
		
	}

	/**
	 * Static, so it is shared by every connection; MessageCodec.readMessage reads it and start
	 * resets it.
	 */
	public static boolean closed = false;
	
	private static boolean writesHeld;
	
	private static boolean keepAliveEnabled = false;
	private static long keepAliveInterval = 20 * 1000;
	
	public static final void setWritesHeld( boolean b )
	{
		writesHeld = b;
	}

	public MessageConnection( StreamConnection conn )
	{
		this.connection = conn;
	}
	
	/**
	 * Returns 0 on success, -4 if opening a stream throws IOException, and -3 otherwise, including
	 * for a null listener.
	 */
	public final int open( GameState listener )
	{
		try
		{
			if( listener == null )
				throw new Exception( "MessageListener is null" );

			this.listener = listener;

			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();

			return 0;
		}
		catch( IOException e )
		{
			return -4;
		}
		catch( Exception e )
		{
			return -3;
		}
	}
	
	/**
	 * Events go to the listener stored by open; closed and linkClosed are reset after both threads
	 * start.
	 */
	public final int start( GameState listener )
	{
		try
		{
			running = true;
			
			sender = new Sender();
			
			receiveThread = new Thread( this );
			receiveThread.start();
			
			closed = false;
			GameLoop.linkClosed = false;
	
			return 0;
		}
		catch( Exception e )
		{
			return -3;
		}
	}

	/**
	 * Order matters here. The listener and running are cleared first, so the receive loop ends and
	 * no later callbacks fire, and then the reader is joined. Next the writer flag is cleared and
	 * the Sender joined, so queued messages drain before output is closed.
	 */
	public synchronized final void close3()
	{
		try
		{
			listener = null;
			running = false;
			
			if( input != null )
			{
				input.close();
				input = null;

			}

			if( receiveThread != null )
			{
				receiveThread.join();
				receiveThread = null;
			}

			setWriterActive( false );
			if( sender != null )
			{
				sender.join();
				
				output.close();
				output = null;
			}

			if( connection != null )
			{
				connection.close();
				connection = null;
			}
		}
		catch( Exception e )
		{
		}
		finally
		{
			// Repeats each close with its own catch, so a throw part way through still releases
			// what remains.
			try
			{
				if( input != null )
					input.close();
				input = null;
			}
			catch( Exception e ) {}

			try
			{
				if( output != null )
					output.close();
				output = null;
			}
			catch( Exception e ) {}

			try
			{
				if( connection != null )
					connection.close();
				connection = null;
			}
			catch( Exception e ) {}

			System.gc();
		}
	}

	public final void run()
	{
		Message message = null;
		
		while( running && listener != null )
		{
			try
			{
				// A null result means nothing was pending. Type 0, the keep-alive the Sender
				// writes, reaches no handler below.
				message = MessageCodec.readMessage( input );
			
				if( message != null )
				{
					// Session-ending messages are still delivered before the listener is dropped,
					// so the game sees the final message.
					if( message.type == 12 )
					{
						setWriterActive( false );
						running = false;
						
						listener.handleMessage(message);
						listener = null;

						GameLoop.linkClosed = true;
					}
					else if( message.type == 6 && ( ( Byte )message.body ).byteValue() != 1 )
					{
						setWriterActive( false );
						running = false;

						listener.handleMessage(message);

						listener = null;

						GameLoop.linkClosed = true;
					}
					else if( message.type == 2 )
					{
						byte a_byte = ( ( Byte )( ( Object[] )message.body )[1] ).byteValue();
						
						if( a_byte == -1 )
						{
							setWriterActive( false );
							running = false;
	
							listener.handleMessage(message);
							listener = null;
	
							GameLoop.linkClosed = true;
						}
						else
							listener.handleMessage(message);
					}
					else if( message.type == 10 )
					{
						// When false, this also marks the connection closed, and polling
						// continues.
						if( !( ( Boolean )message.body ).booleanValue() )
							closed = true;
						listener.handleMessage(message);
					}
					else if( message.type == 49 )
					{
						running = false;
							
						listener.handleMessage(message);
						listener = null;

						GameLoop.linkClosed = true;
					}
					else if( message.type != 0 )
						listener.handleMessage(message);
				}

				Thread.sleep(50);
			}
			catch( Exception e )
			{
				// Any decode or handler failure stops the reader and reports -3 if a listener
				// remains.
				running = false;
				if( listener != null )
					listener.onConnectionError( -3 );
			}
		}
	}

	public final void send( Message message )
	{
		sender.enqueue( message );
	}
	
	/**
	 * Uses the streams from open. Once start runs, the receive thread reads the same input and
	 * could take the reply. Fails on a mismatch or any exception.
	 */
	public final boolean handshake()
	{
		try
		{
			output.writeUTF( "2.0.0" );
			output.flush();
				
			if( !input.readUTF().equals( "2.0.0" ) )
				return false;
		}
		catch( Exception e ) { return false; }

		return true;
	}

	private final boolean setWriterActive( boolean b )
	{
		return writerActive = b;
	}
	
	private final boolean isWriterActive()
	{
		return writerActive;
	}
	
	private final static boolean areWritesHeld() 
	{
		return writesHeld;
	}
	
	private final DataOutputStream getOutput()
	{
		return output;
	}
	
	private final static boolean isKeepAliveEnabled()
	{
		return keepAliveEnabled;
	}

	private final static long getKeepAliveInterval()
	{
		return keepAliveInterval;
	}

	private final GameState getListener()
	{
		return listener;
	}
}
