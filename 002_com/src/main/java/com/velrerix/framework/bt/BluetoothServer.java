/*
 * Listens for one RFCOMM client under a given UUID and passes the connection to a
 * ConnectionHandler. All state is static, so create refuses a second server while one is
 * listening. startListening opens the notifier and starts a thread in run. run blocks for one
 * client, hands over the channel and then always calls shutdown, which closes the notifier and
 * returns state to 0.
 */
package com.velrerix.framework.bt;

import com.velrerix.framework.io.ConnectionHandler;
import com.velrerix.framework.io.MessageChannel;
import com.velrerix.seabattle.GameEngine;
import com.velrerix.seabattle.GameWorker;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothServer implements Runnable{
	
	private static StreamConnectionNotifier notifier;
	private static ConnectionHandler handler;
	// 0 = stopped, 1 = listening
	private static byte state = 0;
	
	private BluetoothServer(){
	}
	
	public synchronized static BluetoothServer create(ConnectionHandler handler)throws Exception {
		if(BluetoothServer.isRunning()){
			throw new Exception("BluetoothServer already running. Call destroy() on existing instance");
		}else{
			BluetoothServer.handler = handler;
			return new BluetoothServer();
		}
	}
	
	public synchronized static boolean isRunning(){
		return(state==1);
	}
	
	public synchronized void startListening(GameWorker irequester, String uuid){
        try{
        	LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC); 
            String connectionString = "btspp://localhost:" + new UUID(uuid, false).toString();
            // If the requester is paused, beginStop succeeds and the method returns before opening
            // anything.
            if(irequester.beginStop()){
            	return;
            }
            notifier = (StreamConnectionNotifier) Connector.open(connectionString);
            (new Thread(this)).start();
            // Listening state is set only once the notifier is open and the accept thread has
            // started.
            state = 1;
            irequester.requestStop();
        }catch(BluetoothStateException bste){
        	shutdown();
        	irequester.complete(-20);
        }catch(IOException ioe){
        	shutdown();
        	irequester.complete(-4);
        }catch(Exception e){
        	shutdown();
        	irequester.complete(-3);
        }
	}
	
	public synchronized void shutdown(){
		if(state == 0){
			return;
		}
		// With handler cleared, a run thread whose accept fails after shutdown reports no error.
		handler = null;
		try{
			if(notifier!=null){
				notifier.close();
			}
		}catch(Exception e){
		}finally{
			try{
				if(notifier!=null){
					notifier.close();
				}
			}catch(Exception ignoreE){
			}
			notifier = null;
			state = 0;
			System.gc();
		}
	}
	
	public void run(){
		StreamConnection conn = null;
		try{
			conn = notifier.acceptAndOpen();
			// The game is paused before the handler receives the new channel.
			GameEngine.paused = true;
			handler.onConnected(new MessageChannel(conn));
			// The channel now owns the connection, so it is cleared to keep the catch blocks from
			// closing it.
			conn = null;
			GameEngine.releaseBtServer();
		}catch(IOException ioe){
			if(handler != null){
				handler.onError(-4);
				try{
					if(conn!=null){
						conn.close();
					}
				}catch(Exception ignoreE){
				}
			}
		}catch(Exception e){
			if(handler != null){
				handler.onError(-3);
				try{
					if(conn!=null){
						conn.close();
					}
				}catch(Exception ignoreE){
				}
			}
		}finally{
			// The finally block means the server accepts a single client before stopping itself.
			shutdown();
		}
	}
	
}
