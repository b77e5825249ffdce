/*
 * Runs event scripts from one new game in fixed name order, because each test starts where the
 * last left off and g_backToTitle ends on the title. talk sets variable 30 to pick the script,
 * stands the hero at (128, 79) facing direction 0 and presses FIRE. waitState and confirmUntilFree
 * poll or press until the scene reaches a state, mostly free play (state 1). The tests check the
 * variables, coins, flags, overlays and map changes each script leaves.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest
{
	@BeforeClass
	public static void newGame() throws Exception
	{
		Emulator.toTitle();
		Emulator.startSlot();
	}

	static boolean waitState(int s, int frames) throws Exception
	{
		// Checks again after the loop, because the loop may have ended by running out of frames.
		for (int i = 0; i < frames && GameScene.sceneState != s; i++)
			Emulator.frames(1);
		return GameScene.sceneState == s;
	}

	static void confirmUntilFree(int max) throws Exception
	{
		for (int i = 0; i < max && GameScene.sceneState != 1; i++)
			Emulator.press(Emulator.FIRE);
	}

	static void talk(int selector) throws Exception
	{
		GameSession.variables[30] = selector;
		GameState.player.setPosition(128, 79);
		GameState.player.setDirection((byte) 0);
		Emulator.frames(3);
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void a_talkAndTouch() throws Exception
	{
		talk(0);
		// The script puts the scene in state 6 and loads imageSetA, which is released again once
		// play is free.
		assertEquals(6, GameScene.sceneState);
		assertTrue(GameScene.pendingDialog);
		assertNotNull(GameMenu.imageSetA);
		confirmUntilFree(10);
		assertEquals(1, GameScene.sceneState);
		assertNull(GameMenu.imageSetA);
		assertEquals(4, GameSession.variables[30]);
		assertEquals(1, GameSession.variables[32]);
		// Standing at (320, 79) is enough to run a second script, which sets variable 31.
		GameState.player.setPosition(320, 79);
		GameState.player.setDirection((byte) 0);
		Emulator.frames(5);
		assertTrue(waitState(1, 20));
		assertEquals(1, GameSession.variables[31]);
	}

	@Test
	public void b_dialogModes() throws Exception
	{
		int coins = GameState.coins;
		talk(4);
		assertTrue(GameScene.pendingDialog);
		confirmUntilFree(30);
		assertEquals(1, GameScene.sceneState);
		assertEquals(coins + 100, GameState.coins);
	}

	@Test
	public void bb_boxDialogs() throws Exception
	{
		// a box whose text ends in a colour escape paints to its end
		Dialog.getInstance().setText(2, "ab\\1".toCharArray());
		GameScene.getInstance().setState(3);
		for (int i = 0; i < 5; i++) Emulator.paint();
		confirmUntilFree(3);
		// a type-6 box shows its whole text and closes on the first confirm
		Dialog.getInstance().setText(6, "abc".toCharArray());
		GameScene.getInstance().setState(3);
		Emulator.press(Emulator.FIRE);
		assertFalse(GameScene.pendingDialog);
		assertEquals(1, GameScene.sceneState);
	}

	@Test
	public void bc_fadeType3() throws Exception
	{
		// Painted only once; the transition is reset to 0 so later tests paint normally.
		GameScene.getInstance().setTransition(3);
		Emulator.paint();
		GameScene.getInstance().setTransition(0);
	}

	@Test
	public void c_bubble() throws Exception
	{
		talk(6);
		Emulator.frames(2);
		// units[4] is running while the script plays and is stopped 30 frames after play is free.
		assertEquals(Boolean.FALSE, Emulator.get(GameScene.units[4], "stopped"));
		assertTrue(waitState(1, 40));
		Emulator.frames(30);
		assertEquals(Boolean.TRUE, Emulator.get(GameScene.units[4], "stopped"));
	}

	@Test
	public void d_overlays() throws Exception
	{
		talk(7);
		// the story pages end by themselves, then the world map opens
		for (int i = 0; i < 60 && !GameScene.isLoading; i++) Emulator.frames(1);
		assertFalse(GameMenu.loading);
		assertTrue(GameScene.isLoading);
		// the current scene's area, under the cursor, in the middle of the map
		Image image = Image.createImage(240, 320);
		GameCanvas.getInstance().paint(image.getGraphics());
		int[] rgb = new int[1];
		// The probe at (110, 159) must be pure yellow.
		image.getRGB(rgb, 0, 1, 110, 159, 1, 1);
		assertEquals(0xFFFF00, rgb[0] & 0xFFFFFF);
		Emulator.press(Emulator.FIRE);
		assertFalse(GameScene.isLoading);
		Emulator.frames(3);
		assertTrue(GameScene.showEncounter);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertFalse(GameScene.showEncounter);
		Emulator.frames(3);
		assertTrue(GameScene.skipRender);
		// Waits up to 500 frames for the scene to render again before the final choices.
		for (int i = 0; i < 500 && GameScene.skipRender; i++) Emulator.frames(1);
		assertFalse(GameScene.skipRender);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, GameSession.variables[44]);
		assertEquals(4, GameSession.variables[45]);
		for (int i = 0; i < 20 && GameScene.sceneState != 1; i++) { Emulator.press(Emulator.RIGHT_SOFT); }
		assertTrue(waitState(1, 50));
		assertEquals(1, GameSession.variables[46]);
		assertEquals(0, GameSession.variables[47]);
	}

	@Test
	public void e_choices() throws Exception
	{
		talk(5);
		Emulator.frames(2);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, GameSession.variables[40]);
		assertEquals(1, GameSession.variables[41]);
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(waitState(1, 20));
		assertEquals(11, GameSession.variables[42]);
		assertTrue(GameSession.flags[5]);
		// autosave into the current slot
		assertEquals(1, GameSession.heroInfo[GameSession.saveSlot][0]);
		// Timer 0 is above 1500 here; lowering it to 1500 and running a few frames ends with
		// variable 43 at 1.
		assertTrue(GameScene.timerData[0] > 1500);
		GameScene.timerData[0] = 1500;
		Emulator.frames(5);
		assertTrue(waitState(1, 20));
		assertEquals(1, GameSession.variables[43]);
	}

	@Test
	public void f_exitAndEntry() throws Exception
	{
		// Variable 97 is set to 5 so its reset to 0 on entering map 6 can be seen.
		GameSession.variables[97] = 5;
		// Walking right from (440, 90) leaves map 3 for map 6.
		GameState.player.setPosition(440, 90);
		Emulator.frames(2);
		GameCanvas.getInstance().keyPressed(Emulator.RIGHT);
		Emulator.frames(4);
		GameCanvas.getInstance().keyReleased(Emulator.RIGHT);
		for (int i = 0; i < 100 && GameSession.mapId != 6; i++) Emulator.frames(1);
		assertEquals(6, GameSession.mapId);
		assertEquals(0, GameSession.variables[97]);
		for (int i = 0; i < 100 && !GameScene.pendingDialog; i++) Emulator.frames(1);
		assertTrue(GameScene.pendingDialog);
		assertEquals(64, GameState.player.x);
		confirmUntilFree(10);
		assertEquals(1, GameSession.variables[20]);
		assertEquals(3, GameSession.variables[198]);
		// the first visit gives form 3, the companion and skill 0 on key 3
		assertEquals(3, GameState.player.heroIndex);
		assertEquals(0, GameState.skillSlots[0][0]);
		assertEquals(8, GameState.shortcuts[1][0]);
		// Walking right from (440, 250) leads back to map 3, arriving at (416, 88).
		GameState.player.setPosition(440, 250);
		Emulator.frames(2);
		GameCanvas.getInstance().keyPressed(Emulator.RIGHT);
		Emulator.frames(4);
		GameCanvas.getInstance().keyReleased(Emulator.RIGHT);
		for (int i = 0; i < 100 && GameSession.mapId != 3; i++) Emulator.frames(1);
		assertEquals(3, GameSession.mapId);
		assertTrue(waitState(1, 100));
		assertEquals(416, GameState.player.x);
		assertEquals(88, GameState.player.y);
	}

	@Test
	public void g_backToTitle() throws Exception
	{
		// Last by name, this test leaves the game on the title.
		talk(5);
		Emulator.frames(2);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitScene(TitleScreen.getInstance(), 3000));
	}
}
