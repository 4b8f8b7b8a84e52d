/*
 * Checks the board, shot and aiming rules by calling ShipBoard, Ship and ShipPlacer directly
 * instead of pressing keys. setUp starts the MIDlet only for its engine. It then builds a
 * captain-rank controller with a computer opponent, installs it in the engine and resets both
 * boards, so every test starts from empty boards. The ship and aim helpers turn a row and column
 * into the pixel positions the board works with.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the game rests on: where a ship may lie, what a shot does, how the computer aims. */
public class RulesTest {

    private SeaBattleMIDlet m;
    private GameController game;

    @Before
    public void setUp() throws Exception {
        m = Play.start();
        game = new GameController(Play.engine(m));
        game.setRank((byte) 0);
        game.setRemotePlayer(new ShipPlacer(Play.engine(m)));
        Play.engine(m).setController(game);
        game.localPlayer.reset();
        game.remotePlayer.reset();
    }

    @After
    public void tearDown() throws Exception {
        Play.stop(m);
    }

    /**
     * Creates a ship of the given type and sets its anchor and alignment (1 is vertical) without
     * committing it, so canPlaceShip judges it alone.
     */
    private static Ship ship(ShipBoard b, int type, int row, int col, boolean vertical) {
        Ship s = b.createShip((byte) type);
        s.setPosition(ShipBoard.columnToX((byte) col), ShipBoard.rowToY((byte) row));
        s.setAlignment((byte) (vertical ? 1 : 0));
        return s;
    }

    private static void aim(ShipBoard b, int row, int col) {
        b.cursorY = ShipBoard.rowToY((byte) row);
        b.cursorX = ShipBoard.columnToX((byte) col);
    }

    @Test
    public void shipsStayOnTheBoardAndNeverTouch() throws Exception {
        ShipBoard b = game.localPlayer.getBoard();
        // The three-cell ship covers row 5, columns 5 to 7.
        Ship first = ship(b, 3, 5, 5, false);
        assertTrue(b.canPlaceShip(first));
        b.commitShip(first);
        // Row 4, column 6 lies above the ship, and row 6, column 8 meets its end at a corner. A
        // two-cell ship from column 3 ends at column 4, next to column 5, while a ship at column 9
        // leaves column 8 empty.
        assertFalse("side", b.canPlaceShip(ship(b, 1, 4, 6, false)));
        assertFalse("corner", b.canPlaceShip(ship(b, 1, 6, 8, false)));
        assertFalse("end to end", b.canPlaceShip(ship(b, 2, 5, 3, false)));
        assertTrue("one cell between", b.canPlaceShip(ship(b, 1, 5, 9, false)));
        // A four-cell ship from column 7 would need columns 7 to 10. Set vertically from row 2 it
        // would need rows 2 to -1, but from row 3 it needs rows 3 to 0.
        assertFalse("past the right edge", b.canPlaceShip(ship(b, 4, 0, 7, false)));
        assertFalse("vertical ships run up from their anchor", b.canPlaceShip(ship(b, 4, 2, 0, true)));
        assertTrue(b.canPlaceShip(ship(b, 4, 3, 0, true)));
        // a long ship at the top row cannot be turned upright
        Ship top = ship(b, 4, 0, 0, false);
        // The ship is put in state 2, as a floating ship is during placement, before rotateShips
        // is tried.
        top.setState((byte) 2);
        b.rotateShips();
        assertEquals(0, top.getAlignment());
    }

    @Test
    public void shotsMarkMissesAndHitsAndTheLastHitSinksTheFleet() throws Exception {
        ShipBoard b = game.remotePlayer.getBoard();
        // a fleet of one ship of two cells (an unknown rank keeps the counts)
        b.oneCellShips = 0;
        b.twoCellShips = 1;
        b.threeCellShips = 0;
        b.fourCellShips = 0;
        b.setDifficulty((byte) 9);
        Ship two = ship(b, 2, 0, 0, false);
        b.commitShip(two);
        // A shot at open water returns false and marks the cell 2, after which the cursor cell no
        // longer counts as free.
        aim(b, 5, 5);
        assertFalse(game.remotePlayer.takeShot());
        assertEquals(2, b.grid[5][5]);
        assertFalse(b.isCursorCellFree());
        aim(b, 0, 1);
        // The first hit leaves the ship in state 5. The second hit, on its other cell, sinks it
        // (state 4) and with it the one-ship fleet.
        assertTrue(game.remotePlayer.takeShot());
        assertEquals(5, two.getState());
        assertFalse(b.allSunk());
        aim(b, 0, 0);
        assertTrue(game.remotePlayer.takeShot());
        assertEquals(4, two.getState());
        assertTrue(b.allSunk());
    }

    @Test
    public void theScoreIsTheWorthOfTheOwnShipsAfloat() throws Exception {
        ShipBoard b = game.localPlayer.getBoard();
        // At difficulty 0 the full fleet is worth 320 + 150 + 60 + 20 = 550.
        b.setDifficulty((byte) 0);
        game.refreshScore();
        assertEquals(4 * 80 + 3 * 50 + 2 * 30 + 20, game.localPlayer.score);
        Ship big = ship(b, 4, 9, 0, false);
        b.commitShip(big);
        // Sinking the committed four-cell and one-cell ships takes 100 off, leaving 450.
        big.setState((byte) 4);
        Ship small = ship(b, 1, 0, 9, false);
        b.commitShip(small);
        small.setState((byte) 4);
        game.refreshScore();
        assertEquals(4 * 80 + 3 * 50 + 2 * 30 + 20 - 20 - 80, game.localPlayer.score);
    }

    @Test
    public void theComputerFiresNextToAWoundedShip() throws Exception {
        ShipBoard own = game.localPlayer.getBoard();
        // The ship covers row 4, columns 4 to 6, so the shot at column 5 wounds it without sinking
        // it.
        Ship s = ship(own, 3, 4, 4, false);
        own.commitShip(s);
        aim(own, 4, 5);
        assertTrue(game.localPlayer.takeShot());
        ShipPlacer computer = (ShipPlacer) game.remotePlayer;
        // After each of twenty autoAim calls, the cursor must sit next to the hit at (4, 5): the
        // row and column differences must sum to 1.
        for (int i = 0; i < 20; i++) {
            computer.autoAim(GameEngine.worker);
            int row = ShipBoard.rowFromY(own.cursorY);
            int col = ShipBoard.colFromX(own.cursorX);
            assertEquals(1, Math.abs(row - 4) + Math.abs(col - 5));
        }
    }
}
