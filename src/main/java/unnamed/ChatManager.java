package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Opens chats and rooms, keeps one conversation screen per partner or room, and takes the
 * messages the session reports.
 */
public final class ChatManager {
	private static ChatManager instance;
	/** Per account: conversation screens by partner or room key. */
	private Hashtable[] screens = new Hashtable[AccountManager.communityCount];
	private CarouselView[] carousels = new CarouselView[AccountManager.communityCount];
	private ContactList[] chatLists = new ContactList[AccountManager.communityCount];

	public static ChatManager getInstance() {
		if (instance == null)
			instance = new ChatManager();
		return instance;
	}

	private ChatManager() {
		for (int i = 0; i < screens.length; i++)
			screens[i] = new Hashtable();
	}

	public static boolean roomsEnabled(int acc) {
		return Settings.getInstance().getBoolean(acc, "roomsEnabled", true);
	}

	/**
	 * Never null: an address that is no contact gets a plain entry, offline.
	 */
	public static ContactEntry findContact(String address, int acc) {
		ContactEntry contact = AccountManager.getAccount(acc).findContact(address);
		return contact != null ? contact : new ContactEntry(address, address, null, null, null, false, 3);
	}

	public static Vector getConversations(int acc) {
		return AccountManager.getAccount(acc).getModel().getConversationsCopy();
	}

	/**
	 * Number of contact requests waiting for an answer.
	 */
	public final int getPendingCount(int acc) {
		return AccountManager.getAccount(acc).getRequestCount();
	}

	/**
	 * The own user asks no one while the own status is busy (shown as "Do not disturb").
	 */
	public static boolean isUnavailable(int acc) {
		return AccountManager.getAccount(acc).getAccount().getStatus() == 2;
	}

	public static boolean isAllowed(ContactEntry contact, int acc) {
		return !AccountManager.getAccount(acc).isBlocked(contact.getKey());
	}

	public final void openChat(ContactEntry contact, int acc, int direction) {
		AccountManager.show(acc, getScreen(acc, contact.getKey(), false), direction);
	}

	public final void openRoom(String roomKey, int acc, int direction) {
		AccountManager.show(acc, getScreen(acc, roomKey, true), direction);
	}

	public final ConversationScreen getScreen(int acc, String key, boolean room) {
		String id = DateFormatter.normalizeKey(key, acc);
		ConversationScreen screen = (ConversationScreen) screens[acc].get(id);
		if (screen == null) {
			screen = new ConversationScreen(acc, key, room);
			screens[acc].put(id, screen);
		}
		return screen;
	}

	/**
	 * The open-chats carousel of the account, shown over its chat screens.
	 */
	public final CarouselView getCarousel(int acc) {
		if (carousels[acc] == null) {
			chatLists[acc] = new ContactList(acc);
			carousels[acc] = new CarouselView(chatLists[acc]);
		}
		return carousels[acc];
	}

	/**
	 * A left room: its chat leaves the open-chats carousel, and its screen, when shown, gives way
	 * to the contact list.
	 */
	public final void closeRoom(int acc, String roomKey) {
		Object screen = screens[acc].remove(DateFormatter.normalizeKey(roomKey, acc));
		reloadChats(acc);
		if (screen != null && screen == AccountManager.getInstance().getTopEvent(acc))
			AccountManager.show(acc, ContactListView.getInstance(acc), 0);
	}

	/**
	 * The open-chats carousel lists the account's current chats again.
	 */
	public final void reloadChats(int acc) {
		if (chatLists[acc] != null)
			chatLists[acc].reload();
	}

	/**
	 * A direct message, received or sent: it goes into the model (a notice, type 512, among the
	 * notice messages, a chat message into its conversation), its chat screen is refreshed, and an
	 * incoming one not on screen raises the chat alert.
	 */
	public final void onMessage(int acc, Message message) {
		Account account = AccountManager.getAccount(acc);
		if (message.getType() == 512)
			account.getModel().addMessage(message);
		else
			account.getModel().addConversationMessage(message, null);
		update(acc, message.getKey(), message);
		account.contactsChanged();
	}

	public final void onRoomMessage(int acc, String roomKey, Message message) {
		message.setRoomKey(roomKey);
		AccountManager.getAccount(acc).getModel().addRoomMessage(message, roomKey, null);
		update(acc, roomKey, message);
	}

	private void update(int acc, String key, Message message) {
		ConversationScreen screen = (ConversationScreen) screens[acc].get(DateFormatter.normalizeKey(key, acc));
		if (screen != null)
			synchronized (MainCanvas.getInstance()) { // not while the screen paints its rows
				screen.reload();
			}
		reloadChats(acc);
		if (message.isIncoming() && (screen == null || !screen.equals(MainCanvas.getInstance().getRootForm())))
			AccountManager.getAccount(acc).notifyChat(key, message.getTime());
		MainCanvas.getInstance().requestRepaint();
	}
}
