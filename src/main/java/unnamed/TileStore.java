/*
 * Picks a map area (Rect) for a view from a list of candidates that callers fill through
 * addCandidate. findBest and findBestCovering first add the fixed area that contains the point, if
 * there is one, then scan the candidates that intersectsScaled accepts, and remove that fixed area
 * again afterwards. findAt scans only the list as it stands.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import calrarel.CalraRel;

/**
 * This class provides search functions for map pieces.
 *
 */
public final class TileStore
{
    /**
     * The candidate entries searched.
     */
    public Vector candidates = new Vector();

    private Rect primary;
    private Rect secondary;

    public TileStore()
    {
        // Two fixed areas, named from Utils strings and bounded by literal coordinates; the search
        // methods reach them only through findOwner.
        primary = new Rect(Utils.getString(809),
                                4115426L,
                                7539707L,
                                4267459L,
                                7412592L);

        primary.setJams(-1, 0);

        secondary = new Rect(Utils.getString(810),
                                3296652L,
                                8443279L,
                                3441729L,
                                8289182L);
        secondary.setJams(-1, 0);
    }

    // Skips duplicates and null.
    public final void addCandidate(Rect candidate)
    {
        if (candidates.contains(candidate) || candidate == null)
            return;

        candidates.addElement(candidate);
    }

    private boolean removeCandidate(Rect candidate)
    {
        return candidates.removeElement(candidate);
    }

    /**
     * Among the intersecting candidates whose pickLargestScale for the view size is below limit,
     * keeps the one isSmallerThan ranks smallest. The first qualifying candidate starts the
     * comparison, and later ones replace it only when smaller.
     */
    public final Rect findBest(long x,
                             long y,
                             int width,
                             int height,
                             int limit)
    {
        Rect best = null;
        Enumeration e;

        Rect owner = findOwner(x, y);
        addCandidate(owner);
        Rect candidate = null;
        e = candidates.elements();
        while (e.hasMoreElements())
        {
            candidate = (Rect)e.nextElement();
            if (candidate.intersectsScaled(x, y, width, height, limit))
            {
                if (best != null)
                {
                    if (candidate.isSmallerThan(best)
                            && candidate.pickLargestScale(width, height) < limit)
                    {
                        best = candidate;
                    }
                }
                else if (candidate.pickLargestScale(width, height) < limit)
                    best = candidate;
            }
        }
        // Removes the fixed area again, so it is a candidate only during this call. With no owner
        // this removes nothing, because addCandidate never stores null.
        removeCandidate(owner);
        return best;
    }

    /**
     * Unlike findBest, keeps the largest intersecting candidate and applies no pickLargestScale
     * test.
     */
    public final Rect findBestCovering(long x, long y, int width, int height, int limit)
    {
        Rect best = null;
        Enumeration e;

        Rect owner;
        owner = findOwner(x, y);
        addCandidate(owner);

        Rect candidate = null;
        e = candidates.elements();
        while (e.hasMoreElements())
        {
            candidate = (Rect)e.nextElement();
            if (candidate.intersectsScaled(x, y, width, height, limit))
            {
                if (best == null || best.isSmallerThan(candidate))
                    best = candidate;
            }
        }
        removeCandidate(owner);
        return best;
    }

    public final Rect findAt(long x, long y)
    {
        Rect smallest = null;
        Enumeration e = candidates.elements();
        Rect candidate;
        while (e.hasMoreElements())
        {
            candidate = (Rect)e.nextElement();
            // Keeps the smallest candidate that contains the point, skipping any whose jams is -1.
            // Gives null when none qualifies.
            if (candidate.containsPoint(x, y)
                    && candidate.jams != -1
                    && (smallest == null || candidate.isSmallerThan(smallest)))
            {
                smallest = candidate;
            }
        }
        return smallest;
    }

    /**
     * The primary area is checked first, so a point inside both areas returns primary. A point
     * outside both gives null, and addCandidate then adds nothing.
     */
    private Rect findOwner(long x, long y)
    {
        if (primary.containsPoint(x, y))
            return primary;
        else if (secondary.containsPoint(x, y))
            return secondary;

        return null;
    }

    /**
     * Registers the class with CalraRel.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ad");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine() { }

    static
    {
        CalraRel.classLoaded("ad");
    }

}

// end of TileStore
