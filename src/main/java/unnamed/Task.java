package unnamed;

/**
 * An action that a Command or menu entry runs. A background task runs on its own thread, any other
 * runs at once on the caller's thread.
 */
public abstract class Task implements Runnable {
	private final boolean background;

	protected Task(boolean background) {
		this.background = background;
	}

	public abstract void run();

	public static void execute(Task task) {
		if (task.background) {
			new Thread(task).start();
		} else {
			task.run();
		}
	}
}
