/*
 * Launches the MIDlet and waits up to 30 seconds for the logos to pass, then checks the six-row
 * main menu shown at engine step 9 and always stops the MIDlet.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;

import com.velrerix.emu.EmuHarness;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosPassAndTheMainMenuShows() throws Exception {
        SeaBattleMIDlet m = Play.launch();
        try {
            List menu = EmuHarness.waitCurrent(m, MenuScreen.class, 30000);
            assertEquals(6, menu.size());
            assertEquals("New game", menu.getString(0));
            assertEquals(9, GameEngine.currentStep);
        } finally {
            Play.stop(m);
        }
    }
}
