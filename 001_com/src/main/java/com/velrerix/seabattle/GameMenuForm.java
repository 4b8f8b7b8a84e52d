/*
 * Builds the game's text screens on one reused Form and turns their commands into moves of the
 * GameLoop state machine. Each show method clears the form's items and commands, appends a header
 * image, spacers and localized texts, and adds only the commands that screen accepts. It then asks
 * GameLoop to move from the state that called it to the screen's own state, and makes the form
 * current. commandAction switches on GameLoop.state, not on which screen is visible, so each case
 * relies on the state set by the matching show method. Score saving, score reset and game search
 * run on the GameLoop2 worker: a start method begins the job and a check method polls its status
 * and routes on it.
 */
package com.velrerix.seabattle;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.velrerix.framework.Settings;
import com.velrerix.framework.bt.BluetoothClient;
import com.velrerix.framework.utils.LanguageTexts;

/****************************************************************
 * The GameMenuForm class shows the text screens of the game:
 * messages, questions, help, options and score entry, and
 * handles their commands.
 *************************************************************************/
public final class GameMenuForm extends Form implements CommandListener,
		ItemCommandListener {

	/**
	 * Source of the display, worker, settings, game state, canvases and MIDlet that every screen
	 * and handler here reaches through.
	 */
	private GameLoop app;

	private Command okCommand;
	private Command optionsCommand;

	private Command abortCommand;
	private Command yesCommand;
	private Command submitCommand;
	private Command cancelCommand;
	private Command noCommand;
	private Command backCommand;
	private Command helpCommand;
	private Command changeCommand;
	private Command continueCommand;

	private Spacer topSpacer;

	/**
	 * Read by showOptions to preselect the option groups and written back by applyOptions; flag 0
	 * also decides whether showGameResult plays a sound.
	 */
	Settings settings;

	private Spacer boardSpacer;

	private Spacer rowSpacer;

	private Spacer columnSpacer;

	private Spacer verticalSpacer;

	private Spacer bottomSpacer;

	/**
	 * Shared by showNameEntry and showHighScore, and read by commandAction in state 253 to check
	 * the entered name before saving.
	 */
	public static TextField nameField;

	/**
	 * Shows the local player's score on the name entry screen, and the stored high score on the
	 * high score screen.
	 */
	public static StringItem scoreItem;

	private Display display;

	/**
	 * Background worker whose begin and takePending calls drive the save, reset and search polling
	 * methods.
	 */
	private GameLoop2 worker;

	private Font font;

	// options form objects
	private static final ChoiceGroup firstOptionGroup = new ChoiceGroup(null,
			ChoiceGroup.POPUP);
	/**
	 * Both popup groups are static and get their labels and two choices in the constructor; index
	 * 0 stands for a set flag and index 1 for a cleared one, as showOptions and applyOptions map
	 * them.
	 */
	private static final ChoiceGroup secondOptionGroup = new ChoiceGroup(null,
			ChoiceGroup.POPUP);

	/**
	 * Creates the menu form
	 */
	public GameMenuForm(GameLoop app) {
		// The form starts without a title, so each show method must set its own with setTitle.
		super(null);
		
		this.app = app;
		// The display and worker are fetched once here, so app must already hold them when the
		// form is built.
		this.display = app.getDisplay();
		this.worker = app.getWorker();

		// The 10x5 top and bottom spacers frame the header image, and verticalSpacer, being 0 wide
		// and 30 high, only adds vertical gap between image and text.
		topSpacer = new Spacer(10, 5);
		bottomSpacer = new Spacer(10, 5);
		boardSpacer = new Spacer(30, 30);
		rowSpacer = new Spacer(30, 30);
		columnSpacer = new Spacer(30, 30);
		verticalSpacer = new Spacer(0, 30);

		// initialize commands
		yesCommand = new Command(LanguageTexts.getText(12),
				Command.OK, 1);
		okCommand = new Command(LanguageTexts.getText(11),
				Command.OK, 1);
		noCommand = new Command(LanguageTexts.getText(13),
				Command.BACK, 2);
		backCommand = new Command(LanguageTexts.getText(23),
				Command.BACK, 1);
		// cancelCommand and abortCommand share the same text but have different types; handlers
		// tell them apart by identity, not by label.
		cancelCommand = new Command(LanguageTexts.getText(24),
				Command.BACK, 1);
		abortCommand = new Command(LanguageTexts.getText(24),
				Command.CANCEL, 1);
		optionsCommand = new Command(LanguageTexts.getText(40),
				Command.OK, GameLoop.lastKey);
		helpCommand = new Command(LanguageTexts.getText(41),
				Command.SCREEN, 1);
		changeCommand = new Command(LanguageTexts.getText(97),
				Command.SCREEN, 1);
		submitCommand = new Command(LanguageTexts.getText(119),
				Command.SCREEN, 2);
		continueCommand = new Command(LanguageTexts.getText(167),
				Command.SCREEN, 2);
		
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		new StringItem("", "");
		new StringItem("", "");
		new StringItem("", "");
		new StringItem("", "");
		new StringItem("", "");

		scoreItem = new StringItem(LanguageTexts.getText(113), "");
		// The field itself caps names at 12 characters; state 253 in commandAction also rejects
		// blank or multi-line text.
		nameField = new TextField("", "", 12, TextField.ANY);
		new TextField(LanguageTexts
				.getText(150), "", 50, TextField.ANY);
		new StringItem(LanguageTexts.getText(148), " "); //$NON-NLS-1$
		// The label texts 7 and 9 set here are what the item command handler compares against to
		// tell the two groups apart.
		firstOptionGroup.setLabel(LanguageTexts.getText(7));
		firstOptionGroup.append(LanguageTexts.getText(169), null);
		firstOptionGroup.append(LanguageTexts.getText(170), null);

		secondOptionGroup.setLabel(LanguageTexts.getText(9));
		secondOptionGroup.append(LanguageTexts.getText(169), null);
		secondOptionGroup.append(LanguageTexts.getText(170), null);

		settings = app.getSettings();
		// Every form command, on every screen, arrives in commandAction(Command, Displayable).
		setCommandListener(this);
	}

	/**
	 * Shows the version mismatch text with only an OK command, and makes no state transition of
	 * its own.
	 */
	public final void showIncompatibleVersion() {
			deleteAll();

			setTitle(LanguageTexts.getText(0));

			append(topSpacer);

			// displays game image
			addHeaderImage();

			append(bottomSpacer);
			// Texts 161 and 162 are joined by a colon into a single item.
			append(new StringItem(null, LanguageTexts
					.getText(161)
					+ ":" + LanguageTexts.getText(162)));

			clearCommands();

			addCommand(okCommand);
			display.setCurrent(this);
	}

	/**
	 * Asks whether to accept a game from the remote player named in the text, moving 124 to 125,
	 * where yes or no sets GameState.connectionStatus.
	 */
	public final void showGameRequest() {
			deleteAll();

			// clear commands
			clearCommands();
			setTitle(LanguageTexts.getText(0));

			append(topSpacer);

			// displays game image
			addHeaderImage();
			append(bottomSpacer);

			// The remote player's name is appended straight after text 39, so the game state must
			// already hold a remote player.
			append(LanguageTexts.getText(39)
					+ app.getGameState().remotePlayer.getName());
			append(LanguageTexts.getText(100));

			addCommand(yesCommand);
			addCommand(noCommand);

			GameLoop.transitionIfCurrent((short) 125, (short) 124);

			display.setCurrent(this);
	}

	/**
	 * Shows three help texts; in state 13 ok or back returns to state 8.
	 */
	public final void showHelp() {
			deleteAll();
			setTitle(LanguageTexts.getText(4));

			append(LanguageTexts.getText(26));
			append(LanguageTexts.getText(25));
			append(LanguageTexts.getText(27));

			clearCommands();
			addCommand(backCommand);
			GameLoop.transitionIfCurrent((short) 13, (short) 12);
			display.setCurrent(this);
	}

	/**
	 * Shows five rules texts; in state 298 ok or back goes to state 50.
	 */
	public final void showRules() {
			deleteAll();
			setTitle(LanguageTexts.getText(4));

			append(LanguageTexts.getText(29));
			append(LanguageTexts.getText(30));
			append(LanguageTexts.getText(31));
			append(LanguageTexts.getText(32));
			append(LanguageTexts.getText(33));

			clearCommands();
			addCommand(backCommand);
			GameLoop.transitionIfCurrent((short) 298, (short) 297);
			display.setCurrent(this);
	}

	/**
	 * Shows the tutorial texts, split by row and column spacers; in state 91 ok or back goes to
	 * state 88.
	 */
	public final void showTutorial() {
			deleteAll();
			setTitle(LanguageTexts.getText(4));

			append(topSpacer);
			append(LanguageTexts.getText(47));
			append(LanguageTexts.getText(49));
			append(LanguageTexts.getText(50));
			append(LanguageTexts.getText(51));
			append(LanguageTexts.getText(52));
			append(LanguageTexts.getText(53));
			append(LanguageTexts.getText(54));
			append(rowSpacer);
			append(LanguageTexts.getText(48));

			append(columnSpacer);
			append(LanguageTexts.getText(55));
			append(LanguageTexts.getText(56));
			append(LanguageTexts.getText(57));
			append(LanguageTexts.getText(58));

			clearCommands();
			addCommand(backCommand);
			GameLoop.transitionIfCurrent((short) 91, (short) 90);
			display.setCurrent(this);
	}

	/**
	 * Shows the tip texts; in state 111 ok or back goes to state 107.
	 */
	public final void showTips() {
			deleteAll();
			setTitle(LanguageTexts.getText(4));

			append(LanguageTexts.getText(63));
			append(LanguageTexts.getText(64));
			append(LanguageTexts.getText(65));
			append(LanguageTexts.getText(66));
			append(LanguageTexts.getText(68));
			append(LanguageTexts.getText(67));
			append(LanguageTexts.getText(69));
			append(LanguageTexts.getText(70));

			clearCommands();
			addCommand(backCommand);

			GameLoop.transitionIfCurrent((short) 111, (short) 110);

			display.setCurrent(this);
	}

	// /////////////////////////////////////////////////////////////
	// shows basic game message
	public final void showMessage(short oldstate, short newstate,
			String title, String message) {
		// Generic yes/no screen whose caller chooses both states; the order flips at the call
		// below, so newstate is the target and oldstate the state that must be current.
		deleteAll();
		clearCommands();
		setTitle(title);

		append(message);
		addCommand(yesCommand);
		addCommand(noCommand);

		GameLoop.transitionIfCurrent(newstate, oldstate);
		display.setCurrent(this);
	}

	// /////////////////////////////////////////////////////////////
	public final void showIntro() {
			// Shows the intro text with an OK command and moves 56 to 58; in state 58 ok or back
			// goes on to 59.
			deleteAll();

			setTitle(LanguageTexts.getText(0));

			append(verticalSpacer);

			// displays game image
			addHeaderImage();

			append(bottomSpacer);
			append(LanguageTexts.getText(104));
			clearCommands();
			addCommand(okCommand);

			// automatically route to next state
			GameLoop.transitionIfCurrent((short) 58, (short) 56);
			display.setCurrent(this);
	}

	// /////////////////////////////////////////////////////////////
	// transitions from the state given as second param to the first
	public final void showPlacementQuitPrompt(short topstate, short bottomstate) {
			// Unlike showQuitPrompt, this variant adds the header image with no spacer before it
			// and indents text 92 by two spaces.
			deleteAll();

			// clear commands
			clearCommands();
			setTitle(LanguageTexts.getText(59));

			// displays banner image
			addHeaderImage();
			append(verticalSpacer);
			append("  " + LanguageTexts.getText(92));

			addCommand(yesCommand);
			addCommand(noCommand);

			GameLoop.transitionIfCurrent(topstate, bottomstate);
			display.setCurrent(this);
	}

	// /////////////////////////////////////////////////////////////////////////
	/********************************************************
	 * Displays a header image based on the level of the game *
	 * ******************************************************
	 */
	public final void addHeaderImage() {
			// Picks the header by the selected level, for example 1 gives commodoreItem; 2 and any
			// value outside 0 to 2 both give admiralItem.
			switch (app.getGameState().getSelected()) {
			case 0:
				append(GameLoop.captainItem);
				break;
			case 1:
				append(GameLoop.commodoreItem);
				break;
			case 2:
				append(GameLoop.admiralItem);
				break;
			default:
				append(GameLoop.admiralItem);
			}
	}

	// /////////////////////////////////////////////////
	public final void showRestartPrompt() {
			// Moves 116 to 117; in state 117 yes restarts, through acquireTurn for a remote
			// opponent or by resetting locally, and no goes to 107.
			deleteAll();
			clearCommands();
			setTitle(LanguageTexts.getText(61));

			// displays game image
			addHeaderImage();
			append(verticalSpacer);
			append(LanguageTexts.getText(62));

			addCommand(yesCommand);
			addCommand(noCommand);

			GameLoop.transitionIfCurrent((short) 117, (short) 116);

			display.setCurrent(this);
	}

	// ////////////////////////////////////////////////////
	public final void showQuitPrompt() {
			// Moves 112 to 113; in state 113 yes disposes the game and goes to 8, and no returns
			// to 107 or to GameLoop.pendingState.
			deleteAll();
			clearCommands();
			setTitle(LanguageTexts.getText(59));

			// displays game image
			addHeaderImage();
			append(verticalSpacer);
			append(LanguageTexts.getText(92));

			addCommand(yesCommand);
			addCommand(noCommand);

			GameLoop.transitionIfCurrent((short) 113, (short) 112);

			display.setCurrent(this);
	}

	// ///////////////////////////////////////////////
	public final void showExitPrompt() {
			// Always shows admiralItem instead of the level header; in state 19 yes quits the
			// MIDlet and no or back goes to 8.
			deleteAll();
			clearCommands();
			setTitle(LanguageTexts.getText(6));

			// displays game image
			append(GameLoop.admiralItem);
			append(verticalSpacer);
			append(LanguageTexts.getText(43));

			addCommand(yesCommand);
			addCommand(noCommand);

			GameLoop.transitionIfCurrent((short) 19, (short) 18);

			display.setCurrent(this);
	}

	// //////////////////////////////////////////////////////////////////
	/**
	 * Asks whether to remove the ships placed so far
	 */
	public final void showResetPrompt() {
			// Moves 103 to 104, where yes clears any placed ships and no returns to 88.
			deleteAll();
			clearCommands();
			setTitle(LanguageTexts.getText(46));

			// displays game image
			addHeaderImage();
			append(verticalSpacer);
			append(LanguageTexts.getText(123));

			addCommand(yesCommand);
			addCommand(noCommand);

			GameLoop.transitionIfCurrent((short) 104, (short) 103);

			display.setCurrent(this);

	}

	// /////////////////////////////////////////////////////////////
	public final void showBattleStart() {
			// Moves 66 to 67 and records the time with markTime so checkTimeout can leave this
			// screen on its own after two seconds.
			deleteAll();
			clearCommands();
			setTitle(LanguageTexts.getText(0));

			// displays game image
			addHeaderImage();

			append(verticalSpacer);
			append(LanguageTexts.getText(84));
			addCommand(okCommand);

			GameLoop.transitionIfCurrent((short) 67, (short) 66);
			GameLoop.markTime();
			display.setCurrent(this);
	}

	// /////////////////////////////////////////////////////////////
	/**
	 * Returns to the game screen once more than two seconds have passed
	 */
	public final void checkTimeout() {
			// More than 2000 ms must pass since markTime in showBattleStart. Turn 1 goes to 68 and
			// any other turn to 71, the same as pressing ok on that screen.
			if (GameLoop.elapsedTime() > 2000L) {
				// The canvas is shown before the state changes, so the game screen is current
				// whichever turn branch follows.
				display.setCurrent(app.getCanvas());
				if (app.getGameState().getTurn() == 1) {
					GameLoop.transitionIfCurrent((short) 68, (short) 67);
					return;
				}
				GameLoop.transitionIfCurrent((short) 71, (short) 67);
			}
	}

	// ////////////////////////////////////////////////////
	/**
	 * Shows the about image with the application version drawn below it
	 */
	public final void showAbout() {
			deleteAll();
			clearCommands();
			setTitle(LanguageTexts.getText(5));

			// The about image is built once and kept in aboutImage, so later visits reuse the
			// picture with the version already drawn.
			if (GameLoop.aboutImage == null) {

				// Reads the MIDlet-Version attribute from the application descriptor or manifest.
				String appVersion = app.getMidlet()
						.getAppProperty("MIDlet-Version");

				// strip the LG suffix from the version
				int pos = appVersion.indexOf("LG");
				// For "1.0.3LG7" indexOf returns 5 and the substring keeps "1.0.3"; without "LG"
				// the version stays whole.
				if (pos != -1)
					appVersion = appVersion.substring(0, pos);

				try {
					GameLoop.aboutImage = Image
							.createImage("/res/aboutus.png");
				} catch (Exception e) {
				}

				int height = GameLoop.aboutImage.getHeight();
				int width = GameLoop.aboutImage.getWidth();
				// The new image is 17 pixels taller than the picture, leaving a band below it
				// where the version text is drawn.
				Image box2 = Image.createImage(width, height + 17);
				Graphics boxGc = box2.getGraphics();
				boxGc.drawImage(GameLoop.aboutImage, 0, 0, Graphics.TOP
						| Graphics.LEFT);
				boxGc.setColor(0, 0, 255);
				boxGc.setFont(font);
				boxGc.setFont(Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_BOLD, Font.SIZE_SMALL));
				// Anchor 0 is taken as TOP|LEFT, so the text's top edge sits at the picture's
				// bottom edge; with a 176-pixel-wide picture it starts at x = 88 - 53 = 35.
				boxGc.drawString("Ver. " + appVersion, (width / 2) - 53,
						height, 0);
				GameLoop.aboutImage = box2;
			}

			ImageItem item = new ImageItem(null, GameLoop.aboutImage,
					Item.LAYOUT_DEFAULT, LanguageTexts.getText(5));
			append(item);

			addCommand(backCommand);

			// Moves 14 to 15; state 15 shares the ok/back handling of state 13 and returns to 8.
			GameLoop.transitionIfCurrent((short) 15, (short) 14);

			display.setCurrent(this);
	}

	// /////////////////////////////////////////////////////////////
	public final void showNameEntry() {
			// Fills the score from the local player, puts the name field first, and moves 252 to
			// 253 only after the form is shown.
			clearCommands();
			deleteAll();
			setTitle(LanguageTexts.getText(114));

			scoreItem.setLabel(LanguageTexts.getText(113));
			scoreItem.setText(String.valueOf(app.getGameState().localPlayer.score));

			nameField.setLabel(LanguageTexts.getText(112));
			append(nameField);
			append(boardSpacer);
			append(scoreItem);

			addCommand(submitCommand);
			addCommand(cancelCommand);

			setCommandListener(this);

			display.setCurrent(this);
			GameLoop.transitionIfCurrent((short) 253, (short) 252);

	}

	// /////////////////////////////////////////////////////////////
	public final void showWaitingForOpponent() {
			// Moves 38 to 39; in state 39 abort or back either closes the host link or goes to 37.
			clearCommands();
			deleteAll();
			setTitle(LanguageTexts.getText(16));

			// displays game image
			addHeaderImage();

			append(LanguageTexts.getText(103));

			addCommand(abortCommand);

			GameLoop.transitionIfCurrent((short) 39, (short) 38);

			display.setCurrent(this);
	}

	// /////////////////////////////////////////////////////////////
	/**
	 * Shows the waiting text and sends the version to the opponent
	 */
	final void sendVersion() {
			// Builds the same waiting screen as showWaitingForOpponent but never calls setCurrent,
			// so it only appears if this form is already on screen.
			clearCommands();
			deleteAll();
			setTitle(LanguageTexts.getText(16));

			// displays game image
			addHeaderImage();

			append(LanguageTexts.getText(103));

			addCommand(abortCommand);

			// send version to the opponent
			Hashtable table = new Hashtable();
			// Message type 1 carries the version under AppInfo.keyVersion for the opponent to
			// compare.
			table.put(AppInfo.keyVersion, AppInfo.version);

			app.getGameState().sendMessage((byte) 1, table);

			// Moves 372 to 373, where abort leads to 388.
			GameLoop.transitionIfCurrent((short) 373, (short) 372);
	}

	// /////////////////////////////////////////////////////////////
	public final void showHighScore() {
			// The form is made current before it is filled; items added later still appear because
			// a Form shows changes to its content.
			deleteAll();
			clearCommands();

			display.setCurrent(this);

			addCommand(continueCommand);
			addCommand(backCommand);

			setTitle(LanguageTexts.getText(114));

			nameField.setLabel(LanguageTexts.getText(112));

			scoreItem.setLabel(LanguageTexts.getText(113) + " ");
			// Shows the stored best score from HighScoreStore, not the score of the game just
			// played.
			scoreItem.setText(String.valueOf(HighScoreStore.score));

			append(scoreItem);
			append(boardSpacer);
			append(nameField);

			// Puts focus on the name field so typing can start at once; this method makes no state
			// transition.
			display.setCurrentItem(nameField);

		}

	public final void startSaveScore() {
			// The transition only happens when the worker accepts the job; if begin returns false
			// the state stays 254 and the call can be repeated.
			if (worker.begin())
				GameLoop.transitionIfCurrent((short) 255, (short) 254);
	}

	public final void checkSaveScore() {
			byte status = worker.takePending();
			// A negative status means no result yet and is ignored. Only 4 and 5 act.
			if (status  > -1) {
				if (status  == 4) {
					// Status 4 goes to 118 and status 5 to 284; any other non-negative status
					// leaves the state at 255.
					GameLoop.transitionIfCurrent((short) 118, (short) 255);
					return;
				}

				if (status  == 5)
					GameLoop.transitionIfCurrent((short) 284, (short) 255);
			}
	}

	public final void startResetScore() {
			// Same pattern as startSaveScore, but it moves 295 to 214 once the worker has accepted
			// the reset job.
			if (worker.begin())
				GameLoop.transitionIfCurrent((short) 214, (short) 295);
	}

	public final void checkResetScore() {
			byte status = worker.takePending();
			if (status  > -1) {
				if (status  == 4) {
					// Status 4 goes to 212 and status 5 to 284, each only from state 214.
					GameLoop.transitionIfCurrent((short) 212, (short) 214);
					return;
				}

				if (status  == 5)
					GameLoop.transitionIfCurrent((short) 284, (short) 214);
			}
	}

	// //////////////////////////////////////////////////
	/**
	 * Shows whether the player won or lost and asks about the next game
	 */
	public final void showGameResult() {
			deleteAll();
			clearCommands();

			setTitle(LanguageTexts.getText(0));
			// displays game image
			addHeaderImage();
			// The player has won when every ship on the opponent's canvas is sunk; the sound for
			// either outcome plays only when settings flag 0 is set.
			if (app.getOpponentCanvas().allSunk()) {
				if (app.getSettings().getFlag((byte) 0))
					app.playWinning();

				append(LanguageTexts.getText(72));
			} else {
				if (app.getSettings().getFlag((byte) 0))
					app.playLosing();

				append(LanguageTexts.getText(73));
			}

			addCommand(yesCommand);
			addCommand(noCommand);

			// Moves 78 to 79, where yes or no records the answer and may lead to high score entry.
			GameLoop.transitionIfCurrent((short) 79, (short) 78);

			display.setCurrent(this);
	}

	final boolean initBluetooth() {
			try {
				// The client is created only once; if its constructor throws, the field stays null
				// and false is returned, so a later call tries again.
				if (GameLoop.bluetoothConnection == null)
					GameLoop.bluetoothConnection = new BluetoothClient(app);

				return true;
			} catch (Exception e) {
				return false;
			}
	}

	// //////////////////////////////////////////////////////////////////
	/**
	 * Shows the connecting screen
	 */
	public final void showConnecting() {

			clearCommands();
			deleteAll();

			setTitle(LanguageTexts.getText(16));

			// Shows the admiral image and text 19 with only an abort command, then moves 22 to 23
			// through transitionIfReady.
			append(GameLoop.admiralItem);
			append(LanguageTexts.getText(19));
			append(topSpacer);

			addCommand(abortCommand);

			display.setCurrent(this);
			GameLoop.transitionIfReady((short) 23, (short) 22);

		}

	// //////////////////////////////////////////////////////////////
	public final void checkSearchResult() {
			// Status 4 shows the found games, 5 goes to 25 and 3 goes to 20, each only
			// from state 23.
			byte status = worker.takePending();
			if (status  > -1) {
				if (status  == 4) {
					GameLoop.menuScreen.showFoundGames();
					return;
				}

				if (status  == 5) {
					GameLoop.transitionIfCurrent((short) 25, (short) 23);
					return;
				}

				if (status  == 3)
					GameLoop.transitionIfCurrent((short) 20, (short) 23);
			}
	}

	// //////////////////////////////////////////////////
	/**
	 * 
	 * Called when the search found no game
	 */
	public final void showNoGamesFound() {
		// Moves 173 to 174; in state 174 ok or back goes to 20.
		clearCommands();
		deleteAll();

		setTitle(LanguageTexts.getText(16));

		append(GameLoop.admiralItem);
		append(LanguageTexts.getText(102));

		addCommand(okCommand);

		display.setCurrent(this);
		GameLoop.transitionIfCurrent((short) 174, (short) 173);

	}

	// //////////////////////////////////////////////////
	private void clearCommands() {

		// Removes every command this form may carry so each screen starts empty; removing a
		// command that is not present is ignored by LCDUI.
		removeCommand(okCommand);
		removeCommand(abortCommand);
		removeCommand(noCommand);
		removeCommand(yesCommand);
		removeCommand(abortCommand);
		removeCommand(optionsCommand);
		removeCommand(helpCommand);
		removeCommand(submitCommand);
		removeCommand(continueCommand);
		removeCommand(backCommand);
		removeCommand(changeCommand);
		removeCommand(cancelCommand);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	public final void commandAction(Command c, Displayable disp) {

		// Any exception from a handler is dropped, and steps already done before it stay done.
		try {
			// Commands that arrive once the state is at or below APP_DESTROY are ignored.
			if (GameLoop.state <= GameLoop.APP_DESTROY)
				return;

			switch (GameLoop.state) {
			case 11:
				if (c == submitCommand) {
					// On the options screen submit moves to 47, where applyOptions saves the
					// choices, while abort returns to GameLoop.lastState and discards them.
					GameLoop.transitionIfCurrent((short) 47, (short) 11);
					return;
				}
				if (c == abortCommand)
					GameLoop.transitionIfCurrent(GameLoop.lastState, (short) 11);
				return;

			case 13:
			case 15: {
				// Any command other than ok or back returns at once; otherwise state 15 is tried
				// first, and if that transition does not happen, state 13 is tried.
				if (c != okCommand && c != backCommand
						|| GameLoop.transitionIfCurrent((short) 8, (short) 15))
					return;

				GameLoop.transitionIfCurrent((short) 8, (short) 13);
				return;
			}

			case 19: {
				if (c == yesCommand) {
					app.getMidlet().quit();
					return;
				}
				if (c != noCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 8, (short) 19);
				return;
			}

			case 23: {
				if (c != abortCommand && c != backCommand)
					return;

				// Leaving the connecting screen only cancels the worker's job; no state is changed
				// here.
				worker.requestCancel();
				return;
			}

			case 39:
				if (c == abortCommand || c == backCommand) {
					// With a link open, the host is closed, message 4 sent and the game disposed
					// before state 50. Without a link it goes to 37. The game canvas is shown for
					// any command.
					if (!app.getGameState().isClosed()) {
						GameLoop.closeBluetoothHost();
						app.getGameState().sendMessage((byte) 4, null);
						app.disposeGameState(false);
						GameLoop.transitionIfCurrent((short) 50, (short) 39);
					} else {
						GameLoop.transitionIfCurrent((short) 37, (short) 39);
					}
				}
				// The canvas is shown after any command in state 39, even one that moved no state.
				display.setCurrent(app.getCanvas());
				return;

			case 58: {
				if (c != okCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 59, (short) 58);
				return;
			}

			case 67: {
				if (c != okCommand && c != backCommand)
					return;

				// Mirrors checkTimeout, so ok or back leaves the battle start screen before the
				// two seconds are up.
				display.setCurrent(app.getCanvas());
				if (app.getGameState().getTurn() == 1) {
					GameLoop.transitionIfCurrent((short) 68, (short) 67);
					return;
				}
				GameLoop.transitionIfCurrent((short) 71, (short) 67);
				return;
			}

			case 79: {
				if (c == yesCommand) {
					// The yes answer is stored on the local player; then, if every remote ship is
					// sunk and the score beats HighScoreStore.score, for example 1200 against
					// 1000, it goes to name entry 252, otherwise to 118.
					app.getGameState().localPlayer
							.setPendingObject(new Boolean(true));

					if (app.getGameState().remotePlayer.getBoard()
							.allSunk()) {
						// check if high score
						if (app.getGameState().localPlayer.getScore() > HighScoreStore.score) {
							GameLoop.transitionIfCurrent((short) 252,
									(short) 79);
							return;
						}
						GameLoop.transitionIfCurrent((short) 118, (short) 79);
						return;
					}
					GameLoop.transitionIfCurrent((short) 118, (short) 79);
					return;
				}
				if (c != backCommand && c != noCommand)
					return;

				app.getGameState().localPlayer
						.setPendingObject(new Boolean(false));

				// check if high score
				if (app.getGameState().localPlayer.score > HighScoreStore.score) {
					// tell the opponent
					if (app.getGameState().remotePlayer instanceof RemotePlayer) {
						app.getGameState().sendMessage((byte) 10, new Boolean(false));
					}

					GameLoop.lastState = 252;
					GameLoop.transitionIfCurrent((short) 252, (short) 79);
					return;
				}
				GameLoop.transitionIfCurrent((short) 118, (short) 79);
				return;
			}

			case 87:
				if (c == yesCommand) {
					// Yes sends message 11 with true, resets the game state and goes to 54.
					app.getGameState().sendMessage((byte) 11, new Boolean(true));
					app.getGameState().reset();
					GameLoop.transitionIfCurrent((short) 54, (short) 87);
					return;
				}
				if (c != noCommand && c != backCommand)
					return;

				// Both answers are sent to the opponent as message 11. The no path picks the next
				// state from the phase, with phase 1 going to 68, and then marks the game
				// state ready.
				app.getGameState().sendMessage((byte) 11, new Boolean(false));
				if (app.getGameState().getPhase() == 1)
					GameLoop.transitionIfCurrent((short) 68, (short) 87);
				else
					GameLoop.transitionIfCurrent((short) 73, (short) 87);

				display.setCurrent(app.getCanvas());
				app.getGameState().setState(
						GameState.STATE_READY);
				return;

			case 91: {
				if (c != okCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 88, (short) 91);
				return;
			}

			case 95:
				if (c == yesCommand) {
					app.disposeGameState(true);
					System.gc();

					// Tries 95, 96 and 97 in order and stops at the first transition that takes
					// effect; the no path below does the same with targets 59, 88 and 63.
					if (!GameLoop.transitionIfCurrent((short) 8, (short) 95)
							&& !GameLoop.transitionIfCurrent((short) 8, (short) 96))
						GameLoop.transitionIfCurrent((short) 8, (short) 97);
					return;
				}
				if ((c == noCommand || c == backCommand)
						&& !GameLoop.transitionIfCurrent((short) 59, (short) 95)
						&& !GameLoop.transitionIfCurrent((short) 88, (short) 96))
					GameLoop.transitionIfCurrent((short) 63, (short) 97);
				return;

			case 96: {
				if (c == yesCommand) {
					app.disposeGameState(true);
					System.gc();
					GameLoop.transitionIfCurrent((short) 8, (short) 96);
					return;
				}
				if (c != backCommand && c != noCommand)
					return;

				GameLoop.transitionIfCurrent((short) 88, (short) 96);
				return;
			}

			case 97: {
				if (c == yesCommand) {
					app.disposeGameState(true);
					System.gc();
					GameLoop.transitionIfCurrent((short) 8, (short) 97);
					return;
				}
				if (c != backCommand && c != noCommand)
					return;

				GameLoop.transitionIfCurrent((short) 62, (short) 97);
				return;
			}

			case 104: {
				if (c == yesCommand) {
					// The ships are removed only when one exists; either way the state goes to
					// 59.
					if (!app.getPlayerCanvas().ships.isEmpty()) {
						app.getPlayerCanvas().reset(false);
					}
					GameLoop.transitionIfCurrent((short) 59, (short) 104);
					return;
				}
				if (c != noCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 88, (short) 104);
				return;
			}

			case 111: {
				if (c != okCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 107, (short) 111);
				return;
			}

			case 113: {
				if (c == yesCommand) {
					app.disposeGameState(true);
					System.gc();
					GameLoop.transitionIfCurrent((short) 8, (short) 113);
					return;
				}
				if (c != noCommand && c != backCommand)
					return;

				// No returns to 107 when the prompt was opened from 107; otherwise it shows the
				// canvas and goes back to GameLoop.pendingState.
				if (GameLoop.lastState == 107) {
					GameLoop.transitionIfCurrent((short) 107, (short) 113);
					return;
				}
				display.setCurrent(app.getCanvas());
				GameLoop.transitionIfCurrent(GameLoop.pendingState, (short) 113);
				return;
			}

			case 117: {
				if (c == yesCommand) {
					// With a remote opponent the restart waits on acquireTurn, and if that returns
					// false nothing changes; a local game drops its opponent, resets and goes to
					// 52.
					if (app.getGameState().remotePlayer instanceof RemotePlayer) {
						if (app.getGameState().acquireTurn())
							GameLoop.transitionIfCurrent((short) 80, (short) 117);
						return;
					}
					app.getGameState().remotePlayer = null;
					app.getGameState().reset();
					GameLoop.transitionIfCurrent((short) 52, (short) 117);
					return;
				}
				if (c != noCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 107, (short) 117);
				return;
			}

			case 125: {
				if (c == yesCommand) {
					// connectionStatus is 1 for yes and -1 for no. The no path also returns the
					// display to the game canvas.
					GameState.connectionStatus = 1;
					GameLoop.transitionIfCurrent((short) 46, (short) 125);
					return;
				}
				if (c != noCommand && c != backCommand)
					return;

				GameState.connectionStatus = -1;
				GameLoop.transitionIfCurrent((short) 46, (short) 125);
				display.setCurrent(app.getCanvas());
				return;
			}

			case 174: {
				if (c != okCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 20, (short) 174);
				return;
			}

			case 213: {
				if (c != okCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 8, (short) 213);
				return;
			}

			case 216:
				if (c == continueCommand) {
					// Continue goes to 272 and back to 8, then both break to the shared check
					// after the switch.
					GameLoop.transitionIfCurrent((short) 272, (short) 216);
					break;
				}
				if (c == backCommand)
					GameLoop.transitionIfCurrent((short) 8, (short) 216);
				break;

			case 253: {
				if (c == submitCommand) {
					// The name must not be blank after trimming and must hold no newline: "Ann"
					// goes to 254 for saving, while "  " goes to 270.
					if (!nameField.getString().trim().equals("")
							&& nameField.getString().indexOf("\n") == -1) {
						GameLoop.transitionIfCurrent((short) 254, (short) 253);
						return;
					}
					GameLoop.transitionIfCurrent((short) 270, (short) 253);
					return;
				}
				if (c != cancelCommand && c != abortCommand)
					return;

				// Both cancelCommand and abortCommand leave name entry for 118 without saving.
				GameLoop.transitionIfCurrent((short) 118, (short) 253);
				return;
			}

			case 275:
				break;

			case 287: {
				if (c != okCommand && c != backCommand)
					return;

				// The game state is disposed before the move to 50.
				app.disposeGameState(true);
				GameLoop.transitionIfCurrent((short) 50, (short) 287);
				return;
			}

			case 294: {
				if (c != okCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 20, (short) 294);
				return;
			}

			case 298: {
				if (c != okCommand && c != backCommand)
					return;

				GameLoop.transitionIfCurrent((short) 50, (short) 298);
				return;
			}

			case 373:
				if (c == abortCommand)
					GameLoop.transitionIfCurrent((short) 388, (short) 373);
				return;

			case 378:
				if (c == okCommand)
					GameLoop.transitionIfCurrent((short) 389, (short) 378);
				return;

			case 387:
				if (c == okCommand) {
					// A remote lastStatus of -1 leads to 391; any other value goes back to 46.
					if (GameState.lastStatus == -1) {
						GameLoop.transitionIfCurrent((short) 391, (short) 387);
						return;
					}
					GameLoop.transitionIfCurrent((short) 46, (short) 387);
				}
				return;

			default:
				return;
			}

			// reached by the states that break out of the switch
			if (c == okCommand || c == backCommand)
				GameLoop.transitionIfCurrent((short) 215, (short) 275);
			// That trailing transition requires state 275, so only that state moves to 215 there.
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Only changeCommand in state 11 does anything; it flips the matching group's selection, so
	 * index 0 becomes 1 and any other selection becomes 0.
	 */
	public final void commandAction(Command cmd, Item item) {
		if (cmd == changeCommand) {

			switch (GameLoop.state) {
			case 11: {

				// The item is matched to a group by the label set in the constructor, text 7 for
				// the first group and text 9 for the second.
				if (item.getLabel() == LanguageTexts.getText(7)) {
					if (firstOptionGroup.isSelected(0))
						firstOptionGroup.setSelectedIndex(1, true);
					else
						firstOptionGroup.setSelectedIndex(0, true);
				} else if (item.getLabel() == LanguageTexts.getText(9)) {
					if (secondOptionGroup.isSelected(0))
						secondOptionGroup.setSelectedIndex(1, true);
					else
						secondOptionGroup.setSelectedIndex(0, true);
				}
			}
				break;
			}

		}
	}

	/**
	 * Shows a caller-supplied title and message with only OK and no transition, so the OK is
	 * handled by whatever state is current.
	 */
	public final void showTitledText(String title , String message)  {
		clearCommands();
		deleteAll();

		addCommand(okCommand);

		setTitle(title);
		append(GameLoop.admiralItem);
		append(verticalSpacer);
		append(message);

		display.setCurrent(this);
	}

	// /////////////////////////////////////
	public final void showOptions() {
		deleteAll();

		clearCommands();

		// changeCommand is removed from both groups and added again below, so each group holds it
		// once every time the screen is built.
		firstOptionGroup.removeCommand(changeCommand);
		secondOptionGroup.removeCommand(changeCommand);

		setTitle(LanguageTexts.getText(3));

		// A set flag selects index 0 and a cleared flag index 1; applyOptions reverses this
		// mapping when saving.
		if (settings.getFlag((byte) 0)) {
			firstOptionGroup.setSelectedIndex(0, true);
		} else {
			firstOptionGroup.setSelectedIndex(1, true);
		}

		if (settings.getFlag((byte) 1)) {
			secondOptionGroup.setSelectedIndex(0, true);
		} else {
			secondOptionGroup.setSelectedIndex(1, true);
		}

		firstOptionGroup.addCommand(changeCommand);
		secondOptionGroup.addCommand(changeCommand);

		firstOptionGroup.setItemCommandListener(this);
		secondOptionGroup.setItemCommandListener(this);

		// add form items
		append(firstOptionGroup);
		append(secondOptionGroup);

		// add commands

		addCommand(submitCommand);

		addCommand(abortCommand);

		setCommandListener(this);

		// Enters state 11 from 10 or, if that does not apply, from 109.
		if (!GameLoop.transitionIfCurrent((short) 11, (short) 10))
			GameLoop.transitionIfCurrent((short) 11, (short) 109);

		display.setCurrent(this);
	}

	// //////////////////////////////////////////////////////////////////////
	public final void applyOptions() {
		// Choice 0 stores 1 and choice 1 stores 0 for each flag.
		settings.setFlag((byte) 0, firstOptionGroup.isSelected(0) ? 
							(	byte)0x01 : 
							(	byte)0x00);
		settings.setFlag((byte) 1,
				secondOptionGroup.isSelected(0) ? 
						(	byte)0x01 : 
						(	byte)0x00);

		// Moves 47 to 48 through transitionIfReady; checkOptionsSaved then passes 48 together with
		// lastState to routeState.
		GameLoop.transitionIfReady((short) 48, (short) 47);
	}

	// //////////////////////////////////////////////
	public final void checkOptionsSaved() {
		GameLoop.routeState((short) 48, GameLoop.lastState,
				(short) 49, (short) -118);
	}

}
