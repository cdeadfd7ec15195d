/*
 * Connects the MIDlet lifecycle to one Game made in the constructor: start resumes it, pause
 * pauses it, destroy shuts it down and then notifies the platform.
 */
import javax.microedition.midlet.MIDlet;

public class ChessMIDlet extends MIDlet
{

    public ChessMIDlet()
    {
        instance = this;
        game = new Game();
    }

    public final void startApp()
    {
        game.resume();
    }

    public final void pauseApp()
    {
        game.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        game.shutdown();
        notifyDestroyed();
    }

    static long timestamp = -1L;
    static ChessMIDlet instance;
    static Game game;

}
