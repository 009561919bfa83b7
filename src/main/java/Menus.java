import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The menus. Every entry is a MenuItem kept in presets[] under a fixed index, which
 * AppController and LyricsScreen compare by identity; the named menus are "MAIN" (left soft key
 * of the panels), "EXIT" and "RETN" (right soft key commands) and "LYRC" (the lyric panel's own
 * sub-menu, which the panel inserts into MAIN). Labels come from Strings.items, followed by the
 * name of the bound key where there is one.
 */
public final class Menus {

    /**
     * There are 110 slots, with indexes 0 to 109, shared with textIds and keyIds. Unused slots
     * stay null, and reset skips them.
     */
    public static MenuItem[] presets = new MenuItem[110];
    /**
     * Preset names of the device equalizer (AMMS), set at start-up.
     */
    public static String[] presetNames;

    private static Hashtable menus = new Hashtable();
    /**
     * For each entry of presets[]: the Strings id of its label and the AppState.keyMap index whose
     * key is shown after it (-1: none).
     */
    private static int[] textIds = new int[110];
    private static int[] keyIds = new int[110];

    private static final String DEFAULT_LANGUAGE = "resource://lang/rus.lng";
    private static final String DEFAULT_SKIN = "resource://skin/default/";

    private Menus() {
    }

    /**
     * Builds every menu. Labels need the language table, check marks the settings.
     */
    public static void init() {
        menu("MAIN");
        menu("EXIT");
        menu("RETN");
        menu("LYRC");

        PopupMenu main = getMenu("MAIN"), sub, view;

        sub = group(main, 0, 4);
        for (int i = 0; i < 4; i++) {
            entry(sub, 11 + i, 5 + i, 9 + i).setName(AppController.PANEL_NAMES[i]);
        }
        // Entry 14, the fourth panel, is enabled only when the device supports the equalizer.
        presets[14].setEnabled(AppController.equalizerSupported);

        sub = group(main, 1, 9);
        entry(sub, 15, 21, 0);
        entry(sub, 16, 10, 1);
        entry(sub, 19, 13, 3);
        entry(sub, 20, 14, 2);
        entry(sub, 17, 11, -1);
        entry(sub, 18, 12, -1);
        entry(sub, 21, 16, 13);
        entry(sub, 22, 17, 14);
        entry(sub, 33, 40, 5);
        entry(sub, 34, 18, 6);
        entry(sub, 106, 19, -1).setEnabled(false);
        entry(sub, 107, 20, -1).setEnabled(false);
        entry(sub, 108, 23, -1).setEnabled(false);

        // an entry's position in the play-mode menu is the mode
        sub = group(main, 2, 24);
        // The play-mode group shows key 4. group() stores -1, so the key is set afterwards.
        keyIds[2] = 4;
        for (int i = 0; i < 4; i++) {
            // Entries 23 to 26 stand for play modes 0 to 3. The one equal to AppState.playMode is
            // checked.
            entry(sub, 23 + i, 25 + i, -1).setChecked(AppState.playMode == i);
        }

        // positions matter: AppController picks the action by the entry's position
        sub = group(main, 3, 29);
        entry(sub, 27, 36, -1);
        entry(sub, 28, 37, -1);
        entry(sub, 29, 30, -1);
        entry(sub, 30, 31, -1);
        entry(sub, 31, 32, -1);
        entry(sub, 32, 33, -1);

        sub = group(main, 4, 34);
        entry(sub, 38, 100, 7).setChecked(false);
        entry(sub, 36, 35, 8);
        entry(sub, 35, 38, 15).setChecked(AppState.showRemaining);
        entry(sub, 37, 46, 16).setChecked(AppState.backlightOn);
        entry(sub, 40, 50, -1);

        view = group(main, 41, 39);
        entry(view, 39, 49, 17);
        group(view, 7, 51);
        group(view, 6, 47);
        entry(view, 97, 42, -1);
        entry(view, 98, 43, -1).setChecked(AppState.analyzerOff);
        entry(view, 105, 44, -1).setChecked(AppState.backgroundMode > 0);

        sub = group(main, 5, 45);
        sub.setData(AppState.rootPath);
        entry(sub, 42, 57, -1);

        entry(main, 9, 15, -1);
        entry(main, 10, 52, -1);
        entry(main, 109, 53, -1);
        entry(main, 47, 56, -1);
        entry(main, 8, 106, -1);

        PopupMenu lyric = getMenu("LYRC");
        entry(lyric, 68, 58, -1);
        entry(lyric, 69, 59, -1);
        entry(lyric, 70, 60, -1);
        sub = group(lyric, 71, 61);
        entry(sub, 77, 63, -1).setChecked(AppState.alignment == GraphicsPainter.ANCHOR_HCENTER);
        entry(sub, 78, 64, -1).setChecked(AppState.alignment == GraphicsPainter.ANCHOR_LEFT);
        entry(sub, 79, 68, -1).setChecked(AppState.alignment == GraphicsPainter.ANCHOR_RIGHT);
        entry(lyric, 74, 89, -1).setChecked(AppState.AUTO_SEARCH);
        entry(lyric, 75, 69, -1).setChecked(AppState.smoothScroll);
        entry(lyric, 76, 70, -1).setChecked(AppState.charTiming);
        entry(lyric, 85, 71, -1).setChecked(AppState.karaoke);
        // This entry is disabled while the backlight is kept on, and is then also shown unchecked.
        entry(lyric, 72, 72, -1).setChecked(!AppState.backlightOn && (AppState.options & 1) == 1);
        presets[72].setEnabled(!AppState.backlightOn);
        entry(lyric, 73, 73, -1);

        // given to the equalizer widget when its panel gets the fire key; in no menu
        presets[80] = new MenuItem(null);
        // These are set by hand because this entry is not made through entry().
        textIds[80] = 74;
        keyIds[80] = -1;

        // skins: the built-in one, then skin folders and theme files under rootPath/skin/
        PopupMenu skins = presets[7].getLastItem();
        // The built-in skin gets no label here; reset labels it with Strings.items[168].
        choice(skins, DEFAULT_SKIN, null);
        String dir = AppState.rootPath + "skin/";
        for (Enumeration e = list(dir); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String lower = name.toLowerCase();
            // A folder counts only if it holds a skin XML, and a file only as .tsk or .xml. Folder
            // labels drop the trailing '/', but the URL keeps it.
            if (name.endsWith("/") ? hasSkin(dir + name) : lower.endsWith(".tsk") || lower.endsWith(".xml")) {
                choice(skins, dir + name, name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
            }
        }
        // languages: the built-in one, then the .lng files under rootPath/lang/
        PopupMenu languages = presets[6].getLastItem();
        choice(languages, DEFAULT_LANGUAGE, "rus");
        dir = AppState.rootPath + "lang/";
        for (Enumeration e = list(dir); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.toLowerCase().endsWith(".lng")) {
                // The label is the file name without .lng, e.g. eng.lng gives eng.
                choice(languages, dir + name, name.substring(0, name.length() - 4));
            }
        }

        // Reset sets every label, overwriting the labels given to the constructors above.
        reset();
    }

    /**
     * Sets every label again from the language table and the key bindings, and the check marks of
     * the skin and language menus from AppState.path and AppState.languagePath.
     */
    public static void reset() {
        getMenu("MAIN").setLabel(Strings.items[54]);
        getMenu("EXIT").setLabel(Strings.items[106]);
        getMenu("RETN").setLabel(Strings.items[55]);
        getMenu("LYRC").setLabel(Strings.items[7]);
        getMenu("LYRC").setTitle(Strings.items[7]);
        // The labels of entries 15 and 39 depend on the playing state and the skin type. They must
        // be chosen before the labels are built.
        textIds[15] = AppState.playingState == 1 ? 22 : 21;
        textIds[39] = AppState.skinType > 0 ? 48 : 49;
        for (int i = 0; i < presets.length; i++) {
            if (presets[i] != null) {
                String label = Strings.items[textIds[i]];
                // A key code of 0 means the action is unbound, so no key name is added.
                if (keyIds[i] >= 0 && AppState.keyMap[keyIds[i]] != 0) {
                    label += ' ' + KeyNames.getKeyName(AppState.keyMap[keyIds[i]], false);
                }
                presets[i].setLabel(label);
            }
        }

        PopupMenu skins = presets[7].getLastItem();
        for (int i = 0; i < skins.size(); i++) {
            MenuItem skin = skins.getItem(i);
            String name = skin.getName();
            if (DEFAULT_SKIN.equals(name)) {
                skin.setLabel(Strings.items[168]);
            }
            // A folder skin is checked when AppState.path lies inside it, e.g. .../skin/blue/
            // matches .../skin/blue/skin.xml.
            skin.setChecked(AppState.path != null
                    && (AppState.path.equals(name) || name.endsWith("/") && AppState.path.startsWith(name)));
        }
        PopupMenu languages = presets[6].getLastItem();
        for (int i = 0; i < languages.size(); i++) {
            // Languages are checked only on an exact URL match.
            languages.getItem(i).setChecked(languages.getItem(i).getName().equals(AppState.languagePath));
        }
    }

    public static PopupMenu getMenu(String name) {
        return (PopupMenu) menus.get(name);
    }

    private static void menu(String name) {
        PopupMenu menu = new PopupMenu(null);
        menu.setName(name);
        menus.put(name, menu);
    }

    private static MenuItem entry(PopupMenu parent, int index, int text, int key) {
        MenuItem entry = new MenuItem(null);
        presets[index] = entry;
        textIds[index] = text;
        keyIds[index] = key;
        parent.insert(entry, parent.size());
        return entry;
    }

    /**
     * An entry with a sub-menu; returns the sub-menu.
     */
    private static PopupMenu group(PopupMenu parent, int index, int text) {
        PopupMenu sub = new PopupMenu(null);
        // The group entry has no key, and it holds the sub-menu as its last child.
        entry(parent, index, text, -1).addItem(sub);
        return sub;
    }

    /**
     * A check entry of the skin or language menu; its name is the URL that AppController loads.
     */
    private static void choice(PopupMenu menu, String url, String label) {
        MenuItem entry = new MenuItem(label);
        entry.setName(url);
        entry.setChecked(false);
        menu.insert(entry, menu.size());
    }

    /**
     * True when the folder holds a skin XML (skin.xml or skin<size>.xml).
     */
    private static boolean hasSkin(String dir) {
        for (Enumeration e = list(dir); e.hasMoreElements();) {
            String name = ((String) e.nextElement()).toLowerCase();
            if (name.startsWith("skin") && name.endsWith(".xml")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names in a folder of the file system (sub-folders end in '/'); none when it cannot be read.
     */
    private static Enumeration list(String dir) {
        Vector names = new Vector();
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(dir, Connector.READ);
            if (fc.exists() && fc.isDirectory()) {
                for (Enumeration e = fc.list(); e.hasMoreElements();) {
                    names.addElement(e.nextElement());
                }
            }
        } catch (Exception e) {
            Logger.log(e.getMessage() + ":" + dir, false);
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }
        return names.elements();
    }
}
