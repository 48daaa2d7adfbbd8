import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 12: the closing text (state 18) waits for 5 or fire, then the main menu. */
public class ClosingTextTest {
    @Test
    public void closingTextReturnsToTheMenuOnFire() {
        NewGame.start();
        NewGame.toMainMenu();
        NewGame.play();

        // what a script's op 27 with 18 does
        GameCanvas.state = 18;
        Game.frames(5);
        NewGame.rightSoft();
        NewGame.press('2');
        assertEquals("only 5 or fire leave", 18, GameCanvas.state);
        NewGame.press(-5);
        Game.waitState(6);
        Game.waitUntil("the main menu", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.stateStep == 2 && GameCanvas.textWidth == 0;
            }
        });
    }
}
