import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Its own JVM: once hit, the lock stays for the rest of the run. */
public class TrialLockTest {
    @Test
    public void withNoKeyStoredMissionSevenStaysLocked() throws Exception {
        // Mission 6 (index 5) is the contrast and places spawn points. The "temp" record reads 0,
        // so no key is stored.
        Block tank = MissionTest.start(5, true);
        assertTrue(GameState.spawnPoints.size() > 1);
        assertEquals(0, GameState.readIntRecord("temp", 2, 0));
        GameLoop game = GameState.game;
        MissionTest.start(6, true);
        assertEquals(6, game.levelIndex);
        // The map is read, but nothing is placed on it and its target cannot be reached.
        assertEquals(2, GameState.missionGoal);
        assertEquals(0, GameState.spawnPoints.size());
        assertEquals(0, GameState.powerUps.size());
        assertNull(GameState.goalMarkers[0]);
        for (int i = 0; i < 40; i++) {
            assertNull(GameState.towers[i]);
        }
        // Driving and waiting brings no win and no enemies, and the player keeps mission 6's tank.
        MissionTest.hold(GameState.keyArrowUp, 500);
        Thread.sleep(1500);
        assertFalse(game.levelWon);
        assertEquals(0, MissionTest.units(false));
        assertTrue(tank == game.playerUnit);
    }
}
