package com.velrerix.seabattle;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import com.velrerix.emu.EmuHarness;

/**
 * One phone of TwoPhonesTest, in its own JVM (003's boards and flags are static, so two phones
 * cannot share one): plays its side by commands and keys as a user does, prints what it saw and
 * exits 0 when its side went as planned. The first argument is the part it plays.
 */
public final class TwoPhones {

    private static Phone p;

    static final File DIR = new File("target/two-phones");

    public static void main(String[] args) {
        try {
            EmuHarness.init(EmuHarness.SIEMENS);
            EmuHarness.appProperty("MIDlet-Version", "1.0.0");
            p = Phone.start();
            TwoPhones.class.getDeclaredMethod(args[0]).invoke(null);
            System.out.println("done");
            System.exit(0);
        } catch (Throwable e) {
            (e.getCause() != null ? e.getCause() : e).printStackTrace(System.out);
            System.out.println("failed on " + p.current() + ": " + p.formText());
            System.exit(1);
        }
    }

    static void waitFor(String what, Callable<Boolean> c) throws Exception {
        EmuHarness.waitFor(what, c, 60000);
    }

    static void text(String what) throws Exception {
        waitFor("\"" + what + "\"", () -> p.formText().contains(what)
                || p.current() instanceof Alert && ((Alert) p.current()).getString().contains(what));
        System.out.println("saw: " + what);
        Thread.sleep(300); // a user reads it (and the screen has settled)
    }

    static void list(String field) throws Exception {
        waitFor("the list " + field, () -> p.current() == Phone.get(p.m, field));
    }

    /** From the main menu to the online list (P2P, Bluetooth). */
    static void online() throws Exception {
        p.select(0);
        list("gameModeList");
        p.select(1);
        list("onlineList");
    }

    /** Tells the other phone that this one has come to a point (a file in the test's folder). */
    static void signal(String point) throws Exception {
        new File(DIR, point).createNewFile();
    }

    /** Waits until the other phone has come to the point. */
    static void await(String point) throws Exception {
        waitFor("the other phone: " + point, () -> new File(DIR, point).delete());
    }

    // ---- SMS invitation and the socket game: the inviting phone (+1001)

    static void inviter() throws Exception {
        online();
        p.select(0);
        list("buddyList");
        p.select(0);
        BuddyTest.fill(p, "+1002", "Bea");
        BuddyTest.rows(p, "New Buddy", "Bea");
        invite();
        text("Declined.");
        list("buddyList");
        invite();
        text("Accepted!");
        game(true);
        p.command("Yes");
        p.waitForPlacement();
        placeFleet();
        await("battle");
        GameTest.menu(p, "Restart");
        text("Waiting for the answer");
        p.waitForPlacement();
        GameTest.menu(p, "Quit");
        text("Do you want to quit the game?");
        p.command("Yes");
        text("You have quit the game.");
        p.waitScreen(p.m.mainMenu);
    }

    /** Invites Bea once her phone listens. */
    static void invite() throws Exception {
        await("listening");
        BuddyTest.pick(p, "Bea");
        p.select(p.m.buddyList.getSelectedIndex());
    }

    /** The invited phone (+1002) that says no: it tells the inviter and exits. */
    static void refuser() throws Exception {
        invited("No");
        exited();
    }

    /** The invited phone (+1002) that plays: loses, agrees to play again and to a restart. */
    static void accepter() throws Exception {
        invited("Yes");
        game(false);
        p.command("Yes");
        p.waitForPlacement();
        placeFleet();
        signal("battle");
        text("Restart requested. Accept?");
        p.command("Yes");
        p.waitForPlacement();
        text("Your opponent has quit the game.");
        exited();
    }

    static void invited(String answer) throws Exception {
        signal("listening");
        text("Invitation from 1001");
        p.command(answer);
    }

    /** The invited side leaves the application at the end of its game. */
    static void exited() throws Exception {
        waitFor("the MIDlet ended", () -> MIDletBridge.getMIDletContext(p.m) == null);
    }

    // ---- Bluetooth: the host and the joining phone

    static void host() throws Exception {
        bluetooth(0);
        text("Waiting for another player");
        p.command("Cancel");
        list("bluetoothList");
        p.select(0);
        text("Do you accept?");
        p.command("No");
        text("Waiting for another player");
        text("Do you accept?");
        p.command("Yes");
        p.waitForPlacement();
        placeFleet();
        signal("battle");
        text("Restart requested. Accept?");
        signal("asked");
        waitFor("the request taken back", () -> p.current() == p.canvas());
        signal("taken back");
        text("Restart requested. Accept?");
        p.command("No");
        Thread.sleep(1500); // the other's notice of it is gone
        lastShip();
        game(true);
        p.command("Yes");
        p.waitForPlacement();
        GameTest.menu(p, "Quit");
        text("Do you want to quit the game?");
        p.command("Yes");
        text("You have quit the game.");
        p.waitScreen(p.m.mainMenu);
        // a phone with another version is turned away
        bluetooth(0);
        signal("hosting");
        text("another version of Sea Battle");
        p.waitScreen(p.m.mainMenu);
        // the joining phone vanishes during the placement
        bluetooth(0);
        signal("hosting");
        text("Do you accept?");
        p.command("Yes");
        p.waitForPlacement();
        text("Connection error");
        p.waitScreen(p.m.mainMenu);
    }

    static void joiner() throws Exception {
        online();
        p.select(1);
        list("bluetoothList");
        p.select(1);
        text("Searching for players");
        p.command("Cancel");
        list("bluetoothList");
        join();
        text("Declined.");
        join();
        text("Accepted!");
        p.waitForPlacement();
        placeFleet();
        await("battle");
        GameTest.menu(p, "Restart");
        text("Waiting for the answer");
        await("asked");
        p.command("Cancel");
        p.waitScreen(p.canvas());
        await("taken back");
        GameTest.menu(p, "Restart");
        text("Declined.");
        GameMidlet.musicEnabled = true;
        game(false);
        if (Phone.get(p.m, "boomPlayer") == null) {
            throw new AssertionError("the other's hit made no sound");
        }
        p.command("Yes");
        text("Your opponent has quit the game.");
        p.waitScreen(p.m.mainMenu);
        EmuHarness.appProperty("MIDlet-Version", "0.9.0");
        online();
        p.select(1);
        await("hosting");
        join();
        text("Declined.");
        EmuHarness.appProperty("MIDlet-Version", "1.0.0");
        await("hosting");
        join();
        p.waitForPlacement();
        p.place(4, 0, 0, false);
        // the phone is switched off: the process ends without a word from the game
        System.out.println("vanishes");
        System.exit(0);
    }

    /** From the main menu to the Bluetooth list, and its row (0 host, 1 join). */
    static void bluetooth(int row) throws Exception {
        online();
        p.select(1);
        list("bluetoothList");
        p.select(row);
    }

    /** Searches until the host is listed, picks it and waits for the host's answer. */
    static void join() throws Exception {
        list("bluetoothList");
        while (true) {
            p.select(1);
            waitFor("the search", () -> p.formText().contains("Searching"));
            waitFor("the search's end", () -> p.current() == p.m.deviceList || p.current() == p.m.bluetoothList);
            if (p.current() == p.m.deviceList) {
                break;
            }
            Thread.sleep(500);
        }
        System.out.println("found: " + p.m.deviceList.getString(0));
        p.select(0);
    }

    /** The host has sunk all the other's ships but the last, a one-cell ship at 4,9 (game() then wins). */
    static void lastShip() throws Exception {
        for (byte[] s : ShipPlacer.cpuShips) {
            if (s[0] != 4 || s[1] != 9) {
                for (int i = 0; i < s[3]; i++) {
                    ShipPlacer.cpuBoard[s[0] + i * s[2]][s[1] + i * (1 - s[2])] = 3;
                }
                s[4] = 1;
            }
        }
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("enemyShipsSunk");
        f.setAccessible(true);
        f.set(p.canvas(), (byte) 9);
    }

    // ---- both kinds of game

    /** Places the captain fleet by the keys; the game starts once both fleets are placed. */
    static void placeFleet() throws Exception {
        int[][] fleet = {{4, 0, 0}, {3, 0, 5}, {3, 2, 0}, {2, 2, 4}, {2, 2, 7}, {2, 4, 0}, {1, 4, 3},
                {1, 4, 5}, {1, 4, 7}, {1, 4, 9}};
        for (int i = 0; i < 9; i++) {
            p.place(fleet[i][0], fleet[i][1], fleet[i][2], false);
        }
        p.takeShip(1);
        p.moveShip(4, 9);
        p.key(Phone.FIRE);
        // the start message has come and gone
        waitFor("the battle", () -> SeaBattle.gameStarted && !(Boolean) Phone.get(p.m, "initialTurn")
                && p.current() == p.canvas() && GameCanvas.shown);
    }

    /**
     * Places the fleet and plays the game to its end: the winner fires at the other's ships, the
     * loser at empty water.
     */
    static void game(boolean win) throws Exception {
        if (!SeaBattle.gameStarted) {
            p.waitForPlacement();
            placeFleet();
        }
        Displayable end = p.canvas().messageForm;
        long limit = System.currentTimeMillis() + 90000;
        while (p.current() != end || !p.formText().endsWith("Play again?")) {
            if (System.currentTimeMillis() > limit) {
                throw new AssertionError("no end of the game: turn " + SeaBattle.localTurn + ", firing "
                        + GameCanvas.firingEnabled + ", over " + GameCanvas.messageShown + ", sunk " + ComputerPlayer.shipsSunk
                        + ", shown " + GameCanvas.shown + ", state " + Phone.get(p.canvas(), "state") + ", on " + p.current());
            }
            if (SeaBattle.localTurn && GameCanvas.firingEnabled && !GameCanvas.messageShown && p.current() == p.canvas()) {
                int i = 0;
                while (i < 100 && ShipPlacer.cpuBoard[i / 10][i % 10] != (win ? 1 : 0)) {
                    i++;
                }
                if (i < 100) {
                    p.fireAt(i / 10, i % 10);
                }
                if (!win) {
                    // a miss gives the other the turn
                    waitFor("the turn passed", () -> !SeaBattle.localTurn || GameCanvas.messageShown);
                }
            }
            Thread.sleep(20);
        }
        text(win ? "You won! Play again?" : "You lost! Play again?");
    }
}
