/*
 * Runs the game as the Bluetooth host through its real menus while a second emulated stack joins
 * as the guest and checks, line by line, what the host sends. The guest reads each message from
 * its channel, drops the closing ';' and splits the rest into fields with the game's own parser.
 * Field 0 is the message type, and later fields are read as numbers or rejoined for whole-line
 * checks. The steps must keep the host's sending order: map size, cells, host start, guest start,
 * host facing. Only after these does the test exchange turns, steps and a shot, and then close the
 * link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import com.intel.bluetooth.EmulatorTestsHelper;
import org.junit.Test;

/**
 * Two emulated Bluetooth devices in one JVM. The game (device A) hosts through its menus,
 * ResourceLoader and BtSession.host; the guest (device B) is the protocol side on its own stack:
 * BtSession.join, StreamChannel and ResourceLoader's field parsing. The game's state is static, so
 * a second game instance cannot run beside the first.
 */
public class BluetoothHostTest {
    private StreamChannel guest;

    /**
     * Blocks until the guest channel returns a line. The assertion message is the line itself, so
     * a message without its closing ';' shows up in the failure.
     */
    private Vector next() throws Exception {
        Vector fields = new Vector();
        String line = guest.readString();
        assertTrue(line, line.endsWith(";"));
        ResourceLoader.splitFields(line.substring(0, line.length() - 1), fields);
        return fields;
    }

    private int at(Vector fields, int i) {
        return ResourceLoader.readIntField(i, fields);
    }

    /**
     * Rebuilds a message without its ';' for whole-line comparison. For example, the fields 5, 2
     * and 3 give "5:2:3".
     */
    private static String join(Vector fields) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < fields.size(); i++) {
            b.append(i == 0 ? "" : ":").append(fields.elementAt(i));
        }
        return b.toString();
    }

    /**
     * A cell the guest's tank may step into: inside the map, with no wall or spikes tile. When
     * Tower.occupancy exists, its entry for the cell must also be below 0.
     */
    private static boolean free(int col, int row) {
        return col >= 0 && row >= 0 && col < GameState.mapColumns && row < GameState.mapRows
                && GameState.wallLayer.getCell(col, row) == 0 && GameState.spikesLayer.getCell(col, row) == 0
                && (Tower.occupancy == null || Tower.occupancy[col][row] < 0);
    }

    @Test
    public void hostSendsTheMapAndMovesGoBothWays() throws Exception {
        Phone.bluetooth();
        Phone.toMainMenu();
        Phone.choose(0, 0);
        Phone.choose(1, 5);
        assertEquals(GameState.gameModeText, GameState.canvas.menuItems[5]);
        Phone.waitFor("the two-player menu", () -> GameState.resourceLoader != null
                && GameState.display.getCurrent() == GameState.resourceLoader);
        ResourceLoader loader = GameState.resourceLoader;
        String uuid = ResourceLoader.getBtSession(loader).serviceUuid;
        loader.keyPressed(GameState.keyOk); // create a game

        final Object[] joined = new Object[1];
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                BtSession session = new BtSession(null);
                session.serviceUuid = uuid;
                joined[0] = session.join(3)[0];
            } catch (Exception e) {
                joined[0] = e;
            }
        }).join(20000);
        assertTrue(String.valueOf(joined[0]), joined[0] instanceof StreamChannel);
        guest = (StreamChannel) joined[0];

        Vector size = next();
        assertEquals(1, at(size, 0));
        int w = at(size, 1);
        int h = at(size, 2);
        Vector cells = next();
        assertEquals(2, at(cells, 0));
        // Holds the type field plus floor, wall and spikes for each cell. A 6 by 5 map gives 1 + 3
        // * 30 = 91 fields.
        assertEquals(1 + 3 * w * h, cells.size());
        Phone.waitFor("the game", () -> GameState.appState == 2 && GameState.display.getCurrent() == GameState.canvas);
        assertEquals(GameState.mapColumns, w);
        assertEquals(GameState.mapRows, h);
        // Starts at 1, just past the type field, and walks the cells column by column, as the host
        // writes them.
        int index = 1;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                assertEquals(GameState.floorLayer.getCell(x, y), at(cells, index++));
                assertEquals(GameState.wallLayer.getCell(x, y), at(cells, index++));
                assertEquals(GameState.spikesLayer.getCell(x, y), at(cells, index++));
            }
        }
        Block host = GameState.game.playerUnit;
        Block other = GameState.game.opponentUnit;
        Vector hostStart = next();
        assertEquals(4, at(hostStart, 0));
        assertEquals(host.worldX, at(hostStart, 1));
        assertEquals(host.worldY, at(hostStart, 2));
        Vector guestStart = next();
        assertEquals(3, at(guestStart, 0));
        assertEquals(other.worldX, at(guestStart, 1));
        assertEquals(other.worldY, at(guestStart, 2));
        Vector facing = next();
        assertEquals("5:2:0:" + host.direction, join(facing));

        // The guest's turn and step reach the host's second tank (a step into a free cell).
        int dir = 0;
        // Direction codes as mapped here: 0 is one row down, 1 one column left, 2 one row up, 3
        // one column right. The first free cell among 0 to 2 is chosen, otherwise 3.
        while (dir < 3 && !free(other.getCol() + (dir == 3 ? 1 : dir == 1 ? -1 : 0), other.getRow() + (dir == 0 ? 1 : dir == 2 ? -1 : 0))) {
            dir++;
        }
        final int d = dir;
        guest.writeString("5:2:2:" + d + ";");
        Phone.waitFor("the guest's turn", () -> other.direction == d && other.moveState == 0);
        int x0 = other.worldX;
        int y0 = other.worldY;
        guest.writeString("5:2:1:" + d + ";");
        // A finished step moves the tank exactly one 20-pixel cell along one axis.
        Phone.waitFor("the guest's step", () -> other.moveState == 0 && Math.abs(other.worldX - x0) + Math.abs(other.worldY - y0) == 20);

        // The host's turn and shot reach the guest; the shot carries the host's position.
        int facingBefore = host.direction;
        Phone.press(GameState.keyArrowLeft);
        // The turn line is read before waiting, because the host sends it as soon as the key is
        // pressed.
        Vector turn = next();
        Phone.waitFor("the host's turn", () -> host.direction != facingBefore && host.moveState == 0);
        assertEquals("5:2:2:" + host.direction, join(turn));
        GameState.canvas.keyPressed(GameState.keyOk);
        Phone.waitFor("the host's shot", () -> Phone.shotBy(host));
        GameState.canvas.keyReleased(GameState.keyOk);
        assertEquals("5:2:3", join(next()));
        // A shot is followed by the shooter's position and facing, so the other side can place the
        // shot.
        assertEquals("5:2:6:" + host.worldX + ":" + host.worldY + ":" + host.direction, join(next()));
        assertSame(GameState.canvas, GameState.display.getCurrent());

        // The guest leaves: the host's end of the link closes and its game goes on.
        guest.close();
        Phone.waitFor("the host's end closed", () -> ResourceLoader.getChannels(loader)[0].isClosed());
        // The tick count is taken after the link closes. More than 10 further ticks show the
        // host's loop survived the lost guest.
        long tick = GameLoop.tickCounter;
        Phone.press(GameState.keyOk);
        Phone.waitFor("the game going on", () -> GameLoop.tickCounter > tick + 10);
    }
}
