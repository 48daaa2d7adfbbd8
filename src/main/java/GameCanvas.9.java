import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also listens for its own soft-key commands. All game state is static and shared by
 * every instance.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable, CommandListener {

    public static boolean redrawPending;
    public static int actionTimer;
    public static long lastFrameTime;
    public static long lastTick;
    public static SpriteFont[] sprites = new SpriteFont[267];
    public static Actor[] effects = new Actor[64];
    public static byte[] eventFlags = new byte[64];
    public static byte[] effectFlags = new byte[64];
    public static int counter;
    public static byte[][] dataBlocks = new byte[2][];
    public static Actor currentItem = null;
    public static int screenId = 1;
    public static int currentState;
    public static int currentScene = -1;
    public static int cursorIndex;
    public static int lastIndex;
    public static int branchTarget;
    public static int heldKeys;
    public static int count;
    public static int level;
    public static int chipCount;
    public static int lastKey;
    public static short[] scrollPos = new short[2];
    public static int flags2;
    public static byte[] actorFlags = new byte[13];
    public static int[] rankValues = new int[13];
    public static int eventCounter;
    public static int discardCount;
    public static byte[][][] cardLayouts;
    public static int bonus;
    public static byte[] cardSheetData;
    public static byte dealerUpCard;
    public static int countdown;
    public static int coins;
    public static byte[] bgImageBytes;
    public static byte[] actorTable = new byte[41];
    public static Actor[] actorSlots = new Actor[41];
    public static long actorBits;
    public static int[][] viewRect = new int[4][4];
    public static byte[][] buffers = new byte[3][];
    public static int[] coins2 = new int[2];
    public static int bonusOffset = 0;
    public static byte[] auxBufferA;
    public static short[][] menuBounds = new short[41][4];
    public static byte[] actorVars = new byte[41];
    public static byte[][] headerData;
    public static int handLimit = 32;
    public static int dealerSeat;
    public static int actionCode;
    public static int lastState;
    public static int textMode = 0;
    public static int animFrame2 = -2;
    public static int animTick;
    public static int busy = 0;
    public static int dayCount = 1;
    public static byte[] betOptions = {0, 0};
    public static int pendingAction = -1;
    public static byte[] codeBuffer = {0, 0, 0, 0};
    public static Command leftCommand;
    public static Command rightCommand;
    public static int lastPressX;
    public static int lastPressY;
    public static String leftLabel;
    public static String helpText;
    public static String shownLeftLabel;
    public static String shownRightLabel;
    public static int keyMask;
    public static int keyState;
    public static int cancelFlag;
    public static int delayTicks;
    public static int[] chipValues;
    public static int[] chipCounts;
    public static int activeChipIndex;
    public static byte cheatState;
    private static byte[][][] dealerLayouts;
    public static String currentResource;
    public static int pressCount;
    public static int[] offsets;
    public static byte[][] resourceBlocks;
    public static InputStream resourceStream;
    public static int deviceMode;
    public static AudioClip clickSound;
    public static AudioClip[] clips;
    public static int currentSound;
    public static boolean altLabelFlag;
    public static long lastSaveMillis;

    /**
     * Label ids are cached in lastPressX and lastPressY so strings are looked up only on change.
     * Id 0 gives a single blank.
     */
    private static void updateLabels(int x, int y, int table) {
        if (GameCanvas.lastPressX != x) {
            if (x != 0) {
                GameCanvas.leftLabel = getString(table, x);
            } else {
                GameCanvas.leftLabel = " ";
            }
            GameCanvas.lastPressX = x;
        }
        if (GameCanvas.lastPressY != y) {
            // The blank label is cached under y as well, so it stays until y changes, even if
            // level reaches 6 in the meantime.
            if (GameCanvas.screenId == 10 && y == 13 && GameCanvas.level < 6) {
                GameCanvas.helpText = " ";
            } else if (y != 0) {
                GameCanvas.helpText = getString(table, y);
            } else {
                GameCanvas.helpText = " ";
            }
            GameCanvas.lastPressY = y;
        }
    }

    private static void refreshCommands() {
        String savedLeft = "";
        String savedHelp = "";
        // While delayTicks is above 4, both commands show blank. The real labels are saved here
        // and put back at the end, so they reappear once the delay drops.
        if (GameCanvas.delayTicks > 4) {
            savedLeft = GameCanvas.leftLabel;
            savedHelp = GameCanvas.helpText;
            GameCanvas.helpText = " ";
            GameCanvas.leftLabel = " ";
        }
        // Commands are rebuilt only when the text differs from what is shown, to avoid removing
        // and re-adding them every frame.
        if (GameCanvas.helpText.compareTo(GameCanvas.shownRightLabel) != 0 || GameCanvas.leftLabel.compareTo(GameCanvas.shownLeftLabel) != 0) {
            if (rightCommand != null) {
                ((Displayable) GloftLVNI.canvas).removeCommand(rightCommand);
            }
            if (leftCommand != null) {
                ((Displayable) GloftLVNI.canvas).removeCommand(leftCommand);
            }
            GameCanvas.rightCommand = new Command(GameCanvas.helpText, 1, 1);
            ((Displayable) GloftLVNI.canvas).addCommand(rightCommand);
            GameCanvas.leftCommand = new Command(GameCanvas.leftLabel, 1, 1);
            ((Displayable) GloftLVNI.canvas).addCommand(leftCommand);
            GameCanvas.shownRightLabel = GameCanvas.helpText;
            GameCanvas.shownLeftLabel = GameCanvas.leftLabel;
        }
        if (GameCanvas.delayTicks > 4) {
            GameCanvas.helpText = savedHelp;
            GameCanvas.leftLabel = savedLeft;
        }
    }

    /**
     * Commands are turned into the same codes as the soft keys, so keyPressed handles both paths
     * alike. They are ignored while delayTicks is positive.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (GameCanvas.delayTicks > 0) {
            return;
        }
        if (command == GameCanvas.rightCommand) {
            keyPressed(-22);
        }
        if (command == GameCanvas.leftCommand) {
            keyPressed(-21);
        }
    }

    /**
     * Clears both key masks, so a press made before the state change is not seen afterwards.
     */
    public static void setMenuState(int state) {
        GameCanvas.delayTicks = state;
        GameCanvas.keyMask = 0;
        GameCanvas.keyState = 0;
    }

    public final void keyPressed(int keyCode) {
        if (GameCanvas.delayTicks > 0) {
            return;
        }
        GameCanvas.keyState = keyToMask(keyCode);
        // Follow a fixed key sequence; completing it opens a hidden screen.
        GameCanvas.chipCounts[GameCanvas.activeChipIndex] = GameCanvas.keyState;
        // Each key press replaces keyState with that key's bit alone, so this compares one key at
        // a time. A wrong key restarts the sequence at 0 without being checked as its first step.
        if (GameCanvas.chipCounts[GameCanvas.activeChipIndex] == GameCanvas.chipValues[GameCanvas.activeChipIndex]) {
            GameCanvas.activeChipIndex = (GameCanvas.activeChipIndex + 1) % 6;
        } else {
            GameCanvas.activeChipIndex = 0;
        }
        // The index is reset as soon as it reaches 5, so only entries 0-4 of chipValues and
        // chipCounts are ever compared.
        if (GameCanvas.activeChipIndex == 5) {
            enterScreen(12, 1, 67);
            GameCanvas.activeChipIndex = 0;
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * A released key whose bit is in keyMask is cleared from keyState; any other release is
     * recorded in cancelFlag.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((GameCanvas.keyMask & mask) != 0) {
            GameCanvas.keyState &= ~mask;
            return;
        }
        GameCanvas.cancelFlag |= mask;
    }

    /**
     * Each key gets one bit: digits 0-9 use bits 0-9 (1 to 512), and the negative codes and 23,
     * star and pound use bits 10-19. Unknown codes give 0.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            default:
                return 0;
            case -22:
                return 65536;
            case -21:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_POUND:
                return 524288;
            case 23:
                return 131072;
        }
    }

    /**
     * Bits only accumulate and are never cleared. For example, level 8 gives 0x187, and level 81
     * gives 0x1CF.
     */
    private static void unlockBits() {
        if (GameCanvas.level >= 3) {
            rankValues[0] |= 0x80;
        }
        if (GameCanvas.level >= 6) {
            rankValues[0] |= 0x180;
        }
        if (GameCanvas.level >= 8) {
            rankValues[0] |= 7;
        }
        if (GameCanvas.level >= 74) {
            rankValues[0] |= 0xC0;
        }
        if (GameCanvas.level >= 81) {
            rankValues[0] |= 8;
        }
        if (GameCanvas.level >= 92) {
            rankValues[6] |= 3;
        }
        if (GameCanvas.level >= 92) {
            rankValues[6] |= 3;
        }
    }

    private static void resetGame() {
        GameCanvas.currentScene = -1;
        GameCanvas.cursorIndex = 0;
        GameCanvas.lastIndex = 0;
        GameCanvas.branchTarget = 0;
        GameCanvas.heldKeys = 0;
        GameCanvas.heldKeys = 0;
        GameCanvas.count = 0;
        GameCanvas.lastKey = 0;
        GameCanvas.scrollPos = null;
        GameCanvas.scrollPos = new short[2];
        GameCanvas.flags2 = 0;
        GameCanvas.discardCount = 0;
        GameCanvas.bonus = 0;
        GameCanvas.actorTable = null;
        GameCanvas.actorTable = new byte[41];
        GameCanvas.actorBits = 0L;
        GameCanvas.menuBounds = (short[][]) null;
        GameCanvas.menuBounds = new short[41][4];
        GameCanvas.actorVars = null;
        GameCanvas.actorVars = new byte[41];
    }

    /**
     * Clears progress as well as round state, then saves at once, overwriting any existing record.
     */
    private static void newGame() {
        resetGame();
        GameCanvas.rankValues = null;
        GameCanvas.rankValues = new int[13];
        GameCanvas.eventCounter = 0;
        for (int i = 0; i < GameCanvas.actorFlags.length; ++i) {
            GameCanvas.actorFlags[i] = -1;
        }
        GameCanvas.buffers = (byte[][]) null;
        GameCanvas.buffers = new byte[3][];
        GameCanvas.buffers[0] = new byte[13];
        GameCanvas.buffers[1] = new byte[41];
        GameCanvas.buffers[2] = new byte[13];
        GameCanvas.buffers[0][0] = 0;
        GameCanvas.buffers[0][1] = 40;
        GameCanvas.buffers[0][2] = 40;
        GameCanvas.buffers[0][3] = 60;
        GameCanvas.buffers[0][5] = 100;
        for (int i = 0; i < 2; ++i) {
            GameCanvas.coins2[i] = 0;
        }
        GameCanvas.coins = 0;
        for (int i = 0; i < GameCanvas.viewRect.length; ++i) {
            for (int j = 0; j < GameCanvas.viewRect[0].length; ++j) {
                // Each row becomes {0, 0, 128, 128}.
                GameCanvas.viewRect[i][j] = j < 2 ? 0 : 128;
            }
        }
        GameCanvas.dealerSeat = 0;
        GameCanvas.handLimit = 32;
        GameCanvas.level = 0;
        GameCanvas.codeBuffer[0] = 0;
        GameCanvas.codeBuffer[1] = 0;
        GameCanvas.codeBuffer[2] = 0;
        GameCanvas.codeBuffer[3] = 0;
        GameCanvas.betOptions[0] = 0;
        GameCanvas.betOptions[1] = 0;
        GameCanvas.cheatState = 0;
        syncRecordStore(true);
    }

    /**
     * Only attribute entries 3-9 are exchanged; 0-2 stay with their actor, and both arrays need at
     * least 10 entries. bonusOffset 1 shifts both slots up by one.
     */
    public static void swapTiles(int first, int second) {
        int src = first;
        int dst = second;
        if (GameCanvas.bonusOffset == 1) {
            dst++;
            src++;
        }
        short[] tmp = new short[10];
        System.arraycopy(actorSlots[dst].attributes, 0, tmp, 0, 10);
        System.arraycopy(actorSlots[src].attributes, 3, actorSlots[dst].attributes, 3, 7);
        System.arraycopy(tmp, 3, actorSlots[src].attributes, 3, 7);
        if (GameCanvas.cheatState == 55) {
            GameCanvas.cheatState = 1;
        }
    }

    /**
     * Save layout, 139 bytes, little-endian ints: 0-2 header bytes, 3 dealerUpCard, 4 cheatState,
     * 5-8 dayCount, 9-10 betOptions, 11 countdown, 12 level, 13 chipCount, 14-17 coins, 18
     * eventCounter, 19 bonusOffset, 20 dealerSeat, 21 handLimit, 22-34 actorFlags, 35-47
     * buffers[0], 48-55 coins2, 56-96 buffers[1], 97-109 buffers[2], 110-119 bgImageBytes slice,
     * 120 aux length, 121 on aux bytes. Changing any array length shifts every later offset and
     * misreads existing saves.
     */
    private static void syncRecordStore(boolean save) {
        RecordStore mStore;
        int index = 0;
        Object placeholder = null;
        try {
            RecordEnumeration enumeration;
            mStore = RecordStore.openRecordStore("lvna", true);
            enumeration = mStore.enumerateRecords(null, null, false);
            if (save) {
                byte[] record = new byte[139];
                if (GameCanvas.level > 8) {
                    // ORing with -1 sets every bit, so the first header byte is stored as 0xFF
                    // whatever it held; this only happens above level 8.
                    headerData[0][3] = (byte) (headerData[0][3] | -1);
                    headerData[0][1] = 0;
                    headerData[11][3] = 3;
                }
                record[0] = headerData[0][3];
                record[1] = headerData[0][1];
                record[2] = headerData[11][3];
                record[3] = GameCanvas.dealerUpCard;
                record[4] = GameCanvas.cheatState;
                writeInt(record, 5, GameCanvas.dayCount);
                record[9] = GameCanvas.betOptions[0];
                record[10] = GameCanvas.betOptions[1];
                record[11] = (byte) GameCanvas.countdown;
                record[12] = (byte) GameCanvas.level;
                record[13] = (byte) GameCanvas.chipCount;
                GameCanvas.writeInt(record, 14, GameCanvas.coins);
                record[18] = (byte) GameCanvas.eventCounter;
                record[19] = (byte) GameCanvas.bonusOffset;
                // pendingAction mirrors bonusOffset after both a save and a load.
                GameCanvas.pendingAction = GameCanvas.bonusOffset;
                record[20] = (byte) GameCanvas.dealerSeat;
                record[21] = (byte) GameCanvas.handLimit;
                System.arraycopy(GameCanvas.actorFlags, 0, record, 22, GameCanvas.actorFlags.length);
                int pos = 22 + GameCanvas.actorFlags.length;
                System.arraycopy(GameCanvas.buffers[0], 0, record, pos, GameCanvas.buffers[0].length);
                int pos2 = pos + GameCanvas.buffers[0].length;
                for (int slot = 0; slot < 2; ++slot) {
                    GameCanvas.writeInt(record, pos2, GameCanvas.coins2[slot]);
                    pos2 += 4;
                }
                System.arraycopy(GameCanvas.buffers[1], 0, record, pos2, GameCanvas.buffers[1].length);
                int pos3 = pos2 + GameCanvas.buffers[1].length;
                System.arraycopy(GameCanvas.buffers[2], 0, record, pos3, GameCanvas.buffers[2].length);
                int pos4 = pos3 + GameCanvas.buffers[2].length;
                // Each bonusOffset selects a 10-byte slice of bgImageBytes; for example,
                // bonusOffset 1 saves bytes 10-19.
                System.arraycopy(GameCanvas.bgImageBytes, GameCanvas.bonusOffset * 5 * 2, record, pos4, 10);
                pos4 += 10;
                if (GameCanvas.auxBufferA != null) {
                    record[pos4++] = (byte) GameCanvas.auxBufferA.length;
                    System.arraycopy(GameCanvas.auxBufferA, 0, record, pos4, GameCanvas.auxBufferA.length);
                }
                // Only the first record in the store is ever used; it is overwritten in place once
                // it exists.
                if (enumeration.hasNextElement()) {
                    mStore.setRecord(enumeration.nextRecordId(), record, 0, record.length);
                } else {
                    mStore.addRecord(record, 0, record.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = mStore.getRecord(enumeration.nextRecordId());
                GameCanvas.headerData[0][3] = record[0];
                GameCanvas.headerData[0][1] = record[1];
                GameCanvas.headerData[11][3] = record[2];
                GameCanvas.dealerUpCard = record[3];
                GameCanvas.cheatState = record[4];
                GameCanvas.dayCount = readInt(record, 5);
                GameCanvas.betOptions[0] = record[9];
                GameCanvas.betOptions[1] = record[10];
                GameCanvas.countdown = record[11];
                // Level and chipCount are read unsigned (0-255), while the other single-byte
                // fields come back signed.
                GameCanvas.level = record[12] & 0xFF;
                GameCanvas.chipCount = record[13] & 0xFF;
                GameCanvas.coins = GameCanvas.readInt(record, 14);
                GameCanvas.eventCounter = record[18];
                GameCanvas.bonusOffset = record[19];
                GameCanvas.pendingAction = GameCanvas.bonusOffset;
                GameCanvas.dealerSeat = record[20];
                GameCanvas.handLimit = record[21];
                System.arraycopy(record, 22, GameCanvas.actorFlags, 0, GameCanvas.actorFlags.length);
                int pos = 22 + GameCanvas.actorFlags.length;
                System.arraycopy(record, pos, GameCanvas.buffers[0], 0, GameCanvas.buffers[0].length);
                int pos2 = pos + GameCanvas.buffers[0].length;
                for (int slot = 0; slot < 2; ++slot) {
                    GameCanvas.coins2[slot] = GameCanvas.readInt(record, pos2);
                    pos2 += 4;
                }
                System.arraycopy(record, pos2, GameCanvas.buffers[1], 0, GameCanvas.buffers[1].length);
                int pos3 = pos2 + GameCanvas.buffers[1].length;
                System.arraycopy(record, pos3, GameCanvas.buffers[2], 0, GameCanvas.buffers[2].length);
                int pos4 = pos3 + GameCanvas.buffers[2].length;
                System.arraycopy(record, pos4, GameCanvas.bgImageBytes, GameCanvas.bonusOffset * 5 * 2, 10);
                pos4 += 10;
                // The length byte is read signed, and the save side has room for at most 18 aux
                // bytes (139 - 121). A null auxBufferA leaves byte 120 at zero, so it loads back
                // as an empty array.
                GameCanvas.auxBufferA = new byte[record[pos4++]];
                System.arraycopy(record, pos4, GameCanvas.auxBufferA, 0, GameCanvas.auxBufferA.length);
            } else {
                // With no record yet, newGame sets defaults and saves them, so the store always
                // ends up holding a record.
                newGame();
            }
            enumeration.destroy();
            if (mStore != null) {
                mStore.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    // Splits a block of zero-terminated strings, preceded by a 16-bit count, into a table.
    private static void loadStringTable(int table, byte[] data) {
        int pos = 0;
        // The count is a signed little-endian short. Each string ends at a zero byte, which is
        // skipped; an empty string becomes a zero-length entry.
        short count = readShort(data, 0);
        pos += 2;
        GameCanvas.dealerLayouts[table] = new byte[count][];
        for (int i = 0; i < count; ++i) {
            int len;
            for (len = 0; data[pos + len] != 0; ++len) {
            }
            GameCanvas.dealerLayouts[table][i] = new byte[len];
            System.arraycopy(data, pos, GameCanvas.dealerLayouts[table][i], 0, len);
            pos += len + 1;
        }
    }

    public static String getString(int table, int index) {
        // An index out of range, or a failed decode, gives an empty string rather than an
        // exception.
        if (index >= 0 && index < GameCanvas.dealerLayouts[table].length) {
            try {
                // Table 1 is returned as plain Latin-1 without the letter mapping.
                if (table == 1) {
                    return new String(GameCanvas.dealerLayouts[table][index], "ISO8859-1");
                }
                String raw = new String(GameCanvas.dealerLayouts[table][index], "ISO8859-1");
                String result = "";
                for (int i = 0; i < raw.length(); ++i) {
                    char ch;
                    // Map the upper Latin-1 range onto Cyrillic letters.
                    if ((ch = raw.charAt(i)) >= 192 && ch <= 255) {
                        // For example, 192 becomes U+0410 and 255 becomes U+044F.
                        ch = (char) (1040 + (ch - 192));
                    }
                    result = new StringBuffer().append(result).append(ch).toString();
                }
                return result;
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static byte[] getBytes(int table, int index) {
        // In this one state a copy is returned, with table 1 entry 130 + Actor.y written at byte
        // 16, so the shared entry stays unchanged.
        if (GameCanvas.screenId == 10 && 5 == GameCanvas.currentState && index == 171) {
            byte[] copy = new byte[GameCanvas.dealerLayouts[table][index].length];
            System.arraycopy(GameCanvas.dealerLayouts[table][index], 0, copy, 0, copy.length);
            System.arraycopy(GameCanvas.dealerLayouts[1][130 + Actor.y], 0, copy, 16, GameCanvas.dealerLayouts[1][130 + Actor.y].length);
            return copy;
        }
        return GameCanvas.dealerLayouts[table][index];
    }

    private static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) (value & 0xFF);
        buf[pos++] = (byte) (value >>> 8 & 0xFF);
        return pos;
    }

    /**
     * Little-endian and sign-extended: bytes FF FF give -1.
     */
    public static short readShort(byte[] buf, int pos) {
        return (short) ((buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8));
    }

    /**
     * Little-endian: 0x12345678 is written as 78 56 34 12. Returns the position just after the
     * value.
     */
    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xFF);
        buf[pos++] = (byte) (value >>> 8 & 0xFF);
        buf[pos++] = (byte) (value >>> 16 & 0xFF);
        buf[pos++] = (byte) (value >>> 24 & 0xFF);
        return pos;
    }

    private static int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 0xFF) | ((buf[pos++] & 0xFF) << 8) | ((buf[pos++] & 0xFF) << 16) | ((buf[pos] & 0xFF) << 24);
    }

    /**
     * Little-endian over 8 bytes, lowest byte first.
     */
    private static long readLong(byte[] buf, int pos) {
        long result = 0L;
        for (int i = 0; i < 8; ++i) {
            result |= (long) (buf[pos++] & 0xFF) << i * 8;
        }
        return result;
    }

    private static void loadResource(String name, boolean loadBlocks, int index) {
        if (!name.equals(GameCanvas.currentResource)) {
            closeResource();
        }
        GameCanvas.currentResource = name;
        try {
            // If the same name is open but its stream has been closed, the header is read again
            // and any cached blocks are dropped when loadBlocks is set.
            if (GameCanvas.resourceStream == null) {
                GameCanvas.resourceStream = "".getClass().getResourceAsStream(name);
                // Header: a 16-bit entry count, then that many 32-bit offsets, all little-endian.
                GameCanvas.pressCount = GameCanvas.resourceStream.read() & 0xFF;
                GameCanvas.pressCount += (GameCanvas.resourceStream.read() & 0xFF) << 8;
                GameCanvas.offsets = new int[GameCanvas.pressCount];
                for (int i = 0; i < GameCanvas.pressCount; ++i) {
                    GameCanvas.offsets[i] = GameCanvas.resourceStream.read() & 0xFF;
                    GameCanvas.offsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 8;
                    GameCanvas.offsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 16;
                    GameCanvas.offsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 24;
                }
                if (loadBlocks) {
                    GameCanvas.resourceBlocks = new byte[GameCanvas.pressCount][];
                }
                GameCanvas.deviceMode = 0;
            }
            // The stream is read forward only, skipping blocks up to the requested one.
            if (loadBlocks && GameCanvas.deviceMode <= index) {
                int skip;
                // The skip length comes from the offset difference, so it is right only if the
                // stream sits exactly at the start of block deviceMode.
                if (GameCanvas.deviceMode < index && (skip = GameCanvas.offsets[index] - GameCanvas.offsets[GameCanvas.deviceMode]) > 0) {
                    for (; skip > 0; --skip) {
                        GameCanvas.resourceStream.read();
                    }
                }
                int size;
                // Block i spans offsets[i] to offsets[i+1], so the last offset is only an end
                // marker and index must stay below pressCount - 1.
                if ((size = GameCanvas.offsets[index + 1] - GameCanvas.offsets[index]) > 0) {
                    GameCanvas.resourceBlocks[index] = new byte[size];
                    GameCanvas.resourceStream.read(GameCanvas.resourceBlocks[index]);
                }
                GameCanvas.deviceMode = index + 1;
            }
        } catch (Exception e) {
        }
        collectGarbage();
    }

    private static void openResource(String name, boolean keepBlocks) {
        // The same name returns at once, even if its stream was already closed after a full load.
        if (name.equals(GameCanvas.currentResource)) {
            return;
        }
        closeResource();
        try {
            GameCanvas.resourceStream = "a".getClass().getResourceAsStream(name);
            GameCanvas.pressCount = GameCanvas.resourceStream.read() & 0xFF;
            GameCanvas.pressCount += (GameCanvas.resourceStream.read() & 0xFF) << 8;
            GameCanvas.offsets = new int[GameCanvas.pressCount];
            for (int i = 0; i < GameCanvas.pressCount; ++i) {
                GameCanvas.offsets[i] = GameCanvas.resourceStream.read() & 0xFF;
                GameCanvas.offsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 8;
                GameCanvas.offsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 16;
                GameCanvas.offsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 24;
            }
            // With keepBlocks, every block is read into memory and the stream is closed. Without
            // it, the stream stays open just past the header.
            if (keepBlocks) {
                GameCanvas.resourceBlocks = new byte[GameCanvas.pressCount][];
                for (int i = 0; i < GameCanvas.pressCount - 1; ++i) {
                    int size;
                    if ((size = GameCanvas.offsets[i + 1] - GameCanvas.offsets[i]) > 0) {
                        GameCanvas.resourceBlocks[i] = new byte[size];
                        GameCanvas.resourceStream.read(GameCanvas.resourceBlocks[i]);
                    }
                }
                GameCanvas.resourceStream.close();
                GameCanvas.resourceStream = null;
            }
        } catch (Exception exception) {
        }
        // The name is recorded even when opening fails, so a later call with that name does
        // nothing.
        GameCanvas.currentResource = name;
        collectGarbage();
    }

    /**
     * Forgets the name, so the next open rereads the header.
     */
    private static void closeResource() {
        if (GameCanvas.resourceStream != null) {
            try {
                GameCanvas.resourceStream.close();
                GameCanvas.resourceStream = null;
            } catch (Exception exception) {
            }
        }
        GameCanvas.currentResource = null;
        GameCanvas.offsets = null;
        GameCanvas.resourceBlocks = (byte[][]) null;
        GameCanvas.pressCount = 0;
        collectGarbage();
    }

    public static int abs(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    /**
     * Zero counts as positive.
     */
    public static int sign(int value) {
        if (value >= 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Plays only when altLabelFlag is set, and only for indexes 0-9. Any clip already playing is
     * stopped first.
     */
    private static void playSound(int index) {
        if (!GameCanvas.altLabelFlag) {
            return;
        }
        if (soundMuted()) {
            return;
        }
        if (index >= 0 && index < 10) {
            stopSound();
            try {
                clickSound = GameCanvas.clips[index];
                // Clip 0 records its start time; stopSound clears it only when clip 0 is the one
                // stopped.
                if (0 == index) {
                    lastSaveMillis = System.currentTimeMillis();
                }
                clickSound.play(1, 5);
                GameCanvas.currentSound = index;
            } catch (Exception exception) {
            }
        }
    }

    private static boolean soundMuted() {
        return false;
    }

    private static void stopSound() {
        try {
            if (clickSound != null) {
                clickSound.stop();
            }
        } catch (Exception exception) {
        }
        if (0 == GameCanvas.currentSound) {
            lastSaveMillis = 0L;
        }
        GameCanvas.currentSound = -1;
    }

    /**
     * The resource needs at least 10 entries. Blocks without data leave their clip as it was, and
     * clips must already hold 10 slots. Always returns null.
     */
    private static byte[] loadSounds() {
        openResource("/n0", true);
        for (int i = 0; i < 10; ++i) {
            if (GameCanvas.resourceBlocks[i] != null) {
                byte[] copy = new byte[GameCanvas.resourceBlocks[i].length];
                System.arraycopy(GameCanvas.resourceBlocks[i], 0, copy, 0, GameCanvas.resourceBlocks[i].length);
                GameCanvas.clips[i] = new AudioClip(1, copy, 0, copy.length);
            }
        }
        closeResource();
        return null;
    }

}
