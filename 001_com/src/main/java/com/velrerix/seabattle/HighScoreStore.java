/*
 * Keeps one high score in the RMS store "HighScore" as record 1, holding an opponent string, an
 * int score and a player name, and mirrors the score and name in static fields. openHighScores
 * must run first, because saveHighScore and loadHighScore open the store without creating it and
 * address record 1 directly. Each method returns 0 on success or -10 on any exception, and closes
 * the store in finally.
 */
package com.velrerix.seabattle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class HighScoreStore {
	private static RecordStore recordStore = null;

	public HighScoreStore() {
		Vector stringVector = new Vector();

	}

	/**
	 * Creates an empty high score record when none exists, otherwise loads the stored one.
	 */
	public final byte openHighScores() {
		byte retCode = 0;

		try {

			recordStore = RecordStore.openRecordStore("HighScore", true);

			// On an empty store, addRecord gives the new record ID 1, which is the ID setRecord
			// and getRecord use later.
			if (recordStore.getNumRecords() == 0) {

				// buffer and output are static and shared, so buffer is reset before each write to
				// keep bytes from an earlier write out of the record.
				buffer.reset();

				output.writeUTF("");
				output.writeInt(0);
				output.writeUTF("");

				byte[] gameState = buffer.toByteArray();

				recordStore.addRecord(gameState, 0, gameState.length);

			} else {
				loadHighScore();

			}
		} catch (Exception e) {
			retCode = -10;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ee) {
			}
		}

		return retCode;
	}

	public final byte saveHighScore(String opponent, int score, String playerUsedName) {
		byte retCode = 0;

		try {

			recordStore = RecordStore.openRecordStore("HighScore", false);

			buffer.reset();

			output.writeUTF(opponent);
			output.writeInt(score);
			output.writeUTF(playerUsedName);

			byte[] gameState = buffer.toByteArray();

			recordStore.setRecord(1, gameState, 0, gameState.length);

			HighScoreStore.score = score;
			HighScoreStore.playerName = playerUsedName;
		} catch (Exception e) {
			retCode = -10;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ee) {
			}
		}

		return retCode;
	}

	public final byte loadHighScore() {
		byte retCode = 0;
		ByteArrayInputStream inputStream = null;
		DataInputStream dataIn = null;
		byte[] record = null;
		String dummyOpponent = null;

		try {

			recordStore = RecordStore.openRecordStore("HighScore", false);

			record = recordStore.getRecord(1);

			inputStream = new ByteArrayInputStream(record);

			dataIn = new DataInputStream(inputStream);

			// The opponent string is read only to move past it to the score and name.
			dummyOpponent = dataIn.readUTF();

			HighScoreStore.score = dataIn.readInt();
			HighScoreStore.playerName = dataIn.readUTF();

		} catch (Exception e) {
			retCode = -10;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ee) {
			}
		}

		return retCode;

	}

	public static int score = 0;
	public static String playerName = "";

	private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private static final DataOutputStream output = new DataOutputStream(buffer);
}
