import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The in-game menu opens from play by left soft, back returns, and a resume in play opens it. */
public class InGameMenuTest {
    @Test
    public void leftSoftOpensTheMenuBackReturnsToPlayAndAResumeOpensIt() {
        Game.newGame();
        // The soft key labels are text ids as table:id, and they change with the screen.
        assertEquals("0:12", GameCanvas.leftLabel);
        Game.openMenu();
        assertEquals(0, GameCanvas.popupX);
        assertEquals(12, GameCanvas.currentMenu);
        assertEquals("0:4", GameCanvas.leftLabel);
        assertFalse(GameCanvas.painting);

        Game.leftSoft();
        Game.waitState(10);
        Game.frames(2);
        assertEquals(0, GameCanvas.subState);
        assertEquals(0, GameCanvas.currentLocation);

        // an interruption (a call) during play: the game comes back in the menu
        GloftLVNI.game.hideNotify();
        GloftLVNI.game.showNotify();
        // Showing again after play lands in the in-game menu on tab 0, not back in play.
        Game.waitState(12);
        Game.frames(2);
        assertEquals(0, GameCanvas.popupX);
        assertFalse(GameCanvas.painting);
    }
}
