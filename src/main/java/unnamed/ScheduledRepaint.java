package unnamed;

/**
 * A timed repaint request of MainCanvas: the target is repainted on the given layer once the frame
 * clock reaches dueTime.
 */
final class ScheduledRepaint {
	final UiComponent target;
	final int dueTime;
	final int priority;

	ScheduledRepaint(MainCanvas canvas, UiComponent target, int dueTime, int priority) {
		this.target = target;
		this.dueTime = dueTime;
		this.priority = priority;
	}
}
