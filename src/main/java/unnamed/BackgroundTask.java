package unnamed;

/**
 * A thread whose work is runPingLoop(); ConnectionPinger is started with start().
 */
abstract class BackgroundTask extends Thread {
    public final void run() {
        runPingLoop();
    }

    public abstract void runPingLoop();
}
