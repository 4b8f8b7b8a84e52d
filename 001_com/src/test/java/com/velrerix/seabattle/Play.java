package com.velrerix.seabattle;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;

import org.microemu.device.ui.CommandUI;

import com.velrerix.emu.EmuHarness;

/** Drives 001 as a user does: starts it, skips the logos, picks menu items, presses keys. */
final class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, KEY5 = 53;

    private Play() {
    }

    /** Starts a fresh SeaBattleMIDlet, with a new worker as a phone's new VM would have. */
    static SeaBattleMIDlet launch() throws Exception {
        EmuHarness.init(EmuHarness.PHONE);
        EmuHarness.appProperty("MIDlet-Version", "1.0.0");
        Field f = GameLoop2.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return EmuHarness.start(SeaBattleMIDlet.class);
    }

    /** Starts a fresh SeaBattleMIDlet and skips the logos with the right soft key to the main menu. */
    static SeaBattleMIDlet start() throws Exception {
        SeaBattleMIDlet m = launch();
        long end = System.currentTimeMillis() + 20000;
        while (GameLoop.state != 9 && System.currentTimeMillis() < end) {
            if (GameLoop.state == 292 || GameLoop.state == 293 || GameLoop.state == 4) {
                EmuHarness.key(m, SOFT_RIGHT);
            }
            Thread.sleep(50);
        }
        state(9);
        EmuHarness.waitCurrent(m, MenuScreen.class, 5000);
        return m;
    }

    /** Ends the MIDlet as the phone does and waits until its loop and worker are gone. */
    static void stop(SeaBattleMIDlet m) throws Exception {
        if (m != null && GameLoop.state > GameLoop.APP_DESTROY) {
            EmuHarness.destroy(m);
        }
        // statics outlive the MIDlet in this JVM (a phone starts a new VM): free the options popups
        if (GameLoop.menuForm != null) {
            GameLoop.menuForm.deleteAll();
        }
    }

    static void state(int s) throws Exception {
        EmuHarness.waitFor("state " + s + " (now " + GameLoop.state + ")", () -> GameLoop.state == s, 15000);
        // a transition clears the keys after it sets the state: give it a pass, as a user's thumb would
        Thread.sleep(60);
    }

    static void anyState(int... states) throws Exception {
        EmuHarness.waitFor("one of " + java.util.Arrays.toString(states) + " (now " + GameLoop.state + ")",
                () -> java.util.Arrays.stream(states).anyMatch(s -> s == GameLoop.state), 15000);
        Thread.sleep(60);
    }

    /** Waits for the state, then for its screen to be shown. */
    static <D> D screen(SeaBattleMIDlet m, int s, Class<D> type) throws Exception {
        state(s);
        return EmuHarness.waitCurrent(m, type, 5000);
    }

    /** Picks item i of the List shown in state s. */
    static void menu(SeaBattleMIDlet m, int s, int i) throws Exception {
        screen(m, s, List.class);
        EmuHarness.select(m, i);
    }

    static void command(SeaBattleMIDlet m, int s, String label) throws Exception {
        state(s);
        EmuHarness.waitFor("command " + label, () -> hasCommand(m, label), 5000);
        EmuHarness.command(m, label);
    }

    private static boolean hasCommand(SeaBattleMIDlet m, String label) {
        try {
            for (Object o : EmuHarness.display(m).getCurrentUI().getCommandsUI()) {
                if (label.equals(((CommandUI) o).getCommand().getLabel())) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // the screen is being switched
        }
        return false;
    }

    /** Presses keys on the game canvas; each waits until the loop has taken the one before. */
    static void keys(SeaBattleMIDlet m, int... codes) throws Exception {
        GameCanvas c = EmuHarness.waitCurrent(m, GameCanvas.class, 5000);
        for (int k : codes) {
            c.keyPressed(k);
            c.keyReleased(k);
            EmuHarness.waitFor("key " + k + " taken in state " + GameLoop.state, () -> c.queueHead == c.queueTail, 5000);
        }
    }

    /** New game against the computer with the rank (0 captain, 1 commodore, 2 admiral), up to placement. */
    static void newGame(SeaBattleMIDlet m, int rank) throws Exception {
        Play.menu(m, 9, 0);
        Play.menu(m, 51, 0);
        Play.menu(m, 53, rank);
        Play.command(m, 58, "OK");
        Play.state(60);
    }

    /** Places a ship of the type by hand: picks the type, turns it (it then runs up), moves it, sets it down. */
    static void place(SeaBattleMIDlet m, int type, int row, int col, boolean vertical) throws Exception {
        state(60);
        for (int i = 0; i < 4 && GameLoop.canvas.cursor != type; i++) {
            keys(m, DOWN);
        }
        keys(m, FIRE);
        state(63);
        EmuHarness.waitFor("the ship floats", () -> floating() != null, 5000);
        if (vertical) {
            keys(m, KEY5);
        }
        Ship s = floating();
        for (int r = FleetBoard.toRow(s.yPos); r != row; r += r < row ? 1 : -1) {
            keys(m, r < row ? DOWN : UP);
        }
        for (int c = FleetBoard.toColumn(s.xPos); c != col; c += c < col ? 1 : -1) {
            keys(m, c < col ? RIGHT : LEFT);
        }
        keys(m, FIRE);
        anyState(60, 63, 66, 67);
    }

    static Ship floating() {
        for (Object o : game().localPlayer.getBoard().ships) {
            if (((Ship) o).getState() == 2) {
                return (Ship) o;
            }
        }
        return null;
    }

    /** Moves the cursor on the opponent's board to the cell and fires. */
    static void fire(SeaBattleMIDlet m, int row, int col) throws Exception {
        state(68);
        FleetBoard b = game().remotePlayer.getBoard();
        for (int r = FleetBoard.toRow(b.cursorY); r != row; r += r < row ? 1 : -1) {
            keys(m, r < row ? DOWN : UP);
        }
        for (int c = FleetBoard.toColumn(b.cursorX); c != col; c += c < col ? 1 : -1) {
            keys(m, c < col ? RIGHT : LEFT);
        }
        keys(m, FIRE);
    }

    static GameState game() {
        return GameLoop.canvas == null ? null : gameLoop().getGameState();
    }

    static GameLoop gameLoop() {
        try {
            Field f = GameCanvas.class.getDeclaredField("controller");
            f.setAccessible(true);
            return (GameLoop) f.get(GameLoop.canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
