import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Meni za podesavanje lika: izbor lika i nijanse, dijelovi odjece i boje, te unos imena.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean isRendering;
    public static Graphics screenGraphics;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static boolean redrawPending;
    public static Random random = new Random();
    public static int multiTapTimer;
    public static int screenPhase;
    public static long lastFrameTime;
    public static long lastTick;
    public static SpriteFont[] sprites = new SpriteFont[267];
    public static Actor[] effects = new Actor[64];
    public static long sceneTime;
    public static int frameCounter;
    public static int tickCounter;
    public static Actor focusActor = null;
    public static int gameState = 1;
    public static int menuItem;
    public static boolean audioEnabled;
    public static int redrawFlags;
    public static boolean paused;
    public static int levelIndex;
    public static int score;
    public static int progress;
    public static int round;
    public static SpriteFont font;
    public static byte[] saveBuffer;
    public static byte[] spriteState = new byte[267];
    public static short[] spriteUseCount = new short[267];
    public static int spriteLoadIndex;
    public static int stageIndex;
    public static byte[] slotMarks = {-1, -1};
    public static int bonusPoints;
    public static Actor currentPanel;
    public static long sessionCounter;
    public static byte[] menuData;
    public static byte[] outfitConfig;
    public static Actor[] actorSlots = new Actor[41];
    public static int characterIndex = 0;
    public static int lastCharacterIndex;
    public static byte[] playerName;
    public static int[][] dirtyRects = new int[20][4];
    public static int repaintMode;
    public static int[] rectBuffer = new int[4];
    public static Actor overlayActor;
    public static byte[][] partRanges = new byte[2][];
    public static byte[][] outfitPresets = new byte[2][];
    public static byte[][] savedPresets = new byte[2][];
    public static int unlockedPresetMask = 32;
    public static int savedPreset;
    public static int presetIndex;
    public static int nameCursor;
    public static int menuPage;
    public static int menuScroll;
    public static int dialogState;
    public static int nextGameState;
    public static int pendingState = -2;
    public static int transitionTimer;
    public static int soundIndex = 0;
    private static boolean menuInitialized = false;
    public static boolean waitShown = false;
    public static int changeDirection;
    public static int loadStep = 0;
    public static boolean resumeRequested = false;
    public static int keysPressed;
    public static byte[][] resourceData;

    private static void renderFrame() {
        repaintMode = 0;
        // changeDirection survives into the next call while the wait message is up, so the change
        // requested before the message is applied one frame later.
        if (!waitShown) {
            changeDirection = 0;
        }
        if (screenPhase == 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 140);
            font.currentPalette = 1;
            font.drawBytes(screenGraphics, getBytes(0, 100), 64, 115, 17);
            updateLabels(0, 0, 0);
            refreshCommands();
            screenPhase++;
            loadStep = 0;
            drawProgressBar(loadStep + 1, 4);
            if (progress >= 1) {
                Actor.player.setAction(0);
            }
            return;
        }
        if (screenPhase == 1) {
            switch (loadStep) {
                case 0:
                    openResource("/d0", true);
                    if (!Actor.changingOutfit) {
                        assignResourceRefs();
                    }
                    loadStep++;
                    break;
                case 1:
                    menuData = resourceData[20];
                    if (!Actor.changingOutfit) {
                        initEventQueue();
                        sessionCounter = 1L;
                        characterIndex = 1;
                        lastCharacterIndex = 1;
                        resetSession();
                        actorSlots[0] = actorSlots[1];
                        overlayActor = new Actor(resourceData[21]);
                        outfitPresets[0] = resourceData[22];
                        outfitPresets[1] = resourceData[23];
                        currentPanel = new Actor(resourceData[13]);
                    } else {
                        outfitPresets[0] = savedPresets[0];
                        outfitPresets[1] = savedPresets[1];
                    }
                    partRanges[0] = resourceData[14];
                    partRanges[1] = resourceData[15];
                    closeResource();
                    loadStep++;
                    break;
                case 2:
                    if (Actor.changingOutfit) {
                        offscreenImage = null;
                        offscreenGraphics = null;
                        collectGarbage();
                        // References are cleared and collected before the 128×140 buffer is
                        // created again, so the old image can be freed before the new allocation.
                        offscreenImage = Image.createImage(128, 140);
                        offscreenGraphics = offscreenImage.getGraphics();
                        menuPage = 1;
                        // savedPreset 0 selects index 5, the outfit kept in outfitConfig.
                        if (savedPreset == 0) {
                            presetIndex = 5;
                        } else {
                            presetIndex = savedPreset - 1;
                        }
                    } else {
                        for (int part = 0; part < 7; part++) {
                            if (part == 0) {
                                // Part 0 is the body sprite. It is marked loaded with one user
                                // directly instead of going through registerRef.
                                spriteState[5] = 2;
                                spriteUseCount[5] = 1;
                            } else {
                                int slot = part;
                                int spriteId;
                                // Part 6 keeps its current sprite id but takes slot 1's colour
                                // byte.
                                if (part == 6) {
                                    slot = 1;
                                    spriteId = Actor.player.partIds[part];
                                } else {
                                    // outfitConfig holds 10 bytes per character: 5 slots of (part
                                    // id, colour byte). In the colour byte, bits 0–3 are the
                                    // colour (0–15) and bits 4–6 the shade (0–4). "slot - 1 << 1"
                                    // parses as (slot - 1) << 1. This first pass always reads
                                    // character 0's block.
                                    spriteId = outfitConfig[0 + (slot - 1 << 1)] & 0xff;
                                }
                                registerRef(spriteId, outfitConfig[0 + (slot - 1 << 1) + 1]);
                            }
                        }
                        releaseUnusedSprites();
                        menuPage = 0;
                        presetIndex = -1;
                    }
                    loadStep++;
                    break;
                case 3:
                    menuItem = 0;
                    screenPhase++;
                    loadStep++;
                    if (!Actor.changingOutfit) {
                        // (characterIndex + 1) & 1 flips between 0 and 1. Case 1 set it to 1, so a
                        // fresh load starts with character 0.
                        characterIndex = characterIndex + 1 & 1;
                        Actor.player.variant = characterIndex;
                        for (int part = 0; part < 7; part++) {
                            releaseSprite(Actor.player.partIds[part], false);
                        }
                        spriteLoadIndex = 0;
                        for (int part = 0; part < 7; part++) {
                            // 5 and 69 are the body sprites of characters 0 and 1. The value stays
                            // in partIds[0].
                            int spriteId = characterIndex == 0 ? 5 : 69;
                            if (part == 0) {
                                spriteState[spriteId] = 2;
                                spriteUseCount[spriteId] = 1;
                            } else {
                                int slot = part;
                                if (part == 6) {
                                    slot = 1;
                                    spriteId = Actor.player.partIds[part];
                                } else {
                                    spriteId = outfitConfig[characterIndex * 5 * 2 + (slot - 1 << 1)] & 0xff;
                                }
                                byte colorBits = outfitConfig[characterIndex * 5 * 2 + (slot - 1 << 1) + 1];
                                Actor.player.partColors[part] = (byte) registerRef(spriteId, colorBits);
                                loadSprite((short) spriteId);
                            }
                            Actor.player.partIds[part] = (short) spriteId;
                        }
                        presetIndex = -1;
                        spriteLoadIndex = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // One load step runs per call, with the progress bar drawn, until loadStep reaches 4.
        if (loadStep <= 3) {
            drawProgressBar(loadStep + 1, 4);
            return;
        }
        // The static background is drawn into the offscreen image only once per page. Page changes
        // set screenPhase back to 2 to redraw it.
        if (screenPhase == 2) {
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 127, 128, 13);
            sprites[117].drawSubFrames(offscreenGraphics, 2, 64, 69, 0, 0, 0);
            font.currentPalette = 1;
            int titleId = 38;
            if (Actor.changingOutfit) {
                titleId = 39;
            }
            font.drawBytes(offscreenGraphics, getBytes(0, titleId), 64, 13, 17);
            sprites[117].drawSubFrames(offscreenGraphics, Actor.changingOutfit ? 36 : 3 + menuPage, 64, 70, 0, 0, 0);
            screenPhase++;
        }
        if (!waitShown) {
            drawClipped(0, 0, 128, 140, 0, 0);
            if (redrawFlags == 1 && !Actor.changingOutfit) {
                screenGraphics.setColor(6832568);
                screenGraphics.fillRect(0, 21, 128, 65);
                sprites[117].drawSubFrames(screenGraphics, 3 + menuPage, 64, 70, 0, 0, 0);
            }
            if ((menuPage == 0 || menuPage == 1) && !Actor.changingOutfit) {
                currentPanel.tick();
                currentPanel.draw(screenGraphics, 0, 142, 52);
            }
            if (menuPage == 0) {
                // Bit 0x20000 redraws the heading and highlight, 0x40000 the item value, 0x80000
                // the palette row, and 0x100000 the name field. A value of 1 redraws all of them.
                if (redrawFlags == 1 || (redrawFlags & 0x20000) != 0) {
                    sprites[117].drawSubFrames(screenGraphics, 6, 11 + menuItem * 39, 30, 0, 0, 0);
                    font.currentPalette = 1;
                    font.drawBytes(screenGraphics, getBytes(0, 47), 33, 32, 17);
                }
                if (menuItem == 0) {
                    drawSlider(45, 85, 56);
                    if (redrawFlags == 1 || (redrawFlags & 0x40000) != 0) {
                        for (int option = 0; option < 2; option++) {
                            if (option == characterIndex) {
                                sprites[117].drawSubFrames(screenGraphics, 30, 51 + characterIndex * 17, 51, 0, 0, 0);
                            }
                            sprites[117].drawSubFrames(screenGraphics, 7 + option, 51 + option * 17, 51, 0, 0, 0);
                        }
                        font.currentPalette = 0;
                        font.drawBytes(screenGraphics, getBytes(0, 36 + characterIndex), 64, 71, 17);
                    }
                } else {
                    if (redrawFlags == 1 || (redrawFlags & 0x80000) != 0) {
                        // The shade shown on page 0 comes from bits 4–6 of slot 0's colour byte.
                        int shade = (outfitConfig[characterIndex * 5 * 2 + 1] & 0x70) >> 4;
                        for (int palette = 0; palette < 5; palette++) {
                            sprites[4].currentPalette = palette;
                            sprites[4].drawSubFrames(screenGraphics, 0, 47 + palette * 6, 57, 0, 0, 0);
                        }
                        sprites[117].drawSubFrames(screenGraphics, 16, 47 + shade * 6, 57, 0, 0, 0);
                        font.currentPalette = 0;
                        font.drawBytes(screenGraphics, getBytes(0, 50 + shade), 64, 71, 17);
                    }
                    drawSlider(42, 80, 55);
                }
            } else if (menuPage == 1) {
                if (redrawFlags == 1 || (redrawFlags & 0x20000) != 0) {
                    sprites[117].drawSubFrames(screenGraphics, 31, 11 + menuItem * 12, 20, 0, 0, 0);
                    sprites[117].drawSubFrames(screenGraphics, 9 + menuItem, 11 + menuItem * 12, 20, 0, 0, 0);
                }
                if (menuItem == 0) {
                    int textId;
                    if (!Actor.changingOutfit) {
                        textId = 55 + 5 * characterIndex + presetIndex;
                    } else if (presetIndex == 5) {
                        textId = 40;
                    } else if (presetIndex == 0) {
                        textId = 41 + characterIndex;
                    } else {
                        textId = 42 + presetIndex;
                    }
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(15, 49, 102, 9);
                    font.currentPalette = 0;
                    font.drawBytes(screenGraphics, getBytes(0, textId), 64, 52, 17);
                } else {
                    if (redrawFlags == 1 || (redrawFlags & 0x40000) != 0) {
                        int partId = outfitConfig[characterIndex * 5 * 2 + (menuItem << 1)] & 0xff;
                        int nameBase = characterIndex == 0 ? 65 : 80;
                        // Part names are numbered from the first part id of slot 1. For example,
                        // with partRanges[0][1] = 20 and partId 22, character 0 shows text 65 + 2
                        // = 67.
                        int textId = nameBase + partId - (partRanges[characterIndex][1] & 0xff);
                        font.currentPalette = 0;
                        font.drawBytes(screenGraphics, getBytes(0, textId), 64, 52, 17);
                    }
                    if (redrawFlags == 1 || (redrawFlags & 0x80000) != 0) {
                        for (int palette = 0; palette < 16; palette++) {
                            sprites[3].currentPalette = palette;
                            sprites[3].drawSubFrames(screenGraphics, 0, 24 + palette * 5, 70, 0, 0, 0);
                        }
                        int color = outfitConfig[characterIndex * 5 * 2 + (menuItem << 1) + 1] & 0xf;
                        sprites[117].drawSubFrames(screenGraphics, 16, 24 + color * 5, 70, 0, 0, 0);
                    }
                }
                drawBrackets(64, 43, 62);
            } else if (menuPage == 2) {
                if (redrawFlags == 1 || (redrawFlags & 0x20000) != 0) {
                    font.drawBytes(screenGraphics, getBytes(0, 49), 27, 32, 17);
                }
                if (redrawFlags == 1 || (redrawFlags & 0x100000) != 0) {
                    if (menuItem == 0) {
                        screenGraphics.setColor(153);
                        font.drawBytes(screenGraphics, playerName, 24, 66, 0);
                        // The name is drawn first only to measure its width into lineWidths[0].
                        // The box then covers it, and the name is drawn again on top.
                        byte nameWidth = SpriteFont.lineWidths[0];
                        screenGraphics.fillRect(21, 65, nameWidth + 6, 7);
                        font.currentPalette = 1;
                    } else {
                        font.currentPalette = 0;
                    }
                    // The text before the cursor and the letter at the cursor are drawn
                    // separately. This lets the cursor letter start at prefixWidth.
                    SpriteFont.setClipRange(0, nameCursor);
                    font.drawBytes(screenGraphics, playerName, 24, 66, 0);
                    byte prefixWidth = SpriteFont.lineWidths[0];
                    SpriteFont.setClipRange(nameCursor, nameCursor + 1);
                    font.drawBytes(screenGraphics, playerName, 24 + prefixWidth, 66, 0);
                    // The underscore blinks: it shows during the first half of each second of
                    // lastFrameTime.
                    if (lastFrameTime % 1000L < 500L && menuItem != 2) {
                        font.currentPalette = 0;
                        // The offset is capped at 100 so the underscore stays within the 128-pixel
                        // width.
                        font.drawText(screenGraphics, "_", 26 + (prefixWidth > 100 ? (byte) 100 : prefixWidth), 67, 17);
                    }
                }
            }
            // The help text is tested against -1, not 1, so the full-redraw value of 1 alone does
            // not redraw it.
            if (redrawFlags == -1 || (redrawFlags & 0x10000) != 0) {
                int helpId = 95 + menuPage;
                if (menuPage == 2 && menuItem == 2) {
                    helpId++;
                }
                if (Actor.changingOutfit) {
                    helpId = 99;
                }
                font.currentPalette = 0;
                font.drawWrapped(screenGraphics, getBytes(0, helpId), 0, 39, 115, 85, 41, 6);
            }
            refreshCommands();
            Actor.player.animate(0);
            if (redrawFlags == 1) {
                screenGraphics.setColor(6832568);
                screenGraphics.fillRect(0, 90, 27, 42);
            }
            Actor.player.draw(screenGraphics, 0, 15, 130);
            // After a full draw, redrawFlags is set back to 1.
            redrawFlags = 1;
        }
        // Navigation keys mark the page background's bounds as dirty, so the whole page is
        // repainted.
        if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x3050) != 0 || (keysPressed & 0x8000) != 0 || menuPage == 1 && (keysPressed & 0xd04) != 0) {
            sprites[117].computeBounds(rectBuffer, 3 + menuPage, 0, 0, 0, -64, -70);
            System.arraycopy(rectBuffer, 0, dirtyRects[0], 0, rectBuffer.length);
            redrawFlags = 1;
            repaintMode = 2;
        }
        int rightLabel;
        int leftLabel;
        if (menuPage == 2 && menuItem != 2) {
            rightLabel = 3;
            leftLabel = 1;
        } else if (!Actor.changingOutfit) {
            rightLabel = 3;
            leftLabel = 4;
        } else {
            rightLabel = 7;
            leftLabel = 0;
        }
        updateLabels(leftLabel, rightLabel, 0);
        // On page 1, left/right give ±2 and up/down give ±1. Later code tells them apart with
        // changeDirection / 2: ±2 changes the part or preset, ±1 changes the colour or shade.
        if (menuPage == 1) {
            if ((keysPressed & 0x404) != 0) {
                changeDirection = -2;
            }
            if ((keysPressed & 0x900) != 0) {
                changeDirection = 2;
            }
        }
        if (menuPage == 0 || menuPage == 1) {
            if ((keysPressed & 0x1010) != 0) {
                changeDirection = -1;
            }
            if ((keysPressed & 0x2040) != 0) {
                changeDirection = 1;
            }
        }
        if ((keysPressed & 0x10000) != 0) {
            setMenuState(2);
            if (Actor.changingOutfit) {
                // Leaving the outfit change on stage 0 at progress 5 advances progress to 6 and
                // clears the first slot mark.
                if (stageIndex == 0 && progress == 5) {
                    progress = 6;
                    slotMarks[0] = -1;
                }
                screenPhase = 0;
                gameState = 8;
                // screenPhase ends at 14; the earlier 0 is overwritten.
                screenPhase = 14;
                resumeRequested = true;
                nextGameState = gameState;
                dialogState = 0;
            } else if (menuPage == 2 && menuItem != 2) {
                menuItem = 2;
                if (playerName != null && playerName.length != 0 && playerName[0] != 0) {
                    // Keeps bytes 0..nameCursor and adds one zero byte as terminator. For example,
                    // nameCursor 3 gives a 5-byte array.
                    byte[] trimmed = new byte[nameCursor + 2];
                    System.arraycopy(playerName, 0, trimmed, 0, nameCursor + 1);
                    playerName = trimmed;
                } else {
                    // An empty name falls back to the character's default name text (34 or 35).
                    playerName = getBytes(0, 34 + characterIndex);
                    nameCursor = playerName.length - 1;
                    redrawFlags |= 0x100000;
                }
            } else if (dialogState == 2) {
                // The resource is closed and a default name is ensured before the new game and
                // record store are set up.
                closeResource();
                if (playerName == null || playerName.length == 0 || playerName[0] == 0) {
                    playerName = getBytes(0, 34 + characterIndex);
                    nameCursor = playerName.length - 1;
                }
                currentPanel = null;
                menuItem = 0;
                stopSound();
                newGame();
                syncRecordStore(true);
                setStage(3);
                screenPhase = 0;
                gameState = 10;
                nextGameState = gameState;
                resetRound();
                dialogState = 0;
            } else {
                startTransition(115, 0, 7);
            }
        }
        if ((keysPressed & 0x8000) != 0) {
            setMenuState(2);
            if (dialogState == 1) {
                dialogState = 0;
                nextGameState = gameState;
            } else if (!Actor.changingOutfit) {
                if (menuPage == 0 && menuItem == 0) {
                    screenPhase = 0;
                    gameState = 6;
                    menuInitialized = false;
                    if (gameState == 6) {
                        playSound(0);
                    }
                } else if (menuPage == 2 && menuItem == 0) {
                    nameCursor = 0;
                    menuItem = 1;
                    // Assumes playerName has at least 12 bytes, as created when page 2 is entered.
                    for (int pos = 0; pos < 12; pos++) {
                        playerName[pos] = 0;
                    }
                } else if (menuPage == 2 && menuItem == 1) {
                    if (nameCursor > 0) {
                        // With the multi-tap timer still running, the pending letter at the cursor
                        // is erased in place. Otherwise the cursor steps back first.
                        if (multiTapTimer == 0) {
                            nameCursor--;
                        } else {
                            multiTapTimer = 0;
                        }
                        playerName[nameCursor] = 0;
                    }
                } else {
                    if (menuPage != 0 && menuPage != 1) {
                        // Leaving the name page drops the typed name.
                        menuItem = -1;
                        playerName = null;
                    } else {
                        menuItem--;
                    }
                    if (menuItem == -1) {
                        menuPage--;
                        // All bits set (-1) also satisfies the "redrawFlags == -1" help-text test.
                        redrawFlags |= 0xffffffff;
                        // Going back lands on the last item of the previous page: 4 on page 1. On
                        // page 0 it lands on item 0, since item 1 is skipped there.
                        menuItem = 2 + 3 * menuPage - 1;
                        if (menuItem == 1) {
                            menuItem = 0;
                        }
                        screenPhase = 2;
                    }
                }
            }
        }
        // A multiTapTimer value of 1 commits the pending letter. The cursor moves on and the next
        // byte is zeroed as terminator. The cap of 11 keeps writes inside the 12-byte buffer.
        if (multiTapTimer == 1 && nameCursor < 11) {
            nameCursor++;
            playerName[nameCursor] = 0;
        }
        if (menuPage == 2 && (keysPressed & 0x3fc) != 0 && menuItem != 2) {
            if (menuItem == 0) {
                nameCursor = 0;
                playerName[nameCursor] = 0;
                menuItem = 1;
            }
            // Unos imena: svaka tipka prolazi kroz svoju grupu slova (tri ili cetiri slova po tipki).
            byte letter = 65;
            int groupSize = 0;
            for (int key = 0; key < 8; key++) {
                groupSize = 3;
                if (key == 5 || key == 7) {
                    groupSize = 4;
                }
                if ((keysPressed & 4 << key) != 0) {
                    break;
                }
                letter += groupSize;
            }
            if (playerName[nameCursor] == 0) {
                playerName[nameCursor] = letter;
            } else if (playerName[nameCursor] >= letter && playerName[nameCursor] < letter + groupSize) {
                playerName[nameCursor]++;
                if (playerName[nameCursor] >= letter + groupSize) {
                    playerName[nameCursor] = letter;
                }
            } else if (nameCursor < 11) {
                nameCursor++;
                playerName[nameCursor] = letter;
            }
            multiTapTimer = 15;
            setMenuState(1);
        } else if ((keysPressed & 0x4020) != 0 && !Actor.changingOutfit) {
            if (menuPage == 0 || menuPage == 1) {
                menuItem++;
                if (menuPage == 0 && menuItem == 1) {
                    menuItem++;
                }
                // A page ends at item 2 + 3 * page: 2 on page 0 and 5 on page 1. Item 1 is skipped
                // on page 0, so moving forward from item 0 goes straight to page 1.
                if (menuItem == 2 + 3 * menuPage) {
                    menuPage++;
                    redrawFlags |= 0xffffffff;
                    menuItem = 0;
                    screenPhase = 2;
                }
            }
            if (menuPage == 2 && menuItem != 2) {
                // The 0x4000 key with a typed name confirms it. Any other entry to page 2 resets
                // the name to the default.
                if (playerName != null && playerName.length != 0 && playerName[0] != 0 && (keysPressed & 0x4000) != 0) {
                    menuItem = 2;
                    byte[] trimmed = new byte[nameCursor + 2];
                    System.arraycopy(playerName, 0, trimmed, 0, nameCursor + 1);
                    playerName = trimmed;
                } else {
                    if (lastCharacterIndex != characterIndex) {
                        playerName = null;
                    }
                    byte[] defaultName = getBytes(0, 34 + characterIndex);
                    // The default name is copied into a fresh 12-byte buffer with the cursor just
                    // after it. The default text must fit in 12 bytes.
                    playerName = new byte[12];
                    System.arraycopy(defaultName, 0, playerName, 0, defaultName.length);
                    nameCursor = defaultName.length;
                    lastCharacterIndex = characterIndex;
                }
            }
            // presetIndex -1 means no preset is chosen. It becomes 0 on entering page 1, so the
            // first step is taken from a valid index.
            if (menuPage == 1 && presetIndex == -1) {
                presetIndex = 0;
            }
            setMenuState(2);
        }
        if (changeDirection != 0) {
            setMenuState(2);
            if (menuPage == 0) {
                // Prvo se prikaze poruka cekanja, a promjena se radi u sljedecem pozivu.
                if (!waitShown) {
                    waitShown = true;
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(15, 68, 101, 9);
                    int savedPalette = font.currentPalette;
                    font.currentPalette = 0;
                    font.drawBytes(screenGraphics, getBytes(0, 104), 64, 71, 17);
                    font.currentPalette = savedPalette;
                    return;
                }
                waitShown = false;
                if (menuItem == 0) {
                    characterIndex = characterIndex + 1 & 1;
                    Actor.player.variant = characterIndex;
                    for (int part = 0; part < 7; part++) {
                        releaseSprite(Actor.player.partIds[part], false);
                    }
                    spriteLoadIndex = 0;
                    for (int part = 0; part < 7; part++) {
                        int spriteId = characterIndex == 0 ? 5 : 69;
                        if (part == 0) {
                            spriteState[spriteId] = 2;
                            spriteUseCount[spriteId] = 1;
                        } else {
                            int slot = part;
                            if (part == 6) {
                                slot = 1;
                                spriteId = Actor.player.partIds[part];
                            } else {
                                spriteId = outfitConfig[characterIndex * 5 * 2 + (slot - 1 << 1)] & 0xff;
                            }
                            byte colorBits = outfitConfig[characterIndex * 5 * 2 + (slot - 1 << 1) + 1];
                            Actor.player.partColors[part] = (byte) registerRef(spriteId, colorBits);
                            loadSprite((short) spriteId);
                        }
                        Actor.player.partIds[part] = (short) spriteId;
                    }
                    presetIndex = -1;
                } else if (menuItem == 1) {
                    for (int part = 0; part < 6; part++) {
                        releaseSprite(Actor.player.partIds[part + 1], false);
                    }
                    spriteLoadIndex = 0;
                    for (int part = 0; part < 6; part++) {
                        spriteState[Actor.player.partIds[part + 1]] = 2;
                        if (part != 5) {
                            int shade = (outfitConfig[characterIndex * 5 * 2 + (part << 1) + 1] & 0x70) >> 4;
                            // Adding 5 keeps the result in 0..4 when stepping back. For example,
                            // shade 0 with -1 gives 4.
                            int newShade = (shade + changeDirection + 5) % 5;
                            outfitConfig[characterIndex * 5 * 2 + (part << 1) + 1] &= ~0x70;
                            outfitConfig[characterIndex * 5 * 2 + (part << 1) + 1] |= newShade << 4;
                        } else {
                            outfitConfig[characterIndex * 5 * 2 + (part << 1) + 1] = outfitConfig[characterIndex * 5 * 2 + 1];
                        }
                        byte colorBits = outfitConfig[characterIndex * 5 * 2 + (part << 1) + 1];
                        Actor.player.partColors[part + 1] = (byte) registerRef(Actor.player.partIds[part + 1], colorBits);
                        loadSprite(Actor.player.partIds[part + 1]);
                    }
                }
            } else if (menuPage == 1) {
                if (!waitShown) {
                    waitShown = true;
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(15, 48, 102, 9);
                    int savedPalette = font.currentPalette;
                    font.currentPalette = 0;
                    font.drawBytes(screenGraphics, getBytes(0, 104), 64, 52, 17);
                    font.currentPalette = savedPalette;
                    return;
                }
                waitShown = false;
                // Only a ±2 step changes the preset on item 0. While changing outfit, this also
                // requires progress above 4.
                if (menuItem == 0 && changeDirection / 2 != 0) {
                    if (!Actor.changingOutfit || progress > 4) {
                        // Each preset is 4 parts × 2 bytes (part id, colour), so 8 bytes per
                        // preset.
                        int presetCount = outfitPresets[0].length / 8;
                        if (Actor.changingOutfit) {
                            presetCount++;
                            // presetCount is raised by one so the extra last index (5) stands for
                            // the outfit already held in outfitConfig. Indexes whose bit is clear
                            // in unlockedPresetMask are skipped. At least one bit below
                            // presetCount must be set, or the loop never ends.
                            do {
                                presetIndex = (presetIndex + changeDirection / 2 + presetCount) % presetCount;
                            } while ((unlockedPresetMask & 1 << presetIndex) == 0);
                            // savedPreset stores 0 for index 5 and presetIndex + 1 otherwise. The
                            // load step reverses this mapping.
                            if (presetIndex == 5) {
                                savedPreset = 0;
                            } else {
                                savedPreset = presetIndex + 1;
                            }
                        } else {
                            presetIndex = (presetIndex + changeDirection / 2 + presetCount) % presetCount;
                        }
                        for (int part = 2; part < 6; part++) {
                            releaseSprite(Actor.player.partIds[part], false);
                        }
                        for (int part = 0; part < 4; part++) {
                            int spriteId;
                            int color;
                            if (Actor.changingOutfit && presetIndex == 5) {
                                int offset = characterIndex * 5 * 2 + (part + 1) * 2;
                                spriteId = outfitConfig[offset] & 0xff;
                                color = outfitConfig[offset + 1] & 0xf;
                            } else {
                                int offset = presetIndex * 4 * 2 + part * 2;
                                spriteId = outfitPresets[characterIndex][offset] & 0xff;
                                color = outfitPresets[characterIndex][offset + 1] & 0xf;
                            }
                            spriteState[spriteId] = 2;
                            Actor.player.partIds[part + 2] = (short) spriteId;
                            int colorBits;
                            // Outside outfit changing, the preset is written into outfitConfig.
                            // While changing outfit, only the player's colours take the preset
                            // colour, and outfitConfig keeps its bytes.
                            if (!Actor.changingOutfit) {
                                outfitConfig[characterIndex * 5 * 2 + (part + 1 << 1) + 1] &= ~0xf;
                                outfitConfig[characterIndex * 5 * 2 + (part + 1 << 1) + 1] |= color;
                                outfitConfig[characterIndex * 5 * 2 + (part + 1 << 1)] = (byte) spriteId;
                                colorBits = outfitConfig[characterIndex * 5 * 2 + (part + 1 << 1) + 1];
                            } else {
                                colorBits = (outfitConfig[characterIndex * 5 * 2 + (part + 1 << 1) + 1] & ~0xf) | color;
                            }
                            Actor.player.partColors[part + 2] = (byte) registerRef(spriteId, colorBits);
                            loadSprite(spriteId);
                        }
                    }
                } else if (menuItem > 0) {
                    int offset = characterIndex * 5 * 2 + (menuItem << 1);
                    int partId;
                    if (changeDirection / 2 != 0) {
                        // The old part sprite is released before the new id is registered and
                        // loaded.
                        releaseSprite(Actor.player.partIds[menuItem + 1], false);
                        partId = outfitConfig[offset] & 0xff;
                        byte colorBits = outfitConfig[offset + 1];
                        int firstId = partRanges[characterIndex][menuItem] & 0xff;
                        int endId = partRanges[characterIndex][menuItem + 1] & 0xff;
                        int nameBase;
                        // Preskacu se dijelovi bez naziva.
                        do {
                            nameBase = characterIndex == 0 ? 65 : 80;
                            // Steps within [firstId, endId) and wraps at both ends. For example,
                            // with firstId 10, endId 14, partId 10 and a step of -1, the result is
                            // 10 + (10 - 1 - 10 + 4) % 4 = 13. Adding endId - firstId keeps the
                            // dividend non-negative.
                            partId = firstId + (partId + changeDirection / 2 - firstId + endId - firstId) % (endId - firstId);
                        } while (getBytes(0, nameBase + partId - (partRanges[characterIndex][1] & 0xff)).length < 1);
                        outfitConfig[offset] = (byte) partId;
                        Actor.player.partIds[menuItem + 1] = (short) partId;
                        Actor.player.partColors[menuItem + 1] = (byte) registerRef(partId, colorBits);
                    } else {
                        releaseSprite(Actor.player.partIds[menuItem + 1], false);
                        partId = outfitConfig[offset] & 0xff;
                        int color = outfitConfig[offset + 1] & 0xf;
                        // Adding 16 keeps the colour in 0..15. For example, colour 0 with -1 gives
                        // 15.
                        int newColor = (color + changeDirection + 16) % 16;
                        outfitConfig[offset + 1] &= ~0xf;
                        outfitConfig[offset + 1] |= newColor;
                        Actor.player.partColors[menuItem + 1] = (byte) registerRef(partId, outfitConfig[characterIndex * 5 * 2 + (menuItem << 1) + 1]);
                    }
                    loadSprite(partId);
                }
            }
            // Loading starts from the first sprite again after any change.
            spriteLoadIndex = 0;
        }
    }
}
