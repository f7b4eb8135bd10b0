package unnamed;

import java.util.Hashtable;

/**
 * Opens an account screen by code with its parameters: 1 contact list, 2 waiting screen after
 * error 503, 3 roster carousel, 5 room search, 6 contact search, 14 stock text editor, 15 chat with
 * a contact, 26 SMS to a number, 32 join a room.
 */
public final class ActionParams extends Task {
	private int accountId;
	private int code;
	private Hashtable params;
	private int direction;

	public ActionParams() {
		this(-1, 0, null);
	}

	public ActionParams(int accountId, int code) {
		this(accountId, code, null);
	}

	public ActionParams(int accountId, int code, Hashtable params) {
		super(false);
		this.accountId = accountId;
		this.code = code;
		this.params = params;
	}

	/**
	 * The transition to show the screen with: 1 to a higher index, 2 to a lower one.
	 */
	public final void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * Builds the screen without showing it.
	 */
	public static Object createScreen(int accountId, int code, Hashtable params) {
		switch (code) {
		case 1:
			return ContactListView.getInstance(accountId);
		case 2:
			return AccountManager.getInstance().getWaitScreen(accountId);
		case 3:
			return new CarouselScreen(accountId);
		case 15: {
			String contact = (String) params.get("contact");
			DataModel model = AccountManager.getAccount(accountId).getModel();
			if (model.hasRoom(contact))
				return ChatManager.getInstance().getScreen(accountId, contact, true);
			if (model.getConversation(contact) == null && model.findMessage(contact) != null)
				return new ContactScreen(accountId, contact, (String) params.get("timeStamp"));
			return ChatManager.getInstance().getScreen(accountId, contact, false);
		}
		default:
			return new ActionEvent(accountId, code, params);
		}
	}

	public final void run() {
		if (code == 2) {
			AccountManager.getAccount(accountId).clearShownError();
			AlertManager.getInstance().acknowledgeAlert(accountId);
		}
		AccountManager.show(accountId, (Screen) createScreen(accountId, code, params), direction);
	}
}
