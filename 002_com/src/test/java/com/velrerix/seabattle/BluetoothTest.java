package com.velrerix.seabattle;

import org.junit.Test;

import com.velrerix.emu.EmuHarness;

/**
 * Two phones over BlueCove's emulated Bluetooth, each 002 in its own JVM (its state is static): the
 * host creates a game, the other finds and joins it, both place their fleets and play to a win and
 * a loss each; the host asks for a restart, is refused, asks again and is granted, then quits; the
 * host declines a second join, and the link of a third drops.
 */
public class BluetoothTest {

    @Test
    public void hostAndJoinPlayWinLossRestartQuitDeclineAndLinkLoss() throws Exception {
        EmuHarness.hostAndJoin(BtPhone.class);
    }
}
