import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp sets up the holder, the menu canvas, the workshop and the game
 * loop, then runs the intro and the main menu on a thread of their own.
 */
public class tanksMidlet extends MIDlet {
    private boolean started = false;

    public tanksMidlet() {
    }

    protected void startApp() {
        // setup runs once; startApp after a pause only restarts the loops that stopApp ended.
        if (started) {
            resume();
            return;
        }
        started = true;
        GameState.midlet = this;
        GameState.display = Display.getDisplay(this);
        ErrorAlert.init(null, GameState.display);
        GameState.loadControls();
        readOptions();
        GameState.appState = 0;
        GameState.loadMenuImages();
        GameState.canvas = new TankGameCanvas();
        GameState.workshop = new Workshop();
        GameState.game = new GameLoop();
        // The intro and the menu run on their own thread so startApp returns at once, as MIDP
        // expects.
        new Thread() {
            public void run() {
                // The intro's constructor returns when the intro is over.
                new IntroScene();
                GameState.canvas.showMenu(false, false, false);
            }
        }.start();
    }

    /**
     * The options the menus store (TankGameCanvas options menu, IntroScene, loadLevel); a missing
     * record keeps the value the field starts with.
     */
    static void readOptions() {
        GameState.skipLocked = GameState.readBooleanRecord("options", 2, GameState.skipLocked);
        GameState.vibrationEnabled = GameState.readBooleanRecord("options", 3, GameState.vibrationEnabled);
        GameState.frameSkipEnabled = GameState.readBooleanRecord("options", 4, GameState.frameSkipEnabled);
        GameState.musicEnabled = GameState.readBooleanRecord("options", 6, GameState.musicEnabled);
        GameState.musicVolume = GameState.readIntRecord("options", 7, GameState.musicVolume);
        GameState.currentLevel = GameState.readIntRecord("options", 8, GameState.currentLevel);
    }

    /**
     * Back from a pause: the stopped loops start again through the screen that was showing.
     */
    private void resume() {
        GameState.display.setCurrent(GameState.canvas);
        // appState 2 is the game and 3 the menu; either way the menu reopens, and the game loop
        // does not restart directly.
        switch (GameState.appState) {
            case 2:
                GameState.canvas.showMenu(true, false, false);
                break;
            case 3:
                GameState.canvas.showMenu(false, false, false);
                break;
            case 4:
                // fromSaveList true keeps the cursor, scroll and mission of the visit that was
                // paused.
                GameState.workshop.openLevel(GameState.game.levelIndex, false, false, true);
                break;
            default:
                break;
        }
    }

    /**
     * Clearing each loop's thread field ends that loop at its next check; the threads are not
     * interrupted or joined.
     */
    private void stopLoops() {
        GameState.stopMusic();
        if (GameState.game != null) {
            GameState.game.exitRequested = true;
            GameState.game.loopThread = null;
        }
        if (GameState.canvas != null) {
            GameState.canvas.menuThread = null;
        }
        if (GameState.workshop != null) {
            GameState.workshop.repaintThread = null;
        }
    }

    protected void pauseApp() {
        stopLoops();
    }

    protected void destroyApp(boolean unconditional) {
        // Set before the loops stop, so code that runs as they end can see the app is quitting.
        GameState.quitting = true;
        stopLoops();
    }
}
