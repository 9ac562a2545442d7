/*
 * Shows incoming text messages as alerts and sends outgoing ones. Listener callbacks record the
 * connection, raise a pending count and wake run, which holds the object's monitor for its whole
 * loop and releases it only inside wait. For each pending message, run receives one message, shows
 * a text payload in a modal alert titled with the sender, then pauses up to ten seconds. sendSms
 * opens a new sms connection, sends one text message, closes the connection and records any
 * failure in sendFailed.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsHandler implements Runnable, MessageListener {
    private boolean stopped = false;
    /**
     * Static, so the count is shared by every instance.
     */
    private static int pendingCount = 0;
    private static MessageConnection connection;
    /** The connection the last incoming message was signalled on; run receives from it. */
    private MessageConnection incoming;
    public static boolean sendFailed = false;

    public SmsHandler() {
        sendFailed = false;
    }

    public final void notifyIncomingMessage(MessageConnection conn) {
        synchronized (this) {
            // Only the latest connection is kept; several notifications before run wakes are all
            // received from it.
            incoming = conn;
            pendingCount++;
            // Wakes run from either its idle wait or its ten-second pause, ending the pause early.
            notify();
        }
    }

    public final void run() {
        synchronized (this) {
            while (!stopped) {
                if (pendingCount > 0) {
                    pendingCount--;
                    Message msg = null;
                    try {
                        // receive blocks while the monitor is held, so new notifications wait
                        // until it returns.
                        msg = incoming.receive();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // A null message from a failed receive, or a non-text message, is skipped;
                    // later notifications are still read.
                    if (!(msg instanceof TextMessage)) continue;
                    TextMessage textMsg = (TextMessage) msg;
                    String text = textMsg.getPayloadText();
                    String sender = textMsg.getAddress();
                    if (text != null) {
                        Alert dialog = new Alert(sender, text, null, null);
                        dialog.setTimeout(Alert.FOREVER);
                        GameState.display.setCurrent(dialog);
                        try {
                            wait(10000);
                        } catch (InterruptedException ex) {
                            // The same flag is set on interruption here as on a failed send.
                            sendFailed = true;
                            ex.printStackTrace();
                        }
                    }
                } else {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        sendFailed = true;
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public static void sendSms(String destination, String message) {
        sendFailed = false;
        try {
            // A leftover connection is closed before a new one is opened.
            if (connection != null) {
                connection.close();
                connection = null;
            }
            connection = (MessageConnection) Connector.open(
                "sms://" + destination);
            TextMessage msg = (TextMessage)
                connection.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(message);
            connection.send(msg);
            connection.close();
            connection = null;
        } catch (Exception ex) {
            sendFailed = true;
            ex.printStackTrace();
            try {
                if (connection != null) connection.close();
            } catch (IOException closeEx) {
                closeEx.printStackTrace();
            }
            connection = null;
        }
    }
}
