/*
 * Runs the in-game scene as a lazily created singleton whose update and paint both branch on the
 * shared static sceneState. State 0 loads a level one step per frame, 1 is free play, 2 and 7 hand
 * over to GameMenu, 3 handles modal prompts, 4 waits for a key, and 6 lets ScriptRunner drive
 * play. Units live in units; sortedUnits is an index array kept in depth order each tick, and
 * sortUnits copies the on-screen entries into visibleUnits, which drawWorld merges with
 * SpriteManager items by depth. The class also handles camera following, weather particles,
 * floating numbers, HUD bars, a choice text box and a ring-buffer message queue. Every state
 * change goes through setState, which also clears GameCanvas.keyState.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene implements Renderable {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static GameScene instance;
	public static int cameraX;
	public static int cameraY;
	/**
	 * Read by update and paint to pick the branch for each frame; setState writes it and clears
	 * pending keys in the same call.
	 */
	public static byte sceneState = 0;
	/**
	 * May be longer than unitCount because addUnit grows it in steps of 5; only the first
	 * unitCount slots hold actors.
	 */
	public static Actor[] units;
	public static int unitCount;
	/**
	 * Indices into units, ordered by the depth key y + (layer << 10); sortUnits keeps the order
	 * and expects the first unitCount slots to be a permutation of 0..unitCount-1.
	 */
	public short[] sortedUnits;
	/**
	 * The depth-ordered indices of the actors that reported isOnScreen during the last sortUnits;
	 * only the first visibleUnitCount entries are valid.
	 */
	public short[] visibleUnits;
	public static int visibleUnitCount;
	/**
	 * Holds the units flagged isCharacter, in insertion order, and each one stores its own slot
	 * number in index; faction and target lookups use this array.
	 */
	public static Character[] characters = new Character[300];
	public static short[] visibleCharacters = new short[300];
	public static int characterCount;
	public static int visibleCharacterCount;
	private GameSession session;
	/**
	 * Step counter for the loading sequence in update case 0; it also goes to drawLoadingScreen so
	 * the loading screen can reflect progress.
	 */
	private byte subState;
	public static boolean showOverlay = false;
	public static boolean showMenu = false;
	public static boolean showShop = false;
	public static boolean showInventory = false;
	public static boolean showSettings = false;
	public static int menuIndex;
	public static int menuMode;
	public static boolean pendingDialog = false;
	public static boolean showEncounter = false;
	public static boolean skipRender = false;
	public static boolean showMessage = false;
	public static boolean pendingPopup = false;
	public static boolean showConfirm = false;
	public static boolean hpDrain = false;
	public static boolean isLoading = false;
	public static boolean showInfo = false;
	public static boolean isBusy = false;
	/**
	 * Frames of weather left: above 0 counts down in drawWeather, -1 keeps weather running with no
	 * end, and 0 stops paint from calling drawWeather.
	 */
	private int fadeTimer = 0;
	/**
	 * When 0 or more, drawWorld passes this to Painter.fillBox in the slot that takes a color
	 * elsewhere, and it skips painting the map; loading step 2 sets it back to -1.
	 */
	public int focusIndex = -1;
	public int overlayColor = 0;
	public static boolean flashScreen = false;
	/**
	 * The shake offset that is currently added to the camera; paint subtracts it before it adds
	 * the next one, so the base camera position returns after each frame.
	 */
	public int shakeX;
	public int shakeY;
	public int shakeTimer = 0;
	/**
	 * Allocated and filled in enter and dropped in release.
	 */
	private int[] shadebuffer;
	public static final char[][] tips = {
		"\u5f3a\u5316\u6b66\u5668\u53ef\u4ee5\u63d0\u9ad8\u653b\u51fb\u529b\u548c\u7535\u91cf\u4e0a\u9650\u3002".toCharArray(),
		"\u5408\u7406\u5229\u7528\u5996\u4e4b\u773c\u53ef\u4ee5\u89e3\u5f00\u5f88\u591a\u96be\u9898\u3002".toCharArray(),
		"\u63d0\u5347\u5404\u9879\u5c5e\u6027\u90fd\u4f1a\u5f3a\u5316\u81ea\u8eab\u80fd\u529b\u3002".toCharArray(),
		"\u643a\u5e26\u5145\u8db3\u7684\u8865\u7ed9\u624d\u80fd\u66f4\u5b89\u5168\u3002".toCharArray(),
		"\u63d0\u5347\u6280\u80fd\u7b49\u7ea7\u53ef\u4ee5\u540c\u65f6\u63d0\u5347\u5c5e\u6027\u3002".toCharArray(),
		"\u5546\u5e97\u63d0\u4f9b\u4e86\u66f4\u591a\u7684\u5f3a\u5316\u9009\u62e9\u3002".toCharArray(),
		"\u4f7f\u7528\u7535\u6c60\u6216\u5730\u56fe\u4e0a\u7684\u5145\u7535\u5668\u8865\u5145\u7535\u91cf".toCharArray(),
		"\u5584\u7528\u6280\u80fd\uff0c\u4e8b\u534a\u529f\u500d\u3002".toCharArray(),
		"\u66f4\u5927\u7684\u7535\u6c60\u5bb9\u91cf\u662f\u6301\u7eed\u6218\u6597\u7684\u4fdd\u969c\u3002".toCharArray(),
		"\u7535\u91cf\u8017\u5c3d\u540e\u4f1a\u5931\u53bb\u6218\u6597\u80fd\u529b\u3002".toCharArray()
	};
	/**
	 * Random index into tips, picked by setState(0) when loading starts.
	 */
	public static byte tipIndex;
	/**
	 * Slot 0 is the frames left on the script timer (25 frames per second), slot 1 is the script
	 * label that is jumped to when it runs out.
	 */
	public static int[] timerData = {0, 0};
	/**
	 * The world layer is drawn once when this is set and then cleared, so the menu states draw
	 * over the last world frame and do not repaint the map each tick.
	 */
	private static boolean needRedraw = false;
	private int transitionType;
	private int transitionTimer;
	/**
	 * Transition lengths counted in 5-frame units, compared against transitionTimer / 5.
	 */
	private int[][] transitionDurations = { {12}, {100}, };
	/**
	 * Frames counted while GameSession.variables[1] is 2; drawCountdown turns it into seconds.
	 */
	private int playTime = 0;
	private int elapsedSeconds = 0;
	/**
	 * Edge margins used by updateCamera when followPlayer is set; setViewSize maps a requested
	 * width of 120 to 112.
	 */
	public static int viewWidthHalf;
	public static int viewHeightHalf;
	public static boolean followPlayer;
	/**
	 * One row per particle; the meaning of each column depends on particleType, as set up in
	 * setWeather and drawWeather.
	 */
	private short[][] particles;
	private byte particleType;
	private int particleSpeed;
	private boolean hasFloatingTexts = false;
	/**
	 * Each row is {frames left, mode, number, x, y, vx, vy, total frames}; a row counts as free
	 * once its frames left drop to 0 or below.
	 */
	private int[][] floatingTexts = new int[10][8];
	public boolean barActivated = false;
	public boolean barVisible = false;
	public static boolean progressVisible = false;
	private int barValue;
	private int barMax;
	private int progress;
	private int progressMax;
	private int combo = 0;
	private int comboTimer = 0;
	/**
	 * Baseline y of the skill panel sprite; its four numbers are drawn 32 pixels above it.
	 */
	private short panelY = 300;
	private boolean notEnoughGold = false;
	private boolean showPurchase = false;
	private boolean waitingForAd = false;
	private Chest purTarget;
	private int price;
	private byte lineCount = 0;
	private boolean showTextBox = false;
	private boolean menuActive = false;
	private byte menuSelection;
	private char[][] textLines = new char[5][];
	private String[] options = new String[2];
	/**
	 * messageQueue works as a ring buffer: head equal to tail means empty, and enqueueMessage
	 * stops at length - 1 entries so a full queue is never mistaken for an empty one.
	 */
	private byte queueHead = 0;
	private byte queueTail = 0;
	private int queueCount = 0;
	private byte queueTimer = 25;
	private short[][] messageQueue = new short[40][];
	/**
	 * Glyph code lists indexed by a message's type code (its first element), passed to
	 * Painter.drawGlyphs by drawMessages.
	 */
	private static final short[][] messageIcons = {
		{0xF3, 0x37, 0x98, 0x99, 0xA5}, {0x04, 0x05, 0x9A, 0x9B, 0x9C, 0xA5}, {0x9D, 0x9E, 0x9F, 0xA0}, {0x42, 0x0E}, {0xA1, 0x4D}, {0xA1, 0x4D, 0xA2, 0xA3}, {0xA4, 0x59, 0x98, 0x99, 0xA5}, {0xA6, 0xA7, 0xA8, 0x98, 0x05, 0x60, 0x26, 0x04, 0x05}, {0x18, 0x0E, 0xE0, 0xE1}, {0x9D, 0x9E, 0xF4, 0xF3}, {0x04, 0x05, 0x9A, 0x72, 0xF5}, {0xA6, 0xFE, 0x05, 0x9A, 0x72, 0xF5}
	};
	public static short[][] levelStars = new short[5][0x4];

	private GameScene() {
		// Cached so that the loading steps can call the session without looking it up each time.
		session = GameSession.getInstance();
	}

	public static GameScene getInstance() {
		if (instance == null) {
			instance = new GameScene();
		}
		return instance;
	}

	public final void release() {
		// Drops the shade buffer and clears the session and application map data when the scene is
		// left; enter must run before the scene is shown again.
		shadebuffer = null;
		GameSession.getInstance().clear();
		GameApp.getInstance().release();
	}

	public final void enter() {
		// 576 entries, all set to the same packed value; setState(0) then restarts loading from
		// step 0.
		shadebuffer = new int[1728/3];
		for (int i = 0; i < shadebuffer.length; i++) {
			shadebuffer[i] = -1728053248;
		}
		setState(0);
	}

	public static void setTimer(int minutes, int destination) {
		// A value of 0 clears the countdown, and drawWorld only counts down while the value is
		// above 0.
		if (minutes == 0) {
			timerData[0] = 0;
		} else {
			// One extra minute is added because isTimerDone zeroes anything below 1500 frames; for
			// 2 minutes the value is 3*1500-1 = 4499, it shows 2 then 1, and it ends when it falls
			// to 1499, which is exactly 3000 frames later.
			timerData[0] = (minutes + 1) * 25 * 60 - 1;
		}
		timerData[1] = destination;
	}

	private static boolean isTimerDone() {
		// Values below one minute of frames are cut to 0, so the timer ends as soon as the
		// displayed minute count would reach 0.
		if (timerData[0] < 25 * 60) {
			timerData[0] = 0;
		}
		if (timerData[0] == 0) {
			return true;
		}
		return false;
	}

	// Draws the map, then units and map objects merged by depth.
	private void drawWorld(Graphics g) {
		// drawWorld also runs the script timer, so that timer only advances on frames where the
		// world is actually drawn.
		if (focusIndex >= 0) {
			Painter.fillBox(g, focusIndex, 0, 0, 240, 300);
		} else {
			Painter.fillBox(g, 0, 0, 0, 240, 300);
			GameApp.getInstance().setView(cameraX, cameraY);
			GameApp.getInstance().paint(g, 0, 0);
		}
		// Two-way merge of two lists that are each in depth order: visible units (sorted by
		// sortUnits) and SpriteManager items in their order array.
		int count = SpriteManager.getInstance().count;
		int renderedNPCs = 0;
		int renderedObjects = 0;
		SpriteManager sprites = SpriteManager.getInstance();
		while (renderedNPCs < visibleUnitCount && renderedObjects < count) {
			// A unit's key is y + layer*1024 and a map object's key is its bottom edge y + height;
			// the smaller key is drawn first. Example: a unit at y 100 on layer 0 has key 100, an
			// item at y 80 with height 30 has key 110, so the unit is drawn behind it.
			if (units[visibleUnits[renderedNPCs]].y
					+ (units[visibleUnits[renderedNPCs]].layer << 10) < sprites.items[sprites.order[renderedObjects]].y
					+ sprites.items[sprites.order[renderedObjects]].height) {
				units[visibleUnits[renderedNPCs]].paint(g);
				renderedNPCs++;
			} else {
				sprites.items[sprites.order[renderedObjects]].paint(g);
				renderedObjects++;
			}
		}
		// The merge loop ends when either list runs out; the leftovers of the other list are drawn
		// here. Units with id -2 are skipped in this tail loop but not in the merge loop.
		while (renderedNPCs < visibleUnitCount) {
			if (units[visibleUnits[renderedNPCs]].id != -2) {
				units[visibleUnits[renderedNPCs]].paint(g);
			}
			renderedNPCs++;
		}
		while (renderedObjects < count) {
			sprites.items[sprites.order[renderedObjects]].paint(g);
			renderedObjects++;
		}
		if (timerData[0] > 0) {
			// Minutes left, that is frames / 25 / 60, drawn at the right edge.
			Painter.drawScore(g, timerData[0] / 25 / 60, 220, 150, 0, 0x28, 0, 0);
			timerData[0]--;
			if (isTimerDone()) {
				// Enters script mode before the jump so that ScriptRunner runs the target label on
				// the next update.
				GameScene.getInstance().setState(6);
				ScriptRunner.getInstance().jumpToLabel(timerData[1]);
			}
		}
	}

	// Draws units of the top layer and all map objects over the transition mask.
	private void drawForeground(Graphics g) {
		// Redraws units with layer 100 or higher and every map object after drawTransition has
		// painted its stripes, so these stay visible above the mask.
		for (int i = 0; i < visibleUnitCount; i++) {
			if (units[visibleUnits[i]].layer >= 100) {
				units[visibleUnits[i]].paint(g);
			}
		}
		for (int i = 0; i < SpriteManager.getInstance().count; i++) {
			SpriteManager.getInstance().items[SpriteManager.getInstance().order[i]].paint(g);
		}
	}

	public static void requestRedraw() {
		// Makes the next paint in a menu-type state draw the world once beneath the menu.
		needRedraw = true;
	}

	private static void drawHealthBar(Graphics g, int percent) {
		g.setColor(0x000000);
		// Bar 50 pixels wide, placed 55 pixels above the player's screen position.
		g.fillRect(GameState.player.x - cameraX, GameState.player.y - cameraY - 55, 50, 5);
		g.setColor(0xff0000);
		// Fill width is percent / 2, so 100 fills the 50-pixel bar and 40 fills 20 pixels.
		g.fillRect(GameState.player.x - cameraX, GameState.player.y - cameraY - 55, percent / 2, 5);
	}

	private void drawSymbol(Graphics g, int symbol, int x, int y, int size) {
		// Codes 0 to 9 go to their own stroke routine; any other code, such as the 10 that
		// drawCountdown uses between its digit groups, uses drawSymbolDefault.
		switch (symbol) {
		case 0:
			drawSymbol0(g, x, y, size);
			break;
		case 1:
			drawSymbol1(g, x, y, size);
			break;
		case 2:
			drawSymbol2(g, x, y, size);
			break;
		case 3:
			drawSymbol3(g, x, y, size);
			break;
		case 4:
			drawSymbol4(g, x, y, size);
			break;
		case 5:
			drawSymbol5(g, x, y, size);
			break;
		case 6:
			drawSymbol6(g, x, y, size);
			break;
		case 7:
			drawSymbol7(g, x, y, size);
			break;
		case 8:
			drawSymbol8(g, x, y, size);
			break;
		case 9:
			drawSymbol9(g, x, y, size);
			break;
		default:
			drawSymbolDefault(g, x, y, size);
			break;
		}
	}

	private static void drawSymbol0(Graphics g, int x, int y, int size) {
		// Each drawSymbolN builds its shape from Painter.drawBevel strokes of length size; the
		// vertical offsets step by size plus 2-pixel gaps so the upper and lower halves stack, and
		// the boolean flags pick the stroke's orientation and side.
		Painter.drawBevel(g, x, y, size, true, false);
		Painter.drawBevel(g, x, y + 2, size, false, false);
		Painter.drawBevel(g, x + size, y + 2, size, false, true);
		Painter.drawBevel(g, x, y + 2 + size + 2, size, false, false);
		Painter.drawBevel(g, x + size, y + size + 4, size, false, true);
		Painter.drawBevel(g, x, y + size + 6 + size, size, true, true);
	}

	private static void drawSymbol1(Graphics g, int x, int y, int size) {
		Painter.drawBevel(g, x + size / 2, y, size + 2, false, false);
		Painter.drawBevel(g, x + size / 2, y + size + 4, size + 2, false, false);
	}

	private static void drawSymbol2(Graphics g, int x, int y, int size) {
		Painter.drawBevel(g, x, y, size, true, false);
		Painter.drawBevel(g, x + size, y + 2, size, false, true);
		Painter.drawBevel(g, x, y + size + 2 + 2, size, true, true);
		Painter.drawBevel(g, x, y + 2 + size + 2, size, false, false);
		Painter.drawBevel(g, x, y + size + 6 + size, size, true, true);
	}

	private static void drawSymbol3(Graphics g, int x, int y, int size) {
		Painter.drawBevel(g, x, y, size, true, false);
		Painter.drawBevel(g, x + size, y, size, false, true);
		Painter.drawBevel(g, x, y + 2 + size, size, true, true);
		Painter.drawBevel(g, x + size, y + 2 + size + 2, size, false, true);
		Painter.drawBevel(g, x, y + size + 4 + size + 2, size, true, true);
	}

	private static void drawSymbol4(Graphics g, int x, int y, int size) {
		Painter.drawBevel(g, x, y, size, false, false);
		Painter.drawBevel(g, x, y + 2 + size, size, true, false);
		Painter.drawBevel(g, x + size + 2, y, size, false, true);
		Painter.drawBevel(g, x + size + 2, y + 2 + size + 2, size, false, true);
	}

	private static void drawSymbol5(Graphics g, int x, int y, int size) {
		Painter.drawBevel(g, x, y, size, true, false);
		Painter.drawBevel(g, x, y + 2, size, false, false);
		Painter.drawBevel(g, x, y + 2 + size + 2, size, true, true);
		Painter.drawBevel(g, x + size, y + 2 + size + 2, size, false, true);
		Painter.drawBevel(g, x, y + size + 4 + size + 2, size, true, true);
	}

	private static void drawSymbol6(Graphics g, int x, int y, int size) {
		Painter.drawBevel(g, x, y, size, true, false);
		Painter.drawBevel(g, x, y + 2, size, false, false);
		Painter.drawBevel(g, x, y + 2 + size + 2, size, true, true);
		Painter.drawBevel(g, x, y + 2 + size + 2, size, false, false);
		Painter.drawBevel(g, x, y + size + 4 + size + 2, size, true, true);
		Painter.drawBevel(g, x + size, y + size + 4, size, false, true);
	}

	private static void drawSymbol7(Graphics g, int x, int y, int size) {
		Painter.drawBevel(g, x, y, size, true, false);
		Painter.drawBevel(g, x + size + 2, y, size + 2, false, true);
		Painter.drawBevel(g, x + size + 2, y + 2 + size, size + 2, false, true);
	}

	private static void drawSymbol8(Graphics g, int x, int y, int size) {
		Painter.drawBevel(g, x, y, size, true, false);
		Painter.drawBevel(g, x, y + 2, size, false, false);
		Painter.drawBevel(g, x + size, y + 2, size, false, true);
		Painter.drawBevel(g, x, y + 2 + size + 2, size, true, true);
		Painter.drawBevel(g, x, y + 2 + size + 2, size, false, false);
		Painter.drawBevel(g, x + size, y + size + 4, size, false, true);
		Painter.drawBevel(g, x, y + size + 4 + size + 2, size, true, true);
	}

	private static void drawSymbol9(Graphics g, int x, int y, int size) {
		Painter.drawBevel(g, x, y, size, true, false);
		Painter.drawBevel(g, x, y + 2, size, false, false);
		Painter.drawBevel(g, x + size, y + 2, size, false, true);
		Painter.drawBevel(g, x, y + 2 + size + 2, size, true, true);
		Painter.drawBevel(g, x + size, y + size + 4, size, false, true);
		Painter.drawBevel(g, x, y + size + 4 + size + 2, size, true, true);
	}

	private static void drawSymbolDefault(Graphics g, int x, int y, int size) {
		// Two double lines one pixel apart form a small mark whose length is size.
		Painter.drawDoubleLine(g, x, y, size, true);
		Painter.drawDoubleLine(g, x, y + 1, size, true);
	}

	// Shows the remaining time of the two-minute countdown.
	private void drawCountdown(Graphics g) {
		// playTime counts frames at 25 per second; the display shows the time left from 2:00, with
		// hundreds, tens, a separator, minutes, a separator, tens of seconds and seconds drawn
		// left to right.
		elapsedSeconds = playTime / 25;
		if (elapsedSeconds < 120) {
			int minutes = elapsedSeconds / 60;
			int tenSeconds = elapsedSeconds / 10;
			int seconds = elapsedSeconds % 10;
			int[] shade = new int[144];
			for (int i = 0; i < shade.length; i++) {
				shade[i] = 1358485624;
			}
			GameMenu.getInstance();
			GameMenu.fillFramedRect(g, 125, 10, 96, 28, 1110514, 993345);
			drawSymbol(g, 0, 135, 11, 8);
			drawSymbol(g, 0, 147, 11, 8);
			drawSymbol(g, 10, 160, 18, 1);
			drawSymbol(g, 10, 160, 30, 1);
			drawSymbol(g, 0, 167, 11, 8);
			// Minute digit: at 0 seconds it shows 2; from 1 to 59 it shows 1; at exactly 60 it
			// still shows 1 (1:00); from 61 on it shows 0.
			if (elapsedSeconds <= 0 && minutes == 0) {
				drawSymbol(g, 2, 179, 11, 8);
			} else if (minutes == 0) {
				drawSymbol(g, 1, 179, 11, 8);
			} else if (minutes == 1) {
				if (elapsedSeconds == 60) {
					drawSymbol(g, 1, 179, 11, 8);
				} else {
					drawSymbol(g, 0, 179, 11, 8);
				}
			}
			drawSymbol(g, 10, 191, 18, 1);
			drawSymbol(g, 10, 191, 30, 1);
			// Tens-of-seconds digit. Examples: elapsed 1 gives tenSeconds 0 and seconds 1, so 5
			// (1:59); elapsed 10 gives 5-1+1 = 5 (1:50); elapsed 61 gives 5-(6-6) = 5 (0:59);
			// elapsed 119 gives 5-5 = 0 (0:01). Elapsed 0 and 60 fall to the last branch and show
			// 0.
			if (tenSeconds <= 5 && elapsedSeconds > 0) {
				if (seconds == 0) {
					drawSymbol(g, 5 - tenSeconds + 1, 196, 11, 8);
				} else {
					drawSymbol(g, 5 - tenSeconds, 196, 11, 8);
				}
			} else if (tenSeconds <= 12 && elapsedSeconds > 0 && elapsedSeconds != 60) {
				if (seconds == 0) {
					drawSymbol(g, 5 - (tenSeconds - 6) + 1, 196, 11, 8);
				} else {
					drawSymbol(g, 5 - (tenSeconds - 6), 196, 11, 8);
				}
			} else {
				drawSymbol(g, 0, 196, 11, 8);
			}
			// Seconds digit: 10 - seconds, or 0 on a whole ten; for example elapsed 7 shows 3.
			if (seconds == 0) {
				drawSymbol(g, 0, 208, 11, 8);
			} else {
				drawSymbol(g, 10 - seconds, 208, 11, 8);
			}
		} else {
			// After 120 seconds the countdown mode is left, which stops both the playTime
			// increment in update and the drawCountdown call in paint.
			GameSession.variables[1] = 3;
			GameSession.variables[0xd4] = 1;
		}
	}

	private static void drawLetterbox(Graphics g) {
		// The four black bars shrink as letterboxProgress climbs toward letterboxFrames. With 10
		// frames and progress 5, the side bars are 60-30 = 30 wide, the top bar is 100-50+1 = 51
		// high, and the bottom bar starts at y 250.
		if (GameCanvas.letterboxFrames > 0) {
			Painter.fillBox(g, 0, 0, 0, 60 - GameCanvas.letterboxProgress * 240 / 4 / GameCanvas.letterboxFrames, 301);
			Painter.fillBox(g, 0, 0, 0, 240, 100 - GameCanvas.letterboxProgress * 300 / 3 / GameCanvas.letterboxFrames + 1);
			Painter.fillBox(g, 0, 0, 200 + GameCanvas.letterboxProgress * 300 / 3 / GameCanvas.letterboxFrames, 240, 100 - GameCanvas.letterboxProgress * 300 / 3
					/ GameCanvas.letterboxFrames + 1);
			Painter.fillBox(g, 0, 180 + GameCanvas.letterboxProgress * 240 / 4 / GameCanvas.letterboxFrames, 0, 60 - GameCanvas.letterboxProgress * 240 / 4 / GameCanvas.letterboxFrames, 301);
		} else {
			// With no animation the bars stay fully closed, leaving a window from x 60 to 180 and
			// y 101 to 200.
			Painter.fillBox(g, 0, 0, 0, 60, 301);
			Painter.fillBox(g, 0, 0, 0, 240, 101);
			Painter.fillBox(g, 0, 0, 200, 240, 101);
			Painter.fillBox(g, 0, 180, 0, 60, 301);
		}
	}

	public final void paint(Graphics g) {
		switch (sceneState) {

		case 0:
			// The loading screen draws from subState, which update advances one step per frame.
			GameMenu.getInstance();
			GameMenu.drawLoadingScreen(g, subState);
			break;
		case 1:
		case 6:
			// Play and script states draw the world only when requested; the full redraw lower
			// down in this branch is what runs on normal frames.
			if (needRedraw) {
				drawWorld(g);
				needRedraw = false;
			}

			// Only the first flag that is set in this chain gets drawn; the list screens reset
			// menuIndex to 0 every frame they are shown.
			if (GameScene.showMenu) {
				if (GameScene.menuMode == 1) {
					GameMenu.getInstance().drawPowerGauge(g);
				} else {
					GameMenu.getInstance().render(g);
				}
			} else if (GameScene.showShop) {
				GameScene.menuIndex = 0;
				GameMenu.getInstance().drawQuestList(g);
			} else if (GameScene.showInventory) {
				GameScene.menuIndex = 0;
				GameMenu.getInstance().drawMonsterList(g);
			} else if (GameScene.showSettings) {
				GameScene.menuIndex = 0;
				GameMenu.getInstance().drawNoteList(g);
			}

			else if (GameScene.isLoading) {
				GameMenu.getInstance().drawMap(g);
			} else {
				// The old offset is taken off and a new one applied: on odd frames a small random
				// offset is chosen, on even frames it is reversed, so the view jitters around its
				// base for shakeTimer frames.
				if (shakeTimer > 0) {
					cameraX -= shakeX;
					cameraY -= shakeY;
					if ((GameCanvas.frameCount & 1) == 1) {
						shakeX = ByteUtil.random(-1, 1);
						shakeY = ByteUtil.random(3, 4);
					} else {
						shakeX = -shakeX;
						shakeY = -shakeY;
					}
					cameraX += shakeX;
					cameraY += shakeY;
					shakeTimer--;
				}
				// While GameMenu.loading is set, the story screen replaces the whole scene and the
				// break skips the HUD, although the dialog and shop overlays after the switch
				// still draw.
				if (GameMenu.loading) {
					GameMenu.getInstance().drawStory(g);
					GameCanvas.getInstance().drawBackground(g);
					break;
				} else if (GameScene.skipRender) {
					GameMenu.getInstance();
				} else {
					Painter.fillBox(g, 0x000000, 0, 0, 240, 300);
					drawWorld(g);
					drawFloatingTexts(g);
					// fadeTimer of -1 means weather with no end; when it reaches 0, drawWeather
					// has already dropped the particle array, and this check keeps paint from
					// touching it.
					if (fadeTimer > 0 || fadeTimer == -1) {
						drawWeather(g);
					}
					if (sceneState == 1) {
					}
					GameCanvas.getInstance().drawBackground(g);
				}
				// In script mode the bars and skill panel are hidden while the choice menu or the
				// trade screen is open, and ScriptRunner paints its own layer on top.
				switch (sceneState) {
				case 1:
					drawBar(g);
					drawProgress(g);
					drawStatus(g);
					drawSkillPanel(g);
					break;
				case 6:
					if (!menuActive && !showEncounter) {
						drawBar(g);
						drawProgress(g);
						drawSkillPanel(g);
					}
					ScriptRunner.getInstance().paint(g);
					break;
				default:
					break;
				}
				if (GameSession.variables[8] == 1 || GameSession.variables[8] == 2) {
					if (GameSession.variables[0xA5] == 0) {
						GameMenu.shopImages.drawSprite(g, 0, 190, 50);
					} else if (GameSession.variables[0xA5] == 1) {
						GameMenu.shopImages.drawSprite(g, 1, 190, 50);
					}
				}
				if (GameSession.variables[1] == 2) {
					drawCountdown(g);
				}

				// The target health bar only shows for target types above 0xd that still have
				// health left.
				if (GameCanvas.targetType > 0xd && GameCanvas.targetHealth > 0) {
					drawHealthBar(g, GameCanvas.targetHealth);
				}
				if (GameState.getInstance().active) {
					drawLetterbox(g);
				}
				// Advances the letterbox animation by one step for each painted frame until it
				// reaches letterboxFrames.
				if (GameCanvas.letterboxProgress < GameCanvas.letterboxFrames) {
					drawLetterbox(g);
					GameCanvas.letterboxProgress++;
				}

				if (showOverlay) {
					Dialog.getInstance().drawTitle(g);
				}
				if (flashScreen) {
					Painter.fillBox(g, overlayColor, 0, 0, 240, 300);
				}
				if (showTextBox) {
					drawTextBox(g);
				}
				if (menuActive) {
					drawMenuCursor(g);
				}
				if (showEncounter) {
					GameMenu.getInstance().drawTrade(g);
				}
				// Messages and the transition are drawn after the HUD and overlays so they cover
				// them.
				drawMessages(g);
				drawTransition(g);
				GameCanvas.getInstance().drawBackground(g);
			}

			break;

		case 2:
			// Menu state: the world is drawn once under the menu after requestRedraw.
			if (needRedraw) {
				drawWorld(g);
				needRedraw = false;
			}
			GameMenu.getInstance().render(g);
			GameCanvas.getInstance().drawBackground(g);
			break;
		case 3:
			// Prompt state: the world and HUD are frozen at the last redraw while the text box or
			// the GameMenu screen is drawn over them.
			if (needRedraw) {
				drawWorld(g);
				drawBar(g);
				drawStatus(g);
				needRedraw = false;
			}
			if (showTextBox) {
				drawTextBox(g);
			} else if (waitingForAd) {
				GameMenu.getInstance().render(g);
			}
			break;
		case 4:
			if (needRedraw) {
				drawWorld(g);
				needRedraw = false;
			}
			break;
		case 7:
			if (needRedraw) {
				drawWorld(g);
				drawStatus(g);
				drawSkillPanel(g);
				needRedraw = false;
			}
			GameCanvas.getInstance().drawBackground(g);
			GameMenu.getInstance();
			GameMenu.drawOverlay(g);
			break;
		default:
			break;
		}
		// These two overlays are drawn after the state switch, so they appear in every state.
		if (pendingDialog) {
			Dialog.getInstance().paint(g);
		}
		if (showMessage) {
			ItemShop.getInstance().render(g);
		}
	}

	private void drawTransition(Graphics g) {

		// Type 1 counts up to 12*5 = 60 frames, then turns itself off and leaves the timer at 59.
		if (transitionType == 1) {
			transitionTimer++;
			if (transitionTimer / 5 >= transitionDurations[0][0]) {
				transitionType = 0;
				transitionTimer = transitionDurations[0][0] * 5 - 1;
			}
			drawForeground(g);
		} else if (transitionType == 2 || transitionType == 3) {
			// Types 2 and 3 draw 16 black strips on a 20-pixel pitch whose height is 143 - timer;
			// once a strip is 20 or more pixels tall the strips join. Type 2 starts at 499 frames
			// and only begins drawing after counting down to 143; type 3 starts at 4 and is fully
			// black at once.
			if (transitionTimer <= 143) {
				g.setColor(0);
				for (int i = 0; i < 16; i++) {
					g.fillRect(0, i * 20, 240, 143 - transitionTimer);
				}
			}
			transitionTimer--;
			// Clamps to 0 once under 5, so the strips stay at full height and the screen remains
			// covered until another transition is set.
			if (transitionTimer / 5 <= 0) {
				transitionTimer = 0;
			}
			drawForeground(g);
		}
	}

	public final void setTransition(int transition) {
		switch (transition) {
		case 0:
		case 1:
			transitionTimer = 0;
			break;
		case 2:
			// 100 units * 5 - 1 = 499 frames before the strips start to appear.
			transitionTimer = transitionDurations[1][0] * 5 - 1;
			break;
		case 3:
			// Uses the length of the row (1), not its value, giving a timer of 4.
			transitionTimer = transitionDurations[1].length * 5 - 1;
			break;
		}
		transitionType = transition;
	}

	public final void update() {
		// playTime only grows while the two-minute countdown mode is active.
		if (GameSession.variables[1] == 2) {
			playTime++;
		}
		switch (sceneState) {
		case 0:
			// Loading runs one step per frame.
			switch (subState) {
			case 0:
				// Step 0 stops weather and music, resets the session and clears pending keys and
				// screen shake before any data is loaded.
				GameCanvas.setFastMode(true);
				setWeather((byte) -1, 0);
				Sound.stopMusic();
				GameSession.prepare();
				session.clear();
				GameCanvas.keyState = 0;
				shakeTimer = 0;
				break;
			case 1:
				GameCanvas.getInstance().collectMemory();
				break;
			case 2:
				GameSession.loadLevel(GameSession.sceneId);
				session.loadResources();
				focusIndex = -1;
				break;
			case 3:
				session.loadMap(GameSession.sceneId);
				break;
			case 4:
				GameSession.loadUnits(GameSession.sceneId);
				// Before the first sort every unit counts as visible and sortedUnits is the
				// identity order; sortUnits at step 10 builds the real lists.
				visibleUnitCount = unitCount;
				sortedUnits = new short[units.length];
				visibleUnits = new short[units.length];
				for (short i = 0; i < unitCount; i++) {
					sortedUnits[i] = i;
				}
				// A skill sprite is only set up when the first skill slot holds an id other than
				// -1.
				if (GameState.skillSlots != null && GameState.skillSlots[0][0] != -1) {
					EnemySprite sprite = new EnemySprite();
					sprite.init(GameState.skillSlots[0][0]);
				}

				GameSession.initEvents();
				GameSession.initTriggers();
				GameSession.initScripts();
				break;
			case 5:
				// The player is placed at the map start and the camera snaps to it before the map
				// image is built in step 7 at that camera position.
				GameState.player.setPosition(GameSession.mapX, GameSession.mapY);
				GameState.player.setDirection((byte) GameSession.startDirection);
				GameState.player.setAnimation(GameState.player.animationFor(0));
				updateCamera(GameSession.mapX, GameSession.mapY);
				GameState.player.stop();
				break;
			case 6:
				ScriptRunner.getInstance().loadScene(GameSession.sceneId);
				break;
			case 7:
				GameApp.getInstance().loadMap();
				GameApp.getInstance().redrawAt(cameraX, cameraY);
				break;
			case 8:
				GameState.getInstance().createMainTask(GameState.defaultTypes[0]);
				SpriteManager.getInstance().clear();
				break;
			case 9:
				clearFloatingTexts();
				combo = 0;
				GameCanvas.getInstance().collectMemory();
				GameState.state = 0;
				break;
			case 10:
				GameCanvas.setFastMode(false);
				Sound.playMusic(GameSession.levelMusic);
				// Returns before the subState++ below, so loading will start again at step 0 next
				// time; control passes to script mode with the units already sorted.
				subState = 0;
				Dialog.getInstance().setTitle(GameSession.levelName, GameSession.levelSubtitle, 40, 1);
				setState(6);
				ScriptRunner.getInstance().findConditionBlock();
				sortUnits();
				subState = 0;
				return;
			default:
				break;
			}
			// One step per frame lets the loading screen repaint between the heavy steps.
			subState++;
			break;
		case 1:
			// Free play: every unit moves and animates, then the player state, the camera,
			// scripts, combo decay and map sprites are updated, and the depth order is refreshed
			// last for the next paint.
			for (int i = 0; i < unitCount; i++) {
				units[i].update();
				units[i].updateAnimation();
			}
			GameState.getInstance().update();
			updateCamera(GameState.player.x, GameState.player.y);
			if (ScriptRunner.getInstance().stopped) {
				ScriptRunner.getInstance().run();
			}
			updateCombo();
			SpriteManager.getInstance().updateAll();
			SpriteManager.getInstance().removeDead();
			sortUnits();
			break;
		case 2:
			GameMenu.getInstance().update();
			break;

		case 3:
			// Prompt state takes the first active prompt in this order: confirm, popup, shop
			// message, chest purchase, waiting screen, dialog.
			if (showConfirm) {
				int choice;
				// Choice 0 revives in place: unlock, warp, restore full energy and health, then
				// resume play; choice 1 resumes without restoring; -1 keeps waiting.
				if ((choice = getInstance().updateChoice()) == 0) {
					GameState.getInstance().locked = false;
					GameState.getInstance().warp(3, 19, 1);
					GameState.player.stop();
					GameState.addEnergy(GameState.maxEnergy);
					GameState.player.applyEffect(0, 0, 125);
					GameState.player.addHp(99999);
					GameScene.showConfirm = false;
					setState(1);
					return;
				} else if (choice == 1) {
					GameState.getInstance().locked = false;
					GameScene.showConfirm = false;
					GameState.player.stop();
					setState(1);
					GameState.player.onUpdate();
					return;
				}
			} else if (pendingPopup) {
				Dialog.getInstance().handleInput();
				pendingPopup = false;
				ItemShop.getInstance().enter(ItemShop.codesC, 2);
				showMessage = true;
			} else if (showMessage) {
				// Once the shop screen closes, an item id of 3 with the player at 0 hp or less
				// restores hp to stat 3 and restarts loading, either from a fresh session when the
				// slot's hero info is 0 or from that save slot's stored data.
				if (!ItemShop.getInstance().update()) {
					showMessage = false;
					ItemShop.getInstance();
					switch (ItemShop.currentItemId()) {
					case 3:
						if (GameState.player.hp <= 0) {
							GameState.player.hp = GameState.player.getStat((byte) 3);
							if (GameSession.heroInfo[GameSession.saveSlot][0] == 0) {
								GameSession.getInstance().reset();
								GameState.getInstance().locked = false;
								GameState.createInstance();
								GameCanvas.getInstance().queueScene(getInstance());
								getInstance().setState(0);
							} else {
								switch (GameSession.saveSlot) {
								case 0:
									GameSession.getInstance().loadFrom("2012_1");
									break;
								case 1:
									GameSession.getInstance().loadFrom("2012_2");
									break;
								}
								GameState.getInstance().locked = false;
								getInstance().setState(0);
							}
							return;
						}
						setState(1);
						break;
					default:
						setState(1);
					}
				}

			} else if (showPurchase) {
				updatePurchase();
			} else if (waitingForAd) {
				// Stays in this prompt and forwards updates to GameMenu until its screenMode drops
				// back to 0.
				if (GameMenu.getInstance().screenMode == 0) {
					waitingForAd = false;
					setState(1);
					return;
				}
				GameMenu.getInstance().update();
				return;
			} else if (pendingDialog) {
				Dialog.getInstance().handleInput();
				// Dialog.handleInput clears pendingDialog when the dialog ends, which returns the
				// scene to play.
				if (!pendingDialog)
					setState(1);
				return;
			}
			break;
		case 4:
			if (pendingDialog) {
				// When this key mask is consumed, the dialog is dismissed and the title screen is
				// queued.
				if (GameCanvas.consumeKey(12304)) {
					pendingDialog = false;
					GameCanvas.getInstance().queueScene(TitleScreen.getInstance());
				}
			}
			break;
		case 6:
			// Scripts run every frame; among the units only kind 11 keeps moving, and the others
			// only animate further down.
			ScriptRunner.getInstance().run();
			for (int i = 0; i < unitCount; i++) {
				if (units[i].kind == 11) {
					units[i].update();
					units[i].updateAnimation();
				}
			}
			// While GameMenu is busy, the choice polling, sprite removal and re-sort are skipped
			// for this frame.
			if (GameMenu.getInstance().busy) {
				return;
			} else if (pendingDialog) {
				Dialog.getInstance().handleInput();
			}

			ScriptRunner.getInstance().pollChoices();
			SpriteManager.getInstance().removeDead();
			sortUnits();
			for (int i = 0; i < unitCount; i++) {
				units[i].updateAnimation();
			}
			break;
		case 7:
			GameMenu.getInstance();
			GameMenu.requestRedraw();
			break;
		default:
			break;
		}
	}

	public static void setViewSize(int viewWidth, int viewHeight, boolean hasViewport) {
		followPlayer = hasViewport;
		// A requested width of 120 is stored as a 112-pixel margin; every other value is stored as
		// given.
		if (viewWidth == 120) {
			viewWidthHalf = 112;
		} else {
			viewWidthHalf = viewWidth;
		}
		viewHeightHalf = viewHeight;
	}

	public static void updateCamera(int focusX, int focusY) {
		// Follow mode keeps the focus at least viewWidthHalf from the left edge and 240 -
		// viewWidthHalf from the right, and the same for height against 300. Example: margin 100,
		// camera 0, focus x 160 is more than 140, so cameraX becomes 20.
		if (followPlayer) {
			if (focusX - cameraX < viewWidthHalf) {
				cameraX = focusX - viewWidthHalf;
			} else if (focusX - cameraX > 240 - viewWidthHalf) {
				cameraX = focusX - (240 - viewWidthHalf);
			}
			if (focusY - cameraY < viewHeightHalf) {
				cameraY = focusY - viewHeightHalf;
			} else if (focusY - cameraY > 300 - viewHeightHalf) {
				cameraY = focusY - (300 - viewHeightHalf);
			}
		} else {
			// Otherwise a 16-pixel dead zone around the screen centre (120, 150) is used; leaving
			// it moves the camera so the focus sits on the zone edge, for example a focus 100
			// pixels from the left gives cameraX = focusX - 112.
			if (focusX - cameraX < 112) {
				cameraX = focusX + 8 - 120;
			} else if (focusX - cameraX > 128) {
				cameraX = focusX - 8 - 120;
			}
			if (focusY - cameraY < 142) {
				cameraY = focusY + 8 - 150;
			} else if (focusY - cameraY > 158) {
				cameraY = focusY - 8 - 150;
			}
		}
		// Clamps to the map, 0 to pixelWidth - 240 and 0 to pixelHeight - 300; a map smaller than
		// the screen keeps the camera at 0.
		cameraX = cameraX < 0 ? 0 : cameraX;
		cameraX = cameraX > GameApp.getInstance().pixelWidth - 240 ? (GameApp.getInstance().pixelWidth - 240 > 0 ? GameApp.getInstance()
				.pixelWidth - 240 : 0) : cameraX;

		cameraY = cameraY < 0 ? 0 : cameraY;
		cameraY = cameraY > GameApp.getInstance().pixelHeight - 300 ? (GameApp.getInstance().pixelHeight - 300 > 0 ? GameApp
				.getInstance().pixelHeight - 300 : 0) : cameraY;
	}

	public final void setState(int state) {
		switch (state) {
		case 0:
			// Entering loading clears the bar flag, restarts at step 0 and picks a new tip.
			barActivated = false;
			subState = 0;
			tipIndex = (byte) ByteUtil.random(0, GameScene.tips.length - 1);
			break;
		case 2:
			requestRedraw();
			GameMenu.getInstance().resetMenu();
			break;
		case 6:
			// Entering script mode resets the player state to 0 when it is 1 or STATE_AUX, then
			// falls into default; like every other path it clears keys and stores the state.
			switch (GameState.state) {
			case 1:
			case GameState.STATE_AUX:
				GameState.getInstance().setState((byte) 0);
			default:
				GameCanvas.keyState = 0;
				sceneState = (byte) state;
				return;
			}
		default:
			break;
		}
		GameCanvas.keyState = 0;
		sceneState = (byte) state;
	}

	// Insertion sort of the units by depth, then collects the visible ones.
	private void sortUnits() {
		// Each pass takes an element that is smaller than its left neighbour and moves it back to
		// just after the last element whose key is less than or equal to its own, so equal keys
		// keep their order. Example keys [5,9,7]: 7 ends up after 5, giving [5,7,9]. A list that
		// is nearly sorted from the last frame costs close to one pass.
		for (short i = 0; i < unitCount - 1; i++) {
			if (units[sortedUnits[i]].y + (units[sortedUnits[i]].layer << 10)
					> units[sortedUnits[i + 1]].y + (units[sortedUnits[i + 1]].layer << 10)) {
				short unit = sortedUnits[i + 1];
				for (int j = i; j >= 0; j--) {
					if (units[unit].y + (units[unit].layer << 10) >= units[sortedUnits[j]].y + (units[sortedUnits[j]].layer << 10)) {
						System.arraycopy(sortedUnits, j + 1, sortedUnits, j + 2, i - j);
						sortedUnits[j + 1] = unit;
						break;
					}
					// No smaller-or-equal key was found, so the element is shifted to the front.
					if (j == 0) {
						System.arraycopy(sortedUnits, j, sortedUnits, j + 1, i - j + 1);
						sortedUnits[j] = unit;
					}
				}
			}
		}
		// The visible lists are rebuilt from scratch on every call, in depth order for units and
		// in slot order for characters.
		visibleUnitCount = 0;
		for (short i = 0; i < unitCount; i++) {
			if (units[sortedUnits[i]].isOnScreen()) {
				visibleUnits[visibleUnitCount] = sortedUnits[i];
				visibleUnitCount++;
			}
		}
		visibleCharacterCount = 0;
		for (short i = 0; i < characterCount; i++) {
			if (characters[i].isOnScreen()) {
				visibleCharacters[visibleCharacterCount] = i;
				visibleCharacterCount++;
			}
		}
	}

	public final void setWeather(byte type, int duration) {
		// -1 stops weather at once; other types set fadeTimer, and a duration of -1 gives weather
		// with no end.
		if (type == -1) {
			fadeTimer = 0;
			particles = null;
			return;
		}
		fadeTimer = duration;
		particleType = type;
		switch (type) {
		case 0:
			// Types 0 and 1 start with all-zero rows, so drawWeather spawns every particle on the
			// first frame; type 1 leaves particleSpeed as it was, because drawWeather reuses it
			// there.
			particles = new short[60][4 + 0];
			particleSpeed = 6;
			return;
		case 1:
			particles = new short[60][4 + 1];
			return;
		case 2:
			particles = new short[60][4 + 1];
			particleSpeed = 6;
			for (int i = 0; i < particles.length; i++) {
				// Type 2 is pre-seeded so the screen is already filled: a random 0..540 is spread
				// along the top edge (up to 240) and then down the right edge, for example 400
				// becomes (240, 160), with up to 30 pixels of jitter.
				particles[i][0] = (short) ByteUtil.random(300, 500);
				particles[i][1] = (short) ByteUtil.random(1, 5);
				particles[i][2] = (short) ByteUtil.random(0, 540);
				particles[i][3] = particles[i][2] < 240 ? 0
						: (short) (particles[i][2] - 240);
				particles[i][2] = particles[i][2] > 240 ? (short) 240
						: particles[i][2];
				particles[i][3] += ByteUtil.random(-30, 30);
				particles[i][2] += ByteUtil.random(-30, 30);
				particles[i][4] = particles[i][1];
			}

			break;
		default:
			break;
		}
	}

	private void drawWeather(Graphics g) {
		switch (particleType) {
		case 0:
			g.setColor(0xFFFFFF);
			for (byte p = 0; p < particles.length; p++) {
				// Type 0 rows are {life, x, y, length}. A spawn uses the same top-then-right-edge
				// spread, with a life of 13 to 17 frames.
				if (particles[p][0] == 0) {
					particles[p][0] = (short) ByteUtil.random(13, 17);
					particles[p][1] = (short) ByteUtil.random(0, 540);
					particles[p][2] = (short) (particles[p][1] - 240);
					particles[p][2] = particles[p][2] < 0 ? 0 : particles[p][2];
					particles[p][1] -= particles[p][2];
					particles[p][3] = (short) ByteUtil.random(4, 20);
				} else if (particles[p][2] <= 300 && particles[p][1] >= 0) {
					// For the last frames of life the particle becomes an ellipse of width length
					// >> life * 2 that grows as life runs down: length 16 gives 2x1 at life 4 and
					// 16x8 at life 1.
					if (particles[p][0] < 5) {
						g.drawArc(particles[p][1]
								- (particles[p][3] >> particles[p][0]),
								particles[p][2]
										- (particles[p][3] >> particles[p][0] >> 1),
								particles[p][3] >> particles[p][0] << 1,
								particles[p][3] >> particles[p][0], 0, 360);
					} else {
						// While life is 5 or more, it is drawn as a slanted streak and moves left
						// by length*speed/8 and down by 2*length each frame.
						g.drawLine(particles[p][1], particles[p][2],
								particles[p][1] + (particles[p][3]
										* particleSpeed >> 4),
								particles[p][2] - particles[p][3]);
						particles[p][1] -= (particles[p][3] * particleSpeed >> 3);
						particles[p][2] += particles[p][3] << 1;
					}

					particles[p][0]--;
				} else {
					// Off screen (below 300 or left of 0) the particle is marked dead and respawns
					// the next frame.
					particles[p][0] = 0;
				}
			}
			break;
		case 1:
			for (byte p = 0; p < particles.length; p++) {
				// Type 1 rows are {life, size, x, y, jitter counter}: discs of size 4 to 8 that
				// start above the screen, fall by their size each frame and live up to 45 frames.
				if (particles[p][0] == 0) {
					particles[p][0] = 45;
					particles[p][1] = (short) ByteUtil.random(4, 8);
					particles[p][2] = (short) ByteUtil.random(-30, 270);
					particles[p][3] = (short) ByteUtil.random(-75, 0);
					particles[p][4] = particles[p][1];
				} else {
					particles[p][3] += particles[p][1];
					// Shifts x sideways by up to twice the size once the counter passes 2, then
					// restarts the counter, so after the first frame the jitter comes every fourth
					// frame.
					if (particles[p][4] > 2) {
						particles[p][2] += ByteUtil.random(-(particles[p][1] << 1),
								particles[p][1] << 1);
						particles[p][4] = 0;
					} else {
						particles[p][4]++;
					}
					g.setColor(0x5555FF);
					g.fillArc(particles[p][2] - (particles[p][1] >> 1),
							particles[p][3] - (particles[p][1] >> 1),
							particles[p][1], particles[p][1], 0, 360);
					g.setColor(0xffffff);
					// particleSpeed is reused as the diameter of the inner white disc, size - 2 -
					// size/8, for example 6 for size 8.
					particleSpeed = (byte) (particles[p][1] - 2 - (particles[p][1] >> 3));
					g.fillArc(particles[p][2] - (particleSpeed >> 1),
							particles[p][3] - (particleSpeed >> 1),
							particleSpeed, particleSpeed, 0, 360);

					particles[p][0]--;

					if (particles[p][3] > 300 || particles[p][2] < 0
							|| particles[p][2] > 240) {
						particles[p][0] = 0;
					}
				}
			}
			break;
		case 2:
			for (byte p = 0; p < particles.length; p++) {
				// Type 2 rows are {life, size, x, y, jitter counter}: 300 to 500 frames of life,
				// drifting left 3*size/8 and down size/2 each frame; the counter is not reset
				// here, so once above 2 it jitters every frame.
				if (particles[p][0] == 0) {
					particles[p][0] = (short) ByteUtil.random(300, 500);
					particles[p][1] = (short) ByteUtil.random(1, 5);
					particles[p][2] = (short) ByteUtil.random(0, 540);
					particles[p][3] = particles[p][2] < 240 ? 0
							: (short) (particles[p][2] - 240);
					particles[p][2] = particles[p][2] > 240 ? 240
							: particles[p][2];
					particles[p][4] = particles[p][1];
				} else {
					if (particles[p][4] > 2) {
						particles[p][2] += ByteUtil.random(
								-(particles[p][1] * 6 >> 3),
								particles[p][1] * 6 >> 3);
					} else {
						particles[p][4]++;
					}
					particles[p][2] -= particles[p][1] * 3 >> 3;
					particles[p][3] += particles[p][1] >> 1;

					particles[p][0]--;

					switch (ByteUtil.random(0, 2)) {
					case 0:
						g.setColor(12679365);
						break;
					case 1:
						g.setColor(7035029);
						break;
					case 2:
						g.setColor(9004471);
						break;
					}
					// Two rectangles of a randomly picked color form a small cross of the given
					// size.
					g.fillRect(particles[p][2] + (particles[p][1] >> 2),
							particles[p][3], particles[p][1] >> 1,
							particles[p][1]);
					g.fillRect(particles[p][2], particles[p][3]
							+ (particles[p][1] >> 2), particles[p][1],
							particles[p][1] >> 1);

					// Dead once more than 20 pixels past the left edge or 15 pixels below the
					// screen.
					if (particles[p][2] < -20 || particles[p][3] > 300 + 15) {
						particles[p][0] = 0;
					}
				}

			}
			break;
		case 4:
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 300);
			break;

		}
		// Only positive timers count down; reaching 0 frees the particles, and the paint check
		// then stops calling this method.
		if (fadeTimer > 0 && --fadeTimer == 0) {
			particles = null;
		}
	}

	private void drawFloatingTexts(Graphics g) {
		// The flag is recomputed each frame, so the loop is skipped once every entry has expired.
		if (!hasFloatingTexts) {
			return;
		}
		hasFloatingTexts = false;
		for (int i = 0; i < floatingTexts.length; i++) {
			if (floatingTexts[i][0] > 0) {
				// Painter.drawStatus receives the frames elapsed, total - left, and the slot
				// index.
				Painter.drawStatus(g, floatingTexts[i][1], floatingTexts[i][2],
						floatingTexts[i][3] - cameraX, floatingTexts[i][4]
								- cameraY, floatingTexts[i][7]
								- floatingTexts[i][0], i);
				// Entries whose number field equals 1 stay in place; all others move by their
				// velocity each frame.
				if (floatingTexts[i][2] != 1) {
					floatingTexts[i][3] += floatingTexts[i][5];
					floatingTexts[i][4] += floatingTexts[i][6];
				}
				floatingTexts[i][0]--;
				hasFloatingTexts = true;
			}
		}
	}

	public final void addFloatingText(int duration, int mode, int number, int x, int y, int vx, int vy) {
		hasFloatingTexts = true;
		for (int i = 0; i < floatingTexts.length; i++) {
			// Takes the first free row; if no row is free, the check on the last row grows the
			// array by 5 and writes the entry at the old length, whose new row starts out free.
			if (floatingTexts[i][0] <= 0) {
				floatingTexts[i] = new int[] { duration, mode, number, x, y,
						vx, vy, duration };
				if (mode == 1) {
					// Number texts last longer the more digits they have.
					int digits = 0;
					int rest = floatingTexts[i][2];
					do {
						digits++;
					} while ((rest /= 10) > 0);
					// Example: 250 has 3 digits, giving 3*3+12 = 21 frames; 0 and negative numbers
					// count as one digit, giving 15.
					floatingTexts[i][0] = digits * 3 + 12;
					floatingTexts[i][7] = floatingTexts[i][0];
				}
				break;
			}
			if (i == floatingTexts.length - 1) {
				// Rows are copied by reference; the 5 new rows are zero-filled and so count as
				// free.
				int[][] grownTexts = new int[floatingTexts.length + 5][8];
				for (int j = 0; j < floatingTexts.length; j++) {
					grownTexts[j] = floatingTexts[j];
				}
				floatingTexts = grownTexts;
				i++;
				floatingTexts[i] = new int[] { duration, mode, number, x, y,
						vx, vy, duration };
				if (mode == 1) {
					int digits = 0;
					int rest = floatingTexts[i][2];
					do {
						digits++;
					} while ((rest /= 10) > 0);
					floatingTexts[i][0] = digits * 3 + 12;
					floatingTexts[i][7] = floatingTexts[i][0];
				}
				break;
			}
		}
	}

	private void clearFloatingTexts() {
		hasFloatingTexts = false;
		for (int i = 0; i < floatingTexts.length; i++) {
			// Zeroing frames left frees each row while keeping the array at its current size.
			floatingTexts[i][0] = 0;
		}
	}

	public final void showBar(int value, int max) {
		// The bar must be shown again every frame, because drawBar hides it again after each draw.
		barValue = value;
		barMax = max;
		barVisible = true;
		if (!barActivated) {
			barActivated = true;
		}
	}

	public final void showProgress(int value, int max) {
		// progressMax must be nonzero, as drawProgress divides by it; unlike the bar, the progress
		// line stays visible once shown.
		progress = value;
		progressMax = max;
		GameScene.progressVisible = true;
	}

	private void drawProgress(Graphics g) {
		if (!GameScene.progressVisible) {
			return;
		}
		g.setClip(0, 0, 240, 300);
		g.setColor(0x000000);
		g.fillRect(17, 254, 206, 6);
		g.setColor(0x00ff00);
		// Green width scales to 206 pixels: 30 of 60 gives 103.
		g.fillRect(17, 255, progress * 206 / progressMax, 4);
	}

	private void drawBar(Graphics g) {
		if (!barVisible) {
			return;
		}
		// One-shot: showBar has to be called again before the next frame for the bar to stay
		// visible.
		barVisible = false;
		g.setColor(0x000000);
		g.drawRect(16, 252, 207, 4);
		g.setColor(0x444444);
		g.fillRect(17, 253, 206, 3);
		// Two halves: up to half of max, the colored stripe grows at double rate (value*412/max,
		// so 25 of 100 gives 103); above half the stripe is full and a green layer grows over it.
		if (barValue > barMax / 2) {
			g.setColor(15874591);
			g.fillRect(17, 253, 206, 1);
			g.setColor(10299161);
			g.fillRect(17, 254, 206, 2);
		} else {
			g.setColor(15874591);
			g.fillRect(17, 253, barValue * 206 * 2 / barMax, 1);
			g.setColor(10299161);
			g.fillRect(17, 254, barValue * 206 * 2 / barMax, 2);
		}

		if (barValue > barMax / 2) {
			g.setColor(0x00ff00);
			// Green width is (2*value - max)*206/max, so 75 of 100 gives 103 and a full value
			// gives 206.
			g.fillRect(17, 253, (barValue * 2 - barMax) * 206 / barMax, 3);
		}
	}

	public final void addCombo() {
		combo++;
		// 10*5 - 12 = 38 frames for the next hit before updateCombo resets the count.
		comboTimer = 10 * 5 - 12;
	}

	private void updateCombo() {
		if (comboTimer > 0) {
			comboTimer--;
			return;
		}
		combo = 0;
	}

	private static void drawStatus(Graphics g) {
		// The status panel is hidden while variables[1] is 1.
		if (GameSession.variables[1] == 1) {
			return;
		}
		GameSession.statusSprite.drawSprite(g, 0, 0, 40);
		GameSession.statusSprite.drawSprite(g, 2, 38, 20);
		GameSession.statusSprite.drawSprite(g, 4, 38, 35);
		GameSession.statusSprite.drawSprite(g, 5, 5, 35);
		GameMenu.uiImages.drawSprite(g, 52, 205, 25);
		Painter.setClipEnabled(true);
		// The clip width shows the fraction left: hp 30 out of 60 clips the filled hp sprite to 50
		// pixels from x 40; energy uses 115 pixels for full.
		Painter.setClipRect(40, 0, 100 * GameState.player.hp / GameState.player.getStat((byte) 3), 300);
		GameSession.statusSprite.drawSprite(g, 1, 38, 20);
		Painter.setClipRect(40, 0, 115 * GameState.energy / GameState.maxEnergy, 300);
		GameSession.statusSprite.drawSprite(g, 3, 38, 35);
		Painter.setClipEnabled(false);
	}

	private void drawSkillPanel(Graphics g) {
		GameSession.skillPanelSprite.drawSprite(g, 0, 60, panelY);
		// Four numbers spaced 32 pixels apart, drawn 32 pixels above panelY.
		Painter.drawNumber(g, 1, 78, panelY - 32, 4, 0);
		Painter.drawNumber(g, 3, 110, panelY - 32, 4, 0);
		Painter.drawNumber(g, 7, 142, panelY - 32, 4, 0);
		Painter.drawNumber(g, 9, 174, panelY - 32, 4, 0);
	}

	public final void openChest(Chest chest) {
		showPurchase = true;
		purTarget = chest;
		price = 0;
		// Price is the sum over the chest's reward entries of attribute value * 20 * count; one
		// entry with value 5 and count 2 costs 200.
		for (int i = 0; i < GameSession.rewards[chest.loot].length; i++) {
			price += GameData.attributes[GameSession.rewards[chest.loot][i][0]][GameSession.rewards[chest.loot][i][1]][2] * 20
					* GameSession.rewards[chest.loot][i][2];
		}
		openTextBox(new StringBuffer().append("\u662f\u5426\u82b1\u8d39").append(price)
				.append("\u91d1\u94b1\u5f00\u542f\u795e\u79d8\u5b9d\u7bb1\uff0c\u83b7\u53d6\u5f3a\u529b\u9690\u85cf\u88c5\u5907")
				.toString(), new String[]{"\u662f", "\u5426"});
		// Prompt state then routes input to updatePurchase through showPurchase, unless an earlier
		// prompt flag in update's chain is set.
		setState(3);
	}

	private void updatePurchase() {
		// This branch runs while pendingDialog is set and waits for the confirm key; it then opens
		// the shop screen with codesB if the last attempt failed for lack of coins, and otherwise
		// returns to play.
		if (pendingDialog) {
			if (GameCanvas.consumeKey(12304)) {
				showPurchase = false;
				pendingDialog = false;
				showTextBox = false;
				if (GameState.coins < price) {
					if (notEnoughGold) {
						ItemShop.getInstance().enter(ItemShop.codesB, 2);
						showMessage = true;
						return;
					}
					setState(1);
					return;
				}
				setState(1);
				return;
			}
		} else {
			// Key mask 0x2000 cancels the purchase and goes back to play.
			if (GameCanvas.consumeKey(0x2000)) {
				setState(1);
				showPurchase = false;
				showTextBox = false;
				return;
			}
			switch (updateChoice()) {
			case 0:
				// Choice 0 with enough coins pays, scatters the loot sprites, records the chest as
				// opened and returns to play.
				if (GameState.coins >= price) {
					GameState.getInstance();
					GameState.addCoins(-price);
					GameData.scatterSprites(purTarget.loot, purTarget);
					SpriteManager.getInstance().addRow(purTarget, 6);
					GameSession.chestOpened[purTarget.id] = true;
					setState(1);
					showPurchase = false;
					return;
				}
				// When coins are short, a dialog is shown and the flag is set so that dismissing
				// the dialog opens the shop screen.
				Dialog.getInstance().setText(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
				notEnoughGold = true;
				return;
			case 1:
				// Choice 1 shows the chest's reward list and clears the shortage flag.
				Dialog.getInstance().setRewardList(purTarget.loot);
				notEnoughGold = false;
				break;
			default:
				break;
			}
		}
	}

	public final int updateMenuSelection() {
		// Five positions as drawn by drawMenuCursor: 0 and 1 on the top row, 2 in the middle, 3
		// and 4 on the bottom row. Masks 1 and 2 step the index up and down within 0..4; mask 4
		// goes from the top row to 2 and from 2 to 3, and mask 8 goes back.
		if (GameCanvas.consumeKey(1)) {
			menuSelection = ++menuSelection > 4 ? 4
					: menuSelection;
		} else if (GameCanvas.consumeKey(2)) {
			menuSelection = --menuSelection < 0 ? 0 : menuSelection;
		} else if (GameCanvas.consumeKey(4)) {
			if (menuSelection <= 1) {
				menuSelection = 2;
			} else if (menuSelection == 2) {
				menuSelection = 3;
			}
		} else if (GameCanvas.consumeKey(8)) {
			if (menuSelection >= 3) {
				menuSelection = 2;
			} else if (menuSelection == 2) {
				menuSelection = 0;
			}
		} else if (GameCanvas.consumeKey(4112)) {
			// Confirming closes the menu and returns the index; every other frame returns -1.
			menuActive = false;
			return menuSelection;
		}
		return -1;
	}

	public final void openMenu() {
		menuSelection = 0;
		menuActive = true;
	}

	private void drawMenuCursor(Graphics g) {
		if (menuSelection <= 1) {
			// Top row x is 0x2B + selection*109; the bottom row uses selection - 3 for the same
			// column spacing.
			GameMenu.getInstance().drawCursor(g, 0, 45, 60, 0x2B + menuSelection * 109,
					0x3B);
		} else if (menuSelection == 2) {
			GameMenu.getInstance().drawCursor(g, 0, 45, 60, 0x62, 0x78);
		} else {
			GameMenu.getInstance().drawCursor(g, 0, 45, 60,
					0x2B + (menuSelection - 3) * 109, 0xB3);
		}
	}

	public final int updateChoice() {
		if (GameCanvas.consumeKey(0x8)) {
			// Moves within 0..options.length-1; the confirm mask hides the box and returns the
			// index, and -1 means no choice yet.
			menuSelection = --menuSelection <= 0 ? 0 : menuSelection;
		} else if (GameCanvas.consumeKey(0x4)) {
			menuSelection = ++menuSelection >= options.length ? (byte) (options.length - 1)
					: menuSelection;
		} else if (GameCanvas.consumeKey(0x1010)) {
			showTextBox = false;
			return menuSelection;
		}
		return -1;
	}

	// Wraps the text into lines of at most 152 pixels and opens the choice box.
	public final void openTextBox(String text, String[] branchOption) {
		// Any exception, including a sixth line overflowing the five-slot textLines, is caught
		// before showTextBox is set, so the box stays hidden. Empty text gives 0 lines but the
		// options box still opens.
		try {
			char[] textChars = text.toCharArray();
			int lineWidth = 0;
			int lineStart = 0;
			lineCount = 0;
			for (int c = 0; c < textChars.length; c++) {
				lineWidth += TextStyle.font.charWidth(textChars[c]);
				// When the running width passes 152, the characters before the current one become
				// a line and the current one starts the next. With 12-pixel characters, the 13th
				// reaches 156, so the first line has 12 characters.
				if (lineWidth > 72 + 72 + 8) {
					textLines[lineCount] = new char[c - lineStart];
					for (int j = 0; j < textLines[lineCount].length; j++) {
						textLines[lineCount][j] = textChars[lineStart + j];
					}
					lineWidth = TextStyle.font.charWidth(textChars[c]);
					lineStart = c;
					lineCount++;
				}
				// The last character closes whatever line is open.
				if (c == textChars.length - 1) {
					textLines[lineCount] = new char[c - lineStart + 1];
					for (int j = 0; j < textLines[lineCount].length; j++) {
						textLines[lineCount][j] = textChars[lineStart + j];
					}
					lineCount++;
				}
			}
			// Options are copied into a new array, so the box holds its own array even if the
			// caller's array changes later.
			options = new String[branchOption.length];
			for (int i = 0; i < branchOption.length; i++) {
				options[i] = branchOption[i];
			}
			menuSelection = 0;
			showTextBox = true;
		} catch (Exception e) {

		}
	}

	private void drawTextBox(Graphics g) {
		GameMenu.getInstance().drawPanel(g, 7, 32, 48, 0xB0, 0xCC);
		g.setColor(2237484);
		// Box height is 52 - (count-4)*32, so two options give 116 pixels.
		g.fillRect(40, 60, 160, 52 - (options.length - 4) * 32);
		g.setColor(8395583);
		g.drawRect(40, 60, 160, 52 - (options.length - 4) * 32);
		g.setColor(0xffffff);
		for (byte n = 0; n < lineCount; n++) {
			// Anchor 17 is HCENTER | TOP in MIDP, so each line is centered on x 120.
			g.drawChars(textLines[n], 0, textLines[n].length, 120, 62 + n
					* (TextStyle.fontHeight + 2), 17);
		}
		for (byte n = 0; n < options.length; n++) {
			if (n == menuSelection) {
				GameMenu.getInstance().drawCursor(g, 2, 74, 18, 83,
						251 - options.length * 32 + n * 32);
			}
			g.setColor(0xffffff);
			// Options sit 32 pixels apart and end near the bottom of the screen, for example at y
			// 197 - halfHeight and 229 - halfHeight with two options.
			g.drawString(options[n], 120, 261 - options.length * 32
					- TextStyle.halfHeight + n * 32, 17);
		}
	}

	public final void enqueueMessage(short[] msg) {
		// When head equals tail the formula gives the full length, which is not the length - 1
		// limit, so an empty queue accepts the message; when 39 are waiting, new messages are
		// dropped.
		if (queueTail > queueHead) {
			queueCount = queueTail - queueHead;
		} else {
			queueCount = queueTail + messageQueue.length - queueHead;
		}
		if (queueCount == messageQueue.length - 1) {
			return;
		}
		// Rows are {type, ...}: type 4 carries a table, an entry and a number; type 5 carries a
		// number.
		messageQueue[queueTail] = msg;
		queueTail = ++queueTail >= messageQueue.length ? 0
				: queueTail;
	}

	// Shows the oldest queued message; a longer queue makes messages pass faster.
	private void drawMessages(Graphics g) {
		// The message at head is shown each frame until queueTimer runs out.
		if (queueHead == queueTail) {
			return;
		}
		GameMenu.getInstance().drawPanel(g, 7, 60, 244, 120, 20);
		switch (messageQueue[queueHead][0]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
			Painter.drawGlyphs(g, messageIcons[messageQueue[queueHead][0]], 5, 120, 254, 2);
			break;
		case 4:
			Painter.drawGlyphs(g, messageIcons[4], 0, 70, 254, 1);
			GameMenu.getInstance();
			GameMenu.drawItemName(g, messageQueue[queueHead][1], messageQueue[queueHead][2], 106, 254, 1);
			// The icon and number are placed after the item name, 12 pixels per character of the
			// table entry.
			Painter.drawAnchoredImage(g, 3, 106 + GameData.tables[messageQueue[queueHead][1]][messageQueue[queueHead][2] << 1].length * 12, 254, 1, 6);
			Painter.drawNumber(g, messageQueue[queueHead][3], 113 + GameData.tables[messageQueue[queueHead][1]][messageQueue[queueHead][2] << 1].length * 12, 254, 1, 6);
			break;
		case 5:
			Painter.drawGlyphs(g, messageIcons[5], 0, 70, 254, 1);
			Painter.drawNumber(g, messageQueue[queueHead][1], 130, 254, 1, 6);
			break;
		}
		if (queueTail > queueHead) {
			queueCount = queueTail - queueHead;
		} else {
			queueCount = queueTail + messageQueue.length - queueHead;
		}
		// The timer drops by the queue length (at most 25) each frame: one waiting message stays
		// for 26 frames, while 25 or more pass every 2 frames.
		queueTimer -= queueCount > 25 ? 25 : queueCount;
		if (queueTimer < 0) {
			queueHead = ++queueHead >= messageQueue.length ? 0
					: queueHead;
			queueTimer = 25;
		}
	}

	public final void addUnit(Actor npc) {
		// Adding the same actor object again does nothing.
		for (short i = 0; i < unitCount; i++) {
			if (npc == units[i]) {
				return;
			}
		}
		unitCount++;
		// All three index arrays grow together by 5 so that they stay as long as units.
		if (unitCount > units.length) {
			Actor[] grownUnits = new Actor[units.length + 5];
			System.arraycopy(units, 0, grownUnits, 0, units.length);
			units = grownUnits;
			short[] grownSortedUnits = new short[sortedUnits.length + 5];
			System.arraycopy(sortedUnits, 0, grownSortedUnits, 0, sortedUnits.length);
			sortedUnits = grownSortedUnits;
			short[] grownVisibleUnits = new short[visibleUnits.length + 5];
			System.arraycopy(visibleUnits, 0, grownVisibleUnits, 0, visibleUnits.length);
			visibleUnits = grownVisibleUnits;
		}
		units[unitCount - 1] = npc;
		// The new unit goes at the end of the depth order; the next sortUnits moves it into place
		// and decides whether it is visible.
		sortedUnits[unitCount - 1] = (short) (unitCount - 1);
		if (npc.isCharacter) {
			characterCount++;
			if (characterCount > characters.length) {
				Character[] grownCharacters = new Character[characters.length + 5];
				System.arraycopy(characters, 0, grownCharacters, 0, characters.length);
				characters = grownCharacters;
			}
			characters[characterCount - 1] = (Character) npc;
			// Each character stores its slot, which removeUnit renumbers and findNearestTarget may
			// return for the player.
			characters[characterCount - 1].index = characterCount - 1;
			visibleCharacters[characterCount - 1] = (short) (characterCount - 1);
		}
	}

	public final void removeUnit(Actor npc) {
		if (npc.isCharacter) {
			for (short i = 0; i < characterCount; i++) {
				if (characters[i] == npc) {
					// Removing a character shifts later ones down one slot and renumbers their
					// index.
					System.arraycopy(characters, i + 1, characters, i,
							characterCount - i - 1);
					characterCount--;
					characters[characterCount] = null;
					for (short j = i; j < characterCount; j++) {
						characters[j].index = j;
					}
					break;
				}
			}
		}
		for (short i = 0; i < unitCount; i++) {
			if (npc == units[i]) {
				npc.reset();
				System.arraycopy(units, i + 1, units, i, unitCount - i
						- 1);
				unitCount--;
				units[unitCount] = null;
				// Unit indices after the removed one have shifted, so the old sortedUnits entries
				// no longer match; the order is reset to identity and sorted again.
				for (short j = 0; j < unitCount; j++) {
					sortedUnits[j] = j;
				}
				sortUnits();
				return;
			}
		}
	}

	public static int findAliveType8Actor() {
		// Returns the slot in characters, not in units, of the first living kind-8 character, or
		// -1.
		for (int i = 0; i < characterCount; i++) {
			if (characters[i].kind == 8 && characters[i].hp > 0) {
				return i;
			}
		}
		return -1;
	}

	public static int findActor(int type, int id) {
		// Slot in characters of the first character with the given kind and id, or -1.
		for (int i = 0; i < characterCount; i++) {
			if (characters[i].kind == type
					&& characters[i].id == id) {
				return i;
			}
		}
		return -1;
	}

	// Returns the index of the nearest living enemy of the checker's faction.
	public static int findNearestTarget(Character checker) {
		// Candidates at distance 30000 or more are never chosen; factions other than 1 and 2 get
		// -1.
		int minDistance = 30000;
		int nearestHostile = -1;
		switch (checker.faction) {
		case 1:
			for (int i = 0; i < characterCount; i++) {
				int distance;
				// A character counts as hostile when its faction bits share none with the
				// checker's faction and it is alive.
				if (Character.bitsDisjoint((byte) 1, characters[i].faction) && characters[i].isAlive()
						&& (distance = checker.distanceTo(characters[i])) < minDistance) {
					minDistance = distance;
					nearestHostile = i;
				}
			}
			break;
		case 2:
			for (int i = 0; i < characterCount; i++) {
				int distance;
				if (Character.bitsDisjoint((byte) 2, characters[i].faction) && characters[i].isAlive()
						&& (distance = checker.distanceTo(characters[i])) < minDistance) {
					minDistance = distance;
					nearestHostile = i;
				}
			}
			// Faction 2 also weighs the player and returns the player's index when the player is
			// closer than the nearest other candidate.
			if (checker.distanceTo(GameState.player) < minDistance) {
				nearestHostile = GameState.player.index;
			}
			break;
		default:
			break;
		}
		return nearestHostile;
	}
}
