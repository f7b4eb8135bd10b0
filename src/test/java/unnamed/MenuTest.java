/*
 * Checks menus on the running app. The left soft key (-6) opens a popup menu over account 0's
 * list, entries run their actions, and -7 or -6 inside the menu close it. Before each test
 * Emulator.home brings back the list with no popup. openMenu waits for the slide to end before
 * asserting, because the popup becomes current only after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Soft keys open menus, menu entries run their actions, timed repaints show. */
public class MenuTest {
    private static final MainCanvas canvas() {
        return MainCanvas.getInstance();
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void home() throws Exception {
        Emulator.home();
    }

    private static void openMenu() throws InterruptedException {
        Emulator.keys(-6);
        Emulator.settle();
        assertTrue("menu open", canvas().getCurrentScreen() instanceof PopupMenu);
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndAnEntryRunsItsAction() throws Exception {
        openMenu();
        // After the entry runs, the canvas and the account manager must both have the form as
        // their current screen.
        assertEquals(5, ((PopupMenu) canvas().getCurrentScreen()).getItems().length);
        Emulator.keys(-2, -5); // "Search rooms"
        Emulator.settle();
        assertTrue("the menu closed and the form shows", canvas().getCurrentScreen() instanceof ActionEvent);
        assertSame(canvas().getCurrentScreen(), AccountManager.getInstance().getCurrentScreen());
        Emulator.keys(-7); // the form's Back
        assertSame(ContactListView.getInstance(0), canvas().getCurrentScreen());
    }

    @Test
    public void theMenusBackAndCloseKeysCloseItWithoutRunningAnEntry() throws Exception {
        openMenu();
        Emulator.keys(-7); // Close
        assertSame(ContactListView.getInstance(0), canvas().getCurrentScreen());
        openMenu();
        Emulator.keys(-6); // Back
        assertSame(ContactListView.getInstance(0), canvas().getCurrentScreen());
    }

    @Test
    public void theCaretOfTheEditedFieldBlinks() throws Exception {
        openMenu();
        Emulator.keys(-2, -5);
        Emulator.settle();
        Set<Integer> frames = new HashSet<>();
        // Twelve shots 150 ms apart, covering about 1.8 s, hash the top 100 px of the form.
        // Exactly two distinct frames means only the caret changes, drawn and hidden in turn.
        for (int i = 0; i < 12; i++) {
            BufferedImage shot = Emulator.paint();
            frames.add(Arrays.hashCode(shot.getRGB(0, 0, 240, 100, null, 0, 240)));
            Thread.sleep(150);
        }
        Emulator.keys(-7);
        assertEquals("caret on and off", 2, frames.size());
    }
}
