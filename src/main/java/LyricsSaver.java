import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File helpers for the lists and the player: list files (load and save), file tests, writes,
 * deletes, renames of whole paths, the buffered copy of a file, and the saving of a lyric.
 *
 * A list file (the library TTPod.db, History.db, or a saved list) is UTF-8 text, one record per
 * line ending in "\r\n", with 15 fields separated by a TAB:
 * columns[0..9] (path, file name, title, artist, album, genre, 6-8, 9 "USER"), duration (s),
 * bit rate, sample rate, checked (1 or 0), index, then for a picture in the tag its offset and
 * length in the file (2 more fields). An empty field is a null column; TAB, CR and LF
 * inside a value are written as spaces. A line with fewer fields keeps the defaults for the
 * rest, so a line holding only a file URL is a record too; lines starting with '#' are skipped.
 */
public final class LyricsSaver {

    /**
     * Fields 10 to 14 are read only when all 15 are present, so a shorter line keeps every numeric
     * default.
     */
    private static final int FIELDS = 15;
    static final String LIST_EXT = ".lst";

    /** Set by the buffering dialog's cancel, and passed on to the copy that copyFile runs. */
    private volatile boolean cancelled = false;
    /**
     * This is the copy most recently started, so setCancelled can reach it while it runs.
     */
    private FileCopy job;

    /**
     * Loads the list stored at the list's title (a file URL) into it and indexes it. A missing or
     * unreadable file leaves the list empty.
     */
    public static void loadList(ListModel list) {
        String url = list.getTitle();
        if (url != null && url.startsWith("file:")) {
            InputStream in = null;
            try {
                if (exists(url)) {
                    in = Connector.openInputStream(url);
                    LineReader reader = new LineReader(new StreamAdapter(in, 3));
                    String line;
                    int order = 0;
                    while ((line = reader.readLine()) != null) {
                        RecordItem item = parse(line);
                        if (item != null) {
                            // Only accepted lines are counted, so skipped comments and lines
                            // without a path leave no gaps in the order.
                            item.order = order++;
                            list.addItem(item);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log("LIST LOAD ERROR:" + e.getMessage() + ":" + url, false);
            } finally {
                try { if (in != null) in.close(); } catch (Exception e) { }
            }
        }
        // This also runs when nothing was read, so the keys always match the list's contents.
        list.rebuildKeys();
    }

    /**
     * Writes a modified list to its title, then marks it saved. A null list, or one without a
     * file URL, is left alone.
     */
    public static void saveList(ListModel list) {
        if (list != null && list.isModified() && list.getTitle() != null && list.getTitle().startsWith("file:")) {
            // The modified mark stays set when the write fails, so a later save tries again.
            if (writeList(list, list.getTitle())) {
                list.setModified(false);
            }
        }
    }

    /** Writes every record of list to url, replacing the file. */
    private static boolean writeList(ListModel list, String url) {
        StringBuffer text = new StringBuffer();
        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            format((RecordItem) e.nextElement(), text);
        }
        return writeFile(url, text.toString(), false);
    }

    private static void format(RecordItem item, StringBuffer out) {
        for (int i = 0; i < 10; i++) {
            String s = item.columns[i];
            if (s != null) {
                out.append(s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' '));
            }
            // The TAB follows even a null column, so the positions stay fixed: duration is always
            // the 11th field.
            out.append('\t');
        }
        out.append(item.duration).append('\t').append(item.bitRate).append('\t').append(item.sampleRate)
                .append('\t').append(item.checked ? '1' : '0').append('\t').append(item.index);
        // A record without a picture has 15 fields and one with a picture has 17. Parse tells them
        // apart by that count.
        if (item.picture != null) {
            out.append('\t').append(item.picture[0]).append('\t').append(item.picture[1]);
        }
        out.append("\r\n");
    }

    private static RecordItem parse(String line) {
        if (line.length() == 0 || line.charAt(0) == '#') return null;
        String[] f = StringUtil.split(line, "\t");
        RecordItem item = new RecordItem();
        for (int i = 0; i < 10 && i < f.length; i++) {
            if (f[i].length() > 0) item.columns[i] = f[i];
        }
        // A line with no path in its first field is dropped.
        if (item.columns[0] == null) return null;
        if (item.columns[1] == null) {
            item.columns[1] = item.columns[0].substring(item.columns[0].lastIndexOf('/') + 1);
        }
        try {
            if (f.length >= FIELDS) {
                item.duration = Integer.parseInt(f[10]);
                item.bitRate = Integer.parseInt(f[11]);
                item.sampleRate = Integer.parseInt(f[12]);
                item.checked = "1".equals(f[13]);
                item.index = Integer.parseInt(f[14]);
            }
            if (f.length >= FIELDS + 2) {
                item.picture = new int[] { Integer.parseInt(f[15]), Integer.parseInt(f[16]) };
            }
        } catch (NumberFormatException ex) {
            // a damaged number keeps the defaults from there on
        }
        return item;
    }

    /** True when the file or folder at url exists. */
    public static boolean exists(String url) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            return fc.exists();
        } catch (Exception e) {
            return false;
        } finally {
            try { if (fc != null) fc.close(); } catch (Exception e) { }
        }
    }

    /** A file (not a folder) that exists and whose type is in supportedTypes or is a list file. */
    public static boolean isValid(String url) {
        return url != null && !url.endsWith("/") && exists(url)
                && isKnownType(url.substring(url.lastIndexOf('/') + 1));
    }

    /** A file name whose type is in supportedTypes and not in excludedTypes, or a list file. */
    static boolean isKnownType(String name) {
        name = name.toLowerCase();
        int dot = name.lastIndexOf('.');
        // A name with no dot, or only a leading dot, has no type.
        if (dot <= 0) return false;
        String ext = name.substring(dot);
        // Types are matched together with a trailing '|', so ".mp" only matches an entry ".mp|"
        // and never ".mp3|".
        return AppState.supportedTypes.indexOf(ext + '|') > 0 && AppState.excludedTypes.indexOf(ext + '|') < 0
                || isListFile(name);
    }

    /** Names of list files that the List panel opens: saved lists (.lst) and the .db lists. */
    static boolean isListFile(String name) {
        name = name.toLowerCase();
        return name.endsWith(LIST_EXT) || name.endsWith(".db");
    }

    /** Deletes a file, ignoring errors. */
    public static void delete(String url) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (fc.exists()) fc.delete();
        } catch (Exception e) {
            Logger.log("DELETE ERROR:" + e.getMessage() + ":" + url, false);
        } finally {
            try { if (fc != null) fc.close(); } catch (Exception e) { }
        }
    }

    /**
     * Writes text as UTF-8 to url, creating the file and its folders when missing; append adds to
     * the end, otherwise the file is replaced. Returns false on an error.
     */
    public static boolean writeFile(String url, String text, boolean append) {
        return writeFile(url, utf8(text), append);
    }

    /** The same with the file's bytes. */
    public static boolean writeFile(String url, byte[] data, boolean append) {
        FileConnection fc = null;
        OutputStream out = null;
        try {
            // Folders are made first, since opening a file in a missing folder fails.
            makeFolders(url);
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            long offset = 0;
            // A new file is written from 0. An existing one is written from its size when
            // appending, or truncated first otherwise.
            if (!fc.exists()) {
                fc.create();
            } else if (append) {
                offset = fc.fileSize();
            } else {
                fc.truncate(0);
            }
            out = fc.openOutputStream(offset);
            out.write(data);
            out.flush();
            return true;
        } catch (Exception e) {
            Logger.log("WRITE ERROR:" + e.getMessage() + ":" + url, false);
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) { }
            try { if (fc != null) fc.close(); } catch (Exception e) { }
        }
    }

    /** The bytes of the file at url; null when it is missing, empty or unreadable. */
    static byte[] readFile(String url) {
        if (!exists(url)) return null;
        InputStream in = null;
        try {
            in = Connector.openInputStream(url);
            byte[] data = StreamAdapter.readAll(in);
            return data.length > 0 ? data : null;
        } catch (Exception e) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
        }
    }

    /** Creates each missing folder on the way to url. */
    private static void makeFolders(String url) throws Exception {
        int slash = url.indexOf('/', "file:///".length());
        // the first segment is the root, which exists
        while ((slash = url.indexOf('/', slash + 1)) > 0) {
            FileConnection fc = (FileConnection) Connector.open(url.substring(0, slash + 1), Connector.READ_WRITE);
            try {
                if (!fc.exists()) fc.mkdir();
            } finally {
                fc.close();
            }
        }
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            // This falls back to the platform encoding when UTF-8 is not available.
            return s.getBytes();
        }
    }

    /**
     * Renames the file at the URL from to the URL to. Both must have the same number of path
     * segments; each segment that differs is renamed in place, the file first and then its
     * folders upwards. Returns { from, the URL the file now has }: to on success, from when
     * nothing could be renamed, or the path reached when a folder rename failed.
     */
    public String[] renameFile(String from, String to) {
        String[] a = StringUtil.split(from.substring("file:///".length()), "/");
        String[] b = StringUtil.split(to.substring("file:///".length()), "/");
        String now = from;
        if (a.length == b.length) {
            // a[] always holds the segments of now
            for (int i = a.length - 1; i >= 0; i--) {
                // Walking from the file upwards keeps the lower path usable. Renaming a folder
                // first would change the URL of everything under it.
                if (a[i].equals(b[i])) continue;
                StringBuffer url = new StringBuffer("file:///");
                for (int j = 0; j <= i; j++) {
                    url.append(a[j]);
                    // Folder URLs end in '/'. Only the file itself, the last segment, gets none.
                    if (j < i || i < a.length - 1) url.append('/');
                }
                FileConnection fc = null;
                try {
                    fc = (FileConnection) Connector.open(url.toString(), Connector.READ_WRITE);
                    fc.rename(b[i]);
                } catch (Exception e) {
                    Logger.log("RENAME ERROR:" + e.getMessage() + ":" + url, false);
                    // On a failed rename the loop stops, and now keeps the last path reached.
                    break;
                } finally {
                    try { if (fc != null) fc.close(); } catch (Exception e) { }
                }
                // This is reached only after a successful rename, so now advances only past
                // renames that succeeded.
                a[i] = b[i];
                StringBuffer path = new StringBuffer("file:///");
                for (int j = 0; j < a.length; j++) {
                    if (j > 0) path.append('/');
                    path.append(a[j]);
                }
                now = path.toString();
            }
        }
        return new String[] { from, now };
    }

    /**
     * Copies the file from to the file to (replacing it when overwrite is set) as a FileCopy copy.
     * Returns 1 on success, 0 when cancelled through setCancelled, -1 on an error or when to
     * exists and overwrite is not set.
     */
    public int copyFile(String from, String to, boolean overwrite) {
        if (!overwrite && exists(to)) return -1;
        FileCopy copy = new FileCopy(from, to);
        // A cancel made before the copy started is carried into it.
        copy.cancelled = cancelled;
        job = copy;
        try {
            makeFolders(to);
        } catch (Exception e) {
            return -1;
        }
        // A failed copy reports 0 only when its cancel flag is set; every other failure gives -1.
        return FileCopy.complete(copy) ? 1 : (copy.cancelled ? 0 : -1);
    }

    /** true cancels a running copy. */
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
        if (job != null) job.cancelled = cancel;
    }

    /**
     * Saves the current play list as a list file at url, showing the record count in progress.
     * Returns true when the file was written.
     */
    public boolean save(String url, OptionDialog progress) {
        ListModel list = AppController.getInstance().getCurrentSong();
        if (list == null || url == null || url.endsWith("/")) return false;
        if (progress != null) {
            progress.setLines(new String[] { url.substring(url.lastIndexOf('/') + 1), String.valueOf(list.size()) });
            progress.refresh();
        }
        return writeList(list, url);
    }

    /**
     * Saves the lyric shown for track as "<file name without extension>.lrc" in the lyric folder:
     * LYRIC_DIR if it exists, else DATA_DIR + "lyric/", which is made when missing.
     */
    public void save(RecordItem track) {
        LyricSearchThread loader = LyricsScreen.LyricsLoader;
        // The lyric is saved only when the loader still belongs to this track and its lyric is
        // complete.
        if (track == null || loader == null || loader.track != track || !loader.lyricWriter.isComplete()) return;
        String dir = exists(AppState.LYRIC_DIR) ? AppState.LYRIC_DIR : AppState.DATA_DIR + "lyric/";
        String name = track.columns[1];
        int dot;
        if (name == null) return;
        // A leading dot is not taken as an extension. For example, song.mp3 becomes song.lrc.
        if ((dot = name.lastIndexOf('.')) > 0) name = name.substring(0, dot);
        try {
            loader.lyricWriter.setPath(dir + name + ".lrc");
            loader.lyricWriter.flush();
        } catch (Exception e) {
            Logger.log("LYRIC SAVE ERROR:" + e.getMessage(), false);
        }
    }
}
