/*
 * Runs the title menu: it chooses the menu entries, loads the title images, paints the selected
 * entry and dispatches key presses through a state machine. enter picks menuSteps according to
 * whether ItemShop.serviceId and serverName are empty, then loads the level save. It then returns
 * to state 0 unless resumeFlag asks to keep the current state. In state 0 the keys move menuIndex,
 * and confirm switches to the chosen step's state. States 1 to 5 drive the save-slot, volume,
 * help, about and exit pages. States 6, 7, 8 and 11 open a platform URL after reverting to state
 * 0.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleScreen implements Renderable
{
	public static String[]	gameInfo;

	private static byte[]	menuSteps;
	public static final short[][] frameTable = {
	new short[0], {
		114, 115, 25, 26
	}
	, {
		64, 65
	}
	, {
		101, 102
	}
	, {
		169, 170
	}
	, {
		103, 67
	}
	, {
		138, 139, 137, 109
	}
	, {
		140, 12, 108, 109
	}
	, {
		134, 134, 25, 26, 27, 141
	}
	, {
		128, 129, 142, 143
	}
	, {
		144, 145, 146, 147
	}
	, {
		148, 149, 25, 26, 27, 141
	}
	, {
		150, 151, 144, 145
	}
	, {
		134, 134, 137, 109
	}
	, {
		150, 151, 144, 145
	}
	};

	static
	{
		byte[] flags = (new byte[]
		{
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		});
		gameInfo = (new String[]
		{
			"<游戏名称>", "2012", "-末日传说", "版本：1.00", "",  "<游戏", "开发商>", "示例互动", "娱乐制作", "工作室", "<客服电话>", "000-0000", "0000-000", "<客服邮箱>", "cs@game", "studio.example"
		});
		// Starts false, so the first enter resets to state 0.
		resumeFlag = false;
	}

	public int					frameCounter;

	private int[]						overlay;
	private TitleScreen(){}

	public final void release()
	{
		IntroScreen.vignetteImage = null;
		IntroScreen.menuImage = null;
		IntroScreen.buttonImage = null;
		overlay = null;
	}

	public final void enter()
	{
		// menuSteps is built only once. Step 6 appears only when serviceId is non-empty and step 7
		// only when serverName is non-empty. With both set the list is 1, 6, 7, 2, 3, 4, 5.
		if (menuSteps == null)
			if (ItemShop.serviceId.equals(""))
			{
				if (ItemShop.serverName.equals(""))
					menuSteps = (new byte[]
					{
						1, 2, 3, 4, 5
					});
				else
					menuSteps = (new byte[]
					{
						1, 7, 2, 3, 4, 5
					});
			}
			else
			if (ItemShop.serverName.equals(""))
				menuSteps = (new byte[]
				{
					1, 6, 2, 3, 4, 5
				});
			else
				menuSteps = (new byte[]
				{
					1, 6, 7, 2, 3, 4, 5
				});
		if (IntroScreen.vignetteImage == null)
			IntroScreen.vignetteImage = ByteUtil.loadImage("/l/cv");
		if (IntroScreen.menuImage == null)
			IntroScreen.menuImage = ByteUtil.loadImage("/l/menu");
		if (IntroScreen.buttonImage == null)
			IntroScreen.buttonImage = ByteUtil.loadImage("/l/bn");
		// A 3200-int buffer filled with one constant value. release drops it again.
		overlay = new int[3200];
		for (int i = 0; i < overlay.length; i++) overlay[i] = -1728053197;
		GameMenu.needRedraw = true;
		
		// Reloads session data from the "2012_lv" save. The delete step in state 1 writes heroInfo
		// back to that same save.
		GameSession.getInstance().init();
		GameSession.getInstance().loadFrom("2012_lv");
		
		if (TitleScreen.resumeFlag)
		{
			TitleScreen.resumeFlag = false;
			return;
		}
		this.setState(0);
		return;
	}

	private byte					state;

	private static TitleScreen instance;

	public boolean pendingRefresh = false;

	public static TitleScreen getInstance()
	{
		if (instance == null) instance = new TitleScreen();
		return instance;
	}

	public final void paint(Graphics g)
	{
		switch (state)
		{
			case 0:
				break;
			default:
			{
				if (pendingRefresh)
				{
					pendingRefresh = false;
				}
			}
		}
		Painter.fillBox(g, 0, 0, 0x0, 240, 300);
		if (IntroScreen.vignetteImage != null)
		{
			Painter.drawImageClipped(g, IntroScreen.vignetteImage, 0, 120, 160, 3);
		}
		GameCanvas.getInstance().drawBackground(g);
	
		// Cycles 0 to 9, advancing once per paint.
		frameCounter ++;
		if (frameCounter >= 10) frameCounter = 0;
		g.setClip(0, 275, 240, 19);
		// The menu image is a vertical strip of 19-pixel rows, clipped to one row at y 275. Step n
		// is drawn n*19 higher so its row lands in the clip; for example, step 2 draws the image
		// at y 256. Anchor 17 is HCENTER|TOP, which centres the image on x 120.
		g.drawImage(IntroScreen.menuImage, 120, 294 - menuSteps[this.menuIndex] * 19, 17);
		g.setClip(0, 0, 240, 300);
		switch (state)
		{
			case 1:
				GameMenu.getInstance().drawState(g, subState, this.cursor);
				break;
			case 2:
				GameMenu.getInstance().drawVolume(g);
				break;
			case 3:
				GameMenu.getInstance().drawHelp(g, this.cursor);
				break;
			case 4:
				GameMenu.getInstance().drawAboutPage(g, this.cursor);
				break;
			case 5:
				GameMenu.getInstance().drawBox(g, 50, 75, 148, 168, true);
				Painter.drawGlyphs(g, GameMenu.spriteIds[10][12], 0, 130, 150, 2);
				GameMenu.getInstance().uiImages.drawSprite(g, 1, 61 + 114, 240);
				GameMenu.getInstance().uiImages.drawSprite(g, 0, 61 + 4, 240);
				break;
			default:
				break;
		}
		GameCanvas.getInstance().drawBackground(g);
	}

	public final void update()
	{
		if (GameCanvas.keyState != 0) GameMenu.needRedraw = true;
		switch (state)
		{
			case 0:
				if (GameCanvas.consumeKey(8) || GameCanvas.consumeKey(2))
				{
					// Up (8 or 2) wraps from the first entry to the last. Down (4 or 1) wraps from
					// the last entry to the first.
					this.menuIndex = --this.menuIndex < 0 ? (byte) (menuSteps.length - 1) : this.menuIndex;
					return;
				}
				if (GameCanvas.consumeKey(4) || GameCanvas.consumeKey(1))
				{
					this.menuIndex = ++this.menuIndex >= menuSteps.length ? (byte) 0 : this.menuIndex;
					return;
				}
				// Either confirm key (16 or 4096) is accepted, and the step value itself becomes
				// the next state.
				if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(4096))
				{
					this.setState(menuSteps[this.menuIndex]);
					return;
				}
				else return;
			case 1:
				switch (subState)
				{
					case 0:
						if (GameCanvas.consumeKey(8))
						{
							this.cursor = 0;
							return;
						}
						if (GameCanvas.consumeKey(4))
						{
							this.cursor = 1;
							return;
						}
						// 4112 is 4096|16, so one call accepts either confirm key. An empty slot
						// (heroInfo column 0 is 0) starts a new game at once. A used slot opens
						// sub-state 1, where cursor 0 loads the slot and cursor 1 leads to
						// sub-state 2.
						if (GameCanvas.consumeKey(4112))
						{
							GameSession.saveSlot = (byte) this.cursor;
							if (this.cursor != -1 && GameSession.heroInfo[GameSession.saveSlot][0] == 0)
							{
								GameSession.getInstance().reset();
								GameState.createInstance();
								GameCanvas.getInstance().queueScene(GameScene.getInstance());
								GameScene.getInstance().setState(0);
								return;
							}
							this.cursor = 0;
							subState = 1;
							return;
						}
						if (GameCanvas.consumeKey(8192))
						{
							this.setState(0);
							return;
						}
						else return;
					case 1:
						if (GameCanvas.consumeKey(8))
						{
							this.cursor = 0;
							return;
						}
						if (GameCanvas.consumeKey(4))
						{
							this.cursor = 1;
							return;
						}
						if (GameCanvas.consumeKey(8192))
						{
							subState = 0;
							this.cursor = GameSession.saveSlot;
							return;
						}
						if (GameCanvas.consumeKey(4112))
						{
							switch (this.cursor)
							{
								case 0:
									// Only slots 0 and 1 map to save names. Any other slot loads
									// nothing before the scene starts.
									switch (GameSession.saveSlot)
									{
										case 0:
											GameSession.getInstance().loadFrom("2012_1");
											break;
										case 1:
											GameSession.getInstance().loadFrom("2012_2");
											break;
									}
									GameCanvas.getInstance().queueScene(GameScene.getInstance());
									GameScene.getInstance().setState(0);
									return;
								case 1:
									subState = 2;
									this.cursor = 0;
									return;
								default:
									return;
							}
						}
						else return;
					case 2:
						if (GameCanvas.consumeKey(8))
						{
							this.cursor = 0;
							return;
						}
						if (GameCanvas.consumeKey(4))
						{
							this.cursor = 1;
							return;
						}
						if (GameCanvas.consumeKey(8192))
						{
							this.cursor = 0;
							subState = 1;
							return;
						}
						if (GameCanvas.consumeKey(4112))
						{
							switch (this.cursor)
							{
								case 0:
									// Zeroing column 0 marks the slot empty and saves it, so the
									// next confirm on that slot starts a new game.
									GameSession.heroInfo[GameSession.saveSlot][0] = 0;
									GameSession.getInstance().save("2012_lv");
									this.cursor = GameSession.saveSlot;
									subState = 0;
									return;
								case 1:
									subState = 1;
									this.cursor = 1;
									return;
								default:
									return;
							}
						}
						else return;
					default:
						return;
				}
			case 2:
				// 12304 is 8192|4096|16, so back or either confirm key leaves the volume page.
				// adjustVolume still runs in the same update.
				if (GameCanvas.consumeKey(12304))
				{
					this.setState(0);
					
				}
				GameMenu.getInstance().adjustVolume();
				return;
			case 3:
				if (GameCanvas.consumeKey(4))
				{
					// Moves down one line but caps the cursor at length − 5. With 12 help lines
					// the cursor stops at 7, and with 5 or fewer it stays at 0.
					this.cursor = ++this.cursor > GameMenu.getInstance().helpLines.length - 5 ? (GameMenu.getInstance().helpLines.length - 5 > 0 ? (byte) (GameMenu.getInstance().helpLines.length - 5) : 0) : this.cursor;
					return;
				}
				if (GameCanvas.consumeKey(8))
				{
					this.cursor = --this.cursor < 0 ? 0 : this.cursor;
					return;
				}
				if (GameCanvas.consumeKey(8192))
				{
					this.setState(0);
					return;
				}
				else return;
			case 4:
				if (GameCanvas.consumeKey(4))
				{
					// Same cap over gameInfo: its 16 entries give a maximum cursor of 11.
					this.cursor = ++this.cursor > gameInfo.length - 5 ? (gameInfo.length - 5 > 0 ? (byte) (gameInfo.length - 5) : 0) : this.cursor;
					return;
				}
				if (GameCanvas.consumeKey(8))
				{
					this.cursor = --this.cursor < 0 ? 0 : this.cursor;
					return;
				}
				if (GameCanvas.consumeKey(8192))
				{
					this.setState(0);
					return;
				}
				else return;
			case 5:
				if (GameCanvas.consumeKey(4096) || GameCanvas.consumeKey(16))
				{
					// Confirming on the exit page stops the canvas.
					GameCanvas.getInstance().stop();
					return;
				}
				if (GameCanvas.consumeKey(8192))
				{
					this.setState(0);
					return;
				}
				else return;
			case 6:
				// Reverts to state 0 before opening the link, so the link opens once per
				// selection.
				this.setState(0);
				if (ItemShop.serviceId != null && !ItemShop.serviceId.equals(""))
				{
					GameCanvas.getInstance().openPlatformUrl(ItemShop.serviceId);
					return;
				}
				else return;
			case 7:
			case 8:
			case 11:
				// Reverts to state 0 first, then opens serverName only when it is set.
				this.setState(0);
				if (ItemShop.serverName != null && !ItemShop.serverName.equals(""))
				{
					GameCanvas.getInstance().openPlatformUrl(ItemShop.serverName);
					return;
				}
				return;

			default:
				return;
		}
	}

	private byte subState;

	private int cursor;

	private byte menuIndex;

	public static boolean resumeFlag;

	/**
	 * Every state change resets subState and cursor, so each page starts at its first item, and
	 * flags a redraw.
	 */
	private void setState(int newState)
	{
		state = (byte) newState;
		subState = 0;
		this.cursor = 0;
		GameMenu.needRedraw = true;
	}
	
}
