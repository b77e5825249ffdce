/*
 * Plays one encounter in scene 6. The kind-7 monster is left to wound the hero, then the hero
 * switches to form 3 and finishes it at 1 hp. The test then checks the unit count, level,
 * experience, bag, message queue and full hp that follow. The second test restores an enemy from a
 * raw record and checks the aiId it ends with.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EnemyTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Fight.newGameInScene6();
	}

	@Test
	public void aMonsterComesAttacksAndLeavesRewards() throws Exception
	{
		EnemySprite monster = Fight.unit(7);
		assertEquals(2, monster.faction);
		assertEquals(320, monster.homeX);
		assertEquals(5, monster.expFactor);
		GameState.player.setPosition(monster.x - 40, monster.y);
		int hp = GameState.player.hp;
		// Runs up to 150 steps of 5 frames and stops at the first hp loss.
		for (int i = 0; i < 150 && GameState.player.hp == hp; i++)
		{
			Emulator.frames(5);
		}
		assertTrue(GameState.player.hp < hp);
		int units = GameScene.unitCount;
		int potions = Fight.bag(3, 0);
		Fight.toForm(3);
		monster.hp = 1;
		for (int i = 0; i < 20 && monster.hp > 0; i++)
		{
			GameState.player.setPosition(monster.x + 8, monster.y);
			Emulator.press(Emulator.FIRE);
		}
		for (int i = 0; i < 100 && Fight.unit(7) != null; i++)
		{
			Emulator.frames(1);
		}
		assertNull(Fight.unit(7));
		assertEquals(units - 1, GameScene.unitCount);
		assertEquals(2, GameState.level);
		assertEquals(20, GameState.exp);
		assertEquals(potions + 1, Fight.bag(3, 0));
		assertTrue(Fight.queued(3));
		assertEquals(GameState.player.getStat((byte) 3), GameState.player.hp);
		assertEquals(120, GameState.player.hp);
	}

	@Test
	public void aRecordsTaskOutranksItsTemplates() throws Exception
	{
		EnemySprite unit = new EnemySprite();
		unit.spriteId = 1;
		unit.restore(new byte[] { 7, 0, 1, 64, 0, 96, 2, 1, 0, 0, 5, 3, 0, 10, 1, 0 });
		assertEquals(10, unit.aiId);
	}
}
