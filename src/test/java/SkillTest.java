/*
 * Drives a fight through the emulator to check skill shortcuts and the action script. `start` runs
 * once and sets up shared state: it opens scene 6, switches to form 3 and binds shortcut slot 1.
 * Key 3 then casts for 50 energy, starts a cooldown and takes 30 hp from unit 7. A repeat press
 * during the cooldown queues message 1 and spends nothing. The last test swaps `ActionRunner`'s
 * private script table, runs appended rows and restores it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

/**
 * Name order matters because `b` waits out the cooldown that `a` starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Fight.newGameInScene6();
		Fight.toForm(3);
		GameState.setShortcut(1, 8, 0);
	}

	@Test
	public void a_key3CastsAMissileThenCoolsDown() throws Exception
	{
		EnemySprite monster = Fight.unit(7);
		monster.effects[1][0] = 200;
		GameState.player.setPosition(monster.x + 40, monster.y);
		GameState.player.setDirection((byte) 2);
		Emulator.frames(2);
		int energy = GameState.energy;
		int hp = monster.hp;
		Emulator.press('3');
		assertEquals(energy - 50, GameState.energy);
		assertTrue(GameState.shortcuts[1][2] > 0);
		// The hit lands some frames after the press, so poll up to 30 frames. If it never lands,
		// the loop ends and the hp check below fails.
		for (int i = 0; i < 30 && monster.hp == hp; i++)
		{
			Emulator.frames(1);
		}
		// 10, and the held weapon's 20
		assertEquals(hp - 30, monster.hp);
		Emulator.press('3');
		assertTrue(Fight.queued(1));
		assertEquals(energy - 50, GameState.energy);
	}

	@Test
	public void b_shortEnergySaysSo() throws Exception
	{
		// Waits up to 60 frames for `a`'s cooldown to reach zero, so this press can only be
		// refused for energy.
		for (int i = 0; i < 60 && GameState.shortcuts[1][2] > 0; i++) Emulator.frames(1);
		GameState.energy = 10;
		Emulator.press('3');
		// With 10 energy, below the 50 that key 3 costs, message 0 is queued and nothing is spent.
		assertTrue(Fight.queued(0));
		assertEquals(10, GameState.energy);
	}

	@Test
	public void c_key0StunsAndPowersUp() throws Exception
	{
		GameSession.variables[198] = 1;
		GameState.energy = 400;
		EnemySprite monster = Fight.unit(7);
		monster.effects[1][0] = 0;
		GameState.player.setPosition(monster.x + 40, monster.y);
		Emulator.frames(2);
		Emulator.press('0');
		Emulator.frames(3);
		assertTrue(GameState.energy <= 300);
		assertTrue(monster.effects[1][0] > 0);
		assertTrue(GameState.dirty);
	}

	@Test
	public void d_screenRowsOfAllOnesClearTheFillAndFlash() throws Exception
	{
		Field f = ActionRunner.class.getDeclaredField("script");
		f.setAccessible(true);
		byte[][] actions = (byte[][]) f.get(null);
		// The four rows go after the existing ones, so no existing index moves.
		byte[][] rows = new byte[actions.length + 4][];
		System.arraycopy(actions, 0, rows, 0, actions.length);
		rows[actions.length] = new byte[] { 20, 0, 99 };
		// A byte of -1 has all bits set, which is the all-ones case the test name refers to.
		rows[actions.length + 1] = new byte[] { 27, 3, -1, -1, -1 };
		rows[actions.length + 2] = new byte[] { 27, 4, -1, -1, -1 };
		rows[actions.length + 3] = new byte[] { 31 };
		f.set(null, rows);
		GameScene.flashScreen = true;
		// Any value other than -1 lets the check below show that `run` reset it.
		GameScene.getInstance().focusIndex = 0x123456;
		ActionRunner runner = new ActionRunner(GameState.player);
		runner.seek(99);
		runner.run();
		// The table is restored before the asserts, so a failed assert still leaves the original
		// rows for later use.
		f.set(null, actions);
		assertFalse(GameScene.flashScreen);
		assertEquals(-1, GameScene.getInstance().focusIndex);
	}
}
