/*
 * MIDlet entry point that records itself in instance and builds the GameCanvas on construction;
 * stop() clears running, and the lifecycle callbacks do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance;
    public static boolean running = true;

    public Main() {
        instance = this;
        try {
            new GameCanvas(this);
        } catch (Exception e) {
        }

    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void stop() {
        running = false;
    }
}
