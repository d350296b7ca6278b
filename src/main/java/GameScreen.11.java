import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameScreen extends PixelCanvas implements Runnable {
    // Cosine and sine in 15 degree steps, scaled by 1000.
    int[] cosTable = {1000,966,866,707,500,256,0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256,0,256,500,707,866,966};
    /**
     * Entry k is the angle 15 * k degrees; sinTable equals cosTable shifted by six entries (90
     * degrees).
     */
    int[] sinTable = {0,256,500,707,866,966,1000,966,866,707,500,256,0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256};
    Image[][] dieImages = new Image[3][];
    public int rowSpacing = 20;
    public int[] posX = new int[20];
    public int[] posY = new int[20];
    public int[] slotLevels = new int[20];
    public static int alphaLevel = 133;
    public static int redLevel = 0;
    public static int greenLevel = 0;
    public static int blueLevel = 0;
    /**
     * The products overflow int once alphaLevel exceeds 127 and the sum wraps negative, but the
     * bits still form 0xAARRGGBB; alpha 133 with black gives 0x85000000.
     */
    public static int packedColor = (alphaLevel * 16777216) + (redLevel * 65536) + (greenLevel * 256) + blueLevel;
    static int[] buttonX = {100,81,62,102,86};
    static int[] levelThresholds = {14,34,61,50,80};
    static byte[] levelTableC;
    static byte[] armBytes;
    static byte[] levelTableB;
    /**
     * These bytes double as table dimensions in the readers below. defenseLevel is the entry width
     * in bytes and the others are entries per id, so changing one reshapes every lookup.
     */
    static byte attackPower = 18;
    static byte defenseLevel = 2;
    static byte magicLevel = 10;
    static byte speedLevel = 6;
    static final String[] pauseItems = {"保存游戏", "继续上次", "游戏设置", "返回主菜单"};
    static final String[] optionLabels = {"透明：", "红：", "绿：", "蓝：", "音效：", "恢复默认值"};
    static byte screenState;
    static Image[] fontImages;
    static Image numberImage;
    static Image adImage;
    Image backgroundImage;
    Image backBuffer;
    Image[][] armImages;
    static ResourceLoader battleResources;
    static ResourceLoader resourceLoader;
    static int fillColor = 0;
    byte lastState;
    static Actor player;
    static ObjectList entities = new ObjectList(30);
    static ObjectList activeEntries = new ObjectList(3);
    static Actor[] partyMembers;
    static Actor[] activeMembers;
    public static int offsetX2;
    public static int offsetY2;
    int[] damageValues;
    int cellWidth;
    int cellHeight;
    static boolean busy;
    boolean canSave;
    public static Random random = new Random();
    int drawnCol;
    int drawnRow;
    public static String[] itemNames2;
    public static String[] armDescs;
    public int activeSlot;
    int[][] formation;
    static byte[] armTypes;
    static int[] itemCounts2;
    byte levelIndex;
    static int[] attackBonus = new int[3];
    Menu mainMenu;
    Menu battleMenu2;
    Menu battleMenu;
    Menu infoMenu;
    Menu gameOverMenu;
    public int[] activeIndices;
    public int levelCount;
    public int activeIndex3;
    public static int[] actionGauge;
    public int gridX;
    public int gridY;
    public int heroDirection;
    public ObjectList effectQueue2;
    public byte[][] bitMasks;
    public byte[] dataBytes;
    public byte statusCode;
    public boolean backgroundReady2;
    public static Image dialogImage;
    public int itemSpacing;
    public int centerX;
    public int centerY;
    public int[] arcX;
    public int[] arcY;
    public int[] arcW;
    public int[] arcH;
    public int[] arcColor;
    public int[][] digitValues;
    public int ringCount;
    public boolean checkMode;
    public int[] digitMap;
    int baseY;
    int baseX;
    public String bgName;
    public int[] counts;
    public boolean[] queueFlags;
    public boolean fading;
    public Image cachedScreen;
    public Image[] keyFrames;
    public Image[] secondaryImages;
    public int frameCounter2;
    public int loadedIndex;
    public boolean finished2;
    public boolean sceneActive;
    public String[] labelTexts;
    public String[] shotDescs;
    public boolean sceneWaiting;
    public boolean[] canAct;
    boolean multiSelect;
    int animFrame;
    int blinkCount;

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
            PixelCanvas.drawFrameBuffer(g,packedColor,x + 3,y + 3,w - 6,h - 6,false);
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
            g.setClip(0,0,PixelCanvas.bufferWidth,PixelCanvas.screenWidth);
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
            text = battleResources.getText(key);
        }
        if (text == null) {
            text = resourceLoader.getText(key);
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
    public static int readArmValue(int id, int level) {
        // Each id owns magicLevel entries of defenseLevel bytes, after a leading 2-byte skip. So
        // id 1, level 3 reads bytes 28 and 29 (20 + 6 + 2). The high byte is not masked, so
        // results are signed, -32768 to 32767.
        int offset = (id * magicLevel * defenseLevel) + (level * defenseLevel) + (1 * defenseLevel);
        return (armBytes[offset] << 8) | (armBytes[offset + 1] & 255);
    }

    public static int readLevelTableB(int id, int level) {
        // Same layout with speedLevel entries per id: id 1, level 3 reads bytes 20 and 21 (12 + 6
        // + 2).
        int offset = (id * speedLevel * defenseLevel) + (level * defenseLevel) + (defenseLevel);
        return (levelTableB[offset] << 8) | (levelTableB[offset + 1] & 255);
    }

    public static int readLevelTableC(int id, int level) {
        // Same layout with attackPower entries per id: id 1, level 3 reads bytes 44 and 45 (36 + 6
        // + 2).
        int offset = (id * attackPower * defenseLevel) + (level * defenseLevel) + (defenseLevel);
        return (levelTableC[offset] << 8) | (levelTableC[offset + 1] & 255);
    }

    public void clearSelection(boolean group) {
        if (group) {
            // When the bitMasks entry for the acting member at the chosen row is 1, every party
            // member is deselected; otherwise only the one at activeIndex3.
            if (bitMasks[partyMembers[activeIndices[0]].id][gameOverMenu.selectedIndex()] == 1) {
                for (int i = 0; i < partyMembers.length; i++) {
                    partyMembers[i].selected = false;
                }
            } else {
                partyMembers[activeIndex3].selected = false;
            }
        } else if (multiSelect) {
            for (int i2 = 0; i2 < activeMembers.length; i2++) {
                activeMembers[i2].selected = false;
            }
        } else {
            activeMembers[activeIndex3].selected = false;
        }
        // -1 means nothing is selected; selectFirstFree only acts in that case.
        this.activeIndex3 = -1;
    }

    public void selectFirstFree() {
        busy = true;
        if (this.activeIndex3 == -1) {
            boolean need = true;
            int i = 0;
            // At least one member must be enabled; otherwise the wrapping search never ends.
            while (need) {
                if (!activeMembers[i].disabled) {
                    int i2 = i;
                    activeMembers[i2].selected = true;
                    this.activeIndex3 = i;
                    need = false;
                } else {
                    i++;
                    if (i > activeMembers.length - 1) {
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
        int x = 0;
        int y = 0;
        int x4 = this.gridX * this.cellWidth;
        int y4 = this.gridY * this.cellHeight;
        // Rows 0..15 all get the hero's pixel position and direction, so formation needs at least
        // 16 rows.
        for (int i = 0; i < 16; i++) {
            this.formation[i][x] = x4;
            this.formation[i][1] = y4;
            this.formation[i][2] = this.heroDirection;
        }
        player.x = x4;
        player.y = y4;
        ((Canvas) this).repaint();
    }

    public void createMainMenu() {
        mainMenu = new Menu(null, optionLabels, 0, 0, 6, 1, 76);
        refreshSoundLabel();
        mainMenu.fitWidth();
        mainMenu.fitHeight();
        // The fixed width replaces what fitWidth computed.
        mainMenu.width = 115;
        mainMenu.refresh();
        screenState = 75;
    }

    public void drawColorBars(Graphics g, int x, int y) {
        int x0 = x;
        int y0 = y;
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int i2 = x;
            int i3 = y + (i * 20);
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
                g.fillRect(i2, i3, 2, 8);
                i2 += 2;
            }
            g.drawImage(adImage, x + ((value / 8) * 2) - 2, i3 - 2, 4 | 16);
        }
    }

    public void moveSelection(Actor[] group, int delta) {
        // Without a current selection nothing changes. -2 steps forward and -1 steps back,
        // skipping disabled members and wrapping; other deltas do nothing.
        if (this.activeIndex3 >= 0) {
            switch (delta) {
                case -2:
                    group[this.activeIndex3].selected = false;
                    boolean search2 = true;
                    while (search2) {
                        this.activeIndex3++;
                        if (this.activeIndex3 > group.length - 1) {
                            this.activeIndex3 = 0;
                        }
                        if (!group[this.activeIndex3].disabled) {
                            group[this.activeIndex3].selected = true;
                            search2 = false;
                        }
                    }
                    break;
                case -1:
                    group[this.activeIndex3].selected = false;
                    boolean search = true;
                    while (search) {
                        this.activeIndex3--;
                        if (this.activeIndex3 < 0) {
                            this.activeIndex3 = group.length - 1;
                        }
                        if (!group[this.activeIndex3].disabled) {
                            group[this.activeIndex3].selected = true;
                            search = false;
                        }
                    }
                    break;
            }
        }
    }

    public void spawnEffect(int x, int y, int count, int speed, int type, int rand, boolean heavy) {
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
            go = new GameObject(resourceLoader.getImage(names[index]), count, rand);
            go.setAnimation(0, 4);
        } else {
            Image[] images = new Image[names.length];
            for (int i = 0; i < images.length; i++) {
                images[i] = resourceLoader.getImage(names[i]);
            }
            go = new GameObject(images, count, rand);
            go.setAnimation(2, 2);
        }
        int i3 = 20;
        for (int i2 = 0; i2 < count; i2++) {
            int randX;
            int randY;
            int t;
            if (!heavy) {
                // Light effects scatter -19..19 sideways and -19..0 vertically; heavy ones scatter
                // -19..19 on both axes. speed must be nonzero.
                randX = random.nextInt() % i3;
                randY = -1 * Math.abs(random.nextInt() % i3);
                t = Math.abs(random.nextInt() % speed);
            } else {
                randX = random.nextInt() % i3;
                randY = random.nextInt() % i3;
                t = Math.abs(random.nextInt() % speed);
            }
            go.setParticle(i2, x, y, randX, randY, t);
        }
        this.effectQueue2.add(go);
    }

    public void removeSelectedSlot() {
        // The front entry leaves the queue, its member may act again and its gauge restarts at
        // zero.
        partyMembers[this.activeIndices[0]].selected = false;
        this.canAct[partyMembers[this.activeIndices[0]].id] = true;
        actionGauge[partyMembers[this.activeIndices[0]].id] = 0;
        // The queue holds levelCount + 1 entries at 0..levelCount. The rest move down one place
        // and the freed last slot becomes -1.
        for (int i = 0; i < this.levelCount; i++) {
            this.activeIndices[i] = this.activeIndices[i + 1];
        }
        this.activeIndices[this.levelCount] = -1;
        this.levelCount--;
    }

    public String[] getOptionTexts(int index, int source) {
        String[] options = null;
        byte id = 0;
        byte max;
        // Source 0 takes the id from activeEntries, any other source from partyMembers.
        if (source == 0) {
            id = ((Actor) activeEntries.get(index)).id;
        } else {
            id = partyMembers[index].id;
        }
        // dataBytes holds the highest option index per id, so max + 1 labels are built; a negative
        // value returns null.
        max = dataBytes[id];
        if (max >= 0) {
            options = new String[max + 1];
            for (int i = 0; i < max + 1; i++) {
                options[i] = spellList[bitMasks[id][i]];
            }
        }
        return options;
    }

    public void showOptionMenu(int index, int source) {
        String[] options = getOptionTexts(index, source);
        this.gameOverMenu = new Menu(null, options, 20, PixelCanvas.screenWidth - 98, 4, 1, 74);
        this.gameOverMenu.refresh();
        this.gameOverMenu.focused = true;
        this.gameOverMenu.modal = true;
        screenState = 32;
        // Source 0 uses taller rows, records activeSlot and switches to state 37 instead of 32.
        if (source == 0) {
            this.gameOverMenu.rowHeight = 24;
            this.gameOverMenu.fitHeight();
            this.gameOverMenu.fitWidth();
            this.activeSlot = index;
            screenState = 37;
        }
    }

    public void createInfoMenu() {
        numberImage = resourceLoader.getImage("/num.i");
        this.infoMenu = createStatusPanel();
        this.infoMenu.top = PixelCanvas.pixelCount;
        this.infoMenu.lines = wrapText(" ", PixelCanvas.bufferWidth - 40);
        this.infoMenu.refresh();
        this.infoMenu.readOnly = true;
        // lastState keeps the state that was showing before 23.
        this.lastState = screenState;
        screenState = 23;
    }

    public void drawDetailPanel(Graphics g) {
        drawBox(g, PixelCanvas.columnOffset, PixelCanvas.pixelCount, 128, 140, true);
        this.infoMenu.draw(g);
        // armTypes rows of -1 have no item and show no name or description.
        if (armTypes[this.infoMenu.selectedIndex()] >= 0) {
            g.drawString(itemNames2[armTypes[this.infoMenu.selectedIndex()]], PixelCanvas.columnOffset + 5, PixelCanvas.pixelCount + 5, 0x10 | 4);
            String[] desc = wrapText(armDescs[armTypes[this.infoMenu.selectedIndex()]], 100);
            for (int i = 0; i < desc.length; i++) {
                g.drawString(desc[i], PixelCanvas.columnOffset + 10, PixelCanvas.pixelCount + 80 + (i * 20), 20);
            }
        }
    }

    public void toggleSlot(int id, boolean add) {
        Actor e;
        int index2;
        if (add) {
            // Mode 1 looks the id up in entities and mode 0 in activeEntries; a missing id leaves
            // everything unchanged.
            int index = indexOfUnitById(id, 1);
            if (index < 0) {
                return;
            }
            e = (Actor) entities.get(index);
            e.inParty = true;
            int count = activeEntries.size();
            if (count > 1) {
                // Keep the last two entries ordered by id.
                if (((Actor) activeEntries.get(count - 1)).id > e.id) {
                    Actor temp = (Actor) activeEntries.get(count - 1);
                    activeEntries.remove(count - 1);
                    activeEntries.add(e);
                    activeEntries.add(temp);
                    temp = null;
                } else {
                    activeEntries.add((Actor) entities.get(index));
                }
            } else {
                activeEntries.add((Actor) entities.get(index));
            }
            // The flags for ids 1 and 2 read 2 after joining and 0 after leaving.
            if (id == 1) {
                setFlag("R1", 2);
            } else if (id == 2) {
                setFlag("R2", 2);
            }
            e = null;
        } else {
            index2 = indexOfUnitById(id, 0);
            if (index2 < 0) {
                return;
            }
            activeEntries.remove(index2);
            int index3 = indexOfUnitById(id, 1);
            ((Actor) entities.get(index3)).inParty = false;
            ((Actor) entities.get(index3)).following = false;
            if (id == 1) {
                setFlag("R1", 0);
            } else if (id == 2) {
                setFlag("R2", 0);
            }
        }
    }

    public void loadBackground(String path, ResourceLoader loader) {
        this.backgroundImage = loader.getImage(path);
        this.backgroundReady2 = true;
        this.statusCode = 0;
    }

    public void setFrameImage(int slot, String path, int w, int h, int frames, int frameNo, int action) {
        Image resourceLoader2 = resourceLoader.getImage(path);
        if (resourceLoader2 == null) {
            // Falls back to battleResources when the main loader returns null.
            resourceLoader2 = battleResources.getImage(path);
        }
        // Only the first frame of the split is kept.
        dialogImage = PixelCanvas.splitImageFrames(resourceLoader2, w, h, frames - 1)[0];
        ((Actor) entities.get(indexOfUnitById(slot, action))).faceFrame = (byte) frameNo;
    }

    public void setSlotFlag(int slot, boolean on) {
        int index = indexOfUnitById(slot, 0);
        if (index < 0) {
            return;
        }
        if (on) {
            // Slot 0 loads "/1.i"; faceFrame is then set to (byte) 255, which stores -1.
            dialogImage = resourceLoader.getImage("/" + (slot + 1) + ".i");
            ((Actor) activeEntries.get(index)).faceFrame = (byte) 255;
            ((Actor) activeEntries.get(index)).customFace = true;
        } else {
            ((Actor) activeEntries.get(index)).faceFrame = (byte) 0;
            ((Actor) activeEntries.get(index)).customFace = false;
        }
    }

    public void initTextPanel(int count, int x, int y, int speed, String text, String bgm) {
        createEntity(count, 7, x, y, false, false, text, null);
        this.checkMode = true;
        this.bgName = bgm;
        this.itemSpacing = speed;
        // The grid cell is converted to pixels for the ring centre.
        this.centerX = x * this.cellWidth;
        this.centerY = y * this.cellHeight;
        this.digitValues = new int[7][4];
        for (int i = 0; i < this.digitValues.length; i++) {
            this.digitValues[i][0] = 0;
        }
        this.arcX = new int[7];
        this.arcY = new int[7];
        this.arcW = new int[7];
        this.arcH = new int[7];
        this.arcColor = new int[]{15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709};
        this.ringCount = 7;
        for (int i2 = 0; i2 < this.arcX.length; i2++) {
            // Ring i extends itemSpacing * (i + 1) past the centre on each side. With spacing 4,
            // ring 2 starts 12 px up and left and is 24 px larger than the base size.
            this.arcX[i2] = this.centerX - (this.itemSpacing * (i2 + 1));
            this.arcY[i2] = this.centerY - (this.itemSpacing * (i2 + 1));
            this.arcW[i2] = this.baseY + (this.itemSpacing * 2 * (i2 + 1));
            this.arcH[i2] = this.baseX + (this.itemSpacing * 2 * (i2 + 1));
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
        int[] iArr = this.digitValues[ring];
        iArr[digitIndex] = iArr[digitIndex] + 1;
        // Each digit cycles 0, 1, 2 and back to 0, so it only ever indexes the first three
        // digitMap entries.
        if (this.digitValues[ring][digitIndex] > 2) {
            this.digitValues[ring][digitIndex] = 0;
        }
        this.digitValues[ring][0] = (this.digitValues[ring][1] * 100) + (this.digitValues[ring][2] * 10) + this.digitValues[ring][3];
        // Each digit selects one color channel value.
        int[] hex = new int[3];
        for (int i = 0; i < hex.length; i++) {
            // Digit 1 lands in bits 16-23, digit 2 in bits 8-15 and digit 3 in bits 0-7.
            hex[i] = this.digitMap[this.digitValues[ring][i + 1]] << ((hex.length - 1 - i) * 8);
        }
        int colorValue = 0;
        for (int j = 0; j < hex.length; j++) {
            colorValue |= hex[j];
        }
        this.arcColor[ring] = colorValue;
    }

    public void resetSlots() {
        this.fading = true;
        this.counts = new int[7];
        this.queueFlags = new boolean[7];
        for (int i = 0; i < 7; i++) {
            this.counts[i] = -1;
            this.queueFlags[i] = true;
        }
    }

    public void createLoadMenu() {
        // pauseItems is static and shared; the menu gets a copy, so relabelling row 1 cannot alter
        // it.
        String[] texts = new String[pauseItems.length];
        for (int i = 0; i < pauseItems.length; i++) {
            texts[i] = pauseItems[i];
        }
        // The original label is kept for when a save exists. Without one, row 1 is replaced and
        // disabled.
        String backup = texts[1];
        this.battleMenu2 = new Menu(null, texts, 0, 0, 4, 1, 88);
        this.battleMenu2.fitWidth();
        this.battleMenu2.fitHeight();
        if (!this.canSave) {
            this.battleMenu2.labels[1] = "没有记录";
            this.battleMenu2.disabledItem = 1;
        } else {
            this.battleMenu2.labels[1] = backup;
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
        int tw = lastCol();
        int th = lastRow();
        for (int y = top; y < top + th; y++) {
            for (int x = left; x < left + tw; x++) {
                drawTile(g, x, y, left, top);
            }
        }
        // Records the tile origin the buffer now holds.
        this.drawnCol = left;
        this.drawnRow = top;
    }

    public void resetState() {
        resetSlots();
    }

    public void releaseImages() {
        // When nothing is cached, the other fields are left as they are.
        if (this.cachedScreen == null) {
            return;
        }
        this.cachedScreen = null;
        this.keyFrames = null;
        this.secondaryImages = null;
        this.labelTexts = null;
        this.shotDescs = null;
        this.frameCounter2 = 0;
        this.loadedIndex = 0;
        this.finished2 = true;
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

    public Image[] collectArmImages() {
        int count = 0;
        for (int i2 = 0; i2 < itemCounts2.length; i2++) {
            armTypes[i2] = -1;
            // Same unlock test as hasUnlockedItems; the two must change together.
            if (readArmValue(i2, this.levelIndex) >= 5 && itemCounts2[i2] > 0) {
                // count never exceeds i2, so this in-place compaction only overwrites indices
                // already visited; the unused tail stays -1.
                armTypes[count] = (byte) i2;
                count++;
            }
        }
        Image[] result = null;
        if (count > 0) {
            result = new Image[count];
            // The arm sheet is split into 16x16 frames once and cached in armImages[1].
            if (armImages[1] == null) {
                armImages[1] = PixelCanvas.splitImageFrames(resourceLoader.getImage("/arm.i"), 16, 16, -1);
            }
            int index = 0;
            for (int i3 = armTypes[0]; i3 < itemCounts2.length; i3++) {
                if (itemCounts2[i3] > 0) {
                    result[index] = armImages[1][i3];
                    index++;
                }
            }
        }
        return result;
    }

    public void shiftHistory() {
        // Copies from the end, so no row is overwritten before it is read. The oldest row drops
        // out and row 0 receives the player.
        for (int i = this.formation.length - 1; i > 0; i--) {
            this.formation[i][0] = this.formation[i - 1][0];
            this.formation[i][1] = this.formation[i - 1][1];
            this.formation[i][2] = this.formation[i - 1][2];
        }
        this.formation[0][0] = player.x;
        this.formation[0][1] = player.y;
        this.formation[0][2] = player.direction;
    }

    public boolean hasUnlockedItems() {
        boolean ready = false;
        for (int i = 0; i < itemCounts2.length; i++) {
            // An item counts when its arm value at the current level is at least 5 and at least
            // one is held.
            if (readArmValue(i, this.levelIndex) >= 5 && itemCounts2[i] > 0) {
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

    public void saveEntry(String path) {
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

    public void drawEnemy(Graphics g, int index) {
        // Images 32 px or more from the player's drawn position on either axis stay still.
        if (Math.abs((player.x + player.offsetX) - this.posX[index]) >= 32 || Math.abs((player.y + player.offsetY) - this.posY[index]) >= 32) {
            g.drawImage(this.dieImages[this.slotLevels[index]][this.blinkCount], this.posX[index] + offsetX2, this.posY[index] + offsetY2, 20);
            return;
        }
        // Near the player the image circles around its position.
        if (this.animFrame >= 23) {
            this.animFrame = 0;
        }
        g.drawImage(this.dieImages[this.slotLevels[index]][this.blinkCount], this.posX[index] + offsetX2 + ((this.cosTable[this.animFrame] * this.rowSpacing) / 1000), this.posY[index] + offsetY2 + ((this.sinTable[this.animFrame] * this.rowSpacing) / 1000), 20);
        this.animFrame++;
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
