/*
 * Checks the two accounts' sessions against the server on loopback: login, groups, presence,
 * messages and status, recovery after a lost session, a refused login, and the push channel. Tests
 * drive the sessions and the server directly and read results from the accounts' data models,
 * waiting with timeouts because updates arrive asynchronously. Settings changed for a test, such
 * as RetryDelay and account 1's password, are restored in finally blocks. home() puts both
 * accounts back on their contact lists after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The accounts' sessions against the server stand-in on loopback. */
public class SessionTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @After
    public void home() throws Exception {
        for (int acc = 1; acc >= 0; acc--) {
            Emulator.closeAlerts();
            ChatTest.show(acc, ContactListView.getInstance(acc));
            Emulator.closeAlerts();
        }
    }

    static AccountSession session(int acc) {
        return AccountManager.getSession(acc);
    }

    @Test
    public void eachAccountLogsInAndSeesTheOtherOnlineInItsGroupAndMessagesAndStatusArrive() throws Exception {
        // Both sessions must be ready before the model's roster and groups are read.
        Emulator.waitFor("both logged in", 10000, () -> session(0).isReady() && session(1).isReady());
        DataModel alice = AccountManager.getAccount(0).getModel();
        ContactEntry bob = alice.getContact("bob");
        assertTrue(bob.getAddresses().contains("friends"));
        Vector<String> groups = new Vector<>();
        for (Object g : alice.getGroups()) {
            groups.add(((Group) g).getName());
        }
        // Group names come out in the model's order, Friends then Work.
        assertEquals("[Friends, Work]", groups.toString());
        Emulator.waitFor("bob online", 5000, () -> bob.isOnline() && bob.getStatus() == 0);
        assertEquals(3, alice.getContact("carol").getStatus());

        // nanoTime makes the text unique, so the awaited last message cannot be an older one.
        String text = "over the wire " + System.nanoTime();
        session(1).sendMessage("alice", text);
        Emulator.waitFor("the message at alice", 5000, () -> alice.getConversation("bob") != null
                && text.equals(((Message) alice.getConversation("bob").getMessages().lastElement()).getText()));
        assertTrue(((Message) alice.getConversation("bob").getMessages().lastElement()).isIncoming());

        // A status change pairs a code with a text: bob goes to 1 with at lunch, then back to 0
        // with an empty text.
        session(1).setStatus(1, "at lunch");
        Emulator.waitFor("bob away", 5000, () -> bob.getStatus() == 1 && "at lunch".equals(bob.getStatusText()));
        session(1).setStatus(0, "");
        Emulator.waitFor("bob available", 5000, () -> bob.getStatus() == 0);
    }

    @Test
    public void aLostSessionLogsInAgainButARefusedLoginShowsItsErrorAndIsNotRepeated() throws Exception {
        AccountSession bob = session(1);
        Account account = AccountManager.getAccount(1);
        // A short retry delay makes the automatic login again land within the 10-second wait.
        Emulator.setting("RetryDelay", "1");
        try {
            // bob's user logs in elsewhere, so the server drops the app's session; a push notice makes it poll
            RequestState elsewhere = new RequestState(1);
            elsewhere.add("WV12LR1 UN=bob PW=\"bob1\"", new Object[] {"bob", "bob"}, null);
            Poller.exchange(elsewhere, null);
            // An empty update for account 1 stands for the push notice that makes the session
            // poll.
            bob.onUpdate(new RequestState(1));
            Emulator.waitFor("session lost", 5000, () -> !bob.isConnected());
            Emulator.waitFor("logged in again", 10000, () -> bob.isConnected() && bob.isReady());

            // With the wrong password, a fresh login is refused and the account records error code
            // 902.
            Emulator.setting("1.Password", "wrong");
            bob.logout();
            bob.login();
            Emulator.waitFor("login refused", 5000, () -> account.getErrorCode() == 902);
            // Waiting 2.5 seconds gives a retry time to happen, so staying disconnected shows none
            // follows a refusal.
            Thread.sleep(2500);
            assertFalse("no new login after a refusal", bob.isConnected());
            ChatTest.show(1, ContactListView.getInstance(1));
            Emulator.waitFor("the error alert", 5000, () -> AlertTest.top() instanceof AlertEvent);
            // A left action is present only when the invitation alert comes first.
            if (AlertTest.top().softKeys.leftAction != null) {
                AlertTest.press(-6); // Ignore: bob's invitation from the data file, when no test before answered it
            }
            // The error alert must contain the text for code 902 for account 1.
            assertTrue(AlertTest.alert(), AlertTest.alert().contains(ErrorText.get(902, 1)));
            AlertTest.press(-7);
            // Dismissing the alert resets the account's error code to -1.
            assertEquals(-1, account.getErrorCode());
        } finally {
            Emulator.setting("1.Password", "bob1");
            Emulator.setting("RetryDelay", "30");
        }
        // With the real password back, bob logs in again so later tests find him connected.
        bob.login();
        Emulator.waitFor("bob back", 10000, () -> bob.isConnected() && bob.isReady());
    }

    @Test
    public void thePushChannelsAnswerClearsThePingFlagAndItsNoticeMakesTheSessionPoll() throws Exception {
        NetworkManager network = NetworkManager.getInstance();
        String sid = (String) ChatTest.field(session(1), AccountSession.class, "sessionId"), erin = null;
        String aliceSid = (String) ChatTest.field(session(0), AccountSession.class, "sessionId");
        String serverAddress = "socket://127.0.0.1:" + Settings.getInstance().getString("ServerPort", null);
        network.stopHttpTask(0); // a line on alice's channel would clear the shared flag too
        // Port 0 lets the system pick a free port for the peer that plays the push server.
        try (ServerSocket server = new ServerSocket(0)) {
            network.stopHttpTask(1); // bob's push channel goes to this peer instead of the stand-in
            // Bob's push channel is restarted against this socket with bob's session id.
            network.startHttpTask("socket://127.0.0.1:" + server.getLocalPort(), 1, 1, sid);
            try (Socket peer = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                OutputStream out = peer.getOutputStream();
                // The channel opens with HELO and the session id, then sends PING and sets the
                // shared pinging flag until an answer comes.
                assertEquals("HELO " + sid, in.readLine());
                assertEquals("PING", in.readLine());
                assertTrue("waiting for the answer", Settings.pinging);
                out.write("PONG\r\n".getBytes());
                // The PONG line must clear the flag.
                Emulator.waitFor("the ping answered", 2000, () -> !Settings.pinging);
                String text = "pushed " + System.nanoTime();
                erin = AlertTest.server("", "WV12LR1 UN=erin PW=erin1").replaceAll(".*SI=", "").trim();
                AlertTest.server(erin, "WV12SM2 RC=bob MC=\"" + text + "\""); // waits at the stand-in, which has no push channel of bob's
                DataModel bob = AccountManager.getAccount(1).getModel();
                // A line naming bob's session id is the push notice, and the poll it starts must
                // fetch erin's waiting message.
                out.write(("WVCI 1.2 " + sid + "\r\n").getBytes());
                Emulator.waitFor("the session polled", 5000, () -> bob.getConversation("erin") != null
                        && text.equals(((Message) bob.getConversation("erin").getMessages().lastElement()).getText()));
            }
        } finally {
            if (erin != null) {
                AlertTest.server(erin, "WV12LO3");
            }
            // Both push channels are restarted against the server with the ids read at the start,
            // whether or not the test passed.
            network.stopHttpTask(1);
            network.startHttpTask(serverAddress, 1, 1, sid);
            network.startHttpTask(serverAddress, 0, 0, aliceSid);
        }
    }
}
