/*
 * Stand-in for a phone's SMS carrier: MicroEmulator opens "sms://..." URLs through the class
 * org.microemu.cldc.sms.Connection. No message leaves the machine: each text sent is appended,
 * with its address and time, to the outbox file named by the system property "sms.outbox"
 * (default "sms-outbox.txt" in the working directory) and printed on the console.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        Text t = new Text();
        t.address = url;
        return t;
    }

    public void send(Message message) throws IOException {
        if (url == null) {
            throw new IOException("connection closed");
        }
        Text t = (Text) message;
        String address = t.address;
        if (address == null || !address.startsWith("sms://") || address.length() <= 6) {
            throw new IllegalArgumentException("bad address " + address);
        }
        String text = t.text;
        String line = new Date() + "\tto " + address.substring(6) + "\t" + (text == null ? "" : text);
        synchronized (Connection.class) {
            Writer w = new FileWriter(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
            try {
                w.write(line + System.getProperty("line.separator"));
            } finally {
                w.close();
            }
        }
        System.out.println("SMS " + line);
    }

    public void close() {
        url = null;
    }

    static final class Text implements TextMessage {
        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
