import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HiddenSequenceTest {
    @Test
    public void poundEightFourTwoOneInPlayJumpsToLocationTwelveAtLevelSixtySeven() {
        MainMenuSteps.toMainMenu();
        MainMenuSteps.choose(16);
        Game.waitState(7);
        Game.waitUntil("the creation screen", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.rightLabel.equals(GameCanvas.getString(0, 3));
            }
        });
        MainMenuSteps.rightSoft();
        Game.waitState(3);
        MainMenuSteps.rightSoft();
        // Creation acts on the "yes" the next time it reads the right soft key.
        if (GameCanvas.state == 7) {
            MainMenuSteps.rightSoft();
        }
        MainMenuSteps.passLoading();
        int location = GameCanvas.moveX;

        MainMenuSteps.type('#', '8', '4', '6', '2', '1');
        Game.frames(3);
        assertEquals(10, GameCanvas.state);
        assertEquals(location, GameCanvas.moveX);
        assertFalse(GameCanvas.money[0] == 300000);

        MainMenuSteps.type('#', '8', '4', '2', '1');
        assertEquals(8, GameCanvas.state);
        assertEquals(12, GameCanvas.moveX);
        assertEquals(67, GameCanvas.eventId);
        assertEquals(300000, GameCanvas.money[0]);
        assertEquals(-1, GameCanvas.characterY);
        MainMenuSteps.passLoading();
        assertEquals(12, GameCanvas.moveX);
        byte[] saved = MainMenuSteps.savedRecord();
        assertEquals(12, saved[11]);
        assertEquals(67, saved[12]);
    }
}
