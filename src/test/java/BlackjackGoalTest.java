import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 11: at level 38 the table ends the level once the money reaches 2000. */
public class BlackjackGoalTest {
    private static final int[] NATURAL = Issue11.cards(Issue11.ACE, Issue11.KING);
    private static final int[] NINETEEN = Issue11.cards(Issue11.TEN, Issue11.pip(9));

    @Test
    public void theMoneyGoalEndsTheLevelAtTheTable() {
        Issue11.toTable();
        GameCanvas.eventId = 38;   // the level that sets this goal before the table
        assertEquals(500, Issue11.play(NATURAL, NINETEEN));
        assertEquals(1500, GameCanvas.money[0]);
        assertEquals(17, GameCanvas.state);
        assertEquals(38, GameCanvas.eventId);
        Issue11.play(NATURAL, NINETEEN);
        assertEquals(2000, GameCanvas.money[0]);
        assertEquals(39, GameCanvas.eventId);
        Game.waitState(10);
    }
}
