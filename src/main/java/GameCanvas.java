/*
 * Runs the single full-screen canvas that drives the game. getInstance builds it once, loads the
 * shop config, creates the payment canvas and enters the intro scene; run then loops, updating the
 * current scene and repainting about every 40 ms until stop clears running. Key and touch input
 * are folded into the static bit mask keyState, which scenes read through isKeyHeld and
 * consumeKey. Scene changes are queued and applied at the start of the next update, and a block
 * transition can be drawn over the scene.
 */
import com.PayCanvas;
import com.SmsPay;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends javax.microedition.lcdui.Canvas implements java.lang.Runnable, SmsPay {
 /**
  * Cleared only by stop; the loop then exits and run destroys the MIDlet.
  */
 private boolean running = true;
 /**
  * Grows each frame by the longer of the frame's own time and 40 ms, unless fastMode is on; reset
  * by collectMemory.
  */
 private long frameTime;

 public static volatile boolean paused = false;
 /**
  * Set by hideNotify and, unlike paused, not cleared by showNotify, so the pause screen stays up
  * until a key arrives.
  */
 private static  boolean pausePending = false;

 private Renderable currentScene;
 private Renderable nextScene;

 private static boolean fastMode = false;

 /**
  * Bits come from keyCodeToMask, from the touch regions and from updateDimming's 16384 bit. Key
  * events and the game thread both change it, so their read-modify-writes hold the class lock.
  */
 public static int keyState;
 public static int keyBuffer;

 public static int tickCounter;
 public static int heldKeys;
 public static int softKeyIndex;
 public static int dragCount;
 public static int frameCount;
 /**
  * Set by script op 42/0; while set, the left soft key does not open the pause menu.
  */
 public static boolean inputLocked;
 /**
  * Cutscene letterbox: length of the opening in frames (0 = none) and frames shown so far.
  */
 public static int letterboxFrames;
 public static int letterboxProgress;
 /**
  * Kind and health of the unit whose HP bar the HUD shows.
  */
 public static int targetType;
 public static int targetHealth;

 public boolean transitionActive = false;
 /**
  * Layout: [0] cell size in pixels, [1] cells along the 300-pixel axis, [2] direction (+1 or -1),
  * [3] pattern, [4] progress.
  */
 private int[] transitionParams = new int[5];
 private static GameCanvas instance;
 public PayCanvas payCanvas;

 private byte flashTimer;

 public boolean transitionOut = false;
 private Image backgroundImage;

 /**
  * -1 marks that no touch press is active.
  */
 private static int pressedX = -1, pressedY = -1;

 // Touch regions: {key mask, x, y, width, height}
 private static final short[][] keyRegions = {
	  {4096, 0, 301, 66, 19},
	  {8192, 174, 301, 66, 19},
	  {32, 64, 272, 28, 28},
	  {64, 92, 272, 28, 28},
	  {128, 120, 272, 28, 28},
	  {256, 148, 272, 28, 28},
	  {512, 97, 301, 46, 20}
 };

 private GameCanvas() {
  setFullScreenMode(true);
 }

 public static GameCanvas getInstance() {
  if (instance == null) {
   instance = new GameCanvas();
   // instance is assigned before initGame runs, so a getInstance call made during init returns
   // this object instead of building another.
   instance.initGame();
  }
  return instance;
 }

 public static void setFastMode(boolean fast) {
  fastMode = fast;
 }

 private void initGame() {
  ItemShop.loadConfig();
  payCanvas = new PayCanvas(Midlet.instance, this, "63", ItemShop.configName, "01", "2012_s1", 240, 320, false, true);
  setScene(IntroScreen.getInstance());
  ItemShop.checkSmsReady();
  GameSession.init();
 }

 public final void hideNotify() {
  // During a purchase the hide is not treated as a pause, so coming back from payment shows no
  // pause screen.
  if (!ItemShop.purchasing) {
   paused = true;
   pausePending = true;
  }
  Sound.stopMusic();
  keyState = 0;
 }

 public final void showNotify() {
  paused = false;
  keyState = 0;
 }

 public final void openPlatformUrl(String url) {
  try {
   // platformRequest returns true when the MIDlet must exit before the request can be handled, so
   // the loop is stopped.
   if (Midlet.instance.platformRequest(url)) {
	this.stop();
	return;
   }
   this.hideNotify();
  } catch (Exception ex) {}
 }

 public final void stop() {
  Sound.stopMusic();

  running = false;
 }

 private void gameLoop() {
  long startTime = System.currentTimeMillis();
  while (running) {
   if (!paused) {
	startTime = System.currentTimeMillis();
	update();
	this.repaint();
	this.serviceRepaints();
	if (!fastMode) {
	 long elapsed = System.currentTimeMillis() - startTime;
	 // Example: a 25 ms frame adds 40 and sleeps 15 ms; a 55 ms frame adds 55 and does not sleep.
	 frameTime += elapsed > 40 ? elapsed : 40;
	 if (elapsed < 40) {
	  try {
	   Thread.sleep(40 - elapsed);
	  } catch (Exception ex) {
	  }
	 }
	}
   }
  }
 }

 private void update() {
  if (pausePending) {
   // While pending, update does nothing until any key bit is set; that key resumes music and
   // forces redraws, then is cleared so the scene never sees it.
   if (keyState == 0) {
	return;
   }
   pausePending = false;
   GameMenu.needRedraw = true;
   GameScene.requestRedraw();
   Sound.playMusic(Sound.musicId);
   keyState = 0;
  }
  ++frameCount;
  // The swap happens only here, between frames, so a scene is never replaced during its own update
  // or paint; the old one is released before the new one enters.
  if (nextScene != null) {
   if (currentScene != null) {
	currentScene.release();
	currentScene = null;
   }
   currentScene = nextScene;
   nextScene = null;
   currentScene.enter();
  }
  currentScene.update();
 }

 public final void updateDimming() {
  // While bit 16 is held the timer is reloaded to 4; after release bit 16384 stays set for four
  // more calls, then is cleared.
  synchronized (GameCanvas.class) {
   if (isKeyHeld(16)) {
	flashTimer = 4;
   } else {
	if (flashTimer > 0) {
	 --flashTimer;
	 keyState |= 16384;
	} else {
	 keyState &= -16385;
	}
   }
  }
 }

 private void renderFrame(Graphics g) {
  if (pausePending) {
   // Skips the pause screen once stop has cleared running.
   if (running) {
	Painter.fillBox(g, 0, 0, 0, 240, 300);
	Painter.drawText(g, "游戏暂停", 120, 150 - TextStyle.fontHeight, 17, 16777215);
	Painter.drawText(g, "按任意键继续", 120, 150, 17, 16777215);
   }
  } else {
   currentScene.paint(g);
   if ((transitionActive || transitionOut)) {
	drawTransition(g);
   }
  }
 }

 // Draws a grid of growing or shrinking black squares; the size carries over between cells.
 private void drawTransition(Graphics g) {
  g.setClip(0, 0, 240, 300);
  g.setColor(0);
  // Carried from cell to cell; direction -1 restarts each cell at 0 and +1 at the full cell size
  // before the pattern term is added and clamped to 0..cell size.
  int shadeOffset = 0;
  byte grid = 8;
  for (int row = 0; row < grid; ++row) {
   for (int col = 0; col < transitionParams[1]; ++col) {
	switch (transitionParams[2]) {
	 case -1:
	  shadeOffset = 0;
	  break;
	 case 1:
	  shadeOffset = transitionParams[0];
	}
	switch (transitionParams[3]) {
	 case 0:
	  shadeOffset += (col - transitionParams[4]) * transitionParams[2];
	  shadeOffset = (shadeOffset < 0) ? 0 : (shadeOffset > transitionParams[0] ? transitionParams[0] : shadeOffset);
	  break;
	 case 1:
	  shadeOffset += (transitionParams[1] - col - transitionParams[4]) * transitionParams[2];
	  shadeOffset = (shadeOffset < 0) ? 0 : (shadeOffset > transitionParams[0] ? transitionParams[0] : shadeOffset);
	  break;
	 case 2:
	  shadeOffset += (row - transitionParams[4]) * transitionParams[2];
	  shadeOffset = (shadeOffset < 0) ? 0 : (shadeOffset > transitionParams[0] ? transitionParams[0] : shadeOffset);
	  break;
	 case 3:
	  shadeOffset += (grid - row - transitionParams[4]) * transitionParams[2];
	  shadeOffset = (shadeOffset < 0) ? 0 : (shadeOffset > transitionParams[0] ? transitionParams[0] : shadeOffset);
	  break;
	 case 4:
	  shadeOffset += (((row + col) >> 1) - transitionParams[4]) * transitionParams[2];
	  shadeOffset = (shadeOffset < 0) ? 0 : (shadeOffset > transitionParams[0] ? transitionParams[0] : shadeOffset);
	  break;
	 case 5:
	  shadeOffset += (((grid - row + col) >> 1) - transitionParams[4]) * transitionParams[2];
	  shadeOffset = (shadeOffset < 0) ? 0 : (shadeOffset > transitionParams[0] ? transitionParams[0] : shadeOffset);
	  break;
	 case 6:
	  shadeOffset += (((row + transitionParams[1] - col) >> 1) - transitionParams[4]) * transitionParams[2];
	  shadeOffset = (shadeOffset < 0) ? 0 : (shadeOffset > transitionParams[0] ? transitionParams[0] : shadeOffset);
	  break;
	 case 7:
	  shadeOffset += (((grid - row + transitionParams[1] - col) >> 1) - transitionParams[4]) * transitionParams[2];
	  shadeOffset = (shadeOffset < 0) ? 0 : (shadeOffset > transitionParams[0] ? transitionParams[0] : shadeOffset);
	}
	// Centres the square in its cell: with cell 30 and size 10 the offset is (30-10)>>1 = 10. Row
	// sets x, so 8 rows of 30 span 240 pixels and the columns span the height.
	g.fillRect(transitionParams[0] * row + (transitionParams[0] - shadeOffset >> 1),
			transitionParams[0] * col + (transitionParams[0] - shadeOffset >> 1),
			shadeOffset, shadeOffset);
   }
  }
  // Starting from 0 the progress reaches 45 on the ninth frame, ending the transition;
  // transitionOut is not cleared here, so an outgoing transition keeps drawing, with every square
  // clamped to full size.
  transitionParams[4] += 5;
  if (transitionParams[4] > 40) {
   transitionActive = false;
  }
  // Resets the clip to an area large enough to cover the whole screen.
  g.setClip(0, 0, 30000, 30000);
 }

 private int toGameKey(int keyCode) {
  // Digits, '#', '*' and the two soft keys pass through raw; all other codes become MIDP game
  // actions, which keyCodeToMask handles as UP, LEFT, RIGHT, DOWN and FIRE.
  return ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9) || Math.abs(keyCode) == Math.abs(-6)) || (Math.abs(keyCode) == Math.abs(-7)) || (keyCode == KEY_POUND) || (keyCode == KEY_STAR) ? keyCode : this.getGameAction(keyCode);
 }

 private void setScene(Renderable scene) {
  // Applies at once and is used only during init; later changes go through queueScene.
  currentScene = scene;
  currentScene.enter();
 }

 public final void queueScene(Renderable scene) {
  nextScene = scene;
  // Clears keys so the press that asked for the change does not carry into the new scene.
  keyState = 0;
 }

 public final void resetKeys() {
  keyState = 0;
 }

 public final void collectMemory() {
  System.gc();
  frameTime = 0;
 }

 public final void startTransition(int direction) {
  transitionParams[0] = 30;
  // 299 / 30 + 1 = 10 cells, enough to cover 300 pixels.
  transitionParams[1] = 299 / transitionParams[0] + 1;
  transitionParams[2] = direction;
  transitionParams[3] = ByteUtil.random(0, 7);
  transitionParams[4] = 0;
  transitionActive = true;
  if (transitionParams[2] == -1) {
   transitionOut = true;
  } else {
   transitionOut = false;
  }
 }

 private void handlePointerRelease() {
  // Clears the bit of the region that held the press point, then forgets the point.
  if (pressedX != -1 && pressedY != -1) {
   releaseRegionKey(keyRegions);
  }
  pressedX = -1;
  pressedY = -1;
 }

 private boolean releaseRegionKey(short[][] regions) {
  for (byte i = 0; i < regions.length; ++i) {
   // The first matching region wins; because edges are inclusive, x 92 with y 272 to 300 lies in
   // both the 32 and 64 regions and picks 32.
   if (inRegion(pressedX, pressedY, regions[i][1], regions[i][2], regions[i][3], regions[i][4])) {
	keyState &= ~regions[i][0];
	return true;
   }
  }
  return false;
 }

 private boolean pressRegionKey(short[][] regions) {
  for(byte i =0;i<regions.length;++i) {
   if(inRegion(pressedX, pressedY, regions[i][1], regions[i][2], regions[i][3], regions[i][4])) {
	keyState |= regions[i][0];
	return true;
   }
  }
  return false;
 }

 private static boolean inRegion(int x, int y, int rx, int ry, int w, int h) {
  // Both edges are inclusive, so a region w wide covers w + 1 pixels.
  if (x - rx >= 0 && x - rx <= w
		  && y - ry >= 0 && y - ry <= h) {
   return true;
  }
  return false;
 }

 public final void pointerPressed(int x, int y) {
  pressedX = x;
  pressedY = y;
  instance.pressPointer();
 }

 public final void pointerReleased(int x, int y) {
  handlePointerRelease();
  heldKeys = 0;
  // Release actions depend on counters set elsewhere; both are reset below whether or not they
  // fired.
  if (softKeyIndex > 0 && softKeyIndex <= 13) {
   if (GameState.skillGroupOneActive) {
	GameState.resetTriggers();
	GameSession.variables[118] = 1;
   }
   else if (GameState.skillGroupTwoActive) {
	GameSession.variables[97] = 1;
   }
  }
  if (dragCount >= 25) {
   if (GameState.skillGroupOneActive) {
	GameState.checkQuestFlags();
   } else if (GameState.skillGroupTwoActive) {
	GameSession.variables[98] = 1;
   }
  }
  softKeyIndex = 0;
  dragCount = 0;
 }

 private void pressPointer() {
  if (pressedX != -1 && pressedY != -1) {
   pressRegionKey(keyRegions);
   // Snapshot of all key bits right after the touch press; cleared on release.
   GameCanvas.heldKeys = GameCanvas.keyState;
  }
 }

 public final void drawBackground(Graphics g) {
  if (backgroundImage == null) {
   // Loaded on first use and cached.
   backgroundImage = ByteUtil.loadImage("/u/cb");
  }
  Painter.drawImageFrame(g, backgroundImage, 0, 120, 300, 17);
 }

 private static int keyCodeToMask(int keyCode) {
  switch (keyCode) {
   case -7:
	return 8192;
   case -6:
	return 4096;
   case UP:
   case '2':
	return 8;
   case LEFT:
   case '4':
	return 2;
   case RIGHT:
   case '6':
	return 1;
   case DOWN:
   case '8':
	return 4;
   case FIRE:
   case '5':
	return 16;
   case KEY_POUND:
	return 2048;
   case KEY_STAR:
	return 1024;
   case KEY_NUM0:
	return 512;
   case KEY_NUM1:
	return 32;
   case KEY_NUM3:
	return 64;
   case KEY_NUM7:
	return 128;
   case KEY_NUM9:
	return 256;
  }
  if (Math.abs(keyCode) == Math.abs(-6)) {
   return 4096;
  } else if (Math.abs(keyCode) == Math.abs(-7)) {
   return 8192;
  } else {
   return 0;
  }
 }

 public final void keyPressed(int keyCode) {
  // Any key press cancels an active touch press and clears its region bit.
  synchronized (GameCanvas.class) {
   handlePointerRelease();
   keyState |= keyCodeToMask(toGameKey(keyCode));
  }
 }

 public final void keyReleased(int keyCode) {
  synchronized (GameCanvas.class) {
   keyState &= ~keyCodeToMask(toGameKey(keyCode));
  }
 }

 public static boolean isKeyHeld(int mask) {
  return (keyState & mask) != 0 ? true : false;
 }

 public static synchronized boolean consumeKey(int mask) {
  // Clearing the bit makes a held key act once per press.
  if (isKeyHeld(mask)) {
   keyState &= ~mask;
   return true;
  }
  return false;
 }

 public final void run() {
  gameLoop();
  // Reached only after stop ends the loop.
  Midlet.instance.destroyApp(true);
  Midlet.instance = null;
 }


 public final void updateSmsPay(int result) {
  // 1 grants the item; 0 either resets the shop to state 0 or flags it to exit, by mode; any other
  // value only ends the purchase and resumes music.
  if (result == 1) {
   ItemShop.getInstance().grantItem();
  } else if (result == 0) {
   if (ItemShop.getInstance().mode == 0) {
	ItemShop.getInstance().setState(0);
   } else {
	ItemShop.getInstance().pendingExit = true;
   }
  }
  ItemShop.purchasing = false;
  Sound.playMusic(Sound.musicId);
 }

 public final void paint(Graphics g) {
  // The font is set before every frame, since scenes draw text through it.
  g.setFont(TextStyle.font);
  renderFrame(g);
 }

 public final void drawOther(Graphics g) {
 }

 public final void keyPointerOther() {
 }
}
