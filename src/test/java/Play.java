/** Steps in play: the story's first script reached from the clock, and keys held. */
final class Play {
    private Play() {
    }

    /**
     * From play at 0:58 on the clock: record 0 applies at once at 1:00, record 1 opens scene 1 a
     * minute later, and closing it starts script 5.
     */
    static void toScript() {
        // money[1] is the clock in minutes: 58 is 0:58, two minutes before record 0 applies.
        GameCanvas.money[1] = 58;
        Game.waitUntil("the scene of record 1", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 3 && GameCanvas.currentScene == 1;
            }
        });
        // 5 closes scene 1, which starts script 5.
        Game.press('5');
        Game.waitUntil("script 5", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.activeScript == 5;
            }
        });
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void hold(int keyCode, String what, Game.Condition condition) {
        // Unlike Game.press, the key stays down across frames until the condition holds.
        GloftLVNI.game.keyPressed(keyCode);
        Game.waitUntil(what, condition);
        GloftLVNI.game.keyReleased(keyCode);
        Game.frames(2);
    }

    /** Holds the key for n frames. */
    static void hold(int keyCode, int n) {
        // The key stays down for exactly n frames, then two frames pass after the release.
        GloftLVNI.game.keyPressed(keyCode);
        Game.frames(n);
        GloftLVNI.game.keyReleased(keyCode);
        Game.frames(2);
    }
}
