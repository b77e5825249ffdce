// Test helpers for the fighting side (scene 6 holds a monster, a chest and two mystery chests)
public final class Fight
{
	// New game, then free play in scene 6
	public static void newGameInScene6() throws Exception
	{
		Emulator.toTitle();
		Emulator.startSlot();
		reload(6);
	}

	public static void reload(int scene) throws Exception
	{
		// scene 6's entry script (#9) plays a dialog while var 20 is 0
		GameSession.variables[20] = 1;
		GameSession.sceneId = scene;
		GameSession.mapX = -1;
		GameScene.getInstance().setState(0);
		Emulator.frames(2);
		Emulator.waitPlay();
		Emulator.frames(5);
	}

	public static EnemySprite unit(int kind)
	{
		for (int i = 0; i < GameScene.unitCount; i++)
		{
			if (GameScene.units[i] instanceof EnemySprite && GameScene.units[i].kind == kind)
			{
				return (EnemySprite) GameScene.units[i];
			}
		}
		return null;
	}

	public static Chest chest(int id)
	{
		for (int i = 0; i < GameScene.unitCount; i++)
		{
			if (GameScene.units[i] instanceof Chest && GameScene.units[i].id == id)
			{
				return (Chest) GameScene.units[i];
			}
		}
		return null;
	}

	// As event op 4/1 does
	public static void toForm(int form) throws Exception
	{
		GameState.debtMode = form == 2 || form == 3;
		GameState.player.switchHero(form);
		Emulator.frames(2);
	}

	public static int bag(int type, int id)
	{
		for (int i = 0; i < GameState.inventory[1].length; i++)
		{
			if (GameState.inventory[1][i][0] == type && GameState.inventory[1][i][1] == id)
			{
				return GameState.inventory[1][i][2];
			}
		}
		return 0;
	}

	public static boolean queued(int message) throws Exception
	{
		short[][] queue = (short[][]) Emulator.get(GameScene.getInstance(), "messageQueue");
		for (int i = 0; i < queue.length; i++)
		{
			if (queue[i] != null && queue[i][0] == message)
			{
				return true;
			}
		}
		return false;
	}
}
