/*
 * Starts one new game for the class and checks free play on map 3: the start state, walking with
 * the camera following, blocking by solid and edge cells, and colours sampled from one painted
 * 240x320 frame. place and hold move the hero through GameState and GameCanvas, then run frames so
 * the scene catches up before the asserts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest
{
	private static int	startX;
	private static int	startY;

	@BeforeClass
	public static void newGame() throws Exception
	{
		Emulator.toTitle();
		Emulator.startSlot();
		// Read before any test moves the hero, so the start position can be asserted later.
		startX = GameState.player.x;
		startY = GameState.player.y;
	}

	@Test
	public void newGameReachesFreePlayAtTheLevelStart() throws Exception
	{
		assertEquals(1, GameScene.sceneState);
		assertEquals(3, GameSession.mapId);
		assertEquals(3, GameApp.getInstance().mapId);
		assertEquals(64, startX);
		assertEquals(96, startY);
		assertEquals(5, GameScene.unitCount);
		assertSame(GameState.player, GameScene.characters[0]);
		assertEquals(1, GameScene.characterCount);
		assertTrue(GameScene.units[3] instanceof NoopEntity);
		assertTrue(GameState.player.hp > 0);
		assertEquals(GameState.player.getStat((byte) 3), GameState.player.hp);
	}

	@Test
	public void holdingRightWalksAndTheCameraFollows() throws Exception
	{
		place(64, 280);
		// Kept to show that one frame of UP leaves the camera's vertical position unchanged.
		int y = GameScene.cameraY;
		hold(Emulator.RIGHT, 20);
		assertTrue(GameState.player.x > 128);
		assertEquals(280, GameState.player.y);
		assertTrue(GameScene.cameraX > 0);
		// a step up stays inside the vertical dead zone
		hold(Emulator.UP, 1);
		assertEquals(y, GameScene.cameraY);
	}

	@Test
	public void aSolidCellStopsTheHero() throws Exception
	{
		place(140, 96);
		hold(Emulator.RIGHT, 10);
		assertEquals(154, GameState.player.x);
	}

	@Test
	public void anEdgeCellBlocksOnlyItsEdge() throws Exception
	{
		// Moving down from y 208 stops at 224, yet from y 236 the hero still moves right, so
		// moving along that cell is not blocked.
		place(88, 208);
		hold(Emulator.DOWN, 10);
		assertEquals(224, GameState.player.y);
		place(88, 236);
		hold(Emulator.RIGHT, 3);
		assertTrue(GameState.player.x > 88);
	}

	@Test
	public void playScreenDrawsMapHeroAndHud() throws Exception
	{
		place(64, 96);
		Image image = Image.createImage(240, 320);
		GameScene.requestRedraw();
		GameCanvas.getInstance().paint(image.getGraphics());
		assertEquals(0x3C6E3C, pixel(image, 100, 250));
		assertEquals(0x6E6E6E, pixel(image, 5, 250));
		assertEquals(0xE6C896, pixel(image, 62, 86));
		assertEquals(0xC83C3C, pixel(image, 20, 45));
		assertEquals(0x3C3C3C, pixel(image, 230, 310));
	}

	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB values; masking off the alpha byte lets the asserts compare 24-bit
		// colours.
		return rgb[0] & 0xFFFFFF;
	}

	private static void place(int x, int y) throws Exception
	{
		GameState.player.setPosition(x, y);
		Emulator.frames(2);
	}

	private static void hold(int key, int frames) throws Exception
	{
		GameCanvas.getInstance().keyPressed(key);
		Emulator.frames(frames);
		GameCanvas.getInstance().keyReleased(key);
		Emulator.frames(1);
	}
}
