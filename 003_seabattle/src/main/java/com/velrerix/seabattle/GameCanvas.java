/*
 * Runs the on-screen game: a splash sequence, the ship-choice and placement screens, and the
 * battle view, each drawn into one off-screen image that paint copies to the display. Most key
 * presses only store lastKeyCode and set gameState, and the game thread in run then handles them,
 * so handlers can sleep to pace the game without holding up key events. The state field picks the
 * screen paint draws, and setState, refresh, repaint and serviceRepaints make the game thread wait
 * until that frame is painted. Placement fills ShipPlacer's playerBoard and playerShips and firing
 * writes cpuBoard. In single-player a ComputerPlayer answers each miss, while modes 'p' and 'b'
 * send each move through SeaBattle.sendGameData. A List menu and a message Form share
 * commandAction with the canvas.
 */
package com.velrerix.seabattle;

import com.siemens.mp.lcdui.Form;
import com.siemens.mp.resource.Resource;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Runnable supplies the game loop, and CommandListener handles commands from the canvas, the menu
 * list and the message form alike.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * ownBoardDrawn and enemyBoardDrawn record which board the last paint drew. The two mark
     * methods keep exactly one of them true from the constructor onward.
     */
    private static boolean ownBoardDrawn = false;
    private static boolean enemyBoardDrawn = false;
    public static boolean isActive = true;
    public static boolean menuShown = false;
    /**
     * Tracks whether the canvas is on screen. showNotify, hideNotify and keyPressed write it, and
     * run, refresh and paint skip their work or the buffer copy while it is false. It is volatile,
     * so the game thread sees writes made on the event thread.
     */
    public static volatile boolean shown = false;
    private static boolean isPaused = false;
    /**
     * Set by showEndMessage and cleared by resetGame. While it is true, handleFireKey ignores both
     * firing and the key 5 board switch, and awaitCpuShot stops recursing.
     */
    public static boolean messageShown = false;
    /**
     * Switched on by drawEnemyBoard and off by drawBattleScreen, so the target cursor and fire key
     * only work while the enemy board was the last board drawn.
     */
    public static boolean firingEnabled = false;
    /**
     * True while the other side is firing: a miss sets it and a hit clears it, and paint reads it
     * to pick the turn banner in states 7 and 8.
     */
    public static boolean opponentTurn = false;
    /**
     * Set by SeaBattle where a two-player round switches between the boards; no screen reads it.
     */
    public static boolean ownBoardView = false;
    /**
     * True while the setup screen is choosing a ship length and false while that ship is moved on
     * the board; handlePlacementKey routes each key by it.
     */
    private boolean choosingShip = true;
    /**
     * Set for the one-second pause after a ship is placed. During that pause keyPressed drops keys
     * and state 3 hides the selector, until paint of state 2 clears the flag.
     */
    private boolean shipJustPlaced = false;
    /**
     * Set when the tenth ship is placed; the next pass of run shows the start messages and clears
     * it.
     */
    private boolean startPending = false;
    /**
     * False only while paint runs. drawSetupScreen calls setState(6) from inside paint, and this
     * flag stops that call, and run, from asking for a nested repaint.
     */
    public static boolean canRepaint = true;
    /**
     * Set by the -12 key; the next paint in state 8 copies the old back buffer without redrawing
     * it and then clears the flag.
     */
    private static boolean skipDraw = false;
    /**
     * Board cell codes: 0 is open water and 1 an unhit ship cell. Misses are stored as 2 and hits
     * as 3, written as literals in handleFireKey and read by the board draw loops.
     */
    private final byte cellEmpty = 0;
    private final byte cellShip = 1;
    /**
     * Selects the screen paint draws: 0 and 1 are the logos, 2 the ship choice, 3 and 6 placement,
     * 4 and 7 the own board, 8 the enemy board with the pointer and 10 the own board under the CPU
     * banner. Values 99 and 100 match no case, so nothing is drawn for them.
     */
    private byte state = 99;
    private byte prevState = 99;
    /**
     * Opponent ships the player has sunk, from 0 to 10. Reaching 10 ends the game, and the count
     * goes with every shot sent in 'p' and 'b'.
     */
    private byte enemyShipsSunk = 0;
    /**
     * Top banner positions. X1 and X2 hold the turn icons, and X3 and X4 equal the x of the two
     * sunk counters, which are drawn with the literals 68 and 108.
     */
    private final byte sideIconX1 = 48;
    private final byte sideIconY1 = 5;
    private final byte sideIconX2 = 88;
    private final byte sideIconY2 = 5;
    private final byte sideIconX3 = 68;
    private final byte sideIconY3 = 5;
    private final byte sideIconX4 = 108;
    private final byte sideIconY4 = 5;
    private final byte initialState = 0;
    /**
     * Ships of each length still to place, indexed by length 1 to 4. setupBoard fills it from
     * board.shipSizes, and drawSetupScreen lowers an entry when that length is chosen.
     */
    public static byte[] shipCounts = new byte[6];
    /**
     * Work queued for the game thread: 1 runs the splash, 2 sets up a new game, 5 and 6 handle the
     * last key in placement or in battle, and 0 is idle. It is volatile because keyPressed writes
     * it on the event thread.
     */
    private volatile byte gameState = 1;
    /**
     * Length of the ship being placed, 1 to 4, taken from the setup selector's width.
     */
    private byte shipLength = 1;
    /**
     * 0 lays the ship along a row and 1 down a column; it resets to 0 after each placement.
     */
    private byte shipVertical = 0;
    /**
     * Number of ships placed so far, which is also the next free row of board.playerShips;
     * placement ends at 10.
     */
    private byte shipsPlaced = 0;
    /**
     * Board cursor, each coordinate 0 to 9. Placement and firing share it, and both phases start
     * it at cell 0,0.
     */
    private static byte cursorRow = 0;
    private static byte cursorCol = 0;
    private short screenWidth = 0;
    private short screenHeight = 0;
    /**
     * Rectangle around the chosen row on the setup screen; its width divided by 13 gives the ship
     * length.
     */
    private int selectorX = 20;
    private int selectorY = 30;
    private int selectorWidth = 13;
    private int selectorHeight = 12;
    /**
     * Written by keyPressed on the event thread and read by the game thread and by drawSetupScreen
     * during paint, which clears it to 0 once used.
     */
    private int lastKeyCode;
    private Image seaImage;
    private Image gridImage;
    private Image pointerImage;
    private Image splashImage;
    private Image ship1Image;
    private Image ship1SunkImage;
    private Image ship1VerticalImage;
    private Image ship1VerticalSunkImage;
    private Image ship2Image;
    private Image ship2SunkImage;
    private Image ship2VerticalImage;
    private Image ship2VerticalSunkImage;
    private Image ship3Image;
    private Image ship3SunkImage;
    private Image ship3VerticalImage;
    private Image ship3VerticalSunkImage;
    private Image ship4Image;
    private Image ship4SunkImage;
    private Image ship4VerticalImage;
    private Image ship4VerticalSunkImage;
    private Image boomImage;
    private Image cpuTurnImage;
    private Image userTurnImage;
    private Image offImage;
    private Image triangleImage;
    private Image bannerImage;
    private Image captainImage;
    private Image resetIconImage;
    private Image helpIconImage;
    private Image quitIconImage;
    private Image continueIconImage;
    private Image restartIconImage;
    /**
     * declinePlayAgainCommand and cancelCommand share label, type and priority, as do okCommand and
     * closeCommand, and quitCommand and playAgainCommand. commandAction tells them apart by
     * reference, so each must stay its own object.
     */
    private Command declinePlayAgainCommand = new Command(LocalizedStrings.getString(40), 2, 3);
    private Command cancelCommand = new Command(LocalizedStrings.getString(40), 2, 3);
    /**
     * BACK-type command with an empty label, added to both the menu list and the message form;
     * commandAction tells the two uses apart by the Displayable.
     */
    private Command backCommand = new Command("", 2, 1);
    private Command okCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(38), 4, 1, Resource.getCenterKeyIcon(1));
    private Command closeCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(38), 4, 1, Resource.getCenterKeyIcon(1));
    private Command quitCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(39), 4, 2, Resource.getCenterKeyIcon(1));
    private Command playAgainCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(39), 4, 2, Resource.getCenterKeyIcon(1));
    public Form messageForm;
    private List menuList;
    private Thread gameThread;
    private Display display;
    /**
     * Layout 3 is LAYOUT_CENTER. showMessage reuses this item and messageText for every message
     * that is not plain text.
     */
    private ImageItem captainItem = new ImageItem(null, null, 3, null);
    private StringItem messageText = new StringItem(null, null);
    private SeaBattle game;
    private ComputerPlayer computer;
    private ShipPlacer board;
    /**
     * Off-screen image the size of the screen. Every game screen is built here and copied with one
     * drawImage call.
     */
    private Image backBuffer;
    private Graphics backGraphics;

    /**
     * Builds the buffer, form and menu, starts the game thread and then loads every image.
     */
    public GameCanvas(SeaBattle midlet, ShipPlacer board, Display display) throws Exception {
        this.log("[SeaBattleCanvas]: SeaBattleCanvas()");
        // Full-screen mode is set before getWidth and getHeight are read, so the back buffer
        // covers the whole display.
        this.setFullScreenMode(true);
        this.game = midlet;
        this.display = display;
        this.board = board;
        this.screenWidth = (short)this.getWidth();
        this.screenHeight = (short)this.getHeight();
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        this.sizeChanged(this.screenWidth, this.screenHeight);
        // Starts with the own-board flag set, so the first key 5 in battle switches to the enemy
        // board.
        this.markOwnBoardDrawn();
        this.setCommandListener(this);
        this.messageForm = new Form(LocalizedStrings.getString(2));
        this.messageForm.setCommandListener(this);
        this.game.setHeadlineIcon(this.messageForm);
        this.menuList = new List(LocalizedStrings.getString(79), 3);
        this.menuList.addCommand(this.backCommand);
        this.menuList.setCommandListener(this);
        this.game.setHeadlineIcon(this.menuList);
        // The thread starts before the images load; run does no work until showNotify sets shown.
        this.startThread();
        // Any failed load jumps to the catch, which leaves that image and every later one null.
        try {
            this.seaImage = Image.createImage("/res/images/sea.png");
            this.gridImage = Image.createImage("/res/images/grid.png");
            this.boomImage = Image.createImage("/res/images/boom.png");
            this.splashImage = Image.createImage("/res/images/splash.png");
            this.ship1Image = Image.createImage("/res/images/ship1.png");
            this.ship1SunkImage = Image.createImage("/res/images/ship1D.png");
            this.ship1VerticalImage = Image.createImage("/res/images/ship1V.png");
            this.ship1VerticalSunkImage = Image.createImage("/res/images/ship1DV.png");
            this.ship2Image = Image.createImage("/res/images/ship2.png");
            this.ship2SunkImage = Image.createImage("/res/images/ship2D.png");
            this.ship2VerticalImage = Image.createImage("/res/images/ship2V.png");
            this.ship2VerticalSunkImage = Image.createImage("/res/images/ship2DV.png");
            this.ship3Image = Image.createImage("/res/images/ship3.png");
            this.ship3SunkImage = Image.createImage("/res/images/ship3D.png");
            this.ship3VerticalImage = Image.createImage("/res/images/ship3V.png");
            this.ship3VerticalSunkImage = Image.createImage("/res/images/ship3DV.png");
            this.ship4Image = Image.createImage("/res/images/ship4.png");
            this.ship4SunkImage = Image.createImage("/res/images/ship4D.png");
            this.ship4VerticalImage = Image.createImage("/res/images/ship4V.png");
            this.ship4VerticalSunkImage = Image.createImage("/res/images/ship4DV.png");
            this.pointerImage = Image.createImage("/res/images/pointer.png");
            this.cpuTurnImage = Image.createImage("/res/images/cpu_turn.png");
            this.userTurnImage = Image.createImage("/res/images/user_turn.png");
            this.offImage = Image.createImage("/res/images/off.png");
            this.triangleImage = Image.createImage("/res/images/triangle.png");
            this.bannerImage = Image.createImage("/res/images/banner.png");
            this.captainImage = Image.createImage("/res/images/captain.png");
            this.resetIconImage = Image.createImage("/res/images/iconReset.png");
            this.helpIconImage = Image.createImage("/res/images/iconHelp.png");
            this.quitIconImage = Image.createImage("/res/images/iconQuit.png");
            this.continueIconImage = Image.createImage("/res/images/iconContinue.png");
            this.restartIconImage = Image.createImage("/res/images/iconRestart.png");
        }
        catch (Exception e) {
            this.log("[SeaBattleCanvas]: ERROR:----------------------->CREATING IMAGES" + e);
        }
        // Only single-player modes get a ComputerPlayer here; in 'p' and 'b' computer stays null.
        if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') {
            this.computer = new ComputerPlayer();
        }
    }

    public void markOwnBoardDrawn() {
        GameCanvas.ownBoardDrawn = true;
        GameCanvas.enemyBoardDrawn = false;
    }

    /**
     * drawEnemyBoard calls this on every draw and drawBattleScreen calls markOwnBoardDrawn, so
     * handleFireKey always sees the board painted last.
     */
    public void markEnemyBoardDrawn() {
        GameCanvas.ownBoardDrawn = false;
        GameCanvas.enemyBoardDrawn = true;
    }

    // Screens other than the logos are drawn into the back buffer and copied only while the canvas is shown.
    public void paint(Graphics g) {
        // Cleared for the whole paint, so that setState calls made by drawSetupScreen change the
        // state without asking for a repaint.
        GameCanvas.canRepaint = false;
        switch (this.state) {
            // The two logo screens draw straight to the screen Graphics and skip the back buffer.
            case 0: {
                this.drawCompanyLogo2(g);
                break;
            }
            case 1: {
                this.drawAppLogo(g);
                break;
            }
            case 2: {
                // Reaching the setup screen ends the pause after a placement, so keyPressed
                // accepts keys again.
                this.shipJustPlaced = false;
                this.drawSetupScreen(this.backGraphics);
                if (GameCanvas.shown) {
                    g.drawImage(this.backBuffer, 0, 0, 20);
                }
                // drawSetupScreen has already acted on this key, so it is cleared to keep the next
                // repaint from acting on it again.
                this.lastKeyCode = 0;
                break;
            }
            case 3: {
                this.drawPlacementScreen(this.backGraphics);
                // State 3 shows the ship at the cursor in its current orientation; the red
                // selector is left out right after a placement.
                this.drawShipAt(GameCanvas.cursorRow, GameCanvas.cursorCol, this.shipVertical, this.shipLength, this.backGraphics);
                if (!this.shipJustPlaced) {
                    this.drawSelector(GameCanvas.cursorRow, GameCanvas.cursorCol, this.shipVertical, this.shipLength, this.backGraphics);
                }
                if (GameCanvas.shown) {
                    g.drawImage(this.backBuffer, 0, 0, 20);
                    break;
                }
                break;
            }
            case 4: {
                this.drawBattleScreen(this.backGraphics);
                if (GameCanvas.shown) {
                    g.drawImage(this.backBuffer, 0, 0, 20);
                    break;
                }
                break;
            }
            case 6: {
                // State 6 is the first frame after a length is chosen and always draws the ship
                // horizontal at the cursor.
                this.drawPlacementScreen(this.backGraphics);
                this.drawShipAt(GameCanvas.cursorRow, GameCanvas.cursorCol, 0, this.shipLength, this.backGraphics);
                this.drawSelector(GameCanvas.cursorRow, GameCanvas.cursorCol, 0, this.shipLength, this.backGraphics);
                if (GameCanvas.shown) {
                    g.drawImage(this.backBuffer, 0, 0, 20);
                    break;
                }
                break;
            }
            case 7: {
                // Own board with the banner of whichever side moves next.
                this.drawBattleScreen(this.backGraphics);
                if (!GameCanvas.opponentTurn) {
                    this.drawUserTurnBanner(this.backGraphics);
                } else {
                    this.drawCpuTurnBanner(this.backGraphics);
                }
                if (GameCanvas.shown) {
                    g.drawImage(this.backBuffer, 0, 0, 20);
                    break;
                }
                break;
            }
            case 8: {
                // skipDraw is tested three times and cleared once, so a single -12 key skips one
                // full redraw and the previous buffer is shown.
                if (!skipDraw) {
                    this.drawEnemyBoard(this.backGraphics);
                }
                if (!skipDraw) {
                    if (!GameCanvas.opponentTurn) {
                        this.drawUserTurnBanner(this.backGraphics);
                    } else {
                        this.drawCpuTurnBanner(this.backGraphics);
                    }
                }
                if (!skipDraw) {
                    this.drawPointer(GameCanvas.cursorCol, GameCanvas.cursorRow, this.backGraphics);
                }
                GameCanvas.skipDraw = false;
                if (GameCanvas.shown) {
                    g.drawImage(this.backBuffer, 0, 0, 20);
                    break;
                }
                break;
            }
            case 10: {
                // The CPU banner goes first; drawBattleScreen starts below the top banner, so the
                // banner stays, with only the counters drawn over it.
                this.drawCpuTurnBanner(this.backGraphics);
                this.drawBattleScreen(this.backGraphics);
                if (GameCanvas.shown) {
                    g.drawImage(this.backBuffer, 0, 0, 20);
                    break;
                }
                break;
            }
        }
        GameCanvas.canRepaint = true;
    }

    /**
     * Commands are compared by reference, so each Command field must keep its own object.
     */
    public void commandAction(Command c, Displayable d) {
        byte index = 0;
        // SELECT_COMMAND comes from the implicit list; the selected index follows the order the
        // entries were appended.
        if (c == List.SELECT_COMMAND && d == this.menuList) {
            index = (byte)this.menuList.getSelectedIndex();
            // Placement phase, using the three-entry menu built by run and resetGame: 0 restarts
            // placement, 1 shows help and 2 asks to quit.
            if (!ShipPlacer.started && ShipPlacer.cpuAligned) {
                switch (index) {
                    case 0: {
                        ShipPlacer.cpuAligned = true;
                        ShipPlacer.started = false;
                        try {
                            // setupBoard empties the player's board and restarts ship choice at
                            // state 2.
                            this.setupBoard();
                        }
                        catch (Exception e) {
                            this.log("Error in setBoard");
                        }
                        this.display.setCurrent(this);
                        break;
                    }
                    case 1: {
                        // Each message case calls showMessage first, because it removes the form's
                        // commands, and adds its commands afterwards.
                        this.showMessage(LocalizedStrings.getString(2), LocalizedStrings.getString(78));
                        this.messageForm.addCommand(this.okCommand);
                        this.messageForm.addCommand(this.backCommand);
                        this.display.setCurrent(this.messageForm);
                        break;
                    }
                    case 2: {
                        this.showMessage(LocalizedStrings.getString(50), LocalizedStrings.getString(27));
                        this.messageForm.addCommand(this.quitCommand);
                        this.messageForm.addCommand(this.cancelCommand);
                        this.display.setCurrent(this.messageForm);
                        break;
                    }
                }
            } else if (SeaBattle.gameStarted) {
                switch (index) {
                    case 0: {
                        this.display.setCurrent(this);
                        break;
                    }
                    case 1: {
                        // Single-player restarts at once through startNewGame, while 'p' and 'b'
                        // only set SeaBattle.restartPending.
                        this.clearCommands();
                        if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') {
                            this.game.startNewGame();
                        }
                        if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') break;
                        SeaBattle.restartPending = true;
                        break;
                    }
                    case 2: {
                        this.showMessage(LocalizedStrings.getString(2), LocalizedStrings.getString(76));
                        this.messageForm.addCommand(this.closeCommand);
                        this.messageForm.addCommand(this.backCommand);
                        this.display.setCurrent(this.messageForm);
                        break;
                    }
                    case 3: {
                        this.showMessage(LocalizedStrings.getString(50), LocalizedStrings.getString(27));
                        this.messageForm.addCommand(this.quitCommand);
                        this.messageForm.addCommand(this.cancelCommand);
                        this.display.setCurrent(this.messageForm);
                        break;
                    }
                }
            }
        }
        if (d == this.messageForm && c == this.backCommand) {
            this.clearCommands();
            this.display.setCurrent(this);
        }
        // OK and Close, like Cancel below, clear the form's commands and return to the canvas.
        if (c == this.okCommand) {
            this.clearCommands();
            this.display.setCurrent(this);
        }
        if (c == this.closeCommand) {
            this.clearCommands();
            this.display.setCurrent(this);
        }
        // In 'p' and 'b' quitting only sets SeaBattle.quitPending; single-player returns to the
        // main menu at once.
        if (c == this.quitCommand) {
            this.clearCommands();
            if (ComputerPlayer.difficulty == 'p' || ComputerPlayer.difficulty == 'b') {
                SeaBattle.quitPending = true;
            }
            if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') {
                this.game.backToMenu();
            }
        }
        if (c == this.cancelCommand) {
            this.clearCommands();
            this.display.setCurrent(this);
        }
        // After the game ends, No returns single-player to the menu. Two-player modes send
        // message 4 and leave the match.
        if (c == this.declinePlayAgainCommand) {
            this.clearCommands();
            if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') {
                this.game.backToMenu();
            } else {
                SeaBattle.restartAfterOverPending = false;
                this.game.sendGameData((byte)4, (byte)0, (byte)0, (byte)0);
                this.game.handleMultiPlayerExit();
            }
        }
        // After the game ends, Yes starts a new single-player game at once; the flag is set
        // in every mode.
        if (c == this.playAgainCommand) {
            this.clearCommands();
            SeaBattle.restartAfterOverPending = true;
            if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') {
                this.game.startNewGame();
            }
        }
        if (d == this.menuList && c == this.backCommand) {
            this.display.setCurrent(this);
        }
        if (d == this.messageForm && c == this.backCommand) {
            this.display.setCurrent(this);
        }
    }

    /**
     * Setting shown lets run work again and lets paint copy the buffer.
     */
    public void showNotify() {
        GameCanvas.shown = true;
    }

    /**
     * MicroEmulator also hides a canvas that is set current while it is already current (after
     * showing it again), so shown follows whether the canvas is still on the screen.
     */
    public void hideNotify() {
        GameCanvas.shown = this.isShown();
    }

    /**
     * This is the game loop on its own thread. Keys are queued through gameState and handled here,
     * so the pauses inside the handlers hold up only this thread. It only works while the canvas
     * is shown and ends once stopThread clears gameThread or startThread hands it to a new loop.
     */
    public void run() {
        this.log("[SeaBattleCanvas]: run()");
        // stopThread sets gameThread to null and startThread replaces it, so either one ends this
        // loop at its next test.
        while (this.gameThread == Thread.currentThread()) {
            try {
                if (GameCanvas.shown) {
                    switch (this.gameState) {
                        case 1: {
                            GameCanvas.menuShown = false;
                            // Splash: the company logo stays for 75 sleeps of 40 ms, about 3 s,
                            // and then the app logo for another 3 s.
                            this.setState((byte)0);
                            for (int step = 0; step < 75; ++step) {
                                try {
                                    Thread.sleep(40L);
                                }
                                catch (Exception exception) {
                                }
                            }
                            // A key that set gameState to 0 during the wait, such as -4 or -12,
                            // stops the splash here; continue also skips the repaint at the end of
                            // the pass.
                            if (this.gameState != 1) continue;
                            this.setState((byte)1);
                            for (int step = 0; step < 75; ++step) {
                                try {
                                    Thread.sleep(40L);
                                }
                                catch (Exception exception) {
                                }
                            }
                            if (this.gameState != 1) continue;
                            // menuShown makes the main menu open only once per splash run.
                            if (!GameCanvas.menuShown && this.gameState == 1) {
                                this.game.showMainMenu();
                                GameCanvas.menuShown = true;
                            }
                            // gameState goes idle after the menu opens, so the splash does not run
                            // again.
                            this.setGameState((byte)0);
                            break;
                        }
                        case 2: {
                            try {
                                this.setGameState((byte)0);
                                // Picks the portrait shown in messages by difficulty; any other
                                // difficulty keeps the current image.
                                if (ComputerPlayer.difficulty == 'r') {
                                    this.captainImage = Image.createImage("/res/images/captain.png");
                                } else if (ComputerPlayer.difficulty == 'n') {
                                    this.captainImage = Image.createImage("/res/images/commodore.png");
                                } else if (ComputerPlayer.difficulty == 'e') {
                                    this.captainImage = Image.createImage("/res/images/admiral.png");
                                }
                                // The rest of setup runs only while neither cpuAligned nor
                                // gameStarted is set; otherwise this step ends after the portrait.
                                if (ShipPlacer.cpuAligned || SeaBattle.gameStarted) break;
                                ShipPlacer.ready = true;
                                // Each message stays 2 s. Then the placement menu is rebuilt, the
                                // boards are set up for the difficulty, a new ComputerPlayer is
                                // made and ship choice starts.
                                this.showMessage(" ", LocalizedStrings.getString(66));
                                this.display.setCurrent(this.messageForm);
                                Thread.sleep(2000L);
                                this.showMessage(" ", " " + LocalizedStrings.getString(65));
                                this.display.setCurrent(this.messageForm);
                                Thread.sleep(2000L);
                                this.menuList.deleteAll();
                                this.menuList.append(LocalizedStrings.getString(72), this.resetIconImage);
                                this.menuList.append(LocalizedStrings.getString(73), this.helpIconImage);
                                this.menuList.append(LocalizedStrings.getString(68), this.quitIconImage);
                                this.board.setupBoards(ComputerPlayer.difficulty);
                                this.computer = new ComputerPlayer();
                                try {
                                    this.setupBoard();
                                }
                                catch (Exception e) {
                                    this.log("[SeaBattleCanvas]: ERROR:----------------------->setBoard(): " + e);
                                }
                                this.display.setCurrent(this);
                                break;
                            }
                            catch (Exception e) {
                                this.log("[SeaBattleCanvas]: RUN(): GAME MODE");
                                break;
                            }
                        }
                        case 5: {
                            // gameState returns to 0 before the handler runs, so one key press is
                            // handled once even while the handler sleeps.
                            this.setGameState((byte)0);
                            try {
                                this.handlePlacementKey(this.lastKeyCode);
                                break;
                            }
                            catch (Exception e) {
                                this.log("ERROR: alignPlayerShips()");
                                break;
                            }
                        }
                        case 6: {
                            this.setGameState((byte)0);
                            try {
                                this.handleFireKey(this.lastKeyCode);
                                break;
                            }
                            catch (Exception e) {
                                this.log("ERROR: processUserMove()");
                                break;
                            }
                        }
                    }
                    // After any work the screen is repainted unless a paint is in progress;
                    // setState(100) then asks for one more refresh without changing the screen.
                    if (GameCanvas.canRepaint) {
                        this.refresh();
                    }
                    this.setState((byte)100);
                }
            }
            catch (Exception e) {
                this.log("[SeaBattleCanvas]: run(): ERROR:" + e);
            }
            // handlePlacementKey sets startPending after the tenth ship, so this part runs once
            // per placement round.
            if (!this.startPending) continue;
            // In 'p' and 'b' nothing shows if ShipPlacer.ready is already true. Otherwise message
            // 67 shows for 2 s, and message 62 and the return to the canvas follow only while
            // SeaBattle.gameStarted is still false.
            if (ComputerPlayer.difficulty == 'p' || ComputerPlayer.difficulty == 'b') {
                this.startPending = false;
                if (!ShipPlacer.ready) {
                    this.showMessage(" ", "      " + LocalizedStrings.getString(67));
                    this.display.setCurrent(this.messageForm);
                    try {
                        Thread.sleep(2000L);
                    }
                    catch (Exception e) {
                    }
                    if (!SeaBattle.gameStarted) {
                        this.showMessage(" ", "      " + LocalizedStrings.getString(62));
                        this.display.setCurrent(this.messageForm);
                        try {
                            Thread.sleep(2000L);
                        }
                        catch (Exception exception) {
                        }
                        this.display.setCurrent(this);
                        continue;
                    }
                }
                continue;
            }
            // Single-player shows one 2 s message and then the enemy board, state 8, so the player
            // can fire.
            this.startPending = false;
            this.showMessage(" ", "      " + LocalizedStrings.getString(67));
            this.display.setCurrent(this.messageForm);
            try {
                Thread.sleep(2000L);
            }
            catch (Exception exception) {
            }
            this.setState((byte)8);
            this.display.setCurrent(this);
        }
    }

    public void keyPressed(int keyCode) {
        // Keys are dropped during the pause after a ship is placed, until the setup screen is
        // painted.
        if (this.shipJustPlaced) {
            return;
        }
        this.lastKeyCode = keyCode;
        // Outside the splash, -4 opens the menu list and clears shown at once, so run and refresh
        // stop right away.
        if (this.gameState != 1 && this.lastKeyCode == -4) {
            GameCanvas.shown = false;
            this.display.setCurrent(this.menuList);
            return;
        }
        // -12 also hides the canvas and sets skipDraw, then passes this canvas to
        // SeaBattle.setReturnScreen; unlike -4 it goes on to the checks below.
        if (this.gameState != 1 && this.lastKeyCode == -12) {
            GameCanvas.shown = false;
            GameCanvas.skipDraw = true;
            this.game.setReturnScreen(this);
        } else if (this.gameState == 1 && (this.lastKeyCode == -4 || this.lastKeyCode == -12)) {
            this.setGameState((byte)0);
            this.game.pauseGame();
        }
        // If SeaBattle treats the key as a soft key, no work is queued for it.
        if (this.game.handleSoftKey(this.lastKeyCode)) {
            return;
        }
        // Otherwise the key is queued for the game thread: 5 during placement and 6 once the game
        // has started.
        if (!ShipPlacer.started && ShipPlacer.cpuAligned) {
            this.setGameState((byte)5);
        } else if (SeaBattle.gameStarted) {
            this.setGameState((byte)6);
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so every setState call from the game thread
     * shows its frame before the thread goes on or sleeps.
     */
    public void refresh() {
        if (GameCanvas.shown) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    // 100 only requests a repaint without changing the screen.
    public void setState(byte s) {
        if (s != 100) {
            this.prevState = this.state;
            this.state = s;
        }
        if (GameCanvas.canRepaint) {
            this.refresh();
        }
    }

    public void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * The thread is not interrupted; run ends at its next loop test, after any sleep in progress.
     */
    public void stopThread() {
        this.gameThread = null;
    }

    /**
     * Empties the form and its commands before building the message, so callers add commands after
     * this call. Title string 2 gives plain text, and any other title shows the captain image
     * above the text.
     */
    public void showMessage(String title, String msg) {
        this.messageForm.deleteAll();
        this.clearCommands();
        this.messageForm.setTitle(title);
        if (!title.equals(LocalizedStrings.getString(2))) {
            this.captainItem.setImage(this.captainImage);
            this.messageText.setText(msg);
            this.messageForm.append(this.captainItem);
            this.messageForm.append(this.messageText);
        } else if (title.equals(LocalizedStrings.getString(2))) {
            this.messageForm.append(msg);
        }
    }

    /**
     * Removes the six paired commands. In MIDP, removing a command that is not on the form has no
     * effect.
     */
    public void clearCommands() {
        this.messageForm.removeCommand(this.closeCommand);
        this.messageForm.removeCommand(this.okCommand);
        this.messageForm.removeCommand(this.quitCommand);
        this.messageForm.removeCommand(this.cancelCommand);
        this.messageForm.removeCommand(this.playAgainCommand);
        this.messageForm.removeCommand(this.declinePlayAgainCommand);
    }

    /**
     * Called from paint in state 2. It also reads and clears lastKeyCode, so ship choice is
     * handled while painting.
     */
    public void drawSetupScreen(Graphics g) {
        // Anchor 20 is TOP|LEFT. The four ship rows are 35 px apart at y 30, 65, 100 and 135, each
        // with its remaining count at x 100.
        g.drawImage(this.bannerImage, 0, 0, 20);
        g.drawImage(this.seaImage, 0, 23, 20);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(32, 0, 8));
        g.drawString(LocalizedStrings.getString(70), 50, 5, 20);
        g.drawImage(this.ship1Image, 20, 30, 20);
        g.drawString("DD-531 Fletcher", 30, 45, 20);
        g.drawString(" " + shipCounts[1], 100, 30, 20);
        g.drawImage(this.ship2Image, 20, 65, 20);
        g.drawString("DE-1037 Bronstein", 27, 80, 20);
        g.drawString(" " + shipCounts[2], 100, 65, 20);
        g.drawImage(this.ship3Image, 20, 100, 20);
        g.drawString("DDG-51 Irwin", 32, 115, 20);
        g.drawString(" " + shipCounts[3], 100, 100, 20);
        g.drawImage(this.ship4Image, 20, 135, 20);
        g.drawString("DL-2 Mitchel", 32, 150, 20);
        g.drawString(" " + shipCounts[4], 100, 135, 20);
        g.drawImage(this.triangleImage, 120, 167, 20);
        // 56 and 50 are KEY_NUM8 and KEY_NUM2; -60 and -59 do the same.
        switch (this.lastKeyCode) {
            case -60: 
            case 56: {
                this.lastKeyCode = 0;
                // Each row down adds 35 to y and one 13 px cell to the width, stopping at y 135.
                // Two presses from the top give y 100 and width 39, which is length 3.
                if (this.selectorY < 135) {
                    this.selectorY += 35;
                    this.selectorWidth += 13;
                }
                g.drawRect(this.selectorX, this.selectorY, this.selectorWidth, this.selectorHeight);
                break;
            }
            case -59: 
            case 50: {
                this.lastKeyCode = 0;
                if (this.selectorY > 30) {
                    this.selectorY -= 35;
                    this.selectorWidth -= 13;
                }
                g.drawRect(this.selectorX, this.selectorY, this.selectorWidth, this.selectorHeight);
                break;
            }
            case -26: {
                this.lastKeyCode = 0;
                GameCanvas.cursorRow = 0;
                GameCanvas.cursorCol = 0;
                // The selector width grows by one cell per row, so it gives the chosen ship length.
                this.shipLength = (byte)(this.selectorWidth / 13);
                // With ships of this length left, the count drops by one and state 6 starts
                // placement at cell 0,0. setState does not repaint here because paint has
                // canRepaint false.
                if (shipCounts[this.shipLength] - 1 >= 0) {
                    this.choosingShip = false;
                    this.drawPlacementScreen(g);
                    this.drawShipAt(GameCanvas.cursorRow, GameCanvas.cursorCol, 0, this.shipLength, g);
                    this.drawSelector(GameCanvas.cursorRow, GameCanvas.cursorCol, 0, this.shipLength, g);
                    this.setState((byte)6);
                    shipCounts[this.shipLength] = (byte)(shipCounts[this.shipLength] - 1);
                    break;
                }
                // With none left, an arrow and the count are drawn in red on that row and the
                // choice stays open.
                if (shipCounts[this.shipLength] != 0) break;
                g.setColor(255, 0, 0);
                g.drawString("->", 95, 30 + (this.shipLength - 1) * 35, 20);
                g.drawString(" " + shipCounts[this.shipLength], 100, 30 + (this.shipLength - 1) * 35, 20);
                g.drawString(" " + shipCounts[this.shipLength], 100, 30 + (this.shipLength - 1) * 35, 20);
                g.setColor(0xFFFFFF);
                g.drawRect(this.selectorX, this.selectorY, this.selectorWidth, this.selectorHeight);
                break;
            }
            default: {
                g.drawRect(this.selectorX, this.selectorY, this.selectorWidth, this.selectorHeight);
            }
        }
    }

    /**
     * Runs on the game thread for each queued key during placement. While a length is being chosen
     * it only repaints state 2, where drawSetupScreen handles the key.
     */
    public void handlePlacementKey(int keyCode) throws Exception {
        if (this.choosingShip) {
            this.setState((byte)2);
            return;
        }
        // State 4 redraws the own board before the key is applied.
        this.setState((byte)4);
        if (this.shipsPlaced < 10) {
            switch (keyCode) {
                case -62: 
                case 54: {
                    // Right: a horizontal ship moves only while its far end stays on the board, so
                    // length 4 stops at column 6 because 6+4 is not below 10; a vertical ship
                    // stops at column 9.
                    if (GameCanvas.cursorCol + this.shipLength < 10 || GameCanvas.cursorCol + 1 < 10 && this.shipVertical == 1) {
                        ++GameCanvas.cursorCol;
                    }
                    // If a vertical ship overhangs the bottom, its row moves up by one.
                    if (GameCanvas.cursorRow + this.shipLength <= 10 || this.shipVertical != 1) break;
                    --GameCanvas.cursorRow;
                    break;
                }
                case -61: 
                case 52: {
                    if (GameCanvas.cursorCol - 1 >= 0) {
                        --GameCanvas.cursorCol;
                    }
                    if (GameCanvas.cursorRow + this.shipLength <= 10 || this.shipVertical != 1) break;
                    --GameCanvas.cursorRow;
                    break;
                }
                case -60: 
                case 56: {
                    // Down works like right with rows: a vertical ship stops once row+length
                    // reaches 10, and a horizontal one stops at row 9.
                    if (GameCanvas.cursorRow + this.shipLength < 10 || GameCanvas.cursorRow + 1 < 10 && this.shipVertical == 0) {
                        ++GameCanvas.cursorRow;
                    }
                    if (GameCanvas.cursorCol + this.shipLength <= 10 || this.shipVertical != 0) break;
                    --GameCanvas.cursorCol;
                    break;
                }
                case -59: 
                case 50: {
                    if (GameCanvas.cursorRow - 1 >= 0) {
                        --GameCanvas.cursorRow;
                    }
                    if (GameCanvas.cursorCol + this.shipLength <= 10 || this.shipVertical != 0) break;
                    --GameCanvas.cursorCol;
                    break;
                }
                // Key 5 flips the orientation and flips it back if the new one would overhang. A
                // length 3 ship at row 8 stays horizontal because 8+3 is 11.
                case 53: {
                    this.shipVertical = this.shipVertical == 0 ? (byte)1 : 0;
                    if (GameCanvas.cursorCol + this.shipLength > 10 && this.shipVertical == 0) {
                        this.shipVertical = 1;
                        break;
                    }
                    if (GameCanvas.cursorRow + this.shipLength <= 10 || this.shipVertical != 1) break;
                    this.shipVertical = 0;
                    break;
                }
                case -26: {
                    // Confirm: an overhanging ship moves back one cell, and a ship for which
                    // hasNeighbourShip is true is not placed. Otherwise it is marked on the player
                    // board and stored in playerShips as row, column, orientation, length and a 0
                    // sunk flag.
                    if (this.board.isOutOfBounds(GameCanvas.cursorRow, GameCanvas.cursorCol, this.shipVertical, this.shipLength)) {
                        if (GameCanvas.cursorCol + this.shipLength > 10 && this.shipVertical == 0) {
                            --GameCanvas.cursorCol;
                        }
                        if (GameCanvas.cursorRow + this.shipLength > 10 && this.shipVertical == 1) {
                            --GameCanvas.cursorRow;
                        }
                    } else if (!this.board.hasNeighbourShip(GameCanvas.cursorRow, GameCanvas.cursorCol, this.shipVertical, this.shipLength, 1)) {
                        this.board.markShip(GameCanvas.cursorRow, GameCanvas.cursorCol, this.shipVertical, this.shipLength, 1);
                        this.board.playerShips[this.shipsPlaced][0] = GameCanvas.cursorRow;
                        this.board.playerShips[this.shipsPlaced][1] = GameCanvas.cursorCol;
                        this.board.playerShips[this.shipsPlaced][2] = this.shipVertical;
                        this.board.playerShips[this.shipsPlaced][3] = this.shipLength;
                        this.board.playerShips[this.shipsPlaced][4] = 0;
                        this.shipsPlaced = (byte)(this.shipsPlaced + 1);
                        // shipJustPlaced blocks keys while the placed ship shows for 1 s. Unless
                        // this was the tenth ship, the selector then resets to the top row and
                        // state 2 opens ship choice again.
                        this.shipJustPlaced = true;
                        if (this.shipsPlaced != 10) {
                            this.setState((byte)3);
                        }
                        this.shipVertical = 0;
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (Exception exception) {
                        }
                        if (this.shipsPlaced != 10) {
                            this.choosingShip = true;
                            this.selectorY = 30;
                            this.selectorWidth = 13;
                            this.selectorHeight = 12;
                            this.lastKeyCode = 0;
                            this.setState((byte)2);
                        }
                    }
                    // 'p' and 'b' send message 3 after every confirm press, whether or not a ship
                    // was placed.
                    if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') break;
                    this.game.sendGameData((byte)3, (byte)0, (byte)0, (byte)0);
                    break;
                }
            }
            // After the tenth ship the cursor resets for firing, and startPending makes run show
            // the start messages. Single-player marks the game started and fills the battle menu,
            // while 'p' and 'b' send message 2.
            if (this.shipsPlaced == 10) {
                this.choosingShip = false;
                this.shipJustPlaced = false;
                GameCanvas.cursorRow = 0;
                GameCanvas.cursorCol = 0;
                GameCanvas.firingEnabled = true;
                ShipPlacer.started = true;
                this.startPending = true;
                if (ShipPlacer.started && ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') {
                    SeaBattle.gameStarted = true;
                    this.showGameMenu();
                }
                if (ComputerPlayer.difficulty == 'p' || ComputerPlayer.difficulty == 'b') {
                    this.game.sendGameData((byte)2, (byte)0, (byte)0, (byte)0);
                }
            } else if (!this.choosingShip && this.shipsPlaced != 10) {
                this.setState((byte)3);
            }
        }
    }

    /**
     * Runs on the game thread for each queued key once the game has started.
     */
    public void handleFireKey(int keyCode) throws Exception {
        // Key 5 (MIDP KEY_NUM5) only flips between the two boards. The board flags record which
        // board was drawn last, so ownBoardDrawn means the own board is showing.
        if (keyCode == 53 && !GameCanvas.messageShown) {
            if (ownBoardDrawn) {
                this.setState((byte)8);
            } else if (enemyBoardDrawn) {
                this.setState((byte)7);
            }
        }
        else if (GameCanvas.firingEnabled && !GameCanvas.messageShown && SeaBattle.localTurn) {
            // The arrow and digit keys move the target cursor within 0 to 9; a move off the edge
            // is ignored.
            switch (keyCode) {
                case -62: 
                case 54: {
                    if (GameCanvas.cursorCol + 1 >= 10) break;
                    ++GameCanvas.cursorCol;
                    break;
                }
                case -61: 
                case 52: {
                    if (GameCanvas.cursorCol - 1 >= 0) {
                        --GameCanvas.cursorCol;
                    }
                    break;
                }
                case -60: 
                case 56: {
                    if (GameCanvas.cursorRow + 1 >= 10) break;
                    ++GameCanvas.cursorRow;
                    break;
                }
                case -59: 
                case 50: {
                    if (GameCanvas.cursorRow - 1 >= 0) {
                        --GameCanvas.cursorRow;
                    }
                    break;
                }
                case -26: {
                    // Only unshot cells, 0 or 1, can be fired at; cells holding 2 or 3 go to the
                    // already-fired branch below.
                    if (this.board.cpuBoard[GameCanvas.cursorRow][GameCanvas.cursorCol] == this.cellEmpty || this.board.cpuBoard[GameCanvas.cursorRow][GameCanvas.cursorCol] == this.cellShip) {
                        switch (this.board.cpuBoard[GameCanvas.cursorRow][GameCanvas.cursorCol]) {
                            case cellEmpty: {
                                // A miss passes the turn: opponentTurn is set, and in 'p' and 'b'
                                // localTurn is cleared and message 0 carries the row, column and
                                // sunk count.
                                this.board.cpuBoard[GameCanvas.cursorRow][GameCanvas.cursorCol] = 2;
                                if (GameMidlet.musicEnabled) {
                                    this.game.playSplash();
                                }
                                this.setState((byte)8);
                                GameCanvas.opponentTurn = true;
                                if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') break;
                                SeaBattle.localTurn = false;
                                this.game.sendGameData((byte)0, GameCanvas.cursorRow, GameCanvas.cursorCol, this.enemyShipsSunk);
                                break;
                            }
                            case cellShip: {
                                // A hit keeps the turn; in 'p' and 'b' message 1 sends the same
                                // fields.
                                this.board.cpuBoard[GameCanvas.cursorRow][GameCanvas.cursorCol] = 3;
                                ComputerPlayer.lastShipIndex = -1;
                                if (GameMidlet.musicEnabled) {
                                    this.game.playBoom();
                                }
                                // enemyShipsSunk rises only when markSunkShip returns true, and 10 of these
                                // end the game as type 1.
                                if (this.computer.markSunkShip((byte)0)) {
                                    this.enemyShipsSunk = (byte)(this.enemyShipsSunk + 1);
                                }
                                if (!GameCanvas.messageShown) {
                                    this.setState((byte)8);
                                }
                                GameCanvas.opponentTurn = false;
                                if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') break;
                                SeaBattle.localTurn = true;
                                this.game.sendGameData((byte)1, GameCanvas.cursorRow, GameCanvas.cursorCol, this.enemyShipsSunk);
                                break;
                            }
                        }
                        // The 800 ms pause keeps the splash or boom visible before the result is
                        // checked.
                        try {
                            Thread.sleep(800L);
                        }
                        catch (Exception e) {
                            this.log("[SeaBattleCanvas]: sleeping probs...");
                        }
                        if (this.enemyShipsSunk == 10) {
                            this.showEndMessage(1);
                        }
                        // After a miss, single-player runs the computer's shots straight away, and
                        // 'p' and 'b' show the own board in state 7.
                        if (GameCanvas.opponentTurn && !GameCanvas.messageShown) {
                            if (ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b') {
                                this.awaitCpuShot();
                            } else if (ComputerPlayer.difficulty == 'p' || ComputerPlayer.difficulty == 'b') {
                                this.setState((byte)7);
                            }
                        }
                        break;
                    }
                    // Firing at a cell that was already shot only logs and keeps the turn.
                    this.log("[SeaBattleCanvas]: ----------------------->ALREADY FIRED.");
                    GameCanvas.opponentTurn = false;
                }
            }
            // Unless the game has ended, the enemy board with the player's banner is redrawn:
            // always in single-player, and in 'p' and 'b' only while it is still this side's turn.
            // This also redraws the pointer after each cursor move.
            if (!GameCanvas.messageShown && ((ComputerPlayer.difficulty == 'p' || ComputerPlayer.difficulty == 'b') && SeaBattle.localTurn || ComputerPlayer.difficulty != 'p' && ComputerPlayer.difficulty != 'b')) {
                GameCanvas.opponentTurn = false;
                this.setState((byte)8);
            }
        }
    }

    /**
     * Swaps the placement menu for the four battle entries, in the order commandAction reads their
     * indices.
     */
    public void showGameMenu() {
        this.menuList.deleteAll();
        this.menuList.append(LocalizedStrings.getString(74), this.continueIconImage);
        this.menuList.append(LocalizedStrings.getString(75), this.restartIconImage);
        this.menuList.append(LocalizedStrings.getString(73), this.helpIconImage);
        this.menuList.append(LocalizedStrings.getString(68), this.quitIconImage);
    }

    /**
     * Plays the computer's turn on the game thread: the own board with the CPU banner for 1.2 s,
     * one shot from playTurn, a redraw, then 1 s more.
     */
    public void awaitCpuShot() {
        int step = 0;
        this.setState((byte)7);
        try {
            Thread.sleep(1200L);
        }
        catch (Exception e) {
            this.log("[SeaBattleCanvas]: ERROR:----------------------->THREAD SLEEP." + e);
        }
        boolean cpuHit = this.computer.playTurn();
        this.setState((byte)7);
        // playTurn's result becomes opponentTurn, so a hit earns the computer another shot and a
        // miss returns to handleFireKey.
        GameCanvas.opponentTurn = cpuHit;
        try {
            Thread.sleep(1000L);
        }
        catch (Exception e) {
            this.log("[SeaBattleCanvas]: ERROR:----------------------->THREAD SLEEP." + e);
        }
        // ComputerPlayer.shipsSunk reaching 10 ends the game as type 0, and messageShown then
        // stops the recursion below.
        if (ComputerPlayer.shipsSunk == 10) {
            this.showEndMessage(0);
        }
        // Each further hit recurses once, so a run of hits adds one stack level per shot.
        if (GameCanvas.opponentTurn && !GameCanvas.messageShown) {
            this.awaitCpuShot();
        }
    }

    public void setGameState(byte state) {
        this.gameState = state;
    }

    /**
     * Fills the whole screen with a fixed color before a logo is drawn.
     */
    public void clearBackground(Graphics g) {
        g.setColor(268435455);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Loads the logo again on every paint and drops the reference afterwards; anchor 3,
     * HCENTER|VCENTER, centres it on the screen.
     */
    public void drawCompanyLogo2(Graphics g) {
        Image companyLogo = null;
        this.clearBackground(g);
        try {
            companyLogo = Image.createImage("/res/images/logoCompany.png");
        }
        catch (Exception e) {
            this.log("[SeaBattleCanvas]: drawCompanyLogo(): ERROR:----------------------->" + e);
        }
        g.drawImage(companyLogo, this.screenWidth / 2, this.screenHeight / 2, 3);
        companyLogo = null;
    }

    /**
     * Loads the app logo on every paint and adds the triangle mark at 120,167 that most screens
     * share.
     */
    public void drawAppLogo(Graphics g) {
        Image appLogo = null;
        this.clearBackground(g);
        try {
            appLogo = Image.createImage("/res/images/logoApp.png");
        }
        catch (Exception e) {
            this.log("[SeaBattleCanvas]: drawApplicationLogo(): ERROR:----------------------->" + e);
        }
        g.drawImage(appLogo, 0, 0, 20);
        g.drawImage(this.triangleImage, 120, 167, 20);
    }

    /**
     * Resets every placement field and both sunk counters, copies the ship counts for this
     * difficulty and opens ship choice at state 2. The menu, run's setup step and resetGame all
     * call it.
     */
    public void setupBoard() throws Exception {
        this.setTitle("Align your ships.");
        // arraycopy copies board.shipSizes whole, so that array must not have more than the 6
        // entries of shipCounts, or an IndexOutOfBoundsException is thrown.
        System.arraycopy(this.board.shipSizes, 0, shipCounts, 0, this.board.shipSizes.length);
        GameCanvas.cursorRow = 0;
        GameCanvas.cursorCol = 0;
        this.enemyShipsSunk = 0;
        ComputerPlayer.shipsSunk = 0;
        this.shipLength = 1;
        this.shipVertical = 0;
        this.shipsPlaced = 0;
        this.shipJustPlaced = false;
        this.choosingShip = true;
        this.selectorY = 30;
        this.selectorWidth = 13;
        this.selectorHeight = 12;
        this.board.clearBoards(this.board.playerBoard, this.board.playerShips);
        this.lastKeyCode = 0;
        GameCanvas.canRepaint = true;
        this.setState((byte)2);
    }

    /**
     * Draws each placed ship from its first cell, and the image covers the rest of its length.
     * Lengths outside 1 to 4 and orientations other than 0 and 1 draw nothing.
     */
    public void drawPlacedShips(Graphics g) {
        for (int index = 0; index < this.shipsPlaced; ++index) {
            // playerShips keeps the row at index 0 and the column at index 1.
            byte x = this.board.playerShips[index][1];
            byte y = this.board.playerShips[index][0];
            byte vertical = this.board.playerShips[index][2];
            byte length = this.board.playerShips[index][3];
            switch (vertical) {
                case 0: {
                    switch (length) {
                        case 1: {
                            this.drawCellImage(y, x, this.ship1Image, g);
                            break;
                        }
                        case 2: {
                            this.drawCellImage(y, x, this.ship2Image, g);
                            break;
                        }
                        case 3: {
                            this.drawCellImage(y, x, this.ship3Image, g);
                            break;
                        }
                        case 4: {
                            this.drawCellImage(y, x, this.ship4Image, g);
                        }
                    }
                    break;
                }
                case 1: {
                    switch (length) {
                        case 1: {
                            this.drawCellOverlay(y, x, this.ship1VerticalImage, g);
                            break;
                        }
                        case 2: {
                            this.drawCellOverlay(y, x, this.ship2VerticalImage, g);
                            break;
                        }
                        case 3: {
                            this.drawCellOverlay(y, x, this.ship3VerticalImage, g);
                            break;
                        }
                        case 4: {
                            this.drawCellOverlay(y, x, this.ship4VerticalImage, g);
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the same image choice as drawPlacedShips for a single ship at any cell, used for the
     * preview during placement.
     */
    public void drawShipAt(int row, int col, int vertical, int length, Graphics g) {
        switch (vertical) {
            case 0: {
                switch (length) {
                    case 1: {
                        this.drawCellImage(row, col, this.ship1Image, g);
                        break;
                    }
                    case 2: {
                        this.drawCellImage(row, col, this.ship2Image, g);
                        break;
                    }
                    case 3: {
                        this.drawCellImage(row, col, this.ship3Image, g);
                        break;
                    }
                    case 4: {
                        this.drawCellImage(row, col, this.ship4Image, g);
                    }
                }
                break;
            }
            case 1: {
                switch (length) {
                    case 1: {
                        this.drawCellOverlay(row, col, this.ship1VerticalImage, g);
                        break;
                    }
                    case 2: {
                        this.drawCellOverlay(row, col, this.ship2VerticalImage, g);
                        break;
                    }
                    case 3: {
                        this.drawCellOverlay(row, col, this.ship3VerticalImage, g);
                        break;
                    }
                    case 4: {
                        this.drawCellOverlay(row, col, this.ship4VerticalImage, g);
                    }
                }
            }
        }
    }

    /**
     * Cells are 13 px square and the board starts 23 px down, under the top banner. Row 2, column
     * 3 is drawn at x 39, y 49, and ten rows end at y 153, where the bottom banner goes.
     */
    public void drawCellImage(int row, int col, Image image, Graphics g) {
        g.drawImage(image, col * 13, row * 13 + 23, 20);
    }

    /**
     * Places an image exactly as drawCellImage does; the vertical ship images go through here.
     */
    public void drawCellOverlay(int row, int col, Image image, Graphics g) {
        g.drawImage(image, col * 13, row * 13 + 23, 20);
    }

    /**
     * drawRect covers width+1 by height+1 pixels. A horizontal length 3 selector at column 0 spans
     * x 0 to 39 and 13 pixel rows, and a vertical one is 13 px wide and 13*length-1 high.
     */
    public void drawSelector(int row, int col, int vertical, int length, Graphics g) {
        int w = 0;
        int h = 0;
        int x = col * 13;
        int y = row * 13 + 23;
        switch (vertical) {
            case 0: {
                w = 13 * length;
                h = 12;
                break;
            }
            case 1: {
                w = 13;
                h = 13 * length - 1;
            }
        }
        g.setColor(255, 0, 0);
        g.drawRect(x, y, w, h);
    }

    public void drawEnemyBoard(Graphics g) {
        // Drawing has side effects. Showing the enemy board turns firing on and sets
        // enemyBoardDrawn, so key 5 in handleFireKey then switches to the own board.
        GameCanvas.firingEnabled = true;
        // The sea, grid and bottom banner are redrawn in full, so earlier pointer positions
        // disappear.
        this.markEnemyBoardDrawn();
        g.drawImage(this.seaImage, 0, 23, 20);
        g.drawImage(this.gridImage, 0, 23, 20);
        g.drawImage(this.bannerImage, 0, 153, 20);
        // Only shot cells are drawn, 2 as splash and 3 as boom. Unhit ship cells stay hidden, and
        // drawSunkShips then adds the ships marked as sunk.
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                int x = col * 13;
                int y = row * 13 + 23;
                switch (this.board.cpuBoard[row][col]) {
                    case 2: {
                        g.drawImage(this.splashImage, x, y, 20);
                        break;
                    }
                    case 3: {
                        g.drawImage(this.boomImage, x, y, 20);
                    }
                }
            }
        }
        this.drawSunkShips(g);
        this.drawPlayerHits(this.enemyShipsSunk, g);
        this.drawCpuHits(ComputerPlayer.shipsSunk, g);
        g.drawImage(this.triangleImage, 120, 167, 20);
    }

    /**
     * Frame for placement and for the step where a length is chosen: the top banner with title
     * string 71, the empty grid and the ships placed so far. Callers add the moving ship and
     * selector.
     */
    public void drawPlacementScreen(Graphics g) {
        g.drawImage(this.bannerImage, 0, 0, 20);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(32, 0, 8));
        g.drawString(" " + LocalizedStrings.getString(71), 50, 5, 20);
        g.drawImage(this.seaImage, 0, 23, 20);
        g.drawImage(this.gridImage, 0, 23, 20);
        this.drawPlacedShips(g);
        g.drawImage(this.bannerImage, 0, 153, 20);
        g.drawImage(this.triangleImage, 120, 167, 20);
    }

    /**
     * Own-board view. It clears firingEnabled, marks the own board as drawn, draws the placed
     * ships, the opponent's splashes and hits from playerBoard and the sunk overlays; the counters
     * show only once SeaBattle.gameStarted is true.
     */
    public void drawBattleScreen(Graphics g) {
        GameCanvas.firingEnabled = false;
        this.markOwnBoardDrawn();
        g.drawImage(this.seaImage, 0, 23, 20);
        g.drawImage(this.gridImage, 0, 23, 20);
        this.drawPlacedShips(g);
        g.drawImage(this.bannerImage, 0, 153, 20);
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                int x = col * 13;
                int y = row * 13 + 23;
                switch (this.board.playerBoard[row][col]) {
                    case 2: {
                        g.drawImage(this.splashImage, x, y, 20);
                        break;
                    }
                    case 3: {
                        g.drawImage(this.boomImage, x, y, 20);
                    }
                }
            }
        }
        this.drawOwnShips(g);
        if (SeaBattle.gameStarted) {
            this.drawPlayerHits(this.enemyShipsSunk, g);
            this.drawCpuHits(ComputerPlayer.shipsSunk, g);
        }
        g.drawImage(this.triangleImage, 120, 167, 20);
    }

    /**
     * x 48 is the player's slot and x 88 the opponent's. The side to move gets its turn icon and
     * the other slot gets the off icon, as drawCpuTurnBanner does the other way round.
     */
    public void drawUserTurnBanner(Graphics g) {
        g.drawImage(this.bannerImage, 0, 0, 20);
        g.drawImage(this.userTurnImage, this.sideIconX1, this.sideIconY1, 20);
        g.drawImage(this.offImage, this.sideIconX2, this.sideIconY2, 20);
        this.drawPlayerHits(this.enemyShipsSunk, g);
        this.drawCpuHits(ComputerPlayer.shipsSunk, g);
    }

    public void drawCpuTurnBanner(Graphics g) {
        g.drawImage(this.bannerImage, 0, 0, 20);
        g.drawImage(this.cpuTurnImage, this.sideIconX2, this.sideIconY2, 20);
        g.drawImage(this.offImage, this.sideIconX1, this.sideIconY1, 20);
        this.drawPlayerHits(this.enemyShipsSunk, g);
        this.drawCpuHits(ComputerPlayer.shipsSunk, g);
    }

    /**
     * Takes the column before the row, unlike the other cell helpers.
     */
    public void drawPointer(int col, int row, Graphics g) {
        g.drawImage(this.pointerImage, col * 13, row * 13 + 23, 20);
    }

    /**
     * Overlays the sunk image for each of the 10 opponent ships whose flag at index 4 is 1; ships
     * still afloat stay hidden.
     */
    public void drawSunkShips(Graphics g) {
        for (int i = 0; i < 10; ++i) {
            byte x = this.board.cpuShips[i][0];
            byte y = this.board.cpuShips[i][1];
            byte vertical = this.board.cpuShips[i][2];
            byte length = this.board.cpuShips[i][3];
            if (this.board.cpuShips[i][4] != 1) continue;
            this.drawShip(x, y, vertical, length, g);
        }
    }

    /**
     * drawPlacedShips has already drawn each ship normally; this adds the sunk image over every
     * one flagged 1 at index 4.
     */
    public void drawOwnShips(Graphics g) {
        for (int i = 0; i < 10; ++i) {
            if (this.board.playerShips[i][4] != 1) continue;
            this.drawShip(this.board.playerShips[i][0], this.board.playerShips[i][1], this.board.playerShips[i][2], this.board.playerShips[i][3], g);
        }
    }

    /**
     * Sunk counterpart of drawShipAt, with the same choice by orientation and length.
     */
    public void drawShip(int row, int col, int vertical, int length, Graphics g) {
        switch (vertical) {
            case 0: {
                switch (length) {
                    case 1: {
                        this.drawCellImage(row, col, this.ship1SunkImage, g);
                        break;
                    }
                    case 2: {
                        this.drawCellImage(row, col, this.ship2SunkImage, g);
                        break;
                    }
                    case 3: {
                        this.drawCellImage(row, col, this.ship3SunkImage, g);
                        break;
                    }
                    case 4: {
                        this.drawCellImage(row, col, this.ship4SunkImage, g);
                    }
                }
                break;
            }
            case 1: {
                switch (length) {
                    case 1: {
                        this.drawCellOverlay(row, col, this.ship1VerticalSunkImage, g);
                        break;
                    }
                    case 2: {
                        this.drawCellOverlay(row, col, this.ship2VerticalSunkImage, g);
                        break;
                    }
                    case 3: {
                        this.drawCellOverlay(row, col, this.ship3VerticalSunkImage, g);
                        break;
                    }
                    case 4: {
                        this.drawCellOverlay(row, col, this.ship4VerticalSunkImage, g);
                    }
                }
            }
        }
    }

    /**
     * Pads to two digits, so 7 shows as "07". The argument is not read; the count comes from
     * enemyShipsSunk.
     */
    public void drawPlayerHits(int sunkShips, Graphics g) {
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(32, 0, 8));
        if (this.enemyShipsSunk <= 9) {
            g.drawString("0" + this.enemyShipsSunk, 68, 5, 20);
        } else {
            g.drawString("" + this.enemyShipsSunk, 68, 5, 20);
        }
    }

    /**
     * Same two-digit format as drawPlayerHits at x 108, reading ComputerPlayer.shipsSunk in place
     * of its argument.
     */
    public void drawCpuHits(int sunkShips, Graphics g) {
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(32, 0, 8));
        if (ComputerPlayer.shipsSunk <= 9) {
            g.drawString("0" + ComputerPlayer.shipsSunk, 108, 5, 20);
        } else {
            g.drawString("" + ComputerPlayer.shipsSunk, 108, 5, 20);
        }
    }

    /**
     * Returns to placement for a new round: ship sizes for the current difficulty, the
     * placement-phase flags, the three-entry menu and a fresh board through setupBoard. It is the
     * only place in this class that clears messageShown.
     */
    public void resetGame() {
        this.board.setShipSizes(ComputerPlayer.difficulty);
        ShipPlacer.cpuAligned = true;
        ShipPlacer.started = false;
        ShipPlacer.ready = false;
        SeaBattle.gameStarted = false;
        GameCanvas.messageShown = false;
        this.menuList.deleteAll();
        this.menuList.append(LocalizedStrings.getString(72), this.resetIconImage);
        this.menuList.append(LocalizedStrings.getString(73), this.helpIconImage);
        this.menuList.append(LocalizedStrings.getString(68), this.quitIconImage);
        try {
            this.setupBoard();
        }
        catch (Exception e) {
            this.log("[SeaBattleCanvas]: makeSettings(): setBoard(): ERROR:----------------------->" + e);
        }
    }

    /**
     * Type 0 follows the computer's tenth sinking and type 1 the player's.
     */
    public void showEndMessage(int type) {
        // messageShown is set first, so handleFireKey and awaitCpuShot stop acting on the board at
        // once.
        GameCanvas.messageShown = true;
        switch (type) {
            case 0: {
                this.showMessage(" ", "    " + LocalizedStrings.getString(64));
                break;
            }
            case 1: {
                this.showMessage(" ", "    " + LocalizedStrings.getString(63));
                break;
            }
        }
        // The commands go on after showMessage, which would otherwise remove them.
        this.messageForm.addCommand(this.playAgainCommand);
        this.messageForm.addCommand(this.declinePlayAgainCommand);
        this.display.setCurrent(this.messageForm);
    }

    /**
     * The body is empty, so every log call in this class does nothing.
     */
    public void log(String message) {
    }
}
