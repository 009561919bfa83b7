import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A screen or popup root shown by App: skin components as children, a soft-key bar, one overlay
 * popup drawn last and served first, a name registry (component IDs and "Event_*" tables), and
 * the animations ticked by App's loop.
 * Input arrives from App: setSlot/release/repeat for keys, layoutAt/drag/release for the pointer.
 * Keys go to the overlay, else to the soft-key bar (-6, -7, or anything while a menu is open),
 * else to the focused component, else to the handler as ColorBuffer(this, key, 0|1|2).
 */
public class Dialog extends Component {

    private SoftKeyBar softKeys;
    private Dialog overlay;
    private final Hashtable registry = new Hashtable();
    private final Vector animations = new Vector();
    private Component focused;
    /** The key whose press the soft-key bar took (a menu pick closes the menu): its repeats and release go there too. */
    private int barKey;
    private Widget pointerTarget;

    // ---- parts ----

    /** The bar is not a child: it is laid out and drawn after the children. */
    public void setSoftKeys(SoftKeyBar bar) {
        // The old bar is detached only when a different bar replaces it, so setting the same bar
        // again keeps it attached.
        if (softKeys != null && softKeys != bar) {
            softKeys.setParent(null);
        }
        softKeys = bar;
        if (bar != null) {
            bar.setParent(this);
            // Marks the bar dirty so the next layoutChildren lays it out.
            bar.setLayoutDirty(true);
        }
    }

    public SoftKeyBar getSoftKeys() {
        return softKeys;
    }

    public SoftKeyBar getMenuBar() {
        return getSoftKeys();
    }

    public Dialog getOverlay() {
        return overlay;
    }

    public void setOverlay(Dialog overlay) {
        this.overlay = overlay;
    }

    public void addItem(Component c) {
        appendChild(c);
    }

    public void closeChild(Component c) {
        // Drops the focus and pointer target first, so later keys, drags or releases never reach a
        // removed component.
        if (focused == c) {
            focused = null;
        }
        if (pointerTarget == c) {
            pointerTarget = null;
        }
        removeChild(c);
        repaint();
    }

    /** The component that takes the keys the bar does not; null when none. */
    public Component getFocused() {
        return focused;
    }

    public void setFocused(Component c) {
        focused = c;
        repaint();
    }

    public Component getAudioComponent() {
        return getFocused();
    }

    // ---- registry ----

    /** Stores obj under key; subclasses hook in here (RootScreen becomes the widget's listener). */
    public void onEvent(String key, Object obj) {
        // A null key or object is ignored; a later entry under the same key replaces the earlier
        // one.
        if (key != null && obj != null) {
            registry.put(key, obj);
        }
    }

    public void registerItem(String key, Object obj) {
        onEvent(key, obj);
    }

    public Object lookup(String key) {
        // A null key yields null, because Hashtable.get throws on a null key.
        return key == null ? null : registry.get(key);
    }

    public Object findChild(String key) {
        return lookup(key);
    }

    // ---- results and life cycle ----

    public void setHandler(WidgetListener handler) {
        setListener(handler);
    }

    /** Sends the dialog's result to its handler (event type -1). */
    protected void notifyResult(Dialog d) {
        fireAction(d);
    }

    /** App shows this dialog (after sizing it to the screen when it has no size). */
    public void onActivate() {
        activate();
        repaint();
    }

    /** Initializes, styles and lays out the dialog before it is shown. */
    public void prepare() {
        if (!isInitialized()) {
            initialize();
        }
        // Restyled on every prepare, and before layout, so the layout sees the current style.
        if (this instanceof Themed) {
            ((Themed) this).applyStyle();
        }
        layout();
    }

    public void hide() {
        deactivate();
        release();
    }

    public void dismiss() {
        attachTo(null);
        deactivate();
    }

    /** The bar first, so the children can fit above it. */
    protected void layoutChildren() {
        if (softKeys != null && softKeys.needsLayout()) {
            softKeys.layout();
        }
        super.layoutChildren();
    }

    protected void initialize() {
        super.initialize();
        if (softKeys != null && !softKeys.isInitialized()) {
            softKeys.initialize();
        }
    }

    // ---- background ----

    public void setCoverImage(Image img) {
        setImage(img);
    }

    public void setCoverLayer(LayoutPart area) {
        setImageRect(area);
    }

    /** Which placement the background image takes: 0 at the origin, 1 centred, 2 tiled. */
    public void setBackgroundIndex(int index) {
        setAlignment(index);
    }

    /** Mode 1 scales the current background image to the dialog size. */
    public void setBackgroundMode(int mode) {
        Image img = getImage();
        // Scales only when the dialog has a size and the image differs from it: a 240x320 image on
        // a 240x400 dialog becomes 240x400.
        if (mode == 1 && img != null && getWidth() > 0 && getHeight() > 0
                && (img.getWidth() != getWidth() || img.getHeight() != getHeight())) {
            int[] px = new int[img.getWidth() * img.getHeight()];
            img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            setImage(ColorBuffer.scaleImage(px, img.getWidth(), img.getHeight(), getWidth(), getHeight()));
            // The old source rectangle no longer fits the scaled image, so the whole image is
            // used.
            setImageRect(null);
        }
    }


    // ---- animations and ticks ----

    public void addAnimation(AnimationWidget a) {
        // No duplicates, so an animation ticks once per tick.
        if (!animations.contains(a)) {
            animations.addElement(a);
        }
    }

    public void removeAnimation(AnimationWidget a) {
        animations.removeElement(a);
    }

    /** True while a tick may change something: animations, components, or an overlay. */
    protected boolean hasPendingStates() {
        // Any child counts, so a dialog with children is always ticked.
        return !animations.isEmpty() || getChildCount() > 0 || overlay != null;
    }

    /** One tick: advances the animations and the update() hooks, repainting when asked. */
    protected void updateStates() {
        boolean dirty = false;
        // A copy, so an animation may add or remove animations during its tick without upsetting
        // the loop.
        AnimationWidget[] list = new AnimationWidget[animations.size()];
        animations.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            // Every animation ticks, even after an earlier one has asked for a repaint.
            if (list[i].tick()) {
                dirty = true;
            }
        }
        if (update()) {
            dirty = true;
        }
        if (overlay != null) {
            // The overlay repaints itself when its own ticks ask for it.
            overlay.updateStates();
        }
        if (dirty) {
            repaint();
        }
    }

    // ---- painting ----

    /** Background, children, soft-key bar, open menus, then the overlay. */
    protected void renderChildren(GraphicsPainter g) {
        super.renderChildren(g);
        SoftKeyBar bar = softKeys;
        if (bar != null) {
            renderChild(g, bar);
            PopupMenu open = bar.getActiveItem();
            if (open != null) {
                renderMenu(g, open);
            }
        }
        if (overlay != null) {
            renderChild(g, overlay);
        }
    }

    /** Menus and their open sub-menus are placed in this dialog's coordinates. */
    private static void renderMenu(GraphicsPainter g, PopupMenu menu) {
        // Sub-menus come after their parent, so they are drawn over it.
        renderChild(g, menu);
        for (int i = 0; i < menu.size(); i++) {
            PopupMenu sub = menu.getItem(i).getLastItem();
            if (sub != null && sub.isVisible()) {
                renderMenu(g, sub);
            }
        }
    }

    // ---- keys ----

    public void setSlot(int key) {
        // While an overlay is open, it takes every key.
        if (overlay != null) {
            overlay.onKeyPressed(key);
        } else {
            onKeyPressed(key);
        }
        repaint();
    }

    public void release(int key) {
        if (overlay != null) {
            overlay.onKeyReleased(key);
        } else {
            onKeyReleased(key);
        }
    }

    public void repeat(int key) {
        if (overlay != null) {
            overlay.onKeyRepeated(key);
        } else {
            onKeyRepeated(key);
        }
    }

    private boolean barTakes(int key) {
        return softKeys != null && softKeys.isVisible() && (key == -6 || key == -7 || softKeys.isActive());
    }

    public void onKeyPressed(int key) {
        // Reset on every press and set only when the bar takes it, so the repeats and release of a
        // key the bar did not take never go to the bar.
        barKey = 0;
        if (barTakes(key)) {
            barKey = key;
            softKeys.handleKey(key);
        } else if (focused != null) {
            focused.onKeyPressed(key);
        } else {
            fireEvent(new ColorBuffer(this, key, 0));
        }
    }

    public void onKeyReleased(int key) {
        // A release also goes to the bar when the bar took the press, even if that press closed
        // the menu.
        if (barTakes(key) || key == barKey) {
            barKey = 0;
            softKeys.handleKeyRelease(key);
        } else if (focused != null) {
            focused.onKeyReleased(key);
        } else {
            fireEvent(new ColorBuffer(this, key, 1));
        }
    }

    public void onKeyRepeated(int key) {
        // Repeats go to the bar only while a menu is open or for the key whose press it took.
        if (softKeys != null && (softKeys.isActive() || key == barKey)) {
            softKeys.passKey(key);
        } else if (focused != null) {
            focused.onKeyRepeated(key);
        } else {
            fireEvent(new ColorBuffer(this, key, 2));
        }
    }

    // ---- pointer (coordinates relative to this dialog) ----

    private static boolean contains(Widget c, int x, int y) {
        return c.isVisible() && x >= c.getX() && y >= c.getY()
                && x < c.getX() + c.getWidth() && y < c.getY() + c.getHeight();
    }

    /** The open menu (deepest sub-menu first) under the point, or null. */
    private static PopupMenu menuAt(PopupMenu menu, int x, int y) {
        // Sub-menus are tested before their parent because they are drawn above it.
        for (int i = 0; i < menu.size(); i++) {
            PopupMenu sub = menu.getItem(i).getLastItem();
            if (sub != null && sub.isVisible()) {
                PopupMenu hit = menuAt(sub, x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return contains(menu, x, y) ? menu : null;
    }

    public void layoutAt(int x, int y) {
        // Cleared first, so a press nobody takes leaves the drag and release to the dialog itself.
        pointerTarget = null;
        if (overlay != null) {
            pointerTarget = overlay;
            // The overlay does its own hit testing in its own coordinates; its drag and release
            // later go through its dialog routing too.
            overlay.layoutAt(x - overlay.getX(), y - overlay.getY());
            return;
        }
        SoftKeyBar bar = softKeys;
        if (bar != null && bar.isVisible()) {
            PopupMenu open = bar.getActiveItem();
            if (open != null) {
                PopupMenu hit = menuAt(open, x, y);
                if (hit != null) {
                    pointerTarget = hit;
                    hit.onPointerPressed(x - hit.getX(), y - hit.getY());
                    return;
                }
            }
            if (contains(bar, x, y)) {
                pointerTarget = bar;
                bar.onPointerPressed(x - bar.getX(), y - bar.getY());
                return;
            }
            if (open != null) {
                // a tap outside an open menu closes it
                bar.handleKey(-8);
                repaint();
                return;
            }
        }
        // Children are tested last to first, so the one drawn on top wins.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            Widget c = getChild(i);
            if (contains(c, x, y)) {
                pointerTarget = c;
                c.onPointerPressed(x - c.getX(), y - c.getY());
                return;
            }
        }
        onPointerPressed(x, y);
    }

    public void drag(int x, int y) {
        Widget t = pointerTarget;
        // The overlay routes drags itself; any other target gets coordinates relative to its own
        // origin.
        if (t == overlay && t != null) {
            overlay.drag(x - t.getX(), y - t.getY());
        } else if (t != null) {
            t.onPointerDragged(x - t.getX(), y - t.getY());
        } else {
            onPointerDragged(x, y);
        }
    }

    public void release(int x, int y) {
        Widget t = pointerTarget;
        // Cleared before dispatch, so every gesture starts with no target.
        pointerTarget = null;
        if (t == overlay && t != null) {
            overlay.release(x - t.getX(), y - t.getY());
        } else if (t != null) {
            t.onPointerReleased(x - t.getX(), y - t.getY());
        } else {
            onPointerReleased(x, y);
        }
        repaint();
    }
}
