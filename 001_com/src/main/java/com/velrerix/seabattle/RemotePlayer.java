/*
 * The opponent's side of a match: the constructor resets it so it is ready to play, and each shot
 * is copied to the peer.
 */
package com.velrerix.seabattle;

public final class RemotePlayer
extends Player2 {
    public RemotePlayer(GameLoop gameLoop) {
        super(gameLoop);
        this.reset();
    }

    /**
     * Sends the cursor cell as a type 8 {x, y} message before firing locally; the peer's GameState
     * queues it for checkPendingShot.
     */
    public final boolean receiveShot() {
        Integer x = new Integer(this.board.cursorX);
        Integer y = new Integer(this.board.cursorY);
        Object[] shot = new Object[]{x, y};
        this.game.getGameState().sendMessage((byte)8, shot);
        return this.board.fireAtCursor();
    }
}
