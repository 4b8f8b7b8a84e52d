/*
 * Carries one two-player game over a Bluetooth serial stream. One constructor reads the peer's
 * name and then its version as the first two UTF strings. The other writes them in that order, so
 * the two ends of a link must use opposite constructors. Both constructors then start a receive
 * thread that hands each text command prefixed with '#' to the listener. Boards and shots travel
 * as raw bytes and ints through the send and receive methods, which run on the caller's thread.
 * Ship data is read from and written into the ShipPlacer given at construction.
 */
package com.velrerix.seabattle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Owns the streams of one StreamConnection from the constructor until close(), which nulls them.
 */
public class BluetoothClientConnection implements Runnable{
   
   /**
    * Peer's player name, read first by the reading constructor; it stays null when the writing
    * constructor is used.
    */
   public String remoteName;
   // the game version of the joining phone (MIDlet-Version), sent after its name
   public String remoteVersion;
   private StreamConnection connection;
   // read by the receiving thread, cleared by stop() on another
   private volatile Thread thread;
   private DataInputStream input;
   private DataOutputStream output;
   private ConnectionListener listener;
   /**
    * Shared ship data: sendBoard reads its playerShips rows and receiveBoard fills its cpuShips
    * rows.
    */
   private ShipPlacer board;
   /**
     * Constructor for client a opening Server connection over Bluetooth serial
     * port.
     * @param connection StreamConnection over which the client opens 
     * the communication to a server.
     * @param listener listener to receive and process incoming data.
     * @param board board holding the ship data.
     * @exception IOException if some problems occur while communicating with
     * the server.
     * @exception Exception if some general error occurs.
     */
    public BluetoothClientConnection(StreamConnection connection,
            ConnectionListener listener, ShipPlacer board) 
        throws IOException, Exception {
        
        this.board = board;
       // Both null checks run before any stream is opened, so a null argument throws without
       // touching the link.
       if(connection == null) {
            throw new Exception("[BTClientConnection]: ERROR:" 
                    + " CONNECTION NULL");
        }else{
             this.connection = connection;
        }
        if(listener == null) {
            throw new Exception("[BTClientConnection]: ERROR:" 
                    + " MESSAGE LISTENER NULL");
        }else{
             this.listener = listener;
        }
        
        // Open connection over Bluetooth for writing and reading data.
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();
        // The handshake is read before the receive thread exists, so run() cannot take either of
        // these two strings.
        try {
            remoteName = input.readUTF();
            remoteVersion = input.readUTF();
        } catch (IOException e) {
            // the peer left before its name: the link is released
            close();
            // The same IOException is rethrown after the streams are released, so the caller still
            // sees why the link failed.
            throw e;
        }
        // Enable receiving  data over Bluetooth.
        thread = new Thread(this);
        // The thread is started last, once every field it reads in run() has been assigned.
        thread.start();
    }
     /**
      * Writing counterpart of the first constructor: it sends this player's name and then version,
      * in the order the other side reads them, and keeps no remote name or version.
      */
     public BluetoothClientConnection(StreamConnection connection,
            ConnectionListener listener, ShipPlacer board, String name, String version) 
        throws IOException, Exception {
        
        this.board = board;
       if(connection == null) {
            throw new Exception("[BTClientConnection]: ERROR:" 
                    + " CONNECTION NULL");
        }else{
             this.connection = connection;
        }
        if(listener == null) {
            throw new Exception("[BTClientConnection]: ERROR:" 
                    + " MESSAGE LISTENER NULL");
        }else{
             this.listener = listener;
        }
        
        // Open connection over Bluetooth for writing and reading data.
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();
        output.writeUTF(name);
        output.writeUTF(version);
        // The flush pushes both strings out at once, so the peer's blocking readUTF calls in its
        // constructor can return.
        output.flush();
        // Enable receiving  data over Bluetooth.
        thread = new Thread(this);
        thread.start();
    }

    
    /**
     * Function to stop message receiver
     */
    public void stop() {
        // Clearing the field ends the loop in run() once its current blocking read returns, and
        // makes a later read error go unreported.
        thread = null;
    }
    
    
    /**
     * Method to receive data.
     */
    public void run() {
            while(thread != null) {
               try{
                   String message = input.readUTF(); 
                   log("Data being read..."+message);
                   if(message != null && message.length() > 0) {
                       // Because the message starts with '#', indexOf gives 0 and the command is
                       // everything after the first character; for example "#7" is delivered as
                       // "7".
                       if(message.startsWith("#")){
                           int sLocation = message.indexOf("#");
                           if(sLocation != -1) {
                                if(sLocation < message.length()){
                                    String command = message.substring(
                                              sLocation  + 1, message.length());
                                    // Type 3 marks this transport; the SMS and socket classes pass
                                    // 1 and 2.
                                    listener.onDataReceived(
                                              (byte) 3,command);
                                    command = null;
                                }
                           }
                       }
               }
               }catch(EOFException e) {
                    // End of stream: the peer has gone, the link is lost (unless stopped here).
                    log("End of stream");
                    // Only the first failure is reported, and none after stop(); clearing thread
                    // also ends the loop.
                    if (thread != null) {
                        thread = null;
                        listener.onError((byte) 3, "End of stream");
                    }
                } catch(Exception e) {
                    if (thread != null) {
                        thread = null;
                        listener.onError((byte) 3, e.getMessage());
                    }
                }
            }
        }
    /**
     * The byte is appended as decimal text, so command 5 goes out as "#5" and a peer's run()
     * delivers "5"; -1 becomes "#-1".
     */
    public void sendCommand(byte command) throws Exception {
            log("SENDING----------->#"+command);
            output.writeUTF("#"+command);
            output.flush(); 
        }
    
    /**
     * Sends size ship rows of five bytes each (row, column, orientation, length, sunk flag), so
     * size 5 sends 25 bytes. The peer's receiveBoard must use the same size to stay aligned.
     */
    public void sendBoard(int size) throws Exception {
                log("SENDING-----------> alignment ");
              for(int i=0; i<size;i++ ){
                    output.writeByte(board.playerShips[i][0]);
                    output.writeByte(board.playerShips[i][1]);
                    output.writeByte(board.playerShips[i][2]);
                    output.writeByte(board.playerShips[i][3]);
                    output.writeByte(board.playerShips[i][4]);
                    output.flush(); 
                }
        }
    
    /**
     * Sends four big-endian ints (16 bytes) in the order receiveShot reads them: row, column,
     * ships sunk, then the sunk ship's index or -1.
     */
    public void sendCoordinates(int row, int column, 
            int shipsSunk, int sunkShipIndex) throws Exception {
            log("SENDING-----------> alignment ");
            output.writeInt(row);
            log("SENDING-----------> alignment ");
            output.writeInt(column);
            log("SENDING-----------> alignment ");
            output.writeInt(shipsSunk);
            log("SENDING-----------> alignment ");
            output.writeInt(sunkShipIndex);
            log("SENDING-----------> alignment ");
            output.flush(); 
        }
    
      /**
       * Fills cpuShips with the peer's ship rows, then marks the board ready and redraws it, so
       * rendering never sees a half-read board.
       */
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
        
      /**
       * Reads one shot sent by sendCoordinates and replays it on the local board. Each int is cut
       * to a byte. shipsSunk is static, so the assignment sets the count that every ComputerPlayer
       * shares.
       */
      public void receiveShot() throws IOException {
            ComputerPlayer player = new  ComputerPlayer('m');
                byte row = (byte)input.readInt();
                byte column = (byte)input.readInt();
                player.shipsSunk = (byte)input.readInt();
                
                byte sunkShipIndex = (byte)input.readInt();
                
                // All four ints are read before the check, so a rejected shot still consumes its
                // 16 bytes and the stream stays aligned.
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
                
                // fireAt turns a 0 cell into 2 and a 1 cell into 3. When the hit completes a ship,
                // it sets that ship's cells to 4 and adds one to the static shipsSunk read above.
                player.fireAt(row, column);
                player = null;
        }

   /**
    * Each close sits in its own try, so a failure on one stream still lets the others be released
    * before the fields are nulled.
    */
   public void close() {
        
        log("[BTClientConnection]: closeConnection().");

        try{
            
            try{
                input.close();
            }catch(Exception exception) {
                log("Exception:" + exception);
            }      
            
            try{
                output.close();
            } catch(Exception exception) {
                log("Exception:" + exception);
            }
            
            try{
                connection.close();
            }catch(Exception exception) {
                log("Exception:" + exception);
            }
            
          
        }  finally {
            
            try{
                connection.close();
            }catch(Exception exception) {
                 // No action necessary.
            }                   
            input = null;
            output = null;
            connection = null;
            System.gc();
        }        
    }
   
     /*
     * Method to log debug data to standard output.
     * @param message debug message to be logged.
     */
    public void log(String message) {
        
        // Unlike the other transports' empty log hooks, this one prints to standard output.
        System.out.println(message);
        
    }
  
       
}
