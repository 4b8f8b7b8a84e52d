package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

import com.velrerix.emu.EmuHarness;
import com.velrerix.framework.io.MessageConnection;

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

    /** A link whose other end closes before it sends its version: the handshake fails (286 or 55). */
    @Test
    public void handshakeWithAPeerThatClosedFails() throws Exception {
        MessageConnection link = new MessageConnection(new StreamConnection() {
            public InputStream openInputStream() {
                return new ByteArrayInputStream(new byte[0]);
            }

            public DataInputStream openDataInputStream() {
                return new DataInputStream(openInputStream());
            }

            public OutputStream openOutputStream() {
                return new ByteArrayOutputStream();
            }

            public DataOutputStream openDataOutputStream() {
                return new DataOutputStream(openOutputStream());
            }

            public void close() {
            }
        });
        assertEquals(0, link.open(new GameState(null)));
        assertFalse(link.handshake());
    }
}
