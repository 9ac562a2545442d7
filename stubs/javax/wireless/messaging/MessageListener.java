/*
 * Replacement for the JSR-120 (Wireless Messaging API) interface, which no package registry serves.
 * Only the members that the game calls.
 */
package javax.wireless.messaging;

public interface MessageListener {
    void notifyIncomingMessage(MessageConnection connection);
}
