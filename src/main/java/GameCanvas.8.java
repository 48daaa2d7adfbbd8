import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen, menu, sprite-cache and actor-list state, all static and shared by every draw and update
 * path.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener{

	public static Graphics screenGraphics;
	public static Image offscreenImage;
	public static Graphics bufferGraphics;
	public static boolean needsRepaint = false;
	public static boolean statusFlag;
	public static int actionTimer;
	public static int timerValue;
	public static long timeStamp;
	public static SpriteFont[] sprites = new SpriteFont[267];
	public static Actor[] effects = new Actor[64];
	public static byte[] eventFlags = new byte[64];
	public static byte[] effectFlags = new byte[64];
	public static byte[] nextLinks = new byte[64];
	public static long activeEvents;
	public static int counter;
	public static int cursorY;
	public static int cursorRow;
	public static Actor head = null;
	public static Actor tail = null;
	public static Actor overlayScene = null;
	public static int screenId = 1;
	public static int currentState;
	public static int flags;
	public static int currentScene = -1;
	public static int stateValue;
	public static SpriteFont textRenderer;
	public static byte[] cardSheetData;
	/**
	 * Per-sprite flags. Bit 64 picks load type 1 and bit 128 asks for palette recoloring on the
	 * next load. Loading resets the entry to 1, which drops both bits.
	 */
	public static byte[] spriteFlags = new byte[267];
	public static short[] cardTimers = new short[267];
	public static byte[][] cardPairs = new byte[100][2];
	public static int animationStep;
	public static boolean flipped;
	public static int actorSpeed;
	public static int[][] viewRect = new int[4][4];
	public static byte[][] menuData;
	public static byte[][] headerData;
	public static byte[] extraBytes;
	public static int cardIndexX;
	public static int cardIndexY;
	public static int maxCardIndex;
	public static byte dealerIndex;
	public static int[][] dirtyRects = new int[20][4];
	public static int[][] clipRects = new int[20][4];
	public static int dirtyCount;
	public static int[] clipRect = new int[4];
	public static int fontIndex;
	public static int tempValue;
	public static int spareValue;
	public static int extraValue;
	public static int pendingValue;
	public static int savedValue;
	public static int storedValue;
	public static int backupValue;
	public static int holdValue;
	public static boolean fadeIn = false;
	public static boolean forceRender = false;
	public static int keyMask;
	public static byte[][] resourceBlocks;
	public static boolean altLabelFlag;
	public static int actionCode;
		
		/**
		 * Loads sprite data once. Recoloring still runs when bit 128 is set, even if the data was
		 * already loaded. Recoloring copies colours out of sprites 3 and 4, so those must already
		 * be loaded.
		 */
		private static void loadSprite(int spriteId) {
		if (sprites[spriteId] == null || sprites[spriteId].pixelData == null) {
			// cardSheetData holds two bytes per sprite: the sheet number for "/s", then the block
			// index inside it.
			byte spriteSheet = cardSheetData[spriteId << 1];
			loadResource("/s" + spriteSheet, true, cardSheetData[(spriteId << 1) + 1]);
			sprites[spriteId] = new SpriteFont();
			int spriteType = 0;
			if ((spriteFlags[spriteId] & 64) != 0) {
				spriteType = 1;
			}

			sprites[spriteId].load(resourceBlocks[cardSheetData[(spriteId << 1) + 1]], 0, spriteType);
		}

		if (sprites[spriteId].pixelData != null && (spriteFlags[spriteId] & 128) != 0) {
			sprites[spriteId].paletteCount = cardTimers[spriteId];
			int i = 0;

			for (int j = 0; j < animationStep; j++) {
				// A cardPairs entry applies to this sprite when byte 0 matches. Byte 1 packs two
				// palette indices. For example, 0x25 gives k = 5 for sprite 3 and l = 2 for sprite
				// 4.
				if ((cardPairs[j][0] & 255) == spriteId) {
					int k = cardPairs[j][1] & 15;
					int l = (cardPairs[j][1] & 112) >> 4;
					// Palette 0 is recolored in place. Each further palette starts as a copy of
					// palette 0 and then gets the same splice.
					if (i != 0 && sprites[spriteId].palettes[i] == null) {
						sprites[spriteId].palettes[i] = new int[sprites[spriteId].palettes[0].length];
						System.arraycopy(sprites[spriteId].palettes[0], 0, sprites[spriteId].palettes[i], 0, sprites[spriteId].palettes[i].length);
					}

					System.arraycopy(sprites[3].palettes[k], 0, sprites[spriteId].palettes[i], 3, 3);
					System.arraycopy(sprites[4].palettes[l], 0, sprites[spriteId].palettes[i], 10, 6);
					i++;
				}

				// paletteCount comes from cardTimers and caps how many matching pairs are applied.
				if (i == sprites[spriteId].paletteCount) {
					break;
				}
			}
		}

		spriteFlags[spriteId] = 1;
		// Runs on every call, including when nothing was loaded here.
		closeResource();
	}
		
		/**
		 * If isInplace is false, only the cached image is dropped and the sprite data stays. If
		 * true, the whole sprite and its cardTimers entry are cleared.
		 */
		private static void releaseSprite(int spriteId, boolean isInplace) {
		if (sprites[spriteId] != null) {
			sprites[spriteId].imageCache = null;
			if(isInplace){
			
			sprites[spriteId].pixelData  = null ;
			sprites[spriteId].frameWidths  = null ;
			sprites[spriteId].frameHeights = null ;
			sprites[spriteId].subFrameCounts = null ;
			sprites[spriteId].frameBounds = null  ;
			sprites[spriteId].subFrameEntries = null ;
			sprites[spriteId].animEntries = null ;
			sprites[spriteId].palettes = null ;
			sprites[spriteId].pixelOffsets = null ;
			sprites[spriteId].anchors = null ;
			sprites[spriteId].frameMap = null ;
			sprites[spriteId].subFrameStart = null ;
			sprites[spriteId].animStarts = null ;       
			sprites[spriteId] = null;
			cardTimers[spriteId] = 0;
			}
		}

		spriteFlags[spriteId] = 0;
	}

	/**
	 * overlayScene stays the first actor added. Later actors are spliced in right after it, so the
	 * newest is always second, and tail tracks the newest.
	 */
	public static void addEvent(Actor event) {
		if (head == null) {
			head = event;
			overlayScene = event;
			event.nextActor = null;
		} else {
			event.nextActor = overlayScene.nextActor;
			overlayScene.nextActor = event;
		}

		tail = event;
	}

	private static void resetEventList() {
		 if (head != null) {
			overlayScene = null;
			head = null;
			tail= null;
		}
	}

	/**
	 * Takes one of 64 slots and links it into a list sorted by the actor's posY. The search never
	 * ends if all 64 bits of activeEvents are set.
	 */
	public static void scheduleEvent(Actor event, int eventState) {
		cursorY = cursorRow;

		// find the next free slot after the current tail
		int i = cursorY;
		do {
			// The search starts one past the tail slot and wraps at 64.
			i = (i + 1) % 64;
		} while ((activeEvents & 1L << i) != 0L);

		event.count = (byte) i;
		effects[i] = event;
		eventFlags[i] = (byte) eventState;

		insertSorted(i, false);

		 linkEvent(i);
	}

	// walks the list from cursorY and leaves cursorY at the slot after which i belongs
	private static void insertSorted(int i, boolean front) {
	
		byte[] linkUpdate = front ? nextLinks : effectFlags;
	
		int j = front ? 1 : -1;
		int k;
		for (k = cursorY; k != -1; k = linkUpdate[k]) {
		if (!front) {
			cursorY = k;
		}
		
			if (j * effects[i].posY[eventFlags[i] & 255] < j * effects[k].posY[eventFlags[k] & 255]) {
				return;
			}

			if (front) {
				cursorY = k;
			}
		}

		if (!front) {
			cursorY = -1;
		}
	}

	/**
	 * nextLinks is the forward link, effectFlags the backward link, counter the head and cursorRow
	 * the tail. -1 ends the list in both directions.
	 */
	private static void linkEvent(int i) {
		if (cursorY != -1) {
			nextLinks[i] = nextLinks[cursorY];
			nextLinks[cursorY] = (byte) i;
		} else {
			nextLinks[i] = (byte) counter;
			counter = i;
		}

		if (nextLinks[i] != -1) {
			effectFlags[nextLinks[i]] = (byte) i;
		} else {
			cursorRow = (byte) i;
		}

		effectFlags[i] = (byte) cursorY;
		activeEvents |= 1L << i;
	}

	private static void initEventQueue() {
		activeEvents = 0L;
		counter = -1;
		cursorY = -1;
		cursorRow = -1;
	}

	/**
	 * The head and tail are updated before the neighbours are joined, so the list stays consistent
	 * when i sits at either end.
	 */
	private static void unlinkEvent(int i) {
		if (i == counter) {
			counter = nextLinks[i];
		} else if (i == cursorRow) {
			cursorRow = effectFlags[i];
		}

		if (nextLinks[i] != -1) {
			effectFlags[nextLinks[i]] = effectFlags[i];
		}

		if (effectFlags[i] != -1) {
			nextLinks[effectFlags[i]] = nextLinks[i];
		}

		activeEvents &= ~(1L << i);
	}

	/**
	 * Re-sorts slot i after its posY changed. It relinks only when the walk ended on a slot other
	 * than i itself.
	 */
	public static void activateEvent(int i, boolean front) {
		cursorY = i;
		
		insertSorted(i, front);

		if (cursorY != i) {
		unlinkEvent(i);
		linkEvent(i);
		}
	}

	private static void runEvents() {
		if(Actor.layer!=null){
		  	for (int j=0; j<Actor.layer.slotCount; j++){
		  		if (Actor.layer.slotIds[j] >= 0)
		  			Actor.layer.advance(j);
		  	}
		}
		
		int i;
		// Actors advance in posY order, head first.
		for (i = counter; i!=-1; i = nextLinks[i])
			effects[i].advance(eventFlags[i] & 255);			
	}
	
	  private static void drawEvents(Graphics g, int dx, int dy) {
			int j;
			if(Actor.layer!=null)
				for ( j = Actor.scanIndex; j < Actor.layer.slotCount-2 ; j++) 
			      if ( (Actor.layer.slotFlags[j]&0x80)!= 0) continue;
				  else  if((!flipped && ((Actor.layer.slotFlags[Actor.scanIndex]&0x20)!=0))||
					   (flipped && ((Actor.layer.slotFlags[Actor.scanIndex]&0x40)!=0))) continue;
				   else  
		     Actor.layer.draw(g,  j,  dx-viewRect[1][0], dy-viewRect[1][1]);

			int i;
			// Drawn from head to tail, so actors with a larger posY are painted over those with a
			// smaller one.
			for (i= counter; i != -1; i = nextLinks[i])
			effects[i].draw(g, eventFlags[i] & 255, dx - viewRect[1][0], dy - viewRect[1][1]);	
	}
	/**
	 * viewRect rows: [0] world limits, [1] current view, [2] area held in the offscreen buffer,
	 * [3] scroll target. Each row is left, top, right, bottom.
	 */
	private static void updateScroll() {
		for (int i = 0; i < 4; i++) {
			int j;
			// For i 0 and 1, j is 1 and the left or top edge is tested. For i 2 and 3, j is -1 and
			// the right or bottom edge is tested. Crossing any edge moves the buffer without
			// changing its size. Example: view 90..218 and buffer 100..228 give k = 128 and 218 -
			// 128 = 90 >= 0, so the buffer becomes 90..218.
			if ((j = i < 2 ? 1 : -1) * viewRect[1][i] < j * viewRect[2][i]) {
				int k = viewRect[2][i % 2 + 2] - viewRect[2][i % 2];
				if (j * (viewRect[1][(i + 2) % 4] - j * k) >= j * viewRect[0][i]) {
					viewRect[2][(i + 2) % 4] = viewRect[1][(i + 2) % 4];
					viewRect[2][i] = viewRect[1][(i + 2) % 4] - j * k;
				} else {
					viewRect[2][(i + 2) % 4] = viewRect[0][i] + j * k;
					viewRect[2][i] = viewRect[0][i];
				}

				needsRepaint = true;
			}
		}

		if (needsRepaint) {
		 if(Actor.layer!=null){
		  Actor.scanIndex = 0;
		  // Static layer slots come first. The scan stops at the first slot that has flag 0x80 or
		  // a live id, and drawEvents starts from that index.
		  while (Actor.scanIndex < Actor.layer.slotCount && (Actor.layer.slotFlags[Actor.scanIndex]&0x80)== 0 && Actor.layer.slotIds[Actor.scanIndex] < 0) {
				  // A slot is skipped when it is hidden for the current flip (0x20 or 0x40) or for
				  // the current mode (512 or 256).
				  if (((!flipped && (Actor.layer.slotFlags[Actor.scanIndex]&0x20)==0) ||
  					   (flipped && (Actor.layer.slotFlags[Actor.scanIndex]&0x40)==0))
  						&& ((Actor.state.mode == 0 && (Actor.layer.slotFlags[Actor.scanIndex] & 512) == 0)
  							|| (Actor.state.mode == 1 && (Actor.layer.slotFlags[Actor.scanIndex] & 256) == 0))
  						&& Actor.inBounds(Actor.layer.slotValue(Actor.scanIndex), viewRect[1])) {
				    Actor.layer.draw(bufferGraphics, Actor.scanIndex, -viewRect[2][0], -viewRect[2][1]);
				  }
				  Actor.scanIndex++;
		  }
		 }

			needsRepaint = false;
		}
	}

	private static void drawClipped(int srcX, int srcY, int width, int height, int dstX, int dstY) {
		// In normal play only dirty rectangles are copied, and only when bit 1 is set. During the
		// screen 10 state 0 view, a fade or a forced render, the whole region is copied.
		if (flags != -1 && (screenId != 10 || currentState != 0) && !fadeIn && !forceRender) { 	if ((flags & 1) != 0) {
				flushDirtyRects();
			}
		} else {
			
			screenGraphics.setClip(dstX, dstY, width, height);
			screenGraphics.drawImage(offscreenImage, dstX - srcX, dstY - srcY, 0);
			// Restores the full-screen clip.
			screenGraphics.setClip(0, 0, 128, 140);
			
			if (fadeIn) {
				fadeIn = false;
				}
			
		}
	}

		private static void flushDirtyRects() {
			for (int i = 0; i < dirtyCount; i++) {
				screenGraphics.setClip(dirtyRects[i][0], dirtyRects[i][1], dirtyRects[i][2] - dirtyRects[i][0],
						dirtyRects[i][3] - dirtyRects[i][1]);
				// The offscreen image lines up with the screen, so it is drawn at 0,0 and the clip
				// alone selects the rectangle.
				screenGraphics.drawImage(offscreenImage, dirtyRects[i][0] - dirtyRects[i][0], dirtyRects[i][1] - dirtyRects[i][1], 0);
				 screenGraphics.setClip(0, 0, 128, 140);
			}

			dirtyCount = 0;
		}

		private static void animateScroll() {
			// This loop variable hides the static counter, so the actor list head is left
			// untouched.
			for (int counter = 0; counter < 2; counter++) {
				int dx;
				if (abs(dx = viewRect[3][counter] - viewRect[1][counter]) >= 1) {
					// Dividing by 1 moves the whole remaining distance in one step.
					viewRect[1][counter] += dx / 1;
					viewRect[1][counter + 2] += dx / 1;
					int i;
					if ((i = dx < 0 ? 1 : 0) != 0) {
						if (counter == 0) {
							Actor.state.posX[0] = viewRect[1][0] + 115;
						}

						if (counter == 1) {
							Actor.state.posY[0] = viewRect[1][3] - 5;
						}
					} else {
						if (counter == 0) {
							Actor.state.posX[0] = viewRect[1][0] + 10;
						}

						if (counter == 1) {
							Actor.state.posY[0] = viewRect[1][3] - 80;
						}
					}

					// Steps the state actor 3 pixels at a time until hitTest stops returning 2.
					// This loops forever if every position returns 2.
					while (Actor.state.hitTest(Actor.state.posX[0], Actor.state.posY[0]) == 2) {
						if (counter == 0) {
							if (i != 0) {
								Actor.state.posX[0] -= 3;
							} else {
								Actor.state.posX[0] += 3;
							}
						} else if (i != 0) {
							Actor.state.posY[0] -= 3;
						} else {
							Actor.state.posY[0] += 3;
						}
					}

					// Ends the loop, so at most one axis scrolls per call.
					counter = 2;
				} else if (dx != 0) {
					System.out.println("!= 0");
					System.out
							.println(new StringBuffer().append(" sdgbasukgbew> 5    dist ").append(dx).toString());
					viewRect[1][counter] = viewRect[3][counter];
					viewRect[1][counter + 2] = viewRect[3][counter + 2];
				}
			}
		}

		public static void setMenu(int menu, int positionX, int positionY) {
			cardIndexX = menu;
			cardIndexY = positionX;
			maxCardIndex = positionY;
			// -1 means there is no previously highlighted entry to redraw.
			dealerIndex = -1;
			if (menu == 0) {
				updateLabels(0, 7, 0);
				refreshCommands();
			} else if (menu == 10) {
				updateLabels(4, 7, 0);
				refreshCommands();
			} else if (menu == 11) {
				int nextIndex = textRenderer.currentPalette;
				textRenderer.currentPalette = 0;
				textRenderer.currentPalette = nextIndex;
				updateLabels(4, 7, 0);
				refreshCommands();
			}
		}

		private static void drawMainMenu(Graphics g) {
			if ((flags & 8) != 0) {
				int counter = 0;
				int position;
				for (position = 0; position < 7; position++) {
					// Entries are rotated so that the selected one is drawn last, at position 0
					// (extraBytes[0] and [1]).
					int selectedIndex = (position + headerData[2][1]) % 7;
					if (headerData[2][1] != selectedIndex) {
						sprites[116].drawSubFrames(g, 11, extraBytes[(position << 1) + 0] & 255,
								extraBytes[(position << 1) + 1] & 255, 0, 0, 0);
						sprites[116].drawSubFrames(g, selectedIndex + 0, extraBytes[(position << 1) + 0] & 255,
								extraBytes[(position << 1) + 1] & 255, 0, 0, 0);
					} else {
						counter = selectedIndex + 0;
					}
				}

				sprites[118].drawSubFrames(g, 3, 35, 50, 0, 0, 0);
				sprites[116].drawSubFrames(g, 7, extraBytes[0] & 255, extraBytes[1] & 255, 0, 0, 0);
				sprites[116].drawSubFrames(g, counter, extraBytes[0] & 255, extraBytes[1] & 255, 0, 0, 0);
				if ((headerData[2][3] & 1 << headerData[2][1]) != 0) {
					textRenderer.currentPalette = 0;
				} else {
					textRenderer.currentPalette = 1;
				}

				textRenderer.drawBytes(g, getBytes(1, menuData[2][headerData[2][1]] & 255), 96, 33, 33);
				if (cardIndexX == 2) {
					flags = 0;
				}
			}

		}

		private static void drawPopupMenu(Graphics g) {
			if ((flags & 8) != 0) {
				int i = 0;
				int j = 0;

				int n;
				for (n = 0; n < headerData[cardIndexX][0]; n++) {
					if ((headerData[cardIndexX][3] & 1 << n) != 0) {
						i++;
						textRenderer.measureBytes(g, getBytes(1, menuData[cardIndexX][n] & 255), cardIndexY, maxCardIndex,
								0);
						if (j < SpriteFont.extents[2] - SpriteFont.extents[0]) {
							j = SpriteFont.extents[2] - SpriteFont.extents[0];
						}
					}
				}

				// Width is the widest enabled label plus 15. Each row is 9 pixels high, and the
				// shadow is offset by 3,2.
				j += 15;
				g.setColor(3158064);
				g.fillRect(cardIndexY - 1, maxCardIndex, j, i * 9 + 2);
				g.setColor(16296048);
				g.fillRect(cardIndexY - 4, maxCardIndex - 2, j, i * 9 + 2);
				g.setColor(14096801);
				g.drawRect(cardIndexY - 5, maxCardIndex - 3, j + 1, i * 9 + 3);
				drawMenuItems(g, 0, 9, -1, -1, j - 2, true, 1);
				if (currentState == 1) {
					n = maxCardIndex + 1;

					for (int k = 0; k < headerData[cardIndexX][0]; k++) {
						// Marks the entry whose menu id equals actorSpeed + 33.
						if (actorSpeed > -1 && actorSpeed + 33 == (menuData[cardIndexX][k] & 255)) {
							sprites[116].drawSubFrames(screenGraphics, 93, cardIndexY + j - 12, n + k * 9, 0, 0, 0);
							break;
						}
					}			
				}

				if (screenId == 10) {
					actionCode = 0;
				}

				flags = 0;
			}

		}

		private static void drawMenuFrame(Graphics g) {
			if ((flags & 8) != 0) {
				int menuSize = 0;
				for (menuSize = 0; menuSize < headerData[cardIndexX][0]; menuSize++) {
					sprites[116].drawSubFrames(g, 8, cardIndexY - 5, maxCardIndex + menuSize * 13 - 3, 0, 0, 0);
				}

				sprites[116].drawSubFrames(g, 10, cardIndexY - 5, maxCardIndex + menuSize * 13 - 3, 0, 0, 0);
				drawMenuItems(g, 0, 13, 9, 116, -1, true, 1);
				flags = 0;
			}

		}

		/**
		 * headerData[menu] holds the entry count at [0], the selected index at [1] and the enabled
		 * mask at [3]. The mask is a byte, so it covers 8 entries. Flag 8 redraws every entry.
		 * Flag 1 redraws only the previous (dealerIndex) and current selection.
		 */
		private static void drawMenuItems(Graphics g, int hAlign, int lineSpace, int frame, int spriteId, int barSize,
				boolean disableOnUnselect, int font) {
			if ((flags & 8) != 0 || (flags & 1) != 0) {
				int positionY = maxCardIndex;
				int prevFont;
				if (cardIndexX == 11) {
					prevFont = textRenderer.currentPalette;
					textRenderer.currentPalette = 0;
					textRenderer.drawBytes(screenGraphics, getBytes(0, 18), 64, 61, 33);
					textRenderer.currentPalette = prevFont;
				}

				for (prevFont = 0; prevFont < headerData[cardIndexX][0]; prevFont++) {
					// The highlight blinks: it is drawn only when actionTimer is even.
					if (prevFont == headerData[cardIndexX][1] && actionTimer % 2 == 0) {
						if (frame >= 0) {
							sprites[spriteId].drawSubFrames(g, frame, cardIndexY, positionY, 0, 0, 0);
							sprites[spriteId].computeBounds(clipRect, frame, 0, 0, 0, -cardIndexY, -positionY);
							System.arraycopy(clipRect, 0, clipRects[2], 0, clipRect.length);
						} else if (barSize > 0) {
							screenGraphics.setColor(16777215);
							screenGraphics.fillRect(cardIndexY - 3, positionY - 1, barSize, 9);
						}
					}
				
					if ((flags & 8) != 0 || prevFont == dealerIndex || prevFont == headerData[cardIndexX][1]) {
						if ((headerData[cardIndexX][3] & 1 << prevFont) != 0) {
							textRenderer.currentPalette = 0;
						} else {
							textRenderer.currentPalette = 3;
						}

						// disabled entries take no line when they are hidden
						if ((headerData[cardIndexX][3] & 1 << prevFont) == 0 && disableOnUnselect) {
							positionY -= lineSpace;
						} else {
							if ((menuData[cardIndexX][prevFont] & 255) == 28 && screenId == 6) {
								textRenderer.drawBytes(g, getBytes(font, menuData[cardIndexX][prevFont] & 255),
										cardIndexY - 7, positionY, hAlign);
							} else if (fontIndex == 0) {
								byte[] label;
								if ((menuData[cardIndexX][prevFont] & 255) == 123) {
									textRenderer.drawBytes(g, getBytes(font, menuData[cardIndexX][prevFont] & 255),
											cardIndexY - 7, positionY, hAlign);
								} else if (screenId == 10 && currentState == 2) {
									textRenderer.drawBytes(g, getBytes(font, menuData[cardIndexX][prevFont] & 255),
											cardIndexY, positionY + 2, hAlign);
								} else {
									textRenderer.drawBytes(g, getBytes(font, menuData[cardIndexX][prevFont] & 255),
											cardIndexY, positionY, hAlign);
								}

								if ((menuData[cardIndexX][prevFont] & 255) == 123
										&& (label = getBytes(0, altLabelFlag ? 29 : 30)) != null) {
									textRenderer.drawBytes(g, label, cardIndexY + SpriteFont.extents[2]
											- SpriteFont.extents[0] - 3, positionY, hAlign);
								}
							} else if (cardIndexX == 1) {
								textRenderer.drawBytes(g, getBytes(font, menuData[cardIndexX][prevFont] & 255),
										cardIndexY, positionY + 1, hAlign);
							} else {
								textRenderer.drawBytes(g, getBytes(font, menuData[cardIndexX][prevFont] & 255),
										cardIndexY, positionY, hAlign);
							}

							if (cardIndexX == 11 && (menuData[cardIndexX][prevFont] & 255) == 28) {
								byte[] label;
								if ((label = getBytes(0, altLabelFlag ? 29 : 30)) != null) {
									{
										textRenderer.drawBytes(g, label, cardIndexY + SpriteFont.extents[2]
												- SpriteFont.extents[0] - 3, positionY, hAlign);
									}
								}
							}
						}
					}

					positionY += lineSpace;
				}

				// -9 is ~8, which clears the full-redraw flag.
				flags &= -9;
			}

		}

		private static void drawSlider(int dstX1, int dstX2, int yPos) {
			sprites[117].drawSubFrames(screenGraphics, 32, dstX1, yPos, 0, 0, 0);
			sprites[117].drawSubFrames(screenGraphics, 32, dstX2, yPos, 1, 0, 0);
		}

		private static void drawBrackets(int dstX, int dstY1, int dstY2) {
			sprites[117].drawSubFrames(screenGraphics, 33, dstX, dstY1, 0, 0, 0);
			sprites[117].drawSubFrames(screenGraphics, 34, dstX, dstY2, 0, 0, 0);
		}

		/**
		 * Moves to the next or previous enabled entry and wraps at the entry count. The search
		 * never ends if no entry is enabled. Screen 6 asks for a partial redraw; other screens
		 * redraw everything.
		 */
		private static void moveMenuCursor(int direction) {
			int nextIndex;
			if ((direction & 1) != 0 && (keyMask & 2304) != 0 || (direction & 2) != 0 && (keyMask & 8256) != 0) {
				setMenuState(2);
				dealerIndex = headerData[cardIndexX][1];
				if (screenId != 6) {
					flags = 8;
				} else {
					flags |= 1;
				}

				nextIndex = (headerData[cardIndexX][1] + 1) % headerData[cardIndexX][0];

				while ((headerData[cardIndexX][3] & 1 << nextIndex) == 0) {
					nextIndex = (nextIndex + 1) % headerData[cardIndexX][0];
				}

				headerData[cardIndexX][1] = (byte) nextIndex;
				return;
			}

			if ((direction & 1) != 0 && (keyMask & 1028) != 0 || (direction & 2) != 0 && (keyMask & 4112) != 0) {
				setMenuState(2);
				dealerIndex = headerData[cardIndexX][1];
				if (screenId != 6) {
					flags = 8;
				} else {
					flags |= 1;
				}

				nextIndex = headerData[cardIndexX][1];
				if (--nextIndex < 0) {
					nextIndex += headerData[cardIndexX][0];
				}

				while ((headerData[cardIndexX][3] & 1 << nextIndex) == 0) {
					--nextIndex;
					if (nextIndex < 0) {
						nextIndex += headerData[cardIndexX][0];
					}
				}

				headerData[cardIndexX][1] = (byte) nextIndex;
			}

		}

	}
