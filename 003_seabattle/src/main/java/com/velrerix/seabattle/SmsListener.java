package com.velrerix.seabattle;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsListener implements Runnable, MessageListener{
   
    private MessageConnection connection;
    private ConnectionListener listener;
    public static String senderAddress;
    public static String buddyNumber;
    
 /** Creates a new instance of SmsListener: it listens on the game's SMS port and hands each
   * invitation to the listener. */
   public SmsListener(ConnectionListener listener) throws IOException {
        this.listener = listener;
        connection = (MessageConnection) Connector.open("sms://:16002");
        connection.setMessageListener(this);
   } 
      
  /** Method will be called by the sms listener when the server is ready
    * to receive a message. Starts a new SMS receive thread. */  
    public void notifyIncomingMessage(MessageConnection connection) {
        new Thread(this).start();
    }
    
    /** Receives the incoming message unless the game is busy. */
    public void run() {
            
           System.out.println("SMSListener thread");
           GameCanvas.menuShown =true;
         
           try {
               if(ComputerPlayer.difficulty == 'p') {
                  log("Sorry BUSY..........");
               }else {
                  receiveMessage();
               }
            }catch(Exception e) {
                listener.onError((byte) 1,"Error reading SMS");
                e.printStackTrace();
            }
           
           System.gc(); 
    }
   
    /** Reads an arriving message and notifies it to the provided 
     * message listener  */
    public void receiveMessage() throws IOException {
            System.out.println("Processing SMS");
            Message message = null;
            message = connection.receive();
            String address = message.getAddress();
            
            senderAddress = address.substring(address.indexOf("+")+1,address.length());
         
            if( message instanceof TextMessage ) {
                TextMessage textMessage = (TextMessage) message;
                listener.onDataReceived((byte) 1, textMessage.getPayloadText());
            }
    }
   
    
 /** Function to destroy the SMS connection. */
    public void close() throws Exception {
        
        
        connection.close();
        connection  = null;
        System.gc();
        
    }
    
     public void log(String message) {
    }

 }
