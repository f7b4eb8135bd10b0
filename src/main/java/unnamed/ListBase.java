package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scroll and focus state of a list of rows. Row offsets come from the subclass (itemsExtent); up
 * and down move the focus (grouped) or scroll by a row, and navMode 2 lets the focus leave the
 * list at either end.
 */
public abstract class ListBase extends UiComponent implements Scrollable {
    /** Focus mode: the focused row is drawn by the owner's header view. */
    protected boolean grouped;
    /** 1 keeps the key at the edges, 2 passes the focus to the previous or next screen part. */
    protected int navMode;
    protected boolean empty;
    /** Requested offset, clamped to the content. */
    protected int scrollOffset;
    /** The content is taller than the view. */
    protected boolean scrollable;
    protected int focusIndex;
    /** Effective top offset (0 when not scrollable). */
    protected int scrollStart;
    protected int itemCount;
    protected int totalExtent;
    /** y of the first visible row relative to the top (zero or negative). */
    protected int firstItemOffset;
    protected int viewExtent;
    /** Width left for the rows. */
    protected int contentOffset;
    protected int firstRow;
    protected int lastRow;

    public abstract boolean moveFocus(int index);

    public abstract int clampToFirst(int index);

    public abstract int clampToLast(int index);

    /** Top offset of a row. */
    public abstract int itemsExtent(int row);

    public abstract boolean scrollTo(int offset);

    public abstract int getFocusIndex();

    public abstract int getScrollOffset();

    public void setNavMode(int navMode) {
        this.navMode = navMode;
    }

    /** Moves the focus one row up, or scrolls one row up; false when nothing changed. */
    public boolean canMoveUp() {
        return grouped ? moveFocus(clampToFirst(focusIndex - 1)) : scrollTo(scrollOffset - getItemHeight(firstRow));
    }

    public boolean canMoveDown() {
        return grouped ? moveFocus(clampToLast(focusIndex + 1)) : scrollTo(scrollOffset + getItemHeight(firstRow));
    }

    public int getItemHeight(int row) {
        return itemsExtent(row + 1) - itemsExtent(row);
    }

    public int getViewHeight() {
        return viewExtent;
    }

    public boolean isFocusable() {
        return itemCount > 0;
    }

    /** Draws the scroll bar at the right edge, the thumb sized by the visible share. */
    public void paintWithOffset(Graphics g, ScrollBase bar) {
        int length = Math.max(bar.getHeight(), viewExtent * viewExtent / totalExtent);
        bar.drawScrollbar(g, posX + width, posY, (viewExtent - length) * scrollOffset / (totalExtent - viewExtent), length);
    }

    /** Jumps to the first row. */
    public boolean isActive() {
        return grouped ? moveFocus(clampToFirst(0)) : scrollTo(0);
    }

    /** Jumps to the last row. */
    public boolean canScroll() {
        return grouped ? moveFocus(clampToLast(itemCount - 1)) : scrollTo(totalExtent);
    }

    /** Rows keep no inner selection. */
    public void onScrollStart() {
    }

    public void onScrollEnd() {
    }

    public boolean handleBack() {
        MainCanvas.getInstance().goBack();
        return true;
    }
}
