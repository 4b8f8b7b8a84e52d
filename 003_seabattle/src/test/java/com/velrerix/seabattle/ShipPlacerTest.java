/*
 * Checks ShipPlacer's computer fleet for each of three ranks, and its bounds and neighbour rules
 * for player ships. The fleet test rebuilds the board from ShipPlacer.cpuShips into its own owner
 * grid and compares that grid with cpuBoard.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShipPlacerTest {

    /**
     * The computer's fleet of each rank: its ship mix, inside the board, no two ships touching,
     * not even at a corner, and the board holds exactly the ships' cells. It is always found.
     */
    @Test(timeout = 20000)
    public void theComputersFleetIsLegal() {
        // mix[k][len-1] is the count of ships of length len for that rank. For 'r' that is four
        // 1s, three 2s, two 3s and one 4; each row sums to the ten ships in cpuShips.
        int[][] mix = {{4, 3, 2, 1}, {4, 4, 1, 1}, {5, 3, 1, 1}};
        char[] ranks = {'r', 'n', 'e'};
        for (int k = 0; k < 3; k++) {
            // setupBoards runs 300 times per rank, so a fleet that fails only now and then still
            // has a chance to show; the timeout catches a search that never ends.
            for (int game = 0; game < 300; game++) {
                new ShipPlacer().setupBoards(ranks[k]);
                int[] lengths = new int[5];
                int[][] owner = new int[10][10];
                for (int i = 0; i < 10; i++) {
                    byte[] s = ShipPlacer.cpuShips[i];
                    lengths[s[3]]++;
                    for (int j = 0; j < s[3]; j++) {
                        // Each cpuShips entry is read as row, col, direction and length. Direction
                        // 1 steps down the rows and 0 steps across the columns.
                        int r = s[0] + (s[2] == 1 ? j : 0), c = s[1] + (s[2] == 0 ? j : 0);
                        assertTrue(r < 10 && c < 10);
                        for (int dr = -1; dr <= 1; dr++) {
                            for (int dc = -1; dc <= 1; dc++) {
                                int rr = r + dr, cc = c + dc;
                                if (rr >= 0 && rr < 10 && cc >= 0 && cc < 10) {
                                    // Owners are stored as i+1, so 0 means water. Any cell of
                                    // another ship in the 3x3 block around this cell, diagonals
                                    // included, fails the check.
                                    assertTrue("ships touch", owner[rr][cc] == 0 || owner[rr][cc] == i + 1);
                                }
                            }
                        }
                        // The cell is marked only after its neighbours are checked, so this ship's
                        // own earlier cells pass as i+1.
                        owner[r][c] = i + 1;
                    }
                }
                for (int len = 1; len <= 4; len++) {
                    assertEquals(mix[k][len - 1], lengths[len]);
                }
                for (int r = 0; r < 10; r++) {
                    for (int c = 0; c < 10; c++) {
                        // cpuBoard must hold 1 exactly at the ship cells and 0 everywhere else.
                        assertEquals(owner[r][c] > 0 ? 1 : 0, ShipPlacer.cpuBoard[r][c]);
                    }
                }
            }
        }
    }

    /** The placement rules the player's ships are checked with: the board's edge and the margin. */
    @Test
    public void boundsAndNeighbours() {
        ShipPlacer b = new ShipPlacer();
        b.clearBoards(ShipPlacer.playerBoard, ShipPlacer.playerShips);
        // A horizontal 4-ship at column 6 ends at column 9 and fits; at column 7 it would reach
        // column 10. A vertical 3-ship likewise fits from row 7 but not from row 8.
        assertFalse(b.isOutOfBounds(0, 6, 0, 4));
        assertTrue(b.isOutOfBounds(0, 7, 0, 4));
        assertFalse(b.isOutOfBounds(7, 9, 1, 3));
        assertTrue(b.isOutOfBounds(8, 9, 1, 3));
        b.markShip(4, 4, 0, 2, 1);
        // The ship covers 4,4 and 4,5. Cell 5,6 touches 4,5 at a corner, and the vertical ship at
        // 2,3 to 3,3 touches 4,4 at a corner. A one-cell ship at 2,3 and the run 4,7 to 4,9 both
        // keep a gap.
        assertTrue(b.hasNeighbourShip(5, 6, 0, 1, 1));
        assertTrue(b.hasNeighbourShip(2, 3, 1, 2, 1));
        assertFalse(b.hasNeighbourShip(2, 3, 1, 1, 1));
        assertFalse(b.hasNeighbourShip(4, 7, 0, 3, 1));
    }
}
