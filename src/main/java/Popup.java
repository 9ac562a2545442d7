import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The hidden info screen (7 and 9 held, then right on the options menu): game version, memory
 * and the online traffic counted so far. Its back command returns to the screen that opened it.
 */
public final class Popup extends Form implements CommandListener {
    /**
     * The screen shown again on the back command, kept as the caller passed it.
     */
    private Displayable back;
    private Command backCommand;

    public Popup(Displayable back) {
        super(GameState.appName);
        this.back = back;
        append("Версия: " + GameState.gameVersion + "\n");
        append("Память: " + GameState.getFreeMemoryKb() + " / " + GameState.getTotalMemoryKb() + " Kb\n");
        // HttpFetcher adds the size of every downloaded page to trafficBytes.
        append(GameState.replaceSizeToken("[C]", "Трафик: [C]", GameState.trafficBytes) + "\n");
        backCommand = new Command(GameState.backText, Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
        // The form puts itself on the display, so callers only construct it.
        GameState.display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // Only the back command acts; the values shown are read once, at construction.
            GameState.display.setCurrent(back);
        }
    }
}
