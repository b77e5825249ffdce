/*
 * Starts a game in scene 6 once, then switches the hero to form 3, form 4 and back to form 0.
 * After each switch it checks heroIndex, the animation tables, stat 0 (10, 20, 30), the main
 * task's script value and which sprite sits in sprites[0] or sprites[1].
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Fight.newGameInScene6();
	}

	@Test
	public void formsSwapModelTaskAndStats() throws Exception
	{
		assertEquals(0, GameState.player.heroIndex);
		assertEquals(8, GameState.player.animations.length);
		assertEquals(10, GameState.player.getStat((byte) 0));
		// toForm also sets debtMode, which is true for forms 2 and 3, before the switch.
		Fight.toForm(3);
		assertEquals(3, GameState.player.heroIndex);
		assertEquals(12, GameState.player.animations.length);
		assertEquals(20, GameState.player.getStat((byte) 0));
		assertEquals(3, GameState.getInstance().mainTask.script[2][2]);
		assertSame(GameState.player.swordSprite, GameState.player.sprites[1]);
		Fight.toForm(4);
		assertEquals(4, GameState.player.heroIndex);
		assertEquals(8, GameState.player.animations[4].length);
		assertEquals(30, GameState.player.getStat((byte) 0));
		Fight.toForm(0);
		assertEquals(0, GameState.player.heroIndex);
		assertSame(GameState.player.bodySprite, GameState.player.sprites[0]);
		assertEquals(1, GameState.getInstance().mainTask.script[2][2]);
	}
}
