/*
 * Keeps one high-score entry, made of a player name, a score and a nickname written as UTF, int
 * and UTF, in record 1 of the "HighScore" record store. It mirrors the score and nickname in the
 * static fields score and nickname. initRecordStores must run first, because it creates the stores
 * and that first record, which saveScore later overwrites in place. Each record method opens the
 * store, closes it in finally, and returns 0 or -10 as a byte. It also browses the phone's file
 * system from pictureDirectory through one FileConnection kept between calls, collecting folder
 * and .jpg names in entries or recording a chosen file in selectedFile.
 */
package com.velrerix.seabattle;

import com.siemens.mp.io.file.FileConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;

public class HighScoreStore {

	private static RecordStore highScoreRecords, nicknameRecords;

	/**
	 * The score last written by saveScore or read by loadScore. GameWorker reads it for saving and
	 * submitting.
	 */
	public static int score = 0;

	public static String nickname = "";

	/**
	 * Static and shared by every save. It is reset before each record is built, so a record never
	 * carries bytes from an earlier one.
	 */
	private static final ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();

	private static final DataOutputStream recordWriter = new DataOutputStream(
			recordBuffer);

	private boolean directoryMode = false;

	private String selectedFile;

	public String pictureDirectory = "Pictures/";

	private String startDirectory = "Pictures/";

	private Vector entries = new Vector();

	FileConnection fileConnection;

	public HighScoreStore() {
	}

	public byte initRecordStores() {
		int result = 0;
		byte[] data = null;
			try {
				highScoreRecords = RecordStore.openRecordStore(
						"HighScore", true);

				// Only created or opened here; nothing in this class writes to it.
				nicknameRecords = RecordStore.openRecordStore(
						"Nicknames", true);

				if (highScoreRecords.getNumRecords() == 0) {
					recordBuffer.reset();
					recordWriter.writeUTF("");
					recordWriter.writeInt(0);
					recordWriter.writeUTF("");
					data = recordBuffer.toByteArray();
					highScoreRecords.addRecord(data, 0, data.length);
				} else {
					// loadScore opens and closes the store itself, and the outer finally closes
					// the outer open.
					loadScore();
				}
			}

			catch (Exception e) {
				// Any failure, including a failed open, gives -10. The closes in finally swallow
				// the exception a null store would throw.
				result = -10;
				}
			finally {
				try {
					highScoreRecords.closeRecordStore();
				} catch (Exception e) {
				}
				try {
					nicknameRecords.closeRecordStore();
				} catch (Exception e) {
				}
			}
		return ((byte) result);

	}

	public byte saveScore(String playerName, int highScore, String nickname) {
		byte[] data = null;
		int result = -1;
		try {
			// Opened with create set to false, so this fails with -10 unless initRecordStores has
			// made the store.
			highScoreRecords = RecordStore.openRecordStore(
					"HighScore", false);
			recordBuffer.reset();
			recordWriter.writeUTF(playerName);
			recordWriter.writeInt(highScore);
			recordWriter.writeUTF(nickname);
			data = recordBuffer.toByteArray();
			highScoreRecords.setRecord(1, data, 0, data.length);
			result = 0;
			// The static copies change only after setRecord succeeds.
			HighScoreStore.score = highScore;
			HighScoreStore.nickname = nickname;
		}

		catch (Exception e) {
			result = -10;
			}

		finally {
			try {
				highScoreRecords.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return ((byte) result);
	}

	public byte loadScore() {
		int result = 0;
		byte[] data = null;
		ByteArrayInputStream recordBuffer = null;
		DataInputStream recordReader = null;
		try {
			highScoreRecords = RecordStore.openRecordStore(
					"HighScore", false);
			data = highScoreRecords.getRecord(1);
			recordBuffer = new ByteArrayInputStream(data);
			recordReader = new DataInputStream(recordBuffer);
			// The name is read only to move past it to the score; its value is dropped.
			String playerName = recordReader.readUTF();
			HighScoreStore.score = recordReader.readInt();
			HighScoreStore.nickname = recordReader.readUTF();
		} catch (Exception e) {
			result = -10;
			}
		finally {
			try {
				highScoreRecords.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return ((byte) result);

	}

	public boolean isDirectoryMode() {
		return directoryMode;
	}

	public byte listDirectory() {
		try {
			Enumeration contents = null;
			if ( pictureDirectory.equals("Pictures/") || fileConnection == null) {
				if (fileConnection != null)
					fileConnection.close();
				fileConnection = (FileConnection) Connector
						.open("file:///0:/" + pictureDirectory);
			} 
			else {
				fileConnection.setFileConnection(pictureDirectory);
			}
			if (fileConnection.isDirectory()) {
				directoryMode = true;
				contents = fileConnection.list();
				if (entries.size()>0) entries.removeAllElements();
				while (contents.hasMoreElements()) {
					String current = (String) contents.nextElement();
					// Folder names keep the text up to the first "/", so "Sub/" stays "Sub/". Only
					// names ending in lowercase ".jpg" are added as files.
					if (current.endsWith("/")) {
						entries.addElement(current.substring(0, current
								.indexOf("/") + 1));
					}
					if (current.endsWith(".jpg")) {
						entries.addElement(current);
					}
				}
			} else {
				directoryMode = false;
				String filePath = fileConnection.getPath();
				// getPath "/0:/Pictures/" and name "a.jpg" give "0:/Pictures/a.jpg".
				setSelectedFile(filePath.substring(1)
						+ fileConnection.getName());
				fileConnection.close();
			}
		} catch (Exception e) {
			// Any failure in opening, moving or listing gives -3, and entries may hold part of a
			// listing.
			return((byte)-3);
		}
		return((byte)0);
	}

	public Vector getEntries() {
		return entries;
	}

	/**
	 * Sets both the start folder and the folder that the next listing opens.
	 */
	public void setStartDirectory(String fileDirectory) {
		startDirectory = fileDirectory;
		pictureDirectory = fileDirectory;
	}

	public void setSelectedFile(String file) {
		selectedFile = file;
	}

	public String getSelectedFile() {
		return selectedFile;
	}

	public String getPictureDirectory() {
		return pictureDirectory;
	}
	
	public void resetDirectory() {
		// Needs an open connection. substring(4) turns "/0:/Pictures/" into "Pictures/". Closing and
		// clearing the connection makes the next listing open a new one.
		pictureDirectory = fileConnection.getPath().substring(4);
		try {
			fileConnection.close();
		} catch (Exception e) {
		}
		fileConnection = null;
	}

}
