/**
 * Draws a bar whose two ends are filled with fillColor and whose thumb, drawn in the foreground
 * colour, sits along the track in proportion to value over maxValue. Orientation 0 runs the track
 * top to bottom, 1 runs it left to right, and any other value paints only the background. layout
 * overwrites the margins and thickness before painting.
 */
public class ProgressBar extends Component {
	private int orientation;

	private int[] margins = new int[] { 5, 5 };
	private int borderColor = 0xffffff;
	private int fillColor = 0x00ff00;
	private int thickness = 5;
	private int value;
	private int maxValue = 1;

	public ProgressBar() {
		setSpacing(5);
	}

	public final int getOrientation() {
		return orientation;
	}

	public final void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	protected void paint(GraphicsPainter g) {
		paintBackground(g);

		if (orientation == 0) {
			g.setColor(fillColor);
			g.fillRect(0, 0, getWidth(), margins[0]);
			g.fillRect(0, getHeight() - 1 - margins[1], getWidth(), margins[1]);

			g.setColor(borderColor);
			g.setColor(getForegroundColor());
			int trackHeight = getHeight() - margins[0] - margins[1];
			// maxValue starts at 1 and must not be set to 0, or the division throws. With track 100,
			// thickness 10, value 50 and max 100, the thumb sits 45 pixels into the track.
			int thumbY = ((trackHeight - thickness) * value) / maxValue;
			g.fillRect(0, margins[0] + thumbY, getWidth(), thickness);
		} else if (orientation == 1) {
			g.setColor(fillColor);
			g.fillRect(0, 0, margins[0], getHeight());
			g.fillRect(getWidth() - margins[1] - 1, 0, margins[1], getHeight());

			g.setColor(borderColor);
			g.setColor(getForegroundColor());
			int trackWidth = getWidth() - margins[0] - margins[1];
			// Uses the same ratio across the width; track 60, thickness 6, value 1 and max 3 put
			// the thumb 18 pixels in.
			int thumbX = ((trackWidth - thickness) * value) / maxValue;
			g.fillRect(margins[0] + thumbX, 0, thickness, getHeight());
		}
	}

	public final int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public final int getMaxValue() {
		return maxValue;
	}

	public final void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Returns the live array, so writes to it change the bar.
	 */
	public final int[] getMargins() {
		return margins;
	}

	public final void setMargins(int marginMin, int marginMax) {
		margins = new int[] { marginMin, marginMax };
	}

	public final void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public final int getThickness() {
		return thickness;
	}

	public final void setThickness(int thickness) {
		this.thickness = thickness;
	}

	protected final void layout() {
		if (orientation == 0) {
			// The margins become the cross size and the thickness twice that; width 3 gives
			// margins of 3 and thickness 6, replacing any values from setMargins or setThickness.
			margins[0] = margins[1] = getWidth();
		} else if (orientation == 1) {
			margins[0] = margins[1] = getHeight();
		}

		thickness = margins[0] << 1;
		super.layout();
	}

	public final void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}
}
