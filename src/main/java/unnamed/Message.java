/*
 * Holds one message record: id, time in milliseconds, sender and recipient lists, size, a bit set
 * of flags, subject, and an optional body and data rows. One constructor reads a server answer
 * field by field, one builds an outgoing message with the current profile as sender, and one reads
 * the serialized form from a ByteBuffer in a fixed order. render turns the record into a list row:
 * bit 0x4 (unread) selects bold font and colour, the date or the time is chosen by comparison with
 * today, and the sender, recipient and subject are cut to the available width by a binary-search
 * truncate.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import calrarel.CalraRel;

public final class Message {
    public String id;
    public long time;
    public Vector from;
    public Vector to;
    public int size;
    /**
     * Bit 0x4 marks a message as unread and bit 0x1 adds an icon in render; the other bits are
     * only set and stored.
     */
    public int flags;
    public String subject;
    public String body;
    /**
     * Filled only by the ByteBuffer constructor, and only when its presence marker is non-zero.
     */
    public Object[] data;

    public Message(Object answer) {
        this.id = Utils.getField(answer, Utils.getString(1068));
        // The answer gives seconds; multiplying by 1000L widens to long first, so 1,700,000,000
        // seconds becomes 1,700,000,000,000 ms without int overflow.
        this.time = Utils.getInt(answer, Utils.getString(1067)) * 1000L;
        this.from = Utils.addressEntry(Utils.getField(answer, Utils.getString(1065)), Utils.getField(answer, Utils.getString(1066)));
        this.to = Utils.addressEntry(Utils.getField(answer, Utils.getString(1064)), Utils.getField(answer, Utils.getString(1063)));
        this.size = Utils.getInt(answer, Utils.getString(1062));
        this.setFlag(0x40, Utils.getInt(answer, Utils.getString(1055)) != 0);
        this.setFlag(0x20, Utils.getInt(answer, Utils.getString(1056)) != 0);
        this.setFlag(0x10, Utils.getInt(answer, Utils.getString(1057)) != 0);
        this.setFlag(0x8, Utils.getInt(answer, Utils.getString(1058)) != 0);
        this.setFlag(0x4, Utils.getInt(answer, Utils.getString(1059)) != 0);
        this.setFlag(0x1, Utils.getInt(answer, Utils.getString(1060)) != 0);
        this.setFlag(0x2, Utils.getInt(answer, Utils.getString(1061)) != 0);
        this.subject = Utils.asString(Utils.getField(answer, Utils.getString(1071)));
    }

    /**
     * id stays null, time 0 and flags 0, so the message counts as read; the sender list holds a
     * single entry built from the profile.
     */
    public Message(Vector to, String subject, String body) {
        ProfileStore account = Utils.profile();
        this.from = Utils.concat(Utils.newVector(), Utils.makeEntry(account.nick, Utils.sortKey(account.login)));
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Reads a fixed order: time, from, to, size, flags, subject, then an int marker before the
     * body and another before the data; a zero marker leaves that field null, so the writer must
     * use the same order and markers.
     */
    public Message(ByteBuffer byteBuffer, String id) {
        this.id = id;
        this.time = byteBuffer.readLong();
        this.from = Utils.readList(byteBuffer);
        this.to = Utils.readList(byteBuffer);
        this.size = byteBuffer.readInt();
        this.flags = byteBuffer.readInt();
        this.subject = byteBuffer.readUtf16String();
        if (byteBuffer.readInt() != 0) {
            this.body = byteBuffer.readUtf16String();
        }
        if (byteBuffer.readInt() != 0) {
            this.data = Utils.readRows(byteBuffer);
        }
    }

    public final boolean isRead() {
        return !this.hasFlag(0x4);
    }

    public final TextItem render(Participant folder) {
        boolean unread = this.hasFlag(0x4);
        int font = unread ? 1 : 0;
        int ellipsisWidth = Utils.getFont(font).textWidth(Utils.bufferToString(Utils.newBuffer().append('\u2026')));
        // The constants net to minus 23: with Utils.getInt(1346) at 240 and a 12-pixel ellipsis,
        // maxWidth is 240 - 12 - 23 = 205.
        int maxWidth = Utils.getInt(1346) - ellipsisWidth - 240 + 227 - 10;
        int color = unread ? 0 : 19;
        ProfileStore account = Utils.profile();
        TextItem textItem = TextItem.ofText(this.id);
        textItem.data = this;
        boolean active = false;
        // The message is active if any folder of the profile reports its id as active; the search
        // stops at the first match.
        Enumeration enumeration = account.folders.elements();
        while (true) {
            if (!enumeration.hasMoreElements()) break;
            Participant other = (Participant)enumeration.nextElement();
            if (!other.isActive(this.id)) continue;
            active = true;
            break;
        }
        textItem = textItem.appendCode(active ? 27 : -1);
        // Today's year, month and day are read before setTime overwrites the calendar; reversing
        // the order would compare the message's date with itself.
        Calendar calendar = Utils.calendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(new Date(this.time));
        StringBuffer stringBuffer = Utils.newBuffer();
        // today's messages show the time, older ones the date
        String date = Utils.trimText(Utils.bufferToString(year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH) && day == calendar.get(Calendar.DAY_OF_MONTH) ? stringBuffer.append(Utils.padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2)).append(':').append(Utils.padNumber(calendar.get(Calendar.MINUTE), 2)) : stringBuffer.append(Utils.padNumber(calendar.get(Calendar.DAY_OF_MONTH), 2)).append('.').append(Utils.padNumber(calendar.get(Calendar.MONTH) + 1, 2)).append('.').append(Utils.padNumber(calendar.get(Calendar.YEAR) - 2000, 2))));
        String sizeText = Utils.bufferToString(Utils.newBuffer().append('[').append(this.size).append(Utils.getString(1081)));
        textItem = textItem.appendSegment(date, font, 10).appendSegment(sizeText, font, color);
        // Each icon adds 20 pixels, for the attachment flag 0x1 and for the active mark.
        int usedWidth = Utils.getFont(font).textWidth(Utils.bufferToString(Utils.newBuffer().append(date).append(sizeText)));
        if (this.hasFlag(0x1)) {
            textItem.appendCode(223);
            usedWidth += 20;
        }
        if (active) {
            usedWidth += 20;
        }
        // In the profile's found folder the status comes from the folder the message belongs to;
        // otherwise from the given folder if it holds the id, else 3. Bit 1 shows the sender and
        // bit 2 the recipient, so 3 shows both.
        int mode = folder == account.foundFolder() ? account.findFolder(folder.getInt(this.id)).statusCode() : (folder != account.foundFolder() && folder.containsKey(this.id) ? folder.statusCode() : 3);
        boolean fromShown = false;
        if ((mode & 1) != 0) {
            String[] parts = Utils.toStringArray(this.getFrom());
            if (parts != null) {
                textItem.appendSegment(Message.truncate(Utils.bufferToString(Utils.newBuffer().append(Utils.getString(642)).append(' ').append(parts[1])), font, maxWidth - usedWidth, ellipsisWidth, true), font, color);
                fromShown = true;
            }
        }
        if ((mode & 2) != 0) {
            String[] parts = Utils.toStringArray(this.getTo());
            if (parts != null) {
                // When the sender was shown, its truncated text ended in a newline, so the
                // recipient starts a fresh line and gets the full maxWidth.
                textItem.appendSegment(Message.truncate(Utils.bufferToString(Utils.newBuffer().append(Utils.getString(643)).append(' ').append(parts[1])), font, maxWidth - (fromShown ? 0 : usedWidth), ellipsisWidth, true), font, color);
            }
        }
        boolean found = folder == account.foundFolder();
        // Only in the found-folder view does the subject end in a newline, so the owning folder's
        // title follows on its own line.
        textItem.appendStyled(unread ? 227 : 239, Message.truncate(this.getSubject(), font, maxWidth - 22, ellipsisWidth, found), font, color);
        if (found) {
            textItem.appendCode(236);
            textItem.appendSegment(Message.truncate(account.findFolder(folder.getInt(this.id)).title, font, maxWidth - 22, ellipsisWidth, false), font, color);
        }
        return textItem;
    }

    /**
     * Returns a new empty vector when unset, without storing it, so callers never get null.
     */
    public final Vector getFrom() {
        return this.from == null ? Utils.newVector() : this.from;
    }

    public final Vector getTo() {
        return this.to == null ? Utils.newVector() : this.to;
    }

    public final void setFlag(int flag, boolean set) {
        if (set) {
            this.flags |= flag;
            return;
        }
        this.flags &= ~flag;
    }

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    /**
     * A string no wider than maxWidth plus the ellipsis width is kept whole, since an ellipsis
     * would use that space anyway. Otherwise the binary search keeps at least min(4, length)
     * characters: for 20 characters it tries 12, and if 12 is too wide, 8. The search stops when
     * the middle meets the lower bound or the prefix exactly fills maxWidth.
     */
    private static String truncate(String string, int font, int maxWidth, int ellipsisWidth, boolean newLine) {
        Painter painter = Utils.getFont(font);
        if (painter.textWidth(string) > maxWidth + ellipsisWidth) {
            // binary search for the longest prefix that fits
            int low = Utils.min(4, string.length());
            int high = string.length();
            int middle = low + high >> 1;
            int width;
            while (middle != low && (width = painter.partWidth(string, 0, middle)) != maxWidth) {
                if (width > maxWidth) {
                    high = middle;
                } else {
                    low = middle;
                }
                middle = low + high >> 1;
            }
            string = Utils.bufferToString(Utils.newBuffer().append(string.substring(0, middle)).append('\u2026'));
        }
        if (newLine) {
            return Utils.bufferToString(Utils.newBuffer().append(string).append('\n'));
        }
        return string;
    }

    /**
     * A null or empty subject is shown as the text from Utils.getString(1080).
     */
    public final String getSubject() {
        return this.subject != null && this.subject.length() != 0 ? this.subject : Utils.getString(1080);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("l");
    }

    public static void staticSuperCleaningRoutine() {}

    static {
        CalraRel.classLoaded("l");
    }
}
