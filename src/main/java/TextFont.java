import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font: a native lcdui Font, plus one global bitmap font that replaces the native glyphs
 * for every TextFont once it is loaded (font/myfont.bin with its map font/uc2gb.map).
 *
 * Bitmap font file (all numbers big-endian):
 *   u1  height   rows of every glyph
 *   u2  count    number of glyphs
 *   count times: u2 code, u1 width, then ceil(width * height / 8) bytes of pixels,
 *                row after row, 1 bit per pixel, most significant bit first, 1 = ink.
 * Map file: pairs of u2 (Unicode char, glyph code) up to the given size or the end of the stream.
 * A char is drawn with the glyph of its mapped code, or of its own value when it has no entry;
 * chars without a glyph fall back to the native font.
 */
public final class TextFont {

    public static final int FACE_SYSTEM = Font.FACE_SYSTEM;
    public static final int FACE_PROPORTIONAL = Font.FACE_PROPORTIONAL;
    public static final int STYLE_PLAIN = Font.STYLE_PLAIN;
    public static final int STYLE_BOLD = Font.STYLE_BOLD;
    public static final int STYLE_ITALIC = Font.STYLE_ITALIC;
    public static final int SIZE_SMALL = Font.SIZE_SMALL;
    public static final int SIZE_MEDIUM = Font.SIZE_MEDIUM;
    public static final int SIZE_LARGE = Font.SIZE_LARGE;
    /** The help view header. */
    public static final int HEADER_STYLE = STYLE_BOLD, HEADER_SIZE = SIZE_MEDIUM;
    /** The key-lock screen's main line. */
    public static final int STYLE = STYLE_BOLD, SIZE = SIZE_LARGE;

    /**
     * One TextFont per face, style and size, keyed as face << 16 | style << 8 | size.
     */
    private static final Hashtable fonts = new Hashtable();
    private static TextFont defaultFont;

    // the global bitmap font: glyph codes sorted ascending, with widths and pixel bits
    private static int glyphHeight;
    private static int[] glyphCodes;
    private static int[] glyphWidths;
    private static byte[][] glyphBits;
    private static Hashtable charMap;

    private final Font font;

    private TextFont(Font font) {
        this.font = font;
    }

    public static TextFont getFont(int face, int style, int size) {
        // Example: face 0, STYLE_BOLD (1), SIZE_LARGE (16) gives key 0x00010010.
        Integer key = new Integer(face << 16 | style << 8 | size);
        TextFont f = (TextFont) fonts.get(key);
        if (f == null) {
            f = new TextFont(Font.getFont(face, style, size));
            fonts.put(key, f);
        }
        return f;
    }

    public static TextFont get(int face, int style, int size) {
        return getFont(face, style, size);
    }

    /** Note the argument order: size before style. */
    public static TextFont create(int face, int size, int style) {
        return getFont(face, style, size);
    }

    public static TextFont getDefault() {
        if (defaultFont == null) {
            defaultFont = getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
        }
        return defaultFont;
    }

    public Font getNativeFont() {
        return font;
    }

    public int getHeight() {
        // Once a bitmap font is loaded, every TextFont has the glyph height, whatever its size.
        return isBitmapFont() ? glyphHeight : font.getHeight();
    }

    public int getLineHeight() {
        return getHeight();
    }

    public int stringWidth(String s) {
        if (!isBitmapFont()) {
            return font.stringWidth(s);
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int g = glyphIndex(s.charAt(i));
            // Chars without a glyph are measured with this native font.
            w += g >= 0 ? glyphWidths[g] : font.charWidth(s.charAt(i));
        }
        return w;
    }

    // ---- the bitmap font ----

    public static boolean isBitmapFont() {
        return glyphCodes != null;
    }

    /** Reads a bitmap font (format above); returns 0 on success, -1 on a bad or short file. */
    public static int loadFont(DataInputStream in, int length) {
        try {
            int height = in.readUnsignedByte();
            int count = in.readUnsignedShort();
            int[] codes = new int[count];
            int[] widths = new int[count];
            byte[][] bits = new byte[count][];
            // Bytes consumed so far: 3 for the header, then 3 plus the pixel bytes per glyph.
            int read = 3;
            for (int i = 0; i < count; i++) {
                codes[i] = in.readUnsignedShort();
                widths[i] = in.readUnsignedByte();
                // Example: width 5 and height 7 give 35 bits, which is 5 bytes.
                bits[i] = new byte[(widths[i] * height + 7) >> 3];
                in.readFully(bits[i]);
                read += 3 + bits[i].length;
                // Codes must strictly ascend for the binary search in glyphIndex, so a duplicate
                // code rejects the file.
                if (i > 0 && codes[i] <= codes[i - 1]) {
                    return -1;
                }
            }
            // A length of 0 or less means the length is unknown and is not checked.
            if (height == 0 || count == 0 || (length > 0 && read > length)) {
                return -1;
            }
            // Globals change only on success, so a failed load keeps the previous font. glyphCodes
            // is set last because isBitmapFont tests it.
            glyphHeight = height;
            glyphWidths = widths;
            glyphBits = bits;
            glyphCodes = codes;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads the char-to-code map (format above); a null stream leaves chars unmapped. */
    public static void loadMap(InputStream in, int size) {
        if (in == null) {
            return;
        }
        Hashtable map = new Hashtable();
        DataInputStream din = new DataInputStream(in);
        try {
            // A pair is read only when all 4 bytes fit in size. A later pair for the same char
            // replaces the earlier one.
            for (int n = 0; n + 4 <= size; n += 4) {
                int c = din.readUnsignedShort();
                map.put(new Integer(c), new Integer(din.readUnsignedShort()));
            }
        } catch (IOException e) {
            // end of the stream: keep the pairs read so far
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        // Replaces any previous map, even with an empty one.
        charMap = map;
    }

    private static int glyphIndex(char c) {
        int code = c;
        if (charMap != null) {
            Integer m = (Integer) charMap.get(new Integer(c));
            if (m != null) {
                code = m.intValue();
            }
        }
        int lo = 0, hi = glyphCodes.length - 1;
        while (lo <= hi) {
            // >>> keeps the midpoint positive even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            if (glyphCodes[mid] < code) {
                lo = mid + 1;
            } else if (glyphCodes[mid] > code) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Draws one char with the bitmap font in the Graphics' colour and returns its advance. A char
     * without a glyph is drawn with the Graphics' native font.
     */
    public static int drawChar(Graphics g, char c, int x, int y, int anchor) {
        int gi = isBitmapFont() ? glyphIndex(c) : -1;
        if (gi < 0) {
            // An anchor of 0 is passed as TOP | LEFT.
            g.drawChar(c, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            return g.getFont().charWidth(c);
        }
        int w = glyphWidths[gi];
        // Any vertical anchor other than BOTTOM or VCENTER, including BASELINE, draws from the
        // top.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphHeight >> 1;
        }
        byte[] bits = glyphBits[gi];
        int bit = 0;
        // Rows are not padded to bytes. Example: with width 5, row 1 starts at bit 5.
        for (int row = 0; row < glyphHeight; row++) {
            int run = -1;
            for (int col = 0; col < w; col++, bit++) {
                boolean ink = (bits[bit >> 3] & (0x80 >> (bit & 7))) != 0;
                // Each horizontal run of ink is filled with one rectangle.
                if (ink && run < 0) {
                    run = col;
                } else if (!ink && run >= 0) {
                    g.fillRect(x + run, y + row, col - run, 1);
                    run = -1;
                }
            }
            if (run >= 0) {
                g.fillRect(x + run, y + row, w - run, 1);
            }
        }
        return w;
    }
}
