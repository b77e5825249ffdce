import javax.microedition.lcdui.Image;

// 普通场景元素
public final class PlainScene extends Actor {

    public PlainScene(Image image, byte[][] dstOffset, byte[][][] t2,
            byte[][] duration, short[][] num) {
        super(image, dstOffset, t2, duration, num);
    }

    @Override
    public final void update() {
        // PlainScene 无额外逻辑
    }

    @Override
    public final void restore(byte[] data) {
    }
}
