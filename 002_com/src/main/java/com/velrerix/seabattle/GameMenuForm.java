/*
 * Drives the game's non-canvas screens from one reused Form. Each show method wipes the items and
 * the custom commands, builds a screen from localized texts and shared items, passes a pair of
 * step numbers to GameEngine.setState and makes the form current. commandAction then branches on
 * GameEngine.currentStep to decide where each command leads, so the step a screen sets and the
 * case that handles it must agree. Background jobs follow a start/check pattern: a start method
 * calls worker.begin and sets a step, and the matching check method polls worker.reset until it
 * returns a non-negative status. The static fields keep the name, message, phone and subject text
 * between screens, and fileSize carries the estimated message size from the size screens to the
 * save check.
 */
package com.velrerix.seabattle;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;

import com.velrerix.framework.bt.BluetoothClient;
import com.velrerix.framework.utils.Language;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Listens both to form commands and to item commands, the latter only from the picture and message
 * items built in showPicture.
 */
public class GameMenuForm extends Form implements CommandListener, ItemCommandListener {
	
	/**
	 * Source of the display, the worker, the game controller and the other screens used
	 * throughout.
	 */
	private GameEngine app;
	
	/**
	 * Command fields typed as the vendor Command subclass take a key icon in their constructor;
	 * the javax ones below are plain MIDP commands.
	 */
	private Command okCommand;	
	private Command actionCommand;
	private Command startCommand;
		
	private Command yesCommand; 
		
	private Command saveCommand;
	private Command submitCommand;
	
	private javax.microedition.lcdui.Command backCommand;
	private javax.microedition.lcdui.Command cancelCommand;
	private javax.microedition.lcdui.Command helpCommand;
	private javax.microedition.lcdui.Command deleteCommand;
	private javax.microedition.lcdui.Command browseCommand;	
	private javax.microedition.lcdui.Command editCommand;
	private javax.microedition.lcdui.Command optionsCommand;
	private javax.microedition.lcdui.Command aboutCommand;
	
	private Spacer topSpacer;
	private Spacer spacer;
	private Spacer midSpacer;
	private Spacer lowerSpacer;
	private Spacer bottomSpacer;
	
	private Spacer footerSpacer;
	/**
	 * Shared name entry field, at most 12 characters, reused by the score entry, score board, name
	 * edit and new name screens; showHighScores reads its current text back.
	 */
	public static TextField inputField; 
	
	private StringItem entry1;
	private StringItem entry2; 
	private StringItem entry3;
	private StringItem entry4;
	/**
	 * Shared score display; its text is set from the local player score or HighScoreStore.score
	 * depending on the screen, and showHighScores reads it back.
	 */
	public static  StringItem scoreItem;	
	private Display display;	
	private GameWorker worker;
	private Font font;	
	
	/**
	 * Last picture loaded by showPicture; showPreview shows it again without reloading.
	 */
	public static Image image;
	/**
	 * Item built by showPicture; showPreview strips its commands and then replaces it, so
	 * showPicture with a non-null path must run before showPreview.
	 */
	private static ImageItem imageItem;
	/**
	 * Message text for the outgoing picture, at most 50 characters; its part length is added to
	 * fileSize in showFileSize.
	 */
	public static TextField messageField;

	public static TextField phoneField;
	public static TextField subjectField;
	
	private StringItem sizeItem;
			
	/**
	 * Holds the message text captured when save is pressed on the picture item at step 154;
	 * showSelectedFile measures its part length.
	 */
	private String fileName = null;

	/**
	 * Both set by showSelectedFile: the file taken from the browser list and the folder parsed
	 * from its info string.
	 */
	public String selectedFolder = null;
	public String selectedFile = null;
		
	/**
	 * Estimated message size in bytes; commandAction cases 156 and 240 reject a save when it
	 * exceeds 43008.
	 */
	public long fileSize;	
	
	/**
	 * Builds every command and item once; the show methods only rearrange them, so no screen
	 * creates its own copies except the plain StringItems and ImageItems. The static fields are
	 * reassigned on each construction.
	 */
	public GameMenuForm(GameEngine midlet){		
		// A null title; each show method sets its own.
		super(null);
		
		this.app = midlet;
		display = app.getDisplay();
		worker = app.getWorker();		

		topSpacer = new Spacer(10, 5);
		footerSpacer = new Spacer(10, 5);
		spacer = new Spacer(30, 30);
		midSpacer = new Spacer(30, 30);
		lowerSpacer = new Spacer(30, 30);
		bottomSpacer = new Spacer(0, 30);
		
		yesCommand = new Command(Language.getText(12), Command.OK, 1, GameEngine.centerKeyIcon);
		okCommand = new Command(Language.getText(11), Command.OK, 1, GameEngine.centerKeyIcon);
		backCommand = new javax.microedition.lcdui.Command(Language.getText(13), Command.OK, 2);
		// Empty label with BACK type; it is the only command added here and clearCommands never
		// removes it, so it stays on every screen.
		cancelCommand = new javax.microedition.lcdui.Command("", Command.BACK, 2);
		
		startCommand = new Command(Language.getText(24), Command.CANCEL, 1, GameEngine.centerKeyIcon);
		actionCommand = new Command(Language.getText(40), Command.OK, GameEngine.centerKeyIcon);
		
		helpCommand = new javax.microedition.lcdui.Command(Language.getText(41), Command.SCREEN, 1);
		deleteCommand = new javax.microedition.lcdui.Command(Language.getText(127), Command.SCREEN, 3);
		browseCommand = new javax.microedition.lcdui.Command(Language.getText(97), Command.SCREEN, 2);
		
		saveCommand = new Command(Language.getText(129), Command.SCREEN, 1, GameEngine.centerKeyIcon);
		submitCommand = new Command(Language.getText(133), Command.SCREEN, 1, GameEngine.centerKeyIcon);
		editCommand = new javax.microedition.lcdui.Command(Language.getText(217), Command.SCREEN, 2);
		optionsCommand = new javax.microedition.lcdui.Command(Language.getText(4), Command.SCREEN, 4);
		
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		entry1 = new StringItem("", "");
		entry2 = new StringItem("", "");
		entry3 = new StringItem("", "");
		entry4 = new StringItem("", "");		
		scoreItem = new StringItem(Language.getText(113), "");
		inputField = new TextField("", "", 12, TextField.ANY);
		messageField = new TextField(Language.getText(179), "", 50, TextField.ANY);	
		sizeItem  = new StringItem(Language.getText(166), " ");		
		phoneField = new TextField(Language.getText(181), "", 25, TextField.PHONENUMBER);
		subjectField = new TextField(Language.getText(180), "", 25, TextField.ANY);
		
		// Registering the form as its own listener routes all its commands to commandAction below.
		addCommand(cancelCommand);
		setCommandListener(this);
		
	}
	
	public void showVersionMismatch(){
		
		deleteAll();			
		setTitle(Language.getText(0));
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.appIcon);		
		append(topSpacer);
	
		appendRankItem();			
		
		append(footerSpacer);	
		
		appendStaticItem(new StringItem(null, Language.getText(205) + ":" + Language.getText(206)));		
		
		clearCommands();
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		
		// Case 287 in commandAction handles OK or cancel from this screen and moves on to step 20.
		GameEngine.setState((short) 287, (short) 286);
		
		display.setCurrent(this);				
	}
	
	public void showPlayerInfo(){
		
		deleteAll();
		
		clearCommands();		
		setTitle(Language.getText(0));
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.appIcon);		
		append(topSpacer);
	
		appendRankItem();			
		
		append(footerSpacer);		
		
		// The remote player must be set, since its name is read here.
		append(Language.getText(39) + app.getController().remotePlayer.getName());
		append(Language.getText(100));
				
		addCommand(yesCommand);
		addCommand(backCommand);
		
		// Case 125 in commandAction handles this screen: yes sets the controller's connected flag
		// and back clears it, and both go to step 46.
		GameEngine.setState((short) 125, (short) 124);		
		
		display.setCurrent(this);				
	}
	
	
	public void showHelp(){
		
		deleteAll();
		setTitle(Language.getText(4));
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.helpIcon);					
		append(Language.getText(26));		
		append(Language.getText(25));		
		append(Language.getText(27));					
		append(Language.getText(28));			
	
		clearCommands();
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		
		// The same OK/cancel handling in commandAction covers this screen (step 13) and the about
		// screen (step 15).
		GameEngine.setState((short) 13, (short) 12);		
		
		display.setCurrent(this);
	}
	
	public void showRules(){
		
		deleteAll();
		setTitle(Language.getText(4));
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.helpIcon);
		append(Language.getText(28));
		append(Language.getText(29));
		append(Language.getText(30));
		append(Language.getText(31));
		append(Language.getText(32));
		append(Language.getText(33));	
		
		clearCommands();
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		
		// Case 298 moves to step 50 on OK or cancel.
		GameEngine.setState((short) 298, (short) 297);		
		
		display.setCurrent(this);
		
	}	
	
	public void showInstructions(){
	
		deleteAll();
		setTitle(Language.getText(4));
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.helpIcon);
		append(topSpacer);
		append(Language.getText(47));
		append(Language.getText(49));
		append(Language.getText(50));
		append(Language.getText(51));
		append(Language.getText(52));
		append(Language.getText(53));
		append(Language.getText(54));
		append(midSpacer);
		append(Language.getText(48));
		append(lowerSpacer);
		append(Language.getText(55));
		append(Language.getText(56));
		append(Language.getText(57));
		append(Language.getText(58));
	
		clearCommands();
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		
		// Case 91 returns to step 88 on OK or cancel.
		GameEngine.setState((short) 91, (short) 90);		
		
		display.setCurrent(this);
	}	

	public void showControls(){
		
		deleteAll();
		setTitle(Language.getText(4));
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.helpIcon);
		append(Language.getText(63));				
		append(Language.getText(64));
		append(Language.getText(65));
		append(Language.getText(66));
		append(Language.getText(68));
		append(Language.getText(67));
		append(Language.getText(69));
		append(Language.getText(70));
		
		clearCommands();
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		
		// Case 111 returns to step 107 on OK or cancel.
		GameEngine.setState((short) 111, (short) 110);		
		
		display.setCurrent(this);
	}	
	
	public void showEnemyFleetReady(){
		
		deleteAll();			
		setTitle(Language.getText(0));
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.appIcon);		
		append(topSpacer);
	
		appendRankItem();
		
		append(footerSpacer);			
		
		appendStaticItem(new StringItem(null, Language.getText(104)));		
		
		clearCommands();
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		
		// Case 58 moves to step 59 on OK or cancel.
		GameEngine.setState((short) 58, (short) 56);		
		
		display.setCurrent(this);		
	}
	
	/**
	 * Unlike the other screens, the caller chooses the step pair; commandAction only has yes/back
	 * handling for the steps 95, 96, 97 and 113.
	 */
	public void showQuitConfirm(short state1, short state2){
		
		deleteAll();
		clearCommands();
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.quitIcon);
		setTitle(Language.getText(6));
		appendRankItem();
		appendStaticItem(new StringItem(null, Language.getText(92)));
		addCommand(yesCommand);
		addCommand(backCommand);
		addCommand(cancelCommand);
		GameEngine.setState(state1, state2);		
		display.setCurrent(this);		
	}
	
	/**
	 * Shows the controller's current rank as one of the shared rank items.
	 */
	public void appendRankItem(){
		
		// Ranks 0 and 1 pick their own rank item. Rank 2 and any other value show the admiral
		// item.
		switch(app.getController().getRank()){
			
			case 0:
				appendStaticItem(GameEngine.captainItem);
				break;
			case 1:
				appendStaticItem(GameEngine.commodoreItem);
				break;
			case 2:
				appendStaticItem(GameEngine.admiralItem);
				break;
			default:
				appendStaticItem(GameEngine.admiralItem);	
				break;					
		}
	}
	
	public void showRestartConfirm(){
		
		deleteAll();
		clearCommands();
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.restartIcon);
		setTitle(Language.getText(61));		
		appendRankItem();
		appendStaticItem(new StringItem(null, Language.getText(62)));		
		addCommand(yesCommand);
		addCommand(backCommand);
		addCommand(cancelCommand);
		// Case 117 decides between a remote restart and a local reset on yes.
		GameEngine.setState((short) 117, (short) 116);		
		display.setCurrent(this);
	}
	
	public void showWarning(){		
		deleteAll();		
		clearCommands();		
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.quitIcon);
		setTitle(Language.getText(6));		
		appendRankItem();
		appendStaticItem(new StringItem(null, Language.getText(92)));	
		addCommand(yesCommand);
		addCommand(backCommand);
		addCommand(cancelCommand);
		// Case 113 closes the controller on yes; back returns to step 107 or to the previous step.
		GameEngine.setState((short) 113, (short) 112);		
		display.setCurrent(this);	
	}
	
	/**
	 * Always shows the admiral item, not the player's rank, and yes in case 19 quits the MIDlet.
	 */
	public void showExitConfirm(){		
		deleteAll();		
		clearCommands();		
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.quitIcon);
		setTitle(Language.getText(6));		
		appendStaticItem(GameEngine.admiralItem);
		appendStaticItem(new StringItem(null, Language.getText(43)));
		addCommand(yesCommand);
		addCommand(backCommand);
		addCommand(cancelCommand);
		GameEngine.setState((short) 19, (short) 18);		
		display.setCurrent(this);	
	}
	
	public void showResetConfirm(){		
		deleteAll();		
		clearCommands();		
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.settingsIcon);
		setTitle(Language.getText(46));		
		appendRankItem();
		appendStaticItem(new StringItem(null, Language.getText(137)));
		addCommand(yesCommand);
		addCommand(backCommand);
		addCommand(cancelCommand);
		// Case 104 resets the first panel on yes before going to step 59.
		GameEngine.setState((short) 104, (short) 103);		
		display.setCurrent(this);	
	}

	public void showNotice(){		
		deleteAll();		
		clearCommands();		
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.appIcon);
		setTitle(Language.getText(0));		
		appendRankItem();
		appendStaticItem(new StringItem(null, Language.getText(84)));		
		addCommand(okCommand);
		addCommand(cancelCommand);
		GameEngine.setState((short) 67, (short) 66);
		// Starts the timer that autoAdvance compares against.
		GameEngine.markStartTime();
		display.setCurrent(this);		
	}
	
	/**
	 * Leaves the notice screen on its own once more than 2000 ms have passed since showNotice,
	 * picking step 68 or 71 by the starting turn just as case 67 does for a key press. It checks
	 * no step itself, so the caller must only call it while the notice is up.
	 */
	public void autoAdvance(){		
		if (GameEngine.elapsedMillis() > 2000L){
			display.setCurrent(app.getGameScreen());
			if (app.getController().getStartingTurn() == 1){				
				GameEngine.setState((short) 68, (short) 67);
			}
			else{
				GameEngine.setState((short) 71, (short) 67);
			}
		}		
	}	
	
	public void showAboutUs(){
		
		deleteAll();
		clearCommands();
		setTitle(Language.getText(5));
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.aboutIcon);
				
		// The about image is built once and cached in GameEngine.blankImage; later calls reuse it.
		if (GameEngine.blankImage == null){ 			
			String version = app.getMidlet().getAppProperty("MIDlet-Version");
			
			// The part from "LG" onward is dropped, so "1.2LG" becomes "1.2"; without "LG" the
			// version is kept whole.
			int idx = version.indexOf("LG");
			
			if (idx != -1){
				version = version.substring(0, idx);
			}
			
			try{
				GameEngine.blankImage = Image.createImage("/res/aboutus.png");							
			}catch(Exception e){}
			int h = GameEngine.blankImage.getHeight();
			int w = GameEngine.blankImage.getWidth();
			
			// The copy is 10 pixels taller than the source so the version line drawn at y = h fits
			// below the picture.
			Image newImg = Image.createImage(w, h + 10);			
			Graphics g = newImg.getGraphics();
			g.drawImage(GameEngine.blankImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0, 0, 255);
			g.setFont(font);			
			// Anchor 0 counts as top-left in MIDP; for a 120 pixel wide image the text starts at x
			// = 25.
			g.drawString("Ver. " + version, (w/2) - 35, h, 0);
			GameEngine.blankImage = newImg;					
		}
		
		appendStaticItem(new ImageItem(null, GameEngine.blankImage, Item.LAYOUT_DEFAULT, Language.getText(5)));
		addCommand(okCommand);
		addCommand(cancelCommand);
		// Case 15 shares the OK/cancel handling with the help screen.
		GameEngine.setState((short) 15, (short) 14);
		display.setCurrent(this);		
	}	
	
	public void showScoreEntry(){
				
		clearCommands();
		deleteAll();		
		
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.highscoreIcon);
		setTitle(Language.getText(120));		
		
		scoreItem.setLabel(Language.getText(113));
		scoreItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Shows the local player's score from the game just played, not the stored high score.
		scoreItem.setText(String.valueOf(app.getController().localPlayer.score));
		append(scoreItem);
		append(spacer);
		
		inputField.setLabel(Language.getText(112));
		append(inputField);
		
		display.setCurrentItem(inputField);				
		
		addCommand(submitCommand);		
		setCommandListener(this);

		display.setCurrent(this);
		
		// Case 253 checks the name on submit and returns to step 118 on cancel.
		GameEngine.setState((short) 253, (short) 252);
			
	}
	
	public void showWaitingForJoin(){
		
		clearCommands();
		deleteAll();		
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.bluetoothIcon);		
		setTitle(Language.getText(16));
		appendRankItem();	
		append(Language.getText(103));
		addCommand(cancelCommand);
		addCommand(startCommand);
		GameEngine.setState((short) 39, (short) 38);
		display.setCurrent(this);
	}
	
	/**
	 * Sets no step itself; its edit, save and options commands are matched in case 216 of
	 * commandAction, where save checks the name for blank or newline.
	 */
	public void showScoreBoard(){
		
		deleteAll();
		clearCommands();
		display.setCurrent(this);		
		
		addCommand(editCommand);
		addCommand(saveCommand);
		addCommand(optionsCommand);
				
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.highscoreIcon);
		setTitle(Language.getText(120));
		
		inputField.setLabel(Language.getText(112));		
		scoreItem.setLabel(Language.getText(113));
		scoreItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The score board and name edit screens show the stored high score rather than the last
		// game's score.
		scoreItem.setText(String.valueOf(HighScoreStore.score));
		append(scoreItem);		
		append(spacer);
		append(inputField);
		display.setCurrentItem(inputField);	
	}
	
	public void showNameEdit(){
		
		deleteAll();
		clearCommands();
		display.setCurrent(this);
		addCommand(saveCommand);
		setCommandListener(this);
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.highscoreIcon);
		setTitle(Language.getText(120));
		append(topSpacer);
		inputField.setLabel(Language.getText(112));
		// Prefills the field with the stored player name so the user edits rather than retypes it.
		inputField.setString(ScoreRecord.playerName);
		append(inputField);
		scoreItem.setLabel(Language.getText(113));
		scoreItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		scoreItem.setText(String.valueOf(HighScoreStore.score));
		append(scoreItem);
	}
	
	public void showNewNameEntry(){
		
		deleteAll();
		clearCommands();
		display.setCurrent(this);		
		addCommand(okCommand);
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.highscoreIcon);
		setTitle(Language.getText(120));
		append(Language.getText(114));		
		append(Language.getText(115));
		// Starts empty; case 232 rejects a blank name or one containing a newline when OK is
		// pressed.
		inputField.setString("");
		append(inputField);
		display.setCurrentItem(inputField);
		
	}	
	
	public void showHighScores(){
		
		// The array must hold at least nine entries: names at 0 to 3, their scores at 4 to 7, and
		// a label at 8.
		String[] highScores = app.getMmsSender().loadHighScores(ScoreRecord.recordName);
		
		deleteAll();
		clearCommands();
		display.setCurrent(this);
		addCommand(okCommand);
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.highscoreIcon);
		setTitle(Language.getText(120));
		append(Language.getText(118));		
				
		// Each row forces a line break after it so the four entries stack vertically.
		entry1.setText("1. " + highScores[0] + " :" + highScores[4]);
		entry1.setLayout(Item.LAYOUT_NEWLINE_AFTER);		
		append(entry1);
		
		entry2.setText("2. " + highScores[1] + " :" + highScores[5]); 
		entry2.setLayout(Item.LAYOUT_NEWLINE_AFTER);   
		append(entry2);		
		
		entry3.setText("3. " + highScores[2] + " :" + highScores[6]);
		entry3.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		append(entry3);
		
		entry4.setText("4. " + highScores[3] + " :" + highScores[7]);
		entry4.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		append(entry4);
		
		append(Language.getText(198));
		append(spacer);
		// The last row combines the label with whatever the shared name field and score item
		// currently hold, so they must already be filled by an earlier screen.
		append(new StringItem(highScores[8] + " " + inputField.getString() + " :" + scoreItem.getText(), ""));	
		
		
	}
	
	public void showScoreHelp(){
		deleteAll();
		clearCommands();
		display.setCurrent(this);
		addCommand(okCommand);
		setTitle(Language.getText(4));
		append(topSpacer);
		append(Language.getText(203));				
	}	
	
	public void showPicture(String path){
		
		deleteAll();	
		clearCommands();	
		
		// Only steps 153 and 237 change the headline icon; any other step keeps the previous icon.
		switch (GameEngine.currentStep) {
		
		case 153:			
			com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.showFriendIcon);
			break;			
		case 237:			
			com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.highscoreIcon);
			break;		
		default:
			break;
		}		
		// Any exception while loading ends the method through the empty catch, leaving the form
		// with what was appended so far and not made current.
		try {	
			setTitle(Language.getText(163));
			// The message field is shown even without a picture, so a text-only screen results
			// when path is null.
			append(messageField);
			
			if (path != null) {								
				// At step 153 the image comes from the screenshots. Otherwise, paths starting with
				// "/res/" are loaded from the application JAR and any other path from the file
				// system.
				if (GameEngine.currentStep == 153) {
					image = Image.createImage(app.screenshots.loadThumbnail(path, 1));										
				} else {					
					if (path.startsWith("/res/")) {
						image = Image.createImage(path);						
					} else {
						image = com.siemens.mp.lcdui.Image.createImageFromFile(path, 130, 130);
					}
				}
								
				imageItem = new ImageItem(Language.getText(178), image, Item.LAYOUT_DEFAULT, " ");
				imageItem.setLabel(Language.getText(178));				
				append(imageItem);
				
				// Delete and save on the picture are handled by the item commandAction; browse is
				// offered only at step 237.
				imageItem.addCommand(deleteCommand);
				imageItem.addCommand(saveCommand);
				
				if (GameEngine.currentStep == 237) {			
					imageItem.addCommand(browseCommand);		
				}			
				
				imageItem.setItemCommandListener(this);
			}
			
			// Save on the message field goes to the same item commandAction as save on the
			// picture.
			messageField.addCommand(saveCommand);
			messageField.setItemCommandListener(this);			
			
			display.setCurrentItem(messageField);
			display.setCurrent(this);
		
		} catch (Exception e) {}
	}

	public void showFileSize(){
		
		deleteAll();	
		clearCommands();		
		// The estimate is the picture size plus the encoded length of the message text.
		int optionsSize = app.getMmsSender().getPartLength(messageField.getString());	
		String settings = app.getHighScores().getSelectedFile();
		
		// Pictures from the application JAR count as a fixed 7873 bytes; others are measured on
		// the file system. For a 20000 byte file and a 150 byte message part, fileSize becomes
		// 20150.
		if (settings.startsWith("/res/")){
			fileSize = 7873;
		}
		else{			
			fileSize = getFileSize(settings);
		}
		
		fileSize += optionsSize;					
		
		sizeItem.setText(String.valueOf(fileSize) + " bytes");			
			
		scoreItem.setLabel(Language.getText(113));
		scoreItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		scoreItem.setText(new Integer(HighScoreStore.score).toString());			
		
		setTitle(Language.getText(129));
		
		append(subjectField);
		append(phoneField);					
		append(sizeItem);					
				
		display.setCurrent(this);
		addCommand(saveCommand);		
		// Puts focus on the phone field, the one that cases 156 and 240 validate first on save.
		display.setCurrentItem(phoneField);
		
	}
	
	public long getFileSize(String filePath){
		
		FileConnection connection = null;
		long fileSize = 0;
		
		try{
			
			connection = (FileConnection)Connector.open("file:///" + filePath);
			fileSize = connection.fileSize();				
			connection.close();
			
		}catch(Exception e){ e.printStackTrace(); }	
		
		return fileSize;
	}	
	
	public void showPreview(){
		
		deleteAll();	
		clearCommands();				
		
		// Strips commands from the old items before imageItem is replaced, so the preview screen
		// carries only OK.
		messageField.removeCommand(saveCommand);		
		imageItem.removeCommand(saveCommand);
		imageItem.removeCommand(deleteCommand);
		
		setTitle(Language.getText(127));
		imageItem = new ImageItem("", image, Item.LAYOUT_DEFAULT, "");
		append(imageItem);
		append(bottomSpacer);
		
		// The message line is added only when text was entered.
		if (!messageField.getString().equals("")){
						
			append(messageField.getString());
		}
		
		addCommand(okCommand);		
	}
	
	public void startMmsSend(){
		
		// The game screen is shown while the worker runs; checkMmsSend polls for the outcome.
		display.setCurrent(app.getGameScreen());
				
		// The second setState is only tried when the worker begins and the first returns false.
		if (worker.begin() && !GameEngine.setState((short) 242, (short) 241)){			
			GameEngine.setState((short) 160, (short) 159);
		}
	}
	
	public void checkMmsSend(){
		
		byte status = worker.reset();
		
		// reset returns a negative value while no job has ended. Statuses 4 and 5 clear all three
		// input fields before their state changes, and status 3 moves to step 100.
		if (status > -1){
			if (status == 4){												
				subjectField.setString("");
				messageField.setString("");
				phoneField.setString("");
				
				// Each outcome first tries the pair for step 242 and then the pair for step 160,
				// the two steps startMmsSend can have set.
				if (!GameEngine.setState((short) 8, (short) 242)){
					GameEngine.setState((short) 138, (short) 160);
				}				
			}else if (status == 5){				
				phoneField.setString("");
				subjectField.setString("");
				messageField.setString("");
				
				if(!GameEngine.setState((short) 250, (short) 242)){
					GameEngine.setState((short) 192, (short) 160);
				}
			}
			
			// Status 3 is checked separately from 4 and 5, and hands the move to step 100 to the
			// controller instead of setting the step here.
			if (status == 3){
				app.getController().moveWhenIdle((short) 100);				
			}
		}		
	}
	
	public void startSaveScore(){
		
		// The step changes only when the worker accepts the job; otherwise nothing happens.
		if (worker.begin()){			
			GameEngine.setState((short) 255, (short) 254);			
		}
	}
	
	public void checkSaveScore(){
		
		byte status = worker.reset();
		
		if (status > -1){			
			if (status == 4){				
				// A null remote player also fails instanceof, so a local game or one without an
				// opponent goes to step 257, and a remote one to step 118.
				if (!(app.getController().remotePlayer instanceof RemotePlayer)){
					GameEngine.setState((short) 257, (short) 255);					
				}else{
					GameEngine.setState((short) 118, (short) 255);
				}
			}else if (status == 5){
				// Both failure status 5 paths, here and in checkClearScore, lead to step 284.
				GameEngine.setState((short) 284, (short) 255);				
			}			
		}	
	}
	
	public void startClearScore(){	

		if (worker.begin()){
			// checkClearScore then moves to step 212 on status 4 or step 284 on status 5.
			GameEngine.setState((short) 214, (short) 295);
		}				
	}
	
	public void checkClearScore(){
		
		byte status = worker.reset();			
		
		if(status > -1) {				
			
			if(status == 4){				
				GameEngine.setState((short) 212, (short) 214);								
			}
			else if (status == 5){				
				GameEngine.setState((short) 284, (short) 214);				
			}			
		}			
	}	
	
	public void showSelectedFile(){
		
		deleteAll();		
		clearCommands();		
		
		try{
			
			// Takes the entry highlighted in the file browser; a cast or index failure falls into
			// the empty catch.
			selectedFile = (String)FileBrowserScreen.items.elementAt(FileBrowserScreen.selectedIndex);					
			
			String info = app.screenshots.getFileInfo(selectedFile);
						
			// The info string is split on "#", and each field starts two characters after its "#".
			// For "a.jpg##/0:/Pictures/##2048##...", selectedFolder is "/0:/Pictures/", size 2048.
			int idx1 = info.indexOf("#")+2;							
			
			int idx2 = info.indexOf("#", idx1)+2;							
			
			int idx3 = info.indexOf("#", idx2);	
			
			selectedFolder = info.substring(idx1, idx2-2);				
			
			// parseInt throws on a non-numeric field, and the catch then leaves the form cleared
			// and not made current.
			fileSize = Integer.parseInt(info.substring(idx2, idx3));									
			
			// The message part length is added to the file size the same way as in showFileSize.
			int optionsSize = app.mmsSender.getPartLength(fileName);							
			
			fileSize += optionsSize;							
			
			sizeItem.setText(String.valueOf(fileSize) + " bytes");			
				
			addCommand(saveCommand);
			
			setTitle(Language.getText(129));	
			
			append(subjectField);
			append(phoneField);					
			append(sizeItem);					
			
			addCommand(cancelCommand);
			
			display.setCurrentItem(phoneField);
			display.setCurrent(this);						
			
		}catch(Exception e){}	
	}
	
	public void showGameResult(){	
		
		deleteAll();
		clearCommands();
		
		setTitle(Language.getText(0));
		
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.appIcon);				
		
		appendRankItem();			
	
		// Sound plays only when setting 0 is on. The result text is appended
		// either way.
		if (app.getSecondPanel().allSunk()){
			// Setting 0 is read twice, once per branch, with the same effect.
			if (app.getSettings().getValue((byte) 0)){
				app.playWinningMusic();
			}
			append(Language.getText(72));
		}
		else{
			if (app.getSettings().getValue((byte) 0)){
				app.playLosingMusic();
			}
			append(Language.getText(73));
		}
		
		addCommand(yesCommand);
		addCommand(backCommand);
		addCommand(cancelCommand);
		
		// Case 79 decides from this screen whether the score qualifies for entry.
		GameEngine.setState((short) 79, (short) 78);			
		
		display.setCurrent(this);		
	}
	
	void showBluetooth(){
			
		try{
			// The Bluetooth client is created once and kept on GameEngine. If creation fails, step
			// 25 is set but the screen below is still built and shown.
			if(GameEngine.btManager == null){
				GameEngine.btManager = new BluetoothClient(app);
			}
		}catch (Exception x) {
			GameEngine.setState((short) 25, (short) 22);
		}	

		clearCommands();		
		deleteAll();
		setTitle(Language.getText(16));		
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.bluetoothIcon);
		appendStaticItem(GameEngine.admiralItem);
		append(Language.getText(19));
		append(topSpacer);
		
		addCommand(startCommand);
		
		display.setCurrent(this);
		// Sets the step through setStateIfReady rather than setState; case 23 pauses the worker on
		// start or cancel.
		GameEngine.setStateIfReady((short) 23, (short) 22);
	}
	
	/**
	 * Polls the device search job that showBluetooth leads into.
	 */
	public void checkSearch(){			
		
		byte status = worker.reset();			
		
		if(status > -1){			
			
			// Status 4 has the menu screen list the phones found, which sets the step itself.
			if (status == 4){
				
				// Status 4 hands control to the menu screen, which sets the step itself.
				GameEngine.menuScreen.showPhoneList();
				
			}else if(status == 5){								
				
				GameEngine.setState((short) 25, (short) 23);				
			}
			else if(status == 3){				
				
				GameEngine.setState((short) 20, (short) 23);
			}	
		}			
	}
	
	public void showBluetoothError(){
		
		clearCommands();
		deleteAll();
		setTitle(Language.getText(16));
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.bluetoothIcon);
		appendStaticItem(GameEngine.admiralItem);
		append(Language.getText(102));
		addCommand(okCommand);
		addCommand(cancelCommand);
		display.setCurrent(this);
		// Case 174 returns to step 20 on OK or cancel.
		GameEngine.setState((short) 174, (short) 173);
	}	
	
	/**
	 * Called by each show method before it adds its own commands, so commands from the previous
	 * screen do not linger. cancelCommand is left out and so stays on every screen. Removing a
	 * command that is not on the form has no effect in MIDP.
	 */
	private void clearCommands(){
		
		removeCommand(okCommand);
		removeCommand(startCommand);	
		removeCommand(backCommand);		
		removeCommand(yesCommand);	
		removeCommand(startCommand);		
		removeCommand(actionCommand);	
		removeCommand(helpCommand);			
		removeCommand(saveCommand);	
		removeCommand(deleteCommand);		
		removeCommand(saveCommand);	
		removeCommand(submitCommand);	
		removeCommand(editCommand);	
		removeCommand(optionsCommand);	
		removeCommand(aboutCommand);	
		removeCommand(browseCommand);
	}
	
	
	/**
	 * Routes each form command by the current step; steps without a case ignore all commands. Any
	 * exception inside is swallowed, so a failed step change leaves the screen as it was.
	 */
	@Override
	public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
		
		try{
			// Steps at or below -99 block all input from this form.
			if (GameEngine.currentStep <= -99){
				return;
			}				
			
			switch (GameEngine.currentStep){
				
				case 13:
				case 15:
					// Tries to leave step 15 first and then step 13, so one branch closes both the
					// about and the help screens.
					if (c == okCommand || c == cancelCommand){						
						if (!GameEngine.setState((short) 8, (short) 15)){							
							GameEngine.setState((short) 8, (short) 13);
						}
					}
					break;				
				
				case 19:
					if (c == yesCommand){
						app.getMidlet().quit();
					}
					else if (c == backCommand || c == cancelCommand){						
						GameEngine.setState((short) 8, (short) 19);
					}
					break;
					
				// At step 23 both commands only pause the worker; no step is set here.
				case 23:
					if (c == startCommand || c == cancelCommand){									
						worker.pause();
					}					
					break;	
				
				case 39:
					if (c == startCommand || c == cancelCommand){
						// When the controller is still open, the server is released, message type
						// 2 is sent and the controller closed before moving to step 50; otherwise
						// the step becomes 37.
						if (!app.getController().isClosed()){
							GameEngine.releaseBtServer();
							app.getController().sendMessage((byte) 2, null);
							app.closeController(false);
							GameEngine.setState((short) 50, (short) 39);
						}
						else{
							GameEngine.setState((short) 37, (short) 39);
						}
					}
					// Runs for any command at step 39, including ones not matched above.
					display.setCurrent(app.getGameScreen());
					break;
				
				case 58:
					if (c == okCommand || c == cancelCommand){
						GameEngine.setState((short) 59, (short) 58);						
					}	
					break;			
					
				case 67:
					if (c == okCommand || c == cancelCommand){						
						display.setCurrent(app.getGameScreen());
						// Same choice as autoAdvance: starting turn 1 goes to step 68 and any
						// other value to step 71.
						if (app.getController().getStartingTurn() == 1){							
							GameEngine.setState((short) 68, (short) 67);
						}else{							
							GameEngine.setState((short) 71, (short) 67);							
						}
					}				
					break;
					
				case 79:					
					if (c == yesCommand){
						// The yes and back branches differ in the flag they hand to the local
						// player, true or false.
						app.getController().localPlayer.setPendingData(new Boolean(true));								
						if (app.getController().remotePlayer.getBoard().allSunk()){
								// Only a strictly higher score leads to the name entry at step
								// 252; with 300 against a stored 250 it does, but 250 against 250
								// goes to step 118.
								if (app.getController().localPlayer.getScore() > HighScoreStore.score){
									GameEngine.setState((short) 252, (short) 79);
								}	
								else{
									GameEngine.setState((short) 118, (short) 79);
								}
							}
							else{
								GameEngine.setState((short) 118, (short) 79);
							}					
					}					
					else if (c == cancelCommand || c == backCommand){
						app.getController().localPlayer.setPendingData(new Boolean(false));	
						if (app.getController().localPlayer.score > HighScoreStore.score){
							// A remote opponent is told with message type 8 before savedStep
							// records step 252.
							if (app.getController().remotePlayer instanceof RemotePlayer){						
								app.getController().sendMessage((byte) 8, new Boolean(false));
							}
							GameEngine.savedStep = 252;
							GameEngine.setState((short) 252, (short) 79);
						}
						else{
															
							GameEngine.setState((short) 118, (short) 79);
						}						
					}
					break;
					
				case 91:
					if (c == okCommand || c == cancelCommand){																	
						GameEngine.setState((short) 88, (short) 91);
					}					
					break;
					
				case 95:
					if (c == yesCommand){
						app.closeController(true);
						System.gc();	
						
							// The calls stop at the first that returns true: step 95 first, then
							// 96, then 97, each leading to step 8.
							if (!GameEngine.setState((short) 8, (short) 95) && 
									!GameEngine.setState((short) 8, (short) 96)){
								GameEngine.setState((short) 8, (short) 97);								
							}							
					}
					else if (c == backCommand || c == cancelCommand){						
						// Back follows the same chain, with a different target step for each: 59,
						// 88 or 63.
						if (!GameEngine.setState((short) 59, (short) 95) &&
								!GameEngine.setState((short) 88, (short) 96)){
							GameEngine.setState((short) 63, (short) 97);
						}							
					}
					break;
					
				case 96:
					if (c == yesCommand){
						app.closeController(true);
						System.gc();	
						GameEngine.setState((short) 8, (short) 96);						
					}
					else if (c == cancelCommand || c == backCommand){
						GameEngine.setState((short) 88, (short) 96);
					}
					break;	
					
				case 97:
					if (c == yesCommand){
						app.closeController(true);
						System.gc();	
						GameEngine.setState((short) 8, (short) 97);						
					}
					else if (c == cancelCommand || c == backCommand){
						GameEngine.setState((short) 62, (short) 97);
					}
					break;		
					
				case 104:
					if (c == yesCommand){
						// Puts the game screen's selection on index 1, then resets the first panel
						// only when it has ships to clear.
						app.getGameScreen().selectedIndex = 1;
						if (!app.getFirstPanel().ships.isEmpty()){
							app.getFirstPanel().reset(false);
						}
						GameEngine.setState((short) 59, (short) 104);
					}
					else if (c == backCommand || c == cancelCommand){
						GameEngine.setState((short) 88, (short) 104);
					}
					break;
					
				case 111:
					if (c == okCommand || c == cancelCommand){
						GameEngine.setState((short) 107, (short) 111);
					}
					break;
					
				case 113:
						if (c == yesCommand){
							app.closeController(true);
							System.gc();
							GameEngine.setState((short) 8, (short) 113);							
						}
						else if (c == backCommand || c == cancelCommand){							
							// A savedStep of 107 returns there; any other value shows the game
							// screen again and restores the previous step.
							if (GameEngine.savedStep == 107){
								GameEngine.setState((short) 107, (short) 113);
							}
							else{								
								display.setCurrent(app.getGameScreen());														
								GameEngine.setState(GameEngine.previousStep, (short) 113);			
							}																	
						}
						break;
						
				case 117:
						if (c == yesCommand){
							if (app.getController().remotePlayer instanceof RemotePlayer){
								// Against a remote opponent the step only changes when tryRestart
								// returns true. A local game clears the opponent and resets.
								if (app.getController().tryRestart()){
									GameEngine.setState((short) 80, (short) 117);
								}							
							}
							else{
								app.getController().setRemotePlayer(null);
								app.getController().reset();
								GameEngine.setState((short) 52, (short) 117);
							}							
						}
						else if (c == backCommand || c == cancelCommand){														
							GameEngine.setState((short) 107, (short) 117);
						}
						break;
				
				case 125:
					if (c == yesCommand){						
						app.getController().connected = true;
						GameEngine.setState((short) 46, (short) 125);
					}
					else if (c == backCommand || c == cancelCommand){						
						app.getController().connected = false;
						GameEngine.setState((short) 46, (short) 125);
						display.setCurrent(app.getGameScreen());
					}					
					break;
					
				case 154:
					if (c == cancelCommand){
						// Cancelling at step 154 drops the typed message before returning to step
						// 138.
						messageField.setString("");
						GameEngine.setState((short) 138, (short) 154);
					}
					break;
					
				case 156:
					if (c == cancelCommand){							
						// Subject and phone are cleared on cancel, but the message text stays.
						subjectField.setString("");
						phoneField.setString("");
						GameEngine.setState((short) 153, (short) 156);
					}
					else if (c == saveCommand){					
						// The order of checks matters. isNumeric also rejects "", so an empty phone
						// number must be caught first to get its own state.
						if (phoneField.getString().equals("")){				
							GameEngine.setState((short) 167, (short) 156);	
						}
						else if (!isNumeric(phoneField.getString())){				
							GameEngine.setState((short) 157, (short) 156);
						}
						else if (fileSize > 43008){
							GameEngine.setState((short) 210, (short) 156);
						}else{
							GameEngine.setState((short) 165, (short) 156);								
						}
					}					
					break;
					
				case 172:
					if (c == cancelCommand || c == okCommand){
						GameEngine.setState((short) 153, (short) 172);
					}
					break;
					
				case 174:
					if (c == okCommand || c == cancelCommand){
						GameEngine.setState((short) 20, (short) 174);
					}
					break;
					
				case 205:
					if (c == cancelCommand || c == okCommand){
						GameEngine.setState((short) 153, (short) 205);
					}
					break;
					
				case 213:
					if (c == okCommand || c == cancelCommand){
						GameEngine.setState((short) 8, (short) 213);
					}
					break;
					
				case 216:
						if (c == saveCommand){
							// A name made only of spaces trims to "" and is rejected just like an
							// empty one.
							if (inputField.getString().trim().equals("") || inputField.getString().indexOf("\n") != -1){						
								GameEngine.setState((short) 261, (short) 216);
							}
							else{
								GameEngine.setState((short) 217, (short) 216);
							}
						}
						else if (c == editCommand){
							GameEngine.setState((short) 272, (short) 216);							
						}						
						else if (c == cancelCommand){
							GameEngine.setState((short) 8, (short) 216);							
						}
						else if (c == optionsCommand){
							GameEngine.setState((short) 274, (short) 216);
						}
						break;
						
				case 226:
						if (c == okCommand || c == cancelCommand){				
							// The online flag decides whether leaving this screen goes back to
							// step 8 or to step 118.
							if (GameEngine.onlineMode){								
								GameEngine.setState((short) 8, (short) 226);
							}
							else{
								GameEngine.setState((short) 118, (short) 226);
							}
						}
						break;
						
				case 230:
						if (c == saveCommand){
							if (inputField.getString().trim().equals("") || inputField.getString().indexOf("\n") != -1){						
								// Records step 229 in returnStep before showing step 299, so the
								// flow can get back to the name entry.
								GameEngine.returnStep = 229;
								GameEngine.setState((short) 299, (short) 230);
							}
							else{
								GameEngine.setState((short) 219, (short) 230);
							}
						}
						else if (c == cancelCommand){
							if (GameEngine.onlineMode){
								// In online mode, cancel restores the stored nickname
								// into the field.
								inputField.setString(HighScoreStore.nickname);
								GameEngine.setState((short) 217, (short) 230);	
							}
							else{
								GameEngine.setState((short) 8, (short) 230);	
							}
						}						
						break;
				
				case 232:
						if (c == okCommand){
							if (inputField.getString().trim().equals("") || inputField.getString().indexOf("\n") != -1){						
								// Same checks as case 230, but triggered by OK and recording step
								// 231 as the return step.
								GameEngine.returnStep = 231;
								GameEngine.setState((short) 299, (short) 232);
							}
							else{
								GameEngine.setState((short) 219, (short) 232);
							}
						}
						else if (c == cancelCommand){
							if (GameEngine.onlineMode){
								inputField.setString(HighScoreStore.nickname);
								GameEngine.setState((short) 217, (short) 232);	
							}
							else{
								GameEngine.setState((short) 8, (short) 232);	
							}							
						}												
						break;										
						
				case 238:
					// All three message fields are cleared before returning to step 217.
					if (c == cancelCommand){										
						phoneField.setString("");
						subjectField.setString("");
						messageField.setString("");	
						GameEngine.setState((short) 217, (short) 238);						
					}
					break;
					
				// Matches case 156 with other target steps; cancel here keeps the typed fields.
				case 240:
					if (c == cancelCommand){					
						GameEngine.setState((short) 237, (short) 240);						
					}
					else if (c == saveCommand){					
						if (phoneField.getString().equals("")){				
							GameEngine.setState((short) 268, (short) 240);	
						}
						else if (!isNumeric(phoneField.getString())){				
							GameEngine.setState((short) 259, (short) 240);
						}
						else if (fileSize > 43008){
							GameEngine.setState((short) 282, (short) 240);
						}
						else{
							GameEngine.setState((short) 244, (short) 240);
						}						
					}					
					break;
					
				case 253:
					if (c == submitCommand){
						// The name must be non-blank and contain no newline before step 254 starts
						// the save.
						if (inputField.getString().trim().equals("") || inputField.getString().indexOf("\n") != -1){					
							GameEngine.setState((short) 270, (short) 253);
						}
						else{
							GameEngine.setState((short) 254, (short) 253);
						}
					}
					else if (c == cancelCommand){
						GameEngine.setState((short) 118, (short) 253);
					}
					break;
					
				case 275:
					if (c == okCommand || c == cancelCommand){
						GameEngine.setState((short) 215, (short) 275);
					}
					break;
					
				case 277:
					if (c == cancelCommand || c == okCommand){
						GameEngine.setState((short) 237, (short) 277);
					}
					break;
					
				case 287:
					if (c == okCommand || c == cancelCommand){
						GameEngine.setState((short) 20, (short) 287);
					}
					break;
					
				case 294:
					if (c == okCommand || c == cancelCommand){
						GameEngine.setState((short) 20, (short) 294);
					}
					break;
					
				case 298:
					if (c == okCommand || c == cancelCommand){
						GameEngine.setState((short) 50, (short) 298);
					}
					break;
					
				default:
					break;
			}			
		}catch(Exception e){				
		}
	}
	
	/**
	 * Handles commands attached to the picture and message items in showPicture.
	 */
	@Override
	public void commandAction(javax.microedition.lcdui.Command c, Item item) {
		
		// The || evaluates the second call only when the first returns false, so step 154 is tried
		// before step 238.
		if (c == deleteCommand){
			// the state switches happen inside the calls; their result is not needed here
			if (GameEngine.setState((short) 172, (short) 154) || 
					!GameEngine.setState((short) 276, (short) 238)){
			}						
		}
		else if (c == saveCommand){
			switch (GameEngine.currentStep){
				case 154:					
					// The message text is captured here for showSelectedFile's size estimate.
					fileName = messageField.getString();
					GameEngine.setState((short) 155, (short) 154);
					break;
				case 238:
					GameEngine.setState((short) 239, (short) 238);
					break;
				default:
					break;
			}			
						
		}else if(c == browseCommand){			
			// Points the file browser at the folder "Pictures/" before moving to step 278.
			app.getHighScores().setStartDirectory("Pictures/");
			GameEngine.setState((short) 278, (short) 238);			
		}	
	}	
	
	/**
	 * Accepts an optional leading '+' followed by digits only, with at least two characters in
	 * total: "+4912" and "+1" pass, "5", "+" and "12a" fail.
	 */
	private static boolean isNumeric(String str){  
		
		char[] chars = str.toCharArray();
		
		// Strings of zero or one character are rejected before the '+' check, which is why a lone
		// "+" or single digit fails.
		if (chars.length == 0 || chars.length == 1){
			return false;	
		}
		
		int startIdx = 0;
		
		if (chars[0] == '+'){
			startIdx = 1;				
		}
		
		for (int i=startIdx; i < chars.length; i++) {
			if (!Character.isDigit(chars[i]))
				return false;
		}		
		
		return true;
	}
	
	
	/**
	 * A generic OK-only message screen; it sets no step, so the caller decides how its OK is
	 * handled.
	 */
	public void showTitledMessage(String title, String message){
		
		clearCommands();
		deleteAll();
		addCommand(okCommand);
		setTitle(title);
		appendStaticItem(GameEngine.admiralItem);
		append(message);
		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, GameEngine.highscoreIcon);
		display.setCurrent(this);	
	}
}
