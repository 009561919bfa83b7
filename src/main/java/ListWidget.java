/*
 * Keeps the rows in a Vector with two indices into it, the chosen row and the first painted row
 * (top), and paints only the rows that fit from top down. applyStyle turns the style's arrays into
 * spacing, colours, the bar bitmap, the icon height and a nested BorderedImageBox used as the
 * scroll box, so it must run after setStyle for a style to take effect. Every key and pointer path
 * goes through setSelectedIndex, which clamps the choice and moves top, and then calls refresh.
 * paint clamps top again before drawing the rows and the scroll box.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A scrolling list of LabeledItem rows, styled like a menu (the ListBox style set): the chosen
 * row is drawn over the BarSelected bitmap or colour in the FontColorSelected colour, the others
 * in the foreground colour, ItemSpace pixels apart. A row shows its image, then its label (or its
 * description when it has no label). In mode 2 each row has a check box. DrawScrollBar adds the
 * menu's scroll box on the right while not every row fits.
 * Keys: up and down move by one row (wrapping), left and right by a page, and Fire toggles the
 * check of the chosen row in mode 2. A tap or drag chooses the row under the pointer.
 */
public class ListWidget extends Component {
    private final Vector items = new Vector();
    private int selected = 0;
    private int top = 0;
    private int mode = 0;
    protected LayoutData style;
    private int itemSpace = 2;
    private int selectedColor = 0xFFFFFF;
    /**
     * The bar colour is filled only while its top byte is not 0xFF, so this default paints no bar
     * unless a style sets one.
     */
    private int barColor = 0xFF000000;
    private Image barImage;
    private LayoutPart barArea;
    private int iconHeight = 0;
    private boolean drawScrollBar = true;
    private BorderedImageBox scrollBox;
    private int scrollWidth = 5;

    public LayoutData getStyle() {
        return style;
    }

    public void setStyle(LayoutData style) {
        this.style = style;
    }

    public void applyStyle() {
        // Clearing first means a style without a slot drops the bitmap or scroll box left by an
        // earlier call, while itemSpace, the colours and scrollWidth keep their earlier values
        // when their arrays are absent.
        barImage = null;
        barArea = null;
        scrollBox = null;
        iconHeight = 0;
        if (style == null) {
            return;
        }
        if (style.margins != null) {
            itemSpace = style.margins[0];
        }
        if (style.visibility != null) {
            drawScrollBar = style.visibility[0];
        }
        if (style.gridSpans != null) {
            selectedColor = style.gridSpans[0][0];
            barColor = style.gridSpans[1][0];
        }
        if (style.altSlots != null) {
            if (style.altSlots[0] != null) {
                barImage = style.altSlots[0].getImage();
                barArea = style.altSlots[0].getRect();
            }
            if (style.altSlots.length > 5 && style.altSlots[5] != null) {
                Image icons = style.altSlots[5].getImage();
                LayoutPart r = style.altSlots[5].getRect();
                // The region's height wins over the whole image's, and rowHeight leaves room for
                // icons this tall.
                iconHeight = r != null ? r.getHeight() : icons != null ? icons.getHeight() : 0;
            }
        }
        // the scroll box takes the menu's scroll colours, bitmaps and sizes, as menus do
        if (style.gridSpans != null && style.gridSpans.length > 7) {
            LayoutData box = new LayoutData();
            for (int i = 0; i < 4; i++) {
                // Style gridSpans[2..5] become the box's spans and gridSpans[6..7] its colours, so
                // a style needs at least eight of them for a scroll box.
                box.spans[i] = style.gridSpans[i + 2];
            }
            box.gridSpans = new int[][] {style.gridSpans[6], style.gridSpans[7]};
            box.altSlots = new ImageRef[3];
            // The box's bitmaps come from altSlots[1..4] only when five or more slots exist;
            // otherwise the box has no bitmaps and scrollWidth stays as it was.
            if (style.altSlots != null && style.altSlots.length > 4) {
                box.slots[0] = style.altSlots[1];
                box.altSlots[0] = style.altSlots[2];
                box.altSlots[1] = style.altSlots[3];
                box.altSlots[2] = style.altSlots[4];
            }
            if (style.margins != null && style.margins.length > 4) {
                box.margins = new int[4];
                for (int i = 0; i < 4; i++) {
                    box.margins[i] = style.margins[i + 1];
                }
            }
            scrollBox = new BorderedImageBox();
            scrollBox.setStyle(box);
            SkinLoader.applyStyle(box, scrollBox);
            scrollBox.applyStyle();
            LayoutPart r;
            Image handle;
            // The scroll column is as wide as the handle bitmap, or its region when given; without
            // a handle it keeps the earlier width, 5 by default.
            if (box.altSlots[0] != null && (handle = box.altSlots[0].getImage()) != null) {
                scrollWidth = (r = box.altSlots[0].getRect()) != null ? r.getWidth() : handle.getWidth();
            }
        }
    }

    public void release() {
        // After this, paint draws no bar bitmap and no scroll box until applyStyle runs again.
        setImage((Image) null);
        barImage = null;
        scrollBox = null;
    }

    // ---- rows ----

    public final int getCount() {
        return items.size();
    }

    public final LabeledItem getItemAt(int index) {
        // An index out of range gives null instead of throwing, so getSelected on an empty list is
        // null.
        return index >= 0 && index < items.size() ? (LabeledItem) items.elementAt(index) : null;
    }

    public final void appendItem(LabeledItem item) {
        items.addElement(item);
    }

    public final void removeItem(LabeledItem item) {
        items.removeElement(item);
        // Re-clamps after removal: with 5 rows and row 4 chosen, removing the last row moves the
        // choice to 3.
        setSelectedIndex(selected);
    }

    public final void clearItems() {
        items.removeAllElements();
        selected = 0;
        top = 0;
    }

    public final LabeledItem getSelected() {
        return getItemAt(selected);
    }

    public final int getSelectedIndex() {
        return selected;
    }

    /**
     * Chooses a row, kept within the list, and scrolls it into view.
     */
    public final void setSelectedIndex(int index) {
        // On an empty list size - 1 is -1 and the max makes it 0, so selected is 0 even with no
        // rows; with 10 rows, index 12 becomes 9.
        selected = Math.max(0, Math.min(index, items.size() - 1));
        int rows = visibleRows();
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            // Makes the chosen row the last visible one: 10 rows, 4 visible, top 0, selected 6
            // gives top 3.
            top = selected - rows + 1;
        }
        // Keeps the last page full; with 3 rows and 4 visible, size - rows is -1 and top becomes
        // 0.
        top = Math.max(0, Math.min(top, items.size() - rows));
    }

    /**
     * 2 when the rows carry check boxes.
     */
    public final int getMode() {
        return mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    // ---- keys and pointer ----

    public final void previousPage() {
        setSelectedIndex(selected - visibleRows());
        refresh();
    }

    public final void nextPage() {
        setSelectedIndex(selected + visibleRows());
        refresh();
    }

    public void handleKey(int key) {
        int n = items.size();
        // -201 steps back a row, wrapping from 0 to the last, and -202 steps forward, wrapping
        // from the last to 0; both do nothing on an empty list.
        if (key == -201 && n > 0) {
            setSelectedIndex(selected > 0 ? selected - 1 : n - 1);
        } else if (key == -202 && n > 0) {
            setSelectedIndex(selected < n - 1 ? selected + 1 : 0);
        } else if (key == -203) {
            previousPage();
        } else if (key == -204) {
            nextPage();
        } else if (key == -205 && mode == 2) {
            LabeledItem item = getSelected();
            if (item != null && item.isSelectable()) {
                item.setChecked(!item.isChecked());
            }
        }
        // Runs for every key, including unhandled ones; the page keys refresh twice, once in
        // previousPage or nextPage.
        refresh();
    }

    /**
     * A held key moves on without wrapping.
     */
    public void repeatKey(int key) {
        if (key == -201) {
            // The clamp in setSelectedIndex stops at either end, so a held key halts on the first
            // or last row.
            setSelectedIndex(selected - 1);
        } else if (key == -202) {
            setSelectedIndex(selected + 1);
        } else if (key == -203) {
            previousPage();
        } else if (key == -204) {
            nextPage();
        }
        refresh();
    }

    public void onPointerPressed(int x, int y) {
        pick(y);
        super.onPointerPressed(x, y);
    }

    public void onPointerDragged(int x, int y) {
        pick(y);
        super.onPointerDragged(x, y);
    }

    private void pick(int y) {
        int index;
        // y is taken relative to the widget: with a row height of 20 and top 3, y 45 picks row 5.
        // A y below the last row changes nothing, choosing the same row again skips the refresh,
        // and x is not checked, so a tap over the scroll column also picks a row.
        if (y >= 0 && (index = top + y / rowHeight()) < items.size() && index != selected) {
            setSelectedIndex(index);
            refresh();
        }
    }

    // ---- painting ----

    private TextFont font() {
        TextFont f = getFont();
        return f != null ? f : TextFont.getDefault();
    }

    private int rowHeight() {
        // Taller of font and icon plus the spacing, at least 1 so the divisions in pick and
        // visibleRows never divide by zero; font 16, icon 20, spacing 2 gives 22.
        return Math.max(Math.max(font().getHeight(), iconHeight) + itemSpace, 1);
    }

    private int visibleRows() {
        // At least one row, even when the widget is shorter than a row.
        return Math.max(1, getHeight() / rowHeight());
    }

    protected void paint(GraphicsPainter g) {
        super.paint(g);
        TextFont f = font();
        g.setFont(f);
        int rh = rowHeight(), rows = visibleRows(), n = items.size();
        // Clamped again since the height or row count may have changed after the last
        // setSelectedIndex.
        top = Math.max(0, Math.min(top, n - rows));
        boolean scroll = drawScrollBar && rows < n;
        int rowW = getWidth() - (scroll ? scrollWidth : 0);
        // clipRect only narrows, so the clip saved here is restored after each row and after the
        // scroll box.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int r = 0; r < rows && top + r < n; r++) {
            LabeledItem item = (LabeledItem) items.elementAt(top + r);
            int y = r * rh;
            boolean chosen = top + r == selected;
            // Confines each row's bar tiles and long text to its own cell.
            g.clipRect(0, y, rowW, rh);
            if (chosen) {
                if (barImage != null) {
                    int sx = 0, sy = 0, iw = barImage.getWidth(), ih = barImage.getHeight();
                    if (barArea != null) {
                        sx = barArea.getX();
                        sy = barArea.getY();
                        iw = barArea.getWidth();
                        ih = barArea.getHeight();
                    }
                    // Tiles the bar across the row, centred vertically; the iw > 0 test keeps an
                    // empty region from looping forever.
                    for (int bx = 0; iw > 0 && bx < rowW; bx += iw) {
                        g.drawImageRegion(barImage, sx, sy, iw, ih, 0, bx, y + ((rh - ih) >> 1), 0);
                    }
                } else if ((barColor >>> 24) != 0xFF) {
                    g.setColor(barColor);
                    g.fillRect(0, y, rowW, rh);
                }
            }
            int color = chosen ? selectedColor : getForegroundColor();
            if (!item.isEnabled()) {
                // A disabled row is drawn in a colour mixed from its own colour and the
                // background.
                color = ColorBuffer.blendColor(color, getBackgroundColor(), 2, 1);
            }
            g.setColor(color);
            int x = 2;
            if (mode == 2) {
                // The box side is the font height minus 4, centred in the row and outlined with
                // 1-pixel edges; a check fills it inset by 2. With a 16-pixel font the box is 12,
                // the fill 8, and the image or text starts at 17.
                int box = f.getHeight() - 4, by = y + ((rh - box) >> 1);
                g.fillRect(x, by, box, 1);
                g.fillRect(x, by + box - 1, box, 1);
                g.fillRect(x, by, 1, box);
                g.fillRect(x + box - 1, by, 1, box);
                if (item.isChecked()) {
                    g.fillRect(x + 2, by + 2, box - 4, box - 4);
                }
                x += box + 3;
            }
            Image icon;
            if ((icon = item.getImage()) != null) {
                g.drawImage(icon, x, y + ((rh - icon.getHeight()) >> 1), 0);
                x += icon.getWidth() + 2;
            }
            // The label wins over the description; with neither, only the box and image are drawn.
            String text = item.getLabel() != null ? item.getLabel() : item.getDescription();
            if (text != null) {
                g.drawText(text, x, y + ((rh - f.getHeight()) >> 1), GraphicsPainter.ANCHOR_LEFT | GraphicsPainter.ANCHOR_TOP);
            }
            g.setClip(cx, cy, cw, ch);
        }
        if (scroll && scrollBox != null) {
            // the box divides by its maximum, so it is never below 1
            scrollBox.setMaxValue(Math.max(1, n - rows));
            scrollBox.setValue(top);
            scrollBox.setBounds(rowW, 0, scrollWidth, getHeight());
            // Shifts the origin so the box paints from its own left edge inside the scroll column,
            // then shifts back.
            g.translate(rowW, 0);
            g.clipRect(0, 0, scrollWidth, getHeight());
            scrollBox.paint(g);
            g.translate(-rowW, 0);
            g.setClip(cx, cy, cw, ch);
        }
    }
}
