package com.velrerix.seabattle;

import com.siemens.mp.lcdui.Form;
import com.siemens.mp.resource.Resource;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SeaBattle extends GameMidlet implements CommandListener, ConnectionListener, Runnable {

    private final byte boardSize = 40;

    private Random random;
    private boolean inviteExpired = false;
    private boolean alignPending = false;
    private boolean rejectPending = false;
    private boolean initialTurn = true;
    private boolean opponentQuit = false;
    private static byte turnState = 0;

    public static boolean inviter = false;
    public static boolean smsPending = false;
    public static boolean gameStarted = false;
    public static boolean localTurn = false;
    public static boolean quitPending = false;
    public static boolean restartPending = false;
    private static boolean restartAccepted = false;
    private static boolean restartRequested = false;
    public static boolean restartAfterOverPending = false;
    public static boolean remoteRestartReceived = false;
    public static boolean paused = false;

    private Command acceptP2PCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(39), Command.OK, 1, Resource.getCenterKeyIcon(3));
    private Command declineP2PCommand = new Command(LocalizedStrings.getString(40), Command.BACK, 2);
    private Command acceptRestartCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(39), Command.OK, 1, Resource.getCenterKeyIcon(3));
    private Command declineRestartCommand = new Command(LocalizedStrings.getString(40), Command.BACK, 2);
    private Command acceptInviteCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(39), Command.OK, 1, Resource.getCenterKeyIcon(3));
    private Command declineInviteCommand = new Command(LocalizedStrings.getString(40), Command.BACK, 2);
    // cancel a Bluetooth wait (hosting, searching), with its Back twin; resume takes back a restart request
    private Command cancelCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(43), Command.OK, 1, Resource.getCenterKeyIcon(1));
    private Command cancelBackCommand = new Command("", Command.BACK, 1);
    private Command resumeCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(43), Command.SCREEN, 1, Resource.getCenterKeyIcon(1));

    private Form mainForm;
    private Alert alert;
    private ImageItem statusImage = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, null);
    private StringItem statusText = new StringItem(null, null);

    private Thread gameThread;
    public Timer timer;

    private SocketListener socketServer;
    private SmsListener smsHandler;

    private SocketClientConnection socketClient;
    private BluetoothClientConnection bluetoothClient;

    private GameCanvas gameCanvas;
    private ShipPlacer boardModel;  // board model
    private BluetoothClient bluetoothSearch;
    private BluetoothListener bluetoothListener;    // bluetooth

    private String smsAddress;
    private String remoteAddress;
    private StringBuffer messageBuffer;


    public SeaBattle() {

        log("[SeaBattle]: SeaBattle()");
        mainForm = new Form("");
        mainForm.setCommandListener(this);
        setHeadlineIcon(mainForm);
    }

    /**
     * paused tells a resume apart from the first start. A resume keeps the running game and does
     * not rebuild the board or canvas.
     */
    public void startApp() {

        log("[SeaBattle]: startApp()");

        if (!paused) {
            log("Normal activation....");
            messageBuffer = new StringBuffer();
            initGame();
            gameCanvas.setGameState((byte) 1);
            try {
                // receives the SMS invitations
                smsHandler = new SmsListener(this);
            } catch (Exception ex) {
                log("[SeaBattle]: ERROR:--------------------->OPENING SMS LISTENER: " + ex);
            }
        }
        paused = false;
        GameCanvas.shown = true;
    }

    /**
     * startApp reads this flag when the application resumes.
     */
    public void pauseApp() {
        System.out.println("Application paused");
        paused = true;
        GameCanvas.shown = false;
        notifyPaused();
    }

    /**
     * notifyDestroyed runs even when cleanup throws.
     */
    public void destroyApp(boolean unconditional) {
        log("[SeaBattle]: destroyApp()");
        try {
            closeRecordStore();
            display.setCurrent((Displayable) null);
            gameCanvas = null;
        } catch (Exception ex) {
            log("[SeaBattle]: ERROR:--------------------->destroyApp(): " + ex);
        }
        notifyDestroyed();
    }

    // A separate thread to handle network communication
    public void run() {

        // The loop polls flags set by command handlers and connection callbacks. stopThread ends
        // it after the current pass by clearing gameThread (or handing it to a new loop). Most
        // flags are cleared before they are acted on, so each action runs once.
        while (gameThread == Thread.currentThread()) {
            pause(50);

            // P2P MODE :: START SOCKET LISTENER
            if ((ComputerPlayer.difficulty == 'p') && (listenerOpened == false)) {
                listenerOpened = true;
                socketServer = new SocketListener("socket://:4444", this);
                socketServer.start();
            }

            // P2P MODE :: SEND SMS COMMAND
            if ((ComputerPlayer.difficulty == 'p') && (smsPending == true)) {
                log("sending sms");
                smsPending = false;
                // The buddy entry becomes the SMS destination and the local socket address becomes
                // the payload. The receiver reads that address back as remoteAddress.
                SmsListener.buddyNumber = getBuddyInfo2(selectedBuddy, (byte) 0);
                try {
                    sendSms(SmsListener.buddyNumber, SocketListener.localAddress); // PORT
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->SENDING SMS REQUEST: " + ex);
                }
            }

            // P2P MODE :: invitation timed out, close the socket listener
            if ((ComputerPlayer.difficulty == 'p') && (inviteExpired == true)) {
                inviteExpired = false;
                socketServer.close();
            }

            // invitation accepted: send align command
            if (alignPending) {
                alignPending = false;

                switch (ComputerPlayer.difficulty) {
                    case 'b':
                        try {
                            bluetoothClient.sendCommand((byte) 5);
                        } catch (Exception ex) {
                            log("[SeaBattle]: ERROR:--------------------->SENDING ALIGN IN BLUETOOTH:" + ex);
                            showConnectionError2();
                        }
                        break;

                    case 'p':
                        try {
                            // remoteAddress was taken from the SMS text in onDataReceived.
                            socketClient = new SocketClientConnection(remoteAddress, this, boardModel);
                            socketClient.sendCommand((byte) 5);
                        } catch (Exception ex) {
                            // the error is shown once and the game does not start
                            log("[SeaBattle]: ERROR:--------------------->CREATING p2pClientConnection:" + ex);
                            showConnectionError2();
                            continue;
                        }
                        break;
                }

                // go to alignment screen
                gameCanvas.setGameState((byte) 0);
                gameCanvas.startThread();

            } else if (rejectPending) {
                log("rejecting in thread ");
                rejectPending = false;

                switch (ComputerPlayer.difficulty) {
                    case 'b':
                        try {
                            // the declined link is left to the peer to close; the listener's
                            // notifier was closed once the peer came, a new one listens
                            bluetoothClient.stop();
                            bluetoothClient.sendCommand((byte) 8);
                            bluetoothListener.start();
                            addCancelCommands();
                        } catch (Exception ex) {
                            log("[SeaBattle]: ERROR:--------------------->REJECTING: " + ex);
                            showConnectionError2();
                        }
                        gameCanvas.setGameState((byte) 0);
                        break;

                    case 'p':
                        try {
                            socketClient = new SocketClientConnection(remoteAddress, this, boardModel);
                            socketClient.sendCommand((byte) 8);
                            // The two-second pause runs between sending the reject and closing the
                            // socket and destroying the application.
                            Thread.sleep(2000);

                            socketClient.close();
                            destroyApp(true);
                        } catch (Exception ex) {
                            log("[SeaBattle]: ERROR:--------------------->REJECTING: " + ex);
                            showConnectionError2();
                        }
                        break;
                }
            }

            // game ready to start
            if (ShipPlacer.started && ShipPlacer.ready) {
                // initialTurn makes this start sequence run once per game. resetState sets it
                // again for the next game.
                gameStarted = true;
                if (initialTurn) {
                    gameCanvas.showGameMenu();

                    // Only the side with inviter set draws the first player. The other side
                    // learns the order from command 6 or 7, so the two devices do not each draw
                    // separately.
                    if (inviter) {
                        chooseFirstPlayer();
                    }
                    showMessage(LocalizedStrings.getString(32), LocalizedStrings.getString(51));
                    display.setCurrent(mainForm);
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {}

                    display.setCurrent(gameCanvas);
                    initialTurn = false;
                }
            }

            // MODE_P2P/MODE_BLUETOOTH GAME & LOCAL TURN
            if (gameStarted && (turnState == 1) && inviter) {
                // Cleared first so the turn message is sent only once per draw.
                turnState = 0;

                // switch players role
                localTurn = true;
                GameCanvas.opponentTurn = false;

                // communicate changed state
                switch (ComputerPlayer.difficulty) {
                    case 'p':
                        try {
                            socketClient.sendCommand((byte) 6);
                        } catch (Exception ex) {
                            log("[SeaBattle]: ERROR:--------------------->REQUESTING WAIT: " + ex);
                            showConnectionError2();
                        }
                        break;
                    case 'b':
                        try {
                            bluetoothClient.sendCommand((byte) 6);
                        } catch (Exception ex) {
                            log("[SeaBattle]: ERROR:--------------------->REQUESTING WAIT: " + ex);
                            showConnectionError2();
                        }
                        break;
                }
                gameCanvas.setState((byte) 8);

            } else if (gameStarted && (turnState == 2) && inviter) {
                turnState = 0;

                // REMOTE TURN
                localTurn = false;
                GameCanvas.opponentTurn = true;

                // reverse and send new state
                switch (ComputerPlayer.difficulty) {
                    case 'p':
                        try {
                            socketClient.sendCommand((byte) 7);
                        } catch (Exception ex) {
                            log("[SeaBattle]: ERROR:--------------------->REQUESTING INITIAL MOVE: " + ex);
                            showConnectionError2();
                        }
                        break;

                    case 'b':
                        try {
                            bluetoothClient.sendCommand((byte) 7);
                        } catch (Exception ex) {
                            log("[SeaBattle]: ERROR:--------------------->REQUESTING INITIAL MOVE: " + ex);
                            showConnectionError2();
                        }
                        break;
                }
                gameCanvas.setState((byte) 10);
            }

            // QUIT APPLICATION
            if (quitPending) {
                // The peer handles 4 by showing the quit message and running
                // handleMultiPlayerExit.
                quitPending = false;

                switch (ComputerPlayer.difficulty) {
                    case 'b':
                        bluetoothClient.stop();
                        try {
                            bluetoothClient.sendCommand((byte) 4);
                        } catch (Exception ex) {
                            log("[SeaBattle]: ERROR:--------------------->SENDING QUIT GAME");
                            showConnectionError2();
                        }
                        break;
                    case 'p':
                        socketClient.stop();
                        try {
                            socketClient.sendCommand((byte) 4);
                        } catch (Exception ex) {
                            log("[SeaBattle]: ERROR:--------------------->SENDING QUIT GAME");
                            showConnectionError2();
                        }
                        break;
                }

                showMessage(LocalizedStrings.getString(50), "           " + LocalizedStrings.getString(47));
                display.setCurrent(mainForm);

                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {}

                handleMultiPlayerExit();
            }

            // The three restart branches read restartPending, restartAccepted and restartRequested
            // as one state. (true,false,false) sends a request (9), (true,true,true) confirms it
            // (10) and (true,true,false) declines it (11). declineRestart and confirmRestart set the
            // last two.
            if (restartPending && !restartAccepted && !restartRequested) {
                showMessage("", LocalizedStrings.getString(49));
                mainForm.addCommand(resumeCommand);
                display.setCurrent(mainForm);
                turnState = 0;
                restartPending = false;
                restartAccepted = false;
                restartRequested = false;

                if (ComputerPlayer.difficulty == 'p') {
                    try {
                        socketClient.sendCommand((byte) 9);
                    } catch (Exception ex) {
                        log("[SeaBattle]: ERROR:--------------------->SENDING RESTART: " + ex);
                        showConnectionError2();
                    }
                } else if (ComputerPlayer.difficulty == 'b') {
                    try {
                        bluetoothClient.sendCommand((byte) 9);
                    } catch (Exception ex) {
                        log("[SeaBattle]: ERROR:--------------------->SENDING RESTART: " + ex);
                        showConnectionError2();
                    }
                }
            } else if (restartPending && restartAccepted && restartRequested) {
                if (inviter) { // MODE_P2P/MODE_BLUETOOTH
                    chooseFirstPlayer();
                }

                // re-initialize playing field
                resetState();
                boardModel.clearBoards(ShipPlacer.cpuBoard, ShipPlacer.cpuShips);
                gameCanvas.resetGame();

                if (ComputerPlayer.difficulty == 'p') {
                    try {
                        socketClient.sendCommand((byte) 10);
                    } catch (Exception ex) {
                        log("[SeaBattle]: ERROR:--------------------->SENDING RESTART: " + ex);
                        showConnectionError2();
                    }
                } else if (ComputerPlayer.difficulty == 'b') {
                    try {
                        bluetoothClient.sendCommand((byte) 10);
                    } catch (Exception ex) {
                        log("[SeaBattle]: ERROR:--------------------->SENDING RESTART: " + ex);
                        showConnectionError2();
                    }
                }
            } else if (restartPending && restartAccepted && !restartRequested) {
                turnState = 0;
                restartPending = false;
                restartAccepted = false;
                restartRequested = false;

                if (ComputerPlayer.difficulty == 'p') {
                    try {
                        socketClient.sendCommand((byte) 11);
                    } catch (Exception ex) {
                        log("[SeaBattle]: ERROR:--------------------->SENDING RESTART: " + ex);
                        showConnectionError2();
                    }
                } else if (ComputerPlayer.difficulty == 'b') {
                    try {
                        bluetoothClient.sendCommand((byte) 11);
                    } catch (Exception ex) {
                        log("[SeaBattle]: ERROR:--------------------->SENDING RESTART: " + ex);
                        showConnectionError2();
                    }
                }
            }

            // REQUEST to RESTART AFTER A GAME_OVER
            if (restartAfterOverPending) {
                restartAfterOverPending = false;
                log("A sending RESTART_AFTR_GAME_OVER");

                if (ComputerPlayer.difficulty == 'p') {
                    try {
                        socketClient.sendCommand((byte) 12);
                    } catch (Exception ex) {
                        log("[SeaBattle]: ERROR:--------------------->SENDING RESTART AFTER GAME OVER: " + ex);
                        showConnectionError2();
                    }
                } else if (ComputerPlayer.difficulty == 'b') {
                    try {
                        bluetoothClient.sendCommand((byte) 12);
                    } catch (Exception ex) {
                        log("[SeaBattle]: ERROR:--------------------->SENDING RESTART AFTER GAME OVER: " + ex);
                        showConnectionError2();
                    }
                }

                // Blocks this thread until the opponent's own restart request arrives. The socket
                // and Bluetooth handlers set remoteRestartReceived on command 12 from the
                // connection side, so this wait ends once both players have asked, or when the
                // game ends (a quit, a lost link) and stops this loop.
                while (!remoteRestartReceived && gameThread == Thread.currentThread()) {
                    pause(50);
                }
                if (!remoteRestartReceived) {
                    continue;
                }

                restartAfterGameOver();
                log("A received RESTART_AFTR_GAME_OVER");
                remoteRestartReceived = false;

                log("broke");
                continue;
            } else if (remoteRestartReceived) {
                remoteRestartReceived = false;
                log("B received RESTART_AFTR_GAME_OVER");

                // Here the opponent asked first, so this thread waits for the local player to ask
                // too and only then answers with 12. Both devices therefore run
                // restartAfterGameOver only after both requests exist (or the game ends).
                while (!restartAfterOverPending && gameThread == Thread.currentThread()) {
                    pause(50);
                }
                if (!restartAfterOverPending) {
                    continue;
                }

                log(("[SeaBattle]: ERROR:--------------------->SENDING RESTART AFTER GAME OVER: "));
                if (ComputerPlayer.difficulty == 'p') {
                    try {
                        socketClient.sendCommand((byte) 12);
                    } catch (Exception ex) {
                        showConnectionError2();
                    }
                } else if (ComputerPlayer.difficulty == 'b') {
                    try {
                        bluetoothClient.sendCommand((byte) 12);
                    } catch (Exception ex) {
                        showConnectionError2();
                    }
                }

                restartAfterGameOver();
                restartAfterOverPending = false;

                log("broke");
            }
        }
    }

    // start game thread: one loop at a time, a running loop goes on
    private void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {}
    }

    //******************************
    // BUTTON ACTIONS
    //******************************
    // button actions
    public void commandAction(Command command, Displayable screen) {
        super.commandAction(command, screen);
        log("[SeaBattle]: commandAction");

        // ACCEPT P2P INVITATION
        if (command == acceptP2PCommand) {
            // Accepting starts the placement on the canvas built at start-up (the fleet of the
            // two-player mode); the socket connection created later by the game thread is given
            // boardModel. This side was invited, so it does not draw the first player.
            ComputerPlayer.difficulty = 'p';
            inviter = false;
            display.setCurrent(gameCanvas);
            gameCanvas.resetGame();
            gameCanvas.setGameState((byte) 0);

            listenerOpened = true;
            // alignPending is read by the new game thread, which sends 5 to the inviter.
            // listenerOpened set to true keeps that thread from opening a socket listener on this
            // side.
            alignPending = true;
            startThread();
        }

        // REJECT P2P INVITATION
        if (command == declineP2PCommand) {
            // Rejecting also needs the game thread, which sends 8 and then ends the application.
            ComputerPlayer.difficulty = 'p';
            listenerOpened = true;
            rejectPending = true;
            startThread();
        }

        // RESTART => 1. START A NEW GAME
        if (command == acceptRestartCommand) {
            // show message
            alert = new Alert("");
            alert.setString("             " + LocalizedStrings.getString(65));
            alert.setTimeout(2000);
            display.setCurrent(alert);

            removeAllCommands();
            confirmRestart();
        }

        // RESTART => 2. DECLINE RESTART
        if (command == declineRestartCommand) {
            removeAllCommands();
            declineRestart();
        }

        // ACCEPT BLUETOOTH INVITATION
        if (command == acceptInviteCommand) {
            ComputerPlayer.difficulty = 'b';
            gameCanvas.resetGame();
            gameCanvas.setGameState((byte) 0);

            alert = new Alert("");
            alert.setString("             " + LocalizedStrings.getString(65));
            alert.setTimeout(2000);
            display.setCurrent(alert, gameCanvas);

            removeAllCommands();
            alignPending = true;
            startThread();
        }

        if (command == declineInviteCommand) { // REJECT
            ComputerPlayer.difficulty = 'b';
            rejectPending = true;
            removeAllCommands();
            startThread();
        }

        // CANCEL A BLUETOOTH WAIT: hosting, searching, or the list of players found
        if (command == cancelCommand || command == cancelBackCommand || (command == returnCommand && screen == deviceList)) {
            removeAllCommands();
            if (bluetoothListener != null) {
                bluetoothListener.stop();
            }
            if (bluetoothSearch != null) {
                bluetoothSearch.cancel();
            }
            display.setCurrent(bluetoothList);
        }

        // TAKE BACK THE RESTART REQUEST: the game goes on on both phones
        if (command == resumeCommand) {
            removeAllCommands();
            sendGameData((byte) 13, (byte) 0, (byte) 0, (byte) 0);
            display.setCurrent(gameCanvas);
        }
    }

    private void addCancelCommands() {
        mainForm.addCommand(cancelCommand);
        mainForm.addCommand(cancelBackCommand);
    }


    // init main classes
    public void initGame() {
        try {
            boardModel = new ShipPlacer();
            gameCanvas = new GameCanvas(this, boardModel, Display.getDisplay(this));
            display.setCurrent(gameCanvas);
            GameCanvas.shown = true;
            initRecordStoreAndAudio();

        } catch (Exception ex) {
            showError2("APPLICATION LOAD ERROR");
        }
    }

    /**
     * Clears every per-game flag, including the restart and after-game-over handshake flags, so no
     * branch in run() fires again after a reset. Connections and the game thread are left as they
     * are.
     */
    public void resetState() {
        gameCanvas.setGameState((byte) 0);

        initialTurn = true;
        ShipPlacer.started = false;
        ShipPlacer.ready = false;
        gameStarted = false;
        localTurn = false;
        turnState = 0;
        quitPending = false;
        opponentQuit = false;
        restartPending = false;
        restartAccepted = false;
        restartRequested = false;
        restartAfterOverPending = false;
        remoteRestartReceived = false;

        GameCanvas.canRepaint = true;
        GameCanvas.messageShown = false;
        GameCanvas.ownBoardView = false;
        GameCanvas.opponentTurn = false;

        ComputerPlayer.lastShipIndex = -1;
    }

    // stop game thread
    public void stopThread() {
        log("[SeaBattleCanvas]: stopping thread");
        gameThread = null;
    }


    public void hostBluetoothGame() {
        // Bluetooth listening side. With inviter false it does not draw the first player.
        inviter = false;
        bluetoothListener = new BluetoothListener(this);
        addCancelCommands();
    }

    public void joinBluetoothGame() {
        showMessage("", LocalizedStrings.getString(55));
        addCancelCommands();
        display.setCurrent(mainForm);

        // Bluetooth inviting side. With inviter true it draws the first player and sends the
        // turn-order commands.
        inviter = true;
        bluetoothSearch = new BluetoothClient(this);
    }

    public void startMatch(byte index) {
        bluetoothSearch.setSelectedIndex(index);
        showMessage("", LocalizedStrings.getString(52));
        display.setCurrent(mainForm);

        // notify() requires holding the object's monitor, hence the synchronized block. It wakes
        // one thread waiting on bluetoothSearch.thread.
        synchronized (bluetoothSearch.thread) { // reactivate thread
            bluetoothSearch.thread.notify();
        }
    }

    //***************************************

    // send multiplayer data
    public void sendGameData(byte command, byte row, byte column, byte shipsSunk) {
        log("sendMultiPlayerData");
        try {
            // send params
            switch (ComputerPlayer.difficulty) {
                case 'b':
                    bluetoothClient.sendCommand(command);
                    if (command == 2) {
                        bluetoothClient.sendBoard(10);
                    } else if ((command == 0) || (command == 1)) {
                        bluetoothClient.sendCoordinates(row, column, shipsSunk, ComputerPlayer.lastShipIndex);
                    }
                    break;

                case 'p':
                    socketClient.sendCommand(command);
                    if (command == 2) {
                        socketClient.sendBoard(10);
                    } else if ((command == 0) || (command == 1)) {
                        socketClient.sendCoordinates(row, column, shipsSunk, ComputerPlayer.lastShipIndex);
                    }
                    break;
            }
        } catch (Exception ex) {
            log("sendMultiPlayerData(): ERROR: ");
            // the peer did not get it: the game cannot go on, as for every other failed send
            showConnectionError2();
        }
    }

    /**
     * Decline the opponent's restart request
     */
    public void declineRestart() {
        // Accepted without requested is the combination that run() sends as a decline (11).
        restartPending = true;
        restartAccepted = true;
        restartRequested = false;
        display.setCurrent(gameCanvas);
    }

    /**
     * Accept the opponent's restart request
     */
    public void confirmRestart() {
        // All three flags true make run() send 10 and reset this side.
        restartPending = true;
        restartAccepted = true;
        restartRequested = true;

        gameCanvas.setGameState((byte) 0);
        gameCanvas.startThread();
        display.setCurrent(gameCanvas);
    }

    /**
     * Also called when the peer confirms with 10. After one second the same alert is shown again
     * with new text, followed by gameCanvas.
     */
    public void restartAfterGameOver() {
        resetState();
        boardModel.clearBoards(ShipPlacer.cpuBoard, ShipPlacer.cpuShips);
        gameCanvas.resetGame();

        gameCanvas.startThread();

        // show message
        alert = new Alert("");
        alert.setString("             " + LocalizedStrings.getString(44));
        alert.setTimeout(3000);
        display.setCurrent(alert);

        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
            log("[SeaBattle]: ERROR:--------------------->restartAccept():" + ex);
        }

        alert.setString("             " + LocalizedStrings.getString(65));
        display.setCurrent(alert, gameCanvas);
    }

    /**
     * Flags are cleared before the thread is stopped, so a last pass of run() starts nothing. In
     * socket mode the inviting side (inviter) closes its listener and returns to the menu,
     * while the invited side stops the SMS handler and exits the application.
     */
    public void handleMultiPlayerExit() {
        log("handleMultiPlayerGameExit()");
        listenerOpened = true;    // don't open listener
        smsPending = false;    // don't send again

        alignPending = false;
        rejectPending = false;

        ShipPlacer.cpuAligned = false;

        resetState();

        try {
            stopThread();      // stop thread
            switch (ComputerPlayer.difficulty) {
                case 'b':
                    bluetoothClient.stop();
                    bluetoothClient.close();
                    showMainMenu();
                    break;
                case 'p':
                    socketClient.stop();
                    socketClient.close();

                    if (inviter == true) {
                        socketServer.close();
                        socketServer.stop();
                        showMainMenu();
                    } else if (inviter == false) {
                        smsHandler.close();
                        notifyDestroyed();
                    }
                    break;
            }
        } catch (Exception ex) {
            log("[SeaBattle]: handleMultiPlayerGameExit(): ERROR");
        }
        // no longer in a two-player game: an SMS invitation is no longer turned away as busy
        ComputerPlayer.difficulty = 'o';
    }

    //******************************************************************************************
    // handle different screens depending on GameState
    //******************************************************************************************

    /**
     * Start a new game
     */
    public void startNewGame() {
        resetState();
        startGameSetup();
    }

    /**
     * Board alignment
     */
    public void startGameSetup() {
        log("[SeaBattle]: handleStartGame()");
        localTurn = true;
        GameCanvas.shown = true;
        ShipPlacer.cpuAligned = false;
        gameCanvas.setGameState((byte) 2);
    }

    /**
     * Return to initial screen (main menu)
     */
    public void backToMenu() {
        // a two-player game is left as its quit does, so the peer learns of it (4)
        if (gameThread != null && (ComputerPlayer.difficulty == 'p' || ComputerPlayer.difficulty == 'b')) {
            quitPending = true;
            return;
        }
        resetState();
        log("[SeaBattle]: handleExitGame()");
        stopThread();
        ShipPlacer.ready = false;
        display.setCurrent(mainMenu);
        log("[SeaBattle]: handleExitGame(): display.setCurrent(optionsList);");
        GameCanvas.shown = true;
    }

    /**
     * Stops the canvas's game loop before the application exits; nothing is saved
     */
    public void stopGameLoop() {
        log("[SeaBattle]: handleExitApplication()");
        try {
            gameCanvas.stopThread();
        } catch (Exception ex) {
            log("[SeaBattle]: ERROR:--------------------->handleExitApplication(): " + ex);
        }
    }

    /**
     * Inviting side in P2P mode. The game thread opens the listener on its first pass. If a
     * listener was opened before, it is started again here instead, so exactly one listener runs.
     */
    public void inviteBuddy() {
        log("[SeaBattle]: handleP2P()");
        try {
            ComputerPlayer.difficulty = 'p';
            inviter = true;
            listenerOpened = socketServer != null;
            if (listenerOpened == true) {
                socketServer.start();
            }
            startThread();

            localTurn = false;
        } catch (Exception ex) {
            log("[SeaBattle]: Display blank form");
        }
    }

    public void sendSms(String destination, String socketAddress) throws Exception {
        log("Destination: " + destination);
        log("PORT: " + socketAddress);
        boolean wmaAvailable = true;

        MessageConnection messConn = null;

        if (wmaAvailable) { // WMA check
            try {
                // The buffer is reused, so it is emptied before each address is built.
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer = messageBuffer.append("sms://").append(destination).append(":16002");
                smsAddress = messageBuffer.toString();

                messConn = (MessageConnection) Connector.open(smsAddress);

                TextMessage textmsg = (TextMessage) messConn.newMessage(MessageConnection.TEXT_MESSAGE);
                textmsg.setAddress(smsAddress);
                // onDataReceived on the receiving device requires the leading "#" and takes
                // everything after it as the remote address.
                textmsg.setPayloadText("#" + socketAddress);
                messConn.send(textmsg);

                log("SEND: " + socketAddress);
                showMessageAndReturn(LocalizedStrings.getString(41), LocalizedStrings.getString(52));


                timer = new Timer();
                // runs once after 40 s without an answer
                timer.schedule(new TimerTask() {
                    public void run() {

                        switch (ComputerPlayer.difficulty) {
                            case 'b':
                                if (inviter == false) {
                                    showAlert2(LocalizedStrings.getString(56), 2000, bluetoothList);
                                } else {
                                    showAlert2(LocalizedStrings.getString(33), 2000, bluetoothList);
                                }
                                inviteExpired = true;
                                break;

                            case 'p':
                                showAlert2(LocalizedStrings.getString(33), 2000, buddyList);
                                inviteExpired = true;
                                break;
                        }
                        // it has run once: its thread ends
                        timer.cancel();
                    }
                }, 40000L);

            } catch (Exception ex) {
                log("Error here" + ex);
                // not sent: the invitation ends as one unanswered does, with the error
                showAlert2(LocalizedStrings.getString(34), 2000, buddyList);
                inviteExpired = true;
            } finally {
                // The connection is closed whether or not sending succeeded, and a failure while
                // closing is ignored.
                try {
                    if (messConn != null) messConn.close();
                } catch (Exception ex2) {
                }
                messConn = null;
                System.gc();
            }
        }
    }

    /**
     * Closes the link and shows the error for two seconds on the calling thread. Then the inviting
     * side and both Bluetooth sides return to the menu with the game reset, and the SMS-invited side
     * exits the application.
     */
    public void showConnectionError2() {

        try {
            socketClient.stop();
            socketClient.close();
        } catch (Exception ex) {
            log("[SeaBattle]: ERROR: showConnectionError()");
        }
        try {
            bluetoothClient.stop();
            bluetoothClient.close();
        } catch (Exception ex) {
            log("[SeaBattle]: ERROR: showConnectionError()");
        }

        showMessage(LocalizedStrings.getString(34), LocalizedStrings.getString(34));

        display.setCurrent(mainForm);

        try {
            Thread.sleep(2000);
        } catch (Exception ex) {}

        if (inviter == true || ComputerPlayer.difficulty == 'b') {
            stopThread();              // stop thread
            resetState();
            showMainMenu();
        } else if (inviter == false) {
            notifyDestroyed();
        }
    }

    // synchronized with onDataReceived: the connection's reader starts at once, and a message that
    // comes at once (a rejection) waits until the connection is kept in its field
    public synchronized void createP2PConnection(SocketConnection sc) {
        try {
            socketClient = new SocketClientConnection(sc, this, boardModel);
        } catch (Exception ex) {
            log("[SeaBattle]: ERROR: CREATING NEW P2P CLIENT_CONNECTION: " + ex);
            showConnectionError2();
        }
    }

    /**
     * The invited side of a Bluetooth game keeps the connection, and the user answers with
     * acceptInviteCommand or declineInviteCommand.
     */
    public void createBluetoothConnection(StreamConnection sc) {
        try {
            bluetoothClient = new BluetoothClientConnection(sc, this, boardModel);
            // a phone with another version of the game is turned away
            if (!String.valueOf(getAppProperty("MIDlet-Version")).equals(bluetoothClient.remoteVersion)) {
                rejectConnection();
                return;
            }

            showMessage(LocalizedStrings.getString(60), LocalizedStrings.getString(35) + bluetoothClient.remoteName + ".\n        " + LocalizedStrings.getString(36));
            mainForm.addCommand(acceptInviteCommand);
            mainForm.addCommand(declineInviteCommand);
            display.setCurrent(mainForm);

        } catch (Exception ex) {
            log("[SeaBattle]: ERROR: CREATING NEW BLUETOOTH CLIENT_CONNECTION: " + ex);
            showConnectionError2();
        }
    }

    public synchronized void createBluetoothConnectionTo(StreamConnection sc, String remoteName) {
        try {
            bluetoothClient = new BluetoothClientConnection(sc, this, boardModel, remoteName, String.valueOf(getAppProperty("MIDlet-Version")));
        } catch (Exception ex) {
            log("[SeaBattle]: ERROR: CREATING NEW BLUETOOTH CLIENT_CONNECTION: " + ex);
            showConnectionError2();
        }
    }

    /**
     * The joining phone runs another version: it is told no (8), this phone shows why for six
     * seconds and returns to the menu.
     */
    public void rejectConnection() {
        try {
            bluetoothClient.stop();
            bluetoothClient.sendCommand((byte) 8);
        } catch (Exception ex) {
            log("[SeaBattle]: ERROR: rejectConnection(): " + ex);
        }
        showMessageAndReturn(LocalizedStrings.getString(32), LocalizedStrings.getString(91));
        pause(6000);
        handleMultiPlayerExit();
    }

    //******************************************************************************************
    // PRESENTATION SPECIFIC METHODS
    //******************************************************************************************

    // show presentation message with text
    public void showMessage(String title, String content) {
        // Every command is removed from the form here, so callers that need buttons must add them
        // after this call.
        mainForm.deleteAll();
        mainForm.setTitle(title);
        removeAllCommands();
        statusImage.setImage(captainImage);
        statusText.setText(content);
        mainForm.appendStaticItem(statusImage);
        mainForm.appendStaticItem(statusText);
    }

    // show alert with message and timeout before returning to nextDisplayable
    public void showAlert2(String text, int timer, Displayable nextDisplayable) {
        alert = new Alert("");
        alert.setString(text);
        alert.setTimeout(timer);
        display.setCurrent(alert, nextDisplayable);
    }

    public void showInvitation(String sender) {
        // The address shown is the SMS sender. The socket is later opened to remoteAddress, which
        // came from the message text.
        showMessage(LocalizedStrings.getString(42), LocalizedStrings.getString(35) + sender + ".\n        " + LocalizedStrings.getString(36));
        mainForm.addCommand(acceptP2PCommand);
        mainForm.addCommand(declineP2PCommand);
        display.setCurrent(mainForm);
    }

    public void showMessageAndReturn(String title, String content) {
        showMessage(title, content);
        display.setCurrent(mainForm);
    }

    // use the main menu as return screen
    public void showOptionsList() {
        setReturnScreen(mainMenu);
    }

    public void setReturnScreen(Displayable currentScreen) {
        currentDisplayable = currentScreen;
    }

    public void showMainMenu() {
        display.setCurrent(mainMenu);
    }

    /**
     * A soft key cut the splash short: the main menu is the screen to come back to.
     */
    public void pauseGame() {
        setReturnScreen(mainMenu);
    }

    /**
     * On failure the two-second message blocks the caller before the Bluetooth list returns.
     */
    public void showConnectionState(boolean success) {
        if (success == false) {
            showMessage("", LocalizedStrings.getString(56));
            display.setCurrent(mainForm);

            try {
                Thread.sleep(2000);
            } catch (Exception ex) {}

            display.setCurrent(bluetoothList);
        } else {
            display.setCurrent(deviceList);
        }
    }

    //******************************************************************************************
    // OTHER METHODS
    //******************************************************************************************

    /**
     * Remove all form Commands
     */
    public void removeAllCommands() {
        // Removing all of them lets every prompt start from an empty command set without tracking
        // which pair is shown.
        mainForm.removeCommand(acceptP2PCommand);
        mainForm.removeCommand(declineP2PCommand);
        mainForm.removeCommand(acceptRestartCommand);
        mainForm.removeCommand(declineRestartCommand);
        mainForm.removeCommand(acceptInviteCommand);
        mainForm.removeCommand(declineInviteCommand);
        mainForm.removeCommand(cancelCommand);
        mainForm.removeCommand(cancelBackCommand);
        mainForm.removeCommand(resumeCommand);
    }

    /**
     * Draws who moves first and leaves the result in turnState for run(): 1 means local first, 2
     * means remote first. Math.abs(Integer.MIN_VALUE) stays negative, but that value is even, so
     * the remainder is still 0 and x is always 0 or 1. Example: nextInt() = -7 gives abs 7, 7 % 2
     * = 1, so turnState is 2.
     */
    public void chooseFirstPlayer() {
        random = new Random();
        int x = Math.abs(random.nextInt()) % 2;

        if (x == 0) { // LOCAL
            turnState = 1;
        } else if (x == 1) { // REMOTE
            turnState = 2;
        }

        random = null;
        System.gc();
    }

    //******************************************************************************************
    // observer pattern
    //******************************************************************************************

    /**
     *  Actions triggered by connection events:
     *
     */
    public synchronized void onDataReceived(byte eventCause, String eventInfo) {
        // Connection events: cause 1 carries an SMS text, 2 a socket command and 3 a Bluetooth
        // command. Other causes are ignored.
        switch (eventCause) {
            case 1:
                // Because the text starts with "#", pos is always 0 and remoteAddress is the rest.
                // "#abc" gives "abc", and "#" alone gives an empty address.
                if (eventInfo != null && eventInfo.length() > 0 && eventInfo.startsWith("#")) { // # + IP
                    int pos = eventInfo.indexOf("#");

                    if (pos != -1 && pos < eventInfo.length()) {
                        remoteAddress = eventInfo.substring(pos + 1, eventInfo.length());
                        showInvitation(SmsListener.senderAddress);
                    }
                }

                break;

            case 2:
                // eventInfo must be the decimal text of a command byte. Anything else makes
                // Byte.parseByte throw NumberFormatException out of this method.
                handleP2PMessage(Byte.parseByte(eventInfo));
                break;

            case 3:
                handleBluetoothMessage(Byte.parseByte(eventInfo));
                break;
        }
    }

    /**
     *  Actions triggered by connection events:
     *   1. socket connection error
     */
    public void onError(byte cause, String info) {
        // Cause 2 is an error on the link, 3 the Bluetooth link lost (the peer has gone): the peer
        // is told the game is over (4) if it can still hear it; other error causes are ignored.
        switch (cause) {
            case 3:
                try {
                    bluetoothClient.sendCommand((byte) 4);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR: LINK LOST");
                }
                // and on as cause 2
            case 2:
                showConnectionError2();
                break;
        }
    }


    /**
     * Runs one received socket command. The numbering matches what run() and sendGameData send: 2
     * board, 0 and 1 shots, 4 quit, 5 accept, 6 and 7 turn order, 8 reject, 9 to 12 restart
     * handshake, 13 a restart request taken back.
     */
    public void handleP2PMessage(byte message) {
        alert = new Alert("");

        switch (message) {
            // receive the opponent's board
            case 2:
                try {
                    socketClient.receiveBoard(10);
                } catch (IOException ex) {
                    log("[SeaBattle]: ERROR:--------------------->RECEIVE ALIGNMENT" + ex);
                    showConnectionError2();
                }

                break;

            // fire move
            case 0:

                // A canvas whose title is two spaces is switched to state 7 before the shot is
                // read.
                if (gameCanvas.getTitle().equals("  "))
                    gameCanvas.setState((byte) 7);

                GameCanvas.ownBoardView = true;
                localTurn = true;
                GameCanvas.opponentTurn = false;

                // the sound of the opponent's shot: a miss splashes, a hit booms
                playShotSound(message);

                try {
                    socketClient.receiveShot();
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->RECEIVE MOVE");
                    showConnectionError2();
                }

                // Each pause holds the previous state for a second before the next state is set,
                // and the calling thread is blocked meanwhile.
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->THREAD SLEEP");
                }

                gameCanvas.setState((byte) 7);

                if (ComputerPlayer.shipsSunk == 10) {
                    // all ten ships sunk
                    gameCanvas.showEndMessage(0);
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->THREAD SLEEP");
                }

                // After an incoming shot the local player moves, so the canvas ends in state 8, as
                // in the turn-order case 7.
                GameCanvas.opponentTurn = false;
                gameCanvas.setState((byte) 8);

                break;

            // fire reply
            case 1:
                if (gameCanvas.getTitle().equals("  "))
                    gameCanvas.setState((byte) 7);

                GameCanvas.ownBoardView = false;
                localTurn = false;
                GameCanvas.opponentTurn = true;

                // the sound of the opponent's shot: a miss splashes, a hit booms
                playShotSound(message);

                try {
                    socketClient.receiveShot();
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->RECEIVE MOVE");
                    showConnectionError2();
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->THREAD SLEEP");
                }

                gameCanvas.setState((byte) 7);

                if (ComputerPlayer.shipsSunk == 10) {
                    // all ten ships sunk
                    gameCanvas.showEndMessage(0);
                }

                break;

            // quit game notification
            case 4:
                // release connection
                socketClient.stop();
                opponentQuit = true;

                showMessage(LocalizedStrings.getString(50), "           " + LocalizedStrings.getString(46));
                display.setCurrent(mainForm);

                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {}

                handleMultiPlayerExit();

                break;

            // a player rejected game invite
            case 8:
                socketClient.stop();

                alert.setString("             " + LocalizedStrings.getString(45));
                alert.setTimeout(1000);
                // the buddy list follows the alert (not the invitation's message before it)
                display.setCurrent(alert, buddyList);

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->REJECT: THREAD SLEEP");
                }

                // Cancels the 40 s invitation timeout so its alert does not appear after the
                // reject.
                timer.cancel();
                socketServer.close();
                resetState();
                showBuddyList2();
                break;

            // opponent accepted the invitation
            case 5:
                // Cancels the 40 s invitation timeout now that the peer has answered.
                timer.cancel();

                ComputerPlayer.difficulty = 'p';
                gameCanvas.resetGame();
                gameCanvas.setGameState((byte) 0);
                gameCanvas.startThread();

                // show message
                alert.setString("             " + LocalizedStrings.getString(44));
                alert.setTimeout(3000);
                display.setCurrent(alert);

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->ALIGN RECEIVED AND ALERT SHOWN: " + ex);
                }

                alert.setString("             " + LocalizedStrings.getString(65));
                display.setCurrent(alert, gameCanvas);
                break;

            // opponent moves first
            case 6:

                // switch players roles
                localTurn = false;
                GameCanvas.opponentTurn = true;

                // communicate changed state
                gameCanvas.setState((byte) 10);
                break;

            // local player moves first
            case 7:
                // switch roles
                localTurn = true;
                GameCanvas.ownBoardView = true;
                GameCanvas.opponentTurn = false;

                // communicate changed state
                gameCanvas.setState((byte) 8);
                display.setCurrent(gameCanvas);
                break;

            // opponent declined the restart
            case 11:

                // Under MIDP, a null listener restores the alert's default dismiss command.
                alert.setCommandListener(null);
                alert.setString("             " + LocalizedStrings.getString(45));
                alert.setTimeout(1000);
                display.setCurrent(alert, gameCanvas);

                break;

            // opponent requests a restart
            case 9:

                // show options
                restartPending = false;
                showMessage(LocalizedStrings.getString(48), LocalizedStrings.getString(48));
                mainForm.addCommand(acceptRestartCommand);
                mainForm.addCommand(declineRestartCommand);
                display.setCurrent(mainForm);
                break;

            // The opponent confirmed the restart, so this side resets as well.
            case 10:

                restartAfterGameOver();
                break;

            case 12:

                // Read by the handshake in run(), which may be waiting on this flag.
                remoteRestartReceived = true;
                break;

            // the opponent took back its restart request
            case 13:
                removeAllCommands();
                display.setCurrent(gameCanvas);
                break;
        }
    }

    // handle (remote) device request
    public void handleBluetoothMessage(byte message) {
        alert = new Alert("");

        switch (message) {
            // receive the opponent's board
            case 2:
                try {
                    bluetoothClient.receiveBoard(10);
                } catch (IOException ex) {
                    log("[SeaBattle]: ERROR:--------------------->RECEIVE ALIGNMENT" + ex);
                    showConnectionError2();
                }

                break;

            // fire move
            case 0:

                if (gameCanvas.getTitle().equals("  "))
                    gameCanvas.setState((byte) 7);

                GameCanvas.ownBoardView = true;
                localTurn = true;
                GameCanvas.opponentTurn = false;

                // the sound of the opponent's shot: a miss splashes, a hit booms
                playShotSound(message);

                try {
                    bluetoothClient.receiveShot();
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR: RECEIVE MOVE");
                    showConnectionError2();
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR: THREAD SLEEP");
                }

                gameCanvas.setState((byte) 7);

                if (ComputerPlayer.shipsSunk == 10) {
                    // all ten ships sunk
                    gameCanvas.showEndMessage(0);
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR: THREAD SLEEP");
                }

                GameCanvas.opponentTurn = false;
                gameCanvas.setState((byte) 8);

                break;

            // fire reply
            case 1:
                if (gameCanvas.getTitle().equals("  "))
                    gameCanvas.setState((byte) 7);

                GameCanvas.ownBoardView = false;
                localTurn = false;
                GameCanvas.opponentTurn = true;

                // the sound of the opponent's shot: a miss splashes, a hit booms
                playShotSound(message);

                try {
                    bluetoothClient.receiveShot();
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR: RECEIVE MOVE");
                    showConnectionError2();
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR: THREAD SLEEP");
                }

                gameCanvas.setState((byte) 7);

                if (ComputerPlayer.shipsSunk == 10) {
                    // all ten ships sunk
                    gameCanvas.showEndMessage(0);
                }

                break;

            // quit game notification
            case 4:
                // release connection
                bluetoothClient.stop();
                opponentQuit = true;

                showMessage(LocalizedStrings.getString(50), "           " + LocalizedStrings.getString(46));
                display.setCurrent(mainForm);

                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {}

                handleMultiPlayerExit();

                break;

            // opponent accepted the invitation
            case 5:

                // Unlike the socket handler, this case also starts the game thread, which the
                // turn-order and restart polling in run() need on this side.
                ComputerPlayer.difficulty = 'b';
                gameCanvas.resetGame();
                gameCanvas.setGameState((byte) 0);
                startThread();
                gameCanvas.startThread();

                // show message
                alert.setString("             " + LocalizedStrings.getString(44));
                alert.setTimeout(3000);
                display.setCurrent(alert);

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->ALIGN RECEIVED AND ALERT SHOWN: " + ex);
                }

                alert.setString("             " + LocalizedStrings.getString(65));
                display.setCurrent(alert, gameCanvas);

                break;

            // opponent moves first
            case 6:

                localTurn = false;
                GameCanvas.opponentTurn = true;

                gameCanvas.setState((byte) 10);
                break;

            // local player moves first
            case 7:
                // switch roles
                localTurn = true;
                GameCanvas.ownBoardView = true;
                GameCanvas.opponentTurn = false;

                gameCanvas.setState((byte) 8);
                display.setCurrent(gameCanvas);
                break;

            // remote device rejected the invitation
            case 8:
                // release connection
                bluetoothClient.stop();
                bluetoothClient.close();

                // show message
                showMessage("", "             " + LocalizedStrings.getString(45));

                display.setCurrent(mainForm);

                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {
                    log("[SeaBattle]: ERROR:--------------------->REJECT: THREAD SLEEP");
                }

                // The Bluetooth reject returns to bluetoothList after two seconds, while the
                // socket variant shows the buddy list.
                display.setCurrent(bluetoothList);
                resetState();
                break;

            // opponent requests a restart
            case 9:

                restartPending = false;
                // show options
                showMessage(LocalizedStrings.getString(48), LocalizedStrings.getString(48));
                mainForm.addCommand(acceptRestartCommand);
                mainForm.addCommand(declineRestartCommand);
                display.setCurrent(mainForm);

                break;

            case 10:

                restartAfterGameOver();

                break;

            // opponent declined the restart
            case 11:

                alert.setCommandListener(null);
                alert.setString("             " + LocalizedStrings.getString(45));
                alert.setTimeout(1000);

                display.setCurrent(alert, gameCanvas);

                break;

            case 12:

                remoteRestartReceived = true;
                break;

            // the opponent took back its restart request
            case 13:
                removeAllCommands();
                display.setCurrent(gameCanvas);
                break;
        }
    }

    private void playShotSound(byte shot) {
        if (musicEnabled) {
            if (shot == 0) {
                playSplash();
            } else {
                playBoom();
            }
        }
    }

    // logging is disabled in this build
    public void log(String message) {}
}
