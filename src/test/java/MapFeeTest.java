import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Location 0's fee (from level 9): refused when the money is short, taken once a day. */
public class MapFeeTest {
    @Test
    public void feeRefusedWhenShortThenTakenOnceADay() {
        Game.newGame();
        InGame.toLevel6();
        InGame.openMap();
        InGame.travel(1);
        Game.arrive(); // location 5: the story gives level 9
        InGame.waitLevel(9);
        assertEquals(20, GameCanvas.money[0]); // the story's scene gave 20

        InGame.openMap();
        InGame.travel(2); // region 1 -> 2 -> 0 (wraps), location 0: refused with 1:224 for 15 frames
        // The refusal ends by itself; subState 0 is the map again, with money and location
        // unchanged.
        Game.waitUntil("the refusal's end", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 0;
            }
        });
        assertEquals(11, GameCanvas.state);
        assertEquals(224, GameCanvas.messageTextId);
        assertEquals(0, GameCanvas.currentLocation);
        assertEquals(20, GameCanvas.money[0]);

        InGame.travel(2); // region 0 -> 1 -> 2, location 9: the story gives 250 and level 10
        Game.arrive();
        InGame.waitLevel(10);
        assertEquals(270, GameCanvas.money[0]);

        InGame.openMap();
        InGame.travel(1); // region 2 -> 0, location 0
        Game.arrive();
        assertEquals(0, GameCanvas.currentLocation);
        // The fee is 200: 270 - 200 = 70.
        assertEquals(70, GameCanvas.money[0]);

        InGame.openMap();
        InGame.travel(1);
        Game.arrive(); // location 5
        InGame.openMap();
        InGame.travel(2); // back to location 0 the same day: no fee, though 70 is short of it
        Game.arrive();
        assertEquals(0, GameCanvas.currentLocation);
        assertEquals(70, GameCanvas.money[0]);
    }
}
