/*
 * A vertical list that draws rows from a RowSource through two views: in grouped mode the focused
 * row uses the source's header view, and every other row reuses its footer view, rebound per row
 * during paint. itemsExtent gives row positions, sizing each row by the footer view's height
 * except the focused one, which takes the header view's height; indexAt inverts that mapping.
 * Focus changes go through setFocusIndex, after which moveFocus or layoutChildren scroll to keep
 * the focused row near the middle, and scrollTo derives the visible row range that paint draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList extends ListBase
{
    private RowSource owner;
    private Icon viewport;

    public ScrollList(RowSource owner, Icon viewport)
    {
        this.owner    = owner;
        this.viewport = viewport;
        viewport.attach(this);

        grouped       = true;
        navMode       = 1;

        reset();
    }

    public final void reset()
    {
        empty        = true;
        scrollOffset = 0;
        scrollable   = false;
        focusIndex   = -1;
        scrollStart  = 0;
        itemCount    = 0;
        totalExtent  = 0;
        firstItemOffset = 0;
    }

    public final void updateItemCount(int itemCountLocal)
    {
        // The argument is ignored; the count is read from the owner, and focus goes to row 0, or
        // to -1 when there are no rows.
        itemCount = owner.getSize();
        empty     = (itemCount == 0);
        if (grouped)
        {
            setFocusIndex(clampToFirst(0));
        }
    }

    public final void layoutChildren()
    {
        if (empty)
        {
            totalExtent = 0;
            scrollable  = false;
        }
        else
        {
            totalExtent = itemsExtent(itemCount);
            scrollable  = (totalExtent > viewExtent);

            if (grouped && focusIndex >= 0 && viewExtent > 0)
            {
                ScrollList box = this;
                int centerY                = box.viewExtent / 2;
                int selectedCenterY        = box.itemSize(box.focusIndex) / 2;
                // Example: view 100, rows 20, focused row of height 40 at index 5 of 10 (total
                // 220): centerY 50, selectedCenterY 20, absolute center 100+20=120, remainder
                // 30%20=10.
                int selectedCenterAbsolute = box.itemsExtent(box.focusIndex) + selectedCenterY;
                int remainder              = (centerY - selectedCenterY) % box.itemSize();

                // With those numbers and scrollStart 0, 120 is below the view center and not
                // beyond 220-50+10=180, so the else branch scrolls to 70; otherwise the view only
                // moves enough to show the focused row's bottom edge, or stays put.
                if (!box.scrollable || selectedCenterAbsolute <= box.scrollStart + centerY || selectedCenterAbsolute > box.itemsExtent(box.itemCount) - centerY + remainder)
                {
                    int selectedBottomY = box.itemsExtent(box.focusIndex) + box.itemSize(box.focusIndex);
                    if (selectedBottomY > box.scrollStart + box.viewExtent)
                    {
                        box.scrollTo(selectedBottomY - box.viewExtent);
                    }
                    else
                    {
                        box.scrollTo(box.scrollStart);
                    }
                }
                else
                {
                    box.scrollTo(selectedCenterAbsolute - centerY);
                }
            }
            else
            {
                scrollTo(scrollStart);
            }
        }

        setWidth(width);
    }

    public final void setWidth(int newWidth)
    {
        super.setWidth(newWidth);

        // leave room for the scroll bar when the content does not fit
        contentOffset = (scrollable ? (newWidth - viewport.scrollBar.getWidth()) : newWidth);
        // Both row views get the narrowed width, so rows do not draw under the scroll bar.
        owner.getHeaderView().setWidth(contentOffset);
        owner.getFooterView().setWidth(contentOffset);
    }

    public final void setHeight(int height)
    {
        super.setHeight(height);
        viewExtent = height;
    }

    public final int getScrollOffset()
    {
        return scrollOffset;
    }

    public final boolean scrollTo(int offset)
    {
        int previous = scrollOffset;
        // The offset is held between 0 and the content height beyond the view; e.g. total 220 and
        // view 100 clamp 150 to 120.
        scrollOffset = DateFormatter.clamp(offset, 0, Math.max(0, totalExtent - viewExtent));
        scrollStart = 0;

        if (scrollable)
        {
            scrollStart = scrollOffset;
        }

        // firstRow and lastRow are the rows under the view's top and bottom pixels;
        // firstItemOffset is the part of firstRow above the view top, as zero or a negative
        // number.
        firstRow = indexAt(scrollStart);
        lastRow  = indexAt(scrollStart + viewExtent - 1);
        firstItemOffset = (itemsExtent(firstRow) - scrollStart);
        return previous != scrollOffset;
    }

    public final int itemsExtent(int row)
    {
        // Top edge of a row: rows up to the focused one are uniform, and later rows swap one
        // normal row for the focused row's height. Example: rows 20, focused row 2 of height 50,
        // so row 4 starts at 3*20+50 = 110.
        return (!grouped || focusIndex < 0 || row <= focusIndex) ? (itemSize() * row) : (((row - 1) * itemSize()) + itemSize(focusIndex));
    }

    private int indexAt(int offset)
    {
        // Inverse of itemsExtent; offsets at or below 0 give row 0 and offsets past the end give
        // the last row. With the numbers above, offset 95 gives (95-50)/20+1 = 3, and offset 60
        // gives 1, lifted to the focused row 2 by the max.
        return offset <= 0 ? 0 : ((offset < itemsExtent(itemCount)) ? ((!grouped || focusIndex < 0 || offset < itemsExtent(focusIndex)) ? (offset / itemSize()) : Math.max(focusIndex, ((offset - itemSize(focusIndex)) / itemSize()) + 1)) : (itemCount - 1));
    }

    private void setFocusIndex(int val)
    {
        boolean changed = false;

        if (val < 0 || owner.getSize() <= 0)
        {
            focusIndex = -1;
        }
        else
        {
            UiComponent header = owner.getHeaderView();
            // The header view is attached and hidden; if that changes its height, focus moves on
            // with focusNext after the new index has been bound.
            header.setParent(this);
            int height = header.getHeight();
            header.setHidden(true);
            changed = height != header.getHeight();
            focusIndex = val;
            owner.setSelected(focusIndex, true);

            if (changed)
            {
                focusNext();
            }
        }
    }

    public final int getFocusIndex()
    {
        return focusIndex;
    }

    public final int clampToFirst(int val)
    {
        int clamped = Math.max(val, 0);
        return itemCount <= 0 ? -1 : clamped;
    }

    public final int clampToLast(int val)
    {
        int clamped = Math.min(val, itemCount - 1);
        return itemCount <= 0 ? -1 : clamped;
    }

    public final boolean moveFocus(int newFocusIndex)
    {
        int previousFocus = focusIndex;
        setFocusIndex(newFocusIndex);

        boolean allowScroll = true;
        // On screens at least 205 high, with needFocusInGroup on by default, focusing row 0
        // scrolls to the top and blocks the centering below.
        if (StyleManager.screenHeight >= 205 && Settings.getInstance().getBoolean("needFocusInGroup", true) && focusIndex == 0)
        {
            scrollTo(0);
            allowScroll = false;
        }

        if (focusIndex >= 0)
        {
            int centerY = viewExtent / 2;
            int selectedMiddleY = itemSize(focusIndex) / 2;
            int selectedMiddleYAbsolute = itemsExtent(focusIndex) + selectedMiddleY;
            int remainder = (centerY - selectedMiddleY) % itemSize();

            // Direction compares the requested index with the old focus; an unchanged index falls
            // through to return false.
            if (newFocusIndex > previousFocus)
            {
                // Moving down centers the row only once its middle is past the view center and not
                // beyond the last position where centering fits; otherwise focus moves without
                // scrolling and true is returned.
                if (scrollable && selectedMiddleYAbsolute > scrollStart + centerY && selectedMiddleYAbsolute <= itemsExtent(itemCount) - centerY + remainder && allowScroll)
                {
                    return scrollTo(selectedMiddleYAbsolute - centerY);
                }

                return true;
            }

            if (newFocusIndex < previousFocus)
            {
                // Moving up mirrors this: center only while the middle is above the view center
                // and at least centerY - remainder from the top.
                if (scrollable && selectedMiddleYAbsolute < scrollStart + centerY && selectedMiddleYAbsolute >= centerY - remainder && allowScroll)
                {
                    return scrollTo(selectedMiddleYAbsolute - centerY);
                }

                return true;
            }
        }

        return false;
    }

    private int itemSize(int index)
    {
        return grouped && index == focusIndex ? owner.getHeaderView().getHeight() : itemSize();
    }

    private int itemSize()
    {
        return owner.getFooterView().getHeight();
    }

    public final void paint(Graphics graphics)
    {
        viewport.paint(graphics, posX, posY, width, height);
        if (!empty)
        {
            saveClip(graphics);
            graphics.setClip(posX, posY, width, viewExtent);
            int y = posY + firstItemOffset;
            for (int row=firstRow; row<=lastRow; row++)
            {
                boolean focused = grouped && row == focusIndex;
                UiComponent view;

                if (!focused)
                {
                    view = owner.getFooterView();
                    // The shared footer view is rebound to each unfocused row just before it is
                    // laid out and painted.
                    owner.setSelected(row, false);
                }
                else
                {
                    view = owner.getHeaderView();
                }

                view.setPosition(posX, y);
                view.layoutChildren();
                view.paint(graphics);
                y += view.getHeight();
            }

            if (scrollable)
            {
                paintWithOffset(graphics, viewport.scrollBar);
            }

            restoreClip(graphics);
        }
    }

    public final boolean canMoveUp(int key)
    {
        boolean handled;

        switch (key)
        {
            // up
            case -1:
            {
                // When the list cannot move further and navMode is 2, focus passes to the current
                // screen's previous component; with any other mode the key is unhandled.
                handled = !canMoveUp() ? ((navMode == 2) ? MainCanvas.getInstance().getCurrentScreen().focusPrevious() : false) : true;
                return handled;
            }
            // down
            case -2:
            {
                handled = !canMoveDown() ? ((navMode == 2) ? MainCanvas.getInstance().getCurrentScreen().focusNext() : false) : true;
                return handled;
            }
            // fire
            case -5:
            {
                // Fire is handled only for a selectable focused row; otherwise it goes on to the
                // focused row's view.
                if (isFocusSelectable())
                {
                    return true;
                }

                break;
            }
        }

        // Only fire and keys other than up and down reach here; a Navigable header view of the
        // focused row gets them.
        return (!empty && grouped && focusIndex >= 0 && owner.getHeaderView() instanceof Navigable) ? ((Navigable)owner.getHeaderView()).canMoveUp(key) : false;
    }

    public final boolean canMoveDown(int nav)
    {
        switch (nav)
        {
            case -2:
            case -1:
            {
                // Only up and down are forwarded; any other key is unhandled.
                return canMoveUp(nav);
            }
            default:
            {
                return false;
            }
        }
    }

    public final boolean isFocusSelectable()
    {
        return grouped && focusIndex >= 0 ? owner.isSelectable(focusIndex) : false;
    }

    public final void setHidden(boolean hidden)
    {
        super.setHidden(hidden);
        if (grouped && focusIndex >= 0)
        {
            owner.getHeaderView().setHidden(hidden);
        }
    }

    public final void clearFocus()
    {
        // Only the index is reset; no view is rebound.
        focusIndex = -1;
    }
}
