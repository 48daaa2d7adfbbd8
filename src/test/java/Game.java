import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet inside MicroEmulator, headless, in the test's own JVM, and plays it through the
 * canvas's own key and command handlers.
 */
final class Game {
    private Game() {
    }

    static void start() {
        Thread emulator = new Thread(new Runnable() {
            public void run() {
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

    interface Condition {
        boolean holds();
    }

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
        GloftLVNI.game.commandAction(command, GloftLVNI.game);
        frames(3);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
