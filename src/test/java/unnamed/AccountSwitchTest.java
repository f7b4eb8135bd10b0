/*
 * Drives account switching through MainCanvas key presses and AccountManager calls, then checks
 * the current account and the root form once any slide has settled. Emulator.start runs once per
 * class and Emulator.home runs before each test, so every test begins on account 0. The tests
 * expect account 1 to be the last account, so a further switch past it stays put.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Switching accounts: community bar, ISP logo carousel, per-account screens, themes and alerts. */
public class AccountSwitchTest {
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

    @Test
    public void communityBarSwitchesWithASlideAndIgnoresASwitchDuringIt() throws Exception {
        // From account 0, key -4 makes account 1 current at once, while the slide keeps
        // AccountManager busy.
        canvas().keyPressed(-4);
        assertEquals(1, AccountManager.getCurrentAccount());
        assertTrue("slide runs", AccountManager.getInstance().isBusy());
        canvas().keyPressed(-3); // pressed during the slide: ignored
        assertEquals(1, AccountManager.getCurrentAccount());
        // Only after settle has the slide ended and account 1's list become the root form. Alerts
        // are then closed so they do not take the next key.
        Emulator.settle();
        assertSame(ContactListView.getInstance(1), canvas().getRootForm());
        Emulator.closeAlerts();
        // isBusy being false right after the key shows that no slide was started.
        canvas().keyPressed(-4); // no account after the last one
        assertFalse(AccountManager.getInstance().isBusy());
        assertEquals(1, AccountManager.getCurrentAccount());
        canvas().keyPressed(-3);
        assertEquals(0, AccountManager.getCurrentAccount());
        Emulator.settle();
        assertSame(ContactListView.getInstance(0), canvas().getRootForm());
    }

    @Test
    public void pickingALogoInTheFooterCarouselSwitchesAndEachAccountKeepsItsScreen() throws Exception {
        // Account 0 is put on its waiting screen first. This lets the test check that switching
        // away and back restores that screen rather than the list.
        Screen wait = AccountManager.getInstance().getWaitScreen(0);
        AccountManager.show(0, wait, 0);
        Emulator.keys(-4); // opens the logo strip over the footer and picks account 1
        // The key goes through the footer and pauses the canvas under the logo strip, and the
        // switch happens while the strip is up.
        assertTrue(canvas().isPausedOverlay());
        assertEquals(1, AccountManager.getCurrentAccount());
        Emulator.settle();
        assertSame(ContactListView.getInstance(1), canvas().getRootForm());
        Emulator.closeAlerts();
        Emulator.keys(-3);
        Emulator.settle();
        assertEquals(0, AccountManager.getCurrentAccount());
        assertSame("account 0 is back on its waiting screen", wait, canvas().getRootForm());
        // The strip closes on its own some time after the switch back, so the test waits up to
        // 4000 ms for it.
        Emulator.waitFor("the strip to close", 4000, () -> !canvas().isPausedOverlay());
    }

    @Test
    public void eachAccountsScreensUseItsThemeColoursAndLogo() throws Exception {
        // Holds one sampled pixel per account, masked to RGB so alpha plays no part in the
        // comparisons.
        int[] bg = new int[2];
        int[] logo = new int[2];
        for (int acc = 0; acc < 2; acc++) {
            AccountManager.setCurrentAccount(acc);
            AccountManager.show(acc, AccountManager.getInstance().getWaitScreen(acc), 0);
            Emulator.closeAlerts();
            BufferedImage shot = Emulator.paint();
            // Point (120,150) is expected to lie on the waiting screen's plain background, so it
            // must equal the account theme's colorBackground.
            bg[acc] = shot.getRGB(120, 150) & 0xFFFFFF;
            assertEquals(Settings.getInstance().getThemeColor(acc, "colorBackground", -1), bg[acc]);
            CarouselFooter footer = AccountManager.getInstance().getCarouselFooter();
            // Samples 8 pixels left of the footer's centre and 4 below its top, a point inside the
            // logo.
            logo[acc] = shot.getRGB(footer.getPosX() + footer.getWidth() / 2 - 8, footer.getPosY() + 4) & 0xFFFFFF;
            // Puts the account back on its list, so later iterations and tests start from it.
            AccountManager.show(acc, ContactListView.getInstance(acc), 0);
        }
        assertNotEquals(bg[0], bg[1]);
        assertNotEquals("the footer shows the current account's logo", logo[0], logo[1]);
    }

    @Test
    public void aBackgroundAccountsAlertWaitsUntilItIsShown() throws Exception {
        // Sets error 902 on account 1 directly, the same way its session would on a refused login.
        AccountManager.getAccount(1).setError(902, null); // as the session reports a refused login
        // The pause gives any alert raised too early time to appear before the test checks that
        // account 0's list is still on top.
        Thread.sleep(200);
        assertSame("nothing raised over account 0", ContactListView.getInstance(0), canvas().getCurrentScreen());
        assertEquals(902, AccountManager.getAccount(1).getErrorCode());
        Emulator.keys(-4);
        Emulator.settle();
        Emulator.waitFor("account 1's alert", 3000, () -> canvas().getCurrentScreen() instanceof AlertEvent);
        assertEquals(1, canvas().getCurrentScreen().accountId);
        Emulator.closeAlerts();
        // Showing and closing the alert resets the account's error code to -1.
        assertEquals("the error alert was shown and closed", -1, AccountManager.getAccount(1).getErrorCode());
    }
}
