/*
 * Drives account 0's contact list in the emulator the way a user would: key presses on the canvas,
 * then reads of the list's private row vector, its row labels and the root screen. The class setup
 * starts the shared emulator once and keeps the list view. Before each test the focus climbs to
 * the own row in the header panel and then steps one row down, so each test's key sequence counts
 * from the Friends group. Presence changes arrive through the server, so the helpers poll with
 * Emulator.waitFor rather than asserting at once. Tests that change the own status, bob's status,
 * hideOffline or the carousel flag set them back at their end or in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.AlertTest.press;
import static unnamed.Emulator.keys;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Account 0's contact list (alice: Friends bob, carol; Work dave) as a user runs it. */
public class ContactListTest {
    /**
     * Navigation key codes passed straight to MainCanvas.keyPressed. Digits such as '2' are sent
     * as their character codes and reach the search field instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * The rows with every group unfolded and nothing filtered: each group's name, then its
     * members' keys, in the order the list draws them.
     */
    static final List<String> ALL = rows("Friends", "bob", "carol", "Work", "dave");
    /**
     * Fetched once so that tests can compare it by identity with root() after going back.
     */
    static ContactListView list;

    @BeforeClass
    public static void start() throws Exception {
        // Only the first call does anything, so every test class can call it. That call blocks
        // until both accounts' sessions are ready.
        Emulator.start();
        list = ContactListView.getInstance(0);
    }

    /** Account 0's list, its first row focused. */
    @Before
    public void home() throws Exception {
        AlertTest.toList();
        // The cap of 8 presses ends the loop if the focus never reaches the header, so the assert
        // below fails instead of the test hanging.
        for (int i = 0; i < 8 && list.getFocused() != list.headerPanel; i++) {
            keys(UP);
        }
        // One step down from the own row lands on the first list row, which the assert checks is
        // the Friends group.
        keys(DOWN);
        assertEquals("Friends", name(list.getSelectedItem()));
    }

    /**
     * With no arguments this gives the empty list that the filtered and hidden cases expect.
     */
    static List<String> rows(String... names) {
        return Arrays.asList(names);
    }

    static Screen root() {
        return MainCanvas.getInstance().getRootForm();
    }

    static void waitStatus(String key, int status) throws InterruptedException {
        Account a = AccountManager.getAccount(0);
        // A null key means the account's own status; any other key means that contact as alice's
        // model holds it. For example, waitStatus("bob", 1) waits up to 5 s for the server to
        // relay bob's change to account 0.
        Emulator.waitFor(key + " status " + status, 5000, () -> (key == null ? a.getAccount() : a.findContact(key)).getStatus() == status);
    }

    static String name(Object row) {
        // List rows are either Group or ContactEntry objects. Groups are named by their name and
        // contacts by their key, matching ALL.
        return row instanceof Group ? ((Group) row).getName() : ((ContactEntry) row).getKey();
    }

    /** The rows of a list (painting applies a pending refresh). */
    static List<String> rows(ContactListView view) {
        Emulator.paint();
        // The private contacts vector is the flat sequence of groups and contacts the list draws,
        // after folding and filtering.
        Vector<?> v = (Vector<?>) ChatTest.field(view, ContactListView.class, "contacts");
        String[] names = new String[v.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = name(v.get(i));
        }
        return rows(names);
    }

    static void waitRows(ContactListView view, List<String> expected) throws InterruptedException {
        // Each poll calls rows(view), which paints first, so a pending refresh gets applied while
        // waiting.
        Emulator.waitFor("rows " + expected, 8000, () -> rows(view).equals(expected));
    }

    static String label(ContactItem row, String which) {
        // which is the private field name, either "mainLabel" (name and status type) or
        // "secondaryLabel" (status text).
        return ((TextItem) ChatTest.field(row, ContactItem.class, which)).getText();
    }

    static String type(int status) {
        // The type label depends on the style mode, so the expected text is built with the flag of
        // the running style.
        return ResourceStrings.getTypeLabel(0, status, StyleManager.styleMode == 1);
    }

    /** The text shown in place of the list, or null. */
    static String emptyText(ContactListView view) {
        // When nothing is listed, the root's second child is the content area holding only a text
        // item. Any other second child means rows are shown, and the result is null.
        return view.root.getChildren()[1] == view.contentArea ? ((TextItem) view.contentArea.getChildren()[0]).getText() : null;
    }

    static ContactItem own() {
        // The own account row is the second child of the list's header panel, above all list rows.
        return (ContactItem) list.headerPanel.getChildren()[1];
    }

    @Test
    public void groupsListContactsWithPresenceAndStatusUnderTheOwnRow() throws Exception {
        assertEquals(ALL, rows(list));
        assertEquals("alice (" + type(0) + ")", label(own(), "mainLabel"));
        // Bob's own session, account 1, changes his status. Alice sees the change only after the
        // server relays it.
        AccountManager.getSession(1).setStatus(1, "At lunch");
        waitStatus("bob", 1);
        keys(DOWN);
        Emulator.paint();
        // The same ContactItem is read again after moving to carol, so the list reuses one
        // component for whichever row is focused.
        ContactItem row = (ContactItem) list.getHeaderView();
        assertEquals("Bob (" + type(1) + ")", label(row, "mainLabel"));
        assertEquals("At lunch", label(row, "secondaryLabel"));
        keys(DOWN);
        Emulator.paint();
        assertEquals("Carol (" + type(3) + ")", label(row, "mainLabel"));
        // Bob's status is reset so later tests start from the initial presence.
        AccountManager.getSession(1).setStatus(0, "");
        waitStatus("bob", 0);
    }

    @Test
    public void theOwnRowsCarouselSetsTheStatusAndViewsTheProfile() throws Exception {
        // UP from Friends reaches the own row, and FIRE expands its carousel.
        keys(UP, FIRE);
        assertTrue(own().isExpanded());
        // Two steps right, then FIRE runs the entry that sets the own status to 2, which
        // waitStatus(null, 2) checks.
        keys(RIGHT, RIGHT, FIRE);
        waitStatus(null, 2);
        Emulator.paint();
        assertEquals("alice (" + type(5) + ")", label(own(), "mainLabel")); // busy shows as DND on the own row
        // Two steps back left, then FIRE sets status 0 again, so later tests are not refused as
        // below.
        keys(LEFT, LEFT, FIRE);
        waitStatus(null, 0);
        Emulator.paint();
        keys(RIGHT, RIGHT, RIGHT, FIRE); // the last entry runs too: View
        assertTrue(root() instanceof RosterEvent);
        press(-7);
        assertSame(list, root());
        // Moving off the own row folds its carousel, so the next visit starts unexpanded.
        keys(DOWN);
        assertFalse(own().isExpanded());
    }

    @Test
    public void fireOnAGroupFoldsAndUnfoldsItKeepingTheFocusOnIt() throws Exception {
        // Folding Friends removes bob and carol from the rows but keeps Work and dave. A second
        // FIRE brings them back, and the focus stays on the group both times.
        keys(FIRE);
        assertEquals(rows("Friends", "Work", "dave"), rows(list));
        assertEquals("Friends", name(list.getSelectedItem()));
        keys(FIRE);
        assertEquals(ALL, rows(list));
        assertEquals("Friends", name(list.getSelectedItem()));
    }

    /** The list's rows: the focused one is drawn taller; a view ending in its top part still draws it. */
    @Test
    public void aTallFocusedRowAtTheViewsBottomIsDrawn() {
        // The source returns tall as its header view (the focused row, 40 px) and row as its
        // footer view (20 px), for 10 selectable rows.
        UiComponent tall = new UiComponent(), row = new UiComponent();
        tall.setHeight(40);
        row.setHeight(20);
        ScrollList rows = new ScrollList(new RowSource() {
            public int getSize() { return 10; }
            public boolean isSelectable(int i) { return true; }
            public UiComponent getHeaderView() { return tall; }
            public UiComponent getFooterView() { return row; }
            public void setSelected(int i, boolean selected) { }
        }, new Icon(0, 1));
        // At 65 px, rows 0-2 take 60 px, leaving 5 px for the start of the 40 px focused row 3.
        // lastRow must still count it.
        rows.setHeight(65);
        rows.updateItemCount(0);
        rows.moveFocus(3);
        rows.scrollTo(0); // rows 0-2 fill 0..60, the focused row 3 starts at 60
        assertEquals(3, rows.lastRow);
    }

    @Test
    public void theSearchFieldFiltersAsTheUserTypesAndSaysWhenNothingMatches() throws Exception {
        // Only carol matches "c". Her group Friends stays above her, while Work, which has no
        // match, is dropped.
        keys('2', '2', '2'); // c
        assertEquals(rows("Friends", "carol"), rows(list));
        assertNull(emptyText(list));
        // "cz" matches nothing, so the list is empty and the content area shows the search results
        // label followed by a period.
        keys('9', '9', '9', '9'); // cz
        assertEquals(rows(), rows(list));
        assertEquals(ResourceStrings.get(0, ResourceStrings.SEARCH_RESULTS_LABEL) + ".", emptyText(list));
        // Two deletes empty the field. That restores every row, removes the empty text and ends
        // editing.
        keys(-8, -8); // clear
        assertEquals(ALL, rows(list));
        assertNull(emptyText(list));
        assertFalse("an emptied field leaves editing", ((SearchField) list.footerPanel.getChildren()[0]).isEditing());
    }

    /** As the setting hideOffline=true makes it for the session. */
    static void hideOffline(AccountSession session, boolean hide) throws Exception {
        // Writes the session's private flag by reflection instead of going through the settings.
        java.lang.reflect.Field f = AccountSession.class.getDeclaredField("hideOffline");
        f.setAccessible(true);
        f.setBoolean(session, hide);
    }

    @Test
    public void offlineContactsHideFromLoginOnAndTheEmptyTextTellsWhy() throws Exception {
        AccountSession alice = AccountManager.getSession(0), bob = AccountManager.getSession(1);
        ContactListView bobs = ContactListView.getInstance(1);
        hideOffline(bob, true);
        hideOffline(alice, true);
        // Tracks whether alice is logged out, so the finally block only logs her in when the try
        // block stopped between logout and login.
        boolean loggedOut = false;
        try {
            ChatTest.show(1, bobs);
            // Rebuilds bob's list now that the flag is set. Otherwise his rows would keep the
            // offline contacts.
            AccountManager.getAccount(1).contactsChanged();
            waitRows(bobs, rows("Friends", "alice")); // carol is offline
            // Alice was bob's only visible contact, so after logout his list is empty. The empty
            // text is then the list label, not the search label.
            alice.logout();
            loggedOut = true;
            waitRows(bobs, rows());
            assertEquals(ResourceStrings.get(1, ResourceStrings.LIST_LABEL) + ".", emptyText(bobs));
            // The list is already shown before login, so the rows must be rebuilt on screen when
            // the contacts come online.
            ChatTest.show(0, list); // shown while logged out
            alice.login();
            loggedOut = false;
            waitRows(list, rows("Friends", "bob")); // carol and dave are offline
        } finally {
            if (loggedOut) {
                alice.login();
            }
            // The flags are restored first, then the block waits until alice is ready and bob's
            // presence alert names her, before rebuilding the lists.
            hideOffline(alice, false);
            hideOffline(bob, false);
            Emulator.waitFor("alice online for bob", 8000, () -> alice.isReady()
                    && "alice".equals(((Alert) AccountManager.getAccount(1).getPresenceAlert()).getTitle()));
            // Account 1 goes first and account 0 last, which leaves account 0's list shown for the
            // next test. Closing alerts before contactsChanged clears the presence alerts that the
            // login raised.
            for (int acc = 1; acc >= 0; acc--) {
                ChatTest.show(acc, ContactListView.getInstance(acc));
                Emulator.closeAlerts();
                AccountManager.getAccount(acc).contactsChanged();
            }
            waitRows(list, ALL);
        }
    }

    @Test
    public void fireOnAContactOpensItsCarouselWhoseLastEntryViewsIt() throws Exception {
        // DOWN reaches bob and FIRE opens his carousel. RIGHT then FIRE runs its last entry, View,
        // which opens the profile screen.
        keys(DOWN, FIRE);
        assertTrue(((ContactItem) list.getHeaderView()).isExpanded());
        keys(RIGHT, FIRE);
        assertTrue(root() instanceof RosterEvent);
        press(-7);
        assertSame(list, root());
        // Going back from the profile keeps the focus on the contact whose carousel was used.
        assertEquals("bob", name(list.getSelectedItem()));
        keys(UP); // moving on folds the carousel
        assertFalse(((ContactItem) list.getHeaderView()).isExpanded());
    }

    @Test
    public void withoutTheContactCarouselFireChatsUnlessTheOwnStatusIsBusy() throws Exception {
        java.lang.reflect.Field carousel = ContactListView.class.getDeclaredField("carouselEnabled");
        carousel.setAccessible(true);
        // The list is shared by all tests, so the finally block always sets the flag back.
        carousel.setBoolean(list, false); // as setting DisplayContactCarousel=false makes it
        try {
            // With the own status 2, FIRE on bob shows a refusal alert naming the type label 5
            // instead of opening a chat.
            AccountManager.getSession(0).setStatus(2, "");
            waitStatus(null, 2);
            keys(DOWN, FIRE);
            AlertTest.waitForAlert("refusal");
            assertTrue(AlertTest.alert().contains(ResourceStrings.getTypeLabel(0, 5, false)));
            press(-7);
            AccountManager.getSession(0).setStatus(0, "");
            waitStatus(null, 0);
            // Once the status is back to 0, the same FIRE opens bob's chat, the screen ChatManager
            // keeps for account 0 and bob.
            keys(FIRE);
            assertSame(ChatManager.getInstance().getScreen(0, "bob", false), root());
        } finally {
            carousel.setBoolean(list, true);
        }
    }

    @Test
    public void theRosterCarouselFromTheContactsMenuShowsTheRosterWithItsKeys() throws Exception {
        // The left soft key opens the contacts menu. The wait also covers its slide animation,
        // because keys pressed during the slide are not checked here.
        press(-6);
        Emulator.waitFor("contacts menu", 3000, () -> AlertTest.top() instanceof PopupMenu && !MainCanvas.animating);
        keys(DOWN, DOWN, FIRE); // Roster view
        Emulator.waitFor("roster carousel", 3000, () -> root() instanceof CarouselScreen);
        CarouselScreen roster = (CarouselScreen) root();
        assertEquals(3, roster.getSize());
        assertNull("no List key while the contact carousel is on", roster.softKeys.leftAction);
        // The first FIRE expands the first row (bob). A second FIRE runs the strip's first entry,
        // Chat.
        keys(FIRE);
        assertTrue(((ContactItem) roster.getHeaderView()).isExpanded());
        keys(FIRE); // the strip's Chat on bob
        assertSame(ChatManager.getInstance().getScreen(0, "bob", false), root());
        press(-7);
        assertSame(roster, root());
        // DOWN to carol, FIRE to expand, RIGHT to View, FIRE to open. The profile's title bar is
        // the second child of its header panel and shows her display name.
        keys(DOWN, FIRE, RIGHT, FIRE); // View on carol
        assertTrue(root() instanceof RosterEvent);
        assertEquals("Carol", ((TitleBar) ((Screen) root()).headerPanel.getChildren()[1]).getText());
        press(-7);
        assertSame(roster, root());
        // Two steps back: from the roster carousel to the contact list it was opened over.
        press(-7);
        assertSame(list, root());
    }
}
