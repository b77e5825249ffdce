import javax.microedition.lcdui.Graphics;

public final class NoopEntity extends Actor {
    public final void setReady(byte[] frameData) {
        this.ready = true;
    }

    public final void tick() {
    }

    public final void dispose() {
    }

    public final void paint(Graphics g) {
    }
}
