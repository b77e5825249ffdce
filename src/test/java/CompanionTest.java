import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompanionTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Fight.newGameInScene6();
		GameState.setFirstSlot((short) 0);
		Fight.reload(6);
	}

	@Test
	public void theCompanionFollowsAndFights() throws Exception
	{
		EnemySprite friend = Fight.unit(0);
		assertNotNull(friend);
		assertEquals(3, GameScene.characterCount);
		assertEquals(1, friend.faction);
		for (int i = 0; i < 100 && friend.distanceTo(GameState.player) >= 48; i++) Emulator.frames(1);
		assertTrue(friend.distanceTo(GameState.player) < 48);
		EnemySprite monster = Fight.unit(7);
		monster.effects[1][0] = 30000;
		GameState.player.setPosition(monster.x - 30, monster.y);
		int hp = monster.hp;
		for (int i = 0; i < 300 && monster.hp == hp; i++) Emulator.frames(1);
		assertTrue(monster.hp < hp);
		// the monster leaves: the companion moves down a slot and takes its number
		monster.hp = 1;
		for (int i = 0; i < 300 && Fight.unit(7) != null; i++) Emulator.frames(1);
		assertNull(Fight.unit(7));
		assertEquals(2, GameScene.characterCount);
		assertEquals(1, friend.index);
		// with no enemy left, a placement by the nearest enemy leaves the companion in place
		Task task = new Task(friend, new byte[][] { { 23, 0 }, { 22, 5, 0, 0, 0, 0 }, { 28, 0, 100 } });
		task.jumpToLabel((byte) 0);
		assertTrue(task.advance());
	}
}
