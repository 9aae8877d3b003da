package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

public final class Route
{
    public boolean complete;
    public long[] startPoint;
    public long[] endPoint;
    public Vector points = new Vector();
    public Vector segments = new Vector();

    public Route()
    {
        startPoint = new long[2];
        endPoint = new long[2];
    }

    /**
     * Registers the class with CalraRel.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ag");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine() { }

    static
    {
        CalraRel.classLoaded("ag");
    }

}

// end of Route
