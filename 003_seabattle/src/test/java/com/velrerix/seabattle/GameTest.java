/*
 * Plays rounds against the computer through the Phone helper and checks the static boards and
 * counters in ShipPlacer, GameCanvas and ComputerPlayer. Ships are placed by cursor keys, shots
 * fired with fireAt, and end-of-game questions read from the canvas's message form. Because that
 * state is static and shared across rounds, assertFreshRound checks it is reset, and one test
 * counts the threads running GameCanvas.run to catch a second game loop.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class GameTest {

    /**
     * Counts the cells equal to value on a 10x10 board, such as 0 for water.
     */
    static int count(byte[][] board, int value) {
        int n = 0;
        for (byte[] row : board) {
            for (byte c : row) {
                n += c == value ? 1 : 0;
            }
        }
        return n;
    }

    /** A new round: the player's board empty, all counters at zero, the other side's board with its cells. */
    static void assertFreshRound(Phone p, int enemyShipCells) {
        // All 100 cells at 0 means no ship of the player's is on the board.
        assertEquals(100, count(ShipPlacer.playerBoard, 0));
        assertEquals(0, p.canvasInt("shipsPlaced"));
        assertEquals(0, p.canvasInt("enemyShipsSunk"));
        assertEquals(0, ComputerPlayer.shipsSunk);
        // Read by ship length, this is four 1-cell, three 2-cell, two 3-cell and one 4-cell ship:
        // ten ships and 4 + 6 + 6 + 4 = 20 cells, the count checked on the computer's board.
        assertArrayEquals(new byte[] {0, 4, 3, 2, 1, 0}, GameCanvas.shipCounts);
        assertEquals(enemyShipCells, count(ShipPlacer.cpuBoard, 1));
    }

    /**
     * Captain rank: the ships are placed by the keys (a ship stops at the edge, one touching another
     * is refused, one turned upright), a miss gives the computer its turn, sinking all ten ships
     * wins, and "Yes" starts a new round from an empty board.
     */
    @Test
    public void winAgainstTheComputerAndPlayOn() throws Exception {
        Phone p = Phone.start();
        try {
            p.newGame(0);
            p.takeShip(4);
            // Eight presses to the right from column 0: the 4-cell ship stops at column 6, as 6 +
            // 4 reaches the edge, so the wait is skipped for presses that can't move it.
            for (int i = 0; i < 8; i++) {
                int c = Phone.cursorCol();
                p.key(Phone.RIGHT);
                if (c < 6) {
                    p.waitFor("moved", () -> Phone.cursorCol() == c + 1);
                }
            }
            p.key(Phone.DOWN);
            p.waitFor("moved down", () -> Phone.cursorRow() == 1);
            assertEquals(6, Phone.cursorCol());
            p.key(Phone.UP);
            p.waitFor("moved up", () -> Phone.cursorRow() == 0);
            p.key(Phone.FIRE);
            p.waitFor("placed", () -> p.canvasInt("shipsPlaced") == 1 && p.canvasFlag("choosingShip"));
            p.takeShip(3);
            p.moveShip(1, 4);
            p.key(Phone.FIRE);
            // The 3-cell ship at row 1, column 4 would touch the first ship, so the fire is
            // refused and the ship moves down a row first.
            p.key(Phone.DOWN);
            p.waitFor("moved down", () -> Phone.cursorRow() == 2);
            assertEquals("a ship touching another is refused", 1, p.canvasInt("shipsPlaced"));
            p.key(Phone.FIRE);
            p.waitFor("placed", () -> p.canvasInt("shipsPlaced") == 2 && p.canvasFlag("choosingShip"));
            int[][] rest = {{3, 0, 0}, {2, 4, 0}, {2, 4, 3}, {2, 6, 0}, {1, 4, 6}, {1, 4, 8}, {1, 6, 4}, {1, 6, 6}};
            for (int[] s : rest) {
                // Only the 2-cell ship at row 6, column 0 is turned upright, which puts a ship
                // cell at row 7, column 0.
                p.place(s[0], s[1], s[2], s[0] == 2 && s[1] == 6);
            }
            assertEquals(1, ShipPlacer.playerBoard[7][0]);

            // Finds the first water cell in the computer's row 0 so the first shot misses on
            // purpose.
            int water = 0;
            while (ShipPlacer.cpuBoard[0][water] != 0) {
                water++;
            }
            p.fireAt(0, water);
            // A 2 or 3 appearing on the player's board shows the computer has taken its turn after
            // the miss.
            p.waitFor("the computer's turn", () -> count(ShipPlacer.playerBoard, 2) + count(ShipPlacer.playerBoard, 3) > 0);
            for (int r = 0; r < 10; r++) {
                for (int c = 0; c < 10; c++) {
                    if (ShipPlacer.cpuBoard[r][c] == 1) {
                        p.fireAt(r, c);
                    }
                }
            }
            p.waitScreen(p.canvas().messageForm);
            assertEquals("You won! Play again?", p.formText());
            assertEquals(10, p.canvasInt("enemyShipsSunk"));
            p.command("Yes");
            p.waitForPlacement();
            // Yes lays a new computer fleet of 20 cells while the player's board starts empty.
            assertFreshRound(p, 20);
        } finally {
            p.exit();
        }
    }

    /**
     * The computer sinks the last ship: the loss, and "No" goes back to the main menu. With music
     * on, the miss plays its sound.
     */
    @Test
    public void lossAgainstTheComputer() throws Exception {
        Phone p = Phone.start();
        try {
            // The music flag is static; finally resets it so other tests run without sound.
            GameMidlet.musicEnabled = true;
            p.newGame(1);
            p.placeFleet(new int[][] {{4, 0, 0}, {3, 0, 5}, {2, 2, 0}, {2, 2, 3}, {2, 2, 6}, {2, 4, 0},
                    {1, 4, 3}, {1, 4, 5}, {1, 4, 7}, {1, 6, 0}});
            // the computer has found all but the last ship
            for (int i = 0; i < 9; i++) {
                // All nine ships lie along rows, so each is marked 4 from its start column for its
                // length, read from indexes 0, 1 and 3; index 4 is then set to 1.
                byte[] s = ShipPlacer.playerShips[i];
                for (int j = 0; j < s[3]; j++) {
                    ShipPlacer.playerBoard[s[0]][s[1] + j] = 4;
                }
                s[4] = 1;
            }
            // Every other empty cell becomes 2, leaving only the tenth ship's cell for the
            // computer to find.
            for (byte[] row : ShipPlacer.playerBoard) {
                for (int c = 0; c < 10; c++) {
                    row[c] = row[c] == 0 ? 2 : row[c];
                }
            }
            // Nine sunk, so sinking the last ship ends the game.
            ComputerPlayer.shipsSunk = 9;
            int water = 0;
            // A miss in row 9 hands the computer the turn on which it sinks the last ship.
            while (ShipPlacer.cpuBoard[9][water] != 0) {
                water++;
            }
            p.fireAt(9, water);
            p.waitScreen(p.canvas().messageForm);
            assertEquals("You lost! Play again?", p.formText());
            assertNotNull(Phone.get(p.m, "splashPlayer"));
            // The tenth ship, one cell at row 6, column 0, ends marked 4 like the other nine.
            assertEquals(4, ShipPlacer.playerBoard[6][0]);
            p.command("No");
            p.waitScreen(p.m.mainMenu);
        } finally {
            GameMidlet.musicEnabled = false;
            p.exit();
        }
    }

    static void menu(Phone p, String row) throws Exception {
        p.key(Phone.MENU);
        // The menu key opens the canvas's menu list; the row is picked by its text, and a missing
        // row fails the test.
        p.waitScreen((List) Phone.get(p.canvas(), "menuList"));
        List l = (List) p.current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(row)) {
                p.select(i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /**
     * The menu key: while placing, help and reset; in battle, continue, help, restart (a new round
     * from an empty board) and quit (asked first) back to the main menu.
     */
    @Test
    public void theInGameMenu() throws Exception {
        Phone p = Phone.start();
        try {
            p.newGame(0);
            p.place(4, 0, 0, false);
            p.place(1, 2, 0, false);
            menu(p, "Help");
            p.waitFor("placement help", () -> p.formText().startsWith("Up and down pick a ship type"));
            p.command("OK");
            p.waitScreen(p.canvas());
            // The red key asks before quitting, and No returns to the canvas.
            p.key(Phone.RED);
            p.waitFor("the question", () -> p.formText().equals("Do you want to quit the game?"));
            p.command("No");
            p.waitScreen(p.canvas());
            menu(p, "Reset");
            p.waitForPlacement();
            assertEquals(100, count(ShipPlacer.playerBoard, 0));
            // Reset removes the two ships placed and restores the full set of ships to place.
            assertArrayEquals(new byte[] {0, 4, 3, 2, 1, 0}, GameCanvas.shipCounts);

            p.placeFleet();
            p.fireAt(0, 0);
            menu(p, "Continue");
            p.waitScreen(p.canvas());
            menu(p, "Help");
            p.waitFor("battle help", () -> p.formText().startsWith("Move the aim"));
            // The command with an empty label also closes the help.
            p.command("");
            p.waitScreen(p.canvas());
            menu(p, "Restart");
            p.waitForPlacement();
            assertFreshRound(p, 20);
            menu(p, "Quit");
            p.waitFor("the question", () -> p.formText().equals("Do you want to quit the game?"));
            p.command("No");
            p.waitScreen(p.canvas());
            menu(p, "Quit");
            p.waitFor("the question", () -> p.formText().startsWith("Do you want to quit"));
            p.command("Yes");
            p.waitScreen(p.m.mainMenu);
        } finally {
            p.exit();
        }
    }

    static int gameLoops() {
        int n = 0;
        for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
            // Counts the threads whose stack passes through GameCanvas.run.
            n += java.util.Arrays.toString(s).contains("GameCanvas.run") ? 1 : 0;
        }
        return n;
    }

    /** The restart both players agreed to starts from an empty board, and one game loop runs on. */
    @Test
    public void anAgreedRestartClearsTheFleetAndKeepsOneGameLoop() throws Exception {
        Phone p = Phone.start();
        try {
            p.newGame(0);
            p.place(4, 0, 0, false);
            p.place(3, 2, 0, false);
            ComputerPlayer.shipsSunk = 3;
            int loops = gameLoops();
            // The restart is called directly with two ships placed and the computer's counter at
            // 3, as if both players had agreed.
            p.m.restartAfterGameOver();
            p.waitForPlacement();
            // The computer's board has no ship cells after this restart.
            assertFreshRound(p, 0);
            // The pause gives a second loop time to start, so the count below would see it.
            Thread.sleep(300);
            assertEquals(loops, gameLoops());
        } finally {
            p.exit();
        }
    }
}
