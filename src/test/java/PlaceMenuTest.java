/*
 * Opens the place menu in a new game with no money, where buying is refused with message 224, then
 * after talking to character 2 buys item 0 twice on one day: each buy takes the price, but only
 * the first raises statValues[0][1] by 10 and marks itemUsedToday.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlaceMenuTest {
    @Test
    public void buyingTakesThePriceAndAppliesTheItemOnceADayRefusalShowsItsMessage() {
        Game.newGame();
        Talk.toPlace();
        Game.press(-5);
        assertEquals(2, GameCanvas.subState);
        Game.press(-5);
        Talk.waitSubState(5);
        assertEquals(224, GameCanvas.messageTextId);
        assertEquals(0, GameCanvas.money[0]);
        Game.press(-5);
        assertEquals(0, GameCanvas.subState);

        Talk.talkTo2();
        Talk.walk(-3, Talk.AT_PLACE);
        Game.press(-5);
        assertEquals(2, GameCanvas.subState);
        int stat = GameCanvas.statValues[0][1];
        Game.press(-5);
        Talk.waitSubState(0);
        // The buy starts player action 2; the next buy waits until the action is back to 0.
        assertEquals(2, Actor.player.action);
        assertEquals(25, GameCanvas.money[0]);
        assertEquals(stat + 10, GameCanvas.statValues[0][1]);
        assertEquals(1, GameCanvas.itemUsedToday[0][0]);
        Game.waitUntil("the player free", new Game.Condition() {
            public boolean holds() {
                return Actor.player.action == 0;
            }
        });
        // Bought again the same day: the price again, the stat not.
        Game.press(-5);
        Game.press(-5);
        Talk.waitSubState(0);
        // The second buy takes 5 more, 25 to 20, while the stat stays where the first buy put it.
        assertEquals(20, GameCanvas.money[0]);
        assertEquals(stat + 10, GameCanvas.statValues[0][1]);
    }
}
