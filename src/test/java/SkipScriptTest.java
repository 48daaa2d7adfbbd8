/*
 * Once a script is running, the left soft key runs its remaining steps at once and ends it. Its
 * move, marker and location change all take effect.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkipScriptTest {
    @Test
    public void leftSoftRunsTheRestAndEndsTheScript() {
        Game.newGame();
        Play.toScript();
        Game.leftSoft();
        assertEquals(0, GameCanvas.activeScript);
        assertEquals(0, GameCanvas.eventTimer);
        assertEquals("the move ran", 60, GameCanvas.objects[2].targetX);
        assertEquals("the marker ran", 0, GameCanvas.markerTarget[0]);
        assertEquals("the scene is closed", 0, GameCanvas.subState);
        assertEquals(0, GameCanvas.fadeColor);
        assertEquals("the location change ran", 8, GameCanvas.state);
        // After arriving, no script is active again.
        Game.arrive();
        assertEquals(0, GameCanvas.activeScript);
    }
}
