import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A game played, the MIDlet quit and started again, and "continue" brings the saved game
 * back. The restart is a fresh GloftLVNI in the same emulator (same memory record store), with the
 * game classes' static fields put back as a fresh JVM has them (Relaunch.restart).
 */
public class ContinueTest {
    @Test
    public void continueAfterARestartBringsBackTheSavedGame() {
        Relaunch.start();
        Game.soundOffToMenu();
        Game.toCreation();
        Game.pressWhenReady('5');
        Game.pressWhenReady('5');
        // The same keys as in the creation test: a changed part, on to the name, then J and B.
        Game.pressWhenReady(-2);
        for (int i = 0; i < 4; i++) {
            Game.pressWhenReady('5');
        }
        Game.pressWhenReady('5');
        Game.pressWhenReady('2');
        Game.pressWhenReady('2');
        // These frames let the typed letter commit before the name is confirmed.
        Game.frames(16);
        Game.rightSoftWhenReady();
        Game.rightSoftWhenReady();
        Game.waitState(3);
        Game.rightSoftWhenReady();
        Game.arrive();
        // The outfit and part are taken now, to compare with what continue brings back after the
        // restart.
        byte[] outfit = Arrays.copyOfRange(GameCanvas.outfitTable, 0, 10);
        int part = Actor.player.spriteIds[2];
        Game.frames(20);

        // played on: the hidden code takes the game to location 12 (level 67, money 300000); its
        // load saves the game
        Game.hiddenCode();
        Game.waitPrompt();
        int clock = GameCanvas.money[1];
        assertTrue(clock > 0);
        Game.pressWhenReady('5');
        Game.waitState(10);
        Game.frames(20);
        assertTrue("the clock has run on unsaved", GameCanvas.money[1] > clock);
        Relaunch.quitFromPlay();

        Relaunch.restart();
        Game.soundOffToMenu();
        // Menu entry 15 is continue, offered only when a save exists.
        assertTrue(Relaunch.offered(15));

        // with a save, "new game" asks first; no keeps it
        Game.choose(16);
        Game.waitState(3);
        assertEquals(103, GameCanvas.popupY);
        // Left soft answers no, which goes back to the menu with the save kept.
        Game.leftSoftWhenReady();
        Game.waitState(6);
        Game.frames(2);
        assertTrue(Relaunch.offered(15));

        Game.choose(15);
        Game.waitPrompt();
        assertEquals(12, GameCanvas.currentLocation);
        assertEquals(67, GameCanvas.storyLevel);
        assertEquals(300000, GameCanvas.money[0]);
        // The clock comes back as it was saved at load, not with the minutes played on after it.
        assertEquals(clock, GameCanvas.money[1]);
        assertEquals("JB", new String(GameCanvas.playerName, 0, 2));
        // The two letters are followed by a zero byte that ends the name.
        assertEquals(0, GameCanvas.playerName[2]);
        assertArrayEquals(outfit, Arrays.copyOfRange(GameCanvas.outfitTable, 0, 10));
        assertEquals(part, Actor.player.spriteIds[2]);
        Game.pressWhenReady('5');
        Game.waitState(10);
        assertNotNull(GameCanvas.placeRecords);
    }
}
