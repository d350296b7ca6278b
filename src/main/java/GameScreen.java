import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameScreen extends PixelCanvas implements Runnable {
    String[] textLines;
    Menu shopMenu;
    Menu rankMenu;
    Menu alertMenu;
    static final String[] itemTabs = {"\u7269\u54c1", "\u88c5\u5907"};
    static final byte keyUp = 88;
    static final byte keyDown = 89;
    static final byte keyFire = 39;
    static byte[] armData;
    String[] skillLabels;
    String[] itemLabels;
    byte[] spriteData;
    public static int selectedIndex2 = -1;
    public static String[] shopItemDescs;
    public int[] xOffsets;
    public int[] yOffsets;
    GameObject mainBackground;
    GameObject subBackground;
    public int difficulty = 9;
    public int currentLevel;
    public final int SCREEN_MODE;
    public static byte fontSize = 36;
    static final String[] helpTexts = {"\n        - \u6309\u952e\u8bf4\u660e -\n \n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 2,4,6,8\n\n\u6e38\u620f\u83dc\u5355\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n\u53d6\u6d88\u53ca\u7cfb\u7edf\u83dc\u5355\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u786e\u5b9a\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n\n",
            "\n\u5236\u4f5c\u4eba\uff1aAlder\n\n\u7b56\u5212\uff1aAlder\n\n\u7a0b\u5e8f\uff1aBirch\n\n\u7f8e\u672f\uff1aCedar\n\n\u811a\u672c\uff1aMaple\n\n\u6d4b\u8bd5\uff1aWillow\n\n",
            "\n\u7248\u672c\u53f7\uff1a1.0.0\nStudio\n2008\u7248\u6743\u6240\u6709\nwww.studio.example\n\n"};
    static final String goldLabel = "\u91d1\u5e01";
    static final String savedLabel = "\u6e38\u620f\u5df2\u4fdd\u5b58";
    static final String noArchiveLabel = "\u6ca1\u6709\u5b58\u6863";
    static final String noRecordLabel = "\u6ca1\u6709\u8bb0\u5f55";
    static final String[] mainMenuItems = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
            "\u5236 \u4f5c \u7fa4", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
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
    private Thread gameThread;
    static final String[] spellList = {"\u6062\u590d\u672f", "\u566c\u8840\u5492", "\u5929\u5730\u9041",
            "\u9f99\u5377\u6b8b\u4e91", "\u5f39\u96f7\u91d1\u521a", "\u75be\u98ce\u65a9", "\u6d41\u661f\u65a9",
            "\u788e\u9aa8\u65a9", "\u70c8\u706b\u7f61\u6c14", "\u7075\u5f02\u5251\u6cd5", "\u98ce\u4e91\u5251\u6cd5",
            "\u4e24\u4eea\u5251\u6cd5", "\u82cd\u9f99\u5251\u6cd5"};
    Image frameImage;
    Image panelImage;
    Image borderImage;
    int heroFrame;
    static byte storeCount;
    static byte MAX_SPELLS = 12;
    /**
     * Sized from MAX_SPELLS when the class loads, so a later change to MAX_SPELLS does not resize this
     * array or storeImages.
     */
    static String[] storeNames = new String[GameScreen.MAX_SPELLS];
    static Image[][] storeImages = new Image[GameScreen.MAX_SPELLS][1];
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
    static final byte CMD_51 = 51;
    static final byte CMD_52 = 52;
    static final byte CMD_53 = 53;
    static final byte CMD_54 = 54;
    static final byte CMD_55 = 55;
    static final byte CMD_57 = 57;
    static final byte CMD_58 = 58;
    static final byte CMD_59 = 59;
    static final byte CMD_60 = 60;
    int angle;
    int effectX;
    public static int cameraX;
    public static int cameraY;
    static boolean keyLocked;
    static boolean sceneChanged;
    static boolean scriptPaused;
    static boolean battleWon;
    static boolean battleLost;
    static Image overlayImage;
    String currentLabel;
    int spawnRate;
    int checkpointX;
    int faceIndex;
    int keyAction;
    int slipperyTimer;
    int bestScore;
    byte dirIndex;
    int comboTimer;
    public static String[] spriteNames;
    public static String[] spriteDescs;
    public static String[] skillNames;
    boolean optionChanged;
    int moveCounter;
    public static final byte TRAY_COUNT = 3;
    static int armCount = 31;
    Menu itemMenu;
    Menu skillMenu;
    Menu optionMenu;
    Menu systemMenu;
    final int FIXED_LEVEL;
    int menuTextIndex;
    int pendingX;
    int pendingY;
    int pendingType;
    String messageText;
    public static final byte MENU_MAIN = 3;
    public static final byte MENU_OPTION = 4;
    public static final byte MENU_HELP = 5;
    public static int soundIndex = 0;
    public static String[] varNames = {"s", "gs", "del", "say", "say1", "mmsay", "say4", "msay", "ark1", "ark2", "ark3",
            "ark4", "ark5", "ark6", "ark7", "ark8", "ark9", "ark10", "cp1", "cp2", "cp3", "cp4", "cp5", "cp6", "cp7",
            "good", "win", "win1", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "blue",
            "germ1", "germ2", "ss", "bao", "step1", "step2", "ctr", "sound", "smax", "emg1", "sok", "sp", "sp1", "sp2",
            "sp3", "sp4", "ping", "blow", "send", "give", "R1", "R2"};
    /**
     * Holds one counter per entry of varNames. Both arrays have 60 entries, matching VAR_COUNT,
     * so a sound added to one must be added to the other.
     */
    public static int[] varValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int currentSound;
    public int moveDy;
    public int shakeX;
    public int shakeY;
    public static int totalSpawned;
    public static int totalKilled;
    static final int STAT_COLUMNS = 5;
    public String[] shopNames;
    public int[] shopPrices;
    public int shopCount;
    public static final int MAX_ITEMS = 7;
    public int groundY;
    public int heroDx;
    public int heroDy;
    public int[] arcColors;
    public static final int CURVE_POINTS = 7;
    public int[] nextValues;
    public boolean[] activeFlags;
    public Image[] sparkImages;
    public int scrollSpeed;
    public String[] creditLines;
    public int[] creditY;
    public int viewX;
    public int viewY;
    public int viewW;
    public int viewH;
    boolean viewLocked;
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
    public int textOffset;
    public int lineCount;
    public int pageIndex;
    public Image[] weatherImages;
    public boolean weatherOn;
    public int weatherType;
    public int buyIndex;
    public int buyCount;
    public int sellIndex;
    public int sellCount;
    public Image shopImage;
    public Image[] iconImages;
    public Image[] buttonImages;
    public int iconIndex;
    public int buttonIndex;
    public boolean mapLoaded;
    public String[] questNames;
    public String[] questDescs;
    public boolean questActive;
    public boolean questDone;
    public String questTitle;
    public boolean dialogPending;
    public boolean choicePending;
    public boolean autoMove;
    public boolean[] switches;
    boolean targetLocked;
    public boolean keyPressed;
    public boolean firing;
    public boolean stopped;
    public static boolean demoMode;
    public byte pausedState;
    public static Sprite heroSprite;
    public static int spriteFrame = 0;
    public static int[] shotPixels;
    int waitTicks;
    int waitLimit;
   Image[][] dieImages = new Image[3][];
   static Image[] rainImages = null;
   static Image splashImage = null;
   GameObject rainPool = null;
   GameObject splashPool = null;
   public boolean rainOn;
   public boolean panelActive = false;
   public int rainLevel = 1;
   public int popupTicks = 0;
   boolean popupTimerOn = false;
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
   static int[] equipSlotX = { 100, 81, 62, 102, 86 };
   static int[] equipSlotY = { 14, 34, 61, 50, 80 };
   static byte[] armBytes;
   static byte screenState;
   public static int frameDelay;
   public static Music bgMusic;
   public static Music battleMusic;
   static Image adImage;
   Image spotlightImage;
   Image backgroundImage;
   int frameCount;
   static ResourceLoader battleResources;
   static ResourceLoader resourceLoader;
   static byte cacheCount;
   static String[] cacheKeys = new String[GameScreen.MAX_SPELLS];
   static Image[][] cacheImages = new Image[GameScreen.MAX_SPELLS][1];
   static int fillColor = 0;
   byte lastState;
   // volatile: the game thread spins on it while hidden and must see showNotify set it again.
   volatile boolean running;
   static Actor player;
   static ObjectList entities = new ObjectList(30);
   static ObjectList partyActors = new ObjectList(3);
   public static int mapOffsetX;
   public static int mapOffsetY;
   String mapScriptName;
   static boolean busy;
   boolean battleClockOn;
   int contactId;
   int frameIndex;
   String textValue;
   String scenePackName;
   String loadedPackName;
   boolean canSave;
   int savedOffsetX;
   int savedOffsetY;
   int savedPlayerX;
   int savedPlayerY;
   int savedPlayerTargetX;
   int savedPlayerTargetY;
   byte savedPlayerDirection;
   boolean scriptedWalking;
   int gold;
   static byte[][] equipSlots = new byte[3][5];
   int[][] heroTrail;
   static byte[] gridItems;
   static int[] ownedCounts;
   int[] expPoints;
   int[] levelStartExp;
   int[] levels;
   static int[] heroHp = new int[3];
   static int[] hpMax = new int[3];
   static int[] heroMp = new int[3];
   static int[] mpMax = new int[3];
   static int[] heroSpeed = new int[3];
   static int[] heroGaugeMax = new int[3];
   int[] heroAttack;
   int[] heroDefense;
   Menu settingsMenu;
   Menu categoryMenu;
   Menu dialog;
   Menu helpTextMenu;
   Menu battleResultMenu;
   int blinkTimer;
   int dialogDuration;
   int dialogElapsed;
   boolean dialogOpen;
   int walkDirection;
   int walkStep;
   int walkLastStep;
   int walkerId;
   int panDistanceX;
   int panDistanceY;
   int panStep;
   private static int scriptLineIndex;
   private static ObjectList scriptLines;
   public static int VAR_COUNT = 60;
   public static int scriptStatus;
   public int[] encounterKinds;
   public ObjectList effectObjects;
   public boolean showingResult;
   public int resultTimer;
   public boolean partyWon;
   public String[] rewardLines;
   public String[] levelUpLines;
   public byte[][] learnedSkills;
   public byte[] lastSkillIndex;
   public boolean encountersOn;
   public boolean introStarted;
   public String[] introBackgrounds;
   public int[] introFrames;
   public int introPage;
   public int[] arcColor;
   public int[][] digitValues;
   public int selectedRing;
   public boolean ringPuzzleOn;
   public boolean ringSolved;
   public int ringActorIndex;
   public int pauseTimer;
   public boolean ringPuzzleActive;
   public String goalScript;
   public int[] pathTileX;
   public int[] pathOrder;
   public int[] itemSteps;
   public int leadStep;
   public int itemsLeft;
   public int itemsOnRoute;
   public Image[] puzzleItemImages;
   public boolean pathPuzzleOn;
   public Image introBuffer;
   public int introDoneTicks;
   public int introTopRow;
   public int loadBarTotal;
   public int bombLeft;
   public boolean colorKeyHeld;
   public int colorStep;
   public boolean catchReady;
   public boolean armAdded;
   public String bombScript;
   public boolean encountersBeforeWalk;
   public boolean restorePending;
   public boolean skipMusicReset;
   public byte bombsUnlocked;
	public static final int MAX_LEVEL=7;
	public static GameMenu gameMenu;
	Image[] tileImages;
	// Tile map geometry
	byte bytesPerTile;
	String[] eventScripts;
	int[] eventIds;
	byte[] mapBytes;
	int mapWidth;
	int mapHeight;
	int cellWidth;
	int cellHeight;
	int colsVisible;
	int rowsVisible;
	static boolean upPressed;
	static boolean downPressed;
	static boolean leftPressed;
	static boolean rightPressed;
	static boolean exitRequested2;
	int readPos;
	Image badgeImage;
	Image backBuffer;
	Image stripImage;
	String lastPackName;
	String mapTitle;
	int entityCounter;
	int countAp;
	int countAn;
	boolean spotlightOn;
	boolean sparklesOn;
	int effectTimer;
	Image[] explosionFrames;
	public static String currentFile;
	public static Image dialogImage;
	boolean flagBv;
	public Image radarImage;
	public int fadeTarget;
	public int weatherKind;
	public Image[] weatherFrames;
	public boolean flagEr;
	public boolean gameMenuLocked;
	public int extraFoes;
	public static Sprite sharedSprite;
	Menu rankReviveMenu;
	Menu shopPanel;
	static final String[] rankReviveLabels = { "排名", "复活" };
	int promptKind = 0;
	public static String[] shopItemNames;
	public int selectedEquipSlot;
	static final String[] categoryNames = { "人物", "物品", "技能", "卷轴", "系统" };
	static Image numberImage;
	static Image arrowImage;
	Image barImage;
	int titleChoice;
	Image[] heroFrames;
	Image[][] armImages;
	int skillId;
	static Actor[] partyMembers;
	static Actor[] battleEnemies;
	int probedTile;
	boolean tileBlocked;
	String hint;
	public static String[] armNames;
	public static String[] armDescs;
	public static String[] skillDescs;
	public int selectedMember;
	byte slotColumn;
	byte kindColumn;
	Menu equipPopup;
	Menu heroPicker;
	Menu pauseMenu;
	Menu battleMenu;
	Menu resumeMenu;
	Menu equipMenu;
	Menu itemGridMenu;
	Menu skillListMenu;
	Menu menuStart;
	static String[] speechLines;
	int speechLine;
	public int[] partyQueue;
	public int partyQueueTop;
	public int selectedTarget;
	public final int[] slotOffsetY;
	public int[] pathTileY;
	public int[] catchSteps;
	public boolean[] itemLoose;
	public int panelPaints;
	public boolean sceneActive;
	public boolean healing;
	boolean multiSelect;
	/**
	 * These values must match the row order of shopPanel. The selected row index is passed straight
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
	public static final int STATE_MAP = 11;
	public static final int STATE_BATTLE = 19;
	public static final int STATE_BATTLE_MAGIC = 32;
	String service_code = "5550100";
	String msg_header1 = "YOUR_SMS_CODE_1";
	String msg_header2 = "YOUR_SMS_CODE_2";
	String msg_header3 = "YOUR_SMS_CODE_3";
	public String[] heroNames;
	byte savedState;
	boolean enemySkillActive;
	boolean partySkillActive;
	int heroAttackRoll;
	int heroDefenseRoll;
	int enemyAttackRoll;
	int enemyDefenseRoll;
	int damageToHero;
	int damageAmount;
	static Image[] effectImages = new Image[3];
	public static Random random = new Random();
	int tickCount;
	public int[] enemyQueue;
	public int attackedMember;
	public final int[] slotOffsetX;
	public int overlayColor;
	int[] pathX;
	int[] pathY;
	public String questText;
	public static byte[] flagSettings = new byte[2];
	public int defendingMember;
    boolean gameOver = false;
    public int mapType;
    byte battleFlag;
    static int battleState;
    boolean heroLeaping;
    boolean damageVisible;
    static boolean enemyLeaping;
    static boolean heroDamageVisible;
    boolean skillHit;
    int battleFrame;
    static Image cursorFrame;
    int prevCol;
    int prevRow;
    public int[] livingParty;
    public int[] livingEnemies;
    public int enemyQueueTop;
    public static int[] actionGauge;
    public int[] enemyGauge;
    public byte fadeMode;
    public int baseScreenX;
    public int baseScreenY;
    public int attackDx;
    public int attackDy;
    public int scale;
    public int alpha;
    public boolean fullRedrawPending;
    public int stepsSinceBattle;
    public boolean[] canAct;
	String[] promptLines;
	public int floatingCount=0;
	Image mainImage;
	Image alertImage;
	Image menuImage;
	/**
	 * These are RGB values 0xFF0000, 0xFFFFFF, 0x000000 and 0xFFFF00.
	 */
	static int highlightColor = 16711680;
	static int textColor = 16777215;
	static int COLOR_YELLOW = 16776960;
	String label;
	/**
	 * The slot arrays are sized from MAX_EXPLOSIONS once, at class load. Changing MAX_EXPLOSIONS later does
	 * not resize them.
	 */
	static byte MAX_EXPLOSIONS = 5;
	static boolean[] explosionActive = new boolean[MAX_EXPLOSIONS];
	static int[] explosionX = new int[MAX_EXPLOSIONS];
	static int[] explosionY = new int[MAX_EXPLOSIONS];
	static byte[] explosionFrame = new byte[MAX_EXPLOSIONS];
	String speakerName;
	static String[] dialogLines;
	String areaName;
	public byte introWashAlpha;
	public int ringX;
	public int ringY;
	public int[] arcX;
	public int[] arcY;
	public int[] arcW;
	public int[] arcH;
	int baseArcW;
	int baseArcH;
	public int[] routeTileX;
	public int[] routeTileY;
	public int[] fireX;
	public int[] fireY;
	public String[] introTexts;
	public int[] introTypedCounts;
	public int introRow;
	public int introCol;
	public int shakeDuration;
	public int shakeTicks;
	boolean shaking;
	public boolean radarOn;
	public int radarTileX;
	public int radarTileY;
	public int radarCenterX;
	public int radarCenterY;
	public int bombTop;
	public int bombAreaWidth;
	public int bombAreaHeight;
	public int fadeLevel;
	public int weatherDensity;
	public int introRowHold;
	public Image ballImage;
	public Image[] switchFrames;
	public Image[] fireFrames;
	public int fireCount;
	public int switchToggles;
	public boolean onSwitchTile;
	public String[] switchPromptTexts;
	public String[] switchHintTexts;
	public boolean switchChanged;
	public boolean showBadge;
	int floaterFrame;
    int lastTileIndex;
    static int[] extraValues = new int[3];
    public int jumpHoldFrames;
    public int gridSel;
    public int encounterStartTurn;
    public int encounterRate;
    public int floaterOrbitRadius = 20;
    static final String[] optionLabels = {"透明：", "红：", "绿：", "蓝：", "音效：", "恢复默认值"};
    static final String[] battleItems = {"攻击", "魔法", "防御", "物品", "逃跑"};
    static final String[] onOffItems = {"开", "关"};
    int animDirection;
    Menu buySellMenu;
    public int viewTileX;
    public int viewTileY;
    public int viewDirection;
    public int backBufferColor;
    public boolean areaTextDone;
    public boolean areaIntro;
    public static boolean backBufferTinted;
    public static int shotPixelsColor = 0;
    public int[] floatingX = new int[20];
    public int[] floatingY = new int[20];
    public int[] floatingKinds = new int[20];
    static final byte NUM_FRAMES = 52;
    static boolean sceneFlag;
    // Cosine and sine in 15 degree steps, scaled by 1000.
    int[] cosTable = {1000,966,866,707,500,256,0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256,0,256,500,707,866,966};
    /**
     * Entry k is the angle 15 * k degrees; sinTable equals cosTable shifted by six entries (90
     * degrees).
     */
    int[] sinTable = {0,256,500,707,866,966,1000,966,866,707,500,256,0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256};
    static byte[] spriteTable;
    static byte[] skillTable;
    /**
     * These bytes double as table dimensions in the readers below. valueBytes is the entry width
     * in bytes and the others are entries per id, so changing one reshapes every lookup.
     */
    static byte spriteColumns = 18;
    static byte valueBytes = 2;
    static byte armColumns = 10;
    static byte skillColumns = 6;
    static final String[] pauseItems = {"保存游戏", "继续上次", "游戏设置", "返回主菜单"};
    static Image[] fontImages;
    public int ringGap;
    public int[] digitMap;
    public boolean sceneWaiting;
    int floaterOrbitStep;

    /**
     * Sets up the screen geometry, reads the two persisted settings, starts the game thread and
     * loads the startup tables, in that order.
     */
    public GameScreen() {
        SCREEN_MODE = 2;
        selectedEquipSlot = 0;
        heroFrames = new Image[4];
        armImages = new Image[3][1];
        running = true;
        bytesPerTile = 2;
        lastPackName = null;
        loadedPackName = new String(" ");
        selectedMember = 0;
        heroTrail = new int[16][3];
        slotColumn = 1;
        kindColumn = 2;
        expPoints = new int[3];
        levelStartExp = new int[3];
        levels = new int[3];
        heroAttack = new int[3];
        heroDefense = new int[3];
        FIXED_LEVEL = 2;
        menuTextIndex = 0;
        partyQueueTop = -1;
        enemyQueueTop = -1;
        selectedTarget = -1;
        attackedMember = -1;
        fadeMode = 0;
        slotOffsetX = new int[]{24, 0, -24};
        slotOffsetY = new int[]{-12, 0, 12};
        jumpHoldFrames = 2;
        effectObjects = new ObjectList(20);
        pathX = new int[12];
        pathY = new int[12];
        showingResult = false;
        resultTimer = 0;
        partyWon = true;
        learnedSkills = new byte[3][5];
        lastSkillIndex = new byte[3];
        encountersOn = false;
        questText = "";
        introStarted = false;
        selectedRing = -1;
        digitMap = new int[]{1, 125, 255};
        baseArcW = 48;
        baseArcH = 64;
        goalScript = null;
        pathTileX = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12};
        pathTileY = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18};
        catchSteps = new int[]{19, 11, 6, 3, 22, 25, 15};
        routeTileX = new int[]{21, 19, 17, 15, 14, 12, 12};
        routeTileY = new int[]{19, 19, 18, 17, 15, 16, 18};
        pathOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
        fireX = new int[]{14, 18, 20, 22, 24};
        fireY = new int[]{10, 12, 13, 14, 15};
        leadStep = -1;
        itemsLeft = 7;
        itemsOnRoute = 0;
        introDoneTicks = 0;
        introTopRow = 0;
        areaIntro = true;
        catchReady = true;
        extraFoes = 0;
        defendingMember = -1;
        targetLocked = false;
        bombsUnlocked = 0;
        waitTicks = 0;
        waitLimit = 0;
        // gameMenu is static and shared, so it is created only by the first instance and kept by
        // later ones.
        if (gameMenu == null) {
            gameMenu = new GameMenu();
        }
        setFullScreenMode(true);
        // Falls back to a 176 x 225 screen only when no size has been recorded yet.
        if (PixelCanvas.bufferWidth == 0 && PixelCanvas.screenHeight == 0) {
            setFullScreenMode(true);
            PixelCanvas.bufferWidth = 176;
            PixelCanvas.screenHeight = 225;
        }
        // Centres a 128 x 128 play area. On the 176 x 225 fallback this gives originX (176 - 128)
        // / 2 = 24 and originY (225 - 128) / 2 = 48.
        PixelCanvas.playAreaX = (PixelCanvas.bufferWidth - 128) / 2;
        PixelCanvas.playAreaY = (PixelCanvas.screenHeight - 128) / 2;
        // A strip a quarter of the screen tall. On 176 x 225 that is 176 * (225 >> 2) = 176 * 56 =
        // 9856 pixels.
        shotPixels = new int[PixelCanvas.bufferWidth * (PixelCanvas.screenHeight >> 2)];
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
        // equipSlotX and equipSlotY are static and are shifted in place, so their entries become screen
        // positions. Each constructed instance adds the origin once more.
        for (int i = 0; i < equipSlotX.length; i++) {
            equipSlotX[i] += PixelCanvas.playAreaX;
            equipSlotY[i] += PixelCanvas.playAreaY;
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
        if (screenState == STATE_MAP) {
            pausedState = lastState = screenState;
            createPauseMenu();
            bgMusic.stop();
        } else if (battleFlag < 0) {
            savedState = screenState;
            pausedState = STATE_BATTLE;
            String[] optionItems = {"\u7ee7\u7eed\u6e38\u620f"};
            resumeMenu = new Menu(null, optionItems, 20, 100, 1, 1, 70);
            resumeMenu.restart();
            battleClockOn = false;
            screenState = 38;
            battleMusic.stop();
        }
    }

    /**
     * Music is restarted only for states 11 to 99, and only for the pausedState values 11 and 19
     * set in hideNotify. The running flag is set back in every case.
     */
    protected void showNotify() {
        if (screenState > 10 && screenState < 100) {
            if (pausedState == STATE_MAP) {
                bgMusic.play();
            } else if (pausedState == STATE_BATTLE) {
                battleMusic.play();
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
     * table's first two bytes give the entry count, and loadStringPairs fills that many names and
     * descriptions.
     */
    public void loadStartupData() {
        battleResources = new ResourceLoader("/ma.pak");
        backgroundImage = battleResources.loadImage("/mo.i");
        armBytes = battleResources.loadBytes("/g1.arm");
        // the first two bytes of each table hold its entry count
        armCount = armBytes[0] << 8 | armBytes[1] & 0xff;
        armNames = new String[armCount];
        armDescs = new String[armCount];
        loadStringPairs("/g1.ars", armCount, armNames, armDescs);
        armCount = 31;
        ownedCounts = new int[armCount];
        gridItems = new byte[armCount];
        armData = battleResources.loadBytes("/g1.arm");
        armCount = armData[0] << 8 | armData[1] & 0xff;
        shopItemNames = new String[armCount];
        shopItemDescs = new String[armCount];
        loadStringPairs("/g1.ars", armCount, shopItemNames, shopItemDescs);
        for (int i = 0; i < shopItemNames.length; i++) {
            shopItemNames[i] = shopItemNames[i];
        }
        spriteTable = battleResources.loadBytes("/g.spr");
        // The count is big-endian. Bytes 0x01, 0x2C give 256 + 44 = 300. The mask on the second
        // byte stops a value of 0x80 or more from sign-extending and wiping the high byte.
        int spriteCount = spriteTable[0] << 8 | spriteTable[1] & 0xff;
        spriteNames = new String[spriteCount];
        spriteDescs = new String[spriteCount];
        loadStringPairs("/g.sps", spriteCount, spriteNames, spriteDescs);
        skillTable = battleResources.loadBytes("/g.ski");
        int skillCount = skillTable[0] << 8 | skillTable[1] & 0xff;
        skillNames = new String[skillCount];
        skillDescs = new String[skillCount];
        loadStringPairs("/g.sks", skillCount, skillNames, skillDescs);
        repaint();
        // Set only after all tables are filled, so whatever acts on state 100 finds them ready.
        screenState = 100;
    }

    public void loadMainMenu() {
        backgroundImage = null;
        resourceLoader = new ResourceLoader("/co.pak");
        if (bgMusic == null) {
            bgMusic = new Music("/bg.o");
        }
        battleResources = new ResourceLoader("/ma.pak");
        mainImage = battleResources.loadImage("/ma.i");
        menuImage = battleResources.loadImage("/me.i");
        adImage = battleResources.loadImage("/ad.i");
        alertImage = resourceLoader.loadImage("/al.i");
        // Cuts the font sheet into 8 x 8 cells, one image per glyph.
        fontImages = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/r.i"), 8, 8, -1);
        menuStart = new Menu(null, mainMenuItems, 0, 0, 6, 1, 76);
        menuStart.rowHeight = 10;
        // With no save present, entry 1 of mainMenuItems is disabled so it cannot be picked.
        canSave = hasSavedRecords();
        if (!canSave) {
            menuStart.disabledItem = 1;
        }
        titleChoice = 0;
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
        menuStart = null;
        // The menu images and menu are dropped before the collection so their memory can be reused
        // for the scene data loaded next.
        System.gc();
        if (loadSaved) {
            // Passes the flag through unchanged; it is always true on this path.
            loadGame(loadSaved);
        } else {
            scriptLines = new ObjectList(90);
            frameIndex = 0;
            // A full-screen off-screen image. It is created only for a new game on this path.
            introBuffer = Image.createImage(PixelCanvas.bufferWidth, PixelCanvas.screenHeight);
            loadTextFile(resourceLoader, "/main.s");
            // The scene is started before state 10 is set, so the first frame in state 10 already
            // has a scene.
            setScriptStatus(3);
            screenState = 10;
        }
        busy = false;
    }

   /**
    * Game loop that never exits; it does nothing while running is false. Each pass updates panels,
    * advances by screenState, applies colour edits, then waits out the rest of frameDelay
    * milliseconds.
    */
   @Override
   public void run() {
      while (true) {
         if (running) {
            if (rainOn) {
               if (rainPool != null) {
                  panelActive = false;
                  rainPool.updateRain();
               }
               if (rainLevel == 2) {
                  if (splashPool != null) {
                     panelActive = true;
                     splashPool.updateSplashes();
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
                        loadMainMenu();
                     }
                     repaint();
                     break;
                  case 101:
                     frameIndex++;
                     repaint();
                     break;
                  case 102:
                     helpTextMenu.update();
                     repaint();
                     break;
               }
            } else {
               frameCount++;
               runScript();
               frameIndex++;
               if (popupTimerOn == true) {
                  popupTicks++;
               }

               switch (screenState) {
                  case 10:
                     // Backgrounds in introBackgrounds load on the frame numbers in introFrames. A new
                     // game starts 15 frames after the last one. Example: introFrames {10, 40}
                     // loads at frames 10 and 40 and starts at frame 56.
                     if (frameIndex <= 0 || introPage >= introBackgrounds.length) {
                        if (frameIndex > introFrames[introBackgrounds.length - 1] + 15 && introPage >= introBackgrounds.length) {
                           introPage = 0;
                           introDoneTicks = 0;
                           introTopRow = 0;
                           backgroundImage = null;
                           introBuffer = null;
                           introStarted = false;
                           System.gc();
                           loadGame(false);
                        }
                     } else if (frameIndex == introFrames[introPage]) {
                        loadBackground(introBackgrounds[introPage], battleResources);
                        introPage++;
                        introDoneTicks = 0;
                        introTopRow = 0;
                     }
                     break;
                  case STATE_MAP:
                     if (scriptedWalking) {
                        // The check uses walkStep before it is incremented. Example: walkStep 0 and
                        // walkLastStep 3 step on four passes and end on the fifth.
                        if (walkStep++ > walkLastStep) {
                           encountersOn = encountersBeforeWalk;
                           scriptedWalking = false;
                           scriptStatus = 3;
                           walkerId = -1;
                        } else if (walkerId == 0) {
                           walkPlayer(walkDirection);
                        } else {
                           Actor actor = getEntity(walkerId);
                           actor.setDirection(walkDirection);
                           // Every passable direction in the list is stepped, so an actor can move
                           // several times in one pass. turnTo then restores the facing.
                           for (int index = 0; index < actor.directions.length; index++) {
                              // isPassable probes in the movement code, stepEntity steps in the
                              // script code.
                              actor.move(actor.directions[index]);
                              if (isPassable(actor)) {
                                 actor.moving = true;
                                 stepEntity(actor, actor.directions[index]);
                                 actor.moving = false;
                              }
                           }
                           actor.turnTo(walkDirection);
                        }
                     } else {
                        walkHeldDirection();
                     }
                     // Index 0 is never processed here.
                     for (int entityIdx = 1; entityIdx < entities.size(); entityIdx++) {
                        Actor actor = (Actor) entities.get(entityIdx);
                        // expired kind 5/6 entities are removed and end this pass
                        if (actor.category == 5 || actor.category == 6) {
                           // Only one expired entity is removed per pass; the break also avoids
                           // walking the list after removal shifts it.
                           if (actor.age > frameDelay * 10) {
                              if (actor.category == 5) {
                                 startExplosion(actor.mapX, actor.mapY);
                              }
                              removeEntity(actor.id);
                              if (actor.category == 6 && bombScript != null) {
                                 loadTextFile(battleResources, bombScript);
                                 bombScript = null;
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
                              actor.move(actor.directions[slot]);
                              if (isPassable(actor)) {
                                 actor.moving = true;
                                 stepEntity(actor, actor.directions[slot]);
                                 if (scriptStatus == 5 && lastState == 12) {
                                    contactId = -1;
                                    lastState = STATE_MAP;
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
                     // Entry n, counting from 1, takes heroTrail row 4n, with columns 0–2 holding
                     // x, y and direction. Example: entries 1 and 2 use rows 4 and 8.
                     for (int index = 1; index < partyActors.size(); index++) {
                        Actor actor = (Actor) partyActors.get(index);
                        actor.homeX = heroTrail[slot * 4][0];
                        actor.homeY = heroTrail[slot * 4][1];
                        actor.direction = (byte) heroTrail[slot * 4][2];
                        actor.mapX = actor.homeX;
                        actor.mapY = actor.homeY;
                        slot++;
                        Object unused = null;
                     }
                     if (ringPuzzleOn && !ringSolved) {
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
                           ringSolved = true;
                           ringPuzzleActive = false;
                           runScriptFile(goalScript);
                        }
                     }
                     if (ringPuzzleActive) {
                        if (pauseTimer > 0) {
                           pauseTimer--;
                        } else {
                           // While ringPuzzleActive stays set after the pause, the direction is forced
                           // to 5 on every pass.
                           getEntity(ringActorIndex).direction = 5;
                        }
                     }
                     // Each step runs every 4th frame. While leadStep is still inside pathTileX, the
                     // active count grows by one up to count and the active counters increase.
                     // After the end, the active count shrinks by one each step, leading counters
                     // are set to -1, and the fade finishes when none remain.
                     if (pathPuzzleOn && frameCount % 4 == 0) {
                        leadStep++;
                        if (leadStep >= pathTileX.length) {
                           leadStep = pathTileX.length - 1;
                           itemsOnRoute--;
                           for (int index = 0; index < itemsLeft; index++) {
                              if (index < itemsLeft - itemsOnRoute) {
                                 itemSteps[pathOrder[index]] = -1;
                              } else {
                                 itemSteps[pathOrder[index]]++;
                              }
                           }
                           if (itemsOnRoute <= 0) {
                              itemsOnRoute = 0;
                              leadStep = -1;
                              catchReady = true;
                           }
                        } else {
                           itemsOnRoute++;
                           if (itemsOnRoute > itemsLeft) {
                              itemsOnRoute = itemsLeft;
                           }
                           for (int index = 0; index < itemsOnRoute; index++) {
                              itemSteps[pathOrder[index]]++;
                           }
                        }
                        // The puzzle stops only through itemsLeft; catchReady alone does not end it.
                        if (itemsLeft <= 0) {
                           pathPuzzleOn = false;
                           puzzleItemImages = null;
                           runScriptFile(goalScript);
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
                     // dialogElapsed accumulates elapsed milliseconds, and the dialog closes once it
                     // reaches dialogDuration. A value of 0 or less never times out. Example:
                     // frameDelay 50 and dialogDuration 2000 close it on the 40th pass.
                     dialogElapsed += frameDelay;
                     if (dialogDuration > 0 && dialogElapsed >= dialogDuration) {
                        dialogOpen = false;
                        dialogElapsed = 0;
                        dialog = null;
                        System.gc();
                        setScriptStatus(3);
                        screenState = STATE_MAP;
                        // Coming back to state 16 reopens the category menu instead of staying in
                        // 11.
                        if (lastState == 16) {
                           screenState = lastState;
                           categoryMenu.restart();
                        }
                     }
                     break;
                  case 15:
                     // Scrolls by panStep per pass until both remaining distances reach
                     // exactly 0. Those distances must be multiples of panStep. Example: 12
                     // with a step of 4 takes three passes.
                     if (panDistanceX > 0) {
                        panDistanceX -= panStep;
                        mapOffsetX -= panStep;
                     }
                     if (panDistanceX < 0) {
                        panDistanceX += panStep;
                        mapOffsetX += panStep;
                     }
                     if (panDistanceY > 0) {
                        panDistanceY -= panStep;
                        mapOffsetY -= panStep;
                     }
                     if (panDistanceY < 0) {
                        panDistanceY += panStep;
                        mapOffsetY += panStep;
                     }
                     if (panDistanceX == 0 && panDistanceY == 0) {
                        busy = false;
                        setScriptStatus(3);
                        screenState = STATE_MAP;
                     }
                     break;
                  default:
                     break;
               }
               // After a removal the index is not moved back, so the element that shifts into this
               // slot is stepped on the next pass.
               for (int index = 0; index < effectObjects.size(); index++) {
                  if (((GameObject) effectObjects.get(index)).finished) {
                     effectObjects.remove(index);
                  } else {
                     ((GameObject) effectObjects.get(index)).step();
                  }
               }
               if (battleClockOn && screenState != 9) {
                  updateBattle();
               }
               if (!battleClockOn) {
                  refreshDisplay();
               }
               // Battle end countdown. Menus appear when resultTimer hits 20 and 10, and
               // finishBattleState(57) runs at 0.
               if (showingResult == true) {
                  clearBattleMenus();
                  if (partyWon) {
                     if (levelUpLines != null) {
                        if (resultTimer == 20) {
                           battleResultMenu = createMenu(rewardLines);
                        } else if (resultTimer == 10) {
                           battleResultMenu = createMenu(levelUpLines);
                        }
                     } else if (resultTimer == 10) {
                        battleResultMenu = createMenu(rewardLines);
                     }
                  } else if (resultTimer == 10) {
                     String[] defeatText = new String[1];
                     defeatText[0] = "战斗失败";
                     battleResultMenu = createMenu(defeatText);
                  }
                  if (resultTimer == 0) {
                     finishBattleState(57);
                  }
                  resultTimer--;
               }
            }
            if (colorKeyHeld) {
               // Selections 0–3 adjust alpha, red, green or blue by colorStep each pass, clamped
               // to 0–255. Any other selection changes nothing before the repack.
               switch (settingsMenu.selectedIndex) {
                  case 0:
                     alphaLevel += colorStep;
                     if (alphaLevel > 255) {
                        alphaLevel = 255;
                     }
                     if (alphaLevel < 0) {
                        alphaLevel = 0;
                     }
                     break;
                  case 1:
                     redLevel += colorStep;
                     if (redLevel > 255) {
                        redLevel = 255;
                     }
                     if (redLevel < 0) {
                        redLevel = 0;
                     }
                     break;
                  case 2:
                     greenLevel += colorStep;
                     if (greenLevel > 255) {
                        greenLevel = 255;
                     }
                     if (greenLevel < 0) {
                        greenLevel = 0;
                     }
                     break;
                  case 3:
                     blueLevel += colorStep;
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
    * draws it in textColor on top.
    */
   public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor,
         int textColor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, TOP_LEFT_ANCHOR);
      graphics.drawString(text, x + 1, y, TOP_LEFT_ANCHOR);
      graphics.drawString(text, x, y - 1, TOP_LEFT_ANCHOR);
      graphics.drawString(text, x, y + 1, TOP_LEFT_ANCHOR);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, TOP_LEFT_ANCHOR);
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
    * Resets the three party members' stats from readSpriteValue columns. If restore is true and "S1"
    * holds a record, it then overwrites that state from the record; if restore is false, it runs
    * /start.s. A failed image load skips the remaining image loads here with no error.
    */
   public void loadGame(boolean restore) {
      try {
         dieImages[0] = PixelCanvas.splitImageFrames(Image.createImage("/die1.i"), 11, 11, -1);
         dieImages[1] = PixelCanvas.splitImageFrames(Image.createImage("/die2.i"), 16, 13, -1);
         dieImages[2] = PixelCanvas.splitImageFrames(Image.createImage("/die3.i"), 9, 8, -1);
         rainImages = PixelCanvas.splitImageFrames(Image.createImage("/rain.i"), 7, 16, -1);
         splashImage = Image.createImage("/hit.i");
      } catch (Exception e) {
      }
      if (battleMusic == null) {
         battleMusic = new Music("/ft.o");
      }
      restorePending = restore;
      // skipMusicReset suppresses the music reset for exactly one call, since it is cleared right
      // after.
      if (skipMusicReset == false) {
         bgMusic.reset();
      }
      skipMusicReset = false;
      player = new Actor(0, 0);
      player.isPlayer = true;
      for (int index = 0; index < 3; index++) {
         expPoints[index] = 0;
         levelStartExp[index] = 0;
         levels[index] = 1;
         heroHp[index] = readSpriteValue(index, 2);
         hpMax[index] = heroHp[index];
         heroMp[index] = readSpriteValue(index, 3);
         mpMax[index] = heroMp[index];
         heroSpeed[index] = readSpriteValue(index, 4);
         heroGaugeMax[index] = readSpriteValue(index, 5);
         heroAttack[index] = readSpriteValue(index, 7);
         heroDefense[index] = readSpriteValue(index, 8);
      }
      levels[0] = 2;
      expPoints[0] = 700;
      levelStartExp[0] = 1333;
      heroMp[2] = 200;
      mpMax[2] = 200;
      for (int index = 0; index < 3; index++) {
         for (int slot = 0; slot < 5; slot++) {
            learnedSkills[index][slot] = -1;
         }
         lastSkillIndex[index] = -1;
      }
      adImage = resourceLoader.loadImage("/ad.i");
      mapOffsetY = 0;
      mapOffsetX = 0;
      for (int index = 0; index < 3; index++) {
         for (int slot = 0; slot < 5; slot++) {
            equipSlots[index][slot] = -1;
         }
      }
      // gridItems is indexed by this loop, so it must be at least as long as ownedCounts.
      for (int index = 0; index < ownedCounts.length; index++) {
         ownedCounts[index] = 0;
         gridItems[index] = -1;
      }
      // Runs after the defaults and before the restore, so every field read from the record
      // replaces what initGame() left.
      initGame();
      if (restore) {
         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore("S1", true);
            if (store.getNumRecords() > 0) {
               scriptStatus = 5;
               scriptLines.clear();
               loadBarTotal = 0;
               System.gc();
               loadedPackName = " ";
               refreshDisplay();
               // record layout matches saveGame()
               byte[] record = store.getRecord(1);
               ByteArrayInputStream input = new ByteArrayInputStream(record);
               DataInputStream dataIn = new DataInputStream(input);
               // The number of script vars comes from the record, not from VAR_COUNT.
               short varCount = dataIn.readShort();
               for (int index = 0; index < varCount; index++) {
                  varValues[index] = dataIn.readInt();
               }
               mapOffsetX = dataIn.readShort();
               mapOffsetY = dataIn.readShort();
               player.mapX = dataIn.readShort();
               player.mapY = dataIn.readShort();
               player.screenX = dataIn.readShort();
               player.screenY = dataIn.readShort();
               player.direction = dataIn.readByte();
               savedOffsetX = mapOffsetX;
               savedOffsetY = mapOffsetY;
               // The length prefix is a signed byte; a prefix of 128 or more reads as negative and
               // makes the array allocation throw, which the catch below handles.
               byte[] nameBytes = new byte[dataIn.readByte()];
               dataIn.read(nameBytes);
               scenePackName = new String(nameBytes);
               byte[] textBytes = new byte[dataIn.readByte()];
               dataIn.read(textBytes);
               String text = new String(textBytes);
               gold = dataIn.readInt();
               for (int index = 0; index < ownedCounts.length; index++) {
                  ownedCounts[index] = dataIn.readInt();
               }
               for (int index = 0; index < 3; index++) {
                  for (int slot = 0; slot < 5; slot++) {
                     equipSlots[index][slot] = dataIn.readByte();
                  }
                  for (int slot = 0; slot < 5; slot++) {
                     learnedSkills[index][slot] = dataIn.readByte();
                  }
                  lastSkillIndex[index] = dataIn.readByte();
                  expPoints[index] = dataIn.readInt();
                  levelStartExp[index] = dataIn.readInt();
                  levels[index] = dataIn.readByte();
                  heroHp[index] = dataIn.readInt();
                  hpMax[index] = dataIn.readInt();
                  heroMp[index] = dataIn.readInt();
                  mpMax[index] = dataIn.readInt();
                  heroSpeed[index] = dataIn.readInt();
                  heroGaugeMax[index] = dataIn.readInt();
                  heroAttack[index] = dataIn.readInt();
                  heroDefense[index] = dataIn.readInt();
                  for (int slot = 0; slot < 16; slot++) {
                     heroTrail[slot][index] = dataIn.readShort();
                  }
               }
               bombsUnlocked = dataIn.readByte();
               savedPlayerX = player.mapX;
               savedPlayerY = player.mapY;
               savedPlayerTargetX = player.screenX;
               savedPlayerTargetY = player.screenY;
               savedPlayerDirection = player.direction;
               scriptLineIndex = 0;
               scriptLines.add(new StringBuffer().append("M").append(scenePackName).toString());
               scriptLines.add(new StringBuffer().append("6").append(text).toString());
               dataIn.close();
               Object unused = null;
               Object unused1 = null;
               store.closeRecordStore();
               Object unused2 = null;
               System.gc();
               scriptStatus = 3;
               return;
            }
            // With an empty store, nothing is restored and /start.s does not run; only scriptStatus
            // changes. A record that cannot be read closes the store and returns to the title menu.
            scriptStatus = 3;
            store.closeRecordStore();
         } catch (Exception ex) {
            try { store.closeRecordStore(); } catch (Exception e) {}
            switchScene(0);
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
      RecordStore store = null;
      try {
         RecordStore.openRecordStore("S1", true).closeRecordStore();
         RecordStore.deleteRecordStore("S1");
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(output);
         // The loader uses this count to know how many ints to read, so changing VAR_COUNT stays
         // readable as long as varValues can hold the saved count.
         dataOut.writeShort(VAR_COUNT);
         for (int index = 0; index < VAR_COUNT; index++) {
            dataOut.writeInt(varValues[index]);
         }
         dataOut.writeShort(mapOffsetX);
         dataOut.writeShort(mapOffsetY);
         dataOut.writeShort(player.mapX);
         dataOut.writeShort(player.mapY);
         dataOut.writeShort(player.screenX);
         dataOut.writeShort(player.screenY);
         dataOut.writeByte(player.direction);
         // The loader reads this many bytes as a signed byte length, so the title must encode to
         // under 128 bytes. The same holds for mapScriptName below.
         dataOut.writeByte(scenePackName.getBytes().length);
         dataOut.write(scenePackName.getBytes());
         dataOut.writeByte(mapScriptName.getBytes().length);
         dataOut.write(mapScriptName.getBytes());
         dataOut.writeInt(gold);
         for (int index = 0; index < ownedCounts.length; index++) {
            dataOut.writeInt(ownedCounts[index]);
         }
         for (int index = 0; index < 3; index++) {
            for (int slot = 0; slot < 5; slot++) {
               dataOut.writeByte(equipSlots[index][slot]);
            }
            for (int slot = 0; slot < 5; slot++) {
               dataOut.writeByte(learnedSkills[index][slot]);
            }
            dataOut.writeByte(lastSkillIndex[index]);
            dataOut.writeInt(expPoints[index]);
            dataOut.writeInt(levelStartExp[index]);
            dataOut.writeByte(levels[index]);
            dataOut.writeInt(heroHp[index]);
            dataOut.writeInt(hpMax[index]);
            dataOut.writeInt(heroMp[index]);
            dataOut.writeInt(mpMax[index]);
            dataOut.writeInt(heroSpeed[index]);
            dataOut.writeInt(heroGaugeMax[index]);
            dataOut.writeInt(heroAttack[index]);
            dataOut.writeInt(heroDefense[index]);
            for (int slot = 0; slot < 16; slot++) {
               // Formation is stored column by column: for each of the 3 members, 16 rows of that
               // member's column. This needs heroTrail to have at least 16 rows and 3 columns.
               dataOut.writeShort(heroTrail[slot][index]);
            }
         }
         dataOut.writeByte(bombsUnlocked);
         // This is the first record in a newly created store, so it gets record ID 1, which
         // loadGame() reads.
         store = RecordStore.openRecordStore("S1", true);
         byte[] bytes = output.toByteArray();
         store.addRecord(bytes, 0, bytes.length);
         store.closeRecordStore();
         output.close();
         dataOut.close();
      } catch (Exception ex) {
         ex.printStackTrace();
         try { store.closeRecordStore(); } catch (Exception e) {}
         showDialog("保存失败", 2000);
         return;
      }
      showDialog("游戏已保存", 2000);
      canSave = true;
   }

   /**
    * Nulls the cache arrays before gc so the old frames can be collected, then starts an empty
    * cache of MAX_SPELLS slots.
    */
   public static void clearCaches() {
      entities.clear();
      partyActors.clear();
      cacheKeys = null;
      cacheImages = null;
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
    * Max HP by level. Levels 0–2 are fixed values; higher levels scale levelStartExp by a factor that
    * shrinks within each band. Example: level 4 with levelStartExp 1050 gives 1050 * (200 - 10) / 105
    * = 1900. Level 12 gives 1050 * 145 / 102 = 1492 (truncated). Level 30 or above, and any
    * negative level, gives 1050 * 102 / 100 = 1071. The multiply happens before the divide, so
    * levelStartExp must stay below about 10 million to avoid int overflow.
    */
   public int getNextLevelExp(int heroKind) {
      if (levels[heroKind] == 0) {
         return 100;
      }
      if (levels[heroKind] == 1) {
         return 250;
      }
      if (levels[heroKind] == 2) {
         return 700;
      }
      if (levels[heroKind] > 2 && levels[heroKind] < 7) {
         return levelStartExp[heroKind] * (200 - (levels[heroKind] - 3) * 10) / 105;
      }
      if (levels[heroKind] >= 7 && levels[heroKind] <= 10) {
         return levelStartExp[heroKind] * (175 - (levels[heroKind] - 6) * 8) / 105;
      }
      if (levels[heroKind] >= 11 && levels[heroKind] < 20) {
         return levelStartExp[heroKind] * (155 - (levels[heroKind] - 10) * 5) / 102;
      }
      if (levels[heroKind] >= 20 && levels[heroKind] < 30) {
         return levelStartExp[heroKind] * (130 - (levels[heroKind] - 19) * 2) / 105;
      }
      return levelStartExp[heroKind] * 102 / 100;
   }

	
	public void levelUp(int heroKind)
	{
		levelStartExp[heroKind] = getNextLevelExp(heroKind);
		levels[heroKind]++;
		int growthDivisor = 100;
		int[] growthPercents = new int[4];
		switch (heroKind)
		{
			case 0:
				growthPercents[0] = 105;
				growthPercents[1] = 102;
				growthPercents[2] = 105;
				growthPercents[3] = 104;
				break;
			case 1:
				growthPercents[0] = 104;
				growthPercents[1] = 102;
				growthPercents[2] = 104;
				growthPercents[3] = 103;
				break;
			case 2:
				growthPercents[0] = 103;
				growthPercents[1] = 104;
				growthPercents[2] = 103;
				growthPercents[3] = 102;
				break;
		}
		
		for (int cell=0;cell<4;cell++)
		{
			// Equipment bonuses are taken off before the growth scaling and put back afterwards,
			// so only the base stats are scaled and item bonuses stay as given.
			applyItemBonus(heroKind, equipSlots[heroKind][cell], cell, -1);
		}
		if (levels[heroKind] > 40 && levels[heroKind] <= 50)
		{
			growthPercents[0] = 101;
			growthPercents[1] = 101;
			growthPercents[2] = 101;
			growthPercents[3] = 101;
		}
		else if (levels[heroKind] >= 50 && levels[heroKind] < 60)
		{
			growthPercents[0] = 108;
			growthPercents[1] = 108;
			growthPercents[2] = 108;
			growthPercents[3] = 108;
			growthDivisor = 105;
		}
		else if (levels[heroKind] >= 60 && levels[heroKind] < 90)
		{
			growthPercents[0] = 108;
			growthPercents[1] = 108;
			growthPercents[2] = 108;
			growthPercents[3] = 108;
			growthDivisor = 106;
		}
		else if (levels[heroKind] >= 90 && levels[heroKind] < 120)
		{
			growthPercents[0] = 121;
			growthPercents[1] = 121;
			growthPercents[2] = 121;
			growthPercents[3] = 121;
			growthDivisor = 120;
		}
		else if (levels[heroKind] >= 120)
		{
			growthPercents[0] = 201;
			growthPercents[1] = 201;
			growthPercents[2] = 201;
			growthPercents[3] = 201;
			growthDivisor = 200;
		}
		// Integer growth is truncated. For example, with heroKind 0 below level 41, a hpMax of 200
		// becomes 200 * 105 / 100 = 210.
		hpMax[heroKind] = hpMax[heroKind] * growthPercents[0] / growthDivisor;
		mpMax[heroKind] = mpMax[heroKind] * growthPercents[1] / growthDivisor;
		heroAttack[heroKind] = heroAttack[heroKind] * growthPercents[2] / growthDivisor;
		heroDefense[heroKind] = heroDefense[heroKind] * growthPercents[3] / growthDivisor;
		for (int part = 0; part < 4; part++)
		{
			applyItemBonus(heroKind, equipSlots[heroKind][part], part, 1);
		}
		heroHp[heroKind] = hpMax[heroKind];
		heroMp[heroKind] = mpMax[heroKind];
	}

	public boolean openMapPack(String name)
	{
		lastPackName = name;
		// Asking for the current map again keeps its loaded resources and returns at once.
		if (loadedPackName.compareTo(name) == 0)
		{
			return true;
		}
		boolean flag = true;
		clearTiles();
		clearCaches();
		// The old loader is dropped before System.gc so it can be collected before the new one is
		// allocated.
		battleResources = null;
		System.gc();
		loadedPackName = name;
		battleResources = new ResourceLoader(name);
		setScriptStatus(3);
		return flag;
	}

	public final int tileCol()
	{
		// A zero or negative cell size yields column 0 rather than dividing by zero.
		if (cellWidth <= 0)
		{
			return 0;
		}
		// Scroll offsets are taken by absolute value. For example, mapOffsetX=-50 with 16-pixel
		// cells gives column 3.
		return Math.abs(mapOffsetX) / cellWidth;
	}

	public final int tileRow()
	{
		if (cellHeight <= 0)
		{
			return 0;
		}
		return Math.abs(mapOffsetY) / cellHeight;
	}

	public final int colsToDraw()
	{
		// When the map edge lines up exactly with the buffer edge, no partial tile shows.
		// Otherwise one extra column is drawn for the partly visible tile.
		if (mapWidth * cellWidth + mapOffsetX == PixelCanvas.bufferWidth)
		{
			return colsVisible;
		}
		return colsVisible + 1;
	}

	public final int rowsToDraw()
	{
		if (mapHeight * cellHeight + mapOffsetY == PixelCanvas.screenHeight)
		{
			return rowsVisible;
		}
		return rowsVisible + 1;
	}

	// Cells hold two bytes each and follow a four-byte header
	public final int tileValue(int tx, int ty, int off)
	{
		// The cell index is the row-major offset plus the four header bytes. For example, a map 20
		// tiles wide with tx=3, ty=2, off=1 reads byte 91. Math.abs folds signed bytes to
		// non-negative values.
		return Math.abs(mapBytes[((mapWidth * ty + tx) * 2 + off + 4)]);
	}

	public byte readMapByte()
	{
		return mapBytes[readPos++];
	}

	public boolean loadMap(String mapFile, String tilesName)
	{
		// Map file "/n.m" selects stage n+1. Any other name leaves the stage unchanged.
		if (mapFile.compareTo("/0.m") == 0)
		{
			gameMenu.stage = 1;
		}
		else if (mapFile.compareTo("/1.m") == 0)
		{
			gameMenu.stage = 2;
		}
		else if (mapFile.compareTo("/2.m") == 0)
		{
			gameMenu.stage = 3;
		}
		else if (mapFile.compareTo("/3.m") == 0)
		{
			gameMenu.stage = 4;
		}
		else if (mapFile.compareTo("/4.m") == 0)
		{
			gameMenu.stage = 5;
		}
		else if (mapFile.compareTo("/5.m") == 0)
		{
			gameMenu.stage = 6;
		}
		else if (mapFile.compareTo("/6.m") == 0)
		{
			gameMenu.stage = 7;
		}
		else if (mapFile.compareTo("/7.m") == 0)
		{
			gameMenu.stage = 8;
		}
		else if (mapFile.compareTo("/8.m") == 0)
		{
			gameMenu.stage = 9;
		}
		else if (mapFile.compareTo("/9.m") == 0)
		{
			gameMenu.stage = 10;
		}
		else if (mapFile.compareTo("/10.m") == 0)
		{
			gameMenu.stage = 11;
		}
		setScriptStatus(4);
		backBuffer = null;
		stripImage = null;
		if (rainPool != null)
		{
			rainPool = null;
		}
		if (splashPool != null)
		{
			splashPool = null;
		}
		if (rainOn)
		{
			if (rainPool == null)
			{
				rainPool = new GameObject(20);
			}
			if (splashPool == null)
			{
				splashPool = new GameObject(10);
			}
		}
		System.gc();
		clearCaches();
		sharedSprite = null;
		gameMenuLocked = true;
		effectObjects.clear();
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		upPressed = false;
		exitRequested2 = false;
		flagEr = false;
		sparklesOn = false;
		scriptedWalking = false;
		flagBv = false;
		spotlightOn = false;
		encountersOn = false;
		mapOffsetY = 0;
		mapOffsetX = 0;
		fadeTarget = 0;
		loadBarTotal = 0;
		effectTimer = 0;
		weatherKind = 0;
		extraFoes = 0;
		spotlightImage = null;
		badgeImage = null;
		explosionFrames = null;
		dialogImage = null;
		radarImage = null;
		weatherFrames = null;
		mapBytes = null;
		System.gc();
		mapScriptName = currentFile;
		eventScripts = null;
		entityCounter = 0;
		releaseImages();
		player.reset();
		entities.add(player);
		partyActors.add(player);
		// The reader must start at 0 so the header is read from the new map bytes.
		readPos = 0;
		mapBytes = battleResources.loadBytes(mapFile);
		// Header: map size in tiles, then tile size in pixels
		mapWidth = readMapByte();
		mapHeight = readMapByte();
		cellWidth = readMapByte();
		cellHeight = readMapByte();
		// This skips the tile cells to reach the text table. For example, a 20 by 15 map with 2
		// bytes per tile skips 600 bytes.
		readPos += mapWidth * mapHeight * bytesPerTile;
		// Table of ids with their texts
		byte textCount = readMapByte();
		eventScripts = new String[textCount];
		eventIds = new int[textCount];
		int index = 0;
		for (int i = 0; i < textCount; ++i)
		{
			// The id is a big-endian 16-bit value. The low byte is masked so it does not
			// sign-extend; for example, bytes 0x01, 0x2C give 300.
			int id = (readMapByte() << 8) | (readMapByte() & 0xff);
			byte nameLength = readMapByte();
			eventIds[index] = id;
			String name = new String(mapBytes, readPos, nameLength);
			readPos += nameLength;
			eventScripts[index] = name;
			++index;
		}
		mapTitle = tilesName;
		loadTiles(tilesName);
		// This must run after the header and loadTiles. A zero tile size here throws
		// ArithmeticException.
		colsVisible = PixelCanvas.bufferWidth / cellWidth;
		rowsVisible = PixelCanvas.screenHeight / cellHeight;
		if (backBuffer == null)
		{
			// The buffer is one tile larger than the visible tile count in each direction, so
			// partial tiles fit while scrolling.
			backBuffer = Image.createImage((colsVisible + 1) * cellWidth, (rowsVisible + 1) * cellHeight);
		}
		if (stripImage == null)
		{
			stripImage = Image.createImage((colsVisible + 1) * cellWidth, cellHeight);
		}
		countAn = 0;
		countAp = 0;
		setScriptStatus(3);
		if (getVariableValue("R1") == 2)
		{
			createEntity(1, 7, player.mapX / cellWidth, player.mapY / cellHeight, true, true, null, null);
		}
		if (getVariableValue("R2") == 2)
		{
			createEntity(2, 7, player.mapX / cellWidth, player.mapY / cellHeight, true, true, null, null);
		}
		return true;
	}

	public void clearTiles()
	{
		tileImages = null;
		System.gc();
	}

	public void loadTiles(String name)
	{
		clearTiles();
		Image image = battleResources.loadImage(name);
		// If the map's own loader lacks the tile image, it falls back to resourceLoader.
		if (image == null)
		{
			image = resourceLoader.loadImage(name);
		}
		tileImages = PixelCanvas.splitImageFrames(image, cellWidth, cellHeight, -1);
		Object object = null;
		System.gc();
	}

	public int indexOfId(int id)
	{
		for (int i = 0; i < eventIds.length; ++i)
		{
			// This returns the first matching id whose text is present, or -1 if there is none.
			if (id == eventIds[i] && eventScripts[i] != null)
			{
				return i;
			}
			
		}
		return -1;
	}

	public static boolean isSoftKey(int key)
	{
		if (key == KEY_SOFT_LEFT || key == KEY_NUM5 || key == KEY_FIRE)
		{
			return true;
		}
		return false;
	}

	public void keyPressed(int code) {
		if (busy)
			return;
		// Key 42 ('*') cycles the speed 1, 2, 3, 1. The test reads the value before the increment,
		// so 3 fails it and resets to 1. In state 11 the same key also drops a bomb.
		if (code == KEY_STAR && (rainLevel++ > 2 || rainLevel == 0)) {
			rainLevel = 1;
		}
		switch (screenState) {
		case 10: {
			busy = true;
			// busy stays set after this, so every later key is dropped at the top until it is
			// cleared.
			frameIndex = introFrames[introBackgrounds.length - 1] + 16;
			introPage = introBackgrounds.length;
			break;
		}
		case STATE_MAP: {
			if (scriptedWalking)
				return;
			switch (code) {
			case KEY_SOFT_RIGHT:
				createPauseMenu();
				lastState = STATE_MAP;
				break;
			case KEY_SOFT_LEFT: {
				if (gameMenuLocked)
					break;
				barImage = resourceLoader.loadImage("/la.i");
				Image[] images = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/i.i"), 17, 21, -1);
				categoryMenu = new Menu(images, 0, PixelCanvas.screenHeight - 40, 1, 5);
				categoryMenu.itemWidth = 30;
				categoryMenu.itemHeight = 21;
				categoryMenu.labels = categoryNames;
				categoryMenu.showBorder = false;
				categoryMenu.highlightImages = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/ib.i"), 26, 30, -1);
				categoryMenu.icons = images;
				categoryMenu.restart();
				categoryMenu.layout();
				screenState = 16;
				break;
			}
			case KEY_FIRE:
			case KEY_NUM5:
				if (scriptStatus == 5) {
					if (!tileBlocked && getEntity(contactId) != null && battleMenu == null && getEntity(contactId).hitPoints > 0) {
						if (getEntity(contactId).turnable) {
							getEntity(contactId).turnBack(player.direction);
						}
						if (getEntity(contactId).scriptPath != null) {
							loadTextFile(battleResources, getEntity(contactId).scriptPath);
						}
						setScriptStatus(3);
					}
					// probedTile must lie inside the mapWidth * mapHeight grid before it is looked up.
					if (probedTile >= 0 && probedTile < mapWidth * mapHeight) {
						int textIndex = indexOfId(probedTile);
						if (textIndex > -1) {
							// While the text loads, screenState is parked at -1. No case handles
							// -1, so keys arriving meanwhile are ignored.
							lastState = screenState;
							screenState = -1;
							loadTextFile(battleResources, "/" + eventScripts[textIndex]);
							screenState = lastState;
							setScriptStatus(3);
						}
					}
				}

				if (pathPuzzleOn && catchReady) {
					catchReady = false;
					// The player's foot cell: horizontal centre, bottom edge. Example: x=40,
					// width=16, cellWidth=16 gives (40+8)/16 = 3.
					int playerTileX = (player.mapX + player.width / 2) / cellWidth;
					int playerTileY = (player.mapY + player.height) / cellHeight;
					// 若为多波目标站最后一个循环位置
					if (leadStep == pathTileX.length - 1 && itemsOnRoute < itemsLeft) {
						int start = itemsLeft - itemsOnRoute;
						for (int i = start; i < itemsLeft; i++) {
							if (itemSteps[pathOrder[i]] == catchSteps[pathOrder[i]]) {
								if (playerTileX == pathTileX[catchSteps[pathOrder[i]]]
										&& playerTileY == pathTileY[catchSteps[pathOrder[i]]]) {
									itemLoose[pathOrder[i]] = false;
									// Removing entry i shifts the later entries left, and each
									// shifted entry's counts value goes up by one.
									for (int k = i; k < itemsLeft - 1; k++) {
										pathOrder[k] = pathOrder[k + 1];
										itemSteps[pathOrder[k]]++;
									}
									--itemsLeft;
									--itemsOnRoute;
								}
							}
						}
					} else {
						for (int i = 0; i < itemsOnRoute; i++) {
							if (itemSteps[pathOrder[i]] == catchSteps[pathOrder[i]]) {
								if (playerTileX == pathTileX[catchSteps[pathOrder[i]]]
										&& playerTileY == pathTileY[catchSteps[pathOrder[i]]]) {
									itemLoose[pathOrder[i]] = false;

									for (int k = i; k < itemsOnRoute - 1; k++) {
										pathOrder[k] = pathOrder[k + 1];
										itemSteps[pathOrder[k]]++;
									}
									--itemsLeft;
									--itemsOnRoute;
								}
							}
						}
					}
				}
				break;
			case KEY_RIGHT:
			case KEY_NUM6:
				rightPressed = true;
				break;
			case KEY_LEFT:
			case KEY_NUM4:
				leftPressed = true;
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				downPressed = true;
				break;
			case KEY_UP:
			case KEY_NUM2:
				upPressed = true;
				break;
			case KEY_POUND:
				showPendingText(
						"按＃键可以快速打开购买物品和装备菜单，按确定键购买，购买每件物品一元。请按任意键！", 4);
				break;
			case KEY_STAR:
				if (bombsUnlocked > 0) {
					// Slot 29 of ownedCounts is the count whose exhaustion shows the out-of-bombs
					// message. It is clamped so it never goes below 0.
					if (ownedCounts[29] > 0) {
						int bombKind = 20;
						if (sceneActive)
							bombKind = 36;
						createEntity(bombKind, 5, player.mapX / cellWidth, player.mapY / cellHeight, false, false, null, null);
						if (--ownedCounts[29] <= 0)
							ownedCounts[29] = 0;
					} else if (ownedCounts[29] == 0) {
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
			if (!(isSoftKey(code) || code == KEY_DOWN || code == KEY_NUM8)) {
				return;
			}
			// Each accepted key advances two entries of speechLines. When the end is passed, play
			// resumes in state 11.
			speechLine += 2;
			if (speechLine >= speechLines.length) {
				lastState = 12;
				setScriptStatus(3);
				screenState = STATE_MAP;
			}
			break;
		}
		case 14: {
			// Keys are ignored until the dialog has been open more than 5 ticks, so the key that
			// opened it cannot also close it.
			if (dialog.openTicks > 5) {
				if (skillListMenu != null)
					skillListMenu.restart();
				if (lastState == 16 && categoryMenu != null) {
					categoryMenu.restart();
				}
				dialog = null;
				dialogElapsed = 0;
				setScriptStatus(3);
				System.gc();
				screenState = lastState;
				if ((pauseMenu == null) && (categoryMenu == null))
					screenState = STATE_MAP;
			}
			break;
		}

		case 16: {
			// Menus ignore keys for their first ticks after opening, for the same reason.
			if (categoryMenu.openTicks <= 3)
				return;
			categoryMenu.keyPressed(code);
			if (code == KEY_SOFT_RIGHT) {
				barImage = null;
				categoryMenu = null;
				screenState = STATE_MAP;
			}
			break;
		}
		case 18: {
			if (pauseMenu.openTicks <= 3) {
				return;
			}
			pauseMenu.keyPressed(code);
			if (code == KEY_SOFT_RIGHT) {
				pauseMenu = null;
				System.gc();
				if (categoryMenu != null) {
					categoryMenu.restart();
				}
				screenState = lastState;
			}
			break;
		}
		case STATE_BATTLE: {
			// Input during battle only restarts the menu timer.
			if (showingResult) {
				resultTimer = 0;
				return;
			}
			boolean skipStart = false;
			busy = true;
			moveSelection(GameScreen.battleEnemies, code);
			if (selectedTarget != -1 && battleMenu != null) {
				switch (code) {
				case KEY_SOFT_RIGHT: {
					clearSelection(healing);
					battleMenu.restart();
					battleMenu.focused = true;
					this.battleClockOn = true;
					break;
				}
				case KEY_SOFT_LEFT:
				case KEY_FIRE:
				case KEY_NUM5: {
					this.busy = true;
					skipStart = true;
					GameScreen.battleEnemies[this.selectedTarget].selected = false;
					this.battleMenu = null;
					System.gc();
					this.battleClockOn = true;
					enterBattleState(52);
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
			if (code == KEY_UP || code == KEY_NUM2 || code == KEY_DOWN || code == KEY_NUM8 || code == KEY_LEFT || code == KEY_NUM4 || code == KEY_RIGHT || code == KEY_NUM6) {
				popupTicks = 0;
				if ((code == KEY_LEFT) || (code == KEY_NUM4)) {
					shiftEquip(-1);
				} else if ((code == KEY_RIGHT) || (code == KEY_NUM6)) {
					shiftEquip(1);
				} else {
					selectedEquipSlot = equipMenu.getSelectedIndex();
				}
				byte type = getPartyMember(selectedMember).typeId;
				byte equippedArm = equipSlots[type][selectedEquipSlot];
				// An empty-slot sentinel gives no popup.
				if (equippedArm < 0 || equippedArm >= ownedCounts.length) {
					equipPopup = null;
				} else {
					if (equipPopup != null) {
						if (equipPopup.openTicks <= 3) {
							return;
						}
						equipPopup = null;
					}
					int requiredLevel = readArmValue(equippedArm, 4);
					String msg = armNames[equippedArm] + "：" + armDescs[equippedArm] + "\n"
									+ "等级要求：" + requiredLevel + "\n";
					int popupStyle = 1;
					// Style -1 marks a met level requirement and 1 marks an unmet one.
					if (levels[type] >= requiredLevel) {
						msg += "装备使用成功";
						popupStyle = -1;
					} else {
						msg += "装备使用失败";
					}
					String[] texts = wrapText(msg, 140);
					equipPopup = new Menu(null, texts, 0, 0, texts.length, 1, 150);
					equipPopup.focused = false;
					equipPopup.style = (byte) popupStyle;

					// 装备显示的位置
					equipPopup.posY = 170;
					int popupHeight = equipPopup.getHeight();

					// Slots 0, 1 and 3 place the popup 22 below their anchor; slots 2 and 4 end it
					// at the anchor. Example: slot 1 gives 22+34 = 56; slot 2 with a popup 40 high
					// gives 61-40 = 21.
					switch (selectedEquipSlot) {
					case 0:
					case 1: {
						equipPopup.posY = 22 + equipSlotY[selectedEquipSlot];
						break;
					}
					case 2: {
						equipPopup.posY = equipSlotY[selectedEquipSlot] - popupHeight;
						break;
					}
					case 3: {
						equipPopup.posY = 22 + equipSlotY[selectedEquipSlot];
						break;
					}
					case 4: {
						equipPopup.posY = equipSlotY[selectedEquipSlot] - popupHeight;
						break;
					}
					}
					equipMenu.restart();
					popupTimerOn = true;
				}
				refreshEquipIcons(selectedMember);
			}
			if (code == KEY_SOFT_LEFT) {
				if (equipPopup != null) {
					equipPopup = null;
				}
				// The soft key cycles through the active entries and wraps to 0.
				selectedMember++;
				if (selectedMember >= partyActors.size()) {
					selectedMember = 0;
				}
				refreshEquipIcons(selectedMember);
				break;
			}

			if (code == KEY_SOFT_RIGHT) {
				for (int i = 0; i < armImages.length; i++)
					armImages[i] = null;
				for (int i = 0; i < heroFrames.length; i++)
					heroFrames[i] = null;
				numberImage = arrowImage = null;
				equipPopup = null;
				selectedMember = 0;
				System.gc();
				panelPaints = 0;
				screenState = 16;
				categoryMenu.restart();
			}
			break;
		}

		case 22: {
			if (heroPicker.openTicks <= 3)
				return;
			heroPicker.keyPressed(code);
			if (code == KEY_SOFT_RIGHT) {
				itemGridMenu.restart();
				if (heroPicker != null) {
					heroPicker = null;
				}
				screenState = 23;
			}
			repaint();
			break;
		}
		case 23: {
			if (itemGridMenu.openTicks <= 3)
				return;
			itemGridMenu.keyPressed(code);

			if (code == KEY_SOFT_RIGHT) {
				if (itemGridMenu != null) {
					itemGridMenu = null;
				}
				armImages[1] = null;
				numberImage = null;
				System.gc();
				panelPaints = 0;
				screenState = lastState;
				if (screenState == STATE_BATTLE) {
					battleMenu.restart();
					battleClockOn = true;
				}
				if (screenState == 16) {
					categoryMenu.restart();
				}
				return;
			}

			if (code == KEY_POUND) {
				itemGridMenu.icons = collectItemIcons();
			}

			break;
		}
		case STATE_BATTLE_MAGIC: {
			skillListMenu.keyPressed(code);
			Actor[] team = GameScreen.battleEnemies;
			if (code == KEY_SOFT_RIGHT) {
				if (selectedTarget != -1) {
					clearSelection(healing);
					skillListMenu.focused = true;
					skillListMenu.restart();
					multiSelect = false;
					healing = false;
					screenState = STATE_BATTLE_MAGIC;
				} else {
					skillListMenu = null;
					battleMenu.restart();
					battleClockOn = true;
					screenState = STATE_BATTLE;
				}
				System.gc();
			} else if (isSoftKey(code) && learnedSkills[partyMembers[partyQueue[0]].typeId][skillListMenu.getSelectedIndex()] >= 0) {
				skillId = learnedSkills[partyMembers[partyQueue[0]].typeId][skillListMenu.getSelectedIndex()];
				// The skill cost is read from skill column 2 and checked against the character
				// kind's heroMp pool.
				if (heroMp[partyMembers[partyQueue[0]].typeId] < readSkillValue(skillId, 2)) {
					showDialog("法力不足，无法使用此武术！", 1000);
					skillListMenu.restart();
					screenState = STATE_BATTLE_MAGIC;
				} else {
					busy = true;
					if (selectedTarget == -1) {
						// pick the first living target, starting at index 0
						boolean searching = true;
						int target = 0;
						while (searching) {
							// Effect types 0 and 1 target the party instead of the active members
							// and mark the cast as healing.
							if (skillId <= 1) {
								team = partyMembers;
								healing = true;
								partyMembers[partyQueue[0]].selected = false;
							}
							if (!team[target].dead) {
								switch (skillId) {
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
								selectedTarget = target;
								searching = false;
								continue;
							}
							target++;
							if (target > team.length - 1) {
								target = 0;
							}
						}
						skillListMenu.focused = false;
						skillListMenu.restart();
						refreshDisplay();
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
			if (selectedTarget != -1 && isSoftKey(code)) {
				busy = true;
				for (int i = 0; i < team.length; i++) {
					team[i].selected = false;
				}
				battleClockOn = true;
				screenState = STATE_BATTLE;
				enterBattleState(58);
				loadSkillEffect(skillId, healing);
				// The cost is deducted only after the cast, once a target has been confirmed.
				heroMp[partyMembers[partyQueue[0]].typeId] -= readSkillValue(skillId, 2);
				skillListMenu = null;
				battleMenu = null;
				System.gc();
				busy = false;
			}
			break;
		}
		case 37: {
			if (skillListMenu.openTicks <= 3)
				break;
			skillListMenu.keyPressed(code);
			if (code == KEY_SOFT_LEFT) {
				selectedMember++;
				if (selectedMember >= partyActors.size()) {
					selectedMember = 0;
				}
				showSkillList(selectedMember, 0);
				break;
			}
			if (code == KEY_SOFT_RIGHT) {
				selectedMember = 0;
				skillListMenu = null;
				armImages[0] = null;
				armImages[1] = null;
				System.gc();
				categoryMenu.restart();
				screenState = 16;
				break;
			}
			if (skillListMenu.focused && (code == KEY_FIRE || code == KEY_NUM5) && learnedSkills[((Actor) partyActors.get(selectedMember)).typeId][skillListMenu.getSelectedIndex()] >= 0) {
				showDialog(skillDescs[learnedSkills[((Actor) partyActors.get(selectedMember)).typeId][skillListMenu.getSelectedIndex()]], 0);
			}
			break;
		}
		case 38: {
			if (resumeMenu.openTicks <= 3)
				break;
			resumeMenu.keyPressed(code);
			break;
		}
		case 39: {
			if (shopPanel.openTicks <= 3)
				break;
			shopPanel.keyPressed(code);
			if (code == KEY_SOFT_RIGHT) {
				barImage = null;
				shopPanel = null;
				screenState = STATE_MAP;
			}
			refreshDisplay();
			break;
		}
		case 75: {
			if (settingsMenu.openTicks <= 3)
				break;
			settingsMenu.keyPressed(code);
			if (code == KEY_LEFT) {
				// colorStep stays at ±8 only while the key is held; keyReleased clears colorKeyHeld in
				// this state, and leaving it clears it too.
				colorKeyHeld = true;
				colorStep = -8;
			}
			if (code == KEY_RIGHT) {
				colorKeyHeld = true;
				colorStep = 8;
			}
			if (code == KEY_SOFT_RIGHT) {
				colorKeyHeld = false;
				settingsMenu = null;
				panelPaints = 0;
				System.gc();
				pauseMenu.restart();
				screenState = 18;
			}
			break;
		}
		case 88: {
			if (rankReviveMenu.openTicks <= 5)
				break;
			rankReviveMenu.keyPressed(code);
			break;
		}
		case 89: {
			switch (promptKind) {
			case 1: {
				int length = rankReviveLabels.length;
				// The menu gets its own copy, so the static labels are never handed to it.
				String[] labels = new String[length];
				for (int i = 0; i < length; i++) {
					labels[i] = rankReviveLabels[i];
				}
				rankReviveMenu = new Menu(null, labels, 22, 12, length, 1, 76);
				rankReviveMenu.prepare();
				rankReviveMenu.layout();
				rankReviveMenu.restart();
				rankReviveMenu.setCyclic(true);
				screenState = 88;
				break;
			}
			case 4: {
				Image[] images = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/arm.png"), 16, 16, -1);
				shopPanel = new Menu(images, 0, 30, 6, 5);
				shopPanel.itemWidth = 26;
				shopPanel.itemHeight = 26;
				shopPanel.labels = shopItemNames;
				shopPanel.showBorder = false;
				shopPanel.highlightImages = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/ib.i"), 26, 30, -1);
				shopPanel.icons = images;
				shopPanel.restart();
				shopPanel.layout();
				screenState = 39;
				break;
			}
			case 5: {
				// Only the three confirm codes send the message; -7 quits and every other key is
				// ignored.
				if (code != KEY_SOFT_LEFT && code != KEY_FIRE && code != KEY_NUM5) {
					if (code == KEY_SOFT_RIGHT) {
						switchScene(0);
					}
					break;
				}
				// When the send succeeds, the game resumes on the main canvas. Otherwise it quits
				// to the menu.
				if (sendSms(service_code, msg_header2 + "buy,stage,the,go,on,this,game")) {
					screenState = STATE_MAP;
					GameMidlet.display.setCurrent(GameMidlet.gameScreen);
					refreshDisplay();
					break;
				}
				switchScene(0);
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
			if (code == KEY_LEFT) {
				code = KEY_UP;
			}
			if (code == KEY_RIGHT) {
				code = KEY_DOWN;
			}
			menuStart.keyPressed(code);
			titleChoice = menuStart.getSelectedIndex();
			switch (code) {
			case KEY_SOFT_RIGHT:
				screenState = 101;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				switch (titleChoice) {
				case 0:
					enterGame(false);
					break;
				case 1:
					// Continue does nothing unless a save exists.
					if (!canSave) {
						break;
					}
					enterGame(true);
					break;
				case 2:
				case 3:
				case 4: {
					// Choices 2 to 4 show helpTexts 0 to 2.
					String[] texts = wrapText(helpTexts[titleChoice - 2], PixelCanvas.bufferWidth - 30);
					helpTextMenu = new Menu(null, texts, 12, 39, 8, 1, PixelCanvas.bufferWidth);
					helpTextMenu.focused = false;
					helpTextMenu.showBorder = false;
					helpTextMenu.scrollable = true;
					screenState = 102;
					break;
				}
				case 5:
					gameMenu.showExitForm();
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
			helpTextMenu.keyPressed(code);
			if (code == KEY_SOFT_RIGHT) {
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
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		upPressed = false;
		exitRequested2 = false;
		if (screenState == 75) {
			colorKeyHeld = false;
		}
	}

	public void clearEffects() {
		effectObjects.clear();
	}

	private void endBattleFacingNpc() {
		clearBattle();
		if (getEntity(contactId).turnable) {
			if (getEntity(contactId).direction == player.direction) {
				getEntity(contactId).turnBack(player.direction);
			} else {
				getEntity(contactId).turnTo(player.direction);
			}
		}
		scriptStatus = 5;
		screenState = STATE_MAP;
	}

	public Actor getPartyMember(int idx) {
		return (Actor) partyActors.get(idx);
	}

	/**
	 * Shows the five slot icons for the given entry's kind; empty sentinels show no icon.
	 */
	private void refreshEquipIcons(int entryIndex) {
		byte type = getPartyMember(entryIndex).typeId;
		for (int i = 0; i < 5; i++) {
			if (equipSlots[type][i] < 0 || equipSlots[type][i] >= ownedCounts.length)
				equipMenu.icons[i] = null;
			else
				equipMenu.icons[i] = armImages[2][equipSlots[type][i]];
		}
	}

	/**
	 * Finds the next owned item that fits slot equipSlot for character kind type, walking from start
	 * toward end (exclusive) by step. An item fits when its type column equals the slot, and
	 * its kindColumn column equals type or 9, which accepts every kind. It is taken only while fewer
	 * than ownedCounts[i] of the three kinds already hold it in this slot. It returns false and
	 * leaves the slot unchanged when nothing fits.
	 */
	private boolean equipNextItem(int equipSlot, int type, int start, int end, int step) {
		if (start < -1)
			start = -1;
		if (end > ownedCounts.length)
			end = ownedCounts.length;

		int searchDir = 1;
		if (start > end)
			searchDir = -1;
		if (searchDir > 0) {
			for (int i = start; i < end; i += step) {
				if (ownedCounts[i] > 0 && readArmValue(i, slotColumn) == equipSlot
						&& (readArmValue(i, kindColumn) == type || readArmValue(i, kindColumn) == 9)) {
					int holderCount = 0;
					for (int k = 0; k < 3; k++) {
						if (equipSlots[k][equipSlot] == i)
							holderCount++;
					}
					if (holderCount < ownedCounts[i]) {
						// Item indices are stored as bytes, so they must stay below 128.
						equipSlots[type][equipSlot] = (byte) i;
						return true;
					}
				}
			}
		} else if (searchDir < 0) {
			for (int i = start; i > end; i -= step) {
				if (ownedCounts[i] > 0 && readArmValue(i, slotColumn) == equipSlot
						&& (readArmValue(i, kindColumn) == type || readArmValue(i, kindColumn) == 9)) {
					int holderCount = 0;
					for (int k = 0; k < 3; k++) {
						if (equipSlots[k][equipSlot] == i)
							holderCount++;
					}
					if (holderCount < ownedCounts[i]) {
						equipSlots[type][equipSlot] = (byte) i;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Cycles the selected slot of the active character forward (stepSign > 0) or backward. The bonus
	 * of the old item is removed first and the bonus of whatever ends up in the slot is added
	 * last, so the stats never count both.
	 */
	private void shiftEquip(int stepSign) {
		int slotIndex = equipMenu.getSelectedIndex();
		byte type = getPartyMember(selectedMember).typeId;
		byte oldItem = equipSlots[type][slotIndex];
		applyItemBonus(type, oldItem, slotIndex, -1);
		if (stepSign > 0) {
			// Both -1 and ownedCounts.length mean an empty slot. Here the empty slot is moved to
			// the sentinel on the starting side, so a forward search begins at 0 and a backward
			// one at length - 1.
			if (equipSlots[type][slotIndex] == ownedCounts.length) {
				equipSlots[type][slotIndex] = -1;
			}
			equipNextItem(slotIndex, type, equipSlots[type][slotIndex] + 1, ownedCounts.length, 1);
		} else {
			if (equipSlots[type][slotIndex] == -1) {
				equipSlots[type][slotIndex] = (byte) ownedCounts.length;
			}
			equipNextItem(slotIndex, type, equipSlots[type][slotIndex] - 1, -1, 1);
		}
		// Nothing else fitted, so the slot empties onto the sentinel of the side just searched,
		// and the next press wraps around. Example: with 30 items, slot holding 12 and no later
		// match going forward, the slot becomes -1 and the next forward press searches from 0.
		if (oldItem == equipSlots[type][slotIndex]) {
			if (stepSign > 0)
				equipSlots[type][slotIndex] = -1;
			else
				equipSlots[type][slotIndex] = (byte) ownedCounts.length;
		}
		applyItemBonus(type, equipSlots[type][slotIndex], slotIndex, 1);
	}

	/**
	 * A 2 by 4 grid of item images, with ownedCounts supplying the counts.
	 */
	public Menu createItemGrid() {
		Image[] pics = collectItemIcons();
		Menu statusPanel = new Menu(pics, 0, 0, 2, 4);
		statusPanel.itemWidth = 25;
		statusPanel.itemHeight = 25;
		statusPanel.counts = ownedCounts;
		statusPanel.showBorder = false;
		return statusPanel;
	}

	// each message header is followed by the text of /sms.txt
	{
		msg_header1 += readResourceHeader("/sms.txt");
		msg_header2 += readResourceHeader("/sms.txt");
		msg_header3 += readResourceHeader("/sms.txt");
	}

	/**
	 * Dispatch is by menu identity. Only the menu whose field equals source runs its branch, even
	 * though there are two separate if-chains.
	 */
	public void onMenuAction(Object source, int confirmKey, int action) {
		// items bought by SMS
		if (source == shopPanel) {
			// An item is granted only when sendSms reports success. A failed send leaves the
			// inventory unchanged.
			switch (shopPanel.getSelectedIndex()) {
			case BUY_CORSELET_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Leathern-Corselet，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_CORSELET_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-gold-Cuprum-Corselet，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_CORSELET_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Dragon-King-Corselet，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_LORICAE_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Emerald-Loricae，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_LORICAE_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Platina-Loricae，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_LORICAE_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Phenix-Loricae，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_SWORD_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Light-Wind-Sword，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_SWORD_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Oolong-Sword，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_SWORD_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Numen-Sword，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_BOW_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Bine-Bow，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_BOW_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Dragon-Veins-Bow，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_BOW_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Over-Deity-Bow，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STAVES_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Death's-head-Staves，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STAVES_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Eidolon-Staves，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STAVES_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Maya-Staves，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_SHIELD_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Leather-Shield，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_SHIELD_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Emerald-Shield，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_SHIELD_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Gold-Shield，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_SHOE_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Leather-Shoe，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_SHOE_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-High-Wind-Shoe，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_SHOE_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Lightning-Shoe，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_1:
				if (sendSms(service_code, msg_header2 + "buy get-one-Ham，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_2:
				if (sendSms(service_code, msg_header2 + "buy get-one-Little-Red-Bottle，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_3:
				if (sendSms(service_code, msg_header2 + "buy get-one-Big-Red-Bottle，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_4:
				if (sendSms(service_code, msg_header2 + "buy get-one-Cyan-Fruit，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_5:
				if (sendSms(service_code, msg_header2 + "buy get-one-Little-Blue-Bottle，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_6:
				if (sendSms(service_code, msg_header2 + "buy get-one-Big-Blue-Bottle，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_7:
				if (sendSms(service_code, msg_header2 + "buy get-one-Earth-Elf-Water，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_8:
				if (sendSms(service_code, msg_header2 + "buy get-one-Nature-King-Water，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			case BUY_STUFF_9:
				if (sendSms(service_code, msg_header2 + "buy get-one-Bomb，go-on-this-game！"))
					addItem(shopPanel.getSelectedIndex(), true);
				break;
			default:
				break;
			}
		} else if (source == rankReviveMenu) {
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
					screenState = STATE_MAP;
					GameMidlet.display.setCurrent(GameMidlet.gameScreen);
				} else
					loadTextFile(resourceLoader, "/end.s");
				break;

			default:
				break;
			}
		}

		if (source == resumeMenu) {
			if (action == 0) {
				// screenState must be restored before the checks below, because they pick which
				// menu to reopen from it.
				screenState = savedState;
				battleClockOn = true;
				// Clear the field before System.gc() so the dismissed dialog can be collected.
				resumeMenu = null;
				System.gc();

				if (showingResult) {
					if (battleResultMenu != null)
						battleResultMenu.restart();
				} else if (screenState == STATE_BATTLE_MAGIC && selectedTarget < 0)
					skillListMenu.restart();
				else if (screenState == 22)
					heroPicker.restart();
				else if (screenState == 23)
					itemGridMenu.restart();
				else if (screenState == STATE_BATTLE && battleMenu != null && selectedTarget < 0)
					battleMenu.restart();
			}
		} else if (source == categoryMenu) {
			switch (action) {
			case 0:
				heroFrames[0] = resourceLoader.loadImage("/role.i");
				armImages[0] = PixelCanvas.splitImageFrames(heroFrames[0], 16, 15, -1);
				// Each entry's icon is a frame of role.i cut into 16x15 cells, picked by its
				// typeId. Every active typeId must stay below that frame count.
				armImages[1] = new Image[partyActors.size()];
				armImages[2] = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/arm.i"), 16, 16, -1);

				for (int i = 0; i < armImages[1].length; ++i)
					armImages[1][i] = armImages[0][getPartyMember(i).typeId];

				heroFrames[1] = resourceLoader.loadImage("/mo.i");
				heroFrames[2] = resourceLoader.loadImage("/st.i");
				heroFrames[3] = resourceLoader.loadImage("/p.i");
				arrowImage = resourceLoader.loadImage("/ar.i");
				numberImage = resourceLoader.loadImage("/num.i");
				// This holds five slots, matching the five entries in equipSlotX and equipSlotY
				// passed to setItemPositions.
				equipMenu = new Menu(new Image[5], 0, 0, 5, 1);
				equipMenu.setItemPositions(equipSlotX, equipSlotY);
				equipMenu.restart();
				equipMenu.refresh();
				refreshEquipIcons(0);
				screenState = 20;
				break;

			case 1:
				// Returns early so the category menu stays up and the state is unchanged when
				// nothing is owned.
				if (!hasUsableItems()) {
					showDialog("没有任何物品", 1500);
					return;
				}

				// The icon row is dropped before the item menu is built, presumably to free memory
				// first.
				if (armImages[1] != null) {
					armImages[1] = null;
					System.gc();
				}

				createItemGridMenu();
				break;

			case 2:
				armImages[0] = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/role.i"), 16, 15, -1);
				armImages[1] = new Image[partyActors.size()];

				for (int i = 0; i < armImages[1].length; ++i)
					armImages[1][i] = armImages[0][getPartyMember(i).typeId];

				showSkillList(0, 0);
				break;

			case 3:
				showDialog(questText, 1000);
				break;

			case 4:
				lastState = 16;
				createPauseMenu();
				break;

			default:
				break;
			}
		} else if (source == pauseMenu) {
			switch (action) {
			case 0:
				saveGame();
				pauseMenu = null;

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
				createSettingsMenu();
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
		} else if (source == settingsMenu) {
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
		} else if (source == battleMenu) {
			switch (action) {
			case 0:
				battleClockOn = false;
				selectFirstEnemy();
				break;

			case 1:
				battleClockOn = false;
				showSkillList(partyQueue[0], 1);
				break;

			case 2:
				// The chosen actor is remembered so computeDamage adds a quarter to its defence
				// for the next hit. computeDamage then resets it to -1.
				defendingMember = partyQueue[0];
				endPartyTurn();
				clearBattleMenus();
				break;

			// 物品
			case 3:
				if (!hasUsableItems()) {
					showDialog("没有任何物品", 1500);
					screenState = STATE_BATTLE;
					return;
				}

				battleClockOn = false;
				armImages[1] = null;
				System.gc();
				createItemGridMenu();
				break;

			// 撤退
			case 4:
				// nextInt can be negative, so the remainder is -1, 0 or 1. Any odd value, for
				// example -7 % 2 = -1, counts as a failed retreat.
				if (random.nextInt() % 2 != 0) {
					showDialog("撤退失败！", 1000);
					setScriptStatus(3);
					endPartyTurn();
					clearBattleMenus();
					screenState = STATE_BATTLE;
					break;
				}

				battleClockOn = false;
				// On success the party is revived and the game reset before returning to the
				// animation state.
				reviveUnits();
				clearBattle();
				clearEffects();
				System.gc();
				screenState = STATE_MAP;
				break;

			default:
				break;
			}
		} else if (source == itemGridMenu) {
			// Ignore empty slots (-1), items with no count left, and bomb items. Only the
			// remaining items open the hero picker.
			if (gridItems[itemGridMenu.getSelectedIndex()] < 0 || ownedCounts[gridItems[itemGridMenu.getSelectedIndex()]] <= 0
					|| readArmValue(gridItems[itemGridMenu.getSelectedIndex()], 1) == ITEM_BOMB)
				return;

			heroNames = new String[partyActors.size()];
			int i = 0;

			for (i = 0; i < partyActors.size(); ++i) {
				Actor entity = (Actor) partyActors.get(i);
				heroNames[i] = entity.name;
			}

			// One row per active party member, in partyActors order. The picked row is therefore
			// an index into partyActors, not a typeId.
			heroPicker = new Menu(null, heroNames, 0, 0, partyActors.size(), 1, 63);
			heroPicker.rowHeight = 20;
			heroPicker.menuWidth = 63;
			heroPicker.posX = PixelCanvas.playAreaX + 30;
			heroPicker.posY = PixelCanvas.playAreaY + 50;
			heroPicker.updateLayout();
			heroPicker.updateSize();
			heroPicker.resetCursor();
			heroPicker.restart();
			screenState = 22;
		} else if (source == heroPicker) {
			byte itemId = gridItems[itemGridMenu.getSelectedIndex()];
			int heroIndex = heroPicker.getSelectedIndex();

			// Only item kinds 5 to 7 (medical, mana, full) have an effect here. Any other
			// selection just returns to the item list.
			if (itemId >= 0 && readArmValue(itemId, 1) >= ITEM_MEDICAL
					&& readArmValue(itemId, 1) <= ITEM_FULL) {
				if (readArmValue(itemId, 1) == ITEM_MEDICAL) {
					restoreHp(heroIndex, itemId);
				} else if (readArmValue(itemId, 1) == ITEM_MANA) {
					restoreMp(heroIndex, itemId);
				} else if (readArmValue(itemId, 1) == ITEM_FULL) {
					restoreHp(heroIndex, itemId);
					restoreMp(heroIndex, itemId);
				} else if (readArmValue(itemId, 1) == ITEM_BOMB) {
					heroHp[heroIndex] = hpMax[heroIndex];
					heroMp[heroIndex] = mpMax[heroIndex];
				}

				// At zero the slot is marked -1 and its icon is cleared, so the guard in the
				// itemGridMenu branch rejects it from then on.
				if (--ownedCounts[itemId] <= 0) {
					ownedCounts[itemId] = 0;
					gridItems[itemGridMenu.getSelectedIndex()] = -1;
					itemGridMenu.icons[itemGridMenu.getSelectedIndex()] = null;
					itemGridMenu.counts = ownedCounts;
				}
			}

			if (heroPicker != null) {
				heroPicker = null;
				System.gc();
			}

			itemGridMenu.restart();
			screenState = 23;
		}
	}

	/**
	 * Adds the item's amount, read with field index 5, to the hero's heroHp entry and clamps it
	 * at hpMax. For example, 80 + 50 with a cap of 100 gives 100. heroIndex is mapped to a typeId
	 * through partyActors.
	 */
	public void restoreHp(int heroIndex, int itemId) {
		byte heroTypeId = ((Actor) partyActors.get(heroIndex)).typeId;
		heroHp[heroTypeId] += readArmValue(itemId, ITEM_MEDICAL);

		if (heroHp[heroTypeId] > hpMax[heroTypeId])
			heroHp[heroTypeId] = hpMax[heroTypeId];
	}

	/**
	 * Same as restoreHp, but reads field index 6 and clamps heroMp at mpMax.
	 */
	public void restoreMp(int heroIndex, int itemId) {
		byte heroTypeId = ((Actor) partyActors.get(heroIndex)).typeId;
		heroMp[heroTypeId] += readArmValue(itemId, ITEM_MANA);

		if (heroMp[heroTypeId] > mpMax[heroTypeId])
			heroMp[heroTypeId] = mpMax[heroTypeId];
	}

	/**
	 * side 1 fills heroDefenseRoll and damageToHero; any other side fills damageAmount. Results are
	 * truncated by integer division.
	 */
	public void computeDamage(int side) {
		if (side == 1) {
			// Base value scaled by a roll of 95 to 100 percent. For example, 40 with a roll of 3
			// gives 40 * 98 / 100 = 39.
			heroDefenseRoll = heroDefense[partyMembers[attackedMember].typeId] * (95 + Math.abs(random.nextInt()) % 6) / 100;

			if (attackedMember == defendingMember)
				heroDefenseRoll += heroDefenseRoll / 4;

			if (enemySkillActive) {
				// In manual mode the skill's value at column 3 replaces the attacker's scaled
				// attack.
				damageToHero = readSkillValue(skillId, 3) - heroDefenseRoll;
			} else {
				// The roll here only adds 0 or 1 percent.
				enemyAttackRoll = battleEnemies[enemyQueue[0]].attack
						* (100 + Math.abs(random.nextInt()) % 2) / 100;
				damageToHero = enemyAttackRoll - heroDefenseRoll;
			}

			// A non-positive result is replaced with 10 to 19. The absolute remainder is below 10,
			// so every hit does at least 10.
			if (damageToHero <= 0)
				damageToHero = Math.abs(random.nextInt() % 10) + 10;

			// The bonus applies to one hit only.
			defendingMember = -1;
		} else {
			// While an effect is playing, the skill value is used as the damage with no defence
			// subtracted.
			if (partySkillActive)
				damageAmount = readSkillValue(skillId, 3);
			else {
				// Attack is scaled by 100 to 105 percent and defence by 95 to 100 percent, so
				// equal stats still tend to favour the attacker.
				heroAttackRoll = heroAttack[partyMembers[partyQueue[0]].typeId]
						* (100 + Math.abs(random.nextInt()) % 6) / 100;
				enemyDefenseRoll = battleEnemies[selectedTarget].defense * (95 + Math.abs(random.nextInt()) % 6) / 100;
				damageAmount = heroAttackRoll - enemyDefenseRoll;

				if (damageAmount <= 0)
					damageAmount = Math.abs(random.nextInt() % 10) + 10;
			}
		}
	}

	/**
	 * Damage is settled before any images load. isHealing takes the scene's column-3 value directly;
	 * otherwise enemySkillActive selects side 1.
	 */
	public void loadSkillEffect(int castSkillId, boolean isHealing) {
		int attackSide = 0;

		if (isHealing) {
			damageAmount = readSkillValue(castSkillId, 3);
		} else {
			if (enemySkillActive)
				attackSide = 1;

			computeDamage(attackSide);
		}

		// Each case replaces effectImages with an array sized to its layers and indexed by the
		// ELEM_ constants. Any later drawing must stay within that length.
		switch (castSkillId) {
		case 0:
			effectImages = new Image[2];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg01.i");
			effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg02.i");
			overlayColor = -2013200640;
			break;

		case 1:
			// overlayColor is not set here, so the colour from the previous effect stays in use.
			effectImages = new Image[3];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg00.i");
			effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg01.i");
			effectImages[ELEM_GROUND] = resourceLoader.loadImage("/mg02.i");
			break;

		case 2:
			effectImages = new Image[1];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg3.i");
			overlayColor = -1996488960;
			break;

		case 3:
			effectImages = new Image[2];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg41.i");

			if (partySkillActive)
				effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg42.i");
			else {
				// A fresh mutable image of the same size receives the loaded image drawn through
				// drawSpriteAt with Sprite.TRANS_MIRROR. effectImages then holds the drawn copy rather than
				// the resource image.
				Image img = resourceLoader.loadImage("/mg42.i");
				effectImages[ELEM_MAIN] = Image.createImage(img.getWidth(), img.getHeight());
				Graphics g = effectImages[ELEM_MAIN].getGraphics();
				PixelCanvas.drawSpriteAt(g, img, 0, 0, Sprite.TRANS_MIRROR);
				img = null;
				System.gc();
			}

			overlayColor = -1996553985;
			break;

		case 4:
			effectImages = new Image[3];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg5.i");
			effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mgh1.i");
			effectImages[ELEM_GROUND] = resourceLoader.loadImage("/mgh2.i");
			overlayColor = -2013265665;
			break;

		case 5:
			effectImages = new Image[1];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg6.i");
			overlayColor = -1275068416;
			break;

		case 6:
			effectImages = new Image[2];

			if (partySkillActive) {
				effectImages[ELEM_BG] = resourceLoader.loadImage("/mg7.i");
				effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg71.i");
			} else {
				Image img = resourceLoader.loadImage("/mg7.i");
				effectImages[ELEM_BG] = Image.createImage(img.getWidth(), img.getHeight());
				Graphics g = effectImages[ELEM_BG].getGraphics();
				Image temp = resourceLoader.loadImage("/mg7.i");
				PixelCanvas.drawSpriteAt(g, temp, 0, 0, Sprite.TRANS_MIRROR);
				img = resourceLoader.loadImage("/mg71.i");
				effectImages[ELEM_MAIN] = Image.createImage(img.getWidth(), img.getHeight());
				Graphics mainGraphics = effectImages[ELEM_MAIN].getGraphics();
				temp = resourceLoader.loadImage("/mg71.i");
				PixelCanvas.drawSpriteAt(mainGraphics, temp, 0, 0, Sprite.TRANS_MIRROR);
			}

			// pathX must already be allocated. Its points are spaced 6 apart: 0, 6, 12 and so
			// on.
			for (int i = 0; i < pathX.length; ++i)
				pathX[i] = i * 6;

			// Twelve vertical offsets that rise to 30 and fall to -30. They pair with pathX by
			// index, so pathX should not be longer than 12.
			pathY = new int[] { 0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15 };
			overlayColor = -2013200640;
			break;

		case 7:
			effectImages = new Image[2];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mgh1.i");
			effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mgh2.i");
			overlayColor = -2013265665;
			break;

		case 8:
			effectImages = new Image[2];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mgh1.i");
			effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mgh2.i");
			overlayColor = -2013265665;
			break;

		case 9:
			effectImages = new Image[1];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg9.i");
			overlayColor = -2013265665;
			break;

		case 10:
			effectImages = new Image[2];

			if (partySkillActive) {
				effectImages[ELEM_BG] = resourceLoader.loadImage("/mg81.i");
				effectImages[ELEM_MAIN] = resourceLoader.loadImage("/mg82.i");
			} else {
				Image layerImage = resourceLoader.loadImage("/mg81.i");
				effectImages[ELEM_BG] = Image.createImage(layerImage.getWidth(), layerImage.getHeight());
				Graphics bgGraphics = effectImages[ELEM_BG].getGraphics();
				Image temp = resourceLoader.loadImage("/mg81.i");
				PixelCanvas.drawSpriteAt(bgGraphics, temp, 0, 0, Sprite.TRANS_MIRROR);
				layerImage = resourceLoader.loadImage("/mg82.i");
				effectImages[ELEM_MAIN] = Image.createImage(layerImage.getWidth(), layerImage.getHeight());
				Graphics mainLayerGraphics = effectImages[ELEM_MAIN].getGraphics();
				temp = resourceLoader.loadImage("/mg82.i");
				PixelCanvas.drawSpriteAt(mainLayerGraphics, temp, 0, 0, Sprite.TRANS_MIRROR);
			}

			overlayColor = -2013265665;
			break;

		case 11:
			effectImages = new Image[1];
			effectImages[ELEM_BG] = resourceLoader.loadImage("/mg11.i");
			overlayColor = -2013265665;
			break;

		case 12:
			effectImages = new Image[1];

			// If neither partySkillActive nor enemySkillActive is set, the single slot stays null.
			if (partySkillActive)
				effectImages[ELEM_BG] = resourceLoader.loadImage("/mg12.i");
			else {
				if (enemySkillActive) {
					Image img = resourceLoader.loadImage("/mg12.i");
					effectImages[ELEM_BG] = Image.createImage(img.getWidth(), img.getHeight());
					Graphics g = effectImages[ELEM_BG].getGraphics();
					img = resourceLoader.loadImage("/mg12.i");
					PixelCanvas.drawSpriteAt(g, img, 0, 0, Sprite.TRANS_MIRROR);
				}
			}

			overlayColor = -2013265665;
			break;

		default:
			break;
		}
	}

    public void enterBattleState(int state) {
        // Any pending paint is flushed before the state changes, so the last frame of the previous
        // state is drawn first.
        refreshDisplay();
        GameScreen.battleState = state;
        battleFrame = 0;
        battleClockOn = true;
        switch (state) {
            case 52:
                multiSelect = false;
                heroLeaping = true;
                computeDamage(0);
                // slotOffsetX and slotOffsetY are used as x and y positions per slot. attackDx and
                // attackDy hold the offset from the target to the attacker.
                this.baseScreenX = this.slotOffsetX[this.partyQueue[0]];
                this.baseScreenY = this.slotOffsetY[this.partyQueue[0]];
                this.attackDx = this.slotOffsetX[this.partyQueue[0]] - this.slotOffsetX[this.selectedTarget];
                this.attackDy = this.slotOffsetY[this.partyQueue[0]] - this.slotOffsetY[this.selectedTarget];
                break;
            case 53:
                this.damageVisible = true;
                break;
            case 54:
                this.damageVisible = false;
                this.heroLeaping = false;
                clearBattleMenus();
                for (int i = 0; i < partyMembers.length; i++) {
                    partyMembers[i].acting = false;
                }
                screenState = STATE_BATTLE;
                enemyLeaping = true;
                // livingParty[0] is the count of living party members and livingParty[1..count] holds their
                // indices. abs(nextInt() % n) + 1 picks a slot from 1 to n: with n = 3 it picks
                // slot 1, 2 or 3. There must be at least one living member, or the modulus throws.
                this.attackedMember = this.livingParty[Math.abs(random.nextInt() % this.livingParty[0]) + 1];
                computeDamage(1);
                this.baseScreenX = this.slotOffsetX[this.enemyQueue[0]];
                this.baseScreenY = this.slotOffsetY[this.enemyQueue[0]];
                this.attackDx = this.slotOffsetX[this.attackedMember] - this.slotOffsetX[this.enemyQueue[0]];
                this.attackDy = this.slotOffsetY[this.attackedMember] - this.slotOffsetY[this.enemyQueue[0]];
                break;
            case 55:
                heroDamageVisible = true;
                break;
            case 58:
                this.partySkillActive = true;
                // Effects start from the attacker position plus the party offset, raised 5 pixels.
                // The start is also kept in scale and alpha.
                this.scale = this.baseScreenX = Actor.partyBaseX + this.slotOffsetX[this.partyQueue[0]];
                this.alpha = this.baseScreenY = Actor.partyBaseY - 5 + this.slotOffsetY[this.partyQueue[0]];
                this.attackDx = this.slotOffsetX[this.partyQueue[0]] - this.slotOffsetX[this.selectedTarget];
                this.attackDy = this.slotOffsetY[this.partyQueue[0]] - this.slotOffsetY[this.selectedTarget];
                break;
            case 59:
                this.enemySkillActive = true;
                clearBattleMenus();
                screenState = STATE_BATTLE;
                for (int i = 0; i < partyMembers.length; i++) {
                    partyMembers[i].acting = false;
                }
                this.attackedMember = this.livingParty[Math.abs(random.nextInt() % this.livingParty[0]) + 1];
                this.skillId = battleEnemies[this.enemyQueue[0]].skillType;
                loadSkillEffect(this.skillId, false);
                // Column 2 of the skill data read through readSkillValue is taken as the mana cost.
                // It can drive mana below zero until the clamp when state 55 ends.
                battleEnemies[this.enemyQueue[0]].mana -= readSkillValue(this.skillId, 2);
                break;
        }
    }

    public void refreshDisplay() {
        repaint();
        serviceRepaints();
    }

    public void updateBattle() {
        for (int i = 0; i < partyMembers.length; i++) {
            Actor unit = partyMembers[i];
            byte type = unit.typeId;
            if (!unit.dead && actionGauge[type] < heroGaugeMax[type]) {
                actionGauge[type] += heroSpeed[type];
                if (actionGauge[type] >= heroGaugeMax[type]) {
                    actionGauge[type] = heroGaugeMax[type];
                    // partyQueue is a queue of party indices whose gauge has filled, and
                    // partyQueueTop is the index of its last entry, -1 when empty. The array needs
                    // room for every party member at once.
                    this.partyQueue[++partyQueueTop] = i;
                }
            }
        }
        // A party turn opens only for the head of the queue and only while no attack or effect
        // state (52 to 55, 58, 59) is running. Clearing canAct stops the fight menu from being
        // rebuilt on every frame.
        if (this.partyQueue[0] >= 0 && this.canAct[partyMembers[this.partyQueue[0]].typeId] && GameScreen.battleState != 53 && GameScreen.battleState != 52 && GameScreen.battleState != 58 && GameScreen.battleState != 59 && GameScreen.battleState != 54 && GameScreen.battleState != 55) {
            this.canAct[partyMembers[this.partyQueue[0]].typeId] = false;
            partyMembers[this.partyQueue[0]].acting = true;
            createFightMenu();
        }
        for (int i = 0; i < battleEnemies.length; i++) {
            Actor enemy = battleEnemies[i];
            if (!enemy.dead && this.enemyGauge[i] < enemy.gaugeMax) {
                this.enemyGauge[i] += enemy.gaugeSpeed;
                if (this.enemyGauge[i] >= enemy.gaugeMax) {
                    this.enemyGauge[i] = enemy.gaugeMax;
                    this.enemyQueue[++enemyQueueTop] = i;
                }
            }
        }
        // Enemy turns use the same rule with enemyQueue and enemyQueueTop. A pending player target
        // selection is cleared before the enemy attack starts.
        if (this.enemyQueueTop >= 0 && GameScreen.battleState != 53 && GameScreen.battleState != 52 && GameScreen.battleState != 58 && GameScreen.battleState != 59 && GameScreen.battleState != 54 && GameScreen.battleState != 55) {
            if (this.selectedTarget != -1) {
                clearSelection(this.healing);
            }
            // result unused; only advances the random sequence
            Math.abs(random.nextInt() % 100);
            enterBattleState(54);
        }
        this.battleFrame++;
        switch (GameScreen.battleState) {
            case 51:
                finishBattleState(51);
                break;
            case 52:
                // The attacker's action starts on frame 5 and the state ends after frame 8.
                // enterBattleState resets battleFrame, so the == tests below fire only once per state.
                if (this.battleFrame == 5) {
                    partyMembers[this.partyQueue[0]].startAction(0, 600);
                }
                if (this.battleFrame > 8)
                    finishBattleState(52);
                break;
            case 53:
                if (this.battleFrame == 3)
                    finishBattleState(53);
                break;
            case 54:
                if (this.battleFrame > 11)
                    finishBattleState(54);
                break;
            case 55:
                if (this.battleFrame == 3)
                    finishBattleState(55);
                break;
            case 57:
                finishBattleState(57);
                break;
        }
        if (this.partySkillActive || this.enemySkillActive) {
            int exitCode = 58;
            if (this.enemySkillActive)
                exitCode = 59;
            switch (this.skillId) {
                case 10: {
                    // Each frame for 15 frames, this spawns 10 particles at random x above the
                    // screen. They drift left for a party skill and right for an enemy skill.
                    if (this.battleFrame > 15) {
                        finishBattleState(exitCode);
                        break;
                    }
                    int count = 10;
                    int dir = -1;
                    if (this.enemySkillActive)
                        dir = 1;
                    GameObject particles = new GameObject(effectImages, count, 1);
                    for (int p = 0; p < count; p++) {
                        particles.setParticle(p, Math.abs(random.nextInt() % bufferWidth), -20, dir * 15, 15, 15);
                    }
                    this.effectObjects.add(particles);
                    break;
                }
                case 11: {
                    if (this.battleFrame > 15) {
                        finishBattleState(exitCode);
                        break;
                    }
                    int count = 5;
                    int originX = Actor.enemyBaseX;
                    int originY = Actor.enemyBaseY;
                    int targetIdx = this.selectedTarget;
                    if (this.enemySkillActive) {
                        originX = Actor.partyBaseX;
                        originY = Actor.partyBaseY;
                        targetIdx = this.attackedMember;
                    }
                    // Five rising particles appear in a 40-pixel box at the target: the selected
                    // enemy, or the party member being attacked.
                    GameObject particles = new GameObject(effectImages[0], count, 1);
                    for (int p = 0; p < count; p++) {
                        particles.setParticle(p, originX + this.slotOffsetX[targetIdx] + Math.abs(random.nextInt() % 40), originY + this.slotOffsetY[targetIdx] + Math.abs(random.nextInt() % 40), 0, -10, 10);
                    }
                    this.effectObjects.add(particles);
                    break;
                }
                case 12:
                    // A single burst of 20 particles comes from the attacker on frame 1, and the
                    // effect ends after frame 10.
                    if (this.battleFrame == 1) {
                        int count = 20;
                        GameObject particles = new GameObject(effectImages[0], count, 1);
                        int startX = Actor.partyBaseX;
                        int startY = Actor.partyBaseY;
                        int attackerIdx = this.partyQueue[0];
                        int dirX = -1;
                        if (this.enemySkillActive) {
                            startX = Actor.enemyBaseX;
                            startY = Actor.enemyBaseY;
                            attackerIdx = this.enemyQueue[0];
                            dirX = 1;
                        }
                        for (int p = 0; p < count; p++) {
                            particles.setParticle(p, startX + this.slotOffsetX[attackerIdx], startY + this.slotOffsetY[attackerIdx], dirX * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);
                        }
                        this.effectObjects.add(particles);
                    }
                    if (this.battleFrame > 10)
                        finishBattleState(exitCode);
                    break;
            }
        }
        refreshDisplay();
    }

    public void finishBattleState(int endedState) {
        // Setting battleState to -1 first keeps updateBattle from running any state branch until
        // the next enterBattleState.
        battleState = -1;
        if (!this.partySkillActive) {
            this.battleFrame = 0;
        }
        switch (endedState) {
            case 51:
                busy = false;
                break;
            case 52:
                this.heroLeaping = false;
                partyMembers[this.partyQueue[0]].endAction();
                if (!this.partySkillActive) {
                    enterBattleState(53);
                }
                break;
            case 53: {
                this.overlayColor = -2013265920;
                this.damageVisible = false;
                this.skillHit = false;
                if (this.partySkillActive) {
                    this.partySkillActive = false;
                }
                int killed = 0;
                Actor[] list = battleEnemies;
                int targetIdx = this.selectedTarget;
                if (this.healing) {
                    list = partyMembers;
                    for (int m = 0; m < partyMembers.length; m++) {
                        if (!partyMembers[m].dead) {
                            // With skillId 0 the loop jumps to the selected member, heals only
                            // that member and stops. Any other type heals every living member.
                            // Healing never goes above hpMax.
                            if (this.skillId == 0)
                                m = this.selectedTarget;
                            byte type = partyMembers[m].typeId;
                            heroHp[type] += this.damageAmount;
                            if (heroHp[type] > hpMax[type])
                                heroHp[type] = hpMax[type];
                            if (this.skillId == 0)
                                break;
                        }
                    }
                } else {
                    for (int m = 0; m < battleEnemies.length; m++) {
                        if (!battleEnemies[m].dead) {
                            if (this.multiSelect)
                                this.selectedTarget = m;
                            // With multiSelect every living enemy is hit; otherwise the loop stops
                            // after the first pass and only selectedTarget takes
                            // damage.
                            battleEnemies[this.selectedTarget].hitPoints -= this.damageAmount;
                            if (battleEnemies[this.selectedTarget].hitPoints <= 0) {
                                battleEnemies[this.selectedTarget].dead = true;
                                // livingEnemies mirrors livingParty: slot 0 holds the living count and
                                // slots 1 and up hold enemy indices. When the last enemy dies the
                                // battle ends at once, skipping the queue cleanup below.
                                this.livingEnemies[0]--;
                                if (this.livingEnemies[0] <= 0) {
                                    spawnEffect(Actor.enemyBaseX + this.slotOffsetX[this.selectedTarget] + battleEnemies[this.selectedTarget].width / 2, Actor.enemyBaseY + this.slotOffsetY[this.selectedTarget] + battleEnemies[this.selectedTarget].height / 2, 40, 20, 1, 1, true);
                                    finishBattleState(60);
                                    return;
                                }
                                // The dead enemy is removed from the enemy turn queue by shifting
                                // the later entries down, so it can never attack.
                                int found = -1;
                                for (int k = 0; k <= enemyQueueTop; k++) {
                                    if (this.enemyQueue[k] == this.selectedTarget) {
                                        found = k;
                                        break;
                                    }
                                }
                                if (found >= 0) {
                                    for (int k = found; k < enemyQueueTop; k++) {
                                        this.enemyQueue[k] = this.enemyQueue[k + 1];
                                    }
                                    this.enemyQueue[enemyQueueTop] = -1;
                                    enemyQueueTop--;
                                }
                                spawnEffect(Actor.enemyBaseX + this.slotOffsetX[this.selectedTarget] + battleEnemies[this.selectedTarget].width / 2, Actor.enemyBaseY + this.slotOffsetY[this.selectedTarget] + battleEnemies[this.selectedTarget].height / 2, 40, 20, 1, 1, true);
                                int slot = -1;
                                // The alive count was already decremented, so the scan runs to
                                // count + 1 to still reach the old last slot. Example: {3,0,1,2},
                                // killing 1, becomes {2,0,2,-1}.
                                for (int s = 1; s <= this.livingEnemies[0] + 1; s++) {
                                    if (this.livingEnemies[s] == this.selectedTarget) {
                                        slot = s;
                                        break;
                                    }
                                }
                                if (slot >= 0) {
                                    for (int s = slot; s < this.livingEnemies[0] + 1; s++) {
                                        this.livingEnemies[s] = this.livingEnemies[s + 1];
                                    }
                                }
                                this.livingEnemies[this.livingEnemies[0] + 1] = -1;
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
                if (list[targetIdx].hitPoints > 0 || killed != 0) {
                    partyMembers[this.partyQueue[0]].acting = false;
                    actionGauge[partyMembers[this.partyQueue[0]].typeId] = 0;
                    for (int j = 0; j < partyQueueTop; j++) {
                        this.partyQueue[j] = this.partyQueue[j + 1];
                    }
                    this.partyQueue[partyQueueTop] = -1;
                }
                partyQueueTop--;
                this.selectedTarget = -1;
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
                enemyLeaping = false;
                enterBattleState(55);
                break;
            case 55: {
                this.overlayColor = -2013265920;
                // Enemy skills subtract their cost without a floor when they start, so mana is
                // clamped here once the hit resolves.
                if (battleEnemies[this.enemyQueue[0]].mana < 0) {
                    battleEnemies[this.enemyQueue[0]].mana = 0;
                }
                heroDamageVisible = false;
                byte type = partyMembers[this.attackedMember].typeId;
                heroHp[type] -= this.damageToHero;
                int killed = 0;
                // heroHp acts as the current hit points of each hero type: it is lowered by
                // damage and raised by healing up to hpMax. At zero or below the member dies.
                if (heroHp[type] <= 0) {
                    heroHp[type] = 0;
                    partyMembers[this.attackedMember].dead = true;
                    livingParty[0]--;
                    busy = true;
                    clearBattleMenus();
                    busy = false;
                    if (livingParty[0] <= 0) {
                        livingParty[0] = 0;
                        finishBattleState(60);
                        return;
                    }
                    // The dead member is taken out of the party action queue so it cannot act
                    // later.
                    int found = -1;
                    for (int k = 0; k <= partyQueueTop; k++) {
                        if (this.partyQueue[k] == this.attackedMember) {
                            found = k;
                            break;
                        }
                    }
                    if (found >= 0) {
                        for (int k = found; k < partyQueueTop; k++) {
                            this.partyQueue[k] = this.partyQueue[k + 1];
                        }
                        this.partyQueue[partyQueueTop] = -1;
                        partyQueueTop--;
                    }
                    int slot = -1;
                    for (int s = 1; s <= livingParty[0] + 1; s++) {
                        if (livingParty[s] == this.attackedMember) {
                            slot = s;
                            break;
                        }
                    }
                    if (slot >= 0) {
                        for (int s = slot; s < livingParty[0] + 1; s++) {
                            livingParty[s] = livingParty[s + 1];
                        }
                    }
                    livingParty[livingParty[0] + 1] = -1;
                    killed = 1;
                }
                // This dequeues the attacking enemy and resets its gauge.
                if (heroHp[type] >= 0 || killed != 0) {
                    battleEnemies[this.enemyQueue[0]].acting = false;
                    this.enemyGauge[this.enemyQueue[0]] = 0;
                    for (int m = 0; m < enemyQueueTop; m++) {
                        this.enemyQueue[m] = this.enemyQueue[m + 1];
                    }
                    this.enemyQueue[enemyQueueTop] = -1;
                    enemyQueueTop--;
                }
                for (int m = 0; m < partyMembers.length; m++) {
                    if (!partyMembers[m].dead) {
                        this.canAct[m] = true;
                    }
                }
                this.attackedMember = -1;
                busy = false;
                break;
            }
            case 57:
                gameOver = false;
                this.partyWon = true;
                clearEffects();
                if (livingParty[0] > 0) {
                    // If the party survived, the entity's text file is loaded when it has one;
                    // otherwise the current item is used up.
                    if (this.contactId >= 0 && getEntity(this.contactId).defaultScript != null) {
                        loadTextFile(battleResources, getEntity(this.contactId).defaultScript);
                    } else {
                        removeTalkedEntity();
                    }
                    screenState = STATE_MAP;
                } else {
                    gameOver = true;
                }
                clearBattle();
                this.stepsSinceBattle = 0;
                screenState = STATE_MAP;
                busy = false;
                // The game-over text is shown only after clearBattle has cleared the battle state.
                if (gameOver) {
                    showPendingText("游戏结束！点击排名将获得系统战绩评估并退出;点击复活人物在原地满血复活，资费1元。请按任意键！", 1);
                    refreshDisplay();
                }
                break;
            case 58:
                this.partySkillActive = false;
                this.skillHit = true;
                // The skill images are dropped before the hit is resolved, so they can be
                // collected before the next effect loads its own.
                for (int j = 0; j < effectImages.length; j++) {
                    effectImages[j] = null;
                }
                System.gc();
                enterBattleState(53);
                break;
            case 59:
                this.enemySkillActive = false;
                for (int j = 0; j < effectImages.length; j++) {
                    effectImages[j] = null;
                }
                System.gc();
                enterBattleState(55);
                break;
            case 60:
                // battle over: rewards and experience if the party survived
                busy = true;
                this.battleClockOn = false;
                this.showingResult = true;
                if (livingParty[0] > 0) {
                    int total = 0;
                    for (int k = 0; k < battleEnemies.length; k++) {
                        total += battleEnemies[k].rewardValue;
                    }
                    // XP is the summed enemy rewardValue scaled by 100 to 105 percent and then
                    // split. Example: total 200, roll 3 gives 200*103/100 = 206, and with 3
                    // enemies 206/2 = 103. All division is integer division.
                    int xp = total * (100 + Math.abs(random.nextInt()) % 6) / 100 / Math.max(1, battleEnemies.length - 1);
                    // Slot 0 holds the reward line and slots 1 and up hold one XP line per party
                    // member, so the party must not outnumber partyActors.
                    this.rewardLines = new String[partyActors.size() + 1];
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
                        this.rewardLines[0] = new StringBuffer().append("得到金币：").append(gold).toString();
                    } else {
                        // This needs ownedCounts to have more than two entries. Two times in three
                        // the index is replaced by 21 to 26, so the array must hold at least 27
                        // entries.
                        int itemIndex = Math.abs(random.nextInt() % (ownedCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            itemIndex = 21 + Math.abs(random.nextInt() % 6);
                        }
                        ownedCounts[itemIndex]++;
                        this.rewardLines[0] = new StringBuffer().append("得到：").append(armNames[itemIndex]).toString();
                    }
                    if (partyMembers.length == 1) {
                        this.rewardLines[1] = new StringBuffer().append("经验：+").append(xp).toString();
                    } else {
                        for (int k = 0; k < partyMembers.length; k++) {
                            this.rewardLines[k + 1] = new StringBuffer().append(partyMembers[k].name).append(" ").append("经验：").append("+").append(xp).toString();
                        }
                    }
                    ObjectList levelUps = new ObjectList(10);
                    for (int k = 0; k < partyMembers.length; k++) {
                        byte type = partyMembers[k].typeId;
                        this.expPoints[type] = this.expPoints[type] + xp;
                        int oldLevel = this.levels[type];
                        // levelUp runs at most once per battle even if the XP would cover
                        // several thresholds. A level-up line is added only when levels actually
                        // rose.
                        if (this.expPoints[type] >= getNextLevelExp(type)) {
                            levelUp(type);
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
                    this.resultTimer = 10;
                    if (levelUps.size() > 0) {
                        this.levelUpLines = new String[levelUps.size()];
                        for (int k = 0; k < levelUps.size(); k++) {
                            this.levelUpLines[k] = (String) levelUps.get(k);
                        }
                        this.resultTimer = 20;
                    }
                } else {
                    this.partyWon = false;
                    this.resultTimer = 10;
                }
                busy = false;
                break;
        }
        System.gc();
    }

    /**
     * switchToFieldMusic and switchToBattleMusic swap which background is loaded. Only the one being
     * released is checked for null.
     */
    public void switchToFieldMusic() {
        if (battleMusic != null)
            battleMusic.release();
        bgMusic.load();
    }

    public void switchToBattleMusic() {
        if (bgMusic != null)
            bgMusic.release();
        battleMusic.load();
    }

    public void clearBattleMenus() {
        this.skillListMenu = null;
        this.itemGridMenu = null;
        this.heroPicker = null;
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
     * Enemy images are unloaded before battleEnemies is cleared, because their keys come from that
     * array.
     */
    public void clearBattle() {
        for (int i = 0; i < battleEnemies.length; i++) {
            unloadCache(battleEnemies[i].imagePath);
        }
        this.overlayColor = 0;
        this.showingResult = false;
        this.battleFlag = 0;
        this.fullRedrawPending = true;
        this.battleResultMenu = null;
        this.battleMenu = null;
        this.skillListMenu = null;
        cursorFrame = null;
        this.partyQueue = null;
        this.enemyQueue = null;
        this.livingParty = null;
        this.livingEnemies = null;
        this.canAct = null;
        this.levelUpLines = null;
        this.defendingMember = -1;
        this.partyQueueTop = -1;
        this.enemyQueueTop = -1;
        this.selectedTarget = -1;
        this.attackedMember = -1;
        this.fadeMode = 0;
        battleEnemies = null;
        partyMembers = null;
        System.gc();
        switchToFieldMusic();
    }

    /**
     * Every entry is revived. A member at zero or below comes back with 1 hit point.
     */
    public void reviveUnits() {
        for (int j = 0; j < partyActors.size(); j++) {
            ((Actor) partyActors.get(j)).dead = false;
            byte type = ((Actor) partyActors.get(j)).typeId;
            if (heroHp[type] <= 0) {
                heroHp[type] = 1;
            }
        }
    }

    public void removeTalkedEntity() {
        removeEntity(this.contactId);
    }

    /**
     * Only one move is made per call: left takes precedence, then down, up and right.
     */
    public void walkHeldDirection() {
        if (upPressed)
            walkPlayer(3);
        else if (downPressed)
            walkPlayer(1);
        else if (leftPressed)
            walkPlayer(2);
        else if (rightPressed)
            walkPlayer(4);
    }

    public void paintScene() {
        if (this.fullRedrawPending) {
            renderBoard();
            this.fullRedrawPending = false;
            return;
        }
        int col = tileCol();
        int row = tileRow();
        int cols = colsToDraw();
        int rows = rowsToDraw();
        // scroll the back buffer and redraw only the newly exposed tiles
        if (this.prevCol != col || this.prevRow != row) {
            int endRow = row + rows - 1;
            int endCol = col + cols - 1;
            Graphics backGraphics = this.backBuffer.getGraphics();
            Graphics cursorGraphics = this.stripImage.getGraphics();
            cursorGraphics.setColor(fillColor);
            // A diagonal step shifts the buffer by one cell on both axes and then redraws one full
            // column and one full row. Each call applies only a single cell of shift, so the
            // buffer stays correct only while col and row change by at most one between calls.
            if (this.prevCol != col && this.prevRow != row) {
                if (this.prevCol > col && this.prevRow > row) {
                    // Moving content down and right would overwrite rows before they are read, so
                    // each row goes through the one-row stripImage strip, bottom row first: clear
                    // the strip, copy row r into it, then paint it one cell right and one row
                    // lower. Row r+1 has already been moved by the time row r lands on it.
                    for (int r = this.rowsVisible - 1; r >= 0; r--) {
                        cursorGraphics.fillRect(0, 0, this.stripImage.getWidth(), this.stripImage.getHeight());
                        drawImageIfPresent(cursorGraphics, this.backBuffer, 0, -r * this.cellHeight);
                        drawImageIfPresent(backGraphics, this.stripImage, this.cellWidth, (r + 1) * this.cellHeight);
                    }
                    for (int i = row; i < row + rows; i++) {
                        drawTile(backGraphics, col, i, col, row);
                    }
                    for (int i = col + 1; i < col + cols; i++) {
                        drawTile(backGraphics, i, row, col, row);
                    }
                } else if (this.prevCol < col && this.prevRow > row) {
                    for (int r = this.rowsVisible - 1; r >= 0; r--) {
                        cursorGraphics.fillRect(0, 0, this.stripImage.getWidth(), this.stripImage.getHeight());
                        drawImageIfPresent(cursorGraphics, this.backBuffer, -this.cellWidth, -r * this.cellHeight);
                        drawImageIfPresent(backGraphics, this.stripImage, 0, (r + 1) * this.cellHeight);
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
                        cursorGraphics.fillRect(0, 0, this.stripImage.getWidth(), this.stripImage.getHeight());
                        drawImageIfPresent(cursorGraphics, this.backBuffer, 0, -r * this.cellHeight);
                        drawImageIfPresent(backGraphics, this.stripImage, this.cellWidth, r * this.cellHeight);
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
                        cursorGraphics.fillRect(0, 0, this.stripImage.getWidth(), this.stripImage.getHeight());
                        drawImageIfPresent(cursorGraphics, this.backBuffer, 0, -r * this.cellHeight);
                        drawImageIfPresent(backGraphics, this.stripImage, 0, (r + 1) * this.cellHeight);
                    }
                    for (int i = col; i < col + cols; i++) {
                        drawTile(backGraphics, i, row, col, row);
                    }
                    this.prevRow = row;
                }
            }
        }
    }

	public void drawTile(Graphics g, int col, int mapRow, int leftCol, int topRow) {
		// Tiles outside the map are skipped. Tile values are 1-based indexes into tileImages, with
		// 0 meaning empty. (x, y) is the tile drawn at the screen origin.
		if ((col < mapWidth) && (mapRow < mapHeight) && (col >= 0) && (mapRow >= 0)) {
			g.setColor(fillColor);
			g.fillRect((col - leftCol) * cellWidth, (mapRow - topRow) * cellHeight, cellWidth, cellHeight);
			if (tileValue(col, mapRow, 0) != 0)
				drawImageIfPresent(g, tileImages[tileValue(col, mapRow, 0) - 1], (col - leftCol) * cellWidth, (mapRow - topRow) * cellHeight);
			if (tileValue(col, mapRow, 1) > 0)
				drawImageIfPresent(g, tileImages[tileValue(col, mapRow, 1) - 1], (col - leftCol) * cellWidth, (mapRow - topRow) * cellHeight);
		}
	}

	public void drawFrame(Graphics g) {
		// Keeps only the part of the scroll offset that falls inside one cell. For example,
		// mapOffsetX = -37 with cellWidth 16 gives -37 + 32 = -5. Integer division truncates toward
		// zero, so this holds for offsets of zero or less. cellWidth and cellHeight must be
		// nonzero.
		int subCellX = mapOffsetX + Math.abs(mapOffsetX / cellWidth * cellWidth);
		int subCellY = mapOffsetY + Math.abs(mapOffsetY / cellHeight * cellHeight);
		int shakeOffsetX;
		int shakeOffsetY;
		// screen shake while the counter runs
		if (shaking && shakeTicks < shakeDuration) {
			// nextInt() can be negative, so each offset is -1, 0 or 1. The shake lasts until
			// counter reaches shakeDuration.
			shakeOffsetX = random.nextInt() % 2;
			shakeOffsetY = random.nextInt() % 2;
			shakeTicks++;
		} else {
			shakeOffsetY = 0;
			shakeOffsetX = 0;
		}
		drawImageIfPresent(g, backBuffer, subCellX + shakeOffsetX, subCellY + shakeOffsetY);
	}

	public void paint(Graphics g) {
		g.setFont(defaultFont);
		switch (screenState) {
		case STATE_MAP:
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
			if (weatherKind > 0 && frameCount % 8 == 0) {
				int startX = 0;
				int startY = 0;
				if (weatherKind == 1) {
					GameObject particles = new GameObject(weatherFrames, weatherDensity, 0);
					for (int i = 0; i < weatherDensity; i++) {
						int posx = Math.abs(random.nextInt() % bufferWidth);
						int spawnZone = Math.abs(random.nextInt() % 4);
						if (spawnZone == 0) {
							posx = ((-1) * Math.abs(random.nextInt() % 64));
						} else if (spawnZone == 3) {
							posx = Math.abs(random.nextInt() % 64) + bufferWidth;
						}
						// In this style the third argument is -59..-1 and the fourth is -3..-1.
						particles.setParticle(i,
								posx, random.nextInt() % 30 - 30, (-(Math.abs(random.nextInt() % 3) + 1)), 8, screenHeight / 2);
					}
					effectObjects.add(particles);
				} else if (weatherKind == 2) {
					GameObject particles = new GameObject(weatherFrames, weatherDensity, 0);
					for (int i = 0; i < weatherDensity; i++) {
						int posx = Math.abs(random.nextInt() % bufferWidth);
						int spawnZone = Math.abs(random.nextInt() % 4);
						if (spawnZone == 0) {
							posx = ((-1) * Math.abs(random.nextInt() % 64));
						} else if (spawnZone == 3) {
							posx = Math.abs(random.nextInt() % 64) + bufferWidth;
						}
						// In this style the third argument is -29..0, the fourth is -2..2, and the
						// fifth alternates 4 and 3.
						particles.setParticle(i, posx, (-1) * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - i % 2, screenHeight / 2);
					}
					effectObjects.add(particles);
				}
			}
			// States 22 and 23 draw the map only when entered from state 16.
			if ((screenState != 23 && screenState != 22) || lastState == 16) {
				// Any exception here silently ends the scene drawing for this frame. The menus and
				// labels after the catch still draw.
				try {
					if (cellWidth != 0 && cellHeight != 0 && screenState != 9) {
						g.setColor(0);
						g.fillRect(0, 0, bufferWidth, screenHeight);
						paintScene();
						drawFrame(g);
						int darkness = 0;
						if (fadeTarget != 0) {
							// fadeLevel is the alpha byte of a near-black wash. It grows by 2
							// every other frame until it reaches fadeTarget, so fadeTarget should stay at
							// or below 255 to keep it within one byte.
							fillAlphaRect(g, (fadeLevel << 24) | 0x60606, 0, 0, bufferWidth, screenHeight, false);
							if (frameCount % 2 == 0 && fadeLevel < fadeTarget)
								fadeLevel += 2;
							// darkness also sets the badge position. darkness/2 - width - 20 keeps
							// the badge off screen at 0 and slides it to 40 - width at the cap of
							// 120.
							darkness = fadeLevel;
							if (darkness > 120)
								darkness = 120;
						}
						if (sparklesOn) {
							// The test uses the value before the increment, so the timer runs
							// 1..31 then 0, a 32-frame cycle. The effect spawns once per cycle,
							// within about 29 pixels of the centre.
							if (effectTimer++ > 30)
								effectTimer = 0;
							if (effectTimer == 10)
								spawnEffect(random.nextInt() % 30 + bufferWidth / 2, random.nextInt() % 30 + screenHeight / 2 - 20, 50, 40, 0, 0, false);
						}
						if (ringPuzzleOn) {
							// Arcs are drawn from the last to the first so index 0 ends on top.
							// The optional black head arc covers them all.
							for (int arcIndex = arcX.length - 1; arcIndex >= 0; arcIndex--) {
								g.setColor(arcColor[arcIndex]);
								g.fillArc(arcX[arcIndex] + mapOffsetX, arcY[arcIndex] + mapOffsetY, arcW[arcIndex], arcH[arcIndex], 0, 180);
							}
							if (ringSolved) {
								g.setColor(0);
								g.fillArc(ringX + mapOffsetX, ringY + mapOffsetY, baseArcW, baseArcH, 0, 180);
							}
						}
						if (pathPuzzleOn) {
							// highlight the route tile the player stands on
							for (int routeIndex = 0; routeIndex < routeTileX.length; routeIndex++) {
								// The player's tile is taken at the sprite's horizontal centre and
								// bottom edge. Only the first matching route tile gets the
								// four-colour flashing ring, which extends 5 pixels past the cell.
								if ((player.mapX + player.width / 2) / cellWidth != routeTileX[routeIndex]
										|| (player.mapY + player.height) / cellHeight != routeTileY[routeIndex])
									continue;
								int flashPhase = frameCount % 4;
								int ringColor = 0;
								switch (flashPhase) {
								case 0:
									ringColor = 15856652;
									break;

								case 1:
									ringColor = 15060001;
									break;

								case 2:
									ringColor = 15046945;
									break;

								case 3:
									ringColor = 3540740;
									break;

								default:
									break;
								}
								g.setColor(ringColor);
								g.fillArc(routeTileX[routeIndex] * cellWidth - 5 + mapOffsetX, routeTileY[routeIndex] * cellHeight - 5 + mapOffsetY,
										cellWidth + 10, cellHeight + 10, 0, 360);
								break;
							}
						}
						if (ballImage != null) {
							// The loop joins consecutive route points and stops one short, so the
							// last point's image is drawn after it. routeTileX must not be empty.
							for (int routePoint = 0; routePoint < routeTileX.length - 1; routePoint++) {
								g.setColor(textColor);
								g.drawLine(routeTileX[routePoint] * cellWidth + mapOffsetX + cellWidth / 2, routeTileY[routePoint] * cellHeight
										+ mapOffsetY + cellHeight / 2, routeTileX[routePoint + 1] * cellWidth + mapOffsetX + cellWidth / 2,
										routeTileY[routePoint + 1] * cellHeight + mapOffsetY + cellHeight / 2);
								drawImageIfPresent(g, ballImage, routeTileX[routePoint] * cellWidth + mapOffsetX, routeTileY[routePoint] * cellHeight
										+ mapOffsetY);
							}
							drawImageIfPresent(g, ballImage, routeTileX[routeTileX.length - 1] * cellWidth + mapOffsetX, routeTileY[routeTileX.length - 1] * cellHeight + mapOffsetY);
						}
						if (fireFrames != null) {
							// One more fire appears every eight frames, capped at fireX.length.
							// fireFrames needs at least two frames.
							if (frameCount % 8 == 0)
								fireCount++;
							if (fireCount > fireX.length)
								fireCount = fireX.length;
							for (int fireIndex = 0; fireIndex < fireCount; fireIndex++)
								drawImageIfPresent(g, fireFrames[frameCount % 2], fireX[fireIndex] * cellWidth + mapOffsetX, fireY[fireIndex]
										* cellHeight + mapOffsetY);

						}
						if (pathPuzzleOn) {
							// Items not yet flagged sit at their start step. Flagged items are
							// drawn at their end step.
							for (int pathItem = 0; pathItem < pathOrder.length; pathItem++) {
								if (itemLoose[pathItem])
									continue;
								drawImageIfPresent(g, puzzleItemImages[pathItem], pathTileX[catchSteps[pathItem]] * cellWidth + mapOffsetX, pathTileY[catchSteps[pathItem]]
										* cellHeight + mapOffsetY);
							}

							// On the last path step the newest itemsOnRoute entries of pathOrder
							// are drawn (indexes itemsLeft-itemsOnRoute to itemsLeft-1). Otherwise the
							// first itemsOnRoute entries are drawn.
							if (leadStep == pathTileX.length - 1 && itemsOnRoute < itemsLeft) {
								for (int orderPos = itemsLeft - itemsOnRoute; orderPos < itemsLeft; orderPos++)
									if (itemLoose[pathOrder[orderPos]])
										drawImageIfPresent(g, puzzleItemImages[pathOrder[orderPos]], pathTileX[itemSteps[pathOrder[orderPos]]] * cellWidth
												+ mapOffsetX, pathTileY[itemSteps[pathOrder[orderPos]]] * cellHeight + mapOffsetY);

							} else {
								for (int orderPos = 0; orderPos < itemsOnRoute; orderPos++)
									if (itemLoose[pathOrder[orderPos]])
										drawImageIfPresent(g, puzzleItemImages[pathOrder[orderPos]], pathTileX[itemSteps[pathOrder[orderPos]]] * cellWidth
												+ mapOffsetX, pathTileY[itemSteps[pathOrder[orderPos]]] * cellHeight + mapOffsetY);

							}
						}
						if (switchFrames != null) {
							// stepping on or off the switch tile at (16, 17) toggles it
							if (!onSwitchTile && (player.mapX + player.width / 2) / cellWidth == 16
									&& (player.mapY + player.height + 10) / cellHeight == 17) {
								onSwitchTile = true;
								switchToggles++;
								switchChanged = true;
							}
							if (onSwitchTile
									&& ((player.mapX + player.width / 2) / cellWidth != 16 || (player.mapY + player.height + 10) / cellHeight != 17)) {
								onSwitchTile = false;
								switchToggles++;
								switchChanged = true;
							}
							// Dialogs open when switchToggles % 6 is 1 or 3, i.e. the first and
							// second step onto the tile in each run of six changes. Only the third
							// step (switchToggles exactly 5) loads the ball and fire images.
							// switchChanged makes each change act once.
							if ((switchToggles % 6 == 1 || switchToggles % 6 == 3) && switchChanged) {
								switchChanged = false;
								lastState = screenState;
								// A large dialogDuration keeps the prompt image hidden in state 14,
								// which draws it only when dialogDuration is 0 or less.
								dialogDuration = 4500;
								String switchLines[] = this.switchHintTexts;
								int promptWidth = bufferWidth - 50;
								if (switchToggles % 6 == 3) {
									switchLines = switchPromptTexts;
									promptWidth = bufferWidth - 80;
								}
								dialog = new Menu(null, switchLines, 2,
										(screenHeight - switchLines.length * 17) / 2, switchLines.length, 1, promptWidth);
								if (switchToggles % 6 == 3)
									dialog.icons = puzzleItemImages;
								dialog.selectedIndex = -1;
								dialog.cursorVisible = false;
								screenState = 14;
							}
							if (switchToggles == 5 && switchChanged) {
								switchChanged = false;
								ballImage = battleResources.loadImage("/ball.i");
								fireFrames = splitImageFrames(battleResources.loadImage("/fire.i"), 10, 17, -1);
								scriptLines.clear();
								scriptLines.add("m");
								scriptLineIndex = 0;
								setScriptStatus(3);
							}
							// Frame 0 shows while the player stands on the switch (odd
							// switchToggles) and frame 1 otherwise, so switchFrames needs two images.
							drawImageIfPresent(g, switchFrames[(switchToggles + 1) % 2], 16 * cellWidth + mapOffsetX,
									17 * cellHeight
											+ mapOffsetY);
						}
						// sort entities by their bottom edge so lower ones are drawn on top
						int[] depthKeys = new int[entities.size()];
						int[] order = new int[entities.size()];
						for (int entityIndex = 0; entityIndex < depthKeys.length; entityIndex++) {
							depthKeys[entityIndex] = ((Actor) entities.get(entityIndex)).mapY + ((Actor) entities.get(entityIndex)).height;
							order[entityIndex] = entityIndex;
						}

						for (int sortPos = 0; sortPos < entities.size() - 1; sortPos++) {
							int minKey = depthKeys[sortPos];
							int minEntity = order[sortPos];
							int minPos = sortPos;
							for (int scanPos = sortPos + 1; scanPos < entities.size(); scanPos++)
								if (depthKeys[scanPos] < minKey) {
									minKey = depthKeys[scanPos];
									minEntity = order[scanPos];
									minPos = scanPos;
								}

							depthKeys[minPos] = depthKeys[sortPos];
							depthKeys[sortPos] = minKey;
							order[minPos] = order[sortPos];
							order[sortPos] = minEntity;
						}

						for (int drawPos = 0; drawPos < order.length; drawPos++) {
							Actor actor = (Actor) entities.get(order[drawPos]);
							if (!actor.active)
								continue;
							if (isOnScreen(actor)) {
								actor.paint(g, mapOffsetX, mapOffsetY);
								// Only on-screen actors of kind 0, 1 or 2 advance their animation.
								if (actor.typeId == 0 || actor.typeId == 1 || actor.typeId == 2)
									actor.animTick++;
							}
						}

						if (floatingCount > 0) {
							// This alternates floaterFrame between 0 and 1 each frame.
							if (floaterFrame++ >= 1)
								floaterFrame = 0;
							for (int effectIndex = 0; effectIndex < floatingCount; effectIndex++)
								drawFloatingImage(g, effectIndex);
						}
						if (rainOn) {
							if (rainPool != null)
								rainPool.paintRain(g, rainLevel);
							if (rainLevel == 2 && splashPool != null) {
								splashPool.setOrigin(0, 0);
								if (splashImage != null)
									splashPool.paintSplashes(g, splashImage);
							}
						}
						if (showBadge)
							drawImageIfPresent(g, badgeImage, darkness / 2 - badgeImage.getWidth() - 20, 20);
						if (ringPuzzleOn && selectedRing >= 0 && selectedRing < 7 && frameCount % 2 == 0 && !ringSolved) {
							g.setColor(textColor);
							g.drawArc(arcX[selectedRing] + mapOffsetX, arcY[selectedRing] + mapOffsetY,
									arcW[selectedRing],
									arcH[selectedRing], 0, 180);
							if (selectedRing == 0)
								g.drawArc(ringX + mapOffsetX, ringY + mapOffsetY, baseArcW, baseArcH, 0, 180);
							else
								g.drawArc(arcX[selectedRing - 1] + mapOffsetX, arcY[selectedRing - 1] + mapOffsetY,
										arcW[selectedRing - 1],
										arcH[selectedRing - 1], 0, 180);
						}
						// explosionFrame holds each slot's current explosionFrames index. The frame is
						// drawn first, then advanced.
						for (int slotIndex = 0; slotIndex < MAX_EXPLOSIONS; slotIndex++)
							if (explosionActive[slotIndex]) {
								drawImageIfPresent(g, explosionFrames[explosionFrame[slotIndex]], explosionX[slotIndex] + mapOffsetX,
										explosionY[slotIndex] + mapOffsetY);
								explosionFrame[slotIndex]++;
								// On the first frame, a player box lying fully inside a wider area
								// is pushed back. That area runs from the frame size plus 5 before
								// explosionX/explosionY to twice the frame size plus 10 past it. With
								// 16-pixel frames at explosionX 100, the x range is 79 to 142. The
								// facing direction is saved and restored around the push and the
								// three cursor moves.
								if (explosionFrame[slotIndex] == 1) {
									int pushLeft = explosionX[slotIndex] - explosionFrames[0].getWidth() - 5;
									int pushTop = explosionY[slotIndex] - explosionFrames[0].getHeight() - 5;
									int pushRight = explosionX[slotIndex] + explosionFrames[0].getWidth() * 2 + 10;
									int pushBottom = explosionY[slotIndex] + explosionFrames[0].getHeight() * 2 + 10;
									if (player.mapX > pushLeft && player.mapY > pushTop && player.mapX + player.width < pushRight && player.mapY + player.height < pushBottom) {
										byte savedDirection = player.direction;
										player.pushBack(savedDirection);
										walkPlayer(player.direction);
										walkPlayer(player.direction);
										walkPlayer(player.direction);
										player.setDirection(savedDirection);
									}
								} else if (explosionFrame[slotIndex] >= explosionFrames.length) {
									explosionActive[slotIndex] = false;
									int slotCenterX = explosionX[slotIndex] + explosionFrames[0].getWidth() / 2;
									int slotCenterY = explosionY[slotIndex] + explosionFrames[0].getHeight() / 2;
									if (slotCenterX >= bombLeft && slotCenterX <= bombLeft + bombAreaWidth && slotCenterY >= bombTop && slotCenterY <= bombTop + bombAreaHeight)
										runScriptFile(goalScript);
								}
							}

						if (spotlightOn) {
							// darken everything except a 64x64 window around the player
							int spotLeft = player.screenX + player.width / 2 - 32;
							int spotTop = player.screenY + player.height / 2 - 32;
							g.setColor(0);
							g.fillRect(0, 0, bufferWidth, spotTop);
							g.fillRect(0, spotTop + 64, bufferWidth, screenHeight);
							g.fillRect(0, spotTop, spotLeft, 64);
							g.fillRect(spotLeft + 64, spotTop, bufferWidth, screenHeight);
							drawImageIfPresent(g, spotlightImage, spotLeft, spotTop);
							drawSpriteAt(g, spotlightImage, spotLeft + (64 - spotlightImage.getWidth()), spotTop, Sprite.TRANS_MIRROR);
							drawSpriteAt(g, spotlightImage, spotLeft + (64 - spotlightImage.getWidth()), spotTop
									+ (64 - spotlightImage.getHeight()), Sprite.TRANS_ROT180);
							drawSpriteAt(g, spotlightImage, spotLeft, spotTop + (64 - spotlightImage.getHeight()), Sprite.TRANS_MIRROR_ROT180);
						}
					}
					for (int groupIndex = 0; groupIndex < effectObjects.size(); groupIndex++)
						((GameObject) effectObjects.get(groupIndex)).paint(g);
				} catch (Exception exception) {
				}
				if (categoryMenu != null && screenState == 16) {
					fillAlphaRect(g, packedColor, 0, categoryMenu.posY - 5, bufferWidth, 40, false);
					g.setColor(highlightColor);
					g.drawLine(0, categoryMenu.posY - 5, bufferWidth, categoryMenu.posY - 5);
					g.drawLine(0, categoryMenu.posY + 35, bufferWidth, categoryMenu.posY + 35);
					categoryMenu.paint(g);
					drawImageIfPresent(g, barImage, categoryMenu.posX - 5, categoryMenu.posY + 11);
					drawSpriteAt(g, barImage, categoryMenu.posX + categoryMenu.getWidth() - 1, categoryMenu.posY
							+ 11, Sprite.TRANS_MIRROR);
				}
				if (itemGridMenu != null) {
					// For the first two frames only a 20x20 panel is drawn. The break then leaves
					// the whole switch, skipping the radar and the labels below.
					if (panelPaints <= 1) {
						drawBox(g, (bufferWidth - 20) / 2, (screenHeight - 20) / 2, 20, 20, true);
						panelPaints++;
						break;
					}
					drawDetailPanel(g);
				}
				if (radarOn) {
					// radar in the top right corner
					int radarSize = 30;
					radarCenterX = bufferWidth - 10 - radarSize / 2;
					radarCenterY = 10 + radarSize / 2;
					int radarLeft = bufferWidth - 10 - radarSize;
					int radarTop = 10;
					g.setColor(COLOR_GREEN);
					g.fillArc(radarLeft - 2, radarTop - 2, radarSize + 4, radarSize + 4, 0, 360);
					int radarTargetX = radarLeft + radarTileX;
					int radarTargetY = radarTop + radarTileY;
					int markX = radarTargetX + (radarCenterX - radarLeft - player.mapX / cellWidth);
					int markY = radarTargetY + (radarCenterY - radarTop - player.mapY / cellHeight);
					// Clip to the inner square so the line and mark stay inside the circle, then
					// restore the full-screen clip.
					g.setClip(radarLeft + 2, radarTop + 2, radarSize - 4, radarSize - 4);
					g.setColor(highlightColor);
					g.drawLine(markX, markY, radarCenterX, radarCenterY);
					g.drawArc(markX, markY, 1, 1, 0, 360);
					g.drawArc(markX - 1, markY - 1, 2, 2, 0, 360);
					g.setClip(0, 0, bufferWidth, screenHeight);
					// Anchor 20 is Graphics.TOP | LEFT.
					g.drawImage(radarImage, radarCenterX - radarImage.getWidth() / 2, radarCenterY - radarImage.getHeight() / 2, TOP_LEFT_ANCHOR);
				}
				if (areaName != null)
					drawOutlinedString(g, areaName, 2, 2, 0, COLOR_YELLOW);
				drawOutlinedString(g, "#键购买物品装备", 2, screenHeight - defaultFont.getHeight() - 3, 0, COLOR_YELLOW);
			}
			break;

		case 39:
			System.out.println("sms-------------good---------------sms");
			paintScene();
			drawFrame(g);
			if(shopPanel != null) {
				shopPanel.paint(g);
			}
			break;

		case 88:
			paintScene();
			drawFrame(g);
			if(rankReviveMenu != null)
				rankReviveMenu.paint(g);
			break;

		case 89:
			drawBox(g, 25, 28, 128, 138, true);
			g.setFont(smallFont);
			for (int i = 0; i < promptLines.length; i++)
				drawOutlinedString(g, promptLines[i],
						(bufferWidth - smallFont.stringWidth(promptLines[i])) / 2, 40 + i * 15, COLOR_YELLOW, 0);
			break;

		default:
			break;
		}
		switch (screenState) {
		case 22:
			heroPicker.paint(g);
			break;

		default:
			break;
		}
		switch (screenState) {
		case 9: {
			g.setColor(0);
			g.fillRect(0, 0, bufferWidth, screenHeight);
			// Returning here avoids dividing by loadBarTotal when it is 0, and it also skips the last
			// switch.
			if (loadBarTotal <= 0)
				return;
			g.setColor(16768000);
			int k2 = 6;
			// Progress scriptLineIndex/loadBarTotal scales to 115 pixels of bar and 120 pixels of sprite
			// travel. For example, 3 of 6 gives 57 and 60.
			int barLength = scriptLineIndex * 115 / loadBarTotal;
			if (barLength > 115)
				barLength = 115;
			if (scriptLines != null) {
				g.fillRect(playAreaX + 6, playAreaY + screenHeight / 2, barLength, 12);
			}
			drawBox(g, playAreaX + 4, playAreaY + screenHeight / 2, 120, 13, false);
			int walkFrame = frameIndex % 2;
			int spriteTravel = scriptLineIndex * 120 / loadBarTotal;
			if (spriteTravel > 120)
				spriteTravel = 120;
			if (scriptLines != null && armImages[0][walkFrame] != null)
				drawSpriteAt(g, armImages[0][walkFrame], playAreaX + spriteTravel, playAreaY + screenHeight / 2 - 30, Sprite.TRANS_MIRROR);
			break;
		}

		case 12: {
			int speakerId = findEntityIdByName(speakerName);
			int portraitWidth = 0;
			Actor actor = null;
			if (speakerId >= 0) {
				actor = getEntity(speakerId);
				portraitWidth = actor.width;
			}
			drawBox(g, 2, screenHeight - 56, bufferWidth - 4, 45, true);
			drawBox(g, 2, screenHeight - 80, textWidth(speakerName, defaultFont) + portraitWidth + 14, 25, true);
			if (speakerId >= 0) {
				g.setClip(6, screenHeight - 76, actor.width, 18);
				int portraitFrame = 0 * actor.frameStep;
				if (portraitFrame >= actor.frames.length)
					portraitFrame = actor.frames.length - 1;
				drawImageIfPresent(g, actor.frames[portraitFrame], 6, screenHeight - 76);
				g.setClip(0, 0, bufferWidth, screenHeight);
			}
			drawOutlinedString(g, speakerName, 8 + portraitWidth + 3, screenHeight - 75, textColor, 0);
			int linesShown = 0;
			// At most two speechLines lines are shown, starting at speechLine and 18 pixels apart.
			for (int lineIndex = speechLine; lineIndex < speechLines.length; lineIndex++) {
				drawOutlinedString(g, speechLines[lineIndex], 9, screenHeight - 67 + 17 + (lineIndex - speechLine) * 18, 0, textColor);
				if (++linesShown >= 2)
					break;
			}

			drawImageIfPresent(g, adImage, bufferWidth / 2, screenHeight - 22 + blinkTimer);
			break;
		}

		case 14:
		case 37:
			if (skillListMenu != null) {
				skillListMenu.paint(g);
				if (skillListMenu.openTicks >= 3) {
					int menuX = skillListMenu.posX;
					int menuY = skillListMenu.posY;
					String memberName = ((Actor) partyActors.get(selectedMember)).name;
					drawBox(g, menuX, menuY - 25, defaultFont.stringWidth(memberName) + 4, 24, true);
					drawOutlinedString(g, memberName, menuX + 2, menuY - 22, highlightColor, textColor);
					for (int memberSlot = 0; memberSlot < armImages[1].length; memberSlot++) {
						if (memberSlot == selectedMember)
							drawBox(g, skillListMenu.posX + memberSlot * (armImages[1][memberSlot].getWidth() + 2) + 3,
									skillListMenu.posY + 3, armImages[1][memberSlot].getWidth() + 4,
									armImages[1][memberSlot].getHeight() + 4,
									false);
						drawImageIfPresent(g, armImages[1][memberSlot],
								skillListMenu.posX + memberSlot * (armImages[1][memberSlot].getWidth() + 2) + 5, skillListMenu.posY + 5);
					}

				}
			}
			if (dialog != null) {
				if (dialogOpen) {
					g.setColor(0);
					g.fillRect(0, 0, bufferWidth, screenHeight);
				}
				// This parses as (switchToggles == 0 && dialogLines is not empty) || switchToggles >
				// 0.
				if (switchToggles == 0 && dialogLines.length > 0 || switchToggles > 0) {
					dialog.paint(g);
					if (dialogDuration <= 0 && dialog.openTicks > 2)
						drawImageIfPresent(g, adImage, dialog.posX + dialog.getWidth() - 10, dialog.posY + dialog.getHeight()
								- 18 + frameIndex % 3);
				}
			}
			break;

		case 18:
			if (pauseMenu != null)
				pauseMenu.paint(g);
			break;

		case STATE_BATTLE:
		case 23:
		case STATE_BATTLE_MAGIC:
		case 38:
			// For state 23 this breaks unless lastState is 19, so 23 shows the battle only when
			// entered from 19. States 19, 32 and 38 always draw it.
			if (screenState != STATE_BATTLE && screenState != STATE_BATTLE_MAGIC && screenState != 38
					&& (lastState != STATE_BATTLE || screenState != 23 && screenState != 22)) {
				break;
			}
			fillAlphaRect(g, overlayColor, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), true);
			drawBattle(g);
			if (showingResult && battleResultMenu != null)
				battleResultMenu.paint(g);
			if (battleMenu != null)
				battleMenu.paint(g);
			if (skillListMenu != null)
				skillListMenu.paint(g);
			if (itemGridMenu != null) {
				if (panelPaints <= 1) {
					panelPaints++;
				} else {
					drawDetailPanel(g);
				}
			}
			if (dialog != null) {
				dialog.paint(g);
				// dialogDuration sets how long the dialog stays. dialogElapsed gains frameDelay per
				// paint; once it reaches dialogDuration, the dialog is dropped and the menu of the
				// state it interrupted resumes.
				dialogElapsed += frameDelay;
				if (dialogElapsed >= dialogDuration) {
					dialogElapsed = 0;
					dialog = null;
					System.gc();
					if (lastState == STATE_BATTLE && battleMenu != null)
						battleMenu.restart();
					if (lastState == STATE_BATTLE_MAGIC && skillListMenu != null)
						skillListMenu.restart();
				}
			}
			if (resumeMenu != null)
				resumeMenu.paint(g);
			break;

		case 20: {
			if (panelPaints <= 1) {
				drawBox(g, (bufferWidth - 20) / 2, (screenHeight - 20) / 2, 20, 20, true);
				panelPaints++;
				break;
			}
			int savedPixelCount = playAreaY;
			// playAreaY is moved up 10 only while this panel draws and is restored below. Keep
			// any early break before this line.
			playAreaY -= 10;
			drawBox(g, playAreaX, playAreaY, 128, 128, true);
			for (int memberSlot = 0; memberSlot < armImages[1].length; memberSlot++) {
				if (memberSlot == selectedMember)
					drawBox(g, playAreaX + 7 + memberSlot * 18 - 2, playAreaY + 7 - 2, armImages[1][memberSlot].getWidth() + 4,
							armImages[1][memberSlot].getHeight() + 4, false);
				drawImageIfPresent(g, armImages[1][memberSlot], playAreaX + 7 + memberSlot * 18, playAreaY + 7);
			}

			drawImageIfPresent(g, heroFrames[1], playAreaX + 7, playAreaY + 28);
			drawImageIfPresent(g, heroFrames[2], playAreaX + 7, playAreaY + 40);
			drawOutlinedString(g, ((Actor) partyActors.get(selectedMember)).name, playAreaX + 60, playAreaY + 5,
					highlightColor, textColor);
			drawImageIfPresent(g, heroFrames[3], playAreaX + 60, playAreaY + 23);
			equipMenu.paint(g);
			drawDigits(g, numberImage, gold + "", playAreaX + 23, playAreaY + 28, 6, 0);
			// The static stat arrays hold three entries, so the active entry's kind must be 0, 1
			// or 2.
			byte heroType = ((Actor) partyActors.get(selectedMember)).typeId;
			drawDigits(g, numberImage, levels[heroType] + "", playAreaX + 29, playAreaY + 42, 6, 0);
			drawDigits(g, numberImage, expPoints[heroType] + "", playAreaX + 29, playAreaY + 42 + 12, 6, 0);
			drawDigits(g, numberImage, heroAttack[heroType] + "", playAreaX + 29, playAreaY + 42 + 24, 6, 0);
			drawDigits(g, numberImage, heroDefense[heroType] + "", playAreaX + 29, playAreaY + 42 + 36, 6, 0);
			drawDigits(g, numberImage, heroSpeed[heroType] + "", playAreaX + 29, playAreaY + 42 + 48, 6, 0);
			drawDigits(g, numberImage, heroHp[heroType] + "/" + hpMax[heroType], playAreaX + 29, playAreaY + 42 + 60, 6, 0);
			drawDigits(g, numberImage, heroMp[heroType] + "/" + mpMax[heroType], playAreaX + 29, playAreaY + 42 + 72, 6, 0);
			playAreaY = savedPixelCount;
			if (equipPopup != null)
				equipPopup.paint(g);
			if (popupTicks == 25) {
				if (equipPopup != null) {
					equipPopup = null;
					System.gc();
				}
				popupTimerOn = false;
			}
			break;
		}

		case 75:
			settingsMenu.paint(g);
			if (panelPaints <= 1) {
				panelPaints++;
				break;
			}
			drawColorBars(g, bufferWidth / 2 - 10, screenHeight / 2 - 57);
			break;

		default:
			break;
		}
		switch (screenState) {
		case 10: {
			g.setColor(0);
			g.fillRect(0, 0, bufferWidth, screenHeight);
			if (introBuffer == null)
				break;
			// Text is composed into introBuffer, which must be a mutable image for getGraphics to
			// work.
			Graphics textGraphics = introBuffer.getGraphics();
			if (introStarted) {
				// type the current text out, eight characters per line
				if (introTexts != null && introPage <= introTexts.length && introTexts[introPage - 1] != null
						&& introTypedCounts[introPage - 1] < introTexts[introPage - 1].length()) {
					introRow = introTypedCounts[introPage - 1] / 8;
					introCol = introTypedCounts[introPage - 1] % 8;
					// After four full rows, each new row first holds for seven frames and then
					// scrolls the view down one row.
					if (introRow > 4 && introCol == 0) {
						if (introRowHold < 7) {
							introRowHold++;
							frameIndex = 0;
							g.drawImage(introBuffer, 0, 0, TOP_LEFT_ANCHOR);
							break;
						}
						introRowHold = 0;
						this.introTopRow++;
					}
					textGraphics.setColor(0);
					textGraphics.fillRect(0, 0, bufferWidth, screenHeight);
					if (backgroundImage != null)
						textGraphics.drawImage(backgroundImage, (bufferWidth - backgroundImage.getWidth()) / 2, 20, TOP_LEFT_ANCHOR);
					textGraphics.setColor(highlightColor);
					textGraphics.setFont(defaultFont);
					textGraphics.setClip(0, 90, bufferWidth, screenHeight - 90);
					introRow = introTypedCounts[introPage - 1] / 8;
					introCol = introTypedCounts[introPage - 1] % 8;
					// Rows before introRow are complete because introRow*8 <= value < length. The
					// last substring ends at value + 1, so neither goes past the text.
					if (introRow >= 0 && introCol >= 0) {
						for (int k = introTopRow; k <= introRow - 1; k++)
							drawOutlinedString(textGraphics,
									"" + introTexts[introPage - 1].substring(k * 8, k * 8 + 8), 20,
									90 + (k - introTopRow) * 18, 150, textColor);

						drawOutlinedString(textGraphics,
								"" + introTexts[introPage - 1].substring(introRow * 8, introRow * 8 + introCol + 1), 20,
								90 + (introRow - introTopRow) * 18, 150, textColor);
					}
					frameIndex = 0;
					introTypedCounts[introPage - 1]++;
				}
				if (introBuffer != null) {
					g.drawImage(introBuffer, 0, 0, TOP_LEFT_ANCHOR);
					if (introPage <= introTexts.length && introTypedCounts[introPage - 1] < introTexts[introPage - 1].length() - 1) {
						for (int k = 0; k < 2; k++)
							if (k == 1) {
								int lineStart = 0;
								if (introRow > 0)
									lineStart = introRow * 8;
								drawOutlinedString(textGraphics,
										"" + introTexts[introPage - 1].substring(lineStart, introRow * 8 + introCol + 1), 20,
										90 + (introRow - introTopRow) * 18, 150, textColor);
							}

					}
				}
				if (introTypedCounts[introPage - 1] >= introTexts[introPage - 1].length()) {
					introDoneTicks++;
					// Once the whole text is typed, the wash starts after 20 * introPage more
					// frames.
					if (introDoneTicks >= 20 * introPage) {
						// introWashAlpha is a byte used as the alpha of a white wash. It steps 0, 8,
						// ... 120, wraps to -128 (alpha 0x80), then climbs to -8, which this check
						// pins at -1 (alpha 0xFF). Shifting left by 24 drops the sign-extended
						// bits, so -1 gives 0xFFFFFFFF.
						if (introWashAlpha > -10 && introWashAlpha < 0) {
							introWashAlpha = -1;
						} else {
							introWashAlpha += 8;
						}
						fillAlphaRect(g,
								introWashAlpha << 24 | 0xffffff, 0, 0, bufferWidth, screenHeight, false);
						break;
					}
					frameIndex = 0;
				}
			}
			break;
		}

		case 101: {
			g.drawImage(mainImage, 0, 0, TOP_LEFT_ANCHOR);
			g.drawImage(menuImage, 0, 0, TOP_LEFT_ANCHOR);
			String selectedLabel = menuStart.labels[menuStart.getSelectedIndex()];
			int labelWidth = textWidth(selectedLabel, defaultFont);
			int labelX = (bufferWidth - labelWidth) / 2;
			drawImageIfPresent(g, alertImage, labelX - 10 + frameIndex % 3, 140);
			drawSpriteAt(g, alertImage, labelX + 5 - frameIndex % 3 + labelWidth, 140, Sprite.TRANS_MIRROR);
			// The empty save slot shows a fixed notice in yellow instead of its label.
			if (menuStart.getSelectedIndex() == menuStart.disabledItem) {
				drawOutlinedString(g, "没有存档", labelX, 137, 0, COLOR_YELLOW);
				break;
			}
			drawOutlinedString(g, selectedLabel, labelX, 137, 0, textColor);
			break;
		}

		case 102:
			g.drawImage(mainImage, 0, 0, TOP_LEFT_ANCHOR);
			helpTextMenu.paint(g);
			break;

		default:
			break;
		}

	}

    public void drawBattle(Graphics g)
    {
        g.setFont(PixelCanvas.defaultFont);
        if (this.partySkillActive || this.enemySkillActive)
        {
            switch (this.skillId)
            {
                case 5: {
                    // The flash covers the whole buffer only when frameCount % 3 == 1, so it
                    // blinks on one frame in three.
                    if (this.frameCount % 3 != 1) break;
                    g.setColor(textColor);
                    g.fillRect(0, 0, PixelCanvas.bufferWidth, PixelCanvas.screenHeight);
                    break;
                }
                default:
                    break;
            }
        }
        if (this.damageVisible)
        {
            String damageText = "-" + this.damageAmount;
            Actor[] targetActors = battleEnemies;
            int baseX = Actor.enemyBaseX;
            int baseY = Actor.enemyBaseY;
            if (this.healing)
            {
                damageText = "+" + this.damageAmount;
                targetActors = partyMembers;
                baseX = Actor.partyBaseX;
                baseY = Actor.partyBaseY - cursorFrame.getHeight() - 10;
            } else {
                // The struck enemy is drawn before the number, so the number lands on top. The
                // loop below skips this index when not healing so the enemy is not drawn twice.
                battleEnemies[this.selectedTarget].draw(g, this.slotOffsetX[this.selectedTarget], this.slotOffsetY[this.selectedTarget]);
            }
            if (this.skillHit)
            {
                switch (this.skillId)
                {
                    case 1: case 3: case 6: case 7: case 10: {
                        for (int i = 0; i < targetActors.length; ++i)
                        {
                            if (targetActors[i].usesImage) continue;
                            // The hit reaction is started once, on frame 1 only, and never for a
                            // heal.
                            if (this.battleFrame == 1 && !this.healing)
                            {
                                targetActors[i].setPhase(3);
                            }
                            // The number rises 2 px per frame: at frame 4 it sits 13 px above the
                            // slot's base plus offset.
                            drawOutlinedString(g, damageText, baseX + this.slotOffsetX[i] + 5, baseY + this.slotOffsetY[i] - 5 - this.battleFrame * 2, 0, textColor);
                        }
                        break;
                    }
                    default: {
                        if (this.battleFrame == 1 && !this.healing)
                        {
                            targetActors[this.selectedTarget].setPhase(3);
                        }
                        drawOutlinedString(g, damageText, baseX + this.slotOffsetX[this.selectedTarget] + 5, baseY + this.slotOffsetY[this.selectedTarget] - 5 - this.battleFrame * 2, 0, textColor);
                        break;
                    }
                }
            } else {
                if (this.battleFrame == 1)
                {
                    battleEnemies[this.selectedTarget].setPhase(3);
                }
                drawOutlinedString(g, "-" + this.damageAmount, Actor.enemyBaseX + this.slotOffsetX[this.selectedTarget] + 5, Actor.enemyBaseY + this.slotOffsetY[this.selectedTarget] - 5 - this.battleFrame * 2, 0, textColor);
            }
            for (int i = 0; i < battleEnemies.length; ++i)
            {
                // Enemies at 0 hp or below are not drawn.
                if ((!this.healing && i == this.selectedTarget) || battleEnemies[i].hitPoints <= 0) continue;
                battleEnemies[i].draw(g, this.slotOffsetX[i], this.slotOffsetY[i]);
            }
        } else if (enemyLeaping && this.battleFrame >= 6) {
            for (int i = 0; i < battleEnemies.length; ++i) {
                if (i == this.enemyQueue[0] || battleEnemies[i].hitPoints <= 0) {
                    if (this.battleFrame == 8) {
                        battleEnemies[this.enemyQueue[0]].pose = 1;
                    }
                    // While jumpHoldFrames lasts, the frame is pushed back from 6 to 5, so the jump
                    // lingers there for extra calls. A defeated enemy also takes this branch
                    // instead of being drawn itself.
                    if (this.battleFrame == 6 && this.jumpHoldFrames > 0) {
                        --this.battleFrame;
                        --this.jumpHoldFrames;
                    }
                    int savedFrame = this.battleFrame;
                    // The counter is clamped only for positioning and restored afterwards, so
                    // frames past 7 still reach the checks for 8 and 9.
                    if (this.battleFrame >= 7) {
                        this.battleFrame = 7;
                    }
                    // the attacking enemy jumps along a cubic arc
                    int jumpOffset = (this.battleFrame - 4) * (this.battleFrame - 4) * (this.battleFrame - 4) - 27;
                    // Worked numbers for jumpOffset = (f-4)^3 - 27: frame 5 gives -26, frame 6 gives -19
                    // and frame 7 gives 0. The enemy ends level with its slot, and the same value
                    // goes into yOffset and into the drawn y.
                    battleEnemies[this.enemyQueue[0]].yOffset = jumpOffset;
                    // The step is 26 px across and 13 px down per frame past 5, plus a third of
                    // attackDx or attackDy. Multiplication comes before the division, so at frame 7
                    // with attackDx 9 the x is baseScreenX + 52 + 6.
                    battleEnemies[this.enemyQueue[0]].draw(g,
                            this.baseScreenX + (this.battleFrame - 5) * 26 + (this.battleFrame - 5) * this.attackDx / 3,
                            this.baseScreenY + (this.battleFrame - 5) * 13 + (this.battleFrame - 5) * this.attackDy / 3 + jumpOffset);
                    this.battleFrame = savedFrame;
                    if (this.battleFrame != 9) continue;
                    // At frame 9 the attacker's pose is reset and jumpHoldFrames is refilled to 2,
                    // ready for the next jump.
                    battleEnemies[this.enemyQueue[0]].pose = 0;
                    this.jumpHoldFrames = 2;
                    continue;
                }
                battleEnemies[i].draw(g, this.slotOffsetX[i], this.slotOffsetY[i]);
            }
        } else {
            for (int i = 0; i < battleEnemies.length; ++i) {
                if (battleEnemies[i].hitPoints <= 0) continue;
                battleEnemies[i].draw(g, this.slotOffsetX[i], this.slotOffsetY[i]);
            }
        }
        if (this.heroLeaping) {
            for (int i = 0; i < partyMembers.length; ++i) {
                if (i == this.partyQueue[0]) {
                    // This works the same way as the enemy jump. Frame 4 is held while jumpHoldFrames
                    // lasts, and the position is clamped at frame 5.
                    if (this.battleFrame == 4 && this.jumpHoldFrames > 0) {
                        --this.battleFrame;
                        --this.jumpHoldFrames;
                    }
                    int savedFrame = this.battleFrame;
                    if (this.battleFrame >= 5) {
                        this.battleFrame = 5;
                    }
                    // The fifth power gives a symmetric hop: frame 1 gives 0, frame 3 gives -32
                    // (the peak) and frame 5 gives 0 again.
                    int hopOffset = Math.abs((this.battleFrame - 3) * (this.battleFrame - 3) * (this.battleFrame - 3) * (this.battleFrame - 3) * (this.battleFrame - 3)) - 32;
                    partyMembers[this.partyQueue[0]].yOffset = hopOffset;
                    // The leader moves left 11 px and up 6 px per frame, plus a fifth of attackDx
                    // or attackDy. At frame 5 with attackDx 0 that is baseScreenX - 55.
                    partyMembers[this.partyQueue[0]].draw(g,
                            this.baseScreenX - this.battleFrame * 11 - this.battleFrame * this.attackDx / 5,
                            this.baseScreenY - this.battleFrame * 6 - this.battleFrame * this.attackDy / 5 + hopOffset);
                    this.battleFrame = savedFrame;
                    // jumpHoldFrames is refilled at frame 8 so the next attack can pause again.
                    if (this.battleFrame != 8) continue;
                    this.jumpHoldFrames = 2;
                    continue;
                }
                if (!partyMembers[i].usesImage) {
                    partyMembers[i].draw(g, this.slotOffsetX[i], this.slotOffsetY[i]);
                    continue;
                }
                // Each portrait is loaded once on first draw and cached in the actor. Slot 0 reads
                // "/1.i", slot 1 reads "/2.i".
                if (partyMembers[i].image == null) {
                    partyMembers[i].image = resourceLoader.loadImage("/" + (i + 1) + ".i");
                }
                PixelCanvas.drawImageIfPresent(g, partyMembers[i].image, Actor.partyBaseX + this.slotOffsetX[i], Actor.partyBaseY + this.slotOffsetY[i] + 10);
            }
        } else if (heroDamageVisible) {
            if (this.enemySkillActive) {
                switch (this.skillId) {
                    // Here an area effect hits every party member. Effect 1 is not in this list,
                    // though it is among the area effects when enemies are hit.
                    case 3: case 6: case 7: case 10: {
                        for (int i = 0; i < partyMembers.length; ++i) {
                            if (this.battleFrame == 1) {
                                partyMembers[i].setPhase(3);
                            }
                            drawOutlinedString(g, "-" + this.damageToHero, Actor.partyBaseX + this.slotOffsetX[i],
                                    Actor.partyBaseY + this.slotOffsetY[i] - cursorFrame.getHeight() - 10 - this.battleFrame * 2, 0, textColor);
                        }
                        break;
                    }
                    default: {
                        if (this.battleFrame == 1) {
                            partyMembers[this.attackedMember].setPhase(3);
                        }
                        drawOutlinedString(g, "-" + this.damageToHero, Actor.partyBaseX + this.slotOffsetX[this.attackedMember],
                                Actor.partyBaseY + this.slotOffsetY[this.attackedMember] - cursorFrame.getHeight() - 10 - this.battleFrame * 2, 0, textColor);
                        break;
                    }
                }
            } else {
                if (this.battleFrame == 1) {
                    partyMembers[this.attackedMember].setPhase(3);
                }
                drawOutlinedString(g, "-" + this.damageToHero, Actor.partyBaseX + this.slotOffsetX[this.attackedMember],
                        Actor.partyBaseY + this.slotOffsetY[this.attackedMember] - cursorFrame.getHeight() - 10 - this.battleFrame * 2, 0, textColor);
            }
            for (int i = 0; i < partyMembers.length; ++i) {
                if (!partyMembers[i].usesImage) {
                    partyMembers[i].draw(g, this.slotOffsetX[i], this.slotOffsetY[i]);
                    continue;
                }
                if (partyMembers[i].image == null) {
                    partyMembers[i].image = resourceLoader.loadImage("/" + (i + 1) + ".i");
                }
                PixelCanvas.drawImageIfPresent(g, partyMembers[i].image, Actor.partyBaseX + this.slotOffsetX[i], Actor.partyBaseY + this.slotOffsetY[i] + 10);
            }
        } else {
            for (int i = 0; i < partyMembers.length; ++i) {
                if (!partyMembers[i].usesImage) {
                    partyMembers[i].draw(g, this.slotOffsetX[i], this.slotOffsetY[i]);
                    continue;
                }
                if (partyMembers[i].image == null) {
                    partyMembers[i].image = resourceLoader.loadImage("/" + (i + 1) + ".i");
                }
                PixelCanvas.drawImageIfPresent(g, partyMembers[i].image, Actor.partyBaseX + this.slotOffsetX[i], Actor.partyBaseY + this.slotOffsetY[i] + 10);
            }
        }
        if (this.partySkillActive || this.enemySkillActive) {
            // This is the value handed to finishBattleState once the effect's last frame is passed. It
            // depends only on whether an enemy is attacking.
            int afterEffectState = 58;
            if (this.enemySkillActive) {
                afterEffectState = 59;
            }
            // skillId must be a valid index into spellList.
            drawOutlinedString(g, spellList[this.skillId], 5, 5, fillColor, highlightColor);
            switch (this.skillId) {
                case 0: {
                    if (this.battleFrame == 1) {
                        int particleCount = 30;
                        GameObject gameObject = new GameObject(effectImages, particleCount, 1);
                        for (int i = 0; i < particleCount; ++i) {
                            // Math.abs of the remainder keeps the start inside 0..bufferWidth-1.
                            int sparkX = Math.abs(random.nextInt() % PixelCanvas.bufferWidth);
                            int sparkY = Math.abs(random.nextInt() % PixelCanvas.screenHeight);
                            // The velocity is a tenth of the distance to the target, so about ten
                            // steps bring a particle there. For example, from x 100 to a target at
                            // 40 the step is -6.
                            gameObject.setParticle(i, sparkX, sparkY,
                                    (Actor.partyBaseX + this.slotOffsetX[this.selectedTarget] - sparkX) / 10,
                                    (Actor.partyBaseY + this.slotOffsetY[this.selectedTarget] - sparkY) / 10, 15);
                        }
                        this.effectObjects.add(gameObject);
                    }
                    if (this.battleFrame <= 16) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                case 1: {
                    // The rise cycles 0..3 and restarts every 4 frames, lifting the image 8 px per
                    // step.
                    int risePhase = (this.battleFrame - 1) % 4;
                    for (int i = 0; i < 6; ++i) {
                        int sparkImage = Math.abs(random.nextInt() % 3);
                        int n37 = 0;
                        for (int memberIndex = 0; memberIndex < partyMembers.length; ++memberIndex) {
                            if (partyMembers[memberIndex].usesImage) continue;
                            // The member's width must exceed the effect image width. If they are
                            // equal, the remainder is taken by zero and throws
                            // ArithmeticException.
                            int sparkOffsetX = Math.abs(random.nextInt() % (partyMembers[memberIndex].width - effectImages[sparkImage].getWidth()));
                            PixelCanvas.drawImageIfPresent(g, effectImages[sparkImage], Actor.partyBaseX + this.slotOffsetX[memberIndex] + sparkOffsetX,
                                    Actor.partyBaseY + this.slotOffsetY[memberIndex] + partyMembers[memberIndex].height - effectImages[sparkImage].getHeight() - risePhase * 8);
                        }
                    }
                    if (this.battleFrame <= 20) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                case 2: {
                    int baseX = Actor.enemyBaseX;
                    int target = this.selectedTarget;
                    if (this.enemySkillActive) {
                        baseX = Actor.partyBaseX;
                        target = this.attackedMember;
                    }
                    int particleCount = 4;
                    GameObject gameObject = new GameObject(effectImages[0], particleCount, 1);
                    for (int i = 0; i < particleCount; ++i) {
                        // A new group of 4 particles is queued on every frame, not just once. The
                        // remainder can be negative, so x spreads by up to 29 px either side.
                        gameObject.setParticle(i, baseX + this.slotOffsetX[target] + random.nextInt() % 30, 0, 0, random.nextInt() % 20, 10);
                    }
                    this.effectObjects.add(gameObject);
                    if (this.battleFrame <= 9) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                case 3: {
                    int baseX = Actor.partyBaseX;
                    int baseY = Actor.partyBaseY;
                    int target = this.partyQueue[0];
                    // This sets the horizontal direction of the burst: -1 (left) when the party
                    // casts, 1 when an enemy does.
                    int burstDirection = -1;
                    if (this.enemySkillActive) {
                        baseX = Actor.enemyBaseX;
                        baseY = Actor.enemyBaseY;
                        target = this.enemyQueue[0];
                        burstDirection = 1;
                    }
                    // The image shows 30 px above the target for frames 0-1 and 85 px above it for
                    // frames 2-3. At frame 4 it bursts from that height.
                    if (this.battleFrame < 2) {
                        PixelCanvas.drawImageIfPresent(g, effectImages[0], baseX + this.slotOffsetX[target], baseY + this.slotOffsetY[target] - 30);
                    } else if (this.battleFrame < 4) {
                        PixelCanvas.drawImageIfPresent(g, effectImages[0], baseX + this.slotOffsetX[target], baseY - 55 + this.slotOffsetY[target] - 30);
                    } else if (this.battleFrame == 4) {
                        int particleCount = 15;
                        GameObject gameObject = new GameObject(effectImages[1], particleCount, 1);
                        for (int i = 0; i < particleCount; ++i) {
                            // The burst speed is 10..19 across and 5..14 vertical.
                            gameObject.setParticle(i, baseX + this.slotOffsetX[target], baseY + this.slotOffsetY[target] - 85,
                                    burstDirection * (Math.abs(random.nextInt() % 10) + 10), Math.abs(random.nextInt() % 10) + 5, 10);
                        }
                        this.effectObjects.add(gameObject);
                    }
                    if (this.battleFrame <= 13) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                case 4: {
                    int baseX = Actor.enemyBaseX;
                    int baseY = Actor.enemyBaseY;
                    int target = this.selectedTarget;
                    if (this.enemySkillActive) {
                        baseX = Actor.partyBaseX;
                        baseY = Actor.partyBaseY;
                        target = this.attackedMember;
                    }
                    for (int i = 0; i < 20; ++i) {
                        // The screen must be larger than the image on both axes, or the remainder
                        // is taken by zero or a negative bound.
                        int scatterX = Math.abs(random.nextInt() % (PixelCanvas.bufferWidth - effectImages[0].getWidth()));
                        int scatterY = Math.abs(random.nextInt() % (PixelCanvas.screenHeight - effectImages[0].getHeight()));
                        PixelCanvas.drawImageIfPresent(g, effectImages[0], scatterX, scatterY);
                    }
                    if (this.battleFrame == 7 || this.battleFrame == 8) {
                        // Frames 7 and 8 draw a 2x2 block at offsets (0,0), (16,0), (0,-8) and
                        // (16,-8), using image 1 and then image 2.
                        int[] blockOffsetX = new int[]{0, 16, 0, 16};
                        int[] blockOffsetY = new int[]{0, 0, -8, -8};
                        int blockImage = 1;
                        if (this.battleFrame == 8) {
                            blockImage = 2;
                        }
                        for (int i = 0; i < blockOffsetX.length; ++i) {
                            PixelCanvas.drawImageIfPresent(g, effectImages[blockImage], baseX + this.slotOffsetX[target] + blockOffsetX[i], baseY + this.slotOffsetY[target] + blockOffsetY[i]);
                        }
                    }
                    if (this.battleFrame <= 8) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                case 5: {
                    int baseX = Actor.partyBaseX;
                    int baseY = Actor.partyBaseY;
                    int target = this.partyQueue[0];
                    int flyDirection = 1;
                    if (this.enemySkillActive) {
                        baseX = Actor.enemyBaseX;
                        baseY = Actor.enemyBaseY;
                        target = this.enemyQueue[0];
                        flyDirection = -1;
                    }
                    // every other frame the sprite is drawn with the alternate transform
                    int spriteTransform = this.battleFrame % 2 == 0 ? 0 : Sprite.TRANS_MIRROR;
                    if (this.battleFrame <= 4) {
                        PixelCanvas.drawSpriteAt(g, effectImages[0], baseX + this.slotOffsetX[target], baseY + this.slotOffsetY[target] - 10, spriteTransform);
                    } else {
                        // After frame 4 the sprite flies 16 px across per frame in the flyDirection
                        // direction. At frame 6 with flyDirection = 1 and attackDx 0, x is baseScreenX -
                        // 32.
                        int flyX = this.baseScreenX - flyDirection * (this.battleFrame - 4) * 16 - (this.battleFrame - 4) * this.attackDx / 5;
                        int flyY = this.baseScreenY - 10 - flyDirection * (this.battleFrame - 4) * 6 - (this.battleFrame - 4) * this.attackDy / 5;
                        PixelCanvas.drawSpriteAt(g, effectImages[0], flyX, flyY, spriteTransform);
                    }
                    if (this.battleFrame <= 9) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                case 6: {
                    if (this.partySkillActive) {
                        // The old tail's y becomes the new head's y, so the y values rotate
                        // through the trail while the head moves 6 px left per frame. pathX and
                        // pathY must be the same length.
                        int wrappedY = this.pathY[this.pathY.length - 1];
                        for (int i = this.pathX.length - 1; i > 0; --i) {
                            this.pathX[i] = this.pathX[i - 1];
                            this.pathY[i] = this.pathY[i - 1];
                        }
                        this.pathX[0] = this.pathX[0] - 6;
                        this.pathY[0] = wrappedY;
                        for (int i = 0; i < this.pathX.length; ++i) {
                            int trailImage = 1;
                            int headShiftX = 0;
                            int trailShiftY = 0;
                            if (i == 0) {
                                trailImage = 0;
                                headShiftX = -40;
                            }
                            // Only the head (index 0) uses image 0 and is drawn 40 px further
                            // left.
                            PixelCanvas.drawImageIfPresent(g, effectImages[trailImage], this.baseScreenX + this.pathX[i] + headShiftX, this.baseScreenY + this.pathY[i] + trailShiftY);
                        }
                    }
                    if (this.enemySkillActive) {
                        // This is the mirror of the caster trail: entries shift toward the start,
                        // and the last entry advances 6 px right and takes the old first y.
                        int wrappedY = this.pathY[0];
                        for (int i = 0; i < this.pathX.length - 1; ++i) {
                            this.pathX[i] = this.pathX[i + 1];
                            this.pathY[i] = this.pathY[i + 1];
                        }
                        this.pathX[this.pathX.length - 1] = this.pathX[this.pathX.length - 1] + 6;
                        this.pathY[this.pathX.length - 1] = wrappedY;
                        for (int i = 0; i < this.pathX.length; ++i) {
                            int trailImage = 1;
                            int headShiftX = 0;
                            int trailShiftY = 0;
                            if (i == this.pathX.length - 1) {
                                trailImage = 0;
                                headShiftX = 40;
                            }
                            PixelCanvas.drawImageIfPresent(g, effectImages[trailImage], this.baseScreenX + this.pathX[i] + headShiftX, this.baseScreenY + this.pathY[i] + trailShiftY);
                        }
                    }
                    if (this.battleFrame <= 20) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                case 7: {
                    int baseX = Actor.enemyBaseX;
                    int baseY = Actor.enemyBaseY;
                    if (this.enemySkillActive) {
                        baseX = Actor.partyBaseX;
                        baseY = Actor.partyBaseY;
                    }
                    // This loop runs over battleEnemies' length but draws at party positions when
                    // an enemy attacks. slotOffsetX and slotOffsetY need at least that many entries.
                    for (int i = battleEnemies.length - 1; i >= 0; --i) {
                        int streakImage = 1;
                        int[] streakOffsetX = new int[]{-16, 0, 16, 32};
                        int[] streakOffsetY = new int[]{-8, 0, 8, 16};
                        // Image 0 is shown on frames 1, 4, 7, 10 and so on; image 1 otherwise.
                        if ((this.battleFrame - 1) % 3 == 0) {
                            streakImage = 0;
                        }
                        for (int streakIndex = 0; streakIndex < streakOffsetX.length; ++streakIndex) {
                            PixelCanvas.drawImageIfPresent(g, effectImages[streakImage], baseX + this.slotOffsetX[i] + streakOffsetX[streakIndex], baseY + this.slotOffsetY[i] + streakOffsetY[streakIndex]);
                        }
                    }
                    if (this.battleFrame <= 12) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                case 8: {
                    int sideBaseX = Actor.enemyBaseX;
                    int sideBaseY = Actor.enemyBaseY;
                    int flyDirection = 1;
                    if (this.enemySkillActive) {
                        sideBaseX = Actor.partyBaseX;
                        sideBaseY = Actor.partyBaseY;
                        flyDirection = -1;
                    }
                    int n86 = 0;
                    // There are three phases. A projectile flies through frames 0-5, impacts on
                    // every slot at frames 6-7, and then four images spread outward.
                    if (this.battleFrame <= 5) {
                        int[] volleyOffsetX = new int[]{0, 16, -16};
                        int[] volleyOffsetY = new int[]{0, -8, 8};
                        int volleyImage = this.battleFrame % 2;
                        for (int i = 0; i < volleyOffsetX.length; ++i) {
                            PixelCanvas.drawImageIfPresent(g, effectImages[volleyImage],
                                    this.baseScreenX - flyDirection * this.battleFrame * 16 - flyDirection * (this.battleFrame * this.attackDx) / 5 + volleyOffsetX[i],
                                    this.baseScreenY - 5 - flyDirection * this.battleFrame * 4 - flyDirection * (this.battleFrame * this.attackDy) / 5 + volleyOffsetY[i]);
                        }
                    } else if (this.battleFrame <= 7) {
                        for (int i = battleEnemies.length - 1; i >= 0; --i) {
                            int impactImage = 1;
                            int[] impactOffsetX = new int[]{0, 16};
                            int[] impactOffsetY = new int[]{0, 8};
                            if (this.battleFrame % 2 == 0) {
                                impactImage = 0;
                            }
                            for (int impactIndex = 0; impactIndex < impactOffsetX.length; ++impactIndex) {
                                PixelCanvas.drawImageIfPresent(g, effectImages[impactImage], sideBaseX + this.slotOffsetX[i] + impactOffsetX[impactIndex], sideBaseY + this.slotOffsetY[i] + impactOffsetY[impactIndex]);
                            }
                        }
                    } else {
                        int spreadImage = 1;
                        if (this.battleFrame % 2 == 0) {
                            spreadImage = 0;
                        }
                        // The arrays are rebuilt on every call, so the offsets below never
                        // accumulate. Each image moves 16 px across and 8 px vertically per frame
                        // past 7; at frame 9 the first image is at (64, 32).
                        int[] spreadX = new int[]{32, 32, -32, -32};
                        int[] spreadY = new int[]{16, -16, 16, -16};
                        for (int i = 0; i < spreadX.length; ++i) {
                            if (i / 2 == 0) {
                                spreadX[i] = spreadX[i] + (this.battleFrame - 7) * 16;
                            } else {
                                spreadX[i] = spreadX[i] - (this.battleFrame - 7) * 16;
                            }
                            if (i % 2 == 0) {
                                spreadY[i] = spreadY[i] + (this.battleFrame - 7) * 8;
                            } else {
                                spreadY[i] = spreadY[i] - (this.battleFrame - 7) * 8;
                            }
                            PixelCanvas.drawImageIfPresent(g, effectImages[spreadImage], sideBaseX + spreadX[i], sideBaseY + spreadY[i]);
                        }
                    }
                    if (this.battleFrame <= 16) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                case 9: {
                    int baseX = Actor.enemyBaseX;
                    int baseY = Actor.enemyBaseY;
                    int target = this.selectedTarget;
                    if (this.enemySkillActive) {
                        baseX = Actor.partyBaseX;
                        baseY = Actor.partyBaseY;
                        target = this.attackedMember;
                    }
                    // The image falls 9 px per frame from the top of the screen. Only the target's
                    // offset is added, not baseArcW.
                    PixelCanvas.drawImageIfPresent(g, effectImages[0], baseX + this.slotOffsetX[target], this.battleFrame * 9 + this.slotOffsetY[target]);
                    // Both images are loaded again each time frame 10 is reached, and 40 particles
                    // burst from the target.
                    if (this.battleFrame == 10) {
                        Image[] burstImages = new Image[2];
                        burstImages[0] = resourceLoader.loadImage("/mg01.i");
                        burstImages[1] = resourceLoader.loadImage("/mg02.i");
                        int particleCount = 40;
                        GameObject gameObject = new GameObject(burstImages, particleCount, 1);
                        for (int i = 0; i < particleCount; ++i) {
                            gameObject.setParticle(i, baseX + this.slotOffsetX[target], baseY + this.slotOffsetY[target], random.nextInt() % 10, random.nextInt() % 10, 20);
                        }
                        this.effectObjects.add(gameObject);
                    }
                    if (this.battleFrame <= 10) break;
                    this.finishBattleState(afterEffectState);
                    break;
                }
                default:
                    break;
            }
        }
        // Queued particle groups are drawn last so they sit above all sprites and effect text.
        // Nothing is removed from the queue here.
        for (int i = 0; i < this.effectObjects.size(); ++i) {
            GameObject gameObject = (GameObject)this.effectObjects.get(i);
            gameObject.paint(g);
        }
    }

    /**
     * Searches partyActors when whichList is 0, otherwise entities. Returns the position in that list,
     * or -1 if no actor has that typeId.
     */
    public int indexOfTypeId(int wantedType, int whichList)
    {
        int notFound = -1;
        ObjectList objectList = entities;
        if (whichList == 0)
        {
            objectList = partyActors;
        }
        for (int i = 0; i < objectList.size(); ++i)
        {
            if (wantedType != ((Actor)objectList.get(i)).typeId) continue;
            objectList = null;
            return i;
        }
        objectList = null;
        return notFound;
    }

    /**
     * Returns the first matching actor's slot field, not its list position, and -1 if none
     * matches. name must not be null, since compareTo throws on null.
     */
    public int findEntityIdByName(String name)
    {
        int notFound = -1;
        for (int i = 0; i < entities.size(); ++i)
        {
            if (name.compareTo(((Actor)entities.get(i)).name) != 0) continue;
            return ((Actor)entities.get(i)).id;
        }
        return notFound;
    }

    
    public void walkPlayer(int direction)
    {
        player.move(direction);
        // The tile is looked up at the centre of the hit box. For example, mapX 100, hitOffsetX 4
        // and hitWidth 16 give x 112.
        int tileIndex = tileIndexAt(player.mapX + player.hitOffsetX + player.hitWidth / 2,
                player.mapY + player.hitOffsetY + player.hitHeight / 2);
        int mapTextIndex = indexOfId(tileIndex);
        // The battle data loads only on stepping onto a different tile while in state 5. Because
        // lastTileIndex is updated every call, standing still on the tile does not reload it.
        if (mapTextIndex != -1 && this.lastTileIndex != tileIndex && scriptStatus == 5)
        {
            loadTextFile(battleResources, "/" + eventScripts[mapTextIndex]);
            scriptStatus = 3;
        }
        this.lastTileIndex = tileIndex;
        player.facing = direction;
        int nxtDirection = -1;
        this.gridSel = 0;
        // When the way is blocked, the direction stored in contactId is carried over. On a passable
        // move contactId becomes -1.
        if ((isPassable(player)))
        {
        	panCamera(player.direction);
        } 
        else if (contactId != 0)
        {
            nxtDirection = contactId;
        }
        player.move(player.direction);
        contactId = nxtDirection;
    	
        // shift the trail of past positions and record the current one
        for (int i = this.heroTrail.length - 1; i > 0; --i)
        {
        	this.heroTrail[i][0] = this.heroTrail[i - 1][0];
            this.heroTrail[i][1] = this.heroTrail[i - 1][1];
            this.heroTrail[i][2] = this.heroTrail[i - 1][2];
        }
        this.heroTrail[0][0] = player.mapX;
        this.heroTrail[0][1] = player.mapY;
        this.heroTrail[0][2] = player.direction;
        // stepsSinceBattle counts steps. Encounters are rolled only after encounterStartTurn steps,
        // with encountersOn set and encounterRate positive.
        ++stepsSinceBattle;
        if (encountersOn && stepsSinceBattle > encounterStartTurn && encounterRate > 0)
        {
            // The chance is about 1 in 70 per step, since only a remainder of exactly 0 passes.
            // encounterRate only switches the roll on.
            if (Math.abs(random.nextInt() % 70) == 0)
            {
                initBattle(null);
            }
        }
    }

    /**
     * @description 判断角色向当前方向移动一步后是否可通行，遇到可交互的角色时触发其脚本
     */
    public boolean isPassable(Actor actor) {
        if (actor.id == 0) {
            probedTile = -1;
        }

        tileBlocked = false;
        // nextX/nextY include the target offset and feed the tile and actor probes.
        // topLeftX/topLeftY leave it out and feed only the map bounds test.
        int nextX = actor.mapX + actor.hitOffsetX;
        int nextY = actor.mapY + actor.hitOffsetY;
        int topLeftX = actor.mapX;
        int topLeftY = actor.mapY;
        // Direction codes here: 1 is up (y decreases), 2 right, 3 down, 4 left. Any other value
        // probes the current position.
        switch (actor.direction) {
            case 1:
                nextY -= actor.speed;
                topLeftY -= actor.speed;
                break;
            case 2:
                nextX += actor.speed;
                topLeftX += actor.speed;
                break;
            case 3:
                nextY += actor.speed;
                topLeftY += actor.speed;
                break;
            case 4:
                nextX -= actor.speed;
                topLeftX -= actor.speed;
                break;
            default:
                break;
        }
        // The map is mapWidth*cellWidth by mapHeight*cellHeight pixels, and ">=" rejects touching the
        // far edge. With 20 columns of 16 px (320), an actor 16 wide at x 304 reaches 320 and is
        // refused.
        if (!(topLeftX < 0 || topLeftY < 0
                || topLeftX + actor.width >= mapWidth * cellWidth
                || topLeftY + actor.height >= mapHeight * cellHeight)) {
            boolean havePass = true;
            // Nine probes are made in this order: top middle, bottom middle, left middle, right
            // middle, then the four corners, then the centre. For actor 0, lastTileIndex ends as
            // the first blocking tile, or as the centre tile when every probe passes.
            int index = tileIndexAt(nextX + actor.hitWidth / 2, nextY);
            if (actor.id == 0) {
                probedTile = index;
            }
            if (!isTilePassable(index)) {
                // movie is set only when a tile blocks. A block by another actor or by the map
                // bounds leaves it false.
                tileBlocked = true;
                return false;
            }
            index = tileIndexAt(nextX + actor.hitWidth / 2, nextY + actor.hitHeight);
            if (actor.id == 0) {
                probedTile = index;
            }
            if (!isTilePassable(index)) {
                tileBlocked = true;
                return false;
            }
            index = tileIndexAt(nextX, nextY + actor.hitHeight / 2);
            if (actor.id == 0) {
                probedTile = index;
            }
            if (!isTilePassable(index)) {
                tileBlocked = true;
                return false;
            }
            index = tileIndexAt(nextX + actor.hitWidth, nextY + actor.hitHeight / 2);
            if (actor.id == 0) {
                probedTile = index;
            }
            if (!isTilePassable(index)) {
                tileBlocked = true;
                return false;
            }
            index = tileIndexAt(nextX, nextY);
            if (actor.id == 0) {
                probedTile = index;
            }
            if (!isTilePassable(index)) {
                tileBlocked = true;
                return false;
            }
            index = tileIndexAt(nextX + actor.hitWidth, nextY);
            if (actor.id == 0) {
                probedTile = index;
            }
            if (!isTilePassable(index)) {
                tileBlocked = true;
                return false;
            }
            index = tileIndexAt(nextX + actor.hitWidth, nextY + actor.hitHeight);
            if (actor.id == 0) {
                probedTile = index;
            }
            if (!isTilePassable(index)) {
                tileBlocked = true;
                return false;
            }
            index = tileIndexAt(nextX, nextY + actor.hitHeight);
            if (actor.id == 0) {
                probedTile = index;
            }
            if (!isTilePassable(index)) {
                tileBlocked = true;
                return false;
            }
            index = tileIndexAt(nextX + actor.hitWidth / 2, nextY + actor.hitHeight / 2);
            if (actor.id == 0) {
                probedTile = index;
            }
            if (!isTilePassable(index)) {
                tileBlocked = true;
                return false;
            }

            for (int otherIndex = 0; otherIndex < entities.size(); otherIndex++) {
                Actor otherActor = (Actor) entities.get(otherIndex);
                // Mounted actors are skipped unless they sit at index 0, as are off-screen actors.
                // Each remaining actor is probed at four corners and the centre.
                if (!otherActor.inParty || otherIndex <= 0) {
                    if (!otherActor.equals(actor)) {
                        if (isOnScreen((Actor) entities.get(otherIndex))) {
                            havePass = true;
                            if (otherActor.contains(nextX, nextY)) {
                                havePass = false;
                            } else if (otherActor.contains(nextX + actor.hitWidth, nextY)) {
                                havePass = false;
                            } else if (otherActor.contains(nextX, nextY + actor.hitHeight)) {
                                havePass = false;
                            } else if (otherActor.contains(nextX + actor.hitWidth, nextY + actor.hitHeight)) {
                                havePass = false;
                            } else if (otherActor.contains(nextX + actor.hitWidth / 2, nextY + actor.hitHeight / 2)) {
                                havePass = false;
                            }

                            if (!havePass) {
                                // A living, moving non-main actor that walks into the index-0
                                // actor while scriptStatus is 5 and no fight menu is open runs its
                                // own func script. The script is skipped, but the mode still
                                // changes, when the main actor has no hit points.
                                if (!actor.equals(player) && otherIndex == 0
                                        && actor.moving && actor.hitPoints > 0
                                        && scriptStatus == 5 && battleMenu == null) {
                                    contactId = actor.id;
                                    if (player.hitPoints > 0) {
                                        loadTextFile(battleResources, actor.scriptPath);
                                    }
                                    setScriptStatus(3);
                                }

                                // The main actor bumping into a searchable actor makes that actor
                                // face and runs its func script under the same conditions.
                                if (actor.equals(player)) {
                                    contactId = otherActor.id;
                                    if (getEntity(contactId) != null && scriptStatus == 5
                                            && battleMenu == null
                                            && getEntity(contactId).turnable) {
                                        getEntity(contactId).turnBack(player.direction);
                                        if (player.hitPoints > 0) {
                                            loadTextFile(battleResources, getEntity(contactId).scriptPath);
                                        }
                                        setScriptStatus(3);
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
        // contactId is cleared only when actor 0 fails the bounds test.
        if (actor.id == 0) {
            contactId = -1;
        }
        return false;
    }

    public void refreshSoundLabel() {
        String onOffLabel = onOffItems[0];
        // A zero setting shows the second label (关), anything else the first (开).
        if (flagSettings[0] == 0) {
            onOffLabel = onOffItems[1];
        }
        optionLabels[4] = "音效：";
        settingsMenu.lines[4] = optionLabels[4] + onOffLabel;
    }

    public void moveRandomly(Actor actor, int chanceDivisor) {
        int dir = 0;
        // nextInt may be negative, yet "% i == 0" still has about a 1-in-i chance. i must not be
        // 0. dir is 1 to 4, and 0 keeps the direction.
        if (random.nextInt() % chanceDivisor == 0) {
            dir = Math.abs(random.nextInt() % 4) + 1;
        }

        switch (dir) {
            case 1:
                actor.setDirection(1);
                break;
            case 2:
                actor.setDirection(2);
                break;
            case 3:
                actor.setDirection(3);
                break;
            case 4:
                actor.setDirection(4);
                break;
        }
    }

    public void stepEntity(Actor actor, byte dirMode) {
        if (!actor.turnable || !actor.active) {
            return;
        }
        // These codes run opposite to isPassable: 1 moves down, 2 left, 3 up, 4 right. stepCount
        // still increments for an unknown code.
        switch (dirMode) {
            case 1:
                actor.mapY += actor.speed;
                break;
            case 2:
                actor.mapX -= actor.speed;
                break;
            case 3:
                actor.mapY -= actor.speed;
                break;
            case 4:
                actor.mapX += actor.speed;
        }

        actor.stepCount++;
    }

    /**
     * Tile data in mapBytes starts after 4 header bytes and uses 2 bytes per tile. A zero first byte
     * or a negative byte among the layer bytes blocks the tile. Any exception, including an index
     * out of range or mapBytes being null after switchScene, makes the tile count as passable.
     */
    public boolean isTilePassable(int tileIndex) {
        try {
            if (mapBytes[tileIndex * 2 + 4] == 0) {
                return false;
            }

            for (int layerIndex = 0; layerIndex < bytesPerTile; ++layerIndex) {
                if (mapBytes[tileIndex * 2 + layerIndex + 4] < 0) {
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
    public int tileIndexAt(int x, int y) {
        // Row-major tile index with no bounds check. With mapWidth 20 and 16x16 bricks, (40, 50)
        // gives row 3, column 2, index 62. Integer division truncates toward zero, so x from -15
        // to -1 still maps to column 0.
        return mapWidth * (y / cellHeight) + x / cellWidth;
    }

    public boolean isOnScreen(Actor actor) {
        // The background offsets are zero or negative while scrolled, so their absolute values
        // give the view's left/top in map pixels. Strict comparisons treat an actor touching the
        // view edge as off screen.
        return actor.mapX + actor.width > Math.abs(mapOffsetX) && actor.mapY + actor.height > Math.abs(mapOffsetY) && actor.mapX < Math.abs(mapOffsetX) + PixelCanvas.bufferWidth && actor.mapY < Math.abs(mapOffsetY) + PixelCanvas.screenHeight;
    }

    public boolean isHeroToward(int dir) {
        // Uses the on-screen position (screenX/screenY), not the map position. It returns true
        // when the hero's centre is at or beyond the screen centre in that direction, and also for
        // an unknown direction.
        int heroMidX = player.screenX + player.width / 2;
        int heroMidY = player.screenY + player.height / 2;
        int screenMidX = PixelCanvas.bufferWidth / 2;
        int screenMidY = PixelCanvas.screenHeight / 2;
        if (dir == 2) {
            if (heroMidX < screenMidX) {
                return false;
            }

            return true;
        }

        if (dir == 4) {
            if (heroMidX > screenMidX) {
                return false;
            }

            return true;
        }

        if (dir == 3) {
            if (heroMidY < screenMidY) {
                return false;
            }

            return true;
        }

        if (dir == 1) {
            if (heroMidY > screenMidY) {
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

            return (Actor) entities.get(index);
        } catch (Exception ex) {
            return null;
        }
    }

    public int indexOfEntity(int eid) {
        for (int i = 0; i < entities.size(); ++i) {
            if (((Actor) entities.get(i)).id == eid) {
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
                if (mapOffsetY < 0) {
                    mapOffsetY += offset;
                    return true;
                }
                return false;
            case 2:
                // Subtracting offset on both sides cancels, so this scrolls while
                // mapOffsetX > bufferWidth - map width. For a 320-px map on a 176-px screen the
                // threshold is -144.
                if (mapOffsetX - offset > PixelCanvas.bufferWidth - mapWidth * cellWidth - offset) {
                    mapOffsetX -= offset;
                    return true;
                }
                return false;
            case 3:
                if (mapOffsetY - offset > PixelCanvas.screenHeight - mapHeight * cellHeight - offset) {
                    mapOffsetY -= offset;
                    return true;
                }
                return false;
            case 4:
                if (mapOffsetX < 0) {
                    mapOffsetX += offset;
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
            if (scrollCamera(dir, player.speed)) {
                player.advance(dir);
            } else {
                player.moveWithin(dir, 0, 0, PixelCanvas.bufferWidth, PixelCanvas.screenHeight);
            }

        } else {
            player.moveWithin(dir, 0, 0, PixelCanvas.bufferWidth, PixelCanvas.screenHeight);
        }
    }

    /**
     * @description 重置镜头并把主角移动到目标图块
     */
    public void setupView(int targetTileX, int targetTileY) {
        this.viewTileX = targetTileX;
        this.viewTileY = targetTileY;
        this.viewDirection = player.direction;
        resetTrail();
        mapOffsetY = 0;
        mapOffsetX = 0;
        player.reset();

        // After the reset, the hero walks right, then down, one player.speed step at a time. Camera and
        // trail end as if walked normally. player.speed must be positive or these loops never end.
        for (int x = player.mapX; x < targetTileX * cellWidth; x += player.speed) {
            panCamera(2);
            shiftHistory();
        }

        for (int y = player.mapY; y < targetTileY * cellHeight; y += player.speed) {
            panCamera(3);
            shiftHistory();
        }

    }

    // Script ?: the view area's top-left tile and size; applying it moves the camera there.
    public void setViewArea(int tileX, int tileY, int tilesWide, int tilesHigh) {
        viewX = tileX;
        viewY = tileY;
        viewW = tilesWide;
        viewH = tilesHigh;
    }

    public void applyViewArea() {
        viewLocked = true;
        mapOffsetX = -viewX * cellWidth;
        mapOffsetY = -viewY * cellHeight;
    }

    /**
     * @description 显示带说话人名字的对话
     * @param name 说话人名字
     * @param str 对话的字符串
     */
    public void showMessage(String name, String str, int mode) {
        speechLine = 0;
        this.speakerName = name;
        speechLines = wrapText(str, PixelCanvas.bufferWidth - 20);
        screenState = 12;
        setScriptStatus(4);
    }

    /**
     * @description 显示提示对话框
     * @param str 对话的字符串
     */
    public void showDialog(String str, int displayTime) {
        // The previous screen state is saved so it can be returned to after the dialog.
        lastState = screenState;
        this.dialogDuration = displayTime;
        this.dialogElapsed = 0;
        this.dialogOpen = false;
        dialogLines = wrapText(str, PixelCanvas.bufferWidth - 40);
        // The menu is centred vertically at 17 px per line. screenHeight 208 with 3 lines gives y =
        // (208-51)/2 = 78.
        dialog = new Menu(null, dialogLines, 8, (PixelCanvas.screenHeight - dialogLines.length * 17) / 2, dialogLines.length, 1, PixelCanvas.bufferWidth - 26);
        dialog.cursorVisible = false;
        screenState = 14;
        setScriptStatus(4);
    }

    public void startScriptedWalk(int dirMode, int tileCount) {
        this.walkDirection = dirMode;
        this.walkStep = 0;
        int speed = getEntity(walkerId).speed;
        if (walkerId != 0) {
            getEntity(walkerId).direction = (byte) dirMode;
        }
        // Example: cellWidth 16, speed 4, tileCount 2 gives 2*(16/4)-1 = 7. Integer division
        // applies, and a speed of 0 throws.
        this.walkLastStep = tileCount * (cellWidth / speed) - 1;
        scriptedWalking = true;
        setScriptStatus(4);
    }

    /**
     * @description 切换场景
     * @param switchSceneType 0 或 1 时释放场景资源（0 时随后调用 loadMainMenu()），其他值时调用 endBattleFacingNpc()
     */
    public void switchScene(int switchSceneType) {
        if (switchSceneType == 0 || switchSceneType == 1) {
            loadedPackName = " ";
            tileImages = null;
            eventScripts = null;
            buySellMenu = null;
            areaName = null;
            clearCaches();
            mapBytes = null;
            sharedSprite = null;
            backBuffer = null;
            stripImage = null;
            floatingCount = 0;
            System.gc();
            scriptLines.clear();
            scriptLineIndex = -1;
            shotPixelsColor = 0;
            // Type 0 also stops music and loads new data. Type 1 only marks the scene ended after
            // the same cleanup.
            if (switchSceneType == 0) {
                if (null != bgMusic) {
                    bgMusic.stop();
                }
                skipMusicReset = false;
                loadMainMenu();
            } else {
                skipMusicReset = true;
            }
        } else {
            endBattleFacingNpc();
        }
    }

    public void addGold(int goldAmount, boolean isPrompted) {
        gold += goldAmount;
        if (isPrompted) {
            showDialog("得到：" + String.valueOf(goldAmount) + "金币", 800);
        }

    }

    /**
     * @description 增加NPC，调用createEntity后按像素偏移其位置
     * @param eid 角色类型
     * @param startDirection 默认方向
     * @param x 初始图块x
     * @param y 初始图块y
     * @param pixelShiftX x方向像素偏移
     * @param pixelShiftY y方向像素偏移
     * @param contactScript 行为脚本
     */
    public void spawnOffsetEntity(int eid, int startDirection, int x, int y, int pixelShiftX, int pixelShiftY, String contactScript) {
        Actor actor = createEntity(eid, startDirection, x, y, false, false, contactScript, null);
        // createEntity has already stored the actor, so the pixel offset applies to the listed
        // instance.
        actor.mapX += pixelShiftX;
        actor.mapY += pixelShiftY;
        actor.fixedPosition = true;
    }

    /**
     * @description 增加NPC
     * @param eid 角色类型
     * @param startDirection 默认方向
     * @param x 初始图块x
     * @param y 初始图块y
     * @param joinsParty 为true时同时加入partyActors
     * @param contactScript 交互时加载的脚本
     * @param defaultScript 默认脚本
     * @return 角色
     */
    public Actor createEntity(int eid, int startDirection, int x, int y, boolean joinsParty, boolean isHero, String contactScript, String defaultScript) {
        // The counter is incremented first, so the first entity gets 1.
        entityCounter++;
        setScriptStatus(4);
        Actor actor = new Actor(eid, entityCounter);
        // Turned before the relocation checks because isPassable probes along the facing
        // direction, then turned again before storing.
        actor.setDirection(startDirection);
        actor.active = true;
        actor.inParty = joinsParty;
        actor.turnable = isHero;
        actor.scriptPath = contactScript;
        actor.defaultScript = defaultScript;
        int nextX = x * cellWidth;
        int nextY = y * cellHeight;
        actor.mapX = nextX;
        actor.mapY = nextY;
        // 与保存的主角位置重叠时尝试挪开
        if (restorePending && (actor.contains(savedPlayerX + player.hitOffsetX, savedPlayerY + player.hitOffsetY)
                || actor.contains(savedPlayerX + player.hitOffsetX, savedPlayerY + player.hitOffsetY + player.hitHeight)
                || actor.contains(savedPlayerX + player.hitOffsetX + player.hitWidth, savedPlayerY + player.hitOffsetY + player.hitHeight)
                || actor.contains(savedPlayerX + player.hitOffsetX + player.hitWidth, savedPlayerY + player.hitOffsetY))) {

            actor.mapY += cellHeight;
            if (!isPassable(actor)) {
                actor.mapY -= cellHeight * 2;
            } else if (!isPassable(actor)) {
                actor.mapX += cellWidth;
            } else if (!isPassable(actor)) {
                actor.mapX -= cellWidth * 2;
            }
        }

        // R1/R2 go from 0 to 1 when a party actor of kind 1 or 2 first joins. finishLoading moves
        // 1 to 2.
        if (joinsParty) {
            if (eid == 1) {
                if (getVariableValue("R1") == 0) {
                    setVariableValue("R1", 1);
                }
            } else if (eid == 2) {
                if (getVariableValue("R2") == 0) {
                    setVariableValue("R2", 1);
                }
            }
        }

        actor.setDirection(startDirection);
        entities.add(actor);

        // Only actors created with joinsParty set join partyActors, the party used by initBattle.
        if (actor.inParty) {
            partyActors.add(actor);
        }
        setScriptStatus(3);
        return actor;
    }

    public void startCameraPan(int distanceX, int distanceY, int stepSize) {
        busy = true;
        this.panDistanceX = distanceX;
        this.panDistanceY = distanceY;
        this.panStep = stepSize;
        screenState = 15;
        setScriptStatus(4);
    }

    /**
     * @description 在第layerIndex层的(posX, posY)位置设置图块值
     * @param layerIndex 层
     * @param posX 图块x
     * @param posY 图块y
     * @param tile 需要在该位置设置的值
     */
    public void setTileValue(int layerIndex, int posX, int posY, int tile) {
        int tileIndex = posY * mapWidth + posX;
        mapBytes[tileIndex * 2 + layerIndex + 4] = (byte) tile;
    }

    /**
     * @description 清除坐标(x, y)处的事件
     * @param x 设置的x坐标
     * @param y 设置的y坐标
     */
    public void clearEventAt(int x, int y) {
        int pos = y * mapWidth + x;
        pos = indexOfId(pos);
        if (pos >= 0) {
            eventScripts[pos] = null;
        }
    }

    /**
     * @description 初始化战斗
     */
    public void initBattle(String func) {
        screenState = STATE_BATTLE;
        battleFlag = -1;
        backBufferTinted = false;
        backBufferColor = 0;
        setScriptStatus(5);
        scriptLines.clear();
        effectObjects.clear();

        // A failed load is ignored and the previous cursorFrame stays.
        try {
            cursorFrame = resourceLoader.loadImage("/hp.i");
        } catch (Exception ex) {
        }
        overlayColor = -2013265920;
        int nameindex = 0;
        Actor talkEnemy = getEntity(contactId);
        if (talkEnemy != null) {
            // A talked-to enemy gives extraFoes+1 foes: its own kind first, then encounterKinds[0] for
            // the rest. Constructor ids run -1, -2, ... in both branches.
            int lastEnemyId = -1 * (extraFoes + 1);
            battleEnemies = new Actor[-1 * lastEnemyId];
            int enemyId = -1;
            while (enemyId >= lastEnemyId) {
                if (enemyId == -1) {
                    battleEnemies[nameindex] = new Actor(talkEnemy.typeId, enemyId);
                    ++nameindex;
                    --enemyId;
                } else {
                    battleEnemies[nameindex] = new Actor(encounterKinds[0], enemyId);
                    ++nameindex;
                    --enemyId;
                }
            }
        } else {
            // 随机遇敌：2或3个敌人
            int lastEnemyId = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (lastEnemyId == -1) {
                lastEnemyId = -3;
            }
            battleEnemies = new Actor[-1 * lastEnemyId];

            for (int enemyId = -1; enemyId >= lastEnemyId; --enemyId) {
                // encounterKinds must be non-empty or the modulo throws.
                int index = Math.abs(random.nextInt() % encounterKinds.length);
                battleEnemies[nameindex] = new Actor(encounterKinds[index], enemyId);
                ++nameindex;
            }
        }
        nameindex = partyActors.size();  // 队伍规模
        partyQueue = new int[nameindex];
        partyMembers = new Actor[nameindex];
        enemyQueue = new int[battleEnemies.length];
        actionGauge = new int[3];
        canAct = new boolean[3];

        int temp;
        int entryIndex;
        for (temp = 0; temp < 3; ++temp) {
            // Each action gauge starts at two thirds of base HP, e.g. 90 gives 60.
            actionGauge[temp] = 2 * heroGaugeMax[temp] / 3;
            canAct[temp] = true;
        }

        // fighters[k] is the party member whose kind equals k; with none, it is the one stored at
        // index k.
        for (temp = 0; temp < nameindex; ++temp) {
            entryIndex = temp;
            int i = 0;
            while (true) {
                if (i >= nameindex) {
                    break;
                }
                if (temp == ((Actor) partyActors.get(i)).typeId) {
                    entryIndex = i;
                    break;
                }
                ++i;
            }
            partyMembers[temp] = (Actor) partyActors.get(entryIndex);
            partyQueue[temp] = -1;
            partyMembers[temp].acting = false;
            partyMembers[temp].imagePath = "/a" + (partyMembers[temp].typeId + 1) + ".i";
        }

        enemyGauge = new int[battleEnemies.length];
        for (temp = 0; temp < battleEnemies.length; ++temp) {
            enemyQueue[temp] = -1;
            enemyGauge[temp] = 0;
            battleEnemies[temp].acting = false;
        }

        // Slot 0 holds the count, followed by each index. Two fighters give {2, 0, 1}.
        livingParty = new int[nameindex + 1];
        for (temp = 0; temp < livingParty.length; ++temp) {
            if (temp == 0) {
                livingParty[temp] = nameindex;
            } else {
                livingParty[temp] = temp - 1;
            }
        }

        livingEnemies = new int[battleEnemies.length + 1];
        for (temp = 0; temp < livingEnemies.length; ++temp) {
            if (temp == 0) {
                livingEnemies[temp] = battleEnemies.length;
            } else {
                livingEnemies[temp] = temp - 1;
            }
        }

        switchToBattleMusic();
        enterBattleState(-1);
    }

    public void createFightMenu() {
        battleMenu = new Menu(PixelCanvas.splitImageFrames(resourceLoader.loadImage("/fight.i"), 16, 16, -1), 20, PixelCanvas.screenHeight - 40, 1, 5);
        battleMenu.labels = GameScreen.battleItems;  // 战斗菜单文本（攻击、魔法、防御...）
        battleMenu.itemWidth = 25;
        battleMenu.itemHeight = 25;
        battleMenu.layout();
        battleMenu.centered = true;
        battleMenu.refresh();
        battleMenu.cursorVisible = true;
        battleMenu.showIcons = true;
    }

    public void showPendingText(String toShowText, int menuStatus) {
        promptLines = wrapText(toShowText, PixelCanvas.bufferWidth - 70);
        this.promptKind = menuStatus;
        lastState = screenState;
        screenState = 89;
    }

    public void removeEntity(int id) {
        contactId = -1;
        int index = indexOfEntity(id);
        if (index < 0) {
            return;
        }

        entities.remove(index);
    }

    public void restoreStats(int num) {
        // num is a party index turned into a kind; the stat arrays are indexed by kind and hold 3
        // entries.
        num = ((Actor) partyActors.get(num)).typeId;
        heroHp[num] = hpMax[num];
        heroMp[num] = mpMax[num];
    }

    public void learnSpell(byte role, byte skill, boolean isPrompted) {
        int nextSlot = lastSkillIndex[role];
        nextSlot++;
        if (nextSlot < learnedSkills[role].length) {
            learnedSkills[role][nextSlot] = skill;
            ++lastSkillIndex[role];
        }

        if (isPrompted) {
            showDialog("掌握：" + skillNames[skill], 1000);
        }

    }

    public void addItem(int id, boolean isPrompted) {
        // Out-of-range ids are ignored and show no prompt.
        if (id >= 0 && id < ownedCounts.length) {
            ++ownedCounts[id];
            if (isPrompted) {
                showDialog("得到：" + armNames[id], 1000);
            }

        }
    }

    public void applyItemBonus(int roleId, int itemID, int equipSlot, int count) {
        // Applies only when the role's level meets the item's column-4 requirement. A negative
        // count subtracts the same amounts, and an unknown equipSlot does nothing.
        if (itemID >= 0 && itemID < ownedCounts.length && levels[roleId] >= readArmValue(itemID, 4)) {
            switch (equipSlot) {
                case 0:
                case 3:
                    heroDefense[roleId] += count * readArmValue(itemID, 8);
                    break;
                case 1:
                    hpMax[roleId] += count * readArmValue(itemID, 5);
                    break;
                case 2:
                    heroAttack[roleId] += count * readArmValue(itemID, 7);
                    mpMax[roleId] += count * readArmValue(itemID, 6);
                    break;
                case 4:
                    heroSpeed[roleId] += count * readArmValue(itemID, 9);
            }
        }
    }

    /**
     * @description 进入某一个区域
     * @param title 区域名称
     */
    public void enterArea(String title) {
        screenState = 9;
        busy = false;
        if (player != null) {
            player.animState = 7;
        }
        this.areaName = title;
        this.frameIndex = 0;
        // ">>> 1" makes the value non-negative, so the index is 0 to 2. The image is cut into 8
        // frames of width/8.
        int index = (random.nextInt() >>> 1) % 3;  // 随机数
        Image img = resourceLoader.loadImage("/r" + index + ".i");
        int sliceWidth = img.getWidth() / 8;
        armImages[0] = PixelCanvas.splitImageFrames(img, sliceWidth, img.getHeight(), -1);
        encountersOn = false;
        areaTextDone = false;
        areaIntro = true;
    }

    public void finishLoading() {
        // Restores the saved view and hero position once, since the flag is cleared here.
        if (restorePending) {
            restorePending = false;
            mapOffsetX = savedOffsetX;
            mapOffsetY = savedOffsetY;
            player.mapX = savedPlayerX;
            player.mapY = savedPlayerY;
            player.screenX = savedPlayerTargetX;
            player.screenY = savedPlayerTargetY;
            player.direction = savedPlayerDirection;
        }
        if (getVariableValue("R1") == 1) {
            setVariableValue("R1", 2);
        }
        if (getVariableValue("R2") == 1) {
            setVariableValue("R2", 2);
        }
        // The back buffer of a newly loaded map is blank until the whole board is drawn once.
        fullRedrawPending = true;
        screenState = STATE_MAP;
        System.out.println("loadFinish");
    }

    /**
     * @description 执行变量脚本文件 /var.s
     */
    public void initGame() {
        scriptLines = new ObjectList(90);

        for (int i = 0; i < varValues.length; ++i) {
            varValues[i] = 0;
        }

        loadTextFile(resourceLoader, "/var.s");
        scriptStatus = 3;

        // Runs synchronously; /var.s must drive scriptStatus to 5 or this never returns.
        while (scriptStatus != 5) {
            runScript();
        }
    }

    private void appendLogLine(String line) {
        scriptLines.add(line);
    }

    private void releaseResources() {
        setScriptStatus(5);
        scriptLines.clear();
        loadBarTotal = 0;
        System.gc();
    }

    /**
     * Falls back to the default loader when the file is not in res. scriptStatus stays 4 on a null
     * or blank name and becomes 3 only after a successful load.
     */
    private boolean loadTextFile(ResourceLoader res, String scriptFile) {
        loadBarTotal = 0;
        if (res.indexOf(scriptFile) < 0) {
            res = resourceLoader;
        }
        scriptStatus = 4;
        if (scriptFile == null) {
            return false;
        }
        if (scriptFile.trim().length() <= 0) {
            return false;
        }
        currentFile = scriptFile;
        String body = res.readText(scriptFile);
        // The trailing CR flushes the last line. Lines split on CR only, and trim drops the CR and
        // any LF.
        body = body + '\r';
        int commandPos = 0;
        int lineStart = 0;
        scriptLineIndex = 0;
        scriptLines.clear();

        for (int charPos = 0; charPos < body.length(); ++charPos) {
            if (body.charAt(charPos) == '\r') {
                String line = new String(body.substring(lineStart, charPos).trim());
                lineStart = charPos;
                if (line.trim().length() > 0) {
                    // loadBarTotal records the index of the first line starting with '4' or 'I'.
                    // Without one it becomes the line count.
                    if (line.charAt(commandPos) == '4' || line.charAt(commandPos) == 'I') {
                        if (loadBarTotal == 0) {
                            loadBarTotal = scriptLines.size();
                        }
                    }
                    scriptLines.add(line);
                }
            }
        }

        if (loadBarTotal == 0) {
            loadBarTotal = scriptLines.size();
        }
        scriptStatus = 3;
        return true;
    }

    private void setVariableValue(String key, int newValue) {
        // findVariable gives the slot; the value is stored in varValues.
        varValues[findVariable(key)] = newValue;
    }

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
                showMessage(getArg(text, 1), getArg(text, 2), getIntArg(text, 3));
                break;

            case '2':
                switchScene(getIntArg(text, 1));
                break;

            case '3':
                rainOn = getBoolArg(text, 3);
                rainLevel = getIntArg(text, 4);
                // Speeds outside 1..2, including 0 and negatives, become 1.
                if (rainLevel <= 0 || rainLevel > 2) {
                    rainLevel = 1;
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
                scenePackName = lastPackName;
                scriptStatus = 5;
                loadTextFile(battleResources, getArg(text, 1));
                // Set to -1 so that runScript's increment after this command starts the loaded
                // script at its first line.
                scriptLineIndex = -1;
                break;

            case '7':
                // Appends to the parallel floatingKinds, floatingX and floatingY arrays, which hold 20 entries.
                floatingKinds[floatingCount] = getIntArg(text, 1);
                floatingX[floatingCount] = getIntArg(text, 2);
                floatingY[floatingCount] = getIntArg(text, 3);
                ++floatingCount;
                break;

            case 'O':
                addItem((byte) getIntArg(text, 1), getBoolArg(text, 2));
                break;

            case 'N':
                learnSpell((byte) getIntArg(text, 1), (byte) getIntArg(text, 2), getBoolArg(text, 3));
                break;

            case 'S':
                clearEventAt(getIntArg(text, 1), getIntArg(text, 2));
                break;

            case 'E':
                removeTalkedEntity();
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
                    while (scriptLineIndex < scriptLines.size()
                            && ((String) scriptLines.get(scriptLineIndex)).compareTo("a") != 0) {
                        ++scriptLineIndex;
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
                    String leftText = expr.substring(pos + 1, left).trim();
                    String rightText = expr.substring(left + 1, expr.length()).trim();
                    int unusedLeft = 0;
                    int unusedRight = 0;
                    // Same rule as in testCondition: a zero from the variable lookup means the
                    // operand is read as a literal, so an unknown name counts as 0.
                    left = getVariableValue(leftText);
                    if (left == 0) {
                        left = parseIntSafe(leftText);
                    }
                    right = getVariableValue(rightText);
                    if (right == 0) {
                        right = parseIntSafe(rightText);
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
                            // Division or remainder by zero prints an error and leaves result at
                            // 0, and that 0 is still stored.
                            if (right == 0) {
                                System.out.println("cmd error!");
                                break;
                            }
                            result = left / right;
                            break;
                        case 4:
                            if (right == 0) {
                                System.out.println("cmd error!");
                                break;
                            }
                            result = left % right;
                            break;
                    }
                    setVariableValue(varNames[target], result);
                } else {
                    String valueText = expr.substring(pos + 1, expr.length()).trim();
                    if (findVariable(valueText) >= 0) {
                        setVariableValue(varNames[target], getVariableValue(valueText));
                    } else {
                        setVariableValue(varNames[target], parseIntSafe(valueText));
                    }
                }
                break;
            }

            case 'f': {
                boolean loop = getBoolArg(text, 1);
                encounterStartTurn = getIntArg(text, 2);
                encounterRate = getIntArg(text, 3);

                if (loop) {
                    encountersOn = true;
                } else {
                    encountersOn = false;
                }
                break;
            }

            case 's':
                sparklesOn = true;
                break;

            case '=':
                startCameraPan(getIntArg(text, 1), getIntArg(text, 2), getIntArg(text, 3));
                break;

            case 'r':
                questText = getArg(text, 1);
                break;

            case 'b': {
                int count = getIntArg(text, 1);
                if (count > 0) {
                    introBackgrounds = new String[count];
                    introFrames = new int[count];
                    int argIndex = 0;
                    for (int i = 0; i < introBackgrounds.length; ++i) {
                        // Arguments come in name,count pairs after the count.
                        // "b2,potion,3,ether,1" fills two entries. A count of 0 or less keeps the
                        // previous arrays.
                        introBackgrounds[i] = getArg(text, argIndex + 2);
                        introFrames[i] = getIntArg(text, argIndex + 3);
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
                    // written straight into varValues.
                    varValues[findVariable(name)] = Math.abs(random.nextInt() % getIntArg(text, 2));
                }
                break;
            }

            case '_':
                bgMusic.play();
                break;

            // a negative or relative index counts from the end of the active list unless the flag is set
            case 'L': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 3) == false) {
                    // Without the flag, the value is an offset from the last active entry. With 3
                    // active entries, 2 becomes index 4.
                    index = partyActors.size() - 1 + getIntArg(text, 1);
                }
                getEntity(index).name = getArg(text, 2).trim();
                break;
            }

            case 'K': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 3) == false) {
                    index = partyActors.size() - 1 + getIntArg(text, 1);
                }
                getEntity(index).scriptPath = getArg(text, 2);
                break;
            }

            case '@': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 2) == false) {
                    index = partyActors.size() - 1 + getIntArg(text, 1);
                }
                removeEntity(index);
                break;
            }

            case '?':
                setViewArea(getIntArg(text, 1), getIntArg(text, 2), getIntArg(text, 3), getIntArg(text, 4));
                applyViewArea();
                break;

            case 'q':
                weatherKind = getIntArg(text, 1);
                // A value of 0 or less leaves weatherFrames as it was. 1 picks the first image pair,
                // and any other positive value picks the second.
                if (weatherKind > 0) {
                    if (weatherKind == 1) {
                        weatherFrames = new Image[2];
                        weatherFrames[0] = resourceLoader.loadImage("/mg81.i");
                        weatherFrames[1] = resourceLoader.loadImage("/mg82.i");
                        weatherDensity = 30;
                    } else {
                        weatherFrames = new Image[2];
                        weatherFrames[0] = resourceLoader.loadImage("/snow1.i");
                        weatherFrames[1] = resourceLoader.loadImage("/snow2.i");
                        weatherDensity = 30;
                    }
                }
                break;

            case 't': {
                int relativeIndex = getIntArg(text, 1);
                // Always relative here, with no flag, and looked up in entities directly rather
                // than through getEntity.
                int index = partyActors.size() - 1 + relativeIndex;
                Actor actor = (Actor) entities.get(index);

                actor.direction = (byte) parseDirection(getArg(text, 2).toLowerCase());
                actor.stepCount = getIntArg(text, 3);
                break;
            }

            case 'A': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 3) == false) {
                    index = partyActors.size() - 1 + getIntArg(text, 1);
                }
                getEntity(index).direction = (byte) parseDirection(getArg(text, 2).toLowerCase());
                break;
            }

            case 'F':
                // The loop flag set by "f" is consumed by the next "F", which clears it. "F"
                // always moves entry 0, while "B" takes an index and "Y" a name.
                encountersBeforeWalk = encountersOn;
                if (encountersBeforeWalk == true) {
                    encountersOn = false;
                }
                walkerId = 0;
                startScriptedWalk(parseDirection(getArg(text, 1).toLowerCase()), getIntArg(text, 2));
                break;

            case 'B': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 4) == false) {
                    index = partyActors.size() - 1 + getIntArg(text, 1);
                }
                walkerId = index;

                startScriptedWalk(parseDirection(getArg(text, 2).toLowerCase()), getIntArg(text, 3));
                break;
            }

            case 'v':
                // The first argument is the count, and the texts follow from argument 2.
                switchPromptTexts = new String[getIntArg(text, 1)];
                for (int m = 0; m < switchPromptTexts.length; ++m) {
                    switchPromptTexts[m] = getArg(text, m + 2);
                }
                break;

            case '^':
                setFrameImage(getIntArg(text, 1), getArg(text, 2), getIntArg(text, 3), getIntArg(text, 4), getIntArg(text, 5), getIntArg(text, 6), getIntArg(text, 7));
                break;

            case 'w':
                switchHintTexts = new String[getIntArg(text, 1)];
                for (int m = 0; m < switchHintTexts.length; ++m) {
                    switchHintTexts[m] = getArg(text, m + 2);
                }
                break;

            case 'd':
                setPartyMember(getIntArg(text, 1), getBoolArg(text, 2));
                break;

            case 'e': {
                int count = getIntArg(text, 1);
                encounterKinds = new int[count];
                for (int m = 0; m < count; ++m) {
                    encounterKinds[m] = getIntArg(text, m + 2);
                }
                break;
            }

            case 'm':
                startPathPuzzle();
                break;

            case 'u': {
                switchFrames = PixelCanvas.splitImageFrames(battleResources.loadImage("/key.i"), 26, 14, -1);
                puzzleItemImages = PixelCanvas.splitImageFrames(battleResources.loadImage("/x.i"), 16, 16, -1);
                goalScript = getArg(text, 1);
                break;
            }

            case 'Y': {
                walkerId = findEntityIdByName(getArg(text, 1));
                int direction = parseDirection(getArg(text, 2).toLowerCase());
                int steps = getIntArg(text, 3);

                startScriptedWalk(direction, steps);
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

                bombAreaWidth = getIntArg(text, 3) * cellWidth;
                bombAreaHeight = getIntArg(text, 4) * cellHeight;
                goalScript = getArg(text, 5);

                // The frames are loaded once and reused by later commands of this kind.
                if (explosionFrames == null) {
                    explosionFrames = PixelCanvas.splitImageFrames(battleResources.loadImage("/bomb.i"), 25, 25, -1);
                }
                break;
            }

            case 'P':
                spotlightOn = getBoolArg(text, 1);
                spotlightImage = resourceLoader.loadImage("/mk.i");
                break;

            case 'I':
                finishLoading();
                gameMenu.checkNextStage();
                break;

            case 'X':
                removeEntity(findEntityIdByName(getArg(text, 1)));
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
                    index = partyActors.size() - 1 + getIntArg(text, 1);
                }
                getEntity(index).active = getBoolArg(text, 2);
                break;
            }

            case 'x':
                bombsUnlocked = 1;
                armAdded = true;
                bombScript = getArg(text, 1);
                addItem(29, false);
                System.out.println("addArm");
                break;

            case 'k': {
                selectedRing--;
                // selectedRing steps downward and wraps from below 0 back to 6, cycling through 6..0.
                if (selectedRing < 0) {
                    selectedRing = 6;
                }

                ringActorIndex = getIntArg(text, 1);
                // Always relative to the last active entry, with no flag.
                Actor actor = getEntity(partyActors.size() - 1 + ringActorIndex);
                actor.direction = 6;
                ringPuzzleActive = true;
                pauseTimer = 2;
                break;
            }

            case '<': {
                int kind = getIntArg(text, 1);
                String moveStr = getArg(text, 2).toLowerCase();
                int startX = getIntArg(text, 3);
                int startY = getIntArg(text, 4);
                boolean joinsParty = getBoolArg(text, 5);
                boolean canTurn = getBoolArg(text, 6);
                String script = getArg(text, 7);
                String victoryScript = getArg(text, 8);
                createEntity(kind, parseDirection(moveStr), startX, startY, joinsParty, canTurn, script, victoryScript);
                break;
            }

            case 'V':
                restoreStats(getIntArg(text, 1));
                break;

            case 'H':
                enterArea(getArg(text, 1));
                break;

            case 'M':
                openMapPack(getArg(text, 1));
                break;

            case 'U':
                saveGame();
                return;

            case 'g':
                spawnOffsetEntity(getIntArg(text, 1), parseDirection(getArg(text, 2).toLowerCase()),
                        getIntArg(text, 3), getIntArg(text, 4), getIntArg(text, 5), getIntArg(text, 6), getArg(text, 7));
                break;

            case 'i':
                startRingPuzzle(getIntArg(text, 1), getIntArg(text, 2), getIntArg(text, 3), getIntArg(text,
                        4), getArg(text, 5), getArg(text, 6));
                break;

            case 'l':
                cycleDigit(selectedRing, getIntArg(text, 1));
                break;

            case 'c': {
                int index = getIntArg(text, 1);
                if (getBoolArg(text, 3) == false) {
                    index = partyActors.size() - 1 + getIntArg(text, 1);
                }
                Actor actor = getEntity(index);
                actor.speed = getIntArg(text, 2);
                break;
            }

            case '`': {
                int count = getIntArg(text, 1);
                introTexts = new String[count];
                // introTypedCounts starts all zero, and only the names are filled from the arguments.
                introTypedCounts = new int[count];

                for (int m = 0; m < count; ++m) {
                    introTexts[m] = getArg(text, m + 2);
                }
                break;
            }

            case 'o':
                radarTileX = getIntArg(text, 1);
                radarTileY = getIntArg(text, 2);
                radarOn = getBoolArg(text, 3);

                radarImage = resourceLoader.loadImage("/q.i");
                break;

            case 'p':
                fadeLevel = getIntArg(text, 1);
                fadeTarget = getIntArg(text, 2);
                showBadge = getBoolArg(text, 3);

                badgeImage = battleResources.loadImage("/moon.i");
                break;

            case 'n':
                shakeDuration = getIntArg(text, 1);
                shakeTicks = 0;
                shaking = true;
                break;

            case 'z':
                extraFoes = getIntArg(text, 1);
                break;

            case 'h':
                usePortrait(getIntArg(text, 1), getBoolArg(text, 2));
                break;

            case '{':
                floatingKinds[floatingCount] = getIntArg(text, 1);
                floatingX[floatingCount] = getIntArg(text, 2);
                floatingY[floatingCount] = getIntArg(text, 3);
                System.out.println("______dieNum = " + floatingCount);
                floatingCount++;
                break;

            case 'y':
                // Dropping the reference before System.gc() lets the image memory be reclaimed.
                armImages[0] = null;
                System.gc();
                gameMenuLocked = false;
                break;

            case ':':
                jumpToLabel(getArg(text, 1));
                break;

            case ';':
                scriptStatus = 5;
                // Moving scriptLineIndex to the end and setting state 5 stops any further lines. The
                // queue is not cleared here, unlike the end-of-script path in runScript.
                scriptLineIndex = scriptLines.size();
                break;

            default:
                System.out.println("CER");
                break;
        }
    }

    public void startExplosion(int x, int y) {
        int freeSlot = 0;
        // The first free slot is taken. When all MAX_EXPLOSIONS are in use, freeSlot stays 0 and slot 0 is
        // overwritten.
        for (int i = 0; i < MAX_EXPLOSIONS; ++i) {
            if (explosionActive[i]) {
                continue;
            }
            freeSlot = i;
            break;
        }

        explosionX[freeSlot] = x;
        explosionY[freeSlot] = y;
        explosionFrame[freeSlot] = 0;
        explosionActive[freeSlot] = true;
    }

    public int parseDirection(String dirStr) {
        // Unrecognised strings, including "", map to 1, the same as "d". Matching is exact, so
        // callers lowercase first.
        int dir = DOWN;
        if (dirStr.compareTo("u") == 0) {
            dir = UP;
        } else if (dirStr.compareTo("d") == 0) {
            dir = DOWN;
        } else if (dirStr.compareTo("l") == 0) {
            dir = LEFT;
        } else if (dirStr.compareTo("r") == 0) {
            dir = RIGHT;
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

        int leftValue = getVariableValue(expr.substring(0, pos));
        String rightText = expr.substring(pos + 1, expr.length());
        int rightValue = getVariableValue(rightText);
        // getVariableValue returns 0 both for an unknown name and for a variable holding 0, so a 0
        // here means the right side is read as a literal number.
        if (getVariableValue(rightText) == 0) {
            rightValue = parseIntSafe(expr.substring(pos + 1, expr.length()));
        }

        // "]" means >= and "[" means <=
        switch (op) {
            case 0:
                return leftValue < rightValue;
            case 1:
                return leftValue == rightValue;
            case 2:
                return leftValue > rightValue;
            case 3:
                return leftValue != rightValue;
            case 4:
                return leftValue >= rightValue;
            case 5:
                return leftValue <= rightValue;
            default:
                return true;
        }
    }

    public final boolean testLogic(String condition) {
        int andPos = condition.indexOf("&&");
        int orPos = condition.indexOf("||");
        String leftCondition = "";
        String rightCondition = "";
        if (andPos > 0 || orPos > 0) {
            int split = andPos > 0 ? andPos : orPos;
            // Only one "&&" or "||" is split, and "&&" is checked first. The character just before
            // the operator is dropped, so the left side expects a space there, as in "hp<5 &&
            // mp>0".
            leftCondition = condition.substring(0, split - 1).trim();
            rightCondition = condition.substring(split + 2, condition.length()).trim();
        }

        if (andPos > 0) {
            return testCondition(leftCondition) && testCondition(rightCondition);
        } else if (orPos > 0) {
            return testCondition(leftCondition) || testCondition(rightCondition);
        } else {
            return testCondition(condition);
        }
    }

    public final void jumpToLabel(String labelName) {
        for (int i = 0; i < scriptLines.size(); ++i) {
            String line = ((String) scriptLines.get(i)).toLowerCase();
            labelName = labelName.toLowerCase();

            if (line.compareTo(labelName + ":") == 0) {
                // scriptLineIndex points at the label line itself. runScript increments it after the
                // jump command, so the line after the label runs next. An unknown label leaves
                // scriptLineIndex unchanged, and execution continues in order.
                scriptLineIndex = i;
                break;
            }
        }
    }

    public final int findVariable(String name) {
        for (int i = 0; i < VAR_COUNT; ++i) {
            // varNames must hold at least VAR_COUNT names. The match ignores case, and -1 means
            // no such variable.
            if (varNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final int getVariableValue(String name) {
        for (int i = 0; i < VAR_COUNT; ++i) {
            if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return varValues[i];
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
        if (scriptStatus == 3) {
            // When the queue is used up, the state moves to 5 and the queue is emptied, so the
            // next script starts fresh.
            if (scriptLineIndex < scriptLines.size()) {
                executeCommand((String) scriptLines.get(scriptLineIndex));
                scriptLineIndex++;
            } else {
                scriptStatus = 5;
                scriptLines.clear();
                loadBarTotal = 0;
                System.gc();
            }
        }
    }

    public void setScriptStatus(int state) {
        scriptStatus = state;
    }

    public static String splitArg(String s, int index, String token) {
        // Fields are 1-based. For "a,bb,c" and index 2, begin is 2 and end is 4, giving "bb".
        int begin = findFieldStart(s, index, token);
        int end = findFieldEnd(s, index, token);
        return new String(s.substring(begin, end));
    }

    public static int findFieldStart(String s, int index, String token) {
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

    public static int findFieldEnd(String s, int index, String token) {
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
            return Integer.valueOf(s).intValue();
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

        return new String(chars, 1, count - 1);
    }

    public static int readInt(byte[] data) {
        // Big-endian: the first byte is the most significant, so {0, 0, 1, 2} gives 258.
        return data[0] << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
    }

    private void onEntityUpdate(Actor actor) {
    }

    // turns the actor diagonally when it is close to its target
    public void chaseTarget(Actor actor) {
        // speed must be non-zero. dx and dy count the moves left at that speed: with speed 4 and a
        // gap of 12, dx is 3, which is within 4, so the actor turns.
        int dx = Math.abs(actor.mapX - actor.targetX) / actor.speed;
        int dy = Math.abs(actor.mapY - actor.targetY) / actor.speed;

        if ((dx <= actor.speed) && (dx > 0) || (dy <= actor.speed) && (dy > 0)) {

            // Direction 5 when the target has smaller x and y, 8 when both are larger, 6 for
            // larger x with smaller y, and 7 for smaller x with larger y. Exact alignment on
            // either axis keeps the current direction.
            if (actor.mapX > actor.targetX && actor.mapY > actor.targetY) {
                actor.setDirection(5);
            } else if (actor.mapX < actor.targetX && actor.mapY < actor.targetY) {
                actor.setDirection(8);
            } else if (actor.mapY > actor.targetY && actor.mapX < actor.targetX) {
                actor.setDirection(6);
            } else if (actor.mapY < actor.targetY && actor.mapX > actor.targetX) {
                actor.setDirection(7);
            }
        }
    }

    public int findEntityIndex(int id) {
        // Returns the position within partyActors, not the id, or -1 when the id is absent.
        for (int i = 0; i < partyActors.size(); ++i) {
            if (((Actor) partyActors.get(i)).id == id) {
                return i;
            }
        }

        return -1;
    }

    public static void drawBox(Graphics g,int x,int y,int w,int h,boolean filled){
        if(filled){
            // Filled boxes are at least 8 wide and 16 high; the fill sits 3 px inside each edge.
            if(w < 8){
                w = 8;
            }
            if(h < 16){
                h = 16;
            }
            // Recomputed on every call, so changed channel levels show at once.
            packedColor = (alphaLevel * 16777216) + (redLevel * 65536) + (greenLevel * 256) + blueLevel;
            PixelCanvas.fillAlphaRect(g,packedColor,x + 3,y + 3,w - 6,h - 6,false);
        }
        // One tile more than fits is drawn and the clip trims the overflow. fontImages 0-8, except
        // 4, serve as the corners, edges and sides of a 3x3 frame.
        g.setClip(x - 3,y,w - 4,h);
        for(int i = 0;i < w / fontImages[1].getWidth() + 1;i++){
            PixelCanvas.drawImageIfPresent(g,fontImages[1],x + fontImages[1].getWidth() * i + 4,y);
            PixelCanvas.drawImageIfPresent(g,fontImages[7],x + fontImages[1].getWidth() * i + 4,y + h - fontImages[7].getHeight());
        }
        if(w > 8 && h > 8){
            g.setClip(x,y + 3,w,h - 6);
            for(int j = 0;j < h / fontImages[3].getHeight() + 1;j++){
                PixelCanvas.drawImageIfPresent(g,fontImages[3],x,y + fontImages[3].getHeight() * j);
                PixelCanvas.drawImageIfPresent(g,fontImages[5],x + w - fontImages[5].getWidth(),y + fontImages[5].getHeight() * j);
            }
        }
        if(w > 8 && h > 8){
            // Corners go last, after the clip is widened, so they cover the edge ends.
            g.setClip(0,0,PixelCanvas.bufferWidth,PixelCanvas.screenHeight);
            PixelCanvas.drawImageIfPresent(g,fontImages[0],x,y);
            PixelCanvas.drawImageIfPresent(g,fontImages[2],x + w - fontImages[2].getWidth(),y);
            PixelCanvas.drawImageIfPresent(g,fontImages[6],x,y + h - fontImages[6].getHeight());
            PixelCanvas.drawImageIfPresent(g,fontImages[8],x + w - fontImages[8].getWidth(),y + h - fontImages[8].getHeight());
        }
    }

    // Splits a '|'-separated text into alternating left and right entries.
    private void loadStringPairs(String key, int count, String[] left, String[] right) {
        int col = 0;
        int start = 0;
        String text = null;
        // battleResources is asked first; resourceLoader is used when it is null or returns null.
        if (battleResources != null) {
            text = battleResources.readText(key);
        }
        if (text == null) {
            text = resourceLoader.readText(key);
        }
        // Only text followed by '|' is stored, so the last entry needs a trailing '|'. For example
        // "a|b|c|d|" gives left {a, c} and right {b, d}.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                if (col % 2 == 0) {
                    left[col / 2] = new String(text.substring(start, i));
                } else {
                    right[col / 2] = new String(text.substring(start, i));
                }
                col++;
                start = i + 1;
            }
        }
    }

    // Table readers: each entry is a big-endian 16-bit value.
    public static int readArmValue(int id, int columnNo) {
        // Each id owns armColumns entries of valueBytes bytes, after a leading 2-byte skip. So
        // id 1, column 3 reads bytes 28 and 29 (20 + 6 + 2). The high byte is not masked, so
        // results are signed, -32768 to 32767.
        int offset = (id * armColumns * valueBytes) + (columnNo * valueBytes) + (1 * valueBytes);
        return (armBytes[offset] << 8) | (armBytes[offset + 1] & 255);
    }

    public static int readSkillValue(int id, int columnNo) {
        // Same layout with skillColumns entries per id: id 1, column 3 reads bytes 20 and 21 (12 + 6
        // + 2).
        int offset = (id * skillColumns * valueBytes) + (columnNo * valueBytes) + (valueBytes);
        return (skillTable[offset] << 8) | (skillTable[offset + 1] & 255);
    }

    public static int readSpriteValue(int id, int columnNo) {
        // Same layout with spriteColumns entries per id: id 1, column 3 reads bytes 44 and 45 (36 + 6
        // + 2).
        int offset = (id * spriteColumns * valueBytes) + (columnNo * valueBytes) + (valueBytes);
        return (spriteTable[offset] << 8) | (spriteTable[offset + 1] & 255);
    }

    public void clearSelection(boolean group) {
        if (group) {
            // When the learnedSkills entry for the acting member at the chosen row is 1, every party
            // member is deselected; otherwise only the one at selectedTarget.
            if (learnedSkills[partyMembers[partyQueue[0]].typeId][skillListMenu.getSelectedIndex()] == 1) {
                for (int i = 0; i < partyMembers.length; i++) {
                    partyMembers[i].selected = false;
                }
            } else {
                partyMembers[selectedTarget].selected = false;
            }
        } else if (multiSelect) {
            for (int memberIndex = 0; memberIndex < battleEnemies.length; memberIndex++) {
                battleEnemies[memberIndex].selected = false;
            }
        } else {
            battleEnemies[selectedTarget].selected = false;
        }
        // -1 means nothing is selected; selectFirstEnemy only acts in that case.
        this.selectedTarget = -1;
    }

    public void selectFirstEnemy() {
        busy = true;
        if (this.selectedTarget == -1) {
            boolean need = true;
            int i = 0;
            // At least one member must be enabled; otherwise the wrapping search never ends.
            while (need) {
                if (!battleEnemies[i].dead) {
                    battleEnemies[i].selected = true;
                    this.selectedTarget = i;
                    need = false;
                } else {
                    i++;
                    if (i > battleEnemies.length - 1) {
                        i = 0;
                    }
                }
            }
            battleMenu.focused = false;
            battleMenu.refresh();
            busy = false;
        }
    }

    public void resetTrail() {
        int y = 0;
        int heroPixelX = this.viewTileX * this.cellWidth;
        int heroPixelY = this.viewTileY * this.cellHeight;
        // Rows 0..15 all get the hero's pixel position and direction, so heroTrail needs at least
        // 16 rows.
        for (int i = 0; i < 16; i++) {
            this.heroTrail[i][0] = heroPixelX;
            this.heroTrail[i][1] = heroPixelY;
            this.heroTrail[i][2] = this.viewDirection;
        }
        player.mapX = heroPixelX;
        player.mapY = heroPixelY;
        repaint();
    }

    public void createSettingsMenu() {
        settingsMenu = new Menu(null, optionLabels, 0, 0, 6, 1, 76);
        refreshSoundLabel();
        settingsMenu.fitWidth();
        settingsMenu.fitHeight();
        // The fixed width replaces what fitWidth computed.
        settingsMenu.menuWidth = 115;
        settingsMenu.refresh();
        screenState = 75;
    }

    public void drawColorBars(Graphics g, int x, int y) {
        int x0 = x;
        int y0 = y;
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int barX = x;
            int rowY = y + (i * 20);
            // Each row has 32 bars 2 px wide (64 px), and rows sit 20 px apart. The marker lands
            // at value / 8 * 2 - 2, so 133 puts it 30 px in.
            for (int j = 0; j < 255; j += 8) {
                switch (i) {
                    case 0:
                        g.setColor(255 - j, 255 - j, 255 - j);
                        value = alphaLevel;
                        break;
                    case 1:
                        g.setColor(j, 0, 0);
                        value = redLevel;
                        break;
                    case 2:
                        g.setColor(0, j, 0);
                        value = greenLevel;
                        break;
                    case 3:
                        g.setColor(0, 0, j);
                        value = blueLevel;
                        break;
                }
                g.fillRect(barX, rowY, 2, 8);
                barX += 2;
            }
            g.drawImage(adImage, x + ((value / 8) * 2) - 2, rowY - 2, TOP_LEFT_ANCHOR);
        }
    }

    public void moveSelection(Actor[] group, int delta) {
        // Without a current selection nothing changes. -2 steps forward and -1 steps back,
        // skipping disabled members and wrapping; other deltas do nothing.
        if (this.selectedTarget >= 0) {
            switch (delta) {
                case -2:
                    group[this.selectedTarget].selected = false;
                    boolean searchForward = true;
                    while (searchForward) {
                        this.selectedTarget++;
                        if (this.selectedTarget > group.length - 1) {
                            this.selectedTarget = 0;
                        }
                        if (!group[this.selectedTarget].dead) {
                            group[this.selectedTarget].selected = true;
                            searchForward = false;
                        }
                    }
                    break;
                case -1:
                    group[this.selectedTarget].selected = false;
                    boolean searchBack = true;
                    while (searchBack) {
                        this.selectedTarget--;
                        if (this.selectedTarget < 0) {
                            this.selectedTarget = group.length - 1;
                        }
                        if (!group[this.selectedTarget].dead) {
                            group[this.selectedTarget].selected = true;
                            searchBack = false;
                        }
                    }
                    break;
            }
        }
    }

    public void spawnEffect(int x, int y, int count, int maxLife, int type, int frameMode, boolean heavy) {
        String[] names;
        if (heavy) {
            names = new String[]{"/h1.i","/h2.i"};
        } else {
            names = new String[]{"/b1.i","/b2.i","/b3.i"};
        }
        GameObject go;
        // Type 0 shows one randomly picked image; any other type animates through all of them.
        if (type == 0) {
            // nextInt can be negative, so the remainder is made non-negative before indexing.
            int index = Math.abs(random.nextInt() % names.length);
            go = new GameObject(resourceLoader.loadImage(names[index]), count, frameMode);
            go.setMotion(0, 4);
        } else {
            Image[] images = new Image[names.length];
            for (int i = 0; i < images.length; i++) {
                images[i] = resourceLoader.loadImage(names[i]);
            }
            go = new GameObject(images, count, frameMode);
            go.setMotion(2, 2);
        }
        int scatterRange = 20;
        for (int particleIndex = 0; particleIndex < count; particleIndex++) {
            int randX;
            int randY;
            int particleLife;
            if (!heavy) {
                // Light effects scatter -19..19 sideways and -19..0 vertically; heavy ones scatter
                // -19..19 on both axes. maxLife must be nonzero.
                randX = random.nextInt() % scatterRange;
                randY = -1 * Math.abs(random.nextInt() % scatterRange);
                particleLife = Math.abs(random.nextInt() % maxLife);
            } else {
                randX = random.nextInt() % scatterRange;
                randY = random.nextInt() % scatterRange;
                particleLife = Math.abs(random.nextInt() % maxLife);
            }
            go.setParticle(particleIndex, x, y, randX, randY, particleLife);
        }
        this.effectObjects.add(go);
    }

    public void endPartyTurn() {
        // The front entry leaves the queue, its member may act again and its gauge restarts at
        // zero.
        partyMembers[this.partyQueue[0]].selected = false;
        this.canAct[partyMembers[this.partyQueue[0]].typeId] = true;
        actionGauge[partyMembers[this.partyQueue[0]].typeId] = 0;
        // The queue holds partyQueueTop + 1 entries at 0..partyQueueTop. The rest move down one place
        // and the freed last slot becomes -1.
        for (int i = 0; i < this.partyQueueTop; i++) {
            this.partyQueue[i] = this.partyQueue[i + 1];
        }
        this.partyQueue[this.partyQueueTop] = -1;
        this.partyQueueTop--;
    }

    public String[] getSkillLabels(int index, int source) {
        String[] options = null;
        byte id = 0;
        byte max;
        // Source 0 takes the id from partyActors, any other source from partyMembers.
        if (source == 0) {
            id = ((Actor) partyActors.get(index)).typeId;
        } else {
            id = partyMembers[index].typeId;
        }
        // lastSkillIndex holds the highest option index per id, so max + 1 labels are built; a negative
        // value returns null.
        max = lastSkillIndex[id];
        if (max >= 0) {
            options = new String[max + 1];
            for (int i = 0; i < max + 1; i++) {
                options[i] = spellList[learnedSkills[id][i]];
            }
        }
        return options;
    }

    public void showSkillList(int index, int source) {
        String[] options = getSkillLabels(index, source);
        this.skillListMenu = new Menu(null, options, 20, PixelCanvas.screenHeight - 98, 4, 1, 74);
        this.skillListMenu.refresh();
        this.skillListMenu.focused = true;
        this.skillListMenu.modal = true;
        screenState = STATE_BATTLE_MAGIC;
        // Source 0 uses taller rows, records selectedMember and switches to state 37 instead of 32.
        if (source == 0) {
            this.skillListMenu.rowHeight = 24;
            this.skillListMenu.fitHeight();
            this.skillListMenu.fitWidth();
            this.selectedMember = index;
            screenState = 37;
        }
    }

    public void createItemGridMenu() {
        numberImage = resourceLoader.loadImage("/num.i");
        this.itemGridMenu = createItemGrid();
        this.itemGridMenu.posY = PixelCanvas.playAreaY;
        this.itemGridMenu.lines = wrapText(" ", PixelCanvas.bufferWidth - 40);
        this.itemGridMenu.refresh();
        this.itemGridMenu.readOnly = true;
        // lastState keeps the state that was showing before 23.
        this.lastState = screenState;
        screenState = 23;
    }

    public void drawDetailPanel(Graphics g) {
        drawBox(g, PixelCanvas.playAreaX, PixelCanvas.playAreaY, 128, 140, true);
        this.itemGridMenu.paint(g);
        // gridItems rows of -1 have no item and show no name or description.
        if (gridItems[this.itemGridMenu.getSelectedIndex()] >= 0) {
            g.drawString(armNames[gridItems[this.itemGridMenu.getSelectedIndex()]], PixelCanvas.playAreaX + 5, PixelCanvas.playAreaY + 5, TOP_LEFT_ANCHOR);
            String[] desc = wrapText(armDescs[gridItems[this.itemGridMenu.getSelectedIndex()]], 100);
            for (int i = 0; i < desc.length; i++) {
                g.drawString(desc[i], PixelCanvas.playAreaX + 10, PixelCanvas.playAreaY + 80 + (i * 20), TOP_LEFT_ANCHOR);
            }
        }
    }

    public void setPartyMember(int id, boolean add) {
        Actor newMember;
        int partyPos;
        if (add) {
            // Mode 1 looks the id up in entities and mode 0 in partyActors; a missing id leaves
            // everything unchanged.
            int index = indexOfTypeId(id, 1);
            if (index < 0) {
                return;
            }
            newMember = (Actor) entities.get(index);
            newMember.inParty = true;
            int count = partyActors.size();
            if (count > 1) {
                // Keep the last two entries ordered by id.
                if (((Actor) partyActors.get(count - 1)).typeId > newMember.typeId) {
                    Actor lastEntry = (Actor) partyActors.get(count - 1);
                    partyActors.remove(count - 1);
                    partyActors.add(newMember);
                    partyActors.add(lastEntry);
                    lastEntry = null;
                } else {
                    partyActors.add(entities.get(index));
                }
            } else {
                partyActors.add(entities.get(index));
            }
            // The flags for ids 1 and 2 read 2 after joining and 0 after leaving.
            if (id == 1) {
                setVariableValue("R1", 2);
            } else if (id == 2) {
                setVariableValue("R2", 2);
            }
            newMember = null;
        } else {
            partyPos = indexOfTypeId(id, 0);
            if (partyPos < 0) {
                return;
            }
            partyActors.remove(partyPos);
            int entityPos = indexOfTypeId(id, 1);
            ((Actor) entities.get(entityPos)).inParty = false;
            ((Actor) entities.get(entityPos)).following = false;
            if (id == 1) {
                setVariableValue("R1", 0);
            } else if (id == 2) {
                setVariableValue("R2", 0);
            }
        }
    }

    public void loadBackground(String path, ResourceLoader loader) {
        this.backgroundImage = loader.loadImage(path);
        this.introStarted = true;
        this.introWashAlpha = 0;
    }

    public void setFrameImage(int actorTypeId, String path, int w, int h, int sheetFrameNo, int frameNo, int listMode) {
        Image sheetImage = resourceLoader.loadImage(path);
        if (sheetImage == null) {
            // Falls back to battleResources when the main loader returns null.
            sheetImage = battleResources.loadImage(path);
        }
        // Only the first frame of the split is kept.
        dialogImage = PixelCanvas.splitImageFrames(sheetImage, w, h, sheetFrameNo - 1)[0];
        ((Actor) entities.get(indexOfTypeId(actorTypeId, listMode))).faceFrame = (byte) frameNo;
    }

    public void usePortrait(int actorTypeId, boolean on) {
        int index = indexOfTypeId(actorTypeId, 0);
        if (index < 0) {
            return;
        }
        if (on) {
            // Slot 0 loads "/1.i"; faceFrame is then set to (byte) 255, which stores -1.
            dialogImage = resourceLoader.loadImage("/" + (actorTypeId + 1) + ".i");
            ((Actor) partyActors.get(index)).faceFrame = (byte) 255;
            ((Actor) partyActors.get(index)).usesImage = true;
        } else {
            ((Actor) partyActors.get(index)).faceFrame = 0;
            ((Actor) partyActors.get(index)).usesImage = false;
        }
    }

    public void startRingPuzzle(int actorKind, int x, int y, int ringSpacing, String talkScript, String solvedScript) {
        createEntity(actorKind, 7, x, y, false, false, talkScript, null);
        this.ringPuzzleOn = true;
        this.goalScript = solvedScript;
        this.ringGap = ringSpacing;
        // The grid cell is converted to pixels for the ring centre.
        this.ringX = x * this.cellWidth;
        this.ringY = y * this.cellHeight;
        this.digitValues = new int[7][4];
        for (int i = 0; i < this.digitValues.length; i++) {
            this.digitValues[i][0] = 0;
        }
        this.arcX = new int[7];
        this.arcY = new int[7];
        this.arcW = new int[7];
        this.arcH = new int[7];
        this.arcColor = new int[]{15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709};
        this.selectedRing = 7;
        for (int ringIndex = 0; ringIndex < this.arcX.length; ringIndex++) {
            // Ring i extends ringGap * (i + 1) past the centre on each side. With spacing 4,
            // ring 2 starts 12 px up and left and is 24 px larger than the base size.
            this.arcX[ringIndex] = this.ringX - (this.ringGap * (ringIndex + 1));
            this.arcY[ringIndex] = this.ringY - (this.ringGap * (ringIndex + 1));
            this.arcW[ringIndex] = this.baseArcW + (this.ringGap * 2 * (ringIndex + 1));
            this.arcH[ringIndex] = this.baseArcH + (this.ringGap * 2 * (ringIndex + 1));
        }
    }

    // Splits the three-digit value of a ring into hundreds, tens and ones.
    public void updateDigits(int ring) {
        // A negative ring is ignored; 215 splits into 2, 1 and 5.
        if (ring >= 0) {
            this.digitValues[ring][1] = this.digitValues[ring][0] / 100;
            this.digitValues[ring][2] = (this.digitValues[ring][0] - (this.digitValues[ring][1] * 100)) / 10;
            this.digitValues[ring][3] = (this.digitValues[ring][0] - (this.digitValues[ring][1] * 100)) - (this.digitValues[ring][2] * 10);
        }
    }

    public void cycleDigit(int ring, int digitIndex) {
        // Digits are refreshed from the stored value before one is stepped. For example, 12 with
        // digitIndex 3 steps the ones digit to 3, which wraps to 0 and stores 10.
        updateDigits(ring);
        int[] digits = this.digitValues[ring];
        digits[digitIndex] = digits[digitIndex] + 1;
        // Each digit cycles 0, 1, 2 and back to 0, so it only ever indexes the first three
        // digitMap entries.
        if (this.digitValues[ring][digitIndex] > 2) {
            this.digitValues[ring][digitIndex] = 0;
        }
        this.digitValues[ring][0] = (this.digitValues[ring][1] * 100) + (this.digitValues[ring][2] * 10) + this.digitValues[ring][3];
        // Each digit selects one color channel value.
        int[] channels = new int[3];
        for (int i = 0; i < channels.length; i++) {
            // Digit 1 lands in bits 16-23, digit 2 in bits 8-15 and digit 3 in bits 0-7.
            channels[i] = this.digitMap[this.digitValues[ring][i + 1]] << ((channels.length - 1 - i) * 8);
        }
        int colorValue = 0;
        for (int j = 0; j < channels.length; j++) {
            colorValue |= channels[j];
        }
        this.arcColor[ring] = colorValue;
    }

    public void initPathItems() {
        this.pathPuzzleOn = true;
        this.itemSteps = new int[7];
        this.itemLoose = new boolean[7];
        for (int i = 0; i < 7; i++) {
            this.itemSteps[i] = -1;
            this.itemLoose[i] = true;
        }
    }

    public void createPauseMenu() {
        // pauseItems is static and shared; the menu gets a copy, so relabelling row 1 cannot alter
        // it.
        String[] texts = new String[pauseItems.length];
        for (int i = 0; i < pauseItems.length; i++) {
            texts[i] = pauseItems[i];
        }
        // The original label is kept for when a save exists. Without one, row 1 is replaced and
        // disabled.
        String backup = texts[1];
        this.pauseMenu = new Menu(null, texts, 0, 0, 4, 1, 88);
        this.pauseMenu.fitWidth();
        this.pauseMenu.fitHeight();
        if (!this.canSave) {
            this.pauseMenu.labels[1] = "没有记录";
            this.pauseMenu.disabledItem = 1;
        } else {
            this.pauseMenu.labels[1] = backup;
        }
        screenState = 18;
    }

    public void renderBoard() {
        Graphics g = this.backBuffer.getGraphics();
        g.setColor(fillColor);
        // The whole buffer is cleared first, so cells outside the drawn tiles show fillColor.
        g.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
        int left = tileCol();
        int top = tileRow();
        int tileColCount = colsToDraw();
        int tileRowCount = rowsToDraw();
        for (int y = top; y < top + tileRowCount; y++) {
            for (int x = left; x < left + tileColCount; x++) {
                drawTile(g, x, y, left, top);
            }
        }
        // Records the tile origin the buffer now holds.
        this.prevCol = left;
        this.prevRow = top;
    }

    public void startPathPuzzle() {
        initPathItems();
    }

    public void releaseImages() {
        // When nothing is cached, the other fields are left as they are.
        if (this.ballImage == null) {
            return;
        }
        this.ballImage = null;
        this.switchFrames = null;
        this.fireFrames = null;
        this.switchPromptTexts = null;
        this.switchHintTexts = null;
        this.fireCount = 0;
        this.switchToggles = 0;
        this.catchReady = true;
        this.sceneActive = false;
        this.sceneWaiting = false;
        System.gc();
    }

    public Menu createMenu(String[] items) {
        Menu menu = new Menu(null, items, 20, 20, items.length, 1, 150);
        menu.fitWidth();
        menu.fitHeight();
        menu.focused = false;
        return menu;
    }

    public Image[] collectItemIcons() {
        int count = 0;
        for (int armId = 0; armId < ownedCounts.length; armId++) {
            gridItems[armId] = -1;
            // Same unlock test as hasUsableItems; the two must change together.
            if (readArmValue(armId, this.slotColumn) >= 5 && ownedCounts[armId] > 0) {
                // count never exceeds armId, so this in-place compaction only overwrites indices
                // already visited; the unused tail stays -1.
                gridItems[count] = (byte) armId;
                count++;
            }
        }
        Image[] result = null;
        if (count > 0) {
            result = new Image[count];
            // The arm sheet is split into 16x16 frames once and cached in armImages[1].
            if (armImages[1] == null) {
                armImages[1] = PixelCanvas.splitImageFrames(resourceLoader.loadImage("/arm.i"), 16, 16, -1);
            }
            // gridItems holds the ids the loop above counted, in order.
            for (int index = 0; index < count; index++) {
                result[index] = armImages[1][gridItems[index]];
            }
        }
        return result;
    }

    public void shiftHistory() {
        // Copies from the end, so no row is overwritten before it is read. The oldest row drops
        // out and row 0 receives the player.
        for (int i = this.heroTrail.length - 1; i > 0; i--) {
            this.heroTrail[i][0] = this.heroTrail[i - 1][0];
            this.heroTrail[i][1] = this.heroTrail[i - 1][1];
            this.heroTrail[i][2] = this.heroTrail[i - 1][2];
        }
        this.heroTrail[0][0] = player.mapX;
        this.heroTrail[0][1] = player.mapY;
        this.heroTrail[0][2] = player.direction;
    }

    public boolean hasUsableItems() {
        boolean ready = false;
        for (int i = 0; i < ownedCounts.length; i++) {
            // An item counts when its arm value at the current level is at least 5 and at least
            // one is held.
            if (readArmValue(i, this.slotColumn) >= 5 && ownedCounts[i] > 0) {
                ready = true;
            }
        }
        return ready;
    }

    public void processEntry(Actor a) {
        // Only on-screen actors are handled. A passable actor outside the party calls moveRandomly
        // in its own direction and a passable party member stays put; otherwise moveRandomly gets
        // direction 1.
        if (isOnScreen(a)) {
            if (isPassable(a)) {
                if (!a.inParty) {
                    moveRandomly(a, a.direction);
                    return;
                }
                return;
            }
            moveRandomly(a, 1);
        }
    }

    public void runScriptFile(String path) {
        if (path != null) {
            loadTextFile(battleResources, path);
        }
        path = null;
        System.gc();
    }

    public boolean hasSavedRecords() {
        boolean result = false;
        try {
            // Passing true creates "S1" if it is missing, so a fresh store reports no records; any
            // exception also reports false.
            RecordStore rs = RecordStore.openRecordStore("S1", true);
            if (rs.getNumRecords() > 0) {
                result = true;
            } else {
                result = false;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    public void drawFloatingImage(Graphics g, int index) {
        // Images 32 px or more from the player's drawn position on either axis stay still.
        if (Math.abs((player.mapX + player.hitOffsetX) - this.floatingX[index]) >= 32 || Math.abs((player.mapY + player.hitOffsetY) - this.floatingY[index]) >= 32) {
            g.drawImage(this.dieImages[this.floatingKinds[index]][this.floaterFrame], this.floatingX[index] + mapOffsetX, this.floatingY[index] + mapOffsetY, TOP_LEFT_ANCHOR);
            return;
        }
        // Near the player the image circles around its position.
        if (this.floaterOrbitStep >= 24) {
            this.floaterOrbitStep = 0;
        }
        g.drawImage(this.dieImages[this.floatingKinds[index]][this.floaterFrame], this.floatingX[index] + mapOffsetX + ((this.cosTable[this.floaterOrbitStep] * this.floaterOrbitRadius) / 1000), this.floatingY[index] + mapOffsetY + ((this.sinTable[this.floaterOrbitStep] * this.floaterOrbitRadius) / 1000), TOP_LEFT_ANCHOR);
        this.floaterOrbitStep++;
    }

    public boolean sendSms(String number, String text) {
        MessageConnection smsconn = null;
        boolean result = true;
        try {
            String url = "sms://" + number;
            smsconn = (MessageConnection) Connector.open(url);
            TextMessage txtmsg = (TextMessage) smsconn.newMessage("text");
            txtmsg.setAddress(url);
            txtmsg.setPayloadText(text);
            smsconn.send(txtmsg);
        } catch (Throwable t) {
            result = false;
        }
        // The connection is closed even after a failed send.
        if (smsconn != null) {
            try {
                smsconn.close();
            } catch (Exception ioe) {
                result = false;
            }
        }
        return result;
    }

    public String readResourceHeader(String path) {
        String header = "";
        InputStream is = null;
        byte[] data = new byte[4];
        try {
            is = getClass().getResourceAsStream(path);
            // read may fill fewer than 4 bytes, leaving zeros. A missing resource makes
            // getResourceAsStream return null, and the failure returns "".
            is.read(data);
            is.close();
            // Bytes are decoded with the platform default encoding.
            header = new String(data);
            is = null;
        } catch (Exception e) {
            System.out.println("readUTF Error." + e.toString());
            is = null;
        }
        return header;
    }
}
