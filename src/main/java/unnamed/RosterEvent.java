/*
 * Builds a contact detail screen: a Chat soft key that passes the contact key under "contact" to
 * action 15, a Back key for action 99, a header with the optional community bar and the display
 * name, and a text body of name, key, presence label and, when present, status text. Opening it
 * marks the contact as handled in its account.
 */
package unnamed;

import java.util.Hashtable;

/**
 * One contact's details: name, address, presence and status text; the left key opens the chat.
 */
public final class RosterEvent extends Screen {
	public RosterEvent(int accountId, ContactEntry contact) {
		super(accountId, null);
		Hashtable chat = new Hashtable();
		chat.put("contact", contact.getKey());
		softKeys = new SoftKeyBar(new Command(ResourceStrings.get(accountId, ResourceStrings.CHAT_LABEL), new ActionParams(accountId, 15, chat)),
				new Command(ResourceStrings.get(accountId, ResourceStrings.BACK), new ActionTarget(accountId, 99)));
		headerPanel.setChildren(new UiComponent[] { showHeader ? new CommunityBar() : null, new TitleBar(accountId, contact.getDisplayName()) });
		RichTextField details = new RichTextField(accountId);
		details.setFont(StyleManager.fontMedium);
		details.setPadding(4, 4, 4, 4);
		details.setFixedSize(true);
		String status = contact.getStatusText();
		details.setText(contact.getName() + "\n" + contact.getKey() + "\n" + ResourceStrings.getTypeLabel(accountId, contact.getStatus(), false)
				+ (DateFormatter.hasText(status) ? "\n" + status : ""));
		contentArea.setChildren(new UiComponent[] { details });
		setFocused(contentArea);
		root.layoutChildren();
		AccountManager.getAccount(accountId).markHandled(contact.getKey(), null);
	}
}
