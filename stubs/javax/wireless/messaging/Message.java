/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.Message,
 * which no registry serves. Only the members the program calls.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
