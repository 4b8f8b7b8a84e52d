/*
 * Holds per-player match data: name, score, fleet board, a queue of incoming shots and a single
 * pending-object slot. reset() clears all of it, creates the board on first use and sets up the
 * fleet chosen in GameState, so the board is reused across restarts.
 */
package com.velrerix.seabattle;

import java.util.Vector;

public class Player2 {
    
	protected String name;
	protected int score;
    protected FleetBoard board;
    protected GameLoop game;
    private Object pendingObject;
    /**
     * FIFO of shots: enqueue appends, peek reads the oldest and dequeue removes it. On an empty
     * queue, peek returns null and dequeue does nothing.
     */
    private Vector queue = new Vector();
	protected boolean finished;

    public Player2(GameLoop gameLoop) {
        this.game = gameLoop;
    }

    public final void reset() {
        this.name = null;
        this.score = 0;
        this.queue.removeAllElements();
        this.finished = false;
        if (this.board == null) {
            this.board = new FleetBoard(this.game);
        }
        this.board.reset(true);
        // Needs game.getGameState() to be non-null. GameState.reset sets the selection to -1 just
        // before calling this.
        this.board.setupFleet(this.game.getGameState().getSelected());
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void enqueue(Object object) {
        this.queue.addElement(object);
    }

    public final void dequeue() {
        if (this.queue.size() > 0) {
            this.queue.removeElementAt(0);
        }
    }

    public final Object peek() {
        if (this.queue.size() > 0) {
            return this.queue.firstElement();
        }
        return null;
    }

    public final String getName() {
        return this.name;
    }

    public final int getScore() {
        return this.score;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final FleetBoard getBoard() {
        return this.board;
    }

    public final void markFinished() {
        this.finished = true;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Fires at the board's cursor. RemotePlayer overrides this to send the cell to the peer first.
     */
    public boolean receiveShot() {
        return this.board.fireAtCursor();
    }

    public final void setPendingObject(Object object) {
        this.pendingObject = object;
    }

    /**
     * Returns the slot's content once and leaves the slot empty; returns null when nothing is
     * pending.
     */
    public final Object takePendingObject() {
        Object object = this.pendingObject;
        if (this.pendingObject != null) {
            this.pendingObject = null;
        }
        return object;
    }
}
