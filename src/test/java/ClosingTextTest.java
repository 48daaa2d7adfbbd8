import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 12: the closing text (state 18) waits for 5 or fire, then the main menu. */
public class ClosingTextTest {
    @Test
    public void closingTextReturnsToTheMenuOnFire() {
        Game.newGame();

        // what a script's op 27 with 18 does
        GameCanvas.state = 18;
        Game.frames(5);
        Game.rightSoftWhenReady();
        Game.pressWhenReady('2');
        assertEquals("only 5 or fire leave", 18, GameCanvas.state);
        Game.pressWhenReady(-5);
        Game.waitMainMenu();
    }
}
