/*
 * Actor with no behaviour: restore ignores the record and only sets a ready flag, while update,
 * reset and paint do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class NoopEntity extends Actor {
    private boolean ready;

    public final void restore(byte[] record) {
        this.ready = true;
    }

    public final void update() {
    }

    public final void reset() {
    }

    public final void paint(Graphics g) {
    }
}
