import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMBO3 extends MIDlet
{
    public static Display display = null;
    public static GloftMBO3 instance = null;

    // Registers the running instance
    public GloftMBO3()
    {
        instance = this;
    }

    // Mandatory method (from MIDlet)
    public final void startApp()
    {
        // startApp runs again on every resume, so the canvas is created and initialised only on
        // the first start; later calls just show it again.
        if(GameCanvas.instance == null)
        {
            display = Display.getDisplay(this);
            GameCanvas.instance = new GameCanvas();
            GameCanvas.instance.startGame();
        }
        display.setCurrent(GameCanvas.instance);
    }

    // Mandatory method (from MIDlet)
    public final void pauseApp() {}

    // Mandatory method (from MIDlet)
    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
