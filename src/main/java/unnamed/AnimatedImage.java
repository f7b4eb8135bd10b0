/*
 * Animates a film strip by drawing one square frame at a time. start() sets a clock base on the
 * MainCanvas frame time, and each paint works out the current frame from the time elapsed. Each
 * paint while running also books the next repaint at the next frame boundary; stop() cancels that
 * booking and returns to frame 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Film-strip animation: square frames side by side along the image's longer side, shown in turn
 * every frame delay while running.
 */
final public class AnimatedImage extends UiComponent {
	private final Image strip;
	private final int frameSize;
	private final int frameCount;
	private final boolean vertical;
	private int frameDelay = 100;
	private boolean centered;
	private boolean running;
	private int frameIndex;
	private int startTime;

	public AnimatedImage(Image strip) {
		this.strip = strip;
		if (strip != null) {
			vertical = strip.getHeight() > strip.getWidth();
			frameSize = Math.min(strip.getWidth(), strip.getHeight());
			// A 160x32 strip gives frameSize 32 and 5 frames; the Math.max guards keep a
			// zero-sized image at one frame without dividing by zero.
			frameCount = Math.max(1, Math.max(strip.getWidth(), strip.getHeight()) / Math.max(1, frameSize));
		} else {
			vertical = false;
			frameSize = 0;
			frameCount = 1;
		}
	}

	public final void setFrameDelay(int ms) {
		frameDelay = Math.max(1, ms);
	}

	public final void setCentered(boolean centered) {
		this.centered = centered;
	}

	public final void start() {
		if (!running) {
			running = true;
			// Backdating by frameIndex * frameDelay continues from the frame last shown.
			startTime = MainCanvas.getInstance().getFrameTime() - frameIndex * frameDelay;
			MainCanvas.getInstance().requestRepaint();
		}
	}

	/**
	 * Freezes on the first frame.
	 */
	public final void stop() {
		running = false;
		frameIndex = 0;
		MainCanvas.getInstance().cancelScheduled(this);
	}

	public final int getHeight() {
		return frameSize + paddingTop + paddingBottom;
	}

	public final void paint(Graphics g) {
		if (strip == null) {
			return;
		}
		MainCanvas canvas = MainCanvas.getInstance();
		if (running) {
			// The frame follows the canvas clock, which restarts at 0 on every screen change.
			int elapsed = canvas.getFrameTime() - startTime;
			if (elapsed < 0) {
				startTime = canvas.getFrameTime();
				elapsed = 0;
			}
			frameIndex = (elapsed / frameDelay) % frameCount;
			// With delay 100 and elapsed 250, frame 2 shows and the repaint comes 50 ms later.
			canvas.scheduleRepaintAfter(frameDelay - elapsed % frameDelay, this);
		}
		int x = posX + paddingLeft;
		if (centered) {
			x = posX + (width - frameSize) / 2;
		}
		int y = posY + paddingTop;
		int[] clip = MainCanvas.saveClip(g);
		g.clipRect(x, y, frameSize, frameSize);
		int offset = frameIndex * frameSize;
		// Frame 2 of a 32-pixel strip draws the image 64 pixels left or up, so only that frame
		// falls inside the clip.
		g.drawImage(strip, vertical ? x : x - offset, vertical ? y - offset : y, Graphics.TOP | Graphics.LEFT);
		MainCanvas.restoreClip(g, clip);
	}
}
