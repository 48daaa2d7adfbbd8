/*
 * Runs a whole small phone game on one Canvas. A thread started by the constructor loops with
 * frames of at least 100 ms, calling repaint and serviceRepaints, and paint dispatches on the
 * static state to one update method per screen: splash, loading, menus, character setup, play,
 * travel map, blackjack and text pages. Most update methods both read the key bits sampled for the
 * frame and draw, using stateStep as a setup flag or step counter and dirtyFlags to choose what to
 * redraw. Resources come from packed files opened by openResource or loadResource into packData,
 * which staged loaders copy into static tables before closeResource drops them. Play advances
 * through three byte-code readers (level scripts, branch records and event scripts), and progress
 * persists through syncRecordStore in a single record.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also listens for its own soft-key commands. All game state is static and shared by
 * every instance.
 * <p>
 * Screen, menu, sprite-cache and actor-list state, all static and shared by every draw and update
 * path.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * This table is indexed by currentLocation, so currentLocation must stay within 0..12, the same range as
     * locationPresets and the rows of itemUsedToday.
     */
    public static int[] locationSounds = {4, 2, -1, -1, -1, -1, 1, 5, -1, 6, -1, -1, 3};
    /**
     * Read only by updateClosingText: when it is set, the first key press there switches to the
     * second closing page instead of returning to the main menu.
     */
    public static boolean initialized;
    /**
     * The Graphics that paint received, held only while paintState runs and reset to null at its
     * end, so every draw helper that uses it must be called from inside a frame.
     */
    public static Graphics currentGraphics;
    /**
     * Offscreen image holding the static background of the current screen. Menus and text screens
     * allocate it at 128 by 140 and copy it at the origin; in play loadLocation sizes it to
     * rectangles[2], the part of the world it holds.
     */
    public static Image bufferImage;
    /**
     * Graphics of bufferImage; it is replaced whenever bufferImage is, and unloadScene sets both
     * to null together.
     */
    public static Graphics bufferGraphics;
    /**
     * Set when the buffered area moved or the scene must be repainted. updateScroll then redraws
     * the static scenery slots into bufferGraphics and clears the flag; loadLocation, endCutscene
     * and the end of a shake set it directly.
     */
    public static boolean refreshPending;
    /**
     * Makes drawDialog paint the whole text box, portrait and text once; drawDialog clears it, and
     * handleDialogKeys and the offer steps set it again whenever the page or the text changes.
     */
    public static boolean needsRedraw;
    /**
     * One shared generator for the card shuffle, the loading tip, script-chosen actor ids, the
     * screen shake and the snow particles.
     */
    public static Random random = new Random();
    /**
     * Countdown that paintState lowers by one after every handler and clamps at 0. Screens set it
     * to 6 on a confirm key and act when they read 1, so the action runs on the fifth frame after
     * the key while the menu highlight blinks on even values. Character creation sets 15 to time
     * the commit of a typed letter.
     */
    public static int frameTimer;
    /**
     * Step counter of the current screen. Loaders advance it once per stage, and most screens
     * treat 0 as their setup pass; callers such as the help and text screens return with 1 so the
     * target screen skips its setup.
     */
    public static int stateStep;
    /**
     * Wall-clock time at the start of the current frame, also used for the half-second blinking of
     * prompts and of the name cursor.
     */
    public static long frameTime;
    /**
     * Start time of the previous frame; updateGame adds frameTime minus this value to clockMillis.
     */
    public static long lastFrameTime;
    /**
     * Milliseconds collected toward the next game second. updateGame ignores frame gaps of 1000 ms
     * or more, so a long pause does not advance the clock in a burst.
     */
    public static int clockMillis;
    /**
     * sprites, spriteModes and paletteCounts share one index. Sprite 1 is the text font.
     */
    public static SpriteFont[] sprites = new SpriteFont[267];
    /**
     * Draw-list slots: entry i is the actor linked in slot i and drawn with layer slotLayers[i].
     * The actor's drawSlot records which slot it took, so it can be re-sorted or removed later.
     */
    public static Actor[] entities = new Actor[64];
    /**
     * Layer index per slot, stored as a byte and read unsigned; it selects which posY entry the
     * list sorts by and which layer advance and draw use.
     */
    public static byte[] slotLayers = new byte[64];
    /**
     * Backward links of the draw list, -1 at the head; kept in step with nextSlot by linkSlot and
     * removeFromDrawList.
     */
    public static byte[] prevSlot = new byte[64];
    /**
     * Forward links of the draw list in ascending posY order, -1 at the tail; advanceActors and
     * drawActors walk it from headSlot, so actors lower on screen draw later.
     */
    public static byte[] nextSlot = new byte[64];
    /**
     * Bit i set means draw-list slot i is taken. clearDrawList zeroes it, so slots are released in
     * bulk when a scene unloads rather than one by one.
     */
    public static long usedSlots;
    /**
     * First slot of the draw list, the actor with the smallest posY, or -1 when the list is empty.
     */
    public static int headSlot;
    /**
     * Scratch result of insertSorted: the slot after which a slot belongs, or -1 for the head.
     * linkSlot reads it straight afterwards, so nothing may run between the two calls.
     */
    public static int insertAfterSlot;
    /**
     * Last slot of the draw list, or -1 when empty. addToDrawList starts both its free-slot search
     * and its backward sort walk here.
     */
    public static int tailSlot;
    /**
     * Filled from pack blocks 16 and 17 by assignResourceRefs, one array per character.
     */
    public static byte[][] partBounds = new byte[2][];
    // Head of the linked list of actors in the current scene.
    public static Actor actorList = null;
    /**
     * The actor most recently passed to addActor. buildActors sets actorId and actorGroup through
     * it right after each new Actor, so those two steps must stay in that order.
     */
    public static Actor newestActor = null;
    /**
     * The first actor added since the list was cleared; every later actor is linked directly after
     * it.
     */
    public static Actor firstActor = null;
    /**
     * Screen selector read by paintState each frame. 0 ends the loop in run and destroys the
     * MIDlet; a value without a case draws nothing but still ages the timers.
     */
    public static int state = 1;
    /**
     * Mode inside a screen. In play: 0 free movement, 1 ring and popup menus, 2 item menu, 3
     * dialog, 5 message box, 6 offer. Character creation uses it as the row on the current page,
     * and the travel map as its cursor, menu or message mode.
     */
    public static int subState;
    /**
     * Set by pauseGame and hideNotify; while it is true run skips painting and does not lower
     * inputDelay.
     */
    public static boolean paused;
    /**
     * Redraw bits of the current screen. -1 means redraw everything and is set by paintState on
     * every state change; each screen gives the other bits its own meaning, for example 8 for a
     * full menu, 1 for the changed menu rows and 0x10000 for a text page.
     */
    public static int dirtyFlags;
    /**
     * Guards paint against reentry: a paint call that arrives while paintState is still running
     * returns without drawing.
     */
    public static boolean painting;
    /**
     * Dialog text shown in subState 3, an id into table 2. startScene ignores a repeat of the same
     * nonzero id, and resetLocationState sets -1 so the first scene after a load always starts.
     */
    public static int currentScene = -1;
    /**
     * Byte offset where the current page of wrapped text starts; 0 is the first page.
     */
    public static int pageStart;
    /**
     * Offset returned by the last drawWrapped call where the following page starts, or -1 when the
     * text ended on that page.
     */
    public static int nextPageStart;
    /**
     * Actor id whose frame and name drawDialog shows beside the text; drawPortrait draws nothing
     * for -1.
     */
    public static int speakerId;
    /**
     * Index of the first branch record findMatchingBranch tries. A storyLevel effect sets it to
     * the record that matched, so earlier records are not tried again.
     */
    public static int firstBranch;
    /**
     * Index of the branch record findMatchingBranch accepted last; runBranchEffects reads its
     * effect list through this value.
     */
    public static int matchedBranch;
    /**
     * Main story progress. Branch conditions, level scripts, gates and menu entries compare
     * against it; it is saved in one byte and read back unsigned, so it must stay within 0 to 255.
     */
    public static int storyLevel;
    /**
     * Bit flags set by branch effects and tested by condition code 1; a width of 2 extends the
     * tested mask to 16 bits.
     */
    public static int storyFlags;
    /**
     * Seconds before the event script and branch matching may run again. updateGame lowers it each
     * game second, skipping forward in a script sets it to 0, and with storyLevel 205 reaching 0
     * opens the ending.
     */
    public static int eventTimer;
    /**
     * Table 2 text of the current quest, shown on tab 1 of the in-game menu and in the ticker; it
     * is saved in one byte.
     */
    public static int questTextId;
    /**
     * Speaker of the quest text, copied from speakerId when a branch sets storyLevel and drawn
     * beside the quest on the in-game menu.
     */
    public static int questSpeakerId;
    /**
     * startScene resets it to 0. When it reads 2 while a branch sets storyLevel, runBranchEffects
     * clears it and starts the quest ticker.
     */
    public static int dialogTimer;
    /**
     * Character range of the quest text that the ticker shows, passed to SpriteFont.setTextRange;
     * resetLocationState replaces it with a fresh zeroed pair.
     */
    public static short[] positionPair = new short[2];
    /**
     * Seconds left on the quest ticker. It starts at 8 and updateGame draws the ticker only while
     * it reads 1 to 6, so two seconds pass before it appears and it disappears at 0.
     */
    public static int tickerSeconds;
    /**
     * One byte per location: -1 lets the level scripts place the actors on arrival, any other
     * value picks which stored placement mask and list loadLocation reads. newGame resets all to
     * -1, and the bytes are saved.
     */
    public static byte[] locationPresets = new byte[13];
    /**
     * Branch records loaded in loading stage 3: a condition-length byte, the conditions, two scene
     * bytes, a speaker byte and, further on, the effect list.
     */
    public static byte[][] branchRecords;
    /**
     * Thirteen values tested by condition code 9; unlockBits ORs progress bits into entries 0 and
     * 6, and newGame replaces the array.
     */
    public static int[] slotValues = new int[13];
    /**
     * Progress counter raised by event op 20 and stored in one save byte; the hidden key sequence
     * sets it to 1.
     */
    public static int eventCounter;
    /**
     * Table 1 text id shown by drawMessage in play and by the travel map's blocked-trip message.
     */
    public static int messageTextId;
    /**
     * Event scripts from loading stage 4: per script three byte sections that runEventScript reads
     * in order.
     */
    public static byte[][][] eventScripts;
    /**
     * Number of the running event script, counted from 1; 0 means none, which lets the clock, the
     * menus and the travel key work in play.
     */
    public static int activeScript;
    public static int scriptPos;
    public static int scriptSection;
    /**
     * Actor ids queued by event op 15 for loadLocation step 8, which builds one companion actor
     * per id.
     */
    public static byte[] companionIds = new byte[3];
    public static int companionCount;
    /**
     * The text font, sprite 1, set in loading stage 1. Screens change its currentPalette freely,
     * so any code that needs a given palette sets it before drawing.
     */
    public static SpriteFont font;
    /**
     * Character map of the font from pack block 4, assigned to font.charMap.
     */
    public static byte[] glyphMap;
    // per sprite: section index, resource block index
    public static byte[] spriteSources;
    /**
     * spriteModes and paletteCounts have the same length as sprites and are indexed by the same sprite
     * number, as sprite 119 shows.
     */
    public static byte[] spriteModes = new byte[267];
    /**
     * Palettes each sprite needs; requestPalette raises it and the loaders copy it into
     * SpriteFont.paletteCount. The mode 6 cleanup and releaseSprite with releaseAll reset it to 0.
     */
    public static short[] paletteCounts = new short[267];
    // requested palettes: sprite id, palette key
    public static byte[][] paletteRequests = new byte[100][2];
    /**
     * Number of valid rows in paletteRequests. The loaders and the character screen set it back to
     * 0 once the requests have been applied.
     */
    public static int paletteRequestCount;
    /**
     * Actor being drawn; the status tabs of the in-game menu set it to the player before drawing
     * the player's body frame.
     */
    public static Actor drawingActor;
    /**
     * Saved at byte 3 of the record and restored by the loader.
     */
    public static byte direction;
    /**
     * Location 0 to 12 being played or chosen. It indexes locationSounds, locationPresets,
     * itemUsedToday and locationRegions, and pack blocks 2L and 2L + 1 of /r0 hold its data.
     */
    public static int currentLocation;
    /**
     * Location whose data loadLocation read last; compared with currentLocation to decide whether
     * a remembered marker survives a reload.
     */
    public static int loadedLocation;
    /**
     * Tables read in loadLocation steps 4 to 7 from the location's stage block; unloadScene sets
     * all four to null.
     */
    public static byte[][] animData;
    public static byte[][] animFrames;
    /**
     * One record per place in the location; updateGame reads its type at byte 4, its half-scale
     * position at bytes 2 and 3, and its item list from Actor.itemOffset.
     */
    public static byte[][] placeRecords;
    /**
     * Item records of the location; a record holds a flags short at byte 1 and a price short at
     * byte 3, both read before an item is used.
     */
    public static byte[][] itemRecords;
    /**
     * Picks which scenery flag hides a slot: 0x20 while false, 0x40 while true.
     */
    public static boolean viewFlipped;
    /**
     * What the guide marker points at. [0] holds a location id with [1] a place index in it; 127
     * shows that place in any location; 126 makes [1] an actor id in objects; -10 hides the
     * marker; -1 means none.
     */
    public static byte[] markerTarget = new byte[2];
    /**
     * Marker target kept across a reload of the same location; loading a different location clears
     * it.
     */
    public static byte[] savedMarkerTarget = {-1, -1};
    /**
     * Level scripts of the current location: [0][i] holds the start conditions of script i and
     * [1][i] its commands. Both arrays always have the same length.
     */
    public static byte[][][] levelScripts = new byte[2][][];
    /**
     * Location the travel map was opened from; leaving with the back key returns there, and its
     * region picks the row of travelTable.
     */
    public static int departureLocation;
    /**
     * Bit per location that may be travelled to. 0 keeps the travel map closed; -1 from the hidden
     * sequence opens every location.
     */
    public static int unlockedLocations;
    /**
     * unlockedLocations as seen on the previous map visit, used to find locations unlocked since
     * then.
     */
    public static int knownLocations;
    /**
     * Bit per region holding a newly unlocked location, set while the travel map loads.
     */
    public static int newRegionMask;
    // per map region: location id, x, y
    public static byte[] regionData;
    /**
     * Region 0 to 2 of each of the 13 locations, from pack block 19.
     */
    public static byte[] locationRegions;
    /**
     * Location marked as destination on the travel map, or -1; arriving there clears the mark.
     */
    public static int markedLocation;
    /**
     * Preview actor on the character screen, or the cursor actor on the travel map; both screens
     * set it to null when they leave.
     */
    public static Actor screenActor;
    /**
     * Bit j set means placement entry j is built into an actor by buildActors; entries above 63
     * cannot be selected.
     */
    public static long placementMask;
    /**
     * Five bytes per placed actor: id, flag bits, a byte copied to template offset 6, then x and y
     * at half scale. Level script op 4 rebuilds it, and ops 1 and 2 change the flag byte.
     */
    public static byte[] actorPlacements;
    /**
     * Outfit bytes, ten per actor id: five pairs of part id and colour byte. Character creation
     * edits the rows of ids 0 and 1, and ten bytes of the chosen character are saved.
     */
    public static byte[] outfitTable;
    /**
     * Ascending id thresholds from pack block 7 that split actor ids into groups; see
     * findActorGroup.
     */
    public static byte[] actorGroupBounds;
    /**
     * Per-actor bytes set by branch effect 18; resetLocationState replaces the array on every
     * location load.
     */
    public static byte[] objectStates = new byte[41];
    /**
     * Actors by id, filled by buildActors and loadLocation; scripts and branches reach actors
     * through mapActorId into this array.
     */
    public static Actor[] objects = new Actor[41];
    /**
     * Bit per actor id that a script or branch gave a new target position.
     */
    public static long activatedActors;
    /**
     * Four rectangles of left, top, right and bottom; updateScroll describes each row. newGame
     * sets every row to 0, 0, 128, 128.
     */
    public static int[][] rectangles = new int[4][4];
    /**
     * Three saved byte tables of 13, 41 and 13 entries. [0] is read by items and condition codes
     * 12 and 25, [1] per actor id by code 7, [2] by code 10.
     */
    public static byte[][] statValues = new byte[3][];
    /**
     * [0] holds the money, kept within 0 to 999999 by clampMoney; [1] is the game clock read by
     * the hour and day checks. Both are saved as 32-bit values.
     */
    public static int[] money = new int[2];
    /**
     * Playable character, 0 or 1. It picks the outfit row, the body sprite 5 or 69, the alternate
     * scene of a branch and several actor id substitutions.
     */
    public static int characterIndex = 0;
    /**
     * Character whose default name was last loaded into playerName; the name page compares it with
     * characterIndex.
     */
    public static int nameOwner;
    /**
     * Player name as font bytes with a zero after the last letter. Editing uses a 12-byte buffer
     * that confirming trims.
     */
    public static byte[] playerName;
    public static byte[] messageArgs;
    /**
     * Per-actor rectangles, replaced by resetLocationState.
     */
    public static short[][] objectBounds = new short[41][4];
    /**
     * There is one entry per actor slot, matching objects.
     */
    public static byte[] actorCooldowns = new byte[41];
    /**
     * Assigned from pack block 26.
     */
    public static byte[] objectOrder;
    /**
     * Per-entry records: a pair count followed by that many key and value bytes. Key 13 holds the
     * cost checked before a shop entry of menu 9 is used.
     */
    public static byte[][] shopRecords = new byte[3][];
    public static byte[][] iconFrames = new byte[3][];
    /**
     * Item codes of each menu, loaded in stage 2; a code is both the text id drawn and the action
     * the screens switch on.
     */
    public static byte[][] menuItems;
    // per menu: item count, cursor, -, flags
    public static byte[][] menuHeaders;
    /**
     * Screen x, y byte pairs of the seven ring positions, read unsigned.
     */
    public static byte[] ringPositions;
    /**
     * Menu the menu helpers work on; set through setMenu.
     */
    public static int currentMenu;
    /**
     * Top-left position of the current menu; drawMenuItems starts its rows at menuY.
     */
    public static int menuX;
    public static int menuY;
    /**
     * Cursor before the last move, so a partial redraw repaints only the old and new rows; setMenu
     * resets it to -1.
     */
    public static byte previousMenuCursor;
    /**
     * Page of the current in-game menu tab, wrapping over statusPageCount.
     */
    public static int statusPage;
    /**
     * Screen rectangles copied from bufferImage by flushDirtyRects; dirtyRectCount says how many
     * are valid.
     */
    public static int[][] dirtyRects = new int[20][4];
    /**
     * Rectangles computed while drawing; drawMenuItems writes the highlight bounds into entry 2.
     */
    public static int[][] highlightRects = new int[20][4];
    /**
     * Number of valid dirtyRects; flushDirtyRects and several screens reset it to 0.
     */
    public static int dirtyRectCount;
    // left, top, right, bottom
    public static int[] clipBounds = new int[4];
    /**
     * Actor drawing the interface bar. drawPortrait uses its timer to switch from the plain name
     * to the scrolling line, and it is invalidated after a hide or when the in-game menu opens.
     */
    public static Actor interfaceEntity;
    /**
     * Per character, the first part id of each outfit slot, from pack blocks 14 and 15; slot s
     * spans entries s to s + 1, and entry 1 is the base for part name texts.
     */
    public static byte[][] partRanges = new byte[2][];
    /**
     * Per character, outfit presets of eight bytes each: four pairs of part id and colour for
     * parts 2 to 5.
     */
    public static byte[][] outfitPresets = new byte[2][];
    /**
     * Presets offered while changing outfit in play, from pack blocks 33 and 34; buildActors also
     * dresses the player from them when a preset is worn.
     */
    public static byte[][] wardrobePresets = new byte[2][];
    /**
     * Bit per preset index that may be chosen while changing outfit. The start value 32 is bit 5,
     * the index of the outfit kept in outfitTable; branch effect 11 sets further bits.
     */
    public static int unlockedPresets = 32;
    /**
     * Worn outfit: 0 for the own outfit in outfitTable, otherwise preset index plus 1. It is
     * saved, and buildActors dresses the player from it.
     */
    public static int wornPreset;
    /**
     * Preset shown on the outfit page, or -1 before any choice.
     */
    public static int presetIndex;
    /**
     * Index in playerName of the letter being edited.
     */
    public static int nameCursor;
    /**
     * Shared value: in play the cutscene style 1 to 5, 0 for none; on the help screen the text id
     * 108 to 114 on display.
     */
    public static int fadeColor;
    /**
     * Shared value: the character creation page 0 to 2, the in-game menu tab 0 to 3, or the item a
     * cutscene shows, -1 for none.
     */
    public static int popupX;
    /**
     * Shared value: the text index of the confirm dialog, or the statValues table of a cutscene
     * item.
     */
    public static int popupY;
    /**
     * Text table of the confirm dialog question.
     */
    public static int questionTable;
    /**
     * Shared value: the confirm answer, 0 none, 1 no, 2 yes; in play the transition run by
     * updateTransition, 1 shake, 7 or 8 bars, 9 shake start.
     */
    public static int popupHeight;
    /**
     * Forty particles of x, y, size and colour, created on first use by drawParticles.
     */
    public static int[][] snowParticles;
    public static int scrollPosition;
    public static int scrollLimit;
    public static int previousSubState;
    /**
     * Screen a confirm dialog returns to; showNotify restores it when the canvas comes back during
     * a dialog.
     */
    public static int previousState;
    /**
     * When 1, drawPortrait shows the plain name even after the interface timer ran out; the quest
     * tab sets it around its portrait.
     */
    public static int forcePlainName = 0;
    // symmetric 8x8 table with a zero diagonal
    public static byte[] distanceTable = {0, 30, 20, 25, 35, 50, 70, 15, 30, 0, 5, 30, 15, 35, 50, 20, 20, 5, 0, 35, 5,
            15, 35, 10, 25, 30, 35, 0, 20, 40, 60, 40, 35, 15, 5, 20, 0, 20, 40, 30, 50, 35, 15, 40, 20, 0, 30, 35, 70,
            50, 35, 60, 40, 30, 0, 55, 15, 20, 10, 40, 30, 35, 55, 0};
    public static int destination = -2;
    /**
     * Set by hideNotify. paintState uses it once to invalidate the play interface, and drawClipped
     * copies the whole region while it is set.
     */
    public static boolean wasHidden = false;
    /**
     * State of the previous frame, used to detect a state change.
     */
    public static int lastState;
    /**
     * Blackjack round phase: 0 deal, 1 player's turn, 2 dealer's turn, 3 win, 4 loss, 5 blackjack,
     * 6 push, 8 reshuffle and deal.
     */
    private static int blackjackPhase = 0;
    /**
     * Card indexes 0 to 51 in deal order, -1 for empty places; a hand holds at most five cards.
     */
    private static byte[] playerHand = new byte[5];
    private static byte[] dealerHand = new byte[5];
    /**
     * Index into decks for each side; both are 0 here, so both hands draw from the shuffled deck.
     */
    public static int playerDeck = 0;
    public static int dealerDeck = 0;
    // the last byte of each deck holds the index of the next card to draw
    public static byte[][] decks = {new byte[54], {49, 22, 40, 0}, {39, 11, 0}};
    /**
     * Money the table can still lose; settleBet takes from it whatever the player gains.
     */
    public static int houseMoney = 5000;
    public static Image splashImage = null;
    /**
     * Per location, one byte per item record; loadLocation creates a row on the first visit and a
     * new day zeroes all rows.
     */
    public static byte[][] itemUsedToday = null;
    /**
     * Current day, starting at 1. A new day begins when the clock reaches dayNumber times 1440.
     */
    public static int dayNumber = 1;
    /**
     * Per gate whether its one-time charge was paid; a new day clears both.
     */
    public static byte[] feePaid = {0, 0};
    /**
     * Set when a confirm dialog is interrupted, so the main or in-game menu reruns its selected
     * entry at once without the countdown, which opens the same dialog again.
     */
    private static boolean resumed = false;
    /**
     * Direction of the intro scroll.
     */
    public static boolean scrollingUp = true;
    public static boolean reloadMenu = false;
    /**
     * Page of the closing screen: 0 the text with its prompt, 1 the second page.
     */
    public static int closingPage = 0;
    /**
     * First three digits of the MIDlet version, filled once by readAppVersion.
     */
    public static char[] versionDigits = null;
    /**
     * Screen the help pages return to.
     */
    public static int helpReturnState = 0;
    /**
     * True while a character creation change waits one frame behind its wait message.
     */
    public static boolean changePending = false;
    /**
     * Requested change on the creation screen: ±1 from the 0x1010 and 0x2040 keys, ±2 from the
     * 0x404 and 0x900 keys on page 1, 0 for none.
     */
    public static int changeStep;
    /**
     * characterIndex at the last save or load, -1 before either; the continue entry restores
     * characterIndex from it.
     */
    public static int savedCharacterIndex = -1;
    /**
     * Load step 0 to 3 of character creation, one per frame; 4 means the load is done.
     */
    public static int creationLoadStep = 0;
    /**
     * Read offset in the stage block while loadLocation steps 3 to 7 run.
     */
    public static int stageReadPos;
    /**
     * Loading tip 0 to 5, drawn as table 0 text 109 plus this value.
     */
    public static int tipIndex = 0;
    /**
     * Bit per level script already started in this location; a script that gives up under the
     * wrong screen clears its bit.
     */
    public static int startedScripts;
    /**
     * Actor ids chosen at random by level script op 6, read back by mapActorId for ids 41 to 45.
     */
    public static byte[] randomActorIds = new byte[5];
    /**
     * Level script op 3 sets bit 0.
     */
    public static int optionValue;
    /**
     * True when the location was entered with a stored preset or a running script; then level
     * script ops 4 and 6 make a script give up in play.
     */
    public static boolean placementFixed;
    public static boolean saveRequired = false;
    /**
     * Forces the next play frame to copy the whole view and draw every actor layer; updateGame
     * clears it after the upper layers.
     */
    public static boolean fullRedraw = false;
    /**
     * Four bytes set by branch effect 27 and tested by condition code 27; the width byte selects
     * the entry.
     */
    public static byte[] achievements = {0, 0, 0, 0};
    /**
     * 0 on arrival at a location; updateGame moves it to 1, then on the next frame plays the
     * location's sound and leaves it at 2.
     */
    public static byte locationSoundStep = 0;
    /**
     * When set, updateGame stops matching branch records on the clock tick.
     */
    public static boolean gameOver = false;
    /**
     * Particle colours; drawParticles picks among the first three.
     */
    public static final int[] SNOW_COLORS = {16777215, 16711680, 16776960, 16711935};
    /**
     * Set by event op 1 so the next location load keeps the current sound playing.
     */
    public static boolean showMessage = false;
    /**
     * Travel map picture from /c2, dropped when the map closes.
     */
    public static Image backgroundImage = null;
    /**
     * Step of the offer in subState 6: 0 asking, 1 showing the reply.
     */
    public static int offerStep = 0;
    public static boolean offerAccepted = false;
    /**
     * dirtyFlags kept aside around the map's refreshCommands call.
     */
    public static int savedDirtyFlags;
    /**
     * Number of pages of the current in-game menu tab: 3 for the stats tab and 6 for the values
     * tab.
     */
    public static int statusPageCount = 0;
    /**
     * Sprite sections 0 to 3 that loadLocation must read, set in step 9 and consumed in steps 10
     * to 13.
     */
    public static boolean[] sectionQueued = new boolean[4];
    /**
     * Soft-key commands now on the canvas; refreshCommands replaces both when a label changes, and
     * commandAction maps them back to key bits.
     */
    public static Command leftCommand;
    public static Command rightCommand;
    /**
     * Label ids last passed to updateLabels; -1 forces the first call to look up text.
     */
    public static int leftLabelId;
    public static int rightLabelId;
    /**
     * Label texts wanted for the two commands.
     */
    public static String leftText;
    public static String rightText;
    /**
     * Label texts the current commands were created with.
     */
    public static String leftLabel;
    public static String rightLabel;
    public static int keysPressed;                  // held key bitmask
    /**
     * Key bit of the last press, copied into keysPressed at the start of each frame and cleared by
     * keyReleased or setInputDelay.
     */
    public static int keysPending;
    /**
     * Bits of keys released while not yet in keysPressed; a nonzero value makes paintState drop
     * keysPending after the frame, so a quick tap still counts for exactly one frame.
     */
    public static int keysReleasedEarly;
    /**
     * Frames during which key presses and commands are ignored; run lowers it once per unpaused
     * frame, and refreshCommands blanks the labels while it is above 4.
     */
    public static int inputDelay;
    /**
     * Key bits of the hidden sequence: pound, 8, 4, 2 and 1 in keyToMask terms.
     */
    public static int[] keySequence;
    /**
     * Key bits recorded for the sequence check.
     */
    public static int[] keyHistory;
    public static int keyHistoryIndex;
    /**
     * Saved byte. newGame sets 0; loadLocation swaps two action animations when it is below 1 at
     * levels 2 to 5, and swapActionAnims turns 55 into 1.
     */
    public static byte language;
    /**
     * Up to five string tables of raw bytes; loading stage 1 fills tables 0 to 2.
     */
    private static byte[][][] stringTables;
    /**
     * Name of the open pack, or null; openResource returns at once, and loadResource keeps the
     * stream, when the same name is asked for again.
     */
    public static String packName;
    /**
     * Number of entries in packOffsets; the last offset only ends the last block.
     */
    public static int blockCount;
    /**
     * Byte offsets of the blocks in the open pack.
     */
    public static int[] packOffsets;
    /**
     * Blocks of the open pack; closeResource drops the array, so code keeps references to the
     * blocks it needs before closing.
     */
    public static byte[][] packData;
    /**
     * Stream of the pack, kept open by loadResource between calls so later blocks can still be
     * read forward.
     */
    public static InputStream resourceStream;
    /**
     * Index of the block the stream will deliver next.
     */
    public static int resourcePosition;
    /**
     * Clip playing now, stopped by stopSound.
     */
    public static AudioClip currentClip;
    /**
     * Ten sound clips built by loadSounds from the blocks of /n0.
     */
    public static AudioClip[] audioClips;
    /**
     * Index of the sound playing, -1 for none.
     */
    public static int currentSound;
    /**
     * Sound switch; playSound does nothing while it is false.
     */
    public static boolean soundEnabled;
    /**
     * Time sound 0 started, or 0.
     */
    public static long soundStartTime;
    /**
     * Minutes the chosen trip takes, added to the clock when the map is left.
     */
    public static int travelMinutes;
    // Minutes a trip takes on the travel map, indexed by departure region * 3 + destination region.
    public static int[] travelTable = {15, 30, 45, 30, 15, 30, 45, 30, 15};

    static {
        // Both commands start unset, and leftLabelId and rightLabelId start at -1 so the first
        // updateLabels call stores a text even for id 0; its single blank then differs from the
        // empty shown labels and makes refreshCommands create both commands.
        leftCommand = null;
        rightCommand = null;
        leftLabelId = -1;
        rightLabelId = -1;
        leftText = "";
        rightText = "";
        leftLabel = "";
        rightLabel = "";
        keySequence = new int[]{524288, 256, 16, 4, 2};
        keyHistory = new int[]{-1, -1, -1, -1, -1};
        keyHistoryIndex = 0;
        language = 0;
        stringTables = new byte[5][][];
        resourcePosition = 0;
        audioClips = new AudioClip[10];
        currentSound = -1;
        soundEnabled = true;
        soundStartTime = 0L;
        travelMinutes = 0;
    }

    /**
     * Starting the thread here means run begins at once, before the canvas is shown; run installs
     * the command listener itself.
     */
    public GameCanvas() {
        // The canvas is shown by startApp (setCurrent).
        // run executes on this new thread, so the whole game loop has its own thread.
        new Thread(this).start();
    }

    /**
     * Brings this canvas to the front and resumes frames; on the main menu it also forces a full
     * redraw.
     */
    public final void setCurrent() {
        if (state == 6) {
            dirtyFlags = -1;
        }
        paused = false;
        // Showing the canvas that is already shown makes the emulator hide it afterwards.
        if (Display.getDisplay(GloftLVNI.instance).getCurrent() != this) {
            Display.getDisplay(GloftLVNI.instance).setCurrent(this);
        }
    }

    /**
     * Stops frame processing until setCurrent or showNotify clears paused; the loop thread keeps
     * spinning on Thread.yield meanwhile.
     */
    public static void pauseGame() {
        paused = true;
    }

    /**
     * Sets the display's current Displayable to null.
     */
    public static void clearDisplay() {
        Display.getDisplay(GloftLVNI.instance).setCurrent(null);
    }

    /**
     * Called when the canvas leaves the screen: frames and sound stop, and the hide is noted so
     * the next frame repaints fully.
     */
    public final void hideNotify() {
        wasHidden = true;
        paused = true;
        stopSound();
    }

    /**
     * Restores each screen after the canvas returns, choosing what to redraw and which music to
     * restart.
     */
    public final void showNotify() {
        paused = false;
        if (state == 11) {
            dirtyFlags = 8;
        }
        // Title screens restart sound 0; soundStartTime is cleared first and playSound records a
        // new start.
        if (state == 6 || state == 5 || state == 39) {
            dirtyFlags = -1;
            soundStartTime = 0L;
            playSound(0);
        }
        if (state == 10 || state == 12) {
            // Coming back to play at substate 0 with no event script running switches to the in-game menu
            // instead of redrawing.
            if (state == 10 && subState == 0 && activeScript == 0) {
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
        // Returning to the yes/no dialog restores the asking state. Only the sound question restarts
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
        // The help screen sets its labels and marks its page for redrawing.
        if (state == 38) {
            updateLabels(4, 5, 0);
            dirtyFlags = 65542;
        }
    }

    /**
     * Game loop on the thread started by the constructor; it runs until state becomes 0.
     */
    public final void run() {
        setCommandListener(this);
        state = 1;
        stateStep = 0;
        frameTimer = 0;
        // Read once at start so the version is ready before any screen needs it.
        readAppVersion();
        while (state != 0) {
            Thread.yield();
            if (paused) {
                continue;
            }
            // inputDelay counts unpaused frames, not milliseconds.
            if (inputDelay > 0) {
                inputDelay--;
            }
            lastFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            // repaint queues a paint and serviceRepaints waits for it, so paintState runs once per
            // pass of this loop.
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
        // Reached when a quit confirmation sets state 0.
        GloftLVNI.instance.destroyApp(true);
    }

    /**
     * Asks the VM to collect garbage; loaders call it after dropping large arrays.
     */
    public static void collectGarbage() {
        System.gc();
    }

    /**
     * The painting flag makes a nested paint call return at once instead of running paintState
     * inside itself.
     */
    public final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        paintState(graphics);
        painting = false;
    }

    /**
     * Runs one frame: samples the keys, dispatches to the handler of state, then ages frameTimer
     * and the key state.
     */
    private static void paintState(Graphics graphics) {
        // Keys are sampled once at the start of the frame. Pending keys are cleared after the
        // handler only if keyReleased set keysReleasedEarly.
        keysPressed = keysPending;
        currentGraphics = graphics;
        // A new state always starts with dirtyFlags -1, so every handler draws fully on its first
        // frame.
        if (lastState != state) {
            dirtyFlags = -1;
        }
        lastState = state;
        switch (state) {
            case 1:
                updateSplash();
                break;
            case 2:
                updateSoundQuestion();
                break;
            case 3:
                updateConfirmDialog();
                break;
            case 4:
                loadResources();
                break;
            case 5:
                updatePressKeyScreen();
                break;
            case 6:
                updateMainMenu();
                break;
            case 7:
                updateCharacterCreation();
                break;
            case 8:
                loadLocation();
                break;
            case 9:
                loadTravelMap();
                break;
            case 10:
                updateGame();
                break;
            case 11:
                updateMap();
                break;
            case 12:
                updateInGameMenu();
                break;
            case 13:
                updatePagedText();
                break;
            case 15:
                updateEnding();
                break;
            case 17:
                updateBlackjack();
                break;
            case 18:
                updateClosingText();
                break;
            case 38:
                updateHelpPages();
                break;
            case 39:
                updateIntroText();
                break;
            default:
                break;
        }
        // frameTimer is aged after the handler, so a value set to 6 is read as 5 on the next
        // frame.
        frameTimer--;
        if (frameTimer < 0) {
            frameTimer = 0;
        }
        if (keysReleasedEarly != 0) {
            keysPending = 0;
        }
        keysReleasedEarly = 0;
        // After the canvas was hidden, play and the in-game menu get their interface areas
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

    /**
     * Blackjack screen. Steps 0 to 2 load the card sprite and shuffle across three frames behind a
     * progress bar; afterwards blackjackPhase drives the round.
     */
    private static void updateBlackjack() {
        if (stateStep == 0) {
            stateStep++;
            drawProgressBar(stateStep, 3);
            return;
        }
        if (stateStep == 1) {
            // Opens /s2 with all its blocks kept before sprite 119 is built.
            openResource("/s2", true);
            // Mode and palette count of sprite 119 are set before loadSprite. Its frame 52 is the card back
            // and frame 53 is painted under the cards.
            spriteModes[119] = 2;
            paletteCounts[119] = 0;
            loadSprite(119);
            stateStep++;
            drawProgressBar(stateStep, 3);
            return;
        }
        if (stateStep == 2) {
            // The deck is rebuilt in order and shuffled; the draw index in its last byte is left
            // where it was.
            initDeck(decks[0]);
            shuffleDeck(decks[0]);
            blackjackPhase = 0;
            // The house bankroll is reset to 5000 on every entry to the table. With storyLevel 63,
            // play ends once it reaches 0 or less.
            houseMoney = 5000;
            stateStep++;
            drawProgressBar(stateStep, 3);
            return;
        }
        // One phase handler runs per frame; phases 3 to 6 wait on the result screen for a key.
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
                // settleBet may already leave the table and set storyLevel to 39, 64 or 65.
                // exitBlackjack then runs a second time, and 63 becomes 64 only if settleBet left
                // it unchanged.
                if ((keysPressed & 0x8000) != 0) {
                    settleBet();
                    exitBlackjack();
                    if (storyLevel == 63) {
                        storyLevel = 64;
                    }
                    break;
                }
                // A confirm key settles the bet and reshuffles for another round through phase 8.
                // Money moves only when the result screen is dismissed, not when decideWinner sets
                // the result.
                if ((keysPressed & 0x14020) != 0) {
                    settleBet();
                    blackjackPhase = 8;
                    updateLabels(0, 0, 0);
                    refreshCommands();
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
        // The table is drawn fully every frame, so dirtyFlags is set to -1 afterwards.
        drawBlackjack(currentGraphics);
        dirtyFlags = -1;
        interfaceEntity.update();
    }

    /**
     * Applies the result of a finished round. With too little money for the stake it leaves the
     * table without a transfer; a push (phase 6) returns before any transfer or exit check.
     */
    private static void settleBet() {
        // The stake is 250, or 1000 while storyLevel is 63.
        int bet = 250;
        if (storyLevel == 63) {
            bet = 1000;
        }
        if (money[0] < bet) {
            exitBlackjack();
            if (storyLevel == 63) {
                storyLevel = 64;
            }
        } else {
            if (blackjackPhase == 6) {
                return;
            }
            // A loss makes the stake negative, a blackjack doubles it and a win keeps it: at
            // storyLevel 63 a blackjack moves 2000, so houseMoney falls from 5000 to 3000.
            if (blackjackPhase == 4) {
                bet *= -1;
            } else if (blackjackPhase == 5) {
                bet <<= 1;
            }
            // The same signed amount goes to Actor.addValue and comes off houseMoney.
            Actor.addValue(0, 3, bet, false);
            houseMoney -= bet;
        }
        // At storyLevel 38, reaching 2000 money leaves the table and advances to 39.
        if (storyLevel == 38 && money[0] >= 2000) {
            exitBlackjack();
            storyLevel = 39;
        }
        if (storyLevel == 63 && houseMoney <= 0) {
            exitBlackjack();
            storyLevel = 65;
        }
    }

    /**
     * Draws the whole table: background frame, hint texts while the player decides, both hands,
     * the result text and the totals.
     */
    private static void drawBlackjack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 12, 128, 128);
        int playerValue = handValue(playerHand);
        sprites[119].drawSubFrames(graphics, 53, 0, 12, 0, 0, 0);
        // Texts 158 and 159 sit at the left and right edges while the player may still draw.
        if (playerValue != 21 && blackjackPhase < 2) {
            font.drawBytes(graphics, getBytes(2, 158), 20, 72, 17);
            font.drawBytes(graphics, getBytes(2, 159), 108, 72, 17);
        }
        drawHand(playerHand, 64, 92, 0);
        // the dealer's first card stays face down until the player is done
        int hiddenCount = blackjackPhase < 2 ? 1 : 0;
        drawHand(dealerHand, 64, 24, hiddenCount);
        switch (blackjackPhase) {
            case 3:
                font.drawBytes(graphics, getBytes(2, 155), 64, 75, 3);
                break;
            case 4:
                font.drawBytes(graphics, getBytes(2, 156), 64, 75, 3);
                break;
            case 5:
                font.drawBytes(graphics, getBytes(2, 157), 64, 75, 3);
                break;
            case 6:
                font.drawBytes(graphics, getBytes(2, 161), 64, 75, 3);
                break;
            default:
                break;
        }
        font.drawText(graphics, getString(2, 160) + " " + String.valueOf(playerValue), 64, 124, 3);
        // The dealer's total stays hidden while its first card is face down.
        if (blackjackPhase >= 2) {
            int dealerValue = handValue(dealerHand);
            font.drawText(graphics, getString(2, 162) + " " + String.valueOf(dealerValue), 64, 59, 3);
        }
        // On a result screen labels 4 and 5 are shown so the player can leave or play again.
        if (blackjackPhase > 2) {
            updateLabels(4, 5, 0);
            dirtyFlags = 65542;
            refreshCommands();
            return;
        }
        updateLabels(0, 0, 0);
        refreshCommands();
    }

    /**
     * Draws cards 20 pixels apart, centred on centerX. For three cards the span is 3 * 10 + 2 * 10
     * = 50, so the first card sits at 64 - 25 = 39, then 59 and 79.
     */
    private static void drawHand(byte[] hand, int centerX, int y, int hiddenCount) {
        int drawn = 0;
        int count;
        // Counts the cards up to the first -1.
        for (count = 0; count < hand.length && hand[count] != -1; count++) {}
        int x = centerX - (count * 10 + (count - 1) * 10) / 2;
        // The first hiddenCount cards show the back instead of their face.
        for (; drawn < hiddenCount; drawn++) {
            drawCardBack(x, y);
            x += 20;
        }
        for (; drawn < count; drawn++) {
            drawCard(hand[drawn], x, y);
            x += 20;
        }
    }

    /**
     * The card index 0 to 51 is used directly as the frame number.
     */
    private static void drawCard(int card, int x, int y) {
        sprites[119].drawSubFrames(currentGraphics, card, x, y, 0, 0, 0);
    }

    private static void drawCardBack(int x, int y) {
        sprites[119].drawSubFrames(currentGraphics, 52, x, y, 0, 0, 0);
    }

    /**
     * Starts a round: empties both hands and gives each two cards from its deck.
     */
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

    /**
     * Player's turn. A total of 21 ends it at once. The KEY_NUM4 bit draws a card, ending the turn
     * on a bust or when the hand is full; the KEY_NUM6 bit stands.
     */
    private static void playerTurn() {
        if (handValue(playerHand) == 21) {
            blackjackPhase = 2;
            return;
        }
        if ((keysPressed & 0x10) != 0) {
            setInputDelay(2);
            playSound(9);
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

    /**
     * The dealer draws one card per frame while under 16, not above the player and holding fewer
     * than five cards; otherwise the round is scored.
     */
    private static void dealerTurn() {
        int dealerValue = handValue(dealerHand);
        int playerValue = handValue(playerHand);
        if (dealerValue < 16 && dealerValue <= playerValue && cardCount(dealerHand) < 5) {
            addCard(dealerHand, decks[dealerDeck]);
            return;
        }
        decideWinner();
    }

    /**
     * Scores in a fixed order: player bust (a push if the dealer also busts), two-card 21, dealer
     * bust, higher total, equal totals, then five-card hands. Example: player 19 with five cards
     * against dealer 20 with three cards wins; equal totals lose only to a two-card dealer 21.
     */
    private static void decideWinner() {
        int playerValue = handValue(playerHand);
        int dealerValue = handValue(dealerHand);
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
        if (playerValue == dealerValue) {
            if (dealerValue == 21 && cardCount(dealerHand) == 2) {
                playerLoses();
                return;
            }
            push();
            return;
        }
        // Reached only when the player's total is below the dealer's.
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

    /**
     * Leaves the table for play: clears the card at each deck's draw index, resets the player's
     * action, delays input and returns to state 10 at step 0.
     */
    private static void exitBlackjack() {
        clearCurrentCard(decks[playerDeck]);
        clearCurrentCard(decks[dealerDeck]);
        stateStep = 0;
        Actor.player.action = 0;
        setInputDelay(1);
        state = 10;
    }

    /**
     * Aces count 11 at first. Example: ace, king, ace gives 11 + 10 + 11 = 32; the first ace
     * lowers it to 22 and the second to 12.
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
     * Rank 0 is worth 1, which handValue treats as an ace; ranks 1 to 9 are worth 2 to 10, and
     * ranks 10 to 12 are cut to 9 and so also worth 10.
     */
    private static int cardValue(int card) {
        int rank;
        if ((rank = cardRank(card)) >= 10 && rank <= 12) {
            rank = 9;
        }
        return rank + 1;
    }

    /**
     * Puts the next card in the first empty place and returns whether another place remains:
     * placing the fifth card returns false, and a full hand draws nothing and returns false.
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
     * Writes cards 0 to 51 in order; bytes after index 51, including the draw index, are left
     * alone.
     */
    private static void initDeck(byte[] deck) {
        for (int index = 0; index < 52; index++) {
            deck[index] = (byte) index;
        }
    }

    /**
     * Fifty random swaps of two positions in 0 to 51; a swap may pick the same position twice.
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
     * Returns a value from min up to max - 1 by taking the random value made positive, modulo the
     * range; equal bounds return max.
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

    /**
     * Rank 0 to 12 of a card; the suit, card / 13, does not affect value.
     */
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
     * Reads the card at the stored index and advances the index, which wraps to 0 after the
     * 52nd card.
     */
    private static byte nextCard(byte[] deck) {
        byte card = deck[deck[deck.length - 1]];
        deck[deck.length - 1]++;
        if (deck[deck.length - 1] >= 52) {
            deck[deck.length - 1] = 0;
        }
        return card;
    }

    /**
     * Writes 0 into the deck at its current draw index.
     */
    private static void clearCurrentCard(byte[] deck) {
        deck[deck[deck.length - 1]] = 0;
    }

    /**
     * Shows the /c0 picture for 30 frames, at least 3 seconds at 100 ms per frame, then frees it
     * and starts loading in state 4. The picture is loaded on step 0 only.
     */
    private static void updateSplash() {
        if (stateStep == 0) {
            try {
                splashImage = Image.createImage("/c0");
            } catch (Exception e) {}
        }
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, 140);
        currentGraphics.drawImage(splashImage, 64, 70, Graphics.HCENTER | Graphics.VCENTER);
        stateStep++;
        if (stateStep == 30) {
            splashImage = null;
            stateStep = 0;
            state = 4;
        }
    }

    /**
     * All state is static. state picks the screen, and each screen treats stateStep 0 as its setup
     * step and later uses it as a step counter. Drawing assumes a 128 by 140 screen.
     */

    // End of the story: draws the closing text; a key wipes the save and goes to the main menu.
    private static void updateEnding()
    {
        // wasHidden is not cleared here, so while it is set the sound restarts every frame.
        if(stateStep == 0 || wasHidden)
        {
            playSound(0);
            stateStep++;
        }

        // The ending text is redrawn in full every frame with the font's palette 1.
        currentGraphics.setColor(0x000000);
        currentGraphics.fillRect(0, 0, 128, 140);
        font.currentPalette = 1;
        font.drawWrapped(currentGraphics, getBytes(1, 231), 0, 64, 70, 128 - 32, 140 - 35, 3);

        GameCanvas.updateLabels(0, 5, 0);
        
        dirtyFlags |= 0x6;
        
        refreshCommands();
        
        // A confirm key wipes progress with newGame, writes the fresh save and returns to the main
        // menu.
        if((keysPressed & 0x14020) != 0)
        {
            GameCanvas.setInputDelay(1);
            newGame();
            syncRecordStore(true);
            GameCanvas.setGameState(6, 0, 0);
        }
    }
    
    // Copies the fixed resource blocks into their named slots.
    private static void assignResourceRefs()
    {
        // Must run while the /d0 pack is open; it keeps references to the blocks, which stay valid
        // after closeResource drops packData.
        actorGroupBounds           = GameCanvas.packData[ 7];
        outfitTable    = GameCanvas.packData[ 8];
        messageArgs         = GameCanvas.packData[ 9];

        objectOrder           = GameCanvas.packData[26];
        shopRecords[0]   = GameCanvas.packData[27];
        shopRecords[1]   = GameCanvas.packData[31];
        shopRecords[2]   = GameCanvas.packData[29];
        iconFrames[0]        = GameCanvas.packData[28];
        iconFrames[1]        = GameCanvas.packData[32];
        iconFrames[2]        = GameCanvas.packData[30];

        partBounds[  0]        = GameCanvas.packData[16];
        partBounds[  1]        = GameCanvas.packData[17];

        wardrobePresets[ 0]          = GameCanvas.packData[33];
        wardrobePresets[ 1]          = GameCanvas.packData[34];
    }
    
    // Loading screen: each call runs one loading stage, then redraws the
    // loading text. Stages 9..29 only advance the progress display.
    private static void loadResources()
    {
        // Stage 0 prepares the graphics and the per-location item rows, which are created once for
        // the whole run.
        if(stateStep == 0)
        {
            currentGraphics.setColor(0xffffff);
            currentGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            if(GameCanvas.itemUsedToday == null)
            {
                GameCanvas.itemUsedToday = new byte[13][];
            }

            stateStep++;
        }
        // Stage 1: string tables and the text font
        else if(stateStep == 1)
        {
            // Stage 1 opens /d0 with every block read into packData; stages 2 to 5 keep reading
            // those blocks, and the /d0 open in stage 2 returns at once because that pack is
            // already open.
            openResource("/d0", true);

            loadStringTable(0, packData[0]);
            loadStringTable(1, packData[1]);
            loadStringTable(2, packData[2]);

            glyphMap = packData[4];
            spriteSources     = packData[5];

            // Sprite 1 is marked for three palettes before it loads.
            spriteModes[1]      = 2;
            paletteCounts[1]   = 3;
            loadSprite(1);

            // Every later stage redraws the loading text with font, so the font has to be loaded
            // in this first working stage.
            font = sprites[1];
            font.charMap = glyphMap;

            currentGraphics.setColor(0x000000);
            currentGraphics.fillRect(0, 0, 128, 140);
            font.currentPalette = 1;
            font.drawWrapped(currentGraphics, getBytes(0, 106), 0, 64, 70,
                                                            128 - 32, 140 - 35, 3);
            // Text 100 sits below the wrapped text 106.
            font.drawBytes(currentGraphics, getBytes(0, 100), 64, 140 - 35 + 10, 17);

            stateStep++;
        }
        // Stage 2: menu blob (count, then per menu a 4-byte header and its items)
        else if(stateStep == 2)
        {
            // The menu block is a count byte, then per menu a four-byte header whose byte 0 is the
            // item count followed by those item bytes, and finally a ring-position count with its
            // bytes.
            int offset = 0;
            openResource("/d0", true);

            GameCanvas.menuItems = new byte[GameCanvas.packData[ 6 ][0]][];
            // Reads the same count byte as menuItems and moves offset past it, so both arrays always hold
            // one entry per menu.
            GameCanvas.menuHeaders = new byte[GameCanvas.packData[ 6 ][ offset++]][];

            for(int i = 0; i < GameCanvas.menuItems.length; ++i)
            {
                    GameCanvas.menuHeaders[i] = new byte[4];
                    
                    System.arraycopy(GameCanvas.packData[ 6 ], offset, GameCanvas.menuHeaders[i], 0, GameCanvas.menuHeaders[i].length);
                    
                    offset += 4;
                    
                    // Header byte 0 sizes the item array, so it must be 0 to 127.
                    GameCanvas.menuItems[i] = new byte[GameCanvas.menuHeaders[i][0]];
                    
                    System.arraycopy(GameCanvas.packData[ 6 ], offset, GameCanvas.menuItems[i], 0, GameCanvas.menuItems[i].length);
                    
                    offset += GameCanvas.menuItems[i].length;
            }

            GameCanvas.ringPositions = new byte[GameCanvas.packData[ 6 ][ offset++]];
            
            System.arraycopy(GameCanvas.packData[ 6 ], offset, GameCanvas.ringPositions, 0, GameCanvas.ringPositions.length);

            stateStep++;
        }
        // Stage 3: length-prefixed byte blocks (resources[10])
        else if(stateStep == 3)
        {
            int offset = 0;
            
            // The record count is read unsigned, up to 255, but each record length is a signed
            // byte, so it must be 0 to 127.
            GameCanvas.branchRecords = new byte[GameCanvas.packData[10][offset++] & 0xff][];
            
            for(int i = 0; i < branchRecords.length; ++i)
            {
                    GameCanvas.branchRecords[i] = new byte[GameCanvas.packData[10][offset++]];
                    
                    System.arraycopy(GameCanvas.packData[10], offset, GameCanvas.branchRecords[i], 0, GameCanvas.branchRecords[i].length);
                    
                    offset += GameCanvas.branchRecords[i].length;
            }

            stateStep++;
        }
        // Stage 4: quests, three length-prefixed blocks each (resources[11])
        else if(stateStep == 4)
        {
                int offset = 0;

                // Here the script count is signed while each of the three section lengths is
                // unsigned, up to 255.
                GameCanvas.eventScripts = new byte[GameCanvas.packData[11][offset++]][][];
            
                for(int i = 0; i < GameCanvas.eventScripts.length; ++i)
                {
                        GameCanvas.eventScripts[i] = new byte[3][];
                    
                        for(int block = 0; block < 3; ++block)
                        {
                                GameCanvas.eventScripts[i][block] = new byte[GameCanvas.packData[11][offset++] & 0xff];
                        
                                System.arraycopy(GameCanvas.packData[11], offset, GameCanvas.eventScripts[i][block], 0, GameCanvas.eventScripts[i][block].length);
                        
                                offset += GameCanvas.eventScripts[i][block].length;
                        }
                }

            stateStep++;
        }
        // Stage 5: assign resource refs and close the resource file
        else if(stateStep == 5)
        {
            // assignResourceRefs reads packData, so it must run before closeResource.
            assignResourceRefs();
            closeResource();
            stateStep++;
        }
        // Stage 6: sounds
        else if(stateStep == 6)
        {
            // Sounds are built from their own pack after /d0 is closed.
            loadSounds();
            stateStep++;
        }
        // Stage 7: sprite 117
        else if(stateStep == 7)
        {
            // Sprite 117 is drawn by the dialog, menu and creation screens, so it is loaded here
            // once.
            spriteModes[117] = 2;
            paletteCounts[117]  = 1;
            loadSprite(117);
            stateStep++;
        }
        // Stage 8: offscreen buffer and save buffers
        else if(stateStep == 8)
        {
            // The offscreen buffer must exist before the first screen that draws into it.
            bufferImage = Image.createImage(128, 140);
            bufferGraphics = bufferImage.getGraphics();
            
            // No marker target until a script sets one.
            GameCanvas.markerTarget[0] = -1;
            // The clearing loops in updateMainMenu rely on these sizes (13, 41, 13). syncRecordStore runs
            // only after the buffers exist.
            GameCanvas.statValues[0] = new byte[13];
            GameCanvas.statValues[1] = new byte[41];
            GameCanvas.statValues[2] = new byte[13];

            // Reading the save restores the menu flags, progress, values and outfit; with no
            // record it calls newGame, which also writes one.
            GameCanvas.syncRecordStore(false);
            stateStep++;
        }

        // Redraw the loading text during stages 2..29.
        if(stateStep > 1 && stateStep < 30)
        {
            currentGraphics.setColor(0x000000);
            currentGraphics.fillRect(0, 0, 128, 140);
            font.currentPalette = 1;
            font.drawWrapped(currentGraphics, getBytes(0, 106), 0, 64, 70,
                                                            128 - 32, 140 - 35, 3);
            font.drawBytes(currentGraphics, getBytes(0, 100), 64, 140 - 35 + 10, 17);
            // stages past 8 have no work and only step the progress
            if(stateStep > 8)
            {
                ++stateStep;
            }
        }
        // End of loading: reset the stage, force a redraw and switch to screen 2
        if(stateStep == 30)
        {
            stateStep = 0;
            dirtyFlags  = -1;
            state = 2;
        }

        // Progress is drawn as stateStep out of 30.
        drawProgressBar(stateStep, 30);
    }
    
    // Sound question: the answer switches sound on or off, then moves on.
    private static void updateSoundQuestion()
    {
        // Setup draws black behind the dialog and opens it. The dialog state keeps stateStep 0 and
        // the increment here makes it 1, so when the answer brings state back to 2 the dialog is
        // not opened again.
        if(stateStep == 0)
        {
            currentGraphics.setColor(0x000000);
            currentGraphics.fillRect(0, 0, 128, 140);
            openConfirmDialog(101, 0, 2);
            ++stateStep;
        }

        // popupHeight 2 is yes, 1 is no and 0 is no answer yet.
        if(popupHeight == 2)
        {
            soundEnabled = true;
        }
        else if(popupHeight == 1)
        {
            soundEnabled = false;
        }

        // Yes goes on to the intro (state 39), no straight to the press-key screen (state 5).
        if(popupHeight != 0)
        {
            if(popupHeight == 2)
            {
                state = 39;
            }
            else
            {
                state = 5;
            }
            
            popupHeight = 0;
            stateStep  = 0;
            updateLabels(0, 0, 0);
            refreshCommands();
        }
    }
    
    // Opens the confirmation dialog showing text (textTable, textIndex);
    // its answer returns to screen returnState.
    private static void openConfirmDialog(int textIndex, int textTable, int returnState)
    {
        // popupY and questionTable carry the text index and table to updateConfirmDialog. previousState is the
        // screen the answer returns to.
        popupY  = textIndex;
        questionTable  = textTable;
        previousState = returnState;

        // Clearing the answer first means the caller sees 0 until a key is pressed.
        popupHeight = 0;

        // The current stateStep and frameTimer are carried into the dialog state unchanged.
        setGameState(3, stateStep, frameTimer);

        // Left label 9 answers no, right label 8 answers yes.
        updateLabels(9, 8, 0);
    }
    
    // Confirmation dialog: draws the question once, then records the answer
    // in popupHeight (1 = no, 2 = yes) and returns to the calling screen.
    private static void updateConfirmDialog()
    {
        // paintState sets dirtyFlags to -1 on entering state 3, so the box and question are drawn
        // once over the frozen screen.
        if(dirtyFlags == -1)
        {
            sprites[117].drawSubFrames(currentGraphics
                , 35, 64, 60, 0, 0, 0);

            font.currentPalette = 0;
            font.drawWrapped(currentGraphics, getBytes(questionTable, popupY), 0, 64, 70, 128 - 18, 140 - 70, 3);
            refreshCommands();
            dirtyFlags = 0;
        }

        // The left command (bit 0x8000) answers no and the right command (bit 0x10000) yes; either
        // switches back to previousState.
        if((keysPressed & 0x8000) != 0)
        {
            popupHeight = 1;
            state = previousState;
        }
        if((keysPressed & 0x10000) != 0)
        {
            popupHeight = 2;
            state = previousState;
            
            // Answering yes from the in-game menu restarts sound 0.
            if(previousState == 12)
            {
                playSound(0);
            }
        }

        // Back on the main menu the labels are reset unless the cursor is on entry 31.
        if(GameCanvas.state == 6)
        {
            int entryCode = GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.menuHeaders[GameCanvas.currentMenu][1]];
            
            if(entryCode != 31)
            {
                    GameCanvas.updateLabels(0, 7, 0);
                    GameCanvas.refreshCommands();
            }
        }
    }
    
    // Fills the offscreen buffer with the background color and the "/c1" image, if present.
    private static void loadBackground()
    {
            // A missing /c1 leaves the plain background colour.
            Image bg = null;
            
            try
            {
                    bg = Image.createImage("/c"+1);
            }
            catch(Exception ex){}
            
            bufferGraphics.setColor(0xffda6b);

            bufferGraphics.fillRect(0, 0, 128, 140);
            
            if(bg != null)
            {
                bufferGraphics.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
    }

    // Scrolls sprite 117 and text 33 up the screen, pauses, scrolls back down,
    // then switches to screen 5.
    private static void updateIntroText()
    {
        // Setup clears the keys, draws the background into the buffer and starts the music;
        // stateStep is advanced below.
        if(stateStep == 0)
        {
            keysPending = 0;
            keysPressed = 0;
            loadBackground();
            dirtyFlags = -1;
            playSound(0);
            scrollingUp = true;
        }

        if(scrollingUp)
        {
            stateStep++;
        }
        else
        {
            stateStep--;
        }

        // At 5 pixels per step the turn comes at stateStep 15 (70 - 75 < 0), with the sprite at y 65.
        // The sleep blocks the calling thread for one second.
        if(70 - 5 * stateStep < 0)
        {
            scrollingUp = false;
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception ex){}
        }

        // The sprite top follows y = 140 - 5 * stateStep: 135 on the first step and 70 at step 14.
        if(stateStep > 0)
        {
            drawClipped(0, 0, 128, 140, 0, 0);
            sprites[117].drawSubFrames(currentGraphics, 35, 64, 140 - 5 * stateStep, 0, 0, 0);
            font.currentPalette = 0;
            font.drawWrapped(currentGraphics, getBytes(0, 33), 0, 64, 140 - 5 * stateStep + 10, 110, 70, 3);
            return;
        }

        // Reached when the scroll has come back down to step 0.
        state = 5;
        // stateStep is left at 1 so screen 5 skips its setup and reuses the background already in the
        // offscreen buffer.
        stateStep = 1;
    }

    // Background with text 14 at the bottom; a key press opens screen 6.
    private static void updatePressKeyScreen()
    {
        if(stateStep == 0)
        {
            keysPending = 0;
            keysPressed = 0;
            loadBackground();
            dirtyFlags = -1;
            stateStep++;
        }

        // dirtyFlags is set back to -1 each time, so the whole screen is repainted on every frame.
        if(dirtyFlags == -1)
        {
            drawClipped(0, 0, 128, 140, 0, 0);
            font.currentPalette = 1;
            currentGraphics.setColor(0x000000);
            currentGraphics.fillRect(0, 112, 128, 12);
            font.drawBytes(currentGraphics, getBytes(0, 14), 64, 120, 3);
            dirtyFlags = -1;
        }

        // The KEY_NUM5 bit leaves for the main menu.
        if((keysPressed & 0x20) != 0)
        {
            // Entering screen 6 with stateStep 1 skips its rebuild of the offscreen buffer and goes
            // straight to opening menu 0.
            stateStep = 1;
            state = 6;
            setInputDelay(2);

            // If entry 0 of the current menu is enabled, its cursor starts there.
            if((menuHeaders[currentMenu][3] & 1) != 0)
            {
                menuHeaders[currentMenu][1] = 0;
            }
        }
    }
    
    // Switches to screen 8 with the given location, event counter and level.
    private static void applyHiddenSequence(int location, int eventCount, int level)
    {
        // money[0] is reset to 300000 on every entry.
        money[0] = 300000;
        
        // Every location opens; the rest sets the location, counter and level passed by
        // keyPressed, there location 12, counter 1 and level 67.
        unlockedLocations    = -1;
        activeScript  =  0;
        currentLocation    = location;
        stateStep     =  0;
        state  =  8;
        eventCounter = eventCount;
        storyLevel        = level;
    }
    
    // Main menu: sets up the menu screen, moves the cursor and runs the
    // action of the selected entry.
    private static void updateMainMenu()
    {
        // reloadMenu rebuilds the offscreen buffer but leaves stateStep unchanged, so once past step 1
        // menu 0 is not reopened.
        if(stateStep == 0 || reloadMenu)
        {
            // Setup unloads any scene, keeps sprite 117 queued, reloads sprites and rebuilds a
            // fresh 128 by 140 buffer with the background.
            unloadScene();
            spriteModes[117] = 2;
            paletteCounts[117]  = 1;
            reloadSprites();
            
            bufferImage = Image.createImage(128, 140);
            bufferGraphics = bufferImage.getGraphics();
            
            loadBackground();
            
            if(!reloadMenu)
            {
                ++stateStep;
            }
            
            reloadMenu = false;
        }

        if(GameCanvas.stateStep == 1)
        {
            // Step 1 opens menu 0 at 64, 62 and stamps the menu frame into the buffer.
            setMenu(0, 64, 62);

            GameCanvas.sprites[117].drawSubFrames(GameCanvas.bufferGraphics, 0, 64, 97, 0, 0, 0);
            
            GameCanvas.dirtyFlags = -1;
            GameCanvas.frameTimer = 0;
            GameCanvas.stateStep++;
        }

        // Without progress, entry 0 of menu 0 is disabled with its cursor on entry 1, and menu 11
        // keeps only entry 0 enabled with its cursor there.
        if(GameCanvas.storyLevel == 0)
        {
            if(((GameCanvas.menuHeaders[0][3] & 1) != 0) || ((GameCanvas.menuHeaders[11][3] & 2) != 0))
            {
                GameCanvas.menuHeaders[0][3] &= ~1;
                GameCanvas.menuHeaders[0][1] = 1;
                
                GameCanvas.menuHeaders[11][3] = 1;
                GameCanvas.menuHeaders[11][1] = 0;
            }
        }
        
        // drawClipped copies the buffer fully or only the dirty rectangles, depending on
        // dirtyFlags.
        GameCanvas.drawClipped(0, 0, 128, 140, 0, 0);
        
        // Rows 9 pixels apart with frame 1 of sprite 117 as the highlight and text from table 1.
        GameCanvas.drawMenuItems(currentGraphics, 17, 9, 1, 117, 0, false, 0);

        GameCanvas.dirtyFlags = 0;

        GameCanvas.moveMenuCursor(1);

        if(GameCanvas.frameTimer > 0)
        {
            // While the countdown runs, bit 0 stays set and queues highlightRects[2] as dirty each frame.
            GameCanvas.dirtyFlags |= 1;
        }

        // remember the current clip rectangle as dirty
        if((GameCanvas.dirtyFlags & 1) != 0)
        {
            // Stores the highlightRects[2] array itself, not a copy, so later writes to it show in every slot
            // that holds it. The 20 slots form a ring, and the oldest entry is overwritten once
            // dirtyRectCount wraps to 0.
            GameCanvas.dirtyRects[GameCanvas.dirtyRectCount++] = GameCanvas.highlightRects[2];

            if(GameCanvas.dirtyRectCount >= GameCanvas.dirtyRects.length)
            {
                GameCanvas.dirtyRectCount = 0;
            }
        }
        
        // a select key starts the action countdown
        if((GameCanvas.keysPressed & 0x14020) != 0)
        {
            // Confirm starts the countdown; the selected entry runs when frameTimer reads 1.
            GameCanvas.setInputDelay(6);
            GameCanvas.frameTimer = 6;
        }
        
        // back from the sub menus 10 and 11 to menu 0
        if((GameCanvas.keysPressed & 0x8000) != 0 && (GameCanvas.currentMenu == 10 || (GameCanvas.currentMenu == 11 && GameCanvas.popupHeight != 1)))
        {
            GameCanvas.setMenu(0, 64, 62);
            GameCanvas.dirtyFlags = -1;
            
            if(GameCanvas.state == 6)
            {
                    playSound(0);
            }
        }

        // run the selected entry
        if((GameCanvas.frameTimer == 1) || GameCanvas.resumed)
        {
            GameCanvas.resumed = false;

            // 15 loads the saved location, 16 starts character creation, 18 opens menu 11, 19 the
            // paged text, 20 asks to quit, 21 opens help, 28 toggles sound, 31 asks to reset the
            // save.
            switch(GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.menuHeaders[GameCanvas.currentMenu][1]])
            {
                case 15:
                    GameCanvas.stateStep = 0;
                    GameCanvas.state = 8;
                    
                    // -1 means no pending key, so characterIndex keeps its value.
                    if(savedCharacterIndex != -1)
                    {
                        characterIndex = savedCharacterIndex;
                    }
                    unlockBits();
                    break;

                case 16:
                    // With bit 0 of this menu's mask clear, creation starts at once with reset
                    // values; otherwise the player is asked first with text 103.
                    if((GameCanvas.menuHeaders[GameCanvas.currentMenu][3] & 1) == 0)
                    {
                        GameCanvas.stateStep = 0;
                        GameCanvas.markerTarget[0] = -1;

                        for(int i = 0; i < 41; ++i)
                        {
                                GameCanvas.statValues[1][i] = 0;
                        }

                        for(int i = 0; i < 13; ++i)
                        {
                                GameCanvas.statValues[2][i] = 0;
                        }

                        GameCanvas.eventCounter = 0;

                        GameCanvas.statValues[0][0] = 0;
                        GameCanvas.statValues[0][1] = 40;
                        GameCanvas.statValues[0][2] = 40;
                        GameCanvas.statValues[0][3] = 60;
                        GameCanvas.statValues[0][5] = 100;

                        GameCanvas.playerName = new byte[12];

                        GameCanvas.state = 7;

                        GameCanvas.stopSound();
                        break;
                    }

                    GameCanvas.openConfirmDialog(103, 0, 6);
                    break;

                case 18:
                    GameCanvas.setMenu(11, 64, 62);
                    GameCanvas.dirtyFlags = -1;
                    break;

                case 19:
                    GameCanvas.stateStep = 0;
                    GameCanvas.state = 13;
                    break;
                        
                case 20:
                    GameCanvas.openConfirmDialog(102, 0, 6);
                    break;
                    
                case 21:
                    GameCanvas.stateStep = 0;
                    // helpReturnState holds the screen that screen 38 returns to.
                    GameCanvas.helpReturnState = GameCanvas.state;
                    GameCanvas.state = 38;
                    break;

                    case 28:
                        GameCanvas.soundEnabled = !GameCanvas.soundEnabled;

                        if(!GameCanvas.soundEnabled)
                        {
                                GameCanvas.stopSound();
                        }
                        if(GameCanvas.soundEnabled)
                        {
                                GameCanvas.playSound(0);
                        }
                        break;

                    case 31:
                        GameCanvas.openConfirmDialog(103, 0, 6);
                        break;

                    default:
                        break;
            }
        }

        // answer to the question of entry 20
        if(GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.menuHeaders[GameCanvas.currentMenu][1]] == 20)
        {
            // Answers are checked every frame while the cursor rests on the entry, and popupHeight
            // is cleared each time, so an answer acts once. Yes to quit sets state 0, which ends
            // run.
            if(GameCanvas.popupHeight == 2)
            {
                GameCanvas.setGameState(0, 0, 0);
            }

            GameCanvas.popupHeight = 0;
        }

        // answer to the question of entry 31
        if(GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.menuHeaders[GameCanvas.currentMenu][1]] == 31)
        {
            // Yes resets and saves the game, clears the name and disables entry 1 of menu 11.
            if(GameCanvas.popupHeight == 2)
            {
                newGame();
                syncRecordStore(true);

                GameCanvas.playerName = null;

                GameCanvas.menuHeaders[11][3] &= ~2;
                GameCanvas.menuHeaders[11][1] = 0;
                GameCanvas.previousMenuCursor = 1;

                GameCanvas.updateLabels(4, 7, 0 );
                GameCanvas.refreshCommands();
        
                GameCanvas.frameTimer = 0;
                GameCanvas.dirtyFlags |= 1;
            }
            else if(GameCanvas.popupHeight == 1)
            {
                GameCanvas.updateLabels(4, 7, 0);
                GameCanvas.refreshCommands();
        
                GameCanvas.frameTimer = 0;
            }

            GameCanvas.popupHeight = 0;
        }
        
        // answer to the question of entry 16: reset and start over
        if(GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.menuHeaders[GameCanvas.currentMenu][1]] == 16)
        {
            // Yes also resets the game, then clears the per-actor values and every item row and
            // opens character creation.
            if(GameCanvas.popupHeight == 2)
            {
                    newGame();
                    syncRecordStore(true);

                    GameCanvas.nameCursor = 0;
                    GameCanvas.playerName = new byte[11];

                    GameCanvas.stateStep = 0;
                    GameCanvas.markerTarget[0] = -1;

                    for(int i = 0; i < 41; ++i)
                    {
                            GameCanvas.statValues[1][i] = 0;
                    }

                    for(int i = 0; i < 13; ++i)
                    {
                            if(GameCanvas.itemUsedToday[i] != null)
                            {
                                    for(int j = 0; j < GameCanvas.itemUsedToday[i].length; ++j)
                                    {
                                            GameCanvas.itemUsedToday[i][j] = 0;
                                    }
                            }
                    }

                    GameCanvas.state = 7;
                    GameCanvas.popupHeight = 0;
                    return;
            }
            else
            {
                 GameCanvas.popupHeight = 0;
            }
        }
    }
    
    // Closing text with blinking text 220; on closingPage 1 shows text 232 instead.
    private static void updateClosingText()
    {
        currentGraphics.setColor(0x000000);

        currentGraphics.fillRect(0, 0, 128, 140);

        // The font palette is restored at the end, so this screen leaves the font as it found it.
        final int savedPalette = font.currentPalette;
        font.currentPalette = 1;

        if(closingPage == 0)
        {
            font.drawWrapped(currentGraphics, getBytes(1, 231), 0, 64, 70, 128, 140, 3);

            // blink every half second
            if(frameTime % 1000L < 500L)
            {
                // Text 220 shows only in the first half of each second.
                font.drawBytes(currentGraphics, getBytes(1, 220), 64, 120, 17);
            }

            updateLabels(0, 0, 0);
            refreshCommands();
        }
        else if(closingPage == 1)
        {
            currentGraphics.setColor( 0x000000);

            currentGraphics.fillRect(0, 0, 128, 140);

            font.currentPalette = 1;
            font.drawBytes(currentGraphics, getBytes(1, 232),  64, 60, 17);

            if(frameTime % 1000L < 500L)
            {
                font.drawBytes(currentGraphics, getBytes(1, 220), 64, 120, 17);
            }
        }

        font.currentPalette = savedPalette;

        // Only page 0 reacts to keys: the KEY_NUM5 bit or the bit of code -5.
        if(((keysPressed & 0x20) != 0 || (keysPressed & 0x4000) != 0) && closingPage == 0)
        {
            setInputDelay(1);

            // With initialized set the screen stays here on closingPage 1. Otherwise screen 6 starts its
            // full setup with stateStep 0.
            if(initialized)
            {
                closingPage = 1;
                return;
            }

            stateStep = 0;
            state = 6;
        }
    }
    
    // Keeps the first three digits of the MIDlet version.
    private static void readAppVersion()
    {
         // Runs once, since later calls find versionDigits already set.
         if(versionDigits == null)
        {
                versionDigits = new char[3];

                String version;

                // Example: version 1.2.3 gives '1', '2', '3', and 10.4 gives '1', '0', '4'. Fewer
                // than three digits leave the rest as zero characters, as does a missing property.
                if((version = GloftLVNI.instance.getAppProperty("MIDlet-Version")) != null)
                {
                        for(int i = 0, j = 0; i < version.length(); ++i)
                        {
                                char c;

                                if((c = version.charAt(i)) >= '0' && c <= '9')
                                {
                                    versionDigits[j] = c;
                                    j++;

                                    // Stops after the third digit.
                                    if(j > versionDigits.length - 1)
                                    {
                                                break;
                                    }
                                }
                        }
                }
        }
    }
    
    // Pages through texts 108..114; back returns to the screen in helpReturnState.
    private static void updateHelpPages()
    {
        // Setup starts at text 108 from its first page and sets the labels.
        if(stateStep == 0)
        {
            ++stateStep;
            fadeColor = 108;
            pageStart = 0;

            updateLabels( 4, 5, 0);

            // 65542 is 0x10006: the page bit 0x10000 plus the values 2 and 4.
            dirtyFlags = 65542;
        }
        
        // redraw
        if((dirtyFlags & 0x10000) != 0)
        {
            currentGraphics.setColor(0x000000);
            currentGraphics.fillRect(0, 0, 128, 140);
            font.currentPalette = 1;
            // Line spacing is widened only for this page and restored after drawing.
            int savedSpacing = SpriteFont.getLineSpacing();
            font.widenLineSpacing();
            nextPageStart = font.drawWrapped(currentGraphics, getBytes(0, fadeColor), pageStart, 64,
                70, 128, 140, 3);
            SpriteFont.setLineSpacing(savedSpacing);
            refreshCommands();
            dirtyFlags &= ~0x10000;
        }

        // next text, wrapping after 114
        if((keysPressed & 0x14020) != 0)
        {
            // Confirm moves to the next text, always from its first page, since pageStart stays 0
            // here.
            setInputDelay(1);
            
            if(fadeColor == 114)
            {
                fadeColor = 108;
            }
            else
            {
                ++fadeColor;
            }
            
            dirtyFlags |= 0x10000;
        }

        if((keysPressed & 0x8000) != 0)
        {
            setInputDelay(1);
            
            // Spacing is reset to 0 and the caller resumes with stateStep 1, skipping its setup.
            SpriteFont.setLineSpacing(0);
            setGameState(helpReturnState, 1, 0);
            helpReturnState = 0;
            fadeColor = 0;
            dirtyFlags = -1;
        }
    }
    
    // Shows text 105 page by page; back returns to screen 6.
    private static void updatePagedText()
    {
        if(stateStep == 0)
        {
            // Setup shows text 105 from its start.
            ++stateStep;

            updateLabels(4, 5, 0 );
            dirtyFlags = 65542;
            pageStart = 0;
            nextPageStart = 0;
        }

        // redraw
        if((dirtyFlags & 0x10000) != 0)
        {
                currentGraphics.setColor(0x000000);
                currentGraphics.fillRect(0, 0, 128, 140);

                font.currentPalette = 1;

                int savedSpacing = SpriteFont.getLineSpacing();
                font.widenLineSpacing();

                // A pageStart of -1 shows text 107 once, and text 105 then restarts at offset 0.
                if(pageStart == -1)
                {
                    font.drawWrapped(currentGraphics, getBytes(0, 107), 0, 64, 70, 128, 140, 3);
                    nextPageStart = 0;
                    pageStart = 0;
                }
                else
                {
                    nextPageStart = font.drawWrapped(currentGraphics, getBytes(0, 105), pageStart, 64, 70, 128, 140, 3);
                }

                SpriteFont.setLineSpacing(savedSpacing);

                refreshCommands();
                dirtyFlags &= ~0x10000;
        }

        // next page
        if((keysPressed & 0x14020) != 0)
        {
            setInputDelay(1);
            // drawWrapped returned where the drawn page ended, and the next page starts there.
            pageStart = nextPageStart;
            dirtyFlags |= 0x10000;
        }

        // Back returns to the main menu at stateStep 1 and forgets the page.
        if((keysPressed & 0x8000) != 0)
        {
            setInputDelay(1);

            SpriteFont.setLineSpacing(0);
            setGameState(6, 1, 0);
            
            nextPageStart = 0;
            pageStart = 0;
        }
    }
    
    // Draws an arrow at the screen edge when the point lies outside the view rectangle.
    private static void drawBoundaryHint(final int x, final int y)
    {
        // A 10 by 10 box around (x, y). rectangles[1] is read as left, top, right, bottom.
        int box[] = new int[4];
        
        box[0] = x - 5;
        box[1] = y - 5;

        box[2] = x + 5;
        box[3] = y + 5;

        if(!Actor.intersects(box, GameCanvas.rectangles[1]))
        {
                // Only one arrow is drawn, checked in the order right, left, top, bottom. For example,
                // x 200 with a right edge of 127 gives the right arrow at (108, 70).
                if(x > GameCanvas.rectangles[1][2])
                {
                        GameCanvas.sprites[116].drawSubFrames(GameCanvas.currentGraphics, 59, 128 - 20, 140 - 70, 0, 0, 0);
                        return;
                }
                if(x < GameCanvas.rectangles[1][0])
                {
                        GameCanvas.sprites[116].drawSubFrames(GameCanvas.currentGraphics, 57, 20,  140 - 70, 0, 0, 0);
                        return;
                }
                if(y < GameCanvas.rectangles[1][1])
                {
                        GameCanvas.sprites[116].drawSubFrames(GameCanvas.currentGraphics, 55, 64, 30,  0, 0, 0);
                        return;
                }
                if(y > GameCanvas.rectangles[1][3])
                {
                        GameCanvas.sprites[116].drawSubFrames(GameCanvas.currentGraphics, 53, 64,  120, 0, 0, 0);
                }
        }
    }

    // Character set-up: the character and its shade, the outfit parts and colours, and the name.

    private static void updateCharacterCreation() {
        // dirtyRects are rebuilt each frame, so the count starts at 0.
        dirtyRectCount = 0;
        // changeStep survives into the next call while the wait message is up, so the change
        // requested before the message is applied one frame later.
        if (!changePending) {
            changeStep = 0;
        }
        // Step 0 draws the loading text and starts the four-step load; at storyLevel 1 or above
        // the player's action is reset to 0.
        if (stateStep == 0) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 140);
            font.currentPalette = 1;
            font.drawBytes(currentGraphics, getBytes(0, 100), 64, 115, 17);
            updateLabels(0, 0, 0);
            refreshCommands();
            stateStep++;
            creationLoadStep = 0;
            drawProgressBar(creationLoadStep + 1, 4);
            if (storyLevel >= 1) {
                Actor.player.setAction(0);
            }
            return;
        }
        if (stateStep == 1) {
            switch (creationLoadStep) {
                case 0:
                    // Load step 0 opens /d0; while changing outfit the references from the first
                    // load are reused.
                    openResource("/d0", true);
                    if (!Actor.changingOutfit) {
                        assignResourceRefs();
                    }
                    creationLoadStep++;
                    break;
                case 1:
                    actorPlacements = packData[20];
                    if (!Actor.changingOutfit) {
                        clearDrawList();
                        placementMask = 1L;
                        characterIndex = 1;
                        nameOwner = 1;
                        buildActors();
                        objects[0] = objects[1];
                        interfaceEntity = new Actor(packData[21]);
                        outfitPresets[0] = packData[22];
                        outfitPresets[1] = packData[23];
                        screenActor = new Actor(packData[13]);
                    } else {
                        outfitPresets[0] = wardrobePresets[0];
                        outfitPresets[1] = wardrobePresets[1];
                    }
                    partRanges[0] = packData[14];
                    partRanges[1] = packData[15];
                    closeResource();
                    creationLoadStep++;
                    break;
                case 2:
                    if (Actor.changingOutfit) {
                        bufferImage = null;
                        bufferGraphics = null;
                        collectGarbage();
                        bufferImage = Image.createImage(128, 140);
                        bufferGraphics = bufferImage.getGraphics();
                        popupX = 1;
                        // wornPreset 0 selects index 5, the outfit kept in outfitTable.
                        if (wornPreset == 0) {
                            presetIndex = 5;
                        } else {
                            presetIndex = wornPreset - 1;
                        }
                    } else {
                        for (int part = 0; part < 7; part++) {
                            if (part == 0) {
                                spriteModes[5] = 2;
                                paletteCounts[5] = 1;
                            } else {
                                int slot = part;
                                int spriteId;
                                if (part == 6) {
                                    slot = 1;
                                    spriteId = Actor.player.spriteIds[part];
                                } else {
                                    // outfitTable holds 10 bytes per character: 5 slots of (part
                                    // id, colour byte). In the colour byte, bits 0–3 are the
                                    // colour (0–15) and bits 4–6 the shade (0–4). "slot - 1 << 1"
                                    // parses as (slot - 1) << 1. This first pass always reads
                                    // character 0's block.
                                    spriteId = outfitTable[0 + (slot - 1 << 1)] & 0xff;
                                }
                                requestPalette(spriteId, outfitTable[0 + (slot - 1 << 1) + 1]);
                            }
                        }
                        reloadSprites();
                        popupX = 0;
                        presetIndex = -1;
                    }
                    creationLoadStep++;
                    break;
                case 3:
                    subState = 0;
                    stateStep++;
                    creationLoadStep++;
                    if (!Actor.changingOutfit) {
                        characterIndex = characterIndex + 1 & 1;
                        Actor.player.bodyVariant = characterIndex;
                        for (int part = 0; part < 7; part++) {
                            releaseSprite(Actor.player.spriteIds[part], false);
                        }
                        paletteRequestCount = 0;
                        for (int part = 0; part < 7; part++) {
                            // 5 and 69 are the body sprites of characters 0 and 1. The value stays
                            // in Actor.player.spriteIds[0].
                            int spriteId = characterIndex == 0 ? 5 : 69;
                            if (part == 0) {
                                spriteModes[spriteId] = 2;
                                paletteCounts[spriteId] = 1;
                            } else {
                                int slot = part;
                                if (part == 6) {
                                    slot = 1;
                                    spriteId = Actor.player.spriteIds[part];
                                } else {
                                    spriteId = outfitTable[characterIndex * 5 * 2 + (slot - 1 << 1)] & 0xff;
                                }
                                byte colorBits = outfitTable[characterIndex * 5 * 2 + (slot - 1 << 1) + 1];
                                Actor.player.paletteIds[part] = (byte) requestPalette(spriteId, colorBits);
                                loadSprite(spriteId);
                            }
                            Actor.player.spriteIds[part] = (short) spriteId;
                        }
                        presetIndex = -1;
                        paletteRequestCount = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // One load step runs per call, with the progress bar drawn, until creationLoadStep reaches 4.
        if (creationLoadStep <= 3) {
            drawProgressBar(creationLoadStep + 1, 4);
            return;
        }
        // The static background is drawn into the offscreen image only once per page. Page changes
        // set stateStep back to 2 to redraw it.
        if (stateStep == 2) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 127, 128, 13);
            sprites[117].drawSubFrames(bufferGraphics, 2, 64, 69, 0, 0, 0);
            font.currentPalette = 1;
            int titleId = 38;
            if (Actor.changingOutfit) {
                titleId = 39;
            }
            font.drawBytes(bufferGraphics, getBytes(0, titleId), 64, 13, 17);
            sprites[117].drawSubFrames(bufferGraphics, Actor.changingOutfit ? 36 : 3 + popupX, 64, 70, 0, 0, 0);
            stateStep++;
        }
        if (!changePending) {
            drawClipped(0, 0, 128, 140, 0, 0);
            if (dirtyFlags == 1 && !Actor.changingOutfit) {
                currentGraphics.setColor(6832568);
                currentGraphics.fillRect(0, 21, 128, 65);
                sprites[117].drawSubFrames(currentGraphics, 3 + popupX, 64, 70, 0, 0, 0);
            }
            if ((popupX == 0 || popupX == 1) && !Actor.changingOutfit) {
                screenActor.update();
                screenActor.draw(currentGraphics, 0, 142, 52);
            }
            if (popupX == 0) {
                if (dirtyFlags == 1 || (dirtyFlags & 0x20000) != 0) {
                    sprites[117].drawSubFrames(currentGraphics, 6, 11 + subState * 39, 30, 0, 0, 0);
                    font.currentPalette = 1;
                    font.drawBytes(currentGraphics, getBytes(0, 47), 33, 32, 17);
                }
                if (subState == 0) {
                    drawSlider(45, 85, 56);
                    if (dirtyFlags == 1 || (dirtyFlags & 0x40000) != 0) {
                        for (int option = 0; option < 2; option++) {
                            if (option == characterIndex) {
                                sprites[117].drawSubFrames(currentGraphics, 30, 51 + characterIndex * 17, 51, 0, 0, 0);
                            }
                            sprites[117].drawSubFrames(currentGraphics, 7 + option, 51 + option * 17, 51, 0, 0, 0);
                        }
                        font.currentPalette = 0;
                        font.drawBytes(currentGraphics, getBytes(0, 36 + characterIndex), 64, 71, 17);
                    }
                } else {
                    if (dirtyFlags == 1 || (dirtyFlags & 0x80000) != 0) {
                        int shade = (outfitTable[characterIndex * 5 * 2 + 1] & 0x70) >> 4;
                        for (int palette = 0; palette < 5; palette++) {
                            sprites[4].currentPalette = palette;
                            sprites[4].drawSubFrames(currentGraphics, 0, 47 + palette * 6, 57, 0, 0, 0);
                        }
                        sprites[117].drawSubFrames(currentGraphics, 16, 47 + shade * 6, 57, 0, 0, 0);
                        font.currentPalette = 0;
                        font.drawBytes(currentGraphics, getBytes(0, 50 + shade), 64, 71, 17);
                    }
                    drawSlider(42, 80, 55);
                }
            } else if (popupX == 1) {
                if (dirtyFlags == 1 || (dirtyFlags & 0x20000) != 0) {
                    sprites[117].drawSubFrames(currentGraphics, 31, 11 + subState * 12, 20, 0, 0, 0);
                    sprites[117].drawSubFrames(currentGraphics, 9 + subState, 11 + subState * 12, 20, 0, 0, 0);
                }
                if (subState == 0) {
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
                    currentGraphics.setColor(16777215);
                    currentGraphics.fillRect(15, 49, 102, 9);
                    font.currentPalette = 0;
                    font.drawBytes(currentGraphics, getBytes(0, textId), 64, 52, 17);
                } else {
                    if (dirtyFlags == 1 || (dirtyFlags & 0x40000) != 0) {
                        int partId = outfitTable[characterIndex * 5 * 2 + (subState << 1)] & 0xff;
                        int nameBase = characterIndex == 0 ? 65 : 80;
                        int textId = nameBase + partId - (partRanges[characterIndex][1] & 0xff);
                        font.currentPalette = 0;
                        font.drawBytes(currentGraphics, getBytes(0, textId), 64, 52, 17);
                    }
                    if (dirtyFlags == 1 || (dirtyFlags & 0x80000) != 0) {
                        for (int palette = 0; palette < 16; palette++) {
                            sprites[3].currentPalette = palette;
                            sprites[3].drawSubFrames(currentGraphics, 0, 24 + palette * 5, 70, 0, 0, 0);
                        }
                        int color = outfitTable[characterIndex * 5 * 2 + (subState << 1) + 1] & 0xf;
                        sprites[117].drawSubFrames(currentGraphics, 16, 24 + color * 5, 70, 0, 0, 0);
                    }
                }
                drawBrackets(64, 43, 62);
            } else if (popupX == 2) {
                if (dirtyFlags == 1 || (dirtyFlags & 0x20000) != 0) {
                    font.drawBytes(currentGraphics, getBytes(0, 49), 27, 32, 17);
                }
                if (dirtyFlags == 1 || (dirtyFlags & 0x100000) != 0) {
                    if (subState == 0) {
                        currentGraphics.setColor(153);
                        font.drawBytes(currentGraphics, playerName, 24, 66, 0);
                        byte nameWidth = SpriteFont.lineWidths[0];
                        currentGraphics.fillRect(21, 65, nameWidth + 6, 7);
                        font.currentPalette = 1;
                    } else {
                        font.currentPalette = 0;
                    }
                    SpriteFont.setTextRange(0, nameCursor);
                    font.drawBytes(currentGraphics, playerName, 24, 66, 0);
                    byte prefixWidth = SpriteFont.lineWidths[0];
                    SpriteFont.setTextRange(nameCursor, nameCursor + 1);
                    font.drawBytes(currentGraphics, playerName, 24 + prefixWidth, 66, 0);
                    // The underscore blinks: it shows during the first half of each second of
                    // frameTime.
                    if (frameTime % 1000L < 500L && subState != 2) {
                        font.currentPalette = 0;
                        font.drawText(currentGraphics, "_", 26 + (prefixWidth > 100 ? 100 : prefixWidth), 67, 17);
                    }
                }
            }
            if (dirtyFlags == -1 || (dirtyFlags & 0x10000) != 0) {
                int helpId = 95 + popupX;
                if (popupX == 2 && subState == 2) {
                    helpId++;
                }
                if (Actor.changingOutfit) {
                    helpId = 99;
                }
                font.currentPalette = 0;
                font.drawWrapped(currentGraphics, getBytes(0, helpId), 0, 39, 115, 85, 41, 6);
            }
            refreshCommands();
            Actor.player.advance(0);
            if (dirtyFlags == 1) {
                currentGraphics.setColor(6832568);
                currentGraphics.fillRect(0, 90, 27, 42);
            }
            Actor.player.draw(currentGraphics, 0, 15, 130);
            // After a full draw, dirtyFlags is set back to 1.
            dirtyFlags = 1;
        }
        if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x3050) != 0 || (keysPressed & 0x8000) != 0 || popupX == 1 && (keysPressed & 0xd04) != 0) {
            sprites[117].computeBounds(clipBounds, 3 + popupX, 0, 0, 0, -64, -70);
            System.arraycopy(clipBounds, 0, dirtyRects[0], 0, clipBounds.length);
            dirtyFlags = 1;
            dirtyRectCount = 2;
        }
        int rightTextId;
        int leftTextId;
        if (popupX == 2 && subState != 2) {
            rightTextId = 3;
            leftTextId = 1;
        } else if (!Actor.changingOutfit) {
            rightTextId = 3;
            leftTextId = 4;
        } else {
            rightTextId = 7;
            leftTextId = 0;
        }
        updateLabels(leftTextId, rightTextId, 0);
        // On page 1, up/down give ±2 and left/right give ±1. Later code tells them apart with
        // changeStep / 2: ±2 changes the part or preset, ±1 changes the colour or shade.
        if (popupX == 1) {
            if ((keysPressed & 0x404) != 0) {
                changeStep = -2;
            }
            if ((keysPressed & 0x900) != 0) {
                changeStep = 2;
            }
        }
        if (popupX == 0 || popupX == 1) {
            if ((keysPressed & 0x1010) != 0) {
                changeStep = -1;
            }
            if ((keysPressed & 0x2040) != 0) {
                changeStep = 1;
            }
        }
        if ((keysPressed & 0x10000) != 0) {
            setInputDelay(2);
            if (Actor.changingOutfit) {
                if (currentLocation == 0 && storyLevel == 5) {
                    storyLevel = 6;
                    savedMarkerTarget[0] = -1;
                }
                stateStep = 0;
                state = 8;
                // stateStep ends at 14; the earlier 0 is overwritten.
                stateStep = 14;
                saveRequired = true;
                previousState = state;
                popupHeight = 0;
            } else if (popupX == 2 && subState != 2) {
                subState = 2;
                if (playerName != null && playerName.length != 0 && playerName[0] != 0) {
                    byte[] trimmed = new byte[nameCursor + 2];
                    System.arraycopy(playerName, 0, trimmed, 0, nameCursor + 1);
                    playerName = trimmed;
                } else {
                    playerName = getBytes(0, 34 + characterIndex);
                    nameCursor = playerName.length - 1;
                    dirtyFlags |= 0x100000;
                }
            } else if (popupHeight == 2) {
                closeResource();
                if (playerName == null || playerName.length == 0 || playerName[0] == 0) {
                    playerName = getBytes(0, 34 + characterIndex);
                    nameCursor = playerName.length - 1;
                }
                screenActor = null;
                subState = 0;
                stopSound();
                newGame();
                syncRecordStore(true);
                startEventScript(3);
                stateStep = 0;
                state = 10;
                previousState = state;
                resetLocationState();
                popupHeight = 0;
            } else {
                openConfirmDialog(115, 0, 7);
            }
        }
        if ((keysPressed & 0x8000) != 0) {
            setInputDelay(2);
            if (popupHeight == 1) {
                popupHeight = 0;
                previousState = state;
            } else if (!Actor.changingOutfit) {
                if (popupX == 0 && subState == 0) {
                    stateStep = 0;
                    state = 6;
                    resumed = false;
                    if (state == 6) {
                        playSound(0);
                    }
                } else if (popupX == 2 && subState == 0) {
                    nameCursor = 0;
                    subState = 1;
                    for (int pos = 0; pos < 12; pos++) {
                        playerName[pos] = 0;
                    }
                } else if (popupX == 2 && subState == 1) {
                    if (nameCursor > 0) {
                        if (frameTimer == 0) {
                            nameCursor--;
                        } else {
                            frameTimer = 0;
                        }
                        playerName[nameCursor] = 0;
                    }
                } else {
                    if (popupX != 0 && popupX != 1) {
                        subState = -1;
                        playerName = null;
                        // A letter still waiting for its multi-tap commit goes with it.
                        frameTimer = 0;
                    } else {
                        subState--;
                    }
                    if (subState == -1) {
                        popupX--;
                        // -1 also satisfies the "dirtyFlags == -1" help-text test.
                        dirtyFlags = -1;
                        subState = 2 + 3 * popupX - 1;
                        if (subState == 1) {
                            subState = 0;
                        }
                        stateStep = 2;
                    }
                }
            }
        }
        // A frameTimer value of 1 commits the pending letter. The cursor moves on and the next
        // byte is zeroed as terminator. The cap of 11 keeps writes inside the 12-byte buffer.
        if (frameTimer == 1 && nameCursor < 11) {
            nameCursor++;
            playerName[nameCursor] = 0;
        }
        if (popupX == 2 && (keysPressed & 0x3fc) != 0 && subState != 2) {
            if (subState == 0) {
                nameCursor = 0;
                playerName[nameCursor] = 0;
                subState = 1;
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
            frameTimer = 15;
            setInputDelay(1);
        } else if ((keysPressed & 0x4020) != 0 && !Actor.changingOutfit) {
            if (popupX == 0 || popupX == 1) {
                subState++;
                if (popupX == 0 && subState == 1) {
                    subState++;
                }
                if (subState == 2 + 3 * popupX) {
                    popupX++;
                    dirtyFlags = -1;
                    subState = 0;
                    stateStep = 2;
                }
            }
            if (popupX == 2 && subState != 2) {
                if (playerName != null && playerName.length != 0 && playerName[0] != 0 && (keysPressed & 0x4000) != 0) {
                    subState = 2;
                    byte[] trimmed = new byte[nameCursor + 2];
                    System.arraycopy(playerName, 0, trimmed, 0, nameCursor + 1);
                    playerName = trimmed;
                } else {
                    if (nameOwner != characterIndex) {
                        playerName = null;
                    }
                    byte[] defaultName = getBytes(0, 34 + characterIndex);
                    playerName = new byte[12];
                    System.arraycopy(defaultName, 0, playerName, 0, defaultName.length);
                    nameCursor = defaultName.length;
                    nameOwner = characterIndex;
                }
            }
            if (popupX == 1 && presetIndex == -1) {
                presetIndex = 0;
            }
            setInputDelay(2);
        }
        if (changeStep != 0) {
            setInputDelay(2);
            if (popupX == 0) {
                // Prvo se prikaze poruka cekanja, a promjena se radi u sljedecem pozivu.
                if (!changePending) {
                    changePending = true;
                    currentGraphics.setColor(16777215);
                    currentGraphics.fillRect(15, 68, 101, 9);
                    int savedPalette = font.currentPalette;
                    font.currentPalette = 0;
                    font.drawBytes(currentGraphics, getBytes(0, 104), 64, 71, 17);
                    font.currentPalette = savedPalette;
                    return;
                }
                changePending = false;
                if (subState == 0) {
                    characterIndex = characterIndex + 1 & 1;
                    Actor.player.bodyVariant = characterIndex;
                    for (int part = 0; part < 7; part++) {
                        releaseSprite(Actor.player.spriteIds[part], false);
                    }
                    paletteRequestCount = 0;
                    for (int part = 0; part < 7; part++) {
                        int spriteId = characterIndex == 0 ? 5 : 69;
                        if (part == 0) {
                            spriteModes[spriteId] = 2;
                            paletteCounts[spriteId] = 1;
                        } else {
                            int slot = part;
                            if (part == 6) {
                                slot = 1;
                                spriteId = Actor.player.spriteIds[part];
                            } else {
                                spriteId = outfitTable[characterIndex * 5 * 2 + (slot - 1 << 1)] & 0xff;
                            }
                            byte colorBits = outfitTable[characterIndex * 5 * 2 + (slot - 1 << 1) + 1];
                            Actor.player.paletteIds[part] = (byte) requestPalette(spriteId, colorBits);
                            loadSprite(spriteId);
                        }
                        Actor.player.spriteIds[part] = (short) spriteId;
                    }
                    presetIndex = -1;
                } else if (subState == 1) {
                    for (int part = 0; part < 6; part++) {
                        releaseSprite(Actor.player.spriteIds[part + 1], false);
                    }
                    paletteRequestCount = 0;
                    for (int part = 0; part < 6; part++) {
                        spriteModes[Actor.player.spriteIds[part + 1]] = 2;
                        if (part != 5) {
                            int shade = (outfitTable[characterIndex * 5 * 2 + (part << 1) + 1] & 0x70) >> 4;
                            int newShade = (shade + changeStep + 5) % 5;
                            outfitTable[characterIndex * 5 * 2 + (part << 1) + 1] &= ~0x70;
                            outfitTable[characterIndex * 5 * 2 + (part << 1) + 1] |= newShade << 4;
                        } else {
                            outfitTable[characterIndex * 5 * 2 + (part << 1) + 1] = outfitTable[characterIndex * 5 * 2 + 1];
                        }
                        byte colorBits = outfitTable[characterIndex * 5 * 2 + (part << 1) + 1];
                        Actor.player.paletteIds[part + 1] = (byte) requestPalette(Actor.player.spriteIds[part + 1], colorBits);
                        loadSprite(Actor.player.spriteIds[part + 1]);
                    }
                }
            } else if (popupX == 1) {
                if (!changePending) {
                    changePending = true;
                    currentGraphics.setColor(16777215);
                    currentGraphics.fillRect(15, 48, 102, 9);
                    int savedPalette = font.currentPalette;
                    font.currentPalette = 0;
                    font.drawBytes(currentGraphics, getBytes(0, 104), 64, 52, 17);
                    font.currentPalette = savedPalette;
                    return;
                }
                changePending = false;
                if (subState == 0 && changeStep / 2 != 0) {
                    if (!Actor.changingOutfit || storyLevel > 4) {
                        int presetCount = outfitPresets[0].length / 8;
                        if (Actor.changingOutfit) {
                            presetCount++;
                            // presetCount is raised by one so the extra last index (5) stands for
                            // the outfit already held in outfitTable. Indexes whose bit is clear
                            // in unlockedPresets are skipped. At least one bit below
                            // presetCount must be set, or the loop never ends.
                            do {
                                presetIndex = (presetIndex + changeStep / 2 + presetCount) % presetCount;
                            } while ((unlockedPresets & 1 << presetIndex) == 0);
                            // wornPreset stores 0 for index 5 and presetIndex + 1 otherwise. The
                            // load step reverses this mapping.
                            if (presetIndex == 5) {
                                wornPreset = 0;
                            } else {
                                wornPreset = presetIndex + 1;
                            }
                        } else {
                            presetIndex = (presetIndex + changeStep / 2 + presetCount) % presetCount;
                        }
                        for (int part = 2; part < 6; part++) {
                            releaseSprite(Actor.player.spriteIds[part], false);
                        }
                        for (int part = 0; part < 4; part++) {
                            int spriteId;
                            int color;
                            if (Actor.changingOutfit && presetIndex == 5) {
                                int offset = characterIndex * 5 * 2 + (part + 1) * 2;
                                spriteId = outfitTable[offset] & 0xff;
                                color = outfitTable[offset + 1] & 0xf;
                            } else {
                                int offset = presetIndex * 4 * 2 + part * 2;
                                spriteId = outfitPresets[characterIndex][offset] & 0xff;
                                color = outfitPresets[characterIndex][offset + 1] & 0xf;
                            }
                            spriteModes[spriteId] = 2;
                            Actor.player.spriteIds[part + 2] = (short) spriteId;
                            int colorBits;
                            // Outside outfit changing, the preset is written into outfitTable.
                            // While changing outfit, only the player's colours take the preset
                            // colour, and outfitTable keeps its bytes.
                            if (!Actor.changingOutfit) {
                                outfitTable[characterIndex * 5 * 2 + (part + 1 << 1) + 1] &= ~0xf;
                                outfitTable[characterIndex * 5 * 2 + (part + 1 << 1) + 1] |= color;
                                outfitTable[characterIndex * 5 * 2 + (part + 1 << 1)] = (byte) spriteId;
                                colorBits = outfitTable[characterIndex * 5 * 2 + (part + 1 << 1) + 1];
                            } else {
                                colorBits = (outfitTable[characterIndex * 5 * 2 + (part + 1 << 1) + 1] & ~0xf) | color;
                            }
                            Actor.player.paletteIds[part + 2] = (byte) requestPalette(spriteId, colorBits);
                            loadSprite(spriteId);
                        }
                    }
                } else if (subState > 0) {
                    int offset = characterIndex * 5 * 2 + (subState << 1);
                    int partId;
                    if (changeStep / 2 != 0) {
                        releaseSprite(Actor.player.spriteIds[subState + 1], false);
                        partId = outfitTable[offset] & 0xff;
                        byte colorBits = outfitTable[offset + 1];
                        int firstId = partRanges[characterIndex][subState] & 0xff;
                        int endId = partRanges[characterIndex][subState + 1] & 0xff;
                        int nameBase;
                        // Preskacu se dijelovi bez naziva.
                        do {
                            nameBase = characterIndex == 0 ? 65 : 80;
                            partId = firstId + (partId + changeStep / 2 - firstId + endId - firstId) % (endId - firstId);
                        } while (getBytes(0, nameBase + partId - (partRanges[characterIndex][1] & 0xff)).length < 1);
                        outfitTable[offset] = (byte) partId;
                        Actor.player.spriteIds[subState + 1] = (short) partId;
                        Actor.player.paletteIds[subState + 1] = (byte) requestPalette(partId, colorBits);
                    } else {
                        releaseSprite(Actor.player.spriteIds[subState + 1], false);
                        partId = outfitTable[offset] & 0xff;
                        int color = outfitTable[offset + 1] & 0xf;
                        int newColor = (color + changeStep + 16) % 16;
                        outfitTable[offset + 1] &= ~0xf;
                        outfitTable[offset + 1] |= newColor;
                        Actor.player.paletteIds[subState + 1] = (byte) requestPalette(partId, outfitTable[characterIndex * 5 * 2 + (subState << 1) + 1]);
                    }
                    loadSprite(partId);
                }
            }
            // The palette requests are dropped after any change.
            paletteRequestCount = 0;
        }
    }

    private static void drawProgressBar(int phase, int maxPhase) {
        updateLabels(0, 0, 0);
        refreshCommands();
        int barWidth = 118;
        int barHeight = 1;
        currentGraphics.setColor(16711680);
        currentGraphics.fillRect(5, 132, barWidth * phase / maxPhase, barHeight);
    }

    // Loads a stage one step per call and draws the loading screen with its progress bar.
    private static void loadLocation() {
        // Each call performs one step and then redraws, so the progress bar advances between
        // steps. Steps 2 to 7 share stageReadPos and the open "/r0" resource, so they must run in
        // order.
        if (stateStep == 0) {
            if (!showMessage)
                stopSound();
            showMessage = false;
            tipIndex = random.nextInt() % 6;
            if (tipIndex < 0)
                tipIndex *= -1;
            // The companions that script op 15 asked for are kept over the reset for step 8.
            int companions = companionCount;
            resetLocationState();
            companionCount = companions;
            stateStep++;
        } else if (stateStep == 1) {
            syncRecordStore(true);
            Actor.namePlateShown = false;
            unloadScene();
            // This must run before step 2 overwrites loadedLocation. A reload of the same stage keeps
            // the remembered selection, and a different stage clears it.
            if (currentLocation != loadedLocation) {
                markerTarget[0] = -1;
                savedMarkerTarget[0] = -1;
            } else if (savedMarkerTarget[0] >= 0) {
                markerTarget[0] = savedMarkerTarget[0];
            }
            stateStep++;
        } else if (stateStep == 2) {
            openResource("/r0", true);
            int id = currentLocation << 1;
            loadedLocation = currentLocation;
            new Actor(packData[id]);
            stateStep++;
        } else if (stateStep == 3) {
            int id = 1 + (currentLocation << 1);
            stageReadPos = 0;
            // Both script tables take their count from the same byte: this read leaves stageReadPos
            // unchanged and the next line consumes it, so both tables always have the same length.
            levelScripts[0] = new byte[(packData[id][stageReadPos] & 0xff)][];
            levelScripts[1] = new byte[(packData[id][stageReadPos++] & 0xff)][];
            for (int i = 0; i < levelScripts[0].length; i++) {
                for (int j = 0; j < 2; j++) {
                    levelScripts[j][i] = new byte[(packData[id][stageReadPos++])];
                    System.arraycopy(packData[id], stageReadPos, levelScripts[j][i], 0, levelScripts[j][i].length);
                    stageReadPos += levelScripts[j][i].length;
                }
            }
            if (activeScript == 0 && locationPresets[currentLocation] == -1) {
                placementFixed = false;
                startedScripts = 0;
                evaluateScripts();
            } else {
                placementFixed = true;
            }
            // maskCount counts 8-byte records. Only the one indexed by locationPresets[currentLocation] is read,
            // but all of them are skipped so the later reads line up.
            byte maskCount = packData[id][stageReadPos++];
            if (activeScript != 0 || locationPresets[currentLocation] != -1) {
                placementMask = readLong(packData[id], stageReadPos + 8 * locationPresets[currentLocation]);
            }
            stageReadPos += 8 * maskCount;
            int placementCount = packData[id][stageReadPos++] & 0xff;
            if (activeScript != 0 || locationPresets[currentLocation] != -1) {
                actorPlacements = new byte[(placementCount * 5)];
                System.arraycopy(packData[id], stageReadPos, actorPlacements, 0, actorPlacements.length);
            }
            stageReadPos += placementCount * 5;
            stateStep++;
        } else if (stateStep == 4) {
            int id = 1 + (currentLocation << 1);
            animData = new byte[(packData[id][stageReadPos++])][];
            for (int i = 0; i < animData.length; i++) {
                animData[i] = new byte[(packData[id][stageReadPos++])];
                System.arraycopy(packData[id], stageReadPos, animData[i], 0, animData[i].length);
                stageReadPos += animData[i].length;
            }
            stateStep++;
        } else if (stateStep == 5) {
            int id = 1 + (currentLocation << 1);
            animFrames = new byte[(packData[id][stageReadPos++])][];
            for (int i = 0; i < animFrames.length; i++) {
                animFrames[i] = new byte[(packData[id][stageReadPos++])];
                System.arraycopy(packData[id], stageReadPos, animFrames[i], 0, animFrames[i].length);
                stageReadPos += animFrames[i].length;
            }
            stateStep++;
        } else if (stateStep == 6) {
            int id = 1 + (currentLocation << 1);
            // placeRecords has no count byte of its own. It always has as many entries as animFrames,
            // so steps 5 and 6 must stay in order.
            placeRecords = new byte[(animFrames.length)][];
            for (int i = 0; i < placeRecords.length; i++) {
                placeRecords[i] = new byte[(packData[id][stageReadPos++])];
                System.arraycopy(packData[id], stageReadPos, placeRecords[i], 0, placeRecords[i].length);
                stageReadPos += placeRecords[i].length;
            }
            stateStep++;
        } else if (stateStep == 7) {
            int id = 1 + (currentLocation << 1);
            itemRecords = new byte[(packData[id][stageReadPos++])][];
            if (itemUsedToday[currentLocation] == null) {
                itemUsedToday[currentLocation] = new byte[itemRecords.length];
            }
            for (int i = 0; i < itemRecords.length; i++) {
                itemRecords[i] = new byte[(packData[id][stageReadPos++])];
                System.arraycopy(packData[id], stageReadPos, itemRecords[i], 0, itemRecords[i].length);
                stageReadPos += itemRecords[i].length;
            }
            closeResource();
            stateStep++;
        } else if (stateStep == 8) {
            openResource("/d0", true);
            buildActors();
            interfaceEntity = new Actor(packData[21]);
            byte[] data = packData[24];
            for (int j = 0; j < companionCount; j++) {
                data[data.length - 1] = companionIds[j];
                objects[j] = new Actor(data);
            }
            companionCount = 0;
            closeResource();
            stateStep++;
        } else if (stateStep == 9) {
            sectionQueued = new boolean[(4)];
            spriteModes[(117)] = 2;
            paletteCounts[(117)] = 1;
            spriteModes[(118)] = 2;
            paletteCounts[(118)] = 1;
            // Sprites flagged 6 lose their image cache and all data and palette counts. Sprites flagged 7
            // lose only the cache. Both flags are reset to 0.
            for (int k = 0; k < 267; k++) {
                if (spriteModes[k] >= 6 && spriteModes[k] <= 7) {
                    if (sprites[k] != null) {
                        sprites[k].imageCache = null;
                        if (spriteModes[k] == 6) {
                            sprites[k].pixelData = null;
                            sprites[k].frameWidths = null;
                            sprites[k].frameHeights = null;
                            sprites[k].subFrameCounts = null;
                            sprites[k].groupBounds = null;
                            sprites[k].subFrameEntries = null;
                            sprites[k].animEntries = null;
                            sprites[k].palettes = null;
                            sprites[k].pixelOffsets = null;
                            sprites[k].animFrameCounts = null;
                            sprites[k].frameMap = null;
                            sprites[k].subFrameStart = null;
                            sprites[k].animStarts = null;
                            sprites[k] = null;
                            paletteCounts[k] = 0;
                        }
                    }
                    spriteModes[k] = 0;
                }
                // A low nibble of 2 marks the sprite's group from spriteSources[2k] for loading in
                // steps 10 to 13. The group number must be 0 to 3.
                if ((spriteModes[k] & 0xF) == 2) {
                    sectionQueued[(spriteSources[k << 1])] = true;
                }
            }
            collectGarbage();
            stateStep++;
        } else if (stateStep == 10) {
            loadSection(0);
            stateStep++;
        } else if (stateStep == 11) {
            loadSection(1);
            stateStep++;
        } else if (stateStep == 12) {
            loadSection(2);
            paletteRequestCount = 0;
            stateStep++;
        } else if (stateStep == 13) {
            loadSection(3);
            stateStep++;
        } else if (stateStep == 14) {
            // rectangles rows hold left, top, right, bottom. The buffer matches row 2, and row 3
            // starts as a copy of row 1.
            bufferImage = Image.createImage(rectangles[2][2] - rectangles[2][0], rectangles[2][3] - rectangles[2][1]);
            bufferGraphics = bufferImage.getGraphics();
            refreshPending = true;
            updateScroll();
            refreshPending = true;
            for (int j = 0; j < rectangles[1].length; j++)
                rectangles[3][j] = rectangles[1][j];
            Actor.player.moveTo(Actor.player.waypointX[0], Actor.player.waypointY[0]);
            if (activeScript == 0)
                dirtyFlags |= 8126464;
            else dirtyFlags |= 786432;
            subState = 0;
            stateStep++;

            // Tiles are swapped only for levels 2 to 5 while language is below 1.
            if (storyLevel < 2 || (storyLevel >= 6)) {
            } else if (language >= 1) {
            } else {
                swapActionAnims(37, 0);
            }

            prerenderScene();
        } else if (stateStep == 15) {
            font.currentPalette = 1;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 140);
            if (frameTime % 1000L < 500L)
                font.drawBytes(currentGraphics, getBytes(1, 220), 64, 115, 17);
            if ((keysPressed & 32) != 0) {
                stateStep = 0;
                state = 10;
                setInputDelay(2);
                locationSoundStep = 0;
            }
        }
        if (stateStep > 0 && stateStep < 15) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 140);
            font.currentPalette = 1;

            font.drawBytes(currentGraphics, getBytes(0, 100), 64, 115, 17);
        }

        // the loading tip
        font.currentPalette = 1;
        font.drawBytes(currentGraphics, getBytes(0, 109 + tipIndex), 64, 48, 17);

        drawProgressBar(stateStep, 15);
    }

    // Starts every script not yet active whose conditions (hour of day, level range) hold.
    private static void evaluateScripts() {
        for (int i = 0; i < levelScripts[0].length; i++) {
            if ((startedScripts & (1 << i)) != 0)
                continue;
            int j = 0;
            boolean conditionsMet = true;
            for (; j < levelScripts[0][i].length; j += 3) {
                byte type = levelScripts[0][i][j];
                int k = levelScripts[0][i][j + 1] & 0xff;
                int n = levelScripts[0][i][j + 2] & 0xff;
                if (type == 1) {
                    // money[1] is counted in minutes. The window [k, n) may wrap past midnight:
                    // with k=22 and n=2, n becomes 26, and hour 1 becomes 25, which falls inside.
                    int hour = (money[1] / 60) % 24;
                    if (n < k) n += 24;
                    if (hour < k) hour += 24;
                    if (k <= hour && n > hour)
                        continue;
                    conditionsMet = false;
                    break;
                } else if (type == 2) {
                    if (k > storyLevel || n <= storyLevel) {
                        conditionsMet = false;
                    }
                    break;
                }
            }
            if (conditionsMet) {
                startedScripts |= 1 << i;
                runLevelScript(i);
            }
        }
    }

    // Executes the commands of one script; the allowed commands depend on the current screen.
    private static void runLevelScript(int scriptIndex) {
        int i = 0;
        while (i < levelScripts[1][scriptIndex].length) {
            byte op = levelScripts[1][scriptIndex][i++];
            if (state == 8) {
                if (op != 4 && op != 6 && op != 2 && op != 1) {
                    // Clearing the bit lets evaluateScripts start the script again later.
                    startedScripts &= ~(1 << scriptIndex);
                    return;
                }
                switch (op) {
                    case 6: {
                        byte slot = levelScripts[1][scriptIndex][i++];
                        byte low = levelScripts[1][scriptIndex][i++];
                        byte high = levelScripts[1][scriptIndex][i++];
                        randomActorIds[slot] = (byte)(low + abs(random.nextInt() % (high - low)));
                        break;
                    }

                    case 4: {
                        byte count = levelScripts[1][scriptIndex][i++];
                        actorPlacements = new byte[(count * 5)];
                        placementMask = 0L;
                        for (int entry = 0; entry < count; entry++) {
                            placementMask |= (1 << entry);
                            int actorId = mapActorId(levelScripts[1][scriptIndex][i++]);
                            actorPlacements[entry * 5] = (byte) actorId;
                            actorPlacements[entry * 5 + 3] = levelScripts[1][scriptIndex][i++];
                            actorPlacements[entry * 5 + 4] = levelScripts[1][scriptIndex][i++];
                            actorPlacements[entry * 5 + 2] = levelScripts[1][scriptIndex][i++];
                            actorPlacements[entry * 5 + 1] = levelScripts[1][scriptIndex][i++];
                        }
                        break;
                    }

                    case 1: {
                        int actorId = mapActorId(levelScripts[1][scriptIndex][i++]);
                        for (int entry = 0; entry < actorPlacements.length / 5; entry++) {
                            if (actorPlacements[entry * 5] == actorId) {
                                actorPlacements[entry * 5 + 1] = (byte)(actorPlacements[entry * 5 + 1] & ~4);
                            }
                        }
                        break;
                    }

                    case 2: {
                        int actorId = mapActorId(levelScripts[1][scriptIndex][i++]);
                        for (int entry = 0; entry < actorPlacements.length / 5; entry++) {
                            if (actorPlacements[entry * 5] == actorId) {
                                actorPlacements[entry * 5 + 1] = 4;
                            }
                        }
                        break;
                    }
                }
                continue;
            }

            if (state == 10) {
                if (placementFixed && (op == 4 || op == 6)) {
                    startedScripts &= ~(1 << scriptIndex);
                    return;
                }
                switch (op) {
                    case 7: {
                        int actorId = mapActorId(levelScripts[1][scriptIndex][i++]);
                        activatedActors |= (1L << actorId);

                        objects[actorId].targetX = (levelScripts[1][scriptIndex][i++] & 0xff) << 1;
                        objects[actorId].targetY = (levelScripts[1][scriptIndex][i++] & 0xff) << 1;
                        break;
                    }

                    case 8: {
                        int actorId = mapActorId(levelScripts[1][scriptIndex][i++]);
                        objects[actorId].setAction(levelScripts[1][scriptIndex][i++] & 0xff);
                        objects[actorId].stateFlags[0] |= levelScripts[1][scriptIndex][i++];
                        break;
                    }

                    case 5: {
                        int actorId = mapActorId(levelScripts[1][scriptIndex][i++]);
                        objects[actorId].waypointX[0] = (levelScripts[1][scriptIndex][i++] & 0xff) << 1;
                        objects[actorId].waypointY[0] = (levelScripts[1][scriptIndex][i++] & 0xff) << 1;
                        break;
                    }

                    case 1: {
                        int actorId = mapActorId(levelScripts[1][scriptIndex][i++]);
                        objects[actorId].stateFlags[0] &= ~4;
                        break;
                    }

                    case 2: {
                        int actorId = mapActorId(levelScripts[1][scriptIndex][i++]);
                        objects[actorId].stateFlags[0] |= 0x4;
                        break;
                    }

                    case 3:
                        optionValue |= 1;
                        break;

                    // Only the opcode byte is consumed here. Because state is checked on every
                    // pass, the bytes that follow are read as further commands under the screen 8
                    // rules.
                    case 4:
                    case 6:
                        state = 8;
                        break;
                }
            }
        }
    }

    private static boolean checkGate(boolean toDeparture) {
        // When blocked, this sets a timed state and a full-screen clip and returns false. Gate 0
        // applies from level 9 and gate 1 from level 17, unless the matching feePaid entry is
        // set or money[0] reaches the limit.
        int i = (menuItems[1][menuHeaders[1][1]] & 0xFF) - 33;
        if (toDeparture)
            i = departureLocation;
        if (i == 0 && storyLevel >= 9 && feePaid[0] == 0 && money[0] < 200) {
            messageTextId = 224;
            subState = 2;
            frameTimer = 15;
            setClipBounds(0, 0, 128, 140);
            return false;
        }
        if (i == 1 && storyLevel >= 17 && feePaid[1] == 0 && money[0] < 50) {
            messageTextId = 224;
            subState = 2;
            frameTimer = 15;
            setClipBounds(0, 0, 128, 140);
            return false;
        }
        return true;
    }

    private static int findActorGroup(int actorId) {
        int i;
        // The result counts the leading thresholds that are at most actorId, so the table is
        // expected in ascending order. With thresholds {5, 10, 20}: 12 gives 2, 3 gives 0, and 25
        // gives 3.
        for (i = 0; i < actorGroupBounds.length && actorId >= actorGroupBounds[i]; i++);
        return i;
    }

    public static boolean isFlagSet(int bit) {
        // Returns the given bit of one of two fixed 32-bit masks, chosen by characterIndex. Indexes of
        // 32 and above are always false.
        if (bit < 32) {
            int i = characterIndex == 0 ? 605032320 : 1139671164;
            i = i >> bit & 0x1;
            if (i == 1)
                return true;
            return false;
        }
        return false;
    }

    private static int mapActorId(int id) {
        // Ids of 41 and above select options[id - 41]; since options holds 5 bytes, that
        // covers 41 to 45. Ids 0, 32, 27 and 35 are then remapped according to characterIndex.
        if (id >= 41)
            id = randomActorIds[(id - 41)];
        if (id == 0 && characterIndex == 1)
            id++;
        else if (id == 32 && characterIndex == 1)
            id = 29;
        else if ((id == 27 || id == 35) && characterIndex == 0)
            id++;
        return id;
    }

    private static void buildActors() {
        if (sprites[(3)] == null) {
            spriteModes[(3)] = 2;
            paletteCounts[(3)] = state != 7 ? (short) 0 : (short) -1;
            spriteModes[(4)] = 2;
            paletteCounts[(4)] = state != 7 ? (short) 0 : (short) 63;
        }
        byte[] b = packData[12];
        for (int j = 0; j < 64; j++) {
            if ((placementMask & (1L << j)) != 0L) {
                int k = j * 5;
                int n = actorPlacements[k];
                // These substitutions must match the ones in mapActorId. Unlike mapActorId, ids of
                // 41 or more are not redirected through options here.
                if (characterIndex == 1 && n == 0)
                    n++;
                if (characterIndex == 1 && n == 32)
                    n = 29;
                if (characterIndex == 0 && (n == 27 || n == 35))
                    n++;
                b[3] = (byte)(b[3] & ~7);
                b[3] = (byte)(b[3] | actorPlacements[k + 1]);
                b[6] = actorPlacements[k + 2];
                writeShort(b, 7, (short)((actorPlacements[k + 3] & 0xff) << 1));
                writeShort(b, 9, (short)((actorPlacements[k + 4] & 0xff) << 1));
                for (int part = 0; part < 5; part++) {
                    if ((n == 0 || n == 1) && wornPreset != 0 && part != 0) {
                        // With wornPreset 2 and part 3, this reads index (2-1)*8 + (3-1)*2 = 12 of
                        // the default row. The partner byte gets its top bit set.
                        b[12 + 3 * part] = wardrobePresets[n][(wornPreset - 1) * 4 * 2 + (part - 1 << 1)];
                        b[13 + 3 * part] = (byte)(wardrobePresets[n][(wornPreset - 1) * 4 * 2 + (part - 1 << 1) + 1] | Byte.MIN_VALUE);
                    } else {
                        // Each actor owns 10 bytes, one pair per part: actor 3, part 2 reads indexes
                        // 34 and 35.
                        b[12 + 3 * part] = outfitTable[n * 5 * 2 + (part << 1)];
                        b[13 + 3 * part] = outfitTable[n * 5 * 2 + (part << 1) + 1];
                    }
                }
                if ((n == 0) || (n == 1)) {
                    b[5] = (byte)(characterIndex == 0 ? 5 : 69);
                    b[0] = 1;
                } else {
                    b[5] = (byte)((b[12] & 0xff) == 6 ? 5 : 69);
                    b[0] = 3;
                }

                b[31] = b[13];
                objects[n] = new Actor(b);
                // newestActor is overwritten for every active entry, so it ends up describing the
                // highest set bit.
                newestActor.actorId = n;
                newestActor.actorGroup = findActorGroup(n);
            }
        }
    }

    private static void prerenderScene() {
        for (Actor a = actorList; a != null; a = a.next)
            a.update();
        animateScroll();
        updateScroll();
        advanceActors();

        drawClipped(rectangles[1][0] - rectangles[2][0], rectangles[1][1] - rectangles[2][1], rectangles[1][2] - rectangles[1][0], rectangles[1][3] - rectangles[1][1], 0, 13);
        currentGraphics.setClip(0, 13, rectangles[1][2] - rectangles[1][0], rectangles[1][3] - rectangles[1][1]);

        if (subState == 0 || subState == 6 || fullRedraw) {
            for (Actor a = actorList; a != null; a = a.next)
                a.draw(currentGraphics, a.lowerLayer, 0 - rectangles[1][0], 13 - rectangles[1][1]);
            drawActors(currentGraphics, 0, 13);
        }

        if (subState == 0 || subState == 6 || fullRedraw)
            for (Actor a = actorList; a != null; a = a.next) {
                a.draw(currentGraphics, a.upperLayer, 0 - rectangles[1][0], 13 - rectangles[1][1]);
            }
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, 140);
    }

    private static void unloadScene() {
        for (int i = 0; i < 267; i++) {
            if (spriteModes[i] == 1 && i != 1 && i != 3 && i != 4)
                releaseSprite(i, true);
        }
        SpriteFont.rectCount = 0;
        clearActorList();
        clearDrawList();
        animData = null;
        animFrames = null;
        placeRecords = null;
        itemRecords = null;
        Actor.currentPlace = -1;
        Actor.scenery = null;
        dirtyFlags = 0;
        eventTimer = 0;
        bufferImage = null;
        bufferGraphics = null;
        destination = -2;
        collectGarbage();
    }

    private static void clampMoney() {
        // Keeps money[0] within 0 to 999999, six digits.
        if (money[0] > 999999) {
            money[0] = 999999;
            return;
        }
        if (money[0] < 0)
            money[0] = 0;
    }

    private static void updateGame() {
        int clockTicked = 0;
        dirtyRectCount = 0;
        // The sound for the current scene plays once, on the second frame after difficulty is
        // reset to 0.
        if (locationSoundStep == 0) {
            locationSoundStep = 1;
        } else if (locationSoundStep == 1) {
            playSound(locationSounds[currentLocation]);
            locationSoundStep = 2;
        }
        clampMoney();
        if (subState == 0) {
            int secondElapsed = 0;
            int elapsed;
            if ((elapsed = (int) (frameTime - lastFrameTime)) < 1000) {
                clockMillis += elapsed;
            }
            if (clockMillis > 1000) {
                if (eventTimer > 0) {
                    eventTimer--;
                }
                if (tickerSeconds > 0) {
                    tickerSeconds--;
                }
                clockMillis -= 1000;
                secondElapsed = 1;
            }
            if (storyLevel >= 6) {
                updateLabels(12, 13, 0);
            } else {
                updateLabels(12, 0, 0);
            }
            if (activeScript == 0) {
                if (secondElapsed != 0) {
                    Actor.addValue(1, 3, 1, false);
                    if (money[1] % 60 == 0) {
                        Actor.addValue(0, 0, 5, true);
                        Actor.addValue(1, 0, -10, true);
                        Actor.addValue(2, 0, 10, true);
                        Actor.addValue(4, 0, -25, true);
                        for (int slot = 0; slot < 41; slot++) {
                            if (actorCooldowns[slot] > 0) {
                                actorCooldowns[slot] -= actorCooldowns[slot] > 25 ? 25 : actorCooldowns[slot];
                            }
                        }
                    }
                    // A new day begins every 1440 counted units.
                    if (money[1] / (dayNumber * 1440) > 0) {
                        for (int scene = 0; scene < 13; scene++) {
                            if (itemUsedToday[scene] != null) {
                                for (int entry = 0; entry < itemUsedToday[scene].length; entry++) {
                                    itemUsedToday[scene][entry] = 0;
                                }
                            }
                        }
                        dayNumber++;
                        feePaid[0] = 0;
                        feePaid[1] = 0;
                    }
                    clockTicked = 1;
                }
                // These bits are set again every frame while no event script runs.
                dirtyFlags |= 0x180000;
                if ((keysPressed & 0x8000) != 0) {
                    state = 12;
                    stateStep = 0;
                    setInputDelay(2);
                }
                if ((keysPressed & 0x10000) != 0 && unlockedLocations != 0 && storyLevel >= 6) {
                    state = 9;
                    stateStep = 0;
                    setInputDelay(2);
                }
            }
            if (clockTicked != 0 && activeScript == 0 && locationPresets[currentLocation] == -1) {
                destination++;
                // destination cycles 0, 1, 2. Its starting value of -2 first steps to -1, which also
                // resets to 0. It only advances while the current scene's locationPresets entry is -1.
                if (destination == 3 || destination == -1) {
                    destination = 0;
                }
            }
            if (activeScript != 0 && subState != 3) {
                runEventScript();
                updateLabels(11, 0, 0);
            }
            if (subState == 0) {
                for (Actor actor = actorList; actor != null; actor = actor.next) {
                    actor.update();
                }
                animateScroll();
                updateScroll();
            }
            advanceActors();
            if (clockTicked != 0 && !gameOver) {
                findMatchingBranch(1);
            }
        }
        if (state != 10) {
            return;
        }
        if (fadeColor != 0) {
            drawScene();
        } else {
            drawClipped(rectangles[1][0] - rectangles[2][0], rectangles[1][1] - rectangles[2][1], rectangles[1][2] - rectangles[1][0], rectangles[1][3] - rectangles[1][1], 0, 13);
            currentGraphics.setClip(0, 13, rectangles[1][2] - rectangles[1][0], rectangles[1][3] - rectangles[1][1]);
            // Lower layers of all actors are drawn before the overlay and upper layers after it,
            // so upper layers cover the overlay. fullRedraw forces one pass and is then cleared.
            if (subState == 0 || subState == 6 || fullRedraw) {
                for (Actor actor = actorList; actor != null; actor = actor.next) {
                    actor.draw(currentGraphics, actor.lowerLayer, 0 - rectangles[1][0], 13 - rectangles[1][1]);
                }
                drawActors(currentGraphics, 0, 13);
            }
            if (subState == 0 || subState == 6 || fullRedraw) {
                for (Actor actor = actorList; actor != null; actor = actor.next) {
                    actor.draw(currentGraphics, actor.upperLayer, 0 - rectangles[1][0], 13 - rectangles[1][1]);
                }
                fullRedraw = false;
            }
            updateTransition();
            currentGraphics.setClip(0, 0, 128, 140);
        }
        switch (subState) {
            case 1:
                if (currentMenu != 2) {
                    drawRingMenu(currentGraphics);
                    // frameTimer is set to 6 on confirm, and the choice is acted on when it
                    // equals 1. While it is running, dirtyFlags is forced to 8 each frame.
                    if (frameTimer > 0) {
                        dirtyFlags = 8;
                    }
                    drawPopupMenu(currentGraphics);
                    moveMenuCursor(1);
                    if ((keysPressed & 0x14020) != 0) {
                        setInputDelay(6);
                        frameTimer = 6;
                        playSound(8);
                    }
                    if (frameTimer == 1) {
                        // This branch runs only for currentMenu 9, whose records live in shopRecords[2].
                        if (currentMenu - 3 == 6) {
                            int pos = 0;
                            byte cost = 0;
                            for (int entry = 0; entry < menuHeaders[currentMenu][1]; entry++) {
                                int skip = shopRecords[currentMenu - 7][pos++] * 2;
                                pos += skip;
                            }
                            byte pairCount = shopRecords[currentMenu - 7][pos++];
                            for (int entry = 0; entry < pairCount; entry++) {
                                byte key = shopRecords[currentMenu - 7][pos++];
                                byte value = shopRecords[currentMenu - 7][pos++];
                                if (key == 13) {
                                    cost = value;
                                }
                            }
                            if (money[0] + cost < 0) {
                                showMessage(224);
                                break;
                            }
                        }
                        Actor.player.action = 3;
                        Actor.player.timer = 8;
                        Actor.target.action = 0;
                        subState = 0;
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        setMenu(2, menuX, menuY);
                        setInputDelay(2);
                        saveRequired = true;
                        fullRedraw = true;
                        dirtyFlags = 8;
                        playSound(7);
                    }
                } else {
                    drawRingMenu(currentGraphics);
                    moveMenuCursor(1);
                    moveMenuCursor(2);
                    if ((keysPressed & 0x14020) != 0) {
                        setInputDelay(6);
                        frameTimer = 6;
                        playSound(8);
                    }
                    if (frameTimer == 1) {
                        setMenu(3 + menuHeaders[currentMenu][1], 72, 34);
                        dirtyFlags = 8;
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        subState = 0;
                        setInputDelay(2);
                        playSound(7);
                    }
                }
                updateLabels(4, 7, 0);
                break;
            case 2:
                if (frameTimer > 0) {
                    dirtyFlags = 8;
                }
                drawMenuFrame(currentGraphics);
                moveMenuCursor(1);
                updateLabels(4, 7, 0);
                if ((keysPressed & 0x14020) != 0) {
                    setInputDelay(6);
                    frameTimer = 6;
                    playSound(8);
                }
                if (frameTimer == 1) {
                    int itemId = placeRecords[Actor.currentPlace][Actor.itemOffset + 1 + menuHeaders[currentMenu][1]] & 0xff;
                    if ((readShort(itemRecords[itemId], 1) & 0x400) == 0) {
                        short price = readShort(itemRecords[itemId], 3);
                        if (money[0] + price < 0) {
                            showMessage(224);
                            break;
                        }
                    }
                    int placeType;
                    if (((placeType = placeRecords[Actor.currentPlace][4] & 0xff) == 117 || placeType == 82)
                            && (menuItems[0][menuHeaders[0][1]] != 17 || menuItems[10][menuHeaders[10][1]] != 22)) {
                        if (currentLocation == 9 && storyLevel < 25) {
                            showMessage(223);
                            break;
                        }
                        if (placeType == 82 && money[0] < 250) {
                            showMessage(224);
                            break;
                        }
                    }
                    if (placeType != 117 && placeType != 50) {
                        Actor.player.timer = 8;
                        subState = 0;
                    } else {
                        if (placeType == 50 && storyLevel < 6) {
                            showMessage(233);
                            break;
                        }
                        if (placeType == 117 && statValues[0][0] > 60) {
                            showMessage(105);
                            break;
                        }
                        Actor.player.timer = 80;
                        subState = 0;
                    }
                    Actor.player.action = 2;
                    Actor.player.useItem(itemId);
                }
                if ((keysPressed & 0x8000) != 0) {
                    subState = 0;
                    setInputDelay(2);
                    playSound(7);
                }
                break;
            case 3:
                if (handleDialogKeys() == -1) {
                    subState = 0;
                    if (activeScript == 0) {
                        if (fadeColor == 0) {
                            runBranchEffects();
                        } else {
                            endCutscene();
                        }
                    }
                    currentScene = 0;
                }
                if (subState != 0) {
                    drawDialog(2, currentScene);
                }
                currentGraphics.setClip(0, 0, 128, 14);
                updateLabels(0, 5, 0);
                break;
            case 5:
                drawMessage();
                break;
            default:
                break;
        }
        if (subState == 0) {
            if ((dirtyFlags & 0x10000) != 0 && Actor.target != null) {
                int portraitY;
                if ((portraitY = Actor.target.posY[0] - rectangles[1][1] > 73 ? 32 : 140) == 140) {
                    portraitY -= 13;
                }
                if (fadeColor == 0) {
                    drawPortrait(Actor.target.actorId, 64, portraitY, 0);
                }
            } else if ((dirtyFlags & 0x20000) != 0 && tickerSeconds < 7) {
                if (tickerSeconds == 0) {
                    dirtyFlags &= ~0x20000;
                } else {
                    sprites[116].drawSubFrames(currentGraphics, 37, 64, 130, 0, 0, 0);
                    font.currentPalette = 0;
                    SpriteFont.setTextRange(positionPair[0], positionPair[1]);
                    font.drawBytes(currentGraphics, getBytes(2, questTextId), 64, 130, 17);
                }
            }
        }
        if (subState == 6) {
            switch (offerStep) {
                case 0:
                    if (money[0] < 5) {
                        showMessage(226);
                        break;
                    }
                    needsRedraw = true;
                    speakerId = 13;
                    drawDialog(1, 225);
                    updateLabels(9, 8, 0);
                    if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x10000) != 0) {
                        needsRedraw = true;
                        speakerId = 0;
                        drawDialog(1, 228);
                        offerStep++;
                        offerAccepted = true;
                        fullRedraw = true;
                        updateLabels(0, 5, 0);
                        setInputDelay(0);
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        needsRedraw = true;
                        speakerId = 0;
                        drawDialog(1, 227);
                        offerStep++;
                        offerAccepted = false;
                        fullRedraw = true;
                        updateLabels(0, 5, 0);
                        setInputDelay(0);
                    }
                    break;
                case 1:
                    if (offerAccepted) {
                        needsRedraw = true;
                        drawDialog(1, 228);
                    } else {
                        needsRedraw = true;
                        drawDialog(1, 227);
                    }
                    if ((keysPressed & 0x4020) == 0 && (keysPressed & 0x10000) == 0) {
                        break;
                    }
                    offerStep = 0;
                    if (offerAccepted) {
                        showMessage(230);
                        Actor.addValue(9, 0, 3, false);
                        Actor.addValue(0, 3, -5, false);
                    } else {
                        showMessage(229);
                        Actor.addValue(9, 0, -1, false);
                    }
                    fullRedraw = true;
                    setInputDelay(0);
                    break;
                default:
                    break;
            }
        } else {
            // Bit 0x100000, which is set each frame while no event script runs, is kept only in subState
            // 6.
            dirtyFlags &= ~0x100000;
        }
        // Scene positions in placeRecords are stored at half scale, hence the shift. Frame 5 is shown
        // when the player is already at the marked place.
        if ((markerTarget[0] == currentLocation || markerTarget[0] == 127) && subState == 0) {
            int markerFrame = 4;
            if (Actor.currentPlace == markerTarget[1]) {
                markerFrame = 5;
            }
            Actor.marker.showAt(Actor.marker.upperLayer, markerFrame, (placeRecords[markerTarget[1]][2] & 0xff) << 1, (placeRecords[markerTarget[1]][3] & 0xff) << 1);
            drawBoundaryHint((placeRecords[markerTarget[1]][2] & 0xff) << 1, (placeRecords[markerTarget[1]][3] & 0xff) << 1);
        }
        if (markerTarget[0] == 126 && subState == 0) {
            int markerFrame = 4;
            if (Actor.distance(Actor.player.posX[0], Actor.player.posY[0], objects[markerTarget[1]].posX[0], objects[markerTarget[1]].posY[0]) < 25) {
                markerFrame = 5;
            }
            Actor.marker.showAt(Actor.marker.upperLayer, markerFrame, objects[markerTarget[1]].posX[0] & 0xff, (objects[markerTarget[1]].posY[0] & 0xff) - 40);
            drawBoundaryHint(objects[markerTarget[1]].posX[0] & 0xff, (objects[markerTarget[1]].posY[0] & 0xff) - 40);
        }
        if (markerTarget[0] == -10 && subState == 0) {
            Actor.marker.hide(Actor.marker.upperLayer);
        }
        interfaceEntity.update();
        refreshCommands();
        if (eventTimer == 0 && storyLevel == 205) {
            setGameState(15, 0, 0);
        }
    }

    /**
     * The id is stored in messageTextId and read back by drawMessage each frame until confirm or
     * back is pressed.
     */
    public static void showMessage(int messageId) {
        messageTextId = messageId;
        subState = 5;
        updateLabels(4, 0, 0);
        refreshCommands();
    }

    private static void drawMessage() {
        sprites[116].drawSubFrames(currentGraphics, 23, 64, 70, 0, 0, 0);
        font.currentPalette = 0;
        font.drawWrapped(currentGraphics, getBytes(1, messageTextId), 0, 64, 85, 120, 28, 3);
        if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x8000) != 0) {
            setInputDelay(1);
            subState = 0;
            updateLabels(12, 13, 0);
            refreshCommands();
        }
    }

    /**
     * Returns -1 only when the text box reported no further page (nextPageStart -1). Otherwise confirm
     * moves pageStart to the next page start.
     */
    private static int handleDialogKeys() {
        if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x10000) != 0) {
            needsRedraw = true;
            setInputDelay(2);
            if (nextPageStart == -1) {
                nextPageStart = 0;
                pageStart = 0;
                return -1;
            }
            pageStart = nextPageStart;
        }
        return 0;
    }

    private static void drawDialog(int textGroup, int textId) {
        // The full box is painted only when needsRedraw is set. Every frame just the 10x10 corner
        // at 118,130 is repainted, for the page indicator.
        if (needsRedraw) {
            dirtyFlags &= ~0x10000;
            if (fadeColor <= 2) {
                sprites[116].drawSubFrames(currentGraphics, 23, 64, 110, 0, 0, 0);
                font.currentPalette = 0;
            } else {
                font.currentPalette = 1;
            }
            nextPageStart = font.drawWrapped(currentGraphics, getBytes(textGroup, textId), pageStart, 4, 125, 108, 28, 6);
            // drawPortrait shows the plain name while interfaceEntity.timer is above 2, and after that the
            // scrolling line.
            interfaceEntity.timer = 15;
            drawPortrait(speakerId, 64, 110, 0);
            needsRedraw = false;
        }
        currentGraphics.setClip(118, 130, 10, 10);
        sprites[116].drawSubFrames(currentGraphics, 23, 64, 110, 0, 0, 0);
        sprites[117].drawSubFrames(currentGraphics, 28, 123, 135, 0, 0, 0);
    }

    private static void drawPortrait(int characterId, int x, int y, int offset) {
        int slot = -1;
        if (characterId == 28 || characterId == 30) {
            characterId--;
        }
        if (characterId > 1) {
            // Only slots below 8 are kept; any other slot becomes -1. With characterIndex 1, ids 27
            // and 35 in their threshold slot use the next id.
            if ((slot = findActorGroup(characterId) - 1) < 8) {
                if (characterId == actorGroupBounds[slot] && (characterId == 27 || characterId == 35) && characterIndex == 1) {
                    characterId++;
                }
            } else {
                slot = -1;
            }
        }
        if (characterId > -1 && (activeScript == 0 || needsRedraw)) {
            sprites[116].drawSubFrames(currentGraphics, 24, x - offset, y, 0, 0, 0);
            if (characterId > 1) {
                Actor.drawFace(characterId, x + 60, y - 11, offset);
            }
            int nameIndex = mapActorId(characterId);
            font.currentPalette = 0;
            if (interfaceEntity.timer > 2 || forcePlainName == 1) {
                int nameTextId = 130 + nameIndex;
                // Text ids 130 and 131 show the stored player name when one is set.
                if (130 != nameTextId && 131 != nameTextId || playerName.length <= 0 || playerName[0] == 0) {
                    // With characterIndex 0, text id 158 shows the name one entry earlier.
                    if (characterIndex == 0 && nameTextId == 158) {
                        font.drawBytes(currentGraphics, getBytes(1, 130 + nameIndex - 1), x + 23 - offset, y - 9, 24);
                        return;
                    }
                    if (characterIndex == 1 && nameTextId == 158) {
                        font.drawBytes(currentGraphics, getBytes(1, 130 + nameIndex), x + 23 - offset, y - 9, 24);
                        return;
                    }
                    font.drawBytes(currentGraphics, getBytes(1, 130 + nameIndex), x + 23 - offset, y - 9, 24);
                    return;
                }
                font.drawBytes(currentGraphics, playerName, x + 23 - offset + 5, y - 9, 24);
                return;
            }
            if ((dirtyFlags & 0x10000) != 0) {
                if (nameIndex == 28 && characterIndex == 0) {
                    nameIndex--;
                }
                byte[] text = getBytes(1, 173 + nameIndex - 2);
                // Scroll the line one step each time the timer runs out.
                if (interfaceEntity.timer == 0) {
                    interfaceEntity.nameScroll++;
                    if (interfaceEntity.nameScroll == text.length) {
                        interfaceEntity.nameScroll = 0;
                    }
                    interfaceEntity.timer = 2;
                }
                if (slot >= 0 && slot < 5) {
                    currentGraphics.setClip(29, y - 9 - 2, 59, 8);
                } else {
                    currentGraphics.setClip(19, y - 9 - 2, 69, 8);
                }
                font.drawBytes(currentGraphics, text, 86 - interfaceEntity.nameScroll * 6, y - 9, 20);
                currentGraphics.setClip(0, 0, 128, 140);
            }
        }
    }

    private static void setGameState(int state, int step, int timer) {
        // While state is 10 and no event script runs, a request for state 8 is ignored.
        if (GameCanvas.state == 10 && state == 8 && activeScript == 0) {
            return;
        }
        GameCanvas.state = state;
        stateStep = step;
        frameTimer = timer;
    }

    private static void drawParticles() {
        if (snowParticles == null) {
            snowParticles = new int[40][];
            for (int index = 0; index < 40; index++) {
                snowParticles[index] = new int[4];
                snowParticles[index][0] = abs(random.nextInt() % 64);
                snowParticles[index][1] = 128 * index / 40 + abs(random.nextInt()) % 3;
                snowParticles[index][2] = abs(random.nextInt()) % 20 % 3 + 1;
                snowParticles[index][3] = SNOW_COLORS[abs(random.nextInt()) % 3];
            }
        }
        for (int index = 0; index < 40; index++) {
            snowParticles[index][0] += random.nextInt() % 4;
            snowParticles[index][1] += abs(random.nextInt() % 2) + 1;
            if (snowParticles[index][1] > 128) {
                snowParticles[index][0] = abs(random.nextInt()) % 64;
                snowParticles[index][1] = abs(random.nextInt()) % 3;
            }
        }
        for (int copy = 0; copy < 2; copy++) {
            int shiftY = copy * 70;
            for (int index = 0; index < 40; index++) {
                currentGraphics.setColor(snowParticles[index][3]);
                int drawX;
                if ((drawX = snowParticles[index][0] + copy * 64) < 0) {
                    drawX += 128;
                }
                currentGraphics.fillRect(drawX % 128, 13 + (snowParticles[index][1] + shiftY) % 125, snowParticles[index][2], snowParticles[index][2]);
            }
        }
    }

    private static void fillPanel(Graphics graphics, int fillColor, int edgeColor, int x, int y, int width, int height, int edgeHeight) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(edgeColor);
        graphics.fillRoundRect(x, y + height - (edgeHeight >> 1), width, edgeHeight, width, edgeHeight);
    }

    private static void startCutscene(int mode, int statItem, int statTable, int cutsceneId) {
        stateStep = 0;
        fadeColor = mode;
        popupX = statItem;
        popupY = statTable;
        if (cutsceneId != -1) {
            startScene(cutsceneId);
        }
        Actor.savedFacing[0] = Actor.player.facing[0];
        dirtyFlags |= 0xc0000;
    }

    private static void endCutscene() {
        refreshPending = true;
        fadeColor = 0;
        // Value 4 (bit 2) is set on every part of interfaceEntity when the cutscene ends.
        for (int part = 0; part < interfaceEntity.partCount; part++) {
            interfaceEntity.partFlags[part] |= 4;
        }
        if (state != 8) {
            Actor.player.face(Actor.savedFacing[0] & 0xff);
        }
    }

    private static void drawScene() {
        // background style bits for the current scene
        int styleBits = 0;
        if (fadeColor == 1) {
            styleBits = 1;
        } else if (fadeColor == 2) {
            styleBits = 3;
        } else if (fadeColor == 3) {
            styleBits = 52;
        } else if (fadeColor == 4) {
            styleBits = 36;
        } else if (fadeColor == 5) {
            styleBits = 60;
        }

        // The background goes into the buffer only while stateStep is 0; the increment stops it
        // being redrawn until something sets stateStep back to 0.
        if (stateStep == 0) {
            if ((styleBits & 1) != 0) {

                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 128, 128);
            } else {
                sprites[116].drawSubFrames(bufferGraphics, 85, 64, 64,
                        0, 0, 0);
            }

            if ((styleBits & 2) != 0) {
                fillPanel(bufferGraphics, 8546346, 16445296, 40, 0, 47,
                        64, 22);
            }

            if ((styleBits & 4) != 0) {
                fillPanel(bufferGraphics, 16732487, 16741212, 32, 0, 63,
                        64, 31);
                fillPanel(bufferGraphics, 16765006, 16247761, 40, 0, 47,
                        64, 22);
            }

            if ((styleBits & 8) != 0) {
                fillPanel(bufferGraphics, 16732487, 16741212, 0, 0, 23,
                        64, 0);
                fillPanel(bufferGraphics, 16732487, 16741212, 105, 0, 23,
                        64, 0);
            }

            if ((styleBits & 1) == 0) {
                sprites[116].drawSubFrames(bufferGraphics, 86, 64, 64,
                        0, 0, 0);

                font.currentPalette = 1;
                font.drawText(bufferGraphics, getString(1, 219), 64, 9,
                        17);
            }

            stateStep++;
        }

        // The cutscene panel is repainted every call, on top of the cached background.
        if (activeScript != 0 && subState != 3 && (styleBits & 1) == 0) {
            bufferGraphics.setColor(15616068);
            bufferGraphics.fillRect(0, 88, 128, 52);
        }

        drawClipped(0, 0, 128, 128, 0, 13);

        // popupY picks one of the three statValues tables, so it must be 0..2.
        if (popupX != -1) {
            Actor.drawItem(popupX, popupY, 0,
                    31, 96, statValues[popupY][popupX],
                    -1, 1);

        }

        if ((styleBits & 16) != 0) {
            drawParticles();
        }
    }

    private static void updateTransition() {
        if (popupHeight == 9) {
            drawActors(bufferGraphics, 0, 0);
            popupHeight = 1;
            frameTimer = 6;
            drawClipped(rectangles[1][0]
                            - rectangles[2][0],
                    rectangles[1][1]
                            - rectangles[2][1],
                    rectangles[1][2]
                            - rectangles[1][0],
                    rectangles[1][3]
                            - rectangles[1][1], 0, 13);

        } else if (popupHeight == 7
                || popupHeight == 8) {
            if (frameTimer == 0) {
                eventTimer = 0;
                popupHeight = 0;
            }

            int barStep;
            if (popupHeight == 7) {
                barStep = frameTimer;
            } else {
                barStep = 10 - frameTimer;
            }

            int height = barStep * 70 / 10;

            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128,
                    height);
            currentGraphics.fillRect(0, 140 - height,
                    128, height);

        }

        if (popupHeight == 1) {
            if (frameTimer == 0) {
                refreshPending = true;
                popupHeight = 0;
                return;
            } else {
                // shake each scanline of the view horizontally by a random offset
                for (int i = 0; i < rectangles[1][3]
                        - rectangles[1][1]; ++i) {
                    currentGraphics.setClip(0,
                            13 + i,
                            rectangles[1][2]
                                    - rectangles[1][0],
                            1);
                    // The remainder takes the sign of nextInt, so the offset runs from
                    // -(frameTimer-1) to frameTimer-1.
                    int shakeX = random.nextInt() % frameTimer;
                    currentGraphics
                            .drawImage(
                                    bufferImage,
                                    0
                                            + shakeX
                                            - (rectangles[1][0] - rectangles[2][0]),
                                    13
                                            - (rectangles[1][1] - rectangles[2][1]),
                                    0);
                }

                currentGraphics.setClip(0, 0, 128, 140);
            }
        }
    }

    private static void startScene(int id) {
        if (currentScene == id && id != 0) {
            return;
        }

        if (storyLevel > 161 && id <= -92) {
            id += 256;
        }

        currentScene = id;
        subState = 3;
        needsRedraw = true;
        fullRedraw = true;
        tickerSeconds = 0;
        dialogTimer = 0;

    }

    // executes the effect list of the matched branch record
    private static void runBranchEffects() {
        int i = branchRecords[matchedBranch][0] + 4;
        i++; 

        while (i < branchRecords[matchedBranch].length) {
            byte target = branchRecords[matchedBranch][i++];
            byte op = branchRecords[matchedBranch][i++];
            byte width = branchRecords[matchedBranch][i++];
            int n = branchRecords[matchedBranch][i++] & 0xFF;

            switch (op) {
                case 0: // set variable
                    switch (target) {
                        case 0:
                            storyLevel = n;
                            questTextId = currentScene;
                            // speakerId still holds the previous match here, because
                            // findMatchingBranch updates it only after runBranchEffects returns.
                            questSpeakerId = speakerId;

                            if (dialogTimer == 2) {
                                dialogTimer = 0;

                                tickerSeconds = 8;

                                dirtyFlags |= 131072;
                            }

                            firstBranch = matchedBranch;
                            syncRecordStore(true);
                            break;
                        case 1:
                            storyFlags = n;
                            break;
                        case 2:
                            eventTimer = n;
                            break;
                        case 5:
                            startEventScript(n);
                            break;
                        case 11:
                            unlockedPresets |= 1 << n;
                            break;
                        case 13:
                            locationPresets[n] = branchRecords[matchedBranch][i++];
                            // falls through
                        case 17:
                            playSound(n);
                            break;
                        case 18:
                            objectStates[n] = branchRecords[matchedBranch][i++];
                            break;
                        case 19:
                            markerTarget[0] = (byte) n;
                            markerTarget[1] = branchRecords[matchedBranch][i++];
                            break;
                        case 20:
                            markedLocation = (byte) n;
                            break;
                        case 22:
                            int slot = mapActorId(n);
                            activatedActors |= (1L << slot);
                            objects[slot].targetX = 0;
                            objects[slot].targetY = 0;
                            setInputDelay(9);
                            break;
                        case 23:
                            setInputDelay(9);
                            int index = mapActorId(n);
                            activatedActors |= (1L << index);
                            objects[index].targetX = (branchRecords[matchedBranch][i++] & 0xFF) << 1;
                            objects[index].targetY = (branchRecords[matchedBranch][i++] & 0xFF) << 1;
                            break;
                        case 24:
                            currentLocation = n;
                            state = 9;
                            stateStep = 0;
                            break;
                        case 26:
                            questTextId = n;
                            syncRecordStore(true);
                            break;
                        case 27:
                            // achievements has four entries, so the width byte must be 0..3. Widths
                            // 2 and 3 skip the same extra bytes that condition code 27 skips,
                            // which keeps both streams aligned.
                            achievements[width] = (byte) n;

                            if (width == 2) {
                                i++;
                            } else if (width == 3) {
                                i += 2;
                            }
                            break;
                        case 28:
                            markerTarget[0] = branchRecords[matchedBranch][i++];
                            markerTarget[1] = (byte) n;
                            break;
                    }
                    break;

                case 3: // set bits
                    switch (target) {
                        case 1:
                            if (width == 2) {
                                n |= (branchRecords[matchedBranch][i++] & 0xFF) << 8;
                            }
                            storyFlags |= n;
                            break;
                        case 4:
                            unlockedLocations |= 1 << n;
                            break;
                    }
                    break;

                case 5: // add to a game value
                    switch (target) {
                        case 10:
                            Actor.addValue(n, 2, branchRecords[matchedBranch][i++], false);
                            break;
                        case 12:
                            Actor.addValue(n, 0, branchRecords[matchedBranch][i++], false);
                            break;
                        case 21:
                            int val = branchRecords[matchedBranch][i++] & 0xFF;
                            if (width == 3) {
                                val |= (branchRecords[matchedBranch][i++] & 0xFF) << 8;
                            }
                            Actor.addValue(n, 3, val, false);
                            break;
                    }
                    break;

                case 6: // subtract from a game value
                    switch (target) {
                        case 21:
                            int val = branchRecords[matchedBranch][i++] & 0xFF;
                            if (width == 3) {
                                val |= (branchRecords[matchedBranch][i++] & 0xFF) << 8;
                            }
                            Actor.addValue(n, 3, -val, false);
                            break;
                    }
                    break;

            }
        }
    }

    // finds the first branch record from firstBranch whose conditions all hold, then runs it
    public static boolean findMatchingBranch(int mode) {
        // A nonzero eventTimer pauses matching, just as it pauses the event script.
        if (eventTimer > 0) {
            return false;
        }

        // Returns false if firstBranch is already at or past the last record.
        for (int b = firstBranch; b < branchRecords.length; ++b) {
            int i = 0;
            int match = 1;

            byte length = branchRecords[b][i++];

            while (i < length + 1) {
                byte code = branchRecords[b][i++];
                byte op = branchRecords[b][i++];
                byte width = branchRecords[b][i++];
                // Each condition is four bytes (source code, compare op, width, value), and some
                // sources read more. An unknown source leaves actual at 0.
                int expected = branchRecords[b][i++] & 0xff;

                int actual = 0;

                switch (code) {
                    case 0:
                        actual = storyLevel;
                        break;
                    case 1:
                        actual = storyFlags;
                        if (width == 2) {
                            expected |= (branchRecords[b][i++] & 0xFF) << 8;
                        }
                        break;
                    case 3:
                        actual = currentLocation;
                        break;
                    case 4:
                        actual = unlockedLocations;
                        break;
                    case 6:

                        if (mode == 2) {
                            expected = mapActorId(expected);
                            actual = Actor.target.actorId;
                        }
                        break;
                    case 7:
                        if (mode == 2) {
                            expected = mapActorId(expected);
                        }
                        actual = statValues[1][expected];

                        expected = branchRecords[b][i++] & 0xFF;
                        break;
                    case 8:
                        if (mode == 2) {
                            actual = Actor.target.action;
                        }
                        break;
                    case 9:
                        actual = slotValues[branchRecords[b][i++]];
                        break;
                    case 10:
                        actual = statValues[2][expected];

                        expected = branchRecords[b][i++] & 0xFF;

                        break;
                    case 11:
                        actual = wornPreset - 1;
                        break;
                    case 12:
                        actual = statValues[0][expected];
                        expected = branchRecords[b][i++] & 0xFF;
                        if (width == 3) {
                            expected |= (branchRecords[b][i++] & 0xFF) << 8;
                        }
                        break;
                    case 14:
                        actual = characterIndex;
                        break;
                    case 16:
                        actual = actorCooldowns[mapActorId(expected)];
                        expected = branchRecords[b][i++] & 0xFF;
                        break;
                    case 21:
                        actual = money[expected];
                        expected = branchRecords[b][i++] & 0xFF;
                        if (width == 3) {
                            expected |= (branchRecords[b][i++] & 0xFF) << 8;
                        }
                        break;
                    case 25:
                        // any one of several buffer comparisons is enough
                        int anyPassed = 0;
                        int bCount = width;
                        i--;
                        for (int a = 0; a < bCount; ++a) {
                            width = branchRecords[b][i++];
                            expected = branchRecords[b][i++] & 0xFF;
                            actual = statValues[0][expected];

                            expected = branchRecords[b][i++] & 0xFF;
                            if (width == 3) {
                                expected |= (branchRecords[b][i++] & 0xFF) << 8;
                            }

                            switch (op) {
                                case 0:
                                    if (actual != expected) {
                                        match = 0;
                                    } else {
                                        anyPassed = 1;
                                    }
                                    break;
                                case 1:
                                    if (actual < expected) {
                                        match = 0;
                                    } else {
                                        anyPassed = 1;
                                    }
                                    break;
                                case 2:
                                    if (actual > expected) {
                                        match = 0;
                                    } else {
                                        anyPassed = 1;
                                    }
                                    break;
                            }
                        }

                        if (anyPassed != 0) {
                            match = 1;
                        }

                        op = 25;
                        break;
                    case 27:
                        actual = achievements[width];

                        if (width == 2) {
                            i++;
                        } else if (width == 3) {
                            i += 2;
                        }
                        break;
                }

                switch (op) {
                    case 0:
                        if (actual != expected) {
                            match = 0;
                        }
                        break;
                    case 1:
                        if (actual < expected) {
                            match = 0;
                        }
                        break;
                    case 2:
                        if (actual > expected) {
                            match = 0;
                        }
                        break;
                    case 3:
                        if ((actual & expected) == 0) {
                            match = 0;
                        }
                        break;
                    case 4:
                        if ((actual & expected) != 0) {
                            match = 0;
                        }
                        break;
                }

                if (match == 0) {
                    if (code == 0 && expected > storyLevel + 1) {
                        b = branchRecords.length;
                    }
                    break;
                }
            }
            if (match != 0) {
                matchedBranch = b;
                int scene = branchRecords[b][i++] & 0xff;
                int altScene = branchRecords[b][i++] & 0xFF;

                // Both bytes 255 means the record runs its effect list instead of changing scene.
                // runBranchEffects reads the record through matchedBranch, so that is set first.
                if (scene == 255 && altScene == 255) {
                    runBranchEffects();
                } else if (characterIndex == 1 && altScene != 255) {
                    startScene(altScene);
                } else {
                    startScene(scene);
                }

                speakerId = branchRecords[b][i];
                return true;
            }
        }

        return false;
    }

    /**
     * scriptNumber is 1-based; runEventScript reads script scriptNumber-1, so 0 means no script.
     */
    private static void startEventScript(int scriptNumber) {
        activeScript = scriptNumber;
        scriptSection = 0;
        scriptPos = 0;
        dirtyFlags |= 786432;

        Actor.player.targetX = Actor.player.waypointX[0];
        Actor.player.targetY = Actor.player.waypointY[0];
    }

    private static void runEventScript() {
        // activeScript must be at least 1 here, or the index is -1.
        int scriptIndex = activeScript - 1;
        int mode = -1;
        // skipping runs the rest of the script without pausing
        if ((keysPressed & 0x8000) != 0) {
            setInputDelay(2);
            eventTimer = 0;
            mode = 2;
        }

        if (eventTimer > 0) {
            return;
        }

        // Each opcode is followed by its own arguments. scriptPos is the read offset within section
        // scriptSection, and it survives between calls so a paused script resumes where it stopped.
        while (scriptPos < eventScripts[scriptIndex][scriptSection].length) {
            switch (eventScripts[scriptIndex][scriptSection][scriptPos++]) {
                case 1:
                    currentLocation = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    stateStep = 0;
                    state = 8;
                    showMessage = true;
                    break;
                case 2:
                    byte value = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    byte location = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    locationPresets[location] = value;
                    syncRecordStore(true);
                    break;
                case 3:
                    int slot;
                    slot = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    slot = mapActorId(slot);
                    objects[slot].setAction(eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF);
                    objects[slot].stateFlags[0] &= -2;
                    objects[slot].stateFlags[0] |= eventScripts[scriptIndex][scriptSection][scriptPos++];
                    break;
                case 4:
                    scriptPos++;
                    break;
                case 5:
                    slot = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    slot = mapActorId(slot);
                    objects[slot].stateFlags[0] |= 4;
                    break;
                case 6:
                    slot = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    slot = mapActorId(slot);
                    objects[slot].stateFlags[0] &= -5;
                    break;
                case 7:
                    slot = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    slot = mapActorId(slot);
                    objects[slot].targetX = (eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF) << 1;
                    objects[slot].targetY = (eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF) << 1;
                    Actor.pendingTarget = -1;

                    if (mode != 2) {
                        return;
                    }
                    break;
                case 8:
                    startScene(eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF);
                    speakerId = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    if (mode != 2) {
                        return;
                    }
                    break;
                case 9:
                    eventTimer = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    if (mode != 2) {
                        return;
                    }
                    break;
                case 10:
                    storyLevel = eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF;
                    menuHeaders[0][3] = -1;
                    syncRecordStore(true);
                    break;
                case 11:
                    playSound(eventScripts[scriptIndex][scriptSection][scriptPos++]);
                    break;
                case 12:

                    byte cutsceneStyle;
                    if ((cutsceneStyle = eventScripts[scriptIndex][scriptSection][scriptPos++])
                            == 0) {

                        endCutscene();
                        refreshPending = true;
                    } else {
                        startCutscene(cutsceneStyle, -1, -1, -1);
                    }
                    break;
                case 13:
                    startEventScript(eventScripts[scriptIndex][scriptSection][scriptPos++]);
                    return;
                case 14:
                    slot = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    slot = mapActorId(slot);
                    objects[slot].waypointX[0] = (eventScripts[scriptIndex][scriptSection][scriptPos++] & 255) << 1;
                    objects[slot].waypointY[0] = (eventScripts[scriptIndex][scriptSection][scriptPos++] & 255) << 1;
                    break;
                case 15:
                    // companionIds has three entries, so at most three of these can run before companionCount
                    // is reset.
                    companionIds[companionCount++] = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    break;
                case 16:
                    popupHeight = eventScripts[scriptIndex][scriptSection][scriptPos++];

                    if (popupHeight == 7 || popupHeight == 8
                            || popupHeight == 9) {
                        // eventTimer pauses this script and findMatchingBranch while the bars run;
                        // updateTransition clears it when a type 7 or 8 transition reaches 0.
                        frameTimer = 15;
                        eventTimer = 15;
                    }
                    break;
                case 17:
                    slot = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    slot = mapActorId(slot);
                    statValues[1][slot] = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    break;
                case 18:
                    int valueIndex = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    int newValue = eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF
                            | (eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF) << 8;
                    // Targets 0 and 1 take the full 16-bit value in money. Higher targets store
                    // it in statValues[0] cut to a byte, so 300 becomes 44.
                    if (valueIndex >= 2) {
                        statValues[0][valueIndex] = (byte) newValue;
                    } else {
                        money[valueIndex] = newValue;
                    }
                    break;

                case 19:
                    // advance to 9:00 on the next day
                    int day = money[1] / 60 / 24 + 1;
                    money[1] = (24 * 60 * day) + 9 * 60;
                    break;
                case 20:
                    eventCounter++;
                    // The counter never rests on 4 with characterIndex 1 or on 5 with characterIndex 0,
                    // so 3 steps to 5 or 4 steps to 6.
                    if (characterIndex == 1 && eventCounter == 4) {
                        eventCounter++;
                    }
                    if (characterIndex == 0 && eventCounter == 5) {
                        eventCounter++;
                    }
                    break;
                case 21:
                    currentLocation = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    state = 9;
                    stateStep = 0;
                    break;
                case 22:
                    int addIndex = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    int addAmount = eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF
                            | (eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF) << 8;
                    if (addIndex >= 2) {
                        Actor.addValue(addIndex, 0, addAmount, false);
                    } else {
                        money[addIndex] += addAmount;
                    }
                    break;
                case 23:
                    int subIndex = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    int subAmount = eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF
                            | (eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF) << 8;
                    if (subIndex >= 2) {
                        Actor.addValue(subIndex, 0, -subAmount, false);
                    } else {
                        money[subIndex] -= subAmount;
                    }
                    break;
                case 24:
                    markerTarget[0] = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    markerTarget[1] = eventScripts[scriptIndex][scriptSection][scriptPos++];

                    break;
                case 25:
                    byte first = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    byte second = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    swapActionAnims(first, second);
                    break;
                case 26:
                    questTextId = eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF;
                    syncRecordStore(true);
                    break;
                case 27:
                    state = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    break;
                case 28:
                    markedLocation = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    break;
                case 29:
                    int sceneId = eventScripts[scriptIndex][scriptSection][scriptPos++] & 0xFF;
                    // With characterIndex 1 the next scene id is used, matching the alternate scene
                    // byte in findMatchingBranch.
                    if (characterIndex == 1) {
                        sceneId++;
                    }
                    startScene(sceneId);
                    speakerId = eventScripts[scriptIndex][scriptSection][scriptPos++];
                    if (mode != 2)
                        return;

                    break;
            }

            if (mode != 2) {
                continue;
            }

            int i = scriptPos;
            if (scriptPos >= eventScripts[scriptIndex][scriptSection].length) {
                ++scriptSection;
                scriptPos = 0;

            }

            if (scriptSection < eventScripts[scriptIndex].length) {
                continue;
            }

            // All sections are done in skip mode. scriptPos gets back the end offset of the last
            // section so the end-of-script check below can see it finished.
            scriptSection = 2;

            currentScene = 0;
            speakerId = -1;
            subState = 0;
            scriptPos = i;
            break;
        }

        // Section 2 is the last one run in normal mode: finishing it ends the script, clears the
        // script, stops all actors and moves the main actor back to its first waypoint.
        if (scriptPos == eventScripts[scriptIndex][scriptSection].length) {
            scriptPos = 0;

            if (scriptSection == 2) {

                activeScript = 0;

                for (int i = 0; i < 41; ++i) {
                    if (objects[i] != null) {
                        objects[i].moveState = 0;
                    }
                }

                dirtyFlags |= 8126464;

                Actor.player.moveTo(Actor.player.waypointX[0],

                Actor.player.waypointY[0]);

                return;
            }

            ++scriptSection;

        }
    }

    /**
     * Staged loader. Each call does one step of stateStep 0 to 4 and then updates the loading bar.
     */
    private static void loadTravelMap() {
        if (stateStep == 0) {
            stopSound();
            syncRecordStore(true);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 140);
            font.drawBytes(currentGraphics, getBytes(0, 100), 64, 115, 17);
            stateStep++;
        } else if (stateStep == 1) {
            Actor.namePlateShown = false;
            unloadScene();
            stateStep++;
        } else if (stateStep == 2) {
            openResource("/d0", true);

            regionData = packData[18];
            locationRegions = packData[19];
            screenActor = new Actor(packData[25]);

            closeResource();
            stateStep++;
        } else if (stateStep == 3) {
            // newRegionMask gets one bit per region holding a location that is newly set in unlockedLocations.
            // Example: knownLocations 0b011, unlockedLocations 0b111 and locationRegions[2] == 1 set bit 1.
            newRegionMask = 0;
            if (knownLocations != unlockedLocations) {
                for (int location = 0; location < 13; location++)
                    if ((knownLocations & 1 << location) == 0 && (unlockedLocations & 1 << location) != 0)
                        newRegionMask |= 1 << locationRegions[location];
                frameTimer = 10;
            }
            knownLocations = unlockedLocations;
            // departureLocation keeps the departure location, and currentLocation then follows the selection.
            departureLocation = currentLocation;
            stateStep++;
        }
        if (stateStep == 4) {
            spriteModes[118] = 2;
            paletteCounts[118] = 1;
            loadSprite(118);
            spriteModes[116] = 2;
            paletteCounts[116] = 1;
            loadSprite(116);
            try {
                backgroundImage = Image.createImage("/c2");
            } catch (Exception ex) {
            }
            stateStep = 0;
            state = 11;
            setClipBounds(0, 0, 128, 140);
        }
        drawProgressBar(stateStep, 4);
    }

    private static void setClipBounds(int left, int top, int right, int bottom) {
        clipBounds[0] = left;
        clipBounds[1] = top;
        clipBounds[2] = right;
        clipBounds[3] = bottom;
    }

    private static void updateMap() {
        int leave = 0;
        // locationRegions maps each of the 13 locations to one of 3 regions.
        int region = locationRegions[currentLocation];
        if (dirtyFlags == 8) {
            currentGraphics.setClip(0, 0, 128, 140);
            currentGraphics.drawImage(backgroundImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (markedLocation > -1) {
            int markX = regionData[3 * locationRegions[markedLocation] + 1] & 0xff;
            int markY = regionData[3 * locationRegions[markedLocation] + 2] & 0xff;
            if (region != locationRegions[markedLocation]) {
                Actor.marker.showAt(Actor.marker.upperLayer, 4, -1, -10);
                currentGraphics.setClip(markX - 12, markY - 40, 26, 36);
            } else {
                Actor.marker.showAt(Actor.marker.upperLayer, 5, -1, -14);
                currentGraphics.setClip(markX - 12, markY - 40, 26, 52);
            }
            currentGraphics.drawImage(backgroundImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            Actor.marker.advance(Actor.marker.upperLayer);
            Actor.marker.draw(currentGraphics, Actor.marker.upperLayer, markX, markY - 5);
        }
        currentGraphics.setClip(clipBounds[0], clipBounds[1], clipBounds[2] - clipBounds[0], clipBounds[3] - clipBounds[1]);
        currentGraphics.drawImage(backgroundImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        for (int r = 0; r < 3; r++) {
            if ((unlockedLocations & 1 << regionData[3 * r]) != 0) {
                int x = regionData[3 * r + 1] & 0xff;
                int y = regionData[3 * r + 2] & 0xff;
                currentGraphics.setClip(x - 15, y - 15, 30, 30);
                if (r == region) {
                    screenActor.setAnim(0, 0);
                    screenActor.update();
                    screenActor.draw(currentGraphics, 0, regionData[3 * r + 1] & 0xff, regionData[3 * r + 2] & 0xff);
                    sprites[118].computeBounds(clipBounds, 3, 0, 0, 0, -(regionData[3 * r + 1] & 0xff), -(regionData[3 * r + 2] & 0xff));
                } else {
                    sprites[118].drawSubFrames(currentGraphics, 0, regionData[3 * r + 1] & 0xff, regionData[3 * r + 2] & 0xff, 0, 0, 0);
                }
            }
        }
        travelMinutes = travelTable[locationRegions[departureLocation] * 3 + region];
        currentGraphics.setClip(0, 127, 128, 13);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 127, 128, 13);
        font.currentPalette = 1;
        int nameOffset = 0;
        if (region == 2) {
            nameOffset = 1;
        }
        font.drawBytes(currentGraphics, getBytes(1, 33 + regionData[3 * region] + nameOffset), 64, 130, 17);
        updateLabels(4, 7, 0);
        // Forces bits 2 and 4 only for refreshCommands, then restores the flags.
        savedDirtyFlags = dirtyFlags;
        dirtyFlags |= 6;
        refreshCommands();
        dirtyFlags = savedDirtyFlags;
        currentGraphics.setClip(0, 0, 128, 140);
        if (subState == 0) {
            if ((keysPressed & 0x1010) != 0 || (keysPressed & 0x404) != 0) {
                setInputDelay(2);
                do {
                    // Adding 3 keeps the index non-negative, wrapping 0 to 2. The loop ends only on a region
                    // whose location bit is set in unlockedLocations.
                    region = (region + 3 - 1) % 3;
                } while ((unlockedLocations & 1 << regionData[3 * region]) == 0);
            }
            if ((keysPressed & 0x2040) != 0 || (keysPressed & 0x900) != 0) {
                setInputDelay(2);
                do {
                    region = (region + 1) % 3;
                } while ((unlockedLocations & 1 << regionData[3 * region]) == 0);
            }
            currentLocation = regionData[3 * region];
            if ((keysPressed & 0x14020) != 0) {
                setInputDelay(2);
                // list the unlocked locations of the chosen region
                int count = 0;
                for (int location = 0; location < 13; location++) {
                    if (locationRegions[location] == region && (unlockedLocations & 1 << location) != 0) {
                        menuItems[1][count++] = (byte) (33 + location);
                    }
                }
                menuHeaders[1][0] = (byte) count;
                menuHeaders[1][3] = -1;
                menuHeaders[1][1] = 0;
                setMenu(1, 46, 85);
                subState = 1;
                dirtyFlags = 8;
            }
            if ((keysPressed & 0x8000) != 0 && checkGate(true)) {
                // Leaving from this sub-state sets the destination to departureLocation.
                leave = 1;
            }
        } else if (subState == 1) {
            if (frameTimer > 0) {
                dirtyFlags = 8;
            }
            drawPopupMenu(currentGraphics);
            moveMenuCursor(1);
            if ((keysPressed & 0x14020) != 0 && checkGate(false)) {
                setInputDelay(6);
                // The move happens once frameTimer reaches 1.
                frameTimer = 6;
                playSound(8);
            }
            if ((keysPressed & 0x8000) != 0) {
                setInputDelay(2);
                subState = 0;
                setClipBounds(0, 0, 128, 140);
                playSound(7);
            }
            if (frameTimer == 1) {
                leave = 1;
            }
        } else if (subState == 2) {
            if (frameTimer == 1) {
                setInputDelay(2);
                subState = 0;
                setClipBounds(0, 0, 128, 140);
            }
            updateLabels(0, 0, 0);
            refreshCommands();
            sprites[116].drawSubFrames(currentGraphics, 23, 64, 70, 0, 0, 0);
            font.currentPalette = 0;
            font.drawWrapped(currentGraphics, getBytes(1, messageTextId), 0, 64, 85, 120, 28, 3);
            font.currentPalette = 1;
        }
        if (leave != 0) {
            spriteModes[118] = 6;
            backgroundImage = null;
            screenActor = null;
            frameTimer = 0;
            stateStep = 0;
            if (subState == 1) {
                currentLocation = (menuItems[1][menuHeaders[1][1]] & 0xff) - 33;
            } else {
                currentLocation = departureLocation;
            }
            if (markedLocation == currentLocation) {
                markedLocation = -1;
            }
            subState = 0;
            Actor.addValue(1, 3, travelMinutes, false);
            state = 8;
            // One-time charges: 200 on reaching location 0 with progress 9 or more, and 50 for location
            // 1 with progress 17 or more. feePaid blocks repeats.
            if (currentLocation == 0 && storyLevel >= 9) {
                if (feePaid[0] == 0) {
                    money[0] -= 200;
                    feePaid[0] = 1;
                    return;
                }
            } else if (currentLocation == 1 && storyLevel >= 17 && feePaid[1] == 0) {
                money[0] -= 50;
                feePaid[1] = 1;
            }
        }
    }

    private static void updateInGameMenu() {
        setMenu(12, 64, 105);
        if (stateStep == 0) {
            setMenu(12, 64, 105);
            dirtyFlags = 524294;
            interfaceEntity.invalidate();
            updateLabels(4, 0, 0);
            refreshCommands();
            popupX = 0;
            statusPage = 0;
            pageStart = 0;
            stateStep++;
            dirtyFlags = -1;
            stopSound();
        }
        currentGraphics.setClip(0, 13, 128, 140);
        if (dirtyFlags == -1) {
            sprites[117].drawSubFrames(currentGraphics, 17, 64, 77, 0, 0, 0);
        }
        currentGraphics.setClip(0, 0, 128, 140);
        if (dirtyFlags == -1) {
            sprites[117].drawSubFrames(currentGraphics, 31, 19 + popupX * 26, 27, 0, 0, 0);
            sprites[117].drawSubFrames(currentGraphics, 18 + popupX, 19 + popupX * 26, 27, 0, 0, 0);
            font.currentPalette = 1;
            font.drawBytes(currentGraphics, getBytes(1, 119 + popupX), 12, 42, 20);
        }
        drawSlider(12, 116, 33);
        if (popupX != 2 && popupX != 3) {
            if (popupX == 0) {
                drawBrackets(64, 53, 132);
            }
        } else {
            drawBrackets(34, 53, 132);
        }
        if (dirtyFlags == -1 || dirtyFlags == 65536 || (dirtyFlags & 8) != 0) {
            currentGraphics.setColor(3635849);
            currentGraphics.fillRect(8, 49, 110, 89);
            if (popupX == 1) {
                forcePlainName = 1;
                if (questTextId >= 0) {
                    drawPortrait(questSpeakerId, 66, 60, 10);
                    font.currentPalette = 0;
                    // drawWrapped returns the line where it stopped, or -1 at the end; paging forward resumes
                    // from there.
                    nextPageStart = font.drawWrapped(currentGraphics, getBytes(2, questTextId), pageStart, 12, 65, 103, 55, 20);
                }
                forcePlainName = 0;
                if (pageStart != 0 || nextPageStart != -1) {
                    drawBrackets(34, 53, 132);
                }
                updateLabels(4, 0, 0);
                refreshCommands();
            } else if (popupX == 2) {
                updateLabels(4, 0, 0);
                refreshCommands();
                statusPageCount = 3;
                drawingActor = Actor.player;
                Actor.player.parts[0].drawSubFrames(currentGraphics, 0, 27, 94, 0, 0, 0);
                for (int row = 0; row < 5; row++) {
                    int item;
                    if ((item = statusPage * 5 + row) <= 12) {
                        Actor.drawItem(item, 0, 0, 36, 51 + row * 16, statValues[0][item], -1, 0);
                    }
                }
            } else if (popupX == 3) {
                updateLabels(4, 0, 0);
                refreshCommands();
                statusPageCount = 6;
                drawingActor = Actor.player;
                Actor.player.parts[0].drawSubFrames(currentGraphics, 0, 27, 94, 0, 0, 0);
                for (int row = 0; row < 5; row++) {
                    int item;
                    // Rows map to items 2 and up. With characterIndex 0, 27 stays 27, 28 becomes 29, 29 becomes
                    // 32, and anything above 29 is skipped.
                    if ((item = statusPage * 5 + row + 2) > 26 && item <= 28) {
                        item += characterIndex + (item - 26 - 1);
                    } else if (item == 29) {
                        item = 32;
                    } else if (item > 29) {
                        continue;
                    }
                    font.currentPalette = 0;
                    font.drawBytes(currentGraphics, getBytes(1, 130 + item), 46, 54 + row * 16, 20);
                    Actor.drawValue(item, 81, 61 + row * 16, 0);
                }
            } else if (popupX == 0) {
                menuY = 75;
                drawMenuItems(currentGraphics, 17, 9, 1, 117, 0, false, 1);
                updateLabels(4, 7, 0);
                refreshCommands();
            }
            dirtyFlags = 0;
        }
        if (popupX != 0) {
            if ((keysPressed & 0x404) != 0) {
                setInputDelay(2);
                statusPage--;
                if (statusPage < 0) {
                    statusPage = statusPageCount - 1;
                }
                pageStart = 0;
                dirtyFlags = 65536;
            }
            if ((keysPressed & 0x900) != 0) {
                setInputDelay(2);
                statusPage++;
                if (statusPage >= statusPageCount) {
                    statusPage = 0;
                }
                if (nextPageStart > pageStart) {
                    pageStart = nextPageStart;
                }
                dirtyFlags = 65536;
            }
        } else {
            moveMenuCursor(1);
            if ((keysPressed & 0x14020) != 0) {
                setInputDelay(6);
                frameTimer = 6;
                if (state == 6) {
                    playSound(0);
                }
            }
            if (frameTimer == 1 || resumed) {
                resumed = false;
                switch (menuItems[currentMenu][menuHeaders[currentMenu][1]] & 0xff) {
                    case 123:
                        soundEnabled = !soundEnabled;
                        dirtyFlags |= 8;
                        if (soundEnabled) {
                            playSound(8);
                        }
                        break;
                    case 124:
                        dirtyFlags = -1;
                        interfaceEntity.invalidate();
                        openConfirmDialog(221, 1, 12);
                        break;
                    case 125:
                        dirtyFlags = -1;
                        interfaceEntity.invalidate();
                        openConfirmDialog(222, 1, 12);
                        break;
                    case 234:
                        stateStep = 0;
                        helpReturnState = state;
                        state = 38;
                        break;
                    default:
                        break;
                }
            }
        }
        if ((keysPressed & 0x1010) != 0) {
            setInputDelay(2);
            popupX--;
            statusPage = 0;
            if (popupX < 0) {
                popupX = 3;
            }
            dirtyFlags = -1;
        }
        if ((keysPressed & 0x2040) != 0) {
            setInputDelay(2);
            popupX++;
            statusPage = 0;
            if (popupX > 3) {
                popupX = 0;
            }
            dirtyFlags = -1;
        }
        if ((keysPressed & 0x8000) != 0) {
            setInputDelay(2);
            dirtyFlags |= 0x780000;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 140);
            state = 10;
            pageStart = 0;
        }
        // Checked every frame while the cursor sits on item 125 or 124. popupHeight is cleared, so
        // each answer acts once.
        if ((menuItems[currentMenu][menuHeaders[currentMenu][1]] & 0xff) == 125) {
            if (popupHeight == 2) {
                setGameState(0, 0, 0);
            } else if (popupHeight == 1) {
                setGameState(12, 0, 0);
                dirtyFlags = -1;
            }
            popupHeight = 0;
            return;
        }
        if ((menuItems[currentMenu][menuHeaders[currentMenu][1]] & 0xff) == 124) {
            if (popupHeight == 2) {
                if (storyLevel > 8) {
                    menuHeaders[0][3] |= 1;
                    menuHeaders[0][1] = 0;
                    menuHeaders[11][3] = 3;
                }
                setGameState(6, 0, 0);
                setInputDelay(0);
                if ((menuHeaders[currentMenu][3] & 1) != 0) {
                    menuHeaders[currentMenu][1] = 0;
                }
            } else if (popupHeight == 1) {
                setGameState(12, 0, 0);
                dirtyFlags = -1;
            }
            popupHeight = 0;
        }
    }

    /** Registers a palette for a sprite and returns its slot. */
    public static int requestPalette(int spriteId, int paletteKey) {
        int slot = 1;
        int n;
        for (n = 0; n < paletteRequestCount; n++) {
            if ((paletteRequests[n][0] & 0xff) == spriteId) {
                if (paletteRequests[n][1] == (paletteKey & 0x7f)) {
                    break;
                }
                slot++;
            }
        }
        if (n == paletteRequestCount) {
            // Only a new key raises the sprite's palette count, which loadSection copies into
            // SpriteFont.paletteCount.
            paletteCounts[spriteId] = (short) slot;
            paletteRequests[paletteRequestCount][0] = (byte) spriteId;
            paletteRequests[paletteRequestCount++][1] = (byte) (paletteKey & 0x7f);
        }
        spriteModes[spriteId] = -126;
        return slot - 1;
    }

    private static void loadSection(int section) {
        if (sectionQueued[section]) {
            for (int id = 0; id < 267; id++) {
                if ((spriteModes[id] & 0xf) == 2 && spriteSources[id << 1] == section) {
                    loadResource("/s" + section, true, spriteSources[(id << 1) + 1]);
                    if (sprites[id] == null) {
                        sprites[id] = new SpriteFont();
                        int variant = 0;
                        if ((spriteModes[id] & 0x40) != 0) {
                            variant = 1;
                        }
                        sprites[id].load(packData[spriteSources[(id << 1) + 1]], 0, variant);
                    }
                    if (id != 117 && id != 116 && (spriteModes[id] & 0xf) == 2 && sprites[id].pixelData != null && (spriteModes[id] & 0x80) != 0) {
                        sprites[id].paletteCount = paletteCounts[id];
                        int slot = 0;
                        for (int n = 0; n < paletteRequestCount; n++) {
                            if ((paletteRequests[n][0] & 0xff) == id) {
                                int first = paletteRequests[n][1] & 0xf;
                                int second = (paletteRequests[n][1] & 0x70) >> 4;
                                if (slot != 0 && sprites[id].palettes[slot] == null) {
                                    sprites[id].palettes[slot] = new int[sprites[id].palettes[0].length];
                                    System.arraycopy(sprites[id].palettes[0], 0, sprites[id].palettes[slot], 0, sprites[id].palettes[slot].length);
                                }
                                // colours are taken from the palettes of sprites 3 and 4
                                System.arraycopy(sprites[3].palettes[first], 0, sprites[id].palettes[slot], 3, 3);
                                System.arraycopy(sprites[4].palettes[second], 0, sprites[id].palettes[slot], 10, 6);
                                slot++;
                            }
                            if (slot == sprites[id].paletteCount) {
                                break;
                            }
                        }
                    }
                    spriteModes[id] = 1;
                }
            }
            closeResource();
        }
    }

    private static void reloadSprites() {
        boolean[] sectionsUsed = new boolean[4];
        for (int id = 0; id < 267; id++) {
            if (spriteModes[id] >= 6 && spriteModes[id] <= 7) {
                if (sprites[id] != null) {
                    sprites[id].imageCache = null;
                    // State 7 drops only the images. State 6 also drops the tables and the SpriteFont itself,
                    // and resets its palette count.
                    if (spriteModes[id] == 6) {
                        sprites[id].pixelData = null;
                        sprites[id].frameWidths = null;
                        sprites[id].frameHeights = null;
                        sprites[id].subFrameCounts = null;
                        sprites[id].groupBounds = null;
                        sprites[id].subFrameEntries = null;
                        sprites[id].animEntries = null;
                        sprites[id].palettes = null;
                        sprites[id].pixelOffsets = null;
                        sprites[id].animFrameCounts = null;
                        sprites[id].frameMap = null;
                        sprites[id].subFrameStart = null;
                        sprites[id].animStarts = null;
                        sprites[id] = null;
                        paletteCounts[id] = 0;
                    }
                }
                spriteModes[id] = 0;
            }
            if ((spriteModes[id] & 0xf) == 2) {
                sectionsUsed[spriteSources[id << 1]] = true;
            }
        }
        collectGarbage();
        for (int section = 0; section < 4; section++) {
            if (sectionsUsed[section]) {
                for (int id = 0; id < 267; id++) {
                    if ((spriteModes[id] & 0xf) == 2 && spriteSources[id << 1] == section) {
                        loadResource("/s" + section, true, spriteSources[(id << 1) + 1]);
                        if (sprites[id] == null) {
                            sprites[id] = new SpriteFont();
                            int variant = 0;
                            if ((spriteModes[id] & 0x40) != 0) {
                                variant = 1;
                            }
                            sprites[id].load(packData[spriteSources[(id << 1) + 1]], 0, variant);
                        }
                        if (id != 117 && id != 116 && (spriteModes[id] & 0xf) == 2 && sprites[id].pixelData != null && (spriteModes[id] & 0x80) != 0) {
                            sprites[id].paletteCount = paletteCounts[id];
                            int slot = 0;
                            for (int n = 0; n < paletteRequestCount; n++) {
                                if ((paletteRequests[n][0] & 0xff) == id) {
                                    int first = paletteRequests[n][1] & 0xf;
                                    int second = (paletteRequests[n][1] & 0x70) >> 4;
                                    if (slot != 0 && sprites[id].palettes[slot] == null) {
                                        sprites[id].palettes[slot] = new int[sprites[id].palettes[0].length];
                                        System.arraycopy(sprites[id].palettes[0], 0, sprites[id].palettes[slot], 0, sprites[id].palettes[slot].length);
                                    }
                                    System.arraycopy(sprites[3].palettes[first], 0, sprites[id].palettes[slot], 3, 3);
                                    System.arraycopy(sprites[4].palettes[second], 0, sprites[id].palettes[slot], 10, 6);
                                    slot++;
                                }
                                if (slot == sprites[id].paletteCount) {
                                    break;
                                }
                            }
                        }
                        spriteModes[id] = 1;
                    }
                }
                closeResource();
            }
        }
        // Requests are consumed here. paletteCounts keeps the counts already stored.
        paletteRequestCount = 0;
    }

        
        private static void loadSprite(int spriteId) {
        if (sprites[spriteId] == null || sprites[spriteId].pixelData == null) {
            // spriteSources holds two bytes per sprite: the sheet number for "/s", then the block
            // index inside it.
            byte spriteSheet = spriteSources[spriteId << 1];
            loadResource("/s" + spriteSheet, true, spriteSources[(spriteId << 1) + 1]);
            sprites[spriteId] = new SpriteFont();
            int spriteType = 0;
            if ((spriteModes[spriteId] & 64) != 0) {
                spriteType = 1;
            }

            sprites[spriteId].load(packData[spriteSources[(spriteId << 1) + 1]], 0, spriteType);
        }

        if (sprites[spriteId].pixelData != null && (spriteModes[spriteId] & 128) != 0) {
            sprites[spriteId].paletteCount = paletteCounts[spriteId];
            int i = 0;

            for (int j = 0; j < paletteRequestCount; j++) {
                // A paletteRequests entry applies to this sprite when byte 0 matches. Byte 1 packs two
                // palette indices. For example, 0x25 gives k = 5 for sprite 3 and l = 2 for sprite
                // 4.
                if ((paletteRequests[j][0] & 255) == spriteId) {
                    int k = paletteRequests[j][1] & 15;
                    int l = (paletteRequests[j][1] & 112) >> 4;
                    if (i != 0 && sprites[spriteId].palettes[i] == null) {
                        sprites[spriteId].palettes[i] = new int[sprites[spriteId].palettes[0].length];
                        System.arraycopy(sprites[spriteId].palettes[0], 0, sprites[spriteId].palettes[i], 0, sprites[spriteId].palettes[i].length);
                    }

                    System.arraycopy(sprites[3].palettes[k], 0, sprites[spriteId].palettes[i], 3, 3);
                    System.arraycopy(sprites[4].palettes[l], 0, sprites[spriteId].palettes[i], 10, 6);
                    i++;
                }

                // paletteCount comes from paletteCounts and caps how many matching pairs are applied.
                if (i == sprites[spriteId].paletteCount) {
                    break;
                }
            }
        }

        spriteModes[spriteId] = 1;
        closeResource();
    }
        
        /**
         * If releaseAll is false, only the cached image is dropped and the sprite data stays. If
         * true, the whole sprite and its paletteCounts entry are cleared.
         */
        private static void releaseSprite(int spriteId, boolean releaseAll) {
        if (sprites[spriteId] != null) {
            sprites[spriteId].imageCache = null;
            if(releaseAll){
            
            sprites[spriteId].pixelData  = null ;
            sprites[spriteId].frameWidths  = null ;
            sprites[spriteId].frameHeights = null ;
            sprites[spriteId].subFrameCounts = null ;
            sprites[spriteId].groupBounds = null  ;
            sprites[spriteId].subFrameEntries = null ;
            sprites[spriteId].animEntries = null ;
            sprites[spriteId].palettes = null ;
            sprites[spriteId].pixelOffsets = null ;
            sprites[spriteId].animFrameCounts = null ;
            sprites[spriteId].frameMap = null ;
            sprites[spriteId].subFrameStart = null ;
            sprites[spriteId].animStarts = null ;       
            sprites[spriteId] = null;
            paletteCounts[spriteId] = 0;
            }
        }

        spriteModes[spriteId] = 0;
    }

    /**
     * firstActor stays the first actor added. Later actors are spliced in right after it, so the
     * newest is always second, and newestActor tracks the newest.
     */
    public static void addActor(Actor actor) {
        if (actorList == null) {
            actorList = actor;
            firstActor = actor;
            actor.next = null;
        } else {
            actor.next = firstActor.next;
            firstActor.next = actor;
        }

        newestActor = actor;
    }

    private static void clearActorList() {
         if (actorList != null) {
            firstActor = null;
            actorList = null;
            newestActor= null;
        }
    }

    /**
     * Takes one of 64 slots and links it into a list sorted by the actor's posY. The search never
     * ends if all 64 bits of usedSlots are set.
     */
    public static void addToDrawList(Actor actor, int layer) {
        insertAfterSlot = tailSlot;

        // find the next free slot after the current tail
        int i = insertAfterSlot;
        do {
            i = (i + 1) % 64;
        } while ((usedSlots & 1L << i) != 0L);

        actor.drawSlot = (byte) i;
        entities[i] = actor;
        slotLayers[i] = (byte) layer;

        insertSorted(i, false);

         linkSlot(i);
    }

    // walks the list from insertAfterSlot and leaves insertAfterSlot at the slot after which i belongs
    private static void insertSorted(int i, boolean forward) {
    
        byte[] links = forward ? nextSlot : prevSlot;
    
        int j = forward ? 1 : -1;
        int k;
        for (k = insertAfterSlot; k != -1; k = links[k]) {
        if (!forward) {
            insertAfterSlot = k;
        }
        
            if (j * entities[i].posY[slotLayers[i] & 255] < j * entities[k].posY[slotLayers[k] & 255]) {
                return;
            }

            if (forward) {
                insertAfterSlot = k;
            }
        }

        if (!forward) {
            insertAfterSlot = -1;
        }
    }

    /**
     * nextSlot is the forward link, prevSlot the backward link, headSlot the head and tailSlot
     * the tail. -1 ends the list in both directions.
     */
    private static void linkSlot(int i) {
        if (insertAfterSlot != -1) {
            nextSlot[i] = nextSlot[insertAfterSlot];
            nextSlot[insertAfterSlot] = (byte) i;
        } else {
            nextSlot[i] = (byte) headSlot;
            headSlot = i;
        }

        if (nextSlot[i] != -1) {
            prevSlot[nextSlot[i]] = (byte) i;
        } else {
            tailSlot = (byte) i;
        }

        prevSlot[i] = (byte) insertAfterSlot;
        usedSlots |= 1L << i;
    }

    private static void clearDrawList() {
        usedSlots = 0L;
        headSlot = -1;
        insertAfterSlot = -1;
        tailSlot = -1;
    }

    public static void removeFromDrawList(int i) {
        if (i == headSlot) {
            headSlot = nextSlot[i];
        } else if (i == tailSlot) {
            tailSlot = prevSlot[i];
        }

        if (nextSlot[i] != -1) {
            prevSlot[nextSlot[i]] = prevSlot[i];
        }

        if (prevSlot[i] != -1) {
            nextSlot[prevSlot[i]] = nextSlot[i];
        }

        usedSlots &= ~(1L << i);
    }

    public static void resortDrawSlot(int i, boolean forward) {
        insertAfterSlot = i;
        
        insertSorted(i, forward);

        if (insertAfterSlot != i) {
        removeFromDrawList(i);
        linkSlot(i);
        }
    }

    private static void advanceActors() {
        if(Actor.scenery!=null){
          	for (int j=0; j<Actor.scenery.slotCount; j++){
          		if (Actor.scenery.slotAnims[j] >= 0)
          			Actor.scenery.advance(j);
          	}
        }
        
        int i;
        for (i = headSlot; i!=-1; i = nextSlot[i])
            entities[i].advance(slotLayers[i] & 255);			
    }
    
      private static void drawActors(Graphics g, int dx, int dy) {
            int j;
            if(Actor.scenery!=null)
                for ( j = Actor.scanIndex; j < Actor.scenery.slotCount-2 ; j++) 
                  if ( (Actor.scenery.slotFlags[j]&0x80)!= 0) continue;
                  else  if((!viewFlipped && ((Actor.scenery.slotFlags[Actor.scanIndex]&0x20)!=0))||
                       (viewFlipped && ((Actor.scenery.slotFlags[Actor.scanIndex]&0x40)!=0))) continue;
                   else  
             Actor.scenery.draw(g,  j,  dx-rectangles[1][0], dy-rectangles[1][1]);

            int i;
            for (i= headSlot; i != -1; i = nextSlot[i])
            entities[i].draw(g, slotLayers[i] & 255, dx - rectangles[1][0], dy - rectangles[1][1]);	
    }
    /**
     * rectangles rows: [0] world limits, [1] current view, [2] area held in the offscreen buffer,
     * [3] scroll target. Each row is left, top, right, bottom.
     */
    private static void updateScroll() {
        for (int i = 0; i < 4; i++) {
            int j;
            if ((j = i < 2 ? 1 : -1) * rectangles[1][i] < j * rectangles[2][i]) {
                int k = rectangles[2][i % 2 + 2] - rectangles[2][i % 2];
                if (j * (rectangles[1][(i + 2) % 4] - j * k) >= j * rectangles[0][i]) {
                    rectangles[2][(i + 2) % 4] = rectangles[1][(i + 2) % 4];
                    rectangles[2][i] = rectangles[1][(i + 2) % 4] - j * k;
                } else {
                    rectangles[2][(i + 2) % 4] = rectangles[0][i] + j * k;
                    rectangles[2][i] = rectangles[0][i];
                }

                refreshPending = true;
            }
        }

        if (refreshPending) {
         if(Actor.scenery!=null){
          Actor.scanIndex = 0;
          // Static layer slots come first. The scan stops at the first slot that has flag 0x80 or
          // a live id, and drawActors starts from that index.
          while (Actor.scanIndex < Actor.scenery.slotCount && (Actor.scenery.slotFlags[Actor.scanIndex]&0x80)== 0 && Actor.scenery.slotAnims[Actor.scanIndex] < 0) {
                  if (((!viewFlipped && (Actor.scenery.slotFlags[Actor.scanIndex]&0x20)==0) ||
  					   (viewFlipped && (Actor.scenery.slotFlags[Actor.scanIndex]&0x40)==0))
  						&& ((Actor.player.bodyVariant == 0 && (Actor.scenery.slotFlags[Actor.scanIndex] & 512) == 0)
  							|| (Actor.player.bodyVariant == 1 && (Actor.scenery.slotFlags[Actor.scanIndex] & 256) == 0))
  						&& Actor.intersects(Actor.scenery.slotBounds(Actor.scanIndex), rectangles[1])) {
                    Actor.scenery.draw(bufferGraphics, Actor.scanIndex, -rectangles[2][0], -rectangles[2][1]);
                  }
                  Actor.scanIndex++;
          }
         }

            refreshPending = false;
        }
    }

    private static void drawClipped(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // In normal play only dirty rectangles are copied, and only when flag 1 is set. During the
        // screen 10 state 0 view, a fade or a forced render, the whole region is copied.
        if (dirtyFlags != -1 && (state != 10 || subState != 0) && !wasHidden && !fullRedraw) { 	if ((dirtyFlags & 1) != 0) {
                flushDirtyRects();
            }
        } else {
            
            currentGraphics.setClip(dstX, dstY, width, height);
            currentGraphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, 0);
            currentGraphics.setClip(0, 0, 128, 140);
            
            if (wasHidden) {
                wasHidden = false;
                }
            
        }
    }

        private static void flushDirtyRects() {
            for (int i = 0; i < dirtyRectCount; i++) {
                currentGraphics.setClip(dirtyRects[i][0], dirtyRects[i][1], dirtyRects[i][2] - dirtyRects[i][0],
                        dirtyRects[i][3] - dirtyRects[i][1]);
                currentGraphics.drawImage(bufferImage, 0, 0, 0);
                 currentGraphics.setClip(0, 0, 128, 140);
            }

            dirtyRectCount = 0;
        }

        private static void animateScroll() {
            for (int axis = 0; axis < 2; axis++) {
                int dx;
                if (abs(dx = rectangles[3][axis] - rectangles[1][axis]) >= 1) {
                    // The whole remaining distance is moved in one step.
                    rectangles[1][axis] += dx;
                    rectangles[1][axis + 2] += dx;
                    int i;
                    if ((i = dx < 0 ? 1 : 0) != 0) {
                        if (axis == 0) {
                            Actor.player.posX[0] = rectangles[1][0] + 115;
                        }

                        if (axis == 1) {
                            Actor.player.posY[0] = rectangles[1][3] - 5;
                        }
                    } else {
                        if (axis == 0) {
                            Actor.player.posX[0] = rectangles[1][0] + 10;
                        }

                        if (axis == 1) {
                            Actor.player.posY[0] = rectangles[1][3] - 80;
                        }
                    }

                    // Steps the player 3 pixels at a time until hitTest stops returning 2.
                    // This loops forever if every position returns 2.
                    while (Actor.scenery.hitTest(Actor.player.posX[0], Actor.player.posY[0]) == 2) {
                        if (axis == 0) {
                            if (i != 0) {
                                Actor.player.posX[0] -= 3;
                            } else {
                                Actor.player.posX[0] += 3;
                            }
                        } else if (i != 0) {
                            Actor.player.posY[0] -= 3;
                        } else {
                            Actor.player.posY[0] += 3;
                        }
                    }

                    axis = 2;
                } else if (dx != 0) {
                    rectangles[1][axis] = rectangles[3][axis];
                    rectangles[1][axis + 2] = rectangles[3][axis + 2];
                }
            }
        }

        public static void setMenu(int menu, int positionX, int positionY) {
            currentMenu = menu;
            menuX = positionX;
            menuY = positionY;
            previousMenuCursor = -1;
            if (menu == 0) {
                updateLabels(0, 7, 0);
                refreshCommands();
            } else if (menu == 10) {
                updateLabels(4, 7, 0);
                refreshCommands();
            } else if (menu == 11) {
                updateLabels(4, 7, 0);
                refreshCommands();
            }
        }

        private static void drawRingMenu(Graphics g) {
            if ((dirtyFlags & 8) != 0) {
                int selectedEntry = 0;
                int position;
                for (position = 0; position < 7; position++) {
                    // Entries are rotated so that the selected one is drawn last, at position 0
                    // (ringPositions[0] and [1]).
                    int entry = (position + menuHeaders[2][1]) % 7;
                    if (menuHeaders[2][1] != entry) {
                        sprites[116].drawSubFrames(g, 11, ringPositions[position << 1] & 255,
                                ringPositions[(position << 1) + 1] & 255, 0, 0, 0);
                        sprites[116].drawSubFrames(g, entry, ringPositions[position << 1] & 255,
                                ringPositions[(position << 1) + 1] & 255, 0, 0, 0);
                    } else {
                        selectedEntry = entry;
                    }
                }

                sprites[118].drawSubFrames(g, 3, 35, 50, 0, 0, 0);
                sprites[116].drawSubFrames(g, 7, ringPositions[0] & 255, ringPositions[1] & 255, 0, 0, 0);
                sprites[116].drawSubFrames(g, selectedEntry, ringPositions[0] & 255, ringPositions[1] & 255, 0, 0, 0);
                if ((menuHeaders[2][3] & 1 << menuHeaders[2][1]) != 0) {
                    font.currentPalette = 0;
                } else {
                    font.currentPalette = 1;
                }

                font.drawBytes(g, getBytes(1, menuItems[2][menuHeaders[2][1]] & 255), 96, 33, 33);
                if (currentMenu == 2) {
                    dirtyFlags = 0;
                }
            }

        }

        private static void drawPopupMenu(Graphics g) {
            if ((dirtyFlags & 8) != 0) {
                int i = 0;
                int j = 0;

                int n;
                for (n = 0; n < menuHeaders[currentMenu][0]; n++) {
                    if ((menuHeaders[currentMenu][3] & 1 << n) != 0) {
                        i++;
                        font.measureBytes(g, getBytes(1, menuItems[currentMenu][n] & 255), menuX, menuY,
                                0);
                        if (j < SpriteFont.extents[2] - SpriteFont.extents[0]) {
                            j = SpriteFont.extents[2] - SpriteFont.extents[0];
                        }
                    }
                }

                j += 15;
                g.setColor(3158064);
                g.fillRect(menuX - 1, menuY, j, i * 9 + 2);
                g.setColor(16296048);
                g.fillRect(menuX - 4, menuY - 2, j, i * 9 + 2);
                g.setColor(14096801);
                g.drawRect(menuX - 5, menuY - 3, j + 1, i * 9 + 3);
                drawMenuItems(g, 0, 9, -1, -1, j - 2, true, 1);
                if (subState == 1) {
                    n = menuY + 1;

                    for (int k = 0; k < menuHeaders[currentMenu][0]; k++) {
                        // Marks the entry whose menu id equals markedLocation + 33.
                        if (markedLocation > -1 && markedLocation + 33 == (menuItems[currentMenu][k] & 255)) {
                            sprites[116].drawSubFrames(currentGraphics, 93, menuX + j - 12, n + k * 9, 0, 0, 0);
                            break;
                        }
                    }			
                }

                if (state == 10) {
                    travelMinutes = 0;
                }

                dirtyFlags = 0;
            }

        }

        private static void drawMenuFrame(Graphics g) {
            if ((dirtyFlags & 8) != 0) {
                int menuSize = 0;
                for (menuSize = 0; menuSize < menuHeaders[currentMenu][0]; menuSize++) {
                    sprites[116].drawSubFrames(g, 8, menuX - 5, menuY + menuSize * 13 - 3, 0, 0, 0);
                }

                sprites[116].drawSubFrames(g, 10, menuX - 5, menuY + menuSize * 13 - 3, 0, 0, 0);
                drawMenuItems(g, 0, 13, 9, 116, -1, true, 1);
                dirtyFlags = 0;
            }

        }

        /**
         * menuHeaders[menu] holds the entry count at [0], the selected index at [1] and the enabled
         * mask at [3]. The mask is a byte, so it covers 8 entries. Flag 8 redraws every entry.
         * Flag 1 redraws only the previous (previousMenuCursor) and current selection.
         */
        private static void drawMenuItems(Graphics g, int anchor, int lineSpace, int frame, int spriteId, int barWidth,
                boolean hideDisabled, int table) {
            if ((dirtyFlags & 8) != 0 || (dirtyFlags & 1) != 0) {
                int positionY = menuY;
                int prevFont;
                if (currentMenu == 11) {
                    prevFont = GameCanvas.font.currentPalette;
                    GameCanvas.font.currentPalette = 0;
                    GameCanvas.font.drawBytes(currentGraphics, getBytes(0, 18), 64, 61, 33);
                    GameCanvas.font.currentPalette = prevFont;
                }

                for (prevFont = 0; prevFont < menuHeaders[currentMenu][0]; prevFont++) {
                    // The highlight blinks: it is drawn only when frameTimer is even.
                    if (prevFont == menuHeaders[currentMenu][1] && frameTimer % 2 == 0) {
                        if (frame >= 0) {
                            sprites[spriteId].drawSubFrames(g, frame, menuX, positionY, 0, 0, 0);
                            sprites[spriteId].computeBounds(clipBounds, frame, 0, 0, 0, -menuX, -positionY);
                            System.arraycopy(clipBounds, 0, highlightRects[2], 0, clipBounds.length);
                        } else if (barWidth > 0) {
                            currentGraphics.setColor(16777215);
                            currentGraphics.fillRect(menuX - 3, positionY - 1, barWidth, 9);
                        }
                    }
                
                    if ((dirtyFlags & 8) != 0 || prevFont == previousMenuCursor || prevFont == menuHeaders[currentMenu][1]) {
                        if ((menuHeaders[currentMenu][3] & 1 << prevFont) != 0) {
                            GameCanvas.font.currentPalette = 0;
                        } else {
                            GameCanvas.font.currentPalette = 3;
                        }

                        // disabled entries take no line when they are hidden
                        if ((menuHeaders[currentMenu][3] & 1 << prevFont) == 0 && hideDisabled) {
                            positionY -= lineSpace;
                        } else {
                            if ((menuItems[currentMenu][prevFont] & 255) == 28 && state == 6) {
                                GameCanvas.font.drawBytes(g, getBytes(table, menuItems[currentMenu][prevFont] & 255),
                                        menuX - 7, positionY, anchor);
                            } else if (fadeColor == 0) {
                                byte[] label;
                                if ((menuItems[currentMenu][prevFont] & 255) == 123) {
                                    GameCanvas.font.drawBytes(g, getBytes(table, menuItems[currentMenu][prevFont] & 255),
                                            menuX - 7, positionY, anchor);
                                } else if (state == 10 && subState == 2) {
                                    GameCanvas.font.drawBytes(g, getBytes(table, menuItems[currentMenu][prevFont] & 255),
                                            menuX, positionY + 2, anchor);
                                } else {
                                    GameCanvas.font.drawBytes(g, getBytes(table, menuItems[currentMenu][prevFont] & 255),
                                            menuX, positionY, anchor);
                                }

                                if ((menuItems[currentMenu][prevFont] & 255) == 123
                                        && (label = getBytes(0, soundEnabled ? 29 : 30)) != null) {
                                    GameCanvas.font.drawBytes(g, label, menuX + SpriteFont.extents[2]
                                            - SpriteFont.extents[0] - 3, positionY, anchor);
                                }
                            } else if (currentMenu == 1) {
                                GameCanvas.font.drawBytes(g, getBytes(table, menuItems[currentMenu][prevFont] & 255),
                                        menuX, positionY + 1, anchor);
                            } else {
                                GameCanvas.font.drawBytes(g, getBytes(table, menuItems[currentMenu][prevFont] & 255),
                                        menuX, positionY, anchor);
                            }

                            if (currentMenu == 11 && (menuItems[currentMenu][prevFont] & 255) == 28) {
                                byte[] label;
                                if ((label = getBytes(0, soundEnabled ? 29 : 30)) != null) {
                                    {
                                        GameCanvas.font.drawBytes(g, label, menuX + SpriteFont.extents[2]
                                                - SpriteFont.extents[0] - 3, positionY, anchor);
                                    }
                                }
                            }
                        }
                    }

                    positionY += lineSpace;
                }

                dirtyFlags &= -9;
            }

        }

        private static void drawSlider(int dstX1, int dstX2, int yPos) {
            sprites[117].drawSubFrames(currentGraphics, 32, dstX1, yPos, 0, 0, 0);
            sprites[117].drawSubFrames(currentGraphics, 32, dstX2, yPos, 1, 0, 0);
        }

        private static void drawBrackets(int dstX, int dstY1, int dstY2) {
            sprites[117].drawSubFrames(currentGraphics, 33, dstX, dstY1, 0, 0, 0);
            sprites[117].drawSubFrames(currentGraphics, 34, dstX, dstY2, 0, 0, 0);
        }

        private static void moveMenuCursor(int axes) {
            int nextIndex;
            if ((axes & 1) != 0 && (keysPressed & 2304) != 0 || (axes & 2) != 0 && (keysPressed & 8256) != 0) {
                setInputDelay(2);
                previousMenuCursor = menuHeaders[currentMenu][1];
                if (state != 6) {
                    dirtyFlags = 8;
                } else {
                    dirtyFlags |= 1;
                }

                nextIndex = (menuHeaders[currentMenu][1] + 1) % menuHeaders[currentMenu][0];

                while ((menuHeaders[currentMenu][3] & 1 << nextIndex) == 0) {
                    nextIndex = (nextIndex + 1) % menuHeaders[currentMenu][0];
                }

                menuHeaders[currentMenu][1] = (byte) nextIndex;
                return;
            }

            if ((axes & 1) != 0 && (keysPressed & 1028) != 0 || (axes & 2) != 0 && (keysPressed & 4112) != 0) {
                setInputDelay(2);
                previousMenuCursor = menuHeaders[currentMenu][1];
                if (state != 6) {
                    dirtyFlags = 8;
                } else {
                    dirtyFlags |= 1;
                }

                nextIndex = menuHeaders[currentMenu][1];
                if (--nextIndex < 0) {
                    nextIndex += menuHeaders[currentMenu][0];
                }

                while ((menuHeaders[currentMenu][3] & 1 << nextIndex) == 0) {
                    --nextIndex;
                    if (nextIndex < 0) {
                        nextIndex += menuHeaders[currentMenu][0];
                    }
                }

                menuHeaders[currentMenu][1] = (byte) nextIndex;
            }

        }

    /**
     * Label ids are cached in leftLabelId and rightLabelId so strings are looked up only on change.
     * Id 0 gives a single blank.
     */
    private static void updateLabels(int leftId, int rightId, int table) {
        if (GameCanvas.leftLabelId != leftId) {
            if (leftId != 0) {
                GameCanvas.leftText = getString(table, leftId);
            } else {
                GameCanvas.leftText = " ";
            }
            GameCanvas.leftLabelId = leftId;
        }
        if (GameCanvas.rightLabelId != rightId) {
            if (GameCanvas.state == 10 && rightId == 13 && GameCanvas.storyLevel < 6) {
                GameCanvas.rightText = " ";
            } else if (rightId != 0) {
                GameCanvas.rightText = getString(table, rightId);
            } else {
                GameCanvas.rightText = " ";
            }
            GameCanvas.rightLabelId = rightId;
        }
    }

    private static void refreshCommands() {
        String savedLeft = "";
        String savedRight = "";
        // While inputDelay is above 4, both commands show blank. The real labels are saved here
        // and put back at the end, so they reappear once the delay drops.
        if (GameCanvas.inputDelay > 4) {
            savedLeft = GameCanvas.leftText;
            savedRight = GameCanvas.rightText;
            GameCanvas.rightText = " ";
            GameCanvas.leftText = " ";
        }
        if (GameCanvas.rightText.compareTo(GameCanvas.rightLabel) != 0 || GameCanvas.leftText.compareTo(GameCanvas.leftLabel) != 0) {
            if (rightCommand != null) {
                GloftLVNI.game.removeCommand(rightCommand);
            }
            if (leftCommand != null) {
                GloftLVNI.game.removeCommand(leftCommand);
            }
            GameCanvas.rightCommand = new Command(GameCanvas.rightText, Command.SCREEN, 1);
            GloftLVNI.game.addCommand(rightCommand);
            GameCanvas.leftCommand = new Command(GameCanvas.leftText, Command.SCREEN, 1);
            GloftLVNI.game.addCommand(leftCommand);
            GameCanvas.rightLabel = GameCanvas.rightText;
            GameCanvas.leftLabel = GameCanvas.leftText;
        }
        if (GameCanvas.inputDelay > 4) {
            GameCanvas.rightText = savedRight;
            GameCanvas.leftText = savedLeft;
        }
    }

    /**
     * Commands are turned into the same codes as the soft keys, so keyPressed handles both paths
     * alike. They are ignored while inputDelay is positive.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (GameCanvas.inputDelay > 0) {
            return;
        }
        if (command == GameCanvas.rightCommand) {
            keyPressed(-22);
        }
        if (command == GameCanvas.leftCommand) {
            keyPressed(-21);
        }
    }

    public static void setInputDelay(int delay) {
        GameCanvas.inputDelay = delay;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysPending = 0;
    }

    public final void keyPressed(int keyCode) {
        if (GameCanvas.inputDelay > 0) {
            return;
        }
        GameCanvas.keysPending = keyToMask(keyCode);
        // Follow a fixed key sequence; completing it calls applyHiddenSequence.
        GameCanvas.keyHistory[GameCanvas.keyHistoryIndex] = GameCanvas.keysPending;
        // Each key press replaces keysPending with that key's bit alone, so this compares one key at
        // a time. A wrong key restarts the sequence at 0 without being checked as its first step.
        if (GameCanvas.keyHistory[GameCanvas.keyHistoryIndex] == GameCanvas.keySequence[GameCanvas.keyHistoryIndex]) {
            GameCanvas.keyHistoryIndex = (GameCanvas.keyHistoryIndex + 1) % 6;
        } else {
            GameCanvas.keyHistoryIndex = 0;
        }
        // The index is reset as soon as it reaches 5, so only entries 0-4 of keySequence and
        // keyHistory are ever compared.
        if (GameCanvas.keyHistoryIndex == 5) {
            applyHiddenSequence(12, 1, 67);
            GameCanvas.keyHistoryIndex = 0;
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * A released key whose bit is in keysPressed is cleared from keysPending; any other release is
     * recorded in keysReleasedEarly.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((GameCanvas.keysPressed & mask) != 0) {
            GameCanvas.keysPending &= ~mask;
            return;
        }
        GameCanvas.keysReleasedEarly |= mask;
    }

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

    private static void unlockBits() {
        if (GameCanvas.storyLevel >= 3) {
            slotValues[0] |= 0x80;
        }
        if (GameCanvas.storyLevel >= 6) {
            slotValues[0] |= 0x180;
        }
        if (GameCanvas.storyLevel >= 8) {
            slotValues[0] |= 7;
        }
        if (GameCanvas.storyLevel >= 74) {
            slotValues[0] |= 0xC0;
        }
        if (GameCanvas.storyLevel >= 81) {
            slotValues[0] |= 8;
        }
        if (GameCanvas.storyLevel >= 92) {
            slotValues[6] |= 3;
        }
    }

    private static void resetLocationState() {
        GameCanvas.currentScene = -1;
        GameCanvas.pageStart = 0;
        GameCanvas.nextPageStart = 0;
        GameCanvas.speakerId = 0;
        GameCanvas.firstBranch = 0;
        GameCanvas.matchedBranch = 0;
        GameCanvas.dialogTimer = 0;
        GameCanvas.positionPair = null;
        GameCanvas.positionPair = new short[2];
        GameCanvas.tickerSeconds = 0;
        GameCanvas.messageTextId = 0;
        GameCanvas.companionCount = 0;
        GameCanvas.objectStates = null;
        GameCanvas.objectStates = new byte[41];
        GameCanvas.activatedActors = 0L;
        GameCanvas.objectBounds = null;
        GameCanvas.objectBounds = new short[41][4];
        GameCanvas.actorCooldowns = null;
        GameCanvas.actorCooldowns = new byte[41];
    }

    private static void newGame() {
        resetLocationState();
        GameCanvas.slotValues = null;
        GameCanvas.slotValues = new int[13];
        GameCanvas.eventCounter = 0;
        for (int i = 0; i < GameCanvas.locationPresets.length; ++i) {
            GameCanvas.locationPresets[i] = -1;
        }
        GameCanvas.statValues = null;
        GameCanvas.statValues = new byte[3][];
        GameCanvas.statValues[0] = new byte[13];
        GameCanvas.statValues[1] = new byte[41];
        GameCanvas.statValues[2] = new byte[13];
        GameCanvas.statValues[0][0] = 0;
        GameCanvas.statValues[0][1] = 40;
        GameCanvas.statValues[0][2] = 40;
        GameCanvas.statValues[0][3] = 60;
        GameCanvas.statValues[0][5] = 100;
        for (int i = 0; i < 2; ++i) {
            GameCanvas.money[i] = 0;
        }
        GameCanvas.unlockedLocations = 0;
        for (int i = 0; i < GameCanvas.rectangles.length; ++i) {
            for (int j = 0; j < GameCanvas.rectangles[0].length; ++j) {
                GameCanvas.rectangles[i][j] = j < 2 ? 0 : 128;
            }
        }
        GameCanvas.wornPreset = 0;
        GameCanvas.unlockedPresets = 32;
        GameCanvas.storyLevel = 0;
        GameCanvas.achievements[0] = 0;
        GameCanvas.achievements[1] = 0;
        GameCanvas.achievements[2] = 0;
        GameCanvas.achievements[3] = 0;
        GameCanvas.feePaid[0] = 0;
        GameCanvas.feePaid[1] = 0;
        GameCanvas.language = 0;
        syncRecordStore(true);
    }

    /**
     * Only attribute entries 3-9 are exchanged; 0-2 stay with their actor, and both arrays need at
     * least 10 entries. characterIndex 1 shifts both slots up by one.
     */
    public static void swapActionAnims(int first, int second) {
        int src = first;
        int dst = second;
        if (GameCanvas.characterIndex == 1) {
            dst++;
            src++;
        }
        short[] tmp = new short[10];
        System.arraycopy(objects[dst].anims, 0, tmp, 0, 10);
        System.arraycopy(objects[src].anims, 3, objects[dst].anims, 3, 7);
        System.arraycopy(tmp, 3, objects[src].anims, 3, 7);
        if (GameCanvas.language == 55) {
            GameCanvas.language = 1;
        }
    }

    /**
     * Save layout, 139 bytes, little-endian ints: 0-2 menuHeaders bytes, 3 direction, 4 language,
     * 5-8 dayNumber, 9-10 feePaid, 11 currentLocation, 12 storyLevel, 13 questTextId, 14-17 unlockedLocations, 18
     * eventCounter, 19 characterIndex, 20 wornPreset, 21 unlockedPresets, 22-34 locationPresets, 35-47
     * statValues[0], 48-55 money, 56-96 statValues[1], 97-109 statValues[2], 110-119 outfitTable slice,
     * 120 playerName length, 121 on playerName bytes. Changing any array length shifts every later offset and
     * misreads existing saves.
     */
    private static void syncRecordStore(boolean save) {
        RecordStore store;
        try {
            RecordEnumeration enumeration;
            store = RecordStore.openRecordStore("lvna", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] record = new byte[139];
                if (GameCanvas.storyLevel > 8) {
                    // ORing with -1 sets every bit, so menu 0's enable mask is stored as 0xFF
                    // whatever it held; this only happens above level 8.
                    menuHeaders[0][3] = (byte) (menuHeaders[0][3] | -1);
                    menuHeaders[0][1] = 0;
                    menuHeaders[11][3] = 3;
                }
                record[0] = menuHeaders[0][3];
                record[1] = menuHeaders[0][1];
                record[2] = menuHeaders[11][3];
                record[3] = GameCanvas.direction;
                record[4] = GameCanvas.language;
                writeInt(record, 5, GameCanvas.dayNumber);
                record[9] = GameCanvas.feePaid[0];
                record[10] = GameCanvas.feePaid[1];
                record[11] = (byte) GameCanvas.currentLocation;
                record[12] = (byte) GameCanvas.storyLevel;
                record[13] = (byte) GameCanvas.questTextId;
                GameCanvas.writeInt(record, 14, GameCanvas.unlockedLocations);
                record[18] = (byte) GameCanvas.eventCounter;
                record[19] = (byte) GameCanvas.characterIndex;
                // savedCharacterIndex mirrors characterIndex after both a save and a load.
                GameCanvas.savedCharacterIndex = GameCanvas.characterIndex;
                record[20] = (byte) GameCanvas.wornPreset;
                record[21] = (byte) GameCanvas.unlockedPresets;
                System.arraycopy(GameCanvas.locationPresets, 0, record, 22, GameCanvas.locationPresets.length);
                int pos = 22 + GameCanvas.locationPresets.length;
                System.arraycopy(GameCanvas.statValues[0], 0, record, pos, GameCanvas.statValues[0].length);
                int pos2 = pos + GameCanvas.statValues[0].length;
                for (int slot = 0; slot < 2; ++slot) {
                    GameCanvas.writeInt(record, pos2, GameCanvas.money[slot]);
                    pos2 += 4;
                }
                System.arraycopy(GameCanvas.statValues[1], 0, record, pos2, GameCanvas.statValues[1].length);
                int pos3 = pos2 + GameCanvas.statValues[1].length;
                System.arraycopy(GameCanvas.statValues[2], 0, record, pos3, GameCanvas.statValues[2].length);
                int pos4 = pos3 + GameCanvas.statValues[2].length;
                // Each characterIndex selects a 10-byte slice of outfitTable; for example,
                // characterIndex 1 saves bytes 10-19.
                System.arraycopy(GameCanvas.outfitTable, GameCanvas.characterIndex * 5 * 2, record, pos4, 10);
                pos4 += 10;
                if (GameCanvas.playerName != null) {
                    record[pos4++] = (byte) GameCanvas.playerName.length;
                    System.arraycopy(GameCanvas.playerName, 0, record, pos4, GameCanvas.playerName.length);
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                GameCanvas.menuHeaders[0][3] = record[0];
                GameCanvas.menuHeaders[0][1] = record[1];
                GameCanvas.menuHeaders[11][3] = record[2];
                GameCanvas.direction = record[3];
                GameCanvas.language = record[4];
                GameCanvas.dayNumber = readInt(record, 5);
                GameCanvas.feePaid[0] = record[9];
                GameCanvas.feePaid[1] = record[10];
                GameCanvas.currentLocation = record[11];
                // Level and questTextId are read unsigned (0-255), while the other single-byte
                // fields come back signed.
                GameCanvas.storyLevel = record[12] & 0xFF;
                GameCanvas.questTextId = record[13] & 0xFF;
                GameCanvas.unlockedLocations = GameCanvas.readInt(record, 14);
                GameCanvas.eventCounter = record[18];
                GameCanvas.characterIndex = record[19];
                GameCanvas.savedCharacterIndex = GameCanvas.characterIndex;
                GameCanvas.wornPreset = record[20];
                GameCanvas.unlockedPresets = record[21];
                System.arraycopy(record, 22, GameCanvas.locationPresets, 0, GameCanvas.locationPresets.length);
                int pos = 22 + GameCanvas.locationPresets.length;
                System.arraycopy(record, pos, GameCanvas.statValues[0], 0, GameCanvas.statValues[0].length);
                int pos2 = pos + GameCanvas.statValues[0].length;
                for (int slot = 0; slot < 2; ++slot) {
                    GameCanvas.money[slot] = GameCanvas.readInt(record, pos2);
                    pos2 += 4;
                }
                System.arraycopy(record, pos2, GameCanvas.statValues[1], 0, GameCanvas.statValues[1].length);
                int pos3 = pos2 + GameCanvas.statValues[1].length;
                System.arraycopy(record, pos3, GameCanvas.statValues[2], 0, GameCanvas.statValues[2].length);
                int pos4 = pos3 + GameCanvas.statValues[2].length;
                System.arraycopy(record, pos4, GameCanvas.outfitTable, GameCanvas.characterIndex * 5 * 2, 10);
                pos4 += 10;
                // The length byte is read signed, and the save side has room for at most 18 playerName
                // bytes (139 - 121). A null playerName leaves byte 120 at zero, so it loads back
                // as an empty array.
                GameCanvas.playerName = new byte[record[pos4++]];
                System.arraycopy(record, pos4, GameCanvas.playerName, 0, GameCanvas.playerName.length);
            } else {
                newGame();
            }
            enumeration.destroy();
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    // Splits a block of zero-terminated strings, preceded by a 16-bit count, into a table.
    private static void loadStringTable(int table, byte[] data) {
        int pos = 0;
        short count = readShort(data, 0);
        pos += 2;
        GameCanvas.stringTables[table] = new byte[count][];
        for (int i = 0; i < count; ++i) {
            int len;
            for (len = 0; data[pos + len] != 0; ++len) {
            }
            GameCanvas.stringTables[table][i] = new byte[len];
            System.arraycopy(data, pos, GameCanvas.stringTables[table][i], 0, len);
            pos += len + 1;
        }
    }

    public static String getString(int table, int index) {
        if (index >= 0 && index < GameCanvas.stringTables[table].length) {
            try {
                if (table == 1) {
                    return new String(GameCanvas.stringTables[table][index], "ISO8859-1");
                }
                String raw = new String(GameCanvas.stringTables[table][index], "ISO8859-1");
                String result = "";
                for (int i = 0; i < raw.length(); ++i) {
                    char ch;
                    // Map the upper Latin-1 range onto Cyrillic letters.
                    if ((ch = raw.charAt(i)) >= 192 && ch <= 255) {
                        ch = (char) (1040 + (ch - 192));
                    }
                    result += ch;
                }
                return result;
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static byte[] getBytes(int table, int index) {
        // In this one state a copy is returned, with table 1 entry 130 + Actor.itemTextId written at byte
        // 16, so the shared entry stays unchanged.
        if (GameCanvas.state == 10 && 5 == GameCanvas.subState && index == 171) {
            byte[] copy = new byte[GameCanvas.stringTables[table][index].length];
            System.arraycopy(GameCanvas.stringTables[table][index], 0, copy, 0, copy.length);
            System.arraycopy(GameCanvas.stringTables[1][130 + Actor.itemTextId], 0, copy, 16, GameCanvas.stringTables[1][130 + Actor.itemTextId].length);
            return copy;
        }
        return GameCanvas.stringTables[table][index];
    }

    private static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) (value & 0xFF);
        buf[pos++] = (byte) (value >>> 8 & 0xFF);
        return pos;
    }

    public static short readShort(byte[] buf, int pos) {
        return (short) ((buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8));
    }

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

    private static long readLong(byte[] buf, int pos) {
        long result = 0L;
        for (int i = 0; i < 8; ++i) {
            result |= (long) (buf[pos++] & 0xFF) << i * 8;
        }
        return result;
    }

    private static void loadResource(String name, boolean loadBlocks, int index) {
        if (!name.equals(GameCanvas.packName)) {
            closeResource();
        }
        GameCanvas.packName = name;
        try {
            if (GameCanvas.resourceStream == null) {
                GameCanvas.resourceStream = GameCanvas.class.getResourceAsStream(name);
                GameCanvas.blockCount = GameCanvas.resourceStream.read() & 0xFF;
                GameCanvas.blockCount += (GameCanvas.resourceStream.read() & 0xFF) << 8;
                GameCanvas.packOffsets = new int[GameCanvas.blockCount];
                for (int i = 0; i < GameCanvas.blockCount; ++i) {
                    GameCanvas.packOffsets[i] = GameCanvas.resourceStream.read() & 0xFF;
                    GameCanvas.packOffsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 8;
                    GameCanvas.packOffsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 16;
                    GameCanvas.packOffsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 24;
                }
                if (loadBlocks) {
                    GameCanvas.packData = new byte[GameCanvas.blockCount][];
                }
                GameCanvas.resourcePosition = 0;
            }
            // The stream is read forward only, skipping blocks up to the requested one.
            if (loadBlocks && GameCanvas.resourcePosition <= index) {
                int skip;
                // The skip length comes from the offset difference, so it is right only if the
                // stream sits exactly at the start of block resourcePosition.
                if (GameCanvas.resourcePosition < index && (skip = GameCanvas.packOffsets[index] - GameCanvas.packOffsets[GameCanvas.resourcePosition]) > 0) {
                    for (; skip > 0; --skip) {
                        GameCanvas.resourceStream.read();
                    }
                }
                int size;
                // Block i spans offsets[i] to offsets[i+1], so the last offset is only an end
                // marker and index must stay below blockCount - 1.
                if ((size = GameCanvas.packOffsets[index + 1] - GameCanvas.packOffsets[index]) > 0) {
                    GameCanvas.packData[index] = new byte[size];
                    GameCanvas.resourceStream.read(GameCanvas.packData[index]);
                }
                GameCanvas.resourcePosition = index + 1;
            }
        } catch (Exception e) {
        }
        collectGarbage();
    }

    private static void openResource(String name, boolean keepBlocks) {
        if (name.equals(GameCanvas.packName)) {
            return;
        }
        closeResource();
        try {
            GameCanvas.resourceStream = GameCanvas.class.getResourceAsStream(name);
            GameCanvas.blockCount = GameCanvas.resourceStream.read() & 0xFF;
            GameCanvas.blockCount += (GameCanvas.resourceStream.read() & 0xFF) << 8;
            GameCanvas.packOffsets = new int[GameCanvas.blockCount];
            for (int i = 0; i < GameCanvas.blockCount; ++i) {
                GameCanvas.packOffsets[i] = GameCanvas.resourceStream.read() & 0xFF;
                GameCanvas.packOffsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 8;
                GameCanvas.packOffsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 16;
                GameCanvas.packOffsets[i] += (GameCanvas.resourceStream.read() & 0xFF) << 24;
            }
            if (keepBlocks) {
                GameCanvas.packData = new byte[GameCanvas.blockCount][];
                for (int i = 0; i < GameCanvas.blockCount - 1; ++i) {
                    int size;
                    if ((size = GameCanvas.packOffsets[i + 1] - GameCanvas.packOffsets[i]) > 0) {
                        GameCanvas.packData[i] = new byte[size];
                        GameCanvas.resourceStream.read(GameCanvas.packData[i]);
                    }
                }
                GameCanvas.resourceStream.close();
                GameCanvas.resourceStream = null;
            }
        } catch (Exception exception) {
        }
        GameCanvas.packName = name;
        collectGarbage();
    }

    private static void closeResource() {
        if (GameCanvas.resourceStream != null) {
            try {
                GameCanvas.resourceStream.close();
                GameCanvas.resourceStream = null;
            } catch (Exception exception) {
            }
        }
        GameCanvas.packName = null;
        GameCanvas.packOffsets = null;
        GameCanvas.packData = null;
        GameCanvas.blockCount = 0;
        collectGarbage();
    }

    public static int abs(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    public static int sign(int value) {
        if (value >= 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Plays only when soundEnabled is set, and only for indexes 0-9. Any clip already playing is
     * stopped first.
     */
    private static void playSound(int index) {
        if (!GameCanvas.soundEnabled) {
            return;
        }
        if (soundMuted()) {
            return;
        }
        if (index >= 0 && index < 10) {
            stopSound();
            try {
                currentClip = GameCanvas.audioClips[index];
                if (0 == index) {
                    soundStartTime = System.currentTimeMillis();
                }
                currentClip.play(1, 5);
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
            if (currentClip != null) {
                currentClip.stop();
            }
        } catch (Exception exception) {
        }
        if (0 == GameCanvas.currentSound) {
            soundStartTime = 0L;
        }
        GameCanvas.currentSound = -1;
    }

    private static byte[] loadSounds() {
        openResource("/n0", true);
        for (int i = 0; i < 10; ++i) {
            if (GameCanvas.packData[i] != null) {
                byte[] copy = new byte[GameCanvas.packData[i].length];
                System.arraycopy(GameCanvas.packData[i], 0, copy, 0, GameCanvas.packData[i].length);
                GameCanvas.audioClips[i] = new AudioClip(1, copy, 0, copy.length);
            }
        }
        closeResource();
        return null;
    }
}
