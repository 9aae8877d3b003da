/*
 * A contact of a scope, keyed by its uin and carrying numbers for its visible, invisible and
 * ignore list items. It is built from given values, which replaces any entry already under that
 * uin, or read from a ByteBuffer in the same field order writeTo uses. Either way it registers
 * with its scope under getName, which returns the uin. Display type, text item and the permitted
 * actions come from readOnly, index -1 and list membership. buildRecord forms the body of a server
 * request for this contact.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

public final class FieldEntry extends Element {

    /**
     * -1 marks the contact as unindexed, which forces type 0x108 and blocks rename and move.
     */
    public final int index;
    public int flags;
    public String uin;
    
    private boolean readOnly;
    private boolean deleted;
    /**
     * Zero means the contact is not on that list; setListItem stores any other number.
     */
    public int visibleItem, invisibleItem, ignoreItem;
    public boolean checked, modified;

    static {
        CalraRel.classLoaded("o");
    }
    
    public FieldEntry() {
        super(null);
        this.index = 0;
    }
    
    public FieldEntry(Session2 parent, int index, int flags, String uin, String name, boolean locked, boolean deleted) {
        super(parent);
        this.index = index;
        this.flags = flags;
        this.uin = uin;
        super.name = name;
        this.sortKey = Utils.sortKey(name);
        this.readOnly = locked;
        this.deleted = deleted;
        this.status = 256;
        this.effectiveCount = 1;
        // Gives "<scope code>_<uin>", so code 3 and uin "123" give "3_123"; getTextItem uses it as
        // the item's text.
        this.recordName = Utils.bufferToString(Utils.newBuffer().append(parent.code).append('_').append(uin));
        // Drops the entry already registered under this uin, from the table and from the groups,
        // before this one is put in.
        parent.removeEntry(parent.lookup(uin), false);
        parent.register(this);
        updateRank(); }
    
    /**
     * Fields are read in exactly the order writeTo writes them, so a change to one must be made in
     * the other.
     */
    public FieldEntry(Scope session, ByteBuffer packet) {
        super(session);
        this.index = packet.readInt();
        this.flags = packet.readInt();
        this.uin = packet.readAscii();
        this.setName(packet.readUtf16String());
        this.readOnly = packet.readBoolean();
        this.deleted = packet.readBoolean();
        this.visibleItem = packet.readUnsignedShortBe();
        this.invisibleItem = packet.readUnsignedShortBe();
        this.ignoreItem = packet.readUnsignedShortBe();
        // The read value is stored in chatOpen, and when it is true the contact is also registered
        // with Utils.
        if (this.chatOpen = packet.readBoolean()) Utils.register(this);
        this.effectiveCount = 1;
        this.status = 256;
        this.recordName = Utils.bufferToString(Utils.newBuffer().append(session.code).append('_').append(this.uin));
        session.register(this);
        updateRank();
    }

    public final void reset() {
        this.status = 256;
        this.checked = false;
        this.modified = false;
        super.reset();
    }

    /**
     * Returns the uin, not the display name; Scope.register keys entries by it, so lookup(uin)
     * finds this contact.
     */
    public final Object getName() { return this.uin; }

    public final void writeTo(ByteBuffer packet) {
        packet.writeInt(this.index)
                .writeInt(this.flags)
                .writeAscii(this.uin)
                .writeUtf16(super.name)
                .writeBoolean(this.readOnly)
                .writeBoolean(this.deleted)
                .writeShortBe(this.visibleItem)
                .writeShortBe(this.invisibleItem)
                .writeShortBe(this.ignoreItem)
                .writeBoolean(this.chatOpen);
    }
    
    public final TextItem getTextItem() {
        // The first segment code is 3 on the invisible list (this wins), 2 when only on the
        // visible list, and 0 otherwise. The second is 0 while status is 256, else 3.
        TextItem item = TextItem.ofText(this.recordName)
                .appendCode(this.getType())
                .appendSegment(super.name,
                                this.onInvisibleList() ? 3 : (this.onVisibleList() ? 2 : 0),
                                this.status == 256 ? 0 : 3);
        item.data = this;
        return item;
    }
    
    public final int getType() {
        int mode = super.getType();
        // Types 4 and 0x1C pass unchanged. Otherwise a read-only or unindexed contact gets 0x108.
        if (mode == 4 || mode == 0x1C) return mode;
            
        return this.readOnly || this.isUnindexed() ? 0x108 : mode;
    }
    
    public final Vector listItems() {
        // Copies the scope's groups into a new Vector, so the caller can change it without
        // touching scope.items.
        Vector copy = Utils.newVector();
        Vector children = this.scope.items;
        for (int i = 0, size = children.size(); i < size; i++) {
            copy.addElement(children.elementAt(i));
        }
        return copy;
    }
    
    public final ByteBuffer buildRecord(int action, String value, int group) {
        ByteBuffer args = new ByteBuffer();
        // Action 2 leaves args empty, action 5 adds a second tag with a zero, and every other
        // action carries only the value.
        if (action != 2) args.writeShortBe(0x131).writeUtfAsBytes(value);
        if (action == 5) args.writeShortBe(0x66).writeShortBe(0);
        
        // The record is the uin, group, index, a zero short, then args with a length prefix.
        return new ByteBuffer()
                .writeUtfAsBytes(this.uin)
                .writeShortBe(group)
                .writeShortBe(this.index)
                .writeShortBe(0)
                .writePrefixedBuffer(args);
    }
    
    public final String describe() { return Utils.getString(0x353); }
    public final boolean onVisibleList() { return this.visibleItem != 0; }
    public final boolean onInvisibleList() { return this.invisibleItem != 0; }
    public final boolean isHidden() { return this.ignoreItem != 0; }
    public final boolean isUnindexed() { return this.index == -1; }
    public final boolean isReadOnly() { return this.readOnly; }
    
    /**
     * Runs updateRank again, as the constructors do after setting their fields.
     */
    public final void unlock() {
        this.readOnly = false;
        this.updateRank();
    }
    
    /** The contact's ICQ status; 256 while the contact is offline. */
    public int status;
    /** The contact's count of connections, one when the contact is made. */
    public int effectiveCount;
    /** Whether the contact's chat stays among the open chats, restored at the next start. */
    public boolean chatOpen;

    /** Whether the server keeps the contact as a deleted one (a record of type 0x0019). */
    public final boolean isDeleted() { return this.deleted || super.isDeleted(); }
    /** Whether the contact is away (an online contact who is not away sorts first). */
    public final boolean isAvailable() { return this.status != 0 && this.status != 256; }
    public final boolean canRename() { return !this.isUnindexed(); }
    public final boolean canRemove() { return !this.isDeleted(); }
    public final boolean canMove() { return !this.isUnindexed(); }
    /** The number the messages go to. */
    public final Object getTarget() { return this.uin; }
    public final void dispose() { this.chatOpen = false; }

    public final void setListItem(int list, int item) {
        if (list == 2) {
            // List 2 is the visible list, 3 the invisible list, and any other number sets the
            // ignore list item; for example, setListItem(5, 7) sets ignoreItem to 7.
            this.visibleItem = item; }
        else if (list == 3) {
            this.invisibleItem = item; }
        else {
            this.ignoreItem = item;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("o");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
