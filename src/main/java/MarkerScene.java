/*
 * Scene actor that draws a marker sprite on top of itself. restore reads the marker kind from byte
 * 13 of the saved data and loads the shared marker sprites when first needed. paint draws the
 * actor, then maps the kind through GameSession.markerKinds to one of three sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 标记场景元素
public final class MarkerScene extends Actor {

    private int markerKind;

    public MarkerScene(Image image, byte[][] attributes,
                       byte[][][] frameData, byte[][] animations, short[][] boxes) {
        super(image, attributes, frameData, animations, boxes);
    }

    @Override
    public final void update() {
        // MarkerScene 无额外逻辑
    }

    @Override
    public final void restore(byte[] data) {
        // Byte -1 stays -1 instead of masking to 255, so it means no marker. Other bytes read as
        // unsigned 0 to 255.
        if (data[13] == -1) {
            markerKind = -1;
        } else {
            markerKind = data[13] & 255;
        }

        // The sprite set is shared through GameMenu and is loaded at most once, the first time a
        // marker will be drawn.
        if (markerKind > 0 && GameMenu.imageSetB == null) {
            GameMenu.imageSetB = MapData.loadMap("/u/biaozhi");
        }
    }

    @Override
    public final void paint(Graphics g) {
        // 先执行父类绘制
        super.paint(g);
        // 再绘制标记覆盖
        drawMarker(g);
    }

    private void drawMarker(Graphics g) {
        // Kind 0 or -1 draws nothing. A table value outside 0 to 2 also draws nothing.
        if (markerKind <= 0) return;

        switch (GameSession.markerKinds[markerKind]) {
            case 0:
                GameMenu.imageSetB.drawSprite(g, 0, x - GameScene.cameraX, y - GameScene.cameraY);
                break;
            case 1:
                GameMenu.imageSetB.drawSprite(g, 1, x - GameScene.cameraX, y - GameScene.cameraY);
                break;
            case 2:
                GameMenu.imageSetB.drawSprite(g, 2, x - GameScene.cameraX, y - GameScene.cameraY);
                break;
            default:
                break;
        }
    }
}
