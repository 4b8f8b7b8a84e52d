/*
 * Shows every menu on one reusable implicit List that is rebuilt for each screen. A show method
 * clears commands and items, sets a title and icon items, adds a command, calls
 * GameLoop.transitionIfCurrent and makes the list current. commandAction then reads GameLoop.state
 * to tell which menu is showing and maps the chosen item or command to another transitionIfCurrent
 * call. The first state a show method passes must therefore match a case in commandAction. The
 * static selection bytes keep each menu's cursor across rebuilds.
 */
package com.velrerix.seabattle;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.velrerix.framework.utils.LanguageTexts;

public final class MenuScreen extends List implements CommandListener
{
    private GameLoop game = null; 
	Display display;
	private Command newGameCommand;
	private Command loadGameCommand;
	private Command exitCommand;
	private Command rulesCommand;
	private Command backCommand;
	private Command helpCommand;
    /**
     * Static, so a menu reopens on the item last chosen in it, even with another MenuScreen
     * instance. setSelectedIndex needs the saved index to stay below that menu's item count.
     */
    private static byte mainSelection = 0;
    private static byte bluetoothSelection = 0;
    private static byte gameMenuSelection = 0;
    private static byte placementSelection = 0;
    private static byte rankSelection = 0;
    private static byte newGameSelection = 0;
    
	public MenuScreen(GameLoop game)
	{		
		// IMPLICIT makes choosing an item reach commandAction as List.SELECT_COMMAND, which each
		// case there checks for.
		super(null, List.IMPLICIT);

		this.game = game;
		display= game.getDisplay();
		newGameCommand = new Command(LanguageTexts.getText(11), Command.OK, 1);
		loadGameCommand = new Command(LanguageTexts.getText(12), Command.OK, 1);
		rulesCommand = new Command(LanguageTexts.getText(13), Command.OK, 2);
		backCommand = new Command(LanguageTexts.getText(23), Command.BACK, 2);
		exitCommand = new Command(LanguageTexts.getText(6), Command.BACK, 2);
		helpCommand = new Command(LanguageTexts.getText(4), Command.OK, 3);		
		Command acceptCommand = new Command(LanguageTexts.getText(97), Command.SCREEN, 1);
		
		this.addCommand(backCommand);
		// Both item selections and commands go to commandAction through this listener.
		this.setCommandListener(this);

	}

    
	public final void showMainMenu()
	{	
		this.removeAllCommands();
		this.deleteAll();

		this.setTitle(LanguageTexts.getText(0));
		this.append(LanguageTexts.getText(1),GameLoop.startIcon);
		this.append(LanguageTexts.getText(114),GameLoop.highscoreIcon);
		this.append(LanguageTexts.getText(3),GameLoop.settingsIcon);
		this.append(LanguageTexts.getText(4),GameLoop.helpIcon);
		this.append(LanguageTexts.getText(5),GameLoop.aboutIcon);
		this.append(LanguageTexts.getText(6),GameLoop.quitIcon);
		this.addCommand(exitCommand);
		// The main menu has six items, and mainSelection only ever holds an index taken from this
		// same list.
		this.setSelectedIndex(MenuScreen.mainSelection, true);
		// State 9 is the case commandAction uses for these six items and for exitCommand, which is
		// the only command on this menu.
		GameLoop.transitionIfCurrent((short) 9, (short) 8);
		display.setCurrent(this);
	}

public final void showBluetoothMenu()
	{	
		this.removeAllCommands();
		this.deleteAll();
		this.setTitle(LanguageTexts.getText(22));
		this.append(LanguageTexts.getText(17),GameLoop.createIcon);
		this.append(LanguageTexts.getText(18),GameLoop.joinIcon);
		
		// bluetoothSelection is stored only on a select, so backing out keeps the earlier choice.
		this.setSelectedIndex(bluetoothSelection, true);
		this.addCommand(backCommand);
		GameLoop.transitionIfCurrent((short) 21, (short) 20);

		display.setCurrent(this);
	}

    public final void showGameMenu()
    {	
		this.removeAllCommands();
		this.deleteAll();
		this.setTitle(LanguageTexts.getText(0));
		this.append(LanguageTexts.getText(60),GameLoop.continueIcon);
		this.append(LanguageTexts.getText(61),GameLoop.restartIcon);
		this.append(LanguageTexts.getText(3),GameLoop.settingsIcon);
		this.append(LanguageTexts.getText(4),GameLoop.helpIcon);
		this.append(LanguageTexts.getText(59),GameLoop.quitIcon);
		
		this.addCommand(backCommand);
		this.setSelectedIndex(gameMenuSelection, true);
		// State 108 ties this list to the in-game case, where Continue and back both return to the
		// canvas and to GameLoop.pendingState.
		GameLoop.transitionIfCurrent((short) 108, (short) 107);

		display.setCurrent(this);
    }

	/**
	 * Lists the service names found by the Bluetooth connection. When none are found it moves to
	 * 173, and when reading them throws it moves to 25, both from state 23, and in both cases the
	 * old list is not replaced. No saved selection is restored here.
	 */
	public final void showFoundGames()
	{
		Vector gameList;
		int i;
		int amount;

		try
		{
			gameList =GameLoop.bluetoothConnection.getServiceNames();
			amount = gameList.size();

			if (amount > 0)
			{
				this.removeAllCommands();
				this.deleteAll();

				this.setTitle(LanguageTexts.getText(20));

				for (i = 0; i < amount; i++)
				{
					this.append((String) gameList.elementAt(i),GameLoop.bluetoothIcon);
				}
				GameLoop.transitionIfCurrent((short) 24, (short) 23);				
				this.addCommand(backCommand);

				this.display.setCurrent(this);
			}
			else
			{
				GameLoop.transitionIfCurrent((short) 173, (short) 23);
			}
		}
		catch (Exception e)
		{
			GameLoop.transitionIfCurrent((short) 25, (short) 23);
		}
	}

	public final void showNewGameMenu()
	{
		this.removeAllCommands();
		this.deleteAll();

		this.setTitle(LanguageTexts.getText(1));
		this.append(LanguageTexts.getText(21),GameLoop.singlePlayerIcon);
		this.append(LanguageTexts.getText(22),GameLoop.multiplayerIcon);
		this.setSelectedIndex(newGameSelection, true);

		this.addCommand(backCommand);
		GameLoop.transitionIfCurrent((short) 51, (short) 50);

		this.display.setCurrent(this);
	}

	public final void showRankMenu()
	{
		this.removeAllCommands();
		this.deleteAll();
		
		this.setTitle(LanguageTexts.getText(91));

		// Opening the rank menu resets the saved cursors of the in-game and placement menus to
		// their first item.
		gameMenuSelection = 0;
		placementSelection = 0;
		this.append(LanguageTexts.getText(87),GameLoop.captainIcon);
		this.append(LanguageTexts.getText(88),GameLoop.commodoreIcon);
		this.append(LanguageTexts.getText(89),GameLoop.admiralIcon);

	this.addCommand(backCommand);
		this.setSelectedIndex(rankSelection, true);

		GameLoop.transitionIfCurrent((short) 53, (short) 52);

		this.display.setCurrent(this);
	}

	public final void showPlacementMenu()
	{
		this.removeAllCommands();
		this.deleteAll();
		
		this.setTitle(LanguageTexts.getText(0));
		this.append(LanguageTexts.getText(45),GameLoop.autoAlignIcon);
		this.append(LanguageTexts.getText(46),GameLoop.resetIcon);
   		this.append(LanguageTexts.getText(4),GameLoop.helpIcon);
		this.append(LanguageTexts.getText(59),GameLoop.quitIcon);

		this.setSelectedIndex(placementSelection, true);
		this.addCommand(backCommand);
		GameLoop.transitionIfCurrent((short) 89, (short) 88);

		this.display.setCurrent (this);
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{	
		try {
			// Commands that arrive once the state is APP_DESTROY or lower are ignored.
			if(GameLoop.state<=GameLoop.APP_DESTROY) return ;
			// getSelectedIndex gives -1 on an empty list, which matches no item case below.
			int indexMenu = getSelectedIndex();
			switch (GameLoop.state)
			{
				case 9:
				{
					// The main menu stores the index for any command, exit included.
					mainSelection =(byte) indexMenu;
					if(command==List.SELECT_COMMAND){
					switch (indexMenu)
					{
						case 0:
							GameLoop.transitionIfCurrent((short) 50, (short) 9);							
							break;
						case 1:
							GameLoop.transitionIfCurrent((short) 212, (short) 9);
							break;
						case 2:
							GameLoop.lastState = 8;
							GameLoop.transitionIfCurrent((short) 10, (short) 9);							
							break;
						case 3:
							GameLoop.transitionIfCurrent((short) 12, (short) 9);
							break;						
						case 4:
							GameLoop.transitionIfCurrent((short) 14, (short) 9);
							break;
						case 5:
							GameLoop.transitionIfCurrent((short) 18, (short) 9);							
							break;
					}
					}
					else if(command==exitCommand){
							// exitCommand is a BACK-type command, so the back key leads to the
							// same state as the last item.
							GameLoop.transitionIfCurrent((short) 18, (short) 9);							
					}
				}
				break;
				case 21:
				{
					if(command==List.SELECT_COMMAND){
					bluetoothSelection =(byte) indexMenu;
					switch (indexMenu)
					{
						case 0:
							GameLoop.transitionIfCurrent((short) 32, (short) 21);
							break;
						case 1:
							GameLoop.transitionIfCurrent((short) 22, (short) 21);							
							break;
					}
					}
					else if(command==backCommand){
						GameLoop.transitionIfCurrent((short) 50, (short) 21);							
					}
				}
				break;
				case 89:
				{
					if(command==List.SELECT_COMMAND){
						placementSelection =(byte) indexMenu;
						switch (indexMenu)
						{
							case 0:
								GameLoop.transitionIfCurrent((short) 120, (short) 89);
								break;
							case 1:
								// Item 1 leads to 103 only when the player canvas already holds
								// ships, and to 59 otherwise.
								if (game.getPlayerCanvas().ships.size() > 0)
								{
									GameLoop.transitionIfCurrent((short) 103, (short) 89);
								}
								else
								{
									GameLoop.transitionIfCurrent((short) 59, (short) 89);
								}
								break;
							case 2:
								GameLoop.transitionIfCurrent((short) 90, (short) 89);
								break;
							case 3:
								GameLoop.transitionIfCurrent((short) 93, (short) 89);
								break;
						}
					}
					else if(command==backCommand){
							// Back goes to 62 after state 63, or to 59 after state 60; for any
							// other lastState nothing happens and the menu stays.
							if (GameLoop.lastState == 63)
							{
								GameLoop.transitionIfCurrent((short) 62, (short) 89);
							}
							else
							{
								if (GameLoop.lastState == 60)
								{
									GameLoop.transitionIfCurrent((short) 59, (short) 89);
								}
							}
					}
				}
				break;
			case 108:
				{
					if(command==List.SELECT_COMMAND){
					gameMenuSelection = (byte)indexMenu;
					switch (indexMenu)
					{
						case 0:
							// The canvas is made current before the state returns to pendingState,
							// so the game resumes on screen; back below does the same.
							display.setCurrent(game.getCanvas());
							GameLoop.transitionIfCurrent(GameLoop.pendingState, (short) 108);
							break;
						case 1:
							GameLoop.transitionIfCurrent((short) 116, (short) 108);
							break;
						case 2:
							GameLoop.transitionIfCurrent((short) 109, (short) 108);
							game.getCanvas().clearKeys();
							break;
						case 3:
							GameLoop.transitionIfCurrent((short) 110, (short) 108);
							break;
						case 4:
							GameLoop.transitionIfCurrent((short) 112, (short) 108);
							break;
					}
					}
					else if(command==backCommand){
						display.setCurrent(game.getCanvas());
						GameLoop.transitionIfCurrent(GameLoop.pendingState, (short) 108);
					}
				break;	
			}
			case 51:
			{
				if(command==helpCommand){
					GameLoop.transitionIfCurrent((short) 297, (short) 51);
				}
				else if(command==List.SELECT_COMMAND){
				newGameSelection =(byte) indexMenu;
				// A new GameState is set before the switch for either item, so item 1 already has
				// one to give selection 3.
				game.setGameState(new GameState(game));
				
				switch (indexMenu)
				{
					case 0:
						GameLoop.transitionIfCurrent((short) 52, (short) 51);
						break;
					case 1:
						game.getGameState().setSelected((byte) 3);
						GameLoop.transitionIfCurrent((short) 20, (short) 51);
						break;								
				}		
				}
				else if(command==backCommand){
						GameLoop.transitionIfCurrent((short) 8, (short) 51);
				}
			}
			break;
			case 53:
			{
				if(command==List.SELECT_COMMAND){
				// Another new GameState is built here, with the rank index as its selection and an
				// AiPlayer as remotePlayer, so this menu always starts a game against the
				// computer.
				game.setGameState(new GameState(game));
				rankSelection = (byte)indexMenu;
				game.getGameState().setSelected((byte)indexMenu);
				game.getGameState().remotePlayer = new AiPlayer(game);
				GameLoop.transitionIfCurrent((short) 54, (short) 53);
				}
				else if (command == backCommand){
					GameLoop.transitionIfCurrent((short) 8, (short) 53);
				}
			}
			break;
			case 24:
			{
				if (command == List.SELECT_COMMAND)
				{
					GameLoop.transitionIfCurrent((short) 27, (short) 24);
				}
				else
				{
					if (command == backCommand)
					{
						// The connection is closed before leaving the list of found games.
						GameLoop.closeBluetoothConnection();
						GameLoop.transitionIfCurrent((short) 20, (short) 24);
					}
				}
			}
				// Case 24 has no break and falls into default, which only breaks.
				default:break;
			}
		} catch (Exception e) {
		}
	}
    
	/**
	 * Removes all six command fields so the next show method starts without leftovers; in LCDUI,
	 * removing a command that is not on the screen does nothing.
	 */
	private void removeAllCommands()
	{
		this.removeCommand(newGameCommand);
		this.removeCommand(loadGameCommand);
		this.removeCommand(rulesCommand);
		this.removeCommand(backCommand);
		this.removeCommand(helpCommand);
		this.removeCommand(exitCommand);
	}    
}
