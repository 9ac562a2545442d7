import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStateRulesTest {
    @BeforeClass
    public static void startHost() throws Exception {
        // Record stores need the MIDlet's host.
        Phone.start();
        Phone.waitFor("the MIDlet", () -> GameState.midlet != null && GameState.introScene != null);
    }

    @Test
    public void recordHelpersKeepValuesAndFallBackToDefaults() {
        // An unwritten record gives the default passed in, here 42.
        assertEquals(42, GameState.readIntRecord("rules", 3, 42));
        GameState.writeIntRecord("rules", 3, -7);
        assertEquals(-7, GameState.readIntRecord("rules", 3, 42));
        // The records before the written one exist but are empty: they give the default.
        assertEquals(5, GameState.readIntRecord("rules", 1, 5));
        // Booleans share the store with ints; the re-read of record 3 afterwards checks that
        // writing record 4 left it alone.
        assertTrue(GameState.readBooleanRecord("rules", 4, true));
        GameState.writeBooleanRecord("rules", 4, false);
        assertFalse(GameState.readBooleanRecord("rules", 4, true));
        assertEquals(-7, GameState.readIntRecord("rules", 3, 42));
    }

    @Test
    public void tokensAreReplacedOnceAndOnlyWhenPresent() {
        // Only the first token is replaced; the second "[X]" stays as written.
        assertEquals("SMS to 1234 now [X]", GameState.replaceStringToken("[X]", "SMS to [X] now [X]", "1234"));
        assertEquals("no token", GameState.replaceStringToken("[X]", "no token", "1234"));
        assertEquals("price 30 rub", GameState.replaceIntToken("[P]", "price [P] rub", 30));
    }

    @Test
    public void textEndingInASpaceAtTheRightLimitIsDrawn() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
        // Left-aligned, then centred and measured: the space is the last character and the line
        // is already past the limit.
        GameState.drawText("a ", g, 10, 10, 0, 0, false, false);
        GameState.drawText("a ", g, 1, 10, 0, 0, true, true);
        // One line only: the trailing space must not open an empty second line.
        assertEquals(1, GameState.lineCount);
    }
}
