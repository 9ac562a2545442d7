/*
 * Stand-in for the game's online-levels server (http://game.example/online/ver1/menu.php), which is
 * not rebuilt: a plain HTTP server on 127.0.0.1 that serves two list pages, a text page and one
 * small level. The game keeps its fixed URL; the JVM proxy settings -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT send its requests here (see README.md).
 *
 * Run: java -cp target/classes OnlineLevelServer [port]   (port 8080 when none is given)
 *
 * Pages are HttpFetcher.fetchLines text: UTF-16 big-endian, a first char that is dropped (a BOM),
 * lines ending in CR LF; line 0 "#title" (the body of a text page), then items "label|t|arg|id".
 * menu.php (and ?q=main) is the top list, ?q=more a second list, ?qt=b&q=about a text page and
 * ?qt=c&q=1 the bytes of level 1 in the .map layout. Anything else gets an empty body.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class OnlineLevelServer implements HttpHandler {
    public static final String MAIN_TITLE = "Свежие уровни с сервера";
    public static final String[] MAIN_ITEMS = {
        "Полигон (1 уровень)|c|1|0",
        "О сервере|b|about|0",
        "Ещё уровни|a|more|0",
        "Выйти|a|online_exit|0",
    };
    public static final String MORE_TITLE = "Ещё уровни";
    public static final String[] MORE_ITEMS = {
        "Полигон ещё раз|c|1|0",
        "Пропавший уровень|c|404|0",
        "Назад|a|main|2",
    };
    public static final String ABOUT_BODY = "Сервер уровней на этой машине.~Уровни делают игроки.";
    public static final String[] ABOUT_ITEMS = {
        "К списку|a|main|1",
    };
    public static final String LEVEL_NAME = "Полигон";
    public static final String LEVEL_BRIEFING = "Уничтожь все танки врага.";
    public static final String LEVEL_RESULT = "Полигон пройден.";

    private final HttpServer server;

    public OnlineLevelServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        OnlineLevelServer s = new OnlineLevelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Online levels stand-in on 127.0.0.1:" + s.port()
                + " (run the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
    }

    public void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the whole URL; only path and query matter here.
        String query = exchange.getRequestURI().getRawQuery();
        String q = param(query, "q");
        String qt = param(query, "qt");
        byte[] body;
        if (!exchange.getRequestURI().getPath().endsWith("/online/ver1/menu.php")) {
            body = new byte[0];
        } else if ("c".equals(qt)) {
            body = "1".equals(q) ? level() : new byte[0];
        } else if ("b".equals(qt)) {
            body = "about".equals(q) ? page(ABOUT_BODY, ABOUT_ITEMS) : new byte[0];
        } else if (q == null || q.equals("main")) {
            body = page(MAIN_TITLE, MAIN_ITEMS);
        } else if (q.equals("more")) {
            body = page(MORE_TITLE, MORE_ITEMS);
        } else {
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return pairs[i].substring(name.length() + 1);
            }
        }
        return null;
    }

    /** A page in HttpFetcher.fetchLines' format: BOM, "#" + title, then one item a line. */
    public static byte[] page(String title, String[] items) {
        StringBuffer text = new StringBuffer("\uFEFF#").append(title).append("\r\n");
        for (int i = 0; i < items.length; i++) {
            text.append(items[i]).append("\r\n");
        }
        return utf16(text.toString());
    }

    private static byte[] utf16(String s) {
        try {
            return s.getBytes("UTF-16BE");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A 9x9 level in the .map layout that GameState.loadMap reads: walls around, floor inside,
     * the player base in the middle (open on all four sides) and an enemy spawn at the top; goal 1 (kill all), three light
     * enemy tanks, two at a time.
     */
    public static byte[] level() {
        int w = 9;
        int h = 9;
        byte[] header = new byte[60];
        header[0] = 0;      // map format version (0: the briefing is always shown)
        header[1] = (byte) w;
        header[2] = (byte) h;
        header[3] = 2;      // enemies on the field at once
        header[4] = 3;      // enemy reserve, first type
        header[10] = 0;     // ally cap - 1
        header[17] = 1;     // tower levels
        header[18] = 1;
        header[20] = 4;     // tower sight - 1 (4 keeps the check below 128, as byte 59 is signed)
        header[21] = 1;     // no friendly fire
        header[22] = 1;     // enemy tier
        header[24] = 1;     // mission goal: kill all
        header[59] = (byte) headerCheck(header);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(0);
            out.write(0);
            byte[] name = utf16(LEVEL_NAME);
            out.write(name.length);
            out.write(name);
            out.write(header);
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int code;
                    if (row == 0 || col == 0 || row == h - 1 || col == w - 1) {
                        code = 130;                 // wall tile 1
                    } else if (row == h / 2 + 1 && col == w / 2) {
                        code = 100;                 // player base
                    } else if (row == 1 && col == w / 2) {
                        code = 101;                 // enemy spawn
                    } else {
                        code = 1 + (row + col) % 7; // floor tiles 1..7
                    }
                    out.write(code - 1);            // stored one lower than the cell code
                }
            }
            byte[] briefing = utf16(LEVEL_BRIEFING);
            out.writeShort(briefing.length);
            out.write(briefing);
            byte[] result = utf16(LEVEL_RESULT);
            out.writeShort(result.length);
            out.write(result);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    /** Header byte 59: rotl8-xor of bytes 3..58 other than 0 and 0xFF, unsigned, / 2 + 13. */
    static int headerCheck(byte[] header) {
        int key = 0;
        for (int i = 3; i < 59; i++) {
            if (header[i] != 0 && header[i] != -1) {
                key = (((key << 1) | (key >> 7)) & 0xFF) ^ (header[i] & 0xFF);
            }
        }
        return key / 2 + 13;
    }
}
