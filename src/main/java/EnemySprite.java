/*
 * Sets up an enemy unit from the npc table row for its sprite id, loads that row's sprite sheet
 * from a resource, and drives the unit each frame through an AI task. Both init and restore call
 * applyTemplate before loadSheet and before building the Task, because the template fills sheetId
 * and aiId, which the sheet path and the task need. update advances the task only while the unit
 * is active and effects[1][0] is zero, then ticks effects. paint skips inactive units.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemySprite extends Character {

    public int aiId;
    /**
     * Player level clamped into the session's min/max range by applyTemplate; restore copies it
     * into level.
     */
    public int clampedLevel = 10;
    public int sheetId;
    /**
     * Rebuilt by init and restore with the current aiId, so applyTemplate (or restore's override)
     * must have set aiId first.
     */
    private Task aiTask;

    public EnemySprite() {
    }

    public EnemySprite(Image image, byte[][] attributes, byte[][][] frameData, byte[][] animations, short[][] boxes) {
        super(image, attributes, frameData, animations, boxes);
    }

    public final void init(short type) {
        spriteId = type;
        counter = 10;
        faction = 1;
        stance = 1;
        direction = 0;
        animFrame = 0;
        applyTemplate();
        aiTask = new Task(this, aiId);
        loadSheet();
        // onUpdate jumps the new task to label 0 before the unit is added to the scene and before
        // the task is activated.
        onUpdate();
        clearEffects();
        GameScene.getInstance().addUnit(this);
        aiTask.activate();
        // Position is set last: the enemy appears at the player's x and 20 below the player's y.
        x = GameState.player.x;
        y = GameState.player.y + 20;
    }

    private void loadSheet() {
        image = ByteUtil.loadImage("/n/" + sheetId);
        // The layout file is the sheet id followed by "0.hy": a count byte and that many 4-byte
        // attribute rows, a frame count with a part count and 4-byte parts per frame, run-length
        // animation sequences, then short-counted box arrays. Any exception while reading is
        // swallowed, leaving fields assigned so far in place.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/n/" + sheetId + "0.hy"));
        try {
            int count = dis.readUnsignedByte();
            attributes = new byte[count][4];
            int i;
            for (i = 0; i < count; i++) {
                dis.readFully(attributes[i]);
            }
            frameData = new byte[dis.readUnsignedByte()][][];
            for (i = 0; i < frameData.length; i++) {
                int cnt = dis.readUnsignedByte();
                frameData[i] = new byte[cnt][4];
                for (int j = 0; j < cnt; j++) {
                    dis.readFully(frameData[i][j]);
                }
            }
            int seqCnt = dis.readUnsignedByte();
            int j = 0;
            int total = 0;
            animations = new byte[seqCnt][];
            for (i = 0; i < seqCnt; i++) {
                // Each sequence record is a length byte and that many bytes; the first half are
                // repeat counts and the second half the values, so {2,1,5,7} expands to {5,5,7}.
                byte[] buf = new byte[dis.readUnsignedByte()];
                total = 0;
                for (j = 0; j < buf.length; j++) {
                    buf[j] = dis.readByte();
                    if (j < buf.length >> 1) {
                        total += buf[j];
                    }
                }
                animations[i] = new byte[total];
                total = 0;
                for (j = 0; j < buf.length >> 1; j++) {
                    for (int k = 0; k < buf[j]; k++) {
                        animations[i][total++] = buf[(buf.length >> 1) + j];
                    }
                }
            }
            // Box counts and values are signed shorts, unlike the unsigned byte counts above.
            boxes = new short[dis.readShort()][];
            for (i = 0; i < boxes.length; i++) {
                boxes[i] = new short[dis.readShort()];
                for (j = 0; j < boxes[i].length; j++) {
                    boxes[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds an enemy from a data record. Byte 10 gives the exp factor, byte 11 the drop type,
     * bytes 12 and 13 the AI id, and the low bit of byte 15 sets flipped. Position is not read
     * here; homeX and homeY take whatever x and y already hold.
     */
    public final void restore(byte[] data) {
        counter = 10;
        faction = 1;
        applyTemplate();
        // Assigned after applyTemplate so the record's AI id replaces the table value; the short
        // cast wraps it into the signed 16-bit range.
        aiId = (short) ByteUtil.toWord(data[12], data[13]);
        System.out.println(" aiId : " + aiId + " spriteId : " + spriteId);
        flipped = (data[15] & 1) == 1;
        loadSheet();
        homeX = x;
        homeY = y;
        level = clampedLevel;
        expFactor = data[10];
        dropType = data[11];
        stance = 1;
        aiTask = new Task(this, aiId);
        onUpdate();
        aiTask.activate();
    }

    public final void paint(Graphics g) {
        // Nothing is drawn for an inactive unit (stance 0) or while the scene is in state 6.
        if (stance == 0 || GameScene.sceneState == 6) {
            return;
        }
        super.paint(g);
    }

    public final void onDefeat() {
    }

    /**
     * Negative actions pass through unchanged. Otherwise the sprite's angle-table row supplies
     * entries 2*action and 2*action+1 to adjustByAngle; for action 3 these are entries 6 and 7.
     */
    public final int animationFor(int action) {
        if (action < 0) {
            return action;
        }
        return adjustByAngle(GameSession.angleTable[spriteId][action << 1], GameSession.angleTable[spriteId][(action << 1) + 1]);
    }

    /** Copies the sprite's values from the npc table, clamping the player's level into range. */
    private void applyTemplate() {
        sheetId = GameSession.npcTable[spriteId][0];
        clampedLevel = GameState.level;
        // With a range of 5 to 40, a player at level 50 gives 40 and one at level 2 gives 5. The
        // three level-based stats below follow the clamped value.
        if (clampedLevel > GameSession.maxLevel) {
            clampedLevel = GameSession.maxLevel;
        } else if (clampedLevel < GameSession.minLevel) {
            clampedLevel = GameSession.minLevel;
        }
        aiId = GameSession.npcTable[spriteId][1];
        statBase[0][1] = GameSession.npcTable[spriteId][2];
        statBase[0][2] = GameSession.npcTable[spriteId][3];
        statBase[0][3] = ByteUtil.stat3ForLevel(clampedLevel);
        statBase[0][4] = ByteUtil.stat4ForLevel(clampedLevel);
        statBase[0][7] = ByteUtil.stat7ForLevel(clampedLevel);
        addHp(0);
    }

    public final void onUpdate() {
        aiTask.jumpToLabel((byte) 0);
    }

    public final void update() {
        if (stance == 0) {
            return;
        }
        // The AI pauses while effects[1][0] is nonzero, but effects still tick every frame the
        // unit is active.
        if (effects[1][0] == 0) {
            aiTask.advance();
        }
        super.tickEffects();
    }
}
