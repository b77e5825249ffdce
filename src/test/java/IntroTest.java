/*
 * Starts the emulator and waits up to 4 s each for IntroScreen's screenState to reach 1 and then
 * 2. It answers the prompt with the left soft key, then checks that the title opens with music on,
 * track 1 chosen and a Sound player created.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest
{
	@Test
	public void splashesThenPromptYesTurnsMusicOn() throws Exception
	{
		Emulator.start();
		assertSame(IntroScreen.getInstance(), Emulator.scene());
		assertTrue(Emulator.waitFor(IntroScreen.class, "screenState", Integer.valueOf(1), 4000));
		assertNotNull(IntroScreen.getInstance().menuBack);
		assertTrue(Emulator.waitFor(IntroScreen.class, "screenState", Integer.valueOf(2), 4000));
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitScene(TitleScreen.getInstance(), 2000));
		assertTrue(Sound.musicLevel > 0);
		assertEquals(1, Sound.musicId);
		assertNotNull(Emulator.get(Sound.class, "player"));
	}
}
