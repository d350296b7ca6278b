import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends PixelCanvas implements Runnable {
	String[] menuLabels;
	Menu confirmMenu;
	Menu armPanel;
	public int effectCount=0;
	static Image hitImage;
	GameObject largePool;
	GameObject battlePanel;
	public boolean hasPanels;
	public int gameSpeed=1;
	public int mapIndex;
	boolean dirty;
	/**
	 * Packs four 0..255 levels into one ARGB int, with alpha in the top byte. A level above 255
	 * would spill into the next channel. The value is computed once, when the class loads.
	 */
	public static int packedColor = GameScreen.alphaLevel * 16777216 + GameScreen.redLevel * 65536
			+ GameScreen.greenLevel * 256 + GameScreen.blueLevel;
	static int[] buttonX= { 100, 81, 62, 102, 86 };
	static int[] levelThresholds = { 14, 34, 61, 50, 80 };
	static byte screenState;
	public static int frameDelay;
	static Image numberImage;
	static Image adImage;
	Image backImage2;
	Image badgeImage;
	Image barImage;
	Image mainImage;
	Image alertImage;
	Image backgroundImage;
	Image menuImage;
	Image backBuffer;
	Image[] heroFrames;
	Image[][] armImages;
	int frameCount;
	static ResourceLoader battleResources;
	/**
	 * These are RGB values 0xFF0000, 0xFFFFFF, 0x000000 and 0xFFFF00.
	 */
	static int highlightColor = 16711680;
	static int textColor = 16777215;
	static int fillColor = 0;
	static int COLOR_YELLOW = 16776960;
	byte lastState;
	Image[] tileImages;
	static Actor player;
	static ObjectList entities = new ObjectList(30);
	static ObjectList activeEntries = new ObjectList(3);
	public static int offsetX2;
	public static int offsetY2;
	int[] damageValues;
	int lineOffset;
	int mapCols;
	int cellWidth;
	int cellHeight;
	int frameIndex;
	String label;
	public static Random random = new Random();
	boolean spotlightOn;
	boolean finished;
	int effectTimer;
	Image[] alertFrames;
	/**
	 * The slot arrays are sized from MAX_SLOTS once, at class load. Changing MAX_SLOTS later does
	 * not resize them.
	 */
	static byte MAX_SLOTS = 5;
	static boolean[] slotUsed = new boolean[MAX_SLOTS];
	static int[] slotX = new int[MAX_SLOTS];
	static int[] slotY = new int[MAX_SLOTS];
	static byte[] slotFlags = new byte[MAX_SLOTS];
	int gold;
	public int activeSlot;
	int[] expPoints;
	int[] levels;
	static int[] atkBonus = new int[3];
	static int[] hpMax = new int[3];
	static int[] baseDef = new int[3];
	static int[] mpMax = new int[3];
	static int[] attackBonus = new int[3];
	int[] extraStats;
	int[] bonusStats;
	Menu equipPopup;
	Menu mainMenu;
	Menu sideMenu;
	Menu categoryMenu;
	Menu battleMenu2;
	Menu dialog;
	Menu battleMenu;
	Menu confirmMenu2;
	Menu equipMenu;
	Menu infoMenu;
	Menu gameOverMenu;
	Menu menuAlert;
	Menu menuStart;
	Menu activeMenu;
	static String[] keyNames;
	String currentName;
	int blinkTimer;
	int enemyIndex;
	int enemyLevel;
	int enemyAttack;
	boolean dialogOpen;
	static String[] dialogLines;
	int pendingValue;
	String areaName;
	private static int labelIndex;
	private static ObjectList effectQueue;
	public int[] dropTable;
	public final int[] heroLevels;
	public int overlayColor;
	public ObjectList effectQueue2;
	public boolean inBattle;
	public byte[] dataBytes;
	public byte statusCode;
	public boolean backgroundReady2;
	public int mapCount;
	public int centerX;
	public int centerY;
	public int[] arcX;
	public int[] arcY;
	public int[] arcW;
	public int[] arcH;
	public int[] arcColor;
	public int ringCount;
	public boolean checkMode;
	public boolean headVisible;
	int baseY;
	int baseX;
	public String bgName;
	public int[] pathX;
	public int[] pathY;
	public int[] startSteps;
	public int[] routeX;
	public int[] routeY;
	public int[] itemOrder;
	public int[] fireX;
	public int[] fireY;
	public int[] endSteps;
	public boolean[] queueFlags;
	public int nextIndex;
	public int count;
	public int activeCount;
	public Image[] fadeImages;
	public boolean fading;
	public int dirtyCounter;
	public String[] labelNames;
	public int[] labelValues;
	public Image fadeImage;
	public int offsetX;
	public int offsetY;
	public int scrollX;
	public int scrollY;
	public int lastAction;
	public int counter;
	boolean shaking;
	public boolean inTown;
	public int cellW;
	public int cellH;
	public int gridCols;
	public int gridRows;
	public Image backImage;
	public int frameTick;
	public int bombLeft;
	public int bombTop;
	public int bombRight;
	public int bombBottom;
	public int fadeLevel;
	public int colSel;
	public int cellPad;
	public int cellSize2;
	public Image[] cellImages;
	public int shotAngle;
	public Image cachedScreen;
	public Image[] keyFrames;
	public Image[] secondaryImages;
	public int frameCounter2;
	public int loadedIndex;
	public boolean onSwitchTile;
	public String[] labelTexts;
	public String[] shotDescs;
	public boolean switchChanged;
	public boolean showBadge;
	int blinkCount;

	public void drawTile(Graphics g, int col, int line, int x, int y) {
		// Tiles outside the map are skipped. Tile values are 1-based indexes into tileImages, with
		// 0 meaning empty. (x, y) is the tile drawn at the screen origin.
		if ((col < lineOffset) && (line < mapCols) && (col >= 0) && (line >= 0)) {
			g.setColor(fillColor);
			g.fillRect((col - x) * cellWidth, (line - y) * cellHeight, cellWidth, cellHeight);
			if (tileValue(col, line, 0) != 0)
				drawImageIfPresent(g, tileImages[tileValue(col, line, 0) - 1], (col - x) * cellWidth, (line - y) * cellHeight);
			if (tileValue(col, line, 1) > 0)
				drawImageIfPresent(g, tileImages[tileValue(col, line, 1) - 1], (col - x) * cellWidth, (line - y) * cellHeight);
		}
	}

	public void drawFrame(Graphics g) {
		// Keeps only the part of the scroll offset that falls inside one cell. For example,
		// offsetX2 = -37 with cellWidth 16 gives -37 + 32 = -5. Integer division truncates toward
		// zero, so this holds for offsets of zero or less. cellWidth and cellHeight must be
		// nonzero.
		int i = offsetX2 + Math.abs(offsetX2 / cellWidth * cellWidth);
		int j = offsetY2 + Math.abs(offsetY2 / cellHeight * cellHeight);
		int k;
		int l;
		// screen shake while the counter runs
		if (shaking && counter < lastAction) {
			// nextInt() can be negative, so each offset is -1, 0 or 1. The shake lasts until
			// counter reaches lastAction.
			k = random.nextInt() % 2;
			l = random.nextInt() % 2;
			counter++;
		} else {
			l = 0;
			k = 0;
		}
		drawImageIfPresent(g, backBuffer, i + k, j + l);
	}

	public void paint(Graphics g) {
		g.setFont(defaultFont);
		switch (screenState) {
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 18:
		case 20:
		case 22:
		case 23:
		case 37:
		case 75:
			// Every eighth frame a new particle group is spawned. A quarter of the particles start
			// up to 63 pixels left of the buffer, another quarter up to 63 pixels right of it, and
			// the rest inside it.
			if (cellPad > 0 && frameCount % 8 == 0) {
				int startX = 0;
				int startY = 0;
				if (cellPad == 1) {
					GameObject particles = new GameObject(cellImages, cellSize2, 0);
					for (int i = 0; i < cellSize2; i++) {
						int posx = Math.abs(random.nextInt() % bufferWidth);
						int t = Math.abs(random.nextInt() % 4);
						if (t == 0) {
							posx = ((-1) * Math.abs(random.nextInt() % 64));
						} else if (t == 3) {
							posx = Math.abs(random.nextInt() % 64) + bufferWidth;
						}
						// In this style the third argument is -59..-1 and the fourth is -3..-1.
						particles.setParticle(i,
								posx, random.nextInt() % 30 - 30, (-(Math.abs(random.nextInt() % 3) + 1)), 8, screenWidth / 2);
					}
					effectQueue2.add(particles);
				} else if (cellPad == 2) {
					GameObject particles = new GameObject(cellImages, cellSize2, 0);
					for (int i = 0; i < cellSize2; i++) {
						int posx = Math.abs(random.nextInt() % bufferWidth);
						int t = Math.abs(random.nextInt() % 4);
						if (t == 0) {
							posx = ((-1) * Math.abs(random.nextInt() % 64));
						} else if (t == 3) {
							posx = Math.abs(random.nextInt() % 64) + bufferWidth;
						}
						// In this style the third argument is -29..0, the fourth is -2..2, and the
						// fifth alternates 4 and 3.
						particles.setParticle(i, posx, (-1) * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - i % 2, screenWidth / 2);
					}
					effectQueue2.add(particles);
				}
			}
			// States 22 and 23 draw the map only when entered from state 16.
			if ((screenState != 23 && screenState != 22) || lastState == 16) {
				// Any exception here silently ends the scene drawing for this frame. The menus and
				// labels after the catch still draw.
				try {
					if (cellWidth != 0 && cellHeight != 0 && screenState != 9) {
						g.setColor(0);
						g.fillRect(0, 0, bufferWidth, screenWidth);
						paintScene();
						drawFrame(g);
						int darkness = 0;
						if (colSel != 0) {
							// fadeLevel is the alpha byte of a near-black wash. It grows by 2
							// every other frame until it reaches colSel, so colSel should stay at
							// or below 255 to keep it within one byte.
							drawFrameBuffer(g, (fadeLevel << 24) | 0x60606, 0, 0, bufferWidth, screenWidth, false);
							if (frameCount % 2 == 0 && fadeLevel < colSel)
								fadeLevel += 2;
							// darkness also sets the badge position. darkness/2 - width - 20 keeps
							// the badge off screen at 0 and slides it to 40 - width at the cap of
							// 120.
							darkness = fadeLevel;
							if (darkness > 120)
								darkness = 120;
						}
						if (finished) {
							// The test uses the value before the increment, so the timer runs
							// 1..31 then 0, a 32-frame cycle. The effect spawns once per cycle,
							// within about 29 pixels of the centre.
							if (effectTimer++ > 30)
								effectTimer = 0;
							if (effectTimer == 10)
								spawnEffect(random.nextInt() % 30 + bufferWidth / 2, random.nextInt() % 30 + screenWidth / 2 - 20, 50, 40, 0, 0, false);
						}
						if (checkMode) {
							// Arcs are drawn from the last to the first so index 0 ends on top.
							// The optional black head arc covers them all.
							for (int k1 = arcX.length - 1; k1 >= 0; k1--) {
								g.setColor(arcColor[k1]);
								g.fillArc(arcX[k1] + offsetX2, arcY[k1] + offsetY2, arcW[k1], arcH[k1], 0, 180);
							}
							if (headVisible) {
								g.setColor(0);
								g.fillArc(centerX + offsetX2, centerY + offsetY2, baseY, baseX, 0, 180);
							}
						}
						if (fading) {
							// highlight the route tile the player stands on
							for (int l1 = 0; l1 < routeX.length; l1++) {
								// The player's tile is taken at the sprite's horizontal centre and
								// bottom edge. Only the first matching route tile gets the
								// four-colour flashing ring, which extends 5 pixels past the cell.
								if ((player.posX + player.width / 2) / cellWidth != routeX[l1]
										|| (player.posY + player.height) / cellHeight != routeY[l1])
									continue;
								int j2 = frameCount % 4;
								int l2 = 0;
								switch (j2) {
								case 0:
									l2 = 15856652;
									break;

								case 1:
									l2 = 15060001;
									break;

								case 2:
									l2 = 15046945;
									break;

								case 3:
									l2 = 3540740;
									break;

								default:
									break;
								}
								g.setColor(l2);
								g.fillArc(routeX[l1] * cellWidth - 5 + offsetX2, routeY[l1] * cellHeight - 5 + offsetY2,
										cellWidth + 10, cellHeight + 10, 0, 360);
								break;
							}
						}
						if (cachedScreen != null) {
							// The loop joins consecutive route points and stops one short, so the
							// last point's image is drawn after it. routeX must not be empty.
							for (int i2 = 0; i2 < routeX.length - 1; i2++) {
								g.setColor(textColor);
								g.drawLine(routeX[i2] * cellWidth + offsetX2 + cellWidth / 2, routeY[i2] * cellHeight
										+ offsetY2 + cellHeight / 2, routeX[i2 + 1] * cellWidth + offsetX2 + cellWidth / 2,
										routeY[i2 + 1] * cellHeight + offsetY2 + cellHeight / 2);
								drawImageIfPresent(g, cachedScreen, routeX[i2] * cellWidth + offsetX2, routeY[i2] * cellHeight
										+ offsetY2);
							}
							drawImageIfPresent(g, cachedScreen, routeX[routeX.length - 1] * cellWidth + offsetX2, routeY[routeX.length - 1] * cellHeight + offsetY2);
						}
						if (secondaryImages != null) {
							// One more fire appears every eight frames, capped at fireX.length.
							// secondaryImages needs at least two frames.
							if (frameCount % 8 == 0)
								frameCounter2++;
							if (frameCounter2 > fireX.length)
								frameCounter2 = fireX.length;
							for (int k2 = 0; k2 < frameCounter2; k2++)
								drawImageIfPresent(g, secondaryImages[frameCount % 2], fireX[k2] * cellWidth + offsetX2, fireY[k2]
										* cellHeight + offsetY2);

						}
						if (fading) {
							// Items not yet flagged sit at their start step. Flagged items are
							// drawn at their end step.
							for (int l2 = 0; l2 < itemOrder.length; l2++) {
								if (queueFlags[l2])
									continue;
								drawImageIfPresent(g, fadeImages[l2], pathX[startSteps[l2]] * cellWidth + offsetX2, pathY[startSteps[l2]]
										* cellHeight + offsetY2);
							}

							// On the last path step the newest activeCount entries of itemOrder
							// are drawn (indexes count-activeCount to count-1). Otherwise the
							// first activeCount entries are drawn.
							if (nextIndex == pathX.length - 1 && activeCount < count) {
								for (int i3 = count - activeCount; i3 < count; i3++)
									if (queueFlags[itemOrder[i3]])
										drawImageIfPresent(g, fadeImages[itemOrder[i3]], pathX[endSteps[itemOrder[i3]]] * cellWidth
												+ offsetX2, pathY[endSteps[itemOrder[i3]]] * cellHeight + offsetY2);

							} else {
								for (int j3 = 0; j3 < activeCount; j3++)
									if (queueFlags[itemOrder[j3]])
										drawImageIfPresent(g, fadeImages[itemOrder[j3]], pathX[endSteps[itemOrder[j3]]] * cellWidth
												+ offsetX2, pathY[endSteps[itemOrder[j3]]] * cellHeight + offsetY2);

							}
						}
						if (keyFrames != null) {
							// stepping on or off the switch tile at (16, 17) toggles it
							if (!onSwitchTile && (player.posX + player.width / 2) / cellWidth == 16
									&& (player.posY + player.height + 10) / cellHeight == 17) {
								onSwitchTile = true;
								loadedIndex++;
								switchChanged = true;
							}
							if (onSwitchTile
									&& ((player.posX + player.width / 2) / cellWidth != 16 || (player.posY + player.height + 10) / cellHeight != 17)) {
								onSwitchTile = false;
								loadedIndex++;
								switchChanged = true;
							}
							// Dialogs open when loadedIndex % 6 is 1 or 3, i.e. the first and
							// second step onto the tile in each run of six changes. Only the third
							// step (loadedIndex exactly 5) loads the ball and fire images.
							// switchChanged makes each change act once.
							if ((loadedIndex % 6 == 1 || loadedIndex % 6 == 3) && switchChanged) {
								switchChanged = false;
								lastState = screenState;
								// A large enemyIndex keeps the prompt image hidden in state 14,
								// which draws it only when enemyIndex is 0 or less.
								enemyIndex = 4500;
								String s2[] = this.shotDescs;
								int k3 = bufferWidth - 50;
								if (loadedIndex % 6 == 3) {
									s2 = labelTexts;
									k3 = bufferWidth - 80;
								}
								dialog = new Menu(null, s2, 2,
										(screenWidth - s2.length * 17) / 2, s2.length, 1, k3);
								if (loadedIndex % 6 == 3)
									dialog.icons = fadeImages;
								dialog.cursor = -1;
								dialog.cursorVisible = false;
								screenState = 14;
							}
							if (loadedIndex == 5 && switchChanged) {
								switchChanged = false;
								cachedScreen = battleResources.loadImage("/ball.i");
								secondaryImages = splitImageFrames(battleResources.loadImage("/fire.i"), 10, 17, -1);
								effectQueue.clear();
								effectQueue.add("m");
								labelIndex = 0;
								setMode(3);
							}
							// Frame 0 shows while the player stands on the switch (odd
							// loadedIndex) and frame 1 otherwise, so keyFrames needs two images.
							drawImageIfPresent(g, keyFrames[(loadedIndex + 1) % 2], 16 * cellWidth + offsetX2,
									17 * cellHeight
											+ offsetY2);
						}
						// sort entities by their bottom edge so lower ones are drawn on top
						int[] depthKeys = new int[entities.size()];
						int[] order = new int[entities.size()];
						for (int l3 = 0; l3 < depthKeys.length; l3++) {
							depthKeys[l3] = ((Actor) entities.get(l3)).posY + ((Actor) entities.get(l3)).height;
							order[l3] = l3;
						}

						for (int j4 = 0; j4 < entities.size() - 1; j4++) {
							int k1 = depthKeys[j4];
							int i4 = order[j4];
							int j5 = j4;
							for (int k5 = j4 + 1; k5 < entities.size(); k5++)
								if (depthKeys[k5] < k1) {
									k1 = depthKeys[k5];
									i4 = order[k5];
									j5 = k5;
								}

							depthKeys[j5] = depthKeys[j4];
							depthKeys[j4] = k1;
							order[j5] = order[j4];
							order[j4] = i4;
						}

						for (int k4 = 0; k4 < order.length; k4++) {
							Actor actor = (Actor) entities.get(order[k4]);
							if (!actor.visible)
								continue;
							if (isOnScreen(actor)) {
								actor.paint(g, offsetX2, offsetY2);
								// Only on-screen actors of kind 0, 1 or 2 advance their animation.
								if (actor.kind == 0 || actor.kind == 1 || actor.kind == 2)
									actor.animTick++;
							}
						}

						if (effectCount > 0) {
							// This alternates blinkCount between 0 and 1 each frame.
							if (blinkCount++ >= 1)
								blinkCount = 0;
							for (int l4 = 0; l4 < effectCount; l4++)
								drawEnemy(g, l4);
						}
						if (hasPanels) {
							if (largePool != null)
								largePool.paintLayer(g, gameSpeed);
							if (gameSpeed == 2 && battlePanel != null) {
								battlePanel.setOrigin(0, 0);
								if (hitImage != null)
									battlePanel.paintOverlay(g, hitImage);
							}
						}
						if (showBadge)
							drawImageIfPresent(g, badgeImage, darkness / 2 - badgeImage.getWidth() - 20, 20);
						if (checkMode && ringCount >= 0 && ringCount < 7 && frameCount % 2 == 0 && !headVisible) {
							g.setColor(textColor);
							g.drawArc(arcX[ringCount] + offsetX2, arcY[ringCount] + offsetY2,
									arcW[ringCount],
									arcH[ringCount], 0, 180);
							if (ringCount == 0)
								g.drawArc(centerX + offsetX2, centerY + offsetY2, baseY, baseX, 0, 180);
							else
								g.drawArc(arcX[ringCount - 1] + offsetX2, arcY[ringCount - 1] + offsetY2,
										arcW[ringCount - 1],
										arcH[ringCount - 1], 0, 180);
						}
						// slotFlags holds each slot's current alertFrames index. The frame is
						// drawn first, then advanced.
						for (int i5 = 0; i5 < MAX_SLOTS; i5++)
							if (slotUsed[i5]) {
								drawImageIfPresent(g, alertFrames[slotFlags[i5]], slotX[i5] + offsetX2,
										slotY[i5] + offsetY2);
								slotFlags[i5]++;
								// On the first frame, a player box lying fully inside a wider area
								// is pushed back. That area runs from the frame size plus 5 before
								// slotX/slotY to twice the frame size plus 10 past it. With
								// 16-pixel frames at slotX 100, the x range is 79 to 142. The
								// facing direction is saved and restored around the push and the
								// three cursor moves.
								if (slotFlags[i5] == 1) {
									int k = slotX[i5] - alertFrames[0].getWidth() - 5;
									int l = slotY[i5] - alertFrames[0].getHeight() - 5;
									int i1 = slotX[i5] + alertFrames[0].getWidth() * 2 + 10;
									int j1 = slotY[i5] + alertFrames[0].getHeight() * 2 + 10;
									if (player.posX > k && player.posY > l && player.posX + player.width < i1 && player.posY + player.height < j1) {
										byte byte0 = player.direction;
										player.pushBack(byte0);
										moveCursor(player.direction);
										moveCursor(player.direction);
										moveCursor(player.direction);
										player.setDirection(byte0);
									}
								} else if (slotFlags[i5] >= alertFrames.length) {
									slotUsed[i5] = false;
									int j = slotX[i5] + alertFrames[0].getWidth() / 2;
									int k1 = slotY[i5] + alertFrames[0].getHeight() / 2;
									if (j >= bombLeft && j <= bombLeft + bombRight && k1 >= bombTop && k1 <= bombTop + bombBottom)
										saveEntry(bgName);
								}
							}

						if (spotlightOn) {
							// darken everything except a 64x64 window around the player
							int i5 = player.screenX + player.width / 2 - 32;
							int k5 = player.screenY + player.height / 2 - 32;
							g.setColor(0);
							g.fillRect(0, 0, bufferWidth, k5);
							g.fillRect(0, k5 + 64, bufferWidth, screenWidth);
							g.fillRect(0, k5, i5, 64);
							g.fillRect(i5 + 64, k5, bufferWidth, screenWidth);
							drawImageIfPresent(g, backImage2, i5, k5);
							drawSpriteAt(g, backImage2, i5 + (64 - backImage2.getWidth()), k5, currentMode);
							drawSpriteAt(g, backImage2, i5 + (64 - backImage2.getWidth()), k5
									+ (64 - backImage2.getHeight()), lives);
							drawSpriteAt(g, backImage2, i5, k5 + (64 - backImage2.getHeight()), selectedIndex);
						}
					}
					for (int l5 = 0; l5 < effectQueue2.size(); l5++)
						((GameObject) effectQueue2.get(l5)).paint(g);
				} catch (Exception exception) {
				}
				if (categoryMenu != null && screenState == 16) {
					drawFrameBuffer(g, packedColor, 0, categoryMenu.y - 5, bufferWidth, 40, false);
					g.setColor(highlightColor);
					g.drawLine(0, categoryMenu.y - 5, bufferWidth, categoryMenu.y - 5);
					g.drawLine(0, categoryMenu.y + 35, bufferWidth, categoryMenu.y + 35);
					categoryMenu.paint(g);
					drawImageIfPresent(g, barImage, categoryMenu.x - 5, categoryMenu.y + 11);
					drawSpriteAt(g, barImage, categoryMenu.x + categoryMenu.getWidth() - 1, categoryMenu.y
							+ 11, currentMode);
				}
				if (infoMenu != null) {
					// For the first two frames only a 20x20 panel is drawn. The break then leaves
					// the whole switch, skipping the radar and the labels below.
					if (dirtyCounter <= 1) {
						drawPanel(g, (bufferWidth - 20) / 2, (screenWidth - 20) / 2, 20, 20, true);
						dirtyCounter++;
						break;
					}
					drawDetailPanel(g);
				}
				if (inTown) {
					// radar in the top right corner
					int i6 = 30;
					gridCols = bufferWidth - 10 - i6 / 2;
					gridRows = 10 + i6 / 2;
					int l6 = bufferWidth - 10 - i6;
					int j7 = 10;
					g.setColor(65280);
					g.fillArc(l6 - 2, j7 - 2, i6 + 4, i6 + 4, 0, 360);
					int m6 = l6 + cellW;
					int m7 = j7 + cellH;
					int k6 = m6 + (gridCols - l6 - player.posX / cellWidth);
					int l7 = m7 + (gridRows - j7 - player.posY / cellHeight);
					// Clip to the inner square so the line and mark stay inside the circle, then
					// restore the full-screen clip.
					g.setClip(l6 + 2, j7 + 2, i6 - 4, i6 - 4);
					g.setColor(highlightColor);
					g.drawLine(k6, l7, gridCols, gridRows);
					g.drawArc(k6, l7, 1, 1, 0, 360);
					g.drawArc(k6 - 1, l7 - 1, 2, 2, 0, 360);
					g.setClip(0, 0, bufferWidth, screenWidth);
					// Anchor 20 is Graphics.TOP | LEFT.
					g.drawImage(backImage, gridCols - backImage.getWidth() / 2, gridRows - backImage.getHeight() / 2, 20);
				}
				if (areaName != null)
					drawOutlinedString(g, areaName, 2, 2, 0, 16776960);
				drawOutlinedString(g, "#键购买物品装备", 2, screenWidth - defaultFont.getHeight() - 3, 0, 16776960);
			}
			break;

		case 39:
			System.out.println("sms-------------good---------------sms");
			paintScene();
			drawFrame(g);
			if(armPanel != null) {
				armPanel.paint(g);
			}
			break;

		case 88:
			paintScene();
			drawFrame(g);
			if(confirmMenu != null)
				confirmMenu.paint(g);
			break;

		case 89:
			drawPanel(g, 25, 28, 128, 138, true);
			g.setFont(smallFont);
			for (int i = 0; i < menuLabels.length; i++)
				drawOutlinedString(g, menuLabels[i],
						(bufferWidth - smallFont.stringWidth(menuLabels[i])) / 2, 40 + i * 15, 16776960, 0);
			break;

		default:
			break;
		}
		switch (screenState) {
		case 22:
			sideMenu.paint(g);
			break;

		default:
			break;
		}
		switch (screenState) {
		case 9: {
			g.setColor(0);
			g.fillRect(0, 0, bufferWidth, screenWidth);
			// Returning here avoids dividing by frameTick when it is 0, and it also skips the last
			// switch.
			if (frameTick <= 0)
				return;
			g.setColor(16768000);
			int k2 = 6;
			// Progress labelIndex/frameTick scales to 115 pixels of bar and 120 pixels of sprite
			// travel. For example, 3 of 6 gives 57 and 60.
			int k1 = labelIndex * 115 / frameTick;
			if (k1 > 115)
				k1 = 115;
			if (effectQueue != null) {
				g.fillRect(columnOffset + 6, pixelCount + screenWidth / 2, k1, 12);
			}
			drawPanel(g, columnOffset + 4, pixelCount + screenWidth / 2, 120, 13, false);
			int i2 = frameIndex % 2;
			int l1 = labelIndex * 120 / frameTick;
			if (l1 > 120)
				l1 = 120;
			if (effectQueue != null && armImages[0][i2] != null)
				drawSpriteAt(g, armImages[0][i2], columnOffset + l1, pixelCount + screenWidth / 2 - 30, currentMode);
			break;
		}

		case 12: {
			int k1 = indexOfUnitByName(currentName);
			int k4 = 0;
			Actor actor = null;
			if (k1 >= 0) {
				actor = getEntity(k1);
				k4 = actor.width;
			}
			drawPanel(g, 2, screenWidth - 56, bufferWidth - 4, 45, true);
			drawPanel(g, 2, screenWidth - 80, textWidth(currentName, defaultFont) + k4 + 14, 25, true);
			if (k1 >= 0) {
				g.setClip(6, screenWidth - 76, actor.width, 18);
				int l6 = 0 * actor.frameStep;
				if (l6 >= actor.frames.length)
					l6 = actor.frames.length - 1;
				drawImageIfPresent(g, actor.frames[l6], 6, screenWidth - 76);
				g.setClip(0, 0, bufferWidth, screenWidth);
			}
			drawOutlinedString(g, currentName, 8 + k4 + 3, screenWidth - 75, textColor, 0);
			int i7 = 0;
			// At most two keyNames lines are shown, starting at enemyAttack and 18 pixels apart.
			for (int l7 = enemyAttack; l7 < keyNames.length; l7++) {
				drawOutlinedString(g, keyNames[l7], 9, screenWidth - 67 + 17 + (l7 - enemyAttack) * 18, 0, textColor);
				if (++i7 >= 2)
					break;
			}

			drawImageIfPresent(g, adImage, bufferWidth / 2, screenWidth - 22 + blinkTimer);
			break;
		}

		case 14:
		case 37:
			if (gameOverMenu != null) {
				gameOverMenu.paint(g);
				if (gameOverMenu.openStep >= 3) {
					int j = gameOverMenu.x;
					int l1 = gameOverMenu.y;
					String s2 = ((Actor) activeEntries.get(activeSlot)).name;
					drawPanel(g, j, l1 - 25, defaultFont.stringWidth(s2) + 4, 24, true);
					drawOutlinedString(g, s2, j + 2, l1 - 22, highlightColor, textColor);
					for (int j2 = 0; j2 < armImages[1].length; j2++) {
						if (j2 == activeSlot)
							drawPanel(g, gameOverMenu.x + j2 * (armImages[1][j2].getWidth() + 2) + 3,
									gameOverMenu.y + 3, armImages[1][j2].getWidth() + 4,
									armImages[1][j2].getHeight() + 4,
									false);
						drawImageIfPresent(g, armImages[1][j2],
								gameOverMenu.x + j2 * (armImages[1][j2].getWidth() + 2) + 5, gameOverMenu.y + 5);
					}

				}
			}
			if (dialog != null) {
				if (dialogOpen) {
					g.setColor(0);
					g.fillRect(0, 0, bufferWidth, screenWidth);
				}
				// This parses as (loadedIndex == 0 && dialogLines is not empty) || loadedIndex >
				// 0.
				if (loadedIndex == 0 && dialogLines.length > 0 || loadedIndex > 0) {
					dialog.paint(g);
					if (enemyIndex <= 0 && dialog.openStep > 2)
						drawImageIfPresent(g, adImage, dialog.x + dialog.getWidth() - 10, dialog.y + dialog.getHeight()
								- 18 + frameIndex % 3);
				}
			}
			break;

		case 18:
			if (battleMenu2 != null)
				battleMenu2.paint(g);
			break;

		case 19:
		case 23:
		case 32:
		case 38:
			// For state 23 this breaks unless lastState is 19, so 23 shows the battle only when
			// entered from 19. States 19, 32 and 38 always draw it.
			if (screenState != 19 && screenState != 32 && screenState != 38
					&& (lastState != 19 || screenState != 23 && screenState != 22)) {
				break;
			}
			drawFrameBuffer(g, overlayColor, 0, 0, backBuffer.getWidth(), backBuffer.getHeight() + 10, true);
			drawBattle(g);
			if (inBattle && activeMenu != null)
				activeMenu.paint(g);
			if (battleMenu != null)
				battleMenu.paint(g);
			if (gameOverMenu != null)
				gameOverMenu.paint(g);
			if (infoMenu != null) {
				if (dirtyCounter <= 1) {
					dirtyCounter++;
				} else {
					drawDetailPanel(g);
				}
			}
			if (dialog != null) {
				dialog.paint(g);
				// enemyIndex sets how long the dialog stays. enemyLevel gains frameDelay per
				// paint; once it reaches enemyIndex, the dialog is dropped and the menu of the
				// state it interrupted resumes.
				enemyLevel += frameDelay;
				if (enemyLevel >= enemyIndex) {
					enemyLevel = 0;
					dialog = null;
					System.gc();
					if (lastState == 19 && battleMenu != null)
						battleMenu.resume();
					if (lastState == 32 && gameOverMenu != null)
						gameOverMenu.resume();
				}
			}
			if (confirmMenu2 != null)
				confirmMenu2.paint(g);
			break;

		case 20: {
			if (dirtyCounter <= 1) {
				drawPanel(g, (bufferWidth - 20) / 2, (screenWidth - 20) / 2, 20, 20, true);
				dirtyCounter++;
				break;
			}
			int j = pixelCount;
			// pixelCount is moved up 10 only while this panel draws and is restored below. Keep
			// any early break before this line.
			pixelCount -= 10;
			drawPanel(g, columnOffset, pixelCount, 128, 128, true);
			for (int i1 = 0; i1 < armImages[1].length; i1++) {
				if (i1 == activeSlot)
					drawPanel(g, columnOffset + 7 + i1 * 18 - 2, pixelCount + 7 - 2, armImages[1][i1].getWidth() + 4,
							armImages[1][i1].getHeight() + 4, false);
				drawImageIfPresent(g, armImages[1][i1], columnOffset + 7 + i1 * 18, pixelCount + 7);
			}

			drawImageIfPresent(g, heroFrames[1], columnOffset + 7, pixelCount + 28);
			drawImageIfPresent(g, heroFrames[2], columnOffset + 7, pixelCount + 40);
			drawOutlinedString(g, ((Actor) activeEntries.get(activeSlot)).name, columnOffset + 60, pixelCount + 5,
					highlightColor, textColor);
			drawImageIfPresent(g, heroFrames[3], columnOffset + 60, pixelCount + 23);
			equipMenu.paint(g);
			drawDigits(g, numberImage, gold + "", columnOffset + 23, pixelCount + 28, 6, 0);
			// The static stat arrays hold three entries, so the active entry's kind must be 0, 1
			// or 2.
			byte j1 = ((Actor) activeEntries.get(activeSlot)).kind;
			drawDigits(g, numberImage, levels[j1] + "", columnOffset + 29, pixelCount + 42, 6, 0);
			drawDigits(g, numberImage, expPoints[j1] + "", columnOffset + 29, pixelCount + 42 + 12, 6, 0);
			drawDigits(g, numberImage, extraStats[j1] + "", columnOffset + 29, pixelCount + 42 + 24, 6, 0);
			drawDigits(g, numberImage, bonusStats[j1] + "", columnOffset + 29, pixelCount + 42 + 36, 6, 0);
			drawDigits(g, numberImage, attackBonus[j1] + "", columnOffset + 29, pixelCount + 42 + 48, 6, 0);
			drawDigits(g, numberImage, atkBonus[j1] + "/" + hpMax[j1], columnOffset + 29, pixelCount + 42 + 60, 6, 0);
			drawDigits(g, numberImage, baseDef[j1] + "/" + mpMax[j1], columnOffset + 29, pixelCount + 42 + 72, 6, 0);
			pixelCount = j;
			if (equipPopup != null)
				equipPopup.paint(g);
			if (mapIndex == 25) {
				if (equipPopup != null) {
					equipPopup = null;
					System.gc();
				}
				dirty = false;
			}
			break;
		}

		case 75:
			mainMenu.paint(g);
			if (dirtyCounter <= 1) {
				dirtyCounter++;
				break;
			}
			drawColorBars(g, bufferWidth / 2 - 10, screenWidth / 2 - 57);
			break;

		default:
			break;
		}
		switch (screenState) {
		case 10: {
			g.setColor(0);
			g.fillRect(0, 0, bufferWidth, screenWidth);
			if (fadeImage == null)
				break;
			// Text is composed into fadeImage, which must be a mutable image for getGraphics to
			// work.
			Graphics g1 = fadeImage.getGraphics();
			if (backgroundReady2) {
				// type the current text out, eight characters per line
				if (labelNames != null && mapCount <= labelNames.length && labelNames[mapCount - 1] != null
						&& labelValues[mapCount - 1] < labelNames[mapCount - 1].length()) {
					offsetX = labelValues[mapCount - 1] / 8;
					offsetY = labelValues[mapCount - 1] % 8;
					// After four full rows, each new row first holds for seven frames and then
					// scrolls the view down one row.
					if (offsetX > 4 && offsetY == 0) {
						if (shotAngle < 7) {
							shotAngle++;
							frameIndex = 0;
							g.drawImage(fadeImage, 0, 0, 20);
							break;
						}
						shotAngle = 0;
						this.scrollY++;
					}
					g1.setColor(0);
					g1.fillRect(0, 0, bufferWidth, screenWidth);
					if (backgroundImage != null)
						g1.drawImage(backgroundImage, (bufferWidth - backgroundImage.getWidth()) / 2, 20, 20);
					g1.setColor(highlightColor);
					g1.setFont(defaultFont);
					g1.setClip(0, 90, bufferWidth, screenWidth - 90);
					offsetX = labelValues[mapCount - 1] / 8;
					offsetY = labelValues[mapCount - 1] % 8;
					// Rows before offsetX are complete because offsetX*8 <= value < length. The
					// last substring ends at value + 1, so neither goes past the text.
					if (offsetX >= 0 && offsetY >= 0) {
						for (int k = scrollY; k <= offsetX - 1; k++)
							drawOutlinedString(g1,
									"" + labelNames[mapCount - 1].substring(k * 8, k * 8 + 8), 20,
									90 + (k - scrollY) * 18, 150, textColor);

						drawOutlinedString(g1,
								"" + labelNames[mapCount - 1].substring(offsetX * 8, offsetX * 8 + offsetY + 1), 20,
								90 + (offsetX - scrollY) * 18, 150, textColor);
					}
					frameIndex = 0;
					labelValues[mapCount - 1]++;
				}
				if (fadeImage != null) {
					g.drawImage(fadeImage, 0, 0, 20);
					if (mapCount <= labelNames.length && labelValues[mapCount - 1] < labelNames[mapCount - 1].length() - 1) {
						for (int k = 0; k < 2; k++)
							if (k == 1) {
								int k1 = 0;
								if (offsetX > 0)
									k1 = offsetX * 8;
								drawOutlinedString(g1,
										"" + labelNames[mapCount - 1].substring(k1, offsetX * 8 + offsetY + 1), 20,
										90 + (offsetX - scrollY) * 18, 150, textColor);
							}

					}
				}
				if (labelValues[mapCount - 1] >= labelNames[mapCount - 1].length()) {
					scrollX++;
					// Once the whole text is typed, the wash starts after 20 * mapCount more
					// frames.
					if (scrollX >= 20 * mapCount) {
						// statusCode is a byte used as the alpha of a white wash. It steps 0, 8,
						// ... 120, wraps to -128 (alpha 0x80), then climbs to -8, which this check
						// pins at -1 (alpha 0xFF). Shifting left by 24 drops the sign-extended
						// bits, so -1 gives 0xFFFFFFFF.
						if (statusCode > -10 && statusCode < 0) {
							statusCode = -1;
						} else {
							statusCode += 8;
						}
						drawFrameBuffer(g,
								statusCode << 24 | 0xffffff, 0, 0, bufferWidth, screenWidth, false);
						break;
					}
					frameIndex = 0;
				}
			}
			break;
		}

		case 101: {
			g.drawImage(mainImage, 0, 0, 20);
			g.drawImage(menuImage, 0, 0, 20);
			String s1 = menuStart.items[menuStart.getSelected()];
			int j3 = textWidth(s1, defaultFont);
			int k4 = (bufferWidth - j3) / 2;
			drawImageIfPresent(g, alertImage, k4 - 10 + frameIndex % 3, 140);
			drawSpriteAt(g, alertImage, k4 + 5 - frameIndex % 3 + j3, 140, currentMode);
			// The empty save slot shows a fixed notice in yellow instead of its label.
			if (menuStart.getSelected() == menuStart.emptySlot) {
				drawOutlinedString(g, "没有存档", k4, 137, 0, COLOR_YELLOW);
				break;
			}
			drawOutlinedString(g, s1, k4, 137, 0, textColor);
			break;
		}

		case 102:
			g.drawImage(mainImage, 0, 0, 20);
			menuAlert.paint(g);
			break;

		default:
			break;
		}

	}

}
