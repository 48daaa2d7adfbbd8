import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EraseProgressTest {
    /**
     * From the main menu to a saved game past level 8, the way a player gets one at once: the hidden
     * sequence (location 12 at level 67, saved as it loads), play, then back to the title through
     * the in-game menu.
     */
    private static void makeProgress() {
        Game.hiddenCode();
        Game.arrive();
        Game.openMenu();
        Game.choose(124);
        // Leaving to the title asks first; right soft answers yes.
        Game.waitState(3);
        Game.rightSoftWhenReady();
        Game.waitState(6);
        Game.frames(3);
    }

    @Test
    public void eraseAskedFirstKeepsTheGameOnNoAndWipesItOnYes() {
        Game.toMainMenu();
        makeProgress();
        // With a save the menu opens on continue (15); once the save is erased it opens on 28.
        assertEquals(15, Game.entry());
        Game.choose(18);
        Game.choose(31);
        assertEquals(3, GameCanvas.state);
        assertEquals(103, GameCanvas.popupY);
        Game.leftSoftWhenReady();
        assertEquals(6, GameCanvas.state);
        assertEquals(67, GameCanvas.storyLevel);
        assertEquals(300000, GameCanvas.money[0]);
        // Byte 12 of the saved record follows the level: 67 while kept, 0 after erasing.
        assertEquals(67, Game.savedRecord()[12]);

        // After answering no, the menu may not be submenu 11, so it is entered again only if
        // needed.
        if (GameCanvas.currentMenu != 11) {
            Game.choose(18);
        }
        Game.choose(31);
        assertEquals(3, GameCanvas.state);
        Game.rightSoftWhenReady();
        assertEquals(6, GameCanvas.state);
        assertEquals(0, GameCanvas.storyLevel);
        assertEquals(0, GameCanvas.money[0]);
        assertEquals(0, Game.savedRecord()[12]);
        // Nothing left to erase or continue.
        Game.pressWhenReady(-2);
        assertEquals(28, Game.entry());
        assertEquals(0, GameCanvas.menuHeaders[0][3] & 1);
    }
}
