import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static int[] keyCodeMap = {4, 2, -1, -1, -1, -1, 1, 5, -1, 6, -1, -1, 3};
    public static boolean initialized;
    public static Graphics currentGraphics;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static boolean refreshPending;
    public static boolean needsRedraw;
    public static Random random = new Random();
    public static int frameTimer;
    public static int stateStep;
    public static long frameTime;
    public static long lastFrameTime;
    public static int frameCount;
    public static Sprite[] sprites = new Sprite[267];
    public static Entity[] entities = new Entity[64];
    public static byte[] entityKinds = new byte[64];
    public static byte[] entityStates = new byte[64];
    public static byte[] entityFlags = new byte[64];
    public static long elapsedTime;
    public static int entityCount;
    public static int offsetX;
    public static int offsetY;
    public static byte[][] layerData = new byte[2][];
    public static Entity activeEntity = null;
    public static Entity focusEntity = null;
    public static Entity targetEntity = null;
    public static int state = 1;
    public static int subState;
    public static boolean paused;
    public static int dirtyFlags;
    public static boolean painting;
    public static int selectedIndex = -1;
    public static int cursorX;
    public static int cursorY;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    public static int eventId;
    public static int eventStep;
    public static int eventTimer;
    public static int dialogIndex;
    public static int dialogLine;
    public static int dialogTimer;
    public static short[] positionPair = new short[2];
    public static int mapIndex;
    public static byte[] slotStates = new byte[13];
    public static byte[][] slotData;
    public static int[] slotValues = new int[13];
    public static int tileCount;
    public static int tileIndex;
    public static byte[][][] tileMaps;
    public static int sceneIndex;
    public static int sceneStep;
    public static int sceneTimer;
    public static byte[] statusBytes = new byte[3];
    public static int statusValue;
    public static Sprite font;
    public static byte[] textBuffer;
    public static byte[] textOffsets;
    /**
     * spriteModes and spriteIds have the same length as sprites and are indexed by the same sprite
     * number, as sprite 119 shows.
     */
    public static byte[] spriteModes = new byte[267];
    public static short[] spriteIds = new short[267];
    public static byte[][] pathPoints = new byte[100][2];
    public static int pathLength;
    public static Entity pathEntity;
    public static byte direction;
    public static int moveX;
    public static int moveY;
    public static byte[][] animData;
    public static byte[][] animFrames;
    public static byte[][] animTimings;
    public static byte[][] animOffsets;
    public static boolean animating;
    public static byte[] characterIds = new byte[2];
    public static byte[] partnerIds = {-1, -1};
    public static byte[][][] characterData = new byte[2][][];
    public static int characterX;
    public static int characterY;
    public static int characterFrame;
    public static int characterTimer;
    public static byte[] dialogData;
    public static byte[] dialogChoices;
    public static int choiceIndex;
    public static Entity speakerEntity;
    public static long dialogStartTime;
    public static byte[] itemData;
    public static byte[] itemPrices;
    public static byte[] itemCounts;
    public static byte[] objectStates = new byte[41];
    public static Entity[] objects = new Entity[41];
    public static long objectTimer;
    public static int[][] rectangles = new int[4][4];
    public static byte[][] menuTexts = new byte[3][];
    public static int[] money = new int[2];
    public static int messageIndex = 0;
    public static int messageTimer;
    public static byte[] messageData;
    public static byte[] messageArgs;
    public static short[][] objectBounds = new short[41][4];
    public static byte[] objectFrames = new byte[41];
    public static byte[] objectOrder;
    public static byte[][] iconData = new byte[3][];
    public static byte[][] iconFrames = new byte[3][];
    public static byte[][] fontData;
    public static byte[][] fontWidths;
    public static byte[] fontMap;
    public static int textWidth;
    public static int textHeight;
    public static int textLines;
    public static byte textColor;
    public static int textScroll;
    public static int[][] particles = new int[20][4];
    public static int[][] effects = new int[20][4];
    public static int particleCount;
    public static int[] softKeyBounds = new int[4];
    public static Entity interfaceEntity;
    public static byte[][] portraitData = new byte[2][];
    public static byte[][] portraitFrames = new byte[2][];
    public static byte[][] portraitOffsets = new byte[2][];
    public static int spacing = 32;
    public static int transitionStep;
    public static int transitionTimer;
    public static int fadeLevel;
    public static int fadeColor;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int[][] popupLayout;
    public static int scrollPosition;
    public static int scrollLimit;
    public static int previousSubState;
    public static int previousState;
    public static int hintIndex = 0;
    // symmetric 8x8 table with a zero diagonal
    public static byte[] distanceTable = {0, 30, 20, 25, 35, 50, 70, 15, 30, 0, 5, 30, 15, 35, 50, 20, 20, 5, 0, 35, 5,
            15, 35, 10, 25, 30, 35, 0, 20, 40, 60, 40, 35, 15, 5, 20, 0, 20, 40, 30, 50, 35, 15, 40, 20, 0, 30, 35, 70,
            50, 35, 60, 40, 30, 0, 55, 15, 20, 10, 40, 30, 35, 55, 0};
    public static int destination = -2;
    public static boolean wasHidden = false;
    public static int lastState;
    private static int blackjackPhase = 0;
    /**
     * A hand holds at most five cards, and -1 marks an empty slot.
     */
    private static byte[] playerHand = new byte[5];
    private static byte[] dealerHand = new byte[5];
    public static int playerDeck = 0;
    public static int dealerDeck = 0;
    // the last byte of each deck holds the index of the next card to draw
    public static byte[][] decks = {new byte[54], {49, 22, 40, 0}, {39, 11, 0}};
    public static int houseMoney = 5000;
    public static Image splashImage = null;
    public static byte[][] savedData = null;
    public static int stage = 1;
    public static byte[] progressFlags = {0, 0};
    private static boolean resumed = false;
    public static boolean firstRun = true;
    public static boolean introShown = false;
    public static int elapsedDays = 0;
    public static char[] nameChars = null;
    public static int nameLength = 0;
    public static boolean editingName = false;
    public static int inputChar;
    public static int lastKey = -1;
    public static int keyRepeat = 0;
    public static int blinkTimer;
    public static int optionIndex = 0;
    public static int optionCount;
    public static byte[] options = new byte[5];
    public static int optionValue;
    public static boolean optionChanged;
    public static boolean saveRequired = false;
    public static boolean fullRedraw = false;
    public static byte[] achievements = {0, 0, 0, 0};
    public static byte difficulty = 0;
    public static boolean gameOver = false;
    public static final int[] TEXT_COLORS = {16777215, 16711680, 16776960, 16711935};
    public static boolean showMessage = false;
    public static Image backgroundImage = null;
    public static int backgroundId = 0;
    public static boolean backgroundLoaded = false;
    public static int loadProgress;
    public static int loadStep = 0;
    public static boolean[] sectionLoaded = new boolean[4];
    public static Command leftCommand;
    public static Command rightCommand;
    public static int pointerX;
    public static int pointerY;
    public static String titleText;
    public static String messageText;
    public static String leftLabel;
    public static String rightLabel;
    public static int keysPressed;
    public static int keysPending;
    public static int keysConsumed;
    public static int inputDelay;
    public static int[] keySequence;
    public static int[] keyHistory;
    public static int keyHistoryIndex;
    public static byte language;
    private static byte[][][] cachedPacks;
    public static String packName;
    public static int packIndex;
    public static int[] packOffsets;
    public static byte[][] packData;
    public static InputStream resourceStream;
    public static int resourcePosition;
    public static AudioClip currentClip;
    public static AudioClip[] audioClips;
    public static int currentSound;
    public static boolean soundEnabled;
    public static long soundStartTime;
    public static int soundVolume;

    static {
        int[] palette = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        leftCommand = null;
        rightCommand = null;
        pointerX = -1;
        pointerY = -1;
        titleText = "";
        messageText = "";
        leftLabel = "";
        rightLabel = "";
        keySequence = new int[]{524288, 256, 16, 4, 2};
        keyHistory = new int[]{-1, -1, -1, -1, -1};
        keyHistoryIndex = 0;
        language = 0;
        cachedPacks = new byte[5][][];
        resourcePosition = 0;
        audioClips = new AudioClip[10];
        currentSound = -1;
        soundEnabled = true;
        soundStartTime = 0L;
        soundVolume = 0;
    }

    public GameCanvas() {
        Display.getDisplay(GloftLVNI.instance).setCurrent(this);
        // run executes on this new thread, so the whole game loop has its own thread.
        new Thread(this).start();
    }

    public final void setCurrent() {
        if (state == 6) {
            dirtyFlags = -1;
        }
        paused = false;
        Display.getDisplay(GloftLVNI.instance).setCurrent(this);
    }

    public static void pauseGame() {
        paused = true;
    }

    public static void clearDisplay() {
        Display.getDisplay(GloftLVNI.instance).setCurrent(null);
    }

    public final void hideNotify() {
        wasHidden = true;
        paused = true;
        if (currentSound == 0) {
            System.currentTimeMillis();
        }
        stopSound();
    }

    public final void showNotify() {
        paused = false;
        if (state == 11) {
            dirtyFlags = 8;
        }
        if (state == 6 || state == 5 || state == 39) {
            dirtyFlags = -1;
            soundStartTime = 0L;
            playSound(0);
        }
        if (state == 10 || state == 12) {
            // Coming back to the game state at substate 0 in scene 0 switches to the map state
            // instead of redrawing.
            if (state == 10 && subState == 0 && sceneIndex == 0) {
                state = 12;
                dirtyFlags = 262144;
                stateStep = 0;
            } else {
                dirtyFlags = -1;
                needsRedraw = true;
                fullRedraw = true;
            }
        }
        if (state == 13) {
            dirtyFlags = -1;
        }
        // Returning from the pause menu restores the previous state. Only the main menu restarts
        // its steps; other states are flagged as resumed.
        if (state == 3) {
            state = previousState;
            if (state == 2) {
                stateStep = 0;
            } else {
                resumed = true;
            }
        }
        if (state != 7 && state == 12 && state == 13 && state == 38) {
            stateStep = 0;
        }
        if (state == 38) {
            setSoftKeys(4, 5, 0);
            dirtyFlags = 65542;
        }
    }

    public final void run() {
        setCommandListener(this);
        state = 1;
        stateStep = 0;
        frameTimer = 0;
        initGame();
        while (state != 0) {
            Thread.yield();
            if (paused) {
                continue;
            }
            if (inputDelay > 0) {
                inputDelay--;
            }
            lastFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            // serviceRepaints blocks until paint has run, so the frame's logic finishes before the
            // timing wait starts.
            repaint();
            serviceRepaints();
            Thread.yield();
            // each frame lasts at least 100 ms
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - frameTime < 100L);
            // a very long frame is handled like an interruption
            long now = System.currentTimeMillis();
            if (now - frameTime > 6000L
                    && (state == 3 || state == 13 || state == 10 || state == 12 || state == 5 || state == 6
                            || state == 13 || state == 38)) {
                hideNotify();
                showNotify();
            }
        }
        // The loop ends only when state is set to 0.
        GloftLVNI.instance.destroyApp(true);
    }

    public static void collectGarbage() {
        System.gc();
    }

    public final void paint(Graphics graphics) {
        // Guards against paint being re-entered while a frame is still being drawn.
        if (painting) {
            return;
        }
        painting = true;
        paintState(graphics);
        painting = false;
    }

    private static void paintState(Graphics graphics) {
        // Keys are sampled once at the start of the frame. Pending keys are cleared after the
        // handler only if it set keysConsumed.
        keysPressed = keysPending;
        currentGraphics = graphics;
        // A state change marks everything dirty, so the new screen is drawn in full.
        if (lastState != state) {
            dirtyFlags = -1;
        }
        lastState = state;
        switch (state) {
            case 1:
                updateSplash();
                break;
            case 2:
                updateMainMenu();
                break;
            case 3:
                updatePauseMenu();
                break;
            case 4:
                updateTitle();
                break;
            case 5:
                updateLoading();
                break;
            case 6:
                updateDialog();
                break;
            case 7:
                updateOptions();
                break;
            case 8:
                updateHelp();
                break;
            case 9:
                updateAbout();
                break;
            case 10:
                updateGame();
                break;
            case 11:
                updateMessage();
                break;
            case 12:
                updateMap();
                break;
            case 13:
                updateShop();
                break;
            case 15:
                updateNameEntry();
                break;
            case 17:
                updateBlackjack();
                break;
            case 18:
                updateMinigame();
                break;
            case 38:
                updateTravel();
                break;
            case 39:
                updateEnding();
                break;
            default:
                break;
        }
        frameTimer--;
        if (frameTimer < 0) {
            frameTimer = 0;
        }
        if (keysConsumed != 0) {
            keysPending = 0;
        }
        keysConsumed = 0;
        // After the canvas was hidden, the game and map states get their interface areas
        // invalidated once.
        if (wasHidden) {
            if (state == 10 || state == 12) {
                dirtyFlags |= 0x7c0000;
                interfaceEntity.invalidate();
            }
            wasHidden = false;
        }
        currentGraphics = null;
    }

    private static void updateBlackjack() {
        // Setup takes one step per frame over three frames. Step 0 only draws the progress bar, so
        // it is shown before the pack load starts.
        if (stateStep == 0) {
            stateStep++;
            drawLoadingProgress(stateStep, 3);
            return;
        }
        if (stateStep == 1) {
            loadPack("/s2", true);
            // Mode and id of sprite 119 are set before loadSprite. Its frame 52 is the card back
            // and frame 53 is painted under the cards.
            spriteModes[119] = 2;
            spriteIds[119] = 0;
            loadSprite(119);
            stateStep++;
            drawLoadingProgress(stateStep, 3);
            return;
        }
        if (stateStep == 2) {
            initDeck(decks[0]);
            shuffleDeck(decks[0]);
            blackjackPhase = 0;
            // The house bankroll is reset to 5000 on every entry to the table. With eventId 63,
            // play ends once it reaches 0 or less.
            houseMoney = 5000;
            stateStep++;
            drawLoadingProgress(stateStep, 3);
            return;
        }
        // Phases are 0 deal, 1 player's turn, 2 dealer's turn, 3 win, 4 loss, 5 two-card 21, 6
        // push and 8 reshuffle and redeal. Results 3 to 6 wait here until a key settles them.
        switch (blackjackPhase) {
            case 0:
                dealHands();
                break;
            case 1:
                playerTurn();
                break;
            case 2:
                dealerTurn();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // settleBet may already leave the table and set eventId to 39, 64 or 65.
                // exitBlackjack then runs a second time, and 63 becomes 64 only if settleBet left
                // it unchanged.
                if ((keysPressed & 0x8000) != 0) {
                    settleBet();
                    exitBlackjack();
                    if (eventId == 63) {
                        eventId = 64;
                    }
                    break;
                }
                // These keys settle the round and reshuffle, and the next frame deals a new hand
                // through phase 8.
                if ((keysPressed & 0x14020) != 0) {
                    settleBet();
                    blackjackPhase = 8;
                    setSoftKeys(0, 0, 0);
                    drawSoftKeys();
                }
                break;
            case 8:
                initDeck(decks[0]);
                shuffleDeck(decks[0]);
                dealHands();
                break;
            default:
                break;
        }
        drawBlackjack(currentGraphics);
        // The whole screen is marked for redrawing on every frame at the table.
        dirtyFlags = -1;
        interfaceEntity.update();
    }

    private static void settleBet() {
        // The stake is 250, or 1000 while eventId is 63.
        int bet = 250;
        if (eventId == 63) {
            bet = 1000;
        }
        // When the player cannot cover the stake, the table is left without paying or collecting,
        // but the event checks below still run.
        if (money[0] < bet) {
            exitBlackjack();
            if (eventId == 63) {
                eventId = 64;
            }
        } else {
            // A push moves no money. It also returns before the money-goal and house-money checks
            // below, so those events cannot fire on a push.
            if (blackjackPhase == 6) {
                return;
            }
            if (blackjackPhase == 4) {
                // A loss is paid as a negative amount and a two-card 21 pays double: with the 250
                // stake that is -250 and 500. houseMoney always moves by the opposite amount.
                bet *= -1;
            } else if (blackjackPhase == 5) {
                bet <<= 1;
            }
            Entity.addValue(0, 3, bet, false);
            houseMoney -= bet;
        }
        if (eventId == 38 && money[0] >= 2000) {
            exitBlackjack();
            eventId = 39;
        }
        if (eventId == 63 && houseMoney <= 0) {
            exitBlackjack();
            eventId = 65;
        }
    }

    private static void drawBlackjack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 12, 128, 128);
        int playerValue = handValue(playerHand);
        sprites[119].paintFrame(graphics, 53, 0, 12, 0, 0, 0);
        // The hints show only while the round is being dealt or played and the player is not on
        // 21.
        if (playerValue != 21 && blackjackPhase < 2) {
            font.drawText(graphics, getBytes(2, 158), 20, 72, 17);
            font.drawText(graphics, getBytes(2, 159), 108, 72, 17);
        }
        drawHand(playerHand, 64, 92, 0);
        // the dealer's first card stays face down until the player is done
        int hiddenCount = blackjackPhase < 2 ? 1 : 0;
        drawHand(dealerHand, 64, 24, hiddenCount);
        switch (blackjackPhase) {
            case 3:
                font.drawText(graphics, getBytes(2, 155), 64, 75, 3);
                break;
            case 4:
                font.drawText(graphics, getBytes(2, 156), 64, 75, 3);
                break;
            case 5:
                font.drawText(graphics, getBytes(2, 157), 64, 75, 3);
                break;
            case 6:
                font.drawText(graphics, getBytes(2, 161), 64, 75, 3);
                break;
            default:
                break;
        }
        font.drawString(graphics, getString(2, 160) + " " + String.valueOf(playerValue), 64, 124, 3);
        // The dealer's total appears only from phase 2, when the face-down card is shown.
        if (blackjackPhase >= 2) {
            int dealerValue = handValue(dealerHand);
            font.drawString(graphics, getString(2, 162) + " " + String.valueOf(dealerValue), 64, 59, 3);
        }
        if (blackjackPhase > 2) {
            setSoftKeys(4, 5, 0);
            dirtyFlags = 65542;
            drawSoftKeys();
            return;
        }
        setSoftKeys(0, 0, 0);
        drawSoftKeys();
    }

    private static void drawHand(byte[] hand, int centerX, int y, int hiddenCount) {
        int drawn = 0;
        int count;
        for (count = 0; count < hand.length && hand[count] != -1; count++) {}
        // Cards sit 20 pixels apart from a start that centres the row: 3 cards give (30 + 20) / 2
        // = 25, so they are drawn at x = 39, 59 and 79 around a centre of 64.
        int x = centerX - (count * 10 + (count - 1) * 10) / 2;
        // The first hiddenCount cards are drawn as backs instead of faces but still take their
        // place in the row.
        for (; drawn < hiddenCount; drawn++) {
            drawCardBack(x, y);
            x += 20;
        }
        for (; drawn < count; drawn++) {
            drawCard(hand[drawn], x, y);
            x += 20;
        }
    }

    private static void drawCard(int card, int x, int y) {
        sprites[119].paintFrame(currentGraphics, card, x, y, 0, 0, 0);
    }

    private static void drawCardBack(int x, int y) {
        sprites[119].paintFrame(currentGraphics, 52, x, y, 0, 0, 0);
    }

    private static void dealHands() {
        for (int index = 0; index < playerHand.length; index++) {
            playerHand[index] = -1;
            dealerHand[index] = -1;
        }
        addCard(playerHand, decks[playerDeck]);
        addCard(playerHand, decks[playerDeck]);
        addCard(dealerHand, decks[dealerDeck]);
        addCard(dealerHand, decks[dealerDeck]);
        blackjackPhase = 1;
    }

    private static void playerTurn() {
        // Any 21, including the opening two cards, ends the player's turn without a key press.
        if (handValue(playerHand) == 21) {
            blackjackPhase = 2;
            return;
        }
        if ((keysPressed & 0x10) != 0) {
            setInputDelay(2);
            playSound(9);
            // addCard returns false once the fifth slot is filled, so a five-card hand stands by
            // itself.
            if (!addCard(playerHand, decks[playerDeck])) {
                blackjackPhase = 2;
            }
            if (handValue(playerHand) > 21) {
                blackjackPhase = 2;
                return;
            }
        } else if ((keysPressed & 0x40) != 0) {
            setInputDelay(2);
            playSound(9);
            blackjackPhase = 2;
        }
    }

    private static void dealerTurn() {
        int dealerValue = handValue(dealerHand);
        int playerValue = handValue(playerHand);
        // The dealer draws one card per frame while under 16, not ahead of the player and holding
        // fewer than 5 cards. Otherwise the round is decided.
        if (dealerValue < 16 && dealerValue <= playerValue && cardCount(dealerHand) < 5) {
            addCard(dealerHand, decks[dealerDeck]);
            return;
        }
        decideWinner();
    }

    private static void decideWinner() {
        int playerValue = handValue(playerHand);
        int dealerValue = handValue(dealerHand);
        // A bust player pushes when the dealer has also busted, and loses only when the dealer
        // stands at 21 or less.
        if (playerValue > 21) {
            if (dealerValue > 21) {
                push();
                return;
            }
            playerLoses();
            return;
        }
        if (playerValue == 21 && cardCount(playerHand) == 2) {
            if (dealerValue == 21 && cardCount(dealerHand) == 2) {
                push();
                return;
            }
            playerBlackjack();
            return;
        }
        if (dealerValue > 21) {
            playerWins();
            return;
        }
        if (playerValue > dealerValue) {
            playerWins();
            return;
        }
        // Ties at 21 go to the dealer only for a two-card dealer 21. The player's two-card 21 was
        // settled above, so here the player's 21 has three or more cards.
        if (playerValue == dealerValue) {
            if (dealerValue == 21 && cardCount(dealerHand) == 2) {
                playerLoses();
                return;
            }
            push();
            return;
        }
        // Reached only when the player is below the dealer. The dealer's five-card check comes
        // first, so if both hold five cards without busting, the player loses.
        if (cardCount(dealerHand) == 5 && dealerValue <= 21) {
            playerLoses();
            return;
        }
        if (cardCount(playerHand) == 5 && playerValue <= 21) {
            playerWins();
            return;
        }
        playerLoses();
    }

    private static void playerLoses() {
        blackjackPhase = 4;
    }

    private static void playerWins() {
        blackjackPhase = 3;
    }

    private static void playerBlackjack() {
        blackjackPhase = 5;
    }

    private static void push() {
        blackjackPhase = 6;
    }

    private static void exitBlackjack() {
        clearCurrentCard(decks[playerDeck]);
        clearCurrentCard(decks[dealerDeck]);
        stateStep = 0;
        Entity.player.state = 0;
        setInputDelay(1);
        state = 10;
    }

    /**
     * Counting stops at the first -1 slot. Example: ace, ace, 9 starts at 11 + 11 + 9 = 31 and
     * drops to 21.
     */
    private static int handValue(byte[] hand) {
        int total = 0;
        int aces = 0;
        for (int index = 0; index < hand.length && hand[index] != -1; index++) {
            int value;
            if ((value = cardValue(hand[index])) == 1) {
                aces++;
                value = 11;
            }
            total += value;
        }
        // aces count as 1 instead of 11 while the hand is over 21
        for (; aces > 0; aces--) {
            if (total > 21) {
                total -= 10;
            }
        }
        return total;
    }

    /**
     * Rank is card % 13, and rank 0 is worth 1; ranks 9 to 12 are worth 10. Example: card 25 has
     * rank 12 and value 10, and card 13 has rank 0 and value 1.
     */
    private static int cardValue(int card) {
        int rank;
        if ((rank = cardRank(card)) >= 10 && rank <= 12) {
            rank = 9;
        }
        return rank + 1;
    }

    /**
     * Fills the first empty slot, marked by -1. Returns true only while a slot is still free
     * afterwards. A full hand gets no card and returns false.
     */
    private static boolean addCard(byte[] hand, byte[] deck) {
        for (int index = 0; index < hand.length; index++) {
            if (hand[index] == -1) {
                hand[index] = nextCard(deck);
                if (index + 1 < hand.length) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Only positions 0 to 51 are written, so the draw index in the last byte keeps its value.
     */
    private static void initDeck(byte[] deck) {
        for (int index = 0; index < 52; index++) {
            deck[index] = (byte) index;
        }
    }

    /**
     * 50 random swaps over positions 0 to 51. A swap may pick the same position twice, and the
     * draw index in the last byte is left as it is.
     */
    private static void shuffleDeck(byte[] deck) {
        for (int swap = 0; swap < 50; swap++) {
            byte first = (byte) randomInt(0, 52);
            byte second = (byte) randomInt(0, 52);
            byte card = deck[first];
            deck[first] = deck[second];
            deck[second] = card;
        }
    }

    /**
     * Returns a value from min to max - 1, or max when the two are equal. Example: randomInt(0,
     * 52) gives 0 to 51.
     */
    private static int randomInt(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value *= -1;
            }
            return min + value % (max - min);
        }
        return max;
    }

    private static int cardRank(int card) {
        return card % 13;
    }

    private static int cardCount(byte[] hand) {
        int count = 0;
        for (int index = 0; index < hand.length && hand[index] != -1; index++) {
            count++;
        }
        return count;
    }

    /**
     * Reads the card at the stored index and advances the index, which wraps to 0 only after it
     * passes 52.
     */
    private static byte nextCard(byte[] deck) {
        int index = 0;
        byte card = deck[deck[deck.length - 1]];
        deck[deck.length - 1]++;
        if (deck[deck.length - 1] > 52) {
            deck[deck.length - 1] = 0;
        }
        return card;
    }

    /**
     * Writes 0 into the slot the next draw would read; the draw index itself is not moved.
     */
    private static void clearCurrentCard(byte[] deck) {
        deck[deck[deck.length - 1]] = 0;
    }

    private static void updateSplash() {
        if (stateStep == 0) {
            try {
                splashImage = Image.createImage("/c0");
            } catch (Exception e) {}
        }
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, 140);
        currentGraphics.drawImage(splashImage, 64, 70, 3);
        stateStep++;
        // The splash stays for 30 frames, at least 3 seconds given the 100 ms frame minimum. Then
        // the image is released and state 4 follows.
        if (stateStep == 30) {
            splashImage = null;
            stateStep = 0;
            state = 4;
        }
    }
}
