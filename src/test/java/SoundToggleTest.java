import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundToggleTest {
    @Test
    public void theSoundEntryPlaysAndStopsTheTitleMusic() {
        MainMenuSteps.toMainMenu();
        MainMenuSteps.choose(18);
        MainMenuSteps.choose(28);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.currentSound);
        assertSame(GameCanvas.audioClips[0], GameCanvas.currentClip);
        MainMenuSteps.choose(28);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(-1, GameCanvas.currentSound);
    }
}
