/*
 * Toggles two settings rows of the XList, saves them with OK and starts the MIDlet again to check
 * that they come back from the record store. Record stores and the static GameMidlet.musicEnabled
 * are reset before and after, because both outlive a single MIDlet in this JVM.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.siemens.mp.game.Light;
import com.siemens.mp.lcdui.XList;
import com.velrerix.emu.EmuHarness;

import org.junit.Test;

public class SettingsTest {

    /**
     * Copies the list's selection state into an array sized by the list, one flag per row.
     */
    static boolean[] flags(Phone p) {
        XList l = (XList) Phone.get(p.m, "settingsList");
        boolean[] f = new boolean[l.size()];
        l.getSelectedFlags(f);
        return f;
    }

    /**
     * Music, backlight and vibration start off; the toggle flips the highlighted row; OK saves them
     * in the "SeaBattle" store, and the next start reads them back: the backlight is on, the theme
     * plays.
     */
    @Test
    public void savedAndInForceAtTheNextStart() throws Exception {
        EmuHarness.init(EmuHarness.SIEMENS);
        EmuHarness.clearRecordStores();
        GameMidlet.musicEnabled = false;
        Phone p = Phone.start();
        try {
            assertArrayEquals(new boolean[] {false, false, false}, flags(p));
            assertFalse(Light.on);
            p.select(1);
            p.waitScreen((XList) Phone.get(p.m, "settingsList"));
            XList list = (XList) p.current();
            // Each UP press must move the highlight to row 1 and then to row 0, and each of those
            // rows is toggled. This leaves flags {true, true, false}.
            for (int row = 1; row >= 0; row--) {
                p.key(Phone.UP);
                int r = row;
                p.waitFor("row " + row + " highlighted",
                        () -> (Integer) Phone.get(Phone.get(list, "choiceGroup"), "highlightedItemIndex") == r);
                p.command("Toggle");
            }
            assertArrayEquals(new boolean[] {true, true, false}, flags(p));
            p.command("OK");
            p.waitScreen(p.m.mainMenu);
            assertTrue(Light.on);
            // Saving switches the light on but starts no theme player in this run; the player only
            // appears after the next start.
            assertNull(Phone.get(p.m, "themePlayer"));
        } finally {
            p.exit();
        }
        // The light is switched off by hand, so that Light.on after the restart can only come from
        // the stored setting.
        Light.setLightOff();
        p = Phone.start();
        try {
            assertArrayEquals(new boolean[] {true, true, false}, flags(p));
            assertTrue(Light.on);
            assertTrue(GameMidlet.musicEnabled);
            assertNotNull(Phone.get(p.m, "themePlayer"));
            byte[] record = p.m.recordStore.getRecord(1);
            // Record 1 holds the flags as the characters "110", one per row in order.
            assertEquals("110", new String(record));
        } finally {
            p.exit();
            EmuHarness.clearRecordStores();
            GameMidlet.musicEnabled = false;
        }
    }
}
