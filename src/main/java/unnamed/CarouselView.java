package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Horizontal strip showing the entries of a carousel source with one of them selected. Screens hand
 * it to MainCanvas as the overlay that -3 and -4 drive; contact rows hang it below themselves as
 * their action strip.
 */
final public class CarouselView extends UiComponent implements Scrollable {
	private final ListRenderer renderer;
	private final Container source;
	private CarouselView overlay;
	private int selectedIndex = -1;
	private boolean active;
	private Object item;

	/**
	 * A strip that registers itself with its source.
	 */
	public CarouselView(Container source) {
		this(new ListRenderer(source, false));
		source.attach(this);
	}

	/**
	 * A view drawn by the given renderer; it does not attach to the source.
	 */
	public CarouselView(ListRenderer renderer) {
		this.renderer = renderer;
		this.source = renderer.source;
	}

	/**
	 * The overlay is drawn above this strip while it is active.
	 */
	public final void setOverlay(CarouselView overlay) {
		this.overlay = overlay;
		overlay.setSelectedIndex(selectedIndex);
	}

	public final void setSelectedIndex(int index) {
		selectedIndex = index;
		if (overlay != null) {
			overlay.setSelectedIndex(index);
		}
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final boolean isShowing() {
		return source.getSize() > 0 && source.isAvailable();
	}

	/**
	 * The source is told when the strip becomes active ("ON") and when it stops ("OFF").
	 */
	public final void setActive(boolean value) {
		if (value == active) {
			return;
		}
		active = value;
		if (value) {
			source.onShow();
			source.onCommand("ON");
		} else {
			source.onCommand("OFF");
			source.onHide();
		}
	}

	/**
	 * Overlay driving: -3 and -4 select the previous or next entry at once. True when the selection
	 * moved.
	 */
	public final boolean handleKey(int key) {
		int index = step(key);
		if (index < 0) {
			return false;
		}
		setSelectedIndex(index);
		source.select(index);
		return true;
	}

	/**
	 * Focused use: -3 and -4 move the cursor, -5 runs the entry under it.
	 */
	public final boolean canMoveUp(int key) {
		if (key == -5) {
			if (selectedIndex < 0 || selectedIndex >= source.getSize()) {
				return false;
			}
			source.select(selectedIndex);
			return true;
		}
		int index = step(key);
		if (index < 0) {
			return false;
		}
		setSelectedIndex(index);
		return true;
	}

	public final boolean canMoveDown(int key) {
		return key != -5 && canMoveUp(key);
	}

	// the index a left or right key leads to, or -1 at the ends and for other keys
	private int step(int key) {
		int size = source.getSize();
		if (size == 0 || (key != -3 && key != -4)) {
			return -1;
		}
		if (selectedIndex < 0 || selectedIndex >= size) {
			return 0;
		}
		int index = selectedIndex + (key == -3 ? -1 : 1);
		return index >= 0 && index < size ? index : -1;
	}

	/**
	 * The bound object, e.g. the contact of a row strip; the source reads it back with getItem.
	 */
	public final void setItem(Object item) {
		this.item = item;
	}

	public final Object getItem() {
		return item;
	}

	/**
	 * Opening puts the cursor on the first entry.
	 */
	public final void setExpanded(boolean expanded) {
		if (expanded) {
			setSelectedIndex(source.getSize() > 0 ? 0 : -1);
			source.onShow();
		} else {
			source.onHide();
		}
	}

	/**
	 * True when no entry is under the cursor (fire then closes the strip instead of running one).
	 */
	public final boolean isAtEnd() {
		return selectedIndex < 0 || selectedIndex >= source.getSize();
	}

	public final boolean hasFocusedItem() {
		return focusable && source.getSize() > 0;
	}

	public final UiComponent getFocusedItem() {
		return this;
	}

	public final int getHeight() {
		return renderer.getHeight();
	}

	public final void layoutChildren() {
		if (selectedIndex >= source.getSize()) {
			setSelectedIndex(source.getSize() - 1);
		}
	}

	public final void paint(Graphics g) {
		renderer.paint(g, posX, posY, width, selectedIndex);
		if (active && overlay != null) {
			overlay.setWidth(width);
			overlay.setPosition(posX, posY - overlay.getHeight());
			overlay.paint(g);
		}
	}

	public final boolean isFocusSelectable() {
		return true;
	}

	/**
	 * Jumps to the first entry.
	 */
	public final boolean isActive() {
		if (source.getSize() == 0) {
			return false;
		}
		setSelectedIndex(0);
		return true;
	}

	/**
	 * Jumps to the last entry.
	 */
	public final boolean canScroll() {
		if (source.getSize() == 0) {
			return false;
		}
		setSelectedIndex(source.getSize() - 1);
		return true;
	}

	public final boolean handleBack() {
		return false;
	}

	public final void onScrollStart() {
	}

	public final void onScrollEnd() {
	}
}
