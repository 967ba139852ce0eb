/*
 * Runs the game as a MIDlet: the constructor publishes itself in instance, and startApp creates
 * the display and canvas only on its first call. exitGame, guarded by exitRequested so it acts
 * once, stops the canvas thread, passes null to setCurrent and reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {
    public TankWarCanvas gameCanvas = null;
    public Display display = null;
    public boolean exitRequested = false;
    public static MainMIDlet instance;

    public MainMIDlet() {
       
        instance = this;
    }

    public void pauseApp() {
    }
    public void startApp() {
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            this.gameCanvas = new TankWarCanvas();
            this.display.setCurrent(this.gameCanvas);
        }
    }
    public void exitGame() {
        if (!exitRequested) {
        	exitRequested = true;
            this.gameCanvas.stopThread();
            Display.getDisplay(this).setCurrent(null);
            this.destroyApp(true);
        }
    }
    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
