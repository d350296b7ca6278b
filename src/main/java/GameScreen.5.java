import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles the menu callbacks for shop, battle, item and confirm menus, then loads the spell-effect
 * images for a battle scene. Combat numbers come from the tables read by readE1Value and
 * readBfValue.
 */
public class GameScreen extends PixelCanvas implements Runnable {
	/**
	 * These values must match the row order of armPanel. The selected row index is passed straight
	 * to addItem, so inserting a panel row shifts every purchase that follows it.
	 */
	static final int BUY_CORSELET_1 = 0;
	static final int BUY_CORSELET_2 = 1;
	static final int BUY_CORSELET_3 = 2;
	static final int BUY_LORICAE_1 = 3;
	static final int BUY_LORICAE_2 = 4;
	static final int BUY_LORICAE_3 = 5;
	static final int BUY_SWORD_1 = 6;
	static final int BUY_SWORD_2 = 7;
	static final int BUY_SWORD_3 = 8;
	static final int BUY_BOW_1 = 9;
	static final int BUY_BOW_2 = 10;
	static final int BUY_BOW_3 = 11;
	static final int BUY_STAVES_1 = 12;
	static final int BUY_STAVES_2 = 13;
	static final int BUY_STAVES_3 = 14;
	static final int BUY_SHIELD_1 = 15;
	static final int BUY_SHIELD_2 = 16;
	static final int BUY_SHIELD_3 = 17;
	static final int BUY_SHOE_1 = 18;
	static final int BUY_SHOE_2 = 19;
	static final int BUY_SHOE_3 = 20;
	static final int BUY_STUFF_1 = 21;
	static final int BUY_STUFF_2 = 22;
	static final int BUY_STUFF_3 = 23;
	static final int BUY_STUFF_4 = 24;
	static final int BUY_STUFF_5 = 25;
	static final int BUY_STUFF_6 = 26;
	static final int BUY_STUFF_7 = 27;
	static final int BUY_STUFF_8 = 28;
	static final int BUY_STUFF_9 = 29;

	static final int ELEM_BG = 0;
	static final int ELEM_MAIN = 1;
	static final int ELEM_GROUND = 2;

	static final int ITEM_MEDICAL = 5;
	static final int ITEM_MANA = 6;
	static final int ITEM_FULL = 7;
	static final int ITEM_BOMB = 8;

	public static final int STATE_TELLIN_ANIM = 11;
	public static final int STATE_BATTLE_ITEMS = 19;
	public static final int STATE_GAMEOVER2 = 32;

	String service_code = "5550100";
	String msg_header1 = "YOUR_SMS_CODE_1";
	String msg_header2 = "YOUR_SMS_CODE_2";
	String msg_header3 = "YOUR_SMS_CODE_3";

	// each message header is followed by the text of /sms.txt
	{
		msg_header1 += readResourceHeader("/sms.txt");
		msg_header2 += readResourceHeader("/sms.txt");
		msg_header3 += readResourceHeader("/sms.txt");
	}

	Menu confirmMenu;
	Menu armPanel;
	public String[] heroNames;
	public static int alphaLevel = 133;
	public static int redLevel = 0;
	public static int greenLevel = 0;
	public static int blueLevel = 0;
	static int[] buttonX = { 100, 81, 62, 102, 86 };
	static int[] levelThresholds = { 14, 34, 61, 50, 80 };
	static byte screenState;
	static Image numberImage;
	static Image arrowImage;
	Image backImage2;
	Image[] heroFrames;
	Image[][] armImages;
	static ResourceLoader resourceLoader;
	byte lastState;
	byte stateAfterTransition;
	boolean manualMode;
	boolean effectPlaying;
	int enemyBaseAttack;
	int maxHp;
	int enemyDamageBase;
	int enemyDefense;
	int attackDamage;
	int damageAmount;
	int currentSkill;
	static ObjectList activeEntries = new ObjectList(3);
	static Actor[] partyMembers;
	static Actor[] activeMembers;
	int[] damageValues;
	boolean animDone;
	static Image[] effectImages = new Image[3];
	boolean canSave;
	public static Random random = new Random();
	static byte[] armTypes;
	static int[] itemCounts2;
	int[] levels;
	static int[] atkBonus = new int[3];
	static int[] hpMax = new int[3];
	static int[] baseDef = new int[3];
	static int[] mpMax = new int[3];
	int[] baseValuesE;
	int[] baseValuesF;
	Menu mainMenu;
	Menu dialogMenuA;
	Menu categoryMenu;
	Menu battleMenu2;
	Menu battleMenu;
	Menu confirmMenu2;
	Menu equipMenu;
	Menu infoMenu;
	Menu gameOverMenu;
	Menu activeMenu;
	int tickCount;
	public int[] targetEnemies;
	public int[] enemyOrder;
	public int currentActor;
	public int currentAction;
	public final int[] heroLevels;
	public final int[] heroExp;
	public int effectColor;
	int[] particleX;
	int[] particleY;
	public boolean inBattle;
	public String pendingMessage;
	public static final int MAX_LEVEL = 7;
	public int bombLeft;
	public static byte[] flagSettings = new byte[2];
	public int lastActorIndex;

	/**
	 * Dispatch is by menu identity. Only the menu whose field equals source runs its branch, even
	 * though there are two separate if-chains.
	 */
	public void onMenuAction(Object source, int extra, int action) {
		// items bought by SMS
		if ((Menu) source == armPanel) {
			// An item is granted only when sendSms reports success. A failed send leaves the
			// inventory unchanged.
			switch (armPanel.getSelectedIndex()) {
			case BUY_CORSELET_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Leathern-Corselet，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_CORSELET_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-gold-Cuprum-Corselet，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_CORSELET_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Dragon-King-Corselet，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_LORICAE_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Emerald-Loricae，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_LORICAE_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Platina-Loricae，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_LORICAE_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Phenix-Loricae，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_SWORD_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Light-Wind-Sword，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_SWORD_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Oolong-Sword，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_SWORD_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Numen-Sword，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_BOW_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Bine-Bow，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_BOW_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Dragon-Veins-Bow，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_BOW_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Over-Deity-Bow，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STAVES_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Death's-head-Staves，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STAVES_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Eidolon-Staves，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STAVES_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Maya-Staves，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_SHIELD_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Leather-Shield，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_SHIELD_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Emerald-Shield，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_SHIELD_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Gold-Shield，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_SHOE_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Leather-Shoe，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_SHOE_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-High-Wind-Shoe，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_SHOE_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Lightning-Shoe，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Ham，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Little-Red-Bottle，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Big-Red-Bottle，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_4:
				if (sendSms(service_code, msg_header2 + "buy get-one-Cyan-Fruit，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_5:
				if (sendSms(service_code, msg_header2 + "buy get-one-Little-Blue-Bottle，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_6:
				if (sendSms(service_code, msg_header2 + "buy get-one-Big-Blue-Bottle，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_7:
				if (sendSms(service_code, msg_header2 + "buy get-one-Earth-Elf-Water，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_8:
				if (sendSms(service_code, msg_header2 + "buy get-one-Nature-King-Water，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_9:
				if (sendSms(service_code, msg_header2 + "buy get-one-Bomb，go-on-this-game！"))
					addItem(armPanel.getSelectedIndex(), true);
				break;
			default:
				break;
			}
		} else if ((Menu) source == confirmMenu) {
			switch (action) {
			case 0:
				// The message carries levels[0] followed by a fixed suffix. A failed send drops
				// back to scene 0 instead of loading /end.s.
				if (sendSms(service_code, msg_header1 + levels[0] + "i0i0"))
					loadTextFile(resourceLoader, "/end.s");
				else
					switchScene(0);
				break;

			case 1:
				// Success revives the party and returns to the game canvas. Failure ends the game
				// through /end.s.
				if (sendSms(service_code, msg_header3 + "revive revive，FullLife，go-on-this-game！")) {
					reviveUnits();
					screenState = STATE_TELLIN_ANIM;
					GameMidlet.display.setCurrent(GameMidlet.gameCanvas);
				} else
					loadTextFile(resourceLoader, "/end.s");
				break;

			default:
				break;
			}
		}

		if ((Menu) source == confirmMenu2) {
			if (action == 0) {
				// screenState must be restored before the checks below, because they pick which
				// menu to reopen from it.
				screenState = stateAfterTransition;
				animDone = true;
				// Clear the field before System.gc() so the dismissed dialog can be collected.
				confirmMenu2 = null;
				System.gc();

				if (inBattle) {
					if (activeMenu != null)
						activeMenu.show();
				} else if (screenState == STATE_GAMEOVER2 && currentActor < 0)
					gameOverMenu.show();
				else if (screenState == 22)
					dialogMenuA.show();
				else if (screenState == 23)
					infoMenu.show();
				else if (screenState == STATE_BATTLE_ITEMS && battleMenu != null && currentActor < 0)
					battleMenu.show();
			}
		} else if ((Menu) source == categoryMenu) {
			switch (action) {
			case 0:
				heroFrames[0] = resourceLoader.loadImage("/role.i");
				armImages[0] = PixelCanvas.splitImageFrames(heroFrames[0], 16, 15, -1);
				// Each entry's icon is a frame of role.i cut into 16x15 cells, picked by its
				// typeId. Every active typeId must stay below that frame count.
				armImages[1] = new Image[activeEntries.size()];
				armImages[2] = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/arm.i"), 16, 16, -1);

				for (int i = 0; i < armImages[1].length; ++i)
					armImages[1][i] = armImages[0][getItem(i).typeId];

				heroFrames[1] = resourceLoader.loadImage("/mo.i");
				heroFrames[2] = resourceLoader.loadImage("/st.i");
				heroFrames[3] = resourceLoader.loadImage("/p.i");
				arrowImage = resourceLoader.loadImage("/ar.i");
				numberImage = resourceLoader.loadImage("/num.i");
				// This holds five slots, matching the five entries in buttonX and levelThresholds
				// passed to setItemPositions.
				Image[] images = new Image[5];
				equipMenu = new Menu(images, 0, 0, 5, 1);
				equipMenu.setItemPositions(buttonX, levelThresholds);
				equipMenu.show();
				equipMenu.refresh();
				refreshEquipIcons(0);
				screenState = 20;
				break;

			case 1:
				// Returns early so the category menu stays up and the state is unchanged when
				// nothing is owned.
				if (!hasUnlockedItems()) {
					showDialog("没有任何物品", 1500);
					return;
				}

				// The icon row is dropped before the item menu is built, presumably to free memory
				// first.
				if (armImages[1] != null) {
					armImages[1] = null;
					System.gc();
				}

				createInfoMenu();
				break;

			case 2:
				armImages[0] = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/role.i"), 16, 15, -1);
				armImages[1] = new Image[activeEntries.size()];

				for (int i = 0; i < armImages[1].length; ++i)
					armImages[1][i] = armImages[0][getItem(i).typeId];

				showOptionMenu(0, 0);
				break;

			case 3:
				showDialog(pendingMessage, 1000);
				break;

			case 4:
				lastState = 16;
				createLoadMenu();
				break;

			default:
				break;
			}
		} else if ((Menu) source == battleMenu2) {
			switch (action) {
			case 0:
				saveGame();
				battleMenu2 = null;

				if (categoryMenu != null)
					categoryMenu = null;

				System.gc();
				break;

			case 1:
				screenState = -1;
				switchScene(1);
				loadGame(canSave);
				break;

			case 2:
				createMainMenu();
				break;

			case 3:
				screenState = -1;
				categoryMenu = null;
				System.gc();
				switchScene(0);
				break;

			default:
				break;
			}
		} else if ((Menu) source == mainMenu) {
			switch (action) {
			// toggle sound
			case 4:
				if (flagSettings[0] == 1)
					setSoundOn(false);
				else
					setSoundOn(true);

				refreshSoundLabel();
				break;

			case 5:
				alphaLevel = 133;
				redLevel = 0;
				greenLevel = 0;
				blueLevel = 0;
				break;

			default:
				break;
			}
		} else if ((Menu) source == battleMenu) {
			switch (action) {
			case 0:
				animDone = false;
				selectFirstFree();
				break;

			case 1:
				animDone = false;
				showOptionMenu(targetEnemies[0], 1);
				break;

			case 2:
				// The chosen actor is remembered so computeDamage adds a quarter to its defence
				// for the next hit. computeDamage then resets it to -1.
				lastActorIndex = targetEnemies[0];
				removeSelectedSlot();
				clearBuffers();
				break;

			// 物品
			case 3:
				if (!hasUnlockedItems()) {
					showDialog("没有任何物品", 1500);
					screenState = STATE_BATTLE_ITEMS;
					return;
				}

				animDone = false;
				armImages[1] = null;
				System.gc();
				createInfoMenu();
				break;

			// 撤退
			case 4:
				// nextInt can be negative, so the remainder is -1, 0 or 1. Any odd value, for
				// example -7 % 2 = -1, counts as a failed retreat.
				if (random.nextInt() % 2 != 0) {
					showDialog("撤退失败！", 1000);
					setMode(3);
					removeSelectedSlot();
					clearBuffers();
					screenState = STATE_BATTLE_ITEMS;
					break;
				}

				animDone = false;
				// On success the party is revived and the game reset before returning to the
				// animation state.
				reviveUnits();
				resetGame();
				tick();
				System.gc();
				screenState = STATE_TELLIN_ANIM;
				break;

			default:
				break;
			}
		} else if ((Menu) source == infoMenu) {
			// Ignore empty slots (-1), items with no count left, and bomb items. Only the
			// remaining items open the hero picker.
			if (armTypes[infoMenu.getSelectedIndex()] < 0 || itemCounts2[armTypes[infoMenu.getSelectedIndex()]] <= 0
					|| readE1Value(armTypes[infoMenu.getSelectedIndex()], 1) == ITEM_BOMB)
				return;

			heroNames = new String[activeEntries.size()];
			int i = 0;

			for (i = 0; i < activeEntries.size(); ++i) {
				Actor entity = (Actor) activeEntries.elementAt(i);
				heroNames[i] = entity.name;
				Object img = null;
			}

			// One row per active party member, in activeEntries order. The picked row is therefore
			// an index into activeEntries, not a typeId.
			dialogMenuA = new Menu(null, heroNames, 0, 0, activeEntries.size(), 1, 63);
			dialogMenuA.lineHeight = 20;
			dialogMenuA.menuWidth = 63;
			dialogMenuA.posX = PixelCanvas.columnOffset + 30;
			dialogMenuA.posY = PixelCanvas.pixelCount + 50;
			dialogMenuA.updateLayout();
			dialogMenuA.updateSize();
			dialogMenuA.resetCursor();
			dialogMenuA.show();
			screenState = 22;
		} else if ((Menu) source == dialogMenuA) {
			byte ItemId = armTypes[infoMenu.getSelectedIndex()];
			int heroIndex = dialogMenuA.getSelectedIndex();

			// Only item kinds 5 to 7 (medical, mana, full) have an effect here. Any other
			// selection just returns to the item list.
			if (ItemId >= 0 && readE1Value(ItemId, 1) >= ITEM_MEDICAL
					&& readE1Value(ItemId, 1) <= ITEM_FULL) {
				if (readE1Value(ItemId, 1) == ITEM_MEDICAL) {
					restoreHp(heroIndex, ItemId);
				} else if (readE1Value(ItemId, 1) == ITEM_MANA) {
					restoreMp(heroIndex, ItemId);
				} else if (readE1Value(ItemId, 1) == ITEM_FULL) {
					restoreHp(heroIndex, ItemId);
					restoreMp(heroIndex, ItemId);
				} else if (readE1Value(ItemId, 1) == ITEM_BOMB) {
					atkBonus[heroIndex] = hpMax[heroIndex];
					baseDef[heroIndex] = mpMax[heroIndex];
				}

				// At zero the slot is marked -1 and its icon is cleared, so the guard in the
				// infoMenu branch rejects it from then on.
				if (--itemCounts2[ItemId] <= 0) {
					itemCounts2[ItemId] = 0;
					armTypes[infoMenu.getSelectedIndex()] = -1;
					infoMenu.icons[infoMenu.getSelectedIndex()] = null;
					infoMenu.counts = itemCounts2;
				}
			}

			if (dialogMenuA != null) {
				dialogMenuA = null;
				System.gc();
			}

			infoMenu.show();
			screenState = 23;
		}
	}

	/**
	 * Adds the item's amount, read with field index 5, to the hero's atkBonus entry and clamps it
	 * at hpMax. For example, 80 + 50 with a cap of 100 gives 100. heroIndex is mapped to a typeId
	 * through activeEntries.
	 */
	public void restoreHp(int heroIndex, int ItemId) {
		byte heroTypeId = ((Actor) activeEntries.elementAt(heroIndex)).typeId;
		atkBonus[heroTypeId] += readE1Value(ItemId, ITEM_MEDICAL);

		if (atkBonus[heroTypeId] > hpMax[heroTypeId])
			atkBonus[heroTypeId] = hpMax[heroTypeId];
	}

	/**
	 * Same as restoreHp, but reads field index 6 and clamps baseDef at mpMax.
	 */
	public void restoreMp(int heroIndex, int ItemId) {
		byte heroTypeId = ((Actor) activeEntries.elementAt(heroIndex)).typeId;
		baseDef[heroTypeId] += readE1Value(ItemId, ITEM_MANA);

		if (baseDef[heroTypeId] > mpMax[heroTypeId])
			baseDef[heroTypeId] = mpMax[heroTypeId];
	}

	/**
	 * side 1 fills maxHp and attackDamage; any other side fills damageAmount. Results are
	 * truncated by integer division.
	 */
	public void computeDamage(int side) {
		if (side == 1) {
			// Base value scaled by a roll of 95 to 100 percent. For example, 40 with a roll of 3
			// gives 40 * 98 / 100 = 39.
			maxHp = baseValuesF[partyMembers[currentAction].typeId] * (95 + Math.abs(random.nextInt()) % 6) / 100;

			if (currentAction == lastActorIndex)
				maxHp += maxHp / 4;

			if (manualMode) {
				// In manual mode the skill's value at column 3 replaces the attacker's scaled
				// attack.
				attackDamage = readBfValue(currentSkill, 3) - maxHp;
			} else {
				// The roll here only adds 0 or 1 percent.
				enemyDamageBase = activeMembers[enemyOrder[0]].attack
						* (100 + Math.abs(random.nextInt()) % 2) / 100;
				attackDamage = enemyDamageBase - maxHp;
			}

			// A non-positive result is replaced with 10 to 19. The absolute remainder is below 10,
			// so every hit does at least 10.
			if (attackDamage <= 0)
				attackDamage = Math.abs(random.nextInt() % 10) + 10;

			// The bonus applies to one hit only.
			lastActorIndex = -1;
		} else {
			// While an effect is playing, the skill value is used as the damage with no defence
			// subtracted.
			if (effectPlaying)
				damageAmount = readBfValue(currentSkill, 3);
			else {
				// Attack is scaled by 100 to 105 percent and defence by 95 to 100 percent, so
				// equal stats still tend to favour the attacker.
				enemyBaseAttack = baseValuesE[partyMembers[targetEnemies[0]].typeId]
						* (100 + Math.abs(random.nextInt()) % 6) / 100;
				enemyDefense = activeMembers[currentActor].defense * (95 + Math.abs(random.nextInt()) % 6) / 100;
				damageAmount = enemyBaseAttack - enemyDefense;

				if (damageAmount <= 0)
					damageAmount = Math.abs(random.nextInt() % 10) + 10;
			}
		}
	}

	/**
	 * Damage is settled before any images load. special takes the scene's column-3 value directly;
	 * otherwise manualMode selects side 1.
	 */
	public void loadSceneImages(int sceneId, boolean special) {
		int attackSide = 0;

		if (special) {
			damageAmount = readBfValue(sceneId, 3);
		} else {
			if (manualMode)
				attackSide = 1;

			computeDamage(attackSide);
		}

		// Each case replaces effectImages with an array sized to its layers and indexed by the
		// ELEM_ constants. Any later drawing must stay within that length.
		switch (sceneId) {
		case 0:
			effectImages = new Image[2];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg01.i");
			effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg02.i");
			effectColor = -2013200640;
			break;

		case 1:
			// effectColor is not set here, so the colour from the previous effect stays in use.
			effectImages = new Image[3];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg00.i");
			effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg01.i");
			effectImages[ELEM_GROUND] = resourceLoader.loadImage("/mg02.i");
			break;

		case 2:
			effectImages = new Image[1];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg3.i");
			effectColor = -1996488960;
			break;

		case 3:
			effectImages = new Image[2];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg41.i");

			if (effectPlaying)
				effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg42.i");
			else {
				// A fresh mutable image of the same size receives the loaded image drawn through
				// drawSpriteAt with modIndex. effectImages then holds the drawn copy rather than
				// the resource image.
				Image img = resourceLoader.loadImage("/mg42.i");
				effectImages[ELEM_MAIN] = Image.createImage(img.getWidth(), img.getHeight());
				Graphics g = effectImages[ELEM_MAIN].getGraphics();
				PixelCanvas.drawSpriteAt(g, img, 0, 0, PixelCanvas.modIndex);
				img = null;
				System.gc();
			}

			effectColor = -1996553985;
			break;

		case 4:
			effectImages = new Image[3];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg5.i");
			effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mgh1.i");
			effectImages[ELEM_GROUND] = resourceLoader.loadImage("/mgh2.i");
			effectColor = -2013265665;
			break;

		case 5:
			effectImages = new Image[1];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg6.i");
			effectColor = -1275068416;
			break;

		case 6:
			effectImages = new Image[2];

			if (effectPlaying) {
				effectImages[ELEM_BG] = resourceLoader.loadImage("/mg7.i");
				effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg71.i");
			} else {
				Image img = resourceLoader.loadImage("/mg7.i");
				effectImages[ELEM_BG] = Image.createImage(img.getWidth(), img.getHeight());
				Graphics g = effectImages[ELEM_BG].getGraphics();
				Image temp = resourceLoader.loadImage("/mg7.i");
				PixelCanvas.drawSpriteAt(g, temp, 0, 0, PixelCanvas.modIndex);
				img = resourceLoader.loadImage("/mg71.i");
				effectImages[ELEM_MAIN] = Image.createImage(img.getWidth(), img.getHeight());
				Graphics g1 = effectImages[ELEM_MAIN].getGraphics();
				temp = resourceLoader.loadImage("/mg71.i");
				PixelCanvas.drawSpriteAt(g1, temp, 0, 0, PixelCanvas.modIndex);
			}

			// particleX must already be allocated. Its points are spaced 6 apart: 0, 6, 12 and so
			// on.
			for (int i = 0; i < particleX.length; ++i)
				particleX[i] = i * 6;

			// Twelve vertical offsets that rise to 30 and fall to -30. They pair with particleX by
			// index, so particleX should not be longer than 12.
			particleY = new int[] { 0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15 };
			effectColor = -2013200640;
			break;

		case 7:
			effectImages = new Image[2];
			effectImages[0] = resourceLoader.loadImage("/mgh1.i");
			effectImages[1] = resourceLoader.loadImage("/mgh2.i");
			effectColor = -2013265665;
			break;

		case 8:
			effectImages = new Image[2];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mgh1.i");
			effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mgh2.i");
			effectColor = -2013265665;
			break;

		case 9:
			effectImages = new Image[1];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg9.i");
			effectColor = -2013265665;
			break;

		case 10:
			effectImages = new Image[2];

			if (effectPlaying) {
				effectImages[ELEM_BG] = resourceLoader.loadImage("/mg81.i");
				effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg82.i");
			} else {
				Image ii = resourceLoader.loadImage("/mg81.i");
				effectImages[ELEM_BG] = Image.createImage(ii.getWidth(), ii.getHeight());
				Graphics gph = effectImages[ELEM_BG].getGraphics();
				Image temp = resourceLoader.loadImage("/mg81.i");
				PixelCanvas.drawSpriteAt(gph, temp, 0, 0, PixelCanvas.modIndex);
				ii = resourceLoader.loadImage("/mg82.i");
				effectImages[ELEM_MAIN] = Image.createImage(ii.getWidth(), ii.getHeight());
				Graphics FloatStatus = effectImages[ELEM_MAIN].getGraphics();
				temp = resourceLoader.loadImage("/mg82.i");
				PixelCanvas.drawSpriteAt(FloatStatus, temp, 0, 0, PixelCanvas.modIndex);
			}

			effectColor = -2013265665;
			break;

		case 11:
			effectImages = new Image[1];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg11.i");
			effectColor = -2013265665;
			break;

		case 12:
			effectImages = new Image[1];

			// If neither effectPlaying nor manualMode is set, the single slot stays null.
			if (effectPlaying)
				effectImages[ELEM_BG] = resourceLoader.loadImage("/mg12.i");
			else {
				if (manualMode) {
					Image img = resourceLoader.loadImage("/mg12.i");
					effectImages[ELEM_BG] = Image.createImage(img.getWidth(), img.getHeight());
					Graphics g = effectImages[ELEM_BG].getGraphics();
					img = resourceLoader.loadImage("/mg12.i");
					PixelCanvas.drawSpriteAt(g, img, 0, 0, PixelCanvas.modIndex);
				}
			}

			effectColor = -2013265665;
			break;

		default:
			break;
		}
	}

}
