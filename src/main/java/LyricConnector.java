import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Opens the HTTP connections to the lyric server.
 */
public final class LyricConnector {

    /**
     * Opens a GET connection to relativeUrl under the server base AppState.serverUrl. The host
     * argument is the server name the caller keeps hidden; it is not used, the setting is.
     */
    public static HttpConnection open(String relativeUrl, String host) throws IOException {
        // The URL is the plain concatenation, so relativeUrl must start exactly where
        // AppState.serverUrl ends.
        return (HttpConnection) Connector.open(AppState.serverUrl + relativeUrl);
    }
}
