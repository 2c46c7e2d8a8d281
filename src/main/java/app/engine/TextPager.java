package app.engine;

import javax.microedition.lcdui.Graphics;

/**
 * The game's text toolkit: paged typewriter text, the list menu, outlined and plain strings,
 * soft-key captions, scrolling text and the story crawl. All state is static.
 */
public final class TextPager {

    // Pager: the wrapped text, its current page and how many characters of that page are shown.
    private static String pageText;
    private static int pageWidth;
    private static String[] pageLines = new String[0];
    private static int page = 0;
    private static int linesPerPage = 1;
    private static int shownChars = 0;
    /**
     * Starts at 1, not 0, so isPageShown is false until drawWrappedText has measured the page.
     */
    private static int pageChars = 1;

    // List menu: the selected row, the first visible row and the size of the last drawn list.
    private static int selected = 0;
    private static int firstRow = 0;
    private static int rowCount = 0;

    // Scrolling text.
    private static String scrollText;
    private static String[] scrollLines;
    private static int scrollLine = 0;
    private static int scrollMax = 0;

    // Story crawl.
    private static String storyText;
    private static String[] storyLines;
    private static int storyStep = 0;
    private static boolean storySkipped = false;

    /** Restarts the pager (page 0, nothing shown); true also restarts the list, scroll and story. */
    public static final void reset(boolean all) {
        page = 0;
        shownChars = 0;
        pageChars = 1;
        if (all) {
            resetSelection();
            resetScroll();
            storyText = null;
            storyStep = 0;
            storySkipped = false;
        }
    }

    /**
     * Draws the current page of text wrapped to w (h / fontHeight lines) from x,y, revealing one
     * more character per call. A different text starts again at its first page.
     */
    public static final void drawWrappedText(Graphics g, String text, int color, int x, int y, int w, int h) {
        // The text is wrapped again only for a new string or width. Passing the same text every
        // frame keeps the page and the reveal progress.
        if (!text.equals(pageText) || w != pageWidth) {
            pageText = text;
            pageWidth = w;
            pageLines = wrap(text, w);
            page = 0;
            shownChars = 0;
        }
        // Recomputed on every draw. With h = 40 and a 13 px font, a page holds 3 lines; a box
        // shorter than the font still holds 1.
        linesPerPage = Math.max(1, h / Drawable.fontHeight);
        int first = page * linesPerPage;
        int last = Math.min(first + linesPerPage, pageLines.length);
        pageChars = 0;
        for (int i = first; i < last; i++) {
            pageChars += pageLines[i].length();
        }
        // One more character per call, so a 40-character page takes 40 frames unless showAllLines
        // is used.
        if (shownChars < pageChars) {
            shownChars++;
        }
        g.setFont(Drawable.font);
        g.setColor(color);
        // left counts the characters still allowed. wrap drops the newlines, so they take no
        // reveal step.
        int left = shownChars;
        for (int i = first; i < last && left > 0; i++) {
            String line = pageLines[i];
            if (left < line.length()) {
                line = line.substring(0, left);
            }
            left -= line.length();
            g.drawString(line, x, y + (i - first) * Drawable.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** True once the whole current page has been revealed. */
    public static final boolean isPageShown() {
        return shownChars >= pageChars;
    }

    /** Reveals the rest of the current page at once. */
    public static final void showAllLines() {
        // Stays above any pageChars, so the increment in drawWrappedText is skipped and never
        // overflows.
        shownChars = Integer.MAX_VALUE;
    }

    /** Goes to the next page and restarts the reveal; on the last page returns false and changes nothing. */
    public static final boolean nextPage() {
        if (!hasMorePages()) {
            return false;
        }
        page++;
        shownChars = 0;
        pageChars = 1;
        return true;
    }

    /** Goes back one page, shown whole. */
    public static final void prevPage() {
        if (page > 0) {
            page--;
            shownChars = Integer.MAX_VALUE;
        }
    }

    public static final boolean hasMorePages() {
        // Uses linesPerPage from the last draw, which is 1 before any draw. With 7 lines at 3 per
        // page, page 1 has more and page 2 does not.
        return (page + 1) * linesPerPage < pageLines.length;
    }

    /**
     * Draws a list of rows 21 px high every 23 px from x,y, visibleRows at a time, with the
     * selection highlighted and scrolled into view. numbers or rightTexts (either may be null)
     * give a right-aligned column.
     */
    public static final void drawListMenu(Graphics g, String[] labels, int[] numbers, String[] rightTexts, int x, int y, int w, int visibleRows) {
        // The selection survives between lists and is clamped to this list's size. An empty list
        // ends with selected 0 and draws no rows.
        rowCount = labels.length;
        if (selected >= rowCount) {
            selected = rowCount - 1;
        }
        if (selected < 0) {
            selected = 0;
        }
        // Scrolls just enough to keep the selection visible, and never past the point where the
        // last rows fill the view. With 10 rows, 4 visible and row 9 selected, firstRow becomes 6.
        if (selected < firstRow) {
            firstRow = selected;
        }
        if (selected >= firstRow + visibleRows) {
            firstRow = selected - visibleRows + 1;
        }
        if (firstRow > Math.max(0, rowCount - visibleRows)) {
            firstRow = Math.max(0, rowCount - visibleRows);
        }
        for (int i = firstRow; i < rowCount && i < firstRow + visibleRows; i++) {
            int rowY = y + (i - firstRow) * 23;
            // Centres the font in the 21 px row, since the shift applies to the difference. A 15
            // px font gives an offset of 3.
            int textY = rowY + (21 - Drawable.fontHeight >> 1);
            // A one-pixel frame around the row, lighter when selected.
            g.setClip(x, rowY, w, 21);
            g.setColor(i == selected ? 5781612 : 3346688);
            g.fillRect(x, rowY, w, 21);
            g.setColor(i == selected ? 16304248 : 8083458);
            g.fillRect(x + 1, rowY + 1, w - 2, 19);
            // The row clip is still set, so a long label is cut at the row's edge.
            drawOutlinedText(g, labels[i], x + 5, textY, 15597476, 6764371, Graphics.TOP | Graphics.LEFT);
            String right = null;
            if (numbers != null) {
                // numbers wins over rightTexts and needs an entry for every label. rightTexts may
                // be shorter.
                right = String.valueOf(numbers[i]);
            } else if (rightTexts != null && i < rightTexts.length) {
                right = rightTexts[i];
            }
            if (right != null) {
                drawOutlinedText(g, right, x + w - 5, textY, 15597476, 6764371, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // Puts back the full 176x204 screen clip.
        g.setClip(0, 0, 176, 204);
    }

    /** Moves the selection up, wrapping to the last row of the last drawn list. */
    public static final void pressUp() {
        if (rowCount > 0) {
            // Adding rowCount - 1 keeps the operand non-negative for %. From row 0 of 5, this
            // gives 4.
            selected = (selected + rowCount - 1) % rowCount;
        }
    }

    /** Moves the selection down, wrapping to the first row. */
    public static final void pressDown() {
        if (rowCount > 0) {
            selected = (selected + 1) % rowCount;
        }
    }

    public static final int getSelectedIndex() {
        return selected;
    }

    public static final void resetSelection() {
        selected = 0;
        firstRow = 0;
    }

    /** Text in color with a 1-px outline; x == -1 centres it on the screen. Keeps the caller's clip. */
    public static final void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor) {
        g.setFont(Drawable.font);
        if (x == -1) {
            // The left edge is half the spare width of the 176 px screen: a 60 px string starts at
            // 58.
            x = 176 - Drawable.font.stringWidth(s) >> 1;
        }
        g.setColor(outlineColor);
        // Four copies, offset one pixel left, right, up and down, form the outline under the final
        // string.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Text in color over a shadow one pixel down and right; x == -1 centres it. */
    public static final void drawShadowText(Graphics g, String s, int x, int y, int color, int shadowColor, int anchor) {
        g.setFont(Drawable.font);
        if (x == -1) {
            x = 176 - Drawable.font.stringWidth(s) >> 1;
        }
        g.setColor(shadowColor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Plain text, drawn with the full-screen clip. */
    public static final void drawText(Graphics g, String s, int x, int y, int color, int anchor) {
        g.setClip(0, 0, 176, 204);
        g.setFont(Drawable.font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Soft-key captions in the bottom band: left belongs to key bit 0x8000 (confirm) and sits
     * bottom-left, right to 0x10000 (back) bottom-right. null leaves that side alone.
     */
    public static final void drawSoftKeys(Graphics g, String left, String right) {
        // The soft-key band starts at y 182 and is 22 px tall. The caption is centred in it.
        int y = 182 + (22 - Drawable.fontHeight >> 1);
        g.setClip(0, 0, 176, 204);
        if (left != null) {
            drawOutlinedText(g, left, 3, y, 15597476, 6764371, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            drawOutlinedText(g, right, 173, y, 15597476, 6764371, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Cuts s into lines of at most maxChars characters. */
    public static final String[] splitText(String s, int maxChars) {
        // Ceiling division: 25 characters at 10 per line give 3 lines, the last with 5. An empty s
        // gives no lines. maxChars must be positive.
        String[] lines = new String[(s.length() + maxChars - 1) / maxChars];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = s.substring(i * maxChars, Math.min(s.length(), (i + 1) * maxChars));
        }
        return lines;
    }

    /**
     * Paints the background and a story crawling up from the bottom by itself. Returns true once
     * it has gone off the top (or was skipped), and then starts over.
     */
    public static final boolean drawStory(Graphics g, String text) {
        ScreenDraw.fillScreen(g, 0x021E33);
        // The same string keeps its crawl position. A new one starts again just below the screen.
        if (!text.equals(storyText)) {
            storyText = text;
            storyLines = wrap(text, 160);
            storyStep = 0;
        }
        // The crawl moves one pixel every second frame.
        int top = 204 - (storyStep++ >> 1);
        // It is done once the last line's bottom is above y 0. With 10 lines of 15 px, this takes
        // 710 calls. The reset makes the next call start over.
        if (storySkipped || top + storyLines.length * Drawable.fontHeight < 0) {
            storyText = null;
            storyStep = 0;
            storySkipped = false;
            return true;
        }
        g.setFont(Drawable.font);
        g.setColor(15597476);
        for (int i = 0; i < storyLines.length; i++) {
            int lineY = top + i * Drawable.fontHeight;
            // Only lines at least partly inside the 204 px height are drawn. x 88 is the screen
            // centre.
            if (lineY > -Drawable.fontHeight && lineY < 204) {
                g.drawString(storyLines[i], 88, lineY, Graphics.TOP | Graphics.HCENTER);
            }
        }
        return false;
    }

    /** Makes the next drawStory finish. */
    public static final void skipStory() {
        storySkipped = true;
    }

    /**
     * Paints the background and the text wrapped to the screen, centred on x, from y down to the
     * soft-key band, scrolled by scrollUp/scrollDown. left and right are soft-key captions (or null).
     */
    public static final void drawScrollText(Graphics g, String text, int x, int y, String left, String right) {
        ScreenDraw.fillScreen(g, 0x021E33);
        if (!text.equals(scrollText)) {
            scrollText = text;
            scrollLines = wrap(text, 160);
            scrollLine = 0;
        }
        // These are the rows that fit between y and the soft-key band at 182. y 20 with a 16 px
        // font gives 10 rows.
        int rows = (182 - y) / Drawable.fontHeight;
        // scrollMax bounds scrollDown. A shorter text pulls scrollLine back into range.
        scrollMax = Math.max(0, scrollLines.length - rows);
        if (scrollLine > scrollMax) {
            scrollLine = scrollMax;
        }
        g.setFont(Drawable.font);
        g.setColor(15597476);
        for (int i = 0; i < rows && scrollLine + i < scrollLines.length; i++) {
            g.drawString(scrollLines[scrollLine + i], x, y + i * Drawable.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys(g, left, right);
    }

    public static final void scrollUp() {
        if (scrollLine > 0) {
            scrollLine--;
        }
    }

    public static final void scrollDown() {
        if (scrollLine < scrollMax) {
            scrollLine++;
        }
    }

    public static final void resetScroll() {
        scrollLine = 0;
    }

    /** Breaks s into lines no wider than w pixels, at any character or at '\n'; spaces are kept. */
    private static String[] wrap(String s, int w) {
        // Two passes with the same rules: the first counts the lines to size the array, the second
        // fills it.
        String[] lines = new String[breakLines(s, w, null)];
        breakLines(s, w, lines);
        return lines;
    }

    /** Counts the lines of s, storing them in lines when it is not null. */
    private static int breakLines(String s, int w, String[] lines) {
        int count = 0;
        int start = 0;
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cw = c == '\n' ? 0 : Drawable.font.charWidth(c);
            // i > start puts at least one character on every line. A glyph wider than w then takes
            // a line of its own instead of causing endless empty lines.
            if (c == '\n' || width + cw > w && i > start) {
                if (lines != null) {
                    lines[count] = s.substring(start, i);
                }
                count++;
                // A newline is skipped. On a width break, the current character starts the next
                // line and its width is added below.
                start = c == '\n' ? i + 1 : i;
                width = 0;
            }
            width += cw;
        }
        // Text after the last break forms the final line. A text ending in '\n' adds no empty
        // line, and "" gives none.
        if (start < s.length()) {
            if (lines != null) {
                lines[count] = s.substring(start);
            }
            count++;
        }
        return count;
    }
}
