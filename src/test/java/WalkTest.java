/*
 * Holding 4 walks the player left from x 60 with y left at 100. Holding up stops him at y 48 under
 * the house with x unchanged, and holding 8 walks him back down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void playerWalksWithArrowsAndDigitsAndTheHouseStopsHim() {
        Game.newGame();
        Play.hold('4', 5);
        int x = Actor.player.posX[0];
        assertTrue("4 walks left", x < 60 && x > 40);
        assertEquals(100, Actor.player.posY[0]);
        // The house fills the grid cells 32..63 x 32..47; 40 frames would walk 80 px up.
        Play.hold(-1, 40);
        assertEquals("the house's bottom edge stops him", 48, Actor.player.posY[0]);
        assertEquals(x, Actor.player.posX[0]);
        Play.hold('8', 5);
        assertTrue("8 walks down", Actor.player.posY[0] > 48);
    }
}
