/*
 * Loads a sprite sheet's tile rectangles and frame layouts from a binary resource, and draws one
 * frame as a set of transformed image regions. load reads a byte count of tiles, each four shorts.
 * It then reads a byte count of frames, each a byte count of parts made of four shorts: tile,
 * transform, x offset and y offset. Finally it pairs these with the image of the same name. draw
 * walks one frame's parts and shifts each position by the tile's size, so transformed tiles stay
 * anchored at their offset.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	private short[][]	attrs;

	private short[][][]	frames;

	public Image		image;

	private short		transform;

	private int			drawX;

	private int			drawY;

	private int			tileIndex;

	private Sprite(Image image, short attrs[][], short[][][] frames)
	{
		this.attrs = attrs;
		this.frames = frames;
		this.image = image;
	}

	public static Sprite load(String name)
	{
		DataInputStream in = new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream(
				"/c/" + name + ".hy"));
		try
		{
			// Each tile row holds four shorts. draw passes columns 2 and 3 as the source position
			// and columns 0 and 1 as the region sizes.
			short attrs[][] = new short[in.readUnsignedByte()][4];
			for (int i = 0; i < attrs.length; i++)
				for (int j = 0; j < 4; j++)
					attrs[i][j] = in.readShort();
			final short[][][] frames = new short[in.readUnsignedByte()][][];
			for (int i = 0; i < frames.length; i++)
			{
				frames[i] = new short[in.readUnsignedByte()][4];
				for (int j = 0; j < frames[i].length; j++)
					for (int k = 0; k < 4; k++)
						frames[i][j][k] = in.readShort();
			}
			in.close();
			return new Sprite(ByteUtil.loadImage("/c/" + name), attrs, frames);
		}
		catch (IOException e)
		{
			// On a read error the stack trace is printed and null is returned, so callers must
			// handle a null sprite.
			e.printStackTrace();
		}
		return null;
	}

	public final void draw(Graphics g, int frameIndex, int x, int y)
	{
		for (int i = 0; i < frames[frameIndex].length; i++)
		{
			tileIndex = frames[frameIndex][i][0];
			transform = frames[frameIndex][i][1];
			drawX = x + frames[frameIndex][i][2];
			drawY = y + frames[frameIndex][i][3];
			// transforms above 3 swap the tile's width and height
			if (transform > 3)
			{
				// For transforms 4 and up, x first moves left by column 0, and that move is undone
				// when bit 1 is set. Bit 0 lifts y by column 1. Example: transform 5 with column 0
				// = 16 and column 1 = 8 moves x by −16 and y by −8.
				drawX -= attrs[tileIndex][0];
				if ((transform & 0x2) != 0) drawX += attrs[tileIndex][0];
				if ((transform & 0x1) != 0) drawY -= attrs[tileIndex][1];
			}
			else
			{
				if ((transform & 0x1) != 0) drawX -= attrs[tileIndex][1];
				if ((transform & 0x2) != 0) drawY -= attrs[tileIndex][0];
			}
			Painter.drawRegionClippedAlt(g, image, attrs[tileIndex][2], attrs[tileIndex][3], attrs[tileIndex][1],
					attrs[tileIndex][0], transform, drawX, drawY);
		}
	}
}
