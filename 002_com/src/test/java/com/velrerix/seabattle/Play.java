package com.velrerix.seabattle;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;

import org.microemu.device.ui.CommandUI;

import com.velrerix.emu.EmuHarness;

/** Drives 002 as a user does: starts it, skips the logos, picks menu items, presses the Siemens keys. */
final class Play {

    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4,
            RED = -12, KEY5 = 53;

    private Play() {
    }

    /** Starts a fresh SeaBattleMIDlet, as a phone does in a new VM (the worker is a singleton). */
    static SeaBattleMIDlet launch() throws Exception {
        EmuHarness.init(EmuHarness.SIEMENS);
        EmuHarness.appProperty("MIDlet-Version", "1.0.0");
        Field f = GameWorker.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return EmuHarness.start(SeaBattleMIDlet.class);
    }

    /** Starts a fresh SeaBattleMIDlet and skips the logos to the main menu. */
    static SeaBattleMIDlet start() throws Exception {
        // the pauses between shots and between the loop's turns are for the eye only
        ShipPlacer.shotDelay = 0;
        GameEngine.sleepMillis = 10;
        SeaBattleMIDlet m = launch();
        long end = System.currentTimeMillis() + 20000;
        while (GameEngine.currentStep != 9 && System.currentTimeMillis() < end) {
            if (GameEngine.currentStep == 292 || GameEngine.currentStep == 293 || GameEngine.currentStep == 4) {
                EmuHarness.key(m, SOFT_RIGHT);
            }
            Thread.sleep(50);
        }
        step(9);
        EmuHarness.waitCurrent(m, MenuScreen.class, 5000);
        return m;
    }

    /** Ends the MIDlet as the phone does; its loop and worker end with it. */
    static void stop(SeaBattleMIDlet m) throws Exception {
        if (m != null && GameEngine.currentStep > -99) {
            EmuHarness.destroy(m);
        }
    }

    static GameEngine engine(SeaBattleMIDlet m) throws Exception {
        Field f = SeaBattleMIDlet.class.getDeclaredField("game");
        f.setAccessible(true);
        return (GameEngine) f.get(m);
    }

    static GameController game(SeaBattleMIDlet m) throws Exception {
        return engine(m).getController();
    }

    /** Waits for the step and until it has settled (the move to it clears the key queue last). */
    static void step(int s) throws Exception {
        EmuHarness.waitFor("step " + s + " (now " + GameEngine.currentStep + ")",
                () -> GameEngine.currentStep == s && GameEngine.elapsedMillis() > 30, 20000);
    }

    /** Waits for any of the steps and until it has settled. */
    static void anyStep(int... steps) throws Exception {
        EmuHarness.waitFor("one of steps " + java.util.Arrays.toString(steps) + " (now " + GameEngine.currentStep + ")",
                () -> java.util.Arrays.stream(steps).anyMatch(s -> s == GameEngine.currentStep) && GameEngine.elapsedMillis() > 30, 20000);
    }

    /** Waits for the step, then for its screen to be shown. */
    static <D> D screen(SeaBattleMIDlet m, int s, Class<D> type) throws Exception {
        step(s);
        return EmuHarness.waitCurrent(m, type, 5000);
    }

    /** Picks item i of the List shown at step s. */
    static void menu(SeaBattleMIDlet m, int s, int i) throws Exception {
        screen(m, s, List.class);
        EmuHarness.select(m, i);
    }

    /** Fires the command with the label on the screen shown at step s ("" is the back key). */
    static void command(SeaBattleMIDlet m, int s, String label) throws Exception {
        step(s);
        EmuHarness.waitFor("command \"" + label + "\" at step " + s, () -> hasCommand(m, label), 5000);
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

    /** Presses keys on the game screen; each waits until the loop has taken the one before. */
    static void keys(SeaBattleMIDlet m, int... codes) throws Exception {
        GameScreen c = EmuHarness.waitCurrent(m, GameScreen.class, 5000);
        for (int k : codes) {
            c.keyPressed(k);
            c.keyReleased(k);
            EmuHarness.waitFor("key " + k + " taken at step " + GameEngine.currentStep, () -> c.queueHead == c.queueTail, 5000);
        }
    }

    /** A new game against the computer with the rank (0 captain, 1 commodore, 2 admiral), up to placement. */
    static void newGame(SeaBattleMIDlet m, int rank) throws Exception {
        menu(m, 9, 0);
        menu(m, 51, 0);
        menu(m, 53, rank);
        command(m, 58, "OK");
        step(60);
    }

    /** The ship still being moved at step 63. */
    static Ship floating(SeaBattleMIDlet m) throws Exception {
        for (Object o : game(m).localPlayer.getBoard().ships) {
            if (((Ship) o).getState() == 2) {
                return (Ship) o;
            }
        }
        return null;
    }

    /**
     * Places a ship of the type by hand: picks the type, takes it, turns it if vertical (it then runs
     * up from its anchor), moves its anchor to the cell and sets it down. Returns whether it was set.
     */
    static boolean place(SeaBattleMIDlet m, int type, int row, int col, boolean vertical) throws Exception {
        step(60);
        GameScreen screen = GameEngine.gameScreen;
        for (int i = 0; i < 4 && screen.selectedIndex != type; i++) {
            keys(m, DOWN);
        }
        keys(m, FIRE);
        step(63);
        EmuHarness.waitFor("the ship floats", () -> floating(m) != null, 5000);
        if (vertical) {
            keys(m, KEY5);
        }
        Ship s = floating(m);
        for (int r = ShipBoard.rowFromY(s.yPos); r != row; r += r < row ? 1 : -1) {
            keys(m, r < row ? DOWN : UP);
        }
        for (int c = ShipBoard.colFromX(s.xPos); c != col; c += c < col ? 1 : -1) {
            keys(m, c < col ? RIGHT : LEFT);
        }
        keys(m, FIRE);
        return s.getState() == 3;
    }

    /** Moves the cursor on the enemy board to the cell and fires. */
    static void fire(SeaBattleMIDlet m, int row, int col) throws Exception {
        step(68);
        ShipBoard b = engine(m).getSecondPanel();
        for (int r = ShipBoard.rowFromY(b.cursorY); r != row; r += r < row ? 1 : -1) {
            keys(m, r < row ? DOWN : UP);
        }
        for (int c = ShipBoard.colFromX(b.cursorX); c != col; c += c < col ? 1 : -1) {
            keys(m, c < col ? RIGHT : LEFT);
        }
        keys(m, FIRE);
    }
}
