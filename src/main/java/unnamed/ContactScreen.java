package unnamed;

/**
 * Notice view of one sender that is no chat partner: its last notice message and the time it
 * came.
 */
public final class ContactScreen extends Screen {
	private TitleBar titleItem;

	public ContactScreen(int accountId, String address, String timeStamp) {
		super(accountId, new SoftKeyBar(null, new Command(ResourceStrings.get(accountId, ResourceStrings.BACK), new ActionTarget(accountId, 99))));
		titleItem = new TitleBar(accountId, address);
		headerPanel.setChildren(new UiComponent[] { showHeader ? new CommunityBar() : null, titleItem });
		Message notice = AccountManager.getAccount(accountId).getLastMessage(address);
		RichTextField text = new RichTextField(accountId);
		text.setFont(StyleManager.fontMedium);
		text.setPadding(4, 4, 4, 4);
		text.setFixedSize(true);
		text.setText((timeStamp != null ? timeStamp + "\n" : "") + (notice != null ? notice.getText() : ""));
		contentArea.setChildren(new UiComponent[] { text });
		setFocused(contentArea);
		root.layoutChildren();
	}

	/**
	 * Shown: this sender's alert is done. After the carousel overlay closes, an alert raised
	 * meanwhile shows.
	 */
	public final void onShow(Event previous, boolean pushed, int reason) {
		if (reason == 0 || reason == 1) {
			AccountManager.getAccount(accountId).markHandled(titleItem.getText(), null);
			AlertManager.getInstance().clearAlert(accountId, false);
		}
		if (reason == 0 || reason == 1 || reason == 3)
			AlertManager.getInstance().refreshAlert(accountId);
	}

	public final TitleBar getTitleItem() {
		return titleItem;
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
