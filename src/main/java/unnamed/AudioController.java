package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Inactivity countdown: every key press restarts it, pause and resume follow the MIDlet. When
 * "idleTimeout" ms (setting, 0 = off) pass without a key, idle becomes true.
 */
public final class AudioController {
    public static volatile boolean idle;
    private static Timer timer;
    private static TimerTask countdown;

    private AudioController() {
    }

    public static synchronized void reset() {
        idle = false;
        pause();
        resume();
    }

    public static synchronized void pause() {
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
    }

    public static synchronized void resume() {
        int timeout = Settings.getInstance().getInt("idleTimeout", 0);
        if (countdown == null && timeout > 0) {
            if (timer == null) {
                timer = new Timer();
            }
            countdown = new TimerTask() {
                public void run() {
                    idle = true;
                    Logger.log("idle", 3);
                }
            };
            timer.schedule(countdown, timeout);
        }
    }
}
