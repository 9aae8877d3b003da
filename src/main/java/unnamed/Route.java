/*
 * Plain holder for route data: a hasTrack flag, two-element start and end arrays that callers
 * fill, and points and segments Vectors that start empty. It has no behaviour of its own.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

public final class Route
{
    public boolean hasTrack;
    public long[] start;
    public long[] end;
    public Vector points = new Vector();
    public Vector segments = new Vector();

    public Route()
    {
        start = new long[2];
        end = new long[2];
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
