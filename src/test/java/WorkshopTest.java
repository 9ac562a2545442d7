import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The workshop between campaign missions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkshopTest {
    /**
     * Runs once for the class. Test b continues the mission 2 that test a starts, so the methods
     * must run in name order.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMainMenu();
    }

    /** Main menu, play, campaign, the briefing's "go": mission 1 runs. */
    static void startCampaign() throws InterruptedException {
        Phone.choose(0, 0);
        Phone.choose(1, 0);
        Phone.choose(11, 0);
        Phone.waitFor("mission 1", () -> GameState.appState == 2 && GameState.game.loopThread != null);
    }

    /** The mission ends (won or lost) and the right soft key goes on to the workshop. */
    static void endMission(boolean won) throws InterruptedException {
        // Sets the flag and presses the right soft key again until the app leaves the mission
        // state (2), for at most 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (GameState.appState == 2 && System.currentTimeMillis() < end) {
            if (won) {
                GameState.game.levelWon = true;
            } else {
                GameState.game.levelLost = true;
            }
            Phone.press(GameState.keySoftRight);
        }
        // Waiting for the repaint thread as well as state 4 means the workshop has started before
        // the next key press.
        Phone.waitFor("the workshop", () -> GameState.appState == 4 && GameState.workshop.repaintThread != null);
    }

    /** From the workshop's first weapon row: left soft key to the exit row, up twice to "go". */
    static void goOn() throws InterruptedException {
        // Assumes the cursor is on the first weapon row; from any other row these keys do not
        // reach "go".
        Phone.press(GameState.keySoftLeft);
        Phone.press(GameState.keyArrowUp);
        Phone.press(GameState.keyArrowUp);
        Phone.press(GameState.keyOk);
        Phone.waitFor("the mission", () -> GameState.appState == 2 && GameState.game.loopThread != null);
    }

    @Test
    public void a_wonMissionOpensWorkshopWhereBuyingEquipsTheNextMission() throws Exception {
        startCampaign();
        Block tank = GameState.game.playerUnit;
        tank.money = 100;
        tank.experience = 3;
        int shells = tank.items[1];
        endMission(true);

        assertTrue(TextBox.bodyText, TextBox.bodyText.indexOf(GameState.missionLabel + " 2") >= 0);
        assertEquals(100, GameState.savedMoney);
        assertEquals(3, GameState.savedExperience);
        // The first row is the shells: 20 coins for the 30 of the description.
        Phone.press(GameState.keyArrowRight);
        // One buy: 100 - 20 = 80 coins.
        assertEquals(80, GameState.savedMoney);
        assertEquals(shells + 30, GameState.savedItems[1]);
        // Fire opens the description; the next key only closes it.
        Phone.press(GameState.keyOk);
        // This only closes the description; a buy here would leave 60.
        Phone.press(GameState.keyArrowRight);
        assertEquals(80, GameState.savedMoney);

        goOn();
        Block next = GameState.game.playerUnit;
        // Mission 2 gets a new Block, but money, experience and shells carry over.
        assertNotSame(tank, next);
        assertEquals(1, GameState.game.levelIndex);
        assertEquals(80, next.money);
        assertEquals(3, next.experience);
        assertEquals(shells + 30, next.items[1]);
    }

    @Test
    public void b_lostMissionRetriesFromItsStartAndTooFewCoinsBuyNothing() throws Exception {
        // Mission 2 from test a: 80 coins and the bought shells at its start.
        Phone.waitFor("mission 2", () -> GameState.appState == 2 && GameState.game.levelIndex == 1);
        Block tank = GameState.game.playerUnit;
        int shells = tank.items[1];
        tank.money = 500;
        // Changes made during mission 2. Losing it restores its start: 80 coins and the bought
        // shells.
        tank.items[1] = 0;
        endMission(false);

        assertEquals(1, GameState.game.levelIndex);
        assertEquals(80, GameState.savedMoney);
        assertEquals(shells, GameState.savedItems[1]);
        // Four buys spend the 80 coins; the fifth finds too few and changes nothing.
        for (int i = 0; i < 5; i++) {
            Phone.press(GameState.keyArrowRight);
        }
        assertEquals(0, GameState.savedMoney);
        assertEquals(shells + 4 * 30, GameState.savedItems[1]);

        goOn();
        assertEquals(1, GameState.game.levelIndex);
        assertEquals(0, GameState.game.playerUnit.money);
        assertEquals(shells + 4 * 30, GameState.game.playerUnit.items[1]);
    }
}
