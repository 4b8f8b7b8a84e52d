package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.velrerix.emu.EmuHarness;

/**
 * Two phones over BlueCove's emulated Bluetooth, each 001 in its own JVM (its state is static): the
 * host creates a game, the other finds and joins it, both place their fleets and play to a win and
 * a loss each, then the host asks for a restart, the joiner agrees and the host quits.
 */
public class BluetoothTest {

    @Test
    public void hostAndJoinPlayWinLossRestartAndQuit() throws Exception {
        File host = new File("target/bt-host.log"), join = new File("target/bt-join.log");
        Process h = EmuHarness.phone(BtPhone.class, host, "host");
        Process j = EmuHarness.phone(BtPhone.class, join, "join");
        try {
            h.waitFor(240, TimeUnit.SECONDS);
            j.waitFor(30, TimeUnit.SECONDS);
        } finally {
            h.destroyForcibly();
            j.destroyForcibly();
        }
        String logs = "host:\n" + EmuHarness.tail(host) + "\njoin:\n" + EmuHarness.tail(join);
        assertEquals(logs, 0, h.waitFor());
        assertEquals(logs, 0, j.waitFor());
    }
}
