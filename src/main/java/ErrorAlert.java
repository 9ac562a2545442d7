/*
 * Shows error messages in one shared Alert with a 3-second timeout. init() must run before the
 * first show(), since the constructor reads the image and show() uses the display.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ErrorAlert extends Alert {
    private static Image image;
    private static Display display;
    private static ErrorAlert instance=null;
    private ErrorAlert()
    {
        super("Error");
        setType(AlertType.ERROR);
        setTimeout(3000);
        setImage(image);
    }    
    public static void init(Image img, Display disp)
    {
        image=img;
        display=disp;
    }
    public static void show(String msg, Displayable d)
    {
        if(instance==null)
            instance=new ErrorAlert();
        instance.setString(msg);
        // Shows the alert, and the display moves on to d once the alert is dismissed.
        display.setCurrent(instance,d);
    }
}
