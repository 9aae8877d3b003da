/*
 * Contact-list group keyed by a sequence number that holds FieldEntry children and can be
 * serialized to a buffer. writeTo writes the sequence and label in the order the buffer
 * constructor reads them back. buildRecord turns the children's indexes into a group member
 * record, optionally leaving one out and adding another.
 */
package unnamed;

import calrarel.CalraRel;

public final class Folder extends Item {
    static {
        CalraRel.classLoaded("i");
    }

    public int sequence;

    public Folder(Session2 account, int sequence, String label) {
        super(account);
        this.sequence = sequence;
        setLabel(label);
    }

    public Folder(Session2 account, ByteBuffer byteBuffer) {
        super(account);
        this.sequence = byteBuffer.readInt();
        setLabel(byteBuffer.readUtf16String());
        // The child count comes before the children, and the expanded flag follows them.
        for (int count = byteBuffer.readInt(); count > 0; count--) {
            addChild(new FieldEntry(account, byteBuffer));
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
        ByteBuffer members = new ByteBuffer().writeShortBe(200);
        int size = this.children.size();
        // Byte length of the index list: two per child, less two when one is excluded, plus two
        // for an extra one. For example, 3 children with one excluded and one added gives 6.
        members.writeShortBe((extraIndex == -1 ? 0 : 2) - (excludedIndex == -1 ? 0 : 2) + (size << 1));
        for (int i = 0; i < size; i++) {
            FieldEntry child = (FieldEntry) childAt(i);
            if (excludedIndex != child.index) {
                members.writeShortBe(child.index);
            }
        }
        if (extraIndex != -1) {
            members.writeShortBe(extraIndex);
        }
        // The member list is wrapped after the name, the sequence and the fixed values 0 and 1.
        return new ByteBuffer().writeUtfAsBytes(name).writeShortBe(this.sequence).writeShortBe(0).writeShortBe(1).writePrefixedBuffer(members);
    }

    @Override
    public final boolean isFolder() {
        // Negative sequences are not treated as folders.
        return this.sequence >= 0;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("i");
    }

    public static void staticSuperCleaningRoutine() {}
}
