/**
 * Diagnostic log. Messages go to the console (System.out), which the phone or the emulator shows
 * or records. A null message, for example an exception without a message, prints as "null".
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Prints msg; a true flag marks it with a leading '*'.
     */
    public static void log(String msg, boolean flag) {
        // Flagged lines start with "* ", so they stand apart from plain messages in the console.
        System.out.println(flag ? "* " + msg : msg);
    }

    /**
     * A message about a resource: the message followed by the address it concerns.
     */
    public static void log(String msg, String url) {
        // A null url prints as "null", just as a null msg does.
        System.out.println(msg + " : " + url);
    }
}
