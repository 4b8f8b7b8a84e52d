/*
 * Runs a sea-battle game's step machine on one full-screen canvas. Most methods serve one or a few
 * GameEngine steps. Each reads worker status, queued keys or controller state, then calls
 * GameEngine.setState to move on. Key events go into a 15-slot ring buffer that handlers drain
 * through pollKey, and keyPressed also writes keyCode directly for handlers that read it without
 * polling. Background jobs use a pair of methods: a start method advances when worker.begin()
 * succeeds, and a check method branches on the status byte from worker.reset(). paint draws
 * whatever the current step needs, and it also advances a few steps itself.
 */
package com.velrerix.seabattle;

import com.siemens.mp.lcdui.Canvas;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.bt.BluetoothServer;
import com.velrerix.framework.utils.Language;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas {
    /**
     * Set on the Graphics at the start of each paint. It begins as medium bold, but drawMessage
     * replaces it with a small bold font, so every paint after the first progress message uses the
     * small one.
     */
    Font font;
    /**
     * Small bold font used only for the hint line drawn under a progress message.
     */
    Font textFont;
    /**
     * Cleared just before a repaint and set again in paint's finally block. A further
     * repaintIfNeeded call therefore does nothing until the previous paint has run.
     */
    boolean needsRepaint = true;
    int screenWidth;
    int screenHeight;
    /**
     * Reset to -99 together with keyCode wherever a handler consumes a key.
     */
    int savedKeyCode;
    /**
     * Both are compared against GameEngine.elapsedMillis() readings in the splash and load steps.
     * shortDelay gates the logo changes and longDelay gates the exit from step 4. 3000 fits in a
     * short, whose maximum is 32767.
     */
    static short shortDelay = 3000;
    static short longDelay = 3000;
    private GameEngine app;
    /**
     * Holds a GameEngine.elapsedMillis() value stored by the logo and load steps. The timeout
     * checks add it to a fresh reading before comparing with a delay.
     */
    private long lastTime;
    /**
     * Start methods advance only when begin() returns true, check methods branch on the status
     * byte from reset(), and cancel paths call pause(). The constructor leaves this null, so it
     * must be assigned before the first of these calls.
     */
    public GameWorker worker;
    Display display;
    Image logo;
    /**
     * Ship type chosen in the selection step. The wrap-around in handleShipSelection keeps it
     * within 1..4, and preparePlacement resets it to 1.
     */
    public byte selectedIndex = 1;
    /**
     * Ring buffer of key codes, with keyTypeQueue as its parallel type array: 0 pressed, 1
     * released, 2 repeated. One slot always stays empty so that head == tail means empty, which
     * allows at most 14 queued keys.
     */
    int[] keyQueue = new int[15];
    byte[] keyTypeQueue = new byte[15];
    /**
     * queueHead is the next slot pollKey reads and queueTail the next slot enqueueKey writes. Both
     * wrap modulo 15.
     */
    byte queueHead;
    byte queueTail;
    /**
     * Key the handlers act on; -99 means none. keyPressed writes it directly and pollKey writes it
     * on dequeue. Handlers set it back to -99 once they act on it.
     */
    int keyCode;
    /**
     * Flags used by clearKeyQueue. queueBlocked makes both the enqueue and the dequeue path skip
     * the buffer, and the other two mark that a path is currently inside it.
     */
    boolean queueBlocked = false;
    boolean enqueueing = false;
    boolean dequeueing = false;
    /**
     * Type byte returned by the last pollKey call. A value of 3 means nothing was dequeued, and
     * most handlers act only on 0.
     */
    int actionResult;
    /**
     * Right edge of the row of progress blocks. It starts at 22 and steps by 10 on each
     * drawMessage call; progressY is the fixed top of that row.
     */
    int progressX;
    int progressY;
    /**
     * RGB values for the background of the progress screen; barColor is used for its bar.
     */
    int backgroundColor;
    int frameCounter;
    int barColor;
    int fontHeight;
    /**
     * True between hideNotify and showNotify. The opponent-shot steps do nothing while it is set.
     */
    public boolean hidden;
    boolean paused = false;

    /**
     * Full-screen mode is set before getWidth and getHeight are read, so the stored size is that
     * of the full-screen canvas. Loading the first logo can throw, and that exception propagates
     * out of the constructor.
     */
    public GameScreen(GameEngine app) throws Exception {
        this.setFullScreenMode(true);
        this.app = app;
        this.display = app.getDisplay();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.progressX = 22;
        this.progressY = 80;
        this.backgroundColor = 10053375;
        this.frameCounter = 0;
        this.barColor = 10079487;
        // -99 is the no-key marker that every handler checks against and resets to.
        this.keyCode = -99;
        this.savedKeyCode = -99;
        // First image shown on the splash steps. updateLogoState, checkSplashTimeout and the
        // app-logo methods replace it as the steps advance.
        this.logo = Image.createImage("/res/siemensLogo.png");
    }

    /**
     * The flag is cleared before repaint() because paint sets it again. serviceRepaints blocks
     * until the queued paint has run, so on return the screen shows the current step. Exceptions
     * from either call are dropped.
     */
    void repaintIfNeeded() {
        try {
            if (this.needsRepaint) {
                this.needsRepaint = false;
                this.repaint();
                this.serviceRepaints();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Makes this canvas current, then moves from step 1 to 2 only when the worker accepts the job.
     * Otherwise the step stays 1.
     */
    void startLoading() {
        this.display.setCurrent(this);
        if (this.worker.begin()) {
            GameEngine.setState((short) 2, (short) 1);
        }

        this.repaintIfNeeded();
    }

    /**
     * Step 2: status 4 jumps to 292 and status 5 to step 5. Any other status waits for lastTime to
     * pass shortDelay and then tries 2→291, loading the second logo only when setState reports
     * that the move took place.
     */
    void updateLogoState() {
        byte status = this.worker.reset();
        this.lastTime = GameEngine.elapsedMillis();
        if (status == 4) {
            GameEngine.setState((short) 292, (short) 2);
        } else if (status == 5) {
            GameEngine.setState((short) 5, (short) 2);
        } else if (this.lastTime > shortDelay && GameEngine.setState((short) 291, (short) 2)) {
            try {
                this.logo = Image.createImage("/res/softexLogo.png");
            } catch (Exception ex) {
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Paired with step 292. The sum elapsedMillis() + lastTime is what gets compared with
     * shortDelay. Until it passes, keys are polled so the two exit keys of handleKeyInput still
     * work. A successful 292→291 move also loads the second logo.
     */
    void checkSplashTimeout() {
        if (GameEngine.elapsedMillis() + this.lastTime > shortDelay) {
            if (GameEngine.setState((short) 291, (short) 292)) {
                try {
                    this.logo = Image.createImage("/res/softexLogo.png");
                } catch (Exception ex) {
                }
            }
        } else {
            this.handleKeyInput();
        }

        this.repaintIfNeeded();
    }

    /**
     * Status 4 or an idle worker goes to 293 first. Otherwise the app logo is loaded once,
     * when the move to 3 succeeds after shortDelay.
     */
    void updateAppLogo() {
        byte status = this.worker.reset();
        this.lastTime = GameEngine.elapsedMillis();
        if (status != 4 && !this.worker.isIdle()) {
            if (status == 5) {
                GameEngine.setState((short) 5, (short) 291);
            } else if (this.lastTime > shortDelay && GameEngine.setState((short) 3, (short) 291)) {
                try {
                    this.logo = Image.createImage("/res/applogo.png");
                } catch (Exception ex) {
                }
            }
        } else {
            GameEngine.setState((short) 293, (short) 291);
        }

        this.repaintIfNeeded();
    }

    /**
     * Same pattern as checkSplashTimeout for step 293. Once the sum passes shortDelay it tries
     * 293→3 and loads the app logo on success; before that, keys are processed.
     */
    void checkAppLogoTimeout() {
        if (GameEngine.elapsedMillis() + this.lastTime > shortDelay) {
            if (GameEngine.setState((short) 3, (short) 293)) {
                try {
                    this.logo = Image.createImage("/res/applogo.png");
                } catch (Exception ex) {
                }
            }
        } else {
            this.handleKeyInput();
        }

        this.repaintIfNeeded();
    }

    /**
     * Step 3 waits here. Unlike the check methods further down, it also accepts status -1. Status
     * 4 or an idle worker records lastTime and moves to 4, which starts the longDelay countdown in
     * checkTimeoutExit. Status 5 moves to step 5, and any other status keeps waiting.
     */
    void waitForLoad() {
        byte status = this.worker.reset();
        if (status >= -1) {
            if (status != 4 && !this.worker.isIdle()) {
                if (status == 5) {
                    GameEngine.setState((short) 5, (short) 3);
                }
            } else {
                this.lastTime = GameEngine.elapsedMillis();
                GameEngine.setState((short) 4, (short) 3);
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Step 4 leaves for step 8 once elapsedMillis() + lastTime exceeds longDelay. For example,
     * lastTime 1000 and a reading of 2500 give 3500, which is more than 3000. Before that, the two
     * exit keys are still read.
     */
    void checkTimeoutExit() {
        if (GameEngine.elapsedMillis() + this.lastTime > longDelay) {
            GameEngine.setState((short) 8, (short) 4);
        } else {
            this.handleKeyInput();
        }

        this.repaintIfNeeded();
    }

    /**
     * Shared key check for the splash and load steps, and only a fresh press (type 0) counts. -12
     * goes to step 18 and -4 to step 8. Both pass GameEngine.currentStep rather than a fixed step,
     * so the same code serves every caller. Other keys are consumed by the poll and ignored.
     */
    public void handleKeyInput() {
        this.repaintIfNeeded();
        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
                case -12:
                    GameEngine.setState((short) 18, GameEngine.currentStep);
                    // Clearing keyCode keeps any handler that later reads it without polling from
                    // acting on the same key again.
                    this.keyCode = -99;
                    this.savedKeyCode = -99;
                    break;
                case -4:
                    GameEngine.setState((short) 8, GameEngine.currentStep);
                    this.keyCode = -99;
                    this.savedKeyCode = -99;
            }
        }

    }

    /**
     * Calls setCurrent only when some other displayable is on screen.
     */
    void ensureCurrent() {
        if (this.display.getCurrent() != this) {
            this.display.setCurrent(this);
        }

        this.repaintIfNeeded();
    }

    /**
     * Step 32: a running server is reused and the flow goes to 38. Otherwise a server is created
     * from the app; on success the flow moves to 33 through setStateIfReady. A failing create ends
     * at step 34 and returns before that ready check.
     */
    void connectBluetooth() {
        this.display.setCurrent(this);
        this.repaintIfNeeded();
        if (GameEngine.btServer == null || !BluetoothServer.isRunning()) {
            try {
                GameEngine.btServer = BluetoothServer.create(this.app);
            } catch (Exception ex) {
                GameEngine.setState((short) 34, (short) 32);
                return;
            }

            GameEngine.setStateIfReady((short) 33, (short) 32);
        } else {
            GameEngine.setState((short) 38, (short) 32);
        }

    }

    /**
     * While waiting, -12 or -4 only ask the worker to pause. The step change itself is left to the
     * dispatchByKey call with steps 33, 38, 34 and 37, which runs after the repaint on every call.
     */
    void waitForServer() {
        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
                case -12:
                case -4:
                    this.worker.pause();
            }
        }

        this.repaintIfNeeded();
        GameEngine.dispatchByKey((short) 33, (short) 38, (short) 34, (short) 37);
    }

    /**
     * Step 37 frees the shared Bluetooth server before returning to step 20.
     */
    void navigateAfterReset() {
        GameEngine.releaseBtServer();
        this.repaintIfNeeded();
        GameEngine.setState((short) 20, (short) 37);
    }

    /**
     * Step 27 brings the canvas to the front and repaints, then moves to 28 through
     * setStateIfReady.
     */
    void showOnFront() {
        this.display.setCurrent(this);
        this.repaintIfNeeded();
        GameEngine.setStateIfReady((short) 28, (short) 27);
    }

    /**
     * Hands steps 28, 40, 29 and 50 to dispatchByKey before polling. Each call removes at most one
     * queued key.
     */
    void waitForConnect() {
        this.repaintIfNeeded();
        GameEngine.dispatchByKey((short) 28, (short) 40, (short) 29, (short) 50);
        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
            }
        }

    }

    /**
     * Step 31 closes the controller before System.gc(), so whatever the close releases can be
     * collected in that pass. The flow then returns to step 20.
     */
    void runGarbageCollection() {
        this.repaintIfNeeded();
        this.app.closeController(true);
        System.gc();
        GameEngine.setState((short) 20, (short) 31);
    }

    /**
     * Step 40 sends message 1 with the local device name and a turn byte, then waits at 41. The
     * byte is 2 when getStartingTurn() is 1, and 1 for any other value; for example, a starting
     * turn of 2 sends 1.
     */
    void sendJoinRequest() {
        this.repaintIfNeeded();
        this.app.getController().sendMessage((byte) 1, new Object[]{this.app.getBtManager().getLocalName(), new Byte(this.app.getController().getStartingTurn() == 1 ? (byte) 2 : (byte) 1)});
        GameEngine.setState((short) 41, (short) 40);
    }

    /**
     * Step 41: -12 or -4 sends message 2 only while the controller is still open. It then tries to
     * move to 288 through setStateIfReady whether or not the message went out.
     */
    void handleSendAction() {
        this.repaintIfNeeded();
        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
                case -12:
                case -4:
                    if (!this.app.getController().isClosed()) {
                        this.app.getController().sendMessage((byte) 2, null);
                    }

                    GameEngine.setStateIfReady((short) 288, (short) 41);
            }
        }

    }

    /**
     * Step 288 goes to 50 on status 4 and on status 5 alike. Any other status keeps waiting.
     */
    void handleNavigation() {
        byte status = this.worker.reset();
        if (status >= -1) {
            if (status == 4) {
                GameEngine.setState((short) 50, (short) 288);
            } else if (status == 5) {
                GameEngine.setState((short) 50, (short) 288);
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Step 118 reads the local player's pending Boolean. True resets the controller; against a
     * RemotePlayer, the remote's pending answer then decides. No answer yet sends message 8 true
     * and waits at 119, true sends it and goes to 54, and false goes to 100. Any other opponent
     * goes straight to 52. False tells a remote opponent with message 8 false, closes the
     * controller and goes to step 8.
     */
    void handlePlayAgain() {
        this.display.setCurrent(this);
        this.repaintIfNeeded();
        Player opponent = this.app.getController().remotePlayer;
        Object pending;
        if ((Boolean) this.app.getController().localPlayer.takePendingData()) {
            this.app.getController().reset();
            if (this.app.getController().remotePlayer instanceof RemotePlayer) {
                pending = this.app.getController().remotePlayer.takePendingData();
                if (pending != null) {
                    if ((Boolean) pending) {
                        this.app.getController().sendMessage((byte) 8, new Boolean(true));
                        GameEngine.setState((short) 54, (short) 118);
                    } else {
                        GameEngine.setState((short) 100, (short) 118);
                    }
                } else {
                    this.app.getController().sendMessage((byte) 8, new Boolean(true));
                    GameEngine.setState((short) 119, (short) 118);
                }
            } else {
                GameEngine.setState((short) 52, (short) 118);
            }

        } else {
            if (opponent instanceof RemotePlayer) {
                this.app.getController().sendMessage((byte) 8, new Boolean(false));
            }

            this.app.closeController(true);
            GameEngine.setState((short) 8, (short) 118);
        }
    }

    /**
     * Step 119 checks the remote's pending answer on each call: true goes to 54, false goes to
     * 100, and null keeps waiting. A -12 or -4 press in the meantime closes the controller and
     * goes to step 8.
     */
    void waitForPlayAgain() {
        this.repaintIfNeeded();
        Object pending = ((RemotePlayer) this.app.getController().remotePlayer).takePendingData();
        if (pending != null) {
            if (!(Boolean) pending) {
                GameEngine.setState((short) 100, (short) 119);
            } else {
                GameEngine.setState((short) 54, (short) 119);
            }
        }

        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
                case -12:
                case -4:
                    this.app.closeController(true);
                    GameEngine.setState((short) 8, (short) 119);
                default:
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Moves 219→220 only when the worker accepts the register job.
     */
    public void startRegister() {
        this.display.setCurrent(this);
        if (this.worker.begin()) {
            GameEngine.setState((short) 220, (short) 219);
        }

    }

    /**
     * Step 220: status 4 goes to 221. Status 5 maps StateThread.lastResult 1, 2, 3 and 4 to steps
     * 227, 231, 233 and 223; any other lastResult leaves the step at 220.
     */
    public void checkRegister() {
        byte status = this.worker.reset();
        // Unlike waitForLoad, this test excludes status -1.
        if (status > -1) {
            if (status == 4) {
                GameEngine.setState((short) 221, (short) 220);
            } else if (status == 5) {
                switch (StateThread.lastResult) {
                    case 1:
                        GameEngine.setState((short) 227, (short) 220);
                        break;
                    case 2:
                        GameEngine.setState((short) 231, (short) 220);
                        break;
                    case 3:
                        GameEngine.setState((short) 233, (short) 220);
                        break;
                    case 4:
                        GameEngine.setState((short) 223, (short) 220);
                }
            }
        }

    }

    /**
     * Moves 221→222 once the worker accepts the job. checkSubmit then sends status 4 to 225 and
     * status 5 to 223, the same step that lastResult 4 reaches in checkRegister.
     */
    public void startSubmit() {
        if (this.worker.begin()) {
            GameEngine.setState((short) 222, (short) 221);
        }

    }

    public void checkSubmit() {
        byte status = this.worker.reset();
        if (status > -1) {
            if (status == 4) {
                GameEngine.setState((short) 225, (short) 222);
            } else if (status == 5) {
                GameEngine.setState((short) 223, (short) 222);
            }
        }

    }

    /**
     * Step 266 is reached from paint when -12 or -4 is pressed during step 220 or 222. It advances
     * to 267 only when worker.pause() reports true, and checkCancel then waits there for the
     * worker's status.
     */
    public void cancelSubmit() {
        if (this.worker.pause()) {
            GameEngine.setState((short) 267, (short) 266);
        }

    }

    /**
     * Statuses 3, 4 and 5 all lead to the same step: 217 when onlineMode is set, and 118
     * otherwise.
     */
    public void checkCancel() {
        byte status = this.worker.reset();
        if (status > -1) {
            if (status == 3) {
                if (GameEngine.onlineMode) {
                    GameEngine.setState((short) 217, (short) 267);
                } else {
                    GameEngine.setState((short) 118, (short) 267);
                }
            } else if (status == 5) {
                if (GameEngine.onlineMode) {
                    GameEngine.setState((short) 217, (short) 267);
                } else {
                    GameEngine.setState((short) 118, (short) 267);
                }
            } else if (status == 4) {
                if (GameEngine.onlineMode) {
                    GameEngine.setState((short) 217, (short) 267);
                } else {
                    GameEngine.setState((short) 118, (short) 267);
                }
            }
        }

    }

    /**
     * Moves 278→279. The canvas is made current whether or not the job started, so the progress
     * message of those steps shows.
     */
    public void startFolderTask() {
        if (this.worker.begin()) {
            GameEngine.setState((short) 279, (short) 278);
        }

        this.display.setCurrent(this);
    }

    /**
     * Only status 4 moves on. The high-score store's directory mode chooses step 280 over 237.
     */
    public void checkFolderTask() {
        byte status = this.worker.reset();
        if (status > -1 && status == 4) {
            if (this.app.getHighScores().isDirectoryMode()) {
                GameEngine.setState((short) 280, (short) 279);
            } else {
                GameEngine.setState((short) 237, (short) 279);
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Repaints the whole screen as a progress view: background, Language text 10, an optional hint
     * (text 24) near the bottom right, a bar and a row of blocks. It also swaps this.font for a
     * small bold font, which paint sets on the next frame.
     */
    public void drawMessage(Graphics graphics, String message, boolean showHint) {
        // Worked example: with progressX at 22, one block is drawn at x 22. Each call adds 10, so
        // at 102 the loop draws nine blocks at 22, 32, … 102. The next call finds 112 and starts
        // again from one block.
        if (this.progressX == 112) {
            this.progressX = 22;
        }

        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0, 0, 0);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(this.font);
        // Anchor 20 is TOP|LEFT; the text's top sits 30 pixels above the vertical centre.
        graphics.drawString(Language.getText(10), 30, this.screenHeight / 2 - 30, 20);
        if (showHint) {
            this.fontHeight = this.textFont.getSize();
            graphics.setFont(this.textFont);
            // Anchor 0 acts as TOP|LEFT in MIDP, so the hint starts two thirds of the way across
            // and ends about five pixels plus the size value above the bottom.
            graphics.drawString(Language.getText(24), this.screenWidth - this.screenWidth / 3, this.screenHeight - (this.fontHeight + 5), 0);
        }

        graphics.setColor(this.barColor);
        // The bar spans x 20 to 112. Blocks at 22 to 102 with their 8-pixel width end at 110,
        // inside it.
        graphics.fillRect(20, this.screenHeight / 2 - 9, 92, 10);
        graphics.setColor(0, 0, 0);

        // progress blocks grow by one per call and wrap around
        for (int x = 22; x < this.progressX + 10; x += 10) {
            graphics.fillRect(x, this.progressY, 8, 8);
        }

        this.progressX += 10;
    }

    public void refreshScreen() {
        this.repaintIfNeeded();
    }

    /**
     * Step 54 resets the selection and the local player. A ShipPlacer opponent is reset too and
     * the flow waits for 55 through setStateIfReady; any other opponent skips to 56.
     */
    public void preparePlacement() {
        this.selectedIndex = 1;
        this.app.getController().localPlayer.reset();
        if (this.app.getController().remotePlayer instanceof ShipPlacer) {
            this.app.getController().remotePlayer.reset();
            this.display.setCurrent(this);
            this.repaintIfNeeded();
            GameEngine.setStateIfReady((short) 55, (short) 54);
        } else {
            GameEngine.setState((short) 56, (short) 54);
        }

    }

    /**
     * dispatchByKey gets steps 55, 56, 54 and 50. Pressing -12 or -4 only pauses the worker.
     */
    public void waitForPlacement() {
        this.repaintIfNeeded();
        GameEngine.dispatchByKey((short) 55, (short) 56, (short) 54, (short) 50);
        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
                case -12:
                case -4:
                    this.worker.pause();
            }
        }

    }

    /**
     * Step 68 has two phases. If the local player already holds a queued move, startTurn must
     * accept it. A free cursor cell then fires through step 69, while an occupied one drops the
     * move and sets the controller back to STATE_READY. With no move queued, keys steer the second
     * panel's cursor. -26 queues the cursor as an Object[] of two Integers, the same shape
     * handleOpponentTurn reads for the remote side.
     */
    public void handlePlayerTurn() {
        this.repaintIfNeeded();
        Player player = this.app.getController().localPlayer;
        Object move = player.peek();
        if (move != null) {
            if (!this.app.getController().startTurn(player)) {
                // A refused move is only peeked, not removed, so the next call sees it again.
                return;
            }

            if (this.app.getSecondPanel().isCursorCellFree()) {
                GameEngine.setState((short) 69, (short) 68);
            } else {
                player.dequeue();
                this.app.getController().setState(GameController.STATE_READY);
            }
        } else {
            this.actionResult = this.pollKey();
            // Presses (0) and repeats (2) are both taken here, so holding a direction key keeps
            // moving the cursor. Releases and an empty queue return without action.
            if (this.actionResult != 0 && this.actionResult != 2) {
                return;
            }

            switch (this.keyCode) {
                // The digit keys 6, 4, 8 and 2 (codes 54, 52, 56 and 50) act like -62, -61, -60
                // and -59, and those negative codes are what moveCursor receives.
                case -62:
                case 54:
                    this.app.getSecondPanel().moveCursor((byte) -62);
                    break;
                case -61:
                case 52:
                    this.app.getSecondPanel().moveCursor((byte) -61);
                    break;
                case -60:
                case 56:
                    this.app.getSecondPanel().moveCursor((byte) -60);
                    break;
                case -59:
                case 50:
                    this.app.getSecondPanel().moveCursor((byte) -59);
                    break;
                case -26:
                    player.enqueue(new Object[]{new Integer(this.app.getSecondPanel().cursorX), new Integer(this.app.getSecondPanel().cursorY)});
                    break;
                case -12:
                    // Both previousStep and savedStep are set to 68 before the move to 112. The -4
                    // branch sets only previousStep and arms ScreenshotManager before step 107.
                    GameEngine.previousStep = 68;
                    GameEngine.savedStep = 68;
                    GameEngine.setState((short) 112, (short) 68);
                    break;
                case -4:
                    GameEngine.previousStep = 68;
                    ScreenshotManager.ready = true;
                    ScreenshotManager.screenshotSaved = false;
                    GameEngine.setState((short) 107, (short) 68);
                    break;
                // 53, the digit 5, switches to step 76, where handleOwnBoardView's 53 switches
                // back.
                case 53:
                    GameEngine.setState((short) 76, (short) 68);
            }
        }

    }

    /**
     * Step 76, which paint draws from the first panel, answers only presses. -12 and -4 record 76
     * the same way step 68 records 68, and 53 returns to 68.
     */
    public void handleOwnBoardView() {
        this.repaintIfNeeded();
        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
                case -12:
                    GameEngine.previousStep = 76;
                    GameEngine.savedStep = 76;
                    GameEngine.setState((short) 112, (short) 76);
                    this.keyCode = -99;
                    this.savedKeyCode = -99;
                    break;
                case -4:
                    GameEngine.previousStep = 76;
                    ScreenshotManager.ready = true;
                    ScreenshotManager.screenshotSaved = false;
                    GameEngine.setState((short) 107, (short) 76);
                    this.keyCode = -99;
                    this.savedKeyCode = -99;
                    break;
                case 53:
                    GameEngine.setState((short) 68, (short) 76);
                    this.keyCode = -99;
                    this.savedKeyCode = -99;
            }
        }

    }

    /**
     * Step 77 mirrors handleOwnBoardView for the opponent's turn. It draws the second panel,
     * records 77, and returns to 73 on 53.
     */
    public void handleOpponentBoardView() {
        this.repaintIfNeeded();
        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
                case -12:
                    GameEngine.previousStep = 77;
                    GameEngine.savedStep = 77;
                    GameEngine.setState((short) 112, (short) 77);
                    this.keyCode = -99;
                    this.savedKeyCode = -99;
                    break;
                case -4:
                    GameEngine.previousStep = 77;
                    ScreenshotManager.ready = true;
                    ScreenshotManager.screenshotSaved = false;
                    GameEngine.setState((short) 107, (short) 77);
                    this.keyCode = -99;
                    this.savedKeyCode = -99;
                    break;
                case 53:
                    GameEngine.setState((short) 73, (short) 77);
                    this.keyCode = -99;
                    this.savedKeyCode = -99;
            }
        }

    }

    /**
     * The shot at remotePlayer's board passes the turn on a miss. After a hit the turn stays with
     * the shooter.
     */
    public void finishPlayerShot() {
        if (!this.app.getController().remotePlayer.takeShot()) {
            this.app.getController().toggleTurn();
        }

        // Step 70 is entered whether or not the shot hit. showPlayerShotResult reads isLastShotHit
        // from the second panel to pick what follows.
        GameEngine.setState((short) 70, (short) 69);
    }

    /**
     * Nothing happens while the canvas is hidden, so the step stays at 75 until it is shown again.
     * Each branch below spins until elapsedMillis reaches ShipPlacer.shotDelay, holding the
     * calling thread until then.
     */
    public void showOpponentShotResult() {
        // Hits play boom variant 2 when setting 0 is on and vibrate for 1000 ms when setting 2 is
        // on; misses play the splash music under setting 0.
        if (!this.hidden) {
            this.repaintIfNeeded();
            if (this.app.getFirstPanel().isLastShotHit()) {
                if (this.app.getSettings().getValue((byte) 0)) {
                    this.app.playBoomSound((byte) 2);
                }

                if (this.app.getSettings().getValue((byte) 2)) {
                    this.vibrate(1000);
                }

                // If all of the player's ships are sunk, the flow ends at 78. A hit that leaves
                // ships goes to 71, so the opponent shoots again, and a miss returns to 68.
                if (this.app.getFirstPanel().allSunk()) {
                    while (GameEngine.elapsedMillis() < ShipPlacer.shotDelay) {
                    }

                    // If the move from 75 is refused, a second call uses GameEngine.currentStep as
                    // its source, so reaching 78 does not depend on the step still being 75.
                    if (!GameEngine.setState((short) 78, (short) 75)) {
                        GameEngine.setState((short) 78, GameEngine.currentStep);
                    }

                    this.app.getController().markReady();
                } else if (this.app.getController().remotePlayer instanceof RemotePlayer) {
                    while (GameEngine.elapsedMillis() < ShipPlacer.shotDelay) {
                    }

                    GameEngine.setState((short) 71, (short) 75);
                    this.app.getController().markReady();
                } else {
                    while (GameEngine.elapsedMillis() < ShipPlacer.shotDelay) {
                    }

                    GameEngine.setState((short) 71, (short) 75);
                    this.app.getController().markReady();
                }
            } else {
                if (this.app.getSettings().getValue((byte) 0)) {
                    this.app.playSplashMusic();
                }

                if (this.app.getController().remotePlayer instanceof RemotePlayer) {
                    while (GameEngine.elapsedMillis() < ShipPlacer.shotDelay) {
                    }

                    GameEngine.setState((short) 68, (short) 75);
                    this.app.getController().markReady();
                } else {
                    while (GameEngine.elapsedMillis() < ShipPlacer.shotDelay) {
                    }

                    GameEngine.setState((short) 68, (short) 75);
                    this.app.getController().markReady();
                }
            }

        }
    }

    /**
     * Step 71: a ShipPlacer opponent moves to 72 through setStateIfReady. Any other opponent goes
     * to 73, where handleOpponentTurn casts it to RemotePlayer.
     */
    public void checkOpponentType() {
        this.repaintIfNeeded();
        if (this.app.getController().remotePlayer instanceof ShipPlacer) {
            GameEngine.setStateIfReady((short) 72, (short) 71);
        } else {
            GameEngine.setState((short) 73, (short) 71);
        }

    }

    /**
     * Step 72 hands 72 and 74 to dispatchByKey, with -99 in the two remaining slots.
     */
    public void waitForOpponentMove() {
        this.repaintIfNeeded();
        GameEngine.dispatchByKey((short) 72, (short) 74, (short) -99, (short) -99);
    }

    /**
     * Step 73: a received move is an Object[] of Integers {x, y}. Once startTurn accepts it, the
     * coordinates go to the first panel's cursor and the step moves to 74. Without a move, presses
     * offer the same menu and screenshot keys as step 68, and 53 opens the opponent-board view at
     * 77.
     */
    public void handleOpponentTurn() {
        this.repaintIfNeeded();
        RemotePlayer opponent = (RemotePlayer) this.app.getController().remotePlayer;
        Object move = opponent.peek();
        if (move != null) {
            if (!this.app.getController().startTurn(opponent)) {
                return;
            }

            Object[] coords = (Object[]) move;
            this.app.getFirstPanel().cursorX = (Integer) coords[0];
            this.app.getFirstPanel().cursorY = (Integer) coords[1];
            GameEngine.setState((short) 74, (short) 73);
        } else {
            this.actionResult = this.pollKey();
            if (this.actionResult == 0) {
                switch (this.keyCode) {
                    case -12:
                        GameEngine.previousStep = 73;
                        GameEngine.savedStep = 73;
                        GameEngine.setState((short) 112, (short) 73);
                        this.keyCode = -99;
                        this.savedKeyCode = -99;
                        break;
                    case -4:
                        ScreenshotManager.ready = true;
                        ScreenshotManager.screenshotSaved = false;
                        GameEngine.previousStep = 73;
                        GameEngine.setState((short) 107, (short) 73);
                        this.keyCode = -99;
                        this.savedKeyCode = -99;
                        break;
                    case 53:
                        GameEngine.previousStep = 73;
                        GameEngine.setState((short) 77, (short) 73);
                        this.keyCode = -99;
                        this.savedKeyCode = -99;
                }
            }

        }
    }

    /**
     * Step 74 applies the shot to the local player's board and passes the turn back on a miss, as
     * finishPlayerShot does for the other side. While the canvas is hidden nothing happens, and
     * the step stays 74.
     */
    public void finishOpponentShot() {
        if (!this.hidden) {
            if (!this.app.getController().localPlayer.takeShot()) {
                this.app.getController().toggleTurn();
            }

            GameEngine.setState((short) 75, (short) 74);
        }
    }

    /**
     * Step 70 uses boom variant 1 and the same sound and vibration settings as the opponent side.
     * It yields until elapsedMillis reaches ShipPlacer.shotDelay before moving on. If every ship
     * is sunk, the score is refreshed and the flow goes to 78; other hits return to 68 for another
     * shot, and misses go to 71. It does not check hidden.
     */
    public void showPlayerShotResult() {
        this.repaintIfNeeded();
        if (this.app.getSecondPanel().isLastShotHit()) {
            if (this.app.getSettings().getValue((byte) 0)) {
                this.app.playBoomSound((byte) 1);
            }

            if (this.app.getSettings().getValue((byte) 2)) {
                this.vibrate(1000);
            }

            if (this.app.getSecondPanel().allSunk()) {
                while (GameEngine.elapsedMillis() < ShipPlacer.shotDelay) {
                    Thread.yield();
                }

                this.app.getController().refreshScore();
                GameEngine.setState((short) 78, (short) 70);
                this.app.getController().markReady();
            } else {
                while (GameEngine.elapsedMillis() < ShipPlacer.shotDelay) {
                    Thread.yield();
                }

                GameEngine.setState((short) 68, (short) 70);
                this.app.getController().markReady();
            }
        } else {
            if (this.app.getSettings().getValue((byte) 0)) {
                this.app.playSplashMusic();
            }

            while (GameEngine.elapsedMillis() < ShipPlacer.shotDelay) {
                Thread.yield();
            }

            GameEngine.setState((short) 71, (short) 70);
            this.app.getController().markReady();
        }

    }

    private void vibrate(int duration) {
        this.display.vibrate(duration);
    }

    /**
     * Step 59 makes the canvas current, draws the ship-count screen and moves to 60.
     */
    public void showShipSelection() {
        if (this.display.getCurrent() != this) {
            this.display.setCurrent(this);
        }

        this.repaintIfNeeded();
        GameEngine.setState((short) 60, (short) 59);
    }

    /**
     * Step 60 cycles selectedIndex through the available ship types 1..4. Once allShipsPlaced is
     * true, keys are no longer polled and the screen is only repainted.
     */
    public void handleShipSelection() {
        if (!this.app.getFirstPanel().allShipsPlaced()) {
            this.actionResult = this.pollKey();
            if (this.actionResult == 0) {
                switch (this.keyCode) {
                    case -60:
                    case 56:
                        // Down: if the next type is available and not above 4, it steps once.
                        // Otherwise the loop wraps 4→1 past unavailable types. For example, at 2
                        // with only type 1 left, it tries 3, then 4, then wraps to 1 and stops.
                        if (this.app.getFirstPanel().isShipTypeAvailable((byte) (this.selectedIndex + 1)) && (byte) (this.selectedIndex + 1) <= 4) {
                            ++this.selectedIndex;
                            if (this.selectedIndex >= 5) {
                                this.selectedIndex = 1;
                            }
                        } else {
                            do {
                                ++this.selectedIndex;
                                if (this.selectedIndex >= 5) {
                                    this.selectedIndex = 1;
                                }
                            } while (!this.app.getFirstPanel().isShipTypeAvailable(this.selectedIndex));
                        }
                        break;
                    case -59:
                    case 50:
                        // Up mirrors this and wraps 1→4. At 1 the first test fails on 0, and the
                        // loop goes 4, 3 and so on until it finds an available type.
                        if (this.app.getFirstPanel().isShipTypeAvailable((byte) (this.selectedIndex - 1)) && (byte) (this.selectedIndex - 1) >= 1) {
                            --this.selectedIndex;
                            if (this.selectedIndex < 1) {
                                this.selectedIndex = 4;
                            }
                        } else {
                            do {
                                --this.selectedIndex;
                                if (this.selectedIndex < 1) {
                                    this.selectedIndex = 4;
                                }
                            } while (!this.app.getFirstPanel().isShipTypeAvailable(this.selectedIndex));
                        }
                        break;
                    // -26 creates a ship of the selected type only if one is left, then goes to
                    // placement at 63. -12 goes to 92, and -4 stores 60 in savedStep before step
                    // 88.
                    case -26:
                        if (this.app.getFirstPanel().isShipTypeAvailable(this.selectedIndex)) {
                            this.app.getFirstPanel().createShip(this.selectedIndex);
                            GameEngine.setState((short) 63, (short) 60);
                        }
                        break;
                    case -12:
                        GameEngine.setState((short) 92, (short) 60);
                        break;
                    case -4:
                        GameEngine.savedStep = 60;
                        GameEngine.setState((short) 88, (short) 60);
                }
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Step 62 draws the placement view and moves to 63.
     */
    public void showShipPlacement() {
        if (this.display.getCurrent() != this) {
            this.display.setCurrent(this);
        }

        this.repaintIfNeeded();
        GameEngine.setState((short) 63, (short) 62);
    }

    /**
     * Step 63 moves or rotates the ships through the first panel, and -26 commits the current one
     * with placeNextShip.
     */
    public void handleShipPlacement() {
        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
                case -62:
                case 54:
                    this.app.getFirstPanel().nudgeShips((byte) -62);
                    break;
                case -61:
                case 52:
                    this.app.getFirstPanel().nudgeShips((byte) -61);
                    break;
                case -60:
                case 56:
                    this.app.getFirstPanel().nudgeShips((byte) -60);
                    break;
                case -59:
                case 50:
                    this.app.getFirstPanel().nudgeShips((byte) -59);
                    break;
                case -26:
                    // After a successful placement, if ships are left the flow returns to 59 to
                    // pick the next type. If all are placed against a RemotePlayer, the local
                    // board is serialized and sent as message 5, and the step becomes 64.
                    // Otherwise, once all are placed, the step is 66. A refused placement keeps
                    // the step at 63.
                    if (this.app.getFirstPanel().placeNextShip()) {
                        if (!this.app.getFirstPanel().allShipsPlaced()) {
                            byte type;
                            for (type = 1; type <= 4 && !this.app.getFirstPanel().isShipTypeAvailable(type); ++type) {
                            }

                            GameEngine.setState((short) 59, (short) 63);
                        } else if (this.app.getController().remotePlayer instanceof RemotePlayer) {
                            byte[] boardData = this.app.getController().localPlayer.getBoard().serialize();
                            this.app.getController().sendMessage((byte) 5, boardData);
                            GameEngine.setState((short) 64, (short) 63);
                        } else {
                            GameEngine.setState((short) 66, (short) 63);
                        }
                    }

                    break;
                case -12:
                    GameEngine.setState((short) 94, (short) 63);
                    break;
                case -4:
                    // -4 records 63 in savedStep before step 88, as the selection step does with
                    // 60.
                    GameEngine.savedStep = 63;
                    GameEngine.setState((short) 88, (short) 63);
                    break;
                case 53:
                    this.app.getFirstPanel().rotateShips();
                    break;
                default:
                    break;
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Step 120 clears the first panel with reset(false) and then tries to reach 121 via
     * setStateIfReady.
     */
    void resetPlacement() {
        this.display.setCurrent(this);
        this.repaintIfNeeded();
        this.app.getFirstPanel().reset(false);
        GameEngine.setStateIfReady((short) 121, (short) 120);
    }

    /**
     * Here the dispatch comes before the repaint, with 121, 122 and 59 twice. Pressing -12 or -4
     * pauses the worker.
     */
    public void waitForPlacementSync() {
        GameEngine.dispatchByKey((short) 121, (short) 122, (short) 59, (short) 59);
        this.repaintIfNeeded();
        this.actionResult = this.pollKey();
        if (this.actionResult == 0) {
            switch (this.keyCode) {
                case -12:
                case -4:
                    this.worker.pause();
            }
        }

    }

    /**
     * Step 122 waits until elapsedMillis exceeds 2000 and the first panel reports all ships
     * placed. It then branches on the opponent type, as handleShipPlacement does after the last
     * ship.
     */
    public void checkPlacementDone() {
        if (GameEngine.elapsedMillis() > 2000L && this.app.getFirstPanel().allShipsPlaced()) {
            if (this.app.getController().remotePlayer instanceof RemotePlayer) {
                GameEngine.setState((short) 64, (short) 122);
            } else {
                GameEngine.setState((short) 66, (short) 122);
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Moves 127→128 when the worker accepts, then makes the canvas current either way.
     */
    public void startCaptureTask() {
        if (this.worker.begin()) {
            GameEngine.setState((short) 128, (short) 127);
        }

        this.display.setCurrent(this);
    }

    /**
     * Statuses 4 and 3 both lead to step 136, and status 5 leads to 140.
     */
    public void checkCaptureTask() {
        byte status = this.worker.reset();
        if (status > -1) {
            if (status == 4) {
                GameEngine.setState((short) 136, (short) 128);
            } else if (status == 5) {
                GameEngine.setState((short) 140, (short) 128);
            } else if (status == 3) {
                GameEngine.setState((short) 136, (short) 128);
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Moves 130→131 once the worker accepts the read job.
     */
    public void startReadTask() {
        if (this.worker.begin()) {
            GameEngine.setState((short) 131, (short) 130);
        }

        this.repaintIfNeeded();
    }

    /**
     * Status 4 moves to preview step 137 with both key fields cleared. handleScroll switches on
     * keyCode without polling, so it does not see the key that led here.
     */
    public void checkReadTask() {
        byte status = this.worker.reset();
        if (status > -1 && status == 4) {
            this.keyCode = -99;
            this.savedKeyCode = -99;
            GameEngine.setState((short) 137, (short) 131);
        }

        this.repaintIfNeeded();
    }

    /**
     * Step 137 reads keyCode as keyPressed left it, without pollKey. Down adds the rounded step to
     * highlightY and 1 to scrollOffset until scrollOffset reaches lineCount - 6. Up reverses both
     * until highlightY is 37 or less. -12 leaves for 107, and -4 resets the browser selection and
     * goes to 138.
     */
    public void handleScroll() {
        switch (this.keyCode) {
            case -60:
            case 56:
                this.keyCode = -99;
                this.savedKeyCode = -99;
                if (FileBrowserScreen.scrollOffset >= FileBrowserScreen.lineCount - 6) {
                    // The key was cleared before this return, so a down press at the limit is
                    // consumed.
                    return;
                }

                // round the scroll step to the nearest pixel
                double exactStep = 110.0D / FileBrowserScreen.pageCount;
                int step = 110 / FileBrowserScreen.pageCount;
                // For example, with pageCount 3, 110/3 is 36.67 against an integer step of 36, so
                // 37 is used. With pageCount 4, 27.5 is not above 27.5, so 27 is used.
                if (exactStep > step + 0.5D) {
                    FileBrowserScreen.highlightY += step + 1;
                } else {
                    FileBrowserScreen.highlightY += step;
                }

                ++FileBrowserScreen.scrollOffset;
                break;
            case -59:
            case 50:
                if (FileBrowserScreen.highlightY <= 37) {
                    return;
                }

                exactStep = 110.0D / FileBrowserScreen.pageCount;
                step = 110 / FileBrowserScreen.pageCount;
                if (exactStep > step + 0.5D) {
                    FileBrowserScreen.highlightY -= step + 1;
                } else {
                    FileBrowserScreen.highlightY -= step;
                }

                --FileBrowserScreen.scrollOffset;
                this.keyCode = -99;
                this.savedKeyCode = -99;
                break;
            case -12:
                this.keyCode = -99;
                this.savedKeyCode = -99;
                GameEngine.setState((short) 107, (short) 137);
                break;
            case -4:
                this.keyCode = -99;
                this.savedKeyCode = -99;
                FileBrowserScreen.selectedIndex = 0;
                GameEngine.setState((short) 138, (short) 137);
        }

        this.repaintIfNeeded();
    }

    /**
     * Moves 138→139 once the worker accepts the thumbnail job.
     */
    public void startThumbnailTask() {
        if (this.worker.begin()) {
            GameEngine.setState((short) 139, (short) 138);
        }

    }

    /**
     * Status 4 opens list step 147, which paint advances to 148; status 5 goes to 140.
     */
    public void checkThumbnailTask() {
        byte status = this.worker.reset();
        if (status > -1) {
            if (status == 4) {
                GameEngine.setState((short) 147, (short) 139);
            } else if (status == 5) {
                GameEngine.setState((short) 140, (short) 139);
            }
        }

    }

    /**
     * Serves two entry points, 133 and 143. When the move 133→134 is refused, 143→144 is tried
     * instead, so one method advances both chains. checkScanTask and showScanResult follow the
     * same pairing.
     */
    public void startScanTask() {
        if (this.worker.begin()) {
            boolean changed = GameEngine.setState((short) 134, (short) 133);
            if (!changed) {
                GameEngine.setState((short) 144, (short) 143);
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * Only status 4 advances: 134→135, or 144→145 when the first move is refused.
     */
    public void checkScanTask() {
        byte status = this.worker.reset();
        if (status > -1 && status == 4) {
            boolean changed = GameEngine.setState((short) 135, (short) 134);
            if (!changed) {
                GameEngine.setState((short) 145, (short) 144);
            }
        }

        this.repaintIfNeeded();
    }

    /**
     * An empty item list goes to 141 from 135, or to 107 from 145. A non-empty list goes to step
     * 138 from either. selectedIndex is reset to 0 first, so the list opens at its first entry.
     */
    public void showScanResult() {
        FileBrowserScreen.selectedIndex = 0;
        if (FileBrowserScreen.items.size() == 0) {
            boolean changed = GameEngine.setState((short) 141, (short) 135);
            if (!changed) {
                GameEngine.setState((short) 107, (short) 145);
            }
        } else {
            boolean changed = GameEngine.setState((short) 138, (short) 135);
            if (!changed) {
                GameEngine.setState((short) 138, (short) 145);
            }
        }

    }

    /**
     * Clears both key fields and brings the canvas to the front before repainting.
     */
    public void resetKeyState() {
        this.keyCode = -99;
        this.savedKeyCode = -99;
        if (this.display.getCurrent() != this) {
            this.display.setCurrent(this);
        }

        this.repaintIfNeeded();
    }

    /**
     * Step 148 switches on keyCode as keyPressed left it, so each key is acted on once and then
     * cleared. Up and down move FileBrowserScreen.selectedIndex within 0..size-1 and go back to
     * 138, which restarts the thumbnail job; at either end the key is only cleared. -26 opens
     * details at 151, -12 goes to 107, -4 to 149 and -1 to 153.
     */
    public void handleFileList() {
        switch (this.keyCode) {
            case -99:
                // -99 means no key, so the list is only repainted.
                this.repaintIfNeeded();
                break;
            case -60:
                if (FileBrowserScreen.selectedIndex < FileBrowserScreen.items.size() - 1) {
                    ++FileBrowserScreen.selectedIndex;
                    GameEngine.setState((short) 138, (short) 148);
                }

                this.keyCode = -99;
                break;
            case -59:
                if (FileBrowserScreen.selectedIndex > 0) {
                    --FileBrowserScreen.selectedIndex;
                    GameEngine.setState((short) 138, (short) 148);
                }

                this.keyCode = -99;
                break;
            case -26:
                GameEngine.setState((short) 151, (short) 148);
                this.keyCode = -99;
                break;
            case -12:
                GameEngine.setState((short) 107, (short) 148);
                this.keyCode = -99;
                break;
            case -4:
                GameEngine.setState((short) 149, (short) 148);
                this.keyCode = -99;
                break;
            case -1:
                GameEngine.setState((short) 153, (short) 148);
                this.keyCode = -99;
        }

    }

    /**
     * Step 184 moves straight to 206, where startSaveTask runs.
     */
    public void beginTransfer() {
        GameEngine.setState((short) 206, (short) 184);
    }

    public void refreshDetails() {
        this.repaintIfNeeded();
    }

    /**
     * Moves 206→207 once the worker accepts, and makes the canvas current either way.
     */
    public void startSaveTask() {
        if (this.worker.begin()) {
            GameEngine.setState((short) 207, (short) 206);
        }

        this.display.setCurrent(this);
    }

    void checkSaveTask() {
        byte status = this.worker.reset();
        if (status > -1) {
            if (status == 4) {
                // the list is read again, so it holds the saved copy
                GameEngine.setState((short) 143, (short) 207);
            }

            // Status 5 goes to step 209 instead.
            if (status == 5) {
                GameEngine.setState((short) 209, (short) 207);
            }
        }

        this.repaintIfNeeded();
    }

    public void startDeleteTask() {
        if (this.worker.begin()) {
            GameEngine.setState((short) 186, (short) 185);
        }

    }

    /**
     * Status 4 rescans through 143, as after a save, and status 5 goes to 196.
     */
    public void checkDeleteTask() {
        byte status = this.worker.reset();
        if (status > -1) {
            if (status == 4) {
                GameEngine.setState((short) 143, (short) 186);
            } else if (status == 5) {
                GameEngine.setState((short) 196, (short) 186);
            }
        }

    }

    public void startPurgeTask() {
        if (this.worker.begin()) {
            GameEngine.setState((short) 189, (short) 188);
        }

    }

    /**
     * Status 4 goes to 190 and status 5 to 196. Status 3 moves to 100 from whatever step is
     * current.
     */
    public void checkPurgeTask() {
        byte status = this.worker.reset();
        if (status > -1) {
            if (status == 4) {
                GameEngine.setState((short) 190, (short) 189);
            } else if (status == 5) {
                GameEngine.setState((short) 196, (short) 189);
            } else if (status == 3) {
                GameEngine.setState((short) 100, GameEngine.currentStep);
            }
        }

    }

    /**
     * Step 190 goes to 200 when the screenshot store has flagged invalid files, and back to 107
     * otherwise.
     */
    public void finishPurge() {
        if (this.app.screenshots.hasInvalidFiles) {
            GameEngine.setState((short) 200, (short) 190);
        } else {
            GameEngine.setState((short) 107, (short) 190);
        }

    }

    /**
     * Synchronized on this canvas. It draws only while currentStep is above -99 and the canvas is
     * shown. Some steps change state here: 147 and 151 draw once and advance to 148 and 152, and
     * 177 moves to 178 without drawing. 152 leaves for 138 on any of six keys. The catch and
     * finally blocks both set needsRepaint, so a failing frame is drawn again on the next
     * repaintIfNeeded.
     */
    public synchronized void paint(Graphics graphics) {
        try {
            if (GameEngine.currentStep > -99) {
                if (this.isShown()) {
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setFont(this.font);
                    switch (GameEngine.currentStep) {
                        case 1:
                        case 2:
                        case 3:
                        case 291:
                            if (this.logo != null) {
                                // Anchor 3 is HCENTER|VCENTER, so the logo is centred. Steps 4,
                                // 292 and 293 draw it without the null check and add the triangle
                                // image centred at 122,170.
                                graphics.drawImage(this.logo, this.screenWidth / 2, this.screenHeight / 2, 3);
                            }
                            break;
                        case 4:
                        case 292:
                        case 293:
                            graphics.drawImage(this.logo, this.screenWidth / 2, this.screenHeight / 2, 3);
                            graphics.drawImage(GameEngine.triangleImage, 122, 170, 3);
                            break;
                        case 22:
                        case 23:
                        case 27:
                        case 32:
                        case 33:
                        case 37:
                        case 38:
                        case 40:
                        case 41:
                        case 54:
                        case 55:
                        case 118:
                        case 119:
                        case 120:
                        case 121:
                        case 288:
                            // Passing true also draws the hint line. In every case drawMessage
                            // shows Language text 10.
                            this.drawMessage(graphics, Language.getText(10), true);
                            break;
                        case 28:
                        case 39:
                        case 46:
                        case 127:
                        case 128:
                        case 130:
                        case 131:
                        case 133:
                        case 134:
                        case 136:
                        case 192:
                        case 206:
                        case 207:
                            this.drawMessage(graphics, Language.getText(10), false);
                            break;
                        case 59:
                        case 60:
                            this.app.getFirstPanel().drawShipCounts(graphics);
                            break;
                        case 61:
                            // Step 61 draws the local player's own board object in mode 3, while
                            // steps 62 and 63 draw the first panel in mode 4.
                            this.app.getController().localPlayer.getBoard().draw(graphics, (byte) 3);
                            break;
                        case 62:
                        case 63:
                            this.app.getFirstPanel().draw(graphics, (byte) 4);
                            break;
                        case 68:
                            this.app.getSecondPanel().draw(graphics, (byte) 1);
                            break;
                        case 70:
                            this.app.getSecondPanel().draw(graphics, (byte) 2);
                            break;
                        case 71:
                        case 72:
                        case 73:
                        case 122:
                            this.app.getFirstPanel().draw(graphics, (byte) 3);
                            break;
                        case 75:
                            this.app.getFirstPanel().draw(graphics, (byte) 3);
                            break;
                        case 76:
                            this.app.getFirstPanel().draw(graphics, (byte) 3);
                            break;
                        case 77:
                            this.app.getSecondPanel().draw(graphics, (byte) 2);
                            break;
                        case 105:
                            this.app.getController().remotePlayer.getBoard().draw(graphics, (byte) 1);
                            break;
                        case 137:
                            this.app.getFileBrowser().paintPreview(graphics);
                            break;
                        case 147:
                            this.app.getFileBrowser().paintList(graphics);
                            GameEngine.setState((short) 148, (short) 147);
                            break;
                        case 148:
                            this.app.getFileBrowser().paintList(graphics);
                            break;
                        case 151:
                            this.app.fileBrowser.paintDetails(graphics);
                            GameEngine.setState((short) 152, (short) 151);
                            break;
                        case 152:
                            // Step 152 reacts to keyCode as keyPressed left it: -62, -61, -26,
                            // -12, -4 and -1 all return to 138 and clear the key.
                            switch (this.keyCode) {
                                case -62:
                                case -61:
                                case -26:
                                case -12:
                                case -4:
                                case -1:
                                    GameEngine.setState((short) 138, (short) 152);
                                    this.keyCode = -99;
                            }
                            break;
                        case 159:
                        case 160:
                        case 241:
                        case 242:
                        case 278:
                        case 279:
                            this.drawMessage(graphics, Language.getText(10), false);
                            break;
                        case 171:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            this.app.getFileBrowser().paintDetails(graphics);
                            break;
                        case 177:
                            GameEngine.setState((short) 178, (short) 177);
                            break;
                        case 219:
                        case 220:
                        case 221:
                        case 222:
                            // In steps 220 and 222, a -12 or -4 press moves to 266, where
                            // cancelSubmit pauses the worker. In 219 and 221 the key stays set and
                            // only the message is drawn.
                            switch (this.keyCode) {
                                case -12:
                                case -4:
                                    switch (GameEngine.currentStep) {
                                        case 220:
                                            GameEngine.setState((short) 266, (short) 220);
                                            this.keyCode = -99;
                                            break;
                                        case 222:
                                            GameEngine.setState((short) 266, (short) 222);
                                            this.keyCode = -99;
                                    }
                            }

                            this.drawMessage(graphics, Language.getText(10), true);
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            this.needsRepaint = true;
            return;
        } finally {
            this.needsRepaint = true;
        }

    }

    /**
     * Queues the press and also stores it in keyCode at once. Handlers that read keyCode without
     * polling therefore see the latest pressed key, even when the queue was full and the enqueue
     * failed.
     */
    public void keyPressed(int code) {
        this.enqueueKey(code, (byte) 0);

        this.keyCode = code;
    }

    /**
     * Repeats and releases only enter the queue; keyCode changes for them only when pollKey
     * dequeues them.
     */
    public void keyRepeated(int code) {
        this.enqueueKey(code, (byte) 2);

    }

    public void keyReleased(int code) {
        this.enqueueKey(code, (byte) 1);

    }

    /**
     * queueBlocked is set again on every pass and cleared only after the reset, so a key arriving
     * meanwhile is dropped rather than queued. Setting both indexes to 0 empties the buffer
     * without touching the stored codes.
     */
    public void clearKeyQueue() {
        // block the queue and wait until no enqueue or dequeue is in progress
        do {
            this.queueBlocked = true;
            Thread.yield();
        } while (this.dequeueing || this.enqueueing);

        this.queueTail = 0;
        this.queueHead = 0;
        this.queueBlocked = false;
    }

    /**
     * Returns false and drops the key when the queue is blocked or full. Full means the slot after
     * tail is head: with head 3 and tail 2, next is 3, so the key is dropped while 14 of the 15
     * slots are used.
     */
    private boolean enqueueKey(int code, byte type) {
        this.enqueueing = true;
        boolean added = false;
        if (!this.queueBlocked) {
            byte next = (byte) ((this.queueTail + 1) % 15);
            if (next != this.queueHead) {
                this.keyQueue[this.queueTail] = code;
                this.keyTypeQueue[this.queueTail] = type;
                this.queueTail = next;
                added = true;
            }
        }

        this.enqueueing = false;
        return added;
    }

    /**
     * Returns the type of the oldest key and puts its code in keyCode. It returns 3 and leaves
     * keyCode unchanged when the queue is empty or blocked, so callers check the returned type
     * before trusting keyCode.
     */
    public byte pollKey() {
        this.dequeueing = true;
        byte type = 3;
        if (!this.queueBlocked && this.queueHead != this.queueTail) {
            this.keyCode = this.keyQueue[this.queueHead];
            type = this.keyTypeQueue[this.queueHead];
            this.queueHead = (byte) ((this.queueHead + 1) % 15);
        }

        this.dequeueing = false;
        return type;
    }

    /**
     * Brings the canvas back and repaints before clearing GameEngine.paused.
     */
    public void resumeIfPaused() {
        if (GameEngine.paused) {
            this.ensureCurrent();
            GameEngine.paused = false;
        }

    }

    /**
     * Step 126 answers only a -4 press, which goes to 107. Any exception from polling or
     * repainting is dropped, and the step stays as it was.
     */
    public void handleBackOnly() {
        try {
            this.actionResult = this.pollKey();
            if (this.actionResult == 0) {
                switch (this.keyCode) {
                    case -4:
                        GameEngine.setState((short) 107, (short) 126);
                        this.keyCode = -99;
                }
            }

            this.repaintIfNeeded();
        } catch (Exception ex) {
        }

    }

    /**
     * Clearing hidden lets the opponent-shot steps run again.
     */
    public void showNotify() {
        this.hidden = false;
    }

    /**
     * Marks the canvas hidden. During steps 2, 3, 291, 292 and 293, the splash and loading steps,
     * it also stops the theme music.
     */
    public void hideNotify() {
        this.hidden = true;
        if (GameEngine.currentStep == 2 || GameEngine.currentStep == 292 || GameEngine.currentStep == 291 || GameEngine.currentStep == 293 || GameEngine.currentStep == 3) {
            this.app.stopThemeMusic();
        }

    }
}
