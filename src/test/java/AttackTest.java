/*
 * Checks that, in form 3 in scene 6, pressing fire right beside monster 7 lowers its HP. It also
 * checks that the hit raises the combo, shows the damage as a floating number, sets effect 11 and
 * still lets a full frame paint.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AttackTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Fight.newGameInScene6();
		Fight.toForm(3);
	}

	@Test
	public void fireHitsTheMonsterInRange() throws Exception
	{
		EnemySprite monster = Fight.unit(7);
		assertNotNull(monster.image);
		assertEquals(100, monster.hp);
		int hp = monster.hp;
		// Retries up to ten presses until the HP changes, placing the hero 8 px to the monster's
		// right each time.
		for (int i = 0; i < 10 && monster.hp == hp; i++)
		{
			monster.effects[1][0] = 50;
			GameState.player.setPosition(monster.x + 8, monster.y);
			Emulator.press(Emulator.FIRE);
			Emulator.frames(2);
		}
		assertTrue(monster.hp < hp);
		assertTrue(((Integer) Emulator.get(GameScene.getInstance(), "combo")).intValue() > 0);
		int[][] texts = (int[][]) Emulator.get(GameScene.getInstance(), "floatingTexts");
		boolean shown = false;
		for (int i = 0; i < texts.length; i++)
		{
			// Slot 2 of a floating text must equal the HP lost.
			shown |= texts[i][2] == hp - monster.hp;
		}
		assertTrue(shown);
		assertTrue(monster.effects[11][0] > 0);
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		GameCanvas.getInstance().paint(image.getGraphics());
	}
}
