import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EraseProgressTest {
    @Test
    public void eraseAskedFirstKeepsTheGameOnNoAndWipesItOnYes() {
        MainMenuSteps.toMainMenu();
        MainMenuSteps.makeProgress();
        assertEquals(15, MainMenuSteps.entry());
        MainMenuSteps.choose(18);
        MainMenuSteps.choose(31);
        assertEquals(3, GameCanvas.state);
        assertEquals(103, GameCanvas.popupY);
        MainMenuSteps.leftSoft();
        assertEquals(6, GameCanvas.state);
        assertEquals(67, GameCanvas.eventId);
        assertEquals(300000, GameCanvas.money[0]);
        assertEquals(67, MainMenuSteps.savedRecord()[12]);

        if (GameCanvas.textWidth != 11) {
            MainMenuSteps.choose(18);
        }
        MainMenuSteps.choose(31);
        assertEquals(3, GameCanvas.state);
        MainMenuSteps.rightSoft();
        assertEquals(6, GameCanvas.state);
        assertEquals(0, GameCanvas.eventId);
        assertEquals(0, GameCanvas.money[0]);
        assertEquals(0, MainMenuSteps.savedRecord()[12]);
        // Nothing left to erase or continue.
        MainMenuSteps.press(-2);
        assertEquals(28, MainMenuSteps.entry());
        assertEquals(0, GameCanvas.fontWidths[0][3] & 1);
    }
}
