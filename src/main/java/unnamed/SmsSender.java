package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Handler to send a user defined message as SMS message.
 * <p/>
 * This is send in a separate thread.
 */
final class SmsSender extends Thread {


    /**
     * address is used both to open the connection and as the message target, so it must be a
     * complete messaging URL.
     */
    private final String address;
    private final String text;

    /**
     * Constructor.
     *
     * @param address Target address
     * @param text    SMS Text
     */
    SmsSender(String address, String text) {
        this.address = address;
        this.text = text;
    }

    /**
     * Send SMS.
     */
    public final synchronized void run() {

        // A failure is logged; the caller gets no result. The connection is closed either way.
        MessageConnection msgConn = null;
        try {

            msgConn = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) msgConn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(address);
            message.setPayloadText(text);
            // Send
            msgConn.send(message);
            msgConn.close();

            Logger.log("SMS has been send to " + address, 3);
        }
        catch (Throwable t) {
            Logger.logError(this, t, "SMS not sent to " + address);
            try {
                if (msgConn != null) {
                    msgConn.close();
                }
            }
            catch (Throwable ignore) {
            }
        }
    }


}
