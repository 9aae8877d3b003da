package unnamed;

import calrarel.CalraRel;

public final class Folder extends Item {
    static {
        CalraRel.classLoaded("i");
    }

    public int sequence;

    public Folder(Session2 session2, int sequence, String label) {
        super(session2);
        this.sequence = sequence;
        setLabel(label);
    }

    public Folder(Session2 session2, ByteBuffer byteBuffer) {
        super(session2);
        this.sequence = byteBuffer.readInt();
        setLabel(byteBuffer.readUtf16String());
        for (int readInt = byteBuffer.readInt(); readInt > 0; readInt--) {
            addChild((Object) new FieldEntry(session2, byteBuffer));
        }
        this.expanded = byteBuffer.readBoolean();
    }

    public Folder() {
        super(null);
    }

    @Override
    public final void writeTo(ByteBuffer byteBuffer) {
        byteBuffer.writeInt(this.sequence);
        byteBuffer.writeUtf16(this.label);
        super.writeTo(byteBuffer);
    }

    @Override
    public final int kind() {
        return this.sequence;
    }

    // Lists the children's indexes without excludedIndex and with extraIndex, if each is not -1.
    public final ByteBuffer buildRecord(String name, int excludedIndex, int extraIndex) {
        ByteBuffer writeShortBe = new ByteBuffer().writeShortBe(200);
        int size = this.children.size();
        ByteBuffer writeShortBe2 = writeShortBe.writeShortBe((extraIndex == -1 ? 0 : 2) - (excludedIndex == -1 ? 0 : 2) + (size << 1));
        for (int i3 = 0; i3 < size; i3++) {
            FieldEntry fv = (FieldEntry) childAt(i3);
            if (excludedIndex != fv.index) {
                writeShortBe2.writeShortBe(fv.index);
            }
        }
        if (extraIndex != -1) {
            writeShortBe2.writeShortBe(extraIndex);
        }
        return new ByteBuffer().writeUtfAsBytes(name).writeShortBe(this.sequence).writeShortBe(0).writeShortBe(1).writePrefixedBuffer(writeShortBe2);
    }

    @Override
    public final boolean isFolder() {
        return this.sequence >= 0;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("i");
    }

    public static void staticSuperCleaningRoutine() {}
}
