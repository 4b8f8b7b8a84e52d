package com.velrerix.seabattle;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothListener  implements Runnable  {
    private SeaBattle game;

    private Thread thread;

    private LocalDevice localDevice;
    private StreamConnectionNotifier notifier;
   
    private String connectionUrl;
    private final static UUID SERVICE_UUID =
                            new UUID("10200230034004085005600670078001",false);
    
    
    
    
     /** 
		* Creates a new instance of BluetoothListener and starts it.
		* @param game
    */
    public BluetoothListener(SeaBattle game){	
	this.game = game;
        start();
    }
    
    /** Starts the BTListener thread. */	
    public void start(){
        game.showMessageAndReturn(
                LocalizedStrings.getString(60),
                LocalizedStrings.getString(61));
        thread = new Thread(this);
        thread.start();
	
    }
    
    /**  Initializes server. */
    public void run(){
      
            try {
            // Create LocalDevice
                
                localDevice = LocalDevice.getLocalDevice();
                
            // Allow radio for discoverable
                
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                
            // Creating the url string used for BT connection
                
                connectionUrl = "btspp://localhost:" +  SERVICE_UUID.toString() +
            
                ";authenticate=true;encrypt=true";
                
            } catch(BluetoothStateException exception) {
               log("[BTListener]: ERROR: " + exception);
               // no Bluetooth (or not discoverable), no service to offer: the error is shown
               game.showConnectionError2();
               return;
            }
            
            try {
                // Create server connection
                notifier = (StreamConnectionNotifier)Connector.open(connectionUrl);
                javax.microedition.io.StreamConnection connection = notifier.acceptAndOpen();
                // one game at a time: the service is withdrawn once a player has come
                stop();
                game.createBluetoothConnection(connection);
                
            } catch(Exception e) {
                
                log("[BTListener]: ERROR: " + e);
                // a failure, not the user's cancel (stop), is shown; the notifier is closed
                if (thread != null) {
                    stop();
                    game.showConnectionError2();
                }
            }
         log("End of BTListenerThread");   
        }  

        /** Closes the notifier: a wait in acceptAndOpen ends (with no error shown). */
        public void stop() {
            thread = null;
            try {
                notifier.close();
            } catch(Exception e) {
                log("[BTListener]: ERROR: " + e);
            }
        }
     
        public void log(String message) {
        
    }
 }
