package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import calrarel.CalraRel;

public final class Message {
    public String text;
    public long time;
    public Vector items;
    public Vector lines;
    public int count;
    public int flags;
    public String label;
    public String extra;
    public Object[] data;

    public Message(Object async) {
        this.text = Utils.getField(async, Utils.getString(1068));
        this.time = Utils.getInt(async, Utils.getString(1067)) * 1000L;
        this.items = Utils.getVector(Utils.getField(async, Utils.getString(1065)), Utils.getField(async, Utils.getString(1066)));
        this.lines = Utils.getVector(Utils.getField(async, Utils.getString(1064)), Utils.getField(async, Utils.getString(1063)));
        this.count = Utils.getInt(async, Utils.getString(1062));
        this.setFlag(0x40, Utils.getInt(async, Utils.getString(1055)) != 0);
        this.setFlag(0x20, Utils.getInt(async, Utils.getString(1056)) != 0);
        this.setFlag(0x10, Utils.getInt(async, Utils.getString(1057)) != 0);
        this.setFlag(0x8, Utils.getInt(async, Utils.getString(1058)) != 0);
        this.setFlag(0x4, Utils.getInt(async, Utils.getString(1059)) != 0);
        this.setFlag(0x1, Utils.getInt(async, Utils.getString(1060)) != 0);
        this.setFlag(0x2, Utils.getInt(async, Utils.getString(1061)) != 0);
        this.label = Utils.asString(Utils.getField(async, Utils.getString(1071)));
    }

    public Message(Vector lines, String label, String extra) {
        ProfileStore settings = Utils.profile();
        this.items = Utils.concat(Utils.newVector(), Utils.makeEntry(settings.auxText, Utils.sortKey(settings.key)));
        this.lines = lines;
        this.label = label;
        this.extra = extra;
    }

    public Message(ByteBuffer byteBuffer, String text) {
        this.text = text;
        this.time = byteBuffer.readLong();
        this.items = Utils.readVector(byteBuffer);
        this.lines = Utils.readVector(byteBuffer);
        this.count = byteBuffer.readInt();
        this.flags = byteBuffer.readInt();
        this.label = byteBuffer.readUtf16String();
        if (byteBuffer.readInt() != 0) {
            this.extra = byteBuffer.readUtf16String();
        }
        if (byteBuffer.readInt() != 0) {
            this.data = Utils.readObjects(byteBuffer);
        }
    }

    public final boolean isNotMarked() {
        return !this.hasFlag(0x4);
    }

    public final TextItem render(Participant track) {
        boolean marked = this.hasFlag(0x4);
        int font = marked ? 1 : 0;
        int ellipsisWidth = Utils.getFont(font).textWidth(Utils.bufferToString(Utils.newBuffer().append('\u2026')));
        int maxWidth = Utils.getInt(1346) - ellipsisWidth - 240 + 227 - 10;
        int indent = marked ? 0 : 19;
        ProfileStore settings = Utils.profile();
        TextItem textItem = TextItem.ofText(this.text);
        textItem.data = this;
        boolean active = false;
        Enumeration enumeration = settings.entries2.elements();
        while (true) {
            if (!enumeration.hasMoreElements()) break;
            Participant other = (Participant)enumeration.nextElement();
            if (!other.isActive(this.text)) continue;
            active = true;
            break;
        }
        textItem = textItem.appendCode(active ? 27 : -1);
        Calendar calendar = Utils.calendar();
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);
        calendar.setTime(new Date(this.time));
        StringBuffer stringBuffer = Utils.newBuffer();
        // today's messages show the time, older ones the date
        String date = Utils.trimText(Utils.bufferToString(year == calendar.get(1) && month == calendar.get(2) && day == calendar.get(5) ? stringBuffer.append(Utils.padNumber(calendar.get(11), 2)).append(':').append(Utils.padNumber(calendar.get(12), 2)) : stringBuffer.append(Utils.padNumber(calendar.get(5), 2)).append('.').append(Utils.padNumber(calendar.get(2) + 1, 2)).append('.').append(Utils.padNumber(calendar.get(1) - 2000, 2))));
        String countText = Utils.bufferToString(Utils.newBuffer().append('[').append(this.count).append(Utils.getString(1081)));
        textItem = textItem.appendSegment(date, font, 10).appendSegment(countText, font, indent);
        int usedWidth = Utils.getFont(font).textWidth(Utils.bufferToString(Utils.newBuffer().append(date).append(countText)));
        if (this.hasFlag(0x1)) {
            textItem.appendCode(223);
            usedWidth += 20;
        }
        if (active) {
            usedWidth += 20;
        }
        int mode = track == settings.listVisibleTrack() ? settings.findEntryById(track.getInt(this.text)).statusCode() : (track != settings.listVisibleTrack() && track.containsKey(this.text) ? track.statusCode() : 3);
        boolean itemsShown = false;
        if ((mode & 1) != 0) {
            String[] parts = Utils.toStringArray(this.getItems());
            if (parts != null) {
                textItem.appendSegment(Message.wrapText(Utils.bufferToString(Utils.newBuffer().append(Utils.getString(642)).append(' ').append(parts[1])), font, maxWidth - usedWidth, ellipsisWidth, true), font, indent);
                itemsShown = true;
            }
        }
        if ((mode & 2) != 0) {
            String[] parts = Utils.toStringArray(this.getLines());
            if (parts != null) {
                textItem.appendSegment(Message.wrapText(Utils.bufferToString(Utils.newBuffer().append(Utils.getString(643)).append(' ').append(parts[1])), font, maxWidth - (itemsShown ? 0 : usedWidth), ellipsisWidth, true), font, indent);
            }
        }
        boolean visibleTrack = track == settings.listVisibleTrack();
        textItem.appendStyled(marked ? 227 : 239, Message.wrapText(this.getLabel(), font, maxWidth - 22, ellipsisWidth, visibleTrack), font, indent);
        if (visibleTrack) {
            textItem.appendCode(236);
            textItem.appendSegment(Message.wrapText(settings.findEntryById(track.getInt(this.text)).title, font, maxWidth - 22, ellipsisWidth, false), font, indent);
        }
        return textItem;
    }

    public final Vector getItems() {
        return this.items == null ? Utils.newVector() : this.items;
    }

    public final Vector getLines() {
        return this.lines == null ? Utils.newVector() : this.lines;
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

    private static String wrapText(String string, int font, int maxWidth, int ellipsisWidth, boolean newLine) {
        Painter intMap = Utils.getFont(font);
        if (intMap.textWidth(string) > maxWidth + ellipsisWidth) {
            // binary search for the longest prefix that fits
            int low = Utils.min(4, string.length());
            int high = string.length();
            int middle = low + high >> 1;
            int width;
            while (middle != low && (width = intMap.partWidth(string, 0, middle)) != maxWidth) {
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

    public final String getLabel() {
        return this.label != null && this.label.length() != 0 ? this.label : Utils.getString(1080);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("l");
    }

    public static void staticSuperCleaningRoutine() {}

    static {
        CalraRel.classLoaded("l");
    }
}
