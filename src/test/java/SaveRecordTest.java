import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Issue 12: the 139-byte record of "lvna", written and read back field by field by GameCanvas's
 * own syncRecordStore, in the main menu (which leaves these fields alone above level 0).
 */
public class SaveRecordTest {
    @Test
    public void recordLayoutWrittenAndReadBack() {
        Game.toMainMenu();
        assertEquals("start-up made the record", 139, Game.savedRecord().length);

        // up to level 8 the menu bytes are stored as they are
        GameCanvas.eventId = 7;
        GameCanvas.fontWidths[0][3] = 62;
        GameCanvas.fontWidths[0][1] = 2;
        GameCanvas.fontWidths[11][3] = 1;
        NewGame.sync(true);
        byte[] r = Game.savedRecord();
        assertEquals(62, r[0]);
        assertEquals(2, r[1]);
        assertEquals(1, r[2]);
        assertEquals(7, r[12]);

        // above level 8 a save turns every menu 0 entry on (continue too) and menu 11's mask to 3
        GameCanvas.direction = 3;
        GameCanvas.language = 1;
        GameCanvas.stage = 0x01020304;
        GameCanvas.progressFlags[0] = 5;
        GameCanvas.progressFlags[1] = 6;
        GameCanvas.moveX = 12;
        GameCanvas.eventId = 205;
        GameCanvas.dialogIndex = 200;
        GameCanvas.characterY = 0x0a0b0c0d;
        GameCanvas.tileCount = 9;
        GameCanvas.messageIndex = 1;
        GameCanvas.transitionStep = 4;
        GameCanvas.spacing = 33;
        byte[] slots = new byte[13];
        byte[] stats = new byte[13];
        byte[] people = new byte[41];
        byte[] third = new byte[13];
        byte[] outfit = new byte[10];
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
        System.arraycopy(slots, 0, GameCanvas.slotStates, 0, 13);
        System.arraycopy(stats, 0, GameCanvas.menuTexts[0], 0, 13);
        System.arraycopy(people, 0, GameCanvas.menuTexts[1], 0, 41);
        System.arraycopy(third, 0, GameCanvas.menuTexts[2], 0, 13);
        System.arraycopy(outfit, 0, GameCanvas.itemPrices, 10, 10);
        GameCanvas.money[0] = 123456;
        GameCanvas.money[1] = 2000;
        GameCanvas.messageData = "NAME\0".getBytes();
        NewGame.sync(true);

        r = Game.savedRecord();
        assertEquals(139, r.length);
        assertArrayEquals(new byte[] {-1, 0, 3, 3, 1, 4, 3, 2, 1, 5, 6, 12, (byte) 205, (byte) 200, 0x0d, 0x0c, 0x0b, 0x0a, 9, 1, 4, 33},
                Arrays.copyOfRange(r, 0, 22));
        assertArrayEquals(slots, Arrays.copyOfRange(r, 22, 35));
        assertArrayEquals(stats, Arrays.copyOfRange(r, 35, 48));
        assertArrayEquals(new byte[] {0x40, (byte) 0xe2, 1, 0, (byte) 0xd0, 7, 0, 0}, Arrays.copyOfRange(r, 48, 56));
        assertArrayEquals(people, Arrays.copyOfRange(r, 56, 97));
        assertArrayEquals(third, Arrays.copyOfRange(r, 97, 110));
        assertArrayEquals(outfit, Arrays.copyOfRange(r, 110, 120));
        assertEquals(5, r[120]);
        assertArrayEquals("NAME\0".getBytes(), Arrays.copyOfRange(r, 121, 126));

        // everything forgotten, then the load puts it back
        GameCanvas.fontWidths[0][3] = 0;
        GameCanvas.fontWidths[0][1] = 1;
        GameCanvas.fontWidths[11][3] = 0;
        GameCanvas.direction = 0;
        GameCanvas.language = 0;
        GameCanvas.stage = 0;
        GameCanvas.progressFlags[0] = 0;
        GameCanvas.progressFlags[1] = 0;
        GameCanvas.moveX = 0;
        GameCanvas.eventId = 1;
        GameCanvas.dialogIndex = 0;
        GameCanvas.characterY = 0;
        GameCanvas.tileCount = 0;
        GameCanvas.messageIndex = 0;
        GameCanvas.transitionStep = 0;
        GameCanvas.spacing = 0;
        Arrays.fill(GameCanvas.slotStates, (byte) 0);
        Arrays.fill(GameCanvas.menuTexts[0], (byte) 0);
        Arrays.fill(GameCanvas.menuTexts[1], (byte) 0);
        Arrays.fill(GameCanvas.menuTexts[2], (byte) 0);
        Arrays.fill(GameCanvas.itemPrices, 10, 20, (byte) 0);
        GameCanvas.money[0] = 0;
        GameCanvas.money[1] = 0;
        GameCanvas.messageData = null;
        NewGame.sync(false);

        assertEquals(-1, GameCanvas.fontWidths[0][3]);
        assertEquals(0, GameCanvas.fontWidths[0][1]);
        assertEquals(3, GameCanvas.fontWidths[11][3]);
        assertEquals(3, GameCanvas.direction);
        assertEquals(1, GameCanvas.language);
        assertEquals(0x01020304, GameCanvas.stage);
        assertEquals(5, GameCanvas.progressFlags[0]);
        assertEquals(6, GameCanvas.progressFlags[1]);
        assertEquals(12, GameCanvas.moveX);
        assertEquals("level, unsigned", 205, GameCanvas.eventId);
        assertEquals("quest text, unsigned", 200, GameCanvas.dialogIndex);
        assertEquals(0x0a0b0c0d, GameCanvas.characterY);
        assertEquals(9, GameCanvas.tileCount);
        assertEquals(1, GameCanvas.messageIndex);
        assertEquals(1, GameCanvas.lastKey);
        assertEquals(4, GameCanvas.transitionStep);
        assertEquals(33, GameCanvas.spacing);
        assertArrayEquals(slots, GameCanvas.slotStates);
        assertArrayEquals(stats, GameCanvas.menuTexts[0]);
        assertArrayEquals(people, GameCanvas.menuTexts[1]);
        assertArrayEquals(third, GameCanvas.menuTexts[2]);
        assertEquals(123456, GameCanvas.money[0]);
        assertEquals(2000, GameCanvas.money[1]);
        assertArrayEquals(outfit, Arrays.copyOfRange(GameCanvas.itemPrices, 10, 20));
        assertArrayEquals("NAME\0".getBytes(), GameCanvas.messageData);
    }
}
