import java.awt.image.BufferedImage;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Shared steps of the in-game menu and travel map tests. */
final class InGame {
    private InGame() {
    }

    /**
     * Plays the story's first records from 0:58 on the clock (scene 1 closed with 5), skips the
     * script they start and passes location 0's prompt again: level 6, with 20 money.
     */
    static void toLevel6() {
        Play.toScript();
        // Left soft skips script 5.
        Game.leftSoft();
        Game.arrive();
    }

    /** Plays on until the story (the data's branch records) reaches the level. */
    static void waitLevel(final int level) {
        Game.waitUntil("level " + level, new Game.Condition() {
            public boolean holds() {
                return GameCanvas.storyLevel == level;
            }
        });
        Game.frames(2);
    }

    /**
     * Right soft in play opens the map; waits until it is shown and the countdown it starts after
     * new unlocks (frameTimer 10, which would also end an open location list) is over.
     */
    static void openMap() {
        Game.rightSoft();
        Game.waitState(11);
        Game.waitUntil("the map's countdown", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.frameTimer == 0;
            }
        });
        Game.frames(1);
    }

    /** In the map: right arrow to the region, select it, then select its first listed location. */
    static void travel(int rightPresses) {
        for (int i = 0; i < rightPresses; i++) {
            Game.press(-4);
        }
        // The first select opens the region's list, the second takes its first location. Plain
        // press with no inputDelay wait.
        Game.press(-5);
        Game.press(-5);
    }

    /** The colour of a pixel of the canvas, as the emulator's screen shows it. */
    static int pixel(int x, int y) {
        // These casts hold only for the J2SE device display.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        Rectangle canvas = display.getDisplayPaintable();
        // The canvas sits at an offset inside the display image. The mask drops alpha so colours
        // compare as plain RGB.
        return image.getRGB(canvas.x + x, canvas.y + y) & 0xFFFFFF;
    }
}
