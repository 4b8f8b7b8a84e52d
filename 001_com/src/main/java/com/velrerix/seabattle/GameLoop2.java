/*
 * Runs a singleton background thread that polls GameLoop.state every 100 ms and carries out the
 * slow job tied to that state. Jobs include loading texts, settings and the high score, Bluetooth
 * discovery and connection, opening the Bluetooth host, saving settings, auto-placing ships,
 * picking the AI's target, saving or resetting the high score, and disposing the game state. Each
 * job starts only when transition((byte) 1) returns true. A job ends through complete(),
 * markCancelled(), setResult() or a transition to 4 or 5, all inherited from StateThread.
 */
package com.velrerix.seabattle;

import java.util.Vector;

import javax.microedition.lcdui.List;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.bt.BluetoothClient;
import com.velrerix.framework.io.MessageConnection;
import com.velrerix.framework.utils.LanguageTexts;

public final class GameLoop2 extends StateThread {
	private GameLoop game = null;

	private static GameLoop2 instance = null;

	/**
	 * The constructor starts the thread, so polling begins as soon as the first getInstance call
	 * creates the instance.
	 */
	private GameLoop2(GameLoop game) {

		this.game = game;
		start();
	}

	/**
	 * Only the first call's GameLoop is kept, and any later argument is ignored.
	 */
	public static final synchronized GameLoop2 getInstance(GameLoop game) {
		if (instance == null) {
			instance = new GameLoop2(game);
		}
		return instance;
	}

	private void loadResources() {

		LanguageTexts.getInstance().loadTexts(this);

		// Texts load before the readiness check, so a cancellation that arrives during loading
		// stops the job before any game setup runs.
		if (!isReady()) {
			markCancelled();
			return;

		}

		game.initialize(this);

		game.getSettings().load(this);

		// If flag 0 is set, the theme plays only while the canvas is shown; otherwise only
		// SeaBattleMIDlet.wasPlaying is set.
		if (game.getCanvas().isShown()) {
			if (game.getSettings().getFlag((byte) 0)) {
				game.playTheme();

			}
		} else {
			if (game.getSettings().getFlag((byte) 0)) {
				SeaBattleMIDlet.wasPlaying = true;

			}

		}

		// openHighScores gives 0 or -10, so 0 leads to transition 4 and -10 to transition 5.
		result = game.getHighScores().openHighScores();

		if (result == 0) {
			transition((byte) 4);

		} else {
			transition((byte) 5);

		}

	}

	public final void searchGames(BluetoothClient bluetoothConnection) {
		bluetoothConnection.inquire(this);
		// A cancellation after the inquiry skips the service search and leaves the job cancelled.
		if (!isReady()) {
			markCancelled();
			return;

		}

		bluetoothConnection.searchServices(null, this);
		complete();

	}

	public final void connectToHost() {
		BluetoothClient host = GameLoop.bluetoothConnection;

		Vector devices = host.getServices();

		List listPeripherals = GameLoop.menuScreen;
		int index = listPeripherals.getSelectedIndex();

		// With no selection, no services, or an index past the end, the method returns without
		// ending the job. For example, index 2 with two services returns here.
		if ((index == -1) || (devices.size() == 0) || (index >= devices.size())) {
			return;

		}

		// The cancel check runs before connect, so a cancelled job never opens a link, though it
		// still drops the game state.
		if (isCancelRequested()) {
			game.disposeGameState(false);

			markCancelled();
			return;

		}

		host.connect(index, game.getGameState(), this);

		// If connect leaves the thread in state 3, the game state is disposed and nothing more is
		// opened.
		if (currentState() == 3) {
			game.disposeGameState(false);

			return;

		}
		MessageConnection slaveConnection = game.getBluetoothConnection().connection;

		// The connection is set as the game state's transport before it is opened, so the game state
		// already holds it when open and start run.
		game.getGameState().transport = slaveConnection;

		if (isReady()) {
			slaveConnection.open(game.getGameState());

			// A failed handshake ends with 55, the other version's result.
			int error = slaveConnection.handshake() ? slaveConnection.start(game.getGameState()) : 55;

			// A nonzero value from start, or 55, becomes the job's result; 0 completes the job.
			if (error != 0) {
				setResult(error);

				return;
			} else {
				complete();

			}

		} else {
			game.disposeGameState(false);

			markCancelled();

		}

	}

	private void saveScore() {
		String actualName = GameMenuForm.nameField.getString();

		String dummyGameName = "";

		// The high score is stored with an empty opponent name, the local player's score and the
		// name typed in the form.
		result = game.getHighScores().saveHighScore(dummyGameName, game.getGameState().localPlayer.score, actualName);

		if (result == 0) {
			transition((byte) 4);

		} else {
			transition((byte) 5);

		}

	}

	private void resetScore() {
		// Reset overwrites the record with empty names and score 0, then clears the form field to
		// match.
		result = game.getHighScores().saveHighScore("", 0, "");

		GameMenuForm.nameField.setString("");

		if (result == 0) {
			transition((byte) 4);

		} else {
			transition((byte) 5);

		}

	}

	public final void run() {
		while (GameLoop.state > GameLoop.APP_DESTROY) {
			// Polls every 100 ms until GameLoop.state drops to -118 or below. An exception ends
			// the job of that pass with -3, and the loop goes on.
			try {
				Thread.sleep(100);

				waitWhileIdle();

				switch (GameLoop.state) {

					case 2:
					case 3:
					case 291:

						if (transition((byte) 1)) {
							loadResources();
						}

						break;
					case 23:

						if (transition((byte) 1)) {
							searchGames(game.getBluetoothConnection());
						}

						break;
					case 28:

						if (transition((byte) 1)) {
							connectToHost();
						}

						break;
					case 33:

						if (transition((byte) 1)) {
							GameLoop.bluetoothHost.open(this, "63541730133211299669080020039166");
						}

						break;
					case 48:

						if (transition((byte) 1)) {
							game.getSettings().save(this);
							game.stopTheme();

						}

						break;
					case 55:

						if (transition((byte) 1)) {
							game.getOpponentCanvas().autoPlace(this, (byte) 3);
							game.getGameState().remotePlayer.markFinished();
						}

						break;
					case 72: {
						// The cast runs before the transition, so a remote player that is not an
						// AiPlayer throws here, and the catch below sets result -3.
						AiPlayer ai = (AiPlayer) game.getGameState().remotePlayer;

						if (transition((byte) 1)) {
							ai.chooseTarget(this);

						}

						break;
					}
					case 121:

						if (transition((byte) 1)) {
							game.getPlayerCanvas().autoPlace(this, (byte) 1);
						}

						break;
					case 214:

						if (transition((byte) 1)) {
							resetScore();
						}

						break;
					case 255:

						if (transition((byte) 1)) {
							saveScore();
						}

						break;
					case 288:

						if (transition((byte) 1)) {
							game.disposeGameState(false);

							transition((byte) 4);

						}

						break;
					case 390:

						if (transition((byte) 1)) {
							game.disposeGameState(false);
							complete();

						}

						break;
					case 392:

						if (transition((byte) 1)) {
							game.disposeGameState(false);
							GameLoop.closeBluetoothHost();
							complete();

						}

						break;

				}
			} catch (Exception e) {
				setResult(-3);
			}

		}

	}

}
