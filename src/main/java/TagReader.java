/*
 * Reads the tags of one track file into a RecordItem: readFileTags opens the file, and read()
 * picks parsers from the lowercased path's extension and the first four bytes, running ASF for
 * .wma/.asf files, otherwise ID3v2 if present, followed by an ADTS header check for .aac or a
 * frame-header search and ID3v1 fallback for .mp3. Every parser reads through the shared stream in
 * and the counter pos, which readFully and skip keep equal to the bytes consumed; picture offsets
 * and the seek to the ID3v1 tag rely on that. setText fills a text field only while it is still
 * null, so the first source wins and later sources fill only gaps.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Reads the tags of a track's file: an ID3v2 tag (2.2, 2.3, 2.4) at the start of any file, then
 * for MP3 the first frame header and, for what is still missing, the ID3v1 tag at the end; for
 * WMA the ASF content descriptions and stream properties; for AAC the ADTS header. Tag text
 * without a Unicode encoding is decoded with the given encoding (AppState.tagEncoding).
 */
public final class TagReader {

    /**
     * Indexed by the ID3v1 genre byte and by numeric ID3v2 genre references; numbers past the end
     * of the table are not mapped.
     */
    private static final String[] GENRES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
        "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
        "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop",
        "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game",
        "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
        "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial",
        "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40",
        "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave",
        "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical",
        "Rock & Roll", "Hard Rock"
    };

    /**
     * Bit rates in kbit/s, indexed by the 4-bit bitrate index of an MPEG frame header; index 0
     * gives 0 and index 15 is refused by the header search, so 15 entries are enough.
     */
    private static final int[] KBPS_V1_L3 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
    private static final int[] KBPS_V2_L3 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
    /**
     * Layer 2 of MPEG 2 and 2.5 has no table of its own; readFrameHeader uses KBPS_V2_L3 for it.
     */
    private static final int[] KBPS_V1_L2 = { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 };
    private static final int[] KBPS_V1_L1 = { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 };
    private static final int[] KBPS_V2_L1 = { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 };
    /**
     * Indexed by the ADTS sampling frequency index; read() ignores indexes 13 to 15, which fall
     * outside the table.
     */
    private static final int[] AAC_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

    // ASF object GUIDs, as the first 4 bytes (little-endian Data1) of each
    private static final int ASF_HEADER = 0x75B22630, ASF_CONTENT = 0x75B22633, ASF_EXTENDED = 0xD2D0A440,
            ASF_FILE = 0x8CABDCA1, ASF_STREAM = 0xB7DC0791;

    /**
     * Swapped for a byte-array stream while an unsynchronised ID3v2 tag is parsed; pos then counts
     * within that array.
     */
    private DataInputStream in;
    private long pos;
    private final RecordItem item;
    private final String enc;
    private final boolean readCover;
    /**
     * Set by setText when a title, artist, album or genre field gets its first value; this becomes
     * the result of readFileTags.
     */
    private boolean found;

    private TagReader(RecordItem item, String enc, boolean readCover) {
        this.item = item;
        this.enc = enc;
        this.readCover = readCover;
    }

    /**
     * Fills the item's title, artist, album and genre (fields 2-5) from the tags of the file at
     * fields[0], and index (track number), bitRate and sampleRate. picture gets the file offset
     * and length of an embedded picture; with readCover the picture is also decoded into icon.
     * Returns true when a tag gave any of the four texts.
     */
    public static boolean readFileTags(RecordItem item, String enc, boolean readCover) {
        if (item == null || item.fields[0] == null) return false;
        TagReader reader = new TagReader(item, enc, readCover);
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(item.fields[0], Connector.READ);
            reader.read(fc);
        } catch (Exception e) {
            Logger.log("TAG ERROR:" + e.getMessage() + ":" + item.fields[0], false);
        } finally {
            // The stream is closed before its connection; both closes are attempted even after a
            // parse error.
            try { if (reader.in != null) reader.in.close(); } catch (Exception e) { }
            try { if (fc != null) fc.close(); } catch (Exception e) { }
        }
        return reader.found;
    }

    private void read(FileConnection fc) throws IOException {
        long size = fc.fileSize();
        String name = item.fields[0].toLowerCase();
        in = new DataInputStream(fc.openInputStream());
        pos = 0;
        // Ten bytes so that a whole ID3v2 header fits; only the first four are needed for sniffing
        // the format.
        byte[] h = new byte[10];
        readFully(h, 4);
        // ASF files are chosen by extension and then confirmed by the first GUID bytes; they get
        // no ID3 lookup.
        if (name.endsWith(".wma") || name.endsWith(".asf")) {
            if (le32(h, 0) == ASF_HEADER) readAsf();
            return;
        }
        if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
            // Completes the ID3v2 header in h: version at 3, flags at 5 and the syncsafe size at 6
            // to 9.
            readFully(h, 4, 6);
            readId3v2(h);
            // The four bytes after the tag replace the sniffed ones, so the frame search starts
            // after the tag: a 1000-byte tag leaves pos at 1010, then 1014.
            readFully(h, 4);
        }
        if (name.endsWith(".aac")) {
            // ADTS: 12 sync bits, then the sampling frequency index in bits 2-5 of the third byte
            if ((h[0] & 0xFF) == 0xFF && (h[1] & 0xF0) == 0xF0 && ((h[2] >> 2) & 0xF) < AAC_RATES.length) {
                item.sampleRate = AAC_RATES[(h[2] >> 2) & 0xF];
            }
        } else if (name.endsWith(".mp3")) {
            readFrameHeader(h);
            // ID3v1 is consulted only while title, artist or album is missing; setText will not
            // overwrite the filled ones.
            if (item.fields[2] == null || item.fields[3] == null || item.fields[4] == null) {
                readId3v1(size);
            }
        }
    }

    // ------------------------------------------------------------------ ID3v2

    private void readId3v2(byte[] h) throws IOException {
        int version = h[3];
        int flags = h[5];
        // The size excludes the 10-byte header, so end is the offset just past the last frame or
        // padding byte.
        int size = syncsafe(h, 6);
        long end = pos + size;
        DataInputStream file = in;
        long filePos = pos;
        boolean offsets = true;
        // The whole-tag unsynchronisation flag is honoured only below version 4; version 4 marks
        // it per frame, handled through unsync below.
        if (version < 4 && (flags & 0x80) != 0) {
            // unsynchronised tag: undo it in memory; picture offsets are then not file offsets
            byte[] tag = new byte[size];
            readFully(tag, size);
            tag = resync(tag);
            in = new DataInputStream(new ByteArrayInputStream(tag));
            pos = 0;
            end = tag.length;
            offsets = false;
        } else if ((flags & 0x40) != 0) {
            byte[] x = new byte[4];
            readFully(x, 4);
            // A version 4 extended header size counts its own 4 bytes, already read, hence the
            // subtraction; version 3 counts only what follows. Version 3 with size 6 skips 6
            // bytes.
            skip(version == 4 ? syncsafe(x, 0) - 4 : (int) be32(x, 0));
        }
        int idLength = version == 2 ? 3 : 4;
        int headLength = version == 2 ? 6 : 10;
        byte[] fh = new byte[10];
        while (pos + headLength <= end) {
            readFully(fh, headLength);
            if (fh[0] == 0) break;  // padding
            String id = new String(fh, 0, idLength);
            // For version 2, be32 at offset 2 also picks up the last id byte; the mask keeps the
            // 3-byte size, so bytes 'x',0,1,0 give 256.
            int length = version == 2 ? (int) (be32(fh, 2) & 0xFFFFFF) : version == 4 ? syncsafe(fh, 4) : (int) be32(fh, 4);
            int fflags = version == 2 ? 0 : fh[9];
            // A zero length or a frame running past the tag end stops the loop; the rest of the
            // tag is then skipped after it.
            if (length <= 0 || pos + length > end) break;
            long start = pos;
            // Compressed or encrypted frames (version 3 flags 0x80 or 0x40, version 4 flags 0x08
            // or 0x04) cannot be decoded here and are skipped whole.
            boolean packed = version == 3 ? (fflags & 0xC0) != 0 : version == 4 && (fflags & 0x0C) != 0;
            boolean unsync = version == 4 && (fflags & 0x02) != 0;
            int skipped = 0;
            // skipped counts the bytes placed before the frame data: one for a group id, four more
            // for a version 4 data length indicator.
            if (version == 3 && (fflags & 0x20) != 0 || version == 4 && (fflags & 0x40) != 0) skipped = 1;  // group id
            if (version == 4 && (fflags & 0x01) != 0) skipped += 4;  // data length indicator
            if (packed) {
                skip(length);
                continue;
            }
            if (id.startsWith("APIC") || id.equals("PIC")) {
                readPicture(id, length, skipped, offsets && !unsync, unsync);
            } else if (id.charAt(0) == 'T' && textFrame(id) >= 0) {
                skip(skipped);
                byte[] data = new byte[length - skipped];
                readFully(data, data.length);
                if (unsync) data = resync(data);
                setText(textFrame(id), frameText(data));
            }
            // Realigns to the next frame header however much the handler consumed; start was taken
            // after the frame header, so pos - start is the body read so far.
            skip(length - (pos - start));
        }
        // After an unsynchronised tag the file stream comes back at filePos + size, the raw tag
        // size, because the resynced array is shorter than the tag in the file.
        if (in != file) {
            in = file;
            pos = filePos + size;
        } else {
            // Skips padding and any frames left unread after a break.
            skip(end - pos);
        }
    }

    /** 2 title, 3 artist, 4 album, 5 genre, 10 track number, -1 any other frame. */
    private static int textFrame(String id) {
        if (id.equals("TIT2") || id.equals("TT2")) return 2;
        if (id.equals("TPE1") || id.equals("TP1")) return 3;
        if (id.equals("TALB") || id.equals("TAL")) return 4;
        if (id.equals("TCON") || id.equals("TCO")) return 5;
        if (id.equals("TRCK") || id.equals("TRK")) return 10;
        return -1;
    }

    /**
     * Track numbers such as "3/12" keep the part before the slash, giving index 3, and overwrite
     * any earlier index; text that is not a number leaves index unchanged.
     */
    private void setText(int field, String text) {
        if (text == null || (text = text.trim()).length() == 0) return;
        if (field == 10) {
            int slash = text.indexOf('/');
            try {
                item.index = Integer.parseInt(slash > 0 ? text.substring(0, slash) : text);
            } catch (NumberFormatException e) { }
            return;
        }
        if (field == 5) text = genre(text);
        if (item.fields[field] == null) {
            item.fields[field] = text;
            found = true;
        }
    }

    /** "(17)", "(17)Rock" or "17" to the ID3v1 genre name; other text stays. */
    private static String genre(String text) {
        // "(17)" and "17" give "Rock"; "(200)Custom" is out of range and gives "Custom"; "(RX)"
        // fails to parse and has nothing after the bracket, so it stays "(RX)".
        int close = text.indexOf(')');
        String number = text.startsWith("(") && close > 1 ? text.substring(1, close) : text;
        try {
            int n = Integer.parseInt(number);
            if (n >= 0 && n < GENRES.length) return GENRES[n];
        } catch (NumberFormatException e) { }
        return close > 1 && close + 1 < text.length() ? text.substring(close + 1) : text;
    }

    /**
     * The first byte names the encoding; the text is cut at the first NUL, so only the first of
     * several values separated by NUL is kept.
     */
    private String frameText(byte[] data) {
        if (data.length < 1) return null;
        String s = decode(data, 1, data.length - 1, data[0]);
        int nul = s.indexOf('\0');
        return nul >= 0 ? s.substring(0, nul) : s;
    }

    /**
     * APIC: encoding, MIME type (PIC: 3-letter format), picture type, description, data. The
     * data's place in the file becomes picture; with readCover the data is decoded into icon.
     */
    private void readPicture(String id, int length, int skipped, boolean offsets, boolean unsync) throws IOException {
        // Only the first picture is taken; an earlier picture offset or icon skips every later
        // one.
        if (item.picture != null || item.icon != null) return;
        long start = pos;
        skip(skipped);
        int encoding = in.read();
        pos++;
        // PIC has a fixed 3-byte format; APIC has a NUL-terminated MIME type, and the pos++ after
        // the loop counts its terminator.
        if (id.equals("PIC")) {
            skip(3);
        } else {
            while (in.read() > 0) pos++;
            pos++;
        }
        skip(1);  // picture type
        // The description ends with one zero byte for encodings 0 and 3 and with a zero pair for
        // UTF-16, so it is read in pairs there; end of stream (-1) also stops the loop.
        boolean wide = encoding == 1 || encoding == 2;
        while (true) {
            int a = in.read();
            pos++;
            int b = wide ? in.read() : 0;
            if (wide) pos++;
            if (a <= 0 && b <= 0) break;
        }
        // Whatever is left of the frame body is image data; pos - start already includes the
        // skipped prefix bytes.
        int dataLength = (int) (length - (pos - start));
        if (dataLength <= 0) return;
        // Offsets are stored only when neither the tag nor the frame was unsynchronised, so pos is
        // a true file offset.
        if (offsets) item.picture = new int[] { (int) pos, dataLength };
        if (readCover) {
            byte[] data = new byte[dataLength];
            readFully(data, dataLength);
            if (unsync) data = resync(data);
            try {
                // Throwable is caught so that decoder errors as well as exceptions only get logged
                // and leave icon null.
                item.icon = Image.createImage(data, 0, data.length);
            } catch (Throwable e) {
                Logger.log("COVER ERROR:" + e.getMessage(), false);
            }
        }
    }

    /**
     * Compacts the array in place, dropping the 00 after each FF: FF 00 E0 becomes FF E0. The
     * input array is overwritten.
     */
    private static byte[] resync(byte[] data) {
        int n = 0;
        for (int i = 0; i < data.length; i++) {
            data[n++] = data[i];
            if ((data[i] & 0xFF) == 0xFF && i + 1 < data.length && data[i + 1] == 0) i++;
        }
        byte[] out = new byte[n];
        System.arraycopy(data, 0, out, 0, n);
        return out;
    }

    // ------------------------------------------------------------------ MP3 frame, ID3v1

    /**
     * Finds the first frame header within 64 KiB (h holds the first four bytes) and takes its
     * sample rate and bit rate; a Xing or VBRI header makes the bit rate 0 (VBR). No header
     * gives bit rate -1.
     */
    private void readFrameHeader(byte[] h) throws IOException {
        // The four bytes form a sliding window that moves one byte per read until it holds a valid
        // header.
        int b0 = h[0] & 0xFF, b1 = h[1] & 0xFF, b2 = h[2] & 0xFF, b3 = h[3] & 0xFF;
        long limit = pos + 65536;
        // Valid header: 11 sync bits, version not the reserved 1, layer not 0, bitrate index
        // neither 0 nor 15, sampling index not 3.
        while (!(b0 == 0xFF && (b1 & 0xE0) == 0xE0 && ((b1 >> 3) & 3) != 1 && ((b1 >> 1) & 3) != 0
                && (b2 >> 4) != 0 && (b2 >> 4) != 15 && ((b2 >> 2) & 3) != 3)) {
            int c = in.read();
            if (c < 0 || pos >= limit) {
                item.bitRate = -1;
                return;
            }
            pos++;
            b0 = b1;
            b1 = b2;
            b2 = b3;
            b3 = c;
        }
        int version = (b1 >> 3) & 3;  // 3 MPEG 1, 2 MPEG 2, 0 MPEG 2.5
        // Layer bits 3, 2 and 1 give layers 1, 2 and 3.
        int layer = 4 - ((b1 >> 1) & 3);
        int[] table = layer == 3 ? (version == 3 ? KBPS_V1_L3 : KBPS_V2_L3)
                : layer == 2 ? (version == 3 ? KBPS_V1_L2 : KBPS_V2_L3)
                : (version == 3 ? KBPS_V1_L1 : KBPS_V2_L1);
        item.bitRate = table[b2 >> 4];
        // The MPEG 1 rates are halved for MPEG 2 and quartered for MPEG 2.5: index 0 gives 44100,
        // 22050 or 11025.
        item.sampleRate = new int[] { 44100, 48000, 32000 }[(b2 >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        // Xing/Info after the side information, or VBRI 32 bytes after the header
        int side = version == 3 ? (((b3 >> 6) & 3) == 3 ? 17 : 32) : (((b3 >> 6) & 3) == 3 ? 9 : 17);
        byte[] f = new byte[36];
        readFully(f, 36);
        String xing = new String(f, side, 4);
        if (layer == 3 && (xing.equals("Xing") || new String(f, 32, 4).equals("VBRI"))) item.bitRate = 0;
    }

    private void readId3v1(long size) throws IOException {
        // ID3v1 occupies the last 128 bytes; nothing is done if the stream is already past their
        // start.
        if (size < 128 || pos > size - 128) return;
        skip(size - 128 - pos);
        byte[] t = new byte[128];
        readFully(t, 128);
        if (t[0] != 'T' || t[1] != 'A' || t[2] != 'G') return;
        setText(2, v1(t, 3));
        setText(3, v1(t, 33));
        setText(4, v1(t, 63));
        // ID3v1.1 keeps the track in byte 126 when byte 125 is zero; it is used only if no track
        // number was found yet.
        if (t[125] == 0 && t[126] != 0 && item.index == 0) item.index = t[126] & 0xFF;
        // Genre bytes beyond the table are ignored.
        if ((t[127] & 0xFF) < GENRES.length) setText(5, GENRES[t[127] & 0xFF]);
    }

    /**
     * ID3v1 fields are 30 bytes, NUL-padded, decoded with the tag encoding.
     */
    private String v1(byte[] t, int off) {
        int n = 0;
        while (n < 30 && t[off + n] != 0) n++;
        return decode(t, off, n, 0);
    }

    // ------------------------------------------------------------------ ASF (WMA)

    /** Header object: its sub-objects give title, author, album, genre, track, bit and sample rate. */
    private void readAsf() throws IOException {
        byte[] b = new byte[26];
        // With 4 GUID bytes already in h, these are the other 12 GUID bytes, the 8-byte size, the
        // 4-byte object count at offset 20 and 2 reserved bytes.
        readFully(b, 26);  // rest of the GUID, size, object count, reserved
        long count = le32(b, 20);
        for (long i = 0; i < count; i++) {
            byte[] o = new byte[24];
            readFully(o, 24);
            long start = pos - 24;
            long size = le32(o, 16) | le32(o, 20) << 32;
            int guid = (int) le32(o, 0);
            // An object smaller than its own 24-byte header ends the walk, since its end cannot be
            // found.
            if (size < 24) return;
            // Only the four known objects are loaded into memory; the others get an empty array
            // and are skipped below.
            byte[] data = new byte[(int) Math.min(size - 24, guid == ASF_CONTENT || guid == ASF_EXTENDED
                    || guid == ASF_FILE || guid == ASF_STREAM ? size - 24 : 0)];
            readFully(data, data.length);
            if (guid == ASF_CONTENT && data.length >= 10) {
                // Content description data starts with five 16-bit lengths (10 bytes), the first
                // two for title and author, followed by the strings in that order.
                int p = 10, title = le16(data, 0), author = le16(data, 2);
                if (p + title + author <= data.length) {
                    setText(2, utf16(data, p, title, false));
                    setText(3, utf16(data, p + title, author, false));
                }
            } else if (guid == ASF_EXTENDED && data.length >= 2) {
                readAsfExtended(data);
            } else if (guid == ASF_FILE && data.length >= 80) {
                item.bitRate = (int) (le32(data, 76) / 1000);  // maximum bit rate, bit/s
            } else if (guid == ASF_STREAM && data.length >= 62 && (int) le32(data, 0) == 0xF8699E40) {
                // 54 bytes of stream properties precede the type-specific data; nSamplesPerSec
                // sits 4 bytes into WAVEFORMATEX.
                item.sampleRate = (int) le32(data, 54 + 4);  // audio stream: WAVEFORMATEX.nSamplesPerSec
            }
            // Moves to the object's end whether or not its data was loaded.
            skip(start + size - pos);
        }
    }

    private void readAsfExtended(byte[] d) {
        // Each descriptor: name length, UTF-16LE name, value type, value length, value; type 0 is
        // a string and type 3 a 32-bit number.
        int n = le16(d, 0), p = 2;
        for (int i = 0; i < n && p + 2 <= d.length; i++) {
            int nameLength = le16(d, p);
            String name = utf16(d, p + 2, nameLength, false);
            p += 2 + nameLength;
            int type = le16(d, p), valueLength = le16(d, p + 2);
            p += 4;
            if (p + valueLength > d.length) return;
            String value = type == 0 ? utf16(d, p, valueLength, false)
                    : type == 3 && valueLength >= 4 ? String.valueOf(le32(d, p)) : null;
            if ("WM/AlbumTitle".equals(name)) setText(4, value);
            else if ("WM/Genre".equals(name)) setText(5, value);
            else if ("WM/TrackNumber".equals(name)) setText(10, value);
            p += valueLength;
        }
    }

    // ------------------------------------------------------------------ text and bytes

    /** ID3 text encodings: 0 the tag encoding, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8. */
    private String decode(byte[] b, int off, int len, int encoding) {
        if (encoding == 1 || encoding == 2) {
            boolean little = false;
            // FF FE means little-endian; FE FF or no mark means big-endian, so encoding 2 without
            // a mark reads as UTF-16BE.
            if (len >= 2 && (b[off] & 0xFF) == 0xFF && (b[off + 1] & 0xFF) == 0xFE) { little = true; off += 2; len -= 2; }
            else if (len >= 2 && (b[off] & 0xFF) == 0xFE && (b[off + 1] & 0xFF) == 0xFF) { off += 2; len -= 2; }
            return utf16(b, off, len, !little);
        }
        try {
            // If the tag encoding is not supported, the device default decodes the bytes instead.
            return new String(b, off, len, encoding == 3 ? "UTF-8" : enc);
        } catch (Exception e) {
            return new String(b, off, len);
        }
    }

    /**
     * Stops at the first NUL character; an odd trailing byte is dropped.
     */
    private static String utf16(byte[] b, int off, int len, boolean bigEndian) {
        StringBuffer s = new StringBuffer(len / 2);
        for (int i = off; i + 1 < off + len; i += 2) {
            char c = bigEndian ? (char) ((b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF)) : (char) ((b[i + 1] & 0xFF) << 8 | (b[i] & 0xFF));
            if (c == 0) break;
            s.append(c);
        }
        return s.toString();
    }

    private void readFully(byte[] b, int len) throws IOException {
        readFully(b, 0, len);
    }

    /**
     * pos advances only after the read succeeds; a short stream throws EOFException, which
     * readFileTags logs.
     */
    private void readFully(byte[] b, int off, int len) throws IOException {
        in.readFully(b, off, len);
        pos += len;
    }

    /**
     * skip may return 0 without reaching the end, so a single read tells a stall from the end of
     * the file.
     */
    private void skip(long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) throw new IOException("end of file");
                s = 1;
            }
            n -= s;
            pos += s;
        }
    }

    /**
     * Seven bits per byte: 00 00 02 01 gives 2 << 7 | 1 = 257.
     */
    private static int syncsafe(byte[] b, int i) {
        return (b[i] & 0x7F) << 21 | (b[i + 1] & 0x7F) << 14 | (b[i + 2] & 0x7F) << 7 | (b[i + 3] & 0x7F);
    }

    private static long be32(byte[] b, int i) {
        // The long cast keeps a top byte of 0x80 or more from turning the result negative.
        return ((long) (b[i] & 0xFF) << 24) | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
    }

    private static long le32(byte[] b, int i) {
        return ((long) (b[i + 3] & 0xFF) << 24) | (b[i + 2] & 0xFF) << 16 | (b[i + 1] & 0xFF) << 8 | (b[i] & 0xFF);
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }
}
