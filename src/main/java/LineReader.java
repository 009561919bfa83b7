import java.io.IOException;
import java.io.Reader;

/**
 * Reads text line by line from a Reader, since CLDC has no BufferedReader. A line ends at
 * "\n", "\r" or "\r\n", which is not returned.
 */
public class LineReader {

    private Reader reader;
    private char[] buffer = new char[256];
    private int count = 0;
    private int pos = 0;
    // Set after a '\r' so that a '\n' straight after it is dropped.
    private boolean skipLF = false;

    public LineReader(Reader reader) {
        this.reader = reader;
    }

    private int read() throws IOException {
        if (pos >= count) {
            // Both -1 and 0 count as the end; count is reset so the next call asks the reader
            // again.
            count = reader.read(buffer, 0, buffer.length);
            pos = 0;
            if (count <= 0) {
                count = 0;
                return -1;
            }
        }
        return buffer[pos++];
    }

    /**
     * Next line without its terminator, or null at the end of the text.
     */
    public String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = read()) >= 0) {
            // The flag survives buffer refills and calls, so a "\r\n" split across them still ends
            // only one line.
            if (c == '\n' && skipLF) {
                skipLF = false;
                continue;
            }
            // Only '\r' sets the flag; any other character clears it.
            skipLF = c == '\r';
            if (c == '\r' || c == '\n') {
                return line.toString();
            }
            line.append((char) c);
        }
        // A last line without a terminator is still returned; nothing left gives null.
        return line.length() > 0 ? line.toString() : null;
    }

    public void close() throws IOException {
        reader.close();
    }
}
