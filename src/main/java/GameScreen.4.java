import javax.microedition.lcdui.Image;

public class GameScreen extends PixelCanvas implements Runnable {
	// number and command prefix for the SMS purchase
	String serviceCode = "000000000";
	String smsCodeB = "PRODUCT_CODE" + readResourceHeader("/sms.txt");
	Menu confirmMenu;
	Menu armPanel;
	static final String[] menuLabels2 = { "排名", "复活" };
	int menuState = 0;
	public static String[] shopItemNames;
	public int gameSpeed = 1;
	public int mapIndex;
	boolean dirty;
	public int cursorIndex;
	// y anchors of the popup for the five equipment slots
	static int[] levelThresholds = { 14, 34, 61, 50, 80 };
	static final String[] categoryNames = { "人物", "物品", "技能", "卷轴", "系统" };
	static byte screenState;
	static Image numberImage;
	static Image arrowImage;
	Image backImage2;
	Image barImage;
	int dialogChoice;
	Image[] heroFrames;
	Image[][] armImages;
	static ResourceLoader battleResources;
	static ResourceLoader resourceLoader;
	static int fillColor = 0;
	byte lastState;
	int effectType;
	static Actor player;
	static ObjectList activeEntries = new ObjectList(3);
	static Actor[] partyMembers;
	static Actor[] activeMembers;
	String[] mapTexts;
	int[] damageValues;
	int lineOffset, mapCols, cellWidth, cellHeight;
	static boolean flagCy, downPressed, flagBT, flagO, busy, exitRequested2;
	boolean animDone;
	int animX, animY;
	boolean animLoop;
	int frameIndex;
	String hint;
	boolean canSave;
	public static String[] itemNames2;
	public static String[] armDescs;
	public static String[] skillDescs;
	boolean attacking;
	public int activeSlot;
	/**
	 * Rows are character kinds and columns are the five slots. Values are item indices, or -1 or
	 * itemCounts2.length for an empty slot.
	 */
	static byte[][] equipSlots = new byte[3][5];
	static int[] itemCounts2;
	byte armType;
	byte colCount;
	int[] levels;
	/**
	 * Holds, per character kind, the points that skills spend.
	 */
	static int[] baseDef = new int[3];
	Menu equipPopup;
	Menu mainMenu;
	Menu dialogMenuA;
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
	static String[] keyNames;
	int enemyLevel;
	int enemyAttack, pendingArgA;
	public static int gameState;
	public int[] activeIndices;
	public int levelCount;
	public int activeIndex3;
	public final int[] heroExp;
	public ObjectList effectQueue2;
	public boolean inBattle;
	public int menuTimer;
	public byte[][] bitMasks;
	public String[] itemNames;
	public int[] itemCounts;
	public int mapCount;
	public static final int MAX_LEVEL = 7;
	public int[] curveA;
	public int[] curveB;
	public int[] curveC;
	public int[] curveF;
	public int[] counts;
	public boolean[] queueFlags;
	public int nextIndex;
	public int count;
	public int activeCount;
	public boolean fading;
	public int dirtyCounter;
	public int bombLeft;
	public boolean cellFlag;
	public int cellIndex;
	public boolean finished2;
	public boolean addX;
	public boolean hasBackground;
	public boolean healing;
	boolean multiSelect;
	public byte armType2;

	public void keyPressed(int code) {
		if (busy)
			return;
		// Key 42 ('*') cycles the speed 1, 2, 3, 1. The test reads the value before the increment,
		// so 3 fails it and resets to 1. In state 11 the same key also drops a bomb.
		if (code == 42 && (gameSpeed++ > 2 || gameSpeed == 0)) {
			gameSpeed = 1;
		}
		switch (screenState) {
		case 10: {
			busy = true;
			// busy stays set after this, so every later key is dropped at the top until it is
			// cleared.
			frameIndex = itemCounts[itemNames.length - 1] + 16;
			mapCount = itemNames.length;
			break;
		}
		case 11: {
			if (attacking)
				return;
			switch (code) {
			case -7:
				openSystemMenu();
				lastState = 11;
				break;
			case -6: {
				if (hasBackground)
					break;
				barImage = resourceLoader.loadImage("/la.i");
				Image[] images = PixelCanvas.splitImage(resourceLoader.loadImage("/i.i"), 17, 21, -1);
				categoryMenu = new Menu(images, 0, PixelCanvas.screenHeight - 40, 1, 5);
				categoryMenu.itemWidth = 30;
				categoryMenu.itemHeight = 21;
				categoryMenu.labels = categoryNames;
				categoryMenu.showBorder = false;
				categoryMenu.highlightImages = PixelCanvas.splitImage(resourceLoader.loadImage("/ib.i"), 26, 30, -1);
				categoryMenu.icons = images;
				categoryMenu.restart();
				categoryMenu.layout();
				screenState = 16;
				break;
			}
			case -5:
			case 53:
				if (gameState == 5) {
					if (!animLoop && getEntity(animX) != null && battleMenu == null && getEntity(animX).hp > 0) {
						if (getEntity(animX).turnable) {
							getEntity(animX).turnBack(player.direction);
						}
						if (getEntity(animX).scriptPath != null) {
							loadTextFile(battleResources, getEntity(animX).scriptPath);
						}
						setMode(3);
					}
					// animY must lie inside the lineOffset * mapCols grid before it is looked up.
					if (animY >= 0 && animY < lineOffset * mapCols) {
						int npcID = indexOfId(animY);
						if (npcID > -1) {
							// While the text loads, screenState is parked at -1. No case handles
							// -1, so keys arriving meanwhile are ignored.
							lastState = screenState;
							screenState = -1;
							loadTextFile(battleResources, "/" + mapTexts[npcID]);
							screenState = lastState;
							setMode(3);
						}
					}
				}

				if (fading && finished2) {
					finished2 = false;
					// The player's foot cell: horizontal centre, bottom edge. Example: x=40,
					// width=16, cellWidth=16 gives (40+8)/16 = 3.
					int ptx = (player.x + player.width / 2) / cellWidth;
					int pty = (player.y + player.height) / cellHeight;
					// 若为多波目标站最后一个循环位置
					if (nextIndex == curveA.length - 1 && activeCount < count) {
						int start = count - activeCount;
						for (int i = start; i < count; i++) {
							if (counts[curveF[i]] == curveC[curveF[i]]) {
								if (ptx == curveA[curveC[curveF[i]]]
										&& pty == curveB[curveC[curveF[i]]]) {
									queueFlags[curveF[i]] = false;
									// Removing entry i shifts the later entries left, and each
									// shifted entry's counts value goes up by one.
									for (int k = i; k < count - 1; k++) {
										curveF[k] = curveF[k + 1];
										counts[curveF[k]]++;
									}
									--count;
									--activeCount;
								}
							}
						}
					} else {
						for (int i = 0; i < activeCount; i++) {
							if (counts[curveF[i]] == curveC[curveF[i]]) {
								if (ptx == curveA[curveC[curveF[i]]]
										&& pty == curveB[curveC[curveF[i]]]) {
									queueFlags[curveF[i]] = false;

									for (int k = i; k < activeCount - 1; k++) {
										curveF[k] = curveF[k + 1];
										counts[curveF[k]]++;
									}
									--count;
									--activeCount;
								}
							}
						}
					}
				}
				break;
			case -4:
			case 54:
				flagO = true;
				break;
			case -3:
			case 52:
				flagBT = true;
				break;
			case -2:
			case 56:
				downPressed = true;
				break;
			case -1:
			case 50:
				flagCy = true;
				break;
			case 35:
				showPendingText(
						"按＃键可以快速打开购买物品和装备菜单，按确定键购买，购买每件物品一元。请按任意键！", 4);
				break;
			case 42:
				if (armType2 > 0) {
					// Slot 29 of itemCounts2 is the count whose exhaustion shows the out-of-bombs
					// message. It is clamped so it never goes below 0.
					if (itemCounts2[29] > 0) {
						int atkType = 20;
						if (addX)
							atkType = 36;
						createEntity(atkType, 5, player.x / cellWidth, player.y / cellHeight, false, false, null, null);
						if (--itemCounts2[29] <= 0)
							itemCounts2[29] = 0;
					} else if (itemCounts2[29] == 0) {
						showDialog("该死！炸弹放光了！", 2000);
					}
				}
				break;
			default:
				break;
			}
			break;
		}
		case 12: {
			if (!(isSoftKey(code) || code == -2 || code == 56)) {
				return;
			}
			// Each accepted key advances two entries of keyNames. When the end is passed, play
			// resumes in state 11.
			enemyAttack += 2;
			if (enemyAttack >= keyNames.length) {
				lastState = 12;
				setMode(3);
				screenState = 11;
			}
			break;
		}
		case 14: {
			// Keys are ignored until the dialog has been open more than 5 ticks, so the key that
			// opened it cannot also close it.
			if (dialog.openTicks > 5) {
				if (gameOverMenu != null)
					gameOverMenu.restart();
				if (lastState == 16 && categoryMenu != null) {
					categoryMenu.restart();
				}
				dialog = null;
				enemyLevel = 0;
				setMode(3);
				System.gc();
				screenState = lastState;
				if ((battleMenu2 == null) && (categoryMenu == null))
					screenState = 11;
			}
			break;
		}

		case 16: {
			// Menus ignore keys for their first ticks after opening, for the same reason.
			if (categoryMenu.openTicks <= 3)
				return;
			categoryMenu.keyPressed(code);
			if (code == -7) {
				barImage = null;
				categoryMenu = null;
				screenState = 11;
			}
			break;
		}
		case 18: {
			if (battleMenu2.openTicks <= 3) {
				return;
			}
			battleMenu2.keyPressed(code);
			if (code == -7) {
				battleMenu2 = null;
				System.gc();
				if (categoryMenu != null) {
					categoryMenu.restart();
				}
				screenState = lastState;
			}
			break;
		}
		case 19: {
			// Input during battle only restarts the menu timer.
			if (inBattle) {
				menuTimer = 0;
				return;
			}
			boolean skipStart = false;
			busy = true;
			moveSelection(GameScreen.activeMembers, code);
			if (activeIndex3 != -1 && battleMenu != null) {
				switch (code) {
				case -7: {
					clearSelection(healing);
					battleMenu.restart();
					battleMenu.focused = true;
					this.animDone = true;
					break;
				}
				case -6:
				case -5:
				case 53: {
					this.busy = true;
					skipStart = true;
					GameScreen.activeMembers[this.activeIndex3].selected = false;
					this.battleMenu = null;
					System.gc();
					this.animDone = true;
					setState(52);
					break;
				}
				default:
					break;
				}
			}
			// When a target was confirmed, busy stays set, so the guard at the top drops later
			// keys.
			if (!skipStart) {
				if ((battleMenu != null) && (battleMenu.focused))
					battleMenu.keyPressed(code);
				busy = false;
			}
			break;
		}
		case 20: {
			if (equipMenu.openTicks <= 3)
				return;
			equipMenu.keyPressed(code);
			if (code == -1 || code == 50 || code == -2 || code == 56 || code == -3 || code == 52 || code == -4 || code == 54) {
				mapIndex = 0;
				if ((code == -3) || (code == 52)) {
					shiftEquip(-1);
				} else if ((code == -4) || (code == 54)) {
					shiftEquip(1);
				} else {
					cursorIndex = equipMenu.getSelectedIndex();
				}
				byte type = getItem(activeSlot).kind;
				byte armIndex = equipSlots[type][cursorIndex];
				// An empty-slot sentinel gives no popup.
				if (armIndex < 0 || armIndex >= itemCounts2.length) {
					equipPopup = null;
				} else {
					if (equipPopup != null) {
						if (equipPopup.openTicks <= 3) {
							return;
						}
						equipPopup = null;
					}
					int level = readE1Value(armIndex, 4);
					String msg = itemNames2[armIndex] + "：" + armDescs[armIndex] + "\n"
									+ "等级要求：" + level + "\n";
					int noX = 1;
					// Style -1 marks a met level requirement and 1 marks an unmet one.
					if (levels[type] >= level) {
						msg += "装备使用成功";
						noX = -1;
					} else {
						msg += "装备使用失败";
					}
					String[] texts = wrapText(msg, 140);
					equipPopup = new Menu(null, texts, 0, 0, texts.length, 1, 150);
					equipPopup.focused = false;
					equipPopup.style = (byte) noX;

					// 装备显示的位置
					equipPopup.posY = 170;
					int popupHeight = equipPopup.getHeight();

					// Slots 0, 1 and 3 place the popup 22 below their anchor; slots 2 and 4 end it
					// at the anchor. Example: slot 1 gives 22+34 = 56; slot 2 with a popup 40 high
					// gives 61-40 = 21.
					switch (cursorIndex) {
					case 0:
					case 1: {
						equipPopup.posY = 22 + levelThresholds[cursorIndex];
						break;
					}
					case 2: {
						equipPopup.posY = levelThresholds[cursorIndex] - popupHeight;
						break;
					}
					case 3: {
						equipPopup.posY = 22 + levelThresholds[cursorIndex];
						break;
					}
					case 4: {
						equipPopup.posY = levelThresholds[cursorIndex] - popupHeight;
						break;
					}
					}
					equipMenu.restart();
					dirty = true;
				}
				refreshEquipIcons(activeSlot);
			}
			if (code == -6) {
				if (equipPopup != null) {
					equipPopup = null;
				}
				// The soft key cycles through the active entries and wraps to 0.
				activeSlot++;
				if (activeSlot >= activeEntries.size()) {
					activeSlot = 0;
				}
				refreshEquipIcons(activeSlot);
				break;
			}

			if (code == -7) {
				for (int i = 0; i < armImages.length; i++)
					armImages[i] = null;
				for (int i = 0; i < heroFrames.length; i++)
					heroFrames[i] = null;
				numberImage = arrowImage = null;
				equipPopup = null;
				activeSlot = 0;
				System.gc();
				dirtyCounter = 0;
				screenState = 16;
				categoryMenu.restart();
			}
			break;
		}

		case 22: {
			if (dialogMenuA.openTicks <= 3)
				return;
			dialogMenuA.keyPressed(code);
			if (code == -7) {
				infoMenu.restart();
				if (dialogMenuA != null) {
					dialogMenuA = null;
				}
				screenState = 23;
			}
			repaint();
			break;
		}
		case 23: {
			if (infoMenu.openTicks <= 3)
				return;
			infoMenu.keyPressed(code);

			if (code == -7) {
				if (infoMenu != null) {
					infoMenu = null;
				}
				armImages[1] = null;
				numberImage = null;
				System.gc();
				dirtyCounter = 0;
				screenState = lastState;
				if (screenState == 19) {
					battleMenu.restart();
					animDone = true;
				}
				if (screenState == 16) {
					categoryMenu.restart();
				}
				return;
			}

			if (code == 35) {
				infoMenu.icons = collectArmImages();
			}

			break;
		}
		case 32: {
			gameOverMenu.keyPressed(code);
			Actor[] team = GameScreen.activeMembers;
			if (code == -7) {
				if (activeIndex3 != -1) {
					clearSelection(healing);
					gameOverMenu.focused = true;
					gameOverMenu.restart();
					multiSelect = false;
					healing = false;
					screenState = 32;
				} else {
					gameOverMenu = null;
					battleMenu.restart();
					animDone = true;
					screenState = 19;
				}
				System.gc();
			} else if (isSoftKey(code) && bitMasks[partyMembers[activeIndices[0]].kind][gameOverMenu.getSelectedIndex()] >= 0) {
				effectType = bitMasks[partyMembers[activeIndices[0]].kind][gameOverMenu.getSelectedIndex()];
				// The skill cost is read from skill column 2 and checked against the character
				// kind's baseDef pool.
				if (baseDef[partyMembers[activeIndices[0]].kind] < readSkillValue(effectType, 2)) {
					showDialog("法力不足，无法使用此武术！", 1000);
					gameOverMenu.restart();
					screenState = 32;
				} else {
					busy = true;
					if (activeIndex3 == -1) {
						// pick the first living target, starting at index 0
						boolean searching = true;
						int target = 0;
						while (searching) {
							// Effect types 0 and 1 target the party instead of the active members
							// and mark the cast as healing.
							if (effectType <= 1) {
								team = partyMembers;
								healing = true;
								partyMembers[activeIndices[0]].selected = false;
							}
							if (!team[target].dead) {
								switch (effectType) {
								// These effect types hit the whole side, so every member is
								// selected and moving the selection is skipped.
								case 1:
								case 3:
								case 6:
								case 7:
								case 10:
									multiSelect = true;
									break;
								default:
									multiSelect = false;
									break;
								}
								if (multiSelect) {
									for (int i = 0; i < team.length; i++) {
										team[i].selected = true;
									}
								} else {
									team[target].selected = true;
								}
								activeIndex3 = target;
								searching = false;
								continue;
							}
							target++;
							if (target > team.length - 1) {
								target = 0;
							}
						}
						gameOverMenu.focused = false;
						gameOverMenu.restart();
						refresh();
						busy = false;
						return;
					}
				}
			}
			if (healing) {
				team = partyMembers;
			}
			if (!multiSelect) {
				moveSelection(team, code);
			}
			if (activeIndex3 != -1 && isSoftKey(code)) {
				busy = true;
				for (int i = 0; i < team.length; i++) {
					team[i].selected = false;
				}
				animDone = true;
				screenState = 19;
				setState(58);
				castSkill(effectType, healing);
				// The cost is deducted only after the cast, once a target has been confirmed.
				baseDef[partyMembers[activeIndices[0]].kind] -= readSkillValue(effectType, 2);
				gameOverMenu = null;
				battleMenu = null;
				System.gc();
				busy = false;
			}
			break;
		}
		case 37: {
			if (gameOverMenu.openTicks <= 3)
				break;
			gameOverMenu.keyPressed(code);
			if (code == -6) {
				activeSlot++;
				if (activeSlot >= activeEntries.size()) {
					activeSlot = 0;
				}
				showSkillList(activeSlot, 0);
				break;
			}
			if (code == -7) {
				activeSlot = 0;
				gameOverMenu = null;
				armImages[0] = null;
				armImages[1] = null;
				System.gc();
				categoryMenu.restart();
				screenState = 16;
				break;
			}
			if (gameOverMenu.focused && (code == -5 || code == 53)) {
				showDialog(skillDescs[bitMasks[((Actor) activeEntries.get(activeSlot)).kind][gameOverMenu.getSelectedIndex()]], 0);
			}
			break;
		}
		case 38: {
			if (confirmMenu2.openTicks <= 3)
				break;
			confirmMenu2.keyPressed(code);
			break;
		}
		case 39: {
			if (armPanel.openTicks <= 3)
				break;
			armPanel.keyPressed(code);
			if (code == -7) {
				barImage = null;
				armPanel = null;
				screenState = 11;
			}
			refresh();
			break;
		}
		case 75: {
			if (mainMenu.openTicks <= 3)
				break;
			mainMenu.keyPressed(code);
			if (code == -3) {
				// cellIndex stays at ±8 only while the key is held; keyReleased clears cellFlag in
				// this state.
				cellFlag = true;
				cellIndex = -8;
			}
			if (code == -4) {
				cellFlag = true;
				cellIndex = 8;
			}
			if (code == -7) {
				mainMenu = null;
				dirtyCounter = 0;
				System.gc();
				battleMenu2.restart();
				screenState = 18;
			}
			break;
		}
		case 88: {
			if (confirmMenu.openTicks <= 5)
				break;
			confirmMenu.keyPressed(code);
			break;
		}
		case 89: {
			switch (menuState) {
			case 1: {
				int length = menuLabels2.length;
				// The menu gets its own copy, so the static labels are never handed to it.
				String[] labels = new String[length];
				for (int i = 0; i < length; i++) {
					labels[i] = menuLabels2[i];
				}
				confirmMenu = new Menu(null, labels, 22, 12, length, 1, 76);
				confirmMenu.prepare();
				confirmMenu.layout();
				confirmMenu.restart();
				confirmMenu.setCyclic(true);
				screenState = 88;
				break;
			}
			case 4: {
				Image[] images = PixelCanvas.splitImage(resourceLoader.loadImage("/arm.png"), 16, 16, -1);
				armPanel = new Menu(images, 0, 30, 6, 5);
				armPanel.itemWidth = 26;
				armPanel.itemHeight = 26;
				armPanel.labels = shopItemNames;
				armPanel.showBorder = false;
				armPanel.highlightImages = PixelCanvas.splitImage(resourceLoader.loadImage("/ib.i"), 26, 30, -1);
				armPanel.icons = images;
				armPanel.restart();
				armPanel.layout();
				screenState = 39;
				break;
			}
			case 5: {
				// Only the three confirm codes send the message; -7 quits and every other key is
				// ignored.
				if (code != -6 && code != -5 && code != 53) {
					if (code == -7) {
						quitToMenu(0);
					}
					break;
				}
				// When the send succeeds, the game resumes on the main canvas. Otherwise it quits
				// to the menu.
				if (sendSms(serviceCode, smsCodeB + "buy,stage,the,go,on,this,game")) {
					screenState = 11;
					GameMidlet.display.setCurrent(GameMidlet.mainCanvas);
					refresh();
					break;
				}
				quitToMenu(0);
				break;
			}
			default:
				break;
			}
			break;
		}
		case 101: {
			// Left and right are mapped onto up and down, so the vertical start menu answers to
			// either pair.
			if (code == -3) {
				code = -1;
			}
			if (code == -4) {
				code = -2;
			}
			menuStart.keyPressed(code);
			dialogChoice = menuStart.getSelectedIndex();
			switch (code) {
			case -7:
				screenState = 101;
				break;
			case -6:
			case -5:
			case 53:
				switch (dialogChoice) {
				case 0:
					startGame(false);
					break;
				case 1:
					// Continue does nothing unless a save exists.
					if (!canSave) {
						break;
					}
					startGame(true);
					break;
				case 2:
				case 3:
				case 4: {
					// Choices 2 to 4 show helpTexts 0 to 2.
					String[] texts = wrapText(helpTexts[dialogChoice - 2], PixelCanvas.screenWidth - 30);
					menuAlert = new Menu(null, texts, 12, 39, 8, 1, PixelCanvas.screenWidth);
					menuAlert.focused = false;
					menuAlert.showBorder = false;
					menuAlert.scrollable = true;
					screenState = 102;
					break;
				}
				case 5:
					GameMidlet.exit();
					break;
				default:
					break;
				}
				repaint();
				serviceRepaints();
				break;
			default:
				break;
			}
			break;
		}
		case 102: {
			menuAlert.keyPressed(code);
			if (code == -7) {
				screenState = 101;
			}
			repaint();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Releasing any key clears every held-direction flag, so releasing one of two held keys stops
	 * both.
	 */
	public void keyReleased(int key) {
		flagO = false;
		flagBT = false;
		downPressed = false;
		flagCy = false;
		exitRequested2 = false;
		if (screenState == 75) {
			cellFlag = false;
		}
	}

	public void tick() {
		effectQueue2.update();
	}

	private void useSelectedItem() {
		resetGame();
		if (getEntity(animX).turnable) {
			if (getEntity(animX).direction == player.direction) {
				getEntity(animX).turnBack(player.direction);
			} else {
				getEntity(animX).faceTo(player.direction);
			}
		}
		gameState = 5;
		screenState = 11;
	}

	public Actor getItem(int idx) {
		return (Actor) activeEntries.get(idx);
	}

	/**
	 * Shows the five slot icons for the given entry's kind; empty sentinels show no icon.
	 */
	private void refreshEquipIcons(int id) {
		byte type = getItem(id).kind;
		for (int i = 0; i < 5; i++) {
			if (equipSlots[type][i] < 0 || equipSlots[type][i] >= itemCounts2.length)
				equipMenu.icons[i] = null;
			else
				equipMenu.icons[i] = armImages[2][equipSlots[type][i]];
		}
	}

	/**
	 * Finds the next owned item that fits slot itemIdx for character kind type, walking from start
	 * toward end (exclusive) by step. An item fits when its armType column equals the slot, and
	 * its colCount column equals type or 9, which accepts every kind. It is taken only while fewer
	 * than itemCounts2[i] of the three kinds already hold it in this slot. It returns false and
	 * leaves the slot unchanged when nothing fits.
	 */
	private boolean findEquipSlot(int itemIdx, int type, int start, int end, int step) {
		if (start < -1)
			start = -1;
		if (end > itemCounts2.length)
			end = itemCounts2.length;

		int mode = 1;
		if (start > end)
			mode = -1;
		if (mode > 0) {
			for (int i = start; i < end; i += step) {
				if (itemCounts2[i] > 0 && readE1Value(i, armType) == itemIdx
						&& (readE1Value(i, colCount) == type || readE1Value(i, colCount) == 9)) {
					int count = 0;
					for (int k = 0; k < 3; k++) {
						if (equipSlots[k][itemIdx] == i)
							count++;
					}
					if (count < itemCounts2[i]) {
						// Item indices are stored as bytes, so they must stay below 128.
						equipSlots[type][itemIdx] = (byte) i;
						return true;
					}
				}
			}
		} else if (mode < 0) {
			for (int i = start; i > end; i -= step) {
				if (itemCounts2[i] > 0 && readE1Value(i, armType) == itemIdx
						&& (readE1Value(i, colCount) == type || readE1Value(i, colCount) == 9)) {
					int count = 0;
					for (int k = 0; k < 3; k++) {
						if (equipSlots[k][itemIdx] == i)
							count++;
					}
					if (count < itemCounts2[i]) {
						equipSlots[type][itemIdx] = (byte) i;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Cycles the selected slot of the active character forward (mode > 0) or backward. The bonus
	 * of the old item is removed first and the bonus of whatever ends up in the slot is added
	 * last, so the stats never count both.
	 */
	private void shiftEquip(int mode) {
		int index = equipMenu.getSelectedIndex();
		byte type = getItem(activeSlot).kind;
		byte oldItem = equipSlots[type][index];
		applyItemBonus(type, oldItem, index, -1);
		if (mode > 0) {
			// Both -1 and itemCounts2.length mean an empty slot. Here the empty slot is moved to
			// the sentinel on the starting side, so a forward search begins at 0 and a backward
			// one at length - 1.
			if (equipSlots[type][index] == itemCounts2.length) {
				equipSlots[type][index] = -1;
			}
			findEquipSlot(index, type, equipSlots[type][index] + 1, itemCounts2.length, 1);
		} else {
			if (equipSlots[type][index] == -1) {
				equipSlots[type][index] = (byte) itemCounts2.length;
			}
			findEquipSlot(index, type, equipSlots[type][index] - 1, -1, 1);
		}
		// Nothing else fitted, so the slot empties onto the sentinel of the side just searched,
		// and the next press wraps around. Example: with 30 items, slot holding 12 and no later
		// match going forward, the slot becomes -1 and the next forward press searches from 0.
		if (oldItem == equipSlots[type][index]) {
			if (mode > 0)
				equipSlots[type][index] = -1;
			else
				equipSlots[type][index] = (byte) itemCounts2.length;
		}
		applyItemBonus(type, equipSlots[type][index], index, 1);
	}

	/**
	 * A 2 by 4 grid of item images, with itemCounts2 supplying the counts.
	 */
	public Menu createStatusPanel() {
		Image[] pics = collectArmImages();
		Menu p = new Menu(pics, 0, 0, 2, 4);
		p.itemWidth = 25;
		p.itemHeight = 25;
		p.counts = itemCounts2;
		p.showBorder = false;
		return p;
	}
}
