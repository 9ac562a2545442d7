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
        start();
        waitFor("the sound prompt", () -> GameState.hud != null && GameState.level == 1);
        press(GameState.keySoftLeft);
        while (GameState.level == 1) {
            press(GameState.digitKey5);
        }
        waitFor("the main menu", () -> GameState.level == 3 && GameState.canvas.menuItems != null);
    }

    static void press(int keyCode) throws InterruptedException {
        GameState.canvas.keyPressed(keyCode);
        Thread.sleep(30);
        GameState.canvas.keyReleased(keyCode);
        Thread.sleep(30);
    }
}
