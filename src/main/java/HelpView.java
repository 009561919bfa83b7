/*
 * Shows a scrollable help text. loadHelp reads a text resource, setText wraps it to the panel
 * width, and paint draws the rows from firstLine on, shifted by scrollY pixels, under a header and
 * beside a thin scroll bar. Keys step by a line or a page, and update then glides scrollY by up to
 * one font height. Touch drags move scrollY a pixel at a time and turn each full line height into
 * a one-line step. firstLine picks the first drawn row and itemIndex drives the scroll bar; each
 * is clamped on its own.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class HelpView extends Component {
	/**
	 * Null until setText runs, and it must be set before update or any scroll handler runs, since
	 * they read lines.length.
	 */
	private String[] lines = null;
	private ProgressBarBorder scrollBar = null;
	private TextLabel header = null;
	private int pading = 5;
	private int topMargin = 5;
	private int reserved = 0;
	private int itemIndex = 0;
	private int firstLine = 0;
	/**
	 * Number of rows that fit in the panel height, computed in setText; it is also the page size
	 * for page up and page down.
	 */
	private int lineCount;
	/**
	 * Holds the last key code. It is -1 after a touch press, so paint takes its plain branch and
	 * update glides nothing.
	 */
	private int lastKeyPressed;
	private int scrollY = 0;
	/**
	 * Direction of the previous line step, used to undo one firstLine change when the direction
	 * reverses.
	 */
	private int oldKeyPressed = -1;
	private int octY = 0;
	private int speed = 3;
	/**
	 * Becomes true on the first update call and stays true; it switches keyPressed and paint to
	 * the gliding behaviour.
	 */
	private boolean isChek = false;
	private boolean skipUp = true;
	private int[] xy = null;
	private boolean pressDown = false;

	public HelpView() {
		scrollBar = new ProgressBarBorder();
		header = new TextLabel();
	}

	public final void loadHelp() {
		if (getParent() != null) {
			if (needsLayout()) {
				// Bounds are set before setText, which takes lineCount and the wrap width from
				// them; the menu bar height is left out when the parent is a RootScreen.
				setBounds(5, 5, getParent().getWidth() - 10,
						getParent().getHeight()
								- (getParent() instanceof RootScreen ? ((RootScreen) getParent())
										.getMenuBar().getHeight() : 0) - 10);
			}

			InputStream in;
			if ((in = SkinLoader.openResource("resource://help/rus.txt")) != null) {

				StreamAdapter vin = new StreamAdapter(in);
				try {
					char[] buffer = new char[16784];
					StringBuffer text = new StringBuffer();
					int l;
					while ((l = vin.read(buffer)) > 0) {
						text.append(buffer, 0, l);
					}
					setText(text.toString());
				} catch (Throwable t) {
					setText("Файл не найден");
				} finally {
					try {
						in.close();
					} catch (Exception e) {
					}
					try {
						vin.close();
					} catch (Exception e) {
					}
				}
			} else {
				setText("Файл не найден");
			}
		}
		header.setText("Инструкция");
	}

	protected final void initialize() {
		super.initialize();
		resetScrollBar();
		HelpView _this = this;

		_this.header.setBackgroundColor(0xAAAAAA);
		_this.header.setFont(
				TextFont.getFont(
						0,
						TextFont.HEADER_STYLE,
						TextFont.HEADER_SIZE));
		_this.header.setForegroundColor(0x00ff00);

		_this.setBackgroundColor(0xA0000000);
		_this.setFont(SkinLoader.createFont(0));
		_this.setForegroundColor(0xFFFFFF);
		_this.setAlignment(2);
	}

	protected final void release() {
		super.release();
		setBackgroundImage((Image) null);
	}

	protected final void paint(GraphicsPainter g) {
		super.paintBackground(g);

		g.setFont(getFont());
		g.setColor(getForegroundColor());

		int px = g.getClipX();
		int py = g.getClipY();
		int pw = g.getClipWidth();
		int ph = g.getClipHeight();
		int top = getFont().getHeight();
		// Clips text to the area below the header; for example, font height 16 and topMargin 5
		// give a clip from y 21 with height getHeight() - 26.
		g.setClip(pading, topMargin + top, getWidth() - 2 * pading, getHeight()
				- ((topMargin << 1) + top));

		if (lines != null) {
			int count = 0;
			if (lastKeyPressed != -201) {
				// Draws five rows past one screen so a glide never exposes a gap; for example,
				// firstLine 3 and lineCount 10 draw rows 3 to 17, or up to the last row if there
				// are fewer.
				int len = (firstLine + lineCount + 5 >= lines.length) ? lines.length
						: firstLine + lineCount + 5;
				for (int i = firstLine; i < len; ++i) {
					g.drawText(lines[i], pading, 0
							+ scrollY + top * count + TextFont.getDefault().getHeight()
							+ topMargin, 0);
					count++;
				}
			} else {
				if (isChek) {
					if (firstLine > 0) {
						int i = 0;
						int len = (firstLine + lineCount + 5 >= lines.length) ? lines.length
								: firstLine + lineCount + 5;
						for (i = firstLine; i < len; ++i) {
							g.drawText(lines[i], pading, 0
									+ scrollY + top * (count - 1)
									+ TextFont.getDefault().getHeight() + topMargin, 0);
							count++;
						}
					} else {
						int i = 0;
						int len = (firstLine + lineCount + 5 >= lines.length) ? lines.length
								: firstLine + lineCount + 5;
						for (i = firstLine; i < len; ++i) {
							g.drawText(lines[i], pading, 0
									+ scrollY + top * count + TextFont.getDefault().getHeight()
									+ topMargin, 0);
							count++;
						}
					}
				}
			}
		}

		g.setClip(px, py, pw, ph);

		if (scrollBar != null) {
			g.translate(scrollBar.getX(), scrollBar.getY());
			g.clipRect(0, 0, scrollBar.getWidth(), scrollBar.getHeight());
			scrollBar.paint(g);
			g.translate(-scrollBar.getX(), -scrollBar.getY());
			g.setClip(px, py, pw, ph);
		}

		if (header != null) {
			g.translate(header.getX(), header.getY());
			g.clipRect(0, 0, header.getWidth(), header.getHeight());
			header.paint(g);
			g.translate(-header.getX(), -header.getY());
			g.setClip(px, py, pw, ph);
		}
	}

	private void setText(String text) {
		// For example, height 200, topMargin 5 and font height 15 give 200 / 20 = 10 rows.
		lineCount = getHeight() / (topMargin + getFont().getHeight());
		lines = TextWrapper
				.wrap(text, getFont(), getWidth() - (pading << 1));
		resetScrollBar();
	}

	protected final void layout() {
		super.layout();
		if (getParent() != null) {
			setBounds(5, 5, getParent().getWidth() - 10,
					getParent().getHeight()
							- (getParent() instanceof RootScreen ? ((RootScreen) getParent())
									.getMenuBar().getHeight() : 0) - 10);
		}
		if (scrollBar != null) {
			int h = getFont().getHeight();

			HelpView _this = this;
			_this.scrollBar.setBounds(_this.getWidth() - 3, _this.topMargin
					+ (h * 3 >> 1), 3, _this.getHeight() - _this.topMargin
					- (h << 1));
		}

		if (header != null) {
			HelpView _this = this;
			_this.header.setBounds(_this.pading, _this.topMargin, _this.getWidth()
					- (_this.pading << 1), _this.header.getFont().getHeight());
			_this.header.setVisible(true);
		}
		if (getBackgroundImage() == null || getBackgroundImage().getWidth() != getWidth()) {
			setBackgroundImage((Image) null);
			setBackgroundImage(ColorBuffer.createSolidImage(getWidth(),
					getHeight() >> 2, getBackgroundColor()));
		}
	}

	private void resetScrollBar() {
		scrollBar.setVisible(false);
		scrollBar.setThumbWidth(3);
		scrollBar. setThumbHeight(3);
		scrollBar.setBackgroundColor(0x777777);
		scrollBar. setThumbColor(0x777777);
		scrollBar.setVisible(true);
		scrollBar.setMaxValue(((lines == null) ? 0 : lines.length));
		itemIndex = 0;
		scrollBar.setValue(itemIndex);
		scrollBar.setForegroundColor(0x444444);
	}

	private void downList() {
		firstLine++;
		if (firstLine > lines.length - 1) {
			firstLine = (lines.length - 1);
		}

		itemIndex++;
		// Near the end the index jumps to lines.length so the bar shows full; with 20 rows, 18
		// steps to 19, which is at least 19 and becomes 20.
		if (itemIndex >= lines.length - 1) {
			itemIndex = lines.length;
		}
		scrollBar.setValue(itemIndex);
		repaint(this);
	}

	private void upList() {
		firstLine--;
		if (firstLine < 0) {
			firstLine = 0;
		}

		itemIndex--;
		if (itemIndex <= 1) {
			itemIndex = 0;
		}
		scrollBar.setValue(itemIndex);
		repaint(this);
	}

	public final boolean update() {
		isChek = true;
		int h = getFont().getHeight();
		if (!pressDown) {
			if (lastKeyPressed == -202) {
				// Glides 3 pixels per call and stops once the offset reaches one font height; with
				// height 15 the offset runs 0, -3 and so on down to -15.
				if (firstLine < lines.length - 1 && Math.abs(scrollY) < h) {
					scrollY -= speed ;
				}
			}

			if (lastKeyPressed == -201) {
				if (firstLine > 0 && Math.abs(scrollY) < h) {
					scrollY += speed ;
				}
			}
		}

		return super.update();
	}

	public final void onBack() {
		if (getParent() instanceof RootScreen) {
			((RootScreen) getParent()).closeChild(this);
		}
	}

	public final void onKeyDown(int key) {
		pressDown = false;
		lastKeyPressed = key;
		super.onKeyDown(key);
		keyPressed(key);
	}

	private void keyPressed(int key) {
		if (key == -201) {// up
			if (!isChek) {
				upList();
			} else {
				// On reversing from down, firstLine is raised first, so upList's decrement leaves
				// the first row unchanged and only the glide moves the text.
				if (oldKeyPressed == -202) {
					firstLine++;
				}

				scrollY = 0;
				skipUp = true;
				upList();
			}
			oldKeyPressed = -201;
		} else if (key == -202) {// down
			if (isChek) {
				scrollY = 0;
				// Likewise, the first down step, or a down step after an up step, lowers firstLine
				// first so that downList's increment cancels it.
				if (skipUp) {
					firstLine--;
					skipUp = false;
				} else {
					if (oldKeyPressed == -201) {
						firstLine--;
					}
				}
			}
			downList();
			oldKeyPressed = -202;
		} else if (key == -203) {// page up
			scrollY = 0;
			HelpView _this = this;
			_this.firstLine -= _this.lineCount;
			_this.itemIndex -= _this.lineCount;
			if (_this.firstLine < 0) {
				_this.firstLine = 0;
			}

			// Near the top the bar index follows firstLine; for example, lineCount 10 and
			// firstLine 8 move firstLine to 0 and itemIndex from -2 to 0.
			if (_this.itemIndex <= _this.lineCount) {
				if (_this.firstLine > 0) {
					_this.itemIndex = _this.firstLine;
				} else {
					_this.itemIndex = 0;
				}
			}
			_this.scrollBar.setValue(_this.itemIndex);

			_this.repaint(_this);
		} else if (key == -204) {// page down
			scrollY = 0;

			HelpView _this = this;
			// Pages down only while a full page remains below; with 30 rows and lineCount 10,
			// firstLine goes from 15 to 25 but stays at 25.
			if (_this.firstLine < _this.lines.length - _this.lineCount) {
				_this.firstLine += _this.lineCount;
			}

			if (_this.itemIndex < _this.lines.length - _this.lineCount) {
				_this.itemIndex += _this.lineCount;

				if (_this.itemIndex >= _this.lines.length
						- _this.lineCount) {
					_this.itemIndex = _this.lines.length;
				}
			}
			_this.scrollBar.setValue(_this.itemIndex);

			_this.repaint(_this);
		}
	}

	public final void onKeyUp(int key) {
	}

	public final void onKeyPress(int key) {
		pressDown = false;
		lastKeyPressed = key;
		super.onKeyPress(key);
		keyPressed(key);
	}

	public final void onPress(int x, int y) {
		super.onPress(x, y);
		scrollY = 0;
		lastKeyPressed = -1;
		pressDown = true;
		HelpView _this = this;
		_this.xy = null;
		_this.xy = new int[2];
		_this.xy[0] = x;
		_this.xy[1] = y;

		octY = y;
	}

	public final void onDrag(int x, int y) {
		super.onDrag(x, y);
		if (xy != null) {
			if (octY < y) {
				// scroll up
				scrollY++;
				// Each full default-font height of drag becomes a one-line step and the offset
				// restarts at 0; with height 12, that takes 12 pixels of movement.
				if (scrollY % TextFont.getDefault().getHeight() == 0) {
					firstLine--;
					itemIndex--;
					if (firstLine < 0) {
						firstLine = 0;
					}

					if (itemIndex <= 1) {
						itemIndex = 0;
					}
					scrollY = 0;
					scrollBar.setValue(itemIndex);
				}
				repaint(this);
			} else if (octY > y) {
				// scroll down
				scrollY--;
				if (Math.abs(scrollY) % TextFont.getDefault().getHeight() == 0) {
					firstLine++;
					itemIndex++;
					if (firstLine > lines.length - 1) {
						firstLine = (lines.length - 1);
					}

					if (itemIndex >= lines.length - 1) {
						itemIndex = lines.length;
					}
					scrollY = 0;
					scrollBar.setValue(itemIndex);
				}
				repaint(this);
			}
			octY = y;
		}
	}

	public final void onRelease(int x, int y) {
		super.onRelease(x, y);
		// Drops any partial drag offset and clears xy, so further drags are ignored until the next
		// press.
		scrollY = 0;
		HelpView _this = this;
		_this.xy = null;
	}
}
