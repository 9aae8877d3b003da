package unnamed;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * Starts the app, or shuts it down when no midlet is given.
 */
public final class AppStarter
{
    /**
     * A null midlet means shut down; otherwise start the app at the given size.
     */
    public AppStarter(FakeMIDlet midlet, int width, int height)
    {
        try
        {
            if (midlet != null)
            {
                Utils.start(midlet, width, height);
            }
            else if (Utils.lock != null)
            {
                // The shutdown steps run under Utils.lock and in this order: the stopping flag
                // first, then threads, then state, and the store is closed last.
                synchronized (Utils.lock)
                {
                    Utils.stopping = true;
                    Utils.stopThreads();
                    Utils.saveState();
                    Utils.freeResources();
                    Utils.closeStore();
                }
            }
        }
        catch (Throwable th)
        {
            if (midlet != null)
                new ErrorScreen(midlet, th);
        }
    }

    /**
     * Registers the class with CalraRel.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("aa");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine() { }

    static
    {
        CalraRel.classLoaded("aa");
    }

}

// end of AppStarter
