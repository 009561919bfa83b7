/*
 * Draws one vertical slider per band of the static equalizer control and turns key presses into
 * changes on that control. Until some other code sets equalizer, painting and every key handler
 * return at once. Styling fills the images, their areas and the colours read by paint; release
 * drops the images again, so applyStyle has to run before they are drawn. Each band, level or
 * preset change ends in keepLevels, which copies the control's current levels into shared state,
 * and then in refresh. A colour whose top byte is 0xFF is never painted.
 */
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Image;

/**
 * The equalizer panel widget ("Equalizer"): one vertical slider per band of the global
 * equalizer, SlideWidth pixels wide, each in an equal column. The handle sits at the band level.
 * The menu entry presets[80] (Fire on the Equalizer panel) gives the widget the key focus or takes
 * it back. While it has the focus, left and right choose a band (drawn over SlideSelectBackground),
 * up and down change its level, '*' and '#' step through the device presets, and Fire or Clear
 * leave. The levels in effect are kept in AppState.equalizerBands[0].
 */
public final class EqualizerWidget extends Component implements Themed, WidgetListener {
    public static EqualizerControl equalizer;

    private LayoutData style;
    /**
     * Kept at least 1 by applyStyle and narrowed to the column width when painting.
     */
    private int slideWidth = 10;
    private int backColor = 0xFFFFFF, borderColor = 0xFFFFFFFF, slideColor = 0xFF000000,
            handleColor = 0xFF000000, selectColor = 0xFFFFFF;
    private Image selectImage, backImage, slideImage, handleImage;
    private LayoutPart selectArea, backArea, slideArea, handleArea;
    /**
     * Index of the chosen band. Left and right wrap it modulo the band count, and it is clamped
     * before a level change, so a band count that has shrunk cannot push it out of range.
     */
    private int band = 0;

    public EqualizerWidget(String id) {
        setName(id);
    }

    /**
     * Sets the bands to these levels; missing ones to 0.
     */
    public static void applyPreset(int[] levels) {
        if (equalizer != null && levels != null) {
            for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                // Levels past the band count are ignored; the control takes the level first and
                // the band second.
                equalizer.setBandLevel(i < levels.length ? levels[i] : 0, i);
            }
        }
    }

    public final LayoutData getStyle() {
        return style;
    }

    public final void setStyle(LayoutData style) {
        this.style = style;
    }

    public final void applyStyle() {
        // Slots are cleared first so a slot missing from the new style draws nothing. Slide width
        // and colours keep their earlier values when the style leaves them out.
        selectImage = backImage = slideImage = handleImage = null;
        selectArea = backArea = slideArea = handleArea = null;
        if (style != null) {
            if (style.margins != null) {
                slideWidth = Math.max(style.margins[0], 1);
            }
            if (style.altSlots != null) {
                if (style.altSlots[0] != null) {
                    selectImage = style.altSlots[0].getImage();
                    selectArea = style.altSlots[0].getRect();
                }
                if (style.altSlots[1] != null) {
                    backImage = style.altSlots[1].getImage();
                    backArea = style.altSlots[1].getRect();
                }
                if (style.altSlots[2] != null) {
                    slideImage = style.altSlots[2].getImage();
                    slideArea = style.altSlots[2].getRect();
                }
                if (style.altSlots[3] != null) {
                    handleImage = style.altSlots[3].getImage();
                    handleArea = style.altSlots[3].getRect();
                }
            }
            if (style.gridSpans != null) {
                // Five rows are read, one colour from each: back, border, slide, handle, select.
                backColor = style.gridSpans[0][0];
                borderColor = style.gridSpans[1][0];
                slideColor = style.gridSpans[2][0];
                handleColor = style.gridSpans[3][0];
                selectColor = style.gridSpans[4][0];
            }
        }
    }

    public final void release() {
        setImage((Image) null);
        selectImage = backImage = slideImage = handleImage = null;
    }

    /**
     * presets[80] gives the widget the focus of its panel, or takes it back.
     */
    public final void handleEvent(ColorBuffer event) {
        Dialog d;
        if (event.getOwner() == Menus.presets[80] && (d = getDialog()) != null) {
            // Toggles the focus: if this widget holds it, it goes to null, otherwise this widget
            // takes it.
            d.setFocused(d.getFocused() == this ? null : this);
            refresh();
        }
    }

    public final void onKeyPressed(int key) {
        if (key == 42 || key == 35) {
            // '#' (35) steps forward and '*' (42) steps back.
            stepPreset(key == 35);
        } else {
            onKeyRepeated(key);
        }
    }

    public final void onKeyRepeated(int key) {
        int n;
        if (equalizer == null || (n = equalizer.getNumberOfBands()) <= 0) {
            return;
        }
        if (key == -203) {
            // Wraps around, for example band 0 of 5 gives (0 + 4) % 5 = 4.
            band = (band + n - 1) % n;
        } else if (key == -204) {
            band = (band + 1) % n;
        } else if (key == -201 || key == -202) {
            int min = equalizer.getMinBandLevel(), max = equalizer.getMaxBandLevel();
            // One press moves a twenty-fourth of the range, at least 1. For a range of -1200 to
            // 1200 that is 100, and the result is clamped into the range.
            int step = Math.max((max - min) / 24, 1);
            band = Math.min(band, n - 1);
            int level = equalizer.getBandLevel(band) + (key == -201 ? step : -step);
            equalizer.setBandLevel(Math.max(min, Math.min(max, level)), band);
            // the hand-set levels are now the ones in effect
            AppState.equalizerPreset = 0;
            keepLevels();
        } else {
            return;
        }
        refresh();
    }

    public final void onKeyReleased(int key) {
        if (key == -205 || key == -8) {
            // Sends the same event the menu entry sends. Keys reach this widget only while it has
            // the focus, so the toggle gives the focus back.
            handleEvent(new ColorBuffer(Menus.presets[80]));
        }
    }

    /**
     * The next or previous device preset; its name is shown as a hint.
     */
    private void stepPreset(boolean next) {
        String[] names = Menus.presetNames;
        if (equalizer == null || names == null || names.length == 0) {
            return;
        }
        // The stored preset counts from 1, and 0 or any out-of-range value counts as none. With
        // none, forward lands on the first name and back lands on the last. For example, with 3
        // names and preset 3, forward gives (2 + 1) % 3 = 0, stored as 1.
        int index = AppState.equalizerPreset > 0 && AppState.equalizerPreset <= names.length
                ? AppState.equalizerPreset - 1 : (next ? -1 : 0);
        index = (index + (next ? 1 : names.length - 1)) % names.length;
        equalizer.setPreset(names[index]);
        AppState.equalizerPreset = index + 1;
        keepLevels();
        AppController.getInstance().showHint(names[index]);
        refresh();
    }

    private static void keepLevels() {
        // Reads the levels back from the control, so the stored values are the ones it actually
        // took after its own clamping. Callers have already checked that equalizer is not null.
        int n = equalizer.getNumberOfBands();
        int[] levels = new int[n];
        for (int i = 0; i < n; i++) {
            levels[i] = equalizer.getBandLevel(i);
        }
        AppState.equalizerBands[0] = levels;
    }

    protected final void paint(GraphicsPainter g) {
        super.paint(g);
        int n;
        if (equalizer == null || (n = equalizer.getNumberOfBands()) <= 0) {
            return;
        }
        // Integer division leaves any spare pixels unused at the right. When there are fewer
        // pixels than bands, nothing is drawn.
        int w = getWidth(), h = getHeight(), cell = w / n;
        if (cell <= 0) {
            return;
        }
        int sw = Math.min(slideWidth, cell);
        int hh = handleImage != null ? (handleArea != null ? handleArea.getHeight() : handleImage.getHeight())
                : Math.max(sw >> 1, 3);
        // Half a handle is kept free at each end of the track, so a handle at the minimum or
        // maximum still fits inside the widget.
        int top = hh >> 1, track = h - hh;
        int min = equalizer.getMinBandLevel(), range = Math.max(equalizer.getMaxBandLevel() - min, 1);
        for (int i = 0; i < n; i++) {
            int cx = i * cell, x = cx + ((cell - sw) >> 1);
            // The chosen band is marked only while isHighlighted() is true.
            if (i == band && isHighlighted()) {
                if (selectImage != null) {
                    drawCentred(g, selectImage, selectArea, cx + (cell >> 1), h >> 1);
                } else if ((selectColor >>> 24) != 0xFF) {
                    g.setColor(selectColor);
                    g.fillRect(cx, 0, cell, h);
                }
            }
            if (backImage != null) {
                drawCentred(g, backImage, backArea, cx + (cell >> 1), h >> 1);
            } else {
                if ((borderColor >>> 24) != 0xFF) {
                    g.setColor(borderColor);
                    g.fillRect(x - 1, top - 1, sw + 2, track + 2);
                }
                if ((backColor >>> 24) != 0xFF) {
                    g.setColor(backColor);
                    g.fillRect(x, top, sw, track);
                }
            }
            // Maps the level onto the track: the minimum sits at the bottom and the maximum at
            // top. With h 100, hh 10, range -1200 to 1200 and level 0: top 5, track 90, y = 95 -
            // 1200 * 90 / 2400 = 50. A range of at least 1 keeps the division safe.
            int y = top + track - (equalizer.getBandLevel(i) - min) * track / range;
            if (slideImage != null) {
                int sx = 0, sy = 0, iw = slideImage.getWidth(), ih = slideImage.getHeight();
                if (slideArea != null) {
                    sx = slideArea.getX();
                    sy = slideArea.getY();
                    iw = slideArea.getWidth();
                    ih = slideArea.getHeight();
                }
                // the lit slide, laid like the track, shows from the level down
                int iy = (h - ih) >> 1;
                // The slide image is centred vertically in the widget, so rows above the level are
                // skipped. When the level lies below the whole image, nothing of it is drawn.
                int from = Math.max(y - iy, 0);
                if (from < ih) {
                    g.drawImageRegion(slideImage, sx, sy + from, iw, ih - from, 0,
                            cx + ((cell - iw) >> 1), iy + from, 0);
                }
            } else if ((slideColor >>> 24) != 0xFF) {
                g.setColor(slideColor);
                // Fills from the level down to the bottom of the track.
                g.fillRect(x, y, sw, top + track - y);
            }
            if (handleImage != null) {
                drawCentred(g, handleImage, handleArea, cx + (cell >> 1), y);
            } else if ((handleColor >>> 24) != 0xFF) {
                g.setColor(handleColor);
                // The handle is centred on the level and juts out one pixel on each side of the
                // track.
                g.fillRect(x - 1, y - top, sw + 2, hh);
            }
        }
    }

    private static void drawCentred(GraphicsPainter g, Image img, LayoutPart area, int cx, int cy) {
        // Centres either the area or the whole image on the given point by subtracting half of its
        // width and height.
        if (area != null) {
            g.drawImageRegion(img, area.getX(), area.getY(), area.getWidth(), area.getHeight(), 0,
                    cx - (area.getWidth() >> 1), cy - (area.getHeight() >> 1), 0);
        } else {
            g.drawImage(img, cx - (img.getWidth() >> 1), cy - (img.getHeight() >> 1), 0);
        }
    }
}
