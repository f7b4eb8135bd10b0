/*
 * Supplies a four-item carousel for the user's own account. Items 0 to 2 set the own presence
 * through the session and keep the current status text, while item 3 runs an ActionTarget task
 * with action 10 on the own contact. Labels and images follow the same split: the last item gets
 * the fixed VIEW_LABEL text and no image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Actions of the user's own row: set the own presence (available, away, busy), show the own
 * profile.
 */
public final class UserCarouselSource implements Container {
	private int accountId;
	private CarouselView view;

	public UserCarouselSource(int accountId) {
		this.accountId = accountId;
	}

	public final void attach(CarouselView view) {
		this.view = view;
	}

	public final int getSize() {
		return 4;
	}

	/**
	 * The index 0 to 2 is passed straight to setStatus as the status value. The own status text is
	 * sent again, so only the presence changes.
	 */
	public final boolean select(int index) {
		ContactEntry own = AccountManager.getAccount(accountId).getAccount();
		if (index < 3)
			AccountManager.getSession(accountId).setStatus(index, own.getStatusText());
		else
			Task.execute(new ActionTarget(accountId, 10, own));
		return true;
	}

	public final void onCommand(Object command) {
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final boolean isAvailable() {
		return true;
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
		return index < 3 ? ResourceStrings.getTypeLabel(accountId, index, false) : ResourceStrings.get(accountId, ResourceStrings.VIEW_LABEL);
	}

	public final Image getImage(int index, boolean selected) {
		// The image path of each presence item is read from the account's settings, keyed by the
		// same index.
		return index < 3 ? StyleManager.loadImage(accountId, Settings.getInstance().getString(accountId, index, true)) : null;
	}
}
