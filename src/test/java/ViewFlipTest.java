/*
 * Walking right from the start moves the view rectangle's x from 0 to 128, with the buffer
 * rectangle following. Further walking stops at the world's right limit with the view unchanged.
 * Walking back left returns the view to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ViewFlipTest {
    @Test
    public void viewFlipsAtTheEdgeAndStopsAtTheWorldLimit() {
        Game.newGame();
        assertEquals(0, GameCanvas.rectangles[1][0]);
        Play.hold(-4, "the view on the right screen", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.rectangles[1][0] == 128;
            }
        });
        assertEquals(256, GameCanvas.rectangles[1][2]);
        assertEquals("the buffer follows the view", 128, GameCanvas.rectangles[2][0]);
        // Right after the flip he stands just past x 128, the new view's left edge.
        assertTrue("he enters at the left edge", Actor.player.posX[0] >= 138 && Actor.player.posX[0] < 150);
        // 70 frames walk 140 px: into the world's right limit, with no third screen.
        Play.hold(-4, 70);
        // He stops 2 px short of 256, the view rectangle's third value.
        assertEquals(254, Actor.player.posX[0]);
        assertEquals(128, GameCanvas.rectangles[1][0]);
        Play.hold(-3, "the view back on the left screen", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.rectangles[1][0] == 0;
            }
        });
        assertEquals(0, GameCanvas.rectangles[3][0]);
        // Back on the left screen he stands just inside x 128, where the flip happened.
        assertTrue("he enters at the right edge", Actor.player.posX[0] <= 115 && Actor.player.posX[0] > 100);
    }
}
