/*
 * Follows start-up through states 1 and 4 to the sound question popup (state 3 from state 2, popup
 * at y 101). The left soft key answers no, so sound stays off and the intro is skipped straight to
 * state 5. Key 5 then reaches the main menu with nothing playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartWithoutSoundTest {
    @Test
    public void splashLoadingTheSoundQuestionThenNoSkipsTheIntroAndPlaysNothing() {
        Game.start();
        assertEquals(1, GameCanvas.state);
        Game.waitState(4);
        Game.waitState(3);
        assertEquals(2, GameCanvas.previousState);
        assertEquals(101, GameCanvas.popupY);
        Game.leftSoft();
        assertEquals(5, GameCanvas.state);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(-1, GameCanvas.currentSound);
        // Only key 5 passes "press a key".
        Game.press('3');
        assertEquals(5, GameCanvas.state);
        Game.press('5');
        Game.waitState(6);
        Game.frames(3);
        assertEquals(0, GameCanvas.currentMenu);
        assertEquals(-1, GameCanvas.currentSound);
    }
}
