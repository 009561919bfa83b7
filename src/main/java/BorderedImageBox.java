/*
 * Extends the inherited progress bar so that, after setStyle stores a LayoutData and applyStyle
 * runs, it takes margins, orientation, thickness and border and fill colours from that data and
 * picks up to three images, each with an optional source rectangle, from altSlots. applyStyle
 * derives the thumb thickness and both end margins from those images' sizes and sets laidOut when
 * any image is present. paint then draws the start and end images at the two ends of the bar and
 * the thumb at a position proportional to getValue over getMaxValue, and uses the inherited
 * painting while laidOut is false.
 */
import javax.microedition.lcdui.Image;

/**
 * Картиночный бар с поддержкой направления и позиции.
 * Три слота изображений: top (ползунок по значению), middle (начало), bottom (конец).
 * Поддерживает вертикальный (orientation=0) и горизонтальный (orientation=1) бар.
 */
public final class BorderedImageBox extends ProgressBar implements Themed
{
    /**
     * Stored by setStyle and read only by applyStyle, so a new style shows no effect until
     * applyStyle runs again.
     */
    private LayoutData   layout;          // Данные макета
    private Image        topImage;        // Ползунок, позиция зависит от значения
    private Image        middleImage;     // Изображение начала бара
    private Image        bottomImage;     // Изображение конца бара
    /**
     * When a slot rectangle is null, paint draws the whole image and the size rules use the
     * image's own width or height.
     */
    private LayoutPart   topSlot;         // Позиция и размер топ-изображения в текстуре
    private LayoutPart   middleSlot;      // Аналогично для middle
    private LayoutPart   bottomSlot;      // Аналогично для bottom
    /**
     * Set to true by applyStyle once any of the three images is present; no method here sets it
     * back to false.
     */
    private boolean      laidOut;         // true, если заданы изображения — рисуем ими

    public BorderedImageBox() {
        this.laidOut = false;
    }

    public final LayoutData getStyle() { return this.layout; }

    // Применяет макет: загружает изображения, устанавливает отступы
    public final void applyStyle() {
        // With no style set the method does nothing, and the bar keeps its inherited settings.
        if (this.layout != null) {
            // Настройка отступов
            if (this.layout.margins != null) {
                // A non-null margins array must hold at least four entries, because all four are
                // read without a length check.
                this.setMargins(this.layout.margins[0], this.layout.margins[1]);
                this.setOrientation(this.layout.margins[2]);
                this.setThickness(this.layout.margins[3]);
            }
            // Цвета бордера и заливки фона
            if (this.layout.gridSpans != null && this.layout.gridSpans[0] != null) {
                // Only the first number of each colour row is used, and the fill colour is applied
                // only inside this branch, so a fill row without a border row is ignored.
                this.setBorderColor(this.layout.gridSpans[0][0]);
                if (this.layout.gridSpans.length > 1 && this.layout.gridSpans[1] != null)
                    this.setFillColor(this.layout.gridSpans[1][0]);
            }
            // Загрузка изображений из слотов (altSlots[0]=top, altSlots[1]=middle, altSlots[2]=bottom)
            if (this.layout.altSlots != null) {
                if (this.layout.altSlots[0] != null) {
                    // Fields are only assigned, never cleared, so a later applyStyle whose slot is
                    // null keeps the image and rectangle from an earlier call.
                    this.topImage = this.layout.altSlots[0].getImage();
                    this.topSlot = this.layout.altSlots[0].getRect();
                }
                if (this.layout.altSlots.length > 1 && this.layout.altSlots[1] != null) {
                    this.middleImage = this.layout.altSlots[1].getImage();
                    this.middleSlot = this.layout.altSlots[1].getRect();
                }
                if (this.layout.altSlots.length > 2 && this.layout.altSlots[2] != null) {
                    this.bottomImage = this.layout.altSlots[2].getImage();
                    this.bottomSlot = this.layout.altSlots[2].getRect();
                }
            }
            // Толщина ползунка и отступы берутся из размеров изображений
            if (this.topImage != null) {
                // The thickness becomes the thumb's length along the bar: its width when
                // orientation is 1, its height for any other orientation; paint subtracts it from
                // the track so the thumb stays inside the bar.
                if (this.getOrientation() == 1)
                    if (this.topSlot != null) this.setThickness(this.topSlot.getWidth());
                    else this.setThickness(this.topImage.getWidth());
                else
                    if (this.topSlot != null) this.setThickness(this.topSlot.getHeight());
                    else this.setThickness(this.topImage.getHeight());
                this.laidOut = true;
            }
            int[] myMargins;
            // If the inherited margins are missing or shorter than two, zeros stand in, so the end
            // margin kept below becomes 0.
            if ((myMargins = this.getMargins()) == null || myMargins.length < 2)
                myMargins = new int[2];

            if (this.middleImage != null) {
                // The start margin is replaced by the start image's extent along the bar, while
                // the end margin is kept.
                if (this.getOrientation() == 1)
                    if (this.middleSlot != null) this.setMargins(this.middleSlot.getWidth(), myMargins[1]);
                    else this.setMargins(this.middleImage.getWidth(), myMargins[1]);
                else
                    if (this.middleSlot != null) this.setMargins(this.middleSlot.getHeight(), myMargins[1]);
                    else this.setMargins(this.middleImage.getHeight(), myMargins[1]);
                this.laidOut = true;
            }
            // Margins are read again so the start margin just set from the start image survives
            // when the end margin is replaced.
            int[] margins = this.getMargins();
            if (this.bottomImage != null) {
                if (this.getOrientation() == 1)
                    if (this.bottomSlot != null) this.setMargins(margins[0], this.bottomSlot.getWidth());
                    else this.setMargins(margins[0], this.bottomImage.getWidth());
                else
                    if (this.bottomSlot != null) this.setMargins(margins[0], this.bottomSlot.getHeight());
                    else this.setMargins(margins[0], this.bottomImage.getHeight());
                this.laidOut = true;
            }
        }
    }

    // Отрисовка: border + middle + bottom + top, с учётом значения прогресса
    protected final void paint(GraphicsPainter g) {
        if (this.laidOut) {
            // Границы и фон из ProgressBar
            super.paintBorder(g);
            int[] margins = this.getMargins();

            // Orientation values other than 0 and 1 draw only the border and background.
            if (this.getOrientation() == 0) {
                // Вертикальный бар — позиция по высоте
                if (this.middleImage != null) {
                    if (this.middleSlot != null)
                        g.drawImageRegion(this.middleImage,
                            this.middleSlot.getX(), this.middleSlot.getY(),
                            this.middleSlot.getWidth(), this.middleSlot.getHeight(), 0, 0, 0, 0);
                    else g.drawImage(this.middleImage, 0, 0, 0);
                }
                // The end image is placed so its far edge meets the area height: for an area 100
                // high and an image 12 high it starts at 88.
                if (this.bottomImage != null) {
                    if (this.bottomSlot != null)
                        g.drawImageRegion(this.bottomImage,
                            this.bottomSlot.getX(), this.bottomSlot.getY(),
                            this.bottomSlot.getWidth(), this.bottomSlot.getHeight(),
                            0, 0, this.getAreaHeight() - this.bottomSlot.getHeight(), 0);
                    else g.drawImage(this.bottomImage, 0, this.getAreaHeight() - this.bottomImage.getHeight(), 0);
                }
                if (this.topImage != null) {
                    // Track length is how far the thumb's top can travel: area 100, margins 10 and
                    // 10 and thickness 20 give 60; value 50 of 100 then gives y = 60*50/100 + 10 =
                    // 40, value 0 gives 10 and the maximum gives 70, so the thumb ends at 90.
                    int trackHeight = this.getAreaHeight() - margins[0] - margins[1] - this.getThickness();
                    // Multiplying before dividing keeps precision in integer arithmetic;
                    // getMaxValue must not be zero or the division throws.
                    int y = trackHeight * this.getValue() / this.getMaxValue() + margins[0];
                    if (this.topSlot != null)
                        g.drawImageRegion(this.topImage,
                            this.topSlot.getX(), this.topSlot.getY(),
                            this.topSlot.getWidth(), this.topSlot.getHeight(), 0, 0, y, 0);
                    else g.drawImage(this.topImage, 0, y, 0);
                }
            } else if (this.getOrientation() == 1) {
                // Горизонтальный бар — позиция по ширине
                if (this.middleImage != null) {
                    if (this.middleSlot != null)
                        g.drawImageRegion(this.middleImage,
                            this.middleSlot.getX(), this.middleSlot.getY(),
                            this.middleSlot.getWidth(), this.middleSlot.getHeight(), 0, 0, 0, 0);
                    else g.drawImage(this.middleImage, 0, 0, 0);
                }
                if (this.bottomImage != null) {
                    if (this.bottomSlot != null)
                        g.drawImageRegion(this.bottomImage,
                            this.bottomSlot.getX(), this.bottomSlot.getY(),
                            this.bottomSlot.getWidth(), this.bottomSlot.getHeight(),
                            0, this.getAreaWidth() - this.bottomSlot.getWidth(), 0, 0);
                    else g.drawImage(this.bottomImage, this.getAreaWidth() - this.bottomImage.getWidth(), 0, 0);
                }
                if (this.topImage != null) {
                    // Same formula along the width, and the end image above is likewise
                    // right-aligned to the area width.
                    int trackWidth = this.getAreaWidth() - margins[0] - margins[1] - this.getThickness();
                    int x = trackWidth * this.getValue() / this.getMaxValue() + margins[0];
                    if (this.topSlot != null)
                        g.drawImageRegion(this.topImage,
                            this.topSlot.getX(), this.topSlot.getY(),
                            this.topSlot.getWidth(), this.topSlot.getHeight(), 0, x, 0, 0);
                    else g.drawImage(this.topImage, x, 0, 0);
                }
            }
        } else super.paint(g);
    }

    /**
     * Passes a null image to the inherited setImage; the three image fields and laidOut stay as
     * they are.
     */
    public final void release() { this.setImage((Image) null); }

    public final void setStyle(LayoutData style) { this.layout = style; }

    public final void setValue(int v) {
        // The inherited setValue is called only when the value actually changes.
        if (v != this.getValue()) super.setValue(v);
    }
}
