/*
 * Walks right until character 2 is near, then left until there is no target, checking that bit
 * 0x10000 of dirtyFlags is set while the name plate shows and cleared afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NamePlateTest {
    @Test
    public void nearCharacterShowsItsNamePlateThenTheScrollingLine() {
        Game.newGame();
        assertNull(Actor.target);
        Talk.walk(-4, Talk.near(2));
        assertTrue((GameCanvas.dirtyFlags & 0x10000) != 0);
        // The plain name shows first; once the HUD's timer runs out the line 1:173 scrolls.
        Game.waitUntil("the scrolling line", new Game.Condition() {
            public boolean holds() {
                // A nameScroll above 0 marks the scrolling line.
                return GameCanvas.interfaceEntity.nameScroll > 0;
            }
        });
        // Walking left takes the player out of the character's reach.
        Talk.walk(-3, new Game.Condition() {
            public boolean holds() {
                return Actor.target == null;
            }
        });
        assertEquals(0, GameCanvas.dirtyFlags & 0x10000);
    }
}
