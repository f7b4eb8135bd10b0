package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Application controller: one Account and one AccountSession per account (community), the
 * current account, each account's current screen, and the shared account-switch bars.
 */
public final class AccountManager {
	/** Number of accounts; also the number of communities and themes. */
	public static int communityCount = Math.max(1, Settings.getInstance().getInt("communityCount", 2));

	private static AccountManager instance;
	private static int currentAccount;
	private static Account[] accounts;
	private static AccountSession[] sessions;
	/** Per account the screens opened one over the other; the last one is the current screen. */
	private static Vector[] stacks;
	private static Screen[] waitScreens;

	private CommunityBar plainFooter;
	private CarouselFooter carouselFooter;

	/**
	 * instance is set before the accounts are built, so a class that calls getInstance while
	 * they are built (AlertManager's static init) gets this same object.
	 */
	public static AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
			accounts = new Account[communityCount];
			sessions = new AccountSession[communityCount];
			stacks = new Vector[communityCount];
			waitScreens = new Screen[communityCount];
			for (int i = 0; i < communityCount; i++) {
				accounts[i] = new Account(i);
				sessions[i] = new AccountSession(i);
				stacks[i] = new Vector();
			}
			NetworkManager.getInstance().setListener(sessions[0]);
		}
		return instance;
	}

	private AccountManager() {
	}

	public static Account getAccount(int acc) {
		return accounts[acc];
	}

	public static AccountSession getSession(int acc) {
		return sessions[acc];
	}

	public static AccountInfo getAccountInfo(int acc) {
		return AccountInfo.forAccount(acc);
	}

	public static Account getProfile(int acc) {
		return accounts[acc];
	}

	public static int getCurrentAccount() {
		return currentAccount;
	}

	/**
	 * The root form shown now stays the outgoing account's current screen.
	 */
	public static void setCurrentAccount(int acc) {
		Screen shown = MainCanvas.getInstance().getRootForm();
		if (shown != null && shown.accountId == currentAccount)
			setScreen(currentAccount, shown);
		currentAccount = acc;
	}

	/**
	 * Slides to the current account's current screen: 1 to a higher index, 2 to a lower one.
	 */
	public final void startTransition(int direction) {
		MainCanvas.getInstance().showScreenWithTransition(getCurrentScreen(), direction);
	}

	public final boolean isBusy() {
		return MainCanvas.animating;
	}

	public static void setScreen(Screen screen) {
		setScreen(currentAccount, screen);
	}

	/**
	 * A screen already open for the account closes the ones above it; another one goes on top.
	 */
	private static void setScreen(int acc, Screen screen) {
		Vector stack = stacks[acc];
		int i = stack.indexOf(screen);
		if (i != -1)
			stack.setSize(i + 1);
		else
			stack.addElement(screen);
	}

	/**
	 * The account's current screen; at first its contact list, prepared for its first show.
	 */
	private static Screen top(int acc) {
		if (stacks[acc].isEmpty()) {
			ContactListView.getInstance(acc).show();
			stacks[acc].addElement(ContactListView.getInstance(acc));
		}
		return (Screen) stacks[acc].lastElement();
	}

	/**
	 * Shows the current account's current screen; layers above it close, and its onShow raises
	 * the account's next alert.
	 */
	public final void refresh() {
		MainCanvas.getInstance().showScreen(getCurrentScreen());
	}

	/**
	 * Makes the screen the account's current one and shows it when the account is current. It is
	 * recorded after showing, so its onShow still finds the account's former top event.
	 */
	public static void show(int acc, Screen screen, int direction) {
		if (acc == currentAccount)
			MainCanvas.getInstance().showScreenWithTransition(screen, direction);
		setScreen(acc, screen);
	}

	public final Screen getCurrentScreen() {
		return top(currentAccount);
	}

	/**
	 * Goes back to the screen below the account's current one, or its contact list when there is
	 * none.
	 */
	public final void closeScreen(int acc) {
		Vector stack = stacks[acc];
		Screen back = stack.size() > 1 ? (Screen) stack.elementAt(stack.size() - 2) : ContactListView.getInstance(acc);
		show(acc, back, 0);
	}

	public final Object getTopEvent(int acc) {
		return top(acc);
	}

	public final Account getContactStore(int acc) {
		return accounts[acc];
	}

	public final CommunityBar getPlainFooter() {
		if (plainFooter == null)
			plainFooter = new CommunityBar();
		return plainFooter;
	}

	public final CarouselFooter getCarouselFooter() {
		if (carouselFooter == null)
			carouselFooter = new CarouselFooter();
		return carouselFooter;
	}

	/**
	 * The current account's waiting screen; it carries the account footer and its carousel.
	 */
	public final Screen getScreen() {
		return getWaitScreen(currentAccount);
	}

	public final Screen getWaitScreen(int acc) {
		if (waitScreens[acc] == null)
			waitScreens[acc] = new ProgressScreen(acc, ResourceStrings.get(acc, ResourceStrings.CONNECTING), 0,
					new SoftKeyBar(null, new Command(ResourceStrings.get(acc, ResourceStrings.BACK), new ActionTarget(acc, 99))));
		return waitScreens[acc];
	}

	public final Screen getContext() {
		return getCurrentScreen();
	}

	/**
	 * mode 0 lists ContactEntry results, 1 lists Room results.
	 */
	public static void showSearchResults(int acc, int mode, Vector results) {
		Hashtable data = new Hashtable();
		data.put("results", results);
		show(acc, new SearchResultsScreen(acc, mode, data), 0);
	}

	/**
	 * Logs every account out, stops its network tasks and saves its data.
	 */
	public final void shutdown() {
		NetworkManager network = NetworkManager.getInstance();
		for (int i = 0; i < communityCount; i++) {
			sessions[i].logout();
			network.stopHttpTask(i);
			network.stopPolling(i);
			network.stopPollSession(i);
			accounts[i].save();
		}
	}
}
