/*
 * From the main menu, entry 18 leads to entry 28, which toggles sound. Switching it on makes clip
 * 0 the current clip, and switching it off sets currentSound to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundToggleTest {
    @Test
    public void theSoundEntryPlaysAndStopsTheTitleMusic() {
        Game.toMainMenu();
        Game.choose(18);
        Game.choose(28);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.currentSound);
        assertSame(GameCanvas.audioClips[0], GameCanvas.currentClip);
        Game.choose(28);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(-1, GameCanvas.currentSound);
    }
}
