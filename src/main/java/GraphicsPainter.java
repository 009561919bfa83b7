/*
 * Wraps a MIDP Graphics so drawing code uses one object whether text comes from a bitmap font or
 * the device font. Shape, image, clip, colour, stroke and translate calls pass straight to the
 * wrapped Graphics. Only drawChar and drawText branch on TextFont.isBitmapFont(), sending glyphs
 * to TextFont.drawChar when it is true. setFont keeps the TextFont for measuring and hands its
 * native font to Graphics, so it must run before bitmap text is drawn with a right, centre or
 * bottom anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsPainter {

    /**
     * These values equal the MIDP Graphics anchor bits, so they can be passed straight to
     * Graphics; ANCHOR_DEFAULT shares the value 1 with ANCHOR_HCENTER.
     */
    public static int
            ANCHOR_BOTTOM = 32,
            ANCHOR_DEFAULT = 1,
            ANCHOR_HCENTER = 1,
            ANCHOR_LEFT = 4,
            ANCHOR_RIGHT = 8,
            ANCHOR_NONE = 0,
            ANCHOR_TOP = 16,
            ANCHOR_VCENTER = 2;
    public static int HCENTER = 1, TOP = 16, LEFT = 4, RIGHT = 8;
    private Graphics graphics = null;
    /**
     * Set only by setFont; drawText reads it in bitmap mode to measure width and height for right,
     * centre and bottom anchors.
     */
    private TextFont font;

    public GraphicsPainter(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void clipRect(int x, int y, int width, int height) {
        this.graphics.clipRect(x, y, width, height);
    }

    public final void drawChar(char character, int x, int y, int anchor) {
        if (TextFont.isBitmapFont()) {
            TextFont.drawChar(this.graphics, character, x, y, anchor);
        } else {
            this.graphics.drawChar(character, x, y, anchor);
        }
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        this.graphics.drawImage(image, x, y, anchor);
    }

    public final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        this.graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final void drawText(String text, int x, int y, int anchor) {
        if (TextFont.isBitmapFont()) {
            // the bitmap font draws glyph by glyph, so the anchor is applied by hand
            if ((anchor & ANCHOR_RIGHT) != 0) {
                // RIGHT is tested before HCENTER, so an anchor with both bits aligns right;
                // afterwards x is the left edge of the text.
                x -= this.font.stringWidth(text);
            } else if ((anchor & ANCHOR_HCENTER) != 0) {
                // Centring moves x left by half the width: a 40-pixel string at x = 100 starts at
                // 80.
                x -= this.font.stringWidth(text) >> 1;
            }

            // Only the BOTTOM bit changes y; any other vertical bit leaves y as the top of the
            // glyphs.
            if ((anchor & ANCHOR_BOTTOM) != 0) {
                y -= this.font.getHeight();
            }

            for (int i = 0; i < text.length(); ++i) {
                // TextFont.drawChar returns each glyph's advance, which moves x to the next glyph;
                // anchor 0 is passed because the offsets are already applied.
                x += TextFont.drawChar(this.graphics, text.charAt(i), x, y, 0);
            }
        } else {
            this.graphics.drawString(text, x, y, anchor);
        }
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        this.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int getClipX() {
        return this.graphics.getClipX();
    }

    public final int getClipY() {
        return this.graphics.getClipY();
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void setFont(TextFont font) {
        this.font = font;

        // The native font is set on every call, whichever mode TextFont is in.
        this.graphics.setFont(font.getNativeFont());
    }

    public final void setStrokeStyle(int style) {
        this.graphics.setStrokeStyle(style);
    }

    public final void translate(int x, int y) {
        this.graphics.translate(x, y);
    }
}
