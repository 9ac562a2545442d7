/**
 * Country-dependent texts. refresh() runs after each country load (GameState.loadLevel, which
 * also builds the "other country" page) and fills the registration page again from the loaded
 * country line, so the page never shows another country's number or price.
 */
public final class MainCanvas {

    /**
     * Before any country is loaded this does nothing, so an early call leaves the page as it is.
     */
    public static void refresh() {
        // Only a country that passed its check has a complete line to fill from.
        if (GameState.currentLevel > -1 && GameState.levelTitle != null) {
            TankGameCanvas.fillTemplates();
        }
    }
}
