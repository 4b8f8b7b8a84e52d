/*
 * A full-screen MIDP canvas that drives a numbered state machine held in GameLoop. Each handler
 * serves one state. It repaints, may read one key from the queue or a pending action from the
 * worker, and then moves on with GameLoop.transitionIfCurrent(next, expected), which acts only
 * while the state still equals expected. The platform's key callbacks feed a 15-slot circular
 * queue. The handlers drain it one entry per call, leaving the code in lastKey and the event kind
 * in keyType. paint draws according to GameLoop.state, and repaintPending makes repaintNow wait
 * until the previous paint has finished.
 */
package com.velrerix.seabattle;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.velrerix.framework.StateThread;

public final class GameCanvas extends Canvas {

	Font titleFont = Font.getDefaultFont();

	Font bodyFont = Font.getDefaultFont();

	// dali ima zqlo prerisuvane
	boolean repaintPending = true;

	/**
	 * Read once in the constructor after full-screen mode is set, so they hold the full-screen
	 * size; paint clips to them and drawLoading centres on them.
	 */
	int screenWidth, screenHeight;

	// vreme za pokazvane na logotata
	static short splashDelay = 3000;

	/**
	 * Delay in milliseconds that checkAppLogoTimeout waits in state 4 before moving to 8;
	 * splashDelay does the same for the two earlier logo states.
	 */
	static short menuDelay = 3000;

	private GameLoop controller;

	// momenta na start na sustoqnieto
	private long stateStartTime;

	/**
	 * Not assigned by the constructor, yet showCurrent and the logo, placement and host checks
	 * call it, so it must be set before the first of them runs.
	 */
	public StateThread worker;

	Display display;

	Image logoImage;

	/**
	 * Ship type picked in moveSelection, kept in 1..4 and passed to canPlaceType and addShip;
	 * prepareGame sets it back to 1.
	 */
	public byte cursor = (byte) 1;

	// krugova opashka na natisnatite klavishi i tehniq tip
	int keyQueue[] = new int[15];

	/**
	 * Qualifier per slot: 0 press, 1 release, 2 repeat. dequeueKey returns 3 when nothing is
	 * queued.
	 */
	byte keyTypeQueue[] = new byte[15];

	/**
	 * The queue is empty when head equals tail, and one slot is always left unused, so at most 14
	 * keys are held.
	 */
	byte queueHead, queueTail;

	/**
	 * -118 matches none of the switch cases, so writing it after a handled key keeps a stale code
	 * from acting as a fresh one.
	 */
	int lastKey, keyType;

	/**
	 * Hand-off between the key callbacks and the state handlers: clearKeys raises queueLocked and
	 * yields until neither enqueuing nor dequeuing is set before it resets the indices.
	 */
	boolean queueLocked = false, enqueuing = false, dequeuing = false;

	/**
	 * barStep is the right edge of the progress bar drawn by drawLoading; the two colours fill the
	 * screen and the empty bar.
	 */
	int barStep, backgroundColor, barColor;

	/**
	 * Set by hideNotify and cleared by showNotify; handleOpponentShotResult and fireOpponentShot
	 * do nothing while it is true.
	 */
	private boolean paused;

	/**
	 * Fails with an exception if the logo resource cannot be loaded, because Image.createImage
	 * throws instead of returning null.
	 */
	public GameCanvas(GameLoop controller) throws Exception {
		// Must come before getWidth/getHeight, otherwise the size read would be the smaller
		// non-full-screen area.
		setFullScreenMode(true);

		this.controller = controller;

		display = controller.getDisplay();

		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		lastKey = -118;

		logoImage = Image.createImage("/res/siemensLogo.png");
		barStep = 22;
		backgroundColor = 0x9966ff;
		barColor = 0x99ccff;
	}

	/**
	 * Drops the request if the last paint has not yet reset repaintPending, so calls made during a
	 * paint add no extra frames. serviceRepaints blocks until the frame is drawn, and exceptions
	 * are swallowed.
	 */
	final void repaintNow() {
		try {
			if (repaintPending) {
				repaintPending = false;

				this.repaint();

				this.serviceRepaints();

			}

		} catch (Exception e) {

		}

	}

	final void showCurrent() {

		display.setCurrent(this);

		// The 1 to 2 transition is tried only when worker.begin() returns true.
		if (worker.begin()) {

			GameLoop.transitionIfCurrent((short) 2, (short) 1);

		}

		repaintNow();

	}

	/**
	 * State 2. Pending action 4 goes to 292 and 5 goes to 5. With neither, stateStartTime takes
	 * the current elapsed time, and once that passes splashDelay (e.g. 3100 > 3000) the state goes
	 * to 291 and the second logo is loaded.
	 */
	final void checkSiemensLogo() {

		byte pendingAction = worker.takePending();

		stateStartTime = GameLoop.elapsedTime();

		if (pendingAction == 4) {

			GameLoop.transitionIfCurrent((short) 292, (short) 2);

		} else if (pendingAction == 5) {

			GameLoop.transitionIfCurrent((short) 5, (short) 2);

		} else if (stateStartTime > splashDelay
				&& GameLoop.transitionIfCurrent((short) 291, (short) 2)) {
			// Loaded only when the transition succeeded; if loading fails, the previous image
			// stays up.
			try {
				logoImage = Image.createImage("/res/softexlogo.png");
			} catch (Exception e) {

			}

		}

		repaintNow();

	}

	/**
	 * State 292. The current elapsed time is added to the value checkSiemensLogo stored: stored
	 * 500 and current 2600 give 3100 > 3000, so 292 moves to 291. Below the delay, keys are read
	 * instead.
	 */
	final void checkSiemensLogoTimeout() {

		if (GameLoop.elapsedTime() + stateStartTime > splashDelay) {
			if (GameLoop.transitionIfCurrent((short) 291, (short) 292)) {

				try {
					logoImage = Image.createImage("/res/softexlogo.png");
				} catch (Exception e) {

				}

			}

		} else {
			processKeys();

		}

		repaintNow();

	}

	final void checkSoftexLogo() {

		byte pendingAction = worker.takePending();

		stateStartTime = GameLoop.elapsedTime();

		// Action 4, or an idle worker, goes to 293. Otherwise 5 goes to 5, or after the splash delay
		// to 3 with the app logo.
		if (pendingAction != 4 && !worker.isIdle()) {

			if (pendingAction == 5) {

				GameLoop.transitionIfCurrent((short) 5, (short) 291);

			} else if (stateStartTime > splashDelay
					&& GameLoop.transitionIfCurrent((short) 3, (short) 291)) {
				// As for the first logo, the image changes only if 291 to 3 succeeded; a failed
				// load keeps the old one.
				try {
					logoImage = Image.createImage("/res/applogo.png");
				} catch (Exception e) {

				}
			}

		} else {

			GameLoop.transitionIfCurrent((short) 293, (short) 291);

		}

		repaintNow();

	}

	/**
	 * State 293, which moves to 3 and loads the app logo once the summed time passes splashDelay.
	 */
	final void checkSoftexLogoTimeout() {

		if (GameLoop.elapsedTime() + stateStartTime > splashDelay) {
			if (GameLoop.transitionIfCurrent((short) 3, (short) 293)) {

				try {
					logoImage = Image.createImage("/res/applogo.png");
				} catch (Exception e) {

				}

			}

		} else {
			processKeys();

		}

		processKeys();
		repaintNow();

	}

	/**
	 * State 3. Values below -1 are ignored. Action 4, or an idle worker, records the time and goes
	 * to 4; action 5 goes to 5; any other value stays in 3.
	 */
	final void checkAppLogo() {

		byte pendingAction = worker.takePending();

		if (pendingAction >= -1) {

			if (pendingAction != 4 && !worker.isIdle()) {

				if (pendingAction == 5) {

					GameLoop.transitionIfCurrent((short) 5, (short) 3);

				}

			} else {

				// Stored for checkAppLogoTimeout, which adds it to the elapsed time it reads.
				stateStartTime = GameLoop.elapsedTime();
				GameLoop.transitionIfCurrent((short) 4, (short) 3);

			}

		}

		repaintNow();

	}

	/**
	 * State 4 goes to the state-8 screen once the summed time passes menuDelay (3000); until then
	 * a -7 press can leave early through processKeys.
	 */
	final void checkAppLogoTimeout() {

		if (GameLoop.elapsedTime() + stateStartTime > menuDelay) {

			GameLoop.transitionIfCurrent((short) 8, (short) 4);

		} else {

			processKeys();

		}

		repaintNow();

	}

	/**
	 * Takes at most one queued key. A press of -7 empties the queue and jumps to 8 from whatever
	 * state is current, because GameLoop.state is passed as the expected state.
	 */
	public final void processKeys() {
		repaintNow();

		keyType = dequeueKey();

		// ako ima natiskane
		if (keyType == 0) {

			switch (lastKey) {

			case -7:

				// Cleared first so keys pressed during the logos are not handled by the next
				// state.
				clearKeys();

				GameLoop.transitionIfCurrent((short) 8, GameLoop.state);

				lastKey = -118;

				break;

			default:

				break;

			}

		}

	}

	/**
	 * Switches the display only if another displayable is current, then repaints.
	 */
	final void ensureCurrent() {

		if (display.getCurrent() != this) {

			display.setCurrent(this);

		}

		repaintNow();

	}

	/**
	 * State 32. If a host already exists and BluetoothServer reports it running, goes to 38.
	 * Otherwise a server is created: a failure goes to 34 and returns, success goes to 33.
	 */
	final void connectBluetooth() {

		display.setCurrent(this);
		repaintNow();

		if (!(GameLoop.bluetoothHost == null)
				&& com.velrerix.framework.bt.BluetoothServer.isRunning())
		{
			GameLoop.transitionIfCurrent((short) 38, (short) 32);
		}

		else
		{

			try {

				GameLoop.bluetoothHost = com.velrerix.framework.bt.BluetoothServer
						.create(controller);
			}

			catch (Exception ble)
			{
				GameLoop.transitionIfCurrent((short) 34, (short) 32);

				return;
			}

			GameLoop.transitionIfReady((short) 33, (short) 32);

		}

	}

	/**
	 * State 33. A -7 press only asks the worker to cancel; the state change is left to routeState.
	 */
	final void checkHostOpen() {

		keyType = dequeueKey();

		if (keyType == 0) {

			switch (lastKey) {

			case -7:

				worker.requestCancel();

				break;

			default:

				break;

			}

		}

		repaintNow();

		GameLoop.routeState((short) 33, (short) 38, (short) 34, (short) 37);

	}

	/**
	 * The Bluetooth host is closed before 37 moves to 20.
	 */
	final void cancelHost() {

		GameLoop.closeBluetoothHost();

		repaintNow();

		GameLoop.transitionIfCurrent((short) 20, (short) 37);

	}

	/**
	 * State 27. versionChecked is cleared before the move to 28.
	 */
	final void startConnecting() {

		controller.getGameState().versionChecked = false;

		display.setCurrent(this);

		repaintNow();

		GameLoop.transitionIfReady((short) 28, (short) 27);

	}

	final void checkConnectResult() {

		repaintNow();

		GameLoop.routeState((short) 28, (short) 380, (short) 29, (short) 50);

		keyType = dequeueKey();

	}

	final void checkSessionClosed() {

		GameLoop.routeState((short) 390, (short) 50, (short) -118,
				(short) -118);

		repaintNow();

	}

	/**
	 * State 31. The game state is disposed and a collection requested before moving to 50.
	 */
	final void releaseResources() {

		repaintNow();

		controller.disposeGameState(true);

		System.gc();

		GameLoop.transitionIfCurrent((short) 50, (short) 31);

	}

	/**
	 * State 373, where a -7 press moves to 388.
	 */
	final void waitForPlayerInfo() {

		repaintNow();

		keyType = dequeueKey();

		if (keyType == 0) {

			switch (lastKey) {

			case -7:

				GameLoop.transitionIfCurrent((short) 388, (short) 373);

				break;

			default:

				break;

			}

		}

	}

	/**
	 * State 383. Builds and sends message 2, then goes to 377 when connectionStatus is -1 and to
	 * 384 otherwise.
	 */
	final void sendInfoRequest() {

		repaintNow();

		// Payload for message 2: [0] platform table, [1] connection status, [2] local device name,
		// [3] 2 when the phase is 1, otherwise 1.
		Object data[] = new Object[4];

		Hashtable platformInfo = new Hashtable();

		platformInfo.put(AppInfo.keyVersion, AppInfo.version);

		platformInfo.put(AppInfo.keyConfiguration, System
				.getProperty("microedition.configuration"));

		platformInfo.put(AppInfo.keyProfile, System
				.getProperty("microedition.profiles"));

		platformInfo.put(AppInfo.keyCommunicationParams,
				AppInfo.jsrSpec);

		platformInfo.put(AppInfo.keyLocale,
				com.velrerix.framework.utils.LanguageTexts.locale);

		// Width and height joined by the separator; a 240 by 320 screen gives "240~#~320".
		platformInfo.put(AppInfo.keyScreensize,
				controller.getCanvas().getWidth()
				+ AppInfo.separator
				+ controller.getCanvas().getHeight());

		data[0] = platformInfo;

		data[1] = new Byte(GameState.connectionStatus);

		data[2] = controller.getBluetoothConnection().localName;

		data[3] = new Byte(
				(byte) (controller.getGameState().getPhase() == 1 ? 2
						: 1));

		// A new RemotePlayer replaces any earlier opponent before the message goes out.
		controller.getGameState().remotePlayer = new RemotePlayer(
				controller);

		controller.getGameState().sendMessage((byte) 2, data);

		if (GameState.connectionStatus == -1) {

			GameLoop.transitionIfCurrent((short) 377, (short) 383);

		} else {

			GameLoop.transitionIfCurrent((short) 384, (short) 383);

		}

		// The -7 branch expects 383, so it acts only if the transition above left the state
		// unchanged.
		keyType = dequeueKey();

		if (keyType == 0) {

			switch (lastKey) {

			case -7:

				GameLoop.transitionIfCurrent((short) 388, (short) 383);

				break;

			default:

				break;

			}

		}

	}

	/**
	 * State 384, where a -7 press moves to 388.
	 */
	final void waitForHostAnswer() {

		repaintNow();

		keyType = dequeueKey();

		if (keyType == 0) {

			switch (lastKey) {

			case -7:

				GameLoop.transitionIfCurrent((short) 388, (short) 384);

				break;

			default:

				break;

			}

		}

	}

	/**
	 * State 40. Sends message 3 with the local device name and 2 when getTurn() is 1 (otherwise
	 * 1), then goes to 41.
	 */
	final void sendRequest() {

		repaintNow();

		Object data[] = new Object[2];

		data[0] = controller.getBluetoothConnection().localName;

		data[1] = new Byte(
				(byte) (controller.getGameState().getTurn() == 1 ? 2
						: 1));

		controller.getGameState().sendMessage((byte) 3, data);

		GameLoop.transitionIfCurrent((short) 41, (short) 40);

	}

	/**
	 * State 41. A -7 press sends message 4 unless the game state is closed, then goes to 288.
	 */
	final void handleDisconnect() {

		repaintNow();

		keyType = dequeueKey();

		if (keyType == 0) {

			switch (lastKey) {

			case -7:

				if (!controller.getGameState().isClosed())
					controller.getGameState().sendMessage((byte) 4, null);

				GameLoop.transitionIfReady((short) 288, (short) 41);

				break;

			default:

				break;

			}

		}

	}

	/**
	 * State 380, where a -7 press moves to 388.
	 */
	final void waitForVersion() {

		repaintNow();

		keyType = dequeueKey();

		if (keyType == 0) {

			switch (lastKey) {

			case -7:

				GameLoop.transitionIfCurrent((short) 388, (short) 380);

				break;

			default:

				break;

			}

		}

	}

	/**
	 * State 288. Actions 4 and 5 both move to 50; any other value keeps the state.
	 */
	final void handleStatus() {

		byte pendingAction = worker.takePending();

		if (pendingAction >= -1) {

			if (pendingAction == 4) {

				GameLoop.transitionIfCurrent((short) 50, (short) 288);

			} else if (pendingAction == 5) {

				GameLoop.transitionIfCurrent((short) 50, (short) 288);

			}

		}

		repaintNow();

	}

	/**
	 * State 118. The local choice must be a Boolean. If it is false, a remote opponent is sent
	 * FALSE as message 10, the game is disposed and the state goes to 8. If it is true, the game
	 * is reset: an AI opponent goes to 52, and a remote one is sent TRUE and goes to 54 if its
	 * answer was true, 100 if false, or 119 to wait if it has not answered.
	 */
	final void handleOpponentAnswer() {

		display.setCurrent(this);

		repaintNow();

		Object o;

		// protivnika, kakto e bil predi resetvaneto
		Player2 player = controller.getGameState().remotePlayer;

		if ((Boolean) (controller.getGameState().localPlayer
				.takePendingObject())) {

			controller.getGameState().reset();

			if (controller.getGameState().remotePlayer instanceof RemotePlayer) {
				if ((o = controller.getGameState().remotePlayer
						.takePendingObject()) != null) {

					if (((Boolean) o).booleanValue()) {
						controller.getGameState().sendMessage((byte) 10,
								Boolean.TRUE);

						GameLoop.transitionIfCurrent((short) 54, (short) 118);

						return;

					} else {
						GameLoop.transitionIfCurrent((short) 100, (short) 118);

						return;

					}

				} else {
					controller.getGameState().sendMessage((byte) 10,
							Boolean.TRUE);

					GameLoop.transitionIfCurrent((short) 119, (short) 118);
					return;

				}

			} else {

				GameLoop.transitionIfCurrent((short) 52, (short) 118);
				return;

			}

		} else {

			if (player instanceof RemotePlayer)
				controller.getGameState().sendMessage((byte) 10,
						Boolean.FALSE);

			controller.disposeGameState(true);

			GameLoop.transitionIfCurrent((short) 8, (short) 118);

			return;

		}

	}

	/**
	 * State 119. The cast needs a RemotePlayer opponent. An answer of true goes to 54 and false
	 * goes to 100. A -7 press disposes the game and goes to 8, but only while the state is still
	 * 119.
	 */
	final void waitForRematchAnswer() {

		repaintNow();

		Object o;

		RemotePlayer rp = ((RemotePlayer) controller.getGameState().remotePlayer);

		if ((o = rp.takePendingObject()) != null) {

			if (!((Boolean) o).booleanValue()) {

				GameLoop.transitionIfCurrent((short) 100, (short) 119);

			} else {

				GameLoop.transitionIfCurrent((short) 54, (short) 119);

			}

		}

		keyType = dequeueKey();

		if (keyType == 0) {

			switch (lastKey) {

			case -7:

				controller.disposeGameState(true);

				GameLoop.transitionIfCurrent((short) 8, (short) 119);

				break;

			default:

				break;

			}

		}

		repaintNow();

	}

	/**
	 * Fills the screen and draws text 10, plus text 24 at the bottom right when requested. The
	 * 152x10 bar then gets 8x8 squares every 10 px up to barStep, which grows by 10 per frame.
	 */
	public final void drawLoading(Graphics g, String text, boolean haveBottomBar) {

		if (barStep == 192)
			barStep = 42;

		g.setColor(backgroundColor);

		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0, 0, 0);

		// titleFont is assigned here on the first loading frame; paint sets the default font before
		// then.
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		g.setFont(titleFont);
		g
				.drawString(
						com.velrerix.framework.utils.LanguageTexts
								.getText(10),
						50, screenHeight / 2 - 40,
						Graphics.TOP | Graphics.LEFT);

		if (haveBottomBar) {
			g.setFont(bodyFont);
			g
					.drawString(
							com.velrerix.framework.utils.LanguageTexts
									.getText(24),
							screenWidth - 15, screenHeight, Graphics.RIGHT
									| Graphics.BOTTOM);

		}

		g.setColor(barColor);
		g.fillRect(40, screenHeight / 2 - 9, 152, 10);

		g.setColor(0x0);

		// Starting from 22, the first two frames draw no square. At 42 there is one square at
		// x=42, and at 182 there are fifteen covering x=42..190 inside the bar 40..192. The
		// following frame sees 192 and restarts at 42.
		for (int i = 42; i < barStep + 10; i += 10) {
			g.fillRect(i, screenHeight / 2 - 8, 8, 8);
		}

		barStep += 10;

	}

	public final void refresh() {
		repaintNow();
	}

	/**
	 * State 54. Resets the local player and the ship cursor. An AI opponent is also reset and goes
	 * to 55; a remote one goes straight to 56.
	 */
	public final void prepareGame() {

		display.setCurrent(this);
		repaintNow();

		cursor = 0x01;

		controller.getGameState().localPlayer.reset();

		if ((controller.getGameState().remotePlayer instanceof AiPlayer)) {

			controller.getGameState().remotePlayer.reset();

			GameLoop.transitionIfReady((short) 55, (short) 54);

		} else {

			GameLoop.transitionIfCurrent((short) 56, (short) 54);

		}

	}

	/**
	 * State 55. Action 4 goes to 56 only once elapsed time passes 2000, repainting while it waits;
	 * other values from 0 up go to 50, and -1 or less keeps the state.
	 */
	public final void waitAfterDelay() {

		byte pendingAction = worker.takePending();

		if (pendingAction > -1)
		{

			if (pendingAction == 4) {

				if (GameLoop.elapsedTime() > 2000) {

					GameLoop.transitionIfCurrent((short) 56, (short) 55);

				} else {

					while (GameLoop.elapsedTime() <= 2000) {

						repaintNow();

					}

					GameLoop.transitionIfCurrent((short) 56, (short) 55);

				}

			} else {

				GameLoop.transitionIfCurrent((short) 50, (short) 55);

			}

		}
		repaintNow();

	}

	/**
	 * State 68. A queued target is fired once beginShot allows it. If the cursor is on an empty
	 * cell, the state goes to 69 with the target still queued; otherwise the target is removed and
	 * the game state set ready. Without a target, keys move the cursor, queue a target (-5), open
	 * the own-board view (53) or the menu (-7).
	 */
	public final void handleFire() {

		repaintNow();

		Player2 player = controller.getGameState().localPlayer;

		// ako igracha veche e izbral cel
		if (player.peek() != null) {

			if (!controller.getGameState().beginShot(player)) {
				return;

			}

			if (controller.getOpponentCanvas().cursorOnEmptyCell()) {

				GameLoop.transitionIfCurrent((short) 69, (short) 68);
				return;

			}

			player.dequeue();

			controller.getGameState().setState(GameState.STATE_READY);

		}

		else {

			keyType = dequeueKey();

			// Repeats count as well as presses, so holding a direction keeps moving the cursor.
			if (keyType == 0 || keyType == 2) {
				switch (lastKey) {
				case -7:

					// pendingState records 68 before leaving for 107.
					GameLoop.pendingState = 68;

					GameLoop.transitionIfCurrent((short) 107, (short) 68);

					lastKey = -118;

					break;

				case -5:

					// The target is queued as Object[]{Integer x, Integer y}. waitForOpponentShot
					// reads an incoming shot back from the same two slots.
					player.enqueue(new Object[] {
							new Integer(
									controller.getOpponentCanvas().cursorX),
							new Integer(controller.getOpponentCanvas().cursorY) });

					break;

				case -4:

				// The digit keys 6, 4, 8 and 2 (Canvas codes 54, 52, 56 and 50) share the branches
				// of -4, -3, -2 and -1.
				case 54:

					controller.getOpponentCanvas().moveCursor((byte) -4);

					break;

				case -3:

				case 52:

					controller.getOpponentCanvas().moveCursor((byte) -3);

					break;

				case -2:

				case 56:

					controller.getOpponentCanvas().moveCursor((byte) -2);

					break;

				case -1:

				case 50:

					controller.getOpponentCanvas().moveCursor((byte) -1);

					break;

				case 53:

					GameLoop.transitionIfCurrent((short) 76, (short) 68);

					break;

				default:

					break;
				}
			}
		}
	}

	/**
	 * State 76. A -7 press records 76 and goes to 107; 53 returns to the aiming state 68.
	 */
	public final void handleOwnBoardView() {

		repaintNow();

		keyType = dequeueKey();

		if (keyType == 0) {
			switch (lastKey) {
			case -7:

				GameLoop.pendingState = 76;

				GameLoop.transitionIfCurrent((short) 107, (short) 76);

				lastKey = -118;

				break;

			case 53:

				GameLoop.transitionIfCurrent((short) 68, (short) 76);

				lastKey = -118;

				break;

			default:

				break;

			}

		}

	}

	/**
	 * State 77, reached from 73 by key 53. A -7 press records 77 and goes to 107; 53 goes back to
	 * 73.
	 */
	public final void handleOpponentBoardView() {

		repaintNow();

		keyType = dequeueKey();

		if (keyType == 0) {
			switch (lastKey) {
			case -7:

				GameLoop.pendingState = 77;

				GameLoop.transitionIfCurrent((short) 107, (short) 77);

				lastKey = -118;

				break;

			case 53:

				GameLoop.transitionIfCurrent((short) 73, (short) 77);

				lastKey = -118;

				break;

			default:

				break;

			}

		}

	}

	/**
	 * State 69. On a hit the phase is kept, so handlePlayerShotResult returns the same side to
	 * state 68.
	 */
	public final void firePlayerShot() {

		// The phase is toggled only when the shot at the remote player misses.
		if (!controller.getGameState().remotePlayer.receiveShot())
			controller.getGameState().togglePhase();

		GameLoop.transitionIfCurrent((short) 70, (short) 69);

	}

	/**
	 * State 75. On a hit it plays the sound and vibrates if enabled. All ships sunk goes to 78;
	 * otherwise the state goes to 71, and a miss goes to 68. Each path spins until elapsed time
	 * reaches AiPlayer.timeLimit before moving, then resets the game state.
	 */
	public final void handleOpponentShotResult() {

		if (paused)
			return;

		repaintNow();

		// protivnika e uluchil nash korab
		if (controller.getPlayerCanvas().lastShotHit) {
			// Flag 0 controls the sounds and flag 1 controls vibration.
			if (controller.getSettings().getFlag((byte) 0))

				controller.playBoom((byte) 2);

			if (controller.getSettings().getFlag((byte) 1))

				vibrate(500);

			if (controller.getPlayerCanvas().allSunk()) {

				while (GameLoop.elapsedTime() < AiPlayer.timeLimit) {
				}

				// If the state is no longer 75, the move to 78 is made from whatever state is
				// current.
				if (!GameLoop.transitionIfCurrent((short) 78, (short) 75))
					GameLoop.transitionIfCurrent((short) 78, GameLoop.state);

				controller.getGameState().resetState();

				return;

			}

			if (controller.getGameState().remotePlayer instanceof RemotePlayer) {

				while (GameLoop.elapsedTime() < AiPlayer.timeLimit) {
				}

				GameLoop.transitionIfCurrent((short) 71, (short) 75);

				controller.getGameState().resetState();
				return;

			} else {

				while (GameLoop.elapsedTime() < AiPlayer.timeLimit) {
				}

				GameLoop.transitionIfCurrent((short) 71, (short) 75);

				controller.getGameState().resetState();

				return;

			}

		}

		else {

			if (controller.getSettings().getFlag((byte) 0))

				controller.playSplash();

			if (controller.getGameState().remotePlayer instanceof RemotePlayer) {

				while (GameLoop.elapsedTime() < AiPlayer.timeLimit) {
				}

				GameLoop.transitionIfCurrent((short) 68, (short) 75);

				controller.getGameState().resetState();

				return;

			} else {

				while (GameLoop.elapsedTime() < AiPlayer.timeLimit) {
				}

				GameLoop.transitionIfCurrent((short) 68, (short) 75);

				controller.getGameState().resetState();

				return;

			}

		}

	}

	/**
	 * State 71. An AI opponent goes to 72 to aim; a remote one goes to 73 to wait for its shot.
	 */
	public final void startOpponentTurn() {

		repaintNow();

		if (controller.getGameState().remotePlayer instanceof AiPlayer) {

			GameLoop.transitionIfReady((short) 72, (short) 71);

		} else {

			GameLoop.transitionIfCurrent((short) 73, (short) 71);

		}

	}

	public final void waitForComputerAim() {

		repaintNow();

		GameLoop.routeState((short) 72, (short) 74, (short) -118,
				(short) -118);

	}

	/**
	 * State 73. Without an incoming shot, -7 records 73 and goes to 107, and 53 records 73 and
	 * opens the opponent-board view 77.
	 */
	public final void waitForOpponentShot() {

		repaintNow();

		RemotePlayer player = (RemotePlayer) controller
				.getGameState().remotePlayer;
		Object o;

		// protivnika e izpratil izstrel
		if ((o = player.peek()) != null) {

			// If beginShot refuses, the shot stays unread and is checked again next call.
			if (!controller.getGameState().beginShot(player)) {
				return;

			}

			Object[] refs = (Object[]) o;

			// The incoming cell is copied to the player canvas cursor, which fireOpponentShot then
			// uses in state 74.
			controller.getPlayerCanvas().cursorX = (Integer) refs[0];
			controller.getPlayerCanvas().cursorY = (Integer) refs[1];

			GameLoop.transitionIfCurrent((short) 74, (short) 73);

		} else {

			keyType = dequeueKey();

			if (keyType == 0) {
				switch (lastKey) {
				case -7:

					GameLoop.pendingState = 73;

					lastKey = -118;

					GameLoop.transitionIfCurrent((short) 107, (short) 73);

					lastKey = -118;

					break;

				case 53:

					GameLoop.pendingState = 73;

					GameLoop.transitionIfCurrent((short) 77, (short) 73);

					lastKey = -118;

					break;

				default:

					break;

				}
			}
		}

	}

	/**
	 * State 74, which moves to 75.
	 */
	public final void fireOpponentShot() {

		if (paused)
			return;

		// Same pause guard as handleOpponentShotResult. The phase is toggled only when the shot at
		// the local player misses.
		if (!controller.getGameState().localPlayer.receiveShot())
			controller.getGameState().togglePhase();

		GameLoop.transitionIfCurrent((short) 75, (short) 74);

	}

	/**
	 * State 70. A hit plays the sound and vibrates if enabled, then goes back to 68 to fire again,
	 * or computes the score and goes to 78 if all ships are sunk. A miss goes to 71, the
	 * opponent's turn. Each path spins until AiPlayer.timeLimit, then resets the game state.
	 */
	public final void handlePlayerShotResult() {

		repaintNow();

		// nashiq izstrel e uluchil
		if (controller.getOpponentCanvas().lastShotHit) {

			if (controller.getSettings().getFlag((byte) 0))

				controller.playBoom((byte) 1);

			if (controller.getSettings().getFlag((byte) 1))

				vibrate(500);

			if (controller.getOpponentCanvas().allSunk()) {

				while (GameLoop.elapsedTime() < AiPlayer.timeLimit) {
				}

				// The score is computed before leaving for 78.
				controller.getGameState().computeScore();

				GameLoop.transitionIfCurrent((short) 78, (short) 70);

				controller.getGameState().resetState();

				return;

			}

			while (GameLoop.elapsedTime() < AiPlayer.timeLimit) {
			}

			GameLoop.transitionIfCurrent((short) 68, (short) 70);

			controller.getGameState().resetState();

			return;

		}

		else {

			if (controller.getSettings().getFlag((byte) 0))

				controller.playSplash();

			while (GameLoop.elapsedTime() < AiPlayer.timeLimit) {
			}

			GameLoop.transitionIfCurrent((short) 71, (short) 70);

			controller.getGameState().resetState();

			return;

		}

	}

	private void vibrate(int duration) {
		display.vibrate(duration);
	}

	/**
	 * State 59, which brings this canvas forward if needed and moves to 60.
	 */
	public final void showShipChoice() {

		if (display.getCurrent() != this)

			display.setCurrent(this);

		repaintNow();

		GameLoop.transitionIfCurrent((short) 60, (short) 59);

	}

	/**
	 * State 60, handled only while ships remain to be placed. -7 records 60 and goes to 88. -5
	 * adds a ship of the chosen type and goes to 63. Up and down step the type through 1..4,
	 * wrapping round and skipping types that cannot be placed.
	 */
	public final void moveSelection() {

		if (!controller.getPlayerCanvas().allPlaced()) {

			keyType = dequeueKey();

			if (keyType == 0) {
				switch (lastKey) {

				case -7:

					GameLoop.lastState = 60;

					GameLoop.transitionIfCurrent((short) 88, (short) 60);

					break;

				case -5:

					if (controller.getPlayerCanvas().canPlaceType(cursor)) {

						controller.getPlayerCanvas().addShip(cursor);

						GameLoop.transitionIfCurrent((short) 63, (short) 60);

					}

					break;

				case -2:

				case 56:

					if (controller.getPlayerCanvas().canPlaceType(
							(byte) (cursor + 1))
							&& (byte) (cursor + 1) <= 0x04) {
						cursor++;

						if (cursor >= 0x05)

							cursor = 0x01;

					} else {

						// preskacha tipovete, koito veche ne mogat da se slojat
						do {

							cursor++;

							if (cursor >= 0x05)

								cursor = 0x01;

						} while (!controller.getPlayerCanvas()
								.canPlaceType(cursor));

					}

					break;

				case -1:

				case 50:

					if (controller.getPlayerCanvas().canPlaceType(
							(byte) (cursor - 1))
							&& (byte) (cursor - 1) >= 0x01) {
						cursor--;

						if (cursor < 0x01)

							cursor = 0x04;

					} else {

						// preskacha tipovete, koito veche ne mogat da se slojat
						do {

							cursor--;

							if (cursor < 0x01)

								cursor = 0x04;

						} while (!controller.getPlayerCanvas()
								.canPlaceType(cursor));

					}

					break;

				default:

					break;

				}

			}

		}

		repaintNow();

	}

	/**
	 * State 62, which brings this canvas forward if needed and moves to 63.
	 */
	public final void showShipPlacement() {

		if (display.getCurrent() != this)

			display.setCurrent(this);

		repaintNow();

		GameLoop.transitionIfCurrent((short) 63, (short) 62);

	}

	/**
	 * State 63. Only presses count here. Direction keys move the ship and 53 flips it. -5 places
	 * it: with more ships left the state returns to 59; once all are placed, a remote game sends
	 * the serialized board as message 7 and goes to 64, while an AI game goes to 66.
	 */
	public final void handleShipPlacement() {

		keyType = dequeueKey();

		if (keyType == 0) {
			switch (lastKey) {

			case -7:

				GameLoop.lastState = 63;

				GameLoop.transitionIfCurrent((short) 88, (short) 63);

				break;

			case -5:

				if (controller.getPlayerCanvas().placeNextShip()) {

					if (!controller.getPlayerCanvas().allPlaced()) {

						GameLoop.transitionIfCurrent((short) 59, (short) 63);

						break;

					}

					byte[] boardData;

					if (controller.getGameState().remotePlayer instanceof RemotePlayer) {

						boardData = controller
								.getGameState().localPlayer
								.getBoard().serialize();

						controller.getGameState().sendMessage((byte) 7,
								boardData);

						GameLoop.transitionIfCurrent((short) 64, (short) 63);

						break;

					}

					GameLoop.transitionIfCurrent((short) 66, (short) 63);

				}

				break;

			case -4:

			case 54:

				controller.getPlayerCanvas().moveShips((byte) -4);

				break;

			case -3:

			case 52:

				controller.getPlayerCanvas().moveShips((byte) -3);

				break;

			case -2:

			case 56:

				controller.getPlayerCanvas().moveShips((byte) -2);

				break;

			case -1:

			case 50:

				controller.getPlayerCanvas().moveShips((byte) -1);

				break;

			case 53:

				controller.getPlayerCanvas().flipShips();

				break;

			default:

				break;
			}
		}

		repaintNow();

	}

	/**
	 * State 120. The board is cleared with reset(false) before moving to 121.
	 */
	final void startAutoPlacement() {

		display.setCurrent(this);
		repaintNow();

		controller.getPlayerCanvas().reset(false);

		GameLoop.transitionIfReady((short) 121, (short) 120);

	}

	/**
	 * State 121. Action 4 waits until elapsed time passes 2000 and goes to 122; other values from
	 * 0 up go back to manual choice at 59. A -7 press asks the worker to cancel.
	 */
	public final void checkAutoPlacement() {

		byte pendingAction = worker.takePending();

		if (pendingAction > -1)
			if (pendingAction == 4) {

				if (GameLoop.elapsedTime() > 2000) {

					GameLoop.transitionIfCurrent((short) 122, (short) 121);

				} else {

					while (GameLoop.elapsedTime() <= 2000)

					{

						repaintNow();

					}

					GameLoop.transitionIfCurrent((short) 122, (short) 121);

				}

			} else {

				GameLoop.transitionIfCurrent((short) 59, (short) 121);

			}

		repaintNow();

		keyType = dequeueKey();

		if (keyType == 0) {
			switch (lastKey) {
			case -7:

				worker.requestCancel();

				break;

			default:

				break;
			}

		}

	}

	/**
	 * State 122. Once past 2000 ms with all ships placed, it takes the same exits as
	 * handleShipPlacement: 64 for a remote opponent, 66 for an AI one.
	 */
	public final void handleTimeoutCheck() {

		if ((GameLoop.elapsedTime() > 2000)
				&& controller.getPlayerCanvas().allPlaced()) {

			if (controller.getGameState().remotePlayer instanceof RemotePlayer) {

				GameLoop.transitionIfCurrent((short) 64, (short) 122);

			} else {

				GameLoop.transitionIfCurrent((short) 66, (short) 122);

			}

		}

		repaintNow();

	}

	/**
	 * Draws only while the state is above APP_DESTROY and the canvas is shown. Any exception is
	 * swallowed, and the finally block always re-arms repaintNow for the next frame.
	 */
	public synchronized final void paint(Graphics g) {

		try {
			if (GameLoop.state > GameLoop.APP_DESTROY)

				if (isShown()) {

					g.setClip(0, 0, screenWidth, screenHeight);
					g.setFont(titleFont);

					switch (GameLoop.state) {

					case 1:

					case 2:

					case 3:

					case 291:

						// States 1, 2, 3 and 291 clear the screen to white before the logo; 4, 292
						// and 293 draw the logo and the corner triangle without clearing.
						if (logoImage != null) {

							g.setColor(0xffffff);

							g.fillRect(0, 0, screenWidth, screenHeight);

							g.drawImage(logoImage, screenWidth / 2,
									screenHeight / 2, Graphics.VCENTER
											| Graphics.HCENTER);

						}

						break;
					case 4:

					case 292:

					case 293:

						g.drawImage(logoImage, screenWidth / 2,
								screenHeight / 2, Graphics.VCENTER
										| Graphics.HCENTER);

						g.drawImage(GameLoop.triangleImage,
								screenWidth - 18, screenHeight - 20,
								Graphics.VCENTER | Graphics.HCENTER);

						break;

					case 22:

					case 23:

					case 32:

					case 33:

					case 38:

					case 40:

					case 41:

					case 118:

					case 119:

					case 288:

					case 372:

					case 373:

					case 380:

					case 383:

					case 384:

						// Waiting states that show the bottom-bar text.
						drawLoading(g,
								com.velrerix.framework.utils.LanguageTexts
										.getText(10), true);

						break;

					case 28:

					case 39:

					case 46:

					case 54:

					case 55:

					case 56:

					case 120:

					case 121:

						// Waiting states without the bottom-bar text.
						drawLoading(g,
								com.velrerix.framework.utils.LanguageTexts
										.getText(10), false);

						break;

					case 59:

					case 60:

						controller.getPlayerCanvas().drawPanel(g);

						break;

					case 61:

						controller.getGameState().localPlayer.getBoard()
								.drawBoard(g, (byte) 3);

						break;

					case 62:

					case 63:

						controller.getPlayerCanvas().drawBoard(g,
								(byte) 4);

						break;

					case 68:

						controller.getOpponentCanvas().drawBoard(g,
								(byte) 1);

						break;

					case 70:

						controller.getOpponentCanvas().drawBoard(g,
								(byte) 2);

						break;

					case 71:

					case 72:

					case 73:

					case 122:

						controller.getPlayerCanvas().drawBoard(g,
								(byte) 3);

						break;

					case 75:

						controller.getPlayerCanvas().drawBoard(g,
								(byte) 3);

						break;

					case 76:

						controller.getPlayerCanvas().drawBoard(g,
								(byte) 3);

						break;

					case 77:

						controller.getOpponentCanvas().drawBoard(g,
								(byte) 2);

						break;

					case 105:

						controller.getGameState().remotePlayer.getBoard()
								.drawBoard(g, (byte) 1);

						break;

					default:

						break;

					}

				}

		}

		catch (Exception e) {

			// greshkite pri risuvane se ignorirat, sledvashtiq kadyr opitva pak

		} finally {

			repaintPending = true;

		}

	}

	/**
	 * lastKey is set at once as well; dequeueKey later overwrites it with the queued code. A key
	 * is dropped when the queue is full or locked.
	 */
	public final void keyPressed(int keyCode) {

		enqueueKey(keyCode, (byte) 0);

		lastKey = keyCode;

	}

	public final void keyRepeated(int keyCode) {

		enqueueKey(keyCode, (byte) 2);

	}

	public final void keyReleased(int keyCode) {

		enqueueKey(keyCode, (byte) 1);

	}

	/**
	 * Throws away all queued keys. While queueLocked is set, enqueueKey and dequeueKey change
	 * nothing.
	 */
	public final void clearKeys() {

		// izchakva drugite nishki da izlqzat ot opashkata
		do {
			queueLocked = true;

			Thread.yield();

		} while (dequeuing || enqueuing);

		queueTail = queueHead = 0;

		queueLocked = false;

	}

	/**
	 * The tail advances modulo 15. With tail 14 and head 0 the next tail would be 0, equal to
	 * head, so the queue is full and the method returns false.
	 */
	private boolean enqueueKey(int keyCode, byte qualifier) {
		enqueuing = true;

		byte nextTail;

		if (!queueLocked) {

			nextTail = (byte) ((queueTail + 1) % 15);

			if (nextTail != queueHead) {

				keyQueue[queueTail] = keyCode;
				keyTypeQueue[queueTail] = qualifier;

				queueTail = nextTail;

				enqueuing = false;

				return true;

			}

		}

		enqueuing = false;

		return false;

	}

	/**
	 * The queued code goes into lastKey as a side effect, which is why callers switch on lastKey
	 * after checking the qualifier.
	 */
	public final byte dequeueKey() {

		dequeuing = true;

		byte qualifier;

		if (!queueLocked && queueHead != queueTail) {

			lastKey = keyQueue[queueHead];

			qualifier = keyTypeQueue[queueHead];

			queueHead = (byte) ((queueHead + 1) % 15);

		} else
			// 3: nqma natisnat klavish
			qualifier = 3;

		dequeuing = false;

		return qualifier;

	}

	/**
	 * If GameLoop.pendingSwitch is set, this canvas is made current again and the flag cleared.
	 */
	public final void checkPendingRedraw() {

		if (GameLoop.pendingSwitch) {
			ensureCurrent();

			GameLoop.pendingSwitch = false;

		}

	}

	/**
	 * State 126, where a -7 press moves to 107.
	 */
	public final void handleEvent() {

		try {

			keyType = dequeueKey();

			if (keyType == 0) {

				switch (lastKey) {

				case -7:

					GameLoop.transitionIfCurrent((short) 107, (short) 126);

					lastKey = -118;

					break;

				default:

					break;
				}

			}

			repaintNow();

		} catch (Exception e)

		{

		}

	}

	/**
	 * Called by the platform when the canvas becomes visible, letting the opponent shot handlers
	 * run again.
	 */
	public void showNotify()

	{

		paused = false;

	}

	public void setPaused(boolean paused) {

		this.paused = paused;

	}

	public void hideNotify() {

		paused = true;

	}

}
