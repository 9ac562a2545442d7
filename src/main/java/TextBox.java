/**
 * Holds the mission texts that GameState.loadMap reads from a map file: the briefing shown before
 * a mission and in the workshop, and the result text. loadMap moves the previous result text to
 * previousResultText before it reads the next one.
 */
public final class TextBox {
    /**
     * These start empty, not null: Workshop tests their length before drawing them.
     */
    public static String bodyText = "";
    public static String resultText = "";
    public static String previousResultText = "";
}
