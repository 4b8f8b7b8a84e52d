/*
 * Pauses and resumes the MIDlet through MIDletBridge in the middle of ship placement, then checks
 * that the same canvas, the placed count and the key-driven placement all carry on.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class PauseTest {

    /** A pause (a call, the phone's own menu) and the return keep the round: same board, keys work. */
    @Test
    public void pauseAndResumeKeepTheRound() throws Exception {
        Phone p = Phone.start();
        try {
            p.newGame(2);
            GameCanvas canvas = p.canvas();
            p.place(4, 0, 0, false);
            MIDletBridge.getMIDletAccess(p.m).pauseApp();
            assertEquals(false, GameCanvas.shown);
            MIDletBridge.getMIDletAccess(p.m).startApp();
            assertSame(canvas, p.canvas());
            assertEquals(1, p.canvasInt("shipsPlaced"));
            p.place(3, 2, 0, false);
            // Worked cells: the 4-ship at 0,0 covers [0][0] to [0][3], and the 3-ship at 2,0
            // covers [2][0] to [2][2].
            assertEquals(1, ShipPlacer.playerBoard[2][2]);
            assertEquals(1, ShipPlacer.playerBoard[0][3]);
        } finally {
            p.exit();
        }
    }
}
