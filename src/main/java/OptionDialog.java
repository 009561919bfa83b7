/*
 * Shows a title, a body of text lines and up to two soft-key buttons, and reports which button was
 * chosen. setText stores raw text, which render wraps on the next paint; setLines supplies ready
 * lines instead. setButtonMode rebuilds the buttons and places them on the soft-key bar by mode.
 * onCommand maps the pressed button to result 1, 2 or 3, hides the dialog on its RootScreen and
 * notifies listeners. Key repeats move scrollIndex, which render uses to choose the visible lines
 * and to drive the scroll box.
 */
import javax.microedition.lcdui.Image;

/**
 * Message dialog with soft-key buttons and a scrollable text body.
 */
public final class OptionDialog extends Dialog implements WidgetListener, Themed {

  private String pendingText = null;
  /**
   * The constructor calls setButtonMode, which replaces these entries before it returns.
   */
  private PopupMenu[] buttons = new PopupMenu[] {
      new PopupMenu("Ok"),
      new PopupMenu("Отмена")
  };
  /**
   * result is -1 before setButtonMode first runs, 0 after a mode change or pointer press, and 1 to
   * 3 once a button fires.
   */
  private int buttonMode = 0, result = -1;
  private String[] lines;
  private TextFont font;
  /**
   * textColor is used for the title, lineGap is added below each line, alignment is a
   * GraphicsPainter anchor, and visibleLines is computed by render and read by onKeyRepeated.
   */
  private int textColor = 0xFF, lineGap = 2, alignment = GraphicsPainter.ANCHOR_HCENTER,
      scrollIndex, visibleLines;
  private boolean dismissable = true;
  private BorderedImageBox scrollPanel = new BorderedImageBox();
  private LayoutData style;

  /**
   * Construct option dialog.
   *
   * @param title   title of dialog
   * @param text    text of dialog
   * @param options prepared text lines
   * @param mode    button mode
   */
  public OptionDialog(String title, String text, String[] options, int mode) {
    setTitle(title);
    setText(text);
    this.lines = options;
    setSoftKeys(new SoftKeyBar());
    setButtonMode(mode);
    setFont(SkinLoader.createFont(16));

  }

  public final void setButtonMode(int mode) {
    // New PopupMenu objects are made on each call, so onCommand matches only against the current
    // set.
    buttons = new PopupMenu[] {
        new PopupMenu(Strings.items[1]),
        new PopupMenu(Strings.items[3]),
        new PopupMenu("Еще...")
    };
    SoftKeyBar softKeyBar = getSoftKeys();
    softKeyBar.setLeftItem(null);
    softKeyBar.setRightItem(null);
    // The listener is removed first and added back only for modes that have buttons, so repeated
    // calls do not register it twice.
    softKeyBar.removeCommandListener(this);
    softKeyBar.setVisible(true);
    this.buttonMode = mode;
    // Mode 1 shows the first button on the left, 2 the second on the right, 3 both, 4 the first
    // and the third, and 5 the third and the second; any other mode hides the bar and is stored as
    // 0.
    if (mode == 1) {
      softKeyBar.setLeftItem(buttons[0]);
      softKeyBar.addCommandListener(this);
    } else if (mode == 2) {
      softKeyBar.setRightItem(buttons[1]);
      softKeyBar.addCommandListener(this);
    } else if (mode == 3) {
      softKeyBar.setLeftItem(buttons[0]);
      softKeyBar.setRightItem(buttons[1]);
      softKeyBar.addCommandListener(this);
    } else if (mode == 4) {
      softKeyBar.setLeftItem(buttons[0]);
      softKeyBar.setRightItem(buttons[2]);
      softKeyBar.addCommandListener(this);
    } else if (mode == 5) {
      softKeyBar.setLeftItem(buttons[2]);
      softKeyBar.setRightItem(buttons[1]);
      softKeyBar.addCommandListener(this);
    } else {
      softKeyBar.setVisible(false);
      this.buttonMode = 0;
    }
    // Clears any earlier choice so it is not reported again.
    result = 0;
  }

  public final void render(GraphicsPainter g) {
    if (lines == null && this.pendingText != null) {
      // Wraps to the current width minus 4, a 2-pixel inset on each side matching x = 2 below;
      // clearing pendingText makes this happen once per setText.
      lines = TextWrapper.wrap(pendingText, getFont(), getWidth() - 4);
      pendingText = null;
    }
    super.render(g);
    int tY = 2;
    if (getTitle() != null) {
      TextFont capFont = font;
      if (capFont == null) {
        capFont = TextFont.getDefault();
      }
      // Draw Title
      g.setColor(textColor);
      int x = getWidth() >> 1;
      g.setFont(capFont);
      g.drawText(getTitle(), x, tY, GraphicsPainter.ANCHOR_TOP | GraphicsPainter.ANCHOR_HCENTER);
      tY += capFont.getHeight() + lineGap;
    }
    int capHeight = 0;
    if (getSoftKeys() != null) {
      SoftKeyBar cap = getSoftKeys();
      TextFont capFont = cap.getFont();
      if (capFont == null) {
        capFont = TextFont.getDefault();
      }
      // Space kept at the bottom for the soft-key bar: its font height plus 2.
      capHeight = capFont.getHeight() + 2;
    }
    // Draw text contents
    if (lines != null) {
      TextFont textFont = getFont();
      if (textFont == null) {
        textFont = TextFont.getDefault();
      }
      int ygap = textFont.getHeight() + lineGap;
      // For example, height 200, tY 22, capHeight 18 and ygap 18 give (200-22-18)/18 = 8 visible
      // lines.
      visibleLines = (getHeight() - tY - capHeight) / ygap;
      if (lines.length - visibleLines > 0) { // Scrollable
        scrollPanel.setVisible(true);
        scrollPanel.setBounds(getWidth() - scrollPanel.getWidth() - 2, tY, 5,
            getHeight() - capHeight - tY);
        // Line number after scroll down:
        //    total lines count - visible lines count
        scrollPanel.setMaxValue(lines.length - visibleLines);
        scrollPanel.setValue(scrollIndex);
      } else {
        scrollPanel.setVisible(false);
      }
      // The lines from scrollIndex on, capped at visibleLines; with 12 lines, scrollIndex 6 and 8
      // visible lines, 6 are drawn.
      int maxIndex = lines.length - scrollIndex;
      // Exclude overflowed portion of text.
      if (maxIndex > visibleLines) {
        maxIndex = visibleLines;
      }
      // Centres the drawn block in the space between title and soft keys; 160 free pixels and 6
      // lines of 18 move tY down by (160-108)/2 = 26.
      tY += Math.max((((getHeight() - tY - capHeight) - (ygap * maxIndex)) >> 1), 0);
      g.setFont(textFont);
      g.setColor(getForegroundColor());
      int x = 2;
      if (alignment == GraphicsPainter.ANCHOR_HCENTER) {
        x = getWidth() >> 1;
      } else if (alignment == GraphicsPainter.ANCHOR_RIGHT) {
        x = getWidth() - 2;
      } else {
        // Any alignment other than centre or right is rewritten to left.
        alignment = GraphicsPainter.ANCHOR_LEFT;
      }
      // Drawing also stops at the first null line.
      for (int i = this.scrollIndex; i < this.scrollIndex + maxIndex && lines[i] != null; i++) {
        g.drawText(lines[i], x, tY, GraphicsPainter.ANCHOR_TOP | alignment);
        tY += ygap;
      }
    }

    // Paint scroll box
    if (scrollPanel.isVisible()) {
      // Save previous clipping region
      int cX = g.getClipX();
      int cY = g.getClipY();
      int cW = g.getClipWidth();
      int cH = g.getClipHeight();

      // The scroll box paints in its own coordinates, so the painter is moved to its origin and
      // clipped to its size, then moved back.
      g.translate(scrollPanel.getX(), scrollPanel.getY());
      g.clipRect(0, 0, scrollPanel.getWidth(), scrollPanel.getHeight());
      scrollPanel.paint(g);
      g.translate(-scrollPanel.getX(), -scrollPanel.getY());
      // Restore clipping region to previous
      g.setClip(cX, cY, cW, cH);
    }
  }

  public final boolean isDismissable() {
    return dismissable;
  }

  public final void setAlignment(int alignment) {
    this.alignment = alignment;
  }

  public final void setDismissable(boolean dismissable) {
    this.dismissable = dismissable;
  }

  /**
   * Return the button chosen by the user.
   *
   * @return 1, 2 or 3 for the chosen button, 0 or -1 if none was chosen
   **/
  public final int getResult() {
    return result;
  }

  public final void handleEvent(ColorBuffer c) { onCommand(c); }

  public final void onCommand(ColorBuffer c) {
    // Matched on the owner of the command's ColorBuffer; any other command leaves result
    // unchanged.
    if (c.getOwner() == buttons[0]) {
      result = 1;
    } else if (c.getOwner() == buttons[1]) {
      result = 2;
    } else if (c.getOwner() == buttons[2]) {
      result = 3;
    }
    if (result > 0 && getOwner() instanceof RootScreen) {
      // The third button never closes the dialog, and no button does when dismissable is false;
      // listeners are notified in every case.
      if (result != 3 && dismissable) {
        ((RootScreen) getOwner()).hidePopup(this, AppState.animations);
      }
      notifyResult(this);
    }
  }

  protected final void onShow(RootScreen parent) {
    attachTo(parent);
    activate();
  }

  protected final void onHide() {
    attachTo(null);
    deactivate();
  }

  public final LayoutData getStyle() {
    return style;
  }

  public final void applyStyle() {
    setButtonMode(this.buttonMode);
    if (style != null) {
      // Style for the scroll box, built from entries of this dialog's style.
      LayoutData dialogStyle = new LayoutData();
      Widget dlg = getSoftKeys();
      dlg.setBackgroundColor(0xFF000000);
      if (style.gridSpans != null) {
        if (style.gridSpans[0] != null) {
          textColor = style.gridSpans[0][0];
        }
        if (style.gridSpans.length > 1) {
          if (style.gridSpans[1] != null) {
            dlg.setForegroundColor(style.gridSpans[1][0]);
          }
        }
      }
      if (style.margins != null) {
        // Margin entries: 0 is the title font size, 1 the soft-key font size, and 2 to 5 the
        // scroll box margins, so at least 6 entries are read.
        font = SkinLoader.createFont(style.margins[0]);
        dlg.setFont(SkinLoader.createFont(style.margins[1]));
        dialogStyle.margins = new int[4];
        for (int i = 0; i < 4; i++) {
          dialogStyle.margins[i] = style.margins[2 + i];
        }
      }
      // Try to calculate the extent
      int minWidth = getWidth(), minHeight = getHeight();
      // minWidth and minHeight start as the old size and are replaced by the image or image-area
      // size when an image is set; the dialog itself is first sized to zero.
      resizeBy(-minWidth, -minHeight);
      if (getImage() != null) {
        if (getImageArea() != null) {
          minWidth = getImageArea().getWidth();
          minHeight = getImageArea().getHeight();
        } else {
          minWidth = getImage().getWidth();
          minHeight = getImage().getHeight();
        }
      }
      if (style.parts[0] != null) {
        applyBounds(style.parts[0]);
      } else {
        // Without part bounds, the position is minus the size; a width or height that is still not
        // positive then falls back to the minimum.
        setBounds(-minWidth, -minHeight, minWidth, minHeight);
      }
      if (getWidth() <= 0) {
        setWidth(minWidth);
      }
      if (getHeight() <= 0) {
        setHeight(minHeight);
      }

      // Style of the scroll box
      if (style.gridSpans != null) {
        if (style.gridSpans.length > 2) {
          // gridSpans entries 2 to 5 become the scroll box spans and entries 6 and 7 its
          // gridSpans; entries past the array end are skipped.
          dialogStyle.spans[0] = style.gridSpans[2];
        }
        if (style.gridSpans.length > 3) {
          dialogStyle.spans[1] = style.gridSpans[3];
        }
        if (style.gridSpans.length > 4) {
          dialogStyle.spans[2] = style.gridSpans[4];
        }
        if (style.gridSpans.length > 5) {
          dialogStyle.spans[3] = style.gridSpans[5];
        }
        dialogStyle.gridSpans = new int[2][];
        if (style.gridSpans.length > 6) {
          dialogStyle.gridSpans[0] = style.gridSpans[6];
        }
        if (style.gridSpans.length > 7) {
          dialogStyle.gridSpans[1] = style.gridSpans[7];
        }
      }
      if (style.altSlots != null) {
        // The Dialog images are SelectBackground, ScrollHandle, ScrollButton1, ScrollButton2; the
        // scroll box takes thumb, start cap and end cap.
        dialogStyle.altSlots = new ImageRef[] {style.altSlots[1], style.altSlots[2], style.altSlots[3]};
      }
      scrollPanel.setStyle(dialogStyle);
      SkinLoader.applyStyle(dialogStyle, scrollPanel);
      scrollPanel.applyStyle();
    }

  }

  public final void release() {
    setImage((Image) null);
  }

  public final void setStyle(LayoutData style) {
    this.style = style;
  }

  public final String[] getLines() {
    return lines;
  }

  public final void setLines(String[] lines) {
    this.lines = lines;
    this.scrollIndex = 0;
  }

  public final void setText(String text) {
    this.pendingText = text;
    this.lines = null;
    this.scrollIndex = 0;
  }

  public final void setMessage(String text) { setText(text); }

  public final void setType(int mode) { setButtonMode(mode); }

  public final void setAlign(int alignment) { setAlignment(alignment); }

  public final String[] getFields() { return getLines(); }

  public final void onKeyPressed(int code) {
    // The key code -205 triggers the first button in every mode that has it, which excludes 0, 2
    // and 5.
    if ((code == -205) & (buttonMode != 0) && buttonMode != 2 && buttonMode != 5) {
      onCommand(new ColorBuffer(buttons[0]));
    } else {
      super.onKeyPressed(code);
    }
  }

  public final void refresh() {
    // Skip refreshing while the dialog has no owner
    if (getOwner() == null) return;
    super.refresh();
  }

  public final void onPointerPressed(int x, int y) {
    // A press that fires no button leaves result at 0.
    result = 0;
    super.onPointerPressed(x, y);
  }

  /**
   * Perform scrolling if necessary.
   *
   * @param code the key code, -201 scrolls up and -202 scrolls down
   */
  public final void onKeyRepeated(int code) {
    super.onKeyRepeated(code);
    if (lines != null) {
      if (code == -201) {
        scrollIndex--;
        // Scrolling up at the top keeps scrollIndex at 0 and does not repaint.
        if (scrollIndex < 0) {
          scrollIndex = 0;
        } else {
          refresh();
        }
      } else if (code == -202) {
        scrollIndex++;
        // The lower limit is lines.length - visibleLines, but never below 0; 12 lines with 8
        // visible stop at 4. Only a real change repaints.
        if (scrollIndex > lines.length - visibleLines) {
          scrollIndex = Math.max(0, lines.length - visibleLines);
        } else {
          refresh();
        }
      }
    }
  }

}
