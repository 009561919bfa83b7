import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * The request sent once per run of the application after the first online lyric search: it
 * reports the usage parameters of TTPod.buildStatsQuery to the lyric server. The answer is read
 * and dropped; failures are ignored.
 */
public final class StatsRequest extends Thread {

    public final void run() {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            // The query's first character is dropped before it is appended after '?'. An empty
            // query throws here and is only logged.
            connection = LyricConnector.open("cgi-bin/first?" + TTPod.buildStatsQuery().substring(1), null);
            in = connection.openInputStream();
            // The whole body is read and discarded one byte at a time.
            while (in.read() >= 0) {
            }
        } catch (Exception e) {
            Logger.log("first request: " + e.getMessage(), false);
        } finally {
            try {
                // in or connection may still be null if opening failed. The resulting exception is
                // swallowed like a close failure.
                in.close();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }
}
