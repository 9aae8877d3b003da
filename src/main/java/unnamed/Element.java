/*
 * Base type for a contact-list entry that keeps its message history as a byte record named by
 * recordName, plus a packed sort rank. The history is loaded lazily on first use and saved back
 * after each change. Each message addMessage stores is a big-endian size short followed by a kind
 * byte, two longs and the text as 16-bit chars. receiveMessage and sendMessage both append through
 * addMessage and refresh the rank, while buildHistoryMenu and buildQuoteMenu read copies of the
 * record. updateRank and compareTo work together: the rank bits decide the order first, then the
 * time of the last message, then sortKey.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import calrarel.CalraRel;

public abstract class Element {
    public final Scope scope;
    /**
     * Message record. It stays null until getHistory, addMessage or markMessage first loads it
     * from the record store.
     */
    private ByteBuffer history;
    public int state;
    public int notice;
    public int type;
    public boolean highlighted;
    public boolean changed;
    public String name;
    public String sortKey;
    /**
     * Packed flag bits from updateRank. Every bit it can set lies below the sign bit (at most
     * 0x7E000000), so the subtraction in compareTo cannot overflow.
     */
    private int rank;
    /**
     * Time of the last sent or received message, taken from the clock config. A value of 0 means
     * no activity and keeps the 0x10000000 rank bit clear.
     */
    private long lastTime;
    public String recordName;
    /** The time the contact's typing notice runs out, while {@link #enabled} (typing) is set. */
    public long timer;
    /** Whether the contact is typing (it is on the hub's typing list, 1102). */
    public boolean enabled;

    static {
        // Reports the class to CalraRel under the tag "f" when the class is initialized.
        CalraRel.classLoaded("f");
    }

    public Element(Scope scope) {
        this.scope = scope;
    }

    public abstract void writeTo(ByteBuffer packet);

    public int getType() {
        // Highlighting takes priority over a pending notice, which takes priority over the stored
        // type: a highlighted entry with notice 3 still gives 4.
        if (this.highlighted) {
            return 4;
        }
        if (this.notice != 0) {
            return 28;
        }
        return this.type;
    }

    // Packs the sort flags into rank; a change triggers a list update.
    public final void updateRank() {
        int newRank = this.highlighted ? 1073741824 : 0;
        if (this.lastTime != 0L) {
            newRank |= 0x10000000;
        }
        if (isInactive()) {
            newRank |= 0x20000000;
        }
        if (!isAvailable()) {
            newRank |= 0x4000000;
        }
        int groupRank;
        // Groups drop the highlighted, inactive, activity and non-group bits and keep only the
        // unavailable bit; other entries gain 0x2000000.
        if (!isGroup()) {
            groupRank = newRank | 0x2000000;
        } else {
            groupRank = newRank & 0x8dffffff;
        }
        int finalRank;
        // Writable entries gain 0x8000000, and read-only ones lose the unavailable and non-group
        // bits. Example: a highlighted, active, available, writable non-group entry with activity
        // ranks 0x40000000|0x10000000|0x2000000|0x8000000 = 0x5A000000.
        if (!isReadOnly()) {
            finalRank = groupRank | 0x8000000;
        } else {
            finalRank = groupRank & 0xf9ffffff;
        }
        // The config is set only when the packed value changes, so repeated calls with the same
        // state do nothing.
        if (finalRank != this.rank) {
            this.rank = finalRank;
            Utils.setConfig(1257, 1);
        }
    }

    public final boolean isInactive() {
        return this.state == 0;
    }

    public abstract String describe();

    public final void clearHistory() {
        // The empty buffer is saved at once and overwrites the stored record under recordName.
        this.history = new ByteBuffer();
        saveHistory();
    }

    public abstract boolean isReadOnly();

    public abstract boolean isAvailable();

    public final void resetNotice() {
        this.notice = 0;
        this.changed = true;
    }

    public final void receiveMessage(long time, String text) {
        // Order matters here. The entry is highlighted and ranked before scope.update sees it, and
        // the notice is cleared. The message is then stored with kind 0 and sent time 0, an
        // expanded owning item is refreshed, and the rank is recomputed.
        Utils.setText(1100, this.recordName);
        Utils.signal(2);
        Utils.markUnread(this);
        this.highlighted = true;
        this.changed = true;
        this.lastTime = Utils.configLong(Utils.CLOCK);
        updateRank();
        this.scope.update(this);
        resetNotice();
        addMessage(0, text, time, 0L);
        Item item = this.scope.findItemOwner(this);
        if (item != null && item.expanded) {
            item.refresh();
        }
        updateRank();
    }

    public final int sendMessage(String text) {
        Utils.signal(4);
        // Empty text returns 248 before the scope is asked, but the signal has already been
        // raised.
        if (text.length() == 0) {
            return 248;
        }
        long currentTime = Utils.configLong(Utils.CLOCK);
        int result = this.scope.checkUpdate(this, text, currentTime);
        // A nonzero code from the scope is passed back and nothing is stored. On success the
        // message is kept with kind 1 and the same clock value as both times.
        if (result != 0) {
            return result;
        }
        addMessage(1, text, currentTime, currentTime);
        this.lastTime = Utils.configLong(Utils.CLOCK);
        updateRank();
        return 0;
    }

    public final int request() {
        // Read-only entries get 249 without reaching the scope; the same check guards cancel and
        // confirm.
        if (isReadOnly()) {
            return 249;
        }
        return this.scope.request(this);
    }

    public final int cancel() {
        if (isReadOnly()) {
            return 249;
        }
        return this.scope.cancel(this);
    }

    public final int confirm() {
        if (isReadOnly()) {
            return 249;
        }
        return this.scope.confirm(this);
    }

    public final int compareTo(Element element) {
        // Higher rank sorts first, then the more recent lastTime, then sortKey ascending. For
        // example, with equal ranks and lastTime values of 500 and 900, the entry with 900 comes
        // first.
        int i = element.rank - this.rank;
        if (i != 0) {
            return i;
        }
        long j = element.lastTime - this.lastTime;
        return j != 0 ? j < 0 ? -1 : 1 : this.sortKey.compareTo(element.sortKey);
    }

    public void reset() {
        // Read-only entries lose their activity time. State 1 marks the entry active before the
        // rank is rebuilt.
        if (isReadOnly()) {
            this.lastTime = 0L;
        }
        this.state = 1;
        updateRank();
    }

    // Ors the flags into the kind byte of every stored message with the given time.
    public final void markMessage(long time, int flags) {
        this.changed = true;
        if (this.history == null) {
            this.history = Utils.loadRecord(this.recordName);
        }
        ByteBuffer byteBuffer = this.history;
        int length = byteBuffer.length;
        int size;
        // Each record takes size+2 bytes. The match is made against the second long (the sent
        // time), so received messages, which store 0 there, match only time 0.
        for (int i = 0; i < length; i += size + 2) {
            size = byteBuffer.peekShortBe(i);
            byteBuffer.peekByteAt(i + 2);
            byteBuffer.peekLong(i + 3);
            byteBuffer.peekLong(i + 3 + 8);
            if (time == byteBuffer.peekLong(i + 3 + 8)) {
                int value = byteBuffer.peekByteAt(i + 2) | flags;
                int index = i + 2;
                // Throws if the kind byte lies past the buffer end. The write goes straight into
                // data, offset by the buffer's position.
                if (byteBuffer.length < index + 1) {
                    throw new RuntimeException();
                }
                byteBuffer.data[byteBuffer.position + index] = (byte) value;
            }
        }
        saveHistory();
    }

    // Drops the oldest records beyond the limit, then appends: size, kind, time, sent time (0 when received), text.
    public final void addMessage(int kind, String text, long time, long sentTime) {
        this.changed = true;
        if (this.history == null) {
            this.history = Utils.loadRecord(this.recordName);
        }
        ByteBuffer byteBuffer = this.history;
        // The limit from setting 102 is reduced by one to leave room for the new message. With a
        // limit of 50 and 50 stored, the oldest record is dropped and the append brings the count
        // back to 50.
        int kept = Utils.getInt(102) - 1;
        int left = byteBuffer.length;
        int offset = 0;
        int count = 0;
        // The first pass counts records by walking the size prefixes without consuming them.
        while (left > 0) {
            int size = byteBuffer.peekShortBe(offset);
            offset += size + 2;
            left -= size + 2;
            count++;
        }
        while (count > kept) {
            // Reading the size prefix and then skipping that many bytes removes the oldest record
            // from the front.
            byteBuffer.skip(byteBuffer.readUnsignedShortBe());
            count--;
        }
        // Size counts the bytes after the prefix: 1 kind + 8 + 8 + 2 per char. So "hi" gives 21
        // and a 23-byte record. A time of 0 is replaced with the current clock.
        byteBuffer.writeShortBe(17 + (text.length() << 1)).writeByte(kind).writeLong(time != 0L ? time : Utils.configLong(Utils.CLOCK)).writeLong(sentTime).writeCharsAsShorts(text);
        saveHistory();
        this.lastTime = Utils.configLong(Utils.CLOCK);
        updateRank();
    }

    public final boolean hasActivity() {
        return this.lastTime != 0L;
    }

    public final ScrollMenu buildHistoryMenu() {
        // Cleared because the menu being built reflects the current history.
        this.changed = false;
        Utils.setText(1141, this.name);
        Utils.setConfig(1943, getType());
        ScrollMenu newMenu = Utils.newMenu(1940);
        // Reads from a copy so the stored buffer keeps its contents.
        ByteBuffer byteBuffer = getHistory().copy();
        int day = Utils.getDay();
        while (byteBuffer.length > 0) {
            int length = byteBuffer.readUnsignedShortBe();
            byte kind = byteBuffer.readByte();
            // The stored time is shifted by config value 1350 before it is shown.
            long time = byteBuffer.readLongLe() - Utils.configLong(1350);
            byteBuffer.readLongLe();
            String text = byteBuffer.readUtf16Count(length - 17);
            int color;
            switch (kind) {
                case 0:
                    color = 0;
                    break;
                case 1:
                    color = 11;
                    break;
                default:
                    // Kind 0 (received) and kind 1 (sent) have fixed colors. Any other kind gets
                    // 12 unless markMessage has set bit 64 on it.
                    color = (kind & 64) == 0 ? 12 : 0;
                    break;
            }
            // Received messages are headed with the contact's name, all others with the scope's
            // nick.
            StringBuffer header = Utils.newBuffer().append(kind == 0 ? this.name : this.scope.nick).append(',').append(' ');
            Calendar calendar = Utils.calendar();
            calendar.setTime(new Date(time));
            // The date is packed as year<<16 + zero-based month<<8 + day to compare with
            // Utils.getDay(). For example, a message from 5 March on another day shows 05/03
            // before the time.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            StringBuffer stamp = Utils.newBuffer();
            // The date is shown only for messages from another day.
            if ((year << 16) + (month << 8) + dayOfMonth != day) {
                stamp.append(Utils.pad2(dayOfMonth)).append('/').append(Utils.pad2(month + 1)).append(' ');
            }
            // Header style 8 marks received messages and 9 the rest.
            newMenu.addLabelItem(Utils.bufferToString(header.append(Utils.bufferToString(stamp.append(Utils.pad2(calendar.get(Calendar.HOUR_OF_DAY))).append(':').append(Utils.pad2(calendar.get(Calendar.MINUTE)))))), kind == 0 ? 8 : 9);
            Vector words = Utils.tokenize(text);
            int size = words.size();
            for (int j = 0; j < size; j++) {
                String word = (String) words.elementAt(j);
                // Words recognized as URL resources become object items that carry the resolved
                // target; other words are formatted with the scope's style.
                if (Utils.isUrlResource(word)) {
                    newMenu.addObjectItem(Utils.resolveUrl(word), color, word);
                } else {
                    newMenu.addFormattedItem(word, color, this.scope.style);
                }
            }
            Utils.recycle(words);
        }
        return newMenu;
    }

    private final ByteBuffer getHistory() {
        if (this.history == null) {
            this.history = Utils.loadRecord(this.recordName);
        }
        return this.history;
    }

    private final void saveHistory() {
        Utils.saveRecord(this.recordName, getHistory());
    }

    public final ScrollMenu buildQuoteMenu() {
        ScrollMenu newMenu = Utils.newMenu(1980);
        for (ByteBuffer copy = getHistory().copy(); copy.length > 0; ) {
            int size = copy.readUnsignedShortBe();
            copy.readByte();
            copy.readLongLe();
            copy.readLongLe();
            String text = copy.readUtf16Count(size - 17);
            if (text.length() > 10) {
                // Texts over 10 chars are labeled by their first 10 chars plus an ellipsis, so
                // "Hello there friend" shows as "Hello ther…". The value is always the full text.
                newMenu.addValueItem(new StringBuffer().append(text.substring(0, 10)).append('\u2026').toString(), text);
            } else {
                newMenu.addValueItem(text, text);
            }
        }
        return newMenu;
    }

    public final int getStatusIcon() {
        // The group or plain icon is used only when there is no stored history and the scope is
        // closed; otherwise the icon is 40.
        if (getHistory().length <= 0 && this.scope.isClosed()) {
            if (isGroup()) {
                return Utils.groupIcon();
            }
            return 63;
        }
        return 40;
    }

    public abstract Vector listItems();

    public abstract TextItem getTextItem();

    public abstract boolean canRename();

    public abstract boolean canRemove();

    public abstract boolean canMove();

    public abstract Object getTarget();

    public boolean isGroup() {
        return false;
    }

    public abstract void dispose();

    public final void setName(String name) {
        // An unchanged name is a no-op. Otherwise sortKey is recomputed and the same config is set
        // as on a rank change in updateRank.
        if (name.equals(this.name)) {
            return;
        }
        this.name = name;
        this.sortKey = Utils.sortKey(name);
        Utils.setConfig(1257, 1);
    }

    public final String toString() {
        return this.name;
    }

    /** The key the element is registered under in its account (the address or number). */
    public abstract Object getName();

    /** Whether the element is on the account's ignore list. */
    public abstract boolean isHidden();

    /** Whether the element was removed: it is no longer registered in its account. */
    public boolean isDeleted() {
        return this.scope.lookup(getName()) != this;
    }

    /** Whether the contact has not authorized the account yet (such contacts are read-only). */
    public final boolean isPending() {
        return isReadOnly();
    }

    /** Whether the element is not on the server's contact list (it wrote first). */
    public abstract boolean isUnindexed();

    /** Whether the element is a phone contact. */
    public boolean isSpecial() {
        return false;
    }

    public static void staticClinitSuperClone() {
        // Repeats the static initializer's report to CalraRel.
        CalraRel.classLoaded("f");
    }

    public static void staticSuperCleaningRoutine() {}
}
