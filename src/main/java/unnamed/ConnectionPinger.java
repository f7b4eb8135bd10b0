/*
 * Keeps a connection alive from a background loop. While the HttpTask is connected and this pinger
 * is not stopped, it sends a PING through pingOnce, reconnects with code 4 when no answer arrives,
 * and otherwise sleeps for the task's ping interval. Every wait happens on this object's monitor,
 * so the notifyAll in stopPinging cuts short both an interval sleep and a pending ping wait.
 */
package unnamed;

final class ConnectionPinger extends BackgroundTask {
	private boolean closed;
	private final HttpTask task;
	
	ConnectionPinger(final HttpTask task) {
		this.task = task;
		this.closed = false;
	}
	
	public final void runPingLoop() {
		Logger.log("start run TCPCIRPinger", 7);
		try {
			while (this.task.connected && !this.closed) {
				if (HttpTask.getConnection(this.task) != null) {
					Logger.log("Trying to ping...", 7);
					if (!this.pingOnce()) {
						Logger.log("Reconnect(4)...", 7);
						HttpTask.reconnect(this.task, 4);
					}
					else {
						// A ping can take up to 20 s, so the stop conditions are checked again
						// before sleeping for a whole interval.
						if (!this.task.connected || this.closed) {
							break;
						}
						Logger.log("Pinger waiting()...", 7);
						this.waitInterval(HttpTask.getPingInterval(this.task));
					}
				}
			}
		}
		catch (Exception ex) {
			Logger.log(new StringBuffer().append("CIR-Error1\n").append(ex.getMessage()).toString(), 7);
		}
	}
	
	/**
	 * The caller must hold the monitor to call wait. The wait gives the monitor up, so stopPinging
	 * can get in and wake this thread early.
	 */
	private synchronized void waitInterval(final long millis) throws InterruptedException {
		this.wait(millis);
	}
	
	public final synchronized void stopPinging() {
		Logger.log("closeMe()", 7);
		this.closed = true;
		try {
			this.notifyAll();
		}
		catch (Exception ex) {
			Logger.log(new StringBuffer().append("CIR-notifyAll\n").append(ex.getMessage()).toString(), 7);
		}
	}
	
	/**
	 * Up to two attempts, each waiting up to 10 s. The ping counts as answered once
	 * Settings.pinging is cleared during a wait. It also reports success when the connection is
	 * closed, so no reconnect follows.
	 */
	public final synchronized boolean pingOnce() {
		Logger.log("ping()", 7);
		Settings.pinging = true;
		for (int i = 0; i < 2 && Settings.pinging; ++i) {
			if (this.task.connected && !this.closed) {
				try {
					Logger.log("trying to ping()", 7);
					HttpTask.writeLine(this.task, "PING");
					this.waitInterval(10000L);
				}
				catch (Exception ex) {
					Logger.logError(this, ex, "CIR @ writeLine3 : failed");
				}
			}
			else {
				Settings.pinging = false;
			}
		}
		return !Settings.pinging;
	}
}
