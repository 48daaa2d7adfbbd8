/*
 * Checks how story branch records take effect once the clock in money[1] is set to 58: record 0
 * unlocks a location at once with no scene, while record 1 opens a scene with a portrait and
 * applies its level, money and script only when that scene is closed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BranchTest {
    @Test
    public void recordsApplyAtOnceOrOpenTheirSceneAndApplyOnClose() {
        Game.newGame();
        // money[1] is the game clock in minutes, as ClockTest reads it.
        GameCanvas.money[1] = 58;
        Game.waitUntil("record 0", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.storyLevel == 1;
            }
        });
        assertEquals("record 0 unlocks location 1 at once", 2, GameCanvas.unlockedLocations);
        assertEquals("record 0 has no scene", 0, GameCanvas.subState);
        Game.waitUntil("the scene of record 1", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 3;
            }
        });
        assertEquals(1, GameCanvas.currentScene);
        assertEquals("the portrait", 2, GameCanvas.speakerId);
        assertEquals("no effect before the scene closes", 1, GameCanvas.storyLevel);
        assertEquals(0, GameCanvas.money[0]);
        // The checks below run with no wait, so the scene's effects are in place once this press
        // returns.
        Game.press('5');
        assertEquals(0, GameCanvas.subState);
        assertEquals(6, GameCanvas.storyLevel);
        assertEquals(20, GameCanvas.money[0]);
        assertEquals("script 5 started", 5, GameCanvas.activeScript);
    }
}
