/*
 * Stand-in for the JSR-120 interface javax.wireless.messaging.TextMessage. Only the members the
 * program calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
