import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Text helpers: time and clock labels, URL query encoding, file-name-safe names and line
 * wrapping. decode(int[]) and wrap(int[]) are placeholders that reveal nothing: the hidden strings
 * stay hidden and every hidden address is read from a setting instead.
 */
public final class TextWrapper {

    /**
     * Placeholder for a hidden string. It decodes nothing and always returns the empty string.
     */
    public static String decode(int[] data) {
        return "";
    }

    /**
     * Same placeholder as decode.
     */
    public static String wrap(int[] data) {
        return decode(data);
    }

    /**
     * Makes a string usable as a file name: characters a file system rejects and control
     * characters become '_'.
     */
    public static String safeFileName(String name) {
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control characters (below space) and the nine listed characters become '_', so
            // "a/b:c" gives "a_b_c". The length never changes.
            if (c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0) {
                c = '_';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Splits text into rows no wider than width pixels, breaking after spaces where possible and
     * inside a word otherwise. A '\n' always breaks. Returns at least one row.
     */
    public static String[] wrap(String text, TextFont font, int width) {
        Vector rows = new Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        int len = text.length();
        while (true) {
            // Each '\n' ends a piece that is wrapped on its own. So "" gives one empty row, and
            // "a\n" gives two rows, "a" and "".
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            wrapLine(text.substring(start, end), font, width, rows);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] out = new String[rows.size()];
        rows.copyInto(out);
        return out;
    }

    private static void wrapLine(String line, TextFont font, int width, Vector rows) {
        // A "\r\n" line end leaves '\r' at the end of the piece. It is dropped so it is neither
        // measured nor drawn.
        if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
            line = line.substring(0, line.length() - 1);
        }
        // A single character wider than width becomes a row of its own. Requiring two characters
        // also makes each pass shorten the line by at least one character, so the loop ends.
        while (font.stringWidth(line) > width && line.length() > 1) {
            // longest prefix that fits, at least one character
            int fit = 1;
            while (fit < line.length() && font.stringWidth(line.substring(0, fit + 1)) <= width) {
                fit++;
            }
            int cut = fit;
            // Searching from index fit allows a space just past the fitting prefix. A space at
            // index 0 is ignored, since cutting there would give an empty row. Where only "ab c"
            // of "ab cd" fits, fit is 4 and space is 2, so the row is "ab" and "cd" goes on.
            int space = line.lastIndexOf(' ', fit);
            if (space > 0) {
                cut = space;
            }
            rows.addElement(line.substring(0, cut));
            // trim drops the space the cut landed on, as well as any other leading or trailing
            // whitespace of the rest.
            line = line.substring(cut).trim();
        }
        rows.addElement(line);
    }

    /**
     * Same as urlEncode.
     */
    public static String encode(String value) {
        return urlEncode(value);
    }

    /**
     * Percent-encodes a query value as UTF-8, keeping only the RFC 3986 unreserved characters;
     * null gives the empty string.
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform default encoding if UTF-8 is not supported.
            bytes = value.getBytes();
        }
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes the byte 0..255, so b >> 4 always indexes the hex table in range. A
            // space gives "%20", not '+', and "é" gives "%C3%A9".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                sb.append((char) b);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(b >> 4));
                sb.append("0123456789ABCDEF".charAt(b & 0xf));
            }
        }
        return sb.toString();
    }

    /**
     * "MM:SS", or "H:MM:SS" from one hour on. Negative values count as 0.
     */
    public static String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Hours are neither padded nor wrapped: 125 gives "02:05" and 3725 gives "1:02:05".
        int hours = seconds / 3600;
        String s = twoDigits((seconds / 60) % 60) + ':' + twoDigits(seconds % 60);
        return hours > 0 ? hours + ":" + s : s;
    }

    /**
     * Time of day "HH:MM" of t, read like the alarm start (new Date(t), default time zone). The
     * text equals formatNow(padHours) at the same minute.
     */
    public static String formatClock(int t, boolean padHours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(t));
        return clock(calendar, padHours);
    }

    /**
     * Current time of day "HH:MM".
     */
    public static String formatNow(boolean padHours) {
        return clock(Calendar.getInstance(), padHours);
    }

    /**
     * Today's date as year, month and day joined by separator, or month and day without the year.
     */
    public static String formatDate(String separator, boolean withYear) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1.
        String date = twoDigits(calendar.get(Calendar.MONTH) + 1) + separator
                + twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        return withYear ? calendar.get(Calendar.YEAR) + separator + date : date;
    }

    private static String clock(Calendar calendar, boolean padHours) {
        // HOUR_OF_DAY runs 0..23. Without padding, seven past five gives "7:05"; with padding it
        // gives "07:05".
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return (padHours ? twoDigits(hour) : String.valueOf(hour)) + ':'
                + twoDigits(calendar.get(Calendar.MINUTE));
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
