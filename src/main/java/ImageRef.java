import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A bitmap reference from the skin: "ID[|rect-or-alpha-or-scaled[|alpha-or-scaled[|scaled]]]".
 * The image is loaded through ImageCache; the rectangle is the part of it to draw, which the
 * drawer applies. An alpha of 1..254 makes the image that translucent, and a scaled image is
 * stretched to the size set by setWidth/setHeight.
 */
public class ImageRef {

    private String path;
    private LayoutPart rect;
    private int offset;
    private boolean scaled;
    /**
     * Images are kept in ImageCache's permanent cache unless setCached(false).
     */
    private boolean cached = true;
    private int width;
    private int height;
    // The last image loaded and the one derived from it, so a repeated getImage does not
    // scale or fade again.
    private Image source;
    private Image image;
    // References handed out by number (getId), so a menu can be given its bar image as an int.
    private static Vector numbered = new Vector();
    private int id = -1;

    public String getPath() {
        return path;
    }

    /**
     * A path with '|' names an entry of the current theme archive.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public LayoutPart getRect() {
        return rect;
    }

    public void setRect(LayoutPart rect) {
        this.rect = rect;
    }

    /**
     * Alpha of the bitmap, 0 when none was given.
     */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
        // Clearing source makes the next getImage fade and scale again with the new setting.
        source = null;
    }

    public boolean isScaled() {
        return scaled;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
        source = null;
    }

    /**
     * False loads the image without registering it in ImageCache's permanent cache.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setWidth(int width) {
        this.width = width;
        source = null;
    }

    public void setHeight(int height) {
        this.height = height;
        source = null;
    }

    /**
     * A number for this reference, the same on every call, for getImageById.
     */
    public int getId() {
        if (id < 0) {
            // A number is the reference's place in numbered; entries are never removed here, so a
            // number stays valid.
            id = numbered.size();
            numbered.addElement(this);
        }
        return id;
    }

    /**
     * The image of the reference numbered id by getId, or null.
     */
    public static Image getImageById(int id) {
        return id >= 0 && id < numbered.size() ? ((ImageRef) numbered.elementAt(id)).getImage() : null;
    }

    /**
     * The whole image, scaled and faded as set; null when it cannot be loaded.
     */
    public Image getImage() {
        if (path == null) {
            return null;
        }
        // A '|' in the path means an entry of the theme archive rather than a file.
        boolean fromArchive = path.indexOf('|') >= 0;
        Image img = cached ? ImageCache.loadCached(path, fromArchive) : ImageCache.loadImage(path, fromArchive);
        if (img == null) {
            return null;
        }
        // Compared by identity: the same loaded image reuses the derived one; a freshly loaded
        // image is derived again.
        if (img == source) {
            return image;
        }
        int w = img.getWidth(), h = img.getHeight();
        // Scaled only when both sizes are set and differ from the image's own.
        boolean scale = scaled && width > 0 && height > 0 && (width != w || height != h);
        // 0 and 255 or more leave the alpha as it is.
        boolean fade = offset > 0 && offset < 255;
        source = img;
        image = img;
        if (scale || fade) {
            int[] pixels = new int[w * h];
            img.getRGB(pixels, 0, w, 0, 0, w, h);
            if (fade) {
                for (int i = 0; i < pixels.length; i++) {
                    // Scales each pixel's alpha and keeps its colour: alpha 255 at offset 128
                    // becomes 128.
                    pixels[i] = ((pixels[i] >>> 24) * offset / 255) << 24 | (pixels[i] & 0xFFFFFF);
                }
            }
            // The fade runs first, so a scaled image also carries the faded alpha; the true keeps
            // the alpha channel.
            image = scale ? ColorBuffer.scaleImage(pixels, w, h, width, height)
                    : Image.createRGBImage(pixels, w, h, true);
        }
        return image;
    }
}
