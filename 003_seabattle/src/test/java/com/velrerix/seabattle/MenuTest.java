/*
 * Drives the real SeaBattle MIDlet through its menus with the Phone helper, pressing rows, soft
 * keys and commands as a user does and waiting until each expected screen is current. Screens are
 * matched by identity, using private fields read by reflection, or by their title or form text.
 * Every test but the exit test starts through Phone.start and calls exit in finally, because the
 * game's statics outlive the MIDlet in this JVM. The exit test starts the MIDlet itself, and its
 * own Yes ends it.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrerix.emu.EmuHarness;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

public class MenuTest {

    @Test
    public void theMainMenuLeadsToTheModeOnlineAndRankLists() throws Exception {
        Phone p = Phone.start();
        try {
            // The main menu has five rows; only the first (New Game) and the last (Quit) are
            // checked by text.
            assertEquals(5, ((List) p.current()).size());
            p.assertRow(0, "New Game");
            p.assertRow(4, "Quit");
            p.select(0);
            // Phone.get reads the private gameModeList field, so the wait passes only when that
            // exact list is on screen.
            p.waitScreen((Displayable) Phone.get(p.m, "gameModeList"));
            p.assertRow(1, "Multiplayer");
            p.select(1);
            p.waitScreen((Displayable) Phone.get(p.m, "onlineList"));
            p.assertRow(0, "P2P");
            p.assertRow(1, "Bluetooth");
            // The command with the empty label goes back one level, here from the online list to
            // the game-mode list.
            p.command("");
            p.waitScreen((Displayable) Phone.get(p.m, "gameModeList"));
            p.select(0);
            // Row 0 of the game-mode list leads to the rank list, whose third row is Admiral.
            p.waitScreen((Displayable) Phone.get(p.m, "rankList"));
            p.assertRow(2, "Admiral");
            p.command("");
            p.waitScreen(p.m.mainMenu);
        } finally {
            p.exit();
        }
    }

    @Test
    public void helpInfoAndAbout() throws Exception {
        Phone p = Phone.start();
        try {
            p.select(2);
            // The help screen has no field to compare, so it is recognised by its "Info" title.
            p.waitFor("help", () -> p.current().getTitle().equals("Info"));
            assertTrue(p.formText().startsWith("Sink the ten enemy ships"));
            p.command("OK");
            p.waitScreen(p.m.mainMenu);
            p.select(0);
            p.waitScreen((Displayable) Phone.get(p.m, "gameModeList"));
            p.command("Help");
            // The Help command on the game-mode list shows the mode info form, which starts with
            // "Single Player:".
            p.waitFor("game-mode info", () -> p.formText().startsWith("Single Player:"));
            p.command("");
            p.waitScreen((Displayable) Phone.get(p.m, "gameModeList"));
            p.select(1);
            p.waitScreen((Displayable) Phone.get(p.m, "onlineList"));
            p.command("Help");
            p.waitFor("online info", () -> p.formText().startsWith("P2P invites"));
            p.command("OK");
            p.waitScreen((Displayable) Phone.get(p.m, "onlineList"));
            p.command("");
            p.waitScreen((Displayable) Phone.get(p.m, "gameModeList"));
            p.command("");
            p.waitScreen(p.m.mainMenu);
            p.select(3);
            p.waitFor("about", () -> p.current().getTitle().equals("About"));
            p.command("");
            p.waitScreen(p.m.mainMenu);
        } finally {
            p.exit();
        }
    }

    /**
     * A phone without Bluetooth (none in this JVM): hosting and joining a Bluetooth game show the
     * connection error and lead back to the main menu, instead of waiting for ever.
     */
    @Test
    public void bluetoothWithoutRadio() throws Exception {
        Phone p = Phone.start();
        try {
            // Row 0 of the Bluetooth list hosts and row 1 joins. Each must show "Connection error"
            // and fall back to the main menu on its own; otherwise the wait times out.
            for (int row = 0; row < 2; row++) {
                p.select(0);
                p.waitScreen((Displayable) Phone.get(p.m, "gameModeList"));
                p.select(1);
                p.waitScreen((Displayable) Phone.get(p.m, "onlineList"));
                p.select(1);
                p.waitScreen((Displayable) Phone.get(p.m, "bluetoothList"));
                p.select(row);
                p.waitFor("the error", () -> p.formText().equals("Connection error"));
                p.waitScreen(p.m.mainMenu);
            }
        } finally {
            p.exit();
        }
    }

    /**
     * The red key during the logos asks whether to exit, No goes on to the main menu; Quit asks
     * again, Yes stops the game loop, closes the store and ends the MIDlet.
     */
    @Test
    public void exit() throws Exception {
        // This skips Phone.start so that the splash canvas is still current when the red key is
        // pressed.
        EmuHarness.init(EmuHarness.SIEMENS);
        Phone p = new Phone(EmuHarness.start(SeaBattle.class));
        // The canvas is kept here so its gameThread field can still be checked after the MIDlet
        // has ended.
        GameCanvas canvas = p.canvas();
        p.waitScreen(canvas);
        p.key(Phone.RED);
        p.waitFor("the question", () -> p.formText().equals("Do you want to exit Sea Battle?"));
        p.command("No");
        p.waitScreen(p.m.mainMenu);
        p.select(4);
        p.waitFor("the question", () -> p.formText().startsWith("Do you want to exit"));
        p.command("Yes");
        // A null gameThread on the kept canvas is taken as the sign that the loop has stopped.
        p.waitFor("the game loop stopped", () -> Phone.get(canvas, "gameThread") == null);
        try {
            // On a closed store this call throws RecordStoreNotOpenException. If it returns a
            // count instead, the store is still open and the test fails.
            p.m.recordStore.getNumRecords();
            throw new AssertionError("the record store is still open");
        } catch (RecordStoreNotOpenException e) {
            // closed on exit
        }
    }
}
