import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 11: at level 63 the stake is 1000, and breaking the bank ends the level. */
public class BlackjackBankTest {
    private static final int[] NATURAL = Issue11.cards(Issue11.ACE, Issue11.QUEEN);
    private static final int[] TWENTY = Issue11.cards(Issue11.TEN, Issue11.KING);

    @Test
    public void breakingTheBankEndsTheLevelAtTheTable() {
        Issue11.toTable();
        GameCanvas.eventId = 63;   // the level that sets this goal before the table
        assertEquals(2000, Issue11.play(NATURAL, TWENTY));
        assertEquals(3000, GameCanvas.houseMoney);
        assertEquals(2000, Issue11.play(NATURAL, TWENTY));
        assertEquals(17, GameCanvas.state);
        assertEquals(63, GameCanvas.eventId);
        assertEquals(2000, Issue11.play(NATURAL, TWENTY));
        assertEquals(-1000, GameCanvas.houseMoney);
        assertEquals(65, GameCanvas.eventId);
        Game.waitState(10);
    }
}
