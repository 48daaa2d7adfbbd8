/*
 * Runs an event script from a new game and checks its steps in order. There is a wait before scene
 * 2 opens, and the script stays at section 1 until that scene is closed. Character 2 then walks to
 * 60,90, a cutscene fades and a marker goes on place 0. Play resumes in state 8, with the clock
 * unchanged and companion 3 in the actor list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventScriptTest {
    @Test
    public void scriptRunsToItsEndAndBringsItsCompanion() {
        Game.newGame();
        Play.toScript();
        final int clock = GameCanvas.money[1];
        long start = System.currentTimeMillis();
        Game.waitUntil("scene 2", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 3 && GameCanvas.currentScene == 2;
            }
        });
        // The bound is half of the script's 3 s wait.
        assertTrue("the scene waited for the 3 s wait", System.currentTimeMillis() - start > 1500);
        Game.frames(10);
        assertEquals("the script waits for the scene", 1, GameCanvas.scriptSection);
        Game.press('5');
        Game.waitUntil("character 2 at 60,90", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.objects[2].posX[0] == 60 && GameCanvas.objects[2].posY[0] == 90;
            }
        });
        Game.waitUntil("the cutscene", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.fadeColor == 2;
            }
        });
        assertEquals("the marker on place 0", 0, GameCanvas.markerTarget[0]);
        Game.waitState(8);
        assertEquals(0, GameCanvas.activeScript);
        assertEquals(0, GameCanvas.fadeColor);
        assertEquals("the clock stood still", clock, GameCanvas.money[1]);
        Game.arrive();
        boolean companion = false;
        // Walks the linked actor list through next, looking for actorId 3.
        for (Actor a = GameCanvas.actorList; a != null; a = a.next) {
            companion |= a.actorId == 3;
        }
        assertTrue("companion 3 came along", companion);
        assertEquals(0, GameCanvas.companionCount);
        assertEquals("the marker over place 0", 48, Actor.marker.posX[0]);
        assertEquals(60, Actor.marker.posY[0]);
    }
}
