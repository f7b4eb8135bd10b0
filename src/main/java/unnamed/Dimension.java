/*
 * Builds a popup menu whose entries depend on menuId and, when run as a task, shows it on
 * MainCanvas. Each case pairs a label from ResourceStrings, in the account's language, with an
 * action: an ActionParams or ActionTarget bound to the account, or a CallbackTask that carries a
 * command string such as "EDIT" or "BACK". The menu is built again on each run, so its labels
 * follow the current strings. A menuId that no case handles gives an empty menu, not null.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Opens a menu: 4 contacts (searches, roster, photos, camera), 10 stock texts, 17 roster carousel, 18 found contact, 19 found rooms,
 * 26 a selected message text, 27 a room's chat.
 */
public final class Dimension extends Task {
	private int menuId;
	/**
	 * Read only by menus 18, which casts it to ContactEntry, and 26, which casts it to Hashtable;
	 * those menus need data of that type.
	 */
	private Object data;
	private int accountId;

	/**
	 * For the menus that read no data, which is every case except 18 and 26.
	 */
	public Dimension(int menuId, int accountId) {
		this(menuId, null, accountId);
	}

	public Dimension(int menuId, Object data, int accountId) {
		super(false);
		this.menuId = menuId;
		this.data = data;
		this.accountId = accountId;
	}

	public final PopupMenu getMenu() {
		int acc = accountId;
		MenuItem[] items;
		switch (menuId) {
		case 4:
			items = new MenuItem[] {
					new MenuItem(new ActionParams(acc, 6), ResourceStrings.get(acc, ResourceStrings.SEARCH_CONTACTS)),
					new MenuItem(new ActionParams(acc, 5), ResourceStrings.get(acc, ResourceStrings.SEARCH_ROOMS)),
					new MenuItem(new ActionParams(acc, 3), ResourceStrings.get(acc, ResourceStrings.ROSTER_VIEW)),
					new MenuItem(new ActionTarget(acc, 23), ResourceStrings.get(acc, ResourceStrings.PHOTOS_TITLE)),
					new MenuItem(new ActionTarget(acc, 20), ResourceStrings.get(acc, ResourceStrings.CAMERA_TITLE)) };
			break;
		case 10:
			items = new MenuItem[] {
					new MenuItem(new CallbackTask("EDIT"), ResourceStrings.get(acc, ResourceStrings.EDIT_LABEL)),
					new MenuItem(new CallbackTask("BACK"), ResourceStrings.get(acc, ResourceStrings.BACK)) };
			break;
		case 17:
			items = new MenuItem[] {
					new MenuItem(new ActionParams(acc, 1), ResourceStrings.get(acc, ResourceStrings.CONTACT_LIST)),
					new MenuItem(new ActionParams(acc, 6), ResourceStrings.get(acc, ResourceStrings.SEARCH_CONTACTS)),
					new MenuItem(new ActionParams(acc, 5), ResourceStrings.get(acc, ResourceStrings.SEARCH_ROOMS)) };
			break;
		case 18: {
			ContactEntry contact = (ContactEntry) data;
			// Parameters for action 15: the key "contact" holds the found contact's key, so the
			// chat opens for that contact.
			Hashtable chat = new Hashtable();
			chat.put("contact", contact.getKey());
			items = new MenuItem[] {
					new MenuItem(new ActionParams(acc, 15, chat), ResourceStrings.get(acc, ResourceStrings.CHAT_LABEL)),
					new MenuItem(new ActionTarget(acc, 10, contact), ResourceStrings.get(acc, ResourceStrings.VIEW_LABEL)) };
			break;
		}
		case 19:
			items = new MenuItem[] {
					new MenuItem(new CallbackTask("JOIN"), ResourceStrings.get(acc, ResourceStrings.JOIN_LABEL)),
					new MenuItem(new CallbackTask("BACK"), ResourceStrings.get(acc, ResourceStrings.BACK)) };
			break;
		case 26:
			// The Hashtable passed in as data goes to action 26 unchanged.
			items = new MenuItem[] {
					new MenuItem(new ActionParams(acc, 26, (Hashtable) data), ResourceStrings.get(acc, ResourceStrings.SEND_SMS)) };
			break;
		case 27:
			items = new MenuItem[] {
					new MenuItem(new CallbackTask("WRITE"), ResourceStrings.get(acc, ResourceStrings.WRITE_LABEL)),
					new MenuItem(new CallbackTask("LEAVE"), ResourceStrings.get(acc, ResourceStrings.LEAVE_LABEL)) };
			break;
		default:
			// An unknown id still yields a PopupMenu, with no entries.
			items = new MenuItem[0];
		}
		return new PopupMenu(items);
	}

	public final void run() {
		// getMenu runs here rather than in the constructor, so the menu is built when the task
		// runs.
		MainCanvas.getInstance().showScreenWithTransition(getMenu(), 5);
	}
}
