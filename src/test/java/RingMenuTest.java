/*
 * After the first talk to character 2 earns 30 money, fire (-5) opens ring menu 2. Turning it left
 * wraps the cursor from 0 to 6, fire there opens menu 9, and the left soft key closes that back to
 * the ring. Row 1 of menu 9 is paid for once and refused the second time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingMenuTest {
    @Test
    public void ringTurnsOpensSubmenuAndTheChoiceIsPaid() {
        Game.newGame();
        Talk.talkTo2();
        Game.press(-5);
        assertEquals(1, GameCanvas.subState);
        assertEquals(2, GameCanvas.currentMenu);
        assertEquals(0, GameCanvas.menuHeaders[2][1]);
        Game.press(-3);
        assertEquals(6, GameCanvas.menuHeaders[2][1]);
        Game.press(-5);
        Talk.waitMenu(9);
        Game.leftSoft();
        assertEquals(2, GameCanvas.currentMenu);
        assertEquals(1, GameCanvas.subState);
        Game.press(-5);
        Talk.waitMenu(9);
        Game.press(-2);
        assertEquals(1, GameCanvas.menuHeaders[9][1]);
        Game.press(-5);
        Talk.waitSubState(0);
        // The choice starts the player's action 3 while the target stays at 0, so the payment
        // waits for that action to end.
        assertEquals(3, Actor.player.action);
        assertEquals(0, Actor.target.action);
        // Actor acts on the chosen row when its action ends: row 1 of menu 9 costs 20.
        Game.waitUntil("the choice acted on", new Game.Condition() {
            public boolean holds() {
                return Actor.player.action == 0;
            }
        });
        // 30 from the talk minus the row's 20 leaves 10.
        assertEquals(10, GameCanvas.money[0]);
        Game.press(-5);
        Game.press(-5);
        Talk.waitMenu(9);
        Game.press(-5);
        // The cursor of menu 9 is not moved, so fire picks row 1 again. With 10 money against a
        // cost of 20, subState 5 shows message 224 and nothing is taken.
        Talk.waitSubState(5);
        assertEquals(224, GameCanvas.messageTextId);
        assertEquals(10, GameCanvas.money[0]);
    }
}
