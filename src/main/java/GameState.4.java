import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

public final class GameState {
    private static Random random = new Random();
    public static boolean isActive = false;
    public static int counter = 0;

    public static int lives2 = 0;
    public static int dirX = 0;
    public static int score = 0;
    public static volatile tanksMidlet midlet = null;
    public static String statusText2 = "";
    public static String[] weaponDescriptions = new String[]{
            "Чёрт! Здесь пусто!",
            "Снаряды - 30_зарядов.",
            "Плазма - 20_зарядов.",
            "Двойная плазма - 20_зарядов.",
            "Двойные снаряды - 20_зарядов.",
            "Бронебойные обычные - 10_зарядов.",
            "Бронебойные усиленные - 10_зарядов.",
            "Мины слабые - 10_штук.",
            "Мины мощные - 5_штук.",
            "Динамит первого типа - 3_штуки.",
            "Динамит второго типа - 3_штуки.",
            "Динамит третьего типа - 1_штука.",
            "Артиллерия - 5_штук.",
            "Ракеты управляемые - 2_штуки.",
            "Боеголовки - 2_штуки.",
            "Поддержка с воздуха - 1_штука.",
            "Союзник - 1_штука.",
            "Силовое поле - 3_единицы.",
            "Временная броня - 1_единица."
    };
    public static String retryText = "Ещё_раз.";
    public static String creditsText = "#rExampleSoft (c) 2008 ~#tdistributer: X ~~#s ~#wproduced by: ~#rDoe John ~~#wdirected by: ~#rRoe Jane ~jane@studio-two.example ~~#wprogrammed by: ~#rSmith Alex ~Roe Jane ~~#wmusic & sound by: ~~#d ~#rwww.composer.example ~~#wart & animation by: ~#rRoe Jane ~~#wdocument coordinator: ~#rBrown Max ~Green Kate ~~#wlevel designers: ~#rRoe Jane ~Smith Alex ~White Paul ~~#wfonts used: ~#rWebCondensedC by ~Sam Black ~~#wdistributer: ~#rX ~~#s ~~Please, visit our web-site for new versions: ~#wwww.studio-one.example ~www.studio-two.example ~wap.studio-two.example ~~#re-mail: HQ@studio-one.example ~~#s ~~ExampleSoft (c) 2008 ~All rights reserved. ~#wexamplesoft.example ~~~";
    public static String playerName = "";
    public static String serverUrl = "";
    public static String ratingText = "";
    public static int lives = 1;
    public static String pendingText = "";
    public static int kills = 0;

    public static int difficulty2 = 3;
    public static boolean isPaused = false;

    public static int maxHealth = 100;
    public static String languageCode = "";
    public static boolean cheatsDisabled = false;
    public static int bonusScore = 0;
    public static boolean soundOn2 = true;

    public static boolean isLoading = false;
    public static boolean isNetworkBusy = false;
    public static boolean vibrationOn = true;
    public static int lineHeight = 0;
    public static int comboCount = 0;
    public static boolean showHints = true;

    public static int elapsedSeconds = 0;

    public static int maxLevel = 7;
    public static SmsHandler levelLoader = null;

    public static IntroScene hud = null;
    public static int cursorX = 0, cursorY = 0;
    public static int screenWidth = 150;
    public static Image groundImage;
    public static Image bulletImage;
    public static Image tankImageA;
    public static Image bushImage;
    public static Image bulletsImage;
    public static Image explosionBigImage;
    public static Image explosionSmallImage;
    public static Image baseImage2;
    public static Image bulletImage2;
    public static Image logoImage;
    public static Image fontImage2;
    public static Image iconImage;
    public static Image bonusImage;
    public static Image panelDigitsImage;
    public static Image flagImage;
    public static Image introFadeoutImage;
    public static Image backgroundImage;
    public static Image splashImage = null;
    public static Image buttonImage = null;
    public static Image frameImage = null;
    public static Image healthYellowImage = null;
    public static Sprite healthSprite;
    public static Sprite digitSprite;
    public static Sprite fadeSprite;
    public static Image gridImage;
    public static TiledLayer floorLayer;
    public static TiledLayer wallLayer;
    public static TiledLayer backgroundLayer;
    public static LayerManager layerManager;


    public static Player musicPlayer = null;
    public static Vector enemies;
    public static Vector bullets;
    public static Vector bonuses;
    public static Vector explosions;
    public static Vector monsters;
    public static Vector chests;
    public static Effects2[] objectsB;
    public static Tower[] bases;
    public static ToggleSprite[] rockets;
    public static Item[] effects;
    public static int mapWidth = 0;
    public static int killCount = 0;
    public static int currentLevel = -1;
    public static int frameCounter = 0;
    public static int[] levelNumbers = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] killTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static String[] levelNames = new String[]{"",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            ""};
    public static String levelTitle;
    public static String levelAuthor;
    public static String levelInfo1;
    public static String levelInfo2;
    public static String levelInfo3;
    public static String levelInfo4;
    public static String levelInfo5;
    public static String introText;
    public static int maxBombs = 0;
    public static int maxTanks = 0;
    public static int maxTime = 0;
    public static int maxShots = 0;

    public static String gameVersion = "0001";
    public static String buildCode = "0000";
    public static String codePrefix = "sub";
    public static String emptyString = "";
    public static String appName = "ExampleSoft";
    public static String wapHost = "wap.studio-two.example";
    public static String siteHost = "www.studio-two.example";
    public static boolean isConnected = false;
    public static int lineCount = 0;
    public static int maxRecvBytes = 12000;
    public static int maxSendBytes = 12000;
    public static final char[] emptyChars = {};

    // Reads a resource as UTF-16 characters and drops the leading character.
    private static String readResource(String resourcePath) {
        String result = null;
        try {
            InputStream in = midlet
                    .getClass()
                    .getResourceAsStream(resourcePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int ch; (ch = in.read()) != -1; ) {
                baos.write(ch);
            }
            byte[] contents = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(contents);
            DataInputStream dis = new DataInputStream(bais);
            for (result = ""; dis.available() / 2 > 0; ) {
                result = new StringBuffer().append(result).append(dis.readChar()).toString();
            }
            dis.close();
            bais.close();
            baos.close();
            in.close();
            result = result.substring(1);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    // Byte-sized checksum: rotate left by one bit, then XOR with each byte read.
    public static int resourceChecksum(String resourcePath) {
        byte checksum = -1;
        try {
            InputStream in = midlet
                    .getClass()
                    .getResourceAsStream(resourcePath);
            checksum = 0;
            for (int ch; (ch = in.read()) != -1; ) {
                checksum = (byte) ((checksum << 1 | (checksum & 0x80) >> 7) ^ ch);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            checksum = -1;
        }
        return checksum;

    }

    public static int randomInRange(int min, int max) {
        int n = Math.abs(random.nextInt());
        return n % (max - min) + min;

    }
}
