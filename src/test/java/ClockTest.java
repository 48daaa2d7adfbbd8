/*
 * Checks that the clock in money[1] runs in game minutes during play, and that rolling into day 2
 * clears the day's item-use and fee flags and applies the hourly drift to the stats.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClockTest {
    @Test
    public void clockRunsAMinuteASecondAndANewDayResetsTheDaysFlags() {
        Game.newGame();
        final int start = GameCanvas.money[1];
        Game.waitUntil("two game minutes", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.money[1] >= start + 2;
            }
        });
        // An item used today and both fees paid; the clock at 23:58 of day 1.
        GameCanvas.itemUsedToday[0][0] = 1;
        GameCanvas.feePaid[0] = 1;
        GameCanvas.feePaid[1] = 1;
        // 1438 minutes is 23:58 of day 1 (23 × 60 + 58), and 1440 = 24 × 60 is two game minutes
        // later.
        GameCanvas.money[1] = 1438;
        Game.waitUntil("day 2", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.dayNumber == 2;
            }
        });
        // The new day does not wrap the clock back to 0; it keeps counting from 1440.
        assertEquals(1440, GameCanvas.money[1]);
        assertEquals(0, GameCanvas.itemUsedToday[0][0]);
        assertEquals(0, GameCanvas.feePaid[0]);
        assertEquals(0, GameCanvas.feePaid[1]);
        assertEquals("hourly drift of stat 0", 5, GameCanvas.statValues[0][0]);
        assertEquals("hourly drift of stat 1", 30, GameCanvas.statValues[0][1]);
    }
}
