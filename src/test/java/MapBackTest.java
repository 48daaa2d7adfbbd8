import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Back closes the location list, then leaves the map for the departure location. */
public class MapBackTest {
    @Test
    public void backReturnsToTheDepartureLocation() {
        Game.newGame();
        InGame.toLevel6();
        InGame.openMap();
        // Right browses region 1; while browsing, its first location (5) is put in
        // currentLocation.
        Game.press(-4);
        Game.press(-5);
        assertEquals(1, GameCanvas.subState);
        Game.leftSoft();
        assertEquals(11, GameCanvas.state);
        assertEquals(0, GameCanvas.subState);
        assertEquals(5, GameCanvas.currentLocation); // still browsing region 1

        // The second back leaves the map and reloads the departure location, 0.
        Game.leftSoft();
        Game.waitState(8);
        assertEquals(0, GameCanvas.currentLocation);
        Game.arrive();
        assertEquals(0, GameCanvas.currentLocation);
    }
}
