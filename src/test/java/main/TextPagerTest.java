/*
 * Tests TextPager's page reveal, list selection and line splitting by calling it directly against
 * the shared test screen, without any game screen in between.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.engine.Drawable;
import app.engine.TextPager;

public class TextPagerTest extends GameTest {

    /** Three pages of one line each. */
    static void draw() {
        TextPager.drawWrappedText(screen, "ab\ncd\nef", 0, 0, 0, 176, Drawable.fontHeight);
    }

    @Test
    public void pagesRevealOneCharacterPerDrawAndStopOnTheLastPage() {
        // reset(true) starts the paging afresh. Each draw reveals one more character, so the two
        // characters of the first page show only after the second draw.
        TextPager.reset(true);
        draw();
        assertFalse(TextPager.isPageShown());
        draw();
        assertTrue(TextPager.isPageShown());
        // nextPage returns true when there is another page to move to, and that page starts hidden
        // until it is drawn or showAllLines reveals it.
        assertTrue(TextPager.nextPage());
        assertFalse(TextPager.isPageShown());
        TextPager.showAllLines();
        assertTrue(TextPager.isPageShown());
        assertTrue(TextPager.nextPage());
        draw();
        TextPager.showAllLines();
        // On the third and last page nextPage returns false and the page stays shown.
        assertFalse(TextPager.nextPage());
        assertTrue(TextPager.isPageShown());
        assertFalse(TextPager.hasMorePages());
        // reset(false) rewinds the paging as well, since the next draw shows a hidden page with
        // more to come.
        TextPager.reset(false);
        draw();
        assertFalse(TextPager.isPageShown());
        assertTrue(TextPager.hasMorePages());
    }

    @Test
    public void selectionWrapsOverTheLastDrawnListAndOutlivesResetFalse() {
        TextPager.reset(true);
        TextPager.drawListMenu(screen, new String[] {"a", "b", "c"}, null, null, 0, 0, 176, 2);
        // Up from entry 0 wraps to the last entry, 2. The two presses down then go 2 to 0 to 1,
        // and reset(false) keeps that 1.
        TextPager.pressUp();
        assertEquals(2, TextPager.getSelectedIndex());
        TextPager.pressDown();
        TextPager.pressDown();
        TextPager.reset(false);
        assertEquals(1, TextPager.getSelectedIndex());
        // The new list has only one entry, so the selection is clamped to 0 and a press down stays
        // on it.
        TextPager.drawListMenu(screen, new String[] {"a"}, new int[] {5}, null, 0, 0, 176, 2);
        assertEquals(0, TextPager.getSelectedIndex());
        TextPager.pressDown();
        assertEquals(0, TextPager.getSelectedIndex());
    }

    @Test
    public void loadingTipsSplitIntoLinesOfTheGivenLength() {
        // Five characters split at length 2 give lines of 2, 2 and 1.
        assertArrayEquals(new String[] {"\u4e00\u4e8c", "\u4e09\u56db", "\u4e94"},
                TextPager.splitText("\u4e00\u4e8c\u4e09\u56db\u4e94", 2));
    }
}
