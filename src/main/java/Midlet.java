/*
 * Starts the game: on the first start it shows the shared GameCanvas and runs it on its own
 * thread, and pause, resume and destroy are passed to the canvas or the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Midlet extends MIDlet
{
    private GameCanvas canvas;
    
    public static Midlet instance;
    
    public Midlet()
    {
        instance = this;
    }
    
    public final void destroyApp(boolean unconditional)
    {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public final void pauseApp()
    {
        notifyPaused();
        GameCanvas.getInstance().hideNotify();
    }

    public final void startApp() throws MIDletStateChangeException
    {
        // The null check keeps a resume from starting a second canvas thread.
        if (this.canvas == null) {
            this.canvas = GameCanvas.getInstance();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
        GameCanvas.getInstance().showNotify();
    }
}
