/**
 * Steps at location 0 of a new game (Game.newGame), where the player starts at 60,100,
 * character 2 stands at 90,80, character 13 at 20,110 and the place (two items) at 48,60.
 */
final class Talk {
    private Talk() {
    }

    /** Presses a direction key until the condition holds. */
    static void walk(int key, Game.Condition until) {
        // At most 60 presses. A condition that already holds presses nothing, and one still false
        // after 60 presses fails with the player's position.
        for (int i = 0; i < 60 && !until.holds(); i++) {
            Game.press(key);
        }
        if (!until.holds()) {
            throw new AssertionError("walked without getting there (player at " + Actor.player.posX[0] + "," + Actor.player.posY[0] + ")");
        }
    }

    static Game.Condition near(final int id) {
        return new Game.Condition() {
            public boolean holds() {
                // The match is by identity with objects[id]; a null target never matches.
                return Actor.target != null && Actor.target == GameCanvas.objects[id];
            }
        };
    }

    static final Game.Condition AT_PLACE = new Game.Condition() {
        public boolean holds() {
            // Nobody is targeted and place 0 is the current place.
            return Actor.target == null && Actor.currentPlace == 0;
        }
    };

    /** Waits for the menu, and for the keys to be taken again after the confirm that opened it. */
    static void waitMenu(final int menu) {
        Game.waitUntil("menu " + menu, new Game.Condition() {
            public boolean holds() {
                // Until inputDelay reaches 0 a press would go unread, so the menu alone is not
                // enough.
                return GameCanvas.currentMenu == menu && GameCanvas.inputDelay == 0;
            }
        });
    }

    /** Waits for the sub-state, and for the keys to be taken again. */
    static void waitSubState(final int subState) {
        Game.waitUntil("subState " + subState, new Game.Condition() {
            public boolean holds() {
                return GameCanvas.subState == subState && GameCanvas.inputDelay == 0;
            }
        });
    }

    /** Walks to character 2 and talks to it; its branch (the first talk only) gives 30 money. */
    static void talkTo2() {
        walk(-4, near(2));
        Game.press(-5);
        // The first fire opens the dialog (sub-state 3); the second closes it (sub-state 0).
        waitSubState(3);
        Game.press(-5);
        waitSubState(0);
    }

    /** From the start point or character 2: left to x 60, then up to the place. */
    static void toPlace() {
        walk(-3, new Game.Condition() {
            public boolean holds() {
                // Going left to x 60 first puts the walk up in line with the place at x 48.
                return Actor.player.posX[0] <= 60;
            }
        });
        walk(-1, AT_PLACE);
    }
}
