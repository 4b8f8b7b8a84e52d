/*
 * Shows every confirmation, info and error message of the game on one reused alert. Each show
 * method clears the yes, no and close commands, sets a title and text from Language, adds the
 * commands the message needs, moves GameEngine to a new step with setState(new, previous) and
 * makes this alert current. commandAction switches on GameEngine.currentStep, so the step a show
 * method sets decides what each command does next. Steps 44, 45, 65 and 85 are left by methods
 * that are polled and wait until GameEngine.elapsedMillis() passes 1000; step 83 can be left that
 * way or by a command. createCommands must run before any method that adds yesCommand, noCommand
 * or closeCommand, because MIDP addCommand throws on a null command.
 */
package com.velrerix.seabattle;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.utils.Language;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class GameAlert extends Alert implements CommandListener {
	/**
	 * Supplies the display, the game controller, the game screen, the MIDlet and the screenshot
	 * store that the handlers use.
	 */
	private GameEngine game;
	
	/**
	 * BACK-type command that declines in every step that has a yes/no choice.
	 */
	private Command noCommand;
	/**
	 * BACK-type command with an empty label, added once in createCommands. clearCommands never
	 * removes it, so it stays on the alert, and most cases in commandAction treat it like
	 * closeCommand or noCommand.
	 */
	private Command okCommand;
	/**
	 * These two use the platform Command subclass that carries GameEngine.centerKeyIcon; the other
	 * commands are plain MIDP commands.
	 */
	private com.siemens.mp.lcdui.Command yesCommand;
	private com.siemens.mp.lcdui.Command closeCommand;
	/**
	 * Created only by showLoadStatus; step 6 quits the MIDlet on it.
	 */
	private Command errorCommand;
	
	/**
	 * Taken from the engine once in the constructor, so the engine's display must exist before
	 * this alert is built.
	 */
	private Display display;
	/**
	 * Position in game.screenshots.invalidFiles for the step 201 cycle; commandAction keeps it between 0
	 * and size - 1 and puts it back to 0 after the last entry.
	 */
	public int invalidFileIndex = 0;

	public GameAlert(GameEngine game) {
		// Starts with no title; every show method sets its own title and text.
		super(null);
		this.game = game;
		display = game.getDisplay();
	}
	
	/**
	 * Builds the command labels from Language texts, so the language data must be loaded first.
	 * yesCommand has priority 1 and closeCommand has priority 2, and both carry the center key
	 * icon.
	 */
	public void createCommands() {
		yesCommand = new com.siemens.mp.lcdui.Command(Language.getText(12), Command.OK, 1, GameEngine.centerKeyIcon);
		closeCommand = new com.siemens.mp.lcdui.Command(Language.getText(11), Command.OK, 2, GameEngine.centerKeyIcon);
		noCommand = new Command(Language.getText(13), Command.BACK, 2);
		okCommand = new Command("", Command.BACK, 2);
		addCommand(okCommand);
		
		setCommandListener(this);
	}
	
	/**
	 * Generic yes/no prompt: the new step toState needs a case in commandAction that handles
	 * yesCommand and noCommand, or the answer does nothing.
	 */
	public void showConfirm(short fromState, short toState, String title, String text) {
		clearCommands();
		setTitle(title);
		setString(text);
		addCommand(yesCommand);
		addCommand(noCommand);
		GameEngine.setState(toState, fromState);
		
		display.setCurrent(this);
	}
	
	/**
	 * Generic message that offers closeCommand, along with the okCommand that is always present.
	 * commandAction needs a case for toState that accepts either of them.
	 */
	public void showInfo(short fromState, short toState, String title, String text) {
		clearCommands();
		setTitle(title);
		setString(text);
		addCommand(closeCommand);
		GameEngine.setState(toState, fromState);
		
		display.setCurrent(this);
	}
	
	/**
	 * Step 65 reacts to no command; only waitForFleet moves it on.
	 */
	public void showWaitForFleet() {
		clearCommands();
		// MIDP ignores adding a command that is already on the screen, so this only matters if
		// okCommand was removed somewhere else.
		addCommand(okCommand);
		setTitle(Language.getText(0));
		setString(Language.getText(93));
		GameEngine.setState((short) 65, (short) 64);
		display.setCurrent(this);
	}
	
	/**
	 * Polled while step 65 is shown. It does nothing until more than 1000 ms have passed, then
	 * moves to step 66 only once the remote player reports it is finished. Otherwise it stays at
	 * 65 for the next poll.
	 */
	public void waitForFleet() {
		if (GameEngine.elapsedMillis() > 1000) {
			if (game.getController().remotePlayer.isFinished()) {
				GameEngine.setState((short) 66, (short) 65);
			}
		}
	}
	
	/**
	 * Adds no command of its own, so only okCommand is offered; step 44 is left through
	 * closeDeclined, not commandAction.
	 */
	public void showDeclined() {
		// The controller is closed before the message is shown, and System.gc is then asked to
		// reclaim the freed connection objects.
		game.closeController(true);
        System.gc();
        clearCommands();
        
        setTitle(Language.getText(0));
        setString(Language.getText(86));
        GameEngine.setState((short) 44, (short) 42);
        display.setCurrent(this);
	}
	
	/**
	 * Leaves the step 44 set by showDeclined, only after the 1000 ms threshold.
	 */
	public void closeDeclined() {
		if (GameEngine.elapsedMillis() > 1000) {
			GameEngine.setState((short) 50, (short) 44);
		}
	}
	
	/**
	 * Unlike showDeclined, this keeps the controller open. Step 45 has no case in commandAction,
	 * so only closeAccepted moves on from it.
	 */
	public void showAccepted() {
		clearCommands();
		setTitle(Language.getText(0));
		setString(Language.getText(85));
		GameEngine.setState((short) 45, (short) 43);
		display.setCurrent(this);
	}
	
	/**
	 * Leaves the step 45 set by showAccepted, only after the 1000 ms threshold.
	 */
	public void closeAccepted() {
		if (GameEngine.elapsedMillis() > 1000) {
			GameEngine.setState((short) 54, (short) 45);
		}
	}
	
	public void askRestart() {
		// Sends message type 3 with no payload to the other side before the prompt is shown. Step
		// 81 has no case in commandAction.
		game.getController().sendMessage((byte) 3, null);
		clearCommands();
		setTitle(Language.getText(61));
		setString(Language.getText(82));
		GameEngine.setState((short) 81, (short) 80);
		display.setCurrent(this);
	}
	
	public void showRestartAgreed() {
		// Resets the controller before step 83 is shown. Step 83 leads to step 54 either through
		// close or ok in commandAction, or through maybeShowNewGame after 1000 ms.
		game.getController().reset();
		showInfo((short) 82, (short) 83, Language.getText(61), Language.getText(85));
	}
	
	public void maybeShowNewGame() {
		if (GameEngine.elapsedMillis() > 1000)  {
			GameEngine.setState((short) 54, (short) 83);
		}
	}
	
	/**
	 * Same result as case 85 in commandAction, but timed rather than triggered by a command. The
	 * turn value picks the next step: 1 goes to 68 and any other value goes to 73. The controller
	 * is then set ready and the game screen takes over the display.
	 */
	public void onContinueGame() {
		if (GameEngine.elapsedMillis() > 1000) {
			if (game.getController().getTurn() == 1)
				GameEngine.setState((short) 68, (short) 85);
			else
				GameEngine.setState((short) 73, (short) 85);
			
			game.getController().setState(GameController.STATE_READY);
			
			display.setCurrent(game.getGameScreen());
		}
		
	}
	
    /**
     * Step 26 returns to step 20 on close or ok.
     */
    public void showBluetoothUnavailable() {
        clearCommands();
        addCommand(closeCommand);
        setTitle(Language.getText(15));
        setString(Language.getText(34));
        GameEngine.setState((short) 26, (short) 25);
        display.setCurrent(this);
    }
    
    public void showConnectFailed() {
    	// Closes the controller with false here, while the lost-connection and opponent-left paths
    	// pass true.
    	game.closeController(false);
    	 clearCommands();
         addCommand(closeCommand);
         
         setTitle(Language.getText(15));
         // The text depends on the last StateThread result: -4 gives text 35, 55 gives texts 205
         // and 206 joined by a colon, and any other value gives text 36. Step 30 then returns to
         // step 50.
         if (StateThread.getLastResult() == -4) {
        	 setString(Language.getText(35));
         }  
       
         else if (StateThread.getLastResult() == 55) {
        	 setString(Language.getText(205) + ":" + Language.getText(206));
         }
         else
        	 setString(Language.getText(36));
         GameEngine.setState((short) 30, (short) 29);
         
         display.setCurrent(this);
    }
    
    public void showServerFailed() {
		// Drops the server reference before asking for garbage collection. A last result of -20
		// gives text 37 and any other value gives text 36. Step 35 returns to step 20.
		GameEngine.btServer = null;
        System.gc();
        
        clearCommands();
        addCommand(closeCommand);
        setTitle(Language.getText(15));
        if (StateThread.getLastResult() == -20) {
        	setString(Language.getText(37));
        }else 
			setString(Language.getText(36));
        	
        GameEngine.setState((short) 35, (short) 34);
       
        display.setCurrent(this);
    }
    
    /**
     * Does not call clearCommands, and makes a new errorCommand on each call. When Language is
     * loaded, the label comes from text 11; otherwise fixed English strings are used, because no
     * text can be read.
     */
    void showLoadStatus() {
    	 if (Language.getInstance().isLoaded()) {
          setTitle(Language.getText(15));
          setString(Language.getText(42));
          errorCommand = new Command(Language.getText(11), Command.OK, 2);
    	 }
    	 else {
    		 // Language texts are unavailable, so fall back to fixed English texts
    		 setTitle("Error");
    		 setString("Application could not be loaded");
    		 errorCommand = new Command("OK", Command.OK, 2);
    	 }
    		 
          addCommand(errorCommand);
          GameEngine.setState((short) 6, (short) 5);
        display.setCurrent(this);
    }
    
    void showConnectionLost() {
    	 // Closes the controller before the message. Step 99 returns to step 50 on close or ok.
    	 game.closeController(true);
         clearCommands();
         addCommand(closeCommand);
         setTitle(Language.getText(15));
         setString(Language.getText(83));
         GameEngine.setState((short) 99, (short) 98);
         display.setCurrent(this);
    }
    
    void showOpponentLeft() {
    	 // Same pattern as showConnectionLost, but step 101 returns to step 8.
    	 game.closeController(true);
         clearCommands();
         addCommand(closeCommand);
         setTitle(Language.getText(0));
         setString(Language.getText(94));
         GameEngine.setState((short) 101, (short) 100);
         display.setCurrent(this);
    }
    
    public void showSaveConfirm()
    {
        // Step 183: yesCommand goes on to step 184, and noCommand or okCommand goes back to step
        // 147. The alert is made current before the step changes here.
        clearCommands();
        addCommand(yesCommand);
        addCommand(noCommand);
        setTitle(Language.getText(168));
        setString(Language.getText(173));

        display.setCurrent(this);
        GameEngine.setState((short) 183, (short) 182);
    }
    
    public void showDeleteConfirm()
    {
        // Step 195: yesCommand goes to step 185, and noCommand or okCommand goes back to step 147.
        clearCommands();
        addCommand(yesCommand);
        addCommand(noCommand);
        setTitle(Language.getText(169));
        setString(Language.getText(174));

        display.setCurrent(this);
        GameEngine.setState((short) 195, (short) 194);
    }
    
    public void showDeleteAllConfirm()
    {
        // Step 199: yesCommand goes to step 188, and noCommand or okCommand goes back to step 147.
        clearCommands();
        addCommand(yesCommand);
        addCommand(noCommand);
        setTitle(Language.getText(170));
        setString(Language.getText(176));

        display.setCurrent(this);
        GameEngine.setState((short) 199, (short) 198);
    }
    
    /**
     * The caller's message comes first, with text 215 appended directly after it and no separator.
     * Step 201 drives the invalidFileIndex cycle.
     */
    public void showMessageWithSuffix(String message)
    {
        clearCommands();
        addCommand(yesCommand);
        addCommand(noCommand);
        setTitle(Language.getText(169));
        setString(message + Language.getText(215));
        
        display.setCurrent(this);
        // The message is taken from the caller and not from invalidFileIndex, so the caller must
        // build it for the current entry before each return to step 201.
        GameEngine.setState((short) 201, (short) 200);
    }
    
    /**
     * Step 204, reached from step 202, returns to step 138 on close or ok.
     */
    public void showErrorScreen()
    {
        setTitle(Language.getText(168));
        setString(Language.getText(171));
        clearCommands();
        addCommand(closeCommand);
        game.getDisplay().setCurrent(this);
        GameEngine.setState((short) 204, (short) 202);
    }
    
 /**
  * Step 211 returns to step 138 on close or ok.
  */
 public void showTooLarge()
    {
        setTitle(Language.getText(192));
        setString(Language.getText(190));
        clearCommands();
        addCommand(closeCommand);
        game.getDisplay().setCurrent(this);
        GameEngine.setState((short) 211, (short) 210);
    }
    
    /**
     * Removes only the three shared commands. okCommand, and errorCommand when one has been added,
     * stay on the alert. MIDP ignores the removal of a command that is not on the screen.
     */
    private void clearCommands() {
		removeCommand(closeCommand);
		removeCommand(yesCommand);
		removeCommand(noCommand);
	}
    
    /**
     * Any exception thrown while a case runs is caught and dropped here, so the alert stays on
     * screen. Any step change made before the exception stays in effect.
     */
    public void commandAction(Command cmd, Displayable displayable)
    {
        try {
        	// steps at or below -99 do not react to commands
        	if(GameEngine.currentStep <= -99)
        		return;
        	// Most cases show a message that closeCommand or okCommand dismisses. Cases with a
        	// choice treat yesCommand as agreement and noCommand or okCommand as refusal. Any
        	// command that a case does not test leaves the step unchanged.
        	switch (GameEngine.currentStep) {
        	case 6:
                // Only errorCommand from showLoadStatus ends the application; the other commands
                // are ignored at step 6.
                if (cmd == errorCommand)
                {
                     game.getMidlet().quit();
                }
                break;
            case 26:
                if (cmd == closeCommand || cmd == okCommand) {
                    GameEngine.setState((short) 20, (short) 26);
                }
                break;
            case 30:
                if (cmd == closeCommand || cmd == okCommand) {
                    GameEngine.setState((short) 50, (short) 30);
                }
                break;
            case 35:
                if (cmd == closeCommand || cmd == okCommand) {
                    GameEngine.setState((short) 20, (short) 35);
                }
                break;
            case 65:
                // Step 65 ignores every command, so only waitForFleet leaves it.
                if (cmd == okCommand) {
                }
                break;
            case 83:
                if (cmd == closeCommand || cmd == okCommand) {
                    GameEngine.setState((short) 54, (short) 83);
                }
                break;
            case 85:
                if (cmd == closeCommand || cmd == okCommand) {
                	// The turn value picks the board: 1 goes to step 68 and any other value goes
                	// to step 73. This is the same split that onContinueGame makes.
                	if (game.getController().getTurn() == 1)
                		GameEngine.setState((short) 68, (short) 85);
                	else GameEngine.setState((short) 73, (short) 85);
                	
                	game.getController().setState(GameController.STATE_READY);
                    display.setCurrent(game.getGameScreen());
                }
                break;
            case 87:
            	if(cmd == yesCommand) 
            	{
            		// Message type 9 carries the answer: true here, followed by a controller reset
            		// and step 54.
            		game.getController().sendMessage((byte) 9, new Boolean(true));
            		game.getController().reset();
            		GameEngine.setState((short) 54, (short) 87);
            	}
            	else if(cmd == noCommand || cmd == okCommand) {
            		// Sends false and resumes the game. Unlike case 85, this makes the game screen
            		// current before setting the controller ready.
            		game.getController().sendMessage((byte) 9, new Boolean(false));
            		if (game.getController().getTurn() == 1)
            			GameEngine.setState((short) 68, (short) 87);
            		else 
            			GameEngine.setState((short) 73, (short) 87);
            		
            		display.setCurrent(game.getGameScreen());
            		game.getController().setState(GameController.STATE_READY);
            	}
            	break;
            case 99:
            	 if (cmd == closeCommand || cmd == okCommand) {
            		 GameEngine.setState((short) 50, (short) 99);
            	 }
            break;
            case 101:
            	if (cmd == closeCommand || cmd == okCommand) {
            		GameEngine.setState((short) 8, (short) 101);
                }
            	break;
            case 142:
            	if (cmd == okCommand || cmd == closeCommand)
            		GameEngine.setState((short) 107, (short) 142);
            	break;
            case 158:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 155, (short) 158);
            	break;
            case 162:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 138, (short) 162);
            	break;
            case 164:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 138, (short) 164);
            	break;
            case 166:
            	if (cmd == yesCommand)
            	{
            		GameEngine.setState((short) 159, (short) 166);
            	}
            	else if (cmd == noCommand || cmd == okCommand)
            	{
            		// Refusing empties the phone, subject and message fields of GameMenuForm
            		// before step 163, so the next entry starts blank. Case 245 does the same
            		// before step 248.
            		GameMenuForm.phoneField.setString("");
            		GameMenuForm.subjectField.setString("");
            		GameMenuForm.messageField.setString("");
            		GameEngine.setState((short) 163, (short) 166);
            	}
            	break;
            case 168:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 155, (short) 168);
            	break;
            case 183:
            	if (cmd == okCommand || cmd == noCommand)
            	{
            		GameEngine.setState((short) 147, (short) 183);
            	}
            	else if (cmd == yesCommand)
            	{
            		GameEngine.setState((short) 184, (short) 183);
            	}
            	break;
            case 192:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 138, (short) 192);
            	break;
            case 195:
            	if (cmd == okCommand || cmd == noCommand)
            	{
            		GameEngine.setState((short) 147, (short) 195);
            	}
            	else if (cmd == yesCommand)
            	{
            		GameEngine.setState((short) 185, (short) 195);
            	}
            	break;
            case 199:
            	if (cmd == okCommand || cmd == noCommand)
            	{
            		GameEngine.setState((short) 147, (short) 199);
            	}
            	else if (cmd == yesCommand)
            	{
            		GameEngine.setState((short) 188, (short) 199);
            	}
            	break;
            case 201:
            	if (cmd == noCommand)
            	{
            		// A next entry exists while invalidFileIndex <= size - 2. Example with 3 entries: No
            		// at 0 or 1 advances to 1 or 2 and returns to step 200; No at 2 resets to 0
            		// and goes to 107. With an empty list, size - 2 is -2, so No resets at once.
            		if (invalidFileIndex <= game.screenshots.invalidFiles.size() - 2)
            		{
            			invalidFileIndex ++;
            			GameEngine.setState((short) 200, (short) 201);
            		}
            		else 
            		{
            			invalidFileIndex = 0;
            			GameEngine.setState((short) 107, (short) 201);
            		}
            	}
            	// Deletes the entry at the current index first. The same advance-or-reset rule as
            	// No then runs against the list size after the deletion call.
            	if (cmd == yesCommand)
            	{
            		game.screenshots.deleteScreenshot((String)game.screenshots.invalidFiles.elementAt(invalidFileIndex));
            		if (invalidFileIndex <= game.screenshots.invalidFiles.size() - 2)
            		{
            			invalidFileIndex ++;
            			GameEngine.setState((short) 200, (short) 201);
            		}
            		else 
            		{
            			invalidFileIndex = 0;
            			GameEngine.setState((short) 107, (short) 201);
            		}
            	}	
            	
            	break;
            case 204:
            	if (cmd == closeCommand || cmd == okCommand)
            	{
            		GameEngine.setState((short) 138, (short) 204);
            	}
            	break;
            case 211:
            	if (cmd == okCommand || cmd == closeCommand)
            	{
            		GameEngine.setState((short) 138, (short) 211);
            	}
            	break;
            case 224:
            	if (cmd == closeCommand || cmd == okCommand)
            	{
            		// onlineMode picks the next step: true goes to step 217 and false goes to step
            		// 118.
            		if (GameEngine.onlineMode)
            			GameEngine.setState((short) 217, (short) 224);
            		else GameEngine.setState((short) 118, (short) 224);
            	}
            	break;
            case 228:
            	if (cmd == yesCommand)
            	{
            		GameEngine.setState((short) 229, (short) 228);
            	}
            	else if (cmd == noCommand || cmd == okCommand)
            	{
            		// On refusal, onlineMode picks the next step: true goes to step 217 and false
            		// goes to step 8. Case 234 uses the same split for its close.
            		if (GameEngine.onlineMode)
            			GameEngine.setState((short) 217, (short) 228);
            		else GameEngine.setState((short) 8, (short) 228);
            	}
            	break;
            case 234:
            	if (cmd == closeCommand || cmd == okCommand)
            	{
            		if (GameEngine.onlineMode)
            			GameEngine.setState((short) 217, (short) 234);
            		else GameEngine.setState((short) 8, (short) 234);
            	}
            	break;
            case 236:
            	if (cmd == yesCommand)
            	{
            		// onlineMode is set to true before step 219 runs; case 258 sets it to false
            		// before the same step.
            		GameEngine.onlineMode = true;
            		GameEngine.setState((short) 219, (short) 236);
            	}
            	else if (cmd == noCommand || cmd == okCommand)
            	{
            		GameEngine.setState((short) 217, (short) 236);
            	}
            	break;
            case 245:
            	if (cmd == yesCommand)
            	{
            		GameEngine.setState((short) 241, (short) 245);
            	}
            	else if (cmd == noCommand || cmd == okCommand)
            	{
            		GameMenuForm.phoneField.setString("");
            		GameMenuForm.subjectField.setString("");
            		GameMenuForm.messageField.setString("");
            		GameEngine.setState((short) 248, (short) 245);
            	}
            	break;
            case 246:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 8, (short) 246);
            	break;
            case 249:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 217, (short) 249);
            	break;
            case 251:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 217, (short) 251);
            	break;
            case 258:
            	if (cmd == yesCommand)
            	{
            		GameEngine.onlineMode = false;
            		GameEngine.setState((short) 219, (short) 258);
            	}
            	else if (cmd == noCommand || cmd == okCommand)
            	{
            		GameEngine.setState((short) 118, (short) 258);
            	}
            	break;
            case 260:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 239, (short) 260);
            	break;
            case 262:
            	if (cmd == closeCommand || cmd == okCommand)
            	{
            		// Empties the shared input field before step 215. Case 271 does the same
            		// before step 252, and case 300 before its return.
            		GameMenuForm.inputField.setString("");
            		GameEngine.setState((short) 215, (short) 262);
            	}
            	break;
            case 264:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 8, (short) 264);
            	break;
            case 269:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 239, (short) 269);
            	break;
            case 271:
            	if (cmd == closeCommand || cmd == okCommand)
            	{
            		GameMenuForm.inputField.setString("");
            		GameEngine.setState((short) 252, (short) 271);
            	}
            	break;
            case 273:
            	if (cmd == yesCommand)
            	{
            		GameEngine.setState((short) 295, (short) 273);
            	}
            	else if (cmd == noCommand || cmd == okCommand)
            	{
            		GameEngine.setState((short) 215, (short) 273);
            	}
            	break;
            case 283:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 239, (short) 283);
            	break;
            case 285:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 8, (short) 285);
            	break;
            case 289:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 138, (short) 289);
            	break;
            case 290:
            	if (cmd == closeCommand || cmd == okCommand)
            		GameEngine.setState((short) 107, (short) 290);
            	break;
            case 300:
            	if (cmd == closeCommand || cmd == okCommand)
            	{
        			GameMenuForm.inputField.setString("");
        			// Goes back to whatever step GameEngine.returnStep holds, so the code that
        			// shows step 300 must set returnStep first.
        			GameEngine.setState(GameEngine.returnStep, (short) 300);
            	}
        		break;
            default:
            	break;
        	}
        	
        }
        catch (Exception e) {
        	}
        
    }

    /**
     * Step 142 returns to step 107 on close or ok. Any exception while building or showing the
     * alert is caught and dropped here.
     */
    public void showNoScreenshots()
    {
        try {
        setTitle(Language.getText(192));
        setString(Language.getText(210));

        clearCommands();
        addCommand(closeCommand);
        game.getDisplay().setCurrent(this);
        GameEngine.setState((short) 142, (short) 141);
        }
        catch (Exception e) {}
    }
}
