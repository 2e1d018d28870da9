/*
 * Binds the MIDP lifecycle to one Screen. The constructor publishes the instance in a static field
 * and creates a running Screen. startApp makes that Screen current, and pauseApp stops its thread
 * before reporting the pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    private Screen screen;

    public GameMidlet() {
        instance = this;
        screen = new Screen();
        screen.running = true;
    }

    protected void destroyApp(boolean unconditional) {
        screen = null;
        notifyDestroyed();
    }

    protected void startApp() {
        // destroyApp sets screen to null, so a later start builds a new one here.
        if (screen == null) screen = new Screen();
        // Setting the canvas that is already shown would hide it again after showing it.
        if (Display.getDisplay(this).getCurrent() != screen) Display.getDisplay(this).setCurrent(screen);
        screen.paintFooter();
    }

    protected void pauseApp() {
        screen.stopThread();
        notifyPaused();
        screen.hideNotify();
    }
}
