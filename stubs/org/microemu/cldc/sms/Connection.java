/*
 * Stand-in for a phone's JSR-120 "sms://" connection, which no package registry serves.
 * MicroEmulator's Connector.open("sms://<number>") finds it by its name
 * (org.microemu.cldc.<protocol>.Connection) and opens it through ConnectionImplementation.
 * A sent text message goes to Outbox (number and text); nothing goes out to a network.
 * The billing side answers unpaid: receive() returns only what a test's own Outbox.deliver call
 * queued, so no registration key ever comes back.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String address;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms URL: " + name);
        }
        Connection c = new Connection();
        c.address = name.substring("sms://".length());
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text(address);
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        Outbox.record(message.getAddress(), ((TextMessage) message).getPayloadText());
    }

    public Message receive() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String[] in = Outbox.takeIncoming();
        if (in == null) {
            throw new IOException("no incoming message");
        }
        Text t = new Text(in[0]);
        t.setPayloadText(in[1]);
        return t;
    }

    public void close() {
        closed = true;
    }

    static final class Text implements TextMessage {
        private final String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
