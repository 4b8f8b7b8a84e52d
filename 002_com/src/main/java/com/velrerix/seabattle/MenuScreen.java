/*
 * Drives most of the game's menus with one implicit List that is refilled in place. Each show
 * method removes the old commands and items, sets the title and a Siemens headline icon, appends
 * the entries, restores the cursor from a static selection byte and makes the list current. Most
 * show methods also call GameEngine.setState with the step id that commandAction then switches on,
 * so a menu must be shown through its show method before its selections are routed. commandAction
 * reads the chosen index or command, saves the cursor, and passes control on by setting the next
 * step, sometimes after first replacing the controller, changing high-score store settings or
 * switching the display.
 */
package com.velrerix.seabattle;

import com.siemens.mp.lcdui.Command;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.velrerix.framework.utils.Language;

public class MenuScreen extends List implements CommandListener {
	private GameEngine app = null;
	Display display;
	private Command primaryCommand;
	private Command secondaryCommand;
	private Command tertiaryCommand;
	private javax.microedition.lcdui.Command infoCommand;
	private javax.microedition.lcdui.Command backCommand;
	private javax.microedition.lcdui.Command quitCommand;
	/**
	 * The selection bytes are static, so cursor positions survive new instances of this screen;
	 * each show method reads one and commandAction writes it back.
	 */
	private static byte mainSelection = 0;
	private static byte optionSelection = 0;
	private static byte subSelection = 0;
	private static byte gameMenuSelection = 0;
	private static byte placementSelection = 0;
	private static byte rankSelection = 0;
	private static byte newGameSelection = 0;
	
	public MenuScreen(GameEngine app) {
		// A null title and Choice.IMPLICIT: choosing an item fires List.SELECT_COMMAND, which
		// commandAction compares by reference to tell a selection apart from the soft-key
		// commands.
		super(null, Choice.IMPLICIT);
		this.app = app;
		display = app.getDisplay();
		
		// These three use the Siemens Command type so they can carry the centre-key icon; info,
		// back and quit are plain MIDP commands.
		primaryCommand = new Command(Language.getText(11), Command.ITEM, 1, GameEngine.centerKeyIcon);
		secondaryCommand = new Command(Language.getText(12), Command.ITEM, 1, GameEngine.centerKeyIcon);
		infoCommand = new javax.microedition.lcdui.Command(Language.getText(13), Command.ITEM, 2);
		// The back command has an empty label; only its BACK type and its object identity matter,
		// since commandAction compares it by reference.
		backCommand = new javax.microedition.lcdui.Command("", Command.BACK, 2);
		quitCommand = new javax.microedition.lcdui.Command(Language.getText(4), Command.ITEM, 3);
		tertiaryCommand = new Command(Language.getText(97), Command.SCREEN, 1, GameEngine.centerKeyIcon);
		
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}
	
	public void showMainMenu() {
		// Removes whatever commands the previous menu left before back is added again below.
		clearCommands();
		this.deleteAll();
		this.setTitle(Language.getText(0));
		this.setHeadlineIcon(GameEngine.appIcon);
		this.append(Language.getText(1), GameEngine.startIcon);
		this.append(Language.getText(120), GameEngine.highscoreIcon);
		this.append(Language.getText(3), GameEngine.settingsIcon);
		this.append(Language.getText(4), GameEngine.helpIcon);
		this.append(Language.getText(5), GameEngine.aboutIcon);
		this.append(Language.getText(6), GameEngine.quitIcon);
		this.addCommand(backCommand);
		this.setSelectedIndex(mainSelection, true);
		// Step 9 is the case commandAction uses for this menu; the show methods that set a step
		// follow the same pairing.
		GameEngine.setState((short) 9, (short) 8);
		display.setCurrent(this);
	}
	
	public void showBluetoothMenu() {
		clearCommands();
		this.deleteAll();
		this.setHeadlineIcon(GameEngine.bluetoothIcon);
		this.setTitle(Language.getText(16));
		this.append(Language.getText(17), GameEngine.createIcon);
		this.append(Language.getText(18), GameEngine.joinIcon);
		this.setSelectedIndex(subSelection, true);
		this.addCommand(backCommand);
		GameEngine.setState((short) 21, (short) 20);
        display.setCurrent(this);
	}
	
	public void showGameMenu() {
		clearCommands();
		this.deleteAll();
		this.setHeadlineIcon(GameEngine.appIcon);
		this.setTitle(Language.getText(0));
		this.append(Language.getText(60), GameEngine.continueIcon);
		this.append(Language.getText(61), GameEngine.restartIcon);
		// The optional messaging entry sits at index 2 and shifts every later item by one, which
		// is why case 108 keeps two index tables.
		if (GameEngine.hasMessagingSupport()) {
			this.append(Language.getText(161), GameEngine.showFriendIcon);
		}
		this.append(Language.getText(3), GameEngine.settingsIcon);
		this.append(Language.getText(4), GameEngine.helpIcon);
		this.append(Language.getText(6), GameEngine.quitIcon);
		this.addCommand(backCommand);
		this.setSelectedIndex(gameMenuSelection, true);
		GameEngine.setState((short) 108, (short) 107);
		display.setCurrent(this);
	}
	
	/**
	 * Unlike most show methods it keeps the current commands and sets no engine step; its cursor
	 * comes from optionSelection, which case 9 clears on every command.
	 */
	public void showScoreMenu() {
		this.deleteAll();
		this.setHeadlineIcon(GameEngine.highscoreIcon);
		this.setTitle(Language.getText(120));
		this.append(Language.getText(119), null);
		if (GameEngine.hasMessagingSupport()) {
			this.append(Language.getText(163), null);
		}
		this.setSelectedIndex(optionSelection, true);
		display.setCurrent(this);
	}
	
	/**
	 * Makes the list current before filling it, then appends each high-score store entry as a
	 * plain string; any exception, such as a non-String entry, ends the call and leaves the items
	 * appended so far on screen.
	 */
	public void showFileBrowser() {
		try {
			app.getDisplay().setCurrent(this);

			this.deleteAll();
			this.setTitle(Language.getText(125));
			clearCommands();
			Vector files = app.getHighScores().getEntries();
			
			for (int i = 0; i < files.size(); i++) {
				this.append((String) files.elementAt(i), null);
			}
			
			this.addCommand(backCommand);
			this.setCommandListener(this);
		} catch (Exception e) {
		}
	}
	
	/**
	 * With at least one service name the list shows them and moves to step 24; with none it sets
	 * step 173 without changing the display, and if reading the names throws it sets step 25.
	 */
	public void showPhoneList() {
		try {
			Vector deviceNames = GameEngine.btManager.getServiceNames();
			int deviceCount = deviceNames.size();
			if (deviceCount > 0) {
				clearCommands();
				this.deleteAll();
				this.setHeadlineIcon(GameEngine.bluetoothIcon);
				this.setTitle(Language.getText(20));
				for (int i = 0; i < deviceCount; i++) {
					this.append((String) deviceNames.elementAt(i), GameEngine.bluetoothIcon);
				}
				GameEngine.setState((short) 24, (short) 23);
				this.addCommand(backCommand);
				display.setCurrent(this);
			} else {
				GameEngine.setState((short) 173, (short) 23);
			}
		} catch (Exception e) {
			GameEngine.setState((short) 25, (short) 23);
		}
	}

	/**
	 * Wraps the Siemens static helper so each show method can set the icon beside this list's
	 * title.
	 */
	private void setHeadlineIcon(Image i) {
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, i);
	}
	
	/**
	 * Item 168 is added only when the current screenshot file name equals Screenshot.jpg, so
	 * positions vary and case 150 matches on item text instead of index.
	 */
	public void showScreenshotMenu() {
		this.deleteAll();
		this.setHeadlineIcon(GameEngine.showFriendIcon);
		this.setTitle(Language.getText(108));
		this.append(Language.getText(129), null);
		if (ScreenshotManager.currentFileName.equals("Screenshot.jpg")) {
			this.append(Language.getText(168), null);
		}
		this.append(Language.getText(169), null);
		this.append(Language.getText(170), null);
		clearCommands();
		this.addCommand(backCommand);
		GameEngine.setState((short) 150, (short) 149);
		app.getDisplay().setCurrent(this);
	}
	
	/**
	 * One list object serves every menu, so commands are routed by GameEngine.currentStep rather
	 * than by the screen; each case calls setState with the next step and its own step id. Any
	 * exception ends the call silently, leaving whatever state changes already ran in place.
	 */
	public void commandAction(javax.microedition.lcdui.Command command, Displayable screen) {
		try {
			// Steps of -99 or less turn every command into a no-op.
			if (GameEngine.currentStep <= -99) {
				return;
			}
			
			int selectedIndex = this.getSelectedIndex();

			// dispatch on the id of the current state
			switch (GameEngine.currentStep) {
				case 9:
					// The cursor is saved on any command, back included, and optionSelection is
					// cleared so the score menu next opens at its first item.
					mainSelection = (byte) selectedIndex;
					optionSelection = 0;
					
					if (command == SELECT_COMMAND) {
						switch (selectedIndex) {
							case 0:
								GameEngine.setState((short) 50, (short) 9);
								break;
								
							case 1:
								GameEngine.setState((short) 212, (short) 9);
								break;
								
							case 2:
								// No other branch here writes savedStep; case 89 reads it to
								// decide where back goes.
								GameEngine.savedStep = 8;
								GameEngine.setState((short) 10, (short) 9);
								break;
								
							case 3:
								GameEngine.setState((short) 12, (short) 9);
								break;
								
							case 4:
								GameEngine.setState((short) 14, (short) 9);
								break;
								
							case 5:
								GameEngine.setState((short) 18, (short) 9);
								break;
						}
					} else if (command == backCommand) {
						// Back leads to step 18, the same step as the last item.
						GameEngine.setState((short) 18, (short) 9);
					}
					break;
				case 21:
					if (command == SELECT_COMMAND) {
						// subSelection is saved only on a selection, so back keeps the earlier
						// cursor.
						subSelection = (byte) selectedIndex;
						switch (selectedIndex) {
							case 0:
								GameEngine.setState((short) 32, (short) 21);
								break;
								
							case 1:
								GameEngine.setState((short) 22, (short) 21);
								break;
						}
					} else if (command == backCommand) {
						GameEngine.setState((short) 50, (short) 21);
					} 
					break;
				case 24:
					if (command == SELECT_COMMAND) {
						GameEngine.setState((short) 27, (short) 24);
					} else if (command == backCommand) {
						GameEngine.setState((short) 20, (short) 24);
					} 
					break;
				case 53:
					// A new game resets the stored cursors of the in-game and placement menus so they
					// open at the top.
					gameMenuSelection = 0;
					placementSelection = 0;
					
					if (command == SELECT_COMMAND) {
						rankSelection = (byte) selectedIndex;
						// The rank menu index goes straight into setRank, so the item order
						// in showRankMenu is part of the contract.
						app.getController().setRank((byte) selectedIndex);
						
						// Each rank selection installs a fresh ShipPlacer as the remote player, so
						// no guessing state carries over from an earlier game.
						app.getController().setRemotePlayer(new ShipPlacer(app));
						
						GameEngine.setState((short) 54, (short) 53);
						
					} else if (command == backCommand) {
						GameEngine.setState((short) 50, (short) 53);
					} 
					break;
				case 51:
					if (command == quitCommand) {
						GameEngine.setState((short) 297, (short) 51);
					} else if (command == SELECT_COMMAND) {
						newGameSelection = (byte) selectedIndex;

						// A new GameController replaces the old one on every selection, before the
						// index is examined; the multiplayer entry then fixes rank 3, outside the
						// 0 to 2 range the rank menu produces.
						app.setController(new GameController(app));
						
						switch (selectedIndex) {
							case 0:
								GameEngine.setState((short) 52, (short) 51);
								break;
								
							case 1:
								app.getController().setRank((byte) 3);
								GameEngine.setState((short) 20, (short) 51);
								break;
						}
					} else if (command == backCommand) {
						GameEngine.setState((short) 8, (short) 51);
					} 
					break;
				case 218:
					if (command == SELECT_COMMAND) {
						optionSelection = (byte) this.getSelectedIndex();
						switch (this.getSelectedIndex()) {
							case 0:
								GameEngine.setState((short) 235, (short) 218);
								break;
								
							case 1:
								// Index 1 points the high-score store at the bundled logo resource
								// before step 237.
								app.getHighScores().setSelectedFile("/res/applogo.png");
								GameEngine.setState((short) 237, (short) 218);
								break;
						}
					} else if (command == backCommand) {
						// Back clears optionSelection so the next visit opens at the first item.
						optionSelection = 0;
						GameEngine.setState((short) 215, (short) 218);
					}
					break;
				case 89:
					if (command == SELECT_COMMAND) {
						placementSelection = (byte) selectedIndex;
						switch (selectedIndex) {
							case 0:
								GameEngine.setState((short) 120, (short) 89);
								break;
								
							case 1:
								// Reset moves to step 103 only when the first panel holds ships;
								// an empty panel goes to step 59 instead.
								if (app.getFirstPanel().ships.size() > 0) {
									GameEngine.setState((short) 103, (short) 89);
								} else {
									GameEngine.setState((short) 59, (short) 89);
								}
								break;
								
							case 2:
								GameEngine.setState((short) 90, (short) 89);
								break;
								
							case 3:
								GameEngine.setState((short) 93, (short) 89);
								break;
						}
					} else if (command == backCommand) {
						// Back returns according to savedStep: 63 leads to 62 and 60 leads to 59;
						// for any other value the command does nothing.
						if (GameEngine.savedStep == 63) {
							GameEngine.setState((short) 62, (short) 89);
						} else if (GameEngine.savedStep == 60) {
							GameEngine.setState((short) 59, (short) 89);
						}
					} 
					break;
				case 108:
					if (command == SELECT_COMMAND) {
						gameMenuSelection = (byte) selectedIndex;
						// The two tables differ only by the messaging entry; for example settings
						// is index 3 with messaging support and index 2 without, both leading to
						// step 109.
						if (GameEngine.hasMessagingSupport()) {
							switch (selectedIndex) {
								case 0:
									// Continue shows the game screen and restores
									// GameEngine.previousStep as the step, exactly as the back
									// command below does.
									display.setCurrent(app.getGameScreen());
									GameEngine.setState(GameEngine.previousStep, (short) 108);
									break;
									
								case 1:
									GameEngine.setState((short) 116, (short) 108);
									break;
									
								case 2:
									GameEngine.setState((short) 127, (short) 108);
									break;
									
								case 3:
									GameEngine.setState((short) 109, (short) 108);
									// Discards keys queued on the game screen before step 109.
									app.getGameScreen().clearKeyQueue();
									break;
									
								case 4:
									GameEngine.setState((short) 110, (short) 108);
									break;
									
								case 5:
									GameEngine.setState((short) 112, (short) 108);
									break;
							}
						} else {
							switch (selectedIndex) {
								case 0:
									display.setCurrent(app.getGameScreen());
									GameEngine.setState(GameEngine.previousStep, (short) 108);
									break;
									
								case 1:
									GameEngine.setState((short) 116, (short) 108);
									break;
									
								case 2:
									GameEngine.setState((short) 109, (short) 108);
									app.getGameScreen().clearKeyQueue();
									break;
									
								case 3:
									GameEngine.setState((short) 110, (short) 108);
									break;
									
								case 4:
									GameEngine.setState((short) 112, (short) 108);
									break;
							}
						}
					} else if (command == backCommand) {
						display.setCurrent(app.getGameScreen());
						GameEngine.setState(GameEngine.previousStep, (short) 108);
					} 
					break;
					
				case 150:
					// The text is read before the command check; comparing it with the localized
					// strings finds the entry whatever its position.
					String item = this.getString(this.getSelectedIndex());
					
					if (command == SELECT_COMMAND) {
						if (Language.getText(129).equals(item)) {
							GameEngine.setState((short) 153, (short) 150);
						} else if (Language.getText(168).equals(item)) {
							GameEngine.setState((short) 182, (short) 150);
						} else if (Language.getText(169).equals(item)) {
							GameEngine.setState((short) 194, (short) 150);
						} else if (Language.getText(170).equals(item)) {
							GameEngine.setState((short) 198, (short) 150);
						} 
					} else if (command == backCommand) {
						GameEngine.setState((short) 147, (short) 150);
					}
					break;
					
					
				case 281:
					if (command == backCommand) {
						// With the picture directory at "Pictures/", back sets the start directory and
						// goes to step 237; otherwise the directory is reset and step 278 follows.
						if (app.getHighScores().getPictureDirectory().equals("Pictures/")) {
							app.getHighScores().setStartDirectory("Pictures/");
							GameEngine.setState((short) 237, (short) 281);
						} else {
							app.getHighScores().resetDirectory();
							GameEngine.setState((short) 278, (short) 281);
						}
					} else if (command == SELECT_COMMAND) {
						// A selected row's text becomes the start directory.
						app.getHighScores().setStartDirectory(this.getString(this.getSelectedIndex()));
						GameEngine.setState((short) 278, (short) 281);
					}
					break;

			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Removes the five commands a show method may have added; MIDP ignores removal of a command
	 * not on the screen, so this works whatever is currently attached.
	 */
	private void clearCommands() {
		this.removeCommand(primaryCommand);
		this.removeCommand(secondaryCommand);
		this.removeCommand(infoCommand);
		this.removeCommand(backCommand);
		this.removeCommand(quitCommand);
	}
	
	public void showNewGameMenu() {
		clearCommands();
		this.deleteAll();
		this.setHeadlineIcon(GameEngine.startIcon);
		this.setTitle(Language.getText(1));
		this.append(Language.getText(21), GameEngine.singleplayerIcon);
		this.append(Language.getText(22), GameEngine.multiplayerIcon);
		// Index 0 is single player and 1 multiplayer, matching case 51.
		this.setSelectedIndex(newGameSelection, true);
		this.addCommand(backCommand);
		GameEngine.setState((short) 51, (short) 50);
		display.setCurrent(this);
	}

	/**
	 * Reached for step 52, which case 51 sets for single player; it moves to step 53, whose
	 * handler passes items 0 to 2 to setRank.
	 */
	public void showRankMenu() {
		clearCommands();
		this.deleteAll();
		this.setHeadlineIcon(GameEngine.singleplayerIcon);
		this.setTitle(Language.getText(91));
		this.append(Language.getText(87), GameEngine.captainIcon);
		this.append(Language.getText(88), GameEngine.commodoreIcon);
		this.append(Language.getText(89), GameEngine.admiralIcon);
		this.addCommand(backCommand);
		this.setSelectedIndex(rankSelection, true);
		GameEngine.setState((short) 53, (short) 52);
		display.setCurrent(this);
	}

	/**
	 * Four items indexed 0 to 3 as case 89 expects: auto-align, reset, help, quit.
	 */
	public void showPlacementMenu() {
		clearCommands();
		this.deleteAll();
		this.setHeadlineIcon(GameEngine.appIcon);
		this.setTitle(Language.getText(0));
		this.append(Language.getText(45), GameEngine.autoAlignIcon);
		this.append(Language.getText(46), GameEngine.resetIcon);
		this.append(Language.getText(4), GameEngine.helpIcon);
		this.append(Language.getText(6), GameEngine.quitIcon);
		this.setSelectedIndex(placementSelection, true);
		this.addCommand(backCommand);
		GameEngine.setState((short) 89, (short) 88);
		display.setCurrent(this);
	}
}
