/*
 * Checks that a new game's first location loads its scenery, a world 256 wide, character 2, the
 * HUD and sprite 116 before play, and that only the 5 key starts play, with the player at 60, 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadLocationTest {
    @Test
    public void newGameLoadsLocationZeroThenPressFiveStartsPlay() {
        Game.toFirstLocation();
        assertEquals(0, GameCanvas.currentLocation);
        assertNotNull("the scenery", Actor.scenery);
        assertEquals("the world is two screens wide", 256, GameCanvas.rectangles[0][2]);
        // objects[2] is character 2, which is later looked for by identity in the actor list.
        assertNotNull("the placed character", GameCanvas.objects[2]);
        assertNotNull("the HUD", GameCanvas.interfaceEntity);
        assertNotNull("sprite 116 for boxes and the marker", GameCanvas.sprites[116]);
        Game.press(-5);
        assertEquals("only 5 leaves the prompt", 8, GameCanvas.state);
        Game.press('5');
        Game.waitState(10);
        Game.frames(5);
        assertEquals(10, GameCanvas.state);
        assertEquals(0, GameCanvas.subState);
        assertEquals(60, Actor.player.posX[0]);
        assertEquals(100, Actor.player.posY[0]);
        boolean listed = false;
        // Follows next until null; listed turns true if any entry is that same object.
        for (Actor a = GameCanvas.actorList; a != null; a = a.next) {
            listed |= a == GameCanvas.objects[2];
        }
        assertTrue("character 2 is in the actor list", listed);
    }
}
