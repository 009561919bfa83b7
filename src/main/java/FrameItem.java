/*
 * Draws either one frame cut from a horizontal image strip or, when no image is found, one text
 * label chosen by frameIndex. applyStyle reads the frame index and count from the style margins
 * and the image and its source area from the first alternate slot. It then divides the strip width
 * by the frame count, or splits the caption at commas into a label array. paint reads that state,
 * so applyStyle must run before the first paint.
 */
import javax.microedition.lcdui.Image;

/**
 * A component that shows one frame of a horizontal image strip,
 * or one of several comma-separated labels when no image is set.
 */
public final class FrameItem extends Component implements Themed {

  private int frameWidth = 0, frameHeight = 0, frameIndex = 0, frameCount = 1;
  private LayoutData style;
  private Image image = null;
  private LayoutPart frameArea = null;
  private String[] labels = null;

  public FrameItem() {
  }

  public FrameItem(String name) {
    setName(name);
  }

  public final LayoutData getStyle() {
    return style;
  }

  public final void setStyle(LayoutData s) {
    style = s;
  }

  protected final void paint(GraphicsPainter g) {
    super.paint(g);
    if (image != null) {
      int iX = 0, iY = 0;
      if (frameArea != null) {
        iX = frameArea.getX();
        iY = frameArea.getY();
      }
      // Clamps the index into 0..frameCount-1 and stores it back, so 5 with 3 frames draws frame
      // 2.
      if (frameIndex > frameCount - 1) {
        frameIndex = frameCount - 1;
      }
      if (frameIndex < 0) {
        frameIndex = 0;
      }
      // The source x is the area's x plus frameWidth times the index; with 30-pixel frames, frame
      // 1 starts 30 pixels in.
      g.drawImageRegion(image, iX + frameWidth * frameIndex, iY, frameWidth, frameHeight,
          0, 0, 0, 0);
    } else {
      g.setFont(getFont());
      // In this branch frameIndex is used as set, without the clamping applied in the image
      // branch.
      String s = labels == null ? getLabel() : labels[frameIndex];
      if (s == null) {
        s = "";
      }
      if (isHighlighted()) {
        g.setColor(getForegroundColor());
        g.drawText(s, 0, 0, 0);
      } else {
        g.setColor(getTextColor());
        g.drawText(s, 0, 0, 0);
      }
    }
  }

  public final void applyStyle() {
    if (style != null) {
      if (style.margins != null) {
        frameIndex = style.margins[0];
        frameCount = style.margins[1];
      }
      if (style.altSlots != null && style.altSlots[0] != null) {
        image = style.altSlots[0].getImage();
        frameArea = style.altSlots[0].getRect();
      }
      if (image != null) {
        if (frameArea != null) {
          frameWidth = frameArea.getWidth();
          frameHeight = frameArea.getHeight();
        } else {
          frameWidth = image.getWidth();
          frameHeight = image.getHeight();
        }
        // Integer division: a 100-pixel strip with 3 frames gives 33-pixel frames; a frameCount of
        // 0 throws ArithmeticException.
        frameWidth = frameWidth / frameCount;
      } else {
        // One slot per frame; slots the caption does not fill stay null, and paint draws an empty
        // string for them.
        labels = new String[frameCount];
        String s = getLabel();
        if (s != null) {
          int pos = s.indexOf(',');
          if (pos >= 0) {
            int i = 0;
            do {
              labels[i++] = s.substring(0, pos).trim();
              if (pos < s.length()) {
                s = s.substring(pos + 1);
                pos = s.indexOf(',');
                // Stops once no comma is left or all frameCount slots are filled.
                if (pos < 0 || i >= frameCount) {
                  break;
                }
              } else {
                break;
              }
            } while (true);
            // The text after the last comma taken goes into the current slot, so "a,b,c" with
            // frameCount 3 gives "a", "b", "c"; pieces past frameCount are dropped.
            if (i < frameCount) {
              labels[i] = s.trim();
            }
          } else {
            // Without a comma the whole caption is used untrimmed as the only label.
            labels[0] = s;
          }
        }
      }
    }
  }

  public final void release() {
    setImage((Image) null);
    image = null;
  }

  public final void setFrameIndex(int index) {
    this.frameIndex = index;
  }

  public final int getFrameCount() {
    return frameCount;
  }
}
