package com.velrerix.seabattle;

import java.lang.reflect.Field;

import javax.microedition.lcdui.StringItem;

import com.velrerix.emu.EmuHarness;
import com.velrerix.framework.io.MessageChannel;

/**
 * One phone of BluetoothTest, in its own JVM: plays its side by commands and keys. Game 1 the host
 * wins, game 2 the joiner wins; in game 3 the host asks for a restart, the joiner refuses, the host
 * asks again, the joiner agrees, and the host quits. Then the host opens a new game and declines
 * the joiner, and at last accepts it, and the joiner's link drops. Exits 0 when its side went as
 * planned.
 */
public final class BtPhone {

    private static SeaBattleMIDlet m;

    public static void main(String[] args) {
        try {
            boolean host = "host".equals(args[0]);
            m = Play.start();
            Play.menu(m, 9, 0);
            Play.menu(m, 51, 1);
            if (host) {
                Play.menu(m, 21, 0);
                EmuHarness.waitFor("a game request", () -> GameEngine.currentStep == 125, 60000);
                GameMenuForm f = Play.screen(m, 125, GameMenuForm.class);
                System.out.println("asked: " + ((StringItem) f.get(f.size() - 2)).getText());
                Play.command(m, 125, "Yes");
            } else {
                join(58);
            }
            play(host);
            again(host, host ? "Ann" : null);
            play(!host);
            again(!host, host ? null : "Bea");
            place();
            if (host) {
                restart();
                Play.step(85);
                Play.anyStep(68, 73);
                restart();
                Play.command(m, 58, "OK");
                Play.step(60);
                Play.keys(m, Play.SOFT_RIGHT);
                Play.menu(m, 89, 3);
                Play.command(m, 96, "Yes");
                // a second game is hosted on a new server; this time the host declines
                Play.menu(m, 9, 0);
                Play.menu(m, 51, 1);
                Play.menu(m, 21, 0);
                EmuHarness.waitFor("a game request", () -> GameEngine.currentStep == 125, 60000);
                Play.command(m, 125, "No");
                // accepted once more: the joiner's link drops before the battle
                Play.menu(m, 51, 1);
                Play.menu(m, 21, 0);
                EmuHarness.waitFor("a game request", () -> GameEngine.currentStep == 125, 60000);
                Play.command(m, 125, "Yes");
                Play.command(m, 99, "OK");
                Play.screen(m, 51, MenuScreen.class);
            } else {
                Play.command(m, 87, "No");
                Play.anyStep(68, 73);
                Play.command(m, 87, "Yes");
                Play.command(m, 58, "OK");
                Play.command(m, 101, "OK"); // the host has left
                Play.menu(m, 9, 0);
                Play.menu(m, 51, 1);
                join(44);
                Play.menu(m, 51, 1);
                join(58);
                Field f = GameController.class.getDeclaredField("channel");
                f.setAccessible(true);
                ((MessageChannel) f.get(Play.game(m))).close();
            }
            System.out.println("done");
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            System.out.println("failed at step " + GameEngine.currentStep);
            System.exit(1);
        }
    }

    /** Searches until the host's game is listed, then picks it and waits for the host's answer. */
    private static void join(int answer) throws Exception {
        while (true) {
            Play.menu(m, 21, 1);
            Play.anyStep(24, 174, 26);
            if (GameEngine.currentStep == 24) {
                break;
            }
            Play.command(m, GameEngine.currentStep, "OK");
        }
        System.out.println("found: " + ((MenuScreen) EmuHarness.current(m)).getString(0));
        EmuHarness.select(m, 0);
        EmuHarness.waitFor("the host's answer", () -> GameEngine.currentStep == answer, 30000);
    }

    /** Asks for a restart from the in-game menu. */
    private static void restart() throws Exception {
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 108, 1);
        Play.command(m, 117, "Yes");
    }

    /** Places the fleet automatically from the intro and waits for the battle (or a restart question). */
    private static void place() throws Exception {
        Play.command(m, 58, "OK");
        Play.step(60);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 0);
        EmuHarness.waitFor("the battle", () -> GameEngine.currentStep == 68 || GameEngine.currentStep == 73
                || GameEngine.currentStep == 87, 30000);
        Play.anyStep(68, 73, 87);
    }

    /** Plays a game to its end: the winner fires at the other's ships, the loser at empty cells. */
    private static void play(boolean win) throws Exception {
        place();
        ShipBoard theirs = Play.game(m).remotePlayer.getBoard();
        long end = System.currentTimeMillis() + 120000;
        while (GameEngine.currentStep != 79 && System.currentTimeMillis() < end) {
            if (GameEngine.currentStep == 68) {
                int i = 0;
                while ((win ? theirs.grid[i / 10][i % 10] < 10 : theirs.grid[i / 10][i % 10] != 0)) {
                    i++;
                }
                int r = i / 10, c = i % 10;
                Play.fire(m, r, c);
                EmuHarness.waitFor("the shot", () -> theirs.grid[r][c] < 0 || theirs.grid[r][c] == 2, 10000);
            }
            Thread.sleep(20);
        }
        GameMenuForm f = Play.screen(m, 79, GameMenuForm.class);
        String text = ((StringItem) f.get(f.size() - 1)).getText();
        System.out.println("game over: " + text);
        if (!text.equals(win ? "You won! Play again?" : "You lost. Play again?")) {
            throw new AssertionError(text);
        }
    }

    /** Asks for another game; a winner saves the score under the name first. */
    private static void again(boolean won, String name) throws Exception {
        Play.command(m, 79, "Yes");
        if (won) {
            Play.screen(m, 253, GameMenuForm.class);
            GameMenuForm.inputField.setString(name);
            Play.command(m, 253, "Submit");
        }
        Play.step(58);
    }
}
