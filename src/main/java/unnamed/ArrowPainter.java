package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: shapes given as pixel rows (arrows, rounded corners), frames, gradients,
 * tiled and scaled images, and the dimming behind the top layer.
 */
final public class ArrowPainter {
	private static Image dimImage;

	/**
	 * Row i is drawn in the current colour from x + rows[0][i], rows[1][i] pixels wide.
	 */
	public static void draw(Graphics g, int x, int y, int[][] rows) {
		for (int i = 0; i < rows[0].length; i++) {
			g.fillRect(x + rows[0][i], y + i, rows[1][i], 1);
		}
	}

	/**
	 * Darkens everything painted so far with a half-transparent black layer.
	 */
	public static void reset(Graphics g) {
		int width = StyleManager.screenWidth;
		if (dimImage == null) {
			int[] rgb = new int[width * 16];
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = StyleManager.defaultAlpha << 24;
			}
			dimImage = Image.createRGBImage(rgb, width, 16, true);
		}
		MainCanvas.resetClip(g);
		for (int y = 0; y < StyleManager.screenHeight; y += 16) {
			g.drawImage(dimImage, 0, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fills the box from colors[0] to colors[1] in bands of step pixels, top down for direction 0,
	 * left to right otherwise.
	 */
	public static void paintGradient(Graphics g, int x, int y, int w, int h, int step, int direction, int[] colors) {
		int length = direction == 0 ? h : w;
		step = Math.max(1, step);
		for (int i = 0; i < length; i += step) {
			int part = Math.min(step, length - i);
			g.setColor(blend(colors[0], colors[1], i + part / 2, length));
			if (direction == 0) {
				g.fillRect(x, y + i, w, part);
			} else {
				g.fillRect(x + i, y, part, h);
			}
		}
	}

	private static int blend(int from, int to, int pos, int length) {
		int result = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = (from >> shift) & 0xFF;
			int b = (to >> shift) & 0xFF;
			result |= (a + (b - a) * pos / Math.max(1, length)) << shift;
		}
		return result;
	}

	/**
	 * A rounded box in colors[0] whose inside, thickness pixels in, is filled with colors[1].
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int arc, int thickness, int[] colors) {
		g.setColor(colors[0]);
		g.fillRoundRect(x, y, w, h, arc << 1, arc << 1);
		g.setColor(colors[1]);
		g.fillRect(x + thickness, y + thickness, w - (thickness << 1), h - (thickness << 1));
	}

	/**
	 * Repeats the image band srcY..srcY+srcH downwards from (x, y) until length pixels are drawn.
	 */
	public static void paintVertical(Graphics g, Image img, int x, int y, int length, int srcY, int srcH) {
		for (int done = 0; done < length && srcH > 0; done += srcH) {
			g.drawRegion(img, 0, srcY, img.getWidth(), Math.min(srcH, length - done), 0, x, y + done, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Tiles the image over the box.
	 */
	public static void paintArea(Graphics g, Image img, int x, int y, int w, int h) {
		int[] clip = MainCanvas.saveClip(g);
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += img.getHeight()) {
			for (int tx = x; tx < x + w; tx += img.getWidth()) {
				g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		MainCanvas.restoreClip(g, clip);
	}

	/**
	 * Draws the image resized to w x h with its top left corner at (x, y), keeping transparency.
	 */
	public static void drawScaledImage(Graphics g, Image img, int x, int y, int w, int h) {
		int sw = img.getWidth();
		int sh = img.getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] src = new int[sw * sh];
		img.getRGB(src, 0, sw, 0, 0, sw, sh);
		int[] scaled = new int[w * h];
		for (int ty = 0; ty < h; ty++) {
			int offset = (ty * sh / h) * sw;
			for (int tx = 0; tx < w; tx++) {
				scaled[ty * w + tx] = src[offset + tx * sw / w];
			}
		}
		g.drawImage(Image.createRGBImage(scaled, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
