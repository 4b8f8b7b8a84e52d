package com.velrerix.seabattle;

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
        EmuHarness.hostAndJoin(BtPhone.class);
    }
}
