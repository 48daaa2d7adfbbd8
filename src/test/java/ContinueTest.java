import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Issue 12: a game played, the MIDlet quit and started again, and "continue" brings the saved game
 * back. The restart is a fresh GloftLVNI in the same emulator (same memory record store), with the
 * game classes' static fields put back as a fresh JVM has them (NewGame.restart).
 */
public class ContinueTest {
    @Test
    public void continueAfterARestartBringsBackTheSavedGame() {
        NewGame.start();
        NewGame.toMainMenu();
        NewGame.choose(16);
        NewGame.creationReady();
        NewGame.press('5');
        NewGame.press('5');
        NewGame.press(-2);
        for (int i = 0; i < 4; i++) {
            NewGame.press('5');
        }
        NewGame.press('5');
        NewGame.press('2');
        NewGame.press('2');
        Game.frames(16);
        NewGame.rightSoft();
        NewGame.rightSoft();
        Game.waitState(3);
        NewGame.rightSoft();
        NewGame.intoLocation();
        byte[] outfit = Arrays.copyOfRange(GameCanvas.itemPrices, 0, 10);
        int part = Actor.player.spriteIds[2];
        Game.frames(20);

        // played on: the hidden code takes the game to location 12 (level 67, money 300000); its
        // load saves the game
        NewGame.hiddenCode();
        NewGame.locationLoaded();
        int clock = GameCanvas.money[1];
        assertTrue(clock > 0);
        NewGame.press('5');
        Game.waitState(10);
        Game.frames(20);
        assertTrue("the clock has run on unsaved", GameCanvas.money[1] > clock);
        NewGame.quitFromPlay();

        NewGame.restart();
        NewGame.toMainMenu();
        assertTrue(NewGame.offered(15));

        // with a save, "new game" asks first; no keeps it
        NewGame.choose(16);
        Game.waitState(3);
        assertEquals(103, GameCanvas.popupY);
        NewGame.leftSoft();
        Game.waitState(6);
        Game.frames(2);
        assertTrue(NewGame.offered(15));

        NewGame.choose(15);
        NewGame.locationLoaded();
        assertEquals(12, GameCanvas.moveX);
        assertEquals(67, GameCanvas.eventId);
        assertEquals(300000, GameCanvas.money[0]);
        assertEquals(clock, GameCanvas.money[1]);
        assertEquals("JB", new String(GameCanvas.messageData, 0, 2));
        assertEquals(0, GameCanvas.messageData[2]);
        assertArrayEquals(outfit, Arrays.copyOfRange(GameCanvas.itemPrices, 0, 10));
        assertEquals(part, Actor.player.spriteIds[2]);
        NewGame.press('5');
        Game.waitState(10);
        assertNotNull(GameCanvas.animTimings);
    }
}
