import javax.microedition.lcdui.Image;

/**
 * A skin button ("Button"). Its Bitmap is a horizontal strip of equal frames: the StateNum state
 * frames first and, when Pressed is set, as many pressed frames after them. Without a bitmap the
 * label is drawn instead, its comma-separated pieces standing for the states. A pressed button
 * draws its pressed frame, or is shifted by one pixel when the strip has none; a disabled one is
 * drawn at half opacity and never pressed.
 */
public final class ButtonWidget extends Component implements Themed {
    private LayoutData style;
    private Image image;
    private LayoutPart area;
    private int stateCount = 1;
    private int state = 0;
    private boolean pressedFrames = true;
    private boolean pressed;
    // the dimmed copy of frame dimmedFrame, made when a disabled button is first drawn
    private Image dimmed;
    private int dimmedFrame = -1;

    public ButtonWidget(String id, String label) {
        setName(id);
        setLabel(label);
    }

    public final LayoutData getStyle() {
        return style;
    }

    public final void setStyle(LayoutData style) {
        this.style = style;
    }

    public final void applyStyle() {
        image = null;
        area = null;
        dimmed = null;
        dimmedFrame = -1;
        if (style != null) {
            if (style.margins != null) {
                // At least one state, so the frame width below never divides by zero.
                stateCount = Math.max(style.margins[0], 1);
                state = style.margins[1];
            }
            if (style.visibility != null) {
                pressedFrames = style.visibility[0];
            }
            if (style.altSlots != null && style.altSlots[0] != null) {
                image = style.altSlots[0].getImage();
                area = style.altSlots[0].getRect();
            }
        }
    }

    public final void release() {
        setImage((Image) null);
        image = null;
        dimmed = null;
        dimmedFrame = -1;
    }

    /**
     * Selects the state frame, for example play 0 and pause 1.
     */
    public final void setImageIndex(int index) {
        state = index;
    }

    public final boolean isPressed() {
        return pressed;
    }

    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    protected final void paint(GraphicsPainter g) {
        super.paint(g);
        boolean down = pressed && isEnabled();
        // Clamps the state into 0..stateCount-1, so an index set out of range draws the nearest
        // end frame.
        int index = Math.max(0, Math.min(state, stateCount - 1));
        // The one-pixel shift is used only when pressed and there is no pressed frame to show: no
        // bitmap, or a strip without pressed frames.
        int shift = down && !(pressedFrames && image != null) ? 1 : 0;
        if (image != null) {
            int x = 0, y = 0, w, h;
            if (area != null) {
                x = area.getX();
                y = area.getY();
                w = area.getWidth();
                h = area.getHeight();
            } else {
                w = image.getWidth();
                h = image.getHeight();
            }
            int frames = pressedFrames ? stateCount << 1 : stateCount;
            // Frame width: a 120-pixel strip with 3 states and pressed frames holds 6 frames of 20
            // pixels.
            w /= frames;
            if (down && pressedFrames) {
                // A pressed frame sits stateCount frames after its state frame, so state 1 of 3
                // pressed draws frame 4.
                index += stateCount;
            }
            if (isEnabled()) {
                g.drawImageRegion(image, x + w * index, y, w, h, 0, shift, shift, 0);
            } else {
                // Rebuilt only when the frame changes, so a disabled button costs one pixel copy
                // per frame shown.
                if (dimmed == null || dimmedFrame != index) {
                    int[] pixels = new int[w * h];
                    image.getRGB(pixels, 0, w, x + w * index, y, w, h);
                    for (int i = 0; i < pixels.length; i++) {
                        // Halves the alpha and keeps the colour: 0xFF336699 becomes 0x7F336699.
                        pixels[i] = ((pixels[i] >>> 25) << 24) | (pixels[i] & 0xFFFFFF);
                    }
                    dimmed = Image.createRGBImage(pixels, w, h, true);
                    dimmedFrame = index;
                }
                // Drawn unshifted: a disabled button never counts as pressed.
                g.drawImage(dimmed, 0, 0, 0);
            }
        } else if (getLabel() != null) {
            // like an Icon's, a label "a,b" has one piece per state
            String label = getLabel();
            int comma;
            // Drops one piece per state step, stopping at the last piece. "Play,Pause" with index
            // 1 gives "Pause"; index 3 still gives "Pause".
            for (int i = 0; i < index && (comma = label.indexOf(',')) >= 0; i++) {
                label = label.substring(comma + 1);
            }
            if ((comma = label.indexOf(',')) >= 0) {
                label = label.substring(0, comma);
            }
            TextFont font;
            if ((font = getFont()) == null) {
                font = TextFont.getDefault();
            }
            g.setFont(font);
            g.setColor(isEnabled() ? getForegroundColor()
                    : ColorBuffer.blendColor(getForegroundColor(), getBackgroundColor(), 2, 1));
            g.drawText(label, (getWidth() >> 1) + shift, ((getHeight() - font.getHeight()) >> 1) + shift,
                    GraphicsPainter.ANCHOR_HCENTER | GraphicsPainter.ANCHOR_TOP);
        }
    }
}
