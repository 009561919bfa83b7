/*
 * Plays a strip of equally wide frames cut from one image. setStyle supplies the style; applyStyle
 * then reads the start frame, frame count, loop flag and frame rate from it, splits the image
 * width by the frame count and registers the widget with its dialog. Each tick call moves
 * frameIndex on once frameDelay milliseconds have passed, and paint draws the region for that
 * frame. schedule and cancel throw when the widget has no dialog yet.
 */
import javax.microedition.lcdui.Image;

public final class AnimationWidget extends Component
  implements Themed
{
  private LayoutData animationData;
  private int frameIndex;
  private int frameCount;
  private long lastFrameTime;
  private int frameDelay;
  private int frameHeight;
  private int frameWidth;
  private Image frameImage;
  private LayoutPart frameOffset;
  private boolean looping = true;

  public AnimationWidget() {
  }

  public AnimationWidget(String title)
  {
    setName(title);
  }

  public final LayoutData getStyle() {
    return this.animationData;
  }

  /**
   * setStyle must come first, since animationData is read without a null check. margins[0..2] give
   * the start frame, frame count and frames per second; visibility[0] gives the loop flag.
   */
  public final void applyStyle() {
    if (this.animationData.margins != null) {
      this.frameIndex = this.animationData.margins[0];
      this.frameCount = this.animationData.margins[1];
      this.looping = this.animationData.visibility[0];
      int fps = this.animationData.margins[2];
      // At 25 fps the delay is 1000/25 = 40 ms; a rate of zero or less falls back to 30 ms.
      if (fps > 0)
        this.frameDelay = (1000 / fps);
      else
        this.frameDelay = 30;
    }
    if ((this.animationData.altSlots != null) && (this.animationData.altSlots[0] != null)) {
      this.frameImage = this.animationData.altSlots[0].getImage();
      if (this.frameImage != null) {
        this.frameOffset = this.animationData.altSlots[0].getRect();

        if (this.frameOffset != null) {
          this.frameWidth = this.frameOffset.getWidth();
          this.frameHeight = this.frameOffset.getHeight();
        } else {
          this.frameWidth = this.frameImage.getWidth();
          this.frameHeight = this.frameImage.getHeight();
        }
        // A 300-px-wide rectangle with 10 frames gives 30 px per frame.
        this.frameWidth /= this.frameCount;
      }
    }
    schedule();
  }

  public final void release() {
    setIcon((Image)null);
  }

  protected final void paint(GraphicsPainter canvas)
  {
    super.paint(canvas);

    if ((this.frameImage != null) && (this.frameIndex < this.frameCount)) {
      int ox = 0;
      int oy = 0;
      if (this.frameOffset != null) {
        ox = this.frameOffset.getX();
        oy = this.frameOffset.getY();
      }
      // The source x moves one frame width per frame: frame 3 of 30-px frames in a rectangle at
      // x=10 starts at 10+90=100.
      canvas.drawImageRegion(this.frameImage, ox + this.frameWidth * this.frameIndex, oy, this.frameWidth, this.frameHeight, 0, 0, 0, 0);
    }
  }

  public final void setStyle(LayoutData style)
  {
    this.animationData = style;
  }

  public final void schedule()
  {
    Dialog dlg = getDialog();
    if (dlg == null) {
      throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
    }
    // Resetting the clock here makes the first frame change wait a full delay.
    this.lastFrameTime = System.currentTimeMillis();
    dlg.addAnimation(this);
  }

  public final void cancel()
  {
    Dialog dlg = getDialog();
    if (dlg == null) {
      throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
    }
    this.lastFrameTime = System.currentTimeMillis();
    dlg.removeAnimation(this);
    // cancel rewinds to frame 0, not to the start frame that applyStyle read.
    this.frameIndex = 0;
  }

  public final boolean tick()
  {
    boolean changed = false;
    if ((isActive()) &&
      (this.lastFrameTime + this.frameDelay < System.currentTimeMillis())) {
      this.lastFrameTime = System.currentTimeMillis();
      if (++this.frameIndex < this.frameCount) {
        changed = true;
        
      } else if (this.looping) {
        // frameIndex has just reached frameCount, so the modulo wraps it to 0.
        this.frameIndex %= this.frameCount;
        changed = true;
      } else {
        // A non-looping animation stops with frameIndex equal to frameCount, so paint draws no
        // frame, and tick returns false.
        Dialog dlg = getDialog();
        if (dlg != null) {
          dlg.removeAnimation(this);
        }      
      }
    }

    return changed;
  }

  /**
   * This is the same active flag that tick checks before advancing.
   */
  public final boolean isRunning() { return isActive(); }

  public final void setRunning(boolean running) { setActive(running); }

  public final void enableLoop(boolean enable) {
    this.looping = enable;
  }
}
