/*
 * Starts the MIDlet, answers the sound prompt with the right soft key, skips the intro and checks
 * the main menu. The menu must show on the canvas in screen state 0, every item must have a
 * non-blank label, and the arrow keys must wrap the selection at both ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void soundPromptIntroAndMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor("the sound prompt", () -> GameState.introScene != null && GameState.appState == 1
                && GameState.display.getCurrent() == GameState.canvas);
        Phone.press(GameState.keySoftRight);
        Phone.waitFor("sound on", () -> GameState.soundOn);
        // Digit 5 is pressed as many times as the intro needs, until appState leaves 1.
        while (GameState.appState == 1) {
            Phone.press(GameState.digitKey5);
        }
        Phone.waitFor("the main menu", () -> GameState.appState == 3 && GameState.canvas.menuItems != null);
        TankGameCanvas canvas = GameState.canvas;
        assertEquals(0, canvas.screenState);
        assertSame(canvas, GameState.display.getCurrent());
        String[] items = canvas.menuItems;
        assertTrue(items.length > 3);
        int visible = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].trim().length() > 0) {
                visible++;
            }
        }
        assertEquals("every main-menu item has a label", items.length, visible);
        // Down walks every item and wraps to the first one.
        for (int i = 1; i <= items.length; i++) {
            Phone.press(GameState.keyArrowDown);
            // With five items, presses 1 to 5 expect indexes 1, 2, 3, 4 and then 0.
            final int expected = i % items.length;
            Phone.waitFor("item " + expected, () -> GameState.canvas.selectedIndex == expected);
        }
        // The loop ends back on index 0, so up must wrap to the last index.
        Phone.press(GameState.keyArrowUp);
        Phone.waitFor("wrap upwards", () -> GameState.canvas.selectedIndex == items.length - 1);
        assertFalse(GameState.quitting);
    }
}
