import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A buffered copy of one file into another, 8 KiB at a time, with its progress in percent for a
 * gauge. One copy runs at a time; progress() reports the running or the last one. A cancelled or
 * failed copy deletes its partial target.
 */
public final class FileCopy {

    /**
     * Static and shared by all copies, so it is only meaningful while one copy runs at a time.
     */
    private static volatile int progress = 0;

    final String from;
    final String to;
    volatile boolean cancelled = false;

    public FileCopy(String from, String to) {
        this.from = from;
        this.to = to;
    }

    /** 0..100 */
    public static int progress() {
        return progress;
    }

    /** Runs copy; true when the whole file was copied. */
    public static boolean complete(FileCopy copy) {
        if (copy == null) return false;
        // Reset before opening, so a copy that fails at once reports 0, not the last copy's value.
        progress = 0;
        FileConnection src = null, dst = null;
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        try {
            src = (FileConnection) Connector.open(copy.from, Connector.READ);
            long total = src.fileSize();
            in = src.openInputStream();
            dst = (FileConnection) Connector.open(copy.to, Connector.READ_WRITE);
            // An existing target is cut to zero length so a shorter source leaves no old tail
            // behind.
            if (dst.exists()) dst.truncate(0);
            else dst.create();
            out = dst.openOutputStream();
            byte[] buffer = new byte[8192];
            long copied = 0;
            int n;
            // Cancel is checked between 8 KiB blocks; a read of 0 or -1 ends the loop.
            while (!copy.cancelled && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                copied += n;
                // Example: 16384 of 65536 bytes gives 25. A size of 0 or unknown leaves progress
                // at 0 until the end sets 100.
                if (total > 0) progress = (int) (copied * 100 / total);
            }
            out.flush();
            // A cancel noticed after the last block still counts as not done, and the target is
            // deleted.
            done = !copy.cancelled;
            if (done) progress = 100;
        } catch (Exception e) {
            Logger.log("COPY ERROR:" + e.getMessage() + ":" + copy.from, false);
        } finally {
            // Streams are closed before their connections; each close failure is ignored so the
            // rest still run.
            try { if (in != null) in.close(); } catch (Exception e) { }
            try { if (out != null) out.close(); } catch (Exception e) { }
            try { if (src != null) src.close(); } catch (Exception e) { }
            try {
                if (dst != null) {
                    // A failed or cancelled copy leaves no partial file at the target.
                    if (!done && dst.exists()) dst.delete();
                    dst.close();
                }
            } catch (Exception e) { }
        }
        return done;
    }

    /** A .wma target is copied the same way. */
    public static boolean completeWma(FileCopy copy) {
        return complete(copy);
    }
}
