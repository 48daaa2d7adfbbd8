import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;

/**
 * Helpers of the save and continue tests: a restart of the MIDlet within the test's JVM, GameCanvas's own save and
 * load, and what the main menu offers.
 */
final class Relaunch {
    private Relaunch() {
    }

    /**
     * Only these classes' static fields are put back by restart; statics of any other class keep
     * what the last run left.
     */
    private static final Class<?>[] GAME_CLASSES = {GameCanvas.class, Actor.class, SpriteFont.class, GloftLVNI.class};
    /**
     * Each entry is a field and a deep copy of its value; every start() call adds a full set.
     */
    private static final List<Object[]> FRESH = new ArrayList<Object[]>();

    /** Starts the MIDlet, first noting the game classes' static fields as a fresh JVM has them. */
    static void start() {
        try {
            for (Class<?> c : GAME_CLASSES) {
                for (Field f : c.getDeclaredFields()) {
                    // Final statics are skipped, since Field.set throws on a static final field
                    // even after setAccessible.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        // Reading a static runs its class's initialiser first. The snapshot
                        // therefore holds the values after class set-up, taken before the MIDlet
                        // runs. It is copied so the game's later writes into arrays cannot reach
                        // it.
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
        // Restoring while a thread is still inside GameCanvas.run would let the old loop write
        // into the new run's fields, so both ends are awaited.
        Game.waitUntil("the MIDlet's end", new Game.Condition() {
            public boolean holds() {
                return GloftLVNI.game == null && !loopRunning();
            }
        });
        try {
            // Copied again, so the snapshot stays untouched for any later restart.
            for (Object[] entry : FRESH) {
                ((Field) entry[0]).set(null, copy(entry[1]));
            }
            // Common keeps the emulator in a private static field named instance; the new MIDlet
            // starts in it.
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

    /**
     * True while any thread has GameCanvas.run on its stack. Frames are matched by class and
     * method name only.
     */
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

    /**
     * Arrays are copied deeply at every level, with their component type kept. Any other value,
     * null included, is returned as the same reference.
     */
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
            // syncRecordStore is private and static, hence getDeclaredMethod and invoke with a
            // null target. Any failure inside it surfaces as an AssertionError.
            Method m = GameCanvas.class.getDeclaredMethod("syncRecordStore", boolean.class);
            m.setAccessible(true);
            m.invoke(null, save);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The main menu's entries with code, as the player sees them. */
    static boolean offered(int code) {
        // menuHeaders[0][0] is the number of entries and [0][3] the mask of shown ones, bit i for
        // entry i. For example, a mask of 62 shows entries 1 to 5 and hides entry 0. A code
        // outside the first count entries gives false.
        for (int i = 0; i < GameCanvas.menuHeaders[0][0]; i++) {
            if (GameCanvas.menuItems[0][i] == code) {
                return (GameCanvas.menuHeaders[0][3] & 1 << i) != 0;
            }
        }
        return false;
    }

    /** In play: the in-game menu's quit (125), yes; the MIDlet ends. */
    static void quitFromPlay() {
        Game.openMenu();
        Game.choose(125);
        // State 3 is the yes/no popup.
        Game.waitState(3);
        Game.rightSoftToQuit();
    }
}
