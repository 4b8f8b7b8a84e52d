/*
 * Seeds a score of 300 for Bob through HighScoreStore before the MIDlet starts, then checks that
 * the high-score screen 216 shows it. It then resets the score with confirmation and restarts the
 * MIDlet to check that the reset lasted: the score is 0 and the menu item leads to the no-score
 * screen 213.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import com.velrerix.emu.EmuHarness;

/** High scores from the main menu: view the stored one, reset it (kept in "HighScore" over a restart). */
public class HighScoreTest {

    private SeaBattleMIDlet m;

    @After
    public void end() throws Exception {
        Play.stop(m);
    }

    @Test
    public void viewAndReset() throws Exception {
        EmuHarness.init(EmuHarness.PHONE);
        EmuHarness.clearRecordStores();
        HighScoreStore store = new HighScoreStore();
        store.openHighScores();
        // Written directly to the record store, so the first start finds a score without playing a
        // game.
        store.saveHighScore("", 300, "Bob");
        m = Play.start();
        Play.menu(m, 9, 1);
        GameMenuForm f = Play.screen(m, 216, GameMenuForm.class);
        assertEquals("300", ((StringItem) f.get(0)).getText());
        assertEquals("Bob", GameMenuForm.nameField.getString());
        Play.command(m, 216, "Reset");
        Play.command(m, 273, "Yes");
        f = Play.screen(m, 213, GameMenuForm.class);
        assertEquals("No high score yet.", ((StringItem) f.get(f.size() - 1)).getText());
        Play.command(m, 213, "OK");
        Play.stop(m);

        // After the restart the same menu item opens 213 instead of 216.
        m = Play.start();
        assertEquals(0, HighScoreStore.score);
        Play.menu(m, 9, 1);
        Play.screen(m, 213, GameMenuForm.class);
        Play.command(m, 213, "OK");
        Play.screen(m, 9, MenuScreen.class);
    }
}
