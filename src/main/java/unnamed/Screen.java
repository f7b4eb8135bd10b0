package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Root form: a header panel, a body and a footer panel stacked over the screen area above the
 * soft keys. The middle child of root gets the height the header and footer leave.
 */
public class Screen extends Event {
    /** Screens put a community bar at the top of their header. */
    public static boolean showHeader = true;
    /** Screens use the carousel footer rather than the plain footer (a community bar, as the header). */
    public static boolean hasFooter = true;
    /** The root form offers the screen menu instead of a header form. */
    public static boolean useScreenMenu;

    protected Layout headerPanel;
    protected Layout contentArea;
    protected Layout footerPanel;

    public Screen(int accountId) {
        this(accountId, null);
    }

    public Screen(int accountId, SoftKeyBar softKeys) {
        super(accountId, softKeys);
        headerPanel = new Layout();
        contentArea = new Layout();
        contentArea.setFixedSize(true);
        footerPanel = new Layout();
        Layout frame = new Layout();
        frame.setFixedSize(true);
        frame.setLayoutMode(2);
        frame.setBounds(0, 0, StyleManager.screenWidth, SoftKeyBar.barTop);
        frame.setChildren(new UiComponent[] { headerPanel, contentArea, footerPanel });
        root = frame;
    }

    public void paint(Graphics g) {
        g.setColor(StyleManager.getColor(accountId, 0));
        g.fillRect(0, 0, StyleManager.screenWidth, SoftKeyBar.barTop);
        super.paint(g);
    }

    /** Gets the keys nobody on the screen took: the community bar at the top of the header. */
    public Navigable getNavigable() {
        UiComponent[] c = headerPanel.getChildren();
        return c != null && c.length > 0 && c[0] instanceof CommunityBar ? (Navigable) c[0] : null;
    }

    /** Popup carousel of the root form, driven by -3/-4; null when there is none. */
    public CarouselView getMenu() {
        return null;
    }
}
