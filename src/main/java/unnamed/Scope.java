package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

public abstract class Scope {

    public final int kind;
    public int code;
    public String key, title;
    public Utils host;
    public int state, pending, phase, limit, extra;
    public long baseTime, lastTime;
    public int mode;
    public final int[] counters;
    public final Vector selection;
    public final Packet buffer;
    public final Hashtable entries;
    public final Vector items = new Vector();
    public TreeItem root;
    public final TreeItem leadItem, tailItem, spareItem;
    public String auxText;

    static {
        CalraRel.classLoaded("q");
    }

    public Scope(int kind, String title, String key, int code) {
        this.kind = code;
        this.code = kind;
        this.key = title;
        this.title = key;
        this.counters = new int[9];
        this.buffer = new Packet();
        this.entries = new Hashtable();
        this.selection = Utils.newVector();

        TreeItem item = this.createHeader();
        item.expanded = true;
        this.leadItem = item;

        item = this.createFooter();
        item.expanded = true;
        this.tailItem = item;

        item = this.createSpare();
        item.expanded = true;
        this.spareItem = item;
    }

    public Scope(Packet packet, int code) {
        this(packet.readInt(), packet.readUtf16Chars().toLowerCase(),
                packet.readUtf16Chars(),
                code);
        this.phase = packet.readInt();

        for (int i = 2; i < 9; i++) {
            this.counters[i] = packet.readInt();
        }

        this.extra = packet.readInt();
        this.auxText = packet.readUtf16String();
    }

    private String buildKey() {
        return Utils.bufferText(Utils.newBuffer().append('#').append(this.code).append('#').append(this.key));
    }

    public abstract TreeItem createHeader();

    public abstract TreeItem createFooter();

    public abstract TreeItem createSpare();

    public abstract int computeFlags();

    public void writeTo(Packet packet) {
        packet.writeByte(this.kind)
                .writeInt(this.code)
                .writeAscii(this.key)
                .writeAscii(this.title)
                .writeInt(this.phase);
        for (int i = 2; i < 9; i++) {
            packet.writeInt(this.counters[i]);
        }
        packet.writeInt(this.extra);
        if (this.auxText != null) {
            packet.writeUtf16(this.auxText);
        } else {
            packet.writeInt(0);
        }

        int count = this.items.size();
        packet.writeInt(count);
        for (int i = 0; i < count; i++) {
            this.itemAt(i).writeTo(packet);
        }
        this.root.writeTo(packet);
    }

    public final void readFrom(Packet packet) {
        Utils.writeHeader(this, packet);
        Utils host = this.host;
        if (host.pendingOutput != null) {
            throw new RuntimeException();
        }
        // Append the packet's pending bytes to the host's outgoing buffer
        Packet out = host.outBuffer;
        int length;
        if ((length = packet.length) > 0) {
            synchronized (out) {
                out.ensureCapacity(length);
                System.arraycopy(packet.data, packet.offset, out.data, out.length, length);
                packet.reset();
                out.length += length;
            }
        }
        this.lastTime = Utils.getLong(0x544);
    }

    public final boolean isActive() {
        return this.state > 0;
    }

    public final boolean isClosed() {
        return this.state == 100;
    }

    public final TextItem toRequest() {
        TextItem item = TextItem.ofText(this.buildKey())
                .appendCode(this.computeFlags())
                .appendText(this.key);
        item.data = this;
        return item;
    }

    public final TextItem toPriorityRequest() {
        TextItem item = TextItem.ofText(this.buildKey())
                .appendCode(this.computeFlags())
                .appendText(this.key)
                .appendCode(0xF6);
        item.selected = true;
        item.data = this;
        return item;
    }

    public abstract Vector listEntries();

    public final int activate() {
        if (this.isActive()) {
            return 0xEB;
        }
        this.pending = 0;
        this.state = 1;
        return 0;
    }

    public int checkActivated() {
        return this.isActive() ? 0 : 0xEC;
    }

    public final void setMode(int code) {
        if (code != this.counters[8]) {
            this.counters[2] = 0;
            this.counters[3] = 0;
            if ((code >>> 8) != (this.counters[8] >>> 8)) {
                this.counters[4] = 0;
                this.counters[5] = 0;
            }
            this.counters[8] = code;
        }
    }

    public final int getFlag(int mode, int role) {
        return this.counters[mode + mode + role];
    }

    public abstract void reset();

    public abstract int measure();

    public final void suspend() {
        Utils.report(this, 0x141);
        this.host.flagCode = 3;
        this.state = -3;
        this.limit = this.measure();
    }

    public final void freeze() {
        Utils.report(this, 0x140);
        this.host.flagCode = 3;
        this.state = -2;
        this.limit = this.measure();
    }

    public final void halt() {
        Utils.report(this, 0x146);
        this.host.flagCode = 3;
        this.state = -8;
        this.limit = this.measure();
    }

    public final void removeChildren() {
        TreeItem item = null;
        for (int i = this.items.size() - 1; i >= 0; i--) {
            item = this.itemAt(i);

            Element entry = null;
            for (int j = item.children.size() - 1; j >= 0; j--) {
                entry = item.childAt(j);
                this.removeEntry(entry, false);
                Utils.discard(entry);
            }

            this.removeChild(item);
        }
    }

    public final void resetEntries() {
        Enumeration e = this.entries.elements();
        while (e.hasMoreElements()) {
            ((Element) e.nextElement()).reset();
        }
        Utils.setInt(0x4E9, 1);
    }

    public final void enable(Object key) {
        Element entry = (Element) this.entries.get(key);
        if (entry != null && !entry.isUnindexed() && !entry.isReadOnly()) {
            Utils.refresh(entry);
            Utils.getVector(0x44E).addElement(entry);
            entry.timer = Utils.getValue(0x545);
            entry.enabled = true;
        }
    }

    public final void release(Object key) {
        Element entry = (Element) this.entries.get(key);
        if (entry != null) {
            Utils.refresh(entry);
        }
    }

    public final void updateEntry(Object key, long time, String value) {
        Element entry = (Element) this.entries.get(key);
        if (null == entry) {
            entry = this.createEntry((String) key);
        }
        entry.updateText(time, value);
    }

    public abstract Element createEntry(String key);

    public final void updateIntEntry(Object key, long time, int value) {
        Element entry = (Element) this.entries.get(key);
        if (null != entry) {
            entry.updateValue(time, value);
        }
    }

    public int checkUpdate(Element entry, String value, long time) {
        return this.isClosed() ? 0 : 0xED;
    }

    public final void removeEntry(Element entry, boolean deep) {
        if (entry != null) {
            Enumeration keys = this.entries.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (this.entries.get(key) == entry) {
                    this.entries.remove(key);
                    break;
                }
            }

            for (int i = this.items.size() - 1; i >= 0; i--) {
                this.itemAt(i).removeChild(entry);
            }
            this.root.removeChild(entry);
            Utils.discard(entry);
        }
    }

    public int validateNames(String value, String target, String currentEntry, TreeItem key) {
        if (!this.isClosed()) return 0xED;
            
        if (target.length() == 0) return 0xEF;
            
        return currentEntry.length() == 0 ? 0xF0 : 0;
    }

    public int validateArgs(Element entry, Object[] key) {
        if (!this.isClosed()) return 0xED;
            
        return ((String) key[0]).length() == 0 ? 0xEF : 0;
    }

    public int canRemove(Object entry) { return this.isClosed() ? 0 : 237; }
    public int canDetach(Element key) { return this.isClosed() ? 0 : 237; }

    public int checkName(String target) {
        if (!this.isClosed()) {
            return 0xED;
        }

        return target.length() == 0 ? 0xEF : 0;
    }

    public int checkRename(TreeItem key, String currentEntry) {
        if (key == this.root || key == this.leadItem) {
            return 0xF3;
        }

        if (this.isClosed()) {
            return currentEntry.length() == 0 ? 0xEF : 0;
        }

        return 0xED;
    }

    public int checkRemoveChild(TreeItem key) {
        if (key == this.root || key == this.leadItem) {
            return 0xF3;
        }

        return key.children.size() > 0 ? 0xF1 : 0;
    }

    public int checkRelease(Element key) {
        if (key.isUnindexed()) {
            return 0;
        }

        return this.isClosed() ? 0 : 0xED;
    }

    public abstract int canCreate(Element entry);
    public abstract int canUpdate(Object entry);
    public int canPaste(Element key) { return this.isClosed() ? 0 : 237; }
    public int canCopy(Element key) { return this.isClosed() ? 0 : 237; }
    public int canMove(Element key) { return this.isClosed() ? 0 : 237; }
    public int canLink(Element key) { return this.isClosed() ? 0 : 237; }

    public final Vector listAllowed() {
        Vector allowed = Utils.newVector();
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            Element entry = (Element) elements.nextElement();
            if (entry.isReadOnly()) {
                allowed.addElement(entry);
            }
        }
        return allowed;
    }

    public final Vector listVisible() {
        Vector visible = Utils.newVector();
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            Element entry = (Element) elements.nextElement();
            if (entry.isSpecial()) {
                visible.addElement(entry);
            }
        }
        return visible;
    }

    public int checkSameTarget(Element key, TreeItem target, TreeItem currentEntry) {
        if (target == currentEntry) {
            return 0xF4;
        }

        return this.isClosed() ? 0 : 0xED;
    }

    public final Vector listLocked() {
        Vector locked = Utils.newVector();
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            Element entry = (Element) elements.nextElement();
            if (entry.isUnindexed()) {
                locked.addElement(entry);
            }
        }
        return locked;
    }

    public final TreeItem findItemOwner(Element entry) {
        TreeItem item = null;
        for (int i = this.items.size() - 1; i >= 0; i--) {
            item = this.itemAt(i);
            if (item.hasChild(entry)) {
                return item;
            }
        }
        return this.root.hasChild(entry) ? this.root : null;
    }

    public final Element lookup(Object key) {
        return (Element) this.entries.get(key);
    }

    public final void register(Element entry) { this.entries.put(entry.getName(), entry); }
    public String getKey() { return this.key; }
    public final TreeItem itemAt(int index) { return (TreeItem) this.items.elementAt(index); }
    public final void addChild(TreeItem child) { this.items.addElement(child); }
    public final void removeChild(TreeItem child) { this.items.removeElement(child); }
    public abstract void applyCode(int code);
    public final String toString() { return this.key; }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("q");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
