import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends PixelCanvas implements Runnable {
   Image[][] dieImages = new Image[3][];
   static Image[] rainImages = null;
   static Image hitImage = null;
   GameObject largePool = null;
   GameObject battlePanel = null;
   public boolean hasPanels;
   public boolean panelActive = false;
   public int gameSpeed = 1;
   public int mapIndex = 0;
   boolean dirty = false;
   public static int alphaLevel = 133;
   public static int redLevel = 0;
   public static int greenLevel = 0;
   public static int blueLevel = 0;
   /**
    * Packs ARGB with alpha in the top byte. 133 * 16777216 overflows int to a negative value, but
    * the bit pattern is still 0x85 in the alpha byte, which is what matters.
    */
   public static int packedColor = GameScreen.alphaLevel * 16777216 + GameScreen.redLevel * 65536
         + GameScreen.greenLevel * 256 + GameScreen.blueLevel;
   static int[] buttonX = { 100, 81, 62, 102, 86 };
   static int[] levelThresholds = { 14, 34, 61, 50, 80 };
   static byte[] armBytes;
   static byte screenState;
   public static int frameDelay;
   public static Background bgMusicPlayer;
   public static Background fontLoader;
   static Image adImage;
   Image backImage2;
   Image backgroundImage;
   int frameCount;
   static ResourceLoader battleResources;
   static ResourceLoader resourceLoader;
   static byte cacheCount;
   static byte MAX_SPELLS = 12;
   static String[] cacheKeys = new String[GameScreen.MAX_SPELLS];
   static Image[][] cacheImages = new Image[GameScreen.MAX_SPELLS][1];
   static int fillColor = 0;
   byte lastState;
   boolean running;
   static Actor player;
   static ObjectList entities = new ObjectList(30);
   static ObjectList activeEntries = new ObjectList(3);
   public static int offsetX2;
   public static int offsetY2;
   String currentText;
   static boolean busy;
   boolean animDone;
   int animX;
   int frameIndex;
   String textValue;
   String playerTitle;
   String statusText;
   boolean canSave;
   int checkpointX;
   int bestScore;
   int hitCount;
   int missCount;
   int combo;
   int comboMax;
   byte dirIndex;
   boolean attacking;
   int score;
   static byte[][] equipSlots = new byte[3][5];
   int[][] formation;
   static byte[] armTypes;
   static int[] itemCounts2;
   int[] expPoints;
   int[] colOffsets;
   int[] levels;
   static int[] atkBonus = new int[3];
   static int[] hpMax = new int[3];
   static int[] baseDef = new int[3];
   static int[] mpMax = new int[3];
   static int[] attackBonus = new int[3];
   static int[] baseHp = new int[3];
   int[] baseValuesE;
   int[] baseValuesF;
   Menu mainMenu;
   Menu categoryMenu;
   Menu dialog;
   Menu menuAlert;
   Menu activeMenu;
   int blinkTimer;
   int enemyIndex;
   int enemyLevel;
   boolean dialogOpen;
   int enemyX;
   int enemyY;
   int enemyDir;
   int activeIndex2;
   int pendingArgA;
   int pendingArgB;
   int pendingArgC;
   private static int labelIndex;
   private static ObjectList effectQueue;
   public static int VAR_COUNT = 60;
   public static int gameState;
   public int[] dropTable;
   public ObjectList effectQueue2;
   public boolean inBattle;
   public int menuTimer;
   public boolean hasMenuText;
   public String[] hintTexts;
   public String[] menuTextB;
   public byte[][] bitMasks;
   public byte[] dataBytes;
   public boolean dirty2;
   public boolean backgroundReady2;
   public String[] itemNames;
   public int[] itemCounts;
   public int mapCount;
   public int[] arcColor;
   public int[][] digitValues;
   public int ringCount;
   public boolean checkMode;
   public boolean headVisible;
   public int armIndex;
   public int pauseTimer;
   public boolean armPending;
   public String bgName;
   public int[] curveA;
   public int[] curveF;
   public int[] counts;
   public int nextIndex;
   public int count;
   public int activeCount;
   public Image[] fadeImages;
   public boolean fading;
   public Image fadeImage;
   public int scrollX;
   public int scrollY;
   public int frameTick;
   public int bombLeft;
   public boolean cellFlag;
   public int cellIndex;
   public boolean finished2;
   public boolean armAdded;
   public String armName;
   public boolean endFlag;
   public boolean restorePending;
   public boolean exitRequested;
   public byte armType;

   /**
    * Game loop that never exits; it does nothing while running is false. Each pass updates panels,
    * advances by screenState, applies colour edits, then waits out the rest of frameDelay
    * milliseconds.
    */
   @Override
   public void run() {
      while (true) {
         if (running) {
            if (hasPanels) {
               if (largePool != null) {
                  panelActive = false;
                  largePool.update();
               }
               if (gameSpeed == 2) {
                  if (battlePanel != null) {
                     panelActive = true;
                     battlePanel.updateActive();
                  }
               }
            }

            // The frame budget is measured from here, so panel update time is not included in it.
            long time = System.currentTimeMillis();
            // States below -1 and 100 or above are loading and menu screens. They skip the script
            // step and per-state entity logic.
            if (screenState < -1 || screenState >= 100) {
               switch (screenState) {
                  case 100:
                     frameIndex++;
                     // Game data loads exactly once, when the loading screen reaches its fifth
                     // frame.
                     if (frameIndex == 5) {
                        loadGameData();
                     }
                     repaint();
                     break;
                  case 101:
                     frameIndex++;
                     repaint();
                     break;
                  case 102:
                     menuAlert.update();
                     repaint();
                     break;
               }
            } else {
               frameCount++;
               runScriptStep();
               frameIndex++;
               if (dirty == true) {
                  mapIndex++;
               }

               switch (screenState) {
                  case 10:
                     // Backgrounds in itemNames load on the frame numbers in itemCounts. A new
                     // game starts 15 frames after the last one. Example: itemCounts {10, 40}
                     // loads at frames 10 and 40 and starts at frame 56.
                     if (frameIndex <= 0 || mapCount >= itemNames.length) {
                        if (frameIndex > itemCounts[itemNames.length - 1] + 15 && mapCount >= itemNames.length) {
                           mapCount = 0;
                           scrollX = 0;
                           scrollY = 0;
                           backgroundImage = null;
                           fadeImage = null;
                           backgroundReady2 = false;
                           System.gc();
                           loadGame(false);
                        }
                     } else if (frameIndex == itemCounts[mapCount]) {
                        loadBackground(itemNames[mapCount], battleResources);
                        mapCount++;
                        scrollX = 0;
                        scrollY = 0;
                     }
                     break;
                  case 11:
                     if (attacking) {
                        // The check uses enemyY before it is incremented. Example: enemyY 0 and
                        // enemyDir 3 step on four passes and end on the fifth.
                        if (enemyY++ > enemyDir) {
                           dirty2 = endFlag;
                           attacking = false;
                           gameState = 3;
                           activeIndex2 = -1;
                        } else if (activeIndex2 == 0) {
                           moveCursor(enemyX);
                        } else {
                           Actor actor = getEntity(activeIndex2);
                           actor.setDirection(enemyX);
                           // Every passable direction in the list is stepped, so an actor can move
                           // several times in one pass. turnTo then restores the facing.
                           for (int index = 0; index < actor.directions.length; index++) {
                              actor.setDirection(actor.directions[index]);
                              if (isPassable(actor)) {
                                 actor.moving = true;
                                 stepEntity(actor, actor.direction);
                                 actor.moving = false;
                              }
                           }
                           actor.turnTo(enemyX);
                        }
                     } else {
                        applyPendingMode();
                     }
                     // Index 0 is never processed here.
                     for (int entityIdx = 1; entityIdx < entities.size(); entityIdx++) {
                        Actor actor = (Actor) entities.get(entityIdx);
                        // expired kind 5/6 entities are removed and end this pass
                        if (actor.kind == 5 || actor.kind == 6) {
                           // Only one expired entity is removed per pass; the break also avoids
                           // walking the list after removal shifts it.
                           if (actor.age > frameDelay * 10) {
                              if (actor.kind == 5) {
                                 reserveSlot(actor.tileX, actor.tileY);
                              }
                              removeEntity(actor.id);
                              if (actor.kind == 6 && armName != null) {
                                 loadTextFile(battleResources, armName);
                                 armName = null;
                                 System.gc();
                              }
                              armAdded = false;
                              break;
                           }
                        }
                        if (actor.moveDelay > 0 && frameCount % 2 == 0) {
                           // The facing is saved so it can be restored after each direction is
                           // probed.
                           byte entityDir = actor.direction;
                           actor.setDirection(entityDir);
                           for (int slot = 0; slot < actor.directions.length; slot++) {
                              actor.setDirection(actor.directions[slot]);
                              if (isPassable(actor)) {
                                 actor.moving = true;
                                 stepEntity(actor, actor.direction);
                                 if (gameState == 5 && lastState == 12) {
                                    animX = -1;
                                    lastState = 11;
                                 }
                                 actor.moving = false;
                              }
                           }
                           actor.turnTo(entityDir);
                           actor.moveTimer++;
                           actor.age++;
                           if (actor.moveTimer > actor.moveDelay) {
                              actor.moveTimer = 0;
                              actor.setDirection(entityDir);
                           }
                        }
                        if (actor.isPlayer) {
                           Object unused = null;
                        } else {
                           if (actor.moving && !actor.isPlayer) {
                              moveRandomly(actor, 30);
                           }
                           Object unused = null;
                        }
                     }
                     int slot = 1;
                     // Entry n, counting from 1, takes formation row 4n, with columns 0–2 holding
                     // x, y and direction. Example: entries 1 and 2 use rows 4 and 8.
                     for (int index = 1; index < activeEntries.size(); index++) {
                        Actor actor = (Actor) activeEntries.get(index);
                        actor.homeX = formation[slot * 4][0];
                        actor.homeY = formation[slot * 4][1];
                        actor.direction = (byte) formation[slot * 4][2];
                        actor.tileX = actor.homeX;
                        actor.tileY = actor.homeY;
                        slot++;
                        Object unused = null;
                     }
                     if (checkMode && !headVisible) {
                        // Only the first column of each digitValues row is compared. digitValues
                        // may have at most 7 rows, the length of expected. Success needs at least
                        // arcColor.length matches.
                        int[] expected = new int[]{102, 2, 22, 20, 220, 210, 200};
                        int matched = 0;
                        for (int m = 0; m < digitValues.length; m++) {
                           if (digitValues[m][0] == expected[m]) {
                              matched++;
                           }
                        }
                        if (matched >= arcColor.length) {
                           headVisible = true;
                           armPending = false;
                           saveEntry(bgName);
                        }
                     }
                     if (armPending) {
                        if (pauseTimer > 0) {
                           pauseTimer--;
                        } else {
                           // While armPending stays set after the pause, the direction is forced
                           // to 5 on every pass.
                           getEntity(armIndex).direction = 5;
                        }
                     }
                     // Each step runs every 4th frame. While nextIndex is still inside curveA, the
                     // active count grows by one up to count and the active counters increase.
                     // After the end, the active count shrinks by one each step, leading counters
                     // are set to -1, and the fade finishes when none remain.
                     if (fading && frameCount % 4 == 0) {
                        nextIndex++;
                        if (nextIndex >= curveA.length) {
                           nextIndex = curveA.length - 1;
                           activeCount--;
                           for (int index = 0; index < count; index++) {
                              if (index < count - activeCount) {
                                 counts[curveF[index]] = -1;
                              } else {
                                 counts[curveF[index]]++;
                              }
                           }
                           if (activeCount <= 0) {
                              activeCount = 0;
                              nextIndex = -1;
                              finished2 = true;
                           }
                        } else {
                           activeCount++;
                           if (activeCount > count) {
                              activeCount = count;
                           }
                           for (int index = 0; index < activeCount; index++) {
                              counts[curveF[index]]++;
                           }
                        }
                        // The fade stops only through count; finished2 alone does not end it.
                        if (count <= 0) {
                           fading = false;
                           fadeImages = null;
                           saveEntry(bgName);
                        }
                     }
                     break;
                  case 12:
                     // The timer runs through 1, 2, 3, 4, 0, a period of five passes.
                     if (blinkTimer++ > 3) {
                        blinkTimer = 0;
                     }
                     break;
                  case 14:
                     // enemyLevel accumulates elapsed milliseconds, and the dialog closes once it
                     // reaches enemyIndex. A value of 0 or less never times out. Example:
                     // frameDelay 50 and enemyIndex 2000 close it on the 40th pass.
                     enemyLevel += frameDelay;
                     if (enemyIndex > 0 && enemyLevel >= enemyIndex) {
                        dialogOpen = false;
                        enemyLevel = 0;
                        dialog = null;
                        System.gc();
                        setMode(3);
                        screenState = 11;
                        // Coming back to state 16 reopens the category menu instead of staying in
                        // 11.
                        if (lastState == 16) {
                           screenState = lastState;
                           categoryMenu.show();
                        }
                     }
                     break;
                  case 15:
                     // Scrolls by pendingArgC per pass until both remaining distances reach
                     // exactly 0. Those distances must be multiples of pendingArgC. Example: 12
                     // with a step of 4 takes three passes.
                     if (pendingArgA > 0) {
                        pendingArgA -= pendingArgC;
                        offsetX2 -= pendingArgC;
                     }
                     if (pendingArgA < 0) {
                        pendingArgA += pendingArgC;
                        offsetX2 += pendingArgC;
                     }
                     if (pendingArgB > 0) {
                        pendingArgB -= pendingArgC;
                        offsetY2 -= pendingArgC;
                     }
                     if (pendingArgB < 0) {
                        pendingArgB += pendingArgC;
                        offsetY2 += pendingArgC;
                     }
                     if (pendingArgA == 0 && pendingArgB == 0) {
                        busy = false;
                        setMode(3);
                        screenState = 11;
                     }
                     break;
                  default:
                     break;
               }
               // After a removal the index is not moved back, so the element that shifts into this
               // slot is stepped on the next pass.
               for (int index = 0; index < effectQueue2.size(); index++) {
                  if (((GameObject) effectQueue2.get(index)).finished) {
                     effectQueue2.remove(index);
                  } else {
                     ((GameObject) effectQueue2.get(index)).step();
                  }
               }
               if (animDone && screenState != 9) {
                  updateFrame();
               }
               if (!animDone) {
                  refreshDisplay();
               }
               // Battle end countdown. Menus appear when menuTimer hits 20 and 10, and
               // exitState(57) runs at 0.
               if (inBattle == true) {
                  clearBuffers();
                  if (hasMenuText) {
                     if (menuTextB != null) {
                        if (menuTimer == 20) {
                           activeMenu = createMenu(hintTexts);
                        } else if (menuTimer == 10) {
                           activeMenu = createMenu(menuTextB);
                        }
                     } else if (menuTimer == 10) {
                        activeMenu = createMenu(hintTexts);
                     }
                  } else if (menuTimer == 10) {
                     String[] defeatText = new String[1];
                     defeatText[0] = "战斗失败";
                     activeMenu = createMenu(defeatText);
                  }
                  if (menuTimer == 0) {
                     exitState(57);
                  }
                  menuTimer--;
               }
            }
            if (cellFlag) {
               // Selections 0–3 adjust alpha, red, green or blue by cellIndex each pass, clamped
               // to 0–255. Any other selection changes nothing before the repack.
               switch (mainMenu.selectedIndex) {
                  case 0:
                     alphaLevel += cellIndex;
                     if (alphaLevel > 255) {
                        alphaLevel = 255;
                     }
                     if (alphaLevel < 0) {
                        alphaLevel = 0;
                     }
                     break;
                  case 1:
                     redLevel += cellIndex;
                     if (redLevel > 255) {
                        redLevel = 255;
                     }
                     if (redLevel < 0) {
                        redLevel = 0;
                     }
                     break;
                  case 2:
                     greenLevel += cellIndex;
                     if (greenLevel > 255) {
                        greenLevel = 255;
                     }
                     if (greenLevel < 0) {
                        greenLevel = 0;
                     }
                     break;
                  case 3:
                     blueLevel += cellIndex;
                     if (blueLevel > 255) {
                        blueLevel = 255;
                     }
                     if (blueLevel < 0) {
                        blueLevel = 0;
                     }
                     break;
               }
               packedColor = alphaLevel * 16777216 + redLevel * 65536 + greenLevel * 256 + blueLevel;
            }
            // Yields until frameDelay ms have passed since the pass began; a pass that ran longer
            // does not wait at all.
            while (System.currentTimeMillis() - time < frameDelay) {
               Thread.yield();
            }
         }
      }
   }

   /**
    * Sums per-character widths; an empty string gives 0.
    */
   public static int textWidth(String text, Font font) {
      int width = 0;
      for (int index = 0; index < text.length(); index++) {
         width += font.charWidth(text.charAt(index));
      }
      return width;
   }

   /**
    * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, then
    * draws it in textColor on top. The anchor 20 is TOP | LEFT (16 + 4).
    */
   public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor,
         int textColor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x + 1, y, 20);
      graphics.drawString(text, x, y - 1, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Splits text into lines using defaultFont widths. A line breaks before the character that
    * brings the width to maxWidth or more, and at each '\n', which is dropped. The breaking
    * character starts the next line but its width is not counted there. Example: maxWidth 30,
    * widths 12 each, "ABCDE" → "AB", "CDE". Empty text returns an empty array; consecutive
    * newlines yield empty lines.
    */
   public static String[] wrapText(String text, int maxWidth) {
      int start = 0;
      int breakAt = 0;
      int lineWidth = 0;
      int lineCount = 0;
      ObjectList lines = new ObjectList(90);
      for (int i = 0; i < text.length(); i++) {
         lineWidth += defaultFont.charWidth(text.charAt(i));
         if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
            breakAt = i;
            lines.add(new String(text.substring(start, breakAt)));
            start = i;
            if (text.charAt(i) == '\n') {
               start++;
            }
            lineCount++;
            lineWidth = 0;
         }
      }
      // breakAt equals the start of the unfinished tail. With no break at all it is 0, so the
      // whole text becomes one line.
      if (breakAt < text.length()) {
         if (text.charAt(breakAt) == '\n') {
            breakAt++;
         }
         lines.add(new String(text.substring(breakAt, text.length())));
      }
      String[] result = new String[lines.size()];
      for (int i = 0; i < lines.size(); i++) {
         result[i] = (String) lines.get(i);
      }
      return result;
   }

   /**
    * Resets the three party members' stats from readF2Value columns. If restore is true and "S1"
    * holds a record, it then overwrites that state from the record; if restore is false, it runs
    * /start.s. A failed image load skips the remaining image loads here with no error.
    */
   public void loadGame(boolean restore) {
      try {
         dieImages[0] = PixelCanvas.splitImageFrames(Image.createImage("/die1.i"), 11, 11, -1);
         dieImages[1] = PixelCanvas.splitImageFrames(Image.createImage("/die2.i"), 16, 13, -1);
         dieImages[2] = PixelCanvas.splitImageFrames(Image.createImage("/die3.i"), 9, 8, -1);
         rainImages = PixelCanvas.splitImageFrames(Image.createImage("/rain.i"), 7, 16, -1);
         hitImage = Image.createImage("/hit.i");
      } catch (Exception e) {
      }
      if (fontLoader == null) {
         fontLoader = new Background("/ft.o");
      }
      restorePending = restore;
      // exitRequested suppresses the music reset for exactly one call, since it is cleared right
      // after.
      if (exitRequested == false) {
         bgMusicPlayer.reset();
      }
      exitRequested = false;
      player = new Actor(0, 0);
      player.isPlayer = true;
      for (int index = 0; index < 3; index++) {
         expPoints[index] = 0;
         colOffsets[index] = 0;
         levels[index] = 1;
         atkBonus[index] = readF2Value(index, 2);
         hpMax[index] = atkBonus[index];
         baseDef[index] = readF2Value(index, 3);
         mpMax[index] = baseDef[index];
         attackBonus[index] = readF2Value(index, 4);
         baseHp[index] = readF2Value(index, 5);
         baseValuesE[index] = readF2Value(index, 7);
         baseValuesF[index] = readF2Value(index, 8);
      }
      levels[0] = 2;
      expPoints[0] = 700;
      colOffsets[0] = 1333;
      baseDef[2] = 200;
      mpMax[2] = 200;
      for (int index = 0; index < 3; index++) {
         for (int slot = 0; slot < 5; slot++) {
            bitMasks[index][slot] = -1;
         }
         dataBytes[index] = -1;
      }
      adImage = resourceLoader.loadImage("/ad.i");
      offsetY2 = 0;
      offsetX2 = 0;
      for (int index = 0; index < 3; index++) {
         for (int slot = 0; slot < 5; slot++) {
            equipSlots[index][slot] = -1;
         }
      }
      // armTypes is indexed by this loop, so it must be at least as long as itemCounts2.
      for (int index = 0; index < itemCounts2.length; index++) {
         itemCounts2[index] = 0;
         armTypes[index] = -1;
      }
      // Runs after the defaults and before the restore, so every field read from the record
      // replaces what initGame() left.
      initGame();
      if (restore) {
         try {
            RecordStore store = RecordStore.openRecordStore("S1", true);
            if (store.getNumRecords() > 0) {
               gameState = 5;
               effectQueue.clear();
               frameTick = 0;
               System.gc();
               statusText = " ";
               refreshDisplay();
               // record layout matches saveGame()
               byte[] record = store.getRecord(1);
               ByteArrayInputStream input = new ByteArrayInputStream(record);
               DataInputStream dataIn = new DataInputStream(input);
               // The number of script vars comes from the record, not from VAR_COUNT.
               short readShort = dataIn.readShort();
               for (int index = 0; index < readShort; index++) {
                  scriptVars[index] = dataIn.readInt();
               }
               offsetX2 = dataIn.readShort();
               offsetY2 = dataIn.readShort();
               player.tileX = dataIn.readShort();
               player.tileY = dataIn.readShort();
               player.posX = dataIn.readShort();
               player.posY = dataIn.readShort();
               player.direction = dataIn.readByte();
               checkpointX = offsetX2;
               bestScore = offsetY2;
               // The length prefix is a signed byte; a prefix of 128 or more reads as negative and
               // makes the array allocation throw, which the catch below swallows.
               byte[] nameBytes = new byte[dataIn.readByte()];
               dataIn.read(nameBytes);
               playerTitle = new String(nameBytes);
               byte[] textBytes = new byte[dataIn.readByte()];
               dataIn.read(textBytes);
               String text = new String(textBytes);
               score = dataIn.readInt();
               for (int index = 0; index < itemCounts2.length; index++) {
                  itemCounts2[index] = dataIn.readInt();
               }
               for (int index = 0; index < 3; index++) {
                  for (int slot = 0; slot < 5; slot++) {
                     equipSlots[index][slot] = dataIn.readByte();
                  }
                  for (int slot = 0; slot < 5; slot++) {
                     bitMasks[index][slot] = dataIn.readByte();
                  }
                  dataBytes[index] = dataIn.readByte();
                  expPoints[index] = dataIn.readInt();
                  colOffsets[index] = dataIn.readInt();
                  levels[index] = dataIn.readByte();
                  atkBonus[index] = dataIn.readInt();
                  hpMax[index] = dataIn.readInt();
                  baseDef[index] = dataIn.readInt();
                  mpMax[index] = dataIn.readInt();
                  attackBonus[index] = dataIn.readInt();
                  baseHp[index] = dataIn.readInt();
                  baseValuesE[index] = dataIn.readInt();
                  baseValuesF[index] = dataIn.readInt();
                  for (int slot = 0; slot < 16; slot++) {
                     formation[slot][index] = dataIn.readShort();
                  }
               }
               armType = dataIn.readByte();
               hitCount = player.tileX;
               missCount = player.tileY;
               combo = player.posX;
               comboMax = player.posY;
               dirIndex = player.direction;
               labelIndex = 0;
               effectQueue.add(new StringBuffer().append("M").append(playerTitle).toString());
               effectQueue.add(new StringBuffer().append("6").append(text).toString());
               dataIn.close();
               Object unused = null;
               Object unused1 = null;
               store.closeRecordStore();
               Object unused2 = null;
               System.gc();
               gameState = 3;
               return;
            }
            // With an empty store, nothing is restored and /start.s does not run; only gameState
            // changes. Any exception leaves gameState as it was.
            gameState = 3;
            store.closeRecordStore();
         } catch (Exception ex) {
         }
      } else {
         loadTextFile(resourceLoader, "/start.s");
      }
   }

   /**
    * Writes a fresh save as the only record in store "S1". Opening with create=true first means
    * the delete that follows always finds a store. Every field must be written in exactly the
    * order loadGame() reads it back.
    */
   public void saveGame() {
      try {
         RecordStore.openRecordStore("S1", true).closeRecordStore();
         RecordStore.deleteRecordStore("S1");
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(output);
         // The loader uses this count to know how many ints to read, so changing VAR_COUNT stays
         // readable as long as scriptVars can hold the saved count.
         dataOut.writeShort(VAR_COUNT);
         for (int index = 0; index < VAR_COUNT; index++) {
            dataOut.writeInt(scriptVars[index]);
         }
         dataOut.writeShort(offsetX2);
         dataOut.writeShort(offsetY2);
         dataOut.writeShort(player.tileX);
         dataOut.writeShort(player.tileY);
         dataOut.writeShort(player.posX);
         dataOut.writeShort(player.posY);
         dataOut.writeByte(player.direction);
         // The loader reads this many bytes as a signed byte length. The title must therefore be
         // under 128 characters and encode to one byte per character for the prefix to match the
         // bytes written. The same holds for currentText below.
         dataOut.writeByte(playerTitle.length());
         dataOut.write(playerTitle.getBytes());
         dataOut.writeByte(currentText.length());
         dataOut.write(currentText.getBytes());
         dataOut.writeInt(score);
         for (int index = 0; index < itemCounts2.length; index++) {
            dataOut.writeInt(itemCounts2[index]);
         }
         for (int index = 0; index < 3; index++) {
            for (int slot = 0; slot < 5; slot++) {
               dataOut.writeByte(equipSlots[index][slot]);
            }
            for (int slot = 0; slot < 5; slot++) {
               dataOut.writeByte(bitMasks[index][slot]);
            }
            dataOut.writeByte(dataBytes[index]);
            dataOut.writeInt(expPoints[index]);
            dataOut.writeInt(colOffsets[index]);
            dataOut.writeByte(levels[index]);
            dataOut.writeInt(atkBonus[index]);
            dataOut.writeInt(hpMax[index]);
            dataOut.writeInt(baseDef[index]);
            dataOut.writeInt(mpMax[index]);
            dataOut.writeInt(attackBonus[index]);
            dataOut.writeInt(baseHp[index]);
            dataOut.writeInt(baseValuesE[index]);
            dataOut.writeInt(baseValuesF[index]);
            for (int slot = 0; slot < 16; slot++) {
               // Formation is stored column by column: for each of the 3 members, 16 rows of that
               // member's column. This needs formation to have at least 16 rows and 3 columns.
               dataOut.writeShort(formation[slot][index]);
            }
         }
         dataOut.writeByte(armType);
         // This is the first record in a newly created store, so it gets record ID 1, which
         // loadGame() reads.
         RecordStore store = RecordStore.openRecordStore("S1", true);
         byte[] bytes = output.toByteArray();
         store.addRecord(bytes, 0, bytes.length);
         store.closeRecordStore();
         output.close();
         dataOut.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      // The dialog shows and canSave is set even when the write above threw.
      showDialog("游戏已保存", 2000);
      canSave = true;
   }

   /**
    * Nulls the cache arrays before gc so the old frames can be collected, then starts an empty
    * cache of MAX_SPELLS slots.
    */
   public static void clearCaches() {
      entities.clear();
      activeEntries.clear();
      cacheKeys = null;
      cacheImages = (Image[][]) null;
      System.gc();
      cacheKeys = new String[MAX_SPELLS];
      cacheImages = new Image[MAX_SPELLS][1];
      cacheCount = 0;
   }

   /**
    * Looks up cached frames by key and loads them on a miss. At most MAX_SPELLS (12) distinct keys
    * fit between clearCaches() calls, because a miss writes at cacheCount with no bound check.
    * Width and height only matter when a key is first loaded or reloaded; a later call with the
    * same key returns the frames cut at the earlier size.
    */
   public static Image[] loadCachedFrames(ResourceLoader loader, String key, int width, int height) {
      int found = -1;
      for (int i = 0; i < cacheCount; i++) {
         if (key.compareTo(cacheKeys[i]) == 0) {
            found = i;
            break;
         }
      }
      if (found == -1) {
         cacheKeys[cacheCount] = key;
         cacheImages[cacheCount] = PixelCanvas.splitImageFrames(loader.loadImage(key), width, height, -1);
         cacheCount++;
         return cacheImages[cacheCount - 1];
      }
      // A slot whose key is known but whose frames are null is reloaded in place, so its key index
      // stays the same.
      if (cacheImages[found] == null) {
         cacheImages[found] = PixelCanvas.splitImageFrames(loader.loadImage(key), width, height, -1);
      }
      return cacheImages[found];
   }

   public int parseScore(String text) {
      return parseIntSafe(text);
   }

   public String toText(int value) {
      return String.valueOf(value);
   }

   /**
    * Max HP by level. Levels 0–2 are fixed values; higher levels scale colOffsets by a factor that
    * shrinks within each band. Example: level 4 with colOffsets 1050 gives 1050 * (200 - 10) / 105
    * = 1900. Level 12 gives 1050 * 145 / 102 = 1492 (truncated). Level 30 or above, and any
    * negative level, gives 1050 * 102 / 100 = 1071. The multiply happens before the divide, so
    * colOffsets must stay below about 10 million to avoid int overflow.
    */
   public int getMaxHp(int index) {
      if (levels[index] == 0) {
         return 100;
      }
      if (levels[index] == 1) {
         return 250;
      }
      if (levels[index] == 2) {
         return 700;
      }
      if (levels[index] > 2 && levels[index] < 7) {
         return colOffsets[index] * (200 - (levels[index] - 3) * 10) / 105;
      }
      if (levels[index] >= 7 && levels[index] <= 10) {
         return colOffsets[index] * (175 - (levels[index] - 6) * 8) / 105;
      }
      if (levels[index] >= 11 && levels[index] < 20) {
         return colOffsets[index] * (155 - (levels[index] - 10) * 5) / 102;
      }
      if (levels[index] >= 20 && levels[index] < 30) {
         return colOffsets[index] * (130 - (levels[index] - 19) * 2) / 105;
      }
      return colOffsets[index] * 102 / 100;
   }

}
