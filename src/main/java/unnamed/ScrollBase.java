package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scroll bar painter. x is the right edge (the bar is drawn to its left), y the top of the track,
 * offset the thumb top relative to y and length the thumb length in pixels.
 */
public abstract class ScrollBase {
    /** Width reserved at the right of the content. */
    public abstract int getWidth();

    /** Minimum thumb length. */
    public abstract int getHeight();

    public abstract void drawScrollbar(Graphics g, int x, int y, int offset, int length);
}
