package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.emu.EmuHarness;

import org.junit.After;
import org.junit.Test;

/** The game against the computer, from the main menu as a user plays it. */
public class GameTest {

    private SeaBattleMIDlet m;

    @After
    public void tearDown() throws Exception {
        Play.stop(m);
    }

    @Test
    public void tenShipsPlacedByHandThenEveryEnemyShipSunkWinsAndTheNameIsKept() throws Exception {
        EmuHarness.init(EmuHarness.SIEMENS);
        EmuHarness.clearRecordStores();
        m = Play.start();
        Play.newGame(m, 0);
        GameController game = Play.game(m);
        assertTrue(game.remotePlayer instanceof ShipPlacer);
        assertEquals(10, game.remotePlayer.getBoard().ships.size());

        assertTrue(Play.place(m, 4, 0, 0, false));
        // touching the first ship at a corner is refused: the ship stays afloat
        assertFalse(Play.place(m, 3, 1, 4, false));
        Ship s = Play.floating(m);
        Play.keys(m, Play.DOWN, Play.FIRE);
        assertEquals(3, s.getState());
        assertTrue(Play.place(m, 3, 2, 9, true));
        for (int c : new int[] {0, 3, 6}) {
            assertTrue(Play.place(m, 2, 4, c, false));
        }
        for (int c : new int[] {0, 2, 4, 6}) {
            assertTrue(Play.place(m, 1, 6, c, false));
        }
        assertTrue(game.localPlayer.getBoard().allShipsPlaced());
        assertEquals(10, game.localPlayer.getBoard().ships.size());

        Play.command(m, 67, "OK");
        ShipBoard enemy = game.remotePlayer.getBoard();
        int shots = 0;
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
        assertEquals(1, game.getTurn());
        // the score is the worth of the own ships afloat
        int lost = 0;
        for (byte n : game.localPlayer.getBoard().countSunkShips()) {
            lost += n;
        }
        assertTrue(game.localPlayer.score > 0 || lost == 10);

        // play again: the higher score asks for the name first, then offers the online list
        Play.command(m, 79, "Yes");
        Play.screen(m, 253, GameMenuForm.class);
        GameMenuForm.inputField.setString("Nelson");
        Play.command(m, 253, "Submit");
        Play.command(m, 258, "No");
        Play.menu(m, 53, 1);
        Play.command(m, 58, "OK");
        Play.step(60);
        // a commodore's fleet, nothing placed yet
        assertEquals(game, Play.game(m));
        assertEquals(4, game.localPlayer.getBoard().threeCellShips);
        assertEquals(0, game.localPlayer.getBoard().ships.size());
        int score = HighScoreStore.score;
        assertTrue(score > 0);

        // the score and name are found again after a restart
        Play.stop(m);
        m = Play.start();
        Play.menu(m, 9, 1);
        Play.screen(m, 216, GameMenuForm.class);
        assertEquals("Nelson", GameMenuForm.inputField.getString());
        assertEquals(String.valueOf(score), GameMenuForm.scoreItem.getText());
    }

    private static int nextShipCell(ShipBoard b) {
        for (int i = 0; i < 100; i++) {
            if (b.grid[i / 10][i % 10] >= 10) {
                return i;
            }
        }
        throw new AssertionError("no ship cell left");
    }
}
