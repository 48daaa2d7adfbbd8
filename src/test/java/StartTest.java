import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenLoadingThenSoundQuestion() {
        Game.start();
        assertEquals(1, GameCanvas.state);
        Game.waitState(4);
        Game.waitState(3);
        assertEquals(2, GameCanvas.previousState);
        assertEquals(101, GameCanvas.popupY);
    }
}
