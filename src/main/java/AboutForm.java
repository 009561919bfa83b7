/*
 * Builds a read-only screen that shows the program identity, the device platform and screen
 * resolution, and the active skin's name, author and version. Its single back command returns
 * through the App screen stack.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * More about the program than the About dialog shows: name and version, the platform and screen,
 * and the skin in use. Its one command goes back.
 */
public final class AboutForm extends Form implements CommandListener {

    public AboutForm() {
        super(Strings.items[56]);
        // The first item has no label. Its text is decoded by TextWrapper from a byte field of
        // TTPod.
        append(new StringItem(null, TextWrapper.decode(TTPod.keyBytesF)));
        // The version text joins three decoded parts in this fixed order.
        append(new StringItem(Strings.items[207], TextWrapper.decode(TTPod.versionPartA)
                + TextWrapper.decode(TTPod.keyBytesD) + TextWrapper.decode(TTPod.versionPartB)));
        append(new StringItem(Strings.items[134], System.getProperty("microedition.platform")));
        append(new StringItem(Strings.items[135], TTPod.screenResolution));
        // When no skin name is set, a fixed string from Strings stands in, so this row is always
        // shown.
        append(new StringItem(Strings.items[132],
                SkinLoader.themeName != null ? SkinLoader.themeName : Strings.items[168]));
        // The author row and the version row are added only when the skin supplies them.
        if (SkinLoader.themeAuthor != null) {
            append(new StringItem(Strings.items[133], SkinLoader.themeAuthor));
        }
        if (SkinLoader.themeVersion != null) {
            append(new StringItem(Strings.items[207], SkinLoader.themeVersion));
        }
        addCommand(new Command(Strings.items[55], Command.BACK, 0));
        setCommandListener(this);
    }

    /**
     * Every command pops the top screen, whatever c and d are.
     */
    public void commandAction(Command c, Displayable d) {
        App.getInstance().back();
    }
}
