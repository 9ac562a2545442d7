/*
 * Drives the main-menu screens through the shared canvas and checks both what they show and what
 * they leave in the record stores. The @Before method brings the phone to the main menu once and
 * caches the canvas. Later tests only restore sound and volume and call showMenu, so stores and
 * key bindings carry over between tests unless a test clears them. The key tests delete the
 * controls store at their end, and the high-score tests zero that store first. Private fields are
 * reached by reflection, and a Device proxy counts vibrate calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The main-menu screens (about, help, options, key set-up, reset, high scores, the info screen) and
 * the rules they rest on. The MIDlet starts once per JVM with sound on; each test starts at the
 * main menu. "Across a restart" is checked on the record stores that tanksMidlet reads back,
 * through its own read-back (tanksMidlet.readOptions, GameState.loadControls).
 */
public class MenuTest {
    /**
     * Null only before the first test; mainMenu uses that to tell the first start from the later
     * ones.
     */
    private static TankGameCanvas canvas;

    @Before
    public void mainMenu() throws Exception {
        if (canvas == null) {
            Phone.toMainMenuWithSound();
            canvas = GameState.canvas;
        } else {
            // Sound on at full volume, as at the first start.
            GameState.soundOn = true;
            GameState.musicVolume = 100;
            canvas.showMenu(false, false, false);
        }
        Phone.waitFor("the main menu", () -> canvas.screenState == 0 && canvas.selectedIndex == 0);
    }

    private static void waitScreen(final int state) throws InterruptedException {
        // Waits until the screen's items are the very array held in nextMenuItems, not only until
        // screenState changes.
        Phone.waitFor("screen " + state, () -> canvas.screenState == state && canvas.menuItems == canvas.nextMenuItems);
    }

    private static void hold79() {
        // Codes 55 and 57 are '7' and '9'; both go down before either comes up, so the canvas sees
        // them held together.
        canvas.keyPressed(55);
        canvas.keyPressed(57);
        canvas.keyReleased(55);
        canvas.keyReleased(57);
    }

    @Test
    public void blankItemsAreSkipped() throws Exception {
        // Items 1 to 3 count as blank here: down from 0 lands on 4, down again wraps to 0, and up
        // wraps back to 4.
        canvas.menuItems = new String[]{"a", "", " b", "_c", "d"};
        Phone.press(GameState.keyArrowDown);
        assertEquals(4, canvas.selectedIndex);
        Phone.press(GameState.keyArrowDown);
        assertEquals(0, canvas.selectedIndex);
        Phone.press(GameState.keyArrowUp);
        assertEquals(4, canvas.selectedIndex);
    }

    @Test
    public void aboutScrollsTheCreditsWithItsMusicAndBackReturns() throws Exception {
        assertTrue(GameState.creditsText.contains("distributer: " + GameState.appName + " ~"));
        assertFalse(GameState.creditsText.contains("#rX ~"));
        Phone.choose(0, 4);
        // Item 4 of the main menu opens screen 6, and going back returns with item 4 still
        // selected.
        assertEquals(6, canvas.screenState);
        Phone.waitFor("about.mid", () -> "about.mid".equals(GameState.currentMusic));
        final int top = canvas.scrollTop;
        // scrollTop falls as the credits rise, so a drop of more than 10 from its first value
        // shows them moving.
        Phone.waitFor("the credits rise", () -> canvas.scrollTop < top - 10);
        Phone.press(GameState.keySoftLeft);
        waitScreen(0);
        assertEquals(4, canvas.selectedIndex);
        Phone.waitFor("intro.mid again", () -> "intro.mid".equals(GameState.currentMusic));
    }

    @Test
    public void helpScrollsWithUpAndDownAndBackReturns() throws Exception {
        Phone.choose(0, 5);
        waitScreen(7);
        Thread.sleep(300);
        final int top = canvas.scrollTop;
        Phone.press(GameState.keyArrowDown);
        Phone.press(GameState.keyArrowDown);
        Phone.waitFor("scrolled down", () -> canvas.scrollTop < top - 30);
        Phone.press(GameState.keyArrowUp);
        Phone.press(GameState.keyArrowUp);
        Phone.press(GameState.keyArrowUp);
        // Scrolling down lowers the scroll values; three ups after two downs leave targetScroll
        // held at maxScroll rather than past it.
        assertEquals("up stops at the top", canvas.maxScroll, canvas.targetScroll);
        Phone.press(GameState.keyOk);
        waitScreen(0);
        // OK also leaves help, returning with the help item, 5, selected.
        assertEquals(5, canvas.selectedIndex);
    }

    @Test
    public void optionsAreStoredAndReadBackAtTheNextStart() throws Exception {
        Phone.choose(0, 3);
        waitScreen(3);
        // Sound: select turns it off and on again, which asks for the menu music.
        Phone.press(GameState.keyOk);
        assertFalse(GameState.soundOn);
        assertEquals("", GameState.currentMusic);
        Phone.press(GameState.keyOk);
        Phone.waitFor("intro.mid", () -> "intro.mid".equals(GameState.currentMusic));
        // Each left step is 10: 100, 90, 80, 70.
        Phone.press(GameState.keyArrowLeft);
        Phone.press(GameState.keyArrowLeft);
        Phone.press(GameState.keyArrowLeft);
        assertEquals(70, GameState.musicVolume);
        // Vibration: off, then on (the phone vibrates), then off again.
        Phone.press(GameState.keyArrowDown);
        Phone.press(GameState.keyOk);
        assertFalse(GameState.vibrationEnabled);
        final Device host = DeviceFactory.getDevice();
        final int[] vibrations = {0};
        // The proxy counts calls named vibrate and passes every call on to the host device; the
        // finally block restores the host even if the press throws.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, (p, m, args) -> {
            if (m.getName().equals("vibrate")) {
                vibrations[0]++;
            }
            return m.invoke(host, args);
        }));
        try {
            Phone.press(GameState.keyOk);
        } finally {
            DeviceFactory.setDevice(host);
        }
        assertTrue(GameState.vibrationEnabled);
        assertEquals(1, vibrations[0]);
        Phone.press(GameState.keyOk);
        // The second on/off option, then music (its label swaps).
        Phone.press(GameState.keyArrowDown);
        Phone.press(GameState.keyOk);
        assertFalse(GameState.frameSkipEnabled);
        Phone.press(GameState.keyArrowDown);
        Phone.press(GameState.keyOk);
        assertFalse(GameState.musicEnabled);
        assertSame(GameState.soundOffText, canvas.menuItems[3]);
        // A new start begins with the fields' first values and reads the store back.
        GameState.vibrationEnabled = true;
        GameState.frameSkipEnabled = true;
        GameState.musicEnabled = true;
        GameState.musicVolume = 100;
        tanksMidlet.readOptions();
        assertFalse(GameState.vibrationEnabled);
        assertFalse(GameState.frameSkipEnabled);
        assertFalse(GameState.musicEnabled);
        assertEquals(70, GameState.musicVolume);
        // OK on the music row switches it back, and the label returns to soundOnText.
        Phone.press(GameState.keyOk);
        assertSame(GameState.soundOnText, canvas.menuItems[3]);
    }

    @Test
    public void volumeStaysWithin0And100AndZeroTurnsSoundOff() throws Exception {
        Phone.choose(0, 3);
        waitScreen(3);
        // The volume checks below need sound to be on at the start.
        if (!GameState.soundOn) {
            Phone.press(GameState.keyOk);
        }
        // Eleven right steps cover 0 to 100 from any start; the level stops at 100, and record 7
        // of the options store holds it.
        for (int i = 0; i < 11; i++) {
            Phone.press(GameState.keyArrowRight);
        }
        assertEquals(100, GameState.musicVolume);
        assertEquals(100, GameState.readIntRecord("options", 7, -1));
        // Nine left steps go from 100 to 10. The levels 90 down to 30 are written and 20 and 10
        // are not, so the record keeps 30.
        for (int i = 0; i < 9; i++) {
            Phone.press(GameState.keyArrowLeft);
        }
        assertEquals(10, GameState.musicVolume);
        assertTrue(GameState.soundOn);
        assertEquals("levels of 20 and below are not stored", 30, GameState.readIntRecord("options", 7, -1));
        // The first step gives 0, and the second stays at 0.
        Phone.press(GameState.keyArrowLeft);
        Phone.press(GameState.keyArrowLeft);
        assertEquals(0, GameState.musicVolume);
        assertFalse("volume 0 turns sound off", GameState.soundOn);
        Phone.press(GameState.keyArrowRight);
        assertEquals(10, GameState.musicVolume);
        assertTrue("raising it turns sound on", GameState.soundOn);
    }

    @Test
    public void keySetupBindsSavesRevertsAndIsLoadedBack() throws Exception {
        Phone.choose(0, 3);
        // Item 4 of the options opens the key set-up, screen 15.
        Phone.choose(3, 4);
        waitScreen(15);
        // Row 2 (up), second column: arm it and press '*'.
        Phone.press(GameState.keyArrowDown);
        Phone.press(GameState.keyArrowDown);
        // Down twice and right reach row 2, second column; OK arms it, and while armed the binding
        // holds -20000 until a key is pressed.
        Phone.press(GameState.keyArrowRight);
        Phone.press(GameState.keyOk);
        assertEquals(-20000, GameState.digitKey2);
        Phone.press('*');
        assertEquals('*', GameState.digitKey2);
        // Row 16 saves and returns to the options; row 17 drops unsaved changes.
        Phone.choose(15, 16);
        waitScreen(3);
        RecordStore store = RecordStore.openRecordStore("controls", false);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Record 1 of the controls store is a run of ints; skipping 17 of them (68 bytes) reaches
        // the one that holds digitKey2.
        data.skipBytes(17 * 4);
        assertEquals('*', data.readInt());
        // The last row throws an unsaved change away.
        Phone.choose(3, 4);
        waitScreen(15);
        canvas.selectedIndex = 2;
        Phone.press(GameState.keyOk);
        Phone.press('#');
        assertEquals('#', GameState.digitKey2);
        Phone.choose(15, 17);
        waitScreen(3);
        assertEquals('*', GameState.digitKey2);
        // A new start: the first values, then loadControls; the menus obey the stored key.
        GameState.digitKey2 = '2';
        GameState.loadControls();
        assertEquals('*', GameState.digitKey2);
        canvas.showMenu(false, false, false);
        // '*' now acts as up in the menus: from item 0 it wraps to the last item.
        Phone.press('*');
        assertEquals(canvas.menuItems.length - 1, canvas.selectedIndex);
        // Deleting the store keeps the '*' binding from being read back in later tests.
        GameState.deleteRecordStore("controls");
        GameState.loadControls();
    }

    @Test
    public void aBoundKeyIsFreedFromTheOtherRowsOfItsSectionOnly() throws Exception {
        Phone.choose(0, 3);
        Phone.choose(3, 4);
        waitScreen(15);
        // Traced through: row 3 takes up's -1, so keyArrowDown becomes -1 and row 2 is freed to
        // -10000. Row 7, in another section, takes -1 and frees nothing. Row 15 takes buyKey's -4
        // and frees row 13.
        int[][] cases = {
            // row, key; then the row it was taken from (-1: none in the section)
            {3, GameState.keyArrowUp, 2},
            {7, GameState.keyArrowUp, -1},
            {15, GameState.buyKey, 13},
        };
        for (int[] c : cases) {
            canvas.selectedIndex = c[0];
            canvas.keyMode = 0;
            Phone.press(GameState.keyOk);
            Phone.press(c[1]);
        }
        assertEquals(-1, GameState.keyArrowDown);
        assertEquals(-10000, GameState.keyArrowUp);
        assertEquals("another section keeps its copy", -1, GameState.workshopKey);
        assertEquals(-4, GameState.quickExitKey);
        assertEquals(-10000, GameState.buyKey);
        // Row 17 drops all three unsaved changes, restoring -1, -2 and -4.
        canvas.selectedIndex = 17;
        Phone.press(GameState.keyOk);
        waitScreen(3);
        assertEquals(-1, GameState.keyArrowUp);
        assertEquals(-2, GameState.keyArrowDown);
        assertEquals(-4, GameState.buyKey);
        GameState.deleteRecordStore("controls");
    }

    @Test
    public void resetSettingsAsksAndDeletesOptionsAndControlsOnly() throws Exception {
        // Stores a volume of 40 and a '*' binding, then reads the install id from the temp store,
        // which must already be non-zero.
        GameState.writeIntRecord("options", 7, 40);
        GameState.digitKey2 = '*';
        GameState.saveControls();
        int installId = GameState.readIntRecord("temp", 1, 0);
        assertNotEquals(0, installId);
        Phone.choose(0, 3);
        Phone.choose(3, 5);
        waitScreen(5);
        assertTrue(GameState.resetSettingsWarningText.length() > 0);
        assertEquals("the cursor starts on no", 1, canvas.selectedIndex);
        // OK on "no" keeps the stores, as the 40 still read back shows.
        Phone.press(GameState.keyOk);
        waitScreen(3);
        assertEquals(40, GameState.readIntRecord("options", 7, -1));
        Phone.choose(3, 5);
        waitScreen(5);
        // Up moves to "yes". OK then deletes options and controls, digitKey2 returns to '2', and
        // readOptions leaves the volume at 100 because it finds no record.
        Phone.press(GameState.keyArrowUp);
        Phone.press(GameState.keyOk);
        waitScreen(3);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("options"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("controls"));
        assertEquals('2', GameState.digitKey2);
        GameState.musicVolume = 100;
        tanksMidlet.readOptions();
        assertEquals(100, GameState.musicVolume);
        assertEquals("the temp store (install id, key) stays", installId, GameState.readIntRecord("temp", 1, 0));
    }

    /** The store stays open (the menu and updateHighScores never close it): zero its records. */
    private static void clearHighScores() throws Exception {
        RecordStore store = RecordStore.openRecordStore("high-scores", true);
        // Record ids start at 1. Each record is overwritten with four zero bytes, an int 0, so the
        // number of records stays the same.
        for (int id = 1; id <= store.getNumRecords(); id++) {
            store.setRecord(id, new byte[4], 0, 4);
        }
        store.closeRecordStore();
    }

    @Test
    public void highScoresShowTheFiveBestHighestFirst() throws Exception {
        clearHighScores();
        // Of these six scores the lowest, 100, is dropped: only the top five remain, highest
        // first.
        for (int score : new int[]{500, 100, 900, 300, 700, 800}) {
            GameState.updateHighScores(score);
        }
        // Main menu item 0 opens screen 1, and item 3 there opens the high scores, screen 2; OK
        // goes back to screen 1.
        Phone.choose(0, 0);
        Phone.choose(1, 3);
        waitScreen(2);
        Field seq = TankGameCanvas.class.getDeclaredField("highScores");
        seq.setAccessible(true);
        assertArrayEquals(new int[]{900, 800, 700, 500, 300}, (int[]) seq.get(canvas));
        Phone.press(GameState.keyOk);
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void aScoreIsInsertedInOrderAndOneBelowAllFiveIsNot() throws Exception {
        clearHighScores();
        // Each row is a score, followed by ranks 1 to 5 after it is added. 50 is below all five
        // and changes nothing; the last 200 only ties the fifth and is not inserted either.
        int[][] steps = {
            {300, 300, 0, 0, 0, 0},
            {500, 500, 300, 0, 0, 0},
            {400, 500, 400, 300, 0, 0},
            {100, 500, 400, 300, 100, 0},
            {200, 500, 400, 300, 200, 100},
            {50, 500, 400, 300, 200, 100},
            {600, 600, 500, 400, 300, 200},
            {200, 600, 500, 400, 300, 200},
        };
        for (int[] step : steps) {
            GameState.updateHighScores(step[0]);
            RecordStore store = RecordStore.openRecordStore("high-scores", false);
            // The store holds five records from the first score on, with zeros filling the unused
            // ranks.
            assertEquals(5, store.getNumRecords());
            for (int rank = 1; rank <= 5; rank++) {
                assertEquals("after " + step[0] + ", rank " + rank, step[rank],
                        new DataInputStream(new ByteArrayInputStream(store.getRecord(rank))).readInt());
            }
            store.closeRecordStore();
        }
    }

    @Test
    public void holding7And9ThenRightOpensTheInfoScreenWhichReturns() throws Exception {
        Phone.choose(0, 3);
        waitScreen(3);
        hold79();
        Phone.press(GameState.keyArrowRight);
        assertTrue(GameState.display.getCurrent() instanceof Popup);
        Popup popup = (Popup) GameState.display.getCurrent();
        // backCommand is private; calling commandAction with it acts as the popup's back key.
        Field back = Popup.class.getDeclaredField("backCommand");
        back.setAccessible(true);
        popup.commandAction((Command) back.get(popup), popup);
        Phone.waitFor("the options again", () -> GameState.display.getCurrent() == canvas);
        assertEquals(3, canvas.screenState);
        // Holding both again turns it off.
        hold79();
        Phone.press(GameState.keyArrowRight);
        // The second 7-and-9 hold turned the info screen off, so right must leave the canvas
        // shown; the pause gives any display change time to happen.
        Thread.sleep(200);
        assertSame(canvas, GameState.display.getCurrent());
    }
}
