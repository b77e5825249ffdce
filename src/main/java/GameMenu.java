/*
 * Runs the in-game menu as a single shared object. Input and painting are split: update() reads
 * keys, and render() paints the current screen (screenMode 0–10), but only while the static
 * needRedraw flag is set. The same object also drives a stage-specific buy/sell trade window, the
 * world-map picker, scrolling story pages, a five-step wait counter and a timing gauge. Each
 * per-screen handler consumes key masks through GameCanvas.consumeKey, moves the shared selection
 * fields (cursor, selectedRow/Col, scrollOffset, subMode, listCount, listItems) and changes
 * GameState, GameSession and Dialog; the draw methods then read those same fields. Many steps show
 * a Dialog message and wait for key 12304 to close it (GameScene.pendingDialog) before acting on a
 * stored outcome such as purchaseResult. A coin shortage hands control to the ItemShop overlay
 * until its update() returns false.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Created lazily by getInstance, which also loads all assets on first use; the constructor is
     * private, so this is the only instance.
     */
    private static GameMenu instance;
    /**
     * Top-level screen, 0–10. It is chosen by setScreen, and both update() and render() switch on
     * it; screens 0 and 1 share drawStatus.
     */
    public int screenMode;
    /**
     * Step within the current screen. Each handler gives its own meaning to the values, and
     * setScreen, resetCursor and resetShopState put it back to 0.
     */
    public int subMode;
    /**
     * Separate step counter for the shop opened from the system screen. It lets that screen's
     * subMode stay at 1 while updateBagMenu and drawBagShop move through their own steps.
     */
    public int subModeTwo;
    /**
     * Only tab 0 has a branch in updateSkillShop, and no shown code changes this value.
     */
    private int tabIndex = 0;
    /**
     * Static table read once by loadData from a bundled resource; it stays null until a load
     * succeeds.
     */
    public static short[][] dataTable = null;

    /**
     * The screen most recently entered through the ring of screens. Each ring step stores its
     * target here before calling setScreen, and the skill-group screen re-enters this value when
     * backing out of its selection step.
     */
    public int selectedScreen;
    /**
     * Meaning depends on the screen: visible row on the quest, monster and note lists; entry 0–4
     * on the system and skill screens; skill 0–3 in the group grid; the tab (0 buy, 1 sell) in the
     * trade window; and the selected area on the world map.
     */
    private int cursor;

    /**
     * Visible row of an item grid: 0–2, or 0–3 in the trade window. The selected entry is always
     * (selectedRow + scrollOffset) * 6 + selectedCol. The save, quit and help steps reuse it as an
     * option index or as the first help line.
     */
    private int selectedRow;
    /**
     * Column 0–5 in the six-wide item grids; the skill shop's shortcut step reuses it as slot 0–3.
     */
    private int selectedCol;
    /**
     * Rows used by the popups: 1 is buy/close, 2 is quick slot/use/sell/close, 3 is sell/close,
     * and 4 is use/sell/close. The upgrade and skill confirm steps reuse it as a plain 0/1
     * highlight.
     */
    private int subIndex;    // 弹出选项组（menuOptions 的下标）或确认框的当前选项
    private int optionIndex;        // 弹出选项菜单中的当前选项
    /**
     * When buying, it wraps between 1 and 100. When selling, it wraps between 1 and the stack size
     * held in listItems[2].
     */
    private int quantity;       // 数量
    /**
     * Buy totals are quantity × unit price × 15 / 10, with the division done last. Sale totals are
     * unit price × quantity.
     */
    private int totalPrice;       // 记录总价的变量
    /**
     * Read only when the player closes the result message: 1 hands control to ItemShop, and 2
     * returns to the grid.
     */
    private int purchaseResult;       // 购买结果：1 金钱不足，2 购买成功
    /**
     * Wraps through 0–3 in the trade window's quick-slot step.
     */
    private int quickSlot;     // 快捷栏位置

    /**
     * Group 0 or 1 of the skill-group screen. It is static, so setScreen does not reset it;
     * entering the selection step sets it to 0 explicitly.
     */
    private static int groupIndex = 0;
    /**
     * On the grid screens it holds the previewed item's type. The world map reuses it as the
     * horizontal view offset.
     */
    private int previewX;
    /**
     * On the grid screens it holds the previewed item's id. The world map reuses it as the
     * vertical view offset.
     */
    private int previewY;
    /**
     * Shared buffer whose contents depend on the screen: index lists for the quest, monster and
     * note screens; skill ids on the skill screen; area order on the world map; and, while using,
     * selling or assigning an item, a reference to the inventory slot array {type, id, count}.
     */
    private short[] listItems;

    /**
     * Glyph sequences grouped by screen. Each inner array goes to Painter.drawGlyphs or is drawn
     * glyph by glyph with drawPixelGlyph. Row 8 also gives the popup option labels, indexed by the
     * codes in menuOptions, so those codes must stay within row 8.
     */
    public static final short[][][] spriteIds = {
        {{99, 100}, {113, 55, 64, 65}, {101, 102},
            {110, 111, 99, 100, 112}, {110}, {111},
            {110, 111, 103, 67, 25, 26, 112}, {112, 112, 112}, {226, 23}, {4, 5},
            {227, 212}, {8, 9}, {228, 229}, {232, 61}, {186, 233}, {234, 235, 236},
            {217, 229, 61, 19, 20}, {19, 20}},
        {{39, 36}, {96, 38}, {54, 55}, {57, 58}, {59, 60},
            {179, 18}, {46, 47}, {214, 54}, {179, 180}, {179, 181}, {182, 179, 181},
            {179, 6}, {179, 183}, {179, 184}, {179, 185}, {187, 178}, {188, 178},
            {189, 178}, {190, 178}, {191, 178}, {192, 178}, {193, 178}, {194, 178},
            {195, 178}, {186, 164, 181}, {187, 89}, {188, 89}, {189, 89}, {190, 89},
            {191, 89}, {192, 89}, {193, 89}, {194, 89}, {195, 89}, {219, 40, 39, 36, 220, 221},
            {110, 111, 222, 223, 112}, {218}, {14}, {54}, {59}, {57}, {230, 231, 178, 232},
            {243}, {16}, {243, 55, 130, 251}, {246}, {247, 66, 248}, {249}, {247, 66}, {24, 14}},
        {{43, 17}, {44, 45}, {46, 47}, {48, 49}, {50, 51},
            {52, 47}, {53, 17}, {15, 16}, {54, 55}, {56, 54}, {57, 58}, {59, 60}, {63, 62}, {61, 62},
            {52, 62}, {53, 62}, {15, 16}},
        {{64, 65}, {66, 14}, {67, 68},
            {41, 55}, {69, 70}, {64, 65, 71, 58, 30},
            {42, 38, 24, 14}, {72, 73}, {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {66, 14}},
        {{4, 5}, {238, 239, 240}, {110, 111, 252, 166, 253, 4, 5}, {110}, {111}, {253, 69, 248, 238, 240, 27}, {220, 221, 250, 37}, {249},
            {255, 28}, {258, 259}, {234, 28}, {256, 257, 240}, {260, 261, 239, 240}, {262, 238}},
        {{8, 9}, {118, 233}, {234, 235}},
        {{236, 237, 13}, {227, 212}},
        {{99, 100}, {241, 242, 99, 100}, {113, 55}, {101, 102}, {103, 67},
            {114, 115, 25, 26}, {12, 13}, {99, 100}, {113, 55}, {101, 102}, {103, 67}, {12, 13}, {99, 100}, {101, 102}, {103, 67}},
        {{64, 65}, {66, 14}, {67, 68},
            {41, 55}, {69, 70}, {64, 65, 71, 58, 30},
            {42, 38, 24, 14}, {72, 73}, {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {96, 38}, {232, 61}},
        {{114, 115, 25, 26},
            {116, 117, 99, 100},
            {118, 25, 26},
            {116, 117, 99, 100, 112},
            {119, 120}},
        {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109}, {101, 102}, {110, 111, 99, 100, 112},
        {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
        {{198}, {208}, {199}, {200}, {201}, {202}, {203}, {204}, {205}, {206}, {207}},
        {{197, 89, 196, 164},
            {187, 89, 196, 164},
            {188, 89, 196, 164},
            {189, 89, 196, 164},
            {190, 89, 196, 164},
            {191, 89, 196, 164},
            {192, 89, 196, 164},
            {193, 89, 196, 164},
            {194, 89, 196, 164},
            {195, 89, 196, 164}},
        {{119, 120}},
        {{82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 136}},
        {{39, 36}, {92, 93}, {94, 95}, {2, 3}, {96, 38}, {71, 58, 30}, {67, 68}},
        {{39, 36, 40, 41}, {39, 36, 37, 38}, {80, 81, 41, 55}, {92, 93, 37, 38}},
        {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
        {{114, 115, 25, 26},
            {116, 117, 99, 100},
            {118, 25, 26},
            {116, 117, 99, 100, 112},
            {119, 120}},
        {new short[0], {121, 122, 123, 124}, {125, 126, 127}, {128, 129, 130, 131}, {134, 134, 137, 109}},};
    public static MapData imageSetA;
    public static MapData imageSetB;
    public static MapData shopImages;
    /**
     * Supplies the frame, title, cursor, slot and bar sprites that nearly every draw method uses,
     * so loadAssets must run before the first render.
     */
    public static MapData uiImages;
    /**
     * Item icons; the sprite index is field 0 of the item's GameData.attributes row.
     */
    public static MapData shopSprites;
    /**
     * Area rectangles {x, y, width, height} in full map units, indexed by field 0 of a
     * GameSession.mapEntries row. Only rows 3 and 6 are filled; openMap, updateMap and drawMap use
     * them at half size.
     */
    private short[][] positionTable = { null, null, null, { 40, 200, 40, 30 }, null, null, { 120, 120, 40, 30 } };
    /**
     * render() paints only while this is true and then clears it. update() sets it whenever
     * GameCanvas.keyState is nonzero, and several screens set it every frame so their blink
     * counters keep advancing.
     */
    public static boolean needRedraw = true;

    /**
     * Number of entries the current list covers. For the inventory it is the last non-empty slot
     * index plus one, so empty slots before it still count: stack counts {3, 0, 5, 0} give 3.
     */
    private int listCount = 0;
    /**
     * First visible grid row or list entry. drawStory reuses it as the first line of the current
     * page.
     */
    private int scrollOffset = 0;
    /**
     * Static and loaded at most once: loadAssets skips the load when the image is already set.
     */
    public static Image backgroundImage;
    /**
     * Nine (mapX, mapY) arrival points for the teleport in updateSkillMenu; the current sceneId
     * range selects one.
     */
    private int[][] teleportPoints = {{292, 289}, {190, 220}, {192, 129}, {162, 72}, {81, 201}, {226, 108}, {261, 176}, {109, 87}, {123, 188}};

    /**
     * Popup option groups, selected by subIndex. The handlers act on code 0 (choose a quick slot),
     * 2 (sell), 7 (buy), 11 (close the popup) and 16 (use). Each code is also the row 8 index of
     * its label in spriteIds.
     */
    private static final byte[][] menuOptions = {{16, 11}, {7, 11}, {0, 16, 2, 11}, {2, 11}, {16, 2, 11}, {17, 11}};

    /**
     * Position of the gauge marker, moved by drawPowerGauge and kept within 60..180.
     */
    public int barX = 55;
    /**
     * Pixels the marker moves per frame; it is re-rolled every fifth frame.
     */
    public int barSpeed = 4;
    /**
     * Frame counter of the gauge: every 20th value flips the direction, and every 5th re-rolls the
     * speed.
     */
    public int frameTick;

    /**
     * True makes drawPowerGauge increase barX; false decreases it.
     */
    public boolean barDirection = true;

    /**
     * Seventeen lines that drawHelp shows five at a time. The help step limits the first shown
     * line to 12, so the last page still fills all five rows.
     */
    public final String[] helpLines = {"<操作说明>", "", "方向键：", "上下左右", "控制方向", "", "中心键：", "攻击/对话", "", "点击快捷栏", "使用技能", "0键妖眼", "", "左软键", "确定/菜单", "右软键", "返回/系统"};

    public static int speedLevel = 1;
    public static int powerLevel = 1;
    public static int defenseLevel = 1;
    public static int luckLevel = 1;
    /**
     * Shared by every animated cursor drawn with style 0 or 1. Each such draw advances it through
     * 0..6, so two cursors on one screen make it advance twice per paint.
     */
    private int animFrame = 0;
    /**
     * Blink counter for the quantity arrows. The grid and trade draw methods advance it through
     * 0..5 and nudge the arrows when it is a multiple of 5.
     */
    private int arrowTick = 0;
    /**
     * Width of the gauge's target zone; drawPowerGauge sets it to 50 before drawing.
     */
    private int zoneWidth = 20;
    /**
     * Eight entries, indexed by the weapon level GameState.itemSlots[0][3] (0–7). They are read
     * only on the upgrade screen's first step, which can be shown at level 7.
     */
    private static int[] upgradeCosts = {500, 700, 1100, 1700, 2500, 3500, 4700, 6100};
    /**
     * Eight entries, added to GameData.attributes[1][0][7] for the value shown at each weapon
     * level on the upgrade screen's first step.
     */
    private static int[] healthBonuses = {0, 90, 250, 500, 860, 1290, 1790, 2390};
    /**
     * This table, moneyCosts and spBonuses have seven entries each. They are read only by
     * drawUpgrade's confirmation step, which is entered only while the weapon level is 6 or less,
     * so index 7 never reaches them.
     */
    private static int[] skillCosts = {90, 160, 250, 360, 430, 500, 600};
    private static int[] moneyCosts = {200, 400, 600, 800, 1000, 1200, 1400};
    private static int[] spBonuses = {10, 25, 35, 45, 55, 65, 75};
    /**
     * Stat ids passed to player.getStat. Entries 0 and 1 give the two numbers on the status page,
     * and entry 4 (stat 3) is the maximum HP that the HP bar divides by. The inventory's HP-full
     * check also calls getStat(3).
     */
    public int[] statIds = {4, 7, 6, 0, 3};

    public boolean busy = false;
    // 为 true 时下一次绘制软键时不画左软键
    private boolean leftKeyHidden;

    /**
     * Colour rows for drawPanel, indexed by style. For styles 15, 16, 17, 19 and 26, entry 0 is
     * the style that drawPanel recurses into, not a colour. Styles that drawPanel sends straight
     * to drawBox do not read their row.
     */
    private static final int[][] paletteTable = {
        {6629906, 9000244, 12424296, 14794634, 15914139},
        {2165765, 2889999, 4008735, 4732969, 5127726},
        {987146, 1318687, 1783613, 2115154, 2313820},
        {6316906, 9339775, 11246738, 13024168},
        {1, 0, 7034414, 0},
        {2, 0, 7034414, 0},
        {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726},
        {14, 16777215, 15914139, 0},
        {8939581, 13742458, 16777215},
        {3823706, 6651771, 14931887},
        {6621456, 15642240, 14507264, 11278080, 6621456},
        {6621456, 16706433, 16635651, 14507264, 6621456},
        {80480, 8437998, 32989, 89249, 80480},
        {3, 0, 7034414, 0},
        {5579535, 7683613, 9129767, 9129767, 9852972},
        {20, 0, 7034414, 0},
        {20, 0, 7034414, 0},
        {20, 0, 8158332, 0},
        {269110, 402499, 602712, 736101, 802924},
        {24, 0, 0, 0},
        {13277014, 11224610, 8468579, 4926052, 13277014},
        {7680013, 9914628, 12083200, 13859584, 15111170},
        {21, 0, 8158332, 0},
        {18, 0, 8158332, 0},
        {0, 0, 0, 0, 0},
        {24, 0, 8158332, 0},
        {25, 0, 8158332, 0}
    };
    /**
     * True while a story page runs: startStory sets it and endStory clears it.
     */
    public static boolean loading = false;

    /**
     * Lighter than resetCursor: it leaves subMode, subIndex, optionIndex and scrollOffset
     * unchanged.
     */
    public final void reset() {
        this.screenMode = 0;
        this.cursor = 0;
        this.selectedRow = 0;
        this.selectedCol = 0;
    }

    /**
     * Marks the menu for repaint and calls ItemShop.update() once. When that call returns false,
     * GameScene is switched to state 1.
     */
    public static void requestRedraw() {
        needRedraw = true;
        if (!ItemShop.getInstance().update()) {
            GameScene.getInstance().setState(1);
        }
    }

    /**
     * Box with a heading and two options, drawn by the system screen's quit step. sel picks the
     * highlighted colour, while the cursor box follows this.selectedRow; drawSystem passes
     * selectedRow as sel, so the two agree.
     */
    private void drawChoiceMenu(Graphics graphics, int sel) {
        GameMenu.getInstance().drawBox(graphics, 50, 75, 148, 168, true);
        Painter.drawGlyphs(graphics, spriteIds[0][6], 0, 130, 129, 2);
        for (byte i = 0; i < 2; i = (byte) (i + 1)) {
            // 16705972 colours the option equal to sel; the other option gets 10385735.
            graphics.setColor(sel == i ? 16705972 : 10385735);
            Painter.drawGlyphs(graphics, GameMenu.spriteIds[0][4 + i], -1, 130, 154 + (i * 14), 2);
        }
        // Cursor rows are 14 px apart, matching the option text at y 154 and 168; the cursor sits
        // 8 px above the text.
        drawCursor(graphics, 2, 26, 14, 117, 146 + (this.selectedRow * 14));
    }

    /**
     * Same layout as drawChoiceMenu in a narrower box with another heading; the system screen's
     * save step draws it.
     */
    private void drawPairMenu(Graphics graphics, int sel) {
        drawBox(graphics, 58, 108, 124, 96, false);
        Painter.drawGlyphs(graphics, GameMenu.spriteIds[0][3], 0, 120, 129, 2);
        for (byte i = 0; i < 2; i = (byte) (i + 1)) {
            graphics.setColor(sel == i ? 16705972 : 10385735);
            Painter.drawGlyphs(graphics, GameMenu.spriteIds[0][4 + i], -1, 120, 154 + (i * 14), 2);
        }
        drawCursor(graphics, 2, 26, 14, 107, 146 + (this.selectedRow * 14));
    }

    /**
     * Static hook that paints the ItemShop overlay.
     */
    public static void drawOverlay(Graphics graphics) {
        ItemShop.getInstance().render(graphics);
    }

    /**
     * Draws one of three standalone panels chosen by mode: 0 shows two records from
     * GameSession.heroInfo, 1 a two-entry list, and 2 a heading over two options. sel is the
     * highlighted entry in every mode; any other mode draws nothing.
     */
    public final void drawState(Graphics graphics, int mode, int sel) {
        switch (mode) {
            case 0:
                graphics.setColor(2237484);
                graphics.fillRect(32, 46, 176, 208);
                Painter.drawFramedBox(graphics, 32, 46, 176, 208, false);
                // The getInstance() calls only make sure the singleton, and with it uiImages,
                // exists before the sprite draws.
                GameMenu.getInstance();
                uiImages.drawSprite(graphics, 1, 175, 245);
                GameMenu.getInstance();
                uiImages.drawSprite(graphics, 0, 60, 245);
                Painter.drawGlyphs(graphics, GameMenu.spriteIds[7][5], 1, 120, 81, 3);
                for (byte i = 0; i < 2; ++i) {
                    graphics.setColor(2237484);
                    // Each record panel is 65 px below the one before it, at y 100 and 165.
                    graphics.fillRect(45, 100 + i * 65, 150, 60);
                    Painter.drawFramedBox(graphics, 45, 100 + i * 65, 150, 60, true);
                    if (i == sel) {
                        drawCursor(graphics, 0, 151, 61, 44, 99 + i * 65);
                    }
                    graphics.setColor(sel == i ? 16705972 : 8164493);
                    // A record whose entry 0 is 0 shows the empty label and skips the number and
                    // name.
                    if (GameSession.heroInfo[i][0] == 0) {
                        Painter.drawGlyphs(graphics, GameMenu.spriteIds[9][2], -1, 120, 128 + i * 65, 2);
                        continue;
                    }
                    Painter.drawGlyphs(graphics, GameMenu.spriteIds[10][1], -1, 80, 113 + i * 65, 0);
                    // Entry 2 of the record is drawn as a number. Entry 1 picks the name from
                    // heroNames, which stores two entries per hero; the shown one is at the odd
                    // index, 2 × entry1 + 1.
                    Painter.drawNumber(graphics, GameSession.heroInfo[i][2], 120, 120 + i * 65, 4, 3);
                    Painter.drawGlyphs(graphics, GameMenu.spriteIds[1][37], 3, 130, 114 + i * 65, 0);
                    Painter.drawGlyphs(graphics, GameSession.heroNames[GameSession.heroInfo[i][1] * 2 + 1], 2, 100, 135 + i * 65, 0);
                }
                return;
            case 1:
                graphics.setColor(2237484);
                graphics.fillRect(70, 108, 100, 96);
                Painter.drawFramedBox(graphics, 70, 108, 100, 96, false);
                for (byte i = 0; i < 2; ++i) {
                    Painter.drawGlyphs(graphics, GameMenu.spriteIds[9][i], sel == i ? 3 : 0, 120, 140 + i * 30, 2);
                }
                // Cursor spacing of 30 px matches the option rows at y 140 and 170.
                drawCursor(graphics, 2, 60, 14, 90, 132 + sel * 30);
                return;
            case 2:
                graphics.setColor(2237484);
                graphics.fillRect(70, 108, 100, 96);
                Painter.drawFramedBox(graphics, 70, 108, 100, 96, false);
                Painter.drawGlyphs(graphics, GameMenu.spriteIds[9][3], 0, 120, 129, 2);
                for (byte i = 0; i < 2; ++i) {
                    Painter.drawGlyphs(graphics, GameMenu.spriteIds[0][4 + i], sel == i ? 3 : 0, 120, 150 + i * 20, 2);
                }
                drawCursor(graphics, 2, 26, 14, 107, 142 + sel * 20);
                break;
            default:
                break;
        }
    }

    /**
     * Private, so the instance can only come from getInstance.
     */
    private GameMenu() {
        int[][][] boxes = {{{43, 180, 72, 25}}, {{54, 204, 24, 28}, {90, 208, 33, 17}}, {{36, 206, 23, 33}, {73, 205, 23, 33}, {86, 226, 28, 20}}, {{46, 231, 38, 43}, {89, 247, 32, 20}}, {{38, 271, 74, 19}}};
        int[] indices = {4, 6, 5, 7, 2, 3};

        int[][][] rects = {
            {{15, 60, 87, 88}, {105, 60, 120, 88}, {15, 151, 209, 23}, {15, 177, 209, 116}},
            {{15, 60, 104, 106}, {123, 60, 104, 106}, {15, 172, 209, 59}, {15, 234, 209, 54}},
            {{15, 60, 209, 118}, {15, 184, 209, 106}},
            {{15, 60, 209, 129}, {15, 196, 209, 93}},
            {{15, 60, 209, 141}, {15, 209, 209, 80}},
            {{15, 60, 209, 149}, {15, 216, 209, 72}}
        };
    }

    /**
     * The first call creates the menu and runs loadAssets, which loads images and resets
     * GameSession. Later calls return the same object.
     */
    public static GameMenu getInstance() {
        if (instance == null) {
            instance = new GameMenu();
            instance.loadAssets();
        }
        return instance;
    }

    /**
     * Reads dataTable at most once; an already loaded table returns at once. Any exception is
     * printed, and because the assignment never happens, dataTable stays null.
     */
    private void loadData() {
        if (dataTable != null) {
            return;
        }
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
        try {
            dataTable = ByteUtil.readTable(stream, dataTable);
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads the menu's data and image sets, then resets GameSession and leaves the menu on screen
     * 0 with a cleared selection. The sprite sets must be loaded before any draw method reads
     * them.
     */
    private void loadAssets() {
        loadData();
        needRedraw = true;
        shopImages = MapData.loadMap("/u/shouji");
        uiImages = MapData.loadMap("/u/ui73");
        if (backgroundImage == null) {
            backgroundImage = ByteUtil.loadImage("/u/bf");
        }
        shopSprites = MapData.loadMap("/u/shop");
        // getInstance() makes sure GameSession exists before its static reset runs.
        GameSession.getInstance();
        GameSession.reset();
        this.resetCursor();
    }

    /**
     * One input step per frame: any pressed key forces a repaint, then the handler for screenMode
     * consumes keys. Screens 2, 3 and 10 force a repaint on every frame, so their draw methods,
     * which advance arrowTick and the cursor animation, run even while no key is pressed.
     */
    public final void update() {
        if (GameCanvas.keyState != 0) {
            needRedraw = true;
        }
        switch (this.screenMode) {
            case 0:
                updateTitle();
                return;
            case 1:
                this.updateSkillMenu();
                return;
            case 2:
                needRedraw = true;
                this.updateInventory();
                return;
            case 3:
                needRedraw = true;
                this.updateSkillShop();
                return;
            case 4:
                this.updateQuestList();
                return;
            case 5:
                this.updateStatusMenu();
                return;
            case 6:
                this.updateSelectMenu();
                return;
            case 7:
                this.updateEquipMenu();
                return;
            case 8:
                this.updateShopMenu();
                return;
            case 9:
                this.updateUpgradeShop();
                return;
            case 10:
                needRedraw = true;
                this.updateSystem();
                break;
            default:
                break;
        }
    }

    /**
     * Returns 200 + 400 + … + 200·n, which equals 100·n·(n + 1). For example, n = 3 gives 200 +
     * 400 + 600 = 1200, and zero or negative n gives 0.
     */
    public static int totalCost(int n) {
        int sum = 0;
        for (int i = 0; i < n; ++i) {
            sum += (i + 1) * 200;
        }
        return sum;
    }

    /**
     * Screen 1. Step 0 acts on cursor: 0 opens the stone-based weapon upgrade, and 1 teleports.
     * Step 1 performs that upgrade, and step 2 only waits for back. No key in this handler moves
     * the cursor, so the value it had on entry decides the action.
     */
    private void updateSkillMenu() {
        switch (this.subMode) {
            case 0:
                needRedraw = true;
                // While a Dialog message is open, only key 12304 is accepted, and it only closes
                // the message. Most steps in this class open with the same guard.
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                    }
                    return;
                }
                // A key 12 press is consumed and ends this frame's handling without any other
                // effect.
                if (GameCanvas.consumeKey(12)) {
                    return;
                } else if (GameCanvas.consumeKey(8192)) {
                    this.setScreen(0);
                    return;
                } else if (GameCanvas.consumeKey(4112)) {
                    // Upgrades only happen from weapon levels 0–6, so 7 is the highest level these
                    // handlers produce; level 7 gets the maximum-level message.
                    if (this.cursor == 0 && GameState.itemSlots[0][3] > 6) {
                        Dialog.getInstance().setText(5, "玄重尺已达最高级别".toCharArray());
                        return;
                    }
                    // The teleport needs player level 36 or more and GameState.checked false.
                    if (this.cursor == 1 && GameState.level < 36) {
                        Dialog.getInstance().setText(5, "实力未达到斗王".toCharArray());
                        return;
                    }
                    if (this.cursor == 1 && GameState.checked) {
                        Dialog.getInstance().setText(5, "此时不能使用".toCharArray());
                        return;
                    } else if (this.cursor == 1) {
                        // The current sceneId picks the arrival point. Scenes 0–14 (and lower) and
                        // 37 use point 0; 15–26 and 48–54 point 1; 28–36 and 77 point 2; 40–47
                        // point 3; 27 and 55 point 4; 38, 39, 56 and 57 point 5; 78–82 point 6;
                        // 64–76 and 84 point 7; 83 point 8. Any other scene, such as 58–63, keeps
                        // the current mapX/mapY.
                        if (GameSession.sceneId > 14 && GameSession.sceneId != 37) {
                            if (GameSession.sceneId >= 15 && GameSession.sceneId <= 26 || GameSession.sceneId >= 48 && GameSession.sceneId <= 54) {
                                GameSession.mapX = this.teleportPoints[1][0];
                                GameSession.mapY = this.teleportPoints[1][1];
                            } else if (GameSession.sceneId >= 28 && GameSession.sceneId <= 36 || GameSession.sceneId == 77) {
                                GameSession.mapX = this.teleportPoints[2][0];
                                GameSession.mapY = this.teleportPoints[2][1];
                            } else if (GameSession.sceneId >= 40 && GameSession.sceneId <= 47) {
                                GameSession.mapX = this.teleportPoints[3][0];
                                GameSession.mapY = this.teleportPoints[3][1];
                            } else if (GameSession.sceneId != 55 && GameSession.sceneId != 27) {
                                if (GameSession.sceneId != 38 && GameSession.sceneId != 39 && GameSession.sceneId != 56 && GameSession.sceneId != 57) {
                                    if (GameSession.sceneId >= 78 && GameSession.sceneId <= 82) {
                                        GameSession.mapX = this.teleportPoints[6][0];
                                        GameSession.mapY = this.teleportPoints[6][1];
                                    } else if (GameSession.sceneId >= 64 && GameSession.sceneId <= 76 || GameSession.sceneId == 84) {
                                        GameSession.mapX = this.teleportPoints[7][0];
                                        GameSession.mapY = this.teleportPoints[7][1];
                                    } else if (GameSession.sceneId == 83) {
                                        GameSession.mapX = this.teleportPoints[8][0];
                                        GameSession.mapY = this.teleportPoints[8][1];
                                    }
                                } else {
                                    GameSession.mapX = this.teleportPoints[5][0];
                                    GameSession.mapY = this.teleportPoints[5][1];
                                }
                            } else {
                                GameSession.mapX = this.teleportPoints[4][0];
                                GameSession.mapY = this.teleportPoints[4][1];
                            }
                        } else {
                            GameSession.mapX = this.teleportPoints[0][0];
                            GameSession.mapY = this.teleportPoints[0][1];
                        }
                        // Every branch then moves to scene 62 and returns control to GameScene
                        // with state 0.
                        GameSession.sceneId = 62;
                        GameScene.getInstance().setState(0);
                        return;
                    } else {
                        // Cursor 0 leads to step 1, the upgrade. Any cursor above 1 leads to step
                        // cursor + 1.
                        this.subMode = this.cursor + 1;
                        return;
                    }
                }
                return;
            case 1:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                    return;
                } else if (GameCanvas.consumeKey(4112)) {
                    // The upgrade costs weapon level + 1 items of type 4, id 0; at level 2, for
                    // example, it needs 3. hasEnough is checked before consumeItem, so nothing is
                    // taken on a shortage.
                    if (GameState.getInstance().hasEnough(4, 0, GameState.itemSlots[0][3] + 1)) {
                        GameState.getInstance().consumeItem(4, 0, GameState.itemSlots[0][3] + 1);
                        ++GameState.itemSlots[0][3];
                        Dialog.getInstance().setText(5, "强化成功".toCharArray());
                        // refreshStats recomputes the player's stats from the new weapon level
                        // before the screen returns to step 0.
                        GameState.player.refreshStats();
                        this.subMode = 0;
                        return;
                    } else {
                        Dialog.getInstance().setText(5, "炎星石不足".toCharArray());
                        return;
                    }
                }
                return;
            case 2:
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares the inventory grid. listCount becomes the last non-empty inventory slot plus one (0
     * when every slot is empty), and the view returns to the top-left cell with no preview.
     */
    private void resetListPosition() {
        this.listCount = 0;
        for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
            if (GameState.inventory[1][i][2] != 0) {
                this.listCount = i + 1;
                break;
            }
        }
        this.scrollOffset = 0;
        this.selectedRow = 0;
        this.selectedCol = 0;
        this.previewX = 0;
        this.previewY = 0;
    }

    /**
     * Same count as resetListPosition, but it keeps the scroll position and the selection; the
     * item handlers call it after something leaves the inventory.
     */
    private void recountList() {
        this.listCount = 0;
        for (int i = GameState.inventory[1].length - 1; i >= 0; --i) {
            if (GameState.inventory[1][i][2] != 0) {
                this.listCount = i + 1;
                return;
            }
        }
    }

    /**
     * Screen 5, the monster list, with four visible rows. Key 4 moves the cursor down to row 3 and
     * then scrolls while entries remain below. Key 8 moves the cursor up to row 0 and then scrolls
     * back. Keys 2 and 1 step the ring to screens 4 and 6.
     */
    private void updateStatusMenu() {
        if (GameCanvas.consumeKey(8192)) {
            GameScene.getInstance().setState(1);
            return;
        } else if (GameCanvas.consumeKey(4)) {
            // The scroll is updated before the cursor, so it tests the old cursor value. With
            // listCount 6, three presses of key 4 from cursor 3 and scroll 0 give scroll 1, 2, 2
            // while the cursor stays at 3, so entry 5 is the last one reached.
            this.scrollOffset = (this.cursor == 3 && this.scrollOffset < this.listCount - 4) ? this.scrollOffset + 1 : this.scrollOffset;
            // cursor < listCount − 1 is tested first, so at the last entry the increment is
            // skipped. With listCount 2 the cursor stops at 1, and with listCount 0 it stays at 0.
            this.cursor = (this.cursor < this.listCount - 1 && ++this.cursor > 3) ? 3 : this.cursor;
            return;
        } else if (GameCanvas.consumeKey(8)) {
            // When the cursor is already at 0 and the list is scrolled, only the scroll moves
            // back.
            this.scrollOffset = (this.cursor == 0 && this.scrollOffset > 0) ? this.scrollOffset - 1 : this.scrollOffset;
            this.cursor = (--this.cursor < 0) ? 0 : this.cursor;
            return;
        } else if (GameCanvas.consumeKey(2)) {
            // Key 2 steps back to screen 4 and key 1 forward to screen 6. selectedScreen is set
            // first because setScreen receives it.
            this.selectedScreen = 4;
            GameScene.requestRedraw();
            this.setScreen(this.selectedScreen);
            return;
        } else if (GameCanvas.consumeKey(1)) {
            this.selectedScreen = 6;
            GameScene.requestRedraw();
            this.setScreen(this.selectedScreen);
            return;
        }
    }

    /**
     * Screen 7, the skill groups. Step 0 is the overview. Step 1 picks one of four skills laid out
     * as two groups of two: cursor 0–1 is group 0, and cursor 2–3 is group 1. Step 2 confirms that
     * the highlighted group becomes the active one.
     */
    private void updateEquipMenu() {
        switch (this.subMode) {
            case 0:
                if (GameCanvas.consumeKey(2)) {
                    this.selectedScreen = 6;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                } else if (GameCanvas.consumeKey(1)) {
                    this.selectedScreen = 8;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                } else if (GameCanvas.consumeKey(4)) {
                    // groupIndex is static and survives setScreen, so the selection step resets it
                    // to group 0 here; cursor keeps its previous value.
                    this.subMode = 1;
                    groupIndex = 0;
                    return;
                } else if (GameCanvas.consumeKey(8192)) {
                    GameScene.getInstance().setState(1);
                    return;
                }
                break;
            case 1:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                    }
                    return;
                }
                // Key 8 jumps to the first skill of group 0, and key 4 to cursor 2, the first
                // skill of group 1. The clamps keep groupIndex within 0..1.
                if (GameCanvas.consumeKey(8)) {
                    this.cursor = 0;
                    groupIndex--;
                    if (groupIndex <= 0) {
                        groupIndex = 0;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    this.cursor = 2;
                    groupIndex++;
                    if (groupIndex > 1) {
                        groupIndex = 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Keys 2 and 1 wrap the cursor through 0–3 and derive the group from it:
                    // cursor 0–1 gives group 0, and 2–3 gives group 1.
                    this.cursor = --this.cursor < 0 ? 3 : this.cursor;
                    if (this.cursor < 2) {
                        groupIndex = 0;
                        return;
                    }
                    groupIndex = 1;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.cursor = ++this.cursor > 3 ? 0 : this.cursor;
                    if (this.cursor >= 2) {
                        groupIndex = 1;
                        return;
                    }
                    groupIndex = 0;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // Group 0 needs GameSession.variables[198] ≥ 1, and group 1 needs ≥ 3.
                    // Otherwise a message is shown and the step stays at 1.
                    if (groupIndex == 0) {
                        if (GameSession.variables[198] >= 1) {
                            this.subMode = 2;
                            return;
                        }
                        Dialog.getInstance().setText(5, "该组技能未开启!!".toCharArray());
                        return;
                    }
                    if (groupIndex == 1) {
                        if (GameSession.variables[198] >= 3) {
                            this.subMode = 2;
                            return;
                        }
                        Dialog.getInstance().setText(5, "该组技能未开启!!".toCharArray());
                        return;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    // Re-entering selectedScreen through setScreen clears subMode, cursor and the
                    // other selection fields.
                    this.setScreen(this.selectedScreen);
                    return;
                }
                break;
            case 2:
                // Closing the confirmation message returns to the overview, step 0, not to the
                // skill grid.
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        this.subMode = 0;
                    }
                    return;
                }
                // The non-short-circuit | calls consumeKey for both masks, so both are cleared in
                // the same frame even when the first one matches.
                if (GameCanvas.consumeKey(4096) | GameCanvas.consumeKey(16)) {
                    switch (groupIndex) {
                        case 0:
                            // The two flags are always set as a pair, so at most one group is
                            // active after this step.
                            GameState.skillGroupOneActive = true;
                            GameState.skillGroupTwoActive = false;
                            break;
                        case 1:
                            GameState.skillGroupTwoActive = true;
                            GameState.skillGroupOneActive = false;
                            break;
                        default:
                            break;
                    }
                    Dialog.getInstance().setText(5, "设置成功！".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The shop opened from the system screen, stepped by subModeTwo. Step 0 waits to enter the
     * grid, 1 moves in the grid, 2 shows the buy/close popup (group 1), 3 chooses the quantity and
     * pays, and 5 runs the ItemShop overlay after a coin shortage. Items come from
     * GameSession.menuTable[0] as {type, id} rows. Back from step 0 clears subMode, which returns
     * the system screen to its list.
     */
    private void updateBagMenu() {
        switch (this.subModeTwo) {
            case 0:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                    return;
                } else if (GameCanvas.consumeKey(4116) && this.listCount > 0) {
                    this.selectedCol = 0;
                    this.subModeTwo = 1;
                    return;
                }
                break;
            case 1:
                if (GameCanvas.consumeKey(8192)) {
                    this.subModeTwo = 0;
                    return;
                } else if (GameCanvas.consumeKey(4)) {
                    // The list has listCount / 6 rows, rounded up. The view scrolls only when the
                    // cursor is on the third visible row and more rows lie below: listCount 20
                    // gives 4 rows, so scrollOffset can reach 1.
                    this.scrollOffset = (this.selectedRow == 2 && this.scrollOffset < ((this.listCount % 6 == 0) ? (this.listCount / 6) : (this.listCount / 6 + 1)) - 3) ? this.scrollOffset + 1 : this.scrollOffset;
                    // The row moves to at most 2 and never past the last row: with listCount 5, a
                    // single row, it stays at 0.
                    this.selectedRow = (++this.selectedRow > 2) ? 2 : ((this.selectedRow < ((this.listCount % 6 == 0) ? (this.listCount / 6) : (this.listCount / 6 + 1))) ? this.selectedRow : (this.selectedRow - 1));
                    // If the new cell lies past the last item, the column snaps to that row's last
                    // item. With listCount 20, scrollOffset 1, row 2 and column 5 the cell would
                    // be 23, so the column becomes 20 − 18 − 1 = 1.
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                } else if (GameCanvas.consumeKey(8)) {
                    // Moving up from the very first row leaves the grid. The row update below
                    // still runs and keeps the row at 0.
                    if (this.scrollOffset == 0 && this.selectedRow == 0) {
                        this.subModeTwo = 0;
                    }
                    this.scrollOffset = (this.selectedRow == 0 && this.scrollOffset > 0) ? this.scrollOffset - 1 : this.scrollOffset;
                    this.selectedRow = --this.selectedRow < 0 ? 0 : this.selectedRow;
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                } else if (GameCanvas.consumeKey(1)) {
                    // Columns wrap from 5 to 0 and from 0 to 5, then get the same end-of-list
                    // clamp.
                    this.selectedCol = ++this.selectedCol > 5 ? 0 : this.selectedCol;
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                } else if (GameCanvas.consumeKey(2)) {
                    this.selectedCol = --this.selectedCol < 0 ? 5 : this.selectedCol;
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                } else if (GameCanvas.consumeKey(4112)) {
                    // subIndex 1 selects the buy/close option group.
                    this.subIndex = 1;
                    this.subModeTwo = 2;
                    return;
                }
                break;
            case 2:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        this.optionIndex = 0;
                        this.subModeTwo = 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.optionIndex = 0;
                    this.subModeTwo = 1;
                    return;
                } else if (GameCanvas.consumeKey(4)) {
                    // optionIndex wraps within the length of the current option group.
                    this.optionIndex = ++this.optionIndex >= GameMenu.menuOptions[this.subIndex].length ? 0 : this.optionIndex;
                    return;
                } else if (GameCanvas.consumeKey(8)) {
                    this.optionIndex = --this.optionIndex < 0 ? (GameMenu.menuOptions[this.subIndex].length - 1) : this.optionIndex;
                    return;
                } else if (GameCanvas.consumeKey(4112)) {
                    switch (GameMenu.menuOptions[this.subIndex][this.optionIndex]) {
                        case 7:
                            this.quantity = 1;
                            // The unit price is field 2 of the item's attributes × 15 / 10,
                            // rounded down; a base price of 33 becomes 49.
                            this.totalPrice = GameData.attributes[GameSession.menuTable[0][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][0]][GameSession.menuTable[0][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][1]][2] * 15 / 10;
                            this.subModeTwo = 3;
                            return;
                        case 11:
                            this.optionIndex = 0;
                            this.subModeTwo = 1;
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 3:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        // Outcome 1 (too few coins) opens the ItemShop overlay with
                        // ItemShop.codesB and ends at step 5. Outcome 2 returns to the grid with
                        // the first option highlighted.
                        switch (this.purchaseResult) {
                            case 1:
                                this.subModeTwo = 2;
                                ItemShop.getInstance().enter(ItemShop.codesB, 2);
                                GameScene.showMessage = true;
                                this.purchaseResult = 0;
                                this.subModeTwo = 5;
                                return;
                            case 2:
                                this.optionIndex = 0;
                                this.subModeTwo = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // The quantity wraps between 1 and 100. The total multiplies before it
                    // divides, so it can differ from quantity × unit price: 2 items at base 33
                    // cost 2·33·15/10 = 99, not 2·49 = 98.
                    this.quantity = --this.quantity < 1 ? 100 : this.quantity;
                    this.totalPrice = this.quantity * GameData.attributes[GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][0]][GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][1]][2] * 15 / 10;
                    return;
                } else if (GameCanvas.consumeKey(1)) {
                    this.quantity = ++this.quantity > 100 ? 1 : this.quantity;
                    this.totalPrice = this.quantity * GameData.attributes[GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][0]][GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][1]][2] * 15 / 10;
                    return;
                } else if (GameCanvas.consumeKey(4112)) {
                    // The message is shown first. The recorded outcome is acted on only when the
                    // player closes it, in the dismiss branch above.
                    if (GameState.coins < this.totalPrice) {
                        Dialog.getInstance().setText(5, "金钱不足！".toCharArray());
                        this.purchaseResult = 1;
                        return;
                    }
                    Dialog.getInstance().setText(5, "购买成功！".toCharArray());
                    GameState.getInstance();
                    // The GameState.getInstance() call only makes sure GameState exists, because
                    // addCoins is static. Coins are taken before the item is added, and addItem
                    // receives an entry built by GameData.createEntry from the row's type and id
                    // and the chosen quantity.
                    GameState.addCoins(-this.totalPrice);
                    GameState.getInstance().addItem(GameData.createEntry(GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][0], GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][1], this.quantity));
                    this.purchaseResult = 2;
                    return;
                } else if (GameCanvas.consumeKey(8192)) {
                    this.subModeTwo = 2;
                    return;
                }
                break;
            case 5:
                // Polls the ItemShop overlay each frame. When it reports false, the message flag
                // is cleared, a redraw is requested, and the popup step returns.
                if (!ItemShop.getInstance().update()) {
                    GameScene.showMessage = false;
                    GameScene.requestRedraw();
                    this.subModeTwo = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Screen 8. It uses the same grid, popup and purchase flow as updateBagMenu on
     * GameSession.menuTable[0], but it is stepped by subMode, and from step 0 it can move through
     * the ring to screens 7 and 9.
     */
    private void updateShopMenu() {
        switch (this.subMode) {
            case 0:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                    }
                    return;
                }
                // Back from step 0 leaves the menu by switching GameScene to state 1.
                if (GameCanvas.consumeKey(8192)) {
                    GameScene.getInstance().setState(1);
                    return;
                } else if (GameCanvas.consumeKey(2)) {
                    this.selectedScreen = 7;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                } else if (GameCanvas.consumeKey(1)) {
                    this.selectedScreen = 9;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                } else if (GameCanvas.consumeKey(4116) && this.listCount > 0) {
                    this.selectedCol = 0;
                    this.subMode = 1;
                    return;
                }
                break;
            case 1:
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                    return;
                } else if (GameCanvas.consumeKey(4)) {
                    // Three visible rows of six; scrolling starts only from row 2 and stops when
                    // the last row is visible.
                    this.scrollOffset = (this.selectedRow == 2 && this.scrollOffset < ((this.listCount % 6 == 0) ? (this.listCount / 6) : (this.listCount / 6 + 1)) - 3) ? this.scrollOffset + 1 : this.scrollOffset;
                    this.selectedRow = (++this.selectedRow > 2) ? 2 : ((this.selectedRow < ((this.listCount % 6 == 0) ? (this.listCount / 6) : (this.listCount / 6 + 1))) ? this.selectedRow : (this.selectedRow - 1));
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                } else if (GameCanvas.consumeKey(8)) {
                    if (this.scrollOffset == 0 && this.selectedRow == 0) {
                        this.subMode = 0;
                    }
                    this.scrollOffset = (this.selectedRow == 0 && this.scrollOffset > 0) ? this.scrollOffset - 1 : this.scrollOffset;
                    this.selectedRow = --this.selectedRow < 0 ? 0 : this.selectedRow;
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                } else if (GameCanvas.consumeKey(1)) {
                    this.selectedCol = ++this.selectedCol > 5 ? 0 : this.selectedCol;
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                } else if (GameCanvas.consumeKey(2)) {
                    this.selectedCol = --this.selectedCol < 0 ? 5 : this.selectedCol;
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                } else if (GameCanvas.consumeKey(4112)) {
                    // subIndex 1 gives the buy/close popup.
                    this.subIndex = 1;
                    this.subMode = 2;
                    return;
                }
                break;
            case 2:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        this.optionIndex = 0;
                        this.subMode = 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.optionIndex = 0;
                    this.subMode = 1;
                    return;
                } else if (GameCanvas.consumeKey(4)) {
                    this.optionIndex = ++this.optionIndex >= GameMenu.menuOptions[this.subIndex].length ? 0 : this.optionIndex;
                    return;
                } else if (GameCanvas.consumeKey(8)) {
                    this.optionIndex = --this.optionIndex < 0 ? (GameMenu.menuOptions[this.subIndex].length - 1) : this.optionIndex;
                    return;
                } else if (GameCanvas.consumeKey(4112)) {
                    switch (GameMenu.menuOptions[this.subIndex][this.optionIndex]) {
                        case 7:
                            this.quantity = 1;
                            // The quantity step starts at 1 with the single-unit price.
                            this.totalPrice = GameData.attributes[GameSession.menuTable[0][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][0]][GameSession.menuTable[0][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][1]][2] * 15 / 10;
                            this.subMode = 3;
                            return;
                        case 11:
                            this.optionIndex = 0;
                            this.subMode = 1;
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 3:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        switch (this.purchaseResult) {
                            case 1:
                                this.subMode = 2;
                                // Outcome 1 ends at step 5 with the ItemShop overlay running;
                                // purchaseResult is cleared so a later close does not reopen it.
                                ItemShop.getInstance().enter(ItemShop.codesB, 2);
                                GameScene.showMessage = true;
                                this.purchaseResult = 0;
                                this.subMode = 5;
                                return;
                            case 2:
                                this.optionIndex = 0;
                                this.subMode = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Same wrapping and rounding as the system shop: the total is quantity × base
                    // × 15 / 10.
                    this.quantity = --this.quantity < 1 ? 100 : this.quantity;
                    this.totalPrice = this.quantity * GameData.attributes[GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][0]][GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][1]][2] * 15 / 10;
                    return;
                } else if (GameCanvas.consumeKey(1)) {
                    this.quantity = ++this.quantity > 100 ? 1 : this.quantity;
                    this.totalPrice = this.quantity * GameData.attributes[GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][0]][GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][1]][2] * 15 / 10;
                    return;
                } else if (GameCanvas.consumeKey(4112)) {
                    // Too few coins changes nothing but the message and records outcome 1 for the
                    // dismiss step.
                    if (GameState.coins < this.totalPrice) {
                        Dialog.getInstance().setText(5, "金钱不足！".toCharArray());
                        this.purchaseResult = 1;
                        return;
                    }
                    Dialog.getInstance().setText(5, "购买成功！".toCharArray());
                    GameState.getInstance();
                    GameState.addCoins(-this.totalPrice);
                    GameState.getInstance().addItem(GameData.createEntry(GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][0], GameSession.menuTable[0][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][1], this.quantity));
                    this.purchaseResult = 2;
                    return;
                } else if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 2;
                    return;
                }
                break;
            case 5:
                // When the overlay finishes, the popup step returns.
                if (!ItemShop.getInstance().update()) {
                    GameScene.showMessage = false;
                    GameScene.requestRedraw();
                    this.subMode = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Screen 9, the coin-based weapon upgrade. Step 0 shows the current level and steps the ring
     * to 8 or 10. Step 1 asks for confirmation and pays. Step 5 runs the ItemShop overlay after a
     * shortage and then continues into step 1's handling. Step 2 only waits for back.
     */
    private void updateUpgradeShop() {
        switch (this.subMode) {
            case 0:
                needRedraw = true;
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    this.selectedScreen = 8;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.selectedScreen = 10;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    // Keys 4 and 8 only set subIndex to 0 or 1; drawUpgrade draws its highlight
                    // box only when subIndex is 0.
                    this.subIndex = 0;
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    this.subIndex = 1;
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    GameScene.getInstance().setState(1);
                    return;
                }
                // | is used so both key masks are consumed in the same frame.
                if (GameCanvas.consumeKey(4096) | GameCanvas.consumeKey(16)) {
                    // At weapon level 7 step 1 is never entered, which keeps drawUpgrade's
                    // seven-entry tables (indices 0–6) in range.
                    if (GameState.itemSlots[0][3] > 6) {
                        Dialog.getInstance().setText(5, "武器已达最高级别".toCharArray());
                        return;
                    }
                    this.subIndex = 0;
                    this.subMode = 1;
                    return;
                }
                break;
            case 5:
                if (!ItemShop.getInstance().update()) {
                    GameScene.showMessage = false;
                    GameScene.requestRedraw();
                    this.subMode = 1;
                }
                // falls through to the confirmation handling
            case 1:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        if (this.purchaseResult == 1) {
                            ItemShop.getInstance().enter(ItemShop.codesB, 2);
                            GameScene.showMessage = true;
                            this.purchaseResult = 0;
                            this.subMode = 5;
                            return;
                        }
                    }
                } else {
                    if (GameCanvas.consumeKey(8192)) {
                        this.subIndex = 0;
                        this.subMode = 0;
                        return;
                    }
                    if (GameCanvas.consumeKey(4112)) {
                        // Each weapon level needs a minimum player level before it can go up: from
                        // 0 it needs 10, from 1 needs 25, from 2 needs 35, then 45, 55, 65 and 75
                        // for levels 3–6. The clauses use ≤, so a higher player level also passes;
                        // weapon level 1 at player level 25, for example, passes the second
                        // clause.
                        if (GameState.itemSlots[0][3] == 0 && GameState.level >= 10 || GameState.itemSlots[0][3] <= 1 && GameState.level >= 25
                                || GameState.itemSlots[0][3] <= 2 && GameState.level >= 35 || GameState.itemSlots[0][3] <= 3 && GameState.level >= 45
                                || GameState.itemSlots[0][3] <= 4 && GameState.level >= 55 || GameState.itemSlots[0][3] <= 5 && GameState.level >= 65
                                || GameState.itemSlots[0][3] <= 6 && GameState.level >= 75) {
                            // The cost for weapon level L is (1 + L²) × 1000 + 6000: 7000 at level
                            // 0, 16000 at level 3, 43000 at level 6. drawUpgrade's confirmation
                            // shows the same formula.
                            if (GameState.coins >= (1 + GameState.itemSlots[0][3] * GameState.itemSlots[0][3]) * 1000 + 6000) {
                                // Coins are subtracted from GameState.coins directly, not through
                                // addCoins.
                                GameState.coins -= (1 + GameState.itemSlots[0][3] * GameState.itemSlots[0][3]) * 1000 + 6000;
                                GameState.itemSlots[0][3]++;
                                Dialog.getInstance().setText(5, "强化成功".toCharArray());
                                GameState.player.refreshStats();
                                // A successful upgrade also adds maxEnergy to the energy.
                                GameState.addEnergy(GameState.maxEnergy);
                                this.subMode = 0;
                                return;
                            }
                            Dialog.getInstance().setText(5, "金钱不足".toCharArray());
                            // Outcome 1 makes the dismiss branch above open the ItemShop overlay
                            // and move to step 5.
                            this.purchaseResult = 1;
                            return;
                        }
                        Dialog.getInstance().setText(5, "等级不够,无法使用更高级武器.".toCharArray());
                        return;
                    }
                }
                break;
            case 2:
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Screen 6, the note list. It uses the same four-row list scrolling as screens 4 and 5, and
     * its ring neighbours are screens 5 and 7.
     */
    private void updateSelectMenu() {
        if (GameCanvas.consumeKey(8192)) {
            GameScene.getInstance().setState(1);
            return;
        } else if (GameCanvas.consumeKey(4)) {
            this.scrollOffset = (this.cursor == 3 && this.scrollOffset < this.listCount - 4) ? this.scrollOffset + 1 : this.scrollOffset;
            this.cursor = (this.cursor < this.listCount - 1 && ++this.cursor > 3) ? 3 : this.cursor;
            return;
        } else if (GameCanvas.consumeKey(8)) {
            this.scrollOffset = (this.cursor == 0 && this.scrollOffset > 0) ? this.scrollOffset - 1 : this.scrollOffset;
            this.cursor = (--this.cursor < 0) ? 0 : this.cursor;
            return;
        } else if (GameCanvas.consumeKey(2)) {
            this.selectedScreen = 5;
            GameScene.requestRedraw();
            this.setScreen(this.selectedScreen);
            return;
        } else if (GameCanvas.consumeKey(1)) {
            this.selectedScreen = 7;
            GameScene.requestRedraw();
            this.setScreen(this.selectedScreen);
        }
    }

    /**
     * Screen 4, the quest list. It uses the same list scrolling, and its ring neighbours are
     * screens 3 and 5.
     */
    private void updateQuestList() {
        if (GameCanvas.consumeKey(8192)) {
            GameScene.getInstance().setState(1);
            return;
        } else if (GameCanvas.consumeKey(4)) {
            this.scrollOffset = (this.cursor == 3 && this.scrollOffset < this.listCount - 4) ? this.scrollOffset + 1 : this.scrollOffset;
            this.cursor = (this.cursor < this.listCount - 1 && ++this.cursor > 3) ? 3 : this.cursor;
            return;
        } else if (GameCanvas.consumeKey(8)) {
            this.scrollOffset = (this.cursor == 0 && this.scrollOffset > 0) ? this.scrollOffset - 1 : this.scrollOffset;
            this.cursor = (--this.cursor < 0) ? 0 : this.cursor;
            return;
        } else if (GameCanvas.consumeKey(2)) {
            this.selectedScreen = 3;
            GameScene.requestRedraw();
            this.setScreen(this.selectedScreen);
            return;
        } else if (GameCanvas.consumeKey(1)) {
            this.selectedScreen = 5;
            GameScene.requestRedraw();
            this.setScreen(this.selectedScreen);
        }
    }

    /**
     * Builds listItems from GameSession.noteStates. Mode 0 covers indices 1–89; other modes start
     * at 200 and run to the end of noteNames. An entry is listed when its state is 1–98 or −1.
     * States 1–98 come first, then the −1 states, each group from the highest index down. In mode
     * 0, states {5: 3, 7: −1, 9: 10} give {9, 5, 7}.
     */
    public final void buildNoteList(int mode) {
        this.listCount = 0;
        resetSelection();
        // The first pass only counts, so the array can be sized exactly. Both fill passes must use
        // the same conditions, or count would run past the array's end.
        for (int i = mode == 0 ? 1 : 200; i < (mode == 0 ? 90 : GameSession.noteNames.length); i++) {
            if (GameSession.noteStates[i] > 0 && GameSession.noteStates[i] < 99 || GameSession.noteStates[i] == -1) {
                this.listCount++;
            }
        }
        this.listItems = new short[this.listCount];
        int count = 0;
        // For mode 0, i > mode × 199 stops the loop at 1; for mode 1 it stops at 200. Both match
        // the counting range.
        for (int i = mode == 0 ? 89 : GameSession.noteNames.length - 1; i > mode * 199; i--) {
            if (GameSession.noteStates[i] > 0 && GameSession.noteStates[i] < 99) {
                this.listItems[count] = (short) i;
                count++;
            }
        }
        for (int i = mode == 0 ? 89 : GameSession.noteNames.length - 1; i > mode * 199; i--) {
            if (GameSession.noteStates[i] == -1) {
                this.listItems[count] = (short) i;
                count++;
            }
        }
    }

    /**
     * Clears every selection and scroll field except subMode and listCount.
     */
    private void resetSelection() {
        this.cursor = 0;
        this.selectedRow = 0;
        this.selectedCol = 0;
        this.subIndex = 0;
        this.optionIndex = 0;
        this.scrollOffset = 0;
    }

    /**
     * Same listing rules and order as buildNoteList, reading GameSession.monsterStates and
     * monsterNames.
     */
    public final void buildMonsterList(int mode) {
        this.listCount = 0;
        resetSelection();
        for (int i = mode == 0 ? 1 : 200; i < (mode == 0 ? 90 : GameSession.monsterNames.length); i++) {
            if (GameSession.monsterStates[i] > 0 && GameSession.monsterStates[i] < 99 || GameSession.monsterStates[i] == -1) {
                this.listCount++;
            }
        }
        this.listItems = new short[this.listCount];
        int count = 0;
        for (int i = mode == 0 ? 89 : GameSession.monsterNames.length - 1; i > mode * 199; i--) {
            if (GameSession.monsterStates[i] > 0 && GameSession.monsterStates[i] < 99) {
                this.listItems[count] = (short) i;
                count++;
            }
        }
        for (int i = mode == 0 ? 89 : GameSession.monsterNames.length - 1; i > mode * 199; i--) {
            if (GameSession.monsterStates[i] == -1) {
                this.listItems[count] = (short) i;
                count++;
            }
        }
    }

    /**
     * Same listing rules, driven by GameSession.variables and questNames. This builder does not
     * reset the selection itself: setScreen has cleared it before the call, and prepareScreen
     * leaves it as it was.
     */
    public final void buildQuestList(int mode) {
        this.listCount = 0;
        for (int i = mode == 0 ? 1 : 200; i < (mode == 0 ? 90 : GameSession.questNames.length); i++) {
            if (GameSession.variables[i] > 0 && GameSession.variables[i] < 99 || GameSession.variables[i] == -1) {
                this.listCount++;
            }
        }
        this.listItems = new short[this.listCount];
        int count = 0;
        for (int i = mode == 0 ? 89 : GameSession.questNames.length - 1; i > mode * 199; i--) {
            if (GameSession.variables[i] > 0 && GameSession.variables[i] < 99) {
                this.listItems[count] = (short) i;
                count++;
            }
        }
        for (int i = mode == 0 ? 89 : GameSession.questNames.length - 1; i > mode * 199; i--) {
            if (GameSession.variables[i] == -1) {
                this.listItems[count] = (short) i;
                count++;
            }
        }
    }

    /**
     * Full reset for the system-screen shop. It clears every selection field and the blink
     * counter, and sets listCount to the length of menuTable[0] so the grid covers all its
     * entries.
     */
    private void resetShopState() {
        this.arrowTick = 0;
        this.subMode = 0;
        this.cursor = 0;
        this.subIndex = 0;
        this.optionIndex = 0;
        this.scrollOffset = 0;
        this.listCount = GameSession.menuTable[0].length;
        this.selectedRow = 0;
        this.selectedCol = 0;
        this.previewX = 0;
        this.previewY = 0;
    }

    /**
     * Resets only the grid view and sets listCount to the length of menuTable[0]; openShop then
     * overrides listCount with its own stage.
     */
    private void resetShopList() {
        this.listCount = GameSession.menuTable[0].length;
        this.scrollOffset = 0;
        this.selectedRow = 0;
        this.selectedCol = 0;
        this.previewX = 0;
        this.previewY = 0;
    }

    /**
     * Screen 2, the grid of GameState.inventory[1] slots, each {type, id, count}. Step 0 waits to
     * enter the grid and steps the ring to 0 or 3. Step 1 moves in the grid. Step 2 shows the
     * use/sell/close popup (group 4). Step 4 chooses how many to sell. Step 5 runs the ItemShop
     * overlay.
     */
    private void updateInventory() {
        switch (this.subMode) {
            case 0:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    GameScene.getInstance().setState(1);
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    this.selectedScreen = 0;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.selectedScreen = 3;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                }
                if (GameCanvas.consumeKey(4116) && this.listCount > 0) {
                    this.selectedCol = 0;
                    this.subMode = 1;
                    return;
                }
                break;
            case 1:
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    this.scrollOffset = (this.selectedRow == 2 && this.scrollOffset < ((this.listCount % 6 == 0) ? (this.listCount / 6) : (this.listCount / 6 + 1)) - 3) ? this.scrollOffset + 1 : this.scrollOffset;
                    this.selectedRow = (++this.selectedRow > 2) ? 2 : ((this.selectedRow < ((this.listCount % 6 == 0) ? (this.listCount / 6) : (this.listCount / 6 + 1))) ? this.selectedRow : (this.selectedRow - 1));
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    if (this.scrollOffset == 0 && this.selectedRow == 0) {
                        this.subMode = 0;
                    }
                    this.scrollOffset = (this.selectedRow == 0 && this.scrollOffset > 0) ? this.scrollOffset - 1 : this.scrollOffset;
                    this.selectedRow = --this.selectedRow < 0 ? 0 : this.selectedRow;
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.selectedCol = ++this.selectedCol > 5 ? 0 : this.selectedCol;
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    this.selectedCol = --this.selectedCol < 0 ? 5 : this.selectedCol;
                    if ((this.scrollOffset + this.selectedRow) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.scrollOffset + this.selectedRow) * 6 - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    this.subIndex = 4;
                    this.subMode = 2;
                    return;
                }
                break;
            case 2:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        this.optionIndex = 0;
                        this.subMode = 0;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.optionIndex = 0;
                    this.subMode = 1;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    this.optionIndex = ++this.optionIndex >= menuOptions[this.subIndex].length ? 0 : this.optionIndex;
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    this.optionIndex = --this.optionIndex < 0 ? menuOptions[this.subIndex].length - 1 : this.optionIndex;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (menuOptions[this.subIndex][this.optionIndex]) {
                        case 2:
                            // listItems becomes the slot's own array, not a copy. The sale starts
                            // with the whole stack and a total of unit price × count.
                            this.listItems = GameState.inventory[1][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol];
                            this.quantity = this.listItems[2];
                            this.totalPrice = GameData.attributes[this.listItems[0]][this.listItems[1]][2] * this.quantity;
                            this.subMode = 4;
                            return;
                        case 11:
                            this.optionIndex = 0;
                            this.subMode = 1;
                            return;
                        case 16:
                            this.listItems = GameState.inventory[1][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol];
                            // Use is refused before applyEffects runs in three cases, all keyed on
                            // the item kind in attributes field 6: kind 8 when HP is already at
                            // its maximum stat, kind 0 when energy is full, and kind 20 while
                            // player.effects[13][0] is above zero.
                            if (GameData.attributes[this.listItems[0]][this.listItems[1]][6] == 8 && GameState.player.hp >= GameState.player.getStat((byte) 3)) {
                                Dialog.getInstance().setText(5, "生命值已满！".toCharArray());
                                return;
                            }
                            if (GameData.attributes[this.listItems[0]][this.listItems[1]][6] == 0 && GameState.energy >= GameState.maxEnergy) {
                                Dialog.getInstance().setText(5, "电量已满！".toCharArray());
                                return;
                            }
                            if (GameData.attributes[this.listItems[0]][this.listItems[1]][6] == 20 && GameState.player.effects[13][0] > 0) {
                                Dialog.getInstance().setText(5, "冷却中！".toCharArray());
                                return;
                            }
                            // When applyEffects returns false, a player level of 100 or more picks
                            // the level message; any lower level gets the generic refusal.
                            if (!GameState.getInstance().applyEffects(this.listItems[0], this.listItems[1])) {
                                if (GameState.level >= 100) {
                                    Dialog.getInstance().setText(5, "等级已满！".toCharArray());
                                    return;
                                }
                                Dialog.getInstance().setText(5, "此时不能使用！".toCharArray());
                                return;
                            }
                            // Using an item can empty its slot, so listCount is recomputed as the
                            // last non-empty slot plus one.
                            this.listCount = 0;
                            for (int i = GameState.inventory[1].length - 1; i >= 0; i--) {
                                if (GameState.inventory[1][i][2] != 0) {
                                    this.listCount = i + 1;
                                    break;
                                }
                            }
                            if (this.listCount <= 0) {
                                this.optionIndex = 0;
                                this.subMode = 0;
                            } else if ((this.selectedRow + this.scrollOffset) * 6 + this.selectedCol >= this.listCount) {
                                this.selectedCol--;
                                if (this.selectedCol < 0) {
                                    if (this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                    } else {
                                        this.selectedRow--;
                                    }
                                    this.selectedCol = 5;
                                }
                            }
                            Dialog.getInstance().setText(5, "物品使用成功！".toCharArray());
                            if (this.cursor == 1) {
                                recountList();
                            }
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 4:
                // Once the sale message is closed, listCount is recounted: an empty inventory
                // returns to step 0, and otherwise the grid step resumes.
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        this.listCount = 0;
                        for (int i = GameState.inventory[1].length - 1; i >= 0; i--) {
                            if (GameState.inventory[1][i][2] != 0) {
                                this.listCount = i + 1;
                                break;
                            }
                        }
                        if (this.listCount <= 0) {
                            this.optionIndex = 0;
                            this.subMode = 0;
                            return;
                        }
                        this.optionIndex = 0;
                        this.subMode = 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // The sale quantity wraps between 1 and the stack size in listItems[2]; the
                    // total is unit price × quantity with no markup.
                    this.quantity = --this.quantity < 1 ? this.listItems[2] : this.quantity;
                    this.totalPrice = GameData.attributes[this.listItems[0]][this.listItems[1]][2] * this.quantity;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.quantity = ++this.quantity > this.listItems[2] ? 1 : this.quantity;
                    this.totalPrice = GameData.attributes[this.listItems[0]][this.listItems[1]][2] * this.quantity;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    GameState.getInstance();
                    // Coins are added before consumeItem removes the items, and listCount is then
                    // recounted because the slot may now be empty.
                    GameState.addCoins(this.totalPrice);
                    GameState.getInstance().consumeItem(this.listItems[0], this.listItems[1], this.quantity);
                    this.listCount = 0;
                    for (int i = GameState.inventory[1].length - 1; i >= 0; i--) {
                        if (GameState.inventory[1][i][2] != 0) {
                            this.listCount = i + 1;
                            break;
                        }
                    }
                    if (this.listCount <= 0) {
                        this.optionIndex = 0;
                        this.subMode = 0;
                    } else if ((this.selectedRow + this.scrollOffset) * 6 + this.selectedCol >= this.listCount) {
                        this.selectedCol--;
                        if (this.selectedCol < 0) {
                            if (this.scrollOffset > 0) {
                                this.scrollOffset--;
                            } else {
                                this.selectedRow--;
                            }
                            this.selectedCol = 5;
                        }
                    }
                    if (this.cursor == 1) {
                        recountList();
                    }
                    Dialog.getInstance().setText(5, "出售成功！".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 2;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    this.optionIndex = 0;
                    this.subMode = 1;
                    return;
                }
                break;
            case 5:
                if (!ItemShop.getInstance().update()) {
                    GameScene.showMessage = false;
                    GameScene.requestRedraw();
                    this.subMode = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Screen 10. Step 0 moves through five entries (cursor 0–4, wrapping) and opens the chosen one
     * as steps 1–5: 1 the shop (updateBagMenu), 2 save, 3 music volume, 4 help, and 5 return to
     * the title. Step 6 runs the ItemShop overlay. Keys 2 and 1 step the ring to screens 9 and 0.
     */
    private void updateSystem() {
        switch (this.subMode) {
            case 0:
                if (GameCanvas.consumeKey(8192)) {
                    GameScene.getInstance().setState(1);
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    this.selectedScreen = 9;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.selectedScreen = 0;
                    GameScene.requestRedraw();
                    this.setScreen(this.selectedScreen);
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    this.cursor = ++this.cursor > 4 ? 0 : this.cursor;
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    this.cursor = --this.cursor < 0 ? 4 : this.cursor;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (this.cursor) {
                        case 0:
                            // resetShopState also sets subMode to 0, so subMode is set to 1 only
                            // after it.
                            resetShopState();
                            this.subMode = 1;
                            return;
                        case 1:
                            this.subMode = 2;
                            return;
                        case 2:
                            this.subMode = 3;
                            return;
                        case 3:
                            this.subMode = 4;
                            return;
                        case 4:
                            this.subMode = 5;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 1:
                updateBagMenu();
                return;
            case 2:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        this.selectedRow = 0;
                        this.subMode = 0;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    this.selectedRow = 0;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    this.selectedRow = 1;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (this.selectedRow) {
                        case 0:
                            // Saving needs GameScene.barActivated false and a mapId that is
                            // negative, exactly 3, or above 5, but not 7, 11, 29 or 30. Any other
                            // map shows the cannot-save message.
                            if (!GameScene.getInstance().barActivated && (GameSession.mapId < 0 || GameSession.mapId > 5 || GameSession.mapId == 3) && GameSession.mapId != 7 && GameSession.mapId != 11
                                    && GameSession.mapId != 29 && GameSession.mapId != 30) {
                                // saveSlot 0 picks the first record name and any other value the
                                // second; the boolean from save() picks the success or failure
                                // message.
                                if (GameSession.getInstance().save(GameSession.saveSlot == 0 ? "2012_1" : "2012_2")) {
                                    Dialog.getInstance().setText(5, "存档成功!".toCharArray());
                                    return;
                                }
                                Dialog.getInstance().setText(5, "存档失败!".toCharArray());
                                return;
                            }
                            Dialog.getInstance().setText(5, "当前场景不能存档".toCharArray());
                            return;
                        case 1:
                            this.selectedRow = 0;
                            this.subMode = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.selectedRow = 0;
                    this.subMode = 0;
                    return;
                }
                break;
            case 3:
                // The volume keys are read every frame before back is checked.
                adjustVolume();
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                    return;
                }
                break;
            case 4:
                if (GameCanvas.consumeKey(8)) {
                    this.selectedRow = --this.selectedRow < 0 ? 0 : this.selectedRow;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    this.selectedRow = ++this.selectedRow >= helpLines.length - 5 ? helpLines.length - 5 : this.selectedRow;
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.selectedRow = 0;
                    this.subMode = 0;
                    return;
                }
                break;
            case 5:
                if (GameCanvas.consumeKey(8)) {
                    this.selectedRow = 0;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    this.selectedRow = 1;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (this.selectedRow) {
                        case 0:
                            // Order: the player's effects are cleared, the title scene is queued,
                            // and then GameState is reset.
                            GameState.player.clearEffects();
                            GameCanvas.getInstance().queueScene(TitleScreen.getInstance());
                            GameState.getInstance().resetState();
                            return;
                        case 1:
                            this.selectedRow = 0;
                            this.subMode = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.selectedRow = 0;
                    this.subMode = 0;
                }
                break;
            case 6:
                needRedraw = true;
                if (!ItemShop.getInstance().update()) {
                    GameScene.showMessage = false;
                    GameScene.requestRedraw();
                    this.subMode = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the five-entry system list with sprite 40 on the selected row, then paints the current
     * step's overlay on top of it.
     */
    private void drawSystem(Graphics graphics) {
        uiImages.drawSprite(graphics, 2, 50, 210);
        uiImages.drawSprite(graphics, 3, 51, 92);
        drawFrame(graphics, 9);
        for (int i = 0; i < 5; i++) {
            uiImages.drawSprite(graphics, 39, 85, 120 + i * 25);
        }
        uiImages.drawSprite(graphics, 40, 85, 120 + this.cursor * 25);
        for (int i = 0; i < 5; i++) {
            // Entry text starts at y 111 and row sprites at y 120, both 25 px apart; the selected
            // entry uses style 2 and the others style 4.
            Painter.drawGlyphs(graphics, spriteIds[7][6 + i], this.cursor == i ? 2 : 4, 125, 111 + i * 25, 2);
        }
        switch (this.subMode) {
            case 1:
                drawBagShop(graphics);
                return;
            case 2:
                drawPairMenu(graphics, this.selectedRow);
                return;
            case 3:
                drawVolume(graphics);
                return;
            case 4:
                drawHelp(graphics, this.selectedRow);
                return;
            case 5:
                drawChoiceMenu(graphics, this.selectedRow);
                return;
            case 6:
                ItemShop.getInstance().render(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * The skill screen lists five ids: 0, 1, 2, 3 and then 5. The loop fills the first four, and
     * the last is set separately. The handlers only move the cursor over the first four.
     */
    private void buildSkillList() {
        this.listCount = 5;
        this.listItems = new short[this.listCount];
        for (short i = 0; i < this.listItems.length - 1; i++) {
            this.listItems[i] = i;
        }
        this.listItems[4] = 5;
        this.previewX = 0;
        this.previewY = 0;
    }

    /**
     * Screen 3. Step 0 picks one of four skills (cursor 0–3, wrapping) and opens step 4, which
     * confirms a level-up paid in coins. Step 2 assigns the skill to a shortcut slot. Steps 3 and
     * 5 run the ItemShop overlay. Keys 2 and 1 step the ring to screens 2 and 4.
     */
    private void updateSkillShop() {
        switch (this.tabIndex) {
            case 0:
                switch (this.subMode) {
                    case 0:
                        if (GameScene.pendingDialog) {
                            if (GameCanvas.consumeKey(12304)) {
                                GameScene.pendingDialog = false;
                                // Step 4 returns to step 0 before its message is closed, so a
                                // shortage outcome is read here and opens the overlay in step 5.
                                if (this.purchaseResult == 1) {
                                    ItemShop.getInstance().enter(ItemShop.codesB, 2);
                                    GameScene.showMessage = true;
                                    this.purchaseResult = 0;
                                    this.subMode = 5;
                                    return;
                                }
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(8192)) {
                            GameScene.getInstance().setState(1);
                            return;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            this.cursor = ++this.cursor > 3 ? 0 : this.cursor;
                            return;
                        }
                        if (GameCanvas.consumeKey(8)) {
                            this.cursor = --this.cursor < 0 ? 3 : this.cursor;
                            return;
                        }
                        if (GameCanvas.consumeKey(2)) {
                            this.selectedScreen = 2;
                            GameScene.requestRedraw();
                            this.setScreen(this.selectedScreen);
                            return;
                        }
                        if (GameCanvas.consumeKey(1)) {
                            this.selectedScreen = 4;
                            GameScene.requestRedraw();
                            this.setScreen(this.selectedScreen);
                            return;
                        }
                        if (GameCanvas.consumeKey(4112)) {
                            // Skills 0 and 2 are blocked while mapId is 0–5; the other skills, or
                            // any skill on other maps, pass.
                            if (this.cursor != 0 && this.cursor != 2 || GameSession.mapId < 0 || GameSession.mapId > 5) {
                                // Skill level 6 is the highest this screen sells. selectedRow is
                                // reset by setScreen and not moved here, so the level check always
                                // runs.
                                if (this.selectedRow == 0 && GameState.skillLevels[this.listItems[this.scrollOffset + this.cursor]] >= 6) {
                                    Dialog.getInstance().setText(5, "该技能已满级".toCharArray());
                                    this.subMode = 0;
                                    return;
                                }
                                this.subMode = 4;
                                this.subIndex = 0;
                                return;
                            }
                            Dialog.getInstance().setText(5, "该技能未开启".toCharArray());
                            return;
                        }
                        break;
                    case 2:
                        if (GameScene.pendingDialog) {
                            if (GameCanvas.consumeKey(12304)) {
                                GameScene.pendingDialog = false;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(8192)) {
                            this.subMode = 0;
                            return;
                        }
                        if (GameCanvas.consumeKey(1)) {
                            this.selectedCol = ++this.selectedCol > 3 ? 0 : this.selectedCol;
                            return;
                        }
                        if (GameCanvas.consumeKey(2)) {
                            this.selectedCol = --this.selectedCol < 0 ? 3 : this.selectedCol;
                            return;
                        }
                        if (GameCanvas.consumeKey(4112)) {
                            GameState.getInstance();
                            // Shortcut slot selectedCol (0–3) gets kind 8 and the selected skill
                            // id.
                            GameState.setShortcut(this.selectedCol, 8, this.listItems[this.scrollOffset + this.cursor]);
                            Dialog.getInstance().setText(5, "设置成功！".toCharArray());
                            return;
                        }
                        break;
                    case 3:
                        if (!ItemShop.getInstance().update()) {
                            GameScene.showMessage = false;
                            this.subMode = 0;
                        }
                        break;
                    case 4:
                        if (GameCanvas.consumeKey(4112)) {
                            switch (this.subIndex) {
                                case 0: {
                                    // The cost for skill level v is (1 + (v − 1)²) × 1000 plus
                                    // entry 7 of the skill's skillTable row. Level 1 costs 1000
                                    // plus that base, and level 3 costs 5000 plus the base.
                                    // drawSkills shows the same value.
                                    int cost = (1 + (GameState.skillLevels[this.listItems[this.cursor]] - 1) * (GameState.skillLevels[this.listItems[this.cursor]] - 1)) * 1000
                                            + GameSession.skillTable[this.listItems[this.cursor]][7];
                                    if (GameState.coins < cost) {
                                        Dialog.getInstance().setText(5, "金钱不足！".toCharArray());
                                        this.subMode = 0;
                                        // Outcome 1 is read by step 0's dismiss branch, which
                                        // opens the ItemShop overlay.
                                        this.purchaseResult = 1;
                                        break;
                                    }
                                    GameState.getInstance();
                                    GameState.addCoins(-cost);
                                    GameState.skillLevels[this.listItems[this.cursor]]++;
                                    GameState.player.refreshStats();
                                    Dialog.getInstance().setText(5, "技能升级成功".toCharArray());
                                    break;
                                }
                                case 1:
                                    this.subMode = 0;
                                    break;
                                default:
                                    break;
                            }
                            // Every confirm, paid or not, returns to step 0.
                            this.subMode = 0;
                            return;
                        }
                        if (GameCanvas.consumeKey(8192)) {
                            this.subMode = 0;
                            return;
                        }
                        if (GameCanvas.consumeKey(8)) {
                            this.subIndex = 0;
                            return;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            this.subIndex = 1;
                            return;
                        }
                        break;
                    case 5:
                        if (!ItemShop.getInstance().update()) {
                            GameScene.showMessage = false;
                            GameScene.requestRedraw();
                            this.subMode = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds a screen's list without changing screenMode or clearing the selection. For screen 2
     * this calls resetShopList, which takes the count from menuTable[0]; setScreen uses
     * resetListPosition instead.
     */
    public final void prepareScreen(int screen) {
        switch (screen) {
            case 2:
                resetShopList();
                break;
            case 3:
                buildSkillList();
                return;
            case 4:
                buildQuestList(0);
                return;
            case 5:
                buildMonsterList(0);
                return;
            case 6:
                buildNoteList(0);
                return;
            default:
                break;
        }
    }

    /**
     * Screen 0. Closing a message also requests a redraw through GameScene. Keys 2 and 1 step the
     * ring to screens 10 and 2, and back leaves the menu.
     */
    private void updateTitle() {
        if (GameScene.pendingDialog) {
            if (GameCanvas.consumeKey(12304)) {
                GameScene.pendingDialog = false;
                GameScene.requestRedraw();
                return;
            }
        } else {
            if (GameCanvas.consumeKey(2)) {
                this.selectedScreen = 10;
                GameScene.requestRedraw();
                this.setScreen(this.selectedScreen);
                return;
            }
            if (GameCanvas.consumeKey(1)) {
                this.selectedScreen = 2;
                GameScene.requestRedraw();
                this.setScreen(this.selectedScreen);
                return;
            }
            if (GameCanvas.consumeKey(8192)) {
                GameScene.getInstance().setState(1);
            }
        }
    }

    /**
     * Music level runs 0–8. Key 1 raises it and key 2 lowers it; each change calls Sound.playMusic
     * with the current musicId. Key 2 is read only in frames where key 1 was not pressed.
     */
    public static void adjustVolume() {
        if (GameCanvas.consumeKey(1)) {
            if (Sound.musicLevel < 8) {
                Sound.musicLevel++;
                Sound.playMusic(Sound.musicId);
                return;
            }
        } else if (GameCanvas.consumeKey(2) && Sound.musicLevel > 0) {
            Sound.musicLevel--;
            Sound.playMusic(Sound.musicId);
        }
    }

    /**
     * Returns to screen 0 with every selection field cleared. It rebuilds no list, requests no
     * redraw, and leaves scrollOffset and listCount unchanged.
     */
    private void resetCursor() {
        this.screenMode = 0;
        this.subMode = 0;
        this.selectedScreen = 0;
        this.cursor = 0;
        this.selectedRow = 0;
        this.selectedCol = 0;
        this.subIndex = 0;
        this.optionIndex = 0;
    }

    /**
     * Switches screens. The screen number is cast to byte, every selection field and the blink
     * counter are cleared, the target screen's list is rebuilt, and a redraw is requested.
     * Entering screen 0 also calls GameScene.requestRedraw.
     */
    public final void setScreen(int screen) {
        this.screenMode = (byte) screen;
        this.arrowTick = 0;
        this.subMode = 0;
        this.cursor = 0;
        this.selectedRow = 0;
        this.selectedCol = 0;
        this.subIndex = 0;
        this.optionIndex = 0;
        this.scrollOffset = 0;
        switch (screen) {
            case 0:
                GameScene.requestRedraw();
                break;
            case 2:
                resetListPosition();
                break;
            case 3:
                buildSkillList();
                break;
            case 4:
                buildQuestList(0);
                break;
            case 5:
                buildMonsterList(0);
                break;
            case 6:
                buildNoteList(0);
                break;
            case 8:
                resetShopList();
                break;
            default:
                break;
        }
        needRedraw = true;
    }

    /**
     * Paints only while needRedraw is set and clears it afterwards, so draws that change state
     * (blink counters, cursor animation) advance once per painted frame.
     */
    public final void render(Graphics graphics) {
        if (needRedraw) {
            switch (this.screenMode) {
                case 0:
                    drawStatus(graphics);
                    break;
                case 1:
                    drawStatus(graphics);
                    break;
                case 2:
                    drawInventory(graphics);
                    break;
                case 3:
                    drawSkills(graphics);
                    break;
                case 4:
                    drawQuestList(graphics);
                    break;
                case 5:
                    drawMonsterList(graphics);
                    break;
                case 6:
                    drawNoteList(graphics);
                    break;
                case 7:
                    drawSkillGroups(graphics);
                    break;
                case 8:
                    drawShop(graphics);
                    break;
                case 9:
                    drawUpgrade(graphics);
                    break;
                case 10:
                    drawSystem(graphics);
                    break;
                default:
                    break;
            }
            needRedraw = false;
        }
    }

    /**
     * Help box showing five lines of helpLines from firstLine, 25 px apart. Each line is centred
     * on x 120 through the HCENTER | TOP anchor (17).
     */
    public final void drawHelp(Graphics graphics, int firstLine) {
        suppressLeftKey();
        drawBox(graphics, 50, 75, 148, 168, true);
        uiImages.drawSprite(graphics, 1, 175, 240);
        graphics.setColor(3026497);
        graphics.fillRect(52, 85, 144, 140);
        Painter.drawFramedBox(graphics, 65, 95, 120, 125, false);
        drawScrollBar(graphics, 123, 167, 95);
        Painter.drawGlyphs(graphics, spriteIds[0][2], 1, 107, 82, 0);
        graphics.setColor(5206952);
        for (byte i = 0; i < 5; i++) {
            if (i + firstLine < helpLines.length) {
                graphics.drawString(helpLines[i + firstLine], 120, 98 + i * 25, 17);
            }
        }
    }

    /**
     * Same layout as drawHelp, reading TitleScreen.gameInfo with a different heading. It does not
     * set the left-key flag.
     */
    public final void drawAboutPage(Graphics graphics, int firstLine) {
        drawBox(graphics, 50, 75, 148, 168, true);
        uiImages.drawSprite(graphics, 1, 175, 240);
        graphics.setColor(3026497);
        graphics.fillRect(52, 85, 144, 140);
        Painter.drawFramedBox(graphics, 65, 95, 120, 125, false);
        drawScrollBar(graphics, 123, 167, 95);
        Painter.drawGlyphs(graphics, TitleScreen.frameTable[4], 1, 107, 82, 0);
        graphics.setColor(5206952);
        for (byte i = 0; i < 5; i++) {
            if (i + firstLine < TitleScreen.gameInfo.length) {
                graphics.drawString(TitleScreen.gameInfo[i + firstLine], 120, 98 + i * 25, 17);
            }
        }
    }

    /**
     * Draws the six-by-three inventory grid for the visible rows, the selected item's name, price
     * and description, the coin total, and then the overlay for subMode.
     */
    private void drawInventory(Graphics graphics) {
        uiImages.drawSprite(graphics, 2, 50, 210);
        uiImages.drawSprite(graphics, 3, 51, 92);
        drawFrame(graphics, 1);
        drawDescriptionPanel(graphics);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                uiImages.drawSprite(graphics, 27, 60 + col * 21, 120 + row * 18);
            }
        }
        // end is the smaller of listCount and the first index past the visible rows. At
        // scrollOffset 1 with listCount 20 it draws entries 6–19.
        int end = this.listCount;
        if ((this.scrollOffset + 3) * 6 < this.listCount) {
            end = (this.scrollOffset + 3) * 6;
        }
        for (int i = this.scrollOffset * 6; i < end; i++) {
            // Entry i goes to column i % 6 and visible row i / 6 − scrollOffset; entry 8 at
            // scrollOffset 0 lands at (111, 131).
            drawItemSlot(graphics, GameState.inventory[1][i][0], GameState.inventory[1][i][1], GameState.inventory[1][i][2], 69 + i % 6 * 21,
                    113 + (i / 6 - this.scrollOffset) * 18);
        }
        // The selected slot is read before the listCount check, so previewX and previewY always
        // hold that slot's type and id.
        short[] item = GameState.inventory[1][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol];
        this.previewX = item[0];
        this.previewY = item[1];
        if (this.listCount > 0) {
            drawItemName(graphics, this.previewX, this.previewY, 58, 172, 0);
            Painter.drawGlyphs(graphics, spriteIds[8][8], 3, 58, 200, 0);
            // The shown price is field 2 × 15 / 10 when cursor is 0, and field 2 × 15 / 15, the
            // plain value, otherwise.
            Painter.drawNumber(graphics, GameData.attributes[this.previewX][this.previewY][2] * 15 / (this.cursor == 0 ? 10 : 15), 105, 200, 7, 0);
            drawItemDescription(graphics, this.previewX, this.previewY, 58, 185, 14);
        }
        uiImages.drawSprite(graphics, 26, 105, 235);
        drawGold(graphics, 120, 228);
        // arrowTick advances once per paint and cycles through 0..5.
        this.arrowTick++;
        if (this.arrowTick > 5) {
            this.arrowTick = 0;
        }
        switch (this.subMode) {
            case 0:
                return;
            case 1:
                // The cell cursor sits at (59 + 21·col, 103 + 18·row).
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                return;
            case 2:
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                // The popup's size follows its option count n: top 150 − 9n − 20 and height 18n +
                // 34. Two options give a box from y 112 that is 70 px tall, with labels at y 138
                // and 156 and the cursor 8 px above each label.
                drawBox(graphics, 90, 150 - menuOptions[this.subIndex].length * 18 / 2 - 20, 60, menuOptions[this.subIndex].length * 18 + 34, false);
                drawCursor(graphics, 2, 26, 14, 106, 150 - menuOptions[this.subIndex].length * 18 / 2 - 2 + this.optionIndex * 18);
                for (int i = 0; i < menuOptions[this.subIndex].length; i++) {
                    Painter.drawGlyphs(graphics, spriteIds[8][menuOptions[this.subIndex][i]], this.optionIndex == i ? 3 : 0, 120,
                            150 - menuOptions[this.subIndex].length * 18 / 2 + 6 + i * 18, 2);
                }
                return;
            case 3:
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                drawBox(graphics, 60, 94, 120, 106, true);
                Painter.drawGlyphs(graphics, spriteIds[8][7], 0, 120, 114, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][3], 0, 90, 133, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][4], 0, 90, 151, 2);
                Painter.drawNumber(graphics, this.quantity, 137, 133, 1, 3);
                Painter.drawNumber(graphics, this.totalPrice, 137, 151, 1, 3);
                // The arrows move 2 px inwards on paints where arrowTick % 5 is 0, which are ticks
                // 0 and 5.
                Painter.drawTriangle(graphics, 115 + (this.arrowTick % 5 == 0 ? 2 : 0), 128, 5, 0);
                Painter.drawTriangle(graphics, 157 - (this.arrowTick % 5 == 0 ? 2 : 0), 128, 5, 1);
                return;
            case 4:
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                drawBox(graphics, 60, 94, 120, 106, true);
                Painter.drawGlyphs(graphics, spriteIds[8][2], 0, 120, 114, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][3], 0, 90, 133, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][4], 0, 90, 151, 2);
                Painter.drawNumber(graphics, this.quantity, 137, 133, 1, 3);
                Painter.drawNumber(graphics, this.totalPrice, 137, 151, 1, 3);
                // The sale step moves its arrows by 5 px instead of 2.
                Painter.drawTriangle(graphics, 115 + (this.arrowTick % 5 == 0 ? 5 : 0), 128, 5, 0);
                Painter.drawTriangle(graphics, 157 - (this.arrowTick % 5 == 0 ? 5 : 0), 128, 5, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Shows four rows of monster names from listItems, starting at scrollOffset. Entries with
     * state −1 use the dimmer colour 6519725, and rows past the list show a placeholder. The
     * selected entry's text is wrapped below the list.
     */
    public final void drawMonsterList(Graphics graphics) {
        uiImages.drawSprite(graphics, 2, 50, 210);
        uiImages.drawSprite(graphics, 3, 51, 92);
        drawFrame(graphics, 4);
        drawDescriptionPanel(graphics);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(946272);
            graphics.drawLine(57, 115 + i * 14, 187, 115 + i * 14);
            graphics.drawLine(57, 116 + i * 14, 187, 116 + i * 14);
        }
        drawCursor(graphics, 2, 133, 15, 56, 100 + this.cursor * 15);
        uiImages.drawSprite(graphics, 37, 185, 155);
        uiImages.drawSprite(graphics, 50, 181, 150);
        uiImages.drawSprite(graphics, 51, 181, 120);
        for (int i = 0; i < 4; i++) {
            if (this.listCount > 0) {
                if (i + this.scrollOffset < this.listCount) {
                    if (GameSession.monsterStates[this.listItems[i + this.scrollOffset]] == -1) {
                        graphics.setColor(6519725);
                    } else {
                        graphics.setColor(16777215);
                    }
                    Painter.drawGlyphs(graphics, GameSession.monsterNames[this.listItems[i + this.scrollOffset]], -1, 120, 108 + i * 15, 2);
                } else {
                    graphics.setColor(6519725);
                    Painter.drawGlyphs(graphics, spriteIds[3][12], -1, 125, 108 + i * 15, 2);
                }
            } else {
                graphics.setColor(16777215);
                Painter.drawGlyphs(graphics, spriteIds[3][12], -1, 125, 108 + i * 15, 2);
            }
        }
        graphics.setColor(16777215);
        // The text wraps at ten glyphs spaced 12 px apart: glyph 13 goes to (96, 182).
        if (this.cursor + this.scrollOffset < this.listCount) {
            for (int i = 0; i < GameSession.monsterTexts[this.listItems[this.cursor + this.scrollOffset]].length; i++) {
                Painter.drawPixelGlyph(graphics, GameSession.monsterTexts[this.listItems[this.cursor + this.scrollOffset]][i], -1, 60 + i % 10 * 12, 170 + i / 10 * 12);
            }
            return;
        }
        graphics.setColor(6519725);
        Painter.drawGlyphs(graphics, spriteIds[3][12], -1, 60, 170, 0);
    }

    /**
     * Same layout as drawMonsterList, reading GameSession.noteStates, noteNames and noteTexts.
     */
    public final void drawNoteList(Graphics graphics) {
        uiImages.drawSprite(graphics, 2, 50, 210);
        uiImages.drawSprite(graphics, 3, 51, 92);
        drawFrame(graphics, 5);
        drawDescriptionPanel(graphics);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(946272);
            graphics.drawLine(57, 115 + i * 14, 187, 115 + i * 14);
            graphics.drawLine(57, 116 + i * 14, 187, 116 + i * 14);
        }
        drawCursor(graphics, 2, 133, 15, 56, 100 + this.cursor * 15);
        uiImages.drawSprite(graphics, 37, 185, 155);
        uiImages.drawSprite(graphics, 50, 181, 150);
        uiImages.drawSprite(graphics, 51, 181, 120);
        for (int i = 0; i < 4; i++) {
            if (this.listCount > 0) {
                if (i + this.scrollOffset < this.listCount) {
                    if (GameSession.noteStates[this.listItems[i + this.scrollOffset]] == -1) {
                        graphics.setColor(6519725);
                    } else {
                        graphics.setColor(16777215);
                    }
                    Painter.drawGlyphs(graphics, GameSession.noteNames[this.listItems[i + this.scrollOffset]], -1, 120, 108 + i * 15, 2);
                } else {
                    graphics.setColor(6519725);
                    Painter.drawGlyphs(graphics, spriteIds[3][12], -1, 125, 108 + i * 15, 2);
                }
            } else {
                graphics.setColor(16777215);
                Painter.drawGlyphs(graphics, spriteIds[3][12], -1, 125, 108 + i * 15, 2);
            }
        }
        graphics.setColor(16777215);
        if (this.cursor + this.scrollOffset < this.listCount) {
            for (int i = 0; i < GameSession.noteTexts[this.listItems[this.cursor + this.scrollOffset]].length; i++) {
                Painter.drawPixelGlyph(graphics, GameSession.noteTexts[this.listItems[this.cursor + this.scrollOffset]][i], -1, 60 + i % 10 * 12, 170 + i / 10 * 12);
            }
            return;
        }
        graphics.setColor(6519725);
        Painter.drawGlyphs(graphics, spriteIds[3][12], -1, 60, 170, 0);
    }

    /**
     * Step 0 draws the two group rows with two skill icons each. Steps 1 and 2 add the group
     * marker (sprite 29), the skill cursor and the selected skill's description. Step 2 also draws
     * the confirmation box with its glyph lines.
     */
    private void drawSkillGroups(Graphics graphics) {
        switch (this.subMode) {
            case 0:
                uiImages.drawSprite(graphics, 2, 50, 210);
                uiImages.drawSprite(graphics, 3, 51, 92);
                drawFrame(graphics, 6);
                drawDescriptionPanel(graphics);
                for (int i = 0; i < 2; i++) {
                    uiImages.drawSprite(graphics, 30, 120, 120 + i * 30);
                }
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 2; col++) {
                        // Icon sprite 32 + row + 2·col: the top row shows 32 and 34, and the
                        // bottom row 33 and 35. Icons are 70 px apart across and 30 px down.
                        uiImages.drawSprite(graphics, 32 + row + col * 2, 80 + col * 70, 125 + row * 30);
                    }
                }
                return;
            case 1:
                uiImages.drawSprite(graphics, 2, 50, 210);
                uiImages.drawSprite(graphics, 3, 51, 92);
                drawFrame(graphics, 6);
                drawDescriptionPanel(graphics);
                for (int i = 0; i < 2; i++) {
                    uiImages.drawSprite(graphics, 30, 120, 120 + i * 30);
                }
                uiImages.drawSprite(graphics, 29, 120, 120 + groupIndex * 30);
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 2; col++) {
                        uiImages.drawSprite(graphics, 32 + row + col * 2, 80 + col * 70, 125 + row * 30);
                    }
                }
                // Cursor values 0–1 sit on the top row and 2–3 on the bottom row, at x 82 or 152.
                if (this.cursor < 2) {
                    drawCursor(graphics, 1, 16, 16, 82 + this.cursor * 70, 107);
                } else {
                    drawCursor(graphics, 1, 16, 16, 82 + (this.cursor - 2) * 70, 137);
                }
                // Descriptions for the four group skills are stored at skillDescriptions[4..7].
                for (int i = 0; i < GameSession.skillDescriptions[this.cursor + 4].length; i++) {
                    Painter.drawPixelGlyph(graphics, GameSession.skillDescriptions[this.cursor + 4][i], 11, 60 + i % 10 * 13, 168 + i / 10 * 13);
                }
                return;
            case 2:
                uiImages.drawSprite(graphics, 2, 50, 210);
                uiImages.drawSprite(graphics, 3, 51, 92);
                drawFrame(graphics, 6);
                drawDescriptionPanel(graphics);
                for (int i = 0; i < 2; i++) {
                    uiImages.drawSprite(graphics, 30, 120, 120 + i * 30);
                }
                uiImages.drawSprite(graphics, 29, 120, 120 + groupIndex * 30);
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 2; col++) {
                        uiImages.drawSprite(graphics, 32 + row + col * 2, 80 + col * 70, 125 + row * 30);
                    }
                }
                if (this.cursor < 2) {
                    drawCursor(graphics, 1, 16, 16, 82 + this.cursor * 70, 107);
                } else {
                    drawCursor(graphics, 1, 16, 16, 82 + (this.cursor - 2) * 70, 137);
                }
                for (int i = 0; i < GameSession.skillDescriptions[this.cursor + 4].length; i++) {
                    Painter.drawPixelGlyph(graphics, GameSession.skillDescriptions[this.cursor + 4][i], 11, 60 + i % 10 * 13, 168 + i / 10 * 13);
                }
                drawBox(graphics, 70, 100, 100, 120, false);
                for (int i = 0; i < spriteIds[4][2].length; i++) {
                    Painter.drawPixelGlyph(graphics, spriteIds[4][2][i], 5, 80 + i * 12, 120);
                }
                for (int i = 0; i < spriteIds[4][5].length; i++) {
                    Painter.drawPixelGlyph(graphics, spriteIds[4][5][i], 5, 85 + i * 12, 140);
                }
                for (int i = 0; i < spriteIds[4][8].length; i++) {
                    Painter.drawPixelGlyph(graphics, spriteIds[4][8][i], 5, 90 + i * 12, 160);
                }
                for (int i = 0; i < spriteIds[4][10].length; i++) {
                    Painter.drawPixelGlyph(graphics, spriteIds[4][10][i], 5, 90 + i * 12, 175);
                }
                // Group 0 and group 1 use different glyph rows here; any other groupIndex draws
                // neither.
                if (groupIndex == 0) {
                    for (int i = 0; i < spriteIds[4][9].length; i++) {
                        Painter.drawPixelGlyph(graphics, spriteIds[4][9][i], 5, 135 + i * 12, 160);
                    }
                    for (int i = 0; i < spriteIds[4][11].length; i++) {
                        Painter.drawPixelGlyph(graphics, spriteIds[4][11][i], 5, 125 + i * 12, 175);
                    }
                } else if (groupIndex == 1) {
                    for (int i = 0; i < spriteIds[4][13].length; i++) {
                        Painter.drawPixelGlyph(graphics, spriteIds[4][13][i], 5, 135 + i * 12, 160);
                    }
                    for (int i = 0; i < spriteIds[4][12].length; i++) {
                        Painter.drawPixelGlyph(graphics, spriteIds[4][12][i], 5, 120 + i * 12, 175);
                    }
                }
                for (int i = 0; i < spriteIds[4][3].length; i++) {
                    Painter.drawPixelGlyph(graphics, spriteIds[4][3][i], 10, 80, 205);
                }
                for (int i = 0; i < spriteIds[4][4].length; i++) {
                    Painter.drawPixelGlyph(graphics, spriteIds[4][4][i], 10, 150, 205);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Upper rounded box for lists and grids, and a lower panel for description text. The grid and
     * list screens share it.
     */
    private static void drawDescriptionPanel(Graphics graphics) {
        Painter.drawRoundBox(graphics, 55, 100, 137, 60, 1527405, 946272);
        Painter.drawPanel(graphics, 55, 165, 137, 55, true);
        uiImages.drawSprite(graphics, 28, 85, 101);
    }

    /**
     * Same grid as drawInventory, but it lists GameSession.menuTable[0] icons without counts, and
     * its overlay follows subModeTwo.
     */
    private void drawBagShop(Graphics graphics) {
        uiImages.drawSprite(graphics, 2, 50, 210);
        uiImages.drawSprite(graphics, 3, 51, 92);
        drawFrame(graphics, 7);
        drawDescriptionPanel(graphics);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                uiImages.drawSprite(graphics, 27, 60 + col * 21, 120 + row * 18);
            }
        }
        int end = this.listCount;
        if ((this.scrollOffset + 3) * 6 < this.listCount) {
            end = (this.scrollOffset + 3) * 6;
        }
        for (int i = this.scrollOffset * 6; i < end; i++) {
            drawItemIcon(graphics, GameSession.menuTable[0][i][0], GameSession.menuTable[0][i][1], 69 + i % 6 * 21, 113 + (i / 6 - this.scrollOffset) * 18);
        }
        this.previewX = GameSession.menuTable[0][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][0];
        this.previewY = GameSession.menuTable[0][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][1];
        if (this.listCount > 0) {
            drawItemName(graphics, this.previewX, this.previewY, 58, 172, 0);
            Painter.drawGlyphs(graphics, spriteIds[8][8], 3, 58, 200, 0);
            Painter.drawNumber(graphics, GameData.attributes[this.previewX][this.previewY][2] * 15 / (this.cursor == 0 ? 10 : 15), 105, 200, 7, 0);
            drawItemDescription(graphics, this.previewX, this.previewY, 58, 185, 14);
        }
        uiImages.drawSprite(graphics, 26, 105, 235);
        drawGold(graphics, 120, 228);
        this.arrowTick++;
        if (this.arrowTick > 5) {
            this.arrowTick = 0;
        }
        switch (this.subModeTwo) {
            case 0:
                return;
            case 1:
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                return;
            case 2:
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                drawBox(graphics, 90, 150 - menuOptions[this.subIndex].length * 18 / 2 - 20, 60, menuOptions[this.subIndex].length * 18 + 34, false);
                drawCursor(graphics, 2, 26, 14, 106, 150 - menuOptions[this.subIndex].length * 18 / 2 - 2 + this.optionIndex * 18);
                for (int i = 0; i < menuOptions[this.subIndex].length; i++) {
                    Painter.drawGlyphs(graphics, spriteIds[8][menuOptions[this.subIndex][i]], this.optionIndex == i ? 3 : 0, 120,
                            150 - menuOptions[this.subIndex].length * 18 / 2 + 6 + i * 18, 2);
                }
                return;
            case 3:
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                drawBox(graphics, 60, 94, 120, 106, true);
                Painter.drawGlyphs(graphics, spriteIds[8][7], 0, 120, 114, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][3], 0, 90, 133, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][4], 0, 90, 151, 2);
                Painter.drawNumber(graphics, this.quantity, 137, 133, 1, 3);
                Painter.drawNumber(graphics, this.totalPrice, 137, 151, 1, 3);
                // Each arrow shows only while the quantity is not at that end of its 1–100 range.
                if (this.quantity > 1) {
                    Painter.drawTriangle(graphics, 115 + (this.arrowTick % 5 == 0 ? 2 : 0), 128, 5, 0);
                }
                if (this.quantity < 100) {
                    Painter.drawTriangle(graphics, 157 - (this.arrowTick % 5 == 0 ? 2 : 0), 128, 5, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same as drawBagShop, but its overlay follows subMode, since this is screen 8.
     */
    private void drawShop(Graphics graphics) {
        uiImages.drawSprite(graphics, 2, 50, 210);
        uiImages.drawSprite(graphics, 3, 51, 92);
        drawFrame(graphics, 7);
        drawDescriptionPanel(graphics);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                uiImages.drawSprite(graphics, 27, 60 + col * 21, 120 + row * 18);
            }
        }
        int end = this.listCount;
        if ((this.scrollOffset + 3) * 6 < this.listCount) {
            end = (this.scrollOffset + 3) * 6;
        }
        for (int i = this.scrollOffset * 6; i < end; i++) {
            drawItemIcon(graphics, GameSession.menuTable[0][i][0], GameSession.menuTable[0][i][1], 69 + i % 6 * 21, 113 + (i / 6 - this.scrollOffset) * 18);
        }
        this.previewX = GameSession.menuTable[0][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][0];
        this.previewY = GameSession.menuTable[0][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][1];
        if (this.listCount > 0) {
            drawItemName(graphics, this.previewX, this.previewY, 58, 172, 0);
            Painter.drawGlyphs(graphics, spriteIds[8][8], 3, 58, 200, 0);
            Painter.drawNumber(graphics, GameData.attributes[this.previewX][this.previewY][2] * 15 / (this.cursor == 0 ? 10 : 15), 105, 200, 7, 0);
            drawItemDescription(graphics, this.previewX, this.previewY, 58, 185, 14);
        }
        uiImages.drawSprite(graphics, 26, 105, 235);
        drawGold(graphics, 120, 228);
        this.arrowTick++;
        if (this.arrowTick > 5) {
            this.arrowTick = 0;
        }
        switch (this.subMode) {
            case 0:
                return;
            case 1:
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                return;
            case 2:
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                drawBox(graphics, 90, 150 - menuOptions[this.subIndex].length * 18 / 2 - 20, 60, menuOptions[this.subIndex].length * 18 + 34, false);
                drawCursor(graphics, 2, 26, 14, 106, 150 - menuOptions[this.subIndex].length * 18 / 2 - 2 + this.optionIndex * 18);
                for (int i = 0; i < menuOptions[this.subIndex].length; i++) {
                    Painter.drawGlyphs(graphics, spriteIds[8][menuOptions[this.subIndex][i]], this.optionIndex == i ? 3 : 0, 120,
                            150 - menuOptions[this.subIndex].length * 18 / 2 + 6 + i * 18, 2);
                }
                return;
            case 3:
                drawCursor(graphics, 1, 18, 18, 24 + this.selectedCol * 21 + 35, 58 + this.selectedRow * 18 + 45);
                drawBox(graphics, 60, 94, 120, 106, true);
                Painter.drawGlyphs(graphics, spriteIds[8][7], 0, 120, 114, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][3], 0, 90, 133, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][4], 0, 90, 151, 2);
                Painter.drawNumber(graphics, this.quantity, 137, 133, 1, 3);
                Painter.drawNumber(graphics, this.totalPrice, 137, 151, 1, 3);
                if (this.quantity > 1) {
                    Painter.drawTriangle(graphics, 115 + (this.arrowTick % 5 == 0 ? 2 : 0), 128, 5, 0);
                }
                if (this.quantity < 100) {
                    Painter.drawTriangle(graphics, 157 - (this.arrowTick % 5 == 0 ? 2 : 0), 128, 5, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Step 0 shows the current weapon sprite, the value and the price from the eight-entry tables.
     * Step 1 shows the confirmation: the old and new level, the coin cost and the seven-entry
     * tables. Other steps draw nothing.
     */
    private void drawUpgrade(Graphics graphics) {
        switch (this.subMode) {
            case 0:
                uiImages.drawSprite(graphics, 2, 50, 210);
                uiImages.drawSprite(graphics, 3, 51, 92);
                drawFrame(graphics, 8);
                Painter.drawRoundBox(graphics, 59, 99, 73, 110, 1527405, 946272);
                uiImages.drawSprite(graphics, 31, 135, 125);
                Painter.drawPanel(graphics, 136, 130, 55, 80, true);
                uiImages.drawSprite(graphics, 36, 60, 207);
                if (this.subIndex == 0) {
                    drawCursor(graphics, 1, 50, 23, 134, 102);
                }
                Painter.drawGlyphs(graphics, spriteIds[1][0], 3, 148, 108, 0);
                // Weapon sprites start at 41, one for each level 0–7.
                uiImages.drawSprite(graphics, 41 + GameState.itemSlots[0][3], 65, 220);
                Painter.drawGlyphs(graphics, spriteIds[1][2], 3, 150, 140, 0);
                Painter.drawNumber(graphics, GameData.attributes[1][0][7] + healthBonuses[GameState.itemSlots[0][3]], 150, 155, 4, 0);
                Painter.drawGlyphs(graphics, spriteIds[1][44], 3, 139, 170, 0);
                Painter.drawNumber(graphics, upgradeCosts[GameState.itemSlots[0][3]], 150, 188, 4, 0);
                uiImages.drawSprite(graphics, 26, 105, 235);
                drawGold(graphics, 120, 228);
                return;
            case 1:
                uiImages.drawSprite(graphics, 2, 50, 210);
                uiImages.drawSprite(graphics, 3, 51, 92);
                drawFrame(graphics, 8);
                drawBox(graphics, 60, 100, 130, 125, true);
                uiImages.drawSprite(graphics, 0, 63, 222);
                uiImages.drawSprite(graphics, 1, 172, 222);
                Painter.drawGlyphs(graphics, GameData.tables[1][0], 10, 105, 110, 0);
                Painter.drawGlyphs(graphics, spriteIds[1][44], 3, 80, 165, 0);
                Painter.drawNumber(graphics, moneyCosts[GameState.itemSlots[0][3]], 140, 165, 1, 0);
                // Same cost formula that updateUpgradeShop charges.
                Painter.drawNumber(graphics, (1 + GameState.itemSlots[0][3] * GameState.itemSlots[0][3]) * 1000 + 6000, 140, 195, 1, 0);
                Painter.drawGlyphs(graphics, spriteIds[1][47], 3, 175, 193, 0);
                Painter.drawGlyphs(graphics, spriteIds[1][2], 3, 120, 150, 0);
                Painter.drawNumber(graphics, skillCosts[GameState.itemSlots[0][3]], 150, 150, 1, 0);
                Painter.drawGlyphs(graphics, spriteIds[1][34], 3, 80, 180, 0);
                Painter.drawGlyphs(graphics, spriteIds[1][45], 3, 80, 130, 0);
                Painter.drawGlyphs(graphics, spriteIds[1][46], 3, 115, 130, 0);
                Painter.drawGlyphs(graphics, spriteIds[1][48], 3, 80, 150, 0);
                graphics.setColor(16711680);
                Painter.drawNumber(graphics, GameState.itemSlots[0][3], 95, 130, 7, 0);
                // The current level L and the next level L + 1.
                Painter.drawNumber(graphics, GameState.itemSlots[0][3] + 1, 160, 130, 7, 17);
                Painter.drawGlyphs(graphics, spriteIds[1][35], 3, 100, 210, 0);
                for (int i = 0; i < 2; i++) {
                    Painter.drawGlyphs(graphics, spriteIds[1][37], 3, 102 + i * 62, 130, 0);
                }
                Painter.drawGlyphs(graphics, spriteIds[1][37], 3, 125, 195, 0);
                Painter.drawGlyphs(graphics, spriteIds[1][49], 3, 80, 195, 0);
                Painter.drawNumber(graphics, spBonuses[GameState.itemSlots[0][3]], 110, 197, 1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Same layout as drawMonsterList, reading GameSession.variables, questNames and questTexts.
     */
    public final void drawQuestList(Graphics graphics) {
        uiImages.drawSprite(graphics, 2, 50, 210);
        uiImages.drawSprite(graphics, 3, 51, 92);
        drawFrame(graphics, 3);
        drawDescriptionPanel(graphics);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(946272);
            graphics.drawLine(57, 115 + i * 14, 187, 115 + i * 14);
            graphics.drawLine(57, 116 + i * 14, 187, 116 + i * 14);
        }
        drawCursor(graphics, 2, 133, 15, 56, 100 + this.cursor * 15);
        uiImages.drawSprite(graphics, 37, 185, 155);
        uiImages.drawSprite(graphics, 50, 181, 150);
        uiImages.drawSprite(graphics, 51, 181, 120);
        for (int i = 0; i < 4; i++) {
            if (this.listCount > 0) {
                if (i + this.scrollOffset < this.listCount) {
                    if (GameSession.variables[this.listItems[i + this.scrollOffset]] == -1) {
                        graphics.setColor(6519725);
                    } else {
                        graphics.setColor(16777215);
                    }
                    Painter.drawGlyphs(graphics, GameSession.questNames[this.listItems[i + this.scrollOffset]], -1, 120, 108 + i * 15, 2);
                } else {
                    graphics.setColor(6519725);
                    Painter.drawGlyphs(graphics, spriteIds[3][12], -1, 125, 108 + i * 15, 2);
                }
            } else {
                graphics.setColor(16777215);
                Painter.drawGlyphs(graphics, spriteIds[3][12], -1, 125, 108 + i * 15, 2);
            }
        }
        graphics.setColor(16777215);
        if (this.cursor + this.scrollOffset < this.listCount) {
            for (int i = 0; i < GameSession.questTexts[this.listItems[this.cursor + this.scrollOffset]].length; i++) {
                Painter.drawPixelGlyph(graphics, GameSession.questTexts[this.listItems[this.cursor + this.scrollOffset]][i], -1, 60 + i % 10 * 12, 170 + i / 10 * 12);
            }
            return;
        }
        graphics.setColor(6519725);
        Painter.drawGlyphs(graphics, spriteIds[3][12], -1, 60, 170, 0);
    }

    /**
     * Step 0 draws the four skills and the selected one's description. Step 4 adds the level-up
     * box with its coin cost and two choices, highlighting the one at subIndex. Other steps draw
     * nothing.
     */
    private void drawSkills(Graphics graphics) {
        switch (this.subMode) {
            case 0:
                uiImages.drawSprite(graphics, 2, 50, 210);
                uiImages.drawSprite(graphics, 3, 51, 92);
                drawFrame(graphics, 2);
                drawDescriptionPanel(graphics);
                for (int i = 0; i < 4; i++) {
                    graphics.setColor(946272);
                    graphics.drawLine(57, 115 + i * 14, 189, 115 + i * 14);
                }
                drawCursor(graphics, 2, 135, 15, 56, 100 + this.cursor * 15);
                for (int i = 0; i < 4; i++) {
                    uiImages.drawSprite(graphics, 30, 140, 114 + i * 14);
                }
                uiImages.drawSprite(graphics, 29, 140, 114 + this.cursor * 14);
                for (int i = 0; i < GameSession.skillDescriptions[this.cursor].length; i++) {
                    Painter.drawPixelGlyph(graphics, GameSession.skillDescriptions[this.cursor][i], 11, 60 + i % 10 * 13, 168 + i / 10 * 13);
                }
                for (int i = 0; i < 4; i++) {
                    Painter.drawGlyphs(graphics, GameSession.skillNames[i], 10, 100, 114 + i * 15, 3);
                }
                uiImages.drawSprite(graphics, 26, 105, 235);
                drawGold(graphics, 120, 228);
                return;
            case 4:
                uiImages.drawSprite(graphics, 2, 50, 210);
                uiImages.drawSprite(graphics, 3, 51, 92);
                drawFrame(graphics, 2);
                drawDescriptionPanel(graphics);
                for (int i = 0; i < 4; i++) {
                    graphics.setColor(946272);
                    graphics.drawLine(57, 115 + i * 14, 189, 115 + i * 14);
                }
                drawCursor(graphics, 2, 135, 15, 56, 100 + this.cursor * 15);
                for (int i = 0; i < 4; i++) {
                    uiImages.drawSprite(graphics, 30, 140, 114 + i * 14);
                }
                uiImages.drawSprite(graphics, 29, 140, 114 + this.cursor * 14);
                for (int i = 0; i < GameSession.skillDescriptions[this.cursor].length; i++) {
                    Painter.drawPixelGlyph(graphics, GameSession.skillDescriptions[this.cursor][i], 11, 60 + i % 10 * 13, 168 + i / 10 * 13);
                }
                for (int i = 0; i < 4; i++) {
                    Painter.drawGlyphs(graphics, GameSession.skillNames[i], 10, 100, 114 + i * 15, 3);
                }
                uiImages.drawSprite(graphics, 26, 105, 235);
                drawGold(graphics, 120, 228);
                // Style 15 moves down 7 px and shrinks the height by 13, draws three nested fills,
                // and then calls drawBox at (59, 105, 122, 97).
                drawPanel(graphics, 15, 56, 95, 128, 116);
                clearLeftKeySuppression();
                graphics.setColor(16705972);
                Painter.drawGlyphs(graphics, spriteIds[3][10], -1, 73, 112, 0);
                Painter.drawGlyphs(graphics, spriteIds[3][16], -1, 110, 145, 0);
                Painter.drawGlyphs(graphics, spriteIds[3][11], -1, 110, 175, 0);
                // Same cost that updateSkillShop charges for the skill under the cursor.
                Painter.drawNumber(graphics, (1 + (GameState.skillLevels[this.listItems[this.cursor]] - 1) * (GameState.skillLevels[this.listItems[this.cursor]] - 1)) * 1000 + GameSession.skillTable[this.listItems[this.cursor]][7], 133,
                        113, 1, 0);
                for (int i = 0; i < 2; i++) {
                    // Both choices get the plain style 2 outline, and the selected one gets the
                    // animated style 1 cursor on top; the choices are 30 px apart.
                    drawCursor(graphics, 2, 50, 20, 95, 140 + i * 30);
                }
                drawCursor(graphics, 1, 50, 20, 95, 140 + this.subIndex * 30);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a horizontal gauge with a target zone and moves barX by one frame. The direction flips
     * at the ends (60 and 180) and on every 20th frame, and the speed is re-rolled every 5th
     * frame.
     */
    public final void drawPowerGauge(Graphics graphics) {
        this.zoneWidth = 50;
        drawBox(graphics, 40, 70, 160, 160, true);
        graphics.setColor(11346242);
        graphics.fillRect(55, 180, 130, 8);
        graphics.setColor(6519725);
        graphics.drawRect(55, 180, 130, 8);
        graphics.setColor(65280);
        // The zone is 50 px wide and centred on x 120, covering 95–145. The inner zone is
        // 50·15/100 = 7 px wide and starts at x 120 − 25·15/100 = 117.
        graphics.fillRect(120 - (this.zoneWidth >> 1), 181, this.zoneWidth, 7);
        graphics.setColor(8855416);
        graphics.fillRect(120 - (this.zoneWidth >> 1) * 15 / 100, 181, this.zoneWidth * 15 / 100, 7);
        // The flip tests frameTick before it is incremented, so the very first call (tick 0) flips
        // too.
        if (this.barX >= 180 || this.barX <= 60 || this.frameTick % 20 == 0) {
            this.barDirection = !this.barDirection;
        }
        this.frameTick++;
        if (this.frameTick % 5 == 0) {
            // The wider roll applies while barSpeed is below 5, as with its starting value 4.
            if (this.barSpeed < 5) {
                this.barSpeed = 5 + ByteUtil.random(0, 20);
            } else {
                this.barSpeed = 5 + ByteUtil.random(0, 10);
            }
        }
        if (this.barDirection) {
            this.barX += this.barSpeed;
        } else {
            this.barX -= this.barSpeed;
        }
        // The clamps apply after the move; a clamped barX then flips the direction on the next
        // call.
        if (this.barX >= 180) {
            this.barX = 180;
        }
        if (this.barX <= 60) {
            this.barX = 60;
        }
    }

    /**
     * Types 0 and 8 draw nothing. Other types draw shopSprites sprite attributes[type][id][0].
     */
    private static void drawItemIcon(Graphics graphics, int type, int id, int x, int y) {
        switch (type) {
            case 0:
                return;
            case 8:
                return;
            default:
                shopSprites.drawSprite(graphics, GameData.attributes[type][id][0], x, y);
                return;
        }
    }

    /**
     * A count of 0 or less draws no icon and no number, so empty inventory slots show as blank
     * cells.
     */
    private void drawItemSlot(Graphics graphics, int type, int id, int count, int x, int y) {
        if (count > 0) {
            drawItemIcon(graphics, type, id, x, y);
            Painter.drawNumber(graphics, count, x + 4, y - 2, 5, 24);
            return;
        }
        drawItemIcon(graphics, 0, 0, x, y);
    }

    private static void drawGold(Graphics graphics, int x, int y) {
        Painter.drawNumber(graphics, GameState.coins, x, y, 1, 20);
    }

    /**
     * Status page: labels, two stat numbers, the weapon sprite, coins, four bars and their ratio
     * text. Each bar sprite is drawn under a clip whose width argument is 67 × value / maximum;
     * 150 of 300 HP gives 33 px.
     */
    private void drawStatus(Graphics graphics) {
        uiImages.drawSprite(graphics, 2, 50, 210);
        uiImages.drawSprite(graphics, 3, 51, 92);
        drawFrame(graphics, 0);
        uiImages.drawSprite(graphics, 4, 55, 167);
        Painter.drawOutlinedText(graphics, "LV", 110, 100, 0, 16439945, 0);
        Painter.drawOutlinedText(graphics, "HP", 110, 118, 0, 16439945, 0);
        Painter.drawOutlinedText(graphics, "SP", 110, 136, 0, 16439945, 0);
        Painter.drawOutlinedText(graphics, "EX", 110, 154, 0, 16439945, 0);
        for (int i = 0; i < 4; i++) {
            uiImages.drawSprite(graphics, 5, 127, 112 + i * 18);
        }
        for (int i = 0; i < 2; i++) {
            Painter.drawGlyphs(graphics, spriteIds[1][38 + i], 15, 58 + i * 66, 180, 0);
            Painter.drawNumber(graphics, GameState.player.getStat((byte) this.statIds[i]), 90 + i * 70, 180, 2, 3);
        }
        for (int i = 0; i < 2; i++) {
            uiImages.drawSprite(graphics, 10, 70 + i * 66, 190);
        }
        uiImages.drawSprite(graphics, 41 + GameState.itemSlots[0][3], 65, 220);
        uiImages.drawSprite(graphics, 25, 67, 162);
        uiImages.drawSprite(graphics, 49, 67, 213);
        uiImages.drawSprite(graphics, 26, 105, 235);
        drawGold(graphics, 120, 228);
        Painter.setClipEnabled(true);
        // The level bar uses 100 as its maximum, matching the ratio drawn for it below. Clipping
        // is switched on only around the four bar draws.
        Painter.setClipRect(127, 0, 67 * GameState.level / 100, 140);
        uiImages.drawSprite(graphics, 6, 127, 112);
        Painter.setClipRect(127, 0, 67 * GameState.exp / GameState.expForNextLevel(), 190);
        uiImages.drawSprite(graphics, 9, 127, 166);
        Painter.setClipRect(127, 0, 67 * GameState.player.hp / GameState.player.getStat((byte) this.statIds[4]), 150);
        uiImages.drawSprite(graphics, 7, 127, 130);
        Painter.setClipRect(127, 0, 67 * GameState.energy / GameState.maxEnergy, 170);
        uiImages.drawSprite(graphics, 8, 127, 148);
        Painter.setClipEnabled(false);
        Painter.drawRatio(graphics, GameState.level, 100, 160, 105);
        Painter.drawRatio(graphics, GameState.player.hp, GameState.player.getStat((byte) this.statIds[4]), 165, 123);
        Painter.drawRatio(graphics, GameState.energy, GameState.maxEnergy, 165, 140);
        Painter.drawRatio(graphics, GameState.exp, GameState.expForNextLevel(), 160, 160);
    }

    /**
     * In MIDP, drawRect covers (width + 1) × (height + 1) pixels, so passing width − 1 and height
     * − 1 keeps the border on the filled area's outer edge.
     */
    public static void fillFramedRect(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Fills the area with colour 3026497 and frames it. true also clears the left-key flag set by
     * suppressLeftKey.
     */
    public final void drawBox(Graphics graphics, int x, int y, int width, int height, boolean clearKeyFlag) {
        graphics.setColor(3026497);
        graphics.fillRect(x, y, width, height);
        Painter.drawFramedBox(graphics, x, y, width, height, true);
        if (clearKeyFlag) {
            clearLeftKeySuppression();
        }
    }

    public final void resetMenu() {
        resetCursor();
        needRedraw = true;
    }

    public final void drawLargeBox(Graphics graphics) {
        drawBox(graphics, 32, 46, 176, 208, true);
    }

    /**
     * Eight bars, where bar i is filled while i < musicLevel. Heights grow by 2 (2 to 16) and y =
     * 136 + 2·(7 − i), so every bar ends at y 152; x is 84 + 10·i. The left arrow hides at level 0
     * and the right one at 8.
     */
    public final void drawVolume(Graphics graphics) {
        suppressLeftKey();
        drawBox(graphics, 52, 75, 144, 168, true);
        uiImages.drawSprite(graphics, 1, 175, 235);
        Painter.drawGlyphs(graphics, spriteIds[0][1], 1, 100, 100, 0);
        for (int i = 0; i < 8; i++) {
            Painter.fillBox(graphics, i < Sound.musicLevel ? 16776960 : 0, 80 + i * 10 + 4, 136 + (7 - i) * 2, 9, (1 + i) * 2);
        }
        graphics.setColor(16711680);
        if (Sound.musicLevel != 0) {
            Painter.drawTriangle(graphics, 75, 137, 8, 0);
        }
        if (Sound.musicLevel != 8) {
            Painter.drawTriangle(graphics, 175, 137, 8, 1);
        }
    }

    /**
     * Common page frame: a bordered background, title sprite 13 + titleIndex, side sprites, the
     * soft keys, and GameCanvas's background. Callers pass 0 for status, 1 inventory, 2 skills, 3
     * quests, 4 monsters, 5 notes, 6 skill groups, 7 both shops, 8 upgrade and 9 system.
     */
    private void drawFrame(Graphics graphics, int titleIndex) {
        fillFramedRect(graphics, 52, 70, 145, 175, 16777215, 0);
        uiImages.drawSprite(graphics, 13 + titleIndex, 99, 90);
        uiImages.drawSprite(graphics, 11, 52, 87);
        uiImages.drawSprite(graphics, 12, 186, 87);
        drawSoftKeys(graphics);
        GameCanvas.getInstance().drawBackground(graphics);
    }

    /**
     * The flag is one-shot: drawSoftKeys skips the left key once and then clears it, and any
     * drawBox(..., true) also clears it.
     */
    private void suppressLeftKey() {
        this.leftKeyHidden = true;
    }

    private void clearLeftKeySuppression() {
        if (!this.leftKeyHidden) {
            return;
        }
        this.leftKeyHidden = false;
    }

    /**
     * The right soft-key sprite is always drawn. The left one is drawn unless the flag is set, in
     * which case the flag is consumed instead.
     */
    private void drawSoftKeys(Graphics graphics) {
        if (!this.leftKeyHidden) {
            uiImages.drawSprite(graphics, 0, 55, 240);
        } else {
            this.leftKeyHidden = false;
        }
        uiImages.drawSprite(graphics, 1, 177, 240);
    }

    /**
     * Styles 0 and 1 are animated outlines. Each call advances animFrame through 0..6; at values 0
     * and 6 it draws a tighter rounded rectangle instead of the wider one, so the box pulses.
     * Style 1 adds two inner rectangles. Style 2 is a static rounded outline that leaves animFrame
     * alone.
     */
    public final void drawCursor(Graphics graphics, int style, int width, int height, int x, int y) {
        switch (style) {
            case 0:
                graphics.setColor(16777215);
                graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (this.animFrame % 6 == 0) {
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    graphics.drawRect(x, y, width, height);
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
                this.animFrame++;
                if (this.animFrame > 6) {
                    this.animFrame = 0;
                }
                break;
            case 1:
                graphics.setColor(16777215);
                graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (this.animFrame % 6 == 0) {
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    graphics.drawRect(x, y, width, height);
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                graphics.setColor(16772897);
                graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
                graphics.setColor(12999168);
                graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
                this.animFrame++;
                if (this.animFrame > 6) {
                    this.animFrame = 0;
                }
                break;
            case 2:
                graphics.setColor(16772897);
                graphics.drawRoundRect(x, y, width, height, 2, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Parameters are in the order length, x, y. Rails run at x and x + 12 from y + 5 to y + length
     * − 5, and a thumb outline sits at x + 5 from y + 27, length − 54 tall. Length 123 at y 95
     * gives rails from 100 to 213 and a 69 px thumb.
     */
    private static void drawScrollBar(Graphics graphics, int length, int x, int y) {
        graphics.setColor(8395583);
        graphics.drawLine(x, y + 5, x, y + length - 5);
        graphics.drawLine(x + 12, y + 5, x + 12, y + length - 5);
        graphics.setColor(13511234);
        graphics.drawRoundRect(x + 5, y + 27, 2, length - 54, 3, 3);
        graphics.setColor(8395583);
        graphics.drawLine(x + 6, y + 28, x + 6, y + length - 28);
    }

    /**
     * Draws a panel in the given style using the matching paletteTable row. Some styles call
     * drawBox, and styles 15–17, 19 and 26 recurse into another style. Styles 100 and 101 draw a
     * centred double outline, and any other style draws nothing.
     */
    public final void drawPanel(Graphics graphics, int style, int x, int y, int width, int height) {
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 14:
            case 18:
            case 21:
            case 24:
                graphics.setColor(paletteTable[style][0]);
                graphics.fillRect(x, y, width, 1);
                graphics.setColor(paletteTable[style][1]);
                graphics.fillRect(x, y + 1, width, 1);
                // Entries 0 and 1 are single top lines. From entry 2 on, each colour fills a
                // rectangle inset one more pixel on each side and starting one row lower: style 0
                // fills at insets 0, 1 and 2.
                for (int i = 2; i < paletteTable[style].length; i++) {
                    graphics.setColor(paletteTable[style][i]);
                    graphics.fillRect(x + (i - 2), y + i, width - 2 * (i - 2), height - i);
                }
                return;
            case 4:
            case 5:
            case 7:
            case 13:
            case 20:
            case 22:
            case 23:
            case 25:
                drawBox(graphics, x, y, width, height, false);
                return;
            case 6:
                // Style 6 is a bevel: a base fill, highlight lines on the top and left, shadow
                // lines on the bottom and right, an inner fill inset 3, a line at inset 4, then
                // nested fills for entries 5 and up.
                graphics.setColor(paletteTable[style][0]);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(paletteTable[style][1]);
                graphics.fillRect(x + 1, y + 1, width - 2, 1);
                graphics.fillRect(x + 1, y + 1, 1, height - 2);
                graphics.setColor(paletteTable[style][2]);
                graphics.fillRect(x + 2, y + height - 2, width - 3, 1);
                graphics.fillRect(x + width - 2, y + 2, 1, height - 3);
                graphics.setColor(paletteTable[style][3]);
                graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
                graphics.setColor(paletteTable[style][4]);
                graphics.fillRect(x + 4, y + 4, width - 8, 1);
                for (int i = 5; i < paletteTable[style].length; i++) {
                    graphics.setColor(paletteTable[style][i]);
                    graphics.fillRect(x + (i - 5) + 3, y + 3 + (i - 5), width - 2 * (i - 5) - 6, height - 6 - (i - 5));
                }
                return;
            case 8:
            case 9:
                // One horizontal line per colour, going down from y.
                for (int i = 0; i < paletteTable[style].length; i++) {
                    graphics.setColor(paletteTable[style][i]);
                    graphics.fillRect(x, y + i, width, 1);
                }
                return;
            case 10:
            case 11:
            case 12:
                if (width <= 0) {
                    return;
                }
                for (int i = 0; i < paletteTable[style].length; i++) {
                    graphics.setColor(paletteTable[style][i]);
                    // Each line starts one pixel further left per row, drawing a slanted band; a
                    // width of 0 or less draws nothing.
                    graphics.drawLine(x + 5 - i, y + i, x - i + 4 + width, y + i);
                }
                return;
            case 15:
            case 16:
            case 17:
            case 19:
                // Moves the area down 7 px and shrinks its height by 13, draws nested fills from
                // entries 1..n − 1, then recurses into the style held in entry 0, inset by n − 1.
                y += 7;
                height -= 13;
                for (int i = 0; i < paletteTable[style].length - 1; i++) {
                    graphics.setColor(paletteTable[style][i + 1]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                drawPanel(graphics, paletteTable[style][0], x + (paletteTable[style].length - 1), y + (paletteTable[style].length - 1),
                        width - 2 * (paletteTable[style].length - 1), height - 2 * (paletteTable[style].length - 1));
                return;
            case 26:
                // Style 26 forwards to style 25, which ends in drawBox.
                drawPanel(graphics, paletteTable[style][0], x, y, width, height);
                return;
            case 100:
                graphics.setColor(16777215);
                // Styles 100 and 101 treat (x, y) as the centre.
                graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(15914139);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                return;
            case 101:
                graphics.setColor(38539);
                graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(7077876);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                break;
            default:
                break;
        }
    }

    /**
     * Name glyphs are at tables[type][2·id] and the description at 2·id + 1. Type 0 draws nothing.
     */
    public static void drawItemName(Graphics graphics, int type, int id, int x, int y, int anchor) {
        if (type == 0) {
            return;
        }
        Painter.drawGlyphs(graphics, GameData.tables[type][id << 1], 12, x, y, anchor);
    }

    /**
     * Wraps perLine glyphs per line, 12 px apart: with perLine 14, glyph 15 lands at (x + 12, y +
     * 12).
     */
    private static void drawItemDescription(Graphics graphics, int type, int id, int x, int y, int perLine) {
        if (type == 0) {
            return;
        }
        for (int i = 0; i < GameData.tables[type][(id << 1) + 1].length; i++) {
            Painter.drawPixelGlyph(graphics, GameData.tables[type][(id << 1) + 1][i], 12, x + i % perLine * 12, y + i / perLine * 12);
        }
    }

    /**
     * Draws the name, then an image and the count 12 px past the name's end, at 12 px per glyph.
     * Anchor 1 raises y by 6, and anchor 2 also shifts x left by half the name's width. A 4-glyph
     * name at x 50 with anchor 0 puts the count at x 110.
     */
    public final void drawItemNameWithCount(Graphics graphics, int type, int id, int x, int y, int count, int anchor) {
        drawItemName(graphics, type, id, x, y, anchor);
        switch (anchor) {
            case 1:
                y -= 6;
                break;
            case 2:
                y -= 6;
                x -= GameData.tables[type][id << 1].length * 6;
                break;
            default:
                break;
        }
        int countX = x + GameData.tables[type][id << 1].length * 12;
        y += 6;
        countX += 12;
        Painter.drawAnchoredImage(graphics, 3, countX, y, 1, 10);
        Painter.drawNumber(graphics, count, countX, y, 1, 6);
    }

    /**
     * Clears a 240 × 320 area, centres the current tip wrapped at 234 px, and shows progress × 10
     * percent near the bottom-right corner.
     */
    public static void drawLoadingScreen(Graphics graphics, int progress) {
        Painter.fillBox(graphics, 0, 0, 0, 240, 320);
        graphics.setColor(16777215);
        // Characters per line are 234 / charWidth: 19 when charWidth is 12.
        byte perLine = (byte) (234 / TextStyle.charWidth);
        for (byte i = 0; i < GameScene.tips[GameScene.tipIndex].length; i++) {
            // A tip narrower than 234 px is centred on x 120; a wider one starts at x 3 and wraps.
            // With charWidth 12, a 10-character tip starts at x 60, while a 25-character tip
            // starts at x 3 and its first line moves up 8 px. Anchor 20 is LEFT | TOP.
            graphics.drawChar(GameScene.tips[GameScene.tipIndex][i],
                    120 - (GameScene.tips[GameScene.tipIndex].length * TextStyle.charWidth < 234 ? GameScene.tips[GameScene.tipIndex].length * TextStyle.charWidth / 2 : 117) + TextStyle.charWidth * (i % perLine),
                    150 - (GameScene.tips[GameScene.tipIndex].length / perLine >= 1 ? 8 : 0) + TextStyle.fontHeight * (i / perLine), 20);
        }
        Painter.drawOutlinedText(graphics, new StringBuffer().append("加载中     ").append(progress * 10).append("%").toString(), 235,
                317 - TextStyle.fontHeight, 24, 16777215, 0);
    }

    /**
     * Loads story text from a resource named by storyId and an optional image named by imageId.
     * textLength gets five units per character, matching updateStory's pace of one character per
     * five units. A negative storyId leaves textLines as it was and sets textLength to 60 for an
     * image-only page.
     */
    private void loadStory(byte storyId, byte imageId) {
        if (storyId >= 0) {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/s/tt").append(storyId).append(".hy").toString()));
            try {
                this.textLines = ByteUtil.readTable(stream, this.textLines);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.textLength = 0;
            for (int i = 0; i < this.textLines.length; i++) {
                this.textLength += this.textLines[i].length * 5;
            }
            this.linePos = 0;
            this.charPos = 0;
        } else {
            this.textLength = 60;
        }
        this.textPos = 0;
        if (imageId >= 0) {
            this.pageImage = ByteUtil.loadImage(new StringBuffer().append("/u/tt").append(imageId).toString());
        }
    }

    /**
     * Prepares the world map. listItems gets one entry per unlocked mapEntries row, with the row
     * whose area equals the current mapId first, and previewX/previewY centre that area.
     * GameScene.isLoading stays set until updateMap sees a confirm or back.
     */
    public final void openMap() {
        needRedraw = true;
        GameScene.isLoading = true;
        this.listCount = 0;
        this.cursor = -1;
        for (int i = 0; i < GameSession.mapEntries.length; i++) {
            if (GameSession.mapUnlocked[i]) {
                this.listCount++;
                if (GameSession.mapEntries[i][0] == GameSession.mapId) {
                    this.cursor = i;
                }
            }
        }
        this.listItems = new short[this.listCount];
        if (this.cursor == -1) {
            this.listItems[0] = 0;
        } else {
            this.listItems[0] = (short) this.cursor;
        }
        this.listCount = 1;
        for (short i = 0; i < GameSession.mapEntries.length; i++) {
            if (GameSession.mapUnlocked[i] && i != this.listItems[0]) {
                this.listItems[this.listCount] = i;
                this.listCount++;
            }
        }
        this.cursor = 0;
        // Half-size centring: for area {40, 200, 40, 30}, previewX = −120 + 20 + 10 = −90 and
        // previewY = −166 + 100 + 7 = −59. drawMap then places the 20 × 15 rectangle at (110,
        // 159), centred near (120, 166).
        this.previewX = -120 + (this.positionTable[GameSession.mapEntries[this.listItems[0]][0]][0] >> 1) + (this.positionTable[GameSession.mapEntries[this.listItems[0]][0]][2] >> 2);
        this.previewY = -166 + (this.positionTable[GameSession.mapEntries[this.listItems[0]][0]][1] >> 1) + (this.positionTable[GameSession.mapEntries[this.listItems[0]][0]][3] >> 2);
    }

    /**
     * Keys 8 and 4 move through listItems without wrapping and re-centre the view on the new area.
     * A confirm on another area sets mapX, mapY and sceneId from its mapEntries row and returns
     * that area id. A confirm on the current map returns −1, as does every other case.
     */
    public final int updateMap() {
        if (GameCanvas.keyState != 0) {
            needRedraw = true;
        }
        if (GameCanvas.consumeKey(8)) {
            this.cursor = --this.cursor < 0 ? 0 : this.cursor;
            this.previewX = -120 + (this.positionTable[GameSession.mapEntries[this.listItems[this.cursor]][0]][0] >> 1) + (this.positionTable[GameSession.mapEntries[this.listItems[this.cursor]][0]][2] >> 2);
            this.previewY = -166 + (this.positionTable[GameSession.mapEntries[this.listItems[this.cursor]][0]][1] >> 1) + (this.positionTable[GameSession.mapEntries[this.listItems[this.cursor]][0]][3] >> 2);
        } else if (GameCanvas.consumeKey(4)) {
            this.cursor = ++this.cursor >= this.listCount ? this.listCount - 1 : this.cursor;
            this.previewX = -120 + (this.positionTable[GameSession.mapEntries[this.listItems[this.cursor]][0]][0] >> 1) + (this.positionTable[GameSession.mapEntries[this.listItems[this.cursor]][0]][2] >> 2);
            this.previewY = -166 + (this.positionTable[GameSession.mapEntries[this.listItems[this.cursor]][0]][1] >> 1) + (this.positionTable[GameSession.mapEntries[this.listItems[this.cursor]][0]][3] >> 2);
        } else {
            if (GameCanvas.consumeKey(4112)) {
                GameScene.isLoading = false;
                if (GameSession.mapEntries[this.listItems[this.cursor]][0] != GameSession.mapId) {
                    GameSession.mapX = GameSession.mapEntries[this.listItems[this.cursor]][1];
                    GameSession.mapY = GameSession.mapEntries[this.listItems[this.cursor]][2];
                    GameSession.sceneId = GameSession.mapEntries[this.listItems[this.cursor]][0];
                    return GameSession.mapEntries[this.listItems[this.cursor]][0];
                }
                return -1;
            }
            // Back only clears isLoading and returns −1.
            if (GameCanvas.consumeKey(8192)) {
                GameScene.isLoading = false;
            }
        }
        return -1;
    }

    // The world map: each open area at half size around the one under the cursor
    public final void drawMap(Graphics graphics) {
        // Clears a 240 × 300 area. Each area is outlined at half size, shifted by
        // previewX/previewY; the one under the cursor uses the highlight colour.
        Painter.fillBox(graphics, 0, 0, 0, 240, 300);
        for (int i = 0; i < this.listCount; i++) {
            short[] area = this.positionTable[GameSession.mapEntries[this.listItems[i]][0]];
            graphics.setColor(i == this.cursor ? 16776960 : 16777215);
            graphics.drawRect((area[0] >> 1) - this.previewX, (area[1] >> 1) - this.previewY, area[2] >> 1, area[3] >> 1);
        }
    }

    public final void startStory(byte storyId, byte imageId) {
        loading = true;
        loadStory(storyId, imageId);
    }

    /**
     * Draws the page image, then the current page of text: earlier lines of the page in full and
     * the current line up to charPos. Each glyph is drawn four times offset by one pixel in colour
     * 0, then once on top in 16777215, which outlines it. Lines are centred on x 120 and 20 px
     * apart from y 102.
     */
    public final void drawStory(Graphics graphics) {
        if (this.pageImage != null) {
            Painter.drawImageFrame(graphics, this.pageImage, 0, 120, 150, 3);
        }
        if (this.textLines != null) {
            this.listCount = this.linePos % 5;
            this.scrollOffset = this.linePos / 5 * 5;
            graphics.setColor(0);
            for (int line = 0; line <= this.listCount; line++) {
                if (line == this.listCount) {
                    for (int i = 0; i <= this.charPos; i++) {
                        graphics.setColor(0);
                        // A 6-glyph line starts at x 120 − 36 = 84.
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12,
                                102 + line * 20 - 1);
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12,
                                102 + line * 20 + 1);
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12 - 1,
                                102 + line * 20);
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12 + 1,
                                102 + line * 20);
                        graphics.setColor(16777215);
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12, 102 + line * 20);
                    }
                } else {
                    for (int i = 0; i < this.textLines[this.scrollOffset + line].length; i++) {
                        graphics.setColor(0);
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12,
                                102 + line * 20 - 1);
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12,
                                102 + line * 20 + 1);
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12 - 1,
                                102 + line * 20);
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12 + 1,
                                102 + line * 20);
                        graphics.setColor(16777215);
                        Painter.drawPixelGlyph(graphics, this.textLines[this.scrollOffset + line][i], -1, 120 - this.textLines[this.scrollOffset + line].length * 12 / 2 + i * 12, 102 + line * 20);
                    }
                }
            }
        }
        graphics.setColor(16777215);
        Painter.drawGlyphs(graphics, spriteIds[13][0], -1, 215, 300 - TextStyle.fontHeight - 2, 0);
    }

    /**
     * Advances textPos by scrollSpeed units per frame and charPos by one character whenever
     * textPos is a multiple of 5. Holding key 16 adds four times as many units and one character
     * every frame. Back ends the story at once. When textPos reaches textLength − 2, a text story
     * ends, while an image-only page waits for key 4112.
     */
    public final void updateStory() {
        if (this.textPos >= this.textLength - 2) {
            if (this.textLines != null) {
                endStory();
                return;
            }
            if (GameCanvas.consumeKey(4112)) {
                endStory();
                return;
            }
        } else {
            if (GameCanvas.consumeKey(8192)) {
                endStory();
            } else if (GameCanvas.isKeyHeld(16) && this.textLines != null) {
                this.textPos += this.scrollSpeed << 2;
                this.charPos++;
            } else {
                this.textPos += this.scrollSpeed;
                if (this.textPos % 5 == 0) {
                    this.charPos++;
                }
            }
            // At the end of a line the next line starts. After every fifth line, or the last line,
            // Thread.sleep blocks the calling thread for one second.
            if (this.textLines != null && this.charPos >= this.textLines[this.linePos].length) {
                this.charPos = 0;
                this.linePos++;
                if (this.linePos % 5 == 0 || this.linePos >= this.textLines.length) {
                    if (this.linePos >= this.textLines.length) {
                        endStory();
                    }
                    // pause after each full page of text
                    try {
                        Thread.sleep(1000L);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clears the running flag and drops the image and text, which also sends drawStory and
     * updateStory to their no-text paths.
     */
    private void endStory() {
        loading = false;
        this.pageImage = null;
        this.textLines = null;
    }

    /**
     * Opens the trade window for a stage. listCount becomes the length of menuTable[stage], and
     * resetCursor then clears the selection but leaves listCount alone. GameScene.showEncounter is
     * set here and cleared by back in updateTrade step 0.
     */
    public final void openShop(int area, int stage) {
        this.areaId = area;
        this.stageId = stage;
        resetShopList();
        this.listCount = GameSession.menuTable[stage].length;
        resetCursor();
        GameScene.showEncounter = true;
        this.subMode = 0;
    }

    /**
     * Starts a five-step wait: the counters and ticks are cleared, and GameScene.skipRender is
     * set.
     */
    public final void startWait(int area, int stage) {
        this.areaId = area;
        this.stageId = stage;
        resetCursor();
        GameScene.skipRender = true;
        this.waitTicks = 0;
        this.waitStep = 0;
        // Every counter is cleared so each step again needs three bumps.
        for (int i = 0; i < this.waitCounters.length; i++) {
            this.waitCounters[i] = 0;
        }
    }

    /**
     * Each call adds a tick. Every 21st call bumps the current step's counter, and after its third
     * bump the counter is held at 2 and the next step begins. Returns false once all five steps
     * are done, at the 315th call (5 × 3 × 21).
     */
    public final boolean updateWait() {
        this.waitTicks++;
        if (this.waitTicks > 20) {
            this.waitCounters[this.waitStep]++;
            this.waitTicks = 0;
            if (this.waitCounters[this.waitStep] > 2) {
                this.waitCounters[this.waitStep] = 2;
                this.waitStep++;
            }
        }
        if (this.waitStep == this.waitCounters.length) {
            return false;
        }
        return true;
    }

    /**
     * Trade window. Step 0 chooses between the buy tab (cursor 0, items from menuTable[stageId])
     * and the sell tab (cursor 1, the inventory) with key 3. Step 1 moves in a six-by-four grid.
     * Step 2 is the option popup. Step 3 buys, 4 sells, 5 runs the ItemShop overlay, and 6 assigns
     * a quick slot.
     */
    public final void updateTrade() {
        switch (this.subMode) {
            case 0:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    GameScene.showEncounter = false;
                    return;
                }
                // Switching tabs rebuilds listCount: the buy tab uses the stage's menuTable
                // length, and the sell tab uses the last non-empty inventory slot plus one.
                if (GameCanvas.consumeKey(3)) {
                    this.cursor = this.cursor == 1 ? 0 : 1;
                    if (this.cursor == 0) {
                        resetShopList();
                        this.listCount = GameSession.menuTable[this.stageId].length;
                        return;
                    }
                    resetListPosition();
                    return;
                }
                if (GameCanvas.consumeKey(4116) && this.listCount > 0) {
                    this.selectedCol = 0;
                    this.subMode = 1;
                    return;
                }
                break;
            case 1:
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 0;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    // Four visible rows here, so scrolling starts from row 3 and stops when rows −
                    // 4 is reached.
                    this.scrollOffset = (this.selectedRow == 3 && this.scrollOffset < ((this.listCount % 6 == 0) ? (this.listCount / 6) : (this.listCount / 6 + 1)) - 4) ? this.scrollOffset + 1 : this.scrollOffset;
                    this.selectedRow = (++this.selectedRow > 3) ? 3 : ((this.selectedRow < ((this.listCount % 6 == 0) ? (this.listCount / 6) : (this.listCount / 6 + 1))) ? this.selectedRow : (this.selectedRow - 1));
                    if ((this.selectedRow + this.scrollOffset) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.selectedRow + this.scrollOffset) * 6 - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    if (this.scrollOffset == 0 && this.selectedRow == 0) {
                        this.subMode = 0;
                    }
                    this.scrollOffset = (this.selectedRow == 0 && this.scrollOffset > 0) ? this.scrollOffset - 1 : this.scrollOffset;
                    this.selectedRow = --this.selectedRow < 0 ? 0 : this.selectedRow;
                    if ((this.selectedRow + this.scrollOffset) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.selectedRow + this.scrollOffset) * 6 - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.selectedCol = ++this.selectedCol > 5 ? 0 : this.selectedCol;
                    if ((this.selectedRow + this.scrollOffset) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.selectedRow + this.scrollOffset) * 6 - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    this.selectedCol = --this.selectedCol < 0 ? 5 : this.selectedCol;
                    if ((this.selectedRow + this.scrollOffset) * 6 + this.selectedCol > this.listCount - 1) {
                        this.selectedCol = this.listCount - (this.selectedRow + this.scrollOffset) * 6 - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // The buy tab uses option group 1 (buy, close). In the sell tab the group
                    // depends on the item. Items not of type 3 get group 3 (sell, close). Type-3
                    // items also get group 3 when their kind is 23 or 25, kind 22 above player
                    // level 36, or kind 24 outside levels 37–62. Kinds 8 and 21 get group 2 (quick
                    // slot, use, sell, close), and the rest get group 4 (use, sell, close).
                    this.subIndex = 1 + this.cursor;
                    if (this.cursor == 1) {
                        this.listItems = GameState.inventory[1][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol];
                        if (this.listItems[0] != 3) {
                            this.subIndex = 3;
                        } else if (GameData.attributes[this.listItems[0]][this.listItems[1]][6] != 23 && GameData.attributes[this.listItems[0]][this.listItems[1]][6] != 25
                                && (GameData.attributes[this.listItems[0]][this.listItems[1]][6] != 22 || GameState.level <= 36)
                                && (GameData.attributes[this.listItems[0]][this.listItems[1]][6] != 24 || GameState.level > 36 && GameState.level < 63)) {
                            if (GameData.attributes[this.listItems[0]][this.listItems[1]][6] != 8 && GameData.attributes[this.listItems[0]][this.listItems[1]][6] != 21) {
                                this.subIndex = 4;
                            } else {
                                this.subIndex = 2;
                            }
                        } else {
                            this.subIndex = 3;
                        }
                    }
                    this.subMode = 2;
                    return;
                }
                break;
            case 2:
                if (GameScene.pendingDialog) {
                    // Closing a message returns to the grid, or to the tab row when the list is
                    // empty.
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        if (this.listCount <= 0) {
                            this.subMode = 0;
                            return;
                        }
                        this.optionIndex = 0;
                        this.subMode = 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.optionIndex = 0;
                    this.subMode = 1;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    this.optionIndex = ++this.optionIndex >= menuOptions[this.subIndex].length ? 0 : this.optionIndex;
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    this.optionIndex = --this.optionIndex < 0 ? menuOptions[this.subIndex].length - 1 : this.optionIndex;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (menuOptions[this.subIndex][this.optionIndex]) {
                        case 0:
                            // Option 0 exists only in group 2 and opens the quick-slot step at
                            // slot 0.
                            this.quickSlot = 0;
                            this.subMode = 6;
                            break;
                        case 2:
                            this.listItems = GameState.inventory[1][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol];
                            this.quantity = this.listItems[2];
                            this.totalPrice = GameData.attributes[this.listItems[0]][this.listItems[1]][2] * this.quantity;
                            this.subMode = 4;
                            return;
                        case 7:
                            this.quantity = 1;
                            // The buy price comes from the stage's menuTable row, again × 15 / 10.
                            this.totalPrice = GameData.attributes[GameSession.menuTable[this.stageId][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][0]][GameSession.menuTable[this.stageId][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][1]][2] * 15 / 10;
                            this.subMode = 3;
                            return;
                        case 11:
                            this.optionIndex = 0;
                            this.subMode = 1;
                            return;
                        case 16:
                            // listItems was set to the selected inventory slot when the sell-tab
                            // popup opened. Use is refused for kind 8 at full HP and for kind 20
                            // while effects[13][0] > 0. When applyEffects fails, a player level of
                            // 63 or more picks the level message.
                            if (GameData.attributes[this.listItems[0]][this.listItems[1]][6] == 8 && GameState.player.hp >= GameState.player.getStat((byte) 3)) {
                                Dialog.getInstance().setText(5, "生命值已满！".toCharArray());
                                return;
                            }
                            if (GameData.attributes[this.listItems[0]][this.listItems[1]][6] == 20 && GameState.player.effects[13][0] > 0) {
                                Dialog.getInstance().setText(5, "冷却中！".toCharArray());
                                return;
                            }
                            if (!GameState.getInstance().applyEffects(this.listItems[0], this.listItems[1])) {
                                if (GameState.level >= 63) {
                                    Dialog.getInstance().setText(5, "等级已满！".toCharArray());
                                    return;
                                }
                                Dialog.getInstance().setText(5, "此时不能使用！".toCharArray());
                                return;
                            }
                            // The slot may now be empty, so listCount is recounted and the
                            // selection stepped back as on the inventory screen.
                            this.listCount = 0;
                            for (int i = GameState.inventory[1].length - 1; i >= 0; i--) {
                                if (GameState.inventory[1][i][2] != 0) {
                                    this.listCount = i + 1;
                                    break;
                                }
                            }
                            if (this.listCount <= 0) {
                                this.optionIndex = 0;
                                this.subMode = 0;
                            } else if ((this.selectedRow + this.scrollOffset) * 6 + this.selectedCol >= this.listCount) {
                                this.selectedCol--;
                                if (this.selectedCol < 0) {
                                    if (this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                    } else {
                                        this.selectedRow--;
                                    }
                                    this.selectedCol = 5;
                                }
                            }
                            Dialog.getInstance().setText(5, "物品使用成功！".toCharArray());
                            if (this.cursor == 1) {
                                recountList();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        // Outcome 1 opens the ItemShop overlay and ends at step 5; outcome 2
                        // returns to the grid.
                        switch (this.purchaseResult) {
                            case 1:
                                this.subMode = 2;
                                ItemShop.getInstance().enter(ItemShop.codesB, 2);
                                GameScene.showMessage = true;
                                this.subMode = 5;
                                return;
                            case 2:
                                this.optionIndex = 0;
                                this.subMode = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    this.quantity = --this.quantity < 1 ? 100 : this.quantity;
                    this.totalPrice = this.quantity * GameData.attributes[GameSession.menuTable[this.stageId][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][0]][GameSession.menuTable[this.stageId][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][1]][2] * 15 / 10;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.quantity = ++this.quantity > 100 ? 1 : this.quantity;
                    this.totalPrice = this.quantity * GameData.attributes[GameSession.menuTable[this.stageId][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][0]][GameSession.menuTable[this.stageId][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][1]][2] * 15 / 10;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // A shortage records outcome 1 and leaves coins and items untouched.
                    if (GameState.coins < this.totalPrice) {
                        Dialog.getInstance().setText(5, "金钱不足！".toCharArray());
                        this.purchaseResult = 1;
                        return;
                    }
                    Dialog.getInstance().setText(5, "购买成功！".toCharArray());
                    GameState.getInstance();
                    GameState.addCoins(-this.totalPrice);
                    // Coins are taken first, then the entry built from the stage's row and the
                    // quantity is added.
                    GameState.getInstance().addItem(GameData.createEntry(GameSession.menuTable[this.stageId][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][0], GameSession.menuTable[this.stageId][(this.scrollOffset + this.selectedRow) * 6 + this.selectedCol][1], this.quantity));
                    this.purchaseResult = 2;
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 2;
                    return;
                }
                break;
            case 4:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        this.listCount = 0;
                        for (int i = GameState.inventory[1].length - 1; i >= 0; i--) {
                            if (GameState.inventory[1][i][2] != 0) {
                                this.listCount = i + 1;
                                break;
                            }
                        }
                        if (this.listCount <= 0) {
                            this.optionIndex = 0;
                            this.subMode = 0;
                            return;
                        }
                        this.optionIndex = 0;
                        this.subMode = 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // The sale quantity wraps between 1 and the stack size, with no markup on the
                    // total.
                    this.quantity = --this.quantity < 1 ? this.listItems[2] : this.quantity;
                    this.totalPrice = GameData.attributes[this.listItems[0]][this.listItems[1]][2] * this.quantity;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.quantity = ++this.quantity > this.listItems[2] ? 1 : this.quantity;
                    this.totalPrice = GameData.attributes[this.listItems[0]][this.listItems[1]][2] * this.quantity;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    GameState.getInstance();
                    // Coins are added before the items are removed; the selection is then stepped
                    // back if it points past the new end.
                    GameState.addCoins(this.totalPrice);
                    GameState.getInstance().consumeItem(this.listItems[0], this.listItems[1], this.quantity);
                    this.listCount = 0;
                    for (int i = GameState.inventory[1].length - 1; i >= 0; i--) {
                        if (GameState.inventory[1][i][2] != 0) {
                            this.listCount = i + 1;
                            break;
                        }
                    }
                    if (this.listCount <= 0) {
                        this.optionIndex = 0;
                        this.subMode = 0;
                    } else if ((this.selectedRow + this.scrollOffset) * 6 + this.selectedCol >= this.listCount) {
                        this.selectedCol--;
                        if (this.selectedCol < 0) {
                            if (this.scrollOffset > 0) {
                                this.scrollOffset--;
                            } else {
                                this.selectedRow--;
                            }
                            this.selectedCol = 5;
                        }
                    }
                    if (this.cursor == 1) {
                        recountList();
                    }
                    Dialog.getInstance().setText(5, "出售成功！".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.subMode = 2;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    this.optionIndex = 0;
                    this.subMode = 1;
                    return;
                }
                break;
            case 5:
                if (!ItemShop.getInstance().update()) {
                    GameScene.showMessage = false;
                    GameScene.requestRedraw();
                    this.subMode = 2;
                    return;
                }
                break;
            case 6:
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                        this.quickSlot = 0;
                        this.subMode = 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Slots wrap through 0–3.
                    this.quickSlot = --this.quickSlot < 0 ? 3 : this.quickSlot;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    this.quickSlot = ++this.quickSlot > 3 ? 0 : this.quickSlot;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    this.listItems = GameState.inventory[1][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol];
                    GameState.getInstance();
                    // The slot is given the selected item's type and id, read again from the
                    // inventory here.
                    GameState.setShortcut(this.quickSlot, this.listItems[0], this.listItems[1]);
                    Dialog.getInstance().setText(5, "设置成功！".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    this.quickSlot = 0;
                    this.subMode = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws two framed areas, the two tab labels with the active one raised, a six-by-four grid of
     * 30 px cells, the items of the active tab, the preview text, and the overlay for subMode.
     */
    public final void drawTrade(Graphics graphics) {
        graphics.setColor(2237484);
        graphics.fillRect(10, 50, 220, 135);
        graphics.fillRect(10, 187, 220, 70);
        Painter.drawFramedBox(graphics, 10, 50, 220, 135, false);
        Painter.drawFramedBox(graphics, 10, 187, 220, 70, true);
        drawScrollBar(graphics, 135, 214, 50);
        graphics.setColor(2237484);
        // The tab background sits under the active tab, at x 12 for buy and 123 for sell.
        graphics.fillRect(12 + this.cursor * 111, 30, 105, 23);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 6; col++) {
                graphics.setColor(8395583);
                graphics.drawRect(23 + col * 30, 57 + row * 30, 29, 29);
                Painter.drawPanel(graphics, 24 + col * 30, 58 + row * 30, 28, 28, false);
            }
        }
        for (int i = 0; i < 2; i++) {
            // spriteIds[6][1 − i] puts the row-1 label on the left tab. The inactive tab moves 2
            // px left and 1 px down.
            Painter.drawGlyphs(graphics, spriteIds[6][1 - i], this.cursor == i ? 2 : 4, 65 + i * 111 - (this.cursor == i ? 0 : 2),
                    41 + (this.cursor == i ? 0 : 1), 2);
        }
        int end = this.listCount;
        // end is capped at the fourth visible row, (scrollOffset + 4) × 6.
        if ((this.scrollOffset + 4) * 6 < this.listCount) {
            end = (this.scrollOffset + 4) * 6;
        }
        if (this.cursor == 0) {
            // The buy tab draws icons only, while the sell tab below also draws stack counts.
            for (int i = this.scrollOffset * 6; i < end; i++) {
                drawItemIcon(graphics, GameSession.menuTable[this.stageId][i][0], GameSession.menuTable[this.stageId][i][1], 52 + i % 6 * 30, 86 + (i / 6 - this.scrollOffset) * 30);
            }
            this.previewX = GameSession.menuTable[this.stageId][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][0];
            this.previewY = GameSession.menuTable[this.stageId][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol][1];
        } else {
            for (int i = this.scrollOffset * 6; i < end; i++) {
                drawItemSlot(graphics, GameState.inventory[1][i][0], GameState.inventory[1][i][1], GameState.inventory[1][i][2], 52 + i % 6 * 30,
                        86 + (i / 6 - this.scrollOffset) * 30);
            }
            short[] item = GameState.inventory[1][(this.selectedRow + this.scrollOffset) * 6 + this.selectedCol];
            this.previewX = item[0];
            this.previewY = item[1];
        }
        if (this.listCount > 0) {
            drawItemName(graphics, this.previewX, this.previewY, 25, 195, 0);
            Painter.drawGlyphs(graphics, spriteIds[8][8], 3, 120, 195, 0);
            Painter.drawNumber(graphics, GameData.attributes[this.previewX][this.previewY][2] * 15 / (this.cursor == 0 ? 10 : 15), 145, 195, 7, 0);
            drawItemDescription(graphics, this.previewX, this.previewY, 19, 210, 17);
        }
        this.arrowTick++;
        if (this.arrowTick > 5) {
            this.arrowTick = 0;
        }
        switch (this.subMode) {
            case 0:
                drawCursor(graphics, 2, 74, 16, 27 + this.cursor * 111, 32);
                return;
            case 1:
                // The grid cursor sits at (24 + 30·col, 58 + 30·row).
                drawCursor(graphics, 1, 27, 27, 24 + this.selectedCol * 30, 58 + this.selectedRow * 30);
                return;
            case 2:
                drawCursor(graphics, 2, 27, 27, 24 + this.selectedCol * 30, 58 + this.selectedRow * 30);
                drawBox(graphics, 90, 150 - menuOptions[this.subIndex].length * 18 / 2 - 20, 60, menuOptions[this.subIndex].length * 18 + 34, false);
                drawCursor(graphics, 2, 26, 14, 106, 150 - menuOptions[this.subIndex].length * 18 / 2 - 2 + this.optionIndex * 18);
                for (int i = 0; i < menuOptions[this.subIndex].length; i++) {
                    Painter.drawGlyphs(graphics, spriteIds[8][menuOptions[this.subIndex][i]], this.optionIndex == i ? 3 : 0, 120,
                            150 - menuOptions[this.subIndex].length * 18 / 2 + 6 + i * 18, 2);
                }
                return;
            case 3:
                drawCursor(graphics, 2, 27, 27, 24 + this.selectedCol * 30, 58 + this.selectedRow * 30);
                drawBox(graphics, 60, 94, 120, 106, true);
                Painter.drawGlyphs(graphics, spriteIds[8][7], 0, 120, 114, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][3], 0, 90, 133, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][4], 0, 90, 151, 2);
                Painter.drawNumber(graphics, this.quantity, 137, 133, 1, 3);
                Painter.drawNumber(graphics, this.totalPrice, 137, 151, 1, 3);
                if (this.quantity > 1) {
                    Painter.drawTriangle(graphics, 115 + (this.arrowTick % 5 == 0 ? 2 : 0), 128, 5, 0);
                }
                if (this.quantity < 100) {
                    Painter.drawTriangle(graphics, 157 - (this.arrowTick % 5 == 0 ? 2 : 0), 128, 5, 1);
                    return;
                }
                break;
            case 4:
                drawCursor(graphics, 2, 27, 27, 24 + this.selectedCol * 30, 58 + this.selectedRow * 30);
                drawBox(graphics, 60, 94, 120, 106, true);
                Painter.drawGlyphs(graphics, spriteIds[8][2], 0, 120, 114, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][3], 0, 90, 133, 2);
                Painter.drawGlyphs(graphics, spriteIds[8][4], 0, 90, 151, 2);
                Painter.drawNumber(graphics, this.quantity, 137, 133, 1, 3);
                Painter.drawNumber(graphics, this.totalPrice, 137, 151, 1, 3);
                if (this.quantity > 1) {
                    Painter.drawTriangle(graphics, 115 + (this.arrowTick % 5 == 0 ? 5 : 0), 128, 5, 0);
                }
                // The right arrow hides once the quantity equals the stack size.
                if (this.quantity < this.listItems[2]) {
                    Painter.drawTriangle(graphics, 157 - (this.arrowTick % 5 == 0 ? 5 : 0), 128, 5, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Story text units added per frame; holding key 16 multiplies this by 4 through << 2.
     */
    private byte scrollSpeed = 1;
    /**
     * Five units per character. As a short it holds up to 32767, which is 6553 characters.
     */
    private short textLength = 0;
    /**
     * Progress in text units; updateStory ends or waits once it reaches textLength − 2.
     */
    private short textPos = 0;
    /**
     * Story lines from loadStory, one glyph array per line; null when no text story is running.
     */
    private short[][] textLines;
    /**
     * Current line. It is a byte, so at most 127.
     */
    private byte linePos;
    /**
     * Last character index shown on the current line; drawStory draws it inclusively.
     */
    private byte charPos;
    private Image pageImage;
    /**
     * Stored by openShop and startWait.
     */
    private int areaId;
    /**
     * Row of GameSession.menuTable listed in the trade window's buy tab.
     */
    private int stageId;

    /**
     * Counts calls toward the next bump; reset after passing 20.
     */
    public int waitTicks;

    /**
     * One counter per wait step, each held at 2 once its step is done.
     */
    public int[] waitCounters = new int[5];
    /**
     * Index of the step being counted; updateWait returns false when it equals 5.
     */
    public int waitStep;
    /**
     * Five rows of four; the instance initializer below sets each row's entry 0 to −1.
     */
    private short[][] slotTable = new short[5][4];

    {
        // Java runs field initializers and instance blocks in textual order, so this block must
        // stay after the slotTable declaration; placed before it, the block would see null.
        for (int i = 0; i < slotTable.length; i++) {
            slotTable[i][0] = -1;
        }
    }
}
