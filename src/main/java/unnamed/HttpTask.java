package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The push (CIR) channel of an HTTP account: a TCP socket registered with the session id. Its
 * reader treats every line as the answer to a pending PING and reports a "WVCI" line to the
 * listener as a notice that the account has something to fetch. A ConnectionPinger keeps the
 * socket alive; a dropped socket is opened again while the task runs.
 */
final class HttpTask implements Runnable {
	private static boolean[] muted = new boolean[AccountManager.communityCount];

	volatile boolean connected;
	private final ResultListener listener;
	private final String address;
	private final String sessionId;
	private final int userId;
	private final int account;
	private final ConnectionPinger pinger;
	private boolean enabled = true;
	/** The last connection; kept while it is reopened, so the pinger waits in writeLine meanwhile. */
	private StreamConnection connection;
	private InputStream in;
	private OutputStream out;

	HttpTask(final ResultListener listener, final String address, final int userId, final int account, final String sessionId) {
		this.listener = listener;
		this.address = address;
		this.userId = userId;
		this.account = account;
		this.sessionId = sessionId;
		this.pinger = new ConnectionPinger(this);
		this.connected = true;
		new Thread(this).start();
	}

	public final void run() {
		boolean pinging = false;
		while (connected) {
			if (out == null && (!enabled || !open())) {
				pause(5000L);
				continue;
			}
			if (!pinging) {
				pinger.start();
				pinging = true;
			}
			final String line = readLine();
			if (line == null) {
				close();
				pause(2000L);
				continue;
			}
			Settings.pinging = false;
			if (line.startsWith("WVCI") && enabled && !muted[account]) {
				listener.onUpdate(new RequestState(account));
			}
		}
		close();
	}

	private boolean open() {
		try {
			final StreamConnection conn = (StreamConnection)Connector.open(address);
			final InputStream input = conn.openInputStream();
			final OutputStream output = conn.openOutputStream();
			synchronized (this) {
				connection = conn;
				in = input;
				out = output;
				notifyAll();
			}
			writeLine(this, "HELO " + sessionId);
			Logger.log("CIR open " + address + " user " + userId, 7);
			return true;
		}
		catch (Exception ex) {
			Logger.log("CIR-Error open " + ex, 7);
			return false;
		}
	}

	private synchronized void close() {
		try {
			if (in != null) in.close();
			if (out != null) out.close();
			if (connection != null) connection.close();
		}
		catch (IOException ex) {
		}
		in = null;
		out = null;
	}

	private synchronized void pause(final long ms) {
		try {
			wait(ms);
		}
		catch (InterruptedException ex) {
		}
	}

	/** One line without its CR LF; null when the socket is closed or fails. */
	private String readLine() {
		final InputStream stream = in;
		if (stream == null) return null;
		final StringBuffer sb = new StringBuffer();
		try {
			int c;
			while ((c = stream.read()) != '\n') {
				if (c < 0) return null;
				if (c != '\r') sb.append((char)c);
			}
			return sb.toString();
		}
		catch (IOException ex) {
			return null;
		}
	}

	static StreamConnection getConnection(final HttpTask task) {
		return task.connection;
	}

	/** Closes the socket; the reader opens it again. */
	static void reconnect(final HttpTask task, final int reason) {
		Logger.log("CIR reconnect(" + reason + ")", 7);
		task.close();
	}

	static long getPingInterval(final HttpTask task) {
		return Settings.getInstance().getInt(task.account, "PingInterval", 60) * 1000L;
	}

	/** Waits while the socket is being reopened. */
	static void writeLine(final HttpTask task, final String line) throws IOException {
		synchronized (task) {
			while (task.out == null && task.connected) {
				try {
					task.wait();
				}
				catch (InterruptedException ex) {
				}
			}
			if (task.out == null) throw new IOException("closed");
			task.out.write((line + "\r\n").getBytes());
			task.out.flush();
		}
	}

	public final void stop() {
		connected = false;
		synchronized (this) {
			notifyAll();
		}
		close();
		pinger.stopPinging();
	}

	/** While disabled, notices are not reported and a dropped socket is not reopened. */
	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/** A muted account keeps its channel but its notices are not reported. */
	static void setFlag(final int acc, final boolean value) {
		muted[acc] = value;
	}
}
