import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * This table is indexed by countdown, so countdown must stay within 0..12, the same range as
     * actorFlags and the rows of dailyFlags.
     */
    public static int[] cardValueTable = {4, 2, -1, -1, -1, -1, 1, 5, -1, 6, -1, -1, 3};
    public static Graphics screenGraphics;
    public static Image offscreenImage;
    public static boolean cutsceneEnded;
    public static boolean dialogDirty;
    public static Random random = new Random();
    public static int actionTimer;
    public static int keyState2;
    public static long lastFrameTime;
    public static long lastTick;
    public static int animTick2;
    public static Sprite[] sprites = new Sprite[267];
    public static Actor[] effects = new Actor[64];
    public static byte[] effectFlags = new byte[64];
    public static long activeMask;
    public static int counter;
    public static int cursorY;
    public static int cursorRow;
    // Head of the linked list of actors in the current scene.
    public static Actor currentItem = null;
    public static int screenId = 1;
    public static int currentState;
    public static boolean confirmPending;
    public static int flags;
    public static int currentScene = -1;
    public static int cursorIndex;
    public static int lastIndex;
    public static int branchTarget;
    public static int level;
    public static int betAmount;
    public static int chipCount;
    public static short[] scrollPos = new short[2];
    public static int flags2;
    public static byte[] actorFlags = new byte[13];
    public static int discardCount;
    public static int hintShown;
    public static Sprite textRenderer;
    public static byte[] cardSheetData;
    public static int countdown;
    public static byte[][] animDataC;
    public static byte[][] animDataD;
    public static byte[] betSlots = new byte[2];
    public static int coins;
    public static int actorSpeed;
    public static byte[] levelThresholds;
    public static Actor[] actorSlots1 = new Actor[41];
    public static int[][] viewRect = new int[4][4];
    public static byte[][] buffers = new byte[3][];
    public static int[] coins2 = new int[2];
    public static int bonusOffset = 0;
    public static int auxCounter;
    public static byte[] playerName;
    /**
     * There is one entry per actor slot, matching actorSlots1.
     */
    public static byte[] actorCooldowns = new byte[41];
    public static byte[][] shopData = new byte[3][];
    public static byte[][] menuItems;
    public static byte[][] menuState;
    public static int menuId;
    public static int menuX;
    public static int menuY;
    public static int menuParam;
    public static int frameFlag;
    public static Actor uiActor;
    public static int spacing = 32;
    public static int cutsceneMode;
    public static int cutsceneParam1;
    public static int cutsceneParam2;
    public static int cutsceneParam3;
    public static int[][] particles;
    public static int offsetX;
    public static int offsetY;
    public static int nameDisplayMode = 0;
    /**
     * See the reset in updateGame: the first phase step from here lands on 0, not -1.
     */
    public static int dayPhase = -2;
    public static byte[][] dailyFlags = (byte[][]) null;
    public static int dayCount = 1;
    public static byte[] dailyCounters = {0, 0};
    public static boolean menuCancelled = false;
    public static boolean redrawScene = false;
    public static byte musicState = 0;
    public static boolean eventsLocked = false;
    public static final int[] PARTICLE_COLORS = {16777215, 16711680, 16776960, 16711935};
    public static int offerStep = 0;
    public static boolean offerAccepted = false;
    public static int keysPressed;

    private static void updateGame() {
        int clockTicked = 0;
        frameFlag = 0;
        // The sound for the current scene plays once, on the second frame after musicState is
        // reset to 0.
        if (musicState == 0) {
            musicState = 1;
        } else if (musicState == 1) {
            playSound(cardValueTable[countdown]);
            musicState = 2;
        }
        pollKeys();
        if (currentState == 0) {
            int secondElapsed = 0;
            int elapsed;
            // Gaps of a second or more are dropped rather than added, so a long pause does not
            // advance the in-game clock. Only one second is counted per frame, and the remainder
            // is kept; for example, 1200 becomes 200.
            if ((elapsed = (int) (lastFrameTime - lastTick)) < 1000) {
                animTick2 += elapsed;
            }
            if (animTick2 > 1000) {
                if (betAmount > 0) {
                    betAmount--;
                }
                if (flags2 > 0) {
                    flags2--;
                }
                animTick2 -= 1000;
                secondElapsed = 1;
            }
            if (level >= 6) {
                setSoftkeys(12, 13, 0);
            } else if (level < 6) {
                setSoftkeys(12, 0, 0);
            }
            if (hintShown == 0) {
                if (secondElapsed != 0) {
                    Actor.adjustStat(1, 3, 1, false);
                    if (coins2[1] % 60 == 0) {
                        Actor.adjustStat(0, 0, 5, true);
                        Actor.adjustStat(1, 0, -10, true);
                        Actor.adjustStat(2, 0, 10, true);
                        Actor.adjustStat(4, 0, -25, true);
                        for (int slot = 0; slot < 41; slot++) {
                            if (actorCooldowns[slot] > 0) {
                                // Cooldowns drop by up to 25 and never go below zero; for example,
                                // 30 becomes 5 and 10 becomes 0.
                                actorCooldowns[slot] -= actorCooldowns[slot] > 25 ? (byte) 25 : actorCooldowns[slot];
                            }
                        }
                    }
                    // A new day begins every 1440 counted units.
                    if (coins2[1] / (dayCount * 1440) > 0) {
                        for (int scene = 0; scene < 13; scene++) {
                            if (dailyFlags[scene] != null) {
                                for (int entry = 0; entry < dailyFlags[scene].length; entry++) {
                                    dailyFlags[scene][entry] = 0;
                                }
                            }
                        }
                        dayCount++;
                        dailyCounters[0] = 0;
                        dailyCounters[1] = 0;
                    }
                    clockTicked = 1;
                }
                // These bits are set again every frame while no hint is shown.
                flags |= 0x180000;
                if ((keysPressed & 0x8000) != 0) {
                    screenId = 12;
                    keyState2 = 0;
                    resetInput(2);
                }
                if ((keysPressed & 0x10000) != 0 && coins != 0 && level >= 6) {
                    screenId = 9;
                    keyState2 = 0;
                    resetInput(2);
                }
            }
            if (clockTicked != 0 && hintShown == 0 && actorFlags[countdown] == -1) {
                dayPhase++;
                // dayPhase cycles 0, 1, 2. Its starting value of -2 first steps to -1, which also
                // resets to 0. It only advances while the current scene's actorFlags entry is -1.
                if (dayPhase == 3 || dayPhase == -1) {
                    dayPhase = 0;
                }
            }
            if (hintShown != 0 && currentState != 3) {
                updateCutscene();
                setSoftkeys(11, 0, 0);
            }
            if (currentState == 0) {
                for (Actor actor = currentItem; actor != null; actor = actor.next) {
                    actor.update();
                }
                updateActors();
                updateCamera();
            }
            updateHud();
            if (clockTicked != 0 && !eventsLocked) {
                triggerEvent(1);
            }
        }
        if (screenId != 10) {
            return;
        }
        if (cutsceneMode != 0) {
            drawCutscene();
        } else {
            drawMap(viewRect[1][0] - viewRect[2][0], viewRect[1][1] - viewRect[2][1], viewRect[1][2] - viewRect[1][0], viewRect[1][3] - viewRect[1][1], 0, 13);
            // Drawing is clipped to the view area below the 13-pixel top strip.
            screenGraphics.setClip(0, 13, viewRect[1][2] - viewRect[1][0], viewRect[1][3] - viewRect[1][1]);
            // Lower layers of all actors are drawn before the overlay and upper layers after it,
            // so upper layers cover the overlay. redrawScene forces one pass and is then cleared.
            if ((currentState == 0 || currentState == 6) && currentState != 3 || redrawScene) {
                for (Actor actor = currentItem; actor != null; actor = actor.next) {
                    actor.drawLayer(screenGraphics, actor.lowerLayer, 0 - viewRect[1][0], 13 - viewRect[1][1]);
                }
                drawOverlay(screenGraphics, 0, 13);
            }
            if ((currentState == 0 || currentState == 6) && currentState != 3 || redrawScene) {
                for (Actor actor = currentItem; actor != null; actor = actor.next) {
                    actor.drawLayer(screenGraphics, actor.upperLayer, 0 - viewRect[1][0], 13 - viewRect[1][1]);
                }
                redrawScene = false;
            }
            drawStatusBar();
            screenGraphics.setClip(0, 0, 128, 140);
        }
        switch (currentState) {
            case 1:
                if (menuId != 2) {
                    drawMenu(screenGraphics);
                    // actionTimer is set to 6 on confirm, and the choice is acted on when it
                    // equals 1. While it is running, flags is forced to 8 each frame.
                    if (actionTimer > 0) {
                        flags = 8;
                    }
                    drawMenuItems(screenGraphics);
                    drawScrollArrow(1);
                    if ((keysPressed & 0x14020) != 0) {
                        resetInput(6);
                        actionTimer = 6;
                        playSound(8);
                    }
                    if (actionTimer == 1) {
                        // This branch runs only for menuId 9, whose records live in shopData[2].
                        if (menuId - 3 == 6) {
                            int pos = 0;
                            byte cost = 0;
                            // Each shop record is a pair count followed by that many key/value
                            // byte pairs. This loop skips the records before the selected row.
                            for (int entry = 0; entry < menuState[menuId][1]; entry++) {
                                int skip = shopData[menuId - 7][pos++] * 2;
                                pos += skip;
                            }
                            byte pairCount = shopData[menuId - 7][pos++];
                            for (int entry = 0; entry < pairCount; entry++) {
                                byte key = shopData[menuId - 7][pos++];
                                byte value = shopData[menuId - 7][pos++];
                                if (key == 13) {
                                    cost = value;
                                }
                            }
                            // Costs are stored as negative values and added to the coins. If the
                            // sum would go below zero, the purchase is refused. This break leaves
                            // the whole switch, so the softkeys are not reset this frame.
                            if (coins2[0] + cost < 0) {
                                showMessage(224);
                                break;
                            }
                        }
                        Actor.player.action = 3;
                        Actor.player.timer = 8;
                        Actor.target.action = 0;
                        currentState = 0;
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        openMenu(2, menuX, menuY);
                        resetInput(2);
                        menuCancelled = true;
                        redrawScene = true;
                        flags = 8;
                        playSound(7);
                    }
                } else {
                    drawMenu(screenGraphics);
                    drawScrollArrow(1);
                    drawScrollArrow(2);
                    if ((keysPressed & 0x14020) != 0) {
                        resetInput(6);
                        actionTimer = 6;
                        playSound(8);
                    }
                    // The confirmed row opens its submenu, whose id is 3 plus the selected row.
                    if (actionTimer == 1) {
                        openMenu(3 + menuState[menuId][1], 72, 34);
                        flags = 8;
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        currentState = 0;
                        resetInput(2);
                        playSound(7);
                    }
                }
                setSoftkeys(4, 7, 0);
                break;
            case 2:
                if (actionTimer > 0) {
                    flags = 8;
                }
                drawShop(screenGraphics);
                drawScrollArrow(1);
                setSoftkeys(4, 7, 0);
                if ((keysPressed & 0x14020) != 0) {
                    resetInput(6);
                    actionTimer = 6;
                    playSound(8);
                }
                if (actionTimer == 1) {
                    int itemId = animDataC[Actor.currentPlace][Actor.itemOffset + 1 + menuState[menuId][1]] & 0xff;
                    short itemFlags;
                    // Items with bit 0x400 set skip the price check. The price at offset 3 is
                    // added to the coins, so a negative price is a charge.
                    if (((itemFlags = readShort(animDataD[itemId], 1)) & 0x400) == 0) {
                        short price = readShort(animDataD[itemId], 3);
                        if (coins2[0] + price < 0) {
                            showMessage(224);
                            break;
                        }
                    }
                    int placeType;
                    if (((placeType = animDataC[Actor.currentPlace][4] & 0xff) == 117 || placeType == 82)
                            && (menuItems[0][menuState[0][1]] != 17 || menuItems[10][menuState[10][1]] != 22)) {
                        if (countdown == 9 && level < 25) {
                            showMessage(223);
                            break;
                        }
                        // Place type 82 also requires at least 250 coins on hand, whatever the
                        // item price.
                        if (placeType == 82 && coins2[0] < 250) {
                            showMessage(224);
                            break;
                        }
                    }
                    // Place types 117 and 50 hold the player for 80 ticks instead of 8.
                    if (placeType != 117 && placeType != 50) {
                        Actor.player.timer = 8;
                        currentState = 0;
                    } else {
                        if (placeType == 50 && level < 6) {
                            showMessage(233);
                            break;
                        }
                        if (placeType == 117 && buffers[0][0] > 60) {
                            showMessage(105);
                            break;
                        }
                        Actor.player.timer = 80;
                        currentState = 0;
                    }
                    Actor.player.action = 2;
                    Actor.player.useItem(itemId);
                }
                if ((keysPressed & 0x8000) != 0) {
                    currentState = 0;
                    resetInput(2);
                    playSound(7);
                }
                break;
            case 3:
                if (handleDialogKeys() == -1) {
                    currentState = 0;
                    if (hintShown == 0) {
                        if (cutsceneMode == 0) {
                            finishDialog();
                        } else {
                            endCutscene();
                        }
                    }
                    currentScene = 0;
                }
                if (currentState != 0) {
                    drawDialog(2, currentScene);
                }
                screenGraphics.setClip(0, 0, 128, 14);
                setSoftkeys(0, 5, 0);
                break;
            case 5:
                drawMessage();
                break;
            default:
                break;
        }
        if (currentState == 0) {
            if ((flags & 0x10000) != 0 && Actor.target != null) {
                int textY;
                // Put the portrait at the top (y 32) when the target is low in the view, otherwise
                // at the bottom (y 127). For example, a view-relative y of 80 gives 32.
                if ((textY = Actor.target.posY[0] - viewRect[1][1] > 73 ? 32 : 140) == 140) {
                    textY -= 13;
                }
                if (cutsceneMode == 0) {
                    drawPortrait(Actor.target.portrait, 64, textY, 0);
                }
            } else if ((flags & 0x20000) != 0 && flags2 < 7) {
                if (flags2 == 0) {
                    flags &= ~0x20000;
                } else {
                    sprites[116].drawFrame(screenGraphics, 37, 64, 130, 0, 0, 0);
                    textRenderer.fontStyle = 0;
                    Sprite.setTextOffset(scrollPos[0], scrollPos[1]);
                    textRenderer.drawText(screenGraphics, getText(2, chipCount), 64, 130, 17);
                }
            }
        }
        if (currentState == 6) {
            switch (offerStep) {
                case 0:
                    if (coins2[0] < 5) {
                        showMessage(226);
                        break;
                    }
                    dialogDirty = true;
                    branchTarget = 13;
                    drawDialog(1, 225);
                    setSoftkeys(9, 8, 0);
                    if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x10000) != 0) {
                        dialogDirty = true;
                        branchTarget = 0;
                        drawDialog(1, 228);
                        offerStep++;
                        offerAccepted = true;
                        redrawScene = true;
                        setSoftkeys(0, 5, 0);
                        resetInput(0);
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        dialogDirty = true;
                        branchTarget = 0;
                        drawDialog(1, 227);
                        offerStep++;
                        offerAccepted = false;
                        redrawScene = true;
                        setSoftkeys(0, 5, 0);
                        resetInput(0);
                    }
                    break;
                case 1:
                    if (offerAccepted) {
                        dialogDirty = true;
                        drawDialog(1, 228);
                    } else {
                        dialogDirty = true;
                        drawDialog(1, 227);
                    }
                    if ((keysPressed & 0x4020) == 0 && (keysPressed & 0x10000) == 0) {
                        break;
                    }
                    offerStep = 0;
                    if (offerAccepted) {
                        showMessage(230);
                        Actor.adjustStat(9, 0, 3, false);
                        Actor.adjustStat(0, 3, -5, false);
                    } else {
                        showMessage(229);
                        Actor.adjustStat(9, 0, -1, false);
                    }
                    redrawScene = true;
                    resetInput(0);
                    break;
                default:
                    break;
            }
        } else {
            // Bit 0x100000, which is set each frame while no hint is shown, is kept only in state
            // 6.
            flags &= ~0x100000;
        }
        // Scene positions in animDataC are stored at half scale, hence the shift. Frame 5 is shown
        // when the player is already at the marked place.
        if ((betSlots[0] == countdown || betSlots[0] == 127) && currentState == 0) {
            int markerFrame = 4;
            if (Actor.currentPlace == betSlots[1]) {
                markerFrame = 5;
            }
            Actor.marker.showAt(Actor.marker.upperLayer, markerFrame, (animDataC[betSlots[1]][2] & 0xff) << 1, (animDataC[betSlots[1]][3] & 0xff) << 1);
            drawMarker((animDataC[betSlots[1]][2] & 0xff) << 1, (animDataC[betSlots[1]][3] & 0xff) << 1);
        }
        // Value 126 marks an actor instead of a place. The marker sits 40 pixels above it and
        // switches to frame 5 within 25 units of the player.
        if (betSlots[0] == 126 && currentState == 0) {
            int markerFrame = 4;
            if (Actor.distance(Actor.player.posX[0], Actor.player.posY[0], actorSlots1[betSlots[1]].posX[0], actorSlots1[betSlots[1]].posY[0]) < 25) {
                markerFrame = 5;
            }
            Actor.marker.showAt(Actor.marker.upperLayer, markerFrame, actorSlots1[betSlots[1]].posX[0] & 0xff, (actorSlots1[betSlots[1]].posY[0] & 0xff) - 40);
            drawMarker(actorSlots1[betSlots[1]].posX[0] & 0xff, (actorSlots1[betSlots[1]].posY[0] & 0xff) - 40);
        }
        if (betSlots[0] == -10 && currentState == 0) {
            Actor.marker.hide(Actor.marker.upperLayer);
        }
        uiActor.update();
        refreshScreen();
        if (betAmount == 0 && level == 205) {
            setGameState(15, 0, 0);
        }
    }

    /**
     * The id is stored in discardCount and read back by drawMessage each frame until confirm or
     * back is pressed.
     */
    public static void showMessage(int messageId) {
        discardCount = messageId;
        currentState = 5;
        setSoftkeys(4, 0, 0);
        refreshScreen();
    }

    private static void drawMessage() {
        sprites[116].drawFrame(screenGraphics, 23, 64, 70, 0, 0, 0);
        textRenderer.fontStyle = 0;
        textRenderer.drawTextBox(screenGraphics, getText(1, discardCount), 0, 64, 85, 120, 28, 3);
        if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x8000) != 0) {
            resetInput(1);
            currentState = 0;
            setSoftkeys(12, 13, 0);
            refreshScreen();
        }
    }

    /**
     * Returns -1 only when the text box reported no further page (lastIndex -1). Otherwise confirm
     * moves cursorIndex to the next page start.
     */
    private static int handleDialogKeys() {
        if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x10000) != 0) {
            dialogDirty = true;
            resetInput(2);
            if (lastIndex == -1) {
                lastIndex = 0;
                cursorIndex = 0;
                return -1;
            }
            cursorIndex = lastIndex;
        }
        return 0;
    }

    private static void drawDialog(int textGroup, int textId) {
        // The full box is painted only when dialogDirty is set. Every frame just the 10x10 corner
        // at 118,130 is repainted, for the page indicator.
        if (dialogDirty) {
            flags &= ~0x10000;
            if (cutsceneMode <= 2) {
                sprites[116].drawFrame(screenGraphics, 23, 64, 110, 0, 0, 0);
                textRenderer.fontStyle = 0;
            } else {
                textRenderer.fontStyle = 1;
            }
            lastIndex = textRenderer.drawTextBox(screenGraphics, getText(textGroup, textId), cursorIndex, 4, 125, 108, 28, 6);
            // drawPortrait shows the plain name while uiActor.timer is above 2, and after that the
            // scrolling line.
            uiActor.timer = 15;
            drawPortrait(branchTarget, 64, 110, 0);
            dialogDirty = false;
        }
        screenGraphics.setClip(118, 130, 10, 10);
        sprites[116].drawFrame(screenGraphics, 23, 64, 110, 0, 0, 0);
        sprites[117].drawFrame(screenGraphics, 28, 123, 135, 0, 0, 0);
    }

    private static void drawPortrait(int characterId, int x, int y, int offset) {
        int slot = -1;
        // Ids 28 and 30 share the portrait of 27 and 29.
        if (characterId == 28 || characterId == 30) {
            characterId--;
        }
        if (characterId > 1) {
            // Only slots below 8 are kept; any other slot becomes -1. With bonusOffset 1, ids 27
            // and 35 in their threshold slot use the next id.
            if ((slot = findCharacterSlot(characterId) - 1) < 8) {
                if (characterId == levelThresholds[slot] && (characterId == 27 || characterId == 35) && bonusOffset == 1) {
                    characterId++;
                }
            } else {
                slot = -1;
            }
        }
        if (characterId > -1 && (hintShown == 0 || dialogDirty)) {
            sprites[116].drawFrame(screenGraphics, 24, x - offset, y, 0, 0, 0);
            if (characterId > 1) {
                Actor.drawFace(characterId, x + 60, y - 11, offset);
            }
            int nameIndex = getNameIndex(characterId);
            textRenderer.fontStyle = 0;
            if (uiActor.timer > 2 || nameDisplayMode == 1) {
                int nameTextId = 130 + nameIndex;
                // Text ids 130 and 131 show the stored player name when one is set.
                if (130 != nameTextId && 131 != nameTextId || playerName.length <= 0 || playerName[0] == 0) {
                    // With bonusOffset 0, text id 158 shows the name one entry earlier.
                    if (bonusOffset == 0 && nameTextId == 158) {
                        textRenderer.drawText(screenGraphics, getText(1, 130 + nameIndex - 1), x + 23 - offset, y - 9, 24);
                        return;
                    }
                    if (bonusOffset == 1 && nameTextId == 158) {
                        textRenderer.drawText(screenGraphics, getText(1, 130 + nameIndex), x + 23 - offset, y - 9, 24);
                        return;
                    }
                    textRenderer.drawText(screenGraphics, getText(1, 130 + nameIndex), x + 23 - offset, y - 9, 24);
                    return;
                }
                // The stored player name is drawn 5 pixels further right than the text names.
                textRenderer.drawText(screenGraphics, playerName, x + 23 - offset + 5, y - 9, 24);
                return;
            }
            if ((flags & 0x10000) != 0) {
                if (nameIndex == 28 && bonusOffset == 0) {
                    nameIndex--;
                }
                byte[] text = getText(1, 173 + nameIndex - 2);
                // Scroll the line one step each time the timer runs out.
                if (uiActor.timer == 0) {
                    uiActor.frame++;
                    if (uiActor.frame == text.length) {
                        uiActor.frame = 0;
                    }
                    uiActor.timer = 2;
                }
                if (slot >= 0 && slot < 5) {
                    screenGraphics.setClip(29, y - 9 - 2, 59, 8);
                } else {
                    screenGraphics.setClip(19, y - 9 - 2, 69, 8);
                }
                // The line moves 6 pixels per step and wraps once frame reaches the text length.
                // Both clip choices end at x 88.
                textRenderer.drawText(screenGraphics, text, 86 - uiActor.frame * 6, y - 9, 20);
                screenGraphics.setClip(0, 0, 128, 140);
            }
        }
    }

    private static void setGameState(int state, int subState, int timer) {
        // While screenId is 10 and no hint is shown, a request for state 8 is ignored.
        if (screenId == 10 && state == 8 && hintShown == 0) {
            return;
        }
        screenId = state;
        keyState2 = subState;
        actionTimer = timer;
    }

    /**
     * The 40 particles are created on first use. x is 0..63, y is spread evenly down 128 rows with
     * up to 2 rows of jitter, size is 1..3, and only the first three colors are picked.
     */
    private static void drawParticles() {
        if (particles == null) {
            particles = new int[40][];
            for (int index = 0; index < 40; index++) {
                particles[index] = new int[4];
                particles[index][0] = abs(random.nextInt() % 64);
                particles[index][1] = 128 * index / 40 + abs(random.nextInt()) % 3;
                particles[index][2] = abs(random.nextInt()) % 20 % 3 + 1;
                particles[index][3] = PARTICLE_COLORS[abs(random.nextInt()) % 3];
            }
        }
        for (int index = 0; index < 40; index++) {
            // x drifts by -3..3 and y falls 1..2 each frame. A particle past row 128 restarts near
            // the top.
            particles[index][0] += random.nextInt() % 4;
            particles[index][1] += abs(random.nextInt() % 2) + 1;
            if (particles[index][1] > 128) {
                particles[index][0] = abs(random.nextInt()) % 64;
                particles[index][1] = abs(random.nextInt()) % 3;
            }
        }
        // The second copy is shifted 64 right and 70 down and wrapped into 128 columns and 125
        // rows below y 13. For example, x -2 draws at 126, and y 100 in copy 1 draws at 13 + 45.
        for (int copy = 0; copy < 2; copy++) {
            int shiftY = copy * 70;
            for (int index = 0; index < 40; index++) {
                screenGraphics.setColor(particles[index][3]);
                int drawX;
                if ((drawX = particles[index][0] + copy * 64) < 0) {
                    drawX += 128;
                }
                screenGraphics.fillRect(drawX % 128, 13 + (particles[index][1] + shiftY) % 125, particles[index][2], particles[index][2]);
            }
        }
    }

    private static void fillPanel(Graphics graphics, int fillColor, int edgeColor, int x, int y, int width, int height, int edgeHeight) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(edgeColor);
        // The rounded edge is centred on the bottom edge. With y 10, height 20 and edgeHeight 6,
        // it spans rows 27 to 33.
        graphics.fillRoundRect(x, y + height - (edgeHeight >> 1), width, edgeHeight, width, edgeHeight);
    }

    private static void startCutscene(int mode, int param1, int param2, int cutsceneId) {
        keyState2 = 0;
        cutsceneMode = mode;
        cutsceneParam1 = param1;
        cutsceneParam2 = param2;
        if (cutsceneId != -1) {
            loadCutscene(cutsceneId);
        }
        // The player's facing is saved so endCutscene can restore it.
        Actor.savedFacing[0] = Actor.player.facing[0];
        flags |= 0xc0000;
    }

    private static void endCutscene() {
        cutsceneEnded = true;
        cutsceneMode = 0;
        // Bit 4 is set on every part of uiActor when the cutscene ends.
        for (int part = 0; part < uiActor.partCount; part++) {
            uiActor.partFlags[part] |= 4;
        }
        // On screen 8 the player keeps the facing from the cutscene.
        if (screenId != 8) {
            Actor.player.face(Actor.savedFacing[0] & 0xff);
        }
    }
}
