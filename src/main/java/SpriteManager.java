/**
 * Pools Entity objects and keeps a separate order array listing the pool slots of live entities in
 * draw order. acquire grows both arrays by 5 when count reaches capacity, reuses the first slot
 * whose entity has no sprite, and appends that slot to order. updateAll ticks and updates the live
 * entities. removeDead resets inactive ones, compacts order and re-sorts it by bottom edge, so
 * lower entities draw later. addRow and addPair acquire an entity and give it an animation row
 * lasting the row's frame count times the frame delay, with a target to follow.
 */
public final class SpriteManager
{
	public Entity[]  items   = new Entity[10];

	public short[] order = new short[10];

	public int       count   = 0;

	private static SpriteManager instance;

	private SpriteManager()
	{
	}

	public static SpriteManager getInstance()
	{
		if (instance == null) instance = new SpriteManager();
		return instance;
	}

	public final void clear()
	{
		for (int i = 0; i < items.length; i++)
			if (items[i] != null) items[i].reset();
		count = 0;
	}

	public final Entity acquire()
	{
		// Growth is triggered by count, so after a resize the scan below finds a free slot at or
		// beyond the old end even when every earlier slot holds a sprite.
		if (count >= items.length)
		{
			Entity[] incItems = new Entity[items.length + 5];
			short[] incOrders = new short[items.length + 5];
			System.arraycopy(items, 0, incItems, 0, items.length);
			System.arraycopy(order, 0, incOrders, 0, order.length);
			items = incItems;
			order = incOrders;
		}
		short index = 0;
		while (index < items.length)
		{
			if (items[index] != null && items[index].sprite != null)
			{
				index++;
				continue;
			}
			break;
		}
		if (index >= items.length) return null;
		if (items[index] == null) items[index] = new Entity();
		order[count] = index;
		count++;
		return items[index];
	}

	public final void updateAll()
	{
		for (int i = 0; i < count; i++)
		{
			items[order[i]].tick();
			items[order[i]].update();
		}
	}

	public final void removeDead()
	{
		for (int i = 0; i < count; i++)
			if (!items[order[i]].isActive())
			{
				items[order[i]].reset();
				for (int j = i; j < count - 1; j++)
					order[j] = order[j + 1];
				// Steps i back so the entry shifted into position i is checked as well.
				i--;
				count--;
			}
		sortByDepth();
	}

	// insertion sort of the draw order by the bottom edge of each entity
	private void sortByDepth()
	{
		int moved = 0;
		// Single pass: when entry i's bottom is below entry i+1's, entry i+1 is moved to just
		// after the nearest earlier entry whose bottom is not greater, or to the front. On equal
		// bottoms the moved entry goes after the earlier one.
		for (short i = 0; i < count - 1; i = (short) (i + 1))
			if (items[order[i]].y + items[order[i]].height > items[order[i + 1]].y + items[order[i + 1]].height)
			{
				moved = order[i + 1];
				for (short k = i; k >= 0; k--)
					if (items[moved].y + items[moved].height >= items[order[k]].y + items[order[k]].height)
					{
						for (int l = i + 1; l > k + 1; l--)
							order[l] = order[l - 1];
						order[k + 1] = (short) moved;
						break;
					}
					else if (k == 0)
					{
						for (int l = i + 1; l > k; l--)
							order[l] = order[l - 1];
						order[k] = (short) moved;
					}
			}
	}

	public final void addRow(Actor target, int rowIndex)
	{
		addRow(target, rowIndex, GameSession.effectBank.animations[rowIndex].length * GameSession.effectBank.frameDelay);
	}

	public final void addRow(Actor target, int rowIndex, int duration)
	{
		Entity sprite = acquire();

		sprite.setup(GameSession.effectBank, rowIndex, -1, 0, 0, 0, 0, duration, 0);
		sprite.setMode(6, -1, 3, 0, 0);
		sprite.target = target;
	}

	public final void addPair(Character target, Character pair, int rowIndex)
	{
		Entity sprite = acquire();
		// Kind 6 is cast to Hero, and its lifetime comes from the actionFrames row instead of
		// animations.
		switch (pair.kind)
		{
			case 6:
				sprite.setup(pair, rowIndex, -1, 0, 0, 0, 0, ((Hero)pair).actionFrames[rowIndex].length * pair.frameDelay, 0);
				break;
			default:
				sprite.setup(pair, rowIndex, -1, 0, 0, 0, 0, pair.animations[rowIndex].length * pair.frameDelay, 0);
		}
		sprite.setMode(0, -1, 3, 0, 0);
		sprite.target = target;
	}
}
