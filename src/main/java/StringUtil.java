import java.util.Vector;

/**
 * String helpers missing from CLDC.
 */
public final class StringUtil {

    /**
     * Splits at every occurrence of the literal separator, keeping empty fields and spaces;
     * null gives null.
     */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0, end;
        // The separator must be non-empty, since indexOf of "" matches at start on every pass. For
        // example, "a,b," split on "," gives "a", "b" and "".
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + separator.length();
        }
        // The last field is always added, so input without a separator gives a one-element array.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
