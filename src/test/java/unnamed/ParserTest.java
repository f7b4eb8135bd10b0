/*
 * Feeds MessageParser.decodeBatch with canned server answers paired with the requests that
 * produced them, then checks the results it stores. decode builds a RequestState from request tag
 * and payload pairs, sets the answer body and decodes it. Each result is a Vector whose first
 * element is an Integer code set by the parser, followed by the decoded fields. Answers in a body
 * are separated by " & ", and an answer's tag ends with the same digit as its request's tag. A
 * poll can bring back more answers than there were requests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** MessageParser.decodeBatch on the answers of the server stand-in, as AccountSession sends and reads them. */
public class ParserTest {
    /** tagsAndPayloads: request tag, payload, request tag, payload, ... */
    static RequestState decode(String body, Object... tagsAndPayloads) {
        RequestState r = new RequestState(1);
        for (int i = 0; i < tagsAndPayloads.length; i += 2) {
            // The third argument of add is left null for every request here.
            r.add((String) tagsAndPayloads[i], tagsAndPayloads[i + 1], null);
        }
        r.setBody(body);
        new MessageParser().decodeBatch(r);
        return r;
    }

    static Vector result(RequestState r, int i) {
        return (Vector) r.getResult(i);
    }

    static int code(RequestState r, int i) {
        return ((Integer) result(r, i).elementAt(0)).intValue();
    }

    @Test
    public void loginAndContactLists() {
        RequestState r = decode("WV12RL1 SI=5f3a", "WV12LR1 UN=bob PW=\"bob1\"", new Object[] {"bob", "bob"});
        assertEquals(0, code(r, 0));
        assertEquals("5f3a", result(r, 0).elementAt(1));
        // A refusal status on login gives a different code from the success above, and no session
        // id.
        r = decode("WV12ST1 ST=(902,\"Wrong user or password\")", "WV12LR1 UN=bob PW=\"x\"", new Object[] {"bob", "bob"});
        assertEquals(7, code(r, 0));

        // the session's roster batch: members of a list, then the presence of all
        r = decode("WV12LG2 CL=(friends,work) DL=friends", "WV12GL2 ", null);
        assertEquals(11, code(r, 0));
        // Inside quoted values a doubled quote stands for one quote, as the NM value shows. Two
        // requests in one body give two results, in request order.
        r = decode("WV12ML3 CP=((NM,\"My \"\"Friends\"\"\")) UN=((\"Bob\",wv:bob),(\"Carol\",wv:carol)) & "
                + "WV12PN4 PR=((wv:bob,((OS,T,T),(ST,T,\"D;busy\"))),(wv:carol,((OS,T,F))))",
                "WV12GM3 CL=friends", new Object[] {new Integer(1), "friends"}, "WV12PQ4 ", null);
        assertEquals(2, r.getResultCount());
        Vector members = result(r, 0);
        assertEquals(17, code(r, 0));
        assertEquals("friends", members.elementAt(1));
        assertEquals("My \"Friends\"", ((Hashtable) members.elementAt(2)).get("NM"));
        // Members come back as a flat array of key and name pairs, in the reverse of the body's
        // order.
        assertArrayEquals(new String[] {"carol", "Carol", "bob", "Bob"}, (String[]) members.elementAt(3));
        Vector persons = (Vector) result(r, 1).elementAt(1);
        Vector fields = (Vector) result(r, 1).elementAt(2);
        assertEquals(14, code(r, 1));
        ContactEntry bob = (ContactEntry) persons.elementAt(1);
        assertEquals("bob", bob.getKey());
        assertTrue(bob.isOnline());
        assertEquals("busy", bob.getStatusText());
        // Bob's ST value "D;busy" is split at the semicolon: the text after it becomes his status
        // text, and "D" stays in his field array.
        assertEquals("D", ((String[]) fields.elementAt(0))[2]);
        assertFalse(((ContactEntry) persons.elementAt(3)).isOnline());
    }

    /** A poll answers with everything queued: more responses than requests, each with its own result. */
    @Test
    public void pollWithMessagesInvitationAndPresence() {
        // One poll request is answered by four answers, all with tag digit 0, and each becomes its
        // own result.
        RequestState r = decode("WV12NM0 SE=wv:alice MC=\"say \"\"hi\"\" & go\" DT=1700000000000 & "
                + "WV12NM0 SG=lobby MC=\"carol: hey\" DT=1700000000001 & WV12IU0 II=inv1 IT=GR SE=wv:carol GI=music & "
                + "WV12PN0 PR=((wv:alice,((OS,T,F))))", "WV12PO6 ", null);
        assertEquals(4, r.getResultCount());
        Message direct = (Message) ((Vector) result(r, 0).elementAt(1)).elementAt(1);
        assertEquals(12, code(r, 0));
        // Element 2 records which field carried the sender, SE for a direct message or SG for a
        // room message.
        assertEquals("SE", result(r, 0).elementAt(2));
        assertEquals("alice", direct.getFrom());
        assertTrue(direct.isIncoming());
        assertEquals("say \"hi\" & go", direct.getText());
        Message room = (Message) ((Vector) result(r, 1).elementAt(1)).elementAt(1);
        assertEquals("SG", result(r, 1).elementAt(2));
        assertEquals("lobby", room.getFrom());
        assertEquals("carol: hey", room.getText());
        Vector invitation = result(r, 2);
        assertEquals(15, code(r, 2));
        assertEquals("carol", invitation.elementAt(1));
        assertEquals("inv1", invitation.elementAt(2));
        assertEquals("music", invitation.elementAt(3));
        assertTrue(invitation.elementAt(4) instanceof Room);
        assertEquals(14, code(r, 3));
        // An empty body leaves the request without a result.
        assertNull(decode("", "WV12PO7 ", null).getResult(0));
    }

    /** Paired answers of one batch, and the refusals the session turns into errors. */
    @Test
    public void answersAndRefusals() {
        RequestState r = decode("WV12MS5 ST=200 & WV12MS6 ST=(404,\"Unknown recipient\") & WV12AK7 KA=120",
                "WV12SM5 RC=bob MC=\"a\"", null, "WV12SM6 RC=zed MC=\"b\"", null, "WV12KA7 ", null);
        // A delivery with status 200 and a keep-alive give different codes; the refused send keeps
        // its status and text at elements 1 and 2.
        assertEquals(10, code(r, 0));
        assertEquals("200", result(r, 0).elementAt(1));
        assertEquals("404", result(r, 1).elementAt(1));
        assertEquals("Unknown recipient", result(r, 1).elementAt(2));
        assertEquals(1, code(r, 2));
        assertEquals("120", result(r, 2).elementAt(1));

        r = decode("WV12SY8 SQ=((lobby,F,\"The Lobby\",(),\"Talk\"),(music,F,\"Music\",(),\"Songs\"))", "WV12SR8 SM=R SV=\"\"", null);
        assertEquals(32, code(r, 0));
        // Each search hit becomes a Message: the key as sender, the name as text and the
        // description as content. An answer with no hits gives an empty result.
        Message hit = (Message) result(r, 0).elementAt(3);
        assertEquals("music", hit.getFrom());
        assertEquals("Music", hit.getText());
        assertEquals("Songs", hit.getContent());
        assertTrue(result(decode("WV12SY8 ", "WV12SR8 SM=U SV=\"zz\"", null), 0).isEmpty());

        Object[] join = {"lobby", "lobby", Boolean.FALSE};
        r = decode("WV12GJ9 JU=(alice,bob)", "WV12JG9 GI=lobby AL=\"al\"", join);
        assertEquals(20, code(r, 0));
        // A refused join puts the status and text at elements 2 and 3, unlike the send refusal
        // above.
        r = decode("WV12ST9 ST=(404,\"Unknown room\")", "WV12JG9 GI=lobby AL=\"al\"", join);
        assertEquals(61, code(r, 0));
        assertEquals("404", result(r, 0).elementAt(2));
        assertEquals("Unknown room", result(r, 0).elementAt(3));
        r = decode("WV12DI3 ST=(604,\"Session expired\")", "WV12GL3 ", null);
        assertEquals(9, code(r, 0));
    }
}
