package unnamed;

/**
 * Global switches of the user interface.
 */
final public class UiFlags {
	/** When set, the chat carousel loads no icons. */
	public static boolean noIcons = false;
}
