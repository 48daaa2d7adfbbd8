import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void cursorSkipsWhatIsNotOfferedAndEntriesOpenTheirScreens() {
        MainMenuSteps.toMainMenu();
        assertEquals(16, MainMenuSteps.entry());
        // Up from the first offered entry wraps to the last, past the hidden "continue".
        MainMenuSteps.press(-1);
        assertEquals(21, MainMenuSteps.entry());
        MainMenuSteps.press(-2);
        assertEquals(16, MainMenuSteps.entry());
        MainMenuSteps.press('8');
        assertEquals(18, MainMenuSteps.entry());

        MainMenuSteps.choose(19);
        assertEquals(13, GameCanvas.state);
        MainMenuSteps.leftSoft();
        assertEquals(6, GameCanvas.state);
        assertEquals(19, MainMenuSteps.entry());

        MainMenuSteps.choose(21);
        assertEquals(38, GameCanvas.state);
        assertEquals(108, GameCanvas.fadeColor);
        MainMenuSteps.rightSoft();
        assertEquals(109, GameCanvas.fadeColor);
        MainMenuSteps.press('5');
        assertEquals(110, GameCanvas.fadeColor);
        MainMenuSteps.leftSoft();
        assertEquals(6, GameCanvas.state);
        assertEquals(0, GameCanvas.textWidth);

        MainMenuSteps.choose(18);
        assertEquals(11, GameCanvas.textWidth);
        assertEquals(28, MainMenuSteps.entry());
        // No progress to erase: the cursor stays on the sound entry.
        MainMenuSteps.press(-2);
        assertEquals(28, MainMenuSteps.entry());
        MainMenuSteps.leftSoft();
        assertEquals(0, GameCanvas.textWidth);
        assertEquals(18, MainMenuSteps.entry());
    }
}
