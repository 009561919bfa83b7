/*
 * Holds the player's settings as static fields and persists them as a single record store entry.
 * save() serializes a version number, then the strings, ints and booleans, then the key map and
 * the equalizer bands, all in one fixed order. load() reads them back in exactly that order, so
 * the two methods must always change together. The user folder, the data folder and the server
 * base are computed when the class loads and are never written. The runtime fields at the end are
 * also never written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The settings, all static. load() and save() keep them in the record store "settings" as one
 * record written with DataOutputStream in the fixed order of save(); a missing store keeps the
 * defaults.
 */
public final class AppState {

    /**
     * load and save both open the store by this name, so renaming it leaves earlier saved settings
     * unread.
     */
    private static final String STORE = "settings";
    /**
     * Layout of the record; a record of another version is ignored.
     */
    private static final int VERSION = 1;

    /**
     * Argument of AppController.setState: the current list has changed.
     */
    public static final int STATE_REFRESH = 1;

    /**
     * User folder, a file:/// URL ending in '/': the system property "ttpod.root" if set, else the
     * first file system root. Not stored.
     */
    public static String rootPath = defaultRoot();
    public static String DATA_DIR = rootPath + "data/";
    /**
     * Base URL of the lyric and cover server, ending in '/': the system property "ttpod.server" if
     * set, else http://127.0.0.1:8080/. Not stored.
     */
    public static String serverUrl = System.getProperty("ttpod.server") != null
            ? System.getProperty("ttpod.server") : "http://127.0.0.1:8080/";

    public static String path = null;
    public static String languagePath = null;
    public static String backgroundPath = null;
    public static String lastListName = null;
    public static String UUID = null;
    /**
     * Unlike DATA_DIR, this folder is stored, so after load() it holds the saved value rather than
     * one built from the current root.
     */
    public static String LYRIC_DIR = rootPath + "lyric/";
    public static String tagEncoding = "windows-1251";
    public static String supportedTypes = "|.mp3|.wav|.amr|.mid|.aac|.wma|.m4a|";
    public static String excludedTypes = "";

    public static int skinType = 0;
    public static int panelIndex = 0;
    public static int flags = 0;
    public static int hintFlags = 0;
    public static int options = 0;
    public static int lastListIndex = 0;
    public static int positionMs = 0;
    public static int playMode = 0;
    public static int randomMode = 0;
    public static int volume = 80;
    public static int volumeStep = 10;
    public static int seekSeconds = 0;
    public static int sleepSeconds = 1800;
    public static int exitOnTimer = 0;
    public static int alarmTime = 0;
    public static int timerTime = 0;
    public static int lightLevel = 100;
    public static int lightTimeout = 30000;
    public static int coverMode = -1;
    public static int backgroundMode = 0;
    public static int equalizerPreset = 0;
    public static int listStyle = 0;
    public static int lyricStyle = 0;
    public static int displayFlags = 0;
    public static int alignment = GraphicsPainter.ANCHOR_HCENTER;

    public static boolean alarmOn = false;
    public static boolean autoStopOn = false;
    public static boolean autoPlay = false;
    public static boolean confirmExit = true;
    public static boolean fadeVolume = false;
    public static boolean backlightOn = false;
    public static boolean showRemaining = false;
    public static boolean analyzerOff = false;
    public static boolean animations = true;
    public static boolean downloadCovers = false;
    public static boolean readTags = true;
    public static boolean readTagCovers = true;
    public static boolean readMetaData = true;
    public static boolean readDuration = false;
    public static boolean renameUnicodePaths = false;
    public static boolean smoothScroll = true;
    public static boolean charTiming = true;
    public static boolean karaoke = false;
    /**
     * True while the online lyric search is on (the lyric menu's check box).
     */
    public static boolean AUTO_SEARCH = false;
    public static boolean SAVE_LYRICS = true;
    public static boolean STOP_AT_FIRST = false;

    /**
     * Key bindings, see AppController.handlePanelKey: 0 play/pause '5', 1 stop '0', 2 next '6',
     * 3 previous '4', 4 play mode '7', 8 clock screen '*', 9 Main '1', 10 list '2', 11 lyrics '8';
     * 0 is unbound.
     */
    public static int[] keyMap = { 53, 48, 54, 52, 55, 0, 0, 0, 42, 49, 50, 56, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Starts with a single null row. save writes a null row as -1, and load turns -1 back into
     * null.
     */
    public static int[][] equalizerBands = new int[1][];

    /**
     * Runtime only.
     */
    public static boolean FIRST_SEARCH = true;
    public static int playingState = 0;
    public static int listSize = 0;
    public static int listIndex = 0;

    private static String defaultRoot() {
        String root = System.getProperty("ttpod.root");
        if (root != null) {
            return root;
        }
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                // JSR-75 root names already end in '/', so only the scheme prefix is added.
                return "file:///" + roots.nextElement();
            }
        } catch (Exception e) {
            Logger.log(e.getMessage(), false);
        }
        return "file:///";
    }

    /**
     * Reads record 1 back into the static fields in save()'s order. A missing or empty store
     * returns early and keeps the current values. A read failure, such as the record ending too
     * soon, propagates after the store is closed. Any fields already read before the failure keep
     * their new values.
     */
    public void load() throws Exception {
        RecordStore rs;
        try {
            // Passing false means the store is not created. Only not-found counts as "no
            // settings"; other record store errors propagate.
            rs = RecordStore.openRecordStore(STORE, false);
        } catch (RecordStoreNotFoundException e) {
            return;
        }
        try {
            if (rs.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            // The version is checked before any field is assigned, so a mismatch changes nothing.
            if (in.readInt() != VERSION) {
                return;
            }
            path = readString(in);
            languagePath = readString(in);
            backgroundPath = readString(in);
            lastListName = readString(in);
            UUID = readString(in);
            LYRIC_DIR = readString(in);
            tagEncoding = readString(in);
            supportedTypes = readString(in);
            excludedTypes = readString(in);

            // The ints follow the strings, in save()'s order.
            skinType = in.readInt();
            panelIndex = in.readInt();
            flags = in.readInt();
            hintFlags = in.readInt();
            options = in.readInt();
            lastListIndex = in.readInt();
            positionMs = in.readInt();
            playMode = in.readInt();
            randomMode = in.readInt();
            volume = in.readInt();
            volumeStep = in.readInt();
            seekSeconds = in.readInt();
            sleepSeconds = in.readInt();
            exitOnTimer = in.readInt();
            alarmTime = in.readInt();
            timerTime = in.readInt();
            lightLevel = in.readInt();
            lightTimeout = in.readInt();
            coverMode = in.readInt();
            backgroundMode = in.readInt();
            equalizerPreset = in.readInt();
            listStyle = in.readInt();
            lyricStyle = in.readInt();
            displayFlags = in.readInt();
            alignment = in.readInt();

            alarmOn = in.readBoolean();
            autoStopOn = in.readBoolean();
            autoPlay = in.readBoolean();
            confirmExit = in.readBoolean();
            fadeVolume = in.readBoolean();
            backlightOn = in.readBoolean();
            showRemaining = in.readBoolean();
            analyzerOff = in.readBoolean();
            animations = in.readBoolean();
            downloadCovers = in.readBoolean();
            readTags = in.readBoolean();
            readTagCovers = in.readBoolean();
            readMetaData = in.readBoolean();
            readDuration = in.readBoolean();
            renameUnicodePaths = in.readBoolean();
            smoothScroll = in.readBoolean();
            charTiming = in.readBoolean();
            karaoke = in.readBoolean();
            AUTO_SEARCH = in.readBoolean();
            SAVE_LYRICS = in.readBoolean();
            STOP_AT_FIRST = in.readBoolean();

            // Every stored entry is read, even one that is about to be discarded, so the stream
            // stays aligned for the equalizer bands that follow.
            int[] keys = new int[in.readInt()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = in.readInt();
            }
            // A stored map of another size is dropped and the current bindings stay. For example,
            // 16 stored entries against the 20 defined here are dropped.
            if (keys.length == keyMap.length) {
                keyMap = keys;
            }
            int[][] bands = new int[in.readInt()][];
            for (int i = 0; i < bands.length; i++) {
                int n = in.readInt();
                // A negative count is what save writes for a null row, so that row stays null.
                if (n >= 0) {
                    bands[i] = new int[n];
                    for (int j = 0; j < n; j++) {
                        bands[i][j] = in.readInt();
                    }
                }
            }
            // An empty stored array keeps the current bands.
            if (bands.length > 0) {
                equalizerBands = bands;
            }
        } finally {
            // The store is closed on every path, including the early returns and any exception.
            rs.closeRecordStore();
        }
    }

    /**
     * The whole record is built in memory first, so the store is opened only for the final write.
     * A failure while encoding never touches the stored copy.
     */
    public void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The version is written first, so load can reject a record before reading anything else.
        out.writeInt(VERSION);
        writeString(out, path);
        writeString(out, languagePath);
        writeString(out, backgroundPath);
        writeString(out, lastListName);
        writeString(out, UUID);
        writeString(out, LYRIC_DIR);
        writeString(out, tagEncoding);
        writeString(out, supportedTypes);
        writeString(out, excludedTypes);

        out.writeInt(skinType);
        out.writeInt(panelIndex);
        out.writeInt(flags);
        out.writeInt(hintFlags);
        out.writeInt(options);
        out.writeInt(lastListIndex);
        out.writeInt(positionMs);
        out.writeInt(playMode);
        out.writeInt(randomMode);
        out.writeInt(volume);
        out.writeInt(volumeStep);
        out.writeInt(seekSeconds);
        out.writeInt(sleepSeconds);
        out.writeInt(exitOnTimer);
        out.writeInt(alarmTime);
        out.writeInt(timerTime);
        out.writeInt(lightLevel);
        out.writeInt(lightTimeout);
        out.writeInt(coverMode);
        out.writeInt(backgroundMode);
        out.writeInt(equalizerPreset);
        out.writeInt(listStyle);
        out.writeInt(lyricStyle);
        out.writeInt(displayFlags);
        out.writeInt(alignment);

        out.writeBoolean(alarmOn);
        out.writeBoolean(autoStopOn);
        out.writeBoolean(autoPlay);
        out.writeBoolean(confirmExit);
        out.writeBoolean(fadeVolume);
        out.writeBoolean(backlightOn);
        out.writeBoolean(showRemaining);
        out.writeBoolean(analyzerOff);
        out.writeBoolean(animations);
        out.writeBoolean(downloadCovers);
        out.writeBoolean(readTags);
        out.writeBoolean(readTagCovers);
        out.writeBoolean(readMetaData);
        out.writeBoolean(readDuration);
        out.writeBoolean(renameUnicodePaths);
        out.writeBoolean(smoothScroll);
        out.writeBoolean(charTiming);
        out.writeBoolean(karaoke);
        out.writeBoolean(AUTO_SEARCH);
        out.writeBoolean(SAVE_LYRICS);
        out.writeBoolean(STOP_AT_FIRST);

        // Each array is preceded by its length, so load can read back arrays of any size.
        out.writeInt(keyMap.length);
        for (int i = 0; i < keyMap.length; i++) {
            out.writeInt(keyMap[i]);
        }
        out.writeInt(equalizerBands.length);
        for (int i = 0; i < equalizerBands.length; i++) {
            if (equalizerBands[i] == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(equalizerBands[i].length);
                for (int j = 0; j < equalizerBands[i].length; j++) {
                    out.writeInt(equalizerBands[i][j]);
                }
            }
        }
        // Closing flushes the DataOutputStream, so toByteArray sees every byte.
        out.close();

        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        try {
            // A new store gets its first record, which the record store numbers 1, matching load's
            // getRecord(1). After that, record 1 is overwritten in place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * A string as a presence flag followed by writeUTF, so null survives.
     */
    private static void writeString(DataOutputStream out, String s) throws Exception {
        // For example, null writes a single false byte. "ab" writes true, then a two-byte length
        // of 2, then the bytes 'a' and 'b'. writeUTF throws if the encoded string exceeds 65535
        // bytes.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws Exception {
        // This must mirror writeString: it reads the flag, then calls readUTF only when the flag
        // is true.
        return in.readBoolean() ? in.readUTF() : null;
    }
}
