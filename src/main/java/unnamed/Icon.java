package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Background painter of a panel or list viewport, with the scroll bar of that viewport. Types: 1
 * list or body area, 2 footer panel, 3 edit list, 4 popup menu or text input, 5 hot popup menu.
 */
public final class Icon {
    public final ScrollBar scrollBar;
    private final int styleId;
    private final int type;
    private UiComponent owner;

    public Icon(int styleId, int type) {
        this.styleId = styleId;
        this.type = type;
        scrollBar = new ScrollBar(styleId);
    }

    /** Binds the painter to the component whose background it draws. */
    public void attach(UiComponent owner) {
        this.owner = owner;
    }

    /**
     * Popups (4, 5) use the popup background colour, the others the screen background; a focused
     * footer panel takes the focused-row colour. The hot popup gets a frame in the popup
     * foreground colour.
     */
    public void paint(Graphics g, int x, int y, int w, int h) {
        int column = type >= 4 ? 5 : (type == 2 && owner != null && owner.isHidden() ? 3 : 0);
        g.setColor(StyleManager.getColor(styleId, column));
        g.fillRect(x, y, w, h);
        if (type == 5) {
            g.setColor(StyleManager.getColor(styleId, 4));
            g.drawRect(x, y, w - 1, h - 1);
        }
    }
}
