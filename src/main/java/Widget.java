import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Root of the widget tree drawn on the App canvas. Holds geometry, state, texts, colours, the
 * background image, children, an owner link separate from the parent, and listeners.
 * Coordinates are relative to the parent; paint runs with the origin at the item's corner.
 * The top byte of a colour is transparency: 0 opaque, 0xFF invisible.
 */
public class Widget {

    /**
     * owner is set only by attachTo and is independent of the child lists. getDialog and repaint
     * follow it when parent is null.
     */
    private Widget parent, owner;
    private Vector children;
    private int x, y, width, height, maxWidth, maxHeight;
    private boolean fixedSize, initialized, layoutDirty = true;
    private boolean visible = true, enabled = true, checked, checkable, active;
    private String name, title, label, description;
    private TextFont font;
    private int foregroundColor, backgroundColor = 0xFF000000, textColor, borderColor = 0xFF000000;
    private boolean textColorSet;
    private int borderParam1, borderParam2, borderParam3;
    private int alignment;
    private Image image, cachedImage;
    private LayoutPart imageArea, padding;
    private Transition transition;
    private ListenerDispatcher dispatcher;

    // ---- tree and ownership ----

    public Widget getParent() {
        return parent;
    }

    public void setParent(Widget parent) {
        this.parent = parent;
    }

    public void appendChild(Widget child) {
        insertChild(child, children == null ? 0 : children.size());
    }

    public void insertChild(Widget child, int index) {
        if (children == null) {
            children = new Vector();
        }
        // A child held by another parent is taken out of that list first, so a child sits in at
        // most one list.
        if (child.parent != null && child.parent != this) {
            child.parent.removeChild(child);
        }
        // Removing before inserting lets an existing child be moved. The clamp below then uses the
        // shrunk size, and an index past the end appends. A negative index throws.
        children.removeElement(child);
        if (index > children.size()) {
            index = children.size();
        }
        children.insertElementAt(child, index);
        child.parent = this;
        setLayoutDirty(true);
    }

    public boolean removeChild(Widget child) {
        if (children != null && children.removeElement(child)) {
            // The parent link is cleared only if it still points here.
            if (child.parent == this) {
                child.parent = null;
            }
            setLayoutDirty(true);
            return true;
        }
        return false;
    }

    public Widget getLastChild() {
        return children == null || children.isEmpty() ? null : (Widget) children.lastElement();
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public Widget getChild(int index) {
        // Throws when there are no children or the index is out of range.
        return (Widget) children.elementAt(index);
    }

    public Enumeration children() {
        if (children == null) {
            children = new Vector();
        }
        return children.elements();
    }

    public void attachTo(Widget owner) {
        this.owner = owner;
    }

    public Widget getOwner() {
        return owner;
    }

    /**
     * The nearest Dialog up the parent chain, falling back to the owner chain for popups.
     */
    public Dialog getDialog() {
        Widget item = this;
        while (item != null) {
            if (item instanceof Dialog) {
                return (Dialog) item;
            }
            // The parent is followed before the owner, so a popup with no parent reaches the
            // dialog it is attached to.
            item = item.parent != null ? item.parent : item.owner;
        }
        return null;
    }

    // ---- geometry ----

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        setSize(width, height);
    }

    public void setHeight(int height) {
        setSize(width, height);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The size is limited by setMaxSize, which is also the size of an item sized 0 or less; a
     * change marks the layout dirty and calls sizeChanged.
     */
    public void setSize(int width, int height) {
        // With a maximum set, 0 or less means "take the maximum". With maxWidth 100, both 0 and
        // 150 give 100, and 60 stays 60. Without a maximum, any value is kept, even a negative
        // one.
        if (maxWidth > 0 && (width > maxWidth || width <= 0)) {
            width = maxWidth;
        }
        if (maxHeight > 0 && (height > maxHeight || height <= 0)) {
            height = maxHeight;
        }
        // An equal size changes nothing, so sizeChanged runs only on a real change.
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            layoutDirty = true;
            sizeChanged();
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        setPosition(x, y);
        setSize(width, height);
    }

    public void resizeBy(int dw, int dh) {
        setSize(width + dw, height + dh);
    }

    /**
     * Takes the bounds of a skin Rect and keeps them: the item then has a fixed size.
     */
    public void setRect(LayoutPart rect) {
        if (rect != null) {
            setBounds(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
            fixedSize = true;
        }
    }

    public void applyBounds(LayoutPart rect) {
        setRect(rect);
    }

    public void setMaxSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        // Re-applies the new limits to the current size.
        setSize(width, height);
    }

    public void setPreferredWidth(int preferredWidth) {
        // Only fills a width not yet set; a positive width is left alone.
        if (width <= 0) {
            setWidth(preferredWidth);
        }
    }


    public void setSpacing(int spacing) {
        setPreferredWidth(spacing);
    }

    public boolean hasFixedSize() {
        return fixedSize;
    }

    public void setFramed(boolean framed) {
        this.fixedSize = framed;
    }

    /** Position on the screen: the sum of the parent offsets. */
    public int getScreenX() {
        // Sums offsets up the parent chain: x 5 in a parent at screen x 10 gives 15. Owners are
        // not followed.
        return parent == null ? x : parent.getScreenX() + x;
    }

    public int getScreenY() {
        return parent == null ? y : parent.getScreenY() + y;
    }

    public int getOffsetX() {
        return getScreenX();
    }

    public int getOffsetY() {
        return getScreenY();
    }

    /** Inner size: the size less the padding. */
    public int getAreaWidth() {
        // Width 100 with 4 pixels of padding on each side gives 92. The result may be negative.
        return padding == null ? width : width - padding.getX() - padding.getWidth();
    }

    public int getAreaHeight() {
        return padding == null ? height : height - padding.getY() - padding.getHeight();
    }

    /** Padding as left (x), top (y), right (width) and bottom (height); may be null. */
    public LayoutPart getPadding() {
        return padding;
    }

    public void setPadding(LayoutPart padding) {
        this.padding = padding;
        layoutDirty = true;
    }

    public void setPadding(int pad) {
        LayoutPart p = new LayoutPart();
        p.setX(pad);
        p.setY(pad);
        p.setWidth(pad);
        p.setHeight(pad);
        setPadding(p);
    }

    public void setMargin(int margin) {
        setPadding(margin);
    }

    // ---- layout life cycle ----

    public boolean isInitialized() {
        return initialized;
    }

    /** Runs once before the first layout; children are initialized with their parent. */
    protected void initialize() {
        initialized = true;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                Widget c = (Widget) children.elementAt(i);
                // Children already initialized are skipped. A child added later is initialized by
                // its own first validate.
                if (!c.isInitialized()) {
                    c.initialize();
                }
            }
        }
    }

    public boolean needsLayout() {
        return layoutDirty;
    }

    public boolean isLayoutDirty() {
        return layoutDirty;
    }

    public void setLayoutDirty(boolean dirty) {
        this.layoutDirty = dirty;
    }

    public void setDirty(boolean dirty) {
        setLayoutDirty(dirty);
    }

    public void invalidate() {
        setLayoutDirty(true);
        repaint();
    }

    /** Lays out this item, then every child that needs it. */
    protected void layout() {
        layoutContent();
        layoutChildren();
    }

    protected void layoutChildren() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                Widget c = (Widget) children.elementAt(i);
                // Clean children are skipped. A dirty child in turn lays out its own dirty
                // children.
                if (c.needsLayout()) {
                    c.layout();
                }
            }
        }
    }

    /** Sizes this item's own content through updateLayout; clears the dirty mark. */
    protected void layoutContent() {
        updateLayout();
        // Cleared after updateLayout, so a setSize made inside updateLayout does not leave the
        // item dirty and laid out again every frame.
        layoutDirty = false;
    }

    /** Hook for subclasses that derive their content metrics from the size and font. */
    protected void updateLayout() {
    }

    protected void sizeChanged() {
    }

    public void relayout() {
        setLayoutDirty(true);
        repaint();
    }

    // ---- state ----

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelectable() {
        return enabled && visible;
    }

    public boolean isChecked() {
        return checked;
    }

    /** Any call makes the item a check item: a menu toggles it when picked and draws its mark. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Even setChecked(false) makes the item checkable, and nothing turns this off again.
        this.checkable = true;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void activate() {
        setActive(true);
    }

    public void deactivate() {
        setActive(false);
    }

    /** True while the item has the key focus of its dialog. */
    public boolean isHighlighted() {
        Dialog d = getDialog();
        // A dialog never counts as highlighted itself.
        return d != null && d != this && d.getFocused() == this;
    }


    // ---- texts ----

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // ---- appearance ----

    public TextFont getFont() {
        return font;
    }

    public void setFont(TextFont font) {
        this.font = font;
        layoutDirty = true;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(int color) {
        this.foregroundColor = color;
    }

    public int getColor() {
        return getForegroundColor();
    }

    public int getNormalColor() {
        return getForegroundColor();
    }

    /** The text colour; the foreground colour until one is set. */
    public int getTextColor() {
        // The flag tells a colour set to 0 apart from no colour set.
        return textColorSet ? textColor : foregroundColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        textColorSet = true;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    /** Border parameter 1 is the border width; 2 and 3 are the arc width and height. */
    public void setBorderParam1(int v) {
        borderParam1 = v;
    }

    public void setBorderParam2(int v) {
        borderParam2 = v;
    }

    public void setBorderParam3(int v) {
        borderParam3 = v;
    }

    public int getArcWidth() {
        return borderParam2;
    }

    public int getArcHeight() {
        return borderParam3;
    }


    /** Items draw no shadow of their own (TextWidget takes its shadow from its style). */
    public void setShadowColor(int color) {
    }

    /** Background image placement: 0 at the origin, 1 centred, 2 tiled. */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getBackgroundImage() {
        return getImage();
    }

    public void setBackgroundImage(Image image) {
        setImage(image);
    }

    /** The part of the image to draw; null means the whole image. */
    public LayoutPart getImageArea() {
        return imageArea;
    }

    public void setImageRect(LayoutPart area) {
        this.imageArea = area;
    }


    /** No item draws an icon; callers only clear it. */
    public void setIcon(Image icon) {
    }

    /** Snapshot of the screen under a popup, restored when it closes. */
    public Image getCachedImage() {
        return cachedImage;
    }

    public void setCachedImage(Image image) {
        this.cachedImage = image;
    }

    public boolean isCaching() {
        return cachedImage != null;
    }

    // ---- painting ----

    /**
     * Draws this item and its visible children, with the origin at this item's corner. The item
     * itself is drawn even when hidden (a transition draws hidden screens); parents skip hidden
     * children.
     */
    public void render(GraphicsPainter g) {
        validate();
        paint(g);
        renderChildren(g);
    }

    /** Initializes and lays out the item where needed. */
    protected void validate() {
        // Initialization comes before the first layout, so updateLayout sees an initialized tree.
        if (!initialized) {
            initialize();
        }
        if (needsLayout()) {
            layout();
        }
    }

    protected void renderChildren(GraphicsPainter g) {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            renderChild(g, (Widget) children.elementAt(i));
        }
    }

    /** Renders one item translated to its position and clipped to its size. */
    protected static void renderChild(GraphicsPainter g, Widget c) {
        if (c == null || !c.isVisible()) {
            return;
        }
        c.validate();
        // The clip is saved before and restored after. clipRect intersects it with the child's
        // area, so a child never paints outside its parent's clip.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.translate(c.x, c.y);
        g.clipRect(0, 0, c.width, c.height);
        c.render(g);
        // Undoes the translation so the next sibling starts from the parent's origin.
        g.translate(-c.x, -c.y);
        g.setClip(cx, cy, cw, ch);
    }

    protected void paint(GraphicsPainter g) {
        paintBackground(g);
        paintBorder(g);
    }

    /**
     * Fills an opaque background colour, then draws the image: at the origin, centred or tiled.
     */
    protected void paintBackground(GraphicsPainter g) {
        // The unsigned shift reads the top byte as 0..255. Only fully opaque colours are filled,
        // so the default 0xFF000000 and partly transparent colours fill nothing.
        if ((backgroundColor >>> 24) == 0) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
        }
        Image img = image;
        if (img == null) {
            return;
        }
        int sx = 0, sy = 0, iw = img.getWidth(), ih = img.getHeight();
        if (imageArea != null) {
            sx = imageArea.getX();
            sy = imageArea.getY();
            iw = imageArea.getWidth();
            ih = imageArea.getHeight();
        }
        // An empty image area draws nothing. This also keeps the tiling loops from never
        // advancing.
        if (iw <= 0 || ih <= 0) {
            return;
        }
        if (alignment == 2) {
            // Tiles start at the origin. The last row and column may run past the edge and are cut
            // off by the clip renderChild set.
            for (int ty = 0; ty < height; ty += ih) {
                for (int tx = 0; tx < width; tx += iw) {
                    g.drawImageRegion(img, sx, sy, iw, ih, 0, tx, ty, 0);
                }
            }
        } else if (alignment == 1) {
            // An image larger than the item gets a negative offset and is cropped evenly on both
            // sides.
            g.drawImageRegion(img, sx, sy, iw, ih, 0, (width - iw) >> 1, (height - ih) >> 1, 0);
        } else {
            g.drawImageRegion(img, sx, sy, iw, ih, 0, 0, 0, 0);
        }
    }

    /** Draws a border of borderParam1 pixels (at least 1) unless the border colour is invisible. */
    protected void paintBorder(GraphicsPainter g) {
        if ((borderColor >>> 24) == 0xFF) {
            return;
        }
        g.setColor(borderColor);
        // Draws n nested outlines, each one pixel further in on every side. A border width of 0 or
        // less still draws one.
        int n = borderParam1 > 0 ? borderParam1 : 1;
        for (int i = 0; i < n; i++) {
            g.drawRoundRect(i, i, width - 1 - (i << 1), height - 1 - (i << 1), borderParam2, borderParam3);
        }
    }

    /** Asks the canvas to repaint this item's area. */
    public void repaint() {
        repaint(this);
    }

    public void repaint(Widget item) {
        // The request climbs the parent chain, then the owner chain, up to App. A root with
        // neither, and no App instance, does nothing.
        if (parent != null) {
            parent.repaint(item);
        } else if (owner != null) {
            owner.repaint(item);
        } else if (App.getInstance() != null) {
            App.getInstance().repaint();
        }
    }

    public void refresh() {
        repaint();
    }

    /** A child's state changed; by default the parent decides. */
    protected void updateItem(Widget item) {
        // Bubbles up to the root, which repaints.
        if (parent != null) {
            parent.updateItem(item);
        } else {
            repaint(item);
        }
    }

    /**
     * Per-frame hook; true asks for a repaint. Children are updated too; an item with the focus
     * is repainted every frame, so it may animate.
     */
    public boolean update() {
        boolean dirty = isHighlighted();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                Widget c = (Widget) children.elementAt(i);
                // update runs for every visible child, even after one has asked for a repaint.
                // Hidden children and their subtrees are not updated.
                if (c.isVisible() && c.update()) {
                    dirty = true;
                }
            }
        }
        return dirty;
    }

    protected void release() {
        // Drops both image references; the item keeps all other state.
        setImage(null);
        cachedImage = null;
    }

    // ---- transition (used by the soft-key bar) ----

    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    public Transition getTransition() {
        return transition;
    }

    // ---- listeners ----

    public void addCommandListener(WidgetListener listener) {
        if (dispatcher == null) {
            dispatcher = new ListenerDispatcher();
        }
        dispatcher.addListener(listener);
    }

    /** Removing before any listener was added does nothing. */
    public void removeCommandListener(WidgetListener listener) {
        if (dispatcher != null) {
            dispatcher.removeListener(listener);
        }
    }

    /** Replaces all listeners with this one (null clears them). */
    public void setListener(WidgetListener listener) {
        // Dropping the dispatcher removes every earlier listener.
        dispatcher = null;
        if (listener != null) {
            addCommandListener(listener);
        }
    }

    protected boolean hasListeners() {
        // Stays true after removeCommandListener has removed every listener; only
        // setListener(null) resets it.
        return dispatcher != null;
    }

    protected void fireEvent(ColorBuffer event) {
        if (dispatcher != null) {
            dispatcher.dispatchEvent(event);
        }
    }

    /** Tells the listeners that src was chosen (event type -1). */
    protected void fireAction(Widget src) {
        fireEvent(new ColorBuffer(src));
    }

    // ---- keys: canonical hook -> older name -> oldest name ----

    public void onKeyPressed(int key) {
        // Each key hook calls the next older name, so overriding any level of the chain intercepts
        // the key. Repeats end in passKey, not handleKey.
        onKeyDown(key);
    }

    public void onKeyDown(int key) {
        handleKey(key);
    }

    public void handleKey(int key) {
    }

    public void onKeyReleased(int key) {
        onKeyUp(key);
    }

    public void onKeyUp(int key) {
        handleKeyRelease(key);
    }

    public void handleKeyRelease(int key) {
    }

    public void onKeyRepeated(int key) {
        onKeyPress(key);
    }

    public void onKeyPress(int key) {
        passKey(key);
    }

    public void passKey(int key) {
    }

    // ---- pointer, in this item's coordinates; fires types 3 down, 4 up, 5 drag ----

    public void onPointerPressed(int x, int y) {
        onPress(x, y);
    }

    public void onPress(int x, int y) {
        handlePointerPressed(x, y);
    }

    public void handlePointerPressed(int x, int y) {
        // The point is passed on in this item's coordinates, as received.
        fireEvent(new ColorBuffer(this, new int[] {x, y}, 3));
    }

    public void onPointerReleased(int x, int y) {
        onRelease(x, y);
    }

    public void onRelease(int x, int y) {
        handlePointerReleased(x, y);
    }

    public void handlePointerReleased(int x, int y) {
        fireEvent(new ColorBuffer(this, new int[] {x, y}, 4));
    }

    public void onPointerDragged(int x, int y) {
        onDrag(x, y);
    }

    public void onDrag(int x, int y) {
        fireEvent(new ColorBuffer(this, new int[] {x, y}, 5));
    }
}
