/*
 * Stand-in for the phone network behind the "sms://" stand-in (Connection): the local outbox of
 * sent text messages and the billing side. Each sent message is kept in `sent` as
 * {number, text} and printed as one "SMS to <number>: <text>" line.
 * The billing side answers unpaid: it never replies, so no registration key comes back.
 */
package org.microemu.cldc.sms;

import java.util.Vector;

public final class Outbox {
    /** The sent messages in order, each {number, text}. */
    public static final Vector sent = new Vector();

    private Outbox() {
    }

    static synchronized void record(String number, String text) {
        sent.addElement(new String[]{number, text});
        System.out.println("SMS to " + number + ": " + text);
    }
}
