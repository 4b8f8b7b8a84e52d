/*
 * Plays against the computer through the real screens. Each test starts a fresh MIDlet with
 * cleared record stores, drives it with Play's menu picks, commands and canvas keys, and checks
 * FleetBoard grids and GameLoop.state between steps. autoPlacedGame brings a captain's game to the
 * first shot, and find, shipAt, cells and shots read the grid. In the grid 0 is an empty cell and
 * 2 a miss. A value of 10 or more is an unhit ship cell whose tens digit is the ship type, and a
 * negative value is a hit holding minus the ship's id.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.velrerix.emu.EmuHarness;

/** The game against the computer, from the main menu, by commands and keys. */
public class GameTest {

    private SeaBattleMIDlet m;

    @Before
    public void begin() throws Exception {
        AiPlayer.timeLimit = 0; // the pause after each shot
        EmuHarness.init(EmuHarness.PHONE);
        // Cleared so that no record saved by an earlier test is read back by this one.
        EmuHarness.clearRecordStores();
        m = Play.start();
    }

    @After
    public void end() throws Exception {
        Play.stop(m);
    }

    @Test
    public void manualPlacementKeepsTheRules() throws Exception {
        // Rank 0 is the captain's fleet, and the computer's fleet is already placed when placement
        // starts.
        Play.newGame(m, 0);
        FleetBoard b = Play.game().localPlayer.getBoard();
        assertTrue(Play.game().remotePlayer instanceof AiPlayer);
        assertTrue("the computer placed its fleet", Play.game().remotePlayer.getBoard().allPlaced());
        Play.place(m, 4, 0, 0, false);
        Play.place(m, 3, 0, 5, false);
        Play.place(m, 3, 2, 0, false);
        // touching the 3-cell ship above at a corner: refused, the ship stays afloat
        Play.place(m, 2, 1, 4, false);
        // The refused ship stays floating in state 63 and already counts in ships, hence three set
        // down plus the floating one.
        assertEquals(63, GameLoop.state);
        assertEquals(3, b.ships.size() - 1);
        // DOWN moves the floating 2-cell ship to row 2, column 4, where column 3 keeps it apart
        // from the 3-cell ship at row 2, and FIRE sets it down.
        Play.keys(m, Play.DOWN, Play.FIRE);
        Play.state(60);
        // a vertical ship runs up from its cell
        Play.place(m, 2, 8, 9, true);
        // Set down at row 8, the ship covers rows 7 and 8 of column 9, and each of those cells
        // holds 21, with type 2 in the tens digit.
        assertEquals(21, b.grid[7][9]);
        assertEquals(21, b.grid[8][9]);
        Play.place(m, 2, 4, 0, false);
        // Places four 1-cell ships at columns 3, 5, 7 and 9 of row 4, one cell apart, and the last
        // one completes the fleet.
        for (int col = 3; col <= 9; col += 2) {
            Play.place(m, 1, 4, col, false);
        }
        assertTrue(b.allPlaced());
        GameMenuForm intro = Play.screen(m, 67, GameMenuForm.class);
        assertEquals("The battle begins!", ((StringItem) intro.get(intro.size() - 1)).getText());
        // 4 + 3 + 3 + 2 + 2 + 2 + 4 × 1 = 20 ship cells, none of them hit yet.
        assertEquals(20, cells(b));
        // The intro may lead to either state, so both are accepted.
        Play.anyState(68, 71);
    }

    @Test
    public void placementMenuPlacesResetsHelpsAndQuits() throws Exception {
        // Rank 2 gives the admiral's fleet.
        Play.newGame(m, 2);
        FleetBoard b = Play.game().localPlayer.getBoard();
        assertEquals("admiral: 5+3+1+1 ships", 10, b.battleshipCount + b.cruiserCount + b.destroyerCount + b.submarineCount);
        assertEquals(5, b.battleshipCount);
        Play.place(m, 4, 0, 0, false);
        Play.state(60);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 1); // reset
        Play.command(m, 104, "Yes");
        Play.state(60);
        assertEquals(0, b.ships.size());
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 2); // help
        Play.command(m, 91, "Back");
        // Automatic placement goes straight to state 66, and the expected 18 cells are counted
        // before any shot.
        Play.menu(m, 89, 0); // automatic
        Play.state(66);
        assertTrue(b.allPlaced());
        assertEquals(5 + 3 * 2 + 3 + 4, cells(b));
        Play.stop(m);

        // Quitting is checked on a second MIDlet. Afterwards Play.game() is null, either because
        // GameLoop.canvas is gone or because the loop holds no game.
        m = Play.start();
        Play.newGame(m, 0);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 3); // quit
        Play.command(m, 96, "Yes");
        Play.screen(m, 9, MenuScreen.class);
        assertEquals(null, Play.game());
    }

    @Test
    public void shotsAreMarkedAndTheComputerFiresBack() throws Exception {
        FleetBoard ai = autoPlacedGame();
        // A 1-cell ship sinks with its single hit, so its state is 4 right after the shot.
        int[] one = find(ai, 1);
        Play.fire(m, one[0], one[1]);
        Play.state(68);
        assertTrue("hit", ai.grid[one[0]][one[1]] < 0);
        assertEquals("sunk", 4, shipAt(ai, one).getState());
        assertFalse(ai.allSunk());
        // KEY5 leads from state 68 to 76, and a second press returns before the next shot is
        // aimed.
        Play.keys(m, Play.KEY5);
        Play.state(76);
        Play.keys(m, Play.KEY5);
        Play.state(68);
        FleetBoard own = Play.game().localPlayer.getBoard();
        int before = shots(own);
        int[] empty = find(ai, 0);
        // With timeLimit at 0, the computer's reply is already marked on the own board when state
        // 68 comes back.
        Play.fire(m, empty[0], empty[1]);
        Play.state(68);
        assertEquals("miss", 2, ai.grid[empty[0]][empty[1]]);
        assertTrue("the computer fired", shots(own) > before);
    }

    @Test
    public void aWinSavesTheScoreByNameAndPlaysAgain() throws Exception {
        GameLoop.linkClosed = true; // as a Bluetooth link that closed before leaves it
        FleetBoard ai = autoPlacedGame();
        // find(ai, 10) returns any unhit ship cell, so this loop fires until none is left; each
        // shot ends in 68, or in 79 after the last one.
        for (int[] cell = find(ai, 10); cell != null; cell = find(ai, 10)) {
            Play.fire(m, cell[0], cell[1]);
            Play.anyState(68, 79);
        }
        GameMenuForm f = Play.screen(m, 79, GameMenuForm.class);
        assertEquals("You won! Play again?", ((StringItem) f.get(f.size() - 1)).getText());
        assertNotNull("the winning tune", Play.gameLoop().winningPlayer);
        int score = Play.game().localPlayer.getScore();
        assertTrue(score > 0);
        Play.command(m, 79, "Yes");
        // Saving with an empty name leads to state 271, and its OK returns to the name entry in
        // 253.
        Play.command(m, 253, "Save"); // an empty name is refused
        Play.command(m, 271, "OK");
        Play.state(253);
        EmuHarness.type(m, "Ann");
        Play.command(m, 253, "Save");
        Play.screen(m, 53, MenuScreen.class); // play again: the rank list
        // The saved score equals the one taken at game end and is read from HighScoreStore's
        // statics.
        assertEquals(score, HighScoreStore.score);
        assertEquals("Ann", HighScoreStore.playerName);
    }

    @Test
    public void aLossEndsTheGame() throws Exception {
        FleetBoard ai = autoPlacedGame();
        // Firing only at empty cells never sinks a computer ship, so the loop ends when the
        // computer has sunk the whole fleet.
        while (GameLoop.state != 79) {
            int[] empty = find(ai, 0);
            Play.fire(m, empty[0], empty[1]);
            Play.anyState(68, 79);
        }
        GameMenuForm f = Play.screen(m, 79, GameMenuForm.class);
        assertEquals("You lost. Play again?", ((StringItem) f.get(f.size() - 1)).getText());
        assertTrue(Play.game().localPlayer.getBoard().allSunk());
        assertNotNull("the losing tune", Play.gameLoop().losingPlayer);
        Play.command(m, 79, "No");
        // assertSame checks that the main-menu list is the screen actually shown.
        assertSame(Play.screen(m, 9, MenuScreen.class), EmuHarness.current(m));
    }

    /** A new captain's game with the fleet placed automatically, on the player's turn. */
    private FleetBoard autoPlacedGame() throws Exception {
        Play.newGame(m, 0);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 0);
        // OK on the intro in state 67 opens the battle in state 68, ready for the player's shot.
        Play.command(m, 67, "OK");
        Play.state(68);
        return Play.game().remotePlayer.getBoard();
    }

    /** The first cell holding a ship of the type (1 to 4), or an empty cell for 0. */
    private static int[] find(FleetBoard b, int type) {
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                int v = b.grid[r][c];
                // Type 10 matches any unhit ship cell, other types compare with the tens digit,
                // and 0 matches an empty cell; the search is row-major, so (0, 0) is tried first.
                if (type == 0 ? v == 0 : (type == 10 ? v >= 10 : v / 10 == type)) {
                    return new int[] { r, c };
                }
            }
        }
        // Returns null when nothing matches, which is what ends the loop in
        // aWinSavesTheScoreByNameAndPlaysAgain.
        return null;
    }

    private static Ship shipAt(FleetBoard b, int[] cell) {
        for (Object o : b.ships) {
            // Works only on a cell that has been hit, whose value is minus the ship's id.
            if (((Ship) o).shipId == -b.grid[cell[0]][cell[1]]) {
                return (Ship) o;
            }
        }
        return null;
    }

    private static int cells(FleetBoard b) {
        int n = 0;
        for (byte[] row : b.grid) {
            for (byte v : row) {
                // Counts only unhit ship cells, so the count equals the fleet's size only before
                // any shot.
                n += v >= 10 ? 1 : 0;
            }
        }
        return n;
    }

    private static int shots(FleetBoard b) {
        int n = 0;
        for (byte[] row : b.grid) {
            for (byte v : row) {
                // Adds misses (2) and hits (negative values), giving every cell fired at.
                n += v == 2 || v < 0 ? 1 : 0;
            }
        }
        return n;
    }
}
