package com.velrerix.seabattle;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;
import com.velrerix.framework.utils.Language;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Sends MMS messages through the Siemens messaging API and reads or writes the local picture files they carry.
 */
public class MmsSender {
	
    private MessageConnection messageConnection;
	private FileConnection fileConnection=null;
	/** The file saveImage wrote last, as "0:/Pictures/applogo.jpg". */
	public String imageFile=null;
	
    /**
     * Returns 0 on success and 6 on any exception. An empty subject is replaced by a language text.
     * A non-empty body becomes a text/plain part, and a non-null imgUrl is read whole and attached
     * as image/jpeg.
     */
    public byte sendMessage(String subject, String body, String imgUrl) {
        int result = 0;
        MultipartMessage mp = null;
        byte[] imageData = null;
        String sendTo = "";
        String receiveFrom = "";
        MessagePart textMessagePart = null;
        String mmsConnectionURL = "mms://" + GameMenuForm.phoneField.getString();  
		String fileName = "Picture.jpg";
        MessagePart imagePart = null;
        
        try {
            messageConnection = (MessageConnection)Connector.open(mmsConnectionURL);
                mp = (MultipartMessage)messageConnection.newMessage(
                                    "multipart");
                mp.setAddress(mmsConnectionURL);
                if ( subject.equals("")) {
                	subject = Language.getText(0);
                }
                mp.setSubject(subject);
                if ( !body.equals("")) {
                textMessagePart = 
                        new MessagePart(body.getBytes("UTF-8"), 
                        "text/plain", "Id3", "text.txt", "UTF-8");
                mp.addMessagePart(textMessagePart);
                }
                if ( imgUrl != null) {
               	imageData = readFile(imgUrl);
                imagePart =
                        new MessagePart (imageData, 
                        "image/jpeg", "Id2", fileName, "UTF-8");
                mp.addMessagePart(imagePart);
                }
                messageConnection.send(mp);   
                result=0;
                messageConnection.close();
                }
                catch (Exception e){
                	result=6;
        			} finally {
        				// The finally block closes the connection on every path where it was opened.
        				// An IOException from that close is ignored.
        				try {
        						if (messageConnection != null)
        							messageConnection.close();
        						messageConnection=null;
                				mp=null;
                				sendTo=null;
                				receiveFrom=null;
                				textMessagePart=null;
                				imageData=null;
                				mmsConnectionURL=null;
                				fileName=null;
                				imagePart=null;    
        						} catch (IOException e) {};
        	        }
           return((byte)result);     
        }     	

    public byte[] readFile(String fileURL) throws IOException {
		DataInputStream dis=null;
		byte[] dataArray=null;
		fileConnection=(FileConnection)Connector.open(fileURL);
		try {
			dis=fileConnection.openDataInputStream();
			// The whole file goes into one array sized by fileSize(), so it must fit in memory and
			// in an int.
			int fileSize=(int)fileConnection.fileSize();
			dataArray=new byte[fileSize];
			dis.readFully(dataArray);
		} finally {
			fileConnection.close();
			if (dis!=null)
				dis.close();
		}
		return(dataArray);
    }

	/**
	 * Returns 0 or 6. The image is written as applogo.jpg in the system pictures folder, or under
	 * 0:/ when that folder does not exist.
	 */
	public byte saveImage(String filePath) {
		try {
			String fileName=filePath.substring(5);
			Image imgFile=Image.createImage(filePath);
			String fileLocation=System.getProperty
					("com.siemens.mp.systemfolder.pictures")+"/";
			fileConnection=(FileConnection)
				Connector.open("file:///"+fileLocation);
			if(!fileConnection.exists()) 
				fileLocation="0:/";
			fileConnection.close();
			int outputFormat=2;
			imageFile=fileLocation+"applogo"+".jpg";
			com.siemens.mp.lcdui.Image.writeImageToFile(imgFile, imageFile, outputFormat);
		} catch (Exception e) {return(6);}
	return (0);
	}
	
	/**
	 * Returns the byte length of text built as a text/plain part, or 0 if building the part
	 * throws.
	 */
	public int getPartLength(String text) {
		MessagePart messagePart = null;
		int result = 0;
		try {
			messagePart = 
	                    new MessagePart(text.getBytes("UTF-8"), 
	                    "text/plain", "Id3", "text.txt", "UTF-8");
			result=messagePart.getLength();
			return(result);
		} catch (Exception e) {
			return(result);
		}
	}

	/**
	 * Reads the top list of the online score service, kept in record 1 of the named record store
	 * as nine UTF strings: four names, their four scores and the label of the player's own line.
	 * What cannot be read stays empty.
	 */
	public String[] loadHighScores(String storeName) {
		String[] scores = {"", "", "", "", "", "", "", "", ""};
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			for (int i = 0; i < scores.length; i++) {
				scores[i] = in.readUTF();
			}
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return scores;
	}

}
