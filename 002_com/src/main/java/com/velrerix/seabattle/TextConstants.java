package com.velrerix.seabattle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The client of the online score service, over HTTP. The service's address is the MIDlet property
 * Score-Server-URL (JAD or manifest), else the system property seabattle.scores.url, else
 * http://127.0.0.1:8088/ on this phone. Each request is a GET whose answer is plain text lines,
 * the first a result code:
 * <ul>
 * <li>register?name=N&amp;key=K: 0 registered to this phone (or already its own), 1 taken by
 * another phone, 2 against the nickname rules, 3 a name the service keeps for itself;</li>
 * <li>submit?name=N&amp;key=K&amp;score=S&amp;count=4 and top?name=N&amp;count=4: 0 and the table
 * (N's place, 0 when not in it, then one "score name" line per entry, best first), or 1 when the
 * nickname is not this phone's.</li>
 * </ul>
 * The key is this phone's identity at the service, made once and kept in the record store
 * "OnlineKey". The table is kept in record 1 of the store named by ScoreRecord.recordName as nine
 * UTF strings (four names, their four scores, the player's place) for MmsSender.loadHighScores.
 */
public class TextConstants {

	/** No answer from the service: no connection, or an answer that is not the service's. */
	public static final int NOT_REACHED = 4;

	private static final int TABLE_SIZE = 4;

	private GameEngine app;

	private String serverUrl;

	private String key;

	public TextConstants(GameEngine app) {
		this.app = app;
		ScoreRecord.recordName = "OnlineScores";
	}

	/** 0 ok; 1 taken; 2 against the rules; 3 kept by the service; 4 not reached. */
	public int registerNickname(String nickname) {
		ScoreRecord.playerName = nickname;
		String[] answer = request("register?name=" + encode(nickname) + "&key=" + getKey());
		if (answer == null) {
			return NOT_REACHED;
		}
		return code(answer, 3);
	}

	/** 0 when the score is stored and the new table kept; otherwise not 0. */
	public int submitScore(String nickname, int score) {
		String[] answer = request("submit?name=" + encode(nickname) + "&key=" + getKey()
				+ "&score=" + score + "&count=" + TABLE_SIZE);
		return keepTable(answer);
	}

	/** Reads the top of the table with the place of the last nickname; 0 when it is kept. */
	public int fetchScores() {
		String[] answer = request("top?name=" + encode(ScoreRecord.playerName) + "&count=" + TABLE_SIZE);
		return keepTable(answer);
	}

	private int keepTable(String[] answer) {
		if (answer == null) {
			return NOT_REACHED;
		}
		int result = code(answer, 1);
		if (result != 0) {
			return result;
		}
		String[] table = {"", "", "", "", "", "", "", "", ""};
		try {
			int place = Integer.parseInt(answer[1]);
			table[8] = place > 0 ? place + "." : "-";
			for (int i = 0; i < TABLE_SIZE && i + 2 < answer.length; i++) {
				String line = answer[i + 2];
				int space = line.indexOf(' ');
				table[i + TABLE_SIZE] = line.substring(0, space);
				table[i] = line.substring(space + 1);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < table.length; i++) {
				out.writeUTF(table[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(ScoreRecord.recordName, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return NOT_REACHED;
		}
		return 0;
	}

	/** The answer's result code when it is one of 0..max, else NOT_REACHED. */
	private int code(String[] answer, int max) {
		try {
			int result = Integer.parseInt(answer[0]);
			if (result >= 0 && result <= max) {
				return result;
			}
		} catch (Exception e) {
		}
		return NOT_REACHED;
	}

	/** The answer's lines, or null when the service is not reached or refuses the request. */
	private String[] request(String query) {
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(getServerUrl() + query);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			in = connection.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			String text = new String(bytes.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) {
					end = text.length();
				}
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
			if (lines.size() == 0) {
				return null;
			}
			String[] answer = new String[lines.size()];
			lines.copyInto(answer);
			return answer;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private String getServerUrl() {
		if (serverUrl == null) {
			String url = app.getMidlet().getAppProperty("Score-Server-URL");
			if (url == null || url.length() == 0) {
				url = System.getProperty("seabattle.scores.url");
			}
			if (url == null || url.length() == 0) {
				url = "http://127.0.0.1:8088/";
			}
			serverUrl = url.endsWith("/") ? url : url + "/";
		}
		return serverUrl;
	}

	/** This phone's key at the service, made on first use and kept in the record store "OnlineKey". */
	private String getKey() {
		if (key != null) {
			return key;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("OnlineKey", true);
			if (store.getNumRecords() > 0) {
				key = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readUTF();
			} else {
				key = Long.toString(new Random().nextLong() & 0x7fffffffffffffffL, 36)
						+ Long.toString(System.currentTimeMillis(), 36);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				new DataOutputStream(bytes).writeUTF(key);
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
		} catch (Exception e) {
			if (key == null) {
				key = Long.toString(System.currentTimeMillis(), 36);
			}
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return key;
	}

	/** The text as UTF-8 with every byte but letters and digits written %XX, for a URL query. */
	private static String encode(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer out = new StringBuffer();
		try {
			byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xff;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
					out.append((char) b);
				} else {
					out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		} catch (IOException e) {
		}
		return out.toString();
	}
}
