import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 11: 4 hits, 6 stands, the dealer draws below 16, and the result follows the values. */
public class BlackjackHitStandTest {
    @Test
    public void hitAndStandReachTheResultOfTheHandsValues() {
        Issue11.toTable();
        // 2 + 3, a hit of 10 makes 15, stand; the dealer's 12 draws a 10 and busts: a win
        int change = Issue11.play(Issue11.cards(Issue11.pip(2), Issue11.pip(3), Issue11.TEN),
                Issue11.cards(Issue11.TEN, Issue11.pip(2), Issue11.KING), '4', '6');
        assertEquals(250, change);
    }
}
