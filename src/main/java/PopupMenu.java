import java.util.Enumeration;

import javax.microedition.lcdui.Image;

/**
 * A soft command and its popup menu of MenuItem entries. The label is the caption on the
 * soft-key bar. The soft-key bar places the menu in its Dialog's coordinates; a sub-menu (the
 * child of an entry) is first laid out relative to the menu that holds the entry.
 * Keys: -201/-202 move the focus, -205/-6 pick (an entry with a sub-menu opens it), -204 opens
 * a sub-menu, -203/-7/-8 close the innermost open sub-menu, or the menus when none is open.
 * A pick toggles a check entry, closes the menus and fires ColorBuffer(entry) to the nearest
 * menu that has listeners.
 */
public class PopupMenu extends Component {

    /** Sub-menus slide in and out when the bar has a transition. */
    public boolean animated = true;

    /**
     * focus and top are entry indexes: top is the first row shown. visibleRows and rowHeight are
     * set by layoutContent.
     */
    private int focus, top, visibleRows, rowHeight;
    private int itemSpace = 2;
    // gradients: start colour, then end colour (low half) and direction (high half, 0 horizontal)
    private int barColor;
    /**
     * Each holds an end colour in the low 32 bits and a direction in the high 32 bits.
     */
    private long background, barGradient;
    private Image backgroundImage, barImage;
    /**
     * -1 means no image; the gradient is used instead.
     */
    private int borderImage = -1;
    private boolean drawScrollBar = true;
    private Component frame;
    private Object data;

    /** Until a skin Menu style is applied: white text on dark grey, a blue focus bar. */
    public PopupMenu(String label) {
        setLabel(label);
        setVisible(false);
        setBackgroundColor(0x202020);
        setBorderColor(0x808080);
        setForegroundColor(0xFFFFFF);
        setTextColor(0xFFFFFF);
        setFocusTextColor(0x305090);
        setFocusColors(0x305090L);
        setColors(0x202020L);
    }

    // ---- entries ----

    public int size() {
        return getChildCount();
    }

    public int getItemCount() {
        return size();
    }

    public MenuItem getItem(int index) {
        return (MenuItem) getChild(index);
    }

    public Enumeration items() {
        return children();
    }

    public void insert(MenuItem entry, int index) {
        entry.attachTo(this);
        insertChild(entry, index);
    }

    public boolean remove(MenuItem entry) {
        if (removeChild(entry)) {
            entry.attachTo(null);
            // Keeps focus on an existing entry after removal; it is 0 when the menu becomes empty.
            if (focus >= size()) {
                focus = size() - 1 < 0 ? 0 : size() - 1;
            }
            return true;
        }
        return false;
    }

    /** The scroll box drawn when the entries overflow; replaces any earlier one. */
    public void add(Component frame) {
        this.frame = frame;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    // ---- appearance ----

    /**
     * Colours: the foreground draws the entries, the text colour the focused entry. The focus bar
     * is a gradient from this colour (the skin's BarSelected) to setFocusColors'.
     */
    public void setFocusTextColor(int color) {
        barColor = color;
        // Cached gradients are dropped here and rebuilt by paint at the current size.
        barImage = null;
    }

    /** The background gradient's end colour (low half) and direction (high half). */
    public void setColors(long colors) {
        background = colors;
        backgroundImage = null;
    }

    /** The focus bar gradient's end colour (low half) and direction (high half). */
    public void setFocusColors(long colors) {
        barGradient = colors;
        barImage = null;
    }

    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundImage = null;
    }

    /** A gradient picture of w x h, kept while its size matches. */
    private static Image gradient(Image img, int w, int h, int start, long end) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (img == null || img.getWidth() != w || img.getHeight() != h) {
            // The low half is the end colour and the high half the direction.
            img = ColorBuffer.createGradientImage(w, h, start, (int) end, (int) (end >>> 32));
        }
        return img;
    }

    /** The image whose ImageRef has this id draws the focus bar, tiled across the row. */
    public void setBorderImage(int id) {
        borderImage = id;
    }

    /** Whether the scroll box is drawn when the entries overflow. */
    public void setAlignment(boolean drawScrollBar) {
        this.drawScrollBar = drawScrollBar;
    }

    /** Space between entries. */
    public void setPadding(int itemSpace) {
        this.itemSpace = itemSpace;
        setLayoutDirty(true);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            setLayoutDirty(true);
        }
    }

    // ---- state ----

    /** Focus to the first enabled entry, sub-menus closed. */
    public void reset() {
        collapse();
        focus = 0;
        top = 0;
        // When no entry is enabled and visible, focus stays at 0.
        if (size() > 0 && !getItem(0).isEnabled()) {
            moveFocus(1);
        }
        setLayoutDirty(true);
    }

    private void collapse() {
        for (int i = 0; i < size(); i++) {
            MenuItem e = getItem(i);
            PopupMenu sub = e.getLastItem();
            // Deeper sub-menus are closed first, so nothing stays expanded under a hidden menu.
            if (e.isExpanded() && sub != null) {
                sub.collapse();
                e.setExpanded(false);
                sub.setVisible(false);
            }
        }
    }

    private PopupMenu openSubMenu() {
        if (focus < size()) {
            MenuItem e = getItem(focus);
            PopupMenu sub = e.getLastItem();
            if (e.isExpanded() && sub != null && sub.isVisible()) {
                return sub;
            }
        }
        return null;
    }

    private PopupMenu parentMenu() {
        // A sub-menu's parent is the MenuItem that owns it, and that item's parent is the menu
        // holding it.
        return getParent() instanceof MenuItem ? (PopupMenu) getParent().getParent() : null;
    }

    private void moveFocus(int step) {
        int n = size();
        for (int i = 1; i <= n; i++) {
            // The double modulo keeps j non-negative when stepping back: with focus 0, n 5 and
            // step -1, j is 4. The n-th try is focus itself.
            int j = ((focus + step * i) % n + n) % n;
            if (getItem(j).isEnabled() && getItem(j).isVisible()) {
                focus = j;
                break;
            }
        }
        // Scrolls just far enough to keep the focused row visible.
        if (focus < top) {
            top = focus;
        } else if (visibleRows > 0 && focus >= top + visibleRows) {
            top = focus - visibleRows + 1;
        }
        repaint();
    }

    private void toggle(MenuItem e, boolean open) {
        PopupMenu sub = e.getLastItem();
        if (!open) {
            sub.collapse();
        } else {
            sub.reset();
        }
        e.setExpanded(open);
        updateItem(sub);
    }

    /** Closes this menu and every menu above it. */
    private void closeAll() {
        PopupMenu m = this;
        // Climbs to the outermost menu, so the whole chain closes.
        while (m.parentMenu() != null) {
            m = m.parentMenu();
        }
        m.collapse();
        m.setVisible(false);
    }

    private void pick() {
        if (focus >= size()) {
            return;
        }
        MenuItem e = getItem(focus);
        if (!e.isEnabled()) {
            return;
        }
        if (e.getLastItem() != null) {
            toggle(e, !e.isExpanded());
            return;
        }
        if (e.isCheckable()) {
            e.setChecked(!e.isChecked());
        }
        closeAll();
        PopupMenu m = this;
        // When no menu in the chain has listeners, the outermost menu still receives the action.
        while (!m.hasListeners() && m.parentMenu() != null) {
            m = m.parentMenu();
        }
        // fired once the picking key is handled: the action may hide the panel whose soft-key
        // bar holds this menu
        final PopupMenu target = m;
        final MenuItem picked = e;
        App.getInstance().callSerially(new Runnable() {
            public void run() {
                target.fireAction(picked);
            }
        });
    }

    // ---- keys ----

    public void handleKey(int key) {
        PopupMenu sub = openSubMenu();
        if (sub != null) {
            // A back key closes this sub-menu only when nothing deeper is open. Otherwise it is
            // passed down, so the innermost menu closes first.
            if ((key == -203 || key == -7 || key == -8) && sub.openSubMenu() == null) {
                toggle(getItem(focus), false);
            } else {
                sub.handleKey(key);
            }
            return;
        }
        if (size() == 0) {
            return;
        }
        if (key == -201) {
            moveFocus(-1);
        } else if (key == -202) {
            moveFocus(1);
        } else if (key == -205 || key == -6) {
            pick();
        } else if (key == -204) {
            // Opens only an enabled entry that has a sub-menu.
            if (focus < size() && getItem(focus).getLastItem() != null && getItem(focus).isEnabled()) {
                toggle(getItem(focus), true);
            }
        } else if (key == -7 || key == -8 || (key == -203 && parentMenu() == null)) {
            closeAll();
        }
    }

    public void handleKeyRelease(int key) {
        PopupMenu sub = openSubMenu();
        if (sub != null) {
            sub.handleKeyRelease(key);
        }
    }

    public void passKey(int key) {
        PopupMenu sub = openSubMenu();
        if (sub != null) {
            sub.passKey(key);
        } else if (size() > 0 && (key == -201 || key == -202)) {
            moveFocus(key == -201 ? -1 : 1);
        }
    }

    // ---- pointer: press focuses a row, release on the same row picks it ----

    private int rowAt(int y) {
        // The padding rectangle holds left, top, right and bottom insets in x, y, width and
        // height; each defaults to 2.
        int padTop = getPadding() != null ? getPadding().getY() : 2;
        if (rowHeight <= 0 || y < padTop) {
            return -1;
        }
        int row = top + (y - padTop) / rowHeight;
        // -1 for a point in the top padding or below the last visible row.
        return row < size() && row < top + visibleRows ? row : -1;
    }

    public void handlePointerPressed(int x, int y) {
        int row = rowAt(y);
        if (row >= 0 && getItem(row).isEnabled()) {
            PopupMenu sub = openSubMenu();
            // Pressing another row closes the open sub-menu before moving the focus.
            if (sub != null && row != focus) {
                toggle(getItem(focus), false);
            }
            focus = row;
            repaint();
        }
    }

    public void handlePointerReleased(int x, int y) {
        int row = rowAt(y);
        if (row >= 0 && row == focus && x >= 0 && x < getWidth()) {
            Widget bar = this;
            // Walks up to the soft-key bar holding this menu; it is null when there is none.
            while (bar != null && !(bar instanceof SoftKeyBar)) {
                bar = bar.getParent();
            }
            if (openSubMenu() == null && bar != null) {
                // route through the bar so that it closes and notifies as for the fire key;
                // deeper menus are closed, so the key reaches this one
                ((SoftKeyBar) bar).handleKey(-205);
            } else {
                pick();
            }
        }
    }

    public void onDrag(int x, int y) {
        int row = rowAt(y);
        if (row >= 0 && row != focus && getItem(row).isEnabled() && openSubMenu() == null) {
            focus = row;
            repaint();
        }
    }

    // ---- layout and paint ----

    private TextFont font() {
        TextFont f = getFont();
        return f != null ? f : TextFont.getDefault();
    }

    /** Sizes the menu to its entries, limited to the screen above the soft-key bar. */
    protected void layoutContent() {
        TextFont f = font();
        int padL = 2, padT = 2, padR = 2, padB = 2;
        if (getPadding() != null) {
            padL = getPadding().getX();
            padT = getPadding().getY();
            padR = getPadding().getWidth();
            padB = getPadding().getHeight();
        }
        // A row is one line of text plus the entry spacing.
        rowHeight = f.getHeight() + itemSpace;
        int mark = f.getHeight();
        int w = 0;
        for (int i = 0; i < size(); i++) {
            String s = getItem(i).getLabel();
            int sw = s == null ? 0 : f.stringWidth(s);
            if (sw > w) {
                w = sw;
            }
        }
        // A square of font height is reserved at the right for the arrow or check box, plus 4
        // pixels.
        w += padL + padR + mark + 4;
        int maxH = 0, maxW = 0;
        Dialog d = getDialog();
        if (d != null) {
            maxW = d.getWidth();
            maxH = d.getHeight();
            if (d.getSoftKeys() != null) {
                maxH -= d.getSoftKeys().getHeight();
            }
        }
        int rows = size();
        // With maxH 200, padding 2 and 2, rowHeight 20 and 10 entries, 204 > 200, so rows = 196 /
        // 20 = 9.
        if (maxH > 0 && rows * rowHeight + padT + padB > maxH) {
            rows = (maxH - padT - padB) / rowHeight;
            if (rows < 1) {
                rows = 1;
            }
        }
        visibleRows = rows;
        if (frame != null && drawScrollBar && visibleRows < size()) {
            w += frame.getWidth() > 0 ? frame.getWidth() : 5;
        }
        if (maxW > 0 && w > maxW) {
            w = maxW;
        }
        setSize(w, rows * rowHeight + padT + padB);
        // top is adjusted so that focus is visible and no empty rows are left below the last
        // entry.
        if (focus >= top + visibleRows) {
            top = focus - visibleRows + 1;
        }
        if (top > size() - visibleRows) {
            top = Math.max(0, size() - visibleRows);
        }
        PopupMenu parent = parentMenu();
        if (parent != null) {
            // beside the owning entry, overlapping the parent menu by a quarter of its width
            int row = 0;
            for (int i = 0; i < parent.size(); i++) {
                if (parent.getItem(i) == getParent()) {
                    row = i - parent.top;
                }
            }
            int ppadT = parent.getPadding() != null ? parent.getPadding().getY() : 2;
            // With a parent width of 100, the sub-menu starts at x 75, level with its entry's
            // visible row.
            setPosition(parent.getWidth() - (parent.getWidth() >> 2), ppadT + row * parent.rowHeight);
        }
        super.layoutContent();
    }

    /** Resizes in place: the position is the soft-key bar's business. */
    protected void layout() {
        // The position is saved first because a sub-menu's layoutContent moves it beside its
        // parent.
        int x = getX(), y = getY();
        layoutContent();
        setPosition(x, y);
    }

    /** Entries are painted by paint, not as children. */
    public void render(GraphicsPainter g) {
        validate();
        paint(g);
    }

    /** The skin image when there is one, else the background gradient. */
    protected void paintBackground(GraphicsPainter g) {
        if (getImage() != null) {
            super.paintBackground(g);
        } else if ((getBackgroundColor() >>> 24) != 0xFF || ((int) background >>> 24) != 0xFF) {
            backgroundImage = gradient(backgroundImage, getWidth(), getHeight(), getBackgroundColor(), background);
            g.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    protected void paint(GraphicsPainter g) {
        paintBackground(g);
        TextFont f = font();
        g.setFont(f);
        int padL = 2, padT = 2, padR = 2;
        if (getPadding() != null) {
            padL = getPadding().getX();
            padT = getPadding().getY();
            padR = getPadding().getWidth();
        }
        boolean scroll = frame != null && drawScrollBar && visibleRows < size();
        int fw = scroll ? (frame.getWidth() > 0 ? frame.getWidth() : 5) : 0;
        int rowW = getWidth() - padL - padR - fw;
        int mark = f.getHeight();
        Image bar = borderImage >= 0 ? ImageRef.getImageById(borderImage) : null;
        for (int r = 0; r < visibleRows && top + r < size(); r++) {
            MenuItem e = getItem(top + r);
            int ry = padT + r * rowHeight;
            boolean focused = top + r == focus;
            if (focused) {
                if (bar != null) {
                    // The clip is saved so the tiled bar can be cut to one row and the clip then
                    // restored.
                    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
                    g.clipRect(padL, ry, rowW, rowHeight);
                    for (int bx = padL; bx < padL + rowW; bx += bar.getWidth()) {
                        g.drawImage(bar, bx, ry, 0);
                    }
                    g.setClip(cx, cy, cw, ch);
                } else if ((barColor >>> 24) != 0xFF || ((int) barGradient >>> 24) != 0xFF) {
                    barImage = gradient(barImage, rowW, rowHeight, barColor, barGradient);
                    if (barImage != null) {
                        g.drawImage(barImage, padL, ry, 0);
                    }
                }
            }
            int color = focused ? getTextColor() : getForegroundColor();
            if (!e.isEnabled()) {
                // Disabled entries are drawn in the text colour mixed with the background colour.
                color = ColorBuffer.blendColor(color, getBackgroundColor(), 2, 1);
            }
            g.setColor(color);
            int ty = ry + (itemSpace >> 1);
            if (e.getLabel() != null) {
                g.drawText(e.getLabel(), padL + 2, ty, GraphicsPainter.ANCHOR_LEFT | GraphicsPainter.ANCHOR_TOP);
            }
            // The marker is a square of font height minus 4, at the right end of the row.
            int mx = padL + rowW - mark + 2, my = ty + 2, ms = mark - 4;
            if (e.getLastItem() != null) {
                // sub-menu arrow
                g.fillTriangle(mx, my, mx, my + ms, mx + (ms >> 1), my + (ms >> 1));
            } else if (e.isCheckable()) {
                g.drawRoundRect(mx, my, ms - 1, ms - 1, 0, 0);
                if (e.isChecked()) {
                    g.fillRect(mx + 2, my + 2, ms - 4, ms - 4);
                }
            }
        }
        if (scroll && frame instanceof ProgressBar) {
            ProgressBar box = (ProgressBar) frame;
            // the box divides by its maximum, so it is never below 1
            box.setMaxValue(Math.max(1, size() - visibleRows));
            box.setValue(top);
            box.setBounds(getWidth() - padR - fw, padT, fw, visibleRows * rowHeight);
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.translate(box.getX(), box.getY());
            g.clipRect(0, 0, box.getWidth(), box.getHeight());
            box.paint(g);
            g.translate(-box.getX(), -box.getY());
            g.setClip(cx, cy, cw, ch);
        }
        paintBorder(g);
    }
}
