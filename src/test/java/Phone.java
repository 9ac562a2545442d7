import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, on a thread of the test JVM, and
 * drives the game's canvas with key events.
 */
final class Phone {
    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    static void start() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "tanksMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Starts the MIDlet, answers the sound prompt (left soft key: sound off), skips the intro. */
    static void toMainMenu() throws InterruptedException {
        toMainMenu(GameState.keySoftLeft);
    }

    /** As toMainMenu, but answers the sound prompt with sound on (right soft key). */
    static void toMainMenuWithSound() throws InterruptedException {
        toMainMenu(GameState.keySoftRight);
    }

    private static void toMainMenu(int soundKey) throws InterruptedException {
        start();
        waitFor("the sound prompt", () -> GameState.introScene != null && GameState.appState == 1);
        press(soundKey);
        while (GameState.appState == 1) {
            press(GameState.digitKey5);
        }
        waitFor("the main menu", () -> GameState.appState == 3 && GameState.canvas.menuItems != null
                && GameState.canvas.menuThread != null);
        // showMenu sets appState first and the menu last: let it finish before the next key.
        Thread.sleep(200);
    }

    static void press(int keyCode) throws InterruptedException {
        GameState.canvas.keyPressed(keyCode);
        Thread.sleep(30);
        GameState.canvas.keyReleased(keyCode);
        Thread.sleep(30);
    }

    /** Waits for menu screen `state`, moves the cursor down to item `index` and selects it. */
    static void choose(final int state, final int index) throws InterruptedException {
        waitFor("menu screen " + state, () -> GameState.appState == 3 && GameState.canvas.screenState == state);
        while (GameState.canvas.selectedIndex != index) {
            press(GameState.keyArrowDown);
        }
        press(GameState.keyOk);
    }

    /**
     * Two emulated Bluetooth devices in this JVM (BlueCove's in-process emulator server): the game's
     * threads use the calling thread's device, EmulatorTestsHelper.runNewEmulatorStack runs code on
     * another one. Device inquiries last one second instead of eleven.
     */
    static void bluetooth() throws Exception {
        java.io.File config = java.io.File.createTempFile("bluecove-emu", ".properties");
        config.deleteOnExit();
        java.nio.file.Files.write(config.toPath(), "deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n".getBytes());
        System.setProperty("bluecove.emulator.properties", config.getPath());
        com.intel.bluetooth.EmulatorTestsHelper.startInProcessServer();
        com.intel.bluetooth.EmulatorTestsHelper.useThreadLocalEmulator();
        com.intel.bluetooth.BlueCoveImpl.setDefaultThreadBluetoothStackID(com.intel.bluetooth.BlueCoveImpl.getThreadBluetoothStackID());
    }

    /** Whether a shell of `unit` is in flight. */
    static boolean shotBy(Block unit) {
        for (int i = 0; i < GameState.bombs.size(); i++) {
            if (((Bomb) GameState.bombs.elementAt(i)).owner == unit) {
                return true;
            }
        }
        return false;
    }
}
