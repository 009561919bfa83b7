/*
 * Slides the outgoing and incoming screens from their start positions to their end positions by
 * fixed steps. prepare resets the positions and snapshots both screens into images. Each advance
 * call then moves every coordinate one step and returns false once all four sit at their ends.
 * paint draws the snapshots at the current offsets, or renders a live screen when no snapshot
 * exists, and releaseImages drops the snapshots.
 */
import javax.microedition.lcdui.Image;

public final class ScreenTransition extends Transition {
	public ScreenTransition() {}
	
	private Image fromImage = null;
	private Image toImage = null;
	private boolean dirty = false;
	private int stepLimit = 80;
	
	private int offset = 0;
	private int stepFromX;
	private int stepFromY;
	private int stepToX;
	private int stepToY;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;

	public final void onResize(int width, int height) {
		super.onResize(width, height);
	    resetPositions();
	}
	
	public final boolean advance() {
		if (toX == toEndX && toY == toEndY && fromX == fromEndX && fromY == fromEndY) {
			return false;
		}
		
		// Steps are subtracted because resetPositions gives each one the sign that points toward
		// its end.
		if (fromX != fromEndX) fromX -= stepFromX;
		if (fromY != fromEndY) fromY -= stepFromY;
		if (toX != toEndX) toX -= stepToX;
		if (toY != toEndY) toY -= stepToY;
		
	    // Overshoot snaps to the end; toX 100, end 0 and stepX 30 run 100, 70, 40, 10, -20, which
	    // becomes 0. A zero step jumps straight to the end.
	    if (((stepToX > 0 && toX < toEndX) || (stepToX < 0 && toX > toEndX) || stepToX == 0) ) {
	    	toX = toEndX;
	    }
	    if (((stepToY > 0 && toY < toEndY) || (stepToY < 0 && toY > toEndY) || stepToY == 0) ) {
	    	toY = toEndY;
	    }
	    if (((stepFromX > 0 && fromX < fromEndX) || (stepFromX < 0 && fromX > fromEndX) || stepFromX == 0) ) {
	    	fromX = fromEndX;
	    }
	    if (((stepFromY > 0 && fromY < fromEndY) || (stepFromY < 0 && fromY > fromEndY) || stepFromY == 0) ) {
	    	fromY = fromEndY;
	    }
	    
		return true;
		
	}
	
	public final void releaseImages() {
		toImage = null;
		fromImage = null;
	    super.releaseImages();
	    System.gc();
	}
	
	public final void paint(GraphicsPainter g) {
		int px = g.getClipX();
		int py = g.getClipY();
		int pw = g.getClipWidth();
		int ph = g.getClipHeight();
		if (clipArea != null) {
			g.setClip(clipArea.getX(), clipArea.getY(), clipArea.getWidth(), clipArea.getHeight());
		}
		
		if (fromImage != null) {
			g.drawImage(fromImage, fromX, fromY, 0);
		} else {
			if (fromScreen != null) {
				// The other screen is hidden while this one renders, and its earlier visibility is
				// restored afterwards.
				boolean state = false;
				if (toScreen != null && toScreen != fromScreen) {
					state = toScreen.isVisible(); toScreen.setVisible(false);
				}
				
				g.translate(fromX, fromY);
				fromScreen.render(g);
				g.translate(-fromX, -fromY);
				
				if (toScreen != null && toScreen != fromScreen) {
					toScreen.setVisible(state);
				}
			}
		}
		
		if (toImage != null) {
			g.drawImage(toImage, toX, toY, 0);
		} else {
			if (toScreen != null) {
				boolean state = false;
				if (fromScreen != null && toScreen != fromScreen) {
					state = fromScreen.isVisible(); fromScreen.setVisible(false);
				}

				g.translate(toX, toY);
				toScreen.render(g);
				g.translate(-toX, -toY);

				if (fromScreen != null && toScreen != fromScreen) {
					fromScreen.setVisible(state);
				}
			}
		}
		

		g.setClip(px, py, pw, ph);
	}
	
	public final void prepare() {
	    resetPositions();

		if (fromImage == null) {
			fromImage = createImage(fromScreen);			
			// If the outgoing snapshot fails, this falls back to the app's current screen image;
			// the incoming one has no fallback, so paint renders that screen live.
			if (fromImage == null) {
				fromImage = App.getInstance().getScreenImage();
			}
		}
		if (toImage == null) {
			toImage = createImage(toScreen);
		}
		super.prepare();
	}
	private void resetPositions() {
	    fromX = fromStartX;		
	    fromY = fromStartY;		
	    toX = toStartX;		
	    toY = toStartY;		
		
	    // Each step is positive when the start lies past the end, negative when it lies before the
	    // end, and zero when they are equal.
	    if (fromX > fromEndX) {
	      stepFromX = stepX;
	    }
	    else if (fromX < fromEndX) {
	      stepFromX = -stepX;
	    }
	    else {
	      stepFromX = 0;
	    }
	    
	    if (fromY > fromEndY) {
	      stepFromY = stepY;
	    }
	    else if (fromY < fromEndY) {
	      stepFromY = -stepY;
	    }
	    else {
	    	stepFromY = 0;
	    }

	    if (toX > toEndX) {
	      stepToX = stepX;
	    }
	    else if (toX < toEndX) {
	      stepToX = -stepX;
	    }
	    else {
	      stepToX = 0;
	    }

	    if (toY > toEndY) {
	      stepToY = stepY;	
	    }
	    else if (toY < toEndY) {
	      stepToY = -stepY;	
	    }
	    else {
	    	stepToY = 0;
	    }
	}

	public final void setNextScreen(Widget screen) {
		if (screen != toScreen) {
			toImage = createImage(screen);
			super.setNextScreen(screen);
		}
	}

	public final void setPrevScreen(Widget screen) {
		if (screen != fromScreen) {
			fromImage = createImage(screen);
			super.setPrevScreen(screen);
			if (fromImage != null) {
				return;
			}			
		}
		// Reached when the screen already is the previous one or its snapshot failed.
		fromImage = App.getInstance().getScreenImage();
	}

	private static Image createImage(Widget screen) {
		if (screen != null) {
			// The screen is initialized and laid out first so that the width and height used for
			// the canvas are valid.
			if (!screen.isInitialized()) {
				screen.initialize();
			}
			if (screen.needsLayout()) {
				screen.layout();
			}
			
			// Any Throwable from creating or drawing the canvas, such as running out of memory,
			// yields null.
			try {
				Image canvas = Image.createImage(screen.getWidth(), screen.getHeight());
				// A screen with alpha below 255 renders itself. An opaque one renders its parent,
				// shifted so the screen's area lands at the canvas origin; a screen at (10, 20)
				// shifts the parent by (-10, -20). An opaque screen with no parent gets a canvas
				// with nothing drawn on it.
				if ((screen.getBackgroundColor() >>> 24) < 255) {
					screen.render(new GraphicsPainter(canvas.getGraphics()));
				} else {
					if (screen.getParent() != null) {
						GraphicsPainter g = new GraphicsPainter(canvas.getGraphics());
						g.translate(-screen.getX(), -screen.getY());
						screen.getParent().render(g);
						g.translate(screen.getX(), screen.getY());
					}
				}
				
				return canvas;
			} catch (Throwable t) {
			}
		}
		return null;
	}
}
