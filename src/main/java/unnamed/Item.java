package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

/**
 * A folder or an {@linkplain Element element} contained within a {@linkplain Scope base connection}.
 * The distinction among these types of objects is done through the methods
 * {@link #isFolder() isFolder()} and {@link #kind() kind()}.
 * @see Element
 * @see Scope
 */
public abstract class Item
{
    public final Scope parent;

    public boolean expanded;
    public String sortKey;

    public String label;

    public final Vector children;

    public Item(Scope scope)
    {
        parent = scope;
        children = new Vector();
    }

    public final Element childAt(int index)
    {
        return (Element)children.elementAt(index);
    }

    public final boolean hasChild(Element element)
    {
        return children.contains(element);
    }

    public final void addChild(Object o)
    {
        children.addElement(o);
    }

    public final void removeChild(Object o)
    {
        children.removeElement(o);
    }

    /**
     * A null name throws here. Setting the same label again does nothing: it neither recomputes
     * the sort key nor marks the list changed.
     */
    public final void setLabel(String name)
    {
        if (!name.equals(label))
        {
            label = name;
            sortKey = Utils.sortKey(label);
            Utils.setConfig(1257, 1);
        }
    }

    /**
     * Layout is the child count, each child's own data, then the expanded flag; a reader must
     * follow the same order.
     */
    public void writeTo(ByteBuffer data)
    {
        int count;
        data.writeInt(count = children.size());
        for (int i = 0; i < count; i++)
            childAt(i).writeTo(data);
        data.writeBoolean(expanded);
    }

    public final TextItem buildItem()
    {
        // The text is "#", parent code, "#", kind, followed by code 32 when expanded or 33 when
        // collapsed.
        final TextItem item = TextItem.ofText(Utils.bufferToString(Utils.newBuffer().append('#').append(parent.code).append('#').append(kind())))
                .appendCode(expanded ? 32 : 33);
        item.data = this;

        if (isFolder())
        {
            // A folder shows as "label (connected/total)". For example, 5 children with one hidden
            // and one in another state give "label (3/4)".
            item.appendSegment(Utils.bufferToString(Utils.newBuffer().append(label).append(' ').append('(')), 1, 0)
                    .appendSegment(Integer.toString(connectedCount()), /*color*/1, 20)
                    .appendSegment(Utils.bufferToString(Utils.newBuffer().append('/').append(totalCount()).append(')')), 1, 0);
        }
        else item.appendSegment(label, 1, 0);

        return item;
    }

    /**
     * Counts the children that would show as connected, which is never more than totalCount().
     */
    private final int connectedCount()
    {
        int count = 0;
        for (int i = children.size() - 1; i >= 0; i--)
        {
            // Counts the elements in state 0 that are in none of the other states.
            Element e = childAt(i);
            if (e.state == 0
                    && !e.isDeleted()
                    && !e.isPending()
                    && !e.isHidden())
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Children that are in a nonzero state but not hidden, deleted or pending still count here.
     */
    private final int totalCount()
    {
        int count = children.size();
        for (int i = count - 1; i >= 0; i--)
        {
            // Leaves out hidden, deleted and pending elements.
            Element child = childAt(i);
            if (child.isHidden()
                    || child.isDeleted()
                    || child.isPending())
            {
                count--;
            }
        }
        return count;
    }

    public int remove()
    {
        return parent.checkRemoveChild(this);
    }

    public int toggleExpanded()
    {
        // Toggle.
        expanded = !expanded;
        return 4;
    }

    /** Sorts the elements of the group (see {@link Element#compareTo}) and marks the list changed. */
    public final void refresh()
    {
        // This is an insertion sort. Equal elements keep their order because only a greater
        // neighbour is moved.
        for (int i = 1; i < children.size(); i++)
        {
            Element e = childAt(i);
            int j = i - 1;
            while (j >= 0 && childAt(j).compareTo(e) > 0)
            {
                children.setElementAt(children.elementAt(j), j + 1);
                j--;
            }
            children.setElementAt(e, j + 1);
        }
        Utils.setConfig(1257, 1);
    }

    public final boolean isCollapsed()
    {
        return !expanded;
    }

    public int rename(String name)
    {
        return parent.checkRename(this, name);
    }

    /**
     * The scope's root, tail, lead and spare items are checked in that order. The first one found
     * decides the result: positive when it is this item, negative when it is the other. Otherwise
     * the labels' sort keys decide.
     */
    public final int compareOrder(Item item)
    {
        Scope otherScope = item.parent;
        if (parent.root == this)
            return 1;
        else if (otherScope.root == item)
            return -1;
        else if (parent.tailItem == this)
            return 1;
        else if (otherScope.tailItem == item)
            return -1;
        else if (parent.leadItem == this)
            return 1;
        else if (otherScope.leadItem == item)
            return -1;
        else if (parent.spareItem == this)
            return 1;
        else if (otherScope.spareItem == item)
            return -1;

        return sortKey.compareTo(item.sortKey);
    }

    /**
     * Tells if this item is a folder or an element.
     *
     * @see #kind()
     */
    public abstract boolean isFolder();

    /**
     * An identifier for the {@linkplain #isFolder() kind of item}.
     */
    public abstract int kind();

    public final String toString()
    {
        return label;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("aj");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine() { }

    static
    {
        CalraRel.classLoaded("aj");
    }

}

// end of Item
