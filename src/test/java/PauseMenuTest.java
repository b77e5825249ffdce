/*
 * Starts one game and drives the pause menu's pages by key presses. Each test opens a page with
 * Emulator.openPage and reads GameMenu's screenMode and subMode as it goes. inPlay runs before
 * every test and requires sceneState 1, so each test must close the menu before it ends. The game
 * is never restarted, so coins, levels, inventory and slots carry over between tests. The stone
 * test puts itemSlots[0][3] back to 0, which the weapon test's expected result of 1 needs.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PauseMenuTest
{
	private static GameMenu	menu;

	@BeforeClass
	public static void newGame() throws Exception
	{
		Emulator.toTitle();
		Emulator.startSlot();
		menu = GameMenu.getInstance();
	}

	@Before
	public void inPlay() throws Exception
	{
		Emulator.waitPlay();
		assertEquals(1, GameScene.sceneState);
	}

	@Test
	public void statusPageTurnsTheRingAndCloses() throws Exception
	{
		Emulator.openPage(0);
		assertEquals(2, GameScene.sceneState);
		assertEquals(0, menu.screenMode);
		// LEFT from page 0 wraps round to page 10, and two RIGHTs from there land on page 2.
		Emulator.press(Emulator.LEFT);
		assertEquals(10, menu.screenMode);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		assertEquals(2, menu.screenMode);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(1, GameScene.sceneState);
	}

	@Test
	public void bagUsesAnItemAndEquipsAWeapon() throws Exception
	{
		Emulator.openPage(2);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(2, menu.subMode);
		Emulator.paint();
		// use the pill: a permanent stat
		Emulator.press(Emulator.FIRE);
		// Using the pill raises statBase[1][4] to 5 and leaves no item (3, 2) in the bag.
		assertEquals(5, GameState.player.statBase[1][4]);
		assertFalse(GameState.getInstance().hasEnough(3, 2, 1));
		Emulator.press(Emulator.FIRE);
		assertEquals(0, menu.subMode);
		Emulator.press(Emulator.RIGHT_SOFT);
		// A type 1 item is added and used directly through GameState, not the menu. Afterwards
		// slot [0][1] holds 1, and the bag holds item (1, 0) but not (1, 1).
		GameState.getInstance().addItem(GameData.createEntry(1, 1, 1));
		for (int i = 0; i < GameState.inventory[1].length; i++)
		{
			if (GameState.inventory[1][i][0] == 1)
			{
				GameState.getInstance().useItem(GameState.inventory[1][i]);
				break;
			}
		}
		assertEquals(1, GameState.itemSlots[0][1]);
		assertTrue(GameState.getInstance().hasEnough(1, 0, 1));
		assertFalse(GameState.getInstance().hasEnough(1, 1, 1));
	}

	@Test
	public void skillUpgradeSpendsGoldThenOffersGold() throws Exception
	{
		// 1500 coins pays for exactly one upgrade of skill 1 to level 2, which the coins ending at
		// 0 shows.
		GameState.coins = 1500;
		Emulator.openPage(3);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(4, menu.subMode);
		Emulator.paint();
		Emulator.press(Emulator.FIRE);
		assertEquals(2, GameState.skillLevels[1]);
		assertEquals(0, GameState.coins);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		// not enough gold, then the gold offer answers unpaid
		assertTrue(GameScene.pendingDialog);
		Emulator.press(Emulator.FIRE);
		// waitPayment lets billing answer unpaid, after which the menu is back at subMode 0 with
		// coins and skill level unchanged.
		Emulator.waitPayment();
		assertEquals(0, menu.subMode);
		assertEquals(0, GameState.coins);
		assertEquals(2, GameState.skillLevels[1]);
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void stoneUpgradeStopsAtTheTopLevel() throws Exception
	{
		Emulator.openPage(0);
		// Level 7 is set directly so the upgrade is refused. The slot is put back to 0 afterwards
		// so later tests start from 0.
		GameState.itemSlots[0][3] = 7;
		menu.setScreen(1);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, menu.subMode);
		assertTrue(GameScene.pendingDialog);
		Emulator.press(Emulator.FIRE);
		GameState.itemSlots[0][3] = 0;
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void listsShowActiveEntriesThenDoneOnes() throws Exception
	{
		// In variables, index 11 is set to 1 and index 10 to -1; monsterStates gets the opposite
		// pair and noteStates sets both to 1. Each list page then holds two entries, and on page 4
		// index 11 comes first.
		GameSession.variables[10] = -1;
		GameSession.variables[11] = 1;
		GameSession.monsterStates[10] = 1;
		GameSession.monsterStates[11] = -1;
		GameSession.noteStates[10] = 1;
		GameSession.noteStates[11] = 1;
		Emulator.openPage(4);
		assertEquals(4, menu.screenMode);
		assertEquals(2, listCount());
		assertEquals(11, ((short[]) Emulator.get(menu, "listItems"))[0]);
		Emulator.press(Emulator.DOWN);
		Emulator.paint();
		Emulator.press(Emulator.RIGHT);
		assertEquals(5, menu.screenMode);
		assertEquals(2, listCount());
		Emulator.paint();
		Emulator.press(Emulator.RIGHT);
		assertEquals(6, menu.screenMode);
		assertEquals(2, listCount());
		Emulator.paint();
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void skillGroupsFollowVariable198() throws Exception
	{
		// With variable 198 at 0 the chosen entry only opens a dialog. After it is set to 3, the
		// same choice reaches subMode 2 and turns group two on and group one off.
		GameSession.variables[198] = 0;
		Emulator.openPage(7);
		assertEquals(7, menu.screenMode);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.paint();
		Emulator.press(Emulator.FIRE);
		assertEquals(1, menu.subMode);
		assertTrue(GameScene.pendingDialog);
		Emulator.press(Emulator.FIRE);
		GameSession.variables[198] = 3;
		Emulator.press(Emulator.FIRE);
		assertEquals(2, menu.subMode);
		Emulator.press(Emulator.FIRE);
		assertTrue(GameState.skillGroupTwoActive);
		assertFalse(GameState.skillGroupOneActive);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, menu.subMode);
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void shopBuysWithGoldThenOffersGold() throws Exception
	{
		GameState.coins = 1000;
		Emulator.openPage(8);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, menu.subMode);
		Emulator.press(Emulator.RIGHT);
		Emulator.paint();
		Emulator.press(Emulator.FIRE);
		// two potions at 100 x 1.5
		assertEquals(700, GameState.coins);
		assertTrue(GameState.getInstance().hasEnough(3, 0, 4));
		// Coins are then cleared, so four more FIREs run into the gold offer. The unpaid answer
		// adds nothing, so a fifth potion never appears.
		Emulator.press(Emulator.FIRE);
		assertEquals(1, menu.subMode);
		GameState.coins = 0;
		for (int i = 0; i < 4; i++)
		{
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitPayment();
		assertEquals(2, menu.subMode);
		assertEquals(0, GameState.coins);
		assertFalse(GameState.getInstance().hasEnough(3, 0, 5));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void weaponUpgradeRaisesTheLevelAndUpStaysOnThePage() throws Exception
	{
		// Level 10 and 7000 coins cover one weapon upgrade exactly: the slot goes to 1 and coins
		// to 0.
		GameState.level = 10;
		GameState.coins = 7000;
		Emulator.openPage(9);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, menu.subMode);
		Emulator.paint();
		Emulator.press(Emulator.FIRE);
		assertEquals(1, GameState.itemSlots[0][3]);
		assertEquals(0, GameState.coins);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.UP);
		assertEquals(9, menu.screenMode);
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void systemPageShopPopupClosesAndVolumeTurns() throws Exception
	{
		Emulator.openPage(10);
		assertEquals(10, menu.screenMode);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, menu.subMode);
		Emulator.paint();
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertEquals(2, menu.subModeTwo);
		Emulator.paint();
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(1, menu.subModeTwo);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(0, menu.subMode);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, menu.subMode);
		// RIGHT on the volume row sets musicLevel to 1.
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Sound.musicLevel);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(0, menu.subMode);
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	private static int listCount() throws Exception
	{
		// The private count is read by reflection and unboxed from Integer.
		return ((Integer) Emulator.get(menu, "listCount")).intValue();
	}
}
