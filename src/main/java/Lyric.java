import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A timed lyric in LRC form: lines "[mm:ss.xx]text" (several time tags may share one text), the
 * header tags [ti:] [ar:] [al:] [by:] and [offset:]. The offset is kept in the player's sense: it
 * is added to every line time, so a larger value shows the lines later. In the file it is written
 * with the LRC sign, where a positive [offset:] shows the lines sooner.
 */
public final class Lyric {
    /** Header tag names, in the order of getTag. */
    private static final String[] TAGS = {"ar", "ti", "al", "by"};

    private String path = null;
    private String[] tags = new String[4];
    private int[] times = new int[0];
    private String[] lines = new String[0];
    /** offset in effect, in ms */
    private int offset = 0;
    /** offset as read or last saved, in ms */
    private int savedOffset = 0;
    /** offset that toggleOffset brings back */
    private int pausedOffset = 0;

    /**
     * Reads an .lrc file. On any failure the lyric is left as it was and the exception is thrown.
     */
    public void open(String fileUrl) throws Exception {
        // This opens outside the try: if it throws, there is nothing to close.
        FileConnection fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
        InputStream in = null;
        try {
            if (!fc.exists() || fc.isDirectory()) {
                throw new Exception("no file " + fileUrl);
            }
            in = fc.openInputStream();
            load(new LineReader(new StreamAdapter(in)));
            // The path is set only after load succeeds, because load clears it.
            path = fileUrl;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            try {
                fc.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses LRC text and closes the reader. Throws, leaving the lyric as it was, when the text
     * holds no timed line. The loaded lyric has no file until setPath.
     */
    public void load(LineReader reader) throws Exception {
        Vector entries = new Vector();
        String[] newTags = new String[4];
        int newOffset = 0;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                newOffset = parseLine(line, entries, newTags, newOffset);
            }
        } finally {
            // The reader is closed even when reading fails.
            reader.close();
        }
        int count = entries.size();
        if (count == 0) {
            // This throws before any field is assigned, so the earlier lyric stays whole.
            throw new Exception("no timed lines");
        }
        int[] newTimes = new int[count];
        String[] newLines = new String[count];
        // insertion sort by time; lines with equal times keep their order
        for (int i = 0; i < count; i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            int time = ((Integer) entry[0]).intValue();
            int j = i;
            while (j > 0 && newTimes[j - 1] > time) {
                newTimes[j] = newTimes[j - 1];
                newLines[j] = newLines[j - 1];
                j--;
            }
            newTimes[j] = time;
            newLines[j] = (String) entry[1];
        }
        times = newTimes;
        lines = newLines;
        tags = newTags;
        // A new file resets the live, saved and paused offsets to its own value.
        offset = savedOffset = pausedOffset = newOffset;
        path = null;
    }

    /**
     * Reads the leading [..] tags of one line. Returns the offset, changed if the line is an
     * [offset:] tag.
     */
    private static int parseLine(String line, Vector entries, String[] newTags, int newOffset) {
        // trim does not remove U+FEFF, so a BOM must be stripped first. Otherwise the first tag
        // would not start the line.
        if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
            line = line.substring(1);
        }
        line = line.trim();
        Vector lineTimes = new Vector();
        int pos = 0;
        // Only leading tags are read. An unclosed bracket ends them, and the rest of the line is
        // the text.
        while (pos < line.length() && line.charAt(pos) == '[') {
            int close = line.indexOf(']', pos);
            if (close < 0) {
                break;
            }
            String tag = line.substring(pos + 1, close);
            pos = close + 1;
            // Time tags are tried first. Header tags like "ti:" fail to parse as minutes and fall
            // through to the key check.
            int time = parseTime(tag);
            if (time >= 0) {
                lineTimes.addElement(new Integer(time));
                continue;
            }
            int colon = tag.indexOf(':');
            if (colon > 0) {
                String key = tag.substring(0, colon).trim().toLowerCase();
                String value = tag.substring(colon + 1).trim();
                if ("offset".equals(key)) {
                    try {
                        if (value.startsWith("+")) {
                            value = value.substring(1);
                        }
                        // The LRC sign is flipped: [offset:+500] gives -500 ms, so lines show 500
                        // ms sooner. A value that fails to parse leaves the offset unchanged.
                        newOffset = -Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                }
                for (int i = 0; i < TAGS.length; i++) {
                    if (TAGS[i].equals(key)) {
                        // When the same header tag appears twice, the later value wins.
                        newTags[i] = value;
                    }
                }
            }
        }
        String text = line.substring(pos).trim();
        // Every time tag gets its own entry with the shared text. A line with no time tag adds
        // nothing.
        for (int i = 0; i < lineTimes.size(); i++) {
            entries.addElement(new Object[]{lineTimes.elementAt(i), text});
        }
        return newOffset;
    }

    /**
     * "mm:ss", "mm:ss.xx" or "mm:ss.xxx" (also ':' before the fraction) in ms, or -1.
     */
    private static int parseTime(String tag) {
        int colon = tag.indexOf(':');
        if (colon <= 0) {
            return -1;
        }
        try {
            int minutes = Integer.parseInt(tag.substring(0, colon).trim());
            String rest = tag.substring(colon + 1).trim();
            int sep = rest.indexOf('.');
            // A ':' before the fraction, as in "01:02:50", is accepted when there is no '.'.
            if (sep < 0) {
                sep = rest.indexOf(':');
            }
            String fraction = "";
            if (sep >= 0) {
                fraction = rest.substring(sep + 1);
                rest = rest.substring(0, sep);
            }
            int seconds = Integer.parseInt(rest);
            int ms = 0;
            if (fraction.length() > 0) {
                ms = Integer.parseInt(fraction);
                // The fraction is scaled to ms: "5" and "50" give 500, "500" stays 500, and "5000"
                // drops its extra digit to 500. So "01:02.34" is 62340.
                if (fraction.length() == 1) {
                    ms *= 100;
                } else if (fraction.length() == 2) {
                    ms *= 10;
                } else {
                    for (int i = 3; i < fraction.length(); i++) {
                        ms /= 10;
                    }
                }
            }
            // Negative parts reject the tag as a time.
            if (minutes < 0 || seconds < 0 || ms < 0) {
                return -1;
            }
            return (minutes * 60 + seconds) * 1000 + ms;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * True once at least one timed line is loaded.
     */
    public boolean isComplete() {
        return lines.length > 0;
    }

    /**
     * True when the lyric can be shown, so its offset can be adjusted and saved.
     */
    public boolean isPlaying() {
        return isComplete();
    }

    /**
     * Time offset in effect, in ms.
     */
    public int getPosition() {
        return offset;
    }

    /**
     * Time offset as read from the file or last saved, in ms.
     */
    public int getDuration() {
        return savedOffset;
    }

    /**
     * Sets the time offset in ms.
     */
    public void seek(int offsetMs) {
        offset = offsetMs;
    }

    /**
     * Switches between no offset and the offset that was in effect before.
     */
    public void toggleOffset() {
        // Example: 300 toggles to 0 with 300 kept, then back to 300.
        if (offset != 0) {
            pausedOffset = offset;
            offset = 0;
        } else {
            offset = pausedOffset;
        }
    }

    /**
     * Writes the present offset into the lyric's file: only the [offset:] tag changes, or is
     * added at the start (after a BOM) when there is none; every other byte stays as it was.
     */
    public void saveOffset() throws Exception {
        if (path == null) {
            throw new Exception("lyric has no file");
        }
        byte[] data = LyricsSaver.readFile(path);
        if (data == null) {
            throw new Exception("lyric not read: " + path);
        }
        // one char a byte, so the bytes come back unchanged whatever the file's encoding
        String text = new String(data, "ISO-8859-1");
        // The sign goes back to the LRC sense: -500 ms is written as [offset:500].
        String tag = "[offset:" + (-offset) + "]";
        // Lower-casing Latin-1 text keeps its length, so the index found also holds in text, and
        // "[OFFSET:" matches.
        int start = text.toLowerCase().indexOf("[offset:");
        int end = start < 0 ? -1 : text.indexOf(']', start);
        if (end < 0) {
            // With no complete tag, a new line goes at the start, after a UTF-8 BOM's three bytes
            // if there is one.
            start = end = text.startsWith("\u00EF\u00BB\u00BF") ? 3 : 0;
            tag += "\r\n";
        } else {
            // end moves past ']' so the whole old tag is replaced.
            end++;
        }
        text = text.substring(0, start) + tag + text.substring(end);
        if (!LyricsSaver.writeFile(path, text.getBytes("ISO-8859-1"), false)) {
            throw new Exception("lyric not written: " + path);
        }
        // The saved offset changes only once the write succeeds.
        savedOffset = offset;
    }

    public void setPath(String fileUrl) {
        path = fileUrl;
    }

    /**
     * Writes the whole lyric as UTF-8 LRC to its path, replacing the file's content.
     */
    public void flush() throws Exception {
        if (path == null) {
            throw new Exception("lyric has no file");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < TAGS.length; i++) {
            if (tags[i] != null) {
                sb.append('[').append(TAGS[i]).append(':').append(tags[i]).append("]\r\n");
            }
        }
        // The offset tag is always written, even when it is 0.
        sb.append("[offset:").append(-offset).append("]\r\n");
        for (int i = 0; i < lines.length; i++) {
            int t = times[i];
            // Times are written in centiseconds, so 62345 ms becomes [01:02.34] and the last ms
            // digit is lost.
            int cs = (t % 1000) / 10;
            sb.append('[').append(twoDigits(t / 60000)).append(':').append(twoDigits((t / 1000) % 60))
                    .append('.').append(twoDigits(cs)).append(']').append(lines[i]).append("\r\n");
        }
        if (!LyricsSaver.writeFile(path, sb.toString(), false)) {
            throw new Exception("lyric not written: " + path);
        }
        savedOffset = offset;
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * Index of the last line whose time plus the offset is at or before positionMs, or -1 before
     * the first line.
     */
    public int indexAt(int positionMs) {
        int index = -1;
        // This relies on times being sorted, as load leaves them. Example: times 0, 1000, 2000,
        // offset 500 and position 1600 give index 1.
        for (int i = 0; i < times.length && times[i] + offset <= positionMs; i++) {
            index = i;
        }
        return index;
    }

    /**
     * Start time of line i plus the offset. Past the last line it is the last start plus five
     * seconds.
     */
    public int getTimeOf(int i) {
        if (times.length == 0) {
            return offset;
        }
        if (i >= times.length) {
            // Past the end, the last line is taken to last five seconds.
            return times[times.length - 1] + offset + 5000;
        }
        return times[i] + offset;
    }

    public int getLineCount() {
        return lines.length;
    }

    public String getLine(int i) {
        return lines[i];
    }

    /**
     * Header tag value: 0 artist, 1 title, 2 album, 3 author of the lyric; null if absent.
     */
    public String getTag(int i) {
        // i must be 0 to 3, in the order of TAGS.
        return tags[i];
    }
}
