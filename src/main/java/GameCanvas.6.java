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
    public static boolean redrawPending;
    public static Random random = new Random();
    public static int actionTimer;
    public static int keyState2;
    public static long frameStartTime;
    public static long lastFrameTime;
    public static SpriteSheet[] sprites = new SpriteSheet[267];
    public static int tickCount;
    public static int screenId = 1;
    public static int currentState;
    public static boolean suspended;
    public static int flags;
    public static boolean inputLocked;
    public static int currentScene = -1;
    public static int selectedIndex;
    public static int branchTarget;
    public static int heldKeys;
    public static int count;
    public static int level;
    public static int counter2;
    public static int betAmount;
    public static int chipCount;
    public static int eventParamC;
    public static int lastKey;
    public static int flags2;
    public static byte[] actorFlags = new byte[13];
    public static byte[][] deckPiles;
    public static int[] variables = new int[13];
    public static int eventCounter;
    public static byte[][][] cardLayouts;
    public static int hintShown;
    public static int cooldown;
    public static int eventSection;
    public static byte[] musicSlots = new byte[3];
    public static int bonus;
    public static SpriteSheet textRenderer;
    public static int countdown;
    public static byte[] betSlots = new byte[2];
    public static int coins;
    public static int actorSpeed;
    public static byte[] actorTable = new byte[41];
    public static Actor[] actorSlots = new Actor[41];
    public static long ActorsBits;
    public static int[][] viewRect = new int[4][4];
    public static byte[][] buffers = new byte[3][];
    public static int[] coins2 = new int[2];
    public static int bonusOffset = 0;
    public static byte[] actorVars = new byte[41];
    public static byte[][] headerData;
    public static int scrollX;
    public static int scrollY;
    public static int menuCursor;
    public static int menuTop;
    public static int menuLength;
    public static int eventBits = 32;
    public static int artVariant;
    public static int clipX;
    public static int animFrame;
    public static int clipWidth;
    public static int boxSize;
    public static boolean forceRender = false;
    public static byte[] codeBuffer = {0, 0, 0, 0};
    public static boolean hasLoadedImage = false;
    public static int keyMask;                  // held key bitmask

    private static void drawScene() {
        // background style bits for the current scene
        int i = 0;
        // Style bits: 1 means plain black with no title, 2, 4 and 8 add bars, and 16 adds snow.
        // Style 3 is 52, which is 4+16+32.
        if (clipX == 1) {
            i = 1;
        } else if (clipX == 2) {
            i = 3;
        } else if (clipX == 3) {
            i = 52;
        } else if (clipX == 4) {
            i = 36;
        } else if (clipX == 5) {
            i = 60;
        }

        // The background goes into the buffer only while keyState2 is 0; the increment stops it
        // being redrawn until something sets keyState2 back to 0.
        if (keyState2 == 0) {
            if ((i & 1) != 0) {

                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 128, 128);
            } else {
                sprites[116].drawSubFrames(bufferGraphics, 85, 64, 64,
                        0, 0, 0);
            }

            if ((i & 2) != 0) {
                drawBar(bufferGraphics, 8546346, 16445296, 40, 0, 47,
                        64, 22);
            }

            if ((i & 4) != 0) {
                drawBar(bufferGraphics, 16732487, 16741212, 32, 0, 63,
                        64, 31);
                drawBar(bufferGraphics, 16765006, 16247761, 40, 0, 47,
                        64, 22);
            }

            if ((i & 8) != 0) {
                drawBar(bufferGraphics, 16732487, 16741212, 0, 0, 23,
                        64, 0);
                drawBar(bufferGraphics, 16732487, 16741212, 105, 0, 23,
                        64, 0);
            }

            if ((i & 1) == 0) {
                sprites[116].drawSubFrames(bufferGraphics, 86, 64, 64,
                        0, 0, 0);

                textRenderer.currentPalette = 1;
                textRenderer.drawText(bufferGraphics, getString(1, 219), 64, 9,
                        17);
            }

            keyState2++;
        }

        // The hint panel is repainted every call, on top of the cached background.
        if (hintShown != 0 && currentState != 3 && (i & 1) == 0) {
            bufferGraphics.setColor(15616068);
            bufferGraphics.fillRect(0, 88, 128, 52);
        }

        drawClipped(0, 0, 128, 128, 0, 13);

        // clipWidth picks one of the three buffers, so it must be 0..2.
        if (animFrame != -1) {
            Actor.drawItem(animFrame, clipWidth, 0,
                    31, 96, buffers[clipWidth][animFrame],
                    -1, 1);

        }

        if ((i & 16) != 0) {
            drawSnow();
        }
    }

    private static void updateTransition() {
        // Type 9 turns into the shake (type 1) with timer 6, and the shake starts in this same
        // call because the check for type 1 comes after.
        if (boxSize == 9) {
            drawEvents(bufferGraphics, 0, 0);
            boxSize = 1;
            actionTimer = 6;
            drawClipped(viewRect[1][0]
                            - viewRect[2][0],
                    viewRect[1][1]
                            - viewRect[2][1],
                    viewRect[1][2]
                            - viewRect[1][0],
                    viewRect[1][3]
                            - viewRect[1][1], 0, 13);

        } else if (boxSize == 7
                || boxSize == 8) {
            // On reaching 0 the mode and the pause end, but this call still draws the bars once
            // more.
            if (actionTimer == 0) {
                betAmount = 0;
                boxSize = 0;
            }

            int focusedValue;
            if (boxSize == 7) {
                focusedValue = actionTimer;
            } else {
                focusedValue = 10 - actionTimer;
            }

            // Each bar is 7 pixels per timer step: at 10 both bars are 70 tall and meet in the
            // middle of the 140-pixel screen, and at 15 they are 105 and overlap.
            int height = focusedValue * 70 / 10;

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128,
                    height);
            screenGraphics.fillRect(0, 140 - height,
                    128, height);

        }

        if (boxSize == 1) {
            // Checked before the modulo below, so the divisor is never 0.
            if (actionTimer == 0) {
                needsRepaint = true;
                boxSize = 0;
                return;
            } else {
                // shake each scanline of the view horizontally by a random offset
                for (int i = 0; i < viewRect[1][3]
                        - viewRect[1][1]; ++i) {
                    screenGraphics.setClip(0,
                            13 + i,
                            viewRect[1][2]
                                    - viewRect[1][0],
                            1);
                    // The remainder takes the sign of nextInt, so the offset runs from
                    // -(actionTimer-1) to actionTimer-1.
                    int nx = random.nextInt() % actionTimer;
                    screenGraphics
                            .drawImage(
                                    offscreenImage,
                                    0
                                            + nx
                                            - (viewRect[1][0] - viewRect[2][0]),
                                    13
                                            - (viewRect[1][1] - viewRect[2][1]),
                                    0);
                }

                // Restores the full clip so later drawing is not limited to the last scanline.
                screenGraphics.setClip(0, 0, 128, 140);
            }
        }
    }

    private static void startScene(int id) {
        // Asking for the scene already showing does nothing, except scene 0, which always
        // restarts.
        if (currentScene == id && id != 0) {
            return;
        }

        // Scene ids come in as signed bytes; past level 161 any id of -92 or below is read as
        // unsigned, so -92 becomes 164.
        if (level > 161 && id <= -92) {
            id += 256;
        }

        currentScene = id;
        currentState = 3;
        redrawPending = true;
        forceRender = true;
        flags2 = 0;
        lastKey = 0;

    }

    // executes the effect list of the matched branch record
    private static void runScript() {
        // The record starts with its condition length L; conditions fill bytes 1..L, then come two
        // scene bytes and the branch byte at L+1..L+3. Effects begin at L+5, so byte L+4 is
        // skipped.
        int i = deckPiles[count][0] + 4;
        i++; 

        // Each effect is four bytes (target, operation, width, value), and some targets read extra
        // bytes. An unknown target or operation reads none, so the stream stays aligned only if it
        // had none.
        while (i < deckPiles[count].length) {
            byte b0 = deckPiles[count][i++];
            byte b1 = deckPiles[count][i++];
            byte b2_a = deckPiles[count][i++];
            int n = deckPiles[count][i++] & 0xFF;

            switch (b1) {
                case 0: // set variable
                    switch (b0) {
                        case 0:
                            level = n;
                            chipCount = currentScene;
                            // branchTarget still holds the previous match here, because
                            // findMatchingBranch updates it only after runScript returns.
                            eventParamC = branchTarget;

                            if (lastKey == 2) {
                                lastKey = 0;

                                flags2 = 8;

                                flags |= 131072;
                            }

                            // Later searches start from this record instead of the first one.
                            heldKeys = count;
                            syncRecordStore(true);
                            break;
                        case 1:
                            counter2 = n;
                            break;
                        case 2:
                            betAmount = n;
                            break;
                        case 5:
                            setStage(n);
                            break;
                        case 11:
                            eventBits |= 1 << n;
                            break;
                        case 13:
                            // Falls through on purpose, so setting an actor flag also plays sound
                            // n.
                            actorFlags[n] = deckPiles[count][i++];
                            // falls through
                        case 17:
                            playSound(n);
                            break;
                        case 18:
                            actorTable[n] = deckPiles[count][i++];
                            break;
                        case 19:
                            betSlots[0] = (byte) n;
                            betSlots[1] = (byte) (deckPiles[count][i++] & 0xFF);
                            break;
                        case 20:
                            actorSpeed = (byte) n;
                            break;
                        case 22:
                            int index2 = mapItemId(n);
                            // A long holds 64 bits and Java masks the shift count to 6 bits, so a
                            // mapped index of 64 or more would set a lower bit.
                            ActorsBits |= (1L << index2);
                            actorSlots[index2].posX = 0;
                            actorSlots[index2].posY = 0;
                            setMenuState(9);
                            break;
                        case 23:
                            setMenuState(9);
                            int index = mapItemId(n);
                            ActorsBits |= (1L << index);
                            // Positions are stored halved in one unsigned byte, so they range
                            // 0..510 in steps of 2.
                            actorSlots[index].posX = (deckPiles[count][i++] & 0xFF) << 1;
                            actorSlots[index].posY = (deckPiles[count][i++] & 0xFF) << 1;
                            break;
                        case 24:
                            countdown = n;
                            screenId = 9;
                            keyState2 = 0;
                            break;
                        case 26:
                            chipCount = n;
                            syncRecordStore(true);
                            break;
                        case 27:
                            // codeBuffer has four entries, so the width byte must be 0..3. Widths
                            // 2 and 3 skip the same extra bytes that condition code 27 skips,
                            // which keeps both streams aligned.
                            codeBuffer[b2_a] = (byte) n;

                            if (b2_a == 2) {
                                i++;
                            } else if (b2_a == 3) {
                                i += 2;
                            }
                            break;
                        case 28:
                            // Same as target 19 but with the two bytes in the opposite order.
                            betSlots[0] = (byte) (deckPiles[count][i++] & 0xFF);
                            betSlots[1] = (byte) n;
                            break;
                    }
                    break;

                case 3: // set bits
                    switch (b0) {
                        case 1:
                            if (b2_a == 2) {
                                // Width 2 makes the value 16 bits, low byte first.
                                n |= (deckPiles[count][i++] & 0xFF) << 8;
                            }
                            counter2 |= n;
                            break;
                        case 4:
                            coins |= 1 << n;
                            break;
                    }
                    break;

                case 5: // add to actor value
                    switch (b0) {
                        case 10:
                            Actor.addValue(n, 2, deckPiles[count][i++], false);
                            break;
                        case 12:
                            Actor.addValue(n, 0, deckPiles[count][i++], false);
                            break;
                        case 21:
                            int val = deckPiles[count][i++] & 0xFF;
                            if (b2_a == 3) {
                                val |= (deckPiles[count][i++] & 0xFF) << 8;
                            }
                            Actor.addValue(n, 3, val, false);
                            break;
                    }
                    break;

                case 6: // subtract from actor value
                    switch (b0) {
                        case 21:
                            int val = deckPiles[count][i++] & 0xFF;
                            if (b2_a == 3) {
                                val |= (deckPiles[count][i++] & 0xFF) << 8;
                            }
                            // The same value as the add case, negated.
                            Actor.addValue(n, 3, -val, false);
                            break;
                    }
                    break;

            }
        }
    }

    // finds the first branch record from heldKeys whose conditions all hold, then runs it
    public static boolean findMatchingBranch(int mode) {
        // A nonzero betAmount pauses matching, just as it pauses the event script.
        if (betAmount > 0) {
            return false;
        }

        // Returns false if heldKeys is already at or past the last record.
        for (int b = heldKeys; b < deckPiles.length; ++b) {
            int i = 0;
            int match = 1;

            byte length = deckPiles[b][i++];

            while (i < length + 1) {
                byte code = deckPiles[b][i++];
                byte op = deckPiles[b][i++];
                byte B_ = deckPiles[b][i++];
                // Each condition is four bytes (source code, compare op, width, value), and some
                // sources read more. An unknown source leaves nA at 0.
                int nIndex = deckPiles[b][i++] & 0xff;

                int nA = 0;

                switch (code) {
                    case 0:
                        nA = level;
                        break;
                    case 1:
                        nA = counter2;
                        if (B_ == 2) {
                            nIndex |= (deckPiles[b][i++] & 0xFF) << 8;
                        }
                        break;
                    case 3:
                        nA = countdown;
                        break;
                    case 4:
                        nA = coins;
                        break;
                    case 6:

                        // Outside mode 2, sources 6 and 8 compare the value against 0.
                        if (mode == 2) {
                            nIndex = mapItemId(nIndex);
                            nA = Actor.focusActor.targetSlot;
                        }
                        break;
                    case 7:
                        if (mode == 2) {
                            nIndex = mapItemId(nIndex);
                        }
                        // Here the fourth byte is the item index, and the value to compare comes
                        // from the extra byte after it.
                        nA = buffers[1][nIndex];

                        nIndex = deckPiles[b][i++] & 0xFF;
                        break;
                    case 8:
                        if (mode == 2) {
                            nA = Actor.focusActor.status;
                        }
                        break;
                    case 9:
                        // The variable index is the fifth byte; the fourth byte stays the value to
                        // compare.
                        nA = variables[deckPiles[b][i++]];
                        break;
                    case 10:
                        nA = buffers[2][nIndex];

                        nIndex = deckPiles[b][i++] & 0xFF;

                        break;
                    case 11:
                        nA = artVariant - 1;
                        break;
                    case 12:
                        nA = buffers[0][nIndex];
                        nIndex = deckPiles[b][i++] & 0xFF;
                        if (B_ == 3) {
                            nIndex |= (deckPiles[b][i++] & 0xFF) << 8;
                        }
                        break;
                    case 14:
                        nA = bonusOffset;
                        break;
                    case 16:
                        int index = mapItemId(nIndex);
                        nA = actorVars[index];
                        nIndex = deckPiles[b][i++] & 0xFF;
                        break;
                    case 21:
                        nA = coins2[nIndex];
                        nIndex = deckPiles[b][i++] & 0xFF;
                        if (B_ == 3) {
                            nIndex |= (deckPiles[b][i++] & 0xFF) << 8;
                        }
                        break;
                    case 25:
                        // any one of several buffer comparisons is enough
                        int nR2 = 0;
                        int bCount = B_;
                        // Steps back one byte so the count's trailing byte is reread as the first
                        // sub-entry's width. Each sub-entry is width, buffer index and value (one
                        // byte, or two when width is 3).
                        i--;
                        for (int a = 0; a < bCount; ++a) {
                            B_ = deckPiles[b][i++];
                            nIndex = deckPiles[b][i++] & 0xFF;
                            nA = buffers[0][nIndex];

                            nIndex = deckPiles[b][i++] & 0xFF;
                            if (B_ == 3) {
                                nIndex |= (deckPiles[b][i++] & 0xFF) << 8;
                            }

                            switch (op) {
                                case 0:
                                    if (nA != nIndex) {
                                        match = 0;
                                    } else {
                                        nR2 = 1;
                                    }
                                    break;
                                case 1:
                                    if (nA < nIndex) {
                                        match = 0;
                                    } else {
                                        nR2 = 1;
                                    }
                                    break;
                                case 2:
                                    if (nA > nIndex) {
                                        match = 0;
                                    } else {
                                        nR2 = 1;
                                    }
                                    break;
                            }
                        }

                        // Any passing sub-comparison restores the match, even if others cleared
                        // it. Earlier conditions had already passed, or the loop would have broken
                        // out.
                        if ((nR2 != 0)) {
                            match = 1;
                        }

                        // Keeps the comparison below from running again on the last sub-entry.
                        op = 25;
                        break;
                    case 27:
                        nA = codeBuffer[B_];

                        if (B_ == 2) {
                            i++;
                        } else if (B_ == 3) {
                            i += 2;
                        }
                        break;
                }

                // Ops: 0 equal, 1 at least, 2 at most, 3 any bit shared, 4 no bit shared. An
                // unknown op always passes.
                switch (op) {
                    case 0:
                        if (nA != nIndex) {
                            match = 0;
                        }
                        break;
                    case 1:
                        if (nA < nIndex) {
                            match = 0;
                        }
                        break;
                    case 2:
                        if (nA > nIndex) {
                            match = 0;
                        }
                        break;
                    case 3:
                        if ((nA & nIndex) == 0) {
                            match = 0;
                        }
                        break;
                    case 4:
                        if ((nA & nIndex) != 0) {
                            match = 0;
                        }
                        break;
                }

                if (match == 0) {
                    // A failed level check that needs more than level+1 ends the whole search, so
                    // records after this one are not tried either.
                    if (code == 0 && nIndex > level + 1) {
                        b = deckPiles.length;
                    }
                    break;
                }
            }
            if (match != 0) {
                count = b;
                // After a full match, i points just past the conditions, at the two scene bytes.
                int nR = deckPiles[b][i++] & 0xff;
                int nR2 = deckPiles[b][i++] & 0xFF;

                // Both bytes 255 means the record runs its effect list instead of changing scene.
                // runScript reads the record through count, so count must be set first.
                if (nR == 255 && nR2 == 255) {
                    runScript();
                } else if (bonusOffset == 1 && nR2 != 255) {
                    startScene(nR2);
                } else {
                    startScene(nR);
                }

                branchTarget = deckPiles[b][i];
                return true;
            }
        }

        return false;
    }

    /**
     * hint is 1-based; runEventScript reads script hint-1, so 0 means no script.
     */
    private static void setStage(int hint) {
        hintShown = hint;
        eventSection = 0;
        cooldown = 0;
        // Sets bits 18 and 19; the script end in runEventScript sets bits 18 to 22.
        flags |= 786432;

        Actor.mainActor.posX = Actor.mainActor.waypointX[0];
        Actor.mainActor.posY = Actor.mainActor.waypointY[0];
    }

    private static void runEventScript() {
        // hintShown must be at least 1 here, or the index is -1.
        int nA = hintShown - 1;
        int mode = -1;
        // skipping runs the rest of the script without pausing
        if ((keyMask & 0x8000) != 0) {
            // Skip mode runs the opcodes without the pauses of opcodes 7, 8, 9 and 29; opcode 13
            // still stops.
            setMenuState(2);
            betAmount = 0;
            mode = 2;
        }

        if (betAmount > 0) {
            return;
        }

        // Each opcode is followed by its own arguments. cooldown is the read offset within section
        // eventSection, and it survives between calls so a paused script resumes where it stopped.
        while (cooldown < cardLayouts[nA][eventSection].length) {
            switch (cardLayouts[nA][eventSection][cooldown++]) {
                case 1:
                    countdown = cardLayouts[nA][eventSection][cooldown++];
                    keyState2 = 0;
                    screenId = 8;
                    hasLoadedImage = true;
                    break;
                case 2:
                    byte value = cardLayouts[nA][eventSection][cooldown++];
                    byte nK = cardLayouts[nA][eventSection][cooldown++];
                    actorFlags[nK] = (byte) value;
                    syncRecordStore(true);
                    break;
                case 3:
                    int nP1;
                    nP1 = cardLayouts[nA][eventSection][cooldown++];
                    nP1 = mapItemId(nP1);
                    actorSlots[nP1].setAction(cardLayouts[nA][eventSection][cooldown++] & 0xFF);
                    // Replaces only bit 0 of the first state flag with the third argument, then
                    // ORs the rest of that argument in.
                    actorSlots[nP1].stateFlags[0] &= -2;
                    actorSlots[nP1].stateFlags[0] |= (byte) cardLayouts[nA][eventSection][cooldown++];
                    break;
                case 4:
                    // Opcode 4 has one argument and ignores it.
                    cooldown++;
                    break;
                case 5:
                    nP1 = cardLayouts[nA][eventSection][cooldown++];
                    nP1 = mapItemId(nP1);
                    actorSlots[nP1].stateFlags[0] |= 4;
                    break;
                case 6:
                    nP1 = cardLayouts[nA][eventSection][cooldown++];
                    nP1 = mapItemId(nP1);
                    actorSlots[nP1].stateFlags[0] &= -5;
                    break;
                case 7:
                    nP1 = cardLayouts[nA][eventSection][cooldown++];
                    nP1 = mapItemId(nP1);
                    actorSlots[nP1].posX = (cardLayouts[nA][eventSection][cooldown++] & 0xFF) << 1;
                    actorSlots[nP1].posY = (cardLayouts[nA][eventSection][cooldown++] & 0xFF) << 1;
                    Actor.pendingTarget = -1;

                    if (mode != 2) {
                        return;
                    }
                    break;
                case 8:
                    startScene(cardLayouts[nA][eventSection][cooldown++] & 0xFF);
                    branchTarget = cardLayouts[nA][eventSection][cooldown++];
                    if (mode != 2) {
                        return;
                    }
                    break;
                case 9:
                    betAmount = cardLayouts[nA][eventSection][cooldown++];
                    if (mode != 2) {
                        return;
                    }
                    break;
                case 10:
                    level = cardLayouts[nA][eventSection][cooldown++] & 0xFF;
                    // Runs before the save, so the save includes it.
                    headerData[0][3] = -1;
                    syncRecordStore(true);
                    break;
                case 11:
                    playSound(cardLayouts[nA][eventSection][cooldown++]);
                    break;
                case 12:

                    byte mode2;
                    if ((mode2 = cardLayouts[nA][eventSection][cooldown++])
                            == 0) {

                        resetMode();
                        needsRepaint = true;
                    } else {
                        setMode(mode2, -1, -1, -1);
                    }
                    break;
                case 13:
                    setStage(cardLayouts[nA][eventSection][cooldown++]);
                    return;
                case 14:
                    nP1 = cardLayouts[nA][eventSection][cooldown++];
                    nP1 = mapItemId(nP1);
                    actorSlots[nP1].waypointX[0] = (cardLayouts[nA][eventSection][cooldown++] & 255) << 1;
                    actorSlots[nP1].waypointY[0] = (cardLayouts[nA][eventSection][cooldown++] & 255) << 1;
                    break;
                case 15:
                    byte cardId = cardLayouts[nA][eventSection][cooldown++];

                    // musicSlots has three entries, so at most three of these can run before bonus
                    // is reset.
                    musicSlots[bonus++] = cardId;
                    break;
                case 16:
                    boxSize = cardLayouts[nA][eventSection][cooldown++];

                    if (boxSize == 7 || boxSize == 8
                            || boxSize == 9) {
                        // betAmount pauses this script and findMatchingBranch while the bars run;
                        // updateTransition clears it when a type 7 or 8 transition reaches 0.
                        actionTimer = 15;
                        betAmount = 15;
                    }
                    break;
                case 17:
                    nP1 = cardLayouts[nA][eventSection][cooldown++];
                    nP1 = mapItemId(nP1);
                    buffers[1][nP1] = cardLayouts[nA][eventSection][cooldown++];
                    break;
                case 18:
                    int val1 = cardLayouts[nA][eventSection][cooldown++];
                    int val2 = cardLayouts[nA][eventSection][cooldown++] & 0xFF
                            | (cardLayouts[nA][eventSection][cooldown++] & 0xFF) << 8;
                    // Targets 0 and 1 take the full 16-bit value in coins2. Higher targets store
                    // it in buffers[0] cut to a byte, so 300 becomes 44.
                    if (val1 >= 2) {
                        buffers[0][val1] = (byte) val2;
                    } else {
                        coins2[val1] = val2;
                    }
                    break;

                case 19:
                    // advance to 9:00 on the next day
                    int day = coins2[1] / 60 / 24 + 1;
                    coins2[1] = (24 * 60 * day) + 9 * 60;
                    break;
                case 20:
                    eventCounter++;
                    // The counter never rests on 4 with bonusOffset 1 or on 5 with bonusOffset 0,
                    // so 3 steps to 5 or 4 steps to 6.
                    if (bonusOffset == 1 && eventCounter == 4) {
                        eventCounter++;
                    }
                    if (bonusOffset == 0 && eventCounter == 5) {
                        eventCounter++;
                    }
                    break;
                case 21:
                    countdown = cardLayouts[nA][eventSection][cooldown++];
                    screenId = 9;
                    keyState2 = 0;
                    break;
                case 22:
                    int val3 = cardLayouts[nA][eventSection][cooldown++];
                    int val4 = cardLayouts[nA][eventSection][cooldown++] & 0xFF
                            | (cardLayouts[nA][eventSection][cooldown++] & 0xFF) << 8;
                    if (val3 >= 2) {
                        Actor.addValue(val3, 0, val4, false);
                    } else {
                        coins2[val3] += val4;
                    }
                    break;
                case 23:
                    int val5 = cardLayouts[nA][eventSection][cooldown++];
                    int val6 = cardLayouts[nA][eventSection][cooldown++] & 0xFF
                            | (cardLayouts[nA][eventSection][cooldown++] & 0xFF) << 8;
                    if (val5 >= 2) {
                        Actor.addValue(val5, 0, -val6, false);
                    } else {
                        coins2[val5] -= val6;
                    }
                    break;
                case 24:
                    betSlots[0] = cardLayouts[nA][eventSection][cooldown++];
                    betSlots[1] = cardLayouts[nA][eventSection][cooldown++];

                    break;
                case 25:
                    byte num1 = cardLayouts[nA][eventSection][cooldown++];
                    byte num2 = cardLayouts[nA][eventSection][cooldown++];
                    swapTiles(num1, num2);
                    break;
                case 26:
                    chipCount = cardLayouts[nA][eventSection][cooldown++] & 0xFF;
                    syncRecordStore(true);
                    break;
                case 27:
                    screenId = cardLayouts[nA][eventSection][cooldown++];
                    break;
                case 28:
                    actorSpeed = cardLayouts[nA][eventSection][cooldown++];
                    break;
                case 29:
                    int branch = cardLayouts[nA][eventSection][cooldown++] & 0xFF;
                    // With bonusOffset 1 the next scene id is used, matching the alternate scene
                    // byte in findMatchingBranch.
                    if (bonusOffset == 1) {
                        branch++;
                    }
                    startScene(branch);
                    branchTarget = cardLayouts[nA][eventSection][cooldown++];
                    if (mode != 2)
                        return;

                    break;
            }

            // In normal mode the loop finishes the current section only; the next section starts
            // on a later call.
            if (mode != 2) {
                continue;
            }

            int i = cooldown;
            if (cooldown >= cardLayouts[nA][eventSection].length) {
                ++eventSection;
                cooldown = 0;

            }

            if (eventSection < cardLayouts[nA].length) {
                continue;
            }

            // All sections are done in skip mode. cooldown gets back the end offset of the last
            // section so the end-of-script check below can see it finished.
            eventSection = 2;

            currentScene = 0;
            branchTarget = -1;
            currentState = 0;
            cooldown = i;
            break;
        }

        // Section 2 is the last one run in normal mode: finishing it ends the script, clears the
        // hint, stops all actors and moves the main actor back to its first waypoint.
        if (cooldown == cardLayouts[nA][eventSection].length) {
            cooldown = 0;

            if (eventSection == 2) {

                hintShown = 0;

                for (int i = 0; i < 41; ++i) {
                    if (actorSlots[i] != null) {
                        actorSlots[i].moveState = 0;
                    }
                }

                flags |= 8126464;

                Actor.mainActor.moveTo(Actor.mainActor.waypointX[0],

                Actor.mainActor.waypointY[0]);

                return;
            }

            ++eventSection;

        }
    }

}
