import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HiddenSequenceTest {
    @Test
    public void poundEightFourTwoOneInPlayJumpsToLocationTwelveAtLevelSixtySeven() {
        Game.newGame();
        int location = GameCanvas.moveX;

        Game.type('#', '8', '4', '6', '2', '1');
        Game.frames(3);
        assertEquals(10, GameCanvas.state);
        assertEquals(location, GameCanvas.moveX);
        assertFalse(GameCanvas.money[0] == 300000);

        Game.type('#', '8', '4', '2', '1');
        assertEquals(8, GameCanvas.state);
        assertEquals(12, GameCanvas.moveX);
        assertEquals(67, GameCanvas.eventId);
        assertEquals(300000, GameCanvas.money[0]);
        assertEquals(-1, GameCanvas.characterY);
        Game.arrive();
        assertEquals(12, GameCanvas.moveX);
        byte[] saved = Game.savedRecord();
        assertEquals(12, saved[11]);
        assertEquals(67, saved[12]);
    }
}
