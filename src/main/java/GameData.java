/*
 * Loads game tables from bundled resources into static arrays, then builds item records and reward
 * sprites from them. loadTables must run before getPaletteColor, createEntry, sumColumns or
 * scatterSprites, because each of these reads attributes by origin. Origins 1 to 4 are read from
 * the resource, and slot 0 is a one-cell placeholder. loadMapData fills mapData on its first call
 * and returns early after that. scatterSprites rolls each reward row of an origin, spawns a sprite
 * near an actor, and adds an item built by createEntry to the game state.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData
{
	public static short[][][] attributes;

	public static short[][][] tables;

	public static final int[] palette         = { 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff };

	public static byte[][][] mapData;

	private static int[] upgradeBonus = { 90, 160, 250, 360, 430, 500, 600 };

	public static void loadMapData()
	{
		// Returns early once the map has loaded, so the resource is read at most once.
		if (GameData.mapData != null) return;
		DataInputStream in = new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream(
				"/d/es.hy"));
		try
		{
			GameData.mapData = ByteUtil.readArray(in, GameData.mapData);
			in.close();
		}
		catch (IOException e)
		{
		}
	}

	public static void loadTables()
	{
		try
		{
			DataInputStream in = new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream(
					"/d/i.hy"));
			// Slot 0 of both arrays holds a single zero cell. Slots 1 to 4 are read in pairs,
			// table first and then attributes, which must match the order of records in the
			// resource.
			attributes = new short[5][][];
			tables = new short[5][][];
			tables[0] = new short[][] { new short[] { 0 } };
			attributes[0] = new short[][] { new short[] { 0 } };
			for (int i = 1; i < 5; i++)
			{
				tables[i] = ByteUtil.readTable(in, tables[i]);
				attributes[i] = ByteUtil.readTable(in, attributes[i]);
			}
			in.close();
		}
		catch (IOException e)
		{
		}
	}

	public static int getPaletteColor(final int origin, int index)
	{
		// Column 3 of an attribute row selects a palette entry, so its value must lie in 0 to 4.
		return palette[attributes[origin][index][3]];
	}

	public static void scatterSprites(int origin, Actor actor)
	{
		for (int i = 0, distance, angle; i < GameSession.rewards[origin].length; i++)
			if ((distance = ByteUtil.random(0, 999)) < GameSession.rewards[origin][i][3])
			{
				// distance is reused as a spawn radius of 10 to 20. Multiplying it by cos or sin
				// and shifting right by 10 treats those values as scaled by 1024.
				distance = ByteUtil.random(10, 20);
				angle = ByteUtil.random(0, 359);
				// Origin 7 has no attribute table, so its sprite id is fixed at 27.
				short id = GameSession.rewards[origin][i][0] == 7 ? 27
						: attributes[GameSession.rewards[origin][i][0]][GameSession.rewards[origin][i][1]][0];
				Entity sprite = SpriteManager.getInstance().acquire();
				sprite.setup(GameMenu.shopSprites, id, -1, 0, 0, actor.x + (distance * ByteUtil.cos(angle) >> 10),
						actor.y + (distance * ByteUtil.sin(angle) >> 10), 0xe + (i << 2), 0);
				sprite.target = GameState.player;
				sprite.setMode(3, -1, 2, 0, 0);
				final short amount= GameSession.rewards[origin][i][2];
				GameState.getInstance().addItem(
						createEntry(GameSession.rewards[origin][i][0], GameSession.rewards[origin][i][1],amount));
				sprite.setItem(GameSession.rewards[origin][i][0], GameSession.rewards[origin][i][1], amount);
			}
	}

	public static int sumColumns(int column)
	{
		int value = attributes[1][0][column];

		// Adds the first n upgradeBonus entries, where n is itemSlots[0][3]. For n = 2 the result
		// is column + 90 + 160. n must stay within 0 to 7, the length of the table.
		for (int i = 0; i < GameState.itemSlots[0][3]; i++)
			value += upgradeBonus[i];
		return value;
	}

	public static short[] createEntry(final int origin, final int index, int amount)
	{
		// The record has a 5-slot header plus the number of extra slots given by attribute column
		// 4, and that count is also stored at index 4. Origin 7 gets no extra slots.
		short[] itemData = new short[5 + (origin == 7 ? 0 : attributes[origin][index][4])];

		itemData[0] = (short) origin;
		itemData[1] = (short) index;
		itemData[2] = (short) amount;
		itemData[3] = 0;
		itemData[4] = origin == 7 ? 0 : attributes[origin][index][4];
		return itemData;
	}
}
