package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * The {@link CalraRel} midlet, the regular starting point.
 */
public class Browser extends FakeMIDlet
{
    private boolean paused;

    /**
     * The singleton.
     */
    public static Browser instance;

    private static boolean started;

    /**
     * Tells if the app is exiting.
     */
    public static boolean destroying;

    /**
     * The main content.
     */
    public static Game game;

    /**
     * The singleton display.
     */
    public static FakeDisplay display;

    /**
     * Shows the pages: reads them through the attached reader.
     */
    public Handler navigator;

    /**
     * The reader of the page being opened.
     */
    public ResourceReader reader;

    /**
     * Makes a reader the one the next page is read through; the previous one's connection ends.
     */
    public void attach(ResourceReader reader)
    {
        // Attaching the reader that is already attached keeps its connection, and so does
        // attaching when the old reader has no stream.
        if (this.reader != null && this.reader != reader && this.reader.stream != null)
        {
            this.reader.command(this.reader.stream.handle, 6);
        }
        this.reader = reader;
    }

    /**
     * Requests the midlet to exit.
     */
    public static void exit()
    {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public void pauseApp()
    {
        paused = true;
    }

    /**
     * Runs on every start and resume: instance and display are always refreshed, but a Game is
     * only created on the first start.
     */
    public void startApp()
    {
        instance = this;
        display = FakeDisplay.getDisplay(this);
        // Resuming after pauseApp, or a repeated start, only clears the pause.
        if (paused || started)
        {
            paused = false;
            return;
        }
        started = true;
        new Game();
    }

    public void destroyApp(boolean unconditional)
    {
        // Set before saving, so other code can tell the app is exiting.
        destroying = true;

        if (game != null)
        {
            // With clearOnExit, the reopen index is reset before save, so the saved state has no
            // page to reopen.
            if (ResourceReader.clearOnExit)
            {
                ResourceReader.reopenIndex = -1;
            }
            ResourceReader.save(true);
            ResourceReader.putRecord("h1", Game.history);

            // The timer is cancelled only if it has not already been stopped.
            if (!ResourceReader.timerStopped)
            {
                game.timer.cancel();
            }
        }

        // Cleared so a later startApp creates a new Game.
        started = false;
    }

    static
    {
        CalraRel.classLoaded("Browser");
    }

    /**
     * Registers the class with CalraRel.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("Browser");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine()
    {
        // Leaves the instance fields paused, navigator and reader untouched.
        instance = null;
        started = false;
        destroying = false;
        game = null;
        display = null;

    }

}

// end of Browser
