package com.velrerix.seabattle;

import javax.microedition.lcdui.StringItem;

import com.velrerix.emu.EmuHarness;

/**
 * One phone of BluetoothTest, in its own JVM: plays its side by commands and keys. Game 1 the host
 * wins, game 2 the joiner wins; in game 3 the host asks for a restart, the joiner agrees, and the
 * host quits. Then the host opens a new game and declines the joiner. Exits 0 when its side went as
 * planned.
 */
public final class BtPhone {

    private static SeaBattleMIDlet m;

    public static void main(String[] args) {
        try {
            AiPlayer.timeLimit = 0;
            boolean host = "host".equals(args[0]);
            m = Play.start();
            Play.menu(m, 9, 0);
            Play.menu(m, 51, 1);
            if (host) {
                Play.menu(m, 21, 0);
                EmuHarness.waitFor("a game request", () -> GameLoop.state == 125, 60000);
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
                Play.keys(m, Play.SOFT_RIGHT);
                Play.menu(m, 108, 1);
                Play.command(m, 117, "Yes");
                Play.command(m, 58, "OK");
                Play.state(60);
                Play.keys(m, Play.SOFT_RIGHT);
                Play.menu(m, 89, 3);
                Play.command(m, 96, "Yes");
                // a second game is hosted on a new server; this time the host declines
                Play.menu(m, 9, 0);
                Play.menu(m, 51, 1);
                Play.menu(m, 21, 0);
                EmuHarness.waitFor("a game request", () -> GameLoop.state == 125, 60000);
                Play.command(m, 125, "No");
            } else {
                Play.command(m, 87, "Yes");
                Play.command(m, 58, "OK");
                Play.command(m, 101, "OK"); // the host has left
                Play.menu(m, 9, 0);
                Play.menu(m, 51, 1);
                join(44);
            }
            Play.screen(m, 51, MenuScreen.class);
            System.out.println("done");
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            System.out.println("failed in state " + GameLoop.state);
            System.exit(1);
        }
    }

    /** Searches until the host's game is listed, then picks it and waits for the host's answer. */
    private static void join(int answer) throws Exception {
        while (true) {
            Play.menu(m, 21, 1);
            Play.anyState(24, 174, 26);
            if (GameLoop.state == 24) {
                break;
            }
            Play.command(m, GameLoop.state, "OK");
        }
        System.out.println("found: " + ((MenuScreen) EmuHarness.current(m)).getString(0));
        EmuHarness.select(m, 0);
        EmuHarness.waitFor("the host's answer", () -> GameLoop.state == answer, 30000);
    }

    /** Places the fleet automatically from the intro and waits for the battle (or a restart question). */
    private static void place() throws Exception {
        Play.command(m, 58, "OK");
        Play.state(60);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 0);
        EmuHarness.waitFor("the battle", () -> GameLoop.state == 68 || GameLoop.state == 73 || GameLoop.state == 87, 30000);
        Play.anyState(68, 73, 87);
    }

    /** Plays a game to its end: the winner fires at the other's ships, the loser at empty cells. */
    private static void play(boolean win) throws Exception {
        place();
        FleetBoard theirs = Play.game().remotePlayer.getBoard();
        long end = System.currentTimeMillis() + 120000;
        while (GameLoop.state != 79 && System.currentTimeMillis() < end) {
            if (GameLoop.state == 68) {
                int[] cell = null;
                for (int i = 0; i < 100 && cell == null; i++) {
                    int v = theirs.grid[i / 10][i % 10];
                    cell = (win ? v >= 10 : v == 0) ? new int[] { i / 10, i % 10 } : null;
                }
                int r = cell[0], c = cell[1];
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
            Play.state(253);
            EmuHarness.type(m, name);
            Play.command(m, 253, "Save");
            EmuHarness.waitFor("the score saved", () -> name.equals(HighScoreStore.playerName), 10000);
        }
        Play.state(58);
    }
}
