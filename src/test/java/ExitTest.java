import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's last item ends the MIDlet (its own JVM: the MIDlet does not come back). */
public class ExitTest {
    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() throws Exception {
        Phone.toMainMenuWithSound();
        Phone.waitFor("intro.mid", () -> "intro.mid".equals(GameState.currentMusic));
        assertSame(GameState.midlet, MIDletBridge.getCurrentMIDlet());
        // The exit is the last item, so its index comes from the array length rather than a fixed
        // number.
        Phone.choose(0, GameState.canvas.menuItems.length - 1);
        // notifyDestroyed: the host drops the MIDlet and shows its own launcher.
        Phone.waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != GameState.midlet);
        // Ending the MIDlet must also stop the music: no tune name is left and no player remains.
        assertEquals("", GameState.currentMusic);
        assertNull(GameState.musicPlayer);
    }
}
