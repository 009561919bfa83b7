/**
 * Readable names of key bindings for menu labels, in the style of the panel hints ("[3]", "[#]",
 * "[Вверх]").
 */
public final class KeyNames {

    private KeyNames() {
    }

    /**
     * Name of a stored binding (AppState.keyMap): the key code masked to 16 bits, so negative
     * codes arrive as 65536 + code, with bit 0x10000 set for a binding on holding the key. 0 means
     * unbound and gives "". bare leaves out the brackets.
     */
    public static String getKeyName(int binding, boolean bare) {
        if (binding == 0) {
            return "";
        }
        // The short cast restores the sign and drops the hold bit: -201 is stored as 65335 and
        // comes back as -201.
        int code = (short)(binding & 0xFFFF);
        String name;
        switch (code) {
            case -201: name = "Вверх"; break;
            case -202: name = "Вниз"; break;
            case -203: name = "Влево"; break;
            case -204: name = "Вправо"; break;
            case -205: name = "Центр"; break;
            case -6: name = "Л.софт"; break;
            case -7: name = "П.софт"; break;
            case -8: name = "C"; break;
            case -36: name = "Громк.+"; break;
            case -37: name = "Громк.-"; break;
            case -21: name = "Пред."; break;
            case -22: name = "След."; break;
            case -23: name = "Пуск"; break;
            default:
                // Positive codes are characters: 51 gives "3", 35 gives "#".
                if (code > 0) {
                    name = String.valueOf((char)code);
                } else {
                    // Other device keys keep the device's code; the phone knows their names.
                    try {
                        // Any exception from the canvas falls back to the bare number.
                        name = App.getCanvas().getKeyName(code);
                    } catch (Exception e) {
                        name = String.valueOf(code);
                    }
                }
        }
        // The hold bit adds a prefix in front of the key's name.
        if ((binding & 0x10000) != 0) {
            name = "Удерж. " + name;
        }
        return bare ? name : "[" + name + "]";
    }
}
