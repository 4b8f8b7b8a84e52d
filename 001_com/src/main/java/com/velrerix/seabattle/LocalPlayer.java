/*
 * Player2 with no added behavior; unlike RemotePlayer, its constructor does not reset.
 */
package com.velrerix.seabattle;

public final class LocalPlayer
extends Player2 {
    public LocalPlayer(GameLoop gameLoop) {
        super(gameLoop);
    }
}
