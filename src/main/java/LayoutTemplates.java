/**
 * Built-in looks that the user can pick for the lyric view in place of the skin's.
 * The index is a font key as SkinLoader.createFont reads it (style, size and face nibbles), and
 * it is also kept as the template's type. A template gives white text on no background, with no
 * border or shadow; it leaves out the rectangle, padding, background image and the view's own
 * groups (gridSpans, margins), so the view keeps its place and settings.
 */
public final class LayoutTemplates {

    public static LayoutData createFont(int index) {
        LayoutData style = new LayoutData();
        // The index is stored unchanged as the type, so any font key gets the same colours.
        style.type = index;
        // Only these four spans are set; everything else in the style is left as a new LayoutData
        // has it.
        style.spans[0] = new int[] {0xFFFFFF, 0xFFFFFF, 0, 0x100};
        style.spans[1] = new int[] {0xFF000000, 0xFF000000, 0, 0xFF};
        style.spans[2] = new int[] {0xFF000000, 0x000000, 0, 0};
        style.spans[3] = new int[] {0xFF000000, 0xFF000000, 0, 0x100};
        return style;
    }
}
