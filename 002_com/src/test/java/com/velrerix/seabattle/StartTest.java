package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;

import com.velrerix.emu.EmuHarness;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosPassAndTheMainMenuShows() throws Exception {
        EmuHarness.init(EmuHarness.SIEMENS);
        SeaBattleMIDlet m = EmuHarness.start(SeaBattleMIDlet.class);
        try {
            List menu = EmuHarness.waitCurrent(m, MenuScreen.class, 30000);
            assertEquals(6, menu.size());
            assertEquals("New game", menu.getString(0));
            assertEquals(9, GameEngine.currentStep);
        } finally {
            EmuHarness.destroy(m);
        }
    }
}
