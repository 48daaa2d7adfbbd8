import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static. screenId picks the screen, and each screen treats keyState2 0 as its setup
 * step and later uses it as a step counter. Drawing assumes a 128 by 140 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
  public static boolean isRendering;
  public static Graphics screenGraphics;
  public static Image offscreenImage;
  public static Graphics bufferGraphics;
  public static boolean running;
  public static int actionTimer;
  public static int keyState2;
  public static long lastFrameTime;
  public static long startTime;
  /**
   * spriteArray, spriteHeaders and animationTimers share one index. Sprite 1 is the text font.
   */
  public static SpriteFont[] spriteArray = new SpriteFont[267];
  public static Actor[] actors = new Actor[64];
  public static int offsetX;
  public static int offsetY;
  public static byte[][] data = new byte[2][];
  public static int screenId = 1;
  public static int previousScreen;
  /**
   * -1 forces a full redraw, bit 0 marks a dirty region and 0x10000 requests a text redraw.
   */
  public static int flags;
  public static int pendingScreen = -1;
  public static int cursorIndex;
  public static int lastIndex;
  public static int level;
  public static int frameCounter;
  public static int tickCount;
  public static int scrollOffset;
  public static int targetOffset;
  public static int cursorX;
  public static int cursorY;
  public static byte[][] gameByteBuffer;
  public static int eventCounter;
  public static int eventStep;
  public static byte[][][] quests;
  public static int eventSection;
  public static int eventTimer;
  public static int soundIndex;
  public static int soundVolume;
  public static SpriteFont textRenderer;
  public static byte[] biExtraData;
  public static byte[] backlightAtlasBytes;
  public static byte[] spriteHeaders = new byte[267];
  public static short[] animationTimers = new short[267];
  public static int spriteCount;
  public static int countdown;
  public static byte[] unlockFlags = new byte[2];
  public static int eventIndex;
  public static int loadIndex;
  public static byte[] backgroundActor;
  public static byte[] treeData;
  public static int[][] viewRect = new int[4][4];
  public static byte[][] buffers = new byte[3][];
  public static int[] coins2 = new int[2];
  public static int bonusOffset = 0;
  public static byte[] auxBufferA;
  public static byte[] blobArrays;
  public static byte[] heroData;
  public static byte[][] tidesfitArray = new byte[3][];
  public static byte[][] acidData = new byte[3][];
  public static byte[][] menuData;
  public static byte[][] headerData;
  public static byte[] mainEntry;
  public static int cardIndexX;
  public static byte dealerIndex;
  public static int[][] dirtyRects = new int[20][4];
  public static int[][] clipRects = new int[20][4];
  public static int dirtyCount;
  public static byte[][] dy = new byte[2][];
  public static int nameLength;
  public static int fontIndex;
  public static int clipCounter;
  public static int cursorBlink;
  public static int actionCode;
  public static int lastState;
  public static int lastSavedSlot = -2;
  public static boolean forceRedraw = false;
  public static int selectedSlot;
  public static int slotCount = 0;
  public static byte[][] gameSceneBuffs = null;
  private static boolean actionPending = false;
  public static boolean scrollingUp = true;
  public static boolean reloadFlag = false;
  public static int subphase = 0;
  public static char[] keyBuffer = null;
  public static int hintCount = 0;
  public static int pendingKey = -1;
  /**
   * Bits 0x20, 0x4000 and 0x10000 act as select and 0x8000 as back. In the dialog, 0x8000 answers
   * no and 0x10000 answers yes.
   */
  public static int keyMask;
  public static int keysHeld;
  public static byte[][] resourceBlocks;
  public static boolean altLabelFlag;

  // Splash screen: draws the title text and waits for a key to start a new game.
  private static void drawIntro()
  {
    // forceRedraw is not cleared here, so while it is set the sound restarts every frame.
    if(keyState2 == 0 || forceRedraw)
    {
      playSound(0);
      keyState2++;
    }

    screenGraphics.setColor(0x000000);
    screenGraphics.fillRect(0, 0, 128, 140);
    textRenderer.currentPalette = 1;
    // The text box is 96 by 105 pixels, centred at (64, 70) on the 128 by 140 screen.
    textRenderer.drawAnimFrame(screenGraphics, getBytes(1, 231), 0, 64, 70, 128 - 32, 140 - 35, 3);

    GameCanvas.updateLabels(0, 5, 0);
    
    flags |= 0x6;
    
    refreshCommands();
    
    // 0x14020 covers keys 0x20, 0x4000 and 0x10000, all treated as select.
    if((keyMask & 0x14020) != 0)
    {
      GameCanvas.setMenuState(1);
      newGame();
      syncRecordStore(true);
      GameCanvas.setState(6, 0, 0);
    }
  }
  
  // Copies the fixed resource blocks into their named slots.
  private static void assignResourceRefs()
  {
    treeData           = GameCanvas.resourceBlocks[ 7];
    backgroundActor    = GameCanvas.resourceBlocks[ 8];
    blobArrays         = GameCanvas.resourceBlocks[ 9];

    heroData           = GameCanvas.resourceBlocks[26];
    tidesfitArray[0]   = GameCanvas.resourceBlocks[27];
    tidesfitArray[1]   = GameCanvas.resourceBlocks[31];
    tidesfitArray[2]   = GameCanvas.resourceBlocks[29];
    acidData[0]        = GameCanvas.resourceBlocks[28];
    acidData[1]        = GameCanvas.resourceBlocks[32];
    acidData[2]        = GameCanvas.resourceBlocks[30];

    data[  0]        = GameCanvas.resourceBlocks[16];
    data[  1]        = GameCanvas.resourceBlocks[17];

    dy[ 0]          = GameCanvas.resourceBlocks[33];
    dy[ 1]          = GameCanvas.resourceBlocks[34];
  }
  
  // Loading screen: each call runs one loading stage, then redraws the
  // loading text. Stages 9..29 only advance the progress display.
  private static void loadResources()
  {
    if(keyState2 == 0)
    {
      screenGraphics.setColor(0xffffff);
      screenGraphics.setFont(Font.getFont(0, 0, 8));

      if(GameCanvas.gameSceneBuffs == null)
      {
        // Thirteen entries match the clearing loop in updateGame, which skips entries that are
        // still null.
        GameCanvas.gameSceneBuffs = new byte[13][];
      }

      keyState2++;
    }
    // Stage 1: string tables and the text font
    else if(keyState2 == 1)
    {
      openResource("/d0", true);

      loadStringTable(0, resourceBlocks[0]);
      loadStringTable(1, resourceBlocks[1]);
      loadStringTable(2, resourceBlocks[2]);

      biExtraData = resourceBlocks[4];
      backlightAtlasBytes     = resourceBlocks[5];

      spriteHeaders[1]      = 2;
      animationTimers[1]   = 3;
      loadSprite(1);

      // Every later stage redraws the loading text with textRenderer, so the font has to be loaded
      // in this first working stage.
      textRenderer = spriteArray[1];
      textRenderer.charMap = biExtraData;

      screenGraphics.setColor(0x000000);
      screenGraphics.fillRect(0, 0, 128, 140);
      textRenderer.currentPalette = 1;
      textRenderer.drawAnimFrame(screenGraphics, getBytes(0, 106), 0, 64, 70,
                              128 - 32, 140 - 35, 3);
      textRenderer.drawBytes(screenGraphics, getBytes(0, 100), 64, 140 - 35 + 10, 17);

      keyState2++;
    }
    // Stage 2: menu blob (count, then per menu a 4-byte header and its items)
    else if(keyState2 == 2)
    {
      int offset = 0;
      openResource("/d0", true);

      GameCanvas.menuData = new byte[GameCanvas.resourceBlocks[ 6 ][0]][];
      // Reads the same count byte as menuData and moves offset past it, so both arrays always hold
      // one entry per menu.
      GameCanvas.headerData = new byte[GameCanvas.resourceBlocks[ 6 ][ offset++]][];

      for(int i = 0; i < GameCanvas.menuData.length; ++i)
      {
          GameCanvas.headerData[i] = new byte[4];
          
          System.arraycopy(GameCanvas.resourceBlocks[ 6 ], offset, GameCanvas.headerData[i], 0, GameCanvas.headerData[i].length);
          
          offset += 4;
          
          // Header byte 0 is the item count. It is read signed, so a menu holds at most 127 items.
          // Byte 1 is the selected item and byte 3 holds flag bits.
          GameCanvas.menuData[i] = new byte[GameCanvas.headerData[i][0]];
          
          System.arraycopy(GameCanvas.resourceBlocks[ 6 ], offset, GameCanvas.menuData[i], 0, GameCanvas.menuData[i].length);
          
          offset += GameCanvas.menuData[i].length;
      }

      // After the last menu come one length byte and then the main entry bytes.
      GameCanvas.mainEntry = new byte[GameCanvas.resourceBlocks[ 6 ][ offset++]];
      
      System.arraycopy(GameCanvas.resourceBlocks[ 6 ], offset, GameCanvas.mainEntry, 0, GameCanvas.mainEntry.length);

      keyState2++;
    }
    // Stage 3: length-prefixed byte blocks (resources[10])
    else if(keyState2 == 3)
    {
      int offset = 0;
      
      // The block count is read unsigned (up to 255). Each block length below is read signed, so a
      // block holds at most 127 bytes.
      GameCanvas.gameByteBuffer = new byte[GameCanvas.resourceBlocks[10][offset++] & 0xff][];
      
      for(int i = 0; i < gameByteBuffer.length; ++i)
      {
          GameCanvas.gameByteBuffer[i] = new byte[GameCanvas.resourceBlocks[10][offset++]];
          
          System.arraycopy(GameCanvas.resourceBlocks[10], offset, GameCanvas.gameByteBuffer[i], 0, GameCanvas.gameByteBuffer[i].length);
          
          offset += GameCanvas.gameByteBuffer[i].length;
      }

      keyState2++;
    }
    // Stage 4: quests, three length-prefixed blocks each (resources[11])
    else if(keyState2 == 4)
    {
        int offset = 0;

        // The quest count is read signed (at most 127). Each of the three block lengths is read
        // unsigned (up to 255).
        GameCanvas.quests = new byte[GameCanvas.resourceBlocks[11][offset++]][][];
      
        for(int i = 0; i < GameCanvas.quests.length; ++i)
        {
            GameCanvas.quests[i] = new byte[3][];
          
            for(int button = 0; button < 3; ++button)
            {
                GameCanvas.quests[i][button] = new byte[GameCanvas.resourceBlocks[11][offset++] & 0xff];
            
                System.arraycopy(GameCanvas.resourceBlocks[11], offset, GameCanvas.quests[i][button], 0, GameCanvas.quests[i][button].length);
            
                offset += GameCanvas.quests[i][button].length;
            }
        }

      keyState2++;
    }
    // Stage 5: assign resource refs and close the resource file
    else if(keyState2 == 5)
    {
      // assignResourceRefs reads resourceBlocks, so it must run before closeResource.
      assignResourceRefs();
      closeResource();
      keyState2++;
    }
    // Stage 6: sounds
    else if(keyState2 == 6)
    {
      loadSounds();
      keyState2++;
    }
    // Stage 7: sprite 117
    else if(keyState2 == 7)
    {
      spriteHeaders[117] = 2;
      animationTimers[117]  = 1;
      loadSprite(117);
      keyState2++;
    }
    // Stage 8: offscreen buffer and save buffers
    else if(keyState2 == 8)
    {
      offscreenImage = Image.createImage(128, 140);
      bufferGraphics = offscreenImage.getGraphics();
      
      GameCanvas.unlockFlags[0] = -1;
      // The clearing loops in updateGame rely on these sizes (13, 41, 13). syncRecordStore runs
      // only after the buffers exist.
      GameCanvas.buffers[0] = new byte[13];
      GameCanvas.buffers[1] = new byte[41];
      GameCanvas.buffers[2] = new byte[13];

      GameCanvas.syncRecordStore(false);
      keyState2++;
    }

    // Redraw the loading text during stages 2..29.
    if(keyState2 > 1 && keyState2 < 30)
    {
      screenGraphics.setColor(0x000000);
      screenGraphics.fillRect(0, 0, 128, 140);
      textRenderer.currentPalette = 1;
      textRenderer.drawAnimFrame(screenGraphics, getBytes(0, 106), 0, 64, 70,
                              128 - 32, 140 - 35, 3);
      textRenderer.drawBytes(screenGraphics, getBytes(0, 100), 64, 140 - 35 + 10, 17);
      // stages past 8 have no work and only step the progress
      if(keyState2 > 8)
      {
        // With the increment in stage 8 this steps straight from 8 to 10. The call that starts at
        // 29 ends the loading.
        ++keyState2;
      }
    }
    // End of loading: reset the stage, force a redraw and switch to screen 2
    if(keyState2 == 30)
    {
      keyState2 = 0;
      flags  = -1;
      screenId = 2;
    }

    drawLoadingProgress(keyState2, 30);
  }
  
  // Sound question: the answer switches sound on or off, then moves on.
  private static void processPendingAction()
  {
    if(keyState2 == 0)
    {
      screenGraphics.setColor(0x000000);
      screenGraphics.fillRect(0, 0, 128, 140);
      startTransition(101, 0, 2);
      ++keyState2;
    }

    // actionCode 2 is yes, 1 is no and 0 is no answer yet.
    if(actionCode == 2)
    {
      altLabelFlag = true;
    }
    else if(actionCode == 1)
    {
      altLabelFlag = false;
    }

    // Yes goes to screen 39 and no to screen 5.
    if(actionCode != 0)
    {
      if(actionCode == 2)
      {
        screenId = 39;
      }
      else
      {
        screenId = 5;
      }
      
      actionCode = 0;
      keyState2  = 0;
      updateLabels(0, 0, 0);
      refreshCommands();
    }
  }
  
  // Opens the confirmation dialog showing text (moveType, dataIndex);
  // its answer returns to screen oscMax.
  private static void startTransition(int dataIndex, int moveType, int oscMax)
  {
    // clipCounter and cursorBlink carry the text index and table to handleKeys. lastState is the
    // screen the answer returns to.
    clipCounter  = dataIndex;
    cursorBlink  = moveType;
    lastState = oscMax;

    // Cleared so an older answer is not read as the reply to this question.
    actionCode = 0;

    setState(3, keyState2, actionTimer);

    updateLabels(9, 8, 0);
  }
  
  // Confirmation dialog: draws the question once, then records the answer
  // in actionCode (1 = no, 2 = yes) and returns to the calling screen.
  private static void handleKeys()
  {
    // flags -1 marks the first frame: the question is drawn once and not redrawn while waiting.
    if(flags == -1)
    {
      spriteArray[117].drawFrame(screenGraphics
        , 35, 64, 60, 0, 0, 0);

      textRenderer.currentPalette = 0;
      textRenderer.drawAnimFrame(screenGraphics, getBytes(cursorBlink, clipCounter), 0, 64, 70, 128 - 18, 140 - 70, 3);
      refreshCommands();
      flags = 0;
    }

    // Both keys may be set in one frame. The later check wins, so yes takes priority.
    if((keyMask & 0x8000) != 0)
    {
      actionCode = 1;
      screenId = lastState;
    }
    if((keyMask & 0x10000) != 0)
    {
      actionCode = 2;
      screenId = lastState;
      
      if(lastState == 12)
      {
        playSound(0);
      }
    }

    if(GameCanvas.screenId == 6)
    {
      int menuType = GameCanvas.menuData[GameCanvas.cardIndexX][GameCanvas.headerData[GameCanvas.cardIndexX][1]];
      
      // Entries other than 31 restore labels (0, 7) when the dialog returns to screen 6.
      if(menuType != 31)
      {
          GameCanvas.updateLabels(0, 7, 0);
          GameCanvas.refreshCommands();
      }
    }
  }
  
  // Fills the offscreen buffer with the background color and the "/c1" image, if present.
  private static void loadBackground()
  {
      Image bg = null;
      
      try
      {
          // A missing "/c1" image is ignored and leaves the plain fill.
          bg = Image.createImage(("/c"+1));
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
  private static void updateScrollingText()
  {
    if(keyState2 == 0)
    {
      keysHeld = 0;
      keyMask = 0;
      loadBackground();
      flags = -1;
      playSound(0);
      scrollingUp = true;
    }

    if(scrollingUp)
    {
      keyState2++;
    }
    else
    {
      keyState2--;
    }

    // At 5 pixels per step the turn comes at keyState2 15 (70 - 75 < 0), with the sprite at y 65.
    // The sleep blocks the calling thread for one second.
    if(70 - 5 * keyState2 < 0)
    {
      scrollingUp = false;
      try
      {
        Thread.sleep(1000L);
      }
      catch(Exception ex){}
    }

    if(keyState2 > 0)
    {
      drawClipped(0, 0, 128, 140, 0, 0);
      spriteArray[117].drawFrame(screenGraphics, 35, 64, 140 - 5 * keyState2, 0, 0, 0);
      textRenderer.currentPalette = 0;
      textRenderer.drawAnimFrame(screenGraphics, getBytes(0, 33), 0, 64, 140 - 5 * keyState2 + 10, 110, 70, 3);
      return;
    }

    screenId = 5;
    // keyState2 is left at 1 so screen 5 skips its setup and reuses the background already in the
    // offscreen buffer.
    keyState2 = 1;
  }

  // Background with text 14 at the bottom; a key press opens screen 6.
  private static void updatePressKeyScreen()
  {
    if(keyState2 == 0)
    {
      keysHeld = 0;
      keyMask = 0;
      loadBackground();
      flags = -1;
      keyState2++;
    }

    if(flags == -1)
    {
      drawClipped(0, 0, 128, 140, 0, 0);
      textRenderer.currentPalette = 1;
      screenGraphics.setColor(0x000000);
      screenGraphics.fillRect(0, 112, 128, 12);
      textRenderer.drawBytes(screenGraphics, getBytes(0, 14), 64, 120, 3);
      // Keeping flags at -1 redraws the screen every frame.
      flags = -1;
    }

    if((keyMask & 0x20) != 0)
    {
      // Entering screen 6 with keyState2 1 skips its rebuild of the offscreen buffer and goes
      // straight to opening menu 0.
      keyState2 = 1;
      screenId = 6;
      setMenuState(2);

      // With bit 0 of the menu flags set, the cursor goes back to the first item.
      if((headerData[cardIndexX][3] & 1) != 0)
      {
        headerData[cardIndexX][1] = 0;
      }
    }
  }
  
  // Switches to screen 8 with the given countdown, event counter and level.
  private static void enterScreen(int countdownValue, int eventCountValue, int levelValue)
  {
    // coins2[0] is reset to 300000 on every entry.
    coins2[0] = 300000;
    
    eventIndex    = -1;
    eventSection  =  0;
    countdown    = countdownValue;
    keyState2     =  0;
    screenId  =  8;
    eventCounter = eventCountValue;
    level        = levelValue;
  }
  
  // Main menu: sets up the menu screen, moves the cursor and runs the
  // action of the selected entry.
  private static void updateGame()
  {
    // reloadFlag rebuilds the offscreen buffer but leaves keyState2 unchanged, so once past step 1
    // menu 0 is not reopened.
    if(keyState2 == 0 || reloadFlag)
    {
      resetState();
      spriteHeaders[117] = 2;
      animationTimers[117]  = 1;
      releaseUnusedSprites();
      
      offscreenImage = Image.createImage(128, 140);
      bufferGraphics = offscreenImage.getGraphics();
      
      loadBackground();
      
      if(!reloadFlag)
      {
        ++keyState2;
      }
      
      reloadFlag = false;
    }

    if(GameCanvas.keyState2 == 1)
    {
      openMenu(0, 64, 62);

      GameCanvas.spriteArray[117].drawFrame(GameCanvas.bufferGraphics, 0, 64, 97, 0, 0, 0);
      
      GameCanvas.flags = -1;
      GameCanvas.actionTimer = 0;
      GameCanvas.keyState2++;
    }

    if(GameCanvas.level == 0)
    {
      // Fires only while bit 0 of menu 0 or bit 1 of menu 11 is set. Afterwards both bits are
      // clear, so it does not repeat every frame.
      if(((GameCanvas.headerData[0][3] & 1) != 0) || ((GameCanvas.headerData[11][3] & 2) != 0))
      {
        GameCanvas.headerData[0][3] &= ~1;
        GameCanvas.headerData[0][1] = 1;
        
        GameCanvas.headerData[11][3] = 1;
        GameCanvas.headerData[11][1] = 0;
      }
    }
    
    GameCanvas.drawClipped(0, 0, 128, 140, 0, 0);
    
    GameCanvas.drawMenuItems(screenGraphics, 17, 9, 1, 117, 0, false, 0);

    GameCanvas.flags = 0;

    GameCanvas.moveMenuCursor(1);

    if(GameCanvas.actionTimer > 0)
    {
      // While the countdown runs, bit 0 stays set and queues clipRects[2] as dirty each frame.
      GameCanvas.flags |= 1;
    }

    // remember the current clip rectangle as dirty
    if((GameCanvas.flags & 1) != 0)
    {
      // Stores the clipRects[2] array itself, not a copy, so later writes to it show in every slot
      // that holds it. The 20 slots form a ring, and the oldest entry is overwritten once
      // dirtyCount wraps to 0.
      GameCanvas.dirtyRects[GameCanvas.dirtyCount++] = GameCanvas.clipRects[2];

      if(GameCanvas.dirtyCount >= GameCanvas.dirtyRects.length)
      {
        GameCanvas.dirtyCount = 0;
      }
    }
    
    // a select key starts the action countdown
    if((GameCanvas.keyMask & 0x14020) != 0)
    {
      GameCanvas.setMenuState(6);
      GameCanvas.actionTimer = 6;
    }
    
    // back from the sub menus 10 and 11 to menu 0
    if((GameCanvas.keyMask & 0x8000) != 0 && (GameCanvas.cardIndexX == 10 || (GameCanvas.cardIndexX == 11 && GameCanvas.actionCode != 1)))
    {
      GameCanvas.openMenu(0, 64, 62);
      GameCanvas.flags = -1;
      
      if(GameCanvas.screenId == 6)
      {
          playSound(0);
      }
    }

    // run the selected entry
    if((GameCanvas.actionTimer == 1) || GameCanvas.actionPending)
    {
      GameCanvas.actionPending = false;

      switch(GameCanvas.menuData[GameCanvas.cardIndexX][GameCanvas.headerData[GameCanvas.cardIndexX][1]])
      {
        case 15:
          GameCanvas.keyState2 = 0;
          GameCanvas.screenId = 8;
          
          // -1 means no pending key, so bonusOffset keeps its value.
          if(pendingKey != -1)
          {
            bonusOffset = pendingKey;
          }
          unlockBits();
          break;

        case 16:
          // With bit 0 of the menu flags clear the reset happens at once. Otherwise dialog text
          // 103 asks first and the answer is handled below.
          if((GameCanvas.headerData[GameCanvas.cardIndexX][3] & 1) == 0)
          {
            GameCanvas.keyState2 = 0;
            GameCanvas.unlockFlags[0] = -1;

            // Loop bounds match the 41- and 13-byte buffers allocated during loading.
            for(int i = 0; i < 41; ++i)
            {
                GameCanvas.buffers[1][i] = 0;
            }

            for(int i = 0; i < 13; ++i)
            {
                GameCanvas.buffers[2][i] = 0;
            }

            GameCanvas.eventCounter = 0;

            GameCanvas.buffers[0][0] = 0;
            GameCanvas.buffers[0][1] = 40;
            GameCanvas.buffers[0][2] = 40;
            GameCanvas.buffers[0][3] = 60;
            GameCanvas.buffers[0][5] = 100;

            GameCanvas.auxBufferA = new byte[12];

            GameCanvas.screenId = 7;

            GameCanvas.stopSound();
            break;
          }

          GameCanvas.startTransition(103, 0, 6);
          break;

        case 18:
          GameCanvas.openMenu(11, 64, 62);
          GameCanvas.flags = -1;
          break;

        case 19:
          GameCanvas.keyState2 = 0;
          GameCanvas.screenId = 13;
          break;
            
        case 20:
          GameCanvas.startTransition(102, 0, 6);
          break;
          
        case 21:
          GameCanvas.keyState2 = 0;
          // hintCount holds the screen that screen 38 returns to.
          GameCanvas.hintCount = GameCanvas.screenId;
          GameCanvas.screenId = 38;
          break;

          case 28:
            GameCanvas.altLabelFlag = !GameCanvas.altLabelFlag;

            if(!GameCanvas.altLabelFlag)
            {
                GameCanvas.stopSound();
            }
            if(GameCanvas.altLabelFlag)
            {
                GameCanvas.playSound(0);
            }
            break;

          case 31:
            GameCanvas.startTransition(103, 0, 6);
            break;

          default:
            break;
      }
    }

    // answer to the question of entry 20
    if(GameCanvas.menuData[GameCanvas.cardIndexX][GameCanvas.headerData[GameCanvas.cardIndexX][1]] == 20)
    {
      if(GameCanvas.actionCode == 2)
      {
        GameCanvas.setState(0, 0, 0);
      }

      GameCanvas.actionCode = 0;
    }

    // answer to the question of entry 31
    if(GameCanvas.menuData[GameCanvas.cardIndexX][GameCanvas.headerData[GameCanvas.cardIndexX][1]] == 31)
    {
      if(GameCanvas.actionCode == 2)
      {
        newGame();
        syncRecordStore(true);

        GameCanvas.auxBufferA = null;

        GameCanvas.headerData[11][3] &= ~2;
        GameCanvas.headerData[11][1] = 0;
        GameCanvas.dealerIndex = 1;

        GameCanvas.updateLabels(4, 7, 0 );
        GameCanvas.refreshCommands();
    
        GameCanvas.actionTimer = 0;
        GameCanvas.flags |= 1;
      }
      else if(GameCanvas.actionCode == 1)
      {
        GameCanvas.updateLabels(4, 7, 0);
        GameCanvas.refreshCommands();
    
        GameCanvas.actionTimer = 0;
      }

      GameCanvas.actionCode = 0;
    }
    
    // answer to the question of entry 16: reset and start over
    if(GameCanvas.menuData[GameCanvas.cardIndexX][GameCanvas.headerData[GameCanvas.cardIndexX][1]] == 16)
    {
      if(GameCanvas.actionCode == 2)
      {
          newGame();
          syncRecordStore(true);

          GameCanvas.nameLength = 0;
          GameCanvas.auxBufferA = new byte[11];

          GameCanvas.keyState2 = 0;
          GameCanvas.unlockFlags[0] = -1;

          for(int i = 0; i < 41; ++i)
          {
              GameCanvas.buffers[1][i] = 0;
          }

          for(int i = 0; i < 13; ++i)
          {
              if(GameCanvas.gameSceneBuffs[i] != null)
              {
                  for(int j = 0; j < GameCanvas.gameSceneBuffs[i].length; ++j)
                  {
                      GameCanvas.gameSceneBuffs[i][j] = 0;
                  }
              }
          }

          GameCanvas.screenId = 7;
          GameCanvas.actionCode = 0;
          return;
      }
      else
      {
         GameCanvas.actionCode = 0;
      }
    }
  }
  
  // Title screen with blinking text 220; in subphase 1 shows text 232 instead.
  private static void drawBlinkingText()
  {
    screenGraphics.setColor(0x000000);

    screenGraphics.fillRect(0, 0, 128, 140);

    final int savedPalette = textRenderer.currentPalette;
    textRenderer.currentPalette = 1;

    if(subphase == 0)
    {
      textRenderer.drawAnimFrame(screenGraphics, getBytes(1, 231), 0, 64, 70, 128, 140, 3);

      // blink every half second
      if(lastFrameTime % 1000L < 500L)
      {
        textRenderer.drawBytes(screenGraphics, getBytes(1, 220), 64, 120, 17);
      }

      updateLabels(0, 0, 0);
      refreshCommands();
    }
    else if(subphase == 1)
    {
      screenGraphics.setColor( 0x000000);

      screenGraphics.fillRect(0, 0, 128, 140);

      textRenderer.currentPalette = 1;
      textRenderer.drawBytes(screenGraphics, getBytes(1, 232),  64, 60, 17);

      if(lastFrameTime % 1000L < 500L)
      {
        textRenderer.drawBytes(screenGraphics, getBytes(1, 220), 64, 120, 17);
      }
    }

    textRenderer.currentPalette = savedPalette;

    if(((keyMask & 0x20) != 0 || (keyMask & 0x4000) != 0) && subphase == 0)
    {
      setMenuState(1);

      // With isRendering set the screen stays here in subphase 1. Otherwise screen 6 starts its
      // full setup with keyState2 0.
      if(isRendering)
      {
        subphase = 1;
        return;
      }

      keyState2 = 0;
      screenId = 6;
    }
  }
  
  // Keeps the first three digits of the MIDlet version.
  private static void readAppVersion()
  {
     // Runs once, since later calls find keyBuffer already set.
     if(keyBuffer == null)
    {
        keyBuffer = new char[3];

        String sVersion;

        if((sVersion = ((MIDlet)GloftLVNI.midlet).getAppProperty("MIDlet-Version")) != null)
        {
            for(int i = 0, j = 0; i < sVersion.length(); ++i)
            {
                char c;

                if((c = sVersion.charAt(i)) >= '0' && c <= '9')
                {
                  // Only digits are kept: "1.2.3" gives '1','2','3' and "1.10" gives '1','1','0'.
                  // With fewer than three digits, or no property, the remaining chars stay '\0'.
                  keyBuffer[j] = c;
                  j++;

                  if(j > keyBuffer.length - 1)
                  {
                        break;
                  }
                }
            }
        }
    }
  }
  
  // Pages through texts 108..114; back returns to the screen in hintCount.
  private static void updateNumberPicker()
  {
    if(keyState2 == 0)
    {
      if(keyState2 == 0)
      {
          ++keyState2;
          fontIndex = 108;
      }

      updateLabels( 4, 5, 0);

      // 65542 is 0x10006: the 0x10000 redraw bit plus bits 0x2 and 0x4.
      flags = 65542;
    }
    
    // redraw
    if((flags & 0x10000) != 0)
    {
      screenGraphics.setColor(0x000000);
      screenGraphics.fillRect(0, 0, 128, 140);
      textRenderer.currentPalette = 1;
      // Spacing is saved and restored around the draw, so the reset affects only this text.
      int savedSpacing = SpriteFont.unpackBuffer();
      textRenderer.resetLineSpacing();
      lastIndex = textRenderer.drawAnimFrame(screenGraphics, getBytes(0, fontIndex), cursorIndex, 64,
        70, 128, 140, 3);
      SpriteFont.setLineSpacing(savedSpacing);
      refreshCommands();
      flags &= ~0x10000;
    }

    // next text, wrapping after 114
    if((keyMask & 0x14020) != 0)
    {
      setMenuState(1);
      
      // Cycles through the seven texts 108..114.
      if(fontIndex == 114)
      {
        fontIndex = 108;
      }
      else
      {
        ++fontIndex;
      }
      
      flags |= 0x10000;
    }

    if((keyMask & 0x8000) != 0)
    {
      setMenuState(1);
      
      // Line spacing goes back to 0 before leaving.
      SpriteFont.setLineSpacing(0);
      setState(hintCount, 1, 0);
      hintCount = 0;
      fontIndex = 0;
      flags = -1;
    }
  }
  
  // Shows text 105 page by page; back returns to screen 6.
  private static void updateCounterPicker()
  {
    if(keyState2 == 0)
    {
      if(keyState2 == 0)
      {
          ++keyState2;
      }

      updateLabels(4, 5, 0 );
      flags = 65542;
      cursorIndex = 0;
      lastIndex = 0;
    }

    // redraw
    if((flags & 0x10000) != 0)
    {
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 128, 140);

        textRenderer.currentPalette = 1;

        int savedSpacing = SpriteFont.unpackBuffer();
        textRenderer.resetLineSpacing();

        // A cursorIndex of -1 shows text 107 once, and text 105 then restarts at offset 0.
        if(cursorIndex == -1)
        {
          textRenderer.drawAnimFrame(screenGraphics, getBytes(0, 107), 0, 64, 70, 128, 140, 3);
          lastIndex = 0;
          cursorIndex = 0;
        }
        else
        {
          lastIndex = textRenderer.drawAnimFrame(screenGraphics, getBytes(0, 105), cursorIndex, 64, 70, 128, 140, 3);
        }

        SpriteFont.setLineSpacing(savedSpacing);

        refreshCommands();
        flags &= ~0x10000;
    }

    // next page
    if((keyMask & 0x14020) != 0)
    {
      setMenuState(1);
      // drawAnimFrame returned where the drawn page ended, and the next page starts there.
      cursorIndex = lastIndex;
      flags |= 0x10000;
    }

    if((keyMask & 0x8000) != 0)
    {
      setMenuState(1);

      SpriteFont.setLineSpacing(0);
      setState(6, 1, 0);
      
      lastIndex = 0;
      cursorIndex = 0;
    }
  }
  
  // Draws an arrow at the screen edge when the point lies outside the view rectangle.
  private static void drawBoundaryHint(final int velocity, final int margin)
  {
    // A 10 by 10 box around (velocity, margin). viewRect[1] is read as left, top, right, bottom.
    int array[] = new int[4];
    
    array[0] = velocity - 5;
    array[1] = margin - 5;

    array[2] = velocity + 5;
    array[3] = margin + 5;

    if(!Actor.intersects(array, GameCanvas.viewRect[1]))
    {
        // Only one arrow is drawn, checked in the order right, left, top, bottom. For example,
        // velocity 200 with a right edge of 127 gives the right arrow at (108, 70).
        if(velocity > GameCanvas.viewRect[1][2])
        {
            GameCanvas.spriteArray[116].drawFrame(GameCanvas.screenGraphics, 59, 128 - 20, 140 - 70, 0, 0, 0);
            return;
        }
        if(velocity < GameCanvas.viewRect[1][0])
        {
            GameCanvas.spriteArray[116].drawFrame(GameCanvas.screenGraphics, 57, 20,  140 - 70, 0, 0, 0);
            return;
        }
        if(margin < GameCanvas.viewRect[1][1])
        {
            GameCanvas.spriteArray[116].drawFrame(GameCanvas.screenGraphics, 55, 64, 30,  0, 0, 0);
            return;
        }
        if(margin > GameCanvas.viewRect[1][3])
        {
            GameCanvas.spriteArray[116].drawFrame(GameCanvas.screenGraphics, 53, 64,  120, 0, 0, 0);
        }
    }
  }
  
}
