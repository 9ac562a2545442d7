/*
 * Stand-in for the phone network behind the "sms://" stand-in (Connection): the local outbox of
 * sent text messages and the billing side. Each sent message is kept in `sent` as
 * {number, text}, printed as one "SMS to <number>: <text>" line, and appended as a
 * "<number>\t<text>" line (UTF-8) to the file named by the system property "sms.outbox", if set.
 * The billing side answers unpaid: it never queues a reply, so no registration key comes back.
 * Only a test's own deliver call puts a message in the incoming queue.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

public final class Outbox {
    /** The sent messages in order, each {number, text}. */
    public static final Vector sent = new Vector();
    private static final Vector incoming = new Vector();

    private Outbox() {
    }

    static synchronized void record(String number, String text) {
        sent.addElement(new String[]{number, text});
        System.out.println("SMS to " + number + ": " + text);
        String file = System.getProperty("sms.outbox");
        if (file != null && file.length() > 0) {
            try {
                Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                try {
                    w.write(number + "\t" + text + "\n");
                } finally {
                    w.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** A test's own call: queues an incoming message from `number`. */
    public static synchronized void deliver(String number, String text) {
        incoming.addElement(new String[]{number, text});
    }

    static synchronized String[] takeIncoming() {
        if (incoming.isEmpty()) {
            return null;
        }
        String[] m = (String[]) incoming.elementAt(0);
        incoming.removeElementAt(0);
        return m;
    }
}
