/*
 * Loads LRC text from strings through LineReader and StringCharReader into a Lyric, with no
 * emulator, and checks what the panel relies on: time tags expanded and sorted, header tags, the
 * offset turned into a position, lookup by time, and rejection of text that has no timed lines.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The LRC rules the Lyric panel rests on: time tags, order, header and offset, and what a bad file does. */
public class LyricRulesTest {

    static Lyric load(Lyric lyric, String text) throws Exception {
        lyric.load(new LineReader(new StringCharReader(text)));
        return lyric;
    }

    @Test
    public void timeTagsAreExpandedSortedAndShiftedByTheOffset() throws Exception {
        // The BOM is skipped, and the two tags on "Chorus" give it two lines, so there are 5;
        // equal times keep file order ("Two" before "Also two").
        Lyric l = load(new Lyric(), "\uFEFF[ti:Title]\n[ar:Singer]\n[offset:+300]\n"
                + "[00:05.5][01:00]Chorus\n[00:02.25]Two\n[00:03.125]Three\n[00:02.25]Also two\n");
        assertEquals("Singer", l.getTag(0));
        assertEquals("Title", l.getTag(1));
        assertEquals(5, l.getLineCount());
        assertEquals("Two", l.getLine(0));
        assertEquals("Also two", l.getLine(1));
        assertEquals("Chorus", l.getLine(4));
        // a positive LRC offset shows the lines sooner
        assertEquals(-300, l.getPosition());
        assertEquals(2250 - 300, l.getTimeOf(0));
        assertEquals(3125 - 300, l.getTimeOf(2));
        assertEquals(5500 - 300, l.getTimeOf(3));
        // The first line starts at 2250 - 300 = 1950, so 1949 comes before any line.
        assertEquals(-1, l.indexAt(1949));
        assertEquals(1, l.indexAt(1950));
        assertEquals(4, l.indexAt(60000));
        // The index one past the last line gives the last time plus 5000: 60000 - 300 + 5000.
        assertEquals(60000 - 300 + 5000, l.getTimeOf(5));
        // seek sets the position rather than adding to it: 2250 + 200 = 2450.
        l.seek(200);
        assertEquals(2450, l.getTimeOf(0));
        assertEquals(-300, l.getDuration());
    }

    @Test
    public void malformedTimeTagsAreDroppedAndAFileWithoutTimedLinesChangesNothing() throws Exception {
        // "0x" is not a number and "[1:2:3:4]" has too many parts, so both lines are dropped along
        // with the untimed text.
        Lyric l = load(new Lyric(), "[00:0x.00]Bad\n[00:01.00]Good\n[1:2:3:4]Worse\nplain text\n");
        assertEquals(1, l.getLineCount());
        assertEquals("Good", l.getLine(0));
        try {
            // The failed load leaves the earlier lines in place and does not take the [ar:] tag of
            // the rejected text.
            load(l, "[ar:Someone]\n[xx:01]Bad\n");
            fail("a text without timed lines is no lyric");
        } catch (Exception expected) {
        }
        assertTrue(l.isComplete());
        assertEquals("Good", l.getLine(0));
        assertNull(l.getTag(0));
    }
}
