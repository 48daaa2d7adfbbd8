import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 4 hits, 6 stands, the dealer draws below 16, and the result follows the values. */
public class BlackjackHitStandTest {
    @Test
    public void hitAndStandReachTheResultOfTheHandsValues() {
        Blackjack.toTable();
        // 2 + 3, a hit of 10 makes 15, stand; the dealer's 12 draws a 10 and busts: a win
        int change = Blackjack.play(Blackjack.cards(Blackjack.pip(2), Blackjack.pip(3), Blackjack.TEN),
                Blackjack.cards(Blackjack.TEN, Blackjack.pip(2), Blackjack.KING), '4', '6');
        // A plain win moves exactly the stake; a natural would move 500.
        assertEquals(250, change);
    }
}
