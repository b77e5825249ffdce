/*
 * Singleton screen that runs a sequence of two splash images, a menu picture, a music on/off
 * choice and a press-any-key prompt; paint draws and update advances, both keyed on the static
 * screenState. States -1, 0 and 1 each last 50 update calls (40 added per call up to 2000), then
 * move to the next state and drop their images. State 2 waits for one of two key masks, sets
 * Sound.musicLevel, starts music and queues TitleScreen, while state 3 queues TitleScreen on any
 * key. enter must run before paint so the images for the starting state are loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen implements Renderable {
    /**
     * Set from outside through setScreenState; its value when enter runs decides which splash
     * images are loaded.
     */
    private static int screenState;
    private static IntroScreen instance;
    /**
     * Grows by 40 per update until 2000 in states -1 to 1; in state 3 it cycles from 0 to 31 to
     * drive the blink.
     */
    public int timer;
    public Image splashTop;
    public Image splashBottom;
    public Image menuBack;
    public Image menuPanel;
    public static Image vignetteImage;
    public static Image menuImage;
    public static Image buttonImage;

    private IntroScreen() {
        this.timer = 0;
    }

    public static IntroScreen getInstance() {
        if (instance == null) {
            instance = new IntroScreen();
        }
        return instance;
    }

    /**
     * Drops the four per-instance images and keeps the static vignette, menu and button images.
     */
    public final void release() {
        this.splashTop = null;
        this.splashBottom = null;
        this.menuBack = null;
        this.menuPanel = null;
    }

    /**
     * Loads only the splash images still ahead: splashTop when starting before state 0 and
     * splashBottom when starting before state 1. The menu and static images load on every call.
     */
    public final void enter() {
        if (screenState < 0) {
            this.splashTop = ByteUtil.loadImage("/l/l0");
        }
        if (screenState < 1) {
            this.splashBottom = ByteUtil.loadImage("/l/l1");
        }
        this.menuBack = ByteUtil.loadImage("/l/l");
        this.menuPanel = ByteUtil.loadImage("/l/c");
        vignetteImage = ByteUtil.loadImage("/l/cv");
        menuImage = ByteUtil.loadImage("/l/menu");
        buttonImage = ByteUtil.loadImage("/l/bn");
    }

    public static void setScreenState(int state) {
        screenState = state;
    }

    public final void paint(Graphics g) {
        switch (screenState) {
            case -1:
                Painter.fillBox(g, 16777215, 0, 0, 240, 320);
                Painter.drawImageClipped(g, this.splashTop, 0, 120, 160, 3);
                return;
            case 0:
                Painter.fillBox(g, ItemShop.colorMask, 0, 0, 240, 320);
                Painter.drawImageClipped(g, this.splashBottom, 0, 120, 160, 3);
                return;
            case 1:
                Painter.fillBox(g, 0, 0, 0, 240, 320);
                Painter.drawImageClipped(g, this.menuBack, 0, 120, 160, 3);
                Painter.drawImageClipped(g, this.menuPanel, 0, 120, 320, 33);
                return;
            case 2:
                Painter.fillBox(g, 0, 0, 0, 240, 320);
                Painter.drawText(g, "是否开启音乐", 120, 160, 65, 16439945);
                Painter.drawText(g, "是", 0, 314 - TextStyle.fontHeight, 20, 65280);
                Painter.drawText(g, "否", 240, 314 - TextStyle.fontHeight, 24, 65280);
                g.drawString("默认否", 120, 314 - TextStyle.fontHeight, 17);
                return;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, 240, 330);
                // Blinking prompt
                if (((this.timer >> 4) % 2) == 0) {
                    Painter.drawOutlinedText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 16711680, 16777215);
                    // Draws the text a second time inside a clip strip TextStyle.halfHeight + 4
                    // pixels high at the bottom, then restores the full clip.
                    g.setClip(0, (320 - TextStyle.halfHeight) - 4, 240, TextStyle.halfHeight + 4);
                    Painter.drawText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 0);
                    g.setClip(0, 0, 240, 320);
                }
                break;
            default:
                break;
        }
    }

    public final void update() {
        switch (screenState) {
            case -1:
                // 50 updates of 40 reach 2000; the state then advances and this state's image is
                // released.
                this.timer += 40;
                if (this.timer >= 2000) {
                    this.timer = 0;
                    this.splashTop = null;
                    screenState++;
                    return;
                }
                break;
            case 0:
                this.timer += 40;
                if (this.timer >= 2000) {
                    this.timer = 0;
                    this.splashBottom = null;
                    screenState++;
                    return;
                }
                break;
            case 1:
                this.timer += 40;
                if (this.timer >= 2000) {
                    this.timer = 0;
                    screenState++;
                    this.menuBack = null;
                    this.menuPanel = null;
                    return;
                }
                break;
            case 2:
                // Both key masks lead to TitleScreen; they differ only in the music level set
                // before playMusic.
                if (GameCanvas.isKeyHeld(4096)) {
                    Sound.musicLevel = 3;
                    Sound.playMusic((byte) 1);
                    GameCanvas.getInstance().queueScene(TitleScreen.getInstance());
                    return;
                }
                if (GameCanvas.isKeyHeld(8720)) {
                    Sound.musicLevel = 0;
                    Sound.playMusic((byte) 1);
                    GameCanvas.getInstance().queueScene(TitleScreen.getInstance());
                    return;
                }
                break;
            case 3:
                // Wraps from 31 back to 0.
                this.timer = this.timer + 1 > 31 ? 0 : this.timer + 1;
                if (GameCanvas.keyState != 0) {
                    // Clears keyState before queueing TitleScreen.
                    GameCanvas.keyState = 0;
                    GameCanvas.getInstance().queueScene(TitleScreen.getInstance());
                }
                break;
            default:
                break;
        }
    }
}
