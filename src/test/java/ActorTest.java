import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An actor built from a data block (Actor.java's layout) joins play at location 0. */
public class ActorTest {
    /** A character (kind 3) at x,y, speed 2, with one waypoint (x/2, y/2) after its home point. */
    private static byte[] character(int x, int y, int wayX, int wayY) {
        // The block is 47 bytes; x and y each go into one byte, so test positions stay below 256.
        byte[] b = new byte[47];
        b[0] = 3;
        b[1] = 2;
        b[2] = (byte) 255;
        b[5] = 5;
        b[7] = (byte) x;
        b[9] = (byte) y;
        for (int i = 0; i < 7; i++) {
            b[12 + 3 * i] = 6;
        }
        b[43] = 1;
        // Waypoints are stored halved: the waypoint 48,10 is written as 24,5.
        b[44] = (byte) (wayX / 2);
        b[45] = (byte) (wayY / 2);
        // Read back as actorId, which is asserted to be 20 below.
        b[46] = 20;
        return b;
    }

    private static boolean listed(Actor actor) {
        for (Actor a = GameCanvas.actorList; a != null; a = a.next) {
            if (a == actor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void builtActorIsListedWalksToItsTargetAndStopsAtTheScenery() {
        Game.newGame();
        final Actor actor = new Actor(character(100, 70, 48, 10));
        assertTrue(listed(actor));
        assertEquals(20, actor.actorId);

        actor.targetX = 48;
        actor.targetY = 76;
        Game.waitUntil("the actor at its target", new Game.Condition() {
            public boolean holds() {
                return actor.posX[0] == 48 && actor.posY[0] == 76;
            }
        });

        // Its route, from a home point set there as script op 14 does, goes up through the house,
        // whose cells block walking from y 47 up.
        actor.waypointX[0] = 48;
        actor.waypointY[0] = 76;
        actor.setAction(1);
        // 30 frames are more than the walk up from y 76 needs, so a stop at y 48 comes from the
        // blocked cells, not from time running out.
        Game.frames(30);
        assertEquals(48, actor.posX[0]);
        assertEquals(48, actor.posY[0]);
        assertEquals(2, Actor.scenery.hitTest(48, 47));
    }
}
