/*
 * Loads a frame-based drawable from a resource pair. The path plus ".hy" holds attribute rows,
 * frames and run-length animation sequences in the same layout as EnemySprite's sheet but without
 * the box table, and the path alone names the image. loadMap returns null if an IOException
 * occurs. restore and update do nothing, and paint draws the current frame at x, y whenever it is
 * non-negative.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapData extends Actor {

    public boolean loading;

    private MapData(Image img, byte[][] attrs, byte[][][] frames, byte[][] animations) {
        super(img, attrs, frames, animations, null);
    }

    public final void restore(byte[] data) {
    }

    public final void update() {
    }

    // A bank drawn as a unit (a portrait) stands in screen space
    public final void paint(Graphics g) {
        if (currentFrame() >= 0) {
            drawSprite(g, currentFrame(), x, y);
        }
    }

    public final boolean isFinished() {
        // Returns false while loading is set; otherwise it returns the opposite of finished.
        return loading ? false : (!finished ? true : false);
    }

    public static MapData loadMap(String path) {
        MapData result = null;
        try {
            // The data file is read in full before the image is loaded.
            DataInputStream dis = new DataInputStream(Midlet.instance.getClass().getResourceAsStream(path + ".hy"));
            int count = dis.readUnsignedByte();
            byte[][] attrs = new byte[count][4];
            int i;
            for (i = 0; i < count; i++) {
                int j = 0;
                for (; j < 4; j++) {
                    attrs[i][j] = dis.readByte();
                }
            }
            byte[][][] frames = new byte[dis.readUnsignedByte()][][];
            for (i = 0; i < frames.length; i++) {
                int len = dis.readUnsignedByte();
                frames[i] = new byte[len][4];
                for (int j = 0; j < len; j++) {
                    int k = 0;
                    for (; k < 4; k++) {
                        frames[i][j][k] = dis.readByte();
                    }
                }
            }
            int seqCount = dis.readUnsignedByte();
            int j = 0;
            int total = 0;
            byte[][] seqs = new byte[seqCount][];
            for (i = 0; i < seqCount; i++) {
                // Same run-length expansion as EnemySprite: the record {1,3,2,9} becomes
                // {2,9,9,9}.
                byte[] buf = new byte[dis.readUnsignedByte()];
                total = 0;
                for (j = 0; j < buf.length; j++) {
                    buf[j] = dis.readByte();
                    if (j < buf.length >> 1) {
                        total += buf[j];
                    }
                }
                seqs[i] = new byte[total];
                total = 0;
                for (j = 0; j < buf.length >> 1; j++) {
                    for (int k = 0; k < buf[j]; k++) {
                        seqs[i][total++] = buf[(buf.length >> 1) + j];
                    }
                }
            }
            dis.close();
            Image img = ByteUtil.loadImage(path);
            result = new MapData(img, attrs, frames, seqs);
        } catch (IOException ex) {
        }
        // A failed read returns null, so callers have to check the result.
        return result;
    }
}
