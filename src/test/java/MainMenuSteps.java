import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** Steps a player takes from the start to the main menu and in it (issue 5), shared by its tests. */
final class MainMenuSteps {
    private MainMenuSteps() {
    }

    /** Starts the MIDlet, answers "sound on?" with no and passes "press a key": the main menu. */
    static void toMainMenu() {
        Game.start();
        Game.waitState(3);
        Game.leftSoft();
        Game.waitState(5);
        Game.press('5');
        Game.waitState(6);
        Game.frames(3);
    }

    /** The action code of the entry under the cursor of the open menu. */
    static int entry() {
        return GameCanvas.fontData[GameCanvas.textWidth][GameCanvas.fontWidths[GameCanvas.textWidth][1]] & 0xff;
    }

    /** Presses a key once the game takes keys again (a select ignores keys for a few frames). */
    static void press(int keyCode) {
        waitForInput();
        Game.press(keyCode);
    }

    static void leftSoft() {
        waitForInput();
        Game.leftSoft();
    }

    static void rightSoft() {
        waitForInput();
        Game.rightSoft();
    }

    private static void waitForInput() {
        Game.waitUntil("keys taken", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.inputDelay == 0;
            }
        });
    }

    /** Moves the cursor down to the entry with this code and selects it with 5. */
    static void choose(int code) {
        for (int i = 0; i < 8 && entry() != code; i++) {
            press(-2);
        }
        if (entry() != code) {
            throw new AssertionError("no entry " + code + " in menu " + GameCanvas.textWidth);
        }
        press('5');
        Game.frames(6);
    }

    /** The saved game's record, or null when there is none. */
    static byte[] savedRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("lvna", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            byte[] record = records.hasNextElement() ? store.getRecord(records.nextRecordId()) : null;
            records.destroy();
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /** Presses the keys one after another, as typed. */
    static void type(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Waits out a location load (state 8) and passes its "press 5" prompt into play. */
    static void passLoading() {
        Game.waitUntil("the location loaded", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.state == 8 && GameCanvas.stateStep == 15;
            }
        });
        press('5');
        Game.waitState(10);
        Game.frames(3);
    }

    /**
     * From the main menu to a saved game past level 8, the way a player gets one at once: the hidden
     * sequence (location 12 at level 67, saved as it loads), play, then back to the title through
     * the in-game menu.
     */
    static void makeProgress() {
        type('#', '8', '4', '2', '1');
        passLoading();
        leftSoft();
        Game.waitState(12);
        choose(124);
        Game.waitState(3);
        rightSoft();
        Game.waitState(6);
        Game.frames(3);
    }
}
