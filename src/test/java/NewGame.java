import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;

/**
 * Helpers of issues 6 and 12: the way from start-up to the main menu, a new game played from
 * character creation, and a restart of the MIDlet within the test's JVM.
 */
final class NewGame {
    private NewGame() {
    }

    private static final Class<?>[] GAME_CLASSES = {GameCanvas.class, Actor.class, SpriteFont.class, GloftLVNI.class};
    private static final List<Object[]> FRESH = new ArrayList<Object[]>();

    /** Starts the MIDlet, first noting the game classes' static fields as a fresh JVM has them. */
    static void start() {
        try {
            for (Class<?> c : GAME_CLASSES) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        FRESH.add(new Object[] {f, copy(f.get(null))});
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        Game.start();
    }

    /**
     * After the player quit (state 0: the game loop ends and destroyApp runs), gives the game
     * classes back the static fields of a fresh JVM and starts a new GloftLVNI in the same
     * emulator, whose memory record store keeps "lvna".
     */
    static void restart() {
        Game.waitUntil("the MIDlet's end", new Game.Condition() {
            public boolean holds() {
                return GloftLVNI.game == null && !loopRunning();
            }
        });
        try {
            for (Object[] entry : FRESH) {
                ((Field) entry[0]).set(null, copy(entry[1]));
            }
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            ((Common) instance.get(null)).initMIDlet(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Game.waitUntil("the canvas", new Game.Condition() {
            public boolean holds() {
                return GloftLVNI.game != null;
            }
        });
    }

    private static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int n = Array.getLength(value);
        Object out = Array.newInstance(value.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(out, i, copy(Array.get(value, i)));
        }
        return out;
    }

    /** Calls GameCanvas's own save (true) or load (false) of the record "lvna". */
    static void sync(boolean save) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod("syncRecordStore", boolean.class);
            m.setAccessible(true);
            m.invoke(null, save);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first record of the store "lvna". */
    static byte[] record() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("lvna", false);
            byte[] r = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            store.closeRecordStore();
            return r;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until keys are taken again, then presses. */
    static void press(int key) {
        ready();
        Game.press(key);
    }

    static void leftSoft() {
        ready();
        Game.leftSoft();
    }

    static void rightSoft() {
        ready();
        Game.rightSoft();
    }

    /** Right soft (yes) to a question whose answer ends the MIDlet: no frames follow. */
    static void rightSoftToQuit() {
        ready();
        GloftLVNI.game.commandAction(GameCanvas.rightCommand, GloftLVNI.game);
    }

    private static void ready() {
        Game.waitUntil("keys taken", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.inputDelay == 0;
            }
        });
    }

    /** From start-up: sound off, past "press a key", to the main menu. */
    static void toMainMenu() {
        Game.waitState(3);
        leftSoft();
        Game.waitState(5);
        press('5');
        Game.waitState(6);
        Game.frames(2);
    }

    /** The main menu's entries with code, as the player sees them. */
    static boolean offered(int code) {
        for (int i = 0; i < GameCanvas.fontWidths[0][0]; i++) {
            if (GameCanvas.fontData[0][i] == code) {
                return (GameCanvas.fontWidths[0][3] & 1 << i) != 0;
            }
        }
        return false;
    }

    /** Moves the open menu's cursor down to the entry with code and selects it. */
    static void choose(int code) {
        for (int i = 0; i < 8 && GameCanvas.fontData[GameCanvas.textWidth][GameCanvas.fontWidths[GameCanvas.textWidth][1]] != code; i++) {
            press(-2);
        }
        press('5');
    }

    /** Waits until character creation (state 7) has loaded and takes keys. */
    static void creationReady() {
        Game.waitUntil("character creation", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.state == 7 && GameCanvas.stateStep == 3 && GameCanvas.keyRepeat > 3;
            }
        });
        Game.frames(2);
    }

    /** From the main menu: a new game with the first character as it comes, into play. */
    static void play() {
        choose(16);
        creationReady();
        rightSoft();
        Game.waitState(3);
        rightSoft();
        intoLocation();
    }

    /** Waits out the loading of a location and its "press 5", to play (state 10). */
    static void intoLocation() {
        locationLoaded();
        press('5');
        Game.waitState(10);
    }

    /** Waits until a location has loaded and its "press 5" shows. */
    static void locationLoaded() {
        Game.waitUntil("the location's prompt", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.state == 8 && GameCanvas.stateStep == 15;
            }
        });
    }

    /** In play: the hidden code # 8 4 2 1 takes the game to location 12 at level 67. */
    static void hiddenCode() {
        for (int key : new int[] {'#', '8', '4', '2', '1'}) {
            press(key);
        }
    }

    /** In play: the in-game menu's quit (125), yes; the MIDlet ends. */
    static void quitFromPlay() {
        leftSoft();
        Game.waitState(12);
        Game.frames(2);
        choose(125);
        Game.waitState(3);
        rightSoftToQuit();
    }
}
