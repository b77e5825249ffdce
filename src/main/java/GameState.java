/*
 * Keeps the player's progress and field-play state, mostly in static fields: level, experience,
 * coins, energy, equipment, inventory, skill shortcuts and the shared Hero. The single instance is
 * built by createInstance or getInstance, and its constructor loads the GameData tables and then
 * reads starting values from the /d/init.hy resource. Each update() call runs handleInput(), which
 * either walks the hero, fires a shortcut skill or advances one of three Task scripts, picked by
 * the static state byte. It then auto-uses restore items on countdown timers, ticks shortcut
 * cooldowns and reacts to the chest or object the hero is standing on. Inventory page 1 holds
 * {type, id, count} entries kept sorted so that empty entries sit at the end, and type 7 goes to
 * coins instead.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameState
{
    /**
     * Script run while state is 1: built by createMainTask and restarted at label 0 by
     * setState(1).
     */
    public Task mainTask;
    /**
     * Script run while state is 2: built by createSubTask and released by destroySubTask once it
     * stops advancing.
     */
    public Task subTask;
    /**
     * Script run while state is STATE_AUX: created on the first setState(STATE_AUX) with script
     * 100, then reused; shortcut skills jump it to a label.
     */
    public Task auxTask;
    public static boolean initialized = false;

    //游戏状态
    public static byte state = 0;
    /**
     * State values switched on in handleInput: 0 free movement, 1 main task, 2 sub task, 3 aux
     * task.
     */
    public static final byte STATE_AUX = 3;        

    /**
     * Key bits polled in array order by useShortcut; the index of the first consumed key is also
     * the shortcut row it fires.
     */
    private static final short[] keyMasks;        //按键数组
    public static byte[] skillLevels;                    //字节数组

    /**
     * Four rows of three; loadData marks each row empty with -1 in column 0, and setFirstSlot
     * writes row 0.
     */
    public static short[][] skillSlots;
    public static int counter;
    public static int level;
    /**
     * Five rows of {type, id, cooldown}; column 2 drops by one per update call, and type 8 rows
     * are skills looked up in GameSession.skillTable by id.
     */
    public static short[][] shortcuts;
    private static GameState instance;
    public static Hero player;
    public static short[][] itemSlots;
    /**
     * Eight pages, of which only page 1 is used by the item methods here; an entry with 0 in
     * column 0 is empty.
     */
    public static short[][][] inventory;
    public static int coins;
    /**
     * resetState sets this to {0, 1}; useItem passes element 0 to createMainTask.
     */
    public static int[] defaultTypes;
    /**
     * Kept between 0 and maxEnergy by addEnergy, and raised to at least 20 on maps 0-5 by several
     * methods.
     */
    public static int energy;
    public static int maxEnergy;
    public static int exp;
    public static boolean dirty;
    public static int turns;
    /**
     * Set by selectHero when energy is positive; while set, addEnergy puts the hero in form 3
     * whenever energy stays positive, and update only drops the hero to form 0 while it is clear.
     */
    public static boolean debtMode;
    public static boolean ready;
    public static boolean checked;
    /**
     * Countdown between HP auto-use checks in update; reset to 50 after each check, so a check
     * runs once every 51 calls.
     */
    private int shopTimer;
    /**
     * Countdown between energy auto-use checks, with the same 51-call period, ticking only on maps
     * where that check applies.
     */
    private int autoTimer;
    /**
     * Shared by both auto-use checks: set when an item was used, so the next check that finds
     * nothing queues message 6 once and clears it.
     */
    private boolean alerted;
    /**
     * While true, handleInput returns at once and ignores every key; resetState clears it.
     */
    public boolean locked;
    public boolean active;
    /**
     * When set, the next hold of key 16 by hero 2 or 3 only clears this flag and consumes the key
     * instead of starting the main task.
     */
    public boolean autoRepeat;
    public static boolean skillGroupOneActive;
    public static boolean skillGroupTwoActive;
    /**
     * Outcome of the last shortcut attempt; update only handles key bit 0x200 while this is true.
     */
    public boolean shortcutUsable;
    
    private GameState()
    {
        // Instance fields are set before initialize so that loadData, which calls addItem, runs on
        // a fully set up object.
        shopTimer = 0;
        autoTimer = 0;
        locked = false;
        active = false;
        autoRepeat = false;
        shortcutUsable = true;
        this.initialize();
    }
    
    private void initialize()
    {
        // Tables load before loadData, which builds its entries with GameData.createEntry.
        GameData.loadTables();
        this.loadData();
    }
    
    public static GameState createInstance()
    {
        // Always replaces the singleton, so loadData runs again and resets level, coins,
        // experience, energy and inventory to the file values.
        instance = new GameState();
        return instance;
    }
    
    public static GameState getInstance()
    {
        // Builds the instance only on the first call; later calls return the same object.
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }
    
    //选择英雄_创建英雄
    public static Hero selectHero(final int heroIndex)
    {                
        // Reinitialises the shared player with the name "hero" plus the index, e.g. "hero2" for
        // index 2, keeping the same Hero object.
        Hero.initHero(player, "hero" + heroIndex, heroIndex);

        // On maps above 7 other than the listed ids, energy chooses the form: none gives form 0
        // with debtMode off, any positive amount gives form 3 with debtMode on.
        if (GameSession.mapId > 7 && GameSession.mapId != 11 && GameSession.mapId != 12 && GameSession.mapId != 13 && GameSession.mapId != 27 && GameSession.mapId != 28 && GameSession.mapId != 29 && GameSession.mapId != 30 && GameSession.mapId != 43) {
            if (GameState.energy <= 0) {
                GameState.debtMode = false;
                player.switchHero(0);
            }
            else if (GameState.energy > 0) {
                GameState.debtMode = true;
                player.switchHero(3);
            }
        }
        
        return player;
    }
    
    //重置状态
    public final void resetState()
    {
        // Leaves defaultTypes as {0, 1, 0, ...}: index 1 is set to 1 and every other index to 0.
        for (int i = 0; i < GameState.defaultTypes.length; ++i) {
            GameState.defaultTypes[i] = 0;
            if (i == 1) {
                GameState.defaultTypes[i] = 1;
            }
        }
        GameMenu.getInstance().reset();
        GameScene.followPlayer = false;
        GameState.dirty = false;
        // Clears both scene timers and the menu flags so the field view starts clean, and releases
        // the input lock.
        GameScene.timerData[0] = 0;
        GameScene.timerData[1] = 0;
        GameScene.showMenu = false;
        GameScene.menuMode = 0;
        locked = false;
    }
            
    //加载数据
    private void loadData()
    {
        // An existing Hero is kept so references to GameState.player stay valid across reloads.
        if (GameState.player == null) {
            GameState.player = new Hero();
        }       
        // Each page starts with a single zeroed entry, which is why addItem's first insert finds
        // an empty last slot and needs no growth.
        GameState.inventory = new short[8][1][3];
        GameState.skillSlots = new short[4][3];
        GameState.exp = 0;
        GameState.turns = 0;
        // Both start at 30000; energy is pulled down to maxEnergy by the first addEnergy call.
        GameState.player.hp = 30000;
        GameState.energy = 30000;

        // A value of -1 in column 0 marks a skill slot as empty.
        for (byte i = 0; i < GameState.skillSlots.length; ++i) { //---GameState.skillSlots.length=4
            GameState.skillSlots[i][0] = -1;
        }
        
        GameSession.eventFlags = new boolean[10];
        GameScene.levelStars = new short[5][4];
        
        // Reads, in order and big-endian: short level, int coins, a byte count of (type, id)
        // equipment pairs, a byte count of (type, id, count) item triples, and a byte count of
        // (type, id) shortcut pairs.
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d/init.hy"));
        try {
            level = stream.readShort();                      //玩家等级
            GameState.coins = stream.readInt();                      //玩家金钱
            
            short itemId;
            short itemType;
            byte itemCount = stream.readByte();                      //装备数量
            
            for (byte i = 0; i < itemCount; ++i) {
                itemType = stream.readShort();                       //读取类型
                itemId = stream.readShort();                       //读取ID
                GameState.itemSlots[0] = GameData.createEntry(itemType, itemId, 1);
            }
            
            // Any equipment slot still null becomes a zeroed entry, so itemSlots[0][0] reads 0
            // when nothing is equipped, which useItem relies on.
            for (byte i = 0; i < GameState.itemSlots.length; ++i) {
                if (GameState.itemSlots[i] == null) {
                    GameState.itemSlots[i] = new short[4];
                }
            }
            
            itemCount = stream.readByte();               //道具数量
            
            for (byte i = 0; i < itemCount; ++i) {
                // Java evaluates arguments left to right, so the three shorts are read as type, id
                // and count in file order.
                addItem(GameData.createEntry(stream.readShort(), stream.readShort(), stream.readShort()));
            }
            
            GameState.shortcuts = new short[5][3];
            
            // The shortcut count must not exceed 5, the number of rows allocated just above.
            itemCount= stream.readByte();
            
            for (byte i = 0; i < itemCount; ++i) {
                GameState.shortcuts[i][0] = stream.readShort();
                GameState.shortcuts[i][1] = stream.readShort();
            }
            
            // Row 4 is forced to skill type 8, id 4, whatever the file held for it.
            GameState.shortcuts[4][0] = 8;
            GameState.shortcuts[4][1] = 4;
            stream.close();
        }
        catch (IOException ex) {}
        GameSession.getInstance().initMaps();
        GameSession.getInstance().initQuests();
    }
    
    //记录技能栏
    public static void setFirstSlot(final short companionType)
    {
        // Row 0 holds the given type.
        GameState.skillSlots[0][0] = companionType;
    }
    
    //增加等级
    public static void addLevel(final int levels)
    {
        // Also takes negative values; stats are refreshed before HP is read so HP refills to the
        // new value of stat 3.
        GameState.level += levels;
        GameState.player.refreshStats();
        GameState.player.hp = GameState.player.getStat((byte)3);
        
        // A gain adds a sprite row and queues message 3, and a loss zeroes experience.
        if (levels > 0) {
            SpriteManager.getInstance().addRow(GameState.player, 2);
            GameScene.getInstance().enqueueMessage(new short[] { 3 });
        }
        else if (levels < 0) {
            GameState.exp = 0;
        }
    }
    
    //按等级扣除费用
    private static void applyLevelCost()
    {
        // Energy cost per experience gain, chosen by 10-level bands with higher bands costing
        // more; e.g. level 25 subtracts ByteUtil.random(19, 24). Levels of 80 and above, and
        // negative levels, fall to the last branch.
        if (GameState.level >= 0 && GameState.level < 10) {
            addEnergy(-ByteUtil.random(9, 11));
        }
        else if (GameState.level >= 10 && GameState.level < 20) {
            addEnergy(-ByteUtil.random(12, 15));
        }
        else if (GameState.level >= 20 && GameState.level < 30) {
            addEnergy(-ByteUtil.random(19, 24));
        }
        else if (GameState.level >= 30 && GameState.level < 40) {
            addEnergy(-ByteUtil.random(30, 37));
        }
        else if (GameState.level >= 40 && GameState.level < 50) {
            addEnergy(-ByteUtil.random(45, 55));
        }
        else if (GameState.level >= 50 && GameState.level < 60) {
            addEnergy(-ByteUtil.random(63, 77));
        }
        else if (GameState.level >= 60 && GameState.level < 70) {
            addEnergy(-ByteUtil.random(84, 103));
        }
        else if (GameState.level >= 70 && GameState.level < 80) {
            addEnergy(-ByteUtil.random(109, 134));
        }
        else {
            addEnergy(-ByteUtil.random(135, 165));
        }
    }
    
    //增加经验值
    public static void addExperience(final int exp)
    {
        // Energy is charged before the level cap check, so a player above level 100 still pays. On
        // maps 0-5 energy below 20 is lifted to 20 instead of being charged; elsewhere no charge
        // is made once energy is 0.
        if (GameSession.mapId >= 0 && GameSession.mapId <= 5) {
            if (GameState.energy < 20) {
                GameState.energy = 20;
            }
            else {
                applyLevelCost();
            }
        }
        else if (GameState.energy <= 0) {
            GameState.energy = 0;
        }
        else {
            applyLevelCost();
        }
        if (GameState.level > 100) {
            return;
        }
        // Worked example from level 0 with a gain of 400: the need is 150, so exp becomes 250 at
        // level 1; the need there is 155, so exp becomes 95 at level 2; the need there is 171, so
        // the loop stops.
        GameState.exp += exp;
        // A negative gain floors experience at 0 and never lowers the level.
        if (GameState.exp < 0) {
            GameState.exp = 0;
        }
        // One call can raise several levels, each through addLevel, which refills HP and queues
        // the level-up message.
        while (true) {
            final int requiredExp = expForNextLevel();
            if (GameState.exp < requiredExp) {
                break;
            }
            GameState.exp -= requiredExp;
            addLevel(1);
        }
    }
    
    
    //下一级需要的经验值
    public static int expForNextLevel()
    {
        // Integer division truncates: level 10 gives (15000 + 50000 + 15000) / 100 = 800, and
        // level 1 gives 15515 / 100 = 155.
        return ((GameState.level * GameState.level * GameState.level * 15 + GameState.level * GameState.level * 500 + 15000) / 100);
    }
    
    //增加费用
    public static void addEnergy(final int amount)
    {
        // Clamps to the range 0..maxEnergy, e.g. 480 + 50 with a maximum of 500 gives 500, and 10
        // - 30 gives 0.
        GameState.energy += amount;
        if (GameState.energy > GameState.maxEnergy) {
            GameState.energy = GameState.maxEnergy;
        }
        else if (GameState.energy < 0) {
            GameState.energy = 0;
        }
        // After clamping, positive energy in debt mode outside the listed maps keeps the hero in
        // form 3.
        if (GameState.energy > 0 && GameState.debtMode && (GameSession.mapId < 0 || GameSession.mapId > 7) && GameSession.mapId != 11 && GameSession.mapId != 12 && GameSession.mapId != 27 && GameSession.mapId != 28 && GameSession.mapId != 29 && GameSession.mapId != 30 && GameSession.mapId != 43) {
            GameState.player.switchHero(3);
        }
    }
    
    //玩家加钱（有符号）
    public static void addCoins(final int amount) {
        // A change that would make coins negative is dropped entirely: with 30 coins, -50 leaves
        // 30.
        int value_coin = GameState.coins;
        value_coin += amount;        
        if (value_coin >= 0) {
            GameState.coins = value_coin;
        }
    }

    //记录购买物品的id
    public static void setShortcut(final int slot, final int type, final int id)
    {
        // The cooldown is reset to 0 so a newly bound slot can be used at once.
        GameState.shortcuts[slot][0] = (short)type;
        GameState.shortcuts[slot][1] = (short)id;
        GameState.shortcuts[slot][2] = 0;
    }
    
    //界面操作功能 
    private void useShortcut()
    {
        // Only the first consumed key in keyMasks order is handled per call; key stays -1 when
        // none was pressed, so the guards below do not fire.
        boolean pressed = false;
        short slot = 0;
        short key = -1;
        for (byte i = 0; i < GameState.keyMasks.length; ++i) {
            if (GameCanvas.consumeKey(GameState.keyMasks[i])) {
                slot = i;
                key = i;
                pressed = true;
                break;
            }
        }

        //这些角色在地图0-5中不能使用按键0和2
        if ((key == 0 || key == 2) && (GameState.player.heroIndex == 2 || GameState.player.heroIndex == 3) && GameSession.mapId >= 0 && GameSession.mapId <= 5) { 
            // Keys 0 and 2 are refused with message 10 for heroes 2 and 3 on maps 0-5.
            GameScene.getInstance().enqueueMessage(new short[] { 10 });
            return;
        }
        
        // Key 4 needs GameSession.variables[198] to be at least 1.
        if (key == 4 && GameSession.variables[198] < 1) {
            GameScene.getInstance().enqueueMessage(new short[] { 10 });
            return;
        }
        if (pressed) {
            // A cooldown of 0 in column 2 means the slot is ready; only type 8 rows do anything.
            if (GameState.shortcuts[slot][2] == 0) {
                this.shortcutUsable = true;
                switch (GameState.shortcuts[slot][0]) {
                    case 8: {
                        // Heroes 2 and 3 can cast anywhere; other heroes only on map 29, and
                        // elsewhere they get message 7.
                        if (GameState.player.heroIndex == 3 || GameState.player.heroIndex == 2) {
                            // skillTable columns used: 0 is the aux task label, 4 is the energy
                            // cost and 6 is the cooldown.
                            if (GameState.energy >= GameSession.skillTable[GameState.shortcuts[slot][1]][4]) {
                                this.shortcutUsable = true;
                                // Every row bound to the same skill id gets the cooldown, so a
                                // duplicate binding cannot skip it.
                                for (byte j = 0; j < GameState.shortcuts.length; ++j) {
                                    if (GameState.shortcuts[j][0] == 8 && GameState.shortcuts[j][1] == GameState.shortcuts[slot][1]) {
                                        GameState.shortcuts[j][2] = GameSession.skillTable[GameState.shortcuts[slot][1]][6];
                                    }
                                }

                                // On maps 0-5 with energy at or below 20 the cast is free and
                                // energy stays 20; otherwise the cost is subtracted directly, e.g.
                                // 100 - 30 = 70, without addEnergy's clamp or form switch.
                                if (GameSession.mapId >= 0 && GameSession.mapId <= 5 && GameState.energy <= 20) {
                                    GameState.energy = 20;
                                }
                                else {
                                    GameState.energy -= GameSession.skillTable[GameState.shortcuts[slot][1]][4];
                                }
                                GameState.shortcuts[slot][2] = GameSession.skillTable[GameState.shortcuts[slot][1]][6];
                                // setState must come first because it creates auxTask on first
                                // use, and the jump below would otherwise hit a null task.
                                setState(STATE_AUX);
                                this.auxTask.jumpToLabel((byte)(GameSession.skillTable[GameState.shortcuts[slot][1]][0]));
                            }
                            else {
                                // Message 0 reports too little energy for the skill.
                                this.shortcutUsable = false;
                                GameScene.getInstance().enqueueMessage(new short[] { 0 });
                            }
                        }
                        else if (GameSession.mapId == 29) {
                            if (GameState.energy >= GameSession.skillTable[GameState.shortcuts[slot][1]][4]) {
                                this.shortcutUsable = true;
                                for (byte j = 0; j < GameState.shortcuts.length; ++j) {
                                    if (GameState.shortcuts[j][0] == 8 && GameState.shortcuts[j][1] == GameState.shortcuts[slot][1]) {
                                        GameState.shortcuts[j][2] = GameSession.skillTable[GameState.shortcuts[slot][1]][6];
                                    }
                                }

                                if (GameSession.mapId >= 0 && GameSession.mapId <= 5 && GameState.energy <= 20) {
                                    GameState.energy = 20;
                                }
                                else {
                                    GameState.energy -= GameSession.skillTable[GameState.shortcuts[slot][1]][4];
                                }
                                GameState.shortcuts[slot][2] = GameSession.skillTable[GameState.shortcuts[slot][1]][6];

                                setState(STATE_AUX);
                                
                                this.auxTask.jumpToLabel((byte)(GameSession.skillTable[GameState.shortcuts[slot][1]][0]));
                            }
                            else{
                                this.shortcutUsable = false;
                                GameScene.getInstance().enqueueMessage(new short[] { 0 });
                            }
                        }
                        else {
                            this.shortcutUsable = false;
                            GameScene.getInstance().enqueueMessage(new short[] { 7 });
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else {
                switch (GameState.shortcuts[slot][0]) {
                    case 8: {
                        this.shortcutUsable = false;
                        // The slot is still cooling down, so message 1 is queued instead of
                        // casting.
                        GameScene.getInstance().enqueueMessage(new short[] { 1 });
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    //使用道具
    public final boolean applyEffects(final int type, final int id)
    {
        // attributes[type][id][5] is the effect count, and effect i is stored as a kind at 6 + 2i
        // and a value at 7 + 2i; for i = 1 that is columns 8 and 9.
        for (int i = 0; i < GameData.attributes[type][id][5]; ++i) {
            switch (GameData.attributes[type][id][6 + (i << 1)]) {
                case 0: {
                    // For rows whose column 0 is 24, 25 or 26 the value is a percentage of
                    // maxEnergy: 40 with a maximum of 500 adds 200.
                    if (GameData.attributes[type][id][0] == 24 || GameData.attributes[type][id][0] == 25 || GameData.attributes[type][id][0] == 26) {
                        addEnergy(GameState.maxEnergy * GameData.attributes[type][id][7 + (i << 1)] / 100);
                        break;
                    }
                    addEnergy(GameData.attributes[type][id][7 + (i << 1)]);
                    break;
                }
                case 8: {
                    // Kind 8 adds HP; any other kind goes to addStat with its value.
                    GameState.player.addHp(GameData.attributes[type][id][7 + (i << 1)]);
                    break;
                }
                default: {
                    GameState.player.addStat(GameData.attributes[type][id][6 + (i << 1)], GameData.attributes[type][id][7 + (i << 1)]);
                    break;
                }
            }
        }
        // One unit is consumed after the effects, and true is returned whether or not consumption
        // succeeded.
        consumeItem(type, id, 1);
        return true;
    }
    
    //tab下的物品排序
    private static void sortInventory(final int page)
    {
        // Selection sort by type descending, then id ascending, swapping array references; e.g.
        // {0},{3,2},{3,1},{5,0} becomes {5,0},{3,1},{3,2},{0}. Empty type-0 entries end up behind
        // all positive types, which addItem and update's scans depend on.
        for (int i = 0; i < GameState.inventory[page].length - 1; ++i) {
            int best = i;
            for (int j = i + 1; j < GameState.inventory[page].length; ++j) {
                if (GameState.inventory[page][j][0] > GameState.inventory[page][best][0] || (GameState.inventory[page][j][0] == GameState.inventory[page][best][0] && GameState.inventory[page][j][1] < GameState.inventory[page][best][1])) {
                    best = j;
                }
            }
            if (best != i) {
                final short[] entry = GameState.inventory[page][i];
                GameState.inventory[page][i] = GameState.inventory[page][best];
                GameState.inventory[page][best] = entry;
            }
        }
    }
    
    //玩家获得物品
    public final void addItem(final short[] itemEntry)
    {
        byte type = 1;

        // A type 7 entry adds its column 2 amount to coins and never enters the inventory.
        if (7 == itemEntry[0])      //钱
        {
            type = 7;
        }
        switch (type) {
            case 7: {
                addCoins(itemEntry[2]);
                break;
            }
            default: {
                // A matching type and id adds the count to the existing stack, and the passed
                // array is not stored.
                for (int i = 0; i < GameState.inventory[1].length; ++i) {
                    if (itemEntry[0] == GameState.inventory[1][i][0] && itemEntry[1] == GameState.inventory[1][i][1]) {
                        GameState.inventory[1][i][2] += itemEntry[2];
                        return;
                    }
                }
                // Otherwise the array itself is stored: in the last slot if that slot is empty, or
                // in a page grown by five slots. E.g. a full page of length 1 grows to 6, with the
                // item at index 1 and sorting keeping the four empty slots at the end.
                if (GameState.inventory[1][GameState.inventory[1].length - 1][0] == 0) {
                    GameState.inventory[1][GameState.inventory[1].length - 1] = itemEntry;
                    sortInventory(1);
                }
                else {
                    final short[][] grown = new short[GameState.inventory[1].length + 5][3];
                    System.arraycopy(GameState.inventory[1], 0, grown, 0, GameState.inventory[1].length);
                    grown[GameState.inventory[1].length] = itemEntry;
                    GameState.inventory[1] = grown;
                    sortInventory(1);
                }
            }
        }
    }
    
    //判断物品数量是否足够
    public final boolean hasEnough(final int type, final int id, final int amount)
    {
        // For type 7 the amount is compared with coins.
        return amount <= countItem(type, id);
    }
    
    //查询物品总数量
    private static int countItem(final int type, final int id)
    {
        switch (type) {
            case 7: {
                return GameState.coins;
            }
            default: {
                // Only the first entry with a matching type and id is counted; 0 means none.
                for (int i = 0; i < GameState.inventory[1].length; ++i) {
                    if (type == GameState.inventory[1][i][0] && id == GameState.inventory[1][i][1]) {
                        return GameState.inventory[1][i][2];
                    }
                }
                return 0;
            }
        }
    }
    
    //从道具物品包中删除道具
    private boolean removeItem(final short[] itemEntry)
    {
        for (int i = 0; i < GameState.inventory[1].length; ++i) {
            // Arrays use Object.equals, so only the very array stored in the inventory matches,
            // not an equal copy.
            if (GameState.inventory[1][i].equals(itemEntry)) {
                // Takes away one unit; the last unit turns into a zeroed entry and the page is
                // re-sorted so empties stay at the end.
                if (GameState.inventory[1][i][2] > 1) {
                    --GameState.inventory[1][i][2];
                }
                else {
                    GameState.inventory[1][i] = new short[4];
                    sortInventory(1);
                }
                return true;
            }
        }
        return false;
    }
    
    
    //消耗道具
    public final boolean consumeItem(final int type, final int id, final int amount)
    {
        // All or nothing: if coins or the first matching stack are short, nothing changes and
        // false is returned.
        switch (type) {
            case 7: {
                if (GameState.coins >= amount) {
                    addCoins(-amount);
                    return true;
                }
                break;
            }
            default: {
                for (int i = 0; i < GameState.inventory[1].length; ++i) {
                    if (type == GameState.inventory[1][i][0] && id == GameState.inventory[1][i][1] && amount <= GameState.inventory[1][i][2]) {
                        GameState.inventory[1][i][2] -= amount;
                        // A stack emptied to 0 is replaced and the page re-sorted, so scans that
                        // stop at the first empty entry still see every item.
                        if (GameState.inventory[1][i][2] == 0) {
                            GameState.inventory[1][i] = new short[4];
                            sortInventory(1);
                        }
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }
    
    //装备道具
    public final void useItem(final short[] itemToUse)
    {
        // Any equipped item goes back to the inventory first, so equipping swaps items rather than
        // losing one.
        if (GameState.itemSlots[0][0] != 0) {
            addItem(GameState.itemSlots[0]);
        }
        final short[] itemEntry = new short[itemToUse.length];
        // The equipped copy always has a count of 1 in column 2.
        for (int i = 0; i < itemToUse.length; ++i) {
            if (i != 2) {
                itemEntry[i] = itemToUse[i];
            }
            else {
                itemEntry[i] = 1;
            }
        }
        GameState.itemSlots[0] = itemEntry;
        switch (GameState.itemSlots[0][0]) {
            case 1: {
                // Equipping a type 1 item rebuilds the main task from defaultTypes[0] while
                // initialized is false.
                if (!GameState.initialized) {
                    createMainTask(GameState.defaultTypes[0]);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Removal searches by array reference, so any re-sorting done by addItem above does not
        // stop it finding itemToUse.
        removeItem(itemToUse);
        GameState.player.refreshStats();
    }
    
    //跑图状态下，主角状态
    public final void update() {
        // Order per call: input, key 0x200 handling, energy floor and form, energy and HP
        // auto-use, cooldown tick, then contact with objects.
        handleInput();
        // While variables[198] is at least 1, each call with bit 0x200 held raises softKeyIndex,
        // and once it is past 13 also dragCount, which is capped at 25.
        if (this.shortcutUsable && (GameCanvas.keyState & 0x200) != 0x0) {
            if (GameSession.variables[198] >= 1) {
                ++GameCanvas.softKeyIndex;
                if (GameCanvas.softKeyIndex > 13) {
                    ++GameCanvas.dragCount;
                }
                if (GameCanvas.dragCount >= 25) {
                    GameCanvas.dragCount = 25;
                }
            }
            else {
                GameScene.getInstance().enqueueMessage(new short[] { 10 });
            }
        }

        //地图0-5中，费用最低保持为20
        if (GameSession.mapId >= 0 && GameSession.mapId <= 5) {
            if (GameState.energy <= 20) {
                GameState.energy = 20;
            }
        }
        else if (GameState.energy <= 0 && !GameState.debtMode) {
            // Outside maps 0-5, running out of energy without debt mode drops the hero to form 0.
            GameState.player.switchHero(0);
        }

        // Energy auto-use is skipped on maps 0-7, 11 and 12.
        if ((GameSession.mapId < 0 || GameSession.mapId > 5) && GameSession.mapId != 11 && GameSession.mapId != 6 && GameSession.mapId != 12 && GameSession.mapId != 7) {
            if (this.autoTimer <= 0) {
                // Below 100 energy, the scan picks a type 3 item whose first effect is energy and
                // whose column 4 is 0, favouring a lower value in column 7, starting from 300000.
                if (GameState.energy < 100) {
                    short itemId = -1;
                    int amount = 300000;
                    //查找背包中使用效果为加钱的道具
                    for (int i = 0; i < GameState.inventory[1].length && GameState.inventory[1][i][0] != 0; ++i) {
                        if (GameState.inventory[1][i][0] == 3 && GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][6] == 0 && GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][4] == 0 && GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][7] < amount) {
                            if (GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][0] == 24 || GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][0] == 25 || GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][0] == 26) {
                                amount = GameState.maxEnergy * GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][7] / 100;
                            }
                            else {
                                amount = GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][7];
                            }
                            itemId = GameState.inventory[1][i][1];
                        }
                    }
                    //自动使用效果加钱
                    if (itemId != -1) {
                        // The chosen item's energy is added, one unit is consumed and message 9 is
                        // queued.
                        addEnergy(amount);
                        consumeItem(3, itemId, 1);
                        GameScene.getInstance().enqueueMessage(new short[] { 9 });
                        this.alerted = true;
                    }
                    else if (this.alerted) {
                        GameScene.getInstance().enqueueMessage(new short[] { 6 });
                        this.alerted = false;
                    }
                }
                // The timer restarts whether or not energy was low.
                this.autoTimer = 50;
            }
            else {
                --this.autoTimer;
            }
        }

        if (this.shopTimer <= 0) {
            // The threshold is 30% of stat 3 in integer arithmetic: with stat 3 at 1000, HP 299
            // triggers and HP 300 does not.
            if (GameState.player.hp < GameState.player.getStat((byte)3) * 3 / 10) {
                short itemId = -1;
                int amount = 300000;
                for (int j = 0; j < GameState.inventory[1].length && GameState.inventory[1][j][0] != 0; ++j) {
                    // Candidates are type 3 items with column 4 at 0 whose first effect is kind 8
                    // (HP), favouring a lower value.
                    if (GameState.inventory[1][j][0] == 3 && GameData.attributes[GameState.inventory[1][j][0]][GameState.inventory[1][j][1]][4] == 0 && GameData.attributes[GameState.inventory[1][j][0]][GameState.inventory[1][j][1]][6] == 8 && GameData.attributes[GameState.inventory[1][j][0]][GameState.inventory[1][j][1]][7] < amount) {
                        amount = GameData.attributes[GameState.inventory[1][j][0]][GameState.inventory[1][j][1]][7];
                        itemId = GameState.inventory[1][j][1];
                    }
                }
                if (itemId != -1) {
                    GameState.player.addHp(amount);
                    consumeItem(3, itemId, 1);
                    GameScene.getInstance().enqueueMessage(new short[] { 2 });
                    this.alerted = true;
                }
                else if (this.alerted) {
                    GameScene.getInstance().enqueueMessage(new short[] { 6 });
                    this.alerted = false;
                }
            }
            this.shopTimer = 50;
        }
        else {
            --this.shopTimer;
        }
        // Each shortcut cooldown drops by one per call and stops at 0.
        for (int k = 0; k < GameState.shortcuts.length; ++k) {
            if (GameState.shortcuts[k][2] > 0) {
                --GameState.shortcuts[k][2];
            }
        }
        // On contact, a gem fires its script event by id, and a kind 4 chest or kind 5 object
        // shows a prompt unless an overlay is up.
        if (GameState.player.pickAt(GameState.player.targetX, GameState.player.targetY)) {
            if (GameState.player.selectedGem != null) {
                ScriptRunner.getInstance().tryTriggerEvent(GameState.player.selectedGem.id);
            }
            if (GameState.player.selectedTrap != null) {
                if (GameState.player.selectedTrap.kind == 4) {
                    if (!GameScene.showOverlay) {
                        final Chest chest = (Chest)GameState.player.selectedTrap;
                        // A locked chest only prompts; it is opened through key 16 in handleInput.
                        if (chest.locked) {
                            Dialog.getInstance().setTitle("\u4e0a\u9501\u5b9d\u7bb1", "", 10, 0);
                            return;
                        }
                        // A chest with autoOpen scatters its loot on first contact and is marked
                        // opened so it cannot pay out twice.
                        if (chest.autoOpen) {
                            if (!GameSession.chestOpened[chest.id]) {
                                Dialog.getInstance().setTitle("\u7fe1\u7fe0", "", 10, 0);
                                GameData.scatterSprites(chest.loot, chest);
                                GameSession.chestOpened[chest.id] = true;
                                return;
                            }
                        }
                        else if (!chest.collected) {
                            Dialog.getInstance().setTitle("\u5b9d\u8d1d", "", 10, 0);
                            return;
                        }
                    }
                }
                else if (GameState.player.selectedTrap.kind == 5 && !GameScene.showOverlay) {
                    Dialog.getInstance().setTitle(GameSession.entityNames[GameState.player.selectedTrap.id], "", 10, 0);
                }
            }
        }
    }
    
    //招呼NPC
    public static void forwardToNpc(final int bubbleId, final int holdTicks, final int style, final int[] nodeData)
    {
        // Only the first unitCount units are scanned, and the first kind 11 unit with the id is
        // started; nothing happens if none matches.
        for (int i = 0; i < GameScene.unitCount; ++i) {
            if (GameScene.units[i].kind == 11 && GameScene.units[i].id == bubbleId) {
                ((SpeechBubble)GameScene.units[i]).start(holdTicks, style, nodeData);
                break;
            }
        }
    }
    
    //传送: 下次加载的场景与位置(格)
    public final void warp(final int scene, final int col, final int row)
    {
        // Only records the target; tiles become pixels by multiplying by 16, e.g. column 3 becomes
        // x = 48.
        GameSession.sceneId = scene;
        GameSession.mapX = col << 4;
        GameSession.mapY = row << 4;
    }
    
    //重置玩家触碰过的NPC
    public static void resetTriggers()
    {
        // Walks the whole units array, skipping null slots, so it is not bounded by unitCount.
        int i = 0;
        while (true) {
            if (i >= GameScene.units.length) {
                break;
            }
            if (GameScene.units[i] != null && GameScene.units[i].touched) {
                GameScene.units[i].touched = false;
            }
            // Also marks any unfinished kind 3 unit with id 18 as finished.
            if (GameScene.units[i] != null && !GameScene.units[i].finished && GameScene.units[i].kind == 3 && GameScene.units[i].id == 18) {
                GameScene.units[i].finished = true;
            }
            ++i;
        }
    }

    private void handleInput() {
        // While locked, no keys are read, so pending presses stay queued.
        if (this.locked) {
            return;
        }
        // Key 4096 switches the scene to state 2 and key 8192 opens the shop in scene state 7; on
        // map 0 both are refused with message 11.
        if (GameCanvas.consumeKey(4096) && !GameCanvas.getInstance().inputLocked) {
            if( GameSession.mapId == 0){
                GameScene.getInstance().enqueueMessage(new short[] { 11 });
                return ;
            }         
            GameScene.getInstance().setState(2);
            return;
        }
         else if( GameCanvas.consumeKey(8192)){           
            if( GameSession.mapId == 0 ){
                GameScene.getInstance().enqueueMessage(new short[] { 11 });
                return;
            }                      
            GameMenu.getInstance().reset();
            ItemShop.getInstance().enter(ItemShop.codesA, 0);
            GameScene.getInstance().setState(7);
            return ;
         }
         else if (GameState.player.effects[1][0] > 0) {
             return;
         }
        switch (GameState.state) {
            case 0: {
                // Direction keys are checked in the fixed order 8, 4, 2, 1 for directions 0-3, so
                // only one applies per call; with none held the idle animation 0 is set.
                if (GameCanvas.isKeyHeld(8)) {
                    GameState.player.setDirection((byte)0);
                    GameState.player.setAnimation(GameState.player.animationFor(1));
                    GameState.player.moveAlongFacing();
                }
                else if (GameCanvas.isKeyHeld(4)) {
                    GameState.player.setDirection((byte)1);
                    GameState.player.setAnimation(GameState.player.animationFor(1));
                    GameState.player.moveAlongFacing();
                }
                else if (GameCanvas.isKeyHeld(2)) {
                    GameState.player.setDirection((byte)2);
                    GameState.player.setAnimation(GameState.player.animationFor(1));
                    GameState.player.moveAlongFacing();
                }
                else if (GameCanvas.isKeyHeld(1)) {
                    GameState.player.setDirection((byte)3);
                    GameState.player.setAnimation(GameState.player.animationFor(1));
                    GameState.player.moveAlongFacing();
                }
                else {
                    GameState.player.setAnimation(GameState.player.animationFor(0));
                }
                // Key 16 first acts on the object underfoot: a locked chest opens through the
                // scene, an unopened chest without autoOpen drops its loot, and kind 5 runs its
                // tagged script.
                if (GameCanvas.isKeyHeld(16)) {
                    if (GameState.player.selectedTrap != null) {
                        switch (GameState.player.selectedTrap.kind) {
                            case 4: {
                                if (!GameSession.chestOpened[GameState.player.selectedTrap.id]) {
                                    final Chest chest = (Chest)GameState.player.selectedTrap;
                                    //如果是上锁宝箱
                                    if (chest.locked) {
                                        GameScene.getInstance().openChest(chest);
                                        return;
                                    }
                                    if (!chest.autoOpen) {
                                        GameData.scatterSprites(chest.loot, chest);
                                        GameSession.chestOpened[chest.id] = true;
                                    }
                                }
                                break;
                            }
                            case 5: {
                                ScriptRunner.getInstance().tryTriggerTagged(GameState.player.selectedTrap.kind, GameState.player.selectedTrap.id);
                                break;
                            }
                        }
                    }
                    boolean repeatable = false;
                    // Only heroes 2 and 3 start the main task from key 16; other heroes just
                    // consume the key.
                    if (GameState.player.heroIndex == 2 || GameState.player.heroIndex == 3) { //如果英雄索引是2或3
                        repeatable = true;
                    }
                    if (repeatable) {
                        if (this.autoRepeat) {
                            this.autoRepeat = false;
                            GameCanvas.consumeKey(16);
                        }
                        else {
                            setState((byte)1);
                        }
                    }
                    else {
                        GameCanvas.consumeKey(16);
                        return;
                    }
                }
                else {
                    // With key 16 not held, the shortcut keys are polled instead.
                    useShortcut();
                    return;
                }
                break;
            }
            case 1: {
                // Keys are cleared every call while the main task runs; when it ends, state 0
                // handling runs again in the same call.
                GameCanvas.getInstance().resetKeys();
                if (!this.mainTask.advance()) {
                    setState((byte)0);
                    this.handleInput();
                    return;
                }
                break;
            }
            case 2: {
                // A finished sub task is released and state 0 handling runs at once.
                if (!this.subTask.advance()) {
                    setState((byte)0);
                    destroySubTask();
                    this.handleInput();
                    return;
                }
                break;
            }
            case STATE_AUX: {
                // Stats are refreshed after a skill script ends, since the skill may have changed
                // them.
                if (!this.auxTask.advance()) {
                    setState((byte)0);
                    GameState.player.refreshStats();
                    this.handleInput();
                    break;
                }
                break;
            }
        }
    }
    
    //检测任务标记
    public static void checkQuestFlags()
    {
        int i = 0;
        while (true) {
            if (i >= GameScene.units.length) {
                break;
            }
            // Sets variables[119] to 1 if any unfinished kind 7 unit with id 22 or 39 exists; it
            // never resets it to 0.
            if (GameScene.units[i] != null && !GameScene.units[i].finished && GameScene.units[i].kind == 7 && (GameScene.units[i].id == 22 || GameScene.units[i].id == 39)) {
                GameSession.variables[119] = 1;
                break;
            }
            ++i;
        }
    }
    
    //发送物品数量消息
    public static void sendEvent(final int type, final int id, final int amount)
    {
        // Message layout: {5, amount} for coins, {4, type, id, amount} otherwise; values are cut
        // to short, so 70000 arrives as 4464.
        switch (type) {
            case 7: {
                GameScene.getInstance().enqueueMessage(new short[] { 5, (short)amount });
                break;
            }
            default: {
                GameScene.getInstance().enqueueMessage(new short[] { 4, (short)type, (short)id, (short)amount });
                break;
            }
        }
    }
    
    //设置状态【跑动、启动主要任务、副本】
    public final void setState(final byte newState)
    {
        // The state is stored first; state 1 restarts the main task, which must already exist via
        // createMainTask, and states 0 and 2 only store the value.
        GameState.state = newState;
        switch (newState) {
            case 1: {
                startMainTask();
                break;
            }
            case STATE_AUX: {
                if (this.auxTask == null) {
                    this.auxTask = new Task(GameState.player, 100);
                    break;
                }
                break;
            }
        }
    }
    
    //执行主要任务
    public final void startMainTask()
    {
        this.mainTask.jumpToLabel((byte)0);
    }
    
    //创建主要任务
    public final void createMainTask(int type)
    {
        // Any previous main task is released before replacement.
        if (this.mainTask != null) {
            this.mainTask.release();
            this.mainTask = null;
        }
        // Types 0 and 1 both use script 4, types 2 and 3 use script 5, and any other type uses 3 +
        // type, e.g. 4 uses script 7.
        if (type == 0) {
            type = 1;
        }
        if (type == 3) {
            type = 2;
        }
        this.mainTask = new Task(GameState.player, 3 + type);
    }
    
    
    //创建子任务
    public final void createSubTask(final int scriptId)
    {
        // The new task starts at label 0 and state 2 makes handleInput advance it on each call.
        this.subTask = new Task(GameState.player, scriptId);
        this.subTask.jumpToLabel((byte)0);
        setState((byte)2);
    }
    
    //销毁子任务
    private void destroySubTask()
    {
        // Must only run while subTask is set; it is cleared to null after release.
        this.subTask.release();
        this.subTask = null;
    }
    
    static {
        // Defaults in place before any instance exists; loadData later overwrites level, coins and
        // the inventory, and fills the null equipment and inventory entries.
        GameState.initialized = false;
        GameState.state = 0;
        keyMasks = new short[] { 32, 64, 128, 256, 512 };
        GameState.skillLevels = null;
        GameState.shortcuts = new short[5][3];
        GameState.itemSlots = new short[1][];
        GameState.inventory = new short[8][1][];
        GameState.coins = 1000;
        GameState.defaultTypes = new int[] { 0, 1 };
        GameState.energy = 0;
        GameState.maxEnergy = 500;
        GameState.debtMode = false;
        GameState.skillGroupOneActive = true;
        GameState.skillGroupTwoActive = false;
    }
}
