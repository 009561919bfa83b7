import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

/**
 * The List panel's list (skin "ListBox"). Its path says what it shows:
 * <ul>
 * <li>"" the lists to choose from: the play list, the library, the history and the files;</li>
 * <li>"playlist:///" the current play list, "library:///" the library (TTPod.db),
 * "recomment:///" the history: row 0 is "..", row r is record r-1 of the list (or of the search
 * result while a search text is set);</li>
 * <li>"file:///..." a folder: "..", its sub-folders, then its files of a supported type and its
 * list files.</li>
 * </ul>
 * Fire on ".." goes up, on a list or folder opens it, on a record plays it (making its list the
 * current one), on a file adds it to the current list (a list file becomes the current list).
 * Clear in a list removes the chosen record; in a folder or a search result it turns check mode
 * on, then loads the checked rows into the current list, then turns it off. '#' searches a list
 * (title, artist, album, genre, file name), and in a folder saves the current list there under a
 * typed name. A tap plays or opens the row tapped, as fire does.
 */
public final class ListBoxWidget extends ListWidget implements Themed, CommandListener, WidgetListener {

    private static final String UP = "..";

    /**
     * A new widget shows the current play list.
     */
    private String path = "playlist:///";
    /** The list a list view shows, and the rows' records: that list, or its search result. */
    private ListModel base;
    private ListModel model;
    private String searchText;
    /**
     * True at first, so the first paint or refreshList builds the rows.
     */
    private boolean stale = true;
    private OptionDialog dialog;
    private FileCopy loader;
    private TextBox input;
    private boolean inputSaves;
    private int playIndex = -1;
    private int playState = 0;
    private int pressedRow = -1;
    private int pressX;

    public ListBoxWidget(String id) {
        init(id);
    }

    // ------------------------------------------------------------------ accessors for the threads

    static String getPath(ListBoxWidget lb) {
        return lb.path;
    }

    /** Sets the path and rebuilds the rows on the event thread. */
    static void setPath(final ListBoxWidget lb, String path) {
        // Called from the worker threads: stale is set at once so a paint before the callback
        // already rebuilds.
        lb.path = path;
        lb.stale = true;
        App.getInstance().callSerially(new Runnable() {
            public void run() {
                lb.reload();
            }
        });
    }

    static OptionDialog getDialog(ListBoxWidget lb) {
        return lb.dialog;
    }

    static void setDialog(ListBoxWidget lb, OptionDialog dialog) {
        lb.dialog = dialog;
    }

    static Object getScreen(ListBoxWidget lb) {
        return lb.getDialog();
    }

    static ListModel getModel(ListBoxWidget lb) {
        return lb.model;
    }

    static FileCopy getLoader(ListBoxWidget lb) {
        return lb.loader;
    }

    static void clearLoader(ListBoxWidget lb) {
        lb.loader = null;
    }

    /** A message popup on the list's panel: text, then lines, with the buttons of type. */
    static void showDialog(ListBoxWidget lb, String title, String text, String[] lines, int type) {
        String[] all = new String[lines.length + 1];
        all[0] = text;
        System.arraycopy(lines, 0, all, 1, lines.length);
        // Shown only when the panel sits on a RootScreen; otherwise the message is dropped.
        if (lb.getDialog() instanceof RootScreen) {
            ((RootScreen) lb.getDialog()).showPopup(new OptionDialog(title, null, all, type), AppState.animations);
        }
    }

    /**
     * Adds the file at path to the current list, as item when given, else as the library's
     * record of it, else as a new record. A list file instead becomes the current list. Returns
     * true when the current list got a record.
     */
    static boolean loadFile(ListBoxWidget lb, String path, RecordItem item) {
        AppController c = AppController.getInstance();
        // Decided by the file name after the last '/'.
        if (LyricsSaver.isListFile(path.substring(path.lastIndexOf('/') + 1))) {
            // A list file replaces the current list and adds no record, so the result is false.
            c.setCurrentSong(lb.loadPlaylist(path));
            return false;
        }
        ListModel list = c.getCurrentSong();
        if (list == null) return false;
        // A path already in the current list is not added twice; the search is linear in the
        // list's size.
        for (Enumeration e = list.elements(); e.hasMoreElements();) {
            if (path.equals(((RecordItem) e.nextElement()).fields[0])) return false;
        }
        // The library's record is reused so the tags it already read come along.
        if (item == null && c.getTtpodDb() != null) item = c.getTtpodDb().getByKey(path);
        if (item == null) {
            item = new RecordItem();
            item.fields[0] = path;
            // A new record carries only the path and the file name; its tags stay null.
            item.fields[1] = path.substring(path.lastIndexOf('/') + 1);
        }
        list.addItem(item);
        return true;
    }

    // ------------------------------------------------------------------ what AppController calls

    /** The list stored at path: the library or the history when it is theirs, else read anew. */
    public ListModel loadPlaylist(String path) {
        AppController c = AppController.getInstance();
        if (path == null) return null;
        // The shared library and history models are returned by title, so edits go to the models
        // the app already holds.
        if (c.getTtpodDb() != null && path.equals(c.getTtpodDb().getTitle())) return c.getTtpodDb();
        if (c.getHistoryDb() != null && path.equals(c.getHistoryDb().getTitle())) return c.getHistoryDb();
        return new ListModel(path);
    }

    public String getPath() {
        return path;
    }

    /** Shows path ("" for the lists, a list URL, or a folder URL); null shows the same path again. */
    public void setPath(String path) {
        // null keeps the path, the search text and the mode, and only rebuilds.
        if (path != null) {
            this.path = path;
            searchText = null;
            // Mode 0 leaves check mode when another path is shown.
            setMode(0);
        }
        reload();
    }

    /** Sets the path to show the next time the rows are built. */
    public void setFolder(String path) {
        this.path = path;
        // Unlike setPath this keeps the search text and the mode, and builds nothing until the
        // next paint or refreshList.
        stale = true;
    }

    public void setSearchText(String text) {
        // Lowercased once here, since matches compares with lowercased fields; empty or null ends
        // the search.
        searchText = text != null && text.length() > 0 ? text.toLowerCase() : null;
        reload();
    }

    public ListModel getDatabase() {
        return base;
    }

    /** The font of the rows: the low byte is a font key as the skin gives it. */
    public void setRowFont(int style) {
        // Only the low byte is a font key; higher bits are ignored here.
        setFont(SkinLoader.createFont(style & 0xFF));
        refresh();
    }

    public void reset() {
        pressedRow = -1;
        reload();
    }

    /** Rebuilds the rows' texts, after a language change. */
    public void resetItems() {
        // Rows are rebuilt on the next refreshList or paint, not now.
        stale = true;
    }

    public void refreshList() {
        if (stale) reload();
        refresh();
    }

    /** Marks the row of record index of the current list as playing (STARTED) or paused. */
    public synchronized void setPlayState(int index, int state) {
        playIndex = index;
        playState = state;
        // Labels are rewritten in place only when the current list is shown, so the selection and
        // scroll stay.
        if (base != null && base == AppController.getInstance().getCurrentSong()) {
            // Row r shows record r-1; both bounds keep a row or record count that changed
            // meanwhile from going out of range.
            for (int r = 1; r < getCount() && r <= model.size(); r++) {
                getItemAt(r).setLabel(label(model.getItem(r - 1)));
            }
            refresh();
        }
    }

    public void handleKey(int key) {
        // -8 is the Clear key. In a folder or search result the first press enters check mode (2),
        // the next loads the checked rows, or leaves check mode when none are checked.
        if (key == -8) {
            if (isFileView() || model != base) {
                if (getMode() != 2) setMode(2);
                else if (!startLoad()) setMode(0);
            } else if (model != null && getSelectedIndex() > 0) {
                // Row 0 is "..", so only record rows are removed, as record row-1.
                remove(getSelectedIndex() - 1);
            }
            refresh();
            return;
        }
        super.handleKey(key);
    }

    /** Fire released: acts on the chosen row. */
    public void handleSelect(int key) {
        int row = getSelectedIndex();
        LabeledItem item = getSelected();
        if (item == null) return;
        // On the lists page each row's name is the path it opens.
        if (path.length() == 0) {
            setPath(item.getName());
        } else if (row == 0) {
            setPath(parent());
        } else if (isFileView()) {
            // Folder names end in '/', as the file system lists them.
            if (item.getLabel().endsWith("/")) setPath(path + item.getLabel());
            else if (isImage(item.getLabel())) setBackground(path + item.getLabel());
            else if (getMode() != 2) startLoad();
        } else if (getMode() != 2 && model != null && row - 1 < model.size()) {
            AppController c = AppController.getInstance();
            // a search result plays within the list it was found in
            int index = base.indexOf(model.getItem(row - 1));
            if (c.getCurrentSong() != base) c.setCurrentSong(base);
            c.playSongIndex(index);
        }
    }

    /** '#': a search text for a list, or a name to save the current list under in a folder. */
    public void startSearch() {
        inputSaves = isFileView() && path.length() > "file:///".length();
        // A save starts from the current list's name, a search from the search text in force.
        String text = inputSaves ? listName(AppController.getInstance().getCurrentSong()) : searchText;
        input = new TextBox(inputSaves ? path : base != null ? listName(base) : path, text, 64, TextField.ANY);
        input.addCommand(new Command(Strings.items[1], Command.OK, 1));
        input.addCommand(new Command(Strings.items[3], Command.CANCEL, 2));
        input.setCommandListener(this);
        App.getInstance().show(input);
    }

    /** A pointer released outside the list: the row pressed is not acted on. */
    public void onTouchOutside() {
        pressedRow = -1;
    }

    public void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);
        pressedRow = getSelectedIndex();
        pressX = x;
    }

    public void onPointerReleased(int x, int y) {
        // a tap, not a swipe: released on the row pressed and near where it was pressed
        if (pressedRow >= 0 && pressedRow == getSelectedIndex() && Math.abs(x - pressX) < 20
                && x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
            // In check mode a tap on a record row is passed on as the centre key (-205), as a key
            // press would be.
            if (getMode() == 2 && pressedRow > 0) handleKey(-205);
            else handleSelect(-205);
        }
        // Cleared so a release without a press on the list does nothing.
        pressedRow = -1;
        super.onPointerReleased(x, y);
    }

    // ------------------------------------------------------------------ listeners

    /** The search or name box. */
    public void commandAction(Command c, Displayable d) {
        if (d == input) {
            // The text box is closed before acting, so what follows runs with the list shown
            // again.
            App.getInstance().back();
            input = null;
            if (c.getCommandType() == Command.OK) {
                // Trimmed: an empty search ends the search, and an empty name saves nothing.
                String text = ((TextBox) d).getString().trim();
                if (inputSaves) startSave(text);
                else setSearchText(text);
            }
        }
    }

    /** The progress dialog's button stops the load after the file being loaded. */
    public void handleEvent(ColorBuffer event) {
        // A null dialog also lets startLoad and startSave run again.
        if (event.getOwner() == dialog && dialog.getResult() == 2) dialog = null;
    }

    // ------------------------------------------------------------------ work

    private boolean isFileView() {
        return path.startsWith("file:///");
    }

    private String parent() {
        // From the roots or a list view, ".." goes to the lists page "".
        if (!isFileView() || path.equals("file:///")) return "";
        int slash = path.lastIndexOf('/', path.length() - 2);
        return path.substring(0, slash + 1);
    }

    /** Starts loading the checked rows (check mode) or the chosen row; false when none. */
    private boolean startLoad() {
        // One job at a time: while a progress dialog is up nothing else starts.
        if (dialog != null || !(getDialog() instanceof RootScreen)) return false;
        // Outside check mode any chosen row but ".." is enough; in check mode a row must be
        // checked.
        boolean any = getMode() != 2 && getSelectedIndex() > 0;
        for (int r = 1; !any && r < getCount(); r++) any = getItemAt(r).isChecked();
        if (!any) return false;
        showProgress();
        new TrackLoadThread(this).start();
        return true;
    }

    private void startSave(String name) {
        if (name.length() == 0 || dialog != null || !(getDialog() instanceof RootScreen)) return;
        // The extension is added unless the name already ends in it, in any case.
        if (!name.toLowerCase().endsWith(LyricsSaver.LIST_EXT)) name += LyricsSaver.LIST_EXT;
        // path now names the list file to write, not the folder.
        path += name;
        showProgress();
        new DirectoryThread(this).start();
    }

    private void showProgress() {
        // its one button closes it, and a running load then stops after the file being loaded
        dialog = new OptionDialog(Strings.items[112], null, new String[] { Strings.items[191], "" }, 2);
        dialog.setListener(this);
        ((RootScreen) getDialog()).showPopup(dialog, AppState.animations);
    }

    private void remove(int index) {
        // Removal marks the list modified, and a record removed before the playing one moves its
        // index down: playing 5, removing 2, gives 4.
        base.removeAt(index);
        base.setModified(true);
        if (index < base.getIndex()) base.setIndex(base.getIndex() - 1);
        int row = getSelectedIndex();
        // Rebuilding clears the rows, so the chosen row number is set again afterwards.
        reload();
        setSelectedIndex(row);
    }

    /** Builds the rows for the path. */
    private synchronized void reload() {
        AppController c = AppController.getInstance();
        // Cleared first, so a paint from inside the rebuild does not start another.
        stale = false;
        clearItems();
        base = null;
        model = null;
        if (path.length() == 0) {
            addRow(listName(c.getCurrentSong()), "playlist:///");
            addRow(listName(c.getTtpodDb()), "library:///");
            addRow(listName(c.getHistoryDb()), "recomment:///");
            addRow("file:///", "file:///");
        } else if (isFileView()) {
            // ".." is row 0 in every folder view, even at the roots, where it leads to the lists
            // page.
            addRow(UP, null);
            Vector folders = new Vector(), files = new Vector();
            try {
                Enumeration e;
                FileConnection fc = null;
                if (path.equals("file:///")) {
                    e = FileSystemRegistry.listRoots();
                } else {
                    fc = (FileConnection) Connector.open(path, Connector.READ);
                    e = fc.list();
                }
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    if (name.endsWith("/")) folders.addElement(name);
                    else if (isShown(name)) files.addElement(name);
                }
                if (fc != null) fc.close();
            } catch (Exception ex) {
                Logger.log("LIST ERROR:" + ex.getMessage() + ":" + path, false);
            }
            // Folders come before files, each in the order the file system gave them.
            for (int i = 0; i < folders.size(); i++) addRow((String) folders.elementAt(i), null);
            for (int i = 0; i < files.size(); i++) addRow((String) files.elementAt(i), null);
        } else {
            base = path.startsWith("library:///") ? c.getTtpodDb()
                    : path.startsWith("recomment:///") ? c.getHistoryDb() : c.getCurrentSong();
            model = base;
            if (base != null && searchText != null) {
                // The result holds the same record objects as base, so handleSelect finds them
                // with indexOf.
                model = new ListModel();
                for (Enumeration e = base.elements(); e.hasMoreElements();) {
                    RecordItem item = (RecordItem) e.nextElement();
                    if (matches(item)) model.addItem(item);
                }
            }
            addRow(UP, null);
            for (int i = 0; model != null && i < model.size(); i++) {
                addRow(label(model.getItem(i)), null);
            }
            // +1 for the ".." row, so the playing record is the one chosen.
            if (model != null && model == c.getCurrentSong()) setSelectedIndex(model.getIndex() + 1);
        }
        refresh();
    }

    private void addRow(String label, String name) {
        LabeledItem row = new LabeledItem(label, null, null);
        row.setName(name);
        appendItem(row);
    }

    /**
     * An image picked in a folder becomes the custom background: the background entry (105)
     * asks the user to open one through the file system.
     */
    private void setBackground(String url) {
        AppState.backgroundPath = url;
        // At least 1, and a negative mode turns positive: -3 gives 3, 0 gives 1.
        AppState.backgroundMode = Math.max(1, Math.abs(AppState.backgroundMode));
        Menus.presets[105].setChecked(true);
        if (getDialog() instanceof RootScreen) ((RootScreen) getDialog()).reloadBackground();
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    /** A file of a supported, not excluded type, a list file, or an image. */
    private static boolean isShown(String name) {
        return isImage(name) || LyricsSaver.isKnownType(name);
    }

    private boolean matches(RecordItem item) {
        // Field 0, the full path, is not searched.
        for (int i = 1; i <= 5; i++) {
            if (item.fields[i] != null && item.fields[i].toLowerCase().indexOf(searchText) >= 0) return true;
        }
        return false;
    }

    /**
     * Title (else file name), after "artist - " when known; the playing track's row, also in a
     * search result, starts with its mark.
     */
    private String label(RecordItem item) {
        String title = item.fields[2] != null && item.fields[2].trim().length() > 0 ? item.fields[2] : item.fields[1];
        if (item.fields[3] != null && item.fields[3].trim().length() > 0) title = item.fields[3] + " - " + title;
        // Compared by identity, so the mark follows the playing record into a search result too.
        if (base != null && base == AppController.getInstance().getCurrentSong() && base.getItem(playIndex) == item) {
            if (playState == Player.STARTED) return "> " + title;
            if (playState == Player.PREFETCHED) return "|| " + title;
        }
        return title;
    }

    /** A list's file name without its extension. */
    private static String listName(ListModel list) {
        String title;
        if (list == null || (title = list.getTitle()) == null) return "playlist:///";
        title = title.substring(title.lastIndexOf('/') + 1);
        // ".../Rock.ext" gives "Rock"; a name whose only dot is its first character is kept whole.
        return title.lastIndexOf('.') > 0 ? title.substring(0, title.lastIndexOf('.')) : title;
    }

    /** Painting waits for a rebuild of the rows that another thread (a scan, a load) runs. */
    protected synchronized void paint(GraphicsPainter g) {
        AppController c = AppController.getInstance();
        // the current list may have been switched or grown since the rows were built
        if (stale || path.startsWith("playlist:///") && (base != c.getCurrentSong()
                || model == base && base != null && getCount() != base.size() + 1)) {
            reload();
        }
        super.paint(g);
    }
}
