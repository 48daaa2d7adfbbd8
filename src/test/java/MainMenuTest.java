/*
 * Walks the main menu with Game.entry and choose: the cursor skips entries that are not offered,
 * and entries 19, 21 and 18 open their screens, where back restores the menu and its cursor.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void cursorSkipsWhatIsNotOfferedAndEntriesOpenTheirScreens() {
        Game.toMainMenu();
        assertEquals(16, Game.entry());
        // Up from the first offered entry wraps to the last, past the hidden "continue".
        Game.pressWhenReady(-1);
        assertEquals(21, Game.entry());
        Game.pressWhenReady(-2);
        assertEquals(16, Game.entry());
        // The 8 key moves down as -2 does; from 16 it lands on 18.
        Game.pressWhenReady('8');
        assertEquals(18, Game.entry());

        Game.choose(19);
        // Entry 19 opens state 13; back returns to the menu with the cursor still on 19.
        assertEquals(13, GameCanvas.state);
        Game.leftSoftWhenReady();
        assertEquals(6, GameCanvas.state);
        assertEquals(19, Game.entry());

        Game.choose(21);
        // Entry 21 is help (state 38); its page number in fadeColor steps 108, 109, 110 with right
        // soft and with 5 alike.
        assertEquals(38, GameCanvas.state);
        assertEquals(108, GameCanvas.fadeColor);
        Game.rightSoftWhenReady();
        assertEquals(109, GameCanvas.fadeColor);
        Game.pressWhenReady('5');
        assertEquals(110, GameCanvas.fadeColor);
        Game.leftSoftWhenReady();
        assertEquals(6, GameCanvas.state);
        assertEquals(0, GameCanvas.currentMenu);

        Game.choose(18);
        assertEquals(11, GameCanvas.currentMenu);
        assertEquals(28, Game.entry());
        // No progress to erase: the cursor stays on the sound entry.
        Game.pressWhenReady(-2);
        assertEquals(28, Game.entry());
        Game.leftSoftWhenReady();
        assertEquals(0, GameCanvas.currentMenu);
        assertEquals(18, Game.entry());
    }
}
