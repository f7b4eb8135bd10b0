package unnamed;

import java.util.TimerTask;

/**
 * Timer entry of one MainCanvas slot: 0 the repaint deadline, 1 the next timed event, 2 closing the
 * popup overlay.
 */
final class RepaintTask extends TimerTask {
	private final MainCanvas canvas;
	private final int slot;

	RepaintTask(MainCanvas canvas, int slot) {
		this.canvas = canvas;
		this.slot = slot;
	}

	public final void run() {
		synchronized (canvas) {
			if (canvas.timerTasks[slot] == this) {
				canvas.timerTasks[slot] = null;
			}
		}
		switch (slot) {
			case 0:
				canvas.requestRepaint();
				break;
			case 1:
				canvas.requestOverlayRepaint();
				break;
			default:
				canvas.closeOverlay();
				break;
		}
	}
}
