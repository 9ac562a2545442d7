/*
 * Drives registration, key entry, incoming SMS and send-to-friend on the running MIDlet by
 * pressing keys, then checks screen states, stored records and MicroEmulator's SMS outbox. The
 * game is started once for the whole class and reached through Phone.toMainMenu. The helpers move
 * the menu cursor, wait until a screen has finished switching, and feed keys to the current
 * PinCanvas. Tests that overwrite GameState fields or add a resource file restore or delete them
 * in finally blocks, so the next test sees the game's own values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Outbox;

/**
 * Registration (country list, registration SMS, key entry) and send-to-friend from the main menu.
 * Every test starts and ends on the main menu.
 */
public class RegistrationSmsTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.toMainMenu();
    }

    private static TankGameCanvas canvas() {
        return GameState.canvas;
    }

    private static void choose(int index) throws InterruptedException {
        for (int i = 0; canvas().selectedIndex != index; i++) {
            // Caps the presses at 40, so an item that never gets selected fails the test instead
            // of looping forever.
            assertTrue("item " + index + " reachable", i < 40);
            Phone.press(GameState.keyArrowDown);
        }
        Phone.press(GameState.keyOk);
    }

    private static void screen(final int state) throws InterruptedException {
        // The screen counts as shown only when menuItems is the very array in nextMenuItems;
        // screenState alone can change before the new items are swapped in.
        Phone.waitFor("screen " + state, () -> canvas().screenState == state && canvas().menuItems == canvas().nextMenuItems);
    }

    /** Sends a key to the current PinCanvas (the phone's current screen). */
    private static void pin(int... keys) throws InterruptedException {
        for (int k : keys) {
            GameState.pinCanvas.keyPressed(k);
        }
    }

    private static String[] lastSms() {
        // Returns null on an empty outbox; otherwise an entry is read as {address, text}, as the
        // assertions on index 0 and 1 expect.
        return Outbox.sent.isEmpty() ? null : (String[]) Outbox.sent.lastElement();
    }

    @Test
    public void registrationPageSendsTheYTextToTheChosenCountry() throws Exception {
        // A currentLevel of -1 means no country; choosing list item 1 (Украина) sets it to 1.
        GameState.currentLevel = -1; // a new user: no country chosen yet
        choose(2);
        screen(16);
        // Three countries, a blank separator, then the other-country and back items.
        assertEquals(Arrays.asList("Россия", "Украина", "Беларусь", "", GameState.otherKingdomTitle, GameState.backText),
                Arrays.asList(canvas().menuItems));
        choose(1);
        screen(9);
        assertEquals(1, GameState.currentLevel);
        String page = GameState.registrationText;
        String yText = "tank " + GameState.pendingText;
        // The page must carry Ukraine's short number 2222, the text "tank " followed by
        // pendingText, and the price in hryvnias.
        assertTrue(page, page.contains("гражданин #wУкраины,") && page.contains("на номер #w2222 ")
                && page.contains("~~#w" + yText + " ~~") && page.contains("стоимость SMS - 5 гривен.")
                && page.contains("Номер вашей копии игры: " + GameState.pendingText + "."));
        int before = Outbox.sent.size();
        choose(0);
        Phone.waitFor("the registration SMS", () -> Outbox.sent.size() == before + 1);
        // The sent message goes to the page's number with exactly the text shown on the page.
        assertEquals(Arrays.asList("2222", yText), Arrays.asList(lastSms()));
        // "Сменить страну" goes back to the list with the current country selected.
        choose(2);
        screen(16);
        assertEquals(1, canvas().selectedIndex);
        // Item 2 of the list is Беларусь, whose page uses the number 3333.
        choose(2);
        screen(9);
        assertTrue(GameState.registrationText.contains("на номер #w3333 "));
        choose(3);
        screen(0);
        // Back to the main menu; the options record keeps the chosen country as 2, and no second
        // SMS was sent.
        assertEquals(2, GameState.readIntRecord("options", 8, -1));
        assertEquals(before + 1, Outbox.sent.size());
    }

    @Test
    public void everyNumbersLineCarriesItsCheckValueAndAWrongOneIsNotOffered() throws Exception {
        GameState.loadLevel(0);
        // Level 0 loads four lines from the numbers file; each line's value must equal (killTable
        // + 255) * 8, so a killTable entry of 0 gives 2040.
        assertEquals(4, GameState.frameCounter);
        for (int i = 0; i < GameState.frameCounter; i++) {
            assertEquals("line " + i, (GameState.killTable[i] + 255) * 8, GameState.levelNumbers[i]);
        }
        // The same file with Ukraine's check value off by one step, found first on the classpath.
        File dir = new File(RegistrationSmsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Written into the test classes directory, this copy shadows the packaged numbers.dat.
        File doctored = new File(dir, "numbers.dat");
        byte[] data;
        try (InputStream in = GameState.class.getResourceAsStream("/numbers.dat")) {
            data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
        }
        String text = new String(data, "UTF-16BE");
        // Ukraine's check value is the first field of the second line: from just after the first
        // line feed up to the next ';'.
        String ukraine = text.substring(text.indexOf('\n') + 1, text.indexOf(';', text.indexOf('\n')));
        text = text.replace(ukraine + ";Украина", (Integer.parseInt(ukraine) + 128) + ";Украина");
        Files.write(doctored.toPath(), text.getBytes("UTF-16BE"));
        try {
            int before = Outbox.sent.size();
            choose(2);
            // Another test may already have chosen a country, so the registration page can open
            // first; its item 2 leads to the country list.
            Phone.waitFor("the country list", () -> canvas().screenState == 16 || canvas().screenState == 9);
            if (canvas().screenState == 9) {
                choose(2);
            }
            screen(16);
            choose(1);
            screen(0);
            // A line whose check value is off is refused: choosing it returns to the main menu
            // with no country and no SMS.
            assertEquals(-1, GameState.currentLevel);
            assertEquals(before, Outbox.sent.size());
        } finally {
            // The copy is removed whatever happens, and a failed delete fails the test.
            assertTrue(doctored.delete());
        }
    }

    @Test
    public void templatesFillEveryToken() {
        // Keeps the two fields this test overwrites so the finally block can restore them.
        String author = GameState.levelAuthor, code = GameState.emptyString;
        try {
            GameState.loadLevel(0);
            GameState.levelAuthor = "t";
            GameState.emptyString = "sub7";
            // Rebuilds the template texts from the current fields.
            TankGameCanvas.fillTemplates();
            String page = GameState.registrationText;
            assertFalse(page, page.contains("[N]") || page.contains("[P]") || page.contains("[X]")
                    || page.contains("[Y]") || page.contains("[M]"));
            // A one-letter keyword takes no space; a code prefix follows after one.
            assertTrue(page, page.contains("~~#wt" + GameState.pendingText + " sub7 ~~"));
            // The page is filled in for Russia: number 1111 and a price of 30 rubles.
            assertTrue(page, page.contains("гражданин #wРоссии,") && page.contains("#w1111 ") && page.contains("- 30 рублей."));
        } finally {
            GameState.levelAuthor = author;
            GameState.emptyString = code;
        }
    }

    @Test
    public void keyEntryRefusesAndStoresNothing() throws Exception {
        choose(2);
        Phone.waitFor("the registration page", () -> canvas().screenState == 9 || canvas().screenState == 16);
        // From the country list, item 0 (Россия) picks a country and opens the registration page.
        if (canvas().screenState == 16) {
            choose(0);
            screen(9);
        }
        choose(1);
        Phone.waitFor("the key screen", () -> GameState.display.getCurrent() == GameState.pinCanvas);
        PinCanvas pinCanvas = GameState.pinCanvas;
        // -8 erases one digit, so "123" becomes "12".
        pin('1', '2', '3', -8);
        assertEquals("12", pinCanvas.digits);
        // The left soft key also erases one digit: "12" becomes "1", seven more digits make eight,
        // and the final '1' is not taken.
        pin(GameState.keySoftLeft, '4', '5', '6', '7', '8', '9', '0', '1');
        assertEquals("eight digits at most", "14567890", pinCanvas.digits);
        // An incomplete key: the right key does nothing, clearing leaves without storing.
        pin(-8, GameState.keySoftRight);
        Thread.sleep(200);
        assertSame(pinCanvas, GameState.display.getCurrent());
        // -11 leaves the key screen without storing anything.
        pin(-11);
        Phone.waitFor("the menu canvas", () -> GameState.display.getCurrent() == canvas());
        // A wrong key: digits 2..5 "0000" never match the check value's leading digits.
        choose(1);
        Phone.waitFor("the key screen again", () -> GameState.display.getCurrent() == GameState.pinCanvas);
        // Each opening of key entry creates a new PinCanvas.
        assertNotSame(pinCanvas, GameState.pinCanvas);
        pin('1', '0', '0', '0', '0', '0', '0', '0', GameState.keySoftRight, '5');
        assertEquals("the refusal takes no more digits", "10000000", GameState.pinCanvas.digits);
        // With another id version no key passes.
        GameState.difficulty2 = 0;
        try {
            pin(GameState.keySoftRight);
            choose(1);
            Phone.waitFor("the key screen a third time", () -> GameState.display.getCurrent() == GameState.pinCanvas);
            pin('1', '2', '3', '4', '5', '6', '7', '8', GameState.keySoftRight, '5');
            assertEquals("12345678", GameState.pinCanvas.digits);
        } finally {
            GameState.difficulty2 = 3;
        }
        // No refusal stored anything: the temp record still reads 0 and the game is not paused.
        assertEquals(0, GameState.readIntRecord("temp", 2, 0));
        assertFalse(GameState.isPaused);
        // Confirming the refusal goes back to the main menu.
        pin(GameState.keySoftRight);
        Phone.waitFor("the menu canvas", () -> GameState.display.getCurrent() == canvas());
        screen(0);
    }

    @Test
    public void incomingMessagesAreReadAfterAFailedReceive() throws Exception {
        // No send is open, so the shared sending connection is empty; the message comes on the
        // connection that signals it. Its first receive fails.
        final int[] receives = {0};
        MessageConnection incoming = new MessageConnection() {
            public Message newMessage(String type) {
                return null;
            }

            public void send(Message message) {
            }

            public Message receive() throws IOException {
                if (receives[0]++ == 0) {
                    throw new IOException("lost");
                }
                return new TextMessage() {
                    public String getAddress() {
                        return "sms://+7900";
                    }

                    public String getPayloadText() {
                        return "hello";
                    }

                    public void setPayloadText(String text) {
                    }
                };
            }

            public void close() {
            }
        };
        SmsHandler handler = new SmsHandler();
        // The handler reads messages on its own daemon thread, so it cannot keep the JVM alive
        // after the tests end.
        Thread reader = new Thread(handler);
        reader.setDaemon(true);
        reader.start();
        handler.notifyIncomingMessage(incoming);
        // Two notifications are sent; exactly two receive calls are expected, the failed one and
        // the one whose message appears in an Alert.
        handler.notifyIncomingMessage(incoming);
        try {
            Phone.waitFor("the message shown", () -> GameState.display.getCurrent() instanceof Alert);
            assertEquals(2, receives[0]);
        } finally {
            // Puts the menu canvas back on the display, so later tests can press keys on it again.
            GameState.display.setCurrent(canvas());
            Phone.waitFor("the menu canvas", () -> GameState.display.getCurrent() == canvas());
        }
    }

    @Test
    public void sendToFriendSendsThePromoTextToTheNumber() throws Exception {
        choose(1);
        screen(14);
        assertTrue(GameState.inviteFriendText.contains(GameState.siteHost));
        choose(0);
        Phone.waitFor("the phone-number screen", () -> GameState.display.getCurrent() == GameState.pinCanvas);
        // Number entry starts with a "+".
        assertEquals("+", GameState.pinCanvas.digits);
        int before = Outbox.sent.size();
        // "+79": three characters are not enough to send.
        pin('7', '9', GameState.keySoftRight);
        // Waits long enough for a wrong screen change to show before checking that the screen
        // stayed.
        Thread.sleep(200);
        assertSame(GameState.pinCanvas, GameState.display.getCurrent());
        pin('1', GameState.keySoftRight);
        Phone.waitFor("the invitation", () -> Outbox.sent.size() == before + 1);
        // The invitation goes to the typed number "+791" with the fixed promo text ending in
        // wapHost.
        assertEquals("+791", lastSms()[0]);
        assertEquals("Igrayu seichas v Tanchiki na mobile. Skachivay besplatno otsyuda: " + GameState.wapHost, lastSms()[1]);
        Phone.waitFor("the menu canvas", () -> GameState.display.getCurrent() == canvas());
        // An emptied number leaves without sending.
        choose(0);
        Phone.waitFor("the phone-number screen again", () -> GameState.display.getCurrent() == GameState.pinCanvas);
        // From "+", the first left soft key empties the number and the second leaves the screen.
        pin(GameState.keySoftLeft, GameState.keySoftLeft);
        Phone.waitFor("the menu canvas", () -> GameState.display.getCurrent() == canvas());
        Thread.sleep(300);
        // The pause before counting gives a stray send time to reach the outbox.
        assertEquals(before + 1, Outbox.sent.size());
        // Item 1 of screen 14 returns to the main menu.
        choose(1);
        screen(0);
    }
}
