package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.velrerix.emu.EmuHarness;

/**
 * Two phones, each 003 in its own JVM (TwoPhones; 003's state is static), play the two-player games
 * through the real SeaBattle classes.
 */
public class TwoPhonesTest {

    /**
     * The SMS-invited socket game: the first invitation is declined (that phone exits), the second
     * accepted; both place, the inviter wins, both play again, the invited phone agrees to a restart,
     * and the inviter quits. The phones' numbers are +1001 and +1002; the address the SMS carries is
     * this machine's loopback (the JVM's hosts file maps the host's name to 127.0.0.1).
     */
    @Test
    public void smsInvitationAndSocketGame() throws Exception {
        File dir = clear();
        File hosts = new File("target/loopback-hosts").getAbsoluteFile();
        String host = new String(Files.readAllBytes(new File("/proc/sys/kernel/hostname").toPath())).trim();
        Files.write(hosts.toPath(), ("127.0.0.1 localhost " + host + "\n").getBytes());
        File a = new File("target/p2p-inviter.log"), b = new File("target/p2p-refuser.log"), c = new File("target/p2p-accepter.log");
        Process inviter = phone(a, "+1001", dir, hosts, "inviter");
        Process refuser = phone(b, "+1002", dir, hosts, "refuser");
        Process accepter = null;
        try {
            refuser.waitFor(60, TimeUnit.SECONDS);
            accepter = phone(c, "+1002", dir, hosts, "accepter");
            inviter.waitFor(240, TimeUnit.SECONDS);
            accepter.waitFor(30, TimeUnit.SECONDS);
        } finally {
            for (Process q : new Process[] {inviter, refuser, accepter}) {
                if (q != null) {
                    q.destroyForcibly();
                }
            }
        }
        String logs = "inviter:\n" + EmuHarness.tail(a) + "\nrefuser:\n" + EmuHarness.tail(b) + "\naccepter:\n" + EmuHarness.tail(c);
        assertEquals(logs, 0, refuser.waitFor());
        assertEquals(logs, 0, inviter.waitFor());
        assertEquals(logs, 0, accepter.waitFor());
    }

    /**
     * Bluetooth between two emulated devices: the host cancels its wait and the other phone its
     * search; the host declines the first request and accepts the second; in the game the joiner
     * asks for a restart, takes it back, asks again and is refused; the host wins, both play again and
     * the host quits; a phone of another version is turned away; the joiner vanishes during a
     * placement and the host goes back to its menu.
     */
    @Test
    public void bluetoothGame() throws Exception {
        clear();
        File h = new File("target/bt-host.log"), j = new File("target/bt-joiner.log");
        Process host = EmuHarness.phone(TwoPhones.class, h, "host");
        Process joiner = EmuHarness.phone(TwoPhones.class, j, "joiner");
        try {
            joiner.waitFor(240, TimeUnit.SECONDS);
            host.waitFor(60, TimeUnit.SECONDS);
        } finally {
            host.destroyForcibly();
            joiner.destroyForcibly();
        }
        String logs = "host:\n" + EmuHarness.tail(h) + "\njoiner:\n" + EmuHarness.tail(j);
        assertEquals(logs, 0, joiner.waitFor());
        assertEquals(logs, 0, host.waitFor());
    }

    private static Process phone(File log, String number, File dir, File hosts, String... args) throws Exception {
        return EmuHarness.phone(TwoPhones.class, log, Arrays.asList("-Dsms.number=" + number, "-Dsms.dir=" + dir,
                "-Djdk.net.hosts.file=" + hosts), args);
    }

    /** The folder where the phones register their SMS numbers and tell each other where they are. */
    private static File clear() {
        File dir = TwoPhones.DIR.getAbsoluteFile();
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        return dir;
    }
}
