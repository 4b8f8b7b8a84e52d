package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;

import com.velrerix.emu.EmuHarness;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** Drives the real SeaBattle MIDlet in the emulator with the Siemens keys, as a user does. */
final class Phone {

    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, MENU = -4, RED = -12;
    static final int TURN = 53;

    final SeaBattle m;

    Phone(SeaBattle m) {
        this.m = m;
    }

    /** Starts the MIDlet and cuts the splash short with the menu soft key: the main menu shows. */
    static Phone start() throws Exception {
        EmuHarness.init(EmuHarness.SIEMENS);
        Phone p = new Phone(EmuHarness.start(SeaBattle.class));
        p.waitFor("the splash", () -> p.current() == p.canvas());
        p.key(MENU);
        p.waitFor("the main menu", () -> p.current() == p.m.mainMenu);
        return p;
    }

    /**
     * Leaves the round for the menu, then as the exit command does: the canvas loop stops and the
     * MIDlet is destroyed. The game's statics live on in this JVM, so the next test starts clean.
     */
    void exit() throws Exception {
        m.backToMenu();
        m.stopGameLoop();
        EmuHarness.destroy(m);
    }

    Displayable current() {
        return EmuHarness.current(m);
    }

    GameCanvas canvas() {
        return (GameCanvas) get(m, "gameCanvas");
    }

    void key(int k) throws Exception {
        EmuHarness.key(m, k);
    }

    void command(String label) {
        EmuHarness.command(m, label);
    }

    /** Picks row i of the list on the screen. */
    void select(int i) throws Exception {
        EmuHarness.select(m, i);
    }

    void waitFor(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
        EmuHarness.waitFor(what, c, 20000);
    }

    void waitScreen(Displayable d) throws Exception {
        waitFor("the screen " + d, () -> current() == d);
    }

    /** The texts of the form on the screen ("" on any other screen). */
    String formText() {
        if (!(current() instanceof javax.microedition.lcdui.Form)) {
            return "";
        }
        javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) current();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof javax.microedition.lcdui.StringItem) {
                b.append(((javax.microedition.lcdui.StringItem) f.get(i)).getText());
            }
        }
        return b.toString().trim();
    }

    static Object get(Object o, String name) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o instanceof Class ? null : o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int canvasInt(String name) {
        return ((Number) get(canvas(), name)).intValue();
    }

    boolean canvasFlag(String name) {
        return (Boolean) get(canvas(), name);
    }

    /** From the main menu: a new game at the rank, up to the ship-selection screen. */
    void newGame(int rank) throws Exception {
        select(0);
        waitScreen((Displayable) get(m, "gameModeList"));
        select(0);
        waitScreen((Displayable) get(m, "rankList"));
        select(rank);
        waitForPlacement();
    }

    void waitForPlacement() throws Exception {
        waitFor("the ship-selection screen", () -> current() == canvas() && ShipPlacer.cpuAligned
                && !ShipPlacer.started && canvasFlag("choosingShip") && canvasInt("shipsPlaced") == 0);
    }

    /** Takes a ship of the length from the selection screen and places it at row, col, as the keys do. */
    void place(int length, int row, int col, boolean vertical) throws Exception {
        int placed = canvasInt("shipsPlaced");
        takeShip(length);
        if (vertical) {
            key(TURN);
            waitFor("turned", () -> canvasInt("shipVertical") == 1);
        }
        moveShip(row, col);
        key(FIRE);
        if (placed == 9) {
            waitFor("all ships placed", () -> formText().equals("All ships are placed!"));
            waitFor("the enemy board", () -> current() == canvas() && GameCanvas.firingEnabled);
        } else {
            waitFor("ship placed", () -> canvasInt("shipsPlaced") == placed + 1 && canvasFlag("choosingShip")
                    && !canvasFlag("shipJustPlaced"));
        }
    }

    void takeShip(int length) throws Exception {
        for (int i = 1; i < length; i++) {
            int y = canvasInt("selectorY");
            key(DOWN);
            waitFor("selector moved", () -> canvasInt("selectorY") == y + 35);
        }
        key(FIRE);
        waitFor("ship taken", () -> !canvasFlag("choosingShip") && canvasInt("shipLength") == length);
    }

    void moveShip(int row, int col) throws Exception {
        while (cursorRow() < row) {
            int r = cursorRow();
            key(DOWN);
            waitFor("moved down", () -> cursorRow() == r + 1);
        }
        while (cursorCol() < col) {
            int c = cursorCol();
            key(RIGHT);
            waitFor("moved right", () -> cursorCol() == c + 1);
        }
    }

    static int cursorRow() {
        return ((Number) get(GameCanvas.class, "cursorRow")).intValue();
    }

    static int cursorCol() {
        return ((Number) get(GameCanvas.class, "cursorCol")).intValue();
    }

    /** The fleet of the captain rank (4x1, 3x2, 2x3, 1x4), horizontal, no two ships touching. */
    void placeFleet() throws Exception {
        placeFleet(new int[][] {{4, 0, 0}, {3, 0, 5}, {3, 2, 0}, {2, 2, 4}, {2, 2, 7}, {2, 4, 0}, {1, 4, 3},
                {1, 4, 5}, {1, 4, 7}, {1, 4, 9}});
    }

    /** Places each ship {length, row, col} horizontally, up to the enemy board. */
    void placeFleet(int[][] fleet) throws Exception {
        for (int[] s : fleet) {
            place(s[0], s[1], s[2], false);
        }
    }

    /** Moves the aim to the cell and fires: waits until the shot is on the enemy board. */
    void fireAt(int row, int col) throws Exception {
        while (cursorRow() != row) {
            int r = cursorRow();
            key(r < row ? DOWN : UP);
            waitFor("aim moved", () -> cursorRow() != r);
        }
        while (cursorCol() != col) {
            int c = cursorCol();
            key(c < col ? RIGHT : LEFT);
            waitFor("aim moved", () -> cursorCol() != c);
        }
        key(FIRE);
        waitFor("shot at " + row + "," + col, () -> ShipPlacer.cpuBoard[row][col] >= 2);
    }

    void assertRow(int i, String text) {
        assertEquals(text, ((List) current()).getString(i));
    }
}
