package com.velrerix.seabattle;

/**
 * This interface is used for handling messages from physical
 * transport of the communication subsystem
 */
public interface ConnectionListener {
    
    /**
     * Function to be called by the transport when it receives data. 
     * @param connectionType type of the connection.
     * @param data the received data.
     */
    public void onDataReceived(byte connectionType, String data);
            
    
    /**
     * Function to be called by the transport when it needs to notify
     * that an error has occured.
     * @param connectionType type of the connection.
     * @param message a brief message of what went wrong.
     */
    public void onError(byte connectionType, String message);   
    
}
