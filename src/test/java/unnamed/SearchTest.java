/*
 * Exercises contact and room search from account 0's contact list against the server, then joining
 * a found room and answering a room invitation. search() drives the menu and text entry up to a
 * SearchResultsScreen, and notice() reads the limit text from its footer. Tests change settings
 * such as searchLimit and maxJoinedRooms only inside try blocks whose finally restores them.
 * back() returns both accounts to their contact lists after each test, account 1 first. The room
 * tests also drive the sessions of both accounts directly, so messages cross between the two
 * accounts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Contact and room search, joining a found room, room invitations. */
public class SearchTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void home() throws Exception {
        Emulator.home();
    }

    @After
    public void back() throws Exception {
        // Counting down leaves account 0's list shown last, and alerts are closed on both sides of
        // each switch.
        for (int acc = 1; acc >= 0; acc--) {
            Emulator.closeAlerts();
            ChatTest.show(acc, ContactListView.getInstance(acc));
            Emulator.closeAlerts();
        }
    }

    static MainCanvas canvas() {
        return MainCanvas.getInstance();
    }

    /**
     * Labels are read for account 0 and compared against menu and alert texts.
     */
    static String label(int id) {
        return ResourceStrings.get(0, id);
    }

    /** From the contact list: Menu, "Search contacts" or "Search rooms", the text typed, OK; the results shown. */
    static SearchResultsScreen search(boolean rooms, String taps) throws Exception {
        Emulator.keys(-6);
        Emulator.settle();
        // Contact search is the menu's first entry, and room search is the second, one Down away.
        Emulator.keys(rooms ? new int[] {-2, -5} : new int[] {-5});
        Emulator.settle();
        // The search text entry is an ActionEvent screen.
        assertTrue(canvas().getCurrentScreen() instanceof ActionEvent);
        ChatTest.type(taps);
        // The left soft key confirms the typed text.
        ChatTest.press(-6);
        Emulator.waitFor("search results", 5000, () -> canvas().getRootForm() instanceof SearchResultsScreen);
        return (SearchResultsScreen) canvas().getRootForm();
    }

    static String notice(SearchResultsScreen results) {
        // The footer may have no children; the first TitleBar in it carries the notice, and null
        // means no notice was shown.
        for (UiComponent c : results.footerPanel.getChildren() == null ? new UiComponent[0] : results.footerPanel.getChildren()) {
            if (c instanceof TitleBar) {
                return ((TitleBar) c).getText();
            }
        }
        return null;
    }

    @Test
    public void aContactSearchListsBothHitsWithTheirPresenceAndOptionsOpensTheContactMenu() throws Exception {
        // The letter o matches bob and carol, and the session lists them in that order.
        SearchResultsScreen results = search(false, "666"); // "o": Bob and Carol
        assertEquals(2, results.getSize());
        Vector<?> hits = AccountManager.getSession(0).getSearchResults();
        ContactEntry bob = (ContactEntry) hits.get(0), carol = (ContactEntry) hits.get(1);
        // Key, display name and status of both hits are checked in one string, so a failure shows
        // all six values.
        assertEquals("bob/Bob/0 carol/Carol/3", bob.getKey() + "/" + bob.getDisplayName() + "/" + bob.getStatus() + " "
                + carol.getKey() + "/" + carol.getDisplayName() + "/" + carol.getStatus());
        // With the limit at 20, two hits show no notice.
        assertEquals(null, notice(results));
        // Options on the first row opens a popup whose first two items must be Chat and View.
        ChatTest.press(-6);
        Emulator.settle();
        MenuItem[] items = ((PopupMenu) canvas().getCurrentScreen()).getItems();
        assertEquals(label(ResourceStrings.CHAT_LABEL) + " " + label(ResourceStrings.VIEW_LABEL), items[0].getLabel() + " " + items[1].getLabel());
        // Closes the popup, then Back leaves the results for the contact list.
        Emulator.keys(-7);
        ChatTest.press(-7);
        assertSame(ContactListView.getInstance(0), canvas().getRootForm());
    }

    @Test
    public void aSearchFindingNothingShowsNoRowsAndTheLimitNoticeShowsWhenTheHitsReachTheLimit() throws Exception {
        SearchResultsScreen none = search(false, "99"); // "x"
        assertEquals(0, none.getSize());
        ChatTest.press(-6); // Options without a row does nothing
        assertSame(none, canvas().getCurrentScreen());
        ChatTest.press(-7);
        // With the limit at 2, the three contacts matching a are cut to two and the notice names
        // the limit.
        Emulator.setting("searchLimit", "2");
        try {
            SearchResultsScreen some = search(false, "2"); // "a": alice, carol, dave
            assertEquals(2, some.getSize());
            assertEquals("Only the first 2 results are shown", notice(some));
        } finally {
            // Restores the limit of 20 even when an assertion fails.
            Emulator.setting("searchLimit", "20");
        }
        ChatTest.press(-7);
        assertSame(ContactListView.getInstance(0), canvas().getRootForm());
    }

    @Test
    public void aFoundRoomIsJoinedThroughTheJoinDialogCarriesBothAccountsMessagesAndBackLeadsHome() throws Exception {
        // Taps 555, 666 and 22 type l, o and b, and only the room lobby matches.
        SearchResultsScreen results = search(true, "555 666 22"); // "lob"
        assertEquals(1, results.getSize());
        assertEquals("lobby", ((Room) AccountManager.getSession(0).getSearchResults().get(0)).getRoomKey());
        // Fire on the room opens the join dialog, whose parameters are read from its private
        // params table.
        Emulator.keys(-5);
        Emulator.settle();
        Hashtable<?, ?> params = (Hashtable<?, ?>) ChatTest.field(canvas().getCurrentScreen(), ActionEvent.class, "params");
        assertEquals("lobby", params.get("roomKey"));
        assertEquals(Boolean.TRUE, params.get("isAliasEditable"));
        // The alias is editable, so OK keeps the proposed one.
        ChatTest.press(-6); // OK with the proposed alias
        // Passing true to getScreen gives the room's conversation screen for account 0.
        ConversationScreen alices = ChatManager.getInstance().getScreen(0, "lobby", true);
        Emulator.waitFor("the room's conversation", 5000, () -> canvas().getRootForm() == alices);
        assertTrue(AccountManager.getSession(0).isJoined("lobby"));

        // Account 1 joins through its session under the alias bobby, so its message shows in
        // alice's room as a line starting with that alias.
        AccountManager.getSession(1).joinRoom("lobby", "bobby");
        Emulator.waitFor("bob in the room", 5000, () -> AccountManager.getSession(1).isJoined("lobby"));
        AccountManager.getSession(1).sendRoomMessage("lobby", "hi room");
        Emulator.waitFor("bob's message in alice's room", 5000, () -> ChatTest.lines(alices).lastElement().endsWith(": hi room"));
        assertTrue(ChatTest.lines(alices).lastElement().startsWith("bobby "));
        // The reverse direction: alice's message must reach account 1's screen for the same room.
        AccountManager.getSession(0).sendRoomMessage("lobby", "hi bobby");
        ConversationScreen bobs = ChatManager.getInstance().getScreen(1, "lobby", true);
        Emulator.waitFor("alice's message in bob's room", 5000, () -> ChatTest.lines(bobs).lastElement().endsWith(": hi bobby"));

        // Back from the room returns to the results, which lead to the room search entry, and one
        // more Back reaches the contact list.
        ChatTest.press(-7);
        assertSame(results, canvas().getRootForm());
        ChatTest.press(-7); // room results go back to the room search
        Emulator.settle();
        assertTrue(canvas().getRootForm() instanceof ActionEvent);
        Emulator.keys(-7);
        Emulator.settle();
        assertSame(ContactListView.getInstance(0), canvas().getRootForm());

        // with as many rooms as maxJoinedRooms allows, a new room gets the limit alert, not the join dialog
        Emulator.setting("maxJoinedRooms", String.valueOf(AccountManager.getAccount(0).getRooms().size()));
        // The limit is set to the current room count, so joining one more room exceeds it.
        try {
            // Taps 5, 2 and 9999 type j, a and z.
            search(true, "5 2 9999"); // "jaz"
            Emulator.keys(-5);
            Emulator.waitFor("the limit alert", 3000, () -> AlertTest.top() instanceof AlertEvent);
            // The alert text begins with the error title label.
            assertTrue(AlertTest.alert().startsWith(label(ResourceStrings.ERROR_TITLE)));
            AlertTest.press(-7);
        } finally {
            // Restores 5 whether or not the alert came.
            Emulator.setting("maxJoinedRooms", "5");
        }
    }

    @Test
    public void anInvitationWaitsInTheChatsCarouselWhereJoinAcceptsItAndOpensTheRoomWhichLeaveLeaves() throws Exception {
        // Bob's chat with alice is shown first so the test can check that the invitation leaves it
        // current.
        Account bob = AccountManager.getAccount(1);
        ConversationScreen chat = ChatManager.getInstance().getScreen(1, "alice", false);
        ChatTest.show(1, chat);
        Emulator.closeAlerts();
        // alice invites bob to music through the stand-in's invite request (the client has no way to send one)
        RequestState invite = new RequestState(0);
        invite.add("WV12IN1 GI=music UI=bob", null, null);
        Poller.exchange(invite, (String) ChatTest.field(AccountManager.getSession(0), AccountSession.class, "sessionId"));
        Emulator.waitFor("the invitation at bob", 5000, () -> bob.getModel().getInvitation("music") != null);
        // The short sleep gives any screen raised by the invitation time to appear before the
        // check.
        Thread.sleep(300);
        assertSame("a received invitation does not break in", chat, canvas().getCurrentScreen());

        // A new ContactList over account 1's chats; the loop keeps the last row with icon index 9,
        // or -1 if none, and select must succeed on it.
        ContactList chats = new ContactList(1);
        int index = -1;
        for (int i = 0; i < chats.getSize(); i++) {
            index = chats.getIconIndex(i, false) == 9 ? i : index;
        }
        assertTrue(chats.select(index));
        Emulator.waitFor("the invitation prompt", 3000, () -> AlertTest.top() instanceof AlertEvent);
        // The prompt must end with the room name, the inviter, and the Ignore and Join labels.
        assertTrue(AlertTest.alert(), AlertTest.alert().endsWith("music\nalice|" + label(ResourceStrings.IGNORE_LABEL) + "|" + label(ResourceStrings.JOIN_LABEL)));
        // The right soft key answers with Join, which opens account 1's music room.
        AlertTest.press(-7);
        ConversationScreen room = ChatManager.getInstance().getScreen(1, "music", true);
        Emulator.waitFor("the room opened", 5000, () -> canvas().getRootForm() == room);
        assertTrue(AccountManager.getSession(1).isJoined("music"));
        // The answered invitation must be gone from bob's invitation list.
        for (Object r : bob.getRoomInvitations()) {
            assertFalse("answered", "music".equals(((Room) r).getRoomKey()));
        }

        // Alice joins too, so her message tests delivery into bob's room.
        AccountManager.getSession(0).joinRoom("music", "alice");
        Emulator.waitFor("alice in the room", 5000, () -> AccountManager.getSession(0).isJoined("music"));
        AccountManager.getSession(0).sendRoomMessage("music", "welcome");
        Emulator.waitFor("alice's message at bob", 5000, () -> ChatTest.lines(room).lastElement().endsWith(": welcome"));

        ChatTest.press(-6); // Options: Write, Leave
        Emulator.waitFor("the room's menu", 3000, () -> canvas().getCurrentScreen() instanceof PopupMenu && !MainCanvas.animating);
        // Down to Leave, then fire.
        Emulator.keys(-2, -5);
        Emulator.waitFor("bob's contact list", 5000, () -> canvas().getRootForm() == ContactListView.getInstance(1));
        assertFalse(AccountManager.getSession(1).isJoined("music"));
        // The chats carousel's private source list must no longer have a music row.
        assertEquals(-1, ((ContactList) ChatTest.field(ChatManager.getInstance().getCarousel(1), CarouselView.class, "source")).indexOfName("music"));
        // A fresh Account 1 reads storage, which shows the room was dropped from the stored model
        // as well.
        assertFalse("gone from the store", new Account(1).getModel().hasRoom("music"));
        // Logs erin into the server directly and keeps the text after SI= in the reply as her
        // session id.
        String erin = AlertTest.server("", "WV12LR1 UN=erin PW=erin1").replaceAll(".*SI=", "").trim();
        try {
            // Erin joining music gets the member list, which must hold alice and erin's alias but
            // not bob, showing bob left on the server.
            assertEquals("the stand-in's members", "WV12GJ2 JU=((\"alice\",wv:alice),(\"e\",wv:erin))", AlertTest.server(erin, "WV12JG2 GI=music AL=e"));
        } finally {
            // Sends WV12LO3 for erin's session whatever the assertion's outcome.
            AlertTest.server(erin, "WV12LO3");
        }
    }
}
