/*
 * Drives the chat UI through the emulator to check that a number in a chat message can be sent an
 * SMS. A message holding the number is sent in account 0's chat with bob, and key presses open the
 * text menu and then the SMS form. The result is read back from the file named by the sms.outbox
 * system property, and the home screen is restored after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A number selected in a message, menu 26, a text typed and sent as SMS to that number. */
public class SmsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.home();
    }

    @After
    public void back() throws Exception {
        Emulator.home();
    }

    @Test
    public void aSelectedNumberGetsTheTypedTextAsSms() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        // A fresh empty temp file, so any line found there later comes from this test's send.
        System.setProperty("sms.outbox", outbox.getPath());
        ConversationScreen chat = ChatTest.openChat(0, "bob");
        AccountManager.getSession(0).sendMessage("bob", "call 0171-55512 today");
        Emulator.waitFor("message shown", 3000, () -> ChatTest.lines(chat).lastElement().endsWith("today"));
        ChatTest.press(-2, -5);
        Emulator.waitFor("text menu", 3000, () -> MainCanvas.getInstance().getCurrentScreen() instanceof PopupMenu);
        ChatTest.press(-5);
        Emulator.waitFor("SMS form", 3000, () -> MainCanvas.getInstance().getRootForm() instanceof ActionEvent);
        ActionEvent form = (ActionEvent) MainCanvas.getInstance().getRootForm();
        assertNull("no OK for an empty text", form.softKeys.leftAction);
        // With no OK action set, this key press must leave the same form open.
        ChatTest.press(-6);
        assertSame(form, MainCanvas.getInstance().getRootForm());
        // The typed keys must give the text "hi", which the outbox check below expects.
        ChatTest.type("44 444");
        ChatTest.press(-6);
        Emulator.waitFor("SMS sent", 3000, () -> outbox.length() > 0);
        assertEquals(1, Files.readAllLines(outbox.toPath()).size());
        // The regex drops everything up to the first tab, so only the recipient and the text are
        // compared.
        assertEquals("to 0171-55512\thi", Files.readAllLines(outbox.toPath()).get(0).replaceFirst("^[^\t]*\t", ""));
        assertSame(chat, MainCanvas.getInstance().getRootForm());
    }
}
