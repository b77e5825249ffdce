import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Runs the real Midlet in MicroEmulator (headless) and presses keys on its canvas
public final class Emulator
{
	public static final int	LEFT_SOFT	= -6;
	public static final int	RIGHT_SOFT	= -7;
	public static final int	UP			= '2';
	public static final int	LEFT		= '4';
	public static final int	RIGHT		= '6';
	public static final int	DOWN		= '8';
	public static final int	FIRE		= '5';

	private static boolean	started;

	public static void start() throws Exception
	{
		if (!started)
		{
			started = true;
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet" });
		}
		for (int i = 0; i < 200 && scene() == null; i++)
		{
			Thread.sleep(20);
		}
	}

	public static Object scene() throws Exception
	{
		return Midlet.instance == null ? null : get(GameCanvas.getInstance(), "currentScene");
	}

	// Waits up to ms for the canvas to show scene
	public static boolean waitScene(Object scene, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (scene() != scene && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return scene() == scene;
	}

	// Waits up to ms for a field of a class or object to hold value
	public static boolean waitFor(Object owner, String field, Object value, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!value.equals(get(owner, field)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return value.equals(get(owner, field));
	}

	// Title: from the intro to the title menu with music off
	public static void toTitle() throws Exception
	{
		start();
		waitFor(IntroScreen.class, "screenState", Integer.valueOf(2), 10000);
		press(RIGHT_SOFT);
		waitScene(TitleScreen.getInstance(), 3000);
		frames(3);
	}

	// Title menu: moves to the entry that opens step and opens it
	public static void openEntry(int step) throws Exception
	{
		byte[] steps = (byte[]) get(TitleScreen.class, "menuSteps");
		for (int i = 0; i < steps.length && steps[((Byte) get(TitleScreen.getInstance(), "menuIndex")).intValue()] != step; i++)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	// Title -> start game -> the slot under the cursor, and waits for free play
	public static void startSlot() throws Exception
	{
		openEntry(1);
		press(FIRE);
		waitScene(GameScene.getInstance(), 3000);
		waitPlay();
	}

	public static void waitPlay() throws Exception
	{
		for (int i = 0; i < 300 && GameScene.sceneState != 1; i++)
		{
			Thread.sleep(20);
		}
	}

	// Pause menu from free play, turned right to the given page (0, 2..10)
	public static void openPage(int page) throws Exception
	{
		press(LEFT_SOFT);
		for (int i = 1; i < page; i++)
		{
			press(RIGHT);
		}
		paint();
	}

	// Paints one frame into an image, so a drawer's exception fails the test
	public static void paint() throws Exception
	{
		GameMenu.needRedraw = true;
		GameScene.requestRedraw();
		GameCanvas.getInstance().paint(Image.createImage(240, 320).getGraphics());
	}

	// Waits for the billing stand-in to answer and the game canvas to be back
	public static void waitPayment() throws Exception
	{
		Thread.sleep(100);
		for (int i = 0; i < 150 && (ItemShop.purchasing || Display.getDisplay(Midlet.instance).getCurrent() != GameCanvas.getInstance()
				|| !GameCanvas.getInstance().isShown()); i++)
		{
			Thread.sleep(20);
		}
		frames(5);
	}

	public static int titleState() throws Exception
	{
		return ((Byte) get(TitleScreen.getInstance(), "state")).intValue();
	}

	// Presses and releases a key, holding it for a few frames
	public static void press(int keyCode) throws Exception
	{
		GameCanvas.getInstance().keyPressed(keyCode);
		frames(3);
		GameCanvas.getInstance().keyReleased(keyCode);
		frames(2);
	}

	public static void frames(int n) throws Exception
	{
		int end = GameCanvas.frameCount + n;
		for (int i = 0; i < 100 * n && GameCanvas.frameCount < end; i++)
		{
			Thread.sleep(10);
		}
	}

	public static Object get(Object owner, String name) throws Exception
	{
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}
}
