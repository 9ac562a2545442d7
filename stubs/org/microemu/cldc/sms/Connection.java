/*
 * Stand-in for a phone's JSR-120 "sms://" connection, which no package registry serves.
 * MicroEmulator's Connector.open("sms://<number>") finds it by its name
 * (org.microemu.cldc.<protocol>.Connection) and opens it through ConnectionImplementation.
 * A sent text message goes to Outbox (number and text); nothing goes out to a network.
 * The billing side answers unpaid: receive() never gets a message, so no registration key ever
 * comes back.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection c = new Connection();
        c.address = name.substring("sms://".length());
        return c;
    }

    /**
     * Ignores the type and always gives a text message, where JSR-120 also makes binary ones and
     * rejects unknown types.
     */
    public Message newMessage(String type) {
        return new Text(address);
    }

    public void send(Message message) throws IOException {
        Outbox.record(message.getAddress(), ((TextMessage) message).getPayloadText());
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming message");
    }

    public void close() {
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
