/*
 * Keeps the conversation's rows stacked top to bottom with one focused row and a scroll position
 * clamped to the rows' total height. setRows and layoutChildren measure the rows, and moveFocus
 * and scrollTo keep the focused row in view. Key handling scrolls a line at a time through a
 * focused row that spills past the view, and paint draws only the rows that overlap the view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The conversation screen's list: rows of their own heights (ConversationMessageItem), one of them
 * focused. A focused row taller than the view is scrolled through before the focus moves on.
 */
final class MessageList extends ListBase {
	private Vector rows = new Vector();
	private Icon viewport;

	MessageList(Icon viewport) {
		this.viewport = viewport;
		viewport.attach(this);
		grouped = true;
		navMode = 1;
		focusIndex = -1;
		empty = true;
	}

	/**
	 * Replaces the rows and focuses the last one.
	 */
	public final void setRows(Vector items) {
		rows = items;
		itemCount = rows.size();
		empty = itemCount == 0;
		// Reset so moveFocus accepts the last index even if it equals the old focus, and does not
		// clear the flag of a row from the replaced list.
		focusIndex = -1;
		for (int i = 0; i < itemCount; i++)
			row(i).setParent(this);
		layoutChildren();
		moveFocus(itemCount - 1);
		// Clamped by scrollTo to the bottom, so the newest rows show.
		scrollTo(totalExtent);
	}

	private UiComponent row(int i) {
		return (UiComponent) rows.elementAt(i);
	}

	public final void setHeight(int height) {
		super.setHeight(height);
		viewExtent = height;
	}

	public final void layoutChildren() {
		totalExtent = 0;
		// Row heights depend on width: pass one lays out at full width; if the total overflows the
		// view, pass two narrows the rows by the scroll bar width and measures again.
		for (int pass = 0; pass < 2; pass++) {
			scrollable = totalExtent > viewExtent;
			contentOffset = scrollable ? width - viewport.scrollBar.getWidth() : width;
			totalExtent = 0;
			for (int i = 0; i < itemCount; i++) {
				row(i).setWidth(contentOffset);
				row(i).layoutChildren();
				totalExtent += row(i).getHeight();
			}
		}
		scrollable = totalExtent > viewExtent;
		scrollTo(scrollOffset);
	}

	public final int itemsExtent(int row) {
		int y = 0;
		for (int i = 0; i < row && i < itemCount; i++)
			y += row(i).getHeight();
		return y;
	}

	public final boolean scrollTo(int offset) {
		int previous = scrollOffset;
		// Clamped to [0, totalExtent - viewExtent]; e.g. total 300, view 200, offset 500 gives
		// 100, and content shorter than the view gives 0.
		scrollOffset = Math.max(0, Math.min(offset, totalExtent - viewExtent));
		scrollStart = scrollable ? scrollOffset : 0;
		return previous != scrollOffset;
	}

	public final boolean moveFocus(int index) {
		if (index < 0 || index >= itemCount || index == focusIndex)
			return false;
		if (focusIndex >= 0 && focusIndex < itemCount)
			row(focusIndex).setHidden(false);
		focusIndex = index;
		row(index).setHidden(hidden);
		int top = itemsExtent(index), bottom = top + row(index).getHeight();
		if (bottom > scrollStart + viewExtent)
			scrollTo(Math.min(top, bottom - viewExtent));
		else if (top < scrollStart)
			scrollTo(top);
		return true;
	}

	public final int clampToFirst(int index) {
		return itemCount <= 0 ? -1 : Math.max(index, 0);
	}

	public final int clampToLast(int index) {
		return itemCount <= 0 ? -1 : Math.min(index, itemCount - 1);
	}

	public final int getFocusIndex() {
		return focusIndex;
	}

	public final int getScrollOffset() {
		return scrollStart;
	}

	public final void setHidden(boolean hidden) {
		super.setHidden(hidden);
		if (focusIndex >= 0)
			row(focusIndex).setHidden(hidden);
	}

	public final boolean isFocusSelectable() {
		return focusIndex >= 0 && row(focusIndex) instanceof Clickable;
	}

	/**
	 * The focused row takes the key first (its links); then up and down scroll through a tall row
	 * or move the focus, and fire clicks the row.
	 */
	public final boolean canMoveUp(int key) {
		UiComponent focused = focusIndex >= 0 ? row(focusIndex) : null;
		if (focused instanceof Navigable && ((Navigable) focused).canMoveUp(key))
			return true;
		int step = ConversationMessageItem.getLineHeight();
		switch (key) {
		case -1:
			// The focused row's top is above the view, so scroll up one line instead of moving
			// focus.
			if (focused != null && itemsExtent(focusIndex) < scrollStart)
				return scrollTo(scrollOffset - step);
			return canMoveUp() || (navMode == 2 && MainCanvas.getInstance().getCurrentScreen().focusPrevious());
		case -2:
			if (focused != null && itemsExtent(focusIndex + 1) > scrollStart + viewExtent)
				return scrollTo(scrollOffset + step);
			return canMoveDown() || (navMode == 2 && MainCanvas.getInstance().getCurrentScreen().focusNext());
		case -5:
			return focused instanceof Clickable && ((Clickable) focused).handleClick();
		}
		return false;
	}

	public final boolean canMoveDown(int key) {
		// Both arrow keys go through canMoveUp(key), which handles up and down; other keys are
		// ignored here.
		return (key == -1 || key == -2) && canMoveUp(key);
	}

	public final void paint(Graphics g) {
		viewport.paint(g, posX, posY, width, height);
		if (empty)
			return;
		saveClip(g);
		g.clipRect(posX, posY, width, viewExtent);
		int y = posY - scrollStart;
		for (int i = 0; i < itemCount; i++) {
			UiComponent item = row(i);
			int h = item.getHeight();
			// Only rows overlapping the view are positioned and painted.
			if (y + h > posY && y < posY + viewExtent) {
				item.setPosition(posX, y);
				item.paint(g);
			}
			y += h;
		}
		restoreClip(g);
		if (scrollable)
			paintWithOffset(g, viewport.scrollBar);
	}
}
