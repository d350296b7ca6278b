import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends PixelCanvas implements Runnable {
    boolean gameOver = false;
    public int mapType;
    static int[] levelThresholds = { 14, 34, 61, 50, 80 };
    static byte screenState;
    public static Background backgroundScreen0;
    public static Background screenOne;
    Image backImage2;
    Image backBuffer;
    Image cursorImage;
    static ResourceLoader battleResources;
    static byte cacheCount;
    static String[] cacheKeys = new String[GameScreen.cacheCapacity];
    static Image[][] cacheImages = new Image[GameScreen.cacheCapacity][1];
    static int fillColor = 0;
    byte mode;
    static int currentState;
    boolean strikeActive;
    boolean damageVisible;
    static boolean battleStarted;
    boolean enemyAttacking;
    static boolean attackPhase;
    boolean effectActive;
    boolean flashFlag;
    int attackDamage;
    int damageAmount;
    int effectType;
    static ObjectList activeEntries = new ObjectList(3);
    static Actor[] partyMembers;
    static Actor[] activeMembers;
    int cellWidth;
    int cellHeight;
    int rowsVisible;
    static boolean leftPressed;
    static boolean downPressed;
    static boolean upPressed;
    static boolean rightPressed;
    static boolean busy;
    int animFrame2;
    boolean animDone;
    int animX;
    static Image[] effectImages = new Image[3];
    static Image cursorFrame;
    public static Random random = new Random();
    int prevCol;
    int prevRow;
    public static String[] itemNames2;
    static int[] itemCounts2;
    int[] expPoints;
    int[] levels;
    static int[] atkBonus = new int[3];
    static int[] hpMax = new int[3];
    static int[] attackBonus = new int[3];
    static int[] baseHp = new int[3];
    Menu dialogMenuA;
    Menu battleMenu;
    Menu infoMenu;
    Menu gameOverMenu;
    Menu activeMenu;
    public int[] activeIndices;
    public int[] enemyOrder;
    public int[] flashX;
    public int[] enemyAliveIdx;
    public int levelCount;
    public int enemyTop;
    public int activeIndex3;
    public int activeIndex;
    public static int[] actionGauge;
    public int[] enemyGauge;
    public byte fadeMode;
    public final int[] heroLevels;
    public final int[] heroExp;
    public int baseScreenX;
    public int baseScreenY;
    public int hitTimer;
    public int moveDx;
    public int scale;
    public int alpha;
    public int overlayColor;
    public ObjectList effectQueue2;
    public boolean inBattle;
    public int menuTimer;
    public boolean hasMenuText;
    public String[] hintTexts;
    public String[] menuTextB;
    public byte[] dataBytes;
    public int bombLeft;
    public boolean backgroundReady;
    public int pendingResult;
    public boolean healing;
    public boolean[] canAct;
    public int lastActorIndex;
    boolean multiSelect;

    public void setState(int state) {
        // Any pending paint is flushed before the state changes, so the last frame of the previous
        // state is drawn first.
        refreshDisplay();
        GameScreen.currentState = state;
        animFrame2 = 0;
        animDone = true;
        switch (state) {
            case 52:
                multiSelect = false;
                strikeActive = true;
                computeDamage(0);
                // heroLevels and heroExp are used as x and y positions per slot. hitTimer and
                // moveDx hold the offset from the target to the attacker.
                this.baseScreenX = this.heroLevels[this.activeIndices[0]];
                this.baseScreenY = this.heroExp[this.activeIndices[0]];
                this.hitTimer = this.heroLevels[this.activeIndices[0]] - this.heroLevels[this.activeIndex3];
                this.moveDx = this.heroExp[this.activeIndices[0]] - this.heroExp[this.activeIndex3];
                break;
            case 53:
                this.damageVisible = true;
                break;
            case 54:
                this.damageVisible = false;
                this.strikeActive = false;
                clearBuffers();
                for (int i = 0; i < partyMembers.length; i++) {
                    partyMembers[i].acting = false;
                }
                screenState = (byte) 19;
                battleStarted = true;
                // flashX[0] is the count of living party members and flashX[1..count] holds their
                // indices. abs(nextInt() % n) + 1 picks a slot from 1 to n: with n = 3 it picks
                // slot 1, 2 or 3. There must be at least one living member, or the modulus throws.
                this.activeIndex = this.flashX[Math.abs(random.nextInt() % this.flashX[0]) + 1];
                computeDamage(1);
                this.baseScreenX = this.heroLevels[this.enemyOrder[0]];
                this.baseScreenY = this.heroExp[this.enemyOrder[0]];
                this.hitTimer = this.heroLevels[this.activeIndex] - this.heroLevels[this.enemyOrder[0]];
                this.moveDx = this.heroExp[this.activeIndex] - this.heroExp[this.enemyOrder[0]];
                break;
            case 55:
                attackPhase = true;
                break;
            case 58:
                this.effectActive = true;
                // Effects start from the attacker position plus the party offset, raised 5 pixels.
                // The start is also kept in scale and alpha.
                this.scale = this.baseScreenX = Actor.partyOffsetX + this.heroLevels[this.activeIndices[0]];
                this.alpha = this.baseScreenY = Actor.partyOffsetY - 5 + this.heroExp[this.activeIndices[0]];
                this.hitTimer = this.heroLevels[this.activeIndices[0]] - this.heroLevels[this.activeIndex3];
                this.moveDx = this.heroExp[this.activeIndices[0]] - this.heroExp[this.activeIndex3];
                break;
            case 59:
                this.enemyAttacking = true;
                clearBuffers();
                screenState = (byte) 19;
                for (int i = 0; i < partyMembers.length; i++) {
                    partyMembers[i].acting = false;
                }
                this.activeIndex = this.flashX[Math.abs(random.nextInt() % this.flashX[0]) + 1];
                this.effectType = activeMembers[this.enemyOrder[0]].skillType;
                loadSceneImages(this.effectType, false);
                // Column 2 of the skill data read through readBfValue is taken as the mana cost.
                // It can drive mana below zero until the clamp when state 55 ends.
                activeMembers[this.enemyOrder[0]].mana -= readBfValue(this.effectType, 2);
                break;
        }
    }

    public void refreshDisplay() {
        repaint();
        serviceRepaints();
    }

    public void updateFrame() {
        for (int i = 0; i < partyMembers.length; i++) {
            Actor unit = partyMembers[i];
            byte type = unit.heroType;
            if (!unit.dead && actionGauge[type] < baseHp[type]) {
                actionGauge[type] += attackBonus[type];
                if (actionGauge[type] >= baseHp[type]) {
                    actionGauge[type] = baseHp[type];
                    // activeIndices is a queue of party indices whose gauge has filled, and
                    // levelCount is the index of its last entry, -1 when empty. The array needs
                    // room for every party member at once.
                    this.activeIndices[++levelCount] = i;
                }
            }
        }
        // A party turn opens only for the head of the queue and only while no attack or effect
        // state (52 to 55, 58, 59) is running. Clearing canAct stops the fight menu from being
        // rebuilt on every frame.
        if (this.activeIndices[0] >= 0 && this.canAct[partyMembers[this.activeIndices[0]].heroType] && GameScreen.currentState != 53 && GameScreen.currentState != 52 && GameScreen.currentState != 58 && GameScreen.currentState != 59 && GameScreen.currentState != 54 && GameScreen.currentState != 55) {
            this.canAct[partyMembers[this.activeIndices[0]].heroType] = false;
            partyMembers[this.activeIndices[0]].acting = true;
            createFightMenu();
        }
        for (int i = 0; i < activeMembers.length; i++) {
            Actor enemy = activeMembers[i];
            if (!enemy.dead && this.enemyGauge[i] < enemy.gaugeMax) {
                this.enemyGauge[i] += enemy.gaugeSpeed;
                if (this.enemyGauge[i] >= enemy.gaugeMax) {
                    this.enemyGauge[i] = enemy.gaugeMax;
                    this.enemyOrder[++enemyTop] = i;
                }
            }
        }
        // Enemy turns use the same rule with enemyOrder and enemyTop. A pending player target
        // selection is cleared before the enemy attack starts.
        if (this.enemyTop >= 0 && GameScreen.currentState != 53 && GameScreen.currentState != 52 && GameScreen.currentState != 58 && GameScreen.currentState != 59 && GameScreen.currentState != 54 && GameScreen.currentState != 55) {
            if (this.activeIndex3 != -1) {
                clearSelection(this.healing);
            }
            // result unused; only advances the random sequence
            Math.abs(random.nextInt() % 100);
            setState(54);
        }
        this.animFrame2++;
        switch (GameScreen.currentState) {
            case 51:
                exitState(51);
                break;
            case 52:
                // The attacker's action starts on frame 5 and the state ends after frame 8.
                // setState resets animFrame2, so the == tests below fire only once per state.
                if (this.animFrame2 == 5) {
                    partyMembers[this.activeIndices[0]].startAction(0, 600);
                }
                if (this.animFrame2 > 8)
                    exitState(52);
                break;
            case 53:
                if (this.animFrame2 == 3)
                    exitState(53);
                break;
            case 54:
                if (this.animFrame2 > 11)
                    exitState(54);
                break;
            case 55:
                if (this.animFrame2 == 3)
                    exitState(55);
                break;
            case 57:
                exitState(57);
                break;
        }
        if (this.effectActive || this.enemyAttacking) {
            int exitCode = 58;
            if (this.enemyAttacking)
                exitCode = 59;
            switch (this.effectType) {
                case 10: {
                    // Each frame for 15 frames, this spawns 10 particles at random x above the
                    // screen. They drift left for a party skill and right for an enemy skill.
                    if (this.animFrame2 > 15) {
                        exitState(exitCode);
                        break;
                    }
                    int count = 10;
                    int dir = -1;
                    if (this.enemyAttacking)
                        dir = 1;
                    GameObject particles = new GameObject(effectImages, count, 1);
                    for (int p = 0; p < count; p++) {
                        particles.setParticle(p, Math.abs(random.nextInt() % bufferWidth), -20, dir * 15, 15, 15);
                    }
                    this.effectQueue2.add(particles);
                    break;
                }
                case 11: {
                    if (this.animFrame2 > 15) {
                        exitState(exitCode);
                        break;
                    }
                    int count = 5;
                    int originX = Actor.enemyOffsetX;
                    int originY = Actor.enemyOffsetY;
                    int targetIdx = this.activeIndex3;
                    if (this.enemyAttacking) {
                        originX = Actor.partyOffsetX;
                        originY = Actor.partyOffsetY;
                        targetIdx = this.activeIndex;
                    }
                    // Five rising particles appear in a 40-pixel box at the target: the selected
                    // enemy, or the party member being attacked.
                    GameObject particles = new GameObject(effectImages[0], count, 1);
                    for (int p = 0; p < count; p++) {
                        particles.setParticle(p, originX + this.heroLevels[targetIdx] + Math.abs(random.nextInt() % 40), originY + this.heroExp[targetIdx] + Math.abs(random.nextInt() % 40), 0, -10, 10);
                    }
                    this.effectQueue2.add(particles);
                    break;
                }
                case 12:
                    // A single burst of 20 particles comes from the attacker on frame 1, and the
                    // effect ends after frame 10.
                    if (this.animFrame2 == 1) {
                        int count = 20;
                        GameObject particles = new GameObject(effectImages[0], count, 1);
                        int startX = Actor.partyOffsetX;
                        int startY = Actor.partyOffsetY;
                        int idx = this.activeIndices[0];
                        int dirX = -1;
                        if (this.enemyAttacking) {
                            startX = Actor.enemyOffsetX;
                            startY = Actor.enemyOffsetY;
                            idx = this.enemyOrder[0];
                            dirX = 1;
                        }
                        for (int p = 0; p < count; p++) {
                            particles.setParticle(p, startX + this.heroLevels[idx], startY + this.heroExp[idx], dirX * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);
                        }
                        this.effectQueue2.add(particles);
                    }
                    if (this.animFrame2 > 10)
                        exitState(exitCode);
                    break;
            }
        }
        refreshDisplay();
    }

    public void exitState(int next) {
        // Setting currentState to -1 first keeps updateFrame from running any state branch until
        // the next setState.
        currentState = -1;
        if (!this.effectActive) {
            this.animFrame2 = 0;
        }
        switch (next) {
            case 51:
                busy = false;
                break;
            case 52:
                this.strikeActive = false;
                partyMembers[this.activeIndices[0]].endAction();
                if (!this.effectActive) {
                    setState(53);
                }
                break;
            case 53: {
                this.overlayColor = -2013265920;
                this.damageVisible = false;
                this.flashFlag = false;
                if (this.effectActive) {
                    this.effectActive = false;
                }
                int killed = 0;
                Actor[] list = activeMembers;
                int targetIdx = this.activeIndex3;
                if (this.healing) {
                    list = partyMembers;
                    for (int m = 0; m < partyMembers.length; m++) {
                        if (!partyMembers[m].dead) {
                            // With effectType 0 the loop jumps to the selected member, heals only
                            // that member and stops. Any other type heals every living member.
                            // Healing never goes above hpMax.
                            if (this.effectType == 0)
                                m = this.activeIndex3;
                            byte type = partyMembers[m].heroType;
                            atkBonus[type] += this.damageAmount;
                            if (atkBonus[type] > hpMax[type])
                                atkBonus[type] = hpMax[type];
                            if (this.effectType == 0)
                                break;
                        }
                    }
                } else {
                    for (int m = 0; m < activeMembers.length; m++) {
                        if (!activeMembers[m].dead) {
                            if (this.multiSelect)
                                this.activeIndex3 = m;
                            // With multiSelect every living enemy is hit; otherwise the loop stops
                            // after the first pass and only the selected activeIndex3 takes
                            // damage.
                            activeMembers[this.activeIndex3].hp -= this.damageAmount;
                            if (activeMembers[this.activeIndex3].hp <= 0) {
                                activeMembers[this.activeIndex3].dead = true;
                                // enemyAliveIdx mirrors flashX: slot 0 holds the living count and
                                // slots 1 and up hold enemy indices. When the last enemy dies the
                                // battle ends at once, skipping the queue cleanup below.
                                this.enemyAliveIdx[0]--;
                                if (this.enemyAliveIdx[0] <= 0) {
                                    spawnEffect(Actor.enemyOffsetX + this.heroLevels[this.activeIndex3] + activeMembers[this.activeIndex3].width / 2, Actor.enemyOffsetY + this.heroExp[this.activeIndex3] + activeMembers[this.activeIndex3].height / 2, 40, 20, 1, 1, true);
                                    exitState(60);
                                    return;
                                }
                                // The dead enemy is removed from the enemy turn queue by shifting
                                // the later entries down, so it can never attack.
                                int found = -1;
                                for (int k = 0; k <= enemyTop; k++) {
                                    if (this.enemyOrder[k] == this.activeIndex3) {
                                        found = k;
                                        break;
                                    }
                                }
                                if (found >= 0) {
                                    for (int k = found; k < enemyTop; k++) {
                                        this.enemyOrder[k] = this.enemyOrder[k + 1];
                                    }
                                    this.enemyOrder[enemyTop] = -1;
                                    enemyTop--;
                                }
                                spawnEffect(Actor.enemyOffsetX + this.heroLevels[this.activeIndex3] + activeMembers[this.activeIndex3].width / 2, Actor.enemyOffsetY + this.heroExp[this.activeIndex3] + activeMembers[this.activeIndex3].height / 2, 40, 20, 1, 1, true);
                                int slot = -1;
                                // The alive count was already decremented, so the scan runs to
                                // count + 1 to still reach the old last slot. Example: {3,0,1,2},
                                // killing 1, becomes {2,0,2,-1}.
                                for (int s = 1; s <= this.enemyAliveIdx[0] + 1; s++) {
                                    if (this.enemyAliveIdx[s] == this.activeIndex3) {
                                        slot = s;
                                        break;
                                    }
                                }
                                if (slot >= 0) {
                                    for (int s = slot; s < this.enemyAliveIdx[0] + 1; s++) {
                                        this.enemyAliveIdx[s] = this.enemyAliveIdx[s + 1];
                                    }
                                }
                                this.enemyAliveIdx[this.enemyAliveIdx[0] + 1] = -1;
                                killed = 1;
                            }
                            if (!this.multiSelect) {
                                break;
                            }
                        }
                    }
                }
                // This dequeues the acting party member and empties its gauge so it has to fill up
                // again.
                if (list[targetIdx].hp > 0 || killed != 0) {
                    partyMembers[this.activeIndices[0]].acting = false;
                    actionGauge[partyMembers[this.activeIndices[0]].heroType] = 0;
                    for (int j = 0; j < levelCount; j++) {
                        this.activeIndices[j] = this.activeIndices[j + 1];
                    }
                    this.activeIndices[levelCount] = -1;
                }
                levelCount--;
                this.activeIndex3 = -1;
                // Every living member may open the menu again once a turn has been resolved.
                for (int m = 0; m < partyMembers.length; m++) {
                    if (!partyMembers[m].dead) {
                        this.canAct[m] = true;
                    }
                }
                this.healing = false;
                busy = false;
                break;
            }
            case 54:
                System.gc();
                battleStarted = false;
                setState(55);
                break;
            case 55: {
                this.overlayColor = -2013265920;
                // Enemy skills subtract their cost without a floor when they start, so mana is
                // clamped here once the hit resolves.
                if (activeMembers[this.enemyOrder[0]].mana < 0) {
                    activeMembers[this.enemyOrder[0]].mana = 0;
                }
                attackPhase = false;
                byte type = partyMembers[this.activeIndex].heroType;
                atkBonus[type] -= this.attackDamage;
                int killed = 0;
                // atkBonus acts as the current hit points of each hero type: it is lowered by
                // damage and raised by healing up to hpMax. At zero or below the member dies.
                if (atkBonus[type] <= 0) {
                    atkBonus[type] = 0;
                    partyMembers[this.activeIndex].dead = true;
                    flashX[0]--;
                    busy = true;
                    clearBuffers();
                    busy = false;
                    if (flashX[0] <= 0) {
                        flashX[0] = 0;
                        exitState(60);
                        return;
                    }
                    // The dead member is taken out of the party action queue so it cannot act
                    // later.
                    int found = -1;
                    for (int k = 0; k <= levelCount; k++) {
                        if (this.activeIndices[k] == this.activeIndex) {
                            found = k;
                            break;
                        }
                    }
                    if (found >= 0) {
                        for (int k = found; k < levelCount; k++) {
                            this.activeIndices[k] = this.activeIndices[k + 1];
                        }
                        this.activeIndices[levelCount] = -1;
                        levelCount--;
                    }
                    int slot = -1;
                    for (int s = 1; s <= flashX[0] + 1; s++) {
                        if (flashX[s] == this.activeIndex) {
                            slot = s;
                            break;
                        }
                    }
                    if (slot >= 0) {
                        for (int s = slot; s < flashX[0] + 1; s++) {
                            flashX[s] = flashX[s + 1];
                        }
                    }
                    flashX[flashX[0] + 1] = -1;
                    killed = 1;
                }
                // This dequeues the attacking enemy and resets its gauge.
                if (atkBonus[type] >= 0 || killed != 0) {
                    activeMembers[this.enemyOrder[0]].acting = false;
                    this.enemyGauge[this.enemyOrder[0]] = 0;
                    for (int m = 0; m < enemyTop; m++) {
                        this.enemyOrder[m] = this.enemyOrder[m + 1];
                    }
                    this.enemyOrder[enemyTop] = -1;
                    enemyTop--;
                }
                for (int m = 0; m < partyMembers.length; m++) {
                    if (!partyMembers[m].dead) {
                        this.canAct[m] = true;
                    }
                }
                this.activeIndex = -1;
                busy = false;
                break;
            }
            case 57:
                gameOver = false;
                this.hasMenuText = true;
                tick();
                if (flashX[0] > 0) {
                    // If the party survived, the entity's text file is loaded when it has one;
                    // otherwise the current item is used up.
                    if (this.animX >= 0 && getEntity(this.animX).textFile != null) {
                        loadTextFile(battleResources, getEntity(this.animX).textFile);
                    } else {
                        useCurrentItem();
                    }
                    screenState = (byte) 11;
                } else {
                    gameOver = true;
                }
                resetGame();
                this.pendingResult = 0;
                screenState = (byte) 11;
                busy = false;
                // The game-over text is shown only after resetGame has cleared the battle state.
                if (gameOver) {
                    showPendingText("游戏结束！点击排名将获得系统战绩评估并退出;点击复活人物在原地满血复活，资费1元。请按任意键！", 1);
                    refreshDisplay();
                }
                break;
            case 58:
                this.effectActive = false;
                this.flashFlag = true;
                // The skill images are dropped before the hit is resolved, so they can be
                // collected before the next effect loads its own.
                for (int j = 0; j < effectImages.length; j++) {
                    effectImages[j] = null;
                }
                System.gc();
                setState(53);
                break;
            case 59:
                this.enemyAttacking = false;
                for (int j = 0; j < effectImages.length; j++) {
                    effectImages[j] = null;
                }
                System.gc();
                setState(55);
                break;
            case 60:
                // battle over: rewards and experience if the party survived
                busy = true;
                this.animDone = false;
                this.inBattle = true;
                if (flashX[0] > 0) {
                    int total = 0;
                    for (int k = 0; k < activeMembers.length; k++) {
                        total += activeMembers[k].rewardValue;
                    }
                    // XP is the summed enemy rewardValue scaled by 100 to 105 percent and then
                    // split. Example: total 200, roll 3 gives 200*103/100 = 206, and with 3
                    // enemies 206/2 = 103. All division is integer division.
                    int xp = total * (100 + Math.abs(random.nextInt()) % 6) / 100 / (activeMembers.length - 1);
                    // Slot 0 holds the reward line and slots 1 and up hold one XP line per party
                    // member, so the party must not outnumber activeEntries.
                    this.hintTexts = new String[activeEntries.size() + 1];
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int half = 0;
                        for (int k = 0; k < partyMembers.length; k++) {
                            half = partyMembers[k].rewardValue / 2;
                        }
                        // Raising half to 6 keeps half/6 at least 1, so the modulus below never
                        // divides by zero.
                        if (half / 6 <= 0)
                            half = 6;
                        // Gold is half/3 plus a random 0 to half/6-1. For half = 60 that is 20 to
                        // 29.
                        int gold = half / 3 + Math.abs(random.nextInt() % (half / 6));
                        addGold(gold, false);
                        this.hintTexts[0] = new StringBuffer().append("得到金币：").append(gold).toString();
                    } else {
                        // This needs itemCounts2 to have more than two entries. Two times in three
                        // the index is replaced by 21 to 26, so the array must hold at least 27
                        // entries.
                        int itemIndex = Math.abs(random.nextInt() % (itemCounts2.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            itemIndex = 21 + Math.abs(random.nextInt() % 6);
                        }
                        itemCounts2[itemIndex]++;
                        this.hintTexts[0] = new StringBuffer().append("得到：").append(itemNames2[itemIndex]).toString();
                    }
                    if (partyMembers.length == 1) {
                        this.hintTexts[1] = new StringBuffer().append("经验：+").append(xp).toString();
                    } else {
                        for (int k = 0; k < partyMembers.length; k++) {
                            this.hintTexts[k + 1] = new StringBuffer().append(partyMembers[k].name).append(" ").append("经验：").append("+").append(xp).toString();
                        }
                    }
                    ObjectList levelUps = new ObjectList(10);
                    for (int k = 0; k < partyMembers.length; k++) {
                        byte type = partyMembers[k].heroType;
                        this.expPoints[type] = this.expPoints[type] + xp;
                        int oldLevel = this.levels[type];
                        // advanceSlot runs at most once per battle even if the XP would cover
                        // several thresholds. A level-up line is added only when levels actually
                        // rose.
                        if (this.expPoints[type] >= getMaxHp(type)) {
                            advanceSlot(type);
                        }
                        String prefix = "";
                        if (oldLevel < this.levels[type]) {
                            if (partyMembers.length > 1) {
                                prefix = new StringBuffer().append(partyMembers[k].name).append(" ").toString();
                            }
                            levelUps.add(new StringBuffer().append(prefix).append("升级至：").append(this.levels[type]).toString());
                        }
                    }
                    // The result display runs for 10 frames, or 20 when there are level-up lines
                    // to show.
                    this.menuTimer = 10;
                    if (levelUps.size() > 0) {
                        this.menuTextB = new String[levelUps.size()];
                        for (int k = 0; k < levelUps.size(); k++) {
                            this.menuTextB[k] = (String) levelUps.get(k);
                        }
                        this.menuTimer = 20;
                    }
                } else {
                    this.hasMenuText = false;
                    this.menuTimer = 10;
                }
                busy = false;
                break;
        }
        System.gc();
    }

    /**
     * releaseScreens and restoreScreens swap which background is loaded. Only the one being
     * released is checked for null.
     */
    public void releaseScreens() {
        if (screenOne != null)
            screenOne.release();
        backgroundScreen0.load();
    }

    public void restoreScreens() {
        if (backgroundScreen0 != null)
            backgroundScreen0.release();
        screenOne.load();
    }

    public void clearBuffers() {
        this.gameOverMenu = null;
        this.infoMenu = null;
        this.dialogMenuA = null;
        this.battleMenu = null;
        System.gc();
    }

    /**
     * Keys are matched by compareTo among the first cacheCount entries, so name must not be null.
     * Only the image row is dropped; the key stays.
     */
    public void unloadCache(String name) {
        int index = -1;
        for (int j = 0; j < cacheCount; j++) {
            if (name.compareTo(cacheKeys[j]) == 0) {
                index = j;
                break;
            }
        }
        if (index != -1 && cacheImages[index] != null) {
            cacheImages[index] = null;
            System.gc();
        }
    }

    /**
     * Enemy images are unloaded before activeMembers is cleared, because their keys come from that
     * array.
     */
    public void resetGame() {
        for (int i = 0; i < activeMembers.length; i++) {
            unloadCache(activeMembers[i].imageKey);
        }
        this.overlayColor = 0;
        this.inBattle = false;
        this.mode = 0;
        this.backgroundReady = true;
        this.activeMenu = null;
        this.battleMenu = null;
        this.gameOverMenu = null;
        cursorFrame = null;
        this.activeIndices = null;
        this.enemyOrder = null;
        this.flashX = null;
        this.enemyAliveIdx = null;
        this.canAct = null;
        this.menuTextB = null;
        this.lastActorIndex = -1;
        this.levelCount = -1;
        this.enemyTop = -1;
        this.activeIndex3 = -1;
        this.activeIndex = -1;
        this.fadeMode = 0;
        activeMembers = null;
        partyMembers = null;
        System.gc();
        releaseScreens();
    }

    /**
     * Every entry is revived. A member at zero or below comes back with 1 hit point.
     */
    public void reviveUnits() {
        int count = 0;
        for (int j = 0; j < activeEntries.size(); j++) {
            ((Actor) activeEntries.get(j)).dead = false;
            byte type = ((Actor) activeEntries.get(j)).heroType;
            if (atkBonus[type] <= 0) {
                atkBonus[type] = 1;
            }
        }
    }

    public void useCurrentItem() {
        removeEntity(this.animX);
    }

    /**
     * Only one move is made per call: left takes precedence, then down, up and right.
     */
    public void applyPendingMode() {
        if (leftPressed)
            moveCursor(3);
        else if (downPressed)
            moveCursor(1);
        else if (upPressed)
            moveCursor(2);
        else if (rightPressed)
            moveCursor(4);
    }

    public void paintScene() {
        if (this.backgroundReady) {
            renderBoard();
            this.backgroundReady = false;
            return;
        }
        int col = tileCol();
        int row = tileRow();
        int cols = lastCol();
        int rows = lastRow();
        // scroll the back buffer and redraw only the newly exposed tiles
        if (this.prevCol != col || this.prevRow != row) {
            int endRow = row + rows - 1;
            int endCol = col + cols - 1;
            Graphics backGraphics = this.backBuffer.getGraphics();
            Graphics cursorGraphics = this.cursorImage.getGraphics();
            cursorGraphics.setColor(fillColor);
            // A diagonal step shifts the buffer by one cell on both axes and then redraws one full
            // column and one full row. Each call applies only a single cell of shift, so the
            // buffer stays correct only while col and row change by at most one between calls.
            if (this.prevCol != col && this.prevRow != row) {
                if (this.prevCol > col && this.prevRow > row) {
                    // Moving content down and right would overwrite rows before they are read, so
                    // each row goes through the one-row cursorImage strip, bottom row first: clear
                    // the strip, copy row r into it, then paint it one cell right and one row
                    // lower. Row r+1 has already been moved by the time row r lands on it.
                    for (int r = this.rowsVisible - 1; r >= 0; r--) {
                        cursorGraphics.fillRect(0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight());
                        drawImageIfPresent(cursorGraphics, this.backBuffer, 0, -r * this.cellHeight);
                        drawImageIfPresent(backGraphics, this.cursorImage, this.cellWidth, (r + 1) * this.cellHeight);
                    }
                    for (int i = row; i < row + rows; i++) {
                        drawTile(backGraphics, col, i, col, row);
                    }
                    for (int i = col + 1; i < col + cols; i++) {
                        drawTile(backGraphics, i, row, col, row);
                    }
                } else if (this.prevCol < col && this.prevRow > row) {
                    for (int r = this.rowsVisible - 1; r >= 0; r--) {
                        cursorGraphics.fillRect(0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight());
                        drawImageIfPresent(cursorGraphics, this.backBuffer, -this.cellWidth, -r * this.cellHeight);
                        drawImageIfPresent(backGraphics, this.cursorImage, 0, (r + 1) * this.cellHeight);
                    }
                    for (int i = row + 1; i < row + rows; i++) {
                        drawTile(backGraphics, endCol, i, col, row);
                    }
                    for (int i = col; i < col + cols; i++) {
                        drawTile(backGraphics, i, row, col, row);
                    }
                } else if (this.prevCol > col && this.prevRow < row) {
                    // Shifts up or left move content toward lower coordinates, so the buffer is
                    // drawn onto itself directly with a negative offset instead of row by row.
                    drawImageIfPresent(backGraphics, this.backBuffer, this.cellWidth, -this.cellHeight);
                    for (int i = row; i < row + rows; i++) {
                        drawTile(backGraphics, col, i, col, row);
                    }
                    for (int i = col + 1; i < col + cols; i++) {
                        drawTile(backGraphics, i, endRow, col, row);
                    }
                } else if (this.prevCol < col && this.prevRow < row) {
                    drawImageIfPresent(backGraphics, this.backBuffer, -this.cellWidth, -this.cellHeight);
                    for (int i = row; i < row + rows; i++) {
                        drawTile(backGraphics, endCol, i, col, row);
                    }
                    for (int i = col; i < col + cols - 1; i++) {
                        drawTile(backGraphics, i, endRow, col, row);
                    }
                }
                this.prevCol = col;
                this.prevRow = row;
            } else {
                int edgeRow = row + rows - 1;
                int edgeCol = col + cols - 1;
                if (this.prevCol < col) {
                    drawImageIfPresent(backGraphics, this.backBuffer, -this.cellWidth, 0);
                    for (int i = row; i < row + rows; i++) {
                        drawTile(backGraphics, edgeCol, i, col, row);
                    }
                    this.prevCol = col;
                } else if (this.prevCol > col) {
                    // This pure left move copies rows back into the same row, offset only
                    // horizontally; r starts at rowsVisible, so one extra row is covered.
                    for (int r = this.rowsVisible; r >= 0; r--) {
                        cursorGraphics.fillRect(0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight());
                        drawImageIfPresent(cursorGraphics, this.backBuffer, 0, -r * this.cellHeight);
                        drawImageIfPresent(backGraphics, this.cursorImage, this.cellWidth, r * this.cellHeight);
                    }
                    for (int i = row; i < row + rows; i++) {
                        drawTile(backGraphics, col, i, col, row);
                    }
                    this.prevCol = col;
                } else if (this.prevRow < row) {
                    drawImageIfPresent(backGraphics, this.backBuffer, 0, -this.cellHeight);
                    for (int i = col; i < col + cols; i++) {
                        drawTile(backGraphics, i, edgeRow, col, row);
                    }
                    this.prevRow = row;
                } else if (this.prevRow > row) {
                    // This pure upward move pushes each row one cell lower through the strip,
                    // bottom first, then redraws the new top row.
                    for (int r = this.rowsVisible; r >= 0; r--) {
                        cursorGraphics.fillRect(0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight());
                        drawImageIfPresent(cursorGraphics, this.backBuffer, 0, -r * this.cellHeight);
                        drawImageIfPresent(backGraphics, this.cursorImage, 0, (r + 1) * this.cellHeight);
                    }
                    for (int i = col; i < col + cols; i++) {
                        drawTile(backGraphics, i, row, col, row);
                    }
                    this.prevRow = row;
                }
            }
        }
    }
}
