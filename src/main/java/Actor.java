/*
 * Actor data layout. Every "Actor data" block (/r0 block 2s, /d0 blocks 12, 13, 21, 24, 25) is read
 * by new Actor(byte[]). Multi-byte values are little-endian s16. Bytes marked "unused" should be 0.
 *
 * Header, all kinds (12 bytes):
 *   b[0]      kind: 0 stage scenery (/r0 2s), 1 player character, 2 HUD strip and destination
 *             marker (/d0 21), 3 other character (/d0 12 template, /d0 24 companions),
 *             4 plain figure (/d0 13 creation preview, /d0 25 travel-map region highlight)
 *   b[1]      speed in pixels per tick (characters; 0 = jumps straight to a scripted target)
 *   b[2]      shadow anim of the body sprite, drawn under the figure (characters; 255 = none)
 *   b[3]      flags (characters; GameCanvas ORs bits 0-2 in from the placement record):
 *             bit 0 talkable (name plate, select key talks to it), bit 1 follows the player,
 *             bit 2 hidden/inactive (neither updated nor drawn)
 *   b[4]      palette key of the sprite in b[5] for requestPalette (kinds 2 and 4; 0 = own colours)
 *   b[5]      sprite id: the body sprite (5 or 69) of a character, the sprite of kinds 2 and 4
 *   b[6]      starting action of a character (0 stand, 1 walk its waypoints, 2-7 the action anims
 *             below); starting anim of kinds 2 and 4
 *   b[7..8]   x, b[9..10] y: start position (s16). Kinds 2 and 4 are drawn at x,y plus the dx,dy
 *             the caller passes, so there they are offsets (creation draws /d0 13 at 142,52,
 *             so x = -78 centres it at 64; /d0 25 is drawn at each region point, so 0,0).
 *   b[11]     facing: 0 down, 1 up, 2 left, 3 right
 *
 * Kinds 1 and 3, characters (45 + 2k bytes):
 *   b[12+3i], b[13+3i], b[14+3i], i = 0..6: part record: sprite id u8, colour byte (bits 0-3
 *             colour, 4-6 shade: the requestPalette key), unused. Records 0-4 are outfit slots
 *             0-4 (spriteIds[1..5]); record 6, b[30..32], is the extra part (spriteIds[6],
 *             GameCanvas gives it slot 0's colour); record 5, b[27..29], is a fixed part
 *             (spriteIds[7]). Every part must name a real sprite: the body's composite frames
 *             draw from them (partBounds pick the part, see SpriteFont.drawSubEntry).
 *   b[33..42] anims of the body sprite (anims[0..9]): [0] stand, [1] walk, [2] face
 *             (portrait), [3..9] actions 1..7. Stand, walk and action anims get the facing
 *             (0..3) added, so each names the first of 4 anims.
 *   b[43]     waypoint count k, then k pairs (x/2, y/2) u8 at b[44..43+2k]: the route of action 1
 *             (waypoint 0, the home point, is the start position)
 *   b[44+2k]  actor id (the LAST byte; /d0 24 gets the companion id written here)
 *
 * Kind 2, HUD strip (the 128 x 13 strip at the top of the screen) and marker:
 *   b[12]     part count P, then P records of 5 bytes:
 *             what u8: 0 picture, 1 clock (hh:mm of money[1]), 2 money (money[0]),
 *                      3 stat (statValues[0][arg]), 4 location name (table 1, 33 + currentLocation);
 *                      redrawn on dirtyFlags bit 0x40000 << what, on partFlags value 4
 *                      (invalidate, end of a cutscene) or when its value changes
 *             x u8, y u8: where it is drawn in the strip (text is left-top anchored)
 *             group u8: group of the HUD sprite drawn first at x,y as its background (255 none)
 *             arg u8: the stat index for what 3, else unused
 *   The HUD's layer 0 is the destination marker: anims 4 (away) and 5 (here) of the sprite in
 *   b[5]. The travel map draws it after freeing every other sprite, so b[5] must be 116 or 118.
 *   The sprites of kinds 2 and 4 need their own pixels (they are not composites).
 *
 * Kind 4, plain figure: the header only; layer 0 plays anim b[6] of sprite b[5].
 *
 * Kind 0, stage scenery (/r0 block 2s; becomes Actor.scenery; header bytes 1-11 unused):
 *   b[12..19] world limits left, top, right, bottom (s16 each) -> GameCanvas.rectangles[0]
 *   b[20]     slot count N, then N slots of 10 bytes:
 *             sprite id u16; anim s8 (-1 = static picture); group u8 (drawn when static);
 *             x s16, y s16; flags u16: 0x01/0x02 mirror x/y, and the bits GameCanvas reads:
 *             0x80 ends the static prefix drawn into the buffer, 0x20/0x40 hidden when not
 *             flipped/flipped, 256/512 hidden for character 1/0. Static slots come first; the
 *             buffer holds the leading static slots, drawActors draws the rest every frame except
 *             the last two, so end the list with two spare slots.
 *   then      collision grid: cell size C u8 (pixels), columns W u8, rows H u8, then W*H cells
 *             u8 row by row from world 0,0: 2 blocks walking, anything else is walkable. W = 0
 *             means no grid. Points outside the grid are walkable.
 *
 * Other data the actors read:
 *   Place records (/r0 2s+1, GameCanvas.placeRecords): [0] menu id (a /d0 6 menu listing the
 *   place's items), [1] radius in pixels (0 = 16), [2] x/2, [3] y/2, [4] type, [5..] item ids
 *   (Actor.itemOffset = 4, so row r is [itemOffset + 1 + r]).
 *   Item records (GameCanvas.itemRecords): [0] text n for message 171 (table 1, 130 + n; 255 =
 *   no message), s16 @1 flags (0x400 no price check, 0x800 opens the outfit screen), s16 @3
 *   price added to the money, then triples (kind, index, delta s8) applied with addValue (the
 *   triples once a day per item: itemUsedToday marks it used).
 *   Shop records of menus 7-9 (shopRecords): key 0-12 adds value to stat statValues[0][key], key 13
 *   to the money, key 14 to statValues[1][target id].
 *   Stat icons for drawItem: sprite 118 group 4 + 13 * table + item (drawn when present).
 *   Anims (sprite flag 0x10000): an entry's value byte is its length in ticks (0 counts as 1),
 *   an anim's first byte is its frame count.
 *   Flip screens: the view is 128 x 128 and moves a whole screen at a time, so world limits
 *   should be whole screens; the player's y is its feet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Everything that moves or is drawn in the world: the stage scenery, the characters, the HUD strip
 * with the destination marker, and plain figures. See the data layout above.
 */
public class Actor {
    /**
     * Kind 3 has no constant: every kind but 0, 2 and 4 is read as a character.
     */
    private static final int STAGE = 0;
    private static final int PLAYER = 1;
    private static final int HUD = 2;
    private static final int FIGURE = 4;

    /** The player character, also the actor the view follows. */
    public static Actor player;
    /** The talkable character the player stands by, or null. */
    public static Actor target;
    /** The HUD actor; its upperLayer is the destination marker. */
    public static Actor marker;
    /** The stage scenery with its slots and collision grid; null between stages. */
    public static Actor scenery;
    /** True while the outfit screen was opened from play rather than from a new game. */
    public static boolean changingOutfit;
    /** True once the name plate of target was raised; cleared when nobody is near. */
    public static boolean namePlateShown;
    /** Index of the place (placeRecords) the player stands at, or -1. */
    public static int currentPlace = -1;
    /** Offset of the item list in a place record: row r is [itemOffset + 1 + r]. */
    public static int itemOffset = 4;
    /** GameCanvas' cursor into the slots of scenery. */
    public static int scanIndex;
    /** Id of the character that stopped to face the player, or -1. */
    public static int pendingTarget = -1;
    /** The player's facing, kept over a cutscene. */
    public static byte[] savedFacing = new byte[1];
    /** Text 130 + itemTextId is spliced into message 171 (set by useItem). */
    public static int itemTextId;

    /** Next actor in GameCanvas' actor list. */
    public Actor next;
    /** Slot of this actor's scheduled layer in GameCanvas' draw list. */
    public byte drawSlot = -1;
    /** Position of each layer. */
    public int[] posX;
    public int[] posY;
    /** Facing of each layer: 0 down, 1 up, 2 left, 3 right. */
    public byte[] facing;
    /** [0] flags: bit 0 talkable, bit 1 follows the player, bit 2 hidden. */
    public byte[] stateFlags = new byte[1];
    /** Layers drawn before and after the draw list, -1 for none. */
    public int lowerLayer = -1;
    public int upperLayer = -1;
    /** Sprite ids: [0] the body, [1..7] the parts its composite frames draw from. */
    public short[] spriteIds;
    /** Palette slot of each sprite in spriteIds. */
    public byte[] paletteIds;
    /** Bounds table (GameCanvas.partBounds) of the body: 0 for body 5, 1 for body 69. */
    public int bodyVariant;
    /** The loaded sprites of spriteIds. */
    public SpriteFont[] parts;
    /** 0 stand, 1 walk the waypoints, 2 use an item, 3 act on a ring-menu choice, up to 7. */
    public int action;
    /** Countdown in ticks; the player stays in its action until it runs out. */
    public int timer;
    /** Scroll step of the name line under a portrait (HUD actor). */
    public int nameScroll;
    /** Where scripts send the actor; 0,0 means nowhere. */
    public int targetX;
    public int targetY;
    /** Route of action 1; [0] is the home point. */
    public int[] waypointX;
    public int[] waypointY;
    /** 1 while walking to targetX,targetY. */
    public int moveState;
    /** Actor id and its findActorGroup group. */
    public int actorId;
    public int actorGroup;
    /** Anims: [0] stand, [1] walk, [2] face, [3..9] actions 1..7. */
    public short[] anims;
    /** HUD parts and their flags (value 4 = redraw). */
    public int partCount;
    public byte[] partFlags;
    /** Stage slots: anim (-1 static) and flags. */
    public int slotCount;
    public byte[] slotAnims;
    public short[] slotFlags;

    private int kind;
    private int speed;
    private int[] layerAnim;
    private int[] layerFrame;
    private int[] layerTick;
    private int orderX;
    private int orderY;
    private int sortedY;
    private int waypoint;
    private byte[] hudParts;
    private int[] hudShown;
    private short[] slotSprite;
    private byte[] slotGroup;
    private short[] slotX;
    private short[] slotY;
    private int cell;
    private int gridW;
    private int gridH;
    private byte[] grid;

    public Actor(byte[] b) {
        kind = b[0];
        if (kind == STAGE) {
            readStage(b);
            return;
        }
        // Characters have two layers, 1 for the shadow; the HUD and figures have one.
        int n = kind == HUD || kind == FIGURE ? 1 : 2;
        posX = new int[n];
        posY = new int[n];
        facing = new byte[n];
        layerAnim = new int[n];
        layerFrame = new int[n];
        layerTick = new int[n];
        int x = GameCanvas.readShort(b, 7);
        int y0 = GameCanvas.readShort(b, 9);
        for (int i = 0; i < n; i++) {
            posX[i] = x;
            posY[i] = y0;
            facing[i] = (byte) (b[11] & 3);
            // An anim of -1 keeps a layer from being drawn or advanced.
            layerAnim[i] = -1;
        }
        // Order and target start equal at the start position, so no move starts on the first
        // update.
        targetX = orderX = x;
        targetY = orderY = y0;
        sortedY = y0;
        speed = b[1] & 0xff;
        stateFlags[0] = b[3];
        action = b[6] & 0xff;
        if (kind == HUD || kind == FIGURE) {
            spriteIds = new short[] { (short) (b[5] & 0xff) };
            paletteIds = new byte[1];
            parts = new SpriteFont[1];
            if (b[4] != 0) {
                paletteIds[0] = (byte) GameCanvas.requestPalette(spriteIds[0], b[4]);
            } else {
                queue(spriteIds[0]);
            }
            if (kind == HUD) {
                // The marker layer stays hidden until showAt.
                marker = this;
                upperLayer = 0;
                partCount = b[12] & 0xff;
                partFlags = new byte[partCount];
                hudShown = new int[partCount];
                hudParts = new byte[partCount * 5];
                System.arraycopy(b, 13, hudParts, 0, hudParts.length);
                invalidate();
            } else {
                layerAnim[0] = action;
            }
            // Both are driven and drawn by their owners, so they stay out of the actor list.
            return;
        }
        spriteIds = new short[8];
        paletteIds = new byte[8];
        parts = new SpriteFont[8];
        spriteIds[0] = (short) (b[5] & 0xff);
        // Any body other than 69 uses bounds table 0.
        bodyVariant = spriteIds[0] == 69 ? 1 : 0;
        queue(spriteIds[0]);
        for (int i = 0; i < 7; i++) {
            // Record 6 is the extra part and record 5 the fixed one (see the layout).
            int part = i == 5 ? 7 : i == 6 ? 6 : i + 1;
            spriteIds[part] = (short) (b[12 + 3 * i] & 0xff);
            paletteIds[part] = (byte) GameCanvas.requestPalette(spriteIds[part], b[13 + 3 * i]);
        }
        anims = new short[10];
        for (int i = 0; i < 10; i++) {
            anims[i] = (short) (b[33 + i] & 0xff);
        }
        int k = b[43] & 0xff;
        waypointX = new int[k + 1];
        waypointY = new int[k + 1];
        waypointX[0] = x;
        waypointY[0] = y0;
        for (int j = 1; j <= k; j++) {
            // Waypoints are stored halved: byte 40 is 80 pixels.
            waypointX[j] = (b[42 + 2 * j] & 0xff) << 1;
            waypointY[j] = (b[43 + 2 * j] & 0xff) << 1;
        }
        actorId = b[b.length - 1] & 0xff;
        if ((b[2] & 0xff) != 255) {
            lowerLayer = 1;
            layerAnim[1] = b[2] & 0xff;
        }
        // Needs anims and facing set first.
        layerAnim[0] = pose(false);
        if (kind == PLAYER) {
            player = this;
        }
        GameCanvas.addActor(this);
        GameCanvas.addToDrawList(this, 0);
    }

    private void readStage(byte[] b) {
        scenery = this;
        target = null;
        scanIndex = 0;
        int[][] r = GameCanvas.rectangles;
        for (int i = 0; i < 4; i++) {
            r[0][i] = GameCanvas.readShort(b, 12 + 2 * i);
        }
        // An empty view rectangle (right not past left, or bottom not past top) means no view yet.
        // With the world at 0,0, view, buffer and scroll target all become 0,0,128,128.
        if (r[1][2] <= r[1][0] || r[1][3] <= r[1][1]) {
            // A game continued without newGame has no view yet: one 128 x 128 screen at the
            // world's top left, buffered as it is.
            for (int i = 1; i < 4; i++) {
                r[i][0] = r[0][0];
                r[i][1] = r[0][1];
                r[i][2] = r[0][0] + 128;
                r[i][3] = r[0][1] + 128;
            }
        }
        slotCount = b[20] & 0xff;
        slotAnims = new byte[slotCount];
        slotFlags = new short[slotCount];
        slotSprite = new short[slotCount];
        slotGroup = new byte[slotCount];
        slotX = new short[slotCount];
        slotY = new short[slotCount];
        layerFrame = new int[slotCount];
        layerTick = new int[slotCount];
        // Slots start after the count byte and take 10 bytes each, so p ends at the grid header:
        // 21 + 10N, e.g. 51 for 3 slots.
        int p = 21;
        for (int j = 0; j < slotCount; j++, p += 10) {
            slotSprite[j] = GameCanvas.readShort(b, p);
            slotAnims[j] = b[p + 2];
            slotGroup[j] = b[p + 3];
            slotX[j] = GameCanvas.readShort(b, p + 4);
            slotY[j] = GameCanvas.readShort(b, p + 6);
            slotFlags[j] = GameCanvas.readShort(b, p + 8);
            queue(slotSprite[j]);
        }
        // The grid is read only when at least its three header bytes follow the slots. A block
        // shorter than W*H cells throws here.
        if (p + 2 < b.length) {
            cell = b[p] & 0xff;
            gridW = b[p + 1] & 0xff;
            gridH = b[p + 2] & 0xff;
            grid = new byte[gridW * gridH];
            System.arraycopy(b, p + 3, grid, 0, grid.length);
        }
    }

    /** Queues a sprite that keeps its own colours, unless it is loaded or queued already. */
    private static void queue(int id) {
        if (GameCanvas.spriteModes[id] != 1 && (GameCanvas.spriteModes[id] & 0xf) != 2) {
            GameCanvas.spriteModes[id] = 2;
        }
    }

    private void refreshParts() {
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                // Sprites can be loaded or freed between frames, so the parts are looked up again
                // each time.
                parts[i] = GameCanvas.sprites[spriteIds[i]];
            }
        }
    }

    /** True when anim can be drawn from s, including every part a composite body draws from. */
    private boolean ready(SpriteFont s, int anim) {
        if (s == null || s.animStarts == null || anim < 0 || anim >= s.animStarts.length) {
            return false;
        }
        // A body without pixels is a composite and needs every part loaded.
        if (s.pixelData == null) {
            for (int i = 1; i < parts.length; i++) {
                if (parts[i] == null) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- per frame ----

    /**
     * Per-frame logic. Characters follow their orders, the player reads the keys, the HUD draws
     * its strip and figures step their animation.
     */
    public void update() {
        refreshParts();
        if (kind == HUD) {
            updateHud();
            return;
        }
        if (kind == FIGURE) {
            advance(0);
            return;
        }
        if (kind == STAGE) {
            for (int j = 0; j < slotCount; j++) {
                if (slotAnims[j] >= 0) {
                    advance(j);
                }
            }
            return;
        }
        // Only the player finishes an action when the timer runs out; other actors just count
        // down. The timer > 0 test keeps it from going below 0.
        if (timer > 0 && --timer == 0 && this == player && action >= 2) {
            finishAction();
        }
        // The bit mask is a long, so only ids 0-63 can be activated. The bit is taken off on the
        // first update that sees it, and the actor loses its hidden flag.
        if (actorId < 64 && (GameCanvas.activatedActors & 1L << actorId) != 0) {
            // An activated actor shows itself.
            GameCanvas.activatedActors &= ~(1L << actorId);
            stateFlags[0] &= ~4;
        }
        if ((stateFlags[0] & 4) != 0) {
            return;
        }
        // Scripts write targetX,targetY and this compares them with the last order seen, so
        // writing the same point again is not a new order; 0,0 clears moveState and stops the
        // move.
        if (targetX != orderX || targetY != orderY) {
            orderX = targetX;
            orderY = targetY;
            moveState = (targetX | targetY) != 0 ? 1 : 0;
        }
        int ox = posX[0];
        int oy = posY[0];
        // Priority: a scripted move first, then the player's keys, then a character facing the
        // player who stopped it, then following, then the route.
        if (moveState != 0) {
            if (walk(targetX, targetY, false)) {
                moveState = 0;
            }
        } else if (this == player) {
            control();
        } else if (pendingTarget == actorId && player != null) {
            face(towards(player.posX[0] - posX[0], player.posY[0] - posY[0]));
        } else if ((stateFlags[0] & 2) != 0 && player != null) {
            // A follower stops within 24 of the player, so it does not walk into it.
            if (distance(posX[0], posY[0], player.posX[0], player.posY[0]) > 24) {
                walk(player.posX[0], player.posY[0], true);
            }
        } else if (action == 1 && waypointX.length > 1) {
            if (walk(waypointX[waypoint], waypointY[waypoint], true)) {
                // After the last waypoint the route wraps to 0, the home point.
                waypoint = (waypoint + 1) % waypointX.length;
            }
        }
        // The walk anim is used only when the position changed this frame; setAnim restarts
        // nothing when the anim stays the same.
        setAnim(0, pose(posX[0] != ox || posY[0] != oy));
        // The shadow layer always sits under the body.
        posX[1] = posX[0];
        posY[1] = posY[0];
        if (lowerLayer >= 0) {
            advance(lowerLayer);
        }
        // The draw list is kept sorted by y; the flag tells resortDrawSlot whether the actor moved
        // down.
        if (posY[0] != sortedY) {
            if (listed(0)) {
                GameCanvas.resortDrawSlot(drawSlot, posY[0] > sortedY);
            }
            sortedY = posY[0];
        }
    }

    /** The anim for the current action and facing. */
    private int pose(boolean walking) {
        int f = facing[0] & 3;
        if (walking) {
            // Facing is added to the first of four anims: anims[1] = 20 facing right (3) gives 23.
            return anims[1] + f;
        }
        if (action >= 1 && action <= 7) {
            // Action 1 uses anims[3], so a route walker at rest shows its action 1 pose.
            return anims[2 + action] + f;
        }
        return anims[0] + f;
    }

    private static int towards(int dx, int dy) {
        // Ties go vertical: dx 3, dy -3 faces up.
        if (abs(dx) > abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 1 : 0;
    }

    /** One step toward x,y; true once there. Blocked steps are not taken when walls count. */
    private boolean walk(int x, int y, boolean walls) {
        int dx = x - posX[0];
        int dy = y - posY[0];
        if (dx == 0 && dy == 0) {
            return true;
        }
        face(towards(dx, dy));
        if (speed == 0) {
            posX[0] = x;
            posY[0] = y;
            return true;
        }
        // The step is clamped so it never overshoots: speed 4 with 3 pixels left moves 3.
        int nx = posX[0] + (dx < 0 ? -min(speed, -dx) : min(speed, dx));
        int ny = posY[0] + (dy < 0 ? -min(speed, -dy) : min(speed, dy));
        // The two axes are tested apart, x first and then y from the x just taken, so a blocked
        // actor still slides along a wall.
        if (!walls || scenery == null || scenery.hitTest(nx, posY[0]) != 2) {
            posX[0] = nx;
        }
        if (!walls || scenery == null || scenery.hitTest(posX[0], ny) != 2) {
            posY[0] = ny;
        }
        // A blocked step never reaches x,y, so this stays false while a wall is in the way.
        return posX[0] == x && posY[0] == y;
    }

    /** The player's own turn: walking by the keys, flipping screens, and the select key. */
    private void control() {
        // Cleared on every player turn, so the flag useItem sets lasts only until the next one.
        changingOutfit = false;
        // No key input during a submenu, a script, a fade or a held action, or without a stage.
        if (GameCanvas.subState != 0 || GameCanvas.activeScript != 0 || GameCanvas.fadeColor != 0 || action != 0
                || scenery == null) {
            return;
        }
        int keys = GameCanvas.keysPressed;
        // Left wins over right and up over down when both are held; diagonals move on both axes.
        int dx = (keys & 0x1010) != 0 ? -speed : (keys & 0x2040) != 0 ? speed : 0;
        int dy = (keys & 0x404) != 0 ? -speed : (keys & 0x900) != 0 ? speed : 0;
        int[] w = GameCanvas.rectangles[0];
        int[] v = GameCanvas.rectangles[1];
        int[] t = GameCanvas.rectangles[3];
        if (dx != 0 || dy != 0) {
            face(dx < 0 ? 2 : dx > 0 ? 3 : dy < 0 ? 1 : 0);
            // Keeps the player 2 pixels inside the world's left, right and bottom edges and 8
            // inside the top. A world 0..256 wide gives x 2..254.
            int nx = max(w[0] + 2, min(w[2] - 2, posX[0] + dx));
            int ny = max(w[1] + 8, min(w[3] - 2, posY[0] + dy));
            if (scenery.hitTest(nx, posY[0]) != 2) {
                posX[0] = nx;
            }
            if (scenery.hitTest(posX[0], ny) != 2) {
                posY[0] = ny;
            }
        }
        // Crossing an edge of the view moves the scroll target one screen on; GameCanvas'
        // animateScroll then jumps the view and puts the player at the entry edge.
        int vw = v[2] - v[0];
        int vh = v[3] - v[1];
        // Flips only when no scroll is under way (the scroll target still equals the view).
        if (t[0] == v[0] && t[1] == v[1]) {
            // Edge margins are 4 at the sides, 24 at the top and 2 at the bottom, as y is the
            // feet. A flip needs the next screen inside the world, and only the first matching
            // edge flips in a frame.
            if (posX[0] < v[0] + 4 && v[0] - vw >= w[0]) {
                shift(t, -vw, 0);
            } else if (posX[0] > v[2] - 4 && v[2] + vw <= w[2]) {
                shift(t, vw, 0);
            } else if (posY[0] < v[1] + 24 && v[1] - vh >= w[1]) {
                shift(t, 0, -vh);
            } else if (posY[0] > v[3] - 2 && v[3] + vh <= w[3]) {
                shift(t, 0, vh);
            }
        }
        // Runs even without keys, so the name plate and current place follow the player as it
        // walks.
        findTarget();
        findPlace();
        if ((keys & 0x4020) != 0) {
            GameCanvas.setInputDelay(2);
            if (target != null) {
                // The character stops and turns; with no branch for it character 13 makes its
                // offer (its face heads the offer dialog) and the others open the ring menu.
                pendingTarget = target.actorId;
                face(towards(target.posX[0] - posX[0], target.posY[0] - posY[0]));
                // A matching branch has already done its work, so nothing else happens here.
                if (GameCanvas.findMatchingBranch(2)) {
                    // A matching branch talks: its dialog, then its effects.
                } else if (target.actorId == 13) {
                    GameCanvas.subState = 6;
                } else {
                    GameCanvas.setMenu(2, 72, 34);
                    GameCanvas.subState = 1;
                    GameCanvas.dirtyFlags = 8;
                }
            } else if (currentPlace >= 0) {
                GameCanvas.setMenu(GameCanvas.placeRecords[currentPlace][0] & 0xff, 69, 40);
                GameCanvas.subState = 2;
                GameCanvas.dirtyFlags = 8;
            }
        }
    }

    private static void shift(int[] r, int dx, int dy) {
        r[0] += dx;
        r[2] += dx;
        r[1] += dy;
        r[3] += dy;
    }

    /** Picks the nearest talkable character within 25 and raises its name plate once. */
    private void findTarget() {
        Actor best = null;
        // Only characters strictly nearer than 25 count.
        int bestDistance = 25;
        for (Actor a = GameCanvas.actorList; a != null; a = a.next) {
            // Flags & 5 == 1: talkable and not hidden. Actors without positions, like the stage,
            // are skipped.
            if (a != this && a.posX != null && (a.stateFlags[0] & 5) == 1) {
                int d = distance(posX[0], posY[0], a.posX[0], a.posY[0]);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = a;
                }
            }
        }
        // The plate is raised again when the nearest character changes or after nobody was near;
        // the HUD timer restarts at 15 and the name scroll at 0.
        if (best != null && (best != target || !namePlateShown)) {
            target = best;
            namePlateShown = true;
            GameCanvas.dirtyFlags |= 0x10000;
            if (GameCanvas.interfaceEntity != null) {
                GameCanvas.interfaceEntity.timer = 15;
                GameCanvas.interfaceEntity.nameScroll = 0;
            }
        } else if (best == null && namePlateShown) {
            target = null;
            namePlateShown = false;
            GameCanvas.dirtyFlags &= ~0x10000;
        }
        // Once the player leaves the stopped character, it goes back to its own business.
        if (pendingTarget >= 0 && (target == null || target.actorId != pendingTarget)) {
            pendingTarget = -1;
        }
    }

    /** Sets currentPlace to the place whose point lies within its radius of the player. */
    private void findPlace() {
        currentPlace = -1;
        byte[][] places = GameCanvas.placeRecords;
        for (int i = 0; places != null && i < places.length; i++) {
            // Records need radius, point and type. The loop does not stop, so the last place in
            // range wins.
            if (places[i].length > 4) {
                int r = places[i][1] & 0xff;
                // A radius of 0 means 16; the point is stored halved, so byte 40 is 80 pixels.
                if (distance(posX[0], posY[0], (places[i][2] & 0xff) << 1, (places[i][3] & 0xff) << 1) < (r == 0 ? 16 : r)) {
                    currentPlace = i;
                }
            }
        }
    }

    /** Ends the player's held action: the item's message, or the ring-menu choice's effects. */
    private void finishAction() {
        if (action == 2 && itemTextId != 255) {
            GameCanvas.showMessage(171);
        } else if (action == 3) {
            int m = GameCanvas.currentMenu - 7;
            byte[] r = m >= 0 && m < 3 ? GameCanvas.shopRecords[m] : null;
            if (r != null) {
                int pos = 0;
                // Skips the first menuHeaders[currentMenu][1] entries; each entry is a pair count
                // and that many key/value pairs. With counts 2 and 1, entry 1 starts at 5 and
                // entry 2 at 8. Bytes are signed, so values above 127 subtract.
                for (int e = 0; e < GameCanvas.menuHeaders[GameCanvas.currentMenu][1]; e++) {
                    pos += r[pos] * 2 + 1;
                }
                int pairs = r[pos++];
                for (int e = 0; e < pairs; e++) {
                    int key = r[pos++];
                    int value = r[pos++];
                    if (key >= 0 && key < 13) {
                        addValue(key, 0, value, false);
                    } else if (key == 13) {
                        addValue(0, 3, value, false);
                    } else if (key == 14 && target != null) {
                        addValue(target.actorId, 1, value, false);
                    }
                }
            }
        }
        // The action ends even when the menu has no shop record.
        action = 0;
    }

    /** The HUD: counts its timer down and redraws the strip parts that changed. */
    private void updateHud() {
        if (timer > 0) {
            timer--;
        }
        Graphics g = GameCanvas.currentGraphics;
        // The timer runs on even when nothing is drawn, during a fade or while hidden.
        if (g == null || GameCanvas.fadeColor != 0 || (stateFlags[0] & 4) != 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Drawing is clipped to the 128 x 13 strip; the caller's clip is restored at the end.
        g.setClip(0, 0, 128, 13);
        boolean all = false;
        for (int p = 0; p < partCount; p++) {
            int what = hudParts[p * 5];
            int x = hudParts[p * 5 + 1] & 0xff;
            int y0 = hudParts[p * 5 + 2] & 0xff;
            int group = hudParts[p * 5 + 3] & 0xff;
            int arg = hudParts[p * 5 + 4] & 0xff;
            int value = what == 1 ? GameCanvas.money[1] : what == 2 ? GameCanvas.money[0]
                    : what == 3 ? GameCanvas.statValues[0][arg] : what == 4 ? GameCanvas.currentLocation : 0;
            // A part is skipped unless a picture before it was drawn, its dirty bit is set, it is
            // marked for redraw, or its value changed. The bits are 0x40000 << what: 0x40000 for a
            // picture up to 0x400000 for the location name, and the stat bit 0x200000 is the one
            // addValue sets.
            if (!all && (GameCanvas.dirtyFlags & 0x40000 << what) == 0 && (partFlags[p] & 4) == 0 && value == hudShown[p]) {
                continue;
            }
            SpriteFont s = parts[0];
            if (group != 255 && s != null && s.subFrameCounts != null && group < s.subFrameCounts.length) {
                s.currentPalette = paletteIds[0];
                s.drawSubFrames(g, group, x, y0, 0, 0, 0);
            }
            GameCanvas.font.currentPalette = 0;
            if (what == 0) {
                // A picture covers the parts after it, so they are drawn again.
                all = true;
            } else if (what == 1) {
                // The clock holds minutes: 1505 shows 01:05, as hours wrap at 24.
                int hour = value / 60 % 24;
                int minute = value % 60;
                GameCanvas.font.drawText(g, (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute, x, y0, 20);
            } else if (what == 4) {
                GameCanvas.font.drawBytes(g, GameCanvas.getBytes(1, 33 + value), x, y0, 20);
            } else {
                GameCanvas.font.drawText(g, String.valueOf(value), x, y0, 20);
            }
            hudShown[p] = value;
            partFlags[p] &= ~4;
        }
        if (GameCanvas.dirtyFlags != -1) {
            // Clears the five HUD bits 0x40000..0x400000 once drawn. A dirtyFlags of -1 is left as
            // it is, so every part keeps redrawing.
            GameCanvas.dirtyFlags &= ~0x7c0000;
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Steps the animation of one layer, or of slot l of the stage. */
    public void advance(int l) {
        SpriteFont s;
        int anim;
        if (kind == STAGE) {
            if (l < 0 || l >= slotCount) {
                return;
            }
            s = GameCanvas.sprites[slotSprite[l]];
            anim = slotAnims[l];
        } else {
            if (l < 0 || l >= layerAnim.length) {
                return;
            }
            refreshParts();
            s = parts[0];
            anim = layerAnim[l];
        }
        if (s == null || s.animStarts == null || anim < 0 || anim >= s.animStarts.length) {
            return;
        }
        // A frame lasts its duration in ticks, 0 counting as 1; frames wrap, and a count of 0
        // counts as 1.
        if (++layerTick[l] >= max(1, s.getFrameDuration(anim, layerFrame[l]))) {
            layerTick[l] = 0;
            layerFrame[l] = (layerFrame[l] + 1) % max(1, s.getAnimFrameCount(anim));
        }
    }

    // ---- drawing ----

    /** Draws one layer (or slot l of the stage) at its position plus dx,dy. */
    public void draw(Graphics g, int l, int dx, int dy) {
        if (kind == STAGE) {
            if (l < 0 || l >= slotCount) {
                return;
            }
            SpriteFont s = GameCanvas.sprites[slotSprite[l]];
            if (s == null) {
                return;
            }
            s.currentPalette = 0;
            int x = slotX[l] + dx;
            int y0 = slotY[l] + dy;
            if (slotAnims[l] >= 0) {
                if (s.animStarts != null && slotAnims[l] < s.animStarts.length) {
                    s.drawAnimFrame(g, slotAnims[l], layerFrame[l], x, y0, slotFlags[l] & 3, 0, 0);
                }
            } else if (s.subFrameCounts != null && (slotGroup[l] & 0xff) < s.subFrameCounts.length) {
                s.drawSubFrames(g, slotGroup[l] & 0xff, x, y0, slotFlags[l] & 3, 0, 0);
            }
            return;
        }
        if (l < 0 || l >= layerAnim.length || (stateFlags[0] & 4) != 0) {
            return;
        }
        refreshParts();
        SpriteFont s = parts[0];
        // Nothing is drawn until the body and, for a composite body, all seven parts are loaded.
        if (!ready(s, layerAnim[l])) {
            return;
        }
        // A composite body draws its frames from the parts of GameCanvas.drawingActor.
        GameCanvas.drawingActor = this;
        s.currentPalette = paletteIds[0];
        s.drawAnimFrame(g, layerAnim[l], layerFrame[l], posX[l] + dx, posY[l] + dy, 0, 0, 0);
    }

    /** Collision code of the stage at x,y: 2 blocks walking. */
    public int hitTest(int x, int y) {
        // With no grid, a cell size of 0, negative coordinates or points past the grid, the point
        // is walkable.
        if (grid == null || cell == 0 || x < 0 || y < 0) {
            return 0;
        }
        // With 8-pixel cells, x 20 is column 2.
        int cx = x / cell;
        int cy = y / cell;
        if (cx >= gridW || cy >= gridH) {
            return 0;
        }
        return grid[cy * gridW + cx];
    }

    /** Left, top, right, bottom of stage slot j in the world. */
    public int[] slotBounds(int j) {
        // Without bounds data the slot is a 1 x 1 box at its position.
        int[] r = new int[] { slotX[j], slotY[j], slotX[j] + 1, slotY[j] + 1 };
        SpriteFont s = GameCanvas.sprites[slotSprite[j]];
        if (s == null || s.groupBounds == null) {
            return r;
        }
        if (slotAnims[j] >= 0) {
            if (s.animStarts != null && slotAnims[j] < s.animStarts.length) {
                s.computeBoundsAnim(r, slotAnims[j], layerFrame[j], slotX[j], slotY[j], slotFlags[j] & 3, 0, 0);
            }
        } else if ((slotGroup[j] & 0xff) < s.groupBounds.length >> 2) {
            s.computeBounds(r, slotGroup[j] & 0xff, slotX[j], slotY[j], slotFlags[j] & 3, 0, 0);
        }
        return r;
    }

    // ---- commands ----

    /** Shows layer l with anim at x,y and puts it in the posY-sorted draw list. */
    public void showAt(int l, int anim, int x, int y) {
        if (l < 0 || l >= layerAnim.length) {
            return;
        }
        setAnim(l, anim);
        posX[l] = x;
        posY[l] = y;
        if (!listed(l)) {
            GameCanvas.addToDrawList(this, l);
        } else if (y != sortedY) {
            GameCanvas.resortDrawSlot(drawSlot, y > sortedY);
        }
        sortedY = y;
    }

    /** Takes layer l out of the draw list and stops drawing it. */
    public void hide(int l) {
        if (l < 0 || l >= layerAnim.length) {
            return;
        }
        if (listed(l)) {
            GameCanvas.removeFromDrawList(drawSlot);
        }
        // An anim of -1 stops both drawing and advancing.
        layerAnim[l] = -1;
    }

    private boolean listed(int l) {
        // drawSlot can be stale, so the slot must still hold this actor, this layer, and be in
        // use.
        return drawSlot >= 0 && GameCanvas.entities[drawSlot] == this && (GameCanvas.slotLayers[drawSlot] & 255) == l
                && (GameCanvas.usedSlots & 1L << drawSlot) != 0;
    }

    /** Sets the anim of layer l, restarting it only when it changes. */
    public void setAnim(int l, int anim) {
        if (l >= 0 && l < layerAnim.length && layerAnim[l] != anim) {
            layerAnim[l] = anim;
            layerFrame[l] = 0;
            layerTick[l] = 0;
        }
    }

    /** Turns the actor: 0 down, 1 up, 2 left, 3 right. The next update picks the matching anim. */
    public void face(int dir) {
        facing[0] = (byte) (dir & 3);
    }

    /** Starts an action (see the action field); action 1 starts the route from its home. */
    public void setAction(int a) {
        action = a;
        // Restarting at waypoint 0 sends a route walker home first.
        waypoint = 0;
        if (anims != null) {
            setAnim(0, pose(false));
        }
    }

    /** Puts the actor at x,y at once; the player also takes the view to the screen holding it. */
    public void moveTo(int x, int y) {
        for (int i = 0; i < posX.length; i++) {
            posX[i] = x;
            posY[i] = y;
        }
        // Setting target and order to the new point cancels a move without update seeing a new
        // order.
        targetX = orderX = x;
        targetY = orderY = y;
        moveState = 0;
        if (this == player && GameCanvas.rectangles[1][2] > GameCanvas.rectangles[1][0]
                && GameCanvas.rectangles[1][3] > GameCanvas.rectangles[1][1]) {
            int[] w = GameCanvas.rectangles[0];
            int[] v = GameCanvas.rectangles[1];
            int vw = v[2] - v[0];
            int vh = v[3] - v[1];
            // Snaps the view to whole screens counted from the world's left edge and keeps it
            // inside the world. With a world 0..512, a 128 view and x = 300, this gives 256; a
            // point left of the world gives the left edge.
            int left = max(w[0], min(w[2] - vw, w[0] + (max(0, x - w[0]) / vw) * vw));
            int top = max(w[1], min(w[3] - vh, w[1] + (max(0, y - w[1]) / vh) * vh));
            shift(v, left - v[0], top - v[1]);
            // The scroll target is set to the view too, so control sees no scroll under way.
            System.arraycopy(v, 0, GameCanvas.rectangles[3], 0, 4);
            GameCanvas.refreshPending = true;
        }
    }

    /** The player uses item item of the place: pays, gets its effects once a day, maybe dresses. */
    public void useItem(int item) {
        byte[] r = GameCanvas.itemRecords[item];
        // The price is always added, even once the effects are used up today; it is signed, so a
        // negative price takes money.
        addValue(0, 3, GameCanvas.readShort(r, 3), false);
        itemTextId = r[0] & 0xff;
        byte[] used = GameCanvas.itemUsedToday[GameCanvas.currentLocation];
        // Without a row for the location the effects apply on every use and nothing is marked.
        if (used == null || item >= used.length || used[item] == 0) {
            // Each triple is kind (the table), index and a signed delta; a partial triple at the
            // end is ignored.
            for (int p = 5; p + 2 < r.length; p += 3) {
                addValue(r[p + 1] & 0xff, r[p], r[p + 2], false);
            }
            if (used != null && item < used.length) {
                used[item] = 1;
            }
        }
        if ((GameCanvas.readShort(r, 1) & 0x800) != 0) {
            changingOutfit = true;
            GameCanvas.state = 7;
            GameCanvas.stateStep = 0;
        }
    }

    /** Marks every HUD part for drawing again. */
    public void invalidate() {
        for (int p = 0; p < partCount; p++) {
            partFlags[p] |= 4;
        }
    }

    // ---- statics ----

    /**
     * Adds delta to a game value: table 3 to money[index] ([0] money, [1] the minute clock), tables
     * 0-2 to statValues[table][index], kept within 0..100. quiet leaves the HUD's stat bit alone.
     */
    public static void addValue(int index, int table, int delta, boolean quiet) {
        if (table == 3) {
            // Money and the clock are not clamped.
            GameCanvas.money[index] += delta;
            return;
        }
        byte[] values = GameCanvas.statValues[table];
        // Stats stay within 0..100: 95 + 10 gives 100.
        values[index] = (byte) max(0, min(100, values[index] + delta));
        if (!quiet) {
            GameCanvas.dirtyFlags |= 0x200000;
        }
    }

    /** True when the left, top, right, bottom rectangles a and b overlap. */
    public static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Distance between two points: the longer side plus half the shorter. */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = abs(x1 - x2);
        int dy = abs(y1 - y2);
        // A cheap distance estimate: dx 10, dy 4 gives 12.
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }

    /** Draws the face anim of character id when it is on the stage and in portrait groups 1-5. */
    public static void drawFace(int id, int x, int y, int offset) {
        Actor a = id >= 0 && id < GameCanvas.objects.length ? GameCanvas.objects[id] : null;
        if (a == null || a.anims == null || a.actorGroup < 1 || a.actorGroup > 5) {
            return;
        }
        a.refreshParts();
        if (a.ready(a.parts[0], a.anims[2])) {
            GameCanvas.drawingActor = a;
            // The portrait always shows frame 0.
            a.parts[0].drawAnimFrame(GameCanvas.currentGraphics, a.anims[2], 0, x - offset, y, 0, 0, 0);
        }
    }

    /**
     * Draws entry item of statValues[table]: its icon (sprite 118 group 4 + 13 * table + item), a
     * bar of value out of limit (100 when not positive) and, for style 1, the number in palette.
     */
    public static void drawItem(int item, int table, int palette, int x, int y, int value, int limit, int style) {
        Graphics g = GameCanvas.currentGraphics;
        SpriteFont icons = GameCanvas.sprites[118];
        int group = 4 + 13 * table + item;
        if (icons != null && icons.subFrameCounts != null && group < icons.subFrameCounts.length) {
            icons.drawSubFrames(g, group, x, y, 0, 0, 0);
        }
        drawBar(g, x + 12, y, value, limit);
        if (style != 0) {
            GameCanvas.font.currentPalette = palette;
            GameCanvas.font.drawText(g, String.valueOf(value), x + 58, y - 4, 20);
        }
    }

    /** Draws how character item stands with the player (statValues[1]) as a bar, plus the number for style 1. */
    public static void drawValue(int item, int x, int y, int style) {
        Graphics g = GameCanvas.currentGraphics;
        int value = GameCanvas.statValues[1][item];
        drawBar(g, x, y, value, 100);
        if (style != 0) {
            GameCanvas.font.currentPalette = 0;
            GameCanvas.font.drawText(g, String.valueOf(value), x + 46, y - 4, 20);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int value, int limit) {
        // A non-positive limit becomes 100, so the bar never divides by zero.
        if (limit <= 0) {
            limit = 100;
        }
        g.setColor(0x402010);
        g.drawRect(x, y - 2, 41, 4);
        g.setColor(0xe05030);
        // The fill is 40 pixels at the limit: value 50 of 100 fills 20 inside a 42 x 5 outline.
        g.fillRect(x + 1, y - 1, 40 * max(0, min(limit, value)) / limit, 3);
    }

    private static int abs(int v) {
        return v < 0 ? -v : v;
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }
}
