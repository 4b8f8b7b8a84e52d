/*
 * Runs a two-player sea battle game over a stream connection, plus a locally driven mode, from one
 * MIDlet. User commands in commandAction and remote codes in handleRemoteMessage mostly set flags
 * instead of acting; the worker thread in run polls those flags and sends single-byte codes
 * through btClientConnection. The flags are shared across threads as fields here and in
 * GameSession, GameBoard and GameMode, and resetGameState clears the per-game ones. startApp must
 * build board and session before anything else touches them, startGameThread must run before flags
 * take effect, and a connection must be set by onClientConnected or onConnectionWithName before
 * any code is sent.
 */
package com.velrerix.seabattle;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.resource.Resource;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 * Acts as UI command listener, connection callback target and worker Runnable at once, so the same
 * fields are written by the UI thread, by connection callbacks and by the worker.
 */
public class SeaBattle extends GameMidlet implements CommandListener, ConnectionListener, Runnable {

  private Random random;
  /**
   * Holds 0 when unset, or 1 or 2 as drawn by chooseRandomRole. With 1 the inviter moves first and
   * sends code 4; with 2 it waits and sends code 3. The worker resets it to 0 once used, so the
   * start block acts only once.
   */
  private static byte initiativeRole = 0;
  private boolean alignPending = false;
  /**
   * Set by acceptCommand; the worker consumes it and sends code 0, so the send runs on the worker
   * rather than the UI thread.
   */
  private boolean sendAlignPending = false;
  /**
   * Set by rejectCommand; the worker consumes it through handleClientCancel, which sends code 1
   * and leaves the game.
   */
  private boolean sendWaitPending = false;
  /**
   * Gates the one-time start block in run; only resetGameState sets it back to true.
   */
  public boolean firstTurn = true;
  /**
   * Set on receiving code 8; it ends every wait loop in run and is cleared only by resetGameState.
   */
  private boolean opponentQuit = false;
  /**
   * True on the side that called startClientSearch or beginHostedGame. Only that side draws the
   * initiative role, and cancelHosting uses it to choose between the connection path and the local
   * engine path.
   */
  public static boolean inviter = false;
  public static boolean boardReady = false;
  public static boolean myTurn = false;
  public static boolean quitRequested = false;
  /**
   * Set by showSetupScreen; the worker clears it and creates the LocalGameEngine.
   */
  public static boolean localStartPending = false;
  private static boolean sessionEnded = false;
  /**
   * Together with placementPending and randomPlacement, picks one of three run branches. With only
   * setupPending set, code 5 is sent. With all three set, the board is rebuilt and code 7 may be
   * sent. With setupPending and placementPending set, code 6 is sent.
   */
  public static boolean setupPending = false;
  private static boolean placementPending = false;
  private static boolean randomPlacement = false;
  /**
   * Local half of the rematch handshake; the run branch that sees it first sends code 11 and then
   * waits for rematchPending.
   */
  public static boolean gameOverPending = false;
  /**
   * Remote half of the rematch handshake, set when code 11 arrives.
   */
  public static boolean rematchPending = false;
  public static boolean unusedFlag = false;
  /**
   * Lets startApp tell a resume after pauseApp from a first start, so a resume keeps the existing
   * board and session.
   */
  public static boolean paused = false;
  public static boolean sendingMove = false;
  /**
   * True once this side has sent code 5 in mode 'b'. Case 5 of handleRemoteMessage reads it to
   * decide whether the peer's code 5 is a new request or an answer.
   */
  private boolean iAmInitiator = false;
  /**
   * Set when the peer's code 5 arrives. If this side then sends its own code 5, the run branch
   * sees the flag and restarts at once through showGameOverAlert.
   */
  private boolean boardSetupSent = false;
  /**
   * Several commands share a label, and some share both label and type, but each is a separate
   * object. commandAction compares by identity, so each one triggers only its own branch.
   */
  private Command playAgainCommand = new Command(MessageTexts.get(39), 4, 1, Resource.getCenterKeyIcon(1));
  private javax.microedition.lcdui.Command declinePlayAgainCommand = new javax.microedition.lcdui.Command(MessageTexts.get(40), 2, 2);
  private Command acceptCommand = new Command(MessageTexts.get(39), 4, 1, Resource.getCenterKeyIcon(1));
  private javax.microedition.lcdui.Command rejectCommand = new javax.microedition.lcdui.Command(MessageTexts.get(40), 2, 2);
  private Command cancelCommand = new Command(MessageTexts.get(43), 4, 1, Resource.getCenterKeyIcon(1));
  private Command cmdOK = new Command(MessageTexts.get(38), 4, 2, Resource.getCenterKeyIcon(1));
  private Command resumeCommand = new Command(MessageTexts.get(43), 3, 1, Resource.getCenterKeyIcon(1));
  private Command okCommand = new Command(MessageTexts.get(38), 4, 1, Resource.getCenterKeyIcon(1));
  private Command closeAlertCommand = new Command(MessageTexts.get(38), 4, 1, Resource.getCenterKeyIcon(1));
  private Command startCommand = new Command(MessageTexts.get(38), 4, 1, Resource.getCenterKeyIcon(1));
  private Command gameOverCommand = new Command(MessageTexts.get(38), 4, 1, Resource.getCenterKeyIcon(1));
  private Command retryCommand = new Command(MessageTexts.get(38), 4, 1, Resource.getCenterKeyIcon(1));
  private Command continueCommand = new Command(MessageTexts.get(38), 4, 1, Resource.getCenterKeyIcon(1));
  private Form mainForm;
  /**
   * Each empty-label command of type 2 pairs with an OK-style command of the same name, and
   * commandAction handles both alike, so both keys lead to the same action.
   */
  private javax.microedition.lcdui.Command cancelBackCommand = new javax.microedition.lcdui.Command("", 2, 1);
  private javax.microedition.lcdui.Command closeAlertBackCommand = new javax.microedition.lcdui.Command("", 2, 1);
  private javax.microedition.lcdui.Command okBackCommand = new javax.microedition.lcdui.Command("", 2, 1);
  private javax.microedition.lcdui.Command startBackCommand = new javax.microedition.lcdui.Command("", 2, 1);
  private javax.microedition.lcdui.Command gameOverBackCommand = new javax.microedition.lcdui.Command("", 2, 1);
  private javax.microedition.lcdui.Command retryBackCommand = new javax.microedition.lcdui.Command("", 2, 1);
  private javax.microedition.lcdui.Command continueBackCommand = new javax.microedition.lcdui.Command("", 2, 1);
  private Alert alert;
  /**
   * Non-null while a worker has been started; startGameThread refuses to start a second one, and
   * stopGameThread clears it.
   */
  private Thread sbcThread;
  private ImageItem statusImage = new ImageItem(null, null, 3, null);
  private StringItem statusText = new StringItem(null, null);
  private BluetoothConnection btClientConnection;
  private GameBoard board;
  private GameSession session;
  private HostWaiter hostWaiter;
  private LocalGameEngine localEngine;
  public boolean stoppedByUser = false;
  /**
   * Condition of the outer run loop and part of most branch guards; stopGameThread and
   * handleRemoteClose clear it.
   */
  private boolean running = false;
  /**
   * When true, ends the wait in the rematch branch of run; that branch clears it again.
   */
  public boolean opponentAccepted = false;
  /**
   * Static flag that onClientConnected polls until it turns true, then clears for the next
   * connection.
   */
  public static boolean versionChecked = false;
  public static boolean versionMismatch = false;
  /**
   * Set by handleRemoteClose. Any wait loop in run that sees it clears it, tries to send code 8
   * and returns to the top of the outer loop.
   */
  private boolean connectionLost = false;
  /**
   * Set by beginHostedGame and cleared on code 0. While set, a closed link in handleRemoteClose
   * skips the connection error screen once.
   */
  private boolean hostRequested = false;

  public SeaBattle() {
      // One form is reused for every status screen; showStatusMessage rebuilds its contents each
      // time.
      mainForm = new Form("");
      mainForm.setCommandListener(this);
      registerForm(mainForm);
  }

  public void startApp() {
      // On a first start the board is built and put in state 1. After pauseApp the flag is set, so
      // this is skipped and the current board stays.
      if (!paused) {
          loadApplication();
          board.setState((byte) 1);
      }
      paused = false;
      GameBoard.active = true;
  }

  public void pauseApp() {
      paused = true;
      GameBoard.active = false;
      notifyPaused();
  }

  public void destroyApp(boolean flag) {
      // All cleanup sits in one try, so a throw in an early step skips the later ones, but
      // notifyDestroyed below still runs.
      try {
          releaseResources();
          releaseScreens();
          display.setCurrent(null);
          board.dispose();
          board = null;
      } catch (Exception e) {
          logDebug((new StringBuffer()).append("[SeaBattle]: ERROR:--------------------->destroyApp(): ").append(e).toString());
      }
      notifyDestroyed();
  }

  /**
   * Each pass tests the flags in a fixed order, handles the first match and continues from the
   * top, so earlier branches take priority over later ones. An exception inside a branch is logged
   * and the loop goes on.
   */
  public void run() {
      // Inner wait loops use this label to leave and have every flag tested again.
      mainLoop:
      while (running) {
          try {
              if (sendAlignPending && running) {
                  sendAlignPending = false;
                  try {
                      // Code 0 is the accept reply; the peer handles it in case 0 of
                      // handleRemoteMessage.
                      btClientConnection.sendCommand((byte) 0);
                  } catch (Exception exception) {
                      logDebug((new StringBuffer()).append("[SeaBattle]: ERROR:--------------------->SENDING ALIGN IN BLUETOOTH:").append(exception).toString());
                      showConnectionError2();
                  }
                  // Runs even when the send failed and showConnectionError2 has already run.
                  board.setState((byte) 0);
                  board.redraw();
                  continue;
              }
              if (sendWaitPending && running) {
                  handleClientCancel();
                  continue;
              }
              // Runs once per session: firstTurn is cleared at once and only resetGameState sets
              // it back. Only the side with inviter set (the one that searched and joined)
              // picks the initiative role; the other learns it from code 3 or 4.
              if (GameSession.sessionStarted && GameSession.sessionDone && firstTurn && running) {
                  firstTurn = false;
                  boardReady = true;
                  if (inviter) {
                      chooseRandomRole();
                  }
                  // The status screen stays up for two seconds before the board replaces it.
                  showStatusMessage(MessageTexts.get(32), MessageTexts.get(51));
                  display.setCurrent(mainForm);
                  try {
                      Thread.sleep(2000L);
                  } catch (Exception exception) {
                  }
                  display.setCurrent(board);
                  // Role 1: this side moves first. Code 4 makes the peer set myTurn false and
                  // enter phase 10, while this side enters phase 8, the same phase case 3 uses for
                  // the side that moves.
                  if (initiativeRole == 1 && inviter) {
                      initiativeRole = 0;
                      myTurn = true;
                      GameBoard.opponentTurn = false;
                      try {
                          if (btClientConnection == null) {
                              logDebug("btClientConnection==null");
                          }
                          btClientConnection.sendCommand((byte) 4);
                      } catch (Exception exception) {
                          logDebug((new StringBuffer()).append("[SeaBattle]: ERROR:--------------------->REQUESTING WAIT: ").append(exception).toString());
                          showConnectionError2();
                      }
                      board.setPhase((byte) 8);
                      continue;
                  }
                  // Role 2: the mirror case. Code 3 hands the first move to the peer, whose case 3
                  // enters phase 8, while this side waits in phase 10.
                  if (initiativeRole == 2 && inviter) {
                      initiativeRole = 0;
                      myTurn = false;
                      GameBoard.opponentTurn = true;
                      try {
                          btClientConnection.sendCommand((byte) 3);
                      } catch (Exception exception) {
                          logDebug((new StringBuffer()).append("[SeaBattle]: ERROR:--------------------->REQUESTING INITIAL MOVE: ").append(exception).toString());
                          showConnectionError2();
                      }
                      board.setPhase((byte) 10);
                  }
                  // On the non-inviter side the role stays 0 and nothing is sent; its turn comes
                  // from code 3 or 4 in handleRemoteMessage.
                  continue;
              }
              // While a session is running, the worker polls here without sleeping until
              // sessionDone turns true, the link drops, or either side quits.
              if (GameSession.sessionStarted && !GameSession.sessionDone && !quitRequested && running) {
                  while (!GameSession.sessionDone) {
                      // After a lost link, the peer is told with code 8, and a failed send is only
                      // logged.
                      if (connectionLost) {
                          connectionLost = false;
                          logDebug("READ_ERROR");
                          try {
                              btClientConnection.sendCommand((byte) 8);
                          } catch (Exception exception) {
                              logDebug("[SeaBattle]: ERROR:--------------------->READ_ERROR::SENDING QUIT GAME");
                          }
                          break;
                      }
                      if (quitRequested) {
                          // The flag stays set, so the quit branch below sends the quit and exits.
                          break;
                      }
                      if (opponentQuit) {
                          break;
                      }
                  }
                  continue;
              }
              // Sends code 8 and ignores failure, closes the streams, shows the result for two
              // seconds, then leaves through handleMultiPlayerGameExit2. That call stops the
              // worker, so the outer loop ends.
              if (quitRequested && running) {
                  quitRequested = false;
                  try {
                      try {
                          btClientConnection.sendCommand((byte) 8);
                      } catch (Exception exception) {
                      }
                      btClientConnection.closeStreams();
                  } catch (Exception exception) {
                      showConnectionError2();
                  }
                  showStatusMessage(MessageTexts.get(50), (new StringBuffer()).append("").append(MessageTexts.get(47)).toString());
                  display.setCurrent(mainForm);
                  try {
                      Thread.sleep(2000L);
                  } catch (Exception exception) {
                  }
                  handleMultiPlayerGameExit2();
                  continue;
              }
              if (setupPending && !placementPending && !randomPlacement && running) {
                  // In mode 'b' this side becomes the initiator and asks the peer with code 5; in
                  // other modes only the status text is shown.
                  if (GameMode.mode == 'b') {
                      iAmInitiator = true;
                      showStatusMessage(MessageTexts.get(32), MessageTexts.get(52));
                      clearCommands();
                  } else {
                      iAmInitiator = false;
                      showStatusMessage(MessageTexts.get(32), MessageTexts.get(49));
                  }
                  display.setCurrent(mainForm);
                  // The flags are cleared before sending, so this branch does not run again on the
                  // next pass.
                  initiativeRole = 0;
                  setupPending = false;
                  placementPending = false;
                  randomPlacement = false;
                  if (GameMode.mode == 'b') {
                      try {
                          btClientConnection.sendCommand((byte) 5);
                      } catch (Exception exception) {
                          showConnectionError2();
                      }
                      // A set boardSetupSent means the peer's code 5 arrived first, so both sides
                      // have asked and the board restarts at once.
                      if (boardSetupSent) {
                          boardSetupSent = false;
                          showGameOverAlert();
                      }
                  }
                  continue;
              }
              if (setupPending && placementPending && randomPlacement && running) {
                  if (inviter) {
                      chooseRandomRole();
                  }
                  // resetGameState already clears the three setup flags; session.setup then
                  // rebuilds the grid at GameSession.rows by GameSession.columns.
                  resetGameState();
                  session.setup(GameSession.rows, GameSession.columns);
                  GameSession.sessionReady = true;
                  if (GameMode.mode == 'b') {
                      // Only the non-initiator sends code 7; the peer's case 7 answers with
                      // showGameOverAlert.
                      if (!iAmInitiator) {
                          try {
                              btClientConnection.sendCommand((byte) 7);
                          } catch (Exception exception) {
                              showConnectionError2();
                          }
                      }
                      setupPending = false;
                      placementPending = false;
                      randomPlacement = false;
                  }
                  continue;
              }
              // Reached through startSinglePlayerSetup; in mode 'b', code 6 makes the peer clear
              // its setup flags and show an alert.
              if (setupPending && placementPending && !randomPlacement && running) {
                  initiativeRole = 0;
                  setupPending = false;
                  placementPending = false;
                  randomPlacement = false;
                  if (GameMode.mode == 'b') {
                      try {
                          btClientConnection.sendCommand((byte) 6);
                          iAmInitiator = false;
                          boardSetupSent = false;
                      } catch (Exception exception) {
                          showConnectionError2();
                      }
                  }
                  continue;
              }
              if (gameOverPending && running) {
                  gameOverPending = false;
                  if (GameMode.mode == 'b') {
                      try {
                          // Code 11 lands in the peer's case 11 and sets its rematchPending, which
                          // starts its mirror branch below.
                          btClientConnection.sendCommand((byte) 11);
                      } catch (Exception exception) {
                          showConnectionError2();
                      }
                  }
                  // wait until the opponent also asks for a rematch
                  do {
                      if (connectionLost) {
                          connectionLost = false;
                          try {
                              btClientConnection.sendCommand((byte) 8);
                          } catch (Exception exception) {
                          }
                          // gameOverPending is already false, so this branch is not entered again,
                          // while opponentQuit or quitRequested stay set for the branches above.
                          continue mainLoop;
                      }
                      if (opponentQuit) {
                          continue mainLoop;
                      }
                      if (quitRequested) {
                          try {
                              btClientConnection.sendCommand((byte) 8);
                          } catch (Exception exception) {
                          }
                          // quitRequested stays set, so the quit branch runs on the next pass and
                          // sends code 8 again while closing the link.
                          continue mainLoop;
                      }
                  } while (!rematchPending);
                  // Both sides have asked: showGameOverAlert resets state, rebuilds the grid and
                  // shows the follow-up alert.
                  showGameOverAlert();
                  rematchPending = false;
                  continue;
              }
              // Mirror of the branch above for when the peer asks first: this side waits for its
              // own gameOverPending, then sends code 11 and restarts.
              if (rematchPending && running) {
                  rematchPending = false;
                  // wait until the local player also asks for a rematch
                  do {
                      if (connectionLost) {
                          connectionLost = false;
                          try {
                              btClientConnection.sendCommand((byte) 8);
                          } catch (Exception exception) {
                          }
                          continue mainLoop;
                      }
                      if (opponentAccepted) {
                          opponentAccepted = false;
                          continue mainLoop;
                      }
                      if (opponentQuit) {
                          continue mainLoop;
                      }
                      // Code 8 is not sent here; the quit branch sends it on the next pass.
                      if (quitRequested) {
                          continue mainLoop;
                      }
                  } while (!gameOverPending);
                  if (GameMode.mode == 'b') {
                      try {
                          btClientConnection.sendCommand((byte) 11);
                      } catch (Exception exception) {
                          showConnectionError2();
                      }
                  }
                  showGameOverAlert();
                  gameOverPending = false;
                  continue;
              }
              if (localStartPending && running) {
                  localStartPending = false;
                  // sessionEnded is written in several places here but never read.
                  sessionEnded = true;
                  localEngine = new LocalGameEngine(this);
              }
          } catch (Exception exception) {
              logDebug((new StringBuffer()).append("Exception in SeaBattle thread...").append(exception).toString());
          }
      }
  }

  /**
   * running must be true before start, or the new thread would leave run at once. A second call
   * while sbcThread is set only logs.
   */
  private void startGameThread() {
      if (sbcThread == null) {
          running = true;
          sbcThread = new Thread(this);
          sbcThread.start();
      } else {
          logDebug("SeaBattle:::::startThread(): sbThread != null");
      }
  }

  private void cancelHosting() {
      // Inviter path: stops the worker, shows the game mode menu, stops and releases the host
      // waiter with each failure ignored, then tells any connected peer code 8 and closes the
      // link.
      if (inviter) {
          stopGameThread();
          stoppedByUser = true;
          showSetupScreenMessage();
          mainForm.removeCommand(cancelCommand);
          try {
              hostWaiter.stop();
          } catch (Exception exception) {
          }
          try {
              hostWaiter.release();
          } catch (Exception exception) {
          }
          hostWaiter = null;
          try {
              try {
                  if (btClientConnection != null) {
                      btClientConnection.sendCommand((byte) 8);
                  }
              } catch (Exception exception) {
              }
              sessionEnded = true;
              sendAlignPending = false;
              sendWaitPending = false;
              opponentAccepted = false;
              GameSession.sessionReady = false;
              resetGameState();
              try {
                  if (btClientConnection != null) {
                      btClientConnection.closeStreams();
                      btClientConnection.close();
                  }
              } catch (Exception exception) {
                  logDebug((new StringBuffer()).append("[SeaBattle]: cmdCancel): ERROR").append(exception).toString());
              }
          } catch (Exception exception) {
              logDebug((new StringBuffer()).append("ERROR cmdCancel::").append(exception).toString());
          }
      } else {
          // Local path: the engine reference is dropped even when stop throws.
          GameMode.mode = 'o';
          try {
              localEngine.stop();
              localEngine = null;
          } catch (Exception exception) {
              localEngine = null;
          }
          mainForm.removeCommand(cancelCommand);
          showSetupScreenMessage();
      }
  }

  /**
   * Does not interrupt the thread. Only the outer loop and the branch guards test running, so an
   * inner wait loop keeps going until its own exit condition.
   */
  public void stopGameThread() {
      running = false;
      sbcThread = null;
  }

  public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable) {
      // The base class handles its own commands first; the identity checks below then match at
      // most one of this class's commands.
      super.commandAction(command, displayable);
      // Retry opens a second alert whose continue command performs the restart.
      if (command == retryCommand || command == retryBackCommand) {
          alert = new Alert("");
          alert.setTitle(MessageTexts.get(32));
          alert.setString((new StringBuffer()).append("").append(MessageTexts.get(65)).toString());
          alert.addCommand(continueCommand);
          alert.addCommand(continueBackCommand);
          alert.setTimeout(-2);
          alert.setCommandListener(this);
          display.setCurrent(alert);
      }
      // Does the same restart as the random-placement branch of run, but on the UI thread and
      // without sending code 7.
      if (command == continueCommand || command == continueBackCommand) {
          if (inviter) {
              chooseRandomRole();
          }
          resetGameState();
          session.setup(GameSession.rows, GameSession.columns);
          GameSession.sessionReady = true;
          board.setState((byte) 0);
          board.redraw();
          display.setCurrent(board);
      }
      if (command == okCommand || command == okBackCommand) {
          display.setCurrent(board);
      }
      // Start comes from the play-again alert and hands the random setup to the worker.
      if (command == startCommand || command == startBackCommand) {
          startRandomSetup();
      }
      if (command == gameOverCommand || command == gameOverBackCommand) {
          alert = new Alert("");
          alert.setTitle(MessageTexts.get(32));
          alert.setString((new StringBuffer()).append("").append(MessageTexts.get(65)).toString());
          alert.addCommand(closeAlertCommand);
          alert.addCommand(closeAlertBackCommand);
          alert.setTimeout(-2);
          alert.setCommandListener(this);
          display.setCurrent(alert);
      }
      if (command == closeAlertCommand || command == closeAlertBackCommand) {
          display.setCurrent(board);
      }
      // Code 13 makes the peer clear its setup flags and show its board in case 13; the local
      // display changes only in mode 'b'.
      if (command == resumeCommand) {
          iAmInitiator = false;
          if (GameMode.mode == 'b') {
              try {
                  btClientConnection.sendCommand((byte) 13);
              } catch (Exception exception) {
                  showConnectionError2();
              }
              display.setCurrent(board);
          }
      }
      // Accepting the incoming connection sets mode 'b' and leaves the code 0 send to the worker
      // through sendAlignPending.
      if (command == acceptCommand) {
          logDebug("In command==cmdBTAccept");
          GameMode.mode = 'b';
          board.setState((byte) 0);
          alert = new Alert(MessageTexts.get(32));
          alert.setString((new StringBuffer()).append("").append(MessageTexts.get(65)).toString());
          alert.addCommand(okCommand);
          alert.addCommand(okBackCommand);
          alert.setTimeout(-2);
          alert.setCommandListener(this);
          display.setCurrent(alert);
          clearCommands();
          sendAlignPending = true;
      }
      if (command == rejectCommand) {
          GameMode.mode = 'b';
          // The worker reacts through handleClientCancel, which sends code 1 and exits; the peer's
          // case 1 shows a message and exits too.
          sendWaitPending = true;
          clearCommands();
      }
      if (command == playAgainCommand) {
          alert = new Alert("");
          alert.setTitle(MessageTexts.get(32));
          alert.setString((new StringBuffer()).append("").append(MessageTexts.get(65)).toString());
          alert.setTimeout(-2);
          alert.addCommand(startCommand);
          alert.addCommand(startBackCommand);
          alert.setCommandListener(this);
          display.setCurrent(alert);
          clearCommands();
      }
      // Declining starts a non-random setup, so the worker sends code 6 in mode 'b'.
      if (command == declinePlayAgainCommand) {
          clearCommands();
          startSinglePlayerSetup();
      }
      if (command == cancelCommand || command == cancelBackCommand) {
          cancelHosting();
          clearCommands();
      }
      if (command == cmdOK) {
          display.setCurrent(board);
      }
  }

  /**
   * If construction throws, only the error is shown and board stays null, so later calls that use
   * board would fail.
   */
  public void loadApplication() {
      try {
          session = new GameSession();
          board = new GameBoard(this, session, Display.getDisplay(this));
          display.setCurrent(board);
          GameBoard.active = true;
          showMenu();
      } catch (Exception exception) {
          showError("APPLICATION LOAD ERROR");
      }
  }

  /**
   * Clears every per-game flag across this class, GameSession, GameBoard and GameMode, and sets
   * firstTurn so the next session's start block runs again. The connection, the running flag and
   * GameSession.sessionReady are left untouched.
   */
  private void resetGameState() {
      board.setState((byte) 0);
      GameSession.sessionStarted = false;
      GameSession.sessionDone = false;
      boardReady = false;
      myTurn = false;
      initiativeRole = 0;
      quitRequested = false;
      opponentQuit = false;
      setupPending = false;
      placementPending = false;
      randomPlacement = false;
      gameOverPending = false;
      rematchPending = false;
      GameBoard.idle = true;
      GameBoard.waitingForRemote = false;
      GameBoard.showingPlacement = false;
      GameBoard.opponentTurn = false;
      // -1 marks that no shot has been taken yet; sendMultiPlayerData2 sends this value along with
      // codes 9 and 10.
      GameMode.shotIndex = -1;
      GameMode.boardShown = false;
      GameMode.waitingReply = false;
      iAmInitiator = false;
      boardSetupSent = false;
      firstTurn = true;
  }

  public void showSetupScreen() {
      // The worker is started before localStartPending is set, so its next pass creates the
      // LocalGameEngine. With inviter false, a cancel takes the local engine path.
      startGameThread();
      inviter = false;
      showStatusMessage(MessageTexts.get(60), MessageTexts.get(61));
      mainForm.addCommand(cancelCommand);
      mainForm.addCommand(cancelBackCommand);
      localStartPending = true;
      connectionLost = false;
      display.setCurrent(mainForm);
  }

  public void startClientSearch() {
      stoppedByUser = false;
      startGameThread();
      showStatusMessage(MessageTexts.get(60), MessageTexts.get(55));
      mainForm.addCommand(cancelCommand);
      mainForm.addCommand(cancelBackCommand);
      display.setCurrent(mainForm);
      // With inviter true, a cancel takes the connection path in cancelHosting.
      inviter = true;
      connectionLost = false;
      hostWaiter = new HostWaiter(this);
  }

  public void beginHostedGame(byte byte0) {
      inviter = true;
      sendingMove = true;
      hostRequested = true;
      hostWaiter.start(byte0);
      showStatusMessage(MessageTexts.get(60), MessageTexts.get(52));
      display.setCurrent(mainForm);
      // Java requires the monitor to be held for notify; the notify wakes a thread waiting on the
      // host waiter's lock after start.
      synchronized (hostWaiter.lock) {
          hostWaiter.lock.notify();
      }
  }

  public void addCancelCommand() {
      mainForm.addCommand(cancelCommand);
  }

  /**
   * Always sends byte0 first. Code 2 is followed by the int 10, and codes 9 and 10 by the three
   * move bytes and GameMode.shotIndex. For example, (9, 3, 4, 1) sends 9, then 3, 4, 1 and the
   * shot index. Failures are only logged.
   */
  public void sendMultiPlayerData2(byte byte0, byte byte1, byte byte2, byte byte3) {
      try {
          btClientConnection.sendCommand(byte0);
          if (byte0 == 2) {
              btClientConnection.sendInt(10);
          } else if (byte0 == 9 || byte0 == 10) {
              btClientConnection.sendMove(byte1, byte2, byte3, GameMode.shotIndex);
          }
      } catch (Exception exception) {
          logDebug((new StringBuffer()).append("sendMultiPlayerData(): ERROR: ").append(exception).toString());
      }
  }

  public void showBoard() {
      display.setCurrent(board);
  }

  /**
   * The pattern true, true, false selects the run branch that sends code 6.
   */
  public void startSinglePlayerSetup() {
      setupPending = true;
      placementPending = true;
      randomPlacement = false;
      display.setCurrent(board);
  }

  /**
   * The pattern true, true, true selects the run branch that rebuilds the grid and may send code
   * 7.
   */
  public void startRandomSetup() {
      setupPending = true;
      placementPending = true;
      randomPlacement = true;
      board.setState((byte) 0);
      board.redraw();
      display.setCurrent(board);
  }

  /**
   * Resets state, rebuilds the grid and marks the session ready before the alert shows, so the
   * board is already cleared when the alert closes. Its command leads to a second alert through
   * gameOverCommand.
   */
  public void showGameOverAlert() {
      GameSession.sessionStarted = false;
      GameSession.sessionDone = false;
      resetGameState();
      session.setup(GameSession.rows, GameSession.columns);
      GameSession.sessionReady = true;
      board.redraw();
      alert = new Alert("");
      alert.setTitle(MessageTexts.get(32));
      alert.setString((new StringBuffer()).append("").append(MessageTexts.get(44)).toString());
      alert.addCommand(gameOverCommand);
      alert.addCommand(gameOverBackCommand);
      alert.setTimeout(-2);
      alert.setCommandListener(this);
      display.setCurrent(alert);
  }

  public void handleMultiPlayerGameExit2() {
      // Stops the worker first, then clears the shared flags. If btClientConnection is null, the
      // close throws after returnToMenu has already run, and the error is only logged.
      stopGameThread();
      sessionEnded = true;
      sendAlignPending = false;
      sendWaitPending = false;
      opponentAccepted = false;
      GameSession.sessionReady = false;
      resetGameState();
      try {
          returnToMenu();
          btClientConnection.closeStreams();
          btClientConnection.close();
          System.gc();
      } catch (Exception exception) {
          logDebug("[SeaBattle]: handleMultiPlayerGameExit(): ERROR");
      }
  }

  public void resetAndRestart() {
      resetGameState();
      restartBoard();
  }

  public void restartBoard() {
      // resetAndRestart also calls resetGameState, so that path resets twice. The board then
      // enters state 2 with myTurn true and the session not ready.
      resetGameState();
      if (board.boardThread == null) {
          logDebug("board.sbcThread==null");
      }
      if (sbcThread == null) {
          logDebug("SBThread NULL>>>>>>>>>>>>");
      }
      myTurn = true;
      GameBoard.active = true;
      GameSession.sessionReady = false;
      boardReady = false;
      board.setState((byte) 2);
  }

  public void returnToTitle() {
      resetGameState();
      stopGameThread();
      GameSession.sessionDone = false;
      GameMode.mode = 'o';
      display.setCurrent(mainMenu);
      GameBoard.active = true;
  }

  public void handleExitApplication2() {
      try {
          board.dispose();
      } catch (Exception exception) {
          logDebug((new StringBuffer()).append("[SeaBattle]: ERROR:--------------------->handleExitApplication(): ").append(exception).toString());
      }
  }

  /**
   * Always closes the link. In modes 'r', 'n' and 'e' nothing else happens; in other modes the
   * calling thread shows the error for two seconds, stops the worker and returns to the menu.
   */
  public void showConnectionError2() {
      try {
          if (btClientConnection != null) {
              btClientConnection.closeStreams();
              btClientConnection.close();
          }
          if (GameMode.mode != 'r' && GameMode.mode != 'n' && GameMode.mode != 'e') {
              showStatusMessage(MessageTexts.get(32), (new StringBuffer()).append(MessageTexts.get(60)).append(": ").append(MessageTexts.get(34)).toString());
              display.setCurrent(mainForm);
              try {
                  Thread.sleep(2000L);
              } catch (Exception exception) {
              }
              stopGameThread();
              returnToMenu();
          }
      } catch (Exception exception2) {
          logDebug("[SeaBattle]: ERROR: showConnectionError()");
      }
  }

  public void onClientConnected(StreamConnection connection) {
      try {
          btClientConnection = new BluetoothConnection(connection, this, session);
          // Spins without sleeping until another thread sets versionChecked, then clears it for
          // the next connection.
          while (!versionChecked) {
              logDebug("wait until version check is complete");
          }
          versionChecked = false;
          // When versionMismatch is set, the user sees the remote name with accept and reject;
          // otherwise rejectConnection runs.
          if (versionMismatch) {
              showStatusMessage(MessageTexts.get(60), (new StringBuffer()).append(MessageTexts.get(35)).append(btClientConnection.remoteName).append(".\n").append(MessageTexts.get(36)).toString());
              mainForm.addCommand(acceptCommand);
              mainForm.addCommand(rejectCommand);
              display.setCurrent(mainForm);
              versionMismatch = false;
          } else {
              rejectConnection();
          }
      } catch (Exception ex) {
          showConnectionError2();
      }
  }

  public void onConnectionWithName(StreamConnection connection, String name) {
      try {
          btClientConnection = new BluetoothConnection(connection, this, session, name, this);
      } catch (Exception ex) {
          // A connection that fails to build is turned away through the same path as a rejected
          // one.
          rejectConnection();
      }
  }

  public void showStatusMessage(String title, String text) {
      // Clears items and strips all commands first, so callers that need commands, such as
      // onClientConnected and case 5, add them after this call.
      mainForm.deleteAll();
      mainForm.setTitle(title);
      clearCommands();
      removeAllCommands();
      statusImage.setImage(logoImage);
      statusText.setText(text);
      mainForm.appendStaticItem(statusImage);
      mainForm.append(statusText);
  }

  public void restoreMainDisplay() {
      setPreviousDisplay(mainMenu);
  }

  public void setPreviousDisplay(Displayable displayable) {
      this.previousDisplay = displayable;
  }

  public void returnToMenu() {
      GameMode.mode = 'o';
      display.setCurrent(mainMenu);
  }

  /**
   * Not host: shows a message for two seconds and returns to the connection menu, unless the host
   * waiter finished or the user stopped it. Host and not stopped: shows the device list. Host and
   * stopped: cancels the waiter and wakes it. In every case stoppedByUser is reset.
   */
  public void handleRoleChange(boolean isHost) {
      if (!isHost) {
          if (!HostWaiter.finished && !stoppedByUser) {
              showStatusMessage(MessageTexts.get(60), MessageTexts.get(56));
              display.setCurrent(mainForm);
              try {
                  Thread.sleep(2000L);
              } catch (Exception exception) {
              }
              display.setCurrent(connectionMenu);
          }
      } else if (!stoppedByUser) {
          display.setCurrent(deviceList);
      } else {
          if (hostWaiter != null) {
              try {
                  hostWaiter.cancelled = true;
                  synchronized (hostWaiter.lock) {
                      hostWaiter.lock.notify();
                  }
              } catch (Exception ex1) {
              }
          }
          hostWaiter = null;
      }
      stoppedByUser = false;
  }

  public void showLoadGameScreen() {
      // Outside mode 'b' the load form is shown with its own commands; in mode 'b' the board's
      // form is reused with the board's start and exit commands.
      if (GameMode.mode != 'b') {
          loadForm.deleteAll();
          removeAllCommands();
          loadForm.setTitle(MessageTexts.get(50));
          ImageItem imageItem = new ImageItem(null, logoImage, 3, null);
          StringItem stringItem;
          if (hasSavedGame) {
              stringItem = new StringItem(null, (new StringBuffer()).append("   ").append(MessageTexts.get(26)).toString());
          } else {
              stringItem = new StringItem(null, MessageTexts.get(27));
          }
          loadForm.appendStaticItem(imageItem);
          loadForm.appendStaticItem(stringItem);
          loadForm.addCommand(loadOkCommand);
          loadForm.addCommand(loadBackCommand);
          display.setCurrent(loadForm);
      } else {
          board.setStatus(MessageTexts.get(50), MessageTexts.get(27));
          board.boardForm.addCommand(board.boardStartCommand);
          board.boardForm.addCommand(board.boardExitCommand);
          display.setCurrent(board.boardForm);
      }
  }

  /**
   * Covers the commands that this class and the base class put on mainForm; removing a command
   * that is not present has no effect in LCDUI.
   */
  public void clearCommands() {
      mainForm.removeCommand(acceptCommand);
      mainForm.removeCommand(rejectCommand);
      mainForm.removeCommand(cancelCommand);
      mainForm.removeCommand(cancelBackCommand);
      mainForm.removeCommand(closeAlertBackCommand);
      mainForm.removeCommand(okBackCommand);
      mainForm.removeCommand(startBackCommand);
      mainForm.removeCommand(gameOverBackCommand);
      mainForm.removeCommand(loadOkCommand);
      mainForm.removeCommand(loadBackCommand);
      mainForm.removeCommand(playAgainCommand);
      mainForm.removeCommand(declinePlayAgainCommand);
      mainForm.removeCommand(resumeCommand);
      mainForm.removeCommand(retryCommand);
      mainForm.removeCommand(continueCommand);
      mainForm.removeCommand(retryBackCommand);
      mainForm.removeCommand(continueBackCommand);
  }

  public void chooseRandomRole() {
      random = new Random();
      // abs and then modulo 2 map any int to 0 or 1; for Integer.MIN_VALUE abs stays negative, but
      // the remainder is still 0. For example, nextInt of -7 gives 7, then 1, so role 2.
      int randomValue = Math.abs(random.nextInt()) % 2;
      if (randomValue == 0)
          initiativeRole = 1;
      else
      if (randomValue == 1)
          initiativeRole = 2;
      random = null;
      System.gc();
  }

  public void handleRemoteMessage(byte type, String message) {
      // The message holds the code as decimal text, so non-numeric text throws
      // NumberFormatException out to the caller; the type argument is not used.
      byte code = Byte.parseByte(message);

      if (code == 0) {
          mainForm.removeCommand(cancelCommand);
      }
      // A fresh alert is built on every call but is shown only by codes 0 and 6; code 5 builds its
      // own.
      alert = new Alert("");
      switch (code) {
          case 0:
              // Code 0 is the accept reply sent by the worker on the other side. The alert appears
              // only if the worker is running and the user has not stopped hosting.
              hostRequested = false;
              if (!stoppedByUser) {
                  hostRequested = false;
                  if (running) {
                      GameMode.mode = 'b';
                      board.setState((byte) 0);
                      board.redraw();
                      alert.setTitle(MessageTexts.get(32));
                      alert.setString((new StringBuffer()).append("").append(MessageTexts.get(44)).toString());
                      alert.addCommand(gameOverCommand);
                      alert.addCommand(gameOverBackCommand);
                      alert.setTimeout(-2);
                      alert.setCommandListener(this);
                      display.setCurrent(alert);
                  }
              }
              break;
          case 1:
              // Code 1 is what handleClientCancel sends when the other side rejects; this side
              // shows the message for two seconds and leaves.
              showStatusMessage(MessageTexts.get(32), (new StringBuffer()).append("").append(MessageTexts.get(45)).toString());
              display.setCurrent(mainForm);
              try {
                  Thread.sleep(2000L);
              } catch (Exception exception2) {
                  logDebug("[SeaBattle]: ERROR:--------------------->REJECT: THREAD SLEEP");
              }
              handleMultiPlayerGameExit2();
              break;
          case 2:
              try {
                  // Code 2 is answered with the raw byte 10, and a write failure drops the
                  // connection.
                  btClientConnection.writeByte(10);
              } catch (IOException ioexception) {
                  showConnectionError2();
              }
              break;
          case 3:
              // Code 3 hands this side the first move; it mirrors the inviter's role 2 branch in
              // run.
              myTurn = true;
              GameBoard.showingPlacement = true;
              GameBoard.opponentTurn = false;
              board.setPhase((byte) 8);
              display.setCurrent(board);
              break;
          case 4:
              // Code 4 makes this side wait; it mirrors the inviter's role 1 branch in run.
              myTurn = false;
              GameBoard.opponentTurn = true;
              board.setPhase((byte) 10);
              break;
          case 5:
              // The peer asked for a new setup. If this side has not asked yet, it is offered play
              // again or decline. If it already sent its own code 5, both have asked, so the flags
              // clear and the retry alert leads to the restart.
              boardSetupSent = true;
              setupPending = false;
              if (!iAmInitiator) {
                  showStatusMessage(MessageTexts.get(32), MessageTexts.get(48));
                  mainForm.addCommand(playAgainCommand);
                  mainForm.addCommand(declinePlayAgainCommand);
                  display.setCurrent(mainForm);
              } else {
                  setupPending = false;
                  placementPending = false;
                  randomPlacement = false;
                  iAmInitiator = false;
                  boardSetupSent = false;
                  GameSession.sessionDone = false;
                  GameSession.sessionStarted = false;
                  alert = new Alert("");
                  alert.setTitle(MessageTexts.get(32));
                  alert.setString((new StringBuffer()).append("").append(MessageTexts.get(44)).toString());
                  alert.setTimeout(-2);
                  alert.addCommand(retryCommand);
                  alert.addCommand(retryBackCommand);
                  alert.setCommandListener(this);
                  display.setCurrent(alert);
                  clearCommands();
              }
              iAmInitiator = false;
              break;
          case 6:
              // Code 6 comes from the peer's non-random setup branch; local setup flags are
              // cleared before the alert shows.
              setupPending = false;
              placementPending = false;
              randomPlacement = false;
              iAmInitiator = false;
              boardSetupSent = false;
              alert.setTitle(MessageTexts.get(32));
              alert.setString((new StringBuffer()).append("").append(MessageTexts.get(45)).toString());
              alert.addCommand(closeAlertCommand);
              alert.addCommand(closeAlertBackCommand);
              alert.setTimeout(-2);
              alert.setCommandListener(this);
              display.setCurrent(alert);
              break;
          case 7:
              boardSetupSent = false;
              // Code 7 comes from the non-initiator's random setup branch; this side rebuilds its
              // board to match.
              showGameOverAlert();
              break;
          case 8:
              // Code 8 means the peer quit. opponentQuit breaks any wait loop in the worker, and
              // the exit runs on the calling thread after a two-second message.
              btClientConnection.closeStreams();
              opponentQuit = true;
              showStatusMessage(MessageTexts.get(50), (new StringBuffer()).append("").append(MessageTexts.get(46)).toString());
              display.setCurrent(mainForm);
              try {
                  Thread.sleep(2000L);
              } catch (Exception exception3) {
              }
              handleMultiPlayerGameExit2();
              break;
          case 9: {
              // After code 9 one more byte follows with the shot result. A value of 1 plays the
              // boom sound, and any other value plays the splash sound when sound is on. The
              // one-second pauses around the sound hold the view before the turn passes back to
              // this side in phase 8.
              byte shotResult = 0;
              if (board.getTitle().equals("  ")) {
                  board.setPhase((byte) 7);
              }
              GameBoard.showingPlacement = true;
              myTurn = true;
              GameBoard.opponentTurn = false;
              try {
                  shotResult = btClientConnection.readByte();
              } catch (Exception exception5) {
                  showConnectionError2();
              }
              try {
                  Thread.sleep(1000L);
              } catch (Exception exception7) {
                  logDebug("[SeaBattle]: ERROR: THREAD SLEEP");
              }
              board.setPhase((byte) 7);
              if (soundEnabled) {
                  if (shotResult == 1) {
                      startBoomPlayer();
                  } else {
                      startSplashPlayer();
                  }
              }
              if (GameMode.phase == 10) {
                  board.updateView(0);
              }
              try {
                  Thread.sleep(1000L);
              } catch (Exception exception6) {
                  logDebug("[SeaBattle]: ERROR: THREAD SLEEP");
              }
              GameBoard.opponentTurn = false;
              board.setPhase((byte) 8);
              break;
          }
          case 10:
              // Ignored unless the worker is running. Same read as code 9, but the turn goes to
              // the opponent, and only a result of 1 plays a sound.
              if (running && sbcThread != null) {
                  byte shotResult = 0;
                  if (board.getTitle().equals("  ")) {
                      board.setPhase((byte) 7);
                  }
                  GameBoard.showingPlacement = false;
                  myTurn = false;
                  GameBoard.opponentTurn = true;
                  try {
                      shotResult = btClientConnection.readByte();
                  } catch (Exception exception8) {
                      showConnectionError2();
                  }
                  try {
                      Thread.sleep(1000L);
                  } catch (Exception exception10) {
                      logDebug("[SeaBattle]: ERROR: THREAD SLEEP");
                  }
                  board.setPhase((byte) 7);
                  if (soundEnabled && shotResult == 1) {
                      logDebug("Inside startBoomCPUPlayer");
                      startBoomPlayer();
                  }
                  if (GameMode.phase == 10 && running && sbcThread != null) {
                      board.updateView(0);
                  }
              }
              break;
          case 11:
              // Only sets the flag; the rematch handshake runs in the worker.
              rematchPending = true;
              break;
          case 13:
              // Code 13 comes from the peer's resumeCommand.
              iAmInitiator = false;
              boardSetupSent = false;
              showBoard();
              break;
          // Unhandled codes, such as 12, are ignored.
          default:
              break;
      }
  }

  public void rejectConnection() {
      // The message stays up for six seconds, blocking the calling thread, before the game exit
      // runs.
      showStatusMessage(MessageTexts.get(32), (new StringBuffer()).append("").append(MessageTexts.get(91)).toString());
      display.setCurrent(mainForm);
      try {
          Thread.sleep(6000L);
      } catch (Exception exception) {
          logDebug("[SeaBattle]: ERROR:--------------------->REJECT: THREAD SLEEP");
      }
      handleMultiPlayerGameExit2();
  }

  public void handleRemoteClose(byte errorType, String errorMessage) {
      // Only type 3 is handled; every other type is ignored.
      switch (errorType) {
          case 3:
              // Stops the outer loop, while connectionLost makes any inner wait loop still running
              // try to send code 8 and leave.
              running = false;
              connectionLost = true;
              sendAlignPending = false;
              sendWaitPending = false;
              opponentAccepted = false;
              GameSession.sessionReady = false;
              // A set hostRequested suppresses the error screen for this one close and is cleared,
              // so the next close shows it.
              if (!hostRequested) {
                  showConnectionError2();
              } else {
                  hostRequested = false;
              }
              resetGameState();
              break;
          default:
              break;
      }
  }

  public void showSetupScreenMessage() {
      display.setCurrent(gameModeMenu);
  }

  public void logDebug(String s) {
  }

  /**
   * Sets cancelled before notifying, so the woken waiter can see the cancellation; the reference
   * is dropped either way.
   */
  public void cancelHostWaiter() {
      if (hostWaiter != null) {
          hostWaiter.cancelled = true;
          if (hostWaiter != null) {
              try {
                  synchronized (hostWaiter.lock) {
                      hostWaiter.lock.notify();
                  }
              } catch (Exception exception) {
                  hostWaiter = null;
              }
          }
          hostWaiter = null;
      }
  }

  private void handleClientCancel() {
      sendWaitPending = false;
      try {
          // Code 1 tells the peer the connection was rejected; the peer's case 1 shows a message
          // and exits.
          btClientConnection.sendCommand((byte) 1);
          btClientConnection.closeStreams();
      } catch (Exception exception) {
          // If the send or close fails, the worker is stopped and the link closed here; the
          // message and exit below run in both cases.
          try {
              stopGameThread();
              if (btClientConnection != null) {
                  btClientConnection.closeStreams();
                  btClientConnection.close();
              }
          } catch (Exception exception2) {
          }
      }

      showStatusMessage(MessageTexts.get(32), (new StringBuffer()).append("").append(MessageTexts.get(45)).toString());
      display.setCurrent(mainForm);
      try {
          Thread.sleep(2000L);
      } catch (Exception exception) {
      }
      handleMultiPlayerGameExit2();
  }
}
