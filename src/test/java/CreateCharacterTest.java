/*
 * Drives character creation with key presses and checks the state after each step. On page 0,
 * right switches to the other character's body sprite and outfit. On page 1, keys change a part
 * within its range and a colour modulo 16. On page 2, key taps type the name JB. Finishing starts
 * play at location 0, and the outfit and name are written to the saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A new game's character creation, then play at the first location. */
public class CreateCharacterTest {
    @Test
    public void otherCharacterChangedPartTypedNameThenPlay() {
        Game.toMainMenu();
        assertFalse("nothing to continue yet", Relaunch.offered(15));
        Game.toCreation();
        assertFalse(Actor.changingOutfit);
        assertEquals(0, GameCanvas.characterIndex);

        // page 0: right turns to the other character, its body and outfit
        Game.pressWhenReady(-4);
        Game.frames(2);
        assertEquals(1, GameCanvas.characterIndex);
        // Character 1's body is sprite 69, and it must be loaded; its outfit starts at outfitTable
        // index 10.
        assertEquals(69, Actor.player.spriteIds[0]);
        assertNotNull(GameCanvas.sprites[69]);
        assertEquals(GameCanvas.outfitTable[10] & 0xff, Actor.player.spriteIds[1]);

        // page 1, item 1: down takes the next part in its range, right the next colour
        Game.pressWhenReady('5');
        Game.pressWhenReady('5');
        assertEquals(1, GameCanvas.popupX);
        assertEquals(1, GameCanvas.subState);
        // Outfit bytes are read with & 0xff so that values above 127 do not turn negative.
        int first = GameCanvas.outfitTable[12] & 0xff;
        Game.pressWhenReady(-2);
        Game.frames(2);
        int part = GameCanvas.outfitTable[12] & 0xff;
        assertTrue(part != first);
        // The part must lie from partRanges[1][1] inclusive up to partRanges[1][2] exclusive.
        assertTrue(part >= (GameCanvas.partRanges[1][1] & 0xff) && part < (GameCanvas.partRanges[1][2] & 0xff));
        assertEquals(part, Actor.player.spriteIds[2]);
        assertNotNull("the new part is loaded", GameCanvas.sprites[part]);
        int colour = GameCanvas.outfitTable[13] & 0xf;
        Game.pressWhenReady(-4);
        Game.frames(2);
        // The colour is the low four bits of byte 13 and wraps around, so 15 + 1 gives 0.
        assertEquals((colour + 1) % 16, GameCanvas.outfitTable[13] & 0xf);
        byte[] outfit = Arrays.copyOfRange(GameCanvas.outfitTable, 10, 20);

        // on through items 2-4 to page 2, the name: 5 = J, then 2 twice = B
        for (int i = 0; i < 4; i++) {
            Game.pressWhenReady('5');
        }
        assertEquals(2, GameCanvas.popupX);
        Game.pressWhenReady('5');
        Game.pressWhenReady('2');
        Game.pressWhenReady('2');
        // These frames let the last typed letter commit before the name is confirmed.
        Game.frames(16);
        Game.rightSoftWhenReady();
        assertEquals(2, GameCanvas.subState);

        // finish? yes
        Game.rightSoftWhenReady();
        Game.waitState(3);
        assertEquals(115, GameCanvas.popupY);
        Game.rightSoftWhenReady();
        Game.arrive();

        assertEquals(0, GameCanvas.currentLocation);
        assertNotNull("the first location is loaded", GameCanvas.placeRecords);
        assertEquals("JB", name(GameCanvas.playerName));
        byte[] record = Game.savedRecord();
        // In the saved record, byte 19 holds 1 after the other character is chosen, bytes 110-119
        // hold the outfit, byte 120 holds the name's length and the name starts at 121.
        assertEquals(1, record[19]);
        assertArrayEquals(outfit, Arrays.copyOfRange(record, 110, 120));
        assertEquals("JB", name(Arrays.copyOfRange(record, 121, 121 + record[120])));
    }

    /**
     * Reads a name up to its first 0 byte, or to the end of the array if there is no 0.
     */
    private static String name(byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return new String(bytes, 0, n);
    }
}
