/*
 * Saves through the pause menu's system page and checks the result three ways. Continuing a slot
 * from the title restores position, level, coins and variables. A fresh slot list is refilled from
 * the record store, and a delete reaches the store. A record store manager that throws makes the
 * save report failure. toSlot, saveFromMenu and quitToTitle are fixed key sequences, so they
 * depend on the menu layout and on each cursor starting where these presses expect.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

public class SaveTest
{
	@BeforeClass
	public static void newGame() throws Exception
	{
		Emulator.toTitle();
		Emulator.startSlot();
	}

	@Test
	public void savedGameContinuesWhereItWasSaved() throws Exception
	{
		toSlot(1);
		GameState.player.setPosition(100, 120);
		GameState.coins = 4321;
		GameState.level = 5;
		GameSession.variables[7] = 9;
		saveFromMenu();
		// The dialog must show the success text; the failure test compares against a different
		// string.
		assertEquals("\u5b58\u6863\u6210\u529f!", dialogText());
		quitToTitle();
		assertEquals(1, GameSession.heroInfo[1][0]);
		assertEquals(5, GameSession.heroInfo[1][2]);
		// Coins and variable 7 are cleared before continuing, so equal values afterwards can only
		// come from the loaded save.
		GameState.coins = 0;
		GameSession.variables[7] = 0;
		Emulator.openEntry(1);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// continue
		Emulator.press(Emulator.FIRE);
		Emulator.waitScene(GameScene.getInstance(), 3000);
		Emulator.waitPlay();
		assertEquals(3, GameSession.mapId);
		assertEquals(100, GameState.player.x);
		assertEquals(120, GameState.player.y);
		assertEquals(5, GameState.level);
		assertEquals(4321, GameState.coins);
		assertEquals(9, GameSession.variables[7]);
	}

	@Test
	public void slotListIsReadBackFromTheStoreAndDeleteEmptiesIt() throws Exception
	{
		toSlot(0);
		GameState.level = 3;
		saveFromMenu();
		quitToTitle();
		// a new MIDlet's empty slot list, filled from the store by the title
		GameSession.heroInfo = null;
		GameSession.init();
		GameCanvas.getInstance().queueScene(GameScene.getInstance());
		GameCanvas.getInstance().queueScene(TitleScreen.getInstance());
		Emulator.waitScene(TitleScreen.getInstance(), 3000);
		Emulator.frames(3);
		assertEquals(1, GameSession.heroInfo[0][0]);
		assertEquals(3, GameSession.heroInfo[0][2]);
		Emulator.openEntry(1);
		Emulator.press(Emulator.FIRE);
		// delete, then yes
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, GameSession.heroInfo[0][0]);
		// Set to 1 first, so the 0 that loadFrom reads back shows the delete reached the store.
		GameSession.heroInfo[0][0] = 1;
		GameSession.loadFrom("2012_lv");
		assertEquals(0, GameSession.heroInfo[0][0]);
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void aFailingStoreShowsTheFailure() throws Exception
	{
		toSlot(0);
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager store = emulator.getRecordStoreManager();
		// Every call on the proxy manager throws RecordStoreException.
		emulator.setRecordStoreManager((RecordStoreManager) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { RecordStoreManager.class }, new java.lang.reflect.InvocationHandler()
				{
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable
					{
						throw new RecordStoreException("full");
					}
				}));
		try
		{
			saveFromMenu();
		}
		finally
		{
			// The real manager is put back even if saving throws, so later saves work.
			emulator.setRecordStoreManager(store);
		}
		assertEquals("\u5b58\u6863\u5931\u8d25!", dialogText());
		quitToTitle();
	}

	// From free play or the title: plays in the given slot
	private static void toSlot(int slot) throws Exception
	{
		// When already in play, only saveSlot changes. From the title, DOWN picks slot 1, and an
		// occupied slot takes one more FIRE.
		if (Emulator.scene() != GameScene.getInstance())
		{
			Emulator.openEntry(1);
			if (slot == 1)
			{
				Emulator.press(Emulator.DOWN);
			}
			Emulator.press(Emulator.FIRE);
			if (GameSession.heroInfo[slot][0] != 0)
			{
				Emulator.press(Emulator.FIRE);
			}
			Emulator.waitScene(GameScene.getInstance(), 3000);
			Emulator.waitPlay();
		}
		GameSession.saveSlot = (byte) slot;
	}

	// Pause menu -> system page -> save -> yes
	private static void saveFromMenu() throws Exception
	{
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
	}

	// Closes the notice, then the system page's quit
	private static void quitToTitle() throws Exception
	{
		Emulator.press(Emulator.FIRE);
		for (int i = 0; i < 3; i++)
		{
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitScene(TitleScreen.getInstance(), 3000));
		Emulator.frames(3);
	}

	private static String dialogText() throws Exception
	{
		return new String((char[]) Emulator.get(Dialog.getInstance(), "text"));
	}
}
