import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameScreen extends PixelCanvas implements Runnable {
    String SMS_SERVICE_CODE = "SMS_NUMBER";
    String SMS_CONTENT_1 = "SMS_CODE_1" + readTextResource("/sms.txt");
    String SMS_CONTENT_2 = "SMS_CODE_2" + readTextResource("/sms.txt");
    String SMS_CONTENT_3 = "SMS_CODE_3" + readTextResource("/sms.txt");
    public static GameData gameData;
    String[] textLines;
    Menu shopMenu;
    Menu rankMenu;
    Menu alertMenu;
    static final String[] menuLabels2 = {"\u6392\u540d", "\u590d\u6d3b"};
    static final String[] itemTabs = {"\u7269\u54c1", "\u88c5\u5907"};
    static final byte keyUp = 88;
    static final byte keyDown = 89;
    static final byte keyFire = 39;
    int menuState = 0;
    static byte[] armData;
    String[] skillLabels;
    String[] itemLabels;
    byte[] spriteData;
    public static int selectedIndex2 = -1;
    boolean gameOver = false;
    public static String[] armNames;
    public static String[] armDescs;
    // cosine and sine in thousandths, 15 degree steps
    int[] cosTable = {1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0,
            256, 500, 707, 866, 966};
    /**
     * Indexed the same way as cosTable: 24 entries per full turn, with index i standing for i * 15
     * degrees. Index 6 is 90 degrees and gives cos 0 and sin 1000; an index of 24 or more must be
     * wrapped before lookup.
     */
    int[] sinTable = {0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966,
            -866, -707, -500, -256};
    Image[][] dieImages = new Image[3][];
    public int rowSpacing = 20;
    public int[] posX = new int[20];
    public int[] posY = new int[20];
    public int[] slotLevels = new int[20];
    public int effectCount = 0;
    public int[] xOffsets;
    public int[] yOffsets;
    static Image[] rainImages;
    static Image hitImage;
    Background mainBackground;
    Background subBackground;
    public boolean hasPanels;
    public boolean panelActive;
    public int gameSpeed = 1;
    public int difficulty = 9;
    public int currentLevel;
    public String[] heroNames;
    public int mapIndex;
    boolean dirty;
    public final int SCREEN_MODE;
    public static int alphaLevel = 133;
    public static int redLevel = 0;
    public static int greenLevel = 0;
    public static int blueLevel = 0;
    // ARGB colour built from the four levels above
    public static int packedColor = GameScreen.alphaLevel * 16777216 + GameScreen.redLevel * 65536
            + GameScreen.greenLevel * 256 + GameScreen.blueLevel;
    public int cursorIndex;
    static int[] buttonX = {100, 81, 62, 102, 86};
    static int[] buttonY = {14, 34, 61, 50, 80};
    public static byte fontSize = 36;
    static byte[] spriteTable;
    static byte[] itemTable;
    static byte[] skillTable;
    static byte attackPower = 18;
    static byte defenseLevel = 2;
    static byte magicLevel = 10;
    static byte speedLevel = 6;
    static final String[] helpTexts = {"\n        - \u6309\u952e\u8bf4\u660e -\n \n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 2,4,6,8\n\n\u6e38\u620f\u83dc\u5355\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n\u53d6\u6d88\u53ca\u7cfb\u7edf\u83dc\u5355\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u786e\u5b9a\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n\n",
            "\n\u5236\u4f5c\u4eba\uff1aAlder\n\n\u7b56\u5212\uff1aAlder\n\n\u7a0b\u5e8f\uff1aBirch\n\n\u7f8e\u672f\uff1aCedar\n\n\u811a\u672c\uff1aMaple\n\n\u6d4b\u8bd5\uff1aWillow\n\n",
            "\n\u7248\u672c\u53f7\uff1a1.0.0\nStudio\n2008\u7248\u6743\u6240\u6709\nwww.studio.example\n\n"};
    static final String goldLabel = "\u91d1\u5e01";
    static final String savedLabel = "\u6e38\u620f\u5df2\u4fdd\u5b58";
    static final String noArchiveLabel = "\u6ca1\u6709\u5b58\u6863";
    static final String noRecordLabel = "\u6ca1\u6709\u8bb0\u5f55";
    static final String[] mainMenuItems = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
            "\u5236 \u4f5c \u7fa4", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String[] categoryNames = {"\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u5377\u8f74", "\u7cfb\u7edf"};
    static final String[] pauseItems = {"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final String[] optionLabels = {"\u900f\u660e\uff1a", "\u7ea2\uff1a", "\u7eff\uff1a", "\u84dd\uff1a",
            "\u97f3\u6548\uff1a", "\u6062\u590d\u9ed8\u8ba4\u503c"};
    static final String[] battleItems = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final String[] onOffItems = {"\u5f00", "\u5173"};
    static final String noItemText = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
    static final String noSkillText = "\u6ca1\u6709\u4efb\u4f55\u6280\u80fd";
    static final String bombDeathText = "\u8be5\u6b7b\uff01\u70b8\u5f39\u653e\u5149\u4e86\uff01";
    static final String equipUseText = "\u88c5\u5907\u4f7f\u7528";
    static final String successText = "\u6210\u529f";
    static final String failText = "\u5931\u8d25";
    static final String levelReqText = "\u7b49\u7ea7\u8981\u6c42\uff1a";
    static final String noMagicText = "\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6b66\u672f\uff01";
    static final String expText = "\u7ecf\u9a8c\uff1a";
    static final String levelUpText = "\u5347\u7ea7\u81f3\uff1a";
    static final String goldGainText = "\u5f97\u5230\u91d1\u5e01\uff1a";
    static final String gainText = "\u5f97\u5230\uff1a";
    static final String colonText = "\uff1a";
    static final String masterText = "\u638c\u63e1\uff1a";
    static final String escapeFailText = "\u64a4\u9000\u5931\u8d25\uff01";
    static final String battleLostText = "\u6218\u6597\u5931\u8d25";
    static byte screenState;
    private Thread gameThread;
    public static int frameDelay;
    public static Music bgMusic;
    public static Music pauseMusic;
    static final String[] spellList = {"\u6062\u590d\u672f", "\u566c\u8840\u5492", "\u5929\u5730\u9041",
            "\u9f99\u5377\u6b8b\u4e91", "\u5f39\u96f7\u91d1\u521a", "\u75be\u98ce\u65a9", "\u6d41\u661f\u65a9",
            "\u788e\u9aa8\u65a9", "\u70c8\u706b\u7f61\u6c14", "\u7075\u5f02\u5251\u6cd5", "\u98ce\u4e91\u5251\u6cd5",
            "\u4e24\u4eea\u5251\u6cd5", "\u82cd\u9f99\u5251\u6cd5"};
    static Image[] fontImages;
    static Image numberImage;
    static Image arrowImage;
    static Image adImage;
    Image backImage;
    Image frameImage;
    Image panelImage;
    Image mainImage;
    Image labelImage;
    Image splashImage;
    Image menuImage;
    Image borderImage;
    Image cursorImage;
    int menuFrame;
    Image[] arrowImages;
    Image[][] heroImages;
    int heroFrame;
    static ResourceLoader mainResources;
    static ResourceLoader commonResources;
    static byte storeCount;
    static byte storeMax = 12;
    /**
     * Sized from storeMax when the class loads, so a later change to storeMax does not resize this
     * array or storeImages.
     */
    static String[] storeNames = new String[GameScreen.storeMax];
    static Image[][] storeImages = new Image[GameScreen.storeMax][1];
    static final byte UP = 3;
    static final byte DOWN = 1;
    static final byte LEFT = 2;
    static final byte RIGHT = 4;
    static final byte CODE_5 = 5;
    static final byte CODE_6 = 6;
    static final byte CODE_7 = 7;
    static final byte CODE_8 = 8;
    static int COLOR_RED = 16711680;
    static int COLOR_WHITE = 16777215;
    static int COLOR_BLACK = 0;
    static int COLOR_YELLOW = 16776960;
    static int COLOR_GREEN = 65280;
    static final byte CMD_100 = 100;
    static final byte CMD_101 = 101;
    static final byte CMD_102 = 102;
    static final byte CMD_9 = 9;
    static final byte CMD_10 = 10;
    static final byte CMD_11 = 11;
    static final byte CMD_12 = 12;
    static final byte CMD_14 = 14;
    static final byte CMD_15 = 15;
    static final byte CMD_16 = 16;
    static final byte CMD_18 = 18;
    static final byte CMD_19 = 19;
    static final byte CMD_20 = 20;
    static final byte CMD_22 = 22;
    static final byte CMD_23 = 23;
    static final byte CMD_75 = 75;
    static final byte CMD_32 = 32;
    static final byte CMD_37 = 37;
    static final byte CMD_38 = 38;
    byte lastState;
    byte mode;
    byte savedState;
    boolean running;
    static final byte CMD_51 = 51;
    static final byte CMD_52 = 52;
    static final byte CMD_53 = 53;
    static final byte CMD_54 = 54;
    static final byte CMD_55 = 55;
    static final byte CMD_57 = 57;
    static final byte CMD_58 = 58;
    static final byte CMD_59 = 59;
    static final byte CMD_60 = 60;
    static int tickCount;
    boolean enemyPhase;
    boolean damageVisible;
    static boolean battleStarted;
    boolean enemyAttacking;
    static boolean attackPhase;
    boolean effectActive;
    boolean flashFlag;
    int enemyBaseAttack;
    int maxHp;
    int enemyDamageBase;
    int attackDamage;
    int angle;
    int effectX;
    int effectType;
    Image[] tileImages;
    static Actor player;
    static ObjectList entities = new ObjectList(30);
    static ObjectList activeEntries = new ObjectList(3);
    static Actor[] partyMembers;
    static Actor[] activeMembers;
    byte bytesPerTile;
    public static int cameraX;
    public static int cameraY;
    String currentText;
    String[] mapTexts;
    int[] damageValues;
    byte[] collisionMap;
    int lineOffset;
    int mapCols;
    int cellWidth;
    int cellHeight;
    int colsVisible;
    int rowsVisible;
    static boolean keyLocked;
    static boolean downPressed;
    static boolean sceneChanged;
    static boolean scriptPaused;
    static boolean busy;
    static boolean battleWon;
    static boolean battleLost;
    int animFrame2;
    boolean animDone;
    int animX;
    int animY;
    boolean animLoop;
    static Image[] effectImages = new Image[3];
    static Image overlayImage;
    int readPos;
    int frameIndex;
    String lastLabel;
    int lastActorIndex;
    String currentLabel;
    String playerTitle;
    String statusText;
    int levelIndex;
    boolean canSave;
    int spawnRate;
    int checkpointX;
    int faceIndex;
    int keyAction;
    int slipperyTimer;
    int bestScore;
    byte dirIndex;
    public static Random random = new Random();
    int blinkTimer;
    int comboTimer;
    public static String[] itemNames;
    public static String[] itemDescs;
    public static String[] spriteNames;
    public static String[] spriteDescs;
    public static String[] skillNames;
    public static String[] skillDescs;
    boolean optionChanged;
    boolean finished;
    int moveCounter;
    boolean attacking;
    Image[] alertFrames;
    static byte MAX_SLOTS = 5;
    /**
     * These four arrays are sized from MAX_SLOTS at class load and share one index per slot.
     */
    static boolean[] slotUsed = new boolean[GameScreen.MAX_SLOTS];
    static int[] slotX = new int[GameScreen.MAX_SLOTS];
    static int[] slotY = new int[GameScreen.MAX_SLOTS];
    static byte[] slotFlags = new byte[GameScreen.MAX_SLOTS];
    public static final byte TRAY_COUNT = 3;
    int gold;
    public int activeSlot;
    static int armCount = 31;
    static byte[][] equipSlots = new byte[3][5];
    int[][] formation;
    static byte[] armTypes;
    static int[] armCounts;
    byte rangeStart;
    byte rangeEnd;
    int[] memberExp;
    int[] memberHp;
    int[] memberMp;
    static int[] hpMax = new int[3];
    static int[] atkBonus = new int[3];
    static int[] baseDef = new int[3];
    static int[] mpMax = new int[3];
    static int[] attackBonus = new int[3];
    static int[] baseHp = new int[3];
    int[] memberLevels;
    int[] memberSkills;
    Menu equipPopup;
    Menu itemMenu;
    Menu categoryMenu;
    Menu battleMenu;
    Menu skillMenu;
    Menu confirmMenu;
    Menu equipMenu;
    Menu resumeMenu;
    Menu infoMenu;
    Menu gameOverMenu;
    Menu optionMenu;
    Menu systemMenu;
    Menu mainMenu;
    Menu activeMenu;
    static String[] dialogLines;
    String areaName;
    int enemyX;
    int enemyY;
    int enemyDir;
    final int FIXED_LEVEL;
    int menuTextIndex;
    boolean dialogOpen;
    int pendingArgA;
    int pendingArgB;
    int pendingArgC;
    int activeIndex2;
    static String[] scriptLines;
    int pendingX;
    int pendingY;
    int pendingType;
    String messageText;
    public static final byte MENU_MAIN = 3;
    public static final byte MENU_OPTION = 4;
    public static final byte MENU_HELP = 5;
    private static int labelIndex;
    private static ObjectList effectQueue;
    public static int VAR_COUNT = 60;
    public static int soundIndex = 0;
    public static String[] soundNames = {"s", "gs", "del", "say", "say1", "mmsay", "say4", "msay", "ark1", "ark2", "ark3",
            "ark4", "ark5", "ark6", "ark7", "ark8", "ark9", "ark10", "cp1", "cp2", "cp3", "cp4", "cp5", "cp6", "cp7",
            "good", "win", "win1", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "blue",
            "germ1", "germ2", "ss", "bao", "step1", "step2", "ctr", "sound", "smax", "emg1", "sok", "sp", "sp1", "sp2",
            "sp3", "sp4", "ping", "blow", "send", "give", "R1", "R2"};
    /**
     * Holds one counter per entry of soundNames. Both arrays have 60 entries, matching VAR_COUNT,
     * so a sound added to one must be added to the other.
     */
    public static int[] soundCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int currentSound;
    public static String currentFile;
    public int[] activeIndices;
    public int[] enemyOrder;
    public int[] flashX;
    public int[] enemyAliveIdx;
    public int selectedMember;
    public int selectedEnemy;
    public int[] dropTable;
    public int activeIndex3;
    public int activeIndex;
    public static int[] actionGauge;
    public int[] enemyGauge;
    public byte fadeMode;
    public final int[] formationY;
    public final int[] formationX;
    public int baseScreenX;
    public int baseScreenY;
    public int hitTimer;
    public int moveDx;
    public int moveDy;
    public int scale;
    public int alpha;
    public int shakeX;
    public int shakeY;
    public int shakeAmount;
    public static int totalSpawned;
    public static int totalKilled;
    public int killBonus;
    public int overlayColor;
    public ObjectList effectQueue2;
    int[] pathX;
    int[] pathY;
    public boolean inBattle;
    public int pathIndex;
    public boolean showHints;
    public String[] hintTexts;
    public String[] menuTextB;
    static final int STAT_COLUMNS = 5;
    public byte[][] bitMasks;
    public byte[] dataBytes;
    public boolean saveDirty;
    public String pendingMessage;
    public byte statusCode;
    public boolean messageShown;
    public String[] shopNames;
    public int[] shopPrices;
    public int shopCount;
    public static Image dialogImage;
    public static final int MAX_ITEMS = 7;
    public int groundY;
    public int heroDx;
    public int heroDy;
    public int[] arcX;
    public int[] arcY;
    public int[] arcW;
    public int[] arcH;
    public int[] arcColors;
    public int[][] digitValues;
    public int selectedDigit;
    public boolean checkMode;
    public int ringCount;
    public int[] colorSteps;
    public boolean headVisible;
    int baseY;
    int baseX;
    public int armIndex;
    public int pauseTimer;
    public boolean armPending;
    public String bgName;
    public static final int CURVE_POINTS = 7;
    public int[] curveA;
    public int[] curveB;
    public int[] curveC;
    public int[] curveD;
    public int[] curveE;
    public int[] curveF;
    public int[] expA;
    public int[] expB;
    public int[] nextValues;
    public boolean[] activeFlags;
    public int nextIndex;
    public int count;
    public int activeCount;
    public Image[] sparkImages;
    public boolean backgroundReady;
    public boolean finished2;
    public int scrollSpeed;
    public String[] creditLines;
    public int[] creditY;
    public Image screenBuffer;
    public int scrollX;
    public int scrollY;
    public int viewX;
    public int viewY;
    public int viewW;
    public int viewH;
    boolean viewLocked;
    public boolean shaking;
    public int targetX;
    public int targetY;
    public int targetW;
    public int targetH;
    public Image portraitImage;
    public int portraitX;
    public int portraitY;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int textColor;
    public int textOffset;
    public int lineCount;
    public int pageIndex;
    public Image[] weatherImages;
    public boolean weatherOn;
    public int weatherType;
    public static byte[] flagSettings = new byte[2];
    public boolean firstRun;
    public int buyIndex;
    public int buyCount;
    public int sellIndex;
    public int sellCount;
    public Image shopImage;
    public Image[] iconImages;
    public Image[] buttonImages;
    public int iconIndex;
    public int buttonIndex;
    public boolean hudVisible;
    public boolean mapLoaded;
    public String[] questNames;
    public String[] questDescs;
    public boolean questActive;
    public boolean questDone;
    public String questTitle;
    public boolean dialogPending;
    public boolean choicePending;
    public int choiceIndex;
    public boolean autoMove;
    public boolean[] switches;
    public int targetIndex;
    boolean targetLocked;
    public boolean keyPressed;
    public boolean firing;
    public boolean stopped;
    public byte pauseStep;
    public static boolean demoMode;
    public byte pausedState;
    public static Sprite heroSprite;
    public static int spriteFrame = 0;
    public static int[] pixelBuffer;
    int waitTicks;
    int waitLimit;

    /**
     * Sets up the screen geometry, reads the two persisted settings, starts the game thread and
     * loads the startup tables, in that order.
     */
    public GameScreen() {
        SCREEN_MODE = 2;
        cursorIndex = 0;
        arrowImages = new Image[4];
        heroImages = new Image[3][1];
        running = true;
        bytesPerTile = 2;
        lastLabel = null;
        statusText = new String(" ");
        activeSlot = 0;
        formation = new int[16][3];
        rangeStart = 1;
        rangeEnd = 2;
        memberExp = new int[3];
        memberHp = new int[3];
        memberMp = new int[3];
        memberLevels = new int[3];
        memberSkills = new int[3];
        FIXED_LEVEL = 2;
        menuTextIndex = 0;
        selectedMember = -1;
        selectedEnemy = -1;
        activeIndex3 = -1;
        activeIndex = -1;
        fadeMode = 0;
        formationY = new int[]{24, 0, -24};
        formationX = new int[]{-12, 0, 12};
        shakeAmount = 2;
        effectQueue2 = new ObjectList(20);
        pathX = new int[12];
        pathY = new int[12];
        inBattle = false;
        pathIndex = 0;
        showHints = true;
        bitMasks = new byte[3][5];
        dataBytes = new byte[3];
        saveDirty = false;
        pendingMessage = "";
        messageShown = false;
        selectedDigit = -1;
        colorSteps = new int[]{1, 125, 255};
        baseY = 48;
        baseX = 64;
        bgName = null;
        curveA = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12};
        curveB = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18};
        curveC = new int[]{19, 11, 6, 3, 22, 25, 15};
        curveD = new int[]{21, 19, 17, 15, 14, 12, 12};
        curveE = new int[]{19, 19, 18, 17, 15, 16, 18};
        curveF = new int[]{0, 1, 2, 3, 4, 5, 6};
        expA = new int[]{14, 18, 20, 22, 24};
        expB = new int[]{10, 12, 13, 14, 15};
        nextIndex = -1;
        count = 7;
        activeCount = 0;
        scrollX = 0;
        scrollY = 0;
        firstRun = true;
        hudVisible = true;
        choiceIndex = 0;
        targetIndex = -1;
        targetLocked = false;
        pauseStep = 0;
        waitTicks = 0;
        waitLimit = 0;
        // gameData is static and shared, so it is created only by the first instance and kept by
        // later ones.
        if (gameData == null) {
            gameData = new GameData();
        }
        setFullScreenMode(true);
        // Falls back to a 176 x 225 screen only when no size has been recorded yet.
        if (PixelCanvas.screenWidth == 0 && PixelCanvas.screenHeight == 0) {
            setFullScreenMode(true);
            PixelCanvas.screenWidth = 176;
            PixelCanvas.screenHeight = 225;
        }
        // Centres a 128 x 128 play area. On the 176 x 225 fallback this gives originX (176 - 128)
        // / 2 = 24 and originY (225 - 128) / 2 = 48.
        PixelCanvas.originX = (PixelCanvas.screenWidth - 128) / 2;
        PixelCanvas.originY = (PixelCanvas.screenHeight - 128) / 2;
        // A strip a quarter of the screen tall. On 176 x 225 that is 176 * (225 >> 2) = 176 * 56 =
        // 9856 pixels.
        pixelBuffer = new int[PixelCanvas.screenWidth * (PixelCanvas.screenHeight >> 2)];
        // Record 1 of store "ST" holds flagSettings. Any RMS failure is ignored, which leaves
        // flagSettings as it stood before the failure.
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            if (store.getNumRecords() > 0) {
                GameScreen.flagSettings = store.getRecord(1);
            } else {
                // first launch: both settings start switched on
                GameScreen.flagSettings[0] = GameScreen.flagSettings[1] = 1;
                // In a fresh store this first record gets id 1, which is the id getRecord and
                // saveSettings use.
                store.addRecord(GameScreen.flagSettings, 0, GameScreen.flagSettings.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
        // buttonX and buttonY are static and are shifted in place, so their entries become screen
        // positions. Each constructed instance adds the origin once more.
        for (int i = 0; i < buttonX.length; i++) {
            buttonX[i] += PixelCanvas.originX;
            buttonY[i] += PixelCanvas.originY;
        }
        frameDelay = 100;
        // The thread starts before loadStartupData runs, so run() can see screenState while it
        // still holds its earlier value and before it becomes 100.
        gameThread = new Thread(this);
        gameThread.start();
        loadStartupData();
    }

    /**
     * Called when the canvas is hidden. It stops the loop flag and sets up a menu for returning,
     * remembering the state in pausedState so showNotify knows which track to restart.
     */
    protected void hideNotify() {
        running = false;
        // State 11 keeps bgMusic as its track; lastState and pausedState both record 11.
        if (screenState == 11) {
            pausedState = lastState = screenState;
            createLoadMenu();
            bgMusic.stop();
        } else if (mode < 0) {
            savedState = screenState;
            pausedState = 19;
            String[] optionItems = {"\u7ee7\u7eed\u6e38\u620f"};
            resumeMenu = new Menu(null, optionItems, 20, 100, 1, 1, 70);
            resumeMenu.open();
            animDone = false;
            screenState = 38;
            pauseMusic.stop();
        }
    }

    /**
     * Music is restarted only for states 11 to 99, and only for the pausedState values 11 and 19
     * set in hideNotify. The running flag is set back in every case.
     */
    protected void showNotify() {
        if (screenState > 10 && screenState < 100) {
            if (pausedState == 11) {
                bgMusic.play();
            } else if (pausedState == 19) {
                pauseMusic.play();
            }
            repaint();
        }
        running = true;
    }

    /**
     * flagSettings[0] is the sound switch. The new value is written straight to the record store.
     */
    public void setSoundOn(boolean isOn) {
        if (isOn) {
            flagSettings[0] = 1;
            bgMusic.play();
        } else {
            flagSettings[0] = 0;
            bgMusic.stop();
        }
        saveSettings();
    }

    /**
     * setRecord expects record 1 to exist already; the constructor creates it on first launch.
     * Failures are ignored, so the setting may then last only for this session.
     */
    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            store.setRecord(1, flagSettings, 0, flagSettings.length);
            store.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Loads every name and description table from "/ma.pak" and then moves to state 100. Each
     * table's first two bytes give the entry count, and loadStrings fills that many names and
     * descriptions.
     */
    public void loadStartupData() {
        mainResources = new ResourceLoader("/ma.pak");
        splashImage = mainResources.loadImage("/mo.i");
        itemTable = mainResources.loadBytes("/g1.arm");
        // the first two bytes of each table hold its entry count
        armCount = itemTable[0] << 8 | itemTable[1] & 0xff;
        itemNames = new String[armCount];
        itemDescs = new String[armCount];
        loadStrings("/g1.ars", armCount, itemNames, itemDescs);
        armCount = 31;
        armCounts = new int[armCount];
        armTypes = new byte[armCount];
        armData = mainResources.loadBytes("/g1.arm");
        armCount = armData[0] << 8 | armData[1] & 0xff;
        armNames = new String[armCount];
        armDescs = new String[armCount];
        loadStrings("/g1.ars", armCount, armNames, armDescs);
        for (int i = 0; i < armNames.length; i++) {
            armNames[i] = armNames[i];
        }
        spriteTable = mainResources.loadBytes("/g.spr");
        // The count is big-endian. Bytes 0x01, 0x2C give 256 + 44 = 300. The mask on the second
        // byte stops a value of 0x80 or more from sign-extending and wiping the high byte.
        int spriteCount = spriteTable[0] << 8 | spriteTable[1] & 0xff;
        spriteNames = new String[spriteCount];
        spriteDescs = new String[spriteCount];
        loadStrings("/g.sps", spriteCount, spriteNames, spriteDescs);
        skillTable = mainResources.loadBytes("/g.ski");
        int skillCount = skillTable[0] << 8 | skillTable[1] & 0xff;
        skillNames = new String[skillCount];
        skillDescs = new String[skillCount];
        loadStrings("/g.sks", skillCount, skillNames, skillDescs);
        repaint();
        // Set only after all tables are filled, so whatever acts on state 100 finds them ready.
        screenState = 100;
    }

    public void loadMainMenu() {
        splashImage = null;
        commonResources = new ResourceLoader("/co.pak");
        if (bgMusic == null) {
            bgMusic = new Music("/bg.o");
        }
        mainResources = new ResourceLoader("/ma.pak");
        mainImage = mainResources.loadImage("/ma.i");
        menuImage = mainResources.loadImage("/me.i");
        adImage = mainResources.loadImage("/ad.i");
        labelImage = commonResources.loadImage("/al.i");
        // Cuts the font sheet into 8 x 8 cells, one image per glyph.
        fontImages = PixelCanvas.splitImage(commonResources.loadImage("/r.i"), 8, 8, -1);
        mainMenu = new Menu(null, mainMenuItems, 0, 0, 6, 1, 76);
        mainMenu.lineSpacing = 10;
        // With no save present, entry 1 of mainMenuItems is disabled so it cannot be picked.
        canSave = hasSaveData();
        if (!canSave) {
            mainMenu.disabledItem = 1;
        }
        menuFrame = 0;
        screenState = 101;
    }

    /**
     * Leaves the main menu either by loading a save or by starting a new game from "/main.s". busy
     * is raised for the whole switch.
     */
    public void enterGame(boolean loadSaved) {
        busy = true;
        // State -1 keeps the thread and painting away from menu state while the menu images are
        // released.
        screenState = -1;
        menuImage = null;
        mainImage = null;
        adImage = null;
        mainMenu = null;
        // The menu images and menu are dropped before the collection so their memory can be reused
        // for the scene data loaded next.
        System.gc();
        if (loadSaved) {
            // Passes the flag through unchanged; it is always true on this path.
            loadGame(loadSaved);
        } else {
            effectQueue = new ObjectList(90);
            frameIndex = 0;
            // A full-screen off-screen image. It is created only for a new game on this path.
            screenBuffer = Image.createImage(PixelCanvas.screenWidth, PixelCanvas.screenHeight);
            loadScript(commonResources, "/main.s");
            // The scene is started before state 10 is set, so the first frame in state 10 already
            // has a scene.
            startScene(3);
            screenState = 10;
        }
        busy = false;
    }
}
