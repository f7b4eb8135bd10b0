package unnamed;

import java.util.Vector;

/**
 * Per-account object: the account's data model, its pending error and alerts, and the contact
 * store the contact views read.
 */
public final class Account {
	private int accountId;
	private DataModel model;
	private int errorCode = -1;
	private String errorText;
	private boolean errorShown;
	private Alert chatAlert;
	private Alert presenceAlert;
	/** Names of contacts whose request waits for an answer. */
	private Vector requests = new Vector();
	private String[] textOptions;

	public Account(int accountId) {
		this.accountId = accountId;
		model = new DataModel();
		model.setKeyType(accountId);
		model.setPersistent(true);
		try {
			RecordStoreUtil.load(model);
		} catch (Exception e) {
			Logger.log("Account " + accountId + ": no stored data", 4);
		}
		// the own row names the account's user already before the first login
		model.getOwnProfile().setKey(Settings.getInstance().getString(accountId, "UserName", ""));
	}

	public final DataModel getModel() {
		return model;
	}

	public final void save() {
		try {
			RecordStoreUtil.save(model);
		} catch (Throwable t) {
			Logger.log("Account " + accountId + ": not saved", 4);
		}
	}

	public final int getErrorCode() {
		return errorCode;
	}

	/**
	 * Asked when the error alert is built, so the close action knows the error was seen.
	 */
	public final String getErrorText(int code) {
		errorShown = true;
		return errorText != null ? errorText : ErrorText.get(code, accountId);
	}

	public final void setError(int code, String text) {
		errorCode = code;
		errorText = text;
		errorShown = false;
		// A background account's error waits until its screen shows (onShow raises it).
		if (accountId == AccountManager.getCurrentAccount())
			AlertManager.getInstance().refreshAlert(accountId);
	}

	/**
	 * Drops the error once its alert has been shown.
	 */
	public final void clearShownError() {
		if (errorShown) {
			errorCode = -1;
			errorText = null;
			errorShown = false;
		}
	}

	public final Object getChatAlert() {
		return chatAlert;
	}

	public final Object getPresenceAlert() {
		return presenceAlert;
	}

	public final void notifyChat(String from, long time) {
		chatAlert = newAlert(2, from, null);
		chatAlert.setTimestamp(time);
		AlertManager.getInstance().postAlert(accountId, 2, null);
	}

	public final void notifyPresence(String contact, String text) {
		presenceAlert = newAlert(1, contact, text);
		AlertManager.getInstance().postAlert(accountId, 1, null);
	}

	/**
	 * A contact asks to be accepted; the request is pending, also on its entry once the contact
	 * is known (contactsChanged), until removeRequest.
	 */
	public final void addRequest(String contact, String text) {
		if (!requests.contains(contact))
			requests.addElement(contact);
		contactsChanged();
		notifyPresence(contact, text);
	}

	public final int getRequestCount() {
		return requests.size();
	}

	/**
	 * Names of the contacts whose request waits for an answer (live).
	 */
	public final Vector getRequests() {
		return requests;
	}

	private static Alert newAlert(int type, String title, String text) {
		Alert alert = new Alert();
		alert.setType(type);
		alert.setTitle(title);
		alert.setText(text);
		alert.setTimestamp(System.currentTimeMillis());
		return alert;
	}

	public final void removeRequest(String contact) {
		requests.removeElement(contact);
		ContactEntry entry = findContact(contact);
		if (entry != null)
			entry.setPendingRequest(null);
		if (presenceAlert != null && contact.equals(presenceAlert.getTitle()))
			presenceAlert = null;
		contactsChanged();
	}

	public final void markHandled(String contact, Object data) {
		if (chatAlert != null && contact.equals(chatAlert.getTitle()))
			chatAlert = null;
		if (presenceAlert != null && contact.equals(presenceAlert.getTitle()))
			presenceAlert = null;
	}

	public final ContactEntry findContact(String key) {
		return model.getContact(key);
	}

	public final boolean isBlocked(String key) {
		return model.getBlockedContact(key) != null;
	}

	public final Account getRoster() {
		return this;
	}

	public final Vector getContacts() {
		return model.getGroupedContacts(true, true);
	}

	public final int getCount() {
		return model.getContactCount();
	}

	/**
	 * The own profile.
	 */
	public final ContactEntry getAccount() {
		return model.getOwnProfile();
	}

	/**
	 * Each group with members to show, followed by them when it is expanded. With a filter text
	 * only contacts whose name contains it are listed, under their groups whether expanded or not.
	 */
	public final Vector filter(String text, boolean hideOffline, boolean live) {
		Vector result = new Vector();
		Vector groups = model.getGroups();
		text = text.toLowerCase();
		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.elementAt(i);
			Vector members = group.collectMembers(new Vector(), true, !(hideOffline && live));
			int header = result.size();
			for (int j = 0; j < members.size(); j++) {
				ContactEntry contact = (ContactEntry) members.elementAt(j);
				if (text.length() == 0 ? group.isExpanded() : contact.getDisplayName().toLowerCase().indexOf(text) != -1)
					result.addElement(contact);
			}
			if (members.size() > 0 && (text.length() == 0 || result.size() > header))
				result.insertElementAt(group, header);
		}
		return result;
	}

	/**
	 * Called after the roster or presence changed: the waiting requests are put on their
	 * contacts' entries, and the contact views refresh.
	 */
	public final void contactsChanged() {
		for (int i = 0; i < requests.size(); i++) {
			ContactEntry entry = findContact((String) requests.elementAt(i));
			if (entry != null)
				entry.setPendingRequest(requests.elementAt(i));
		}
		ContactListView.getInstance(accountId).onRefreshRequested(true);
	}

	public final Message getLastMessage(String name) {
		return model.findMessage(name);
	}

	/**
	 * The senders of the stored notice messages, each once.
	 */
	public final String[] getNoticeContacts() {
		String[] keys = model.getMessageKeys();
		Vector names = new Vector();
		for (int i = 0; i < keys.length; i++)
			if (keys[i] != null && !names.contains(keys[i]))
				names.addElement(keys[i]);
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	public final Vector getRooms() {
		return model.getRoomList();
	}

	public final Vector getRoomInvitations() {
		return model.getInvitations();
	}

	/**
	 * The texts come from the settings "textOption<i>"; empty slots show the empty-text label.
	 */
	public final String[] getTextOptions() {
		if (textOptions == null) {
			textOptions = new String[Settings.getInstance().getInt(accountId, "textOptionCount", 8)];
			for (int i = 0; i < textOptions.length; i++) {
				String text = Settings.getInstance().getString(accountId, "textOption" + i, null);
				textOptions[i] = DateFormatter.hasText(text) ? text : ResourceStrings.get(ResourceStrings.EMPTY_TEXT);
			}
		}
		return textOptions;
	}

	public final void setTextOption(int index, String text) {
		getTextOptions()[index] = DateFormatter.hasText(text) ? text : ResourceStrings.get(ResourceStrings.EMPTY_TEXT);
	}
}
