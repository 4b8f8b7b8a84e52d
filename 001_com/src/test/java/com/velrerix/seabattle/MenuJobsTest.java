/*
 * Each test starts at the main menu and picks one item. Help (state 13) and about (state 15) are
 * checked for their content, and their Back returns to the main menu in state 9. Exit is first
 * declined and then confirmed, after which the test waits for the game loop thread and the worker
 * to end.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Help, about (with the MIDlet version) and exit with its confirmation, from the main menu. */
public class MenuJobsTest {

    private SeaBattleMIDlet m;

    @Before
    public void begin() throws Exception {
        m = Play.start();
    }

    @After
    public void end() throws Exception {
        Play.stop(m);
    }

    @Test
    public void helpShowsTheRulesAndGoesBack() throws Exception {
        Play.menu(m, 9, 3);
        GameMenuForm f = Play.screen(m, 13, GameMenuForm.class);
        assertEquals("Help", f.getTitle());
        assertEquals(3, f.size());
        assertTrue(((StringItem) f.get(0)).getText().startsWith("Sink the enemy fleet"));
        Play.command(m, 13, "Back");
        Play.screen(m, 9, MenuScreen.class);
    }

    @Test
    public void aboutShowsThePictureWithTheVersion() throws Exception {
        Play.menu(m, 9, 4);
        GameMenuForm f = Play.screen(m, 15, GameMenuForm.class);
        assertEquals("About", f.getTitle());
        Image about = ((ImageItem) f.get(0)).getImage();
        // The picture is 192 rows high, with a 17-row strip under it for the version text.
        assertEquals(192 + 17, about.getHeight());
        // "Ver. <MIDlet-Version>" is drawn in blue under the picture
        int[] row = new int[about.getWidth() * 17];
        // Reads the whole strip from row 192 down; only pure blue (0x0000ff, with alpha masked
        // off) counts.
        about.getRGB(row, 0, about.getWidth(), 0, 192, about.getWidth(), 17);
        assertTrue(java.util.Arrays.stream(row).anyMatch(p -> (p & 0xffffff) == 0x0000ff));
        Play.command(m, 15, "Back");
        Play.screen(m, 9, MenuScreen.class);
    }

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        Play.menu(m, 9, 5);
        Play.screen(m, 19, GameMenuForm.class);
        Play.command(m, 19, "No");
        Play.screen(m, 9, MenuScreen.class);
        Play.menu(m, 9, 5);
        Play.command(m, 19, "Yes");
        // Once this state is reached, Play.stop in end() does not destroy the MIDlet again, since
        // it does so only above APP_DESTROY.
        Play.state(GameLoop.APP_DESTROY);
        Thread loop = Play.gameLoop().thread;
        // The join has a timeout, so a loop that never ends fails the assertion instead of hanging
        // the test.
        loop.join(5000);
        assertFalse("the game loop ended", loop.isAlive());
        assertFalse("the worker ended", GameLoop.worker.isAlive());
    }
}
