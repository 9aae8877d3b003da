/*
 * Contact-list group of MapObject children with a type, a label and a server index. writeTo
 * serializes it in the order the buffer constructor reads it. Only the type, label and children
 * pass through the buffer; index does not, so a Section read from a buffer keeps index 0.
 */
package unnamed;

import calrarel.CalraRel;

public final class Section extends Item {
    static {
        CalraRel.classLoaded("h");
    }
    public int index;
    public int type;
    /** The server's flags of the group; 1 marks it removed (no move into it). */
    public int flags;

    public Section(Scope scope, int index, int type, String label) {
        super(scope);
        this.index = index;
        this.type = type;
        setLabel(label);
    }

    public Section(Scope scope, ByteBuffer byteBuffer) {
        super(scope);
        this.type = byteBuffer.readInt();
        setLabel(byteBuffer.readUtf16String());
        for (int count = byteBuffer.readInt(); count > 0; count--) {
            addChild(new MapObject(scope, byteBuffer));
        }
        this.expanded = byteBuffer.readBoolean();
    }

    public Section() {
        super(null);
    }

    @Override
    public final void writeTo(ByteBuffer byteBuffer) {
        byteBuffer.writeInt(this.type);
        byteBuffer.writeUtf16(this.label);
        super.writeTo(byteBuffer);
    }

    @Override
    public final int kind() {
        return this.type;
    }

    @Override
    public final boolean isFolder() {
        // Index -1 marks a section that is not a folder.
        return this.index != -1;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("h");
    }

    public static void staticSuperCleaningRoutine() {}
}
