/**
 * Paints a vertical track: a background, a filled cap at each end and an indicator whose position
 * along the height follows progressValue out of progressMax. The width is the track's thickness
 * and the height its length, and sizeChanged makes each cap as tall as the track is wide. paint
 * calls paintBackground, drawEnds and drawIndicator in that order, so the indicator is drawn over
 * the caps. capStyle and indicatorStyle choose the shapes; setValue, setMaxValue, setThumbWidth
 * and setThumbColor forward to other setters.
 */
public final class ProgressBarBorder extends Component {

    /**
     * Heights of the top and bottom caps in pixels; both start at 5 and are replaced by the width
     * in sizeChanged.
     */
    private int[] barHeights = {5, 5};
    /**
     * trackColor and fillColor are 0xRRGGBB colours for Graphics.setColor, and the char literal
     * widens to the int 0xFF00; lineWidth is the indicator's thickness along the track.
     */
    private int trackColor = 16777215, fillColor = '\uff00', lineWidth = 5;
    private int progressValue;
    private int progressMax = 1;
    private int indicatorStyle, capStyle;

    public ProgressBarBorder() {
        this.setPreferredWidth(5);
        // Style 2 is plain rectangles for both caps and indicator, the same shape each draw method
        // falls back to.
        indicatorStyle = 2;
        capStyle = 2;
    }

    protected final void paint(GraphicsPainter painter) {
        this.paintBackground(painter);
        this.drawEnds(painter);
        this.drawIndicator(painter);
    }

    public final void setProgressValue(int value) {
        // The value is not clamped; outside 0 to progressMax the indicator is placed past the
        // caps.
        this.progressValue = value;
    }

    public final void setProgressMax(int max) {
        // Zero or a negative maximum becomes 1, so drawIndicator never divides by zero.
        this.progressMax = max <= 0 ? 1 : max;
    }

    public final void setValue(int value) { this.setProgressValue(value); }

    public final void setMaxValue(int max) { this.setProgressMax(max); }

    public final void setThumbWidth(int width) { this.setPreferredWidth(width); }

    /**
     * Sets the indicator's thickness along the track, not the component height.
     */
    public final void setThumbHeight(int height) { this.lineWidth = height; }

    /**
     * Changes the cap colour; the indicator itself is painted with getForegroundColor().
     */
    public final void setThumbColor(int color) { this.setFillColor(color); }

    public final void setFillColor(int color) {
        this.fillColor = color;
    }

    @Override
    protected final void sizeChanged() {
        // Caps are as tall as the track is wide: a 12-pixel-wide track gets 12-pixel caps at each
        // end.
        this.barHeights[0] = this.barHeights[1] = this.getWidth();
        super.sizeChanged();
    }

    public final void setCapStyle(int style) {
        this.capStyle = style;
    }

    public final void setIndicatorStyle(int style) {
        this.indicatorStyle = style;
    }

    /**
     * The end-cap shape is picked by capStyle. An unknown value is permanently rewritten to 2
     * and the loop draws again.
     */
    private void drawEnds(GraphicsPainter painter) {
        while (true) {
            switch (this.capStyle) {
                case 2:
                    painter.setColor(this.fillColor);
                    painter.fillRect(0, 0, this.getWidth(), this.barHeights[0]);
                    // The bottom cap starts at getHeight() - 1 - barHeights[1]; with height 100
                    // and cap 10 it covers y 89 to 98.
                    painter.fillRect(0, this.getHeight() - 1 - this.barHeights[1], this.getWidth(), this.barHeights[1]);
                    return;
                case 3:
                    painter.setColor(this.fillColor);
                    painter.fillRoundRect(0, 0, this.getWidth(), this.barHeights[0], this.getWidth() / 2, this.barHeights[0] / 2);
                    painter.fillRoundRect(0, this.getHeight() - 1 - this.barHeights[1], this.getWidth(), this.barHeights[1], this.getWidth() / 2, this.barHeights[1] / 2);
                    return;
                case 4:
                    painter.setColor(this.fillColor);
                    // The upper half-ellipse (0 to 180 degrees) goes at the top and the lower half
                    // (0 to -180) at the bottom, so both ends bulge outward; case 5 swaps them.
                    painter.fillArc(0, 0, this.getWidth(), this.barHeights[0], 0, 180);
                    painter.fillArc(0, this.getHeight() - 1 - this.barHeights[1], this.getWidth(), this.barHeights[1], 0, -180);
                    return;
                case 5:
                    painter.setColor(this.fillColor);
                    painter.fillArc(0, 0, this.getWidth(), this.barHeights[0], 0, -180);
                    painter.fillArc(0, this.getHeight() - 1 - this.barHeights[1], this.getWidth(), this.barHeights[1], 0, 180);
                    return;
                case 6:
                    painter.setColor(this.fillColor);
                    // Each triangle's apex sits at its cap's inner edge, pointing toward the
                    // middle of the track; case 7 points them outward.
                    painter.fillTriangle(0, 0, this.getWidth(), 0, this.getWidth() / 2, this.barHeights[0]);
                    painter.fillTriangle(this.getWidth() / 2, this.getHeight() - 1 - this.barHeights[1], 0, this.getHeight(), this.getWidth(), this.getHeight());
                    return;
                case 7:
                    painter.setColor(this.fillColor);
                    painter.fillTriangle(this.getWidth() / 2, 0, 0, this.barHeights[0], this.getWidth(), this.barHeights[0]);
                    painter.fillTriangle(0, this.getHeight() - 1 - this.barHeights[1], this.getWidth(), this.getHeight() - 1 - this.barHeights[1], this.getWidth() / 2, this.getHeight());
                    return;
                case 8:
                    painter.setColor(this.fillColor);
                    painter.fillArc(0, 0, this.getWidth(), this.barHeights[0], 0, 360);
                    painter.fillArc(0, this.getHeight() - 1 - this.barHeights[1], this.getWidth(), this.barHeights[1], 0, 360);
                    return;
                case 9:
                    painter.setColor(this.fillColor);
                    // Two triangles per cap meet at half the cap height to form a diamond.
                    painter.fillTriangle(this.getWidth() / 2, 0, 0, this.barHeights[0] / 2, this.getWidth(), this.barHeights[0] / 2);
                    painter.fillTriangle(0, this.barHeights[0] / 2, this.getWidth(), this.barHeights[0] / 2, this.getWidth() / 2, this.barHeights[0]);
                    painter.fillTriangle(this.getWidth() / 2, this.getHeight() - 1 - this.barHeights[1], 0, this.getHeight() - 1 - this.barHeights[1] / 2, this.getWidth(), this.getHeight() - 1 - this.barHeights[1] / 2);
                    painter.fillTriangle(0, this.getHeight() - 1 - this.barHeights[1] / 2, this.getWidth(), this.getHeight() - 1 - this.barHeights[1] / 2, this.getWidth() / 2, this.getHeight());
                    return;
                case 10:
                    // Style 10 is rewritten to 8 for good, so later paints draw full ellipses
                    // directly.
                    this.capStyle = 8;

                    this.drawEnds(painter);

                    return;
                default:
                    // unknown style: fall back to plain rectangles and repaint
                    this.capStyle = 2;
            }
        }
    }

    /**
     * The indicator shape is picked by indicatorStyle. An unknown value is permanently rewritten to 2,
     * so it can never remain 4 to 7.
     */
    private void drawIndicator(GraphicsPainter painter) {
        while (true) {
            switch (this.indicatorStyle) {
                case 2:
                    painter.setColor(this.trackColor);
                    painter.setColor(this.getForegroundColor());
                    // The travel is the height minus both caps and the indicator's own thickness,
                    // multiplied by progressValue before dividing by progressMax: height 100, caps
                    // 10, lineWidth 5, value 30 of 60 gives 75 * 30 / 60 = 37, so the bar's top is
                    // at y 47.
                    int offset = (this.getHeight() - this.barHeights[0] - this.barHeights[1] - this.lineWidth) * this.progressValue / this.progressMax;
                    painter.fillRect(0, this.barHeights[0] + offset, this.getWidth(), this.lineWidth);
                    return;
                case 3:
                    painter.setColor(this.trackColor);
                    painter.setColor(this.getForegroundColor());
                    offset = (this.getHeight() - this.barHeights[0] - this.barHeights[1] - this.lineWidth) * this.progressValue / this.progressMax;
                    painter.fillRoundRect(0, this.barHeights[0] + offset, this.getWidth(), this.lineWidth, this.getWidth() >> 1, this.lineWidth >> 1);
                    return;
                case 8:
                    painter.setColor(this.trackColor);
                    painter.setColor(this.getForegroundColor());
                    offset = (this.getHeight() - this.barHeights[0] - this.barHeights[1] - this.lineWidth) * this.progressValue / this.progressMax;
                    // The circle's diameter is the track width, not lineWidth, so this indicator
                    // ignores setThumbHeight.
                    painter.fillArc(0, this.barHeights[0] + offset, this.getWidth(), this.getWidth(), 0, 360);
                    return;
                case 9:
                    painter.setColor(this.trackColor);
                    painter.setColor(this.getForegroundColor());
                    offset = (this.getHeight() - this.barHeights[0] - this.barHeights[1] - this.lineWidth) * this.progressValue / this.progressMax;
                    // A diamond lineWidth tall, built from two triangles meeting at half its
                    // height.
                    painter.fillTriangle(this.getWidth() / 2, this.barHeights[0] + offset, 0, this.barHeights[0] + offset + this.lineWidth / 2, this.getWidth(), this.barHeights[0] + offset + this.lineWidth / 2);
                    painter.fillTriangle(0, this.barHeights[0] + offset + this.lineWidth / 2, this.getWidth(), this.barHeights[0] + offset + this.lineWidth / 2, this.getWidth() / 2, this.barHeights[0] + offset + this.lineWidth);

                    return;
                case 10:
                    painter.setColor(this.trackColor);
                    painter.setColor(this.getForegroundColor());
                    offset = (this.getHeight() - this.barHeights[0] - this.barHeights[1] - this.lineWidth) * this.progressValue / this.progressMax;
                    // An ellipse spanning the track width and lineWidth tall.
                    painter.fillArc(0, this.barHeights[0] + offset, this.getWidth(), this.lineWidth, 0, 360);
                    return;
                default:
                    // unknown style: fall back to a plain bar and repaint
                    this.indicatorStyle = 2;
            }
        }
    }
}
