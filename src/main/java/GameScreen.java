import java.util.Vector;

public class GameScreen {

    static final int panelWidth = 176;
    static final int panelHeight = 204;
    static final int rowHeight = 40;
    static final int SIGNATURE = 0xbbd282;
    static final int noneIndex = 0;
    static final int itemHeight = 19;
    static final int rowCount = 5;
    static final int fontSize = 4;
    static final int fontPadding = 4;
    static final byte modeShop = 3;
    static final byte modeEquip = 6;
    static final byte modeSkill = 2;
    static final byte modeItem = 3;
    static final byte modeStatus = 2;
    static final byte DEFAULT_LEVEL = 1;

    static final int PANEL_WIDTH = 176 - 6;

    static final byte modeLimit = 20;
    static byte bonusTier;
    static final byte modeRange = 17;
    static final byte modeDefault = 1;

    static final int menuBottom = 170;
    static int soundVolume = 115;
    static int musicVolume = 83;
    static int musicTrack = 3;
    static int soundTrack = 147;

    public static int offsetX = 32;
    public static int offsetY = 58;
    static byte[] menuEntries = { 0, 1, 2, 3, 4, 5, 6 };
    static int selectedIndex;
    private static byte itemSpacing = 23;
    private static byte iconFrame = 7;
    static boolean animReverse = false;
    static byte animStep = 0;
    static final byte titleY = 25;
    static String[] menuLabels = { "\u968f\u8eab\u5546\u5e97", "\u53cc\u500d\u7ecf\u9a8c", "\u8fde\u5347\u4e09\u7ea7",
            "\u8d2d\u4e70\u91d1\u94b1", "\u98de\u884c\u529f\u80fd" };

    static int menuSelection;
    static int scrollOffset;
    static byte[] stateTable = { 0, 1, 2, 3 };
    static byte[] ratioTable = { 0, 1, 2, 3 };
    static int animTick;
    static boolean confirmOpen = false;
    static byte lineSpacing = 7;
    static int slotCount;
    static int columnX;
    static int pageIndex;
    static byte[] buffer = { 0, 1, 5, 2, 3, 4 };
    static int cursorPos;
    static byte currentTab;
    static boolean detailOpen;
    static byte[] categoryCounts = { 3, 4, 6, 5, 7 };
    static byte currentTab2;
    static byte detailMode;
    static boolean gold = false;
    static String[][] itemNames = { { "\u9b54\u87f9", "\u706b\u708e\u5973\u738b", "\u5e7b\u9b54", "\u708e\u9b54", "\u5f71\u9b54",
            "\u5de8\u50cf", "\u5de8\u9b54", "\u90aa\u6076\u9762\u5177" }, { "\u68ee\u7cbe\u7075", "\u732b\u9b54",
                    "\u90aa\u773c", "\u5730\u72f1\u4e4b\u773c", "\u571f\u722a", "\u72f1\u5c60", "\u50f5\u5c38\u5251\u58eb",
                    "\u4e0d\u6b7b\u9a91\u58eb", "\u9e1f\u4eba", "\u706b\u8759\u8760", "\u5b9d\u7bb1\u602a", "\u5de8\u4eba",
                    "\u5f71\u6b66\u8005", "\u86c7\u5973" } };
    static byte charWidth = 0;
    static final byte stateIdle = 0;
    static final byte stateActive = 1;
    static final byte stateBusy = 2;
    static final byte stateDone = 3;
    static short[][][] gridCells = {
            { { 2000, 3000, 5000 }, { 3000, 4000, 7000 }, { 4000, 5000, 9000 }, { 5000, 6000, 10000 },
                    { 6000, 8000, 12000 }, { 7000, 10000, 15000 }, { 8000, 9000, 10000 }, { 8000, 9000, 10000 } },
            { { 300, 500, 700 }, { 1600, 3200, 5000 }, { 400, 600, 800 }, { 2000, 4000, 6000 }, { 500, 1000, 1500 },
                    { 2000, 4000, 6000 }, { 750, 1500, 2400 }, { 3000, 6000, 10000 }, { 3000, 6000, 9000 },
                    { 2500, 5000, 7500 }, { 5000, 10000, 15000 }, { 4000, 8000, 12000 }, { 3500, 7000, 10500 },
                    { 5000, 10000, 15000 } } };
    static byte lineHeight = 19;
    static byte startLevel = 6;
    static String[] itemList;
    static int listRow;
    static int unitHeight;
    static boolean hasSelection;
    static boolean hasBackup = true;
    static int count;
    static short[] weaponIds;
    static byte[] rankOrder = { 1, 2, 0 };
    static byte focusIndex;
    static int totalCount;
    static int lastRow;
    static int lastColumn;
    static int baseY;
    static byte bonusFlag;
    static short bonusValue = -1;
    static byte craftState = 0;
    static int craftCost = 0;
    static short[] gearStats;
    static byte tabIndex;
    static int scrollOffset2;
    static final byte tierMax = 5;
    static byte actionState = 0;
    static boolean flagHover;
    static byte anchorX = 1;
    static byte anchorY = 7;
    static byte[] defaultSlots = { 1 };
    static byte bonusStep = 2;
    static byte bonusRate = 1;
    static byte chargeCost = 30;
    static byte cursorMode = 2;
    static byte cooldownTicks = 6;
    static byte shopMode = 1;
    static byte shopTab = 2;
    static byte[] shopRanks = { 0, 1, 2, 1 };
    static byte barPadX = 1;
    static byte barPadY = 1;
    static byte shopCap = 3;
    static byte shopMinLevel = 1;
    static byte hintX = 1;
    static byte hintY = 3;
    static int priceBase = 25;
    static int priceStep = 50;
    static int priceMax = 50;
    static int pageSize = 4;
    static short[] priceTable = new short[4];
    static byte cellOffsetX = 4;
    static byte cellOffsetY = 1;
    static int priceBonus = 68;
    static int colorHighlight = 0x482300;
    static final byte MIN_SLOT = 0;
    static final byte SLOT_ONE = 1;
    static final byte SLOT_TWO = 2;
    static final byte SLOT_THREE = 3;
    static final byte SLOT_FOUR = 4;
    static int colorText = 0x8f5e2e;
    static Vector items;
    static short[] cellHits;
    static int scrollTop;
    static int selected;
    static int selectedColor = 0xf7e0a9;
    static int borderColorLight = 0x966c48;
    static int borderColorDark = 0x593a24;
    static String[] description;
    static char[][] glyphRows = new char[2][];
    static int glyphWidth = 0x89;
    static int glyphHeight = 0x5c;
    static int glyphBase = 0x1a;
    static int dialogWidth = 0x68;
    static int dialogHeight = 0x41;
    static int frameCounter;
    static byte barWidth = 4;
    static byte barInset = 9;
    static int noneSelection = -1;
    static int animationStep;
    static byte fadeLevel = 0;
    static byte blinkCounter = 0;
    static byte confirmChoice;
    static final byte keyNone = 0;
    static final byte keyUp = 1;
    static final byte keyDown = 2;
    static final byte keyLeft = 3;
    static final byte FLAG_ALL = 4;
    static final byte MAX_TAB = 5;
    static String[] descriptions;
    static String[] aboutLines;

    static byte cellWidth = 9;
    static byte cellHeight = 9;
    static byte hintGap = 3;
    static byte hintPad = 3;
    static byte edgeWidth = 2;
    static byte edgeThickness = 2;
    static byte hintStep = 1;
    static int cursorCell;
    static byte[][] mapGrid;
    static byte cursorRow;
    static byte cursorCol;
    static int cursorX;
    static int cursorY;
    static boolean dirty;

    /**
     * Clamps a selection and scroll window in place, reading rect as {selection, window start,
     * item count, window height}. An empty list (count 0) leaves both at 0.
     */
    public static void clipRect(int[] rect) {
        // When the start is at or past the limit in rect[2], it is pulled back to the last valid
        // index, never below 0; e.g. start 7 with limit 5 becomes 4.
        if (rect[0] >= rect[2]) {
            rect[0] = Math.max(0, rect[2] - 1);
        }
        // A window starting at rect[1] with length rect[3] must end within rect[2]; otherwise it
        // is shifted back so it ends exactly at the limit, clamped at 0. Example: limit 10, length
        // 4, start 8 gives start 6.
        if (rect[1] + rect[3] > rect[2]) {
            rect[1] = Math.max(0, rect[2] - rect[3]);
        }
    }

    static void drawShopMenu() {
        int viewLeft = Viewport.viewX;
        // Centres the menu column vertically on a 320-pixel-high screen; with 7 entries at spacing
        // 23 the list is 161 tall, so it starts (320 - 161) / 2 = 79 below the view top.
        int listTop = Viewport.viewY + (320 - menuEntries.length * itemSpacing) / 2;
        // animStep runs from 0 to 15. Below 15 the menu is still sliding in or out, and key input
        // is ignored until it reaches 15.
        if (animStep < 15) {
            // The dimming alpha follows the slide: 8 * unit goes in the top byte of the ARGB
            // colour, so it ranges from 0 up to 0x78 at unit 15, the same value the settled branch
            // uses.
            int _unit = animReverse ? animStep : (15 - animStep);
            Renderer.fillRect(Viewport.viewX, Viewport.viewY, 240, 320, 8 * _unit << 0x18, 9999);
            for (int i = 0; i < menuEntries.length; ++i) {
                // Each row lags its predecessor by one step, 7 pixels per step, so rows stagger
                // in. Math.min keeps a row from passing the final left edge.
                int offsetX = animReverse ? Math.min(viewLeft, viewLeft - 42 + (animStep - i) * 7)
                        : Math.min(viewLeft, viewLeft - (animStep - i) * 7);
                Renderer.drawImageRegion(0x0b, 0x21, offsetX, listTop + itemSpacing * i, rowCount, 0, 0x25, itemHeight,
                        (byte) 0, (byte) 0, 10000);
                Renderer.drawImageCell(0x0b, 0x2a, offsetX, listTop + itemSpacing * i + 3, 1, iconFrame, 0, i, (byte) 0,
                        (byte) 0, 10000);

                // This is called once per row inside the loop, with the same arguments each time.
                drawPageArrows(true, true, animReverse ? 14 - animStep : Math.max(animStep - 9, 0));
            }
            ++animStep;
            // Only the closing animation, started by the cancel key, hands control back, and it
            // does so on the frame its step reaches 15. The opening direction stays on this
            // screen.
            if (!animReverse && animStep == 15) {
                GameCanvas.setState((byte) 7);
                GameCanvas.stateTicks = 2;
            }
        } else {
            Renderer.fillRect(Viewport.viewX, Viewport.viewY, 240, 320, 0x78000000, 9999);
            for (int i = 0; i < menuEntries.length; ++i) {
                // The selected row is skipped here so it can be drawn afterwards, enlarged and
                // highlighted, on top of the others.
                if (i == selectedIndex)
                    continue;
                Renderer.drawImageRegion(0x0b, 0x21, viewLeft, listTop + itemSpacing * i, rowCount, 0, 0x25, itemHeight,
                        (byte) 0, (byte) 0, 10000);
                Renderer.drawImageCell(0x0b, 0x2a, viewLeft, listTop + itemSpacing * i + 3, 1, iconFrame, 0, i, (byte) 0,
                        (byte) 0, 10000);
            }

            Renderer.drawImage(0x0b, 0x21, viewLeft, listTop + itemSpacing * selectedIndex, (byte) 0, (byte) 0, 10000);
            Renderer.drawImage(0x0b, 0x26, viewLeft, listTop + itemSpacing * selectedIndex - 9, (byte) 0, (byte) 0,
                    10000);
            Renderer.drawImageCell(0x0b, 0x2b, viewLeft, listTop + itemSpacing * selectedIndex + 1, 1, iconFrame, 0,
                    selectedIndex, (byte) 0, (byte) 0, 10000);
            drawWaveOffset(viewLeft + 35, listTop + itemSpacing * selectedIndex - 10, 10000);
            // The two extra hint images appear only while setting flag 44 equals 1.
            if (Settings.flags[44] == 1) {
                Renderer.drawImage(0x0b, 0x53, viewLeft + 120 - 35, Viewport.viewY + 320 - 5, (byte) 5, (byte) 0,
                        10000);
                Renderer.drawImage(0x0b, 0x54, viewLeft + 120 + 35, Viewport.viewY + 320 - 5, (byte) 5, (byte) 0,
                        10000);
            }

            drawPageArrowsDefault(true, true);
        }
    }

    static void onShopKey(int argInt) {
        int menuCount = menuEntries.length;
        if (animStep < 15) {
            return;
        }
        switch (argInt) {
            case -6:
            case -5:
                switch (selectedIndex) {
                    case 0:
                        GameCanvas.setState((byte) 31);
                        break;

                    case 1:
                        animTick = 0;
                        selected = 0;
                        scrollTop = 0;
                        updateDescription();
                        GameCanvas.setState((byte) 32);
                        break;

                    case 2:
                        selected = 0;
                        scrollTop = 0;
                        currentTab2 = 0;
                        detailMode = 0;
                        GameCanvas.setState((byte) 39);
                        updateTooltip();
                        break;

                    case 3:
                        pageIndex = 0;
                        setItems(Skills.entries, Skills.entriesFor(pageIndex), true);
                        // select the first entry whose state is not 3
                        for (int k = 0; k < Skills.entries.size(); ++k) {
                            short[] cellInfo = (short[]) items.elementAt(cellHits[k]);
                            selected = k;
                            scrollTop = Math.max(k - 3, 0);
                            if (Skills.states[cellInfo[1]] != 3) {
                                break;
                            }
                        }
                        updateSkillDescription();
                        GameCanvas.setState((byte) 30);
                        break;

                    case 4:
                        prepareOptionList();
                        GameCanvas.setState((byte) 35);
                        break;

                    case 5:
                        Rewards.refreshClaimable();
                        selected = 0;
                        scrollTop = 0;
                        GameCanvas.setState((byte) 38);
                        break;

                    case 6:
                        cursorPos = 0;
                        GameCanvas.setState((byte) 29);
                        break;
                }
                break;
            case -2:
                // Wraps around in both directions. Adding menuCount before subtracting keeps the
                // modulo operand non-negative.
                selectedIndex = (selectedIndex + 1) % menuCount;
                break;
            case -1:
                selectedIndex = (selectedIndex + menuCount - 1) % menuCount;
                break;
            case -7:
                animReverse = false;
                animStep = 0;
                break;
        }
    }

    static void drawMenuItems() {
        int x = Viewport.viewX + offsetX;
        int y = Viewport.viewY + offsetY;
        drawFrame(x, y, 10000);
        int labelX = x + 88 - 85;
        int textX = x + 88;
        int rowTop = y + 50;
        for (int i = 0; i < menuLabels.length; i++) {
            // Row 4 is hidden while flag 10 is 0. onMenuKey then shrinks the cycle count to match,
            // so that row can never be selected.
            if (Settings.flags[10] == 0 && i == 4)
                continue;
            // The extra marker is drawn for row 1 or row 4 only when the matching
            // Billing.sentCount slot, 1 or 5, is zero or less.
            if (i == 1 && Billing.sentCount[1] <= 0 || i == 4 && Billing.sentCount[5] <= 0) {
                Renderer.drawImage(11, 0x37, x + 125, rowTop + 25 * i, (byte) 0, (byte) 0, 10000);
            }
            if (i == menuSelection) {
                Renderer.drawOutlinedText(menuLabels[i], textX, rowTop + 9 + 25 * i, (byte) 4, 0xffffff, 0x7aba,
                        10000);
                drawWaveOffset(x + 130, rowTop + 25 * i - 8, 10000);
            } else
                Renderer.drawText(menuLabels[i], textX, rowTop + 9 + 25 * i, (byte) 4, i == 0 ? 0xff0000 : 0x561202,
                        10000);
        }
        drawTopBar(x, y, 10000);
        drawScrollArrows(true, true);
    }

    static void onMenuKey(int argInt) {
        int menuCount = menuLabels.length;
        // Dropping the last entry works only because the hidden entry, index 4, is the last label.
        if (Settings.flags[10] == 0)
            menuCount = menuLabels.length - 1;
        switch (argInt) {
            case -6:
            case -5:
                switch (menuSelection) {
                    // 随身商店
                    case 0:
                        // These are the item ids offered by the portable shop; 150 is passed
                        // through to showSkillList along with them.
                        short[] tmp2 = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 9, 21, 0x468 };
                        showSkillList(tmp2, 150);
                        break;

                    // 双倍经验
                    case 1:
                        // Purchases 1 and 5 open only when Billing.canSend allows them. Purchases
                        // 2 and 3 skip this check.
                        if (Billing.canSend(1))
                            GameCanvas.instance.scene.openPurchase(1);
                        break;

                    // 连升三级
                    case 2:
                        // At level 60 or higher, the level-up purchase is refused with a message
                        // rather than opened.
                        if (GameData.actors[0].level >= 60) {
                            GameCanvas.startText((new String[] { "\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u9650\uff01" }));
                            break;
                        }
                        GameCanvas.instance.scene.openPurchase(2);
                        break;
                    // 购买金钱
                    case 3:
                        GameCanvas.instance.scene.openPurchase(3);
                        break;
                    // 飞行功能
                    case 4:
                        if (Billing.canSend(5))
                            GameCanvas.instance.scene.openPurchase(5);
                        break;
                }
                break;
            case -2:
                menuSelection = (menuSelection + 1) % menuCount;
                break;
            case -1:
                menuSelection = (menuSelection + menuCount - 1) % menuCount;
                break;
            case -7:
                // Returns to state 7 with stateTicks set to 2, the same handoff the shop menu
                // makes when its closing animation ends.
                GameCanvas.setState((byte) 7);
                GameCanvas.stateTicks = 2;
                break;
        }
    }

    static void drawCharacterStats() {
        int x = Viewport.viewX + offsetX;
        int y = Viewport.viewY + offsetY;
        drawFrame(x, y, 10000); // 边框

        drawButtonLabel(1, x + 53, y);

        Fighter player = GameData.actors[0];

        // 主体信息
        Renderer.drawImage(0x0b, 2, x + 12, y + 22, (byte) 0, (byte) 0, 10000);
        Renderer.drawImage(0x0b, 52, x + 18, y + 24, (byte) 0, (byte) 0, 10000);

        // 级别数值
        Renderer.drawImage(0x0b, 0x2e, x + 28, y + 38, (byte) 0, (byte) 0, 10000);
        Renderer.drawNumber(player.level, 0x0b, 0x1c, x + 49, y + 42, 10, noneIndex - 2, (byte) 4, 10000);
        // 经验槽
        Renderer.drawImage(0x0b, 4, x + 65, y + 21, (byte) 0, (byte) 0, 10000); // exp label
        Renderer.drawImageCell(0x0b, 0x1a, x + 66, y + 21, 1, 2, 0, 1, (byte) 0, (byte) 0, 10000); // exp始
        Renderer.drawImageRegion(0x0b, 0x18, x + 86, y + 22, 0, 12, 58, 6, (byte) 0, (byte) 0, 10000); // exp底
        // The guard on maxExp avoids dividing by zero. The fill is 56 pixels at most, for example
        // exp 30 of 120 gives 56 * 30 / 120 = 14. Multiplying before dividing keeps the precision
        // that integer division would otherwise drop.
        if (player.maxExp != 0)
            Renderer.drawImageRegion(0x0b, 0x18, x + 86 + 1, y + 22 + 1, 1, 1, 56 * player.exp / player.maxExp, 4,
                    (byte) 0, (byte) 0, 10000); // exp
        Renderer.drawNumber(player.exp, 11, 28, x + 115, y + 25, 10, -1, (byte) 6, 10000); // exp num
        Renderer.drawImageRegion(11, 28, x + 115 - 2, y + 25, 90, 0, 9, 8, (byte) 0, (byte) 0, 10000); // for
                                                                                                        // slash
        Renderer.drawNumber(player.maxExp, 11, 28, x + 115 + 5, y + 25, 10, -2, (byte) 0, 10000); // exp total

        // hp
        Renderer.drawImage(0x0b, 4, x + 65, y + 36, (byte) 0, (byte) 0, 10000);
        Renderer.drawImageCell(0x0b, 0x1a, x + 66, y + 36, 1, 2, 0, 0, (byte) 0, (byte) 0, 10000);
        Renderer.drawImageRegion(0x0b, 0x18, x + 86, y + 37, 0, 12, 58, 6, (byte) 0, (byte) 0, 10000);
        // Same guard and 56-pixel scaling as the exp bar, for example hp 50 of 200 gives a
        // 14-pixel fill.
        if (player.maxHp != 0)
            Renderer.drawImageRegion(0x0b, 0x18, x + 87, y + 38, 1, 7, 56 * player.hp / player.maxHp, 4, (byte) 0,
                    (byte) 0, 10000);
        Renderer.drawNumber(player.hp, 11, 28, x + 115, y + 40, 10, -1, (byte) 6, 10000);
        Renderer.drawImageRegion(11, 28, x + 115 - 2, y + 40, 90, 0, 9, 8, (byte) 0, (byte) 0, 10000);
        Renderer.drawNumber(player.maxHp, 11, 28, x + 115 + 5, y + 40, 10, -2, (byte) 0, 10000);

        // 属性
        // 气
        Renderer.drawImage(11, 3, x + 22, y + 53, (byte) 0, (byte) 0, 10000); // 气label
        Renderer.drawImageCell(0x0b, 0x1b, x + 22, y + 53, 1, 4, 0, 0, (byte) 0, (byte) 0, 10000);
        Renderer.drawNumber(player.spirit, 0x0b, 0x1c, x + 70, y + 61, 10, -1, (byte) 4, 10000); // 气数值
        drawHorizontalTiles(x + 54, y + 66, 4); // 气槽
        // 敏捷
        Renderer.drawImage(0x0b, 3, x + 91, y + 53, (byte) 0, (byte) 0, 10000);
        Renderer.drawImageCell(0x0b, 0x1b, x + 91, y + 53, 1, 4, 0, 2, (byte) 0, (byte) 0, 10000);
        Renderer.drawNumber(player.agility, 0x0b, 0x1c, x + 138, y + 61, 10, -1, (byte) 4, 10000);
        drawHorizontalTiles(x + 123, y + 66, 4);

        // 力量
        Renderer.drawImage(0x0b, 3, x + 22, y + 70, (byte) 0, (byte) 0, 10000);
        Renderer.drawImageCell(0x0b, 0x1b, x + 22, y + 70, 1, 4, 0, 1, (byte) 0, (byte) 0, 10000);
        Renderer.drawNumber(player.strength, 0x0b, 0x1c, x + 70, y + 77, 10, -1, (byte) 4, 10000);
        drawHorizontalTiles(x + 54, y + 82, 4);
        // 智慧
        Renderer.drawImage(0x0b, 3, x + 91, y + 69, (byte) 0, (byte) 0, 10000);
        Renderer.drawImageCell(0x0b, 0x1b, x + 91, y + 69, 1, 4, 0, 3, (byte) 0, (byte) 0, 10000);
        Renderer.drawNumber(player.wisdom, 0x0b, 0x1c, x + 138, y + 77, 10, -1, (byte) 4, 10000);
        drawHorizontalTiles(x + 123, y + 82, 4);

        // 装备框
        Renderer.drawBox(x + 20, y + 89, 135, 97, 4, 4, true, (byte) 0, borderColorLight, 10000);
        // Four equipment rows spaced 22 pixels apart. Empty slots draw only their frame and line.
        for (int i = 0; i < 4; ++i) {
            Renderer.drawImageCell(0x0b, 1, x + 23, y + 94 + 22 * i, 3, 1, 1, 0, (byte) 0, (byte) 0, 10000);
            drawHorizontalTiles(x + 44, y + 113 + 22 * i, 12);
            if (player.equipSlots[i] == null)
                continue;
            // equipSlots[i][1] holds an equipment id, which GameData.indexOf maps to a position in
            // GameData.equipments.
            Sprite getEquipmentRes = GameData.equipments[GameData.indexOf(player.equipSlots[i][1])];
            int color = Renderer.markColor(getMarkChar(getEquipmentRes));
            drawGridItem(x + 25, y + 96 + 22 * i, getEquipmentRes.iconId, 10000);
            Renderer.drawText(getEquipmentRes.name, x + 45, y + 104 + 22 * i, (byte) 1, color, 10000);
        }
        drawHelpLabel();
        drawTopBar(x, y, 10000);
        drawScrollArrows(false, true);
    }

    /**
     * Only the cancel key (-7) acts here, switching to state 3. Every other key is ignored.
     */
    static void onCancelKey(int argInt) {
        switch (argInt) {
            case -7:
                GameCanvas.setState((byte) 3);
                break;
            default:
                break;
        }
    }

}
