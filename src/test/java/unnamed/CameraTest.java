/*
 * Runs the camera flow: opening it from the menu, the live preview, capturing and saving into a
 * PhotoFolder, the CameraUsageDelay setting and the snapshot-failure alert. Before each test the
 * delay is set to 0 and the encoding to png. After each test the camera is released if still
 * active, the folder is deleted and the app returns home, so a failing test leaves no camera
 * running. The encoding is written into CameraManager's private field by reflection because the
 * setting is read only once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The camera through the stand-in: preview, snapshot saved through FileStore, the usage delay, the error alert. */
public class CameraTest {
    /**
     * A new folder is made for every test and read to find the files that Save writes.
     */
    private static PhotoFolder folder;

    private static ImageCache cache() {
        return ImageCache.getInstance(0);
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void home() throws Exception {
        Emulator.settle();
        Emulator.home();
        folder = new PhotoFolder();
        Emulator.setting("CameraUsageDelay", "0");
        encoding("png");
    }

    @After
    public void clean() throws Exception {
        if (CameraManager.getInstance().isActive()) {
            CameraManager.getInstance().release(false);
        }
        folder.delete();
        Emulator.settle();
        Emulator.home();
    }

    /** The camera's encoding, read from the setting captureEncoding once. */
    private static void encoding(String enc) throws Exception {
        Field f = CameraManager.class.getDeclaredField("encoding");
        f.setAccessible(true);
        f.set(CameraManager.getInstance(), enc);
    }

    /** Soft keys act once their bar was painted (ImageCache renews its bar). */
    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emulator.paint();
            Emulator.keys(code);
        }
    }

    /** Menu entry "Camera" (5th). */
    private static void openCamera() throws Exception {
        // After the left soft key opens the menu, four -2 presses step from the first entry to the
        // fifth and -5 chooses it.
        keys(-6);
        Emulator.settle();
        keys(-2, -2, -2, -2, -5);
        Emulator.settle();
    }

    private static void assertPreview() {
        assertSame(cache(), MainCanvas.getInstance().getCurrentScreen());
        assertEquals(Player.STARTED, cache().getPlayer().getState());
        // The video display must sit at the preview area's top and have its height, both taken
        // from ImageCache.
        assertEquals(cache().getPreviewTop(), cache().getVideoControl().getDisplayY());
        assertEquals(cache().getPreviewHeight(), cache().getVideoControl().getDisplayHeight());
        assertEquals(ResourceStrings.get(0, ResourceStrings.CAPTURE_LABEL), cache().softKeys.leftAction.getLabel());
    }

    private static String alertText() {
        return ((TextItem) MainCanvas.getInstance().getCurrentScreen().root.getChildren()[1].getChildren()[0]).getText();
    }

    @Test
    public void snapshotInTheCaptureEncodingIsSavedWithoutOverwriting() throws Exception {
        encoding("jpeg&quality=80");
        openCamera();
        assertPreview();
        keys(-6); // Capture
        assertEquals(ResourceStrings.get(0, ResourceStrings.SAVE_LABEL), cache().softKeys.leftAction.getLabel());
        // The first save writes Captured.jpeg. The second must not overwrite it and writes
        // Captured1.jpeg instead, so the folder ends up with two files.
        keys(-6, -6); // Save twice
        byte[] jpeg = Files.readAllBytes(new File(folder.dir, "Captured.jpeg").toPath());
        // 0xFFD8 is the JPEG start-of-image marker, which shows the jpeg encoding string was used.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertEquals(2, folder.dir.list().length); // and Captured1.jpeg
        keys(-7); // back to the preview
        assertPreview();
        keys(-7); // leave
        assertSame(ContactListView.getInstance(0), MainCanvas.getInstance().getRootForm());
        assertFalse(CameraManager.getInstance().isActive());
    }

    @Test
    public void aSecondUseWithinCameraUsageDelayIsRefused() throws Exception {
        openCamera();
        keys(-6, -7, -7); // Capture, back to the preview, leave
        // The delay is raised only after the first use, so opening the camera again within 60000
        // ms is refused with an alert over the list.
        Emulator.setting("CameraUsageDelay", "60000");
        openCamera();
        assertSame(ContactListView.getInstance(0), MainCanvas.getInstance().getRootForm());
        assertEquals(ResourceStrings.get(0, ResourceStrings.CAMERA_USAGE_DELAY), alertText());
        keys(-7); // Close
        assertSame(ContactListView.getInstance(0), MainCanvas.getInstance().getCurrentScreen());
        // With the delay back at 0, the third open must show the preview again.
        Emulator.setting("CameraUsageDelay", "0");
        openCamera();
        assertPreview();
    }

    @Test
    public void aFailedSnapshotShowsTheErrorAlertAndOkRestartsThePreview() throws Exception {
        // An unknown encoding makes the snapshot fail.
        encoding("bogus");
        openCamera();
        keys(-6);
        assertEquals(ResourceStrings.get(0, ResourceStrings.SNAPSHOT_FAILED), alertText());
        assertEquals(ResourceStrings.get(0, ResourceStrings.OK), MainCanvas.getInstance().getCurrentScreen().softKeys.rightAction.getLabel());
        keys(-7);
        Emulator.settle();
        assertPreview();
        // A failed snapshot saves nothing into the folder.
        assertEquals(0, folder.dir.list().length);
    }
}
