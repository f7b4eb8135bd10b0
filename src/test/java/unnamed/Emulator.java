package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: once per test JVM, starts the IM server stand-in (stubs/imserver with its data file)
 * on a free loopback port, points the shipped settings at that port, and starts the MIDlet in
 * MicroEmulator without a display, at 240x320, with record stores in memory and the JSR-75 file
 * system.
 */
final class Emulator {
    static final String DATA = "stubs/imserver/imserver.txt";
    private static boolean started;

    private Emulator() {
    }

    /**
     * Starts the server and the app, and waits until both accounts have their contact lists. Extra
     * lines are added to the server's data file.
     */
    static synchronized void start(String... extra) throws Exception {
        if (started) {
            return;
        }
        started = true;
        Path data = Files.createTempFile("imserver", ".txt");
        data.toFile().deleteOnExit();
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(DATA)));
        lines.addAll(Arrays.asList(extra));
        Files.write(data, lines);
        ServerSocket free = new ServerSocket(0);
        final String port = String.valueOf(free.getLocalPort());
        free.close();
        setting("ServerPort", port);
        daemon(() -> imserver.ImServer.main(new String[] {data.toString(), port}));
        daemon(() -> Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--resizableDevice", "240", "320", "ui.Main"}));
        waitFor("both accounts ready", 30000, () -> AccountManager.getSession(0).isReady() && AccountManager.getSession(1).isReady());
    }

    /** Overrides one global setting before the app reads it. */
    static void setting(String key, String value) throws Exception {
        Field f = Settings.class.getDeclaredField("values");
        f.setAccessible(true);
        ((Hashtable) f.get(Settings.getInstance())).put(key, value);
    }

    interface Body {
        void run() throws Exception;
    }

    private static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Waits up to ms for the condition; fails the test with the given text when it stays false. */
    static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(50);
        }
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            return false; // the app is still starting
        }
    }

    /** Presses keys on the canvas, as the device does, and lets the screen settle. */
    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            MainCanvas.getInstance().keyPressed(code);
            Thread.sleep(150);
        }
    }

    /** Waits until no screen slide runs. */
    static void settle() throws InterruptedException {
        waitFor("the slide to end", 5000, () -> !MainCanvas.animating);
    }

    /** Closes the shown alerts one by one (Ignore where there is one, else Close); a soft key works once painted. */
    static void closeAlerts() throws InterruptedException {
        for (int i = 0; i < 8 && MainCanvas.getInstance().getCurrentScreen() instanceof AlertEvent; i++) {
            paint();
            keys(MainCanvas.getInstance().getCurrentScreen().softKeys.leftAction != null ? -6 : -7);
        }
    }

    /** Brings the app back to account 0's contact list, with no popup open. */
    static void home() throws InterruptedException {
        settle();
        AccountManager.setCurrentAccount(0);
        AccountManager.setScreen(ContactListView.getInstance(0));
        AccountManager.getInstance().refresh();
        waitFor("account 0's contact list", 5000, () -> MainCanvas.getInstance().getCurrentScreen() == ContactListView.getInstance(0));
    }

    /** Paints the whole canvas into a 240x320 picture. */
    static BufferedImage paint() {
        Image img = Image.createImage(240, 320);
        MainCanvas.getInstance().paint(img.getGraphics());
        return (BufferedImage) ((J2SEMutableImage) img).getImage();
    }
}
