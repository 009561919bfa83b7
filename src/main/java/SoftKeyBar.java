/*
 * SoftKeyBar draws a caption bar along the parent's bottom and routes soft-key presses to one of
 * two popup menus, sliding them in and out through the widget's Transition when one is set. A key
 * arrives in handleKey: with no popup active, -6 or -7 picks a slot, the popup is laid out above
 * the bar, made visible and the bar marked active. While active, every key goes to the selected
 * popup until it hides itself, which ends the active state. Pointer taps on a caption are turned
 * into the same key codes. Submenus that ask to be updated are placed and animated by updateItem
 * and layoutItem.
 */
import javax.microedition.lcdui.Image;

/**
 * Soft-key bar holding up to two PopupMenu popups, slot 0 opened by the left soft key (-6) and slot
 * 1 by the right (-7); only one popup, the selected slot, is active at a time.
 */
public final class SoftKeyBar extends Widget {

	/**
	 * Captions drawn on the bar while either popup is visible; setLabels keeps at least two
	 * entries, since paint reads indexes 0 and 1.
	 */
	private String[]	labels			= {"Выбрать", "Отмена"};

	private String		title		= null;
	/**
	 * Slot 0 is the left popup and slot 1 the right; the constructor always makes the array two
	 * long.
	 */
	private PopupMenu[]		items;
	/**
	 * Slot read by getActiveItem, passKey and the key handlers; setSelectedIndex stores the value
	 * as given, so only 0 or 1 keep those array reads in range.
	 */
	private int				selected	= 0;


	/**
	 * Set by a soft-key release or a pointer press on a caption, cleared by the next handleKey or
	 * by a pointer release above or below the caption row; while set, paint shifts that side's
	 * caption by one pixel.
	 */
	private boolean		leftPressed	= false;
	private boolean		rightPressed = false;

	public SoftKeyBar() {
		super();
		this.items = new PopupMenu[2];

	}

	private void setSlot(PopupMenu item, int slot) {
		if (item == null) {
			if (this.items[slot] != null) this.items[slot].setParent(null);
		} else {
			item.setParent(this);
			item.reset();
			item.setVisible(false);
		}
		this.items[slot] = item;
		
	}
	

	public final int getSelectedIndex() {
		return this.selected;
	}

	public final void setSelectedIndex(int index) {
		this.selected = index;
	}

	public final PopupMenu getLeftItem() {
		return this.items[0];
	}

	public final PopupMenu getRightItem() {
		return this.items[1];
	}

	public final void setLeftItem(PopupMenu item) {
		setSlot(item, 0);
	}

	public final void setRightItem(PopupMenu item) {
		setSlot(item, 1);
	}

	/**
	 * Returns the selected popup only while it is shown, so callers get null both for an empty
	 * slot and for a hidden popup.
	 */
	public final PopupMenu getActiveItem() {
		if (this.items[this.selected] == null) return null;
		if (this.items[this.selected].isVisible()) return this.items[this.selected];
		return null;
	}

	// -6 and -7 are the left and right soft key codes
	public final void handleKey(int key) {
		// Any key clears the pressed-caption offsets set by handleKeyRelease.
		if (this.rightPressed || this.leftPressed) {
			this.rightPressed = false;
			this.leftPressed = false;
		}
		// While a popup is open the key belongs to it; the bar reacts only once the popup has
		// hidden itself.
		if (this.isActive()) {
			if (this.items[this.selected] != null) {
				this.items[this.selected].handleKey(key);
				if (!this.items[this.selected].isVisible()) {
					// Slide-out moves the popup from its place toward the nearer parent edge.
					// Example: in a 240-wide parent at offset 0, a popup at x 150 is past the
					// midpoint 120, so stopX is 240; at x 10 it leaves to the left with stopX
					// equal to minus its width. A quarter of its width and height go in the last
					// two arguments.
					if (this.getTransition() != null) {
						this.layoutItem(this.items[this.selected]);
						int offX = this.getParent().getOffsetX();
						int offY = this.getParent().getOffsetY();
						int startX = offX + this.items[this.selected].getX();
						int startY = offY + this.items[this.selected].getY();
						int stopX = (startX > offX + (this.getParent().getWidth() >> 1)) ? offX + this.getParent().getWidth() : offX - this.items[this.selected].getWidth();
						int stopY = (startY + this.items[this.selected].getHeight() > offY + (this.getParent().getHeight() >> 1)) ? offY + this.getParent().getHeight() : offY - this.items[this.selected].getHeight();
						Transition.start(this.getTransition(), this.getParent(), offY, offX, offY, this.items[this.selected], startX, startY, stopX, stopY, this.items[this.selected].getWidth() >> 2, this.items[this.selected].getHeight() >> 2);
					}
					this.setActive(false);
				}
				return;
			}
			// Active with an empty slot: nothing can take the key, so the bar just leaves the
			// active state.
			this.setActive(false);
			return;
		}
		// Any other key keeps the previously selected slot, so it opens that popup again.
		if (key == -6) {
			this.selected = 0;
		} else if (key == -7) this.selected = 1;
		if (this.items[this.selected] != null) {
			// An empty popup is not shown and the bar only repaints, yet the action below still
			// fires for the slot.
			if (this.items[this.selected].getItemCount() > 0) {
				this.layoutItem(this.items[this.selected]);
				if (this.getTransition() != null) {
					this.layoutItem(items[this.selected]);
					int offX = this.getParent().getOffsetX();
					int offY = this.getParent().getOffsetY();
					int startX = offX + this.items[this.selected].getX();
					int startY = offY + this.items[this.selected].getY();
					int stopX = (startX > offX + (this.getParent().getWidth() >> 1)) ? offX + this.getParent().getWidth() : offX - this.items[this.selected].getWidth();
					int stopY = (startY + this.items[this.selected].getHeight() > offY + (this.getParent().getHeight() >> 1)) ? offY + this.getParent().getHeight() : offY - this.items[this.selected].getHeight();
					// The screen is captured before the popup becomes visible, and the slide runs
					// from the off-screen stop point to the laid-out place, the reverse of the
					// close path.
					this.getTransition().captureScreen(this.getParent());
					Transition.start(this.getTransition(), this.getParent(), offY, offX, offY, this.items[this.selected], stopX, stopY, startX, startY, this.items[this.selected].getWidth() >> 2, this.items[this.selected].getHeight() >> 2);
				}
				this.setActive(true);
				this.items[this.selected].setVisible(true);
				this.getParent().repaint();
			} else this.repaint();
			this.fireAction(this.items[this.selected]);
		}
	}

	/**
	 * Only marks the caption as pressed and repaints; opening happens on the key press in
	 * handleKey. The release is also passed to the open popup.
	 */
	public final void handleKeyRelease(int key) {
		if (key == -6) {
			this.leftPressed = true;
			this.repaint();
		} else if (key == -7) {
			this.rightPressed = true;
			this.repaint();
		}
		if (this.isActive()) if (this.items[this.selected] != null) this.items[this.selected].handleKeyRelease(key);
	}

	/**
	 * Forwards to the selected popup whether or not it is visible.
	 */
	public final void passKey(int key) {
		if (this.items[this.selected] != null) this.items[this.selected].passKey(key);
	}

	public final void setVisible(boolean visible) {
		super.setVisible(visible);
		this.setLayoutDirty(true);
	}

	protected final void paint(GraphicsPainter g) {
		this.paintBackground(g);
		TextFont font;
		if ((font = this.getFont()) == null) font = TextFont.getDefault();
		g.setFont(font);
		g.setColor(this.getColor());
		// Padding of 2 on each side is used when none is set.
		int offsetLeft = 2, offsetTop = 2, offsetRight = 2, offsetBottom = 2;
		if (this.getPadding() != null) {
			offsetLeft = this.getPadding().getLeft();
			offsetTop = this.getPadding().getTop();
			offsetRight = this.getPadding().getRight();
			offsetBottom = this.getPadding().getTop();
		}
		if (this.leftPressed) {
			offsetLeft++;
			offsetTop++;
		}
		if (this.rightPressed) {
			offsetRight++;
			offsetBottom++;
		}
		// With both popups hidden the bar shows each popup's own label; once either is open it
		// shows the two fixed labels instead.
		if (this.items[0] == null || !this.items[0].isVisible())
			if (this.items[1] == null || !this.items[1].isVisible()) {
				if (this.items[0] != null && this.items[0].getLabel() != null) g.drawText(this.items[0].getLabel(), offsetLeft, offsetTop, GraphicsPainter.ANCHOR_LEFT | GraphicsPainter.ANCHOR_TOP);
				if (this.items[1] != null && this.items[1].getLabel() != null) g.drawText(this.items[1].getLabel(), this.getWidth() - offsetRight, offsetBottom, GraphicsPainter.ANCHOR_RIGHT | GraphicsPainter.ANCHOR_TOP);
				return;
			}
		g.drawText(this.labels[0], offsetLeft, offsetTop, GraphicsPainter.ANCHOR_LEFT | GraphicsPainter.ANCHOR_TOP);
		g.drawText(this.labels[1], this.getWidth() - offsetRight, offsetBottom, GraphicsPainter.ANCHOR_RIGHT | GraphicsPainter.ANCHOR_TOP);
	}

	protected final void layoutContent() {
		TextFont font;
		if ((font = this.getFont()) == null) font = TextFont.getDefault();
		if (!this.hasFixedSize()) {
				// Without a fixed size the bar spans the parent's width, is one text line plus 2
				// pixels tall and sits 1 pixel above the parent's bottom. Example: parent 320 high
				// and font 16 give height 18 and y 320 - 18 - 1 = 301.
				this.setSize(this.getParent().getWidth(), font.getHeight() + 2);
				this.setPosition(0, this.getParent().getHeight() - this.getHeight() - 1);
		}
		super.layoutContent();
	}

	/**
	 * Animates submenu popups of a MenuItem in from or out to the parent's bottom edge when the
	 * menu expands or collapses; every other case is passed to the parent.
	 */
	protected final void updateItem(Widget item) {
		if (item instanceof PopupMenu) {
			this.layoutItem(item);
			if (item.getParent() instanceof MenuItem) {
				MenuItem scr = (MenuItem) item.getParent();
				// Animation needs both the popup's animated flag and a transition; otherwise the
				// popup only toggles visibility and the parent repaints.
				boolean use = ((PopupMenu) item).animated && this.getTransition() != null;
				if (scr.isExpanded() && !item.isVisible()) {
					if (use) {
						// When the open top-level popup caches, its cached image is handed to the
						// submenu before the capture.
						if (this.items[this.selected] != null && this.items[this.selected].isCaching()) item.setCachedImage(this.items[this.selected].getCachedImage());
						this.layoutItem(item);
						int offX = this.getParent().getOffsetX();
						int offY = this.getParent().getOffsetY();
						int startX = offX + item.getX();
						int startY = offY + item.getY();
						int stopX = startX;
						int stopY = offY + this.getParent().getHeight();
						this.getTransition().captureScreen(this.getParent());
						// Submenus slide only vertically, from the parent's bottom edge up to
						// their place. Example: offset 0, parent 320 high, popup at y 200 gives
						// stopY 320 and, since minus binds before the shift, (320 - 200) >> 2 = 30
						// as the last argument.
						Transition.start(this.getTransition(), this.getParent(), offY, offX, offY, item, stopX, stopY, startX, startY, 0, stopY - startY >> 2);
					}
					item.setVisible(true);
					this.getParent().repaint();
				} else if (!scr.isExpanded() && item.isVisible()) {
					if (use) {
						this.layoutItem(item);
						int offX = this.getParent().getOffsetX();
						int offY = this.getParent().getOffsetY();
						int startX = offX + item.getX();
						int startY = offY + item.getY();
						int stopX = startX;
						int stopY = offY + this.getParent().getHeight();
						// On collapse any cached image is passed to restoreScreen and dropped
						// before the slide back down.
						if (item.getCachedImage() != null) {
								this.getTransition().restoreScreen(item);
								item.setCachedImage((Image) null);
						}
						Transition.start(this.getTransition(), this.getParent(), offY, offX, offY, item, startX, startY, stopX, stopY, 0, stopY - startY >> 2);
					}
					item.setVisible(false);
					this.getParent().repaint();
				} else this.getParent().updateItem(item);
			} else this.getParent().updateItem(item);
		} else this.getParent().updateItem(item);
	}

	/**
	 * Runs only when the widget reports its layout as dirty. After laying out the content it
	 * places a popup: the left one at the left padding, the right one flush with the right
	 * padding, both with the bottom edge at the bar's top plus the top padding.
	 */
	private void layoutItem(Widget item) {
		if (item.isLayoutDirty()) {
			item.layoutContent();
			if (item instanceof PopupMenu) {
				int offLeft = 2, offTop = 2, offRight = 2;
				if (this.getPadding() != null) {
					offLeft = this.getPadding().getLeft();
					offTop = this.getPadding().getTop();
					offRight = this.getPadding().getRight();
				}
				Widget owner = null;
				if (item == this.items[0])
					item.setPosition(offLeft, this.getY() - item.getHeight() + offTop);
				else if (item == this.items[1])
					item.setPosition(this.getWidth() - item.getWidth() - offRight, this.getY() - item.getHeight() + offTop);
				else {
					// A submenu inside a MenuItem is placed relative to the menu's owner, not
					// the menu.
					if ((owner = item.getParent()) instanceof MenuItem) owner = owner.getParent();
					// A submenu keeps its own coordinates as an offset from its owner.
					if (owner != null) item.setPosition(owner.getX() + item.getX(), owner.getY() + item.getY());
				}
				// A popup running past the parent's bottom is lifted to end above the bar, and one
				// above the top is then pinned at 0.
				if (item.getY() + item.getHeight() > this.getParent().getHeight()) item.setY(this.getParent().getHeight() - item.getHeight() - this.getHeight() + offTop);
				if (item.getY() < 0) item.setY(0);
				// Past the right edge, a top-level popup is pushed back inside the right padding
				// while a submenu flips to its owner's left side, falling back to the right edge
				// if that goes negative.
				if (item.getX() + item.getWidth() > this.getParent().getWidth()) {
					if (owner == null)
						item.setX(this.getParent().getWidth() - item.getWidth() - offRight);
					else item.setX(owner.getX() - item.getWidth() - offRight);
					if (item.getX() < 0) item.setX(this.getParent().getWidth() - item.getWidth() - offRight);
				}
				if (item.getX() < 0) item.setX(0);
			}
		}
	}

	/**
	 * Repaints the whole parent, since open popups draw outside the bar.
	 */
	public final void refresh() {
		if (this.getParent() != null) this.getParent().repaint();
	}

	/**
	 * Elements may still be null; the pointer handlers skip null labels when measuring.
	 */
	public final void setLabels(String[] labels) {
		if (labels == null) return;
		if (labels.length < 2) return;
		this.labels = labels;
	}

	public final void handlePointerPressed(int x, int y) {
		super.handlePointerPressed(x, y);

		TextFont font;
		if ((font = this.getFont()) == null) font = TextFont.getDefault();

		int offsetLeft = 2, offsetTop = 2, offsetRight = 2;
		if (this.getPadding() != null) {
			offsetLeft = this.getPadding().getLeft();
			offsetTop = this.getPadding().getTop();
			offsetRight = this.getPadding().getRight();
		}

		// Hit widths follow whichever captions paint draws in the same state.
		int wl = 0, wr = 0;
		// The hit row runs from the top padding to the bar's bottom edge.
		int h = this.getHeight() - offsetTop;

		// Hit widths follow whichever captions paint draws in the same state.
		if (this.items[0] != null && this.items[0].isVisible() || (this.items[1] != null && this.items[1].isVisible())) {
			if (this.labels[0] != null) wl = font.stringWidth(this.labels[0]);
			if (this.labels[1] != null) wr = font.stringWidth(this.labels[1]);
		} else {
			if (this.items[0] != null && this.items[0].getLabel() != null)
				wl = font.stringWidth(this.items[0].getLabel());
			if (this.items[1] != null && this.items[1].getLabel() != null)
				wr = font.stringWidth(this.items[1].getLabel());
		}

		// A press inside the left caption acts as releasing -6 and inside the right caption as
		// releasing -7, so it only marks the caption; the popup opens on pointer release.
		if (y > offsetTop && y < (offsetTop + h))
			if (x > offsetLeft && x < offsetLeft + wl)
				this.handleKeyRelease(-6);
			else if (x < this.getWidth() - offsetRight && x > this.getWidth() - offsetRight - wr) this.handleKeyRelease(-7);
	}

	public final void handlePointerReleased(int x, int y) {
		super.handlePointerReleased(x, y);

		TextFont font;
		if ((font = this.getFont()) == null) font = TextFont.getDefault();

		int offsetLeft = 2, offsetTop = 2, offsetRight = 2;
		if (this.getPadding() != null) {
			offsetLeft = this.getPadding().getLeft();
			offsetTop = this.getPadding().getTop();
			offsetRight = this.getPadding().getRight();
		}

		int wl = 0, wr = 0;
		int h = this.getHeight() - offsetTop;

		if (this.items[0] != null && this.items[0].isVisible() || (this.items[1] != null && this.items[1].isVisible())) {
			if (this.labels[0] != null) wl = font.stringWidth(this.labels[0]);
			if (this.labels[1] != null) wr = font.stringWidth(this.labels[1]);
		} else {
			if (this.items[0] != null && this.items[0].getLabel() != null)
				wl = font.stringWidth(this.items[0].getLabel());
			if (this.items[1] != null && this.items[1].getLabel() != null)
				wr = font.stringWidth(this.items[1].getLabel());
		}

		// A release on a caption acts as the soft-key press that opens or drives the popup; a
		// release within the row but off both captions does nothing.
		if (y > offsetTop && y < (offsetTop + h))
			if (x > offsetLeft && x < offsetLeft + wl)
				this.handleKey(-6);
			else if (x < this.getWidth() - offsetRight && x > this.getWidth() - offsetRight - wr)
				this.handleKey(-7);
			else ;
		else if (this.leftPressed || this.rightPressed) {
			this.leftPressed = false;
			this.rightPressed = false;
			this.repaint();
		}

	}

}
