package unnamed;

/**
 * Loads the current gallery image for QueueWorker, then wakes it again if more is pending.
 */
final class ImageLoadTask extends Thread {
    ImageLoadTask(QueueWorker worker) {
    }

    public void run() {
        TaskQueue queue = TaskQueue.getInstance();
        try {
            queue.loadNext();
        } finally {
            queue.setLoading(false);
        }
        if (queue.pendingCount() > 0) {
            queue.post();
        }
    }
}
