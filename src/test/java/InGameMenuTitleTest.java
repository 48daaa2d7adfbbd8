/*
 * One press down reaches entry 124; its question is answered first with no, which returns to the
 * menu with the cursor kept at index 1, then with yes, which leads to the main menu at its top
 * level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Menu entry 124 asks 1:221; no stays in the menu, yes goes to the main menu. */
public class InGameMenuTitleTest {
    @Test
    public void backToTheTitleAnsweredNoStaysAndYesReachesTheMainMenu() {
        Game.newGame();
        Game.openMenu();
        Game.press(-2);
        assertEquals(124, GameCanvas.menuItems[12][GameCanvas.menuHeaders[12][1]] & 0xff);

        Game.press(-5);
        Game.waitState(3);
        Game.waitKeys();
        assertEquals(221, GameCanvas.popupY);
        // The question's text 221 comes from table 1.
        assertEquals(1, GameCanvas.questionTable);
        Game.leftSoft();
        Game.waitState(12);
        Game.frames(3);
        assertEquals(12, GameCanvas.state);
        assertEquals(1, GameCanvas.menuHeaders[12][1]);

        Game.press(-5);
        Game.waitState(3);
        Game.waitKeys();
        Game.rightSoft();
        Game.waitMainMenu();
        Game.frames(2);
        assertEquals(6, GameCanvas.state);
    }
}
