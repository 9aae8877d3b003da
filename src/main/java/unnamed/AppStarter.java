package unnamed;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * Starts the app, or shuts it down when no midlet is given.
 */
public final class AppStarter
{
    public AppStarter(FakeMIDlet start, int _visibleX, int _visibleY)
    {
        try
        {
            if (start != null)
            {
                Utils.start(start, _visibleX, _visibleY);
            }
            else if (Utils.lock != null)
            {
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
            if (start != null)
                new ErrorScreen(start, th);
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
