package com.velrerix.emu;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The emulator in-process and headless, built from the same pieces as org.microemu.app.Headless,
 * shared by the tests of every program module. The emulator state is static: one device per JVM,
 * tests run one after another.
 */
public final class EmuHarness {

    /** The phone of 001: MIDP's own key codes on a 240x320 screen. */
    public static final String PHONE = "device/phone240x320/device.xml";
    /** The Siemens handset of 002 and 003: its own key codes on a 240x320 screen. */
    public static final String SIEMENS = "device/siemens/device.xml";

    private static Common common;
    public static NoUiDisplayComponent screen;

    private EmuHarness() {
    }

    public static synchronized void init(String device) {
        if (common != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // what MicroEmulator's class loader answers a MIDlet's System.getProperty with
        for (String[] p : new String[][] { { "microedition.configuration", "CLDC-1.0" },
                { "microedition.profiles", "MIDP-2.0" }, { "microedition.platform", "MicroEmulator" } }) {
            if (System.getProperty(p[0]) == null) {
                System.setProperty(p[0], p[1]);
            }
        }
        final NoUiDisplayComponent dc = new NoUiDisplayComponent();
        screen = dc;
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return dc;
            }

            public InputMethod getDeviceInputMethod() {
                return im;
            }

            public DeviceDisplay getDeviceDisplay() {
                return dd;
            }

            public FontManager getDeviceFontManager() {
                return fm;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(ctx);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        common.initParams(params, new DeviceEntry("Test device", null, device, true, false), J2SEDevice.class);
    }

    /** Sets an attribute of the MIDlet suite (e.g. MIDlet-Version), as a jar's manifest gives it. */
    public static void appProperty(String key, String value) throws Exception {
        java.lang.reflect.Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((java.util.jar.Manifest) jad.get(common)).getMainAttributes().putValue(key, value);
    }

    /** Creates and starts a MIDlet on the calling thread, as Common.startMidlet does. */
    public static <T extends MIDlet> T start(Class<T> cls) throws Exception {
        MIDletBridge.setThreadMIDletContext(null);
        T m = cls.newInstance();
        MIDletBridge.getMIDletAccess(m).startApp();
        MIDletBridge.setThreadMIDletContext(null);
        return m;
    }

    public static DisplayAccess display(MIDlet m) {
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    public static Displayable current(MIDlet m) {
        DisplayAccess da = display(m);
        return da == null ? null : da.getCurrent();
    }

    /** Display.setCurrent is asynchronous: polls until the current screen is of the type. */
    public static <D> D waitCurrent(MIDlet m, Class<D> type, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Displayable d = current(m);
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the screen never became a " + type.getName() + ", it is " + current(m));
    }

    public static void waitFor(String what, Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(cond.call())) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(what + ": not so after " + ms + " ms");
    }

    /** Fires the command of the current screen whose label is given, as its soft key does. */
    public static void command(MIDlet m, String label) {
        settle(m);
        Displayable d = current(m);
        for (Object o : display(m).getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (label.equals(c.getLabel())) {
                display(m).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + d);
    }

    /** Picks item i of the current List, as the select key does on an IMPLICIT list. */
    public static void select(MIDlet m, int i) {
        settle(m);
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current(m);
        l.setSelectedIndex(i, true);
        display(m).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
    }

    /**
     * A soft key reaches the MIDlet after the show and hide notices already queued, as a user's
     * does; the commands above run on the calling thread, so they wait for those first.
     */
    static void settle(MIDlet m) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(m).callSerially(done::countDown);
        try {
            done.await(20, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A key press and release through the emulator's event queue. */
    public static void key(MIDlet m, int keyCode) throws Exception {
        display(m).keyPressed(keyCode);
        display(m).keyReleased(keyCode);
    }

    /**
     * Types the text on the computer's keyboard into the emulator, a key a letter, as the window
     * hands each key on: it reaches a text field only if the field has the focus.
     */
    public static void type(MIDlet m, String text) throws Exception {
        settle(m);
        org.microemu.device.j2se.J2SEInputMethod im = (org.microemu.device.j2se.J2SEInputMethod)
                org.microemu.device.DeviceFactory.getDevice().getInputMethod();
        java.awt.Component window = new java.awt.Component() {
        };
        for (char c : text.toCharArray()) {
            java.awt.event.KeyEvent ev = new java.awt.event.KeyEvent(window, java.awt.event.KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c), c);
            org.microemu.device.j2se.J2SEButton button = im.getButton(ev);
            im.buttonPressed(button, c);
            im.buttonReleased(button, c);
        }
        settle(m);
    }

    public static void clearRecordStores() {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
    }

    private static int btPort;

    /**
     * Bluetooth between phones in separate JVMs (a MIDlet whose state is static runs once per
     * JVM): starts BlueCove's emulator registry in this JVM on a free port, once, and returns the
     * port; phones reach it on localhost. Its settings (bluecove.emulator.properties) come from
     * the stubs jar.
     */
    public static synchronized int btRegistry() throws Exception {
        if (btPort == 0) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                btPort = s.getLocalPort();
            }
            com.intel.bluetooth.rmi.Server.start(String.valueOf(btPort));
        }
        return btPort;
    }

    /**
     * Starts a phone: another JVM on this test class path running main(args), headless, whose
     * emulated Bluetooth device joins the registry of btRegistry(). Its output goes to the log.
     */
    public static Process phone(Class<?> main, java.io.File log, String... args) throws Exception {
        return phone(main, log, new ArrayList<String>(), args);
    }

    /** As phone(main, log, args), with more JVM arguments (e.g. -Dsms.number=+1001) for that phone. */
    public static Process phone(Class<?> main, java.io.File log, List<String> jvmArgs, String... args)
            throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", cp, "-Djava.awt.headless=true",
                "-Duser.home=" + System.getProperty("user.home"), "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + btRegistry()));
        cmd.addAll(jvmArgs);
        cmd.add(main.getName());
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    }

    /**
     * Two phones play to the end, each main(arg) in its own JVM with its log target/bt-<arg>.log:
     * "host" within 240 s, then "join" within 30 s more; each must exit with 0.
     */
    public static void hostAndJoin(Class<?> main) throws Exception {
        java.io.File host = new java.io.File("target/bt-host.log"), join = new java.io.File("target/bt-join.log");
        Process h = phone(main, host, "host");
        Process j = phone(main, join, "join");
        try {
            h.waitFor(240, java.util.concurrent.TimeUnit.SECONDS);
            j.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            h.destroyForcibly();
            j.destroyForcibly();
        }
        String logs = "host:\n" + tail(host) + "\njoin:\n" + tail(join);
        org.junit.Assert.assertEquals(logs, 0, h.waitFor());
        org.junit.Assert.assertEquals(logs, 0, j.waitFor());
    }

    /** The end of a phone's log, without the JDK's stack frames and the sound system's noise. */
    public static String tail(java.io.File log) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String line : java.nio.file.Files.readAllLines(log.toPath())) {
            if (!line.startsWith("\tat java") && !line.contains("Midi") && !line.contains("SourceDataLine")) {
                b.append(line).append('\n');
            }
        }
        return b.length() > 4000 ? b.substring(b.length() - 4000) : b.toString();
    }

    public static void destroy(MIDlet m) throws Exception {
        MIDletBridge.getMIDletAccess(m).destroyApp(true);
    }
}
