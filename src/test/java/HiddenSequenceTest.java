/*
 * Checks through Game's helpers that only the exact keys # 8 4 2 1 jump ahead in play: a sequence
 * with an extra 6 changes nothing, and the right one is saved as the new location loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HiddenSequenceTest {
    @Test
    public void poundEightFourTwoOneInPlayJumpsToLocationTwelveAtLevelSixtySeven() {
        Game.newGame();
        int location = GameCanvas.currentLocation;

        Game.type('#', '8', '4', '6', '2', '1');
        Game.frames(3);
        assertEquals(10, GameCanvas.state);
        assertEquals(location, GameCanvas.currentLocation);
        assertFalse(GameCanvas.money[0] == 300000);

        Game.type('#', '8', '4', '2', '1');
        // State 8 is the new location's loading and prompt, reached before arrive passes it.
        assertEquals(8, GameCanvas.state);
        assertEquals(12, GameCanvas.currentLocation);
        assertEquals(67, GameCanvas.storyLevel);
        assertEquals(300000, GameCanvas.money[0]);
        assertEquals(-1, GameCanvas.unlockedLocations);
        Game.arrive();
        assertEquals(12, GameCanvas.currentLocation);
        // The saved record's bytes 11 and 12 carry the location and the story level.
        byte[] saved = Game.savedRecord();
        assertEquals(12, saved[11]);
        assertEquals(67, saved[12]);
    }
}
