/*
 * Drives the chests of scene 6 with key presses and checks the opened flags, coins and bag counts.
 * Tests share one game, so coins and bag counts are read before each change.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChestTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Fight.newGameInScene6();
	}

	private static void face(Chest chest) throws Exception
	{
		// Stands the hero 14 px below the chest facing direction 0, then lets three frames pass.
		GameState.player.setPosition(chest.x, chest.y + 14);
		GameState.player.setDirection((byte) 0);
		Emulator.frames(3);
	}

	@Test
	public void aChestOpensOnce() throws Exception
	{
		Chest chest = Fight.chest(0);
		int coins = GameState.coins;
		int potions = Fight.bag(3, 0);
		face(chest);
		Emulator.press(Emulator.FIRE);
		assertTrue(GameSession.chestOpened[0]);
		assertEquals(potions + 1, Fight.bag(3, 0));
		assertEquals(coins + 100, GameState.coins);
		// A second press on an opened chest adds nothing.
		Emulator.press(Emulator.FIRE);
		assertEquals(potions + 1, Fight.bag(3, 0));
	}

	@Test
	public void mysteryChestNoShowsYesWithoutGoldOffersYesPays() throws Exception
	{
		Chest chest = Fight.chest(1);
		GameState.coins = 1000;
		face(chest);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, GameScene.sceneState);
		// DOWN then FIRE takes the second choice. A dialog is left pending until FIRE closes it,
		// and the chest stays shut.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue(GameScene.pendingDialog);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, GameScene.sceneState);
		assertFalse(GameSession.chestOpened[1]);
		face(chest);
		// The first choice with 1000 coins pops a dialog, and the chest stays shut with the coins
		// unchanged.
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertTrue(GameScene.pendingDialog);
		Emulator.press(Emulator.FIRE);
		Emulator.waitPlay();
		assertEquals(1, GameScene.sceneState);
		assertEquals(1000, GameState.coins);
		assertFalse(GameSession.chestOpened[1]);
		// With 3000 coins the first choice costs 2000 and gives one item of type 3, id 0.
		GameState.coins = 3000;
		int before = Fight.bag(3, 0);
		face(chest);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, GameScene.sceneState);
		assertEquals(1000, GameState.coins);
		assertTrue(GameSession.chestOpened[1]);
		assertEquals(before + 1, Fight.bag(3, 0));
	}

	@Test
	public void theSecondMysteryChestListsAllItHolds() throws Exception
	{
		Chest chest = Fight.chest(2);
		GameState.coins = 5000;
		face(chest);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue(GameScene.pendingDialog);
		Emulator.paint();
		Emulator.press(Emulator.FIRE);
		Emulator.waitPlay();
		int potions = Fight.bag(3, 0);
		int batteries = Fight.bag(3, 1);
		face(chest);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertTrue(GameSession.chestOpened[2]);
		assertEquals(potions + 1, Fight.bag(3, 0));
		assertEquals(batteries + 1, Fight.bag(3, 1));
		// Checks only that some coins were spent, not the price.
		assertTrue(GameState.coins < 5000);
	}
}
