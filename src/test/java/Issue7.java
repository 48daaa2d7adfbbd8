/** Issue 7's ways into play, taken as a player takes them. */
final class Issue7 {
    private Issue7() {
    }

    /** Start, sound question (no), "press 5", new game (menu entry 16), confirm the character (right soft, yes). */
    static void toLoading() {
        Game.start();
        Game.waitState(3);
        Game.leftSoft();
        Game.waitState(5);
        Game.press('5');
        Game.waitState(6);
        Game.frames(3);
        Game.press(-5);
        Game.waitState(7);
        Game.waitUntil("the character page", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.stateStep > 1;
            }
        });
        Game.rightSoft();
        Game.waitState(3);
        Game.rightSoft();
        Game.waitState(8);
    }

    /** A new game up to play at location 0: script 3 loads it, then "press 5". */
    static void newGame() {
        toLoading();
        Game.waitUntil("the \"press 5\" prompt", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.stateStep == 15;
            }
        });
        Game.press('5');
        Game.waitState(10);
    }

    /**
     * From play at 0:58 on the clock: record 0 applies at once at 1:00, record 1 opens scene 1 a
     * minute later, and closing it starts script 5.
     */
    static void toScript() {
        GameCanvas.money[1] = 58;
        Game.waitUntil("the scene of record 1", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 3 && GameCanvas.selectedIndex == 1;
            }
        });
        Game.press('5');
        Game.waitUntil("script 5", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.sceneIndex == 5;
            }
        });
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void hold(int keyCode, String what, Game.Condition condition) {
        GloftLVNI.game.keyPressed(keyCode);
        Game.waitUntil(what, condition);
        GloftLVNI.game.keyReleased(keyCode);
        Game.frames(2);
    }

    /** Holds the key for n frames. */
    static void hold(int keyCode, int n) {
        GloftLVNI.game.keyPressed(keyCode);
        Game.frames(n);
        GloftLVNI.game.keyReleased(keyCode);
        Game.frames(2);
    }
}
