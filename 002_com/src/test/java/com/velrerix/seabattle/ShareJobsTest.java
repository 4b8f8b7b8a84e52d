/*
 * Drives the game through the emulator harness to check online scores against a local score server
 * or a stalled HTTP stub, MMS sending into an outbox folder, and screenshot listing, saving and
 * deleting on an emulated drive. setUp points the siemens.drive0 and siemens.mms.outbox properties
 * at folders in a per-test temporary folder, initialises the Siemens profile, empties the record
 * stores and resets the static ScreenshotManager.screenshotSaved flag, so each test starts from
 * the same static state. Tests then walk the MIDlet by menu rows and commands tied to engine step
 * numbers, and tearDown stops it, any score server and both properties.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.emu.EmuHarness;
import com.velrerix.stubs.scores.ScoreServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Online scores, the score by MMS and the "Show a friend" screenshots, each from the main menu as
 * a user does it. The phone's drive 0:/ and the MMS outbox are folders under target/.
 */
public class ShareJobsTest {

    /**
     * Each test gets its own folder under target, removed by JUnit afterwards; drive0 and outbox
     * both live inside it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder(new File("target"));

    private SeaBattleMIDlet m;
    private File drive;
    private File outbox;
    /**
     * Only the online score test sets this field, which is why tearDown checks for null before
     * stopping it.
     */
    private ScoreServer server;

    @Before
    public void setUp() throws Exception {
        new File("target").mkdirs();
        drive = dir.newFolder("drive0");
        // Only the path is chosen here; the folder itself is not created by the test.
        outbox = new File(dir.getRoot(), "outbox");
        // Both properties are set before EmuHarness.init and before any MIDlet starts, and
        // tearDown clears them so later test classes in the same JVM don't inherit these folders.
        System.setProperty("siemens.drive0", drive.getPath());
        System.setProperty("siemens.mms.outbox", outbox.getPath());
        EmuHarness.init(EmuHarness.SIEMENS);
        EmuHarness.clearRecordStores();
        // The flag is static and outlives a test; savedScreenshotsAreListedByNumber shows that
        // when it is true the temp Screenshot.jpg is left out of the listing.
        ScreenshotManager.screenshotSaved = false;
    }

    @After
    public void tearDown() throws Exception {
        // Runs after failed tests too, so a running MIDlet or server never leaks into the next
        // test.
        Play.stop(m);
        if (server != null) {
            server.stop();
        }
        System.clearProperty("siemens.drive0");
        System.clearProperty("siemens.mms.outbox");
    }

    @Test
    public void theNicknameIsRegisteredPastItsRefusalsAndTheScoreComesBackInTheTopList() throws Exception {
        server = new ScoreServer();
        // start(0) returns the port, from which the base URL of the service is built.
        String url = "http://127.0.0.1:" + server.start(0) + "/";
        System.setProperty("seabattle.scores.url", url);
        // another phone holds "Hood" with 400 points
        http(url + "register?name=Hood&key=other");
        http(url + "submit?name=Hood&key=other&score=400");
        // The saved score carries the name another key already registered, so the first
        // registration is refused as taken.
        savedScore(250, "Hood");
        m = Play.start();
        // Step 9 is where StartTest finds the main menu.
        Play.menu(m, 9, 1);
        Play.command(m, 216, "Send");
        Play.menu(m, 218, 0);
        Play.command(m, 236, "Yes");
        // taken: another name is asked for
        Play.command(m, 228, "Yes");
        Play.screen(m, 230, GameMenuForm.class);
        // The name offered for a retry is the refused one.
        assertEquals("Hood", GameMenuForm.inputField.getString());
        // "Jo" has two characters, below the 3-to-12 rule, so the next screen is another name
        // request.
        GameMenuForm.inputField.setString("Jo");
        Play.command(m, 230, "Send");
        // against the rules (3 to 12 characters): a new name
        Play.screen(m, 232, GameMenuForm.class);
        // "Admin" has five characters and meets the length rule, yet the service still refuses it.
        GameMenuForm.inputField.setString("Admin");
        Play.command(m, 232, "OK");
        // kept by the service: back to the choice
        Play.command(m, 234, "OK");
        // The command with an empty label leads back from the choice at step 218 to the name form
        // at 216.
        Play.command(m, 218, "");
        Play.screen(m, 216, GameMenuForm.class);
        // "Drake" is free, so this registration and the submission both go through.
        GameMenuForm.inputField.setString("Drake");
        Play.command(m, 216, "Send");
        Play.menu(m, 218, 0);
        Play.command(m, 236, "Yes");
        GameMenuForm top = Play.screen(m, 226, GameMenuForm.class);
        // The list fills from a background request; more than five items must be present before
        // items 1, 2 and the last are read.
        EmuHarness.waitFor("the top list", () -> top.size() > 5, 5000);
        // Hood's 400 ranks above Drake's 250, giving places 1 and 2.
        assertEquals("1. Hood :400", ((StringItem) top.get(1)).getText());
        assertEquals("2. Drake :250", ((StringItem) top.get(2)).getText());
        // The last item repeats the player's own place as its label, separate from the list rows.
        assertEquals("2. Drake :250", ((StringItem) top.get(top.size() - 1)).getLabel());
        // The server's own top list has one "score name" line per entry, which shows the
        // submission reached it.
        assertTrue(http(url + "top").contains("250 Drake\n"));
        Play.command(m, 226, "OK");
        Play.step(9);
    }

    @Test
    public void aSubmissionCancelledWhileTheServiceIsSlowReturnsToTheChoice() throws Exception {
        // The latch holds every request of the stub until countDown, so the game stays on its
        // waiting screen long enough to be cancelled; await gives up after 10 seconds as an upper
        // bound.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers the same two-byte body "0\n", and only after the latch is released.
        slow.createContext("/", x -> {
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("0\n".getBytes());
            x.close();
        });
        slow.start();
        try {
            System.setProperty("seabattle.scores.url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            savedScore(250, "Drake");
            m = Play.start();
            Play.menu(m, 9, 1);
            Play.command(m, 216, "Send");
            Play.menu(m, 218, 0);
            Play.command(m, 236, "Yes");
            Play.step(220);
            // the waiting screen takes the cancel key when it is painted
            GameScreen c = EmuHarness.waitCurrent(m, GameScreen.class, 5000);
            // The harness does not repaint on its own here, so paint is called directly on an
            // off-screen 240x320 image to make the screen handle the queued key.
            c.keyPressed(Play.SOFT_RIGHT);
            c.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
            Play.step(267);
            // the service accepts the name after the cancel
            answer.countDown();
            Play.screen(m, 218, MenuScreen.class);
        } finally {
            answer.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void theScoreGoesByMmsWithTheLogoOrAPictureFromTheBrowserAndBadNumbersGetTheirMessages() throws Exception {
        File holiday = new File(drive, "Pictures/Holiday");
        holiday.mkdirs();
        // The small picture is one colour and 60x40; the big one is 300x300 noise, which
        // compresses badly and makes a large file.
        byte[] small = jpeg(new File(holiday, "small.jpg"), 60, 40, false);
        jpeg(new File(holiday, "big.jpg"), 300, 300, true);
        savedScore(250, "Drake");
        m = Play.start();
        Play.menu(m, 9, 1);
        Play.command(m, 216, "Send");
        Play.menu(m, 218, 1);
        // the game's logo, sent once the number is right
        Play.command(m, 238, "Send");
        Play.command(m, 240, "Send");
        Play.command(m, 269, "OK");
        GameMenuForm.phoneField.setString("0170-123");
        Play.command(m, 240, "Send");
        Play.command(m, 260, "OK");
        // A number with a leading plus and only digits passes; step 245 then asks for
        // confirmation.
        GameMenuForm.phoneField.setString("+491701234567");
        GameMenuForm.subjectField.setString("My score");
        Play.command(m, 240, "Send");
        Play.command(m, 245, "Yes");
        Play.step(9);
        // Each sent message gets its own folder in the outbox, numbered from 1; the logo message
        // is the first.
        String text = message(1);
        assertTrue(text, text.startsWith("To: mms://+491701234567\nSubject: My score\n"));
        // The logo attachment matches the drive's Pictures/applogo.jpg byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(drive, "Pictures/applogo.jpg").toPath()), part(1, "Picture.jpg"));
        assertTrue(new String(part(1, "text.txt"), StandardCharsets.UTF_8).startsWith("Name: Drake\nScore: 250\n"));

        // a picture from a folder of the phone's Pictures: too large, then another one
        Play.menu(m, 9, 1);
        Play.command(m, 216, "Send");
        Play.menu(m, 218, 1);
        Play.command(m, 238, "Browse");
        // The first pick enters the Holiday folder and waits for big.jpg; picking a file with no
        // next entry returns to step 238.
        pick("Holiday/", "big.jpg");
        pick("big.jpg", null);
        Play.command(m, 238, "Send");
        Play.step(240);
        // The number field starts empty again for the second message.
        assertTrue(GameMenuForm.phoneField.getString().isEmpty());
        GameMenuForm.phoneField.setString("0170123");
        Play.command(m, 240, "Send");
        // With a valid number the big picture is refused at step 283; the empty command then goes
        // back to the picture choice for another pick.
        Play.command(m, 283, "OK");
        Play.command(m, 240, "");
        Play.command(m, 238, "Browse");
        pick("Holiday/", "small.jpg");
        // back up to Pictures and down again
        Play.command(m, 281, "");
        pick("Holiday/", "small.jpg");
        pick("small.jpg", null);
        Play.command(m, 238, "Send");
        Play.step(240);
        GameMenuForm.phoneField.setString("0170123");
        Play.command(m, 240, "Send");
        Play.command(m, 245, "Yes");
        Play.step(9);
        // The second message lands in folder 2, and its picture is the small file unchanged.
        assertTrue(message(2).startsWith("To: mms://0170123\n"));
        assertArrayEquals(small, part(2, "Picture.jpg"));
    }

    @Test
    public void aScreenshotOfTheGameIsListedShownSavedSentAndDeleted() throws Exception {
        File saved = new File(drive, "Pictures/SeaBattle/Screenshots/SeaBattle");
        saved.mkdirs();
        // Two saved screenshots already exist; older keeps the bytes of SeaBattle_1 to prove
        // saving never overwrites it.
        byte[] older = jpeg(new File(saved, "SeaBattle_1.jpg"), 20, 20, false);
        jpeg(new File(saved, "SeaBattle_0.jpg"), 20, 20, false);
        m = Play.start();
        Play.newGame(m, 0);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 0);
        Play.command(m, 67, "OK");
        Play.step(68);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 108, 2);
        // the intro, the first time only
        Play.step(137);
        // The intro is scrolled once only when it has more than six lines, before the right soft
        // key leaves it.
        if (FileBrowserScreen.lineCount > 6) {
            press(Play.DOWN, () -> FileBrowserScreen.scrollOffset == 1);
        }
        press(Play.SOFT_RIGHT, () -> GameEngine.currentStep == 148);
        // A fresh screenshot is written to temp/Screenshot.jpg before the browser lists it.
        File shot = new File(drive, "Pictures/SeaBattle/Screenshots/temp/Screenshot.jpg");
        BufferedImage picture = ImageIO.read(shot);
        assertEquals(240, picture.getWidth());
        // More than one quantised colour among the sampled pixels shows the picture is not blank.
        assertTrue("the board is on it", colours(picture) > 1);
        // The fresh shot comes first, ahead of the saved ones in number order.
        assertEquals(Arrays.asList("Screenshot.jpg", "SeaBattle_0.jpg", "SeaBattle_1.jpg"), FileBrowserScreen.items);
        // its details
        press(Play.FIRE, () -> GameEngine.currentStep == 152);
        press(Play.FIRE, () -> GameEngine.currentStep == 148);

        // saved under the next number
        press(Play.SOFT_RIGHT, () -> GameEngine.currentStep == 150);
        Play.menu(m, 150, 1);
        Play.command(m, 183, "Yes");
        Play.step(148);
        // Saving takes the next free number, 2, since 0 and 1 exist; the list then drops the temp
        // shot.
        File copy = new File(saved, "SeaBattle_2.jpg");
        assertTrue(copy.isFile());
        assertArrayEquals(older, Files.readAllBytes(new File(saved, "SeaBattle_1.jpg").toPath()));
        assertEquals(Arrays.asList("SeaBattle_0.jpg", "SeaBattle_1.jpg", "SeaBattle_2.jpg"), FileBrowserScreen.items);

        // the first one deleted: the others move up
        byte[] mine = Files.readAllBytes(copy.toPath());
        press(Play.SOFT_RIGHT, () -> GameEngine.currentStep == 150);
        Play.menu(m, 150, 1);
        Play.command(m, 195, "Yes");
        Play.step(148);
        assertEquals(Arrays.asList("SeaBattle_0.jpg", "SeaBattle_1.jpg"), FileBrowserScreen.items);
        assertArrayEquals(mine, Files.readAllBytes(new File(saved, "SeaBattle_1.jpg").toPath()));
        assertFalse(copy.exists());

        // sent by MMS: no number, a wrong one, then sent; a failed sending gets its message
        press(Play.DOWN, () -> FileBrowserScreen.selectedIndex == 1);
        Play.step(148);
        press(Play.SOFT_LEFT, () -> GameEngine.currentStep == 154);
        Play.command(m, 154, "Send");
        // An empty number gives step 168 and "12#4" gives step 158 before "+4930123" is accepted.
        Play.command(m, 156, "Send");
        Play.command(m, 168, "OK");
        GameMenuForm.phoneField.setString("12#4");
        Play.command(m, 156, "Send");
        Play.command(m, 158, "OK");
        GameMenuForm.phoneField.setString("+4930123");
        Play.command(m, 156, "Send");
        Play.command(m, 166, "Yes");
        Play.step(148);
        assertTrue(message(1).startsWith("To: mms://+4930123\n"));
        assertArrayEquals(mine, part(1, "Picture.jpg"));
        // With the outbox path pointing at an existing JPEG file, no numbered folder can be made
        // inside it, so this sending fails and its message at step 289 is acknowledged.
        System.setProperty("siemens.mms.outbox", new File(saved, "SeaBattle_0.jpg").getPath());
        press(Play.SOFT_LEFT, () -> GameEngine.currentStep == 154);
        Play.command(m, 154, "Send");
        GameMenuForm.phoneField.setString("+4930123");
        Play.command(m, 156, "Send");
        Play.command(m, 166, "Yes");
        Play.command(m, 289, "OK");
        Play.step(148);
    }

    @Test
    public void deleteAllAsksForEachForeignFileEveryTime() throws Exception {
        File saved = new File(drive, "Pictures/SeaBattle/Screenshots/SeaBattle");
        saved.mkdirs();
        // One numbered screenshot plus two foreign files, whose names don't follow the SeaBattle_n
        // pattern.
        jpeg(new File(saved, "SeaBattle_0.jpg"), 20, 20, false);
        jpeg(new File(saved, "holiday.jpg"), 20, 20, false);
        jpeg(new File(saved, "beach.jpg"), 20, 20, false);
        m = Play.start();
        Play.newGame(m, 1);
        Play.keys(m, Play.SOFT_RIGHT);
        Play.menu(m, 89, 0);
        Play.command(m, 67, "OK");
        // one question per file that is no screenshot: the first kept, then deleted
        for (String[] answers : new String[][] {{"No", "Yes"}, {"Yes"}, {}}) {
            Play.step(68);
            Play.keys(m, Play.SOFT_RIGHT);
            Play.menu(m, 108, 2);
            // Only the first pass has two answers, and only the first pass shows the intro.
            if (answers.length == 2) {
                Play.step(137);
                press(Play.SOFT_RIGHT, () -> GameEngine.currentStep == 148);
            }
            Play.step(148);
            press(Play.SOFT_RIGHT, () -> GameEngine.currentStep == 150);
            Play.menu(m, 150, 3);
            Play.command(m, 199, "Yes");
            for (String a : answers) {
                Play.command(m, 201, a);
            }
            Play.menu(m, 108, 0);
            assertEquals("the foreign file kept", answers.length / 2, saved.list().length);
            // The temp screenshot taken on entering is gone after each delete-all as well.
            assertFalse(new File(drive, "Pictures/SeaBattle/Screenshots/temp/Screenshot.jpg").exists());
        }
    }

    @Test
    public void savedScreenshotsAreListedByNumber() throws Exception {
        File saved = new File(drive, "Pictures/SeaBattle/Screenshots/SeaBattle");
        File temp = new File(drive, "Pictures/SeaBattle/Screenshots/temp");
        saved.mkdirs();
        temp.mkdirs();
        jpeg(new File(temp, "Screenshot.jpg"), 20, 20, false);
        // Numbers are written out of order and include two digits, so the check below proves
        // numeric order: 9 before 10, which a plain string sort would reverse.
        for (int n : new int[] {10, 2, 0, 11, 1, 9}) {
            jpeg(new File(saved, "SeaBattle_" + n + ".jpg"), 20, 20, false);
        }
        m = Play.start();
        ScreenshotManager screenshots = Play.engine(m).getScreenshots();
        assertEquals(0, screenshots.scanScreenshots());
        assertEquals(Arrays.asList("Screenshot.jpg", "SeaBattle_0.jpg", "SeaBattle_1.jpg", "SeaBattle_2.jpg",
                "SeaBattle_9.jpg", "SeaBattle_10.jpg", "SeaBattle_11.jpg"), FileBrowserScreen.items);
        // With the flag true, the rescan leaves the temp Screenshot.jpg out.
        ScreenshotManager.screenshotSaved = true;
        screenshots.scanScreenshots();
        assertEquals(Arrays.asList("SeaBattle_0.jpg", "SeaBattle_1.jpg", "SeaBattle_2.jpg", "SeaBattle_9.jpg",
                "SeaBattle_10.jpg", "SeaBattle_11.jpg"), FileBrowserScreen.items);
    }

    private static void savedScore(int score, String name) {
        // The score goes straight into the record store before the MIDlet starts, so the send menu
        // finds it.
        HighScoreStore store = new HighScoreStore();
        store.initRecordStores();
        store.saveScore("", score, name);
    }

    /** Presses a key on the game screen and waits for what it does. */
    private void press(int key, Callable<Boolean> done) throws Exception {
        GameScreen c = EmuHarness.waitCurrent(m, GameScreen.class, 5000);
        c.keyPressed(key);
        c.keyReleased(key);
        // The timeout message names the key and the step reached, to show where a run got stuck.
        EmuHarness.waitFor("key " + key + " at step " + GameEngine.currentStep, done, 5000);
    }

    /** Picks the entry of the picture browser's list, then waits for the entry expected next. */
    private void pick(String entry, String next) throws Exception {
        // The picture browser is a MenuScreen at step 281; the entry may appear only after the
        // folder is read.
        List l = Play.screen(m, 281, MenuScreen.class);
        EmuHarness.waitFor(entry + " listed", () -> index(l, entry) >= 0, 5000);
        Play.menu(m, 281, index(l, entry));
        if (next != null) {
            // Both the step and the next entry are required, so the following pick works on the
            // refreshed listing rather than the old one.
            EmuHarness.waitFor(next + " listed", () -> GameEngine.currentStep == 281 && index(l, next) >= 0, 5000);
        } else {
            Play.screen(m, 238, GameMenuForm.class);
        }
    }

    /**
     * Returns the first row whose text equals s, or -1 when none does.
     */
    private static int index(List l, String s) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(s)) {
                return i;
            }
        }
        return -1;
    }

    private String message(int n) throws Exception {
        return new String(part(n, "message.txt"), StandardCharsets.UTF_8);
    }

    private byte[] part(int n, String name) throws Exception {
        // Parts are read from outbox/<n>/<name>, so part(2, "Picture.jpg") reads
        // outbox/2/Picture.jpg.
        return Files.readAllBytes(new File(outbox, n + "/" + name).toPath());
    }

    /** Writes a JPEG of one colour, or of noise (large), and returns its bytes. */
    private static byte[] jpeg(File f, int w, int h, boolean noise) throws Exception {
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seeding with the width makes the noise, and so the file, the same on every run.
        Random r = new Random(w);
        for (int p = 0; p < w * h; p++) {
            // Pixels go row by row: for w = 300, p = 301 is column 1 of row 1.
            i.setRGB(p % w, p / w, noise ? r.nextInt() : 0x3366cc);
        }
        ImageIO.write(i, "jpg", f);
        return Files.readAllBytes(f.toPath());
    }

    private static int colours(BufferedImage i) {
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int y = 0; y < i.getHeight(); y += 4) {
            for (int x = 0; x < i.getWidth(); x += 4) {
                // Masking with 0xe0e0e0 keeps the top three bits of each channel, so JPEG noise
                // around one colour counts once; sampling every fourth pixel keeps the count
                // quick.
                seen.add(i.getRGB(x, y) & 0xe0e0e0);
            }
        }
        return seen.size();
    }

    private static String http(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The "\A" delimiter makes the whole body one token; an empty body would make next()
            // throw NoSuchElementException.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
