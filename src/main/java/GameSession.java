import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Game data, progress, level loading and saving
public final class GameSession
{
	private static GameSession	instance;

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
	public static int			minLevel;
	public static int			maxLevel;

	// the level loaded
	public static String		levelName;
	public static String		levelSubtitle;
	public static byte			levelMusic;

	// art
	public static Image[]		digitImages;
	public static Sprite[]		digitSprites;
	public static MapData		statusSprite;
	public static MapData		skillPanelSprite;
	public static MapData		effectBank;
	public static MapData		dialog;

	// the scene a new game starts in
	private static final int		startScene	= 3;

	// levels by scene id: {tile map id, music id, start x, start y, start direction}
	private static final short[][]	levels		= { null, null, null, { 3, 2, 64, 96, 3 }, null, null, { 6, 2, 40, 64, 1 } };

	// level texts by scene id: {primary tile sheet, secondary tile sheet, name, subtitle}
	private static final String[][]	levelTexts	= { null, null, null, { "a", "b", "\u9752\u77f3\u6751", "\u5e8f\u7ae0" }, null, null,
			{ "a", "b", "\u5317\u5c71\u9053", "\u7b2c\u4e00\u7ae0" } };

	// unit records by scene id, 16 bytes each: kind, id, x (2), y (2), direction, bank or template id,
	// layer, flag index, chest loot or AI unit's exp factor, chest bits (1 locked, 2 opens on touch) or
	// AI unit's drop table, AI id (2; byte 13 is a scenery unit's marker kind, -1 none), shown, bit 0
	// mirrored
	private static final byte[][][]	levelUnits	= {
			null,
			null,
			null,
			{ { 6, 0, 0, 64, 0, 96, 3, -1, 0, 0, 0, 0, 0, 0, 1, 0 }, { 1, 0, 0, 112, 0, -80, 1, 0, 0, 0, 0, 0, 0, -1, 1, 0 },
					{ 5, 1, 0, -128, 0, 64, 1, 0, 0, 0, 0, 0, 0, -1, 1, 0 }, { 2, 1, 1, 64, 0, 64, 1, -1, 0, 0, 0, 0, 0, 0, 1, 0 },
					{ 11, 0, 0, 0, 0, 0, 1, -1, 0, 0, 0, 0, 0, -1, 1, 0 } },
			null,
			null,
			{ { 6, 0, 0, 40, 0, 64, 1, -1, 0, 0, 0, 0, 0, 0, 1, 0 }, { 1, 0, 0, 96, 0, 96, 1, 0, 0, 0, 0, 0, 0, -1, 1, 0 },
					{ 7, 0, 1, 64, 0, 96, 2, 1, 0, 0, 5, 3, 0, 11, 1, 0 }, { 4, 0, 0, 112, 0, -16, 1, 0, 0, 0, 1, 0, 0, -1, 1, 0 },
					{ 4, 1, 0, -96, 0, -16, 1, 0, 0, 0, 2, 1, 0, -1, 1, 0 }, { 4, 2, 0, -48, 0, -16, 1, 0, 0, 0, 4, 1, 0, -1, 1, 0 } } };

	private GameSession()
	{
	}

	public static GameSession getInstance()
	{
		if (instance == null)
		{
			instance = new GameSession();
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
		// world map entries: {scene id, x, y}
		mapEntries = new short[][] { { 3, 64, 96 }, { 6, 40, 64 } };
		mapUnlocked = new boolean[0];
		// per hero index: {max energy, stat 0, max HP, stat 1, stat 2}
		heroTable = new int[][] { { 500, 10, 100, 10, 5 }, null, null, { 500, 20, 100, 5, 10 }, { 500, 30, 100, 0, 0 } };
		// per hero index: (first animation, turn mode) for idle, walk
		statTable = new int[][] { { 0, 3, 4, 3 }, null, null, { 0, 3, 4, 3, 8, 3 }, { 0, 3, 4, 3 } };
		// per companion/monster template: (animation, turn mode) for idle, walk, attack
		angleTable = new int[][] { { 0, 0, 1, 0, 2, 0 }, { 0, 0, 1, 0, 2, 0 } };
		bonusTable = new int[0][];
		// {chance %, duration, count, (effect, value) x count}: 0 defence at 50 %, 1 knock-back 3 px a tick
		effectTable = new int[][] { { 100, 30, 1, 11, 50 }, { 100, 4, 1, 12, 3 } };
		// per skill: {label in /ai/100.hy, -, -, -, energy cost, -, cooldown ticks, upgrade price}
		skillTable = new short[][] { { 0, 0, 0, 0, 50, 0, 40, 500 }, { 0, 0, 0, 0, 50, 0, 40, 500 }, { 0, 0, 0, 0, 50, 0, 40, 500 },
				{ 0, 0, 0, 0, 50, 0, 40, 500 }, { 4, 0, 0, 0, 100, 0, 75, 1000 }, { 0, 0, 0, 0, 50, 0, 40, 500 } };
		skillNames = new short[][] { { 30, 31 }, { 32, 33 }, { 34, 35 }, { 36, 37 }, { 38, 39 }, { 40, 41 } };
		// 0..3 the skill page's rows, 4..7 the skill-group page's icons
		skillDescriptions = new short[][] { { 42, 43, 44 }, { 45, 46, 47 }, { 48, 49, 50 }, { 51, 52, 53 }, { 54, 55, 56 },
				{ 57, 58, 59 }, { 60, 61, 62 }, { 63, 64, 65 } };
		heroNames = new short[10][0];
		expLabels = new String[5];
		// names by unit id: the hero's (0), the village elder's (1)
		entityNames = new String[] { "\u5c11\u5e74", "\u6751\u957f" };
		markerKinds = new byte[0];
		// trade and shop lists by stage: {type, id}; stage 0 is also the pause menu's shops
		menuTable = new short[][][] { { { 3, 0 }, { 3, 1 }, { 3, 2 } } };
		// 1 chest 0, 2 mystery chest 1, 3 monster drops, 4 mystery chest 2
		rewards = new short[][][] { { { 3, 0, 1, 1000 } }, { { 3, 0, 1, 1000 }, { 7, 0, 100, 1000 } }, { { 3, 0, 1, 1000 } },
				{ { 3, 0, 1, 1000 } }, { { 3, 0, 1, 1000 }, { 3, 1, 1, 1000 } } };
		// speech-bubble lines by bubble id: glyph rows
		lines = new short[][][] { { { 1, 2, 3 } } };
		questNames = new short[256][0];
		questTexts = new short[256][0];
		monsterNames = new short[256][0];
		monsterTexts = new short[256][0];
		noteNames = new short[256][0];
		noteTexts = new short[256][0];
		questNames[10] = new short[] { 70, 71 };
		questNames[11] = new short[] { 72, 73 };
		questTexts[10] = new short[] { 74, 75, 76 };
		questTexts[11] = new short[] { 77, 78, 79 };
		monsterNames[10] = new short[] { 80, 81 };
		monsterNames[11] = new short[] { 82, 83 };
		monsterTexts[10] = new short[] { 84, 85, 86 };
		monsterTexts[11] = new short[] { 87, 88, 89 };
		noteNames[10] = new short[] { 90, 91 };
		noteNames[11] = new short[] { 92, 93 };
		noteTexts[10] = new short[] { 94, 95, 96 };
		noteTexts[11] = new short[] { 97, 98, 99 };
		// 0 companion, 1 monster
		npcTable = new int[][] { { 1, 10, 0, 0 }, { 1, 11, 0, 0 } };
		minLevel = 1;
		maxLevel = 99;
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
		sceneId = startScene;
		// no spawn point: the level's start
		mapX = -1;
		mapY = -1;
		heroType = 0;
		GameState.skillLevels = new byte[skillTable.length];
		for (int i = 0; i < GameState.skillLevels.length; i++)
		{
			GameState.skillLevels[i] = 1;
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

	// Writes a slot ("2012_1", "2012_2") and then the slot list, or the slot list alone ("2012_lv")
	public static boolean save(String name)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (!name.equals("2012_lv"))
			{
				writeProgress(out);
				write(name, bytes.toByteArray());
				bytes.reset();
				heroInfo[saveSlot][0] = 1;
				heroInfo[saveSlot][1] = GameState.player.heroIndex;
				heroInfo[saveSlot][2] = GameState.level;
			}
			for (int i = 0; i < heroInfo.length; i++)
			{
				writeInts(out, heroInfo[i]);
			}
			write("2012_lv", bytes.toByteArray());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// Rewrites the slot summary
	public static void save()
	{
		save("2012_lv");
	}

	// Reads the slot list, or a slot into a new GameState; a missing store leaves things as they are
	public static void loadFrom(String name)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(read(name)));
			if (name.equals("2012_lv"))
			{
				for (int i = 0; i < heroInfo.length; i++)
				{
					heroInfo[i] = readInts(in);
				}
				return;
			}
			GameState.createInstance();
			sceneId = in.readInt();
			mapX = in.readInt();
			mapY = in.readInt();
			startDirection = in.readByte();
			GameState.player.heroIndex = in.readInt();
			heroType = in.readInt();
			GameState.debtMode = in.readBoolean();
			GameState.level = in.readInt();
			GameState.exp = in.readInt();
			GameState.coins = in.readInt();
			GameState.energy = in.readInt();
			GameState.maxEnergy = in.readInt();
			GameState.counter = in.readInt();
			GameState.ready = in.readBoolean();
			GameState.checked = in.readBoolean();
			GameState.inventory = new short[in.readInt()][][];
			for (int i = 0; i < GameState.inventory.length; i++)
			{
				GameState.inventory[i] = ByteUtil.readTable(in, GameState.inventory[i]);
			}
			GameState.itemSlots = ByteUtil.readTable(in, GameState.itemSlots);
			GameState.shortcuts = ByteUtil.readTable(in, GameState.shortcuts);
			GameState.skillSlots = ByteUtil.readTable(in, GameState.skillSlots);
			GameState.defaultTypes = readInts(in);
			GameState.skillLevels = readBytes(in);
			variables = readInts(in);
			variablesCopy = readInts(in);
			variablesDefault = readInts(in);
			monsterStates = readInts(in);
			noteStates = readInts(in);
			flags = readFlags(in);
			enabledFlags = readFlags(in);
			chestOpened = readFlags(in);
			mapUnlocked = readFlags(in);
			ItemShop.purchaseTimers = readBytes(in);
		}
		catch (Exception e)
		{
		}
	}

	// Slot layout: scene, position, direction, hero form, hero type, form flag, level, exp, coins,
	// energy, energy cap, counter, two flags, bag pages, equipment, shortcuts, skill slots, default
	// types, skill levels, variables (three copies), list states, flags, opened chests, open maps,
	// purchases
	private static void writeProgress(DataOutputStream out) throws Exception
	{
		out.writeInt(mapId);
		out.writeInt(GameState.player.x);
		out.writeInt(GameState.player.y);
		out.writeByte(GameState.player.direction);
		out.writeInt(GameState.player.heroIndex);
		out.writeInt(heroType);
		out.writeBoolean(GameState.debtMode);
		out.writeInt(GameState.level);
		out.writeInt(GameState.exp);
		out.writeInt(GameState.coins);
		out.writeInt(GameState.energy);
		out.writeInt(GameState.maxEnergy);
		out.writeInt(GameState.counter);
		out.writeBoolean(GameState.ready);
		out.writeBoolean(GameState.checked);
		out.writeInt(GameState.inventory.length);
		for (int i = 0; i < GameState.inventory.length; i++)
		{
			writeTable(out, GameState.inventory[i]);
		}
		writeTable(out, GameState.itemSlots);
		writeTable(out, GameState.shortcuts);
		writeTable(out, GameState.skillSlots);
		writeInts(out, GameState.defaultTypes);
		writeBytes(out, GameState.skillLevels);
		writeInts(out, variables);
		writeInts(out, variablesCopy);
		writeInts(out, variablesDefault);
		writeInts(out, monsterStates);
		writeInts(out, noteStates);
		writeFlags(out, flags);
		writeFlags(out, enabledFlags);
		writeFlags(out, chestOpened);
		writeFlags(out, mapUnlocked);
		writeBytes(out, ItemShop.purchaseTimers);
	}

	private static void write(String name, byte[] data) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	private static byte[] read(String name) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, false);
		try
		{
			return store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	// The table layout ByteUtil.readTable reads
	private static void writeTable(DataOutputStream out, short[][] table) throws Exception
	{
		out.writeInt(table.length);
		for (int i = 0; i < table.length; i++)
		{
			out.writeShort(table[i].length);
			for (int j = 0; j < table[i].length; j++)
			{
				out.writeShort(table[i][j]);
			}
		}
	}

	private static void writeInts(DataOutputStream out, int[] values) throws Exception
	{
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
		{
			out.writeInt(values[i]);
		}
	}

	private static int[] readInts(DataInputStream in) throws Exception
	{
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = in.readInt();
		}
		return values;
	}

	private static void writeBytes(DataOutputStream out, byte[] values) throws Exception
	{
		out.writeInt(values.length);
		out.write(values);
	}

	private static byte[] readBytes(DataInputStream in) throws Exception
	{
		byte[] values = new byte[in.readInt()];
		in.readFully(values);
		return values;
	}

	private static void writeFlags(DataOutputStream out, boolean[] values) throws Exception
	{
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
		{
			out.writeBoolean(values[i]);
		}
	}

	private static boolean[] readFlags(DataInputStream in) throws Exception
	{
		boolean[] values = new boolean[in.readInt()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = in.readBoolean();
		}
		return values;
	}

	// Makes sure the emote bank is loaded
	public static void prepareTexts()
	{
		dialog = effectBank;
	}

	public static void prepare()
	{
	}

	// Drops the previous level's units
	public static void clear()
	{
		for (int i = 0; i < GameScene.unitCount; i++)
		{
			GameScene.units[i].reset();
		}
		GameScene.unitCount = 0;
		GameScene.visibleUnitCount = 0;
		GameScene.characterCount = 0;
		GameScene.visibleCharacterCount = 0;
	}

	// Level header: name, music, and the start where no spawn point is set
	public static void loadLevel(int id)
	{
		mapId = id;
		levelMusic = (byte) levels[id][1];
		levelName = levelTexts[id][2];
		levelSubtitle = levelTexts[id][3];
		for (int i = 0; i < mapEntries.length; i++)
		{
			if (mapEntries[i][0] == id)
			{
				mapUnlocked[i] = true;
			}
		}
		if (mapX < 0)
		{
			mapX = levels[id][2];
			mapY = levels[id][3];
			startDirection = (byte) levels[id][4];
		}
	}

	// HUD banks, the shared effect bank and the hero's art
	public static void loadResources()
	{
		if (effectBank == null)
		{
			statusSprite = MapData.loadMap("/u/st");
			skillPanelSprite = MapData.loadMap("/u/sk");
			effectBank = MapData.loadMap("/u/fx");
			digitSprites = new Sprite[] { Sprite.load("n0") };
		}
		GameState.selectHero(GameState.player.heroIndex);
	}

	public static void loadMap(int id)
	{
		GameApp.getInstance().mapId = (byte) levels[id][0];
		GameApp.getInstance().primarySheetName = levelTexts[id][0];
		GameApp.getInstance().secondarySheetName = levelTexts[id][1];
	}

	// Creates the level's units from their records, the player among them
	public static void loadUnits(int id)
	{
		GameScene scene = GameScene.getInstance();
		GameScene.units = new Actor[levelUnits[id].length];
		scene.sortedUnits = new short[GameScene.units.length];
		for (int i = 0; i < levelUnits[id].length; i++)
		{
			byte[] record = levelUnits[id][i];
			Actor unit = createUnit(record);
			unit.kind = record[0];
			unit.id = record[1];
			unit.setPosition(ByteUtil.toWord(record[2], record[3]), ByteUtil.toWord(record[4], record[5]));
			unit.setDirection(record[6]);
			unit.spriteId = record[7];
			unit.layer = record[8];
			unit.flagIndex = record[9];
			unit.active = record[14] == 1;
			unit.flipped = (record[15] & 1) != 0;
			unit.restore(record);
			scene.addUnit(unit);
		}
	}

	private static Actor createUnit(byte[] record)
	{
		switch (record[0])
		{
			case 6:
				return GameState.player;
			case 2:
				return new NoopEntity();
			case 7:
			case 8:
				return new EnemySprite();
			case 11:
				return new SpeechBubble();
		}
		MapData bank = MapData.loadMap("/n/p" + record[7]);
		switch (record[0])
		{
			case 4:
				return new Chest(bank.image, bank.attributes, bank.frameData, bank.animations, null);
			case 5:
				return new MarkerScene(bank.image, bank.attributes, bank.frameData, bank.animations, null);
			default:
				return new PlainScene(bank.image, bank.attributes, bank.frameData, bank.animations, null);
		}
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
