import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Folder browser for a library scan. It lists the sub-folders of the folder shown (the title),
 * or the file system roots at the top; choosing a row opens it, ".." goes up. The scan command
 * (the menu's scan label) hands the chosen folders to AppController.startScan, adding to the
 * library: the folders marked with the mark command (shown with "* "), or else the folder shown.
 * The folder lists are read off the event thread.
 */
public final class FileBrowserForm extends List implements CommandListener, Runnable {

    private static final String UP = "..";

    private final Command scanCommand = new Command(Strings.items[15], Command.OK, 1);
    private final Command markCommand = new Command("*", Command.ITEM, 2);
    private final Command backCommand = new Command(Strings.items[3], Command.BACK, 3);

    /** "file:///..." ending in '/', or "" for the roots. */
    private String folder;
    private final Vector marked = new Vector();

    /**
     * @param start the folder to open first (a file URL ending in '/'); anything else opens the
     *              roots
     */
    public FileBrowserForm(Object start) {
        super("file:///", List.IMPLICIT);
        // Only a file URL ending in '/' is kept as a folder; null, other objects and file paths
        // open the roots.
        folder = start instanceof String && ((String) start).startsWith("file:///") && ((String) start).endsWith("/")
                ? (String) start : "";
        addCommand(scanCommand);
        addCommand(markCommand);
        addCommand(backCommand);
        setCommandListener(this);
        // Reading a folder can block on the file system, so the first read runs on its own thread,
        // as every later one does.
        new Thread(this).start();
    }

    /** Reads the folder shown and fills the rows. */
    public void run() {
        Vector names = new Vector();
        // A copy of folder: if the user opens another row while this read runs, folder changes and
        // this result is dropped below.
        String shown = folder;
        try {
            Enumeration e;
            FileConnection fc = null;
            if (shown.length() == 0) {
                e = FileSystemRegistry.listRoots();
            } else {
                fc = (FileConnection) Connector.open(shown, Connector.READ);
                e = fc.list();
            }
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                // Names ending in '/' are folders; files are never listed here.
                if (name.endsWith("/")) names.addElement(name);
            }
            if (fc != null) fc.close();
        } catch (Exception ex) {
            Logger.log("BROWSE ERROR:" + ex.getMessage() + ":" + shown, false);
        }
        synchronized (this) {
            // A newer read started for another folder fills the rows itself, so a stale result
            // must not overwrite them.
            if (!shown.equals(folder)) return;
            deleteAll();
            setTitle(shown.length() == 0 ? "file:///" : shown);
            // ".." is row 0 only below the roots; selectedUrl relies on that.
            if (shown.length() > 0) append(UP, null);
            for (int i = 0; i < names.size(); i++) {
                String url = (shown.length() == 0 ? "file:///" : shown) + names.elementAt(i);
                append((marked.contains(url) ? "* " : "") + names.elementAt(i), null);
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        String url = selectedUrl();
        if (c == List.SELECT_COMMAND) {
            if (url == null) return;
            synchronized (this) {
                folder = url;
            }
            new Thread(this).start();
        } else if (c == markCommand) {
            if (url == null || !url.startsWith(folder.length() == 0 ? "file:///" : folder)) return;
            int i = getSelectedIndex();
            if (marked.contains(url)) {
                marked.removeElement(url);
                set(i, getString(i).substring(2), null);
            } else {
                marked.addElement(url);
                set(i, "* " + getString(i), null);
            }
        } else if (c == scanCommand) {
            String[] paths;
            // Marked folders win over the folder shown; at the roots with nothing marked there is
            // nothing to scan.
            if (marked.size() > 0) {
                paths = new String[marked.size()];
                marked.copyInto(paths);
            } else if (folder.length() > 0) {
                paths = new String[] { folder };
            } else {
                return;
            }
            // The browser is closed before the scan starts.
            App.getInstance().back();
            AppController.getInstance().startScan(paths, true);
        } else if (c == backCommand) {
            App.getInstance().back();
        }
    }

    /** The URL of the chosen row: a sub-folder, the parent for "..", "" for the roots. */
    private String selectedUrl() {
        int i = getSelectedIndex();
        if (i < 0) return null;
        String name = getString(i);
        // A marked row's text carries "* ", which is not part of its name.
        if (name.startsWith("* ")) name = name.substring(2);
        if (folder.length() > 0 && i == 0 && UP.equals(name)) {
            int slash = folder.lastIndexOf('/', folder.length() - 2);
            return slash < "file:///".length() ? "" : folder.substring(0, slash + 1);
        }
        return (folder.length() == 0 ? "file:///" : folder) + name;
    }
}
