/*
 * Ties the MIDP lifecycle to GameLoop. startApp creates the loop once and unpauses it; pauseApp
 * pauses it and closes every sound player; destroyApp sends the state machine to APP_DESTROY,
 * waits for its thread, then disposes the game state, host and players. If startApp throws, an
 * error alert is shown whose OK command quits.
 */
package com.velrerix.seabattle;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SeaBattleMIDlet extends MIDlet implements CommandListener {

	private GameLoop game;
	private Alert errorAlert;
	private Command okCommand = new Command("OK", Command.OK, 1);
	/**
	 * Set in pauseApp only when the theme player was STARTED and cleared at the end of startApp,
	 * so the theme is replayed at most once per pause, and only in states 2, 3, 4, 291, 292 or
	 * 293.
	 */
	public static boolean wasPlaying = false;

	public SeaBattleMIDlet() {
		this.errorAlert = new Alert("Error", "Application could not be loaded", null,
				null);
		this.errorAlert.addCommand(this.okCommand);
		this.errorAlert.setCommandListener(this);
	}

	public final void startApp() {
		try {
			if (this.game == null) {
				this.game = new GameLoop(this);
			}
			GameLoop.setPaused(false);
			if (wasPlaying && (GameLoop.state == 2 || GameLoop.state == 292
					|| GameLoop.state == 291 || GameLoop.state == 293
					|| GameLoop.state == 3
					|| GameLoop.state == 4)) {
				this.game.playTheme();
			}
			wasPlaying = false;
		} catch (Exception e) {
			Display.getDisplay(this).setCurrent(this.errorAlert);
		}
	}

	public final void pauseApp() {
		try {
			GameLoop.setPaused(true);
			if (this.game != null) {
				if (this.game.themePlayer != null) {
					if (this.game.themePlayer.getState() == Player.STARTED) {
						wasPlaying = true;
					}
					// Closing drops the player, so playTheme builds a fresh one from the resource
					// on resume.
					this.game.themePlayer.close();
					this.game.themePlayer = null;
				}
				if (this.game.boomPlayer != null) {
					this.game.boomPlayer.close();
					this.game.boomPlayer = null;
				}
				if (this.game.splashPlayer != null) {
					this.game.splashPlayer.close();
					this.game.splashPlayer = null;
				}
				if (this.game.losingPlayer != null) {
					this.game.losingPlayer.close();
					this.game.losingPlayer = null;
				}
				if (this.game.winningPlayer != null) {
					this.game.winningPlayer.close();
					this.game.winningPlayer = null;
				}
			}
		} catch (Exception e) {
		}
	}

	public final void destroyApp(boolean unconditional) {
		try {
			if (this.game != null) {
				GameLoop.setPaused(false);
				// Passing the current state as the expected value makes the move to APP_DESTROY
				// unconditional, so run() leaves its loop at its next test.
				GameLoop.transitionIfCurrent(GameLoop.APP_DESTROY, GameLoop.state);
				if (this.game.thread != null) {
					this.game.thread.join();
				}
				this.game.disposeGameState(true);
				GameLoop.closeBluetoothHost();
				this.game.closePlayers();
				this.game = null;
				
			}
		} catch (Exception e) {
		} finally {
			try {
				this.game.closePlayers();
				GameLoop.closeBluetoothHost();
			} catch (Exception error) {
			}
		}
	}

	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand)
			quit();
	}
}
