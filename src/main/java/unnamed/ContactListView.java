/*
 * Per-account contact list screen: it filters the account's contact store into a Vector of
 * ContactEntry and Group rows and shows them in a ScrollList, or shows a status label when no row
 * is left, with a search field in the footer. Refreshes are deferred. onRefreshRequested and show
 * only set refreshPending, and paint calls refreshList(false), which rebuilds only when a refresh
 * is pending, when forced, or on the listed devices. When it does not rebuild, it just rebinds the
 * focused row. As RowSource it supplies the row count and binds rows into two shared ContactItem
 * views. As Callback it handles the "Select" command by acting on the focused row.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Contact list screen of an account
 */

public final class ContactListView extends Screen implements RowSource, Callback {
	/**
	 * One view per account slot, created on demand by getInstance; an account id outside
	 * 0..communityCount-1 throws ArrayIndexOutOfBoundsException.
	 */
	private static ContactListView[] instances = new ContactListView[AccountManager.communityCount];
	
	/**
	 * Header item bound to the account's own entry at each rebuild. Select clicks it while it is
	 * hidden.
	 */
	private ContactItem filterBar;
		
	/**
	 * Null until the first filter, and null again after reset. getSize reports 0 in that state,
	 * while setSelected and getLastContactName read the Vector directly.
	 */
	private Vector contacts;
	private ScrollList contactList;
	private SearchField searchField;
	private RichTextField statusLabel;
	
	/**
	 * Two reusable row views, returned by getHeaderView and getFooterView. setSelected binds a
	 * row's data into one of them, so no view is created per contact.
	 */
	private ContactItem focusedRow, plainRow;

	/**
	 * Snapshots of session state taken in onShow. filterContactList and the focus restore in
	 * refreshList read them.
	 */
	private boolean hideOffline;
	private boolean useSearchResults;

	/**
	 * Read once at construction from "DisplayContactCarousel" (default true). When set, selecting
	 * a contact goes to focusedRow.handleClick and the right soft key becomes selectCommand.
	 */
	private boolean carouselEnabled;

	private boolean postponed = false;
	
	/**
	 * The task carries the string "Select", which onCallback compares against.
	 */
	private Command selectCommand = new Command(ResourceStrings.get(ResourceStrings.SELECT), new CallbackTask("Select"));
	
	/**
	 * Set by every path of onRefreshRequested and read and cleared by the next refreshList.
	 */
	private boolean refreshPending = false;
	
	/**
	 * Created lazily, one per account slot; later calls return the same instance.
	 */
	public static ContactListView getInstance(int accountId) {
		if (instances[accountId] == null)
			instances[accountId] = new ContactListView(accountId);
		
		return instances[accountId];
	}
	
	private ContactListView(int accId) {
		super(accId, new SoftKeyBar(new Command(ResourceStrings.get(accId, ResourceStrings.TITLE_CONTACTS), new Dimension(4, accId)), null));
		
		carouselEnabled = Settings.getInstance().getBoolean("DisplayContactCarousel", true);

		filterBar = new ContactItem(accId, 3);
		// With useScreenMenu the first entry is null, and setChildren drops it.
		headerPanel.setChildren(new UiComponent[] { useScreenMenu?null:AccountManager.getInstance().getPlainFooter(), filterBar, ContactBanner.getInstance(accId) });
		
		statusLabel = new RichTextField(accId);
		statusLabel.setText(ResourceStrings.get(accId, ResourceStrings.CONTACTS_TITLE));
		statusLabel.setFont(StyleManager.fontMedium);
		statusLabel.setAlignment(0);
		statusLabel.setTextAlign(0, 0);
		statusLabel.setFixedSize(true);
		statusLabel.setPadding(4, 4, 4, 4);
		// contentArea holds only the status label. refreshList swaps it into root in place of the
		// list when no row remains.
		contentArea.setChildren(new UiComponent[] { statusLabel });

		focusedRow = new ContactItem(accId, 0);
		plainRow = new ContactItem(accId, 0);
	
		contactList = new ScrollList(this, new Icon(accId, 1));

		contactList.setNavMode(2);

		// Search text capacity comes from the per-account "usernameCapacity" setting, with 64 as
		// the default.
		searchField = new SearchField(accId, Settings.getInstance().getInt(accId, "usernameCapacity", 64), this);

		footerPanel.setBackground(new Icon(accId, 2));

		footerPanel.setChildren(new UiComponent[] { searchField });
		
	}

	/**
	 * Marks a refresh as pending without rebuilding; the list is rebuilt at the next paint. In
	 * style mode 0 with pending chats the last header child gets focus; otherwise the first one
	 * does.
	 */
	public final void show() {
		this.onRefreshRequested(false);

		setFocused(headerPanel);
		if (StyleManager.styleMode == 0) {
			if (ChatManager.getInstance().getPendingCount(accountId) > 0)
				headerPanel.focusLast();
			else
				headerPanel.focusFirst();
		} else
			headerPanel.focusFirst();

		root.layoutChildren();
	}
	
	/**
	 * After a reset, getSize is 0, so the next filterContactList reports the old list as empty.
	 */
	public final void reset() {
		contacts = null;
		contactList.reset();
		searchField.setText("");
		searchField.reset();
	}
	
	/**
	 * With search results, emptiness is judged by the store count, yet the focus index must still
	 * fall within the current rows. For example, focus index 3 with 3 rows returns null.
	 */
	public final Object getSelectedItem() {
		int selection = contactList.getFocusIndex();
		
		boolean listEmpty;
		
		if (useSearchResults)
			listEmpty = AccountManager.getInstance().getContactStore(accountId).getCount() == 0;
		else
			listEmpty = getSize() == 0;
		
		if (!listEmpty && selection >= 0 && selection < getSize())
			return contacts.elementAt(selection);
		else
			return null;
	}
	
	public final int getSize() {
		if (contacts != null)
			return contacts.size();
		
		return 0;
	}
	
	/**
	 * Performs the selection for the row at index rather than only testing it, and returns true
	 * only when a group was toggled. A contact opens a chat unless the account is unavailable or
	 * the contact is not allowed, in which case an alert is posted. A pending request on the
	 * contact skips both alerts.
	 */
	public final boolean isSelectable(int index) {
		if (getSize() > 0) {
			Object item = contacts.elementAt(index);
			
			if (item instanceof ContactEntry) {
				
				if (this.carouselEnabled)
					return focusedRow.handleClick();

				ContactEntry contact = (ContactEntry) item;
				
				if (ChatManager.isUnavailable(accountId) && contact.getPendingRequest() == null) {
					Hashtable data = new Hashtable();
					data.put("title", ResourceStrings.get(accountId, ResourceStrings.ALERT_TITLE));

					String templateText = ResourceStrings.get(accountId, ResourceStrings.ALERT_TEXT_TEMPLATE);
					// Only the first '%' is replaced by the type label. For example, "Add %now"
					// becomes "Add " + label + "now". A template without '%' is used as is.
					if (templateText.indexOf('%') != -1)
						templateText = templateText.substring(0, templateText.indexOf('%')) + ResourceStrings.getTypeLabel(accountId, 5, false) + templateText.substring(templateText.indexOf('%') + 1, templateText.length());

					data.put("text", templateText);

					AlertManager.getInstance().postAlertWithOptions(accountId, 16, true, data);
				} else if (!ChatManager.isAllowed(contact, accountId) && contact.getPendingRequest() == null) {
					Hashtable data = new Hashtable();
					data.put("title", ResourceStrings.get(accountId, ResourceStrings.ALERT_TITLE));
					data.put("text", ResourceStrings.get(accountId, ResourceStrings.ALERT_TEXT_GENERIC));

					AlertManager.getInstance().postAlertWithOptions(accountId, 16, true, data);
				} else
					ChatManager.getInstance().openChat(ChatManager.findContact(contact.getName(), accountId), accountId, 0);
			} else {
				Group group = (Group) item;
				
				// A group with no visible members (counting with the hideOffline rule) is not
				// toggled. Toggling forces a rebuild so the rows reflect the new expanded state.
				if (group.getItemCount(hideOffline) > 0) {
					group.toggleExpanded(!group.isExpanded());
					refreshList(true);

					return true;
				}
			}
			
		}
		
		return false;
	}
	
	public final UiComponent getHeaderView() {
		return focusedRow;
	}
	
	public final UiComponent getFooterView() {
		return plainRow;
	}
	
	/**
	 * Binds only while the list is a child of root. A row at or past the end of contacts leaves
	 * item null, which goes to bindPlaceholder as a null Group.
	 */
	public final void setSelected(int row, boolean focused) {
		if (this.root.indexOfChild(contactList) != -1) {
			ContactItem view = focused ? focusedRow : plainRow;
			
			Object item = null;
			
			if (row < contacts.size())
				item = contacts.elementAt(row);
			
			if (item instanceof ContactEntry)
				view.bindContact((ContactEntry) item, focused);
			else
				view.bindPlaceholder((Group) item);
		}
	}

	/**
	 * Takes fresh hideOffline and useSearchResults snapshots, then, for visible sub-types 0 and 1
	 * or for a ContentEvent, rebuilds and chooses focus. With search results, contactCount is the
	 * store size rather than the number of shown rows.
	 */
	public final void onShow(Event event, boolean isVisible, int subType) {
		hideOffline = AccountManager.getInstance().getSession(accountId).isHideOffline();
		AccountSession session = AccountManager.getInstance().getSession(accountId);
		useSearchResults = session.isConnected() && session.isReady();
		
		int contactCount = useSearchResults ? AccountManager.getInstance().getContactStore(accountId).getCount() : getSize();
		
		// The account's alert is cleared when its top event is an ActionEvent or a RosterEvent.
		if (AccountManager.getInstance().getTopEvent(accountId) instanceof ActionEvent || AccountManager.getInstance().getTopEvent(accountId) instanceof RosterEvent)
			AlertManager.getInstance().clearAlert(accountId, false);
		
		if ((isVisible && (subType == 0 || subType == 1)) || event instanceof ContentEvent) {

			refreshList(false);

			ContactBanner.getInstance(accountId).setExpanded(false);

			// For other events, a focused header stays focused while chats are pending or the
			// filter bar is expanded, and otherwise moves to the list if it has rows. A focus on
			// any other non-list component is left unchanged. No focus, or focus on the list,
			// moves to the list if there are rows and to the header if not.
			if (!(event instanceof ContentEvent)) {
				if (getFocused() != null && !getFocused().equals(contactList)) {
					if (getFocused().equals(headerPanel))
						if (ChatManager.getInstance().getPendingCount(accountId) > 0)
							setFocused(headerPanel);
						else if (filterBar.isExpanded()) {
							setFocused(headerPanel);
							headerPanel.focusFirst();
						} else if (contacts != null && contactCount > 0) {
							setFocused(contactList);
						} else
							setFocused(headerPanel);
				}
				else {
				
					if (contacts != null && contactCount > 0)
						setFocused(contactList);
					else
						setFocused(headerPanel);
				}
			} else {
				
				// For a ContentEvent, focus moves to the list only with no pending chats and some
				// contacts, and to the header only with pending chats and no contacts. In every
				// other case it is left as is.
				if (ChatManager.getInstance().getPendingCount(accountId) < 1 && contactCount > 0)
					setFocused(contactList);
				else if (ChatManager.getInstance().getPendingCount(accountId) > 0 && contactCount == 0)
					setFocused(headerPanel);
			}
			
			root.layoutChildren();
		}

		if ((isVisible && subType == 0) || (subType == 2 && !MainCanvas.getInstance().isPausedOverlay()) || subType == 3 || event instanceof ContentEvent)
			AlertManager.getInstance().refreshAlert(accountId);
		
		
	}
	
	public final boolean isActive() {
		return this.equals(MainCanvas.getInstance().getCurrentScreen());
	}
	
	/**
	 * The rebuild saves the focused row's name, its group header and the carousel state, filters
	 * again, puts either the list or the status label into root, and then restores focus by name.
	 * The rebuild runs when a refresh was pending, when overrideDeferredLoading is set, or on the
	 * devices or setting below. Otherwise it only rebinds the focused row.
	 */
	public final void refreshList(boolean overrideDeferredLoading) {
		boolean refreshRequested = false;
		
		// Some devices need the whole list rebuilt on every refresh
		boolean needFullRefresh = Settings.getModel() == "SGH-F510" && Settings.getVendor() == "Samsung" || Settings.getVendor() == "Sony-Ericsson" && Settings.getModel() == "Z310i" || Settings.getInstance().getBoolean("needFullRefreshContactList", false);
		
		// Read and cleared in one step, so each request causes at most one rebuild.
		refreshRequested = refreshPending; refreshPending = false;
		
		if (refreshRequested || overrideDeferredLoading || needFullRefresh) {

			Logger.log("********************REFRESHING*********************", 2);
			
			filterBar.bindContact(AccountManager.getInstance().getContactStore(accountId).getAccount(), true);
			
			// The selection is captured before filterContactList replaces contacts, because row
			// indices change after filtering.
			Object selected = getSelectedItem();
			
			String userToFocus = null,
			       groupToFocus = null;
			
			boolean selectionIsGroup = false,
					wasExpanded = false;
			
			// Saved before the refilter so an expanded contact row can get its carousel position
			// back if the same contact is focused again.
			int selectedCarouselStart = focusedRow.getCarouselPosition();
			
			if (selected != null) {
				
				int index = contactList.getFocusIndex();
				
				// The assignment records the row's kind; a group's name also goes into
				// userToFocus.
				if (selectionIsGroup = selected instanceof Group)
					userToFocus = ((Group) selected).getName();
				else {
					userToFocus = ((ContactEntry) selected).getName();
					
					// the group header above the selected contact
					if (useSearchResults)
						for (int i = index - 1; i >= 0; i --)
							if (contacts.elementAt(i) instanceof Group) {
								groupToFocus = ((Group) contacts.elementAt(i)).getName();
								
								break;
						}
					
					wasExpanded = focusedRow.isExpanded();
				}
			}
			
			String filter = searchField.getText();
			// wasEmpty tells whether the list had no rows before this filter.
			boolean wasEmpty = filterContactList(filter);
			
			int storeCount = AccountManager.getInstance().getContactStore(accountId).getCount();
			
			boolean bannersExpanded = filterBar.isExpanded();
			
			boolean noLiveContacts;
			
			// Empty when no row is left: without a filter the text then tells whether the store
			// has no contacts or none of them is shown (offline hidden).
			if (filter.equals("")) 
				noLiveContacts = getSize() == 0;
			else
				noLiveContacts = getSize() == 0;
			
			if(!noLiveContacts) {
				contactList.updateItemCount(0);

				contactList.layoutChildren();
				
				boolean focusOnContacts = contactList.equals(getFocused());

				// When rows appear after an empty list and the list did not have focus, style mode
				// 0 keeps focus on the header with its expanded state restored, and other modes
				// move focus to the list. Otherwise focus stays on the list or the header,
				// whichever held it.
				if (wasEmpty && !focusOnContacts) {
					root.setChildren(new UiComponent[] { headerPanel, contactList, footerPanel });

					if (StyleManager.styleMode == 0) {
						setFocused(headerPanel);
						filterBar.toggleExpanded(bannersExpanded);
					} else
						setFocused(contactList);
					
				}
				else {
						root.setChildren(new UiComponent[] { headerPanel, contactList, footerPanel });

						if (focusOnContacts)
							setFocused(contactList);
						else {
							setFocused(headerPanel);
							filterBar.toggleExpanded(bannersExpanded);
						}
				}

				// The right soft key is not replaced while the search field is being edited.
				if (!searchField.isEditing())
					softKeys.rightAction = carouselEnabled ? selectCommand : null;
				
				root.layoutChildren();
				
				// Focus and scroll go back to the top here. The name-based restore further down
				// may then move focus again.
				contactList.moveFocus(0);

				if (Settings.getVendor() != "Nokia" || Settings.getModel() != "3500C")
					contactList.scrollTo(0);

			} else {
				
				boolean focusOnBanners = headerPanel.equals(getFocused());

				// When the list was already empty and the header has focus, root keeps its current
				// children. The header is hidden and the filter bar keeps its expanded state.
				if (wasEmpty && focusOnBanners) {
						setFocused(headerPanel);
						headerPanel.setHidden(focusOnBanners);
						filterBar.toggleExpanded(bannersExpanded);
				}
				else {

					root.setChildren(new UiComponent[] { headerPanel, contentArea, footerPanel });

					if (focusOnBanners) {
						setFocused(headerPanel);
						headerPanel.setHidden(focusOnBanners);
						filterBar.toggleExpanded(bannersExpanded);
					} else {
						// If the banner has entries, the header takes focus and the banner is
						// hidden; otherwise the status label area takes focus.
						if (ContactBanner.getInstance(accountId).getCount() > 0) {
							setFocused(headerPanel);
							ContactBanner.getInstance(accountId).setHidden(true);
						} else
							setFocused(contentArea);
					}
					
					root.layoutChildren();
				}
				
				if (!searchField.isEditing())
					softKeys.rightAction = null;
			
				// With no filter, an empty store shows the contacts title. With no filter but a
				// non-empty store, the list label is shown, for example when every contact is
				// offline and hidden. With a filter, the search results label is shown.
				if (filter.equals(""))
					if (storeCount == 0)
						statusLabel.setText(ResourceStrings.get(accountId, ResourceStrings.CONTACTS_TITLE) + ".");
					else
						statusLabel.setText(ResourceStrings.get(accountId, ResourceStrings.LIST_LABEL) + ".");
				else
					statusLabel.setText(ResourceStrings.get(accountId, ResourceStrings.SEARCH_RESULTS_LABEL) + ".");
					
				statusLabel.layoutChildren();
			
				focusedRow.setHidden(false);
				plainRow.setHidden(false);
			}

			// Focus is restored by name because indices shift. With search results, a contact that
			// is no longer listed falls back to its group header. For example, if "Bob" under
			// "Friends" is filtered out, focus lands on the "Friends" row.
			if (getSize() > 0 && userToFocus != null) {
				
				int selection = 0;

				if (useSearchResults) {
					if (selectionIsGroup)
						selection = indexOfContact(userToFocus, true);
					else {
						if((selection = indexOfContact(userToFocus, false)) < 0 && groupToFocus != null)
							selection = indexOfContact(groupToFocus, true);
					}
				} else {
					selection = indexOfContact(userToFocus, false);
				}

				if (selection >= 0) {
					contactList.moveFocus(selection);

					contactList.layoutChildren();

					// Re-expands the focused row and puts back its carousel position, only when
					// the restored row was an expanded contact.
					if (wasExpanded) {
						focusedRow.toggleExpanded(true);
						focusedRow.setCarouselPosition(selectedCarouselStart);
					} 
				}
			 }
		} else 
			if (contactList.getFocusIndex() >= 0)
				setSelected(contactList.getFocusIndex(), true);
	}
	
	/**
	 * Linear search for the first row of the requested kind whose name matches; returns -1 if
	 * there is none.
	 */
	private int indexOfContact(String name, boolean isGroup) {   
	    for (int i = 0, to = getSize(); i < to; i ++) {
	    	Object contact = contacts.elementAt(i);
	    	
	    	if (isGroup) {
	    		if (contact instanceof Group && ((Group) contact).getName().equals(name))
	    			return i;
	    	} else
	    		if (contact instanceof ContactEntry && ((ContactEntry) contact).getName().equals(name))
	    			return i;
	    }
	    
	    return -1;
	}
	
	/**
	 * The emptiness check must come before contacts is replaced, so it reports the previous list.
	 */
	private boolean filterContactList(final String filter) {
		Logger.log("////////////////////// CONTACT-LIST FILTERING //////////////////////", 2);
		
		boolean wasEmpty = this.getSize() == 0;
		
		contacts = AccountManager.getInstance().getContactStore(accountId).filter(filter, hideOffline, useSearchResults);
		
		return wasEmpty;
	}

	/**
	 * Every path sets refreshPending. Only when the screen is visible and current does it also
	 * request a repaint, so that paint performs the rebuild soon; otherwise the rebuild waits for
	 * the next paint.
	 */
	public final void onRefreshRequested(boolean isVisible) {
		Settings.getInstance();
		
		if (isVisible) {
			if (this.isActive()) {
				refreshPending = true;
				
				MainCanvas.getInstance().requestRepaint();
			} else {
				refreshPending = true;
				
				Logger.log("****************************** ContactList-EVENT POSTPONED *****************************", 2);
			}
		} else {
			refreshPending = true;
			
			Logger.log("****************************** ContactList-EVENT POSTPONED *****************************", 2);
		}
		
		postponed = false;
	}

	/**
	 * The search field sees keys first. If it consumes one and rows exist, focus moves to the
	 * list. A consumed key always returns true.
	 */
	public final boolean onKey(final int keyCode) {
		if (searchField.handleKeyPress(keyCode)) {
		
			if (getSize() > 0) {
				
				setFocused(contactList);
				root.layoutChildren();
			}
			
			return true;
		} else
			return super.onKey(keyCode);
	}
	
	/**
	 * Same routing as onKey, for key repeats.
	 */
	public final boolean onKeyRight(final int keyCode) {
		if (searchField.handleKeyRepeat(keyCode)) {
		
			if (getSize() > 0) {
				
				setFocused(contactList);
				root.layoutChildren();
			}
			
			return true;
		} else
			return super.onKeyRight(keyCode);
	}
	
	/**
	 * The deferred rebuild happens here. The header is painted again after super.paint so it ends
	 * up over the content.
	 */
	public final void paint(Graphics g) {
		this.refreshList(false);

		super.paint(g);

		headerPanel.paint(g);
	}
	
	/**
	 * While the filter bar is hidden, Select clicks it instead of acting on the focused row.
	 */
	public final void onCallback(final Object command) {
		if (command.equals("Select")) {
			if (filterBar.isHidden()) {
				filterBar.handleClick();
				return;
			}

			int index;

			if ((index = contactList.getFocusIndex()) >= 0 && getSize() > 0)
				isSelectable(index);
		}
	}
	
	/**
	 * getNavigable and getMenu are exclusive: exactly one of them returns a value, depending on
	 * useScreenMenu.
	 */
	public final Navigable getNavigable() {
		return useScreenMenu ? null : AccountManager.getInstance().getPlainFooter();
	}
	
	public final CarouselView getMenu() {
		return useScreenMenu ? AccountManager.getInstance().getScreen().getMenu() : null;
	}
	
	/**
	 * Returns the name of the nearest group row above the focused row. It returns
	 * Group.defaultName when no such row exists or the focus index is 0 or below.
	 */
	public final String getLastContactName() {
		String result = Group.defaultName;

		for (int i = contactList.getFocusIndex() - 1; i >= 0; i --) {
			if (contacts.elementAt(i) instanceof Group) {
				result = ((Group) contacts.elementAt(i)).getName();
				break;
			}
		}
		
		return result;
	}
}
