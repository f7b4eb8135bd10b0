package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something MainCanvas shows: a root form (Screen) or a layer above it (ContentEvent). It owns a
 * tree of components under root, the soft keys and the focused element, which gets the keys.
 */
public class Event {
    /** Account (theme) index; -1 is the default theme. */
    public int accountId;
    public SoftKeyBar softKeys;
    public UiComponent root;
    /** The focused element. */
    public Scrollable scrollable;

    public Event(int accountId, SoftKeyBar softKeys) {
        this.accountId = accountId;
        this.softKeys = softKeys;
    }

    /**
     * The focus look (UiComponent hidden flag) moves from the old element to element; it is set
     * again when element lost it (setChildren clears it).
     */
    public void setFocused(Scrollable element) {
        if (scrollable != null && scrollable != element && scrollable instanceof UiComponent) {
            ((UiComponent) scrollable).setHidden(false);
        }
        scrollable = element;
        if (element instanceof UiComponent && !((UiComponent) element).isHidden()) {
            ((UiComponent) element).setHidden(true);
        }
    }

    public Scrollable getFocused() {
        return scrollable;
    }

    /** Key press: offered to the focused element. */
    public boolean onKey(int key) {
        return scrollable != null && scrollable.canMoveUp(key);
    }

    /** Key repeat: offered to the focused element. */
    public boolean onKeyRight(int key) {
        return scrollable != null && scrollable.canMoveDown(key);
    }

    /**
     * reason: 0 shown, 1 shown and a transition starts, 2 transition finished, 3 overlay closed.
     * pushed is true when a different Screen became the root form.
     */
    public void onShow(Event previous, boolean pushed, int reason) {
    }

    public void onHide(Event next, boolean pushed) {
    }

    /** Soft keys become active once shown; MainCanvas paints them. */
    public void paint(Graphics g) {
        if (softKeys != null) {
            softKeys.setActive(true);
        }
        if (root != null) {
            root.paint(g);
        }
    }

    public boolean focusNext() {
        return moveFocus(1);
    }

    public boolean focusPrevious() {
        return moveFocus(-1);
    }

    /**
     * Focuses the next focusable Scrollable child of root in direction dir; a Layout is entered at
     * its first (down) or last (up) focusable child.
     */
    private boolean moveFocus(int dir) {
        UiComponent[] c = root != null ? root.getChildren() : null;
        if (c == null) {
            return false;
        }
        int i = c.length;
        while (--i >= 0 && c[i] != scrollable) {
        }
        for (i = i < 0 && dir < 0 ? c.length - 1 : i + dir; i >= 0 && i < c.length; i += dir) {
            if (c[i] instanceof Scrollable && c[i].isFocusable()) {
                setFocused((Scrollable) c[i]);
                if (c[i] instanceof Layout) {
                    if (dir > 0) {
                        ((Layout) c[i]).focusFirst();
                    } else {
                        ((Layout) c[i]).focusLast();
                    }
                }
                root.layoutChildren();
                return true;
            }
        }
        return false;
    }
}
