/*
 * Two presses down reach entry 125; its question (state 3) is answered no, which returns to the
 * menu, then asked again and answered yes, which destroys the MIDlet and clears the canvas
 * reference.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Menu entry 125 asks 1:222; no stays, yes ends the MIDlet. */
public class InGameMenuQuitTest {
    @Test
    public void quitAnsweredYesEndsTheMidlet() {
        Game.newGame();
        Game.openMenu();
        Game.press(-2);
        Game.press(-2);
        assertEquals(125, GameCanvas.menuItems[12][GameCanvas.menuHeaders[12][1]] & 0xff);

        Game.press(-5);
        Game.waitState(3);
        Game.waitKeys();
        // popupY holds the question's text number.
        assertEquals(222, GameCanvas.popupY);
        Game.leftSoft();
        Game.waitState(12);
        Game.frames(3);
        assertEquals(12, GameCanvas.state);

        Game.press(-5);
        Game.waitState(3);
        Game.rightSoftToQuit();
        assertEquals(0, GameCanvas.state);
        assertNull(GloftLVNI.game);
    }
}
