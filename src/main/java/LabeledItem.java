/*
 * List row holding a label, an optional image and a description, plus a name and a subtitle that
 * only their own getters and setters use. draw paints nothing itself.
 */
import javax.microedition.lcdui.Image;

public final class LabeledItem
	extends Widget
{
	private Image image;
	private String name;
	private String subtitle;

	public LabeledItem(String value)
	{

		// The single-text form puts the text in the description, with no label or image.
		init(null, null, value);
	}

	public LabeledItem(String label, Image image, String description)
	{

		init(label, image, description);
	}

	private void init(String label, Image image, String description) {
		setLabel(label);
		this.image = image;
		setDescription(description);
		setEnabled(true);
	}

	public final Image getImage()
	{
		return this.image;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getSubtitle() {
		return this.subtitle;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	protected final void draw(GraphicsPainter canvas)
	{
	}
}
