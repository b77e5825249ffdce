/*
 * Scene actor with no behavior of its own: the constructor passes everything to Actor, and update
 * and restore do nothing.
 */
import javax.microedition.lcdui.Image;

// 普通场景元素
public final class PlainScene extends Actor {

    public PlainScene(Image image, byte[][] attributes, byte[][][] frameData,
            byte[][] animations, short[][] boxes) {
        super(image, attributes, frameData, animations, boxes);
    }

    @Override
    public final void update() {
        // PlainScene 无额外逻辑
    }

    @Override
    public final void restore(byte[] data) {
    }
}
