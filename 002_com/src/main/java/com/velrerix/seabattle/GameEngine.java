/*
 * Drives the sea battle game as a polled step machine: currentStep holds the current screen state,
 * and a background thread started by the constructor calls the handler for that step every
 * sleepMillis milliseconds until the step drops to -99 or below. Moves between steps go through
 * setState, a compare-and-set that succeeds only when the caller's expected step is still current;
 * it also restarts the step timer and clears queued keys. dispatchByKey turns a pressed key into
 * one such move. loadResources fills the shared static images, settings and screens that the
 * handlers use. The class also answers Bluetooth connection callbacks and plays the MIDI sounds.
 */
package com.velrerix.seabattle;

import com.siemens.mp.resource.Resource;

import com.velrerix.framework.Settings;
import com.velrerix.framework.StateThread;
import com.velrerix.framework.bt.BluetoothClient;
import com.velrerix.framework.bt.BluetoothServer;
import com.velrerix.framework.io.ConnectionHandler;
import com.velrerix.framework.io.MessageChannel;
import com.velrerix.framework.utils.Language;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameEngine
  implements Runnable, ConnectionHandler
{
  /**
   * Starts at -9999, which would end the run loop at once; the constructor moves it to 1 before
   * the thread starts. The step only changes through setState, except in the constructor's first
   * call, which passes the current value as the expected step.
   */
  public static short currentStep = -9999;

  /**
   * Shares the -1000 default with previousStep and returnStep. Here only steps 105 and 107 write
   * savedStep, each time their handler runs.
   */
  public static short savedStep = -1000;

  public static short previousStep = -1000;

  public static short returnStep = -1000;

  /**
   * The pause after each pass of the run loop, and also the wait while suspended. At 50 ms a
   * step's handler runs at most about twenty times a second.
   */
  public static int sleepMillis = 50;

  public static SeaBattleMIDlet midlet;

  private static Display display;

  /**
   * Started last in the constructor, so every field the constructor sets is assigned before run
   * reads it.
   */
  public Thread gameThread = null;

  /**
   * Also read by setStateIfReady and dispatchByKey, which both throw NullPointerException if they
   * are called before the constructor assigns it.
   */
  public static GameWorker worker = null;

  public static GameScreen gameScreen;

  public static Settings settings;

  public static BluetoothClient btManager;

  public static BluetoothServer btServer;

  /**
   * Read and written through the synchronized accessors and closeController; step 46 in run reads
   * the field directly.
   */
  private GameController controller;

  public ScreenshotManager screenshots;

  public MmsSender mmsSender;

  private HighScoreStore highScores;

  private TextConstants scoreClient;

  public FileBrowserScreen fileBrowser;

  public static boolean paused = false;

  public static Image blankImage = null;

  /**
   * The images below are null until loadResources assigns them. If one load throws, that image and
   * every field assigned after it in loadResources stay null.
   */
  public static Image startIcon;

  public static Image quitIcon;

  public static Image appIcon;

  public static Image aboutIcon;

  public static Image helpIcon;

  public static Image settingsIcon;

  public static Image highscoreIcon;

  public static Image multiplayerIcon;

  public static Image singleplayerIcon;

  public static Image bluetoothIcon;

  public static Image continueIcon;

  public static Image autoAlignIcon;

  public static Image showFriendIcon;

  public static Image resetIcon;

  public static Image restartIcon;

  public static Image captainIcon;

  public static Image admiralIcon;

  public static Image commodoreIcon;

  public static Image seaImage = null;

  public static Image gridImage = null;

  public static Image ship1Image;

  public static Image ship2Image;

  public static Image ship3Image;

  public static Image ship4Image;

  public static Image pointerImage;

  public static Image splashImage;

  public static Image boomImage;

  public static Image ship1VImage;

  public static Image ship2VImage;

  public static Image ship3VImage;

  public static Image ship4VImage;

  public static Image ship1DVImage;

  public static Image ship2DVImage;

  public static Image ship3DVImage;

  public static Image ship4DVImage;

  public static Image ship1DImage;

  public static Image ship2DImage;

  public static Image ship3DImage;

  public static Image ship4DImage;

  public static Image bannerImage;

  public static Image triangleImage;

  public static Image userTurnImage;

  public static Image cpuTurnImage;

  /**
   * Built in loadResources with centered layout and no label or alt text, so forms can add them
   * directly as items.
   */
  public static ImageItem captainItem = null;

  public static ImageItem commodoreItem = null;

  public static ImageItem admiralItem = null;

  public static Image createIcon = null;

  public static Image joinIcon = null;

  /**
   * Set once in the constructor from the Siemens resource API.
   */
  public static char centerKeyIcon;

  /**
   * Set by markStartTime on every successful setState, so elapsedMillis measures the time spent in
   * the current step.
   */
  private static long startTime;

  public static boolean onlineMode = false;

  /**
   * Created in the constructor, so steps that use it can run before loadResources; its commands
   * are only added later by loadResources.
   */
  private GameAlert dialogScreen;

  /**
   * These three screens are created only in loadResources. A step that uses them before that call
   * throws NullPointerException, which ends the run loop.
   */
  static MenuScreen menuScreen;

  static OptionsScreen optionsScreen;

  static GameMenuForm menuForm;

  /**
   * While true, the run loop only sleeps and keeps currentStep unchanged, so the same step resumes
   * when it is cleared.
   */
  private static boolean suspended = false;

  /**
   * Each player field keeps the last player made for its sound, so closeAllPlayers and the play
   * methods can close it.
   */
  private Player themePlayer = null;

  private Player boomCpuPlayer = null;

  private Player boomPlayer = null;

  private Player splashPlayer = null;

  private Player winningPlayer = null;

  private Player losingPlayer = null;

  /**
   * Order matters: gameScreen must exist before setState, because setState calls
   * gameScreen.clearKeyQueue.
   */
  public GameEngine(SeaBattleMIDlet midlet)
    throws Exception
  {
    GameEngine.midlet = midlet;
    display = Display.getDisplay(midlet);
    gameScreen = new GameScreen(this);
    // Passing currentStep as the expected step makes the compare in setState succeed, so the step
    // moves from -9999 to 1.
    setState((short) 1, currentStep);
    // The worker is obtained after the first step is set and becomes the worker of the game
    // screen.
    worker = GameWorker.getInstance(this);
    gameScreen.worker = worker;
    centerKeyIcon = Resource.getCenterKeyIcon(1);
    this.dialogScreen = new GameAlert(this);
    // The thread is created and started after every other field in the constructor is set, so the
    // first pass of run finds step 1 and a ready gameScreen.
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  /**
   * Pauses the message channel together with the step loop, so network traffic and screen handling
   * stop and resume together.
   */
  public static void setSuspended(boolean suspended)
  {
    GameEngine.suspended = suspended;
    MessageChannel.setPaused(suspended);
  }

  /**
   * Loads settings first, then every image, then builds the screens and helpers. Any exception
   * skips the remaining loads and reports -3 to stateThread instead of throwing.
   */
  public void loadResources(StateThread stateThread)
  {
    try
    {
      settings = new Settings();
      // Settings are loaded before the check below, because that check reads setting 0.
      settings.loadSettings(stateThread);
      // Theme music starts here only if the game screen is shown and not hidden and setting 0 is
      // true.
      if ((gameScreen.isShown()) && (settings.getValue((byte)0)) && 
        (!gameScreen.hidden))
      {
        playThemeMusic();
      }
      appIcon = Image.createImage("/res/icon.png");
      startIcon = Image.createImage("/res/starticon.png");
      quitIcon = Image.createImage("/res/quit.png");
      aboutIcon = Image.createImage("/res/abouticon.png");
      helpIcon = Image.createImage("/res/help.png");
      settingsIcon = Image.createImage("/res/settings.png");
      highscoreIcon = Image.createImage("/res/highscore.png");
      multiplayerIcon = Image.createImage("/res/multiplayer.png");
      singleplayerIcon = Image.createImage("/res/singleplayer.png");
      bluetoothIcon = Image.createImage("/res/bluetoothicon.png");
      continueIcon = Image.createImage("/res/continue.png");
      autoAlignIcon = Image.createImage("/res/autoalign.png");
      showFriendIcon = Image.createImage("/res/show-a-friend.png");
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
      pointerImage = Image.createImage("/res/pointer.png");
      splashImage = Image.createImage("/res/splash.png");
      boomImage = Image.createImage("/res/boom.png");
      ship1VImage = Image.createImage("/res/ship1V.png");
      ship2VImage = Image.createImage("/res/ship2V.png");
      ship3VImage = Image.createImage("/res/ship3V.png");
      ship4VImage = Image.createImage("/res/ship4V.png");
      ship1DVImage = Image.createImage("/res/ship1DV.png");
      ship2DVImage = Image.createImage("/res/ship2DV.png");
      ship3DVImage = Image.createImage("/res/ship3DV.png");
      ship4DVImage = Image.createImage("/res/ship4DV.png");
      ship1DImage = Image.createImage("/res/ship1D.png");
      ship2DImage = Image.createImage("/res/ship2D.png");
      ship3DImage = Image.createImage("/res/ship3D.png");
      ship4DImage = Image.createImage("/res/ship4D.png");
      bannerImage = Image.createImage("/res/banner.png");
      triangleImage = Image.createImage("/res/triangle.png");
      userTurnImage = Image.createImage("/res/user_turn.png");
      cpuTurnImage = Image.createImage("/res/cpu_turn.png");
      // Each rank picture is wrapped straight into an ImageItem; only the item keeps a reference
      // to it.
      captainItem = new ImageItem(null, Image.createImage("/res/captain.png"), ImageItem.LAYOUT_CENTER, null);
      commodoreItem = new ImageItem(null, Image.createImage("/res/commodore.png"), ImageItem.LAYOUT_CENTER, null);
      admiralItem = new ImageItem(null, Image.createImage("/res/admiral.png"), ImageItem.LAYOUT_CENTER, null);

      createIcon = Image.createImage("/res/createIcon.png");
      joinIcon = Image.createImage("/res/joinIcon.png");
      // The screens are built after all images, so they are only created when every image load
      // above succeeded.
      menuScreen = new MenuScreen(this);
      optionsScreen = new OptionsScreen(this);
      menuForm = new GameMenuForm(this);
      // Adds the dialog's commands now that loading has reached this point; the dialog itself
      // already exists from the constructor.
      this.dialogScreen.createCommands();
      this.screenshots = new ScreenshotManager(this);
      this.fileBrowser = new FileBrowserScreen(this);
      this.mmsSender = new MmsSender();
      this.highScores = new HighScoreStore();
      this.scoreClient = new TextConstants(this);
    }
    catch (Exception e) {
      // A failed load leaves settings and the images loaded before the failure in place and never
      // creates the screens; only stateThread learns the result.
      stateThread.complete(-3);
    }
  }

  public Settings getSettings() {
    return settings;
  }

  public BluetoothClient getBtManager() {
    return btManager;
  }

  public GameWorker getWorker() {
    return worker;
  }

  public Display getDisplay() {
    return display;
  }

  public GameScreen getGameScreen() {
    return gameScreen;
  }

  public SeaBattleMIDlet getMidlet() {
    return midlet;
  }

  public MmsSender getMmsSender() {
    return this.mmsSender;
  }

  public FileBrowserScreen getFileBrowser() {
    return this.fileBrowser;
  }

  /**
   * Lazily creates the manager, which covers the case where loadResources stopped before creating
   * it.
   */
  public ScreenshotManager getScreenshots() {
    if (this.screenshots == null) {
      this.screenshots = new ScreenshotManager(this);
    }
    return this.screenshots;
  }

  public HighScoreStore getHighScores() {
    return this.highScores;
  }

  public TextConstants getScoreClient() {
    return this.scoreClient;
  }

  public synchronized GameController getController() {
    return controller;
  }

  public synchronized void setController(GameController controller) {
    this.controller = controller;
  }

  /**
   * Sends message 2 to the other side only when the remote player is a RemotePlayer and
   * notifyRemote is set. The controller is closed and dropped either way. This is synchronized with
   * the getter and setter, so other threads see either the old controller or null.
   */
  public synchronized void closeController(boolean notifyRemote)
  {
    if (this.controller != null) {
      if ((controller.remotePlayer instanceof RemotePlayer) && notifyRemote)
      {
        controller.sendMessage((byte)2, null);
      }
      // Closing happens inside the synchronized method, so getController can never return a
      // controller after close has run.
      controller.close();
      controller = null;
    }
  }

  /**
   * Sets the field to null after shutdown, so later calls do nothing until a new server is
   * assigned.
   */
  public static void releaseBtServer() {
    if (btServer != null) {
      btServer.shutdown();
      btServer = null;
    }
  }

  /**
   * Both panel getters need a controller and throw NullPointerException when none is set.
   */
  public ShipBoard getFirstPanel() {
    return getController().localPlayer.getBoard();
  }

  public ShipBoard getSecondPanel() {
    return getController().remotePlayer.getBoard();
  }

  // Step machine: each value of currentStep dispatches to the handler of a screen.
  public void run()
  {
    try
    {
      // Any value at or below -99 ends the loop. Every step is otherwise re-dispatched on each
      // pass, so a handler keeps running until something calls setState.
      while (currentStep > -99) {
        // Suspension does not change the step; the loop just waits one sleepMillis per pass.
        if (suspended) {
          Thread.sleep(sleepMillis);
        } else {
          switch (currentStep)
          {
          case 1:
            gameScreen.startLoading();
            break;
          case 2:
            gameScreen.updateLogoState();
            break;
          case 3:
            gameScreen.waitForLoad();
            break;
          case 4:
            gameScreen.checkTimeoutExit();
            break;
          case 5:
            dialogScreen.showLoadStatus();
            break;
          case 8:
            menuScreen.showMainMenu();
            break;
          case 10:
            optionsScreen.show();
            break;
          case 12:
            menuForm.showHelp();
            break;
          case 14:
            menuForm.showAboutUs();
            break;
          case 18:
            menuForm.showExitConfirm();
            break;
          case 20:
            menuScreen.showBluetoothMenu();
            break;
          case 22:
            menuForm.showBluetooth();
            break;
          case 23:
            menuForm.checkSearch();
            break;
          case 25:
            dialogScreen.showBluetoothUnavailable();
            break;
          case 27:
            gameScreen.showOnFront();
            break;
          case 28:
            gameScreen.waitForConnect();
            break;
          case 29:
            dialogScreen.showConnectFailed();
            break;
          case 31:
            gameScreen.runGarbageCollection();
            break;
          case 32:
            gameScreen.connectBluetooth();
            break;
          case 33:
            gameScreen.waitForServer();
            break;
          case 34:
            dialogScreen.showServerFailed();
            break;
          case 37:
            gameScreen.navigateAfterReset();
            break;
          case 38:
            menuForm.showWaitingForJoin();
            break;
          case 39:
            gameScreen.resumeIfPaused();
            break;
          case 40:
            gameScreen.sendJoinRequest();
            break;
          case 41:
            gameScreen.handleSendAction();
            break;
          case 42:
            dialogScreen.showDeclined();
            break;
          case 43:
            dialogScreen.showAccepted();
            break;
          case 44:
            dialogScreen.closeDeclined();
            break;
          case 45:
            dialogScreen.closeAccepted();
            break;
          case 46:
            // Needs a controller set; without one this throws, and the catch around the loop ends
            // the thread.
            this.controller.answerJoin();
            break;
          case 47:
            optionsScreen.save();
            break;
          case 48:
            optionsScreen.goBack();
            break;
          case 50:
            menuScreen.showNewGameMenu();
            break;
          case 52:
            menuScreen.showRankMenu();
            break;
          case 54:
            gameScreen.preparePlacement();
            break;
          case 55:
            gameScreen.waitForPlacement();
            break;
          case 56:
            menuForm.showEnemyFleetReady();
            break;
          case 59:
            gameScreen.showShipSelection();
            break;
          case 60:
            gameScreen.handleShipSelection();
            break;
          case 61:
            gameScreen.refreshScreen();
            break;
          case 62:
            gameScreen.showShipPlacement();
            break;
          case 63:
            gameScreen.handleShipPlacement();
            break;
          case 64:
            dialogScreen.showWaitForFleet();
            break;
          case 65:
            dialogScreen.waitForFleet();
            break;
          case 66:
            menuForm.showNotice();
            break;
          case 67:
            menuForm.autoAdvance();
            break;
          case 68:
            gameScreen.handlePlayerTurn();
            break;
          case 69:
            gameScreen.finishPlayerShot();
            break;
          case 70:
            gameScreen.showPlayerShotResult();
            break;
          case 71:
            gameScreen.checkOpponentType();
            break;
          case 72:
            gameScreen.waitForOpponentMove();
            break;
          case 73:
            gameScreen.handleOpponentTurn();
            break;
          case 74:
            gameScreen.finishOpponentShot();
            break;
          case 75:
            gameScreen.showOpponentShotResult();
            break;
          case 76:
            gameScreen.handleOwnBoardView();
            break;
          case 77:
            gameScreen.handleOpponentBoardView();
            break;
          case 78:
            menuForm.showGameResult();
            break;
          case 80:
            dialogScreen.askRestart();
            break;
          case 82:
            dialogScreen.showRestartAgreed();
            break;
          case 83:
            dialogScreen.maybeShowNewGame();
            break;
          case 84:
            dialogScreen.showInfo((short) 84, (short) 85, Language.getText(61), Language.getText(86));
            break;
          case 85:
            dialogScreen.onContinueGame();
            break;
          case 86:
            dialogScreen.showConfirm((short) 86, (short) 87, Language.getText(61), Language.getText(95));
            break;
          case 88:
            menuScreen.showPlacementMenu();
            break;
          case 90:
            menuForm.showInstructions();
            break;
          case 92:
            menuForm.showQuitConfirm((short) 95, (short) 92);
            break;
          case 93:
            menuForm.showQuitConfirm((short) 96, (short) 93);
            break;
          case 94:
            menuForm.showQuitConfirm((short) 97, (short) 94);
            break;
          case 98:
            dialogScreen.showConnectionLost();
            break;
          case 100:
            dialogScreen.showOpponentLeft();
            break;
          case 103:
            menuForm.showResetConfirm();
            break;
          case 105:
            // Records this step before the handler runs, and does so again on each pass while the
            // step stays at 105.
            savedStep = 105;
            gameScreen.waitForOpponentMove();
            break;
          case 107:
            savedStep = 107;
            menuScreen.showGameMenu();
            break;
          case 109:
            optionsScreen.show();
            break;
          case 110:
            menuForm.showControls();
            break;
          case 112:
            menuForm.showWarning();
            break;
          case 114:
            // Passes straight through to 115 on the next pass without running a handler.
            setState((short) 115, (short) 114);
            break;
          case 115:
            // Needs a controller, because getFirstPanel reads its local player. After the reset
            // the machine returns to step 8.
            getFirstPanel().reset(true);
            setState((short) 8, (short) 115);
            break;
          case 116:
            menuForm.showRestartConfirm();
            break;
          case 118:
            gameScreen.handlePlayAgain();
            break;
          case 119:
            gameScreen.waitForPlayAgain();
            break;
          case 120:
            gameScreen.resetPlacement();
            break;
          case 121:
            gameScreen.waitForPlacementSync();
            break;
          case 122:
            gameScreen.checkPlacementDone();
            break;
          case 124:
            menuForm.showPlayerInfo();
            break;
          case 126:
            gameScreen.handleBackOnly();
            break;
          case 127:
            gameScreen.startCaptureTask();
            break;
          case 128:
            gameScreen.checkCaptureTask();
            break;
          case 130:
            gameScreen.startReadTask();
            break;
          case 131:
            gameScreen.checkReadTask();
            break;
          case 133:
          case 143:
            gameScreen.startScanTask();
            break;
          case 134:
          case 144:
            gameScreen.checkScanTask();
            break;
          case 135:
          case 145:
            gameScreen.showScanResult();
            break;
          case 136:
            // Chooses the next step from settings.friendShown: false goes to 130, true goes to
            // 133. The repaint follows in the same pass.
            if (!settings.friendShown) {
              setState((short) 130, (short) 136);
            } else {
              setState((short) 133, (short) 136);
            }
            gameScreen.repaintIfNeeded();
            break;
          case 137:
            gameScreen.handleScroll();
            break;
          case 138:
            gameScreen.startThumbnailTask();
            break;
          case 139:
            gameScreen.checkThumbnailTask();
            break;
          case 140:
            dialogScreen.showInfo((short) 140, (short) 290, Language.getText(15), Language.getText(216));
            break;
          case 141:
            dialogScreen.showNoScreenshots();
            break;
          case 147:
            gameScreen.resetKeyState();
            break;
          case 148:
            gameScreen.handleFileList();
            break;
          case 149:
            menuScreen.showScreenshotMenu();
            break;
          case 151:
            gameScreen.refreshDetails();
            break;
          case 152:
            gameScreen.repaintIfNeeded();
            break;
          case 153:
            // The selected index must be valid for FileBrowserScreen.items; elementAt throws
            // otherwise and the loop ends. Moving to 154 right away shows the picture only once.
            String str = (String)FileBrowserScreen.items.elementAt(FileBrowserScreen.selectedIndex);
            menuForm.showPicture(str);
            setState((short) 154, (short) 153);
            break;
          case 155:
            menuForm.showSelectedFile();
            setState((short) 156, (short) 155);
            break;
          case 157:
            dialogScreen.showInfo((short) 157, (short) 158, Language.getText(196), Language.getText(188));
            break;
          case 159:
            menuForm.startMmsSend();
            break;
          case 160:
            menuForm.checkMmsSend();
            break;
          case 161:
            dialogScreen.showInfo((short) 161, (short) 162, Language.getText(196), Language.getText(186));
            break;
          case 162:
            dialogScreen.showInfo((short) 162, (short) 138, Language.getText(196), Language.getText(186));
            break;
          case 163:
            dialogScreen.showInfo((short) 163, (short) 164, Language.getText(196), Language.getText(187));
            break;
          case 165:
            dialogScreen.showConfirm((short) 165, (short) 166, Language.getText(196), Language.getText(183));
            break;
          case 167:
            dialogScreen.showInfo((short) 167, (short) 168, Language.getText(196), Language.getText(182));
            break;
          case 172:
            menuForm.showPreview();
            setState((short) 205, (short) 172);
            break;
          case 173:
            menuForm.showBluetoothError();
            break;
          case 177:
            gameScreen.repaintIfNeeded();
            break;
          case 178:
            setState((short) 107, (short) 178);
            break;
          case 182:
            dialogScreen.showSaveConfirm();
            break;
          case 184:
            gameScreen.beginTransfer();
            break;
          case 185:
            gameScreen.startDeleteTask();
            break;
          case 186:
            gameScreen.checkDeleteTask();
            break;
          case 188:
            gameScreen.startPurgeTask();
            break;
          case 189:
            gameScreen.checkPurgeTask();
            break;
          case 190:
            gameScreen.finishPurge();
            break;
          case 192:
            // The picture was not sent: the dialog is shown once, and closing it (289) returns to
            // the list at 138.
            dialogScreen.showInfo((short) 192, (short) 289, Language.getText(196), Language.getText(191));
            break;
          case 194:
            dialogScreen.showDeleteConfirm();
            break;
          case 198:
            dialogScreen.showDeleteAllConfirm();
            break;
          case 200:
            // Shows a message only while invalidFileIndex is within invalidFiles. With an empty list
            // size minus one is -1, so nothing is shown and the step stays.
            if (dialogScreen.invalidFileIndex <= this.screenshots.invalidFiles.size() - 1)
              dialogScreen.showMessageWithSuffix((String)this.screenshots.invalidFiles.elementAt(dialogScreen.invalidFileIndex));
            break;
          case 202:
            dialogScreen.showErrorScreen();
            break;
          case 206:
            gameScreen.startSaveTask();
            break;
          case 207:
            gameScreen.checkSaveTask();
            break;
          case 208:
            setState((short) 202, (short) 208);
            break;
          case 209:
            dialogScreen.showInfo((short) 209, (short) 289, Language.getText(184), Language.getText(184));
            break;
          case 210:
            dialogScreen.showTooLarge();
            break;
          case 212:
            // A score of 0 or less shows a message and moves to 213. A positive score fills the
            // input field with the stored nickname and moves to 215.
            if (HighScoreStore.score <= 0) {
              menuForm.showTitledMessage(Language.getText(120), Language.getText(201));
              setState((short) 213, (short) 212);
              break;
            }
            GameMenuForm.inputField.setString(HighScoreStore.nickname);
            setState((short) 215, (short) 212);
            break;
          case 214:
            menuForm.checkClearScore();
            break;
          case 215:
            menuForm.showScoreBoard();
            setState((short) 216, (short) 215);
            break;
          case 217:
            menuScreen.showScoreMenu();
            setState((short) 218, (short) 217);
            break;
          case 219:
            gameScreen.startRegister();
            break;
          case 220:
            gameScreen.checkRegister();
            break;
          case 221:
            gameScreen.startSubmit();
            break;
          case 222:
            gameScreen.checkSubmit();
            break;
          case 223:
            dialogScreen.showInfo((short) 223, (short) 224, Language.getText(15), Language.getText(110));
            break;
          case 225:
            menuForm.showHighScores();
            setState((short) 226, (short) 225);
            break;
          case 227:
            dialogScreen.showConfirm((short) 227, (short) 228, Language.getText(120), Language.getText(116).concat(". ").concat(Language.getText(117)));
            break;
          case 229:
            menuForm.showNameEdit();
            setState((short) 230, (short) 229);
            break;
          case 231:
            menuForm.showNewNameEntry();
            setState((short) 232, (short) 231);
            break;
          case 233:
            dialogScreen.showInfo((short) 233, (short) 234, Language.getText(120), Language.getText(195));
            // Unlike most info steps, this one advances at once to the dialog's target 234, so the
            // dialog is shown only once.
            setState((short) 234, (short) 233);
            break;
          case 235:
            dialogScreen.showConfirm((short) 235, (short) 236, Language.getText(120), Language.getText(121));
            break;
          case 237:
            menuForm.showPicture(this.highScores.getSelectedFile());
            setState((short) 238, (short) 237);
            break;
          case 239:
            menuForm.showFileSize();
            setState((short) 240, (short) 239);
            break;
          case 241:
            menuForm.startMmsSend();
            break;
          case 242:
            menuForm.checkMmsSend();
            break;
          case 243:
            dialogScreen.showInfo((short) 243, (short) 246, Language.getText(196), Language.getText(186));
            break;
          case 244:
            dialogScreen.showConfirm((short) 244, (short) 245, Language.getText(196), Language.getText(183));
            // Moves straight to 245, the same target the confirm dialog was given, so this step
            // runs a single time.
            setState((short) 245, (short) 244);
            break;
          case 248:
            dialogScreen.showInfo((short) 248, (short) 249, Language.getText(196), Language.getText(187));
            break;
          case 250:
            dialogScreen.showInfo((short) 250, (short) 251, Language.getText(196), Language.getText(191));
            break;
          case 252:
            menuForm.showScoreEntry();
            break;
          case 254:
            menuForm.startSaveScore();
            break;
          case 255:
            menuForm.checkSaveScore();
            break;
          case 257:
            dialogScreen.showConfirm((short) 257, (short) 258, Language.getText(120), Language.getText(121));
            break;
          case 259:
            dialogScreen.showInfo((short) 259, (short) 260, Language.getText(196), Language.getText(188));
            break;
          case 261:
            dialogScreen.showInfo((short) 261, (short) 262, Language.getText(192), Language.getText(202));
            break;
          case 263:
            dialogScreen.showInfo((short) 263, (short) 264, Language.getText(15), Language.getText(110));
            break;
          case 266:
            gameScreen.cancelSubmit();
            break;
          case 267:
            gameScreen.checkCancel();
            break;
          case 268:
            dialogScreen.showInfo((short) 268, (short) 269, Language.getText(196), Language.getText(182));
            // Moves at once to 269, the dialog's target, so the info is shown only once.
            setState((short) 269, (short) 268);
            break;
          case 270:
            dialogScreen.showInfo((short) 270, (short) 271, Language.getText(192), Language.getText(202));
            break;
          case 272:
            dialogScreen.showConfirm((short) 272, (short) 273, Language.getText(120), Language.getText(218));
            break;
          case 274:
            menuForm.showScoreHelp();
            setState((short) 275, (short) 274);
            break;
          case 276:
            menuForm.showPreview();
            setState((short) 277, (short) 276);
            break;
          case 278:
            gameScreen.startFolderTask();
            break;
          case 279:
            gameScreen.checkFolderTask();
            break;
          case 280:
            menuScreen.showFileBrowser();
            setState((short) 281, (short) 280);
            break;
          case 282:
            dialogScreen.showInfo((short) 282, (short) 283, Language.getText(192), Language.getText(190));
            break;
          case 284:
            dialogScreen.showInfo((short) 284, (short) 285, Language.getText(15), Language.getText(212));
            break;
          case 286:
            menuForm.showVersionMismatch();
            break;
          case 288:
            gameScreen.handleNavigation();
            break;
          case 291:
            gameScreen.updateAppLogo();
            break;
          case 292:
            gameScreen.checkSplashTimeout();
            break;
          case 293:
            gameScreen.checkAppLogoTimeout();
            break;
          case 295:
            menuForm.startClearScore();
            break;
          case 297:
            menuForm.showRules();
            break;
          case 299:
            dialogScreen.showInfo((short) 299, (short) 300, Language.getText(192), Language.getText(202));
            break;
          // Steps with no case, such as 154 or 156, do nothing here; the loop only sleeps until
          // setState moves the step elsewhere.
          default:
            break;
          }

          // The pause comes after every dispatched step, including steps that changed the state,
          // so a new step's handler runs one sleepMillis later.
          Thread.sleep(sleepMillis);
        }
      }
      // Reached only when the loop ends normally, not when an exception leaves it.
      worker.begin();
      worker.join();
    }
    catch (Exception e)
    {
      // Any exception from a handler lands here and ends the step machine thread.
      e.printStackTrace();
    }
  }

  /**
   * Called by setState on every successful move. It can also be called directly to restart timing
   * inside a step.
   */
  public static void markStartTime() {
    startTime = System.currentTimeMillis();
  }

  /**
   * For example, if markStartTime ran at 1000 ms and this is called at 1450 ms, it returns 450.
   */
  public static long elapsedMillis()
  {
    return System.currentTimeMillis() - startTime;
  }

  /**
   * Compare-and-set on currentStep, synchronized on the class, so two threads racing with the same
   * expected step cannot both succeed. Returns false and changes nothing when the step has already
   * moved.
   */
  static synchronized boolean setState(short next, short expected)
  {
    if (expected == currentStep) {
      currentStep = next;
      // Restarts the timer only on success, so elapsedMillis always counts from entry into the
      // current step.
      markStartTime();
      // Drops keys pressed on the previous step, so they cannot trigger a move on the new one.
      GameEngine.gameScreen.clearKeyQueue();
      return true;
    }
    return false;
  }

  /**
   * Calls setState only when worker.begin returns true. The result reflects begin alone: it is
   * true even when setState failed because the step had already changed.
   */
  public static boolean setStateIfReady(short next, short expected) {
    if (worker.begin()) {
      setState(next, expected);
      return true;
    }
    return false;
  }

  // Moves from the current step to the step bound to the pressed key; -99 disables a key.
  public static void dispatchByKey(short current, short next4, short next5, short next3)
  {
    // worker.reset yields the pressed key, where a negative value means no key. Each move passes
    // current as the expected step, so a stale screen cannot change a newer step.
    byte key = worker.reset();
    if (key > -1) {
      // Key 4 is not gated by -99. For example, dispatchByKey(8, 10, -99, 18) moves to 10 on key
      // 4, ignores key 5, and moves to 18 on key 3.
      if (key == 4) {
        setState(next4, current);
      } else if ((next5 != -99) && (key == 5)) {
        setState(next5, current);
      }
      else if ((next3 != -99) && (key == 3)) {
        setState(next3, current);
      }
    }
  }

  /**
   * An error that ends the server's wait moves to step 98 from any step and shuts the server down.
   */
  public void onError(int code)
  {
    // Passes currentStep as the expected step, so the move to 98 succeeds unless another thread
    // changes the step between the read and the lock.
    setState((short) 98, currentStep);
    releaseBtServer();
  }

  /**
   * Accepts the channel only while waiting at step 39; at any other step it is closed.
   */
  public void onConnected(MessageChannel channel)
  {
    if (currentStep == 39) {
      channel.open(this.controller);
      if (channel.handshake()) {
        // setConnection runs only if handshake succeeds and start returns 0; any other start
        // result leaves the step and the controller as they were.
        if (channel.start(this.controller) == 0)
          this.controller.setConnection(channel);
      }
      else {
        // A failed handshake moves to step 286, whose handler shows the version mismatch screen.
        setState((short) 286, currentStep);
      }
    } else {
      channel.close();
    }
  }

  /**
   * The player is prefetched in every case but started only while the game screen is not hidden.
   * Failures are swallowed, leaving themePlayer as whatever the failed step left.
   */
  public void playThemeMusic()
  {
    try
    {
      this.themePlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/theme.mid"), "audio/midi");
      this.themePlayer.prefetch();
      if (!gameScreen.hidden) {
        this.themePlayer.start();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * The stopped player is closed. If stop throws, the reference is kept because the reset to null
   * is skipped.
   */
  public void stopThemeMusic() {
    try {
      if (this.themePlayer != null) {
        this.themePlayer.stop();
        this.themePlayer.close();
      }
      this.themePlayer = null;
    }
    catch (Exception e) {
    }
  }

  /**
   * Stops the theme, without closing it, only when setting 0 is false and a player exists; errors
   * are ignored.
   */
  public void pauseThemeMusic() {
    try {
      if ((!GameEngine.settings.getValue((byte)0)) && (this.themePlayer != null))
        this.themePlayer.stop();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Types 1 and 2 use separate fields, so both sounds can play at once. Other types play nothing.
   * Each call closes the type's last player and creates a fresh one, and errors are swallowed.
   */
  public void playBoomSound(byte type)
  {
    try
    {
      switch (type) {
      case 1:
        if (this.boomCpuPlayer != null)
          this.boomCpuPlayer.close();
        this.boomCpuPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/boomCPU.mid"), "audio/midi");
        this.boomCpuPlayer.prefetch();
        this.boomCpuPlayer.start();
        break;
      case 2:
        if (this.boomPlayer != null)
          this.boomPlayer.close();
        // Type 2 loads the same MIDI resource as type 1, but into its own player field.
        this.boomPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/boomCPU.mid"), "audio/midi");
        this.boomPlayer.prefetch();
        this.boomPlayer.start();
        break;
      default:
        break;
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Closes the previous splash player first, so only one splash player is held at a time.
   */
  public void playSplashMusic() {
    try {
      if (this.splashPlayer != null)
        this.splashPlayer.close();
      this.splashPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/splash.mid"), "audio/midi");
      this.splashPlayer.prefetch();
      this.splashPlayer.start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Makes a new player on each call and prefetches it before starting; any error is swallowed. The
   * losing sound below works the same way.
   */
  public void playWinningMusic() {
    try {
      this.winningPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/winning.mid"), "audio/midi");
      this.winningPlayer.prefetch();
      this.winningPlayer.start();
    }
    catch (Exception e)
    {
    }
  }

  public void playLosingMusic() {
    try {
      this.losingPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/losing.mid"), "audio/midi");
      this.losingPlayer.prefetch();
      this.losingPlayer.start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Closes every player that exists but does not clear the fields. Unlike the play methods,
   * exceptions from close are not caught here.
   */
  public void closeAllPlayers()
  {
    if (this.themePlayer != null)
      this.themePlayer.close();

    if (this.boomCpuPlayer != null)
      this.boomCpuPlayer.close();

    if (this.boomPlayer != null)
      this.boomPlayer.close();

    if (this.splashPlayer != null)
      this.splashPlayer.close();

    if (this.winningPlayer != null)
      this.winningPlayer.close();

    if (this.losingPlayer != null)
      this.losingPlayer.close();
  }

  // Checks whether the Siemens multipart messaging API is available.
  public static boolean hasMessagingSupport() {
    try {
      // Class.forName throws if a class is absent, so all three classes must load for this to
      // return true.
      Class.forName("com.siemens.mp.wireless.messaging.MessagePart");
      Class.forName("com.siemens.mp.wireless.messaging.MessageConnection");
      Class.forName("com.siemens.mp.wireless.messaging.MultipartMessage");
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }
}
