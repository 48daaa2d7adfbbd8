/*
 * Plays character 13's offer three times in one game: refused before talking to character 2, then
 * accepted, then declined, with subState 6 while the offer shows and 5 for its message.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OfferTest {
    @Test
    public void offerRefusedWithoutMoneyThenAcceptedThenDeclined() {
        Game.newGame();
        Talk.walk(-3, Talk.near(13));
        Game.press(-5);
        Talk.waitSubState(5);
        assertEquals(226, GameCanvas.messageTextId);
        // Select closes the refusal message.
        Game.press(-5);

        Talk.talkTo2();
        Talk.walk(-3, Talk.near(13));
        Game.press(-5);
        assertEquals(6, GameCanvas.subState);
        // Selects pass through the offer, and only the third select accepts it, with message 230.
        Game.press(-5);
        assertEquals(6, GameCanvas.subState);
        Game.press(-5);
        assertEquals(5, GameCanvas.subState);
        assertEquals(230, GameCanvas.messageTextId);
        assertEquals(25, GameCanvas.money[0]);
        assertEquals(3, GameCanvas.statValues[0][9]);
        Game.press(-5);

        Game.press(-5);
        assertEquals(6, GameCanvas.subState);
        // Left soft while the offer shows changes no subState; the next select then gives the
        // declining message 229, with the money unchanged.
        Game.leftSoft();
        assertEquals(6, GameCanvas.subState);
        Game.press(-5);
        assertEquals(5, GameCanvas.subState);
        assertEquals(229, GameCanvas.messageTextId);
        assertEquals(25, GameCanvas.money[0]);
        assertEquals(2, GameCanvas.statValues[0][9]);
    }
}
