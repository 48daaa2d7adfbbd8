/*
 * Answers the start-up sound question (state 3) with the right soft key. Sound is enabled and clip
 * 0 plays through the intro (state 39). In state 5 key 5 opens the main menu, with the music still
 * playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartWithSoundTest {
    @Test
    public void yesPlaysTheIntroWithMusicThenAKeyOpensTheMainMenu() {
        Game.start();
        Game.waitState(3);
        Game.rightSoft();
        Game.waitState(39);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.currentSound);
        assertSame(GameCanvas.audioClips[0], GameCanvas.currentClip);
        Game.waitState(5);
        Game.press('5');
        Game.waitState(6);
        Game.frames(3);
        assertEquals(0, GameCanvas.currentMenu);
        // No save yet: "continue" (15) is not offered and the cursor starts on "new game".
        assertEquals(16, Game.entry());
        assertEquals(0, GameCanvas.currentSound);
    }
}
