/*
 * Each test starts in the battle of a commodore's game (rank 1) with the fleet placed
 * automatically. One test walks the five-item in-game menu in state 108: each No answer keeps the
 * game, while each Yes answer either restarts placement or returns to the main menu. The other
 * test pauses the MIDlet and shows that a key pressed meanwhile stays queued until startApp.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.velrerix.emu.EmuHarness;

/** The in-game menu (continue, restart, settings, help, quit) and pause/resume. */
public class InGameMenuTest {

    private SeaBattleMIDlet m;

    @Before
    public void begin() throws Exception {
        AiPlayer.timeLimit = 0;
        EmuHarness.init(EmuHarness.PHONE);
        EmuHarness.clearRecordStores();
        m = Play.start();
        Play.newGame(m, 1);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 0);
        Play.command(m, 67, "OK");
        Play.state(68);
    }

    @After
    public void end() throws Exception {
        Play.stop(m);
    }

    @Test
    public void continueSettingsHelpRestartQuit() throws Exception {
        Play.keys(m, Play.SOFT_RIGHT);
        List menu = Play.screen(m, 108, List.class);
        assertEquals(5, menu.size());
        EmuHarness.select(m, 0); // continue
        Play.state(68);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 108, 2); // settings
        Play.screen(m, 11, GameMenuForm.class);
        // the first row has the focus: open its choices (sound), pick "Off"
        EmuHarness.key(m, Play.FIRE);
        EmuHarness.waitCurrent(m, List.class, 5000);
        EmuHarness.key(m, Play.DOWN);
        EmuHarness.key(m, Play.FIRE);
        EmuHarness.waitCurrent(m, GameMenuForm.class, 5000);
        // Save returns to the in-game menu in 108, so help is picked next without reopening it.
        Play.command(m, 11, "Save");
        Play.menu(m, 108, 3); // help
        Play.command(m, 111, "Back");
        assertFalse("sound off", GameLoop.settings.getFlag((byte) 0));
        // Restart leads through the rank list in 53 and the intro to a placement board with no
        // ships.
        Play.menu(m, 108, 1); // restart
        Play.command(m, 117, "No");
        Play.menu(m, 108, 1);
        Play.command(m, 117, "Yes");
        Play.menu(m, 53, 0);
        Play.command(m, 58, "OK");
        Play.state(60);
        assertEquals(0, Play.game().localPlayer.getBoard().ships.size());
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 0);
        Play.command(m, 67, "OK");
        Play.state(68);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 108, 4); // quit
        Play.command(m, 113, "No");
        Play.menu(m, 108, 4);
        Play.command(m, 113, "Yes");
        Play.screen(m, 9, MenuScreen.class);
        assertNull(Play.game());
    }

    @Test
    public void pauseHoldsTheGameUntilResumed() throws Exception {
        org.microemu.MIDletBridge.getMIDletAccess(m).pauseApp();
        Thread.sleep(100); // the pass under way ends
        GameCanvas c = GameLoop.canvas;
        // Pressed while paused, KEY5 stays queued: the state remains 68 and queueHead still
        // differs from queueTail.
        c.keyPressed(Play.KEY5);
        Thread.sleep(300);
        assertEquals(68, GameLoop.state);
        assertTrue(c.queueHead != c.queueTail);
        org.microemu.MIDletBridge.getMIDletAccess(m).startApp();
        // On resuming, the loop takes the queued KEY5, which leads to state 76 as it does when the
        // game is not paused.
        Play.state(76);
    }
}
