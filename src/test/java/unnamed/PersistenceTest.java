/*
 * Checks that account data survives a save and a reload through MIDP record stores. The live test
 * sends a real message through the server, saves both accounts and builds new Account objects from
 * their stores. The other tests write store records themselves with put and stored, to cover
 * version headers, foreign headers, truncated records and the message cap. A record is a UTF
 * header followed by the object's own write output, kept as record 1 of a named store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each account's data is saved in its record store and read back at the next start. */
public class PersistenceTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static Message last(Conversation c) {
        // Returns null both for a missing conversation and for one with no messages.
        return c == null || c.getMessages().isEmpty() ? null : (Message) c.getMessages().lastElement();
    }

    static Vector names(Vector contacts) {
        // Lists display names in the given order, so two lists compare equal only if grouping and
        // order match. ModelTest uses it too.
        Vector v = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            v.addElement(((ContactEntry) contacts.elementAt(i)).getDisplayName());
        }
        return v;
    }

    /** Chat, save as shutdown does, then build the accounts as the next start does (no server asked). */
    @Test
    public void eachAccountsDataComesBackAfterARestart() throws Exception {
        // The time makes the text unique, so no earlier message in the conversation can satisfy
        // the wait.
        String text = "kept " + System.currentTimeMillis();
        DataModel alice = AccountManager.getAccount(0).getModel(), bob = AccountManager.getAccount(1).getModel();
        AccountManager.getSession(0).sendMessage("bob", text);
        Emulator.waitFor("bob gets it", 10000, () -> text.equals(last(bob.getConversation("alice")).getText()));
        // The room and its message exist only in alice's model until the save below; the finally
        // block removes the room again.
        Room room = new Room();
        room.setKey("kept");
        room.setName("Kept room");
        alice.saveRoom(room);
        alice.addRoomMessage(from("kept", text, false), "kept", null);
        try {
            AccountManager.getAccount(0).save();
            AccountManager.getAccount(1).save();
            DataModel a = new Account(0).getModel(), b = new Account(1).getModel();

            assertEquals(names(alice.getGroupedContacts(true, true)), names(a.getGroupedContacts(true, true)));
            // The online flag is not restored after the reload, but bob's saved status is.
            assertFalse("presence is not kept", a.getContact("bob").isOnline());
            assertEquals(3, a.getContact("bob").getStatus());
            Message sent = last(a.getConversation("bob"));
            assertEquals(text, sent.getText());
            assertFalse(sent.isIncoming());
            assertEquals(alice.getConversationsCopy().size(), a.getConversationsCopy().size());
            assertTrue(a.hasRoom("kept"));
            assertEquals("Kept room", a.getInvitation("kept").getName());
            assertEquals(text, last(a.getInvitation("kept").conversation).getText());
            assertEquals("alice", a.getOwnProfile().getKey());

            Message got = last(b.getConversation("alice"));
            assertTrue(got.isIncoming());
            assertEquals(text, got.getText());
            assertEquals(bob.getConversation("alice").getUnreadCount(), b.getConversation("alice").getUnreadCount());
            assertEquals(bob.getInvitations().size(), b.getInvitations().size());
            // each account has its own store
            assertNotNull(a.getContact("dave"));
            assertNull(b.getContact("dave"));
            assertNull(b.getConversation("bob"));
            assertFalse(b.hasRoom("kept"));
        } finally {
            alice.removeRoom("kept");
        }
    }

    /**
     * The first record added to an empty store gets id 1, so later calls replace record 1 instead
     * of adding a second record.
     */
    static void put(String store, byte[] record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(record, 0, record.length);
        } else {
            rs.setRecord(1, record, 0, record.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Builds a record in the layout the loader reads: the UTF header, then the object's own write
     * output.
     */
    static byte[] stored(String header, Persistable p) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(header);
        p.write(out);
        return bytes.toByteArray();
    }

    static DataModel model(int key) {
        DataModel m = new DataModel();
        m.setKeyType(key);
        return m;
    }

    /** Another version's store, a foreign record and a broken one. */
    @Test
    public void storesOfOtherVersionsAndBrokenStores() throws Exception {
        // Key type 7 makes the model use the store "DataModel_7". Its header carries an older
        // version suffix, yet the contacts still load.
        DataModel old = model(7);
        old.addGroup("pals");
        old.addContact(new ContactEntry("ann", "Ann", null, "pals", null, true, 0));
        put("DataModel_7", stored("DataModel//v:0.9", old));
        try {
            DataModel m = model(7);
            RecordStoreUtil.load(m);
            assertEquals("Ann", ((ContactEntry) m.getGroupedContacts(true, true).elementAt(0)).getName());

            // the version store of another version is replaced by the running version
            put("VersionController", stored("VersionController//v:0.9", VersionController.getInstance()));
            RecordStoreUtil.load(VersionController.getInstance());
            RecordStore rs = RecordStore.openRecordStore("VersionController", false);
            String saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
            rs.closeRecordStore();
            assertEquals("VersionController//v:" + AppHelper.getInstance().getVersionID(), saved);

            // A header naming another class with the current tag makes the load skip the record,
            // so the model stays empty.
            put("DataModel_7", stored("Conversation" + VersionController.getVersionTag(), old));
            m = model(7);
            RecordStoreUtil.load(m);
            assertEquals(0, m.getContactCount());

            // A record with the correct header but its last 20 bytes cut off makes the load throw.
            // The model is then left with no contacts and no groups.
            byte[] whole = stored(m.getHeader(), old);
            byte[] half = new byte[whole.length - 20];
            System.arraycopy(whole, 0, half, 0, half.length);
            put("DataModel_7", half);
            m = model(7);
            try {
                RecordStoreUtil.load(m);
                fail("a broken store is reported");
            } catch (IOException e) {
                assertEquals("nothing half-read stays", 0, m.getContactCount());
                assertEquals(0, m.getGroupNames().size());
            }
        } finally {
            // Deletes the store so that later runs with key 7 start empty.
            RecordStore.deleteRecordStore("DataModel_7");
        }
    }

    static Message from(String who, String text, boolean incoming) {
        Message m = new Message();
        // Every message here has type 1. The other side of the message is always "me".
        m.setType(1);
        m.setSender(incoming ? who : "me");
        m.setTo(incoming ? "me" : who);
        m.setIncoming(incoming);
        m.setText(text);
        return m;
    }

    /** A conversation keeps the newest maxMsgsNumber messages, its unread count stops there, reading clears it. */
    @Test
    public void messageCapAndUnreadCount() throws Exception {
        // The setting name starts with the key type, 9, which matches model(9). The cap is three
        // messages per conversation.
        Emulator.setting("9.maxMsgsNumber", "3");
        DataModel m = model(9);
        m.setPersistent(true);
        for (int i = 1; i <= 5; i++) {
            // After five incoming messages, m1 and m2 have been dropped, and the unread count is
            // 3, the number of messages kept.
            m.addConversationMessage(from("zed", "m" + i, true), null);
        }
        Conversation c = m.getConversation("ZED");
        assertEquals(3, c.getMessages().size());
        assertEquals("m3", ((Message) c.getMessages().elementAt(0)).getText());
        assertEquals(3, c.getUnreadCount());
        // The outgoing message pushes out m3. The unread count stays 3 because it stops at the
        // cap.
        m.addConversationMessage(from("zed", "out", false), null);
        assertEquals(3, c.getMessages().size());
        assertEquals(3, c.getUnreadCount());
        assertEquals("m4", ((Message) c.getMessages().elementAt(0)).getText());
        assertEquals("nothing read yet: the oldest kept comes first", "m4", c.nextMessage().getText());
        // Clearing marks the messages read and sets the count to zero, but the conversation stays
        // in the model.
        m.clearConversation("zed");
        assertEquals(0, c.getUnreadCount());
        assertFalse(((Message) c.getMessages().elementAt(1)).isUnread());
        assertEquals(1, m.getConversationsCopy().size());
    }
}
