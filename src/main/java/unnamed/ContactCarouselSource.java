/*
 * Two fixed actions for a CarouselView, both applied to the contact that view currently holds.
 * Entry 0 opens a chat with it, and entry 1 runs ActionTarget 10 on it. attach must come before
 * select or isAvailable, because both read the view's item.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Actions of the contact bound to a row's carousel: chat with it, show its details.
 */
public final class ContactCarouselSource implements Container {
	/**
	 * Shared by every instance: the chat icon unselected and selected. Entry 1 has no picture, so
	 * getImage returns null for it.
	 */
	private static Image[] icons = { StyleManager.loadImage("CS_open_chat_01.png"), StyleManager.loadImage("CS_open_chat_02.png") };
	private int accountId;
	private CarouselView view;

	public ContactCarouselSource(int accountId) {
		this.accountId = accountId;
	}

	public final void attach(CarouselView view) {
		this.view = view;
	}

	public final int getSize() {
		return 2;
	}

	public final boolean select(int index) {
		ContactEntry contact = (ContactEntry) view.getItem();
		// No contact bound to the view: nothing runs and select reports no change.
		if (contact == null)
			return false;
		if (index == 0)
			ChatManager.getInstance().openChat(contact, accountId, 0);
		else
			Task.execute(new ActionTarget(accountId, 10, contact));
		return true;
	}

	public final void onCommand(Object command) {
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final boolean isAvailable() {
		return view.getItem() != null;
	}

	public final int getStyleId() {
		return 3;
	}

	public final int getItemWidth() {
		return 24;
	}

	public final int getItemHeight() {
		return 28;
	}

	public final String getLabel(int index) {
		return ResourceStrings.get(accountId, index == 0 ? ResourceStrings.CHAT_LABEL : ResourceStrings.VIEW_LABEL);
	}

	public final Image getImage(int index, boolean selected) {
		return index == 0 ? icons[selected ? 1 : 0] : null;
	}
}
