/*
 * Wraps a stream connection, either one passed in or one opened from a URL through Connector, and
 * exchanges length-prefixed strings over it. Each string is written as four little-endian length
 * bytes followed by its bytes in the platform default encoding. readString reads the prefix, then
 * exactly that many bytes in chunks of at most 4096, and decodes them the same way. close shuts
 * both streams and the connection, ignoring errors, and isClosed reports whether the connection
 * reference has been cleared.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class StreamChannel {
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private String url = "";

    public StreamChannel(StreamConnection conn, String serviceUuid, String friendlyName)
            throws IOException {
        connection = conn;
        openStreams();
    }

    public StreamChannel(String url, String serviceUuid, String friendlyName)
            throws IOException {
        this.url = url;
        connect();
    }

    private void connect() throws IOException {
        connection = (StreamConnection) Connector.open(url);
        openStreams();
    }

    private void openStreams() throws IOException {
        input = connection.openInputStream();
        output = connection.openOutputStream();
    }

    public final synchronized void close() {
        try { output.close(); } catch (IOException ex) {}
        try { input.close(); } catch (IOException ex) {}
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException ex) {}
    }

    public final void writeString(String s) throws IOException {
        // The prefix counts encoded bytes, not chars.
        byte[] data = s.getBytes();
        writeLength(data.length);
        output.write(data);
        output.flush();
    }

    public final String readString() throws IOException {
        int len = readLength();
        // A prefix whose top byte is 0x80 or more reads as negative.
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        // Example: length 10000 reads 4096, 4096 and then 1808 bytes; length 0 skips the loop and
        // returns an empty string.
        byte[] chunk = new byte[Math.min(len, 4096)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            readFully(chunk, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return new String(buffer.toByteArray());
    }

    // Little-endian 32-bit length prefix
    private void writeLength(int len) throws IOException {
        // Example: 300 is written as 44, 1, 0, 0.
        output.write(len & 0xFF);
        output.write((len >> 8) & 0xFF);
        output.write((len >> 16) & 0xFF);
        output.write((len >> 24) & 0xFF);
    }

    private int readLength() throws IOException {
        int b1 = input.read();
        int b2 = input.read();
        int b3 = input.read();
        int b4 = input.read();
        // read returns -1 at end of stream, and OR-ing any -1 in makes the result negative.
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new IOException("Unexpected end of stream");
        }
        return b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);
    }

    public final boolean isClosed() {
        if (connection == null) return true;
        return false;
    }

    private void readFully(byte[] buf, int remaining) throws IOException {
        int offset = 0;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop continues until all n have
            // arrived.
            int len = input.read(buf, offset, remaining);
            if (len < 0) {
                throw new IOException("Unexpected end of stream");
            }
            remaining -= len;
            offset += len;
        }
    }
}
