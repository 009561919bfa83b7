/*
 * Fills a form with AppState's current values, one item per setting, and on OK reads each item
 * back into AppState in the same order it was built. Text fields are parsed and checked, and a bad
 * entry keeps the old value. The settings are then saved and pushed to the controller, the lights
 * and the menu labels. Each key binding is a popup, keys[i], paired with keyCodes[i], which turns
 * the chosen index back into a key code for AppState.keyMap[i].
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

/**
 * The settings no other screen sets: alarm and auto-stop, exit on timer, start-up and exit
 * behaviour, volume and seek steps, backlight, tag reading, cover place, shuffle kind, file
 * types, the lyric folder and saving, and the key bindings. OK stores and applies them, Cancel
 * drops them; both go back.
 */
public final class OptionsForm extends Form implements CommandListener {

    /**
     * Keys offered for a binding; 0 is none.
     */
    private static final int[] KEYS = { 0, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35 };
    /**
     * Strings ids naming the AppState.keyMap entries.
     */
    private static final int[] KEY_TEXTS = { 123, 10, 14, 13, 24, 124, 18, 100, 35, 5, 6, 7, 8, 16, 17,
            38, 46, 125, 128, 130 };
    /**
     * Milliseconds in one day; timeOf reduces a time modulo this so that only the time of day is
     * left.
     */
    private static final int DAY = 86400000;

    private ChoiceGroup alarm, timer, exit, general, tags, cover, random, lyrics;
    private TextField alarmTime, timerTime, volumeStep, seekSeconds, lightTimeout, tagEncoding, supportedTypes,
            excludedTypes, lyricDir;
    private Gauge lightLevel;
    /**
     * keys[i] edits AppState.keyMap[i] and is titled by KEY_TEXTS[i], so keyMap needs at least
     * KEY_TEXTS.length (20) entries.
     */
    private ChoiceGroup[] keys = new ChoiceGroup[KEY_TEXTS.length];
    /**
     * The key code behind each choice of keys[i].
     */
    private int[][] keyCodes = new int[KEY_TEXTS.length][];

    public OptionsForm() {
        super(Strings.items[52]);
        alarm = flags(75, new int[] { 76 }, new boolean[] { AppState.alarmOn });
        alarmTime = time(77, AppState.alarmTime);
        timer = flags(78, new int[] { 76 }, new boolean[] { AppState.autoStopOn });
        timerTime = time(79, AppState.timerTime);
        // Values other than 0 and 1 show as the third choice; OK stores the index, so any such
        // value is saved as 2.
        exit = choices(80, new int[] { 82, 83, 84 },
                AppState.exitOnTimer == 0 ? 0 : AppState.exitOnTimer == 1 ? 1 : 2);
        general = flags(85, new int[] { 86, 87, 88, 90 }, new boolean[] { AppState.autoPlay,
                AppState.confirmExit, AppState.fadeVolume, AppState.renameUnicodePaths });
        volumeStep = text(91, String.valueOf(AppState.volumeStep), 3, TextField.NUMERIC);
        seekSeconds = text(92, String.valueOf(AppState.seekSeconds), 3, TextField.NUMERIC);
        lightLevel = new Gauge(Strings.items[93], true, 100, AppState.lightLevel);
        append(lightLevel);
        // The timeout is kept in milliseconds but edited in whole seconds; commandAction
        // multiplies by 1000 again.
        lightTimeout = text(94, String.valueOf(AppState.lightTimeout / 1000), 4, TextField.NUMERIC);
        tags = flags(95, new int[] { 96, 97, 98, 99, 101 }, new boolean[] { AppState.readTags,
                AppState.readTagCovers, AppState.downloadCovers, AppState.readMetaData,
                AppState.readDuration });
        tagEncoding = text(102, AppState.tagEncoding, 32, TextField.ANY);
        // A negative coverMode is the first choice; OK maps that back to -1 and the second choice
        // to 0, so any other non-negative mode is saved as 0.
        cover = choices(103, new int[] { 104, 105 }, AppState.coverMode < 0 ? 0 : 1);
        random = choices(28, new int[] { 107, 114 }, AppState.randomMode == 0 ? 0 : 1);
        supportedTypes = text(115, AppState.supportedTypes, 256, TextField.ANY);
        excludedTypes = text(116, AppState.excludedTypes, 256, TextField.ANY);
        lyricDir = text(117, AppState.LYRIC_DIR, 256, TextField.URL);
        lyrics = flags(118, new int[] { 119, 122 },
                new boolean[] { AppState.SAVE_LYRICS, AppState.STOP_AT_FIRST });
        for (int i = 0; i < keys.length; i++) {
            int code = AppState.keyMap[i];
            // KEYS has no duplicates, so at most one k matches; a code of 0 selects choice 0,
            // which means no key.
            int n = KEYS.length, selected = -1;
            for (int k = 0; k < KEYS.length; k++) {
                if (KEYS[k] == code) {
                    selected = k;
                }
            }
            // a binding this form does not offer (a soft key, a held key) stays selectable
            keyCodes[i] = new int[selected < 0 ? n + 1 : n];
            System.arraycopy(KEYS, 0, keyCodes[i], 0, n);
            if (selected < 0) {
                keyCodes[i][n] = code;
                selected = n;
            }
            keys[i] = new ChoiceGroup(Strings.items[KEY_TEXTS[i]], Choice.POPUP);
            for (int k = 0; k < keyCodes[i].length; k++) {
                // Choice 0 is the none entry and gets a text label instead of a key name.
                keys[i].append(k == 0 ? Strings.items[82] : KeyNames.getKeyName(keyCodes[i][k], false), null);
            }
            keys[i].setSelectedIndex(selected, true);
            append(keys[i]);
        }
        addCommand(new Command(Strings.items[1], Command.OK, 0));
        addCommand(new Command(Strings.items[3], Command.CANCEL, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            AppState.alarmOn = alarm.isSelected(0);
            // timeOf returns the old value for text that is not a valid HH:MM, so a mistyped time
            // never clears the alarm.
            AppState.alarmTime = timeOf(alarmTime, AppState.alarmTime);
            AppState.autoStopOn = timer.isSelected(0);
            AppState.timerTime = timeOf(timerTime, AppState.timerTime);
            AppState.exitOnTimer = exit.getSelectedIndex();
            AppState.autoPlay = general.isSelected(0);
            AppState.confirmExit = general.isSelected(1);
            AppState.fadeVolume = general.isSelected(2);
            AppState.renameUnicodePaths = general.isSelected(3);
            // volumeStep must be at least 1 and seekSeconds at least 0; anything smaller or not a
            // number keeps the current value.
            AppState.volumeStep = number(volumeStep, AppState.volumeStep, 1);
            AppState.seekSeconds = number(seekSeconds, AppState.seekSeconds, 0);
            // level 0 would switch the light off at start-up
            AppState.lightLevel = Math.max(1, lightLevel.getValue());
            // Example: "30" stores 30000. Entering 0 keeps the old timeout because the minimum is
            // one second.
            AppState.lightTimeout = number(lightTimeout, AppState.lightTimeout / 1000, 1) * 1000;
            AppState.readTags = tags.isSelected(0);
            AppState.readTagCovers = tags.isSelected(1);
            AppState.downloadCovers = tags.isSelected(2);
            AppState.readMetaData = tags.isSelected(3);
            AppState.readDuration = tags.isSelected(4);
            // A blank encoding keeps the old one rather than storing an empty name.
            if (tagEncoding.getString().trim().length() > 0) {
                AppState.tagEncoding = tagEncoding.getString().trim();
            }
            AppState.coverMode = cover.getSelectedIndex() == 0 ? -1 : 0;
            AppState.randomMode = random.getSelectedIndex();
            AppState.supportedTypes = typeList(supportedTypes.getString());
            AppState.excludedTypes = typeList(excludedTypes.getString());
            String dir = lyricDir.getString().trim();
            if (dir.length() > 0) {
                // A trailing slash is added so that file names can be appended directly:
                // "e:/lyrics" becomes "e:/lyrics/". A blank field keeps the old folder.
                AppState.LYRIC_DIR = dir.endsWith("/") ? dir : dir + "/";
            }
            AppState.SAVE_LYRICS = lyrics.isSelected(0);
            AppState.STOP_AT_FIRST = lyrics.isSelected(1);
            for (int i = 0; i < keys.length; i++) {
                AppState.keyMap[i] = keyCodes[i][keys[i].getSelectedIndex()];
            }
            // If saving fails the error is only logged, and the new values still apply for this
            // session.
            try {
                new AppState().save();
            } catch (Exception e) {
                Logger.log("RMS ERROR:" + e.getMessage(), true);
            }
            // -1 is passed for a time that is switched off.
            AppController.getInstance().setTimes(AppState.alarmOn ? AppState.alarmTime : -1,
                    AppState.autoStopOn ? AppState.timerTime : -1);
            AppController.getInstance().updateVolumeWidgets();
            TTPod.refreshLights();
            // key names are part of the menu labels
            Menus.reset();
        }
        App.getInstance().back();
    }

    private ChoiceGroup flags(int title, int[] texts, boolean[] values) {
        ChoiceGroup group = new ChoiceGroup(Strings.items[title], Choice.MULTIPLE);
        for (int i = 0; i < texts.length; i++) {
            group.append(Strings.items[texts[i]], null);
            group.setSelectedIndex(i, values[i]);
        }
        append(group);
        return group;
    }

    private ChoiceGroup choices(int title, int[] texts, int selected) {
        ChoiceGroup group = new ChoiceGroup(Strings.items[title], Choice.POPUP);
        for (int i = 0; i < texts.length; i++) {
            group.append(Strings.items[texts[i]], null);
        }
        group.setSelectedIndex(selected, true);
        append(group);
        return group;
    }

    private TextField text(int title, String value, int size, int constraints) {
        // The maximum size is raised to the initial text's length, because a TextField rejects
        // initial text longer than its maximum.
        TextField field = new TextField(Strings.items[title], value, Math.max(size,
                value == null ? 0 : value.length()), constraints);
        append(field);
        return field;
    }

    /**
     * A time of day as "HH:MM" in a text field: MicroEmulator's DateField does not hand back the
     * time the user edits.
     */
    private TextField time(int title, int value) {
        // Five characters fit "HH:MM".
        return text(title, TextWrapper.formatClock(value, true), 5, TextField.ANY);
    }

    /**
     * The "HH:MM" of the field as AppState keeps it: milliseconds in (0, one day] whose local
     * time of day (new Date(t)) is the chosen one; old when the text is no such time.
     */
    private static int timeOf(TextField field, int old) {
        String[] parts = StringUtil.split(field.getString().trim(), ":");
        try {
            // A field with no colon has no parts[1]; the resulting exception is caught below and
            // the old value is returned.
            int hours = Integer.parseInt(parts[0].trim()), minutes = Integer.parseInt(parts[1].trim());
            // Three parts, such as "12:30:00", are rejected here even though the first two parsed.
            if (parts.length != 2 || hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                return old;
            }
            Calendar calendar = Calendar.getInstance();
            // Starting one day after the epoch keeps the adjusted time positive for any zone
            // offset under a day. Starting from 0 in a zone behind UTC, midnight would fall before
            // the epoch.
            calendar.setTime(new Date(DAY));
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            // Example in UTC: 07:30 gives 86400000 + 27000000, and modulo DAY that is 27000000.
            int t = (int) (calendar.getTime().getTime() % DAY);
            // Midnight in UTC gives 0, which is stored as DAY, so a stored time is never 0.
            return t <= 0 ? t + DAY : t;
        } catch (RuntimeException e) {
            return old;
        }
    }

    private static int number(TextField field, int old, int min) {
        try {
            int n = Integer.parseInt(field.getString().trim());
            // A parsed number below min counts as invalid, the same as text that does not parse.
            return n < min ? old : n;
        } catch (NumberFormatException e) {
            return old;
        }
    }

    /**
     * File types as AppState keeps them: "|.mp3|.wav|", so that a type is found past position 0.
     */
    private static String typeList(String s) {
        // Example: " MP3|wav " becomes "|mp3|wav|". An empty field becomes "|", which matches no
        // type.
        s = s.trim().toLowerCase();
        if (!s.startsWith("|")) {
            s = "|" + s;
        }
        return s.endsWith("|") ? s : s + "|";
    }
}
