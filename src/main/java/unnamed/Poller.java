package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP worker of one account: sends the account's transactions one by one and, once a login
 * answer gave it the session id, a poll every PollInterval seconds. Each answer is decoded into
 * the transaction and reported to the listener.
 */
final class Poller implements Runnable {
	private static int pollId;

	private final ResultListener listener;
	private final int account;
	private final Vector queue = new Vector();
	private boolean enabled = true;
	private String sessionId;
	private long nextPoll;

	Poller(final ResultListener listener, final int acc) {
		this.listener = listener;
		this.account = acc;
		new Thread(this).start();
	}

	public final void run() {
		RequestState r;
		while ((r = next()) != null) {
			try {
				exchange(r, sessionId);
			}
			catch (Exception ex) {
				Logger.log("HTTP failed: " + ex, 4);
				sessionId = null;
				if (enabled) listener.onClose(r);
				continue;
			}
			for (int i = 0; i < r.getResultCount(); i++) {
				final Object o = r.getResult(i);
				if (!(o instanceof Vector) || ((Vector)o).size() < 2 || !(((Vector)o).elementAt(0) instanceof Integer)) continue;
				final int code = ((Integer)((Vector)o).elementAt(0)).intValue();
				// a login answer opens the session, a disconnect ends it
				if (code == 0 && ((String)((Vector)o).elementAt(1)).length() > 0) {
					sessionId = (String)((Vector)o).elementAt(1);
				}
				else if (code == 9) {
					sessionId = null;
				}
			}
			if (enabled) listener.onReady(r);
		}
	}

	/** The next queued transaction, or a poll when it is due; null once disabled. */
	private synchronized RequestState next() {
		while (enabled) {
			if (!queue.isEmpty()) {
				final RequestState r = (RequestState)queue.elementAt(0);
				queue.removeElementAt(0);
				return r;
			}
			final long now = System.currentTimeMillis();
			if (sessionId != null && now >= nextPoll) {
				nextPoll = now + Settings.getInstance().getInt(account, "PollInterval", 15) * 1000L;
				final RequestState r = new RequestState(account);
				r.add("WV12PO" + (++pollId) + " ", null, null);
				return r;
			}
			try {
				wait(sessionId == null ? 0L : nextPoll - now);
			}
			catch (InterruptedException ex) {
			}
		}
		return null;
	}

	public final synchronized void dispatch(final RequestState r) {
		queue.addElement(r);
		notifyAll();
	}

	public final synchronized void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		notifyAll();
	}

	/** One HTTP POST of the transaction's requests; the answer is decoded into it. */
	static void exchange(final RequestState r, final String sessionId) throws IOException {
		final int acc = r.getAccountId();
		final String url = "http://" + Settings.getInstance().getString(acc, "ServerHost", "127.0.0.1") + ":"
				+ Settings.getInstance().getInt(acc, "ServerPort", 8765) + "/" + (sessionId == null ? "" : sessionId);
		HttpConnection c = null;
		try {
			c = (HttpConnection)Connector.open(url);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			final byte[] data = r.getNames().getBytes("UTF-8");
			c.setRequestProperty("Content-Length", String.valueOf(data.length));
			final OutputStream os = c.openOutputStream();
			os.write(data);
			os.close();
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			final InputStream is = c.openInputStream();
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final byte[] buf = new byte[1024];
			int count;
			while ((count = is.read(buf)) > 0) {
				bos.write(buf, 0, count);
			}
			is.close();
			r.setBody(new String(bos.toByteArray(), "UTF-8"));
		}
		finally {
			if (c != null) c.close();
		}
		new MessageParser().decodeBatch(r);
	}
}
