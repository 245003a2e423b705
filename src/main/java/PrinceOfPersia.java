/*
 * MIDlet entry point. The constructor records the instance and creates the Game, startApp restores
 * its canvas on each start, and destroyApp clears the display before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PrinceOfPersia extends MIDlet
{
    static Game game = null;
    static PrinceOfPersia instance;
    static boolean paused = false;
    static long buildStamp = 50467957L;

    public PrinceOfPersia()
    {
        instance = this;
        game = new Game();
    }

    public final void startApp()
    {
        game.restoreCanvas();
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        game = null;
    }

}
