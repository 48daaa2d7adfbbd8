import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules the table rests on, one game at one table for the whole class; each hand is
 * dealt from set-up decks and read by the money it moves (stake 250).
 */
public class BlackjackRulesTest {
    private static final int A = Blackjack.ACE;
    private static final int T = Blackjack.TEN;
    private static final int K = Blackjack.KING;
    /**
     * The flag is static, so each test starts from whatever result the one before left; play() and
     * deal() accept a hand in play or a result.
     */
    private static boolean atTable;

    private static void table() {
        if (!atTable) {
            Blackjack.toTable();
            atTable = true;
        }
    }

    private static int[] cards(int... cards) {
        return cards;
    }

    private static int pip(int value) {
        return Blackjack.pip(value);
    }

    @Test
    public void acesCountElevenOrOne() {
        table();
        // A + A + 9 = 21: one ace 11, one ace 1; 21 stands by itself and beats 18
        assertEquals(250, Blackjack.play(cards(A, A, pip(9)), cards(K, pip(8)), '4', '6'));
        // the dealer's A + 6 is 17 and stands, beating the player's 16
        assertEquals(-250, Blackjack.play(cards(T, pip(6)), cards(A, pip(6)), '6'));
    }

    @Test
    public void aBustLosesUnlessTheDealerBustsToo() {
        table();
        // 10 + 6 + K = 26; the dealer's 17 stands
        assertEquals(-250, Blackjack.play(cards(T, pip(6), K), cards(T, pip(7)), '4'));
        // the dealer's 15 draws on against a bust and busts as well: a push, as coded
        assertEquals(0, Blackjack.play(cards(T, pip(6), K), cards(T, pip(5), pip(9)), '4'));
    }

    @Test
    public void fiveCardHands() {
        table();
        // 2 + 3 + 2 + 3 + 2 = 12 in five cards stands by itself and beats the dealer's 18
        assertEquals(250, Blackjack.play(cards(pip(2), pip(3), pip(2), pip(3), pip(2)), cards(T, pip(8)),
                '4', '4', '4'));
        // but not a dealer's five cards: 13 against 2 + 2 + 3 + 4 + 10 = 21
        assertEquals(-250, Blackjack.play(cards(pip(2), pip(3), pip(2), pip(3), pip(3)),
                cards(pip(2), pip(2), pip(3), pip(4), T), '4', '4', '4'));
    }

    @Test
    public void aNaturalAgainstANatural() {
        table();
        // a natural pays double against a 19
        assertEquals(500, Blackjack.play(cards(A, K), cards(T, pip(9))));
        // Natural against natural is a push.
        assertEquals(0, Blackjack.play(cards(A, K), cards(A, Blackjack.QUEEN)));
        // a three-card 21 loses to the dealer's natural
        assertEquals(-250, Blackjack.play(cards(pip(7), pip(7), pip(7)), cards(A, Blackjack.JACK), '4'));
    }

    @Test
    public void theDrawIndexWrapsAfterTheLastCard() {
        table();
        // An even hand is dealt first, so the next-hand key below deals from the deck set up here.
        Blackjack.deal(Blackjack.EVEN, Blackjack.EVEN, '6');
        // one deck for both, drawn from index 50: the player gets cards 50 and 51, and the dealer
        // cards 0 and 1, not the slot 52 behind the 52 cards
        byte[] deck = Blackjack.deck(Blackjack.EVEN);
        deck[50] = (byte) T;
        deck[51] = (byte) pip(8);
        deck[52] = (byte) A;   // past the 52 cards
        deck[53] = 50;
        GameCanvas.decks[1] = deck;
        // Both hands now draw from decks[1].
        GameCanvas.dealerDeck = 1;
        Blackjack.next();
        // Four cards drawn from index 50 are 50 and 51, then wrap to 0 and 1, which leaves the
        // index at 2.
        assertEquals(2, GameCanvas.decks[1][53]);
    }
}
