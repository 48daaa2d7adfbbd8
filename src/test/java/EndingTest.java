import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Issue 12: at level 205 play ends the story (state 15); select wipes the save and leaves "continue" out. */
public class EndingTest {
    @Test
    public void levelTwoHundredFiveEndsTheStoryThenTheMenuHasNoContinue() {
        Game.newGame();
        Game.hiddenCode();
        Game.arrive();
        assertEquals("a save above level 8 offers continue", -1, Game.savedRecord()[0]);

        // the placeholder story has no branch that gets this far: the level is set as the last
        // branch's effect (target 0) would set it
        GameCanvas.eventId = 205;
        Game.waitState(15);
        Game.frames(3);
        assertEquals(GameCanvas.getString(0, 5), GameCanvas.messageText);
        Game.pressWhenReady('5');
        Game.waitMainMenu();
        assertFalse(NewGame.offered(15));
        byte[] record = Game.savedRecord();
        assertEquals(0, record[12]);
        assertEquals(0, record[48] | record[49] | record[50] | record[51]);
    }
}
