/*
 * Drives the game through its menus to turn sound off on the settings form and save it, then
 * starts the MIDlet again and checks that the saved flags are read back and that the theme player
 * is left unset.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.After;
import org.junit.Test;

import com.velrerix.emu.EmuHarness;

/** Settings: sound and vibration toggles, saved in "SettingsRS" and in force at the next start. */
public class SettingsTest {

    private SeaBattleMIDlet m;

    @After
    public void end() throws Exception {
        // Runs after the test even when an assertion fails, so Play.stop is always called on the
        // last MIDlet that was started.
        Play.stop(m);
    }

    @Test
    public void soundOffIsSavedAndInForceAfterRestart() throws Exception {
        EmuHarness.init(EmuHarness.PHONE);
        // Clearing the stores first means the form shows the defaults, both On, and nothing from
        // an earlier run.
        EmuHarness.clearRecordStores();
        m = Play.start();
        assertNotNull("the theme plays with sound on", theme(m));
        Play.menu(m, 9, 2);
        GameMenuForm f = Play.screen(m, 11, GameMenuForm.class);
        ChoiceGroup sound = (ChoiceGroup) f.get(0);
        ChoiceGroup vibration = (ChoiceGroup) f.get(1);
        assertEquals("On", sound.getString(sound.getSelectedIndex()));
        assertEquals("On", vibration.getString(vibration.getSelectedIndex()));
        // Index 1 is the choice that later reads back as "Off".
        sound.setSelectedIndex(1, true);
        Play.command(m, 11, "Save");
        Play.screen(m, 9, MenuScreen.class);
        Play.stop(m);

        m = Play.start();
        // Flag 0 holds sound and flag 1 vibration, which keeps its saved On.
        assertFalse(GameLoop.settings.getFlag((byte) 0));
        assertTrue(GameLoop.settings.getFlag((byte) 1));
        assertNull("no theme with sound off", theme(m));
        Play.menu(m, 9, 2);
        f = Play.screen(m, 11, GameMenuForm.class);
        assertEquals("Off", ((ChoiceGroup) f.get(0)).getString(((ChoiceGroup) f.get(0)).getSelectedIndex()));
        Play.command(m, 11, "Cancel");
        Play.screen(m, 9, MenuScreen.class);
    }

    /**
     * Reads the private game field by reflection; a null themePlayer means no theme is playing.
     */
    private static Object theme(SeaBattleMIDlet m) throws Exception {
        Field f = SeaBattleMIDlet.class.getDeclaredField("game");
        f.setAccessible(true);
        return ((GameLoop) f.get(m)).themePlayer;
    }
}
