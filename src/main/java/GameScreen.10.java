import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that also interprets script lines held in effectQueue. Each line starts with a
 * one-character command code followed by comma-separated arguments, which may be literals or
 * variable names.
 */
public class GameScreen extends PixelCanvas implements Runnable {
    public static GameMenu imageCache;
    public int[] posX = new int[20];
    public int[] posY = new int[20];
    public int[] slotLevels = new int[20];
    public int effectCount = 0;
    public boolean hasPanels;
    public int gameSpeed = 1;
    static int[] stepTable = {14, 34, 61, 50, 80};
    public static Background bgMusicPlayer;
    Image backImage2;
    Image badgeImage;
    Image[][] armImages;
    static ResourceLoader battleResources;
    static ResourceLoader resourceLoader;
    byte nextState;
    static final byte NUM_FRAMES = 52;
    static Actor player;
    static ObjectList entities = new ObjectList(30);
    static ObjectList activeEntries = new ObjectList(3);
    int cellWidth;
    int cellHeight;
    static boolean sceneFlag;
    String lastLabel;
    String mapTitle;
    String playerTitle;
    public static Random random = new Random();
    boolean markerVisible;
    boolean finished;
    Image[] alertFrames;
    /**
     * The slot arrays below are sized from this value when the class loads, so changing it later
     * does not resize them.
     */
    static byte MAX_SLOTS = 5;
    static boolean[] slotUsed = new boolean[GameScreen.MAX_SLOTS];
    static int[] slotX = new int[GameScreen.MAX_SLOTS];
    static int[] slotY = new int[GameScreen.MAX_SLOTS];
    static byte[] slotFlags = new byte[GameScreen.MAX_SLOTS];
    static int[] attackBonus = new int[3];
    Menu equipMenu;
    boolean dialogOpen;
    int activeIndex2;
    private static int labelIndex;
    private static ObjectList effectQueue;
    public static int VAR_COUNT = 60;
    public static int gameState;
    public int[] dropTable;
    public boolean dirty2;
    public String pendingMessage;
    public String[] itemNames;
    public int[] itemCounts;
    public int ringCount;
    public int armIndex;
    public int pauseTimer;
    public boolean armPending;
    public String bgName;
    public Image[] fadeImages;
    public String[] labelNames;
    public int[] labelValues;
    public int lastAction;
    public int counter;
    boolean counterRunning;
    public boolean inTown;
    public int cellW;
    public int cellH;
    public Image backImage;
    public int frameTick;
    public int bombLeft;
    public int bombTop;
    public int bombRight;
    public int bombBottom;
    public int moonCounter;
    public int colSel;
    public int cellPad;
    public int cellSize2;
    public Image[] cellImages;
    public int encounterStartTurn;
    public int encounterRate;
    public Image[] keyFrames;
    public String[] labelTexts;
    public String[] shotDescs;
    public boolean armAdded;
    public String armName;
    public boolean moonVisible;
    public boolean hasBackground;
    public int animSpeed;
    public boolean endFlag;
    public byte armType;

    public final void executeCommand(String text) {
        // label lines end with ':' and are not executed
        if (text.charAt(text.length() - 1) == ':') {
            return;
        }

        System.out.println("CID:" + (int) text.charAt(0) + "[" + text + "]");
        switch (text.charAt(0)) {
            case '0':
                setupView(getIntArg(text, 1), getIntArg(text, 2));
                break;

            case '1':
                setPosition(getArg(text, 1), getArg(text, 2), getIntArg(text, 3));
                break;

            case '2':
                switchScene(getIntArg(text, 1));
                break;

            case '3':
                hasPanels = getBoolArg(text, 3);
                gameSpeed = getIntArg(text, 4);
                // Speeds outside 1..2, including 0 and negatives, become 1.
                if (gameSpeed <= 0 || gameSpeed > 2) {
                    gameSpeed = 1;
                }
                loadMap(getArg(text, 1), getArg(text, 2));
                break;

            case '4': {
                int duration = getIntArg(text, 2);
                showDialog(getArg(text, 1), duration);
                dialogOpen = getBoolArg(text, 3);
                break;
            }

            case '5':
            case 'T':
            case 'a':
            case '|':
                break;

            case '6':
                playerTitle = lastLabel;
                gameState = 5;
                loadScript(battleResources, getArg(text, 1));
                // Set to -1 so that runScript's increment after this command starts the loaded
                // script at its first line.
                labelIndex = -1;
                break;

            case '7':
                // Appends to the parallel slotLevels, posX and posY arrays, which hold 20 entries.
                slotLevels[effectCount] = getIntArg(text, 1);
                posX[effectCount] = getIntArg(text, 2);
                posY[effectCount] = getIntArg(text, 3);
                ++effectCount;
                break;

            case 'O':
                addItem((byte) getIntArg(text, 1), getBoolArg(text, 2));
                break;

            case 'N':
                learnSpell((byte) getIntArg(text, 1), (byte) getIntArg(text, 2), getBoolArg(text, 3));
                break;

            case 'S':
                clearItemAt(getIntArg(text, 1), getIntArg(text, 2));
                break;

            case 'E':
                useCurrentItem();
                break;

            case '9':
                if (testLogic(getArg(text, 1))) {
                    jumpToLabel(getArg(text, 2));
                } else {
                    // A false test with a label given just continues with the next line. Only the
                    // label-less form "9cond" skips ahead.
                    if (getArg(text, 2).length() > 0) {
                        break;
                    }
                    // skip forward to the next line reading "a"
                    while (labelIndex < effectQueue.size()
                            && ((String) effectQueue.elementAt(labelIndex)).compareTo("a") != 0) {
                        ++labelIndex;
                    }
                }
                break;

            // assignment: name = value, or name = left op right
            case '8': {
                String[] ops = {"+", "-", "*", "/", "%"};
                String expr = text.substring(1, text.length());
                int target = findVariable(splitArg(expr, 1, "=").trim());
                int left = 0, right = 0, result = 0;
                int pos = expr.indexOf(61);
                int opIndex = -1;
                // Operators are tried in "+ - * / %" order, and the first one present anywhere in
                // the text wins. "8hp = hp + 5" stores the value of hp plus 5 into hp.
                for (int i = 0; i < ops.length; ++i) {
                    left = expr.indexOf(ops[i]);
                    if (left < 0) {
                        continue;
                    }
                    opIndex = i;
                    break;
                }
                if (opIndex >= 0) {
                    String s2 = expr.substring(pos + 1, left).trim();
                    String s3 = expr.substring(left + 1, expr.length()).trim();
                    int unusedLeft = 0;
                    int unusedRight = 0;
                    // Same rule as in testCondition: a zero from the variable lookup means the
                    // operand is read as a literal, so an unknown name counts as 0.
                    left = getVariableValue(s2);
                    if (left == 0) {
                        left = parseIntSafe(s2);
                    }
                    right = getVariableValue(s3);
                    if (right == 0) {
                        right = parseIntSafe(s3);
                    }
                    switch (opIndex) {
                        case 0:
                            result = left + right;
                            break;
                        case 1:
                            result = left - right;
                            break;
                        case 2:
                            result = left * right;
                            break;
                        case 3:
                            // Division by zero prints an error and leaves result at 0, and that 0
                            // is still stored.
                            if (right == 0) {
                                System.out.println("cmd error!");
                                break;
                            }
                            result = left / right;
                            break;
                        case 4:
                            result = left % right;
                            break;
                    }
                    setTileValueOrVar(soundNames[target], result);
                } else {
                    String s2 = expr.substring(pos + 1, expr.length()).trim();
                    if (findVariable(s2) >= 0) {
                        setTileValueOrVar(soundNames[target], getVariableValue(s2));
                    } else {
                        setTileValueOrVar(soundNames[target], parseIntSafe(s2));
                    }
                }
                break;
            }

            case 'f': {
                boolean loop = getBoolArg(text, 1);
                encounterStartTurn = getIntArg(text, 2);
                encounterRate = getIntArg(text, 3);

                if (loop) {
                    dirty2 = true;
                } else {
                    dirty2 = false;
                }
                break;
            }

            case 's':
                finished = true;
                break;

            case '=':
                prepareBattle(getIntArg(text, 1), getIntArg(text, 2), getIntArg(text, 3));
                break;

            case 'r':
                pendingMessage = getArg(text, 1);
                break;

            case 'b': {
                int count = getIntArg(text, 1);
                if (count > 0) {
                    itemNames = new String[count];
                    itemCounts = new int[count];
                    int argIndex = 0;
                    for (int i = 0; i < itemNames.length; ++i) {
                        // Arguments come in name,count pairs after the count.
                        // "b2,potion,3,ether,1" fills two entries. A count of 0 or less keeps the
                        // previous arrays.
                        itemNames[i] = getArg(text, argIndex + 2);
                        itemCounts[i] = getIntArg(text, argIndex + 3);
                        argIndex += 2;
                    }
                }
                break;
            }

            case '[': {
                String name = getArg(text, 1);
                if (findVariable(name) != -1) {
                    // The remainder lies in (-n, n), so its absolute value is 0..n-1; for n = 6
                    // the variable gets 0 to 5. Unknown names are ignored, and the value is
                    // written straight into soundCounts.
                    soundCounts[findVariable(name)] = Math.abs(random.nextInt() % getIntArg(text, 2));
                }
                break;
            }

            case '_':
                bgMusicPlayer.play();
                break;

            // a negative or relative index counts from the end of the active list unless the flag is set
            case 'L': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 3) == false) {
                    // Without the flag, the value is an offset from the last active entry. With 3
                    // active entries, 2 becomes index 4.
                    index = activeEntries.size() - 1 + getIntArg(text, 1);
                }
                getEntity(index).label = getArg(text, 2).trim();
                break;
            }

            case 'K': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 3) == false) {
                    index = activeEntries.size() - 1 + getIntArg(text, 1);
                }
                getEntity(index).script = getArg(text, 2);
                break;
            }

            case '@': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 2) == false) {
                    index = activeEntries.size() - 1 + getIntArg(text, 1);
                }
                removeEntity(index);
                break;
            }

            case '?':
                setViewArea(getIntArg(text, 1), getIntArg(text, 2), getIntArg(text, 3), getIntArg(text, 4));
                applyViewArea();
                break;

            case 'q':
                cellPad = getIntArg(text, 1);
                // A value of 0 or less leaves cellImages as it was. 1 picks the first image pair,
                // and any other positive value picks the second.
                if (cellPad > 0) {
                    if (cellPad == 1) {
                        cellImages = new Image[2];
                        cellImages[0] = resourceLoader.loadImage("/mg81.i");
                        cellImages[1] = resourceLoader.loadImage("/mg82.i");
                        cellSize2 = 30;
                    } else {
                        cellImages = new Image[2];
                        cellImages[0] = resourceLoader.loadImage("/snow1.i");
                        cellImages[1] = resourceLoader.loadImage("/snow2.i");
                        cellSize2 = 30;
                    }
                }
                break;

            case 't': {
                int id = getIntArg(text, 1);
                // Always relative here, with no flag, and looked up in entities directly rather
                // than through getEntity.
                int index = activeEntries.size() - 1 + id;
                Actor actor = (Actor) entities.elementAt(index);

                actor.direction = (byte) parseDirection(getArg(text, 2).toLowerCase());
                actor.stepCount = getIntArg(text, 3);
                break;
            }

            case 'A': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 3) == false) {
                    index = activeEntries.size() - 1 + getIntArg(text, 1);
                }
                getEntity(index).direction = (byte) parseDirection(getArg(text, 2).toLowerCase());
                break;
            }

            case 'F':
                // The loop flag set by "f" is consumed by the next "F", which clears it. "F"
                // always moves entry 0, while "B" takes an index and "Y" a name.
                endFlag = dirty2;
                if (endFlag == true) {
                    dirty2 = false;
                }
                activeIndex2 = 0;
                setMoveRange(parseDirection(getArg(text, 1).toLowerCase()), getIntArg(text, 2));
                break;

            case 'B': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 4) == false) {
                    index = activeEntries.size() - 1 + getIntArg(text, 1);
                }
                activeIndex2 = index;

                setMoveRange(parseDirection(getArg(text, 2).toLowerCase()), getIntArg(text, 3));
                break;
            }

            case 'v':
                // The first argument is the count, and the texts follow from argument 2.
                labelTexts = new String[getIntArg(text, 1)];
                for (int m = 0; m < labelTexts.length; ++m) {
                    labelTexts[m] = getArg(text, m + 2);
                }
                break;

            case '^':
                setFrameImage(getIntArg(text, 1), getArg(text, 2), getIntArg(text, 3), getIntArg(text, 4), getIntArg(text, 5), getIntArg(text, 6), getIntArg(text, 7));
                break;

            case 'w':
                shotDescs = new String[getIntArg(text, 1)];
                for (int m = 0; m < shotDescs.length; ++m) {
                    shotDescs[m] = getArg(text, m + 2);
                }
                break;

            case 'd':
                toggleSlot(getIntArg(text, 1), getBoolArg(text, 2));
                break;

            case 'e': {
                int count = getIntArg(text, 1);
                dropTable = new int[count];
                for (int m = 0; m < count; ++m) {
                    dropTable[m] = getIntArg(text, m + 2);
                }
                break;
            }

            case 'm':
                resetState();
                break;

            case 'u': {
                keyFrames = PixelCanvas.splitImageFrames(battleResources.loadImage("/key.i"), 26, 14, -1);
                fadeImages = PixelCanvas.splitImageFrames(battleResources.loadImage("/x.i"), 16, 16, -1);
                bgName = getArg(text, 1);
                break;
            }

            case 'Y': {
                activeIndex2 = indexOfUnitByName(getArg(text, 1));
                int direction = parseDirection(getArg(text, 2).toLowerCase());
                int steps = getIntArg(text, 3);

                setMoveRange(direction, steps);
                break;
            }

            case 'j':
                spawnEffect(getIntArg(text, 1), getIntArg(text, 1), getIntArg(text, 1), getIntArg(text,
                        1), 0, 0, false);
                break;

            case '\\': {
                int column = getIntArg(text, 1);
                int row = getIntArg(text, 2);
                // Cell coordinates become pixels: column 3 with cellWidth 16 gives bombLeft 48.
                bombLeft = column * cellWidth;
                bombTop = row * cellHeight;

                bombRight = getIntArg(text, 3) * cellWidth;
                bombBottom = getIntArg(text, 4) * cellHeight;
                bgName = getArg(text, 5);

                // The frames are loaded once and reused by later commands of this kind.
                if (alertFrames == null) {
                    alertFrames = PixelCanvas.splitImageFrames(battleResources.loadImage("/bomb.i"), 25, 25, -1);
                }
                break;
            }

            case 'P':
                markerVisible = getBoolArg(text, 1);
                backImage2 = resourceLoader.loadImage("/mk.i");
                break;

            case 'I':
                finishLoading();
                imageCache.reset();
                break;

            case 'X':
                removeEntity(indexOfUnitByName(getArg(text, 1)));
                break;

            case 'D':
                initBattle(getArg(text, 1));
                break;

            case 'W': {
                int duration = getIntArg(text, 1);
                // Zero or negative durations default to 1000.
                if (duration <= 0) {
                    duration = 1000;
                }
                showDialog("", duration);
                break;
            }

            case '>': {
                String dirStr = getArg(text, 1);
                player.setDirection(parseDirection(dirStr.toLowerCase()));
                break;
            }

            case 'C': {
                int index = getIntArg(text, 1);

                if (getBoolArg(text, 3) == false) {
                    index = activeEntries.size() - 1 + getIntArg(text, 1);
                }
                getEntity(index).active = getBoolArg(text, 2);
                break;
            }

            case 'x':
                armType = 1;
                armAdded = true;
                armName = getArg(text, 1);
                addItem(29, false);
                System.out.println("addArm");
                break;

            case 'k': {
                ringCount--;
                // ringCount steps downward and wraps from below 0 back to 6, cycling through 6..0.
                if (ringCount < 0) {
                    ringCount = 6;
                }

                int index = getIntArg(text, 1);
                armIndex = index;
                // Always relative to the last active entry, with no flag.
                Actor actor = getEntity(activeEntries.size() - 1 + armIndex);
                actor.direction = 6;
                armPending = true;
                pauseTimer = 2;
                break;
            }

            case '<': {
                int kind = getIntArg(text, 1);
                String moveStr = getArg(text, 2).toLowerCase();
                int startX = getIntArg(text, 3);
                int startY = getIntArg(text, 4);
                boolean helper = getBoolArg(text, 5);
                boolean locked = getBoolArg(text, 6);
                String script = getArg(text, 7);
                String desc = getArg(text, 8);
                int dir = parseDirection(moveStr);
                createEntity(kind, dir, startX, startY, helper, locked, script, desc);
                break;
            }

            case 'V':
                restoreStats(getIntArg(text, 1));
                break;

            case 'H':
                enterArea(getArg(text, 1));
                break;

            case 'M':
                setMap(getArg(text, 1));
                break;

            case 'U':
                saveGame();
                return;

            case 'g':
                spawnNamedEntity(getIntArg(text, 1), parseDirection(getArg(text, 2).toLowerCase()),
                        getIntArg(text, 3), getIntArg(text, 4), getIntArg(text, 5), getIntArg(text, 6), getArg(text, 7));
                break;

            case 'i':
                initTextPanel(getIntArg(text, 1), getIntArg(text, 2), getIntArg(text, 3), getIntArg(text,
                        4), getArg(text, 5), getArg(text, 6));
                break;

            case 'l':
                cycleDigit(ringCount, getIntArg(text, 1));
                break;

            case 'c': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 3) == false) {
                    index = activeEntries.size() - 1 + getIntArg(text, 1);
                }
                Actor actor = getEntity(index);
                actor.speed = getIntArg(text, 2);
                break;
            }

            case '`': {
                int count = getIntArg(text, 1);
                labelNames = new String[count];
                // labelValues starts all zero, and only the names are filled from the arguments.
                labelValues = new int[count];

                for (int m = 0; m < count; ++m) {
                    labelNames[m] = getArg(text, m + 2);
                }
                break;
            }

            case 'o':
                cellW = getIntArg(text, 1);
                cellH = getIntArg(text, 2);
                inTown = getBoolArg(text, 3);

                backImage = resourceLoader.loadImage("/q.i");
                break;

            case 'p':
                moonCounter = getIntArg(text, 1);
                colSel = getIntArg(text, 2);
                moonVisible = getBoolArg(text, 3);

                badgeImage = battleResources.loadImage("/moon.i");
                break;

            case 'n':
                lastAction = getIntArg(text, 1);
                counter = 0;
                counterRunning = true;
                break;

            case 'z':
                animSpeed = getIntArg(text, 1);
                break;

            case 'h':
                setSlotFlag(getIntArg(text, 1), getBoolArg(text, 2));
                break;

            case '{':
                slotLevels[effectCount] = getIntArg(text, 1);
                posX[effectCount] = getIntArg(text, 2);
                posY[effectCount] = getIntArg(text, 3);
                System.out.println("______dieNum = " + effectCount);
                effectCount++;
                break;

            case 'y':
                // Dropping the reference before System.gc() lets the image memory be reclaimed.
                armImages[0] = null;
                System.gc();
                hasBackground = false;
                break;

            case ':':
                jumpToLabel(getArg(text, 1));
                break;

            case ';':
                gameState = 5;
                // Moving labelIndex to the end and setting state 5 stops any further lines. The
                // queue is not cleared here, unlike the end-of-script path in runScript.
                labelIndex = effectQueue.size();
                break;

            default:
                System.out.println("CER");
                break;
        }
    }

    public void reserveSlot(int x, int y) {
        int young = 0;
        // The first free slot is taken. When all MAX_SLOTS are in use, young stays 0 and slot 0 is
        // overwritten.
        for (int i = 0; i < MAX_SLOTS; ++i) {
            if (slotUsed[i]) {
                continue;
            }
            young = i;
            break;
        }

        slotX[young] = x;
        slotY[young] = y;
        slotFlags[young] = (byte) 0;
        slotUsed[young] = true;
    }

    public int parseDirection(String dirStr) {
        // Unrecognised strings, including "", map to 1, the same as "d". Matching is exact, so
        // callers lowercase first.
        int dir = 1;
        String dirStr1 = dirStr;
        if (dirStr1.compareTo("u") == 0) {
            dir = 3;
        } else if (dirStr1.compareTo("d") == 0) {
            dir = 1;
        } else if (dirStr1.compareTo("l") == 0) {
            dir = 2;
        } else if (dirStr1.compareTo("r") == 0) {
            dir = 4;
        }
        return dir;
    }

    public final boolean testCondition(String expr) {
        String unusedText = "";
        int unusedCount = 0;
        String[] ops = new String[]{"<", "=", ">", "!", "]", "["};
        int op = 0;
        int pos = 0;

        // The first operator in list order wins, not the leftmost one in the text, and each
        // operator is a single character. "a!5" tests a != 5, a two-character form like "<="
        // splits at its first character, and text with no operator is false.
        for (int i = 0; i < ops.length; ++i) {
            pos = expr.indexOf(ops[i]);
            if (pos >= 0) {
                op = i;
                break;
            }
        }

        if (pos < 0) {
            return false;
        }

        int a = getVariableValue(expr.substring(0, pos));
        String temp = expr.substring(pos + 1, expr.length());
        int b = getVariableValue(temp);
        // getVariableValue returns 0 both for an unknown name and for a variable holding 0, so a 0
        // here means the right side is read as a literal number.
        if (getVariableValue(temp) == 0) {
            b = parseIntSafe(expr.substring(pos + 1, expr.length()));
        }

        // "]" means >= and "[" means <=
        switch (op) {
            case 0:
                return a < b;
            case 1:
                return a == b;
            case 2:
                return a > b;
            case 3:
                return a != b;
            case 4:
                return a >= b;
            case 5:
                return a <= b;
            default:
                return true;
        }
    }

    public final boolean testLogic(String condition) {
        int condA = condition.indexOf("&&");
        int condB = condition.indexOf("||");
        String tempA = "";
        String tempB = "";
        if (condA > 0 || condB > 0) {
            int split = condA > 0 ? condA : condB;
            // Only one "&&" or "||" is split, and "&&" is checked first. The character just before
            // the operator is dropped, so the left side expects a space there, as in "hp<5 &&
            // mp>0".
            tempA = condition.substring(0, split - 1).trim();
            tempB = condition.substring(split + 2, condition.length()).trim();
        }

        if (condA > 0) {
            return testCondition(tempA) && testCondition(tempB);
        } else if (condB > 0) {
            return testCondition(tempA) || testCondition(tempB);
        } else {
            return testCondition(condition);
        }
    }

    public final void jumpToLabel(String script) {
        for (int i = 0; i < effectQueue.size(); ++i) {
            String line = ((String) effectQueue.elementAt(i)).toLowerCase();
            script = script.toLowerCase();

            if (line.compareTo(script + ":") == 0) {
                // labelIndex points at the label line itself. runScript increments it after the
                // jump command, so the line after the label runs next. An unknown label leaves
                // labelIndex unchanged, and execution continues in order.
                labelIndex = i;
                break;
            }
        }
    }

    public final int findVariable(String name) {
        for (int i = 0; i < VAR_COUNT; ++i) {
            // soundNames must hold at least VAR_COUNT names. The match ignores case, and -1 means
            // no such variable.
            if (soundNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final int getVariableValue(String name) {
        for (int i = 0; i < VAR_COUNT; ++i) {
            if (soundNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return soundCounts[i];
            }
        }
        return 0;
    }

    public final String getArg(String text, int index) {
        try {
            String body = new String(text.substring(1, text.length()).trim());
            // The command character is stripped and a trailing comma added so the last argument is
            // terminated. Index 1 is the first argument: for "1abc,def,5", index 2 gives "def",
            // index 4 gives "" and index 5 gives null.
            return body.length() > 0 ? splitArg(body + ",", index, ",") : null;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean getBoolArg(String text, int index) {
        try {
            // Only "true", in any letter case, counts as true. A missing argument gives false.
            return getArg(text, index).toLowerCase().compareTo("true") == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public final int getIntArg(String text, int index) {
        try {
            String arg = getArg(text, index).trim();
            // A variable name takes priority over a number. A missing argument is null, ends in
            // the catch and yields 0.
            return findVariable(arg) >= 0 ? getVariableValue(arg) : parseIntSafe(getArg(text, index));
        } catch (Exception e) {
            return 0;
        }
    }

    // executes one script line per call while the script state is active
    public final void runScript() {
        if (gameState == 3) {
            // When the queue is used up, the state moves to 5 and the queue is emptied, so the
            // next script starts fresh.
            if (labelIndex < effectQueue.size()) {
                executeCommand((String) effectQueue.elementAt(labelIndex));
                labelIndex++;
            } else {
                gameState = 5;
                effectQueue.removeAll();
                frameTick = 0;
                System.gc();
            }
        }
    }

    public void setMode(int state) {
        gameState = state;
    }

    public static String splitArg(String s, int index, String token) {
        // Fields are 1-based. For "a,bb,c" and index 2, begin is 2 and end is 4, giving "bb".
        int begin = findDelimiterOffset(s, index, token);
        int end = findDelimiterEnd(s, index, token);
        return new String(s.substring(begin, end));
    }

    public static int findDelimiterOffset(String s, int index, String token) {
        // Returns the offset just after the (index-1)th token, or -1 when there are fewer tokens.
        if (index == 1) return 0;
        int from = 0;
        int count = 1;
        while (true) {
            int found;
            if ((found = s.indexOf(token, from)) != -1) {
                from = found + token.length();
                if (++count != index) {
                    continue;
                }
                return from;
            }
            return -1;
        }
    }

    public static int findDelimiterEnd(String s, int index, String token) {
        // Returns the position of the index-th token, or the string length when there are fewer,
        // so the last field runs to the end.
        int count = 0;
        int from = 0;

        int found;
        do {
            if ((found = s.indexOf(token, from)) == -1) {
                return s.length();
            }

            ++count;
            if (count == index) {
                return found;
            }

            from = found + token.length();
        } while (true);
    }

    public static int parseIntSafe(String s) {
        try {
            // Any text that is not a plain decimal integer gives 0, including null, "" and text
            // with surrounding spaces.
            return ((Integer) Integer.valueOf(s)).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String decodeUtf8(byte[] data, int offset, int length) {
        char[] chars = new char[length * 2];
        int pos = 0;
        int count = 0;

        int ch;
        while (pos < length) {
            try {
                // A set high bit starts a multi-byte sequence. If bit 0x20 is also set, three
                // bytes are read using the low 4 bits of the first; otherwise two bytes are read
                // using its low 5 bits. For 0xC3 0xA9 the result is (3 << 6) + 41 = 233.
                if ((data[pos + offset] & 128) != 0) {
                    if ((data[pos + offset] & 32) != 0) {
                        ch = data[pos + offset] & 15;
                        ch <<= 12;
                        ch = (char) (ch + ((data[pos + 1 + offset] & 63) << 6));
                        ch = (char) (ch + (data[pos + 2 + offset] & 63));
                        pos += 3;
                    } else {
                        ch = data[pos + offset] & 31;
                        ch <<= 6;
                        ch = (char) (ch + (data[pos + 1 + offset] & 63));
                        pos += 2;
                    }
                } else {
                    ch = data[pos + offset];
                    ++pos;
                }

                chars[count++] = (char) ch;
            } catch (Exception e) {
            }
        }

        return new String(chars, 1, count);
    }

    public static int readInt(byte[] data) {
        // Big-endian: the first byte is the most significant, so {0, 0, 1, 2} gives 258.
        return data[0] << 24 | data[1] << 16 | data[2] << 8 | data[3] & 255;
    }

    private void onEntityUpdate(Actor actor) {
    }

    // turns the actor diagonally when it is close to its target
    public void chaseTarget(Actor actor) {
        // speed must be non-zero. dx and dy count the moves left at that speed: with speed 4 and a
        // gap of 12, dx is 3, which is within 4, so the actor turns.
        int dx = Math.abs(actor.x - actor.targetX) / actor.speed;
        int dy = Math.abs(actor.y - actor.targetY) / actor.speed;

        if ((dx <= actor.speed) && (dx > 0) || (dy <= actor.speed) && (dy > 0)) {

            // Direction 5 when the target has smaller x and y, 8 when both are larger, 6 for
            // larger x with smaller y, and 7 for smaller x with larger y. Exact alignment on
            // either axis keeps the current direction.
            if (actor.x > actor.targetX && actor.y > actor.targetY) {
                int dir = 5;
                actor.setDirection(dir);
            } else if (actor.x < actor.targetX && actor.y < actor.targetY) {
                int dir = 8;
                actor.setDirection(dir);
            } else if (actor.y > actor.targetY && actor.x < actor.targetX) {
                int dir = 6;
                actor.setDirection(dir);
            } else if (actor.y < actor.targetY && actor.x > actor.targetX) {
                int dir = 7;
                actor.setDirection(dir);
            }
        }
    }

    public int findEntityIndex(int id) {
        // Returns the position within activeEntries, not the id, or -1 when the id is absent.
        for (int i = 0; i < activeEntries.size(); ++i) {
            if (((Actor) activeEntries.elementAt(i)).id == id) {
                return i;
            }
        }

        return -1;
    }
}
