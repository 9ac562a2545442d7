import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play menu's online levels against the server stand-in, which the JVM's http proxy settings
 * point the game's fixed URL at. The tests share one MIDlet and start and end on the play menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineLevelsTest {
    private static final String URL = "http://game.example/online/ver1/menu.php";
    private static OnlineLevelServer server;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        server = new OnlineLevelServer(0);
        proxyTo(server.port());
        Phone.toMainMenu();
        Phone.press(GameState.digitKey5);
        Phone.waitFor("the play menu", () -> GameState.canvas.screenState == 1);
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A server that answers every request with `text` in UTF-16BE; the proxy is pointed at it. */
    private static HttpServer rawServer(String text) throws Exception {
        HttpServer raw = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        raw.createContext("/", exchange -> {
            byte[] body = text.getBytes("UTF-16BE");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        raw.start();
        proxyTo(raw.getAddress().getPort());
        return raw;
    }

    /** Chooses "Онлайн уровни!" on the play menu; the loading screen comes first. */
    private static void openOnline() throws InterruptedException {
        Phone.waitFor("the play menu", () -> GameState.canvas.screenState == 1);
        while (GameState.canvas.selectedIndex != 1) {
            Phone.press(GameState.keyArrowDown);
        }
        Phone.press(GameState.digitKey5);
        Phone.waitFor("the loading screen", () -> GameState.canvas.screenState == 18);
    }

    private static void waitForPage(String[] items, int selected) throws InterruptedException {
        Phone.waitFor("page " + items[0], () -> GameState.canvas.screenState == 19
                && GameState.canvas.menuItems != null && GameState.canvas.menuItems.length == items.length
                && GameState.canvas.menuItems[0].equals(items[0]) && GameState.canvas.selectedIndex == selected);
        assertArrayEquals(items, GameState.canvas.menuItems);
    }

    private static void select(int index) throws InterruptedException {
        while (GameState.canvas.selectedIndex != index) {
            Phone.press(GameState.keyArrowDown);
        }
        Phone.press(GameState.digitKey5);
    }

    @Test
    public void a_listPagesFollowLinksAndExit() throws Exception {
        int trafficBefore = GameState.trafficBytes;
        openOnline();
        assertTrue(GameState.replaceSizeToken("[C]", GameState.loadingText, GameState.trafficBytes)
                .contains("Трафик: " + trafficBefore));
        waitForPage(OnlineLevelServer.MAIN_ITEMS, 0);
        assertEquals(OnlineLevelServer.MAIN_TITLE, GameState.levelsLabel);
        int pageBytes = OnlineLevelServer.page(OnlineLevelServer.MAIN_TITLE, OnlineLevelServer.MAIN_ITEMS).length;
        assertEquals(trafficBefore + pageBytes, GameState.trafficBytes);
        // Up from the first item wraps to the last one.
        Phone.press(GameState.keyArrowUp);
        assertEquals(OnlineLevelServer.MAIN_ITEMS.length - 1, GameState.canvas.selectedIndex);
        select(2);
        waitForPage(OnlineLevelServer.MORE_ITEMS, 0);
        assertEquals(OnlineLevelServer.MORE_TITLE, GameState.levelsLabel);
        // "Назад|a|main|2" comes back to the top list with its third item selected.
        select(OnlineLevelServer.MORE_ITEMS.length - 1);
        waitForPage(OnlineLevelServer.MAIN_ITEMS, 2);
        select(OnlineLevelServer.MAIN_ITEMS.length - 1);
        Phone.waitFor("the play menu", () -> GameState.canvas.screenState == 1 && GameState.canvas.selectedIndex == 1);
    }

    @Test
    public void b_textPageShowsBodyAndLinks() throws Exception {
        openOnline();
        waitForPage(OnlineLevelServer.MAIN_ITEMS, 0);
        select(1);
        // A text page starts with nothing selected, then its first link once it fits on screen.
        waitForPage(OnlineLevelServer.ABOUT_ITEMS, 0);
        assertEquals(OnlineLevelServer.ABOUT_BODY, GameState.onlinePageText);
        select(0);
        waitForPage(OnlineLevelServer.MAIN_ITEMS, 1);
        // Back from the top list returns to the play menu.
        Phone.press(GameState.keySoftLeft);
        Phone.waitFor("the play menu", () -> GameState.canvas.screenState == 1);
    }

    @Test
    public void c_errorPageRetryAndBack() throws Exception {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int deadPort = free.getLocalPort();
        free.close();
        proxyTo(deadPort);
        openOnline();
        String[] errorItems = {GameState.gprsErrorText, " ", GameState.retryMenuItem, GameState.backMenuItem};
        waitForPage(errorItems, 2);
        assertEquals(GameState.connectionErrorText, GameState.levelsLabel);
        // Retry, with the server back: the top list comes.
        proxyTo(server.port());
        select(2);
        waitForPage(OnlineLevelServer.MAIN_ITEMS, 0);
        // A level item whose bytes do not come keeps the page and appends the exit item once.
        select(2);
        waitForPage(OnlineLevelServer.MORE_ITEMS, 0);
        int more = OnlineLevelServer.MORE_ITEMS.length;
        select(1);
        Phone.waitFor("the exit item", () -> GameState.canvas.menuItems.length == more + 2);
        select(1);
        Thread.sleep(500);
        assertEquals(more + 2, GameState.canvas.menuItems.length);
        assertEquals("", GameState.canvas.menuItems[more]);
        select(more + 1);
        Phone.waitFor("the play menu", () -> GameState.canvas.screenState == 1);
        // Server gone again: back leaves the error page for the play menu.
        proxyTo(deadPort);
        openOnline();
        waitForPage(errorItems, 2);
        select(3);
        Phone.waitFor("the play menu", () -> GameState.canvas.screenState == 1 && GameState.canvas.selectedIndex == 1);
        // A response whose first line is empty has no '#' header: the error page too.
        HttpServer raw = rawServer("\uFEFF\r\n#Title\r\nItem|a|main|0\r\n");
        try {
            openOnline();
            waitForPage(errorItems, 2);
            select(3);
            Phone.waitFor("the play menu", () -> GameState.canvas.screenState == 1);
        } finally {
            raw.stop(0);
            proxyTo(server.port());
        }
    }

    @Test
    public void d_levelDownloadsAndPlays() throws Exception {
        openOnline();
        waitForPage(OnlineLevelServer.MAIN_ITEMS, 0);
        select(0);
        Phone.waitFor("the mission", () -> GameState.appState == 2 && GameState.game.playerUnit != null);
        assertTrue(TextBox.bodyText, TextBox.bodyText.contains(GameState.missionLabel + " 0: ~'"
                + OnlineLevelServer.LEVEL_NAME + "' ~~" + OnlineLevelServer.LEVEL_BRIEFING));
        assertEquals(9, GameState.mapColumns);
        Actor player = (Actor) GameState.game.playerUnit;
        int startX = player.worldX;
        int startY = player.worldY;
        GameState.canvas.keyPressed(GameState.keyArrowUp);
        Phone.waitFor("the tank moving", () -> player.worldX != startX || player.worldY != startY);
        GameState.canvas.keyReleased(GameState.keyArrowUp);
    }

    @Test
    public void e_fetcherSplitsLinesAndRefusesEmptyBodies() throws Exception {
        String[] lines = HttpFetcher.fetchLines(URL + "?qt=b&q=about", 5000);
        assertArrayEquals(new String[]{"#" + OnlineLevelServer.ABOUT_BODY, OnlineLevelServer.ABOUT_ITEMS[0]}, lines);
        assertArrayEquals(OnlineLevelServer.level(), HttpFetcher.fetch(URL + "?qt=c&q=1", 5000));
        assertNull(HttpFetcher.fetch(URL + "?qt=c&q=404", 5000));
        assertNull(HttpFetcher.fetchLines(URL + "?q=none", 5000));
        // The first char is dropped, and so is the char before each line feed; text after the
        // last line feed is no line.
        HttpServer raw = rawServer("\uFEFFab\r\ncd\nef");
        try {
            lines = HttpFetcher.fetchLines(URL, 5000);
            assertNotNull(lines);
            assertArrayEquals(new String[]{"ab", "c"}, lines);
        } finally {
            raw.stop(0);
        }
        // A line feed first in the text, or right after another, gives an empty line.
        raw = rawServer("\uFEFF\nab\r\n\ncd\r\n");
        try {
            assertArrayEquals(new String[]{"", "ab", "", "cd"}, HttpFetcher.fetchLines(URL, 5000));
        } finally {
            raw.stop(0);
        }
        // A failed connection answers at once, not at the end of the wait.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        proxyTo(free.getLocalPort());
        free.close();
        long start = System.currentTimeMillis();
        try {
            assertNull(HttpFetcher.fetchLines(URL, 10000));
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            proxyTo(server.port());
        }
    }
}
