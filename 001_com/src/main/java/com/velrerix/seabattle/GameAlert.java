/*
 * Drives one reusable MIDP Alert through the game's messages, questions and waits. Most show
 * methods set the title, text and commands, ask GameLoop to move from one fixed state to the next,
 * then make the alert current. The poll methods (the waitFor methods and resumeGame) do nothing
 * until GameLoop.elapsedTime() exceeds 1000, then request the following state. commandAction reads
 * GameLoop.state, not the alert's content, to decide what a key means, so each state a show method
 * moves to must match a case there. The four shared commands come from setupCommands, which must
 * run before any show method adds them.
 */
package com.velrerix.seabattle;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.utils.LanguageTexts;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class GameAlert
extends Alert
implements CommandListener {
    private GameLoop app;
    private Command cancelCommand;
    private Command backCommand;
    private Command acceptCommand;
    private Command dismissCommand;
    /**
     * Created only by showLoadResult and not removed by clearCommands; in state 6, commandAction
     * checks for it to quit the MIDlet.
     */
    private Command exitCommand;
    private Display display;

    /**
     * Passes a null title because each show method sets its own. The Display is cached so the show
     * methods can switch screens directly.
     */
    public GameAlert(GameLoop gameLoop) {
        super(null);
        this.app = gameLoop;
        this.display = gameLoop.getDisplay();
    }

    /**
     * Builds the shared commands from localized texts 11, 12, 13 and 23. Type 4 is Command.OK and
     * type 2 is Command.BACK, and accept has priority 1 so it ranks ahead of dismiss. Only back is
     * attached here, and it stays until the first clearCommands call.
     */
    public final void setupCommands() {
        this.acceptCommand = new Command(LanguageTexts.getText(12), 4, 1);
        this.dismissCommand = new Command(LanguageTexts.getText(11), 4, 2);
        this.cancelCommand = new Command(LanguageTexts.getText(13), 2, 2);
        this.backCommand = new Command(LanguageTexts.getText(23), 2, 2);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    /**
     * Shows a two-key question with accept and cancel. Timeout -2 is Alert.FOREVER, so the alert
     * waits for a key instead of closing by itself. The state moves from currentState to nextState
     * before the alert becomes current, so commandAction sees nextState when the user answers.
     */
    public final void showChoice(short currentState, short nextState, String title, String text) {
        this.clearCommands();
        this.setTitle(title);
        this.setString(text);
        this.addCommand(this.acceptCommand);
        this.addCommand(this.cancelCommand);
        this.setTimeout(-2);
        GameLoop.transitionIfCurrent(nextState, currentState);
        this.display.setCurrent(this);
    }

    /**
     * Works like showChoice but offers only dismiss and makes no timeout call, so the alert keeps
     * whatever timeout it last had, which is FOREVER once showChoice has run.
     */
    public final void showMessage(short currentState, short nextState, String title, String text) {
        this.clearCommands();
        this.setTitle(title);
        this.setString(text);
        this.addCommand(this.dismissCommand);
        GameLoop.transitionIfCurrent(nextState, currentState);
        this.display.setCurrent(this);
    }

    /**
     * Shows a wait screen with no commands, so no key can leave it. It moves 64 to 65, and
     * waitForOpponentFleet later moves 65 to 66.
     */
    public final void showWaitingForFleet() {
        this.clearCommands();
        this.setTitle(LanguageTexts.getText(0));
        this.setString(LanguageTexts.getText(93));
        GameLoop.transitionIfCurrent((short)65, (short)64);
        this.display.setCurrent(this);
    }

    /**
     * Moves 65 to 66 only after more than 1000 ms of GameLoop.elapsedTime() and once the remote
     * player is marked finished. remotePlayer must be non-null here.
     */
    public final void waitForOpponentFleet() {
        if (GameLoop.elapsedTime() > 1000L && this.app.getGameState().remotePlayer.isFinished()) {
            GameLoop.transitionIfCurrent((short)66, (short)65);
        }
    }

    /**
     * State 42 is the one GameState.handleMessage enters on a type 6 message with status -1. The
     * game state is disposed and System.gc() is asked to reclaim memory before the alert appears.
     * The alert has no commands, and waitForTimeoutB later moves 44 to 50.
     */
    public final void showDeclined() {
        this.app.disposeGameState(true);
        System.gc();
        this.clearCommands();
        this.setTitle(LanguageTexts.getText(0));
        this.setString(LanguageTexts.getText(86));
        GameLoop.transitionIfCurrent((short)44, (short)42);
        this.display.setCurrent(this);
    }

    /**
     * Ends the declined message: once more than 1000 ms have passed, 44 goes to 50.
     */
    public final void waitForTimeoutB() {
        if (GameLoop.elapsedTime() > 1000L) {
            GameLoop.transitionIfCurrent((short)50, (short)44);
        }
    }

    /**
     * Counterpart of showDeclined for status 1, which GameState turns into a move from 384 to 43.
     * The game state is kept here, and waitForTimeoutC moves 45 to 54 after 1000 ms.
     */
    public final void showAgreed() {
        this.clearCommands();
        this.setTitle(LanguageTexts.getText(0));
        this.setString(LanguageTexts.getText(85));
        GameLoop.transitionIfCurrent((short)45, (short)43);
        this.display.setCurrent(this);
    }

    public final void waitForTimeoutC() {
        if (GameLoop.elapsedTime() > 1000L) {
            GameLoop.transitionIfCurrent((short)54, (short)45);
        }
    }

    /**
     * Sends a type 5 message, which the peer's GameState.handleMessage treats as a restart
     * request, then shows a command-less wait screen in state 81. The peer's type 11 answer moves
     * this side from 81 to 82 if agreed or to 84 if refused.
     */
    public final void showRestartRequest() {
        this.app.getGameState().sendMessage((byte)5, null);
        this.clearCommands();
        this.setTitle(LanguageTexts.getText(61));
        this.setString(LanguageTexts.getText(82));
        GameLoop.transitionIfCurrent((short)81, (short)80);
        this.display.setCurrent(this);
    }

    /**
     * Resets boards, turn and phase before telling the user, then shows a dismissable message and
     * moves 82 to 83. From 83, either the dismiss or back key in commandAction or waitForTimeoutD
     * leads to 54.
     */
    public final void showRestartAgreed() {
        this.app.getGameState().reset();
        this.showMessage((short)82, (short)83, LanguageTexts.getText(61), LanguageTexts.getText(85));
    }

    public final void waitForTimeoutD() {
        if (GameLoop.elapsedTime() > 1000L) {
            GameLoop.transitionIfCurrent((short)54, (short)83);
        }
    }

    /**
     * Follows the same return path as dismiss or back in state 85. Phase 1 resumes in 68 and any
     * other phase in 73, the game state goes back to STATE_READY, and the canvas replaces the
     * alert. It does nothing before 1000 ms have passed.
     */
    public final void resumeGame() {
        if (GameLoop.elapsedTime() > 1000L) {
            if (this.app.getGameState().getPhase() == 1) {
                GameLoop.transitionIfCurrent((short)68, (short)85);
            } else {
                GameLoop.transitionIfCurrent((short)73, (short)85);
            }
            this.app.getGameState().setState(GameState.STATE_READY);
            this.display.setCurrent(this.app.getCanvas());
        }
    }

    /**
     * Shows an error alert and moves 25 to 26; dismiss or back in 26 returns to 20.
     */
    public final void showBluetoothUnavailable() {
        this.clearCommands();
        this.addCommand(this.dismissCommand);
        this.setTitle(LanguageTexts.getText(15));
        this.setString(LanguageTexts.getText(34));
        GameLoop.transitionIfCurrent((short)26, (short)25);
        this.display.setCurrent(this);
    }

    /**
     * Disposes the game state with false, where showDeclined and showConnectionLost pass true. The
     * text depends on the worker's last result: -4 picks text 35, 55 joins texts 161 and 162 with
     * a colon, and anything else picks text 36. Dismiss or back in state 30 leads to 50.
     */
    public final void showConnectFailure() {
        this.app.disposeGameState(false);
        this.clearCommands();
        this.addCommand(this.dismissCommand);
        this.setTitle(LanguageTexts.getText(15));
        if (StateThread.getResult() == -4) {
            this.setString(LanguageTexts.getText(35));
        } else {
            if (StateThread.getResult() == 55) {
                this.setString(new StringBuffer().append(LanguageTexts.getText(161)).append(":").append(LanguageTexts.getText(162)).toString());
            } else {
                this.setString(LanguageTexts.getText(36));
            }
        }
        GameLoop.transitionIfCurrent((short)30, (short)29);
        this.display.setCurrent(this);
    }

    /**
     * Drops GameLoop.bluetoothHost before showing the error. A result of -20 picks text 37, and
     * any other result picks text 36. Dismiss or back in 35 goes to 20, as in state 26.
     */
    public final void showHostError() {
        GameLoop.bluetoothHost = null;
        System.gc();
        this.clearCommands();
        this.addCommand(this.dismissCommand);
        this.setTitle(LanguageTexts.getText(15));
        if (StateThread.getResult() == -20) {
            this.setString(LanguageTexts.getText(37));
        } else {
            this.setString(LanguageTexts.getText(36));
        }
        GameLoop.transitionIfCurrent((short)35, (short)34);
        this.display.setCurrent(this);
    }

    /**
     * When the language texts are not loaded, getText cannot supply the title, message or label,
     * so fixed English strings are used instead. exitCommand is created anew on each call, and
     * choosing it in state 6 quits the MIDlet.
     */
    final void showLoadResult() {
        if (LanguageTexts.getInstance().isLoaded()) {
            this.setTitle(LanguageTexts.getText(15));
            this.setString(LanguageTexts.getText(42));
            this.exitCommand = new Command(LanguageTexts.getText(11), 4, 2);
        } else {
            this.setTitle("Error");
            this.setString("Application could not be loaded");
            this.exitCommand = new Command("OK", 4, 2);
        }
        this.addCommand(this.exitCommand);
        GameLoop.transitionIfCurrent((short)6, (short)5);
        this.display.setCurrent(this);
    }

    /**
     * State 98 is where GameState.onConnectionError sends the game through cancelJobAndGoTo. This
     * disposes the game state and moves 98 to 99, where dismiss or back leads to 50.
     */
    final void showConnectionLost() {
        this.app.disposeGameState(true);
        this.clearCommands();
        this.addCommand(this.dismissCommand);
        this.setTitle(LanguageTexts.getText(15));
        this.setString(LanguageTexts.getText(83));
        GameLoop.transitionIfCurrent((short)99, (short)98);
        this.display.setCurrent(this);
    }

    /**
     * State 100 is entered when GameState receives a type 4 or 12 message outside STATE_FINISHED.
     * This moves 100 to 101, and dismiss or back there returns to 8.
     */
    final void showOpponentLeft() {
        this.app.disposeGameState(true);
        this.clearCommands();
        this.addCommand(this.dismissCommand);
        this.setTitle(LanguageTexts.getText(0));
        this.setString(LanguageTexts.getText(94));
        GameLoop.transitionIfCurrent((short)101, (short)100);
        this.display.setCurrent(this);
    }

    /**
     * Removes the four shared commands so each screen starts without them; exitCommand is not
     * among the four.
     */
    private void clearCommands() {
        this.removeCommand(this.dismissCommand);
        this.removeCommand(this.acceptCommand);
        this.removeCommand(this.cancelCommand);
        this.removeCommand(this.backCommand);
    }

    /**
     * Events are dropped while GameLoop.state is at or below APP_DESTROY. Otherwise the current
     * state picks the handler, and a command that state does not expect changes nothing.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            if (GameLoop.state <= GameLoop.APP_DESTROY) {
                return;
            }
            switch (GameLoop.state) {
                case 6: {
                    if (command == this.exitCommand) {
                        this.app.getMidlet().quit();
                    }
                    break;
                }
                case 99: {
                    if (command != this.dismissCommand && command != this.backCommand) break;
                    GameLoop.transitionIfCurrent((short)50, (short)99);
                    break;
                }
                case 271: {
                    if (command != this.dismissCommand && command != this.backCommand) break;
                    // Empties the menu's name field before going back from 271 to 252.
                    GameMenuForm.nameField.setString("");
                    GameLoop.transitionIfCurrent((short)252, (short)271);
                    break;
                }
                case 378: {
                    if (command != this.dismissCommand) break;
                    GameLoop.transitionIfCurrent((short)389, (short)378);
                    break;
                }
                case 85: {
                    if (command != this.dismissCommand && command != this.backCommand) break;
                    if (this.app.getGameState().getPhase() == 1) {
                        GameLoop.transitionIfCurrent((short)68, (short)85);
                    } else {
                        GameLoop.transitionIfCurrent((short)73, (short)85);
                    }
                    this.app.getGameState().setState(GameState.STATE_READY);
                    this.display.setCurrent(this.app.getCanvas());
                    break;
                }
                case 35: {
                    if (command != this.dismissCommand && command != this.backCommand) break;
                    GameLoop.transitionIfCurrent((short)20, (short)35);
                    break;
                }
                case 273: {
                    // In 273, accept leads to 295, while cancel or back leads to 215.
                    if (command == this.acceptCommand) {
                        GameLoop.transitionIfCurrent((short)295, (short)273);
                    } else {
                        if (command != this.cancelCommand && command != this.backCommand) break;
                        GameLoop.transitionIfCurrent((short)215, (short)273);
                    }
                    break;
                }
                case 101: {
                    if (command != this.dismissCommand && command != this.backCommand) break;
                    GameLoop.transitionIfCurrent((short)8, (short)101);
                    break;
                }
                case 87: {
                    if (command == this.acceptCommand) {
                        // Accepting the peer's restart request answers with a type 11 message
                        // carrying true, which the peer's GameState turns into state 82. The local
                        // game is then reset and the state moves to 54.
                        this.app.getGameState().sendMessage((byte)11, new Boolean(true));
                        this.app.getGameState().reset();
                        GameLoop.transitionIfCurrent((short)54, (short)87);
                        break;
                    }
                    if (command != this.cancelCommand && command != this.backCommand) break;
                    // Refusing answers false, which sends the peer to 84. Play then resumes in 68
                    // or 73 by phase, as in state 85.
                    this.app.getGameState().sendMessage((byte)11, new Boolean(false));
                    if (this.app.getGameState().getPhase() == 1) {
                        GameLoop.transitionIfCurrent((short)68, (short)87);
                    } else {
                        GameLoop.transitionIfCurrent((short)73, (short)87);
                    }
                    this.display.setCurrent(this.app.getCanvas());
                    this.app.getGameState().setState(GameState.STATE_READY);
                    break;
                }
                case 83: {
                    if (command != this.dismissCommand && command != this.backCommand) break;
                    GameLoop.transitionIfCurrent((short)54, (short)83);
                    break;
                }
                case 285: {
                    if (command != this.dismissCommand && command != this.backCommand) break;
                    GameLoop.transitionIfCurrent((short)8, (short)285);
                    break;
                }
                case 26: {
                    if (command != this.dismissCommand && command != this.backCommand) break;
                    GameLoop.transitionIfCurrent((short)20, (short)26);
                    break;
                }
                case 65: {
                    // In 65 no command changes the state; waitForOpponentFleet moves the game on
                    // instead.
                    if (command == this.backCommand) break;
                    break;
                }
                case 30: {
                    if (command != this.dismissCommand && command != this.backCommand) break;
                    GameLoop.transitionIfCurrent((short)50, (short)30);
                    break;
                }
            }
        }
        catch (Exception exception) {
        }
    }
}
