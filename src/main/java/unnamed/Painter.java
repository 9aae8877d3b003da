/*
 * Wraps a J2ME Graphics, Image or Font and draws through it. The ByteBuffer constructor loads a
 * sprite sheet from PNG bytes, strips one chunk that holds a frame table, and keeps that table in
 * frames. drawTile maps a global tile index to one of six sheets from Utils.sheet, and drawFrame
 * blits the matching frame clipped to the current clip rectangle. A sheet Painter must therefore
 * come from that constructor, and a drawing Painter needs graphics set before any draw call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * This class gathers all the methods needed for the graphics.
 */
public final class Painter
{
    public Graphics graphics;
    public Image image;
    public Font font;
    private short[] frames;

    public Painter() { }

    public Painter(Graphics g)
    {
        graphics = g;
    }

    public Painter(Image img)
    {
        image = img;
    }

    public Painter(ByteBuffer png)
    {
        png.ensureCapacity(0);

        // Starts past the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, hence size + 12.
        int offset = 8;

        byte[] data = png.data;
        int length = png.length;
        int lastType;

        // Walks the PNG chunks up to IEND, cutting out the chunk that holds the frame table.
        do
        {
            int size = readInt(data, offset);
            int type = readInt(data, offset + 4);
            int chunkLength = size + 12;

            if (type == 1397960754)
            {
                frames = readShorts(data, offset + 8, size);
                // Shifts the rest of the data down over the removed chunk. Offset stays where it
                // is, so the next pass reads the chunk that followed.
                System.arraycopy(
                    data,
                    offset + chunkLength,
                    data,
                    offset,
                    length - offset - chunkLength);

                length -= chunkLength;
            }
            else
            {
                offset += chunkLength;
            }
            lastType = type;
        }
        while (lastType != 1229278788);
        // Only length bytes are decoded, which leaves out the stale bytes the shift left at the
        // end of the array.
        image = Image.createImage(data, 0, length);
        png.clear();
    }

    private static final int readInt(byte[] data, int offset) {
        return
            ((data[offset + 0] & 0xff) << 24) |
            ((data[offset + 1] & 0xff) << 16) |
            ((data[offset + 2] & 0xff) << 8) |
            ((data[offset + 3] & 0xff) << 0);
    }

    /**
     * Joins each pair of bytes big-endian into a signed short; for example, bytes 0x01 0x2C give
     * 300.
     */
    private static final short [] readShorts(byte [] data, int offset, int length) {
        byte [] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, bytes.length) ;
        short[] result = new short[bytes.length >> 1];
        for (int i = 0; i < bytes.length; i+=2) {
            result[i >> 1] = (short) ((bytes[i + 0] << 8) + (bytes[i + 1] & 0xFF));
        }
        return result;
    }

    public Painter(int style, int size)
    {
        font = Font.getFont(
           Font.FACE_PROPORTIONAL, style, size);
    }

    public final void setColor(int color)
    {
        graphics.setColor(color);
    }

    public final void setColorIndex(int color)
    {
        // The palette slot read is 4010, plus seven for each color index, plus the value stored at
        // slot 72.
        graphics.setColor(
            Utils.getInt(4010 + (7 * color) + Utils.getInt(72)));
    }

    public final void setClipRect(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width, height);
    }

    public final void setFont(Painter painter)
    {
        graphics.setFont(painter.font);
    }

    public final void drawText(String text, int x, int y, int anchor)
    {
        // Text is dropped when y is zero or less, or is not below the value at slot 1347.
        if (y > 0 && y < Utils.getInt(1347))
        {
            graphics.drawString(text, x, y, anchor);
        }
    }

    public final int textWidth(String text)
    {
        if (text != null)
            return font.stringWidth(text);

        return 0;
    }

    public final int partWidth(final String line, final int start, final int length)
    {
        if (length > 0)
            return font.substringWidth(line, start, length);

        return 0;
    }

    public final void drawTile(int index, int x, int y)
    {
        // Any bit set above the low 16 marks a packed pair. The low half is drawn first and the
        // high half over it; for example, (5 << 16) | 3 draws tile 3 and then tile 5.
        if ((index & (~0xffff)) != 0)
        {
            // Two tile indexes packed in one value.
            drawTile(index & 0xffff, x, y);
            drawTile(index >>> 16, x, y);
            return;
        }
        // Global indexes are split into sheet ranges and rebased to each sheet's first frame: 0-37
        // sheet 0, 38-214 sheet 1, 215-249 sheet 2, 250-266 sheet 3, 267-306 sheet 4, and above
        // that sheet 5. For example, 220 is frame 5 of sheet 2. Tiles 4 and 6 are skipped unless
        // flag 1352 is set.
        if (index <= 37)
        {
            if ((index == 4 || index == 6)
                && !Utils.getFlag(1352))
            {
                return;
            }
            drawFrame(Utils.sheet(0), index, x, y);
        }

        else if (index <= 214)
            drawFrame(Utils.sheet(1), index - 38, x, y);
        else if (index <= 249)
            drawFrame(Utils.sheet(2), index - 215, x, y);
        else if (index <= 266)
            drawFrame(Utils.sheet(3), index - 250, x, y);
        else if (index <= 306)
            drawFrame(Utils.sheet(4), index - 267, x, y);
        else drawFrame(Utils.sheet(5), index - 307, x, y);
    }

    /**
     * Index -1 has no width and 249 is 6 wide; every other index is treated as 16 wide.
     */
    public static final int iconWidth(int index)
    {
        if (index == 249)
            return 6;

        if (index == -1)
            return 0;

        return 16;
    }

    // Draws one frame of the sheet, limited to the current clip.
    private void drawFrame(Painter src, int index, int x, int y)
    {
        // Each frame takes six shorts in the table. Only the first four are read here: the frame's
        // x, y, width and height in the sheet.
        int o = index * 6;
        int frameX = src.frames[o++];
        int frameY = src.frames[o++];

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int width = src.frames[o++];
        int height = src.frames[o];
        // A frame lying wholly outside the current clip is not drawn.
        if (x + width < clipX
                || y + height < clipY
                || x > clipX + clipWidth
                || y > clipY + clipHeight)
        {
            return;
        }

        // Trims the frame to the clip on each side. Example: with clip (0,0,100,100) and a 16x16
        // frame at x = -5, the left trim adds 5 to frameX, cuts width to 11 and moves x to 0, so
        // the visible part of the sheet lines up with the clip edge.
        if (clipX + clipWidth < x + width)
            width = clipX + clipWidth - x;
        if (clipY + clipHeight < y + height)
            height = clipY + clipHeight - y;

        if (clipX > x)
        {
            frameX += clipX - x;
            width -= clipX - x;
            x = clipX;
        }
        if (clipY > y)
        {
            frameY += clipY - y;
            height -= clipY - y;
            y = clipY;
        }

        // The whole sheet is drawn, offset by the frame position, under a clip the size of the
        // frame, so only that frame shows. The caller's clip is restored afterwards.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(src.image, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Registers the class with CalraRel.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("af");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine() { }

    static
    {
        CalraRel.classLoaded("af");
    }

}

// end of Painter
