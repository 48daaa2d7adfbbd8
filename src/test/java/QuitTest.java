import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitAskedFirstEndsTheMidletOnYes() {
        MainMenuSteps.toMainMenu();
        MainMenuSteps.choose(20);
        assertEquals(3, GameCanvas.state);
        assertEquals(102, GameCanvas.popupY);
        MainMenuSteps.leftSoft();
        assertEquals(6, GameCanvas.state);
        MainMenuSteps.choose(20);
        assertEquals(3, GameCanvas.state);
        GloftLVNI.game.commandAction(GameCanvas.rightCommand, GloftLVNI.game);
        Game.waitUntil("the MIDlet destroyed", new Game.Condition() {
            public boolean holds() {
                return GloftLVNI.instance == null;
            }
        });
        assertEquals(0, GameCanvas.state);
        assertNull(GloftLVNI.game);
    }
}
