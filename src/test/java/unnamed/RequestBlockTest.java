/*
 * Starts the emulator with server data lines giving alice requests from dave and erin and a block
 * on carol, then checks how the app handles them. The first test answers the request alerts in
 * whatever order they arrive, ignoring dave's and viewing erin's, and checks that only erin's
 * request remains. The second test checks the block list on the account, on a contact row and on a
 * freshly built Account.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.AlertTest.press;

import org.junit.BeforeClass;
import org.junit.Test;

/** Contact requests and the block list, from the server stand-in's data file through the session. */
public class RequestBlockTest {
    @BeforeClass
    public static void start() throws Exception {
        // Each string is one data line for the server, passed in before the emulator starts.
        Emulator.start("request|alice|dave", "request|alice|erin", "block|alice|carol");
    }

    @Test
    public void requestsRaiseTheirAlertsAndWaitInTheBannerUntilIgnored() throws Exception {
        Account alice = AccountManager.getAccount(0);
        ContactBanner banner = ContactBanner.getInstance(0);
        Emulator.waitFor("both requests", 8000, () -> banner.getCount() == 2);
        Emulator.waitFor("a contact's request waits on its entry", 8000, () -> alice.findContact("dave").getPendingRequest() != null);
        boolean ignored = false, viewed = false;
        // Request alerts may come in either order, and other alerts may come between them; any
        // other alert is dismissed with the right key until both requests are handled.
        while (!(ignored && viewed)) {
            AlertTest.waitForAlert("request alert");
            String alert = AlertTest.alert();
            if (alert.contains("Contact requests: dave")) {
                press(-6); // Ignore
                ignored = true;
            } else if (alert.contains("Contact requests: erin")) {
                // Viewing opens a RosterEvent titled with erin, whose title sits in the second
                // child of its header panel.
                press(-7); // View: erin is no contact of alice
                assertTrue(ContactListTest.root() instanceof RosterEvent);
                assertEquals("erin", ((TitleBar) ((Screen) ContactListTest.root()).headerPanel.getChildren()[1]).getText());
                press(-7);
                viewed = true;
            } else {
                press(-7);
            }
        }
        // Ignoring drops dave's request while viewing leaves erin's pending, so one remains in the
        // banner and on the account.
        assertEquals(1, banner.getCount());
        assertEquals("[erin]", alice.getRequests().toString());
        assertNull(alice.findContact("dave").getPendingRequest());
        Emulator.closeAlerts();
        assertSame(ContactListView.getInstance(0), AlertTest.top());
    }

    @Test
    public void theBlockListMarksItsContactsRowAndIsKept() throws Exception {
        Emulator.waitFor("carol blocked", 8000, () -> AccountManager.getAccount(0).isBlocked("carol"));
        assertFalse(AccountManager.getAccount(0).isBlocked("bob"));
        // A row built outside any list and bound to carol must still pick up her blocked flag.
        ContactItem row = new ContactItem(0, 0);
        row.bindContact(AccountManager.getAccount(0).findContact("carol"), true);
        assertTrue((Boolean) ChatTest.field(row, ContactItem.class, "blocked"));
        // A new Account for index 0 reads from storage, which shows the block list was saved.
        assertTrue("kept for the next start", new Account(0).isBlocked("carol"));
    }
}
