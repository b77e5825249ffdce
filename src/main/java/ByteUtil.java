import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ByteUtil
{
	private static final Random	random	= new Random();

	// sin of 0..90 degrees, scaled by 1024
	private static final short[]	sines	= new short[91];

	static
	{
		for (int i = 0; i <= 90; i++)
		{
			sines[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
		}
	}

	// Image resources are PNGs: the path names the file without its extension
	public static final Image loadImage(final String path)
	{
		try
		{
			return Image.createImage(path + ".png");
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	// Inclusive on both ends
	public static final int random(final int lo, final int hi)
	{
		if (hi <= lo)
		{
			return lo;
		}
		return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
	}

	// Degrees; 0 = +x, 90 = +y (down)
	public static final int sin(int deg)
	{
		deg = (deg % 360 + 360) % 360;
		if (deg <= 90)
		{
			return sines[deg];
		}
		if (deg <= 180)
		{
			return sines[180 - deg];
		}
		if (deg <= 270)
		{
			return -sines[deg - 180];
		}
		return -sines[360 - deg];
	}

	public static final int cos(final int deg)
	{
		return sin(deg + 90);
	}

	// Direction of (dx, dy) in degrees, 0..359
	public static final int angleTo(final int dx, final int dy)
	{
		if (dx == 0 && dy == 0)
		{
			return 0;
		}
		final int ax = Math.abs(dx);
		final int ay = Math.abs(dy);
		int a = 0;
		// smallest angle of the first quadrant whose tangent reaches ay / ax
		while (a < 90 && (long) sines[90 - a] * ay > (long) sines[a] * ax)
		{
			a++;
		}
		if (dx < 0)
		{
			a = 180 - a;
		}
		if (dy < 0)
		{
			a = 360 - a;
		}
		return a % 360;
	}

	public static final int compare(final int a, final int b)
	{
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	// Signed big-endian 16-bit word
	public static final int toWord(final int hi, final int lo)
	{
		return (short) (hi << 8 | lo & 0xFF);
	}

	// Script directions already use the internal codes (0 up, 1 down, 2 left, 3 right)
	public static final byte directionOf(final byte dir)
	{
		return dir;
	}

	// Base max HP for a level
	public static final int stat3ForLevel(final int level)
	{
		return 100 + 20 * (level - 1);
	}

	// Base attack for a level
	public static final int stat4ForLevel(final int level)
	{
		return 10 + 3 * (level - 1);
	}

	// Base agility for a level
	public static final int stat6ForLevel(final int level)
	{
		return 10 + (level - 1);
	}

	// Base defence for a level
	public static final int stat7ForLevel(final int level)
	{
		return 5 + 2 * (level - 1);
	}

	// Tables: an int row count, then each row as its length and its elements
	public static final byte[][] readTable(final DataInputStream in, final byte[][] old) throws IOException
	{
		final byte[][] table = new byte[in.readInt()][];
		for (int i = 0; i < table.length; i++)
		{
			table[i] = new byte[in.readByte() & 0xFF];
			in.readFully(table[i]);
		}
		return table;
	}

	public static final short[][] readTable(final DataInputStream in, final short[][] old) throws IOException
	{
		final short[][] table = new short[in.readInt()][];
		for (int i = 0; i < table.length; i++)
		{
			table[i] = new short[in.readShort()];
			for (int j = 0; j < table[i].length; j++)
			{
				table[i][j] = in.readShort();
			}
		}
		return table;
	}

	public static final byte[][][] readArray(final DataInputStream in, final byte[][][] old) throws IOException
	{
		final byte[][][] array = new byte[in.readInt()][][];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = readTable(in, array[i]);
		}
		return array;
	}

	public static final String[] readStrings(final DataInputStream in, final String[] old) throws IOException
	{
		final String[] strings = new String[in.readInt()];
		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = in.readUTF();
		}
		return strings;
	}
}
