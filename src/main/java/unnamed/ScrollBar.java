package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Scroll bar drawn from an image: top cap, bottom cap and a tiled middle part.
 */
public final class ScrollBar extends ScrollBase {

    /**
     * Image for scrollbar.
     */
    private Image image;

    /**
     * Constructor.
     *
     * @param styleIndex Style to be used
     */
    public ScrollBar(int styleIndex) {
        image = StyleManager.loadImage(styleIndex, "scrollbar.png");
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return 20;

    }


    /**
     * Draw the scrollbar.
     *
     * @param g      Graphic context
     * @param x      Draw x Origin
     * @param y      Draw y origin
     * @param offset See ScrollBase
     * @param length See ScrollBase
     */
    public final void drawScrollbar(Graphics g, int x, int y, int offset, int length) {
        // x is the right edge and the bar is drawn to its left. Both caps are 5 px tall; the
        // bottom cap comes from source rows imageHeight-6 to imageHeight-2, leaving the last row
        // out. The middle is drawn only when length exceeds 10; length 30 gives a 20 px middle.
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int scrollHeight = 5;
        x -= imageWidth;
        g.drawRegion(image, 0, 0, imageWidth, scrollHeight, Sprite.TRANS_NONE, x, y + offset, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(image, 0, imageHeight - scrollHeight - 1, imageWidth, scrollHeight, Sprite.TRANS_NONE, x, y + offset + length - scrollHeight, Graphics.LEFT | Graphics.TOP);
        if (length > scrollHeight * 2) {
            ArrowPainter.paintVertical(g, image, x, y + offset + scrollHeight, length - scrollHeight * 2, scrollHeight, imageHeight - scrollHeight * 2);
        }
    }


}
