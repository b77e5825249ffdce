/*
 * Runs the in-game item shop as a singleton state machine: enter sets the item list, the caller
 * then calls update each frame and render to draw it. Choosing an item that is not yet bought
 * moves to state 1, where setState opens the SMS payment canvas. A bought item (negative
 * purchaseTimers entry) leads to a notice screen or the equipment-set flow. In state 5, purchase
 * sends the SMS built from loadConfig's data. On success, grantItem applies the item, marks it and
 * saves; a failed send leads to state 4, which offers a retry. Per-item data sits in static arrays
 * indexed by item id.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class ItemShop {

    /** Purchase state per item; negative once bought. */
    public static byte[] purchaseTimers = new byte[10];

    /** Item id lists. */
    public static final byte[] codesA = { 1, 6, 7, 2 };
    /**
     * Each list holds item ids that index itemNames, itemDescriptions, itemLevels, priceCodes and
     * purchaseTimers.
     */
    public static final byte[] codesB = { 2 };
    public static final byte[] codesC = { 3 };

    /** True while an SMS payment is in progress. */
    public static boolean purchasing = false;

    // ---- Item catalog ----

    private static final String[] itemNames = {
        "\u5f00\u542f\u5173\u5361",     // 开启关卡
        "\u53cc\u500d\u7ecf\u9a8c",     // 双倍经验
        "\u91d1\u94b1\u793c\u5305",     // 金钱礼包
        "\u590d\u6d3b",                 // 复活
        "\u8fde\u5347\u5341\u7ea7",     // 连升十级
        "\u5f11\u9b42\u5957\u88c5",     // 弑魂套装
        "\u708e\u6708\u4e4b\u529b",     // 炎月之力
        "\u8d85\u7ea7\u7535\u91cf",     // 超级电量
        "\u6b66\u56683",                // 武器3
        "\u6b66\u56684"                 // 武器4
    };

    /**
     * Parallel to itemNames; entries 8 and 9 are empty.
     */
    private static final String[] itemDescriptions = {
        "\u5e73\u51e1\u7684\u5c11\u5e74\u4e0e\u843d\u9b44\u7684\u5996\u65cf\u516c\u4e3b\uff0c\u5176\u4e2d\u7a76\u7adf\u53d1\u751f\u4e86\u600e\u6837\u5730\u7ea0\u845b\u7231\u604b\uff1f\u7a7f\u8d8a\u65f6\u5149\u96a7\u9053\uff0c\u5f00\u542f\u672b\u65e5\u4f20\u8bf4\u5168\u90e8\u5267\u60c5\uff0c\u5e76\u8d60\u9001\u6e38\u620f\u5e0120000\u3002",
        "\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\uff0c\u4f7f\u4f60\u5347\u7ea7\u66f4\u8f7b\u677e\uff0c\u66f4\u8fc5\u901f\u3002",
        "\u7acb\u5373\u83b7\u5f9730000\u91d1\u5e01\uff0c\u5e76\u8d60\u900110000\u91d1\u5e01\u3002",
        "\u6ee1\u72b6\u6001\u539f\u5730\u590d\u6d3b\uff0c\u540c\u65f6\u8fde\u5347\u4e09\u7ea7\u3002",
        "\u8fde\u5347\u5341\u7ea7\uff0c\u514d\u53bb\u7e41\u7410\u5237\u602a\u5347\u7ea7\u3002",
        "\u88c5\u5907\u5f11\u9b42\u5957\u88c5\uff0c\u4f53\u9a8c\u51fb\u6740\u5feb\u611f\uff01",
        "\u83b7\u5f97\u708e\u6708\u4e4b\u529b\uff0c\u4f53\u9a8c\u6740\u654c\u5feb\u611f\uff01\uff08\u589e\u52a0\u529b\u91cf\uff0c\u6700\u5927\u751f\u547d\uff0c\u9632\u5fa1\u5c5e\u6027\uff09",
        "\u7acb\u5373\u62e5\u6709\u8d85\u7ea7\u7535\u529b\uff0c\u5e76\u56de\u590d\u5168\u90e8\u80fd\u91cf\u3002\uff08\u589e\u52a0\u6700\u5927\u7535\u91cf\u4e0a\u9650\uff09",
        "",
        ""
    };

    // ---- State machine states ----
    private static final int STATE_MENU   = 0;
    /**
     * States with no constant are used as plain numbers. State 4 follows a failed send with a
     * retry prompt, state 8 waits to dismiss a dialog, and -1 starts payment like 1.
     */
    private static final int STATE_CONFIRM = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_DONE    = 3;
    private static final int STATE_BUYING  = 5;
    private static final int STATE_EQUIP   = 7;

    /**
     * Both lines are drawn in state 2, which useItem reaches when an already bought item is
     * chosen.
     */
    private static final String[] serviceTexts = {
        "\u8be5\u670d\u52a1\u5df2\u5f00\u542f",   // 该服务已开启
        "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70",    // 无需重复购买
    };

    /** Fourth string of /config.hy. */
    public static String serviceId;
    /** Third string of /config.hy. */
    public static String serverName;

    // ---- Instance fields ----
    /** Current menu state. */
    public byte state;
    /** Selected item index within current list. */
    public static byte cursor;
    /** Number of items currently displayed. */
    public byte itemCount;
    /** 0 = menu mode; otherwise the selected item is handled directly. */
    public byte mode;
    /** Set after a purchase to signal exit. */
    public boolean pendingExit = false;
    /**
     * Reset at the start of each sendSms and set only after conn.send returns; purchase requires
     * it together with the return code.
     */
    private boolean smsSent = false;
    /** Currently displayed item IDs. */
    private static byte[] itemIds;
    /** Whether the config holds SMS payment data. */
    private static boolean hasExtraInfo = false;
    /** Read from /config.hy. */
    public static int colorMask = 0xFFFFFF;
    /** First string of /config.hy. */
    public static String configName;
    private static ItemShop instance;
    /**
     * payCode and payExtra are assigned only by loadConfig when its extra-info flag is true.
     * purchase sends payExtra as the text to payCode.
     */
    private static String payCode;
    private static String payExtra;

    /** Value passed to paySms per item. */
    public static final byte[] itemLevels = {
        (byte) 4, (byte) 2, (byte) 2, (byte) 2,
        (byte) 2, (byte) 2, (byte) 2, (byte) 2,
        (byte) 2, (byte) 2, (byte) 2, (byte) 2,
        (byte) 2, (byte) 2
    };

    /** Pay code per item passed to paySms. */
    public static final String[] priceCodes = {
        "02", "05", "06", "07",
        "08", "09", "10", "11",
        "", "", "12", ""
    };

    /**
     * Set by enter and on every update; render clears it when it draws the menu, so the list is
     * drawn at most once per update.
     */
    private boolean needsRedraw = true;

    private ItemShop() {
    }

    public static ItemShop getInstance() {
        if (instance == null) {
            instance = new ItemShop();
        }
        return instance;
    }

    /** Sends through a null connection, so this always returns false. */
    public static boolean checkSmsReady() {
        try {
            ((MessageConnection) null).send(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Send an SMS to the given number.
     * @return 1 on success, 0 on failure
     */
    private synchronized int sendSms(String dest, String text) {
        // Cleared first so a failed open or send leaves it false.
        smsSent = false;
        String addr = new StringBuffer().append("sms://").append(dest).toString();
        MessageConnection conn = null;

        try {
            conn = (MessageConnection) Connector.open(addr);

            TextMessage msg = (TextMessage) conn.newMessage("text");
            msg.setAddress(addr);
            msg.setPayloadText(text);
            conn.send(msg);

            smsSent = true;
            // If close throws, the catch returns 0 even though smsSent is already true.
            conn.close();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Load shop configuration from /config.hy resource. */
    public static void loadConfig() {
        // Reads /config.hy in a fixed order. It holds four UTF strings (the second discarded), an
        // int colour mask, and a boolean that picks intro screen state 0 or 1. Then come a byte
        // and a boolean saying whether three more UTF strings follow, the first two being the pay
        // code and text. An IOException stops reading there and keeps fields already set.
        DataInputStream dis = new DataInputStream(
                getInstance().getClass().getResourceAsStream("/config.hy"));

        try {
            configName = dis.readUTF();
            String unused = dis.readUTF();   // skipped
            serverName = dis.readUTF();
            serviceId = dis.readUTF();
            colorMask = dis.readInt();

            boolean langFlag = dis.readBoolean();
            if (langFlag) {
                IntroScreen.setScreenState(0);
            } else {
                IntroScreen.setScreenState(1);
            }

            byte soundFlag = dis.readByte();
            hasExtraInfo = dis.readBoolean();

            // When the flag is false, payCode and payExtra keep their previous values (null unless
            // set before).
            if (hasExtraInfo) {
                payCode = dis.readUTF();
                payExtra = dis.readUTF();
                String parsed = dis.readUTF();
                parsed.toCharArray();
            }

            dis.close();
        } catch (IOException e) {
        }
    }

    /** Use or equip the currently selected item. */
    private void useItem() {
        // Items 5, 8 and 9 are equipment sets; once bought they go to the level check with preset
        // index id minus 5 (0, 3 or 4). Any other bought item shows state 2. Any item not yet
        // bought (timer at or above 0) moves to state 1, which starts payment.
        switch (itemIds[cursor]) {
            case 5:
            case 8:
            case 9:
                if (purchaseTimers[itemIds[cursor]] >= 0) {
                    setState(STATE_CONFIRM);
                } else {
                    equipWithLevelCheck(itemIds[cursor] - 5);
                }
                break;

            default:
                if (purchaseTimers[itemIds[cursor]] >= 0) {
                    setState(STATE_CONFIRM);
                } else {
                    setState(STATE_SUCCESS);
                }
                break;
        }
    }

    /** Open the item shop with the given item list. Mode 0 shows the menu; other modes handle the first item directly. */
    public final void enter(byte[] ids, int mode) {
        // The id array is kept by reference and itemCount is its length cast to a byte. For a
        // nonzero mode the cursor stays at 0, so useItem acts on the list's first item at once.
        this.mode = (byte) mode;
        cursor = 0;
        itemIds = ids;
        itemCount = (byte) itemIds.length;
        needsRedraw = true;

        switch (mode) {
            case 0:
                setState(STATE_MENU);
                break;
            default:
                useItem();
                break;
        }
    }

    /** Returns the item ID of the currently selected item. */
    public static int currentItemId() {
        return itemIds[cursor];
    }

    /** Update shop state machine each frame. @return false when the shop should close */
    public final boolean update() {
        needsRedraw = true;
        // grantItem sets this flag; checking it before the state switch makes the next update
        // close the shop.
        if (pendingExit) {
            pendingExit = false;
            GameMenu.needRedraw = true;
            return false;
        }

        switch (state) {

            case STATE_MENU:
                // While a dialog is pending, only the key with code 12304 is read, and it only
                // dismisses the dialog.
                if (GameScene.pendingDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameScene.pendingDialog = false;
                    }
                } else if (GameCanvas.consumeKey(8)) {
                    // Wraps around both ways: with 4 items, key code 8 from cursor 0 gives 3, and
                    // key code 4 from 3 gives 0.
                    cursor = --cursor < 0 ? (byte) (itemCount - 1) : cursor;
                } else if (GameCanvas.consumeKey(4)) {
                    cursor = ++cursor >= itemCount ? (byte) 0 : cursor;
                } else if (GameCanvas.consumeKey(4112)) {
                    useItem();
                } else if (GameCanvas.consumeKey(8192)) {
                    return false;
                }
                break;

            // States 2 and 3 wait for the same key; in menu mode they go back to the list,
            // otherwise update returns false and the shop closes.
            case 2:
                if (GameCanvas.consumeKey(12304)) {
                    if (mode == 0) {
                        setState(STATE_MENU);
                    } else {
                        return false;
                    }
                }
                break;

            case 3:
                if (GameCanvas.consumeKey(12304)) {
                    if (mode == 0) {
                        setState(STATE_MENU);
                    } else {
                        return false;
                    }
                }
                break;

            // Key code 4096 retries the send by moving to state 5; key code 8192 gives up.
            case 4:
                if (GameCanvas.consumeKey(4096)) {
                    setState(STATE_BUYING);
                } else if (GameCanvas.consumeKey(8192)) {
                    if (mode == 0) {
                        setState(STATE_MENU);
                    } else {
                        return false;
                    }
                }
                break;

            case STATE_BUYING:
                // The whole send runs synchronously inside this frame's update.
                purchase();
                break;

            case STATE_EQUIP:
                if (GameCanvas.consumeKey(4112)) {
                    // State 7 is only entered through equipWithLevelCheck or storeItems, both of
                    // which load GameData.mapData first if it is null. The preset index is the
                    // item id minus 5, as elsewhere.
                    byte presetId = (byte) (itemIds[cursor] - 5);
                    // Each preset entry is a pair of indices; createEntry turns it into one entry
                    // with count 1, which is passed to GameState's useItem.
                    for (byte k = 0; k < GameData.mapData[presetId].length; k++) {
                        GameState.getInstance().useItem(
                            GameData.createEntry(
                                GameData.mapData[presetId][k][0],
                                GameData.mapData[presetId][k][1],
                                1));
                    }
                    String msg1 = "\u88c5\u5907\u6210\u529f"; // 装备成功
                    String msg2 = "\u8bf7\u53ca\u65f6\u5b58\u6863"; // 请及时存档
                    Dialog.getInstance().setTwoLineText(
                        msg1.toCharArray(),
                        msg2.toCharArray());
                    setState(8);
                } else if (GameCanvas.consumeKey(8192)) {
                    // storeItems ends by setting state 7, and the setState(8) below replaces that
                    // within the same frame.
                    storeItems(itemIds[cursor] - 5);
                    String msg1 = "\u7269\u54c1\u5df2\u4fdd\u5b58\u81f3\u80cc\u5305";   // 物品已保存至背包
                    String msg2 = "\u8bf7\u53ca\u65f6\u5b58\u6863";                       // 请及时存档
                    Dialog.getInstance().setTwoLineText(
                        msg1.toCharArray(),
                        msg2.toCharArray());
                    setState(8);
                }
                break;

            case 8:
                // Dismisses the dialog set by the equip, store or level-check paths.
                if (GameCanvas.consumeKey(12304)) {
                    GameScene.pendingDialog = false;
                    if (mode == 0) {
                        setState(STATE_MENU);
                    } else {
                        return false;
                    }
                }
                break;

            default:
                break;
        }

        return true;
    }

    /** Put the items of an equipment set into the bag. @param presetId index into GameData.mapData */
    private void storeItems(int presetId) {
        // Loads the preset table on first use, then adds one entry per preset pair to the bag.
        if (GameData.mapData == null) {
            GameData.loadMapData();
        }

        for (byte i = 0; i < GameData.mapData[presetId].length; i++) {
            GameState.getInstance().addItem(
                GameData.createEntry(GameData.mapData[presetId][i][0],
                                      GameData.mapData[presetId][i][1],
                                      1));
        }

        setState(STATE_EQUIP);
    }

    /** Ask to equip a set if the player's level allows it; otherwise store it in the bag. @param presetId index into GameData.mapData */
    private void equipWithLevelCheck(int presetId) {
        // Compares index 1 of each preset entry's attribute row with the player's level. One entry
        // above it sends the whole set to the bag: required levels 10 and 25 with a player at
        // level 20 store the set.
        if (GameData.mapData == null) {
            GameData.loadMapData();
        }

        boolean meetsLevel = true;
        for (byte i = 0; i < GameData.mapData[presetId].length; i++) {
            if (GameData.attributes[GameData.mapData[presetId][i][0]]
                                    [GameData.mapData[presetId][i][1]][1]
                > GameState.level) {
                meetsLevel = false;
                break;
            }
        }

        if (meetsLevel) {
            setState(STATE_EQUIP);
        } else {
            for (byte i = 0; i < GameData.mapData[presetId].length; i++) {
                GameState.getInstance().addItem(
                    GameData.createEntry(GameData.mapData[presetId][i][0],
                                          GameData.mapData[presetId][i][1],
                                          1));
            }
            String msg1 = "\u7b49\u7ea7\u4e0d\u8db3\u65e0\u6cd5\u88c5\u5907";  // 等级不足无法装备
            String msg2 = "\u7269\u54c1\u5df2\u4fdd\u5b58\u81f3\u80cc\u5305";   // 物品已保存至背包
            Dialog.getInstance().setTwoLineText(
                msg1.toCharArray(),
                msg2.toCharArray());
            setState(8);
        }
    }

    /** Switch to a new state; states 1 and -1 start the payment. @param newState the new state */
    public final void setState(int newState) {
        // The state is stored before the switch, so startPayment runs with the state already 1 or
        // -1.
        state = (byte) newState;
        switch (newState) {
            case -1:
            case 1:
                // All four per-item arrays are read with the selected id, so a valid selection
                // must exist before states 1 or -1.
                startPayment(itemIds[cursor],
                             itemNames[itemIds[cursor]],
                             itemDescriptions[itemIds[cursor]],
                             (int) itemLevels[itemIds[cursor]],
                             priceCodes[itemIds[cursor]]);
                break;

            case 0:
                GameScene.requestRedraw();
                break;

            case 8:
                GameScene.requestRedraw();
                break;
        }
    }

    /** Render the shop UI for the current state. */
    public final void render(Graphics g) {

        // Only states 0 and 8 use needsRedraw; the full-screen states repaint on every call.
        switch (state) {

            case STATE_MENU:
                if (!needsRedraw) {
                    break;
                }
                needsRedraw = false;
                GameMenu.getInstance().drawLargeBox(g);
                // Rows are spread over 150 pixels by integer division. With 4 items, row i starts
                // at 84 - halfHeight plus 0, 37, 75 or 112, and cursor 2 sits at 81 - halfHeight +
                // 75.
                GameMenu.getInstance().drawCursor(g, 0,
                        TextStyle.charWidth * 4 + 10,
                        TextStyle.fontHeight + 6,
                        (120 - TextStyle.charWidth * 2) - 5,
                        (81 - TextStyle.halfHeight) + 150 * cursor / itemCount);
                for (byte i = 0; i < itemCount; i++) {
                    Painter.drawText(g, itemNames[itemIds[i]], 120,
                            (84 - TextStyle.halfHeight) + 150 * i / itemCount,
                            17, 0xFFFFFF);
                }
                break;

            case STATE_DONE:
                Painter.fillBox(g, 0, 0, 0, 240, 320);
                Painter.drawText(g, "\u8d2d\u4e70\u6210\u529f!", 120, 152 - TextStyle.halfHeight, 17, 16439945);
                Painter.drawText(g, "\u8bf7\u6ce8\u610f\u5b58\u76d8", 120, 177 - TextStyle.halfHeight, 17, 16711680);
                Painter.drawText(g, "\u8fd4\u56de", 2, 294 - TextStyle.fontHeight, 20, 65280);
                break;

            case STATE_SUCCESS:
                Painter.fillBox(g, 0, 0, 0, 240, 320);
                for (byte i = 0; i < serviceTexts.length; i++) {
                    Painter.drawText(g, serviceTexts[i], 120,
                            (160 - TextStyle.halfHeight) + i * 25,
                            65, 16439945);
                }
                Painter.drawText(g, "\u8fd4\u56de", 2,
                        (294 - TextStyle.fontHeight),
                        20, 65280);
                break;

            case 4:
                Painter.fillBox(g, 0, 0, 0, 240, 320);
                Painter.drawText(g, "\u53d1\u9001\u5931\u8d25", 120, 152 - TextStyle.halfHeight, 17, 16439945);
                Painter.drawText(g, "\u662f\u5426\u91cd\u65b0\u53d1\u9001\uff1f", 120, 177 - TextStyle.halfHeight, 17, 16711680);
                Painter.drawYesNo(g);
                break;

            case STATE_BUYING:
                Painter.fillBox(g, 0, 0, 0, 240, 320);
                Painter.drawText(g, "\u53d1\u9001\u4e2d", 120, 152 - TextStyle.halfHeight, 17, 16439945);
                break;

            case STATE_EQUIP:
                Painter.fillBox(g, 0, 0, 0, 240, 320);
                Painter.drawText(g, "\u8d2d\u4e70\u6210\u529f", 120, 152 - TextStyle.halfHeight - TextStyle.fontHeight, 17, 16439945);
                Painter.drawText(g, "\u662f\u5426\u7acb\u5373\u88c5\u5907?", 120, 152 - TextStyle.halfHeight, 17, 16439945);
                Painter.drawYesNo(g);
                break;

            case 8:
                // In state 8 the list is drawn again only in menu mode.
                if (mode != 0) {
                    break;
                }
                if (!needsRedraw) {
                    break;
                }
                needsRedraw = false;
                GameMenu.getInstance().drawLargeBox(g);
                GameMenu.getInstance().drawCursor(g, 0,
                        TextStyle.charWidth * 4 + 10,
                        TextStyle.fontHeight + 6,
                        (120 - TextStyle.charWidth * 2) - 5,
                        (81 - TextStyle.halfHeight) + 150 * cursor / itemCount);
                for (byte i = 0; i < itemCount; i++) {
                    Painter.drawText(g, itemNames[itemIds[i]], 120,
                            (84 - TextStyle.halfHeight) + 150 * i / itemCount,
                            17, 0xFFFFFF);
                }
                break;
        }

    }

    /** Attempt to send the purchase SMS; switch to state 4 on failure. */
    private void purchase() {
        // purchasing is true only while the send is in progress; it was also set by startPayment.
        purchasing = true;

        // Success needs both a return of 1 and smsSent; anything else goes to the retry state.
        if (sendSms(payCode, payExtra) == 1 && smsSent) {
            grantItem();
        } else {
            setState(4);
        }

        purchasing = false;
        // Music restarts after every attempt, whether it succeeded or failed.
        Sound.playMusic(Sound.musicId);
    }

    /** Returns true once item 0 (level unlock) has been bought. */
    public static boolean isFirstItemBought() {
        return purchaseTimers[0] < 0;
    }

    /** Apply purchase benefits for the selected item and mark it as bought. */
    public final void grantItem() {
        // Items 0, 1, 6 and 7 get -100 and stay bought, while items 2 and 3 reset to 0 and can be
        // bought again. Ids with no case here change nothing before the save.
        switch (itemIds[cursor]) {

            case 0:
                GameState.getInstance();
                GameState.addCoins(20000);
                purchaseTimers[itemIds[cursor]] = -100;
                break;

            case 1:
                purchaseTimers[itemIds[cursor]] = -100;
                break;

            case 2:
                purchaseTimers[itemIds[cursor]] = 0;
                GameState.getInstance();
                GameState.addCoins(40000);
                break;

            case 3:
                purchaseTimers[itemIds[cursor]] = 0;
                GameState.addLevel(3);
                GameState.player.refreshStats();
                GameState.player.addHp(99999);
                GameState.addEnergy(GameState.maxEnergy);
                GameState.player.applyEffect(0, 0, 75);
                GameState.getInstance().locked = false;
                break;

            case 6:
                GameState.player.statBase[0][4] += 750;
                GameState.player.statBase[0][7] += 1380;
                GameState.player.statBase[0][3] += 4920;
                GameState.player.addHp(99999);
                purchaseTimers[itemIds[cursor]] = -100;
                break;

            case 7:
                GameState.maxEnergy += 2200;
                GameState.addEnergy(GameState.maxEnergy);
                purchaseTimers[itemIds[cursor]] = -100;
                break;
        }

        // The save name is chosen by whether saveSlot is 0.
        GameSession.getInstance()
         .save(GameSession.saveSlot == 0 ? "2012_1" : "2012_2");

        // Buying item 0, or any purchase in direct mode, sets pendingExit so the next update
        // returns false; other menu purchases go back to the list.
        if (mode == 0 && itemIds[cursor] != 0) {
            setState(STATE_MENU);
        } else {
            pendingExit = true;
        }

        GameSession.getInstance();
        // A second save through the static save() follows the named one.
        GameSession.save();
    }

    /** Show the SMS payment screen for an item. @param itemId item index @param title item name @param desc item description @param level value from itemLevels @param code pay code */
    private static void startPayment(int itemId, String title, String desc,
                                     int level, String code) {
        purchasing = true;
        // The payment canvas replaces the current display; purchasing is cleared only by purchase.
        GameCanvas.getInstance().payCanvas.paySms(
                false, itemId, title, desc, level,
                16439945, 5127726, '\n', code, "16", false, "10086");
        Display.getDisplay(Midlet.instance).setCurrent(GameCanvas.getInstance().payCanvas);
    }
}
