import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends PixelCanvas implements Runnable
{
	public static final int MAX_LEVEL=7;

	public static GameMenu imageCache;

	Image[] tileImages;

	static ResourceLoader battleResources;
	static ResourceLoader resourceLoader;

	static Actor player;

	static ObjectList entities = new ObjectList(30);
	static ObjectList activeEntries = new ObjectList(3);

	// Tile map geometry
	byte bytesPerTile;
	// Scroll and camera state
	public static int offsetX2;
	public static int offsetY2;
	String currentText;
	String[] mapTexts;
	int[] damageValues;
	byte[] collisionMap;
	int lineOffset;
	int mapCols;

	int cellWidth;
	int cellHeight;
	int xtilesMostrados;
	int ytilesMostrados;

	static boolean flagCy;
	static boolean downPressed;
	static boolean flagBT;
	static boolean flagO;
	static boolean exitRequested2;

	int readPos;

	GameObject largePool;
	GameObject battlePanel;
	public boolean hasPanels;

	Image backImage2;
	Image badgeImage;
	Image backBuffer;
	Image cursorImage;

	String lastLabel;
	String extraName;

	String statusText;
	int countAr;
	int countAp;
	int countAn;
	boolean flagA;

	boolean finished;
	int counterCS;
	boolean attacking;

	Image[] alertFrames;

	static byte[][] equipSlots = new byte[3][5];

	int[] colOffsets;
	int[] levels;
	
	static int[] atkBonus = new int[3];
	static int[] hpMax = new int[3];
	static int[] baseDef = new int[3];
	static int[] mpMax = new int[3];
	int[] baseValuesE;
	int[] baseValuesF;

	public static String currentFile;
	public ObjectList effectQueue2;
	public byte[] rawBytes;
	public boolean dirty2;
	public static Image dialogImage;
	
	public void advanceSlot(int slot)
	{
		colOffsets[slot] = getMaxHp(slot);
		levels[slot]++;
		int num2 = 100;
		int[] array = new int[4];
		switch (slot)
		{
			case 0:
				array[0] = 105;
				array[1] = 102;
				array[2] = 105;
				array[3] = 104;
				break;
			case 1:
				array[0] = 104;
				array[1] = 102;
				array[2] = 104;
				array[3] = 103;
				break;
			case 2:
				array[0] = 103;
				array[1] = 104;
				array[2] = 103;
				array[3] = 102;
				break;
		}
		
		for (int cell=0;cell<4;cell++)
		{
			// Equipment bonuses are taken off before the growth scaling and put back afterwards,
			// so only the base stats are scaled and item bonuses stay as given.
			applyItemBonus(slot, equipSlots[slot][cell], cell, -1);
		}
		if (levels[slot] > 40 && levels[slot] <= 50)
		{
			array[0] = 101;
			array[1] = 101;
			array[2] = 101;
			array[3] = 101;
		}
		else if (levels[slot] >= 50 && levels[slot] < 60)
		{
			array[0] = 108;
			array[1] = 108;
			array[2] = 108;
			array[3] = 108;
			num2 = 105;
		}
		else if (levels[slot] >= 70 && levels[slot] < 90)
		{
			array[0] = 108;
			array[1] = 108;
			array[2] = 108;
			array[3] = 108;
			num2 = 106;
		}
		else if (levels[slot] >= 90 && levels[slot] < 120)
		{
			array[0] = 121;
			array[1] = 121;
			array[2] = 121;
			array[3] = 121;
			num2 = 120;
		}
		else if (levels[slot] >= 120)
		{
			array[0] = 201;
			array[1] = 201;
			array[2] = 201;
			array[3] = 201;
			num2 = 200;
		}
		// Integer growth is truncated. For example, with slot 0 below level 41, a hpMax of 200
		// becomes 200 * 105 / 100 = 210.
		hpMax[slot] = hpMax[slot] * array[0] / num2;
		mpMax[slot] = mpMax[slot] * array[1] / num2;
		baseValuesE[slot] = baseValuesE[slot] * array[2] / num2;
		baseValuesF[slot] = baseValuesF[slot] * array[3] / num2;
		for (int part = 0; part < 4; part++)
		{
			applyItemBonus(slot, equipSlots[slot][part], part, 1);
		}
		atkBonus[slot] = hpMax[slot];
		baseDef[slot] = mpMax[slot];
	}

	boolean flagBv;
	public Image backImage;
	public int counterCl;
	public int colSel;
	public int cellPad;
	public Image[] cellImages;

	public boolean flagEr;
	public boolean hasBackground;
	public int animSpeed;
	public static Sprite heroSprite;

	public boolean setMap(String name)
	{
		lastLabel = name;
		// Asking for the current map again keeps its loaded resources and returns at once.
		if (statusText.compareTo(name) == 0)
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
		statusText = name;
		battleResources = new ResourceLoader(name);
		setMode(3);
		return flag;
	}

	public final int tileCol()
	{
		// A zero or negative cell size yields column 0 rather than dividing by zero.
		if (cellWidth <= 0)
		{
			return 0;
		}
		// Scroll offsets are taken by absolute value. For example, offsetX2=-50 with 16-pixel
		// cells gives column 3.
		return Math.abs(offsetX2) / cellWidth;
	}

	public final int tileRow()
	{
		if (cellHeight <= 0)
		{
			return 0;
		}
		return Math.abs(offsetY2) / cellHeight;
	}

	public final int lastCol()
	{
		// When the map edge lines up exactly with the buffer edge, no partial tile shows.
		// Otherwise one extra column is drawn for the partly visible tile.
		if (lineOffset * cellWidth + offsetX2 == PixelCanvas.bufferWidth)
		{
			return xtilesMostrados;
		}
		return xtilesMostrados + 1;
	}

	public final int lastRow()
	{
		if (mapCols * cellHeight + offsetY2 == PixelCanvas.screenWidth)
		{
			return ytilesMostrados;
		}
		return ytilesMostrados + 1;
	}

	// Cells hold two bytes each and follow a four-byte header
	public final int tileValue(int tx, int ty, int off)
	{
		// The cell index is the row-major offset plus the four header bytes. For example, a map 20
		// tiles wide with tx=3, ty=2, off=1 reads byte 91. Math.abs folds signed bytes to
		// non-negative values.
		return Math.abs((int)collisionMap[((lineOffset * ty + tx) * 2 + off + 4)]);
	}

	public byte readByte()
	{
		return collisionMap[readPos++];
	}


	public boolean loadMap(String mapFile, String tilesName)
	{
		// Map file "/n.m" selects stage n+1. Any other name leaves the stage unchanged.
		if (mapFile.compareTo("/0.m") == 0)
		{
			imageCache.stage = 1;
		}
		else if (mapFile.compareTo("/1.m") == 0)
		{
			imageCache.stage = 2;
		}
		else if (mapFile.compareTo("/2.m") == 0)
		{
			imageCache.stage = 3;
		}
		else if (mapFile.compareTo("/3.m") == 0)
		{
			imageCache.stage = 4;
		}
		else if (mapFile.compareTo("/4.m") == 0)
		{
			imageCache.stage = 5;
		}
		else if (mapFile.compareTo("/5.m") == 0)
		{
			imageCache.stage = 6;
		}
		else if (mapFile.compareTo("/6.m") == 0)
		{
			imageCache.stage = 7;
		}
		else if (mapFile.compareTo("/7.m") == 0)
		{
			imageCache.stage = 8;
		}
		else if (mapFile.compareTo("/8.m") == 0)
		{
			imageCache.stage = 9;
		}
		else if (mapFile.compareTo("/9.m") == 0)
		{
			imageCache.stage = 10;
		}
		else if (mapFile.compareTo("/10.m") == 0)
		{
			imageCache.stage = 11;
		}
		setMode(4);
		backBuffer = null;
		cursorImage = null;
		if (largePool != null)
		{
			largePool = null;
		}
		if (battlePanel != null)
		{
			battlePanel = null;
		}
		if (hasPanels)
		{
			if (largePool == null)
			{
				largePool = new GameObject(20);
			}
			if (battlePanel == null)
			{
				battlePanel = new GameObject(10);
			}
		}
		System.gc();
		clearCaches();
		heroSprite = null;
		hasBackground = true;
		effectQueue2.clear();
		flagO = false;
		flagBT = false;
		downPressed = false;
		flagCy = false;
		exitRequested2 = false;
		flagEr = false;
		finished = false;
		attacking = false;
		flagBv = false;
		flagA = false;
		dirty2 = false;
		offsetY2 = 0;
		offsetX2 = 0;
		colSel = 0;
		counterCl = 0;
		counterCS = 0;
		cellPad = 0;
		animSpeed = 0;
		backImage2 = null;
		badgeImage = null;
		alertFrames = null;
		dialogImage = null;
		backImage = null;
		cellImages = null;
		collisionMap = null;
		System.gc();
		currentText = currentFile;
		mapTexts = null;
		countAr = 0;
		releaseImages();
		player.reset();
		entities.add(player);
		activeEntries.add(player);
		// The reader must start at 0 so the header is read from the new map bytes.
		readPos = 0;
		collisionMap = battleResources.readBytes(mapFile);
		// Header: map size in tiles, then tile size in pixels
		lineOffset = readByte();
		mapCols = readByte();
		cellWidth = readByte();
		cellHeight = readByte();
		// This skips the tile cells to reach the text table. For example, a 20 by 15 map with 2
		// bytes per tile skips 600 bytes.
		readPos += lineOffset * mapCols * bytesPerTile;
		// Table of ids with their texts
		byte count = readByte();
		mapTexts = new String[count];
		damageValues = new int[count];
		int index = 0;
		for (int i = 0; i < count; ++i)
		{
			// The id is a big-endian 16-bit value. The low byte is masked so it does not
			// sign-extend; for example, bytes 0x01, 0x2C give 300.
			int id = (readByte() << 8) | (readByte() & 0xff);
			byte nameLength = readByte();
			damageValues[index] = id;
			String name = new String(collisionMap, readPos, nameLength);
			readPos += nameLength;
			mapTexts[index] = name;
			++index;
		}
		extraName = tilesName;
		loadTiles(tilesName);
		// This must run after the header and loadTiles. A zero tile size here throws
		// ArithmeticException.
		xtilesMostrados = PixelCanvas.bufferWidth / cellWidth;
		ytilesMostrados = PixelCanvas.screenWidth / cellHeight;
		if (backBuffer == null)
		{
			// The buffer is one tile larger than the visible tile count in each direction, so
			// partial tiles fit while scrolling.
			backBuffer = Image.createImage((xtilesMostrados + 1) * cellWidth, (ytilesMostrados + 1) * cellHeight);
		}
		if (cursorImage == null)
		{
			cursorImage = Image.createImage((xtilesMostrados + 1) * cellWidth, cellHeight);
		}
		countAn = 0;
		countAp = 0;
		setMode(3);
		if (getVariableValue("R1") == 2)
		{
			createEntity(1, 7, player.x / cellWidth, player.y / cellHeight, true, true, null, null);
		}
		if (getVariableValue("R2") == 2)
		{
			createEntity(2, 7, player.x / cellWidth, player.y / cellHeight, true, true, null, null);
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
		for (int i = 0; i < damageValues.length; ++i)
		{
			// This returns the first matching id whose text is present, or -1 if there is none.
			if (id == damageValues[i] && mapTexts[i] != null)
			{
				return i;
			}
			
		}
		return -1;
	}

	public static boolean isSoftKey(int key)
	{
		if (key == -6 || key == 53 || key == -5)
		{
			return true;
		}
		return false;
	}

}
