package unnamed;

/**
 * Layout sizes shared by views that do not take them from StyleManager.
 */
final public class Metrics {
	/** Height of the photo preview box; the thumbnail and arrows are placed by fractions of it. */
	public static int baseSize = StyleManager.screenWidth / 2;
}
