import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Display;

/**
 * The Bluetooth link of the two-player game: host() serves the btspp service serviceUuid and
 * waits for one player, join() finds that service and connects to it. Both give one channel.
 */
public final class BtSession {
    public String serviceUuid = "";
    public String friendlyName = "";
    private LocalDevice localDevice;

    /**
     * Throws when the device has no usable Bluetooth stack.
     */
    public BtSession(Display display) throws IOException {
        localDevice = LocalDevice.getLocalDevice();
    }

    /**
     * Blocks until a client connects. On any failure the returned array holds null.
     */
    public StreamChannel[] host() {
        StreamChannel[] channels = new StreamChannel[1];
        try {
            // General discoverability lets the other device's selectService find this service.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                    "btspp://localhost:" + serviceUuid + ";name=" + friendlyName);
            StreamConnection conn = notifier.acceptAndOpen();
            // The notifier is closed after the first client, so only one player can join.
            notifier.close();
            channels[0] = new StreamChannel(conn, serviceUuid, friendlyName);
        } catch (Exception e) {
            e.printStackTrace();
            channels[0] = null;
        }
        return channels;
    }

    /**
     * Searches for the service up to attempts times and connects to the first one found.
     */
    public StreamChannel[] join(int attempts) throws IOException {
        DiscoveryAgent agent = localDevice.getDiscoveryAgent();
        String url = null;
        for (int i = 0; i < attempts && url == null; i++) {
            // The UUID is read as a full 128-bit hex string, not a short one. The link asks for no
            // authentication or encryption and does not have to be the master.
            url = agent.selectService(new UUID(serviceUuid, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
        if (url == null) {
            throw new IOException(GameState.noGamesFoundText);
        }
        StreamChannel[] channels = new StreamChannel[1];
        channels[0] = new StreamChannel(url, serviceUuid, friendlyName);
        return channels;
    }
}
