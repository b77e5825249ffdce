import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor
{
	// body and attack box (top, bottom, left, right of each) for a unit whose sheet has none
	private static final short[]	defaultBox	= { -12, -1, -6, 5, -12, -1, -6, 5 };

	public int			x;
	public int			y;
	public byte			kind;
	public byte			id;
	public byte			direction;
	public int			angle;
	public short		spriteId;
	public int			frameDelay	= 1;
	public Image		image;
	public byte[][]		attributes;
	public byte[][][]	frameData;
	public byte[][]		animations;
	public short[][]	boxes;
	public int			animIndex;
	public int			animFrame;
	private int			animTick;
	public boolean		flipped;
	public boolean		active;
	public boolean		solid;
	public boolean		touched;
	public boolean		finished;
	public boolean		isCharacter;
	public int			phase;
	public int			layer;
	public int			index;
	public int			flagIndex;
	public int			counter;
	public int			aiMode;

	public Actor()
	{
		this.isCharacter = this instanceof Character;
	}

	public Actor(Image image, byte[][] attributes, byte[][][] frameData, byte[][] animations, short[][] boxes)
	{
		this();
		this.image = image;
		this.attributes = attributes;
		this.frameData = frameData;
		this.animations = animations;
		this.boxes = boxes;
	}

	// Sets the unit up from its level record
	public abstract void restore(byte[] record);

	public abstract void update();

	public void updateAnimation()
	{
		if (animLength(this.animIndex) == 0)
		{
			return;
		}
		if (++this.animTick >= this.frameDelay)
		{
			this.animTick = 0;
			this.animFrame = (this.animFrame + 1) % this.animations[this.animIndex].length;
		}
	}

	// Frame id of the current animation step, -1 when there is none
	public final int currentFrame()
	{
		if (animLength(this.animIndex) == 0)
		{
			return -1;
		}
		return this.animations[this.animIndex][this.animFrame % this.animations[this.animIndex].length];
	}

	public void paint(Graphics g)
	{
		if (this.active && currentFrame() >= 0)
		{
			drawSprite(g, currentFrame(), this.x - GameScene.cameraX, this.y - GameScene.cameraY);
		}
	}

	// Removal hook
	public void reset()
	{
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void shift(int dx, int dy)
	{
		this.x += dx;
		this.y += dy;
	}

	public void setDirection(byte d)
	{
		this.direction = d;
		switch (d)
		{
			case 0:
				this.angle = 270;
				break;
			case 1:
				this.angle = 90;
				break;
			case 2:
				this.angle = 180;
				break;
			case 3:
				this.angle = 0;
				break;
		}
	}

	// Selects animation a; it restarts only when it changes
	public final void setAnimation(int a)
	{
		if (a == this.animIndex)
		{
			return;
		}
		this.animIndex = a;
		this.animFrame = 0;
		this.animTick = 0;
	}

	// Length of animation a in ticks of frameDelay
	public final int animLength(int a)
	{
		if (this.animations == null || a < 0 || a >= this.animations.length || this.animations[a] == null)
		{
			return 0;
		}
		return this.animations[a].length;
	}

	public final void aimAt(int dx, int dy)
	{
		this.angle = ByteUtil.angleTo(dx, dy);
	}

	// Faces the direction closest to the angle
	public final void faceAngle()
	{
		if (this.angle > 315 || this.angle <= 45)
		{
			this.direction = 3;
		}
		else if (this.angle <= 135)
		{
			this.direction = 1;
		}
		else if (this.angle <= 225)
		{
			this.direction = 2;
		}
		else
		{
			this.direction = 0;
		}
	}

	// k 0..3: attack box top, bottom, left, right; 4..7: body box; relative to x, y
	public final int box(int k)
	{
		if (this.boxes != null && this.boxes.length > 0)
		{
			int f = currentFrame();
			short[] row = this.boxes[f >= 0 && f < this.boxes.length ? f : 0];
			if (row.length >= 8)
			{
				return row[k];
			}
		}
		return defaultBox[k];
	}

	// Whether this unit's body, standing at (x, y), overlaps o's body
	public final boolean collidesAt(int x, int y, Actor o)
	{
		return box(4) + y < o.box(5) + o.y && box(5) + y > o.box(4) + o.y && box(6) + x < o.box(7) + o.x && box(7) + x > o.box(6) + o.x;
	}

	public final boolean canHitAt(int x, int y, Actor o, int kind)
	{
		return o.kind == kind && collidesAt(x, y, o);
	}

	// Whether the point (px, py) lies in o's body
	public final boolean isHit(int px, int py, Actor o)
	{
		return px >= o.x + o.box(6) && px <= o.x + o.box(7) && py >= o.y + o.box(4) && py <= o.y + o.box(5);
	}

	public final boolean isAlive()
	{
		return this.active;
	}

	public final boolean isOnScreen()
	{
		return this.x - GameScene.cameraX > -48 && this.x - GameScene.cameraX < 288 && this.y - GameScene.cameraY > -48 && this.y - GameScene.cameraY < 348;
	}

	// Holds the current animation at its first frame
	public final void stop()
	{
		this.animFrame = 0;
		this.animTick = 0;
	}

	public final void setActive(boolean b)
	{
		this.active = b;
	}

	// Plays effect row `row` over this unit
	public final void startAction(int row, int n)
	{
		SpriteManager.getInstance().addRow(this, row);
	}

	public boolean isFinished()
	{
		return this.finished;
	}

	// Speaker name shown on the dialog tag
	public static String speakerName(byte kind, byte id)
	{
		if (kind != 0 && GameSession.entityNames != null && id >= 0 && id < GameSession.entityNames.length)
		{
			return GameSession.entityNames[id];
		}
		return "";
	}

	// Draws frame f with its origin at screen (x, y)
	public final void drawSprite(Graphics g, int f, int x, int y)
	{
		if (this.image == null || this.frameData == null || f < 0 || f >= this.frameData.length)
		{
			return;
		}
		for (int i = 0; i < this.frameData[f].length; i++)
		{
			byte[] part = this.frameData[f][i];
			byte[] module = this.attributes[part[0]];
			int w = module[1] & 0xFF;
			int h = module[0] & 0xFF;
			int transform = part[1];
			int dx = part[2];
			if (this.flipped)
			{
				transform ^= 1;
				dx = -dx;
			}
			int px = x + dx;
			int py = y + part[3];
			// transforms above 3 swap the module's width and height
			if ((transform & 1) != 0)
			{
				px -= transform > 3 ? h : w;
			}
			if ((transform & 2) != 0)
			{
				py -= transform > 3 ? w : h;
			}
			Painter.drawRegionClippedAlt(g, this.image, module[2] & 0xFF, module[3] & 0xFF, w, h, transform, px, py);
		}
	}
}
