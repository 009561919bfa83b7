import java.io.InputStream;

/**
 * The language table. Texts are found by fixed ids. A .lng file is UTF-8 text with one entry a
 * line, "id=text"; the text runs to the end of the line as it is (spaces kept), ids missing from
 * the file stay empty, and lines without a leading number are ignored.
 */
public final class Strings {

    /**
     * Valid ids run from 0 to 215. Lines with other ids are dropped.
     */
    private static final int SIZE = 216;

    /**
     * Built-in table until a language file is loaded: every text empty.
     */
    public static String[] items = emptyTable();

    private static String[] emptyTable() {
        String[] table = new String[SIZE];
        for (int i = 0; i < SIZE; i++) {
            table[i] = "";
        }
        return table;
    }

    /**
     * Loads a .lng file from a file: or resource: URL. On success the table is replaced and the URL
     * becomes AppState.languagePath; a null URL or a missing or unreadable file leaves everything
     * as it was and gives false.
     */
    public static boolean load(String url) {
        InputStream in;
        if (url == null || (in = SkinLoader.openResource(url)) == null) {
            return false;
        }
        try {
            LineReader reader = new LineReader(new StreamAdapter(in));
            String[] table = emptyTable();
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines starting with '=' and lines without one.
                if (eq > 0) {
                    try {
                        // The id may have spaces around it. "12 = Play" sets id 12 to " Play".
                        int id = Integer.parseInt(line.substring(0, eq).trim());
                        if (id >= 0 && id < SIZE) {
                            // A repeated id keeps the text from its last line.
                            table[id] = line.substring(eq + 1);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
            // The table is swapped in only after the whole file has been read, so a failure
            // mid-file leaves the old texts in place.
            items = table;
            AppState.languagePath = url;
            return true;
        } catch (Exception e) {
            Logger.log(e.getMessage() + ":" + url, true);
            return false;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
