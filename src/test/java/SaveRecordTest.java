/*
 * Saves twice and loads once through syncRecordStore, checking the record byte by byte. The save
 * at level 7 shows the menu bytes kept as set. The save at level 205 fixes the offset of every
 * checked field, with multi-byte integers written low byte first. Then all those fields are
 * cleared and the load must restore each one from its offset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The 139-byte record of "lvna", written and read back field by field by GameCanvas's
 * own syncRecordStore, in the main menu (which leaves these fields alone above level 0).
 */
public class SaveRecordTest {
    @Test
    public void recordLayoutWrittenAndReadBack() {
        Game.toMainMenu();
        // Reaching the main menu has already written the record, so its length is checked before
        // any field is set.
        assertEquals("start-up made the record", 139, Game.savedRecord().length);

        // up to level 8 the menu bytes are stored as they are
        GameCanvas.storyLevel = 7;
        GameCanvas.menuHeaders[0][3] = 62;
        GameCanvas.menuHeaders[0][1] = 2;
        GameCanvas.menuHeaders[11][3] = 1;
        Relaunch.sync(true);
        byte[] r = Game.savedRecord();
        // Byte 0 holds menu 0's mask, byte 1 its cursor, byte 2 menu 11's mask and byte 12 the
        // level.
        assertEquals(62, r[0]);
        assertEquals(2, r[1]);
        assertEquals(1, r[2]);
        assertEquals(7, r[12]);

        // above level 8 a save turns every menu 0 entry on (continue too) and menu 11's mask to 3
        GameCanvas.direction = 3;
        GameCanvas.language = 1;
        // Four distinct bytes make the stored order visible: 0x01020304 lands at bytes 5 to 8 as
        // 4, 3, 2, 1.
        GameCanvas.dayNumber = 0x01020304;
        GameCanvas.feePaid[0] = 5;
        GameCanvas.feePaid[1] = 6;
        GameCanvas.currentLocation = 12;
        // 205 and 200 don't fit a signed byte, so they are stored as negative bytes and must come
        // back as 205 and 200.
        GameCanvas.storyLevel = 205;
        GameCanvas.questTextId = 200;
        GameCanvas.unlockedLocations = 0x0a0b0c0d;
        GameCanvas.eventCounter = 9;
        GameCanvas.characterIndex = 1;
        GameCanvas.wornPreset = 4;
        GameCanvas.unlockedPresets = 33;
        byte[] slots = new byte[13];
        byte[] stats = new byte[13];
        byte[] people = new byte[41];
        byte[] third = new byte[13];
        byte[] outfit = new byte[10];
        // Each array gets its own run of values (slots 0 to 12, stats 40 to 52, people 1 to 41,
        // third 100 to 112, outfit 90 to 99), so a shifted offset fails the comparison.
        for (int i = 0; i < 41; i++) {
            people[i] = (byte) (i + 1);
            if (i < 13) {
                slots[i] = (byte) i;
                stats[i] = (byte) (40 + i);
                third[i] = (byte) (100 + i);
            }
            if (i < 10) {
                outfit[i] = (byte) (90 + i);
            }
        }
        System.arraycopy(slots, 0, GameCanvas.locationPresets, 0, 13);
        System.arraycopy(stats, 0, GameCanvas.statValues[0], 0, 13);
        System.arraycopy(people, 0, GameCanvas.statValues[1], 0, 41);
        System.arraycopy(third, 0, GameCanvas.statValues[2], 0, 13);
        System.arraycopy(outfit, 0, GameCanvas.outfitTable, 10, 10);
        GameCanvas.money[0] = 123456;
        GameCanvas.money[1] = 2000;
        GameCanvas.playerName = "NAME\0".getBytes();
        Relaunch.sync(true);

        r = Game.savedRecord();
        assertEquals(139, r.length);
        // The rule above level 8 replaces the level-7 menu bytes: mask -1, cursor 0 and menu 11's
        // mask 3.
        assertArrayEquals(new byte[] {-1, 0, 3, 3, 1, 4, 3, 2, 1, 5, 6, 12, (byte) 205, (byte) 200, 0x0d, 0x0c, 0x0b, 0x0a, 9, 1, 4, 33},
                Arrays.copyOfRange(r, 0, 22));
        assertArrayEquals(slots, Arrays.copyOfRange(r, 22, 35));
        assertArrayEquals(stats, Arrays.copyOfRange(r, 35, 48));
        // 123456 is 0x0001E240, stored as 40 E2 01 00, and 2000 is 0x7D0, stored as D0 07 00 00.
        assertArrayEquals(new byte[] {0x40, (byte) 0xe2, 1, 0, (byte) 0xd0, 7, 0, 0}, Arrays.copyOfRange(r, 48, 56));
        assertArrayEquals(people, Arrays.copyOfRange(r, 56, 97));
        assertArrayEquals(third, Arrays.copyOfRange(r, 97, 110));
        assertArrayEquals(outfit, Arrays.copyOfRange(r, 110, 120));
        // Byte 120 is 5, and the name's five bytes follow it.
        assertEquals(5, r[120]);
        assertArrayEquals("NAME\0".getBytes(), Arrays.copyOfRange(r, 121, 126));

        // everything forgotten, then the load puts it back
        GameCanvas.menuHeaders[0][3] = 0;
        GameCanvas.menuHeaders[0][1] = 1;
        GameCanvas.menuHeaders[11][3] = 0;
        GameCanvas.direction = 0;
        GameCanvas.language = 0;
        GameCanvas.dayNumber = 0;
        GameCanvas.feePaid[0] = 0;
        GameCanvas.feePaid[1] = 0;
        GameCanvas.currentLocation = 0;
        GameCanvas.storyLevel = 1;
        GameCanvas.questTextId = 0;
        GameCanvas.unlockedLocations = 0;
        GameCanvas.eventCounter = 0;
        GameCanvas.characterIndex = 0;
        GameCanvas.wornPreset = 0;
        GameCanvas.unlockedPresets = 0;
        Arrays.fill(GameCanvas.locationPresets, (byte) 0);
        Arrays.fill(GameCanvas.statValues[0], (byte) 0);
        Arrays.fill(GameCanvas.statValues[1], (byte) 0);
        Arrays.fill(GameCanvas.statValues[2], (byte) 0);
        Arrays.fill(GameCanvas.outfitTable, 10, 20, (byte) 0);
        GameCanvas.money[0] = 0;
        GameCanvas.money[1] = 0;
        // With the name null, the load has to supply a new array.
        GameCanvas.playerName = null;
        Relaunch.sync(false);

        assertEquals(-1, GameCanvas.menuHeaders[0][3]);
        assertEquals(0, GameCanvas.menuHeaders[0][1]);
        assertEquals(3, GameCanvas.menuHeaders[11][3]);
        assertEquals(3, GameCanvas.direction);
        assertEquals(1, GameCanvas.language);
        assertEquals(0x01020304, GameCanvas.dayNumber);
        assertEquals(5, GameCanvas.feePaid[0]);
        assertEquals(6, GameCanvas.feePaid[1]);
        assertEquals(12, GameCanvas.currentLocation);
        assertEquals("level, unsigned", 205, GameCanvas.storyLevel);
        assertEquals("quest text, unsigned", 200, GameCanvas.questTextId);
        assertEquals(0x0a0b0c0d, GameCanvas.unlockedLocations);
        assertEquals(9, GameCanvas.eventCounter);
        assertEquals(1, GameCanvas.characterIndex);
        // savedCharacterIndex also comes back as 1, the saved character index.
        assertEquals(1, GameCanvas.savedCharacterIndex);
        assertEquals(4, GameCanvas.wornPreset);
        assertEquals(33, GameCanvas.unlockedPresets);
        assertArrayEquals(slots, GameCanvas.locationPresets);
        assertArrayEquals(stats, GameCanvas.statValues[0]);
        assertArrayEquals(people, GameCanvas.statValues[1]);
        assertArrayEquals(third, GameCanvas.statValues[2]);
        assertEquals(123456, GameCanvas.money[0]);
        assertEquals(2000, GameCanvas.money[1]);
        assertArrayEquals(outfit, Arrays.copyOfRange(GameCanvas.outfitTable, 10, 20));
        assertArrayEquals("NAME\0".getBytes(), GameCanvas.playerName);
    }
}
