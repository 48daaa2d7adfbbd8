import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {
    @Test
    public void selectNearCharacterRunsItsDialogThenItsEffectsOnce() {
        Game.newGame();
        Talk.walk(-4, Talk.near(2));
        Game.press(-5);
        assertEquals(3, GameCanvas.subState);
        assertEquals(1, GameCanvas.selectedIndex);
        assertEquals(2, GameCanvas.menuIndex);
        assertEquals(0, GameCanvas.money[0]);
        Game.press(-5);
        assertEquals(0, GameCanvas.subState);
        assertEquals(30, GameCanvas.money[0]);
        assertTrue((GameCanvas.spacing & 2) != 0);
        // The branch asks for its bit clear, so the next select finds no branch: the ring menu.
        Game.press(-5);
        assertEquals(1, GameCanvas.subState);
        assertEquals(30, GameCanvas.money[0]);
    }
}
