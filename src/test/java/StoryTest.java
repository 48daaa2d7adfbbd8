import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The placeholder story played on from level 10 as a player plays it. Location 1
 * gives level 38 and the table, whose money goal (2000) gives 39; location 5 then gives 63 and the
 * table again, where breaking the bank gives 65; its script saves level 205 and shows the closing
 * text, and continuing the saved game ends the story, whose select wipes the save.
 */
public class StoryTest {
    /**
     * Hands for Blackjack.play; each play returns the amount shown by the asserts below.
     */
    private static final int[] NATURAL = Blackjack.cards(Blackjack.ACE, Blackjack.KING);
    private static final int[] NINETEEN = Blackjack.cards(Blackjack.TEN, Blackjack.pip(9));
    private static final int[] TWENTY = Blackjack.cards(Blackjack.TEN, Blackjack.QUEEN);

    @Test
    public void fromANewGameThroughBothGoalsOfTheTableToTheClosingTextAndTheEnd() {
        Game.newGame();
        InGame.toLevel6();
        InGame.openMap();
        InGame.travel(1);
        Game.arrive(); // location 5: level 9
        InGame.waitLevel(9);
        InGame.openMap();
        InGame.travel(1); // region 1 -> 2, location 9: level 10 and 250 money
        Game.arrive();
        InGame.waitLevel(10);

        // the table's first hand is dealt from the game's fixed decks, set up as a push
        Blackjack.rig(Blackjack.EVEN, Blackjack.EVEN);
        InGame.openMap();
        Game.press(-4); // region 2 -> 0
        Game.press(-5);
        Game.press(-2); // its second location, 1
        Game.press(-5);
        Game.arrive();
        assertEquals(1, GameCanvas.currentLocation);
        InGame.waitLevel(38);
        Blackjack.waitTable();
        // Location 1 gives 270 on arrival, and the table adds its purse of 1000.
        assertEquals("270 and the table's purse", 1270, GameCanvas.money[0]);
        assertEquals(500, Blackjack.play(NATURAL, NINETEEN));
        assertEquals(17, GameCanvas.state);
        assertEquals(38, GameCanvas.storyLevel);
        // Each natural at stake 500 wins 500. 1270 + 500 is 1770, below the goal; + 500 is 2270,
        // which passes 2000 and gives level 39.
        Blackjack.play(NATURAL, NINETEEN);
        assertEquals(2270, GameCanvas.money[0]);
        assertEquals(39, GameCanvas.storyLevel);
        Game.waitState(10);

        InGame.openMap();
        InGame.travel(1); // region 0 -> 1, location 5
        Game.arrive();
        InGame.waitLevel(63);
        Blackjack.waitTable();
        // Arrival at location 5 adds the purse again: 2270 + 1000.
        assertEquals(3270, GameCanvas.money[0]);
        assertEquals("the stake is 1000", 2000, Blackjack.play(NATURAL, TWENTY));
        // The house loses 2000 a hand: 3000, then 1000, then -1000. Below zero the bank is broken,
        // which gives 65.
        assertEquals(3000, GameCanvas.houseMoney);
        assertEquals(2000, Blackjack.play(NATURAL, TWENTY));
        assertEquals(63, GameCanvas.storyLevel);
        Blackjack.play(NATURAL, TWENTY);
        assertEquals(-1000, GameCanvas.houseMoney);
        assertEquals(65, GameCanvas.storyLevel);

        Game.waitState(18);
        assertEquals("the script is over", 0, GameCanvas.activeScript);
        // Byte 12 of the record is the level; 205 is stored as a signed byte.
        assertEquals((byte) 205, Game.savedRecord()[12]);
        Game.frames(5);
        Game.rightSoftWhenReady();
        Game.pressWhenReady('2');
        assertEquals("only 5 or fire leave", 18, GameCanvas.state);
        Game.pressWhenReady(-5);
        Game.waitMainMenu();

        // 15 is "continue"; the load puts back location 5.
        Game.choose(15);
        Game.waitPrompt();
        assertEquals(5, GameCanvas.currentLocation);
        Game.pressWhenReady('5');
        Game.waitState(15);
        Game.frames(3);
        assertEquals(GameCanvas.getString(0, 5), GameCanvas.rightText);
        Game.pressWhenReady('5');
        Game.waitMainMenu();
        // The end's select wipes the save: continue is hidden, the level byte is 0 and money bytes
        // 48 to 51 are zero.
        assertFalse(Relaunch.offered(15));
        byte[] record = Game.savedRecord();
        assertEquals(0, record[12]);
        assertEquals(0, record[48] | record[49] | record[50] | record[51]);
    }
}
