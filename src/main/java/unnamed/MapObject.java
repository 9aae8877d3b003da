package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

public final class MapObject extends Element {
   public final int type;
   private String shortName;
   public String source;
   private long lastTime;
   public int flags;
   public int level;
   public String key;
   public int options;
   public int tileType;

   public String tags;

   public MapObject(BaseConnection connection, int type, int flags, int level, String key, String label, int options, int tileType, String tags, String iconName, String source) {
      super(connection);
      this.type = type;
      this.flags = flags;
      this.level = level;
      this.key = key;
      this.options = options;
      this.tileType = tileType;
      this.tags = tags;
      this.source = source;
      this.setLabel(label);
      connection.removeEntry(connection.lookup(this.getKey()), false);
      this.iconId = Utils.hashOf(tileType, iconName);
      this.state = tileType != 0 ? 0 : 2;
      this.init();
   }

   public Object getKey() {
      if (this.isSpecial()) {
         Vector parts;
         String first = (String)(parts = Utils.splitString(this.tags, ',')).elementAt(0);
         Utils.release(parts);
         return first;
      } else {
         return this.key;
      }
   }

   public MapObject(BaseConnection connection, Packet packet) {
      super(connection);
      this.type = packet.readInt();
      String defaultSource = Utils.configString(851);
      this.flags = packet.readInt();
      this.key = packet.readUtf16Chars().toLowerCase();
      this.setLabel(packet.readUtf16String());
      this.options = packet.readInt();
      this.tags = packet.readUtf16Chars();
      this.linked = packet.readBoolean();
      if (this.linked) {
         Utils.register(this);
      }

      this.source = defaultSource;
      this.iconId = 157;
      this.state = 1;
      this.init();
   }

   public int getTypeKind() {
      int kind;
      if (this.isSpecial()) {
         kind = 29;
      } else {
         kind = super.getTypeKind();
         if (kind != 4 && kind != 28 && (0 != (this.options & 1) || this.isRemote())) {
            return 156;
         }
      }

      return kind;
   }

   public TextItem getItemText() {
      int style = this.isFolder() ? 3 : (this.isLinked() ? 2 : 0);
      int flags = this.flags;
      int icon = (flags & 1048576) != 0 ? 0 : ((flags & 8) != 0 ? 4 : ((flags & 4) != 0 ? 5 : (this.tileType == 0 ? 0 : 3)));
      TextItem item = TextItem.makeCode(this.hash).appendCode(this.getTypeKind()).appendSegment(this.label, style, icon);
      item.object = this;
      if (!this.isSpecial() && this.tags != null && this.tags.length() > 0) {
         item.appendCode(29);
      }

      return item;
   }

   public void reset() {
      this.iconId = 157;
      this.tileType = 0;
      super.reset();
   }

   public void writeTo(Packet packet) {
      packet.writeInt(this.type).writeInt(this.flags).writeAscii(this.key).writeUtf16(this.label).writeInt(this.options).writeAscii(this.tags).writeBoolean(this.linked);
   }

   private String extractName() {
      try {
         return this.tags.substring(0, this.tags.indexOf(44));
      } catch (Throwable e) {
         return Utils.shortName(this.tags);
      }
   }

   private void init() {
      this.shortName = this.extractName();
      this.hash = Utils.hashKey(Utils.newBuffer().append(this.owner.id).append('_').append(this.isSpecial() ? this.shortName : this.key));
      this.finish();
      this.owner.attach(this);
   }

   public int requestData() {
      long now = Utils.configLong(1348);
      if (this.lastTime != 0L && now - this.lastTime <= 60000L) {
         return 733;
      } else {
         this.lastTime = now;
         ProfileStore store;
         boolean notReady = !(store = (ProfileStore)this.owner).isReady();
         if (0 != (notReady ? 237 : 0)) {
            return 237;
         } else {
            store.submit(store.wrapRequest(new Object[]{Utils.wrapPacket(store, 4104, (new Packet()).writeInt(16512).writeAscii(this.key).writeInt(Utils.intOf(713)).writeInt(Utils.bytesOf(714).length).writeVarInt(714)), Utils.codeOf(14)}));
            this.post(1, Utils.configString(732), 0L, 0L);
            return 0;
         }
      }
   }

   public boolean isLinked() {
      return (this.flags & 8) != 0;
   }

   public boolean isFolder() {
      return (this.flags & 4) != 0;
   }

   public boolean isHidden() {
      return (this.flags & 16) != 0;
   }

   public boolean isDefault() {
      return (this.options & 1) != 0;
   }

   public boolean isRemote() {
      return (this.flags & 65536) != 0;
   }

   public boolean hasTag(String tag) {
      Vector parts;
      int index = (parts = Utils.splitString(this.tags, ',')).size() - 1;

      while(index >= 0) {
         if (tag.equals(parts.elementAt(index))) {
            Utils.release(parts);
            return true;
         }

         --index;
      }

      Utils.release(parts);
      return false;
   }

   public boolean isSpecial() {
      return Utils.configString(1093).equals(this.key);
   }

   public void setData(String label, String tags) {
      this.setLabel(label);
      this.tags = tags;
      this.shortName = this.extractName();
   }

   public String getTags() {
      return this.tags;
   }

   public void clearFlag() {
      this.options &= -2;
   }

   public Vector getChildren() {
      Vector children;
      int size = (children = this.owner.children).size();
      Vector result = Utils.newVector();

      for(int i = 0; i < size; ++i) {
         Command2 command;
         if (((command = (Command2)children.elementAt(i)).flags & 1) == 0) {
            result.addElement(command);
         }
      }

      return result;
   }

   public MapObject() {
      super((BaseConnection)null);
      this.type = 0;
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
