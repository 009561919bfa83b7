import javax.microedition.lcdui.Image;

/**
 * A skin text field ("Text"): one line in the item's font and foreground colour, with an optional
 * FontShadow colour, aligned by Align (0 left, 1 centre, 2 right) and by setAnchorY (0 top,
 * 1 centre, 2 bottom). With a DigitalBitmap the text is drawn from that strip, which holds equal
 * glyphs for the characters of DIGITS; other characters leave a glyph-wide gap.
 * A line wider than the field scrolls when ScrollMode is not 0: it waits ScrollStartDelay ms,
 * moves ScrollStep pixels every ScrollDelay ms until its end shows, and waits again before it
 * starts over. Lines set with setLines are shown in turn after the text, each for one such pass.
 * The widget may show an image instead (the Cover), as its background image.
 */
public final class TextWidget extends Component implements Themed {
    /**
     * A glyph's position in DIGITS is its slot in the strip.
     */
    private static final String DIGITS = "0123456789:-/";

    private LayoutData style;
    private String text;
    private String[] lines;
    // -1 shows text, otherwise lines[shown]
    private int shown = -1;
    private int scrollMode = 0;
    private int scrollDelay = 30;
    private int scrollStep = 1;
    private int align = 0;
    private int startDelay = 2000;
    private int anchorY = 0;
    /**
     * An alpha byte of FF means no shadow, which is the default.
     */
    private int shadowColor = 0xFF000000;
    private Image digits;
    private LayoutPart digitArea;
    private int glyphWidth;
    // the time the shown line came up, whether a full pass was made since setText, and what was
    // drawn last
    private long shownAt = System.currentTimeMillis();
    private boolean passed = false;
    private int drawnLine = -1, drawnOffset = 0;

    public TextWidget(String id, String text) {
        setName(id);
        setText(text);
    }

    public final LayoutData getStyle() {
        return style;
    }

    public final void setStyle(LayoutData style) {
        this.style = style;
    }

    public final void applyStyle() {
        digits = null;
        digitArea = null;
        if (style != null) {
            if (style.margins != null) {
                // Order: ScrollMode, ScrollDelay, ScrollStep, Align, ScrollStartDelay.
                scrollMode = style.margins[0];
                // At least 1 because offset() divides by it.
                scrollDelay = Math.max(style.margins[1], 1);
                scrollStep = style.margins[2];
                align = style.margins[3];
                startDelay = style.margins[4];
            }
            if (style.altSlots != null && style.altSlots[0] != null) {
                digits = style.altSlots[0].getImage();
                digitArea = style.altSlots[0].getRect();
            }
            if (style.gridSpans != null && style.gridSpans[0] != null) {
                shadowColor = style.gridSpans[0][0];
            }
        }
        if (digits != null) {
            // Example: a strip 130 px wide gives 10 px glyphs.
            glyphWidth = (digitArea != null ? digitArea.getWidth() : digits.getWidth()) / DIGITS.length();
        }
        restart();
    }

    public final void release() {
        setImage((Image) null);
        digits = null;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
        // New text always starts on the text, not a line, with the timing restarted.
        shown = -1;
        restart();
    }

    /**
     * Lines shown in turn after the text; null shows the text alone.
     */
    public final void setLines(String[] lines) {
        this.lines = lines;
        shown = -1;
        restart();
    }

    public final void setAnchorY(int anchorY) {
        this.anchorY = anchorY;
    }

    /**
     * Where the image is drawn: 0 at the origin, 1 centred, 2 tiled.
     */
    public final void setAlignMode(int mode) {
        setAlignment(mode);
    }

    /**
     * Mode 1 fits the present image to the widget's size.
     */
    public final void setScaleMode(int mode) {
        Image img;
        // Scales only when the sizes differ. Other modes leave the image as it is.
        if (mode == 1 && (img = getImage()) != null && getWidth() > 0 && getHeight() > 0
                && (img.getWidth() != getWidth() || img.getHeight() != getHeight())) {
            int w = img.getWidth(), h = img.getHeight();
            int[] pixels = new int[w * h];
            img.getRGB(pixels, 0, w, 0, 0, w, h);
            setImage(ColorBuffer.scaleImage(pixels, w, h, getWidth(), getHeight()));
        }
    }

    /**
     * The part of the image to draw; null draws all of it.
     */
    public final void setLayer(LayoutPart part) {
        setImageRect(part);
    }

    private String current() {
        return shown < 0 ? text : lines[shown];
    }

    private TextFont font() {
        TextFont font;
        if ((font = getFont()) == null) {
            font = TextFont.getDefault();
        }
        return font;
    }

    private int textWidth(String s) {
        return digits != null ? glyphWidth * s.length() : font().stringWidth(s);
    }

    private boolean scrolls() {
        String s = current();
        // A step of 0 or less never scrolls, which also keeps passTime from dividing by it.
        return scrollMode != 0 && scrollStep > 0 && s != null && textWidth(s) > getWidth();
    }

    private void restart() {
        shownAt = System.currentTimeMillis();
        passed = false;
    }

    /**
     * How long one pass of the shown line lasts: the wait, the scroll to its end and the wait
     * there; without scrolling only the wait. 0 when the line never changes.
     */
    private long passTime() {
        if (scrolls()) {
            int travel = textWidth(current()) - getWidth();
            // Example: text 150 px in a 100 px widget, step 3, delay 30, start 2000: travel 50
            // needs 17 steps, so the pass is 4000 + 510 = 4510 ms.
            return 2L * startDelay + (long) ((travel + scrollStep - 1) / scrollStep) * scrollDelay;
        }
        // With no lines and no scrolling, sync never moves on and passed stays false. The minimum
        // of 1 lets a zero start delay still change lines.
        return lines != null && lines.length > 0 ? Math.max(startDelay, 1) : 0L;
    }

    /**
     * Moves on to the line shown now, by the clock.
     */
    private void sync() {
        long pass, now = System.currentTimeMillis();
        // At most one step per call, so a long gap still moves on only one line.
        if ((pass = passTime()) > 0 && now - shownAt >= pass) {
            shownAt = now;
            passed = true;
            if (lines != null && lines.length > 0) {
                // After the last line, the text (-1) comes back.
                shown = shown + 1 < lines.length ? shown + 1 : -1;
            }
        }
    }

    private int offset() {
        if (!scrolls()) {
            return 0;
        }
        long t = System.currentTimeMillis() - shownAt - startDelay;
        int travel = textWidth(current()) - getWidth();
        // The first step comes as the wait ends. The offset is capped at travel so the end stays
        // in view through the final wait.
        return t < 0 ? 0 : (int) Math.min((long) travel, (t / scrollDelay + 1) * scrollStep);
    }

    /**
     * False while the text still has to finish its first scrolling pass.
     */
    public final boolean isReady() {
        sync();
        // Ready after a full pass, while a line is shown, or when the shown line does not scroll.
        return passed || shown >= 0 || !scrolls();
    }

    /**
     * True when the scrolling or the turn of lines has moved since the last drawing.
     */
    public boolean update() {
        boolean changed = super.update();
        if (isVisible()) {
            sync();
            // Compared with what paint recorded last.
            changed |= shown != drawnLine || offset() != drawnOffset;
        }
        return changed;
    }

    protected final void paint(GraphicsPainter g) {
        super.paint(g);
        sync();
        // Recorded even when nothing is drawn below, so update does not keep reporting a change.
        drawnLine = shown;
        drawnOffset = offset();
        String s = current();
        // A foreground alpha of FF draws nothing.
        if (s == null || s.length() == 0 || (getForegroundColor() >>> 24) == 0xFF) {
            return;
        }
        TextFont font = font();
        int h = digits != null ? (digitArea != null ? digitArea.getHeight() : digits.getHeight()) : font.getHeight();
        int w = textWidth(s);
        int x;
        if (scrolls()) {
            // Scrolling text ignores Align.
            x = -drawnOffset;
        } else if (align == 1) {
            x = (getWidth() - w) >> 1;
        } else if (align == 2) {
            x = getWidth() - w;
        } else {
            x = 0;
        }
        int y = anchorY == 1 ? (getHeight() - h) >> 1 : anchorY == 2 ? getHeight() - h : 0;
        if (digits != null) {
            int sx = digitArea != null ? digitArea.getX() : 0, sy = digitArea != null ? digitArea.getY() : 0;
            for (int i = 0; i < s.length(); i++, x += glyphWidth) {
                int k;
                // Chars not in DIGITS draw nothing but still take a glyph width.
                if ((k = DIGITS.indexOf(s.charAt(i))) >= 0) {
                    g.drawImageRegion(digits, sx + k * glyphWidth, sy, glyphWidth, h, 0, x, y, 0);
                }
            }
            return;
        }
        g.setFont(font);
        int anchor = GraphicsPainter.ANCHOR_LEFT | GraphicsPainter.ANCHOR_TOP;
        // The shadow applies only to font text, not to the digit strip.
        if ((shadowColor >>> 24) != 0xFF) {
            ColorBuffer.drawShadowedText(g, s, x, y, getForegroundColor(), shadowColor, anchor);
        } else {
            g.setColor(getForegroundColor());
            g.drawText(s, x, y, anchor);
        }
    }
}
