import java.io.IOException;
import java.io.InputStream;

/**
 * A ".tsk" theme archive: a ZIP file whose entries are stored uncompressed (zip -0), since
 * CLDC has no inflater. Entry names are paths such as "skin.xml" or "img/bg.png"; the whole
 * file is read into memory when the archive is opened.
 */
public class SkinArchive {

    private byte[] data;

    /**
     * Reads the archive at a "file:" or "resource:" URL; throws when it cannot be read.
     */
    public SkinArchive(String url) throws IOException {
        InputStream in = SkinLoader.openResource(url);
        if (in == null) {
            throw new IOException("not found: " + url);
        }
        try {
            data = StreamAdapter.readAll(in);
        } finally {
            in.close();
        }
    }

    private int readInt(int pos, int bytes) {
        int v = 0;
        while (bytes-- > 0) {
            // Little-endian: the bytes 50 4B 03 04 read as 0x04034b50, the local header signature.
            v = (v << 8) | (data[pos + bytes] & 0xFF);
        }
        return v;
    }

    /**
     * The bytes of an entry; a leading '/' in the name is ignored. Throws
     * IllegalArgumentException when the entry is missing or compressed.
     */
    public byte[] readEntry(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        int pos = 0;
        // local file headers, one before each entry's data, up to the central directory
        while (pos + 30 <= data.length && readInt(pos, 4) == 0x04034b50) {
            int method = readInt(pos + 8, 2);
            int size = readInt(pos + 18, 4);
            int nameLength = readInt(pos + 26, 2);
            // The entry data follows the name and the extra field.
            int start = pos + 30 + nameLength + readInt(pos + 28, 2);
            if ((readInt(pos + 6, 2) & 8) != 0) {
                break; // sizes follow the data; not written for stored files by zip -0
            }
            // The name bytes are decoded with the platform's default charset.
            if (name.equals(new String(data, pos + 30, nameLength))) {
                if (method != 0) {
                    throw new IllegalArgumentException("compressed: " + name);
                }
                byte[] entry = new byte[size];
                System.arraycopy(data, start, entry, 0, size);
                return entry;
            }
            // Jumps over the data to the next local header.
            pos = start + size;
        }
        throw new IllegalArgumentException("no entry: " + name);
    }
}
