import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OutfitTest {
    @Test
    public void wardrobeItemSwapsToAnUnlockedPresetAndReturnsToPlay() {
        Game.newGame();
        Talk.talkTo2();
        Talk.toPlace();
        // Story level 5 comes from the story's own scripts; it is set here instead.
        GameCanvas.storyLevel = 5;
        Game.press(-5);
        Game.press(-2);
        Game.press(-5);
        Game.waitState(7);
        assertTrue(Actor.changingOutfit);
        Game.waitUntil("the outfit screen", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.stateStep > 1;
            }
        });
        // Sprite slot 2 shows the worn outfit: 7 before the change, 8 after it.
        assertEquals(7, Actor.player.spriteIds[2]);
        // Only preset 1 (unlocked by the talk) and the own outfit are in unlockedPresets.
        Game.press(-1);
        // Up moves to the next unlocked preset and puts it on at once.
        assertEquals(2, GameCanvas.wornPreset);
        assertEquals(8, Actor.player.spriteIds[2]);
        Game.rightSoft();
        Game.waitState(8);
        // Leaving the outfit screen raises level 5 to 6 and reloads the location; the new outfit
        // stays on.
        assertEquals(6, GameCanvas.storyLevel);
        Game.arrive();
        assertEquals(8, Actor.player.spriteIds[2]);
    }
}
