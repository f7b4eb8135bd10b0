/*
 * Runs as the background loop of a TaskQueue. It waits on TaskQueue.lock until owner.hasWork is
 * set, clears the flag and calls refresh. If an index is selected, nothing is loading and items
 * are pending, it starts an ImageLoadTask. It exits when lock is null, when interrupted while
 * waiting, or when stopped is seen after a wake-up.
 */
package unnamed;

final class QueueWorker extends Thread {

    private final TaskQueue owner;


    QueueWorker(TaskQueue owner) {
        this.owner = owner;
    }

    public final void run() {
        while (true) {
            if (TaskQueue.lock == null) {
                break;
            }

            while (!owner.hasWork) {
                synchronized (TaskQueue.lock) {
                    try {
                        if (!owner.hasWork) {
                            TaskQueue.lock.wait();
                        }
                    }
                    catch (InterruptedException e) {
                        Runtime.getRuntime().gc();
                        return;
                    }
                }

                if (owner.stopped) {
                    // Stop
                    Runtime.getRuntime().gc();
                    return;
                }
            }

            // Cleared before refresh, so a request made during refresh causes another pass instead
            // of being lost.
            owner.hasWork = false;
            owner.refresh();

            if (owner.currentIndex >= 0 && !owner.isLoading() && owner.pendingCount() > 0) {
                // Marked as loading before the task starts, so a later pass won't start a second
                // task alongside it.
                owner.setLoading(true);

                Thread newTask = new ImageLoadTask(this);

                newTask.start();
            }
        }
    }

}
