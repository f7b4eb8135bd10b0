/*
 * Keeps one account's messaging state in memory: contacts, blocked contacts, groups,
 * conversations, rooms, invitations, stored and pending messages, plus a few account fields. Most
 * lookups and inserts pass keys through DateFormatter.normalizeKey with the current keyType, so
 * callers can hand in raw keys. Group membership is derived from contact addresses, because a
 * contact joins the group whose key equals one of its normalized addresses. Several methods take a
 * contact out of its groups while a conversation changes and put it back afterwards. Persistence
 * goes through write and read, which must see the same Settings flags so both follow the same
 * field order; RecordStoreUtil.save is called either at once or later through the changed flag and
 * flushIfChanged.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Only write and readHashtable lock anything; the other methods change the collections without any
 * synchronization.
 */
public final class DataModel implements Persistable {
    
    /**
     * hiddenMarker is only a placeholder value in hiddenConversations, where just the presence of
     * a key matters. lock is static, so write and readHashtable calls on different instances also
     * wait for each other.
     */
    private static final Object
            hiddenMarker=new Object(),
            lock=new Object();

    /**
     * Keys are normalized. contacts, blockedContacts and watchers map to ContactEntry, groups to
     * Group keyed by an address, rooms to Room, nonContactConversations to Conversation,
     * typedMessages map a message type number as text to the first Message of that type, and
     * keyValues map String to String.
     */
    private Hashtable
            contacts,
            blockedContacts,
            watchers,
            nonContactConversations,
            rooms,
            groups,
            hiddenConversations,
            typedMessages,
            keyValues;
    /**
     * messages and pendingMessages hold the newest item last. The order of conversations is the
     * display order kept by insertConversationSorted. sourceList is supplied from outside through
     * setSource.
     */
    private Vector
            messages,
            pendingMessages,
            invitations,
            recentInvitations,
            sourceList,
            conversations;
    /**
     * Written last by write and read last by read, after the account strings and writeFlag.
     */
    private ContactEntry ownProfile;
    /**
     * reset sets accountId and userName to "" but leaves statusText as it is, so statusText stays
     * null until setStatusText is called.
     */
    private String
            accountId,
            userName,
            statusText;
    /**
     * keyType selects the normalization for every key and names the store in getStoreName.
     * sourceMode is only compared against 1, in updateRoom.
     */
    private int
            sourceMode,
            keyType;
    /**
     * persistent gates every save path. changed marks a save deferred to flushIfChanged. writeFlag
     * is only stored and persisted.
     */
    private boolean
            persistent,
            changed,
            writeFlag;

    public DataModel() {
        // keyType and sourceMode start at 0 and persistent at false; reset gives every collection
        // a value so no getter sees null.
        reset();
    }
    
    public final boolean getWriteFlag() {
        return writeFlag;
    }
    
    public final void setWriteFlag(boolean flag) {
        writeFlag=flag;
    }
    
    /**
     * Creates new collections rather than clearing the old ones, so a Vector or Hashtable handed
     * out earlier by a getter still refers to the old contents. keyType, persistent, sourceMode,
     * writeFlag and statusText survive a reset.
     */
    private void reset() {
        contacts=new Hashtable();
        blockedContacts=new Hashtable();
        watchers=new Hashtable();
        nonContactConversations=new Hashtable();
        rooms=new Hashtable();
        groups=new Hashtable();
        typedMessages=new Hashtable();
        hiddenConversations=new Hashtable();
        keyValues=new Hashtable();
        pendingMessages=new Vector();
        messages=new Vector();
        invitations=new Vector();
        recentInvitations=new Vector();
        sourceList=new Vector();
        conversations=new Vector();
        ownProfile=new ContactEntry();
        accountId="";
        userName="";
        changed=false;
    }

    /**
     * Retrieves a single contact
     * @param key The key of the contact
     */
    public final ContactEntry getContact(final String key) {
        // A null key gives null; otherwise the key is normalized and looked up.
        return lookupIn(key, contacts);
    }

    public final ContactEntry getBlockedContact(final String key) {
        return lookupIn(key, blockedContacts);
    }

    /**
     * Shared by getContact and getBlockedContact. Normalizing here lets callers pass a key in any
     * form that normalizeKey maps to the stored one.
     */
    private ContactEntry lookupIn(final String key, final Hashtable table) {
        if (key==null) return null;
        return (ContactEntry)table.get(DateFormatter.normalizeKey(key, keyType));
    }

    /**
     * Groups are first ordered by sort name, ignoring case. With nameSort each group adds all its
     * members in turn. Otherwise all groups are scanned once per condition, 0 to 5 when includeOffline and
     * 0 to 2 when not, so results are ordered by condition first and group second.
     */
    public final Vector getGroupedContacts(
            final boolean includeOffline, final boolean nameSort) {
        // sortedGroups is built by insertion, one insertGroupSorted call per group, so it costs
        // quadratic time in the number of groups.
        Vector results = new Vector(), sortedGroups = new Vector();
        Group group;
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            group=(Group)e.nextElement();
            insertGroupSorted(group, sortedGroups);
        }
        if (nameSort) {
            for (int i=0; i< sortedGroups.size(); i++) {
                group=(Group)sortedGroups.elementAt(i);
                // collectMembers is handed the running result and returns it with this group's
                // members added, so results keeps growing across groups.
                results=group.collectMembers(results, true, includeOffline);
            }
        } else {
            // Example: with includeOffline false, maxCondition is 3, so conditions 0, 1 and 2 are
            // scanned, each over all sorted groups.
            int maxCondition = 6;
            if(!includeOffline) maxCondition = 3;
            for (int condition=0; condition<maxCondition; condition++) {
                for (int i=0; i<sortedGroups.size(); i++) {
                    group = (Group)sortedGroups.elementAt(i);
                    results = group.collectByStatus(results, condition);
                }
            }
        }
        return results;
    }

    /**
     * Copies contacts in the condition-first order of getGroupedContacts. Each contact must have
     * at least one address, because the first address goes to the constructor and elementAt(0)
     * throws on an empty Vector.
     */
    public final Vector copyContacts(final boolean includeOffline) {
        Vector copies=new Vector(),
                originals=getGroupedContacts(includeOffline, false);
        for (int i=0; i<originals.size(); i++) {
            final ContactEntry original=(ContactEntry)originals.elementAt(i),
                    copy=new ContactEntry(
                            original.getKey(),
                            original.getName(),
                            original.getAvatar(),
                            (String)original.getAddresses().elementAt(0),
                            original.getStatusText(),
                            original.isOnline(),
                            original.getStatus());
            // All addresses, the first one included, are added again through addAddress with the
            // current keyType.
            Vector addresses=original.getAddresses();
            for (int a=0; a<addresses.size(); a++)
                copy.addAddress((String)addresses.elementAt(a), keyType);
            // The copy is given the original's Conversation object, not a new one.
            copy.setConversation(original.getConversation());
            copies.addElement(copy);
        }
        return copies;
    }

    /**
     * Counts how many contacts are currently in store
     */
    public final int getContactCount() {
        return (contacts!=null?contacts.size():0);
    }

    /**
     * A snapshot in Hashtable enumeration order, which is unspecified; adding to or removing from
     * it leaves blockedContacts unchanged.
     */
    public final Vector getBlockedList() {
        Vector vector=new Vector();
        Enumeration e=blockedContacts.elements();
        while (e.hasMoreElements())
            vector.addElement(e.nextElement());
        return vector;
    }

    /**
     * The live table: changes made through it skip normalization and the save calls.
     */
    public final Hashtable getBlockedMap() {
        return blockedContacts;
    }
    
    /**
     * Adds a new contact or merges the addresses of an incoming one into the stored entry. The
     * result is true only when the key was not yet present.
     */
    public final boolean addContact(final ContactEntry contact) {
        boolean newContact=false;
        final String key;
        String address;
        ContactEntry existing=null;
        key=contact.getKey();

        String normalizedKey=DateFormatter.normalizeKey(key, keyType);
        if (!contacts.containsKey(normalizedKey)) {
            newContact=true;
            contacts.put(normalizedKey, contact);
            // A blocked entry with this key, possibly a placeholder made by addBlockedContact or
            // importBlockedContacts, is replaced so both tables share the new contact object.
            if (blockedContacts.containsKey(normalizedKey))
                blockedContacts.put(normalizedKey, contact);
            // A conversation that began while the sender was not a contact moves onto the contact
            // and leaves the non-contact table.
            if (nonContactConversations.containsKey(normalizedKey)) {
                contact.setConversation((Conversation)
                    nonContactConversations.get(normalizedKey));
                nonContactConversations.remove(normalizedKey);
            }
            Vector addresses=contact.getAddresses();
            for (int i=0; i<addresses.size(); i++) {
                address=(String)addresses.elementAt(i);
                String normAddress=DateFormatter.normalizeKey(address, keyType);
                Group group;
                // Each address that equals a group key puts the contact into that group. Addresses
                // with no matching group are kept but join nothing.
                if (groups.containsKey(normAddress)) {
                    group=(Group)groups.get(normAddress);
                    if (group!=null) {
                        group.addMember(contact);
                    }
                }
            }
        } else {
            // Merge path: the stored entry is kept and the incoming object is dropped. Only
            // addresses the stored entry lacks are added, in normalized form, and only those
            // trigger group joins.
            existing=getContact(normalizedKey);
            Vector addresses=contact.getAddresses();
            for (int i=0; i<addresses.size(); i++) {
                address=(String)addresses.elementAt(i);
                String normAddress=DateFormatter.normalizeKey(address, keyType);
                if (!existing.hasAddress(normAddress, keyType)) {
                    existing.addAddress(normAddress, keyType);
                    final Group group;
                    if (groups.containsKey(normAddress)) {
                        group=(Group)groups.get(normAddress);
                        if (group!=null) {
                            group.addMember(existing);
                        }
                    }
                }
            }
        }

        // Saving is deferred: with the setting on and persistent true, only changed is set, and
        // flushIfChanged does the write later.
        if (Settings.getInstance().getBoolean("rmsSaveContactList", false))
            if (persistent)
                try {
                    changed=true;
                } catch (Exception e) {
                    Logger.log("RMS_SAVE - Error", 4);
                }
        return newContact;
    }

    /**
     * An existing group under the normalized key is left untouched. A new one uses the raw key as
     * both key and name and is stored under the normalized key.
     */
    public final boolean addGroup(final String key) {
        String normalizedKey=DateFormatter.normalizeKey(key, keyType);
        if (!groups.containsKey(normalizedKey)) {
            final Group group=new Group();
            group.setKey(key);
            group.setName(key);
            groups.put(normalizedKey, group);
        }
        // Saves at once whenever persistent, whether or not the group was new and without checking
        // a settings flag.
        if (persistent)
            try {
                Logger.log("RMS_SAVE - DataModel2", 4);
                RecordStoreUtil.save(this);
            } catch (Exception e) {
                Logger.log("RMS_SAVE - Error", 4);
            }
        return false;
    }
    
    /**
     * Finds the contact, or creates a bare placeholder that holds only the key when the
     * per-account setting addNonContactToBlockedList is on.
     */
    public final boolean addBlockedContact(
            final String key, final boolean mustBeExisting) {
        ContactEntry blocked=null;
        final String normalizedKey = DateFormatter.normalizeKey(key, keyType);
        final boolean saveNonContact = Settings.getInstance().getBoolean(keyType, "addNonContactToBlockedList", false);

        if (contacts.containsKey(normalizedKey)) {
            blocked = (ContactEntry)contacts.get(normalizedKey);
        } else if(saveNonContact) {
            blocked = new ContactEntry();
            blocked.setKey(key);
        }
        // The entry is stored only when one was found or made, and either mustBeExisting is false
        // or the setting is on. Example: a known contact with mustBeExisting true and the setting
        // off is not stored.
        if((!mustBeExisting || saveNonContact) && blocked != null) {
            blockedContacts.put(normalizedKey, blocked);
        }
        
        if (Settings.getInstance().getBoolean("rmsSaveBlockedList", false)) {
            if (persistent) {
                try {
                    Logger.log("RMS_SAVE - DataModel3", 4);
                    RecordStoreUtil.save(this);
                } catch (Exception e) {
                    Logger.log("RMS_SAVE - Error", 4);
                }
            }
        }
        return true;
    }
    
    /**
     * Strips a contact's addresses and the matching group memberships, and removes the contact
     * once no address is left or block is true. The result is true when the key named a contact.
     */
    public final boolean removeContactFromGroup(
            final String key, final String userBareId, final boolean block) {
        boolean removed=false;
        
        final String normalizedKey = DateFormatter.normalizeKey(key, keyType);
        final ContactEntry contact = (ContactEntry)contacts.get(normalizedKey);
        if(contact != null) {
            removed=true;
            Vector addresses=contact.getAddresses();
            for (int i=0; i<addresses.size(); i++) {
                String address=(String)addresses.elementAt(i);
                final String normAddress = DateFormatter.normalizeKey(address, keyType);
                // With block true every address is removed; otherwise only addresses that
                // keysMatch with userBareId are removed.
                if (DateFormatter.keysMatch(normAddress, userBareId, keyType) || block) {
                    Group group;
                    if (groups.containsKey(normAddress)) {
                        group=(Group)groups.get(normAddress);
                        if (group != null) {
                            group.removeMember(contact);
                        }
                    }
                    contact.removeAddress(address);
                    // removeAddress shifts later addresses down, so the index is stepped back to
                    // test the address that moved into slot i. Example: removing slot 0 of [a, b]
                    // leaves b in slot 0, which is checked next.
                    i--;
                }
            }
            // The contact leaves the table and its conversation leaves the list. The blocked entry
            // is dropped when the setting is off; when the setting is on it is kept but reset.
            if (block || contact.getAddresses().size()==0) {
                this.contacts.remove(normalizedKey);
                Conversation conversation=contact.getConversation();
                if (conversation!=null)
                    conversations.removeElement(conversation);
                final boolean saveNonContact = Settings.getInstance().getBoolean(keyType, "addNonContactToBlockedList", false);
                if(!saveNonContact) {
                    this.blockedContacts.remove(normalizedKey);
                } else {
                    if(this.blockedContacts.containsKey(normalizedKey)) {
                        final ContactEntry blockedContact = (ContactEntry)blockedContacts.get(normalizedKey);
                        if(blockedContact != null) {
                            blockedContact.reset();
                        }
                    }
                }
            }
        }
        // Saves at once when the contact-list setting and persistent are both true, even if no
        // contact matched.
        if (Settings.getInstance().getBoolean("rmsSaveContactList", false))
            if (persistent)
                try {
                    Logger.log("RMS_SAVE - DataModel4", 4);
                    RecordStoreUtil.save(this);
                } catch (Exception e) {
                    Logger.log("RMS_SAVE - Error", 4);
                }
        
        return removed;
    }
    
    /**
     * Clears the unread state of a contact's or a non-contact's conversation and takes it off the
     * list. The result is the contact's isDeletable, or true for a non-contact conversation; with
     * neither, or with a contact that has no addresses, it stays false.
     */
    public final boolean removeConversation(final String key) {
        boolean deletable = false;
        final String normalizedKey = DateFormatter.normalizeKey(key, keyType);
        final ContactEntry contact=(ContactEntry)contacts.get(normalizedKey);
        if (contact != null) {
            boolean removed=false;
            final Vector addresses=contact.getAddresses();
            // The work is repeated once per address, so a contact with two addresses is cleared
            // twice. The contact keeps its conversation reference; only the list entry goes.
            for (int i=0; i<addresses.size(); i++) {
                final String address=(String)addresses.elementAt(i);
                final String normAddress = DateFormatter.normalizeKey(address, keyType);
                final Group group;
                if ((group=(Group)groups.get(normAddress))!=null)
                    removed=group.removeMember(contact);
                clearConversation(contact.getKey());
                conversations.removeElement(contact.getConversation());
                deletable = contact.isDeletable();
                // The contact goes back into the group only when this address's group held it;
                // removed can carry over from an earlier address only when this address has no
                // group, and then nothing is added.
                if (group!=null && removed)
                    group.addMember(contact);
            }
        } else if(nonContactConversations.containsKey(normalizedKey)) {
            deletable = true;
            // Unlike the contact path, the non-contact conversation is dropped from the table as
            // well as from the list.
            final Conversation conversation=(Conversation)nonContactConversations.get(normalizedKey);
            if (conversation!=null) {
                clearConversation(normalizedKey);
                conversations.removeElement(conversation);
            }
            nonContactConversations.remove(normalizedKey);
        }

        if (Settings.getInstance().getBoolean("rmsSaveConversations", false))
            if (persistent)
                try {
                    Logger.log("RMS_SAVE - DataModel6", 4);
                    RecordStoreUtil.save(this);
                } catch (Exception e) {
                    Logger.log("RMS_SAVE - Error", 4);
                }
        return deletable;
    }
    
    /**
     * Contacts win over non-contacts for the same key. A key in neither table gives null.
     */
    public final Conversation getConversation(final String key) {
        final ContactEntry contact;
        Conversation conversation;
        String normalizedKey = DateFormatter.normalizeKey(key, keyType);
        contact=(ContactEntry)contacts.get(normalizedKey);
        if (contact!=null)
            conversation=contact.getConversation();
        else conversation=(Conversation)nonContactConversations.get(normalizedKey);
        return conversation;
    }
    
    /**
     * Returns the conversation held by the Room stored under the normalized key, or null when
     * there is no such room.
     */
    private Conversation findRoom(final String roomKey) {
        Conversation conv = null;
        final String normalizedKey= DateFormatter.normalizeKey(roomKey, keyType);
        final Room room=(Room)rooms.get(normalizedKey);
        if (room != null) {
            conv = room.conversation;
        }
        return conv;
    }
    
    /**
     * The count of rooms plus the count of entries in the conversations list.
     */
    public final int getConversationAndRoomCount() {
        int sum = 0;
        int count = 0;
        sum = (rooms == null) ? 0 : rooms.size();
        count = (conversations == null) ? 0 : conversations.size();
        sum += count;
            
        return sum;
    }
   
    /**
     * A new Vector holding the same Conversation objects; reordering or removing in it does not
     * touch the model's list.
     */
    public final Vector getConversationsCopy() {
        final Vector retValue=new Vector();
        for (int i=0; i<conversations.size(); i++)
            retValue.addElement(conversations.elementAt(i));
        return retValue;
    }
    
    /**
     * Vector.contains compares with equals, so a message equal to a stored one is not added twice.
     * Saves at once whenever persistent, even when nothing was added.
     */
    public final boolean addMessage(final Message message) {
        boolean newMessage=false;
        if (!messages.contains(message)) {
            newMessage=true;
            messages.addElement(message);
        }
        if (persistent)
            try {
                Logger.log("RMS_SAVE - DataModel8", 4);
                RecordStoreUtil.save(this);
            } catch (Exception e) {
                Logger.log("RMS_SAVE - Error", 4);
            }
        return newMessage;
    }
    
    /**
     * Duplicates are found by room key within invitations, not within recentInvitations.
     */
    public final boolean addInvitation(final Room room) {
        boolean existing=false;
        final String roomID=room.key;
        for (int i=0; i<invitations.size(); i++) {
            final Room invitation=(Room)invitations.elementAt(i);
            final String invitationKey=invitation.key;
            if (DateFormatter.keysMatch(invitationKey, roomID, keyType)) {
                existing=true;
                break;
            }
        }
        
        if (!existing) {
            // recentInvitations is capped by the per-account maxInvitationsNumber (default 5);
            // invitations has no cap. Example: with 5 recent entries and cap 5, the oldest at
            // index 0 goes before the new one is appended, leaving 5.
            final int maxInvitations = Settings.getInstance().getInt(keyType, "maxInvitationsNumber", 5);
            if (recentInvitations.size() >= maxInvitations) {
                recentInvitations.removeElementAt(0);
            }
            invitations.addElement(room);
            recentInvitations.addElement(room);
        }
         
        if (persistent)
            try {
                Logger.log("RMS_SAVE - DataModel8", 4);
                RecordStoreUtil.save(this);
            } catch (Exception e) {
                Logger.log("RMS_SAVE - Error", 4);
            }

        return true;
    }
    
    /**
     * Removes only the first message whose key matches, and saves when persistent even if none
     * matched.
     */
    public final Message removeMessage(final String messageID) {
        Message message=null;
        for (int i=0; i<messages.size(); i++) {
            final Message m=(Message)messages.elementAt(i);
            if (DateFormatter.keysMatch(messageID, m.getKey(), keyType)) {
                messages.removeElementAt(i);
                message=m;
                break;
            }
        }
        
        if (persistent)
            try {
                Logger.log("RMS_SAVE - DataModel9", 4);
                RecordStoreUtil.save(this);
            } catch (Exception e) {
                Logger.log("RMS_SAVE - Error[" + e + "]", 4);
            }
        return message;
    }
    
    /**
     * Works from the newest pending message backwards. Read messages and messages of hidden
     * conversations are discarded for good on the way. The newest unread, visible message is
     * returned but stays queued, and the result is null once the queue is empty.
     */
    public final Message pollUnreadMessage() {
        Message message=null;
        String from;
        while (pendingMessages.size() > 0) {
            message = (Message)pendingMessages.lastElement();
            if (message.isUnread()) {
                from = message.getKey();
                final String key = DateFormatter.normalizeKey(from, keyType);
                if (!hiddenConversations.containsKey(key)) {
                    break;
                }
            }
            message=null;
            // Removing the last element does not shift the others. The loop ends either at break,
            // with message kept and still queued, or when the queue is empty.
            pendingMessages.removeElementAt(pendingMessages.size() - 1);
        }
        return message;
    }
    
    /**
     * Marks every unread message as read and lowers the unread count once per such message. The
     * contact leaves its groups during this and is re-added afterwards.
     */
    public final void clearConversation(final String key) {
        boolean changed = false;
        final ContactEntry contact=getContact(key);

        boolean removed=false;
        // Looked up before the group step, through the contact first and then the non-contact
        // table.
        final Conversation conversation = getConversation(key);
        Group group;
        if (contact != null) {
            final Vector addresses=contact.getAddresses();
            for (int i=0; i<addresses.size(); i++) {
                final String address=(String)addresses.elementAt(i);
                final String normAddress = DateFormatter.normalizeKey(address, keyType);
                // removed keeps only the result for the last address that has a group. That one
                // flag decides whether the contact is re-added to all groups below.
                if ((group=(Group)groups.get(normAddress))!=null)
                    removed=group.removeMember(contact);
            }
        }
        // The local changed shadows the field; it records whether any unread message was found.
        if (conversation != null) {
            final Vector messages=conversation.getMessages();

            if (messages != null) {
                Message message;
                for (int i=0; i < messages.size(); i++) {
                    message=(Message)messages.elementAt(i);
                    if (message.isUnread()) {
                        message.markRead();
                        conversation.decrementUnread();
                        changed = true;
                    }
                }
            }
        }
        if (contact!=null) {
            final Vector addresses=contact.getAddresses();
            for (int i=0; i<addresses.size(); i++) {
                final String address=(String)addresses.elementAt(i);
                final String normAddress = DateFormatter.normalizeKey(address, keyType);
                if ((group=(Group)groups.get(normAddress))!=null)
                    if (removed)
                        group.addMember(contact);
            }
        }
        // When not persistent the count is only lowered per message and the field is left alone.
        // conversation cannot be null here, because the local changed is only set inside the
        // conversation branch.
        if (persistent) {
            if (changed) {
                conversation.clearUnread();
                this.changed = true;
            }
        }
    }

    /**
     * Marks every message of this type as read, whether or not it was unread, and lowers the
     * unread count for each. A stored message whose key equals the conversation key is also marked
     * when its type matches.
     */
    public final void clearMessagesOfType(final String key, final int type) {
        final ContactEntry contact=getContact(key);

        boolean removed=false;
        final Conversation conversation = getConversation(key);
        Group group;
        if (contact != null) {
            final Vector addresses=contact.getAddresses();
            for (int i=0; i<addresses.size(); i++) {
                final String address=(String)addresses.elementAt(i);
                final String normAddress = DateFormatter.normalizeKey(address, keyType);
                if ((group=(Group)groups.get(normAddress))!=null)
                    removed=group.removeMember(contact);
            }
        }
        if (conversation != null) {
            final Vector messages=conversation.getMessages();

            if (messages != null) {
                Message message;
                for (int i=0; i < messages.size(); i++) {
                    message=(Message)messages.elementAt(i);
                    // Every message of the type is marked, so the count is lowered even for
                    // messages that were already read.
                    if(message.getType() == type) {
                        message.markRead();
                        conversation.decrementUnread();
                    }
                }
            }
        }

        Message message = findMessage(key);
        if(message != null && message.getType() == type) {
            message.markRead();
        }

        if (contact!=null) {
            final Vector addresses=contact.getAddresses();
            for (int i=0; i<addresses.size(); i++) {
                final String address=(String)addresses.elementAt(i);
                final String normAddress = DateFormatter.normalizeKey(address, keyType);
                if ((group=(Group)groups.get(normAddress))!=null)
                    if (removed)
                        group.addMember(contact);
            }
        }
        // Marked changed whenever persistent, even if no message had the type.
        if (persistent) {
                this.changed = true;
        }
    }
    
    /**
     * Marks unread room messages as read without lowering the unread count per message. The whole
     * count is cleared only when persistent and something changed.
     */
    public final void clearRoomMessages(final String key) {
        boolean changed = false;
        // Looks only among rooms; a contact key finds nothing here.
        final Conversation conversation =findRoom(key);
        if (conversation != null) {
            final Vector messages=conversation.getMessages();

            if (messages != null) {
                Message message;
                for (int i=0; i < messages.size(); i++) {
                    message=(Message)messages.elementAt(i);
                    if (message.isUnread()) {
                        message.markRead();
                        changed = true;
                    }
                }
            }
        }
        // conversation is non-null whenever the local changed is true, since that flag is only set
        // after the null check.
        if (persistent) {
            if (changed) {
                conversation.clearUnread();
                this.changed = true;
            }
        }
    }

    /**
     * Returns the newest unread message, or null.
     */
    public final Message getLastPendingMessage() {
        // Scans the stored messages Vector, not the pending queue used by pollUnreadMessage.
        if (messages.size() <= 0) return null;
        Message message;
        for (int i=messages.size()-1; i>-1; i--) {
            message=(Message)messages.elementAt(i);
            if (message.isUnread()) return message;
        }
        return null;
    }
    
    /**
     * Returns the first match in insertion order, or null; keysMatch compares under the current
     * keyType.
     */
    public final Message findMessage(final String messageID) {
        Message message=null;
        for (int i=0; i<messages.size(); i++) {
            final Message m=(Message)messages.elementAt(i);
            if (DateFormatter.keysMatch(messageID, m.getKey(), keyType)) {
                message=m;
                break;
            }
        }
        return message;
    }
    
    /**
     * The array follows the order of messages, so index i is the key of the i-th stored message.
     */
    public final String[] getMessageKeys() {
        final String[] keys=new String[messages.size()];
        for (int i=0; i<keys.length; i++) {
            final Message message=(Message)messages.elementAt(i);
            keys[i]=message.getKey();
        }
        return keys;
    }
    
    public final ContactEntry getOwnProfile() {
        return ownProfile;
    }
    
    /**
     * The name is replaced when the stored one is null or empty, or when writeNeeded is true.
     * Example: userName "a" with writeNeeded false keeps "a".
     */
    public final void setUserNameIfEmpty(final String name, final boolean writeNeeded) {
        if (userName == null || userName.length() == 0 || writeNeeded) {
            userName = name;
        }
    }
    
    public final String getUserName() {
        return userName;
    }
    
    /**
     * Only the first message of each type is kept; a later one of the same type is ignored and
     * gives false. Saves at once whenever persistent.
     */
    public final boolean addTypedMessage(final Message message) {
        final int type=message.getType();
        boolean newTypeMessage=false;
        
        String key = new String(type + "");
        final String normalizedKey=DateFormatter.normalizeKey(key, keyType);
        if (! typedMessages.containsKey(normalizedKey)) {
            newTypeMessage=true;
            typedMessages.put(normalizedKey, message);
        }
        
        if (persistent)
            try {
                Logger.log("RMS_SAVE - DataModel12", 4);
                RecordStoreUtil.save(this);
            } catch (Exception e) {
                Logger.log("RMS_SAVE - Error", 4);
            }
        
        return newTypeMessage;
    }
    
    /**
     * Returns null when no message of that type is stored.
     */
    public final Message removeTypedMessage(final int type) {
        final String key = DateFormatter.normalizeKey(type + "", keyType);
        Message typedMessage=(Message)typedMessages.get(key);
        
        typedMessages.remove(key);
            
        return typedMessage;
    }
    
    /**
     * keys must hold normalized keys, since each group key is normalized before the contains test.
     * A group whose key matches "2" is always kept.
     */
    public final void removeGroupsNotIn(final Vector keys) {
        Enumeration e=groups.keys();
        while (e.hasMoreElements()) {
            final String key=(String)e.nextElement();
            final String normalizedKey = DateFormatter.normalizeKey(key, keyType);
            if (!keys.contains(normalizedKey)
                    && !DateFormatter.keysMatch(normalizedKey, "2", keyType))
                groups.remove(normalizedKey);
        }
    }
    
    /**
     * Direct messages are filed under the sender's key, others under the room key. The key
     * argument is only passed to appendPending.
     */
    public final void addConversationMessage(final Message message, final String key) {
        final String convKey;
        if(message.isDirect()) {
            convKey = message.getKey();
        } else {
            convKey = message.getRoomKey();
        }
        
        Conversation conversation=getConversation(convKey);
        final ContactEntry contact=getContact(convKey);

        // The contact leaves its groups while the conversation changes and rejoins below, the same
        // pattern as clearConversation.
        boolean removed=false;
        if (contact != null) {
            final Vector addresses=contact.getAddresses();
            for (int i=0; i<addresses.size(); i++) {
                final String address=(String)addresses.elementAt(i);
                final String normAddress = DateFormatter.normalizeKey(address, keyType);
                final Group group;
                if ((group=(Group)groups.get(normAddress))!=null)
                    removed=group.removeMember(contact);
            }
        }
        
        if (conversation != null) {
            conversation.addMessage(message, keyType);
        } else {
            // A new conversation is attached to the contact, or stored under the normalized key
            // when the sender is not a contact, then placed in the list by
            // insertConversationSorted.
            conversation=new Conversation();
            conversation.addMessage(message, keyType);
            if (contact!=null)
                contact.setConversation(conversation);
            else nonContactConversations.put(
                    DateFormatter.normalizeKey(convKey, keyType), conversation);
            insertConversationSorted(conversation, convKey);
        }
        conversation.appendPending(key);
        // Only direct messages enter the pending queue that pollUnreadMessage and hideConversation
        // work on.
        if(message.isDirect()) {
            pendingMessages.addElement(message);
        }
        
        if (contact!=null) {
            final Vector addresses=contact.getAddresses();
            for (int i=0; i<addresses.size(); i++) {
                final String address=(String)addresses.elementAt(i);
                final String normAddress = DateFormatter.normalizeKey(address, keyType);
                final Group group;
                if ((group=(Group)groups.get(normAddress))!=null)
                    if (removed)
                        group.addMember(contact);
            }
        }
        
        // Saving is deferred through changed, and only when text messages are saved and persistent
        // is true.
        if (Settings.getInstance().getBoolean("rmsSaveTextMessages", false))
            if (persistent)
                changed=true;
    }

    public final void addRoomMessage(
            final Message message, final String roomID, final String pendingKey) {
        Conversation conversation = findRoom(roomID);
        if(conversation != null) {
            conversation.addMessage(message, keyType);
        } else {
            // A new Room comes with its own conversation field, which receives the message; the
            // room is stored under the normalized id.
            final Room room = new Room();
            room.setKey(roomID);
            rooms.put(DateFormatter.normalizeKey(roomID, keyType), room);
            conversation = room.conversation;
            conversation.addMessage(message, keyType);
            
        }
        conversation.appendPending(pendingKey);
        // markChanged sets changed only when persistent, so nothing is saved here directly.
        if (Settings.getInstance().getBoolean("rmsSaveRoomsList", false))
            markChanged();
    }
    
    /**
     * Only the keys of blocked are read; its values are ignored. Known contacts are shared with
     * the contact table, and unknown addresses get a placeholder that holds only the key.
     */
    public final void importBlockedContacts(final Hashtable blocked) {
        Enumeration e=blocked.keys();
        while (e.hasMoreElements()) {
            final String address=(String)e.nextElement();
            final String normalizedKey = DateFormatter.normalizeKey(address, keyType);
            if (contacts.containsKey(normalizedKey)) {
                final ContactEntry contact=(ContactEntry)contacts.get(normalizedKey);
                if (contact!=null)
                    blockedContacts.put(normalizedKey, contact);
            } else {
                final ContactEntry contact=new ContactEntry();
                contact.setKey(address);
                blockedContacts.put(normalizedKey, contact);
            }
        }
        
        if (Settings.getInstance().getBoolean("rmsSaveBlockedList", false))
            if (persistent)
                try {
                    Logger.log("RMS_SAVE - DataModel16", 4);
                    RecordStoreUtil.save(this);
                } catch (Exception e2) {
                    Logger.log("RMS_SAVE - Error", 4);
                }
    }
    
    public final void setOwnStatus(final int status) {
        ownProfile.setStatus(status);
    }
    
    /**
     * The same as setDefaults: every collection is replaced and the account strings become "".
     */
    public final void clearAll() {
        reset();
    }
    
    /**
     * Clears everything; keeps the recent invitations and messages
     * when the user matches the own profile
     */
    public final void resetKeepingInvitations(final String userID) {
        // The old Vectors are held before reset, because reset assigns new ones; when the user
        // matches, they are put back, so earlier references to them stay valid.
        final Vector tempRecentInvitations = recentInvitations;
        final Vector tempMessages = messages;
        // The match is tested against the current own profile, before reset replaces it.
        if (DateFormatter.keysMatch(userID, ownProfile.getKey(), keyType)) { 
            reset();
            recentInvitations = tempRecentInvitations;
            messages = tempMessages;
        }
        else
        {
            reset();
        }
    }
    
    public final void removeBlockedContact(final String key) {
        final String normalizedKey=DateFormatter.normalizeKey(key, keyType);
        // Saves only when an entry was really removed; the gating setting here is the contact-list
        // one.
        if(blockedContacts.remove(normalizedKey) != null) {
            if (Settings.getInstance().getBoolean(
                    "rmsSaveContactList", false)) {
                if (persistent) {
                    try {
                        Logger.log("RMS_SAVE - DataModel17", 4);
                        RecordStoreUtil.save(this);
                    } catch (Exception e) {
                        Logger.log("RMS_SAVE - Error", 4);
                    }
                }
            }
        }
    }
    
    /**
     * Marks the key hidden and drops every queued pending message from that key. pollUnreadMessage
     * skips hidden keys for messages queued later.
     */
    public final void hideConversation(final String key) {
        final String normalizedKey = DateFormatter.normalizeKey(key, keyType);
        hiddenConversations.put(normalizedKey, hiddenMarker);
        Message message=null;
        for (int i=0; i<pendingMessages.size();) {
            message = (Message)pendingMessages.elementAt(i);
            if (DateFormatter.keysMatch(normalizedKey, message.getKey(), keyType)) {
                pendingMessages.removeElementAt(i);
                continue;
            }
            // The index moves on only when nothing was removed, because removeElementAt shifts the
            // next message into slot i.
            i++;
        }
    }
    
    /**
     * Messages dropped from the queue while hidden are not restored.
     */
    public final void unhideConversation(final String key) {
        final String normalizedKey=DateFormatter.normalizeKey(key, keyType);
        hiddenConversations.remove(normalizedKey);
    }
    
    public final void clearHidden() {
        hiddenConversations.clear();
    }
    
    /**
     * The groups, ordered by sort name as getGroupedContacts orders them.
     */
    public final Vector getGroups() {
        final Vector sortedGroups = new Vector();
        final Enumeration e = groups.elements();
        while (e.hasMoreElements())
            insertGroupSorted((Group)e.nextElement(), sortedGroups);
        return sortedGroups;
    }
    
    /**
     * Names in Hashtable enumeration order, unlike getGroups, which sorts.
     */
    public final Vector getGroupNames() {
        final Vector groupVector=new Vector();
        Group group;
        Enumeration e=groups.elements();
        while (e.hasMoreElements()) {
            group=(Group)e.nextElement();
            groupVector.addElement(group.getName());
        }
        return groupVector;
    }
    
    /**
     * Takes the contact out of every group matching one of its addresses; linkContactToGroups adds
     * it back for the same addresses.
     */
    public final void unlinkContactFromGroups(final String key) {
        final ContactEntry contact=getContact(key);
        if (contact==null) return;
        final Vector addresses=contact.getAddresses();
        if (addresses==null) return;
        for (int i=0; i<addresses.size(); i++) {
            final String address=(String)addresses.elementAt(i);
            final String normAddress = DateFormatter.normalizeKey(address, keyType);
            final Group group;
            if ((group=(Group)groups.get(normAddress))!=null)
                group.removeMember(contact);
        }
    }
    
    /**
     * Unlike unlinkContactFromGroups, a null address Vector is not checked here.
     */
    public final void linkContactToGroups(final String key) {
        final ContactEntry contact=getContact(key);
        if (contact==null) return;
        final Vector addresses=contact.getAddresses();
        for (int i=0; i<addresses.size(); i++) {
            final String address=(String)addresses.elementAt(i);
            final String normAddress = DateFormatter.normalizeKey(address, keyType);
            final Group group;
            if ((group=(Group)groups.get(normAddress))!=null)
                group.addMember(contact);
        }
    }
    
    /**
     * Format: an int count, then per entry a UTF key and a value. A Vector value is written as an
     * int count plus UTF strings, a String as one UTF, and anything else through its own write.
     */
    private static void writeHashtable(
            final Hashtable table, final DataOutputStream dos) throws IOException {
        dos.writeInt(table.size());
        try {
            String key;
            Object o;
            Enumeration e=table.keys();
            while (e.hasMoreElements()) {
                key=(String)e.nextElement();
                dos.writeUTF(key);
                // Any other value must be Persistable; a ClassCastException or any other failure
                // lands in the catch below.
                if ((o=table.get(key)) instanceof Vector) {
                    dos.writeInt(((Vector)o).size());
                    for (int i=0; i<((Vector)o).size(); i++)
                        dos.writeUTF((String)((Vector)o).elementAt(i));
                } else if(o instanceof String){
                    dos.writeUTF((String)o);
                } else {
                    ((Persistable)o).write(dos);
                }
            }
        } catch (Exception e) {
            Logger.log("DataModel - hashtable Save", 4);
            // a half-written table would put read out of step, so the save stops here
            throw new IOException("DataModel - hashtable Save: " + e);
        }
    }
    
    /**
     * Every element must be Persistable. The count comes first so readVector knows how many to
     * read.
     */
    private static void writeVector(final Vector vector, final DataOutputStream dos)
            throws IOException {
        dos.writeInt(vector.size());
        Persistable p;
        for (int i = 0; i < vector.size(); i++) {
            p = (Persistable)vector.elementAt(i);
            p.write(dos);
        }
    }
    
    /**
     * Sections are written only when their setting is on, and read checks the same settings in the
     * same order. If a setting changes between a save and a load, read takes bytes meant for
     * another section.
     */
    public final void write(final DataOutputStream dos) throws IOException {
        synchronized (lock) {
            final Settings settings = Settings.getInstance();
            
            if (settings.getBoolean("rmsSaveContactList", false))
                writeHashtable(contacts, dos);
            
            if (settings.getBoolean("rmsSaveBlockedList", false)) {
                writeHashtable(blockedContacts, dos);
            }
            
            if (settings.getBoolean("rmsSaveWatchersList", false))
                writeHashtable(watchers, dos);
            
            if (settings.getBoolean("rmsSaveNonContactConversationsList", false)) {
                writeHashtable(nonContactConversations, dos);
            }
            
            if (Settings.getInstance().getBoolean("rmsSaveGroupsList", false)) {
                writeHashtable(groups, dos);
            }
            if (Settings.getInstance().getBoolean("rmsSaveRoomsList", false)) {
                writeHashtable(rooms, dos);
            }
            
            if (settings.getBoolean("rmsSaveTextMessages", false)) {
                writeVector(messages, dos);
                writeVector(invitations, dos);
                writeVector(recentInvitations, dos);
                writeVector(conversations, dos);
                writeHashtable(typedMessages, dos);
                writeHashtable(keyValues, dos);
            }
            
            // A null account field is written as "", so read always finds a UTF string in these
            // two places.
            if(accountId == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(accountId);
            }
            if(userName == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(userName);
            }
            
            dos.writeBoolean(writeFlag);
            
            ownProfile.write(dos);
        } // sync
    }
    
    /**
     * Type codes: 0 ContactEntry, 1 Conversation, 2 Message, 3 plain String value, 4 Group, 5
     * Room. The table is cleared first, so the stream replaces its contents, and keys are stored
     * as read.
     */
    private static void readHashtable(
            final Hashtable table,
            final DataInputStream dis,
            final int whichType) throws IOException {
        synchronized (lock) {
            int size = dis.readInt();
            table.clear();
            Persistable p = null;
            
            for (int i=0; i<size; i++) {
                String key = dis.readUTF();
                switch(whichType) {
                    case 0: p=new ContactEntry(); break;
                    case 1: p=new Conversation(); break;
                    case 2: p=new Message(); break;
                    case 3: table.put(key, dis.readUTF()); break;
                    case 4: p=new Group(); break;
                    case 5: p=new Room(); break;
                }
                // Code 3 has already put its String value in the switch, so only the Persistable
                // codes read and store an object here.
                if(whichType != 3) {
                    p.read(dis);
                    table.put(key, p);
                }
            }
        } // sync
    }
    
    /**
     * Same codes as readHashtable, except that 3 and 4 are absent; the vector is emptied first.
     */
    private static void readVector(
            final Vector vector,
            final DataInputStream dis,
            final int whichType) throws IOException {
        int size = dis.readInt();
        vector.removeAllElements();
        
        Persistable p = null;
        for (int i=0; i<size; i++) {
            switch(whichType) {
                case 0: p=new ContactEntry(); break;
                case 1: p=new Conversation(); break;
                case 2: p=new Message(); break;
                case 5: p=new Room(); break;
            }
            p.read(dis);
            vector.addElement(p);
        }
    }
    
    public final void read(final DataInputStream dis) throws IOException {
        final Settings settings = Settings.getInstance();
        
        // The section order and setting tests mirror write exactly; any change to one must be made
        // in both.
        if (settings.getBoolean("rmsSaveContactList", false))
            readHashtable(contacts, dis, 0);
        
        if (settings.getBoolean("rmsSaveBlockedList", false))
            readHashtable(blockedContacts, dis, 0);
        
        if (settings.getBoolean("rmsSaveWatchersList", false))
            readHashtable(watchers, dis, 0);
        
        if (settings.getBoolean("rmsSaveNonContactConversationsList", false)) {
            readHashtable(nonContactConversations, dis, 1);
        }
        
        if (Settings.getInstance().getBoolean("rmsSaveGroupsList", false))
            readHashtable(groups, dis, 4);

        if (Settings.getInstance().getBoolean("rmsSaveRoomsList", false))
            readHashtable(rooms, dis, 5);
        
        if (settings.getBoolean("rmsSaveTextMessages", false)) {
            readVector(messages, dis, 2);
            readVector(invitations, dis, 5);
            readVector(recentInvitations, dis, 5);
            readVector(conversations, dis, 1);
            readHashtable(typedMessages, dis, 2);
            readHashtable(keyValues, dis, 3);
        }
        
        // Conversations read from the stream are relinked by participant, starting at index 1.
        // getContact normalizes the participant, while the non-contact table is checked with the
        // participant as stored and is only updated for a key it already holds.
        Conversation conversation;
        String key;
        ContactEntry contact;
        Enumeration e;
        Vector addresses, participants;
        for (int i=0; i<conversations.size(); i++) {
            conversation=(Conversation)conversations.elementAt(i);
            participants=conversation.getParticipants();
            for (int j=1; j<participants.size(); j++) {
                key=(String)participants.elementAt(j);
                if ((contact=getContact(key))!=null)
                    contact.setConversation(conversation);
                else if (nonContactConversations.containsKey(key))
                    nonContactConversations.put(key, conversation);
            }
        }
        // Group membership is not stored in the stream; it is rebuilt here from each contact's
        // addresses, as addContact does.
        e = contacts.elements();
        Group group;
        String address, normalizedKey;
        while (e.hasMoreElements()) {
            contact = (ContactEntry)e.nextElement();
            addresses = contact.getAddresses();
            for (int i = 0; i < addresses.size(); i++) {
                address = (String)addresses.elementAt(i);
                normalizedKey = DateFormatter.normalizeKey(address, keyType);
                if (normalizedKey != null && groups.containsKey(normalizedKey)) {
                    group = (Group)groups.get(normalizedKey);
                    group.addMember(contact);
                }
            }
        }
        
        // The account fields and own profile follow every optional section, matching the tail of
        // write.
        accountId = dis.readUTF();
        userName = dis.readUTF();
        writeFlag = dis.readBoolean();
        
        ownProfile.read(dis);
    }
    
    /**
     * The name of the store
     */
    public final String getStoreName() {
        // Example: keyType 2 gives "DataModel_2", so each key type has its own store.
        return "DataModel_" + keyType;
    }

    /**
     * Also called after a failed read, so nothing half-read stays.
     */
    public final void setDefaults() {
        reset();
    }

    /**
     * Only sets the flag; the save happens in flushIfChanged.
     */
    public final void markChanged() {
        if (persistent)
            changed = true;
    }

    /**
     * Keys already stored were normalized under the old keyType and are not normalized again.
     */
    public final void setKeyType(final int keyType) {
        this.keyType = keyType;
    }
    
    /**
     * While false, none of the save calls run and markChanged does nothing.
     */
    public final void setPersistent(final boolean persistent) {
        this.persistent = persistent;
    }
    
    /**
     * persistent is not checked here, and updateRoom and updateInvitation set changed without it.
     * changed is cleared even when the save throws, so a failed save is not retried until
     * something marks changed again.
     */
    public final void flushIfChanged() {
        if (changed) {
            try {
                Logger.log("RMS_SAVE - Outside source", 4);
                RecordStoreUtil.save(this);
            } catch (Exception e) {
                Logger.log("RMS_SAVE - Error", 4);
            }
            changed = false;
        }
    }

    /**
     * Stores the caller's Vector itself; saveRoom and updateRoom cast its elements to Room.
     */
    public final void setSource(final Vector sourceList, final int mode) {
        this.sourceList = sourceList;
        this.sourceMode = mode;
    }

    public final Vector getSourceList() {
        return sourceList;
    }

    public final int getSourceMode() {
        return sourceMode;
    }

    /**
     * With persisted true, the room is looked up in sourceList, and only when sourceMode is 1.
     * Otherwise it comes from rooms. changed is set even when no room was found.
     */
    public final void updateRoom(final boolean persisted,
            final String roomKey,
            final boolean roomEnabled,
            final String roomName,
            final String inviter) {
        Room room = null;
        boolean found = false;
        
        if(persisted) {
            if(sourceMode == 1) {
                Room tmpRoom;
                for(int i = 0; i < sourceList.size() && !found; i++) {
                    tmpRoom = (Room)sourceList.elementAt(i);
                    if(DateFormatter.keysMatch(roomKey, tmpRoom.key, keyType)) {
                        room = tmpRoom;
                        found = true;
                    }
                }
            }
        } else {
            final String normalizedKey = 
                    DateFormatter.normalizeKey(roomKey, keyType);
            if(rooms.containsKey(normalizedKey)) {
                room = (Room)rooms.get(normalizedKey);
            }
        }
        
        if(room != null) {
            room.accepted = roomEnabled;
            room.name = roomName;
            room.inviter = inviter;
        }
        changed = true;
    }
    
    /**
     * Stored rooms come first; the invitations are scanned only when no room uses the key.
     */
    public final Room getInvitation(final String roomID) {
        Room room = null;
        final String normalizedKey = DateFormatter.normalizeKey(roomID, keyType);
        
        if(!rooms.containsKey(normalizedKey)) {
            Room tmp;
            for(int i = 0; i < invitations.size(); i++) {
                tmp = (Room)invitations.elementAt(i);
                if(DateFormatter.keysMatch(tmp.key, normalizedKey, keyType)) {
                    room = tmp;
                    break;
                }
            }
        } else {
            room = (Room)rooms.get(normalizedKey);
        }
        
        return room;
    }

    public final Room getRecentInvitation(final String roomID) {
        Room room = null;
        
        // Compares the raw roomID through keysMatch, with no normalizeKey step first.
        for(int i = 0; i < recentInvitations.size(); i++) {
            final Room tmp = (Room)recentInvitations.elementAt(i);
            if(DateFormatter.keysMatch(tmp.key, roomID, keyType)) {
                room = tmp;
                break;
            }
        }
        
        return room;
    }
    
    /**
     * A room already in sourceList takes the incoming attributes and messages, and that source
     * object is then stored in rooms, so both collections share it.
     */
    public final void saveRoom(final Room room) {
        String roomID = null;
        final String normalizedKey = DateFormatter.normalizeKey(room.key, keyType);
        boolean found = false;
        Room tmp = null;
        
        for(int i = 0; i < sourceList.size(); i++) {
            tmp = (Room)sourceList.elementAt(i);
            if(DateFormatter.keysMatch(tmp.key, normalizedKey, keyType)) {
                found = true;
                break;
            }
        }
        
        if(found) {
            tmp.putAttributes(room.attributes);
            Conversation conversation = tmp.conversation;
            Conversation conv = room.conversation;
            Vector messages = conv.getMessages();
            for(int i = 0; i < messages.size(); i++) {
                conversation.addMessage((Message)messages.elementAt(i), keyType);
            }
            this.rooms.put(normalizedKey, tmp);
        } else {
            // Otherwise a new Room copies the visible fields but not code, which stays null, and
            // gets copies of the attributes and messages.
            final Room newRoom = new Room();
            newRoom.inviter = room.inviter;
            newRoom.accepted = room.accepted;
            newRoom.setKey(room.key);
            newRoom.name = room.name;
            newRoom.extra = room.extra;
            newRoom.code = null;
            
            newRoom.putAttributes(room.attributes);
            
            Conversation conversation = newRoom.conversation;
            Conversation conv = room.conversation;
            Vector messages = conv.getMessages();
            for(int i = 0; i < messages.size(); i++) {
                conversation.addMessage((Message)messages.elementAt(i), keyType);
            }
            roomID = DateFormatter.normalizeKey(room.key, keyType);
            this.rooms.put(roomID, newRoom);
        }
        
        // The save is deferred through markChanged, which needs persistent.
        if (Settings.getInstance().getBoolean("rmsSaveRoomsList", false))
            markChanged();
    }

    public final void removeRoom(final String roomID) {
        final String normalizedKey = DateFormatter.normalizeKey(roomID, keyType);
        
        // Saves at once only when a room was removed, the rooms setting is on and persistent is
        // true.
        if(rooms.containsKey(normalizedKey)) {
            rooms.remove(normalizedKey);
            if (Settings.getInstance().getBoolean("rmsSaveRoomsList", false))
                if (persistent)
                    try {
                        Logger.log("RMS_SAVE - DataModel1", 4);
                        RecordStoreUtil.save(this);
                    } catch (Exception e2) {
                        Logger.log("RMS_SAVE - Error", 4);
                    }
        }
    }

    /**
     * Only renames a group that already exists; a missing key does nothing.
     */
    public final void addToGroup(final String groupKey, final String groupName) {
        final String normalizedKey = DateFormatter.normalizeKey(groupKey, keyType);
        if(groups.containsKey(normalizedKey)) {
            final Group group = (Group)groups.get(normalizedKey);
            if(group != null) {
                group.setName(groupName);
            }
        }
    }
    
    /**
     * A snapshot in Hashtable enumeration order.
     */
    public final Vector getRoomList() {
        Vector list = new Vector();
        
        final Enumeration e = rooms.elements();
        while(e.hasMoreElements()) {
            list.addElement(e.nextElement());
        }
        
        return list;
    }
    
    /**
     * getInvitation looks at stored rooms first and then at invitations, so pending invitations
     * can take attributes too.
     */
    public final void setRoomAttributes(
            final String roomJID, final Hashtable attributes) {
        final Room room = getInvitation(roomJID);
        if(room != null) {
            room.putAttributes(attributes);
        }
    }
    
    public final void removeRoomAttributes(
            final String roomJID, final Hashtable attributes) {
        final Room room = getInvitation(roomJID);
        if(room != null) {
            // The values of attributes, not its keys, are used as the names to remove. Example: an
            // entry "a" -> "x" removes attribute "x".
            Enumeration e = attributes.elements();
            while(e.hasMoreElements()) {
                final String key = (String)e.nextElement();
                room.attributes.remove(key);
            }
        }
    }
    
    public final void clearPendingMessages() {
        pendingMessages.removeAllElements();
    }

    /**
     * Matched by invitationId, first match only. jid becomes name, reason becomes inviter and
     * password becomes code; changed is set only on a match.
     */
    public final void updateInvitation(
            final String id, final String jid, 
            final String reason, final String password, final boolean accepted) {
        Room room = null;
        for(int i = 0; i < invitations.size(); i++) {
            final Room tmp = (Room)invitations.elementAt(i);
            if(DateFormatter.keysMatch(tmp.invitationId, id, keyType)) {
                room = tmp;
                break;
            }
        }
        if(room != null) {
            room.name = jid;
            room.inviter = reason;
            room.code = password;
            room.accepted = accepted;
            changed = true;
        }
    }

    /**
     * The live Vector; it is replaced by reset.
     */
    public final Vector getInvitations() {
        return invitations;
    }

    public final boolean hasRoom(final String roomJID) {
        final String normalizedKey = DateFormatter.normalizeKey(roomJID, keyType);
        return rooms.containsKey(normalizedKey);
    }

    /**
     * The value is normalized as well, so getKeyValue returns the normalized form.
     */
    public final void setKeyValue(
            final String key, final String value) {
        final String normalizedKey = DateFormatter.normalizeKey(key, keyType);
        final String normalizedValue = DateFormatter.normalizeKey(value, keyType);
        keyValues.put(normalizedKey, normalizedValue);
    }

    public final String getKeyValue(final String key) {
        String value = null;
        // An empty key gives null without a lookup.
        if(!"".equals(key)) {
            final String normalizedKey = DateFormatter.normalizeKey(key, keyType);
            value = (String)keyValues.get(normalizedKey);
        }
        return value;
    }

    /**
     * Removes only the first invitation with a matching id.
     */
    public final void removeInvitation(final String id) {
        for(int i = 0; i < invitations.size(); i++) {
            final Room room = (Room)invitations.elementAt(i);
            if(DateFormatter.keysMatch(room.invitationId, id, keyType)) {
                invitations.removeElementAt(i);
                break;
            }
        }
    }

    public final void clearKeyValues() {
        keyValues.clear();
    }

    /**
     * Inserts before the first group whose lowercased sort name is greater, so equal names go
     * after existing ones. Example: inserting "b" into [a, c] stops at c and lands at index 1.
     */
    private static void insertGroupSorted(
            final Group group, final Vector v) {
        String name1, name2;
        Group current;
        int index = -1;
        for(int i = 0; index == -1 && i < v.size(); i++) {
            current = (Group)v.elementAt(i);
            name2 = current.getSortName().toLowerCase();
            name1 = group.getSortName().toLowerCase();
            if(name2.compareTo(name1) > 0) {
                index = i;
            }
        }
        if(index == -1) {
            index = v.size();
        }
        v.insertElementAt(group, index);
    }

    /**
     * The live Vector that addInvitation caps.
     */
    public final Vector getRecentInvitations() {
        return recentInvitations;
    }

    public final void removeRecentInvitation(final String id) {
        for(int i = 0; i < recentInvitations.size(); i++) {
            final Room room = (Room)recentInvitations.elementAt(i);
            if(DateFormatter.keysMatch(room.invitationId, id, keyType)) {
                recentInvitations.removeElementAt(i);
                break;
            }
        }
    }

    public final String getStatusText() {
        return statusText;
    }

    public final void setStatusText(final String statusText) {
        // null is stored as "", but the getter still returns null before any call here.
        if (statusText == null) {
            this.statusText = "";
        } else {
            this.statusText = statusText;
        }
    }

    public final boolean isRoomEnabled(final String roomJID) {
        final Room room = getInvitation(roomJID);
        // An unknown room counts as enabled.
        return (room != null) ? room.enabled : true;
    }

    public final void setRoomEnabled(
            final String roomJID, final boolean enabled) {
        final Room room = getInvitation(roomJID);
        if(room != null) {
            room.enabled = enabled;
        }
    }
    
    /**
     * Returns {kind, key}: "0" plus participant 1 for a list conversation, "1" plus the room key
     * for a room, or {"", ""} when both are empty. The strict comparison keeps the first of equal
     * times, so a conversation beats a room with the same time.
     */
    public final String[] getOldestConversationKeys() {
        long oldest = Long.MAX_VALUE;
        long time = 0L;
        String[] res = new String[]{"",""};
        Conversation conversation = null;
        
        for(int i = 0; i < conversations.size(); i++) {
            conversation = (Conversation)conversations.elementAt(i);
            time = conversation.getLastTime();
            if(oldest > time) {
                oldest = time;
                res[0] = "0";
                // Each conversation must have at least two participants for elementAt(1) to
                // succeed.
                res[1] = (String)conversation.getParticipants().elementAt(1);
            }
        }
        
        final Enumeration e = rooms.elements();
        while(e.hasMoreElements()) {
            final Room room = (Room)e.nextElement();
            time = room.conversation.getLastTime();
            if(oldest > time) {
                oldest = time;
                res[0] = "1";
                res[1] = room.key;
            }
        }
        return res;
    }

    public final String getHeader() {
        return "DataModel" + VersionController.getVersionTag();
    }

    /**
     * Reads with the current format; the result is true whenever read returns without throwing.
     */
    public final boolean readOldVersion(final DataInputStream dis) throws IOException {
        read(dis);
        return true;
    }
    
    private void insertConversationSorted(
            final Conversation conversation, final String convKey) {
        // Sorting by name is a per-account setting; when it is off, new conversations are simply
        // appended.
        final boolean sortByName =
                Settings.getInstance().getBoolean(keyType, "convListSortAB", false);
        if(sortByName) {
            String name1, name2;
            // A contact's display name is used when there is one, otherwise the raw key. Each
            // existing conversation is named through its participant 1, so every listed
            // conversation needs two participants.
            name1 = convKey;
            final ContactEntry contact = getContact(convKey);
            if(contact != null) {
                name1 = contact.getName();
            }
            Conversation current;
            int index = -1;
            for(int i = 0; index == -1 && i < conversations.size(); i++) {
                current = (Conversation)conversations.elementAt(i);
                name2 = (String)current.getParticipants().elementAt(1);
                final ContactEntry otherContact = getContact(name2);
                if(otherContact != null) {
                    name2 = otherContact.getName();
                }
                // Equal names do not stop the scan, so the new conversation goes after existing
                // ones with the same name.
                if(name2.toLowerCase().compareTo(name1.toLowerCase()) > 0) {
                    index = i;
                }
            }
            if(index == -1) {
                index = conversations.size();
            }
            conversations.insertElementAt(conversation, index);
        } else {
            conversations.addElement(conversation);
        }
    }
    
    /**
     * Re-inserts a contact's conversation at its alphabetical place
     * when sorting by name is enabled
     */
    public final void resortConversation(final String key) {
        // With sorting on, key must name a stored contact, since getContact's result is used
        // without a null check.
        final boolean sortByName = Settings.getInstance().getBoolean(keyType, "convListSortAB", false);
        if(sortByName) {
            final ContactEntry contact = getContact(key);
            final Conversation conversation = contact.getConversation();
            if(conversation != null) {
                conversations.removeElement(conversation);
                insertConversationSorted(conversation, key);
            }
        }
    }
}
