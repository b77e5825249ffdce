import javax.microedition.lcdui.Image;

// Game data, progress, level loading and saving
public final class GameState2
{
	private static GameState2	instance;

	// progress
	public static int			sceneId;
	public static int			mapX;
	public static int			mapY;
	public static byte			startDirection;
	public static int			mapId;
	public static byte			saveSlot;
	// per save slot: {used, hero index, level}
	public static int[][]		heroInfo;
	public static int			heroType;
	public static int[]			variables;
	public static int[]			variablesCopy;
	public static int[]			variablesDefault;
	public static int[]			monsterStates;
	public static int[]			noteStates;
	public static boolean[]		flags;
	public static boolean[]		enabledFlags;
	public static boolean[]		chestOpened;
	public static boolean[]		eventFlags;
	public static boolean[]		mapUnlocked;
	// world map entries: {scene id, x, y}
	public static short[][]		mapEntries;

	// tables
	public static int[][]		heroTable;
	public static int[][]		statTable;
	public static int[][]		angleTable;
	public static int[][]		bonusTable;
	public static int[][]		effectTable;
	public static short[][]	skillTable;
	public static short[][]		skillNames;
	public static short[][]		skillDescriptions;
	public static short[][]		heroNames;
	public static String[]		expLabels;
	public static String[]		entityNames;
	public static byte[]		markerKinds;
	public static short[][][]	menuTable;
	// [table][entry] = {type, id, amount, chance per mille}
	public static short[][][]	rewards;
	public static short[][][]	lines;
	public static short[][]		questNames;
	public static short[][]		questTexts;
	public static short[][]		monsterNames;
	public static short[][]		monsterTexts;
	public static short[][]		noteNames;
	public static short[][]		noteTexts;
	// [template] = {sheet id, AI id, stat 1, stat 2}
	public static int[][]		npcTable;
	public static int			minSpeed;
	public static int			maxSpeed;

	// the level loaded
	public static String		levelName;
	public static String		levelSubtitle;
	public static byte			levelMusic;

	// art
	public static Image[]		digitImages;
	public static Sprite[]		digitSprites;
	public static MapData		statusSprite;
	public static MapData		skillPanelSprite;
	public static MapData		stage;
	public static MapData		dialog;

	private GameState2()
	{
	}

	public static GameState2 getInstance()
	{
		if (instance == null)
		{
			instance = new GameState2();
		}
		return instance;
	}

	// Allocates the tables once
	public static void init()
	{
		if (heroInfo != null)
		{
			return;
		}
		heroInfo = new int[2][3];
		variables = new int[256];
		variablesCopy = new int[256];
		variablesDefault = new int[256];
		monsterStates = new int[256];
		noteStates = new int[256];
		flags = new boolean[64];
		enabledFlags = new boolean[64];
		chestOpened = new boolean[64];
		eventFlags = new boolean[10];
		mapEntries = new short[0][];
		mapUnlocked = new boolean[0];
		heroTable = new int[5][5];
		statTable = new int[5][0];
		angleTable = new int[0][];
		bonusTable = new int[0][];
		effectTable = new int[0][];
		skillTable = new short[0][];
		skillNames = new short[0][];
		skillDescriptions = new short[0][];
		heroNames = new short[10][0];
		expLabels = new String[5];
		entityNames = new String[0];
		markerKinds = new byte[0];
		menuTable = new short[1][0][];
		rewards = new short[0][][];
		lines = new short[0][][];
		questNames = new short[256][0];
		questTexts = new short[256][0];
		monsterNames = new short[256][0];
		monsterTexts = new short[256][0];
		noteNames = new short[256][0];
		noteTexts = new short[256][0];
		npcTable = new int[0][];
		// digit strips by Painter's digit set; sets without a strip stay null
		digitImages = new Image[9];
		for (int i = 0; i < digitImages.length; i++)
		{
			digitImages[i] = ByteUtil.loadImage("/u/d" + i);
		}
	}

	// New-game progress; keeps heroInfo and saveSlot
	public static void reset()
	{
		init();
		clear(variables);
		clear(variablesCopy);
		clear(variablesDefault);
		clear(monsterStates);
		clear(noteStates);
		flags = new boolean[flags.length];
		enabledFlags = new boolean[enabledFlags.length];
		chestOpened = new boolean[chestOpened.length];
		sceneId = 0;
		mapX = 0;
		mapY = 0;
		startDirection = 1;
		heroType = 0;
		GameState.buffer = new byte[skillTable.length];
		for (int i = 0; i < GameState.buffer.length; i++)
		{
			GameState.buffer[i] = 1;
		}
	}

	private static void clear(int[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			values[i] = 0;
		}
	}

	public static void initMaps()
	{
		mapUnlocked = new boolean[mapEntries.length];
	}

	public static void initQuests()
	{
		clear(monsterStates);
		clear(noteStates);
	}

	public static boolean save(String name)
	{
		return false;
	}

	// Rewrites the slot summary
	public static void save()
	{
		save("2012_lv");
	}

	public static void loadFrom(String name)
	{
	}

	// Makes sure the emote bank is loaded
	public static void prepareTexts()
	{
		dialog = stage;
	}

	public static void prepare()
	{
	}

	public static void clear()
	{
	}

	public static void loadLevel(int id)
	{
	}

	public static void loadResources()
	{
	}

	public static void loadMap(int id)
	{
	}

	public static void loadUnits(int id)
	{
	}

	public static void initEvents()
	{
	}

	public static void initTriggers()
	{
	}

	public static void initScripts()
	{
	}
}
