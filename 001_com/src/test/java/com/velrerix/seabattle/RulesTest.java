/*
 * Checks the board and player logic directly, without keys. The MIDlet is started once for the
 * class only to supply a running GameLoop and its worker. Before each test, a new GameState with
 * an AiPlayer opponent is set on that loop and both players are reset. put adds a ship to the
 * local board at a cell and alignment (0 runs along a row, 1 runs up a column) without marking it,
 * and aim moves a board's cursor so that receiveShot and chooseTarget act on that cell.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on: where ships may stand, hits and sinkings, the score and the computer's aim. */
public class RulesTest {

    private static SeaBattleMIDlet m;
    private GameState game;
    private FleetBoard board;

    @BeforeClass
    public static void startMidlet() throws Exception {
        m = Play.start();
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        Play.stop(m);
    }

    @Before
    public void captainsGame() {
        game = new GameState(Play.gameLoop());
        Play.gameLoop().setGameState(game);
        game.setSelected((byte) 0);
        game.remotePlayer = new AiPlayer(Play.gameLoop());
        game.localPlayer.reset();
        game.remotePlayer.reset();
        board = game.localPlayer.getBoard();
    }

    private Ship put(int type, int row, int col, int alignment) {
        Ship s = board.addShip((byte) type);
        // Positions are x and y, converted from row and column with FleetBoard's helpers.
        s.setPosition(FleetBoard.columnToX((byte) col), FleetBoard.rowToY((byte) row));
        s.alignment = (byte) alignment;
        return s;
    }

    private void aim(FleetBoard b, int row, int col) {
        b.cursorX = FleetBoard.columnToX((byte) col);
        b.cursorY = FleetBoard.rowToY((byte) row);
    }

    @Test
    public void shipsStayOnTheBoardAndNeverTouch() {
        // Row 5, columns 3 to 6: every case below is measured against this ship.
        Ship four = put(4, 5, 3, 0);
        assertTrue(board.isFitting(four));
        board.markShip(four);
        assertFalse("off the board", board.isFitting(put(3, 0, 8, 0)));
        // A 3-cell ship running up from row 1 would need row -1.
        assertFalse("runs up off the board", board.isFitting(put(3, 1, 0, 1)));
        assertFalse("overlaps", board.isFitting(put(2, 5, 5, 1)));
        // Column 7 is beside the ship's last cell (5, 6), and (4, 2) is diagonal to its first cell
        // (5, 3), while (3, 2) leaves row 4 empty between them.
        assertFalse("touches a side", board.isFitting(put(1, 5, 7, 0)));
        assertFalse("touches a corner", board.isFitting(put(1, 4, 2, 0)));
        assertTrue("one cell apart", board.isFitting(put(1, 3, 2, 0)));
        // After the 4-cell ship put above, no more ships of that type may be placed, while 1-cell
        // ships still can.
        assertFalse("a fifth 4-cell ship", board.canPlaceType((byte) 4));
        assertTrue(board.canPlaceType((byte) 1));
    }

    @Test
    public void aFleetSentOverTheLinkIsCheckedAsItIsLoaded() {
        board.markShip(put(4, 5, 3, 0));
        board.markShip(put(1, 0, 0, 0));
        FleetBoard theirs = game.remotePlayer.getBoard();
        // The serialized fleet is rebuilt on the opponent's board, where the 4-cell ship's last
        // cell, (5, 6), holds 40.
        theirs.loadShips(board.serialize());
        assertEquals(2, theirs.ships.size());
        assertEquals(40, theirs.grid[5][6]);
        assertTrue(game.remotePlayer.isFinished());
        // a touching ship ends the load where it stands
        game.remotePlayer.reset();
        // The new 2-cell ship at row 4, columns 7 and 8, touches (5, 6) at a corner, so loading
        // stops before it and only the first two ships stay.
        board.markShip(put(2, 4, 7, 0));
        theirs.loadShips(board.serialize());
        assertEquals(2, theirs.ships.size());
        assertEquals(0, theirs.grid[4][7]);
    }

    @Test
    public void hitsSinkShipsAndTheLastSinkingDecidesTheGame() {
        // The opponent's board is placed automatically, and then each of its 100 cells is shot in
        // row-major order.
        game.remotePlayer.getBoard().autoPlace(GameLoop.worker, (byte) 3);
        FleetBoard ai = game.remotePlayer.getBoard();
        int cells = 0;
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                aim(ai, r, c);
                boolean ship = ai.grid[r][c] >= 10;
                assertTrue(ai.cursorOnEmptyCell());
                assertEquals(ship, game.remotePlayer.receiveShot());
                assertTrue(ship ? ai.grid[r][c] < 0 : ai.grid[r][c] == 2);
                assertFalse("shot at once", ai.cursorOnEmptyCell());
                cells += ship ? 1 : 0;
                // allSunk becomes true exactly when the 20th ship cell is hit, and not before.
                assertEquals(cells == 20, ai.allSunk());
            }
        }
        for (Object o : ai.ships) {
            assertEquals("sunk", 4, ((Ship) o).getState());
        }
    }

    @Test
    public void theScoreIsTheValueOfTheShipsLeftAfloat() {
        board.markShip(put(1, 0, 0, 0));
        board.markShip(put(4, 2, 0, 0));
        board.setupFleet((byte) 0);
        aim(board, 0, 0);
        game.localPlayer.receiveShot();
        game.computeScore();
        // A 1-cell and a 4-cell ship are marked before setupFleet(0), and the shot at (0, 0) sinks
        // the 1-cell ship; the expected 470 is 320 + 150 + 60 + 20 − 80.
        assertEquals(4 * 80 + 3 * 50 + 2 * 30 + 20 - 80, game.localPlayer.getScore());
    }

    @Test
    public void theComputerFollowsAHitUntilTheShipSinks() {
        board.markShip(put(4, 5, 3, 0));
        // The opening hit at (5, 4) lies inside the ship, so unhit cells of it remain on both
        // sides.
        aim(board, 5, 4);
        game.localPlayer.receiveShot();
        Ship four = (Ship) board.ships.elementAt(0);
        // Allows at most 20 follow-up shots, and each one must land on a cell not shot before,
        // within rows 4 to 6 and columns 2 to 7 around the ship.
        for (int shot = 0; shot < 20 && four.getState() != 4; shot++) {
            ((AiPlayer) game.remotePlayer).chooseTarget(GameLoop.worker);
            int row = FleetBoard.toRow(board.cursorY), col = FleetBoard.toColumn(board.cursorX);
            assertTrue("next to the ship's line: " + row + "," + col, row >= 4 && row <= 6 && col >= 2 && col <= 7);
            assertTrue(board.cursorOnEmptyCell());
            game.localPlayer.receiveShot();
        }
        assertEquals("sunk", 4, four.getState());
    }
}
