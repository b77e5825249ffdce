/*
 * Opens title entry 5 and checks that the right soft key backs out to title state 0. It then
 * reopens the entry, confirms with FIRE and polls every 20 ms, for up to about 2 s, until
 * Midlet.instance is cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitConfirmEndsTheMidlet() throws Exception
	{
		Emulator.toTitle();
		Emulator.openEntry(5);
		assertEquals(5, Emulator.titleState());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(0, Emulator.titleState());
		Emulator.openEntry(5);
		GameCanvas.getInstance().keyPressed(Emulator.FIRE);
		for (int i = 0; i < 100 && Midlet.instance != null; i++)
		{
			Thread.sleep(20);
		}
		assertNull(Midlet.instance);
	}
}
