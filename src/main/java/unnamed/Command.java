package unnamed;

/**
 * A labelled soft-key action. BACK and CLOSE are the shared navigation commands; their labels are
 * the localized texts of the root form's account.
 */
final public class Command {
	public static final Command BACK = new Command(null, null);
	public static final Command CLOSE = new Command(null, null);

	private String label;
	private Task action;

	public Command(String label, Task action) {
		this.label = label;
		this.action = action;
	}

	public final String getLabel() {
		if (this == BACK || this == CLOSE) {
			Screen root = MainCanvas.getInstance().getRootForm();
			return ResourceStrings.get(root != null ? root.accountId : -1,
					this == BACK ? ResourceStrings.BACK : ResourceStrings.CLOSE_LABEL);
		}
		return label;
	}

	public final Task getAction() {
		return action;
	}

	/**
	 * BACK goes to the current screen's focused element and CLOSE leaves the top layer, as the soft
	 * key bar does. Returns false when there is nothing to run.
	 */
	public final boolean execute() {
		if (this == BACK) {
			Scrollable scrollable = MainCanvas.getInstance().getCurrentScreen().scrollable;
			return scrollable != null && scrollable.handleBack();
		}
		if (this == CLOSE) {
			MainCanvas.getInstance().goBack();
			return true;
		}
		if (action == null) {
			return false;
		}
		Task.execute(action);
		return true;
	}
}
