/*
 * Interrupts the MIDlet by hideNotify/showNotify and pauseApp/startApp at the sound question, the
 * main menu, a question asked from it and help, checking that each screen, its question and its
 * page come back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterruptTest {
    /**
     * Three frames follow each interruption, so the game loop runs again before the asserts.
     */
    private static void hideAndShow() {
        GloftLVNI.game.hideNotify();
        GloftLVNI.game.showNotify();
        Game.frames(3);
    }

    @Test
    public void theScreenShownBeforeComesBackAndADialogAsksAgain() {
        Game.start();
        Game.waitState(3);
        hideAndShow();
        assertEquals(3, GameCanvas.state);
        assertEquals(2, GameCanvas.previousState);
        assertEquals(101, GameCanvas.popupY);
        Game.leftSoft();
        Game.press('5');
        Game.waitState(6);

        GloftLVNI.instance.pauseApp();
        long frame = GameCanvas.frameTime;
        // While the app is paused for half a second, frameTime must not move: the game loop is
        // stopped.
        Game.sleep(500);
        assertEquals(frame, GameCanvas.frameTime);
        GloftLVNI.instance.startApp();
        Game.frames(3);
        assertEquals(6, GameCanvas.state);

        Game.choose(20);
        hideAndShow();
        Game.frames(6);
        assertEquals(3, GameCanvas.state);
        assertEquals(6, GameCanvas.previousState);
        assertEquals(102, GameCanvas.popupY);
        Game.leftSoftWhenReady();
        assertEquals(6, GameCanvas.state);

        Game.choose(21);
        Game.rightSoftWhenReady();
        hideAndShow();
        assertEquals(38, GameCanvas.state);
        assertEquals(109, GameCanvas.fadeColor);
    }
}
