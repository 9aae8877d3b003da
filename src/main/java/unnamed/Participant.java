/*
 * Holds one titled counter record: a title, total and unread counts, an id, a note, and an ordered
 * set of keys that map to Message objects. Records come from three places: load reads fields from
 * a source object through Utils lookups, read parses them from a ByteBuffer, and write serializes
 * them back in the same header order. write also strips each message's bulky fields after writing
 * them out. describe and statusCode both derive from statusLabel, which swaps the title for a
 * paired display string when the title matches one of five known strings.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

public final class Participant {
    public String title;
    public int total;
    public int id;
    public int unread;
    public String note;
    /**
     * order keeps the keys in sequence, items maps each key to its Message, and active holds a
     * subset of keys that can be tested and removed one by one.
     */
    public final Vector order;
    public final Vector active;
    public final Hashtable items;
    public Hashtable values;
    public Vector extras;
    /**
     * Set by load and setEnabled; nothing in this class clears it.
     */
    public boolean dirty;
    public boolean enabled;

    static {
        CalraRel.classLoaded("w");
    }

    /**
     * Compares the title with strings 1045 to 1049 and returns the string at the same offset in
     * 1050 to 1054. For example, a title equal to string 1047 yields string 1052. An unmatched
     * title is returned unchanged.
     */
    private String statusLabel() {
        for (int code = 0; code < 5; code++) {
            if (title.equals(Utils.getString(code + 1045))) {
                return Utils.getString(code + 1050);
            }
        }
        return title;
    }

    public final boolean isActive(String key) {
        return active.contains(key);
    }

    public final Message getItem(String key) {
        if (key != null) {
            return (Message) items.get(key);
        }
        return null;
    }

    public final boolean containsKey(String key) {
        return order.contains(key);
    }

    public final void deactivate(String key) {
        active.removeElement(key);
    }

    /**
     * Groups labels into codes: strings 1050 or 1054 give 1, strings 1052 or 1053 give 2, and
     * string 1051 or any unmatched title gives 3.
     */
    public final int statusCode() {
        String label = statusLabel();
        if (label.equals(Utils.getString(1050)) || label.equals(Utils.getString(1054))) {
            return 1;
        }
        if (label.equals(Utils.getString(1052)) || label.equals(Utils.getString(1053))) {
            return 2;
        }
        return 3;
    }

    public final void decrementUnread() {
        unread--;
    }

    public final void incrementUnread() {
        unread++;
    }

    public final void decrementTotal() {
        total--;
    }

    /**
     * values is only created by the Participant(int) constructor, so on other instances this
     * throws NullPointerException. A missing key passes null to parseInt, which throws
     * NumberFormatException.
     */
    public final int getInt(String key) {
        return Integer.parseInt((String) values.get(key));
    }

    /**
     * Header order is title as UTF-16, total, id, unread, note as ASCII, then the key count; read
     * parses the header in this same order.
     */
    public final void write(ByteBuffer p) {
        p.writeUtf16(title)
                .writeInt(total)
                .writeInt(id)
                .writeInt(unread)
                .writeAscii(note);

        // Keys beyond the first 20 are removed from order permanently, while their messages remain
        // in items.
        if (order.size() > 20) {
            order.setSize(20);
        }
        int n = order.size();
        p.writeInt(n);

        for (int i = 0; i < n; i++) {
            String name = (String) order.elementAt(i);
            p.writeAscii(name);
            // Every key left in order must have a Message in items, or d.time throws
            // NullPointerException.
            Message d = getItem(name);
            p.writeLong(d.time);

            Utils.writeList(d.from, p);
            Utils.writeList(d.to, p);

            p.writeInt(d.size).writeInt(d.flags).writeUtf16(Utils.asString(d.subject));
            // A body is written only when it is non-null and at most 3072 characters long. The
            // layout is then 1, the body, 1, a row count, and six UTF-16 strings per row. Without
            // a body, two zeros are written instead.
            if (d.body != null && d.body.length() <= 3072) {
                p.writeInt(1).writeUtf16(d.body).writeInt(1);
                Object[] rows = d.data;
                if (rows != null) {
                    p.writeInt(rows.length);
                    for (int r = 0; r < rows.length; r++) {
                        String[] row = (String[]) rows[r];
                        for (int c = 0; c < 6; c++) {
                            p.writeUtf16(row[c]);
                        }
                    }
                } else {
                    p.writeInt(0);
                }
            } else {
                p.writeInt(0).writeInt(0);
            }

            // These fields are dropped once written, so a later write of the same message sees
            // them as null.
            d.from = null;
            d.to = null;
            d.subject = null;
            d.body = null;
            d.data = null;
        }
    }

    /**
     * Rebuilds the header fields in write order, then reads each key and lets the Message
     * constructor consume that message's bytes from the same buffer. values and extras stay null
     * and active stays empty.
     */
    public static final Participant read(ByteBuffer p) {
        Participant m = new Participant();
        m.title = p.readUtf16String();
        m.total = p.readInt();
        m.id = p.readInt();
        m.unread = p.readInt();
        m.note = p.readAscii();

        int n = p.readInt();
        for (int i = 0; i < n; i++) {
            String id = p.readAscii();
            m.order.addElement(id);
            m.items.put(id, new Message(p, id));
        }
        return m;
    }

    /**
     * The note is not taken from src; it is reset to string 851.
     */
    public final void load(Object src) {
        title = Utils.getString(src, 1041);
        total = Utils.getInt(src, 1042);
        id = Utils.getInt(src, 1043);
        unread = Utils.getInt(src, 1044);
        note = Utils.getString(851);
        dirty = true;
    }

    public final void setEnabled(boolean v) {
        enabled = v;
        dirty = true;
    }

    /**
     * Leaves values and extras null, so getInt cannot be used on records built here or by read.
     */
    public Participant() {
        order = new Vector();
        active = new Vector();
        items = new Hashtable();
        enabled = true;
    }

    public Participant(Object src) {
        order = new Vector();
        active = new Vector();
        items = new Hashtable();
        load(src);
        enabled = true;
    }

    /**
     * The record returned by foundFolder shows its bare title. Every other record shows its label
     * and counts, for example "label [3/10]" with unread 3 and total 10.
     */
    public final String describe() {
        if (this == Utils.profile().foundFolder()) {
            return title;
        }
        return Utils.bufferToString(Utils.newBuffer()
                .append(statusLabel())
                .append(' ')
                .append('[')
                .append(unread)
                .append('/')
                .append(total)
                .append(']'));
    }

    /**
     * Unlike the other constructors, this one creates values and extras, leaves enabled false and
     * leaves title null.
     */
    public Participant(int id) {
        this.id = id;
        order = new Vector();
        active = new Vector();
        items = new Hashtable();
        values = new Hashtable();
        extras = new Vector();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("w");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
