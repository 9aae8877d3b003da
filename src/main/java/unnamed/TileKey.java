package unnamed;

import calrarel.CalraRel;

/**
 * Identifies a cached map piece.
 **/
public final class TileKey
{
    /**
     * The layer: 1 maps, 2 images, 3 jams.
     */
    public int layer;

    /**
     * The zoom value.
     */
    public int zoom;

    /**
     * The coordinates of the tile.
     */
    public int tileX, tileY;

    static
    {
        CalraRel.classLoaded("a");
    }

    public TileKey(int _layer, int _zoom, int _tileX, int _tileY)
    {
        layer = _layer;
        zoom = _zoom;
        tileX = _tileX;
        tileY = _tileY;
    }

    /**
     * Implements the required method for using this class with a {@link java.util.Hashtable}.
     */
    public final boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof TileKey))
        {
            return false;
        }
        TileKey other = (TileKey)obj;

        return (this.layer == other.layer
                        && this.zoom == other.zoom
                        && this.tileX == other.tileX
                        && this.tileY == other.tileY);
    }

    /**
     * Implements the required method for using this class with a {@link java.util.Hashtable}.
     */
    public final int hashCode()
    {
        // Layer and zoom are left out of the hash. This still agrees with equals, but (1,3,1,2),
        // (2,3,1,2) and (1,3,2,1) all share one hash.
        return this.tileX ^ this.tileY;
    }

    /**
     * Returns the key as a query string fragment. Eg: "&t=Maps&z=3&x=1&y=2"
     */
    public final String toQuery()
    {
        StringBuffer buffer = new StringBuffer()
                .append("&t=");
        String src;
        
        // An unknown layer is treated as Maps.
        switch (layer)
        {
        case 2:
            src = "Images";
            break;
        case 3:
            src = "Jams";
            break;
        case 1:
        default:
            src = "Maps";
            break;
        }
        return buffer.append(src)
                .append("&z=").append(zoom)
                .append("&x=").append(tileX)
                .append("&y=").append(tileY)
                .toString();
    }

    /**
     * Registers the class with CalraRel.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("a");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine() { }

}

// end of TileKey
