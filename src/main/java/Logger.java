/**
 * Diagnostic log. Messages go to the console (System.out), which the phone or the emulator shows
 * or records. A null message, for example an exception without a message, prints as "null".
 */
public final class Logger {

    private Logger() {
    }

    /**
     * flag is true for skin, settings, language and resource messages and false for player and
     * file errors; both kinds are printed, the first marked with '*'.
     */
    public static void log(String msg, boolean flag) {
        System.out.println(flag ? "* " + msg : msg);
    }

    /**
     * A message about a resource: the message followed by the address it concerns.
     */
    public static void log(String msg, String url) {
        System.out.println(msg + " : " + url);
    }
}
