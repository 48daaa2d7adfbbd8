import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 6: back out of character creation, page by page, to the main menu. */
public class CreationBackTest {
    @Test
    public void backFromTheNamePageToTheMenu() {
        NewGame.start();
        NewGame.toMainMenu();
        NewGame.choose(16);
        NewGame.creationReady();
        for (int i = 0; i < 6; i++) {
            NewGame.press('5');
        }
        assertEquals(2, GameCanvas.popupX);

        // a letter typed and the name confirmed, then back while the letter waits for its commit
        NewGame.press('4');
        NewGame.rightSoft();
        NewGame.leftSoft();
        Game.frames(16);
        assertEquals(1, GameCanvas.popupX);
        assertEquals(4, GameCanvas.subState);

        for (int i = 0; i < 5; i++) {
            NewGame.leftSoft();
        }
        assertEquals(0, GameCanvas.popupX);
        NewGame.leftSoft();
        Game.waitState(6);
        Game.waitUntil("the main menu", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.stateStep == 2 && GameCanvas.textWidth == 0;
            }
        });
    }
}
