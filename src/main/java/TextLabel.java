/**
 * One line of text in the item's font and foreground colour, drawn over the item's background
 * and centred vertically. HelpView uses it as its header.
 */
public final class TextLabel extends Component {
    private String text;

    public final void setText(String text) {
        this.text = text;
    }

    protected final void paint(GraphicsPainter g) {
        super.paint(g);
        if (text != null) {
            TextFont font;
            if ((font = getFont()) == null) {
                font = TextFont.getDefault();
            }
            g.setFont(font);
            g.setColor(getForegroundColor());
            // Example: height 20 and font height 14 give y = 3.
            g.drawText(text, 0, (getHeight() - font.getHeight()) >> 1,
                    GraphicsPainter.ANCHOR_LEFT | GraphicsPainter.ANCHOR_TOP);
        }
    }
}
