/*
 * A Label that paints a background, either a colour or a titlebar.png image, behind its text. The
 * one-argument constructor only turns on wrapping, sets the text and makes the bar visible. The
 * styled constructor also sets the menu font, alignment, colour and padding, and chooses the
 * background from styleMode and styleIndex. Painting fills the background, draws the label over
 * it, and keeps rebooking repaints while there is content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title bar for pages.
 *
 */
public final class TitleBar extends Label {

    /**
     * Background color.
     */
    private int backgroundColor;

    /**
     * Background image.
     */
    private Image backgroundImage;


    /**
     * Constructor.
     *
     * @param title Title
     */
    public TitleBar(String title) {
        setWrap(true);
        setText(title);
        setVisible(true);
    }

    /**
     * Constructor.
     *
     * @param styleIndex Style to be used
     * @param title      Title
     */
    public TitleBar(int styleIndex, String title) {
        this(title);

        setFont(StyleManager.menuFont);
        setTextAlign(1, 0);
        setColor(StyleManager.getColor(styleIndex, 1));

        // Menu padding is used only for styleMode 1 with styleIndex −1; every other case uses the
        // title margins.
        if (StyleManager.styleMode == 1 && styleIndex == -1) {
            setPadding(StyleManager.menuGap, 0, StyleManager.menuCount, StyleManager.menuWidth);
        } else {
            setPadding(
                    StyleManager.titleMarginLeft,
                    StyleManager.titleMarginRight,
                    StyleManager.titleMarginTop,
                    StyleManager.titleMarginBottom);
        }

        // When an image is loaded here, paint prefers it, and setBackgroundColor then has no
        // visible effect.
        if (StyleManager.styleMode == 1 && styleIndex != -1) {
            this.backgroundImage = StyleManager.loadImage(styleIndex, "titlebar.png");
        } else {
            this.backgroundColor = StyleManager.getColor(styleIndex, 0);
        }
    }

    /**
     * Sets background color.
     *
     * @param backgroundColor Background color to be set
     */
    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final void paintWithOffset(Graphics g, int offset) {

        if (backgroundImage != null) {
            // ArrowPainter.paintArea fills the whole bar area from the image.
            ArrowPainter.paintArea(g, backgroundImage, posX, posY, width, height);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(posX, posY, width, height);
        }

        // The background is drawn first so the text lands on top of it.
        super.paintWithOffset(g, offset);

        // While the bar has text, each paint books the next one after REPAINT_DELAY, so repainting
        // goes on continuously.
        if (hasContent()) {
            MainCanvas.getInstance().scheduleRepaintAfter(REPAINT_DELAY, this);
        }
    }

}
