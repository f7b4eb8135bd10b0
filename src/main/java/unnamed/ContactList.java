/*
 * Lists one account's chat items for a carousel as a single index space of four consecutive
 * ranges: conversations sorted by name, the account's notice contacts as CHAT_GROUP, then rooms
 * followed by room invitations. reload rebuilds the ranges and itemCount, and getItemType maps an
 * index to its range. getItemName, getLabel and getIconIndex read the matching source, and select
 * opens the item with a slide direction. The icon array is static, shared by every instance and
 * loaded by the first constructor that needs it. attach must run before onShow, or before a reload
 * that finds items, because restoreSelection reads the view.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final public class ContactList implements Container
{
    private Vector conversations;
    /**
     * Notice-contact names; they form the CHAT_GROUP range right after the conversations.
     */
    private String[] rooms;
    /**
     * Rooms, then invitations. It is filled only when rooms are enabled; otherwise itemCount
     * leaves this range out.
     */
    private Vector entries;
    private int accountIndex;
    private CarouselView view;
    private CarouselView overlay = null;
    /**
     * Total across all ranges: 3 conversations, 2 notice contacts and 4 entries give 9, and
     * indices 5 to 8 map to entries 0 to 3.
     */
    private int itemCount;
    private int selectedIndex;
    /**
     * -1 means none. A value set through setPendingDirection overrides the computed direction for
     * the next select only.
     */
    private int pendingDirection;
    public final static int CHAT = 0;
    public final static int CHAT_GROUP = 1;
    public final static int CHAT_INVITE = 2;
    public final static int CHAT_GROUP_INVITE = 3;
    private static Image[] icons = null;

    public ContactList(int accountIndex)
    {
        this.accountIndex = accountIndex;
        pendingDirection = -1;
        reload();

        // Loads when the array is missing, or when the room icons are absent and this account has
        // rooms; noIcons skips loading altogether.
        if ((icons == null || icons[6] == null && ChatManager.roomsEnabled(accountIndex)) && !UiFlags.noIcons)
        {
            Image[] aimages = new Image[10];
            aimages[0] = StyleManager.loadImage("CS_unread_chat_02.png");
            aimages[1] = StyleManager.loadImage("CS_unread_chat_01.png");
            aimages[2] = StyleManager.loadImage("CS_open_chat_02.png");
            aimages[3] = StyleManager.loadImage("CS_open_chat_01.png");
            aimages[4] = StyleManager.loadImage("CM_Me_busy_02.png");
            aimages[5] = StyleManager.loadImage("CM_Me_busy_01.png");
            ChatManager.getInstance();
            // Slots 6 to 9 stay empty while the loading account has rooms disabled; the first
            // account with rooms then loads the array again.
            aimages[6] = ChatManager.roomsEnabled(accountIndex) ? StyleManager.loadImage("RoomIcon.png") : null;
            ChatManager.getInstance();
            aimages[7] = ChatManager.roomsEnabled(accountIndex) ? StyleManager.loadImage("RoomIcon.png") : null;
            ChatManager.getInstance();
            aimages[8] = ChatManager.roomsEnabled(accountIndex) ? StyleManager.loadImage(accountIndex, "RoomInvitationIcon.png") : null;
            ChatManager.getInstance();
            aimages[9] = ChatManager.roomsEnabled(accountIndex) ? StyleManager.loadImage(accountIndex, "RoomInvitationIcon.png") : null;
            icons = aimages;
        }
    }

    /**
     * When DisplayOverlayCarousel is on, the overlay carousel is created once and reused on later
     * attaches.
     */
    public final void attach(CarouselView view)
    {
        this.view = view;
        if (Settings.getInstance().getBoolean("DisplayOverlayCarousel", true))
        {
            if (overlay == null)
            {
                overlay = new CarouselView(new ListRenderer(this, true));
            }
            view.setOverlay(overlay);
        }
    }

    public final int getSize()
    {
        return itemCount;
    }

    /**
     * Returns false and does nothing when the current screen already shows this item; that is
     * found by matching its contact key or title text against the item's name.
     */
    public final boolean select(int id)
    {
        Event top = MainCanvas.getInstance().getCurrentScreen();
        int lastDirection;
        if (top instanceof StringSetter)
        {
            String text = ((StringSetter) top).getContact().getKey();
            if (DateFormatter.keysMatch(text, getItemName(id), accountIndex))
            {
                return false;
            }
        }
        else if (top instanceof ContactScreen)
        {
            String text = ((ContactScreen) top).getTitleItem().getText();
            if (DateFormatter.keysMatch(text, getItemName(id), accountIndex))
            {
                return false;
            }
        }

        // Without a pending direction, moving to a higher index gives 1 and any other move gives
        // 2: from selectedIndex 2, choosing 5 gives 1 and choosing 0 gives 2.
        if (pendingDirection == -1)
        {
            lastDirection = (id > selectedIndex ? 1 : 2);
        }
        else
        {
            lastDirection = pendingDirection;
            pendingDirection = -1;
        }
        selectedIndex = id;
        switch (getItemType(id))
        {
        case CHAT:
            ChatManager chatManager = ChatManager.getInstance();
            ChatManager.getInstance();
            chatManager.openChat(ChatManager.findContact(getItemName(id), accountIndex), accountIndex, lastDirection);
            break;
        case CHAT_GROUP:
            Hashtable params = new Hashtable();
            params.put("contact", getItemName(id));
            AccountManager.getInstance();
            Account account = AccountManager.getAccount(accountIndex);
            // The timestamp is the first 16 characters of Date.toString, which in its standard
            // form keep weekday, month, day and hour:minute.
            params.put("timeStamp", new Date(account.getLastMessage(getItemName(id)).getTime()).toString().substring(0, 16));
            ActionParams action = new ActionParams(accountIndex, 15, params);
            action.setDirection(lastDirection);
            action.run();
            break;
        case CHAT_INVITE:
            ChatManager.getInstance().openRoom(getItemName(id), accountIndex, lastDirection);
            break;
        case CHAT_GROUP_INVITE:
            AccountManager.getInstance();
            AccountSession session = AccountManager.getSession(accountIndex);
            session.openInvitation(getItemName(id), false);
            break;
        }
        return true;
    }
    
    public final void onCommand(Object actionId)
    {
    }

    public final void onShow()
    {
        restoreSelection();
    }

    public final void onHide()
    {
    }

    /**
     * Starts from the view's index and prefers the StringSetter root form's contact if the list
     * holds it. It then clamps: -1 becomes 0, and an index past the end becomes itemCount - 1,
     * which is -1 for an empty list.
     */
    protected final void restoreSelection()
    {
        int index = view.getSelectedIndex();
        if (MainCanvas.getInstance().getRootForm() instanceof StringSetter)
        {
            String text = ((StringSetter) MainCanvas.getInstance().getRootForm()).getContact().getKey();
            int i = indexOfName(text);
            if (i > -1)
            {
                index = i;
            }
        }

        if (index == -1)
        {
            index = 0;
        }
        else if (index >= itemCount)
        {
            index = itemCount - 1;
        }
        view.setSelectedIndex(index);
        selectedIndex = index;
    }

    /**
     * Linear scan with the same key match that select uses; returns -1 when no name matches.
     */
    public final int indexOfName(String text)
    {
        for (int i = 0; i < itemCount; i++)
        {
            if (DateFormatter.keysMatch(getItemName(i), text, accountIndex))
            {
                return i;
            }
        }
        return -1;
    }

    public final int getStyleId()
    {
        return 3;
    }

    public final Image getImage(int index, boolean selected)
    {
        int i = getIconIndex(index, selected);
        return icons[i];
    }

    /**
     * Two slots per type, selected first: chats use 0 to 3 (unread 0 and 1, read 2 and 3), notice
     * contacts 4 and 5, rooms 6 and 7, invitations 8 and 9, matching the constructor's load order.
     */
    public final int getIconIndex(int id, boolean selected)
    {
        switch (getItemType(id))
        {
        case CHAT:
            int unread = ((Conversation) conversations.elementAt(id)).getUnreadCount();
            if (unread > 0)
            {
                if (selected)
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
            else
            {
                if (selected)
                {
                    return 2;
                }
                else
                {
                    return 3;
                }
            }
        case CHAT_GROUP:
            if (selected)
            {
                return 4;
            }
            else
            {
                return 5;
            }
        case CHAT_INVITE:
            if (selected)
            {
                return 6;
            }
            else
            {
                return 7;
            }
        case CHAT_GROUP_INVITE:
            if (selected)
            {
                return 8;
            }
            else
            {
                return 9;
            }
        default:
            return -1;
        }
    }

    public final int getItemWidth()
    {
        return 24;
    }

    public final int getItemHeight()
    {
        return 28;
    }

    private String getItemName(int index)
    {
        switch (getItemType(index))
        {
        case CHAT:
            // For a chat the name is the second participant, the one Conversation.addMessage adds
            // after its first entry.
            return (String) ((Conversation) conversations.elementAt(index)).getParticipants().elementAt(1);
        case CHAT_GROUP:
            int j = index - conversations.size();
            return rooms[j];
        case CHAT_INVITE:
        case CHAT_GROUP_INVITE:
            // Entries are indexed after both earlier ranges, so index 6 with 3 conversations and 2
            // notice contacts reads entry 1.
            int k = index - (conversations.size() + rooms.length);
            return ((Room) entries.elementAt(k)).getRoomKey();
        default:
            return new StringBuffer().append("#").append(index).toString();
        }
    }

    public final String getLabel(int index)
    {
        switch (getItemType(index))
        {
        case CHAT:
            ChatManager.getInstance();
            ContactEntry ce;
            ce = ChatManager.findContact(getItemName(index), accountIndex);
            return ce.getDisplayName();
        case CHAT_GROUP:
            return getItemName(index);
        case CHAT_INVITE:
        case CHAT_GROUP_INVITE:
            int k = index - (conversations.size() + rooms.length);
            return ((Room) entries.elementAt(k)).getName();
        default:
            return new StringBuffer().append("#").append(index).toString();
        }
    }

    /**
     * Inserts before the first conversation with a greater name, so equal names keep arrival
     * order; "bob" goes into ann, cat at index 1.
     */
    private void insertSorted(Conversation newConversation)
    {
        int count = conversations.size();
        String newName = (String) newConversation.getParticipants().elementAt(1);
        for (int i = 0; i < count; i++)
        {
            Conversation existing = (Conversation) conversations.elementAt(i);
            String existingName = (String) existing.getParticipants().elementAt(1);
            if (existingName.compareTo(newName) > 0)
            {
                conversations.insertElementAt(newConversation, i);
                return;
            }
        }
        conversations.addElement(newConversation);
    }

    /**
     * Rebuilds every range from the account and ChatManager. Invitations are appended to the rooms
     * vector, so they follow the rooms in the index space.
     */
    public final void reload()
    {
        AccountManager.getInstance();
        Account account = AccountManager.getAccount(accountIndex);
        conversations = new Vector();
        ChatManager.getInstance();
        Vector all = ChatManager.getConversations(accountIndex);
        int size = all.size();
        for (int i = 0; i < size; i++)
        {
            Conversation conv = (Conversation) all.elementAt(i);
            insertSorted(conv);
        }
        rooms = account.getNoticeContacts();
        itemCount = conversations.size();
        itemCount += rooms.length;
        ChatManager.getInstance();
        if (ChatManager.roomsEnabled(accountIndex))
        {
            entries = account.getRooms();
            Vector events = account.getRoomInvitations();
            if (events != null)
            {
                size = events.size();
                for (int i = 0; i < size; i++)
                {
                    entries.addElement(events.elementAt(i));
                }
            }
            itemCount += entries.size();
        }

        // Selection is restored only when there is something to select and a view is attached.
        if (itemCount > 0 && view != null)
        {
            restoreSelection();
        }
    }

    public final boolean isAvailable()
    {
        return true;
    }

    /**
     * Only conversations and entries count here; notice contacts in rooms do not.
     */
    public final boolean isEmpty()
    {
        if (conversations.size() == 0 && (entries == null || entries.size() == 0))
        {
            return true;
        }
        return false;
    }

    /**
     * Clamps into the conversation range and stores the result: 3 conversations and selectedIndex
     * 4 give 2.
     */
    public final int getSelectedIndex()
    {
        if (selectedIndex > conversations.size() - 1)
        {
            selectedIndex = conversations.size() - 1;
        }
        return selectedIndex;
    }

    public final int getConversationCount()
    {
        return conversations.size();
    }

    public final void setPendingDirection(int direction)
    {
        pendingDirection = direction;
    }

    /**
     * Entries whose Room has no inviter are CHAT_INVITE, the others CHAT_GROUP_INVITE. An
     * index past every range makes elementAt throw.
     */
    private int getItemType(int index)
    {
        if (index < conversations.size())
        {
            return CHAT;
        }
        else if (index < conversations.size() + rooms.length)
        {
            return CHAT_GROUP;
        }
        else
        {
            Room room = (Room) entries.elementAt(index - (conversations.size() + rooms.length));
            if (room.getInviter() == null)
            {
                return CHAT_INVITE;
            }
            else
            {
                return CHAT_GROUP_INVITE;
            }
        }
    }
}
