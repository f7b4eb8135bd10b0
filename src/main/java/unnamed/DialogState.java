package unnamed;

/**
 * Whether a native dialog holds the display. Alerts wait while it does.
 */
final public class DialogState {
	private static boolean active;

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean value) {
		active = value;
	}
}
