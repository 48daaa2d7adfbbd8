/*
 * Opens the in-game menu from play, moves up to the help entry, pages through help and backs out,
 * checking the page number and the menu's state after the return.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Menu entry 234 opens the help pages (state 38), back returns to the in-game menu. */
public class InGameMenuHelpTest {
    @Test
    public void helpOpensPagesAndReturnsToTheMenu() {
        Game.newGame();
        Game.openMenu();
        Game.press(-1);
        assertEquals(234, GameCanvas.menuItems[12][GameCanvas.menuHeaders[12][1]] & 0xff);

        Game.press(-5);
        Game.waitState(38);
        Game.frames(2);
        assertEquals(108, GameCanvas.fadeColor);
        // Another select turns the page, and fadeColor counts pages from 108.
        Game.press(-5);
        assertEquals(109, GameCanvas.fadeColor);

        Game.leftSoft();
        Game.waitState(12);
        Game.frames(2);
        // Back leaves helpReturnState and the tab (popupX) at 0, with the cursor still on help.
        assertEquals(0, GameCanvas.helpReturnState);
        assertEquals(0, GameCanvas.popupX);
        assertEquals(234, GameCanvas.menuItems[12][GameCanvas.menuHeaders[12][1]] & 0xff);
    }
}
