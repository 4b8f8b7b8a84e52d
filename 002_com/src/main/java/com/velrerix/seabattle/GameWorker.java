/*
 * Runs a background thread that checks GameEngine.currentStep every 100 ms and, for each step
 * number it knows, runs one blocking job. The jobs cover record-store setup, saving and submitting
 * scores, MMS and picture sending, screenshot and folder listing, Bluetooth search and connection,
 * random fleet placement and saving settings. Every job runs only after transition((byte) 1)
 * succeeds. Most jobs then report through lastResult and a second transition: 4 after a zero
 * result, 5 after a failure, and in many jobs 3 when the result is -1. The inputs come from static
 * fields of GameEngine, GameMenuForm, FileBrowserScreen and HighScoreStore, not from parameters.
 */
package com.velrerix.seabattle;

import java.util.Vector;

import com.velrerix.framework.bt.BluetoothClient;
import com.velrerix.framework.utils.Language;

public class GameWorker extends com.velrerix.framework.StateThread {

	/**
	 * The engine every job calls into. It is set before start() in the constructor, so the running
	 * thread sees it.
	 */
	private GameEngine app = null;
	private static GameWorker instance;

	private GameWorker(GameEngine app) {
		this.app = app;
		start();
	}

	/**
	 * Synchronized, so two first calls still make one worker and one thread. Later calls return
	 * that worker and ignore their app argument.
	 */
	public static synchronized GameWorker getInstance(GameEngine app) {
		if (instance == null)
			instance = new GameWorker(app);
		return instance;
	}

	/**
	 * Texts are loaded before anything else. If the worker has stopped running meanwhile,
	 * resources and record stores are skipped. Otherwise initRecordStores returns 0 or -10, giving
	 * 4 or 5.
	 */
	private void startGame() {
		Language.getInstance().loadTexts(this);
		if (!isRunning()) {
			beginStop();
			return;
		}

		app.loadResources(this);
		lastResult = app.getHighScores().initRecordStores();
		if (lastResult == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * Discovery and the service search both report back to this worker. A stop between them skips
	 * the search, and success ends with requestStop rather than a transition.
	 */
	public void searchPhones(final BluetoothClient manager) {
		manager.discoverDevices(this);
		if (!isRunning()) {
			beginStop();
			return;
		}
		manager.searchAllServices(null, this);
		requestStop();
	}

	/**
	 * The selected menu index picks a discovered service. Nothing happens for -1, an empty list or
	 * an index past the end; for example, index 2 with two services is skipped.
	 */
	public void onSelect() {
		BluetoothClient manager = GameEngine.btManager;
		Vector services = manager.getServices();
		int index = GameEngine.menuScreen.getSelectedIndex();
		if (index != -1 && services.size() != 0
				&& index < services.size()) {
			if (isPaused()) {
				app.closeController(false);
				beginStop();
				return;
			}

			manager.connectService(index, app.getController(), this);
			// State 3 after connecting means no channel is opened, and the controller is closed
			// instead.
			if (currentState() == 3) {
				app.closeController(false);
			}

			else {
				com.velrerix.framework.io.MessageChannel channel = app
						.getBtManager().getConnection();
				app.getController().setConnection(channel);
				if (isRunning()) {
					channel.open(app.getController());
					// A failed handshake completes with 55. A nonzero start result is passed
					// to complete unchanged.
					if (channel.handshake()) {
						int result = channel.start(app.getController());
						if (result != 0) {
							complete(result);
							return;
						}
						requestStop();
					} else {
						complete(55);
					}
				}
			}
		}
	}

	private void saveScore() {
		int highScore = HighScoreStore.score;
		String highScoreName = GameMenuForm.inputField.getString();
		lastResult = app.getHighScores().saveScore("", highScore, highScoreName);
		// This overwrites the result of saveScore, so only the nickname registration decides the
		// branch below.
		lastResult = app.getScoreClient().registerNickname(highScoreName);
		// requestStop gives 4, or 3 once a cancel at step 266 has paused the worker meanwhile.
		if (lastResult == 0) {
			requestStop();
		} else {
			transition((byte) 5);
		}
	}

	private void submitScore() {
		// HighScoreStore.score holds the last value saved or loaded by the store.
		int highScore = HighScoreStore.score;
		String highScoreName = GameMenuForm.inputField.getString();
		lastResult = app.getScoreClient().submitScore(highScoreName, highScore);
		if (lastResult == 0) {
			requestStop();
		} else {
			transition((byte) 5);
		}
	}

	private void fetchScores() {
		lastResult = app.getScoreClient().fetchScores();
		if (lastResult == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void browseDirectory() {
		lastResult = app.getHighScores().listDirectory();
		if (lastResult == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void sendMms() {
		String mmsSubject = GameMenuForm.subjectField.getString();
		// The name line is label, space, text, newline; for example "Name:" and "Bob" give "Name:
		// Bob\n". The body adds the score line and the message line, each ending in a newline.
		String nameLine = GameMenuForm.inputField.getLabel() + " "
				+ GameMenuForm.inputField.getString() + '\n';
		String mmsBody = nameLine.concat(GameMenuForm.scoreItem
				.getLabel()
				+ " " + GameMenuForm.scoreItem.getText()) + '\n';
		mmsBody += GameMenuForm.messageField.getString() + '\n';
		String mmsFile = app.getHighScores().getSelectedFile();
		// A path under "/res/" is first written to a picture file by saveImage, and the message
		// then carries that file. If saveImage fails, transition 5 is made here and again at the
		// end, because lastResult stays nonzero.
		if (mmsFile.startsWith("/res/")) {
			lastResult = app.getMmsSender().saveImage(mmsFile);
			if (lastResult == 0) {
				mmsFile = "file:///" + app.getMmsSender().imageFile;
				lastResult = app.getMmsSender().sendMessage(mmsSubject, mmsBody,
						mmsFile);
			} else {
				transition((byte) 5);
			}
		} else {
			mmsFile = "file:///" + mmsFile;
			lastResult = app.getMmsSender()
					.sendMessage(mmsSubject, mmsBody, mmsFile);
		}

		if (lastResult == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * Stores the local player's match score, not HighScoreStore.score, under the typed name.
	 */
	private void saveCurrentScore() {
		String highScoreName = GameMenuForm.inputField.getString();
		lastResult = app.getHighScores().saveScore("",
				app.getController().localPlayer.score, highScoreName);
		if (lastResult == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void clearScore() {
		lastResult = app.getHighScores().saveScore("", 0, "");
		// The name field is cleared even when writing the zero record fails.
		GameMenuForm.inputField.setString("");
		if (lastResult == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void sendPicture() {
		String subject = GameMenuForm.subjectField.getString();
		String message = GameMenuForm.messageField.getString();
		String baseDir = GameEngine.menuForm.selectedFolder;
		String fileName = GameEngine.menuForm.selectedFile;
		String dir = "file://".concat(baseDir + fileName);

		// The worker's pause is checked before and after sending. A pause at either point ends
		// in transition 3.
		if (app.getWorker().isPaused()) {
			transition((byte) 3);
		} else {
			lastResult = app.getMmsSender().sendMessage(subject, message, dir);
		}

		if (app.getWorker().isPaused()) {
			transition((byte) 3);
		} else if (lastResult == 0) {
			transition((byte) 4);
		} else if (lastResult == -1) {
			transition((byte) 3);
		} else {
			transition((byte) 5);
		}
	}

	private void markFriendShown() {
		lastResult = app.getSettings().markFriendShown();
		if (lastResult == 0) {
			transition((byte) 4);
		} else if (lastResult == -1) {
			transition((byte) 3);
		} else {
			transition((byte) 5);
		}
	}

	private void loadFriendShown() {
		lastResult = app.getSettings().loadFriendShown();
		if (lastResult == 0) {
			transition((byte) 4);
		} else if (lastResult == -1) {
			transition((byte) 3);
		} else {
			transition((byte) 5);
		}
	}

	private void loadThumbnail() {
		lastResult = app.getFileBrowser().loadThumbnail();
		// A pause during loading turns any result into -1, which leads to transition 3.
		if (isPaused()) {
			lastResult = -1;
		}

		if (lastResult == 0) {
			transition((byte) 4);
		} else if (lastResult == -1) {
			transition((byte) 3);
		} else {
			transition((byte) 5);
		}
	}

	public void scanScreenshots() {
		// Emptied first, so entries from an earlier scan do not stay in the list.
		FileBrowserScreen.items.removeAllElements();
		lastResult = app.screenshots.scanScreenshots();
		if (lastResult == 0) {
			transition((byte) 4);
		} else if (lastResult == -1) {
			transition((byte) 3);
		} else {
			transition((byte) 5);
		}

	}

	/**
	 * selectedIndex must point into items. It is reset to 0 afterwards because the list has
	 * changed.
	 */
	public void deleteScreenshot() {
		lastResult = app.screenshots
				.deleteScreenshot((String) FileBrowserScreen.items.elementAt(FileBrowserScreen.selectedIndex));
		FileBrowserScreen.selectedIndex = 0;
		if (lastResult == 0) {
			transition((byte) 4);
		} else if (lastResult == -1) {
			transition((byte) 3);
		} else {
			transition((byte) 5);
		}
	}

	public void purgeFolder() {
		lastResult = app.screenshots.purgeFolder();
		FileBrowserScreen.selectedIndex = 0;
		if (lastResult == 0) {
			transition((byte) 4);
		} else if (lastResult == -1) {
			transition((byte) 3);
		} else {
			transition((byte) 5);
		}
	}

	public void saveScreenshot() {
		lastResult = app.screenshots.saveScreenshot();
		if (lastResult == 0) {
			transition((byte) 4);
		} else if (lastResult == -1) {
			transition((byte) 3);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * Active loop for the game.
	 */
	public void run() {
		// Only an interrupted sleep or wait ends run() and the thread with it, because the catch is
		// empty.
		try {

			// The loop ends once currentStep is -99 or lower.
			while (GameEngine.currentStep > -99) {
				Thread.sleep(100);
				waitIfIdle();
				// A job that throws ends in state 5 (error), and the loop goes on.
				try {
				// Each case acts only if transition((byte) 1) returns true.
				switch (GameEngine.currentStep) {

				case 242:
					if (transition((byte) 1))
						sendMms();
					break;
				case 160:
					if (transition((byte) 1))
						sendPicture();
					break;
				case 189:
					if (transition((byte) 1)) {
						purgeFolder();
						// Repeats the reset done inside purgeFolder.
						FileBrowserScreen.selectedIndex = 0;
					}
					break;
				case 28:
					if (transition((byte) 1))
						onSelect();
					break;

				case 131:
					if (transition((byte) 1))
						markFriendShown();
					break;

				case 134:
				case 144:
					if (transition((byte) 1))
						scanScreenshots();
					break;
					
				case 72:
					// The cast runs before the transition check, on every pass while this step is
					// current. The controller's remote player must be a ShipPlacer.
					ShipPlacer shipPlacer = (ShipPlacer) app.getController().remotePlayer;
					if (transition((byte) 1))
						shipPlacer.autoAim(this);
					break;
				case 279:
					if (transition((byte) 1))
						browseDirectory();
					break;
				case 207:
					if (transition((byte) 1))
						saveScreenshot();
					break;
				case 139:
					if (transition((byte) 1))
						loadThumbnail();
					break;
				case 214:
					if (transition((byte) 1))
						clearScore();
					break;
				case 266:
					if (transition((byte) 1))
						fetchScores();
					break;
				case 222:
					if (transition((byte) 1))
						submitScore();
					break;
				case 2:
				case 3:
				case 291:
					if (transition((byte) 1))
						startGame();
					break;
				case 220:
					if (transition((byte) 1))
						saveScore();
					break;
				case 255:
					if (transition((byte) 1))
						saveCurrentScore();
					break;
				case 186:
					if (transition((byte) 1)) {
						deleteScreenshot();
						FileBrowserScreen.selectedIndex = 0;
					}
					break;

				case 33:
					if (transition((byte) 1)) {
						// Listens for an incoming Bluetooth connection under the fixed service id.
						GameEngine.btServer.startListening(this, "6354b7301ccd11d996690800200c9a66");
					}
					break;

				case 55:
					if (transition((byte) 1)) {
						// Fills the second panel with a random fleet and then marks the remote
						// player finished.
						app.getSecondPanel().placeRandomFleet(this, (byte) 3);
						app.getController().remotePlayer.markFinished();
					}
					break;
					

				case 121:
					if (transition((byte) 1)) {
						app.getFirstPanel().placeRandomFleet(this, (byte) 1);
					}
					break;
					
	            case 48:
	                if(transition((byte) 1)) {
	                    // Saves the settings and then pauses the theme music.
	                    app.getSettings().saveSettings(this);
	                    app.pauseThemeMusic();
	                }
	                break;		

				case 23:
					if (transition((byte) 1)) {
						searchPhones(app.getBtManager());
					}
					break;

				case 288:
					if (transition((byte) 1)) {
						// Closes the controller and reports success with no result check.
						app.closeController(false);
						transition((byte) 4);
					}
					break;

				case 128:
					if (transition((byte) 1)) {
						// When ScreenshotManager.ready is false, lastResult keeps the value of the
						// previous job and decides the branch. A result of -2 gives 5.
						if (ScreenshotManager.ready)
							lastResult = app.getScreenshots().captureTempScreenshot();
						if (lastResult == -2) {
							transition((byte) 5);
						} else if (lastResult == -1) {
							// loadFriendShown() makes its own transition first. The
							// transition after it then sets the final state.
							loadFriendShown();
							transition((byte) 3);
						} else if (lastResult == 0) {
							loadFriendShown();
							transition((byte) 4);
						} else {
							transition((byte) 5);
						}
					}
					break;
				}
				} catch (RuntimeException e) {
					transition((byte) 5);
				}
			}
		} catch (Exception e) {

		}
	}
}
