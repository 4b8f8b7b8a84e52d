/*
 * Plays whole games against the computer on the emulated Siemens phone. The Play helper drives
 * every screen, and the tests check results through the engine's static step, the boards and the
 * controller. Each test starts its own MIDlet, and tearDown destroys it so that its loop and
 * worker end before the next test runs. Every key or command waits first for the step it belongs
 * to, so the calls must follow the order in which the game shows its screens.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.emu.EmuHarness;

import org.junit.After;
import org.junit.Test;

/** The game against the computer, from the main menu as a user plays it. */
public class GameTest {

    /**
     * The hand-placement test swaps this for a restarted MIDlet, and tearDown stops whichever
     * instance is current.
     */
    private SeaBattleMIDlet m;

    @After
    public void tearDown() throws Exception {
        // Play.stop does nothing when the field is null or the MIDlet has already reached step
        // -99.
        Play.stop(m);
    }

    @Test
    public void tenShipsPlacedByHandThenEveryEnemyShipSunkWinsAndTheNameIsKept() throws Exception {
        EmuHarness.init(EmuHarness.SIEMENS);
        // Clearing the stores means no score or name left by another test is found when the high
        // scores are read back.
        EmuHarness.clearRecordStores();
        m = Play.start();
        // Rank 0 is the captain's fleet. By step 60 the computer's ShipPlacer already holds its
        // ten ships, while the own board is still empty.
        Play.newGame(m, 0);
        GameController game = Play.game(m);
        assertTrue(game.remotePlayer instanceof ShipPlacer);
        assertEquals(10, game.remotePlayer.getBoard().ships.size());

        // The four-cell ship anchored at row 0, column 0 lies horizontally over columns 0 to 3.
        assertTrue(Play.place(m, 4, 0, 0, false));
        // touching the first ship at a corner is refused: the ship stays afloat
        assertFalse(Play.place(m, 3, 1, 4, false));
        // Row 1, column 4 meets row 0, column 3 at a corner, so the ship is refused and still
        // floats (state 2). One DOWN moves it to row 2, and FIRE then sets it down (state 3).
        Ship s = Play.floating(m);
        Play.keys(m, Play.DOWN, Play.FIRE);
        assertEquals(3, s.getState());
        // Vertical ships run up from their anchor, so this one covers rows 2, 1 and 0 of column 9,
        // leaving columns 7 and 8 empty beside the three-cell ship.
        assertTrue(Play.place(m, 3, 2, 9, true));
        // Two-cell ships at columns 0, 3 and 6 of row 4 cover 0 and 1, 3 and 4, and 6 and 7, so
        // one empty column separates each pair.
        for (int c : new int[] {0, 3, 6}) {
            assertTrue(Play.place(m, 2, 4, c, false));
        }
        // One-cell ships alternate with empty columns, which gives a fleet of 1 + 2 + 3 + 4 = 10
        // ships.
        for (int c : new int[] {0, 2, 4, 6}) {
            assertTrue(Play.place(m, 1, 6, c, false));
        }
        assertTrue(game.localPlayer.getBoard().allShipsPlaced());
        assertEquals(10, game.localPlayer.getBoard().ships.size());

        // With all ten ships set, the game waits at step 67 for OK, which starts the shooting.
        Play.command(m, 67, "OK");
        ShipBoard enemy = game.remotePlayer.getBoard();
        // Each shot takes the first unhit ship cell, so every shot hits. The captain's fleet has 4
        // + 2*3 + 3*2 + 4*1 = 20 cells, the count expected at step 79.
        int shots = 0;
        // The loop fires only at step 68 and then waits until the target cell turns negative,
        // which is a hit, so no second shot goes to the same cell.
        while (GameEngine.currentStep != 79) {
            if (GameEngine.currentStep == 68) {
                int cell = nextShipCell(enemy);
                Play.fire(m, cell / 10, cell % 10);
                EmuHarness.waitFor("the shot is marked", () -> enemy.grid[cell / 10][cell % 10] < 0, 5000);
                shots++;
            }
            Thread.sleep(10);
        }
        // every shot hit, so the turn never passed
        assertEquals(20, shots);
        assertTrue(enemy.allSunk());
        // The turn stays at 1 because only a miss hands it to the computer, which is turn 2 in the
        // test below.
        assertEquals(1, game.getTurn());
        // the score is the worth of the own ships afloat
        int lost = 0;
        // countSunkShips gives a count for each ship type. Their sum is 10 only when the whole own
        // fleet is lost, the one case in which a zero score still passes.
        for (byte n : game.localPlayer.getBoard().countSunkShips()) {
            lost += n;
        }
        assertTrue(game.localPlayer.score > 0 || lost == 10);

        // play again: the higher score asks for the name first, then offers the online list
        Play.command(m, 79, "Yes");
        // Step 253 is the name form. Step 258 offers the online list and is declined with No, and
        // then item 1 of the rank list at step 53 picks the commodore.
        Play.screen(m, 253, GameMenuForm.class);
        GameMenuForm.inputField.setString("Nelson");
        Play.command(m, 253, "Submit");
        Play.command(m, 258, "No");
        Play.menu(m, 53, 1);
        Play.command(m, 58, "OK");
        Play.step(60);
        // a commodore's fleet, nothing placed yet
        assertEquals(game, Play.game(m));
        assertEquals(4, game.localPlayer.getBoard().twoCellShips);
        assertEquals(0, game.localPlayer.getBoard().ships.size());
        // The stored score is kept in a static field of HighScoreStore, and after the restart it
        // is compared with the text of the form's score item.
        int score = HighScoreStore.score;
        assertTrue(score > 0);

        // the score and name are found again after a restart
        Play.stop(m);
        m = Play.start();
        // Item 1 of the main menu opens the high-score form at step 216, filled from the record
        // store.
        Play.menu(m, 9, 1);
        Play.screen(m, 216, GameMenuForm.class);
        assertEquals("Nelson", GameMenuForm.inputField.getString());
        assertEquals(String.valueOf(score), GameMenuForm.scoreItem.getText());
    }

    @Test
    public void placementMenuHelpResetAutomaticAndQuit() throws Exception {
        m = Play.start();
        Play.newGame(m, 0);
        // The right soft key at step 60 opens the placement menu at step 89, and its item 3 asks
        // at step 96 whether to quit.
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 3);
        // No returns to the menu, and its back command ("") goes back to placement at step 60.
        Play.command(m, 96, "No");
        Play.command(m, 89, "");
        Play.step(60);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 3);
        // Yes ends the game: the main menu at step 9 returns, and the engine holds no controller.
        Play.command(m, 96, "Yes");
        Play.step(9);
        assertEquals(null, Play.game(m));

        // Rank 2 is the admiral's fleet. Item 2 of the placement menu shows help, which is closed
        // with OK at step 91.
        Play.newGame(m, 2);
        GameController game = Play.game(m);
        ShipBoard own = game.localPlayer.getBoard();
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 2);
        Play.command(m, 91, "OK");
        // reset with nothing placed goes straight back to the ship list
        Play.menu(m, 89, 1);
        Play.step(60);
        // A one-cell ship in the corner at row 9, column 9 gives reset something to undo, so this
        // time it asks first at step 104.
        assertTrue(Play.place(m, 1, 9, 9, false));
        Play.step(60);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 1);
        Play.command(m, 104, "Yes");
        Play.step(60);
        assertEquals(0, own.ships.size());
        Play.keys(m, Play.SOFT_RIGHT);
        // Item 0 places the whole fleet automatically and leaves the game at step 67.
        Play.menu(m, 89, 0);
        Play.step(67);
        // an admiral's ten ships, all set down
        assertEquals(10, own.ships.size());
        assertTrue(own.allShipsPlaced());
        for (Object s : own.ships) {
            assertEquals(3, ((Ship) s).getState());
        }
    }

    @Test
    public void theComputerSinksTheFleetAndNoEndsTheGame() throws Exception {
        m = Play.start();
        GameController game = autoPlacedGame(0);
        ShipBoard own = game.localPlayer.getBoard();
        ShipBoard enemy = game.remotePlayer.getBoard();
        // the own board, then back to the enemy's
        Play.step(68);
        Play.keys(m, Play.KEY5);
        Play.step(76);
        Play.keys(m, Play.KEY5);
        // the players of the shots' sounds (sound is on)
        java.util.Set<Object> sounds = new java.util.HashSet<>();
        while (GameEngine.currentStep != 79) {
            if (GameEngine.currentStep == 68) {
                // Cells holding 0 have no ship, since ship cells hold 10 or more. Every shot of
                // the player therefore misses and is marked 2, and the computer shoots until step
                // 79.
                int cell = nextCell(enemy, 0);
                Play.fire(m, cell / 10, cell % 10);
                EmuHarness.waitFor("the miss is marked", () -> enemy.grid[cell / 10][cell % 10] == 2, 5000);
                // a miss passes the turn to the computer
                assertEquals(2, game.getTurn());
            }
            // The engine's private sound players are read on every pass, so the set collects each
            // player object the engine has held, plus null from before the first sound.
            sounds.add(sound(m, "splashPlayer"));
            sounds.add(sound(m, "boomPlayer"));
            Thread.sleep(10);
        }
        assertTrue(own.allSunk());
        assertFalse(enemy.allSunk());
        // each shot's sound player is closed once the next shot's of its kind is made
        sounds.remove(sound(m, "splashPlayer"));
        sounds.remove(sound(m, "boomPlayer"));
        sounds.remove(null);
        // Once the two current players and null are removed, at least three replaced players
        // remain to be checked.
        assertTrue(sounds.size() > 2);
        for (Object p : sounds) {
            assertEquals(javax.microedition.media.Player.CLOSED, ((javax.microedition.media.Player) p).getState());
        }
        // No at the game-over step 79 leaves the game for the main menu.
        Play.command(m, 79, "No");
        Play.step(9);
        assertEquals(null, Play.game(m));
    }

    /**
     * Reads a private field of the running engine by reflection. The name must be a field declared
     * in GameEngine, or getDeclaredField throws NoSuchFieldException.
     */
    private static Object sound(SeaBattleMIDlet m, String player) throws Exception {
        java.lang.reflect.Field f = GameEngine.class.getDeclaredField(player);
        f.setAccessible(true);
        return f.get(Play.engine(m));
    }

    @Test
    public void inGameMenuContinueHelpSettingsRestartAndQuit() throws Exception {
        m = Play.start();
        autoPlacedGame(1);
        Play.step(68);
        // Step 108 is the in-game menu. Item 0 continues back to step 68, and item 4 shows help,
        // closed with OK at step 111.
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 108, 0);
        Play.step(68);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 108, 4);
        Play.command(m, 111, "OK");
        Play.menu(m, 108, 3);
        // Item 3 opens the options list at step 11. Entry 2 is the value read back at the end
        // through the settings with index 2.
        javax.microedition.lcdui.List options = Play.screen(m, 11, OptionsScreen.class);
        boolean vibration = options.isSelected(2);
        options.setSelectedIndex(2, !vibration);
        // The back command keeps the flipped entry and returns to the in-game menu.
        Play.command(m, 11, "");
        Play.menu(m, 108, 1);
        // Restart asks at step 117: No keeps the menu, and Yes leads to the rank list at step 53.
        Play.command(m, 117, "No");
        Play.menu(m, 108, 1);
        Play.command(m, 117, "Yes");
        // a new game of another rank
        Play.menu(m, 53, 2);
        Play.command(m, 58, "OK");
        Play.step(60);
        // The admiral's rank, item 2, gives five one-cell ships.
        assertEquals(5, Play.game(m).localPlayer.getBoard().oneCellShips);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 0);
        Play.command(m, 67, "OK");
        Play.step(68);
        Play.keys(m, Play.SOFT_RIGHT);
        // Item 5 quits after the confirmation at step 113, ending at the main menu.
        Play.menu(m, 108, 5);
        Play.command(m, 113, "No");
        Play.menu(m, 108, 5);
        Play.command(m, 113, "Yes");
        Play.step(9);
        assertEquals(!vibration, GameEngine.settings.getValue((byte) 2));
    }

    @Test
    public void aPausedGameTakesNoShotUntilResumed() throws Exception {
        m = Play.start();
        GameController game = autoPlacedGame(0);
        ShipBoard enemy = game.remotePlayer.getBoard();
        Play.step(68);
        // The cursor's cell as row * 10 + column, the same index nextCell uses; row 3, column 7
        // gives 37.
        int cell = ShipBoard.rowFromY(enemy.cursorY) * 10 + ShipBoard.colFromX(enemy.cursorX);
        org.microemu.MIDletBridge.getMIDletAccess(m).pauseApp();
        GameEngine.gameScreen.keyPressed(Play.FIRE);
        GameEngine.gameScreen.keyReleased(Play.FIRE);
        // The 300 ms give the loop time to act on the key. The step must be unchanged, and the
        // cell must be neither hit (negative) nor missed (2).
        Thread.sleep(300);
        assertEquals(68, GameEngine.currentStep);
        assertTrue(enemy.grid[cell / 10][cell % 10] >= 0 && enemy.grid[cell / 10][cell % 10] != 2);
        org.microemu.MIDletBridge.getMIDletAccess(m).startApp();
        // the key pressed while paused may be dropped as the game goes on: fire again, as a player would
        Play.keys(m, Play.FIRE);
        EmuHarness.waitFor("the shot", () -> enemy.grid[cell / 10][cell % 10] < 0 || enemy.grid[cell / 10][cell % 10] == 2, 5000);
    }

    /** A new game of the rank with the own fleet placed automatically, up to the first shot. */
    private GameController autoPlacedGame(int rank) throws Exception {
        Play.newGame(m, rank);
        Play.keys(m, Play.SOFT_RIGHT);
        // Item 0 of the placement menu sets the fleet automatically, and OK at step 67 starts the
        // game.
        Play.menu(m, 89, 0);
        Play.command(m, 67, "OK");
        return Play.game(m);
    }

    /**
     * Scans cells in row order as i = row * 10 + column and returns the first one holding the
     * value. Throwing an AssertionError when none is left stops a loop that could otherwise never
     * reach its step.
     */
    private static int nextCell(ShipBoard b, int value) {
        for (int i = 0; i < 100; i++) {
            if (b.grid[i / 10][i % 10] == value) {
                return i;
            }
        }
        throw new AssertionError("no cell left");
    }

    /**
     * Unhit ship cells hold 10 or more and hit cells turn negative, so each call returns a cell
     * not yet shot until the fleet is sunk.
     */
    private static int nextShipCell(ShipBoard b) {
        for (int i = 0; i < 100; i++) {
            if (b.grid[i / 10][i % 10] >= 10) {
                return i;
            }
        }
        throw new AssertionError("no ship cell left");
    }
}
