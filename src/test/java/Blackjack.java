/**
 * Helpers of the blackjack tests: from start to the table as a player goes there (a
 * branch record at levels 38-63 starts the event script whose op 27 opens state 17), and hands set up
 * through the game's own fixed decks: decks[1] for the player and decks[2] for the dealer, chosen
 * by playerDeck and dealerDeck, each with its draw index in the last byte.
 */
final class Blackjack {
    /** Card numbers: the rank is card % 13, rank 0 an ace, ranks 9-12 worth ten. */
    static final int ACE = 0;
    static final int TEN = 9;
    static final int JACK = 10;
    static final int QUEEN = 11;
    static final int KING = 12;

    /** 18 against 18: a push once the player stands, so it moves no money. */
    static final int[] EVEN = {TEN, pip(8)};

    private Blackjack() {
    }

    /** The card of value 2 to 9. */
    static int pip(int value) {
        // Card numbers follow the rank, and the ace is 0, so value 2 is card 1 and value 9 is card
        // 8.
        return value - 1;
    }

    static int[] cards(int... cards) {
        return cards;
    }

    /** A new game in play at location 0, at the level where the table opens. */
    static void toPlay() {
        Game.newGame();
        // Stands in for the story's progress: the table opens at levels 38-63.
        GameCanvas.storyLevel = 38;
    }

    /** Waits in play until the table is set up; its first hand is dealt on the next frame. */
    static void waitTable() {
        Game.waitUntil("the table set up", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.state == 17 && GameCanvas.stateStep == 3;
            }
        });
    }

    /** To the table with a first hand that pushes. */
    static void toTable() {
        toPlay();
        // The decks must be rigged before this wait, because the first hand is dealt on the frame
        // after the table is set up.
        rig(EVEN, EVEN);
        waitTable();
    }

    /** A result is on screen when the right soft key reads 0:5 ("next hand"); keys are taken. */
    static void waitResult() {
        Game.waitUntil("a result at the table", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.state == 17 && GameCanvas.rightLabelId == 5 && GameCanvas.inputDelay == 0;
            }
        });
    }

    static void rig(int[] player, int[] dealer) {
        GameCanvas.decks[1] = deck(player);
        GameCanvas.decks[2] = deck(dealer);
        // Both choices are set each time, since a test may have pointed the dealer at the player's
        // deck.
        GameCanvas.playerDeck = 1;
        GameCanvas.dealerDeck = 2;
    }

    static byte[] deck(int[] cards) {
        // 54 bytes: 52 card slots, byte 52 past them, and the draw index in byte 53, left at 0 so
        // drawing starts at the first card.
        byte[] deck = new byte[54];
        for (int i = 0; i < cards.length; i++) {
            deck[i] = (byte) cards[i];
        }
        return deck;
    }

    /**
     * From a hand in play or a result: stands if needed, then deals the given cards (the player's
     * first two, then his hits; the dealer's first two, then his draws) with the next-hand key,
     * presses the keys and waits for the result.
     */
    static void deal(int[] player, int[] dealer, int... keys) {
        // A hand still in play is stood first, so a new deal always starts from a result.
        if (GameCanvas.rightLabelId != 5) {
            Game.press('6');
            waitResult();
        }
        rig(player, dealer);
        next();
        for (int i = 0; i < keys.length; i++) {
            Game.press(keys[i]);
        }
        waitResult();
    }

    /**
     * A quick tap of 5 at a result: settles the hand and deals the next. The key is let go as soon
     * as the hand is settled, because the table leaves it held and a natural dealt next would be
     * settled by it, unseen, before a longer press ends.
     */
    static void next() {
        GloftLVNI.game.keyPressed('5');
        long end = System.currentTimeMillis() + 60000L;
        // The result screen goes away once the hand is settled; leaving state 17 also ends the
        // wait.
        while (GameCanvas.rightLabelId == 5 && GameCanvas.state == 17) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the next hand");
            }
            Game.sleep(1);
        }
        GloftLVNI.game.keyReleased('5');
        Game.frames(2);
    }

    /** Deals as deal(), then settles with the next-hand key; returns the change of the money. */
    static int play(int[] player, int[] dealer, int... keys) {
        deal(player, dealer, keys);
        // Money is read at the result, before the next-hand key settles the stake.
        int before = GameCanvas.money[0];
        // The hand dealt after this one is even, so it moves nothing if something settles it.
        rig(EVEN, EVEN);
        next();
        return GameCanvas.money[0] - before;
    }
}
