/*
 * Checks the shop opened with the right soft key in three cases. With the default billing the
 * answer is unpaid and nothing is granted. PaidCanvas answers paid, so the gold pack and double
 * exp are granted and the slot is saved. A bought unlock lets death reload the saved slot. inPlay
 * requires free play before each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest
{
	// The billing stand-in set to paid, by code among the tests only
	private static final class PaidCanvas extends com.PayCanvas
	{
		/**
		 * Passes fixed billing settings to PayCanvas; answer ignores its argument and always
		 * reports 1, which the tests treat as paid.
		 */
		PaidCanvas()
		{
			super(Midlet.instance, GameCanvas.getInstance(), "63", ItemShop.configName, "01", "2012_s1", 240, 320, false, true);
		}

		protected void answer(int result)
		{
			super.answer(1);
		}
	}

	@BeforeClass
	public static void newGame() throws Exception
	{
		Emulator.toTitle();
		Emulator.startSlot();
	}

	@Before
	public void inPlay() throws Exception
	{
		Emulator.waitPlay();
		assertEquals(1, GameScene.sceneState);
	}

	@Test
	public void unpaidPurchaseGrantsNothingAndReturnsToTheList() throws Exception
	{
		int coins = GameState.coins;
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(7, GameScene.sceneState);
		Emulator.paint();
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitPayment();
		assertEquals(0, ItemShop.getInstance().state);
		assertEquals(0, ItemShop.purchaseTimers[6]);
		assertEquals(coins, GameState.coins);
		// After an unpaid answer the display is back on the game canvas.
		assertSame(GameCanvas.getInstance(), Display.getDisplay(Midlet.instance).getCurrent());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(1, GameScene.sceneState);
	}

	@Test
	public void paidStandInGrantsAndSaves() throws Exception
	{
		com.PayCanvas unpaid = GameCanvas.getInstance().payCanvas;
		GameCanvas.getInstance().payCanvas = new PaidCanvas();
		try
		{
			int coins = GameState.coins;
			// Cleared so that a 1 afterwards shows the purchase saved the slot.
			GameSession.heroInfo[GameSession.saveSlot][0] = 0;
			Emulator.press(Emulator.RIGHT_SOFT);
			// the gold pack, last in the list
			Emulator.press(Emulator.UP);
			Emulator.press(Emulator.FIRE);
			Emulator.waitPayment();
			assertEquals(coins + 40000, GameState.coins);
			assertEquals(1, GameSession.heroInfo[GameSession.saveSlot][0]);
			// double exp, first in the list
			Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.FIRE);
			Emulator.waitPayment();
			assertEquals(-100, ItemShop.purchaseTimers[1]);
			Emulator.press(Emulator.RIGHT_SOFT);
			assertEquals(1, GameScene.sceneState);
		}
		finally
		{
			// The default billing and the timer are restored even on failure, so other tests see
			// an unpaid shop.
			GameCanvas.getInstance().payCanvas = unpaid;
			ItemShop.purchaseTimers[1] = 0;
		}
	}

	@Test
	public void unpaidReviveReloadsTheSavedSlot() throws Exception
	{
		GameState.coins = 1234;
		GameState.player.setPosition(100, 120);
		// Saves 1234 coins and position (100, 120) into the current slot's store, so those values
		// can return only through a reload.
		assertTrue(GameSession.save(GameSession.saveSlot == 0 ? "2012_1" : "2012_2"));
		GameState.coins = 5;
		// the unlock, bought: death offers the revive
		ItemShop.purchaseTimers[0] = -100;
		try
		{
			GameState.getInstance().warp(6, 2, 4);
			GameScene.getInstance().setState(0);
			Emulator.frames(3);
			Emulator.waitPlay();
			assertEquals(6, GameSession.mapId);
			// The waits give the death flow and the unpaid billing answer time to finish before
			// the asserts.
			GameState.player.addHp(-99999);
			Thread.sleep(500);
			Emulator.waitPlay();
			Emulator.frames(20);
			Emulator.waitPlay();
		}
		finally
		{
			ItemShop.purchaseTimers[0] = 0;
		}
		assertEquals(3, GameSession.mapId);
		assertEquals(1234, GameState.coins);
		assertEquals(100, GameState.player.x);
		assertEquals(GameState.player.getStat((byte) 3), GameState.player.hp);
	}
}
