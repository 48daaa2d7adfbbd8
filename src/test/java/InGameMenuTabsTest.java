import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Left/right change the tabs (wrapping), up/down page the quest log, the items and the stats. */
public class InGameMenuTabsTest {
    /** Counts the value bars drawn in the five rows of a page (their outline's top edge at x, y0 + 16 r). */
    private static int bars(int x, int y0) {
        int n = 0;
        for (int r = 0; r < 5; r++) {
            // 0x402010 is the bar outline's top edge colour. Any other colour at that pixel means
            // no bar in the row.
            if (InGame.pixel(x, y0 + 16 * r) == 0x402010) {
                n++;
            }
        }
        return n;
    }

    private static void page(int tab, int textScroll, int bars) {
        assertEquals(tab, GameCanvas.popupX);
        assertEquals(textScroll, GameCanvas.statusPage);
        // The items tab (2) draws its rows at other coordinates than the stats tab (3).
        assertEquals(bars, tab == 2 ? bars(88, 49) : bars(101, 59));
    }

    @Test
    public void eachTabDrawsWithItsPages() {
        Game.newGame();
        InGame.toLevel6(); // the story's first step sets the quest text 2:200, three pages long
        Game.openMenu();

        Game.press(-4);
        assertEquals(1, GameCanvas.popupX);
        assertEquals(200, GameCanvas.questTextId);
        assertEquals(0, GameCanvas.pageStart);
        // pageStart and nextPageStart are offsets into the quest text; nextPageStart -1 marks the
        // last page.
        int second = GameCanvas.nextPageStart;
        assertTrue(second > 0);
        Game.press(-2);
        assertEquals(second, GameCanvas.pageStart);
        assertTrue(GameCanvas.nextPageStart > second);
        Game.press(-2);
        assertEquals(-1, GameCanvas.nextPageStart);
        // Up from the last page goes back to the start.
        Game.press(-1);
        assertEquals(0, GameCanvas.pageStart);

        Game.press(-4);
        // Items: three pages of 5, 5 and 3 rows. Down past the last page wraps to the first, and
        // up from the first wraps to the last.
        page(2, 0, 5);
        Game.press(-2);
        page(2, 1, 5);
        Game.press(-2);
        page(2, 2, 3);
        Game.press(-2);
        page(2, 0, 5);
        Game.press(-1);
        page(2, 2, 3);

        Game.press(-4);
        // Stats: six pages, five of 5 rows and one of 3, then down wraps to page 0.
        page(3, 0, 5);
        for (int p = 1; p < 5; p++) {
            Game.press(-2);
            page(3, p, 5);
        }
        Game.press(-2);
        page(3, 5, 3);
        Game.press(-2);
        page(3, 0, 5);

        Game.press(-4);
        assertEquals(0, GameCanvas.popupX);
        // Left from tab 0 wraps to tab 3.
        Game.press(-3);
        assertEquals(3, GameCanvas.popupX);
        assertEquals(12, GameCanvas.state);
        assertFalse(GameCanvas.painting);

        // A quest page turned, then back to the menu tab: help draws its text whole from line 0.
        Game.press(-4);
        Game.press(-4);
        Game.press(-2);
        Game.press(-3);
        Game.press(-1);
        assertEquals(234, GameCanvas.menuItems[12][GameCanvas.menuHeaders[12][1]] & 0xff);
        Game.press(-5);
        Game.waitState(38);
        Game.frames(2);
        assertEquals(-1, GameCanvas.nextPageStart);
    }
}
