/**
 * Lays out the loaded lyric for a LyricsScreen: wraps every line and the header tags to the
 * screen's width, then switches the screen to state 5. The screen shows state 4 meanwhile. A
 * layout thread that is no longer the screen's current one, or was told to stop, drops its work.
 */
public final class LyricLayoutThread extends Thread {
    private final LyricsScreen screen;
    public volatile boolean hideRequested = false;

    public LyricLayoutThread(LyricsScreen screen) {
        this.screen = screen;
    }

    /**
     * The screen's layout thread field is set just after start(), so an unset field counts as this
     * thread too.
     */
    private boolean isCurrent(int state) {
        LyricLayoutThread current = LyricsScreen.getLayoutThread(screen);
        return !hideRequested && LyricsScreen.stateOf(screen) == state
                && (current == this || current == null);
    }

    public final void run() {
        Lyric lyric;
        synchronized (LyricsScreen.getLock()) {
            LyricSearchThread loader = LyricsScreen.LyricsLoader;
            // Layout starts only from state 3 with a finished loader (status 3). Anything else
            // means a newer load or a hide has happened, and the work is dropped.
            if (!isCurrent(3) || loader == null || loader.status != 3) {
                return;
            }
            lyric = loader.lyricWriter;
            // State 4 is set under the lock, so a second layout thread for the same screen fails
            // its isCurrent(3) check.
            LyricsScreen.setState(screen, 4);
        }
        TextFont font = screen.getFont();
        if (font == null) {
            font = TextFont.getDefault();
        }
        int width = screen.getWidth();
        int count = lyric.getLineCount();
        String[][] words = new String[count][];
        int[][] widths = new int[count][];
        // Wrapping runs outside the lock. A hide stops it early, and the final isCurrent(4) check
        // then discards the partial arrays.
        for (int i = 0; i < count && !hideRequested; i++) {
            words[i] = TextWrapper.wrap(lyric.getLine(i), font, width);
            widths[i] = rowWidths(words[i], font);
        }
        String[][] header;
        if ((LyricsScreen.getFlags(screen) & 1) != 0) {
            // single-line mode shows one block: artist and title
            String artist = lyric.getTag(0);
            String title = lyric.getTag(1);
            String text = artist == null ? title : (title == null ? artist : artist + " - " + title);
            header = new String[][]{TextWrapper.wrap(text, font, width)};
        } else {
            // artist, title, album and lyric author, matching the screen's header labels
            header = new String[4][];
            for (int i = 0; i < 4; i++) {
                header[i] = lyric.getTag(i) == null ? new String[0] : TextWrapper.wrap(lyric.getTag(i), font, width);
            }
        }
        synchronized (LyricsScreen.getLock()) {
            // This is checked again because the screen may have changed state or started another
            // layout thread while wrapping ran unlocked.
            if (!isCurrent(4)) {
                return;
            }
            screen.lyricWords = words;
            screen.cuePoints = widths;
            screen.lyricLines = header;
            screen.player = lyric;
            LyricsScreen.setCharTimes(screen, null);
            LyricsScreen.resetIndex(screen, -1);
            LyricsScreen.setState(screen, 5);
            LyricsScreen.markDirty(screen, true);
            LyricsScreen.clearLayoutThread(screen, this);
        }
    }

    private static int[] rowWidths(String[] rows, TextFont font) {
        int[] widths = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            widths[i] = font.stringWidth(rows[i]);
        }
        return widths;
    }
}
