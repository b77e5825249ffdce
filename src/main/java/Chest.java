import javax.microedition.lcdui.Image;

// Unit kind 4: a chest; its id indexes GameSession.chestOpened, loot the rewards table
public final class Chest extends Actor
{
	public boolean	locked;
	public boolean	autoOpen;
	public boolean	collected;
	public int		loot;

	public Chest(Image image, byte[][] attributes, byte[][][] frameData, byte[][] animations, short[][] boxes)
	{
		super(image, attributes, frameData, animations, boxes);
	}

	public final void restore(byte[] record)
	{
		this.loot = record[10];
		this.locked = (record[11] & 1) != 0;
		this.autoOpen = (record[11] & 2) != 0;
		update();
	}

	// An opened chest shows animation 1 where its sheet has one
	public final void update()
	{
		this.collected = GameSession.chestOpened[this.id];
		if (this.collected && this.animIndex == 0 && animLength(1) > 0)
		{
			setAnimation(1);
		}
	}
}
