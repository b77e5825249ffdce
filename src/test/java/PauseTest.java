/*
 * Reaches the title, then calls pauseApp and checks that the canvas marks a pause pending and the
 * Sound player is dropped. After startApp, frameCount stays still through 200 ms until a key press
 * clears the flag. Frames then resume, the player exists again and the title is back in state 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void pauseScreenWaitsForAKeyAndResumesMusic() throws Exception
	{
		Emulator.start();
		Emulator.waitFor(IntroScreen.class, "screenState", Integer.valueOf(2), 10000);
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitScene(TitleScreen.getInstance(), 2000));
		Midlet.instance.pauseApp();
		assertEquals(Boolean.TRUE, Emulator.get(GameCanvas.class, "pausePending"));
		assertNull(Emulator.get(Sound.class, "player"));
		// the host shows the MIDlet again; the pause screen stays until a key
		Midlet.instance.startApp();
		int frame = GameCanvas.frameCount;
		Thread.sleep(200);
		assertEquals(frame, GameCanvas.frameCount);
		Emulator.press(Emulator.RIGHT);
		assertEquals(Boolean.FALSE, Emulator.get(GameCanvas.class, "pausePending"));
		assertTrue(GameCanvas.frameCount > frame);
		assertNotNull(Emulator.get(Sound.class, "player"));
		assertEquals(0, Emulator.titleState());
	}
}
