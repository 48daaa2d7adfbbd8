import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 11: the next-hand key settles the stake of 250 through the money and the bank. */
public class BlackjackStakeTest {
    @Test
    public void aWinAndALossMoveTheMoneyByTheStake() {
        Issue11.toTable();
        int money = GameCanvas.money[0];
        // 19 against the dealer's 17
        assertEquals(250, Issue11.play(Issue11.cards(Issue11.TEN, Issue11.pip(9)),
                Issue11.cards(Issue11.QUEEN, Issue11.pip(7)), '6'));
        assertEquals(5000 - 250, GameCanvas.houseMoney);
        // 16 against 18
        assertEquals(-250, Issue11.play(Issue11.cards(Issue11.TEN, Issue11.pip(6)),
                Issue11.cards(Issue11.JACK, Issue11.pip(8)), '6'));
        assertEquals(5000, GameCanvas.houseMoney);
        assertEquals(money, GameCanvas.money[0]);
        assertEquals(17, GameCanvas.state);
    }
}
