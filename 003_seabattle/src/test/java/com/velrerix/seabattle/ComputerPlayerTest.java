package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComputerPlayerTest {

    /** A legal fleet of the rank on the player's board, as ShipPlacer lays out the computer's. */
    static void playerFleet(char rank) {
        new ShipPlacer().setupBoards(rank);
        for (int i = 0; i < 10; i++) {
            System.arraycopy(ShipPlacer.cpuBoard[i], 0, ShipPlacer.playerBoard[i], 0, 10);
            System.arraycopy(ShipPlacer.cpuShips[i], 0, ShipPlacer.playerShips[i], 0, 5);
        }
    }

    static int fired() {
        int n = 0;
        for (byte[] row : ShipPlacer.playerBoard) {
            for (byte c : row) {
                n += c >= 2 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Each game the computer sinks the whole fleet, one new cell per shot, in at most 100 shots,
     * also when the game before ended while it was hunting a wounded ship.
     */
    @Test
    public void sinksEveryFleetOneShotPerTurn() {
        for (char rank : new char[] {'r', 'n', 'e'}) {
            ComputerPlayer.difficulty = rank;
            for (int game = 0; game < 200; game++) {
                playerFleet(rank);
                ComputerPlayer.shipsSunk = 0;
                ComputerPlayer unfinished = new ComputerPlayer();
                for (int turn = 0; turn < 20 + game % 40 && ComputerPlayer.shipsSunk < 10; turn++) {
                    unfinished.playTurn();
                }
                playerFleet(rank);
                ComputerPlayer.shipsSunk = 0;
                ComputerPlayer cpu = new ComputerPlayer();
                int turns = 0;
                while (ComputerPlayer.shipsSunk < 10) {
                    int before = fired();
                    cpu.playTurn();
                    assertEquals("one new cell per shot", before + 1, fired());
                    assertTrue(++turns <= 100);
                }
            }
        }
    }
}
