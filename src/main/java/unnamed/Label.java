package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One-line text label. Text wider than the box scrolls sideways (marquee) while the label is
 * visible; with wrap on it runs around, else it moves to the end and starts again.
 */
public class Label extends TextItem {
    /** Milliseconds between two marquee frames. */
    public static final int REPAINT_DELAY = 150;
    private static final int STEP = 4;
    private static final int GAP = 20;

    private boolean wrap;
    private boolean visible;
    private boolean truncated;
    private int textWidth = -1;

    public Label() {
    }

    public void setText(String t) {
        super.setText(t);
        invalidate();
    }

    public void setFont(Font f) {
        super.setFont(f);
        invalidate();
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /** Turns the marquee on or off. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Layout shrinks the width to the text. */
    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public void setAlignRight(boolean right) {
        hAlign = right ? 2 : 0;
    }

    /** Drops the cached text width. */
    public void invalidate() {
        textWidth = -1;
    }

    public int getTextWidth() {
        if (textWidth < 0) {
            textWidth = text != null && font != null ? font.stringWidth(text) : 0;
        }
        return textWidth;
    }

    public int getTextHeight() {
        return font != null ? font.getHeight() : 0;
    }

    /** True while the text does not fit the box, i.e. it would scroll. */
    public boolean hasContent() {
        return getTextWidth() > width - paddingLeft - paddingRight;
    }

    public int getHeight() {
        return getTextHeight() + paddingTop + paddingBottom;
    }

    public void layoutChildren() {
        invalidate();
        if (truncated) {
            width = getTextWidth() + paddingLeft + paddingRight;
        }
        height = getHeight();
    }

    /** Fills the box with the colour already set on g. */
    public void paintBackground(Graphics g) {
        g.fillRect(posX, posY, width, boxHeight());
    }

    /** A label that was never laid out or sized is one line high. */
    private int boxHeight() {
        return height > 0 ? height : getHeight();
    }

    public void paint(Graphics g) {
        paintWithOffset(g, zOrder);
    }

    public void paintWithOffset(Graphics g, int offset) {
        if (text == null || font == null) {
            return;
        }
        int inner = width - paddingLeft - paddingRight;
        int x = posX + paddingLeft;
        int y = posY + paddingTop;
        int free = boxHeight() - paddingTop - paddingBottom - font.getHeight();
        if (vAlign == 1) {
            y += free / 2;
        } else if (vAlign == 2) {
            y += free;
        }
        int w = getTextWidth();
        int shift = 0;
        if (w <= inner) {
            x += hAlign == 1 ? (inner - w) / 2 : hAlign == 2 ? inner - w : 0;
        } else if (visible) {
            int frame = MainCanvas.getInstance().getFrameTime() / REPAINT_DELAY * STEP;
            shift = wrap ? frame % (w + GAP) : Math.min(frame % (w - inner + GAP * 2), w - inner);
        }
        saveClip(g);
        g.clipRect(posX + paddingLeft, posY, inner, boxHeight());
        g.setFont(font);
        g.setColor(textColor);
        g.drawString(text, x - shift, y, Graphics.TOP | Graphics.LEFT);
        if (wrap && w > inner && shift > w + GAP - inner) {
            g.drawString(text, x - shift + w + GAP, y, Graphics.TOP | Graphics.LEFT);
        }
        restoreClip(g);
    }
}
