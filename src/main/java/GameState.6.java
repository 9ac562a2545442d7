import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameState {

    private static Random random = new Random();
    public static int counter = 0;
    public static int lives2 = 0;
    public static int gameState = 0;
    public static char[] buffer = {};
    public static char[] emptyCharBuffer = {};
    public static int level2 = 1;
    public static int score = 0;
    public static int offsetY = 0;
    public static int cursor = 0;
    public static Image fontImage = null;
    public static Image blankImage = null;
    public static Sprite fontSprite = null;
    public static Image bannerImage = null;
    public static Image brickImage = null;
    public static Image cornerImage = null;
    public static Image iconsImage = null;
    public static Sprite iconSprite = null;
    public static Image baseImage = null;
    public static Sprite billetsSprite = null;
    public static RecordStore recordStore;
    public static String currentMusic = null;
    public static int cellWidth = 20;
    public static int cellHeight = 20;
    public static int defaultColumns = 18;
    public static int defaultRows = 18;
    public static char enemyCount = 0;
    public static char levelNumber;
    public static char animState;
    public static char eighthKeyChar = '\000';
    public static char hitPointsB = '\000';
    public static char hitPointsC = '\000';
    public static char bonusA = '\000';
    public static char bonusB = '\000';
    public static char blocked = '\000';
    public static char fireRangeA = '\000';
    public static char fifteenthKeyChar = '\000';
    public static boolean musicOn2 = true;
    public static char armorLevel = '\005';
    public static boolean hasRewards = true;
    public static boolean gameRunning = false;
    public static char minChar = '\001';
    public static char phase2 = '\001';
    public static char cellCharU = '\000';
    public static char cellCharV = '\000';
    public static char cellCharW = '\000';
    public static char cellCharX = '\000';
    public static char cellCharY = '\000';
    public static char cellCharZ = '\000';
    public static char cellCharA = '\000';
    public static char cellCharB = '\000';
    public static char cellCharC = '\000';
    public static char cellCharD = '\000';
    public static char cellCharE = '\000';
    public static char cellCharF = '\000';
    public static char cellCharG = '\000';
    public static char cellCharH = '\000';
    public static char cellCharI = '\001';
    public static char cellCharJ = '\002';
    public static char cellCharK = '\003';
    public static GameLoop game = null;
    public static volatile tanksMidlet midlet = null;
    public static int maxHealth = 100;
    public static boolean isLoading = false;
    public static Image tankImageA;
    public static Image bushImage;
    public static Image bulletImage2;
    public static Image backgroundImage;
    public static TiledLayer floorLayer;
    public static TiledLayer wallLayer;
    public static TiledLayer backgroundLayer;
    public static LayerManager layerManager;
    public static Player musicPlayer = null;
    public static Vector monsters;

    public static void generateLevel(boolean fullSetup, boolean spawnTowers) {
        int tileSet;
        int startX;
        int startY;
        int unitIndex;
        ToggleSprite monster;
        cellWidth = defaultColumns;
        cellHeight = defaultRows;
        for (int col = 0; col < cellWidth; col++)
            for (int row = 0; row < cellHeight; row++)
                if (floorLayer.getCell(col, row) == 0) {
                    if (randomInRange(0, 100) > 15) {
                        floorLayer.setCell(col, row, randomInRange(1, 7));
                    } else
                    if (col >= cellWidth - 1 || row >= cellHeight - 1 || floorLayer.getCell(col, row) > 7 || floorLayer.getCell(col + 1, row) > 7 || floorLayer.getCell(col, row + 1) > 7 || floorLayer.getCell(col + 1, row + 1) > 7) {
                        floorLayer.setCell(col, row, randomInRange(1, 7));
                    } else {
                        // 2x2 decoration made of four consecutive tiles
                        tileSet = randomInRange(0, 4);
                        floorLayer.setCell(col, row, tileSet * 4 + 6 + 1);
                        floorLayer.setCell(col + 1, row, tileSet * 4 + 6 + 2);
                        floorLayer.setCell(col, row + 1, tileSet * 4 + 6 + 3);
                        floorLayer.setCell(col + 1, row + 1, tileSet * 4 + 6 + 4);
                    }
                }

        for (int col = 0; col < cellWidth; col++) {
            for (int row = 0; row < cellHeight; row++)
                if (randomInRange(0, 100) > 75)
                    if (randomInRange(0, 100) > 80)
                        wallLayer.setCell(col, row, randomInRange(9, 11));
                    else
                        wallLayer.setCell(col, row, randomInRange(1, 3));
        }

        for (int col = 0; col < cellWidth; col++) {
            for (int row = 0; row < cellHeight; row++)
                if (randomInRange(0, 100) > 93 && wallLayer.getCell(col, row) == 0)
                    backgroundLayer.setCell(col, row, randomInRange(1, 4));
        }

        startX = 0;
        startY = 0;
        if (fullSetup) {
            eighthKeyChar = '\n';
            hitPointsB = '\n';
            hitPointsC = '\005';
            bonusA = '\002';
            bonusB = '\001';
            blocked = '\001';
            enemyCount = '\005';
            game.keyCountB = '\002';
            game.slotsB = blocked + bonusA + bonusB + eighthKeyChar + hitPointsB + hitPointsC;
            for (unitIndex = 0; unitIndex < enemyCount + 1; unitIndex++) {
                game.pickSpawnPoint();
                monster = new ToggleSprite(backgroundImage, game.spawnX * 20, game.spawnY * 20, 0, 0, 20, 20, unitIndex != 0 ? 1 : 0);
                if (unitIndex == 0) {
                    monster.setChecked(true);
                    startX = game.spawnX;
                    startY = game.spawnY;
                } else {
                    monster.setChecked(false);
                }
                monsters.addElement(monster);
                layerManager.insert(monster, 0);
            }

            for (unitIndex = 0; unitIndex <= 3; unitIndex++)
                Explosion2.addExplosion();

        } else {
            game.pickSpawnPoint();
            startX = game.spawnX;
            startY = game.spawnY;
            ToggleSprite.create(game.spawnX * 20, game.spawnY * 20, true);
        }
        if (spawnTowers) {
            int towerIndex = 0;
            do {
                if (towerIndex >= 10)
                    break;
                // keep towers away from the starting point
                do
                    game.pickSpawnPoint();
                while (Math.abs(game.spawnX - startX) < 5 && Math.abs(game.spawnY - startY) < 5);
                int roll = randomInRange(0, 100);
                Tower.spawn(roll >= 10 ? 2 : 4, game.spawnX, game.spawnY, false, 0, false);
                towerIndex++;
            } while (true);
        }
        animState = 2;
        levelNumber = 0;
        levelNumber++;
        fireRangeA = 1;
        fifteenthKeyChar = 1;
        musicOn2 = true;
        armorLevel = 5;
        hasRewards = true;
        gameRunning = true;
        minChar = 1;
        phase2 = 1;
        cellCharU = 0;
        cellCharV = 0;
        cellCharW = 0;
        cellCharX = 0;
        cellCharY = 0;
        cellCharZ = 0;
        cellCharA = 0;
        cellCharB = 0;
        cellCharC = 0;
        cellCharD = 0;
        cellCharE = 0;
        cellCharF = 0;
        cellCharG = 0;
        cellCharH = 0;
        cellCharI = 1;
        cellCharJ = 2;
        cellCharK = 3;

    }

    public static ToggleSprite findNearestUnit(boolean friendly, Actor actor) {
        int bestDistance = 0x7fffffff;
        ToggleSprite monster = null;
        for (int i = 0; i < monsters.size(); i++) {
            ToggleSprite monster1 = (ToggleSprite)monsters.elementAt(i);
            if (((Actor) monster1).friendly != friendly)
                continue;
            if (monster == null) {
                monster = monster1;
                if (actor == null)
                    continue;
                bestDistance = ((Actor) monster).distanceTo(actor);
            } else
            if (bestDistance > ((Actor) monster1).distanceTo(actor)) {
                monster = monster1;
                bestDistance = ((Actor) monster).distanceTo(actor);
            }
        }

        return monster;
    }

    public static void createPlayerUnits(boolean createSeparateEnemyIfNeeded, boolean useNewToggleSprite) {
        Actor monster;
        if ((monster = findNearestUnit(true, null)) == null) {
            return;
        }
        boolean flag = emptyCharBuffer[0] >= 1;
        if (!flag)
            game.playerUnit = new Block(tankImageA, monster.worldX, monster.worldY, -2, -2, false, 24, 24, 16, bulletImage2, 0);
        else
            game.playerUnit = new Block(bushImage, monster.worldX, monster.worldY, -2, -2, false, 24, 24, 16, bulletImage2, 0);
        game.playerUnit.team = 1;
        ((Actor) game.playerUnit).friendly = true;
        game.playerUnit.setBox(5 + (flag ? 2 : 0), 5 + (flag ? 2 : 0), 4, 1, 1, 23, 18);
        ((AnimatedActor) game.playerUnit).configure(randomInRange(0, 4), 4, -1);
        ((CollidingActor) game.playerUnit).setX(2);
        ((CollidingActor) game.playerUnit).tiles.addElement(wallLayer);
        ((CollidingActor) game.playerUnit).tiles.addElement(backgroundLayer);
        game.playerUnit.setPosition(0, 0);
        if (createSeparateEnemyIfNeeded) {
            game.autoStart = true;
            Actor spareSpawn;
            if (useNewToggleSprite) {
                game.pickSpawnPoint();
                ToggleSprite newUnit = ToggleSprite.create(game.spawnX * 20, game.spawnY * 20, false);
                spareSpawn = newUnit;
                newUnit.setChecked(false);
                monsters.addElement(spareSpawn);
            } else
                spareSpawn = findNearestUnit(false, null);
            game.spareUnit = new Block(tankImageA, spareSpawn.worldX, spareSpawn.worldY, -2, -2, false, 24, 24, 16, bulletImage2, 0);
            game.spareUnit.team = 2;
            ((Actor) game.spareUnit).friendly = false;
            game.spareUnit.setBox(5, 5, 4, 1, 1, 23, 18);
            ((AnimatedActor) game.spareUnit).configure(randomInRange(0, 4), 4, -1);
            ((CollidingActor) game.spareUnit).setX(2);
            ((CollidingActor) game.spareUnit).tiles.addElement(wallLayer);
            ((CollidingActor) game.spareUnit).tiles.addElement(backgroundLayer);
            game.spareUnit.setPosition(0, 0);
        }
        game.controller = game.playerUnit;
        PathFinder.distanceMap = null;
        PathFinder.routeMap = null;
        PathFinder.targetX = -10;
        PathFinder.targetY = -10;
    }

    public static void updateHighScores(int newScore) {
        int recordCount;
        RecordStore recordstore;
        int scores[] = {
            0, 0, 0, 0, 0
        };
        try {
            recordstore = RecordStore.openRecordStore("high-scores", true);
            recordCount = 0;
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
            return;
        }
        try {
            recordCount = recordstore.getNumRecords();
            for (int l = 1; l <= recordCount; l++) {
                int size = recordstore.getRecordSize(l);
                if (size > 0) {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(l));
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    scores[l - 1] = datainputstream.readInt();
                    datainputstream.close();
                    bytearrayinputstream.close();
                }
            }

        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
        // replace the lowest lower score, the sort below restores the order
        for (int i1 = 4; i1 >= 0; i1--)
            if (scores[i1] < newScore) {
                scores[i1] = newScore;
                break;
            }

        for (int i1 = 0; i1 < 5; i1++) {
            for (int j1 = 0; j1 < 4; j1++)
                if (scores[j1] < scores[j1 + 1]) {
                    int swap = scores[j1];
                    scores[j1] = scores[j1 + 1];
                    scores[j1 + 1] = swap;
                }

        }

        try {
            for (int l1 = 1; l1 <= 5; l1++) {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(scores[l1 - 1]);
                dataoutputstream.flush();
                byte data[] = bytearrayoutputstream.toByteArray();
                if (recordCount == 5)
                    recordstore.setRecord(l1, data, 0, data.length);
                else
                    recordstore.addRecord(data, 0, data.length);
                dataoutputstream.close();
                bytearrayoutputstream.close();
            }
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    private static void openRecordStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    private static void ensureRecordCount(int count) {
        try {
            int current = recordStore.getNumRecords();
            if (current < count) {
                for (int k = current + 1; k <= count; k++)
                    recordStore.addRecord(null, 0, 0);

            }
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    private static void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    public static int readIntRecord(String name, int index, int defaultValue) {
        try {
            openRecordStore(name);
            byte data[] = recordStore.getRecord(index);
            if (data == null)
                return defaultValue;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            return datainputstream.readInt();
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
            return defaultValue;
        }
        finally {
            closeRecordStore();
        }
    }

    public static boolean readBooleanRecord(String name, int index, boolean defaultValue) {
        try {
            openRecordStore(name);
            byte data[] = recordStore.getRecord(index);
            if (data == null)
                return defaultValue;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            return datainputstream.readBoolean();
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
            return defaultValue;
        }
        finally {
            closeRecordStore();
        }
    }

    public static void writeIntRecord(String name, int index, int value) {
        try {
            openRecordStore(name);
            ensureRecordCount(index);
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(value);
                dataoutputstream.flush();
                byte data[] = bytearrayoutputstream.toByteArray();
                recordStore.setRecord(index, data, 0, data.length);
            }
            catch (Exception _ex) {
                _ex.printStackTrace();
            }
        }
        finally {
            closeRecordStore();
        }
    }

    public static void writeBooleanRecord(String name, int index, boolean value) {
        try {
            openRecordStore(name);
            ensureRecordCount(index);
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeBoolean(value);
                dataoutputstream.flush();
                byte data[] = bytearrayoutputstream.toByteArray();
                recordStore.setRecord(index, data, 0, data.length);
            }
            catch (Exception _ex) {
                _ex.printStackTrace();
            }
        }
        finally {
            closeRecordStore();
        }
    }

    public static synchronized void stopMusic() {
        currentMusic = "";
        if (musicPlayer == null)
            return;
        try {
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public static synchronized void setMusicVolume(int level) {
        if (musicPlayer == null) {
            return;
        } else {
            VolumeControl volumecontrol = (VolumeControl)musicPlayer.getControl("javax.microedition.media.control.VolumeControl");
            volumecontrol.setLevel(level);
            return;
        }
    }

    public static synchronized void playMusic(String resource, int loopCount) {
        if (resource == currentMusic) {
            return;
        } else {
            stopMusic();
            if (resource != "" && isLoading) {
                InputStream inputstream = midlet.getClass().getResourceAsStream(resource);
                try {
                    musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
                    musicPlayer.prefetch();
                    musicPlayer.setMediaTime(0L);
                    musicPlayer.setLoopCount(loopCount);
                    setMusicVolume(maxHealth);
                    musicPlayer.start();
                    currentMusic = resource;
                }
                catch (Exception _ex) {
                    _ex.printStackTrace();
                }
                return;
            } else {
                return;
            }
        }
    }

    public static void loadImages2() {
        try {
            fontImage = Image.createImage("/font.png");
            fontSprite = new Sprite(fontImage, 8, 12);
            blankImage = Image.createImage("/horiz_line.png");
            if (iconsImage == null) {
                iconsImage = Image.createImage("/icons.png");
                iconSprite = new Sprite(iconsImage, 19, 19);
            }
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    public static void loadMenuImages() {
        try {
            if (baseImage == null) {
                baseImage = Image.createImage("/billets.png");
                billetsSprite = new Sprite(baseImage, 180, 16);
            }
            if (bannerImage == null)
                bannerImage = Image.createImage("/menu_pict.png");
            if (brickImage == null)
                brickImage = Image.createImage("/menu_backgr.png");
            if (cornerImage == null)
                cornerImage = Image.createImage("/menu_ver.png");
            if (iconsImage == null) {
                iconsImage = Image.createImage("/icons.png");
                iconSprite = new Sprite(iconsImage, 19, 19);
            }
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

}
