/*
 * Stand-in for the phone's media player, made by the stand-in Manager.
 *
 * IT PLAYS NO SOUND. It reads the file's own header at realize (WAV, MP3, MIDI; see Manager) for
 * the content type and duration, and keeps the media time on the wall clock, scaled by its rate.
 * The states and the JSR-135 rules for realize/prefetch/start/stop/deallocate/close/setMediaTime
 * are kept, and the PlayerListener events (STARTED, STOPPED, END_OF_MEDIA, CLOSED,
 * VOLUME_CHANGED, and DEVICE_UNAVAILABLE/DEVICE_AVAILABLE when Manager.setDeviceAvailable takes
 * the device away and gives it back) are sent from the player's own thread. It offers
 * VolumeControl and RateControl (50 % to 200 %); no MetaDataControl.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;

final class FilePlayer implements Player, Runnable {

    private static final int NORMAL_RATE = 100000;

    private final String locator;
    private InputStream stream;
    private String type;

    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    /** Media time (µs) at anchorMillis; while not STARTED it is the media time itself. */
    private long baseTime;
    private long anchorMillis;
    private int loops = 1;
    private int loopsLeft = 1;
    private int level = 100;
    private boolean muted;
    private int rate = NORMAL_RATE;

    private final Vector listeners = new Vector();
    private final Vector events = new Vector();

    private final VolumeControl volumeControl = new VolumeControl() {
        public void setMute(boolean mute) {
            synchronized (FilePlayer.this) {
                if (muted != mute) {
                    muted = mute;
                    post(PlayerListener.VOLUME_CHANGED, this);
                }
            }
        }

        public boolean isMuted() {
            synchronized (FilePlayer.this) {
                return muted;
            }
        }

        public int setLevel(int value) {
            synchronized (FilePlayer.this) {
                value = Math.max(0, Math.min(100, value));
                if (level != value) {
                    level = value;
                    post(PlayerListener.VOLUME_CHANGED, this);
                }
                return level;
            }
        }

        public int getLevel() {
            synchronized (FilePlayer.this) {
                return level;
            }
        }
    };

    private final RateControl rateControl = new RateControl() {
        public int setRate(int millirate) {
            synchronized (FilePlayer.this) {
                millirate = Math.max(getMinRate(), Math.min(getMaxRate(), millirate));
                if (state == STARTED) {
                    baseTime = now();
                    anchorMillis = System.currentTimeMillis();
                }
                rate = millirate;
                FilePlayer.this.notifyAll();
                return rate;
            }
        }

        public int getRate() {
            synchronized (FilePlayer.this) {
                return rate;
            }
        }

        // The stub's range is fixed at 50000 to 200000 millirate, whereas a real RateControl
        // reports whatever range its implementation supports.
        public int getMaxRate() {
            return 200000;
        }

        public int getMinRate() {
            return 50000;
        }
    };

    FilePlayer(String locator, InputStream stream, String type) {
        this.locator = locator;
        this.stream = stream;
        this.type = type;
        Thread worker = new Thread(this, "FilePlayer " + (locator != null ? locator : type));
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void realize() throws MediaException {
        checkClosed();
        if (state == UNREALIZED) {
            readHeader();
            state = REALIZED;
        }
    }

    /**
     * Where a phone's prefetch acquires the audio device and fills buffers, this stub only changes
     * the state. It holds no device, so prefetch succeeds even after
     * Manager.setDeviceAvailable(false).
     */
    public synchronized void prefetch() throws MediaException {
        checkClosed();
        if (state == UNREALIZED) {
            realize();
        }
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        checkClosed();
        if (state == STARTED) {
            return;
        }
        prefetch();
        // A player stopped by the end of its media starts again from the beginning.
        if (duration != TIME_UNKNOWN && baseTime >= duration) {
            baseTime = 0;
        }
        anchorMillis = System.currentTimeMillis();
        state = STARTED;
        post(PlayerListener.STARTED, new Long(baseTime));
    }

    public synchronized void stop() throws MediaException {
        checkClosed();
        if (state == STARTED) {
            baseTime = now();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(baseTime));
        }
    }

    /**
     * The player's deallocate releases scarce or exclusive resources. Here only the state drops,
     * because nothing is held: readHeader already set the stream to null at realize.
     */
    public synchronized void deallocate() {
        checkClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
                // stop of a live player does not fail
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (state == STARTED) {
            baseTime = now();
        }
        state = CLOSED;
        closeStream();
        post(PlayerListener.CLOSED, null);
        org.microemu.MIDletBridge.removeMediaPlayer(this);
        Manager.players.removeElement(this);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is UNREALIZED");
        }
        if (now < 0) {
            now = 0;
        }
        if (duration != TIME_UNKNOWN && now > duration) {
            now = duration;
        }
        baseTime = now;
        anchorMillis = System.currentTimeMillis();
        notifyAll();
        return now;
    }

    public synchronized long getMediaTime() {
        checkClosed();
        return now();
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkClosed();
        return duration;
    }

    public synchronized String getContentType() {
        checkRealized();
        return type;
    }

    public synchronized void setLoopCount(int count) {
        checkClosed();
        if (state == STARTED) {
            throw new IllegalStateException("Player is STARTED");
        }
        if (count == 0) {
            throw new IllegalArgumentException("count is 0");
        }
        loops = count;
        loopsLeft = count;
    }

    public synchronized void addPlayerListener(PlayerListener l) {
        checkClosed();
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public synchronized void removePlayerListener(PlayerListener l) {
        checkClosed();
        listeners.removeElement(l);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] { volumeControl, rateControl };
    }

    public synchronized Control getControl(String controlType) {
        checkRealized();
        if (controlType == null) {
            throw new IllegalArgumentException("controlType is null");
        }
        if (controlType.startsWith("javax.microedition.media.control.")) {
            controlType = controlType.substring("javax.microedition.media.control.".length());
        }
        if ("VolumeControl".equals(controlType)) {
            return volumeControl;
        }
        if ("RateControl".equals(controlType)) {
            return rateControl;
        }
        return null;
    }

    /** The device was taken away: the player drops to REALIZED with no STOPPED event. */
    private boolean deviceLost;

    synchronized void setDeviceAvailable(boolean available) {
        if (!available && !deviceLost && (state == PREFETCHED || state == STARTED)) {
            baseTime = now();
            state = REALIZED;
            deviceLost = true;
            post(PlayerListener.DEVICE_UNAVAILABLE, null);
        } else if (available && deviceLost) {
            deviceLost = false;
            if (state != CLOSED) {
                post(PlayerListener.DEVICE_AVAILABLE, null);
            }
        }
    }

    /** Delivers the queued events, and ends the media when its time is up. */
    public void run() {
        while (true) {
            Object[] event;
            Vector targets;
            synchronized (this) {
                if (events.isEmpty()) {
                    if (state == CLOSED) {
                        return;
                    }
                    long wait = 0;
                    if (state == STARTED && duration != TIME_UNKNOWN) {
                        long left = duration - now();
                        if (left <= 0) {
                            endOfMedia();
                            continue;
                        }
                        // µs of media left to ms of wall clock at this rate
                        wait = left * 100 / rate + 1;
                    }
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                targets = (Vector) listeners.clone();
            }
            for (int i = 0; i < targets.size(); i++) {
                try {
                    ((PlayerListener) targets.elementAt(i)).playerUpdate(this, (String) event[0], event[1]);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void endOfMedia() {
        if (loopsLeft < 0 || --loopsLeft > 0) {
            baseTime = 0;
            anchorMillis = System.currentTimeMillis();
        } else {
            loopsLeft = loops;
            baseTime = duration;
            state = PREFETCHED;
        }
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    private void post(String event, Object data) {
        events.addElement(new Object[] { event, data });
        notifyAll();
    }

    private long now() {
        long t = baseTime;
        if (state == STARTED) {
            t += (System.currentTimeMillis() - anchorMillis) * 1000L * rate / NORMAL_RATE;
        }
        if (duration != TIME_UNKNOWN && t > duration) {
            t = duration;
        }
        return t;
    }

    private void checkClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is CLOSED");
        }
    }

    private void checkRealized() {
        checkClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is UNREALIZED");
        }
    }

    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to release
            }
            stream = null;
        }
    }

    // ---------------------------------------------------------------- header reading

    private long pos;

    private void readHeader() throws MediaException {
        FileConnection fc = null;
        InputStream in = stream;
        long size = -1;
        try {
            if (locator != null) {
                fc = (FileConnection) Connector.open(locator, Connector.READ);
                size = fc.fileSize();
                in = fc.openInputStream();
            }
            DataInputStream d = new DataInputStream(new BufferedInputStream(in, 8192));
            pos = 0;
            byte[] head = new byte[4];
            read(d, head, 4);
            String magic = new String(head, "ISO-8859-1");
            // The type given to Manager.createPlayer(InputStream, String) is replaced here by what
            // the header shows, not compared with it. In JSR-135, the given type is used, and only
            // a null type is left for the Manager to work out. The given type survives only in the
            // worker thread's name and in error messages.
            if ("RIFF".equals(magic)) {
                type = "audio/x-wav";
                duration = wavDuration(d, size);
            } else if ("MThd".equals(magic)) {
                // MIDI keeps TIME_UNKNOWN, so getDuration returns -1. run then waits with no
                // timeout while STARTED, so END_OF_MEDIA and looping never happen for a MIDI
                // player.
                type = "audio/midi";
                duration = TIME_UNKNOWN;
            } else {
                long micros = mp3Duration(d, head, size);
                if (micros < 0) {
                    throw new MediaException("unsupported content: " + (locator != null ? locator : type));
                }
                type = "audio/mpeg";
                duration = micros;
            }
            d.close();
        } catch (IOException e) {
            throw new MediaException("cannot read " + (locator != null ? locator : type) + ": " + e);
        } finally {
            stream = null;
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
    }

    /** RIFF/WAVE: the data chunk's length divided by the fmt chunk's byte rate. */
    private long wavDuration(DataInputStream d, long size) throws IOException, MediaException {
        byte[] b = new byte[16];
        read(d, b, 8);
        if (!"WAVE".equals(new String(b, 4, 4, "ISO-8859-1"))) {
            throw new MediaException("not a WAVE file");
        }
        long byteRate = 0;
        while (true) {
            read(d, b, 8);
            String id = new String(b, 0, 4, "ISO-8859-1");
            long length = le32(b, 4);
            if ("fmt ".equals(id) && length >= 16) {
                read(d, b, 16);
                byteRate = le32(b, 8);
                skip(d, length - 16 + (length & 1));
            } else if ("data".equals(id)) {
                if (byteRate <= 0) {
                    throw new MediaException("WAVE data before fmt");
                }
                if (size >= 0 && length > size - pos) {
                    length = size - pos;
                }
                return length * 1000000L / byteRate;
            } else {
                skip(d, length + (length & 1));
            }
        }
    }

    private static final int[][] BITRATES = {
        { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },  // MPEG 1 layer I
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },     // MPEG 1 layer II
        { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },      // MPEG 1 layer III
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },     // MPEG 2/2.5 layer I
        { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 }           // MPEG 2/2.5 layer II, III
    };

    private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

    /**
     * MP3: skips an ID3v2 tag, finds the first frame header within 64 KiB, and takes the frame
     * count of a Xing/Info or VBRI header, or else the constant bit rate over the rest of the file.
     * Returns -1 when no frame header is found.
     */
    private long mp3Duration(DataInputStream d, byte[] head, long size) throws IOException {
        int[] w = { head[0] & 0xFF, head[1] & 0xFF, head[2] & 0xFF, head[3] & 0xFF };
        if (w[0] == 'I' && w[1] == 'D' && w[2] == '3') {
            byte[] b = new byte[6];
            read(d, b, 6);
            long tag = 10 + ((b[2] & 0x7F) << 21 | (b[3] & 0x7F) << 14 | (b[4] & 0x7F) << 7 | (b[5] & 0x7F));
            if ((b[1] & 0x10) != 0) {
                tag += 10;  // footer
            }
            skip(d, tag - pos);
            byte[] h = new byte[4];
            read(d, h, 4);
            for (int i = 0; i < 4; i++) {
                w[i] = h[i] & 0xFF;
            }
        }
        long limit = pos + 65536;
        while (!frameHeader(w)) {
            if (pos >= limit) {
                return -1;
            }
            int c = d.read();
            if (c < 0) {
                return -1;
            }
            pos++;
            w[0] = w[1];
            w[1] = w[2];
            w[2] = w[3];
            w[3] = c;
        }
        long start = pos - 4;
        int version = (w[1] >> 3) & 3;        // 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
        int layer = 4 - ((w[1] >> 1) & 3);   // 1, 2 or 3
        int kbps = BITRATES[version == 3 ? layer - 1 : (layer == 1 ? 3 : 4)][(w[2] >> 4) & 0xF];
        int sampleRate = SAMPLE_RATES[(w[2] >> 2) & 3] >> (version == 3 ? 0 : (version == 2 ? 1 : 2));
        int samples = layer == 1 ? 384 : (layer == 2 || version == 3 ? 1152 : 576);
        boolean mono = ((w[3] >> 6) & 3) == 3;

        byte[] f = new byte[50];
        int n = 0;
        // A Xing/Info or VBRI frame count gives the length of a variable-bit-rate file. Without
        // one, the first frame's bit rate is applied to the whole file, so a variable-bit-rate MP3
        // without such a header gets only an estimate.
        int got;
        while (n < f.length && (got = d.read(f, n, f.length - n)) > 0) {
            n += got;
        }
        pos += n;
        long frames = -1;
        int side = version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
        String xing = n >= side + 12 ? new String(f, side, 4, "ISO-8859-1") : "";
        if (layer == 3 && ("Xing".equals(xing) || "Info".equals(xing)) && (f[side + 7] & 1) != 0) {
            frames = be32(f, side + 8);
        } else if (layer == 3 && n >= 50 && "VBRI".equals(new String(f, 32, 4, "ISO-8859-1"))) {
            frames = be32(f, 46);
        }
        if (frames > 0) {
            return frames * samples * 1000000L / sampleRate;
        }
        if (size < 0) {
            // a stream: count the rest of it
            size = pos;
            byte[] rest = new byte[8192];
            while ((got = d.read(rest)) > 0) {
                size += got;
            }
        }
        return (size - start) * 8000L / kbps;
    }

    private static boolean frameHeader(int[] w) {
        return w[0] == 0xFF && (w[1] & 0xE0) == 0xE0
                && ((w[1] >> 3) & 3) != 1          // version reserved
                && ((w[1] >> 1) & 3) != 0          // layer reserved
                && ((w[2] >> 4) & 0xF) != 0 && ((w[2] >> 4) & 0xF) != 15
                && ((w[2] >> 2) & 3) != 3;         // sample rate reserved
    }

    private void read(DataInputStream d, byte[] b, int len) throws IOException {
        d.readFully(b, 0, len);
        pos += len;
    }

    private void skip(DataInputStream d, long n) throws IOException {
        while (n > 0) {
            long s = d.skip(n);
            if (s <= 0) {
                if (d.read() < 0) {
                    throw new EOFException();
                }
                s = 1;
            }
            n -= s;
            pos += s;
        }
    }

    private static long le32(byte[] b, int i) {
        return (b[i] & 0xFFL) | (b[i + 1] & 0xFFL) << 8 | (b[i + 2] & 0xFFL) << 16 | (b[i + 3] & 0xFFL) << 24;
    }

    private static long be32(byte[] b, int i) {
        return (b[i] & 0xFFL) << 24 | (b[i + 1] & 0xFFL) << 16 | (b[i + 2] & 0xFFL) << 8 | (b[i + 3] & 0xFFL);
    }
}
