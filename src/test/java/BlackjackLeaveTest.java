import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Back at a result settles the hand and returns to play, where the script ends. */
public class BlackjackLeaveTest {
    @Test
    public void backReturnsToPlay() {
        Blackjack.toTable();
        // 16 against 18: a loss
        Blackjack.deal(Blackjack.cards(Blackjack.TEN, Blackjack.pip(6)), Blackjack.cards(Blackjack.TEN, Blackjack.pip(8)), '6');
        Game.leftSoft();
        Game.waitState(10);
        // Leaving at a result settles the lost hand, as the next-hand key would.
        assertEquals(750, GameCanvas.money[0]);
        assertEquals(0, Actor.player.action);
        Game.waitUntil("the table's script to end", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.activeScript == 0;
            }
        });
        // play goes on (the clock runs), and the table opens once a game
        final int minute = GameCanvas.money[1];
        Game.waitUntil("three game minutes", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.money[1] >= minute + 3;
            }
        });
        assertEquals(10, GameCanvas.state);
        assertEquals(0, GameCanvas.activeScript);
    }
}
