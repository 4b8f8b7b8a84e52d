/*
 * Waits on its own thread for one incoming socket connection for a two-player game. The
 * constructor only stores its arguments; start() must be called to run it. run() opens the server
 * socket, stores its address in the static localAddress and sets SeaBattle.smsPending. It then
 * blocks in acceptAndOpen and hands the accepted socket to the game. close() releases the server
 * socket.
 */
package com.velrerix.seabattle;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public class SocketListener  implements Runnable {
    
    private SeaBattle game;
    private Thread thread;
    public  ServerSocketConnection serverSocket;
    private String connectionString;
    /**
     * Text "host:port" of the server socket, e.g. an address followed by ":5000". It keeps its
     * earlier value, or null, if the lookup fails.
     */
    static public String localAddress;

    /** Creates a new instance of SocketListener */
    public SocketListener(String connectionString, SeaBattle game) {	
        log("[SocketListener]: SocketListener()");	
	    this.game = game;
        this.connectionString = connectionString;
     }

     /** Starts the SocketListener thread. */	
     public void start(){
		thread = new Thread(this);
		thread.start();
	 }
    
     /**  Stops the thread. */
     public void stop(){
		thread = null;
     }

        /**   Starts listener for incoming connection requests. */
        public void run(){
		log("[SocketListener]: run()");
		log("Connection string------------------------------------->"+connectionString);
		try{
                    serverSocket = (ServerSocketConnection)Connector.open(connectionString,Connector.READ_WRITE);

                    /* Server socket is created.*/
		} catch (Exception e) {
                    log("[SocketListener]: ERROR:----------------------->CREATING SERVER_SOCKET: " + e);
                    // no listener, so no invitation: the error is shown and nothing is sent
                    game.showConnectionError2();
                    return;
		}
                
                // A failed address lookup is only logged; smsPending is still set below.
                try{
                    localAddress = serverSocket.getLocalAddress()+":"+serverSocket.getLocalPort();
                } catch (Exception e) {
                    log("[SocketListener]: ERROR:GETTING LOCAL ADDRESS AND PORT: "+e);
		}
                
                // Set after localAddress is stored, so whatever reads this flag finds the address
                // already recorded.
                SeaBattle.smsPending = true;
                
                log("SeaBattle.SEND_SMS = true;" +localAddress);
                // A failed accept, including one caused by close() during the wait, is only logged
                // and shows no error.
                try {
                      game.createP2PConnection(
                                (SocketConnection) serverSocket.acceptAndOpen());
		} catch (Exception e) {
                      log("[SocketListener]: acceptAndOpen" + e);
		}
                
         }

     /** Closes the server socket. */
	public void close(){
            try{
			serverSocket.close();
	    }catch(Exception e){
		}finally{
		    try{
                serverSocket.close();
		    }catch(Exception e){
		    // No action necessary.
		    }
		// The field is nulled, so calling close() again throws inside the try and is ignored.
		serverSocket = null;
		System.gc();
	    }
		  
            log("[SocketListener]: Server socket CLOSED.");
	}

	public void log(String message) { }
    
    
       
}
