/*
 * Acts as the root screen that turns four sets of skin layout data into its own background, a soft
 * key bar, the two soft key menus and popup dialogs, and runs small per-widget scripts. applyStyle
 * is the full restyle path: it restyles themed children, then builds a new soft key bar in
 * resetScreens, styles it in applyLayers, and picks one of three background cases in
 * loadCoverBackground. At most one popup is the overlay at a time; others wait in a queue, first
 * in first out, and the queue is locked during show and hide. loadStates merges named int[]
 * scripts into a shared map, and updateStates advances each script by at most one instruction per
 * call, repainting only when something visible changed.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Besides painting, it receives widget events through onEvent and registers itself as the listener
 * of components passed there.
 */
public final class RootScreen extends Dialog implements WidgetListener, Themed {
    /**
     * Skin data for the screen itself, read and written through getStyle and setStyle;
     * loadCoverBackground builds the background from it and borrows its first image slot while
     * doing so.
     */
    private LayoutData coverLayer;
    /**
     * Applied to every popup in showPopup, both to its looks and as its stored style.
     */
    private LayoutData popupLayer;
    /**
     * Applied to both soft key menus through applyLayer, which briefly overwrites its type field
     * and puts it back.
     */
    private LayoutData mainLayer;
    /**
     * Applied to the soft key bar in applyLayers.
     */
    private LayoutData startLayer;
    /**
     * resetScreens swaps this for a fresh instance and copies over only the selected index, so the
     * object changes after every restyle.
     */
    private SoftKeyBar pageState = new SoftKeyBar();
    /**
     * Chooses how setScreen shows a screen: nested under one entry of the main menu when true, or
     * directly as the left soft key menu when false.
     */
    private boolean menuMode = false;
    /**
     * Overlay colour; paintBackground draws nothing over the background while the high byte is
     * 255, as it is in this starting value.
     */
    private int bgColor = 0xFF000000;
    /**
     * One strip of the overlay colour, built lazily by paintBackground and dropped whenever the
     * colour may have changed.
     */
    private Image bgTile = null;
    /**
     * Taken from the cover layer's first alternate part at the end of each loadCoverBackground
     * call.
     */
    private LayoutPart background = null;
    // Popups waiting until the one currently shown is hidden.
    private Vector popups = new Vector();
    /**
     * A single entry reused in menu mode to hold the current screen inside the main menu; it stays
     * disabled until setScreen gets a screen with more than one item.
     */
    private MenuItem menuItem = new MenuItem(null);
    /**
     * Set by updateStates when a script step changed what is drawn, so one repaint follows the
     * whole pass.
     */
    private boolean dirty = false;
    /**
     * Maps a widget name to its int[] script; null once every script has finished or none was
     * loaded.
     */
    private Hashtable pendingStates;

    /**
     * Starts with no layer data, so applyLayers, applyLayer and loadCoverBackground do nothing
     * until the setters are called.
     */
    public RootScreen(String s) {
        setName(s);
        menuItem.setEnabled(false);
        setSoftKeys(pageState);
    }

    /**
     * Shares, rather than copies, the four layer references of the given root, so both roots use
     * the same LayoutData objects; the soft key bar and menu entry are still new, and a null
     * source leaves every layer unset.
     */
    public RootScreen(String s, RootScreen rootScreen) {
        setName(s);
        RootScreen source = rootScreen;
        RootScreen target = this;
        if (source != null) {
            target.coverLayer = source.coverLayer;
            target.mainLayer = source.mainLayer;
            target.popupLayer = source.popupLayer;
            target.startLayer = source.startLayer;
        }
        menuItem.setEnabled(false);
        setSoftKeys(pageState);
    }

    public final LayoutData getStyle() {
        return coverLayer;
    }

    public final void setStyle(LayoutData style) {
        this.coverLayer = style;
    }

    public final void setPopupLayer(LayoutData popup) {
        this.popupLayer = popup;
    }

    public final void setStartLayer(LayoutData start) {
        this.startLayer = start;
    }

    /**
     * True only when the soft key bar reports no activity and no popup is the overlay.
     */
    public final boolean isIdle() {
        return !pageState.isActive() && getOverlay() == null;
    }

    public final void setMainLayer(LayoutData main) {
        this.mainLayer = main;
    }

    /**
     * Cache release with argument 1 happens before anything is restyled, and with argument 2 only
     * after the background is loaded.
     */
    public final void applyStyle() {
        ImageCache.releaseCache(1);
        Enumeration children = this.children();
        while (children.hasMoreElements()) {
            // Each themed child is styled from its own style data first, then asked to apply it.
            Component child = (Component)children.nextElement();
            if (child instanceof Themed) {
                Themed themed = (Themed)child;
                SkinLoader.applyStyle(themed.getStyle(), child);
                themed.applyStyle();
            }
        }
        // Must come before applyLayers, because applyLayers styles whichever soft key bar is
        // current; the other order would style the bar that resetScreens is about to throw away.
        resetScreens();
        applyLayers();
        loadCoverBackground();
        ImageCache.releaseCache(2);
    }

    public final void loadCoverBackground() {
        if (coverLayer == null) {
            return;
        }
        // Starting at the opaque default means a background with no colour spans draws no overlay,
        // and dropping the strip makes the next paint rebuild it.
        this.bgColor = 0xFF000000;
        this.bgTile = null;
        // Case one: a cover image exists and coverMode is not negative, so the cover image is
        // drawn with coverMode as the background index.
        if (AppController.getInstance().getCoverImage() != null && AppState.coverMode >= 0) {
            // Slot 0 is emptied while the style is applied, so the skin's own first image is left
            // out, and it is put back afterwards so the shared layer data ends unchanged.
            ImageRef savedFirstImage = coverLayer.slots[0];
            if (coverLayer.slots[0] != null) {
                ImageCache.evict(coverLayer.slots[0].getPath());
                coverLayer.slots[0] = null;
            }
            SkinLoader.applyStyle(coverLayer, this);
            this.setImage(AppController.getInstance().getCoverImage());
            this.setBackgroundIndex(AppState.coverMode);
            if (coverLayer.gridSpans != null && coverLayer.gridSpans[0] != null) {
                this.setBackgroundMode(coverLayer.gridSpans[0][0]);
                // The second span value gives the high byte and the third the low 24 bits; for
                // example 0x80 and 0x00FF00 give 0x8000FF00, while a second value whose low byte
                // is 0 makes the third value be used whole, including its own high byte.
                this.bgColor = (coverLayer.gridSpans[0][1] & 255) << 24;
                if (this.bgColor != 0) {
                    this.bgColor = this.bgColor | coverLayer.gridSpans[0][2] & 16777215;
                } else {
                    this.bgColor = coverLayer.gridSpans[0][2];
                }
            }
            coverLayer.slots[0] = savedFirstImage;
            this.loadStates("Event_CoverBgLoaded");
        } else if (AppState.backgroundMode > 0 && AppState.backgroundPath != null && AppState.backgroundPath.trim().length() > 0) {
            ImageRef savedFirstImage = null;
            boolean replaced = false;
            if (coverLayer.slots[0] != null) {
                ImageCache.evict(coverLayer.slots[0].getPath());
            }
            // Only when the path loads does slot 0 point at it for the duration of styling; the
            // previous reference is kept so it can be restored.
            if (ImageCache.loadCached(AppState.backgroundPath, false) != null) {
                savedFirstImage = coverLayer.slots[0];
                replaced = true;
                coverLayer.slots[0] = new ImageRef();
                coverLayer.slots[0].setPath(AppState.backgroundPath);
                coverLayer.slots[0].setCached(false);
            } else {
                // On a failed load the path is cleared and the mode is made negative, for example
                // 3 becomes -3, so the choice is kept but ignored by this branch from then on; the
                // matching menu preset is unchecked.
                AppState.backgroundPath = null;
                AppState.backgroundMode = -Math.abs(AppState.backgroundMode);
                Menus.presets[105].setChecked(false);
            }
            SkinLoader.applyStyle(coverLayer, this);
            if (replaced) {
                // Mode 1 picks background index 0, mode 2 index 1, and so on.
                this.setBackgroundIndex(AppState.backgroundMode - 1);
                coverLayer.slots[0] = savedFirstImage;
            }
            // Both non-cover cases run the same event script, while the cover case runs the loaded
            // one.
            this.loadStates("Event_CoverBgUnloaded");
        } else {
            SkinLoader.applyStyle(coverLayer, this);
            this.loadStates("Event_CoverBgUnloaded");
        }
        // Taken in all three cases, after the style has been applied.
        this.background = coverLayer.altParts[0];
        this.setVisible(true);
    }

    /**
     * Same work as loadCoverBackground, kept as a separate entry point.
     */
    public final void reloadBackground() { loadCoverBackground(); }

    /**
     * Rebuilds the soft key bar and restyles it, without touching children or the background.
     */
    public final void reloadTexts() { resetScreens(); applyLayers(); }

    public final LayoutPart getBackground() {
        return this.background;
    }

    public final void setSlot(int i) {
        TTPod.refreshLights();
        super.setSlot(i);
    }

    public final void layoutAt(int i, int i2) {
        TTPod.refreshLights();
        super.layoutAt(i, i2);
    }

    /**
     * The argument is not read; the value is always the opaque default, and the next paint then
     * drops the strip.
     */
    public final void resetBgColor(int i) {
        this.bgColor = 0xFF000000;
    }

    protected final void paintBackground(GraphicsPainter g) {
        super.paintBackground(g);
        // A translucent overlay colour is drawn only at higher quality levels. The overlay is
        // painted as one cached strip one sixteenth of the screen high and repeated down the
        // screen. The cached strip is dropped when unused or when the cover background reloads,
        // so it is rebuilt with the current size and colour.
        if (App.getQualityLevel() > 2 && this.bgColor >>> 24 < 255) {
            int height;
            // read once, since a reload on the controller thread may drop the strip meanwhile
            Image tile = this.bgTile;
            if (tile == null) {
                // For a screen 320 pixels high the strip is 20 pixels high and the loop below
                // draws it 16 times, at 0, 20 and so on up to 300.
                height = this.getHeight() >> 4;
                this.bgTile = tile = ColorBuffer.createSolidImage(this.getWidth(), height, this.bgColor);
            } else {
                // A kept strip uses its own height, so the tiling step stays the one it was built
                // with.
                height = tile.getHeight();
            }
            for (int i = 0; i < this.getHeight(); i += height) {
                g.drawImage(tile, 0, i, 0);
            }
        } else {
            // Dropping the strip when it is not drawn means a later switch to a higher quality or
            // a translucent colour builds it again with the current size.
            this.bgTile = null;
        }
    }

    public final boolean isMenuMode() {
        return this.menuMode;
    }

    public final void setMenuMode(boolean menuMode) {
        this.menuMode = menuMode;
    }

    /**
     * Releases the images, menus, children and popups held by this screen.
     */
    public final void release() {
        // Cleared first, so updateStates stops stepping scripts for this screen at once.
        this.pendingStates = null;
        this.setImage((Image)null);
        this.detachLayers();
        PopupMenu screen;
        // The entry is taken out of the left menu before the bar lets go of it, so that menu no
        // longer lists this root's entry afterwards.
        if ((screen = this.pageState.getLeftItem()) != null) {
            screen.remove(this.menuItem);
        }
        this.pageState.setLeftItem((PopupMenu)null);
        this.pageState.setImage((Image)null);
        this.pageState.setTransition((Transition)null);
        Component component;
        Enumeration children = this.children();
        while (children.hasMoreElements()) {
            if ((component = (Component)children.nextElement()) instanceof Themed) {
                ((Themed)component).release();
            }
        }
        // Popups go last, after the menus and children have released their images.
        this.clearPopups();
    }

    /**
     * Releases images from both soft key menus and every nested submenu, but leaves the menus
     * attached to the bar.
     */
    public final void detachLayers() {
        if (this.pageState.getLeftItem() != null) {
            this.releaseScreen(this.pageState.getLeftItem());
        }
        if (this.pageState.getRightItem() != null) {
            this.releaseScreen(this.pageState.getRightItem());
        }
        this.pageState.setTransition((Transition)null);
    }

    /**
     * Clears icon and image, then walks depth first into each item's submenu; recursion stops at
     * items with no submenu.
     */
    private void releaseScreen(PopupMenu screen) {
        screen.setIcon((Image)null);
        screen.setImage((Image)null);
        Enumeration children = screen.items();
        while (children.hasMoreElements()) {
            MenuItem child;
            if ((child = (MenuItem)children.nextElement()).getLastItem() != null) {
                this.releaseScreen(child.getLastItem());
            }
        }
    }

    /**
     * Applies the start layer to the soft keys and the main layer to both soft key menus.
     */
    public final void applyLayers() {
        if (this.startLayer != null) {
            SkinLoader.applyStyle(this.startLayer, this.pageState);
            // A first part in the start layer is what turns the bar's frame on; without it the
            // frame setting is left as it was.
            if (this.startLayer.parts[0] != null) {
                this.pageState.setFramed(true);
            }
            this.pageState.setDirty(true);
        }
        if (this.mainLayer != null) {
            // Both menus go through applyLayer, which skips a null one, so a bar with only one
            // menu is fine.
            PopupMenu[] screens = new PopupMenu[]{this.pageState.getLeftItem(), this.pageState.getRightItem()};
            for (int i = 0; i < screens.length; ++i) {
                this.applyLayer(this.mainLayer, screens[i]);
            }
        }
        // With animations off no new transition is set here.
        if (AppState.animations) {
            this.pageState.setTransition(new ScreenTransition());
        }
    }

    private void applyLayer(LayoutData layerData, PopupMenu layerTarget) {
        if (layerTarget == null || layerData == null) {
            return;
        }
        // Width is set to -1 for styling and restored right after, so the style data cannot change
        // the menu's current width.
        int savedWidth = layerTarget.getWidth();
        layerTarget.setWidth(-1);
        int savedType = this.mainLayer.type;
        // When bits 16 to 19 of displayFlags equal 1, the low byte replaces the layer type for
        // this call; for example 0x10003 gives type 3. Every caller passes mainLayer as layerData,
        // so the override reaches the data being applied.
        if ((AppState.displayFlags >> 16 & 15) == 1) {
            this.mainLayer.type = AppState.displayFlags & 255;
        }
        SkinLoader.applyStyle(layerData, layerTarget);
        layerTarget.setWidth(savedWidth);
        // A new border box is added to the menu on each call.
        BorderedImageBox borderFrame = new BorderedImageBox();
        layerTarget.add(borderFrame);
        // With grid spans present, the remaining style entries are split: some set the menu's own
        // colours, padding and alignment, the rest build a derived layout for the border box.
        if (layerData.gridSpans != null) {
            LayoutData result = new LayoutData();
            if (layerData.gridSpans != null && layerData.gridSpans[0] != null) {
                layerTarget.setTextColor(layerData.gridSpans[0][0]);
                if (layerData.gridSpans.length > 1 && layerData.gridSpans[1] != null) {
                    layerTarget.setFocusTextColor(layerData.gridSpans[1][0]);
                    // Masking with 0xFFFFFFFFL stops a negative int from filling the upper half by
                    // sign extension: -1 and 0 pack to 0x00000000FFFFFFFF, not all ones.
                    layerTarget.setFocusColors((long)layerData.gridSpans[1][1] & 0xFFFFFFFFL | ((long)layerData.gridSpans[1][2] & 0xFFFFFFFFL) << 32);
                }
                // Grid spans 2 to 5 become the box's spans 0 to 3, and grid spans 6 and 7 its two
                // grid spans; any that are absent stay unset.
                if (layerData.gridSpans.length > 2) {
                    result.spans[0] = layerData.gridSpans[2];
                }
                if (layerData.gridSpans.length > 3) {
                    result.spans[1] = layerData.gridSpans[3];
                }
                if (layerData.gridSpans.length > 4) {
                    result.spans[2] = layerData.gridSpans[4];
                }
                if (layerData.gridSpans.length > 5) {
                    result.spans[3] = layerData.gridSpans[5];
                }
                result.gridSpans = new int[2][];
                if (layerData.gridSpans.length > 6) {
                    result.gridSpans[0] = layerData.gridSpans[6];
                }
                if (layerData.gridSpans.length > 7) {
                    result.gridSpans[1] = layerData.gridSpans[7];
                }
            }
            if (layerData.spans[1] != null) {
                // Packed the same way as the focus colours: the second value in the low half, the
                // third in the high half.
                layerTarget.setColors((long)layerData.spans[1][1] & 0xFFFFFFFFL | ((long)layerData.spans[1][2] & 0xFFFFFFFFL) << 32);
            }
            if (layerData.altSlots != null && layerData.altSlots[0] != null) {
                // The first alternate slot only gives the menu's border image id; slots 1 to 4
                // move down by one into the box's layout.
                int borderRef = layerData.altSlots[0].getId();
                layerTarget.setBorderImage(borderRef);
                if (layerData.altSlots.length > 1 && layerData.altSlots[1] != null) {
                    result.slots[0] = layerData.altSlots[1];
                }
                result.altSlots = new ImageRef[3];
                if (layerData.altSlots.length > 2 && layerData.altSlots[2] != null) {
                    result.altSlots[0] = layerData.altSlots[2];
                }
                if (layerData.altSlots.length > 3 && layerData.altSlots[3] != null) {
                    result.altSlots[1] = layerData.altSlots[3];
                }
                if (layerData.altSlots.length > 4 && layerData.altSlots[4] != null) {
                    result.altSlots[2] = layerData.altSlots[4];
                }
            }
            if (layerData.margins != null) {
                // The first margin pads the menu itself, and margins 1 to 4 become the box's four
                // margins, so at least five margins are needed here.
                layerTarget.setPadding(layerData.margins[0]);
                result.margins = new int[4];
                for (int i = 0; i < 4; ++i) {
                    result.margins[i] = layerData.margins[i + 1];
                }
            }
            if (layerData.visibility != null) {
                layerTarget.setAlignment(layerData.visibility[0]);
            }
            // The box gets the derived layout as its style before being styled from it, and the
            // menu is hidden only in this grid span branch.
            borderFrame.setStyle(result);
            SkinLoader.applyStyle(result, borderFrame);
            borderFrame.applyStyle();
            layerTarget.setVisible(false);
        }
        // Restores the type that the display flag may have overridden, so the next call starts
        // from the stored value.
        this.mainLayer.type = savedType;
    }

    /**
     * Installs the menu as the left soft key menu and styles it; a null menu clears the left item
     * and skips styling.
     */
    private void presentScreen(PopupMenu screen) {
        this.pageState.setLeftItem(screen);
        this.applyLayer(this.mainLayer, screen);
    }

    public final void setScreen(PopupMenu screen) {
        if (this.menuMode) {
            PopupMenu targetMenuItem;
            MenuItem menuContainer;
            // The current left menu is used if there is one, otherwise the main menu.
            if ((targetMenuItem = this.pageState.getLeftItem()) == null) {
                targetMenuItem = Menus.getMenu("MAIN");
            }
            menuContainer = targetMenuItem.getItem(1);
            // A screen with zero or one item is never nested; for a screen of size 1 the entry is
            // removed, emptied and disabled instead.
            if (screen != null && screen.size() > 1) {
                // Only position 1 is checked before inserting, which is where resetScreens also
                // puts the entry.
                if (menuContainer != this.menuItem) {
                    targetMenuItem.insert(this.menuItem, 1);
                }
                this.menuItem.setLabel(screen.getTitle());
                // a relayout's new root takes over the screen from the old root's menu item
                if (screen.getOwner() != this.menuItem) {
                    screen.attachTo(null);
                }
                this.menuItem.addItem(screen);
                this.menuItem.setEnabled(true);
                targetMenuItem.setDirty(true);
            } else {
                if (targetMenuItem.remove(this.menuItem)) {
                    targetMenuItem.setDirty(true);
                }
                this.menuItem.addItem(null);
                this.menuItem.setEnabled(false);
            }
        } else {
            this.presentScreen(screen);
        }
    }

    /**
     * Same as presentScreen but for the right soft key menu.
     */
    public final void setOverlayScreen(PopupMenu screen) {
        this.pageState.setRightItem(screen);
        this.applyLayer(this.mainLayer, screen);
    }

    /**
     * Dismisses the current overlay only when it is an option dialog, then every queued dialog,
     * and empties the queue.
     */
    protected final void clearPopups() {
        if (this.getOverlay() instanceof OptionDialog) {
            ((OptionDialog)this.getOverlay()).dismiss();
            this.setOverlay(null);
        }
        if (this.popups != null && this.popups.size() > 0) {
            Enumeration enumeration = this.popups.elements();
            while (enumeration.hasMoreElements()) {
                Object object;
                if ((object = enumeration.nextElement()) instanceof OptionDialog) {
                    ((OptionDialog)object).dismiss();
                }
            }
            this.popups.removeAllElements();
        }
    }

    public final void showPopup(OptionDialog component, boolean animate) {
        // Showing the current overlay again does nothing, not even restyling.
        if (component == this.getOverlay()) {
            return;
        }
        // Limits the popup to four fifths of the width and half the height; a 240 by 320 screen
        // allows 192 by 160.
        component.setMaxSize(this.getWidth() / 5 << 2, this.getHeight() >> 1);
        SkinLoader.applyStyle(this.popupLayer, component);
        component.setStyle(this.popupLayer);
        component.applyStyle();
        int x = component.getX();
        int y = component.getY();
        // A coordinate at or beyond minus the popup's own size counts as unset and is centred; a
        // 192 pixel popup on a 240 pixel screen gets x = 24.
        if (x <= -component.getWidth()) {
            x = this.getWidth() - component.getWidth() >> 1;
        }
        if (y <= -component.getHeight()) {
            y = this.getHeight() - component.getHeight() >> 1;
        }
        component.setPosition(x, y);
        // Called before the overlay decision, so a queued popup is told it is shown as well.
        component.onShow(this);
        if (this.getOverlay() == null) {
            // Animates only when asked and when this root is the displayable currently shown by
            // the app.
            if (animate && App.getInstance().getCurrent() == this) {
                Transition transition = new ScreenTransition();
                int screenX = this.getScreenX();
                int screenY = this.getScreenY();
                int popupX = component.getScreenX();
                int popupY = component.getScreenY();
                int startY;
                // Slide in from the screen edge nearest to the popup.
                if (popupY + component.getHeight() > screenY + (this.getHeight() >> 1)) {
                    startY = screenY + this.getHeight();
                } else {
                    startY = screenY - component.getHeight();
                }
                transition.setBase(this);
                Transition.animate(transition, this, screenY, screenX, screenY, component, popupX, startY, popupX, popupY, 0, Math.abs(popupY - startY) >> 2);
            }
            this.setOverlay(component);
            component.setVisible(true);
            this.repaint();
            return;
        }
        // A second popup is queued once; contains keeps a repeated show from queuing the same
        // dialog twice.
        if (this.getOverlay() != component) {
            synchronized (this.popups) {
                if (!this.popups.contains(component)) {
                    this.popups.addElement(component);
                }
            }
        }
    }

    public final void hidePopup(OptionDialog component, boolean animate) {
        // Hiding the overlay promotes the oldest queued popup to be the new overlay; hiding a
        // queued one only takes it out of the queue.
        if (this.getOverlay() == component) {
            if (this.getOverlay() instanceof OptionDialog) {
                OptionDialog current = (OptionDialog)this.getOverlay();
                if (animate && App.getInstance().getCurrent() == this) {
                    Transition transition = new ScreenTransition();
                    int screenX = this.getScreenX();
                    int screenY = this.getScreenY();
                    int popupX = current.getScreenX();
                    int popupY = current.getScreenY();
                    int endY;
                    // Slide out towards the screen edge nearest to the popup.
                    if (popupY > screenY + (this.getHeight() >> 1)) {
                        endY = screenY + this.getHeight();
                    } else {
                        endY = screenY - current.getHeight();
                    }
                    transition.setSource(current);
                    current.setImage((Image)null);
                    Transition.animate(transition, this, screenY, screenX, screenY, current, popupX, popupY, popupX, endY, 0, Math.abs(endY - popupY) >> 2);
                }
                current.setVisible(false);
                current.dismiss();
                synchronized (this.popups) {
                    if (this.popups.size() > 0) {
                        this.setOverlay((OptionDialog)this.popups.elementAt(0));
                        this.popups.removeElementAt(0);
                    } else {
                        this.setOverlay(null);
                    }
                }
                this.repaint();
            }
            return;
        }
        synchronized (this.popups) {
            // Removing a dialog that is not queued changes nothing in the queue but still hides
            // and dismisses it.
            component.setVisible(false);
            component.dismiss();
            this.popups.removeElement(component);
        }
    }

    public final void resetScreens() {
        PopupMenu oldLeft = null;
        PopupMenu oldRight = null;
        SoftKeyBar oldPageState = null;
        if (this.pageState != null) {
            oldPageState = this.pageState;
            oldLeft = oldPageState.getLeftItem();
            oldRight = oldPageState.getRightItem();
            this.pageState = null;
        }
        this.pageState = new SoftKeyBar();
        // The two soft key labels come from fixed entries of the string table.
        this.pageState.setLabels(new String[]{Strings.items[2], Strings.items[3]});
        // In menu mode the left menu is always the main menu, with the nested entry restored only
        // if it was enabled; the old right menu is kept, or the exit menu is used when there was
        // none.
        if (this.menuMode) {
            PopupMenu mainMenu = Menus.getMenu("MAIN");
            if (this.menuItem.isEnabled()) {
                mainMenu.insert(this.menuItem, 1);
            }
            mainMenu.setListener(AppController.getInstance());
            this.presentScreen(mainMenu);
            if (oldRight == null) {
                this.setOverlayScreen(Menus.getMenu("EXIT"));
            } else {
                this.setOverlayScreen(oldRight);
            }
        } else {
            // Outside menu mode the old left menu is carried over and the right menu is always the
            // return menu.
            this.presentScreen(oldLeft);
            this.setOverlayScreen(Menus.getMenu("RETN"));
        }
        if (oldPageState != null) {
            // Only the selected index survives from the old bar; its menus have already been
            // restyled through presentScreen and setOverlayScreen.
            this.pageState.setSelectedIndex(oldPageState.getSelectedIndex());
        }
        this.pageState.setListener(AppController.getInstance());
        this.setSoftKeys(this.pageState);
    }

    public final void onEvent(String s, Object object) {
        // Any component passed with an event gets this root as its listener before the base class
        // handles the event.
        if (object instanceof Component) {
            ((Component)object).setListener(this);
        }
        super.onEvent(s, object);
    }

    public final void handleEvent(ColorBuffer ev) {
        // Only these three event types reach the controller's touch handler; others are ignored
        // here.
        if (ev.getType() == 5 || ev.getType() == 3 || ev.getType() == 4) {
            AppController.getInstance().handleTouch(ev);
        }
    }

    public final void onActivate() {
        TTPod.refreshLights();
        super.onActivate();
    }

    /**
     * Pending scripts keep the answer true even when the base class has nothing pending.
     */
    protected final boolean hasPendingStates() {
        if (this.pendingStates != null && this.pendingStates.size() > 0) {
            return true;
        }
        return super.hasPendingStates();
    }

    /**
     * Script layout: state[0] indexes the current instruction, state[1] to state[4] are scratch,
     * and instructions start at index 5; each call runs at most one instruction per script.
     */
    protected final void updateStates() {
        this.dirty = false;
        boolean finished = true;
        Hashtable states;
        // The map is read into a local, so a map swapped in by loadStates during this pass is left
        // for the next call.
        if ((states = this.pendingStates) != null && states.size() > 0) {
            Enumeration keys = states.keys();
            while (keys.hasMoreElements()) {
                Object key;
                Object target;
                Object value;
                // Entries whose name does not resolve to a component, or whose value is not an
                // int[], are skipped and do not keep the map alive.
                if ((key = keys.nextElement()) instanceof String && (target = this.lookup((String)key)) instanceof Component
                        && (value = states.get(key)) instanceof int[]) {
                    Component widget = (Component)target;
                    int[] state = (int[])value;
                    boolean running = false;
                    // state[0] points at the current instruction, state[1..4] hold its working values.
                    step:
                    if (state != null && widget != null && state[0] >= 0 && state.length > 5) {
                        // A pointer below 5, for example a fresh 0, starts at the first
                        // instruction.
                        if (state[0] < 5) {
                            state[0] = 5;
                        }
                        if (state[0] < state.length) {
                            boolean needsRepaint = true;
                            boolean reset = true;
                            switch (state[state[0]]) {
                                case 1:
                                    // show, optionally at a position
                                    if (state[state[0] + 1] != Integer.MAX_VALUE && state[state[0] + 2] != Integer.MAX_VALUE) {
                                        widget.setPosition(state[state[0] + 1], state[state[0] + 2]);
                                    }
                                    widget.setVisible(true);
                                    state[0] += 3;
                                    break;
                                case 2:
                                    // hide
                                    widget.setVisible(false);
                                    state[0]++;
                                    break;
                                case 3:
                                    // move to a position in steps
                                    reset = false;
                                    if (state[3] != 0) {
                                        // Time is masked to 31 bits to fit a non-negative int and
                                        // compared with the stored start time.
                                        if ((int)(System.currentTimeMillis() & 0x7fffffffL) - state[4]
                                                >= state[state[0] + 4]) {
                                            boolean movedX = true;
                                            boolean movedY = true;
                                            int targetX = state[state[0] + 1];
                                            // Each axis moves one step toward its target and is
                                            // clamped there; moving x from 0 to 10 with step 4
                                            // gives 4, 8, 10, and the call after that finds both
                                            // axes done.
                                            if (state[1] > targetX) {
                                                state[1] -= state[3];
                                                if (state[1] < targetX) {
                                                    state[1] = targetX;
                                                }
                                            } else if (state[1] < targetX) {
                                                state[1] += state[3];
                                                if (state[1] > targetX) {
                                                    state[1] = targetX;
                                                }
                                            } else {
                                                movedX = false;
                                            }
                                            int targetY = state[state[0] + 2];
                                            if (state[2] > targetY) {
                                                state[2] -= state[3];
                                                if (state[2] < targetY) {
                                                    state[2] = targetY;
                                                }
                                            } else if (state[2] < targetY) {
                                                state[2] += state[3];
                                                if (state[2] > targetY) {
                                                    state[2] = targetY;
                                                }
                                            } else {
                                                movedY = false;
                                            }
                                            // With both axes already at the target the scratch is
                                            // cleared and the pointer moves on without a repaint.
                                            if (!movedX && !movedY) {
                                                state[3] = 0;
                                                state[2] = 0;
                                                state[1] = 0;
                                                state[0] += 5;
                                                reset = true;
                                                needsRepaint = false;
                                                break;
                                            }
                                            state[4] = (int)(System.currentTimeMillis() & 0x7fffffffL);
                                            widget.setPosition(state[1], state[2]);
                                            break;
                                        }
                                        needsRepaint = false;
                                        break;
                                    }
                                    // A hidden widget jumps straight to the target, since no step
                                    // would be seen.
                                    if (!widget.isVisible()) {
                                        widget.setPosition(state[state[0] + 1], state[state[0] + 2]);
                                        state[0] += 5;
                                        reset = true;
                                        break;
                                    }
                                    // First call of a move: records the current position, a step
                                    // of at least 1 and the start time, without moving yet.
                                    state[1] = widget.getX();
                                    state[2] = widget.getY();
                                    state[3] = state[state[0] + 3];
                                    if (state[3] <= 0) {
                                        state[3] = 1;
                                    }
                                    state[4] = (int)(System.currentTimeMillis() & 0x7fffffffL);
                                    break;
                                case 4:
                                    // wait
                                    reset = false;
                                    needsRepaint = false;
                                    if (state[2] > 0) {
                                        if ((int)(System.currentTimeMillis() & 0x7fffffffL) - state[1] > state[2]) {
                                            state[0] += 2;
                                            reset = true;
                                        }
                                        break;
                                    }
                                    state[1] = (int)(System.currentTimeMillis() & 0x7fffffffL);
                                    state[2] = state[state[0] + 1];
                                    if (state[2] <= 0) {
                                        state[0] += 2;
                                        reset = true;
                                    }
                                    break;
                                case 16:
                                    // wait, or pause until the states are loaded again
                                    reset = false;
                                    needsRepaint = false;
                                    if (state[2] > 0) {
                                        if ((int)(System.currentTimeMillis() & 0x7fffffffL) - state[1] > state[2]) {
                                            state[0] += 2;
                                            reset = true;
                                        }
                                        break;
                                    }
                                    // With a positive duration this waits like the wait above;
                                    // otherwise the pointer past the instruction is stored
                                    // negated, for example 12 becomes -14, and the script stops
                                    // until loadStates runs again.
                                    state[2] = state[state[0] + 1];
                                    if (state[2] > 0) {
                                        state[1] = (int)(System.currentTimeMillis() & 0x7fffffffL);
                                        if (state[2] <= 0) {
                                            state[0] += 2;
                                            reset = true;
                                        }
                                        break;
                                    }
                                    state[0] = -(state[0] + 2);
                                    // Leaving the block this way does not count as running, so a
                                    // paused script lets the map be dropped.
                                    break step;
                                case 256:
                                    // jump
                                    needsRepaint = false;
                                    // The jump operand counts from the first instruction: 0
                                    // restarts the script at index 5.
                                    state[0] = state[state[0] + 1] + 5;
                                    break;
                                case 65535:
                                    // end
                                    state[0] = state.length;
                                    break step;
                                default:
                                    break;
                            }
                            // Waits and moves keep their scratch while in progress and clear it
                            // only when they finish.
                            if (reset) {
                                for (int i = 1; i < 5; i++) {
                                    state[i] = 0;
                                }
                            }
                            if (needsRepaint) {
                                this.dirty = needsRepaint;
                            }
                            running = true;
                        }
                    }
                    if (running) {
                        finished = false;
                    }
                }
            }
            // The map is dropped only if no script ran an instruction and loadStates has not
            // replaced it during the pass.
            if (finished && this.pendingStates == states) {
                this.pendingStates = null;
            }
        }
        super.updateStates();
        // Repaints after the base class has updated, once for the whole pass.
        if (this.dirty) {
            this.repaint();
        }
    }

    /**
     * Reads a table of scripts by name and merges it into the pending map; a name that does not
     * give a Hashtable changes nothing.
     */
    public final synchronized void loadStates(String string) {
        Object object;
        if ((object = this.lookup(string)) instanceof Hashtable) {
            Hashtable hashtable = this.pendingStates;
            // While the merge runs the field is null, so updateStates on another thread finds no
            // scripts instead of a map that is being changed.
            this.pendingStates = null;
            if (hashtable == null) {
                hashtable = new Hashtable();
            }
            // Entries already pending stay, and a name already present is replaced; the stored
            // arrays are the table's own, so progress is kept in them across loads.
            Enumeration keys = ((Hashtable)object).keys();
            int now = (int)(System.currentTimeMillis() & 0x7fffffffL);
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value;
                if ((value = ((Hashtable)object).get(key)) instanceof int[]) {
                    int[] state;
                    if ((state = (int[])value).length > 5) {
                        // A script standing on a pause-or-wait instruction past the start restarts
                        // its timer from now; scripts elsewhere in the middle continue from where
                        // they are.
                        if (state[0] > 5 && state[0] < state.length) {
                            if (state[state[0]] == 16) {
                                state[1] = now;
                            }
                        } else if (state[0] >= 0) {
                            for (int i = 1; i < 5; ++i) {
                                state[i] = 0;
                            }
                            state[0] = 5;
                        } else {
                            // resume a state paused by a wait instruction
                            state[0] = -state[0];
                        }
                    }
                    // Arrays of five words or fewer are still stored, but updateStates never runs
                    // them.
                    hashtable.put(key, value);
                }
            }
            this.pendingStates = hashtable;
        }
    }
}
