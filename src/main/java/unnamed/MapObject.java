/*
 * A contact entry held in a scope, built either from explicit fields or read from a packet, and
 * written back by writeTo in the same order the packet constructor reads: number, flags, address,
 * name, options, phones, chatOpen. Bits of flags and options decide list membership, hiding,
 * deletion, read-only state and the icon type. A contact whose address equals string 1093 is
 * special: it is named and keyed by the first of its comma-separated phones instead of its
 * address. Both field constructors end with init, which derives recordName and registers the
 * contact in its scope.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

public final class MapObject extends Element {
   public final int number;
   private String firstPhone;
   public String client;
   private long lastTime;
   public int flags;
   public int group;
   public String address;
   public int options;
   public int status;

   public String phones;

   public MapObject(Scope connection, int number, int flags, int group, String address, String label, int options, int status, String phones, String statusAddress, String client) {
      super(connection);
      this.number = number;
      this.flags = flags;
      this.group = group;
      this.address = address;
      this.options = options;
      this.status = status;
      this.phones = phones;
      this.client = client;
      this.setName(label);
      // The fields getName reads are set above, so this lookup finds any existing entry under the
      // same name and removes it before init registers this one.
      connection.removeEntry(connection.lookup(this.getName()), false);
      super.type = Utils.statusIcon(status, statusAddress);
      // A status of 0 gives state 2, any other status gives 0.
      this.state = status != 0 ? 0 : 2;
      this.init();
   }

   public Object getName() {
      if (this.isSpecial()) {
         Vector parts;
         String first = (String)(parts = Utils.splitString(this.phones, ',')).elementAt(0);
         Utils.recycle(parts);
         return first;
      } else {
         return this.address;
      }
   }

   public MapObject(Scope connection, ByteBuffer packet) {
      super(connection);
      this.number = packet.readInt();
      String defaultClient = Utils.getString(851);
      this.flags = packet.readInt();
      // Addresses read from a packet are lowercased, while the other constructor keeps them as
      // given.
      this.address = packet.readAscii().toLowerCase();
      this.setName(packet.readUtf16String());
      this.options = packet.readInt();
      this.phones = packet.readAscii();
      this.chatOpen = packet.readBoolean();
      if (this.chatOpen) {
         Utils.register(this);
      }

      this.client = defaultClient;
      super.type = 157;
      this.state = 1;
      this.init();
   }

   public int getType() {
      int kind;
      if (this.isSpecial()) {
         kind = 29;
      } else {
         kind = super.getType();
         // A read-only option bit or the remote flag turns the type into 156, except for base
         // types 4 and 28.
         if (kind != 4 && kind != 28 && (0 != (this.options & 1) || this.isRemote())) {
            return 156;
         }
      }

      return kind;
   }

   public TextItem getTextItem() {
      int style = this.onInvisibleList() ? 3 : (this.onVisibleList() ? 2 : 0);
      int flags = this.flags;
      // Checks run in order and the first match wins; flags 12, on both lists, give style 3 and
      // colour 4.
      int color = (flags & 1048576) != 0 ? 0 : ((flags & 8) != 0 ? 4 : ((flags & 4) != 0 ? 5 : (this.status == 0 ? 0 : 3)));
      TextItem item = TextItem.ofText(this.recordName).appendCode(this.getType()).appendSegment(this.name, style, color);
      item.object = this;
      if (!this.isSpecial() && this.phones != null && this.phones.length() > 0) {
         item.appendCode(29);
      }

      return item;
   }

   public void reset() {
      super.type = 157;
      this.status = 0;
      super.reset();
   }

   public void writeTo(ByteBuffer packet) {
      packet.writeInt(this.number).writeInt(this.flags).writeAscii(this.address).writeUtf16(this.name).writeInt(this.options).writeAscii(this.phones).writeBoolean(this.chatOpen);
   }

   private String extractFirstPhone() {
      try {
         // Without a comma indexOf returns -1 and substring throws, so "a,b" gives "a" while "a"
         // falls through to the whole string.
         return this.phones.substring(0, this.phones.indexOf(','));
      } catch (Throwable e) {
         return Utils.orEmpty(this.phones);
      }
   }

   private void init() {
      this.firstPhone = this.extractFirstPhone();
      this.recordName = Utils.bufferToString(Utils.newBuffer().append(this.scope.code).append('_').append(this.isSpecial() ? this.firstPhone : this.address));
      this.updateRank();
      this.scope.register(this);
   }

   public int sendAlarm() {
      long now = Utils.configLong(Utils.CLOCK);
      // Calls within 60 seconds of the last one that got past this check return 733; the time is
      // recorded before the store check, so a 237 result also starts a new window.
      if (this.lastTime != 0L && now - this.lastTime <= 60000L) {
         return 733;
      } else {
         this.lastTime = now;
         ProfileStore store;
         // Sending goes ahead only when isClosed() returns true; otherwise 237 is returned.
         boolean notReady = !(store = (ProfileStore)this.scope).isClosed();
         if (0 != (notReady ? 237 : 0)) {
            return 237;
         } else {
            store.send(store.wrapRequest(new Object[]{Utils.wrapPacket(store, ProfileStore.MESSAGE, (new ByteBuffer()).writeInt(16512).writeAscii(this.address).writeInt(Utils.getInt(713)).writeInt(Utils.getData(714).length).writeData(714)), Utils.box(14)}));
            // On success a message carrying string 732 is added through addMessage and 0 is
            // returned.
            this.addMessage(1, Utils.getString(732), 0L, 0L);
            return 0;
         }
      }
   }

   public boolean onVisibleList() {
      return (this.flags & 8) != 0;
   }

   public boolean onInvisibleList() {
      return (this.flags & 4) != 0;
   }

   public boolean isHidden() {
      return (this.flags & 16) != 0;
   }

   public boolean isReadOnly() {
      return (this.options & 1) != 0;
   }

   public boolean isRemote() {
      return (this.flags & 65536) != 0;
   }

   public boolean hasPhone(String phone) {
      Vector parts;
      int index = (parts = Utils.splitString(this.phones, ',')).size() - 1;

      while(index >= 0) {
         // Matches whole comma-separated entries exactly, and the split vector is recycled on both
         // exit paths.
         if (phone.equals(parts.elementAt(index))) {
            Utils.recycle(parts);
            return true;
         }

         --index;
      }

      Utils.recycle(parts);
      return false;
   }

   public boolean isSpecial() {
      return Utils.getString(1093).equals(this.address);
   }

   public void setData(String label, String phones) {
      this.setName(label);
      this.phones = phones;
      this.firstPhone = this.extractFirstPhone();
   }

   public String describe() {
      return this.phones;
   }

   public void unlock() {
      // Clears bit 0 of options, the bit isReadOnly and getType test.
      this.options &= -2;
   }

   public Vector listItems() {
      Vector children;
      int size = (children = this.scope.items).size();
      Vector result = Utils.newVector();

      for(int i = 0; i < size; ++i) {
         Section section;
         // Sections with bit 0 of their flags set are left out of the new vector.
         if (((section = (Section)children.elementAt(i)).flags & 1) == 0) {
            result.addElement(section);
         }
      }

      return result;
   }

   public MapObject() {
      // This form has no scope and skips init, so it is neither named nor registered.
      super(null);
      this.number = 0;
   }

   /** Whether the contact's chat stays among the open chats, restored at the next start. */
   public boolean chatOpen;



   /** Whether the contact is away (an online contact who is not away sorts first). */
   public boolean isAvailable() {
      return this.status == 2;
   }

   public boolean isDeleted() {
      return (this.flags & 1) != 0 || super.isDeleted();
   }

   /** Contacts that wrote first carry no server index. */
   public boolean isUnindexed() {
      return this.number < 0;
   }

   public boolean canRename() {
      return !this.isUnindexed();
   }

   public boolean canRemove() {
      return !this.isDeleted();
   }

   public boolean canMove() {
      // Unlike canRename, this also excludes the special contact.
      return !this.isUnindexed() && !this.isSpecial();
   }

   /** The address the messages go to. */
   public Object getTarget() {
      return this.address;
   }

   public void dispose() {
      this.chatOpen = false;
   }

   static {
      CalraRel.classLoaded("u");
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("u");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
