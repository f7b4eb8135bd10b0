package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** DataModel rules the contact list and the chats rest on: keys, groups, merged contacts, chats of non-contacts, blocking. */
public class ModelTest {
    static String names(DataModel m, boolean offline, boolean nameSort) {
        return PersistenceTest.names(m.getGroupedContacts(offline, nameSort)).toString();
    }

    @Test
    public void contactsGroupsChatsAndBlocking() {
        DataModel m = new DataModel();
        m.setKeyType(8);
        m.addGroup("Work");
        m.addGroup("friends");
        assertTrue(m.addContact(new ContactEntry("Ann", "Ann", null, "friends", null, true, 0)));
        assertFalse("same key in other case", m.addContact(new ContactEntry("ann", "Ann", null, "WORK", null, true, 0)));
        assertEquals(2, m.getContact("ANN").getAddresses().size());
        m.addContact(new ContactEntry("bo", "Bo", null, "friends", null, false, 3));
        assertEquals("[Ann, Bo, Ann]", names(m, true, true));
        assertEquals("[Ann, Ann]", names(m, false, false));

        // a chat with someone not yet a contact goes with him when he is added
        m.addConversationMessage(PersistenceTest.from("cy", "yo", true), null);
        Conversation chat = m.getConversation("cy");
        assertEquals(1, chat.getUnreadCount());
        m.addContact(new ContactEntry("Cy", "Cy", null, "friends", null, true, 0));
        assertSame(chat, m.getContact("cy").getConversation());
        assertSame(chat, m.getConversation("CY"));
        assertEquals(1, m.getConversationsCopy().size());

        // leaving one list keeps the others; blocking drops the contact from every list and its chat
        assertTrue(m.removeContactFromGroup("ann", "work", false));
        assertEquals("[Ann, Bo, Cy]", names(m, true, true));
        m.addBlockedContact("cy", false);
        assertSame(m.getContact("cy"), m.getBlockedContact("cy"));
        m.addContact(new ContactEntry("ann", "Ann", null, "work", null, true, 0));
        assertTrue(m.removeContactFromGroup("ann", null, true));
        m.removeContactFromGroup("cy", null, true);
        assertNull(m.getContact("ann"));
        assertEquals("[Bo]", names(m, true, true));
        assertEquals(0, m.getConversationsCopy().size());
    }
}
