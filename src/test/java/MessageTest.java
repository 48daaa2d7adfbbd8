/*
 * Holds up until the player is at y 64 or less, opens the place menu with select and buys item 0
 * with no money, checking that refusal message 224 stays until 5 closes it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageTest {
    @Test
    public void refusalMessageShowsAndFiveClosesIt() {
        Game.newGame();
        Play.hold(-1, "the place below the house", new Game.Condition() {
            public boolean holds() {
                return Actor.player.posY[0] <= 64;
            }
        });
        Game.press(-5);
        assertEquals("the place menu", 2, GameCanvas.subState);
        // Item 0 costs 5 and a new game has no money.
        Game.press('5');
        Game.waitUntil("the message", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 5;
            }
        });
        assertEquals(224, GameCanvas.messageTextId);
        // Five frames show that the message does not close by itself.
        Game.frames(5);
        assertEquals(5, GameCanvas.subState);
        Game.press('5');
        assertEquals(0, GameCanvas.subState);
    }
}
