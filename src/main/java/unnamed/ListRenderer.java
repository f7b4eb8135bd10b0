/*
 * Draws the entries of one carousel source in one of two ways. In strip mode, paint fills the
 * background and draws a top border line. It then works out how many cells fit between the two
 * arrow areas, centres a window of entries around the selected one, and draws an arrow on each
 * side where entries are hidden. In overlay mode it draws only the selected entry's image and
 * label in a framed bubble, and nothing when the index is out of range. Both heights come from the
 * source's item height plus padding.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the entries of a carousel source for a CarouselView: as a strip of cells, or as the overlay
 * bubble that names the selected entry above the strip.
 */
final public class ListRenderer {
	private static final int PAD = 2;
	private static final Font font = StyleManager.fontSmall;
	final Container source;
	private final boolean overlay;

	public ListRenderer(Container source, boolean overlay) {
		this.source = source;
		this.overlay = overlay;
	}

	public final int getHeight() {
		if (overlay) {
			// The bubble must hold the taller of a text line and an item, plus two pads above and
			// two below; with font height 12, item height 16 and PAD 2 this gives 24.
			return Math.max(font.getHeight(), source.getItemHeight()) + 4 * PAD;
		}
		return source.getItemHeight() + 2 * PAD;
	}

	public final void paint(Graphics g, int x, int y, int width, int selected) {
		int size = source.getSize();
		if (overlay) {
			if (selected >= 0 && selected < size) {
				paintBubble(g, x, y, width, selected);
			}
			return;
		}
		int height = getHeight();
		g.setColor(StyleManager.getColor(-1, 0));
		g.fillRect(x, y, width, height);
		g.setColor(StyleManager.borderColor);
		g.fillRect(x, y, width, 1);
		int cell = source.getItemWidth() + PAD;
		int arrow = StyleManager.sliderStep + PAD;
		// At least one cell is always shown, even when the width fits none; with width 200, arrow
		// 10 and cell 30 this gives (200 - 20) / 30 = 6.
		int visible = Math.max(1, (width - 2 * arrow) / cell);
		// The window keeps the selected entry in the middle where the list allows it.
		int first = Math.max(0, Math.min(selected - visible / 2, size - visible));
		// last is exclusive; with size 10, visible 6 and selected 8, first = max(0, min(5, 4)) = 4
		// and last = 10, so the window stops at the list's end instead of leaving empty cells.
		int last = Math.min(size, first + visible);
		int cx = x + (width - (last - first) * cell) / 2;
		for (int i = first; i < last; i++, cx += cell) {
			paintCell(g, cx, y + PAD, i, i == selected);
		}
		g.setColor(StyleManager.separatorColor);
		int arrowY = y + (height - StyleManager.sliderRange) / 2;
		// Each arrow appears only when entries are hidden on that side of the window.
		if (first > 0) {
			ArrowPainter.draw(g, x + PAD, arrowY, StyleManager.sliderOffsets);
		}
		if (last < size) {
			ArrowPainter.draw(g, x + width - arrow, arrowY, StyleManager.sliderValues);
		}
	}

	private void paintCell(Graphics g, int x, int y, int index, boolean selected) {
		int w = source.getItemWidth();
		int h = source.getItemHeight();
		if (selected) {
			ArrowPainter.drawFrame(g, x - 1, y - 1, w + 2, h + 2, 3, 1, new int[] {StyleManager.checkColor, StyleManager.getColor(-1, 0)});
		}
		Image image = source.getImage(index, selected);
		// The source's style id is used as the image anchor, and the reference point moves to the
		// matching edge or centre of the cell.
		int anchor = source.getStyleId();
		if (image != null) {
			int ix = (anchor & Graphics.RIGHT) != 0 ? x + w : (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : x;
			int iy = (anchor & Graphics.BOTTOM) != 0 ? y + h : (anchor & Graphics.VCENTER) != 0 ? y + h / 2 : y;
			g.drawImage(image, ix, iy, anchor);
		} else {
			// Without a picture the cell shows the first letter of the label.
			String label = source.getLabel(index);
			g.setColor(selected ? StyleManager.checkColor : StyleManager.getColor(-1, 1));
			g.drawRect(x + 1, y + 1, w - 3, h - 3);
			if (label != null && label.length() > 0) {
				g.setFont(font);
				g.drawChar(Character.toUpperCase(label.charAt(0)), x + w / 2, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private void paintBubble(Graphics g, int x, int y, int width, int index) {
		String label = source.getLabel(index);
		Image image = source.getImage(index, true);
		int textWidth = label != null ? font.stringWidth(label) : 0;
		int imageWidth = image != null ? image.getWidth() + PAD : 0;
		// The bubble grows with the image and text but is capped at the given width less two pads;
		// a longer label is cut by the clip below.
		int w = Math.min(width - 2 * PAD, textWidth + imageWidth + 4 * PAD);
		int h = getHeight() - PAD;
		int bx = x + (width - w) / 2;
		ArrowPainter.drawFrame(g, bx, y, w, h, 3, 1, new int[] {StyleManager.borderColor, StyleManager.getColor(-1, 0)});
		int cx = bx + 2 * PAD;
		if (image != null) {
			g.drawImage(image, cx, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
			cx += imageWidth;
		}
		if (label != null) {
			// The clip is restored afterwards so that later drawing is not limited to the bubble.
			int[] clip = MainCanvas.saveClip(g);
			g.clipRect(bx, y, w - PAD, h);
			g.setFont(font);
			g.setColor(StyleManager.getColor(-1, 1));
			g.drawString(label, cx, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			MainCanvas.restoreClip(g, clip);
		}
	}
}
