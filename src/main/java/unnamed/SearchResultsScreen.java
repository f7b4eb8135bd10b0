/*
 * Shows a Vector of search results passed in params under "results", either contacts (mode 0) or
 * rooms (mode 1), and serves as both the list's row source and its command callback. The
 * ScrollList takes its row count from getSize and fills rows through setSelected. Selecting a row
 * either defers to the contact view or joins the focused room through onCallback. Soft keys send
 * options and back through onCallback, and onShow reloads the results from the account session.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists search results. Mode 0 shows ContactEntry rows and mode 1 shows Room rooms. The
 * header and footer views are two shared row views that setSelected refills for each row.
 */
public final class SearchResultsScreen extends Screen implements RowSource, Callback {
	private Vector results;
	private ScrollList resultList;
	private Command optionsCommand;
	private UiComponent headerView;
	private UiComponent footerView;
	private int mode;
	
	public SearchResultsScreen(final int id, final int mode, final Hashtable params) {
		super(id, null);
		this.mode = mode;
		if (this.mode == 0) {
			// In contact mode the options key goes through the CONTACT_OPTIONS callback, so the
			// command can be bound to whichever contact is focused when the key is pressed.
			this.optionsCommand = new Command(ResourceStrings.get(id, ResourceStrings.OPTIONS), new CallbackTask("CONTACT_OPTIONS"));
			this.headerView = new ContactItem(id, 5);
			this.footerView = new ContactItem(id, 5);
		}
		else if (this.mode == 1) {
			this.optionsCommand = new Command(ResourceStrings.get(id, ResourceStrings.OPTIONS), new Dimension(19, id));
			this.headerView = new RoomItem(id, 1);
			this.footerView = new RoomItem(id, 1);
		}
		this.softKeys = new SoftKeyBar(this.optionsCommand, new Command(ResourceStrings.get(id, ResourceStrings.BACK), new CallbackTask("BACK")));
		this.headerPanel.setChildren(new UiComponent[] { Screen.showHeader ? new CommunityBar() : null, new TitleBar(id, "Search Results") });
		// params must hold a Vector under "results". Without it, results is null and the size
		// check below throws.
		this.results = (Vector)params.get("results");
		if (this.mode == 0) {
			this.resultList = new ScrollList(this, new Icon(id, 1));
			this.resultList.setNavMode(2);
			this.resultList.updateItemCount(0);
			this.resultList.layoutChildren();
			this.contentArea.setChildren(new UiComponent[] { this.resultList });
			// The list sits directly in root between the header and footer panels, as well as in
			// contentArea.
			this.root.setChildren(new UiComponent[] { this.headerPanel, this.resultList, this.footerPanel });
			this.setFocused(this.resultList);
		}
		else if (this.mode == 1) {
			this.resultList = new ScrollList(this, new Icon(id, 1));
			this.resultList.setNavMode(2);
			this.resultList.updateItemCount(0);
			this.resultList.layoutChildren();
			this.contentArea.setChildren(new UiComponent[] { this.resultList });
			this.root.setChildren(new UiComponent[] { this.headerPanel, this.resultList, this.footerPanel });
			this.setFocused(this.resultList);
		}
		final int searchLimit;
		// A notice appears once the result count reaches the limit, which defaults to 20. With 20
		// results, "$" in the notice text is replaced by 20.
		if (this.results.size() >= (searchLimit = Settings.getInstance().getInt(id, "searchLimit", 20))) {
			this.footerPanel.setChildren(new UiComponent[] { new TitleBar(id, DateFormatter.format(ResourceStrings.get(id, ResourceStrings.SEARCH_LIMIT_NOTICE), "$", new StringBuffer().append("").append(searchLimit).toString())) });
		}
		this.root.layoutChildren();
	}
	
	/**
	 * Refreshes on a push with reason 0 or 1, or on return from a layer other than a PopupMenu.
	 * Reasons 2 and 3 alone never refresh.
	 */
	public final void onShow(final Event event, final boolean pushed, final int reason) {
		if ((pushed && (reason == 0 || reason == 1)) || (event instanceof ContentEvent && !(event instanceof PopupMenu))) {
			this.refreshResults();
			AlertManager.getInstance().showAlert(super.accountId, 1);
		}
	}
	
	/**
	 * The list's focus index is kept across the reload, and the results come from the session
	 * rather than from the constructor params.
	 */
	public final void refreshResults() {
		final int focusIndex = this.resultList.getFocusIndex();
		AccountManager.getInstance();
		this.results = AccountManager.getSession(super.accountId).getSearchResults();
		this.resultList.updateItemCount(0);
		if (focusIndex >= 0) {
			this.resultList.moveFocus(focusIndex);
		}
		this.resultList.layoutChildren();
		this.root.layoutChildren();
		MainCanvas.getInstance().repaint();
	}
	
	public final void onCallback(final Object command) {
		// Joining a room the session has not joined yet must pass the access check first. The
		// alias stays editable unless unique chat aliases are enabled and a non-empty alias
		// exists.
		if (command.equals("JOIN") && this.resultList.getFocusIndex() >= 0) {
			// Acts on the focused row; with no results there is none.
			final String roomKey = ((Room)this.results.elementAt(this.resultList.getFocusIndex())).getRoomKey();
			AccountManager.getInstance();
			final AccountSession session = AccountManager.getSession(super.accountId);
			if (!session.isJoined(roomKey)) {
				AccessChecker.refresh();
				if (!AccessChecker.canJoin(super.accountId, null)) {
					return;
				}
			}
			final Hashtable data = new Hashtable();
			data.put("roomKey", roomKey);
			final String uniqueAlias = session.getUniqueAlias();
			if (uniqueAlias == null || "".equals(uniqueAlias) || !Settings.getInstance().getBoolean(super.accountId, "enableUniqueChatAlias", false)) {
				data.put("isAliasEditable", new Boolean(true));
			}
			else {
				data.put("isAliasEditable", new Boolean(false));
			}
			Task.execute(new ActionParams(super.accountId, 32, data));
		}
		else if (command.equals("CONTACT_OPTIONS") && this.resultList.getFocusIndex() >= 0) {
			// A new command bound to the focused contact is built and run at once.
			final ContactEntry contactEntry = (ContactEntry)this.results.elementAt(this.resultList.getFocusIndex());
			this.optionsCommand = new Command(ResourceStrings.get(super.accountId, ResourceStrings.OPTIONS), new Dimension(18, contactEntry, super.accountId));
			this.optionsCommand.execute();
		}
		else if (command.equals("BACK")) {
			// Both modes run ActionTarget 99; room mode then also runs ActionParams 5.
			if (this.mode == 0) {
				Task.execute(new ActionTarget(super.accountId, 99));
			}
			else if (this.mode == 1) {
				Task.execute(new ActionTarget(super.accountId, 99));
				Task.execute(new ActionParams(super.accountId, 5));
			}
		}
	}
	
	@Override
	public final int getSize() {
		return this.results.size();
	}
	
	@Override
	public final boolean isSelectable(final int index) {
		if (this.mode == 0) {
			return ((ContactItem)this.headerView).handleClick();
		}
		if (this.mode == 1) {
			this.onCallback("JOIN");
			return true;
		}
		return false;
	}
	
	@Override
	public final UiComponent getHeaderView() {
		return this.headerView;
	}
	
	@Override
	public final UiComponent getFooterView() {
		return this.footerView;
	}
	
	@Override
	public final void setSelected(final int row, final boolean focused) {
		// The flag chooses which of the two shared views receives the row.
		final UiComponent view = focused ? this.headerView : this.footerView;
		if (this.mode == 1) {
			final Room room = (Room)this.results.elementAt(row);
			((RoomItem)view).setData(room.getName(), room.getSubtitle());
			((RoomItem)view).setIcon(StyleManager.loadImage(super.accountId, "chatroom-search.png"));
		}
		else {
			((ContactItem)view).bindContact((ContactEntry)this.results.elementAt(row), focused);
		}
	}
}
