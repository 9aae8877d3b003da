/*
 * Draws map overlays with the MIDP lcdui Graphics API: a centre cross, a dotted frame with an
 * optional translucent shade, a scale bar, a top label chosen by priority, a word-wrapped balloon
 * for a selected item, a bottom status bar with a coloured jams dot, and an anti-aliased route
 * track. Most methods save the Graphics colour (and font, where they change it) and restore it
 * before returning, so they can be layered over the map in any order. Static fields carry state
 * between frames: the shade row buffer, the status the bar text was last built for, the last scale
 * bar values, and a one-pixel ARGB buffer for track pixels. staticSuperCleaningRoutine nulls every
 * cache, so drawTrack needs the static initializer or staticClinitSuperClone to have run after any
 * cleanup.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * draws overlays on top of the map: crosshair, frames,
 * scale bar, labels, status bar, balloons and the track.
 */
public abstract class MapOverlays {
    /**
     * One 128-pixel ARGB row, built lazily by drawShadow and reused for every row of the shaded
     * square.
     */
    private static int[] shadowPixels;

    /** the status for which the status bar text was last built. used by {@link #drawStatusBar} */
    private static Rect lastStatus;

    /**
     * centerY from the previous drawScaleBar call, overwritten on each call.
     */
    private static long lastCenterY;
    /**
     * Pixel length of the last drawn scale bar; drawScaleBar paints it as two halves of
     * scaleBarWidth / 2 each.
     */
    private static int scaleBarWidth;
    /**
     * Distance text last drawn above the scale bar, rebuilt on every call.
     */
    private static String scaleLabel;
    /**
     * Single-element ARGB buffer for drawTrack, which rewrites only its top (alpha) byte per pixel
     * and keeps the low 24 colour bits set here.
     */
    private static int[] trackPixels;

    static {
        CalraRel.classLoaded("d");
        int[] faintTrackColors = new int[9];
        faintTrackColors[0] = 1056982668;
        faintTrackColors[1] = 1056982668;
        faintTrackColors[2] = 1056982668;
        faintTrackColors[3] = 1056982668;
        faintTrackColors[4] = 1056982668;
        faintTrackColors[5] = 1056982668;
        faintTrackColors[6] = 1056982668;
        faintTrackColors[7] = 1056982668;
        faintTrackColors[8] = 1056982668;
        int[] mediumTrackColors = new int[9];
        mediumTrackColors[0] = 2013283980;
        mediumTrackColors[1] = 2013283980;
        mediumTrackColors[2] = 2013283980;
        mediumTrackColors[3] = 2013283980;
        mediumTrackColors[4] = 2013283980;
        mediumTrackColors[5] = 2013283980;
        mediumTrackColors[6] = 2013283980;
        mediumTrackColors[7] = 2013283980;
        mediumTrackColors[8] = 2013283980;
        trackPixels = new int[]{-16759156};
    }

    /**
     * Does nothing unless active; otherwise draws four black arms, each 2 pixels thick and 5 long,
     * around a 4-pixel gap, e.g. the top arm covers rows y-7..y-3 and the bottom arm rows
     * y+2..y+6.
     */
    public static void drawCross(Graphics g, int x, int y, boolean active) {
        if (!active) {
            return;
        }
        int color = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(x - 1, y - 7, 2, 5);
        g.fillRect(x - 1, y + 2, 2, 5);
        g.fillRect(x - 7, y - 1, 5, 2);
        g.fillRect(x + 2, y - 1, 5, 2);
        g.setColor(color);
    }

    /**
     * Outlines width x height around (x, y) in the current colour; with integer halving, width 5
     * at x = 10 puts the left edge at 8 and, since drawRect spans width + 1 pixels, the right edge
     * at 13.
     */
    public static void drawCenteredRect(Graphics g, int x, int y, int width, int height) {
        int color = g.getColor();
        g.drawRect(x - width / 2, y - height / 2, width, height);
        g.setColor(color);
    }

    /**
     * Always draws a grey dotted 124-pixel frame offset 2 pixels inside the square from centerX -
     * 64; the translucent fill follows only when both flags 1270 and 1353 are set.
     */
    public static void drawShadow(Graphics g, int centerX, int centerY, int size) {
        int color = g.getColor();
        g.setColor(100, 100, 100);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawRect(centerX - 64 + 2, centerY - 64 + 2, 124, 124);
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(color);
        if (!Utils.getFlag(1270) || !Utils.getFlag(1353)) {
            return;
        }
        int i = 0;
        // Filled once and kept between calls; only staticSuperCleaningRoutine drops it, after
        // which the next shaded call rebuilds it.
        if (shadowPixels == null) {
            shadowPixels = new int[128];
            while (i < 128) {
                shadowPixels[i] = 1006632960;
                i++;
            }
        }
        // A scan length of 128 with height 1 draws one row per call, so the same 128 pixels are
        // blended (processAlpha true) onto each of the 128 rows.
        for (i = 0; i < 128; ++i) {
            g.drawRGB(shadowPixels, 0, 128, centerX - 64, (centerY - 64) + i, 128, 1, true);
        }
    }

    /**
     * A zoom outside 0..17 is drawn as zoom 0.
     */
    public static void drawScaleBar(Graphics g, int zoom, long centerY) {
        if (zoom < 0 || zoom > 17) {
            zoom = 0;
        }
        Math.abs(centerY - lastCenterY);
        lastCenterY = centerY;
        // The ground distance is computed through the Utils logarithm helpers from the latitude at
        // centerY and 50 times the zoom's numerator / denominator ratio.
        int distance = (int) Utils.fromLogarithm(Utils.add(Utils.logScaleFactor(Utils.fold(Utils.clampLatitude(Utils.toLatitude(centerY)))),
                Utils.logarithm(50L * Utils.numerator(zoom) / Utils.denominator(zoom))));
        // The step grows with magnitude and the distance is rounded down to it: 73 gives step 25
        // and 50, 347 gives 300, 12345 gives 10000.
        int distStep = distance < 100
                ? 25
                : (distance < 1000
                ? 100
                : (distance < 10000
                ? 1000
                : (distance < 100000
                ? 10000
                : 100000)));
        int displayDist = (distance / distStep) * distStep;
        long offset = Utils.logScaleFactor(Utils.fold(Utils.clampLatitude(Utils.toLatitude(centerY))));
        // The width is converted back from the rounded distance, so the bar length matches the
        // label rather than the raw distance.
        scaleBarWidth = (int) Utils.fromLogarithm(Utils.subtract(Utils.logarithm(Utils.scaleCoord((long) displayDist, zoom)),
                offset));
        // Rounded values below 1000 are shown whole; larger ones are always multiples of 1000 and
        // shown divided by 1000 with the other suffix, e.g. 20000 shows 20.
        boolean useMeters = displayDist < 1000;
        StringBuffer labelBuffer = new StringBuffer();
        labelBuffer.append(useMeters ? displayDist : displayDist / 1000);
        labelBuffer.append(useMeters ? "\u043c" : "\u043a\u043c");
        scaleLabel = labelBuffer.toString();
        Font savedFont = g.getFont();
        int savedColor = g.getColor();
        Font labelFont = Utils.smallFont();
        g.setFont(labelFont);
        int statusBarHeight = Utils.getInt(1282);
        // Right-aligning on the wider of bar and text keeps both inside the view, with 5 pixels of
        // margin from the right edge.
        int labelWidth = Utils.max(scaleBarWidth, labelFont.stringWidth(scaleLabel));
        int labelHeight = labelFont.getHeight();
        // With the status bar shown (flag 230), the scale bar moves up by that bar's height;
        // heights above 16 are used as they are, smaller ones become 18.
        int vOffset = Utils.getFlag(230)
                ? -(statusBarHeight > 16 ? statusBarHeight : 18)
                : 0;
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int sx = (clipW - labelWidth) - 5;
        int sy = (clipH - labelHeight) - 6 - 7;
        g.drawString(scaleLabel, sx, sy + vOffset, 20);
        g.setColor(0xFFFFFF);
        // White halves go first so the 4-row black left block overwrites the white row it
        // overlaps; the result is black over white on the left, white over black on the right,
        // framed by the 7-row outline.
        g.fillRect(sx, (sy + labelHeight) + 5 + vOffset, scaleBarWidth / 2, 3);
        g.fillRect(sx + scaleBarWidth / 2, (sy + labelHeight) + 2 + vOffset, scaleBarWidth / 2, 3);
        g.setColor(0);
        g.fillRect(sx, (sy + labelHeight) + 2 + vOffset, scaleBarWidth / 2, 4);
        g.fillRect(sx + scaleBarWidth / 2, (sy + labelHeight) + 5 + vOffset, scaleBarWidth / 2, 3);
        g.drawRect(sx, (sy + labelHeight) + 2 + vOffset, scaleBarWidth, 6);
        g.setColor(savedColor);
        g.setFont(savedFont);
    }

    /**
     * Picks the entry with the highest Integer priority from vector 1254 (each an Object[] of
     * priority and String); ties keep the first one, and since the best starts at 0, entries with
     * priority 0 or less are never shown and nothing is drawn.
     */
    public static void drawTopLabel(Graphics g) {
        Font savedFont = g.getFont();
        int savedColor = g.getColor();
        Font labelFont = Utils.smallFont();
        g.setFont(labelFont);
        int statusBarHeight = Utils.getInt(1282);
        String labelText = null;
        int labelWidth = 0;
        int bestPriority = 0;
        Enumeration entries = Utils.getVector(1254).elements();
        while (entries.hasMoreElements()) {
            Object[] entry = (Object[]) entries.nextElement();
            int priority = ((Integer) entry[0]).intValue();
            if (priority > bestPriority) {
                bestPriority = priority;
                labelText = (String) entry[1];
                labelWidth = labelFont.stringWidth(labelText);
            }
        }
        if (labelText != null) {
            // Fill and border colours are looked up by adding the theme index from setting 72 to
            // base ids 4129 and 4010, as the balloon and status bar do too.
            g.setColor(Utils.getInt(Utils.getInt(72) + 4129));
            g.fillRoundRect(5, 5, labelWidth + 10, statusBarHeight, 10, 10);
            g.setColor(Utils.getInt(4010 + Utils.getInt(72)));
            g.drawRoundRect(5, 5, labelWidth + 10, statusBarHeight, 10, 10);
            g.drawString(labelText, 10, 5, 20);
        }
        g.setFont(savedFont);
        g.setColor(savedColor);
    }

    /**
     * Returns early for a null, inactive or unlabelled selection, or one more than half the view
     * away on either axis; screen y is centerY minus the item's y, so map y grows upward.
     */
    public static void drawBalloon(Graphics g, MapSelection selection, long centerX, long centerY, int zoom, int clipW, int clipH) {
        if (selection == null) {
            return;
        }
        if (!selection.active) {
            return;
        }
        if (selection.keyPrefix() == null) {
            return;
        }
        if (Math.abs(centerX - selection.xAt(zoom)) > clipW / 2 || Math.abs(centerY - selection.yAt(zoom)) > clipH / 2) {
            return;
        }
        int x = (int) (clipW / 2 + (selection.xAt(zoom) - centerX));
        int y = (int) (clipH / 2 + (centerY - selection.yAt(zoom)));
        // Within 20 units of the centre the full text balloon is drawn; otherwise only image 1218,
        // anchored HCENTER | BOTTOM (33) at the item.
        if (Math.abs(centerX - selection.xAt(zoom)) < 20 && Math.abs(centerY - selection.yAt(zoom)) < 20) {
            int fontSize = Utils.getInt(73);
            // Setting 73 picks the size: 0 small, 1 medium, anything else large.
            Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize == 0 ? Font.SIZE_SMALL : fontSize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
            String label = selection.keyPrefix();
            // the balloon tip sits one pixel right of the item position
            int anchorX = x + 1;
            // wrap the label at spaces so that each line fits into clipW - 40
            Vector wrappedLines = Utils.newVector();
            StringBuffer lineBuffer = new StringBuffer();
            int start = 0;
            int end;
            int lineW = 0;
            int spaceW = labelFont.stringWidth(Utils.getString(1019));
            end = label.indexOf(32);
            end = (end == -1 ? label.length() : end);
            // Example with clipW 200 (limit 160), words of width 60 and separator width 5: the
            // first word starts the line, the second makes 125 and joins it, the third makes 190,
            // so the line is pushed and the third starts a new one. The first word on a line is
            // always accepted, so one over-wide word is never split.
            while (end != -1) {
                String segment = label.substring(start, end);
                int segW = labelFont.stringWidth(segment);
                lineW += segW;
                if (lineBuffer.length() > 0) {
                    lineW += spaceW;
                }
                if ((lineBuffer.length() > 0) && (lineW > clipW - 40)) {
                    wrappedLines.addElement(lineBuffer.toString());
                    lineBuffer.setLength(0);
                    lineBuffer.append(segment);
                    lineW = segW;
                } else {
                    if (lineBuffer.length() > 0) {
                        lineBuffer.append(' ');
                    }
                    lineBuffer.append(segment);
                }
                // end is never -1 after the substitution above, so the loop only ends here once
                // the last segment reaches the end of the label.
                if (end == label.length()) {
                    break;
                }
                start = end + 1;
                end = label.indexOf(32, start);
                end = (end == -1 ? label.length() : end);
            }
            if (lineBuffer.length() > 0) {
                wrappedLines.addElement(lineBuffer.toString());
            }
            int lineCount = wrappedLines.size();
            // widestLine never returns less than 20, so the box is at least 30 wide.
            int labelW = widestLine(wrappedLines, labelFont) + 10;
            int lineHeight = labelFont.getHeight();
            int labelH = lineHeight * lineCount + 6;
            Font savedFont = g.getFont();
            int savedColor = g.getColor();
            int bg = Utils.getInt(72);
            g.setColor(Utils.getInt(4129 + bg));
            // The corner radius and tail both scale with r; for labelW 150, r is 6, the box bottom
            // sits 12 pixels above y and the tail runs from anchorX + 6 and anchorX + 24 down to
            // the tip at (anchorX, y).
            int r = labelW / 25;
            g.fillRoundRect((anchorX - labelW / 2), (y - 2 * r) - labelH, labelW, labelH, 2 * r, 2 * r);
            g.setColor(0);
            g.drawRoundRect((anchorX - labelW / 2), (y - 2 * r) - labelH, labelW, labelH, 2 * r, 2 * r);
            g.setFont(labelFont);
            g.setColor(Utils.getInt(4010 + bg));
            for (int ci = 0; ci < lineCount; ++ci) {
                // labelH adds 6 to the line heights, giving 3 pixels of padding above the first
                // line and below the last.
                g.drawString((String) wrappedLines.elementAt(ci), ((anchorX - labelW / 2) + 5), (((y - 2 * r) - labelH) + 3) + ci * lineHeight, 20);
            }
            g.setColor(Utils.getInt(4129 + bg));
            // The tail's top edge lies on the box's bottom edge; only its two slanted sides get
            // black lines.
            g.fillTriangle(anchorX + r, y - 2 * r, anchorX + 4 * r, y - 2 * r, anchorX, y);
            g.setColor(0);
            g.drawLine(anchorX + r, y - 2 * r, anchorX, y);
            g.drawLine(anchorX + 4 * r, y - 2 * r, anchorX, y);
            g.setFont(savedFont);
            g.setColor(savedColor);
        } else {
            g.drawImage(Utils.image(1218), x, y, 33);
        }
    }

    /**
     * Returns the widest line in pixels but at least 20, so an empty vector gives 20.
     */
    private static int widestLine(Vector lines, Font f) {
        int width = 20;
        for (int i = lines.size() - 1; i >= 0; --i) {
            width = Utils.max(width, f.stringWidth((String) lines.elementAt(i)));
        }
        return width;
    }

    /**
     * Drawn only with flag 230 set; a null status or negative jams value shows the text with no
     * coloured dot.
     */
    public static final void drawStatusBar(Graphics g, Rect status) {
        if (!Utils.getFlag(230)) {
            return;
        }
        boolean hasJams = false;
        int jamsColor = 0;
        int jams = -1;
        int trend = 0;
        if (status != null) {
            jams = status.jams;
            trend = status.jamsTrend;
            if (jams >= 0) {
                hasJams = true;
                // Up to 45 uses the first colour, 46..74 the second, 75 and above the third.
                jamsColor = jams > 45 ? (jams < 75 ? 16361985 : 16711680) : 65280;
            }
        }
        // The text is rebuilt only when a different status object arrives; changed fields in the
        // same object keep the old text, which is stored in config 1238 and read back below.
        if (lastStatus != status) {
            StringBuffer sb = Utils.newBuffer();
            sb.append(Utils.getString(783));
            int suffixId = 784;
            if (jams >= 0) {
                if (status != null) {
                    sb.append(jams);
                    // 5..20 always take 785; otherwise the last digit picks: 1 gives 786, 2..4
                    // give 787, the rest 785; e.g. 1 gives 786, 11 gives 785, 22 gives 787, 25
                    // gives 785.
                    suffixId = (jams <= 4 || jams >= 21)
                            ? (jams % 10 != 1
                            ? (jams % 10 > 1 && jams % 10 < 5
                            ? 787
                            : 785)
                            : 786)
                            : 785;
                }
            }
            sb.append(Utils.getString(suffixId));
            Utils.setConfig(1238, Utils.bufferToString(sb));
            lastStatus = status;
        }
        String text = Utils.getString(1238);
        Font savedFont = g.getFont();
        int savedColor = g.getColor();
        Font textFont = Utils.smallFont();
        g.setFont(textFont);
        int statusBarHeight = Utils.getInt(1282);
        int bg = Utils.getInt(72);
        int border = Utils.getInt(4010 + bg);
        // The bar is at least 18 pixels tall, 1 pixel above the bottom of the clip and 2 pixels in
        // from each side.
        int stateHeight = statusBarHeight > 18 ? statusBarHeight : 18;
        int stateY = g.getClipHeight() - stateHeight - 1;
        g.setColor(Utils.getInt(4129 + bg));
        g.fillRoundRect(2, stateY, g.getClipWidth() - 4, stateHeight, 10, 10);
        g.setColor(border);
        g.drawRoundRect(2, stateY, g.getClipWidth() - 4, stateHeight, 10, 10);
        int textX = 0;
        if (hasJams) {
            g.setColor(jamsColor);
            // The 10-pixel dot is centred vertically at x = 6, and the text moves 10 pixels right,
            // to x = 20, to make room.
            g.fillRoundRect(6, (stateY + (stateHeight - 10) / 2), 10, 10, 5, 5);
            textX = 10;
            g.setColor(border);
            g.drawRoundRect(6, (stateY + (stateHeight - 10) / 2), 10, 10, 5, 5);
            if (trend > 0) {
                // A trend of 1 uses tile 214, any higher value 213, placed 4 pixels after the text
                // and centred for a 16-pixel tile.
                int icon = trend == 1 ? 214 : 213;
                new Painter(g).drawTile(icon, 20 + textFont.stringWidth(text) + 4, stateY + (stateHeight - 16) / 2);
            }
            g.setColor(border);
        }
        // Centres the text line in the taller bar: statusBarHeight 14 gives stateHeight 18 and a
        // 2-pixel offset.
        g.drawString(text, 10 + textX, stateY + (stateHeight - statusBarHeight) / 2, 20);
        g.setColor(savedColor);
        g.setFont(savedFont);
    }

    /**
     * Walks route.points, long[] pairs of x and y scaled to zoom, from last to first; each pair is
     * projected like the balloon, with y flipped. A segment is drawn only if at least one endpoint
     * lies strictly inside the view.
     */
    public final static void drawTrack(Graphics g, Route route, long centerX, long centerY, int zoom, int clipWidth, int clipHeight) {
        int i = 0;
        if (route.hasTrack == false) return;
        Vector points = route.points;
        g.setColor(18060);
        i = points.size() - 1;
        while (i > 0) {
            long fromX = Utils.scaleCoord(((long[]) points.elementAt(i))[0], zoom);
            int x0 = (int) (fromX - (centerX - clipWidth / 2));
            long fromY = Utils.scaleCoord(((long[]) points.elementAt(i))[1], zoom);
            int y0 = (int) (centerY + clipHeight / 2 - fromY);
            long toX = Utils.scaleCoord(((long[]) points.elementAt(i - 1))[0], zoom);
            int x1 = (int) (toX - (centerX - clipWidth / 2));
            long toY = Utils.scaleCoord(((long[]) points.elementAt(i - 1))[1], zoom);
            int y1 = (int) (centerY + clipHeight / 2 - toY);
            if ((x0 > 0 && x0 < clipWidth && y0 > 0 && y0 < clipHeight) || (x1 > 0 && x1 < clipWidth && y1 > 0 && y1 < clipHeight)) {
                // anti-aliased segment between two consecutive track points
                {
                    // Steep segments swap axes so the loop always steps along the longer axis,
                    // then the ends are ordered so x increases.
                    boolean steep = Math.abs(x1 - x0) < Math.abs(y1 - y0);

                    if (steep) {
                        int swap = x0;
                        x0 = y0;
                        y0 = swap;
                        swap = x1;
                        x1 = y1;
                        y1 = swap;
                    }
                    if (x1 < x0) {
                        int temp = y0;
                        y0 = y1;
                        y1 = temp;
                        temp = x0;
                        x0 = x1;
                        x1 = temp;
                    }
                    double dydx = (y1 - y0) / (double) (x1 - x0);
                    // The term x0 - x0 is zero, so y starts one step past y0, matching the first x
                    // of x0 + 1.
                    double y = y0 + dydx * (x0 - x0) + dydx;
                    if (steep) {
                        // The loop covers x0 + 1 through x1 - 2, leaving out both endpoints; e.g.
                        // x0 0 and x1 10 give x 1..8. Coordinates are swapped back in the drawRGB
                        // calls, and the bounds use the swapped clip sizes.
                        for (int x = x0 + 1; x < x1 - 1; x++) {
                            // only the pixels inside the view: drawRGB does not clip on every device
                            if (x < 0 || x >= clipHeight || y < 0 || y >= clipWidth - 2) { y += dydx; continue; }
                            // The coverage splits across two pixels: y 4.25 gives alpha 191 at row
                            // 5 and 64 at row 6; an integral y gives 0 and 255.
                            int shade = (int) (255 * (Math.ceil(y) - y));

                            // The shift and mask put the coverage in the alpha byte and keep the
                            // 24 colour bits.
                            trackPixels[0] = (shade << 24 & 0xff000000) | (trackPixels[0] & 0x00FFFFFF);
                            g.drawRGB(trackPixels, 0, 1, (int) Math.ceil(y), x, 1, 1, true);

                            trackPixels[0] = ((255 - shade) << 24 & 0xff000000) | (trackPixels[0] & 0x00FFFFFF);
                            g.drawRGB(trackPixels, 0, 1, (int) Math.ceil(y) + 1, x, 1, 1, true);

                            y += dydx;
                        }
                    } else {
                        for (int x = x0 + 1; x < x1 - 1; x++) {
                            // Same bounds test as above with unswapped axes; skipped pixels still
                            // advance y so later ones stay on the line.
                            if (x < 0 || x >= clipWidth || y < 0 || y >= clipHeight - 2) { y += dydx; continue; }
                            int shade = (int) (255 * (Math.ceil(y) - y));

                            trackPixels[0] = (shade << 24 & 0xff000000) | (trackPixels[0] & 0x00FFFFFF);
                            g.drawRGB(trackPixels, 0, 1, x, (int) Math.ceil(y), 1, 1, true);

                            trackPixels[0] = ((255 - shade) << 24 & 0xff000000) | (trackPixels[0] & 0x00FFFFFF);
                            g.drawRGB(trackPixels, 0, 1, x, (int) Math.ceil(y) + 1, 1, 1, true);

                            y += dydx;
                        }
                    }
                }
            }
            i--;
        }
    }

    /**
     * Repeats the static initializer's work, so calling it after staticSuperCleaningRoutine makes
     * the track buffer usable again.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("d");
        int[] faintTrackColors = new int[9];
        faintTrackColors[0] = 1056982668;
        faintTrackColors[1] = 1056982668;
        faintTrackColors[2] = 1056982668;
        faintTrackColors[3] = 1056982668;
        faintTrackColors[4] = 1056982668;
        faintTrackColors[5] = 1056982668;
        faintTrackColors[6] = 1056982668;
        faintTrackColors[7] = 1056982668;
        faintTrackColors[8] = 1056982668;
        int[] mediumTrackColors = new int[9];
        mediumTrackColors[0] = 2013283980;
        mediumTrackColors[1] = 2013283980;
        mediumTrackColors[2] = 2013283980;
        mediumTrackColors[3] = 2013283980;
        mediumTrackColors[4] = 2013283980;
        mediumTrackColors[5] = 2013283980;
        mediumTrackColors[6] = 2013283980;
        mediumTrackColors[7] = 2013283980;
        mediumTrackColors[8] = 2013283980;
        trackPixels = new int[]{-16759156};
    }

    /**
     * Drops every cache; later calls rebuild the shade row and the status text when a non-null
     * status arrives, but drawTrack needs staticClinitSuperClone first.
     */
    public static void staticSuperCleaningRoutine() {
        shadowPixels = null;
        lastStatus = null;
        lastCenterY = 0L;
        scaleBarWidth = 0;
        scaleLabel = null;
        trackPixels = null;
    }
}
