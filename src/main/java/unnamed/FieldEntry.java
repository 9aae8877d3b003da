package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

public final class FieldEntry extends Element {

    public final int index;
    public int flags;
    public String name;
    
    private boolean readOnly;
    private boolean hidden;
    public int primaryFlag, secondaryFlag, tertiaryFlag;
    public boolean checked, modified;

    static {
        CalraRel.classLoaded("o");
    }
    
    public FieldEntry() {
        super(null);
        this.index = 0;
    }
    
    public FieldEntry(Session2 parent, int index, int flags, String key, String value, boolean locked, boolean hidden) {
        super(parent);
        this.index = index;
        this.flags = flags;
        this.name = key;
        this.keyName = value;
        this.sortRank = Utils.rankOf(value);
        this.readOnly = locked;
        this.hidden = hidden;
        this.skipping = 256;
        this.effectiveCount = 1;
        this.sortValue = Utils.bufferText(Utils.newBuffer().append(parent.code).append('_').append(key));
        parent.removeEntry(parent.lookup(key), false);
        parent.register(this);
        initWeight(); }
    
    public FieldEntry(Scope session, Packet packet) {
        super(session);
        this.index = packet.readInt();
        this.flags = packet.readInt();
        this.name = packet.readUtf16Chars();
        this.setValue(packet.readUtf16String());
        this.readOnly = packet.readBoolean();
        this.hidden = packet.readBoolean();
        this.primaryFlag = packet.readUnsignedShortBe();
        this.secondaryFlag = packet.readUnsignedShortBe();
        this.tertiaryFlag = packet.readUnsignedShortBe();
        if (this.indexed = packet.readBoolean()) Utils.addIndexed(this);
        this.effectiveCount = 1;
        this.skipping = 256;
        this.sortValue = Utils.bufferText(Utils.newBuffer().append(session.code).append('_').append(this.name));
        session.register(this);
        initWeight();
    }

    public final void reset() {
        this.skipping = 256;
        this.checked = false;
        this.modified = false;
        super.reset();
    }

    public final Object getName() { return this.name; }

    public final void writeTo(Packet packet) {
        packet.writeInt(this.index)
                .writeInt(this.flags)
                .writeAscii(this.name)
                .writeUtf16(this.keyName)
                .writeBoolean(this.readOnly)
                .writeBoolean(this.hidden)
                .writeShortBe(this.primaryFlag)
                .writeShortBe(this.secondaryFlag)
                .writeShortBe(this.tertiaryFlag)
                .writeBoolean(this.indexed);
    }
    
    public final TextItem buildRequest() {
        TextItem item = TextItem.ofText(this.sortValue)
                .appendCode(this.getState())
                .appendSegment(this.keyName,
                                this.hasSecondary() ? 3 : (this.hasPrimary() ? 2 : 0),
                                this.skipping == 256 ? 0 : 3);
        item.data = this;
        return item;
    }
    
    public final int getState() {
        int mode = super.getState();
        if (mode == 4 || mode == 0x1C) return mode;
            
        return this.readOnly || this.isUnindexed() ? 0x108 : mode;
    }
    
    public final Vector copyChildren() {
        Vector copy = Utils.newVector();
        Vector children = this.owner.items;
        for (int i = 0, size = children.size(); i < size; i++) {
            copy.addElement(children.elementAt(i));
        }
        return copy;
    }
    
    public final Packet buildCall(int action, String value, int opcode) {
        Packet args = new Packet();
        if (action != 2) args.writeShortBe(0x131).writeUtfAsBytes(value);
        if (action == 5) args.writeShortBe(0x66).writeShortBe(0);
        
        return new Packet()
                .writeUtfAsBytes(this.name)
                .writeShortBe(opcode)
                .writeShortBe(this.index)
                .writeShortBe(0)
                .writeSizedBuffer(args);
    }
    
    public final String getTypeName() { return Utils.getString(0x353); }
    public final boolean hasPrimary() { return this.primaryFlag != 0; }
    public final boolean hasSecondary() { return this.secondaryFlag != 0; }
    public final boolean hasTertiary() { return this.tertiaryFlag != 0; }
    public final boolean isUnindexed() { return this.index == -1; }
    public final boolean isReadOnly() { return this.readOnly; }
    
    public final void unlock() {
        this.readOnly = false;
        this.initWeight();
    }
    
    public final void setFlag(int index, int flags) {
        if (index == 2) {
            this.primaryFlag = flags; }
        else if (index == 3) {
            this.secondaryFlag = flags; }
        else {
            this.tertiaryFlag = flags;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("o");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
