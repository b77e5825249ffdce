/*
 * Pooled moving sprite drawn from another unit's animation bank. Call setup first, since it clears
 * any item, then setMode and optionally setItem. Each tick, tick ages the sprite and update moves
 * it by its motion until it is done, and from then on isActive is false. Motions 2 and 3 read
 * target, so target must be set first. reset drops both references.
 */
import javax.microedition.lcdui.Graphics;

// Pooled effect, missile or pickup sprite, handed out by SpriteManager
public final class Entity
{
	public Actor	sprite;
	public Actor	target;
	public int		x;
	public int		y;
	public int		height;
	private int		anim;
	private int		angle;
	private int		speed;
	private int		limit;
	private int		age;
	private int		effect;
	private int		power;
	private int		motion;
	private boolean	done;
	/**
	 * -1 means no item is attached, and setup sets it back to -1.
	 */
	private int		itemType	= -1;
	private int		itemId;
	private int		itemAmount;

	// src: the bank drawn; anim: its animation; speed: ticks shown (rows, drops) or pixels per tick (missiles)
	public final void setup(Actor src, int anim, int anim2, int sprite, int angle, int x, int y, int speed, int limit)
	{
		this.sprite = src;
		this.anim = anim;
		this.angle = angle;
		this.x = x;
		this.y = y;
		this.speed = speed;
		this.limit = limit;
		this.age = 0;
		this.done = false;
		this.height = 0;
		this.itemType = -1;
	}

	// motion: 2 flies to the target, 3 plays attached to the target, others fly along the angle
	public final void setMode(int effect, int power, int motion, int a, int b)
	{
		this.effect = effect;
		this.power = power;
		this.motion = motion;
	}

	public final void setItem(int type, int id, int amount)
	{
		this.itemType = type;
		this.itemId = id;
		this.itemAmount = amount;
	}

	public final void tick()
	{
		this.age++;
	}

	public final void update()
	{
		if (this.sprite == null || this.done)
		{
			return;
		}
		switch (this.motion)
		{
			case 2:
				// Waits speed ticks and then homes in, each tick closing a third of the gap plus
				// the compare term, so a gap of 30 moves 10 plus that term. Within a Manhattan
				// distance of 12 it finishes and sends any attached item as an event.
				if (this.age >= this.speed)
				{
					int dx = this.target.x - this.x;
					int dy = this.target.y - this.y;
					if (Math.abs(dx) + Math.abs(dy) <= 12)
					{
						this.done = true;
						if (this.itemType != -1)
						{
							GameState.sendEvent(this.itemType, this.itemId, this.itemAmount);
						}
						return;
					}
					this.x += dx / 3 + ByteUtil.compare(dx, 0);
					this.y += dy / 3 + ByteUtil.compare(dy, 0);
				}
				break;
			case 3:
				// Rides on the target at height 1 until speed ticks have passed.
				this.x = this.target.x;
				this.y = this.target.y;
				this.height = 1;
				if (this.age >= this.speed)
				{
					this.done = true;
				}
				break;
			default:
				// The product is shifted right 10 bits, dividing by 1024 after the multiply, so
				// speed 4 times a value of 512 moves 2 px. The flight ends after limit ticks or on
				// a hit.
				this.x += this.speed * ByteUtil.cos(this.angle) >> 10;
				this.y += this.speed * ByteUtil.sin(this.angle) >> 10;
				if (this.age >= this.limit || hitTarget())
				{
					this.done = true;
				}
				break;
		}
	}

	// A missile hits the first unit that its owner can hit, for power percent of the owner's attack
	private boolean hitTarget()
	{
		if (!(this.sprite instanceof Character))
		{
			return false;
		}
		Character owner = (Character) this.sprite;
		for (int i = 0; i < GameScene.characterCount; i++)
		{
			Character c = GameScene.characters[i];
			if (c != null && c != owner && owner.canHit(1, c) && owner.isHit(this.x, this.y, c))
			{
				// Damage is attack stat 4 times power over 100, truncated, so stat 20 at power 150
				// takes 30 HP.
				c.addHp(-owner.getStat((byte) 4) * this.power / 100);
				return true;
			}
		}
		return false;
	}

	public final boolean isActive()
	{
		return this.sprite != null && !this.done;
	}

	public final void reset()
	{
		this.sprite = null;
		this.target = null;
	}

	public final void paint(Graphics g)
	{
		if (this.sprite == null || this.sprite.animLength(this.anim) == 0)
		{
			return;
		}
		// The frame step is age / frameDelay modulo the animation length, so age 7, delay 2 and
		// length 3 give 3 % 3 = 0, the first frame.
		int f = this.sprite.animations[this.anim][this.age / this.sprite.frameDelay % this.sprite.animations[this.anim].length];
		if (this.sprite instanceof Hero)
		{
			// Every layer of a hero is drawn with the same frame and screen position.
			Sprite[] layers = ((Hero) this.sprite).sprites;
			for (int i = 0; i < layers.length; i++)
			{
				if (layers[i] != null)
				{
					layers[i].draw(g, f, this.x - GameScene.cameraX, this.y - GameScene.cameraY);
				}
			}
			return;
		}
		this.sprite.drawSprite(g, f, this.x - GameScene.cameraX, this.y - GameScene.cameraY);
	}
}
