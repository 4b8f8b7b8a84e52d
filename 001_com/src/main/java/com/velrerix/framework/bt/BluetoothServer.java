/*
 * Accepts one incoming Bluetooth serial-port connection and hands it to a GameLoop listener. All
 * state is static: create refuses a new instance while running is 1, open registers the service
 * under the given UUID and starts a thread on run, and run blocks in acceptAndOpen until a client
 * connects. close2 closes the notifier and resets the state; run calls it when it ends, and open
 * calls it on errors.
 */
package com.velrerix.framework.bt;

import com.velrerix.framework.io.MessageConnection;
import com.velrerix.seabattle.AppInfo;
import com.velrerix.seabattle.GameLoop;
import com.velrerix.seabattle.GameLoop2;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer implements Runnable
{
	private static StreamConnectionNotifier notifier = null;
    private static GameLoop listener = null;
    private static byte running = 0;
    
    private BluetoothServer()
    {
    }

    public static final synchronized BluetoothServer create( GameLoop listener )
        throws Exception
    {
        if( isRunning() )
        {
            throw new Exception( "BluetoothServer already running. Call destroy() on existing instance" );
        }
        else
        {
            BluetoothServer.listener = listener;
            return new BluetoothServer();
        }
    }

    public static final synchronized boolean isRunning()
    {
        if( running == 1 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final synchronized void open( GameLoop2 task, String guid )
    {
        try
        {   
            LocalDevice.getLocalDevice().setDiscoverable(
                DiscoveryAgent.GIAC );
            AppInfo.jsrVersion = LocalDevice.getProperty("bluetooth.api.version");
            // A btspp localhost URL with a UUID is the form that makes Connector.open return a
            // server notifier.
            String serviceUrl = "btspp://localhost:" + new UUID( guid, false ).toString();
            // If the task is in state 2, markCancelled moves it to 3 and no notifier is opened.
            if ( task.markCancelled() ) 
            {
                return;
            }
            else
            {
                notifier = (StreamConnectionNotifier) Connector.open(serviceUrl);
                new Thread(this).start();
                running = 1;
            }
            // Reached only when the task was not in 2, so from 1 complete moves it to 4.
            task.complete();
            
        } 
        catch( BluetoothStateException e )
        {
            close2();
            // Error codes: -20 for a Bluetooth state error, -4 for I/O, -3 otherwise; close2 acts
            // only if running was already set to 1.
            task.setResult( -20 );
        }
        catch( IOException e )
        {
            close2();
            task.setResult( -4 );
        }
        catch( Exception e )
        {
            close2();
            task.setResult( -3 );        
        }
    }
    
    public final synchronized void close2()
    {
    	// Does nothing unless running is 1, so a repeated call has no effect.
    	if ( running != 0 ) {
    		// Cleared first so that if acceptAndOpen fails once the notifier is closed, run
    		// reports no error.
    		listener = null;
    		try
	        {
	            if ( notifier != null )
	            {	                
	                notifier.close();
	            }
	             
	        } 
	        catch ( Exception e )
	        {
	            
	        }
	        finally 
	        {
	        	try
	        	{
	        		if ( notifier != null )
	                {	                
	                    notifier.close();
	                }
	        	}
	        	catch ( Exception e ) 
	        	{
	        		
	        	}
	        	// Both fields are reset even when closing fails, so create can start a new server
	        	// afterwards.
	        	notifier = null;
	        	running = 0;
	        	System.gc();
	             
	        }
    	}
    }

	public final void run()
	{
	    StreamConnection connection = null;
	    try
	    {
	        // Blocks this thread until a client connects or the notifier is closed.
	        connection = notifier.acceptAndOpen();                
	        GameLoop.pendingSwitch = true;
	        listener.onConnected(new MessageConnection(connection) );
	        // Ownership passes to the MessageConnection. If onConnected throws, connection is still
	        // set and the catch closes it.
	        connection = null;
	    } 
	    catch (IOException e)
	    {
	        // An error is reported only while a listener is still set, and only then is the
	        // connection closed.
	        if ( listener != null )
	        {
	        	listener.handleError(-4);
		        try
		        {
		        	if ( connection != null ) 
		        	{
		            	connection.close();
		        	}
		        }
		        catch(Exception ex)
		        {
		            
		        }
	        }
	    } 
	    catch(Exception e)
	    {
	        if ( listener != null )
	        {
	        	listener.handleError(-3);
		        try
		        {
		        	if ( connection != null ) 
		        	{
		            	connection.close();
		        	}
		        }
		        catch(Exception ex)
		        {
		            
		        }
	        }
	    }
	    finally
	    {
	        // One connection is served, then the server stops, so the next game opens a new one.
	        close2();
	    }
	}
}
