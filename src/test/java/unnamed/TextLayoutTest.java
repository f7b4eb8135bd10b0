/*
 * Tests DateFormatter's row layout, date formats and string helpers with the emulator's medium
 * font. The layout helper walks each row from layoutRows, rebuilds the text the elements cover,
 * checks row widths, and reduces the result to one string per case for the tests to compare.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** DateFormatter's text-to-rows layout (RichTextField), date formats, tokens and keys. */
public class TextLayoutTest {
    private static final Font FONT = StyleManager.fontMedium;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Checks the rows cover the text in order (newlines aside) and fit the width but for trailing spaces;
     * gives "type:text" per element (adjacent plain text joined) and "|" per row end.
     */
    private static String layout(String text, int width, boolean rich) {
        StringBuilder joined = new StringBuilder();
        List<String> out = new ArrayList<>();
        for (TextElement[] row : DateFormatter.layoutRows(0, text, FONT, width, rich)) {
            int rowWidth = 0;
            for (TextElement e : row) {
                String t = text.substring(e.getStart(), e.getEnd());
                joined.append(t);
                // A type-1 element that follows a type-1 entry is appended to it, so plain text
                // split over several elements reads as one entry. The "|" row marker does not
                // start with "1:", so it ends the run.
                boolean plain = e.getType() == 1 && out.size() > 0 && out.get(out.size() - 1).startsWith("1:");
                out.add(plain ? out.remove(out.size() - 1) + t : e.getType() + ":" + t);
                // Trailing spaces of a row's last element don't count: its width is reduced by the
                // difference between its text and trimmed text, so "hello world " is measured as
                // "hello world".
                rowWidth += e.getWidth() - (e == row[row.length - 1] ? FONT.stringWidth(t) - FONT.stringWidth(t.trim()) : 0);
            }
            // A row may be wider than the limit only if it holds one element of one character,
            // which happens when no character fits the width.
            assertTrue("row fits: " + out, rowWidth <= width || row.length == 1 && row[0].getEnd() - row[0].getStart() == 1);
            out.add("|");
        }
        // Newlines belong to no element, so the joined text must equal the input with them
        // removed.
        assertEquals(text.replace("\n", ""), joined.toString());
        return out.toString();
    }

    @Test
    public void rowsBreakAtSpacesAndNewlinesAndSplitLongWords() {
        // Width of "hello world" plus 2: the trailing space is discounted, so "hello world " fits.
        // "again" moves to its own row, and the blank line between the two newlines gives a row
        // with no elements.
        assertEquals("[1:hello world , |, 1:again, |, |, 1:x, |]", layout("hello world again\n\nx", FONT.stringWidth("hello world") + 2, false));
        assertTrue(layout("abcdefghijklmnopqrstuvwxyz", FONT.stringWidth("abcdefgh"), false).startsWith("[1:abcdefgh, |, 1:i"));
        assertEquals("[1:w, |, 1:x, |, 1:y, |, 1:z, |]", layout("wxyz", 1, false)); // a character per row at least
        // Null text gives null, not an empty list of rows.
        assertNull(DateFormatter.layoutRows(0, null, FONT, 100, true));
    }

    @Test
    public void richTextMarksLinksPhoneNumbersAndEmoticons() {
        String smile = ImageProvider.forAccount(0).getLabels()[0];
        assertEquals("[1:see , 3:www.x.org, 1: , 3:http://y.com, 1: or , 4:+49-12345, 1: , 2:" + smile + ", 1:!, |]",
                layout("see www.x.org http://y.com or +49-12345 " + smile + "!", 1000, true));
        // Without rich mode, links and numbers stay plain type-1 text.
        assertEquals("[1:www.x.org 1234567, |]", layout("www.x.org 1234567", 1000, false));
        assertEquals("[1:12-34, |]", layout("12-34", 1000, true)); // fewer than 5 digits
    }

    @Test
    public void datesTokensAndKeys() {
        Calendar c = Calendar.getInstance();
        c.set(2021, Calendar.MARCH, 4, 5, 6, 0);
        // Hour and minute are zero-padded: 5:06 gives "05:06", and format 1 also pads day 4 and
        // March to "04.03".
        assertEquals("05:06", DateFormatter.format(c.getTimeInMillis(), 0));
        assertEquals("04.03.2021 05:06", DateFormatter.format(c.getTimeInMillis(), 1));
        assertEquals("x of x", DateFormatter.format("$ of $", "$", "x"));
        // The empty token between the two commas counts, giving a, b, "" and c.
        assertEquals(4, DateFormatter.countTokens("a,b,,c", ','));
        assertEquals(0, DateFormatter.countTokens("", ','));
        // Indexes count from 1 here: token 3 of "a,b,,c" is the empty one, and 5 is past the last
        // of the four tokens, so it gives null.
        assertEquals("", DateFormatter.getToken("a,b,,c", ',', 3));
        assertNull(DateFormatter.getToken("a,b,,c", ',', 5));
        // Case and surrounding spaces are ignored when matching keys, while a null key never
        // matches.
        assertTrue(DateFormatter.keysMatch(" BOB", "bob ", 0));
        assertFalse(DateFormatter.keysMatch("bob", null, 0));
        // The expected pair matches 200 by 300 scaled by the smaller ratio, 160/300: 200*160/300 =
        // 106.67, cut to 106, and 300*160/300 = 160.
        assertArrayEquals(new int[] {106, 160}, DateFormatter.fitDimensions(120, 160, 200, 300));
    }
}
