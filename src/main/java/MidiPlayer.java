import javax.microedition.lcdui.Image;

/**
 * A one-shot worker: the constructor starts a thread that waits ms milliseconds and then does
 * the job of its type. 1 vibration feedback, 2 music (arg is the track), 4 the player's air
 * strike on the cursor, 6 the game link by SMS to the number arg, 7 the registration SMS to the
 * number arg, 9 the bomber's air strike on GameState.airStrikeX/airStrikeY (arg is its power, "" for
 * the default).
 */
public final class MidiPlayer implements Runnable {
    /**
     * Loaded on the first strike and shared by all later ones; a failed load is tried again on the
     * next strike.
     */
    private static Image planeImage = null;
    private int type;
    private long ms;
    private String arg;

    public MidiPlayer(int type, long ms, String arg) {
        this.type = type;
        this.ms = ms;
        this.arg = arg;
        // The thread starts inside the constructor, so callers only create the object and need not
        // keep it.
        new Thread(this).start();
    }

    public void run() {
        // A delay of 0 or less runs the job at once, still on the new thread.
        if (ms > 0L) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // An interrupted wait still does the job, only earlier.
                e.printStackTrace();
            }
        }
        switch (type) {
            case 1:
                // Same switch as the options menu's vibration toggle.
                if (GameState.vibrationEnabled) {
                    GameState.display.vibrate(200);
                }
                break;
            case 2:
                if (GameState.soundOn) {
                    GameState.playMusic(arg, -1);
                } else {
                    GameState.stopMusic();
                }
                break;
            case 4: {
                // The air-strike cursor is still the controlled object: the strike goes to its
                // cell, and control returns to the player's tank.
                Actor cursor = (Actor) GameState.game.controller;
                // Cells are 20 pixels: column 3, row 2 gives x 60, y 40.
                int x = cursor.getCol() * 20;
                int y = cursor.getRow() * 20;
                // When the tank itself is the controller it stays on its layer and keeps control.
                if (GameState.game.controller != GameState.game.playerUnit) {
                    cursor.removeFromLayer();
                    GameState.game.controller = GameState.game.playerUnit;
                }
                airStrike(x, y, 0);
                break;
            }
            case 6:
                SmsHandler.sendSms(arg, GameState.promoText);
                break;
            case 7: {
                // The [Y] text of the registration page (TankGameCanvas.fillTemplates).
                String prefix = GameState.levelAuthor + (GameState.levelAuthor.length() == 1 ? "" : " ");
                String suffix = (GameState.emptyString.length() > 0 ? " " : "") + GameState.emptyString;
                SmsHandler.sendSms(arg, prefix + GameState.pendingText + suffix);
                break;
            }
            case 9:
                // A non-numeric arg throws NumberFormatException here, which ends this thread with
                // no strike.
                airStrike(GameState.airStrikeX, GameState.airStrikeY, arg.length() > 0 ? Integer.parseInt(arg) : 0);
                break;
            default:
                break;
        }
    }

    /**
     * The plane flies in diagonally from 120 pixels below-left of the target; power 0 lets Effect
     * take the power from the air-strike upgrade.
     */
    private static void airStrike(int x, int y, int power) {
        try {
            if (planeImage == null) {
                planeImage = Image.createImage("/plane.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // No plane: free the slot that the strike's caller took.
            GameState.game.airStrikeActive = false;
            return;
        }
        new Effect(planeImage, 0, 120, x, y, power);
    }
}
