import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the game canvas L once and shows it.
 */
public class Game extends MIDlet {
    L canvas;

    protected void startApp() {
        if (canvas == null) canvas = new L();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
