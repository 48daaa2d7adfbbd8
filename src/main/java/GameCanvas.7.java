import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

  public static Graphics g;
  public static boolean running;
  public static int legth;
  public static int keyState;
  public static long startTime;
  public static long lastFrameTime;
  public static Sprite[] sprites = new Sprite[267];
  public static Entity[] entities = new Entity[64];
  public static byte[] entityFlags = new byte[64];
  public static long pauseTime;
  public static int frameCount;
  public static int cursorX;
  public static int cursorY;
  public static Entity currentEntity = null;
  public static int mode = 1;
  public static int subState;
  public static int repaintFlags;
  public static int pendingMode = -1;
  public static int textScroll;
  public static int textNextLine;
  public static int progress;
  public static int textId;
  public static int textHeader;
  public static int messageId;
  public static Sprite font;
  public static byte[] levelData;
  // per sprite: section index, resource block index
  public static byte[] spriteSources;
  public static byte[] spriteRefA = new byte[267];
  public static short[] spriteSectionBase = new short[267];
  // requested palettes: sprite id, palette key
  public static byte[][] paletteRequests = new byte[100][2];
  public static int paletteRequestCount;
  public static Entity activeEntity;
  public static int coinBonus2;
  public static int cal;
  public static int creditBonus;
  public static int coinBonus;
  public static int goldNow;
  // per map region: location id, x, y
  public static byte[] menuData;
  public static byte[] musicBuffer;
  public static int markedLocation;
  public static Entity splashCountdown;
  public static byte[][] inventory = new byte[3][];
  public static int[] wallet = new int[2];
  public static int itemOffset = 0;
  public static byte[][] menuItems;
  // per menu: item count, cursor, -, flags
  public static byte[][] menuStates;
  public static int currentMenu;
  public static int menuOffset;
  public static int page;
  // left, top, right, bottom
  public static int[] clipBounds = new int[4];
  public static Entity effect;
  public static int stateTimer;
  public static int stateCounter;
  public static int stateValue;
  public static int tab;
  public static int dialogResult;
  public static int textMode = 0;
  public static int loadedCount;
  public static int soundIndex = 0;
  public static byte[] visitPenalties = {0, 0};
  private static boolean forceMenuAction = false;
  public static int returnMode = 0;
  public static Image spriteBackup = null;
  public static int savedRepaintFlags;
  public static int pageCount = 0;
  public static boolean[] loadedSections = new boolean[4];
  public static int keysPressed;
  public static byte[][] resourceBlocks;
  public static boolean soundOn;
  public static int travelCost;

  /**
   * Staged loader. Each call does one step of keyState 0 to 4 and then updates the loading bar.
   */
  private static void _init() {
    if (keyState == 0) {
      shine_stop();
      showLoading(true);
      g.setColor(0);
      g.fillRect(0, 0, 128, 140);
      font.drawString(g, getText(0, 100), 64, 115, 17);
      keyState++;
    } else if (keyState == 1) {
      Entity.aliveFlags = false;
      unloadLevel();
      keyState++;
    } else if (keyState == 2) {
      setColor("/d0", true);

      menuData = resourceBlocks[18];
      musicBuffer = resourceBlocks[19];
      splashCountdown = new Entity(resourceBlocks[25]);

      cache_num();
      keyState++;
    } else if (keyState == 3) {
      // goldNow gets one bit per region holding a location that is newly set in creditBonus.
      // Example: coinBonus 0b011, creditBonus 0b111 and musicBuffer[2] == 1 set bit 1.
      goldNow = 0;
      if (coinBonus != creditBonus) {
        for (int location = 0; location < 13; location++)
          if ((coinBonus & 1 << location) == 0 && (creditBonus & 1 << location) != 0)
            goldNow |= 1 << musicBuffer[location];
        legth = 10;
      }
      // Copying the flags makes each newly unlocked location count only once.
      coinBonus = creditBonus;
      // cal keeps the departure location, and coinBonus2 then follows the selection.
      cal = coinBonus2;
      keyState++;
    }
    // This is a plain if, so step 3 flows into step 4 in the same call.
    if (keyState == 4) {
      spriteRefA[118] = 2;
      spriteSectionBase[118] = 1;
      loadSprite(118);
      spriteRefA[116] = 2;
      spriteSectionBase[116] = 1;
      loadSprite(116);
      try {
        spriteBackup = Image.createImage("/c2");
      } catch (Exception ex) {
      }
      keyState = 0;
      mode = 11;
      clipRect(0, 0, 128, 140);
    }
    paint_loading(keyState, 4);
  }

  /**
   * Stores edges, not a size: the third and fourth arguments are right and bottom, and updateMap
   * subtracts left and top from them.
   */
  private static void clipRect(int x, int y, int h, int v) {
    clipBounds[0] = x;
    clipBounds[1] = y;
    clipBounds[2] = h;
    clipBounds[3] = v;
  }

  private static void updateMap() {
    int leave = 0;
    // musicBuffer maps each of the 13 locations to one of 3 regions.
    int region = musicBuffer[coinBonus2];
    if (repaintFlags == 8) {
      g.setClip(0, 0, 128, 140);
      g.drawImage(spriteBackup, 64, 64, 3);
    }
    if (markedLocation > -1) {
      int markX = menuData[3 * musicBuffer[markedLocation] + 1] & 0xff;
      int markY = menuData[3 * musicBuffer[markedLocation] + 2] & 0xff;
      // A marker outside the selected region gets animation 4 and a 36-pixel clip; inside it,
      // animation 5 and a 52-pixel clip.
      if (region != musicBuffer[markedLocation]) {
        Entity.marker.setAnimation(Entity.marker.animation, 4, -1, -10);
        g.setClip(markX - 12, markY - 40, 26, 36);
      } else {
        Entity.marker.setAnimation(Entity.marker.animation, 5, -1, -14);
        g.setClip(markX - 12, markY - 40, 26, 52);
      }
      // Redrawing the backdrop inside the clip erases the marker's previous frame.
      g.drawImage(spriteBackup, 64, 64, 3);
      Entity.marker.update(Entity.marker.animation);
      Entity.marker.draw(g, Entity.marker.animation, markX, markY - 5);
    }
    g.setClip(clipBounds[0], clipBounds[1], clipBounds[2] - clipBounds[0], clipBounds[3] - clipBounds[1]);
    g.drawImage(spriteBackup, 64, 64, 3);
    for (int r = 0; r < 3; r++) {
      if ((creditBonus & 1 << menuData[3 * r]) != 0) {
        int x = menuData[3 * r + 1] & 0xff;
        int y = menuData[3 * r + 2] & 0xff;
        g.setClip(x - 15, y - 15, 30, 30);
        if (r == region) {
          splashCountdown.setFrame(0, 0);
          splashCountdown.advance();
          splashCountdown.drawAt(g, 0, menuData[3 * r + 1] & 0xff, menuData[3 * r + 2] & 0xff);
          // Adds the animated region's area to clipBounds, so the next frame restores only that
          // rectangle.
          sprites[118].addBounds(clipBounds, 3, 0, 0, 0, -(menuData[3 * r + 1] & 0xff), -(menuData[3 * r + 2] & 0xff));
        } else {
          sprites[118].draw(g, 0, menuData[3 * r + 1] & 0xff, menuData[3 * r + 2] & 0xff, 0, 0, 0);
        }
      }
    }
    // travelTable is 3 by 3, indexed by departure region and then destination. Going from region 1
    // to region 2 reads index 5.
    travelCost = travelTable[musicBuffer[cal] * 3 + region];
    g.setClip(0, 127, 128, 13);
    g.setColor(0);
    g.fillRect(0, 127, 128, 13);
    font.color = 1;
    int nameOffset = 0;
    if (region == 2) {
      nameOffset = 1;
    }
    font.drawString(g, getText(1, 33 + menuData[3 * region] + nameOffset), 64, 130, 17);
    setSoftKeys(4, 7, 0);
    // Forces bits 2 and 4 only for drawSoftKeys, then restores the flags.
    savedRepaintFlags = repaintFlags;
    repaintFlags |= 6;
    drawSoftKeys();
    repaintFlags = savedRepaintFlags;
    g.setClip(0, 0, 128, 140);
    if (subState == 0) {
      if ((keysPressed & 0x1010) != 0 || (keysPressed & 0x404) != 0) {
        playSound(2);
        do {
          // Adding 3 keeps the index non-negative, wrapping 0 to 2. The loop ends only on a region
          // whose location bit is set in creditBonus.
          region = (region + 3 - 1) % 3;
        } while ((creditBonus & 1 << menuData[3 * region]) == 0);
      }
      if ((keysPressed & 0x2040) != 0 || (keysPressed & 0x900) != 0) {
        playSound(2);
        do {
          region = (region + 1) % 3;
        } while ((creditBonus & 1 << menuData[3 * region]) == 0);
      }
      coinBonus2 = menuData[3 * region];
      if ((keysPressed & 0x14020) != 0) {
        playSound(2);
        // list the unlocked locations of the chosen region
        int count = 0;
        for (int location = 0; location < 13; location++) {
          if (musicBuffer[location] == region && (creditBonus & 1 << location) != 0) {
            // Items store text id 33 + location, and leaving subtracts 33 again, so location 5
            // becomes item 38.
            menuItems[1][count++] = (byte) (33 + location);
          }
        }
        menuStates[1][0] = (byte) count;
        menuStates[1][3] = -1;
        menuStates[1][1] = 0;
        openMenu(1, 46, 85);
        subState = 1;
        repaintFlags = 8;
      }
      if ((keysPressed & 0x8000) != 0 && confirmMenu(true)) {
        // Leaving from this sub-state sets the destination to cal.
        leave = 1;
      }
    } else if (subState == 1) {
      if (legth > 0) {
        repaintFlags = 8;
      }
      drawMenuList(g);
      handleMenuInput(1);
      if ((keysPressed & 0x14020) != 0 && confirmMenu(false)) {
        playSound(6);
        // The move happens once legth reaches 1.
        legth = 6;
        playMusic(8);
      }
      if ((keysPressed & 0x8000) != 0) {
        playSound(2);
        subState = 0;
        clipRect(0, 0, 128, 140);
        playMusic(7);
      }
      if (legth == 1) {
        leave = 1;
      }
    } else if (subState == 2) {
      if (legth == 1) {
        playSound(2);
        subState = 0;
        clipRect(0, 0, 128, 140);
      }
      setSoftKeys(0, 0, 0);
      drawSoftKeys();
      sprites[116].draw(g, 23, 64, 70, 0, 0, 0);
      font.color = 0;
      font.drawText(g, getText(1, messageId), 0, 64, 85, 120, 28, 3);
      font.color = 1;
    }
    if (leave != 0) {
      // State 6 frees sprite 118 completely at the next reloadSprites.
      spriteRefA[118] = 6;
      spriteBackup = null;
      splashCountdown = null;
      legth = 0;
      keyState = 0;
      if (subState == 1) {
        coinBonus2 = (menuItems[1][menuStates[1][1]] & 0xff) - 33;
      } else {
        coinBonus2 = cal;
      }
      if (markedLocation == coinBonus2) {
        markedLocation = -1;
      }
      subState = 0;
      Entity.travel(1, 3, travelCost, false);
      mode = 8;
      // One-time charges: 200 on reaching location 0 with progress 9 or more, and 50 for location
      // 1 with progress 17 or more. visitPenalties blocks repeats.
      if (coinBonus2 == 0 && progress >= 9) {
        if (visitPenalties[0] == 0) {
          wallet[0] -= 200;
          visitPenalties[0] = 1;
          return;
        }
      } else if (coinBonus2 == 1 && progress >= 17 && visitPenalties[1] == 0) {
        wallet[0] -= 50;
        visitPenalties[1] = 1;
      }
    }
  }

  private static void updateStatus() {
    openMenu(12, 64, 105);
    if (keyState == 0) {
      openMenu(12, 64, 105);
      repaintFlags = 524294;
      effect.reset();
      setSoftKeys(4, 0, 0);
      drawSoftKeys();
      tab = 0;
      page = 0;
      textScroll = 0;
      keyState++;
      repaintFlags = -1;
      shine_stop();
    }
    g.setClip(0, 13, 128, 140);
    // -1 requests a full redraw, 65536 a page change, and bit 8 a content redraw.
    if (repaintFlags == -1) {
      sprites[117].draw(g, 17, 64, 77, 0, 0, 0);
    }
    g.setClip(0, 0, 128, 140);
    if (repaintFlags == -1) {
      sprites[117].draw(g, 31, 19 + tab * 26, 27, 0, 0, 0);
      sprites[117].draw(g, 18 + tab, 19 + tab * 26, 27, 0, 0, 0);
      font.color = 1;
      font.drawString(g, getText(1, 119 + tab), 12, 42, 20);
    }
    drawTabArrows(12, 116, 33);
    if (tab != 2 && tab != 3) {
      if (tab == 0) {
        drawPageArrows(64, 53, 132);
      }
    } else {
      drawPageArrows(34, 53, 132);
    }
    if (repaintFlags == -1 || repaintFlags == 65536 || (repaintFlags & 8) != 0) {
      g.setColor(3635849);
      g.fillRect(8, 49, 110, 89);
      if (tab == 1) {
        textMode = 1;
        if (textId >= 0) {
          drawHeader(textHeader, 66, 60, 10);
          font.color = 0;
          // drawText returns the line where it stopped, or -1 at the end; paging forward resumes
          // from there.
          textNextLine = font.drawText(g, getText(2, textId), textScroll, 12, 65, 103, 55, 20);
        }
        textMode = 0;
        if (textScroll != 0 || textNextLine != -1) {
          drawPageArrows(34, 53, 132);
        }
        setSoftKeys(4, 0, 0);
        drawSoftKeys();
      } else if (tab == 2) {
        setSoftKeys(4, 0, 0);
        drawSoftKeys();
        pageCount = 3;
        activeEntity = Entity.current;
        Entity.current.parts[0].draw(g, 0, 27, 94, 0, 0, 0);
        pageCount = 3;
        for (int row = 0; row < 5; row++) {
          int item;
          // Three pages give 15 rows, but only items 0 to 12 exist.
          if ((item = page * 5 + row) <= 12) {
            Entity.drawItem(item, 0, 0, 36, 51 + row * 16, inventory[0][item], -1, 0);
          }
        }
      } else if (tab == 3) {
        setSoftKeys(4, 0, 0);
        drawSoftKeys();
        pageCount = 6;
        activeEntity = Entity.current;
        Entity.current.parts[0].draw(g, 0, 27, 94, 0, 0, 0);
        for (int row = 0; row < 5; row++) {
          int item;
          // Rows map to items 2 and up. With itemOffset 0, 27 stays 27, 28 becomes 29, 29 becomes
          // 32, and anything above 29 is skipped.
          if ((item = page * 5 + row + 2) > 26 && item <= 28) {
            item += itemOffset + (item - 26 - 1);
          } else if (item == 29) {
            item = 32;
          } else if (item > 29) {
            continue;
          }
          font.color = 0;
          font.drawString(g, getText(1, 130 + item), 46, 54 + row * 16, 20);
          Entity.drawValue(item, 81, 61 + row * 16, 0);
        }
      } else if (tab == 0) {
        menuOffset = 75;
        drawMenu(g, 17, 9, 1, 117, 0, false, 1);
        setSoftKeys(4, 7, 0);
        drawSoftKeys();
      }
      repaintFlags = 0;
    }
    if (tab != 0) {
      if ((keysPressed & 0x404) != 0) {
        playSound(2);
        page--;
        if (page < 0) {
          page = pageCount - 1;
        }
        textScroll = 0;
        repaintFlags = 65536;
      }
      if ((keysPressed & 0x900) != 0) {
        playSound(2);
        page++;
        if (page >= pageCount) {
          page = 0;
        }
        // Scroll only moves forward.
        if (textNextLine > textScroll) {
          textScroll = textNextLine;
        }
        repaintFlags = 65536;
      }
    } else {
      handleMenuInput(1);
      if ((keysPressed & 0x14020) != 0) {
        playSound(6);
        legth = 6;
        if (mode == 6) {
          playMusic(0);
        }
      }
      if (legth == 1 || forceMenuAction) {
        forceMenuAction = false;
        switch (menuItems[currentMenu][menuStates[currentMenu][1]] & 0xff) {
          case 123:
            soundOn = !soundOn;
            repaintFlags |= 8;
            if (soundOn) {
              playMusic(8);
            }
            break;
          case 124:
            repaintFlags = -1;
            effect.reset();
            showDialog(221, 1, 12);
            break;
          case 125:
            repaintFlags = -1;
            effect.reset();
            showDialog(222, 1, 12);
            break;
          case 234:
            keyState = 0;
            returnMode = mode;
            mode = 38;
            break;
          default:
            break;
        }
      }
    }
    if ((keysPressed & 0x1010) != 0) {
      playSound(2);
      tab--;
      page = 0;
      if (tab < 0) {
        tab = 3;
      }
      repaintFlags = -1;
    }
    if ((keysPressed & 0x2040) != 0) {
      playSound(2);
      tab++;
      page = 0;
      if (tab > 3) {
        tab = 0;
      }
      repaintFlags = -1;
    }
    if ((keysPressed & 0x8000) != 0) {
      playSound(2);
      repaintFlags |= 0x780000;
      g.setColor(0);
      g.fillRect(0, 0, 128, 140);
      mode = 10;
      textScroll = 0;
    }
    // Checked every frame while the cursor sits on item 125 or 124. dialogResult is cleared, so
    // each answer acts once.
    if ((menuItems[currentMenu][menuStates[currentMenu][1]] & 0xff) == 125) {
      if (dialogResult == 2) {
        setState(0, 0, 0);
      } else if (dialogResult == 1) {
        setState(12, 0, 0);
        repaintFlags = -1;
      }
      dialogResult = 0;
      return;
    }
    if ((menuItems[currentMenu][menuStates[currentMenu][1]] & 0xff) == 124) {
      if (dialogResult == 2) {
        if (progress > 8) {
          menuStates[0][3] |= 1;
          menuStates[0][1] = 0;
          menuStates[11][3] = 3;
        }
        setState(6, 0, 0);
        playSound(0);
        if ((menuStates[currentMenu][3] & 1) != 0) {
          menuStates[currentMenu][1] = 0;
        }
      } else if (dialogResult == 1) {
        setState(12, 0, 0);
        repaintFlags = -1;
      }
      dialogResult = 0;
    }
  }

  /** Registers a palette for a sprite and returns its slot. */
  public static int requestPalette(int spriteId, int paletteKey) {
    // Counts this sprite's earlier requests that use other keys; slot - 1 is the zero-based
    // palette index. Example: with keys 3 and 7 already stored, key 7 stops at slot 2 and returns
    // 1, while key 9 ends at slot 3, is appended and returns 2.
    int slot = 1;
    int n;
    for (n = 0; n < paletteRequestCount; n++) {
      if ((paletteRequests[n][0] & 0xff) == spriteId) {
        // Only the low 7 bits of the key count.
        if (paletteRequests[n][1] == (paletteKey & 0x7f)) {
          break;
        }
        slot++;
      }
    }
    if (n == paletteRequestCount) {
      // Only a new key raises the sprite's palette count, which loadSection copies into
      // Sprite.paletteCount.
      spriteSectionBase[spriteId] = (short) slot;
      paletteRequests[paletteRequestCount][0] = (byte) spriteId;
      paletteRequests[paletteRequestCount++][1] = (byte) (paletteKey & 0x7f);
    }
    // As a byte this is 0x82: low nibble 2 queues the sprite for loading, and bit 0x80 asks for
    // recolouring.
    spriteRefA[spriteId] = -126;
    return slot - 1;
  }

  private static void loadSection(int section) {
    if (loadedSections[section]) {
      for (int id = 0; id < 267; id++) {
        // Low nibble 2 means queued. spriteSources holds two bytes per sprite, so sprite 118 reads
        // its section from byte 236 and its resource block from byte 237.
        if ((spriteRefA[id] & 0xf) == 2 && spriteSources[id << 1] == section) {
          loadResource("/s" + section, true, spriteSources[(id << 1) + 1]);
          if (sprites[id] == null) {
            sprites[id] = new Sprite();
            int variant = 0;
            if ((spriteRefA[id] & 0x40) != 0) {
              variant = 1;
            }
            sprites[id].load(resourceBlocks[spriteSources[(id << 1) + 1]], 0, variant);
          }
          // Sprites 116 and 117 are never recoloured, even when flagged.
          if (id != 117 && id != 116 && (spriteRefA[id] & 0xf) == 2 && sprites[id].frameData != null && (spriteRefA[id] & 0x80) != 0) {
            sprites[id].paletteCount = spriteSectionBase[id];
            int slot = 0;
            for (int n = 0; n < paletteRequestCount; n++) {
              if ((paletteRequests[n][0] & 0xff) == id) {
                // The key's low nibble picks a palette of sprite 3 and bits 4 to 6 pick one of
                // sprite 4, so key 0x25 gives 5 and 2. Sprites 3 and 4 must already hold palettes.
                int first = paletteRequests[n][1] & 0xf;
                int second = (paletteRequests[n][1] & 0x70) >> 4;
                // Slot 0 is patched in place. Each further slot starts as a copy of palette 0, so
                // only entries 3 to 5 and 10 to 15 differ from the base colours.
                if (slot != 0 && sprites[id].palettes[slot] == null) {
                  sprites[id].palettes[slot] = new int[sprites[id].palettes[0].length];
                  System.arraycopy(sprites[id].palettes[0], 0, sprites[id].palettes[slot], 0, sprites[id].palettes[slot].length);
                }
                // colours are taken from the palettes of sprites 3 and 4
                System.arraycopy(sprites[3].palettes[first], 0, sprites[id].palettes[slot], 3, 3);
                System.arraycopy(sprites[4].palettes[second], 0, sprites[id].palettes[slot], 10, 6);
                slot++;
              }
              // Stops once paletteCount slots are filled.
              if (slot == sprites[id].paletteCount) {
                break;
              }
            }
          }
          // State 1 marks the sprite as loaded, so later passes skip it.
          spriteRefA[id] = 1;
        }
      }
      cache_num();
    }
  }

  /**
   * Frees sprites in states 6 and 7, loads every queued sprite section by section, then clears the
   * palette requests.
   */
  private static void reloadSprites() {
    boolean[] sectionsUsed = new boolean[4];
    for (int id = 0; id < 267; id++) {
      if (spriteRefA[id] >= 6 && spriteRefA[id] <= 7) {
        if (sprites[id] != null) {
          sprites[id].images = null;
          // State 7 drops only the images. State 6 also drops the tables and the Sprite itself,
          // and resets its palette count.
          if (spriteRefA[id] == 6) {
            sprites[id].frameData = null;
            sprites[id].moduleX = null;
            sprites[id].moduleY = null;
            sprites[id].moduleW = null;
            sprites[id].moduleH = null;
            sprites[id].frameModules = null;
            sprites[id].animFrames = null;
            sprites[id].palettes = null;
            sprites[id].frameOffsets = null;
            sprites[id].animOffsets = null;
            sprites[id].paletteImages = null;
            sprites[id].imageData = null;
            sprites[id].frameCounts = null;
            sprites[id] = null;
            spriteSectionBase[id] = 0;
          }
        }
        spriteRefA[id] = 0;
      }
      if ((spriteRefA[id] & 0xf) == 2) {
        // Sections are gathered first so each one is loaded in a single pass. Section numbers must
        // be 0 to 3.
        sectionsUsed[spriteSources[id << 1]] = true;
      }
    }
    // Runs before any load, so the released memory is available to the new sprites.
    freeMemory();
    for (int section = 0; section < 4; section++) {
      if (sectionsUsed[section]) {
        for (int id = 0; id < 267; id++) {
          if ((spriteRefA[id] & 0xf) == 2 && spriteSources[id << 1] == section) {
            loadResource("/s" + section, true, spriteSources[(id << 1) + 1]);
            if (sprites[id] == null) {
              sprites[id] = new Sprite();
              int variant = 0;
              if ((spriteRefA[id] & 0x40) != 0) {
                variant = 1;
              }
              sprites[id].load(resourceBlocks[spriteSources[(id << 1) + 1]], 0, variant);
            }
            if (id != 117 && id != 116 && (spriteRefA[id] & 0xf) == 2 && sprites[id].frameData != null && (spriteRefA[id] & 0x80) != 0) {
              sprites[id].paletteCount = spriteSectionBase[id];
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
            spriteRefA[id] = 1;
          }
        }
        cache_num();
      }
    }
    // Requests are consumed here. spriteSectionBase keeps the counts already stored.
    paletteRequestCount = 0;
  }
}
