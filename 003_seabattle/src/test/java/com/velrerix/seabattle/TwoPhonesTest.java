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
        File dir = new File("target/sms-two-phones").getAbsoluteFile();
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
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
        String logs = "inviter:\n" + tail(a) + "\nrefuser:\n" + tail(b) + "\naccepter:\n" + tail(c);
        assertEquals(logs, 0, refuser.waitFor());
        assertEquals(logs, 0, inviter.waitFor());
        assertEquals(logs, 0, accepter.waitFor());
    }

    private static Process phone(File log, String number, File dir, File hosts, String... args) throws Exception {
        return EmuHarness.phone(TwoPhones.class, log, Arrays.asList("-Dsms.number=" + number, "-Dsms.dir=" + dir,
                "-Djdk.net.hosts.file=" + hosts), args);
    }

    static String tail(File f) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String line : Files.readAllLines(f.toPath())) {
            if (!line.startsWith("\tat java") && !line.contains("Midi") && !line.contains("SourceDataLine")) {
                b.append(line).append('\n');
            }
        }
        return b.length() > 4000 ? b.substring(b.length() - 4000) : b.toString();
    }
}
