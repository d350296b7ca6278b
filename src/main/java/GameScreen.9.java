import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * @description  游戏屏幕绘制
 */
public class GameScreen extends PixelCanvas implements Runnable {
    String[] menuLabels;
    int menuState = 0;
    public int lineHeight = 20;
    public int scriptPointer = 0;
    static int[] screenScroll = {100, 81, 62, 102, 86};
    static final String[] cmd = {"透明：", "红：", "绿：", "蓝：", "音效：", "恢复默认值"};
    static final String[] battleMenu = {"攻击", "魔法", "防御", "物品", "逃跑"};
    static final String[] btnGroup = {"开", "关"};
    static byte screenState;
    public static Background bgMusicPlayer;
    Image backBuffer;
    Image imgTile;
    Image[][] imgRole;
    static ResourceLoader resourceLoader3;
    static ResourceLoader resourceLoader;
    static int color_1 = 0;
    byte screenState1;
    byte drawId;
    int animDirection;
    Image[] imgBg;
    static Actor mainActor;
    static ObjectList heroes = new ObjectList(30);
    static ObjectList eatArray = new ObjectList(3);
    static Actor[] fighters;
    static Actor[] battleEnemies;
    byte layerCount;
    public static int backgroundOffsetX;
    public static int backgroundOffsetY;
    String[] list1;
    byte[] list2;
    int lineOffset;
    int rowCount;
    int brickW;
    int brickH;
    static boolean isPaused;
    int interactId;
    int lastTileIndex;
    boolean movie;
    static Image worldMapIcon;
    int jumpFrameIndex;
    String statusText;
    int entityCounter;
    int savedOffsetX;
    int savedOffsetY;
    int savedPlayerX;
    int savedPlayerY;
    int savedPlayerTargetX;
    int savedPlayerTargetY;
    byte savedPlayerDirection;
    public static Random random = new Random();
    public static String[] strSkillTypes_b;
    boolean skipScriptCommand;
    int gold;
    static int[] skillCounts;
    int[] levels;
    static int[] hp = new int[3];
    static int[] maxHp = new int[3];
    static int[] mp = new int[3];
    static int[] maxMp = new int[3];
    static int[] agility = new int[3];
    static int[] baseHp = new int[3];
    int[] spValues_a;
    int[] spValues_b;
    Menu configMenu;
    Menu buySellMenu;
    Menu dialogMenu;
    Menu battleMenu2;
    static String[] dialogLines1;
    String speakerName;
    int selectedItem;
    int itemIndex;
    int messageIndex;
    boolean showDialog1;
    int shopList_1;
    int shopList_3;
    int shopList;
    int scriptEntityId;
    static String[] dialogLines2;
    int parameters1;
    int parameters2;
    int parameters3;
    String areaTitle;
    private static int pendingCommand;
    private static ObjectList scriptLines;
    public static int scriptState;
    public static String currentFile;
    public int[] activeIndices;
    public int[] enemyOrder;
    public int[] targets;
    public int[] targetsNext;
    public int[] dropTable;
    public static int[] actionGauge;
    public int[] enemyGauge;
    public int viewTileX;
    public int viewTileY;
    public int viewDirection;
    public int killBonus;
    public int overlayColor;
    public ObjectList effectQueue;
    public byte[][] learnedSkills;
    public byte[] learnedSkillCount;
    public boolean areaTextShown;
    public boolean showMap;
    public int[] statusValues;
    public int statusIndex;
    public boolean areaTextDone;
    public int useWaitCommand;
    public static byte[] flagSettings = new byte[2];
    public boolean areaIntro;
    public int animSpeed;
    public boolean[] canAct;
    public boolean checkLineOfSight;
    public boolean sceneEnded;
    public static boolean battleMode;
    public static Sprite effectSprite;
    public static int shotCounter = 0;

    /**
     * @description 判断角色向当前方向移动一步后是否可通行，遇到可交互的角色时触发其脚本
     */
    public boolean isPassable(Actor actor) {
        if (actor.id == 0) {
            lastTileIndex = -1;
        }

        movie = false;
        // nextX/nextY include the target offset and feed the tile and actor probes.
        // topLeftX/topLeftY leave it out and feed only the map bounds test.
        int nextX = actor.x + actor.targetX;
        int nextY = actor.y + actor.targetY;
        int topLeftX = actor.x;
        int topLeftY = actor.y;
        // Direction codes here: 1 is up (y decreases), 2 right, 3 down, 4 left. Any other value
        // probes the current position.
        switch (actor.direction) {
            case 1:
                nextY -= actor.length1;
                topLeftY -= actor.length1;
                break;
            case 2:
                nextX += actor.length1;
                topLeftX += actor.length1;
                break;
            case 3:
                nextY += actor.length1;
                topLeftY += actor.length1;
                break;
            case 4:
                nextX -= actor.length1;
                topLeftX -= actor.length1;
                break;
            default:
                break;
        }
        // The map is lineOffset*brickW by rowCount*brickH pixels, and ">=" rejects touching the
        // far edge. With 20 columns of 16 px (320), an actor 16 wide at x 304 reaches 320 and is
        // refused.
        if (!(topLeftX < 0 || topLeftY < 0
                || topLeftX + actor.width1 >= lineOffset * brickW
                || topLeftY + actor.big >= rowCount * brickH)) {
            boolean havePass = true;
            // Nine probes are made in this order: top middle, bottom middle, left middle, right
            // middle, then the four corners, then the centre. For actor 0, lastTileIndex ends as
            // the first blocking tile, or as the centre tile when every probe passes.
            int index = tilesByPoint(nextX + actor.hand / 2, nextY);
            if (actor.id == 0) {
                lastTileIndex = index;
            }
            if (!isPass_a(index)) {
                // movie is set only when a tile blocks. A block by another actor or by the map
                // bounds leaves it false.
                movie = true;
                return false;
            }
            index = tilesByPoint(nextX + actor.hand / 2, nextY + actor.step);
            if (actor.id == 0) {
                lastTileIndex = index;
            }
            if (!isPass_a(index)) {
                movie = true;
                return false;
            }
            index = tilesByPoint(nextX, nextY + actor.step / 2);
            if (actor.id == 0) {
                lastTileIndex = index;
            }
            if (!isPass_a(index)) {
                movie = true;
                return false;
            }
            index = tilesByPoint(nextX + actor.hand, nextY + actor.step / 2);
            if (actor.id == 0) {
                lastTileIndex = index;
            }
            if (!isPass_a(index)) {
                movie = true;
                return false;
            }
            index = tilesByPoint(nextX, nextY);
            if (actor.id == 0) {
                lastTileIndex = index;
            }
            if (!isPass_a(index)) {
                movie = true;
                return false;
            }
            index = tilesByPoint(nextX + actor.hand, nextY);
            if (actor.id == 0) {
                lastTileIndex = index;
            }
            if (!isPass_a(index)) {
                movie = true;
                return false;
            }
            index = tilesByPoint(nextX + actor.hand, nextY + actor.step);
            if (actor.id == 0) {
                lastTileIndex = index;
            }
            if (!isPass_a(index)) {
                movie = true;
                return false;
            }
            index = tilesByPoint(nextX, nextY + actor.step);
            if (actor.id == 0) {
                lastTileIndex = index;
            }
            if (!isPass_a(index)) {
                movie = true;
                return false;
            }
            index = tilesByPoint(nextX + actor.hand / 2, nextY + actor.step / 2);
            if (actor.id == 0) {
                lastTileIndex = index;
            }
            if (!isPass_a(index)) {
                movie = true;
                return false;
            }

            for (int i1 = 0; i1 < heroes.size(); i1++) {
                Actor actor1 = (Actor) heroes.elementAt(i1);
                // Mounted actors are skipped unless they sit at index 0, as are off-screen actors.
                // Each remaining actor is probed at four corners and the centre.
                if (!actor1.mounted || i1 <= 0) {
                    if (!actor1.equals(actor)) {
                        if (isOnScreen((Actor) heroes.elementAt(i1))) {
                            havePass = true;
                            if (actor1.contains(nextX, nextY)) {
                                havePass = false;
                            } else if (actor1.contains(nextX + actor.hand, nextY)) {
                                havePass = false;
                            } else if (actor1.contains(nextX, nextY + actor.step)) {
                                havePass = false;
                            } else if (actor1.contains(nextX + actor.hand, nextY + actor.step)) {
                                havePass = false;
                            } else if (actor1.contains(nextX + actor.hand / 2, nextY + actor.step / 2)) {
                                havePass = false;
                            }

                            if (!havePass) {
                                // A living, moving non-main actor that walks into the index-0
                                // actor while scriptState is 5 and no fight menu is open runs its
                                // own func script. The script is skipped, but the mode still
                                // changes, when the main actor has no hit points.
                                if (!actor.equals(mainActor) && i1 == 0
                                        && actor.move && actor.hitPoints > 0
                                        && scriptState == 5 && battleMenu2 == null) {
                                    interactId = actor.id;
                                    if (mainActor.hitPoints > 0) {
                                        loadTextFile(resourceLoader3, actor.func);
                                    }
                                    setMode(3);
                                }

                                // The main actor bumping into a searchable actor makes that actor
                                // face and runs its func script under the same conditions.
                                if (actor.equals(mainActor)) {
                                    interactId = actor1.id;
                                    if (getEntity(interactId) != null && scriptState == 5
                                            && battleMenu2 == null
                                            && getEntity(interactId).search) {
                                        getEntity(interactId).face(mainActor.direction);
                                        if (mainActor.hitPoints > 0) {
                                            loadTextFile(resourceLoader3, getEntity(interactId).func);
                                        }
                                        setMode(3);
                                    }
                                }
                                // Overlap with another actor always blocks the move, whether or
                                // not a script was started.
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }
        // interactId is cleared only when actor 0 fails the bounds test.
        if (actor.id == 0) {
            interactId = -1;
        }
        return false;
    }

    public void refreshSoundLabel() {
        String str = btnGroup[0];
        // A zero setting shows the second label (关), anything else the first (开).
        if (flagSettings[0] == 0) {
            str = btnGroup[1];
        }
        cmd[4] = "音效：";
        configMenu.lines[4] = cmd[4] + str;
    }

    public void moveRandomly(Actor actor, int i) {
        int dir = 0;
        // nextInt may be negative, yet "% i == 0" still has about a 1-in-i chance. i must not be
        // 0. dir is 1 to 4, and 0 keeps the direction.
        if (random.nextInt() % i == 0) {
            dir = Math.abs(random.nextInt() % 4) + 1;
        }

        switch (dir) {
            case 1:
                actor.turn(1);
                break;
            case 2:
                actor.turn(2);
                break;
            case 3:
                actor.turn(3);
                break;
            case 4:
                actor.turn(4);
                break;
        }
    }

    public void stepEntity(Actor actor, byte dirMode) {
        if (!actor.search || !actor.active) {
            return;
        }
        // These codes run opposite to isPassable: 1 moves down, 2 left, 3 up, 4 right. stepCount
        // still increments for an unknown code.
        switch (dirMode) {
            case 1:
                actor.y += actor.length1;
                break;
            case 2:
                actor.x -= actor.length1;
                break;
            case 3:
                actor.y -= actor.length1;
                break;
            case 4:
                actor.x += actor.length1;
        }

        actor.stepCount++;
    }

    /**
     * Tile data in list2 starts after 4 header bytes and uses 2 bytes per tile. A zero first byte
     * or a negative byte among the layer bytes blocks the tile. Any exception, including an index
     * out of range or list2 being null after switchScene, makes the tile count as passable.
     */
    public boolean isPass_a(int i) {
        try {
            if (list2[i * 2 + 4] == 0) {
                return false;
            }

            for (int bitIndex = 0; bitIndex < layerCount; ++bitIndex) {
                if (list2[i * 2 + bitIndex + 4] < 0) {
                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * @description 返回像素坐标所在的图块索引
     */
    public int tilesByPoint(int x, int y) {
        // Row-major tile index with no bounds check. With lineOffset 20 and 16x16 bricks, (40, 50)
        // gives row 3, column 2, index 62. Integer division truncates toward zero, so x from -15
        // to -1 still maps to column 0.
        return lineOffset * (y / brickH) + x / brickW;
    }

    public boolean isOnScreen(Actor actor) {
        // The background offsets are zero or negative while scrolled, so their absolute values
        // give the view's left/top in map pixels. Strict comparisons treat an actor touching the
        // view edge as off screen.
        return actor.x + actor.width1 > Math.abs(backgroundOffsetX) && actor.y + actor.big > Math.abs(backgroundOffsetY) && actor.x < Math.abs(backgroundOffsetX) + PixelCanvas.WIDTH && actor.y < Math.abs(backgroundOffsetY) + PixelCanvas.HEIGHT;
    }

    public boolean isHeroToward(int dir) {
        // Uses the on-screen position (currentX/currentY), not the map position. It returns true
        // when the hero's centre is at or beyond the screen centre in that direction, and also for
        // an unknown direction.
        int heroMidX = mainActor.currentX + mainActor.width1 / 2;
        int heroMidY = mainActor.currentY + mainActor.big / 2;
        int x = PixelCanvas.WIDTH / 2;
        int y = PixelCanvas.HEIGHT / 2;
        if (dir == 2) {
            if (heroMidX < x) {
                return false;
            }

            return true;
        }

        if (dir == 4) {
            if (heroMidX > x) {
                return false;
            }

            return true;
        }

        if (dir == 3) {
            if (heroMidY < y) {
                return false;
            }

            return true;
        }

        if (dir == 1) {
            if (heroMidY > y) {
                return false;
            }

            return true;
        }
        return true;
    }

    public Actor getEntity(int id) {
        try {
            int index = indexOfEntity(id);
            if (index < 0) {
                return null;
            }

            return (Actor) heroes.elementAt(index);
        } catch (Exception ex) {
            return null;
        }
    }

    public int indexOfEntity(int eid) {
        for (int i = 0; i < heroes.size(); ++i) {
            if (((Actor) heroes.elementAt(i)).id == eid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @description 向dir方向滚动镜头
     */
    public boolean scrollCamera(int dir, int speed) {
        int offset = speed;
        switch (dir) {
            case 1:
                if (backgroundOffsetY < 0) {
                    backgroundOffsetY += offset;
                    return true;
                }
                return false;
            case 2:
                // Subtracting offset on both sides cancels, so this scrolls while
                // backgroundOffsetX > WIDTH - map width. For a 320-px map on a 176-px screen the
                // threshold is -144.
                if (backgroundOffsetX - offset > PixelCanvas.WIDTH - lineOffset * brickW - offset) {
                    backgroundOffsetX -= offset;
                    return true;
                }
                return false;
            case 3:
                if (backgroundOffsetY - offset > PixelCanvas.HEIGHT - rowCount * brickH - offset) {
                    backgroundOffsetY -= offset;
                    return true;
                }
                return false;
            case 4:
                if (backgroundOffsetX < 0) {
                    backgroundOffsetX += offset;
                    return true;
                }
                return false;
        }
        // An unknown direction reports success without moving the camera.
        return true;
    }

    private void panCamera(int dir) {
        // The camera scrolls only once the hero reaches the screen centre. Otherwise, or when the
        // map edge stops scrolling, the hero moves inside the screen rectangle.
        if (isHeroToward(dir)) {
            if (scrollCamera(dir, mainActor.length1)) {
                mainActor.advance(dir);
            } else {
                mainActor.moveWithin(dir, 0, 0, PixelCanvas.WIDTH, PixelCanvas.HEIGHT);
            }

        } else {
            mainActor.moveWithin(dir, 0, 0, PixelCanvas.WIDTH, PixelCanvas.HEIGHT);
        }
    }

    /**
     * @description 重置镜头并把主角移动到目标图块
     */
    public void setupView(int targetTileX, int targetTileY) {
        this.viewTileX = targetTileX;
        this.viewTileY = targetTileY;
        this.viewDirection = mainActor.direction;
        resetTrail();
        backgroundOffsetY = 0;
        backgroundOffsetX = 0;
        mainActor.reset();

        // After the reset, the hero walks right, then down, one length1 step at a time. Camera and
        // trail end as if walked normally. length1 must be positive or these loops never end.
        for (int x = mainActor.x; x < targetTileX * brickW; x += mainActor.length1) {
            panCamera(2);
            shiftHistory();
        }

        for (int y = mainActor.y; y < targetTileY * brickH; y += mainActor.length1) {
            panCamera(3);
            shiftHistory();
        }

    }

    /**
     * @description 显示带说话人名字的对话
     * @param name 说话人名字
     * @param str 对话的字符串
     */
    public void showMessage(String name, String str, int mode) {
        messageIndex = 0;
        this.speakerName = name;
        dialogLines1 = wrapText(str, PixelCanvas.WIDTH - 20);
        screenState = 12;
        setMode(4);
    }

    /**
     * @description 显示提示对话框
     * @param str 对话的字符串
     */
    public void showDialog(String str, int index) {
        // The previous screen state is saved so it can be returned to after the dialog.
        screenState1 = screenState;
        this.selectedItem = index;
        this.itemIndex = 0;
        this.showDialog1 = false;
        dialogLines2 = wrapText(str, PixelCanvas.WIDTH - 40);
        // The menu is centred vertically at 17 px per line. HEIGHT 208 with 3 lines gives y =
        // (208-51)/2 = 78.
        dialogMenu = new Menu(null, dialogLines2, 8, (PixelCanvas.HEIGHT - dialogLines2.length * 17) / 2, dialogLines2.length, 1, PixelCanvas.WIDTH - 26);
        dialogMenu.showCursor = false;
        screenState = 14;
        setMode(4);
    }

    public void setMoveRange(int dirMode, int movePixelCount) {
        this.shopList_1 = dirMode;
        this.shopList_3 = 0;
        int speed = getEntity(scriptEntityId).length1;
        if (scriptEntityId != 0) {
            getEntity(scriptEntityId).direction = (byte) dirMode;
        }
        // Example: brickW 16, speed 4, movePixelCount 2 gives 2*(16/4)-1 = 7. Integer division
        // applies, and a speed of 0 throws.
        this.shopList = movePixelCount * (brickW / speed) - 1;
        skipScriptCommand = true;
        setMode(4);
    }

    /**
     * @description 切换场景
     * @param switchSceneType 0 或 1 时释放场景资源（0 时随后调用 loadGameData()），其他值时调用 useSelectedItem()
     */
    public void switchScene(int switchSceneType) {
        if (switchSceneType == 0 || switchSceneType == 1) {
            statusText = " ";
            imgBg = null;
            list1 = null;
            buySellMenu = null;
            areaTitle = null;
            clearCaches();
            list2 = null;
            effectSprite = null;
            backBuffer = null;
            imgTile = null;
            scriptPointer = 0;
            System.gc();
            scriptLines.clear();
            pendingCommand = -1;
            shotCounter = 0;
            // Type 0 also stops music and loads new data. Type 1 only marks the scene ended after
            // the same cleanup.
            if (switchSceneType == 0) {
                if (null != bgMusicPlayer) {
                    bgMusicPlayer.stop();
                }
                sceneEnded = false;
                loadGameData();
            } else {
                sceneEnded = true;
            }
        } else {
            useSelectedItem();
        }
    }

    public void addGold(int num, boolean isPrompted) {
        gold += num;
        if (isPrompted) {
            showDialog("得到：" + String.valueOf(num) + "金币", 800);
        }

    }

    /**
     * @description 增加NPC，调用createEntity后按像素偏移其位置
     * @param eid 角色类型
     * @param mode 默认方向
     * @param x 初始图块x
     * @param y 初始图块y
     * @param width x方向像素偏移
     * @param height y方向像素偏移
     * @param defaultScript 行为脚本
     */
    public void spawnNamedEntity(int eid, int mode, int x, int y, int width, int height, String defaultScript) {
        Actor actor = createEntity(eid, mode, x, y, false, false, defaultScript, null);
        // createEntity has already stored the actor, so the pixel offset applies to the listed
        // instance.
        actor.x += width;
        actor.y += height;
        actor.fixedPosition = true;
    }

    /**
     * @description 增加NPC
     * @param eid 角色类型
     * @param mode 默认方向
     * @param x 初始图块x
     * @param y 初始图块y
     * @param isEnemy 为true时同时加入eatArray
     * @param actorName 交互时加载的脚本
     * @param defaultScript 默认脚本
     * @return 角色
     */
    public Actor createEntity(int eid, int mode, int x, int y, boolean isEnemy, boolean isHero, String actorName, String defaultScript) {
        // The counter is incremented first, so the first entity gets 1.
        entityCounter++;
        setMode(4);
        Actor actor = new Actor(eid, entityCounter);
        // Turned before the relocation checks because isPassable probes along the facing
        // direction, then turned again before storing.
        actor.turn(mode);
        actor.active = true;
        actor.mounted = isEnemy;
        actor.search = isHero;
        actor.func = actorName;
        actor.defaultScript = defaultScript;
        int nextX = x * brickW;
        int nextY = y * brickH;
        actor.x = nextX;
        actor.y = nextY;
        // 与保存的主角位置重叠时尝试挪开
        if (checkLineOfSight && (actor.contains(savedPlayerX + mainActor.targetX, savedPlayerY + mainActor.targetY)
                || actor.contains(savedPlayerX + mainActor.targetX, savedPlayerY + mainActor.targetY + mainActor.step)
                || actor.contains(savedPlayerX + mainActor.targetX + mainActor.hand, savedPlayerY + mainActor.targetY + mainActor.step)
                || actor.contains(savedPlayerX + mainActor.targetX + mainActor.hand, savedPlayerY + mainActor.targetY))) {

            actor.y += brickH;
            if (!isPassable(actor)) {
                actor.y -= brickH * 2;
            } else if (!isPassable(actor)) {
                actor.x += brickW;
            } else if (!isPassable(actor)) {
                actor.x -= brickW * 2;
            }
        }

        // R1/R2 go from 0 to 1 when a party actor of kind 1 or 2 first joins. finishLoading moves
        // 1 to 2.
        if (isEnemy) {
            if (eid == 1) {
                if (getVariableValue("R1") == 0) {
                    setFlag("R1", 1);
                }
            } else if (eid == 2) {
                if (getVariableValue("R2") == 0) {
                    setFlag("R2", 1);
                }
            }
        }

        actor.turn(mode);
        heroes.addElement(actor);

        // Only actors created with isEnemy set join eatArray, the party used by initBattle.
        if (actor.mounted) {
            eatArray.addElement(actor);
        }
        setMode(3);
        return actor;
    }

    public void prepareBattle(int loadID, int musicID, int battleID) {
        isPaused = true;
        this.parameters1 = loadID;
        this.parameters2 = musicID;
        this.parameters3 = battleID;
        screenState = 15;
        setMode(4);
    }

    /**
     * @description 在第triggerTile层的(posX, posY)位置设置图块值
     * @param triggerTile 层
     * @param posX 图块x
     * @param posY 图块y
     * @param tile 需要在该位置设置的值
     */
    public void setTileValue(int triggerTile, int posX, int posY, int tile) {
        int localCount = posY * lineOffset + posX;
        list2[localCount * 2 + triggerTile + 4] = (byte) tile;
    }

    /**
     * @description 清除坐标(x, y)处的事件
     * @param x 设置的x坐标
     * @param y 设置的y坐标
     */
    public void clearItemAt(int x, int y) {
        int pos = y * lineOffset + x;
        pos = indexOfId(pos);
        if (pos >= 0) {
            list1[pos] = null;
        }
    }

    /**
     * @description 初始化战斗
     */
    public void initBattle(String func) {
        screenState = 19;
        drawId = -1;
        battleMode = false;
        killBonus = 0;
        setMode(5);
        scriptLines.clear();
        effectQueue.clear();

        // A failed load is ignored and the previous worldMapIcon stays.
        try {
            worldMapIcon = resourceLoader.loadImage("/hp.i");
        } catch (Exception ex) {
        }
        overlayColor = -2013265920;
        int nameindex = 0;
        Actor talkEnemy = getEntity(interactId);
        if (talkEnemy != null) {
            // A talked-to enemy gives animSpeed+1 foes: its own kind first, then dropTable[0] for
            // the rest. Constructor ids run -1, -2, ... in both branches.
            int count = -1 * (animSpeed + 1);
            battleEnemies = new Actor[-1 * count];
            int loop = -1;
            while (loop >= count) {
                if (loop == -1) {
                    battleEnemies[nameindex] = new Actor(talkEnemy.kind, loop);
                    ++nameindex;
                    --loop;
                } else {
                    battleEnemies[nameindex] = new Actor(dropTable[0], loop);
                    ++nameindex;
                    --loop;
                }
            }
        } else {
            // 随机遇敌：2或3个敌人
            int count = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (count == -1) {
                count = -3;
            }
            battleEnemies = new Actor[-1 * count];

            for (int loop = -1; loop >= count; --loop) {
                // dropTable must be non-empty or the modulo throws.
                int index = Math.abs(random.nextInt() % dropTable.length);
                battleEnemies[nameindex] = new Actor(dropTable[index], loop);
                ++nameindex;
            }
        }
        nameindex = eatArray.size();  // 队伍规模
        activeIndices = new int[nameindex];
        fighters = new Actor[nameindex];
        enemyOrder = new int[battleEnemies.length];
        actionGauge = new int[3];
        canAct = new boolean[3];

        int temp;
        int loop;
        for (temp = 0; temp < 3; ++temp) {
            // Each action gauge starts at two thirds of base HP, e.g. 90 gives 60.
            actionGauge[temp] = 2 * baseHp[temp] / 3;
            canAct[temp] = true;
        }

        // fighters[k] is the party member whose kind equals k; with none, it is the one stored at
        // index k.
        for (temp = 0; temp < nameindex; ++temp) {
            loop = temp;
            int i = 0;
            while (true) {
                if (i >= nameindex) {
                    break;
                }
                if (temp == ((Actor) eatArray.elementAt(i)).kind) {
                    loop = i;
                    break;
                }
                ++i;
            }
            fighters[temp] = (Actor) eatArray.elementAt(loop);
            activeIndices[temp] = -1;
            fighters[temp].acted = false;
            fighters[temp].imagePath = "/a" + (fighters[temp].kind + 1) + ".i";
        }

        enemyGauge = new int[battleEnemies.length];
        for (temp = 0; temp < battleEnemies.length; ++temp) {
            enemyOrder[temp] = -1;
            enemyGauge[temp] = 0;
            battleEnemies[temp].acted = false;
        }

        // Slot 0 holds the count, followed by each index. Two fighters give {2, 0, 1}.
        targets = new int[nameindex + 1];
        for (temp = 0; temp < targets.length; ++temp) {
            if (temp == 0) {
                targets[temp] = nameindex;
            } else {
                targets[temp] = temp - 1;
            }
        }

        targetsNext = new int[battleEnemies.length + 1];
        for (temp = 0; temp < targetsNext.length; ++temp) {
            if (temp == 0) {
                targetsNext[temp] = battleEnemies.length;
            } else {
                targetsNext[temp] = temp - 1;
            }
        }

        restoreScreens();
        setState(-1);
    }

    public void createFightMenu() {
        battleMenu2 = new Menu(PixelCanvas.splitImageFrames(resourceLoader.loadImage("/fight.i"), 16, 16, -1), 20, PixelCanvas.HEIGHT - 40, 1, 5);
        battleMenu2.items = GameScreen.battleMenu;  // 战斗菜单文本（攻击、魔法、防御...）
        battleMenu2.itemWidth = 25;
        battleMenu2.itemHeight = 25;
        battleMenu2.layout();
        battleMenu2.centered = true;
        battleMenu2.refresh();
        battleMenu2.showCursor = true;
        battleMenu2.showIcons = true;
    }

    public void showPendingText(String toShowText, int menuStatus) {
        menuLabels = wrapText(toShowText, PixelCanvas.WIDTH - 70);
        this.menuState = menuStatus;
        screenState1 = screenState;
        screenState = 89;
    }

    public void removeEntity(int id) {
        interactId = -1;
        int index = indexOfEntity(id);
        if (index < 0) {
            return;
        }

        heroes.removeElementAt(index);
    }

    public void restoreStats(int num) {
        // num is a party index turned into a kind; the stat arrays are indexed by kind and hold 3
        // entries.
        num = ((Actor) eatArray.elementAt(num)).kind;
        hp[num] = maxHp[num];
        mp[num] = maxMp[num];
    }

    public void learnSpell(byte role, byte skill, boolean isPrompted) {
        int count = learnedSkillCount[role];
        count++;
        if (count < learnedSkills[role].length) {
            learnedSkills[role][count] = skill;
            ++learnedSkillCount[role];
        }

        if (isPrompted) {
            showDialog("掌握：" + strSkillTypes_a[skill], 1000);
        }

    }

    public void addItem(int id, boolean isPrompted) {
        // Out-of-range ids are ignored and show no prompt.
        if (id >= 0 && id < skillCounts.length) {
            ++skillCounts[id];
            if (isPrompted) {
                showDialog("得到：" + strSkillTypes_b[id], 1000);
            }

        }
    }

    public void applyItemBonus(int roleId, int itemID, int col4, int count) {
        // Applies only when the role's level meets the item's column-4 requirement. A negative
        // count subtracts the same amounts, and an unknown col4 does nothing.
        if (itemID >= 0 && itemID < skillCounts.length && levels[roleId] >= readE1Value(itemID, 4)) {
            switch (col4) {
                case 0:
                case 3:
                    spValues_b[roleId] += count * readE1Value(itemID, 8);
                    break;
                case 1:
                    maxHp[roleId] += count * readE1Value(itemID, 5);
                    break;
                case 2:
                    spValues_a[roleId] += count * readE1Value(itemID, 7);
                    maxMp[roleId] += count * readE1Value(itemID, 6);
                    break;
                case 4:
                    agility[roleId] += count * readE1Value(itemID, 9);
            }
        }
    }

    /**
     * @description 进入某一个区域
     * @param title 区域名称
     */
    public void enterArea(String title) {
        screenState = 9;
        isPaused = false;
        if (mainActor != null) {
            mainActor.animState = 7;
        }
        this.areaTitle = title;
        this.jumpFrameIndex = 0;
        // ">>> 1" makes the value non-negative, so the index is 0 to 2. The image is cut into 8
        // frames of width/8.
        int index = (random.nextInt() >>> 1) % 3;  // 随机数
        Image img = resourceLoader.loadImage("/r" + index + ".i");
        int count = img.getWidth() / 8;
        imgRole[0] = PixelCanvas.splitImageFrames(img, count, img.getHeight(), -1);
        areaTextShown = false;
        areaTextDone = false;
        areaIntro = true;
    }

    public void finishLoading() {
        // Restores the saved view and hero position once, since the flag is cleared here.
        if (checkLineOfSight) {
            checkLineOfSight = false;
            backgroundOffsetX = savedOffsetX;
            backgroundOffsetY = savedOffsetY;
            mainActor.x = savedPlayerX;
            mainActor.y = savedPlayerY;
            mainActor.currentX = savedPlayerTargetX;
            mainActor.currentY = savedPlayerTargetY;
            mainActor.direction = savedPlayerDirection;
        }
        if (getVariableValue("R1") == 1) {
            setFlag("R1", 2);
        }
        if (getVariableValue("R2") == 1) {
            setFlag("R2", 2);
        }
        screenState = 11;
        System.out.println("loadFinish");
    }

    /**
     * @description 执行变量脚本文件 /var.s
     */
    public void initGame() {
        scriptLines = new ObjectList(90);

        for (int i = 0; i < soundCounts.length; ++i) {
            soundCounts[i] = 0;
        }

        loadTextFile(resourceLoader, "/var.s");
        scriptState = 3;

        // Runs synchronously; /var.s must drive scriptState to 5 or this never returns.
        while (scriptState != 5) {
            runScriptStep();
        }
    }

    private void appendLogLine(String line) {
        scriptLines.addElement(line);
    }

    private void releaseResources() {
        setMode(5);
        scriptLines.clear();
        useWaitCommand = 0;
        System.gc();
    }

    /**
     * Falls back to the default loader when the file is not in res. scriptState stays 4 on a null
     * or blank name and becomes 3 only after a successful load.
     */
    private boolean loadTextFile(ResourceLoader res, String typeFile) {
        useWaitCommand = 0;
        if (res.indexOf(typeFile) < 0) {
            res = resourceLoader;
        }
        scriptState = 4;
        if (typeFile == null) {
            return false;
        }
        if (typeFile.trim().length() <= 0) {
            return false;
        }
        currentFile = typeFile;
        String body = res.readText(typeFile);
        // The trailing CR flushes the last line. Lines split on CR only, and trim drops the CR and
        // any LF.
        body = body + '\r';
        int p1 = 0;
        int p2 = 0;
        pendingCommand = 0;
        scriptLines.clear();

        for (int p3 = 0; p3 < body.length(); ++p3) {
            if (body.charAt(p3) == '\r') {
                String line = new String(body.substring(p2, p3).trim());
                p2 = p3;
                if (line.trim().length() > 0) {
                    // useWaitCommand records the index of the first line starting with '4' or 'I'.
                    // Without one it becomes the line count.
                    if (line.charAt(p1) == '4' || line.charAt(p1) == 'I') {
                        if (useWaitCommand == 0) {
                            useWaitCommand = scriptLines.size();
                        }
                    }
                    scriptLines.addElement(line);
                }
            }
        }

        if (useWaitCommand == 0) {
            useWaitCommand = scriptLines.size();
        }
        scriptState = 3;
        return true;
    }


    private void setFlag(String key, int state) {
        // findVariable gives the slot; the value is stored in soundCounts.
        soundCounts[findVariable(key)] = state;
    }


}
