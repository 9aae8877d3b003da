package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

/**
 * An account: entries are keyed by Element.getName, items holds the groups, and lead, tail and
 * spare are fixed items made once per account.
 */
public abstract class Scope {

    public final int kind;
    public int code;
    public String login, password;
    public Utils host;
    public int state, pending, phase, limit, extra;
    public long baseTime, lastTime;
    public int mode;
    public final int[] counters;
    public final Vector selection;
    public final ByteBuffer buffer;
    public final Hashtable entries;
    public final Vector items = new Vector();
    public Item root;
    public final Item leadItem, tailItem, spareItem;
    public String nick;
    /** The smiley table of the account's chat text: 0 (Agent, at 896) or 1 (ICQ, at 970). */
    public int style;

    static {
        CalraRel.classLoaded("q");
    }

    /**
     * The three abstract create methods run from this constructor, before any subclass field
     * initializer has run, so they must not rely on subclass fields.
     */
    public Scope(int code, String login, String password, int kind) {
        this.kind = kind;
        this.code = code;
        this.login = login;
        this.password = password;
        this.counters = new int[9];
        this.buffer = new ByteBuffer();
        this.entries = new Hashtable();
        this.selection = Utils.newVector();

        Item item = this.createHeader();
        item.expanded = true;
        this.leadItem = item;

        item = this.createFooter();
        item.expanded = true;
        this.tailItem = item;

        item = this.createSpare();
        item.expanded = true;
        this.spareItem = item;
    }

    /**
     * Reads what writeTo writes, in the same order, except the leading kind byte, which comes in
     * as an argument. Counters 0 and 1 are not stored. The login is lowercased. The items and root
     * written after the nick are not read here.
     */
    public Scope(ByteBuffer packet, int kind) {
        this(packet.readInt(), packet.readAscii().toLowerCase(),
                packet.readAscii(),
                kind);
        this.phase = packet.readInt();

        for (int i = 2; i < 9; i++) {
            this.counters[i] = packet.readInt();
        }

        this.extra = packet.readInt();
        this.nick = packet.readUtf16String();
    }

    /**
     * Code 5 and login "abc" give "#5#abc".
     */
    private String buildKey() {
        return Utils.bufferToString(Utils.newBuffer().append('#').append(this.code).append('#').append(this.login));
    }

    public abstract Item createHeader();

    public abstract Item createFooter();

    public abstract Item createSpare();

    public abstract int computeFlags();

    /**
     * Writes 0 in place of a null nick. Root must be set before this is called.
     */
    public void writeTo(ByteBuffer packet) {
        packet.writeByte(this.kind)
                .writeInt(this.code)
                .writeAscii(this.login)
                .writeAscii(this.password)
                .writeInt(this.phase);
        for (int i = 2; i < 9; i++) {
            packet.writeInt(this.counters[i]);
        }
        packet.writeInt(this.extra);
        if (this.nick != null) {
            packet.writeUtf16(this.nick);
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

    /**
     * Throws while the host still has pending output. The packet's unread bytes, from position for
     * length bytes, are copied to the end of the host's buffer. Capacity is grown before the copy,
     * and the length is raised after it, all under the buffer's lock, so a reader holding that
     * lock never sees a partial copy. The packet is emptied, so it can't be sent again.
     */
    public final void send(ByteBuffer packet) {
        Utils.writeHeader(this, packet);
        Utils host = this.host;
        if (host.pendingOutput != null) {
            throw new RuntimeException();
        }
        // Append the packet's pending bytes to the host's outgoing buffer
        ByteBuffer out = host.outBuffer;
        int length;
        if ((length = packet.length) > 0) {
            synchronized (out) {
                out.ensureCapacity(length);
                System.arraycopy(packet.data, packet.position, out.data, out.length, length);
                packet.clear();
                out.length += length;
            }
        }
        this.lastTime = Utils.configLong(0x544);
    }

    /**
     * Positive states are active. Closed (100) also counts as active; suspend, freeze and halt set
     * negative states.
     */
    public final boolean isActive() {
        return this.state > 0;
    }

    public final boolean isClosed() {
        return this.state == 100;
    }

    public final TextItem toRequest() {
        TextItem item = TextItem.ofText(this.buildKey())
                .appendCode(this.computeFlags())
                .appendText(this.login);
        item.data = this;
        return item;
    }

    public final TextItem toPriorityRequest() {
        TextItem item = TextItem.ofText(this.buildKey())
                .appendCode(this.computeFlags())
                .appendText(this.login)
                .appendCode(0xF6);
        item.selected = true;
        item.data = this;
        return item;
    }

    public abstract Vector listEntries();

    /**
     * Returns 0xEB when already active. Otherwise it clears pending and sets state 1.
     */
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

    /**
     * counters[8] holds the current code. Any change clears counters 2 and 3. A change in the part
     * above the low byte also clears 4 and 5: 0x0102 to 0x0105 clears 2 and 3, while 0x0102 to
     * 0x0202 clears 2 to 5.
     */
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

    /**
     * Index is 2 * mode + role, so mode 2 with role 1 reads counters[5]. The result must stay
     * within 0 to 8.
     */
    public final int getFlag(int mode, int role) {
        return this.counters[mode + mode + role];
    }

    public abstract void reset();

    public abstract int measure();

    /**
     * Like freeze (-2) and halt (-8): reports the message, sets the host's flag code to 3 and
     * records measure() as the limit.
     */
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

    /**
     * Walks backward so removals don't shift indices not yet visited. Each group's entries leave
     * the account before the group itself does.
     */
    public final void removeChildren() {
        Item item = null;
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

    /**
     * Sets 0x4E9 to 1, as update and answer do after a change.
     */
    public final void resetEntries() {
        Enumeration e = this.entries.elements();
        while (e.hasMoreElements()) {
            ((Element) e.nextElement()).reset();
        }
        Utils.setConfig(0x4E9, 1);
    }

    /**
     * Only indexed entries that are not read-only are enabled.
     */
    public final void enable(Object key) {
        Element entry = (Element) this.entries.get(key);
        if (entry != null && !entry.isUnindexed() && !entry.isReadOnly()) {
            Utils.stopTyping(entry);
            Utils.getVector(0x44E).addElement(entry);
            entry.timer = Utils.configLong(0x545);
            entry.enabled = true;
        }
    }

    public final void release(Object key) {
        Element entry = (Element) this.entries.get(key);
        if (entry != null) {
            Utils.stopTyping(entry);
        }
    }

    /**
     * An unknown key creates the entry, so the key must be a String then.
     */
    public final void updateEntry(Object key, long time, String value) {
        Element entry = (Element) this.entries.get(key);
        if (null == entry) {
            entry = this.createEntry((String) key);
        }
        entry.receiveMessage(time, value);
    }

    public abstract Element createEntry(String key);

    public final void updateIntEntry(Object key, long time, int value) {
        Element entry = (Element) this.entries.get(key);
        if (null != entry) {
            entry.markMessage(time, value);
        }
    }

    public int checkUpdate(Element entry, String value, long time) {
        return this.isClosed() ? 0 : 0xED;
    }

    /**
     * Entries are keyed by name, so the entry is found by identity among the values. Only the
     * first match is removed, since register puts one key per entry.
     */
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

    /**
     * Checks run in order: not closed gives 0xED, an empty name 0xEF, an empty address 0xF0.
     */
    public int validateNames(String text, String name, String address, Item group) {
        if (!this.isClosed()) return 0xED;
            
        if (name.length() == 0) return 0xEF;
            
        return address.length() == 0 ? 0xF0 : 0;
    }

    public int validateArgs(Element entry, Object[] args) {
        if (!this.isClosed()) return 0xED;
            
        return ((String) args[0]).length() == 0 ? 0xEF : 0;
    }

    public int canRemove(Object entry) { return this.isClosed() ? 0 : 237; }
    public int canDetach(Element entry) { return this.isClosed() ? 0 : 237; }

    public int checkName(String name) {
        if (!this.isClosed()) {
            return 0xED;
        }

        return name.length() == 0 ? 0xEF : 0;
    }

    /**
     * Root and lead item are refused with 0xF3 before the state is checked.
     */
    public int checkRename(Item group, String name) {
        if (group == this.root || group == this.leadItem) {
            return 0xF3;
        }

        if (this.isClosed()) {
            return name.length() == 0 ? 0xEF : 0;
        }

        return 0xED;
    }

    /**
     * Does not check the state. A group that still holds contacts gives 0xF1.
     */
    public int checkRemoveChild(Item group) {
        if (group == this.root || group == this.leadItem) {
            return 0xF3;
        }

        return group.children.size() > 0 ? 0xF1 : 0;
    }

    /**
     * Unindexed entries pass even when the account is not closed.
     */
    public int checkRelease(Element entry) {
        if (entry.isUnindexed()) {
            return 0;
        }

        return this.isClosed() ? 0 : 0xED;
    }

    public abstract int canCreate(Element entry);
    public abstract int canUpdate(Object entry);
    public int canPaste(Element entry) { return this.isClosed() ? 0 : 237; }
    public int canCopy(Element entry) { return this.isClosed() ? 0 : 237; }
    public int canMove(Element entry) { return this.isClosed() ? 0 : 237; }
    public int canLink(Element entry) { return this.isClosed() ? 0 : 237; }

    /**
     * Collects the read-only entries.
     */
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

    /**
     * Moving to the same group gives 0xF4 before the state is checked.
     */
    public int checkSameTarget(Element entry, Item target, Item source) {
        if (target == source) {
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

    /**
     * Groups are searched first, then the root. Null when neither holds the entry.
     */
    public final Item findItemOwner(Element entry) {
        Item item = null;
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

    /**
     * A second entry with the same name replaces the first in the map.
     */
    public final void register(Element entry) { this.entries.put(entry.getName(), entry); }
    public String getKey() { return this.login; }
    public final Item itemAt(int index) { return (Item) this.items.elementAt(index); }
    public final void addChild(Item child) { this.items.addElement(child); }
    public final void removeChild(Item child) { this.items.removeElement(child); }
    public abstract void applyCode(int code);
    public final String toString() { return this.login; }

    /** A contact wrote: it goes among the account's contacts that wrote (selection). */
    public final void update(Object entry) {
        if (!this.selection.contains(entry)) {
            this.selection.addElement(entry);
        }
        Utils.setConfig(0x4E9, 1);
    }

    /** Asks the server for the contact's card (put at 1120 when it comes); 0 when asked, else the refusal's message id. */
    public final int request(Element entry) {
        return this.canUpdate(new EntryMap(entry));
    }

    /**
     * Asks the server for the users matching the query's fields (EntryMap.fromQuery and its setters);
     * the answer is a Vector of EntryMap put at 1123 (empty: nobody). 0 when asked, else the
     * refusal's message id (0xED not connected, 0xF0 no field given).
     */
    public abstract int search(EntryMap query);

    /** Refuses the contact's authorization request. */
    public abstract int cancel(Element entry);

    /** Authorizes the contact. */
    public abstract int confirm(Element entry);

    /** What the requests wait for when the server accepts them (see {@link #answer}). */
    public static final int DELIVERED = 0, ADD_CONTACT = 1, RENAME = 2, MOVE = 3, REMOVE = 4, ADD_GROUP = 5, RENAME_GROUP = 6, REMOVE_GROUP = 7;

    /** The requests whose answer is awaited, by their number. */
    private final Hashtable requests = new Hashtable();

    /**
     * Numbers a request's packet and keeps the request until the server answers it:
     * {packet, the id of the message telling a refusal, then what to do on success and its arguments}.
     */
    public final ByteBuffer wrapRequest(Object[] request) {
        // Each request takes the host's next sequence number. The packet slot is cleared so the
        // stored request doesn't keep the packet. The request stays until answer or dropRequests
        // removes it.
        ByteBuffer packet = (ByteBuffer) request[0];
        int number = ++this.host.sequence;
        this.number(packet, number);
        request[0] = null;
        this.requests.put(Utils.box(number), request);
        return packet;
    }

    /** Writes the request's number into its packet. */
    public abstract void number(ByteBuffer packet, int number);

    /**
     * The server answered the request of that number: with status 0 what the request waited for is
     * done (created is the number the server gave a new contact or group), else its refusal is shown.
     */
    public final void answer(int number, int status, int created) {
        // Unknown or already answered numbers are ignored. Requests shorter than three slots have
        // nothing to do on success. ADD_CONTACT and ADD_GROUP fall to the default and go to
        // create.
        Object[] request = (Object[]) this.requests.remove(Utils.box(number));
        if (request == null) {
            return;
        }
        if (status != 0) {
            Utils.report(this, ((Integer) request[1]).intValue());
            return;
        }
        if (request.length < 3) {
            return;
        }
        switch (((Integer) request[2]).intValue()) {
            case DELIVERED:
                ((Element) request[3]).markMessage(((Long) request[4]).longValue(), 64);
                break;
            case RENAME:
                ((Element) request[3]).setName((String) request[4]);
                break;
            case MOVE:
                ((Item) request[4]).removeChild(request[3]);
                ((Item) request[5]).addChild(request[3]);
                break;
            case REMOVE:
                this.drop((Element) request[3]);
                break;
            case RENAME_GROUP:
                ((Item) request[3]).setLabel((String) request[4]);
                break;
            case REMOVE_GROUP:
                this.removeChild((Item) request[3]);
                break;
            default:
                this.create(request, created);
                break;
        }
        Utils.setConfig(0x4E9, 1);
    }

    /** Makes the contact (ADD_CONTACT: address, name, group) or the group (ADD_GROUP: name) that the server accepted under that number. */
    public abstract void create(Object[] request, int created);

    /**
     * Drops the contact list before the server's new one: the groups with their contacts, and the contacts of the root, footer and
     * spare groups. Gives the labels of the groups that were collapsed, so that the new ones stay so.
     */
    public final Vector clearContacts() {
        // Labels are gathered before anything is removed. Root, tail and spare children are
        // dropped backward; drop also takes each one out of the lead item.
        Vector collapsed = Utils.newVector();
        for (int i = this.items.size() - 1; i >= 0; i--) {
            if (!this.itemAt(i).expanded) {
                collapsed.addElement(this.itemAt(i).label);
            }
        }
        this.removeChildren();
        Item[] own = {this.root, this.tailItem, this.spareItem};
        for (int i = 0; i < own.length; i++) {
            for (int j = own[i].children.size() - 1; j >= 0; j--) {
                this.drop(own[i].childAt(j));
            }
        }
        return collapsed;
    }

    /** Takes a contact off the account: out of every group, its entry and the hub's lists. */
    public final void drop(Element entry) {
        this.leadItem.removeChild(entry);
        this.tailItem.removeChild(entry);
        this.spareItem.removeChild(entry);
        this.removeEntry(entry, true);
    }

    /** Forgets the requests still waiting (the connection ended). */
    public final void dropRequests() {
        this.requests.clear();
    }

    /** Sends the login packets once the connection is open. */
    public abstract void login();

    /** Reads the complete packets at the start of the received bytes; false when they are not the protocol's. */
    public abstract boolean receive(ByteBuffer in);

    /** The keep-alive packet to send after the given time of silence, or null. */
    public abstract ByteBuffer ping(long idle);

    /** The group an element belongs to by the server's group number, else the account's root. */
    public final Item groupOf(int kind) {
        // Searches from the end, so when two groups share a kind, the later one wins.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            if (this.itemAt(i).kind() == kind) {
                return this.itemAt(i);
            }
        }
        return this.root;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("q");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
