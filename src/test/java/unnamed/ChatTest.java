/*
 * Tests chats between accounts 0 and 1, keyed alice and bob: sending, alerts on incoming messages,
 * unread counts and carousel icons, the write dialog's multi-tap entry, stock texts, scrolling
 * through a tall message, links and the open-chats carousel. The helpers act like a user. show
 * sets the current account and screen, openChat walks the contact list, type enters groups of key
 * presses, and press waits until a paint works and no slide runs. The private state of
 * ConversationScreen, MessageList and T9TextField is read by reflection through field. After each
 * test, account 1 is put back on its list and home runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A chat between the two accounts, the write dialog, links in messages, the open-chats carousel. */
public class ChatTest {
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
        // Puts account 1 back on its list before home, so no test leaves it on a chat screen.
        show(1, ContactListView.getInstance(1));
        Emulator.home();
    }

    static void show(int acc, Screen s) throws Exception {
        AccountManager.setCurrentAccount(acc);
        AccountManager.setScreen(s);
        // refresh makes the canvas take up the new screen, and the wait ends once that screen is
        // the root form, up to 5000 ms.
        AccountManager.getInstance().refresh();
        Emulator.waitFor("screen of account " + acc, 5000, () -> MainCanvas.getInstance().getRootForm() == s);
    }

    /** On the account's contact list: focus the contact's row, fire opens its carousel, fire picks the chat. */
    static ConversationScreen openChat(int acc, String key) throws Exception {
        ContactListView list = ContactListView.getInstance(acc);
        // Moves the focus at most 16 times: -2 for the first 8 presses, then -1. If no row
        // matches, the loop just ends and the later wait fails.
        for (int i = 0; i < 16 && !(list.getSelectedItem() instanceof ContactEntry
                && ((ContactEntry) list.getSelectedItem()).getKey().equals(key)); i++) {
            press(i < 8 ? -2 : -1);
        }
        // Fetches the chat screen for the key, so the loop below can tell when it has become the
        // root form.
        ConversationScreen chat = ChatManager.getInstance().getScreen(acc, key, false);
        // A fire opens the contact's carousel and a later fire picks the chat. Up to 3 are tried,
        // each followed by a paint so the next one takes effect.
        for (int i = 0; i < 3 && MainCanvas.getInstance().getRootForm() != chat; i++) {
            press(-5);
            Emulator.paint();
        }
        Emulator.waitFor("chat with " + key, 3000, () -> MainCanvas.getInstance().getRootForm() == chat);
        return chat;
    }

    /** Multi-tap entry: groups of presses of one key, with the pause a new letter on the same key needs. */
    static void type(String taps) throws Exception {
        // For "44 33 555 555 666", the two 555 groups use the same key, so 1100 ms pass between
        // them and the second starts a new l.
        String[] groups = taps.split(" ");
        for (int i = 0; i < groups.length; i++) {
            if (i > 0 && groups[i].charAt(0) == groups[i - 1].charAt(0)) {
                Thread.sleep(1100);
            }
            for (char c : groups[i].toCharArray()) {
                // Each char is sent as its own key code, so '4' presses the digit key 4.
                Emulator.keys(c);
            }
        }
    }

    static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The rows of a chat screen as "sender time: text". */
    static Vector<String> lines(ConversationScreen chat) {
        Vector<String> out = new Vector<>();
        // Reads the rows of the chat's MessageList, then each row's headerLabel, timestampLabel
        // and bodyText. A row without a header gives only its body text.
        for (Object row : (Vector<?>) field(field(chat, ConversationScreen.class, "list"), MessageList.class, "rows")) {
            Object head = field(row, ConversationMessageItem.class, "headerLabel");
            out.add((head == null ? "" : ((TextItem) head).getText() + " "
                    + ((TextItem) field(row, ConversationMessageItem.class, "timestampLabel")).getText() + ": ")
                    + ((TextItem) field(row, ConversationMessageItem.class, "bodyText")).getText());
        }
        return out;
    }

    /** Keys pressed on the screen as the device shows it: painted (its soft keys active), any slide at its end. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Before each key, waits up to 3000 ms until a paint succeeds and AccountManager is
            // not busy.
            Emulator.waitFor("the slide's end", 3000, () -> Emulator.paint() != null && !AccountManager.getInstance().isBusy());
            Emulator.keys(key);
        }
    }

    static Conversation conversation(int acc, String key) {
        return AccountManager.getAccount(acc).getModel().getConversation(key);
    }

    static String at(Message m) {
        // Builds the same middle part that lines produces, so an expected row is sender + at(m) +
        // text.
        return " " + ResourceStrings.formatTime(m.getTime()) + ": ";
    }

    static Message last(int acc, String key) {
        return (Message) conversation(acc, key).getMessages().lastElement();
    }

    /** The icon slot of a label in the account's open-chats carousel: 1 unread chat, 3 read chat, 5 notice, 7 room, 9 invitation. */
    static int icon(int acc, String label) {
        // A new ContactList is built on every call, so the icon reflects the account's state at
        // that moment.
        ContactList chats = new ContactList(acc);
        for (int i = 0; i < chats.getSize(); i++) {
            if (chats.getLabel(i).equals(label)) {
                return chats.getIconIndex(i, false);
            }
        }
        // Returns -1 when no row has the label.
        return -1;
    }

    static TextInputScreen writeDialog() throws Exception {
        press(-6);
        Emulator.waitFor("write dialog", 2000, () -> MainCanvas.getInstance().getCurrentScreen() instanceof TextInputScreen);
        return (TextInputScreen) MainCanvas.getInstance().getCurrentScreen();
    }

    @Test
    public void helloReachesTheOtherAccountWhoseAnswerRaisesTheChatAlert() throws Exception {
        ConversationScreen alices = openChat(0, "bob");
        // Records the unread count before sending, using 0 when bob has no chat with alice yet, so
        // the check does not depend on earlier tests.
        int unread = conversation(1, "alice") == null ? 0 : conversation(1, "alice").getUnreadCount();
        TextInputScreen in = writeDialog();
        type("44 33 555 555 666");
        assertEquals("hello", in.getText());
        // The text is not empty, so -6 now sends it.
        press(-6);
        Emulator.waitFor("hello at bob", 5000, () -> conversation(1, "alice") != null && "hello".equals(last(1, "alice").getText()));
        Message hello = last(1, "alice");
        assertTrue(hello.isIncoming());
        assertEquals(unread + 1, conversation(1, "alice").getUnreadCount());
        // Icon slot 1 in bob's carousel marks alice's chat as unread.
        assertEquals(1, icon(1, "Alice"));
        ConversationScreen bobs = ChatManager.getInstance().getScreen(1, "alice", false);
        // Bob's row uses the contact name "Alice", while alice's own row uses her account key
        // "alice".
        assertEquals("Alice" + at(hello) + "hello", lines(bobs).lastElement());
        Message sent = last(0, "bob");
        assertEquals("alice" + at(sent) + "hello", lines(alices).lastElement());

        // alice is back on her list when bob answers: the chat alert's View opens the chat and reads it
        press(-7);
        Emulator.waitFor("alice's list", 3000, () -> MainCanvas.getInstance().getRootForm() == ContactListView.getInstance(0));
        // Bob answers through his session directly, not through the UI.
        AccountManager.getSession(1).sendMessage("alice", "hi");
        Emulator.waitFor("chat alert", 5000, () -> MainCanvas.getInstance().getCurrentScreen() instanceof AlertEvent);
        assertTrue(conversation(0, "bob").getUnreadCount() > 0);
        assertEquals(1, icon(0, "Bob"));
        // Here -7 is the alert's View: it opens alice's chat and reads it, so the unread count
        // becomes 0 and the icon becomes 3.
        press(-7);
        Emulator.waitFor("alice's chat", 3000, () -> MainCanvas.getInstance().getRootForm() == alices);
        assertEquals(0, conversation(0, "bob").getUnreadCount());
        assertEquals(3, icon(0, "Bob"));
        Vector<String> aliceLines = lines(alices), bobLines = lines(bobs);
        assertEquals(Arrays.asList("alice" + at(sent) + "hello", "Bob" + at(last(0, "bob")) + "hi"), aliceLines.subList(aliceLines.size() - 2, aliceLines.size()));
        assertEquals(Arrays.asList("Alice" + at(hello) + "hello", "bob" + at(last(1, "alice")) + "hi"), bobLines.subList(bobLines.size() - 2, bobLines.size()));
    }

    @Test
    public void anEmptyMessageOffersCloseInsteadOfSend() throws Exception {
        ConversationScreen chat = openChat(0, "bob");
        int count = lines(chat).size();
        TextInputScreen in = writeDialog();
        // With no text the left soft key is CLOSE. One key press replaces it, and deleting that
        // letter with -8 brings CLOSE back.
        assertSame(Command.CLOSE, in.softKeys.leftAction);
        Emulator.keys('2');
        assertNotSame(Command.CLOSE, in.softKeys.leftAction);
        Emulator.keys(-8);
        assertSame(Command.CLOSE, in.softKeys.leftAction);
        press(-6);
        Emulator.waitFor("dialog closed", 2000, () -> MainCanvas.getInstance().getCurrentScreen() == chat);
        assertEquals(count, lines(chat).size());
    }

    @Test
    public void multiTapHeldDigitModesCaretAndDelete() throws Exception {
        openChat(0, "bob");
        TextInputScreen in = writeDialog();
        // Five presses of 2 run a, b, c, 2 and wrap back to a. After the pause, "2" starts a new
        // a, and "22" after the next pause gives b.
        type("22222 2 22");
        assertEquals("five presses wrap to a, a pause starts a new letter", "aab", in.getText());
        Emulator.keys('5');
        // A repeat of '5' after its press stands for holding the key, which enters the digit 5.
        MainCanvas.getInstance().keyRepeated('5');
        assertEquals("a held key gives its digit", "aab5", in.getText());
        // The first '#' gives upper case, so 3 gives D. The second gives digits, so 7 gives 7. The
        // last '#' changes mode again without entering text.
        Emulator.keys('#', '3', '#', '7', '#');
        assertEquals("ABC, then 123 mode", "aab5D7", in.getText());
        // Two -3 presses move the caret left past 7 and D, and 0 inserts a space there.
        Emulator.keys(-3, -3, '0');
        assertEquals("inserted at the caret", "aab5 D7", in.getText());
        // Two deletes remove the space and the 5 left of the caret.
        Emulator.keys(-8, -8);
        assertEquals("deleted left of the caret", "aabD7", in.getText());
        // Two -4 presses bring the caret back to the end, and five deletes clear all five
        // characters.
        Emulator.keys(-4, -4, -8, -8, -8, -8, -8);
        assertEquals("", in.getText());
        assertSame(Command.CLOSE, in.softKeys.leftAction);

        // a text wider than the field: the caret back at its start, then right again, shows what fits
        String wide = "adadadadadadadadadadadadadadadadadadadad";
        in.setText(wide);
        Emulator.paint();
        // 40 moves left bring the caret to the start, then 26 moves right scroll the view. The
        // viewStart..viewEnd window must then fit availWidth in the toolbar font.
        for (int i = 0; i < wide.length() + 26; i++) {
            MainCanvas.getInstance().keyPressed(i < wide.length() ? -3 : -4);
        }
        Object input = field(in, TextInputScreen.class, "input");
        int start = (Integer) field(input, T9TextField.class, "viewStart"), end = (Integer) field(input, T9TextField.class, "viewEnd");
        assertTrue("view " + start + ".." + end + " fits", StyleManager.toolbarFont.substringWidth(wide, start, end - start + 1)
                <= (Integer) field(input, T9TextField.class, "availWidth"));
        // Emptying the text makes -6 close the dialog instead of sending.
        in.setText("");
        press(-6);
    }

    @Test
    public void aStockTextGoesIntoTheMessage() throws Exception {
        openChat(0, "bob");
        TextInputScreen in = writeDialog();
        // The 0 key enters the space after "hi", and -7 then opens the stock texts list.
        type("44 444 0");
        press(-7);
        Emulator.waitFor("stock texts", 3000, () -> MainCanvas.getInstance().getRootForm() instanceof StringEditScreen);
        // After moving to the second entry, the fire and -7 lead back to the dialog with "hi "
        // followed by text option 1.
        press(-2, -5, -7);
        Emulator.waitFor("write dialog again", 3000, () -> MainCanvas.getInstance().getCurrentScreen() == in);
        assertEquals("hi " + AccountManager.getProfile(0).getTextOptions()[1], in.getText());
        in.setText("");
        press(-6);
    }

    @Test
    public void aTallMessageIsScrolledThroughLineByLine() throws Exception {
        ConversationScreen chat = openChat(0, "bob");
        StringBuilder tall = new StringBuilder("tall");
        // 90 extra words make the message taller than the screen, so scrolling inside one row is
        // exercised.
        for (int i = 0; i < 90; i++) {
            tall.append(" word").append(i);
        }
        AccountManager.getSession(0).sendMessage("bob", tall.toString());
        AccountManager.getSession(0).sendMessage("bob", "short");
        Emulator.waitFor("messages shown", 3000, () -> lines(chat).lastElement().endsWith("short"));
        MessageList list = (MessageList) field(chat, ConversationScreen.class, "list");
        // end is the scroll offset while the short last message is focused; it must come back
        // after scrolling through the tall row.
        int last = lines(chat).size() - 1, end = list.getScrollOffset();
        assertEquals(last, list.getFocusIndex());
        press(-1);
        assertEquals("up to the tall row, shown from its top", last - 1, list.getFocusIndex());
        int top = list.getScrollOffset();
        // Moving up focuses the tall row and scrolls so its top is at itemsExtent(last - 1), the
        // extent of the rows above it.
        assertEquals(list.itemsExtent(last - 1), top);
        press(-2);
        assertEquals("down scrolls a line within it", last - 1, list.getFocusIndex());
        // Inside the tall row, down scrolls by one line height instead of moving the focus.
        assertEquals(top + ConversationMessageItem.getLineHeight(), list.getScrollOffset());
        // Presses down at most 40 more times, stopping once the focus leaves the tall row.
        for (int i = 0; i < 40 && list.getFocusIndex() == last - 1; i++) {
            press(-2);
        }
        assertEquals(last, list.getFocusIndex());
        assertEquals(end, list.getScrollOffset());
    }

    @Test
    public void aWebLinkIsOpenedAnyOtherSelectedTextGetsTheTextMenu() throws Exception {
        Vector<String> urls = new Vector<>();
        // The listener records platform request texts, so the URL that was opened can be checked.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> urls.add(text));
        ConversationScreen chat = openChat(0, "bob");
        AccountManager.getSession(0).sendMessage("bob", "see www.x.org or 0123456");
        Emulator.waitFor("message shown", 3000, () -> lines(chat).lastElement().endsWith("0123456"));
        // The first down and fire land on the web link and request the platform to open it, while
        // the chat stays current.
        Emulator.keys(-2, -5);
        Emulator.waitFor("platform request", 3000, () -> urls.contains("MIDlet requests that the device handle the following URL: www.x.org"));
        assertSame(chat, MainCanvas.getInstance().getCurrentScreen());
        // The next down and fire land on 0123456, which is not a web link, so the text menu opens
        // with SEND_SMS first.
        Emulator.keys(-2, -5);
        Emulator.waitFor("text menu", 3000, () -> MainCanvas.getInstance().getCurrentScreen() instanceof PopupMenu);
        assertEquals(ResourceStrings.get(0, ResourceStrings.SEND_SMS), ((PopupMenu) MainCanvas.getInstance().getCurrentScreen()).getItems()[0].getLabel());
        MainCanvas.getInstance().goBack();
        // a new message's links are not laid out yet: a key finds none to move to
        assertFalse(new ConversationMessageItem(0, "bob", false, 0L, "see www.x.org", 0).canMoveUp(-2));
    }

    @Test
    public void theChatsCarouselListsChatsNoticesRoomsAndInvitations() throws Exception {
        // a service notice reaches alice the way the server's batches do; its alert's View shows it
        RequestState r = new RequestState(0);
        // The body is decoded by MessageParser and passed to the session's onReady the way a
        // server batch arrives, bringing in the notice from News.
        r.setBody("WV12NM0 SM=((News,svc)) MC=\"Maintenance tonight\"");
        new MessageParser().decodeBatch(r);
        AccountManager.getSession(0).onReady(r);
        Emulator.waitFor("notice alert", 5000, () -> MainCanvas.getInstance().getCurrentScreen() instanceof AlertEvent);
        press(-7);
        Emulator.waitFor("notice screen", 3000, () -> MainCanvas.getInstance().getRootForm() instanceof ContactScreen);
        ContactScreen notice = (ContactScreen) MainCanvas.getInstance().getRootForm();
        assertEquals("News", notice.getTitleItem().getText());
        assertTrue(((TextItem) notice.contentArea.getChildren()[0]).getText().endsWith("\nMaintenance tonight"));
        press(-7);
        Emulator.waitFor("list", 3000, () -> MainCanvas.getInstance().getRootForm() == ContactListView.getInstance(0));
        // The 300 ms pause lets any further alert appear before the test checks that the list is
        // on top.
        Thread.sleep(300);
        assertSame("the alert is done", ContactListView.getInstance(0), MainCanvas.getInstance().getCurrentScreen());

        // chats, then notices, then rooms and invitations; picking the notice opens it
        for (int acc = 0; acc < 2; acc++) {
            ContactList chats = new ContactList(acc);
            Account account = AccountManager.getAccount(acc);
            // The carousel is expected to list conversations, then notices, then rooms followed by
            // room invitations, so its size is their sum.
            int conversations = account.getModel().getConversationsCopy().size(), notices = account.getNoticeContacts().length;
            Vector<Object> rooms = new Vector<>(account.getRooms());
            rooms.addAll(account.getRoomInvitations());
            assertEquals(conversations + notices + rooms.size(), chats.getSize());
            for (int i = 0; i < rooms.size(); i++) {
                int at = conversations + notices + i;
                assertEquals(((Room) rooms.get(i)).getName(), chats.getLabel(at));
                // A room without an inviter gets icon 7, and an invitation gets icon 9.
                assertEquals(((Room) rooms.get(i)).getInviter() == null ? 7 : 9, chats.getIconIndex(at, false));
            }
            if (acc == 0) {
                // The notice's position is the conversation count plus its index among the notice
                // contacts.
                int at = conversations + Arrays.asList(account.getNoticeContacts()).indexOf("News");
                assertEquals("News", chats.getLabel(at));
                assertEquals(5, chats.getIconIndex(at, false));
                // Selecting the notice opens its screen again. press() with no keys only waits for
                // a paint and the end of any slide.
                assertTrue(chats.select(at));
                Emulator.waitFor("notice screen again", 3000, () -> MainCanvas.getInstance().getRootForm() instanceof ContactScreen);
                press();
            }
        }
    }
}
