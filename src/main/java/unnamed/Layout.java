package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * UI panel: stacks its children vertically and keeps one focused child. A panel without a fixed
 * size takes the height of its content; a fixed-size panel keeps its bounds and scrolls the
 * content inside them. Mode 1 centres the stack vertically; mode 2 keeps the first and last child
 * at their own height and gives the rest to the children between them.
 */
public class Layout extends UiComponent implements Scrollable {
    private Icon background;
    private int layoutMode;
    private int scrollStep;
    private int scrollY;
    private int contentHeight;
    private int focusIndex = -1;

    public Layout() {
    }

    /** A panel with a background is a viewport: give it bounds with setBounds. */
    public Layout(Icon background) {
        setBackground(background);
        fixedSize = true;
    }

    public void setBackground(Icon background) {
        this.background = background;
        background.attach(this);
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public void setScrollStep(int scrollStep) {
        this.scrollStep = scrollStep;
    }

    public void setChildren(UiComponent[] items) {
        super.setChildren(items);
        focusIndex = -1;
        scrollY = 0;
        if (hidden) {
            focus(next(-1, 1));
        }
    }

    public void setItems(UiComponent[] items, int focusIndex) {
        setChildren(items);
        focus(focusIndex);
    }

    public void focusFirst() {
        focus(next(-1, 1));
    }

    public void focusLast() {
        focus(next(children != null ? children.length : 0, -1));
    }

    /** The focused child shows the focus look only while the panel itself is focused. */
    public void setHidden(boolean hidden) {
        super.setHidden(hidden);
        if (hidden && focusIndex < 0) {
            focusIndex = next(-1, 1);
        }
        UiComponent f = focused();
        if (f != null && f.isHidden() != hidden) {
            f.setHidden(hidden);
        }
    }

    public boolean isFocusable() {
        return next(-1, 1) >= 0;
    }

    private UiComponent focused() {
        return children != null && focusIndex >= 0 && focusIndex < children.length ? children[focusIndex] : null;
    }

    private int next(int from, int dir) {
        if (children != null) {
            for (int i = from + dir; i >= 0 && i < children.length; i += dir) {
                if (children[i].isFocusable()) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void focus(int index) {
        UiComponent old = focused();
        if (old != null && index != focusIndex) {
            old.setHidden(false);
        }
        focusIndex = index;
        UiComponent f = focused();
        if (f != null) {
            if (f.isHidden() != hidden) {
                f.setHidden(hidden);
            }
            reveal();
        }
    }

    public void setPosition(int posX, int posY) {
        super.setPosition(posX, posY);
        place();
    }

    public void layoutChildren() {
        int count = children != null ? children.length : 0;
        int inner = width - paddingLeft - paddingRight;
        int total = 0;
        for (int i = 0; i < count; i++) {
            children[i].setWidth(inner);
            if (layoutMode != 2 || i == 0 || i == count - 1) {
                children[i].layoutChildren();
                total += children[i].getHeight();
            }
        }
        if (layoutMode == 2 && count > 2) {
            int rest = (height - paddingTop - paddingBottom - total) / (count - 2);
            for (int i = 1; i < count - 1; i++) {
                children[i].setHeight(rest);
                children[i].layoutChildren();
                total += children[i].getHeight();
            }
        }
        contentHeight = total;
        int old = height;
        if (!fixedSize) {
            height = total + paddingTop + paddingBottom;
        }
        place();
        // a panel that grew or shrank makes its parent lay out again
        if (old != height && getParent() != null) {
            getParent().layoutChildren();
        }
    }

    /** Positions the children from the top (or centred), shifted by the scroll offset. */
    private void place() {
        int inner = height - paddingTop - paddingBottom;
        scrollY = Math.max(0, Math.min(scrollY, contentHeight - inner));
        int y = posY + paddingTop - scrollY;
        if (layoutMode == 1 && contentHeight < inner) {
            y += (inner - contentHeight) / 2;
        }
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                children[i].setPosition(posX + paddingLeft, y);
                y += children[i].getHeight();
            }
        }
    }

    /** Scrolls so that the focused child is inside the box. */
    private void reveal() {
        int top = 0;
        for (int i = 0; i < focusIndex; i++) {
            top += children[i].getHeight();
        }
        int inner = height - paddingTop - paddingBottom;
        int bottom = top + children[focusIndex].getHeight();
        if (top < scrollY) {
            scrollY = top;
        } else if (bottom > scrollY + inner) {
            scrollY = bottom - inner;
        }
        place();
    }

    private boolean scrollBy(int dir) {
        int old = scrollY;
        scrollY += dir * (scrollStep > 0 ? scrollStep : StyleManager.fontMedium.getHeight());
        place();
        return old != scrollY;
    }

    public void paint(Graphics g) {
        if (background != null) {
            background.paint(g, posX, posY, width, height);
        }
        if (children == null) {
            return;
        }
        saveClip(g);
        g.clipRect(posX, posY, width, height);
        for (int i = 0; i < children.length; i++) {
            UiComponent c = children[i];
            if (c.getPosY() < posY + height && c.getPosY() + c.getHeight() > posY) {
                c.paint(g);
            }
        }
        int inner = height - paddingTop - paddingBottom;
        if (fixedSize && background != null && contentHeight > inner && inner > 0) {
            ScrollBar bar = background.scrollBar;
            int length = Math.max(bar.getHeight(), inner * inner / contentHeight);
            bar.drawScrollbar(g, posX + width, posY + paddingTop, (inner - length) * scrollY / (contentHeight - inner), length);
        }
        restoreClip(g);
    }

    /**
     * Key press: the focused child first; fire clicks it; up and down move the focus, else
     * scroll, else pass the focus to the previous or next part of the screen.
     */
    public boolean canMoveUp(int key) {
        UiComponent f = focused();
        if (f instanceof Navigable && ((Navigable) f).canMoveUp(key)) {
            return true;
        }
        if (key == -5 && f instanceof Clickable) {
            return ((Clickable) f).handleClick();
        }
        if (key == -1 || key == -2) {
            int dir = key == -1 ? -1 : 1;
            int index = next(focusIndex, dir);
            if (index >= 0) {
                focus(index);
                layoutChildren();
                reveal();
                return true;
            }
            if (scrollBy(dir)) {
                return true;
            }
            Event screen = MainCanvas.getInstance().getCurrentScreen();
            return dir < 0 ? screen.focusPrevious() : screen.focusNext();
        }
        return false;
    }

    /** Key repeat: the focused child first; held up and down keep moving. */
    public boolean canMoveDown(int key) {
        UiComponent f = focused();
        if (f instanceof Navigable && ((Navigable) f).canMoveDown(key)) {
            return true;
        }
        return (key == -1 || key == -2) && canMoveUp(key);
    }

    public boolean isFocusSelectable() {
        return focused() instanceof Clickable;
    }

    /** Jumps to the start of the content. */
    public boolean isActive() {
        int old = scrollY;
        scrollY = 0;
        place();
        return old != scrollY;
    }

    /** Jumps to the end of the content. */
    public boolean canScroll() {
        int old = scrollY;
        scrollY = contentHeight;
        place();
        return old != scrollY;
    }

    public void onScrollStart() {
        if (focused() instanceof Scrollable) {
            ((Scrollable) focused()).onScrollStart();
        }
    }

    public void onScrollEnd() {
        if (focused() instanceof Scrollable) {
            ((Scrollable) focused()).onScrollEnd();
        }
    }

    /** Back goes to the focused element first, else one step back in the screen stack. */
    public boolean handleBack() {
        if (focused() instanceof Scrollable && ((Scrollable) focused()).handleBack()) {
            return true;
        }
        MainCanvas.getInstance().goBack();
        return true;
    }
}
