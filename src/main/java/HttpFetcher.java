/*
 * Downloads a URL body on a background thread while the caller blocks for at most timeoutMs. The
 * private constructor holds lock while it starts the worker and waits, so the worker's notifyAll
 * can only run once wait has released the monitor. The worker stores the bytes in data, adds their
 * count to GameState.trafficBytes and wakes the caller; on error it sets data to null and wakes
 * the caller too. fetch returns the raw bytes and fetchLines splits them into strings, and both
 * return null when there is no data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher {
    /**
     * Incremented once per received byte through incrementCounter.
     */
    private int bytesRead = 0;
    public byte[] data = null;
    public Object lock = new Object();

    private HttpFetcher(final String address, int timeoutMs)
            throws InterruptedException {
        synchronized (lock) {
            // The instance initializer copies the address and the enclosing fetcher into the
            // thread's fields.
            new Thread() {
                private String url;
                private HttpFetcher fetcher;
                private HttpConnection connection;
                private InputStream input;
                private ByteArrayOutputStream buffer;

                {
                    this.url = address;
                    this.fetcher = HttpFetcher.this;
                }

                public final void run() {
                    try {
                        connection = (HttpConnection) Connector.open(url);
                        input = connection.openInputStream();
                        buffer = new ByteArrayOutputStream();
                        int b;
                        while ((b = input.read()) != -1) {
                            buffer.write(b);
                            HttpFetcher.incrementCounter(fetcher);
                        }
                        // data is set only after the whole body has arrived, so a caller that
                        // timed out sees the initial null.
                        this.fetcher.data = buffer.toByteArray();
                        input.close();
                        connection.close();
                        GameState.trafficBytes += buffer.size();
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Errors close what is open and notify too, so the caller gets null at
                        // once.
                        fetcher.data = null;
                        try {
                            if (input != null) input.close();
                            if (connection != null) connection.close();
                        } catch (Exception closeEx) {
                            closeEx.printStackTrace();
                        }
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                    connection = null;
                    input = null;
                    buffer = null;
                }
            }.start();
            // Returns on notify or after timeoutMs, and a timeout of 0 waits without limit. After
            // a timeout the worker keeps running, but download has already returned.
            lock.wait(timeoutMs);
        }
    }

    private static byte[] download(String url, int timeoutMs) {
        try {
            // The constructor blocks until the fetch ends or times out; an InterruptedException is
            // caught below and yields null.
            HttpFetcher fetcher = new HttpFetcher(url, timeoutMs);
            return fetcher.data;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static byte[] fetch(String url, int timeoutMs) {
        byte[] result = download(url, timeoutMs);
        // An empty body is treated the same as a failure.
        if (result == null || result.length == 0) return null;
        return result;
    }

    public static String[] fetchLines(String url, int timeoutMs) {
        byte[] result = download(url, timeoutMs);
        if (result == null || result.length == 0) return null;

        String raw = "";
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(result);
            DataInputStream dis = new DataInputStream(bais);
            String decoded = "";
            // Body is read as UTF-16 chars; the first char is skipped
            for (int i = dis.available() / 2; i > 0; --i) {
                decoded = new StringBuffer().append(decoded).append(
                    dis.readChar()).toString();
            }
            dis.close();
            bais.close();
            if (decoded.length() > 0) {
                raw = decoded.substring(1);
            } else {
                // A one-byte body decodes to no chars and gives null.
                raw = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If decoding threw, raw stays the empty string and the result is an empty array.
        if (raw == null) return null;

        StringBuffer remaining = new StringBuffer(raw);
        int lineCount = -1;
        int pos = -1;
        // This counts the line feeds, and one array slot is made per feed. For example,
        // "ab\r\ncd\r\n" gives {"ab", "cd"}.
        while ((pos = remaining.toString().indexOf("\n", pos + 1)) != -1) {
            lineCount++;
        }
        // Text after the last line feed gets no slot, so it is not returned.
        lineCount++;

        String[] lines = new String[lineCount];
        int idx = -1;
        // Each pass cuts the front line, including its feed, off remaining.
        while ((pos = remaining.toString().indexOf("\n")) != -1) {
            idx++;
            // Drops the character before each line feed; a feed at the start gives an empty line
            StringBuffer line = new StringBuffer(
                remaining.toString().substring(0, pos > 0 ? pos - 1 : 0));
            remaining.delete(0, pos + 1);
            lines[idx] = line.toString();
        }
        return lines;
    }

    public static int incrementCounter(HttpFetcher fetcher) {
        // Post-increment returns the count before this byte.
        return fetcher.bytesRead++;
    }
}
