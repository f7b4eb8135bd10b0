/*
 * Stand-in for the JSR-120 interface javax.wireless.messaging.MessageConnection. Only the members
 * the program calls; org.microemu.cldc.sms.Connection implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
