/*
 * Hero is the player-controlled character: it loads layered sprites for its current form, derives
 * its stats from session tables, level, the first item slot and skill levels, and draws and
 * updates itself every frame. initHero must allocate the sprite array before loadSprites, because
 * setSprite does nothing while it is null. toggleMode and switchHero change form by swapping
 * sprite layers, the model table and heroIndex, then call refreshStats so the stats follow the new
 * form. While GameState.dirty is set, paint drains GameState.energy, and toggleMode switches form
 * back once it runs out.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Character {

    /**
     * Row into GameSession.heroTable and GameSession.statTable; it is set by toggleMode and
     * switchHero before refreshStats and animationFor read it.
     */
    public int heroIndex;

    /**
     * Counts paints of the effect drawn while GameState.dirty is set, and wraps back to 0 at 5.
     */
    public int frame;
    /**
     * Set to 6 by triggerFlash and decremented once per paint, so the flash lasts six paints: two
     * wide, two medium, two narrow.
     */
    public int flashTimer;
    /**
     * pickAt clears this and selectedGem and then sets at most one of them.
     */
    public Actor selectedTrap;
    public Actor selectedGem;
    public Sprite headSprite;
    public Sprite bodySprite;
    public Sprite armSprite;
    public Sprite swordSprite;
    public Sprite weaponSprite;
    public Sprite helmetSprite;
    public Sprite effectSprite;
    /**
     * Six draw layers painted in index order with one shared frame; null until initHero, and null
     * entries are skipped.
     */
    public Sprite[] sprites;
    /**
     * Read by setModel and also installed as the inherited animations table.
     */
    public byte[][] actionFrames;
    /**
     * Point 16 pixels ahead of the hero in its facing direction, recomputed on every update.
     */
    public int targetX;
    public int targetY;
    public int maxHp;

    public Hero() {
        heroIndex = 0;

        int[][] bands = new int[][]{
                { 9988344, 0, 0, 1, 150 },
                { 12617976, 1, 0, 1, 150 },
                { 14201080, 2, 0, 1, 150 },
                { 15784184, 3, 0, 2, 150 },
                { 16316664, 5, 0, 12, 150 },
                { 15784184, 17, 0, 2, 150 },
                { 14201080, 19, 0, 1, 150 },
                { 12617976, 20, 0, 1, 150 },
                { 9988344, 21, 0, 1, 150 }
        };
        stance = 1;
    }

    /**
     * The record is ignored; restoring only sets faction to 1.
     */
    public final void restore(byte[] data) {
        faction = 1;
    }

    public final void triggerFlash() {
        flashTimer = 6;
    }

    public final void paint(Graphics graphics) {
        if (flashTimer > 0) {
            graphics.setColor(16777130);
            // Directions 0 and 1 get a full-height vertical strip at the hero's screen x, and 2
            // and 3 get a full-width horizontal strip above its screen y; at screen x 100 the
            // strips start at 89 (width 31), 93 (17) and 95 (6).
            switch (direction) {
                case 0:
                case 1:
                    if (flashTimer > 4)
                        graphics.fillRect((x - GameScene.cameraX) - 16 + 5, 0, 31, 300);
                    else if (flashTimer > 2)
                        graphics.fillRect((x - GameScene.cameraX) - 12 + 5, 0, 17, 300);
                    else
                        graphics.fillRect((x - GameScene.cameraX) - 10 + 5, 0, 6, 300);
                    break;

                case 2:
                case 3:
                    if (flashTimer > 4)
                        graphics.fillRect(0, (y - GameScene.cameraY) - 31 - 5, 240, 31);
                    else if (flashTimer > 2)
                        graphics.fillRect(0, (y - GameScene.cameraY) - 24 - 5, 240, 17);
                    else
                        graphics.fillRect(0, (y - GameScene.cameraY) - 19 - 5, 240, 6);
                    break;
            }
            // Decremented after drawing so that triggerFlash's value of 6 is drawn once.
            flashTimer--;
        }
        // A negative currentFrame means there is nothing to show, so no layer is drawn.
        if (sprites != null && currentFrame() >= 0)
            for (int i = 0; i < sprites.length; i++)
                if (sprites[i] != null)
                    sprites[i].draw(graphics, currentFrame(), x - GameScene.cameraX, y - GameScene.cameraY);
        // Draws effect row 37 with the frame counter; every fifth paint costs 2 energy unless
        // GameState.ready, and at zero energy the value is clamped and toggleMode turns dirty off.
        if (GameState.dirty) {
            drawEffect(graphics, 37, frame, x, y);
            frame++;
            if (frame >= 5) {
                frame = 0;
                if (!GameState.ready)
                    GameState.energy -= 2;
                if (GameState.energy <= 0 && GameState.dirty) {
                    GameState.energy = 0;
                    toggleMode();
                }
            }
        }
        paintOverlay(graphics);
    }

    /**
     * An active effects[0] entry blocks the loss entirely.
     */
    private void drainHp(int amount) {
        if (effects[0][0] <= 0)
            addHp(-amount);
    }

    public final void update() {
        // An active effects[12] pushes the hero away from its facing by effects[12][1], unless
        // effects[2] is active; this happens before tickEffects advances the timers.
        if (effects[12][0] > 0 && effects[2][0] == 0)
            move(1, Character.oppositeDirection(direction), effects[12][1]);
        tickEffects();
        targetX = x;
        targetY = y;
        switch (direction) {
            case 0:
                targetY -= 16;
                break;

            case 1:
                targetY += 16;
                break;

            case 2:
                targetX -= 16;
                break;

            case 3:
                targetX += 16;
                break;
        }
        // With the scene's hpDrain on, a living hero loses 20 hp once every 25 frames.
        if (GameCanvas.frameCount % 25 == 0 && GameScene.hpDrain && hp > 0)
            drainHp(20);
    }

    /**
     * Scans visible units in order and keeps the first hit: kind 2 becomes selectedGem, kinds 4
     * and 5 become selectedTrap, and other kinds are ignored.
     */
    public final boolean pickAt(int x, int y) {
        GameScene scene = GameScene.getInstance();
        selectedTrap = null;
        selectedGem = null;
        for (int index = 0; index < GameScene.visibleUnitCount; index++)
            switch (GameScene.units[scene.visibleUnits[index]].kind) {
                case 2:
                    if (isHit(x, y, GameScene.units[scene.visibleUnits[index]])) {
                        selectedGem = GameScene.units[scene.visibleUnits[index]];
                        return true;
                    }
                    break;

                case 4:
                case 5:
                    if (isHit(x, y, GameScene.units[scene.visibleUnits[index]])) {
                        selectedTrap = GameScene.units[scene.visibleUnits[index]];
                        return true;
                    }
                    break;
            }

        return false;
    }

    /**
     * The sprite array has to exist before loadSprites runs, or its setSprite calls are dropped.
     */
    public static void initHero(Hero hero, String modelName, int form) {
        hero.setModel(modelName);
        hero.sprites = new Sprite[6];
        // Forms 3 and 4 are shifted down one; the order of the checks keeps 4 from falling through
        // to 2, so 4 becomes 3 (helmet layer) and 3 becomes 2 (arm layer).
        if (form == 3)
            form = 2;
        if (form == 4)
            form = 3;
        hero.loadSprites(form);
    }

    public static void startPlay() {
        GameState.dirty = true;
    }

    /**
     * With no second default type this does nothing; otherwise it moves between defaultTypes[1]
     * (when not dirty) and defaultTypes[0] (when dirty, clearing layer 4 and the dirty flag).
     */
    public final void toggleMode() {
        if (GameState.defaultTypes[1] == -1)
            return;
        if (!GameState.dirty) {
            GameState.getInstance().createMainTask(-1);
            heroIndex = GameState.defaultTypes[1];
            refreshStats();
            return;
        } else {
            setSprite(4, null);
            GameState.getInstance().createMainTask(0);
            heroIndex = GameState.defaultTypes[0];
            refreshStats();
            GameState.dirty = false;
            return;
        }
    }

    /**
     * Each call flips GameState.debtMode; form only matters when debtMode was false, giving
     * heroIndex 4 or 0, while the other branch always gives 3.
     */
    public final void switchHero(int form) {
        SpriteManager.getInstance().clear();
        if (!GameState.debtMode) {
            GameState.debtMode = true;
            if (form == 4) {
                setSprite(0, helmetSprite);
                setSprite(1, swordSprite);
                setSprite(2, null);
                setSprite(3, null);
                setModel("hero4");
                heroIndex = 4;
            } else {
                setSprite(0, bodySprite);
                setSprite(1, swordSprite);
                setSprite(2, null);
                setSprite(3, null);
                setModel("hero0");
                heroIndex = 0;
                GameState.getInstance().createMainTask(0);
            }
        } else {
            setSprite(0, armSprite);
            setSprite(1, swordSprite);
            setSprite(2, weaponSprite);
            setSprite(3, effectSprite);
            GameState.getInstance().createMainTask(3);
            setModel("hero3");
            heroIndex = 3;
            GameState.debtMode = false;
        }
        // Animation state is reset after the model changes so that animIndex indexes the new table
        // from action 0.
        animFrame = 0;
        refreshStats();
        GameState.getInstance().setState((byte) 0);
        animIndex = animationFor(0);
    }

    private void loadSprites(int baseSprite) {
        // Loading always starts in the non-dirty mode.
        GameState.dirty = false;
        // Types 0 to 7 load their own set; any larger type loads body, arm, weapon and effect. A
        // field that a case does not load keeps whatever an earlier call left in it.
        if (GameSession.heroType <= 7)
            switch (GameSession.heroType) {
                case 0:
                    bodySprite = Sprite.load("h0");
                    headSprite = Sprite.load("h1");
                    break;

                case 1:
                    headSprite = null;
                    bodySprite = Sprite.load("h0");
                    armSprite = Sprite.load("h2");
                    weaponSprite = Sprite.load("w0");
                    setSprite(2, weaponSprite);
                    effectSprite = Sprite.load("e0");
                    setSprite(3, effectSprite);
                    break;

                case 2:
                    bodySprite = Sprite.load("h0");
                    helmetSprite = Sprite.load("h3");
                    armSprite = Sprite.load("h2");
                    weaponSprite = Sprite.load("w0");
                    setSprite(2, weaponSprite);
                    effectSprite = Sprite.load("e0");
                    setSprite(3, effectSprite);
                    break;

                case 3:
                    helmetSprite = Sprite.load("h3");
                    armSprite = Sprite.load("h2");
                    weaponSprite = Sprite.load("w0");
                    setSprite(2, weaponSprite);
                    effectSprite = Sprite.load("e0");
                    setSprite(3, effectSprite);
                    break;

                case 4:
                    helmetSprite = null;
                    bodySprite = Sprite.load("h0");
                    armSprite = Sprite.load("h2");
                    weaponSprite = Sprite.load("w0");
                    setSprite(2, weaponSprite);
                    effectSprite = Sprite.load("e0");
                    setSprite(3, effectSprite);
                    break;

                case 5:
                case 6:
                case 7:
                    bodySprite = Sprite.load("h0");
                    break;
            }
        else {
            bodySprite = Sprite.load("h0");
            armSprite = Sprite.load("h2");
            weaponSprite = Sprite.load("w0");
            setSprite(2, weaponSprite);
            effectSprite = Sprite.load("e0");
            setSprite(3, effectSprite);
        }
        // Layer 0 takes the base for the mapped form: 0 body, 2 arm, 3 helmet, anything else head;
        // it can be null, for example head for type 1, which paint then skips.
        if (baseSprite == 0)
            setSprite(0, bodySprite);
        else
        if (baseSprite == 2)
            setSprite(0, armSprite);
        else
        if (baseSprite == 3)
            setSprite(0, helmetSprite);
        else
            setSprite(0, headSprite);
        swordSprite = Sprite.load("s0");
        setSprite(1, swordSprite);
    }

    /**
     * Row 1 of statBase holds added amounts; refreshStats rewrites only row 0.
     */
    public final void addStat(int stat, int amount) {
        statBase[1][stat] += amount;
    }

    public final void refreshStats() {
        // Columns 0 to 4 of the heroIndex row give max energy, stat 0, maxHp, stat 1 and stat 2.
        GameState.maxEnergy = GameSession.heroTable[heroIndex][0];
        statBase[0][0] = GameSession.heroTable[heroIndex][1];
        maxHp = GameSession.heroTable[heroIndex][2];
        statBase[0][1] = GameSession.heroTable[heroIndex][3];
        statBase[0][2] = GameSession.heroTable[heroIndex][4];
        statBase[0][3] = ByteUtil.stat3ForLevel(GameState.level);
        statBase[0][4] = ByteUtil.stat4ForLevel(GameState.level);
        statBase[0][5] = ByteUtil.stat3ForLevel(GameState.level);
        statBase[0][6] = ByteUtil.stat6ForLevel(GameState.level);
        statBase[0][7] = ByteUtil.stat7ForLevel(GameState.level);
        // Stat 6 raises stats 2 and 1 with rounding; for a stat 6 of 170, stat 2 gains
        // (170+30)/100 = 2 and stat 1 gains (170+20)/200 = 0.
        statBase[0][2] += (statBase[0][6] + 30) / 100;
        statBase[0][1] += (statBase[0][6] + 20) / 200;
        applyBonus(GameState.itemSlots[0]);
        GameMenu.getInstance();
        // Max energy comes from the cost of entry 3 of the first item slot on a base of 500, and
        // current energy is clamped to the new maximum.
        GameState.maxEnergy = 500 + GameMenu.totalCost(GameState.itemSlots[0][3]);
        if (GameState.energy > GameState.maxEnergy)
            GameState.energy = GameState.maxEnergy;
        applyItemBonuses();
        addHp(0);
    }

    /**
     * A zero first entry means an empty slot. Otherwise column 5 of the attribute row gives how
     * many pairs follow: pair i names a stat in column 6+2i, and its amount comes from
     * sumColumns(7+2i).
     */
    private void applyBonus(short[] data) {
        if (data[0] != 0) {
            for (int i = 0; i < GameData.attributes[data[0]][data[1]][5]; i++)
                statBase[0][GameData.attributes[data[0]][data[1]][i * 2 + 6]] += GameData.sumColumns(i * 2 + 7);

            return;
        }
    }

    /**
     * Each skill with a level above zero adds its column-2 base plus a per-level step for each
     * level over one; a type-3 skill with base 100 at level 3 adds 100 + 300*2 = 700 to stat 8.
     * Types 1 and 2 both go to stat 7, and other types add nothing.
     */
    private void applyItemBonuses() {
        for (int i = 0; i < GameSession.bonusTable.length; i++)
            if (GameState.skillLevels[i] > 0)
                switch (GameSession.bonusTable[i][0]) {
                    case 1:
                    case 2:
                        statBase[0][7] += GameSession.bonusTable[i][2] + 110 * (GameState.skillLevels[i] - 1);
                        break;

                    case 3:
                        statBase[0][8] += GameSession.bonusTable[i][2] + 300 * (GameState.skillLevels[i] - 1);
                        break;

                    case 4:
                        statBase[0][4] += GameSession.bonusTable[i][2] + 140 * (GameState.skillLevels[i] - 1);
                        break;
                }
    }

    /**
     * Without the first item bought, a dialog is shown and the scene goes to state 4; otherwise
     * the item shop opens with a message and the scene goes to state 3.
     */
    public final void onDefeat() {
        if (!ItemShop.isFirstItemBought()) {
            Dialog.getInstance().setText(1, "\u6311\u6218\u5931\u8d25!".toCharArray());
            GameScene.getInstance().setState(4);
            return;
        } else {
            GameScene.showMessage = true;
            ItemShop.getInstance().enter(ItemShop.codesC, 2);
            GameScene.getInstance().setState(3);
            return;
        }
    }

    public final void onUpdate() {
        GameState.getInstance().startMainTask();
    }

    /**
     * Negative actions pass through unchanged. Each action owns two adjacent statTable columns, so
     * action 2 reads columns 4 and 5.
     */
    public final int animationFor(int action) {
        if (action < 0)
            return action;
        else
            return adjustByAngle(GameSession.statTable[heroIndex][action << 1], GameSession.statTable[heroIndex][(action << 1) + 1]);
    }

    public final void setSprite(int layer, Sprite sprite) {
        if (sprites != null)
            sprites[layer] = sprite;
    }

    /**
     * Reads /c/<name>.hy; any exception is swallowed, and animations is only replaced after a
     * successful read.
     */
    public final void setModel(String name) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/c/" + name + ".hy"));
            actionFrames = ByteUtil.readTable(in, actionFrames);
            in.close();
            animations = actionFrames;
        } catch (Exception ex) {
        }
    }

    /**
     * The frame wraps by the row's length, so frame 4 on a 3-frame row draws frame 1; a missing
     * bank or an empty row draws nothing.
     */
    public final void drawEffect(Graphics graphics, int row, int frame, int x, int y) {
        Actor bank = GameSession.effectBank;
        if (bank != null && bank.animLength(row) > 0)
            bank.drawSprite(graphics, bank.animations[row][frame % bank.animLength(row)], x - GameScene.cameraX, y - GameScene.cameraY);
    }

    /**
     * Hook called last in paint; it currently draws nothing.
     */
    public final void paintOverlay(Graphics graphics) {
    }

}
