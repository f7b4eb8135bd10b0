package unnamed;

import java.util.Hashtable;

/**
 * One-line entry form; OK acts by kind: 5 room search, 6 contact search, 14 stock text {index,
 * text}, 26 SMS to the number {text} (OK only with a text), 32 room alias {roomKey, isAliasEditable}.
 */
public final class ActionEvent extends Screen implements Callback {
	private int kind;
	private Hashtable params;
	private T9TextField input;

	public ActionEvent(int accountId, int kind, Hashtable params) {
		super(accountId, null);
		this.kind = kind;
		this.params = params;
		softKeys = new SoftKeyBar(new Command(ResourceStrings.get(accountId, ResourceStrings.OK), new CallbackTask("OK", this)),
				new Command(ResourceStrings.get(accountId, ResourceStrings.BACK), new ActionTarget(accountId, 99)));
		int titleId = ResourceStrings.SEARCH_ROOMS;
		String text = "";
		boolean editable = true;
		switch (kind) {
		case 6:
			titleId = ResourceStrings.SEARCH_CONTACTS;
			break;
		case 14:
			titleId = ResourceStrings.EDIT_LABEL;
			text = (String) params.get("text");
			break;
		case 26:
			titleId = ResourceStrings.SEND_SMS;
			break;
		case 32:
			titleId = ResourceStrings.JOIN_LABEL;
			editable = ((Boolean) params.get("isAliasEditable")).booleanValue();
			text = editable ? AccountManager.getAccount(accountId).getModel().getUserName() : AccountManager.getSession(accountId).getUniqueAlias();
			break;
		}
		headerPanel.setChildren(new UiComponent[] { showHeader ? new CommunityBar() : null, new TitleBar(accountId, ResourceStrings.get(accountId, titleId)) });
		final Command ok = softKeys.leftAction;
		input = new T9TextField(accountId, 160, 0, 0) {
			protected void notifyState(boolean hasText) {
				if (kind == 26)
					softKeys.leftAction = hasText ? ok : null;
				super.notifyState(hasText);
			}
		};
		input.setText(text, true);
		contentArea.setChildren(new UiComponent[] { input });
		setFocused(contentArea);
		input.setEnabled(editable);
		input.notifyState(!input.isBlank());
		root.layoutChildren();
	}

	/**
	 * OK: the form closes and the entry is used; a stock text is stored first, so the list shown
	 * next has it.
	 */
	public final void onCallback(Object command) {
		String text = input.getText();
		AccountSession session = AccountManager.getSession(accountId);
		if (kind == 14)
			AccountManager.getAccount(accountId).setTextOption(((Integer) params.get("index")).intValue(), text);
		AccountManager.getInstance().closeScreen(accountId);
		switch (kind) {
		case 5:
			session.searchRooms(text);
			break;
		case 6:
			session.searchContacts(text);
			break;
		case 26:
			new SmsSender("sms://" + params.get("text"), text).start();
			break;
		case 32:
			session.joinRoom((String) params.get("roomKey"), text);
			break;
		}
	}
}
