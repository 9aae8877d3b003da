/*
 * Builds one row of display elements and lays them out and paints them. Elements come in four
 * shapes: int[3] icons {width, height 16, code}, int[2] rules {16, height}, Object[] text segments
 * {string, {width, height, start, length, style, color}}, and the shared marker for line breaks.
 * The append methods push elements onto a single line with provisional offsets. layout then
 * reflows them into lines for a given width, and the measure and paint methods read those offsets.
 * kind selects what activate does on selection and whether paint draws an image instead of
 * elements.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

/**
 * UI text item that lays out and paints formatted text segments, icons and rules.
 */
public final class TextItem {
    /**
     * The shown code treats 0 and 11 as having no content, 2 as a toggle, 9 as an option chooser,
     * 15 as a text box, 11 as an image, and 13 as an entry in an option menu.
     */
    public final int kind;
    public final String text;
    public int maxWidth;
    public int width;
    public int height;
    /**
     * items, xOffsets and yOffsets are parallel: each element has one boxed x and one boxed y at
     * the same index.
     */
    private Vector items;
    private Vector xOffsets;
    private Vector yOffsets;
    /**
     * Holds different things by kind: a Boolean for 2, {boxed selection, String[] options} for 9,
     * a Painter for 11, and the shared callback array for 13.
     */
    public Object data;
    /** The contact (MapObject) that a contact-list row stands for. */
    public Object object;
    public boolean selected;
    public boolean enabled;

    static {
        CalraRel.classLoaded("z");
    }

    private TextItem(String s, int w) {
        this(1, s);
        maxWidth = w;
    }

    public TextItem(int k, String s) {
        kind = k;
        items = new Vector();
        xOffsets = new Vector();
        yOffsets = new Vector();
        text = s;
        maxWidth = 200;
    }

    /**
     * Clears elements, offsets and size while keeping kind, text and data.
     */
    public final TextItem reset() {
        items.removeAllElements();
        xOffsets.removeAllElements();
        yOffsets.removeAllElements();
        width = 0;
        height = 0;
        return this;
    }

    public final boolean hasContent() {
        return kind != 0 && kind != 11;
    }

    public static final TextItem newText() {
        return new TextItem(1, Utils.getString(851));
    }

    public static final TextItem ofText(String s) {
        return new TextItem(1, s);
    }

    public static final TextItem ofWidth(String s, int w) {
        return new TextItem(s, w);
    }

    public static final TextItem newBlank() {
        return new TextItem(0, Utils.getString(851));
    }

    /**
     * Copies the options into an array before recycling v, so the caller must not reuse v
     * afterward. sel must index an existing option, or arr[sel] throws; an empty vector therefore
     * always fails. The row becomes the localized head text, then the selected option in style 1
     * with colour 7, then icon 249.
     */
    public final TextItem setOptions(Vector v, int sel, String head) {
        int n = v.size();
        String[] arr = new String[n];
        while (n-- > 0) {
            arr[n] = (String) v.elementAt(n);
        }
        Utils.recycle(v);

        TextItem result = reset()
                .appendText(Utils.localize(head))
                .appendSegment(arr[sel], 1, 7)
                .appendCode(249);
        Object[] data = new Object[]{
                Utils.box(sel),
                arr
        };
        result.data = data;
        return result;
    }

    /**
     * Returns 0 when the kind is handled and -1 for every kind other than 2, 15 and 9.
     */
    public final int activate(ScrollMenu menu) {
        if (kind == 2) {
            data = Utils.boxBoolean(!((Boolean) data).booleanValue());
            boolean v = ((Boolean) data).booleanValue();
            int code = v ? 27 : 26;
            // Assumes element 0 is the state icon and replaces it without recomputing width or
            // offsets.
            items.setElementAt(makeCode(code), 0);
            return 0;
        }
        if (kind == 15) {
            new TextBoxListener(menu, this);
            return 0;
        }
        if (kind != 9) {
            return -1;
        }
        // Opens menu 1799 with one kind-13 item per option. Every item shares one array holding
        // the option data, this item and the calling menu. The current option is preselected by
        // its label.
        ScrollMenu sel = Utils.newMenu(1799);
        Object[] box = (Object[]) data;
        String[] opts = (String[]) box[1];
        int cur = ((Integer) box[0]).intValue();
        Object[] cb = new Object[]{box, this, menu};
        for (int i = 0; i < opts.length; i++) {
            String s = opts[i];
            TextItem item = new TextItem(13, s)
                    .appendText(opts[i]);
            item.data = cb;
            sel.addItem(item);
        }
        sel.selectByLabel(opts[cur]);
        Utils.show(sel);
        return 0;
    }

    /**
     * Appends a rule element 16 wide whose height is value 1282; paint stretches it across the
     * row.
     */
    public final TextItem newLine() {
        return addElement(new int[]{
                16,
                Utils.getInt(1282)
        });
    }

    /**
     * Negative codes add nothing, which lets callers pass -1 for "no icon".
     */
    public final TextItem appendCode(int code) {
        return code >= 0 ? addElement(makeCode(code)) : this;
    }

    /**
     * Icons always report height 16, whatever the icon width.
     */
    private static Object makeCode(int code) {
        int width = Painter.iconWidth(code);
        return new int[]{
                width,
                16,
                code
        };
    }

    public final TextItem appendText(String s) {
        return appendStyled(-1, s, 0, 0);
    }

    public final TextItem appendStyled(int pre, String s, int style, int color) {
        if (pre >= 0) {
            appendCode(pre);
        }
        return appendSegment(s, style, color);
    }

    public final TextItem appendSegment(String s, int style, int color) {
        return appendLines(s, style, color, -1);
    }

    /**
     * With mode -1 the text is only word-wrapped. With mode 0 or 1, tokens from string tables (74
     * strings from 896, or 43 strings from 970) are also replaced by icons. A null string adds
     * nothing.
     */
    public final TextItem appendLines(String s, int style, int color, int mode) {
        Vector v = Utils.newVector();
        if (s != null) {
            wrapSegment(v, s, 0, s.length(), style, color, mode);
        }
        int n = v.size();
        for (int i = 0; i < n; i++) {
            addElement(v.elementAt(i));
        }
        Utils.recycle(v);
        return this;
    }

    /**
     * Places the element after the current width on a single line, leaving a 4-pixel gap after an
     * icon. For example, width 30 followed by a 20-wide segment after an icon gives x 34 and width
     * 54. y stays 0 until layout runs.
     */
    private TextItem addElement(Object o) {
        int w = widthOf(o);
        int h = heightOf(o);
        items.addElement(o);
        Object prev = items.size() > 1
                ? items.elementAt(items.size() - 2)
                : null;
        int x = width;
        if (prev != null && prev instanceof int[] && ((int[]) prev).length == 3) {
            x += 4;
        }
        xOffsets.addElement(Utils.box(x));
        yOffsets.addElement(Utils.box(0));
        width = x + w;
        if (height < h) {
            height = h;
        }
        return this;
    }

    /**
     * The marker takes no space. Icons and rules add 2 to their stored width, so a 10-wide icon
     * counts as 12, while text segments use their measured width as is.
     */
    private static int widthOf(Object o) {
        if (o == Utils.marker(1226)) return 0;
        if (o instanceof int[]) return ((int[]) o)[0] + 2;
        return ((int[]) ((Object[]) o)[1])[0];
    }

    private static int heightOf(Object o) {
        if (o == Utils.marker(1226)) return 0;
        if (o instanceof int[]) return ((int[]) o)[1];
        return ((int[]) ((Object[]) o)[1])[1];
    }

    /**
     * A piece narrower than four fifths of value 1346 becomes one segment; with 240 the limit is
     * 192. Wider pieces split just after the first ASCII punctuation or space before their last
     * character, and each half is wrapped again. When no such break exists the piece is halved, so
     * length 5 becomes 2 and 3.
     */
    private final void wrapText(
            Vector out,
            String s,
            Painter painter,
            int lineHeight,
            int start,
            int length,
            int style,
            int color) {
        int w = painter.partWidth(s, start, length);
        int limit = (Utils.getInt(1346) << 2) / 5;
        if (w < limit) {
            out.addElement(new Object[]{
                    s,
                    new int[]{
                            w,
                            lineHeight,
                            start,
                            length,
                            style,
                            color
                    }
            });
            return;
        }

        int i;
        for (i = 0; i < length - 1; i++) {
            char c = s.charAt(start + i);
            boolean punct = (c >= ' ' && c <= '/')
                    || (c >= ':' && c <= '@')
                    || (c >= '[' && c <= '`')
                    || (c >= '{' && c <= '~');
            if (punct) {
                wrapText(out, s, painter, lineHeight, start, i + 1, style, color);
                wrapText(out, s, painter, lineHeight, start + i + 1, length - i - 1, style, color);
                return;
            }
        }

        if (i == length - 1) {
            int half = length >> 1;
            wrapText(out, s, painter, lineHeight, start, half, style, color);
            wrapText(out, s, painter, lineHeight, start + half, length - half, style, color);
        }
    }

    private final Vector wrapSegment(
            Vector out,
            String s,
            int start,
            int end,
            int style,
            int color,
            int wrapMode) {
        // Only modes 0 and 1 loop here; any other mode falls straight through to plain wrapping.
        while (start < end) {
            int match;
            int idx;
            int found;

            if (wrapMode == 1) {
                match = -1;
                idx = -1;
                for (int i = 0; i < 43; i++) {
                    // Picks the earliest occurrence of any token at or after start, and the lower
                    // table index wins ties. The search is not bounded by end, so a match at or
                    // past end counts as none.
                    found = s.indexOf(Utils.getString(i + 970), start);
                    if (found >= 0 && (found < match || match == -1)) {
                        match = found;
                        idx = i;
                    }
                }
                if (match >= 0 && match < end) {
                    // Text before the token is wrapped plainly, the token becomes icon 112 plus
                    // its index, and scanning resumes after the token.
                    wrapSegment(out, s, start, match, style, color, -1);
                    out.addElement(new int[]{
                            16,
                            16,
                            idx + 112
                    });
                    start = match + Utils.getString(idx + 970).length();
                    wrapMode = 1;
                    continue;
                }
                wrapSegment(out, s, start, end, style, color, -1);
                return out;
            }

            if (wrapMode == 0) {
                match = -1;
                idx = -1;
                for (int i = 0; i < 74; i++) {
                    found = s.indexOf(Utils.getString(i + 896), start);
                    if (found >= 0 && (found < match || match == -1)) {
                        match = found;
                        idx = i;
                    }
                }
                if (match >= 0 && match < end) {
                    wrapSegment(out, s, start, match, style, color, -1);
                    out.addElement(new int[]{
                            16,
                            16,
                            idx + 38
                    });
                    start = match + Utils.getString(idx + 896).length();
                    wrapMode = 0;
                    continue;
                }
                wrapSegment(out, s, start, end, style, color, -1);
                return out;
            }

            break;
        }

        // an empty range produces no segments
        if (start >= end) {
            return out;
        }

        // This is an identity check against that exact string instance. It is emitted whole, from
        // 0 to its length, regardless of start and end.
        if (s == Utils.getString(850)) {
            int len = s.length();
            out.addElement(new Object[]{
                    s,
                    new int[]{
                            Utils.getFont(style).partWidth(s, 0, len),
                            Utils.getFontHeight(style),
                            0,
                            len,
                            style,
                            color
                    }
            });
            return out;
        }

        Painter font = Utils.getFont(style);
        int lineH = Utils.getFontHeight(style);
        int mark = start;
        // Words end at spaces, and each space stays with the preceding word: "ab cd" gives (0,3)
        // then (3,2). A run that is only a space is skipped. Each \r or \n ends the word, adds the
        // line-break marker and is itself dropped, so "\r\n" yields two markers.
        for (int pos = start; pos <= end; pos++) {
            if (pos == end) {
                int len = pos - mark;
                if (len > 0) {
                    wrapText(out, s, font, lineH, mark, len, style, color);
                }
                return out;
            }

            char c = s.charAt(pos);
            if (c == ' ') {
                int len = pos - mark + 1;
                if (len > 1) {
                    wrapText(out, s, font, lineH, mark, len, style, color);
                }
                mark = pos + 1;
                continue;
            }

            if (c == '\r' || c == '\n') {
                int len = pos - mark;
                if (len > 0) {
                    wrapText(out, s, font, lineH, mark, len, style, color);
                }
                out.addElement(Utils.marker(1226));
                mark = pos + 1;
            }
        }
        return out;
    }

    /**
     * Rebuilds every offset from scratch. An element that would pass width starts a new line, each
     * line is as tall as its tallest element, and height is the sum of the line heights. The
     * 4-pixel icon gap from addElement is not reapplied here.
     */
    public final TextItem layout(int width) {
        xOffsets.removeAllElements();
        yOffsets.removeAllElements();
        Vector v = items;
        int n = items.size();
        int x = 0;
        int y = 0;
        int line = 0;
        height = 0;

        int i;
        for (i = 0; i < n; i++) {
            Object item = v.elementAt(i);
            if (item != Utils.marker(1226)) {
                int w = widthOf(item);
                int h = heightOf(item);
                int extra = 0;
                int[] next;
                // When the last element is icon 246, which paint pins to the right edge, the
                // element before it reserves 16 extra pixels so it wraps rather than overlapping
                // that icon.
                if (i == n - 2
                        && v.elementAt(i + 1) instanceof int[]
                        && (next = (int[]) v.elementAt(i + 1)).length == 3
                        && next[2] == 246) {
                    extra = 16;
                }

                if (x + w + extra > width) {
                    x = 0;
                    y += line;
                    height += line;
                    line = 0;
                }

                xOffsets.addElement(Utils.box(x));
                yOffsets.addElement(Utils.box(y));
                line = Utils.max(line, h);
                x += w;
                continue;
            }

            // Markers force a new line and store offsets 0,0, which paint never reads because it
            // skips markers.
            x = 0;
            y += line;
            height += line;
            line = 0;
            xOffsets.addElement(Utils.box(0));
            yOffsets.addElement(Utils.box(0));
        }

        height += line;
        return this;
    }

    /**
     * Takes the farthest right edge across all elements and adds 4 for the 2-pixel padding paint
     * uses on each side.
     */
    public final int measureWidth() {
        int max = 0;
        Vector v = items;
        int n = items.size();
        for (int i = 0; i < n; i++) {
            Object item = v.elementAt(i);
            int w = widthOf(item);
            int x = ((Integer) xOffsets.elementAt(i)).intValue();
            max = Utils.max(max, x + w);
        }
        return max + 4;
    }

    /**
     * Never smaller than value 1282 plus the same 4 pixels of padding.
     */
    public final int measureHeight() {
        return Utils.max(height, Utils.getInt(1282)) + 4;
    }

    public final void paint(Painter painter, int x0, int y0, int rowWidth) {
        if (kind == 11) {
            Painter img = (Painter) data;
            // Anchor 20 is Graphics.TOP | LEFT, so the image's top-left corner sits at x0, y0.
            painter.graphics.drawImage(img.image, x0, y0, 20);
            return;
        }

        int n = items.size();
        for (int i = 0; i < n; i++) {
            Object item = items.elementAt(i);
            if (item == Utils.marker(1226)) {
                continue;
            }

            int x = ((Integer) xOffsets.elementAt(i)).intValue();
            int y = y0 + 2 + ((Integer) yOffsets.elementAt(i)).intValue();
            // Icons are drawn at the text offset while rules and text use y, keeping icons aligned
            // with the glyphs.
            int textY = y0 + 2 + ((Integer) yOffsets.elementAt(i)).intValue() + Utils.getTextOffset();
            int drawX = x0 + 2 + x;

            if (item instanceof int[]) {
                int[] a = (int[]) item;
                if (a.length == 3) {
                    int code = a[2];
                    if (code != 246) {
                        painter.drawTile(code, drawX, textY);
                    } else {
                        // Icon 246 is pinned 13 pixels in from the row's right edge instead of
                        // sitting at its laid-out x.
                        painter.drawTile(code, x0 + 2 + rowWidth - 13, textY);
                    }
                } else if (a.length == 2) {
                    painter.setColorIndex(18);
                    // The rule spans from its x to 4 pixels short of the row width, in colour
                    // index 18.
                    painter.drawRect(drawX, y, rowWidth - 4 - x, a[1]);
                }
                continue;
            }

            Object[] part = (Object[]) item;
            String s = (String) part[0];
            int[] attrs = (int[]) part[1];
            int style = attrs[4];
            Painter font = Utils.getFont(style);
            painter.setFont(font);
            painter.setColorIndex(attrs[5]);
            // Text is skipped unless y lies strictly between 0 and value 1347, yet its decoration
            // line below is still drawn.
            if (y > 0 && y < Utils.getInt(1347)) {
                painter.graphics.drawSubstring(s, attrs[2], attrs[3], drawX, y, 20);
            }

            // Style 3 draws a zero-height line halfway down value 1282 and style 5 draws it at the
            // full value; both are as wide as the drawn text.
            if (style == 3) {
                painter.drawRect(drawX, y + (Utils.getInt(1282) >> 1), font.partWidth(s, attrs[2], attrs[3]), 0);
            } else if (style == 5) {
                painter.drawRect(drawX, y + Utils.getInt(1282), font.partWidth(s, attrs[2], attrs[3]), 0);
            }
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("z");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
