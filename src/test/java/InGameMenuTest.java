import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu during a mission, TankGameCanvas state 8. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMainMenu();
    }

    static void openMenu() throws InterruptedException {
        Phone.press(GameState.keySoftLeft);
        Phone.waitFor("the in-game menu", () -> GameState.appState == 3 && GameState.canvas.screenState == 8);
    }

    static boolean atBase() {
        ToggleSprite base = (ToggleSprite) GameState.spawnPoints.elementAt(0);
        Block tank = GameState.game.playerUnit;
        // Cells are 20 pixels wide: worldX 45 and 59 both give column 2.
        return tank.worldX / 20 == base.worldX / 20 && tank.worldY / 20 == base.worldY / 20;
    }

    @Test
    public void a_menuItemsDuringAMission() throws Exception {
        WorkshopTest.startCampaign();
        Block tank = GameState.game.playerUnit;
        assertTrue(atBase());
        openMenu();
        // A null loopThread shows that the mission loop has stopped while the menu is open.
        assertNull(GameState.game.loopThread);
        // Options and help, and back to the in-game menu from each.
        Phone.choose(8, 2);
        Phone.choose(3, 6);
        Phone.choose(8, 3);
        Phone.choose(7, 0);
        // At the base the workshop opens; "go" resumes the same mission with the same tank.
        Phone.choose(8, 1);
        Phone.waitFor("the workshop", () -> GameState.appState == 4);
        WorkshopTest.goOn();
        assertSame(tank, GameState.game.playerUnit);
        assertEquals(0, GameState.game.levelIndex);

        // Away from the base the workshop item shows the way back instead.
        long end = System.currentTimeMillis() + 20000;
        int[] keys = {GameState.keyArrowUp, GameState.keyArrowLeft, GameState.keyArrowDown, GameState.keyArrowRight};
        // Cycles up, left, down and right, holding each for 600 ms, until the tank leaves the base
        // cell or 20 seconds pass.
        for (int k = 0; atBase() && System.currentTimeMillis() < end; k = (k + 1) % 4) {
            GameState.canvas.keyPressed(keys[k]);
            Thread.sleep(600);
            GameState.canvas.keyReleased(keys[k]);
        }
        openMenu();
        // Away from the base, item 1 leads to screen 12 instead of the workshop, and item 0 there
        // returns to the in-game menu.
        Phone.choose(8, 1);
        Phone.choose(12, 0);

        // Exit asks first: "no" comes back, "yes" leaves to the main menu.
        Phone.choose(8, 4);
        Phone.choose(10, 1);
        Phone.choose(8, 4);
        Phone.choose(10, 0);
        Phone.waitFor("the main menu", () -> GameState.canvas.screenState == 0);
        assertTrue(GameState.game.exitRequested);
        assertNull(GameState.game.loopThread);
    }

    @Test
    public void b_resumeKeepsTheMissionAsItWas() throws Exception {
        WorkshopTest.startCampaign();
        GameLoop game = GameState.game;
        Thread.sleep(500);
        openMenu();
        Block tank = game.playerUnit;
        Vector units = GameState.units;
        int x = tank.worldX;
        int y = tank.worldY;
        int hp = tank.health;
        int count = units.size();
        // The position is unchanged after 300 ms with the menu open, which shows the mission is
        // paused.
        Thread.sleep(300);
        assertEquals(x, tank.worldX);
        Phone.choose(8, 0);
        Phone.waitFor("the mission", () -> GameState.appState == 2 && game.loopThread != null);
        assertSame(tank, game.playerUnit);
        assertSame(units, GameState.units);
        assertEquals(x, tank.worldX);
        assertEquals(y, tank.worldY);
        assertEquals(hp, tank.health);
        // Units may have been added after resuming, so only a drop in the count fails this check.
        assertTrue(units.size() >= count);
        assertEquals(0, game.levelIndex);
    }
}
