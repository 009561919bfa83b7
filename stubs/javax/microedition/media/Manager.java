/*
 * Stand-in for the phone's JSR-135 Manager. MicroEmulator 2.0.4's own Manager returns null for
 * every locator and its stream players need a host sound line; this one is found first on the
 * classpath and offers the members of that API the program calls.
 *
 * IT PLAYS NO SOUND. createPlayer opens the file (file:// locator through FileConnection, or the
 * given stream), reads the file's own header for its type and duration (WAV: RIFF fmt/data
 * chunks; MP3: ID3v2 skip, first frame header, Xing/Info/VBRI frame count or the constant bit
 * rate; MIDI: accepted with an unknown duration) and returns a silent player whose media time
 * runs on the clock. Anything else is refused with a MediaException. setDeviceAvailable (not
 * in the phone's API) stands in for the phone taking the audio device away, as a call does.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Manager {

    /**
     * A file:// locator gives an UNREALIZED player; its header is read at realize. A missing file
     * or a folder is an IOException, another protocol a MediaException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (!locator.startsWith("file://")) {
            throw new MediaException("unsupported protocol: " + locator);
        }
        FileConnection fc = (FileConnection) Connector.open(locator, Connector.READ);
        try {
            if (!fc.exists() || fc.isDirectory()) {
                throw new IOException("no such file: " + locator);
            }
        } finally {
            fc.close();
        }
        return register(new FilePlayer(locator, null, null));
    }

    /** The stream is read at realize; the type is checked against the stream's own header. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        return register(new FilePlayer(null, stream, type));
    }

    /** The open players, for setDeviceAvailable. */
    static final java.util.Vector players = new java.util.Vector();

    /**
     * Not in the phone's API: the phone takes the audio device (false), as an incoming call does,
     * or gives it back (true). Taken, each prefetched or started player drops to REALIZED without
     * a STOPPED event and posts DEVICE_UNAVAILABLE; given back, those players post DEVICE_AVAILABLE.
     */
    public static void setDeviceAvailable(boolean available) {
        Object[] open;
        synchronized (players) {
            open = new Object[players.size()];
            players.copyInto(open);
        }
        for (int i = 0; i < open.length; i++) {
            ((FilePlayer) open[i]).setDeviceAvailable(available);
        }
    }

    private static Player register(FilePlayer p) {
        // MicroEmulator closes the players it knows of when the MIDlet is destroyed.
        org.microemu.MIDletBridge.addMediaPlayer(p);
        players.addElement(p);
        return p;
    }
}
