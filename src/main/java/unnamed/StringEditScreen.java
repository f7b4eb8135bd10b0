/*
 * Lists the text options of the account's profile so one can be picked. OK hands the chosen string
 * to the parent screen through whichever receiving interface the parent implements, then returns
 * to it. BACK returns without a value. EDIT opens an edit screen with the chosen index and text.
 * When an action event reports completion, the list is rebuilt and the selection is kept. The
 * localized empty-text label is always turned into "" before it is passed on.
 */
package unnamed;

import java.util.Hashtable;

public final class StringEditScreen extends Screen implements Callback
{
	private String[] options;
	private ChoiceList list;
	private Screen parent;
	private SoftKeyBar savedCommands;
	
	public StringEditScreen(int appId, Screen parent)
	{
		super(appId, null);
		this.parent = parent;
		// Keeps the soft keys set by the superclass so that OK can restore them before returning.
		savedCommands = softKeys;
		softKeys = new SoftKeyBar(
				new Command(ResourceStrings.get(appId, ResourceStrings.OPTIONS), new Dimension(10, appId)),
				new Command(ResourceStrings.get(appId, ResourceStrings.OK), new CallbackTask("OK"))
		);
		
		// The community bar is added only when the header is shown.
		UiComponent[] titleElements = new UiComponent[] {
				showHeader ? new CommunityBar() : null,
				new TitleBar(appId, ResourceStrings.get(appId, ResourceStrings.SELECT_TEXT_TITLE))
		};
		
		headerPanel.setChildren(titleElements);
		
		AccountManager.getInstance();
		options = AccountManager.getProfile(appId).getTextOptions();
		list = new ChoiceList(appId, 0, options, 0, "", false);
		
		UiComponent[] contentElements = new UiComponent[] {
				list
		};
		contentArea.setChildren(contentElements);
		contentArea.setBackground(new Icon(appId, 3));
		setFocused(contentArea);
		
		root.layoutChildren();
	}
	
	public final void onShow(Event e, boolean done, int code)
	{
		if (e instanceof ActionEvent)
		{
			// Other events, and action events that are not done, leave the list unchanged.
			if (done)
			{
				// rebuild the list, keeping the current selection
				list = new ChoiceList(accountId, 0, options, list.getSelectedIndex(), "", false);
				UiComponent[] contentElements = new UiComponent[] {
						null,
						list
				};
				contentArea.setChildren(contentElements);
				setFocused(contentArea);
				
				root.layoutChildren();
			}
		}
	}
	
	public final void onCallback(Object command)
	{
		// This is read before the command is dispatched, so the list selection must index into
		// options.
		String selected = options[list.getSelectedIndex()];
		if (command.equals("EDIT"))
		{
			Hashtable params = new Hashtable();
			// The placeholder label stands for an empty string and is never passed on as literal
			// text.
			if (selected.equals(ResourceStrings.get(ResourceStrings.EMPTY_TEXT)))
			{
				selected = "";
			}
			params.put("index", new Integer(list.getSelectedIndex()));
			params.put("text", selected);
			AccountManager.getInstance();
			new ActionParams();
			AccountManager.setScreen((Screen) ActionParams.createScreen(accountId, 14, params));
			AccountManager.getInstance().refresh();
		} else if (command.equals("OK"))
		{
			if (selected.equals(ResourceStrings.get(ResourceStrings.EMPTY_TEXT)))
			{
				selected = "";
			}
			// The soft keys are restored before the parent becomes the current screen. BACK does
			// not restore them.
			softKeys = savedCommands;
			AccountManager.getInstance();
			AccountManager.setScreen(parent);
			AccountManager.getInstance().refresh();
			// The first interface that matches receives the value. A parent that implements none
			// of them gets nothing.
			if (parent instanceof StringSetter)
			{
				((StringSetter) parent).setString(selected);
			} else if (parent instanceof StringReceiver)
			{
				((StringReceiver) parent).receiveString(selected);
			} else if (parent instanceof TextReceiver)
			{
				((TextReceiver) parent).receiveText(selected);
			}
			AlertManager.getInstance().clearAlert(accountId, false);
		} else if (command.equals("BACK"))
		{
			AccountManager.getInstance();
			AccountManager.setScreen(parent);
			AccountManager.getInstance().refresh();
			AlertManager.getInstance().clearAlert(accountId, false);
		}
	}
}
