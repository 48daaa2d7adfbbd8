import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Choose a region and a location; the trip's minutes go on the clock and the location loads. */
public class MapTravelTest {
    @Test
    public void chooseRegionAndLocationArriveWithTheClockAdvanced() {
        Game.newGame();
        InGame.toLevel6();
        InGame.openMap();
        Game.press(-4);
        assertEquals(5, GameCanvas.currentLocation); // region 1's first location
        Game.press(-5);
        assertEquals(1, GameCanvas.subState);
        assertEquals(1, GameCanvas.menuHeaders[1][0]); // its one unlocked location
        // Listed entries are 33 + location id: 38 for location 5.
        assertEquals(33 + 5, GameCanvas.menuItems[1][0]);

        int clock = GameCanvas.money[1];
        Game.press(-5);
        Game.waitState(8);
        // money[1] is the clock in minutes. The trip from region 0 to 1 adds travelTable[0 * 3 +
        // 1].
        assertEquals(clock + GameCanvas.travelTable[0 * 3 + 1], GameCanvas.money[1]);
        Game.arrive();
        assertEquals(5, GameCanvas.currentLocation);
        assertEquals(0, GameCanvas.subState);
    }
}
