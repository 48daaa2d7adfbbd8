/*
 * Opens the quit question from main menu entry 20 twice (state 3, popup at y 102). The left soft
 * key returns to the menu in state 6, and the right soft key ends the MIDlet, clearing
 * GloftLVNI.game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitAskedFirstEndsTheMidletOnYes() {
        Game.toMainMenu();
        Game.choose(20);
        assertEquals(3, GameCanvas.state);
        assertEquals(102, GameCanvas.popupY);
        Game.leftSoftWhenReady();
        assertEquals(6, GameCanvas.state);
        Game.choose(20);
        assertEquals(3, GameCanvas.state);
        Game.rightSoftToQuit();
        assertEquals(0, GameCanvas.state);
        assertNull(GloftLVNI.game);
    }
}
