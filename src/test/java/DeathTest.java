/*
 * Runs in name order because each test leaves the hero in the state the next expects: surviving at
 * low HP, then dying with a revive offered, then failing a challenge.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Fight.newGameInScene6();
	}

	@Test
	public void a_withoutUnlockTheHeroCannotFallBelowATenth() throws Exception
	{
		EnemySprite monster = Fight.unit(7);
		GameState.player.hp = 12;
		// Puts the hero back beside the monster every frame so it keeps being attacked.
		for (int i = 0; i < 100; i++) { GameState.player.setPosition(monster.x - 10, monster.y); Emulator.frames(1); }
		assertTrue(GameState.player.hp >= 10);
		assertEquals(1, GameScene.sceneState);
	}

	@Test
	public void b_withUnlockDeathOffersReviveUnpaidStartsAfresh() throws Exception
	{
		// Per the test name, -100 here is the unlocked case, and 0 in the next test is not.
		ItemShop.purchaseTimers[0] = -100;
		GameState.player.addHp(-GameState.player.hp);
		assertEquals(3, GameScene.sceneState);
		Emulator.waitPlay();
		for (int i = 0; i < 300 && GameScene.sceneState != 1; i++) Thread.sleep(20);
		assertEquals(1, GameScene.sceneState);
		assertEquals(3, GameSession.mapId);
		assertEquals(1, GameState.level);
		// A fresh start returns the hero to map 3 at level 1 with HP equal to stat 3.
		assertEquals(GameState.player.getStat((byte) 3), GameState.player.hp);
	}

	@Test
	public void c_challengeFailedGoesToTitle() throws Exception
	{
		ItemShop.purchaseTimers[0] = 0;
		GameState.player.onDefeat();
		assertEquals(4, GameScene.sceneState);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitScene(TitleScreen.getInstance(), 3000));
	}
}
