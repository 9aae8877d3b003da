/*
 * Lays out TextItems inside a scrollable box and paints it with an optional gradient header, a
 * scroll bar and soft-key labels, plus a tab strip when kind is 1 and a progress panel when style
 * is 4. It also moves selection, focus and scroll position when direction keys are pressed. Items
 * enter through addItem, either directly or through the add*Item and createItem helpers, which
 * store each item's position in the parallel vectors itemXs and itemYs and update
 * totalContentHeight and the scroll bar thumb. recalculateLayout derives all inner geometry from
 * width, height and header, and must run again after any of these change, as setHeader and
 * fitHeight do. The key handlers change selectedIndex, scrollOffset or the enabled flags of kind-9
 * items, and paint reads those same fields to draw the next frame.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class ScrollMenu {
    private int width;
    private int height;
    /**
     * Checked against 9 to switch on focus navigation over kind-9 items and against 1 to draw the
     * tab strip in paint; create sets it to 2.
     */
    private int kind;
    private int x;
    public int y;
    public int padding;
    private TextItem header;
    /**
     * 0 stacks one item per row across the content width; any other value flows items left to
     * right into rows. 2 also makes paint skip the framed box, and handleLeft and handleRight step
     * the selection only when it is 1.
     */
    private int layoutMode;
    private boolean selectable;
    private boolean scrollBarVisible;
    /**
     * Pixels the content is shifted up inside the view: an item is drawn at contentY + itemY -
     * scrollOffset.
     */
    public int scrollOffset;
    /**
     * Stays -1 until a selectable menu receives an item for which hasContent is true, and all
     * selection navigation is skipped while it is negative.
     */
    private int selectedIndex;
    /**
     * Bottom of the laid-out content relative to the content area; together with viewHeight it
     * decides whether the scroll bar is shown and how far scrolling may go.
     */
    private int totalContentHeight;
    /**
     * items, itemXs and itemYs are parallel: index i in each refers to the same item, and the
     * positions are boxed Integers relative to the content area's top-left corner.
     */
    private Vector items;
    private Vector itemXs;
    private Vector itemYs;
    private int headerWidth;
    private int headerHeight;
    /**
     * Horizontal inset of the content area from x. The static initializer and
     * staticClinitSuperClone set it to 2, and staticSuperCleaningRoutine sets it to 0.
     */
    private static int margin;
    private int scrollBarX;
    private int scrollBarWidth;
    private int scrollBarY;
    private int scrollBarHeight;
    private int contentTop;
    private int contentWidth;
    private int viewHeight;
    private int textX;
    private int textY;
    private int textAnchor;
    /**
     * Twice the width of the wider soft-key label, which paint uses to decide whether a centre
     * label still fits between the two.
     */
    private int labelsWidth;
    private boolean wrap;
    /**
     * Pixel height of the scroll bar thumb, recomputed by addItem each time content grows past the
     * view.
     */
    private int thumbHeight;
    /**
     * 1 after handleUp and 2 after handleDown or scrollToFocus on a kind-9 menu; it decides how
     * readily a remembered focus item is focused again.
     */
    private int lastDirection;
    /**
     * Last kind-9 item that received focus. scrollToFocus stores 1000000 when none qualifies,
     * which fails every index < size check.
     */
    private int focusIndex;
    public String leftLabel;
    public String rightLabel;
    public boolean active;
    public int style;

    /**
     * Leaves the item and position vectors null and only sets layoutMode and style, so any method
     * that touches items would fail on an instance built this way.
     */
    public ScrollMenu() {
        this.layoutMode = 2;
        this.style = 63;
    }

    public final int getPadding() {
        return this.padding;
    }

    public final int getViewHeight() {
        return this.viewHeight;
    }

    /**
     * Width and height are assigned before recalculateLayout because every derived size is
     * computed from them.
     */
    private ScrollMenu(int layoutMode, int style, int width, int height) {
        this.items = Utils.newVector();
        this.itemXs = Utils.newVector();
        this.itemYs = Utils.newVector();
        this.layoutMode = layoutMode;
        this.width = width;
        this.height = height;
        this.style = style;
        this.selectedIndex = -1;
        this.recalculateLayout();
    }

    public ScrollMenu(int layoutMode, int style, int width, int height, boolean selectable) {
        this(layoutMode, style, width, height);
        this.selectable = selectable;
    }

    public final ScrollMenu disableSelection() {
        this.selectable = false;
        return this;
    }

    public final ScrollMenu enableWrap() {
        this.wrap = true;
        return this;
    }

    /**
     * Example with width 100, height 80 and no header: headerWidth 98, scrollBarX 94, scrollBarY
     * 1, scrollBarHeight 76 - 1 + 3 = 78, contentTop 2, contentWidth 96 - 5 = 91 and viewHeight
     * 76. A header pushes scrollBarY and contentTop down by its height plus 2 and takes that
     * height from the view.
     */
    private void recalculateLayout() {
        int innerWidth = this.width - 4;
        int innerHeight = this.height - 4;
        this.headerWidth = this.width - 2;
        if (this.header != null) {
            this.headerHeight = this.header.measureHeight() + 2;
        } else {
            this.headerHeight = 0;
        }

        this.scrollBarWidth = 5;
        this.scrollBarX = this.width - this.scrollBarWidth - 1;
        this.scrollBarY = 1 + this.headerHeight;
        this.scrollBarHeight = innerHeight - this.scrollBarY + 3;
        this.contentTop = this.scrollBarY + 1;
        this.contentWidth = innerWidth - this.scrollBarWidth;
        this.viewHeight = this.scrollBarHeight - 2;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final String getSelectedLabel() {
        // Returns null when the menu is not selectable, is empty, or has no selection yet.
        return this.selectable && this.items.size() > 0 && this.selectedIndex >= 0 ? this.getItem(this.selectedIndex).text : null;
    }

    public final int getSelectedValue() {
        // Gives the maxWidth field of the selected item, or 200 when there is none; 200 is also
        // the default width the add helpers pass.
        return this.selectable && this.items.size() > 0 && this.selectedIndex >= 0 ? this.getItem(this.selectedIndex).maxWidth : 200;
    }

    public final TextItem getSelectedItem() {
        // Has no check for a negative index; getItem returns null for one, so a menu with no
        // selection yields null as well.
        return this.selectable && this.items.size() > 0 ? this.getItem(this.selectedIndex) : null;
    }

    public final TextItem getFocusedItem() {
        // findFocusable returns size + 1 when no enabled kind-9 item is fully in view, so the
        // bounds check below turns that case into null.
        int index = this.findFocusable();
        if (this.kind == 9) {
            if (index < this.items.size()) {
                return this.getItem(index);
            }

            return null;
        } else {
            return null;
        }
    }

    public final ScrollMenu setHeader(int code, String text) {
        // The header height feeds recalculateLayout, so the layout is rebuilt right after the
        // header is replaced.
        this.header = TextItem.newBlank().appendSegment(Utils.getString(850), 1, 0).appendStyled(code, text, 1, 0);
        this.recalculateLayout();
        return this;
    }

    /**
     * In list mode each item is laid out to contentWidth and stacked at the current
     * totalContentHeight. In flow mode it is placed 4 px right of the previous item. Example with
     * contentWidth 91 and items 40 wide: the second goes at x 44, because 44 + 40 + 4 = 88 < 91.
     * The third would start at 88, and since 88 + 44 >= 91 it wraps to x 0 on the row below.
     */
    public final ScrollMenu addItem(TextItem item) {
        if (this.layoutMode == 0) {
            item.layout(this.contentWidth);
            this.items.addElement(item);
            this.itemXs.addElement(Utils.box(0));
            this.itemYs.addElement(Utils.box(this.totalContentHeight));
            this.totalContentHeight += item.measureHeight();
        } else {
            int itemX = 0;
            int itemY = 0;
            int lastIndex = this.items.size() - 1;
            if (this.items.size() > 0) {
                itemX = this.getItemX(lastIndex) + this.getItem(lastIndex).width + 4;
                itemY = this.getItemY(lastIndex);
            }

            // start a new row when the item does not fit beside the previous one
            if (itemX > 0 && itemX + item.width + 4 >= this.contentWidth) {
                itemX = 0;
                itemY = this.getItemY(lastIndex) + this.getItem(lastIndex).measureHeight();
            }

            this.items.addElement(item);
            this.itemXs.addElement(Utils.box(itemX));
            this.itemYs.addElement(Utils.box(itemY));
            // In flow mode this is the bottom of the newest item only, so a taller earlier item in
            // the same row does not extend it.
            this.totalContentHeight = itemY + item.measureHeight();
        }

        // The thumb takes the view's share of the track. Example: track 78 - 4 = 74, viewHeight 76
        // and content 152 give a thumb of 74 * 76 / 152 = 37. The > 0 test keeps the division away
        // from a zero total.
        if (this.totalContentHeight > 0 && this.totalContentHeight >= this.viewHeight) {
            this.thumbHeight = (this.scrollBarHeight - 4) * this.viewHeight / this.totalContentHeight;
            this.scrollBarVisible = true;
        } else {
            this.scrollBarVisible = false;
        }

        // The first item with content that is added becomes the initial selection; items without
        // content are never auto-selected.
        if (this.selectable && this.selectedIndex < 0 && item.hasContent()) {
            this.selectedIndex = this.items.size() - 1;
        }

        return this;
    }

    /**
     * In list mode the box shrinks when more than 5 px of the view would be empty. Example: header
     * 0 and content 40 give height 44, and recalculateLayout then yields viewHeight 44 - 4 = 40,
     * exactly the content. The width then shrinks to the widest item or header plus 16, but it
     * never grows. Items keep the positions they were laid out with.
     */
    public final ScrollMenu fitHeight() {
        if (this.viewHeight - this.totalContentHeight > 5 && this.layoutMode == 0) {
            this.height = this.headerHeight + this.totalContentHeight + 4;
            this.recalculateLayout();
        }

        int widest = this.header != null ? this.header.measureWidth() : 0;
        Enumeration enumeration = this.items.elements();

        while (enumeration.hasMoreElements()) {
            TextItem item = (TextItem)enumeration.nextElement();
            int itemWidth = item.measureWidth();
            if (widest < itemWidth) {
                widest = itemWidth;
            }
        }

        widest += 16;
        if (widest < this.width) {
            this.width = widest;
        }

        this.recalculateLayout();
        return this;
    }

    /**
     * Paints in this order: the framed box with header, visible items, scroll bar and soft labels
     * (skipped when layoutMode is 2); then the tab strip for kind 1; then either the custom area
     * for style 6 or the progress panel for style 4.
     */
    public final void paint(Painter painter, boolean focused) {
        if (this.layoutMode != 2) {
            int left = this.x;
            int top = this.y;
            int boxWidth = this.width;
            int boxHeight = this.height;
            // The focused menu is filled with colour index 1 and an unfocused one with index 2.
            int background = focused ? 1 : 2;
            Graphics graphics = painter.graphics;
            painter.setColorIndex(background);
            graphics.fillRect(left, top, boxWidth, boxHeight);
            painter.setColorIndex(16);
            graphics.drawRect(left, top, boxWidth - 1, boxHeight - 1);
            if (this.header != null) {
                int headerX = this.x + 1;
                int headerY = this.y + 1;
                painter.setClipRect(headerX, headerY, this.headerWidth, this.headerHeight);
                int colorKey;
                int headerColor;
                // Draws a gradient when the colour read for the current key differs from the
                // second value read with the same key; otherwise it draws a flat fill.
                if ((headerColor = Utils.getInt(4122 + (colorKey = Utils.getInt(72)))) != Utils.getInt(colorKey + 4157)) {
                    // vertical gradient from white towards the header color
                    for (int row = 1; row < this.headerHeight; ++row) {
                        // Each channel runs from 255 toward the header colour's channel as row
                        // grows: 255 - row * (255 - c) / headerHeight. Example: c = 128,
                        // headerHeight 10, row 5 gives 255 - 635 / 10 = 192.
                        painter.setColor(255 - row * (255 - (headerColor >> 16)) / this.headerHeight << 16 | 255 - row * (255 - (headerColor >> 8 & 255)) / this.headerHeight << 8 | 255 - row * (255 - (headerColor & 255)) / this.headerHeight);
                        painter.drawRect(headerX, headerY + row, this.headerWidth, 0);
                    }
                } else {
                    painter.setColor(headerColor);
                    painter.fillRect(headerX, headerY, this.headerWidth, this.headerHeight);
                }

                this.header.paint(painter, headerX, headerY, 0);
            }

            int contentX = this.x + margin;
            int contentY = this.y + this.contentTop;
            // Without a visible scroll bar the rows take over its 5 px as well.
            int rowWidth = this.scrollBarWidth > 0 && this.scrollBarVisible ? this.contentWidth : this.contentWidth + 5;
            painter.setClipRect(contentX, contentY, rowWidth, this.viewHeight);

            int count = this.items.size();
            for (int index = 0; index < count; ++index) {
                int itemX = this.getItemX(index);
                int itemY;
                // Item y values never decrease with the index, so the first item starting below
                // the view ends the loop.
                if ((itemY = this.getItemY(index)) - this.scrollOffset > this.viewHeight) {
                    break;
                }

                TextItem item;
                int cellWidth = (item = this.getItem(index)).width + 4;
                int itemHeight = item.measureHeight();
                // Items that end above the scrolled top are skipped but do not stop the loop.
                if (itemY + itemHeight >= this.scrollOffset) {
                    // In list mode the highlight spans the whole row; in flow mode it covers only
                    // the item's cell, which is its width plus 4.
                    if (this.selectable && index == this.selectedIndex) {
                        painter.setColorIndex(13);
                        painter.fillRect(contentX + itemX, contentY + itemY - this.scrollOffset, this.layoutMode == 0 ? rowWidth : cellWidth, itemHeight);
                    }

                    if (item.kind == 9 && item.enabled) {
                        painter.setColorIndex(13);
                        painter.fillRect(contentX + itemX, contentY + itemY - this.scrollOffset, this.layoutMode == 0 ? rowWidth : cellWidth, itemHeight);
                    }

                    item.paint(painter, contentX + itemX, contentY + itemY - this.scrollOffset, rowWidth);
                }
            }

            if (this.scrollBarWidth > 0 && this.scrollBarVisible) {
                int barX = this.x + this.scrollBarX;
                int barY = this.y + this.scrollBarY;
                painter.setClipRect(barX, barY, this.scrollBarWidth + 5, this.scrollBarHeight + 4);
                painter.setColorIndex(16);
                // The thumb offset is (track - 4) * scrollOffset / totalContentHeight, capped so
                // the thumb stays inside the track. Example: track 78, offset 76, content 152
                // gives 37, and the cap 74 - 37 = 37 also allows 37.
                painter.fillRect(barX + 1, barY + 2 + Utils.min((this.scrollBarHeight - 4) * this.scrollOffset / this.totalContentHeight, this.scrollBarHeight - 4 - this.thumbHeight) - 2, this.scrollBarWidth - 1, this.thumbHeight + 5);
                painter.drawRect(barX, barY - 1, this.scrollBarWidth, this.scrollBarHeight + 1);
            }

            if (focused) {
                // The labels are drawn with top anchors at screenHeight, so the clip is stretched
                // past the screen to keep them from being cut off. Anchor 20 is TOP|LEFT, 24 is
                // TOP|RIGHT and 17 is TOP|HCENTER.
                if (Utils.getFlag(71)) {
                    int screenWidth = Utils.getInt(1346);
                    int screenHeight = Utils.getScreenHeight();
                    painter.setClipRect(0, 0, screenWidth, screenHeight + 1000);
                    painter.setFont(Utils.getFont(0));
                    painter.setColorIndex(15);
                    if (this.leftLabel != null) {
                        painter.drawText(this.leftLabel, 1, screenHeight, 20);
                    }

                    if (this.rightLabel != null) {
                        painter.drawText(this.rightLabel, screenWidth - 1, screenHeight, 24);
                    }

                    // The centre label is drawn only if that width plus both side labels still
                    // leaves more than 6 px of the screen width.
                    if (Utils.getFlag(63) && Utils.getInt(1279) + this.labelsWidth < screenWidth - 6) {
                        painter.drawText(Utils.getString(1116), screenWidth >> 1, screenHeight, 17);
                    }
                }
            }
        }

        // Each banner becomes a tab outlined with a cut top-left corner. The highlighted tab is
        // filled one row lower, down to tabHeight, so it merges with the area below.
        if (this.kind == 1) {
            Vector banners;
            int count = (banners = Utils.getVector(1105)).size();
            painter.setFont(Utils.getFont(1));
            int current = Utils.getInt(1263);

            for (int index = 0; index < count; ++index) {
                Banner banner = (Banner)banners.elementAt(index);
                boolean highlighted = index == current && !Utils.getFlag(1262);
                int tabHeight = Utils.getFontHeight(1) + 7;
                painter.setColorIndex(16);
                painter.setClipRect(banner.x, 2, banner.width, tabHeight - 2);
                painter.drawLine(banner.x, tabHeight, banner.x, 6);
                painter.drawLine(banner.x, 6, banner.x + 4, 2);
                painter.drawLine(banner.x + 4, 2, banner.x + banner.width - 2, 2);
                painter.drawLine(banner.x + banner.width - 2, 2, banner.x + banner.width - 2, tabHeight);
                painter.setColorIndex(highlighted ? 1 : 17);
                int fillBottom = highlighted ? tabHeight : tabHeight - 1;

                // fill the tab, leaving the cut top-left corner empty
                for (int row = 3; row < fillBottom; ++row) {
                    // The inset follows the diagonal edge from (x, 6) to (x + 4, 2): row 3 starts
                    // 3 px in, row 5 starts 1 px in, and rows from 6 down start at the edge.
                    int inset = row < 6 ? 6 - row : 0;
                    painter.drawLine(banner.x + 1 + inset, row, banner.x + banner.width - 3, row);
                }

                painter.drawTile(banner.iconId, banner.x + 4, 4 + Utils.getTextOffset());
                painter.setColorIndex(0);
                // The title is clipped 3 px short of the tab's right edge so it never runs over
                // the outline.
                painter.setClipRect(banner.x, 2, banner.width - 3, tabHeight - 2);
                painter.drawText(banner.text, banner.x + 6 + 16, 4, 20);
            }
        }

        // Style 6 hands the whole content area to Utils.paintCustom and skips the style-4 panel.
        if (this.style == 6) {
            int contentY;
            painter.setClipRect(this.x + margin, contentY = this.y + this.contentTop, this.width, this.viewHeight);
            Utils.paintCustom(painter, contentY);
            return;
        }

        // Style 4 draws a bordered panel at the bottom of the screen when the height read for it
        // is positive, with one progress row per entry of the CONNECTING vector.
        if (this.style == 4) {
            painter.setClipRect(this.x + margin, this.y + this.contentTop, this.width, this.viewHeight);
            int barHeight;
            if ((barHeight = Utils.getInt(1264)) > 0) {
                painter.setFont(Utils.getFont(0));
                int bottom = Utils.getScreenHeight() - 1;
                painter.setClipRect(0, bottom - barHeight - 1, Utils.getInt(1346), barHeight + 1);
                painter.setColorIndex(16);
                painter.fillRect(0, bottom - barHeight - 1, Utils.getInt(1346), barHeight + 1);
                painter.setClipRect(1, bottom - barHeight, Utils.getInt(1346) - 2, barHeight);
                painter.setColorIndex(1);
                // The oversized fill covers exactly the panel's interior because the clip set just
                // above limits it.
                painter.fillRect(0, 0, 1000, 1000);
                int rowStep = Utils.getInt(1282);
                Vector scopes;

                // progress rows, drawn from the bottom upwards
                for (int index = (scopes = Utils.getVector(Utils.CONNECTING)).size() - 1; index >= 0; --index) {
                    Scope scope = (Scope)scopes.elementAt(index);
                    int rowBottom = bottom;
                    int fillHeight = Utils.max(Utils.getInt(1282), 16);
                    painter.setColorIndex(13);
                    int rowTop;
                    // The bar width is a percentage of the inner panel width. Example: screen
                    // width 176 and pending 50 give 174 * 50 / 100 = 87 px.
                    painter.fillRect(1, rowTop = rowBottom - Utils.getInt(1282), (Utils.getInt(1346) - 2) * scope.pending / 100, fillHeight);
                    painter.drawTile(scope.computeFlags(), 3, rowTop + Utils.getTextOffset());
                    painter.setColorIndex(0);
                    // The row label is the login, a space, then pending and '%', anchored
                    // BOTTOM|LEFT (36) on the row's bottom line.
                    painter.drawText(Utils.bufferToString(Utils.newBuffer().append(scope.login).append(' ').append(scope.pending).append('%')), 21, rowBottom, 36);
                    // Rows stack upward and each step is at least 16 px, the same minimum used for
                    // the fill height.
                    bottom -= Utils.max(rowStep, 16);
                }

                return;
            }
        }
    }

    /**
     * An active menu defers to Utils before style 6 gets a chance. In flow mode the selection
     * steps back and wraps: selected 0 of 5 becomes (0 + 5 - 1) % 5 = 4.
     */
    public final void handleLeft() {
        if (this.active) {
            Utils.onActiveLeft();
        } else if (this.style == 6) {
            Utils.onCustomLeft();
        } else {
            if (this.layoutMode == 1 && this.items.size() > 0) {
                int count = this.items.size();
                this.selectedIndex = (this.selectedIndex + count - 1) % count;
                this.clampScroll();
            }

        }
    }

    /**
     * An item with its selected flag set defers to Utils. Otherwise, in flow mode, the selection
     * steps forward and wraps: 4 of 5 becomes (4 + 5 + 1) % 5 = 0.
     */
    public final void handleRight() {
        TextItem item;
        if (null != (item = this.getSelectedItem()) && item.selected) {
            Utils.onSelectedItemRight();
        } else if (this.style == 6) {
            Utils.onCustomRight();
        } else {
            if (this.layoutMode == 1 && this.items.size() > 0) {
                int count = this.items.size();
                this.selectedIndex = (this.selectedIndex + count + 1) % count;
                this.clampScroll();
            }

        }
    }

    /**
     * Pages up by one view height, but only in list mode. When selectable, the first visible item
     * up to the current selection becomes selected. Always returns 0.
     */
    public final int scrollUp() {
        if (this.items.size() == 0) {
            return 0;
        } else {
            if (this.layoutMode == 0) {
                if (!this.selectable) {
                    this.scrollOffset -= this.viewHeight;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                } else {
                    this.scrollOffset -= this.viewHeight;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    this.selectedIndex = this.findFirstVisible();
                    TextItem item = this.getItem(this.selectedIndex);
                    int itemHeight = item.measureHeight();
                    int itemY = this.getItemY(this.selectedIndex);
                    // When the new selection fits in the view but starts above its top, the view
                    // is moved so that item sits at the top.
                    if (itemHeight < this.viewHeight && this.scrollOffset > itemY) {
                        this.scrollOffset = itemY;
                    }
                }
            }

            this.clampScroll();
            return 0;
        }
    }

    /**
     * Pages down by one view height in list mode. The offset is capped so the last item's bottom
     * meets the view bottom. Example: last item at y 140, 12 high, view 76 gives a cap of 76.
     * Always returns 0.
     */
    public final int scrollDown() {
        int count = this.items.size();
        if (count == 0) {
            return 0;
        } else {
            if (this.layoutMode == 0) {
                this.findLastVisible();
                if (!this.selectable) {
                    this.scrollOffset += this.viewHeight;
                    // For a non-selectable list the cap is totalContentHeight - viewHeight, and
                    // content shorter than the view keeps offset 0.
                    this.scrollOffset = Utils.min(this.totalContentHeight - this.viewHeight, this.scrollOffset);
                    if (this.totalContentHeight < this.viewHeight) {
                        this.scrollOffset = 0;
                    }
                } else {
                    this.scrollOffset += this.viewHeight;
                    TextItem lastItem = this.getItem(count - 1);
                    int lastY = this.getItemY(count - 1);
                    int lastHeight = lastItem.measureHeight();
                    if (this.scrollOffset > lastY + lastHeight - this.viewHeight) {
                        this.scrollOffset = lastY + lastHeight - this.viewHeight;
                    }

                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    // The last visible item from the current selection onward becomes selected,
                    // and the view is realigned to its top when it fits.
                    this.selectedIndex = this.findLastVisible();
                    TextItem item = this.getItem(this.selectedIndex);
                    int itemHeight = item.measureHeight();
                    int itemY = this.getItemY(this.selectedIndex);
                    if (itemHeight < this.viewHeight && this.scrollOffset > itemY) {
                        this.scrollOffset = itemY;
                    }
                }
            }

            this.clampScroll();
            return 0;
        }
    }

    /**
     * Skips leading items without content and stops at the last index even if that one has none.
     * clampScroll then brings the chosen item into view.
     */
    public final int scrollToTop() {
        this.scrollOffset = 0;
        this.selectedIndex = 0;

        if (this.selectable) {
            while (this.selectedIndex < this.items.size() - 1 && !this.getItem(this.selectedIndex).hasContent()) {
                ++this.selectedIndex;
            }
        }
        clampScroll();
        return 0;
    }

    /**
     * A selectable menu jumps to its last item. A non-selectable one scrolls to the end, unless
     * its last item is taller than the view, in which case the view is aligned to that item's top
     * so its start is shown.
     */
    public final int scrollToBottom() {
        if (this.selectable) {
            this.selectedIndex = this.items.size() - 1;
            this.scrollOffset = this.totalContentHeight - this.viewHeight;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        } else if (this.totalContentHeight < this.viewHeight) {
            this.scrollOffset = 0;
        } else if (((TextItem)this.items.lastElement()).measureHeight() < this.viewHeight) {
            this.scrollOffset = this.totalContentHeight - this.viewHeight;
        } else {
            this.scrollOffset = (Integer)this.itemYs.lastElement();
        }

        this.clampScroll();
        return 0;
    }

    /**
     * Selectable flow mode moves to the nearest earlier item with the same x, which is the same
     * column. Selectable list mode scrolls through a tall selection 20 px at a time before moving
     * up to the previous item with content, and it scrolls back to offset 0 once no such item
     * remains.
     */
    public final void handleUp() {
        if (this.style == 6) {
            Utils.onCustomUp();
            return;
        }

        if (this.items.size() == 0 || this.selectable && this.selectedIndex < 0) {
            return;
        }
        if (this.selectable) {
            if (this.layoutMode != 0) {
                int column = this.getItemX(this.selectedIndex);

                for (int index = this.selectedIndex - 1; index >= 0; --index) {
                    if (this.getItemX(index) == column) {
                        this.selectedIndex = index;
                        this.clampScroll();
                        return;
                    }
                }

                return;
            }

            // The selected item's top is still above the view, so the key scrolls 20 px and keeps
            // the selection.
            if (this.getItemY(this.selectedIndex) < this.scrollOffset) {
                this.scrollOffset -= 20;
                return;
            }

            // atFirst is true when no earlier item has content; the search is then repeated to
            // pick that item.
            boolean atFirst = false;
            int index;
            if (this.selectedIndex != 0) {
                index = this.selectedIndex - 1;

                while (true) {
                    if (index < 0) {
                        atFirst = true;
                        break;
                    }

                    if (this.getItem(index).hasContent()) {
                        break;
                    }

                    --index;
                }
            } else {
                atFirst = true;
            }

            if (!atFirst) {
                for (index = this.selectedIndex - 1; index >= 0; --index) {
                    if (this.getItem(index).hasContent()) {
                        this.selectedIndex = index;
                        break;
                    }
                }

                // The view moves up only if the new selection starts above it.
                this.scrollOffset = Utils.min(this.scrollOffset, this.getItemY(this.selectedIndex));
                return;
            }

            // At the first item, a first press returns the view to the top and only a later press
            // goes on.
            if (this.scrollOffset != 0) {
                this.scrollOffset = 0;
                return;
            }

            if (this.wrap) {
                return;
            }

            // wrap around to the end of the list
            if (this.selectable) {
                this.selectedIndex = this.items.size() - 1;
                this.scrollOffset = this.totalContentHeight - this.viewHeight;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }

            } else if (this.totalContentHeight < this.viewHeight) {
                this.scrollOffset = 0;
            } else {
                int lastHeight = ((TextItem)this.items.lastElement()).measureHeight();
                if (lastHeight < this.viewHeight) {
                    this.scrollOffset = this.totalContentHeight - this.viewHeight;
                } else {
                    this.scrollOffset = (Integer)this.itemYs.lastElement();
                }
            }
        } else {
            // Focus on kind-9 items moves to the nearest fully visible disabled kind-9 item above
            // the currently enabled one. Without such an item the list scrolls 20 px, never below
            // offset 0.
            if (!this.selectable) {
                if (this.kind == 9) {
                    int focused;
                    if ((focused = this.findFocusable()) < this.items.size()) {
                        TextItem item = (TextItem)this.items.elementAt(focused);
                        item.enabled = false;
                        int previous;
                        if ((previous = this.findPrevFocus(focused)) < this.items.size()) {
                            ((TextItem)this.items.elementAt(previous)).enabled = true;
                            this.focusIndex = previous;
                        } else {
                            this.scrollOffset -= 20;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }
                        }
                    } else if (this.focusIndex < this.items.size()) {
                        int previous = this.findPrevFocus(this.focusIndex);
                        // If the remembered item is fully in view and the previous key was not up,
                        // it gets focus again rather than moving past it.
                        if (this.getItemY(this.focusIndex) > this.scrollOffset && this.getItemY(this.focusIndex) + ((TextItem)this.items.elementAt(this.focusIndex)).measureHeight() - this.scrollOffset <= this.viewHeight && this.lastDirection != 1) {
                            previous = this.focusIndex;
                        }

                        // After an up press, the remembered item is kept only while its top lies
                        // within 20 px of the view top.
                        if (this.getItemY(this.focusIndex) > this.scrollOffset && this.getItemY(this.focusIndex) + ((TextItem)this.items.elementAt(this.focusIndex)).measureHeight() - this.scrollOffset <= this.viewHeight && this.lastDirection == 1 && this.getItemY(this.focusIndex) - this.scrollOffset <= 20) {
                            previous = this.focusIndex;
                        }

                        if (previous < this.items.size()) {
                            TextItem item = (TextItem)this.items.elementAt(previous);
                            item.enabled = true;
                            this.focusIndex = previous;
                        } else {
                            this.scrollOffset -= 20;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }
                        }
                    } else {
                        // Nothing is remembered either, so the last fully visible kind-9 item is
                        // focused.
                        int candidate;
                        if ((candidate = this.findLastFocusable()) < this.items.size()) {
                            TextItem item = (TextItem)this.items.elementAt(candidate);
                            item.enabled = true;
                            this.focusIndex = candidate;
                        } else {
                            this.scrollOffset -= 20;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }
                        }
                    }

                    this.lastDirection = 1;
                    return;
                }

                // Non-selectable menus of other kinds scroll 20 px per press and stop at offset 0.
                this.scrollOffset -= 20;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            } else if (!this.isFullyVisible(0)) {
                int lastVisible = this.findLastVisible();
                int firstVisible = this.findFirstVisible();
                if (!this.isFullyVisible(firstVisible)) {
                    ++firstVisible;
                }

                int index = firstVisible;

                while (index > 0 && this.isFullyVisible(lastVisible)) {
                    --index;
                    this.scrollOffset = this.getItemY(index);
                }
            }
        }

    }

    /**
     * Applies only to selectable menus with a selection. It scrolls the least needed to show the
     * selected item. Example: item at y 100, 20 high, view 76, offset 0 gives offset 44. An item
     * taller than the view ends up bottom-aligned, because the second rule runs last.
     */
    public final void clampScroll() {
        if (this.selectable) {
            if (this.items.size() > 0 && this.selectedIndex >= 0) {
                int itemHeight = this.getItem(this.selectedIndex).measureHeight();
                int itemY = this.getItemY(this.selectedIndex);
                if (itemY < this.scrollOffset) {
                    this.scrollOffset = itemY;
                }

                if (this.scrollOffset < itemY + itemHeight - this.viewHeight) {
                    this.scrollOffset = itemY + itemHeight - this.viewHeight;
                }

                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }

        }
    }

    public final ScrollMenu scrollToFocus() {
        // Scrolls to the end but not past the top of the second-to-last item. Example: content 200
        // and view 76 give 124; a second-to-last item at y 110 lowers it to 110.
        this.scrollOffset = Utils.max(0, this.totalContentHeight - this.viewHeight);
        int count = this.items.size();
        if (count > 1) {
            this.scrollOffset = Utils.min(this.scrollOffset, this.getItemY(count - 2));
        }

        if (this.kind == 9) {
            int candidate;
            // The last fully visible kind-9 item is focused. If there is none, focusIndex is set
            // to 1000000 so no item counts as remembered.
            if ((candidate = this.findLastFocusable()) < this.items.size()) {
                ((TextItem)this.items.elementAt(candidate)).enabled = true;
                this.focusIndex = candidate;
            } else {
                this.focusIndex = 1000000;
            }

            this.lastDirection = 2;
            return this;
        } else {
            return this;
        }
    }

    /**
     * Mirrors handleUp. Flow mode moves to the nearest later item in the same column. List mode
     * selects the next item with content and scrolls just enough to show it. Kind-9 focus moves to
     * the nearest fully visible item below. Other non-selectable menus scroll 20 px while content
     * remains below the view.
     */
    public final void handleDown() {
        if (this.style == 6) {
            Utils.onCustomDown(this);
        } else {
            if (this.items.size() == 0 || this.selectable && this.selectedIndex < 0) {
                return;
            }

            if (this.selectable) {
                if (this.layoutMode != 0) {
                    int column = this.getItemX(this.selectedIndex);

                    for (int index = this.selectedIndex + 1; index < this.items.size(); ++index) {
                        if (this.getItemX(index) == column) {
                            this.selectedIndex = index;
                            this.clampScroll();
                            return;
                        }
                    }

                    return;
                }

                TextItem item;
                int itemHeight;
                int itemY;
                int next = this.selectedIndex + 1;
                while (next < this.items.size() && !this.getItem(next).hasContent()) {
                    ++next;
                }
                if (next < this.items.size()) {
                    item = this.getItem(this.selectedIndex = next);

                    itemHeight = item.measureHeight();
                    itemY = this.getItemY(this.selectedIndex);
                    // When the next item ends at or below the view bottom, the view is aligned to
                    // its bottom. An item taller than the view is scrolled 20 px per press
                    // instead.
                    if (itemY + itemHeight >= this.scrollOffset + this.viewHeight) {
                        if (itemHeight <= this.viewHeight) {
                            this.scrollOffset = itemY + itemHeight - this.viewHeight;
                        } else {
                            this.scrollOffset += 20;
                        }
                        return;
                    }
                } else {
                    int previousOffset = this.scrollOffset;
                    this.scrollOffset += 20;
                    // no row to select below: the list scrolls to its end
                    item = this.getItem(this.items.size() - 1);
                    itemHeight = item.measureHeight();
                    itemY = this.getItemY(this.items.size() - 1);
                    if (this.scrollOffset > itemY + itemHeight - this.viewHeight) {
                        // Subtracting the overshoot leaves the offset at the last item's bottom
                        // minus viewHeight.
                        this.scrollOffset -= this.scrollOffset - (itemY + itemHeight - this.viewHeight);
                    }

                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    // nothing left to scroll: wrap around to the top
                    if (this.scrollOffset == previousOffset && !this.wrap) {
                        this.scrollOffset = 0;
                        this.selectedIndex = 0;
                        if (this.selectable) {
                            while (!this.getItem(this.selectedIndex).hasContent()) {
                                ++this.selectedIndex;
                            }

                        }
                    }
                }
            } else {
                if (this.kind == 9) {
                    int focused;
                    if ((focused = this.findFocusable()) < this.items.size()) {
                        ((TextItem)this.items.elementAt(focused)).enabled = false;
                        int next;
                        // findNextFocus returns the first qualifying item below, so focus advances
                        // to the nearest one.
                        if ((next = this.findNextFocus(focused)) < this.items.size()) {
                            ((TextItem)this.items.elementAt(next)).enabled = true;
                            this.focusIndex = next;
                        } else if (this.scrollOffset + this.viewHeight < this.totalContentHeight) {
                            this.scrollOffset += 20;
                        }
                    } else if (this.focusIndex < this.items.size()) {
                        int next = this.findNextFocus(this.focusIndex);
                        TextItem focusItem = (TextItem)this.items.elementAt(this.focusIndex);
                        // A fully visible remembered item gets focus again unless the previous key
                        // was also down.
                        if (this.getItemY(this.focusIndex) > this.scrollOffset && this.getItemY(this.focusIndex) + focusItem.measureHeight() - this.scrollOffset <= this.viewHeight && this.lastDirection != 2) {
                            next = this.focusIndex;
                        }

                        // After a down press, it is kept only while its bottom lies within 20 px
                        // of the view bottom.
                        if (this.getItemY(this.focusIndex) > this.scrollOffset && this.getItemY(this.focusIndex) + focusItem.measureHeight() - this.scrollOffset <= this.viewHeight && this.lastDirection == 2 && this.viewHeight - (this.getItemY(this.focusIndex) + focusItem.measureHeight() - this.scrollOffset) <= 20) {
                            next = this.focusIndex;
                        }

                        if (next < this.items.size()) {
                            ((TextItem)this.items.elementAt(next)).enabled = true;
                            this.focusIndex = next;
                        } else if (this.scrollOffset + this.viewHeight < this.totalContentHeight) {
                            this.scrollOffset += 20;
                        }
                    } else {
                        int candidate;
                        if ((candidate = this.findLastFocusable()) < this.items.size()) {
                            ((TextItem)this.items.elementAt(candidate)).enabled = true;
                            this.focusIndex = candidate;
                        } else if (this.scrollOffset + this.viewHeight < this.totalContentHeight) {
                            this.scrollOffset += 20;
                        }
                    }

                    this.lastDirection = 2;
                } else if (this.scrollOffset + this.viewHeight < this.totalContentHeight) {
                    this.scrollOffset += 20;
                }
            }
        }

    }

    public final Vector getItems() {
        return this.items;
    }

    /**
     * Rebuilds positions, content height and scroll bar state from the current geometry by
     * emptying the vectors and re-adding every item in its original order. List mode also re-runs
     * item.layout with the current contentWidth. selectedIndex is left unchanged.
     */
    public final void reorderItems() {
        Vector copy = Utils.newVector();
        Enumeration enumeration = this.items.elements();

        while (enumeration.hasMoreElements()) {
            copy.addElement(enumeration.nextElement());
        }

        this.items.removeAllElements();
        this.itemXs.removeAllElements();
        this.itemYs.removeAllElements();
        this.totalContentHeight = 0;
        enumeration = copy.elements();

        while (enumeration.hasMoreElements()) {
            this.addItem((TextItem)enumeration.nextElement());
        }

        Utils.recycle(copy);
    }

    public final int getTextX() {
        return this.textX;
    }

    public final int getTextY() {
        return this.textY;
    }

    public final int getTextAnchor() {
        return this.textAnchor;
    }

    /**
     * Builds a selectable list-mode menu at four fifths of the screen, with kind 2 and active set.
     * Example: a 176 x 208 screen gives 140 x 166 after integer division. Its position still has
     * to be set with setPosition.
     */
    public static final ScrollMenu create(int style) {
        int screenWidth = Utils.getInt(1346);
        int screenHeight = Utils.getScreenHeight();
        ScrollMenu menu = new ScrollMenu(0, style, screenWidth * 4 / 5, screenHeight * 4 / 5, true);
        menu.kind = 2;
        menu.active = true;
        return menu;
    }

    public final ScrollMenu withDefaults() {
        // Puts the two default labels in place and keeps the current text position and anchor.
        return this.setLabels(Utils.getString(889), Utils.getString(884), this.textX, this.textY, this.textAnchor);
    }

    public final ScrollMenu setLabels(String left, String right, int textX, int textY, int textAnchor) {
        Painter font = Utils.getFont(0);
        this.leftLabel = left;
        int leftWidth = font.textWidth(left);
        this.rightLabel = right;
        // Example: labels 30 and 24 px wide give labelsWidth 60.
        this.labelsWidth = Utils.max(leftWidth, font.textWidth(right)) << 1;
        this.textX = textX;
        this.textY = textY;
        this.textAnchor = textAnchor;
        return this;
    }

    public final int getRight() {
        return this.x + this.width;
    }

    /**
     * Returns y for index 0 or a negative index. It adds the item's offset without contentTop and
     * without subtracting scrollOffset.
     */
    public final int getSelectedTop() {
        int offset = 0;
        if (this.selectedIndex > 0) {
            offset = this.getItemY(this.selectedIndex);
        }

        return this.y + offset;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getStyle() {
        return this.style;
    }

    public final void setDefaultStyle() {
        this.style = 39;
    }

    public final int getKind() {
        return this.kind;
    }

    public final ScrollMenu setKind(int kind) {
        this.kind = kind;
        return this;
    }

    public final ScrollMenu setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Selects the first item whose text equals the label. No match, or a null label, leaves the
     * selection as it was, and the view is not scrolled to it.
     */
    public final ScrollMenu selectByLabel(String label) {
        if (label != null) {
            int index = 0;
            Enumeration enumeration = this.items.elements();

            while (enumeration.hasMoreElements()) {
                String text = ((TextItem)enumeration.nextElement()).text;
                if (label.equals(text)) {
                    this.selectedIndex = index;
                    break;
                }

                ++index;
            }

            return this;
        } else {
            return this;
        }
    }

    public final ScrollMenu addSimpleItem(String label) {
        // Code -1 means no code segment is added, because createItem adds one only for codes >= 0.
        return this.addTextItem(-1, label, 200);
    }

    public final ScrollMenu addKeyedItem(String key, String text) {
        return this.createItem(-1, key, text, 200, null);
    }

    public final ScrollMenu addValueItem(String text, String value) {
        return this.createItem(-1, null, text, 200, value);
    }

    public final ScrollMenu addIndexedItem(int code, String text, int maxWidth) {
        return this.addItem(TextItem.ofWidth(text, maxWidth).appendCode(code));
    }

    public final ScrollMenu addLabelItem(String text, int color) {
        return this.addItem(TextItem.newBlank().appendSegment(text, 1, color));
    }

    public final ScrollMenu addFormattedItem(String text, int color, int mode) {
        return addItem(TextItem.newBlank().appendLines(text, 0, color, mode));
    }

    public final ScrollMenu addObjectItem(String text, int color, Object data) {
        // Builds a kind-9 item, the kind that focus navigation, getFocusedItem and the extra
        // highlight in paint treat as focusable.
        TextItem item = new TextItem(9, Utils.getString(851));
        item.appendCode(265);
        item.appendSegment(text, 5, color);
        item.data = data;
        return this.addItem(item);
    }

    public final ScrollMenu addItemWithData(int code, String label, int width, Object data) {
        return this.createItem(code, null, label, width, data);
    }

    public final ScrollMenu addActiveItem(int code, int textId, int maxWidth) {
        String text;
        TextItem item;
        (item = TextItem.ofWidth(text = Utils.getString(textId), maxWidth)).appendCode(code);
        item.appendText(text);
        item.appendCode(246);
        // The selected flag makes handleRight hand this item to Utils.onSelectedItemRight.
        item.selected = true;
        return this.addItem(item);
    }

    public final ScrollMenu addResourceItem(int code, int textId, int maxWidth) {
        return this.addTextItem(code, Utils.getString(textId), maxWidth);
    }

    private ScrollMenu addTextItem(int code, String text, int maxWidth) {
        return this.createItem(code, null, text, maxWidth, null);
    }

    /**
     * Builds the item with segments in this order: an optional code, an optional key in colour 6,
     * then the text. It attaches the data and adds the item through addItem so its position is
     * computed.
     */
    private ScrollMenu createItem(int code, String key, String text, int maxWidth, Object data) {
        TextItem item = TextItem.ofWidth(text, maxWidth);
        if (code >= 0) {
            item.appendCode(code);
        }

        if (key != null) {
            item.appendSegment(key, 0, 6);
        }

        item.appendText(text);
        item.data = data;
        return this.addItem(item);
    }

    /**
     * Binary search over items from the current selection (or 0) to the end for the last one whose
     * top is not below the view bottom; the loop ends when the midpoint repeats. Example: tops 0,
     * 20, 40, 60, 80, offset 0, view 50. The midpoints are 2, then 3, which lies below so high
     * becomes 2, then 2 again, giving 2.
     */
    private final int findLastVisible() {
        int low = this.selectable ? this.selectedIndex : 0;
        int high = this.items.size() - 1;
        int previous = -1;

        // binary search for the last item starting above the bottom of the view
        int middle;
        while ((middle = low + high >> 1) != previous) {
            previous = middle;
            if (this.getItemY(middle) > this.scrollOffset + this.viewHeight) {
                high = middle - 1;
            } else {
                low = middle;
            }
        }

        // One more step forward when the next item is partly shown.
        if (middle < this.items.size() - 1 && this.isPartlyVisible(middle + 1)) {
            ++middle;
        }

        int result = middle;
        // A cut-off result without content is not a useful target, so the search steps back one.
        if (!this.isFullyVisible(result) && !this.getItem(result).hasContent()) {
            --result;
        }

        return result;
    }

    /**
     * Binary search from 0 up to the selection (or the last item) for the first item whose bottom
     * is not above the view top. Example: tops 0, 20, 40, 60, 80, height 20, offset 45. The
     * midpoints are 2, then 1, whose bottom 40 < 45 so low becomes 2, then 2, giving 2.
     */
    private final int findFirstVisible() {
        int high = this.selectable ? this.selectedIndex : this.items.size() - 1;
        int low = 0;
        int previous = -1;

        // binary search for the first item ending below the top of the view
        int middle;
        while ((middle = low + high >> 1) != previous) {
            previous = middle;
            if (this.getItemY(middle) + this.getItem(middle).measureHeight() < this.scrollOffset) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }

        // The search can stop on an item just outside the view, so it steps forward; if the item
        // before is also partly shown, it steps back to include it.
        if (!this.isPartlyVisible(middle)) {
            ++middle;
        } else if (middle > 0 && this.isPartlyVisible(middle - 1)) {
            --middle;
        }

        return middle;
    }

    private final TextItem getItem(int index) {
        // A negative index gives null rather than an exception, which callers use when there is no
        // selection.
        return index >= 0 ? (TextItem)this.items.elementAt(index) : null;
    }

    private final int getItemX(int index) {
        return (Integer)this.itemXs.elementAt(index);
    }

    private final int getItemY(int index) {
        return (Integer)this.itemYs.elementAt(index);
    }

    /**
     * Uses strict bounds: an item ending exactly at scrollOffset, or starting exactly at the view
     * bottom, does not count.
     */
    private final boolean isPartlyVisible(int index) {
        int itemY = this.getItemY(index);
        return itemY < this.scrollOffset + this.viewHeight && itemY + this.getItem(index).measureHeight() > this.scrollOffset;
    }

    private final boolean isFullyVisible(int index) {
        int itemY = this.getItemY(index);
        // The item's last pixel row, itemY + height - 1, must not pass scrollOffset + viewHeight.
        // Example: offset 0, view 76, item at 56 and 20 high gives 75 <= 76, which is fully
        // visible.
        return itemY >= this.scrollOffset && itemY + this.getItem(index).measureHeight() - 1 <= this.scrollOffset + this.viewHeight;
    }

    private final int findFocusable() {
        // Returns the last enabled kind-9 item whose top is strictly below the view top and whose
        // bottom is inside the view, or size + 1 as the none marker.
        int result = this.items.size() + 1;

        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item = (TextItem)this.items.elementAt(index);
            if (item.kind == 9 && item.enabled && this.getItemY(index) > this.scrollOffset && this.getItemY(index) + item.measureHeight() - this.scrollOffset <= this.viewHeight) {
                result = index;
            }
        }

        return result;
    }

    /**
     * The last disabled kind-9 item in view whose top lies above current is the nearest one above
     * it; returns size + 1 if there is none.
     */
    private int findPrevFocus(int current) {
        int result = this.items.size() + 1;

        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item = (TextItem)this.items.elementAt(index);
            if (item.kind == 9 && !item.enabled && this.getItemY(index) > this.scrollOffset && this.getItemY(index) + item.measureHeight() - this.scrollOffset <= this.viewHeight && this.getItemY(index) < this.getItemY(current)) {
                result = index;
            }
        }

        return result;
    }

    /**
     * The loop breaks on the first disabled kind-9 item in view whose top lies below current,
     * which is the nearest one below; returns size + 1 if there is none.
     */
    private int findNextFocus(int current) {
        int result = this.items.size() + 1;

        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item;
            if ((item = (TextItem)this.items.elementAt(index)).kind == 9 && !item.enabled && this.getItemY(index) > this.scrollOffset && this.getItemY(index) + item.measureHeight() - this.scrollOffset <= this.viewHeight && this.getItemY(index) > this.getItemY(current)) {
                result = index;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the last disabled kind-9 item fully inside the view, or size + 1 when there is none.
     */
    private int findLastFocusable() {
        int result = this.items.size() + 1;

        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item = (TextItem)this.items.elementAt(index);
            if (item.kind == 9 && !item.enabled && this.getItemY(index) > this.scrollOffset && this.getItemY(index) + item.measureHeight() - this.scrollOffset <= this.viewHeight) {
                result = index;
            }
        }

        return result;
    }

    /**
     * Repeats the static initializer's work and sets margin back to 2.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("j");
        margin = 2;
    }

    public static void staticSuperCleaningRoutine() {
        // With margin at 0, content is drawn flush with x.
        margin = 0;
    }

    static {
        // margin starts at 2 as soon as the class loads.
        CalraRel.classLoaded("j");
        margin = 2;
    }
}
