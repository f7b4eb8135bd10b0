package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The keep-alive timer shared by all accounts. It holds the session id of each logged-in account
 * and, while enabled and not paused, sends a keep-alive (KA) for every entry once per interval,
 * reporting the answers to the listener.
 */
final class PollSession {
	private ResultListener listener;
	private final Hashtable entries = new Hashtable();
	private Timer timer;
	private boolean enabled;
	private boolean paused;
	private int interval = getSessionLength() / 2;
	private int nextId;

	PollSession() {
	}

	PollSession(final ResultListener listener, final String sessionId, final int acc) {
		this.listener = listener;
		setEntry(acc, sessionId);
		restart();
	}

	/** Seconds the server keeps an idle session. */
	final int getSessionLength() {
		return Settings.getInstance().getInt("SessionLength", 120);
	}

	/** Sets or (with null) removes the account's session id; true when no entry is left. */
	final synchronized boolean setEntry(final int acc, final String sessionId) {
		if (sessionId == null || sessionId.length() == 0) {
			entries.remove(new Integer(acc));
		}
		else {
			entries.put(new Integer(acc), sessionId);
		}
		return entries.isEmpty();
	}

	final synchronized void restart() {
		if (timer != null) timer.cancel();
		timer = new Timer();
		final long period = interval * 1000L;
		timer.schedule(new TimerTask() {
			public void run() {
				tick();
			}
		}, period, period);
	}

	final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/** Ends the run: the timer stops until the next restart. */
	final synchronized void flush() {
		if (timer != null) timer.cancel();
		timer = null;
	}

	final synchronized boolean isAvailable(final int acc) {
		return entries.containsKey(new Integer(acc));
	}

	final void setPollInterval(final int seconds) {
		if (seconds > 0 && seconds != interval) {
			interval = seconds;
			if (timer != null) restart();
		}
	}

	final void setPaused(final boolean paused) {
		this.paused = paused;
	}

	private void tick() {
		if (!enabled || paused) return;
		final Hashtable copy;
		synchronized (this) {
			copy = new Hashtable();
			for (Enumeration e = entries.keys(); e.hasMoreElements();) {
				final Object key = e.nextElement();
				copy.put(key, entries.get(key));
			}
		}
		for (Enumeration e = copy.keys(); e.hasMoreElements();) {
			final Integer acc = (Integer)e.nextElement();
			final RequestState r = new RequestState(acc.intValue());
			r.add("WV12KA" + (++nextId) + " ", null, null);
			try {
				Poller.exchange(r, (String)copy.get(acc));
			}
			catch (Exception ex) {
				Logger.log("keep-alive failed: " + ex, 4);
				listener.onClose(r);
				continue;
			}
			listener.onReady(r);
		}
	}
}
