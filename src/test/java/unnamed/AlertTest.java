/*
 * Exercises AlertManager's presence, chat and error alerts, plus alerts posted directly, and
 * checks each by its title, text and soft-key labels. Other clients are played by HTTP requests to
 * the port named in the ServerPort setting. Every test starts on account 0's list with pending
 * alerts closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static unnamed.ResourceStrings.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Scanner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** AlertManager's presence, chat and error alerts, queued per account and shown one at a time. */
public class AlertTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void home() throws Exception {
        toList();
    }

    /** Account 0's contact list, as Emulator.home(), with the alerts it raises closed. */
    static void toList() throws Exception {
        // Waits up to 5000 ms for MainCanvas.animating to clear before the list is shown and
        // alerts are closed.
        Emulator.waitFor("the slide to end", 5000, () -> !MainCanvas.animating);
        ChatTest.show(0, list(0));
        Emulator.closeAlerts();
    }

    static ContactListView list(int acc) {
        return ContactListView.getInstance(acc);
    }

    static Event top() {
        return MainCanvas.getInstance().getCurrentScreen();
    }

    /** A soft key works once its bar was painted. */
    static void press(int key) throws InterruptedException {
        Emulator.paint();
        Emulator.keys(key);
    }

    /** The shown alert as "title|text|left key|right key". */
    static String alert() {
        // Relies on the alert layout: child 0 is the title TextItem, and child 1 holds the text
        // TextItem as its first child. A missing left action gives an empty field, so an alert
        // with only a right key reads as "title|text||right".
        UiComponent[] children = top().root.getChildren();
        SoftKeyBar keys = top().softKeys;
        return ((TextItem) children[0]).getText() + "|" + ((TextItem) children[1].getChildren()[0]).getText() + "|"
                + (keys.leftAction == null ? "" : keys.leftAction.getLabel()) + "|" + keys.rightAction.getLabel();
    }

    static String text(int id) {
        return ResourceStrings.get(0, id);
    }

    static String ignoreView() {
        return "|" + text(IGNORE_LABEL) + "|" + text(VIEW_LABEL);
    }

    static void waitForAlert(String what) throws InterruptedException {
        Emulator.waitFor(what, 8000, () -> top() instanceof AlertEvent);
    }

    /** One HTTP transaction with the server stand-in, as another client sends it. */
    static String server(String sid, String body) throws Exception {
        // Posts the body to path "/" plus sid; an empty sid, as used for the login, posts to "/".
        // The \A delimiter reads the whole response as one token.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + Settings.getInstance().getString("ServerPort", null) + "/" + sid).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void aContactComingOnlineRaisesThePresenceAlertAndAChatAlertWaitsItsTurn() throws Exception {
        // Logging dave in brings him online in alice's list. The session id that follows "SI=" in
        // the reply is kept for dave's later requests.
        String dave = server("", "WV12LR1 UN=dave PW=dave1").replaceAll(".*SI=", "").trim();
        try {
            waitForAlert("presence alert");
            assertEquals(text(PRESENCE_ALERT_TITLE) + "|Dave\nDave (" + getTypeLabel(0, 0, false) + ")" + ignoreView(), alert());
            // This message arrives while the presence alert is up, so it is kept on the account as
            // a pending chat alert and does not replace the presence alert.
            server(dave, "WV12SM2 RC=alice MC=\"ping\"");
            Emulator.waitFor("chat alert kept", 5000, () -> AccountManager.getAccount(0).getChatAlert() != null);
            assertTrue("the presence alert stays", alert().startsWith(text(PRESENCE_ALERT_TITLE)));
            press(-6); // Ignore
            assertEquals(text(CHAT_ALERT_TITLE) + "|dave" + text(CHAT_ALERT_TEXT) + ignoreView(), alert());
            press(-6);
            assertSame(list(0), top());
        } finally {
            // Logging dave out in finally keeps him offline for later tests, even when an
            // assertion fails.
            server(dave, "WV12LO3"); // dave is in alice's list only
        }
    }

    @Test
    public void aRefusedRequestShowsTheErrorAlertWithTheServersCode() throws Exception {
        // Joining an unknown room is refused by the server with code 404, which comes back as the
        // error alert.
        AccountManager.getSession(0).joinRoom("nowhere", "al");
        waitForAlert("error alert");
        assertEquals(text(ERROR_TITLE) + "|Unknown room\n(code: 404)||" + text(CLOSE_LABEL), alert());
        press(-7);
        assertSame(list(0), top());
        // Closing the error alert resets the account's error code to -1.
        assertEquals(-1, AccountManager.getAccount(0).getErrorCode());
    }

    static void post(int acc, String title) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("title", title);
        data.put("text", title + " text");
        // Posts for the given account with options 32 and true. The alert's title and text are
        // taken from the table.
        AlertManager.getInstance().postAlertWithOptions(acc, 32, true, data);
    }

    @Test
    public void alertsOfAnAccountAreQueuedAndShownOneAtATimeTheNewestFirst() throws Exception {
        post(0, "one");
        post(0, "two");
        post(0, "three");
        // "one" shows at once because nothing else is up, while "two" and "three" wait in the
        // queue. The newer, "three", shows next, and "two" shows last.
        for (String next : new String[] {"one", "three", "two"}) {
            assertTrue(alert().startsWith(next + "|" + next + " text||"));
            press(-7);
        }
        assertSame(list(0), top());
    }

    @Test
    public void alertsHeldBackOnTheWaitingScreenShowOnceItIsLeft() throws Exception {
        Screen wait = AccountManager.getInstance().getWaitScreen(0);
        AccountManager.show(0, wait, 0);
        // While the waiting screen is current, the posted alert is held back instead of shown.
        post(0, "held");
        assertSame(wait, top());
        press(-7); // Back
        waitForAlert("the held alert");
        assertTrue(alert().startsWith("held|"));
        press(-7);
        assertSame(list(0), top());
    }
}
