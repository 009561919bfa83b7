import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * A spectrum-like analyzer ("Analyzer"): SlideNum bars SlideWidth pixels wide, spread evenly over
 * the width. The program has no access to the decoded sound, so advance() makes the next levels
 * itself, higher on the low bands. Style 0 grows the bars from the bottom, 1 from the middle both
 * ways. A FadeSize above 0 adds a peak mark of that height that falls slowly.
 * SlideBackground is drawn behind every bar, SlideForeground as the lit part (an image is cut to
 * the bar, a colour pair makes a vertical gradient) and SlideFade as the peak mark.
 * Turned off (setActive(false)) it draws only its background.
 */
public final class AnalyzerWidget extends Component implements Themed {
    /**
     * Levels and peaks run 0..MAX, and paint scales them to the height: 500 on a 40-pixel widget
     * is a 20-pixel bar.
     */
    private static final int MAX = 1000;
    // the last levels are "live" for this long; after that the idle fall may start
    private static final long LIVE_MS = 300L;

    private LayoutData style;
    private int count = 18;
    private int barWidth = 5;
    private int mode = 0;
    private int fadeSize = 0;
    private int backColor = 0xFF000000;
    private int foreColor = 0xFFFFFF, foreColor2 = 0xFFFFFF;
    private int fadeColor = 0xFFFFFF;
    private Image backImage, foreImage, fadeImage;
    private LayoutPart backArea, foreArea, fadeArea;
    private Image gradient;
    /**
     * Both arrays always hold count entries; applyStyle and setActive(false) make new ones, so the
     * bars start empty.
     */
    private int[] levels = new int[count];
    private int[] peaks = new int[count];
    private final Random random = new Random();
    private boolean playing;
    private long lastAdvance;

    public AnalyzerWidget(String id) {
        setName(id);
        setActive(true);
    }

    public final LayoutData getStyle() {
        return style;
    }

    public final void setStyle(LayoutData style) {
        this.style = style;
    }

    public final void applyStyle() {
        backImage = foreImage = fadeImage = null;
        backArea = foreArea = fadeArea = null;
        gradient = null;
        if (style != null) {
            if (style.margins != null) {
                // count and barWidth are kept at 1 or more, so paint's w / count never divides by
                // zero.
                count = Math.max(style.margins[0], 1);
                barWidth = Math.max(style.margins[1], 1);
                mode = style.margins[2];
                fadeSize = style.margins[3];
            }
            if (style.gridSpans != null) {
                // Row 0 is the background, row 1 the gradient's two ends, row 2 the peak mark.
                // paint skips a colour whose top byte is 0xFF, so the default backColor fills
                // nothing.
                backColor = style.gridSpans[0][0];
                foreColor = style.gridSpans[1][0];
                foreColor2 = style.gridSpans[1][1];
                fadeColor = style.gridSpans[2][0];
            }
            if (style.altSlots != null) {
                if (style.altSlots[0] != null) {
                    backImage = style.altSlots[0].getImage();
                    backArea = style.altSlots[0].getRect();
                }
                if (style.altSlots[1] != null) {
                    foreImage = style.altSlots[1].getImage();
                    foreArea = style.altSlots[1].getRect();
                }
                if (style.altSlots[2] != null) {
                    fadeImage = style.altSlots[2].getImage();
                    fadeArea = style.altSlots[2].getRect();
                }
            }
        }
        levels = new int[count];
        peaks = new int[count];
    }

    public final void release() {
        setImage((Image) null);
        backImage = foreImage = fadeImage = gradient = null;
    }

    public final void setActive(boolean active) {
        super.setActive(active);
        if (!active) {
            levels = new int[count];
            peaks = new int[count];
            playing = false;
        }
    }

    /**
     * The next levels while music plays.
     */
    public final void advance() {
        if (!isActive()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // louder low bands: the ceiling falls from MAX to a third of it across the bars
            int ceiling = MAX - (MAX * 2 / 3) * i / count;
            // >>> 1 clears the sign bit, so the remainder falls in 0..ceiling.
            int target = (random.nextInt() >>> 1) % (ceiling + 1);
            // Averaging with the last level halves each jump: 400 and a target of 800 give 600.
            levels[i] = (levels[i] + target) >> 1;
        }
        // Only the peaks fall here; a peak never drops below its bar's new level.
        fall(false);
        playing = true;
        lastAdvance = System.currentTimeMillis();
    }

    /**
     * Lowers the peaks, and with bars also the levels, by one step.
     */
    private void fall(boolean bars) {
        for (int i = 0; i < count; i++) {
            if (bars) {
                // A bar loses MAX / 12 = 83 a step, so a full bar is down in 13 steps; a peak
                // loses 25, about 40 steps.
                levels[i] = Math.max(levels[i] - MAX / 12, 0);
            }
            peaks[i] = Math.max(Math.max(peaks[i] - MAX / 40, levels[i]), 0);
        }
    }

    /**
     * True while the bars move: after advance() or start(), until stop() has let them down.
     */
    public final boolean isPlaying() {
        return playing;
    }

    /**
     * True while the levels from advance() are still live, so the idle fall must wait.
     */
    public final boolean isLive() {
        // lastAdvance starts at 0, so this is false before the first advance().
        return System.currentTimeMillis() - lastAdvance < LIVE_MS;
    }

    /**
     * One step of the idle fall; the bars count as moving while any is up.
     */
    public final void start() {
        fall(true);
        // An inactive widget never counts as playing.
        playing = isActive() && isUp();
    }

    /**
     * One step of the idle fall; the bars stop moving.
     */
    public final void stop() {
        fall(true);
        playing = false;
    }

    private boolean isUp() {
        for (int i = 0; i < count; i++) {
            if (levels[i] > 0 || peaks[i] > 0) {
                return true;
            }
        }
        return false;
    }

    protected final void paint(GraphicsPainter g) {
        super.paint(g);
        if (!isActive()) {
            return;
        }
        int w = getWidth(), h = getHeight();
        // Every bar gets an equal cell and the remainder stays empty at the right: width 100 with
        // 18 bars gives 5-pixel cells and 10 unused pixels.
        int cell = w / count;
        if (cell <= 0 || h <= 0) {
            return;
        }
        int bw = Math.min(barWidth, cell);
        // The gradient is full height and cached per size, so each bar shows the part of it at its
        // own rows; it is made only without a foreground image and with a drawn colour.
        if (foreImage == null && (foreColor >>> 24) != 0xFF
                && (gradient == null || gradient.getHeight() != h || gradient.getWidth() != bw)) {
            gradient = ColorBuffer.createGradientImage(bw, h, foreColor, foreColor2, 1);
        }
        for (int i = 0; i < count; i++) {
            // The bar is centred in its cell.
            int x = i * cell + ((cell - bw) >> 1);
            if (backImage != null) {
                drawColumn(g, backImage, backArea, x, bw, 0, h);
            } else if ((backColor >>> 24) != 0xFF) {
                g.setColor(backColor);
                g.fillRect(x, 0, bw, h);
            }
            int lh = levels[i] * h / MAX;
            // Mode 1 centres the bar vertically, otherwise it stands on the bottom.
            int top = mode == 1 ? (h - lh) >> 1 : h - lh;
            if (lh > 0) {
                if (foreImage != null) {
                    drawColumn(g, foreImage, foreArea, x, bw, top, lh);
                } else if (gradient != null) {
                    g.drawImageRegion(gradient, 0, top, bw, lh, 0, x, top, 0);
                }
            }
            if (fadeSize > 0 && peaks[i] > 0) {
                int ph = peaks[i] * h / MAX;
                // The clamp keeps the peak mark inside the widget's top.
                int py = Math.max(mode == 1 ? (h - ph) >> 1 : h - ph, 0);
                if (fadeImage != null) {
                    drawColumn(g, fadeImage, fadeArea, x, bw, py, Math.min(fadeSize, h - py));
                } else if ((fadeColor >>> 24) != 0xFF) {
                    g.setColor(fadeColor);
                    g.fillRect(x, py, bw, Math.min(fadeSize, h - py));
                    if (mode == 1) {
                        // In mode 1 a second mark mirrors the first, ending at h - py below the
                        // centre.
                        g.fillRect(x, Math.max(h - py - fadeSize, 0), bw, Math.min(fadeSize, h - py));
                    }
                }
            }
        }
    }

    /**
     * Draws rows top..top+height of column x of an image laid over the whole widget.
     */
    private void drawColumn(GraphicsPainter g, Image img, LayoutPart area, int x, int width, int top, int height) {
        // The image (or its area) lies over the widget from its top-left corner, so a bar shows
        // the pixels at its own place; whatever lies beyond the image is not drawn.
        int sx = 0, sy = 0, iw = img.getWidth(), ih = img.getHeight();
        if (area != null) {
            sx = area.getX();
            sy = area.getY();
            iw = area.getWidth();
            ih = area.getHeight();
        }
        if (x >= iw || top >= ih) {
            return;
        }
        width = Math.min(width, iw - x);
        height = Math.min(height, ih - top);
        if (width > 0 && height > 0) {
            g.drawImageRegion(img, sx + x, sy + top, width, height, 0, x, top, 0);
        }
    }
}
