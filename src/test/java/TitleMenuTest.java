/*
 * Walks the title menu entries through the emulator. Each test checks the entry's state number,
 * its cursor limits and that a soft key or fire returns to state 0, so every test starts from the
 * same place. `title` runs once: it confirms music is off with no `Sound` player, then installs a
 * `Message` listener. That listener appends every message text to the shared `requests` buffer,
 * which the last test searches for the requests made by entries 6 and 7.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class TitleMenuTest
{
	/**
	 * Static so the anonymous listener and all tests share it. It collects across the whole class,
	 * so lookups use `indexOf` rather than exact text.
	 */
	private static final StringBuffer	requests	= new StringBuffer();

	@BeforeClass
	public static void title() throws Exception
	{
		Emulator.toTitle();
		// "no" at the music prompt leaves the music off
		assertEquals(0, Sound.musicLevel);
		// `Emulator.get` reads the field named `player` on `Sound`; null here means no music
		// object exists yet.
		assertNull(Emulator.get(Sound.class, "player"));
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable t)
			{
				requests.append(text).append('\n');
			}
		});
	}

	@Test
	public void startGameShowsTwoEmptySlots() throws Exception
	{
		Emulator.openEntry(1);
		assertEquals(1, Emulator.titleState());
		assertEquals(0, GameSession.heroInfo[0][0]);
		assertEquals(0, GameSession.heroInfo[1][0]);
		Emulator.press(Emulator.DOWN);
		assertEquals(Integer.valueOf(1), Emulator.get(TitleScreen.getInstance(), "cursor"));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(0, Emulator.titleState());
	}

	@Test
	public void volumeFollowsLeftAndRight() throws Exception
	{
		Emulator.openEntry(2);
		assertEquals(2, Emulator.titleState());
		// Two presses raise the level from 0 to 2 and create the player. Two presses back drop it
		// again, and a third leaves the level at 0, its lower bound.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		assertEquals(2, Sound.musicLevel);
		assertNotNull(Emulator.get(Sound.class, "player"));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		assertEquals(0, Sound.musicLevel);
		assertNull(Emulator.get(Sound.class, "player"));
		Emulator.press(Emulator.LEFT);
		assertEquals(0, Sound.musicLevel);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, Emulator.titleState());
	}

	@Test
	public void helpScrollsWithinItsLines() throws Exception
	{
		Emulator.openEntry(3);
		assertEquals(3, Emulator.titleState());
		// `UP` on the first line keeps the cursor at 0.
		Emulator.press(Emulator.UP);
		assertEquals(Integer.valueOf(0), Emulator.get(TitleScreen.getInstance(), "cursor"));
		Emulator.press(Emulator.DOWN);
		assertEquals(Integer.valueOf(1), Emulator.get(TitleScreen.getInstance(), "cursor"));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(0, Emulator.titleState());
	}

	@Test
	public void aboutStopsAtItsLastPage() throws Exception
	{
		Emulator.openEntry(4);
		assertEquals(4, Emulator.titleState());
		// Pressing `DOWN` as many times as there are lines is more than enough to reach the end.
		// The cursor stops at `length - 5`; for example, with 12 lines it stops at 7.
		for (int i = 0; i < TitleScreen.gameInfo.length; i++)
		{
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(Integer.valueOf(TitleScreen.gameInfo.length - 5), Emulator.get(TitleScreen.getInstance(), "cursor"));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(0, Emulator.titleState());
	}

	@Test
	public void serviceAndSiteEntriesRequestTheirUrls() throws Exception
	{
		Emulator.openEntry(6);
		resume();
		Emulator.openEntry(7);
		resume();
		// Passing the buffer as the message prints every collected text if the check fails.
		assertTrue(requests.toString(), requests.toString().indexOf("tel:0000000") >= 0);
		assertTrue(requests.toString(), requests.toString().indexOf("http://localhost/") >= 0);
		assertEquals(0, Emulator.titleState());
	}

	// The request hides the game behind the pause screen; the host shows it again, a key goes on
	private static void resume() throws Exception
	{
		// Blocks until `pausePending` becomes `TRUE`, with 2000 as the limit.
		Emulator.waitFor(GameCanvas.class, "pausePending", Boolean.TRUE, 2000);
		GameCanvas.getInstance().showNotify();
		Emulator.press(Emulator.FIRE);
	}
}
