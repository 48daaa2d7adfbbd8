import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet inside MicroEmulator, headless, in the test's own JVM, and plays it through the
 * canvas's own key and command handlers; with the steps a player takes on the way into play, shared
 * by all the tests.
 */
final class Game {
    private Game() {
    }

    /**
     * Runs the emulator on a daemon thread so the test thread stays free to drive the game and the
     * JVM can exit when the tests end. Returns only once the canvas exists.
     */
    static void start() {
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                // The MIDlet's classes must come from the system class loader: the tests read and
                // set GameCanvas's static fields, and a separate loader would give the game its
                // own copy of them.
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GloftLVNI"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        waitUntil("the canvas", new Condition() {
            public boolean holds() {
                return GloftLVNI.game != null;
            }
        });
    }

    /**
     * Polled every 20 ms by waitUntil, so it should be cheap and change nothing.
     */
    interface Condition {
        boolean holds();
    }

    /**
     * Polls for up to 60 s. The timeout message names what was awaited and the game's state, so a
     * stuck step can be told apart from a slow one.
     */
    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
            }
            sleep(20);
        }
    }

    static void waitState(final int state) {
        waitUntil("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        });
    }

    /** Holds the key for two frames, as a player's press, then lets two frames pass. */
    static void press(int keyCode) {
        GloftLVNI.game.keyPressed(keyCode);
        frames(2);
        GloftLVNI.game.keyReleased(keyCode);
        frames(2);
    }

    /** Waits until the game loop has started n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Read anew each round, so n rounds count n frames. If frameTime stops changing (loop
            // paused or ended), this fails after the 60 s timeout.
            final long start = GameCanvas.frameTime;
            waitUntil("a frame", new Condition() {
                public boolean holds() {
                    return GameCanvas.frameTime != start;
                }
            });
        }
    }

    static void leftSoft() {
        command(GameCanvas.leftCommand);
    }

    static void rightSoft() {
        command(GameCanvas.rightCommand);
    }

    private static void command(Command command) {
        // The canvas is passed as the displayable, as for a soft key pressed on it.
        GloftLVNI.game.commandAction(command, GloftLVNI.game);
        frames(3);
    }

    /** Waits until the game takes keys again (inputDelay 0): a select or a question ignores them for a few frames. */
    static void waitKeys() {
        waitUntil("keys taken", new Condition() {
            public boolean holds() {
                return GameCanvas.inputDelay == 0;
            }
        });
    }

    /** Presses the key once the game takes keys again. */
    static void pressWhenReady(int keyCode) {
        waitKeys();
        press(keyCode);
    }

    static void leftSoftWhenReady() {
        waitKeys();
        leftSoft();
    }

    static void rightSoftWhenReady() {
        waitKeys();
        rightSoft();
    }

    /** Presses the keys one after another, as typed. */
    static void type(int... keys) {
        for (int key : keys) {
            pressWhenReady(key);
        }
    }

    /** Right soft (yes) to a question whose answer ends the MIDlet (no frames follow), then waits for its end. */
    static void rightSoftToQuit() {
        waitKeys();
        // Not rightSoft(): it waits for frames after the command, and none come once the MIDlet
        // has ended.
        GloftLVNI.game.commandAction(GameCanvas.rightCommand, GloftLVNI.game);
        waitUntil("the MIDlet destroyed", new Condition() {
            public boolean holds() {
                return GloftLVNI.instance == null;
            }
        });
    }

    /** Starts the MIDlet and goes to the main menu as a player does. */
    static void toMainMenu() {
        start();
        soundOffToMenu();
    }

    /** From start-up's sound question: no, then 5 past "press a key", to the main menu. */
    static void soundOffToMenu() {
        waitState(3);
        leftSoftWhenReady();
        waitState(5);
        pressWhenReady('5');
        waitState(6);
        frames(3);
    }

    /** Waits for the main menu (state 6) drawn at its top level (menu 0). */
    static void waitMainMenu() {
        waitState(6);
        waitUntil("the main menu", new Condition() {
            public boolean holds() {
                return GameCanvas.stateStep == 2 && GameCanvas.currentMenu == 0;
            }
        });
    }

    /** The action code of the entry under the cursor of the open menu. */
    static int entry() {
        // menuHeaders[m][1] is menu m's cursor index. The mask keeps the low 8 bits, so a code
        // held as the signed byte -22 reads as 234.
        return GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.menuHeaders[GameCanvas.currentMenu][1]] & 0xff;
    }

    /** Moves the open menu's cursor down to the entry with this code and selects it with 5. */
    static void choose(int code) {
        // At most 8 downs. The cursor wraps, so a code that is absent fails here instead of
        // looping.
        for (int i = 0; i < 8 && entry() != code; i++) {
            pressWhenReady(-2);
        }
        if (entry() != code) {
            throw new AssertionError("no entry " + code + " in menu " + GameCanvas.currentMenu);
        }
        pressWhenReady('5');
        frames(6);
    }

    /** From the main menu: new game (entry 16), until character creation (state 7) has loaded and takes keys. */
    static void toCreation() {
        choose(16);
        waitUntil("character creation", new Condition() {
            public boolean holds() {
                // State and step alone are reached before loading ends; creationLoadStep past 3
                // marks it done.
                return GameCanvas.state == 7 && GameCanvas.stateStep == 3 && GameCanvas.creationLoadStep > 3;
            }
        });
        frames(2);
    }

    /** Starts the MIDlet and a new game with the first character as it comes: location 0's "press 5" prompt. */
    static void toFirstLocation() {
        toMainMenu();
        toCreation();
        // Right soft takes the character as it comes. The question that follows (state 3) is
        // answered yes, again with right soft.
        rightSoftWhenReady();
        waitState(3);
        rightSoftWhenReady();
        waitPrompt();
    }

    /** Starts the MIDlet and a new game with the first character as it comes, into play at location 0. */
    static void newGame() {
        toFirstLocation();
        arrive();
    }

    /** Waits until a location has loaded and its "press 5" prompt shows (state 8). */
    static void waitPrompt() {
        waitUntil("the location's prompt", new Condition() {
            public boolean holds() {
                return GameCanvas.state == 8 && GameCanvas.stateStep == 15;
            }
        });
    }

    /** Waits through a location's loading and passes its prompt with 5, into play (state 10). */
    static void arrive() {
        waitPrompt();
        pressWhenReady('5');
        waitState(10);
        frames(3);
    }

    /** Left soft in play: the in-game menu (state 12). */
    static void openMenu() {
        leftSoftWhenReady();
        waitState(12);
        frames(2);
    }

    /** In play: the hidden code # 8 4 2 1 takes the game to location 12 at level 67 (saved as it loads). */
    static void hiddenCode() {
        type('#', '8', '4', '2', '1');
    }

    /** The saved game's record of the store "lvna"; fails the test when there is none. */
    static byte[] savedRecord() {
        try {
            // Opened without create: a missing store throws RecordStoreException and fails the
            // test too.
            RecordStore store = RecordStore.openRecordStore("lvna", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Only the first enumerated record is read.
            byte[] record = records.hasNextElement() ? store.getRecord(records.nextRecordId()) : null;
            records.destroy();
            store.closeRecordStore();
            if (record == null) {
                throw new AssertionError("no saved record");
            }
            return record;
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of cutting the wait short.
            throw new AssertionError(e);
        }
    }
}
