package unnamed;

/**
 * Focus target that can also report and react to scrolling.
 */
public interface Scrollable extends Navigable {
	abstract boolean isFocusSelectable();
	abstract boolean isActive();
	
	abstract boolean canScroll();
	
	abstract void onScrollStart();
	abstract void onScrollEnd();
	
	/** Back soft key: the focused element reacts first, else goes one step back. */
	abstract boolean handleBack();
}
