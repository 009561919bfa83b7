/*
 * Draws a horizontal or vertical progress track with a thumb, and sets the progress from pointer
 * presses and drags. applyStyle reads the layout flags and thumb thickness from the style margins,
 * the fill and thumb colours from gridSpans, and the track and thumb images from altSlots. When
 * the thickness is not positive it falls back to the thumb image size or the widget's cross size.
 * paint clips the track to the filled part and draws the thumb at the progress position;
 * updateProgress maps a pointer coordinate back to a value in 0..maxProgress and repaints.
 */
import javax.microedition.lcdui.Image;

/**
 * A progress bar with slider.
 */
public final class SlideWidget extends Component implements Themed {

  /**
   * Bit mask for layout style: 0x01 vertical, 0x10 reversed direction.
   */
  private int layoutFlags;

  /**
   * Thickness of the thumb.
   */
  private int barThickness = 10;

  /**
   * trackImage is drawn by paintFill as the filled track; fillImage is drawn as the thumb.
   */
  private Image trackImage, fillImage;

  private LayoutPart trackArea, fillArea;

  /**
   * Current progress.
   */
  private int progress;

  /**
   * Maximum progress.
   */
  private int maxProgress = 100;

  /**
   * Color of the thumb, used when no thumb image is set.
   */
  private int thumbColor = 0;

  private LayoutData style;

  /**
   * Construct a progress bar with zero value.
   */
  public SlideWidget() {
  }

  public SlideWidget(String name) {
    setName(name);
    progress = 0;
    maxProgress = 100;
  }

  public final LayoutData getStyle() {
    return style;
  }

  public final void setStyle(LayoutData s) {
    style = s;
  }

  public final int getProgress() {
    return progress;
  }

  public final void setProgress(int progress) {
    this.progress = progress;
  }

  public final int getMaxProgress() {
    return maxProgress;
  }

  public final void setMaxProgress(int max) {
    // Kept at least 1 because paint divides by it.
    maxProgress = Math.max(max, 1);
  }

  protected final void paint(GraphicsPainter g) {
    super.paint(g);
    // Save the current clipping region
    int cX = g.getClipX();
    int cY = g.getClipY();
    int cW = g.getClipWidth();
    int cH = g.getClipHeight();
    // An alpha byte of 255 means "not drawn": such a border colour drops the 1-pixel margin, and
    // such a thumb colour gives the thumb no thickness.
    int ts = barThickness, margin = (getBorderColor() >>> 24) != 255 ? 1 : 0;
    if ((thumbColor >>> 24) == 255) {
      ts = 0;
    }
    if ((layoutFlags & 0x00000001) == 0) { // H layout
      // Leading edge of the thumb: width 110, ts 10 and margin 0 give bw 100, so progress 30 of
      // 100 puts it at 30.
      int bw = getWidth() - ts - (margin << 1), progressPos = bw * progress / maxProgress;
      if ((getForegroundColor() >>> 24) != 255) {
        if ((layoutFlags & 0x00000010) == 0) {
          // The fill is clipped to end at the middle of the thumb.
          g.clipRect(margin, margin, progressPos + (ts >> 1), getHeight() - (margin << 1));
        } else { // RTL  bw - progressPos
          // Reversed layout mirrors the position from the far edge; the same example gives 110 -
          // 30 - 10 = 70.
          progressPos = getWidth() - (margin << 1) - progressPos - ts;
          g.clipRect(progressPos, margin, (getWidth() - (margin << 1)) - progressPos + (ts >> 1),
              getHeight() - (margin << 1));
        }
        paintFill(g);
        // Restore previous clipping region
        g.setClip(cX, cY, cW, cH);
      } else {
        if ((layoutFlags & 0x00000010) != 0) {
          progressPos = getWidth() - (margin << 1) - progressPos - ts;
        }
      }

      // The thumb is drawn only when it has thickness and its color is not fully transparent.
      if (ts > 0 && (thumbColor >>> 24) != 255) {
        if (fillImage != null) {
          int iX = 0, iY = 0, iH;
          if (fillArea != null) {
            iX = fillArea.getX();
            iY = fillArea.getY();
            iH = fillArea.getHeight();
          } else {
            iH = fillImage.getHeight();
          }
          g.drawImageRegion(fillImage, iX, iY, ts, iH, 0, progressPos, 0, 0);
        } else {
          g.setColor(thumbColor);
          g.fillRoundRect(progressPos + margin, margin, ts, getHeight() - (margin << 1),
              getArcWidth(), getArcHeight());
        }
      }

    } else { // V layout
      int bh = getHeight() - ts - (margin << 1), progressPos = bh * progress / maxProgress;
      if ((getForegroundColor() >>> 24) != 255) {
        if ((layoutFlags & 0x00000010) == 0) {
          g.clipRect(margin, margin, getWidth() - (margin << 1), progressPos + (ts >> 1));
        } else { // RTL bh - progressPos
          progressPos = getHeight() - (margin << 1) - progressPos - ts;
          g.clipRect(margin, progressPos, getWidth() - (margin << 1),
              (getHeight() - (margin << 1)) - progressPos + (ts >> 1));
        }
        paintFill(g);
        // Restore previous clipping region
        g.setClip(cX, cY, cW, cH);
      } else {
        if ((layoutFlags & 0x00000010) != 0) {
          progressPos = getHeight() - (margin << 1) - progressPos - ts;
        }
      }

      if (ts > 0 && (thumbColor >>> 24) != 255) {
        if (fillImage != null) {
          int iX = 0, iY = 0, iW;
          if (fillArea != null) {
            iX = fillArea.getX();
            iY = fillArea.getY();
            iW = fillArea.getWidth();
          } else {
            iW = fillImage.getWidth();
          }
          g.drawImageRegion(fillImage, iX, iY, iW, ts, 0, 0, progressPos, 0);
        } else {
          g.setColor(thumbColor);
          g.fillRoundRect(margin, progressPos + margin, getWidth() - (margin << 1), ts,
              getArcWidth(), getArcHeight());
        }
      }

    }
  }

  private void paintFill(GraphicsPainter g) {
    if (trackImage != null) {
      if (trackArea == null) {
        g.drawImage(trackImage, 0, 0, 0);
      } else {
        g.drawImageRegion(trackImage, trackArea.getX(), trackArea.getY(), trackArea.getWidth(),
            trackArea.getHeight(), 0, 0, 0, 0);
      }
    } else {
      g.setColor(getForegroundColor());
      g.fillRoundRect(0, 0, getWidth(), getHeight(), getArcWidth(), getArcHeight());
    }
  }

  public final void applyStyle() {
    // Reset so that a style without margins gets the derived thickness below.
    barThickness = 0;
    if (style != null) {
      if (style.margins != null) {
        layoutFlags = style.margins[0];
        barThickness = style.margins[1];
      }
      if (style.gridSpans != null) {
        if (style.gridSpans[0] != null) {
          setForegroundColor(style.gridSpans[0][0]);
        }
        if (style.gridSpans.length > 1) {
          if (style.gridSpans[1] != null) {
            thumbColor = style.gridSpans[1][0];
          }
        }
      }
      if (style.altSlots != null) {
        if (style.altSlots[0] != null) {
          trackImage = style.altSlots[0].getImage();
          trackArea = style.altSlots[0].getRect();
        }
        if (style.altSlots.length > 1) {
          if (style.altSlots[1] != null) {
            fillImage = style.altSlots[1].getImage();
            fillArea = style.altSlots[1].getRect();
          }
        }
      }
    }
    // A non-positive thickness is taken from the thumb image's width (horizontal) or height
    // (vertical); with no image it is the widget's height or width.
    if (barThickness <= 0) {
      if (fillImage != null) {
        if ((layoutFlags & 0x00000001) == 0) { // H layout
          if (fillArea != null) {
            barThickness = fillArea.getWidth();
          } else {
            barThickness = fillImage.getWidth();
          }
        } else {
          if (fillArea != null) {
            barThickness = fillArea.getHeight();
          } else {
            barThickness = fillImage.getHeight();
          }
        }

      } else {
        if ((layoutFlags & 0x00000001) == 0) { // H layout
          barThickness = getHeight();
        } else {
          barThickness = getWidth();
        }

      }
    }
  }

  public final void release() {
    setImage((Image) null);
    fillImage = null;
    trackImage = null;
  }

  public final void attachTo(Widget parent) {
    super.attachTo(parent);
  }

  public final Widget getOwner() {
    return super.getOwner();
  }

  public final void onPointerDragged(int x, int y) {
    updateProgress(x, y);
    super.onPointerDragged(x, y);
  }

  public final void onPointerPressed(int x, int y) {
    updateProgress(x, y);
    super.onPointerPressed(x, y);
  }

  private void updateProgress(int x, int y) {
    if ((layoutFlags & 0x00000001) == 0) { // H layout
      int bb = getWidth();
      if ((layoutFlags & 0x00000010) == 0) { // LTR
        // Adjust out-of-range cursor to the bound of track
        if (x > bb) {
          x = bb;
        }
        if (x < 0) {
          x = 0;
        }
        // Maps x over the full width: width 200, x 50 and max 100 give 25. A zero width throws
        // ArithmeticException.
        progress = (x * maxProgress) / bb;
      } else { // RTL
        if (x < 0) {
          x = 0;
        }
        if (x > bb) {
          x = bb;
        }
        // Reversed layout measures from the far edge, so x 50 of 200 gives 75.
        progress = ((bb - x) * maxProgress) / bb;
      }
    } else { // V layout
      int bb = getHeight();
      if ((layoutFlags & 0x00000010) == 0) { // LTR
        if (y > bb) {
          y = bb;
        }
        if (y < 0) {
          y = 0;
        }
        progress = (y * maxProgress) / bb;
      } else { // RTL
        if (y < 0) {
          y = 0;
        }
        if (y > bb) {
          y = bb;
        }
        progress = ((bb - y) * maxProgress) / bb;
      }
    }
    if (progress < 0) {
      progress = 0;
    }
    if (progress > maxProgress) {
      progress = maxProgress;
    }

    refresh();
  }

}
