import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The next-hand key settles the stake of 250 through the money and the bank. */
public class BlackjackStakeTest {
    @Test
    public void aWinAndALossMoveTheMoneyByTheStake() {
        Blackjack.toTable();
        int money = GameCanvas.money[0];
        // 19 against the dealer's 17
        assertEquals(250, Blackjack.play(Blackjack.cards(Blackjack.TEN, Blackjack.pip(9)),
                Blackjack.cards(Blackjack.QUEEN, Blackjack.pip(7)), '6'));
        // The bank pays the win: 5000 less the stake of 250.
        assertEquals(5000 - 250, GameCanvas.houseMoney);
        // 16 against 18
        assertEquals(-250, Blackjack.play(Blackjack.cards(Blackjack.TEN, Blackjack.pip(6)),
                Blackjack.cards(Blackjack.JACK, Blackjack.pip(8)), '6'));
        // The loss goes back to the bank, so after one win and one loss both sides are where they
        // started.
        assertEquals(5000, GameCanvas.houseMoney);
        assertEquals(money, GameCanvas.money[0]);
        assertEquals(17, GameCanvas.state);
    }
}
