import javax.microedition.lcdui.Graphics;

public final class SpeechBubble extends Actor {

    /**
     * When set, both paint and update return at once; it is set by restore and when the script
     * wraps around.
     */
    private boolean stopped;

    /**
     * Index into nodes of the speaker of the earliest visible line; it wraps around nodes.length.
     */
    private int head;

    /**
     * Styles 0 to 2 pick the text colour; any other value keeps the current colour.
     */
    public int colorStyle;

    public Actor[] nodes;

    /**
     * Number of lines shown at once, ending at line dataIndex.
     */
    private int visibleCount;

    private int dataIndex;

    private int timer;

    /**
     * -1 means each line's time comes from its length at 8 ticks per entry; any other value is a
     * fixed time for every line.
     */
    private int holdTicks;

    public SpeechBubble() {
        visibleCount = 1;
        holdTicks = -1;
        timer = 20;
        // The shared background image is loaded only once for all bubbles.
        if (GameMenu.backgroundImage == null)
            GameMenu.backgroundImage = ByteUtil.loadImage("/u/bf");
    }

    private void buildNodes(int[] nodeData) {
        stopped = false;
        head = 0;
        dataIndex = 0;
        visibleCount = 1;
        // Elements are taken in pairs, so a trailing odd element is ignored: 5 values give 2
        // nodes, and an unmatched pair leaves a null node.
        nodes = new Actor[nodeData.length >> 1];
        for (int i = 0; i < nodes.length; i++)
            nodes[i] = findNode(nodeData[i << 1], nodeData[(i << 1) + 1]);
    }

    /**
     * Reads lines[id], so id must already be set; in timed mode a first line of 6 entries holds
     * for 48 ticks.
     */
    public final void start(int holdTicks, int style, int[] nodeData) {
        if (holdTicks != -1) {
            this.holdTicks = holdTicks;
            timer = holdTicks;
        } else {
            this.holdTicks = -1;
            timer = GameSession.lines[id][0].length * 8;
        }
        colorStyle = style;
        buildNodes(nodeData);
    }

    /**
     * Returns the first unit whose kind and id both match, or null.
     */
    private static Actor findNode(int kind, int subGroup) {
        for (int i = 0; i < GameScene.units.length; i++)
            if (GameScene.units[i].kind == kind && GameScene.units[i].id == subGroup)
                return GameScene.units[i];

        return null;
    }

    public final void reset() {
    }

    /**
     * The record is ignored; restoring just stops the bubble.
     */
    public final void restore(byte[] record) {
        stopped = true;
    }

    public final void paint(Graphics graphics) {
        if (stopped)
            return;
        int[] colors = new int[144];
        for (int i = 0; i < colors.length; i++)
            colors[i] = 1879120687;

        switch (colorStyle) {
            case 0:
                graphics.setColor(16646015);
                break;

            case 1:
                graphics.setColor(0);
                break;

            case 2:
                graphics.setColor(16777215);
                break;
        }
        for (int i = 0; i < visibleCount; i++) {
            if (GameSession.lines[id][(dataIndex - (visibleCount - i - 1))][0] == GameMenu.spriteIds[11][1][0])
                continue;
            // Speaker indices wrap once: with 4 nodes, head 3 and slot 2 use node 1.
            int nodeIndex = head + i >= nodes.length ? (head + i) - nodes.length : head + i;
            int length;
            // Lines longer than 8 entries get a fixed 101x28 two-row box; shorter ones get a
            // 17-high box 12 pixels per entry plus 7 wide, so 4 entries make a 55-wide box.
            if ((length = GameSession.lines[id][(dataIndex - (visibleCount - i - 1))].length) > 8) {
                GameMenu.getInstance();
                GameMenu.fillFramedRect(graphics, (nodes[nodeIndex].x - GameScene.cameraX - 24) - 5, (nodes[nodeIndex].y - GameScene.cameraY - 57) - 24, 101, 28,
                        1110514, 993345);
            } else {
                GameMenu.getInstance();
                GameMenu.fillFramedRect(graphics,
                        ((nodes[nodeIndex].x - GameScene.cameraX) - (length < 5 ? (length * 12) / 2 : ((length * 12) / 2) - 24)) - 5,
                        (nodes[nodeIndex].y - GameScene.cameraY - 55 - 12) - 2, (length * 12) + 7, 17, 1110514, 993345);
            }
            // Long lines are split after entry 8, with the first row drawn 12 pixels above the
            // second.
            if (length > 8) {
                short[] firstRow = new short[8];
                for (int j = 0; j < 8; j++)
                    firstRow[j] = GameSession.lines[id][dataIndex - (visibleCount - i - 1)][j];
                Painter.drawGlyphs(graphics, firstRow, -1, nodes[nodeIndex].x - GameScene.cameraX + 24, (nodes[nodeIndex].y - GameScene.cameraY) - 55 - 12,
                        3);
                short[] secondRow = new short[GameSession.lines[id][dataIndex - (visibleCount - i - 1)].length - 8];
                for (int j = 0; j < GameSession.lines[id][dataIndex - (visibleCount - i - 1)].length - 8; j++)
                    secondRow[j] = GameSession.lines[id][dataIndex - (visibleCount - i - 1)][8 + j];

                Painter.drawGlyphs(graphics, secondRow, -1, (nodes[nodeIndex].x - GameScene.cameraX) + 24,
                        (nodes[nodeIndex].y - GameScene.cameraY) - 55, 3);
            } else {
                Painter.drawGlyphs(graphics, GameSession.lines[id][(dataIndex - (visibleCount - i - 1))], -1, (nodes[nodeIndex].x - GameScene.cameraX)
                        + (length < 5 ? 0 : 24), (nodes[nodeIndex].y - GameScene.cameraY) - 55, 3);
            }
        }
    }

    private void advance(int count) {
        visibleCount = count;
        dataIndex += visibleCount;
        timer = GameSession.lines[id][dataIndex - visibleCount + 1].length * 8;
        for (int i = 0; i < visibleCount - 1; i++)
            if (GameSession.lines[id][dataIndex - i].length * 8 > timer)
                timer = GameSession.lines[id][dataIndex - i].length * 8;

    }

    public final void update() {
        if (stopped)
            return;
        timer--;
        if (timer <= 0) {
            // Moves head past every speaker used by the shown lines; with 3 nodes, head 1 and 3
            // visible lines, head goes to 0 and then to 1.
            if (visibleCount > 1)
                head = (head + visibleCount) - 1 >= nodes.length ? ((head + visibleCount) - 1) - nodes.length : (head + visibleCount) - 1;
            head = ++head >= nodes.length ? 0 : head;
            dataIndex = ++dataIndex >= GameSession.lines[id].length ? 0 : dataIndex;
            if (dataIndex == 0)
                stopped = true;
            // single-entry marker lines: 200..207 show 2..9 lines at once, 208 moves on at once
            if (GameSession.lines[id][dataIndex].length == 1) {
                switch (GameSession.lines[id][dataIndex][0]) {
                    case 200:
                        advance(2);
                        break;

                    case 201:
                        advance(3);
                        break;

                    case 202:
                        advance(4);
                        break;

                    case 203:
                        advance(5);
                        break;

                    case 204:
                        advance(6);
                        break;

                    case 205:
                        advance(7);
                        break;

                    case 206:
                        advance(8);
                        break;

                    case 207:
                        advance(9);
                        break;

                    case 208:
                        visibleCount = 1;
                        timer = 1;
                        break;

                    default:
                        visibleCount = 1;
                        timer = GameSession.lines[id][dataIndex].length * 8;
                        break;
                }
            } else {
                visibleCount = 1;
                timer = GameSession.lines[id][dataIndex].length * 8;
            }
            // A fixed hold replaces every new timer except the one-tick skip set by marker 208.
            if (holdTicks != -1)
                if (timer != 1) {
                    timer = holdTicks;
                }
        }
        // The bubble follows the current speaker, offset by 2 pixels on each axis.
        x = nodes[head].x + 2;
        y = nodes[head].y + 2;
    }
}
