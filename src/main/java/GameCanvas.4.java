import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static Graphics screenGraphics;
    public static Image offscreenImage;
    public static Graphics bufferGraphics;
    public static boolean needsRepaint;
    public static boolean suspended;
    public static Random random = new Random();
    public static int actionTimer;
    public static int keyState2;
    public static long lastFrameTime;
    public static long startTime;
    public static int tickCount;
    public static SpriteFont[] sprites = new SpriteFont[267];
    public static Actor[] actorPool = new Actor[64];
    public static int tickTotal;
    public static int frameIndex;
    public static int stepIndex;
    public static byte[][] dataBlocks = new byte[2][];
    public static Actor currentItem = null;
    public static Actor currentPanel = null;
    public static int screenId = 1;
    public static int currentState;
    public static int flags;
    public static int level;
    public static int betAmount;
    public static byte[] musicChoice = new byte[13];
    public static int discardCount;
    public static int coinChoice;
    public static byte[] playIndex = new byte[3];
    public static int bonus;
    public static SpriteFont textRenderer;
    public static byte[] itemTable;
    public static byte[] cardSheetData;
    public static byte[] spriteFlags = new byte[267];
    public static short[] cardTimers = new short[267];
    public static int animationStep;
    public static int stageIndex;
    public static int lastScore;
    public static byte[][] animDataA;
    public static byte[][] animDataB;
    public static byte[][] animDataC;
    public static byte[][] animDataD;
    public static byte[] selectedEntry = new byte[2];
    public static byte[] nameBuffer = {-1, -1};
    public static byte[][][] handLayouts = new byte[2][][];
    public static int conditionIndex;
    public static int cursorX;
    public static int cursorY;
    public static int selectIndex;
    public static int scrollOffset;
    public static long activeFlags;
    public static byte[] menuTitle;
    public static byte[] bgImageBytes;
    public static byte[] levelThresholds;
    public static Actor[] actorSlots = new Actor[41];
    public static long actorBits;
    public static int[][] viewRect = new int[4][4];
    public static int[] coins2 = new int[2];
    public static int bonusOffset = 0;
    public static byte[][] menuData;
    public static byte[][] headerData;
    public static Actor cursorSprite;
    public static byte[][] defaultSlotTiles = new byte[2][];
    public static int artVariant;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int menuIndex;
    public static int menuOffset;
    public static int pendingAction = 0;
    public static int animFrame2 = -2;
    public static int messageIndex;
    public static int messageTimer = 0;
    public static byte[][] saveBuffers = (byte[][]) null;
    public static byte[] betOptions = {0, 0};
    public static int dataOffset;
    public static int levelStep = 0;
    public static int activeScripts;
    public static byte[] handBuffer = new byte[5];
    public static int scoreAccum;
    public static boolean autoPlay;
    public static boolean forceRender = false;
    public static byte clickState = 0;
    public static boolean hasLoadedImage = false;
    public static boolean[] editFlags = new boolean[4];
    public static int keyMask;
    public static byte cheatState;
    public static byte[][] resourceBlocks;

    private static void drawProgressBar(int phase, int maxPhase) {
        updateLabels(0, 0, 0);
        refreshCommands();
        int barWidth = 118;
        int barHeight = 1;
        screenGraphics.setColor(16711680);
        // Multiplying before dividing keeps precision: step 5 of 15 gives 118*5/15 = 39 pixels.
        // maxPhase must be nonzero.
        screenGraphics.fillRect(5, 132, barWidth * phase / maxPhase, barHeight);
    }

    // Loads a stage one step per call and draws the loading screen with its progress bar.
    private static void playRound() {
        // Each call performs one step and then redraws, so the progress bar advances between
        // steps. Steps 2 to 7 share dataOffset and the open "/r0" resource, so they must run in
        // order.
        if (keyState2 == 0) {
            if (!hasLoadedImage)
                stopSound();
            hasLoadedImage = false;
            // nextInt() % 6 ranges from -5 to 5. Negating gives 0 to 5, which picks one of the tip
            // strings 109 to 114 shown below.
            levelStep = random.nextInt() % 6;
            if (levelStep < 0)
                levelStep *= -1;
            resetGame();
            keyState2++;
        } else if (keyState2 == 1) {
            syncRecordStore(true);
            Actor.visible = false;
            resetState();
            // This must run before step 2 overwrites lastScore. A reload of the same stage keeps
            // the remembered selection, and a different stage clears it.
            if (stageIndex != lastScore) {
                selectedEntry[0] = -1;
                nameBuffer[0] = -1;
            } else if (nameBuffer[0] >= 0) {
                selectedEntry[0] = nameBuffer[0];
            }
            keyState2++;
        } else if (keyState2 == 2) {
            openResource("/r0", true);
            int id = stageIndex << 1;
            lastScore = stageIndex;
            new Actor(resourceBlocks[id]);
            keyState2++;
        } else if (keyState2 == 3) {
            int id = 1 + (stageIndex << 1);
            dataOffset = 0;
            // Both script tables take their count from the same byte: this read leaves dataOffset
            // unchanged and the next line consumes it, so both tables always have the same length.
            handLayouts[0] = new byte[(resourceBlocks[id][dataOffset] & 0xff)][];
            handLayouts[1] = new byte[(resourceBlocks[id][dataOffset++] & 0xff)][];
            // Entries alternate for each script: a condition list, then a command list, each
            // preceded by its own length byte read as a signed byte.
            for (int i = 0; i < handLayouts[0].length; i++) {
                for (int j = 0; j < 2; j++) {
                    handLayouts[j][i] = new byte[(resourceBlocks[id][dataOffset++])];
                    System.arraycopy(resourceBlocks[id], dataOffset, handLayouts[j][i], 0, handLayouts[j][i].length);
                    dataOffset += handLayouts[j][i].length;
                }
            }
            if (coinChoice == 0 && musicChoice[stageIndex] == -1) {
                autoPlay = false;
                activeScripts = 0;
                evaluateScripts();
            } else {
                autoPlay = true;
            }
            // temp counts 8-byte records. Only the one indexed by musicChoice[stageIndex] is read,
            // but all of them are skipped so the later reads line up.
            byte temp = resourceBlocks[id][dataOffset++];
            if (coinChoice != 0 || musicChoice[stageIndex] != -1) {
                activeFlags = readLong(resourceBlocks[id], dataOffset + 8 * musicChoice[stageIndex]);
            }
            dataOffset += 8 * temp;
            int n2 = resourceBlocks[id][dataOffset++] & 0xff;
            if (coinChoice != 0 || musicChoice[stageIndex] != -1) {
                menuTitle = new byte[(n2 * 5)];
                System.arraycopy(resourceBlocks[id], dataOffset, menuTitle, 0, menuTitle.length);
            }
            dataOffset += n2 * 5;
            keyState2++;
        } else if (keyState2 == 4) {
            int id = 1 + (stageIndex << 1);
            animDataA = new byte[(resourceBlocks[id][dataOffset++])][];
            for (int i = 0; i < animDataA.length; i++) {
                animDataA[i] = new byte[(resourceBlocks[id][dataOffset++])];
                System.arraycopy(resourceBlocks[id], dataOffset, animDataA[i], 0, animDataA[i].length);
                dataOffset += animDataA[i].length;
            }
            keyState2++;
        } else if (keyState2 == 5) {
            int id = 1 + (stageIndex << 1);
            animDataB = new byte[(resourceBlocks[id][dataOffset++])][];
            for (int i = 0; i < animDataB.length; i++) {
                animDataB[i] = new byte[(resourceBlocks[id][dataOffset++])];
                System.arraycopy(resourceBlocks[id], dataOffset, animDataB[i], 0, animDataB[i].length);
                dataOffset += animDataB[i].length;
            }
            keyState2++;
        } else if (keyState2 == 6) {
            int id = 1 + (stageIndex << 1);
            // animDataC has no count byte of its own. It always has as many entries as animDataB,
            // so steps 5 and 6 must stay in order.
            animDataC = new byte[(animDataB.length)][];
            for (int i = 0; i < animDataC.length; i++) {
                animDataC[i] = new byte[(resourceBlocks[id][dataOffset++])];
                System.arraycopy(resourceBlocks[id], dataOffset, animDataC[i], 0, animDataC[i].length);
                dataOffset += animDataC[i].length;
            }
            keyState2++;
        } else if (keyState2 == 7) {
            int id = 1 + (stageIndex << 1);
            animDataD = new byte[(resourceBlocks[id][dataOffset++])][];
            // The save buffer is allocated only the first time a stage loads, and it is kept
            // across reloads.
            if (saveBuffers[stageIndex] == null) {
                saveBuffers[stageIndex] = new byte[animDataD.length];
            }
            for (int i = 0; i < animDataD.length; i++) {
                animDataD[i] = new byte[(resourceBlocks[id][dataOffset++])];
                System.arraycopy(resourceBlocks[id], dataOffset, animDataD[i], 0, animDataD[i].length);
                dataOffset += animDataD[i].length;
            }
            closeResource();
            keyState2++;
        } else if (keyState2 == 8) {
            openResource("/d0", true);
            loadSprites();
            cursorSprite = new Actor(resourceBlocks[21]);
            byte[] data = resourceBlocks[24];
            // The same block is reused for every slot. Only its last byte, the play index, changes
            // before each Actor is built.
            for (int j = 0; j < bonus; j++) {
                data[data.length - 1] = playIndex[j];
                actorSlots[j + 0] = new Actor(data);
            }
            closeResource();
            keyState2++;
        } else if (keyState2 == 9) {
            editFlags = new boolean[(4)];
            spriteFlags[(117)] = 2;
            cardTimers[(117)] = 1;
            spriteFlags[(118)] = 2;
            cardTimers[(118)] = 1;
            // Sprites flagged 6 lose their image cache and all data and timers. Sprites flagged 7
            // lose only the cache. Both flags are reset to 0.
            for (int k = 0; k < 267; k++) {
                if (spriteFlags[k] >= 6 && spriteFlags[k] <= 7) {
                    if (sprites[k] != null) {
                        sprites[k].imageCache = (Image[][][])null;
                        if (spriteFlags[k] == 6) {
                            sprites[k].pixelData = null;
                            sprites[k].frameWidths = null;
                            sprites[k].frameHeights = null;
                            sprites[k].subFrameCounts = null;
                            sprites[k].frameBounds = null;
                            sprites[k].subFrameEntries = null;
                            sprites[k].animEntries = null;
                            sprites[k].palettes = (int[][])null;
                            sprites[k].pixelOffsets = null;
                            sprites[k].anchors = null;
                            sprites[k].frameMap = (int[][])null;
                            sprites[k].subFrameStart = null;
                            sprites[k].animStarts = null;
                            sprites[k] = null;
                            cardTimers[k] = 0;
                        }
                    }
                    spriteFlags[k] = 0;
                }
                // A low nibble of 2 marks the sprite's group from cardSheetData[2k] for loading in
                // steps 10 to 13. The group number must be 0 to 3.
                if ((spriteFlags[k] & 0xF) == 2) {
                    editFlags[(cardSheetData[k << 1])] = true;
                }
            }
            collectGarbage();
            keyState2++;
        } else if (keyState2 == 10) {
            loadSpriteGroup(0);
            keyState2++;
        } else if (keyState2 == 11) {
            loadSpriteGroup(1);
            keyState2++;
        } else if (keyState2 == 12) {
            loadSpriteGroup(2);
            animationStep = 0;
            keyState2++;
        } else if (keyState2 == 13) {
            loadSpriteGroup(3);
            keyState2++;
        } else if (keyState2 == 14) {
            // viewRect rows hold left, top, right, bottom. The buffer matches row 2, and row 3
            // starts as a copy of row 1.
            offscreenImage = Image.createImage(viewRect[2][2] - viewRect[2][0], viewRect[2][3] - viewRect[2][1]);
            bufferGraphics = offscreenImage.getGraphics();
            needsRepaint = true;
            updateScroll();
            needsRepaint = true;
            for (int j = 0; j < viewRect[1].length; j++)
                viewRect[3][j] = viewRect[1][j];
            Actor.sprite.setPosition(Actor.sprite.xBounds[0], Actor.sprite.yBounds[0]);
            if (coinChoice == 0)
                flags |= 8126464;
            else flags |= 786432;
            currentState = 0;
            keyState2++;

            // Tiles are swapped only for levels 2 to 5 while cheatState is below 1.
            if (level < 2 || (level >= 6)) {
            } else if (cheatState >= 1) {
            } else {
                swapTiles(37, 0);
            }

            renderFrame2();
        } else if (keyState2 == 15) {
            textRenderer.currentPalette = 1;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 140);
            // Blinks: the prompt is shown during the first half of each second.
            if (lastFrameTime % 1000L < 500L)
                textRenderer.drawBytes(screenGraphics, getBytes(1, 220), 64, 115, 17);
            if ((keyMask & 32) != 0) {
                keyState2 = 0;
                screenId = 10;
                setMenuState(2);
                clickState = 0;
            }
        }
        // Steps 1 to 14 draw the loading text. Step 15 clears the screen and draws its own prompt.
        if (keyState2 > 0 && keyState2 < 15) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 140);
            textRenderer.currentPalette = 1;

            textRenderer.drawBytes(screenGraphics, getBytes(0, 100), 64, 115, 17);
        }

        // 加载个提示文字
        textRenderer.currentPalette = 1;
        textRenderer.drawBytes(screenGraphics, getBytes(0, 109 + levelStep), 64, 48, 17);

        drawProgressBar(keyState2, 15);
    }

    // Starts every script not yet active whose conditions (hour of day, level range) hold.
    private static void evaluateScripts() {
        for (int i = 0; i < handLayouts[0].length; i++) {
            // The shift count is taken mod 32, so only the first 32 scripts get a bit of their
            // own.
            if ((activeScripts & (1 << i)) != 0)
                continue;
            int j = 0;
            boolean flag = true;
            // Conditions are (type, k, n) triples, and unknown types are skipped. A type 2
            // condition always ends the scan, so any triples after it are never checked.
            for (; j < handLayouts[0][i].length; j += 3) {
                byte b1 = handLayouts[0][i][j];
                int k = handLayouts[0][i][j + 1] & 0xff;
                int n = handLayouts[0][i][j + 2] & 0xff;
                if (b1 == 1) {
                    // coins2[1] is counted in minutes. The window [k, n) may wrap past midnight:
                    // with k=22 and n=2, n becomes 26, and hour 1 becomes 25, which falls inside.
                    int hour = (coins2[1] / 60) % 24;
                    if (n < k) n += 24;
                    if (hour < k) hour += 24;
                    if (k <= hour && n > hour)
                        continue;
                    flag = false;
                    break;
                } else if (b1 == 2) {
                    if (k > level || n <= level) {
                        flag = false;
                    }
                    break;
                }
            }
            if (flag) {
                activeScripts |= 1 << i;
                runScript(i);
            }
        }
    }

    // Executes the commands of one script; the allowed commands depend on the current screen.
    private static void runScript(int paramInt) {
        int i = 0;
        while (i < handLayouts[1][paramInt].length) {
            byte b1 = handLayouts[1][paramInt][i++];
            if (screenId == 8) {
                if (b1 != 4 && b1 != 6 && b1 != 2 && b1 != 1) {
                    // Shift binds tighter than xor, so this is ~(1 << paramInt). Clearing the bit
                    // lets evaluateScripts start the script again later.
                    activeScripts &= (1 << paramInt ^ 0xFFFFFFFF);
                    return;
                }
                switch (b1) {
                    case 6: {
                        byte slot = handLayouts[1][paramInt][i++];
                        byte low = handLayouts[1][paramInt][i++];
                        byte high = handLayouts[1][paramInt][i++];
                        // The remainder ranges from -(high-low-1) to high-low-1. If high equals
                        // low, this divides by zero and throws ArithmeticException.
                        handBuffer[slot] = (byte)(low + abs(random.nextInt() % (high - low)));
                        break;
                    }

                    case 4: {
                        byte count = handLayouts[1][paramInt][i++];
                        menuTitle = new byte[(count * 5)];
                        activeFlags = 0L;
                        for (int entry = 0; entry < count; entry++) {
                            activeFlags |= (1 << entry);
                            int itemId = mapItemId(handLayouts[1][paramInt][i++]);
                            menuTitle[entry * 5] = (byte) itemId;
                            menuTitle[entry * 5 + 3] = handLayouts[1][paramInt][i++];
                            menuTitle[entry * 5 + 4] = handLayouts[1][paramInt][i++];
                            menuTitle[entry * 5 + 2] = handLayouts[1][paramInt][i++];
                            menuTitle[entry * 5 + 1] = handLayouts[1][paramInt][i++];
                        }
                        break;
                    }

                    case 1: {
                        int itemId = mapItemId(handLayouts[1][paramInt][i++]);
                        for (int entry = 0; entry < menuTitle.length / 5; entry++) {
                            if (menuTitle[entry * 5] == itemId) {
                                menuTitle[entry * 5 + 1] = (byte)(menuTitle[entry * 5 + 1] & 0xFFFFFFFB);
                            }
                        }
                        break;
                    }

                    case 2: {
                        int itemId = mapItemId(handLayouts[1][paramInt][i++]);
                        for (int entry = 0; entry < menuTitle.length / 5; entry++) {
                            if (menuTitle[entry * 5] == itemId) {
                                menuTitle[entry * 5 + 1] = 4;
                            }
                        }
                        break;
                    }
                }
                continue;
            }

            if (screenId == 10) {
                if (autoPlay && (b1 == 4 || b1 == 6)) {
                    activeScripts &= (1 << paramInt ^ 0xFFFFFFFF);
                    return;
                }
                switch (b1) {
                    case 7: {
                        long l = 0L;
                        int itemId = mapItemId(handLayouts[1][paramInt][i++]);
                        actorBits |= (1L << itemId);

                        actorSlots[itemId].posX = (handLayouts[1][paramInt][i++] & 0xff) << 1;
                        actorSlots[itemId].posY = (handLayouts[1][paramInt][i++] & 0xff) << 1;
                        break;
                    }

                    case 8: {
                        int itemId = mapItemId(handLayouts[1][paramInt][i++]);
                        actorSlots[itemId].setIndex(handLayouts[1][paramInt][i++] & 0xff);
                        actorSlots[itemId].statusFlags[0] |= handLayouts[1][paramInt][i++];
                        break;
                    }

                    case 5: {
                        int itemId = mapItemId(handLayouts[1][paramInt][i++]);
                        actorSlots[itemId].xBounds[0] = (handLayouts[1][paramInt][i++] & 0xff) << 1;
                        actorSlots[itemId].yBounds[0] = (handLayouts[1][paramInt][i++] & 0xff) << 1;
                        break;
                    }

                    case 1: {
                        int itemId = mapItemId(handLayouts[1][paramInt][i++]);
                        actorSlots[itemId].statusFlags[0] &= 0xFFFFFFFB;
                        break;
                    }

                    case 2: {
                        int itemId = mapItemId(handLayouts[1][paramInt][i++]);
                        actorSlots[itemId].statusFlags[0] |= 0x4;
                        break;
                    }

                    case 3:
                        scoreAccum |= 1;
                        break;

                    // Only the opcode byte is consumed here. Because screenId is checked on every
                    // pass, the bytes that follow are read as further commands under the screen 8
                    // rules.
                    case 4:
                    case 6:
                        screenId = 8;
                        break;
                }
            }
        }
    }

    private static boolean checkGate(boolean forceBonus) {
        // When blocked, this sets a timed state and a full-screen clip and returns false. Gate 0
        // applies from level 9 and gate 1 from level 17, unless the matching betOptions entry is
        // set or coins2[0] reaches the limit.
        int i = (menuData[1][headerData[1][1]] & 0xFF) - 33;
        if (forceBonus)
            i = conditionIndex;
        if (i == 0 && level >= 9 && betOptions[0] == 0 && coins2[0] < 200) {
            discardCount = 224;
            currentState = 2;
            actionTimer = 15;
            setClipRect(0, 0, 128, 140);
            return false;
        }
        if (i == 1 && level >= 17 && betOptions[1] == 0 && coins2[0] < 50) {
            discardCount = 224;
            currentState = 2;
            actionTimer = 15;
            setClipRect(0, 0, 128, 140);
            return false;
        }
        return true;
    }

    private static int findLevelIndex(int paramInt) {
        int i;
        // The result counts the leading thresholds that are at most paramInt, so the table is
        // expected in ascending order. With thresholds {5, 10, 20}: 12 gives 2, 3 gives 0, and 25
        // gives 3.
        for (i = 0; i < levelThresholds.length && paramInt >= levelThresholds[i]; i++);
        return i;
    }

    public static boolean isFlagSet(int paramInt) {
        // Returns bit paramInt of one of two fixed 32-bit masks, chosen by bonusOffset. Indexes of
        // 32 and above are always false.
        if (paramInt < 32) {
            int i = bonusOffset == 0 ? 605032320 : 1139671164;
            i = i >> paramInt & 0x1;
            if (i == 1)
                return true;
            return false;
        }
        return false;
    }

    private static int mapItemId(int paramInt) {
        // Ids of 41 and above select handBuffer[id - 41]; since handBuffer holds 5 bytes, that
        // covers 41 to 45. Ids 0, 32, 27 and 35 are then remapped according to bonusOffset.
        if (paramInt >= 41)
            paramInt = handBuffer[(paramInt - 41)];
        if (paramInt == 0 && bonusOffset == 1)
            paramInt++;
        else if (paramInt == 32 && bonusOffset == 1)
            paramInt = 29;
        else if ((paramInt == 27 || paramInt == 35) && bonusOffset == 0)
            paramInt++;
        return paramInt;
    }

    private static void loadSprites() {
        if (sprites[(3)] == null) {
            spriteFlags[(3)] = 2;
            cardTimers[(3)] = screenId != 7 ? (short) 0 : (short) -1;
            spriteFlags[(4)] = 2;
            cardTimers[(4)] = screenId != 7 ? (short) 0 : (short) 63;
        }
        // One template array is patched and passed to each new Actor. Every byte written below is
        // overwritten on each iteration.
        byte[] b = resourceBlocks[12];
        for (int j = 0; j < 64; j++) {
            if ((activeFlags & (1L << j)) != 0L) {
                int k = j * 5;
                int n = menuTitle[k];
                // These substitutions must match the ones in mapItemId. Unlike mapItemId, ids of
                // 41 or more are not redirected through handBuffer here.
                if (bonusOffset == 1 && n == 0)
                    n++;
                if (bonusOffset == 1 && n == 32)
                    n = 29;
                if (bonusOffset == 0 && (n == 27 || n == 35))
                    n++;
                // Only the low 3 bits of b[3] are cleared before field 1 is ORed in, so any higher
                // bits in field 1 also end up set.
                b[3] = (byte)(b[3] & 0xFFFFFFF8);
                b[3] = (byte)(b[3] | menuTitle[k + 1]);
                b[6] = menuTitle[k + 2];
                writeShort(b, 7, (short)((menuTitle[k + 3] & 0xff) << 1));
                writeShort(b, 9, (short)((menuTitle[k + 4] & 0xff) << 1));
                for (int i1 = 0; i1 < 5; i1++) {
                    if ((n == 0 || n == 1) && artVariant != 0 && i1 != 0) {
                        // With artVariant 2 and i1 3, this reads index (2-1)*8 + (3-1)*2 = 12 of
                        // the default row. The partner byte gets its top bit set.
                        b[12 + 3 * i1] = defaultSlotTiles[n][(artVariant - 1) * 4 * 2 + (i1 - 1 << 1)];
                        b[13 + 3 * i1] = (byte)(defaultSlotTiles[n][(artVariant - 1) * 4 * 2 + (i1 - 1 << 1) + 1] | Byte.MIN_VALUE);
                    } else {
                        // Each item owns 10 bytes, one pair per tile: item 3, tile 2 reads indexes
                        // 34 and 35.
                        b[12 + 3 * i1] = bgImageBytes[n * 5 * 2 + (i1 << 1)];
                        b[13 + 3 * i1] = bgImageBytes[n * 5 * 2 + (i1 << 1) + 1];
                    }
                }
                if ((n == 0) || (n == 1)) {
                    b[5] = (byte)(bonusOffset == 0 ? 5 : 69);
                    b[0] = 1;
                } else {
                    b[5] = (byte)((b[12] & 0xff) == 6 ? 5 : 69);
                    b[0] = 3;
                }

                b[31] = b[13];
                actorSlots[n] = new Actor(b);
                // currentPanel is overwritten for every active entry, so it ends up describing the
                // highest set bit.
                currentPanel.itemId = n;
                currentPanel.levelIndex = findLevelIndex(n);
            }
        }
    }

    private static void renderFrame2() {
        for (Actor a = currentItem; a != null; a = a.nextActor)
            a.update();
        animateScroll();
        updateScroll();
        runEvents();

        drawClipped(viewRect[1][0] - viewRect[2][0], viewRect[1][1] - viewRect[2][1], viewRect[1][2] - viewRect[1][0], viewRect[1][3] - viewRect[1][1], 0, 13);
        screenGraphics.setClip(0, 13, viewRect[1][2] - viewRect[1][0], viewRect[1][3] - viewRect[1][1]);

        // Back layers, then events, then front layers, so events are drawn between the two actor
        // layers.
        if ((currentState == 0 || currentState == 6) && currentState != 3 || forceRender) {
            for (Actor a = currentItem; a != null; a = a.nextActor)
                a.draw(screenGraphics, a.backLayer, 0 - viewRect[1][0], 13 - viewRect[1][1]);
            drawEvents(screenGraphics, 0, 13);
        }

        if ((currentState == 0 || currentState == 6) && currentState != 3 || forceRender)
            for (Actor a = currentItem; a != null; a = a.nextActor) {
                a.draw(screenGraphics, a.frontLayer, 0 - viewRect[1][0], 13 - viewRect[1][1]);
            }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 140);
    }

    private static void resetState() {
        for (int i = 0; i < 267; i++) {
            // Sprites 1, 3 and 4 are kept loaded across stages. Other sprites flagged 1 are
            // released.
            if (spriteFlags[i] == 1 && i != 1 && i != 3 && i != 4)
                releaseSprite(i, true);
        }
        SpriteFont.rectCount = 0;
        resetEventList();
        initEventQueue();
        animDataA = null;
        animDataB = null;
        animDataC = null;
        animDataD = null;
        Actor.activeIndex = -1;
        Actor.itemData = null;
        flags = 0;
        betAmount = 0;
        offscreenImage = null;
        bufferGraphics = null;
        animFrame2 = -2;
        collectGarbage();
    }

    private static void clampScore() {
        // Keeps coins2[0] within 0 to 999999, six digits.
        if (coins2[0] > 999999) {
            coins2[0] = 999999;
            return;
        }
        if (coins2[0] < 0)
            coins2[0] = 0;
    }
}
