/*
 * Walks the main menu's items other than the game on the emulated Siemens phone: options, high
 * scores, help, about and exit. Each test checks what its item leaves in the record stores, the
 * static fields and the display. Each test starts its own MIDlet through Play, and tearDown
 * destroys it unless it has already ended at step -99. Two of the tests clear the record stores
 * first, so the settings and the score start from none stored.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrerix.emu.EmuHarness;
import com.siemens.mp.game.Light;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The jobs of the main menu other than the game: settings, high scores, help, about, exit. */
public class MenuJobsTest {

    private SeaBattleMIDlet m;

    @After
    public void tearDown() throws Exception {
        Play.stop(m);
    }

    @Test
    public void settingsAreSavedByOkAndBackAndInForceAfterARestart() throws Exception {
        EmuHarness.init(EmuHarness.SIEMENS);
        EmuHarness.clearRecordStores();
        m = Play.start();
        // Item 2 opens the options list at step 11. With nothing stored, all three entries start
        // selected.
        Play.menu(m, 9, 2);
        List options = Play.screen(m, 11, OptionsScreen.class);
        assertTrue(options.isSelected(0) && options.isSelected(1) && options.isSelected(2));
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(1, false);
        // OK stores one byte per entry, 0 or 1, in record 1 of SettingsRS. It also turns the
        // backlight off, because entry 1 is cleared.
        Play.command(m, 11, "OK");
        Play.step(9);
        assertEquals("001", stored());
        assertFalse(Light.on);
        // Back saves as well
        Play.menu(m, 9, 2);
        options = Play.screen(m, 11, OptionsScreen.class);
        options.setSelectedIndex(2, false);
        options.setSelectedIndex(1, true);
        // The back command ("") saves as well. Entries 0 and 2 cleared with entry 1 set give 010,
        // and the light comes on.
        Play.command(m, 11, "");
        Play.step(9);
        assertEquals("010", stored());
        assertTrue(Light.on);

        Play.stop(m);
        // Turning the light off before the restart shows that the start applies the stored setting
        // and switches the light on again.
        Light.setLightOff();
        m = Play.start();
        assertTrue("the backlight setting is applied at the start", Light.on);
        assertFalse(GameEngine.settings.getValue((byte) 0));
        Play.menu(m, 9, 2);
        options = Play.screen(m, 11, OptionsScreen.class);
        assertFalse(options.isSelected(0));
        assertTrue(options.isSelected(1));
        assertFalse(options.isSelected(2));
    }

    /**
     * Opens the store without creating it, so a missing store throws. The leading "" makes each
     * byte append as a digit: bytes 0, 1, 0 give "010" rather than the sum 1.
     */
    private static String stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SettingsRS", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return "" + r[0] + r[1] + r[2];
    }

    @Test
    public void highScoresViewTheNameEditedAndCleared() throws Exception {
        EmuHarness.init(EmuHarness.SIEMENS);
        EmuHarness.clearRecordStores();
        // no score service here: a name sent online is kept on the phone all the same
        System.setProperty("seabattle.scores.url", "http://127.0.0.1:9/");
        HighScoreStore store = new HighScoreStore();
        store.initRecordStores();
        // The score is written to the store before the MIDlet starts, so the form at step 216 must
        // read it from there.
        store.saveScore("", 250, "Drake");
        m = Play.start();
        Play.menu(m, 9, 1);
        Play.screen(m, 216, GameMenuForm.class);
        assertEquals("Drake", GameMenuForm.inputField.getString());
        assertEquals("250", GameMenuForm.scoreItem.getText());
        // Help on the form shows step 275, whose OK returns to step 216.
        Play.command(m, 216, "Help");
        Play.command(m, 275, "OK");
        Play.screen(m, 216, GameMenuForm.class);

        GameMenuForm.inputField.setString("Hood");
        // Send opens the list at step 218. Item 0 asks at step 236 and reports at step 224, and
        // the failed connection still leaves the new name stored.
        Play.command(m, 216, "Send");
        Play.menu(m, 218, 0);
        Play.command(m, 236, "Yes");
        Play.command(m, 224, "OK");
        Play.command(m, 218, "");
        Play.screen(m, 216, GameMenuForm.class);
        assertEquals("Hood", HighScoreStore.nickname);
        assertEquals(250, HighScoreStore.score);

        // Clear asks at step 273: No returns to the form, and Yes empties the stored score and
        // ends at step 213, whose OK leads back to the main menu.
        Play.command(m, 216, "Clear");
        Play.command(m, 273, "No");
        Play.command(m, 216, "Clear");
        Play.command(m, 273, "Yes");
        Play.command(m, 213, "OK");
        Play.step(9);
        // loadScore rereads the store into the static fields of HighScoreStore.
        store.loadScore();
        assertEquals(0, HighScoreStore.score);
        assertEquals("", HighScoreStore.nickname);

        Play.stop(m);
        m = Play.start();
        // With the score cleared, the high-score item leads to step 213 instead of the form.
        Play.menu(m, 9, 1);
        Play.command(m, 213, "OK");
        Play.step(9);
    }

    @Test
    public void helpAboutWithTheVersionAndExitWithItsConfirmation() throws Exception {
        m = Play.start();
        // Item 3 is help, closed with OK at step 13. Item 4 is about, at step 15, with an image as
        // its first item.
        Play.menu(m, 9, 3);
        Play.command(m, 13, "OK");
        Play.menu(m, 9, 4);
        GameMenuForm about = Play.screen(m, 15, GameMenuForm.class);
        Image image = ((ImageItem) about.get(0)).getImage();
        // "Ver. 1.0.0" is drawn in blue on the strip added below the picture
        int[] strip = new int[image.getWidth() * 10];
        image.getRGB(strip, 0, image.getWidth(), 0, image.getHeight() - 10, image.getWidth(), 10);
        int blue = 0;
        for (int p : strip) {
            blue += (p & 0xff) - (p >> 16 & 0xff) > 100 ? 1 : 0;
        }
        assertTrue(blue > 10);
        Play.command(m, 15, "");
        // Item 5 asks at step 19. No goes back, and the back command on the main menu asks again.
        Play.menu(m, 9, 5);
        Play.command(m, 19, "No");
        Play.command(m, 9, "");
        Play.command(m, 19, "Yes");
        // Yes ends the MIDlet: the step becomes -99, and the MIDlet's engine field is cleared.
        EmuHarness.waitFor("the MIDlet ends", () -> GameEngine.currentStep == -99, 5000);
        assertNull(Play.engine(m));
    }
}
