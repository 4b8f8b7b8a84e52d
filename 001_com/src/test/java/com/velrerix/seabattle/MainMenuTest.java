/*
 * Starts with Play.launch, which skips no logos, and follows the states from the first logo to the
 * main menu. Along the way it paints the logo screen once into a 240 × 320 image to test its
 * pixels, then checks the six main-menu labels in order.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.velrerix.emu.EmuHarness;

/** 001 starts in the emulator, shows its logos and reaches the main menu. */
public class MainMenuTest {

    @Test
    public void startShowsLogosThenMainMenu() throws Exception {
        SeaBattleMIDlet m = Play.launch();
        GameCanvas canvas = EmuHarness.waitCurrent(m, GameCanvas.class, 5000);
        EmuHarness.waitFor("the softex logo", () -> GameLoop.state == 291, 10000);
        // the logo is drawn in the middle of the white screen
        Image shot = Image.createImage(240, 320);
        canvas.paint(shot.getGraphics());
        // px[0] gets the pixel at (2, 2), near a corner, and px[1] the one at the centre (120,
        // 160); alpha is masked off before comparing.
        int[] px = new int[2];
        shot.getRGB(px, 0, 1, 2, 2, 1, 1);
        shot.getRGB(px, 1, 1, 120, 160, 1, 1);
        assertEquals(0xffffff, px[0] & 0xffffff);
        assertNotEquals(0xffffff, px[1] & 0xffffff);
        // Either state may follow the first logo.
        EmuHarness.waitFor("the app logo", () -> GameLoop.state == 3 || GameLoop.state == 4, 10000);
        List menu = EmuHarness.waitCurrent(m, MenuScreen.class, 10000);
        assertEquals(9, GameLoop.state);
        String[] items = { "New game", "High score", "Settings", "Help", "About", "Exit" };
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getString(i));
        }
        Play.stop(m);
    }
}
