package com.velrerix.seabattle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Handles communication to a server over a client socket connection.
 */
public class SocketClientConnection implements Runnable {
   
    private Thread thread;
    private SocketConnection socket;
    private DataOutputStream output;
    private DataInputStream input;    
    private ConnectionListener listener;
    private SeaBattle game;
    private ShipPlacer board;
    /** 
     * Constructor for client opening server connection over socket connection.
     * @param connectionUrl String for socket connection.
     * @param game game to receive and process incoming data.
     * @param board board holding the ship data.
     * @exception IOException if some problems occur while communicating with 
     * the server.
     * @exception Exception if some general error occurs.
     */
    public SocketClientConnection(String connectionUrl, 
                            SeaBattle game, ShipPlacer board) 
                                throws IOException, Exception {
       
        this.game = game;
        this.board = board;
        if(connectionUrl == null || connectionUrl.trim().length() <=0 ) {
            throw new Exception("[P2PClientConnection]: ERROR:" 
                    + " INVALID CONNECTION STRING");
            
        }else{
           
            
                log("creating socket connection");   
                     try {
                         log("creating socket connection"+connectionUrl);
                         socket = (SocketConnection) Connector.open(
                                            "socket://" + connectionUrl , 
                                             Connector.READ_WRITE);
                         log("creating socket connection");
                     }catch(Exception e) {
                            // the caller shows the error
                            log("[P2PClientConnection]: ERROR: CREATING SOCKET" 
                                    + e);
                            throw e;
                     }      
        }
        if(game == null) {
            throw new Exception("[P2PClientConnection]: ERROR:" 
                    + " MESSAGE LISTENER NULL");
        }else{
             listener = game;
        }
       
        // Open the socket streams for writing and reading data.
        input = socket.openDataInputStream();
        output = socket.openDataOutputStream();
        
        // Create and start a new thread.
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Constructor for client opening server connection.
     * @param socket SocketConnection over which the client opens the  
     * connection to a server.
     * @param game game to receive and process incoming data.
     * @param board board holding the ship data.
     * @exception IOException if some problems occur while communicating with  
     * the server.
     * @exception Exception if some general error occurs.
     */
    public SocketClientConnection(SocketConnection socket,
                    SeaBattle game, ShipPlacer board) throws IOException, Exception{
        this.game = game;
        this.board = board;
        log("creating socket connection");        
        if(socket == null) {
            throw new Exception("[P2PClientConnection]: ERROR:" 
                    + "----------------------->SOCKET NULL");
        } else {
            this.socket = socket;
            
        }
        
        
        if(game == null) {
            
            throw new Exception("[P2PClientConnection]: ERROR:" 
                    + "----------------------->MESSAGE LISTENER NULL");
            
        } else {
            
            listener = game;
            
        }
        
        
        input = socket.openDataInputStream();
        output = socket.openDataOutputStream();
        
        // Create and start a new thread.
        thread = new Thread(this);
        thread.start();
    }
 
      /** 
     * Function to stop data receiving thread.
     */
    public void stop() {
        
        thread = null;
        
    }
    
    /**
     * Method to receive data.
     */
    public void run() {
        
        String message = null;
       
        while(thread != null) {
            
           try{
               message = input.readUTF();
               
               if(message != null && message.length() > 0) {
                   if(message.startsWith("#")){
                       int sLocation = message.indexOf("#");
                       if(sLocation != -1) {
                            if(sLocation < message.length()){
                                String command = message.substring(
                                          sLocation + 1, message.length());
                                
                                log("Incoming data -----> "+command);   
                                
                                listener.onDataReceived(
                                          (byte) 2,command);
                                command = null;
                            }
                       }
               }
               }
                
               }catch(Exception e) {
                   // an error after stop() (the link closed on purpose) is no error
                   if (thread != null) {
                       thread = null;
                       listener.onError((byte) 2, e.getMessage());
                   }
               }
        }
        
        
    }

    /**
     * Method to send a command over the socket connection.
     * @param command command to be sent.
     * @exception Exception if some general error occurs.
     */
        public void sendCommand(byte command) throws Exception {
            
            output.writeUTF("#"+command); 
        }
        public void sendBoard(int size) throws Exception {
                
              
              for(int i=0; i<size;i++ ){
                    output.writeByte(board.playerShips[i][0]);
                    output.writeByte(board.playerShips[i][1]);
                    output.writeByte(board.playerShips[i][2]);
                    output.writeByte(board.playerShips[i][3]);
                    output.writeByte(board.playerShips[i][4]);
                }
        }
        public void sendCoordinates(int row, int column, int shipsSunk, int sunkShipIndex) throws Exception {
            output.writeInt(row);
            output.writeInt(column);
            output.writeInt(shipsSunk);
            output.writeInt(sunkShipIndex);
        }
        public void receiveBoard(int size) throws IOException {
               
                for(int i=0; i<size; i++){
                    board.cpuShips[i][0] = input.readByte();
                    board.cpuShips[i][1] = input.readByte();
                    board.cpuShips[i][2] = input.readByte();
                    board.cpuShips[i][3] = input.readByte();
                    board.cpuShips[i][4] = input.readByte();
                }
                board.ready = true;
                board.renderShips();
        }
        public void receiveShot() throws IOException {
            ComputerPlayer player = new  ComputerPlayer('m');
                byte row = (byte)input.readInt();
                byte column = (byte)input.readInt();
                player.shipsSunk = (byte)input.readInt();
                
                byte sunkShipIndex = (byte)input.readInt();
                
                if(row < 0 || row >= ShipPlacer.playerBoard.length
                        || column < 0 || column >= ShipPlacer.playerBoard[row].length) {
                    throw new IOException("Invalid shot coordinates");
                }
                
                // Mark the sunk ship's status flag.
                if(sunkShipIndex != -1){
                    if(sunkShipIndex < 0 
                            || sunkShipIndex >= board.playerShips.length) {
                        throw new IOException("Invalid ship index");
                    }
                    board.playerShips[sunkShipIndex][4] = 1;
                }
                
                player.fireAt(row, column);
                player = null;
        }
        
      
    
     /**
     * Method to close connection resources.
     */
    public void close() {
        
        log("[P2PClientConnection]: closeConnection().");

        try{
            
            try{
                input.close();
            }catch(Exception exception) {
                // No action necessary.
            }      
            
            try{
                output.close();
            } catch(Exception exception) {
                // No action necessary.
            }
            
            try{
                socket.close();
            }catch(Exception exception) {
                // No action necessary.
            }
            
          
        }  finally {
            
            try{
                socket.close();
            }catch(Exception exception) {
                // No action necessary.
            }                   
            input = null;
            output = null;
            socket = null;
            System.gc();
        }        
    }
   
     /*
     * Debug logging hook; does nothing.
     * @param message debug message to be logged.
     */
    public void log(String message) {
        
    }
  
    
    
}
