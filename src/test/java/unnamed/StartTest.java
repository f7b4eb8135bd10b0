package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts, both accounts log in to the server stand-in, and the current account's contact list shows. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startShowsTheCurrentAccountsContactList() throws Exception {
        int acc = AccountManager.getCurrentAccount();
        Emulator.waitFor("contact list shown", 5000, () -> MainCanvas.getInstance().getRootForm() == ContactListView.getInstance(acc));
        assertSame(ContactListView.getInstance(acc), AccountManager.getInstance().getCurrentScreen());
        assertTrue(AccountManager.getAccount(0).getContacts().size() > 0);
        Emulator.paint();
    }
}
