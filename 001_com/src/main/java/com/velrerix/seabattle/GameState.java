/*
 * Holds one networked match: both players, the message transport, the turn and phase, and a
 * synchronized state byte from STATE_READY to STATE_FINISHED that guards shots and restarts.
 * Incoming Message objects go through handleMessage, which checks the peer's version, creates the
 * RemotePlayer, queues shots and requests GameLoop state changes. Outgoing messages go through
 * sendMessage on the same transport. The static connectionStatus and lastStatus carry the version
 * check result between handleMessage and sendStatus, while cancelJobAndGoTo waits for the worker
 * StateThread to be idle before changing state.
 */
package com.velrerix.seabattle;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.io.Message;
import com.velrerix.framework.io.MessageConnection;
import java.util.Hashtable;
import java.util.Random;

public final class GameState {
    /**
     * Takes its values 2, 4, 5, 6 and 7 in the static block. beginShot moves the state byte from
     * READY to BUSY, acquireTurn to WAITING, advanceState from READY to DONE, and disconnect to
     * FINISHED.
     */
    public static byte STATE_READY;
    public static byte STATE_BUSY;
    public static byte STATE_WAITING;
    public static byte STATE_DONE;
    public static byte STATE_FINISHED;
    /**
     * Result of the version check: 1 means accepted, -1 means the remote version is lower and not
     * listed, and 0 covers the rest. sendStatus sends it to the peer as a type 6 message.
     */
    public static byte connectionStatus;
    /**
     * Status byte received in a type 2 message; it stays -1 until one arrives.
     */
    public static byte lastStatus = -1;
    /**
     * Scratch buffer that parseVersion reuses and empties at the start of each call.
     */
    public static StringBuffer versionBuffer = new StringBuffer();
    private GameLoop game;
    public Player2 localPlayer;
    public Player2 remotePlayer;
    public MessageConnection transport;
    private String versionText;
    public boolean versionChecked = false;    
    private Hashtable properties = new Hashtable();
    private byte state;
    /**
     * setTurn writes both phase and turnOwner, but togglePhase changes only phase, so the two can
     * differ until the next setTurn.
     */
    private byte phase;
    private byte turnOwner;
    private byte fleetType;

    static {
        STATE_READY = 2;
        STATE_BUSY = 4;
        STATE_WAITING = 5;
        STATE_DONE = 6;
        STATE_FINISHED = 7;
        
    }

    /**
     * The local player is created without a board, which exists only after reset(). The starting
     * turn is 1 or 2, chosen by the parity of a time-seeded random int.
     */
    public GameState(GameLoop gameLoop) {
        this.game = gameLoop;
        GameLoop.linkClosed = false;
        this.localPlayer = new LocalPlayer(gameLoop);
        this.setState(STATE_READY);
        this.setTurn((byte)(Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2 == 0 ? 1 : 2));
    }

    public final synchronized void setState(byte state) {
        this.state = state;
    }

    public final synchronized byte getState() {
        return this.state;
    }

    /**
     * Order matters here. fleetType becomes -1 before localPlayer.reset(), so Player2.reset passes
     * -1 to setupFleet. phase is set to -1, but toggleTurn overwrites it at once through setTurn
     * and flips who starts. remotePlayer may still be null before a peer has joined.
     */
    public final void reset() {
        this.fleetType = -1;
        this.phase = -1;
        this.setState(STATE_READY);
        this.toggleTurn();
        this.localPlayer.reset();
        if (this.remotePlayer != null) {
            this.remotePlayer.reset();
        }
    }

    /**
     * Works only from READY or WAITING. The state becomes BUSY and the oldest queued shot of the
     * given player is dropped. A type 5 message that finds the state BUSY waits until it is READY
     * again.
     */
    public final synchronized boolean beginShot(Player2 player2) {
        if (this.getState() != STATE_READY && this.getState() != STATE_WAITING) {
            return false;
        }
        this.setState(STATE_BUSY);
        player2.dequeue();
        return true;
    }

    public final synchronized void resetState() {
        this.setState(STATE_READY);
    }

    /**
     * Refuses unless the state is READY or the local board is all sunk; on success the state
     * becomes WAITING.
     */
    public final synchronized boolean acquireTurn() {
        if (this.getState() != STATE_READY && !this.localPlayer.getBoard().allSunk()) {
            return false;
        }
        this.setState(STATE_WAITING);
        return true;
    }

    /**
     * Changes only READY, to DONE. The returned value tells the type 5 case what the game was
     * doing: DONE means it was idle, while WAITING and BUSY need their own handling.
     */
    public final synchronized byte advanceState() {
        if (this.state == STATE_READY) {
            this.setState(STATE_DONE);
        }
        return this.state;
    }

    public final void setTurn(byte turn) {
        this.phase = turn;
        this.turnOwner = turn;
    }

    public final byte getTurn() {
        return this.turnOwner;
    }

    public final void toggleTurn() {
        if (this.turnOwner == 1) {
            this.setTurn((byte)2);
        } else {
            this.setTurn((byte)1);
        }
    }

    public final void togglePhase() {
        if (this.phase == 1) {
            this.phase = 2;
        } else {
            this.phase = 1;
        }
    }

    public final byte getPhase() {
        return this.phase;
    }

    public final void setSelected(byte selected) {
        this.fleetType = selected;
    }

    public final byte getSelected() {
        return this.fleetType;
    }

    /**
     * Unless the match is already disconnected, cancels the worker's job and goes to state 98.
     */
    public final void onConnectionError(int value) {
        if (this.getState() != STATE_FINISHED) {
            this.cancelJobAndGoTo((short)98);
        }
    }

    /**
     * Reads the peer's oldest shot without removing it and asks the local board whether that cell
     * is sunk. The shot is an Object[] of two Integers, built by RemotePlayer.receiveShot. Returns
     * false when no shot is queued; remotePlayer must be a RemotePlayer.
     */
    public final boolean checkPendingShot() {
        Object pending;
        if ((pending = ((RemotePlayer)this.remotePlayer).peek()) != null) {
            Object[] shot = (Object[])pending;
            int x = (Integer)shot[0];
            int y = (Integer)shot[1];
            return this.localPlayer.getBoard().isSunkAt(x, y);
        }
        return false;
    }

    /**
     * Dispatches on message.type. Several cases act only in a particular GameLoop.state and
     * otherwise drop the message.
     */
    public final void handleMessage(Message message) {
        block32: {
            switch (message.type) {
                case 1: {
                	// The type 1 body is the peer's property table. Equal versions give status 1.
                	// A lower remote version gives -1 unless its text matches an entry of
                	// AppInfo.versions, ignoring case, which gives 1. A higher remote version
                	// leaves 0.
                	connectionStatus = 0;
                	
                    this.properties = (Hashtable)message.body;
                    
                    this.versionText = (String)this.properties.get(AppInfo.keyVersion);
                    int remoteVersion = this.parseVersion(this.versionText);
                    int appVersion = this.parseVersion(AppInfo.version);
                    
                    String[]versions;

                    if (remoteVersion < appVersion) {
                        connectionStatus = -1;
                        int i = 0;
                        for (versions = AppInfo.versions, i = 0; i < versions.length; ++i) {
                            if (!this.versionText.equalsIgnoreCase(versions[i])) continue;
                            connectionStatus = 1;
                            break;
                        }
                    } else if (remoteVersion == appVersion) {
                        connectionStatus = 1;
                    }
                    this.versionChecked = true;

                    break;
                }
                case 2: {
                    // Type 2 is handled only in state 373, and its body is {properties, status
                    // byte, peer name, starting turn}.
                    if (GameLoop.state != 373) break;
                    
                    Object[] data = (Object[])message.body;
                    if (this.properties != null) {
                        this.properties.clear();
                    }
                    this.properties = (Hashtable)data[0];
                    this.versionText = (String)this.properties.get(AppInfo.keyVersion);
                    lastStatus = (Byte)data[1];

                    String[] versions;
                    
                    connectionStatus = 0;
                    // Status 0 accepts the peer only if its version text is listed in
                    // AppInfo.versions, and 1 accepts it without that check. Either way acceptance
                    // creates the RemotePlayer and goes to 124. Status -1, or an unlisted version,
                    // goes to 386, and any other status requests no move.
                    if (lastStatus == 0) {
                        int i = 0;
                        for (i = 0, versions = AppInfo.versions; i < versions.length; ++i) {
                            if (!this.versionText.equalsIgnoreCase(versions[i])) continue;
                            connectionStatus = 1;
                            break;
                        }
                        if (connectionStatus == 1) {
                            this.remotePlayer = new RemotePlayer(this.game);
                            this.remotePlayer.setName((String)data[2]);
                            this.setTurn(((Byte)data[3]).byteValue());
                            
                            GameLoop.transitionIfCurrent((short)124, (short)373);
                        } else {
                            GameLoop.transitionIfCurrent((short)386, (short)373);
                        }
                    } else if (lastStatus == -1) {
                        GameLoop.transitionIfCurrent((short)386, (short)373);
                    } else if (lastStatus == 1) {
                        this.remotePlayer = new RemotePlayer(this.game);
                        this.remotePlayer.setName((String)data[2]);
                        this.setTurn(((Byte)data[3]).byteValue());
                        GameLoop.transitionIfCurrent((short)124, (short)373);
                    }
                    break;
                }
                case 3: {
                    // Type 3 is handled in states 38 and 39 only and carries {name, turn}. The
                    // RemotePlayer constructor resets the player, so it reads the game state's
                    // selected fleet.
                    if (GameLoop.state != 39 && GameLoop.state != 38) break;
                	this.remotePlayer = new RemotePlayer(this.game);
                    Object[] data = (Object[])message.body;
                    this.remotePlayer.setName((String)data[0]);
                    this.setTurn(((Byte)data[1]).byteValue());
                    // Passes the current state, 38 or 39, as the state to leave for 124.
                    GameLoop.transitionIfCurrent((short)124, GameLoop.state);
                    break;
                }
                case 4: {
                    // Types 4 and 12 lead to state 100 unless disconnect has already set
                    // STATE_FINISHED.
                    if (this.getState() == STATE_FINISHED) break;
                    this.cancelJobAndGoTo((short)100);
                    break;
                }
                case 12: {
                    if (this.getState() == STATE_FINISHED) break;
                    this.cancelJobAndGoTo((short)100);
                    break;
                }
                case 49: {
                    // retry until the transition is accepted
                    while (!GameLoop.transitionIfCurrent((short)286, GameLoop.state)) {
                    }
                    // break block32 leaves the switch just as a plain break would.
                    break block32;
                }
                // Type 5 is the restart request sent by GameAlert.showRestartRequest; it is
                // ignored once every ship on the opponent canvas is sunk. If advanceState turns
                // READY into DONE, the game goes to 86. WAITING goes to 86 only when the turn is
                // 2, trying to leave 81, then 80, then 117. BUSY waits below for the shot in
                // progress.
                case 5: {
                    if (this.game.getOpponentCanvas().allSunk()) break;
                    byte newState;
                    if ((newState = this.advanceState()) == STATE_DONE) {
                        this.cancelJobAndGoTo((short)86);
                        break;
                    }
                    if (newState == STATE_WAITING) {
                        if (this.getTurn() != 2) break;
                        if (!(GameLoop.transitionIfCurrent((short)86, (short)81) || GameLoop.transitionIfCurrent((short)86, (short)80))) {
                            GameLoop.transitionIfCurrent((short)86, (short)117);
                        }
                        this.setState(STATE_DONE);
                        break;
                    }
                    if (this.state != STATE_BUSY) break;
                    
                    // wait until the pending send has finished
                    while (this.getState() != STATE_READY) {
                        try {
                            // Polls every 20 ms and relies on another thread calling resetState to
                            // leave the loop.
                            Thread.sleep(20);
                        }
                        catch (Exception e) {
                        }
                    }
                    
                    // DONE is set after the move, so beginShot refuses further shots.
                    this.cancelJobAndGoTo((short)86);
                    this.setState(STATE_DONE);
                    break;
                }
                case 6: {
                	
                	byte connectionStatus;
                	
                    // Type 6 is the status reply sent by sendStatus: 0 moves 384 to 377, -1 moves
                    // it to 42 (showDeclined), and 1 moves it to 43 (showAgreed). This local
                    // variable hides the static connectionStatus.
                    if ((connectionStatus = ((Byte)message.body).byteValue()) == 0) {
                    	GameLoop.transitionIfCurrent((short)377, (short)384);
                        break;
                    }
                    if (connectionStatus == -1) {
                        GameLoop.transitionIfCurrent((short)42, (short)384);
                        break;
                    }
                    if (connectionStatus != 1) break;
                    GameLoop.transitionIfCurrent((short)43, (short)384);
                    break;
                }
                // Stores the type 10 body on the remote player for takePendingObject to collect.
                case 10: {
                    ((RemotePlayer)this.remotePlayer).setPendingObject(message.body);
                    break;
                }
                case 11: {
                    Boolean flag;
                    // Type 11 answers our restart request and is sent from GameAlert state 87:
                    // true leads to 82 and false to 84. The move is tried from 81 first and, if
                    // refused, from the current state.
                    if (flag = (Boolean)message.body) {
                        if (!GameLoop.transitionIfCurrent((short)82, (short)81)) {
                            GameLoop.transitionIfCurrent((short)82, GameLoop.state);
                        }
                        GameLoop.transitionIfCurrent((short)82, (short)81);
                        break;
                    }
                    if (!GameLoop.transitionIfCurrent((short)84, (short)81)) {
                        GameLoop.transitionIfCurrent((short)84, GameLoop.state);
                    }
                    GameLoop.transitionIfCurrent((short)84, (short)81);
                    break;
                }
                case 7: {
                    // The type 7 body is the peer's ship layout, which is loaded onto the remote
                    // board.
                    this.remotePlayer.getBoard().loadShips(message.body);
                    break;
                }
                case 8: {
                    ((RemotePlayer)this.remotePlayer).enqueue(message.body);
                    if (GameLoop.state == 117 || GameLoop.state == 113) {
                        if (this.checkPendingShot()) {
                            this.game.getCanvas().setPaused(false);
                            this.game.getDisplay().setCurrent(this.game.getCanvas());
                            if (GameLoop.transitionIfCurrent((short)73, (short)117)) break;
                            GameLoop.transitionIfCurrent((short)73, (short)113);
                        }
                    } else if (GameLoop.state == 77) {
                        GameLoop.transitionIfCurrent((short)73, (short)77);
                    }
                }
            }
        }
    }

    /**
     * Reports connectionStatus to the peer as a type 6 message, which the peer handles in state
     * 384. Any value other than -1 or 0 moves 46 to 54. -1 or 0 drops the remote player and moves
     * 46 to 389.
     */
    public final void sendStatus() {
        Message message = new Message((byte)6, new Byte(connectionStatus));
        this.transport.send(message);
        
        if (connectionStatus != -1 && connectionStatus != 0) {
            GameLoop.transitionIfCurrent((short)54, (short)46);
            return;
        }
        this.remotePlayer = null;
        GameLoop.transitionIfCurrent((short)389, (short)46);
    }

    public final void sendMessage(byte type, Object body) {
        Message message = new Message(type, body);
        this.transport.send(message);
    }

    /**
     * Setting FINISHED first makes onConnectionError and type 4 or 12 messages stop leading to
     * error states. After close3 the transport is null, so isClosed returns true.
     */
    public final void disconnect() {
        this.setState(STATE_FINISHED);
        if (this.transport != null) {
            this.transport.close3();
            this.transport = null;
        }
    }

    /**
     * Loops until the worker thread is idle, asking it to cancel and sleeping 100 ms between
     * checks. It holds the worker's monitor only while checking. Once the worker is idle, state
     * 253, or state 79 with the remote fleet all sunk, sends a type 4 message and stores false as
     * the remote pending object instead of changing state. Every other state moves to nextState.
     * Both special states need remotePlayer non-null.
     */
    public final void cancelJobAndGoTo(short nextState) {
        StateThread thread = this.game.getWorker();
        while (true) {
            synchronized (thread) {
                if (thread.isIdle()) {
                    // && binds tighter than ||, so the all-sunk check applies only to state 79.
                    if (GameLoop.state == 253 || GameLoop.state == 79 && this.remotePlayer.board.allSunk()) {
                        this.sendMessage((byte)4, null);
                        this.remotePlayer.setPendingObject(new Boolean(false));
                    } else {
                        GameLoop.transitionIfCurrent(nextState, GameLoop.state);
                    }
                    return;
                }
                thread.requestCancel();
            }
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * The score is the fleet's full weighted value minus the weighted counts from
     * countShipsByType, at 80, 50, 30 and 20 per type. Example: 1, 2, 3 and 4 ships give
     * 80+100+90+80 = 350, and counts {1, 1, 0, 2} then give 350-80-50-0-40 = 180.
     */
    public final void computeScore() {
        Player2 player = this.localPlayer;
        int totalValue = player.board.battleshipCount * 80 + player.board.cruiserCount * 50 + player.board.destroyerCount * 30 + player.board.submarineCount * 20;
        byte[] shipCounts = player.board.countShipsByType();
        int score = totalValue - shipCounts[0] * 80 - shipCounts[1] * 50 - shipCounts[2] * 30 - shipCounts[3] * 20;
        player.setScore(score);
    }

    public final boolean isClosed() {
    	
        if (this.transport == null)
            return true;
        
        return false;
    }

    private int parseVersion(String string) {
        int part = 0;
        versionBuffer.delete(0, versionBuffer.length());
        part = 0;
        while (part < 3) {
            int dotIndex = string.indexOf(".");
            int nextDot = string.substring(dotIndex + 1).indexOf(".");
            versionBuffer.append(string.substring(dotIndex + 1, dotIndex + 1 + nextDot));
            string = string.substring(nextDot + 1);
            ++part;
        }
        return Integer.parseInt(versionBuffer.toString());
    }
}
