/*
 * Drives the running emulator through key presses to check the photo gallery, the full image and
 * the emoticon picker of the text entry. Every test starts from the home screen. Tests that need
 * images build a fresh folder through PhotoFolder, and clean() deletes it before returning home.
 * openGallery reaches the gallery through the menu and returns its PhotoItem, whose title and
 * thumbnail the tests poll while pressing Left and Right. Full-image checks read the painted
 * pixels and the ImageCache's private image field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The photo gallery over the image folder, the full image, the emoticon picker of the text entry. */
public class PhotoTest {
    /**
     * Stays null in tests that build no folder, so clean() then only goes home; JUnit makes a new
     * instance for each test, so it never carries over.
     */
    private PhotoFolder folder;

    private static MainCanvas canvas() {
        return MainCanvas.getInstance();
    }

    /**
     * The emulator starts once for the whole class, so each test relies on home() to reset the
     * screen.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void home() throws Exception {
        Emulator.home();
    }

    /**
     * Deletes the folder before going home so the next test's gallery starts without these files.
     */
    @After
    public void clean() throws Exception {
        if (folder != null) {
            folder.delete();
        }
        home();
    }

    /** Menu entry "Photos" (4th); returns the gallery's PhotoItem. */
    private static PhotoItem openGallery() throws Exception {
        // Menu soft key first; settle lets the menu open before the Downs are sent.
        Emulator.keys(-6);
        Emulator.settle();
        Emulator.keys(-2, -2, -2, -5);
        // The gallery is shown in ImageCache 0, and the wait also requires that no animation is
        // running before keys are sent.
        Emulator.waitFor("the gallery", 5000, () -> canvas().getRootForm() == ImageCache.getInstance(0) && !MainCanvas.animating);
        // The first content child of the gallery is taken as its PhotoItem.
        return (PhotoItem) ImageCache.getInstance(0).contentArea.getChildren()[0];
    }

    @Test
    public void galleryListsTheFolderImagesAndFireShowsTheFullImage() throws Exception {
        // Three images with distinct sizes and colours, plus a text file and a subfolder that the
        // set compared below must not contain.
        folder = new PhotoFolder();
        folder.image("red.png", 90, 60, 0xFF0000);
        folder.image("green.jpg", 60, 90, 0x00FF00);
        folder.image("blue.gif", 30, 30, 0x0000FF);
        new File(folder.dir, "notes.txt").createNewFile();
        new File(folder.dir, "album").mkdir();
        PhotoItem item = openGallery();
        Set<String> seen = new HashSet<>();
        // Four rounds over three images: each round waits for the thumbnail, records the title and
        // presses Right, and the set absorbs the repeat of the last title.
        for (int i = 0; i < 4; i++) { // the 3rd Right stays on the last image
            Emulator.waitFor("thumbnail", 5000, item::hasImage);
            seen.add(item.getTitle());
            Emulator.keys(-4);
        }
        assertEquals(new HashSet<>(Arrays.asList("red.png", "green.jpg", "blue.gif")), seen);
        // After three Rights the shared index ends at 2, the last of indices 0 to 2, which shows
        // Right does not wrap.
        assertEquals(2, TaskQueue.getInstance().currentIndex);
        // The test does not fix the gallery's order, so it steps Left until the red image's title
        // is current.
        while (!item.getTitle().equals("red.png")) {
            Emulator.keys(-3);
        }
        Emulator.waitFor("thumbnail", 5000, item::hasImage);
        // Holding FileStore's lock while pressing fire keeps the full image from loading, so the
        // ProgressScreen can be asserted before it is replaced.
        synchronized (FileStore.getInstance()) { // the full image waits for the file
            canvas().keyPressed(-5);
            assertTrue("loading screen first", canvas().getCurrentScreen() instanceof ProgressScreen);
        }
        ImageCache cache = ImageCache.getInstance(0);
        // The full image appears in the same ImageCache screen that showed the gallery.
        Emulator.waitFor("the full image", 5000, () -> canvas().getRootForm() == cache);
        // Samples x 120 halfway down the preview area and masks off the alpha byte to expect pure
        // red.
        assertEquals(0xFF0000, Emulator.paint().getRGB(120, cache.getPreviewTop() + cache.getPreviewHeight() / 2) & 0xFFFFFF);
        Image shown = (Image) ChatTest.field(cache, ImageCache.class, "image");
        // The red source is 90 by 60, wider than tall, so a taller shown image proves it was
        // rotated.
        assertTrue("turned upright", shown.getHeight() > shown.getWidth());
        Emulator.keys(-7); // to the gallery
        assertSame(cache, canvas().getRootForm());
        Emulator.keys(-5); // the full image again, turned the same way
        Image again = (Image) ChatTest.field(cache, ImageCache.class, "image");
        // Comparing sizes as a WxH string shows the second opening kept the same orientation.
        assertEquals(shown.getWidth() + "x" + shown.getHeight(), again.getWidth() + "x" + again.getHeight());
        // Two Backs: from the full image to the gallery, then from the gallery to account 0's
        // contact list.
        Emulator.keys(-7);
        Emulator.keys(-7);
        assertSame(ContactListView.getInstance(0), canvas().getRootForm());
    }

    @Test
    public void anEmptyFolderShowsNoPhotosAndFireDoesNothing() throws Exception {
        folder = new PhotoFolder();
        // With no images, fire and Right both leave the gallery current, and the title shows the
        // NO_PHOTOS string.
        PhotoItem item = openGallery();
        Emulator.keys(-5, -4);
        assertSame(ImageCache.getInstance(0), canvas().getCurrentScreen());
        assertEquals(ResourceStrings.get(0, ResourceStrings.NO_PHOTOS), item.getTitle());
    }

    @Test
    public void starInTheTextEntryPicksAnEmoticonWithItsCaption() throws Exception {
        // Opens account 0's conversation with bob directly rather than through the menus.
        AccountManager.show(0, ChatManager.getInstance().getScreen(0, "bob", false), 0);
        Emulator.settle();
        Emulator.paint(); // soft keys work once painted
        Emulator.keys(-6); // Write
        Emulator.settle();
        // Two taps of key 2 type "b"; star then opens the picker instead of typing a character.
        Emulator.keys(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_STAR); // "b", then the picker
        CarouselPopup picker = (CarouselPopup) canvas().getCurrentScreen();
        // The picker's captions are the labels of account 0's image provider, in the same order.
        String[] codes = ImageProvider.forAccount(0).getLabels();
        assertEquals(codes[0], picker.getSelectedCaption());
        // Trace: selection starts at 0, two Rights give 2, three Lefts give 1, 0 and then wrap to
        // the last index, and one Right wraps back to 0.
        Emulator.keys(-4, -4);
        assertEquals(codes[2], picker.getSelectedCaption());
        Emulator.keys(-3, -3, -3); // wraps to the last
        assertEquals(codes[codes.length - 1], picker.getSelectedCaption());
        Emulator.keys(-4, -5); // wraps to the first, fire selects
        TextInputScreen entry = (TextInputScreen) canvas().getCurrentScreen();
        assertEquals("b" + codes[0], entry.getText());
        // A second picker dismissed with Close must leave the text as it was.
        Emulator.keys(Canvas.KEY_STAR, -7); // Close adds nothing
        assertEquals("b" + codes[0], ((TextInputScreen) canvas().getCurrentScreen()).getText());
        entry.setText("");
        canvas().goBack();
    }
}
