import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 标记场景元素
public final class MarkerScene extends Actor {

    public MarkerScene(Image image, byte[][] dstOffset,
                       byte[][][] t2, byte[][] duration, short[][] num) {
        super(image, dstOffset, t2, duration, num);
    }

    @Override
    public final void update() {
        // MarkerScene 无额外逻辑
    }

    @Override
    public final void loadData(byte[] data) {
        if (data[13] == -1) {
            markerKind = -1;
        } else {
            markerKind = data[13] & 255;
        }

        if (markerKind > 0 && GameMenu.imageSetB == null) {
            GameMenu.imageSetB = ImageLoader.load("/u/biaozhi");
        }
    }

    @Override
    public final void render(Graphics g) {
        // 先执行父类绘制
        super.render(g);
        // 再绘制标记覆盖
        drawMarker(g);
    }

    private void drawMarker(Graphics g) {
        if (markerKind <= 0) return;

        switch (GameState2.markerKinds[markerKind]) {
            case 0:
                GameMenu.imageSetB.drawFrameAt(g, posX - GameScene.cameraX, posY - GameScene.cameraY, 0);
                break;
            case 1:
                GameMenu.imageSetB.drawFrameAt(g, posX - GameScene.cameraX, posY - GameScene.cameraY, 1);
                break;
            case 2:
                GameMenu.imageSetB.drawFrameAt(g, posX - GameScene.cameraX, posY - GameScene.cameraY, 2);
                break;
            default:
                break;
        }
    }
}
