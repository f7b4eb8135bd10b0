package unnamed;

import java.util.Vector;

/**
 * Chat screen of one partner or room: the messages as ConversationMessageItem rows, "Write" opens
 * the text entry, and Send hands the text to the account's session. A room's Options hold Write
 * and Leave.
 */
public final class ConversationScreen extends Screen implements StringSetter, Callback {
	private String key;
	private boolean room;
	private TitleBar title;
	private ContactItem partner;
	private MessageList list;
	private TextInputScreen input;

	public ConversationScreen(int accountId, String key, boolean room) {
		super(accountId, null);
		this.key = key;
		this.room = room;
		softKeys = new SoftKeyBar(room ? new Command(ResourceStrings.get(accountId, ResourceStrings.OPTIONS), new Dimension(27, accountId))
				: new Command(ResourceStrings.get(accountId, ResourceStrings.WRITE_LABEL), new CallbackTask("WRITE", this)),
				new Command(ResourceStrings.get(accountId, ResourceStrings.BACK), new ActionTarget(accountId, 99)));
		title = new TitleBar(accountId, room ? roomName() : getContact().getName());
		if (!room) {
			partner = new ContactItem(accountId, 3);
			partner.bindContact(getContact(), true);
		}
		headerPanel.setChildren(new UiComponent[] { showHeader ? new CommunityBar() : null, title, partner });
		list = new MessageList(new Icon(accountId, 1));
		root.setChildren(new UiComponent[] { headerPanel, list, footerPanel });
		root.layoutChildren();
		setFocused(list);
		input = new TextInputScreen(accountId, ResourceStrings.get(accountId, ResourceStrings.WRITE_LABEL),
				new SoftKeyBar(new Command(ResourceStrings.get(accountId, ResourceStrings.SEND_LABEL), new CallbackTask("SEND", this)),
						new Command(ResourceStrings.get(accountId, ResourceStrings.SELECT_TEXT_TITLE), new CallbackTask("TEXTS", this))));
		reload();
	}

	private String roomName() {
		Vector rooms = AccountManager.getAccount(accountId).getRooms();
		for (int i = 0; i < rooms.size(); i++)
			if (DateFormatter.keysMatch(((Room) rooms.elementAt(i)).getRoomKey(), key, accountId))
				return ((Room) rooms.elementAt(i)).getName();
		return key;
	}

	private Conversation getConversation() {
		DataModel model = AccountManager.getAccount(accountId).getModel();
		if (!room)
			return model.getConversation(key);
		Vector rooms = model.getRoomList();
		for (int i = 0; i < rooms.size(); i++)
			if (DateFormatter.keysMatch(((Room) rooms.elementAt(i)).getRoomKey(), key, accountId))
				return ((Room) rooms.elementAt(i)).conversation;
		return null;
	}

	/**
	 * Rebuilds the rows from the conversation. System messages get a plain line, the own ones a
	 * highlighted header row.
	 */
	public final void reload() {
		Vector rows = new Vector();
		Conversation conversation = getConversation();
		if (conversation != null) {
			Vector messages = conversation.getMessages();
			for (int i = 0; i < messages.size(); i++) {
				Message m = (Message) messages.elementAt(i);
				if (m.getType() == 512)
					rows.addElement(new ConversationMessageItem(accountId, m.getText(), 256));
				else if (m.isIncoming())
					rows.addElement(new ConversationMessageItem(accountId, ChatManager.findContact(m.getFrom(), accountId).getDisplayName(), false, m.getTime(), m.getText(), 0));
				else
					rows.addElement(new ConversationMessageItem(accountId, AccountManager.getAccount(accountId).getModel().getUserName(), true, m.getTime(), m.getText(), 8));
			}
		}
		list.setRows(rows);
		if (partner != null)
			partner.bindContact(getContact(), true);
		root.layoutChildren();
		if (equals(MainCanvas.getInstance().getRootForm()))
			markRead(conversation);
	}

	private void markRead(Conversation conversation) {
		if (!room)
			AccountManager.getAccount(accountId).getModel().clearConversation(key);
		else if (conversation != null)
			conversation.clearUnread();
	}

	/**
	 * Shown: the messages are read, and this chat's alert is done. After the carousel overlay
	 * closes, an alert raised meanwhile (an invitation picked there) shows.
	 */
	public final void onShow(Event previous, boolean pushed, int reason) {
		if (reason == 0 || reason == 1) {
			reload();
			ChatManager.getInstance().reloadChats(accountId);
			AccountManager.getAccount(accountId).markHandled(key, null);
			AlertManager.getInstance().clearAlert(accountId, false);
			AlertManager.getInstance().refreshAlert(accountId);
		} else if (reason == 3)
			AlertManager.getInstance().refreshAlert(accountId);
	}

	public final void onCallback(Object command) {
		if (command.equals("WRITE")) {
			input.setEditable(true);
			MainCanvas.getInstance().showScreen(input);
		} else if (command.equals("SEND")) {
			String text = input.getText();
			input.setText("");
			MainCanvas.getInstance().goBack();
			if (room)
				AccountManager.getSession(accountId).sendRoomMessage(key, text);
			else
				AccountManager.getSession(accountId).sendMessage(key, text);
		} else if (command.equals("LEAVE")) {
			AccountManager.getSession(accountId).leaveRoom(key);
		} else if (command.equals("TEXTS")) {
			AccountManager.show(accountId, new StringEditScreen(accountId, this), 0);
		}
	}

	public final ContactEntry getContact() {
		return ChatManager.findContact(key, accountId);
	}

	public final TitleBar getTarget() {
		return title;
	}

	/**
	 * The stock text goes behind what was written so far, and the text entry opens again.
	 */
	public final void setString(String text) {
		input.setText(input.getText() + text);
		input.setEditable(true);
		MainCanvas.getInstance().showScreen(input);
	}

	/**
	 * The community bar on top only shows the account here: -3 and -4 go to the chats carousel.
	 */
	public final Navigable getNavigable() {
		return null;
	}

	/**
	 * -3 and -4 drive the open-chats carousel over this screen.
	 */
	public final CarouselView getMenu() {
		return ChatManager.getInstance().getCarousel(accountId);
	}
}
