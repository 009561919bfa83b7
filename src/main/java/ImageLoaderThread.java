import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Finds the cover of a track off the calling thread: the picture embedded in its tags (when tag
 * covers are read), else the cover saved earlier as DATA_DIR/cover/<name sans extension>.img, else a
 * download from the cover server, AppState.serverUrl + "cgi-bin/cover?title=..&artist=..&album=..",
 * which is then saved there. A search from the cover form (flags bit 15) goes to the server at
 * once; its bit 0 (another artist) leaves the album out of the query. The image is scaled to fit
 * maxWidth x maxHeight: enlarged too with scale 1 (the Cover widget), only shrunk with scale 0.
 * status: 0 waiting, 1 looking locally, 2 downloading, 3 finished (image, or null for none).
 */
public final class ImageLoaderThread extends Thread {

    public RecordItem track;
    public volatile int status = 0;
    public Image image = null;
    /** The download replaces a cover saved before for the track. */
    public boolean replaceExisting = false;

    private final int scale;
    private final int maxWidth;
    private final int maxHeight;
    private final int attempts;
    private final int flags;
    private final boolean delayStart;
    private volatile boolean interrupted = false;
    /**
     * Kept in a field so interrupt can close it from another thread and end a blocking download.
     */
    private HttpConnection connection = null;

    /**
     * @param attempts   downloads tried before giving up
     * @param delayStart the previous loader was downloading: wait half a second first
     */
    public ImageLoaderThread(RecordItem track, int scale, int maxWidth, int maxHeight, int attempts, int flags, boolean delayStart) {
        this.track = track;
        this.scale = scale;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.attempts = attempts;
        this.flags = flags;
        this.delayStart = delayStart;
    }

    /**
     * Sets the flag first, so run sees it as soon as the closed connection makes the download
     * fail, and that failure is not logged.
     */
    public void interrupt() {
        interrupted = true;
        try {
            if (connection != null) connection.close();
        } catch (Exception e) { }
        super.interrupt();
    }

    public void run() {
        byte[] data = null;
        // null when the track has no file name; the cover is then neither read from nor saved to
        // disk.
        String saved = savedPath();
        status = 1;
        // Bit 15 (0x8000) is the cover form's search: it skips the tag picture and the saved file.
        if ((flags & 0x8000) == 0) {
            if (AppState.readTagCovers && track.picture != null) data = readPicture();
            // replaceExisting skips the saved copy so a fresh download can overwrite it.
            if (data == null && !replaceExisting && saved != null) data = LyricsSaver.readFile(saved);
        }
        if (data == null && !interrupted) {
            status = 2;
            if (delayStart) {
                try { sleep(500); } catch (InterruptedException e) { }
            }
            // With attempts 0 nothing is downloaded; each attempt opens a new connection.
            for (int i = 0; i < attempts && data == null && !interrupted; i++) {
                data = download();
            }
            // An interrupted download is not saved, so a half result never lands in the cover
            // folder.
            if (data != null && saved != null && !interrupted) LyricsSaver.writeFile(saved, data, false);
        }
        if (data != null && !interrupted) {
            try {
                image = fit(Image.createImage(data, 0, data.length));
            } catch (Throwable e) {
                Logger.log("COVER ERROR:" + e.getMessage(), false);
            }
        }
        // Always reached, interrupted or not; with no image, image is null.
        status = 3;
    }

    private String savedPath() {
        String name = track.fields[1];
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        // Example: "song.mp3" gives DATA_DIR + "cover/song.img"; a name starting with its only dot
        // keeps the whole name.
        return AppState.DATA_DIR + "cover/" + (dot > 0 ? name.substring(0, dot) : name) + ".img";
    }

    /** The bytes at track.picture = { offset, length } in the track's file. */
    private byte[] readPicture() {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(track.fields[0], Connector.READ);
            in = fc.openInputStream();
            long skip = track.picture[0];
            while (skip > 0) {
                long n = in.skip(skip);
                // A skip of 0 or less would loop forever, so the picture is given up.
                if (n <= 0) return null;
                skip -= n;
            }
            byte[] data = new byte[track.picture[1]];
            int got = 0, n;
            while (got < data.length && (n = in.read(data, got, data.length - got)) > 0) got += n;
            // A short file gives null rather than a truncated picture.
            return got == data.length ? data : null;
        } catch (Exception e) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
            try { if (fc != null) fc.close(); } catch (Exception e) { }
        }
    }

    private byte[] download() {
        // Flags bit 0 sends no album, so the search is not narrowed to the track's album.
        String title = track.fields[2], artist = track.fields[3], album = (flags & 1) != 0 ? null : track.fields[4];
        // An empty title falls back to the file name without its extension.
        if ((title == null || title.trim().length() == 0) && track.fields[1] != null) {
            title = track.fields[1];
            if (title.lastIndexOf('.') > 0) title = title.substring(0, title.lastIndexOf('.'));
        }
        InputStream in = null;
        try {
            connection = LyricConnector.open("cgi-bin/cover?title=" + TextWrapper.encode(title)
                    + "&artist=" + TextWrapper.encode(artist) + "&album=" + TextWrapper.encode(album), null);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) return null;
            in = connection.openInputStream();
            return readAll(in);
        } catch (Exception e) {
            if (!interrupted) Logger.log("COVER DOWNLOAD ERROR:" + e.getMessage(), false);
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
            try { if (connection != null) connection.close(); } catch (Exception e) { }
            // Cleared so a later interrupt does not close this connection again.
            connection = null;
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        byte[] data = StreamAdapter.readAll(in);
        // An empty body counts as a failed attempt, so the next attempt runs.
        return data.length > 0 ? data : null;
    }

    private Image fit(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        // Limits of 0 or less leave the image as is, and so does scale 0 when it already fits.
        if (maxWidth <= 0 || maxHeight <= 0 || (scale == 0 && w <= maxWidth && h <= maxHeight)) return img;
        // the larger ratio of the two sides decides, so the picture keeps its shape
        int nw, nh;
        // Compares w/h with maxWidth/maxHeight by cross-multiplying: 400x300 into 100x100 gives
        // 40000 >= 30000, so 100x75.
        if (w * maxHeight >= h * maxWidth) {
            nw = maxWidth;
            // At least 1 pixel, so a very thin picture does not scale to a zero side.
            nh = Math.max(1, h * maxWidth / w);
        } else {
            nh = maxHeight;
            nw = Math.max(1, w * maxHeight / h);
        }
        // Already the target size: no pixel copy.
        if (nw == w && nh == h) return img;
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        return ColorBuffer.scaleImage(pixels, w, h, nw, nh);
    }
}
