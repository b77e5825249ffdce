import java.io.DataInputStream;
import java.io.IOException;

public final class GameState
{
    public Task mainTask;
    public Task subTask;
    public Task auxTask;
    public static boolean initialized = false;

    //游戏状态
    public static byte state = 0;
    public static final byte STATE_AUX = 3;        

    private static final short[] keyMasks;        //按键数组
    public static byte[] skillLevels;                    //字节数组

    public static short[][] skillSlots;
    public static int counter;
    public static int level;
    public static short[][] shortcuts;
    private static GameState instance;
    public static Hero player;
    public static short[][] itemSlots;
    public static short[][][] inventory;
    public static int coins;
    public static int[] defaultTypes;
    public static int energy;
    public static int maxEnergy;
    public static int exp;
    public static boolean dirty;
    public static int turns;
    public static boolean debtMode;
    public static boolean ready;
    public static boolean checked;
    private int shopTimer;
    private int autoTimer;
    private boolean alerted;
    public boolean locked;
    public boolean active;
    public boolean autoRepeat;
    public static boolean skillGroupOneActive;
    public static boolean skillGroupTwoActive;
    public boolean canBuy;
    
    private GameState()
    {
        shopTimer = 0;
        autoTimer = 0;
        locked = false;
        active = false;
        autoRepeat = false;
        canBuy = true;
        this.initialize();
    }
    
    private void initialize()
    {
        GameData.loadTables();
        this.loadData();
    }
    
    public static GameState createInstance()
    {
        instance = new GameState();
        return instance;
    }
    
    public static GameState getInstance()
    {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }
    
    //选择英雄_创建英雄
    public static Hero selectHero(final int heroIndex)
    {                
        Hero.initHero(player, "hero" + heroIndex, heroIndex);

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
        for (int i = 0; i < GameState.defaultTypes.length; ++i) {
            GameState.defaultTypes[i] = 0;
            if (i == 1) {
                GameState.defaultTypes[i] = 1;
            }
        }
        GameMenu.getInstance().reset();
        GameScene.followPlayer = false;
        GameState.dirty = false;
        GameScene.timerData[0] = 0;
        GameScene.timerData[1] = 0;
        GameScene.showMenu = false;
        GameScene.menuMode = 0;
        locked = false;
    }
            
    //加载数据
    private void loadData()
    {
        if (GameState.player == null) {
            GameState.player = new Hero();
        }       
        GameState.inventory = new short[8][1][3];
        GameState.skillSlots = new short[4][3];
        GameState.exp = 0;
        GameState.turns = 0;
        ((Character) GameState.player).hp = 30000;
        GameState.energy = 30000;

        for (byte i = 0; i < GameState.skillSlots.length; ++i) { //---GameState.skillSlots.length=4
            GameState.skillSlots[i][0] = -1;
        }
        
        GameSession.eventFlags = new boolean[10];
        GameScene.levelStars = new short[5][4];
        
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
            
            for (byte i = 0; i < GameState.itemSlots.length; ++i) {
                if (GameState.itemSlots[i] == null) {
                    GameState.itemSlots[i] = new short[4];
                }
            }
            
            itemCount = stream.readByte();               //道具数量
            
            for (byte i = 0; i < itemCount; ++i) {
                addItem(GameData.createEntry(stream.readShort(), stream.readShort(), stream.readShort()));
            }
            
            GameState.shortcuts = new short[5][3];
            
            itemCount= stream.readByte();
            
            for (byte i = 0; i < itemCount; ++i) {
                GameState.shortcuts[i][0] = stream.readShort();
                GameState.shortcuts[i][1] = stream.readShort();
            }
            
            GameState.shortcuts[4][0] = 8;
            GameState.shortcuts[4][1] = 4;
            stream.close();
        }
        catch (IOException ex) {}
        GameSession.getInstance().initMaps();
        GameSession.getInstance().initQuests();
    }
    
    //记录技能栏
    public static void setFirstSlot(final short skillSlot2)
    {
        GameState.skillSlots[0][0] = skillSlot2;
    }
    
    //增加等级
    public static void addLevel(final int newLevel)
    {
        GameState.level += newLevel;
        GameState.player.refreshStats();
        ((Character) GameState.player).hp = GameState.player.getStat((byte)3);
        
        if (newLevel > 0) {
            SpriteManager.getInstance().addRow(GameState.player, 2);
            GameScene.getInstance().enqueueMessage(new short[] { 3 });
        }
        else if (newLevel < 0) {
            GameState.exp = 0;
        }
    }
    
    //按等级扣除费用
    private static void applyLevelCost()
    {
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
        GameState.exp += exp;
        if (GameState.exp < 0) {
            GameState.exp = 0;
        }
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
        return ((GameState.level * GameState.level * GameState.level * 15 + GameState.level * GameState.level * 500 + 15000) / 100);
    }
    
    //增加费用
    public static void addEnergy(final int amount)
    {
        GameState.energy += amount;
        if (GameState.energy > GameState.maxEnergy) {
            GameState.energy = GameState.maxEnergy;
        }
        else if (GameState.energy < 0) {
            GameState.energy = 0;
        }
        if (GameState.energy > 0 && GameState.debtMode && (GameSession.mapId < 0 || GameSession.mapId > 7) && GameSession.mapId != 11 && GameSession.mapId != 12 && GameSession.mapId != 27 && GameSession.mapId != 28 && GameSession.mapId != 29 && GameSession.mapId != 30 && GameSession.mapId != 43) {
            GameState.player.switchHero(3);
        }
    }
    
    //玩家加钱（有符号）
    public static void addCoins(final int n) {
        int value_coin = GameState.coins;
        value_coin += n;        
        if (value_coin >= 0) {
            GameState.coins = value_coin;
        }
    }

    //记录购买物品的id
    public static void setShortcut(final int n, final int n2, final int n3)
    {
        GameState.shortcuts[n][0] = (short)n2;
        GameState.shortcuts[n][1] = (short)n3;
        GameState.shortcuts[n][2] = 0;
    }
    
    //界面操作功能 
    private void tryPurchase()
    {
        boolean b = false;
        short n2 = 0;
        short n3 = -1;
        for (byte i = 0; i < GameState.keyMasks.length; ++i) {
            if (GameCanvas.consumeKey(GameState.keyMasks[i])) {
                n2 = (short)i;
                n3 = (short)i;
                b = true;
                break;
            }
        }

        //这些角色在地图0-5中不能使用按键0和2
        if ((n3 == 0 || n3 == 2) && (GameState.player.heroIndex == 2 || GameState.player.heroIndex == 3) && GameSession.mapId >= 0 && GameSession.mapId <= 5) { 
            GameScene.getInstance().enqueueMessage(new short[] { 10 });
            return;
        }
        
        if (n3 == 4 && GameSession.variables[198] < 1) {
            GameScene.getInstance().enqueueMessage(new short[] { 10 });
            return;
        }
        if (b) {
            if (GameState.shortcuts[n2][2] == 0) {
                this.canBuy = true;
                switch (GameState.shortcuts[n2][0]) {
                    case 8: {
                        if (GameState.player.heroIndex == 3 || GameState.player.heroIndex == 2) {
                            if (GameState.energy >= GameSession.skillTable[GameState.shortcuts[n2][1]][4]) {
                                this.canBuy = true;
                                for (byte j = 0; j < GameState.shortcuts.length; ++j) {
                                    if (GameState.shortcuts[j][0] == 8 && GameState.shortcuts[j][1] == GameState.shortcuts[n2][1]) {
                                        GameState.shortcuts[j][2] = GameSession.skillTable[GameState.shortcuts[n2][1]][6];
                                    }
                                }

                                if (GameSession.mapId >= 0 && GameSession.mapId <= 5 && GameState.energy <= 20) {
                                    GameState.energy = 20;
                                }
                                else {
                                    GameState.energy -= GameSession.skillTable[GameState.shortcuts[n2][1]][4];
                                }
                                GameState.shortcuts[n2][2] = GameSession.skillTable[GameState.shortcuts[n2][1]][6];
                                setState(STATE_AUX);
                                this.auxTask.jumpToLabel((byte)(GameSession.skillTable[GameState.shortcuts[n2][1]][0]));
                            }
                            else {
                                this.canBuy = false;
                                GameScene.getInstance().enqueueMessage(new short[] { 0 });
                            }
                        }
                        else if (GameSession.mapId == 29) {
                            if (GameState.energy >= GameSession.skillTable[GameState.shortcuts[n2][1]][4]) {
                                this.canBuy = true;
                                for (byte j = 0; j < GameState.shortcuts.length; ++j) {
                                    if (GameState.shortcuts[j][0] == 8 && GameState.shortcuts[j][1] == GameState.shortcuts[n2][1]) {
                                        GameState.shortcuts[j][2] = GameSession.skillTable[GameState.shortcuts[n2][1]][6];
                                    }
                                }

                                if (GameSession.mapId >= 0 && GameSession.mapId <= 5 && GameState.energy <= 20) {
                                    GameState.energy = 20;
                                }
                                else {
                                    GameState.energy -= GameSession.skillTable[GameState.shortcuts[n2][1]][4];
                                }
                                GameState.shortcuts[n2][2] = GameSession.skillTable[GameState.shortcuts[n2][1]][6];

                                setState(STATE_AUX);
                                
                                this.auxTask.jumpToLabel((byte)(GameSession.skillTable[GameState.shortcuts[n2][1]][0]));
                            }
                            else{
                                this.canBuy = false;
                                GameScene.getInstance().enqueueMessage(new short[] { 0 });
                            }
                        }
                        else {
                            this.canBuy = false;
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
                switch (GameState.shortcuts[n2][0]) {
                    case 8: {
                        this.canBuy = false;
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
    public final boolean applyEffects(final int n, final int n2)
    {
        for (int i = 0; i < GameData.attributes[n][n2][5]; ++i) {
            switch (GameData.attributes[n][n2][6 + (i << 1)]) {
                case 0: {
                    if (GameData.attributes[n][n2][0] == 24 || GameData.attributes[n][n2][0] == 25 || GameData.attributes[n][n2][0] == 26) {
                        addEnergy(GameState.maxEnergy * GameData.attributes[n][n2][7 + (i << 1)] / 100);
                        break;
                    }
                    addEnergy(GameData.attributes[n][n2][7 + (i << 1)]);
                    break;
                }
                case 8: {
                    GameState.player.addHp(GameData.attributes[n][n2][7 + (i << 1)]);
                    break;
                }
                default: {
                    GameState.player.addStat(GameData.attributes[n][n2][6 + (i << 1)], GameData.attributes[n][n2][7 + (i << 1)]);
                    break;
                }
            }
        }
        consumeItem(n, n2, 1);
        return true;
    }
    
    //tab下的物品排序
    private static void sortInventory(final int n)
    {
        for (int i = 0; i < GameState.inventory[n].length - 1; ++i) {
            int n2 = i;
            for (int j = i + 1; j < GameState.inventory[n].length; ++j) {
                if (GameState.inventory[n][j][0] > GameState.inventory[n][n2][0] || (GameState.inventory[n][j][0] == GameState.inventory[n][n2][0] && GameState.inventory[n][j][1] < GameState.inventory[n][n2][1])) {
                    n2 = j;
                }
            }
            if (n2 != i) {
                final short[] array = GameState.inventory[n][i];
                GameState.inventory[n][i] = GameState.inventory[n][n2];
                GameState.inventory[n][n2] = array;
            }
        }
    }
    
    //玩家获得物品
    public final void addItem(final short[] itemEntry)
    {
        byte b = 1;

        if (7 == itemEntry[0])      //钱
        {
            b = 7;
        }
        switch (b) {
            case 7: {
                addCoins(itemEntry[2]);
                break;
            }
            default: {
                for (int i = 0; i < GameState.inventory[1].length; ++i) {
                    if (itemEntry[0] == GameState.inventory[1][i][0] && itemEntry[1] == GameState.inventory[1][i][1]) {
                        final short[] array = GameState.inventory[1][i];
                        array[2] += itemEntry[2];
                        return;
                    }
                }
                if (GameState.inventory[1][GameState.inventory[1].length - 1][0] == 0) {
                    GameState.inventory[1][GameState.inventory[1].length - 1] = itemEntry;
                    sortInventory(1);
                }
                else {
                    final short[][] inventory = new short[GameState.inventory[1].length + 5][3];
                    System.arraycopy(GameState.inventory[1], 0, inventory, 0, GameState.inventory[1].length);
                    inventory[GameState.inventory[1].length] = itemEntry;
                    GameState.inventory[1] = inventory;
                    sortInventory(1);
                }
            }
        }
    }
    
    //判断物品数量是否足够
    public final boolean hasEnough(final int n, final int n2, final int n3)
    {
        return n3 <= countItem(n, n2);
    }
    
    //查询物品总数量
    private static int countItem(final int n, final int n2)
    {
        switch (n) {
            case 7: {
                return GameState.coins;
            }
            default: {
                for (int i = 0; i < GameState.inventory[1].length; ++i) {
                    if (n == GameState.inventory[1][i][0] && n2 == GameState.inventory[1][i][1]) {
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
            if (GameState.inventory[1][i].equals(itemEntry)) {
                if (GameState.inventory[1][i][2] > 1) {
                    final short[] array = GameState.inventory[1][i];
                    final short n = 2;
                    --array[n];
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
    public final boolean consumeItem(final int n, final int n2, final int n3)
    {
        switch (n) {
            case 7: {
                if (GameState.coins >= n3) {
                    addCoins(-n3);
                    return true;
                }
                break;
            }
            default: {
                for (int i = 0; i < GameState.inventory[1].length; ++i) {
                    if (n == GameState.inventory[1][i][0] && n2 == GameState.inventory[1][i][1] && n3 <= GameState.inventory[1][i][2]) {
                        final short[] array = GameState.inventory[1][i];
                        final short n4 = 2;
                        array[n4] -= n3;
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
        if (GameState.itemSlots[0][0] != 0) {
            addItem(GameState.itemSlots[0]);
        }
        final short[] itemEntry = new short[itemToUse.length];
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
        removeItem(itemToUse);
        GameState.player.refreshStats();
    }
    
    //跑图状态下，主角状态
    public final void update() {
        handleInput();
        if (this.canBuy && (GameCanvas.keyState & 0x200) != 0x0) {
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
            GameState.player.switchHero(0);
        }

        if ((GameSession.mapId < 0 || GameSession.mapId > 5) && GameSession.mapId != 11 && GameSession.mapId != 6 && GameSession.mapId != 12 && GameSession.mapId != 7) {
            if (this.autoTimer <= 0) {
                if (GameState.energy < 100) {
                    short n2 = -1;
                    int n3 = 300000;
                    //查找背包中使用效果为加钱的道具
                    for (int i = 0; i < GameState.inventory[1].length && GameState.inventory[1][i][0] != 0; ++i) {
                        if (GameState.inventory[1][i][0] == 3 && GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][6] == 0 && GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][4] == 0 && GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][7] < n3) {
                            if (GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][0] == 24 || GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][0] == 25 || GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][0] == 26) {
                                n3 = GameState.maxEnergy * GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][7] / 100;
                            }
                            else {
                                n3 = GameData.attributes[GameState.inventory[1][i][0]][GameState.inventory[1][i][1]][7];
                            }
                            n2 = GameState.inventory[1][i][1];
                        }
                    }
                    //自动使用效果加钱
                    if (n2 != -1) {
                        addEnergy(n3);
                        consumeItem(3, n2, 1);
                        GameScene.getInstance().enqueueMessage(new short[] { 9 });
                        this.alerted = true;
                    }
                    else if (this.alerted) {
                        GameScene.getInstance().enqueueMessage(new short[] { 6 });
                        this.alerted = false;
                    }
                }
                this.autoTimer = 50;
            }
            else {
                --this.autoTimer;
            }
        }

        if (this.shopTimer <= 0) {
            if (((Character) GameState.player).hp < GameState.player.getStat((byte)3) * 3 / 10) {
                short n4 = -1;
                int n5 = 300000;
                for (int j = 0; j < GameState.inventory[1].length && GameState.inventory[1][j][0] != 0; ++j) {
                    if (GameState.inventory[1][j][0] == 3 && GameData.attributes[GameState.inventory[1][j][0]][GameState.inventory[1][j][1]][4] == 0 && GameData.attributes[GameState.inventory[1][j][0]][GameState.inventory[1][j][1]][6] == 8 && GameData.attributes[GameState.inventory[1][j][0]][GameState.inventory[1][j][1]][7] < n5) {
                        n5 = GameData.attributes[GameState.inventory[1][j][0]][GameState.inventory[1][j][1]][7];
                        n4 = GameState.inventory[1][j][1];
                    }
                }
                if (n4 != -1) {
                    GameState.player.addHp(n5);
                    consumeItem(3, n4, 1);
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
        for (int k = 0; k < GameState.shortcuts.length; ++k) {
            if (GameState.shortcuts[k][2] > 0) {
                final short[] array = GameState.shortcuts[k];
                final int n6 = 2;
                --array[n6];
            }
        }
        if (GameState.player.pickAt(GameState.player.targetX, GameState.player.targetY)) {
            if (GameState.player.selectedGem != null) {
                ScriptRunner.getInstance().tryTriggerEvent(GameState.player.selectedGem.id);
            }
            if (GameState.player.selectedTrap != null) {
                if (((Actor) GameState.player.selectedTrap).kind == 4) {
                    if (!GameScene.showOverlay) {
                        final Chest chest = (Chest)GameState.player.selectedTrap;
                        if (chest.locked) {
                            Dialog.getInstance().setTitle("\u4e0a\u9501\u5b9d\u7bb1", "", 10, 0);
                            return;
                        }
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
                else if (((Actor) GameState.player.selectedTrap).kind == 5 && !GameScene.showOverlay) {
                    Dialog.getInstance().setTitle(GameSession.entityNames[GameState.player.selectedTrap.id], "", 10, 0);
                }
            }
        }
    }
    
    //招呼NPC
    public static void forwardToNpc(final int n, final int n2, final int n3, final int[] array)
    {
        for (int i = 0; i < GameScene.unitCount; ++i) {
            if (((Actor) GameScene.units[i]).kind == 11 && GameScene.units[i].id == n) {
                ((SpeechBubble)GameScene.units[i]).start(n2, n3, array);
                break;
            }
        }
    }
    
    //传送: 下次加载的场景与位置(格)
    public final void warp(final int scene, final int col, final int row)
    {
        GameSession.sceneId = scene;
        GameSession.mapX = col << 4;
        GameSession.mapY = row << 4;
    }
    
    //重置玩家触碰过的NPC
    public static void resetTriggers()
    {
        int n = 0;
        while (true) {
            int n2 = 18;
            if (n >= GameScene.units.length) {
                break;
            }
            if (GameScene.units[n] != null && GameScene.units[n].touched) {
                GameScene.units[n].touched = false;
            }
            if (GameScene.units[n] != null && !GameScene.units[n].finished && ((Actor) GameScene.units[n]).kind == 3 && GameScene.units[n].id == n2) {
                GameScene.units[n].finished = true;
            }
            ++n;
        }
    }

    private void handleInput() {
        if (this.locked) {
            return;
        }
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
                if (GameCanvas.isKeyHeld(16)) {
                    int n = 0;
                    if (GameState.player.selectedTrap != null) {
                        switch (((Actor) GameState.player.selectedTrap).kind) {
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
                                ScriptRunner.getInstance().tryTriggerTagged(((Actor) GameState.player.selectedTrap).kind, GameState.player.selectedTrap.id);
                                break;
                            }
                        }
                    }
                    boolean autoRepeat = false;
                    if (GameState.player.heroIndex == 2 || GameState.player.heroIndex == 3) { //如果英雄索引是2或3
                        autoRepeat = true;
                    }
                    if (autoRepeat) {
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
                    tryPurchase();
                    return;
                }
                break;
            }
            case 1: {
                GameCanvas.getInstance().resetKeys();
                if (!this.mainTask.advance()) {
                    setState((byte)0);
                    this.handleInput();
                    return;
                }
                break;
            }
            case 2: {
                if (!this.subTask.advance()) {
                    setState((byte)0);
                    destroySubTask();
                    this.handleInput();
                    return;
                }
                break;
            }
            case 3: {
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
        int n = 0;
        while (true) {
            if (n >= GameScene.units.length) {
                break;
            }
            if (GameScene.units[n] != null && !GameScene.units[n].finished && ((Actor) GameScene.units[n]).kind == 7 && (GameScene.units[n].id == 22 || GameScene.units[n].id == 39)) {
                GameSession.variables[119] = 1;
                break;
            }
            ++n;
        }
    }
    
    //发送物品数量消息
    public static void sendEvent(final int n, final int n2, final int n3)
    {
        switch (n) {
            case 7: {
                GameScene.getInstance().enqueueMessage(new short[] { 5, (short)n3 });
                break;
            }
            default: {
                GameScene.getInstance().enqueueMessage(new short[] { 4, (short)n, (short)n2, (short)n3 });
                break;
            }
        }
    }
    
    //设置状态【跑动、启动主要任务、副本】
    public final void setState(final byte n)
    {
        GameState.state = n;
        switch (n) {
            case 1: {
                startMainTask();
                break;
            }
            case 3: {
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
    public final void createMainTask(int n)
    {
        if (this.mainTask != null) {
            this.mainTask.release();
            this.mainTask = null;
        }
        if (n == 0) {
            n = 1;
        }
        if (n == 3) {
            n = 2;
        }
        this.mainTask = new Task(GameState.player, 3 + n);
    }
    
    
    //创建子任务
    public final void createSubTask(final int n)
    {
        this.subTask = new Task(GameState.player, n);
        this.subTask.jumpToLabel((byte)0);
        setState((byte)2);
    }
    
    //销毁子任务
    private void destroySubTask()
    {
        this.subTask.release();
        this.subTask = null;
    }
    
    static {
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
