import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import com.intel.bluetooth.EmulatorTestsHelper;
import org.junit.Test;

/**
 * The game as the guest (device A, through its menus, ResourceLoader and BtSession.join); the
 * host (device B, its own emulated stack) is the protocol side: BtSession.host and StreamChannel,
 * sending the lines a host sends.
 */
public class BluetoothGuestTest {
    @Test
    public void backNoHostAndEachMessageOfTheHost() throws Exception {
        Phone.bluetooth();
        Phone.toMainMenu();
        Phone.choose(0, 0);
        Phone.choose(1, 5);
        // waitFor polls the condition until it holds, and fails under the given name.
        Phone.waitFor("the two-player menu", () -> GameState.resourceLoader != null
                && GameState.display.getCurrent() == GameState.resourceLoader);
        // The left soft key backs out to the main menu: appState 3, screenState 1.
        GameState.resourceLoader.keyPressed(GameState.keySoftLeft);
        Phone.waitFor("back in the menu", () -> GameState.display.getCurrent() == GameState.canvas);
        assertEquals(3, GameState.appState);
        assertEquals(1, GameState.canvas.screenState);

        // Joining while no game is hosted: the error alert, then the two-player menu again.
        Phone.press(GameState.keyOk);
        Phone.waitFor("the two-player menu", () -> GameState.display.getCurrent() == GameState.resourceLoader);
        final ResourceLoader loader = GameState.resourceLoader;
        // The second row of the two-player menu joins a game.
        loader.keyPressed(GameState.keyArrowDown);
        loader.keyPressed(GameState.keyOk);
        Phone.waitFor("the error alert", () -> GameState.display.getCurrent() instanceof Alert);
        String error = ((Alert) GameState.display.getCurrent()).getString();
        assertEquals(GameState.noGamesFoundText, error);
        // Guards against an empty text matching an empty expected text.
        assertTrue(error.length() > 0);
        Phone.waitFor("the two-player menu after the alert", () -> GameState.display.getCurrent() == loader);

        final StreamChannel[] hosted = new StreamChannel[1];
        // The host runs on a second emulated stack, a separate device, on its own thread.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                BtSession session = new BtSession(null);
                // The same service UUID as the guest's, so the guest's search finds this host.
                session.serviceUuid = ResourceLoader.getBtSession(loader).serviceUuid;
                session.friendlyName = "host";
                hosted[0] = session.host()[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A pause before joining gives the host's stack time to set up its service.
        Thread.sleep(500);
        loader.keyPressed(GameState.keyOk);
        Phone.waitFor("the guest's link", () -> hosted[0] != null);
        StreamChannel host = hosted[0];

        // 1 map size, 2 cells (floor, wall, background by column, then row), 4 the host's tank,
        // 3 the guest's tank: the guest starts its game and answers with its facing.
        host.writeString("1:6:5;");
        StringBuffer cells = new StringBuffer("2");
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 5; y++) {
                // Three fields per cell: floor 1 + (x + y) % 7 (x 2, y 3 gives 6), a wall 3 only
                // at column 5 row 0, background 0.
                cells.append(':').append(1 + (x + y) % 7).append(':').append(x == 5 && y == 0 ? 3 : 0).append(":0");
            }
        }
        host.writeString(cells + ";");
        host.writeString("4:100:80;");
        host.writeString("3:0:0;");
        // The guest answers with its facing once its game has started.
        String facing = host.readString();
        Phone.waitFor("the guest's game", () -> GameState.appState == 2 && GameState.display.getCurrent() == GameState.canvas);
        Block me = GameState.game.playerUnit;
        Block other = GameState.game.opponentUnit;
        assertEquals("5:2:0:" + me.direction + ";", facing);
        assertEquals(6, GameState.mapColumns);
        assertEquals(5, GameState.mapRows);
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 5; y++) {
                assertEquals(1 + (x + y) % 7, GameState.floorLayer.getCell(x, y));
                assertEquals(x == 5 && y == 0 ? 3 : 0, GameState.wallLayer.getCell(x, y));
            }
        }
        // "3:0:0" put the guest's tank at 0, 0.
        assertEquals(0, me.worldX + me.worldY);
        assertEquals(100, other.worldX);
        assertEquals(80, other.worldY);

        // 5: unit 2 is the other side's tank (0 facing, 6 position, 1 step, 2 turn, 3 shot,
        // 4 score), unit 1 the guest's own.
        host.writeString("5:2:0:3;");
        Phone.waitFor("facing", () -> other.direction == 3);
        host.writeString("5:2:6:100:60:1;");
        Phone.waitFor("position", () -> other.worldY == 60 && other.direction == 1);
        host.writeString("5:2:1:1;");
        // Move 1 is one cell left: 100 minus 20 gives 80.
        Phone.waitFor("a step left", () -> other.worldX == 80 && other.moveState == 0);
        host.writeString("5:2:2:0;");
        Phone.waitFor("a turn", () -> other.direction == 0 && other.moveState == 0);
        host.writeString("5:2:3;");
        Phone.waitFor("a shot", () -> Phone.shotBy(other));
        host.writeString("5:1:0:2;");
        Phone.waitFor("the guest's own facing", () -> me.direction == 2);
        // A line in two pieces waits for its end; a malformed step and an unknown id are dropped
        // and the link goes on.
        host.writeString("5:2:4:");
        // The first piece has no ";", so nothing happens until this one arrives.
        host.writeString("77;");
        Phone.waitFor("the score", () -> other.score == 77);
        host.writeString("5:2:1:x;");
        host.writeString("8:1;");
        host.writeString("5:2:4:5;");
        Phone.waitFor("the next score", () -> other.score == 5);
        // The malformed step and the unknown id left the position unchanged.
        assertEquals(80, other.worldX);
        assertEquals(60, other.worldY);

        // One step of the host's tank: its arrival comes while the copy, a tick behind, is still
        // under way; the copy stands on, and is drawn at, the host's cell.
        host.writeString("5:2:1:1;");
        Phone.waitFor("the copy under way", () -> other.moveState == 1 && other.worldX < 80);
        host.writeString("5:2:6:60:60:1;");
        Phone.waitFor("the copy standing", () -> other.moveState == 0);
        // Gives the drawing time to catch up with the copy's final cell.
        Thread.sleep(300);
        assertEquals(60, other.worldX);
        assertEquals(60 + other.offsetX, other.getX());
        assertEquals(60 + other.offsetY, other.getY());

        // The guest's own shot goes to the host, with its position.
        GameState.canvas.keyPressed(GameState.keyOk);
        Phone.waitFor("the guest's shot", () -> Phone.shotBy(me));
        GameState.canvas.keyReleased(GameState.keyOk);
        // The shot line comes before the position line.
        assertEquals("5:2:3;", host.readString());
        assertEquals("5:2:6:0:0:2;", host.readString());
        assertSame(GameState.canvas, GameState.display.getCurrent());
    }
}
