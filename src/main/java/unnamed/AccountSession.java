/*
 * Builds each request with tag, dispatches it through NetworkManager, and decodes the answers in
 * onReady, which hands each coded result to handle. A login answer starts the socket task and the
 * keep-alive and asks for the lists. The list answer then sends one combined request, and the
 * session becomes ready when that request completes. The started, connected, ready and retry
 * fields gate reconnection: lost schedules at most one delayed login, and only while started. The
 * network holds a single listener, which each login replaces, so callbacks are forwarded by
 * account id.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The live session of one account: logs in with the account's settings, keeps the session up
 * (poll, keep-alive, push channel, a new login after a loss), fetches the contact lists and
 * presence, and carries messages, searches, room joins and invitations. As the network listener
 * it puts every decoded answer into the account's model, alerts and screens; answers of another
 * account go to that account's session.
 */
final public class AccountSession implements ResultListener {
	private final int account;
	private int nextId;
	private String user, sessionId;
	private boolean started, connected, ready, hideOffline;
	/**
	 * onReady compares answers with these by identity to find the latest roster fetch and the
	 * latest search. A newer search replaces the older one, whose late answer is then never shown.
	 */
	private RequestState rosterRequest, searchRequest;
	private int searchMode;
	private Vector searchResults = new Vector();
	/**
	 * Holds the rooms joined in this connection, by key. stopNetwork clears it, so after a loss
	 * isJoined stays false until the server confirms a new join.
	 */
	private final Hashtable joined = new Hashtable();
	private String joinAlias, uniqueAlias;
	private Timer retry;

	public AccountSession(final int acc) {
		account = acc;
		hideOffline = Settings.getInstance().getBoolean(acc, "hideOffline", false);
	}

	/**
	 * Numbers every request. For example, with nextId at 4, tag("LR", "UN=a") gives "WV12LR5
	 * UN=a". The method is synchronized so two threads cannot take the same number.
	 */
	private synchronized String tag(final String op, final String fields) {
		return "WV12" + op + (++nextId) + " " + fields;
	}

	/**
	 * Wraps the text in quotes and doubles each quote inside it, so a"b becomes "a""b".
	 */
	private static String quote(final String text) {
		final StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '"') sb.append('"');
			sb.append(text.charAt(i));
		}
		return sb.append('"').toString();
	}

	private void send(final String op, final String fields, final Object payload) {
		final RequestState r = new RequestState(account);
		r.add(tag(op, fields), payload, null);
		NetworkManager.getInstance().dispatch(r);
	}

	private DataModel model() {
		return AccountManager.getAccount(account).getModel();
	}

	/**
	 * Makes this session the network's listener and starts polling before the login is sent. The
	 * answer comes back as code 0, or as code 7 on a wrong user or password. Setting started lets
	 * a later loss schedule a new login.
	 */
	public final void login() {
		started = true;
		final NetworkManager nm = NetworkManager.getInstance();
		nm.setListener(this);
		nm.startPolling(account);
		user = Settings.getInstance().getString(account, "UserName", "");
		send("LR", "UN=" + user + " PW=" + quote(Settings.getInstance().getString(account, "Password", "")), new Object[] { user, user });
	}

	/**
	 * started is cleared and the timer is cancelled first, so no delayed login follows. connected
	 * is read before stopNetwork clears it. The logout request is then sent straight through
	 * Poller with the old session id, and a failure is only logged.
	 */
	public final void logout() {
		started = false;
		if (retry != null) retry.cancel();
		final boolean wasConnected = connected;
		stopNetwork();
		if (wasConnected) {
			final RequestState r = new RequestState(account);
			r.add(tag("LO", ""), null, null);
			try {
				Poller.exchange(r, sessionId);
			}
			catch (Exception ex) {
				Logger.log("logout: " + ex, 4);
			}
		}
	}

	private void stopNetwork() {
		final NetworkManager nm = NetworkManager.getInstance();
		nm.stopHttpTask(account);
		nm.stopPolling(account);
		nm.stopPollSession(account);
		connected = false;
		ready = false;
		joined.clear();
	}

	/** The session is gone: the network stops, and a new login follows after a while. */
	private synchronized void lost() {
		stopNetwork();
		// Only one retry waits at a time, and none after logout or a refused password. The delay
		// is RetryDelay seconds, 30 by default, which gives 30000 ms. The task clears retry before
		// logging in, so a later loss can schedule again.
		if (!started || retry != null) return;
		retry = new Timer();
		retry.schedule(new TimerTask() {
			public void run() {
				retry = null;
				if (started) login();
			}
		}, Settings.getInstance().getInt(account, "RetryDelay", 30) * 1000L);
	}

	public final boolean isConnected() {
		return connected;
	}

	public final boolean isReady() {
		return ready;
	}

	public final boolean isHideOffline() {
		return hideOffline;
	}

	public final void setStatus(final int status, final String text) {
		// Status 1 sends D, 2 sends N, and any other value sends A. For example, status 2 with the
		// text "away" sends ST="N;away", and a null text sends only the letter and the semicolon.
		final String letter = status == 1 ? "D" : status == 2 ? "N" : "A";
		send("UP", "ST=" + quote(letter + ";" + (text == null ? "" : text)), new Integer(status));
	}

	public final void sendMessage(final String to, final String text) {
		// The message appears in the chat at once, before the server answers. A failed delivery
		// comes back as code 10 and sets the account error.
		ChatManager.getInstance().onMessage(account, outgoing(to, text));
		send("SM", "RC=" + to + " MC=" + quote(text), null);
	}

	public final void sendRoomMessage(final String roomKey, final String text) {
		ChatManager.getInstance().onRoomMessage(account, roomKey, outgoing(roomKey, text));
		send("SM", "RC=" + roomKey + " MC=" + quote(text), null);
	}

	private Message outgoing(final String to, final String text) {
		final Message m = new Message();
		m.setType(1);
		m.setSender(user);
		m.setTo(to);
		m.setText(text);
		m.setTime(System.currentTimeMillis());
		return m;
	}

	public final void searchContacts(final String text) {
		search(0, text);
	}

	public final void searchRooms(final String text) {
		search(1, text);
	}

	private void search(final int mode, final String text) {
		final RequestState r = new RequestState(account);
		r.add(tag("SR", "SM=" + (mode == 0 ? "U" : "R") + " SV=" + quote(text)), null, null);
		// onReady uses the kept mode to build ContactEntry or Room hits, and shows them only for
		// this request.
		searchMode = mode;
		searchRequest = r;
		NetworkManager.getInstance().dispatch(r);
	}

	/** The current search results: ContactEntry rows after a contact search, Room rows after a room search. */
	public final Vector getSearchResults() {
		return searchResults;
	}

	public final void joinRoom(final String roomKey, final String alias) {
		// The alias is kept so that the first confirmed join (code 20) makes it the unique alias,
		// which is then used to accept invitations.
		joinAlias = alias;
		send("JG", "GI=" + roomKey + " AL=" + quote(alias), new Object[] { roomKey, roomKey, new Boolean(false) });
	}

	/** Leaves the room, with an empty exit message. */
	public final void leaveRoom(final String roomKey) {
		final Vector payload = new Vector();
		payload.addElement("");
		payload.addElement(new Boolean(true));
		payload.addElement(roomKey);
		send("CL", "GI=" + roomKey, payload);
	}

	public final boolean isJoined(final String roomKey) {
		return joined.containsKey(roomKey);
	}

	public final String getUniqueAlias() {
		return uniqueAlias;
	}

	/**
	 * Asks whether to accept the invitation to that room: accept joins it, decline refuses it. A
	 * just received one waits as the account's alert until its screen shows; a chosen one asks now.
	 */
	public final void openInvitation(final String roomKey, final boolean received) {
		final Vector invitations = model().getInvitations();
		for (int i = 0; i < invitations.size(); i++) {
			final Room room = (Room)invitations.elementAt(i);
			if (roomKey.equals(room.key)) {
				final Hashtable attrs = new Hashtable();
				attrs.put("title", ResourceStrings.get(account, ResourceStrings.ALERT_TITLE));
				attrs.put("text", (room.name != null ? room.name : room.key) + "\n" + room.inviter);
				attrs.put("cmdLine", new SoftKeyBar(
						new Command(ResourceStrings.get(account, ResourceStrings.IGNORE_LABEL), new Task(false) {
							public void run() {
								answerInvitation(room, false);
							}
						}),
						new Command(ResourceStrings.get(account, ResourceStrings.JOIN_LABEL), new Task(false) {
							public void run() {
								answerInvitation(room, true);
							}
						})));
				AlertManager.getInstance().postAlertWithOptions(account, 16, !received, attrs);
				return;
			}
		}
	}

	private void answerInvitation(final Room room, final boolean accept) {
		// The invitation is removed locally before the reply goes out. On accept, the join is
		// added to the same request, so the reply and the join are dispatched together. The join
		// uses the unique alias or, before any join, the user name.
		model().removeInvitation(room.invitationId);
		final RequestState r = new RequestState(account);
		r.add(tag("IR", "II=" + room.invitationId + " AC=" + (accept ? "T" : "F")), new Object[] { room.invitationId, room.key }, null);
		if (accept) {
			joinAlias = uniqueAlias != null ? uniqueAlias : user;
			r.add(tag("JG", "GI=" + room.key + " AL=" + quote(joinAlias)), new Object[] { room.key, room.key, new Boolean(false) }, null);
		}
		NetworkManager.getInstance().dispatch(r);
		ChatManager.getInstance().reloadChats(account);
		AccountManager.getAccount(account).contactsChanged();
	}

	/** A push notice: poll now. */
	public final void onUpdate(final RequestState r) {
		// The network keeps one listener, so callbacks for another account are handed to that
		// account's session, found by the request's account id.
		if (r.getAccountId() != account) {
			AccountManager.getSession(r.getAccountId()).onUpdate(r);
			return;
		}
		if (connected) send("PO", "", null);
	}

	public final void onClose(final RequestState r) {
		if (r.getAccountId() != account) {
			AccountManager.getSession(r.getAccountId()).onClose(r);
			return;
		}
		lost();
	}

	public final void onReady(final RequestState r) {
		if (r.getAccountId() != account) {
			AccountManager.getSession(r.getAccountId()).onReady(r);
			return;
		}
		// Only results that are Vectors starting with an Integer code are handled. hits gathers
		// search rows across all of them.
		final Vector hits = new Vector();
		boolean roster = false;
		for (int i = 0; i < r.getResultCount(); i++) {
			final Object result = r.getResult(i);
			if (result instanceof Vector && ((Vector)result).size() > 0 && ((Vector)result).elementAt(0) instanceof Integer) {
				roster |= handle((Vector)result, hits);
			}
		}
		// The roster request carries every member fetch and the presence query, so its answer
		// means the roster is complete. The session becomes ready, and presence changes raise
		// alerts from then on.
		if (r == rosterRequest) {
			ready = true;
			roster = true;
			// the contact list on screen reads the session's state again (live list, hide offline)
			if (MainCanvas.getInstance().getCurrentScreen() == ContactListView.getInstance(account))
				AccountManager.getInstance().refresh();
		}
		if (roster) {
			AccountManager.getAccount(account).contactsChanged();
		}
		model().flushIfChanged();
		final Object first = r.getResult(0);
		// Results show only for the latest search, and only when the first result is an empty
		// Vector or hits were found. An answer whose first result is non-empty but yields no hits
		// shows nothing.
		if (r == searchRequest && first instanceof Vector && (((Vector)first).isEmpty() || hits.size() > 0)) {
			searchResults = hits;
			AccountManager.showSearchResults(account, searchMode, hits);
		}
	}

	/** Puts one result into the app; true when contacts or presence changed. */
	private boolean handle(final Vector v, final Vector hits) {
		final DataModel dm = model();
		switch (((Integer)v.elementAt(0)).intValue()) {
			case 0: { // logged in
				final String sid = (String)v.elementAt(1);
				connected = true;
				sessionId = sid;
				dm.setUserNameIfEmpty(user, false);
				dm.getOwnProfile().setKey(user);
				dm.setOwnStatus(0);
				final NetworkManager nm = NetworkManager.getInstance();
				nm.startHttpTask("socket://" + Settings.getInstance().getString(account, "ServerHost", "127.0.0.1") + ":"
						+ Settings.getInstance().getInt(account, "ServerPort", 8765), account, account, sid);
				nm.startKeepAlive(account, sid);
				nm.setTaskEnabled(account, true);
				send("GL", "", null);
				send("GB", "", null);
				return false;
			}
			case 1: // keep-alive: KA is the server's idle limit in seconds
				// The poll runs at half the idle limit, so KA 60 sets the interval to 30. A
				// missing value leaves the interval as it was.
				if (v.elementAt(1) != null) NetworkManager.getInstance().setPollInterval(Integer.parseInt((String)v.elementAt(1)) / 2);
				return false;
			case 2:
				dm.setOwnStatus(((Integer)v.elementAt(1)).intValue());
				return true;
			case 7: // wrong user or password: no new login
				// Unlike codes 9, 34 and 48, this stops without scheduling a retry. Clearing
				// started also keeps a retry that is already waiting from logging in.
				started = false;
				stopNetwork();
				AccountManager.getAccount(account).setError(902, null);
				return false;
			case 34:
			case 48:
				lost();
				// The code is parsed from text and becomes 0 when it is not a number. The server's
				// text is shown in place of the built-in one.
				AccountManager.getAccount(account).setError(parse((String)v.elementAt(1)), (String)v.elementAt(2));
				return false;
			case 9: // the server ended the session
				lost();
				return false;
			case 11: { // contact lists: fetch their members, then the presence
				final Vector names = (Vector)v.elementAt(1);
				final Vector keys = new Vector();
				final RequestState r = new RequestState(account);
				for (int i = 0; i < names.size(); i++) {
					final String name = (String)names.elementAt(i);
					// Empty names are skipped, and names that share a normalized key are fetched
					// once. Lists the server no longer names are dropped from the model.
					if (name.length() > 0 && !keys.contains(DateFormatter.normalizeKey(name, account))) {
						keys.addElement(DateFormatter.normalizeKey(name, account));
						dm.addGroup(name);
						r.add(tag("GM", "CL=" + name), new Object[] { new Integer(1), name }, null);
					}
				}
				dm.removeGroupsNotIn(keys);
				r.add(tag("PQ", ""), null, null);
				rosterRequest = r;
				NetworkManager.getInstance().dispatch(r);
				return false;
			}
			case 17: { // members of a list
				final String list = (String)v.elementAt(1);
				final Hashtable props = (Hashtable)v.elementAt(2);
				if (props != null && props.get("NM") != null) dm.addToGroup(list, (String)props.get("NM"));
				final String[] ids = (String[])v.elementAt(3);
				// ids holds key and alias in turn, and a trailing odd entry is ignored, so 5
				// entries give 2 contacts. Each contact starts offline (3) until presence arrives.
				for (int i = 0; i + 1 < ids.length; i += 2) {
					final ContactEntry c = new ContactEntry();
					c.setKey(ids[i]);
					c.setAlias(ids[i + 1]);
					c.setStatus(3);
					c.addAddress(list, account);
					dm.addContact(c);
				}
				return true;
			}
			case 19: // the block list: name -> alias
				dm.importBlockedContacts((Hashtable)v.elementAt(2));
				return true;
			case 23: { // a contact request: the sender asks to be added (addRequest refreshes the list)
				final String from = ((Message)v.elementAt(1)).getFrom();
				AccountManager.getAccount(account).addRequest(from,
						DateFormatter.format(ResourceStrings.get(account, ResourceStrings.CONTACT_REQUESTS), "%", from));
				return false;
			}
			case 14:
				// Presence lists come in pairs after the code, persons first and then fields. For
				// example, a result of 7 elements gives two lists.
				for (int i = 0; i + 2 < v.size(); i += 3) {
					presence((Vector)v.elementAt(i + 1), (Vector)v.elementAt(i + 2));
				}
				return true;
			case 10: // answer to a sent message
				if (!"200".equals(v.elementAt(1))) {
					AccountManager.getAccount(account).setError(parse((String)v.elementAt(1)), (String)v.elementAt(2));
				}
				return false;
			case 12: { // incoming message
				final Message m = (Message)((Vector)v.elementAt(1)).elementAt(1);
				if ("SG".equals(v.elementAt(2))) {
					// room messages carry "<sender>: <text>"
					final String room = m.getFrom();
					final String text = m.getText();
					// The text is split at the first ": ", so "ann: hi" gives sender ann and text
					// hi. A text that starts with ": " or has no separator stays whole.
					final int sep = text.indexOf(": ");
					if (sep > 0) {
						m.setSender(text.substring(0, sep));
						m.setText(text.substring(sep + 2));
					}
					ChatManager.getInstance().onRoomMessage(account, room, m);
				}
				else {
					ChatManager.getInstance().onMessage(account, m);
				}
				return false;
			}
			case 15: { // invitation to a room
				final Room room = (Room)v.elementAt(4);
				room.setKey((String)v.elementAt(3));
				room.inviter = (String)v.elementAt(1);
				room.invitationId = (String)v.elementAt(2);
				dm.addInvitation(room);
				ChatManager.getInstance().reloadChats(account);
				AccountManager.getAccount(account).contactsChanged();
				openInvitation(room.key, true);
				return false;
			}
			case 20: { // joined a room
				// The room key is the fifth element when there is one, else the second. The name
				// comes from the latest room search, else it is the key itself.
				final String key = (String)(v.size() > 4 ? v.elementAt(4) : v.elementAt(1));
				final Room room = new Room();
				room.setKey(key);
				room.setName(roomName(key));
				dm.saveRoom(room);
				joined.put(key, room);
				if (uniqueAlias == null) uniqueAlias = joinAlias;
				ChatManager.getInstance().openRoom(key, account, 0);
				return false;
			}
			case 3: // left a room: CL answered (exit message, room, exit flag) or, unasked, UL (room, exit flag)
			case 21: {
				// With more than three elements the answer has the CL layout, with the room third.
				// Otherwise it has the UL layout, with the room second.
				final String key = (String)v.elementAt(v.size() > 3 ? 2 : 1);
				joined.remove(key);
				dm.removeRoom(key);
				ChatManager.getInstance().closeRoom(account, key);
				return false;
			}
			case 32: // search hits, at most searchLimit of them
				// Hits come in pairs after the code and stop at searchLimit, 20 by default. The
				// limit counts across all results of the answer.
				for (int i = 0; i + 1 < v.size() && hits.size() < Settings.getInstance().getInt(account, "searchLimit", 20); i += 2) {
					final Message hit = (Message)v.elementAt(i + 1);
					if (searchMode == 0) {
						final ContactEntry c = new ContactEntry();
						c.setKey(Listener.decode(hit.getFrom()));
						c.setAlias(hit.getText());
						c.setStatusText(hit.getContent());
						final ContactEntry known = dm.getContact(c.getKey());
						// A found contact takes its online state and status from the roster entry
						// with the same key, else offline (3).
						c.setOnline(known != null && known.isOnline());
						c.setStatus(known != null ? known.getStatus() : 3);
						hits.addElement(c);
					}
					else {
						final Room room = new Room();
						room.setKey(hit.getFrom());
						room.setName(hit.getText());
						room.extra = hit.getContent();
						hits.addElement(room);
					}
				}
				return false;
			case 8: // a refused request: code 8 "<op>" code text, 58 room full, 61 join and 62 search refused
			case 61:
			case 62:
				AccountManager.getAccount(account).setError(parse((String)v.elementAt(2)), (String)v.elementAt(3));
				return false;
			case 58:
				AccountManager.getAccount(account).setError(811, null);
				return false;
			default:
				return false;
		}
	}

	/** Applies one presence list: persons are (entry, changes) pairs, with status fields in the same order. */
	private void presence(final Vector persons, final Vector fields) {
		final DataModel dm = model();
		// Pairs start at index 1: the entry sits at 1+2k, its changes at 2+2k, and its status
		// fields at position k. A reported contact that is not in the model is skipped.
		for (int k = 0; 2 + 2 * k < persons.size(); k++) {
			final ContactEntry reported = (ContactEntry)persons.elementAt(1 + 2 * k);
			final Vector changes = (Vector)persons.elementAt(2 + 2 * k);
			final String[] status = (String[])fields.elementAt(k);
			final ContactEntry c = dm.getContact(reported.getKey());
			if (c == null) continue;
			final boolean wasOnline = c.isOnline();
			int statusCode = c.getStatus();
			for (int j = 0; j < changes.size(); j++) {
				switch (((Integer)changes.elementAt(j)).intValue()) {
					case 0: c.setOnline(reported.isOnline()); break;
					// Status letter D maps to 1, N to 2, and any other letter to 0.
					case 2: statusCode = "D".equals(status[2]) ? 1 : "N".equals(status[2]) ? 2 : 0; break;
					case 3: c.setStatusText(reported.getStatusText()); break;
					case 4: c.setAlias(reported.getDisplayName()); break;
					case 5: c.setClientType(reported.getClientType()); break;
					default: break;
				}
			}
			// An offline contact gets 3. An online one keeps a code below 3, else gets 0, so a
			// contact that comes online without a status change goes from 3 to 0.
			c.setStatus(!c.isOnline() ? 3 : statusCode < 3 ? statusCode : 0);
			// Alerts are raised only once the roster is ready and only on a change from offline to
			// online, so the first presence fetch raises none.
			if (ready && !wasOnline && c.isOnline()) {
				AccountManager.getAccount(account).notifyPresence(c.getKey(),
						c.getDisplayName() + " (" + ResourceStrings.getTypeLabel(account, c.getStatus(), false) + ")");
			}
		}
	}

	private String roomName(final String key) {
		for (int i = 0; i < searchResults.size(); i++) {
			if (searchResults.elementAt(i) instanceof Room && key.equals(((Room)searchResults.elementAt(i)).key)) {
				return ((Room)searchResults.elementAt(i)).name;
			}
		}
		return key;
	}

	/**
	 * A null or non-numeric code gives 0.
	 */
	private static int parse(final String code) {
		try {
			return Integer.parseInt(code);
		}
		catch (Exception ex) {
			return 0;
		}
	}
}
