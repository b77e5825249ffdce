/*
 * Abstract base for actors that fight and move on a 16-pixel tile grid, holding hit points, a
 * table of timed effects and two rows of base stats. Effects are stored as [remaining ticks,
 * value] pairs: applyEffect writes them, tickEffects counts them down, and applyStatMod reads them
 * whenever getStat computes a stat. addHp keeps hit points between 0 and the effective stat 3, and
 * checkDeath passes a zero result to the subclass's onDefeat. move splits a displacement into
 * steps no longer than a tile and tests each step against tile flags (hitsBlock) and visible units
 * (hitsCharacter). After a collision it snaps back to the obstacle's edge and, in mode 1, tries
 * slideAlongWall.
 */
import javax.microedition.lcdui.Image;

public abstract class Character extends Actor {
    public int rank;
    /**
     * Must be non-zero for canAct to report the character as able to act, and it starts at 0.
     */
    public byte stance = 0;
    public int status;
    /**
     * addHp keeps this between 0 and getStat(3), so stat 3 acts as the hit point cap.
     */
    public int hp = 50000;
    public boolean moving;
    public byte faction;
    /**
     * One row per effect type, where [0] holds the remaining ticks and [1] the value; both are
     * shorts, so applyEffect truncates larger ints. Rows read here are 0 (blocks canAct), 2
     * (stun), 4 and 5 (flat bonus to stats 1 and 2), 7 to 11 (percentage for stats 3 to 7) and 13
     * (flat bonus to stat 0).
     */
    public short[][] effects = new short[14][2];
    /**
     * Two rows of nine base stats that getStat sums per index before effects apply; index 6 also
     * feeds stats 1 and 2 in applyStatMod.
     */
    public int[][] statBase = new int[2][9];
    /**
     * Absolute value of the last amount passed to move; pushTarget shoves a unit by this many
     * pixels.
     */
    public int lastMoveDistance;
    /**
     * Set during move when a step hits a tile or unit. Mode 1 clears it after sliding, so move can
     * return false even after a collision.
     */
    private boolean blocked = false;
    /**
     * Pixel distance that slideAlongWall scans to each side when looking for an opening.
     */
    private short searchRange = 20;
    /**
     * The unit most recently found by hitsCharacter; move uses its box to snap against it.
     */
    public Actor target;
    /**
     * Pixels per moveAlongFacing call; it is also the largest shift slideAlongWall makes and how
     * far ahead it probes.
     */
    public int moveStep = 4;
    public int homeX;
    public int homeY;
    public int level;
    public int expFactor;
    public int dropType;
    public int mode;
    public int textId;

    /**
     * True when the two masks share no set bit, e.g. 1 and 2 give true while 3 and 2 give false.
     * canHit requires this, so characters whose faction bits overlap cannot hit each other.
     */
    public static final boolean bitsDisjoint(byte a, byte b) {
        return (a & b) == 0;
    }

    /**
     * Passes the sprite data on to Actor, then marks the character active.
     */
    public Character(Image image, byte[][] attributes, byte[][][] frameData, byte[][] animations, short[][] boxes) {
        super(image, attributes, frameData, animations, boxes);
        super.active = true;
    }

    public Character() {
        super.active = true;
    }

    /**
     * Sums both statBase rows at idx and passes the total through applyStatMod. For example, bases
     * 100 and 20 with effect 7 at value 150 give (150 * 120) / 100 = 180 for stat 3.
     */
    public final int getStat(byte idx) {
        return applyStatMod(idx, this.statBase[0][idx] + this.statBase[1][idx]);
    }

    public final void setMoving(boolean moving) {
        this.moving = moving;
    }

    public final void setFaction(byte faction) {
        if (this.faction != faction) {
            this.faction = faction;
        }
    }

    /**
     * Adds a signed amount to hp, then clamps and checks for death. The clamp comes after the
     * change, so surplus healing is discarded: hp 40 with a maximum of 50 plus 20 ends at 50.
     */
    public void addHp(int amount) {
        this.hp += amount;
        // Only kind 6 gets the extra check before clamping.
        switch (super.kind) {
            case 6:
                // The player is not hurt below 10% of max HP in the first stages or while the timer runs
                if (amount < 0 && ((GameSession.mapId >= 0 && GameSession.mapId <= 5) || ItemShop.purchaseTimers[0] >= 0) && GameState.player.hp < (GameState.player.getStat((byte) 3) * 10) / 100) {
                    // Undoes the change already made above and returns before the clamp and death
                    // check, so hp stays as it was.
                    this.hp -= amount;
                    return;
                }
                break;
            default:
                break;
        }
        // The sum may go negative, but it is stored as 0, which is the exact value checkDeath
        // tests.
        if (this.hp < 0) {
            this.hp = 0;
        }
        if (this.hp > getStat((byte) 3)) {
            this.hp = getStat((byte) 3);
        }
        // Runs on every call, including heals, but acts only when hp is exactly 0.
        checkDeath();
    }

    /**
     * Compares a roll from ByteUtil.random(0, 99) against 0; applyEffect refuses effect type 3
     * when this returns true.
     */
    public static boolean rollMiss() {
        return ByteUtil.random(0, 99) < 0;
    }

    /**
     * Records effect type with value val for dur ticks. Only types 1 and 3 have extra rules; any
     * other type simply overwrites its row.
     */
    public final void applyEffect(int type, int val, int dur) {
        switch (type) {
            case 3:
                // Type 3 is refused outright while the character is stunned or when rollMiss
                // returns true.
                if (!isStunned() && !rollMiss()) {
                    break;
                }
                return;
            default:
                break;
        }
        switch (type) {
            case 1:
                // Type 1 is refused while the character is stunned.
                if (isStunned()) {
                    return;
                }
                // A shorter reapplication never cuts an existing type 1 timer short: a remaining
                // 30 against a new dur of 20 returns unchanged, while dur 40 replaces it.
                if (getEffectTime(type) >= dur) {
                    return;
                }
                break;
            case 3:
                // Before recording type 3 it switches to the animation for action 0 and adds a
                // SpriteManager row. It then also applies type 1 with the same value and duration,
                // subject to type 1's own checks.
                turnTo(0);
                SpriteManager.getInstance().addRow(this, 3, dur);
                applyEffect(1, val, dur);
                onUpdate();
                break;
            default:
                break;
        }
        // Overwrites both fields with no stacking; the casts to short truncate values outside the
        // short range.
        this.effects[type][0] = (short) dur;
        this.effects[type][1] = (short) val;
    }

    /**
     * Counts each active effect down by one tick. When a timer reaches 0 its value is cleared too,
     * so readers that test only the timer stop applying it. Timers at 0 or below are left
     * untouched.
     */
    public final void tickEffects() {
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i][0] > 0) {
                short[] effect = this.effects[i];
                effect[0] = (short) (effect[0] - 1);
                if (this.effects[i][0] == 0) {
                    this.effects[i][1] = 0;
                }
            }
        }
    }

    /**
     * Zeroes every timer and value; checkDeath calls this before onDefeat.
     */
    public final void clearEffects() {
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i][0] = 0;
            this.effects[i][1] = 0;
        }
    }

    /**
     * Applies active effects to a summed base stat. Stats 0, 1 and 2 get flat additions from
     * effects 13, 4 and 5, and stats 1 and 2 also gain a share of the effective stat 6. Stats 3 to
     * 7 are replaced by a percentage of the base from effects 7 to 11. Indices outside 0 to 7
     * return the base unchanged.
     */
    public final int applyStatMod(int stat, int base) {
        switch (stat) {
            case 0:
                if (this.effects[13][0] > 0) {
                    // Returns at once, so stat 0 gets only this flat bonus.
                    return base + this.effects[13][1];
                }
                break;
            case 1:
                // Stat 1 gains (effective stat 6 + 20) / 200 with integer division: a stat 6 of
                // 380 adds 2, and any value under 180 adds 0.
                base += (applyStatMod(6, this.statBase[0][6] + this.statBase[1][6]) + 20) / 200;
                if (this.effects[4][0] > 0) {
                    base += this.effects[4][1];
                }
                break;
            case 2:
                // Stat 2 gains (effective stat 6 + 30) / 100: a stat 6 of 170 adds 2, and any
                // value under 70 adds 0.
                base += (applyStatMod(6, this.statBase[0][6] + this.statBase[1][6]) + 30) / 100;
                if (this.effects[5][0] > 0) {
                    base += this.effects[5][1];
                }
                break;
            case 3:
                if (this.effects[7][0] > 0) {
                    // The percentage replaces the stat instead of adding to it, so value 100 means
                    // no change and value 50 on base 200 gives 100. Integer division rounds toward
                    // zero.
                    return (this.effects[7][1] * base) / 100;
                }
                break;
            case 4:
                if (this.effects[8][0] > 0) {
                    return (this.effects[8][1] * base) / 100;
                }
                break;
            case 5:
                if (this.effects[9][0] > 0) {
                    return (this.effects[9][1] * base) / 100;
                }
                break;
            case 6:
                if (this.effects[10][0] > 0) {
                    return (this.effects[10][1] * base) / 100;
                }
                break;
            case 7:
                if (this.effects[11][0] > 0) {
                    return (this.effects[11][1] * base) / 100;
                }
                break;
        }
        return base;
    }

    /**
     * Acts only when hp is exactly 0 and GameScene.sceneState is not 3. It clears the confirm flag
     * and all effects before calling onDefeat, so the subclass sees no effects still running.
     */
    private void checkDeath() {
        if (GameScene.sceneState != 3 && this.hp == 0) {
            GameScene.showConfirm = false;
            clearEffects();
            onDefeat();
        }
    }

    /**
     * Subclass hook that checkDeath calls once hp reaches 0.
     */
    public abstract void onDefeat();

    /**
     * Reads row tableIdx of GameSession.effectTable: [0] is the roll threshold, [1] the duration
     * shared by all entries, [2] the entry count, then (type, value) pairs from index 3. One roll
     * decides all entries together. For example, the row {30, 50, 2, 1, 5, 4, 10} applies type 1
     * value 5 and type 4 value 10 for 50 ticks when the roll is below 30.
     */
    public final void applyTableEffects(int tableIdx) {
        if (ByteUtil.random(0, 99) < GameSession.effectTable[tableIdx][0]) {
            int i = 0;
            while (i < GameSession.effectTable[tableIdx][2]) {
                applyEffect(GameSession.effectTable[tableIdx][3 + (i << 1)], GameSession.effectTable[tableIdx][4 + (i << 1)], GameSession.effectTable[tableIdx][1]);
                i++;
            }
        }
    }

    /**
     * Works like applyTableEffects, except that before any entry of type 12 the facing is set from
     * angle, so that effect is recorded with the direction derived from angle.
     */
    public final void applyTableEffectsFacing(int tableIdx, int angle) {
        if (ByteUtil.random(0, 99) < GameSession.effectTable[tableIdx][0]) {
            for (int i = 0; i < GameSession.effectTable[tableIdx][2]; i++) {
                switch (GameSession.effectTable[tableIdx][3 + (i << 1)]) {
                    case 12:
                        this.direction = angleToDirection(angle);
                        break;
                    default:
                        break;
                }
                applyEffect(GameSession.effectTable[tableIdx][3 + (i << 1)], GameSession.effectTable[tableIdx][4 + (i << 1)], GameSession.effectTable[tableIdx][1]);
            }
        }
    }

    /**
     * Maps degrees to four directions: below 45 or above 315 gives 2, 45 to 134 gives 0, 135 to
     * 224 gives 3, and 225 to 315 gives 1. For example, 90 gives 0, 180 gives 3 and 270 gives 1.
     */
    public static byte angleToDirection(int angle) {
        if (angle < 45 || angle > 315) {
            return 2;
        }
        if (angle < 45 || angle >= 135) {
            return (angle < 135 || angle >= 225) ? (byte) 1 : (byte) 3;
        } else {
            return 0;
        }
    }

    /**
     * Returns the remaining ticks; the checks in this class treat 0 or less as inactive.
     */
    public final int getEffectTime(int eff) {
        return this.effects[eff][0];
    }

    /**
     * Needs Actor.isAlive, positive hp, a non-zero stance and no time left on effect 0.
     */
    public final boolean canAct() {
        return isAlive() && this.hp > 0 && this.stance != 0 && this.effects[0][0] <= 0;
    }

    /**
     * Effect 2 counts as a stun while it has time left; applyEffect refuses types 1 and 3 during
     * it.
     */
    public final boolean isStunned() {
        return this.effects[2][0] > 0;
    }

    /**
     * Mode 2 matches only the character itself and skips every other check. The other modes
     * require that the factions share no bit and that this character can act. Then mode 0 needs
     * the boxes to overlap, mode 1 always succeeds, and mode 3 succeeds only for a kind 6
     * attacker. Unknown modes return false.
     */
    public final boolean canHit(int mode, Character target) {
        if (mode == 2) {
            return this == target;
        } else {
            if (!bitsDisjoint(target.faction, this.faction) || !canAct()) {
                return false;
            }
            switch (mode) {
                case 0:
                    if (collidesWith(target)) {
                        return true;
                    }
                    break;
                case 1:
                    return true;
                case 3:
                    if (super.kind == 6) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Switches to the animation that the subclass maps this action to.
     */
    public final void turnTo(int type) {
        setAnimation(animationFor(type));
    }

    public abstract void onUpdate();

    /**
     * Overlap test between this character's box slots 4 to 7 (top, bottom, left, right offsets)
     * and the other actor's slots 0 to 3, each added to its own position. The comparisons are
     * strict, so edges that only touch do not count.
     */
    public final boolean collidesWith(Actor other) {
        return box(4) + this.y < other.box(1) + other.y && box(5) + this.y > other.box(0) + other.y && box(6) + this.x < other.box(3) + other.x && box(7) + this.x > other.box(2) + other.x;
    }

    /**
     * Moves amt pixels in direction dir (0 decreases y, 1 increases y, 2 decreases x, 3 increases
     * x) and returns whether the last step ended blocked. A negative amt flips the direction and
     * is negated, so direction 0 with amt -5 moves 5 pixels with growing y.
     */
    public final boolean move(int mode, byte dir, int amt) {
        this.lastMoveDistance = Math.abs(amt);
        if (amt < 0) {
            switch (dir) {
                case 0:
                    dir = 1;
                    break;
                case 1:
                    dir = 0;
                    break;
                case 2:
                    dir = 3;
                    break;
                case 3:
                    dir = 2;
                    break;
                default:
                    break;
            }
            amt = -amt;
        }
        // Reset only here; once a step is blocked, the flag stays true through later steps unless
        // mode 1 clears it.
        this.blocked = false;
        while (amt > 0) {
            // Steps are capped at a tile width so no single step can jump past a wall, e.g. amt 40
            // with tileWidth 16 runs steps of 16, 16 and 8.
            int step = amt < GameApp.tileWidth ? amt : GameApp.tileWidth;
            amt -= step;
            switch (dir) {
                case 0:
                    shift(0, -step);
                    if (hitsBlock(this.x, this.y)) {
                        // Snaps the top edge down to the next 16-pixel boundary: a top at y 37
                        // shifts by 16 - (53 % 16) = 11, landing on 48.
                        shift(0, 16 - ((box(4) + (this.y + 16)) % 16));
                        this.blocked = true;
                    }
                    if (hitsCharacter(this.x, this.y)) {
                        // Places the top edge on the blocking unit's bottom edge.
                        shift(0, (this.target.y + this.target.box(5)) - (this.y + box(4)));
                        this.blocked = true;
                        break;
                    }
                    break;
                case 1:
                    shift(0, step);
                    if (hitsBlock(this.x, this.y)) {
                        // Pulls the bottom edge back to the last pixel of the tile above: a bottom
                        // at 50 shifts by -(50 % 16) - 1 = -3, landing on 47.
                        shift(0, -((this.y + box(5)) % 16) - 1);
                        this.blocked = true;
                    }
                    if (hitsCharacter(this.x, this.y)) {
                        shift(0, (this.target.y + this.target.box(4)) - (this.y + box(5)));
                        this.blocked = true;
                        break;
                    }
                    break;
                case 2:
                    shift(-step, 0);
                    if (hitsBlock(this.x, this.y)) {
                        // Same snapping as direction 0, applied to the left edge along x.
                        shift(16 - ((this.x + box(6)) + 16) % 16, 0);
                        this.blocked = true;
                    }
                    if (hitsCharacter(this.x, this.y)) {
                        shift((this.target.x + this.target.box(7)) - (this.x + box(6)), 0);
                        this.blocked = true;
                        break;
                    }
                    break;
                case 3:
                    shift(step, 0);
                    if (hitsBlock(this.x, this.y)) {
                        // Same snapping as direction 1, applied to the right edge along x.
                        shift(-((this.x + box(7)) % 16) - 1, 0);
                        this.blocked = true;
                    }
                    if (hitsCharacter(this.x, this.y)) {
                        shift((this.target.x + this.target.box(6)) - (this.x + box(7)), 0);
                        this.blocked = true;
                        break;
                    }
                    break;
                default:
                    break;
            }
            // In mode 1 each blocked step tries to slide round the obstacle and then clears the
            // flag, so mode 1 callers such as moveAlongFacing always get false.
            switch (mode) {
                case 1:
                    if (this.blocked) {
                        slideAlongWall();
                        this.blocked = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return this.blocked;
    }

    /**
     * Steps moveStep pixels in the current facing, with sliding enabled.
     */
    public final void moveAlongFacing() {
        move(1, this.direction, this.moveStep);
    }

    /**
     * Tests the box (slots 4 to 7) placed at ax, ay against every 16-pixel tile it touches, using
     * the GameApp cell flags. It scans column by column and returns at the first blocking tile.
     * Flags other than -2 and 0 to 17 never block.
     */
    public final boolean hitsBlock(int ax, int ay) {
        // A right shift by 4 divides by 16 to give the tile column or row.
        int col0 = (ax + box(6)) >> 4;
        int col1 = (ax + box(7)) >> 4;
        int row0 = (ay + box(4)) >> 4;
        int row1 = (ay + box(5)) >> 4;
        for (int col = col0; col <= col1; col++) {
            for (int row = row0; row <= row1; row++) {
                byte tile = GameApp.getInstance().getCellFlag(col, row);
                switch (tile) {
                    case -2:
                    // Flags -2 and 0 block on any contact.
                    case 0:
                        return true;
                    case 1:
                        // Flag 1 blocks when the box's top edge lies above this tile's top. For
                        // example, a tile in row 3 starts at 48, so a top at 40 is blocked and a
                        // top at 50 is not. Flags 2 to 4 apply the same test to the left, bottom
                        // and right sides.
                        if (ay + box(4) < row << 4) {
                            return true;
                        }
                        break;
                    case 2:
                        if (ax + box(6) < col << 4) {
                            return true;
                        }
                        break;
                    case 3:
                        if (ay + box(5) > (row + 1) << 4) {
                            return true;
                        }
                        break;
                    case 4:
                        if (ax + box(7) > (col + 1) << 4) {
                            return true;
                        }
                        break;
                    case 5:
                        // Flag 5 lets the box through only when its left and top edges both lie
                        // inside the tile; flags 6 to 8 apply the same rule to other pairs of
                        // edges.
                        if (ax + box(6) >= col << 4 && ay + box(4) >= row << 4) {
                            break;
                        }
                        return true;
                    case 6:
                        if (ax + box(6) >= col << 4 && ay + box(5) <= (row + 1) << 4) {
                            break;
                        }
                        return true;
                    case 7:
                        if (ay + box(5) <= (row + 1) << 4 && ax + box(7) <= (col + 1) << 4) {
                            break;
                        }
                        return true;
                    case 8:
                        if (ax + box(7) <= (col + 1) << 4 && ay + box(4) >= row << 4) {
                            break;
                        }
                        return true;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        switch (super.kind) {
                            case 6:
                                // Fires on every probe that touches such a tile, including probes
                                // from isBlocked and pushTarget, and not just on real moves. These
                                // flags block for every kind.
                                ScriptRunner.getInstance().triggerSpecialEvent(tile);
                                break;
                            default:
                                break;
                        }
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * After a blocked step, looks sideways for a gap: x offsets for facing 0 or 1, y offsets for
     * facing 2 or 3, testing the positive and then the negative side at each offset. A side is
     * dropped once its sideways position is itself blocked. The first offset whose position one
     * moveStep ahead is free wins. If no gap turns up within searchRange, nothing moves.
     */
    private void slideAlongWall() {
        boolean scanRight = true;
        boolean scanLeft = true;
        int offset = 0;
        switch (this.direction) {
            case 0:
                for (int i = 0; i < this.searchRange; i += 6) {
                    if (scanRight) {
                        if (isBlocked(this.x + i, this.y)) {
                            scanRight = false;
                        } else if (!isBlocked(this.x + i, this.y - this.moveStep)) {
                            // The shift is capped at moveStep, so a slide is no faster than a
                            // step: a gap found at offset 12 with moveStep 4 shifts by 4.
                            offset = i > this.moveStep ? this.moveStep : i;
                            shift(offset, 0);
                            return;
                        }
                    }
                    if (scanLeft) {
                        if (isBlocked(this.x - i, this.y)) {
                            scanLeft = false;
                        } else if (!isBlocked(this.x - i, this.y - this.moveStep)) {
                            offset = i > this.moveStep ? -this.moveStep : -i;
                            shift(offset, 0);
                            return;
                        }
                    }
                    // Pulls i back so the last probe lands on searchRange - 1. With searchRange
                    // 20, i runs 0, 6, 12, 18 and is then set to 13, so the final probe is at 19.
                    if (i > (this.searchRange - 6) - 1 && i < this.searchRange - 1) {
                        i = (this.searchRange - 6) - 1;
                    }
                }
                return;
            case 1:
                for (int i = 0; i < this.searchRange; i += 6) {
                    if (scanRight) {
                        if (isBlocked(this.x + i, this.y)) {
                            scanRight = false;
                        } else if (!isBlocked(this.x + i, this.y + this.moveStep)) {
                            offset = i > this.moveStep ? this.moveStep : i;
                            shift(offset, 0);
                            return;
                        }
                    }
                    if (scanLeft) {
                        if (isBlocked(this.x - i, this.y)) {
                            scanLeft = false;
                        } else if (!isBlocked(this.x - i, this.y + this.moveStep)) {
                            offset = i > this.moveStep ? -this.moveStep : -i;
                            shift(offset, 0);
                            return;
                        }
                    }
                    if (i > (this.searchRange - 6) - 1 && i < this.searchRange - 1) {
                        i = (this.searchRange - 6) - 1;
                    }
                }
                return;
            case 2:
                for (int i = 0; i < this.searchRange; i += 6) {
                    if (scanRight) {
                        if (isBlocked(this.x, this.y + i)) {
                            scanRight = false;
                        } else if (!isBlocked(this.x - this.moveStep, this.y + i)) {
                            offset = i > this.moveStep ? this.moveStep : i;
                            shift(0, offset);
                            return;
                        }
                    }
                    if (scanLeft) {
                        if (isBlocked(this.x, this.y - i)) {
                            scanLeft = false;
                        } else if (!isBlocked(this.x - this.moveStep, this.y - i)) {
                            offset = i > this.moveStep ? -this.moveStep : -i;
                            shift(0, offset);
                            return;
                        }
                    }
                    if (i > (this.searchRange - 6) - 1 && i < this.searchRange - 1) {
                        i = (this.searchRange - 6) - 1;
                    }
                }
                return;
            case 3:
                for (int i = 0; i < this.searchRange; i += 6) {
                    if (scanRight) {
                        if (isBlocked(this.x, this.y + i)) {
                            scanRight = false;
                        } else if (!isBlocked(this.x + this.moveStep, this.y + i)) {
                            offset = i > this.moveStep ? this.moveStep : i;
                            shift(0, offset);
                            return;
                        }
                    }
                    if (scanLeft) {
                        if (isBlocked(this.x, this.y - i)) {
                            scanLeft = false;
                        } else if (!isBlocked(this.x + this.moveStep, this.y - i)) {
                            offset = i > this.moveStep ? -this.moveStep : -i;
                            shift(0, offset);
                            return;
                        }
                    }
                    if (i > (this.searchRange - 6) - 1 && i < this.searchRange - 1) {
                        i = (this.searchRange - 6) - 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tries to move unit t by lastMoveDistance in this character's facing, casting it to Character
     * to test tiles and units at the new spot. If that spot is blocked it returns false and leaves
     * t in place; otherwise it writes t's coordinate directly rather than going through move.
     */
    private boolean pushTarget(Actor t) {
        int dx = 0;
        int dy = 0;
        switch (this.direction) {
            case 0:
                dy = 0 - this.lastMoveDistance;
                break;
            case 1:
                dy = 0 + this.lastMoveDistance;
                break;
            case 2:
                dx = 0 - this.lastMoveDistance;
                break;
            case 3:
                dx = 0 + this.lastMoveDistance;
                break;
        }
        if (((Character) t).hitsBlock(t.x + dx, t.y + dy) || ((Character) t).hitsCharacter(t.x + dx, t.y + dy)) {
            return false;
        }
        switch (this.direction) {
            case 0:
            case 1:
                t.y += dy;
                break;
            case 2:
            case 3:
                t.x += dx;
                break;
        }
        return true;
    }

    /**
     * Scans the visible units in GameScene for one that blocks this character's box at cx, cy,
     * storing the first match in target. Kinds 3 and 5 block on any overlap, and so does kind 4
     * unless its flag is enabled. Kind 6 blocks only a solid character; kinds 7 and 8 block only
     * when they are solid themselves. All other kinds are ignored.
     */
    private boolean hitsCharacter(int cx, int cy) {
        GameScene scene = GameScene.getInstance();
        for (int i = 0; i < GameScene.visibleUnitCount; i++) {
            // This test does not depend on i, so a solid kind 7 character in phase 1 takes the
            // first branch for every unit.
            if (super.kind == 7 && this.solid && super.phase == 1) {
                // Only units of kind 6 block; they are pushed aside when possible
                switch (GameScene.units[scene.visibleUnits[i]].kind) {
                    case 6:
                        // pushTarget runs during the scan itself, so merely probing a position can
                        // move a kind 6 unit.
                        if (GameScene.units[scene.visibleUnits[i]] != this && canHitAt(cx, cy, GameScene.units[scene.visibleUnits[i]], 6) && !pushTarget(GameScene.units[scene.visibleUnits[i]])) {
                            this.target = GameScene.units[scene.visibleUnits[i]];
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (GameScene.units[scene.visibleUnits[i]].kind) {
                    case 3:
                    case 5:
                        break;
                    case 4:
                        // Kind 4 units stop blocking once their flagIndex is set in
                        // GameSession.enabledFlags.
                        if (GameSession.enabledFlags[GameScene.units[scene.visibleUnits[i]].flagIndex]) {
                            continue;
                        }
                        break;
                    case 6:
                        if (GameScene.units[scene.visibleUnits[i]] != this && solid && collidesAt(cx, cy, GameScene.units[scene.visibleUnits[i]])) {
                            this.target = GameScene.units[scene.visibleUnits[i]];
                            return true;
                        }
                        continue;
                    case 7:
                    case 8:
                        if (GameScene.units[scene.visibleUnits[i]] != this && GameScene.units[scene.visibleUnits[i]].solid
                                && collidesAt(cx, cy, GameScene.units[scene.visibleUnits[i]])) {
                            this.target = GameScene.units[scene.visibleUnits[i]];
                            return true;
                        }
                        continue;
                    default:
                        continue;
                }
                // Reached only for kinds 3 and 5, and for kind 4 whose flag is off; this check has
                // no self test.
                if (collidesAt(cx, cy, GameScene.units[scene.visibleUnits[i]])) {
                    this.target = GameScene.units[scene.visibleUnits[i]];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Combined probe used by slideAlongWall; through hitsBlock and hitsCharacter it can overwrite
     * target, fire tile events or push units.
     */
    public final boolean isBlocked(int cx, int cy) {
        return hitsBlock(cx, cy) || hitsCharacter(cx, cy);
    }

    /**
     * Pairs 0 with 1, 2 with 3, 4 with 7 and 5 with 6; any other value returns 1.
     */
    public static final byte oppositeDirection(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Manhattan distance between positions, e.g. (10, 0) and (3, 4) give 7 + 4 = 11.
     */
    public final int distanceTo(Character other) {
        return Math.abs(this.x - other.x) + Math.abs(this.y - other.y);
    }

    /**
     * Subclass mapping from an action code to an animation index; turnTo uses it.
     */
    public abstract int animationFor(int action);

    /**
     * Offsets base by the current angle. Mode 1 adds 1 from 180 upward, and mode 2 adds 1 outside
     * the range above 90 up to 270. Mode 3 adds 0 to 3 by 90-degree sectors centred on 270, 90,
     * 180 and 0. Mode 4 adds 0 to 7 by 45-degree sectors: angle 100 adds 1 and angle 350 adds 3.
     * Other modes return base unchanged.
     */
    public final int adjustByAngle(int base, int quadrantMode) {
        switch (quadrantMode) {
            case 1:
                if (this.angle >= 180) {
                    base++;
                }
                break;
            case 2:
                if (this.angle > 90 && this.angle <= 270) {
                    break;
                }
                base++;
                break;
            case 3:
                if (this.angle > 45 && this.angle <= 135) {
                    base++;
                } else if (this.angle > 135 && this.angle <= 225) {
                    base += 2;
                } else if (this.angle > 315 || this.angle <= 45) {
                    base += 3;
                }
                break;
            case 4:
                if (this.angle > 22 && this.angle <= 67) {
                    base += 7;
                } else if (this.angle > 67 && this.angle <= 112) {
                    base++;
                } else if (this.angle > 112 && this.angle <= 157) {
                    base += 6;
                } else if (this.angle > 157 && this.angle <= 202) {
                    base += 2;
                } else if (this.angle > 202 && this.angle <= 247) {
                    base += 4;
                } else if (this.angle > 247 && this.angle <= 292) {
                    base += 0;
                } else if (this.angle > 292 && this.angle <= 337) {
                    base += 5;
                } else {
                    base += 3;
                }
                break;
            default:
                break;
        }
        return base;
    }
}
