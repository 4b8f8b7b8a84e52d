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

    public static void main(String[] args) {
        try {
            EmuHarness.init(EmuHarness.SIEMENS);
            EmuHarness.appProperty("MIDlet-Version", args.length > 1 ? args[1] : "1.0.0");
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

    /** The file a phone writes once it listens for invitations, so the other knows when to send one. */
    static File ready() {
        return new File(System.getProperty("sms.dir"), "ready");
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
        waitFor("the buddy's phone", () -> ready().delete());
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
        text("Restart requested. Accept?");
        p.command("Yes");
        p.waitForPlacement();
        text("Your opponent has quit the game.");
        exited();
    }

    static void invited(String answer) throws Exception {
        ready().createNewFile();
        text("Invitation from 1001");
        p.command(answer);
    }

    /** The invited side leaves the application at the end of its game. */
    static void exited() throws Exception {
        waitFor("the MIDlet ended", () -> MIDletBridge.getMIDletContext(p.m) == null);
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
        p.waitForPlacement();
        placeFleet();
        Displayable end = p.canvas().messageForm;
        while (p.current() != end || !p.formText().endsWith("Play again?")) {
            if (SeaBattle.localTurn && GameCanvas.firingEnabled && !GameCanvas.messageShown && p.current() == p.canvas()) {
                int i = 0;
                while (i < 100 && ShipPlacer.cpuBoard[i / 10][i % 10] != (win ? 1 : 0)) {
                    i++;
                }
                if (i < 100) {
                    p.fireAt(i / 10, i % 10);
                }
            }
            Thread.sleep(20);
        }
        text(win ? "You won! Play again?" : "You lost! Play again?");
    }
}
