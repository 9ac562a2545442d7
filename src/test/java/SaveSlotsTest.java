import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The six slots of the saves store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveSlotsTest {
    /**
     * Runs once for the class. Test b starts from the mission 2 that test a leaves running, so the
     * methods must run in name order.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMainMenu();
    }

    /** From the workshop: the save row, the slot, back to the workshop. */
    static void saveInSlot(int slot) throws InterruptedException {
        Phone.press(GameState.keySoftLeft);
        Phone.press(GameState.keyArrowUp);
        Phone.press(GameState.keyOk);
        Phone.choose(4, slot);
        // Waiting for the workshop state (4) keeps the caller's next key presses from reaching the
        // save screens.
        Phone.waitFor("the workshop again", () -> GameState.appState == 4);
    }

    /** The workshop's exit row. */
    static void leaveWorkshop() throws InterruptedException {
        Phone.press(GameState.keySoftLeft);
        Phone.press(GameState.keyOk);
        // openLoadList starts from here, so both the app state (3) and the menu screen (0) must be
        // reached.
        Phone.waitFor("the main menu", () -> GameState.appState == 3 && GameState.canvas.screenState == 0);
    }

    /**
     * Main menu, play, then the play menu's third row; the slot list is canvas screen 4.
     */
    static void openLoadList() throws InterruptedException {
        Phone.choose(0, 0);
        Phone.choose(1, 2);
        Phone.waitFor("the slot list", () -> GameState.canvas.screenState == 4);
    }

    @Test
    public void a_workshopSavesAndThePlayMenuLoads() throws Exception {
        WorkshopTest.startCampaign();
        // Mission 1 is won with 70 coins, so the workshop before mission 2 holds 70.
        GameState.game.playerUnit.money = 70;
        WorkshopTest.endMission(true);
        // Mission 2 is lost with other values; its retry workshop saves the values it starts from.
        WorkshopTest.goOn();
        Block tank = GameState.game.playerUnit;
        int health = tank.health;
        tank.money = 500;
        // Changes made during mission 2. Losing it drops them, so slot 1 gets 70 coins and the
        // starting health.
        tank.health = 1;
        WorkshopTest.endMission(false);
        saveInSlot(1);
        leaveWorkshop();

        openLoadList();
        String[] labels = GameState.canvas.menuItems;
        // Only slot 1 has been saved here, so slot 0 shows the empty text; slot 1's label names
        // mission 2.
        assertEquals(GameState.emptySlotText, labels[0]);
        assertTrue(labels[1], labels[1].indexOf("2") > 0 && labels[1].indexOf(GameState.emptySlotText) < 0);
        // An empty slot does not load.
        Phone.press(GameState.keyOk);
        // An empty slot changes nothing, so there is no state to wait for; the pause gives a wrong
        // load time to show.
        Thread.sleep(300);
        assertEquals(3, GameState.appState);
        assertEquals(4, GameState.canvas.screenState);

        Phone.choose(4, 1);
        Phone.waitFor("the workshop", () -> GameState.appState == 4);
        // levelIndex counts from 0, so 1 is mission 2. Money is the saved 70, not the 500 set
        // during the lost try.
        assertEquals(1, GameState.game.levelIndex);
        assertEquals(70, GameState.savedMoney);
        assertEquals(health, GameState.game.playerUnit.health);
        WorkshopTest.goOn();
        assertEquals(1, GameState.game.levelIndex);
        assertEquals(70, GameState.game.playerUnit.money);
    }

    @Test
    public void b_everyPlayerFieldSurvivesSaveAndLoad() throws Exception {
        // Mission 2 from test a; its in-game menu, at the base, opens the workshop.
        InGameMenuTest.openMenu();
        Block tank = GameState.game.playerUnit;
        // Distinct values in set/get order, so a swapped or dropped field shows up in the
        // comparison.
        int[] values = {4, 7, 1234, 9, 3, 6, 5, 321, 2, 3, 4, 5, 8, 2, 9, 11, 12, 13};
        set(tank, values);
        for (int i = 0; i < tank.items.length; i++) {
            tank.items[i] = (char) (i + 1);
            // Items become 1, 2, 3…; upgrades become 1, 25, 26…, so every slot differs.
            tank.upgrades[i] = (char) (i == 0 ? 1 : 24 + i);
        }
        Phone.choose(8, 1);
        Phone.waitFor("the workshop", () -> GameState.appState == 4);
        saveInSlot(2);
        // Play on, win with other values, and load the save from the main menu.
        WorkshopTest.goOn();
        int[] others = new int[values.length];
        // All ones: after the load, no value can have come from the tank that played on.
        java.util.Arrays.fill(others, 1);
        set(GameState.game.playerUnit, others);
        // Winning moves on to mission 3; the load must take the game back to mission 2 (levelIndex
        // 1).
        WorkshopTest.endMission(true);
        leaveWorkshop();

        openLoadList();
        Phone.choose(4, 2);
        Phone.waitFor("the workshop", () -> GameState.appState == 4);
        tank = GameState.game.playerUnit;
        assertEquals(1, GameState.game.levelIndex);
        int[] loaded = get(tank);
        // The loaded level runs for a moment before the workshop stops it: the reload gauge may fill.
        assertTrue(loaded[6] >= values[6]);
        // Energy (index 6) only has to be at least the saved 6; it is set back so the rest compare
        // exactly.
        loaded[6] = values[6];
        assertEquals(java.util.Arrays.toString(values), java.util.Arrays.toString(loaded));
        for (int i = 0; i < tank.items.length; i++) {
            assertEquals(i + 1, tank.items[i]);
            assertEquals(i == 0 ? 1 : 24 + i, tank.upgrades[i]);
        }
        // Going on, the mission's new (heavy) tank carries every saved value but its full armor
        // and its reload gauge, which fills as the mission runs.
        WorkshopTest.goOn();
        Block next = GameState.game.playerUnit;
        int[] carried = get(next);
        assertEquals(next.maxArmor, next.armor);
        // Armor (index 4) becomes the carried maxArmor, 12, not the saved 3. Energy is taken as
        // found.
        values[4] = carried[4];
        values[6] = carried[6];
        assertEquals(java.util.Arrays.toString(values), java.util.Arrays.toString(carried));
        // Spot checks on the new tank: item 11 was saved as 12 and upgrade 1 as 24 + 1.
        assertEquals(12, next.items[11]);
        assertEquals(25, next.upgrades[1]);
    }

    /**
     * Field order must match get(). The tests find armor at index 4 and energy at index 6.
     */
    private static void set(Block b, int[] v) {
        b.health = v[0];
        b.maxHealth = v[1];
        b.score = v[2];
        b.experience = v[3];
        b.armor = v[4];
        b.maxEnergy = v[5];
        b.energy = v[6];
        b.money = v[7];
        b.rank = v[8];
        b.strength = v[9];
        b.accuracy = v[10];
        b.maxArmor = v[11];
        b.selectedItem = v[12];
        b.lastWeapon = v[13];
        b.lastItem = v[14];
        b.allyQuota1 = v[15];
        b.allyQuota2 = v[16];
        b.allyQuota3 = v[17];
    }

    private static int[] get(Block b) {
        return new int[]{b.health, b.maxHealth, b.score, b.experience, b.armor, b.maxEnergy, b.energy, b.money,
            b.rank, b.strength, b.accuracy, b.maxArmor, b.selectedItem, b.lastWeapon, b.lastItem,
            b.allyQuota1, b.allyQuota2, b.allyQuota3};
    }
}
