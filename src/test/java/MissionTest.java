import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Campaign missions and quick games, driven through GameLoop as the canvas hands it the keys. */
public class MissionTest {
    private static GameLoop game;

    /** Ends the running mission loop, then starts mission index (a quick game when !campaign). */
    static Block start(int index, boolean campaign) throws Exception {
        // An earlier test may have left the MIDlet unstarted or on its intro.
        if (GameState.game == null || GameState.appState == 1 || GameState.canvas == null) {
            Phone.toMainMenu();
        }
        game = GameState.game;
        Thread old = game.loopThread;
        // The old loop is told to end and joined, so it has stopped before startLevel starts
        // another.
        game.exitRequested = true;
        if (old != null) {
            old.join();
        }
        game.startLevel(false, true, false, campaign, index);
        Phone.waitFor("the mission", () -> GameState.appState == 2 && game.loopThread != null);
        return game.playerUnit;
    }

    static void hold(int key, long ms) throws InterruptedException {
        GameState.canvas.keyPressed(key);
        Thread.sleep(ms);
        GameState.canvas.keyReleased(key);
    }

    static void moveTo(Block tank, int col, int row) {
        // Cells are 20 pixels: column 5, row 8 is (100, 160).
        tank.setPosition(col * 20, row * 20);
        // Every direct move is reindexed; the tests rely on the game seeing the unit at its new
        // cell.
        Block.reindexUnits();
    }

    static int units(boolean friendly) {
        int n = 0;
        for (int i = 0; i < GameState.units.size(); i++) {
            Block b = (Block) GameState.units.elementAt(i);
            // Counts live tanks only: EnemyUnits of the given side that are not removed.
            if (b instanceof EnemyUnit && b.friendly == friendly && !b.removed) {
                n++;
            }
        }
        return n;
    }

    static byte[] mapBytes(int index) throws Exception {
        // The name holds one digit after "00", so only indexes 0 to 9 give a resource name of this
        // form.
        InputStream in = MissionTest.class.getResourceAsStream("/00" + index + ".map");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the resource byte by byte until read returns -1.
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void mapsLoadWithTheirChecksumAndTogetherHoldEveryObjectAndGoal() throws Exception {
        start(0, true);
        Set<Integer> goals = new HashSet<Integer>();
        Set<String> kinds = new HashSet<String>();
        for (int i = 0; i <= 6; i++) {
            GameState.loadMap(i, null);
            assertFalse("checksum of map " + i, GameState.badMapChecksum);
            assertTrue(GameState.mapColumns > 0 && GameState.mapRows > 0);
            // The mission text holds the 1-based number, not at its start: map 0 shows "1".
            assertTrue(TextBox.bodyText.indexOf(String.valueOf(i + 1)) > 0);
            goals.add((int) GameState.missionGoal);
            boolean base = false;
            for (int k = 0; k < GameState.cellCodes.length; k++) {
                int c = GameState.cellCodes[k];
                // Codes 130 to 249 hold objects in bands of 40: 175 gives (175 - 130) % 40 = 5.
                int obj = c >= 130 && c < 250 ? (c - 130) % 40 : -1;
                base |= c == 100 || c == 105 || c == 110;
                kinds.add(c < 90 ? "floor" : c >= 91 && c <= 94 ? "item" : c >= 95 && c <= 98 ? "mine"
                        : c == 101 || c == 106 || c == 111 ? "spawn" : c == 115 ? "target" : c == 116 ? "flag"
                        : c == 117 ? "capture" : obj >= 0 && obj <= 7 ? "breakable" : obj >= 8 && obj <= 12 ? "wall"
                        : obj >= 16 && obj <= 18 ? "spikes" : obj >= 21 && obj <= 29 ? "tower" : obj == 30 ? "ally tower"
                        : obj >= 31 ? "power-up" : obj == 19 || obj == 20 ? "mine" : "other");
                // 170 is where the second band starts (130 + 40).
                if (c >= 170 && c < 250) {
                    kinds.add("band");
                }
            }
            // Every map must hold one of the three base codes.
            assertTrue("base on map " + i, base);
        }
        for (String k : new String[] {"floor", "item", "mine", "spawn", "target", "flag", "capture", "breakable",
                "wall", "spikes", "tower", "ally tower", "power-up", "band"}) {
            assertTrue(k, kinds.contains(k));
        }
        assertTrue(goals.contains(1) && goals.contains(2) && goals.contains(3) && goals.contains(6));
        assertTrue(goals.contains(30));
        // A header byte changed after the checksum was made: the power-ups are not placed.
        byte[] map = mapBytes(5);
        // The offset skips a block whose length is byte 2: with byte 2 = 4 the changed byte is 3 +
        // 4 + 12 = 19.
        map[3 + map[2] + 12]++;
        GameState.loadMap(-1, map);
        assertTrue(GameState.badMapChecksum);
    }

    @Test
    public void enemiesSpawnWithinTheirCapHuntAndFireAndAlliesLeaveTheBase() throws Exception {
        Block tank = start(4, true);
        // Three in reserve: the first comes out on the first tick, the next 40 ticks later.
        // The spawn adds the tank before it takes it from the reserve: wait for both.
        Phone.waitFor("the first enemy", () -> units(false) == 1 && game.enemyReserve < 3);
        // After the first spawn 3 - 1 = 2 are left in reserve.
        assertEquals(2, game.enemyReserve);
        assertEquals(2, game.enemyLimit);
        assertEquals(1, game.allyReserve);
        // The ally waits until the tank has left the base.
        moveTo(tank, 5, 6);
        int seen = 0;
        long end = System.currentTimeMillis() + 8000;
        // Runs up to 8 s, until two enemies have been out together and the ally has come out.
        while (System.currentTimeMillis() < end && (seen < 2 || units(true) == 0)) {
            // At no sample may more enemies be out than the limit.
            assertTrue(units(false) <= game.enemyLimit);
            seen = Math.max(seen, units(false));
            Thread.sleep(20);
        }
        assertEquals(2, seen);
        // Two have spawned: 3 - 2 = 1 left.
        assertEquals(1, game.enemyReserve);
        assertEquals(1, units(true));
        assertEquals(0, game.allyReserve);
        EnemyUnit enemy = null;
        // Takes the last hostile EnemyUnit in the list.
        for (int i = 0; i < GameState.units.size(); i++) {
            if (GameState.units.elementAt(i) instanceof EnemyUnit && !((Block) GameState.units.elementAt(i)).friendly) {
                enemy = (EnemyUnit) GameState.units.elementAt(i);
            }
        }
        final EnemyUnit hunter = enemy;
        final int x = hunter.worldX, y = hunter.worldY;
        Phone.waitFor("the enemy moving", () -> hunter.worldX != x || hunter.worldY != y);
        // Facing the tank down a clear line, it fires.
        game.hasTimer = false;
        // Column 5, row 2 is straight above the tank at column 5, row 6.
        moveTo(hunter, 5, 2);
        hunter.configure(0, 4, -2);
        Phone.waitFor("an enemy shell", () -> {
            for (int i = 0; i < GameState.bombs.size(); i++) {
                if (((Bomb) GameState.bombs.elementAt(i)).owner == hunter) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theTankDrivesFiresCyclesWeaponsUsesItemsAndDies() throws Exception {
        Block tank = start(0, true);
        // A campaign start gives 30 of items[1]; a quick game gives 99.
        assertEquals(30, tank.items[1]);
        moveTo(tank, 5, 8);
        tank.configure(2, 4, -1);
        // Up drives forward (north here), down reverses, right turns.
        hold(GameState.keyArrowUp, 150);
        // One step north: y 160 - 20 = 140, with moveState 0 once the step ends.
        Phone.waitFor("a step forward", () -> tank.worldY == 140 && tank.moveState == 0);
        hold(GameState.keyArrowDown, 150);
        Phone.waitFor("a step back", () -> tank.worldY == 160 && tank.moveState == 0);
        hold(GameState.keyArrowRight, 60);
        Phone.waitFor("a turn", () -> tank.direction != 2 && tank.moveState == 0);
        hold(GameState.keyOk, 60);
        // One shell used: 30 - 1 = 29.
        Phone.waitFor("a shell", () -> tank.items[1] == 29 && GameState.bombs.size() > 0);
        // # opens the weapon list, # again goes to the next item held, OK takes it.
        tank.items[7] = 2;
        Phone.press(GameState.keyHash);
        assertTrue(game.menuOpen);
        Phone.press(GameState.keyHash);
        Phone.press(GameState.keyOk);
        assertFalse(game.menuOpen);
        assertEquals(7, tank.selectedItem);
        // OK now lays a mine on the tank's cell.
        Phone.press(GameState.keyOk);
        // One mine laid: 2 - 1 = 1.
        assertEquals(1, tank.items[7]);
        Effects2 mine = findMine(tank.getCol(), tank.getRow());
        assertNotNull(mine);
        assertTrue(mine.fromPlayer);
        // Removed so the next findMine on this cell finds the dynamite, not this mine.
        mine.removeFromLayer();
        // Dynamite burns on its own fuse; artillery and warheads fly on a fuse.
        tank.items[9] = 1;
        tank.useItem(9);
        assertTrue(findMine(tank.getCol(), tank.getRow()).active);
        findMine(tank.getCol(), tank.getRow()).removeFromLayer();
        tank.items[12] = 1;
        int shells = GameState.bombs.size();
        tank.useItem(12);
        assertEquals(0, tank.items[12]);
        assertEquals(shells + 1, GameState.bombs.size());
        // A guided rocket takes the keys until it bursts.
        tank.items[13] = 1;
        tank.useItem(13);
        final Bomb rocket = (Bomb) game.controller;
        // The rocket must be three cells (60 pixels) away before OK bursts it.
        Phone.waitFor("the rocket away", () -> Math.abs(rocket.worldX - tank.worldX) >= 60);
        Phone.press(GameState.keyOk);
        Phone.waitFor("the tank back in control", () -> game.controller == tank);
        // Air support: a cursor that OK confirms, then the plane.
        tank.items[15] = 1;
        tank.useItem(15);
        assertTrue(game.controller instanceof Bomb);
        Phone.press(GameState.keyOk);
        Phone.waitFor("the strike called", () -> tank.items[15] == 0 && game.controller == tank);
        // Force field, temporary armour, an ally order, the repair kit on a damaged ally.
        tank.items[17] = 1;
        tank.useItem(17);
        assertTrue(tank.affected);
        tank.onHit(3, null, 0, 0);
        // Under the force field a hit of 3 leaves health at 5.
        assertEquals(5, tank.health);
        // The effect is cleared so later hits reach armour and health.
        tank.activeEffects.removeAllElements();
        tank.items[19] = 1;
        tank.useItem(19);
        assertEquals(2, tank.armor);
        tank.items[21] = 1;
        tank.useItem(21);
        assertEquals(1, game.pendingAllyKind);
        tank.items[16] = 1;
        // Health set to 2 so the repair back to 5 shows.
        tank.health = 2;
        Phone.press(GameState.digitKey7);
        assertTrue(game.controller instanceof Bomb);
        Phone.press(GameState.keyOk);
        Phone.waitFor("the repair", () -> tank.health == 5 && game.controller == tank);
        assertEquals(0, tank.items[16]);
        // Shells: armour first, then health; at 0 the tank dies and the mission is lost.
        tank.onHit(3, null, 0, 0);
        assertEquals(0, tank.armor);
        assertEquals(4, tank.health);
        // 9 is more than the 4 left: the tank dies.
        tank.onHit(9, null, 0, 0);
        assertTrue(tank.dead);
        Phone.waitFor("the loss", () -> game.levelLost);
    }

    static Effects2 findMine(int col, int row) {
        // Only the first mineCount slots are searched, and any of them may be empty.
        for (int i = 0; i < GameState.mineCount; i++) {
            if (GameState.mines[i] != null && GameState.mines[i].isAt(col, row)) {
                return GameState.mines[i];
            }
        }
        return null;
    }

    @Test
    public void towersMinesStructuresPowerUpsAndWallsDoTheirJob() throws Exception {
        Block tank = start(5, true);
        // No enemy tanks come out, so only the tower fires at the tank.
        game.enemyLimit = 0;
        // The rotating tower (3,8 on the map: row 3, column 8) turns to the tank and fires.
        Tower tower = null;
        for (int i = 0; i < 40; i++) {
            if (GameState.towers[i] != null && GameState.towers[i].isAt(8, 3)) {
                tower = GameState.towers[i];
            }
        }
        assertNotNull(tower);
        assertFalse(tower.friendly);
        moveTo(tank, 8, 5);
        final int hp = tank.health;
        Phone.waitFor("a tower shell on the tank", () -> tank.health < hp || tank.armor < 0);
        assertEquals(0, tower.direction);
        // Shells of the tank wear the tower down; one stronger than the health left strikes with
        // all its power, and the tower pays when destroyed. The tank leaves its line of fire.
        final Tower target = tower;
        // Column 2, row 8 is off both the tower's column and row.
        moveTo(tank, 2, 8);
        Phone.waitFor("no tower shell in flight", () -> {
            for (int i = 0; i < GameState.bombs.size(); i++) {
                if (((Bomb) GameState.bombs.elementAt(i)).owner == target) {
                    return false;
                }
            }
            return true;
        });
        int score = tank.score;
        // Health 3, so the next shell is stronger than what is left.
        tower.setHealth(3, tower.maxHealth);
        Bomb.create(119, 57, 4, 1, 4, 3, tank, false, true);
        Phone.waitFor("the shell on the tower", () -> target.health < 3);
        // A destroyed tower is taken out of the towers array.
        assertFalse(java.util.Arrays.asList(GameState.towers).contains(tower));
        assertTrue(tank.score > score);
        // The structures: the enemy one takes damage, the friendly one is repaired.
        Item enemyItem = null, ownItem = null;
        for (int i = 0; i < 20; i++) {
            if (GameState.structures[i] != null) {
                if (GameState.structures[i].friendly) {
                    ownItem = GameState.structures[i];
                } else {
                    enemyItem = GameState.structures[i];
                }
            }
        }
        assertTrue(enemyItem.isAt(3, 4) && ownItem.isAt(2, 6));
        Effects2.blast(enemyItem.worldX, enemyItem.worldY, 1, 5, 1, true);
        // One blast leaves the enemy structure at max - 5.
        assertEquals(enemyItem.max - 5, enemyItem.current);
        // Damaged to 3 so the repair shows.
        ownItem.setValue(3);
        tank.items[16] = 1;
        moveTo(tank, 2, 8);
        tank.configure(2, 4, -1);
        tank.useItem(16);
        Bomb cursor = (Bomb) game.controller;
        cursor.setPosition(ownItem.worldX, ownItem.worldY);
        cursor.trigger(false);
        assertTrue(ownItem.current > 3);
        // Power-ups: the force field is taken by driving onto it and runs out.
        Explosion2 field = (Explosion2) GameState.powerUps.elementAt(0);
        assertEquals(0, field.kind);
        moveTo(tank, field.getCol(), field.getRow());
        Phone.waitFor("the force field taken", () -> tank.affected && !GameState.powerUps.contains(field));
        Phone.waitFor("the force field running out", () -> {
            // Each poll cuts the remaining ticks to at most 3 so the wait ends soon.
            field.ticksLeft = Math.min(field.ticksLeft, 3);
            return !tank.affected;
        });
        // A hidden enemy mine goes off under a tank that drives over it.
        moveTo(tank, 5, 7);
        // (100, 120) is column 5, row 6, one row ahead of the tank at row 7.
        new Effects2(GameState.minesImage, 100, 120, 0, 0, 20, 20, 0, null, false, false, true).power = 1;
        tank.configure(2, 4, -1);
        // Armour and health together, since the mine may take from either.
        int health = tank.health + tank.armor;
        hold(GameState.keyArrowUp, 100);
        Phone.waitFor("the mine", () -> findMine(5, 6) == null);
        assertEquals(health - 1, tank.health + tank.armor);
        // A breakable wall gives way after three shells of power 1; an unbreakable one stands.
        GameState.wallLayer.setCell(5, 3, 3);
        GameState.wallLayer.setCell(4, 3, 10);
        for (int i = 0; i < 3; i++) {
            Bomb.create(99, 77, 1, 1, 4, 2, tank, false, false);
            Bomb.create(79, 77, 1, 1, 4, 2, tank, false, false);
            // 700 ms per round lets the shells land before the next pair; three rounds in all.
            Thread.sleep(700);
        }
        assertEquals(0, GameState.wallLayer.getCell(5, 3));
        assertEquals(10, GameState.wallLayer.getCell(4, 3));
        // An active enemy bomb's blast leaves the walls that only the player's blasts break.
        GameState.wallLayer.setCell(2, 1, 11);
        // (20, 20) is column 1, row 1; a fuse of 2 sets it off soon.
        new Effects2(GameState.minesImage, 20, 20, 0, 0, 20, 20, 3, null, false, true, true).fuseTimer = 2;
        Phone.waitFor("the enemy bomb", () -> findMine(1, 1) == null);
        assertEquals(11, GameState.wallLayer.getCell(2, 1));
        // Attack 0 fires a shell of speed 3; a shell that starts off the map is not drawn.
        assertTrue(tank.attack(0, 1));
        Bomb shell = null;
        for (int i = 0; i < GameState.bombs.size(); i++) {
            if (((Bomb) GameState.bombs.elementAt(i)).type == 0) {
                shell = (Bomb) GameState.bombs.elementAt(i);
            }
        }
        assertEquals(3, shell.moveSpeed);
        // Starts at (-100, -100), off the map, so it must not be among the manager's layers.
        Bomb lost = Bomb.create(-100, -100, 1, 1, 4, 2, tank, false, false);
        for (int i = 0; i < GameState.layerManager.getSize(); i++) {
            assertTrue(GameState.layerManager.getLayerAt(i) != lost);
        }
    }

    @Test
    public void hudDrawsEveryModeAndKeysSwitchRadarAndModes() throws Exception {
        Block tank = start(1, true);
        Graphics g = Image.createImage(176, 220).getGraphics();
        // Radar held (items[20]) so the soft key zooms the map.
        tank.items[20] = 2;
        tank.armor = tank.maxArmor = 2;
        tank.activeEffects.addElement(Explosion2.create(0, 0, 0));
        tank.affected = true;
        game.hasTimer = true;
        game.timerTicks = 100;
        game.message = "test";
        game.messageTicks = 50;
        int mode = GameLoop.displayMode;
        // Five presses of 9 go round all five modes and back, drawing each: from mode 3, 4, 0, 1,
        // 2, 3.
        for (int i = 1; i <= 5; i++) {
            Phone.press(GameState.digitKey9);
            assertEquals((mode + i) % 5, GameLoop.displayMode);
            game.render(g);
        }
        Phone.press(GameState.keySoftRight);
        assertTrue(game.mapZoomed);
        game.render(g);
        Phone.press(GameState.keySoftRight);
        assertFalse(game.mapZoomed);
        game.menuOpen = true;
        game.render(g);
        game.menuOpen = false;
        // Without a radar the key does nothing.
        tank.items[20] = 0;
        Phone.press(GameState.keySoftRight);
        assertFalse(game.mapZoomed);
        assertTrue(GameState.timeLeft < 0);
        game.hasTimer = false;
    }

    @Test
    public void goalsAreReachedOrFailedAndTheMissionEnds() throws Exception {
        // Reach the target: the win shows the victory text; the soft key opens the workshop.
        Block tank = start(1, true);
        assertEquals(2, GameState.missionGoal);
        moveTo(tank, GameState.goalMarkers[0].getCol(), GameState.goalMarkers[0].getRow());
        Phone.waitFor("the win", () -> game.levelWon);
        assertSame(GameState.missionDoneSoftKeyMessage, game.message);
        Phone.press(GameState.keySoftRight);
        Phone.waitFor("the workshop", () -> GameState.appState == 4);
        // Winning mission index 1 sets levelIndex to 2, the next mission.
        assertEquals(2, game.levelIndex);
        assertEquals(tank.money, GameState.savedMoney);
        // Capture the flag and bring it home.
        tank = start(2, true);
        // 0 means not won yet.
        assertEquals(0, GameState.checkPlayerState());
        moveTo(tank, GameState.goalMarkers[3].getCol(), GameState.goalMarkers[3].getRow());
        assertEquals(0, GameState.checkPlayerState());
        assertTrue(tank.captured);
        moveTo(tank, 5, 9);
        // Back home at column 5, row 9 with the flag: now 1.
        assertEquals(1, GameState.checkPlayerState());
        // Collect the flags: one flag left is not yet a win.
        tank = start(3, true);
        moveTo(tank, GameState.goalMarkers[1].getCol(), GameState.goalMarkers[1].getRow());
        assertEquals(0, GameState.checkPlayerState());
        moveTo(tank, GameState.goalMarkers[2].getCol(), GameState.goalMarkers[2].getRow());
        assertEquals(1, GameState.checkPlayerState());
        // Kill all in time: out of time is a loss; OK retries through the workshop.
        start(4, true);
        // At least 60 on the clock at the start; setting 0 runs it out.
        assertTrue(GameState.timeLeft >= 60);
        GameState.timeLeft = 0;
        Phone.waitFor("the loss", () -> game.levelLost);
        Phone.press(GameState.keySoftRight);
        Phone.waitFor("the workshop", () -> GameState.appState == 4);
        // The loss keeps the same mission index, 4, for the retry.
        assertEquals(4, game.levelIndex);
        // Kill all: won once no enemy is left in the field or in reserve.
        tank = start(0, true);
        // Both reserves emptied so no new enemy comes out.
        game.enemyReserve = 0;
        GameState.enemyReserve1 = 0;
        // Stops before index 0 so the player's tank survives.
        for (int i = GameState.units.size() - 1; i > 0; i--) {
            ((Block) GameState.units.elementAt(i)).onHit(99, tank, 0, 0);
        }
        Phone.waitFor("the win", () -> game.levelWon);
    }

    @Test
    public void aQuickGameFromThePlayMenuCanBeLostAndScoresItsCoins() throws Exception {
        Block tank = start(0, false);
        assertFalse(game.inCampaign);
        // A quick game has no campaign index: -1.
        assertEquals(-1, game.levelIndex);
        assertEquals(99, tank.items[1]);
        assertTrue(GameState.spawnPoints.size() > 1);
        int towers = 0;
        for (int i = 0; i < 40; i++) {
            towers += GameState.towers[i] != null ? 1 : 0;
        }
        assertEquals(10, towers);
        Phone.waitFor("an enemy", () -> units(false) > 0);
        tank.money = 1234;
        tank.onHit(99, null, 0, 0);
        Phone.waitFor("the loss", () -> game.levelLost);
        Phone.press(GameState.keySoftRight);
        Phone.waitFor("the main menu", () -> GameState.appState == 3);
        // The coins held at the loss become the score and must be at rank 1.
        assertEquals(1234, GameState.readIntRecord("high-scores", 1, 0));
    }
}
