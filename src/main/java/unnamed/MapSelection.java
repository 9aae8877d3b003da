/*
 * Holds one selected map position: a key string, x and y coordinates, a kind, four further long
 * values and display flags. It can be built from explicit values, parsed from a text line through
 * the Utils field helpers, or read from a ByteBuffer in a fixed field order. xAt, yAt and describe
 * pass the stored values to Utils for scaling and formatting.
 */
package unnamed;

import calrarel.CalraRel;

public final class MapSelection
{
    public long x;
    public long y;

    public int kind;

    public String key;

    public boolean pinned;

    public boolean active;

    /** Set when the selection moved or changed, so that the map is drawn again. */
    public boolean changed;

    public long info;
    public long lastSeen;
    public long created;
    public long updated;

    public MapSelection() { }

    public MapSelection(String _key, long _info, long _lastSeen, long _created, long _updated, long _x, long _y, int _kind)
    {
        key = _key;
        info = _info;
        lastSeen = _lastSeen;
        created = _created;
        updated = _updated;
        x = _x;
        y = _y;
        kind = _kind;
    }

    public MapSelection(String _key, long _x, long _y, int _kind)
    {
        key = _key;
        x = _x;
        y = _y;
        kind = _kind;
    }

    /**
     * Each field is parsed in turn and any exception is swallowed. A failure therefore leaves that
     * field and every later one at its default: null key, zero coordinates and zero kind.
     */
    public MapSelection(String text)
    {
        try
        {
            key = Utils.keyField(text);
            x = Utils.parseX(Utils.xField(text));
            y = Utils.parseY(Utils.yField(text));
            kind = Integer.parseInt(Utils.kindField(text));
        }
        catch (Throwable th) { }
    }

    /**
     * Reads the fields in the same order the eight-argument constructor takes them: a UTF-16 key,
     * six longs, then the int kind. Whatever writes the packet must use this layout.
     */
    public MapSelection(ByteBuffer packet)
    {
        key = packet.readUtf16String();
        info = packet.readLong();
        lastSeen = packet.readLong();
        created = packet.readLong();
        updated = packet.readLong();
        x = packet.readLong();
        y = packet.readLong();
        kind = packet.readInt();
    }

    /**
     * Returns the key up to its second ';', or the whole key when it has fewer.
     */
    public final String keyPrefix()
    {
        try
        {
            int end = 0;
            // Example: for the key "a;b;c" the first search finds ';' at 1, the search from 2
            // finds ';' at 3, and the result is "a;b". The key "a;b" has no second ';' and is
            // returned whole. A null key lands in the NullPointerException handler, so the method
            // returns null.
            if ((end = key.indexOf(';', end)) != -1 && (end = key.indexOf(';', ++end)) != -1)
            {
                return key.substring(0, end);
            }
            return key;
        }
        catch (NullPointerException e) { }
        catch (IndexOutOfBoundsException e)
        {
            return key;
        }
        return null;
    }

    public final long xAt(int zoom)
    {
        return Utils.scaleCoord(x, zoom);
    }

    public final long yAt(int zoom)
    {
        return Utils.scaleCoord(y, zoom);
    }

    public final String describe()
    {
        return Utils.describe(x, y, kind, key);
    }

    /**
     * Registers the class with CalraRel.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ac");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine() { }

    static
    {
        CalraRel.classLoaded("ac");
    }

}

// end of MapSelection
