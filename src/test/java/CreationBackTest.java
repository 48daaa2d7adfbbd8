import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Back out of character creation, page by page, to the main menu. */
public class CreationBackTest {
    @Test
    public void backFromTheNamePageToTheMenu() {
        Game.toMainMenu();
        Game.toCreation();
        // One press leaves page 0; five more walk page 1's items to the name page.
        for (int i = 0; i < 6; i++) {
            Game.pressWhenReady('5');
        }
        assertEquals(2, GameCanvas.popupX);

        // a letter typed and the name confirmed, then back while the letter waits for its commit
        Game.pressWhenReady('4');
        Game.rightSoftWhenReady();
        Game.leftSoftWhenReady();
        Game.frames(16);
        assertEquals(1, GameCanvas.popupX);
        // Back from the name page lands on page 1's last item, 4.
        assertEquals(4, GameCanvas.subState);

        // Four backs walk the items from 4 to 0, and the fifth goes to page 0.
        for (int i = 0; i < 5; i++) {
            Game.leftSoftWhenReady();
        }
        assertEquals(0, GameCanvas.popupX);
        Game.leftSoftWhenReady();
        Game.waitMainMenu();
    }
}
