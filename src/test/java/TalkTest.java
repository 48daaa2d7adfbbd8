import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {
    @Test
    public void selectNearCharacterRunsItsDialogThenItsEffectsOnce() {
        Game.newGame();
        Talk.walk(-4, Talk.near(2));
        // The dialog's line names the player (code 182), a name with a letter above 127 (Cyrillic).
        GameCanvas.getBytes(2, 1)[2] = (byte) 182;
        // 0xC6 is -58 as a Java byte.
        GameCanvas.playerName = new byte[] {(byte) 0xC6, 'A'};
        Game.press(-5);
        assertEquals(3, GameCanvas.subState);
        assertEquals(1, GameCanvas.currentScene);
        assertEquals(2, GameCanvas.speakerId);
        assertEquals(0, GameCanvas.money[0]);
        Game.press(-5);
        assertEquals(0, GameCanvas.subState);
        // The branch's effects apply when the dialog closes: the money stays 0 until the second
        // fire.
        assertEquals(30, GameCanvas.money[0]);
        assertTrue((GameCanvas.unlockedPresets & 2) != 0);
        // The branch asks for its bit clear, so the next select finds no branch: the ring menu.
        Game.press(-5);
        assertEquals(1, GameCanvas.subState);
        // The money is still 30: the effects were paid once.
        assertEquals(30, GameCanvas.money[0]);
    }
}
