import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reader that decodes a byte stream by hand, since CLDC promises no encodings beyond the
 * device default. Encoding codes: 1 UTF-16LE, 2 UTF-16BE, 3 UTF-8; any other code reads a byte
 * order mark (EF BB BF, FF FE, FE FF) and falls back to UTF-8 without one. A mark is skipped.
 */
public class StreamAdapter extends Reader {

    private InputStream in;
    private int encoding;
    /**
     * The buffer must hold at least 3 bytes, because the byte order mark check reads the first
     * three into it.
     */
    private byte[] buffer = new byte[512];
    private int count = 0;
    private int pos = 0;
    // Low surrogate of a 4-byte UTF-8 sequence, returned by the next read; -1 when none.
    private int pending = -1;

    public StreamAdapter(InputStream in) {
        this(in, 0);
    }

    public StreamAdapter(InputStream in, int encoding) {
        this.in = in;
        this.encoding = encoding;
    }

    private int readByte() throws IOException {
        if (pos >= count) {
            count = in.read(buffer, 0, buffer.length);
            pos = 0;
            // A read of 0 bytes counts as end of stream, like -1.
            if (count <= 0) {
                count = 0;
                return -1;
            }
        }
        return buffer[pos++] & 0xFF;
    }

    private int readChar() throws IOException {
        int c, b;
        if (pending >= 0) {
            c = pending;
            pending = -1;
            return c;
        }
        if (encoding < 1 || encoding > 3) {
            // byte order mark, looked for once in the first bytes
            while (count < 3 && (c = in.read(buffer, count, buffer.length - count)) > 0) {
                count += c;
            }
            encoding = 3;
            // With fewer than 2 bytes c is 0, so UTF-8 is kept. Bytes EF BB give 0xEFBB.
            c = count > 1 ? (buffer[0] & 0xFF) << 8 | (buffer[1] & 0xFF) : 0;
            if (c == 0xEFBB && count > 2 && (buffer[2] & 0xFF) == 0xBF) {
                pos = 3;
            } else if (c == 0xFFFE || c == 0xFEFF) {
                encoding = c == 0xFFFE ? 1 : 2;
                pos = 2;
            }
        }
        if ((c = readByte()) < 0) {
            return -1;
        }
        if (encoding == 1 || encoding == 2) {
            if ((b = readByte()) < 0) {
                return -1;
            }
            // In little-endian order, bytes 41 00 give 0x0041.
            return encoding == 1 ? c | (b << 8) : (c << 8) | b;
        }
        if (c < 0x80) {
            return c;
        }
        // A stray continuation byte (80 to BF) or a byte F8 or above gives U+FFFD and consumes
        // just that one byte.
        int more = c >= 0xF8 ? -1 : c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : -1;
        if (more < 0) {
            return 0xFFFD;
        }
        // Keeps the lead byte's payload bits: 0x1F for 2-byte, 0x0F for 3-byte and 0x07 for 4-byte
        // sequences.
        c &= 0x3F >> more;
        while (more-- > 0) {
            if ((b = readByte()) < 0) {
                return 0xFFFD;
            }
            c = (c << 6) | (b & 0x3F);
        }
        // U+1F600 becomes 0xF600 after the subtraction, returning D83D now and DE00 on the next
        // call.
        if (c >= 0x10000) {
            c -= 0x10000;
            pending = 0xDC00 | (c & 0x3FF);
            return 0xD800 | (c >> 10);
        }
        return c;
    }

    /**
     * Fills the array up to len characters, stopping early only at the end of the stream.
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        int n = 0, c;
        while (n < len && (c = readChar()) >= 0) {
            cbuf[off + n++] = (char) c;
        }
        // -1 is returned only when nothing was read and characters were requested. A len of 0
        // gives 0.
        return n == 0 && len > 0 ? -1 : n;
    }

    /**
     * Every byte left in the stream; the stream is not closed.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // A read of 0 bytes also ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }
}
