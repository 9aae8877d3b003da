/*
 * Keeps at most capacity key-value pairs and drops the least recently used key when a new key
 * arrives at a full cache. The Hashtable holds the values and the Vector holds the same keys
 * ordered by recency, so each changing method updates both together, and count tracks how many
 * keys they hold. Every public method synchronizes on the cache, so moveToFront and the eviction
 * steps always run under that lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

public final class LruCache
{
    /**
     * Set only by the constructors; put compares count against it.
     */
    private int capacity;
    private int count;
    private long hits;
    private long misses;

    private Hashtable map = new Hashtable();

    // Keys, most recently used first.
    private Vector order = new Vector();

    public LruCache()
    {
        // Default.
        capacity = 27;
    }

    /**
     * The value is not checked. With a capacity of zero or less, put still evicts one key before
     * each new insert, so the cache ends up holding one entry.
     */
    public LruCache(int _capacity)
    {
        capacity = _capacity;
    }

    /**
     * Each key appears once in order, so removing its first match and inserting it at index 0
     * moves it to the most recent place.
     */
    private final void moveToFront(Object key)
    {
        order.removeElement(key);
        order.insertElementAt(key, 0);
    }

    /**
     * Eviction happens only for a key not yet present, so updating an existing key never drops
     * another. Example with capacity 2: after put(a) and put(b), put(c) removes a, while a second
     * put(b) just moves b to the front.
     */
    public final synchronized void put(Object key, Object value, int i)
    {
        if (count >= capacity && !order.isEmpty() && !map.containsKey(key))
        {
            Object oldest = order.lastElement();
            order.removeElement(oldest);
            map.remove(oldest);
            count--;
        }
        if (!map.containsKey(key))
        {
            map.put(key, value);
            order.insertElementAt(key, 0);
            count++;
        }
        else
        {
            map.put(key, value);
            moveToFront(key);
        }
    }

    /**
     * A hit refreshes the key's recency. A lookup that finds no value counts as a miss and leaves
     * the order unchanged.
     */
    public final synchronized Object get(Object key)
    {
        Object value = map.get(key);

        if (value != null)
        {
            hits++;
            moveToFront(key);
        }
        else
            misses++;

        return value;
    }

    public final synchronized void remove(Object key)
    {
        if (order.contains(key))
        {
            order.removeElement(key);
            map.remove(key);
            count--;
        }
    }

    public final synchronized boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    /**
     * Takes the least recently used key and its value, then drops them through remove, which
     * re-enters this same lock. An empty cache gives null.
     */
    public final synchronized Object evictOldest(boolean onlyFinished)
    {
        if (!order.isEmpty())
        {
            Object key, value;
            key = order.lastElement();
            value = map.get(key);
            remove(key);

            return value;
        }
        return null;
    }

    /**
     * Enumerates the live recency Vector, most recent first, rather than a copy of it.
     */
    public final synchronized Enumeration keys()
    {
        return order.elements();
    }

    /**
     * Registers the class with CalraRel.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ab");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine() { }

    static
    {
        CalraRel.classLoaded("ab");
    }

}

// end of LruCache
