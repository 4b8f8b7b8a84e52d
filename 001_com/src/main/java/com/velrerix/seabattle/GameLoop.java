/*
 * Drives the game as a numbered state machine polled by one thread. run() dispatches the handler
 * for the current state to canvas, menuScreen, menuForm, gameAlert, gameState or the worker, then
 * sleeps sleepMillis. Handlers move on through transitionIfCurrent or transitionIfReady, which
 * change state only while it still holds the expected value. Shared data lives in static fields
 * (state, images, settings, Bluetooth links), so every instance and SeaBattleMIDlet see the same
 * values. The constructor builds canvas, the worker and the alert and starts the thread;
 * initialize then loads images, menus and high scores, and the sound players are made lazily and
 * stopped before each new effect.
 */
package com.velrerix.seabattle;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.velrerix.framework.Settings;
import com.velrerix.framework.StateThread;
import com.velrerix.framework.bt.BluetoothClient;
import com.velrerix.framework.bt.BluetoothServer;
import com.velrerix.framework.io.MessageConnection;
import com.velrerix.framework.utils.LanguageTexts;

public final class GameLoop
    implements Runnable
{

    /**
     * run() keeps looping only while state is greater than this, so moving to -118 ends it.
     * routeState also treats -118 as meaning no target for its error and cancel branches.
     */
    public static final short APP_DESTROY = -118;
    /**
     * Read by run() without the class lock and written through transitionIfCurrent. The start
     * value -9999 is below APP_DESTROY, so the constructor's move to state 1 must come before
     * thread.start, or run() would exit at once.
     */
    public static short state = -9999;
    /**
     * Set to 105 or 107 when run() handles those states; starts at -1000.
     */
    public static short lastState = -1000;
    public static short pendingState = -1000;
    /**
     * Pause after every pass of run(), also while paused; at 20 ms a state handler runs at most
     * about 50 times a second.
     */
    public static int sleepMillis = 20;
    public static SeaBattleMIDlet midlet;
    /**
     * Taken from the MIDlet in the constructor; states 388, 389 and 391 use it to bring canvas to
     * the front.
     */
    private static Display display;
    /**
     * Started at the end of the constructor; SeaBattleMIDlet.destroyApp joins it.
     */
    public Thread thread;
    /**
     * Shared job runner, also handed to canvas. begin both starts a job and tells whether it
     * could. takePending yields a status byte that callers here treat as nothing new while it is
     * below 0.
     */
    public static GameLoop2 worker = null;
    public static GameCanvas canvas;
    /**
     * Null until initialize runs; stopTheme reads flag 0 from it.
     */
    public static Settings settings;
    /**
     * Both links are static and are nulled by closeBluetoothConnection and closeBluetoothHost, so
     * a second close does nothing.
     */
    public static BluetoothClient bluetoothConnection;
    public static BluetoothServer bluetoothHost;
    /**
     * getGameState, setGameState and disposeGameState reach this under the instance lock, but
     * run() and onConnected read it directly.
     */
    private GameState gameState;
    private HighScoreStore highScores;
    /**
     * The images from here on that initialize loads are null until it runs. If one createImage
     * call throws, every image after it in that method stays unset.
     */
    public static Image aboutImage = null;
    public static Image startIcon;
    public static Image quitIcon;
    public static Image appIcon;
    public static Image aboutIcon;
    public static Image helpIcon;
    public static Image settingsIcon;
    public static Image highscoreIcon;
    public static Image singlePlayerIcon;
    public static Image multiplayerIcon;
    public static Image bluetoothIcon;
    public static Image continueIcon;
    public static Image autoAlignIcon;
    public static Image resetIcon;
    public static Image restartIcon;
    public static Image commodoreIcon;
    public static Image captainIcon;
    public static Image admiralIcon;
    public static Image seaImage = null;
    public static Image gridImage = null;
    public static Image ship1Image;
    public static Image ship2Image;
    public static Image ship3Image;
    public static Image ship4Image;
    public static Image pointerImage;
    public static Image splashImage;
    public static Image boomImage;
    public static Image ship1VerticalImage;
    public static Image ship2VerticalImage;
    public static Image ship3VerticalImage;
    public static Image ship4VerticalImage;
    public static Image ship1FlippedVerticalImage;
    public static Image ship2FlippedVerticalImage;
    public static Image ship3FlippedVerticalImage;
    public static Image ship4FlippedVerticalImage;
    public static Image ship1FlippedImage;
    public static Image ship2FlippedImage;
    public static Image ship3FlippedImage;
    public static Image ship4FlippedImage;
    public static Image bannerImage;
    public static Image triangleImage;
    public static Image userTurnImage;
    public static Image cpuTurnImage;
    public static ImageItem captainItem = null;
    public static ImageItem commodoreItem = null;
    public static ImageItem admiralItem = null;
    public static Image createIcon = null;
    public static Image joinIcon = null;
    public static char lastKey;
    /**
     * Set by markTime on each successful transition, so elapsedTime gives the time spent in the
     * current state.
     */
    private static long startTime;
    public static boolean pendingSwitch = false;
    private GameAlert gameAlert;
    static MenuScreen menuScreen;
    static GameMenuForm menuForm;
    /**
     * While true, run() skips all handlers and only sleeps, so no state advances by itself during
     * a pause.
     */
    private static boolean paused = false;
    /**
     * Sound players, created on first use and then reused; public so SeaBattleMIDlet.pauseApp can
     * close and null them.
     */
    public Player themePlayer;
    public Player boomPlayer;
    public Player splashPlayer;
    public Player winningPlayer;
    public Player losingPlayer;
    private VolumeControl themeVolume;
    private VolumeControl boomVolume;
    private VolumeControl splashVolume;
    private VolumeControl winningVolume;
    private VolumeControl losingVolume;
    /**
     * Resource streams handed to Manager.createPlayer for the effect players.
     */
    private InputStream boomStream;
    private InputStream splashStream;
    private InputStream winningStream;
    private InputStream losingStream;
    /**
     * Set when the Bluetooth link closes and cleared when a game starts. Gates states 79, 389 and
     * 391, which wait until this is true.
     */
    public static boolean linkClosed;

    /**
     * Order matters. canvas must exist before the first transition, which calls clearKeys on
     * it. The thread starts last, so run() sees gameAlert and worker already set.
     * menuScreen and menuForm are only built in initialize, so states that use them must
     * not be reached before it runs.
     */
    public GameLoop(SeaBattleMIDlet seabattlemidlet)
        throws Exception
    {
        themePlayer = null;
        boomPlayer = null;
        splashPlayer = null;
        winningPlayer = null;
        losingPlayer = null;
        boomStream = null;
        splashStream = null;
        winningStream = null;
        losingStream = null;
        thread = null;
        midlet = seabattlemidlet;
        display = Display.getDisplay(seabattlemidlet);
        canvas = new GameCanvas(this);
        // Passing state as its own expected value makes the move unconditional, here from -9999 to
        // 1, the first state run() handles.
        transitionIfCurrent((short)1, state);
        worker = GameLoop2.getInstance(this);
        // canvas gets the same worker that run() and the transition helpers use.
        canvas.worker = worker;
        gameAlert = new GameAlert(this);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Static, so it pauses the single loop whichever instance calls it. The same flag is also
     * handed to MessageConnection.setWritesHeld.
     */
    public static final void setPaused(boolean flag)
    {
        paused = flag;
        MessageConnection.setWritesHeld(flag);
    }

    /**
     * Loads images and builds the menus, the alert commands and the high-score store. Any
     * exception stops the sequence where it occurs and reports -3 through statethread, leaving the
     * fields after that point as they were.
     */
    public final void initialize(StateThread statethread)
    {
        try
        {
            settings = new Settings();
            appIcon = Image.createImage("/res/icon.png");
            startIcon = Image.createImage("/res/starticon.png");
            quitIcon = Image.createImage("/res/quit.png");
            Image.createImage("/res/aboutus.png");
            aboutIcon = Image.createImage("/res/about.png");
            helpIcon = Image.createImage("/res/help.png");
            settingsIcon = Image.createImage("/res/settings.png");
            highscoreIcon = Image.createImage("/res/highscore.png");
            multiplayerIcon = Image.createImage("/res/multiplayer.png");
            singlePlayerIcon = Image.createImage("/res/singleplayer.png");
            bluetoothIcon = Image.createImage("/res/bluetoothicon.png");
            continueIcon = Image.createImage("/res/continue.png");
            autoAlignIcon = Image.createImage("/res/autoalign.png");
            resetIcon = Image.createImage("/res/reseticon.png");
            restartIcon = Image.createImage("/res/restarticon.png");
            captainIcon = Image.createImage("/res/iconCaptain.png");
            admiralIcon = Image.createImage("/res/iconAdmiral.png");
            commodoreIcon = Image.createImage("/res/iconCommodore.png");
            seaImage = Image.createImage("/res/sea.png");
            gridImage = Image.createImage("/res/grid.png");
            ship1Image = Image.createImage("/res/ship1.png");
            ship2Image = Image.createImage("/res/ship2.png");
            ship3Image = Image.createImage("/res/ship3.png");
            ship4Image = Image.createImage("/res/ship4.png");
            bannerImage = Image.createImage("/res/banner.png");
            pointerImage = Image.createImage("/res/pointer.png");
            splashImage = Image.createImage("/res/splash.png");
            boomImage = Image.createImage("/res/boom.png");
            ship1VerticalImage = Image.createImage("/res/ship1V.png");
            ship2VerticalImage = Image.createImage("/res/ship2V.png");
            ship3VerticalImage = Image.createImage("/res/ship3V.png");
            ship4VerticalImage = Image.createImage("/res/ship4V.png");
            ship1FlippedVerticalImage = Image.createImage("/res/ship1DV.png");
            ship2FlippedVerticalImage = Image.createImage("/res/ship2DV.png");
            ship3FlippedVerticalImage = Image.createImage("/res/ship3DV.png");
            ship4FlippedVerticalImage = Image.createImage("/res/ship4DV.png");
            ship1FlippedImage = Image.createImage("/res/ship1D.png");
            ship2FlippedImage = Image.createImage("/res/ship2D.png");
            ship3FlippedImage = Image.createImage("/res/ship3D.png");
            ship4FlippedImage = Image.createImage("/res/ship4D.png");
            triangleImage = Image.createImage("/res/triangle.png");
            userTurnImage = Image.createImage("/res/user_turn.png");
            cpuTurnImage = Image.createImage("/res/cpu_turn.png");
            captainItem = new ImageItem(null, Image.createImage("/res/captain.png"), 3, null);
            commodoreItem = new ImageItem(null, Image.createImage("/res/commodore.png"), 3, null);
            admiralItem = new ImageItem(null, Image.createImage("/res/admiral.png"), 3, null);
            createIcon = Image.createImage("/res/createIcon.png");
            joinIcon = Image.createImage("/res/joinIcon.png");
            menuScreen = new MenuScreen(this);
            menuForm = new GameMenuForm(this);
            // gameAlert already exists from the constructor; its commands are set up only after
            // both menus are built.
            gameAlert.setupCommands();
            // If anything above throws, highScores stays null and getHighScores returns null.
            highScores = new HighScoreStore();
        }
        catch(Exception exception)
        {
            statethread.setResult(-3);
        }
    }

    public final Settings getSettings()
    {
        return settings;
    }

    public final BluetoothClient getBluetoothConnection()
    {
        return bluetoothConnection;
    }

    public final GameLoop2 getWorker()
    {
        return worker;
    }

    public final Display getDisplay()
    {
        return display;
    }

    public final GameCanvas getCanvas()
    {
        return canvas;
    }

    public final SeaBattleMIDlet getMidlet()
    {
        return midlet;
    }

    public final HighScoreStore getHighScores()
    {
        return highScores;
    }

    /**
     * Synchronized on this instance, the same lock as setGameState and disposeGameState.
     */
    public final synchronized GameState getGameState()
    {
        return gameState;
    }

    /**
     * Replaces the reference without disconnecting the previous game state; disposeGameState is
     * the path that disconnects.
     */
    public final synchronized void setGameState(GameState gamestate)
    {
        gameState = gamestate;
    }

    /**
     * When flag is set and the remote side is a RemotePlayer, message 4 is sent before
     * disconnecting. Afterwards gameState is null, so getPlayerCanvas and the states that read
     * gameState must not run until a new one is set.
     */
    public final synchronized void disposeGameState(boolean flag)
    {
        if(gameState != null)
        {
            // instanceof is false for null, so a missing remotePlayer skips the message and goes
            // straight to disconnect.
            if((gameState.remotePlayer instanceof RemotePlayer) && flag)
                gameState.sendMessage((byte)4, null);
            gameState.disconnect();
            gameState = null;
        }
    }

    /**
     * Closes, then nulls, so repeated calls, as from handleError and destroyApp, do nothing after
     * the first.
     */
    public static final void closeBluetoothHost()
    {
        if(bluetoothHost != null)
        {
            bluetoothHost.close2();
            bluetoothHost = null;
        }
    }

    public static final void closeBluetoothConnection()
    {
        if(bluetoothConnection != null)
        {
            bluetoothConnection.release();
            bluetoothConnection = null;
        }
    }

    /**
     * Requires a current game state and throws NullPointerException after disposeGameState.
     */
    public final FleetBoard getPlayerCanvas()
    {
        return getGameState().localPlayer.getBoard();
    }

    /**
     * Like getPlayerCanvas, needs a current game state with its remotePlayer set.
     */
    public final FleetBoard getOpponentCanvas()
    {
        return getGameState().remotePlayer.getBoard();
    }

    // State machine: runs the handler of the current state until the application is destroyed.
    public final void run()
    {
        // An exception from any handler leaves the loop for the catch below, which ends the state
        // machine. States 46, 380, 388 and 389 read gameState and require it to be non-null.
        try
        {
            // The test runs before each pass. A move to APP_DESTROY from another thread therefore
            // takes effect once the current handler and its sleep finish, or after one sleep while
            // paused.
            while(state > APP_DESTROY)
            {
                if(paused)
                {
                    Thread.sleep(sleepMillis);
                    continue;
                }
                // Each handler runs once per pass and runs again on the next pass if state is
                // unchanged, so screens and polls are called repeatedly until a transition
                // happens. A state with no case falls to default and only sleeps; nothing in this
                // loop moves it on, so some other caller of transitionIfCurrent must.
                switch(state)
                {
                case 1:
                    canvas.showCurrent();
                    break;

                // States 2, 3, 4, 291, 292 and 293 are the ones in which SeaBattleMIDlet.startApp
                // replays the theme after a pause.
                case 2:
                    canvas.checkSiemensLogo();
                    break;

                case 3:
                    canvas.checkAppLogo();
                    break;

                case 4:
                    canvas.checkAppLogoTimeout();
                    break;

                case 5:
                    gameAlert.showLoadResult();
                    break;

                case 8:
                    menuScreen.showMainMenu();
                    break;

                case 10:
                    menuForm.showOptions();
                    break;

                case 12:
                    menuForm.showHelp();
                    break;

                case 14:
                    menuForm.showAbout();
                    break;

                case 18:
                    menuForm.showExitPrompt();
                    break;

                case 20:
                    menuScreen.showBluetoothMenu();
                    break;

                case 22:
                    // On false it goes to 25, whose handler reports Bluetooth as unavailable. On
                    // true it stays in 22 unless showConnecting changes state.
                    if(menuForm.initBluetooth())
                        menuForm.showConnecting();
                    else
                        transitionIfCurrent((short)25, (short)22);
                    break;

                case 23:
                    menuForm.checkSearchResult();
                    break;

                case 25:
                    gameAlert.showBluetoothUnavailable();
                    break;

                case 27:
                    canvas.startConnecting();
                    break;

                case 28:
                    canvas.checkConnectResult();
                    break;

                case 29:
                    gameAlert.showConnectFailure();
                    break;

                case 31:
                    canvas.releaseResources();
                    break;

                case 32:
                    canvas.connectBluetooth();
                    break;

                case 33:
                    canvas.checkHostOpen();
                    break;

                case 34:
                    gameAlert.showHostError();
                    break;

                case 37:
                    canvas.cancelHost();
                    break;

                case 38:
                    menuForm.showWaitingForOpponent();
                    break;

                case 39:
                    canvas.checkPendingRedraw();
                    break;

                case 40:
                    canvas.sendRequest();
                    break;

                case 41:
                    canvas.handleDisconnect();
                    break;

                case 42:
                    gameAlert.showDeclined();
                    break;

                case 43:
                    gameAlert.showAgreed();
                    break;

                case 44:
                    gameAlert.waitForTimeoutB();
                    break;

                case 45:
                    gameAlert.waitForTimeoutC();
                    break;

                case 46:
                    gameState.sendStatus();
                    break;

                case 47:
                    menuForm.applyOptions();
                    break;

                case 48:
                    menuForm.checkOptionsSaved();
                    break;

                case 50:
                    menuScreen.showNewGameMenu();
                    break;

                case 52:
                    menuScreen.showRankMenu();
                    break;

                case 54:
                    canvas.prepareGame();
                    break;

                case 55:
                    canvas.waitAfterDelay();
                    break;

                case 56:
                    menuForm.showIntro();
                    break;

                case 59:
                    canvas.showShipChoice();
                    break;

                case 60:
                    canvas.moveSelection();
                    break;

                case 61:
                    canvas.refresh();
                    break;

                case 62:
                    canvas.showShipPlacement();
                    break;

                case 63:
                    canvas.handleShipPlacement();
                    break;

                case 64:
                    gameAlert.showWaitingForFleet();
                    break;

                case 65:
                    gameAlert.waitForOpponentFleet();
                    break;

                case 66:
                    menuForm.showBattleStart();
                    break;

                case 67:
                    menuForm.checkTimeout();
                    break;

                case 68:
                    canvas.handleFire();
                    break;

                case 69:
                    canvas.firePlayerShot();
                    break;

                case 70:
                    canvas.handlePlayerShotResult();
                    break;

                case 71:
                    canvas.startOpponentTurn();
                    break;

                case 72:
                    canvas.waitForComputerAim();
                    break;

                case 73:
                    canvas.waitForOpponentShot();
                    break;

                case 74:
                    canvas.fireOpponentShot();
                    break;

                case 75:
                    canvas.handleOpponentShotResult();
                    break;

                case 76:
                    canvas.handleOwnBoardView();
                    break;

                case 77:
                    canvas.handleOpponentBoardView();
                    break;

                case 78:
                    menuForm.showGameResult();
                    break;

                case 79:
                    // Stays in 79, sleeping each pass, until linkClosed becomes true.
                    if(linkClosed)
                        transitionIfCurrent((short)100, (short)79);
                    break;

                case 80:
                    gameAlert.showRestartRequest();
                    break;

                case 82:
                    gameAlert.showRestartAgreed();
                    break;

                case 83:
                    gameAlert.waitForTimeoutD();
                    break;

                case 84:
                    // The texts are LanguageTexts entries 61 and 86. Every getText index used in
                    // this loop is below 171, the table size.
                    gameAlert.showMessage((short)84, (short)85, LanguageTexts.getText(61), LanguageTexts.getText(86));
                    break;

                case 85:
                    gameAlert.resumeGame();
                    break;

                case 86:
                    // Passes this state, 86, and then 87 in the same order as state 84 does.
                    menuForm.showMessage((short)86, (short)87, LanguageTexts.getText(61), LanguageTexts.getText(95));
                    break;

                case 88:
                    menuScreen.showPlacementMenu();
                    break;

                case 90:
                    menuForm.showTutorial();
                    break;

                case 92:
                    // States 92, 93 and 94 share one prompt and pass the pairs 95/92, 96/93 and
                    // 97/94, each with the current state second.
                    menuForm.showPlacementQuitPrompt((short)95, (short)92);
                    break;

                case 93:
                    menuForm.showPlacementQuitPrompt((short)96, (short)93);
                    break;

                case 94:
                    menuForm.showPlacementQuitPrompt((short)97, (short)94);
                    break;

                case 98:
                    gameAlert.showConnectionLost();
                    break;

                case 100:
                    gameAlert.showOpponentLeft();
                    break;

                case 103:
                    menuForm.showResetPrompt();
                    break;

                case 105:
                    lastState = 105;
                    // States 72 and 105 share this handler; 105 differs only in also setting
                    // lastState.
                    canvas.waitForComputerAim();
                    break;

                case 107:
                    lastState = 107;
                    menuScreen.showGameMenu();
                    break;

                case 109:
                    // Same showOptions handler as state 10.
                    menuForm.showOptions();
                    break;

                case 110:
                    menuForm.showTips();
                    break;

                case 112:
                    menuForm.showQuitPrompt();
                    break;

                case 114:
                    // 114 only relays to 115, so the board reset runs one pass later, after
                    // clearKeys has dropped pending input.
                    transitionIfCurrent((short)115, (short)114);
                    break;

                case 115:
                    // gameState must still be set here; afterwards state 8 follows.
                    getPlayerCanvas().reset(true);
                    transitionIfCurrent((short)8, (short)115);
                    break;

                case 116:
                    menuForm.showRestartPrompt();
                    break;

                case 118:
                    canvas.handleOpponentAnswer();
                    break;

                case 119:
                    canvas.waitForRematchAnswer();
                    break;

                case 120:
                    canvas.startAutoPlacement();
                    break;

                case 121:
                    canvas.checkAutoPlacement();
                    break;

                case 122:
                    canvas.handleTimeoutCheck();
                    break;

                case 124:
                    menuForm.showGameRequest();
                    break;

                case 126:
                    canvas.handleEvent();
                    break;

                case 173:
                    menuForm.showNoGamesFound();
                    break;

                case 212:
                    // A score of 0 or below shows a titled text and moves to 213; otherwise the
                    // stored player name is prefilled and 215 follows. For example, score 0 goes
                    // to 213 and score 40 to 215.
                    if(HighScoreStore.score <= 0)
                    {
                        menuForm.showTitledText(LanguageTexts.getText(114), LanguageTexts.getText(157));
                        transitionIfCurrent((short)213, (short)212);
                        break;
                    }
                    GameMenuForm.nameField.setString(HighScoreStore.playerName);
                    transitionIfCurrent((short)215, (short)212);
                    break;

                case 214:
                    menuForm.checkResetScore();
                    break;

                case 215:
                    // The high score is shown once, and 216 follows on the same pass.
                    menuForm.showHighScore();
                    transitionIfCurrent((short)216, (short)215);
                    break;

                case 252:
                    menuForm.showNameEntry();
                    break;

                case 254:
                    menuForm.startSaveScore();
                    break;

                case 255:
                    menuForm.checkSaveScore();
                    break;

                case 270:
                    gameAlert.showMessage((short)270, (short)271, LanguageTexts.getText(152), LanguageTexts.getText(158));
                    break;

                case 272:
                    gameAlert.showChoice((short)272, (short)273, LanguageTexts.getText(114), LanguageTexts.getText(168));
                    break;

                case 284:
                    gameAlert.showMessage((short)284, (short)285, LanguageTexts.getText(15), LanguageTexts.getText(164));
                    break;

                case 286:
                    // Shows the incompatible version once and moves on at once.
                    menuForm.showIncompatibleVersion();
                    transitionIfCurrent((short)287, (short)286);
                    break;

                case 288:
                    canvas.handleStatus();
                    break;

                case 291:
                    canvas.checkSoftexLogo();
                    break;

                case 292:
                    canvas.checkSiemensLogoTimeout();
                    break;

                case 293:
                    canvas.checkSoftexLogoTimeout();
                    break;

                case 295:
                    menuForm.startResetScore();
                    break;

                case 297:
                    menuForm.showRules();
                    break;

                case 372:
                    // State 372 is reached from onConnected after the transport has been set.
                    menuForm.sendVersion();
                    break;

                case 373:
                    canvas.waitForPlayerInfo();
                    break;

                case 377:
                    // Shows the incompatible version once; 378 times from this transition.
                    menuForm.showIncompatibleVersion();
                    transitionIfCurrent((short)378, (short)377);
                    break;

                case 378:
                    // elapsedTime() > 2999 holds once at least 3000 ms have passed since markTime
                    // ran on the move into 378; only then does 389 follow.
                    if(elapsedTime() > 2999L)
                        transitionIfCurrent((short)389, (short)378);
                    break;

                case 380:
                    // Once the host's version (message 1) has arrived, the join goes on at 383.
                    if(gameState.versionChecked)
                    {
                        transitionIfCurrent((short)383, (short)380);
                        break;
                    }
                    canvas.waitForVersion();
                    break;

                case 383:
                    canvas.sendInfoRequest();
                    break;

                case 384:
                    canvas.waitForHostAnswer();
                    break;

                case 386:
                    menuForm.showIncompatibleVersion();
                    // Same shape as 377, with 387 as the timed follow-up.
                    transitionIfCurrent((short)387, (short)386);
                    break;

                case 387:
                    // After the same 3000 ms wait, a last status of -1 sends it to 391 and any
                    // other value to 46, which calls gameState.sendStatus.
                    if(elapsedTime() > 2999L)
                    {
                        if(GameState.lastStatus == -1)
                        {
                            transitionIfCurrent((short)391, (short)387);
                            break;
                        }
                        transitionIfCurrent((short)46, (short)387);
                    }
                    break;

                case 388:
                    // Brings canvas to the front if needed, sends message 12 once, repaints, then
                    // waits in 389.
                    if(display.getCurrent() != canvas)
                        display.setCurrent(canvas);
                    gameState.sendMessage((byte)12, null);
                    canvas.repaintNow();
                    transitionIfCurrent((short)389, (short)388);
                    break;

                case 389:
                    if(display.getCurrent() != canvas)
                        display.setCurrent(canvas);
                    // Waits until a transport exists and the link is closed. transitionIfReady also
                    // requires the worker to be idle.
                    if(gameState.transport != null && linkClosed)
                        transitionIfReady((short)390, (short)389);
                    break;

                case 390:
                    canvas.checkSessionClosed();
                    break;

                case 391:
                    if(display.getCurrent() != canvas)
                        display.setCurrent(canvas);
                    // Like 389, but without the transport check.
                    if(linkClosed)
                        transitionIfReady((short)392, (short)391);
                    break;

                case 392:
                    canvas.repaintNow();
                    byte status;
                    // Only status 4 from the worker leaves 392, going to 50. Any other
                    // value keeps polling.
                    if((status = worker.takePending()) > -1 && status == 4)
                        transitionIfCurrent((short)50, (short)392);
                    break;

                default:
                    break;
                }
                // The sleep follows every handler, so the gap between two handler calls is
                // sleepMillis plus the handler's own time.
                Thread.sleep(sleepMillis);
            }
            // After the loop, run() wakes the worker and waits for it to finish. destroyApp
            // joins this thread, so shutdown waits for both.
            worker.begin();
            worker.join();
        }
        catch(Exception exception1)
        {
            // Only the trace is printed; worker.begin and join are skipped and the thread ends.
            exception1.printStackTrace();
        }
    }

    public static final void markTime()
    {
        startTime = System.currentTimeMillis();
    }

    public static final long elapsedTime()
    {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Compare-and-set on state under the class lock. It moves to newState only if state still
     * equals expectedState, so a handler working on an old state cannot overwrite a newer one. On
     * success it restarts the elapsed-time clock and clears pending keys, so input from the old
     * state does not carry over. canvas must be non-null.
     */
    static final synchronized boolean transitionIfCurrent(short newState, short expectedState)
    {
        // For example, if two callers both expect 39, one going to 98 and one to 372, whichever
        // takes the class lock first wins and the other gets false.
        if(expectedState == state)
        {
            state = newState;
            markTime();
            canvas.clearKeys();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Same check as transitionIfCurrent, but also starts a job on the worker, which must be
     * idle. If either test fails it returns false and leaves state unchanged. The nested call takes
     * the class lock it already holds, which Java allows.
     */
    public static final synchronized boolean transitionIfReady(short newState, short expectedState)
    {
        if(expectedState == state)
        {
            // begin is tried only after the state check passes, so a caller holding an old state
            // never starts a job. The job starts before state changes, and run() reads state
            // without this lock, so a job may briefly run while state still shows expectedState.
            if(worker.begin())
            {
                transitionIfCurrent(newState, expectedState);
                return true;
            }
        } else
        {
            return false;
        }
        return false;
    }

    // Moves on from currentState depending on the status reported by the worker.
    public static final void routeState(short currentState, short okState, short errorState, short cancelState)
    {
        // Status 4 goes to okState, 5 to errorState and 3 to cancelState, each only if state still
        // equals currentState. Passing -118 as errorState or cancelState turns that branch off:
        // with cancelState -118, a status of 3 changes nothing, while 5 still moves to errorState.
        // Values below 0, or other than 3, 4 and 5, never move state.
        byte status = worker.takePending();
        if(status > -1)
            if(status == 4)
                transitionIfCurrent(okState, currentState);
            else
            if(errorState != -118 && status == 5)
                transitionIfCurrent(errorState, currentState);
            else
            if(cancelState != -118 && status == 3)
                transitionIfCurrent(cancelState, currentState);
    }

    public final void handleError(int i)
    {
        // Moves to 98 from whatever state is current, then closes the host.
        transitionIfCurrent((short)98, state);
        closeBluetoothHost();
    }

    /**
     * Acts only in state 39. start returning 0 means success, and the connection becomes the
     * game state's transport. Any other value closes it and goes to 98.
     */
    public final void onConnected(MessageConnection messageconnection)
    {
        // In any other state the call is ignored and the connection is left as it is.
        if(state == 39)
        {
            messageconnection.open(gameState);
            if(!messageconnection.handshake())
            {
                // The other phone runs another version, or left before it sent its own: 286 tells
                // so and goes back to 50.
                messageconnection.close3();
                transitionIfCurrent((short)286, (short)39);
                return;
            }
            int i = messageconnection.start(gameState);
            if(i == 0)
            {
                // From here gameState.transport is non-null, which state 389 waits for.
                gameState.transport = messageconnection;
            } else
            {
                if(messageconnection != null)
                    messageconnection.close3();
                transitionIfCurrent((short)98, (short)39);
            }
            // After success state is still 39, so it moves on to 372, whose handler sends the
            // version. After failure state is already 98 and the test is skipped. The connection
            // is closed here only if state changes between this test and the transition.
            if(state == 39 && !transitionIfCurrent((short)372, (short)39))
                messageconnection.close3();
        }
    }

    /**
     * Reuses themePlayer if present, otherwise opens /res/theme.mid, then realizes, prefetches,
     * sets volume 100 and starts it. Unlike the effects, it does not call stopPlayers first. Any
     * exception, such as a missing resource or a null VolumeControl, is swallowed and the theme
     * stays silent.
     */
    public final void playTheme()
    {
        try
        {
            // The resource stream is opened only when a new player has to be made.
            InputStream inputstream = themePlayer == null ? getClass().getResourceAsStream("/res/theme.mid") : null;
            if(themePlayer == null)
                themePlayer = Manager.createPlayer(inputstream, "audio/midi");
            // realize and prefetch run on every call, also for a reused player; on a player
            // already past those stages they return at once.
            themePlayer.realize();
            themePlayer.prefetch();
            themeVolume = (VolumeControl)themePlayer.getControl("VolumeControl");
            themeVolume.setLevel(100);
            themePlayer.start();
        }
        catch(Exception exception) { }
    }

    /**
     * Stops the theme only while settings flag 0 is false. settings is set in initialize; before
     * that, the NullPointerException is swallowed.
     */
    public final void stopTheme()
    {
        try
        {
            if(!settings.getFlag((byte)0) && themePlayer != null)
                themePlayer.stop();
        }
        catch(Exception exception) { }
    }

    /**
     * Stops every player first, so the boom replaces the theme or any other effect, then reuses or
     * creates its own player as playTheme does. Failures are swallowed.
     */
    public final void playBoom(byte byte0)
    {
        try
        {
            stopPlayers();
            if(boomPlayer == null)
            {
                boomStream = null;
                boomStream = getClass().getResourceAsStream("/res/boom.mid");
                boomPlayer = Manager.createPlayer(boomStream, "audio/midi");
            }
            boomPlayer.realize();
            boomPlayer.prefetch();
            boomVolume = (VolumeControl)boomPlayer.getControl("VolumeControl");
            boomVolume.setLevel(100);
            boomPlayer.start();
        }
        catch(Exception exception) { }
    }

    /**
     * Same sequence as playBoom, for /res/splash.mid.
     */
    public final void playSplash()
    {
        try
        {
            stopPlayers();
            if(splashPlayer == null)
            {
                splashStream = null;
                splashStream = getClass().getResourceAsStream("/res/splash.mid");
                splashPlayer = Manager.createPlayer(splashStream, "audio/midi");
            }
            splashPlayer.realize();
            splashPlayer.prefetch();
            splashVolume = (VolumeControl)splashPlayer.getControl("VolumeControl");
            splashVolume.setLevel(100);
            splashPlayer.start();
        }
        catch(Exception exception) { }
    }

    /**
     * Same sequence as playBoom, for /res/winning.mid.
     */
    public final void playWinning()
    {
        try
        {
            stopPlayers();
            if(winningPlayer == null)
            {
                winningStream = null;
                winningStream = getClass().getResourceAsStream("/res/winning.mid");
                winningPlayer = Manager.createPlayer(winningStream, "audio/midi");
            }
            winningPlayer.realize();
            winningPlayer.prefetch();
            winningVolume = (VolumeControl)winningPlayer.getControl("VolumeControl");
            winningVolume.setLevel(100);
            winningPlayer.start();
        }
        catch(Exception exception) { }
    }

    public final void playLosing()
    {
        try
        {
            stopPlayers();
            if(losingPlayer == null)
            {
                // Here the stream field is cleared right after createPlayer, while the other
                // effects keep theirs.
                losingStream = getClass().getResourceAsStream("/res/losing.mid");
                losingPlayer = Manager.createPlayer(losingStream, "audio/midi");
                losingStream = null;
            }
            losingPlayer.realize();
            losingPlayer.prefetch();
            losingVolume = (VolumeControl)losingPlayer.getControl("VolumeControl");
            losingVolume.setLevel(100);
            losingPlayer.start();
        }
        catch(Exception exception) { }
    }

    /**
     * One try covers all five players, so an exception from one close skips the rest, which keep
     * their non-null references.
     */
    public final void closePlayers()
    {
        try
        {
            if(themePlayer != null)
            {
                themePlayer.close();
                themePlayer = null;
            }
            if(boomPlayer != null)
            {
                boomPlayer.close();
                boomPlayer = null;
            }
            if(splashPlayer != null)
            {
                splashPlayer.close();
                splashPlayer = null;
            }
            if(winningPlayer != null)
            {
                winningPlayer.close();
                winningPlayer = null;
            }
            if(losingPlayer != null)
            {
                losingPlayer.close();
                losingPlayer = null;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * stop leaves each player open and realized, so the next play call reuses it. As in
     * closePlayers, one failing stop skips the remaining ones.
     */
    public final void stopPlayers()
    {
        try
        {
            if(themePlayer != null)
                themePlayer.stop();
            if(boomPlayer != null)
                boomPlayer.stop();
            if(splashPlayer != null)
                splashPlayer.stop();
            if(winningPlayer != null)
                winningPlayer.stop();
            if(losingPlayer != null)
                losingPlayer.stop();
        }
        catch(Exception exception) { }
    }

}
